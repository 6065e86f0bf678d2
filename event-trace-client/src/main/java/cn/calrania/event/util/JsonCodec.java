package cn.calrania.event.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.function.Function;

import reactor.ipc.netty.http.client.HttpClientRequest;

public class JsonCodec {

    /**
     * Marks the request as JSON at once, before its headers go out, and writes each object as JSON
     * into a buffer of the request's allocator; a serialization failure fails the request.
     */
    public static Function<Object, ByteBuf> encode(ObjectMapper objectMapper, HttpClientRequest request) {
        request.header(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON);
        return object -> {
            ByteBuf buffer = request.alloc().buffer();
            OutputStream out = new ByteBufOutputStream(buffer);
            try {
                objectMapper.writeValue(out, object);
            } catch (IOException e) {
                buffer.release();
                throw new UncheckedIOException(e);
            }
            return buffer;
        };
    }

}
