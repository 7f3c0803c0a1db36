package com.evdero.sqlife.view;

import com.evdero.common.dto.ColumnValue;

import javafx.beans.property.BooleanProperty;
import javafx.event.Event;

/**
 * EC Cell for viewer dialog.
 * Prevents dependency of given control (TableCell, ListCell, ...).
 */
public interface EditableCell {

    /**
     * -1 means the cell has no known row, so navigation from it cannot reach a valid row.
     */
    default int getRowIndex() {
        return -1;
    }

    ColumnValue getItem();

    /**
     * Returns the cell at the given row, or null when the selection cannot be moved; the default
     * implementation never moves it.
     */
    default EditableCell moveSelectionTo(int row) {
        return null;
    }

    void updateSelf();

    void fireEvent(Event event);

    BooleanProperty columnEditableProperty();
}
