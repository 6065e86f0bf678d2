/*
 * Drives an AbstractEventManager whose asyncFlush does nothing, so each test reads only the
 * TraceableEvent a call returns and the thread's EventContextHolder state. The @After hook removes
 * the thread's context, so an operation left open by a failing test does not carry into the next
 * test.
 */
package cn.calrania.event.client;

import cn.calrania.event.model.EventLevel;
import cn.calrania.event.model.PhaseType;
import cn.calrania.event.model.TraceableEvent;
import cn.calrania.event.util.EventContextHolder;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EventManagerTest {

    private final AbstractEventManager manager = new AbstractEventManager() {
        @Override
        public void asyncFlush(TraceableEvent event) {
        }
    };

    @After
    public void clear() {
        EventContextHolder.remove();
    }

    @Test
    public void callersCorrelateIdWinsAndEndOrAbortStillClearTheContext() {
        // begin opens a context, yet the explicit "given" id must still win as correlate id over
        // the BEGIN event's id, and end must clear the context anyway.
        manager.begin(this, "order");

        assertEquals("given", manager.trace(this, "given", "step", EventLevel.WARNING).getCorrelateId());
        assertEquals("given", manager.end(this, "given", "done").getCorrelateId());
        assertNull(EventContextHolder.get());

        manager.begin(this, "order");
        // abort must take the given id and clear the context as well; in the auto-configuration
        // test, abort without a level gives ERROR, so WARNING here shows that a passed level
        // replaces it.
        TraceableEvent abort = manager.abort(this, "given", new RuntimeException(), "failed", EventLevel.WARNING);
        assertEquals("given", abort.getCorrelateId());
        assertEquals(EventLevel.WARNING, abort.getEventLevel());
        assertNull(EventContextHolder.get());
    }

    @Test
    public void traceWithoutContextHasNoCorrelateIdAndOpensNone() {
        TraceableEvent trace = manager.trace(this, "step");

        assertEquals(PhaseType.PROCESSING, trace.getPhaseType());
        assertNull(trace.getCorrelateId());
        assertNull(EventContextHolder.get());
    }

    @Test
    public void onlyTheFirstLevelCounts() {
        // Two levels are passed; the event takes the first one, WARNING.
        assertEquals(EventLevel.WARNING, manager.begin(this, "order", EventLevel.WARNING, EventLevel.ERROR).getEventLevel());
    }
}
