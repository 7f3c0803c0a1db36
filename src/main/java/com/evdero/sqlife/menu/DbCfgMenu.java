/*
 * Provides the right-click menu for a single connection row, offering connect, clone, delete,
 * refresh and a Move submenu that updateMoveList rebuilds from catalog names the caller passes in.
 * Like the catalog menu, it holds the row and DbManager weakly and returns early when either is
 * gone. Clone, delete and move call the backend client on ThreadPoolUtil.EXECUTOR, report results
 * to DbManager as MessageEvents, and edit the tree on the FX thread via Platform.runLater. Move
 * sets the connection's catalog locally before the call and puts the old value back if the call
 * completes exceptionally.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.stage.Modality;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DbCfgMenu extends ContextMenu {
    private WeakReference<TreeTableRow<DbCfg>> tableRowRef;
    private WeakReference<DbManager> dbManagerRef;
    @FXML
    private Menu mMove;

    public DbCfgMenu(DbManager dbManager, TreeTableRow<DbCfg> treeTableRow) {
        this.dbManagerRef = new WeakReference<>(dbManager);
        this.tableRowRef = new WeakReference<>(treeTableRow);
        FXMLLoader loader = new FXMLLoader(getClass().getResource("db-cfg-menu.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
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
    public void onBtnConnectClick(ActionEvent event) {
        TreeTableRow<DbCfg> tableRow = getTableRow();
        DbManager dbManager = getDbManager();
        if (tableRow == null || dbManager == null) return;

        DbCfg dbCfg = tableRow.getItem();
        if (dbCfg == null) {
            return;
        }
        // The config is selected in the manager first so that its validity check runs against this
        // row's config; connecting stops if the check reports it invalid.
        dbManager.selectDbCfg(dbCfg);
        if (dbManager.isInvalid(true)) {
            return;
        }
        // Connects using whatever mode the manager currently has.
        dbManager.doConnect(dbCfg, dbManager.getCurrentMode());
    }

    @FXML
    public void onBtnCloneClick(ActionEvent event) {
        TreeTableRow<DbCfg> tableRow = getTableRow();
        DbManager dbManager = getDbManager();
        if (tableRow == null || dbManager == null) return;

        // A missing or empty license key counts as not activated.
        String licenseKey = DesktopApp.prefs.getProperty("license.key");
        boolean isNotActive = licenseKey == null || licenseKey.isEmpty();
        // The count sums the children of every root group, so it counts connections, not groups;
        // groups holding 2 and 3 connections give 5, which reaches the limit and blocks cloning
        // without a key.
        long cfgCount = tableRow.getTreeTableView().getRoot().getChildren().stream().map(item -> item.getChildren().size()).reduce(0, Integer::sum);
        if (isNotActive && cfgCount >= 5) {
            tableRow.fireEvent(new MessageEvent(MessageEvent.INFO, ResourceBundleHolder.tr("LicenseNotActive").formatted(5)));
            return;
        }

        DbCfg dbCfg = tableRow.getItem();
        if (dbCfg == null) return;

        // The options are copied two levels deep into new maps so the clone's option maps are
        // separate from the source's, while the option values themselves are shared.
        Map<String, Map<String, Object>> dbOpt = new HashMap<>();
        for (var entry : dbCfg.getDbOpt().entrySet()) {
            String type = entry.getKey();
            for (var entry1 : entry.getValue().entrySet()) {
                String key = entry1.getKey();
                Object value = entry1.getValue();
                Map<String, Object> opt = dbOpt.computeIfAbsent(type, k -> new HashMap<>());
                opt.put(key, value);
            }
        }
        // The clone gets the source name plus "_copy" and an empty password, with other connection
        // fields copied; type and catalog are then set on it directly.
        DbCfg newDbCfg = DbCfg.createDbCfg(dbCfg.getDbType(), dbCfg.getDbName() + "_copy", dbCfg.getDbHost(), dbCfg.getDbPort(), dbCfg.getDbSid(), dbCfg.getDbUser(), "", dbCfg.getDbSavePwd(), dbCfg.getDbKeepAlive(), dbOpt);
        newDbCfg.setDbType(dbCfg.getDbType());
        newDbCfg.setDbCatalog(dbCfg.getDbCatalog());
        CompletableFuture.runAsync(() -> {
            Result result = DesktopApp.client.saveDbCfg(newDbCfg);
            if (result.getCode() != 200) {
                log.info("Failed to clone connection");
                Platform.runLater(() -> dbManager.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            // The backend returns the new id in the result data, which is stored on the clone
            // before it is shown.
            newDbCfg.setId((String) result.getData());
            Platform.runLater(() -> {
                // The clone is added to the source's catalog group without sorting, and selected so
                // that Save updates the clone rather than the source.
                TreeItem<DbCfg> item = new TreeItem<>(newDbCfg);
                tableRow.getTreeItem().getParent().getChildren().add(item);
                tableRow.getTreeTableView().getSelectionModel().select(item);
                dbManager.selectDbCfg(newDbCfg);
                dbManager.fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("CloneDbCfgSuccess")));
            });
            log.info("Clone Connection");
        }, ThreadPoolUtil.EXECUTOR);
    }

    @FXML
    public void onBtnDeleteClick(ActionEvent event) {
        TreeTableRow<DbCfg> tableRow = getTableRow();
        DbManager dbManager = getDbManager();
        if (tableRow == null || dbManager == null) return;

        DbCfg dbCfg = tableRow.getItem();
        if (dbCfg == null) return;

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setHeaderText(null);
        alert.setContentText(ResourceBundleHolder.tr("DbAskBeforeDelete"));
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(dbManager.getScene().getWindow());
        alert.showAndWait().ifPresent(type -> {
            if (type != ButtonType.OK) return;
            CompletableFuture.runAsync(() -> {
                // The connection is deleted by its id; on a non-200 result the tree is left
                // unchanged.
                Result result = DesktopApp.client.deleteDbCfg(dbCfg.getId());
                if (result.getCode() != 200) {
                    log.info("Failed to delete connection");
                    Platform.runLater(() -> dbManager.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                    return;
                }
                Platform.runLater(() -> {
                    // The parent is a raw TreeItem, so its value must be cast to read the group's
                    // catalog name.
                    TreeItem parent = tableRow.getTreeItem().getParent();
                    parent.getChildren().remove(tableRow.getTreeItem());
                    // A group left empty is removed from the root unless it is the "Uncatalogued"
                    // group, which stays even when empty.
                    if (parent.getChildren().isEmpty() && !((DbCfg) parent.getValue()).getDbCatalog().equals("Uncatalogued"))
                        parent.getParent().getChildren().remove(parent);
                    tableRow.getTreeTableView().refresh();
                    // The manager's new-connection handler is then called with this menu's event.
                    dbManager.onBtnNewClick(event);
                    dbManager.fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DeleteDbCfgSuccess")));
                });
                log.info("Delete Connection");
            }, ThreadPoolUtil.EXECUTOR);
        });
    }

    @FXML
    private void onBtnRefreshClick(ActionEvent event) {
        DbManager dbManager = getDbManager();
        if (dbManager == null) return;
        // Reloading the configurations is handed entirely to the manager.
        dbManager.loadDbCfg(false);
    }

    /**
     * The submenu is cleared and rebuilt on each call; the tree item and its parent are captured
     * here, so every entry acts on the row's item as it was when the list was built, and
     * catalogNames is also the list the new-catalog entry checks for duplicates.
     */
    public void updateMoveList(List<String> catalogNames) {
        TreeTableRow<DbCfg> tableRow = getTableRow();
        DbManager dbManager = getDbManager();
        if (tableRow == null || dbManager == null) return;
        mMove.getItems().clear();
        TreeItem<DbCfg> treeItem = tableRow.getTreeItem();
        TreeItem<DbCfg> parent = treeItem.getParent();
        for (String catalogName : catalogNames) {
            MenuItem item = new MenuItem(catalogName);
            item.setOnAction(event -> {
                DbCfg dbCfg = tableRow.getItem();
                if (dbCfg == null) return;
                String oldCatalog = dbCfg.getDbCatalog();
                // Choosing "Uncatalogued" stores a null catalog rather than that name.
                if (catalogName.equals("Uncatalogued")) {
                    // The local value is changed before the backend call and put back if the call
                    // fails.
                    dbCfg.setDbCatalog(null);
                } else {
                    dbCfg.setDbCatalog(catalogName);
                }
                CompletableFuture.runAsync(() -> {
                    Result result = DesktopApp.client.updateDbCatalog(dbCfg);
                    if (result.getCode() != 200) {
                        log.info("Failed to move connection");
                        Platform.runLater(() -> dbManager.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                        // Throwing after posting the error makes the future complete
                        // exceptionally, which sends whenComplete into the branch that restores
                        // the old catalog.
                        throw new IllegalStateException(result.getMsg());
                    }
                    Platform.runLater(() -> dbManager.fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("MoveDbCfgSuccess"))));
                    log.info("Move Connection");
                }, ThreadPoolUtil.EXECUTOR).whenComplete((unused, throwable) -> {
                    if (throwable != null) {
                        log.error("Failed to move connection", throwable);
                        // Only the config's catalog is restored; the tree was not changed before
                        // success.
                        Platform.runLater(() -> dbCfg.setDbCatalog(oldCatalog));
                        return;
                    }
                    Platform.runLater(() -> {
                        // The item leaves its captured parent, and that group is dropped if it is
                        // now empty and not "Uncatalogued".
                        parent.getChildren().remove(treeItem);
                        if (!parent.getValue().getDbCatalog().equals("Uncatalogued") && parent.getChildren().isEmpty()) {
                            parent.getParent().getChildren().remove(parent);
                        }
                        // The target group is found by its catalog name, so "Uncatalogued" matches
                        // that group even though the config now holds null; if no group matches,
                        // the item is not added anywhere.
                        tableRow.getTreeTableView().getRoot().getChildren().stream().filter(item1 -> item1.getValue().getDbCatalog().equals(catalogName)).findFirst().ifPresent(item2 -> {
                            item2.getChildren().add(treeItem);
                            // The target group's children are re-sorted with the manager's
                            // comparator after the add.
                            item2.getChildren().sort(dbManager.getCfgComparator());
                        });
                        tableRow.getTreeTableView().refresh();
                        // The moved item is selected again so the selection follows it to its new
                        // group.
                        tableRow.getTreeTableView().getSelectionModel().select(treeItem);
                    });
                });
            });
            mMove.getItems().add(item);
        }

        MenuItem item = new MenuItem(ResourceBundleHolder.tr("NewCatalog"));
        item.setOnAction(event -> {
            TextInputDialog dialog = new TextInputDialog();
            dialog.setTitle(ResourceBundleHolder.tr("NewCatalog"));
            dialog.setGraphic(null);
            dialog.setHeaderText(null);
            dialog.setContentText(ResourceBundleHolder.tr("InputCatalogName"));
            dialog.initModality(Modality.WINDOW_MODAL);
            dialog.initOwner(dbManager.getScene().getWindow());
            dialog.showAndWait().ifPresent(catalogName -> {
                // Blank names are ignored without a message; names already in the list passed to
                // updateMoveList get an error alert.
                if (catalogName.isBlank()) {
                    return;
                }
                if (catalogNames.contains(catalogName)) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(ResourceBundleHolder.tr("NewCatalog"));
                    alert.setHeaderText(null);
                    alert.setContentText(ResourceBundleHolder.tr("CatalogNameExisted"));
                    alert.initModality(Modality.WINDOW_MODAL);
                    alert.initOwner(dbManager.getScene().getWindow());
                    alert.showAndWait();
                    return;
                }
                // The row's item is read after the dialog closes, and its catalog is set to the
                // new name before the backend call.
                DbCfg dbCfg = tableRow.getItem();
                if (dbCfg == null) return;
                String oldCatalog = dbCfg.getDbCatalog();
                dbCfg.setDbCatalog(catalogName);
                CompletableFuture.runAsync(() -> {
                    Result result = DesktopApp.client.updateDbCatalog(dbCfg);
                    if (result.getCode() != 200) {
                        log.info("Failed to move connection");
                        Platform.runLater(() -> dbManager.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                        throw new IllegalStateException(result.getMsg());
                    }
                    Platform.runLater(() -> dbManager.fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("MoveDbCfgSuccess"))));
                    log.info("Move Connection");
                }, ThreadPoolUtil.EXECUTOR).whenComplete((unused, throwable) -> {
                    if (throwable != null) {
                        log.error("Failed to move connection", throwable);
                        Platform.runLater(() -> dbCfg.setDbCatalog(oldCatalog));
                        return;
                    }
                    Platform.runLater(() -> {
                        parent.getChildren().remove(treeItem);
                        // The new group's value is a placeholder DbCfg carrying only the catalog
                        // name, with host, SID and user set to empty strings.
                        DbCfg catalog = new DbCfg();
                        catalog.setDbCatalog(catalogName);
                        catalog.setDbHost("");
                        catalog.setDbSid("");
                        catalog.setDbUser("");
                        TreeItem<DbCfg> catalogItem = new TreeItem<>(catalog);
                        catalogItem.setExpanded(true);
                        catalogItem.getChildren().add(treeItem);
                        tableRow.getTreeTableView().getRoot().getChildren().add(catalogItem);
                        // The new group starts expanded with the moved item as its only child, and
                        // the root groups are re-sorted with the manager's catalog comparator.
                        tableRow.getTreeTableView().getRoot().getChildren().sort(dbManager.getCatalogComparator());
                        tableRow.getTreeTableView().refresh();
                        tableRow.getTreeTableView().getSelectionModel().select(treeItem);
                    });
                });
            });
        });
        // The new-catalog entry is added after all the catalog names, so it is always last in the
        // submenu.
        mMove.getItems().add(item);
    }
}
