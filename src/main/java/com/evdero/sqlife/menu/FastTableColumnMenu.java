/*
 * Context menu for one column header of a FastTableView, built from FXML with itself as both root
 * and controller. Before each showing, a caller passes the table, the clicked column and the
 * owning FastDataView to setup, and the handlers read them back through weak references, doing
 * nothing once a needed one is gone. The actions copy the header text to the system clipboard, set
 * or clear sorting and hand it to the data view, and hide or show columns. The "in session"
 * variants also fire DataEvents from the table for listeners. Hiding the menu drops all three
 * references, so setup has to run again before the next showing.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ColumnValue;
import com.evdero.sqlife.component.FastDataView;
import com.evdero.sqlife.control.FastTableView;
import com.evdero.sqlife.event.DataEvent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FastTableColumnMenu extends ContextMenu {

    /**
     * Held weakly so the menu does not keep the table, column or view reachable, and set to null
     * when the menu hides.
     */
    private WeakReference<FastTableView<Map<String, ColumnValue>>> tableViewRef;
    private WeakReference<FastTableView.Column<Map<String, ColumnValue>>> tableColumnRef;
    private WeakReference<FastDataView> dataViewRef;


    public FastTableColumnMenu() {
        super();
        // The FXML file is resolved relative to this class's package. A load failure is only
        // logged, which leaves the menu without the items and handlers declared there.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("data-view-column-menu.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        // Because the references are cleared here, a handler that runs after hiding finds them
        // null and returns early.
        setOnHidden(e -> {
            tableViewRef = null;
            tableColumnRef = null;
            dataViewRef = null;
        });
    }


    @FXML
    public void onBtnCopyHeaderClick(ActionEvent event) {

        FastTableView.Column tableColumn = getTableColumn();
        FastTableView tableView = getTableView();
        if (tableColumn == null || tableView == null) return;

        String headerText = tableColumn.getText();
        // If the column has no plain text, the text of a Labeled header node is used instead; any
        // other header node leaves the text null or empty.
        if ((headerText == null || headerText.isEmpty()) && tableColumn.getHeaderNode() instanceof Labeled labeled) {
            headerText = labeled.getText();
        }

        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        // The clipboard content is replaced even when no text is found; an empty string is put in
        // that case.
        content.putString(headerText != null ? headerText : "");
        clipboard.setContent(content);
    }

    @FXML
    public void onBtnSortAscendingClick(ActionEvent event) {
        FastTableView tableView = getTableView();
        FastTableView.Column tableColumn = getTableColumn();
        if (tableView == null || tableColumn == null) return;
        // A non-sortable column ignores the request and keeps its current sort type.
        if (!tableColumn.isSortable()) return;

        // The direction is stored on the column itself and the column is then handed to the data
        // view. Without a data view, only the column's state changes.
        tableColumn.setSortType(FastTableView.Column.SortType.ASCENDING);

        FastDataView dataView = getDataView();
        if (dataView != null) {
            dataView.applySort(tableView, tableColumn);
        }
    }

    @FXML
    public void onBtnSortDescendingClick(ActionEvent event) {
        FastTableView tableView = getTableView();
        FastTableView.Column tableColumn = getTableColumn();
        if (tableView == null || tableColumn == null) return;
        if (!tableColumn.isSortable()) return;

        tableColumn.setSortType(FastTableView.Column.SortType.DESCENDING);

        FastDataView dataView = getDataView();
        if (dataView != null) {
            dataView.applySort(tableView, tableColumn);
        }
    }

    @FXML
    public void onBtnClearSortClick(ActionEvent event) {
        FastTableView tableView = getTableView();
        if (tableView == null) return;

        // Every column is reset to NONE with sort index -1, and applySort then gets null in place
        // of a column.
        for (final Object o : tableView.getColumns()) {
            FastTableView.Column c = (FastTableView.Column) o;
            c.setSortType(FastTableView.Column.SortType.NONE);
            c.setSortIndex(-1);
        }

        FastDataView dataView = getDataView();
        if (dataView != null) {
            dataView.applySort(tableView, null);
        }
    }

    @FXML
    private void onBtnHideColumnClick(ActionEvent event) {
        FastTableView.Column tableColumn = getTableColumn();
        FastTableView tableView = getTableView();
        if (tableColumn == null || tableView == null) return;

        // The visibility change is queued on the FX thread with runLater, so it runs after this
        // menu action has returned.
        Platform.runLater(() -> tableView.setColumnVisible(tableColumn, false));
    }

    @FXML
    private void onBtnHideColumnInSessionClick(ActionEvent event) {
        FastTableView.Column tableColumn = getTableColumn();
        FastTableView tableView = getTableView();
        if (tableColumn == null || tableView == null) return;

        Platform.runLater(() -> {
            tableView.setColumnVisible(tableColumn, false);
            // Only the session variant fires COLUMN_HIDDEN, so listeners can record the column by
            // its header text; the plain hide stays local.
            // A null text is kept as it is, so the same column is matched again by its text.
            tableView.fireEvent(new DataEvent(DataEvent.COLUMN_HIDDEN, Collections.singletonList(tableColumn.getText())));
        });
    }

    @FXML
    private void onBtnShowAllColumnsClick(ActionEvent event) {
        FastTableView tableView = getTableView();
        if (tableView == null) return;

        Platform.runLater(() -> {
            // Shows every column of the table, not only the ones hidden through this menu.
            tableView.getColumns().forEach(column -> tableView.setColumnVisible((FastTableView.Column) column, true));
        });
    }

    @FXML
    private void onBtnShowAllColumnsInSessionClick(ActionEvent event) {
        FastTableView tableView = getTableView();
        if (tableView == null) return;

        Platform.runLater(() -> {
            tableView.getColumns().forEach(column -> tableView.setColumnVisible((FastTableView.Column) column, true));
            // Fired only after all columns are shown, and it carries no list of column names.
            tableView.fireEvent(new DataEvent(DataEvent.CLEAR_HIDDEN_COLUMNS));
        });
    }


    /**
     * Each argument is wrapped weakly, so a null argument makes the handlers that need it return
     * early.
     */
    public void setup(FastTableView tableView,
                      FastTableView.Column tableColumn,
                      FastDataView dataView) {

        tableViewRef = new WeakReference<>(tableView);
        tableColumnRef = new WeakReference<>(tableColumn);
        dataViewRef = new WeakReference<>(dataView);
    }


    /**
     * Returns null both before setup and after the table has been collected.
     */
    private FastTableView<Map<String, ColumnValue>> getTableView() {
        return tableViewRef != null ? tableViewRef.get() : null;
    }

    private FastTableView.Column<Map<String, ColumnValue>> getTableColumn() {
        return tableColumnRef != null ? tableColumnRef.get() : null;
    }

    private FastDataView getDataView() {
        return dataViewRef != null ? dataViewRef.get() : null;
    }

}
