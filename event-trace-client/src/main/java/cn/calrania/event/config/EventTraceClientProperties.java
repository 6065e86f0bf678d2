/*
 * Holds the client settings Spring binds under event-trace-client: credentials, the server
 * address, connection pool limits and socket options. The pool defaults are reactor-netty's
 * PoolResources constants, and the two timeouts are boxed types.
 */
package cn.calrania.event.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

import reactor.ipc.netty.resources.PoolResources;

/**
 * Bound from event-trace-client.*; an unset value keeps the library's default.
 */
@ConfigurationProperties(prefix = "event-trace-client")
public class EventTraceClientProperties {

    /**
     * The test host sets this to demo and expects each post to go to /event/demo/{host name}.
     */
    private String appId;

    /**
     * No default, so it stays null when unset; with a wrong value the test server answers 401.
     */
    private String appSecret;

    /**
     * The tests override this with localhost and the test server's own port.
     */
    private String serverHost = "localhost";

    /**
     * Port 80 when unset; the tests set the random port the test server bound.
     */
    private int serverPort = 80;

    /**
     * The most channels open at once for each remote address, handed to MonitoredFixedChannelPool;
     * at 1, a second post waits until the first one's channel is free.
     */
    private int maxConnections = PoolResources.DEFAULT_POOL_MAX_CONNECTION;

    /**
     * How long an acquire may wait for a free channel before it fails with
     * AcquireConnTimeoutException; the pool test sets 1000.
     */
    private long acquireTimeoutInMs = PoolResources.DEFAULT_POOL_ACQUIRE_TIMEOUT;

    // netty's default connect timeout
    private Integer connectTimeoutMs = 30000;

    // 0 turns the read timeout off
    private Long readTimeoutMs = 0L;

    /**
     * On by default, which turns off Nagle's algorithm so small posts are sent without waiting to
     * be merged.
     */
    private boolean tcpNodelay = true;

    /**
     * Off unless set, since a boolean field starts as false.
     */
    private boolean socketKeepalive;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public long getAcquireTimeoutInMs() {
        return acquireTimeoutInMs;
    }

    public void setAcquireTimeoutInMs(long acquireTimeoutInMs) {
        this.acquireTimeoutInMs = acquireTimeoutInMs;
    }

    public Integer getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public void setConnectTimeoutMs(Integer connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
    }

    public Long getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public void setReadTimeoutMs(Long readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
    }

    public boolean isTcpNodelay() {
        return tcpNodelay;
    }

    public void setTcpNodelay(boolean tcpNodelay) {
        this.tcpNodelay = tcpNodelay;
    }

    public boolean isSocketKeepalive() {
        return socketKeepalive;
    }

    public void setSocketKeepalive(boolean socketKeepalive) {
        this.socketKeepalive = socketKeepalive;
    }
}
