/*
 * Checks EventContextHolder's per-thread context: getOrCreate keeps one already open, create
 * replaces it, another thread sees none, and remove clears it.
 */
package cn.calrania.event.util;

import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EventContextHolderTest {

    @After
    public void clear() {
        EventContextHolder.remove();
    }

    @Test
    public void oneContextPerThread() throws Exception {
        assertEquals("a", EventContextHolder.getOrCreate("op", "a").getEventId());
        // Context "a" is already open, so this returns it and "b" is ignored.
        assertEquals("a", EventContextHolder.getOrCreate("other", "b").getEventId());
        assertEquals("c", EventContextHolder.create("c", "op").getEventId());
        assertEquals("c", EventContextHolder.get().getEventId());

        // supplyAsync runs on a pool thread, which sees null.
        assertNull(CompletableFuture.supplyAsync(EventContextHolder::get).get());

        EventContextHolder.remove();
        assertNull(EventContextHolder.get());
    }
}
