/*
 * JavaFX event with the single type SELECTED that passes a chosen Location to its handlers; the
 * location is stored as given and may be null.
 */
package com.evdero.sqlife.event;

import com.evdero.common.dto.Location;

import javafx.event.Event;
import javafx.event.EventType;

import lombok.Getter;

public class LocationEvent extends Event {

    public static final EventType<LocationEvent> SELECTED = new EventType<>(Event.ANY, "SELECTED");

    @Getter
    private final Location location;

    public LocationEvent(EventType<LocationEvent> eventEventType, Location location) {
        super(eventEventType);
        this.location = location;
    }
}
