/*
 * A JavaFX panel that lets a user pick a schema, move database objects from it into an export
 * list, set DDL export options and hand the list to a background export task. The constructor
 * loads the FXML layout with this instance as both root and controller, so initialize runs inside
 * it; initialize wires bindings and cell factories and then fetches the schema list off the FX
 * thread. Choosing a schema runs loadObjects, which connects, reads the exportable objects and
 * last export times, fills the left table and then adds any preselected or restored objects to the
 * export list. The export list is shown sorted by dependency depth, and the export button copies
 * that sorted order into the task. busyProperty is the shared flag that disables the controls
 * during a server round trip, while getState, setState and restoreState save and reapply the
 * user's selections.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.dto.ObjectExportTask;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.Debounce;
import com.evdero.web.dialects.MariaDBAdapter;
import com.evdero.web.dialects.MySQLAdapter;
import com.evdero.web.dialects.OracleAdapter;
import com.evdero.web.dialects.PgAdapter;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.StringConverter;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.SearchableComboBox;
import org.controlsfx.control.textfield.CustomTextField;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * As a Recoverable, the panel hands out its selections through getState and takes a saved state
 * through setState, which is applied once the schema list has loaded.
 */
@Slf4j
public class ObjectExporter extends VBox implements Recoverable {
    /**
     * Connection settings passed to every connect call and to the export task; each server round
     * trip opens its own session from it and disconnects at the end.
     */
    private final DbCfg dbCfg;
    private final String sessionUser;
    private final Database database;
    /**
     * Schema to select once the schema list arrives, and again on reset; it is matched ignoring
     * case.
     */
    @Setter private String preSelectedSchema;
    /**
     * Objects added to the export list after the preselected schema loads; they are matched on
     * type, schema and name.
     */
    @Setter private DbObject[] preSelectedObjects;
    /**
     * True while a connect, load or schema-list round trip runs; most inputs bind their disable
     * state to it.
     */
    private final SimpleBooleanProperty busyProperty = new SimpleBooleanProperty(false);
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final ObservableList<DBSchema> dbSchemas = FXCollections.observableArrayList();
    /**
     * A SortedList with no comparator, so the combo box shows the schemas in the order the server
     * returned them.
     */
    private final SortedList<DBSchema> sortedItems = new SortedList<>(dbSchemas);
    /**
     * Rows of the left table: the loaded objects after the name and comment filter.
     */
    private final ObservableList<DbObject> schemaItems = FXCollections.observableArrayList();
    /**
     * The objects chosen for export, unsorted; the right table shows them through a
     * dependency-ordered SortedList.
     */
    private final ObservableList<DbObject> exportItems = FXCollections.observableArrayList();
    /**
     * Created lazily by getState or received through setState, then reused so that later saves
     * update the same object.
     */
    private ObjectExporterState objectExporterState;
    @FXML private SearchableComboBox<DBSchema> cbSchema;
    @FXML private TextField tfFile;
    @FXML private CustomTextField tfFilter;
    @FXML private Button btnObjectExport;
    @FXML private Button btnAdd;
    @FXML private Button btnRemove;
    @FXML private CheckBox cbWithIndex;
    @FXML private CheckBox cbWithTrigger;
    @FXML private CheckBox cbRestrictIndexSchema;
    @FXML private CheckBox cbWithCheck;
    @FXML private CheckBox cbWithComment;
    @FXML private CheckBox cbIgnorePartition;
    @FXML private CheckBox cbWithFk;
    @FXML private CheckBox cbWithSchema;
    @FXML private CheckBox cbWithStorage;
    @FXML private CheckBox cbWithEngine;
    @FXML private CheckBox cbWithCharset;
    @FXML private CheckBox cbRenamePk;
    @FXML private TextField tfPkNamePattern;
    @FXML private CheckBox cbRenameIndex;
    @FXML private TextField tfIndexNamePattern;
    @FXML private CheckBox cbRenameConstraint;
    @FXML private TextField tfConstraintNamePattern;
    @FXML private TableView<DbObject> tvObjects;
    @FXML private TableColumn<DbObject, FontIcon> tcChecked;
    @FXML private TableColumn<DbObject, String> tcObjectType;
    @FXML private TableColumn<DbObject, String> tcObjectName;
    @FXML private TableColumn<DbObject, String> tcComment;
    @FXML private TableColumn<DbObject, String> tcLastTime;
    @FXML private TableView<DbObject> tvObjectsExport;
    @FXML private TableColumn<DbObject, FontIcon> tcWarning;
    @FXML private TableColumn<DbObject, String> tcSchemaExport;
    @FXML private TableColumn<DbObject, String> tcObjectTypeExport;
    @FXML private TableColumn<DbObject, String> tcObjectNameExport;
    @FXML private TableColumn<DbObject, String> tcCommentExport;
    /**
     * Last export time per "schema.name" key for the loaded schema, read by the last-time column;
     * replaced on each load.
     */
    private final HashMap<String, Timestamp> cachedMap = new HashMap<>();
    /**
     * Every object of the selected schema before filtering; the filter always starts again from
     * this list.
     */
    private List<DbObject> objectList;
    private BreakableFuture<Void> future;
    /**
     * Schema whose objects were last requested; the selection listener compares by identity so
     * that selecting the same entry again does not reload.
     */
    private DBSchema lastSelectedSchema = null;
    private Debounce debounce;
    private File lastDirectory;
    /**
     * Saved "schema.TYPE.name" keys still waiting to be added; each key is removed once it
     * matches, so keys for other schemas stay for a later load.
     */
    private List<String> restoredObjectKeys;

    public ObjectExporter(DbCfg dbCfg, String sessionUser, Database database) {
        this.dbCfg = dbCfg;
        this.sessionUser = sessionUser;
        this.database = database;
        
        // Setting root and controller to this before load makes the FXML fill this VBox and inject
        // the @FXML fields here, and initialize is called during load.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("object-exporter.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            // A failed load is only logged, so the constructor returns a panel whose @FXML fields
            // are unset.
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        UIUtil.setupClearButtonField(tfFilter);
        
        // Binding instead of setting keeps these controls in step with every change of
        // busyProperty without explicit enable or disable calls.
        cbSchema.disableProperty().bind(busyProperty);
        tfFile.disableProperty().bind(busyProperty);
        tfFilter.disableProperty().bind(busyProperty);
        btnObjectExport.disableProperty().bind(busyProperty);
        btnAdd.disableProperty().bind(busyProperty);
        btnRemove.disableProperty().bind(busyProperty);
        
        tvObjects.disableProperty().bind(busyProperty);
        tvObjects.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Left table order: by ObjectType ordinal, then by object name, case-sensitive.
        SortedList<DbObject> list = new SortedList<>(schemaItems, (o1, o2) -> {
            if (o1.getObjectType().equals(o2.getObjectType())) {
                return o1.getObjectName().compareTo(o2.getObjectName());
            } else {
                return o1.getObjectType().ordinal() - o2.getObjectType().ordinal();
            }
        });
        tvObjects.setItems(list);
        tvObjectsExport.disableProperty().bind(busyProperty);
        tvObjectsExport.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Each export item's dependency depth, worked out once for each content of the export list.
        Map<DbObject, Integer> dependencyDepths = new HashMap<>();
        SortedList<DbObject> sortedExportItems = new SortedList<>(exportItems, (o1, o2) -> {
            // The export list is ordered so that an object comes after anything it depends on. An
            // object's depth is one more than that of the deepest export item it depends on, so it
            // sorts after all of them. For example, a view on table T that references table R is
            // placed below T, and T below R.
            int byDepth = Integer.compare(dependencyDepth(o1, dependencyDepths), dependencyDepth(o2, dependencyDepths));
            if (byDepth != 0) {
                return byDepth;
            }
            // At equal depths neither object depends on the other, unless the two are part of a
            // cycle, and the order falls back to the same rule as the schema list: object type
            // ordinal first, then name.
            if (o1.getObjectType().equals(o2.getObjectType())) {
                return o1.getObjectName().compareTo(o2.getObjectName());
            } else {
                return o1.getObjectType().ordinal() - o2.getObjectType().ordinal();
            }
        });
        tvObjectsExport.setItems(sortedExportItems);
        // An added or removed object changes the depths of the objects depending on it, which the
        // sorted list does not place again by itself, so the whole list is sorted again.
        exportItems.addListener((ListChangeListener<DbObject>) change -> {
            dependencyDepths.clear();
            Comparator<? super DbObject> comparator = sortedExportItems.getComparator();
            sortedExportItems.setComparator(null);
            sortedExportItems.setComparator(comparator);
        });
        
        tfFile.setOnMouseClicked(e -> selectFile());

        // Every node with the export-option style class is disabled while busy, in addition to the
        // bindings below.
        lookupAll(".export-option").forEach(node -> node.disableProperty().bind(busyProperty));
        // Each name pattern field is usable only while its rename box is ticked and nothing is
        // running.
        tfPkNamePattern.disableProperty().bind(cbRenamePk.selectedProperty().not().or(busyProperty));
        tfIndexNamePattern.disableProperty().bind(cbRenameIndex.selectedProperty().not().or(busyProperty));
        tfConstraintNamePattern.disableProperty().bind(cbRenameConstraint.selectedProperty().not().or(busyProperty));
        cbRestrictIndexSchema.disableProperty().bind(cbWithIndex.selectedProperty().not().or(busyProperty));
        
        // Options that do not apply to the connected dialect are hidden and, through
        // setManaged(false), take no layout space. Hidden boxes are still read into the export
        // options and the saved state.
        if (database.getDialect() instanceof MySQLAdapter || database.getDialect() instanceof MariaDBAdapter) {
            cbWithStorage.setVisible(false);
            cbWithStorage.setManaged(false);
            cbRestrictIndexSchema.setVisible(false);
            cbRestrictIndexSchema.setManaged(false);
        } else if (database.getDialect() instanceof OracleAdapter) {
            cbWithEngine.setVisible(false);
            cbWithEngine.setManaged(false);
            cbWithCharset.setVisible(false);
            cbWithCharset.setManaged(false);
        } else if (database.getDialect() instanceof PgAdapter) {
            cbWithStorage.setVisible(false);
            cbWithStorage.setManaged(false);
            cbWithEngine.setVisible(false);
            cbWithEngine.setManaged(false);
            cbWithCharset.setVisible(false);
            cbWithCharset.setManaged(false);
            cbRestrictIndexSchema.setVisible(false);
            cbRestrictIndexSchema.setManaged(false);
        }
        
        // One context menu is shared by both tables; each row sets the item visibility before
        // showing it, and show() records the row as owner node for the handlers.
        ContextMenu menu = new ContextMenu();
        MenuItem menuQueryData = new MenuItem(tr("Menu.queryData"));
        menuQueryData.setOnAction(e -> {
            // The owner node is the row passed to menu.show, which is how a handler finds the
            // clicked object.
            TableRow<DbObject> row = (TableRow<DbObject>) menu.getOwnerNode();
            if (row == null) { return; }
            DbObject selectedItem = row.getItem();
            // Query data applies only to tables and views, matching the visibility set when the
            // menu was opened.
            if (selectedItem.getObjectType() != ObjectType.TABLE && selectedItem.getObjectType() != ObjectType.VIEW) { return; }
            fireEvent(new DbObjectEvent(DbObjectEvent.QUERY_DATA, new DbObject[]{selectedItem}));
        });
        MenuItem menuProperty = new MenuItem(tr("Menu.property"));
        menuProperty.setOnAction(e -> {
            TableRow<DbObject> row = (TableRow<DbObject>) menu.getOwnerNode();
            if (row == null) { return; }
            DbObject selectedItem = row.getItem();
            if (selectedItem.getObjectType() != ObjectType.TABLE) { return; }
            fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_PROPERTY, new DbObject[]{selectedItem}));
        });
        MenuItem menuDefinition = new MenuItem(tr("Menu.definition"));
        menuDefinition.setOnAction(e -> {
            TableRow<DbObject> row = (TableRow<DbObject>) menu.getOwnerNode();
            if (row == null) { return; }
            DbObject selectedItem = row.getItem();
            fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, new DbObject[]{selectedItem}));
        });
        menu.getItems().addAll(menuQueryData, menuProperty, menuDefinition);
        tvObjects.setRowFactory(tableView -> {
            TableRow<DbObject> row = new TableRow<>();
            // Rows are reused for different items, so the style is set again on every item change:
            // grey text for objects whose status is false, default style otherwise.
            row.itemProperty().addListener((observable, oldValue, newValue) -> {
                DbObject value = newValue;
                if (value == null) {
                    return;
                }
                if (!value.isStatus()) {
                    row.lookupAll(".table-cell").forEach(node -> node.setStyle("-fx-text-fill: #D3D3D3"));
                } else {
                    row.lookupAll(".table-cell").forEach(node -> node.setStyle(""));
                }
            });
            row.setOnContextMenuRequested(e -> {
                // Empty filler rows below the data open no menu.
                if (row.isEmpty()) { return; }
                DbObject selectedItem = row.getItem();
                if (selectedItem.getObjectType() == ObjectType.TABLE) {
                    menuQueryData.setVisible(true);
                    menuProperty.setVisible(true);
                } else if (selectedItem.getObjectType() == ObjectType.VIEW) {
                    menuQueryData.setVisible(true);
                    menuProperty.setVisible(false);
                } else {
                    menuQueryData.setVisible(false);
                    menuProperty.setVisible(false);
                }
                menu.show(row, e.getScreenX(), e.getScreenY());
            });
            return row;
        });
        // The check mark shows when the export list holds an object with the same schema and name;
        // type is not compared. A null value leaves the cell empty. onBtnAddClick and
        // onBtnRemoveClick call refresh on this table so the marks follow the export list.
        tcChecked.setCellValueFactory(features -> {
            DbObject value = features.getValue();
            Optional<DbObject> first = tvObjectsExport.getItems().stream().filter(o -> o.getSchemaName().equals(value.getSchemaName()) && o.getObjectName().equals(value.getObjectName())).findFirst();
            if (first.isPresent()) {
                FontIcon fontIcon = Icons.of(MaterialDesignC.CHECK_CIRCLE);
                return new ReadOnlyObjectWrapper<>(fontIcon);
            }
            return null;
        });
        tcObjectType.setCellValueFactory(new PropertyValueFactory<>("objectType"));
        tcObjectName.setCellValueFactory(new PropertyValueFactory<>("objectName"));
        tcComment.setCellValueFactory(new PropertyValueFactory<>("comment"));
        // Looks up the last export time by "schema.name" and formats it as year-month-day
        // hour:minute:second; objects never exported get an empty cell.
        tcLastTime.setCellValueFactory(features -> {
            DbObject value = features.getValue();
            String key = value.getSchemaName() + "." + value.getObjectName();
            Timestamp lastTime = cachedMap.get(key);
            if (lastTime == null) {
                return new ReadOnlyObjectWrapper<>(null);
            } else {
                return new ReadOnlyObjectWrapper<>(sdf.format(lastTime));
            }
        });
        
        tvObjectsExport.setRowFactory(tableView -> {
            TableRow<DbObject> row = new TableRow<>();
            row.itemProperty().addListener((observable, oldValue, newValue) -> {
                DbObject value = newValue;
                if (value == null) {
                    return;
                }
                if (!value.isStatus()) {
                    row.lookupAll(".table-cell").forEach(node -> node.setStyle("-fx-text-fill: #D3D3D3"));
                } else {
                    row.lookupAll(".table-cell").forEach(node -> node.setStyle(""));
                }
            });
            row.setOnContextMenuRequested(e -> {
                if (row.isEmpty()) { return; }
                DbObject selectedItem = row.getItem();
                if (selectedItem.getObjectType() == ObjectType.TABLE) {
                    menuQueryData.setVisible(true);
                    menuProperty.setVisible(true);
                } else if (selectedItem.getObjectType() == ObjectType.VIEW) {
                    menuQueryData.setVisible(true);
                    menuProperty.setVisible(false);
                } else {
                    menuQueryData.setVisible(false);
                    menuProperty.setVisible(false);
                }
                menu.show(row, e.getScreenX(), e.getScreenY());
            });
            return row;
        });
        // Shows an alert icon when any dependency of the object is missing from the export list,
        // matched on schema and name. The tooltip lists each missing dependency as "schema.name"
        // on its own line; with no dependencies, or all present, the cell is empty.
        tcWarning.setCellValueFactory(features -> {
            DbObject value = features.getValue();
            List<DbObject> dependencies = value.getDependencies();
            if (dependencies.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (DbObject dependency : dependencies) {
                if (exportItems.stream().noneMatch(o -> o.getSchemaName().equals(dependency.getSchemaName()) && o.getObjectName().equals(dependency.getObjectName()))) {
                    sb.append(dependency.getSchemaName()).append(".").append(dependency.getObjectName()).append("\n");
                }
            }
            if (sb.isEmpty()) {
                return null;
            }
            FontIcon fontIcon = Icons.of(MaterialDesignA.ALERT_CIRCLE);
            fontIcon.getStyleClass().add("missing-warning");
            Tooltip tooltip = new Tooltip();
            tooltip.setText(sb.toString());
            Tooltip.install(fontIcon, tooltip);
            return new ReadOnlyObjectWrapper<>(fontIcon);
        });
        tcSchemaExport.setCellValueFactory(new PropertyValueFactory<>("schemaName"));
        tcObjectTypeExport.setCellValueFactory(new PropertyValueFactory<>("objectType"));
        tcObjectNameExport.setCellValueFactory(new PropertyValueFactory<>("objectName"));
        tcCommentExport.setCellValueFactory(new PropertyValueFactory<>("comment"));

        // The combo box shows schema names; fromString maps typed text back to a loaded schema by
        // exact, case-sensitive name, or to null when none matches.
        cbSchema.setConverter(new StringConverter<DBSchema>() {
            @Override
            public String toString(DBSchema object) {
                if (object == null) {
                    return "";
                }
                return object.getSchemaName();
            }

            @Override
            public DBSchema fromString(String string) {
                return cbSchema.getItems().stream().filter(e -> e.getSchemaName().equals(string))
                        .findFirst().orElse(null);
            }
        });
        // Runs one second after the last keystroke. It filters objectList case-insensitively on
        // object name or comment, and a null comment counts as empty; for example "ord" keeps
        // ORDERS and any object whose comment contains "Order". Empty text shows the whole list
        // again.
        debounce = new Debounce(Duration.seconds(1), () -> {
            String text = tfFilter.getText();
            List<DbObject> filteredList = objectList.stream()
                    .filter(e -> {
                        if (text == null || text.isEmpty()) {
                            return true;
                        }
                        String comment = e.getComment() == null ? "" : e.getComment();
                        return e.getObjectName().toUpperCase().contains(text.toUpperCase()) || comment.toUpperCase().contains(text.toUpperCase());
                    }).toList();
            schemaItems.setAll(filteredList);
        });
        tfFilter.textProperty().addListener((observable, oldValue, newValue) -> debounce.call());
        // Half-second delay so that quickly changing the schema selection starts only one load.
        Debounce debounceRefresh = new Debounce(Duration.seconds(0.5), this::loadObjects);

        busyProperty.set(true);
        // Off the FX thread: connect, read the schema list, disconnect. A non-200 connect result
        // yields a null token, and the later stages then do nothing.
        CompletableFuture.supplyAsync(() -> {
            Result connectResult = DesktopApp.client.connect(dbCfg);
            if (connectResult.getCode() != 200) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, connectResult.getMsg())));
                return null;
            }
            return (String) connectResult.getData();
        }, ThreadPoolUtil.EXECUTOR).thenApply(token -> {
            if (token == null) { return null; }
            Result schemaList = DesktopApp.client.getSchemaList(token);
            if (schemaList.getCode() != 200) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, schemaList.getMsg())));
                // The token is still returned after a failed schema request so that the next stage
                // disconnects the session.
                return token;
            }
            List<DBSchema> dbSchemas = (List<DBSchema>) schemaList.getData();
            this.dbSchemas.addAll(dbSchemas);
            return token;
        }).thenAccept(token -> {
            if (token == null) { return; }
            DesktopApp.client.disconnect(token, true, null);
        }).whenComplete((v, e) -> {
            busyProperty.set(false);
            Platform.runLater(() -> {
                // The combo box gets its items only here, once the schema request has finished.
                this.cbSchema.setItems(sortedItems);
                this.cbSchema.getItems().stream()
                        .filter(s -> s.getSchemaName().equalsIgnoreCase(this.preSelectedSchema))
                        .findFirst().ifPresent(schema -> {
                            this.cbSchema.getSelectionModel().select(schema);
                            // lastSelectedSchema is set before the listener below exists, so this
                            // selection loads the objects exactly once, with the preselected
                            // objects, instead of also firing the debounced reload.
                            this.lastSelectedSchema = schema;
                            loadObjects(this.preSelectedObjects);
                        });
                this.cbSchema.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                    DBSchema selectedItem = newValue;
                    // A reload is requested only for a non-null schema that differs from the last
                    // one.
                    if (selectedItem != null && lastSelectedSchema != selectedItem) {
                        lastSelectedSchema = selectedItem;
                        debounceRefresh.call();
                    }
                });

                // restore state
                restoreState();
            });
        });
    }

    /**
     * dbObjects are objects to add to the export list once loading ends; with none given, the load
     * only refreshes the left table. Nothing happens without a selected schema.
     */
    private void loadObjects(DbObject... dbObjects) {
        // The schema is read on the calling thread and captured, so later selection changes do not
        // alter this request.
        DBSchema dbSchema = cbSchema.getSelectionModel().getSelectedItem();
        if (dbSchema == null) { return; }
        busyProperty.set(true);
        CompletableFuture.supplyAsync(() -> {
            Result connectResult = DesktopApp.client.connect(dbCfg);
            if (connectResult.getCode() != 200) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, connectResult.getMsg())));
                return null;
            }
            return (String) connectResult.getData();
        }, ThreadPoolUtil.EXECUTOR).thenApply(token -> {
            if (token == null) { return null; }
            // A failed object request still returns the token so that the session is disconnected.
            Result ret = DesktopApp.client.getExportableObjects(token, dbSchema.getSchemaName());
            if (ret.getCode() != 200) {
                log.error("Failed to get object list");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, ret.getMsg())));
                return token;
            }
            // objectList is replaced here, before the FX-thread update, so the filter debounce
            // already works on the new schema's objects.
            objectList = (List<DbObject>) ret.getData();
            if (objectList == null) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.WARN, tr("FailedToLoadData").formatted("NullPointerException"))));
                return token;
            }
            List<DbObject> loadedList = objectList;
            Result lastExportTime = DesktopApp.client.getLastExportTime(dbCfg, dbSchema.getSchemaName(), "0");
            // All table and cache changes are posted to the FX thread; loadedList holds the list
            // read here for that posted update.
            Platform.runLater(() -> {
                cachedMap.clear();
                if (lastExportTime.getCode() == 200) {
                    // On a failed time request the cache stays empty and the time column is blank.
                    cachedMap.putAll((Map<String, Timestamp>) lastExportTime.getData());
                }
                schemaItems.clear();
                // schemaItems now holds the full unfiltered list, so every matched object below is
                // a row that can be selected.
                schemaItems.addAll(loadedList);
                // Preselected objects are matched on type, schema and name, selected in the left
                // table and then moved over by addSelectedObjects.
                if (dbObjects != null && dbObjects.length > 0) {
                    objectList.forEach(e -> {
                        Optional<DbObject> first = Arrays.stream(dbObjects).filter(ee -> ee.getObjectType().equals(e.getObjectType()) && ee.getSchemaName().equals(e.getSchemaName()) && ee.getObjectName().equals(e.getObjectName())).findFirst();
                        if (first.isPresent()) {
                            tvObjects.getSelectionModel().select(e);
                        }
                    });
                    addSelectedObjects();
                }
                // Saved export items from a restored state are matched on their saved
                // "schema.TYPE.name" keys and added once their schema has been loaded.
                if (restoredObjectKeys != null && !restoredObjectKeys.isEmpty()) {
                    objectList.forEach(e -> {
                        // remove returns true only for a key still pending and drops it, so each
                        // saved object is added at most once across loads.
                        if (restoredObjectKeys.remove(e.getSchemaName() + "." + e.getObjectType() + "." + e.getObjectName())) {
                            tvObjects.getSelectionModel().select(e);
                        }
                    });
                    addSelectedObjects();
                }
                // The filter text is cleared because the table was just filled unfiltered;
                // clearing it also runs the filter debounce, which sets the full list again.
                if (!tfFilter.getText().isEmpty()) {
                    tfFilter.setText("");
                }
            });
            return token;
        }).thenAccept(token -> {
            if (token == null) { return; }
            DesktopApp.client.disconnect(token, true, null);
        }).whenComplete((v, e) -> {
            busyProperty.set(false);
        });
    }

    @FXML
    public void onBtnExportClick(ActionEvent actionEvent) {
        if (future != null && busyProperty.get()) {
            future.cancel(true);
            return;
        }

        // Without a target path the save dialog opens first, and cancelling it stops the export.
        if (tfFile.getText().isEmpty()) {
            if (!selectFile()) {
                return;
            }
        }
        if (exportItems.isEmpty()) {
            fireEvent(new MessageEvent(MessageEvent.WARN, tr("NoObjectSelected")));
            return;
        }
        
        // Objects whose status is false need an OK on a modal confirmation before the export goes
        // on.
        long invalidCount = exportItems.stream().filter(e -> !e.isStatus()).count();
        if (invalidCount > 0) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(tr("Export.object"));
            alert.setHeaderText(null);
            alert.setContentText(tr("InvalidObjectSelected"));
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.APPLICATION_MODAL);
            Optional<ButtonType> ret = alert.showAndWait();
            if (ret.isEmpty() || ret.get() != ButtonType.OK) {
                return;
            }
        }
        this.btnObjectExport.disableProperty().unbind();

        // Every option box is copied, hidden ones included, so options hidden for a dialect pass
        // their current ticked state.
        ObjectOption option = new ObjectOption();
        option.setWithIndex(this.cbWithIndex.isSelected());
        option.setWithTrigger(this.cbWithTrigger.isSelected());
        option.setRestrictIndexSchema(this.cbRestrictIndexSchema.isSelected());
        option.setWithCheck(this.cbWithCheck.isSelected());
        option.setWithComment(this.cbWithComment.isSelected());
        option.setIgnorePartition(this.cbIgnorePartition.isSelected());
        option.setWithFk(this.cbWithFk.isSelected());
        option.setWithSchema(this.cbWithSchema.isSelected());
        option.setWithStorage(this.cbWithStorage.isSelected());
        option.setWithEngine(this.cbWithEngine.isSelected());
        option.setWithCharset(this.cbWithCharset.isSelected());
        option.setRenamePk(this.cbRenamePk.isSelected());
        option.setPkNamePattern(this.tfPkNamePattern.getText());
        // A rename box that is ticked needs a non-empty pattern; each check stops the export with
        // an error alert before any task is made.
        if (option.isRenamePk() && option.getPkNamePattern().isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(tr("Export.object"));
            alert.setHeaderText(null);
            alert.setContentText(tr("PkNamePatternRequired"));
            alert.showAndWait();
            return;
        }
        option.setRenameIndex(this.cbRenameIndex.isSelected());
        option.setIndexNamePattern(this.tfIndexNamePattern.getText());
        if (option.isRenameIndex() && option.getIndexNamePattern().isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(tr("Export.object"));
            alert.setHeaderText(null);
            alert.setContentText(tr("IndexNamePatternRequired"));
            alert.showAndWait();
            return;
        }
        option.setRenameConstraint(this.cbRenameConstraint.isSelected());
        option.setConstraintNamePattern(this.tfConstraintNamePattern.getText());
        if (option.isRenameConstraint() && option.getConstraintNamePattern().isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(tr("Export.object"));
            alert.setHeaderText(null);
            alert.setContentText(tr("ConstraintNamePatternRequired"));
            alert.showAndWait();
            return;
        }

        // The rows are copied from the right table's sorted view, so the task receives objects in
        // dependency order, each after the export items it depends on.
        List<DbObject> objects = new ArrayList<>(this.tvObjectsExport.getItems());
        ObjectExportTask task = new ObjectExportTask(dbCfg, objects, this.tfFile.getText(), option, sessionUser);
        // The task is registered in the task view before it starts, then the main window switches
        // to that view on a later FX pulse.
        DesktopApp.mainWindow.getTaskView().addTask(task);
        task.start();

        Platform.runLater(DesktopApp.mainWindow::switchToTaskView);
    }

    @FXML
    public void onBtnAddClick(ActionEvent actionEvent) {
        addSelectedObjects();
    }

    private void addSelectedObjects() {
        // Only selected objects not yet in the export list are taken, matched on schema and name;
        // type is not compared. Adding them fires the list listener, which sorts the right table
        // again.
        List<DbObject> list = this.tvObjects.getSelectionModel().getSelectedItems().stream().filter(e -> exportItems.stream().noneMatch(e2 -> e2.getSchemaName().equals(e.getSchemaName()) && e2.getObjectName().equals(e.getObjectName()))).toList();
        if (list.isEmpty()) { return; }
        exportItems.addAll(list);
        this.tvObjects.refresh();

        // The first missing dependency found shows one non-blocking warning and ends the check, so
        // the user sees at most one alert per add. The objects stay added.
        for (DbObject item : list) {
            if (item.getDependencies().isEmpty()) { continue; }
            for (DbObject dependency : item.getDependencies()) {
                Optional<DbObject> first = this.exportItems.stream().filter(e -> e.getSchemaName().equals(dependency.getSchemaName()) && e.getObjectName().equals(dependency.getObjectName())).findFirst();
                if (first.isEmpty()) {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle(tr("Export.object"));
                    alert.setHeaderText(null);
                    alert.setContentText(tr("MissingDependency"));
                    alert.initOwner(getScene().getWindow());
                    alert.initModality(Modality.WINDOW_MODAL);
                    alert.show();
                    return;
                }
            }
        }
    }

    /**
     * Returns 0 for an object that depends on no export item, else one more than the largest depth
     * of the export items it depends on, and keeps each result in depths. A dependency matches an
     * export item on schema and object name only. An object met again through a cycle of
     * dependencies, while its own depth is still being worked out, counts 0 there.
     */
    private int dependencyDepth(DbObject object, Map<DbObject, Integer> depths) {
        // depths holds results already worked out; the list listener clears it whenever the export
        // list changes.
        Integer known = depths.get(object);
        if (known != null) {
            return known;
        }
        // Storing 0 before the recursion ends a dependency cycle: the object met again returns 0
        // instead of recursing without end. For example with A depending on B and B on A, working
        // out A sees B, B sees A at 0, so B is 1 and A is 2.
        depths.put(object, 0);
        int depth = 0;
        // Each call scans the whole export list, and every export item the object depends on
        // raises the depth to at least that item's depth plus one. With R at 0 and T depending on
        // R, T is 1; a view on T is then 2.
        for (DbObject item : exportItems) {
            if (object.getDependencies().stream().anyMatch(e -> e.getSchemaName().equals(item.getSchemaName()) && e.getObjectName().equals(item.getObjectName()))) {
                depth = Math.max(depth, dependencyDepth(item, depths) + 1);
            }
        }
        depths.put(object, depth);
        return depth;
    }

    @FXML
    public void onBtnRemoveClick(ActionEvent actionEvent) {
        // The selected rows are the same objects held in exportItems, so removeAll drops them from
        // the source list and the sorted view follows. The left table is refreshed so its check
        // marks go away.
        ObservableList<DbObject> items = this.tvObjectsExport.getSelectionModel().getSelectedItems();
        exportItems.removeAll(items);
        this.tvObjects.refresh();
    }

    /**
     * Returns true only when a file was chosen. The chosen file's folder becomes the start folder
     * for the next dialog; offered filters are .sql and all files.
     */
    private boolean selectFile() {
        Stage stage = (Stage) (getScene().getWindow());
        FileDialog dialog = new FileDialog();
        dialog.setTitle(tr("Menu.saveFile"));
        dialog.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(tr("File.type.sql"), "*.sql"),
                new FileChooser.ExtensionFilter(tr("File.type.all"), "*.*")
        );
        if (lastDirectory != null) {
            dialog.setInitialDirectory(lastDirectory);
        }
        File file = dialog.showSaveDialog(stage);
        if (file == null) {
            return false;
        }
        lastDirectory = file.getParentFile();
        this.tfFile.setText(file.getAbsolutePath());
        return true;
    }

    /**
     * While busy, the alert only informs and the reset is skipped whatever button is pressed.
     */
    public void reset() {
        if (busyProperty.get()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(tr("Export.object"));
            alert.setHeaderText(null);
            alert.setContentText(tr("ComponentBusy"));
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.WINDOW_MODAL);
            alert.showAndWait();
            return;
        }

        // Selects the preselected schema again and reloads it with the preselected objects. The
        // export list is not cleared, and objects already in it are not added twice.
        this.sortedItems.stream().filter(e -> e.getSchemaName().equalsIgnoreCase(this.preSelectedSchema)).findFirst().ifPresent(schema -> {
            this.cbSchema.getSelectionModel().select(schema);
            lastSelectedSchema = schema;
            loadObjects(this.preSelectedObjects);
        });
    }

    public SimpleBooleanProperty busyProperty() {
        return busyProperty;
    }

    /**
     * Returns false only when the panel is busy and the user does not confirm with OK; otherwise
     * the caller may close the panel.
     */
    public boolean close() {
        if (busyProperty.get()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(tr("Export.object"));
            alert.setHeaderText(null);
            alert.setContentText(tr("Export.busy"));
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.WINDOW_MODAL);
            Optional<ButtonType> ret = alert.showAndWait();
            if (ret.isEmpty() || ret.get() != ButtonType.OK) {
                return false;
            }
            if (future != null) {
                future.cancel(true);
            }
        }
        return true;
    }

    @Override
    public State getState() {
        if (objectExporterState == null) {
            objectExporterState = new ObjectExporterState();
            objectExporterState.setTypeName(this.getClass().getSimpleName());
        }
        
        // With no schema selected the previously saved schema name is kept.
        if (cbSchema.getSelectionModel().getSelectedItem() != null) {
            objectExporterState.setSelectedSchema(cbSchema.getSelectionModel().getSelectedItem().getSchemaName());
        }
        objectExporterState.setFilePath(tfFile.getText());
        
        List<String> selectedObjects = new ArrayList<>();
        // Keys are built as "schema.TYPE.name", the same form that loadObjects matches restored
        // keys against; items are read in the sorted order of the right table.
        for (DbObject obj : tvObjectsExport.getItems()) {
            selectedObjects.add(obj.getSchemaName() + "." + obj.getObjectType() + "." + obj.getObjectName());
        }
        objectExporterState.setSelectedObjects(selectedObjects);
        
        objectExporterState.setWithIndex(cbWithIndex.isSelected());
        objectExporterState.setWithTrigger(cbWithTrigger.isSelected());
        objectExporterState.setRestrictIndexSchema(cbRestrictIndexSchema.isSelected());
        objectExporterState.setWithCheck(cbWithCheck.isSelected());
        objectExporterState.setWithComment(cbWithComment.isSelected());
        objectExporterState.setIgnorePartition(cbIgnorePartition.isSelected());
        objectExporterState.setWithFk(cbWithFk.isSelected());
        objectExporterState.setWithSchema(cbWithSchema.isSelected());
        objectExporterState.setWithStorage(cbWithStorage.isSelected());
        objectExporterState.setWithEngine(cbWithEngine.isSelected());
        objectExporterState.setWithCharset(cbWithCharset.isSelected());
        objectExporterState.setRenamePk(cbRenamePk.isSelected());
        objectExporterState.setPkNamePattern(tfPkNamePattern.getText());
        objectExporterState.setRenameIndex(cbRenameIndex.isSelected());
        objectExporterState.setIndexNamePattern(tfIndexNamePattern.getText());
        objectExporterState.setRenameConstraint(cbRenameConstraint.isSelected());
        objectExporterState.setConstraintNamePattern(tfConstraintNamePattern.getText());
        
        return objectExporterState;
    }
    @Override
    public void setState(State state) {
        // Only stores the state; it is applied by restoreState when the schema list has loaded, so
        // a state set after that point is not applied to the controls.
        this.objectExporterState = (ObjectExporterState) state;
    }
    
    /**
     * Restore the state of this component from the saved state
     */
    private void restoreState() {
        // Nothing is restored when no state was set.
        if (objectExporterState == null) return;
        
        Platform.runLater(() -> {
            if (objectExporterState.getFilePath() != null) {
                tfFile.setText(objectExporterState.getFilePath());
            }
            
            if (objectExporterState.getSelectedObjects() != null) {
                // The keys are set before the schema is selected so that the load which follows,
                // whether the debounced reload or a preselected load still running, can match
                // them.
                restoredObjectKeys = new ArrayList<>(objectExporterState.getSelectedObjects());
            }
            if (objectExporterState.getSelectedSchema() != null) {
                // Selecting the saved schema fires the selection listener, which schedules the
                // debounced load of its objects unless it is the schema already loaded. A saved
                // schema that no longer exists leaves the selection unchanged.
                cbSchema.getItems().stream()
                    .filter(s -> s.getSchemaName().equalsIgnoreCase(objectExporterState.getSelectedSchema()))
                    .findFirst()
                    .ifPresent(cbSchema.getSelectionModel()::select);
            }
            
            // Setting the boxes also updates the bound disable state of the pattern fields and of
            // the restrict-index box.
            cbWithIndex.setSelected(objectExporterState.isWithIndex());
            cbWithTrigger.setSelected(objectExporterState.isWithTrigger());
            cbRestrictIndexSchema.setSelected(objectExporterState.isRestrictIndexSchema());
            cbWithCheck.setSelected(objectExporterState.isWithCheck());
            cbWithComment.setSelected(objectExporterState.isWithComment());
            cbIgnorePartition.setSelected(objectExporterState.isIgnorePartition());
            cbWithFk.setSelected(objectExporterState.isWithFk());
            cbWithSchema.setSelected(objectExporterState.isWithSchema());
            cbWithStorage.setSelected(objectExporterState.isWithStorage());
            cbWithEngine.setSelected(objectExporterState.isWithEngine());
            cbWithCharset.setSelected(objectExporterState.isWithCharset());
            cbRenamePk.setSelected(objectExporterState.isRenamePk());
            tfPkNamePattern.setText(objectExporterState.getPkNamePattern());
            cbRenameIndex.setSelected(objectExporterState.isRenameIndex());
            tfIndexNamePattern.setText(objectExporterState.getIndexNamePattern());
            cbRenameConstraint.setSelected(objectExporterState.isRenameConstraint());
            tfConstraintNamePattern.setText(objectExporterState.getConstraintNamePattern());
        });
    }
}
