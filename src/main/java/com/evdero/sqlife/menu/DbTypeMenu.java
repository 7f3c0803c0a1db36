/*
 * Context menu for type nodes in the object tree, loaded from FXML with this instance as both root
 * and controller. It keeps weak references to the object view and tree cell, which setRefs
 * re-points, and each handler reads them when clicked. Refresh reloads the clicked node's children
 * unless that node is busy, drop asks for confirmation before dropping each selected type, and
 * definition fires a DbObjectEvent on the view.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbObject;
import com.evdero.common.enums.ObjectType;
import com.evdero.sqlife.cell.DbObjectTreeCell;
import com.evdero.sqlife.component.ObjectView;
import com.evdero.sqlife.control.ObjectTreeItem;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.MessageEvent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TreeItem;
import javafx.stage.Modality;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DbTypeMenu extends ContextMenu {

    /**
     * Weak references so the menu does not keep the cell or view reachable; handlers assume both
     * are still alive when clicked.
     */
    private WeakReference<DbObjectTreeCell> treeCellRef;
    private WeakReference<ObjectView> objectViewRef;

    /**
     * setRoot and setController precede load so the FXML fills this menu and binds its handlers
     * here; a load failure is only logged.
     */
    public DbTypeMenu(ObjectView objectView, DbObjectTreeCell treeCell) {
        this.treeCellRef = new WeakReference<>(treeCell);
        this.objectViewRef = new WeakReference<>(objectView);
        var loader = new FXMLLoader(getClass().getResource("db-type-menu.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Old referents are cleared and replaced so the same menu can serve another cell or view.
     */
    public void setRefs(ObjectView objectView, DbObjectTreeCell treeCell) {
        treeCellRef.clear();
        objectViewRef.clear();
        this.treeCellRef = new WeakReference<>(treeCell);
        this.objectViewRef = new WeakReference<>(objectView);
    }

    private DbObjectTreeCell treeCell() {
        return this.treeCellRef.get();
    }

    private ObjectView objectView() {
        return objectViewRef.get();
    }


    @FXML
    private void onBtnRefreshClick(ActionEvent event) {
        // The cast requires the clicked item to be an ObjectTreeItem; a busy item gets a tip
        // message instead of a second load.
        var treeItem = (ObjectTreeItem) treeCell().getTreeItem();
        if (treeItem.isBusy()) {
            objectView().fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("ComponentBusy")));
            return;
        }
        objectView().loadChildObject(treeItem);
    }

    @FXML
    private void onBtnDropTypeClick(ActionEvent event) {
        // Selected TYPE items are used, or the clicked item when none match; the ArrayList stays
        // mutable for that fallback.
        var treeItemList = treeCell().getTreeView().getSelectionModel()
                .getSelectedItems().stream()
                .filter(obj -> obj.getValue().getObjectType() == ObjectType.TYPE)
                .collect(Collectors.toCollection(ArrayList::new));
        if (treeItemList.isEmpty()) {
            treeItemList.add(treeCell().getTreeItem());
        }
        // At most ten names are listed, with a trailing "..." line when more than ten are
        // selected.
        String finalMsg = treeItemList.stream()
                .map(item -> item.getValue().getObjectName())
                .limit(10)
                .reduce((s1,s2)->s1+"\n"+s2)
                .map(s -> s+(treeItemList.size()>10 ? "\n..." : ""))
                .orElse("");

        // The confirmation runs in a later FX-thread callback; anything but OK drops nothing, and
        // OK drops each listed type through the view.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Menu.dropType"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("DropTypeWarning").formatted(treeItemList.size(), finalMsg));
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(objectView().getScene().getWindow());
            Optional<ButtonType> result = alert.showAndWait();
            if (result.isEmpty() || result.get() != ButtonType.OK) {
                return;
            }
            for (var item : treeItemList) {
                objectView().dropType(item);
            }
        });
    }

    @FXML
    private void onBtnDefinitionClick(ActionEvent event) {
        // Only TYPE items count here; with none selected, the event carries just the clicked item.
        List<TreeItem<DbObject>> list = treeCell().getTreeView().getSelectionModel()
                .getSelectedItems().stream()
                .filter(dbObjectTreeItem -> dbObjectTreeItem.getValue().getObjectType() == ObjectType.TYPE)
                .toList();
        if (list.isEmpty()) {
            objectView().fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, new DbObject[]{treeCell().getTreeItem().getValue()}));
            return;
        }
        DbObject[] dbObjects = list.stream().map(TreeItem::getValue).toArray(DbObject[]::new);
        objectView().fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, dbObjects));
    }
}
