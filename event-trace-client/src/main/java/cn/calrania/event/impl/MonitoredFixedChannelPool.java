/*
 * Extends netty's FixedChannelPool so that an acquire that times out fails as
 * AcquireConnTimeoutException, and so the number of acquires in flight can be read. Each acquire
 * raises a counter and runs the base acquire on a promise of its own. When that promise completes,
 * the counter drops and the channel or the failure is passed on to the caller's promise.
 */
package cn.calrania.event.impl;

import cn.calrania.event.exception.AcquireConnTimeoutException;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.pool.ChannelHealthChecker;
import io.netty.channel.pool.ChannelPoolHandler;
import io.netty.channel.pool.FixedChannelPool;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.Promise;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds at most maxConnections channels; an acquire that waits past the timeout fails with
 * AcquireConnTimeoutException. Counts the acquires still waiting for a channel.
 */
public class MonitoredFixedChannelPool extends FixedChannelPool {

    /**
     * Acquires started but not yet completed, whether they wait in the queue or are still
     * connecting; it can be read from any thread.
     */
    private final AtomicInteger pendingAcquireCount = new AtomicInteger();

    public MonitoredFixedChannelPool(Bootstrap bootstrap, ChannelPoolHandler handler, ChannelHealthChecker healthCheck,
                                     long acquireTimeoutMillis, int maxConnections) {
        // With FAIL, a queued acquire fails with a TimeoutException after acquireTimeoutMillis.
        // The waiting queue is unbounded, and the final true health-checks channels on release.
        super(bootstrap, handler, healthCheck, AcquireTimeoutAction.FAIL, acquireTimeoutMillis, maxConnections,
                Integer.MAX_VALUE, true);
    }

    @Override
    public Future<Channel> acquire(Promise<Channel> promise) {
        pendingAcquireCount.incrementAndGet();
        // The listener of an ImmediateEventExecutor promise runs on the thread that completes it,
        // so the counter drops as soon as the base acquire ends.
        super.acquire(ImmediateEventExecutor.INSTANCE.newPromise()).addListener((Future<Channel> future) -> {
            pendingAcquireCount.decrementAndGet();
            if (future.isSuccess()) {
                promise.setSuccess(future.getNow());
            } else if (future.cause() instanceof TimeoutException) {
                promise.setFailure(new AcquireConnTimeoutException(future.cause().getMessage()));
            } else {
                promise.setFailure(future.cause());
            }
        });
        return promise;
    }

    public int getAcquiredChannelCount() {
        return acquiredChannelCount();
    }

    public int getPendingAcquireCount() {
        return pendingAcquireCount.get();
    }
}
