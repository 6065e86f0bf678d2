/*
 * Receives each TraceableEvent built by the event manager; implementations decide where it goes.
 */
package cn.calrania.event.client;

import cn.calrania.event.model.TraceableEvent;

public interface  AsyncFlushable {


    void asyncFlush(TraceableEvent event);



}
