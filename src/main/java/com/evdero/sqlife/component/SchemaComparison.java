/*
 * Compares chosen objects of a source schema with a target schema, which may be on a different
 * database type, and shows the result as a side-by-side YAML diff plus a SQL script meant for the
 * target. Picking a database loads its schema list on a worker pool, and picking a source schema
 * fills a filterable table in which the row checkboxes are the table's selection. The compare
 * button snapshots the options and selection, then runs a cancellable background job that plans
 * which object keys to compare, loads details and DDL for each pair, and renders the YAML and SQL.
 * Results come back to the FX thread through Platform.runLater, where they fill the object list
 * and the three text areas. Busy flags disable controls while work runs, and getState/setState
 * keep selections and options so they can be restored once the pane joins a scene.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbDefinitionObject;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.response.Result;
import com.evdero.common.utils.DbSchemaYamlUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.control.CodeArea;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.control.SqlArea;
import com.evdero.sqlife.control.TagInputX;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.FileDiffUtil;
import com.evdero.sqlife.view.PatternSyntax;
import com.evdero.web.base.JdbcAdapter;
import com.evdero.web.dialects.H2Adapter;
import com.evdero.web.dialects.MariaDBAdapter;
import com.evdero.web.dialects.MsSQLAdapter;
import com.evdero.web.dialects.MySQLAdapter;
import com.evdero.web.dialects.OracleAdapter;
import com.evdero.web.dialects.PgAdapter;
import com.evdero.web.dialects.SqliteAdapter;

import java.io.IOException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.SearchableComboBox;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * Implements Recoverable so the pane's databases, schema names and comparison options can be saved
 * through getState and later re-applied through setState.
 */
@Slf4j
public class SchemaComparison extends SplitPane implements Recoverable {
    /**
     * YAML and SQL text is always built with a bare line feed. normalizeBlock and
     * extractYamlEntryBlock convert CR and CRLF input to this before any splitting or joining.
     */
    private static final String NEWLINE = "\n";

    /**
     * True while a schema or object load, or a comparison, is using the source side. It disables
     * the source controls, and close() checks it before asking the user to confirm.
     */
    private final SimpleBooleanProperty sourceBusyProperty = new SimpleBooleanProperty(false);
    /**
     * Target counterpart of sourceBusyProperty. A comparison sets both flags, so every option and
     * result control is locked until the worker finishes.
     */
    private final SimpleBooleanProperty targetBusyProperty = new SimpleBooleanProperty(false);
    /**
     * Drives both the visible and managed flags of the progress bar and its label, so both take no
     * layout space when no comparison is running.
     */
    private final SimpleBooleanProperty compareProgressVisibleProperty = new SimpleBooleanProperty(false);
    /**
     * Saved state from setState. While it is non-null, initializeConnections reselects the saved
     * databases by id and each schema loader reselects the saved schema name. It is never reset,
     * so a later database change also tries to pick the saved schema name again.
     */
    private SchemaComparisonState schemaComparisonState;
    private final SimpleDoubleProperty compareProgressProperty = new SimpleDoubleProperty(0);
    /**
     * Shows progress as "current/total", for example "3/12" after the third of twelve planned
     * objects.
     */
    private final SimpleStringProperty compareProgressTextProperty = new SimpleStringProperty("0/0");
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * A single list backs both database combos. initializeConnections puts a null entry first so
     * either side can be cleared back to "no database".
     */
    private final ObservableList<DbCfg> dbCfgItems = FXCollections.observableArrayList();
    private final ObservableList<DBSchema> sourceSchemas = FXCollections.observableArrayList();
    private final ObservableList<DBSchema> targetSchemas = FXCollections.observableArrayList();

    /**
     * Every object loaded for the current source schema, sorted by type then name. The filter
     * never changes this list; it only derives visibleSourceRows from it.
     */
    private final ObservableList<DbObject> sourceRows = FXCollections.observableArrayList();
    /**
     * The filtered subset shown in the source table. Header-checkbox state and "select all" both
     * count only these rows.
     */
    private final ObservableList<DbObject> visibleSourceRows = FXCollections.observableArrayList();
    /**
     * The objects of the last comparison, in YAML order. An empty list disables the object list
     * through a binding in initialize.
     */
    private final ObservableList<DbObject> comparedObjects = FXCollections.observableArrayList();

    /**
     * Sessions opened for comparisons, keyed by getDbCfgKey, and reused across compare runs. They
     * are only disconnected when the pane leaves its scene, unlike the short-lived sessions opened
     * by execute.
     */
    private final Map<String, SessionContext> transientContexts = new HashMap<>();
    /**
     * Maps each compared object's comparison key to the line where its YAML starts in each pane.
     * The lookup in showComparedObject depends on these keys being built the same way as those of
     * comparedObjects.
     */
    private final Map<String, ObjectYamlPosition> comparedObjectPositions = new LinkedHashMap<>();
    /**
     * Set while one YAML pane's scroll position is being changed by code, so that pane's listener
     * does not mirror the change back and start a feedback loop.
     */
    private final AtomicBoolean scrollSyncing = new AtomicBoolean(false);
    /**
     * Tri-state "select all" box placed in the checked column's header. It only reflects and
     * changes the table's selection model.
     */
    private final CheckBox sourceHeaderCheckBox = new CheckBox();
    /**
     * True while updateSourceHeaderCheckBox changes the header box by code, so
     * toggleSourceSelection ignores the action events this may fire.
     */
    private boolean updatingSourceHeaderCheckBox;

    /**
     * The running comparison job. It is kept so close() can cancel it with interruption while a
     * compare is busy.
     */
    private BreakableFuture<ComparisonResult> future;

    @FXML
    private SearchableComboBox<DbCfg> cbSourceDb;
    @FXML
    private SearchableComboBox<DBSchema> cbSourceSchema;
    @FXML
    private TagInputX tfSourceFilter;
    @FXML
    private TableView<DbObject> tvSourceObjects;
    @FXML
    private TableColumn<DbObject, Boolean> tcSourceChecked;
    @FXML
    private TableColumn<DbObject, ObjectType> tcSourceObjectType;
    @FXML
    private TableColumn<DbObject, String> tcSourceObjectName;
    @FXML
    private TableColumn<DbObject, String> tcSourceComment;

    @FXML
    private SearchableComboBox<DbCfg> cbTargetDb;
    @FXML
    private SearchableComboBox<DBSchema> cbTargetSchema;

    @FXML
    private Button btnCompare;
    @FXML
    private ProgressBar pbCompare;
    @FXML
    private Label lbCompare;

    @FXML
    private CheckBox cbIgnoreViews;
    @FXML
    private CheckBox cbIgnoreIndexes;
    @FXML
    private CheckBox cbIgnoreConstraints;
    @FXML
    private CheckBox cbIgnoreTriggers;
    @FXML
    private CheckBox cbIgnoreLengthScale;
    @FXML
    private CheckBox cbNormalizeIdentifierCase;
    @FXML
    private ComboBox<DbSchemaYamlUtils.IdentifierCaseNormalization> cbIdentifierCaseNormalization;
    @FXML
    private Label lbCompareLimitations;
    @FXML
    private ListView<DbObject> lvCompareObjects;
    @FXML
    private StackPane sourceYamlPane;
    @FXML
    private StackPane targetYamlPane;

    /**
     * The YAML areas are created in code rather than FXML. initialize places them into their
     * panes, and close() later removes them and releases their content.
     */
    private final CodeArea caSourceYaml = new CodeArea("", true);
    private final CodeArea caTargetYaml = new CodeArea("", true);
    /**
     * Set by close(). A comparison that finishes afterwards drops its result instead of touching
     * released text areas.
     */
    private boolean closed;

    @FXML
    private SqlArea saDiffSql;

    public SchemaComparison() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("schema-comparison.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Runs once after FXML injection. It configures the combos, table, list and editors, binds
     * enabled states to the busy flags, and registers the listeners that drive loading, filtering,
     * selection and scroll mirroring.
     */
    @FXML
    public void initialize() {
        setupDatabaseCombo(cbSourceDb);
        setupDatabaseCombo(cbTargetDb);
        setupSchemaCombo(cbSourceSchema, sourceSchemas);
        setupSchemaCombo(cbTargetSchema, targetSchemas);
        setupSourceTable();
        // setAll replaces whatever the FXML put in each pane, so each pane holds only its
        // code-built YAML area.
        sourceYamlPane.getChildren().setAll(caSourceYaml);
        targetYamlPane.getChildren().setAll(caTargetYaml);
        caSourceYaml.getStyleClass().add("sql-area");
        caTargetYaml.getStyleClass().add("sql-area");
        setupCompareObjectList();
        setupIdentifierCaseNormalizationCombo();

        caSourceYaml.setEditable(false);
        caSourceYaml.setWrapText(false);
        caSourceYaml.setSyntaxHighlighter(new PatternSyntax.YAMLSyntax());

        caTargetYaml.setEditable(false);
        caTargetYaml.setWrapText(false);
        caTargetYaml.setSyntaxHighlighter(new PatternSyntax.YAMLSyntax());

        saDiffSql.setEditable(false);
        saDiffSql.setWrapText(false);

        // The source table and filter are locked during source loads as well as during
        // comparisons, because both change sourceRows or use its selection.
        cbSourceDb.disableProperty().bind(sourceBusyProperty);
        cbSourceSchema.disableProperty().bind(sourceBusyProperty);
        tfSourceFilter.disableProperty().bind(sourceBusyProperty);
        tvSourceObjects.disableProperty().bind(sourceBusyProperty);

        cbTargetDb.disableProperty().bind(targetBusyProperty);
        cbTargetSchema.disableProperty().bind(targetBusyProperty);

        // A comparison sets both flags, so this combined binding locks the option checkboxes and
        // result views for its whole run. A schema load on either side also locks them.
        BooleanBinding busyBinding = sourceBusyProperty.or(targetBusyProperty);
        btnCompare.disableProperty().bind(busyBinding);
        // The result list is also disabled when nothing has been compared, so it cannot be
        // selected while the positions map is empty.
        lvCompareObjects.disableProperty().bind(busyBinding.or(Bindings.isEmpty(comparedObjects)));
        pbCompare.progressProperty().bind(compareProgressProperty);
        pbCompare.visibleProperty().bind(compareProgressVisibleProperty);
        pbCompare.managedProperty().bind(compareProgressVisibleProperty);
        lbCompare.textProperty().bind(compareProgressTextProperty);
        lbCompare.visibleProperty().bind(compareProgressVisibleProperty);
        lbCompare.managedProperty().bind(compareProgressVisibleProperty);
        cbIgnoreViews.disableProperty().bind(busyBinding);
        cbIgnoreIndexes.disableProperty().bind(busyBinding);
        cbIgnoreConstraints.disableProperty().bind(busyBinding);
        cbIgnoreTriggers.disableProperty().bind(busyBinding);
        cbIgnoreLengthScale.disableProperty().bind(busyBinding);
        cbNormalizeIdentifierCase.disableProperty().bind(busyBinding);
        // The case-normalization choice is enabled and shown only while normalization is ticked.
        // getComparisonOptions uses NONE when it is unticked, whatever this combo holds.
        cbIdentifierCaseNormalization.disableProperty().bind(busyBinding.or(cbNormalizeIdentifierCase.selectedProperty().not()));
        cbIdentifierCaseNormalization.managedProperty().bind(cbNormalizeIdentifierCase.selectedProperty());
        cbIdentifierCaseNormalization.visibleProperty().bind(cbNormalizeIdentifierCase.selectedProperty());
        caSourceYaml.disableProperty().bind(busyBinding);
        caTargetYaml.disableProperty().bind(busyBinding);
        saDiffSql.disableProperty().bind(busyBinding);
        lbCompareLimitations.setWrapText(true);

        // A database choice reloads that side's schema list. Choosing the leading null entry
        // clears the side instead.
        cbSourceDb.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                loadSourceSchemas(newValue);
            } else {
                clearSourceSide();
            }
        });

        cbTargetDb.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                loadTargetSchemas(newValue);
            } else {
                clearTargetSide();
            }
        });

        // Any source schema change first drops the old results, which belong to the previous
        // selection. The new schema's objects are loaded only when a schema is actually chosen.
        cbSourceSchema.valueProperty().addListener((observable, oldValue, newValue) -> {
            clearCompareResult();
            if (newValue != null) {
                loadSourceObjects();
            }
        });
        // A target schema change only clears results. Target objects are not listed here; they are
        // fetched from the target schema during each comparison.
        cbTargetSchema.valueProperty().addListener((observable, oldValue, newValue) -> clearCompareResult());
        tfSourceFilter.setOnChange(this::applySourceFilter);

        // Choosing a compared object scrolls both YAML panes to that object's starting lines.
        lvCompareObjects.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> showComparedObject(newValue));

        // Editor font and tab size come from application preferences. If any value is missing or
        // fails to parse, the whole block falls back to a 14-point monospace font, and the tab
        // sizes keep whatever the areas already had.
        try {
            String fontFamily = DesktopApp.prefs.getProperty("prefs.editor.font-family");
            int fontSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
            String fontWeight = DesktopApp.prefs.getProperty("prefs.editor.font-weight");
            Font editorFont = Font.font(fontFamily, FontWeight.findByName(fontWeight), fontSize);
            caSourceYaml.setFont(editorFont);
            caTargetYaml.setFont(editorFont);
            saDiffSql.setFont(editorFont);

            int tabSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.tab-size"));
            caSourceYaml.setTabSize(tabSize);
            caTargetYaml.setTabSize(tabSize);
            saDiffSql.setTabSize(tabSize);
        } catch (Exception e) {
            log.error("Failed to parse font size", e);
            Font editorFont = Font.font("Monospace", FontWeight.NORMAL, 14);
            caSourceYaml.setFont(editorFont);
            caTargetYaml.setFont(editorFont);
            saDiffSql.setFont(editorFont);
        }

        // Mirrors vertical scrolling from the source pane to the target pane. The flag is set
        // around the mirrored call so the target's own listener returns at once instead of echoing
        // back.
        caSourceYaml.scrollTopProperty().addListener((observable, oldValue, newValue) -> {
            if (scrollSyncing.get()) {
                return;
            }
            try {
                scrollSyncing.set(true);
                caTargetYaml.setScrollTop(newValue.doubleValue());
            } finally {
                scrollSyncing.set(false);
            }
        });
        // Mirror of the listener above, for scrolling that starts in the target pane.
        caTargetYaml.scrollTopProperty().addListener((observable, oldValue, newValue) -> {
            if (scrollSyncing.get()) {
                return;
            }
            try {
                scrollSyncing.set(true);
                caSourceYaml.setScrollTop(newValue.doubleValue());
            } finally {
                scrollSyncing.set(false);
            }
        });

        // Attaching to a scene loads the connection list later on the FX thread, and detaching
        // disconnects the cached comparison sessions. While a DPI refresh is in progress both
        // actions are skipped, so a temporary detach does not drop sessions.
        sceneProperty().addListener((observable, oldValue, newValue) -> {
            if (UIUtil.isRefreshingDpi) {
                log.info("Skipping showing tip window on startup due to DPI refresh in progress");
                return;
            }
            if (newValue != null) {
                Platform.runLater(this::initializeConnections);
            } else {
                cleanupTransientSessions();
            }
        });
    }

    /**
     * The converter shows each configuration's database name. fromString returns the first item
     * with that exact name, or null, so duplicate names resolve to the first match. Both the popup
     * cells and the button cell render the null entry and empty cells as blank text.
     */
    private void setupDatabaseCombo(SearchableComboBox<DbCfg> comboBox) {
        StringConverter<DbCfg> converter = new StringConverter<>() {
            @Override
            public String toString(DbCfg object) {
                return object == null ? "" : object.getDbName();
            }

            @Override
            public DbCfg fromString(String string) {
                return comboBox.getItems().stream()
                        .filter(item -> Objects.equals(item.getDbName(), string))
                        .findFirst()
                        .orElse(null);
            }
        };
        comboBox.setConverter(converter);
        comboBox.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(DbCfg item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? "" : converter.toString(item));
                setGraphic(null);
            }
        });
        comboBox.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(DbCfg item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? "" : converter.toString(item));
                setGraphic(null);
            }
        });
    }

    /**
     * The schema combo is editable, so typed text is turned back into a schema by exact name match
     * against the current items. Text that matches no schema gives null, and the schema listener
     * then only clears results.
     */
    private void setupSchemaCombo(SearchableComboBox<DBSchema> comboBox, ObservableList<DBSchema> items) {
        comboBox.setEditable(true);
        comboBox.setItems(items);
        comboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(DBSchema object) {
                return object == null ? "" : object.getSchemaName();
            }

            @Override
            public DBSchema fromString(String string) {
                return comboBox.getItems().stream()
                        .filter(item -> Objects.equals(item.getSchemaName(), string))
                        .findFirst()
                        .orElse(null);
            }
        });
    }

    /**
     * The check column has no model field behind it: a row counts as checked exactly when it is
     * selected in the table's multi-selection model. Every selection change refreshes the table so
     * the cell checkboxes redraw, and it also recomputes the header box.
     */
    private void setupSourceTable() {
        tvSourceObjects.setItems(visibleSourceRows);
        tvSourceObjects.setEditable(true);
        tvSourceObjects.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tvSourceObjects.getSelectionModel().getSelectedItems().addListener((ListChangeListener<DbObject>) change -> tvSourceObjects.refresh());
        tvSourceObjects.getSelectionModel().getSelectedItems().addListener((ListChangeListener<DbObject>) change -> updateSourceHeaderCheckBox());
        // Refiltering changes which rows count as visible, so the header box's all, some or none
        // state is recomputed as well.
        visibleSourceRows.addListener((ListChangeListener<DbObject>) change -> updateSourceHeaderCheckBox());

        tcSourceChecked.setGraphic(sourceHeaderCheckBox);
        sourceHeaderCheckBox.setOnAction(event -> toggleSourceSelection(sourceHeaderCheckBox.isSelected()));
        // The cell value is computed from the current selection each time, so the checkbox always
        // shows selection membership rather than a stored flag.
        tcSourceChecked.setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(tvSourceObjects.getSelectionModel().getSelectedItems().contains(features.getValue())));
        tcSourceChecked.setCellFactory(column -> new TableCell<>() {
            private final CheckBox checkBox = new CheckBox();

            {
                // Ticking selects the row's object, and unticking clears its selection by row
                // index. The index is the row's position in visibleSourceRows, which is the list
                // the table shows.
                checkBox.setOnAction(event -> {
                    DbObject object = getTableRow() == null ? null : getTableRow().getItem();
                    if (object == null) {
                        return;
                    }
                    if (checkBox.isSelected()) {
                        tvSourceObjects.getSelectionModel().select(object);
                    } else {
                        tvSourceObjects.getSelectionModel().clearSelection(getIndex());
                    }
                    tvSourceObjects.refresh();
                });
            }

            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                // Empty and padding rows get no checkbox, so blank space below the data shows
                // nothing clickable.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }
                checkBox.setSelected(tvSourceObjects.getSelectionModel().getSelectedItems().contains(getTableRow().getItem()));
                setGraphic(checkBox);
            }
        });

        tcSourceObjectType.setCellValueFactory(new PropertyValueFactory<>("objectType"));
        tcSourceObjectType.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(ObjectType item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item.getTypeName());
            }
        });
        tcSourceObjectName.setCellValueFactory(new PropertyValueFactory<>("objectName"));
        tcSourceComment.setCellValueFactory(new PropertyValueFactory<>("comment"));

        // A sort policy that returns false means header clicks never reorder the rows. The
        // type-then-name order from loadRows is kept, which is also the order used for "select
        // all".
        tvSourceObjects.setSortPolicy(view -> false);
        updateSourceHeaderCheckBox();
    }

    private void setupCompareObjectList() {
        lvCompareObjects.setItems(comparedObjects);
        lvCompareObjects.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(DbObject item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? "" : formatComparedObject(item));
                setGraphic(null);
            }
        });
    }

    /**
     * Only UPPERCASE and LOWERCASE are offered. NONE is expressed by unticking the normalization
     * checkbox, and UPPERCASE is preselected as the default.
     */
    private void setupIdentifierCaseNormalizationCombo() {
        cbIdentifierCaseNormalization.setItems(FXCollections.observableArrayList(
                DbSchemaYamlUtils.IdentifierCaseNormalization.UPPERCASE,
                DbSchemaYamlUtils.IdentifierCaseNormalization.LOWERCASE
        ));
        StringConverter<DbSchemaYamlUtils.IdentifierCaseNormalization> converter = new StringConverter<>() {
            @Override
            public String toString(DbSchemaYamlUtils.IdentifierCaseNormalization object) {
                if (object == null) {
                    return "";
                }
                return switch (object) {
                    case UPPERCASE -> ResourceBundleHolder.tr("Compare.identifierCaseNormalization.uppercase");
                    case LOWERCASE -> ResourceBundleHolder.tr("Compare.identifierCaseNormalization.lowercase");
                    case NONE -> "";
                };
            }

            @Override
            public DbSchemaYamlUtils.IdentifierCaseNormalization fromString(String string) {
                // Text that matches no label falls back to UPPERCASE rather than null, so the
                // combo never yields an empty normalization choice.
                return cbIdentifierCaseNormalization.getItems().stream()
                        .filter(item -> Objects.equals(toString(item), string))
                        .findFirst()
                        .orElse(DbSchemaYamlUtils.IdentifierCaseNormalization.UPPERCASE);
            }
        };
        cbIdentifierCaseNormalization.setConverter(converter);
        cbIdentifierCaseNormalization.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(DbSchemaYamlUtils.IdentifierCaseNormalization item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? "" : converter.toString(item));
                setGraphic(null);
            }
        });
        cbIdentifierCaseNormalization.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(DbSchemaYamlUtils.IdentifierCaseNormalization item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? "" : converter.toString(item));
                setGraphic(null);
            }
        });
        cbIdentifierCaseNormalization.getSelectionModel().select(DbSchemaYamlUtils.IdentifierCaseNormalization.UPPERCASE);
    }

    /**
     * Builds the list label from the type's display name and the object name joined by " - ". A
     * null item renders as blank.
     */
    private String formatComparedObject(DbObject dbObject) {
        if (dbObject == null) {
            return "";
        }
        return dbObject.getObjectType().getTypeName() + " - " + dbObject.getObjectName();
    }

    /**
     * Handler for the header box. Unticking clears the whole selection. Ticking first clears the
     * selection, then selects only the currently visible rows, so rows hidden by the filter lose
     * any earlier selection. Calls made while the box is being updated by code are ignored.
     */
    private void toggleSourceSelection(boolean selected) {
        if (updatingSourceHeaderCheckBox) {
            return;
        }
        if (!selected) {
            tvSourceObjects.getSelectionModel().clearSelection();
            tvSourceObjects.refresh();
            updateSourceHeaderCheckBox();
            return;
        }

        tvSourceObjects.getSelectionModel().clearSelection();
        visibleSourceRows.forEach(tvSourceObjects.getSelectionModel()::select);
        tvSourceObjects.refresh();
        updateSourceHeaderCheckBox();
    }

    /**
     * Derives the header box state from how many visible rows are selected. For example, with 5
     * visible rows, 0 selected gives unticked, 5 gives ticked and 2 gives indeterminate. An empty
     * table disables the box. The flag stays set for the whole update, including the early return,
     * through finally.
     */
    private void updateSourceHeaderCheckBox() {
        try {
            updatingSourceHeaderCheckBox = true;
            if (visibleSourceRows.isEmpty()) {
                sourceHeaderCheckBox.setDisable(true);
                sourceHeaderCheckBox.setIndeterminate(false);
                sourceHeaderCheckBox.setSelected(false);
                return;
            }
            long selectedVisibleCount = visibleSourceRows.stream()
                    .filter(item -> tvSourceObjects.getSelectionModel().getSelectedItems().contains(item))
                    .count();
            sourceHeaderCheckBox.setDisable(false);
            if (selectedVisibleCount == 0) {
                sourceHeaderCheckBox.setIndeterminate(false);
                sourceHeaderCheckBox.setSelected(false);
            } else if (selectedVisibleCount == visibleSourceRows.size()) {
                sourceHeaderCheckBox.setIndeterminate(false);
                sourceHeaderCheckBox.setSelected(true);
            } else {
                // Unticking before setting indeterminate keeps the box from showing a ticked state
                // underneath the dash.
                sourceHeaderCheckBox.setSelected(false);
                sourceHeaderCheckBox.setIndeterminate(true);
            }
        } finally {
            updatingSourceHeaderCheckBox = false;
        }
    }

    /**
     * Runs each time the pane enters a scene. It reloads configurations from the database manager
     * and puts a null entry first as the "none" choice. Saved databases are matched by id, so a
     * configuration that no longer exists leaves that side empty. Without saved state, both sides
     * are cleared explicitly.
     */
    private void initializeConnections() {
        dbCfgItems.setAll(DesktopApp.dbManager.getDbCfgList());
        dbCfgItems.addFirst(null);
        cbSourceDb.setItems(dbCfgItems);
        cbTargetDb.setItems(dbCfgItems);
        if (schemaComparisonState != null) {
            if (schemaComparisonState.getSourceDbCfg() != null) {
                // Setting the value fires the database listener, which starts the schema load.
                // That load then restores the saved schema name.
                dbCfgItems.stream()
                        .filter(item -> item != null && Objects.equals(item.getId(), schemaComparisonState.getSourceDbCfg().getId()))
                        .findFirst()
                        .ifPresent(cbSourceDb::setValue);
            }
            if (schemaComparisonState.getTargetDbCfg() != null) {
                dbCfgItems.stream()
                        .filter(item -> item != null && Objects.equals(item.getId(), schemaComparisonState.getTargetDbCfg().getId()))
                        .findFirst()
                        .ifPresent(cbTargetDb::setValue);
            }
        } else {
            cbSourceDb.getSelectionModel().clearSelection();
            cbTargetDb.getSelectionModel().clearSelection();
            cbSourceDb.setValue(null);
            cbTargetDb.setValue(null);
            clearSourceSide();
            clearTargetSide();
        }
    }

    /**
     * Clearing the schema value fires the schema listener, which clears the comparison results,
     * and the object table is emptied afterwards.
     */
    private void clearSourceSide() {
        cbSourceSchema.getSelectionModel().clearSelection();
        cbSourceSchema.setValue(null);
        sourceSchemas.clear();
        clearSourceObjects();
    }

    /**
     * The target side has no object table, so dropping its schemas and the results is all the
     * reset it needs.
     */
    private void clearTargetSide() {
        cbTargetSchema.getSelectionModel().clearSelection();
        cbTargetSchema.setValue(null);
        targetSchemas.clear();
        clearCompareResult();
    }

    /**
     * The selection is cleared along with the rows so no stale selected objects remain, and the
     * header box is then recomputed against the empty table.
     */
    private void clearSourceObjects() {
        sourceRows.clear();
        visibleSourceRows.clear();
        tvSourceObjects.getSelectionModel().clearSelection();
        updateSourceHeaderCheckBox();
    }

    /**
     * Fetches schemas on the worker pool through a short-lived session, then on the FX thread
     * replaces the list, resets the schema choice and emptied object table, and restores a saved
     * schema name if one matches. The busy flag is cleared in finally, so a failure still
     * re-enables the source controls.
     */
    private void loadSourceSchemas(DbCfg dbCfg) {
        sourceBusyProperty.set(true);
        CompletableFuture
                .supplyAsync(() -> loadSchemaContext(dbCfg), ThreadPoolUtil.EXECUTOR)
                .whenComplete((result, throwable) -> Platform.runLater(() -> {
                    try {
                        if (throwable != null) {
                            log.error("Failed to load schema list", throwable);
                            // Exceptions from supplyAsync usually arrive wrapped, so the cause's
                            // message is preferred when one exists.
                            fireError(throwable.getCause() != null ? throwable.getCause().getMessage() : throwable.getMessage());
                            return;
                        }
                        sourceSchemas.setAll(result.schemas());
                        cbSourceSchema.getSelectionModel().clearSelection();
                        cbSourceSchema.setValue(null);
                        clearSourceObjects();

                        // Setting the restored schema fires the schema listener, which loads that
                        // schema's objects in turn.
                        if (schemaComparisonState != null && schemaComparisonState.getSourceSchemaName() != null) {
                            sourceSchemas.stream()
                                    .filter(schema -> Objects.equals(schema.getSchemaName(), schemaComparisonState.getSourceSchemaName()))
                                    .findFirst()
                                    .ifPresent(cbSourceSchema::setValue);
                        }
                    } finally {
                        sourceBusyProperty.set(false);
                    }
                }));
    }

    /**
     * Target counterpart of loadSourceSchemas. Because no object table exists on this side, it
     * clears the comparison results instead of loading objects.
     */
    private void loadTargetSchemas(DbCfg dbCfg) {
        targetBusyProperty.set(true);
        CompletableFuture
                .supplyAsync(() -> loadSchemaContext(dbCfg), ThreadPoolUtil.EXECUTOR)
                .whenComplete((result, throwable) -> Platform.runLater(() -> {
                    try {
                        if (throwable != null) {
                            log.error("Failed to load schema list", throwable);
                            fireError(throwable.getCause() != null ? throwable.getCause().getMessage() : throwable.getMessage());
                            return;
                        }
                        targetSchemas.setAll(result.schemas());
                        cbTargetSchema.getSelectionModel().clearSelection();
                        cbTargetSchema.setValue(null);
                        clearCompareResult();
                        if (schemaComparisonState != null && schemaComparisonState.getTargetSchemaName() != null) {
                            targetSchemas.stream()
                                    .filter(schema -> Objects.equals(schema.getSchemaName(), schemaComparisonState.getTargetSchemaName()))
                                    .findFirst()
                                    .ifPresent(cbTargetSchema::setValue);
                        }
                    } finally {
                        targetBusyProperty.set(false);
                    }
                }));
    }

    /**
     * Does nothing until both a database and a schema are chosen. The schema name is read on the
     * FX thread before the async call, so the worker never reads the combos.
     */
    private void loadSourceObjects() {
        DbCfg dbCfg = cbSourceDb.getValue();
        DBSchema schema = cbSourceSchema.getValue();
        if (dbCfg == null || schema == null) {
            return;
        }
        sourceBusyProperty.set(true);
        String schemaName = schema.getSchemaName();
        CompletableFuture
                .supplyAsync(() -> loadRows(dbCfg, schemaName), ThreadPoolUtil.EXECUTOR)
                .whenComplete((result, throwable) -> Platform.runLater(() -> {
                    try {
                        if (throwable != null) {
                            log.error("Failed to load schema objects", throwable);
                            fireError(throwable.getCause() != null ? throwable.getCause().getMessage() : throwable.getMessage());
                            return;
                        }
                        // Replacing the rows and then refiltering keeps the existing filter tags
                        // in force for the new schema.
                        sourceRows.setAll(result.rows());
                        applySourceFilter();
                    } finally {
                        sourceBusyProperty.set(false);
                    }
                }));
    }

    /**
     * Opens a short-lived session through execute and asks for objects of only those types that
     * are both in the comparable set and root types of this dialect. A non-200 result or null data
     * becomes an exception. Rows are sorted by the ObjectType declaration order, then by name
     * ignoring case, so "accounts" comes before "Orders" within one type.
     */
    private LoadedRows loadRows(DbCfg dbCfg, String schemaName) {
        return execute(dbCfg, context -> {
            List<ObjectType> objectTypesToLoad = Support.comparableObjectTypes(context.dialect().getRootTypes());
            Result schemaObjectsResult = DesktopApp.client.getObjectList(context.sessionId(), schemaName, objectTypesToLoad);
            if (schemaObjectsResult.getCode().intValue() != 200) {
                throw new IllegalStateException(schemaObjectsResult.getMsg());
            }
            List<DbObject> loadedRows = (List<DbObject>) schemaObjectsResult.getData();
            if (loadedRows == null) {
                throw new IllegalStateException(tr("FailedToLoadData").formatted("NullPointerException"));
            }
            List<DbObject> rows = loadedRows.stream()
                    .sorted(Comparator.comparing(DbObject::getObjectType, Comparator.comparingInt(Enum::ordinal))
                            .thenComparing(DbObject::getObjectName, String.CASE_INSENSITIVE_ORDER))
                    .toList();
            return new LoadedRows(rows);
        });
    }

    /**
     * Tags are trimmed and upper-cased with the root locale, and blank tags are dropped. If no
     * tags remain, every row is shown. The header box is recomputed because the visible set has
     * changed.
     */
    private void applySourceFilter() {
        List<String> filterTags = tfSourceFilter.getTags().stream()
                .map(tag -> tag.trim().toUpperCase(Locale.ROOT))
                .filter(tag -> !tag.isEmpty())
                .toList();
        visibleSourceRows.setAll(sourceRows.stream()
                .filter(item -> matchesFilterTags(item, filterTags))
                .toList());
        updateSourceHeaderCheckBox();
    }

    /**
     * A row passes only if every tag occurs in the upper-cased text "name comment". For example,
     * tags ORD and CUST match ORDERS with the comment "customer orders", but not ORDERS with no
     * comment. Null names and comments count as empty text.
     */
    private boolean matchesFilterTags(DbObject item, List<String> filterTags) {
        if (filterTags.isEmpty()) {
            return true;
        }
        String objectName = Optional.ofNullable(item.getObjectName()).orElse("");
        String comment = Optional.ofNullable(item.getComment()).orElse("");
        String text = (objectName + " " + comment).toUpperCase(Locale.ROOT);
        return filterTags.stream().allMatch(text::contains);
    }

    /**
     * Validates that all four choices are set and picks the objects to compare; with nothing
     * selected, it asks before comparing every loaded source object. It then drops objects
     * excluded by the options, locks both sides and starts a cancellable worker job. The job's
     * completion is handled on the FX thread.
     */
    @FXML
    private void onBtnCompareClick(ActionEvent event) {
        DbCfg sourceDb = cbSourceDb.getValue();
        DbCfg targetDb = cbTargetDb.getValue();
        if (sourceDb == null || targetDb == null || cbSourceSchema.getValue() == null || cbTargetSchema.getValue() == null) {
            fireError(tr("FailedToLoadData").formatted(tr("Export.schema")));
            return;
        }

        List<DbObject> selectedObjects = new ArrayList<>(tvSourceObjects.getSelectionModel().getSelectedItems());
        // An empty selection together with no loaded rows means there is nothing at all to
        // compare.
        if (selectedObjects.isEmpty() && sourceRows.isEmpty()) {
            fireError(tr("NoObjectSelected"));
            return;
        }

        if (selectedObjects.isEmpty()) {
            if (!confirmCompareAll()) {
                return;
            }
            selectedObjects = new ArrayList<>(sourceRows);
        }

        // The options are read here on the FX thread and passed to the worker, so checkbox changes
        // during a run cannot affect it.
        Support.ComparisonOptions options = getComparisonOptions();
        List<DbObject> objectsToCompare = selectedObjects.stream()
                .filter(item -> !Support.isObjectIgnored(item, options))
                .toList();
        if (objectsToCompare.isEmpty()) {
            fireError(tr("Compare.noComparableObjects"));
            return;
        }

        final List<DbObject> finalObjectsToCompare = objectsToCompare;
        String targetSchemaName = cbTargetSchema.getValue().getSchemaName();
        sourceBusyProperty.set(true);
        targetBusyProperty.set(true);
        // Starts at "0/0". compareObjects reports the real total once its plan is built.
        beginCompareProgress(0);
        future = BreakableFuture.applyInterruptibleAsync(() -> compareObjects(sourceDb, targetDb, finalObjectsToCompare, targetSchemaName, options), ThreadPoolUtil.EXECUTOR);
        future.whenComplete((result, throwable) -> Platform.runLater(() -> {
            try {
                // After close() the result is discarded, but finally still clears the busy flags
                // and hides the progress bar.
                if (closed) {
                    return;
                }
                if (throwable != null) {
                    log.error("Failed to compare schema objects", throwable);
                    fireError(throwable.getCause() != null ? throwable.getCause().getMessage() : throwable.getMessage());
                    return;
                }
                applyComparisonResult(result);
            } finally {
                sourceBusyProperty.set(false);
                targetBusyProperty.set(false);
                endCompareProgress();
            }
        }));
    }

    /**
     * Modal confirmation for comparing every loaded source object. Only an explicit OK returns
     * true; closing the dialog counts as a refusal.
     */
    private boolean confirmCompareAll() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(tr("BtnCompare"));
        alert.setHeaderText(null);
        alert.setContentText(tr("Compare.confirmAllSource"));
        alert.initOwner(getScene().getWindow());
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initStyle(StageStyle.UTILITY);
        Optional<ButtonType> result = alert.showAndWait();
        return result.isPresent() && result.get() == ButtonType.OK;
    }

    /**
     * Worker-thread body of a comparison. It takes cached sessions for both databases, lists the
     * target schema's objects through a separate short-lived session, plans which keys to compare
     * and loads each pair. The result is the combined YAML diff and the SQL script. An empty plan
     * throws, with a message that depends on whether both databases share a type.
     */
    private ComparisonResult compareObjects(DbCfg sourceDb, DbCfg targetDb, List<DbObject> sourceObjects, String targetSchemaName, Support.ComparisonOptions options) {
        SessionContext sourceContext = getSessionContext(sourceDb);
        SessionContext targetContext = getSessionContext(targetDb);
        List<DbObject> targetObjects = loadRows(targetDb, targetSchemaName).rows().stream()
                .filter(item -> !Support.isObjectIgnored(item, options))
                .toList();
        ComparisonPlan comparisonPlan = buildComparisonPlan(sourceDb, targetDb, sourceObjects, targetObjects, options);
        if (comparisonPlan.keys().isEmpty()) {
            throw new IllegalStateException(isSameDatabaseType(sourceDb, targetDb)
                    ? tr("Compare.matchByNameTypeOnly")
                    : tr("Compare.tableOnlyAcrossDbTypes"));
        }
        // The total is known only here, after planning; each update is handed to the FX thread.
        updateCompareProgress(0, comparisonPlan.keys().size());

        Map<String, DbObject> sourceByKey = toDbObjectMap(sourceObjects);
        Map<String, DbObject> targetByKey = toDbObjectMap(targetObjects);
        // Orders keys by source object name ignoring case, then by type name, then by the key
        // itself. For example, "Orders" as a TABLE and a VIEW come out TABLE first, because
        // "TABLE" sorts before "VIEW". Every key comes from a source object, so each lookup in
        // sourceByKey succeeds.
        List<String> orderedKeys = comparisonPlan.keys().stream()
                .sorted(Comparator.comparing((String key) -> sourceByKey.get(key).getObjectName(), Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
                        .thenComparing(key -> sourceByKey.get(key).getObjectType().name(), Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
                        .thenComparing(Comparator.naturalOrder()))
                .toList();
        List<ComparableObjectData> sourceData = new ArrayList<>();
        List<ComparableObjectData> targetData = new ArrayList<>();

        int progress = 0;
        // Adds exactly one source entry and one target entry per key, so both lists stay
        // index-aligned for buildComparedObjectYamls. A target without that key gets an empty
        // placeholder marked as missing.
        for (String key : orderedKeys) {
            // Both sides pass the target's dialect, so a source table from another database type
            // is normalized toward the target's type names before rendering.
            sourceData.add(loadComparableObject(sourceContext, sourceByKey.get(key), targetContext.dialect(), options));
            DbObject targetObject = targetByKey.get(key);
            targetData.add(targetObject == null
                    ? createMissingComparableObject(sourceByKey.get(key))
                    : loadComparableObject(targetContext, targetObject, targetContext.dialect(), options));
            progress++;
            updateCompareProgress(progress, comparisonPlan.keys().size());
        }

        List<ComparedObjectYaml> comparedObjectYamls = buildComparedObjectYamls(sourceData, targetData);
        // The script is run against the target, so the source objects take the target schema.
        sourceData.forEach(data -> data.dbObject().setSchemaName(targetSchemaName));
        // This runs after the schema rename above, so the generated statements name the target
        // schema while the YAML, already produced, is unaffected.
        String diffSql = buildDiffSql(sourceContext, targetContext, sourceData, targetData, comparisonPlan.missingTargetTableKeys());

        return new ComparisonResult(
                Support.buildCombinedYamlDiff(comparedObjectYamls),
                diffSql
        );
    }

    /**
     * Decides which source objects become comparison keys. Ignored objects and types the target
     * does not support are skipped. A source table missing from the target is both compared and
     * flagged for a full create. Tables and DDL-replace types are always included. Any other type
     * is included only when both databases share a type and the target has the object. Keys are
     * held in case-insensitive sorted sets.
     */
    private ComparisonPlan buildComparisonPlan(DbCfg sourceDb, DbCfg targetDb, List<DbObject> sourceObjects, List<DbObject> targetObjects, Support.ComparisonOptions options) {
        boolean sameDbType = isSameDatabaseType(sourceDb, targetDb);
        Map<String, DbObject> targetByKey = toDbObjectMap(targetObjects);
        TreeSet<String> keys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        TreeSet<String> missingTargetTableKeys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Resolved once for the whole plan rather than per object.
        Set<ObjectType> targetRootTypes = loadTargetSupportedTypes(targetDb, targetObjects);
        for (DbObject sourceObject : sourceObjects) {
            if (Support.isObjectIgnored(sourceObject, options)) {
                continue;
            }
            if (!Support.isTargetTypeSupported(sourceObject.getObjectType(), targetRootTypes)) {
                continue;
            }
            String key = comparisonKey(sourceObject);
            DbObject targetObject = targetByKey.get(key);
            if (Support.shouldMarkMissingTargetTable(sourceObject, targetObject)) {
                keys.add(key);
                missingTargetTableKeys.add(key);
                continue;
            }
            if (Support.shouldIncludeInComparison(sourceObject, targetObject, sameDbType)) {
                keys.add(key);
            }
        }
        return new ComparisonPlan(keys, missingTargetTableKeys);
    }

    /**
     * Asks a fresh target session for its dialect's root types. If that fails, it falls back to
     * the types seen among the loaded target objects, which may be a narrower set.
     */
    private Set<ObjectType> loadTargetSupportedTypes(DbCfg targetDb, List<DbObject> targetObjects) {
        Set<ObjectType> supportedTypes = EnumSet.noneOf(ObjectType.class);
        try {
            supportedTypes.addAll(execute(targetDb, context -> Arrays.asList(context.dialect().getRootTypes())));
        } catch (Exception e) {
            log.warn("Failed to load target root object types, falling back to loaded target objects", e);
            targetObjects.stream().map(DbObject::getObjectType).filter(Objects::nonNull).forEach(supportedTypes::add);
        }
        return supportedTypes;
    }

    /**
     * Compares only the configured type codes, so two connections of the same type count as the
     * same database type even if their servers differ.
     */
    private boolean isSameDatabaseType(DbCfg sourceDb, DbCfg targetDb) {
        return Objects.equals(sourceDb.getDbType(), targetDb.getDbType());
    }

    /**
     * Key to object map in input order. Objects whose keys collide, such as two names differing
     * only in case within one type, keep only the last one.
     */
    private Map<String, DbObject> toDbObjectMap(List<DbObject> objects) {
        Map<String, DbObject> result = new LinkedHashMap<>();
        for (DbObject object : objects) {
            result.put(comparisonKey(object), object);
        }
        return result;
    }

    /**
     * Builds a type-qualified, upper-cased key, so "Orders" as a TABLE becomes "TABLE:ORDERS" and
     * matches "orders" on the other side. It must stay identical to
     * ComparableObjectData.comparisonKey, because buildDiffSql pairs entries by that version.
     */
    private String comparisonKey(DbObject object) {
        return object.getObjectType().name() + ":" + object.getObjectName().toUpperCase(Locale.ROOT);
    }

    /**
     * Unticked normalization maps to NONE whatever the combo holds, so the combo value only
     * matters while the checkbox is ticked.
     */
    private Support.ComparisonOptions getComparisonOptions() {
        return new Support.ComparisonOptions(
                cbIgnoreViews.isSelected(),
                cbIgnoreIndexes.isSelected(),
                cbIgnoreConstraints.isSelected(),
                cbIgnoreTriggers.isSelected(),
                cbIgnoreLengthScale.isSelected(),
                cbNormalizeIdentifierCase.isSelected()
                        ? cbIdentifierCaseNormalization.getValue()
                        : DbSchemaYamlUtils.IdentifierCaseNormalization.NONE
        );
    }

    /**
     * Called on the FX thread before the job starts. It resets the bar and label and makes both
     * visible.
     */
    private void beginCompareProgress(int total) {
        compareProgressProperty.set(0);
        compareProgressTextProperty.set("0/" + total);
        compareProgressVisibleProperty.set(true);
    }

    /**
     * Called from the worker, so the property writes are posted to the FX thread. A zero total
     * shows no progress instead of dividing by zero; for example, 3 of 12 sets 0.25.
     */
    private void updateCompareProgress(int current, int total) {
        Platform.runLater(() -> {
            compareProgressProperty.set(total <= 0 ? 0 : (double) current / total);
            compareProgressTextProperty.set(current + "/" + total);
        });
    }

    /**
     * Only hides the bar and label; the values are reset by the next beginCompareProgress.
     */
    private void endCompareProgress() {
        compareProgressVisibleProperty.set(false);
    }

    /**
     * Pairs the lists by index, which relies on compareObjects having appended one source and one
     * target entry per key in the same loop. The source object labels each pair.
     */
    private List<ComparedObjectYaml> buildComparedObjectYamls(List<ComparableObjectData> sourceData, List<ComparableObjectData> targetData) {
        List<ComparedObjectYaml> result = new ArrayList<>();
        for (int index = 0; index < sourceData.size(); index++) {
            ComparableObjectData sourceItem = sourceData.get(index);
            ComparableObjectData targetItem = targetData.get(index);
            result.add(new ComparedObjectYaml(
                    sourceItem.dbObject(),
                    buildSingleObjectYaml(sourceItem),
                    buildSingleObjectYaml(targetItem)
            ));
        }
        return result;
    }

    /**
     * Re-wraps the object's extracted entries under a document marker and a section header, so
     * each side becomes a small standalone YAML text. A missing or empty side yields just the two
     * header lines, so in the diff all of the other side's entry lines show as one-sided.
     */
    private String buildSingleObjectYaml(ComparableObjectData comparableObjectData) {
        String sectionName = getYamlSectionName(comparableObjectData);
        String objectYaml = extractYamlEntryBlock(comparableObjectData);
        if (objectYaml.isBlank()) {
            return "---" + NEWLINE
                    + sectionName + ":" + NEWLINE;
        }
        return "---" + NEWLINE
                + sectionName + ":" + NEWLINE
                + objectYaml;
    }

    /**
     * The section name must equal the top-level key in the object's generated YAML; otherwise
     * extractYamlEntryBlock finds no header and returns nothing. Packages and other definition
     * types fall to "definitions", the key that wrapDefinitionYaml writes.
     */
    private String getYamlSectionName(ComparableObjectData comparableObjectData) {
        return switch (comparableObjectData.dbObject().getObjectType()) {
            case TABLE -> "tables";
            case VIEW -> "views";
            case TRIGGER -> "triggers";
            case FUNCTION, PROCEDURE -> "routines";
            default -> "definitions";
        };
    }

    /**
     * Pulls the indented lines under the expected section header out of the object's YAML. It
     * converts line endings, drops one leading "---" line, skips lines up to an exact header
     * match, and then copies lines until the first non-empty line that starts at column zero. For
     * example, "---\ntables:\n  t1:\n    a: 1\nviews:\n" yields "  t1:\n    a: 1". Without a
     * matching header the result is empty.
     */
    private String extractYamlEntryBlock(ComparableObjectData comparableObjectData) {
        String yaml = comparableObjectData.yaml();
        if (yaml == null || yaml.isBlank()) {
            return "";
        }
        String normalizedYaml = yaml.replace("\r\n", "\n").replace('\r', '\n');
        if (normalizedYaml.startsWith("---\n")) {
            normalizedYaml = normalizedYaml.substring(4);
        } else if (normalizedYaml.equals("---")) {
            normalizedYaml = "";
        }

        String expectedHeader = getYamlSectionName(comparableObjectData) + ":";
        // A limit of -1 keeps trailing empty strings, so blank lines at the end are kept here and
        // trimmed by the loop below.
        List<String> lines = normalizedYaml.isEmpty() ? List.of() : List.of(normalizedYaml.split("\n", -1));
        StringBuilder result = new StringBuilder();
        boolean insideSection = false;
        for (String line : lines) {
            if (!insideSection) {
                if (line.equals(expectedHeader)) {
                    insideSection = true;
                }
                continue;
            }
            // Empty lines do not end the section, so blank lines inside a block scalar survive the
            // extraction.
            if (!line.isEmpty() && !Character.isWhitespace(line.charAt(0))) {
                break;
            }
            if (!result.isEmpty()) {
                result.append(NEWLINE);
            }
            result.append(line);
        }
        // Blank lines at the end of the section leave trailing line feeds, because lines are
        // joined with separators. For example, "  a: 1", "", "" becomes "  a: 1\n\n" and is
        // trimmed to "  a: 1".
        while (!result.isEmpty() && result.charAt(result.length() - 1) == '\n') {
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * Clears the positions, the list, the selection, the diff decorations and all three text
     * areas, so no part of an old result outlives a selection change.
     */
    private void clearCompareResult() {
        comparedObjectPositions.clear();
        comparedObjects.clear();
        lvCompareObjects.getSelectionModel().clearSelection();
        clearYamlDiffDecorations();
        caSourceYaml.clear();
        caTargetYaml.clear();
        saDiffSql.clear();
    }

    /**
     * Remembers the selected object's key, then clears the selection before anything is replaced,
     * so the selection listener cannot scroll using old positions. The positions map is filled
     * before comparedObjects, because selecting an item reads it at once. The same key is selected
     * again if it is still present; otherwise the first item is selected.
     */
    private void applyComparisonResult(ComparisonResult comparisonResult) {
        DbObject selectedObject = lvCompareObjects.getSelectionModel().getSelectedItem();
        String selectedKey = selectedObject == null ? null : comparisonKey(selectedObject);
        lvCompareObjects.getSelectionModel().clearSelection();
        comparedObjectPositions.clear();
        comparisonResult.yamlDiff().positions().forEach(position -> comparedObjectPositions.put(comparisonKey(position.dbObject()), position));
        applyYamlDiffHighlights(comparisonResult.yamlDiff().rows());
        comparedObjects.setAll(comparisonResult.yamlDiff().positions().stream().map(ObjectYamlPosition::dbObject).toList());
        saDiffSql.setText(comparisonResult.diffSql());

        DbObject objectToSelect = comparedObjects.stream()
                .filter(item -> Objects.equals(comparisonKey(item), selectedKey))
                .findFirst()
                .orElse(comparedObjects.isEmpty() ? null : comparedObjects.get(0));
        lvCompareObjects.getSelectionModel().select(objectToSelect);
        lvCompareObjects.scrollTo(objectToSelect);
    }

    /**
     * Lays both areas out first so line scrolling uses the newly set text. Each pane scrolls to
     * its own start line, which can differ when one side has more lines above. The sync flag stops
     * the scroll listeners from overwriting one pane's position with the other's.
     */
    private void showComparedObject(DbObject dbObject) {
        if (dbObject == null) {
            return;
        }
        ObjectYamlPosition position = comparedObjectPositions.get(comparisonKey(dbObject));
        if (position == null) {
            return;
        }
        scrollSyncing.set(true);
        try {
            caSourceYaml.layout();
            caTargetYaml.layout();
            caSourceYaml.scrollToLine(position.sourceLine());
            caTargetYaml.scrollToLine(position.targetLine());
        } finally {
            scrollSyncing.set(false);
        }
    }

    /* -- YAML diff rendering with FileDiffUtil -- */

    private static final String YAML_ADDED_STYLE_CLASS = "diff-line-added";
    /**
     * Row-level style classes for lines present only in the target, only in the source, or on both
     * sides with changes.
     */
    private static final String YAML_DELETED_STYLE_CLASS = "diff-line-deleted";
    private static final String YAML_CHANGED_STYLE_CLASS = "diff-line-changed";
    /**
     * Translucent fills for changed character ranges: reddish in the source pane and greenish in
     * the target pane.
     */
    private static final Color YAML_INTRA_SRC = Color.rgb(255, 150, 150, 0.55);
    private static final Color YAML_INTRA_TGT = Color.rgb(150, 255, 150, 0.55);

    /**
     * Sets both pane texts from the diff rows, then walks the rows, keeping a line index and a
     * character offset for each pane. Each row consumes lines only on the side or sides it
     * occupies. A one-sided row adds a placeholder line on the other pane so the two stay aligned.
     * Offsets advance by the line length plus one for its line feed; for example, an unchanged "a:
     * 1" row moves both offsets by 5.
     */
    private void applyYamlDiffHighlights(List<FileDiffUtil.DiffRow> rows) {
        clearYamlDiffDecorations();

        String sourceText = FileDiffUtil.renderPreviousText(rows);
        String targetText = FileDiffUtil.renderCurrentText(rows);

        caSourceYaml.setText(sourceText);
        caTargetYaml.setText(targetText);

        // Line indices and character offsets of the current row in each area
        int srcLineIdx = 0;
        int tgtLineIdx = 0;
        int srcOffset = 0;
        int tgtOffset = 0;

        for (FileDiffUtil.DiffRow row : rows) {
            switch (row.changeType()) {
                case REPLACE -> {
                    caSourceYaml.addLineBackground(srcLineIdx, YAML_CHANGED_STYLE_CLASS);
                    caTargetYaml.addLineBackground(tgtLineIdx, YAML_CHANGED_STYLE_CLASS);

                    // intraLineDiff takes the target line first, so its aRanges are offsets into
                    // the target line and its bRanges are offsets into the source line. Empty
                    // ranges are skipped.
                    FileDiffUtil.IntraLineDiffResult intra = FileDiffUtil.intraLineDiff(row.currentLine(), row.previousLine());
                    for (int[] rng : intra.aRanges()) {
                        if (rng[1] > rng[0]) caTargetYaml.addIntraLineHighlight(tgtOffset + rng[0], tgtOffset + rng[1], YAML_INTRA_TGT);
                    }
                    for (int[] rng : intra.bRanges()) {
                        if (rng[1] > rng[0]) caSourceYaml.addIntraLineHighlight(srcOffset + rng[0], srcOffset + rng[1], YAML_INTRA_SRC);
                    }

                    srcOffset += row.previousLine().length() + 1;
                    tgtOffset += row.currentLine().length() + 1;
                    srcLineIdx++;
                    tgtLineIdx++;
                }
                case DELETED -> {
                    caSourceYaml.addLineBackground(srcLineIdx, YAML_DELETED_STYLE_CLASS);
                    // The placeholder is inserted at the target's current index, and the target
                    // counters do not advance, because the target text holds no line for this row.
                    caTargetYaml.addEmptyLine(tgtLineIdx, YAML_DELETED_STYLE_CLASS);
                    srcOffset += row.previousLine().length() + 1;
                    srcLineIdx++;
                }
                case ADDED -> {
                    caTargetYaml.addLineBackground(tgtLineIdx, YAML_ADDED_STYLE_CLASS);
                    caSourceYaml.addEmptyLine(srcLineIdx, YAML_ADDED_STYLE_CLASS);
                    tgtOffset += row.currentLine().length() + 1;
                    tgtLineIdx++;
                }
                case SAME -> {
                    srcOffset += row.previousLine().length() + 1;
                    tgtOffset += row.currentLine().length() + 1;
                    srcLineIdx++;
                    tgtLineIdx++;
                }
                default -> {
                }
            }
        }
    }

    /**
     * Removes placeholders, line backgrounds and intra-line highlights from both panes, so a new
     * diff starts with no leftover decoration.
     */
    private void clearYamlDiffDecorations() {
        caSourceYaml.clearEmptyLines();
        caTargetYaml.clearEmptyLines();
        caSourceYaml.clearLineBackgrounds();
        caTargetYaml.clearLineBackgrounds();
        caSourceYaml.clearIntraLineHighlights();
        caTargetYaml.clearIntraLineHighlights();
    }

    /**
     * Loads the object's DDL, then builds a type-specific model and its YAML with the chosen
     * identifier case. Tables come from the table/view details request. Child ids are replaced by
     * a hash of each child's name, partitions are dropped, the table is normalized when the source
     * dialect class differs from the target's, and the ignore options are applied before
     * rendering. Views take the loaded DDL as their definition. Triggers, routines and packages
     * are built from name and DDL alone, and packages and any other type get definition-style
     * YAML.
     */
    private ComparableObjectData loadComparableObject(SessionContext context, DbObject dbObject, JdbcAdapter targetDialect, Support.ComparisonOptions options) {
        String ddl = loadDdl(context, dbObject);

        DbSchemaYamlUtils.IdentifierCaseNormalization idLowerCase = options.identifierCaseNormalization();
        return switch (dbObject.getObjectType()) {
            case TABLE -> {
                Result result = DesktopApp.client.getTableAndView(context.sessionId(), dbObject.getSchemaName(), dbObject.getObjectName());
                if (result.getCode().intValue() != 200 || !(result.getData() instanceof DbTable dbTable)) {
                    throw new IllegalStateException(result.getMsg());
                }
                // Setting each child's id to a hash of its name alone gives same-named columns,
                // indexes, constraints and triggers the same id in both databases. Ids assigned by
                // each database therefore do not show up as differences.
                Consumer<DbObject> consumer = item -> item.setObjectId(Objects.hash(item.getObjectName()));
                dbTable.getColumns().forEach(consumer);
                dbTable.getIndices().forEach(consumer);
                dbTable.getConstraints().forEach(consumer);
                dbTable.getTriggers().forEach(consumer);
                dbTable.getPartitions().clear();
                // Only a different adapter class triggers type translation. Same-dialect tables
                // keep their native type names.
                if (context.dialect().getClass() != targetDialect.getClass()) {
                    normalizeTableForTargetDialect(dbTable, context.dialect(), targetDialect);
                }
                Support.applyIgnoreOptions(dbTable, options);

                yield new ComparableObjectData(
                        dbTable,
                        DbSchemaYamlUtils.toYaml(dbTable, idLowerCase),
                        ddl,
                        false
                );
            }
            case VIEW -> {
                Result result = DesktopApp.client.getTableAndView(context.sessionId(), dbObject.getSchemaName(), dbObject.getObjectName());
                if (result.getCode().intValue() != 200 || !(result.getData() instanceof DbView dbView)) {
                    throw new IllegalStateException(result.getMsg());
                }
                dbView.setDefinition(ddl);
                yield new ComparableObjectData(
                        dbView,
                        DbSchemaYamlUtils.toYaml(dbView, idLowerCase),
                        ddl,
                        false
                );
            }
            case TRIGGER -> {
                DbTrigger dbTrigger = new DbTrigger();
                dbTrigger.setSchemaName(dbObject.getSchemaName());
                dbTrigger.setName(dbObject.getObjectName());
                dbTrigger.setDefinition(ddl);
                yield new ComparableObjectData(
                        dbTrigger,
                        DbSchemaYamlUtils.toYaml(dbTrigger, idLowerCase),
                        ddl,
                        false
                );
            }
            case FUNCTION, PROCEDURE -> {
                DbPackage.DbRoutine routine = new DbPackage.DbRoutine(dbObject.getObjectType());
                routine.setSchemaName(dbObject.getSchemaName());
                routine.setObjectName(dbObject.getObjectName());
                routine.setDefinition(ddl);
                yield new ComparableObjectData(
                        routine,
                        DbSchemaYamlUtils.toYaml(routine, idLowerCase),
                        ddl,
                        false
                );
            }
            case PACKAGE -> {
                DbPackage dbPackage = new DbPackage();
                dbPackage.setSchemaName(dbObject.getSchemaName());
                dbPackage.setObjectName(dbObject.getObjectName());
                dbPackage.setDefinition(ddl);
                yield new ComparableObjectData(
                        dbPackage,
                        wrapDefinitionYaml(dbPackage, ddl, idLowerCase),
                        ddl,
                        false
                );
            }
            // Any other type is copied field by field into a definition object that carries the
            // DDL, and its YAML is written by wrapDefinitionYaml.
            default -> {
                DbDefinitionObject definitionObject = new DbDefinitionObject();
                definitionObject.setObjectType(dbObject.getObjectType());
                definitionObject.setObjectId(dbObject.getObjectId());
                definitionObject.setObjectName(dbObject.getObjectName());
                definitionObject.setSchemaName(dbObject.getSchemaName());
                definitionObject.setComment(dbObject.getComment());
                definitionObject.setStatus(dbObject.isStatus());
                definitionObject.setObject(dbObject.isObject());
                definitionObject.setDependencies(dbObject.getDependencies());
                definitionObject.setDefinition(ddl);
                yield new ComparableObjectData(
                        definitionObject,
                        wrapDefinitionYaml(definitionObject, ddl, idLowerCase),
                        ddl,
                        false
                );
            }
        };
    }

    /**
     * Placeholder for a target that lacks the key. Empty YAML makes buildSingleObjectYaml emit
     * only headers, and the missing flag makes buildPairSql treat the target as absent.
     */
    private ComparableObjectData createMissingComparableObject(DbObject dbObject) {
        return new ComparableObjectData(dbObject, "", "", true);
    }

    /**
     * Rewrites a source table in the target dialect's terms. A column whose JDBC type is NULL or
     * OTHER is re-derived from its type name by the source adapter. The target adapter then names
     * that type, and if the name is blank or does not map back to the same JDBC type, the column
     * becomes "unknown". Index and constraint kinds are passed through adapter-neutral integer
     * constants.
     */
    private static void normalizeTableForTargetDialect(DbTable table, JdbcAdapter srcDialect, JdbcAdapter tgtDialect) {
        if (table == null || srcDialect == null || tgtDialect == null) return;

        for (DbColumn col : table.getColumns()) {
            int type = col.getType();
            if (type == Types.NULL || type == Types.OTHER) {
                type = srcDialect.getSqlType(col.getTypeName() == null ? "" : col.getTypeName());
            }
            col.setType(type);

            String nativeType = tgtDialect.getNativeType(type);
            // Verify the generated native type round-trips through the target adapter
            if (nativeType == null || nativeType.isBlank() || tgtDialect.getSqlType(nativeType) != type) {
                nativeType = "unknown";
            }
            col.setTypeName(nativeType);
        }

        // Normalize index type constants
        for (DbTable.Index idx : table.getIndices()) {
            int sharedType = srcDialect.toIndexTypeConstant(idx.getType());
            idx.setType(tgtDialect.fromIndexTypeConstant(sharedType));
        }

        // Normalize constraint type constants
        for (DbTable.Constraint constraint : table.getConstraints()) {
            int sharedType = srcDialect.toConstraintTypeConstant(constraint.getType());
            constraint.setType(tgtDialect.fromConstraintTypeConstant(sharedType));
        }
    }

    /**
     * A non-200 result becomes an exception that aborts the whole comparison. The DDL is
     * normalized, so line endings and outer whitespace do not count as differences.
     */
    private String loadDdl(SessionContext context, DbObject dbObject) {
        Result result = DesktopApp.client.loadDDL(context.sessionId(), dbObject, new ObjectOption());
        if (result.getCode().intValue() != 200) {
            throw new IllegalStateException(result.getMsg());
        }
        return normalizeBlock((String) result.getData());
    }

    /**
     * Pairs source and target entries by comparison key and appends one SQL block per key,
     * skipping blank ones. Keys are visited in case-insensitive key order, that is by type name
     * then object name, which can differ from the YAML order. When the adapter classes differ and
     * some SQL exists, a warning comment line is put in front.
     */
    private String buildDiffSql(SessionContext sourceContext, SessionContext targetContext, List<ComparableObjectData> sourceData, List<ComparableObjectData> targetData, Set<String> missingTargetTableKeys) {
        StringBuilder result = new StringBuilder();
        boolean crossDialect = !sourceContext.dialect().getClass().equals(targetContext.dialect().getClass());
        Map<String, ComparableObjectData> sourceByKey = new LinkedHashMap<>();
        for (ComparableObjectData comparableObjectData : sourceData) {
            sourceByKey.put(comparableObjectData.comparisonKey(), comparableObjectData);
        }
        Map<String, ComparableObjectData> targetByKey = new LinkedHashMap<>();
        for (ComparableObjectData comparableObjectData : targetData) {
            targetByKey.put(comparableObjectData.comparisonKey(), comparableObjectData);
        }
        TreeSet<String> keys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        keys.addAll(sourceByKey.keySet());
        keys.addAll(targetByKey.keySet());
        for (String key : keys) {
            appendSql(result, buildPairSql(targetContext.dialect(), sourceByKey.get(key), targetByKey.get(key), missingTargetTableKeys.contains(key)));
        }
        if (crossDialect && !result.isEmpty()) {
            result.insert(0, "-- " + tr("Compare.crossDialectWarning") + NEWLINE + NEWLINE);
        }
        return result.toString();
    }

    /**
     * Chooses the SQL for one key. A source table flagged as missing in the target gets the target
     * dialect's full table DDL. DDL-replace types get the target dialect's statement for the
     * existing target object with no new version, followed by its statement for the source object
     * with no old version. Everything else uses the dialect's diff SQL. Non-blank SQL is prefixed
     * with a comment naming the object, and blank SQL is returned unchanged so appendSql skips it.
     */
    private String buildPairSql(JdbcAdapter targetDialect, ComparableObjectData sourceData, ComparableObjectData targetData, boolean treatAsMissingTarget) {
        DbObject sourceObject = sourceData == null ? null : sourceData.dbObject();
        DbObject targetObject = targetData == null || targetData.missing() ? null : targetData.dbObject();
        String sql;
        if (treatAsMissingTarget && sourceObject instanceof DbTable dbTable) {
            sql = JdbcAdapter.normalizeSql(targetDialect.getTableDDL(dbTable, new ObjectOption()));
        } else if (Support.isDdlReplaceOnly(sourceObject != null ? sourceObject.getObjectType() : targetObject != null ? targetObject.getObjectType() : null)) {
            sql = joinSql(
                    targetObject == null ? "" : targetDialect.updateSql(null, targetObject),
                    sourceObject == null ? "" : targetDialect.updateSql(sourceObject, null)
            );
        } else {
            sql = targetDialect.getDiffSql(sourceObject, targetObject);
        }
        if (sql == null || sql.isBlank()) {
            return sql;
        }
        String name = sourceObject == null ? targetObject.getObjectName() : sourceObject.getObjectName();
        return "-- " + name + NEWLINE + sql.strip();
    }

    /**
     * Lists schemas through a short-lived session and works out a preferred schema: the session's
     * own, else the configuration's last schema, else the dialect's default. A null result,
     * non-200 code or null data becomes an exception.
     */
    private LoadedSchemaContext loadSchemaContext(DbCfg dbCfg) {
        return execute(dbCfg, context -> {
            Result schemaListResult = DesktopApp.client.getSchemaList(context.sessionId());
            if (schemaListResult == null || schemaListResult.getCode().intValue() != 200 || schemaListResult.getData() == null) {
                throw new IllegalStateException(schemaListResult == null
                        ? tr("FailedToLoadData").formatted("NullPointerException")
                        : schemaListResult.getMsg());
            }
            List<DBSchema> schemaList = (List<DBSchema>) schemaListResult.getData();
            String defaultSchema = context.dialect().initDefaultSchema(schemaList, dbCfg);
            String preferredSchema = context.preferredSchema();
            if (preferredSchema == null || preferredSchema.isBlank()) {
                preferredSchema = dbCfg.getLastSchema();
            }
            if (preferredSchema == null || preferredSchema.isBlank()) {
                preferredSchema = defaultSchema;
            }
            SessionContext updatedContext = new SessionContext(
                    dbCfg,
                    context.sessionId(),
                    context.dialect(),
                    context.ownedSession(),
                    preferredSchema
            );
            return new LoadedSchemaContext(updatedContext, schemaList);
        });
    }

    /**
     * Opens a new session, builds its dialect, runs the function and always disconnects in
     * finally, even when the function throws. A connect result that is non-200 or lacks a
     * non-blank session id raises an exception carrying the server message.
     */
    private <T> T execute(DbCfg dbCfg, Function<SessionContext, T> function) {
        Result connectResult = DesktopApp.client.connect(dbCfg);
        if (connectResult.getCode().intValue() != 200 || connectResult.getData() == null || ((String) connectResult.getData()).isBlank()) {
            throw new IllegalStateException(connectResult.getMsg());
        }
        String sessionId = (String) connectResult.getData();
        SessionContext context = new SessionContext(
                dbCfg,
                sessionId,
                createDialect(dbCfg, sessionId),
                true,
                dbCfg.getLastSchema()
        );
        try {
            return function.apply(context);
        } finally {
            DesktopApp.client.disconnect(sessionId, true, null);
        }
    }

    /**
     * Returns the cached comparison session for this configuration, or connects and caches a new
     * one. Cached sessions stay open across runs until cleanupTransientSessions disconnects them.
     * A failed connect caches nothing and throws.
     */
    private SessionContext getSessionContext(DbCfg dbCfg) {
        String key = getDbCfgKey(dbCfg);
        SessionContext sessionContext = transientContexts.get(key);
        if (sessionContext != null) {
            return sessionContext;
        }
        Result connectResult = DesktopApp.client.connect(dbCfg);
        if (connectResult.getCode().intValue() != 200 || connectResult.getData() == null || ((String) connectResult.getData()).isBlank()) {
            throw new IllegalStateException(connectResult.getMsg());
        }
        String sessionId = (String) connectResult.getData();
        SessionContext newContext = new SessionContext(
                dbCfg,
                sessionId,
                createDialect(dbCfg, sessionId),
                true,
                dbCfg.getLastSchema()
        );
        transientContexts.put(key, newContext);
        return newContext;
    }

    /**
     * Picks the adapter from the configuration's type code. For MySQL and MariaDB adapters,
     * autocommit is first switched on with a SQL statement. For the SQL Server adapter it goes
     * through the client, and a failure there is only logged. Unlisted codes are handed to a tab
     * plugin, and if none supplies an adapter, an IllegalArgumentException is thrown.
     */
    private JdbcAdapter createDialect(DbCfg dbCfg, String sessionId) {
        return switch (dbCfg.getDbType()) {
            case "01" -> new OracleAdapter();
            case "02" -> new PgAdapter();
            case "03" -> {
                DesktopApp.client.execute(sessionId, new SqlWrapper("SET autocommit = 1", false));
                yield new MySQLAdapter();
            }
            case "06" -> {
                DesktopApp.client.execute(sessionId, new SqlWrapper("SET autocommit = 1", false));
                yield new MariaDBAdapter();
            }
            case "04" -> {
                Result result = DesktopApp.client.setAutoCommit(sessionId, true);
                if (result.getCode().intValue() != 200) {
                    log.warn("Failed to enable autocommit for SQL Server compare session: {}", result.getMsg());
                }
                yield new MsSQLAdapter();
            }
            case "51", "52" -> new H2Adapter();
            case "53", "54" -> new SqliteAdapter();
            default -> DesktopApp.pluginManager.getTabPluginByDbType(dbCfg.getDbType())
                    .map(plugin -> plugin.getJdbcAdapter(dbCfg.getDbType(), DesktopApp.client, sessionId))
                    .filter(Objects::nonNull)
                    .orElseThrow(() -> new IllegalArgumentException(tr("UnsupportedDbType") + " " + dbCfg.getDbType()));
        };
    }

    /**
     * Uses the configuration id, falling back to its identifier when the id is blank. A null
     * configuration maps to the empty key.
     */
    private String getDbCfgKey(DbCfg dbCfg) {
        if (dbCfg == null) {
            return "";
        }
        return (dbCfg.getId() == null || dbCfg.getId().isBlank()) ? dbCfg.getDbIdentifier() : dbCfg.getId();
    }

    /**
     * Disconnects every cached session and empties the cache, so the next comparison connects
     * again.
     */
    private void cleanupTransientSessions() {
        for (SessionContext context : transientContexts.values()) {
            DesktopApp.client.disconnect(context.sessionId(), true, null);
        }
        transientContexts.clear();
    }

    /**
     * Writes a one-entry definitions document whose key is the lower-cased type name, a dot and
     * the case-normalized object name, for example "  package.<name>: |-". Each DDL line follows,
     * indented four spaces, as a literal block with its final newline stripped.
     */
    private String wrapDefinitionYaml(DbObject dbObject, String definition, DbSchemaYamlUtils.IdentifierCaseNormalization idLowerCase) {
        StringBuilder result = new StringBuilder();
        result.append("---").append(NEWLINE);
        result.append("definitions:").append(NEWLINE);
        result.append("  ").append(dbObject.getObjectType().name().toLowerCase(Locale.ROOT))
                .append(".")
                .append(DbSchemaYamlUtils.normalizeIdentifier(dbObject.getObjectName(), idLowerCase))
                .append(": |-")
                .append(NEWLINE);
        // \R splits on any line break, and the limit of -1 keeps blank lines inside the DDL.
        for (String line : normalizeBlock(definition).split("\\R", -1)) {
            result.append("    ").append(line).append(NEWLINE);
        }
        return result.toString();
    }

    /**
     * Null becomes empty. CRLF and lone CR become LF, and outer whitespace is trimmed, so
     * "a\r\nb\r" becomes "a\nb".
     */
    private String normalizeBlock(String value) {
        return value == null ? "" : value.replace("\r\n", NEWLINE).replace('\r', '\n').trim();
    }

    /**
     * Skips null or blank SQL, separates blocks with one blank line, and strips each block's outer
     * whitespace.
     */
    private void appendSql(StringBuilder target, String sql) {
        if (sql == null || sql.isBlank()) {
            return;
        }
        if (target.length() > 0) {
            target.append(NEWLINE).append(NEWLINE);
        }
        target.append(sql.strip());
    }

    /**
     * Joins parts through appendSql, so empty parts add neither text nor separators.
     */
    private String joinSql(String... parts) {
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            appendSql(result, part);
        }
        return result.toString();
    }

    /**
     * Reports an error by firing a MessageEvent from this pane rather than showing a dialog
     * itself.
     */
    private void fireError(String message) {
        fireEvent(new MessageEvent(MessageEvent.ERROR, message));
    }

    /**
     * While either side is busy, it asks for confirmation and returns false on anything but OK. A
     * running comparison is then cancelled with interruption. Afterwards it marks the pane closed,
     * removes the YAML areas from their panes and releases their skins and content. A completion
     * that arrives later sees the closed flag and drops its result.
     */
    public boolean close() {
        if (sourceBusyProperty.get() || targetBusyProperty.get()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(tr("BtnCompare"));
            alert.setHeaderText(null);
            alert.setContentText(tr("Comparison.busy"));
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.WINDOW_MODAL);
            Optional<ButtonType> option = alert.showAndWait();
            if (option.isEmpty() || option.get() != ButtonType.OK) {
                return false;
            }
            if (future != null) {
                future.cancel(true);
            }
        }
        closed = true;
        sourceYamlPane.getChildren().clear();
        targetYamlPane.getChildren().clear();
        caSourceYaml.setSkin(null);
        caTargetYaml.setSkin(null);
        caSourceYaml.closeContent();
        caTargetYaml.closeContent();
        return true;
    }

    /**
     * Captures the selected configurations, the schema names as plain strings, and the option
     * flags. The case choice is stored as a constant name, defaulting to UPPERCASE when unset.
     */
    @Override
    public State getState() {
        SchemaComparisonState state = new SchemaComparisonState();
        state.setTypeName(this.getClass().getSimpleName());
        state.setSourceDbCfg(cbSourceDb.getValue());
        state.setSourceSchemaName(cbSourceSchema.getValue() == null ? null : cbSourceSchema.getValue().getSchemaName());
        state.setTargetDbCfg(cbTargetDb.getValue());
        state.setTargetSchemaName(cbTargetSchema.getValue() == null ? null : cbTargetSchema.getValue().getSchemaName());
        state.setIgnoreViews(cbIgnoreViews.isSelected());
        state.setIgnoreIndexes(cbIgnoreIndexes.isSelected());
        state.setIgnoreConstraints(cbIgnoreConstraints.isSelected());
        state.setIgnoreTriggers(cbIgnoreTriggers.isSelected());
        state.setIgnoreLengthScale(cbIgnoreLengthScale.isSelected());
        state.setNormalizeIdentifierCase(cbNormalizeIdentifierCase.isSelected());
        state.setIdentifierCaseNormalization(Optional.ofNullable(cbIdentifierCaseNormalization.getValue())
                .orElse(DbSchemaYamlUtils.IdentifierCaseNormalization.UPPERCASE)
                .name());
        return state;
    }

    /**
     * Applies the option checkboxes at once and keeps the state for later: databases and schemas
     * are reselected only when initializeConnections and the schema loaders run. A stored case
     * name that is not a constant makes valueOf throw. States of any other type are ignored.
     */
    @Override
    public void setState(State state) {
        if (state instanceof SchemaComparisonState savedState) {
            schemaComparisonState = savedState;
            cbIgnoreViews.setSelected(savedState.isIgnoreViews());
            cbIgnoreIndexes.setSelected(savedState.isIgnoreIndexes());
            cbIgnoreConstraints.setSelected(savedState.isIgnoreConstraints());
            cbIgnoreTriggers.setSelected(savedState.isIgnoreTriggers());
            cbIgnoreLengthScale.setSelected(savedState.isIgnoreLengthScale());
            cbNormalizeIdentifierCase.setSelected(savedState.isNormalizeIdentifierCase());
            cbIdentifierCaseNormalization.getSelectionModel().select(
                    Optional.ofNullable(savedState.getIdentifierCaseNormalization())
                            .map(DbSchemaYamlUtils.IdentifierCaseNormalization::valueOf)
                            .orElse(DbSchemaYamlUtils.IdentifierCaseNormalization.UPPERCASE)
            );
        }
    }

    private record LoadedRows(List<DbObject> rows) {
    }

    private record LoadedSchemaContext(SessionContext context, List<DBSchema> schemas) {
    }

    /**
     * The combined YAML diff and the SQL script produced by one comparison run.
     */
    private record ComparisonResult(CombinedYamlDiff yamlDiff, String diffSql) {
    }

    /**
     * All diff rows for every object in order, plus where each object's rows start.
     */
    record CombinedYamlDiff(List<FileDiffUtil.DiffRow> rows, List<ObjectYamlPosition> positions) {
    }

    /**
     * Zero-based line indexes, in the source and target panes, of an object's first YAML line.
     */
    record ObjectYamlPosition(DbObject dbObject, int sourceLine, int targetLine) {
    }

    /**
     * The keys to compare, plus the subset whose source tables are absent from the target and need
     * a full create.
     */
    private record ComparisonPlan(TreeSet<String> keys, TreeSet<String> missingTargetTableKeys) {
    }

    private record SessionContext(DbCfg dbCfg, String sessionId, JdbcAdapter dialect, boolean ownedSession,
                                  String preferredSchema) {
    }

    record ComparedObjectYaml(DbObject dbObject, String sourceYaml, String targetYaml) {
    }

    /**
     * One side of a compared pair. missing is true only for the target placeholder created when
     * the target lacks the key.
     */
    private record ComparableObjectData(DbObject dbObject, String yaml, String ddl, boolean missing) {
        /**
         * Must produce the same key as the outer comparisonKey; buildDiffSql pairs the source and
         * target entries through it.
         */
        private String comparisonKey() {
            return dbObject.getObjectType().name() + ":" + dbObject.getObjectName().toUpperCase(Locale.ROOT);
        }
    }

    /**
     * Static rules that decide which objects take part in a comparison and how their details are
     * trimmed and rendered.
     */
    static final class Support {
        /**
         * The only types offered for comparison. loadRows requests just the members of this set
         * that the dialect also reports as root types.
         */
        private static final Set<ObjectType> COMPARABLE_OBJECT_TYPES = EnumSet.of(
                ObjectType.TABLE,
                ObjectType.VIEW,
                ObjectType.FUNCTION,
                ObjectType.PROCEDURE,
                ObjectType.TRIGGER,
                ObjectType.PACKAGE
        );

        /**
         * Types whose SQL replaces the whole object instead of altering it. The plan always
         * includes them, whether or not the target has them.
         */
        private static final Set<ObjectType> DDL_REPLACE_ONLY_TYPES = EnumSet.of(
                ObjectType.VIEW,
                ObjectType.FUNCTION,
                ObjectType.PROCEDURE,
                ObjectType.TRIGGER,
                ObjectType.PACKAGE
        );

        /**
         * Matches a type with a parenthesised length and optional scale, plus an optional
         * time-zone suffix, ignoring case. For example, "numeric(10, 2)" gives "numeric", and
         * "timestamp(6) with time zone" gives "timestamp with time zone".
         */
        private static final Pattern TYPE_WITH_LENGTH_SCALE_PATTERN = Pattern.compile(
                "(?i)^(.+?)\\((\\d+)(\\s*,\\s*\\d+)?\\)(\\s+(with|without)\\s+time\\s+zone)?$"
        );

        private Support() {
        }

        /**
         * Keeps the dialect's root types that are in the comparable set, in the dialect's order.
         */
        static List<ObjectType> comparableObjectTypes(ObjectType[] targetRootTypes) {
            return Arrays.stream(targetRootTypes)
                    .filter(COMPARABLE_OBJECT_TYPES::contains)
                    .toList();
        }

        /**
         * A null type is never supported.
         */
        static boolean isTargetTypeSupported(ObjectType objectType, Set<ObjectType> supportedTypes) {
            return objectType != null && supportedTypes.contains(objectType);
        }

        /**
         * Only tables get the missing-target create path. Other types absent from the target are
         * handled by shouldIncludeInComparison.
         */
        static boolean shouldMarkMissingTargetTable(DbObject sourceObject, DbObject targetObject) {
            return sourceObject.getObjectType() == ObjectType.TABLE && targetObject == null;
        }

        /**
         * Tables and DDL-replace types are always compared. Any other type is compared only when
         * both databases share a type and the target has the object. A null source is never
         * compared.
         */
        static boolean shouldIncludeInComparison(DbObject sourceObject, DbObject targetObject, boolean sameDbType) {
            if (sourceObject == null) {
                return false;
            }
            if (sourceObject.getObjectType() == ObjectType.TABLE) {
                return true;
            }
            if (isDdlReplaceOnly(sourceObject.getObjectType())) {
                return true;
            }
            return sameDbType && targetObject != null;
        }

        static boolean isDdlReplaceOnly(ObjectType objectType) {
            return objectType != null && DDL_REPLACE_ONLY_TYPES.contains(objectType);
        }

        /**
         * Maps the ignore checkboxes onto object types: views, triggers, indexes and constraints.
         * Every other type, and any null argument, counts as not ignored.
         */
        static boolean isObjectIgnored(DbObject dbObject, ComparisonOptions options) {
            if (dbObject == null || options == null || dbObject.getObjectType() == null) {
                return false;
            }
            return switch (dbObject.getObjectType()) {
                case VIEW -> options.ignoreViews();
                case TRIGGER -> options.ignoreTriggers();
                case INDEX -> options.ignoreIndexes();
                case CONSTRAINT -> options.ignoreConstraints();
                default -> false;
            };
        }

        /**
         * Applied to the table model before its YAML is built, so ignored parts never reach the
         * YAML, and they are absent from the table model used for SQL as well. Ignored child lists
         * are replaced with new empty lists. With length and scale ignored, each column's length
         * and scale become 0 and its type name loses its parenthesised part.
         */
        static void applyIgnoreOptions(DbTable dbTable, ComparisonOptions options) {
            if (dbTable == null || options == null) {
                return;
            }
            if (options.ignoreIndexes()) {
                dbTable.setIndices(new ArrayList<>());
            }
            if (options.ignoreConstraints()) {
                dbTable.setConstraints(new ArrayList<>());
            }
            if (options.ignoreTriggers()) {
                dbTable.setTriggers(new ArrayList<>());
            }
            if (options.ignoreLengthScale()) {
                for (DbColumn column : dbTable.getColumns()) {
                    column.setLength(0L);
                    column.setScale(0);
                    column.setTypeName(normalizeColumnTypeName(column.getTypeName()));
                }
            }
        }

        /**
         * Concatenates each object's diff rows and records, before each object, how many lines
         * each pane already holds. A row counts toward the source pane only if it has a previous
         * line, and toward the target pane only if it has a current line. For example, three
         * unchanged rows and one added row move the next object's source start by 3 and its target
         * start by 4.
         */
        static CombinedYamlDiff buildCombinedYamlDiff(List<ComparedObjectYaml> comparedObjectYamls) {
            List<FileDiffUtil.DiffRow> rows = new ArrayList<>();
            List<ObjectYamlPosition> positions = new ArrayList<>();
            int sourceLine = 0;
            int targetLine = 0;
            for (ComparedObjectYaml item : comparedObjectYamls) {
                positions.add(new ObjectYamlPosition(item.dbObject(), sourceLine, targetLine));
                // Source YAML is the "previous" text and target YAML the "current" one, so the
                // source-area positions come from previousLine and the target-area positions from
                // currentLine.
                List<FileDiffUtil.DiffRow> objectRows = FileDiffUtil.diffRows(item.targetYaml(), item.sourceYaml());
                rows.addAll(objectRows);
                for (FileDiffUtil.DiffRow row : objectRows) {
                    if (row.previousLine() != null) {
                        sourceLine++;
                    }
                    if (row.currentLine() != null) {
                        targetLine++;
                    }
                }
            }
            return new CombinedYamlDiff(rows, positions);
        }

        /**
         * Immutable snapshot of the comparison checkboxes and the chosen identifier-case
         * normalization.
         */
        record ComparisonOptions(boolean ignoreViews, boolean ignoreIndexes, boolean ignoreConstraints, boolean ignoreTriggers,
                                 boolean ignoreLengthScale, DbSchemaYamlUtils.IdentifierCaseNormalization identifierCaseNormalization) {
        }

        /**
         * Removes the length and scale but keeps the base name and any time-zone suffix, then
         * trims. For example, "varchar(255)" becomes "varchar". Null, blank or unmatched names,
         * such as "text", are returned unchanged and untrimmed.
         */
        private static String normalizeColumnTypeName(String typeName) {
            if (typeName == null || typeName.isBlank()) {
                return typeName;
            }
            String normalized = typeName.trim();
            Matcher matcher = TYPE_WITH_LENGTH_SCALE_PATTERN.matcher(normalized);
            if (!matcher.matches()) {
                return typeName;
            }
            String suffix = matcher.group(4) == null ? "" : matcher.group(4);
            return (matcher.group(1) + suffix).trim();
        }
    }
}
