/*
 * JavaFX event that carries an optional list of column names for data-grid notifications such as
 * loading, commit state, and column selection or hiding. Each type hangs directly under Event.ANY,
 * so handlers must register for the exact type they want.
 */
package com.evdero.sqlife.event;

import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;

import lombok.Getter;

public class DataEvent extends Event {

    public static final EventType<DataEvent> ALL_DATA_LOADED = new EventType<>(Event.ANY, "ALL_DATA_LOADED");

    public static final EventType<DataEvent> UNCOMMITTED = new EventType<>(Event.ANY, "UNCOMMITTED");
    public static final EventType<DataEvent> DATA_CHANGED = new EventType<>(Event.ANY, "DATA_CHANGED");

    public static final EventType<DataEvent> COLUMN_SELECTED = new EventType<>(Event.ANY, "COLUMN_SELECTED");
    public static final EventType<DataEvent> COLUMN_HIDDEN = new EventType<>(Event.ANY, "COLUMN_HIDDEN");
    public static final EventType<DataEvent> CLEAR_HIDDEN_COLUMNS = new EventType<>(Event.ANY, "CLEAR_HIDDEN_COLUMNS");

    @Getter
    private final List<String> columnNames;

    public DataEvent(EventType<DataEvent> eventEventType) {
        super(eventEventType);
        // This one-argument form leaves columnNames null, so handlers for types like
        // ALL_DATA_LOADED must not assume a list is present.
        this.columnNames = null;
    }

    public DataEvent(EventType<DataEvent> eventEventType, List<String> columnNames) {
        super(eventEventType);
        this.columnNames = columnNames;
    }
}
