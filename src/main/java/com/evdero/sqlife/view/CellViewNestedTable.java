/*
 * Shows a DbData result as a table inside a VBox that is loaded from FXML. setContent rebuilds the
 * columns and rows from scratch on every call. A cell whose value is another DbData shows a
 * marker, and clicking that cell calls setContent again on this same component, so the nested
 * table replaces the one on screen. Line breaks in plain values are flattened so that each row
 * stays one line high.
 */
package com.evdero.sqlife.view;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbData;

import java.io.IOException;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

/**
 * Nested table viewer component.
 * <p>
 * Displays nested DbData structures in a table view. If nested rows contain
 * additional {@link DbData} instances, they are represented as a special
 * "&lt;NESTED TABLE&gt;" marker; clicking it shows that nested table.
 */
@Slf4j
public class CellViewNestedTable extends VBox {

    @FXML
    private Label lblInfo;
    
    @FXML
    private TableView<DbData.Row> tvNestedData;

    public CellViewNestedTable() {
        FXMLLoader loader = new FXMLLoader(
                getClass().getResource("view-nested-table.fxml"),
                ResourceBundleHolder.bundle
        );
        loader.setRoot(this);
        // Setting this object as both root and controller means the @FXML fields are injected
        // during load; a failed load is only logged, and those fields stay unset.
        loader.setController(this);
        
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Set nested table content to display in the table view.
     *
     * @param value nested DbData object
     */
    public void setContent(DbData value) {
        // Both lists are cleared first, so the view never mixes the columns of an earlier table
        // with the rows of a new one.
        tvNestedData.getColumns().clear();
        tvNestedData.getItems().clear();
        
        if (value == null) {
            lblInfo.setText("0 rows");
            return;
        }

        // Create columns based on DbData metadata
        for (DbData.Column column : value.getColumns()) {
            final int index = column.getIndex();
            String v = column.getLabel();
            // The header uses the label, falling back to the column name when the label is null or
            // blank.
            if (v == null || v.isBlank()) {
                v = column.getName();
            }
            TableColumn<DbData.Row, Object> tc = new TableColumn<>(v);
            tc.setCellValueFactory(param -> {
                DbData.Row row = param.getValue();
                // The value is read by the column's metadata index rather than by its position in
                // the view.
                Object vv = row.get(index);
                return new ReadOnlyObjectWrapper(vv);
            });
            tc.setCellFactory(param -> new TableCell<DbData.Row, Object>() {
                @Override
                protected void updateItem(Object value, boolean empty) {
                    super.updateItem(value, empty);
                    if (!empty && value != null) {
                        // Cells are reused across rows, so each branch sets the text, graphic and
                        // click handler together; otherwise a reused cell could keep a stale
                        // handler.
                        if (value instanceof DbData) {
                            DbData nestedTable = (DbData) value;
                            setText("<NESTED TABLE>");
                            setGraphic(null);
                            setOnMouseClicked(event -> setContent(nestedTable));
                        }
                        else {
                            setOnMouseClicked(null);
                            setGraphic(null);
                            // "\r\n" is replaced first, so "a\r\nb" becomes "a b" with one space
                            // rather than two.
                            setText(value.toString()
                                    .replace("\r\n", " ")
                                    .replace("\n", " ")
                                    .replace("\r", " ")
                            );
                        }
                    }
                    else {
                        setText(null);
                        setGraphic(null);
                        setOnMouseClicked(null);
                    }
                }
            });
            tvNestedData.getColumns().add(tc);
        }

        // Add all rows to the table view
        tvNestedData.getItems().addAll(value.getRows());
        lblInfo.setText(value.getRows().size() + " rows");
    }

    /**
     * Does nothing: this viewer edits nothing and holds no cell reference.
     */
    public void syncValue() {
    }

    public void clearTableCellReference() {
    }
}
