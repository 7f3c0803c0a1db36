/*
 * Supplies a column-header context menu for a table whose rows are String-keyed maps of
 * ColumnValue. It offers copying header names, sorting by one column, clearing the sort, and
 * hiding or showing columns. The target column is set through setTableColumn and held weakly until
 * the menu hides, after which every action returns early. Copy and hide also act on every header
 * node carrying the selected-header style class. The "in session" variants additionally fire a
 * DataEvent on the table.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ColumnValue;
import com.evdero.sqlife.cell.DbTableColumn;
import com.evdero.sqlife.event.DataEvent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Setter
public class DataViewColumnMenu extends ContextMenu
{
  private WeakReference<TableColumn<Map<String, ColumnValue>, ColumnValue>> tableColumnRef;

  /**
   * Unlike the tab and database menus, this one is not shared: each instance loads its own FXML,
   * and a load failure is only logged.
   */
  public DataViewColumnMenu()
  {
    FXMLLoader loader = new FXMLLoader(
        getClass().getResource("data-view-column-menu.fxml"), ResourceBundleHolder.bundle);
    loader.setRoot(this);
    loader.setController(this);

    try {
      loader.load();
    } catch (IOException e) {
      log.error("Load FXML failed", e);
    }
  }

  private TableColumn<Map<String, ColumnValue>, ColumnValue> getTableColumn()
  {
    return tableColumnRef != null ? tableColumnRef.get() : null;
  }

  @FXML
  public void initialize()
  {
    // Drop the reference once the menu is closed
    setOnHidden(e -> tableColumnRef = null);
  }

  @FXML
  public void onBtnCopyHeaderClick(ActionEvent event)
  {
    TableColumn<Map<String, ColumnValue>, ColumnValue> tableColumn = getTableColumn();
    if (tableColumn == null) {
      return;
    }

    // Joins the text of every selected header with ", ", so selected "id" and "name" give "id,
    // name"; with no header selected, the clicked column's own text is copied instead.
    String headerName = tableColumn.getTableView().lookupAll(".selected-header").stream()
        .map(node -> ((TableColumnHeader) node).getTableColumn().getText())
        .collect(Collectors.joining(", "));

    if (headerName.isEmpty()) {
      headerName = tableColumn.getText();
    }

    Clipboard clipboard = Clipboard.getSystemClipboard();
    ClipboardContent clipboardContent = new ClipboardContent();
    clipboardContent.putString(headerName);
    clipboard.setContent(clipboardContent);
  }

  @FXML
  public void onBtnSortAscendingClick(ActionEvent event)
  {
    TableColumn<Map<String, ColumnValue>, ColumnValue> tableColumn = getTableColumn();
    if (tableColumn == null) {
      return;
    }
    // Clearing first replaces any multi-column sort, so the table sorts by this one column alone
    // in the direction set next.
    TableView<Map<String, ColumnValue>> tableView = tableColumn.getTableView();
    tableView.getSortOrder().clear();
    tableView.getSortOrder().add(tableColumn);
    tableColumn.setSortType(TableColumn.SortType.ASCENDING);
    tableView.sort();
  }

  @FXML
  public void onBtnSortDescendingClick(ActionEvent event)
  {
    TableColumn<Map<String, ColumnValue>, ColumnValue> tableColumn = getTableColumn();
    if (tableColumn == null) {
      return;
    }
    TableView<Map<String, ColumnValue>> tableView = tableColumn.getTableView();
    tableView.getSortOrder().clear();
    tableView.getSortOrder().add(tableColumn);
    tableColumn.setSortType(TableColumn.SortType.DESCENDING);
    tableView.sort();
  }

  @FXML
  public void onBtnClearSortClick(ActionEvent event)
  {
    TableColumn<Map<String, ColumnValue>, ColumnValue> tableColumn = getTableColumn();
    if (tableColumn == null) {
      return;
    }
    TableView<Map<String, ColumnValue>> tableView = tableColumn.getTableView();
    // Sort ascending by the first column, then drop the sort order
    TableColumn<Map<String, ColumnValue>, ?> column = tableView.getColumns().getFirst();
    tableView.getSortOrder().clear();
    tableView.getSortOrder().add(column);
    column.setSortType(TableColumn.SortType.ASCENDING);
    tableView.sort();
    tableView.getSortOrder().clear();
    tableView.sort();
  }

  @FXML
  private void onBtnHideColumnClick(ActionEvent event)
  {
    TableColumn<Map<String, ColumnValue>, ColumnValue> tableColumn = getTableColumn();
    if (tableColumn == null) {
      return;
    }

    // The selected columns are captured before the selection is cleared. The clicked column is
    // hidden as well, whether or not its header was selected.
    List<TableColumnBase<?, ?>> selectedColumns =
        tableColumn.getTableView().lookupAll(".selected-header").stream()
            .<TableColumnBase<?, ?>>map(node -> ((TableColumnHeader) node).getTableColumn()).toList();

    tableColumn.getTableView().getSelectionModel().clearSelection();

    // The visibility changes are posted to run later on the FX thread, after this action and the
    // selection clearing have finished.
    Platform.runLater(() -> {
      for (var column : selectedColumns) {
        column.setVisible(false);
      }
      tableColumn.setVisible(false);
    });
  }

  @FXML
  private void onBtnHideColumnInSessionClick(ActionEvent event)
  {
    TableColumn<Map<String, ColumnValue>, ColumnValue> tableColumn = getTableColumn();
    if (tableColumn == null) {
      return;
    }

    List<TableColumnBase<?, ?>> selectedColumns =
        tableColumn.getTableView().lookupAll(".selected-header").stream()
            .<TableColumnBase<?, ?>>map(node -> ((TableColumnHeader) node).getTableColumn()).toList();

    tableColumn.getTableView().getSelectionModel().clearSelection();

    Platform.runLater(() -> {
      for (var column : selectedColumns) {
        column.setVisible(false);
      }
      tableColumn.setVisible(false);

      // Lists the hidden names in hiding order, with the clicked column last; if that column was
      // also selected, its name appears twice. Firing on the table delivers the names to handlers
      // on it or its ancestors.
      List<String> hiddenColumns = selectedColumns.stream().map(TableColumnBase::getText)
          .collect(Collectors.toList());
      hiddenColumns.add(tableColumn.getText());

      DataEvent event1 = new DataEvent(DataEvent.COLUMN_HIDDEN, hiddenColumns);
      tableColumn.getTableView().fireEvent(event1);
    });
  }

  @FXML
  private void onBtnShowAllColumnsClick(ActionEvent event)
  {
    TableColumn<Map<String, ColumnValue>, ColumnValue> tableColumn = getTableColumn();
    if (tableColumn == null) {
      return;
    }

    tableColumn.getTableView().getSelectionModel().clearSelection();

    Platform.runLater(() -> {
      List<TableColumn<Map<String, ColumnValue>, ?>> tableColumns =
          tableColumn.getTableView().getColumns();
      // Only the table's top-level columns are made visible; nested columns keep their own visible
      // flags.
      tableColumns.forEach(col -> col.setVisible(true));
    });
  }

  @FXML
  private void onBtnShowAllColumnsInSessionClick(ActionEvent event)
  {
    TableColumn<Map<String, ColumnValue>, ColumnValue> tableColumn = getTableColumn();
    if (tableColumn == null) {
      return;
    }

    tableColumn.getTableView().getSelectionModel().clearSelection();

    Platform.runLater(() -> {
      List<TableColumn<Map<String, ColumnValue>, ?>> tableColumns =
          tableColumn.getTableView().getColumns();
      tableColumns.forEach(col -> col.setVisible(true));

      // Carries no column names and only tells handlers on the table or its ancestors that all
      // columns were shown.
      DataEvent event1 = new DataEvent(DataEvent.CLEAR_HIDDEN_COLUMNS);
      tableColumn.getTableView().fireEvent(event1);
    });

  }

  /**
   * Accepts a DbTableColumn, which the assignment shows is a subtype of the stored column type.
   * The reference is weak and is cleared when the menu hides.
   */
  public void setTableColumn(DbTableColumn tableColumn)
  {
    tableColumnRef = new WeakReference<>(tableColumn);
  }
}
