package com.evdero.sqlife.control;

import com.evdero.sqlife.control.skin.TimePickerSkin;

import java.sql.Time;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * Time-of-day editor for TIME columns; the value is a {@link Time} typed as HH:mm:ss.
 */
public class TimePicker extends Control {

    /**
     * null means no time.
     */
    private final ObjectProperty<Time> timeValue = new SimpleObjectProperty<>(this, "timeValue");

    public TimePicker() {
        getStyleClass().add("time-picker");
    }

    public TimePicker(Time value) {
        this();
        setValue(value);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new TimePickerSkin(this);
    }

    public ObjectProperty<Time> timeValueProperty() {
        return timeValue;
    }

    public Time getValue() {
        return timeValue.get();
    }

    public void setValue(Time value) {
        timeValue.set(value);
    }

    /**
     * Drops the skin and the context menu handler, so a cell that is reused no longer keeps this
     * editor's nodes reachable.
     */
    public void dispose() {
        setOnContextMenuRequested(null);
        // With the skin removed the control shows no nodes until a new skin is set.
        setSkin(null);
    }
}
