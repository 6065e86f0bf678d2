/*
 * Marked deprecated; records a phase name, a severity, a message and a creation time. The
 * constructors that take arguments stamp the time with System.currentTimeMillis at construction,
 * and the two-argument form fixes the level at INFO. The no-argument constructor leaves timestamp
 * at 0 and the other fields null, so the setters must fill them.
 */
package cn.calrania.event.model;

@Deprecated
public class EventPhase {

    /**
     * Milliseconds since the epoch, as System.currentTimeMillis returns them.
     */
    protected long timestamp;

    protected String phase;

    protected EventLevel eventLevel;

    protected String msg;

    public EventPhase() {

    }

    public EventPhase(String phase,String msg) {
        this.phase = phase;
        this.timestamp = System.currentTimeMillis();
        this.eventLevel = EventLevel.INFO;
        this.msg = msg;
    }

    public EventPhase(String phase, EventLevel eventLevel, String msg) {
        this.phase=phase;
        this.timestamp = System.currentTimeMillis();
        this.eventLevel = eventLevel;
        this.msg = msg;
    }


    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public EventLevel getEventLevel() {
        return eventLevel;
    }

    public void setEventLevel(EventLevel eventLevel) {
        this.eventLevel = eventLevel;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }
}
