/*
 * Context menu for column nodes in the object tree. It is built from an FXML file with this
 * instance as both root and controller. The owning view and tree cell are held only through weak
 * references, and `setRefs` swaps them so one menu instance can serve another cell. Both copy
 * handlers follow the same path: collect the selected column items, or the clicked item if there
 * are none. They then turn each name into an identifier using the view's dialect and case setting,
 * join the results, put the text on the system clipboard and fire a tip message on the view.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbObject;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.StringUtils;
import com.evdero.sqlife.cell.DbObjectTreeCell;
import com.evdero.sqlife.component.ObjectView;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.Rust;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DbColumnMenu extends ContextMenu {

    /**
     * Weak references keep this menu from holding the view and cell alive. `get()` returns null
     * once either has been collected.
     */
    private WeakReference<ObjectView> objectViewRef;
    private WeakReference<DbObjectTreeCell> treeCellRef;

    public DbColumnMenu(final ObjectView view, final DbObjectTreeCell treeCell) {
        this.treeCellRef = new WeakReference<>(treeCell);
        this.objectViewRef = new WeakReference<>(view);
        // The FXML path resolves against this class's package, and the bundle supplies the
        // localised texts. `setRoot` and `setController` must come before `load` so the root
        // element binds to this menu and the `onBtn...` handlers are wired to this object. A load
        // failure is only logged, which leaves the menu without its items.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("db-column-menu.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Clearing the old `WeakReference` objects does not affect the view or cell they pointed to;
     * it only empties those holders before new ones replace them.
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
    public void onBtnCopyClick(final ActionEvent actionEvent) {
        // The selection is filtered to `COLUMN` items and collected into an `ArrayList` rather
        // than `toList()`, because the fallback below must be able to add to the list.
        final List<TreeItem<DbObject>> selectedItems = treeCell().getTreeView().getSelectionModel().getSelectedItems().stream()
                .filter(dbObjectTreeItem -> dbObjectTreeItem.getValue().getObjectType() == ObjectType.COLUMN)
                .collect(Collectors.toCollection(ArrayList::new));
        // If no column is selected, the clicked cell's own item is copied instead. That item is
        // not checked for type.
        if (selectedItems.isEmpty()) {
            selectedItems.add(treeCell().getTreeItem());
        }

        final String string = selectedItems.stream()
                .map(treeItem -> {
                    // The weak reference is read again for each item, and the assert only runs
                    // when assertions are enabled with `-ea`.
                    final ObjectView objectView = this.objectViewRef.get();
                    assert objectView != null;
                    String columnName = objectView.getDialect().regularize(treeItem.getValue().getObjectName(), true);
                    // Names that `hasComplicateCase` flags are returned exactly as the dialect's
                    // `regularize` gave them, so the case setting below never applies to them.
                    if (StringUtils.hasComplicateCase(columnName, true)) {
                        return columnName;
                    }
                    final String identifierCase = objectView.getIdentityCase();
                    // The setting is matched ignoring case, and any other value leaves the name
                    // untouched. `Locale.ROOT` keeps the conversion independent of the user's
                    // locale, for example Turkish dotted and dotless i.
                    if ("LowerCase".equalsIgnoreCase(identifierCase)) {
                        columnName = columnName.toLowerCase(Locale.ROOT);
                    } else if ("UpperCase".equalsIgnoreCase(identifierCase)) {
                        columnName = columnName.toUpperCase(Locale.ROOT);
                    } else if ("CamelCase".equalsIgnoreCase(identifierCase)) {
                        // For `CamelCase`, each word from `splitWords` gets an upper-case first
                        // letter and lower-case rest, and the words are concatenated. For example,
                        // words "user" and "ID" become "UserId".
                        columnName = Stream.of(Rust._self.splitWords(columnName))
                                .map(word -> word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase())
                                .collect(Collectors.joining(""));
                    }
                    return columnName;
                })
                .reduce((s1, s2) -> s1 + "\n" + s2)
                .orElse("");
        // A fresh `ClipboardContent` replaces everything the system clipboard held before, not
        // just its text.
        final Clipboard systemClipboard = Clipboard.getSystemClipboard();
        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(string);
        systemClipboard.setContent(clipboardContent);

        // The success notice travels as a `MessageEvent` fired on the view, so whatever handles
        // `TIP` events there shows it.
        objectView().fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("CopySuccess")));
    }

    /**
     * Identical to the plain copy except that names are joined with ", ". For example, id and name
     * become "id, name", ready to paste into a column list.
     */
    @FXML
    public void onBtnCopyWithCommaClick(final ActionEvent actionEvent) {
        final List<TreeItem<DbObject>> selectedItems = treeCell().getTreeView().getSelectionModel().getSelectedItems().stream()
                .filter(dbObjectTreeItem -> dbObjectTreeItem.getValue().getObjectType() == ObjectType.COLUMN)
                .collect(Collectors.toCollection(ArrayList::new));
        if (selectedItems.isEmpty()) {
            selectedItems.add(treeCell().getTreeItem());
        }

        final String string = selectedItems.stream()
                .map(treeItem -> {
                    final ObjectView objectView = this.objectViewRef.get();
                    assert objectView != null;
                    String columnName = objectView.getDialect().regularize(treeItem.getValue().getObjectName(), true);
                    if (StringUtils.hasComplicateCase(columnName, true)) {
                        return columnName;
                    }
                    final String identifierCase = objectView.getIdentityCase();
                    if ("LowerCase".equalsIgnoreCase(identifierCase)) {
                        columnName = columnName.toLowerCase(Locale.ROOT);
                    } else if ("UpperCase".equalsIgnoreCase(identifierCase)) {
                        columnName = columnName.toUpperCase(Locale.ROOT);
                    } else if ("CamelCase".equalsIgnoreCase(identifierCase)) {
                        columnName = Stream.of(Rust._self.splitWords(columnName))
                                .map(word -> word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase())
                                .collect(Collectors.joining(""));
                    }
                    return columnName;
                })
                .reduce((s1, s2) -> s1 + ", " + s2)
                .orElse("");
        final Clipboard systemClipboard = Clipboard.getSystemClipboard();
        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(string);
        systemClipboard.setContent(clipboardContent);

        objectView().fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("CopySuccess")));
    }

}
