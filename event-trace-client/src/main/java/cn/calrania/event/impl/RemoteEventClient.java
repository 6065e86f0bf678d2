/*
 * Posts objects as JSON over HTTP to one configured server, using Basic authentication, and
 * reports connection pool usage as metrics. After field injection, initClient builds the
 * connection pool, the HTTP client that uses it and the encoded credentials; post, getAppId,
 * getAppSecret and metrics all depend on that state. Each post is fire-and-forget: it is
 * subscribed at once and its outcome is only logged. metrics reads live counters from the same
 * pool, and closeClient disposes it when the bean is destroyed.
 */
package cn.calrania.event.impl;

import cn.calrania.event.client.ClientCredential;
import cn.calrania.event.config.EventTraceClientProperties;
import cn.calrania.event.util.JsonCodec;
import cn.calrania.event.util.NetworkHelper;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.PublicMetrics;
import org.springframework.boot.actuate.metrics.Metric;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.ipc.netty.http.client.HttpClient;
import reactor.ipc.netty.http.client.HttpClientException;
import reactor.ipc.netty.http.client.HttpClientRequest;
import reactor.ipc.netty.http.client.HttpClientResponse;

@Component
public class RemoteEventClient implements ClientCredential, PublicMetrics {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteEventClient.class);

    @Autowired
    EventTraceClientProperties properties;

    /**
     * Stays null until initClient runs, so post must not be called earlier.
     */
    private HttpClient client;

    private String basicAuth;

    private String instanceId;

    /**
     * Default Jackson settings, used both to check that a type can be serialized and to encode it.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * One pool serves every request and is also read by metrics, so disposing it ends both.
     */
    private MonitoredPoolResources monitoredPoolResources;

    @PostConstruct
    public void initClient() {
        // The pool is built first because the client options below reference it.
        monitoredPoolResources = MonitoredPoolResources.newFixed("http", properties.getMaxConnections(), properties.getAcquireTimeoutInMs());
        // Host and port are fixed here, so post takes a path relative to the server rather than a
        // full address.
        client = HttpClient.builder()
                .options(options ->
                        options.host(properties.getServerHost())
                                .port(properties.getServerPort())
                                .poolResources(monitoredPoolResources)
                                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, properties.getConnectTimeoutMs())
                                .option(ChannelOption.TCP_NODELAY, properties.isTcpNodelay())
                                .option(ChannelOption.SO_KEEPALIVE, properties.isSocketKeepalive())
                                .afterNettyContextInit(ctx -> ctx.addHandlerLast(new ReadTimeoutHandler(properties.getReadTimeoutMs().intValue(), TimeUnit.MILLISECONDS)))
                )
                .build();
        // Computed once at startup, e.g. app id "a" and secret "b" give "a:b", encoded as "YTpi".
        basicAuth = Base64.getEncoder().encodeToString((getAppId() + ":" + getAppSecret()).getBytes(StandardCharsets.UTF_8));
    }

    @PreDestroy
    public void closeClient() {
        // Releases pooled connections; requests still in flight at shutdown may fail and are only
        // logged.
        monitoredPoolResources.dispose();
    }

    private HttpClientRequest addHeaders(HttpClientRequest outbound) {
        // Uses the header encoded at startup, so later changes to the app secret in properties do
        // not reach requests.
        return outbound.addHeader("Authorization", "Basic " + basicAuth)
                .addHeader("Accept", "application/json");
    }

    /**
     * Types Jackson cannot serialize are filtered out, leaving an empty body.
     */
    private Mono<ByteBuf> serializedRequest(HttpClientRequest outbound, Object request) {
        // Mono.just rejects null, so data must be non-null.
        return Mono.just(request)
                .filter(req -> objectMapper.canSerialize(req.getClass()))
                .map(JsonCodec.encode(objectMapper, outbound));
    }

    public void post(String url, Object data) {
        // Taken before the request is built, so the logged cost covers the whole exchange.
        final long start = System.currentTimeMillis();

        // Errors are only logged here and never reach the caller.
        Mono<HttpClientResponse> post = client.post(url, outbound ->
                addHeaders(outbound)
                        .send(serializedRequest(outbound, data))
                        .then()
        ).doOnError(e -> {
            // Exceptions carrying an HTTP status are logged by code and message; other failures,
            // such as connection errors, log a stack trace.
            if (e instanceof HttpClientException) {
                LOGGER.error("code:{},msg:{}", ((HttpClientException) e).status().code(), ((HttpClientException) e).message());
            } else {
                LOGGER.error("post event error", e);
            }
        });

        // Reactor sends nothing until subscribe; cost includes waiting for a pooled connection.
        post.doOnSuccess(resp -> LOGGER.info("post event return code:{}, cost:{}", resp.status().code(), (System.currentTimeMillis() - start)))
                .subscribe();

    }

    public String getAppId() {
        // Read from properties on each call, unlike the Authorization header, which is computed
        // only once.
        return properties.getAppId();
    }

    public String getAppSecret() {
        return properties.getAppSecret();
    }

    /**
     * The host name is looked up on first call and reused afterwards.
     */
    public String getInstanceId() {
        if (instanceId == null) {
            instanceId = NetworkHelper.getHostName();
        }
        return instanceId;
    }

    @Override
    public Collection<Metric<?>> metrics() {
        // Each pool adds two metrics, so the initial size fits exactly one pool.
        List<Metric<?>> metrics = new ArrayList<>(2);
        // Each pool in the map adds both metrics under the same names, so several pools produce
        // repeated names.
        monitoredPoolResources.channelPools.values().stream().forEach(monitoredChannelPool -> {
            // The cast assumes every pool in the map is a MonitoredFixedChannelPool.
            MonitoredFixedChannelPool monitoredFixedChannelPool = (MonitoredFixedChannelPool) monitoredChannelPool.getPool();
            metrics.add(new Metric<>("reactorEvent.acquiredChannelCount", monitoredFixedChannelPool.getAcquiredChannelCount()));
            metrics.add(new Metric<>("reactorEvent.pendingAcquireCount", monitoredFixedChannelPool.getPendingAcquireCount()));
        });
        return metrics;
    }
}
