package com.evdero.sqlife.cell;

import com.evdero.common.dto.DbColumn;

import java.util.Objects;

import javafx.event.Event;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.util.StringConverter;

/**
 * Table cell that shows its value as text and switches to a ComboBox of fixed choices while
 * editing.
 */
public class EditableComboBoxCell extends TableCell<DbColumn, String> {

    private final ComboBox<String> comboBox = new ComboBox<>();

    public EditableComboBoxCell(String[] values) {
        super();
        //add items to the ComboBox
        comboBox.getItems().addAll(values);

        StringConverter<String> converter = new StringConverter<>() {
            @Override
            public String toString(String object) {
                return object;
            }

            @Override
            public String fromString(String string) {
                // return the string as it is
                return string;
            }
        };
        // set the custom StringConverter to the ComboBox
        comboBox.setConverter(converter);

        // The ComboBox accepts typed text only while the cell itself is editable.
        comboBox.editableProperty().bind(this.editableProperty());

        // handle focus change
        comboBox.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Losing focus commits whatever value the ComboBox holds, so a typed entry is kept
            // without pressing Enter.
            if (!newValue) {
                commitEdit(comboBox.getValue());
            }
        });
        // handle value change
        comboBox.setOnAction(event -> {
            // A null selection or a reselection of the current item does not commit, which avoids
            // redundant edit events.
            if (comboBox.getValue() != null && !Objects.equals(comboBox.getValue(), getItem())) {
                commitEdit(comboBox.getValue());
            }
        });
    }

    @Override
    public void startEdit() {
        super.startEdit();
        if (!isEmpty()) {
            setGraphic(comboBox);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(comboBox.getValue());
        setContentDisplay(ContentDisplay.TEXT_ONLY);
    }

    @Override
    public void commitEdit(String newValue) {
        // Fire the commit event manually if the new value differs from the current value and the cell is not in edit mode
        if (!isEditing() && !Objects.equals(newValue, getItem())) {
            TableView<DbColumn> table = getTableView();
            if (table != null) {
                TableColumn<DbColumn, String> column = getTableColumn();
                // Create a CellEditEvent and fire it to commit the edit
                CellEditEvent<DbColumn, String> event = new CellEditEvent<>(
                    table,
                    new TablePosition<>(table, getIndex(), column),
                    TableColumn.editCommitEvent(),
                    newValue
                );
                Event.fireEvent(column, event);
            }
        }
        // Call the super class's commitEdit method and display the new value
        super.commitEdit(newValue);
        // Refreshes text, ComboBox value and content display right away instead of waiting for the
        // table to redraw.
        updateItem(newValue, false);
        setContentDisplay(ContentDisplay.TEXT_ONLY);
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
            setText(item);
            comboBox.setValue(item);
            setGraphic(comboBox);
        }
        if (isEditing()) {
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        } else {
            setContentDisplay(ContentDisplay.TEXT_ONLY);
        }
    }
}
