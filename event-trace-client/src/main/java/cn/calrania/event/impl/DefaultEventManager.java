/*
 * Flushes each traceable event by optionally logging it as JSON through the injected mapper, then
 * posting it to a path built from the remote client's app and instance ids.
 */
package cn.calrania.event.impl;

import cn.calrania.event.client.AbstractEventManager;
import cn.calrania.event.model.TraceableEvent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DefaultEventManager extends AbstractEventManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultEventManager.class);
    /**
     * Filled with the app id, then the instance id; e.g. app "a" and instance "3" give
     * "/event/a/3".
     */
    private static final String URL_FORMAT = "/event/%s/%s";

    /**
     * Defaults to true when the property is absent; false skips only the JSON log line, never the
     * post.
     */
    @Value("${event-trace-client.log.enabled:true}")
    boolean enableLog;

    @Autowired
    RemoteEventClient remoteEventClient;

    @Autowired
    ObjectMapper objectMapper;

    /**
     * 使用异步方式向服务器发送数据
     */
    @Override
    public void asyncFlush(TraceableEvent event) {
        if(enableLog) {
            try {
                LOGGER.info(objectMapper.writeValueAsString(event));
            } catch (JsonProcessingException e) {
                // A serialization failure is logged and swallowed, so the event is still posted
                // below.
                LOGGER.error(e.getMessage(),e);
            }
        }
        remoteEventClient.post(String.format(URL_FORMAT, remoteEventClient.getAppId(), remoteEventClient.getInstanceId()), event);
    }
}
