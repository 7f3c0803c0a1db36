/*
 * JavaFX event with the single type EXPLAIN that hands a SQL string, stored as given, to whichever
 * handler reacts to it.
 */
package com.evdero.sqlife.event;

import javafx.event.Event;
import javafx.event.EventType;

import lombok.Getter;

public class ExplainEvent extends Event {

    public static final EventType<ExplainEvent> EXPLAIN = new EventType<>(Event.ANY, "EXPLAIN");

    @Getter
    private final String sql;

    public ExplainEvent(EventType<ExplainEvent> eventEventType, String sql) {
        super(eventEventType);
        this.sql = sql;
    }
}
