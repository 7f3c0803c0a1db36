/*
 * Context menu for index nodes in the object tree, loaded from FXML with this instance as root and
 * controller. The view and cell are held through swappable weak references. Copy and drop work on
 * the selected indexes, falling back to the clicked item. Rename, refresh, enable and disable act
 * on the clicked item alone and delegate to the view. Each time the menu opens, the enable and
 * disable items are adjusted from the clicked item's status and from whether the dialect supports
 * toggling indexes.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbObject;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.StringUtils;
import com.evdero.sqlife.cell.DbObjectTreeCell;
import com.evdero.sqlife.component.ObjectView;
import com.evdero.sqlife.control.ObjectTreeItem;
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
public class DbIndexMenu extends ContextMenu {

    private WeakReference<ObjectView> objectViewRef;
    private WeakReference<DbObjectTreeCell> treeCellRef;

    /**
     * Both toggle items are injected by `fx:id` during `load()` and are set up in the `onShowing`
     * handler below.
     */
    @FXML
    private MenuItem disableMI;
    @FXML
    private MenuItem enableMI;

    public DbIndexMenu(final ObjectView view, final DbObjectTreeCell treeCell) {
        this.treeCellRef = new WeakReference<>(treeCell);
        this.objectViewRef = new WeakReference<>(view);
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("db-index-menu.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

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
        // Whichever item matches the current status is greyed out. With status true, disable stays
        // active and enable is greyed; with status false it is the other way round. Visibility is
        // set explicitly in both branches because the menu is reused, and an earlier showing for
        // another dialect may have hidden the items.
        setOnShowing(event -> {
            final DbObject value = treeCell().getTreeItem().getValue();
            this.disableMI.setDisable(!value.isStatus());
            this.enableMI.setDisable(value.isStatus());
            if (!objectView().getDialect().toggleIndex()) {
                this.disableMI.setVisible(false);
                this.enableMI.setVisible(false);
            } else {
                this.disableMI.setVisible(true);
                this.enableMI.setVisible(true);
            }
        });
    }

    /**
     * Only the right-clicked index is renamed, regardless of the wider selection.
     */
    @FXML
    public void onBtnRenameIndexClick(final ActionEvent actionEvent) {
        final DbObject value = treeCell().getTreeItem().getValue();
        objectView().renameIndex(value);
    }

    @FXML
    private void onBtnCopyClick(final ActionEvent event) {
        // A mutable `ArrayList` is needed so the clicked item can be added when no index is
        // selected.
        final List<TreeItem<DbObject>> selectedItems = treeCell().getTreeView().getSelectionModel().getSelectedItems().stream()
                .filter(dbObjectTreeItem -> dbObjectTreeItem.getValue().getObjectType() == ObjectType.INDEX)
                .collect(Collectors.toCollection(ArrayList::new));
        if (selectedItems.isEmpty()) {
            selectedItems.add(treeCell().getTreeItem());
        }

        final String string = selectedItems.stream()
                .map(treeItem -> {
                    final ObjectView objectView = this.objectViewRef.get();
                    assert objectView != null;

                    String indexName = objectView.getDialect().regularize(treeItem.getValue().getObjectName(), true);
                    // Flagged names skip only the case conversion; the schema check below still
                    // applies to every name.
                    if (!StringUtils.hasComplicateCase(indexName, true)) {
                        final String identifierCase = objectView.getIdentityCase();
                        if ("LowerCase".equalsIgnoreCase(identifierCase)) {
                            indexName = indexName.toLowerCase(Locale.ROOT);
                        } else if ("UpperCase".equalsIgnoreCase(identifierCase)) {
                            indexName = indexName.toUpperCase(Locale.ROOT);
                        } else if ("CamelCase".equalsIgnoreCase(identifierCase)) {
                            indexName = Stream.of(Rust._self.splitWords(indexName))
                                    .map(word -> word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase())
                                    .collect(Collectors.joining(""));
                        }
                    }

                    // Indexes outside the view's current schema are prefixed. For example, index
                    // "ix_a" in "sales", copied while "public" is current, becomes "sales.ix_a".
                    if (treeItem.getValue().getSchemaName().equals(objectView().getCurrentSchema())) {
                        return indexName;
                    } else {
                        return treeItem.getValue().getSchemaName() + "." + indexName;
                    }
                }).reduce((s1, s2) -> s1 + "\n" + s2)
                .orElse("");
        final Clipboard systemClipboard = Clipboard.getSystemClipboard();
        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(string);
        systemClipboard.setContent(clipboardContent);

        objectView().fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("CopySuccess")));
    }

    @FXML
    private void onBtnRefreshClick(final ActionEvent event) {
        // The cast requires the clicked item to be an `ObjectTreeItem`; anything else throws
        // `ClassCastException`. A busy item gets a tip message instead of a reload, so a second
        // load is not started on it.
        final ObjectTreeItem treeItem = (ObjectTreeItem) treeCell().getTreeItem();
        if (treeItem.isBusy()) {
            objectView().fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("ComponentBusy")));
            return;
        }
        objectView().loadChildObject(treeItem);
    }

    @FXML
    private void onBtnEnableIndexClick(final ActionEvent event) {
        // Enable and disable pass only the clicked cell's tree item, so a multi-selection is
        // ignored.
        objectView().enableIndex(treeCell().getTreeItem());
    }

    @FXML
    private void onBtnDisableIndexClick(final ActionEvent event) {
        objectView().disableIndex(treeCell().getTreeItem());
    }

    @FXML
    private void onBtnDropIndexClick(final ActionEvent event) {
        // The selection is captured here, so the dialog below drops what was selected when the
        // action fired.
        final List<TreeItem<DbObject>> selectedItems = treeCell().getTreeView().getSelectionModel().getSelectedItems().stream()
                .filter(dbObjectTreeItem -> dbObjectTreeItem.getValue().getObjectType() == ObjectType.INDEX)
                .collect(Collectors.toCollection(ArrayList::new));
        if (selectedItems.isEmpty()) {
            selectedItems.add(treeCell().getTreeItem());
        }

        // The preview is capped at 10 names with "\n..." appended beyond that. For example, 11
        // indexes give 10 names and "...", while the count argument still reads 11.
        final String objectNames = selectedItems.stream()
                .map(treeItem -> treeItem.getValue().getObjectName())
                .limit(10L)
                .reduce((n1, n2) -> n1 + "\n" + n2)
                .map(n -> n + (selectedItems.size() > 10 ? "\n..." : ""))
                .orElse("");

        // The confirmation dialog runs on a later FX event cycle, is modal to the view's window,
        // and drops nothing unless OK is chosen.
        Platform.runLater(() -> {
            final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Menu.dropIndex"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("DropIndexWarning").formatted(selectedItems.size(), objectNames));
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(objectView().getScene().getWindow());
            final Optional<ButtonType> optional = alert.showAndWait();
            if (optional.isEmpty() || optional.get() != ButtonType.OK) {
                return;
            }
            // `dropIndex` is called once per confirmed item, in selection order.
            for (final TreeItem<DbObject> treeItem : selectedItems) {
                objectView().dropIndex(treeItem);
            }
        });
    }

}
