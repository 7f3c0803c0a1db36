/*
 * Builds a JavaFX panel that lists the database objects of one connection, lets the user pick a
 * schema, filters the list by name or comment, and raises events from a row context menu. The
 * constructor loads the FXML with this node as root and controller, so the loader calls
 * initialize, which wires up the controls and starts loading the schema list in the background.
 * Each background load connects, runs one query, then disconnects, and busyProperty disables the
 * controls until it finishes. objectList holds the last full result; objectItems holds the
 * filtered subset that the table shows. getState and setState carry the selected schema name
 * across restores.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbObject;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.Debounce;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.Duration;
import javafx.util.StringConverter;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.SearchableComboBox;
import org.controlsfx.control.textfield.CustomTextField;

@Slf4j
public class ObjectBrowser extends VBox implements Recoverable {
    /**
     * Connection settings passed to every connect call, so each load opens its own fresh session.
     */
    private final DbCfg dbCfg;
    private final Database database;
    /**
     * Matched case-insensitively against the schema names once the schema list has loaded; it is
     * read only at that moment, so it must be set before then to have any effect.
     */
    @Setter
    private String preSelectedSchema;
    /**
     * Compared by reference so that selecting the same schema object again does not reload the
     * objects.
     */
    private DBSchema lastSelectedSchema = null;

    /**
     * True while a background load runs; disables the combo box, filter and table, and makes close
     * ask for confirmation.
     */
    private final SimpleBooleanProperty busyProperty = new SimpleBooleanProperty(false);

    private final ObservableList<DBSchema> dbSchemas = FXCollections.observableArrayList();
    /**
     * Has no comparator, so it keeps the source order. It is attached to the combo box only in the
     * last step of schema loading, so the executor thread fills dbSchemas before any control
     * observes it.
     */
    private final SortedList<DBSchema> sortedItems = new SortedList<>(dbSchemas);

    private final ObservableList<DbObject> objectItems = FXCollections.observableArrayList();

    /**
     * Created lazily by getState or replaced by setState; null until one of them runs.
     */
    private Recoverable.ObjectBrowserState objectBrowserState;

    @FXML
    private SearchableComboBox<DBSchema> cbSchema;
    @FXML
    private CustomTextField tfFilter;
    @FXML
    private TableView<DbObject> tvObjects;
    @FXML
    private TableColumn<DbObject, String> tcSchema;
    @FXML
    private TableColumn<DbObject, String> tcObjectType;
    @FXML
    private TableColumn<DbObject, String> tcObjectName;
    @FXML
    private TableColumn<DbObject, String> tcComment;

    /**
     * Full object list from the last successful load; the filter always starts from this list, not
     * from the currently shown items.
     */
    private List<DbObject> objectList;
    private Debounce debounce;

    /**
     * An IOException from the loader is only logged, which leaves the FXML fields null.
     */
    public ObjectBrowser(DbCfg dbCfg, Database database) {
        this.dbCfg = dbCfg;
        this.database = database;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("object-browser.fxml"),
                ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        UIUtil.setupClearButtonField(tfFilter);

        cbSchema.disableProperty().bind(busyProperty);
        tfFilter.disableProperty().bind(busyProperty);
        tvObjects.disableProperty().bind(busyProperty);

        // Rows are shown sorted by schema name, then by type in enum declaration order, then by
        // name; because the SortedList wraps objectItems, every setAll or addAll is re-sorted
        // automatically.
        tvObjects.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        SortedList<DbObject> sortedList = new SortedList<>(objectItems,
                Comparator.comparing(DbObject::getSchemaName)
                        .thenComparing(DbObject::getObjectType)
                        .thenComparing(DbObject::getObjectName));
        tvObjects.setItems(sortedList);

        // One context menu is shared by all rows; each handler finds its row through getOwnerNode,
        // which is set when the row calls menu.show.
        final ContextMenu menu = new ContextMenu();
        final MenuItem queryItem = new MenuItem(ResourceBundleHolder.tr("Menu.queryData"));
        queryItem.setOnAction(event -> {
            TableRow owner = (TableRow) menu.getOwnerNode();
            if (owner == null) {
                return;
            }

            DbObject dbObject = (DbObject) owner.getItem();
            // Repeats the visibility rule from the row handler: only tables and views can be
            // queried.
            if (dbObject.getObjectType() != ObjectType.TABLE && dbObject.getObjectType() != ObjectType.VIEW) {
                return;
            }

            // The event is fired from this node and bubbles up to whichever parent handles
            // DbObjectEvent.
            fireEvent(new DbObjectEvent(DbObjectEvent.QUERY_DATA, new DbObject[]{dbObject}));
        });
        final MenuItem propertyItem = new MenuItem(ResourceBundleHolder.tr("Menu.property"));
        propertyItem.setOnAction(event -> {
            TableRow owner = (TableRow) menu.getOwnerNode();
            if (owner == null) {
                return;
            }

            DbObject dbObject = (DbObject) owner.getItem();
            if (dbObject.getObjectType() != ObjectType.TABLE) {
                return;
            }

            fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_PROPERTY, new DbObject[]{dbObject}));
        });
        final MenuItem definitionItem = new MenuItem(ResourceBundleHolder.tr("Menu.definition"));
        definitionItem.setOnAction(event -> {
            TableRow owner = (TableRow) menu.getOwnerNode();
            if (owner == null) {
                return;
            }

            DbObject dbObject = (DbObject) owner.getItem();
            fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, new DbObject[]{dbObject}));
        });

        menu.getItems().addAll(queryItem, propertyItem, definitionItem);

        tvObjects.setRowFactory(tv -> {
            TableRow<DbObject> row = new TableRow<>();
            // Rows are reused for different items, so the grey text for objects whose status is
            // false has to be reapplied or cleared on every item change.
            row.itemProperty().addListener((obs, oldValue, newValue) -> {
                DbObject dbObject = newValue;
                if (dbObject == null) {
                    return;
                }

                if (!dbObject.isStatus()) {
                    row.lookupAll(".table-cell").forEach(e -> e.setStyle("-fx-text-fill: #D3D3D3"));
                } else {
                    row.lookupAll(".table-cell").forEach(e -> e.setStyle(""));
                }
            });
            // Empty rows get no menu. A table shows all three items, a view hides Property, and
            // any other type shows only Definition.
            row.setOnContextMenuRequested(event -> {
                if (row.isEmpty()) {
                    return;
                }

                DbObject dbObject = row.getItem();
                if (dbObject.getObjectType() == ObjectType.TABLE) {
                    queryItem.setVisible(true);
                    propertyItem.setVisible(true);
                } else if (dbObject.getObjectType() == ObjectType.VIEW) {
                    queryItem.setVisible(true);
                    propertyItem.setVisible(false);
                } else {
                    queryItem.setVisible(false);
                    propertyItem.setVisible(false);
                }

                menu.show(row, event.getScreenX(), event.getScreenY());
            });

            return row;
        });

        // PropertyValueFactory calls getters by name, so "schemaName" reads getSchemaName.
        tcSchema.setCellValueFactory(new PropertyValueFactory<>("schemaName"));
        tcObjectType.setCellValueFactory(new PropertyValueFactory<>("objectType"));
        tcObjectName.setCellValueFactory(new PropertyValueFactory<>("objectName"));
        tcComment.setCellValueFactory(new PropertyValueFactory<>("comment"));

        cbSchema.setConverter(new StringConverter<>() {
            @Override
            public String toString(DBSchema object) {
                if (object == null) {
                    return "";
                }
                return object.getSchemaName();
            }

            @Override
            public DBSchema fromString(String string) {
                // Returns the first schema whose name matches exactly, or null when none matches.
                return cbSchema.getItems().stream()
                        .filter(schema -> schema.getSchemaName().equals(string)).findFirst().orElse(null);
            }
        });

        // create a debounce instance
        this.debounce = new Debounce(Duration.seconds(1), () -> {
            // Runs one second after the last keystroke. Matching ignores case and looks for a
            // substring of the name or comment, so "ord" matches an object named ORDERS or one
            // commented "order lines"; a null comment counts as empty.
            String comparisonString = tfFilter.getText();

            final List<DbObject> filteredList = objectList.stream().filter(p -> {
                // If filter text is empty, display all objects.
                if (comparisonString == null || comparisonString.isEmpty()) {
                    return true;
                }

                String comment = p.getComment() == null ? "" : p.getComment();

                // Compare object name and comment of every object with filter text.
                return p.getObjectName().toUpperCase().contains(comparisonString.toUpperCase())
                        || comment.toUpperCase().contains(comparisonString.toUpperCase());
            }).toList();
            objectItems.setAll(filteredList);
        });

        // Every text change restarts the one-second wait, so typing quickly triggers only one
        // filter pass.
        tfFilter.textProperty().addListener((observable, oldValue, newValue) -> debounce.call());

        // This local debounce shadows the field and waits half a second, so quickly switching
        // between schemas starts only one load.
        Debounce debounce = new Debounce(Duration.seconds(0.5), this::loadObjects);

        cbSchema.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                if (lastSelectedSchema != newValue) {
                    lastSelectedSchema = newValue;

                    debounce.call();
                }
            }
        });

        // Set before the async work starts so the controls are disabled at once.
        busyProperty.set(true);
        // The chain runs connect, then getSchemaList, then disconnect. A null session id passes
        // from step to step to mean that connecting failed and the later steps should be skipped.
        // Errors are shown on the FX thread through MessageEvent.
        CompletableFuture.supplyAsync(() -> {
            Result<String> result = DesktopApp.client.connect(dbCfg);
            if (result.getCode() != 200) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));

                return null;
            }

            return result.getData();
        }, ThreadPoolUtil.EXECUTOR).thenApply(sessionId -> {
            if (sessionId == null) {
                return null;
            }

            Result<List<DBSchema>> response = DesktopApp.client.getSchemaList(sessionId);
            if (response.getCode() != 200) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, response.getMsg())));
                // Returns the session id even when the query fails, so the disconnect step still
                // closes the session.
                return sessionId;
            }

            List<DBSchema> schemas = response.getData();
            dbSchemas.addAll(schemas);

            DBSchema db = new DBSchema();
            db.setSchemaName("<ALL>");
            // Adds a pseudo-schema first in the list; loadObjects turns its name into an empty
            // schema name.
            dbSchemas.addFirst(db);

            return sessionId;
        }).thenAccept(sessionId -> {
            if (sessionId == null) {
                return;
            }

            DesktopApp.client.disconnect(sessionId, true, null);
        }).whenComplete((unused, throwable) -> {
            // whenComplete runs after success or an exception, so busy is always cleared and the
            // combo box always receives its items.
            Platform.runLater(() -> {
                busyProperty.set(false);
                cbSchema.setItems(sortedItems);
                // With a null preSelectedSchema, equalsIgnoreCase never matches and nothing is
                // selected; a match selects the schema, and the selection listener then starts the
                // debounced object load.
                cbSchema.getItems().stream().filter(it -> it.getSchemaName().equalsIgnoreCase(preSelectedSchema))
                        .findFirst().ifPresent(o -> cbSchema.getSelectionModel().select(o));
            });
        });
    }

    /**
     * Called by the half-second debounce; it follows the same connect, query and disconnect chain
     * as the schema load, using the schema selected at the time of the call.
     */
    private void loadObjects() {
        DBSchema selectSchema = cbSchema.getSelectionModel().getSelectedItem();
        if (selectSchema == null) {
            return;
        }

        busyProperty.set(true);
        CompletableFuture.supplyAsync(() -> {
            Result<String> result = DesktopApp.client.connect(dbCfg);
            if (result.getCode() != 200) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));

                return null;
            }

            return result.getData();
        }, ThreadPoolUtil.EXECUTOR).thenApply(sessionId -> {
            if (sessionId == null) {
                return null;
            }

            String schemaName = selectSchema.getSchemaName();
            // "<ALL>" is passed to the server as an empty schema name.
            if (schemaName.equals("<ALL>")) {
                schemaName = "";
            }
            Result<List<DbObject>> response = DesktopApp.client.getObjectsFast(sessionId, schemaName, false);
            if (response.getCode() != 200) {
                log.error("Failed to get object list");

                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, response.getMsg())));

                return sessionId;
            }

            // Assigned on the executor thread; the table copy below is made on the FX thread.
            objectList = response.getData();
            // A null payload is reported as a load failure, with "NullPointerException" inserted
            // into the localized message.
            if (objectList == null) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR,
                        ResourceBundleHolder.tr("FailedToLoadData").formatted("NullPointerException"))));

                return sessionId;
            }

            // The table is refilled with the full list, and any filter text is cleared. Clearing
            // it fires the filter debounce, which a second later recomputes the same full list
            // from objectList.
            Platform.runLater(() -> {
                objectItems.clear();
                objectItems.addAll(objectList);

                if (!tfFilter.getText().isEmpty()) {
                    tfFilter.setText("");
                }
            });

            return sessionId;
        }).thenAccept(sessionId -> {
            if (sessionId == null) {
                return;
            }

            DesktopApp.client.disconnect(sessionId, true, null);
        }).whenComplete((unused, throwable) -> Platform.runLater(() -> busyProperty.set(false)));
    }

    public SimpleBooleanProperty busyProperty() {
        return busyProperty;
    }

    /**
     * Returns whether the panel may close. While a load runs, it asks the user first and returns
     * true only for OK. Closing the dialog any other way returns false. The panel must be in a
     * window, because the dialog uses it as owner.
     */
    public boolean close() {
        if (busyProperty.get()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("ObjectBrowser.title"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("ComponentBusy"));
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.WINDOW_MODAL);

            Optional<ButtonType> result = alert.showAndWait();
            return result.isPresent() && result.get() == ButtonType.OK;
        }

        return true;
    }

    @Override
    public State getState() {
        if (objectBrowserState == null) {
            objectBrowserState = new ObjectBrowserState();
            objectBrowserState.setTypeName(getClass().getSimpleName());
        }

        DBSchema selectSchema = cbSchema.getSelectionModel().getSelectedItem();
        if (selectSchema != null) {
            objectBrowserState.setPreSelectedSchema(selectSchema.getSchemaName());
        }

        return objectBrowserState;
    }

    @Override
    public void setState(Recoverable.State state) {
        objectBrowserState = (Recoverable.ObjectBrowserState) state;

        if (objectBrowserState != null && objectBrowserState.getPreSelectedSchema() != null) {
            preSelectedSchema = objectBrowserState.getPreSelectedSchema();
        }
    }
}
