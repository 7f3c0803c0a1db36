/*
 * JavaFX event with the types DIRTY and CLEAN that signals transaction state; handlers act on the
 * event type alone.
 */
package com.evdero.sqlife.event;

import javafx.event.Event;
import javafx.event.EventType;

public class TxEvent extends Event {

    public static final EventType<TxEvent> DIRTY = new EventType<>(Event.ANY, "DIRTY");
    public static final EventType<TxEvent> CLEAN = new EventType<>(Event.ANY, "CLEAN");

    public TxEvent(EventType<TxEvent> eventEventType, String message) {
        super(eventEventType);
    }
}
