/*
 * A pinned leading cell for rows that map column names to values. Selecting it moves the selection
 * to the row's data cells and then drops its own column from the selection. Once attached, it
 * follows the table's horizontal scroll bar so that it and its column header stay at the left edge
 * while the other columns scroll.
 */
package com.evdero.sqlife.cell;

import com.evdero.common.dto.ColumnValue;

import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Region;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LockedCell extends TableCell<Map<String, ColumnValue>, ColumnValue> {

    public LockedCell() {
        getStyleClass().add("locked-cell");

        // keep the data cell selected
        selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                final int index = getTableRow().getIndex();
                log.trace("selected row index: {}", index);
                // Every node with the data-column style class in the row is cast to DbTableCell,
                // so any other node with that class would throw here.
                final Set<Node> columns = getTableRow().lookupAll(".data-column");
                log.trace("selected columns count: {}", columns.size());
                for (Node node : columns) {
                    final DbTableCell cell = (DbTableCell) node;
                    log.trace("selected column {}", cell.getTableColumn().getGraphic());
                    // Deferred so the selection model is not changed from inside its own selection
                    // listener.
                    Platform.runLater(() -> {
                        getTableView().getSelectionModel().select(index, cell.getTableColumn());
                        getTableView().getSelectionModel().clearSelection(index, getTableColumn());
                    });
                }
            } else {
                log.trace("unselected index cell of row {}", getTableRow().getIndex());
            }
        });

        // Deferred because during construction the cell has no table view or column yet; the
        // column's id must be set so its header can be looked up.
        Platform.runLater(() -> {
            // get the horizontal scroll bar
            final ScrollBar scrollBar =
                (ScrollBar) getTableView().queryAccessibleAttribute(AccessibleAttribute.HORIZONTAL_SCROLLBAR);
            // get the header of this column
            final Region column = (Region) getTableView().lookup("#" + getTableColumn().getId());
            // add listener to the scroll bar value
            scrollBar.valueProperty().addListener((property, oldValue, newValue) -> {
                // fix pinned-column position to left
                column.setTranslateX(newValue.doubleValue());
                // Shifting by the scroll offset cancels the scroll: at an offset of 120 px both
                // move right 120 px and stay in place on screen, and toFront draws them over the
                // data cells.
                column.toFront();
                this.setTranslateX(newValue.doubleValue());
                this.toFront();
            });
        });
    }

    @Override
    protected void updateItem(ColumnValue item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
            // A non-empty cell needs a non-null item whose value is non-null; the width gets 10 px
            // added beyond its layout bounds.
            setText(item.getValue().toString());
            setWidth(getLayoutBounds().getWidth() + 10);
        }
    }
}
