/*
 * Context menu actions for table nodes in the object tree. Most handlers resolve their targets
 * through selectedTables, which keeps the selected TABLE items or falls back to the clicked item,
 * and then fire a DbObjectEvent or MessageEvent on the ObjectView or call it directly for refresh,
 * rename and drop. The newWorkbench flag, set through toggleNewIcon, is carried only by the
 * query-data and edit-data events. The cell and the view are held weakly and replaced through
 * setRefs, so every handler acts on the pair installed last.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbObject;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.StringUtils;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.cell.DbObjectTreeCell;
import com.evdero.sqlife.component.ObjectView;
import com.evdero.sqlife.control.ObjectTreeItem;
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

import org.kordamp.ikonli.materialdesign2.MaterialDesignO;

/**
 * Context menu for table nodes, loaded from db-table-menu.fxml. It uses the same weak-reference
 * and setRefs rules as the other tree menus. While the shortcut key is held, query and edit open
 * their SQL in a new workbench, which the open-in-new icon on both items shows.
 */
@Slf4j
public class DbTableMenu extends ContextMenu {

    /**
     * Held weakly so the menu does not keep the cell or the view reachable by itself; the getters
     * below return null once either has been collected.
     */
    private WeakReference<DbObjectTreeCell> treeCellRef;
    private WeakReference<ObjectView> objectViewRef;
    /**
     * False until toggleNewIcon(true) is called; only queryData and onBtnEditDataClick read it.
     */
    private boolean newWorkbench;

    @FXML
    private MenuItem queryDataMI;
    @FXML
    private MenuItem editDataMI;

    public DbTableMenu(final ObjectView view, final DbObjectTreeCell cell) {
        this.treeCellRef = new WeakReference<>(cell);
        this.objectViewRef = new WeakReference<>(view);
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("db-table-menu.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Clearing the old references first means a menu moved to a new cell and view no longer points
     * at the previous pair.
     */
    public void setRefs(final ObjectView view, final DbObjectTreeCell cell) {
        this.treeCellRef.clear();
        this.objectViewRef.clear();
        this.treeCellRef = new WeakReference<>(cell);
        this.objectViewRef = new WeakReference<>(view);
    }

    private DbObjectTreeCell treeCell() {
        return this.treeCellRef.get();
    }

    private ObjectView objectView() {
        return this.objectViewRef.get();
    }

    /**
     * Shows or hides the open-in-new icon on query and edit, and makes both open a new workbench
     * while it is shown.
     */
    public void toggleNewIcon(boolean on) {
        newWorkbench = on;
        // Each item field stays null if FXML loading failed, so the graphic is set only on
        // injected items, while the flag is updated in every case.
        if (queryDataMI != null) {
            queryDataMI.setGraphic(on ? Icons.of(MaterialDesignO.OPEN_IN_NEW) : null);
        }
        if (editDataMI != null) {
            editDataMI.setGraphic(on ? Icons.of(MaterialDesignO.OPEN_IN_NEW) : null);
        }
    }

    /**
     * Selected tables, or the clicked one when no table is selected.
     */
    private List<TreeItem<DbObject>> selectedTables() {
        // Collected into an ArrayList rather than through toList(), because the fallback below
        // must add to the list.
        final List<TreeItem<DbObject>> selectedItems = treeCell().getTreeView().getSelectionModel().getSelectedItems().stream()
                .filter(dbObjectTreeItem -> dbObjectTreeItem.getValue().getObjectType() == ObjectType.TABLE)
                .collect(Collectors.toCollection(ArrayList::new));
        if (selectedItems.isEmpty()) {
            selectedItems.add(treeCell().getTreeItem());
        }
        return selectedItems;
    }

    /**
     * Values come out in selection order, or as a single clicked item when no table is selected.
     */
    private DbObject[] selectedObjects() {
        return selectedTables().stream().map(TreeItem::getValue).toArray(DbObject[]::new);
    }

    /**
     * Queries the data of the selected tables. Public so that the guide can run it on the menu
     * it opened.
     */
    public void queryData() {
        // Passes newWorkbench so listeners can tell whether the SQL goes to a new workbench.
        objectView().fireEvent(new DbObjectEvent(DbObjectEvent.QUERY_DATA, newWorkbench, selectedObjects()));
    }

    @FXML
    private void onBtnQueryDataClick(final ActionEvent event) {
        queryData();
    }

    @FXML
    private void onBtnEditDataClick(final ActionEvent event) {
        objectView().fireEvent(new DbObjectEvent(DbObjectEvent.EDIT_DATA, newWorkbench, selectedObjects()));
    }

    @FXML
    private void onBtnPropertyClick(final ActionEvent event) {
        // Unlike query and edit, the property event carries no new-workbench flag.
        objectView().fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_PROPERTY, selectedObjects()));
    }

    @FXML
    private void onBtnRefreshClick(final ActionEvent event) {
        // The cast requires the clicked item to be an ObjectTreeItem; a busy item only produces a
        // tip, so a second load of the same node is not started while one is running.
        final ObjectTreeItem treeItem = (ObjectTreeItem) treeCell().getTreeItem();
        if (treeItem.isBusy()) {
            objectView().fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("ComponentBusy")));
            return;
        }
        objectView().loadChildObject(treeItem);
    }

    @FXML
    private void onBtnRenameTableClick(final ActionEvent event) {
        // Rename always uses the clicked item, not the selection.
        objectView().renameTable(treeCell().getTreeItem().getValue());
    }

    @FXML
    private void onBtnCopyClick(final ActionEvent event) {
        // Names are built per table and joined with newlines; selectedTables never returns an
        // empty list, so the empty default is not used.
        final String string = selectedTables().stream()
                .map(treeItem -> {
                    final ObjectView objectView = objectView();
                    String tableName = objectView.getDialect().regularize(treeItem.getValue().getObjectName(), true);
                    // Case conversion applies only to names without mixed case that needs quoting.
                    if (!StringUtils.hasComplicateCase(tableName, true)) {
                        final String identifierCase = objectView.getIdentityCase();
                        if ("LowerCase".equalsIgnoreCase(identifierCase)) {
                            tableName = tableName.toLowerCase(Locale.ROOT);
                        } else if ("UpperCase".equalsIgnoreCase(identifierCase)) {
                            tableName = tableName.toUpperCase(Locale.ROOT);
                        } else if ("CamelCase".equalsIgnoreCase(identifierCase)) {
                            // Each word from splitWords gets an upper-case first letter and a
                            // lower-case rest, joined with no separator; for the words user and
                            // ROLES the result is UserRoles.
                            tableName = Stream.of(Rust._self.splitWords(tableName))
                                    .map(word -> word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase())
                                    .collect(Collectors.joining(""));
                        }
                    }
                    // The schema prefix is added only for tables outside the view's current schema.
                    if (treeItem.getValue().getSchemaName().equals(objectView.getCurrentSchema())) {
                        return tableName;
                    } else {
                        return treeItem.getValue().getSchemaName() + "." + tableName;
                    }
                }).reduce((s1, s2) -> s1 + "\n" + s2)
                .orElse("");
        // The system clipboard's previous content is replaced by this single plain-text entry.
        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(string);
        Clipboard.getSystemClipboard().setContent(clipboardContent);
        // The tip tells the user the copy finished.
        objectView().fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("CopySuccess")));
    }

    @FXML
    private void onBtnDropTableClick(final ActionEvent event) {
        // With 15 tables selected the warning lists the first 10 names, then "...", and reports
        // the count 15.
        final List<TreeItem<DbObject>> selectedItems = selectedTables();
        // At most 10 names are listed, plus a "..." line when more are selected.
        final String objectNames = selectedItems.stream()
                .map(treeItem -> treeItem.getValue().getObjectName())
                .limit(10L)
                .reduce((n1, n2) -> n1 + "\n" + n2)
                .map(n -> n + (selectedItems.size() > 10 ? "\n..." : ""))
                .orElse("");
        // Captured before runLater so the deferred dialog and the drops use the view referenced at
        // click time, even if setRefs replaces the reference in the meantime.
        final ObjectView view = objectView();
        // The dialog opens after the menu action returns; only OK drops the listed tables.
        Platform.runLater(() -> {
            final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Menu.dropTable"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("DropTableWarning").formatted(selectedItems.size(), objectNames));
            alert.initModality(Modality.WINDOW_MODAL);
            // WINDOW_MODAL with the view's window as owner blocks only that window while the
            // dialog is open.
            alert.initOwner(view.getScene().getWindow());
            final Optional<ButtonType> optional = alert.showAndWait();
            // A dialog closed without a button or answered with Cancel drops nothing.
            if (optional.isEmpty() || optional.get() != ButtonType.OK) {
                return;
            }
            // dropTable runs once per confirmed table, in selection order.
            for (final TreeItem<DbObject> treeItem : selectedItems) {
                view.dropTable(treeItem);
            }
        });
    }

    @FXML
    private void onBtnDefinitionClick(final ActionEvent event) {
        // Uses selectedTables, so only TABLE items are sent, or the clicked item when none are
        // selected.
        objectView().fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, selectedObjects()));
    }

    @FXML
    private void onBtnExportDataClick(final ActionEvent event) {
        // Same target rule as definition: selected tables, or the clicked item alone.
        objectView().fireEvent(new DbObjectEvent(DbObjectEvent.EXPORT_DATA, selectedObjects()));
    }

    @FXML
    private void onBtnExportObjectClick(final ActionEvent event) {
        // Export keeps the selected items whose type the dialect can export, and falls back to
        // the clicked item when none qualify.
        final List<TreeItem<DbObject>> selectedItems = treeCell().getTreeView().getSelectionModel().getSelectedItems()
                .stream().filter(t -> objectView().getDialect().exportableType().contains(t.getValue().getObjectType())).toList();
        // The clicked item is sent even when its own type is not exportable by the dialect.
        if (selectedItems.isEmpty()) {
            objectView().fireEvent(new DbObjectEvent(DbObjectEvent.EXPORT_OBJECT, new DbObject[]{treeCell().getTreeItem().getValue()}));
        } else {
            objectView().fireEvent(new DbObjectEvent(DbObjectEvent.EXPORT_OBJECT, selectedItems.stream().map(TreeItem::getValue).toArray(DbObject[]::new)));
        }
    }
}
