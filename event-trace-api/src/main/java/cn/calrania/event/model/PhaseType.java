/*
 * Stage of an operation that each event records, from BEGIN through END or ABORT.
 */
package cn.calrania.event.model;

public enum PhaseType {

    BEGIN,PROCESSING,END,ABORT;

}
