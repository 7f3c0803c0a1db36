/*
 * Shows the schemas of one database session in an editable combo box and the selected schema's
 * objects in a lazily loaded tree, with one top-level folder per root object type of the session's
 * dialect. Changing the schema clears the per-type object cache, swaps in that schema's filter
 * tags and rebuilds the folders. Opening a node through loadChildObject fetches lists or details
 * through DesktopApp.client on ThreadPoolUtil.EXECUTOR, then builds the child nodes back on the FX
 * thread. Typed filter tags are debounced and matched against the cached lists. Drop, rename,
 * enable and disable actions run SQL through the same client and patch the tree in place on
 * success.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTablespace;
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.Script;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.dto.oracle.DbType;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.utils.CacheUtil;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.cell.DbObjectTreeCell;
import com.evdero.sqlife.control.ObjectTreeItem;
import com.evdero.sqlife.control.TagInputX;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.Debounce;
import com.evdero.web.base.JdbcAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.StringConverter;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;

@Slf4j
public class ObjectView extends AnchorPane {

    /**
     * Held weakly so this pane does not keep its Database alive. getDatabase, and therefore
     * getDialect, throws IllegalStateException once the Database has been collected; inside a
     * supplyAsync or runAsync task that completes the task exceptionally.
     */
    private final WeakReference<Database> databaseRef;

    @FXML
    private ComboBox<DBSchema> cbSchema;
    @FXML
    private TagInputX tfObjectFilter;
    @FXML
    private TreeView<DbObject> tvObjectTree;

    /**
     * Schema whose objects the copy shortcut copies without a schema prefix. loadSchemas fills it
     * from the dialect's default schema only while it is still null, so a value set earlier
     * through the setter wins.
     */
    @Setter
    private String sessionSchemaName;
    /**
     * Session id passed to every client call. It is taken from the Database in the constructor and
     * refreshed at the start of each loadSchemas.
     */
    private String sessionId;
    /**
     * Backing list of the schema combo. loadSchemas merges server results into it instead of
     * replacing it, so DBSchema instances already shown keep their identity and favorite flags.
     * Key presses and favorite toggles re-sort it in place with comparator.
     */
    private final ObservableList<DBSchema> items = FXCollections.observableArrayList();
    /**
     * Latest object-list load started by the filter debounce or by resetRootFolder, kept so the
     * next one can cancel it. cancel(false) does not stop a request already running on the
     * executor. It only completes this future as cancelled, so callbacks chained with thenAccept
     * are skipped.
     */
    private CompletableFuture<List<DbObject>> future;
    /**
     * Orders schemas in three steps: names containing the combo's typed text come first, then
     * favorites, then plain name order. The text match ignores case, but the final compareTo does
     * not.
     */
    private final Comparator<DBSchema> comparator;
    /**
     * Object lists of the selected schema, keyed by type. loadObjects fills it and
     * applyLocalFilter reads it. A missing key means the type has not been fetched yet, which
     * makes the filter debounce request it. resetRootFolder clears the whole map on every schema
     * change.
     */
    private final Map<ObjectType, List<DbObject>> loadedObjectsCache = new ConcurrentHashMap<>();
    // Map schema name -> filter tags (so filter state is isolated per schema)
    private final Map<String, List<String>> schemaFilterCache = new ConcurrentHashMap<>();
    @Getter
    @Setter
    private String identityCase;

    /**
     * Worked example for the comparator, with typed text "ap" and schemas APP, HR (favorite) and
     * SYS: APP sorts first because only it contains "ap", HR comes next because it is a favorite,
     * and SYS is last. With blank text the order is favorites first, then by name.
     */
    public ObjectView(Database database) {
        this.comparator = (a, b) -> {
            // Reads the editor at compare time, so each sort reflects what has been typed at that
            // moment.
            String text = cbSchema.getEditor().getText();
            if (!text.isBlank()) {
                if (a.getSchemaName().toLowerCase().contains(text.toLowerCase()) && !b.getSchemaName().toLowerCase().contains(text.toLowerCase())) {
                    return -1;
                } else if (!a.getSchemaName().toLowerCase().contains(text.toLowerCase()) && b.getSchemaName().toLowerCase().contains(text.toLowerCase())) {
                    return 1;
                }
            }
            if (a.isFavorite() && !b.isFavorite()) {
                return -1;
            } else if (!a.isFavorite() && b.isFavorite()) {
                return 1;
            } else {
                return a.getSchemaName().compareTo(b.getSchemaName());
            }
        };
        // Store only a weak reference to the database
        this.databaseRef = new WeakReference<>(database);
        // The session id is taken while the Database is certainly reachable. Later calls reuse it
        // without dereferencing the weak reference.
        this.sessionId = database.getSessionId();
        // The bundle lets resource keys in the FXML resolve to the same translations that
        // ResourceBundleHolder.tr uses.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("object-view.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        // A failed load is only logged, and construction still completes.
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Get the database reference, throwing if it has been garbage collected.
     *
     * @return the database instance
     * @throws IllegalStateException if the database has been garbage collected
     */
    private Database getDatabase() {
        // Dereferenced on each use rather than stored in a field, so the Database can still be
        // collected between calls.
        Database database = databaseRef.get();
        if (database == null) {
            log.warn("Database reference was garbage collected");
            // The warning is posted through runLater because callers include worker threads and
            // the event has to reach the scene graph on the FX thread. The exception then aborts
            // the caller.
            Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.WARN, ResourceBundleHolder.tr("DatabaseReferenceLost"))));
            throw new IllegalStateException("Database reference was garbage collected");
        }
        return database;
    }

    @FXML
    public void initialize() {
        // Multiple selection lets the copy shortcut gather several names at once.
        tvObjectTree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        cbSchema.setEditable(true);
        // Last valid schema chosen in the combo. The value listener falls back to it when the
        // committed text does not name a known schema.
        AtomicReference<DBSchema> cache = new AtomicReference<>();
        // Arrow, Enter and Tab are left to the combo's own navigation. Any other key re-sorts the
        // list so schemas containing the typed text move to the top, then opens the popup. Text
        // and caret are captured first and put back afterwards, because re-sorting and showing the
        // list can rewrite the editor.
        cbSchema.getEditor().addEventFilter(KeyEvent.KEY_RELEASED, keyEvent -> {
            if (keyEvent.getCode() == KeyCode.DOWN
                    || keyEvent.getCode() == KeyCode.UP
                    || keyEvent.getCode() == KeyCode.ENTER
                    || keyEvent.getCode() == KeyCode.TAB) {
                return;
            }
            String text = cbSchema.getEditor().getText();
            int caretPos = cbSchema.getEditor().getCaretPosition();
            items.sort(comparator);
            cbSchema.show();
            cbSchema.getEditor().setText(text);
            cbSchema.getEditor().positionCaret(caretPos);
        });
        // Free text committed in the editor goes through the converter, which yields null for an
        // unknown name. Such values are reverted on the next pulse; the revert is deferred because
        // the value is being changed inside its own listener.
        cbSchema.valueProperty().addListener((observable, oldValue, newValue) -> {
            log.debug("Selected value from:{} changed to: {}", oldValue, newValue);
            // Reset to last valid value if new value is null or not in items
            if (newValue == null || !items.contains(newValue)) {
                log.debug("This value can not be null or invalid value, resetting to last selected: {}", cache.get());
                Platform.runLater(() -> cbSchema.setValue(cache.get()));
            } else {
                // Cache current filter for the old schema (if any)
                cacheSchemaFilter(oldValue);
                // The fallback is updated only after the old schema's tags were saved just above.
                // restoreSchemaFilter then replaces the on-screen tags, which is why the save has
                // to come first.
                cache.set(newValue);
                // Restore filter for the new schema (if previously cached)
                restoreSchemaFilter(oldValue, newValue);
                // Every valid change, including the first selection made by loadSchemas, drops the
                // object cache and rebuilds the folders for the new schema.
                resetRootFolder();
            }
        });
        // One star icon is created per cell and reused by every updateItem. Its press handler
        // therefore reads getItem() at click time instead of capturing an item.
        cbSchema.setCellFactory(param -> new ListCell<>() {
            final FontIcon icon = Icons.of(MaterialDesignS.STAR_OUTLINE);

            {
                // Consuming the press keeps the popup from treating the click as a row selection.
                // The flag flips locally and the icon updates at once, before the server is told.
                icon.setOnMousePressed(event -> {
                    event.consume();
                    DBSchema item = getItem();
                    boolean favorite = !item.isFavorite();
                    item.setFavorite(favorite);
                    Icons.setCode(icon, favorite ? MaterialDesignS.STAR : MaterialDesignS.STAR_OUTLINE);
                    // Defer re-sorting to the next pulse
                    Platform.runLater(() -> {
                        // Hiding the popup and showing it again around the sort makes it redraw in
                        // the new order, with the toggled schema moved.
                        cbSchema.hide();
                        items.sort(comparator);
                        cbSchema.show();
                    });
                    // The new favorite flag is persisted on the executor with the session id and
                    // schema name. A non-200 result posts the server message as an error event on
                    // the FX thread.
                    CompletableFuture.runAsync(() -> {
                        Result result = DesktopApp.client.updateSchema(sessionId, item.getSchemaName(), favorite);
                        if (result.getCode() != 200) {
                            log.error("Failed to update schema");
                            Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                        } else {
                            log.info("Update schema {} favorite to {}", item.getSchemaName(), favorite);
                        }
                    }, ThreadPoolUtil.EXECUTOR);
                });
            }

            @Override
            protected void updateItem(DBSchema item, boolean empty) {
                super.updateItem(item, empty);
                // The Text node inside the graphic draws the name, so the cell's own text stays
                // empty.
                setText(null);
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    Text schemaName = new Text(item.getSchemaName());
                    schemaName.getStyleClass().add("schema-text");
                    // The growing region pushes the star to the right edge of the row.
                    Region region = new Region();
                    Icons.setCode(icon, item.isFavorite() ? MaterialDesignS.STAR : MaterialDesignS.STAR_OUTLINE);
                    HBox hBox = new HBox(schemaName, region, icon);
                    hBox.setSpacing(8);
                    HBox.setHgrow(region, Priority.ALWAYS);
                    setGraphic(hBox);
                }
            }
        });
        cbSchema.setConverter(new StringConverter<DBSchema>() {
            @Override
            public String toString(DBSchema object) {
                return object == null ? "" : object.getSchemaName();
            }

            @Override
            public DBSchema fromString(String string) {
                // Matches the exact, case-sensitive schema name among the combo items and returns
                // null otherwise. The value listener treats that null as invalid and reverts it.
                return cbSchema.getItems().stream().filter(item -> item.getSchemaName().equals(string)).findFirst().orElse(null);
            }
        });
        cbSchema.setItems(items);
        tvObjectTree.setCellFactory(param -> new DbObjectTreeCell(this));
        // The root is a placeholder, so only its type folders show at the top level.
        tvObjectTree.setShowRoot(false);
        // Runs one second after the debounce is fed. Tags are trimmed, lowercased and stripped of
        // empties. Only folders that are expanded or already hold children are filtered; collapsed
        // folders that were never loaded get filtered later, when loadChildObject loads them.
        // Example: Table is cached and View is expanded but not cached, so toLoad is [VIEW], and
        // both folders are filtered once it arrives.
        Debounce debounce = new Debounce(Duration.seconds(1), () -> {
            List<String> filterTags = tfObjectFilter.getTags().stream().map(String::trim).map(String::toLowerCase).filter(tag -> !tag.isEmpty()).toList();
            // 只处理已展开或已有子节点的类型文件夹
            List<TreeItem<DbObject>> target = tvObjectTree.getRoot().getChildren().stream().filter(treeItem -> !treeItem.getChildren().isEmpty() || treeItem.isExpanded()).toList();
            if (target.isEmpty()) {
                return;
            }
            // 检查是否有未加载的对象类型需要从数据库加载
            List<ObjectType> toLoad = target.stream().map(treeItem -> treeItem.getValue().getObjectName()).map(ObjectType::fromTypeName).filter(type -> !loadedObjectsCache.containsKey(type)).toList();
            if (!toLoad.isEmpty()) {
                // Only the newest load should apply its filter. Cancelling the older future stops
                // its thenAccept, but its request can still finish and fill the cache while the
                // schema is unchanged.
                if (future != null && !future.isDone()) {
                    future.cancel(false);
                }
                // 从数据库加载缺失的类型
                future = loadObjects(toLoad);
                // thenAccept runs on the worker thread, and applyLocalFilter moves to the FX
                // thread itself. target and filterTags are the values captured when the debounce
                // fired.
                future.thenAccept(list -> {
                    log.info("Loaded {} objects from database", list.size());
                    applyLocalFilter(target, filterTags);
                });
            } else {
                // 所有对象已缓存，直接过滤
                applyLocalFilter(target, filterTags);
            }
        });
        // Tag changes feed the debounce instead of filtering on every keystroke.
        tfObjectFilter.setOnChange(debounce::call);
        // Enter on a selected leaf node loads its children, the same path as opening it. Nodes
        // that already have children, and an empty selection, are ignored. The cast relies on tree
        // nodes being ObjectTreeItem, as every node built in this class is.
        tvObjectTree.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() != KeyCode.ENTER) {
                return;
            }
            ObjectTreeItem selectedItem = (ObjectTreeItem) tvObjectTree.getSelectionModel().getSelectedItem();
            if (selectedItem == null) {
                return;
            }
            if (!selectedItem.isLeaf()) {
                return;
            }
            loadChildObject(selectedItem);
        });
        // Registered as a filter on the pane, so the shortcut is seen before child controls handle
        // it. Only selected nodes of the same type as the focused selection are copied. Names in
        // sessionSchemaName stay bare, others get a schema prefix, and each name goes on its own
        // line. Example: with session HR and tables HR.EMP and SCOTT.BONUS selected, the clipboard
        // gets EMP and SCOTT.BONUS on two lines.
        this.addEventFilter(KeyEvent.KEY_RELEASED, keyEvent -> {
            if (keyEvent.isShortcutDown() && keyEvent.getCode() == KeyCode.C) {
                TreeItem<DbObject> selectedItem = tvObjectTree.getSelectionModel().getSelectedItem();
                if (selectedItem == null) {
                    return;
                }
                DbObject dbObject = selectedItem.getValue();
                ObjectType currentType = dbObject.getObjectType();
                // This local list shadows the items field that holds the schemas.
                List<TreeItem<DbObject>> items = tvObjectTree.getSelectionModel().getSelectedItems()
                        .stream().filter(dbObjectTreeItem -> dbObjectTreeItem.getValue().getObjectType() == currentType)
                        .collect(Collectors.toCollection(ArrayList::new));
                if (items.isEmpty()) {
                    keyEvent.consume();
                    return;
                }
                String result = items.stream()
                        .map(treeItem -> {
                            if (Objects.equals(treeItem.getValue().getSchemaName(), sessionSchemaName)) {
                                return treeItem.getValue().getObjectName();
                            }
                            return treeItem.getValue().getSchemaName() + "." + treeItem.getValue().getObjectName();
                        }).reduce((x, y) -> x + "\n" + y).orElse("");
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(result);
                clipboard.setContent(content);
                // Consumed so the key combination does nothing further once the clipboard is set.
                keyEvent.consume();
            }
        });
    }

    /**
     * Reconciles each folder's children with the cached list instead of replacing them, so nodes
     * that stay keep their expansion and loaded children. A name matches when its lowercase form
     * contains any tag; with no tags every object matches. Example: tags emp and dep over EMP,
     * DEPT and SALGRADE keep EMP and DEPT and remove the SALGRADE node. A type absent from the
     * cache filters to an empty list and empties its folder.
     */
    private void applyLocalFilter(List<TreeItem<DbObject>> target, List<String> filterTags) {
        // Wrapped in runLater so worker-thread callbacks can call it; tree children may only
        // change on the FX thread.
        Platform.runLater(() -> target.forEach(folderNode -> {
            ObjectType objectType = ObjectType.fromTypeName(folderNode.getValue().getObjectName());
            // 从缓存中获取该文件夹类型的所有对象
            List<DbObject> all = loadedObjectsCache.getOrDefault(objectType, List.of());

            List<DbObject> filtered = all.stream().filter(object -> {
                if (filterTags.isEmpty()) {
                    return true;
                } else {
                    String objectName = object.getObjectName().toLowerCase();
                    return filterTags.stream().anyMatch(objectName::contains);
                }
            }).sorted(Comparator.comparing(DbObject::getObjectName)).toList();
            log.info("Filtered {} objects (from {} total) for type {} with filter tags '{}'", filtered.size(), all.size(), objectType, filterTags);
            // Both the removal and the existence check below compare nodes by object name only.
            ObservableList<TreeItem<DbObject>> existing = folderNode.getChildren();
            // 删除不在过滤结果中的节点
            existing.removeIf(ti -> filtered.stream().noneMatch(f -> f.getObjectName().equals(ti.getValue().getObjectName())));
            // 添加缺失的节点
            filtered.forEach(f -> {
                boolean exists = existing.stream().anyMatch(ti -> ti.getValue().getObjectName().equals(f.getObjectName()));
                if (!exists) {
                    existing.add(new ObjectTreeItem(f));
                }
            });
            // 排序以保证一致的顺序
            existing.sort(Comparator.comparing(ti -> ti.getValue().getObjectName()));
        }));
    }

    /**
     * Called on each schema change and from loadSchemas. It cancels an unfinished load, empties
     * the cache and creates the hidden root on first use. It then rebuilds one collapsed folder
     * per dialect root type and fetches into the cache the types of the folders that were expanded
     * before the rebuild.
     */
    private void resetRootFolder() {
        // 取消正在进行的异步加载
        if (future != null && !future.isDone()) {
            future.cancel(false);
        }
        // 清空缓存（schema 已切换）
        loadedObjectsCache.clear();

        TreeItem<DbObject> root = tvObjectTree.getRoot();
        if (root == null) {
            // The root's name is a placeholder, hidden by setShowRoot(false).
            root = new ObjectTreeItem(new DbObject(null, null, "root"));
            tvObjectTree.setRoot(root);
        }
        // Preserve expanded folders to reload them after rebuild
        List<TreeItem<DbObject>> expanded = root.getChildren().stream().filter(TreeItem::isExpanded).toList();
        root.getChildren().clear();
        // The folder set comes from the dialect, so getDialect throws here if the Database is
        // gone.
        for (ObjectType type : getDialect().getRootTypes()) {
            DbObject folder = new DbObject(ObjectType.FOLDER, null, type.getTypeName());
            ObjectTreeItem folderNode = new ObjectTreeItem(folder);
            root.getChildren().add(folderNode);
        }
        if (expanded.isEmpty()) {
            // Nothing to reload
            return;
        }
        // loadObjects reads the newly selected schema, because the value listener has already
        // updated the selection before calling this.
        future = loadObjects(expanded.stream().map(treeItem -> treeItem.getValue().getObjectName()).map(ObjectType::fromTypeName).toList());
        future.thenAccept(list -> {
            log.info("Loaded {} objects from database", list.size());
            // The filter tags are read when the load completes, not when the reset started.
            applyLocalFilter(expanded, tfObjectFilter.getTags().stream().map(String::trim).map(String::toLowerCase).filter(tag -> !tag.isEmpty()).toList());
        });
    }

    /**
     * Save the current filter tags under the given schema (previous schema).
     * If passed schema is null, do nothing.
     */
    private void cacheSchemaFilter(DBSchema schema) {
        // Tags are trimmed but keep their case here, unlike the debounce, which lowercases its own
        // copy. An empty tag list removes the entry, so restoreSchemaFilter later clears the
        // filter for this schema.
        if (schema == null) return;
        List<String> current = tfObjectFilter.getTags().stream().map(String::trim).filter(t -> !t.isEmpty()).toList();
        if (current.isEmpty()) {
            schemaFilterCache.remove(schema.getSchemaName());
        } else {
            schemaFilterCache.put(schema.getSchemaName(), current);
        }
    }

    /**
     * Restore filter tags for newly selected schema if cached. If none cached, clear current filter.
     */
    private void restoreSchemaFilter(DBSchema oldSchema, DBSchema newSchema) {
        // Three cases. Tags stored for the new schema are put back. With nothing stored, leaving
        // another schema clears the input. With nothing stored on the first selection (oldSchema
        // null), whatever was typed before any schema was chosen stays.
        List<String> stored = schemaFilterCache.get(newSchema.getSchemaName());
        if (stored != null) {
            tfObjectFilter.setTags(stored);
        } else if (oldSchema != null) { // only clear if switching away from a schema with possibly active filter
            tfObjectFilter.setTags(List.of());
        }
    }

    /**
     * Fetches schemas synchronously on the calling thread and updates the combo list, so it
     * belongs where the FX list may be changed, as in the refresh button handler. Merge example:
     * with items [A, B] and server [B, C], retainAll leaves [B], removeAll leaves data as [C], and
     * addAll gives [B, C], keeping the existing B instance. On the first call items is empty, so
     * data still holds every schema when it is handed to initDefaultSchema.
     */
    public void loadSchemas() {
        this.sessionId = getDatabase().getSessionId();
        Result result = DesktopApp.client.getSchemaList(sessionId);
        if (result.getCode() != 200) {
            log.error("Failed to get schema list");
            Platform.runLater(() -> this.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
            return;
        }
        // Any code other than 200 was treated as failure above. Here the payload is cast unchecked
        // to the schema list.
        List<DBSchema> data = (List<DBSchema>) result.getData();
        items.retainAll(data);
        data.removeAll(items);
        items.addAll(data);
        // The preference is a string property. Anything other than "true", ignoring case,
        // including a missing value, reads as false.
        boolean useLastSchema = Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.database.use-last-schema"));
        // A selection is chosen only when nothing is selected yet, so a refresh keeps the current
        // schema.
        if (cbSchema.getSelectionModel().getSelectedItem() == null) {
            String lastSchema = getDatabase().getDbCfg().getLastSchema();
            String sessionSchema = getDatabase().getDialect().initDefaultSchema(data, getDatabase().getDbCfg());
            // Filled only when it was not preset through the setter.
            if (sessionSchemaName == null) {
                sessionSchemaName = getDatabase().getDialect().initDefaultSchema(data, getDatabase().getDbCfg());
            }
            // Both rules are checked at each index in list order, so the first schema in the list
            // that matches either rule is selected. Example: items [APP, HR, SCOTT], last schema
            // SCOTT, default HR, preference on: index 1 matches the default, so HR is selected.
            // Selecting fires the value listener, which resets the folders itself.
            for (int i = 0; i < items.size(); i++) {
                if (useLastSchema && lastSchema != null && lastSchema.equalsIgnoreCase(items.get(i).getSchemaName())) {
                    cbSchema.getSelectionModel().select(i);
                    break;
                }
                if (sessionSchema.equalsIgnoreCase(items.get(i).getSchemaName())) {
                    cbSchema.getSelectionModel().select(i);
                    break;
                }
            }
            // Also runs when no schema matched, in which case it builds the folders without a
            // selection.
            resetRootFolder();
        }
    }

    /**
     * Null when nothing is selected. addObject and updateObjectItem compare against this value.
     */
    public String getCurrentSchema() {
        DBSchema selectedItem = cbSchema.getSelectionModel().getSelectedItem();
        return selectedItem == null ? null : selectedItem.getSchemaName();
    }

    public DBSchema getCurrentSchemaObject() {
        return cbSchema.getSelectionModel().getSelectedItem();
    }

    public ObservableList<DBSchema> getSchemaItems() {
        return items;
    }

    /**
     * The schema is read on the calling thread, so this must be called on the FX thread with a
     * schema selected. The result replaces the cache entry of each requested type, even with an
     * empty list, while that schema is still selected. A failed request returns an empty list and
     * leaves the cache untouched.
     */
    public CompletableFuture<List<DbObject>> loadObjects(List<ObjectType> types) {
        // Capture the schema at the time of the call
        String schemaName = cbSchema.getSelectionModel().getSelectedItem().getSchemaName();
        // Per-type caching happens on the worker thread. Example: the request for HR is in flight
        // when the user switches to SCOTT. When it returns, getCurrentSchema is SCOTT, so nothing
        // is cached, but the HR list is still returned to the caller.
        return CompletableFuture.supplyAsync(() -> {
            Result result = DesktopApp.client.getObjectList(sessionId, schemaName, types);
            if (result.getCode() != 200) {
                log.error("Failed to get object list");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return List.of();
            } else {
                List<DbObject> data = (List<DbObject>) result.getData();
                // Cache loaded objects per type
                for (ObjectType type : types) {
                    // Objects of a type that was not requested are returned in the list but not
                    // cached.
                    List<DbObject> loadedForType = data.stream().filter(obj -> obj.getObjectType() == type).toList();
                    if (Objects.equals(schemaName, getCurrentSchema())) {
                        loadedObjectsCache.put(type, loadedForType);
                    }
                }
                return data;
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Uses the object's own schema, not the combo's. The detail is stored in CacheUtil under the
     * session and the regularized schema and object names, the same keys that renameTable and
     * dropTable update. Returns null after posting an error for a failed request or a warning for
     * an empty payload.
     */
    public CompletableFuture<DbTable> loadTableDetail(DbObject dbObject) {
        return CompletableFuture.supplyAsync(() -> {
            Result result = DesktopApp.client.getTableAndView(sessionId, dbObject.getSchemaName(), dbObject.getObjectName());
            if (result.getCode() != 200) {
                log.error("Failed to get table detail");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return null;
            }
            DbTable table = (DbTable) result.getData();
            if (table == null) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.WARN, ResourceBundleHolder.tr("FailedToLoadData").formatted("NullPointerException"))));
                return null;
            }
            String schema = getDialect().regularize(dbObject.getSchemaName(), true);
            String object = getDialect().regularize(dbObject.getObjectName(), true);
            CacheUtil.put(sessionId, schema, object, table);
            return table;
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Same request as loadTableDetail, with the payload cast to DbView and cached under the same
     * keys.
     */
    public CompletableFuture<DbView> loadViewDetail(DbObject dbObject) {
        return CompletableFuture.supplyAsync(() -> {
            Result result = DesktopApp.client.getTableAndView(sessionId, dbObject.getSchemaName(), dbObject.getObjectName());
            if (result.getCode() != 200) {
                log.error("Failed to get table detail");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return null;
            }
            DbView view = (DbView) result.getData();
            if (view == null) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.WARN, ResourceBundleHolder.tr("FailedToLoadData").formatted("NullPointerException"))));
                return null;
            }
            String schema = getDialect().regularize(dbObject.getSchemaName(), true);
            String object = getDialect().regularize(dbObject.getObjectName(), true);
            CacheUtil.put(sessionId, schema, object, view);
            return view;
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Unlike the table and view loaders, this takes the schema from the combo selection, read on
     * the calling thread. It must therefore be called on the FX thread with a schema selected.
     */
    public CompletableFuture<DbTable.Index> loadIndexDetail(DbObject dbObject) {
        String schemaName = cbSchema.getSelectionModel().getSelectedItem().getSchemaName();
        return CompletableFuture.supplyAsync(() -> {
            Result result = DesktopApp.client.getIndex(sessionId, schemaName, dbObject.getObjectName());
            if (result.getCode() != 200) {
                log.error("Failed to get index detail");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return null;
            }
            DbTable.Index index = (DbTable.Index) result.getData();
            if (index == null) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.WARN, ResourceBundleHolder.tr("FailedToLoadData").formatted("NullPointerException"))));
                return null;
            }
            return index;
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Same schema rule as loadIndexDetail. Returns null after an error or warning event.
     */
    public CompletableFuture<DbTable.Constraint> loadConstraintDetail(DbObject dbObject) {
        String schemaName = cbSchema.getSelectionModel().getSelectedItem().getSchemaName();
        return CompletableFuture.supplyAsync(() -> {
            Result result = DesktopApp.client.getConstraint(sessionId, schemaName, dbObject.getObjectName());
            if (result.getCode() != 200) {
                log.error("Failed to get constraint detail");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return null;
            }
            DbTable.Constraint constraint = (DbTable.Constraint) result.getData();
            if (constraint == null) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.WARN, ResourceBundleHolder.tr("FailedToLoadData").formatted("NullPointerException"))));
                return null;
            }
            return constraint;
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Tablespaces are requested by name only, without a schema. A null payload is returned as is,
     * without a warning.
     */
    public CompletableFuture<DbTablespace> loadTablespaceDetail(DbObject dbObject) {
        return CompletableFuture.supplyAsync(() -> {
            Result result = DesktopApp.client.getDataFile(sessionId, dbObject.getObjectName());
            if (result.getCode() != 200) {
                log.error("Failed to get dataFile detail");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return null;
            }
            return (DbTablespace) result.getData();
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * A null payload is returned as is here; only a non-200 code posts an error.
     */
    public CompletableFuture<DbPackage> loadPackageDetail(DbObject dbObject) {
        return CompletableFuture.supplyAsync(() -> {
            Result result = DesktopApp.client.getPackage(sessionId, dbObject.getSchemaName(), dbObject.getObjectName());
            if (result.getCode() != 200) {
                log.error("Failed to get package detail");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return null;
            }
            return (DbPackage) result.getData();
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Same pattern as loadPackageDetail, with the payload cast to DbType.
     */
    public CompletableFuture<DbType> loadTypeDetail(DbObject dbObject) {
        return CompletableFuture.supplyAsync(() -> {
            Result result = DesktopApp.client.getType(sessionId, dbObject.getSchemaName(), dbObject.getObjectName());
            if (result.getCode() != 200) {
                log.error("Failed to get type detail");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return null;
            }
            return (DbType) result.getData();
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Builds the dialect's template SQL for the type in the selected schema, writes it to a
     * temporary file and opens it through Database.createNewFile. Types without a case, or whose
     * template is blank, instead get a modal error alert owned by this pane's window.
     */
    public void createObject(ObjectType type) {
        String schemaName = cbSchema.getSelectionModel().getSelectedItem().getSchemaName();
        String sql = switch (type) {
            case TABLE -> getDialect().getCreateTableSql(schemaName);
            case VIEW -> getDialect().getCreateViewSql(schemaName);
            case FUNCTION -> getDialect().getCreateFunctionSql(schemaName);
            case PROCEDURE -> getDialect().getCreateProcedureSql(schemaName);
            case TRIGGER -> getDialect().getCreateTriggerSql(schemaName);
            case INDEX -> getDialect().getCreateIndexSql(schemaName);
            case SEQUENCE -> getDialect().getCreateSequenceSql(schemaName);
            case DBMS_JOB -> getDialect().getCreateDbmsJobSql(schemaName);
            case MATERIALIZED_VIEW -> getDialect().getDropMViewSql(schemaName);
            case SYNONYM -> getDialect().getCreateSynonymSql(schemaName);
            case DATABASE_LINK -> getDialect().getCreateDbLinkSql(schemaName);
            case TABLESPACE -> getDialect().getCreateTablespaceSql(schemaName);
            case DIRECTORY -> getDialect().getCreateDirectorySql(schemaName);
            case PACKAGE -> getDialect().getCreatePackageSql(schemaName);
            case TYPE -> getDialect().getCreateTypeSql(schemaName);
            default -> "";
        };
        if (sql.isBlank()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(ResourceBundleHolder.tr("Menu.new"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("UnsupportedObjectType").formatted(type.getTypeName()));
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
            return;
        }
        // The function ignores its argument. The temp file is created only when createNewFile
        // applies it, and IO failures are rethrown as ValidationException.
        Function<String, Script> task = v -> {
            File temp;
            try {
                temp = File.createTempFile("sqlife-", ".temp");
            } catch (IOException e) {
                throw new ValidationException(e);
            }
            try (FileWriter fileWriter = new FileWriter(temp)) {
                fileWriter.write(sql);
            } catch (IOException e) {
                throw new ValidationException(e);
            }
            return new Script(temp, true);
        };
        getDatabase().createNewFile(null, task, false, null);
    }

    /**
     * Shows an input dialog prefilled with the current name. For a non-blank answer, it renames on
     * the executor using the dialect's rename SQL with regularized names. On success the CacheUtil
     * entry moves from the old key to the new one, and the existing node's DbObject is renamed in
     * place, so the node keeps its position and children without a reload.
     */
    public void renameTable(DbObject dbObject) {
        String title = ResourceBundleHolder.tr("Menu.renameTable");
        String oldName = dbObject.getObjectName();
        String message = ResourceBundleHolder.tr("InputNewTableName").formatted(oldName);
        Window window = getScene().getWindow();
        UIUtil.createInputDialog(oldName, title, message, window).showAndWait().ifPresent(x -> {
            if (x.isBlank()) {
                fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("TableNameCannotBeEmpty")));
                return;
            }
            x = x.trim();
            // Copied into an effectively final local because x is reassigned above and the lambdas
            // below capture it.
            String tableName = x;
            CompletableFuture.runAsync(() -> {
                String schema = getDialect().regularize(dbObject.getSchemaName(), true);
                String object = getDialect().regularize(oldName, true);
                String obj = getDialect().regularize(tableName, true);
                SqlWrapper sql = getDialect().getRenameTableSql(schema, object, obj);
                Result result = DesktopApp.client.execute(sessionId, sql);
                if (result.getCode() != 200) {
                    log.warn("Failed to rename table");
                    Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                    return;
                }
                // Done on the worker thread before the UI update, so a detail cached under the old
                // name is then found under the new one.
                CacheUtil.replace(sessionId, schema, object, obj);
                Platform.runLater(() -> {
                    fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("RenameTableSuccess").formatted(oldName, tableName)));
                    dbObject.setObjectName(tableName);
                    this.tvObjectTree.refresh();
                });
            }, ThreadPoolUtil.EXECUTOR);
        });
    }

    /**
     * No confirmation is asked here. On success the cached table detail is invalidated. The
     * selection is cleared before the node is removed, so it does not refer to a detached item,
     * and then the node is taken out of its parent folder.
     */
    public void dropTable(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            String schema = getDialect().regularize(dbObject.getSchemaName(), true);
            String object = getDialect().regularize(dbObject.getObjectName(), true);
            SqlWrapper sql = getDialect().getDropTableSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to drop table");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            CacheUtil.invalidate(sessionId, schema, object);
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropTableSuccess").formatted(dbObject.getObjectName())));
                tvObjectTree.getSelectionModel().clearSelection();
                treeItem.getParent().getChildren().remove(treeItem);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Same flow as renameTable, but with a literal ALTER VIEW ... RENAME TO statement in which the
     * new name is not schema-qualified.
     */
    public void renameView(DbObject dbObject) {
        String title = ResourceBundleHolder.tr("Menu.renameView");
        String oldName = dbObject.getObjectName();
        String message = ResourceBundleHolder.tr("InputNewViewName");
        Window window = getScene().getWindow();
        UIUtil.createInputDialog(oldName, title, message, window).showAndWait().ifPresent(x -> {
            if (x.isBlank()) {
                fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("ViewNameCannotBeEmpty")));
                return;
            }
            x = x.trim();
            String viewName = x;
            CompletableFuture.runAsync(() -> {
                String schema = getDialect().regularize(dbObject.getSchemaName(), true);
                String object = getDialect().regularize(dbObject.getObjectName(), true);
                String obj = getDialect().regularize(viewName, true);
                String sql = "alter view %s.%s rename to %s".formatted(schema, object, obj);
                Result result = DesktopApp.client.execute(sessionId, new SqlWrapper(sql));
                if (result.getCode() != 200) {
                    log.warn("Failed to rename view");
                    Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                    return;
                }
                CacheUtil.replace(sessionId, schema, object, obj);
                Platform.runLater(() -> {
                    // The success message is formatted before setObjectName, so it still shows the
                    // old name.
                    fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("RenameViewSuccess").formatted(dbObject.getObjectName(), viewName)));
                    dbObject.setObjectName(viewName);
                    this.tvObjectTree.refresh();
                });
            }, ThreadPoolUtil.EXECUTOR);
        });
    }

    public void dropView(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            String schema = getDialect().regularize(dbObject.getSchemaName(), true);
            String object = getDialect().regularize(dbObject.getObjectName(), true);
            SqlWrapper sql = getDialect().getDropViewSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to drop view");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            CacheUtil.invalidate(sessionId, schema, object);
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropViewSuccess").formatted(dbObject.getObjectName())));
                tvObjectTree.getSelectionModel().clearSelection();
                treeItem.getParent().getChildren().remove(treeItem);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Renames by re-creating. It loads the function's DDL, replaces every occurrence of
     * schema.oldName with schema.newName (both regularized), runs the result, then drops the old
     * function. Example: DDL containing HR.F1 renamed to F2 runs with HR.F2. If creation fails
     * nothing is dropped; if the drop fails, the new function already exists and the tree keeps
     * the old name.
     */
    public void renameFunction(DbObject dbObject) {
        String title = ResourceBundleHolder.tr("Menu.renameFunction");
        String oldName = dbObject.getObjectName();
        String message = ResourceBundleHolder.tr("InputNewFunctionName");
        Window window = getScene().getWindow();
        UIUtil.createInputDialog(oldName, title, message, window).showAndWait().ifPresent(x -> {
            if (x.isBlank()) {
                fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FunctionNameCannotBeEmpty")));
                return;
            }
            x = x.trim();
            String functionName = x;
            CompletableFuture.runAsync(() -> {
                // 1. Load DDL
                Result result = DesktopApp.client.loadDDL(sessionId, dbObject, new ObjectOption());
                if (result.getCode() != 200) {
                    log.warn("Failed to load function DDL");
                    Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                    return;
                }
                String ddlContent = (String) result.getData();

                String schema = getDialect().regularize(dbObject.getSchemaName(), true);
                String object = getDialect().regularize(dbObject.getObjectName(), true);
                String obj = getDialect().regularize(functionName, true);

                // 2. Replace function name in DDL
                // Simple replacement: search for schema.oldName and replace with schema.newName
                String newDdl = ddlContent.replace(schema + "." + object, schema + "." + obj);

                // 3. Create new function
                Result createRes = DesktopApp.client.execute(sessionId, new SqlWrapper(newDdl));
                if (createRes.getCode() != 200) {
                    log.warn("Failed to rename function");
                    Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, createRes.getMsg())));
                    return;
                }

                // 4. Drop old function
                SqlWrapper dropSql = getDialect().getDropFunctionSql(dbObject);
                Result dropRes = DesktopApp.client.execute(sessionId, dropSql);
                if (dropRes.getCode() != 200) {
                    log.warn("Failed to rename function");
                    Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, dropRes.getMsg())));
                    return;
                }

                // Success
                Platform.runLater(() -> {
                    // Formatted before setObjectName, so the message names both the old and the
                    // new name.
                    fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("RenameFunctionSuccess").formatted(dbObject.getObjectName(), functionName)));
                    dbObject.setObjectName(functionName);
                    this.tvObjectTree.refresh();
                });
            }, ThreadPoolUtil.EXECUTOR);
        });
    }

    /**
     * Same drop flow as dropTable, without a CacheUtil invalidation.
     */
    public void dropFunction(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getDropFunctionSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to drop function");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropFunctionSuccess").formatted(dbObject.getObjectName())));
                tvObjectTree.getSelectionModel().clearSelection();
                treeItem.getParent().getChildren().remove(treeItem);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Mirrors renameFunction: the procedure is created from the edited DDL first, and the old one
     * is dropped only after that succeeds.
     */
    public void renameProcedure(DbObject dbObject) {
        String title = ResourceBundleHolder.tr("Menu.renameProcedure");
        String oldName = dbObject.getObjectName();
        String message = ResourceBundleHolder.tr("InputNewProcedureName");
        Window window = getScene().getWindow();
        UIUtil.createInputDialog(oldName, title, message, window).showAndWait().ifPresent(x -> {
            if (x.isBlank()) {
                fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("ProcedureNameCannotBeEmpty")));
                return;
            }
            x = x.trim();
            String procedureName = x;
            CompletableFuture.runAsync(() -> {
                // 1. Load DDL
                Result result = DesktopApp.client.loadDDL(sessionId, dbObject, new ObjectOption());
                if (result.getCode() != 200) {
                    log.warn("Failed to load procedure DDL");
                    Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                    return;
                }
                String ddlContent = (String) result.getData();

                String schema = getDialect().regularize(dbObject.getSchemaName(), true);
                String object = getDialect().regularize(dbObject.getObjectName(), true);
                String obj = getDialect().regularize(procedureName, true);

                // 2. Replace procedure name in DDL
                String newDdl = ddlContent.replace(schema + "." + object, schema + "." + obj);

                // 3. Create new procedure
                Result createRes = DesktopApp.client.execute(sessionId, new SqlWrapper(newDdl));
                if (createRes.getCode() != 200) {
                    log.warn("Failed to rename procedure");
                    Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, createRes.getMsg())));
                    return;
                }

                // 4. Drop old procedure
                SqlWrapper dropSql = getDialect().getDropProcedureSql(dbObject);
                Result dropRes = DesktopApp.client.execute(sessionId, dropSql);
                if (dropRes.getCode() != 200) {
                    log.warn("Failed to rename procedure");
                    Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, dropRes.getMsg())));
                    return;
                }

                // Success
                Platform.runLater(() -> {
                    fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("RenameProcedureSuccess").formatted(dbObject.getObjectName(), procedureName)));
                    dbObject.setObjectName(procedureName);
                    this.tvObjectTree.refresh();
                });
            }, ThreadPoolUtil.EXECUTOR);
        });
    }

    public void dropProcedure(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getDropProcedureSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to drop procedure");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropProcedureSuccess").formatted(dbObject.getObjectName())));
                tvObjectTree.getSelectionModel().clearSelection();
                treeItem.getParent().getChildren().remove(treeItem);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Drops through the dialect's materialized-view SQL and removes the node on success.
     */
    public void dropMaterialView(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getDropMaterializedViewSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to drop materialized view");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropMaterialViewSuccess").formatted(dbObject.getObjectName())));
                tvObjectTree.getSelectionModel().clearSelection();
                treeItem.getParent().getChildren().remove(treeItem);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Builds the statement from the raw schema and object names without regularize, unlike the
     * dialect-built drops.
     */
    public void dropPackage(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            String sqlStr = "drop package %s.%s".formatted(dbObject.getSchemaName(), dbObject.getObjectName());
            Result result = DesktopApp.client.execute(sessionId, new SqlWrapper(sqlStr));
            if (result.getCode() != 200) {
                log.warn("Failed to drop package");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropPackageSuccess").formatted(dbObject.getObjectName())));
                tvObjectTree.getSelectionModel().clearSelection();
                treeItem.getParent().getChildren().remove(treeItem);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Same literal-statement pattern as dropPackage, for a database link qualified by its schema.
     */
    public void dropDatabaseLink(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            String sqlStr = "drop database link %s.%s".formatted(dbObject.getSchemaName(), dbObject.getObjectName());
            Result result = DesktopApp.client.execute(sessionId, new SqlWrapper(sqlStr));
            if (result.getCode() != 200) {
                log.warn("Failed to drop database link");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropDatabaseLinkSuccess").formatted(dbObject.getObjectName())));
                tvObjectTree.getSelectionModel().clearSelection();
                treeItem.getParent().getChildren().remove(treeItem);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * The object name is placed into the block as the job number passed to dbms_job.remove, and
     * the block commits itself.
     */
    public void dropJob(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            String sqlStr = """
                    declare
                      job_id NUMBER := %s;
                    begin
                      dbms_job.remove(job_id);
                      commit;
                    end;
                    """.formatted(dbObject.getObjectName());
            Result result = DesktopApp.client.execute(sessionId, new SqlWrapper(sqlStr));
            if (result.getCode() != 200) {
                log.warn("Failed to drop job");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropJobSuccess").formatted(dbObject.getObjectName())));
                tvObjectTree.getSelectionModel().clearSelection();
                treeItem.getParent().getChildren().remove(treeItem);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Dialect-built drop; the node is removed on success.
     */
    public void dropSequence(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getDropSequenceSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to drop sequence");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropSequenceSuccess").formatted(dbObject.getObjectName())));
                tvObjectTree.getSelectionModel().clearSelection();
                treeItem.getParent().getChildren().remove(treeItem);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Checked on the calling thread before any request. A dialect whose root types lack TYPE gets
     * an error event instead.
     */
    public void dropType(TreeItem<DbObject> treeItem) {
        if (!isTypeSupported()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("UnsupportedObjectType").formatted(ObjectType.TYPE.getTypeName())));
            return;
        }
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getDropTypeSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to drop type");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropTypeSuccess").formatted(dbObject.getObjectName())));
                tvObjectTree.getSelectionModel().clearSelection();
                treeItem.getParent().getChildren().remove(treeItem);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * True when the dialect lists TYPE among its root folder types.
     */
    public boolean isTypeSupported() {
        return Arrays.stream(getDialect().getRootTypes()).anyMatch(objectType -> objectType == ObjectType.TYPE);
    }

    /**
     * Same drop flow, using the dialect's secret SQL.
     */
    public void dropSecret(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getDropSecretSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to drop secret");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropSecretSuccess").formatted(dbObject.getObjectName())));
                tvObjectTree.getSelectionModel().clearSelection();
                treeItem.getParent().getChildren().remove(treeItem);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Literal schema-qualified statement, like dropPackage.
     */
    public void dropSynonym(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            String sqlStr = "drop synonym %s.%s".formatted(dbObject.getSchemaName(), dbObject.getObjectName());
            Result result = DesktopApp.client.execute(sessionId, new SqlWrapper(sqlStr));
            if (result.getCode() != 200) {
                log.warn("Failed to drop synonym");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropSynonymSuccess").formatted(dbObject.getObjectName())));
                tvObjectTree.getSelectionModel().clearSelection();
                treeItem.getParent().getChildren().remove(treeItem);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Same flow as renameView, with ALTER TRIGGER ... RENAME TO. No CacheUtil entry is moved.
     */
    public void renameTrigger(DbObject dbObject) {
        String title = ResourceBundleHolder.tr("Menu.renameTrigger");
        String oldName = dbObject.getObjectName();
        String message = ResourceBundleHolder.tr("InputNewTriggerName");
        Window window = getScene().getWindow();
        UIUtil.createInputDialog(oldName, title, message, window).showAndWait().ifPresent(x -> {
            if (x.isBlank()) {
                fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("TriggerNameCannotBeEmpty")));
                return;
            }
            x = x.trim();
            String triggerName = x;
            CompletableFuture.runAsync(() -> {
                String schema = getDialect().regularize(dbObject.getSchemaName(), true);
                String object = getDialect().regularize(dbObject.getObjectName(), true);
                String obj = getDialect().regularize(triggerName, true);
                String sql = "alter trigger %s.%s rename to %s".formatted(schema, object, obj);
                Result result = DesktopApp.client.execute(sessionId, new SqlWrapper(sql));
                if (result.getCode() != 200) {
                    log.warn("Failed to rename table");
                    Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                    return;
                }
                Platform.runLater(() -> {
                    fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("RenameTriggerSuccess").formatted(dbObject.getObjectName(), triggerName)));
                    dbObject.setObjectName(triggerName);
                    this.tvObjectTree.refresh();
                });
            }, ThreadPoolUtil.EXECUTOR);
        });
    }

    /**
     * On success only the node's status flag changes. The node stays in place and refresh redraws
     * its cell.
     */
    public void enableTrigger(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getEnableTriggerSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to enable trigger");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("EnableTriggerSuccess").formatted(dbObject.getObjectName())));
                dbObject.setStatus(true);
                this.tvObjectTree.refresh();
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Inverse of enableTrigger: the status is set to false after the dialect's disable SQL
     * succeeds.
     */
    public void disableTrigger(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getDisableTriggerSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to disable trigger");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DisableTriggerSuccess").formatted(dbObject.getObjectName())));
                dbObject.setStatus(false);
                this.tvObjectTree.refresh();
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    public void dropTrigger(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getDropTriggerSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to drop trigger");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropTriggerSuccess").formatted(dbObject.getObjectName())));
                tvObjectTree.getSelectionModel().clearSelection();
                treeItem.getParent().getChildren().remove(treeItem);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Same as renameTrigger, with ALTER INDEX ... RENAME TO.
     */
    public void renameIndex(DbObject dbObject) {
        String title = ResourceBundleHolder.tr("Menu.renameIndex");
        String oldName = dbObject.getObjectName();
        String message = ResourceBundleHolder.tr("InputNewIndexName");
        Window window = getScene().getWindow();
        UIUtil.createInputDialog(oldName, title, message, window).showAndWait().ifPresent(x -> {
            if (x.isBlank()) {
                fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("IndexNameCannotBeEmpty")));
                return;
            }
            x = x.trim();
            String indexName = x;
            CompletableFuture.runAsync(() -> {
                String schema = getDialect().regularize(dbObject.getSchemaName(), true);
                String object = getDialect().regularize(dbObject.getObjectName(), true);
                String obj = getDialect().regularize(indexName, true);
                String sql = "alter index %s.%s rename to %s".formatted(schema, object, obj);
                Result result = DesktopApp.client.execute(sessionId, new SqlWrapper(sql));
                if (result.getCode() != 200) {
                    log.warn("Failed to rename index");
                    Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                    return;
                }
                Platform.runLater(() -> {
                    fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("RenameIndexSuccess").formatted(dbObject.getObjectName(), indexName)));
                    dbObject.setObjectName(indexName);
                    this.tvObjectTree.refresh();
                });
            }, ThreadPoolUtil.EXECUTOR);
        });
    }

    /**
     * Updates only the status flag, like enableTrigger.
     */
    public void enableIndex(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getEnableIndexSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to enable index");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("EnableIndexSuccess").formatted(dbObject.getObjectName())));
                dbObject.setStatus(true);
                this.tvObjectTree.refresh();
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Sets the status to false after the dialect's disable SQL succeeds; the node stays.
     */
    public void disableIndex(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getDisableIndexSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to disable index");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DisableIndexSuccess").formatted(dbObject.getObjectName())));
                dbObject.setStatus(false);
                this.tvObjectTree.refresh();
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Removes the node after the dialect's drop index SQL succeeds.
     */
    public void dropIndex(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getDropIndexSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to drop index");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropIndexSuccess").formatted(dbObject.getObjectName())));
                tvObjectTree.getSelectionModel().clearSelection();
                treeItem.getParent().getChildren().remove(treeItem);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * The node is kept after uninstalling. Status and loaded are both cleared, and refresh redraws
     * the cell with those flags.
     */
    public void dropExtension(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getDropExtensionSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to uninstall extension");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropExtensionSuccess").formatted(dbObject.getObjectName())));
                dbObject.setStatus(false);
                dbObject.setLoaded(false);
                this.tvObjectTree.refresh();
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Inverse of dropExtension: both flags are set to true on success.
     */
    public void createExtension(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getCreateExtensionSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to install extension");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("CreateExtensionSuccess").formatted(dbObject.getObjectName())));
                dbObject.setStatus(true);
                dbObject.setLoaded(true);
                this.tvObjectTree.refresh();
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Disabling keeps the node and sets its status to false.
     */
    public void disableConstraint(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getDisableConstraintSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to disable constraint");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DisableConstraintSuccess").formatted(dbObject.getObjectName())));
                dbObject.setStatus(false);
                this.tvObjectTree.refresh();
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Enabling keeps the node and sets its status to true.
     */
    public void enableConstraint(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getEnableConstraintSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to enable constraint");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("EnableConstraintSuccess").formatted(dbObject.getObjectName())));
                dbObject.setStatus(true);
                this.tvObjectTree.refresh();
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Removes the event node after the dialect's drop SQL succeeds.
     */
    public void dropEvent(TreeItem<DbObject> treeItem) {
        DbObject dbObject = treeItem.getValue();
        CompletableFuture.runAsync(() -> {
            SqlWrapper sql = getDialect().getDropEventSql(dbObject);
            Result result = DesktopApp.client.execute(sessionId, sql);
            if (result.getCode() != 200) {
                log.warn("Failed to drop event");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            Platform.runLater(() -> {
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DropEventSuccess").formatted(dbObject.getObjectName())));
                tvObjectTree.getSelectionModel().clearSelection();
                treeItem.getParent().getChildren().remove(treeItem);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    @FXML
    public void onBtnRefreshClick(ActionEvent actionEvent) {
        // Re-reads the schema list, merges it into the combo and keeps the current selection.
        loadSchemas();
    }

    /**
     * Adds an object created elsewhere to its type folder when it belongs to the selected schema;
     * the schema is regularized with false before comparing. Only the first folder whose name
     * equals the type name is used, and a node with the same name and schema is not added twice.
     * New nodes go at the end, not in sorted position.
     */
    public void addObject(DbObject object) {
        if (!Objects.equals(getDialect().regularize(object.getSchemaName(), false), getCurrentSchema())) {
            return;
        }
        // 在正确的根分类下添加新项目
        TreeItem<DbObject> rootTreeItem = this.tvObjectTree.getRoot();
        for (TreeItem<DbObject> childTreeItem : rootTreeItem.getChildren()) {
            if (!Objects.equals(object.getObjectType().getTypeName(), childTreeItem.getValue().getObjectName())) {
                continue;
            }
            ObservableList<TreeItem<DbObject>> items = childTreeItem.getChildren();
            // Prevent duplicate nodes for the same object
            boolean exists = items.stream().anyMatch(ti -> Objects.equals(object.getObjectName(), ti.getValue().getObjectName()) && Objects.equals(object.getSchemaName(), ti.getValue().getSchemaName()));
            if (!exists) {
                items.addLast(new ObjectTreeItem(object));
            }
            // 找到了，不用再遍历了
            break;
        }
    }

    public void refresh() {
        this.tvObjectTree.refresh();
    }

    /**
     * Compares the raw schema name, without the regularize step that addObject uses. Within the
     * type folder the node is found by objectId. An unknown id is inserted at the top. A known one
     * gets the new name and comment and loses its children, so details load again when it is
     * reopened. Nothing happens when the type has no folder.
     */
    public void updateObjectItem(DbObject object) {
        if (!Objects.equals(object.getSchemaName(), getCurrentSchema())) {
            return;
        }
        // 在正确的根分类下查找和更新项目
        TreeItem<DbObject> rootTreeItem = this.tvObjectTree.getRoot();
        rootTreeItem.getChildren().stream()
                .filter(childTreeItem -> Objects.equals(object.getObjectType().getTypeName(), childTreeItem.getValue().getObjectName()))
                .findFirst()
                .ifPresent(folder -> {
                    // 通过objectId查找要更新的项目
                    TreeItem<DbObject> treeItem = folder.getChildren().stream()
                            .filter(item -> Objects.equals(object.getObjectId(), item.getValue().getObjectId()))
                            .findFirst()
                            .orElse(null);
                    if (treeItem == null) {
                        ObjectTreeItem objectTreeItem = new ObjectTreeItem(object);
                        folder.getChildren().addFirst(objectTreeItem);
                    } else {
                        treeItem.getValue().setObjectName(object.getObjectName());
                        treeItem.getValue().setComment(object.getComment());
                        treeItem.getChildren().clear();
                    }
                    // 触发UI更新
                    this.tvObjectTree.refresh();
                });
    }

    /**
     * Goes through getDatabase, so it throws IllegalStateException once the Database is gone.
     */
    public JdbcAdapter getDialect() {
        return getDatabase().getDialect();
    }

    /**
     * Entry point for opening a node. Types in the first list return at once without loading. The
     * Columns, Indexes, Constraints and Triggers folders also return early, because they are
     * filled when their table loads. Otherwise the node is marked busy and expanded, refreshed so
     * its cell redraws, and the matching loader runs. Each loader callback clears busy and
     * rebuilds the children on the FX thread.
     */
    public void loadChildObject(ObjectTreeItem item) {
        DbObject dbObject = item.getValue();
        if (dbObject.getObjectType() == ObjectType.COLUMN || dbObject.getObjectType() == ObjectType.FUNCTION ||
                dbObject.getObjectType() == ObjectType.PROCEDURE || dbObject.getObjectType() == ObjectType.PARTITION ||
                dbObject.getObjectType() == ObjectType.TRIGGER || dbObject.getObjectType() == ObjectType.SEQUENCE ||
                dbObject.getObjectType() == ObjectType.DBMS_JOB || dbObject.getObjectType() == ObjectType.SYNONYM ||
                dbObject.getObjectType() == ObjectType.DATABASE_LINK || dbObject.getObjectType() == ObjectType.DIRECTORY ||
                dbObject.getObjectType() == ObjectType.EXTENSION || dbObject.getObjectType() == ObjectType.SECRET ||
                dbObject.getObjectType() == ObjectType.ATTRIBUTE) {
            return;
        }
        if (dbObject.getObjectType() == ObjectType.FOLDER &&
                (dbObject.getObjectName().equals("Columns") || dbObject.getObjectName().equals("Indexes") ||
                        dbObject.getObjectName().equals("Constraints") || dbObject.getObjectName().equals("Triggers"))) {
            return;
        }
        item.setBusy(true);
        item.setExpanded(true);
        refresh();
        ObservableList<TreeItem<DbObject>> children = item.getChildren();
        switch (dbObject.getObjectType()) {
            case FOLDER -> {
                // The folder name has to map to an ObjectType; requireNonNull fails at once when
                // it does not.
                loadObjects(List.of(Objects.requireNonNull(ObjectType.fromTypeName(dbObject.getObjectName()))))
                        .thenAccept(list -> Platform.runLater(() -> {
                            item.setBusy(false);
                            // Children are rebuilt from the full sorted list. applyLocalFilter
                            // then trims them to the current tags, using the cache this load just
                            // filled.
                            children.clear();
                            list.stream().sorted(Comparator.comparing(DbObject::getObjectName)).forEach(object -> {
                                object.setObject(true);
                                children.add(new ObjectTreeItem(object));
                            });
                            // Signal the guide once the Table folder has loaded its children
                            if (dbObject.getObjectType() == ObjectType.FOLDER
                                    && "Table".equalsIgnoreCase(dbObject.getObjectName())
                                    && !children.isEmpty()) {
                                // The condition key contains the Database's identity hash, so each
                                // open database signals separately.
                                DesktopApp.guideService.signalCondition(
                                        "object-view-" + System.identityHashCode(getDatabase()),
                                        DesktopApp.guideCatalog, "tables-ready");
                            }
                            List<String> filterTags = tfObjectFilter.getTags().stream()
                                    .map(String::trim).map(String::toLowerCase)
                                    .filter(tag -> !tag.isEmpty()).toList();
                            applyLocalFilter(List.of(item), filterTags);
                        }));
            }
            // Builds the grouping folders in this order: Columns, Indexes when the dialect
            // supports them, Constraints, Triggers when supported, then Partitions and Child
            // Tables only when non-empty. Index and constraint entries get child nodes that are
            // bare DbColumn objects carrying only a name.
            case TABLE -> {
                loadTableDetail(dbObject)
                        .thenAccept(o -> Platform.runLater(() -> {
                            item.setBusy(false);
                            item.getChildren().clear();
                            TreeItem<DbObject> columns = new ObjectTreeItem(new DbObject(ObjectType.FOLDER, null, "Columns"));
                            for (DbColumn column : o.getColumns()) {
                                column.setObject(true);
                                columns.getChildren().add(new ObjectTreeItem(column));
                            }
                            item.getChildren().add(columns);
                            if (getDialect().indexSupported()) {
                                TreeItem<DbObject> indexes = new ObjectTreeItem(new DbObject(ObjectType.FOLDER, null, "Indexes"));
                                for (DbTable.Index i : o.getIndices()) {
                                    i.setObject(true);
                                    ObjectTreeItem index = new ObjectTreeItem(i);
                                    if (!i.getColumnNames().isEmpty()) {
                                        for (String name : i.getColumnNames()) {
                                            DbColumn column = new DbColumn();
                                            column.setObjectName(name);
                                            column.setObject(true);
                                            index.getChildren().add(new ObjectTreeItem(column));
                                        }
                                    }
                                    indexes.getChildren().add(index);
                                }
                                item.getChildren().add(indexes);
                            }
                            TreeItem<DbObject> constraints = new ObjectTreeItem(new DbObject(ObjectType.FOLDER, null, "Constraints"));
                            for (DbTable.Constraint cons : o.getConstraints()) {
                                cons.setObject(true);
                                ObjectTreeItem constraint = new ObjectTreeItem(cons);
                                if (!cons.getColumnNames().isEmpty()) {
                                    for (String name : cons.getColumnNames()) {
                                        DbColumn column = new DbColumn();
                                        column.setObjectName(name);
                                        column.setObject(true);
                                        constraint.getChildren().add(new ObjectTreeItem(column));
                                    }
                                }
                                constraints.getChildren().add(constraint);
                            }
                            item.getChildren().add(constraints);
                            if (getDialect().triggerSupported()) {
                                TreeItem<DbObject> triggers = new ObjectTreeItem(new DbObject(ObjectType.FOLDER, null, "Triggers"));
                                for (DbObject trigger : o.getTriggers()) {
                                    trigger.setObject(true);
                                    triggers.getChildren().add(new ObjectTreeItem(trigger));
                                }
                                item.getChildren().add(triggers);
                            }

                            if (!o.getPartitions().isEmpty()) {
                                TreeItem<DbObject> partitions = new ObjectTreeItem(new DbObject(ObjectType.FOLDER, null, "Partitions"));
                                // Partitions nest recursively: each one lists its subpartitions as
                                // children.
                                List<ObjectTreeItem> all = getTreeItemRecursive(o.getPartitions());
                                partitions.getChildren().addAll(all);
                                item.getChildren().add(partitions);
                            }

                            if (!o.getChildren().isEmpty()) {
                                TreeItem<DbObject> childTables = new ObjectTreeItem(new DbObject(ObjectType.FOLDER, null, "Child Tables"));
                                for (DbObject child : o.getChildren()) {
                                    child.setObject(true);
                                    childTables.getChildren().add(new ObjectTreeItem(child));
                                }
                                item.getChildren().add(childTables);
                            }
                            // Expanded again after the rebuild so the new folders are visible.
                            item.setExpanded(true);
                        }));
            }
            // The index's columns become name-only DbColumn children.
            case INDEX -> {
                loadIndexDetail(dbObject)
                        .thenAccept(o -> Platform.runLater(() -> {
                            item.setBusy(false);
                            item.getChildren().clear();
                            for (String name : o.getColumnNames()) {
                                DbColumn column = new DbColumn();
                                column.setObjectName(name);
                                column.setObject(true);
                                item.getChildren().add(new ObjectTreeItem(column));
                            }
                            item.setExpanded(true);
                        }));
            }
            // A view gets a single Columns folder.
            case VIEW -> {
                loadViewDetail(dbObject)
                        .thenAccept(o -> Platform.runLater(() -> {
                            item.setBusy(false);
                            item.getChildren().clear();
                            TreeItem<DbObject> columns = new ObjectTreeItem(new DbObject(ObjectType.FOLDER, null, "Columns"));
                            for (DbObject column : o.getColumns()) {
                                column.setObject(true);
                                columns.getChildren().add(new ObjectTreeItem(column));
                            }
                            item.getChildren().add(columns);
                            item.setExpanded(true);
                        }));
            }
            case CONSTRAINT -> {
                loadConstraintDetail(dbObject)
                        .thenAccept(o -> Platform.runLater(() -> {
                            item.setBusy(false);
                            item.getChildren().clear();
                            for (String name : o.getColumnNames()) {
                                DbColumn column = new DbColumn();
                                column.setObjectName(name);
                                column.setObject(true);
                                item.getChildren().add(new ObjectTreeItem(column));
                            }
                            item.setExpanded(true);
                        }));
            }
            // Each data file of the tablespace becomes a child node.
            case TABLESPACE -> {
                loadTablespaceDetail(dbObject)
                        .thenAccept(o -> Platform.runLater(() -> {
                            item.setBusy(false);
                            item.getChildren().clear();
                            for (DbTablespace.DbDataFile dbDataFile : o.getDataFiles()) {
                                dbDataFile.setObject(true);
                                item.getChildren().add(new ObjectTreeItem(dbDataFile));
                            }
                            item.setExpanded(true);
                        }));
            }
            // Each routine of the package becomes a child node.
            case PACKAGE -> {
                loadPackageDetail(dbObject)
                        .thenAccept(o -> Platform.runLater(() -> {
                            item.setBusy(false);
                            item.getChildren().clear();
                            for (DbPackage.DbRoutine dbRoutine : o.getRoutines()) {
                                dbRoutine.setObject(true);
                                item.getChildren().add(new ObjectTreeItem(dbRoutine));
                            }
                            item.setExpanded(true);
                        }));
            }
            // Each attribute of the type becomes a child node.
            case TYPE -> {
                loadTypeDetail(dbObject)
                        .thenAccept(o -> Platform.runLater(() -> {
                            item.setBusy(false);
                            item.getChildren().clear();
                            for (DbType.DbAttribute attr : o.getAttributes()) {
                                attr.setObject(true);
                                item.getChildren().add(new ObjectTreeItem(attr));
                            }
                            item.setExpanded(true);
                        }));
            }
            // Other types only log.
            default -> log.info("Not implemented yet");
        }
    }

    /**
     * True once the Tables folder is expanded with its children.
     */
    public boolean guideTablesReady() {
        // False while the tree has no root. Otherwise true when a top-level folder named Table,
        // ignoring case, is expanded and has at least one child.
        return tvObjectTree.getRoot() != null
                && tvObjectTree.getRoot().getChildren().stream()
                .filter(item -> item.getValue().getObjectType() == ObjectType.FOLDER)
                .filter(item -> "Table".equalsIgnoreCase(item.getValue().getObjectName()))
                .anyMatch(item -> item.isExpanded() && !item.getChildren().isEmpty());
    }

    /**
     * Expands the object-browser folder matching {@code type} and loads its items.
     */
    public CompletableFuture<ObjectTreeItem> expandFirstFolder(ObjectType type) {
        // The local future shadows the field, so this load is not cancelled by the debounce or a
        // schema reset. All the work runs through runLater, so it can be called from any thread,
        // and loadObjects reads the selection on the FX thread. If no folder's name equals the
        // type name, the future completes exceptionally. Otherwise the folder's children are
        // replaced by the full sorted list, ignoring filter tags, and the folder is returned.
        CompletableFuture<ObjectTreeItem> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            TreeItem<DbObject> candidate = tvObjectTree.getRoot().getChildren().stream()
                    .filter(item -> item.getValue().getObjectType() == ObjectType.FOLDER)
                    .filter(item -> type.getTypeName().equals(item.getValue().getObjectName()))
                    .findFirst().orElse(null);
            if (!(candidate instanceof ObjectTreeItem folder)) {
                future.completeExceptionally(new IllegalStateException("Object folder is unavailable"));
                return;
            }
            folder.setBusy(true);
            folder.setExpanded(true);
            loadObjects(List.of(type)).whenComplete((list, error) -> Platform.runLater(() -> {
                folder.setBusy(false);
                // An exception from loadObjects, such as a lost Database, is passed on. A failed
                // server request arrives as an empty list instead and empties the folder.
                if (error != null) {
                    future.completeExceptionally(error);
                    return;
                }
                folder.getChildren().setAll(list.stream()
                        .sorted(Comparator.comparing(DbObject::getObjectName))
                        .peek(object -> object.setObject(true))
                        .map(ObjectTreeItem::new)
                        .toList());
                refresh();
                future.complete(folder);
            }));
        });
        return future;
    }

    /**
     * Walks depth first and keeps server order. Example: P1 with SP1 and SP2, then P2, gives P1
     * holding SP1 and SP2, followed by P2. A null or empty subpartition list yields a leaf.
     */
    private List<ObjectTreeItem> getTreeItemRecursive(List<DbTable.Partition> partitions) {
        List<ObjectTreeItem> all = new ArrayList<>();
        for (DbTable.Partition dbObject : partitions) {
            dbObject.setObject(true);
            ObjectTreeItem item = new ObjectTreeItem(dbObject);
            if (dbObject.getSubPartitions() != null && !dbObject.getSubPartitions().isEmpty()) {
                List<ObjectTreeItem> sub = getTreeItemRecursive(dbObject.getSubPartitions());
                item.getChildren().addAll(sub);
            }
            all.add(item);
        }
        return all;
    }

    /**
     * Splits on runs of whitespace and drops empty pieces. For " emp  dept " the split gives an
     * empty first piece, then emp and dept, so the tags become [emp, dept]. Null or blank text
     * clears all tags. The result is then stored for the selected schema, or ignored when none is
     * selected.
     */
    public void setFilter(String text) {
        if (text == null || text.trim().isEmpty()) {
            tfObjectFilter.setTags(List.of());
        } else {
            List<String> list = Arrays.stream(text.split("\\s+")).filter(s -> !s.isEmpty()).toList();
            tfObjectFilter.setTags(list);
        }
        // Cache per schema (ignored when no schema is selected)
        cacheSchemaFilter(getCurrentSchemaObject());
    }

    /**
     * Joins the tags with single spaces, so setFilter(getFilter()) gives back the same tags as
     * long as none contains whitespace.
     */
    public String getFilter() {
        return String.join(" ", tfObjectFilter.getTags());
    }
}
