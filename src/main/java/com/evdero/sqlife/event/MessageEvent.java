/*
 * JavaFX event that carries a user-facing message at one of four severities and, when a Throwable
 * is supplied, a plain-text stack trace built at construction. The type is also kept in a field
 * typed as EventType<MessageEvent>, so getEventType returns it without a cast.
 */
package com.evdero.sqlife.event;

import javafx.event.Event;
import javafx.event.EventType;

import lombok.Getter;

public class MessageEvent extends Event {

    public static final EventType<MessageEvent> ERROR = new EventType<>(Event.ANY, "ERROR");
    public static final EventType<MessageEvent> WARN = new EventType<>(Event.ANY, "WARN");
    public static final EventType<MessageEvent> INFO = new EventType<>(Event.ANY, "INFO");
    public static final EventType<MessageEvent> TIP = new EventType<>(Event.ANY, "TIP");

    @Getter
    private final String message;
    @Getter
    private final String stacktrace;
    private final EventType<MessageEvent> eventType;

    public MessageEvent(EventType<MessageEvent> eventEventType, String message) {
        super(eventEventType);
        this.eventType = eventEventType;
        this.message = message;
        this.stacktrace = null;
    }

    public MessageEvent(EventType<MessageEvent> eventEventType, String message, Throwable cause) {
        super(eventEventType);
        this.eventType = eventEventType;
        this.message = message;
        // A null cause gives a null stacktrace, matching the two-argument constructor.
        this.stacktrace = cause != null ? getStackTraceString(cause) : null;
    }

    /**
     * Builds text similar to printStackTrace: the throwable's toString, then one tab-indented "at"
     * line per frame, then each nested cause prefixed with "Caused by: " by recursing; suppressed
     * exceptions are not included.
     */
    private static String getStackTraceString(Throwable cause) {
        var sb = new StringBuilder();
        sb.append(cause).append('\n');
        var stackTrace = cause.getStackTrace();
        for (var traceElement : stackTrace) {
            sb.append("\tat ").append(traceElement).append('\n');
        }
        var ourCause = cause.getCause();
        if (ourCause != null) {
            sb.append("Caused by: ").append(getStackTraceString(ourCause));
        }
        return sb.toString();
    }

    public EventType<MessageEvent> getEventType() {
        return eventType;
    }
}
