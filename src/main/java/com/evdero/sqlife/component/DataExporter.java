/*
 * Builds a JavaFX panel that exports table data from one database connection. The constructor
 * loads the FXML with this object as both root and controller, and initialize then wires bindings,
 * listeners and table cells and fetches the schema list on a worker thread. Choosing a schema
 * loads its tables into the left table; the user moves rows into the right export list, picks a
 * format and options, and the export button packs all of it into a DataExportTask for the main
 * window's task view. busyProperty is the shared lock: while it is true, most input controls are
 * disabled and reset and close warn first. getState, setState and restoreState carry the option
 * values across sessions through Recoverable.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.control.DirectoryDialog;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.dto.DataExportTask;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.Debounce;
import com.evdero.web.dialects.OracleAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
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
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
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
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

@Slf4j
public class DataExporter extends VBox implements Recoverable {
    public static final int EXPORT_BATCH = 100;
    /**
     * Connection settings passed to each connect call and to the export task; every background
     * load opens its own session with them and disconnects when done.
     */
    private final DbCfg dbCfg;
    /**
     * Consulted here only for its dialect, which decides whether the constraints option is
     * offered, and then handed to the export task.
     */
    private final Database database;
    /**
     * restoreState applies this only if setState ran before the initial schema load completed;
     * getState reuses the same object and overwrites its fields in place.
     */
    private Recoverable.DataExporterState dataExporterState;
    /**
     * True while a schema or table load runs in the background; the disabled state of the input
     * controls is bound to it.
     */
    private final SimpleBooleanProperty busyProperty = new SimpleBooleanProperty(false);
    /**
     * Formats last-export timestamps for the table column; SimpleDateFormat is not thread-safe,
     * and here it is only used from cell value factories on the FX thread.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Matched case-insensitively against schema names after the schema list loads and again in
     * reset; a match selects that schema and loads its tables.
     */
    private @Setter String preSelectedSchema;
    /**
     * Tables selected and moved into the export list once the preselected schema's tables load;
     * matched by schema name and object name.
     */
    private @Setter DbObject[] preSelectedObjects;
    /**
     * Filled on the worker thread in initialize; the combo box receives the sorted view only after
     * loading has finished.
     */
    private final ObservableList<DBSchema> dbSchemas = FXCollections.observableArrayList();
    /**
     * Created without a comparator, so it keeps the order of dbSchemas until one is set.
     */
    private final SortedList<DBSchema> sortedItems = new SortedList<>(dbSchemas);
    @FXML
    private SearchableComboBox<DBSchema> cbSchema;
    @FXML
    private TextField tfFile;
    @FXML
    private CustomTextField tfFilter;
    @FXML
    private Button btnDataExport;
    @FXML
    private Button btnAdd;
    @FXML
    private Button btnRemove;
    /**
     * Left table: all tables of the selected schema, narrowed by the filter field; multiple rows
     * can be selected and added at once.
     */
    @FXML
    private TableView<DbTable> tvTables;
    /**
     * Shows a check icon for tables that are already queued in the export list.
     */
    @FXML
    private TableColumn<DbTable, FontIcon> tcChecked;
    @FXML
    private TableColumn<DbTable, String> tcTableName;
    @FXML
    private TableColumn<DbTable, String> tcComment;
    /**
     * Filled from cachedMap, not from the DbTable itself.
     */
    @FXML
    private TableColumn<DbTable, String> tcLastTime;
    @FXML
    private TableColumn<DbTable, Long> tcRowCount;
    /**
     * Right table: tables queued for export, possibly from several schemas, unique by schema and
     * object name.
     */
    @FXML
    private TableView<DbTable> tvTablesExport;
    @FXML
    private TableColumn<DbTable, String> tcSchemaExport;
    @FXML
    private TableColumn<DbTable, String> tcTableNameExport;
    @FXML
    private TableColumn<DbTable, String> tcCommentExport;
    @FXML
    private TableColumn<DbTable, Long> tcRowCountExport;
    /**
     * Holds the exact strings SQL, Excel, CSV, TSV and Bulk; the listeners, toggleVisible and
     * selectPath all switch on these texts.
     */
    @FXML
    private ComboBox<String> cbFormat;
    /**
     * When ticked, tfFile must name a single file; otherwise it must name a directory.
     */
    @FXML
    private CheckBox cbSingleFile;
    @FXML
    private CheckBox cbZipFile;
    @FXML
    private CheckBox cbEscapeLineBreaker;
    @FXML
    private CheckBox cbQuoteBy;
    @FXML
    private TextField tfQuoteBy;
    @FXML
    private CheckBox cbDelimiter;
    @FXML
    private TextField tfDelimiter;
    @FXML
    private CheckBox cbIgnoreBinaryColumn;
    @FXML
    private CheckBox cbBase64;
    @FXML
    private CheckBox cbIgnoreLongTextColumn;
    @FXML
    private CheckBox cbConstraints;
    @FXML
    private CheckBox cbIgnoreSchema;
    @FXML
    private CheckBox cbTruncateTable;
    @FXML
    private CheckBox cbUsePkAsId;
    @FXML
    private CheckBox cbCommitEvery;
    @FXML
    private Spinner<Integer> spinCommitEvery;

    /**
     * Last export time keyed as schema.object; each loadObjects clears and refills it on the
     * worker thread, and the tcLastTime cells read it.
     */
    private final HashMap<String, Timestamp> cachedMap = new HashMap<>();
    /**
     * Complete, name-sorted table list of the current schema; the filter debounce rebuilds the
     * left table from it and never changes it.
     */
    private List<DbTable> tableList;
    /**
     * Checked by the export button and by close; when it is non-null and the view is busy, both
     * cancel it.
     */
    private BreakableFuture<Void> future;
    /**
     * Schema whose tables were last loaded or preselected; the selection listener compares against
     * it so that reselecting the same schema does not reload.
     */
    private DBSchema lastSelectedSchema = null;
    /**
     * Delays filtering until typing pauses, so a burst of keystrokes rebuilds the left table only
     * once.
     */
    private Debounce debounce;
    /**
     * Parent folder of the last chosen file, or the last chosen folder, reused as the starting
     * location of the next dialog.
     */
    private File lastDirectory;

    public DataExporter(DbCfg dbCfg, Database database) {
        this.dbCfg = dbCfg;
        this.database = database;
        FXMLLoader loader = new FXMLLoader(getClass().getResource("data-exporter.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        UIUtil.setupClearButtonField(tfFilter);

        // Every input control is locked while a load runs; the fields that have an enabling
        // checkbox also stay disabled until that box is ticked.
        cbSchema.disableProperty().bind(busyProperty);
        tfFile.disableProperty().bind(busyProperty);
        tfFilter.disableProperty().bind(busyProperty);
        btnDataExport.disableProperty().bind(busyProperty);
        btnAdd.disableProperty().bind(busyProperty);
        btnRemove.disableProperty().bind(busyProperty);
        tvTables.disableProperty().bind(busyProperty);
        tvTables.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tvTablesExport.disableProperty().bind(busyProperty);
        tvTablesExport.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        cbDelimiter.disableProperty().bind(busyProperty);
        // For example, the delimiter text is editable only when the panel is idle and the
        // delimiter box is ticked.
        tfDelimiter.disableProperty().bind(busyProperty.or(cbDelimiter.selectedProperty().not()));
        cbQuoteBy.disableProperty().bind(busyProperty);
        cbTruncateTable.disableProperty().bind(busyProperty);
        tfQuoteBy.disableProperty().bind(busyProperty.or(cbQuoteBy.selectedProperty().not()));
        cbEscapeLineBreaker.disableProperty().bind(busyProperty);
        cbSingleFile.disableProperty().bind(busyProperty);
        cbZipFile.disableProperty().bind(busyProperty);
        cbFormat.disableProperty().bind(busyProperty);
        cbIgnoreBinaryColumn.disableProperty().bind(busyProperty);
        // Base64 is editable only while the ignore-binary box is ticked, as the binding is
        // written.
        cbBase64.disableProperty().bind(busyProperty.or(cbIgnoreBinaryColumn.selectedProperty().not()));
        cbIgnoreLongTextColumn.disableProperty().bind(busyProperty);
        cbConstraints.disableProperty().bind(busyProperty);
        // The constraints option is offered only for the Oracle dialect; unmanaged also removes it
        // from layout so it leaves no gap.
        if (!(database.getDialect() instanceof OracleAdapter)) {
            cbConstraints.setVisible(false);
            cbConstraints.setManaged(false);
        }
        cbIgnoreSchema.disableProperty().bind(busyProperty);
        cbCommitEvery.disableProperty().bind(busyProperty);
        spinCommitEvery.disableProperty().bind(busyProperty.or(cbCommitEvery.selectedProperty().not()));

        // Clicking the path field opens a save-file or directory dialog, depending on the
        // single-file box.
        tfFile.setOnMouseClicked(mouseEvent -> selectPath());

        // Applies visibility for the format present at load time; the listener below keeps it in
        // step afterwards.
        toggleVisible();
        cbFormat.getSelectionModel().selectedItemProperty().addListener((prop, old, n) -> toggleVisible());

        // table context menu
        ContextMenu menu = new ContextMenu();
        MenuItem miQueryDialog = new MenuItem(ResourceBundleHolder.tr("Menu.queryData"));
        miQueryDialog.setOnAction(e -> {
            TableRow<?> row = (TableRow<?>) menu.getOwnerNode();
            if (row == null) {
                return;
            }
            DbObject dbObject = (DbObject) row.getItem();
            // The event is fired from this panel and bubbles to its parents, which are expected to
            // open the query view.
            this.fireEvent(new DbObjectEvent(DbObjectEvent.QUERY_DATA, new DbObject[]{dbObject}));
        });
        MenuItem propertyMenuItem = new MenuItem(ResourceBundleHolder.tr("Menu.property"));
        propertyMenuItem.setOnAction(e -> {
            TableRow<?> row = (TableRow<?>) menu.getOwnerNode();
            if (row == null) {
                return;
            }
            DbObject dbObject = (DbObject) row.getItem();
            this.fireEvent(new DbObjectEvent(DbObjectEvent.TABLE_PROPERTY, new DbObject[]{dbObject}));
        });
        MenuItem definitionMenuItem = new MenuItem(ResourceBundleHolder.tr("Menu.definition"));
        definitionMenuItem.setOnAction(e -> {
            TableRow<?> row = (TableRow<?>) menu.getOwnerNode();
            if (row == null) {
                return;
            }
            DbObject dbObject = (DbObject) row.getItem();
            this.fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, new DbObject[]{dbObject}));
        });
        menu.getItems().addAll(miQueryDialog, propertyMenuItem, definitionMenuItem);

        // Empty rows never open the menu, so row.getItem in the actions always returns a table.
        tvTables.setRowFactory(object -> {
            TableRow<DbTable> row = new TableRow<>();
            row.setOnContextMenuRequested(event -> {
                if (row.isEmpty()) {
                    return;
                }
                menu.show(row, event.getScreenX(), event.getScreenY());
            });
            return row;
        });
        // The value is computed per cell with a linear scan of the export list; addSelectedTables
        // and onBtnRemoveClick call tvTables.refresh so the icons follow changes. Returning null
        // leaves the cell blank.
        tcChecked.setCellValueFactory(cellDataFeatures -> {
            DbTable dbTable = cellDataFeatures.getValue();
            Optional<DbTable> any = tvTablesExport.getItems().stream().filter(table -> table.getSchemaName().equals(dbTable.getSchemaName())
                    && table.getObjectName().equals(dbTable.getObjectName())).findFirst();
            if (any.isPresent()) {
                FontIcon fontIcon = Icons.of(MaterialDesignC.CHECK_CIRCLE);
                return new ReadOnlyObjectWrapper<>(fontIcon);
            }
            return null;
        });
        tcTableName.setCellValueFactory(new PropertyValueFactory<>("objectName"));
        tcComment.setCellValueFactory(new PropertyValueFactory<>("comment"));
        // The key must match the keys of the map from getLastExportTime, for example SALES.ORDERS
        // for table ORDERS in schema SALES; with no entry the cell stays empty.
        tcLastTime.setCellValueFactory(cellDataFeatures -> {
            DbTable dbTable = cellDataFeatures.getValue();
            String key = dbTable.getSchemaName() + "." + dbTable.getObjectName();
            Timestamp ts = cachedMap.get(key);
            if (ts == null) {
                return new ReadOnlyObjectWrapper<>(null);
            }
            String s = sdf.format(ts);
            return new ReadOnlyObjectWrapper<>(s);
        });
        tcRowCount.setCellValueFactory(cellDataFeatures -> {
            DbTable dbTable = cellDataFeatures.getValue();
            return new ReadOnlyObjectWrapper<>(dbTable.getRowCount());
        });

        tvTablesExport.setRowFactory(object -> {
            TableRow<DbTable> row = new TableRow<>();
            row.setOnContextMenuRequested(event -> {
                if (row.isEmpty()) {
                    return;
                }
                menu.show(row, event.getScreenX(), event.getScreenY());
            });
            return row;
        });
        tcSchemaExport.setCellValueFactory(new PropertyValueFactory<>("schemaName"));
        tcTableNameExport.setCellValueFactory(new PropertyValueFactory<>("objectName"));
        tcCommentExport.setCellValueFactory(new PropertyValueFactory<>("comment"));
        tcRowCountExport.setCellValueFactory(cellDataFeatures -> {
            DbTable dbTable = cellDataFeatures.getValue();
            return new ReadOnlyObjectWrapper<>(dbTable.getRowCount());
        });

        // Shows the bare schema name and maps typed text back to the first item with exactly that
        // name, or null when none matches.
        cbSchema.setConverter(new StringConverter<>() {
            @Override
            public String toString(DBSchema schema) {
                if (schema == null) {
                    return "";
                }
                return schema.getSchemaName();
            }

            @Override
            public DBSchema fromString(String s) {
                return cbSchema.getItems().stream().filter(schema -> schema.getSchemaName().equals(s)).findFirst().orElse(null);
            }
        });

        // Runs one second after the last edit. The match is case-insensitive on object name or
        // comment, so the filter ord keeps ORDERS and a table whose comment is Order lines; an
        // empty filter restores the full list.
        debounce = new Debounce(Duration.seconds(1.0), () -> {
            String filterContent = tfFilter.getText();
            List<DbTable> filtered = tableList.stream().filter(table -> {
                if (filterContent == null || filterContent.isEmpty()) {
                    return true;
                }
                String comment = table.getComment() == null ? "" : table.getComment();
                return table.getObjectName().toUpperCase().contains(filterContent.toUpperCase())
                        || comment.toUpperCase().contains(filterContent.toUpperCase());
            }).toList();
            tvTables.getItems().setAll(filtered);
        });
        tfFilter.textProperty().addListener((prop, old, n) -> debounce.call());

        // Half-second delay, so quickly stepping through schemas loads only the last one; this
        // path preselects no objects.
        Debounce debounceList = new Debounce(Duration.seconds(0.5), this::loadObjects);

        // Keeps the format and the path kind consistent with the single-file box, clearing
        // whichever does not fit and telling the user why.
        cbSingleFile.selectedProperty().addListener((prop, old, n) -> {
            if (n) {
                final String format = cbFormat.getSelectionModel().getSelectedItem();
                // Only SQL, Excel and Bulk are accepted for a single file; any other format is
                // switched to SQL, which also runs the format listener.
                if (!format.equals("SQL") && !format.equals("Excel") && !format.equals("Bulk")) {
                    cbFormat.getSelectionModel().select("SQL");
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle(ResourceBundleHolder.tr("Export.data"));
                    alert.setHeaderText(null);
                    alert.setContentText(ResourceBundleHolder.tr("Export.singleFileSupport"));
                    alert.initOwner(getScene().getWindow());
                    alert.initModality(Modality.WINDOW_MODAL);
                    alert.showAndWait();
                }

                // Single-file mode needs a file, so a path that points to an existing directory is
                // dropped.
                if (!tfFile.getText().isBlank() && Path.of(tfFile.getText()).toFile().isDirectory()) {
                    tfFile.clear();
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle(ResourceBundleHolder.tr("Export.data"));
                    alert.setHeaderText(null);
                    alert.setContentText(ResourceBundleHolder.tr("NeedFile"));
                    alert.initOwner(getScene().getWindow());
                    alert.initModality(Modality.WINDOW_MODAL);
                    alert.showAndWait();
                }
            } else {
                // Directory mode needs a folder, so any non-blank path that is not an existing
                // directory is dropped.
                if (!tfFile.getText().isBlank() && !Path.of(tfFile.getText()).toFile().isDirectory()) {
                    tfFile.clear();
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle(ResourceBundleHolder.tr("Export.data"));
                    alert.setHeaderText(null);
                    alert.setContentText(ResourceBundleHolder.tr("NeedDirectory"));
                    alert.initOwner(getScene().getWindow());
                    alert.initModality(Modality.WINDOW_MODAL);
                    alert.showAndWait();
                }
            }
        });

        // Only rewrites the extension when single-file mode is on and a path is set. For example,
        // /out/data.sql becomes /out/data.zip on ticking, and becomes /out/data.sql again on
        // unticking while the format is SQL.
        cbZipFile.selectedProperty().addListener((prop, old, n) -> {
            if (tfFile.getText().isBlank()) {
                return;
            }

            if (!cbSingleFile.isSelected()) {
                return;
            }

            Path path = Path.of(tfFile.getText());
            String fileName = path.getFileName().toString();

            if (n) {
                if (!fileName.endsWith(".zip")) {
                    tfFile.setText(path.getParent().resolve(fileName.substring(0, fileName.lastIndexOf(".")) + ".zip").toString());
                }
            } else {
                // Bulk and unknown formats map to an empty extension; endsWith("") is true, so the
                // file name is left unchanged.
                String newExt = switch (cbFormat.getValue()) {
                    case "SQL" -> ".sql";
                    case "Excel" -> ".xlsx";
                    case "CSV" -> ".csv";
                    case "TSV" -> ".tsv";
                    default -> "";
                };

                if (!fileName.endsWith(newExt)) {
                    tfFile.setText(path.getParent().resolve(fileName.substring(0, fileName.lastIndexOf(".")) + newExt).toString());
                }
            }
        });

        // Runs besides the toggleVisible listener on the same property and checks the path kind
        // and extension against the new format.
        cbFormat.getSelectionModel().selectedItemProperty().addListener((prop, o, format) -> {
            if (format == null) {
                return;
            }

            boolean singleFile = cbSingleFile.isSelected();

            switch (format) {
                // SQL and Excel support a single file, so only a directory path needs clearing.
                case "SQL", "Excel" -> {
                    if (singleFile) {
                        if (!tfFile.getText().isBlank() && Path.of(tfFile.getText()).toFile().isDirectory()) {
                            tfFile.clear();
                            Alert alert = new Alert(Alert.AlertType.INFORMATION);
                            alert.setTitle(ResourceBundleHolder.tr("Export.data"));
                            alert.setHeaderText(null);
                            alert.setContentText(ResourceBundleHolder.tr("NeedFile"));
                            alert.initOwner(getScene().getWindow());
                            alert.initModality(Modality.WINDOW_MODAL);
                            alert.showAndWait();
                        }
                    }
                }
                // Bulk falls into this branch as well. setSelected(false) runs the single-file
                // listener immediately, which may already clear a file path and alert; the check
                // below then sees a blank field.
                default -> {
                    if (singleFile) {
                        cbSingleFile.setSelected(false);
                        Alert alert = new Alert(Alert.AlertType.INFORMATION);
                        alert.setTitle(ResourceBundleHolder.tr("Export.data"));
                        alert.setHeaderText(null);
                        alert.setContentText(ResourceBundleHolder.tr("Export.singleFileSupport"));
                        alert.initOwner(getScene().getWindow());
                        alert.initModality(Modality.WINDOW_MODAL);
                        alert.showAndWait();
                    }

                    if (!tfFile.getText().isBlank() && !Path.of(tfFile.getText()).toFile().isDirectory()) {
                        tfFile.clear();
                        Alert alert = new Alert(Alert.AlertType.INFORMATION);
                        alert.setTitle(ResourceBundleHolder.tr("Export.data"));
                        alert.setHeaderText(null);
                        alert.setContentText(ResourceBundleHolder.tr("NeedDirectory"));
                        alert.initOwner(getScene().getWindow());
                        alert.initModality(Modality.WINDOW_MODAL);
                        alert.showAndWait();
                    }
                }
            }

            String ext = switch (format) {
                case "SQL" -> ".sql";
                case "Excel" -> ".xlsx";
                case "CSV" -> ".csv";
                case "TSV" -> ".tsv";
                case "Bulk" -> ".bulk";
                default -> "";
            };

            // The zip box overrides any known extension; an unknown format keeps an empty
            // extension.
            if (cbZipFile.isSelected() && !ext.isBlank()) {
                ext = ".zip";
            }

            // singleFile was read before the switch, so this block still runs after the default
            // branch unticked the box; by then a file path has been cleared, leaving only
            // directory paths to reach here.
            if (!tfFile.getText().isBlank() && singleFile) {
                Path path = Path.of(tfFile.getText());
                String fileName = path.getFileName().toString();

                if (!fileName.endsWith(ext)) {
                    String s = fileName.substring(0, fileName.lastIndexOf("."));
                    tfFile.setText(path.getParent().resolve(s + ext).toString());
                }
            }
        });

        // The quote text defaults to a double quote when the preference is absent.
        String delimiter = DesktopApp.prefs.getProperty("prefs.data-view.csv-quote");
        tfQuoteBy.setText(delimiter == null ? "\"" : delimiter);

        // The delimiter defaults to a comma when the preference is absent.
        String separator = DesktopApp.prefs.getProperty("prefs.data-view.csv-delimiter") == null ? "," : DesktopApp.prefs.getProperty("prefs.data-view.csv-delimiter");
        tfDelimiter.setText(separator);

        // Schema fetch runs connect, list schemas and disconnect on the pool thread. A failed
        // connect yields a null token, which the later stages pass through without calling the
        // server.
        busyProperty.set(true);
        CompletableFuture.supplyAsync(() -> {
            Result result = DesktopApp.client.connect(dbCfg);
            // Any code other than 200 counts as failure; the message is shown through an event
            // fired on the FX thread.
            if (result.getCode() != 200) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return null;
            }
            return (String) result.getData();
        }, ThreadPoolUtil.EXECUTOR).thenApply(token -> {
            if (token == null) {
                return null;
            }
            Result result = DesktopApp.client.getSchemaList(token);
            if (result.getCode() != 200) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                // Returns the token even on failure so that the next stage still disconnects the
                // session.
                return token;
            }
            List<DBSchema> schemas = (List<DBSchema>) result.getData();
            // Added from the worker thread while the combo box is not yet showing this list; it is
            // attached on the FX thread afterwards.
            dbSchemas.addAll(schemas);
            return token;
        }).thenAccept(token -> {
            if (token == null) {
                return;
            }
            DesktopApp.client.disconnect(token, true, null);
        }).whenComplete((aVoid, e) -> {
            Platform.runLater(() -> {
                busyProperty.set(false);
                cbSchema.setItems(sortedItems);
                // Preselection happens before the selection listener is attached, so it loads the
                // tables directly, once, with the preselected objects.
                cbSchema.getItems().stream()
                        .filter(schema -> schema.getSchemaName().equalsIgnoreCase(preSelectedSchema))
                        .findFirst()
                        .ifPresent(schema -> {
                            cbSchema.getSelectionModel().select(schema);
                            lastSelectedSchema = schema;
                            loadObjects(preSelectedObjects);
                        });
                // The identity check skips events for the schema already recorded, such as a
                // reselect of the current item.
                cbSchema.getSelectionModel().selectedItemProperty().addListener((prop, old, n) -> {
                    if (n != null && lastSelectedSchema != n) {
                        lastSelectedSchema = n;
                        debounceList.call();
                    }
                });
                // restoreState queues a further runLater, so it runs after this block; selecting
                // the saved schema there fires the listener and schedules a debounced load.
                restoreState();
            });
        });
    }

    /**
     * Shows only the options that apply to the chosen format; setManaged(false) also drops hidden
     * nodes from layout. cbUsePkAsId is shown for Bulk and hidden for TSV, and the other branches
     * leave its visibility as it was.
     */
    private void toggleVisible() {
        switch (cbFormat.getValue()) {
            case "SQL" -> {
                cbSingleFile.setVisible(true);
                cbSingleFile.setManaged(true);
                cbEscapeLineBreaker.setVisible(true);
                cbEscapeLineBreaker.setManaged(true);
                cbQuoteBy.setVisible(false);
                cbQuoteBy.setManaged(false);
                tfQuoteBy.setVisible(false);
                tfQuoteBy.setManaged(false);
                cbDelimiter.setVisible(false);
                cbDelimiter.setManaged(false);
                tfDelimiter.setVisible(false);
                tfDelimiter.setManaged(false);
                cbIgnoreBinaryColumn.setVisible(true);
                cbIgnoreBinaryColumn.setManaged(true);
                cbBase64.setVisible(true);
                cbBase64.setManaged(true);
                cbIgnoreLongTextColumn.setVisible(true);
                cbIgnoreLongTextColumn.setManaged(true);
                // Constraints are shown for SQL only with the Oracle dialect; the other formats
                // always hide them.
                if (database.getDialect() instanceof OracleAdapter) {
                    cbConstraints.setVisible(true);
                    cbConstraints.setManaged(true);
                }
                cbIgnoreSchema.setVisible(true);
                cbIgnoreSchema.setManaged(true);
                cbTruncateTable.setVisible(true);
                cbTruncateTable.setManaged(true);
                cbCommitEvery.setVisible(true);
                cbCommitEvery.setManaged(true);
                spinCommitEvery.setVisible(true);
                spinCommitEvery.setManaged(true);
            }
            case "Excel" -> {
                cbSingleFile.setVisible(true);
                cbSingleFile.setManaged(true);
                cbEscapeLineBreaker.setVisible(false);
                cbEscapeLineBreaker.setManaged(false);
                cbQuoteBy.setVisible(false);
                cbQuoteBy.setManaged(false);
                tfQuoteBy.setVisible(false);
                tfQuoteBy.setManaged(false);
                cbDelimiter.setVisible(false);
                cbDelimiter.setManaged(false);
                tfDelimiter.setVisible(false);
                tfDelimiter.setManaged(false);
                cbIgnoreBinaryColumn.setVisible(true);
                cbIgnoreBinaryColumn.setManaged(true);
                cbBase64.setVisible(true);
                cbBase64.setManaged(true);
                cbIgnoreLongTextColumn.setVisible(true);
                cbIgnoreLongTextColumn.setManaged(true);
                cbConstraints.setVisible(false);
                cbConstraints.setManaged(false);
                cbIgnoreSchema.setVisible(false);
                cbIgnoreSchema.setManaged(false);
                cbTruncateTable.setVisible(false);
                cbTruncateTable.setManaged(false);
                cbCommitEvery.setVisible(false);
                cbCommitEvery.setManaged(false);
                spinCommitEvery.setVisible(false);
                spinCommitEvery.setManaged(false);
            }
            case "CSV" -> {
                cbSingleFile.setVisible(false);
                cbSingleFile.setManaged(false);
                cbEscapeLineBreaker.setVisible(true);
                cbEscapeLineBreaker.setManaged(true);
                cbQuoteBy.setVisible(true);
                cbQuoteBy.setManaged(true);
                tfQuoteBy.setVisible(true);
                tfQuoteBy.setManaged(true);
                cbDelimiter.setVisible(true);
                cbDelimiter.setManaged(true);
                tfDelimiter.setVisible(true);
                tfDelimiter.setManaged(true);
                cbIgnoreBinaryColumn.setVisible(true);
                cbIgnoreBinaryColumn.setManaged(true);
                cbBase64.setVisible(true);
                cbBase64.setManaged(true);
                cbIgnoreLongTextColumn.setVisible(true);
                cbIgnoreLongTextColumn.setManaged(true);
                cbConstraints.setVisible(false);
                cbConstraints.setManaged(false);
                cbIgnoreSchema.setVisible(false);
                cbIgnoreSchema.setManaged(false);
                cbTruncateTable.setVisible(false);
                cbTruncateTable.setManaged(false);
                cbCommitEvery.setVisible(false);
                cbCommitEvery.setManaged(false);
                spinCommitEvery.setVisible(false);
                spinCommitEvery.setManaged(false);
            }
            case "TSV" -> {
                cbSingleFile.setVisible(false);
                cbSingleFile.setManaged(false);
                cbEscapeLineBreaker.setVisible(true);
                cbEscapeLineBreaker.setManaged(true);
                cbQuoteBy.setVisible(true);
                cbQuoteBy.setManaged(true);
                tfQuoteBy.setVisible(true);
                tfQuoteBy.setManaged(true);
                cbDelimiter.setVisible(false);
                cbDelimiter.setManaged(false);
                tfDelimiter.setVisible(false);
                tfDelimiter.setManaged(false);
                cbIgnoreBinaryColumn.setVisible(true);
                cbIgnoreBinaryColumn.setManaged(true);
                cbBase64.setVisible(true);
                cbBase64.setManaged(true);
                cbIgnoreLongTextColumn.setVisible(true);
                cbIgnoreLongTextColumn.setManaged(true);
                cbConstraints.setVisible(false);
                cbConstraints.setManaged(false);
                cbIgnoreSchema.setVisible(false);
                cbIgnoreSchema.setManaged(false);
                cbTruncateTable.setVisible(false);
                cbTruncateTable.setManaged(false);
                cbUsePkAsId.setVisible(false);
                cbUsePkAsId.setManaged(false);
                cbCommitEvery.setVisible(false);
                cbCommitEvery.setManaged(false);
                spinCommitEvery.setVisible(false);
                spinCommitEvery.setManaged(false);
            }
            case "Bulk" -> {
                cbSingleFile.setVisible(false);
                cbSingleFile.setManaged(false);
                cbEscapeLineBreaker.setVisible(false);
                cbEscapeLineBreaker.setManaged(false);
                cbQuoteBy.setVisible(false);
                cbQuoteBy.setManaged(false);
                tfQuoteBy.setVisible(false);
                tfQuoteBy.setManaged(false);
                cbDelimiter.setVisible(false);
                cbDelimiter.setManaged(false);
                tfDelimiter.setVisible(false);
                tfDelimiter.setManaged(false);
                cbIgnoreBinaryColumn.setVisible(true);
                cbIgnoreBinaryColumn.setManaged(true);
                cbBase64.setVisible(true);
                cbBase64.setManaged(true);
                cbIgnoreLongTextColumn.setVisible(true);
                cbIgnoreLongTextColumn.setManaged(true);
                cbConstraints.setVisible(false);
                cbConstraints.setManaged(false);
                cbIgnoreSchema.setVisible(false);
                cbIgnoreSchema.setManaged(false);
                cbTruncateTable.setVisible(false);
                cbTruncateTable.setManaged(false);
                cbUsePkAsId.setVisible(true);
                cbUsePkAsId.setManaged(true);
                cbCommitEvery.setVisible(false);
                cbCommitEvery.setManaged(false);
                spinCommitEvery.setVisible(false);
                spinCommitEvery.setManaged(false);
            }
        }
    }

    /**
     * Loads the tables of the selected schema in a connect, fetch, disconnect chain on the pool
     * thread and returns at once if no schema is selected. The objects given are selected and
     * added to the export list after the load; an empty call only refreshes the left table.
     */
    private void loadObjects(DbObject... objects) {
        DBSchema schema = cbSchema.getSelectionModel().getSelectedItem();
        if (schema == null) {
            return;
        }
        busyProperty.set(true);

        CompletableFuture.supplyAsync(() -> {
            Result result = DesktopApp.client.connect(dbCfg);
            if (result.getCode() != 200) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return null;
            }
            return (String) result.getData();
        }, ThreadPoolUtil.EXECUTOR).thenApply(token -> {
            if (token == null) {
                return null;
            }
            Result result = DesktopApp.client.getTables(token, schema.getSchemaName());
            if (result.getCode() != 200) {
                log.error("Failed to get object list");
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return token;
            }
            // Assigned on the worker thread and read later on the FX thread by the queued update
            // and by the filter.
            tableList = (List<DbTable>) result.getData();
            if (tableList == null) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToLoadData").formatted("NullPointerException"))));
                return token;
            }
            // Sorting in place needs a mutable list from getTables; rows appear in name order,
            // e.g. ACCOUNTS before ORDERS.
            tableList.sort(Comparator.comparing(DbObject::getObjectName));

            // Cleared before the time query, so a failed query leaves the last-export column blank
            // instead of showing another schema's times.
            cachedMap.clear();
            Result timeResult = DesktopApp.client.getLastExportTime(dbCfg, schema.getSchemaName(), "1");
            if (timeResult.getCode() == 200) {
                Map<String, Timestamp> map = (Map<String, Timestamp>) timeResult.getData();
                cachedMap.putAll(map);
            }
            // Table changes must happen on the FX thread, so they are queued here while the chain
            // goes on to disconnect.
            Platform.runLater(() -> {
                tvTables.getItems().setAll(tableList);
                if (objects != null && objects.length > 0) {
                    tableList.forEach(table -> {
                        // Matches by schema and object name, since the preselected objects are
                        // different instances from the loaded rows.
                        if (Arrays.stream(objects).anyMatch(o -> o.getSchemaName().equals(table.getSchemaName()) && o.getObjectName().equals(table.getObjectName()))) {
                            tvTables.getSelectionModel().select(table);
                        }
                    });
                    addSelectedTables();
                }
                // Clearing the filter triggers the debounce, which resets the left table from
                // tableList a second later; this drops a filter left over from the previous
                // schema.
                if (!tfFilter.getText().isEmpty()) {
                    tfFilter.setText("");
                }
            });
            return token;
        }).thenAccept(token -> {
            if (token == null) {
                return;
            }
            DesktopApp.client.disconnect(token, true, null);
        }).whenComplete((aVoid, e) -> Platform.runLater(() -> busyProperty.set(false)));
    }

    /**
     * Validates the inputs, snapshots every option into a DataExportTask, starts it and switches
     * the main window to the task view; the export itself runs outside this panel.
     */
    @FXML
    public void onBtnExportClick(ActionEvent actionEvent) {
        // If an export future exists and the panel is busy, this click cancels it instead of
        // starting another export.
        if (future != null && busyProperty.get()) {
            future.cancel(true);
            return;
        }
        ObservableList<DbTable> tables = tvTablesExport.getItems();
        if (tables.isEmpty()) {
            fireEvent(new MessageEvent(MessageEvent.INFO, ResourceBundleHolder.tr("NoObjectSelected")));
            return;
        }
        // With no path set, the dialog is opened first; cancelling it aborts the export.
        if (tfFile.getText().isEmpty()) {
            if (!selectPath()) {
                return;
            }
        }

        File targetFile = new File(tfFile.getText());
        // An existing target file is deleted before export; directories are never touched, and the
        // delete result is only logged.
        if (!targetFile.isDirectory() && targetFile.exists()) {
            boolean ret = targetFile.delete();
            log.info("File already exists, delete it: {}.", ret);
        }

        // Copied so that later edits to the export list do not change the task's list.
        List<DbTable> exportTables = new ArrayList<>(tables);
        String file = tfFile.getText();
        String format = cbFormat.getSelectionModel().getSelectedItem();
        boolean exportSingleFile = cbSingleFile.isSelected();
        boolean zipFile = cbZipFile.isSelected();
        // An unticked quote box means no quoting; an unticked delimiter box falls back to a comma
        // whatever the text field holds.
        String quoteBy = cbQuoteBy.isSelected() ? tfQuoteBy.getText() : "";
        String delimiter = cbDelimiter.isSelected() ? tfDelimiter.getText() : ",";
        boolean ignoreBinary = cbIgnoreBinaryColumn.isSelected();
        boolean base64 = cbBase64.isSelected();
        boolean ignoreLongText = cbIgnoreLongTextColumn.isSelected();
        boolean escapeLineBreaker = cbEscapeLineBreaker.isSelected();
        boolean ignoreSchema = cbIgnoreSchema.isSelected();
        boolean truncateTable = cbTruncateTable.isSelected();
        boolean usePkAsId = cbUsePkAsId.isSelected();
        boolean constraints = cbConstraints.isSelected();
        boolean commitEvery = cbCommitEvery.isSelected();
        int commitSize = spinCommitEvery.getValue();
        String dateFormat = DesktopApp.prefs.getProperty("prefs.database.date-format");
        String timestampFormat = DesktopApp.prefs.getProperty("prefs.database.timestamp-format");
        // Requires the preference to hold an integer; otherwise parseInt throws
        // NumberFormatException and no task is created.
        int maxFractionDigits = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.database.timestamp-max-fraction-digits"));

        DataExportTask dataExportTask = new DataExportTask(dbCfg, exportTables, file, format, exportSingleFile,
                zipFile, quoteBy, delimiter, ignoreBinary, base64, ignoreLongText, escapeLineBreaker, ignoreSchema,
                truncateTable, usePkAsId, constraints, commitEvery, commitSize, dateFormat, timestampFormat,
                maxFractionDigits, database);
        // Registered with the task view before it starts, so the view lists it from its first
        // progress update.
        DesktopApp.mainWindow.getTaskView().addTask(dataExportTask);
        dataExportTask.start();
        Platform.runLater(DesktopApp.mainWindow::switchToTaskView);
    }

    @FXML
    public void onBtnAddClick(ActionEvent actionEvent) {
        addSelectedTables();
    }

    /**
     * Appends the left table's selected rows to the export list, skipping any already queued with
     * the same schema and object name, then refreshes the left table so the check icons update.
     */
    private void addSelectedTables() {
        List<DbTable> items = tvTables.getSelectionModel().getSelectedItems();
        ObservableList<DbTable> itemsExport = tvTablesExport.getItems();
        for (DbTable table : items) {
            if (itemsExport.stream().anyMatch(table1 -> table1.getSchemaName().equals(table.getSchemaName()) && table1.getObjectName().equals(table.getObjectName()))) {
                continue;
            }
            itemsExport.add(table);
        }
        tvTables.refresh();
    }

    @FXML
    public void onBtnRemoveClick(ActionEvent actionEvent) {
        // Removes the export list's selected rows; the left table is refreshed so their check
        // icons disappear.
        ObservableList<DbTable> selectedItems = tvTablesExport.getSelectionModel().getSelectedItems();
        tvTablesExport.getItems().removeAll(selectedItems);
        tvTables.refresh();
    }

    /**
     * Returns true only when the user picked a path, which is then written to tfFile. Single-file
     * mode opens a save dialog filtered to the format's extension, or to zip when that box is
     * ticked; otherwise it opens a directory dialog.
     */
    private boolean selectPath() {
        Stage stage = (Stage) getScene().getWindow();
        if (cbSingleFile.isSelected()) {
            String format = cbFormat.getSelectionModel().getSelectedItem();
            // Without a format there is no extension to filter by, so the user is told to pick one
            // first.
            if (format == null || format.isBlank()) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(ResourceBundleHolder.tr("Export.data"));
                alert.setHeaderText(null);
                alert.setContentText(ResourceBundleHolder.tr("Export.selectFormat"));
                alert.initOwner(getScene().getWindow());
                alert.initModality(Modality.WINDOW_MODAL);
                alert.showAndWait();
                return false;
            }
            FileDialog fileSelector = new FileDialog();
            fileSelector.setTitle(ResourceBundleHolder.tr("Menu.saveFile"));
            FileChooser.ExtensionFilter filter = switch (format) {
                case "SQL" -> new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.sql"), "*.sql");
                case "Excel" -> new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.excel"), "*.xlsx");
                case "CSV" -> new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.csv"), "*.csv");
                case "TSV" -> new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.tsv"), "*.tsv");
                case "Bulk" -> new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.bulk"), "*.bulk");
                default -> null;
            };

            // Reached only for a format string outside the five known ones; no dialog opens.
            if (filter == null) {
                return false;
            }

            // A zip archive replaces the format's own extension, matching the renaming done by the
            // zip listener.
            if (cbZipFile.isSelected()) {
                filter = new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.zip"), "*.zip");
            }
            fileSelector.getExtensionFilters().add(filter);

            if (lastDirectory != null) {
                fileSelector.setInitialDirectory(lastDirectory);
            }

            File selectedFile = fileSelector.showSaveDialog(stage);
            if (selectedFile == null) {
                return false;
            }
            lastDirectory = selectedFile.getParentFile();
            tfFile.setText(selectedFile.getAbsolutePath());
        } else {
            DirectoryDialog directoryChooser = new DirectoryDialog();
            directoryChooser.setTitle(ResourceBundleHolder.tr("Menu.saveDirectory"));
            if (lastDirectory != null) {
                directoryChooser.setInitialDirectory(lastDirectory);
            }
            File selectedDirectory = directoryChooser.showDialog(stage);
            if (selectedDirectory == null) {
                return false;
            }
            lastDirectory = selectedDirectory;
            tfFile.setText(selectedDirectory.getAbsolutePath());
        }

        return true;
    }

    /**
     * Reselects the preselected schema and reloads its tables with the preselected objects; while
     * busy it only shows a notice. If another schema is current, the selection listener also
     * schedules a debounced load.
     */
    public void reset() {
        if (busyProperty.get()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Export.data"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("ComponentBusy"));
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.WINDOW_MODAL);
            alert.showAndWait();
            return;
        }

        sortedItems.stream()
                .filter(schema -> schema.getSchemaName().equalsIgnoreCase(preSelectedSchema))
                .findFirst()
                .ifPresent(schema -> {
                    cbSchema.getSelectionModel().select(schema);
                    lastSelectedSchema = schema;
                    loadObjects(preSelectedObjects);
                });
    }

    /**
     * Exposed so the containing view can observe when this panel is loading.
     */
    public SimpleBooleanProperty busyProperty() {
        return busyProperty;
    }

    /**
     * Returns false to veto closing. While busy it asks for confirmation and, on OK, cancels the
     * running future before allowing the close.
     */
    public boolean close() {
        if (busyProperty.get()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Export.data"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("Export.busy"));
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.APPLICATION_MODAL);
            Optional<ButtonType> result = alert.showAndWait();
            // A closed dialog or any button other than OK keeps the panel open.
            if (result.isEmpty() || (result.get() != ButtonType.OK)) {
                return false;
            }

            if (future != null) {
                future.cancel(true);
            }
        }
        return true;
    }

    /**
     * Lazily creates the state object and refreshes every field from the current controls on each
     * call; queued tables are saved as schema.name strings.
     */
    @Override
    public State getState() {
        if (dataExporterState == null) {
            dataExporterState = new DataExporterState();
            dataExporterState.setTypeName(getClass().getSimpleName());
        }
        // Schema and format are written only when selected, so earlier values survive a call made
        // while nothing is selected.
        if (cbSchema.getSelectionModel().getSelectedItem() != null) {
            dataExporterState.setSelectedSchema(cbSchema.getSelectionModel().getSelectedItem().getSchemaName());
        }
        dataExporterState.setFilePath(tfFile.getText());
        if (cbFormat.getSelectionModel().getSelectedItem() != null) {
            dataExporterState.setFormat(cbFormat.getSelectionModel().getSelectedItem());
        }
        List<String> exportTables = new ArrayList<>();
        for (DbTable table : tvTablesExport.getItems()) {
            exportTables.add(table.getSchemaName() + "." + table.getName());
        }
        dataExporterState.setSelectedTables(exportTables);
        dataExporterState.setSingleFile(cbSingleFile.isSelected());
        dataExporterState.setZipFile(cbZipFile.isSelected());
        dataExporterState.setEscapeLineBreaker(cbEscapeLineBreaker.isSelected());
        dataExporterState.setQuoteBy(cbQuoteBy.isSelected());
        dataExporterState.setQuoteByValue(tfQuoteBy.getText());
        dataExporterState.setDelimiter(cbDelimiter.isSelected());
        dataExporterState.setDelimiterValue(tfDelimiter.getText());
        dataExporterState.setIgnoreBinaryColumn(cbIgnoreBinaryColumn.isSelected());
        dataExporterState.setBase64(cbBase64.isSelected());
        dataExporterState.setIgnoreLongTextColumn(cbIgnoreLongTextColumn.isSelected());
        dataExporterState.setConstraints(cbConstraints.isSelected());
        dataExporterState.setIgnoreSchema(cbIgnoreSchema.isSelected());
        dataExporterState.setTruncateTable(cbTruncateTable.isSelected());
        dataExporterState.setUsePkAsId(cbUsePkAsId.isSelected());
        dataExporterState.setCommitEvery(cbCommitEvery.isSelected());
        dataExporterState.setCommitEveryValue(spinCommitEvery.getValue());
        return dataExporterState;
    }

    /**
     * The argument must be a DataExporterState, or the cast throws ClassCastException; it takes
     * effect only through restoreState.
     */
    @Override
    public void setState(State state) {
        dataExporterState = (DataExporterState) state;
    }

    /**
     * Applies the saved values on the FX thread. The path is set first, so the format and
     * single-file listeners fired by the later calls may clear it when it does not fit the
     * restored mode.
     */
    private void restoreState() {
        if (dataExporterState == null) {
            return;
        }
        Platform.runLater(() -> {
            if (dataExporterState.getFilePath() != null) {
                tfFile.setText(dataExporterState.getFilePath());
            }
            if (dataExporterState.getSelectedSchema() != null) {
                cbSchema.getItems().stream()
                        .filter(schema -> schema.getSchemaName().equalsIgnoreCase(dataExporterState.getSelectedSchema()))
                        .findFirst()
                        .ifPresent(schema -> cbSchema.getSelectionModel().select(schema));
            }
            // Selecting the format runs toggleVisible and the format listener before the
            // single-file box is restored below.
            if (dataExporterState.getFormat() != null) {
                cbFormat.getSelectionModel().select(dataExporterState.getFormat());
            }
            cbSingleFile.setSelected(dataExporterState.isSingleFile());
            cbZipFile.setSelected(dataExporterState.isZipFile());
            cbEscapeLineBreaker.setSelected(dataExporterState.isEscapeLineBreaker());
            cbQuoteBy.setSelected(dataExporterState.isQuoteBy());
            tfQuoteBy.setText(dataExporterState.getQuoteByValue());
            cbDelimiter.setSelected(dataExporterState.isDelimiter());
            tfDelimiter.setText(dataExporterState.getDelimiterValue());
            cbIgnoreBinaryColumn.setSelected(dataExporterState.isIgnoreBinaryColumn());
            cbBase64.setSelected(dataExporterState.isBase64());
            cbIgnoreLongTextColumn.setSelected(dataExporterState.isIgnoreLongTextColumn());
            cbConstraints.setSelected(dataExporterState.isConstraints());
            cbIgnoreSchema.setSelected(dataExporterState.isIgnoreSchema());
            cbTruncateTable.setSelected(dataExporterState.isTruncateTable());
            cbUsePkAsId.setSelected(dataExporterState.isUsePkAsId());
            cbCommitEvery.setSelected(dataExporterState.isCommitEvery());
            // Set through the value factory, since Spinner has no direct value setter.
            spinCommitEvery.getValueFactory().setValue(dataExporterState.getCommitEveryValue());
        });
    }
}
