/*
 * Keeps one EventContext per thread in a ThreadLocal so that events built on the same thread share
 * the begin event's id. create always replaces the current context, getOrCreate keeps an existing
 * one, and remove clears it. On pooled threads, a context never removed stays for the next task.
 */
package cn.calrania.event.util;

import cn.calrania.event.model.EventContext;

public class EventContextHolder {

    private static ThreadLocal<EventContext> CONTEXT=new ThreadLocal<>();

    /**
     * Takes the name first and the id second, the reverse of create.
     */
    public static EventContext getOrCreate(String operationName,String id){

        EventContext eventContext=CONTEXT.get();
        if(eventContext==null){
            eventContext=new EventContext();
            eventContext.setEventId(id);
            eventContext.setOperationName(operationName);
            CONTEXT.set(eventContext);
        }
        return CONTEXT.get();
    }
    public static EventContext get(){

        return CONTEXT.get();
    }

    public static EventContext create(String id,String operationName){

        EventContext context=new EventContext();
        context.setEventId(id);
        context.setOperationName(operationName);
        CONTEXT.set(context);
        return CONTEXT.get();
    }

    public static void remove(){
        CONTEXT.remove();
    }

}
