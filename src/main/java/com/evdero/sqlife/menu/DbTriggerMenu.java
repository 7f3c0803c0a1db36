/*
 * Context menu for trigger nodes in the object tree, built from an FXML file that binds its menu
 * items and click handlers back to this instance. It keeps weak references to the object view and
 * the tree cell, which setRefs re-points, and every handler reads them at click time to find the
 * clicked item or the tree's current selection. Each time the menu shows, it adjusts which items
 * apply, based on the trigger's status and the view's dialect. Rename, enable, disable and drop
 * call the view directly; compile, definition and export fire DbObjectEvents on it; copy writes
 * names to the system clipboard.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbObject;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.StringUtils;
import com.evdero.sqlife.cell.DbObjectTreeCell;
import com.evdero.sqlife.component.ObjectView;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.Rust;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Modality;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DbTriggerMenu extends ContextMenu {

    /**
     * Weak references keep the menu from holding the view or cell reachable, and the handlers
     * assume both referents are still alive whenever the menu is used.
     */
    private WeakReference<ObjectView> objectViewRef;
    private WeakReference<DbObjectTreeCell> treeCellRef;
    /**
     * Injected by FXMLLoader from the matching fx:id and toggled again on every showing.
     */
    @FXML private MenuItem disableMI;
    @FXML private MenuItem enableMI;
    @FXML private MenuItem compileMI;


    public DbTriggerMenu(ObjectView objectView, DbObjectTreeCell treeCell) {
        this.treeCellRef = new WeakReference<>(treeCell);
        this.objectViewRef = new WeakReference<>(objectView);
        // setRoot and setController must come before load so the FXML root fills this menu and its
        // fields and onAction handlers bind to this object; a load failure is only logged, which
        // leaves the menu without items.
        var loader = new FXMLLoader(getClass().getResource("db-trigger-menu.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Lets one menu instance be reused for another cell or view by dropping the old referents
     * before storing the new ones.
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

    /**
     * FXMLLoader calls this after injection; registering a showing handler makes the item state be
     * recomputed on every display rather than once at creation.
     */
    @FXML
    public void initialize() {
        setOnShowing(e -> {
            var dbObject = treeCell().getTreeItem().getValue();
            // A true status flag leaves only disable selectable, and a false one only enable.
            disableMI.setDisable(!dbObject.isStatus());
            enableMI.setDisable(dbObject.isStatus());
            compileMI.setVisible(objectView().getDialect().supportCompilation());
            // The else branch restores visibility, because the same menu can later be shown for a
            // dialect that does support toggling.
            if (!objectView().getDialect().toggleTrigger()) {
                disableMI.setVisible(false);
                enableMI.setVisible(false);
            }
            else {
                disableMI.setVisible(true);
                enableMI.setVisible(true);
            }
        });
    }

    @FXML
    private void onBtnRenameTriggerClick(ActionEvent event) {
        DbObject dbObject = treeCell().getTreeItem().getValue();
        objectView().renameTrigger(dbObject);
    }

    @FXML
    private void onBtnCopyClick(ActionEvent event) {
        // Copy works on every selected trigger; if the selection holds none, it falls back to the
        // clicked item, which is why a mutable ArrayList is collected.
        var treeItemList = treeCell().getTreeView().getSelectionModel()
            .getSelectedItems().stream()
            .filter(obj -> obj.getValue().getObjectType() == ObjectType.TRIGGER)
            .collect(Collectors.toCollection(ArrayList::new));
        if (treeItemList.isEmpty()) {
            treeItemList.add(treeCell().getTreeItem());
        }
        var copied = treeItemList.stream()
                .map(item -> {
                    ObjectView objectView = objectViewRef.get();
                    assert objectView != null;
                    // The dialect's regularized name gets the view's identity casing only when
                    // hasComplicateCase is false; otherwise it is copied unchanged.
                    String objectName = objectView.getDialect().regularize(item.getValue().getObjectName(), true);
                    if (!StringUtils.hasComplicateCase(objectName, true)) {
                        String identityCase = objectView.getIdentityCase();
                        if ("LowerCase".equalsIgnoreCase(identityCase)) {
                            objectName = objectName.toLowerCase(Locale.ROOT);
                        }
                        else if ("UpperCase".equalsIgnoreCase(identityCase)) {
                            objectName = objectName.toUpperCase(Locale.ROOT);
                        }
                        else if ("CamelCase".equalsIgnoreCase(identityCase)) {
                            // Each word gets an upper-case first letter and a lower-case rest,
                            // joined with no separator; words "order" and "audit" give
                            // "OrderAudit".
                            objectName = Stream.of(Rust._self.splitWords(objectName)).map(str -> str.substring(0,1).toUpperCase() + str.substring(1).toLowerCase()).collect(Collectors.joining(""));
                        }
                    }
                    // The schema prefix is added only for objects outside the view's current
                    // schema, e.g. schema "hr" with current schema "app" yields "hr.name".
                    if (item.getValue().getSchemaName().equals(objectView().getCurrentSchema())) {
                        return objectName;
                    }
                    return item.getValue().getSchemaName() + "." + objectName;
                })
                .reduce((s1,s2)->s1+"\n"+s2)
                .orElse("");
        // The fallback guarantees at least one name, so the newline-joined string is never empty
        // here.
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(copied);
        clipboard.setContent(content);
        objectView().fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("CopySuccess")));
    }

    @FXML
    private void onBtnEnableTriggerClick(ActionEvent event) {
        // Enable and disable act only on the clicked item, not on the selection.
        objectView().enableTrigger(treeCell().getTreeItem());
    }

    @FXML
    private void onBtnDisableTriggerClick(ActionEvent event) {
        objectView().disableTrigger(treeCell().getTreeItem());
    }

    @FXML
    private void onBtnDropTriggerClick(ActionEvent event) {
        // Same selection filtering and clicked-item fallback as copy.
        var treeItemList = treeCell().getTreeView().getSelectionModel()
                .getSelectedItems().stream()
                .filter(obj -> obj.getValue().getObjectType() == ObjectType.TRIGGER)
                .collect(Collectors.toCollection(ArrayList::new));
        if (treeItemList.isEmpty()) {
            treeItemList.add(treeCell().getTreeItem());
        }
        // The dialog lists at most ten names plus a "..." line; with 12 triggers it shows ten
        // names and "...", while the count passed to the message stays 12.
        String finalMsg = treeItemList.stream()
                .map(item -> item.getValue().getObjectName())
                .limit(10)
                .reduce((s1,s2)->s1+"\n"+s2)
                .map(s -> s+(treeItemList.size()>10 ? "\n..." : ""))
                .orElse("");

        // The dialog runs in a later FX-thread callback; showAndWait blocks there until the user
        // answers.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Menu.dropTrigger"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("DropTriggerWarning").formatted(treeItemList.size(), finalMsg));
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(objectView().getScene().getWindow());
            Optional<ButtonType> result = alert.showAndWait();
            // Closing or cancelling drops nothing; on OK each item is dropped one at a time
            // through the view.
            if (result.isEmpty() || result.get() != ButtonType.OK) {
                return;
            }
            for (var item : treeItemList) {
                objectView().dropTrigger(item);
            }
        });
    }

    @FXML
    private void onBtnCompileClick(ActionEvent event) {
        // toList gives an unmodifiable list, so the empty case sends a one-element array for the
        // clicked item instead of adding to it.
        List<TreeItem<DbObject>> list = treeCell().getTreeView().getSelectionModel()
                .getSelectedItems().stream()
                .filter(dbObjectTreeItem -> dbObjectTreeItem.getValue().getObjectType() == ObjectType.TRIGGER)
                .toList();
        if (list.isEmpty()) {
            objectView().fireEvent(new DbObjectEvent(DbObjectEvent.COMPILE, new DbObject[]{treeCell().getTreeItem().getValue()}));
            return;
        }
        DbObject[] dbObjects = list.stream().map(TreeItem::getValue).toArray(DbObject[]::new);
        objectView().fireEvent(new DbObjectEvent(DbObjectEvent.COMPILE, dbObjects));
    }

    @FXML
    private void onBtnDefinitionClick(ActionEvent event) {
        // Unlike compile, this filter accepts any root object type, so non-trigger root objects in
        // the selection are included too.
        List<TreeItem<DbObject>> list = treeCell().getTreeView().getSelectionModel()
                .getSelectedItems().stream()
                .filter(dbObjectTreeItem -> dbObjectTreeItem.getValue().getObjectType().isRoot())
                .toList();
        if (list.isEmpty()) {
            objectView().fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, new DbObject[]{treeCell().getTreeItem().getValue()}));
            return;
        }
        DbObject[] dbObjects = list.stream().map(TreeItem::getValue).toArray(DbObject[]::new);
        objectView().fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, dbObjects));
    }

    @FXML
    private void onBtnExportObjectClick(ActionEvent event) {
        // The dialect's exportable type set is looked up for each selected item; if none match,
        // the clicked item is exported alone.
        List<TreeItem<DbObject>> list = treeCell().getTreeView().getSelectionModel()
                .getSelectedItems().stream()
                .filter(dbObjectTreeItem -> {
                    var objectType = dbObjectTreeItem.getValue().getObjectType();
                    return objectView().getDialect().exportableType().contains(objectType);
                })
                .toList();
        if (list.isEmpty()) {
            objectView().fireEvent(new DbObjectEvent(DbObjectEvent.EXPORT_OBJECT, new DbObject[]{treeCell().getTreeItem().getValue()}));
            return;
        }
        DbObject[] dbObjects = list.stream().map(TreeItem::getValue).toArray(DbObject[]::new);
        objectView().fireEvent(new DbObjectEvent(DbObjectEvent.EXPORT_OBJECT, dbObjects));
    }
}
