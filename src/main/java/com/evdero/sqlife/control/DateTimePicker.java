package com.evdero.sqlife.control;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Date and time editor: a calendar {@link DatePicker} for the day and, unless built without a
 * time part, a text field for the time of day with the given number of fraction digits. The value
 * is a {@link LocalDateTime}; a date without a time part keeps the time of the previous value, or
 * midnight.
 */
public class DateTimePicker extends HBox {

    /**
     * Holds null when the date is empty; a non-null value has both a date and a time, midnight
     * when none was entered.
     */
    private final ObjectProperty<LocalDateTime> dateTimeValue = new SimpleObjectProperty<>(this, "dateTimeValue");
    private final DatePicker datePicker = new DatePicker();
    private final TextField timeField;
    private final DateTimeFormatter timeFormatter;
    /**
     * Set while the editors are filled from the value, so that filling does not write back.
     */
    private boolean updating;

    /**
     * The listeners are kept in fields so dispose can remove these exact instances; a new lambda
     * would not match.
     */
    private final ChangeListener<LocalDate> dateListener = (obs, old, now) -> commit();
    private final InvalidationListener timeListener = obs -> commit();
    private final ChangeListener<LocalDateTime> valueListener = (obs, old, now) -> show(now);

    public DateTimePicker() {
        this(0);
    }

    /**
     * With showTime false only the date is edited, as for DATE columns.
     */
    public DateTimePicker(boolean showTime) {
        // -1 hides the time field; true gives whole seconds, HH:mm:ss.
        this(showTime ? 0 : -1);
    }

    /**
     * Shows the time with the given number of fraction digits (0 to 9), for example 6 gives
     * HH:mm:ss.SSSSSS; a negative precision hides the time part.
     */
    public DateTimePicker(int precision) {
        getStyleClass().add("date-time-picker");
        setSpacing(5);
        setAlignment(Pos.CENTER_LEFT);
        datePicker.setEditable(true);
        datePicker.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(datePicker, Priority.ALWAYS);
        getChildren().add(datePicker);
        if (precision >= 0) {
            // Precisions above 9 are clamped, since nanoseconds allow at most 9 fraction digits.
            int digits = Math.min(9, precision);
            DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder().appendPattern("HH:mm:ss");
            if (digits > 0) {
                // Minimum and maximum width are equal, so the fraction is always printed and must
                // be typed with exactly this many digits; with 3 digits noon prints as
                // 12:00:00.000.
                builder.appendFraction(ChronoField.NANO_OF_SECOND, digits, digits, true);
            }
            timeFormatter = builder.toFormatter();
            timeField = new TextField();
            timeField.setPromptText(digits > 0 ? "HH:mm:ss." + "S".repeat(digits) : "HH:mm:ss");
            // Room for HH:mm:ss (8 characters) plus the point and the digits; 6 digits give 15
            // columns.
            timeField.setPrefColumnCount(8 + (digits > 0 ? digits + 1 : 0));
            timeField.textProperty().addListener(timeListener);
            getChildren().add(timeField);
        } else {
            timeFormatter = null;
            timeField = null;
        }
        datePicker.valueProperty().addListener(dateListener);
        dateTimeValue.addListener(valueListener);
        // The editors forward their context menu request to the handler set on the picker.
        datePicker.getEditor().setOnContextMenuRequested(event -> {
            // Without a handler on the picker the event is not consumed, so the editor's own menu
            // shows.
            if (getOnContextMenuRequested() != null) {
                getOnContextMenuRequested().handle(event);
                event.consume();
            }
        });
    }

    public ObjectProperty<LocalDateTime> dateTimeValueProperty() {
        return dateTimeValue;
    }

    public LocalDateTime getValue() {
        return dateTimeValue.get();
    }

    public void setValue(LocalDateTime value) {
        dateTimeValue.set(value);
        // The property does not notify when set to the value it holds, yet the editors must
        // still show it after a reused cell was edited.
        show(value);
    }

    public DatePicker getDatePicker() {
        return datePicker;
    }

    private void show(LocalDateTime value) {
        // Filling the editors fires dateListener and timeListener; the flag makes their commit
        // calls return at once.
        if (updating) {
            return;
        }
        updating = true;
        try {
            datePicker.setValue(value == null ? null : value.toLocalDate());
            if (timeField != null) {
                timeField.setText(value == null ? "" : value.toLocalTime().format(timeFormatter));
                // A value shown from outside is taken as valid, so any error border is cleared.
                timeField.setStyle(null);
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Builds the value from the editors. An empty date clears the value; a time that does not
     * parse marks the field and keeps the last valid value.
     */
    private void commit() {
        if (updating) {
            return;
        }
        LocalDate date = datePicker.getValue();
        if (date == null) {
            // The flag keeps valueListener from refilling the editors, so a typed time survives
            // clearing the date.
            updating = true;
            try {
                dateTimeValue.set(null);
            } finally {
                updating = false;
            }
            return;
        }
        LocalTime time;
        if (timeField == null) {
            LocalDateTime current = dateTimeValue.get();
            // Without a time field the previous value's time is carried over, so editing only the
            // date keeps it.
            time = current == null ? LocalTime.MIDNIGHT : current.toLocalTime();
        } else if (timeField.getText() == null || timeField.getText().isBlank()) {
            // A blank time field means midnight, not an error.
            time = LocalTime.MIDNIGHT;
            timeField.setStyle(null);
        } else {
            try {
                // Leading and trailing spaces are ignored.
                time = LocalTime.parse(timeField.getText().trim(), timeFormatter);
                timeField.setStyle(null);
            } catch (DateTimeParseException e) {
                try {
                    // A shorter form such as 10:30:00 is accepted too.
                    time = LocalTime.parse(timeField.getText().trim());
                    timeField.setStyle(null);
                } catch (DateTimeParseException ex) {
                    // The value stays unchanged, and the red border stays until a valid time is
                    // typed or a value is shown.
                    timeField.setStyle("-fx-border-color: red;");
                    return;
                }
            }
        }
        // The editors already show what was typed, so they are not refilled (which would move
        // the caret while typing).
        updating = true;
        try {
            dateTimeValue.set(LocalDateTime.of(date, time));
        } finally {
            updating = false;
        }
    }

    /**
     * Removes the listeners that tie the editors to the value, so a cell that is reused no longer
     * updates this editor.
     */
    public void dispose() {
        datePicker.valueProperty().removeListener(dateListener);
        dateTimeValue.removeListener(valueListener);
        if (timeField != null) {
            timeField.textProperty().removeListener(timeListener);
        }
        datePicker.getEditor().setOnContextMenuRequested(null);
        setOnContextMenuRequested(null);
    }
}
