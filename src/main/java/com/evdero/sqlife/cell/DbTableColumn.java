package com.evdero.sqlife.cell;

import com.evdero.common.dto.ColumnValue;

import java.util.Map;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.TableColumn;

/**
 * A data view column: each row is a map from column name to value, and the column shows the
 * value stored under its own name.
 */
public class DbTableColumn extends TableColumn<Map<String, ColumnValue>, ColumnValue> {

    public DbTableColumn(String columnName) {
        super(columnName);
        // A row without this key gives a null cell value. The wrapper holds a snapshot, so later
        // map changes show only after the table refreshes.
        setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(features.getValue().get(columnName)));
    }
}
