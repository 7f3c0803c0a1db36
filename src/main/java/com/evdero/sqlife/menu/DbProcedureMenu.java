/*
 * Context menu actions for procedure nodes in the object tree. Each handler reads the tree
 * selection through the weakly held cell, keeps the items that qualify for that action, and then
 * either calls the ObjectView directly (rename, drop) or fires a DbObjectEvent or MessageEvent on
 * it for its listeners. Handlers always act on whatever cell and view setRefs installed last, so a
 * reused menu must be re-pointed before it is shown for another cell. Loading the FXML in the
 * constructor injects compileMI and makes FXMLLoader call initialize, which registers the showing
 * handler.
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

/**
 * Context menu for procedure nodes, loaded from db-procedure-menu.fxml. It uses the same
 * weak-reference and setRefs rules as the other tree menus.
 */
@Slf4j
public class DbProcedureMenu extends ContextMenu {

    /**
     * Held weakly so this menu does not by itself keep the cell or the view reachable; treeCell()
     * and objectView() return null once either has been collected.
     */
    private WeakReference<DbObjectTreeCell> treeCellRef;
    private WeakReference<ObjectView> objectViewRef;

    /**
     * Injected by FXMLLoader from the element with the matching fx:id in db-procedure-menu.fxml;
     * it stays null if loading fails.
     */
    @FXML
    private MenuItem compileMI;

    public DbProcedureMenu(final ObjectView view, final DbObjectTreeCell cell) {
        this.treeCellRef = new WeakReference<>(cell);
        this.objectViewRef = new WeakReference<>(view);
        // The menu is both the FXML root and the controller, so the file's items are added to this
        // ContextMenu and their action handlers bind to the @FXML methods below; a load failure is
        // only logged, leaving the menu without those items.
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("db-procedure-menu.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Clearing the old references before replacing them lets one menu instance be moved to another
     * cell and view without the old pair staying reachable through it.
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

    @FXML
    public void initialize() {
        // Runs each time the menu is about to show, so the item's visibility follows the dialect
        // the view has at that moment rather than the one it had at construction.
        setOnShowing(event -> {
            this.compileMI.setVisible(objectView().getDialect().supportCompilation());
        });
    }

    @FXML
    private void onBtnRenameProcedureClick(final ActionEvent event) {
        // Rename always uses the clicked cell's item, whatever else is selected.
        final DbObject value = treeCell().getTreeItem().getValue();
        objectView().renameProcedure(value);
    }

    @FXML
    private void onBtnCopyClick(final ActionEvent event) {
        // Only PROCEDURE items in the selection count. With none selected, the clicked cell's item
        // is copied alone.
        final List<TreeItem<DbObject>> selectedItems = treeCell().getTreeView().getSelectionModel().getSelectedItems().stream()
                .filter(dbObjectTreeItem -> dbObjectTreeItem.getValue().getObjectType() == ObjectType.PROCEDURE)
                .collect(Collectors.toCollection(ArrayList::new));
        if (selectedItems.isEmpty()) {
            selectedItems.add(treeCell().getTreeItem());
        }

        // Each item becomes one name, and the names are joined with newlines; the list always
        // holds at least one item because of the fallback above, so the empty-string default is
        // not reached.
        final String string = selectedItems.stream()
                .map(treeItem -> {
                    final ObjectView objectView = objectViewRef.get();
                    assert objectView != null;

                    String procedureName = objectView.getDialect().regularize(treeItem.getValue().getObjectName(), true);
                    // Case conversion is skipped for names that hasComplicateCase flags; the
                    // identity case is compared ignoring case against LowerCase, UpperCase and
                    // CamelCase, and any other value leaves the regularized name as it is.
                    if (!StringUtils.hasComplicateCase(procedureName, true)) {
                        final String identifierCase = objectView.getIdentityCase();
                        if ("LowerCase".equalsIgnoreCase(identifierCase)) {
                            procedureName = procedureName.toLowerCase(Locale.ROOT);
                        } else if ("UpperCase".equalsIgnoreCase(identifierCase)) {
                            procedureName = procedureName.toUpperCase(Locale.ROOT);
                        } else if ("CamelCase".equalsIgnoreCase(identifierCase)) {
                            // Each word from splitWords gets an upper-case first letter and a
                            // lower-case rest, and the words are joined with no separator; for the
                            // words order and ITEMS the result is OrderItems.
                            procedureName = Stream.of(Rust._self.splitWords(procedureName))
                                    .map(word -> word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase())
                                    .collect(Collectors.joining(""));
                        }
                    }

                    // The schema prefix is added only when the procedure's schema differs from the
                    // view's current schema; the prefix is not passed through regularize. A null
                    // schema name on the item would throw here.
                    if (treeItem.getValue().getSchemaName().equals(objectView().getCurrentSchema())) {
                        return procedureName;
                    } else {
                        return treeItem.getValue().getSchemaName() + "." + procedureName;
                    }
                }).reduce((s1, s2) -> s1 + "\n" + s2)
                .orElse("");
        // The whole previous content of the system clipboard is replaced by this single plain-text
        // entry.
        final Clipboard systemClipboard = Clipboard.getSystemClipboard();
        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(string);
        systemClipboard.setContent(clipboardContent);

        // Confirms the copy to the user through a TIP message event fired on the view.
        objectView().fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("CopySuccess")));
    }

    @FXML
    private void onBtnDropProcedureClick(final ActionEvent event) {
        // Same selection rule as copy: only PROCEDURE items, or the clicked item alone when none
        // are selected.
        final List<TreeItem<DbObject>> selectedItems = treeCell().getTreeView().getSelectionModel().getSelectedItems().stream()
                .filter(dbObjectTreeItem -> dbObjectTreeItem.getValue().getObjectType() == ObjectType.PROCEDURE)
                .collect(Collectors.toCollection(ArrayList::new));
        if (selectedItems.isEmpty()) {
            selectedItems.add(treeCell().getTreeItem());
        }

        // At most 10 names go into the warning, and a "..." line is added only when more are
        // selected; with 12 procedures selected the text lists the first 10 and then "...", while
        // the count passed to the message is still 12.
        final String objectNames = selectedItems.stream()
                .map(treeItem -> treeItem.getValue().getObjectName())
                .limit(10L)
                .reduce((n1, n2) -> n1 + "\n" + n2)
                .map(n -> n + (selectedItems.size() > 10 ? "\n..." : ""))
                .orElse("");

        // Deferred with runLater so the confirmation opens after the menu action has returned;
        // showAndWait then blocks inside this runnable until the user answers.
        Platform.runLater(() -> {
            final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Menu.dropProcedure"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("DropProcedureWarning").formatted(selectedItems.size(), objectNames));
            alert.initModality(Modality.WINDOW_MODAL);
            // With WINDOW_MODAL and the view's window as owner, only that window is blocked while
            // the dialog is open.
            alert.initOwner(objectView().getScene().getWindow());
            final Optional<ButtonType> optional = alert.showAndWait();
            // Closing the dialog without choosing a button and pressing Cancel both return here,
            // so nothing is dropped.
            if (optional.isEmpty() || optional.get() != ButtonType.OK) {
                return;
            }
            // dropProcedure runs once per confirmed item, in selection order, and objectView() is
            // looked up again for each call.
            for (final TreeItem<DbObject> treeItem : selectedItems) {
                objectView().dropProcedure(treeItem);
            }
        });
    }

    @FXML
    private void onBtnCompileClick(final ActionEvent event) {
        // Unlike copy and drop, an empty filtered selection sends just the clicked item; otherwise
        // only the selected procedures go into the single COMPILE event.
        final List<TreeItem<DbObject>> selectedItems = treeCell().getTreeView().getSelectionModel().getSelectedItems()
                .stream().filter(t -> t.getValue().getObjectType() == ObjectType.PROCEDURE).toList();
        if (selectedItems.isEmpty()) {
            objectView().fireEvent(new DbObjectEvent(DbObjectEvent.COMPILE, new DbObject[]{treeCell().getTreeItem().getValue()}));
        } else {
            // The array keeps the order of the selection model's selected items.
            final DbObject[] objects = selectedItems.stream().map(TreeItem::getValue).toArray(DbObject[]::new);
            objectView().fireEvent(new DbObjectEvent(DbObjectEvent.COMPILE, objects));
        }
    }

    @FXML
    private void onBtnDefinitionClick(final ActionEvent event) {
        // The definition action takes any selected item whose type isRoot, not only procedures.
        final List<TreeItem<DbObject>> selectedItems = treeCell().getTreeView().getSelectionModel().getSelectedItems()
                .stream().filter(t -> t.getValue().getObjectType().isRoot()).toList();
        // The fallback sends the clicked item even when its own type is not a root type.
        if (selectedItems.isEmpty()) {
            objectView().fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, new DbObject[]{treeCell().getTreeItem().getValue()}));
        } else {
            final DbObject[] objects = selectedItems.stream().map(TreeItem::getValue).toArray(DbObject[]::new);
            objectView().fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, objects));
        }
    }

    @FXML
    private void onBtnExportObjectClick(final ActionEvent event) {
        // The dialect's exportable types are looked up per item; when no selected item qualifies,
        // the clicked item is exported even if its type is not in that set.
        final List<TreeItem<DbObject>> selectedItems = treeCell().getTreeView().getSelectionModel().getSelectedItems()
                .stream().filter(t -> {
                    final ObjectType objectType = t.getValue().getObjectType();
                    return objectView().getDialect().exportableType().contains(objectType);
                }).toList();
        if (selectedItems.isEmpty()) {
            objectView().fireEvent(new DbObjectEvent(DbObjectEvent.EXPORT_OBJECT, new DbObject[]{treeCell().getTreeItem().getValue()}));
        } else {
            final DbObject[] objects = selectedItems.stream().map(TreeItem::getValue).toArray(DbObject[]::new);
            objectView().fireEvent(new DbObjectEvent(DbObjectEvent.EXPORT_OBJECT, objects));
        }
    }

}
