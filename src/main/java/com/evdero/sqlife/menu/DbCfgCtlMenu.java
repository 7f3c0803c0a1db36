/*
 * Provides the right-click menu for a catalog group row in the connection tree, whose items and
 * handlers come from an FXML file bound to this object as both root and controller. Rename and
 * delete first ask the user in a window-modal dialog, then call the backend client on
 * ThreadPoolUtil.EXECUTOR, post the outcome to DbManager as a MessageEvent, and only after success
 * change the tree items on the FX thread through Platform.runLater. The row and manager are held
 * weakly, so each handler first resolves both and does nothing if either has been collected.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.component.DbManager;
import com.evdero.sqlife.event.MessageEvent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.stage.Modality;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DbCfgCtlMenu extends ContextMenu {
    /**
     * Weak references keep this menu from holding the row or manager alive; the getters return
     * null once either is collected or the field is null.
     */
    private WeakReference<TreeTableRow<DbCfg>> tableRowRef;
    private WeakReference<DbManager> dbManagerRef;
    @FXML
    private Menu mMove;

    public DbCfgCtlMenu(DbManager dbManager, TreeTableRow<DbCfg> treeTableRow) {
        this.dbManagerRef = new WeakReference<>(dbManager);
        this.tableRowRef = new WeakReference<>(treeTableRow);
        // setRoot and setController must be called before load so the FXML fills this ContextMenu
        // and binds its handlers to the @FXML methods here; the bundle resolves the FXML's text
        // keys.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("db-cfg-ctl-menu.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            // A failed load is only logged, leaving a menu with no items.
            log.error("Load FXML failed", e);
        }
    }

    private TreeTableRow<DbCfg> getTableRow() {
        return tableRowRef != null ? tableRowRef.get() : null;
    }

    private DbManager getDbManager() {
        return dbManagerRef != null ? dbManagerRef.get() : null;
    }

    @FXML
    public void onBtnRenameClick(ActionEvent event) {
        TreeTableRow<DbCfg> tableRow = getTableRow();
        DbManager dbManager = getDbManager();
        if (tableRow == null || dbManager == null) return;

        TreeItem<DbCfg> treeItem = tableRow.getTreeItem();
        // Catalog names are gathered from the connections one level below each root group,
        // dropping null and repeated names; groups A holding catalogs "x","x" and an uncatalogued
        // group holding nulls give ["x"], then "Uncatalogued" is put first, giving
        // ["Uncatalogued","x"].
        List<String> catalogNames = tableRow.getTreeTableView().getRoot().getChildren().stream().flatMap(item -> item.getChildren().stream()).map(TreeItem::getValue).map(DbCfg::getDbCatalog).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        catalogNames.addFirst("Uncatalogued");

        // The old name is read before the dialog so the backend is told the name the group had
        // when the menu was used.
        String oldCatalogName = treeItem.getValue().getDbCatalog();

        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(ResourceBundleHolder.tr("NewCatalog"));
        dialog.setGraphic(null);
        dialog.setHeaderText(null);
        dialog.setContentText(ResourceBundleHolder.tr("InputCatalogName"));
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(dbManager.getScene().getWindow());
        var opt = dialog.showAndWait();
        if (opt.isEmpty()) return;
        String newCatalogName = opt.get();
        // The check is exact and case-sensitive, and the list includes "Uncatalogued" and the
        // group's current name, so both are rejected.
        if (catalogNames.contains(newCatalogName)) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("CatalogNameExisted"));
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(dbManager.getScene().getWindow());
            alert.showAndWait();
            return;
        }
        // Update in backend
        CompletableFuture.supplyAsync(() -> {
            Result result = DesktopApp.client.updateCatalogName(oldCatalogName, newCatalogName);
            if (result.getCode() != 200) {
                log.info("Failed to rename catalog");
                Platform.runLater(() -> dbManager.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return false;
            }
            Platform.runLater(() -> dbManager.fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("RenameCatalogSuccess"))));
            return true;
        }, ThreadPoolUtil.EXECUTOR).whenComplete((ok, throwable) -> {
            // On an exception or a false result the tree keeps the old name.
            if (throwable != null || !ok) return;
            Platform.runLater(() -> {
                // Both the group's value and each child connection are changed in place, which is
                // why refresh is needed to repaint the cells.
                treeItem.getValue().setDbCatalog(newCatalogName);
                treeItem.getChildren().forEach(item -> item.getValue().setDbCatalog(newCatalogName));
                tableRow.getTreeTableView().refresh();
            });
        });
    }

    @FXML
    public void onBtnDeleteClick(ActionEvent event) {
        TreeTableRow<DbCfg> tableRow = getTableRow();
        DbManager dbManager = getDbManager();
        if (tableRow == null || dbManager == null) return;

        TreeItem<DbCfg> treeItem = tableRow.getTreeItem();
        String catalogName = treeItem.getValue().getDbCatalog();

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(ResourceBundleHolder.tr("BtnDiscard"));
        alert.setHeaderText(null);
        alert.setContentText(ResourceBundleHolder.tr("DeleteCatalogConfirm"));
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(dbManager.getScene().getWindow());
        Optional<ButtonType> opt = alert.showAndWait();
        // Closing the dialog or choosing anything but OK cancels the delete.
        if (opt.isEmpty() || opt.get() != ButtonType.OK) return;

        CompletableFuture.supplyAsync(() -> {
            // Deleting a catalog is sent as a rename to null, which leaves its connections
            // uncatalogued.
            Result result = DesktopApp.client.updateCatalogName(catalogName, null);
            if (result.getCode() != 200) {
                log.info("Failed to delete catalog");
                Platform.runLater(() -> dbManager.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return false;
            }
            Platform.runLater(() -> dbManager.fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DeleteCatalogSuccess"))));
            return true;
        }, ThreadPoolUtil.EXECUTOR).whenComplete((ok, throwable) -> {
            // Unlike rename, an exception here is logged and also shown to the user as an error
            // message.
            if (throwable != null) {
                log.error("Failed to delete catalog", throwable);
                Platform.runLater(() -> dbManager.fireEvent(new MessageEvent(MessageEvent.ERROR, throwable.getMessage())));
                return;
            }
            if (!ok) return;
            Platform.runLater(() -> {
                // The row is looked up again because it may have been collected during the backend
                // call; if it is gone the tree is left as it was.
                TreeTableRow<DbCfg> refreshedTableRow = getTableRow();
                if (refreshedTableRow == null) return;

                for (TreeItem<DbCfg> item : treeItem.getChildren())
                    item.getValue().setDbCatalog(null);

                // The first root child is taken as the uncatalogued group that receives the
                // connections, which are then sorted by database name.
                TreeItem<DbCfg> unCatalogued = refreshedTableRow.getTreeTableView().getRoot().getChildren().getFirst();
                unCatalogued.getChildren().addAll(treeItem.getChildren());
                unCatalogued.getChildren().sort(Comparator.comparing(item -> item.getValue().getDbName()));

                // The old group's child list is cleared before the group itself is removed from
                // its parent.
                treeItem.getChildren().clear();
                treeItem.getParent().getChildren().remove(treeItem);
                refreshedTableRow.getTreeTableView().refresh();
            });
        });
    }
}
