/*
 * Severity attached to each event; abort defaults to ERROR.
 */
package cn.calrania.event.model;

public enum EventLevel {

    INFO,

    WARNING,

    ERROR,
}
