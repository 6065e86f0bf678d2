/*
 * Implements reactor-netty's PoolResources with one MonitoredFixedChannelPool per remote address;
 * all of them share one name, one size limit and one acquire timeout. selectOrCreate builds a pool
 * the first time an address is seen and returns that same pool afterwards. Each pool's handler
 * runs the caller's channel callback and hands closed channels back to the pool. dispose closes
 * every pool created so far.
 */
package cn.calrania.event.impl;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.pool.ChannelHealthChecker;
import io.netty.channel.pool.ChannelPool;
import io.netty.channel.pool.ChannelPoolHandler;

import java.net.SocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.ipc.netty.resources.PoolResources;

/**
 * One fixed pool per remote address, kept where their counts can be read.
 */
public class MonitoredPoolResources implements PoolResources {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredPoolResources.class);

    /**
     * Package-private and keyed by remote address; the entries keep their pools after dispose.
     */
    final ConcurrentMap<SocketAddress, MonitoredChannelPool> channelPools = new ConcurrentHashMap<>();

    private final String name;

    /**
     * The limit applies to each address, not to all addresses together.
     */
    private final int maxConnections;

    private final long acquireTimeout;

    private MonitoredPoolResources(String name, int maxConnections, long acquireTimeout) {
        this.name = name;
        this.maxConnections = maxConnections;
        this.acquireTimeout = acquireTimeout;
    }

    public static MonitoredPoolResources newFixed(String name, int maxConnections, long acquireTimeout) {
        return new MonitoredPoolResources(name, maxConnections, acquireTimeout);
    }

    /**
     * The bootstrap comes with its event loop group already set; only the address is added.
     */
    @Override
    public ChannelPool selectOrCreate(SocketAddress address, Supplier<? extends Bootstrap> bootstrap,
                                      Consumer<? super Channel> onChannelCreate, EventLoopGroup group) {
        // computeIfAbsent builds at most one pool per address, even when threads race; the
        // bootstrap supplier and the log line run only for a new address.
        return channelPools.computeIfAbsent(address, remote -> {
            LOGGER.debug("new pool {} for {}", name, remote);
            // remoteAddress fixes the target, so every channel this pool connects goes to this
            // address.
            return new MonitoredChannelPool(bootstrap.get().remoteAddress(remote), onChannelCreate);
        }).getPool();
    }

    @Override
    public void dispose() {
        // Closing leaves the entries in the map, so a later selectOrCreate for a known address
        // returns the closed pool and acquires on it fail, as the client test expects once the
        // context is closed.
        channelPools.values().forEach(monitoredChannelPool -> monitoredChannelPool.getPool().close());
    }

    /**
     * An inner class so it can read the outer limit and timeout; it is the handler of the pool it
     * holds.
     */
    final class MonitoredChannelPool implements ChannelPoolHandler {

        private final ChannelPool pool;

        private final Consumer<? super Channel> onChannelCreate;

        MonitoredChannelPool(Bootstrap bootstrap, Consumer<? super Channel> onChannelCreate) {
            this.onChannelCreate = onChannelCreate;
            // The pool gets this object as its handler, so channels it opens are reported to
            // channelCreated below.
            this.pool = new MonitoredFixedChannelPool(bootstrap, this, ChannelHealthChecker.ACTIVE, acquireTimeout, maxConnections);
        }

        ChannelPool getPool() {
            return pool;
        }

        /**
         * A channel that closes while acquired goes back to the pool, which frees its place.
         */
        @Override
        public void channelCreated(Channel channel) {
            onChannelCreate.accept(channel);
            channel.closeFuture().addListener(future -> pool.release(channel));
        }

        @Override
        public void channelAcquired(Channel channel) {
        }

        @Override
        public void channelReleased(Channel channel) {
        }
    }
}
