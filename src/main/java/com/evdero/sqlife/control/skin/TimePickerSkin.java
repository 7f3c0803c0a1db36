/*
 * Edits a TimePicker's value through one text field in HH:mm:ss form and keeps the two in sync:
 * each text change tries to parse and store a value, and each change of the control's time
 * property rewrites the text.
 */
package com.evdero.sqlife.control.skin;

import com.evdero.sqlife.control.TimePicker;

import java.sql.Time;
import java.time.format.DateTimeFormatter;

import javafx.event.ActionEvent;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class TimePickerSkin extends SkinBase<TimePicker> {

    private final TextField timeField;
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");

    public TimePickerSkin(TimePicker control) {
        super(control);

        timeField = new TextField();
        timeField.setPromptText("HH:mm:ss");

        // context menu forwarding
        timeField.setOnContextMenuRequested(control.getOnContextMenuRequested());

        HBox root = new HBox(5, timeField);
        HBox.setHgrow(timeField, Priority.ALWAYS);

        getChildren().add(root);

        // initial value
        Time initial = control.getValue();
        if (initial != null) {
            timeField.setText(initial.toLocalTime().format(timeFormatter));
        }

        // text -> model
        timeField.textProperty().addListener((obs, old, now) -> updateTime());

        // model -> text
        control.timeValueProperty().addListener((obs, old, now) -> {
            if (now != null) {
                timeField.setText(now.toLocalTime().format(timeFormatter));
            }
        });
    }

    /**
     * On a parse failure the field gets a red border and the stored value stays unchanged; on
     * success the inline style is cleared.
     */
    private void updateTime() {
        try {
            if (timeField.getText().isEmpty()) {
                // setText re-enters this method through the text listener
                timeField.setText("00:00:00");
                return;
            }
            // Time.valueOf accepts only the hh:mm:ss form and throws on anything else, such as
            // "12:30".
            Time t = Time.valueOf(timeField.getText());
            getSkinnable().setValue(t);
            timeField.setStyle(null);
        } catch (Exception e) {
            timeField.setStyle("-fx-border-color: red;");
        }

        // Fired after every text change, valid or not; in the blank case the early return skips it
        // and the nested call fires it instead.
        getSkinnable().fireEvent(new ActionEvent());
    }
}
