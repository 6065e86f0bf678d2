package cn.calrania.event;

import cn.calrania.event.config.EventTraceClientProperties;
import cn.calrania.event.impl.DefaultEventManager;
import cn.calrania.event.impl.RemoteEventClient;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Missing property enables this configuration; any value other than "true" disables it and skips
 * binding EventTraceClientProperties and the client's beans.
 */
@Configuration
//通过此开关可以控制是否开启当前应用事件跟踪日志，默认true
@ConditionalOnProperty(name = "event-trace-client.enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(EventTraceClientProperties.class)
@Import({RemoteEventClient.class, DefaultEventManager.class})
public class EventTraceClientAutoConfiguration {

}
