/*
 * Builds a TraceableEvent for each phase of an operation (begin, processing, end, abort) and hands
 * it to asyncFlush, which concrete subclasses supply. The begin calls store the new event's id in
 * a per-thread EventContext. The trace, end and abort calls that take no correlateId read that id
 * back on the same thread as their correlateId, and end and abort then clear it. So calls without
 * a correlateId must follow the order begin, any traces, then one end or abort on a single thread.
 * Every levels vararg uses only its first element; extra elements are ignored.
 */
package cn.calrania.event.client;

import cn.calrania.event.model.EventContext;
import cn.calrania.event.model.EventLevel;
import cn.calrania.event.model.PhaseType;
import cn.calrania.event.model.TraceableEvent;
import cn.calrania.event.util.EventContextHolder;
import cn.calrania.event.util.StackHelper;

public abstract class AbstractEventManager implements EventManager, AsyncFlushable {

    /**
     * With no level passed, the level is left unset here rather than defaulted, unlike abort.
     */
    @Override
    public TraceableEvent begin(Object source, String name, EventLevel... levels) {
        TraceableEvent traceableEvent=new TraceableEvent(source);
        traceableEvent.setName(name);
        if(levels.length>0){
            traceableEvent.setEventLevel(levels[0]);
        }
        traceableEvent.setPhaseType(PhaseType.BEGIN);
        // Create replaces any context already on the thread, so after begin("a") then begin("b")
        // only b's id remains for later calls to correlate with.
        EventContextHolder.create(traceableEvent.getId(), name);
        asyncFlush(traceableEvent);
        return traceableEvent;
    }

    @Override
    public TraceableEvent begin(Object source,String name, String msg, EventLevel... levels) {

        TraceableEvent traceableEvent=new TraceableEvent(source);
        traceableEvent.setName(name);
        if(levels.length>0){
            traceableEvent.setEventLevel(levels[0]);
        }
        traceableEvent.setPhaseType(PhaseType.BEGIN);
        traceableEvent.setMsg(msg);
        EventContextHolder.create(traceableEvent.getId(), name);
        asyncFlush(traceableEvent);
        return traceableEvent;
    }

    @Override
    public TraceableEvent end(Object source,EventLevel... levels) {
        TraceableEvent traceableEvent=new TraceableEvent(source);
        if(levels.length>0){
            traceableEvent.setEventLevel(levels[0]);
        }
        // Requires a context left by begin on this thread; get returns null once end or abort has
        // removed it, or if begin was never called.
        traceableEvent.setCorrelateId(  EventContextHolder.get().getEventId());
        traceableEvent.setPhaseType(PhaseType.END);
        // After this removal a trace on the same thread gets no correlateId until the next begin.
        EventContextHolder.remove();
        asyncFlush(traceableEvent);
        return traceableEvent;
    }

    /**
     * The caller supplies correlateId, so this works on a thread that never called begin; it still
     * removes whatever context this thread holds.
     */
    @Override
    public TraceableEvent end(Object source,String correlateId, String msg, EventLevel... levels) {
        TraceableEvent traceableEvent=new TraceableEvent(source);
        if(levels.length>0){
            traceableEvent.setEventLevel(levels[0]);
        }
        traceableEvent.setCorrelateId(correlateId);
        traceableEvent.setPhaseType(PhaseType.END);
        traceableEvent.setMsg(msg);
        EventContextHolder.remove();
        asyncFlush(traceableEvent);
        return traceableEvent;
    }

    /**
     * Same as the no-message end plus a message; the context from begin must still be present.
     */
    @Override
    public TraceableEvent end(Object source,String msg, EventLevel... levels) {
        TraceableEvent traceableEvent=new TraceableEvent(source);
        traceableEvent.setCorrelateId(  EventContextHolder.get().getEventId());
        traceableEvent.setPhaseType(PhaseType.END);
        traceableEvent.setMsg(msg);
        if(levels.length>0){
            traceableEvent.setEventLevel(levels[0]);
        }
        EventContextHolder.remove();
        asyncFlush(traceableEvent);
        return traceableEvent;
    }


    @Override
    public TraceableEvent abort(Object source,Throwable throwable, EventLevel... levels){

        TraceableEvent traceableEvent=new TraceableEvent(source);
        if(levels.length>0){
            traceableEvent.setEventLevel(levels[0]);
        }else {
            // Abort alone defaults to ERROR when no level is passed; begin, end and trace leave
            // the level unset.
            traceableEvent.setEventLevel(EventLevel.ERROR);
        }
        traceableEvent.setCorrelateId(  EventContextHolder.get().getEventId());
        traceableEvent.setPhaseType(PhaseType.ABORT);
        // The throwable is passed through StackHelper.getStackTrace and that result is stored on
        // the event.
        traceableEvent.setThrowable(StackHelper.getStackTrace(throwable));
        EventContextHolder.remove();
        asyncFlush(traceableEvent);
        return traceableEvent;
    }


    /**
     * Links to the given correlateId rather than the thread context, then clears this thread's
     * context anyway.
     */
    @Override
    public TraceableEvent abort(Object source,String correlateId, Throwable throwable, EventLevel... levels){

        TraceableEvent traceableEvent=new TraceableEvent(source);
        if(levels.length>0){
            traceableEvent.setEventLevel(levels[0]);
        }else {
            traceableEvent.setEventLevel(EventLevel.ERROR);
        }
        traceableEvent.setCorrelateId(correlateId);
        traceableEvent.setPhaseType(PhaseType.ABORT);
        traceableEvent.setThrowable(StackHelper.getStackTrace(throwable));
        EventContextHolder.remove();
        asyncFlush(traceableEvent);
        return traceableEvent;
    }


    /**
     * Same as the two-argument abort but also records a message; it needs the context from begin
     * on this thread.
     */
    @Override
    public TraceableEvent abort(Object source, Throwable throwable, String msg, EventLevel... levels) {
        TraceableEvent traceableEvent=new TraceableEvent(source);
        traceableEvent.setCorrelateId(  EventContextHolder.get().getEventId());
        traceableEvent.setPhaseType(PhaseType.ABORT);
        if(levels.length>0){
            traceableEvent.setEventLevel(levels[0]);
        }else {
            traceableEvent.setEventLevel(EventLevel.ERROR);
        }

        traceableEvent.setThrowable(StackHelper.getStackTrace(throwable));
        traceableEvent.setMsg(msg);
        EventContextHolder.remove();
        asyncFlush(traceableEvent);
        return traceableEvent;
    }



    @Override
    public TraceableEvent abort(Object source, String correlateId, Throwable throwable, String msg, EventLevel... levels) {

        TraceableEvent traceableEvent=new TraceableEvent(source);
        traceableEvent.setCorrelateId(correlateId);
        traceableEvent.setPhaseType(PhaseType.ABORT);
        if(levels.length>0){
            traceableEvent.setEventLevel(levels[0]);
        }else {
            traceableEvent.setEventLevel(EventLevel.ERROR);
        }

        traceableEvent.setMsg(msg);
        traceableEvent.setThrowable(StackHelper.getStackTrace(throwable));
        traceableEvent.setMsg(msg);
        EventContextHolder.remove();
        asyncFlush(traceableEvent);
        return traceableEvent;
    }




    /**
     * The null check lets a trace run outside any begin, so the event is flushed with no
     * correlateId. Trace never removes the context, so many traces can attach to one begin.
     */
    @Override
    public TraceableEvent trace(Object source,String name,EventLevel... levels){

        TraceableEvent traceableEvent=new TraceableEvent(source);
        EventContext context=EventContextHolder.get();
        if(context!=null){
            traceableEvent.setCorrelateId(context.getEventId());
        }
        traceableEvent.setPhaseType(PhaseType.PROCESSING);
        traceableEvent.setName(name);
        if(levels.length>0){
            traceableEvent.setEventLevel(levels[0]);
        }
        asyncFlush(traceableEvent);
        return traceableEvent;
    }

    /**
     * Takes one level directly instead of varargs and reads no thread context at all.
     */
    @Override
    public TraceableEvent trace(Object source, String correlateId, String name, EventLevel level) {
        TraceableEvent traceableEvent=new TraceableEvent(source);
        traceableEvent.setCorrelateId(correlateId);
        traceableEvent.setPhaseType(PhaseType.PROCESSING);
        traceableEvent.setName(name);
        traceableEvent.setEventLevel(level);
        asyncFlush(traceableEvent);
        return traceableEvent;
    }

    /**
     * Like the two-argument trace, it correlates with the thread's begin only when a context
     * exists, and it also records a message.
     */
    @Override
    public TraceableEvent trace(Object source, String name, String msg, EventLevel... levels) {
        TraceableEvent traceableEvent=new TraceableEvent(source);
        EventContext context=EventContextHolder.get();
        if(context!=null){
            traceableEvent.setCorrelateId(context.getEventId());
        }

        if(levels.length>0){
            traceableEvent.setEventLevel(levels[0]);
        }

        traceableEvent.setPhaseType(PhaseType.PROCESSING);
        traceableEvent.setName(name);
        traceableEvent.setMsg(msg);
        asyncFlush(traceableEvent);
        return traceableEvent;
    }

    /**
     * Uses only the given correlateId and never reads or clears the thread context, so it can link
     * events from any thread.
     */
    @Override
    public TraceableEvent trace(Object source,String correlateId, String name, String msg, EventLevel... levels) {
        TraceableEvent traceableEvent=new TraceableEvent(source);
        traceableEvent.setCorrelateId(correlateId);

        if(levels.length>0){
            traceableEvent.setEventLevel(levels[0]);
        }
        traceableEvent.setMsg(msg);
        traceableEvent.setPhaseType(PhaseType.PROCESSING);
        traceableEvent.setName(name);
        traceableEvent.setMsg(msg);
        asyncFlush(traceableEvent);
        return traceableEvent;
    }


}
