/*
 * Payload-free JavaFX event with the three types CHANGED, ACTIVATE and NO_ACTIVATE about view
 * state; handlers tell them apart by type only.
 */
package com.evdero.sqlife.event;

import javafx.event.Event;
import javafx.event.EventType;

public class ViewEvent extends Event {

    public static final EventType<ViewEvent> CHANGED = new EventType<>(Event.ANY, "CHANGED");
    public static final EventType<ViewEvent> ACTIVATE = new EventType<>(Event.ANY, "ACTIVATE");
    public static final EventType<ViewEvent> NO_ACTIVATE = new EventType<>(Event.ANY, "NO_ACTIVATE");

    public ViewEvent(EventType<ViewEvent> eventEventType) {
        super(eventEventType);
    }
}
