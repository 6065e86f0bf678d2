package cn.calrania.event.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.EventObject;
import java.util.UUID;

/**
 * One event built by the manager. END, ABORT and PROCESSING events carry the id of their BEGIN
 * event as correlate id. The source stays out of the JSON, whatever object the caller passes.
 */
@JsonIgnoreProperties("source")
public class TraceableEvent extends EventObject {

    private final String id = UUID.randomUUID().toString();

    // Milliseconds since the epoch, taken when the object is built.
    private final long timestamp = System.currentTimeMillis();

    private String name;

    private String msg;

    private EventLevel eventLevel = EventLevel.INFO;

    private PhaseType phaseType;

    private String correlateId;

    /**
     * The stack trace of an aborted operation, as text.
     */
    private String throwable;

    public TraceableEvent(Object source) {
        super(source);
    }

    public String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public EventLevel getEventLevel() {
        return eventLevel;
    }

    public void setEventLevel(EventLevel eventLevel) {
        this.eventLevel = eventLevel;
    }

    public PhaseType getPhaseType() {
        return phaseType;
    }

    public void setPhaseType(PhaseType phaseType) {
        this.phaseType = phaseType;
    }

    public String getCorrelateId() {
        return correlateId;
    }

    public void setCorrelateId(String correlateId) {
        this.correlateId = correlateId;
    }

    public String getThrowable() {
        return throwable;
    }

    public void setThrowable(String throwable) {
        this.throwable = throwable;
    }
}
