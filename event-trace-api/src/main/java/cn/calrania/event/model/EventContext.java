/*
 * Holds one operation's event id and name; EventContextHolder keeps one per thread so later events
 * can reference the begin event's id.
 */
package cn.calrania.event.model;

public class EventContext {

    private String eventId;

    private String operationName;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }
}
