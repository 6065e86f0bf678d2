/*
 * Declares the calls that record an operation's phases as TraceableEvent objects: begin opens the
 * operation, trace records steps, and end or abort closes it. Overloads that take a correlateId
 * link to that id directly. The others, as AbstractEventManager implements them, link to the id
 * that begin left on the calling thread.
 */
package cn.calrania.event.client;

import cn.calrania.event.model.EventLevel;
import cn.calrania.event.model.TraceableEvent;

public interface EventManager {


    TraceableEvent begin(Object source, String name, EventLevel... levels);

    TraceableEvent begin(Object source, String name, String msg, EventLevel... levels);

    TraceableEvent end(Object source,EventLevel... levels);

    TraceableEvent end(Object source,String msg, EventLevel... levels);

    TraceableEvent end(Object source,String correlateId, String msg, EventLevel... levels);

    TraceableEvent abort(Object source,Throwable throwable, EventLevel... levels);

    TraceableEvent abort(Object source,String correlateId, Throwable throwable, EventLevel... levels);

    TraceableEvent abort(Object source, Throwable throwable, String msg, EventLevel... levels);

    TraceableEvent abort(Object source, String correlateId, Throwable throwable, String msg, EventLevel... levels);


    TraceableEvent trace(Object source,String name,EventLevel... levels);

    /**
     * The only trace form that takes a single level instead of varargs.
     */
    TraceableEvent trace(Object source, String correlateId, String name, EventLevel level);

    TraceableEvent trace(Object source, String name, String msg, EventLevel... levels);

    TraceableEvent trace(Object source,String correlateId, String name, String msg, EventLevel... levels);
    







}
