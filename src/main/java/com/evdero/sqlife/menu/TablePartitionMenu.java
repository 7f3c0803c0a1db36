/*
 * Context menu for a partition node in a table's partition tree. setCurrentItem records the
 * selected TreeItem and relabels or disables menu items for it. Each action passes that item to
 * the TableProperty given at construction to add a sibling partition, add a child partition, drop
 * it, or build its add statement, which is copied to the system clipboard. Both targets are weak
 * references, and each action does nothing if either is gone or no item was set.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbTable;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.sqlife.event.MessageEvent;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TablePartitionMenu extends ContextMenu {
  private WeakReference<TableProperty> tablePropertyRef;
  private WeakReference<TreeItem<DbTable.Partition>> currentItemRef;
  /**
   * Injected from the FXML and relabelled on every setCurrentItem call.
   */
  @FXML private MenuItem miAddPartition;
  @FXML private MenuItem miAddChildPartition;

  public TablePartitionMenu(TableProperty tableProperty) {
    tablePropertyRef = new WeakReference<>(tableProperty);

    FXMLLoader loader =
        new FXMLLoader(
            getClass().getResource("table-partition-menu.fxml"),
            ResourceBundleHolder.bundle);
    loader.setRoot(this);
    loader.setController(this);
    try {
      loader.load();
    } catch (IOException e) {
      log.error("Load FXML failed", e);
    }
  }

  private TableProperty getTableProperty() {
    return tablePropertyRef != null ? tablePropertyRef.get() : null;
  }

  private TreeItem<DbTable.Partition> getCurrentItem() {
    return currentItemRef != null ? currentItemRef.get() : null;
  }

  @FXML
  private void onBtnAddPartitionClick(ActionEvent e) {
    var tableProperty = getTableProperty();
    var item = getCurrentItem();
    if (item == null || tableProperty == null) {
      return;
    }
    tableProperty.addPartition(item);
  }

  @FXML
  private void onBtnAddChildPartitionClick(ActionEvent e) {
    var tableProperty = getTableProperty();
    var item = getCurrentItem();
    if (item == null || tableProperty == null) {
      return;
    }
    tableProperty.addChildPartition(item);
  }

  @FXML
  private void onBtnDropPartitionClick(ActionEvent e) {
    var tableProperty = getTableProperty();
    var item = getCurrentItem();
    if (item == null || tableProperty == null) {
      return;
    }
    tableProperty.dropPartition(item);
  }

  @FXML
  private void onBtnPartitionAddStmtClick(ActionEvent e) {
    var tableProperty = getTableProperty();
    var item = getCurrentItem();
    if (item == null || tableProperty == null) {
      return;
    }
    String stmt = tableProperty.getPartitionAddStatement(item);
    Clipboard clipboard = Clipboard.getSystemClipboard();
    ClipboardContent content = new ClipboardContent();
    content.putString(stmt);
    clipboard.setContent(content);
    // Reports the copy by firing a TIP message event from this menu.
    fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("StatementCopied")));
  }

  /**
   * Must be called before the menu is shown. The item needs a parent, because the add-partition
   * label is built from the parent's name, and a null item.getParent() would throw here.
   */
  public void setCurrentItem(TreeItem<DbTable.Partition> item) {
    currentItemRef = new WeakReference<>(item);
    DbTable.Partition partition = item.getParent().getValue();
    miAddPartition.setText(ResourceBundleHolder.tr("AddPartitionOf").formatted(partition.getName()));
    partition = item.getValue();
    // A null or empty child partition type disables the child entry and gives it the
    // NoChildPartition text. Otherwise the entry is re-enabled, so a disable from an earlier call
    // on this menu does not stick, and it is labelled with this partition's own name.
    if (partition.getChildPartitionType() == null || partition.getChildPartitionType().isEmpty()) {
      miAddChildPartition.setDisable(true);
      miAddChildPartition.setText(ResourceBundleHolder.tr("NoChildPartition"));
    } else {
      miAddChildPartition.setDisable(false);
      miAddChildPartition.setText(
          ResourceBundleHolder.tr("AddPartitionOf").formatted(partition.getName()));
    }
  }
}
