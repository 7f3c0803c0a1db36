/*
 * Shows the rows of one query result in a JavaFX panel and lets the user browse, edit, chart and
 * export them. The panel loads itself from fast-data-view.fxml as both root and controller.
 * loadTableData builds the columns and row maps from the first page, and loadMoreData appends
 * later pages fetched by result-set id until the server reports no more. Pasted, inserted, cloned
 * and removed rows are gathered by prepareTableChanges and sent by onBtnSaveClick as insert,
 * update and delete statements built by the dialect. Exports run the query again through
 * exportData and stream its pages to a writer, and loadTableData must run before any of these
 * paths because columns stays null until then.
 */
package com.evdero.sqlife.component;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.CellLocation;
import com.evdero.common.dto.ClobClip;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.LostTypes;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.utils.DateUtils;
import com.evdero.common.utils.RandomString;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.control.CodeArea;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.base.AbstractDataView;
import com.evdero.sqlife.cell.DbTableCell;
import com.evdero.sqlife.cell.FastTableCell;
import com.evdero.sqlife.control.FastTableView;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.event.DataEvent;
import com.evdero.sqlife.event.LocationEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.guide.FastDataViewGuideProvider;
import com.evdero.sqlife.menu.FastTableCellMenu;
import com.evdero.sqlife.menu.FastTableColumnMenu;
import com.evdero.sqlife.menu.FastTableColumnsMenu;
import com.evdero.sqlife.menu.IntervalMenu;
import com.evdero.sqlife.utils.FormatUtil;
import com.evdero.sqlife.utils.Rust;
import com.evdero.sqlife.utils.TableCoder;
import com.evdero.sqlife.view.CellViewBlob;
import com.evdero.sqlife.view.CellViewClob;
import com.evdero.sqlife.view.CellViewMap;
import com.evdero.sqlife.view.CellViewSql;
import com.evdero.web.base.JdbcAdapter;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;

import org.dhatim.fastexcel.Workbook;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;

@SuppressWarnings({"rawtypes"})
@Slf4j
public class FastDataView extends VBox implements AbstractDataView {
    // Passed to every server call this view makes (execute, loadMoreData, closeResultSet,
    // uploadTempFile, stop), so all of them act on one server session.
    @Getter
    private final String sessionId;
    // Holds the set weakly, and the set is read again at each load and each Markdown render. A
    // header in this set is hidden unless the SQL names its column, as checked through
    // sqlWrapper.indicatesColumn.
    @Getter
    private final WeakReference<Set<String>> hiddenHeadersRef;
    // Built from the identity hash of this instance. The same id both registers the guide provider
    // and signals guide conditions, so the two calls always refer to the same context.
    private final String guideContextId;
    // Generated key under which each row map keeps its row-number cell, next to the data columns'
    // own keys. The cell provider, the sort code and originalRowOrder all look the number up by
    // this key.
    private final String indexColumnName = new RandomString(6).nextString();
    // Holds the query this view shows. It is executed again on refresh and on every export, and it
    // also supplies the table resolution used for saving.
    @Getter
    private final SqlWrapper sqlWrapper;
    // Stays null when the view is built from a dialect alone. In that case no guide provider is
    // registered, and the field table's cells receive a null database.
    @Getter
    private final Database database;
    // Supplies the row-id column name, quote removal, and the insert, update and delete
    // statements, plus the date and timestamp literals used by the SQL export.
    private final JdbcAdapter dialect;

    // Created in code rather than by FXML, then put in front of the placeholder's other children
    // during initialize.
    private FastTableView<Map<String, ColumnValue>> tvDataTable;
    @FXML
    private StackPane tvDataTablePlaceholder;
    @FXML
    private ToolBar tbActions;
    // Backs column mode. It holds one row per result column, and each row map has a single entry
    // from the column name to the selected data row's ColumnValue.
    @FXML
    private TableView<Map<String, ColumnValue>> tvFieldTable;
    @FXML
    private TableColumn<Map<String, ColumnValue>, String> tcFieldName;
    @FXML
    private TableColumn<Map<String, ColumnValue>, ColumnValue> tcFieldValue;
    @FXML
    private TableColumn<Map<String, ColumnValue>, String> tcFieldRemark;
    @FXML
    private CodeArea taMarkdownView;
    @FXML
    private CodeArea taOutputView;
    @FXML
    private Button btnRefresh;
    @FXML
    private Button btnLocker;
    @FXML
    private Button btnInsert;
    @FXML
    private Button btnClone;
    @FXML
    private Button btnRemove;
    @Getter
    @FXML
    private Button btnSave;
    @FXML
    private Button btnViewChanges;
    @FXML
    private Button btnNext;
    @FXML
    private Button btnAll;
    @FXML
    private ToggleButton btnRowMode;
    @FXML
    private ToggleButton btnColumnMode;
    @FXML
    private ToggleButton btnMarkdownMode;
    @FXML
    private ToggleButton btnOutputMode;
    @FXML
    private ToggleButton btnChartMode;
    @FXML
    private HBox chartModeView;
    @FXML
    private ComboBox<String> cbChartType;
    @FXML
    private ComboBox<String> cbChartXAxis;
    @FXML
    private ListView<String> lvChartYAxis;
    @FXML
    private StackPane chartPane;
    @FXML
    private Label lblChartDescription;
    @FXML
    private ComboBox<String> cbChartRange;
    @FXML
    private ProgressBar pbChartProgress;
    @FXML
    private Button btnNextRow;
    @FXML
    private Button btnPreviousRow;
    @FXML
    private Label lblCount;
    @FXML
    private Tooltip fiComment;
    @FXML
    private MenuButton btnExport;
    @FXML
    private Button btnShare;

    // True while a refresh, page load, save or export runs in the background. Bindings set up in
    // initialize disable the refresh, paging, mode, export and share buttons while it is true.
    private final SimpleBooleanProperty busyProperty;
    // Runs on a single daemon thread, so chart points are built one render at a time away from the
    // FX thread, and this thread does not keep the JVM running.
    private final ExecutorService chartExecutor = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, "FastDataView-chart");
        t.setDaemon(true);
        return t;
    });
    // Each render takes the next id. Background progress and results are applied only while the id
    // still matches, so a newer render makes older ones drop their output.
    private final java.util.concurrent.atomic.AtomicInteger chartRenderId = new java.util.concurrent.atomic.AtomicInteger();
    // Set while renderChart refills the range combo box, so that onChartRangeChanged does not
    // start another render for a selection change that the code made itself.
    private boolean updatingChartRange;
    // Becomes true on ALL_DATA_LOADED and is reset by loadTableData. While it is true, the
    // next-page and load-all buttons are disabled.
    private final SimpleBooleanProperty allDataLoadedProperty;
    private final SimpleBooleanProperty rowSelectedProperty;
    // Exists only when the result has exactly one row-id column, and it is bound both ways to the
    // table's editable flag. A null value means the locker button does nothing and auto-refresh is
    // never refused.
    private SimpleBooleanProperty unLockerProperty;

    // Sum of the server-reported query durations for the loaded pages, in milliseconds. The count
    // label shows it divided by 1000.
    private double duration = 0;
    // Server-side result-set id used to fetch further pages. It becomes null once everything is
    // loaded, which makes next-page and load-all report InvalidStatement and makes closeResultSet
    // skip the server call.
    private String rsId;
    // The last row number handed out. Numbering starts at 1 after each loadTableData and continues
    // across pages, so it also counts the rows fetched so far.
    AtomicLong index = new AtomicLong(0);
    @Getter
    private ArrayList<DbData.Column> columns;
    // Latest background task, whether a refresh, page load, save or export. closeResultSet cancels
    // it, and the load-all loop and exportData check it for cancellation.
    private CompletableFuture<Void> future;

    // Removed rows that carried a row id, kept so that a save can run a delete for each of them.
    // Rows that were never saved are not added here.
    private List<Map<String, ColumnValue>> removedItemList = new ArrayList<>();
    // The one row-id column found at load time, or null. Editing, the locker button, saving and
    // the change preview all depend on it.
    private DbData.Column rowIdColumn;
    // Latches to true once any saved statement's result reports an uncommitted transaction; the
    // listener in initialize then fires an UNCOMMITTED event.
    private SimpleBooleanProperty unCommittedProperty = new SimpleBooleanProperty(false);
    private boolean simple = false;
    // Holds the data columns only, in the same order as columns, so tableColumns.get(i) describes
    // columns.get(i) and sits at table column i + 1.
    private List<FastTableView.Column<Map<String, ColumnValue>>> tableColumns;
    // Created lazily on the first header right-click, then reused and set up again for each
    // column.
    private FastTableColumnMenu columnMenu;
    private FastTableColumnsMenu columnsMenu;
    private List<String> dbmsOutput;
    private Timer refreshTimer;
    // Auto-refresh period in seconds; 0 means off. The interval menu uses it to preselect the
    // current choice.
    private int refreshInterval = 0;
    // Maps each row number to the row's position in load order. Sorting back to NONE uses it to
    // restore that order.
    private Map<Object, Integer> originalRowOrder;

    // Takes the dialect from the database; a null database gives a null dialect as well.
    public FastDataView(final Database database, final String sessionId, final SqlWrapper sqlWrapper, final Set<String> hiddenHeaders) {
        this(database, database == null ? null : database.getDialect(), sessionId, sqlWrapper, hiddenHeaders);
    }

    // Builds a view without a database: no guide provider is registered, and the field table's
    // cells get a null database.
    public FastDataView(final JdbcAdapter dialect, final String sessionId, final SqlWrapper sqlWrapper, final Set<String> hiddenHeaders) {
        this(null, dialect, sessionId, sqlWrapper, hiddenHeaders);
    }

    // Only hides the toolbar right away. The flag is also read by the context-menu filter, and by
    // loadTableData to hide row-id columns and to open a one-row result in column mode, so it must
    // be set before loadTableData for those effects.
    public FastDataView simple(final boolean simple) {
        this.simple = simple;
        if (tbActions != null) {
            tbActions.setVisible(!simple);
            tbActions.setManaged(!simple);
        }
        return this;
    }

    // The three properties and tvDataTable are created before the FXML is loaded, because
    // initialize binds to the properties and inserts the table during load(). A failed load is
    // only logged, which leaves the @FXML fields null.
    private FastDataView(final Database database, final JdbcAdapter dialect, final String sessionId, final SqlWrapper sqlWrapper, final Set<String> hiddenHeaders) {
        busyProperty = new SimpleBooleanProperty(false);
        allDataLoadedProperty = new SimpleBooleanProperty(false);
        rowSelectedProperty = new SimpleBooleanProperty(false);
        this.database = database;
        this.dialect = dialect;
        this.sessionId = sessionId;
        this.sqlWrapper = sqlWrapper;
        this.hiddenHeadersRef = new WeakReference<>(hiddenHeaders);
        this.guideContextId = "fast-data-view-" + System.identityHashCode(this);

        tvDataTable = new FastTableView<>();

        // Because this object is set as both root and controller, the FXML must declare an fx:root
        // element; initialize is called during load().
        FXMLLoader loader = new FXMLLoader(getClass().getResource("fast-data-view.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
        // Registers the guide provider only when a database was given.
        if (database != null) {
            DesktopApp.guideService.registerProvider(this.guideContextId, new FastDataViewGuideProvider(this));
        }
    }

    // Called by FXMLLoader once the @FXML fields are injected. It wires the bindings, cell
    // factories, selection listeners, custom events and the copy and paste keys; the table columns
    // themselves are built later, in loadTableData.
    @FXML
    public void initialize() {
        tvDataTablePlaceholder.getChildren().add(0, tvDataTable);
        unCommittedProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                fireEvent(new DataEvent(DataEvent.UNCOMMITTED));
            }
        });

        // Editor font preferences are applied to both text views. Integer.parseInt throws if the
        // size preference is missing or not a number.
        final var family = DesktopApp.prefs.getProperty("prefs.editor.font-family");
        final var size = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
        final var font = Font.font(family, FontWeight.findByName(DesktopApp.prefs.getProperty("prefs.editor.font-weight")), size);
        taMarkdownView.setFont(font);
        taOutputView.setFont(font);

        btnRefresh.disableProperty().bind(busyProperty);
        btnInsert.disableProperty().bind(tvDataTable.editableProperty().not());
        btnClone.disableProperty().bind(tvDataTable.editableProperty().not());
        btnRemove.disableProperty().bind(tvDataTable.editableProperty().not());
        // Disables next-page whenever a task is busy or every row is already loaded; the anonymous
        // binding recomputes whenever either property changes.
        btnNext.disableProperty().bind(new BooleanBinding() {
            {
                bind(busyProperty, allDataLoadedProperty);
            }

            @Override
            protected boolean computeValue() {
                return busyProperty.get() || allDataLoadedProperty.get();
            }
        });
        btnAll.disableProperty().bind(new BooleanBinding() {
            {
                bind(busyProperty, allDataLoadedProperty);
            }

            @Override
            protected boolean computeValue() {
                return busyProperty.get() || allDataLoadedProperty.get();
            }
        });
        btnRowMode.disableProperty().bind(busyProperty);
        btnColumnMode.disableProperty().bind(busyProperty);
        btnMarkdownMode.disableProperty().bind(busyProperty);
        btnOutputMode.disableProperty().bind(busyProperty);
        btnChartMode.disableProperty().bind(busyProperty);

        cbChartType.getItems().setAll(
                ResourceBundleHolder.tr("Chart.Pie"),
                ResourceBundleHolder.tr("Chart.Line"),
                ResourceBundleHolder.tr("Chart.Area"),
                ResourceBundleHolder.tr("Chart.Bar"));
        cbChartType.getSelectionModel().select(0);
        // Any change of chart type, X axis or Y selection re-renders the chart. While chart mode
        // is hidden, the render still runs into the hidden pane.
        cbChartType.valueProperty().addListener((observable, oldValue, newValue) -> renderChart());
        cbChartXAxis.valueProperty().addListener((observable, oldValue, newValue) -> renderChart());
        lvChartYAxis.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        lvChartYAxis.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(final String item, final boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
            }
        });
        lvChartYAxis.getSelectionModel().getSelectedItems().addListener((ListChangeListener<String>) change -> renderChart());
        
        btnNextRow.disableProperty().bind(rowSelectedProperty.not());
        btnPreviousRow.disableProperty().bind(rowSelectedProperty.not());
        
        btnExport.disableProperty().bind(busyProperty);
        btnShare.disableProperty().bind(busyProperty);

        // Set up context menu for refresh button
        btnRefresh.setOnContextMenuRequested(e -> {
            final IntervalMenu menu = IntervalMenu.getInstance();
            menu.hide();
            menu.selectInterval(refreshInterval);
            menu.setDataView(this);
            menu.show(btnRefresh, e.getScreenX(), e.getScreenY());
        });

        // Each field-table row map holds a single entry, so the first value is that column's
        // ColumnValue. An empty map yields no cell value.
        tcFieldName.setCellValueFactory(features -> {
            final var values = features.getValue().values();
            final var first = features.getValue().values().stream().findFirst();
            if (first.isEmpty()) {
                return null;
            }
            final var cv = first.get();
            return new ReadOnlyObjectWrapper<>(cv.getName());
        });
        tcFieldValue.setCellValueFactory(features -> {
            final var first = features.getValue().values().stream().findFirst();
            if (first.isEmpty()) {
                return null;
            }
            final var cv = first.get();
            return new ReadOnlyObjectWrapper<>(cv);
        });
        // Editability chains from the data table, through the field table (bound below), to this
        // value column, so unlocking makes field values editable too.
        tcFieldValue.editableProperty().bind(tvFieldTable.editableProperty());
        tcFieldValue.setCellFactory(
                column -> new DbTableCell(database));
        // Shows the type name followed by the comment, with line breaks turned into spaces so the
        // remark stays on one line; a null comment becomes empty.
        tcFieldRemark.setCellValueFactory(features -> {
            final var first = features.getValue().values().stream().findFirst();
            if (first.isEmpty()) {
                return null;
            }
            final var cv = first.get();
            final var remark = cv.getTypeName() + " " + Optional.ofNullable(cv.getComment()).orElse("").replace("\r", " ").replace("\n", " ");
            return new ReadOnlyObjectWrapper<>(remark);
        });
        tvFieldTable.editableProperty().bind(tvDataTable.editableProperty());
        // Cell selection lets a single value cell be selected, which the selection listener below
        // and column mode rely on.
        tvFieldTable.getSelectionModel().setCellSelectionEnabled(true);

        // Use shared FastTableCellMenu
        final FastTableCellMenu cellMenu = new FastTableCellMenu();

        // In simple mode every context menu on the table is suppressed. Otherwise the event target
        // may be a node inside a cell, so parents are walked up to the table to find the
        // FastTableCell. Requests outside a cell are not consumed, which leaves them to other
        // handlers such as the header menus.
        tvDataTable.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> {
            if (simple) {
                e.consume();
                return;
            }
            if (e.getTarget() instanceof Node target) {
                FastTableCell cell = null;
                if (target instanceof FastTableCell c) {
                    cell = c;
                } else {
                    Node parent = target.getParent();
                    while (parent != null && parent != tvDataTable) {
                        if (parent instanceof FastTableCell c) {
                            cell = c;
                            break;
                        }
                        parent = parent.getParent();
                    }
                }
                
                if (cell != null) {
                    cellMenu.toggleMenu(cell, tvDataTable, this);
                    cellMenu.show(tvDataTable.getScene().getWindow(), e.getScreenX(), e.getScreenY());
                    e.consume();
                }
            }
        });

        // Row and column changes both re-fire the location event, so the status shows the current
        // cell whichever way the selection moved.
        tvDataTable.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            updateCellLocation();
        });
        tvDataTable.getSelectionModel().selectedColumnProperty().addListener((observable, oldValue, newValue) -> {
            updateCellLocation();
        });
        // Rebuilds the field table from the new row: one entry per column, in columns order,
        // holding the same ColumnValue objects, so edits in column mode change the data row
        // itself. A data column being selected then keeps a value cell selected in the field
        // table.
        tvDataTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            rowSelectedProperty.set(newValue != null);
            tvFieldTable.getItems().clear();
            if (newValue == null) {
                return;
            }
            for (final var column : columns) {
                final var cv = newValue.get(column.getColumnKey());
                final Map<String, ColumnValue> row = new HashMap<>();
                row.put(column.getName(), cv);
                tvFieldTable.getItems().add(row);
            }

            final var curColIndex = tvDataTable.getSelectionModel().getSelectedColumnIndex();
            if (curColIndex >= 0) {
                tvFieldTable.getSelectionModel().select(Math.max(curColIndex, 0), tcFieldValue);
            }
        });
        // Fired from background code. Clearing rsId stops any further page requests and lets
        // closeResultSet skip the server call, because the server has nothing more to close.
        addEventHandler(DataEvent.ALL_DATA_LOADED, e -> Platform.runLater(() -> {
            rsId = null;
            allDataLoadedProperty.set(true);
            fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("AllDataLoaded")));
        }));
        // Enables saving and the change preview whenever a cell reports an edit.
        addEventHandler(DataEvent.DATA_CHANGED, e -> Platform.runLater(() -> {
            btnSave.setDisable(false);
            btnViewChanges.setDisable(false);
        }));
        // Warns that a column selection covers only the rows loaded so far.
        addEventHandler(DataEvent.COLUMN_SELECTED, e -> {
            if (!allDataLoadedProperty.get()) {
                fireEvent(new MessageEvent(MessageEvent.INFO, ResourceBundleHolder.tr("NotAllDataLoaded")));
            }
        });
        // Handles only Shortcut key presses (Ctrl, or Cmd on macOS) that are not yet consumed: C
        // copies and V pastes.
        addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.isConsumed() || !e.isShortcutDown()) {
                return;
            }
            // Copies both an HTML table and tab-separated text. Tabs, CR and LF inside values are
            // written as the two-character sequences \t, \r and \n so each row stays on one line,
            // and paste reverses the same sequences. For example, a value a<TAB>b is copied as
            // a\tb.
            if (e.getCode() == KeyCode.C) {
                final var matrix = getCellMatrix();
                if (matrix.isEmpty()) {
                    return;
                }
                final List<List<String>> t = new ArrayList<>();
                final var sb = new StringBuilder();
                for (final var row : matrix) {
                    final List<String> ts = new ArrayList<>();
                    for (int i = 0; i < row.size(); i++) {
                        final var cv = row.get(i);
                        final var text = FormatUtil.getRawValueForExport(cv);
                        ts.add(text);
                        sb.append(text.replace("\t", "\\t")
                                .replace("\r", "\\r")
                                .replace("\n", "\\n"));
                        if (i < row.size() - 1) {
                            sb.append("\t");
                        }
                    }
                    sb.append("\n");
                    t.add(ts);
                }
                // Drops the final newline. The builder is never empty here, because the matrix is
                // non-empty and each row appended a newline.
                sb.deleteCharAt(sb.length() - 1);
                final var ary = new String[t.size()][];
                for (int i = 0; i < t.size(); i++) {
                    final var row = t.get(i);
                    ary[i] = row.toArray(new String[0]);
                }
                final var clipboard = Clipboard.getSystemClipboard();
                final var clipboardContent = new ClipboardContent();
                clipboardContent.putHtml(TableCoder.encodeHtmlTable(ary));
                clipboardContent.putString(sb.toString());
                clipboard.setContent(clipboardContent);
                e.consume();
            } else if (e.getCode() == KeyCode.V) {
                if (!tvDataTable.editableProperty().get()) {
                    return;
                }
                final var selectedItem = tvDataTable.getSelectionModel().getSelectedItem();
                if (selectedItem == null) {
                    return;
                }
                final var clipboard = Clipboard.getSystemClipboard();
                final var contentTypes = clipboard.getContentTypes();
                final String[][] matrix;
                if (contentTypes.contains(DataFormat.HTML)) {
                    matrix = TableCoder.decodeHtmlTable(clipboard.getHtml());
                } else if (contentTypes.contains(DataFormat.PLAIN_TEXT)) {
                    matrix = TableCoder.decodePlainTextTable(clipboard.getString());
                } else {
                    return;
                }
                final var rowIndex = tvDataTable.getSelectionModel().getSelectedIndex();
                // Converts the table column index to a position in columns, since table column 0
                // is the row number; a paste while the # column is selected gives -1 and does
                // nothing.
                final var selectedColumnIndex = tvDataTable.getSelectionModel().getSelectedColumnIndex() - 1;
                if (selectedColumnIndex < 0) {
                    return;
                }
                for (int r = 0; r < matrix.length; r++) {
                    final var ss = matrix[r];
                    // Pasted rows that run past the end create new rows with a null row id, so a
                    // save treats them as inserts.
                    if (rowIndex + r >= tvDataTable.getItems().size()) {
                        final var map = createNewRow();
                        tvDataTable.getItems().add(map);
                    }
                    final var curRow = tvDataTable.getItems().get(rowIndex + r);
                    int cIndex = selectedColumnIndex;
                    for (int i = 0; i < ss.length; i++) {
                        // Skips hidden columns, so the values go into visible columns from left to
                        // right. Example: starting at position 2 with position 3 hidden, the
                        // values [a, b] land at positions 2 and 4. Values left over after the last
                        // column are dropped.
                        while (cIndex < columns.size() && !tableColumns.get(cIndex).isVisible()) {
                            cIndex++;
                        }
                        if (cIndex >= columns.size()) {
                            break;
                        }
                        final var cv = curRow.get(columns.get(cIndex).getColumnKey());
                        cIndex++;
                        // Row-id cells are never overwritten, but the position was already
                        // advanced, so the pasted value meant for that spot is discarded rather
                        // than moved to the next column.
                        if (cv.getType() == Types.ROWID) {
                            continue;
                        }
                        final var text = ss[i]
                                .replace("\\t", "\t")
                                .replace("\\r", "\r")
                                .replace("\\n", "\n");
                        // For binary columns, the pasted text's bytes in the platform default
                        // charset replace the content, and both file paths are cleared so the new
                        // bytes are what gets saved.
                        switch (cv.getType()) {
                            case Types.BLOB, Types.VARBINARY, Types.LONGVARBINARY, Types.BINARY -> {
                                final var blobClip = (BlobClip) cv.getValue();
                                blobClip.setLocalPath(null);
                                blobClip.setRemotePath(null);
                                blobClip.setContent(text.getBytes());
                            }
                            // For CLOB columns, the text becomes the clip content and both paths
                            // are cleared, so the pasted text replaces any file-backed value.
                            case Types.CLOB, Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.NCLOB -> {
                                final var clobClip = (ClobClip) cv.getValue();
                                clobClip.setLocalPath(null);
                                clobClip.setRemotePath(null);
                                clobClip.setContent(text);
                            }
                            // Parses with DateUtils.stringToDate; text it cannot parse stores null
                            // instead of stopping the paste.
                            case Types.DATE -> {
                                try {
                                    final var ut = DateUtils.stringToDate(text);
                                    cv.setValue(new Date(ut.getTime()));
                                } catch (Exception ex) {
                                    cv.setValue(null);
                                }
                            }
                            // Parsed the same way as DATE and stored as a Timestamp; text that
                            // fails to parse stores null.
                            case Types.TIMESTAMP -> {
                                final var formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                                try {
                                    final var ut = DateUtils.stringToDate(text);
                                    cv.setValue(new Timestamp(ut.getTime()));
                                } catch (Exception ex) {
                                    cv.setValue(null);
                                }
                            }
                            // Numeric types are stored as a Double after a paste, except BIGINT as a
                            // Long; an empty or unparsable cell becomes null rather than failing the
                            // whole paste.
                            case Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.NUMERIC, Types.REAL, Types.DOUBLE -> {
                                if (text.isEmpty()) {
                                    cv.setValue(null);
                                } else {
                                    try {
                                        if (cv.getType() == Types.BIGINT) {
                                            cv.setValue(Long.parseLong(text));
                                        } else {
                                            cv.setValue(Double.parseDouble(text));
                                        }
                                    } catch (NumberFormatException ex) {
                                        cv.setValue(null);
                                    }
                                }
                            }
                            // Every other type keeps the unescaped text as a String.
                            default -> cv.setValue(text);
                        }
                        // Marks each pasted cell as changed, so a row with a row id counts as
                        // modified at save time.
                        cv.setChanged(true);
                    }
                }
                // Pasting changes ColumnValue objects in place, so the save buttons are enabled
                // directly and the table is redrawn.
                btnSave.setDisable(false);
                btnViewChanges.setDisable(false);
                tvDataTable.refresh();
                e.consume();
            }
        });
    }

    // Must run on the FX thread. It resets the paging state and row numbering, then builds the #
    // column and one column per result column. Columns are added without clearing the existing
    // ones, so a caller reloading the view clears the table first, as refresh does.
    public void loadTableData(final DbData data) {
        allDataLoadedProperty.set(false);
        unLockerProperty = null;
        rowIdColumn = null;
        index.set(0);
        duration = 0;
        rsId = data.getRsId();
        columns = data.getColumns();
        // The chart axis choices are refilled from the new columns; X defaults to the first column
        // and Y to the second when there are two or more.
        cbChartXAxis.getItems().clear();
        lvChartYAxis.getItems().clear();
        for (final DbData.Column column : columns) {
            cbChartXAxis.getItems().add(column.getLabel());
            lvChartYAxis.getItems().add(column.getLabel());
        }
        if (!columns.isEmpty()) {
            cbChartXAxis.getSelectionModel().select(0);
        }
        if (columns.size() > 1) {
            lvChartYAxis.getSelectionModel().select(1);
        }

        // Index Column
        final var indexColumn = new FastTableView.Column<Map<String, ColumnValue>>("#", 40, row -> {
            final ColumnValue cv = row.get(indexColumnName);
            final var valueObj = cv != null ? cv.getValue() : null;
            final Label label = new Label(valueObj != null ? valueObj.toString() : "");
            label.getStyleClass().add("locked-cell");
            return label;
        });
        // Reuses the label when rows scroll and sets the text only when it differs, avoiding
        // needless relayout.
        indexColumn.setCellUpdater((node, row) -> {
            final Label label = (Label) node;
            final ColumnValue cv = row.get(indexColumnName);
            final var valueObj = cv != null ? cv.getValue() : null;
            final String text = valueObj != null ? valueObj.toString() : "";
            if (!text.equals(label.getText())) {
                label.setText(text);
            }
        });
        indexColumn.setSortable(true);

        final var indexHeaderNode = new HBox(4.0);
        indexHeaderNode.setAlignment(Pos.CENTER_LEFT);
        final var indexHeaderLabel = new Label("#");
        final var indexSortIcon = Icons.of("mdi2s-sort");
        indexSortIcon.setMouseTransparent(true);
        indexSortIcon.managedProperty().bind(indexSortIcon.visibleProperty());
        // The sort icon is visible only while the column is sorted; binding managed to visible
        // makes the hidden icon take no space.
        indexSortIcon.visibleProperty().bind(indexColumn.sortTypeProperty().isNotEqualTo(FastTableView.Column.SortType.NONE));
        indexColumn.sortTypeProperty().addListener((observable, oldValue, newValue) -> {
            switch (newValue) {
                case ASCENDING -> indexSortIcon.setIconLiteral("mdi2t-triangle-small-up");
                case DESCENDING -> indexSortIcon.setIconLiteral("mdi2t-triangle-small-down");
                case NONE -> indexSortIcon.setIconLiteral("mdi2s-sort");
            }
        });
        indexHeaderLabel.setMouseTransparent(true);
        // A primary click sorts, except within 5 px of the header's right edge, where the click is
        // left alone.
        indexHeaderNode.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() != MouseButton.PRIMARY || e.isConsumed()) {
                return;
            }
            if (!indexColumn.isSortable()) {
                return;
            }
            if (indexHeaderNode.getWidth() - e.getX() < 5) {
                return;
            }
            cycleSortType(indexColumn);
            e.consume();
        });
        // A right-click on the # header opens the columns menu over all result columns; the menu
        // is created on first use.
        indexHeaderNode.setOnContextMenuRequested(event -> {
            if (columnsMenu == null) {
                columnsMenu = new FastTableColumnsMenu();
            }
            columnsMenu.setup(tvDataTable, columns);
            columnsMenu.show(tvDataTable.getScene().getWindow(), event.getScreenX(), event.getScreenY());
            event.consume();
        });
        indexHeaderNode.setMinHeight(28);
        indexHeaderNode.setPrefHeight(28);
        indexHeaderNode.setMaxHeight(28);
        indexHeaderNode.setMaxWidth(Double.MAX_VALUE);
        indexHeaderNode.getChildren().addAll(indexHeaderLabel, indexSortIcon);
        indexColumn.setHeaderNode(indexHeaderNode);

        tvDataTable.getColumns().add(indexColumn);

        // Hands the columns to the SQL wrapper before any row is built, so the comments read from
        // the columns below are the ones it has set.
        sqlWrapper.findComments(columns);

        // A row-id column must have ROWID type and a label or name equal to the dialect's row-id
        // name, ignoring case. Only exactly one match enables the locker; none or several leave
        // rowIdColumn null and keep the view read-only.
        final var rowIdList = columns.stream().filter(e ->
                e.getType() == Types.ROWID
                        && (e.getLabel().equalsIgnoreCase(dialect.getRowIdName())
                        || e.getName().equalsIgnoreCase(dialect.getRowIdName()))).toList();
        if (rowIdList.size() == 1) {
            rowIdColumn = rowIdList.get(0);
            btnLocker.setDisable(false);
            unLockerProperty = new SimpleBooleanProperty(false);
            // Swaps the lock icon and the unlock style class to follow the locked state.
            unLockerProperty.addListener((observable, oldValue, newValue) -> {
                final var fontIcon = (FontIcon) btnLocker.getGraphic();
                if (newValue) {
                    Icons.setCode(fontIcon, MaterialDesignL.LOCK_OPEN);
                    btnLocker.getStyleClass().add("unlock");
                } else {
                    Icons.setCode(fontIcon, MaterialDesignL.LOCK);
                    btnLocker.getStyleClass().remove("unlock");
                }
            });
            // Two-way binding: the locker button and anything else that sets the table's editable
            // flag stay in step.
            unLockerProperty.bindBidirectional(tvDataTable.editableProperty());
        }

        tableColumns = new ArrayList<>();
        final var hiddenHeaders = hiddenHeadersRef.get();
        // Column widths come from the header text and the first row's value, when the result has a
        // row.
        DbData.Row firstDataRow = data.getRows().isEmpty() ? null : data.getRows().getFirst();
        for (int i = 0; i < columns.size(); i++) {
            final var column = columns.get(i);
            // Adding 1 skips the # column, which is table column 0.
            final int dataColIndex = i + 1;
            final var dataEditableProperty = new SimpleBooleanProperty(false);
            // A data column becomes editable only when a row id exists, the column belongs to the
            // row id's table, and it is not aliased; it then follows the table's editable flag, so
            // unlocking opens only these columns.
            if (rowIdColumn != null && belongsToRowIdTable(column) && !column.isAliased()) {
                dataEditableProperty.bind(tvDataTable.editableProperty());
            }

            final var headerText = column.getLabel();
            final var width = FastTableView.preferredColumnWidth(headerText,
                    firstDataRow == null ? null : sampleTextForColumnWidth(firstDataRow.get(column.getIndex())));
            final String columnKey = column.getColumnKey();
            // Each new cell gets the column's editable property, the table, its table column index
            // and the type-specific click handlers, then is filled with the row's value.
            final var dataColumn = new FastTableView.Column<Map<String, ColumnValue>>(headerText, width, row -> {
                final ColumnValue cv = row.get(columnKey);
                final FastTableCell cell = new FastTableCell();
                cell.setEditableColumn(dataEditableProperty);
                cell.setTable(tvDataTable);
                cell.setColumnIndex(dataColIndex);

                attachCellIconHandlers(cell, column);

                // Initialize with data
                cell.updateItem(cv, cv == null);
                cell.getStyleClass().add("data-column");
                return cell;
            });
            // Reuses existing cells for other rows, passing empty when the row has no value for
            // this key.
            dataColumn.setCellUpdater((node, row) -> {
                final FastTableCell cell = (FastTableCell) node;
                final ColumnValue cv = row.get(columnKey);
                cell.updateItem(cv, cv == null);
            });
            if (column.getType() == Types.ROWID) {
                dataColumn.setSortable(false);
            }

            // Hides row-id columns in simple mode, and also any header listed in hiddenHeaders
            // unless the SQL names that column explicitly.
            if ((simple && column.getType() == Types.ROWID)
                    || hiddenHeaders.contains(dataColumn.getText()) && !sqlWrapper.indicatesColumn(column.getName(), column.getLabel())) {
                dataColumn.setVisible(false);
            }
            dataColumn.editableProperty().bind(dataEditableProperty);

            final var headerNode = new HBox(4);
            headerNode.setAlignment(Pos.CENTER_LEFT);
            headerNode.setMinHeight(28);
            headerNode.setPrefHeight(28);
            headerNode.setMaxHeight(28);
            final Label headerLabel = new Label(dataColumn.getText());
            final var sortIcon = Icons.of("mdi2s-sort");
            sortIcon.setIconSize(12);
            sortIcon.managedProperty().bind(sortIcon.visibleProperty());
            sortIcon.visibleProperty().bind(dataColumn.sortTypeProperty().isNotEqualTo(FastTableView.Column.SortType.NONE));
            dataColumn.sortTypeProperty().addListener((observable, oldValue, newValue) -> {
                switch (newValue) {
                    case ASCENDING -> sortIcon.setIconLiteral("mdi2t-triangle-small-up");
                    case DESCENDING -> sortIcon.setIconLiteral("mdi2t-triangle-small-down");
                    case NONE -> sortIcon.setIconLiteral("mdi2s-sort");
                }
            });
            // A checkbox icon in the header selects or deselects the whole column, and Shift
            // extends the selection.
            final var checkBox = Icons.of(MaterialDesignC.CHECKBOX_MARKED);
            checkBox.setIconSize(14);

            // Unlike the # header, any primary click here cycles the sort, with no check near the
            // right edge.
            headerNode.setOnMouseClicked(e -> {
                if (e.getButton() != MouseButton.PRIMARY) {
                    return;
                }
                cycleSortType(dataColumn);
                e.consume();
            });

            checkBox.setOnMouseClicked(e -> {
                if (e.getButton() == MouseButton.PRIMARY) {
                    final var index = tvDataTable.getColumns().indexOf(dataColumn);
                    final var b = tvDataTable.isColumnSelected(index);
                    tvDataTable.toggleColumnSelection(index, e.isShiftDown());
                    // Warns only when the column goes from unselected to selected while rows are
                    // still missing.
                    if (!b && !allDataLoadedProperty.get()) {
                        fireEvent(new DataEvent(DataEvent.COLUMN_SELECTED));
                    }
                    e.consume();
                }
            });
            // A right-click opens a shared per-column menu set up for this column and view.
            headerNode.setOnContextMenuRequested(event -> {
                if (columnMenu == null) {
                    columnMenu = new FastTableColumnMenu();
                }
                columnMenu.setup(tvDataTable, dataColumn, this);
                columnMenu.show(tvDataTable.getScene().getWindow(), event.getScreenX(), event.getScreenY());
                event.consume();
            });
            headerNode.getChildren().addAll(checkBox, headerLabel, sortIcon);
            dataColumn.setHeaderNode(headerNode);
            tableColumns.add(dataColumn);
        }
        tvDataTable.getColumns().addAll(tableColumns);
        final var curColumns = this.columns;
        final var curIndexColumnName = indexColumnName;
        // Gives the table each cell's text: column 0 returns the row number and column i returns
        // the export text of columns.get(i - 1); out-of-range indexes and missing cells give empty
        // text. The column list is captured, so a later load installs its own provider.
        tvDataTable.setCellTextProvider((row, colIndex) -> {
            if (colIndex == 0) {
                ColumnValue cv = row.get(curIndexColumnName);
                return cv == null || cv.getValue() == null ? "" : cv.getValue().toString();
            }
            int dataIndex = colIndex - 1;
            if (dataIndex < 0 || dataIndex >= curColumns.size()) {
                return "";
            }
            ColumnValue cv = row.get(curColumns.get(dataIndex).getColumnKey());
            if (cv == null) {
                return "";
            }
            return FormatUtil.getRawValueForExport(cv);
        });
        // With no rows, widths fall back to what the header text needs.
        if (data.getRows().isEmpty()) {
            this.tableColumns.forEach(e -> {
                e.setWidth(FastTableView.preferredWidthForHeader(e.getText()));
            });
        }

        // Each server row becomes a map holding a row-number cell plus one ColumnValue per column,
        // carrying type, length, scale and comment. Numbers continue from the counter, so the
        // first load numbers its rows from 1.
        final var rows = data.getRows().stream().map(row -> {
            final Map<String, ColumnValue> newRow = new HashMap<>();
            final var indexCv = new ColumnValue();
            indexCv.setName(indexColumnName);
            indexCv.setValue(index.incrementAndGet());
            indexCv.setLabel("#");
            indexCv.setType(FastTableCell.ROW_INDEX);
            indexCv.setTypeName("");
            newRow.put(indexColumnName, indexCv);
            for (final var column : columns) {
                final ColumnValue cv = new ColumnValue();
                cv.setName(column.getName());
                cv.setValue(cellValue(column, row));
                cv.setLabel(column.getLabel());
                cv.setType(column.getType());
                cv.setLength(column.getLength());
                cv.setScale(column.getScale());
                cv.setTypeName(column.getTypeName());
                cv.setComment(column.getComment());
                // For the columns that make up the row id, the loaded value is also stored as the
                // original value.
                if (rowIdColumn != null && rowIdColumn.getRefColumnNames().contains(column.getName())) {
                    cv.setOriginalValue(cv.getValue());   // Commit the rowid component
                }
                newRow.put(column.getColumnKey(), cv);
            }

            return newRow;
        }).toList();
        tvDataTable.getItems().addAll(rows);
        // A one-row result in simple mode opens with its first data cell selected and switches to
        // column mode.
        if (simple && rows.size() == 1 && !tableColumns.isEmpty()) {
            tvDataTable.getSelectionModel().select(0, 1);
            btnColumnMode.fire();
        }
        signalGuideAvailability();

        // Records load positions by row number; rows numbered 1, 2 and 3 map to positions 0, 1 and
        // 2.
        originalRowOrder = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            final var cv = rows.get(i).get(indexColumnName);
            if (cv != null) {
                originalRowOrder.put(cv.getValue(), i);
            }
        }

        final var now = LocalDateTime.now();
        var loadedInfo = ResourceBundleHolder.tr("DataView.LoadedTime").formatted(now.format(DateUtils.formatter));
        // Row-id columns are left out of the column count shown in the tooltip.
        loadedInfo += "\n" + ResourceBundleHolder.tr("DataView.ColumnsCount").formatted(columns.size() - rowIdList.size());
        fiComment.setText(loadedInfo);
        // Shows the last row number and the total time in seconds; a 1250 ms first page shows
        // 1.25.
        lblCount.setText(ResourceBundleHolder.tr("QueryCount").formatted(index.get(), (duration += data.getDuration()) / 1000));
        renderChart();

        // If all data is loaded, fire an event to notify UI components
        if (data.getRows() == null || data.getRsId() == null) {
            fireEvent(new DataEvent(DataEvent.ALL_DATA_LOADED));
        }
    }

    // Returns short placeholders for BLOBs and nested tables, so width sizing does not depend on
    // their content.
    private static String sampleTextForColumnWidth(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof ClobClip clip) {
            return clip.getContent() != null ? clip.getContent() : "";
        }
        if (value instanceof BlobClip) {
            return "<BLOB>";
        }
        if (value instanceof DbData) {
            return "<NESTED TABLE>";
        }
        return value.toString();
    }

    // Walks up from the child's parent; returns true only when the ancestor is found above the
    // child, and false for the child itself.
    private static boolean isChildOf(final Node child, final Node ancestor) {
        Node parent = child.getParent();
        while (parent != null) {
            if (parent == ancestor) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    // Attaches a click handler only for BLOB, CLOB and GEOGRAPHY types; other types get none. The
    // viewers are shared stages from the main window, so each click replaces their content with
    // this cell's value and rebinds their upload and edit flags.
    private void attachCellIconHandlers(final FastTableCell cell, final DbData.Column column) {
        switch (column.getType()) {
            case Types.BLOB, Types.VARBINARY, Types.LONGVARBINARY, Types.BINARY -> cell.setOnBlobClick(e -> {
                final var item = cell.getItem();
                if (item == null) {
                    return;
                }
                final var blobClip = (BlobClip) item.getValue();
                final var stage = DesktopApp.mainWindow.getBlobViewStage();
                final var window = (CellViewBlob) stage.getScene().getRoot();
                window.setContent(blobClip, cell);
                // Uploading in the BLOB viewer is allowed only while this cell's column is
                // editable.
                window.noUploadProperty().bind(cell.columnEditableProperty().not());
                stage.show();
            });
            case Types.CLOB, Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.NCLOB -> cell.setOnClobClick(e -> {
                final var item = cell.getItem();
                if (item == null) {
                    return;
                }
                final var clobClip = (ClobClip) item.getValue();
                final var stage = DesktopApp.mainWindow.getClobViewStage();
                final var window = (CellViewClob) stage.getScene().getRoot();
                window.setContent(clobClip, cell);
                // The CLOB viewer is editable and accepts uploads only while this column is
                // editable.
                window.editableProperty().bind(cell.columnEditableProperty());
                window.noUploadProperty().bind(cell.columnEditableProperty().not());
                stage.show();
            });
            // Passes the value's string form, or null, to the map viewer.
            case LostTypes.GEOGRAPHY -> cell.setOnMapClick(e -> {
                final var item = cell.getItem();
                if (item == null) {
                    return;
                }
                final String geoJson = item.getValue() != null ? item.getValue().toString() : null;
                final Stage stage = DesktopApp.mainWindow.getMapViewStage();
                final CellViewMap mapViewRoot = (CellViewMap) stage.getScene().getRoot();
                mapViewRoot.setContent(geoJson, cell);
                stage.show();
            });
        }
    }

    // Reports one-based row and column numbers, where the # column counts as 0. Example: selected
    // table column 3 on row index 4 gives location (5, 3), described by the third data column's
    // type name and comment.
    private void updateCellLocation() {
        final var curColIndex = tvDataTable.getSelectionModel().getSelectedColumnIndex() - 1;
        final var curRowIndex = tvDataTable.getSelectionModel().getSelectedIndex();
        if (curRowIndex < 0) {
            return;
        }
        final var location = new CellLocation(curRowIndex + 1, curColIndex + 1);
        final var selectedItem = tvDataTable.getSelectionModel().getSelectedItem();
        if (selectedItem != null && curColIndex >= 0 && curColIndex < columns.size()) {
            final var curColumn = columns.get(curColIndex);
            final var cv = selectedItem.get(curColumn.getColumnKey());
            final var description = Optional.ofNullable(cv)
                    .map(e -> e.getTypeName() + " " + (e.getComment() != null ? e.getComment() : ""))
                    .orElse("");
            location.setDescription(description);
        } else {
            location.setDescription("");
        }
        fireEvent(new LocationEvent(LocationEvent.SELECTED, location));
    }

    // Cycles NONE, then ASCENDING, then DESCENDING, then back to NONE. Every other column is reset
    // first, so only one column is sorted at a time, with sort index 0.
    private void cycleSortType(final FastTableView.Column<Map<String, ColumnValue>> column) {
        if (column == null || !column.isSortable()) {
            return;
        }
        final var currentType = column.getSortType();
        final FastTableView.Column.SortType newType = switch (currentType) {
            case NONE -> FastTableView.Column.SortType.ASCENDING;
            case ASCENDING -> FastTableView.Column.SortType.DESCENDING;
            case DESCENDING -> FastTableView.Column.SortType.NONE;
        };

        tvDataTable.getColumns().forEach(c -> {
            if (c != column) {
                c.setSortType(FastTableView.Column.SortType.NONE);
                c.setSortIndex(-1);
            }
        });

        column.setSortType(newType);
        if (newType != FastTableView.Column.SortType.NONE) {
            column.setSortIndex(0);
        } else {
            column.setSortIndex(-1);
        }

        applySort(tvDataTable, newType == FastTableView.Column.SortType.NONE ? null : column);
    }

    // With no column or a NONE sort, load order is restored through originalRowOrder. Inserted and
    // cloned rows carry row number 0, which is not found in the map, so they move to the end.
    public void applySort(final FastTableView<Map<String, ColumnValue>> table, final FastTableView.Column<Map<String, ColumnValue>> column) {
        Comparator<Map<String, ColumnValue>> comparator = null;

        if (column == null || column.getSortType() == FastTableView.Column.SortType.NONE) {
            // Restore original order
            if (originalRowOrder != null) {
                comparator = Comparator.comparingInt(row -> {
                    final ColumnValue cv = row.get(indexColumnName);
                    final var valueObj = cv != null ? cv.getValue() : null;
                    return originalRowOrder.getOrDefault(valueObj, Integer.MAX_VALUE);
                });
            }
        } else {
            // Table column 0 compares row numbers; table column i compares the cells of
            // columns.get(i - 1).
            final int colIndex = table.getColumns().indexOf(column);
            if (colIndex >= 0) {
                if (colIndex == 0) {
                    // Index column
                    comparator = (m1, m2) -> {
                        final var cv1 = m1.get(indexColumnName);
                        final var cv2 = m2.get(indexColumnName);
                        return compareColumnValues(cv1, cv2);
                    };
                } else {
                    // Data column
                    comparator = (m1, m2) -> {
                        final var cv1 = m1.get(columns.get(colIndex - 1).getColumnKey());
                        final var cv2 = m2.get(columns.get(colIndex - 1).getColumnKey());
                        return compareColumnValues(cv1, cv2);
                    };
                }
                // Reversing the comparator also moves null cells and null values from first to
                // last.
                if (column.getSortType() == FastTableView.Column.SortType.DESCENDING) {
                    comparator = comparator.reversed();
                }
            }
        }

        if (comparator != null) {
            table.sortItems(comparator);
        }
    }

    // Missing cells and null values sort first. Two Numbers compare by double value, and
    // everything else compares as case-insensitive strings. So the numbers 9 and 10 sort 9 first,
    // while the strings "10" and "9" sort "10" first.
    private int compareColumnValues(final ColumnValue cv1, final ColumnValue cv2) {
        if (cv1 == null && cv2 == null) return 0;
        if (cv1 == null) return -1;
        if (cv2 == null) return 1;

        final var val1 = cv1.getValue();
        final var val2 = cv2.getValue();

        if (val1 == null && val2 == null) return 0;
        if (val1 == null) return -1;
        if (val2 == null) return 1;

        if (val1 instanceof Number n1 && val2 instanceof Number n2) {
            return Double.compare(n1.doubleValue(), n2.doubleValue());
        }

        return val1.toString().compareToIgnoreCase(val2.toString());
    }

    // A column with reference names, such as a composite row id, gets the referenced values joined
    // as "(a,b)". Example: names [ID, CODE] with values 7 and x give "(7,x)". A null value or an
    // unknown name contributes empty text.
    private Object cellValue(DbData.Column column, DbData.Row row) {
        if (column.getRefColumnNames().isEmpty()) {
            return row.get(column.getIndex());
        }
        return column.getRefColumnNames().stream().map(e -> {
            final var refColumn = columns.stream().filter(c -> c.getName().equals(e)).findFirst().orElse(null);
            return refColumn != null ? Optional.ofNullable(row.get(refColumn.getIndex())).orElse("").toString() : "";
        }).collect(Collectors.joining(",", "(", ")"));
    }

    // Runs on a background thread. It fetches the next page for rsId, builds row maps exactly as
    // the first load does, and posts the table update to the FX thread. Returns true only when
    // another page can be requested.
    private boolean loadMoreData() {
        final var properties = DesktopApp.prefs;
        // The row limit comes from preferences, and parseInt throws if it is missing.
        final var maxRowLimit = Integer.parseInt(properties.getProperty("prefs.data-view.row-limit"));
        var result = DesktopApp.client.loadMoreData(sessionId, rsId);
        if (result.getCode() != 200) {
            Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToLoadData").formatted(result.getMsg()))));
            return false;
        }
        final var data = result.getData();
        if (data == null) {
            Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.WARN, ResourceBundleHolder.tr("FailedToLoadData").formatted("NullPointerException"))));
            return false;
        }
        final List<Map<String, ColumnValue>> rows = new ArrayList<>();
        Optional.ofNullable(data.getRows()).ifPresent(rawRows -> rawRows.forEach(row -> {
            final Map<String, ColumnValue> newRow = new HashMap<>();
            final var indexCv = new ColumnValue();
            indexCv.setName(indexColumnName);
            indexCv.setValue(index.incrementAndGet());
            indexCv.setLabel("#");
            indexCv.setType(FastTableCell.ROW_INDEX);
            indexCv.setTypeName("");
            newRow.put(indexColumnName, indexCv);
            for (final var column : columns) {
                final ColumnValue cv = new ColumnValue();
                cv.setName(column.getName());
                cv.setValue(cellValue(column, row));
                cv.setLabel(column.getLabel());
                cv.setType(column.getType());
                cv.setTypeName(column.getTypeName());
                cv.setComment(column.getComment());
                if (rowIdColumn != null && rowIdColumn.getRefColumnNames().contains(column.getName())) {
                    cv.setOriginalValue(cv.getValue());
                }
                newRow.put(column.getColumnKey(), cv);
            }

            rows.add(newRow);
        }));
        // The counter and duration are read now, before any later page on this thread can advance
        // them, so the queued update shows this page's values.
        final var maxIndex = index.get();
        final var executionTime = data.getDuration();
        Platform.runLater(() -> {
            // The row count before the add becomes the load position of the first new row, so
            // positions continue from the earlier pages.
            final var startIndex = tvDataTable.getItems().size();
            tvDataTable.addAllItems(rows);
            renderChart();

            // Update originalRowOrder for newly loaded rows
            if (originalRowOrder == null) {
                originalRowOrder = new HashMap<>();
            }
            for (int i = 0; i < rows.size(); i++) {
                final var cv = rows.get(i).get(indexColumnName);
                if (cv != null) {
                    originalRowOrder.put(cv.getValue(), startIndex + i);
                }
            }

            // The accumulated duration is updated on the FX thread, where the label is set.
            duration += executionTime;
            lblCount.setText(ResourceBundleHolder.tr("QueryCount").formatted(maxIndex, duration / 1000));
        });
        // Loading stops when the page has no rows or no result-set id, which also marks everything
        // loaded; it also stops on a server pause or once the row limit is passed.
        if (data.getRows() == null || data.getRsId() == null) {
            Platform.runLater(() -> fireEvent(new DataEvent(DataEvent.ALL_DATA_LOADED)));
            return false;
        }
        if (data.isPause()) {
            return false;
        }
        if (tvDataTable.getItems().size() > maxRowLimit) {
            Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.INFO,
                    ResourceBundleHolder.tr("MaximumRowExceeded").formatted(tvDataTable.getItems().size()))));
            return false;
        }
        return true;
    }

    // Returns the selected row's non-null cells in column order as a single-row matrix, or an
    // empty list when no row is selected.
    private List<List<ColumnValue>> getCellMatrix() {
        final var curRowIndex = tvDataTable.getSelectionModel().getSelectedIndex();
        if (curRowIndex < 0) {
            return List.of();
        }
        final var curRow = tvDataTable.getItems().get(curRowIndex);
        List<ColumnValue> t = new ArrayList<>();
        int columnIndex = 0;
        final var columns = tvDataTable.getSelectionModel().getSelectedColumns();
        if (!columns.isEmpty()) {
            columnIndex = Math.min(columns.getFirst(), columnIndex);
        }
        for (int i = columnIndex; i < this.columns.size(); i++) {
            final var cv = curRow.get(this.columns.get(i).getColumnKey());
            if (cv != null) {
                t.add(cv);
            }
        }

        return List.of(t);
    }

    // Keeps the current view mode and asks for confirmation when there are unsaved edits. It then
    // clears both tables, runs the query again in the background, loads the first page and
    // restores the mode. Finally it closes the previous server result set.
    @FXML
    public void onBtnRefreshClick(final ActionEvent event) {
        // Chart, column, Markdown and output modes are checked in that order; row mode is the
        // default.
        var toggle = btnChartMode.isSelected() ? btnChartMode :
                btnColumnMode.isSelected() ? btnColumnMode :
                btnMarkdownMode.isSelected() ? btnMarkdownMode : 
                btnOutputMode.isSelected() ? btnOutputMode : btnRowMode;
        
        // An enabled save button is taken to mean unsaved edits.
        if (!btnSave.isDisable()) {
            final var alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("UncommittedData"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("UncommittedDataWarning"));
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(getScene().getWindow());
            final var result = alert.showAndWait();
            if (result.isEmpty() || result.get() != ButtonType.OK) {
                // no action
                return;
            }
        }
        this.tvDataTable.getItems().clear();
        this.tvDataTable.getColumns().clear();
        this.tvFieldTable.getItems().clear();
        // Captured before the reload, because loadTableData replaces rsId with the new result's
        // id.
        final var previousRsId = rsId;
        busyProperty.set(true);
        future = BreakableFuture
                .applyInterruptibleAsync(() -> {
                    final var result = DesktopApp.client.execute(sessionId, sqlWrapper);
                    if (result.getCode() != 200) {
                        Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                        return null;
                    }
                    final var data = result.getData();
                    if (data == null) {
                        Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.WARN, ResourceBundleHolder.tr("FailedToLoadData").formatted("NullPointerException"))));
                        return null;
                    }

                    // The mode handler is queued separately, so it runs in a later FX cycle, after
                    // the rebuilt table is in place.
                    Platform.runLater(() -> {
                        loadTableData(data);
                        Platform.runLater(() -> {
                            toggle.setSelected(true);
                            var e = new ActionEvent(toggle, toggle);
                            if (toggle == btnColumnMode) {
                                onBtnColumnModeClick(e);
                            } else if (toggle == btnChartMode) {
                                onBtnChartModeClick(e);
                            } else if (toggle == btnMarkdownMode) {
                                onBtnMarkdownModeClick(e);
                            } else if (toggle == btnOutputMode) {
                                onBtnOutputModeClick(e);
                            } else {
                                onBtnRowModeClick(e);
                            }
                        });
                    });

                    return data;
                }, ThreadPoolUtil.EXECUTOR)
                .thenAccept(data -> {
                    // The earlier load's result set is closed; its id is null when its first page
                    // already held everything, and then there is no open result set to close.
                    if (previousRsId == null) {
                        return;
                    }
                    final var result = DesktopApp.client.closeResultSet(sessionId, previousRsId);
                    if (result.getCode() != 200) {
                        log.error("Failed to close ResultSet: {}", result.getMsg());
                        return;
                    }
                })
                .whenComplete((o, throwable) -> Platform.runLater(() -> busyProperty.set(false)));
    }

    // Toggles editing when a row id exists. When unlocking, the selected row is scrolled into
    // view; when locking, both tables are redrawn.
    @FXML
    public void onBtnLockerClick(final ActionEvent event) {
        if (unLockerProperty == null) {
            return;
        }
        // Auto-refresh is stopped while the view is still locked, because setRefreshInterval
        // refuses to act once it is unlocked.
        if (refreshTimer != null) {
            setRefreshInterval(0);
        }
        unLockerProperty.set(!unLockerProperty.get());
        signalGuideAvailability();
        if (unLockerProperty.get()) {
            final var rowIndex = tvDataTable.getSelectionModel().getSelectedIndex();
            final var columnIndex = tvDataTable.getSelectionModel().getSelectedColumnIndex();
            if (rowIndex >= 0 && columnIndex >= 0) {
                // Scroll to the selected row
                tvDataTable.scrollTo(rowIndex);
            }
        } else {
            tvDataTable.refresh();
            tvFieldTable.refresh();
        }
    }

    // Inserts an empty row at the selected position, or at the top when nothing is selected, and
    // pushes the selected row down. Its null row id makes it an insert at save time.
    @FXML
    public void onBtnInsertClick(final ActionEvent event) {
        var index = tvDataTable.getSelectionModel().getSelectedIndex();
        if (index < 0) {
            index = 0;
        }
        this.tvDataTable.getItems().add(index, createNewRow());

        btnSave.setDisable(false);
        btnViewChanges.setDisable(false);
    }

    // Adds a copy directly below the selected row, with every cell marked changed and the row id
    // set to null, so saving inserts it. CLOB and BLOB values get new clip objects carrying the
    // same content and paths. Columns missing from the source row are left out.
    @FXML
    private void onBtnCloneClick(final ActionEvent event) {
        final var selectedIndex = tvDataTable.getSelectionModel().getSelectedIndex();
        if (selectedIndex < 0) {
            return;
        }

        final var originalRow = tvDataTable.getItems().get(selectedIndex);
        final Map<String, ColumnValue> clonedRow = new HashMap<>();
        ColumnValue cv = new ColumnValue();
        cv.setName(indexColumnName);
        cv.setValue(0);
        cv.setLabel("#");
        cv.setType(FastTableCell.ROW_INDEX);
        cv.setTypeName("");
        clonedRow.put(indexColumnName, cv);

        for (final var column : columns) {
            final var originalCv = originalRow.get(column.getColumnKey());
            if (originalCv == null) {
                continue;
            }
            
            cv = new ColumnValue();
            cv.setName(column.getName());
            cv.setLabel(column.getLabel());
            cv.setType(column.getType());
            cv.setTypeName(column.getTypeName());
            cv.setLength(column.getLength());
            cv.setScale(column.getScale());
            cv.setComment(column.getComment());
            cv.setChanged(true);
            clonedRow.put(column.getColumnKey(), cv);

            if (column.getType() == Types.ROWID) {
                cv.setValue(null);
                continue;
            }

            final var val = originalCv.getValue();
            if (val instanceof ClobClip clobClip) {
                final ClobClip newClip = new ClobClip(clobClip.getContent());
                newClip.setLocalPath(clobClip.getLocalPath());
                newClip.setRemotePath(clobClip.getRemotePath());
                cv.setValue(newClip);
            } else if (val instanceof BlobClip blobClip) {
                final BlobClip newClip = new BlobClip(blobClip.getContent());
                newClip.setLocalPath(blobClip.getLocalPath());
                newClip.setRemotePath(blobClip.getRemotePath());
                newClip.setType(blobClip.getType());
                cv.setValue(newClip);
            } else {
                cv.setValue(val);
            }
        }

        tvDataTable.getItems().add(selectedIndex + 1, clonedRow);
        btnSave.setDisable(false);
        btnViewChanges.setDisable(false);
    }

    // Builds an unsaved row numbered 0. CLOB and BLOB columns get empty clips tied to this
    // session, so their viewers have something to edit; every other value, the row id included,
    // starts null.
    private HashMap<String, ColumnValue> createNewRow() {
        final var newRow = new HashMap<String, ColumnValue>();
        var cv = new ColumnValue();
        cv.setName(indexColumnName);
        cv.setValue(0);
        cv.setLabel("#");
        cv.setType(FastTableCell.ROW_INDEX);
        cv.setTypeName("");
        newRow.put(indexColumnName, cv);
        columns.stream().forEach(column -> {
            final var columnCv = new ColumnValue();
            columnCv.setName(column.getName());
            columnCv.setValue(switch (column.getType()) {
                case Types.CLOB, Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.NCLOB ->
                        new ClobClip(sessionId, "");
                case Types.BLOB, Types.VARBINARY, Types.LONGVARBINARY, Types.BINARY -> {
                    final var blobClip = new BlobClip(sessionId, "");
                    blobClip.setType(column.getType());
                    yield blobClip;
                }
                default -> null;
            });
            columnCv.setLabel(column.getLabel());
            columnCv.setType(column.getType());
            columnCv.setTypeName(column.getTypeName());
            columnCv.setLength(column.getLength());
            columnCv.setScale(column.getScale());
            columnCv.setComment(column.getComment());
            newRow.put(column.getColumnKey(), columnCv);
        });
        return newRow;
    }

    // Removes the selected row range. Only rows whose row id has a non-empty value are kept for a
    // delete at save time; rows that were never saved simply disappear.
    @FXML
    public void onBtnRemoveClick(final ActionEvent event) {
        var curRowIndex = new int[4];
        tvDataTable.getSelectedRange(curRowIndex);
        int start = curRowIndex[0];
        int end = curRowIndex[1];
        if (start < 0) {
            return;
        }
        final int minRowIndex = start;
        final var colIndex = tvDataTable.getSelectionModel().getSelectedColumnIndex();

        // Rows are collected first, because removing by index while reading would shift the later
        // indexes.
        final var removingList = new ArrayList<Map<String, ColumnValue>>();
        for (int i = start; i <= end; i++) {
            removingList.add(tvDataTable.getItems().get(i));
        }

        for (final var curRow : removingList) {
            tvDataTable.getItems().remove(curRow);
            // Check which row to be removed from DB
            curRow.values().stream().filter(e -> e.getType() == Types.ROWID).findFirst().ifPresent(e -> {
                if (e.getValue() == null || e.getValue().toString().isEmpty()) {
                    return;
                }
                removedItemList.add(curRow);
                btnSave.setDisable(false);
                btnViewChanges.setDisable(false);
            });
        }

        // After removal, selects the row now at the first removed position, or the last row when
        // none remains there. Example: removing rows 8 and 9 of 10 selects row 7, keeping the
        // previous column when one was selected.
        Platform.runLater(() -> {
            if (!tvDataTable.getItems().isEmpty()) {
                final var index = Math.min(minRowIndex, tvDataTable.getItems().size() - 1);
                tvDataTable.getSelectionModel().clearSelection();
                if (colIndex >= 0) {
                    tvDataTable.getSelectionModel().select(index, colIndex);
                } else {
                    tvDataTable.getSelectionModel().select(index);
                }
                tvDataTable.requestFocus();
                tvDataTable.scrollTo(index);
            }
        });
    }

    // Needs a row-id column. Dialects without row-id support target the default table; others look
    // up the table of the row-id column expression in the SQL, and no match or several matches
    // report ComplexQuery. Rows with a null row id are inserts; rows with a row id and any changed
    // cell are updates.
    private TableChangeInfo prepareTableChanges() {
        if (rowIdColumn == null) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("NoRowIdColumn")));
            return null;
        }
        Table table = null;
        if (!dialect.supportRowId() && rowIdColumn != null) {
            table = sqlWrapper.getDefaultTable();
        } else {
            final var tables = sqlWrapper.getColumnTableMap()
                    .entrySet()
                    .stream()
                    .filter(e -> e.getKey().getExpression() instanceof Column col
                            && col.getColumnName().equalsIgnoreCase(rowIdColumn.getName()))
                    .map(Map.Entry::getValue)
                    .toList();
            if (tables.size() != 1) {
                // No table or multiple tables
            } else {
                table = tables.get(0);
            }
        }
        if (table == null) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("ComplexQuery")));
            return null;
        }

        final var schemaName = table.getSchemaName();
        final var tableName = table.getName();
        // The unquoted name is used both for the statements and for matching the row id's table
        // name.
        final var unquotedTableName = dialect.removeQuotes(tableName);

        // Treats a row as an insert when any row-id cell has a null value.
        final var addedItemList = tvDataTable.getItems()
                .stream()
                .filter(row -> columns.stream()
                        .filter(e -> e.getType() == Types.ROWID
                                && (e.getLabel().equalsIgnoreCase(dialect.getRowIdName())
                                || e.getName().equalsIgnoreCase(dialect.getRowIdName())))
                        .anyMatch(e -> row.get(e.getColumnKey()).getValue() == null))
                .toList();

        // Keeps only rows whose row id for the target table has a value and that contain at least
        // one changed cell.
        final var modifiedItemList = tvDataTable.getItems()
                .stream()
                .filter(row -> columns.stream()
                        .filter(e -> e.getType() == Types.ROWID
                                && (e.getLabel().equalsIgnoreCase(dialect.getRowIdName())
                                || e.getName().equalsIgnoreCase(dialect.getRowIdName())))
                        .filter(e -> e.getTableName().equalsIgnoreCase(unquotedTableName))
                        .noneMatch(e -> row.get(e.getColumnKey()).getValue() == null))
                .filter(row -> row.values().stream().anyMatch(e -> e.isChanged()))
                .toList();

        // removedItemList is passed itself, not a copy; a save takes its rows out once every
        // delete has run.
        return new TableChangeInfo(schemaName, unquotedTableName, addedItemList, modifiedItemList, removedItemList);
    }

    // Runs inserts, then updates, then deletes in one background task. The first failing statement
    // throws, and the statements after it are skipped while those already run stay executed. The
    // save buttons are disabled only when the whole task succeeds.
    @FXML
    public void onBtnSaveClick(final ActionEvent event) {
        final var info = prepareTableChanges();
        if (info == null) {
            return;
        }

        final var schemaName = info.schemaName;
        final var tableName = info.tableName;
        final var addedItemList = info.addedItemList;
        final var modifiedItemList = info.modifiedItemList;

        busyProperty.set(true);
        future = BreakableFuture
                .runAsync(() -> {
                    // Insert rows first then update and delete rows.
                    log.info("Added item list size: {}", addedItemList.size());
                    if (addedItemList.size() > 0) {
                        for (final var row : addedItemList) {
                            // Upload temp file to the server
                            for (var column : columns) {
                                if (column.isAliased()) {
                                    // Skip aliased column
                                    continue;
                                }
                                if (!column.getTableName().equalsIgnoreCase(rowIdColumn.getTableName())) {
                                    // Skip columns of other tables
                                    continue;
                                }
                                final var cv = row.get(column.getColumnKey());
                                if (cv.getValue() instanceof ClobClip clobClip && clobClip.getLocalPath() != null) {
                                    var result = DesktopApp.client.uploadTempFile(sessionId, clobClip.getLocalPath());
                                    if (result.getCode() != 200) {
                                        throw new ValidationException(result.getMsg());
                                    }
                                    clobClip.setRemotePath(result.getData());
                                }
                                if (cv.getValue() instanceof BlobClip blobClip && blobClip.getLocalPath() != null) {
                                    var result = DesktopApp.client.uploadTempFile(sessionId, blobClip.getLocalPath());
                                    if (result.getCode() != 200) {
                                        throw new ValidationException(result.getMsg());
                                    }
                                    blobClip.setRemotePath(result.getData());
                                }
                            }

                            final var insertSqlWrapper = dialect.getInsertSqlWrapper(schemaName, tableName, rowIdColumn, columns, row);
                            log.info("Insert SQL: {} params: {}", insertSqlWrapper.getSql(), insertSqlWrapper.getInParams());
                            // An insert with no parameters means no column has a value; the save
                            // fails, so no later row, update or delete is processed in this
                            // save.
                            if (insertSqlWrapper.getInParams().isEmpty()) {
                                throw new ValidationException(ResourceBundleHolder.tr("NoColumnValue"));
                            }

                            final var result = DesktopApp.client.execute(sessionId, insertSqlWrapper);
                            if (result.getCode() != 200) {
                                throw new ValidationException(result.getMsg());
                            }
                            final var data = result.getData();
                            if (data == null) {
                                throw new ValidationException(result.getMsg());
                            }
                            // When the insert returns a row, its values are copied back into the
                            // row's cells by label and the changed flags are cleared; a composite
                            // row id is then rebuilt as "(a,b)" from the returned row.
                            if (!data.getRows().isEmpty()) {
                                final var firstRow = data.getRows().get(0);
                                row.values().stream()
                                        .forEach(e -> {
                                            final var srcColumn = data.getColumns().stream()
                                                    .filter(c -> c.getLabel().equals(e.getLabel()))
                                                    .findFirst()
                                                    .orElse(null);
                                            if (srcColumn == null) {
                                                return;
                                            }
                                            e.setValue(firstRow.get(srcColumn.getIndex()));
                                            e.setChanged(false);
                                        });
                                if (!rowIdColumn.getRefColumnNames().isEmpty()) {
                                    final var rowIdValue = rowIdColumn.getRefColumnNames().stream()
                                            .map(e -> {
                                                final var srcColumn = data.getColumns().stream()
                                                        .filter(c -> c.getName().equals(e))
                                                        .findFirst()
                                                        .orElse(null);
                                                return srcColumn != null ? firstRow.get(srcColumn.getIndex()).toString() : "";
                                            })
                                            .collect(Collectors.joining(",", "(", ")"));
                                    final var cv = row.get(rowIdColumn.getColumnKey());
                                    cv.setValue(rowIdValue);
                                }
                            }
                            // After the statement, the current values of the row-id component
                            // columns are committed as original values.
                            for (final var column : columns) {
                                if (!rowIdColumn.getRefColumnNames().contains(column.getName())) {
                                    continue;
                                }
                                final var cv = row.get(column.getColumnKey());
                                if (cv != null) {
                                    cv.commitOriginalValue();
                                }
                            }
                            // ORing with the old value keeps the uncommitted state latched once
                            // any statement reported it.
                            Platform.runLater(() -> {
                                unCommittedProperty.set(unCommittedProperty.get() || data.isUncommitted());
                                tvDataTable.refresh();
                            });
                        }
                    }

                    // Update modified rows
                    log.info("Modified item list size: {}", modifiedItemList.size());
                    if (modifiedItemList.size() > 0) {
                        for (final var row : modifiedItemList) {
                            // Upload temp file to the server
                            for (var column : columns) {
                                if (column.isAliased()) {
                                    // Skip aliased column
                                    continue;
                                }
                                if (!column.getTableName().equalsIgnoreCase(rowIdColumn.getTableName())) {
                                    // Skip columns of other tables
                                    continue;
                                }
                                final var cv = row.get(column.getColumnKey());
                                if (cv.getValue() instanceof ClobClip clobClip && clobClip.getLocalPath() != null) {
                                    var result = DesktopApp.client.uploadTempFile(sessionId, clobClip.getLocalPath());
                                    if (result.getCode() != 200) {
                                        throw new ValidationException(result.getMsg());
                                    }
                                    clobClip.setRemotePath(result.getData());
                                }
                                if (cv.getValue() instanceof BlobClip blobClip && blobClip.getLocalPath() != null) {
                                    var result = DesktopApp.client.uploadTempFile(sessionId, blobClip.getLocalPath());
                                    if (result.getCode() != 200) {
                                        throw new ValidationException(result.getMsg());
                                    }
                                    blobClip.setRemotePath(result.getData());
                                }
                            }

                            final var updateSqlWrapper = dialect.getUpdateSqlWrapper(schemaName, tableName, rowIdColumn, columns, row);
                            log.info("Update SQL: {} params: {}", updateSqlWrapper.getSql(), updateSqlWrapper.getInParams());
                            final var result = DesktopApp.client.execute(sessionId, updateSqlWrapper);
                            if (result.getCode() != 200) {
                                throw new ValidationException(result.getMsg());
                            }
                            final var data = result.getData();
                            if (data == null) {
                                throw new ValidationException(result.getMsg());
                            }
                            if (!data.getRows().isEmpty()) {
                                final var firstRow = data.getRows().get(0);
                                row.values().stream()
                                        .forEach(e -> {
                                            // Returned update values are matched by column name,
                                            // whereas the insert path above matches by label.
                                            final var srcColumn = data.getColumns().stream()
                                                    .filter(c -> c.getName().equals(e.getName()))
                                                    .findFirst()
                                                    .orElse(null);
                                            if (srcColumn == null) {
                                                return;
                                            }
                                            e.setValue(firstRow.get(srcColumn.getIndex()));
                                            e.setChanged(false);
                                        });
                            }
                            for (final var column : columns) {
                                if (!rowIdColumn.getRefColumnNames().contains(column.getName())) {
                                    continue;
                                }
                                final var cv = row.get(column.getColumnKey());
                                if (cv != null) {
                                    cv.commitOriginalValue();
                                }
                            }
                            Platform.runLater(() -> {
                                unCommittedProperty.set(unCommittedProperty.get() || data.isUncommitted());
                                tvDataTable.refresh();
                            });
                        }
                    }

                    // At last, delete rows from the list.
                    log.info("Removed item list size: {}", info.removedItemList.size());
                    if (info.removedItemList.size() > 0) {
                        for (final var row : info.removedItemList) {
                            final var deleteSqlWrapper = dialect.getDeleteSqlWrapper(schemaName, tableName, rowIdColumn, columns, row);
                            log.info("Delete SQL: {} params: {}", deleteSqlWrapper.getSql(), deleteSqlWrapper.getInParams());
                            final var result = DesktopApp.client.execute(sessionId, deleteSqlWrapper);
                            if (result.getCode() != 200) {
                                throw new ValidationException(result.getMsg());
                            }
                            final var data = result.getData();
                            if (data == null) {
                                throw new ValidationException(result.getMsg());
                            }
                            // Deleted rows are cleared of their changed flags, and they leave the
                            // list once every delete has run.
                            row.values().stream().forEach(e -> e.setChanged(false));
                            Platform.runLater(() -> {
                                unCommittedProperty.set(unCommittedProperty.get() || data.isUncommitted());
                                tvDataTable.refresh();
                            });
                        }
                        // The list is copied, then the deleted rows are removed on the FX thread,
                        // the thread that also adds rows to the list.
                        final var deletedRows = new ArrayList<>(info.removedItemList);
                        Platform.runLater(() -> removedItemList.removeAll(deletedRows));
                    }

                }, ThreadPoolUtil.EXECUTOR)
                .whenComplete((o, throwable) -> {
                    Platform.runLater(() -> busyProperty.set(false));
                    if (throwable != null) {
                        if (throwable instanceof CancellationException || throwable.getCause() instanceof CancellationException) {
                            log.info("Cancel saving data");
                            Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("CancelSavingData"))));
                            return;
                        }
                        log.error("Exception when saving data", throwable);
                        final var cause = throwable.getCause();
                        final var message = cause != null ? cause.getMessage() : throwable.getMessage();
                        Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, message)));
                    } else {
                        Platform.runLater(() -> {
                            btnSave.setDisable(true);
                            btnViewChanges.setDisable(true);
                        });
                        Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("SaveDataSuccessfully"))));
                    }
                }
        );
    }

    // True when rows are loaded, a row id exists and at least one column other than the row id is
    // present.
    public boolean guideResultReady() {
        return !tvDataTable.getItems().isEmpty()
                && rowIdColumn != null
                && columns.stream().anyMatch(this::isGuideEditableColumn);
    }

    // Additionally requires the table to be unlocked.
    public boolean guideFixtureRowAvailable() {
        return guideResultReady() && tvDataTable.editableProperty().get();
    }

    // Counts as pending when the save button is enabled or any loaded cell is flagged changed.
    public boolean guideHasPendingChanges() {
        return !btnSave.isDisable()
                || tvDataTable.getItems().stream()
                .flatMap(row -> row.values().stream())
                .anyMatch(ColumnValue::isChanged);
    }

    public boolean guideSaveCompleted() {
        return !guideHasPendingChanges() && btnSave.isDisable();
    }

    private void signalGuideAvailability() {
        DesktopApp.guideService.signalCondition(guideContextId, DesktopApp.guideCatalog, "guide-available");
    }

    // Sets the first non-row-id column of the first row and marks it changed. Returns false when
    // the table is locked, not ready, or has no such column. The save button is not enabled here,
    // though guideHasPendingChanges still sees the changed flag.
    public boolean guideEditFirstDataCell(final Object value) {
        if (!guideFixtureRowAvailable()) {
            return false;
        }
        final var row = tvDataTable.getItems().getFirst();
        return columns.stream()
                .filter(this::isGuideEditableColumn)
                .findFirst()
                .map(column -> row.get(column.getColumnKey()))
                .map(cell -> {
                    cell.setValue(value);
                    cell.setChanged(true);
                    return true;
                })
                .orElse(false);
    }

    public boolean guideIsEditable() {
        return tvDataTable.editableProperty().get();
    }

    public Node getGuideDataTable() {
        return tvDataTable;
    }

    // With no row-id column, every column counts as editable for the guide.
    private boolean isGuideEditableColumn(final DbData.Column column) {
        return rowIdColumn == null || !column.getColumnKey().equals(rowIdColumn.getColumnKey());
    }

    // Null table names never match, and the same name matches ignoring case. Otherwise both names
    // must equal the default table's name or alias; with a default table EMP aliased e, a column
    // from e and a row id from EMP match. With no alias, the answer is false.
    private boolean belongsToRowIdTable(final DbData.Column column) {
        final var columnTableName = column.getTableName();
        final var rowIdTableName = rowIdColumn.getTableName();
        if (columnTableName == null || rowIdTableName == null) {
            return false;
        }
        if (columnTableName.equalsIgnoreCase(rowIdTableName)) {
            return true;
        }
        final var defaultTable = sqlWrapper.getDefaultTable();
        if (defaultTable == null || defaultTable.getAlias() == null) {
            return false;
        }
        final var tableName = defaultTable.getName();
        final var tableAlias = defaultTable.getAlias().getName();
        return (columnTableName.equalsIgnoreCase(tableName) || columnTableName.equalsIgnoreCase(tableAlias))
                && (rowIdTableName.equalsIgnoreCase(tableName) || rowIdTableName.equalsIgnoreCase(tableAlias));
    }

    // Previews the same insert, update and delete statements a save would build, each under a
    // count header, with no uploads and no execution. The preview's save action runs a real save.
    @FXML
    public void onBtnViewChangesClick(final ActionEvent event) {
        final var info = prepareTableChanges();
        if (info == null) {
            return;
        }

        final var sqlBuilder = new StringBuilder();

        // Generate INSERT statements
        if (!info.addedItemList.isEmpty()) {
            sqlBuilder.append("-- INSERT Statements (").append(info.addedItemList.size()).append(" rows)\n");
            for (final var row : info.addedItemList) {
                final var insertSqlWrapper = dialect.getInsertSqlWrapper(info.schemaName, info.tableName, rowIdColumn, columns, row);
                sqlBuilder.append(formatSqlWithParams(insertSqlWrapper)).append("\n\n");
            }
        }

        // Generate UPDATE statements
        if (!info.modifiedItemList.isEmpty()) {
            sqlBuilder.append("-- UPDATE Statements (").append(info.modifiedItemList.size()).append(" rows)\n");
            for (final var row : info.modifiedItemList) {
                final var updateSqlWrapper = dialect.getUpdateSqlWrapper(info.schemaName, info.tableName, rowIdColumn, columns, row);
                sqlBuilder.append(formatSqlWithParams(updateSqlWrapper)).append("\n\n");
            }
        }

        // Generate DELETE statements
        if (!info.removedItemList.isEmpty()) {
            sqlBuilder.append("-- DELETE Statements (").append(info.removedItemList.size()).append(" rows)\n");
            for (final var row : info.removedItemList) {
                final var deleteSqlWrapper = dialect.getDeleteSqlWrapper(info.schemaName, info.tableName, rowIdColumn, columns, row);
                sqlBuilder.append(formatSqlWithParams(deleteSqlWrapper)).append("\n\n");
            }
        }

        if (sqlBuilder.length() == 0) {
            sqlBuilder.append("-- No changes to display");
        }

        // Show dialog with SQL statements
        showSqlPreviewDialog(sqlBuilder.toString());
    }

    // Puts a parameter comment line above the SQL. Example: "-- Parameters: [1]=NULL, [2]='abc',
    // [3]=42". Strings are wrapped in quotes as they are, and clips appear as <CLOB> or <BLOB>.
    private String formatSqlWithParams(final SqlWrapper sqlWrapper) {
        final var sql = sqlWrapper.getSql();
        final var params = sqlWrapper.getInParams();

        final var sb = new StringBuilder();
        if (!params.isEmpty()) {
            sb.append("-- Parameters: ");
            for (int i = 0; i < params.size(); i++) {
                final var param = params.get(i);
                if (i > 0) sb.append(", ");
                sb.append("[").append(i + 1).append("]=");
                if (param == null) {
                    sb.append("NULL");
                } else if (param instanceof String) {
                    sb.append("'").append(param).append("'");
                } else if (param instanceof ClobClip) {
                    sb.append("<CLOB>");
                } else if (param instanceof BlobClip) {
                    sb.append("<BLOB>");
                } else {
                    sb.append(param);
                }
            }
            sb.append("\n");
        }
        sb.append(sql);

        return sb.toString();
    }

    // Fills the shared SQL preview stage and points its save action at this view before showing
    // it.
    private void showSqlPreviewDialog(final String sqlText) {
        Stage stage = DesktopApp.mainWindow.getSqlPreviewStage();
        CellViewSql preview = (CellViewSql) stage.getScene().getRoot();
        preview.setContent(sqlText);
        preview.setOnSaveAction(() -> onBtnSaveClick(new ActionEvent()));

        stage.showAndWait(); // Blocks until the preview is closed
    }

    // Loads a single page. It needs an open result set and stops once the table already holds more
    // rows than the limit. The task runs on the common fork-join pool, and busy is cleared on
    // completion, including on failure.
    @FXML
    public void onBtnNextClick(final ActionEvent event) {
        if (rsId == null) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("InvalidStatement")));
            return;
        }
        final var properties = DesktopApp.prefs;
        final var maxRowLimit = Integer.parseInt(properties.getProperty("prefs.data-view.row-limit"));
        if (tvDataTable.getItems().size() > maxRowLimit) {
            fireEvent(new MessageEvent(MessageEvent.ERROR,
                    ResourceBundleHolder.tr("MaximumRowExceeded").formatted(tvDataTable.getItems().size())));
            return;
        }
        busyProperty.set(true);
        future = CompletableFuture
                .supplyAsync(this::loadMoreData)
                .thenAcceptAsync(b -> Platform.runLater(() -> busyProperty.set(false)));
        future.whenComplete((aVoid, throwable) -> Platform.runLater(() -> {
            busyProperty.set(false);
        }));

    }

    // Keeps loading pages until loadMoreData returns false, the thread is interrupted or the
    // future is cancelled. The limit is checked once before starting and again by loadMoreData
    // after each page.
    @FXML
    public void onBtnAllClick(final ActionEvent event) {
        final var properties = DesktopApp.prefs;
        final var maxRowLimit = Integer.parseInt(properties.getProperty("prefs.data-view.row-limit"));
        if (tvDataTable.getItems().size() > maxRowLimit) {
            fireEvent(new MessageEvent(MessageEvent.ERROR,
                    ResourceBundleHolder.tr("MaximumRowExceeded").formatted(tvDataTable.getItems().size())));
            return;
        }
        if (rsId == null) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("InvalidStatement")));
            busyProperty.set(false);
            return;
        }
        busyProperty.set(true);

        future = BreakableFuture.runInterruptibleAsync(
                () -> {
                    while (!Thread.currentThread().isInterrupted()) {
                        // The future field is read inside the loop, so cancelling it through
                        // closeResultSet ends the loop with a CancellationException.
                        if (future != null && future.isCancelled()) {
                            throw new CancellationException("Future is cancelled");
                        }
                        if (!loadMoreData()) {
                            // If no more data, stop loading
                            break;
                        }
                    }
                }, ThreadPoolUtil.EXECUTOR);

        // A cancellation shows a tip; any other failure shows the cause's message in
        // FailedToLoadData.
        future.whenComplete((aVoid, throwable) -> {
            log.info("Stop loading data");
            Platform.runLater(() -> busyProperty.set(false));
            if (throwable != null) {
                if (throwable instanceof CancellationException || throwable.getCause() instanceof CancellationException) {
                    log.info("Cancel loading data");
                    Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("CancelLoadingData"))));
                    return;
                }
                log.error("Exception when loading data", throwable);
                final var cause = throwable.getCause();
                final var message = cause != null ? cause.getMessage() : throwable.getMessage();
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToLoadData").formatted(message))));
            }
        });
    }

    // Plain holder for the target schema, the unquoted table name and the three change lists;
    // removedItemList refers to the view's own list.
    private static class TableChangeInfo {
        String schemaName;
        String tableName;
        List<Map<String, ColumnValue>> addedItemList;
        List<Map<String, ColumnValue>> modifiedItemList;
        List<Map<String, ColumnValue>> removedItemList;

        TableChangeInfo(String schemaName, String tableName,
                        List<Map<String, ColumnValue>> addedItemList,
                        List<Map<String, ColumnValue>> modifiedItemList,
                        List<Map<String, ColumnValue>> removedItemList) {
            this.schemaName = schemaName;
            this.tableName = tableName;
            this.addedItemList = addedItemList;
            this.modifiedItemList = modifiedItemList;
            this.removedItemList = removedItemList;
        }
    }

    // Shows the data table, selecting the first row when nothing is selected. The field-table row
    // selected in column mode maps back to table column row + 1; for example, field row 2 selects
    // table column 3 on the current row.
    @FXML
    public void onBtnRowModeClick(final ActionEvent event) {
        chartModeView.setVisible(false);
        chartModeView.setManaged(false);
        final var selectionModel = tvDataTable.getSelectionModel();
        if (selectionModel.isEmpty()) {
            selectionModel.select(0);
        }

        tvFieldTable.setVisible(false);

        taMarkdownView.setVisible(false);
        taOutputView.setVisible(false);
        tvDataTable.setVisible(true);

        final var curRowIndex = tvFieldTable.getSelectionModel().getSelectedIndex();
        if (curRowIndex < 0) {
            return;
        }
        final var colIndex = curRowIndex + 1;
        int rowIndex = selectionModel.getSelectedIndex();
        if (rowIndex < 0) {
            rowIndex = 0;
        }
        selectionModel.clearSelection();
        selectionModel.select(rowIndex, colIndex);
    }

    // Shows the field table. Table column c maps to field row c - 1 in the value column, so the
    // third data column (table column 3) selects field row 2.
    @FXML
    public void onBtnColumnModeClick(final ActionEvent event) {
        chartModeView.setVisible(false);
        chartModeView.setManaged(false);
        final var selectionModel = tvDataTable.getSelectionModel();
        if (selectionModel.isEmpty()) {
            selectionModel.select(0);
        }

        taMarkdownView.setVisible(false);
        taOutputView.setVisible(false);
        tvDataTable.setVisible(false);
        tvFieldTable.setVisible(true);

        final var fieldSelectionModel = tvFieldTable.getSelectionModel();
        var colIndex = selectionModel.getSelectedColumnIndex();
        if (colIndex < 0) {
            return;
        }
        fieldSelectionModel.select(colIndex - 1, tvFieldTable.getColumns().get(1));
    }

    // Rebuilds the Markdown text from every loaded row each time the mode is shown.
    @FXML
    public void onBtnMarkdownModeClick(final ActionEvent event) {
        chartModeView.setVisible(false);
        chartModeView.setManaged(false);
        tvDataTable.setVisible(false);
        tvFieldTable.setVisible(false);
        
        taMarkdownView.setVisible(true);
        taOutputView.setVisible(false);

        taMarkdownView.isVisible();
        
        // Generate Markdown table from data
        final String markdownContent = generateMarkdownTable();
        taMarkdownView.setText(markdownContent);
    }

    // Shows the DBMS output lines joined by newlines, or empty text when there are none.
    @FXML
    public void onBtnOutputModeClick(final ActionEvent event) {
        chartModeView.setVisible(false);
        chartModeView.setManaged(false);
        tvDataTable.setVisible(false);
        tvFieldTable.setVisible(false);
        taMarkdownView.setVisible(false);
        taOutputView.setVisible(true);
        
        // Display DBMS output captured during execution
        if (dbmsOutput != null && !dbmsOutput.isEmpty()) {
            taOutputView.setText(String.join("\n", dbmsOutput));
        } else {
            taOutputView.setText("");
        }
    }

    // Shows the chart controls and renders from the current selections.
    @FXML
    public void onBtnChartModeClick(final ActionEvent event) {
        tvDataTable.setVisible(false);
        tvFieldTable.setVisible(false);
        taMarkdownView.setVisible(false);
        taOutputView.setVisible(false);
        chartModeView.setVisible(true);
        chartModeView.setManaged(true);
        renderChart();
    }

    // Charts at most 50 rows at a time, picked by the range combo. With 120 rows the ranges are
    // "1-50 / 120", "51-100 / 120" and "101-120 / 120", and the third range charts rows 100 to
    // 119. Points are built on the chart thread, and the chart is swapped in on the FX thread only
    // if no newer render started.
    private void renderChart() {
        if (chartPane == null || columns == null || columns.isEmpty() || cbChartXAxis == null) {
            return;
        }
        final int renderId = chartRenderId.incrementAndGet();
        chartPane.getChildren().clear();

        final String xLabel = cbChartXAxis.getValue();
        // Copies the selected labels, so the background task does not read the live selection
        // list.
        final java.util.List<String> yLabels = new java.util.ArrayList<>(lvChartYAxis.getSelectionModel().getSelectedItems());
        if (xLabel == null || yLabels.isEmpty()) {
            lblChartDescription.setText("");
            return;
        }
        // Columns are found by label, so when two columns share a label, the first one is used.
        final DbData.Column xColumn = columns.stream()
                .filter(column -> column.getLabel().equals(xLabel))
                .findFirst().orElse(null);
        final java.util.List<DbData.Column> yColumns = yLabels.stream()
                .map(y -> columns.stream().filter(column -> column.getLabel().equals(y)).findFirst().orElse(null))
                .filter(java.util.Objects::nonNull)
                .toList();
        if (xColumn == null || yColumns.isEmpty()) {
            return;
        }

        final String chartType = cbChartType.getValue();
        final var items = tvDataTable.getItems();
        // No selected range counts as the first range.
        int rangeIndex = Math.max(cbChartRange.getSelectionModel().getSelectedIndex(), 0);
        int from = rangeIndex * 50;
        int to = Math.min(from + 50, items.size());
        // Copies the slice, so the background thread reads a fixed list even if more pages are
        // added meanwhile.
        final java.util.List<Map<String, ColumnValue>> sourceRows = new java.util.ArrayList<>(items.subList(Math.min(from, items.size()), to));
        updatingChartRange = true;
        cbChartRange.getItems().clear();
        for (int start = 0; start < items.size(); start += 50) {
            cbChartRange.getItems().add((start + 1) + "-" + Math.min(start + 50, items.size()) + " / " + items.size());
        }
        if (!cbChartRange.getItems().isEmpty()) {
            // Keeps the chosen range when it still exists, otherwise falls back to the last range.
            cbChartRange.getSelectionModel().select(Math.min(rangeIndex, cbChartRange.getItems().size() - 1));
        }
        updatingChartRange = false;
        pbChartProgress.setProgress(0);
        pbChartProgress.setVisible(true);
        pbChartProgress.setManaged(true);
        lblChartDescription.setText(xLabel + "  /  " + String.join(", ", yLabels));

        chartExecutor.submit(() -> {
            List<List<XYChart.Data<String, Number>>> seriesDataList = new ArrayList<>();
            // Chart type is compared with the translated names held by the combo. A pie chart uses
            // only the first Y column; other types get one series per Y column.
            int seriesCount = ResourceBundleHolder.tr("Chart.Pie").equals(chartType) ? 1 : yColumns.size();
            for (int i = 0; i < seriesCount; i++) seriesDataList.add(new ArrayList<>());
            
            final java.util.List<DbData.Column> usedYColumns = yColumns;
            // Counts one step per row and series for the progress bar; the minimum of 1 avoids
            // dividing by zero when there are no rows.
            int totalOperations = Math.max(sourceRows.size() * (ResourceBundleHolder.tr("Chart.Pie").equals(chartType) ? 1 : usedYColumns.size()), 1);
            int currentOperation = 0;

            for (int s = 0; s < seriesDataList.size(); s++) {
                final DbData.Column usedYColumn = usedYColumns.get(s);
                for (final Map<String, ColumnValue> row : sourceRows) {
                    final Number y = chartNumber(row, usedYColumn);
                    // Values that are not numbers are skipped, and a pie chart also skips negative
                    // values.
                    if (y != null && (!ResourceBundleHolder.tr("Chart.Pie").equals(chartType) || y.doubleValue() >= 0)) {
                        seriesDataList.get(s).add(new XYChart.Data<>(chartValue(row, xColumn), y));
                    }
                    currentOperation++;
                    final double progress = (double) currentOperation / totalOperations;
                    Platform.runLater(() -> {
                        if (chartRenderId.get() == renderId) pbChartProgress.setProgress(progress);
                    });
                }
            }

            // Drops the result when a newer render has begun; otherwise builds the chart and hides
            // the progress bar.
            Platform.runLater(() -> {
                if (chartRenderId.get() != renderId) return;
                if (ResourceBundleHolder.tr("Chart.Pie").equals(chartType)) {
                    final PieChart chart = new PieChart();
                    for (final XYChart.Data<String, Number> point : seriesDataList.get(0)) {
                        chart.getData().add(new PieChart.Data(point.getXValue(), point.getYValue().doubleValue()));
                    }
                    chartPane.getChildren().setAll(chart);
                } else {
                    final CategoryAxis xAxis = new CategoryAxis();
                    xAxis.setLabel(xLabel);
                    final NumberAxis yAxis = new NumberAxis();
                    // The Y axis is titled after the column when there is a single series, and
                    // after the generic values label otherwise.
                    yAxis.setLabel(yLabels.size() == 1 ? yLabels.get(0) : ResourceBundleHolder.tr("Chart.Values"));
                    final XYChart<String, Number> chart;
                    if (ResourceBundleHolder.tr("Chart.Line").equals(chartType)) {
                        chart = new LineChart<>(xAxis, yAxis);
                    } else if (ResourceBundleHolder.tr("Chart.Area").equals(chartType)) {
                        chart = new AreaChart<>(xAxis, yAxis);
                    } else {
                        chart = new BarChart<>(xAxis, yAxis);
                    }
                    // Animation is off, so the chart appears complete and snapshots show the final
                    // state.
                    chart.setAnimated(false);
                    for (int i = 0; i < yColumns.size(); i++) {
                        final XYChart.Series<String, Number> series = new XYChart.Series<>();
                        series.setName(yColumns.get(i).getLabel());
                        series.getData().setAll(seriesDataList.get(i));
                        chart.getData().add(series);
                    }
                    chartPane.getChildren().setAll(chart);
                }
                pbChartProgress.setVisible(false);
                pbChartProgress.setManaged(false);
            });
        });
    }

    @FXML
    private void onChartRangeChanged(final ActionEvent event) {
        if (!updatingChartRange) {
            renderChart();
        }
    }

    // Null values become the "(null)" category instead of being dropped.
    private String chartValue(final Map<String, ColumnValue> row, final DbData.Column column) {
        final ColumnValue value = row.get(column.getColumnKey());
        return value == null || value.getValue() == null ? "(null)" : value.getValue().toString();
    }

    // Accepts Number values as they are and parses other values as double text; text that does not
    // parse yields null.
    private Number chartNumber(final Map<String, ColumnValue> row, final DbData.Column column) {
        final ColumnValue value = row.get(column.getColumnKey());
        if (value == null || value.getValue() == null) {
            return null;
        }
        final Object raw = value.getValue();
        if (raw instanceof Number number) {
            return number;
        }
        try {
            return Double.parseDouble(raw.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Applies CSS and layout first, so a chart that was only just added is drawn with its final
    // size. Returns null when no chart is shown.
    private WritableImage snapshotChart() {
        if (chartPane.getChildren().isEmpty()) {
            return null;
        }
        chartPane.applyCss();
        chartPane.layout();
        final Node chart = chartPane.getChildren().getFirst();
        chart.applyCss();
        if (chart instanceof Parent parent) {
            parent.layout();
        }
        final SnapshotParameters params = new SnapshotParameters();
        params.setFill(resolveChartSnapshotBackground());
        return chartPane.snapshot(params, null);
    }

    // Walks up from the chart pane and uses the first colour fill with non-zero opacity, so the
    // image matches the visible background. Falls back to transparent.
    private Paint resolveChartSnapshotBackground() {
        Node node = chartPane;
        while (node != null) {
            if (node instanceof Region region) {
                final var background = region.getBackground();
                if (background != null && !background.getFills().isEmpty()) {
                    final var paint = background.getFills().getFirst().getFill();
                    if (paint instanceof Color color && color.getOpacity() > 0) {
                        return paint;
                    }
                }
            }
            node = node.getParent();
        }
        return Color.TRANSPARENT;
    }

    @FXML
    public void onChartCopy(final ActionEvent event) {
        final WritableImage image = snapshotChart();
        if (image != null) {
            final ClipboardContent content = new ClipboardContent();
            content.putImage(image);
            Clipboard.getSystemClipboard().setContent(content);
        }
    }

    // Saves the snapshot as PNG through a Swing image conversion, then reveals the file; a write
    // error is only logged.
    @FXML
    public void onChartDownload(final ActionEvent event) {
        final WritableImage image = snapshotChart();
        if (image == null) {
            return;
        }
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ResourceBundleHolder.tr("Chart.Download"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG", "*.png"));
        fileChooser.setInitialFileName("chart.png");
        final File file = fileChooser.showSaveDialog(getScene().getWindow());
        if (file != null) {
            try {
                ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
                Rust.showInExplorer(file);
            } catch (IOException e) {
                log.error("Failed to save chart image", e);
            }
        }
    }

    // Shows the output-mode button when there are lines, but never hides it again.
    public void setDbmsOutput(final List<String> output) {
        this.dbmsOutput = output;
        if (output != null && !output.isEmpty()) {
            btnOutputMode.setVisible(true);
            btnOutputMode.setManaged(true);
        }
    }

    // Makes two passes over the loaded rows: the first finds each visible column's width, the
    // largest of its escaped header and cells, and the second pads every cell to that width.
    // Example: header "id" with cells "1" and "123" gives width 3, so the header prints as "id ".
    private String generateMarkdownTable() {
        final Set<String> hiddenHeaders = hiddenHeadersRef.get();
        if (columns == null || columns.isEmpty()) {
            return "";
        }
        final int[] widths = new int[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            if (isHiddenForMarkdown(columns.get(i), hiddenHeaders)) {
                continue;
            }
            widths[i] = escapeMarkdown(columns.get(i).getLabel()).length();
        }
        for (final Map<String, ColumnValue> row : tvDataTable.getItems()) {
            for (int i = 0; i < columns.size(); i++) {
                final DbData.Column column = columns.get(i);
                if (isHiddenForMarkdown(column, hiddenHeaders)) {
                    continue;
                }
                String cell = escapeMarkdown(getMarkdownCellValue(row.get(column.getColumnKey())));
                widths[i] = Math.max(widths[i], cell.length());
            }
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("|");
        for (int i = 0; i < columns.size(); i++) {
            if (isHiddenForMarkdown(columns.get(i), hiddenHeaders)) {
                continue;
            }
            String header = escapeMarkdown(columns.get(i).getLabel());
            sb.append(" ").append(padRight(header, widths[i])).append(" |");
        }
        sb.append("\n");
        sb.append("|");
        for (int i = 0; i < columns.size(); i++) {
            if (isHiddenForMarkdown(columns.get(i), hiddenHeaders)) {
                continue;
            }
            sb.append(" ").append(repeat("-", widths[i])).append(" |");
        }
        sb.append("\n");
        for (final Map<String, ColumnValue> row : tvDataTable.getItems()) {
            sb.append("|");
            for (int i = 0; i < columns.size(); i++) {
                final DbData.Column column = columns.get(i);
                if (isHiddenForMarkdown(column, hiddenHeaders)) {
                    continue;
                }
                String cellValue = escapeMarkdown(getMarkdownCellValue(row.get(column.getColumnKey())));
                sb.append(" ").append(padRight(cellValue, widths[i])).append(" |");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    // Matches hidden headers by column name here, while the data table matches them by header
    // label.
    private boolean isHiddenForMarkdown(final DbData.Column column, final Set<String> hiddenHeaders) {
        return hiddenHeaders.contains(column.getName()) && !sqlWrapper.indicatesColumn(column.getName(), column.getLabel());
    }

    // Never shortens text; longer text is returned as it is.
    private String padRight(String s, int n) {
        if (s.length() >= n) return s;
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n) sb.append(" ");
        return sb.toString();
    }

    private String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(s);
        return sb.toString();
    }

    // Replaces line breaks with spaces so each row stays on one Markdown line.
    private String getMarkdownCellValue(final ColumnValue cell) {
        if (cell == null || cell.getValue() == null) {
            return "";
        }
        return FormatUtil.getRawValueForExport(cell)
                .replace("\r\n", " ")
                .replace("\n", " ")
                .replace("\r", " ");
    }

    // Escapes only the pipe; the file export version also escapes backslashes.
    private String escapeMarkdown(String text) {
        if (text == null) {
            return "";
        }
        // Escape pipe characters for Markdown tables
        return text.replace("|", "\\|");
    }

    // Moves down one row, keeping the column, or using the first data column when none is
    // selected. Nothing happens on the last row.
    @FXML
    public void onBtnNextRowClick(final ActionEvent event) {
        final var selectionModel = tvDataTable.getSelectionModel();
        var curRowIndex = selectionModel.getSelectedIndex();
        var curColIndex = selectionModel.getSelectedColumnIndex();
        if (curRowIndex + 1 < tvDataTable.getItems().size()) {
            selectionModel.clearSelection();
            selectionModel.select(curRowIndex + 1, curColIndex >= 0 ? curColIndex : 1);
            tvDataTable.requestFocus();
            tvDataTable.scrollTo(curRowIndex + 1);
        }
    }

    // Moves up one row in the same way; nothing happens on the first row.
    @FXML
    public void onBtnPreviousRowClick(final ActionEvent event) {
        final var selectionModel = tvDataTable.getSelectionModel();
        var curRowIndex = selectionModel.getSelectedIndex();
        var curColIndex = selectionModel.getSelectedColumnIndex();
        if (curRowIndex - 1 >= 0) {
            selectionModel.clearSelection();
            selectionModel.select(curRowIndex - 1, curColIndex >= 0 ? curColIndex : 1);
            tvDataTable.requestFocus();
            tvDataTable.scrollTo(curRowIndex - 1);
        }
    }

    // Runs the query again on its own result set, independently of the table. The first page goes
    // to both consumers, the first-page one first, so headers are written before rows. Further
    // pages are fetched until a page holds fewer than DbData.SIZE_PER_PAGE rows; a cancelled
    // future or an interrupted thread ends the loop.
    public void exportData(final Consumer<DbData> firstPageDataConsumer, final Consumer<DbData> pageDataConsumer) {
        double duration = 0;
        long rowCount = 0;
        final var result = DesktopApp.client.execute(sessionId, sqlWrapper);
        if (result.getCode() != 200) {
            throw new ValidationException(result.getMsg());
        }
        final var data = result.getData();
        if (data == null) {
            throw new ValidationException(ResourceBundleHolder.tr("FailedToLoadData").formatted("NullPointerException"));
        }
        // The counters are local and shadow the fields, so exporting does not change the table's
        // row count or time.
        rowCount += data.getRows().size();
        duration += data.getDuration();
        final var finalExportCount = ResourceBundleHolder.tr("ExportCount").formatted(rowCount, duration / 1000);
        Platform.runLater(() -> lblCount.setText(finalExportCount));
        firstPageDataConsumer.accept(data);
        pageDataConsumer.accept(data);

        if (data.getRows() == null || data.getRsId() == null) {
            return;
        }
        // Uses the export's own result-set id, which is separate from the view's rsId.
        final var rsId = data.getRsId();
        do {
            if (future != null && future.isCancelled()) {
                throw new CancellationException("Future is cancelled");
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Thread is interrupted");
            }
            final var rsResult = DesktopApp.client.loadMoreData(sessionId, rsId);
            if (rsResult.getCode() != 200) {
                throw new ValidationException(rsResult.getMsg());
            }
            final var pageData = rsResult.getData();
            final var count = pageData.getRows().size();
            rowCount += count;
            duration += pageData.getDuration();
            final var exportCount = ResourceBundleHolder.tr("ExportCount").formatted(rowCount, duration / 1000);
            Platform.runLater(() -> lblCount.setText(exportCount));
            pageDataConsumer.accept(pageData);
            // A result whose last page is exactly full takes one more request, which comes back
            // shorter and ends the loop.
            if (pageData.getRows() == null || pageData.getRows().size() != DbData.SIZE_PER_PAGE) {
                break;
            }
        } while (true);
    }

    // Streams the rest of a CLOB from the server into a temp file, writing the clip's loaded
    // content first. The in-memory text takes whole chunks while fewer than 5120 characters have
    // been streamed; with full 1024-character reads that is five chunks. Above 5120 streamed
    // characters the file is kept as the local path; otherwise it is deleted. Errors become an
    // error event.
    private void dumpContent(final ClobClip clobClip) throws IOException {
        final var content = new StringBuilder();
        content.append(Objects.requireNonNullElse(clobClip.getContent(), ""));
        final var clobId = clobClip.getClobId();
        final var sessionId = clobClip.getSessionId();
        try {
            final var result = DesktopApp.client.getDataReader(sessionId, clobId);
            if (result.getCode() != 200) {
                throw new IOException(result.getMsg());
            }
            final var clobReader = result.getData();
            char[] buffer = new char[1024];
            long fileSize = 0;
            File tempFile = File.createTempFile("clob", ".tmp");
            try (FileWriter writer = new FileWriter(tempFile)) {
                writer.write(Objects.requireNonNullElse(clobClip.getContent(), ""));
                int n;
                while ((n = clobReader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                    if (fileSize < 5120L) {
                        content.append(new String(buffer, 0, n));
                    }
                    fileSize += n;
                }
            }
            clobClip.setFullLoaded(true);
            // Only streamed characters count toward the 5120 limit; the content loaded earlier
            // does not.
            if (fileSize > 5120L) {
                clobClip.setLocalPath(tempFile.getAbsolutePath());
            } else {
                clobClip.setLocalPath(null);
                final var deleted = tempFile.delete();
                log.info("File size is not too large. Delete temp file: {}", deleted);
            }
            clobClip.setContent(content.toString());
            clobReader.close();
        } catch (Exception e) {
            log.error("Failed to read clob", e);
            fireEvent(new MessageEvent(MessageEvent.ERROR, e.getMessage(), e));
        }
    }

    // Shared completion handler for the exports. It clears busy, shows a tip on cancel and an
    // error on failure. On success it reveals the file and reports the CLOB errors collected in sb
    // as one message, or success when there were none.
    private BiConsumer<Void, Throwable> finishExport(final StringBuilder sb, final File file) {
        return (aVoid, throwable) -> {
            Platform.runLater(() -> busyProperty.set(false));
            if (throwable != null) {
                if (throwable instanceof CancellationException || throwable.getCause() instanceof CancellationException) {
                    log.info("Cancel export data");
                    Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("CancelLoadingData"))));
                    return;
                }
                log.error("Exception when export data", throwable);
                final var cause = throwable.getCause();
                final var message = cause != null ? cause.getMessage() : throwable.getMessage();
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToExportFile").formatted(message))));
            } else {
                Platform.runLater(() -> {
                    Rust.showInExplorer(file);
                    if (!sb.isEmpty()) {
                        fireEvent(new MessageEvent(MessageEvent.ERROR, sb.toString()));
                    } else {
                        fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("ExportFileSuccess").formatted(file.getAbsolutePath())));
                    }
                });
            }
        };
    }

    @FXML
    private void onBtnExportSqlClick(final ActionEvent event) {
        final var fc = new FileDialog();
        fc.setTitle(ResourceBundleHolder.tr("Menu.saveFile"));
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.sql"), "*.sql"),
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.all"), "*.*"));
        // Suggests the SQL's table name as it is, or the translated Untitled name with the .sql
        // extension.
        fc.setInitialFileName(Optional.ofNullable(sqlWrapper.getTableName()).orElse(ResourceBundleHolder.tr("Untitled") + ".sql"));
        final var file = fc.showSaveDialog(getScene().getWindow());
        if (file == null) {
            return;
        }
        busyProperty.set(true);
        StringBuilder sb = new StringBuilder();
        future = BreakableFuture.runAsync(() -> exportSql(file, sb), ThreadPoolUtil.EXECUTOR);
        future.whenComplete(finishExport(sb, file));
    }

    // Writes one insert per row, with row-id columns left out. Dates and timestamps use the
    // dialect's literal expressions, and every other value is written as a quoted string with
    // single quotes doubled, so O'Brien becomes 'O''Brien'. Null cells and null formatted values
    // print null.
    public void exportSql(final File file, final StringBuilder sb) {
        final var exportColumns = columns.stream().filter(e -> e.getType() != Types.ROWID).toList();
        final var dateFormat = DesktopApp.prefs.getProperty("prefs.database.date-format");
        final var timestampFormat = DesktopApp.prefs.getProperty("prefs.database.timestamp-format");
        final var fractions = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.database.timestamp-max-fraction-digits"));
        try (final var out = new PrintWriter(file)) {
            exportData(dataPage -> {
                        // Do nothing
                    },
                    dataPage -> {
                        final var columnNames = exportColumns.stream().map(DbData.Column::getName)
                                .reduce((s, s2) -> s + ", " + s2)
                                .orElse("");
                        // The target is the SQL's table name as returned, which may be null.
                        final var tableName = sqlWrapper.getTableName();
                        for (final var row : dataPage.getRows()) {
                            out.print("insert into " + tableName + " (" + columnNames + ") values (");
                            for (int i = 0; i < exportColumns.size(); i++) {
                                final var column = exportColumns.get(i);
                                final var columnValue = row.get(column.getIndex());
                                if (columnValue == null) {
                                    out.print("null");
                                } else {
                                    final var value = getFormatValue(column, columnValue, sb);
                                    if (value == null) {
                                        out.print("null");
                                    } else {
                                        switch (column.getType()) {
                                            case Types.DATE -> out.print(dialect.getDateExpression(value, dateFormat));
                                            case Types.TIMESTAMP, LostTypes.TIMESTAMPTZ, LostTypes.TIMESTAMPLTZ ->
                                                    out.print(dialect.getTsExpression(value, timestampFormat, fractions));
                                            default -> out.print("'" + value.replace("'", "''") + "'");
                                        }
                                    }
                                }
                                if (i < exportColumns.size() - 1) {
                                    out.print(", ");
                                }
                            }
                            out.println(");");
                        }
                    });
        } catch (IOException e) {
            log.error("Failed to export SQL", e);
            throw new ValidationException(e);
        }
    }

    @FXML
    private void onBtnExportExcelClick(final ActionEvent event) {
        final var fc = new FileDialog();
        fc.setTitle(ResourceBundleHolder.tr("Menu.saveFile"));
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.excel"), "*.xlsx"),
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.all"), "*.*"));
        fc.setInitialFileName(Optional.ofNullable(sqlWrapper.getTableName()).orElse(ResourceBundleHolder.tr("Untitled") + ".xlsx"));
        final var file = fc.showSaveDialog(getScene().getWindow());
        if (file == null) {
            return;
        }
        busyProperty.set(true);
        StringBuilder sb = new StringBuilder();
        future = BreakableFuture.runAsync(() -> exportExcel(file, sb), ThreadPoolUtil.EXECUTOR);
        future.whenComplete(finishExport(sb, file));
    }

    // Writes the header labels on sheet row 0 from the first page, then one sheet row per result
    // row from row 1 on. Values are written as text; null cells are skipped, leaving blanks. Date
    // and timestamp cells get the configured number formats.
    public void exportExcel(final File file, final StringBuilder sb) {
        final var exportColumns = columns.stream().filter(e -> e.getType() != Types.ROWID).toList();
        final var dateFormat = DesktopApp.prefs.getProperty("prefs.database.date-format");
        final var fractions = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.database.timestamp-max-fraction-digits"));
        // Adds fraction digits to the timestamp pattern; with 3 digits, a pattern P becomes P.SSS.
        final var tvPattern = fractions > 0 ?
                DesktopApp.prefs.getProperty("prefs.database.timestamp-format") + "." + "S".repeat(fractions) :
                DesktopApp.prefs.getProperty("prefs.database.timestamp-format");
        try (final var out = new FileOutputStream(file);
             final var wb = new Workbook(out, "SQLife", "1.0");
        ) {
            final var ws = wb.newWorksheet("Sheet 1");
            final var rowNum = new AtomicInteger(0);
            exportData(dataPage -> {
                        for (int i = 0; i < exportColumns.size(); i++) {
                            final var column = exportColumns.get(i);
                            ws.value(rowNum.get(), i, column.getLabel());
                        }
                    },
                    dataPage -> {
                        for (final var row : dataPage.getRows()) {
                            final var curRowNum = rowNum.incrementAndGet();
                            for (int i = 0; i < exportColumns.size(); i++) {
                                final var column = exportColumns.get(i);
                                final var columnValue = row.get(column.getIndex());
                                if (columnValue == null) {
                                    continue;
                                }
                                // CLOB values are read fully, from the local file when there is
                                // one, and binary values are written as <BLOB>.
                                String value = switch (column.getType()) {
                                    case Types.ROWID, Types.CHAR, Types.VARCHAR ->
                                            columnValue.toString();
                                    case Types.CLOB, Types.LONGNVARCHAR, Types.LONGVARCHAR -> {
                                        final var clobClip = (ClobClip) columnValue;
                                        try {
                                            if (!clobClip.isFullLoaded()) {
                                                dumpContent(clobClip);
                                            }
                                            if (clobClip.getLocalPath() != null) {
                                                final var sv = new StringBuilder();
                                                String line;
                                                try (final var br = Files.newBufferedReader(Paths.get(clobClip.getLocalPath()))) {
                                                    while ((line = br.readLine()) != null) {
                                                        sv.append(line).append("\n");
                                                    }
                                                }
                                                yield sv.toString();
                                            } else {
                                                yield clobClip.getContent() != null ? clobClip.getContent() : null;
                                            }
                                        } catch (IOException e) {
                                            log.error("Failed to dump CLOB content", e);
                                            sb.append(e.getMessage()).append("\n");
                                            yield null;
                                        }
                                    }
                                    case Types.BLOB, Types.VARBINARY, Types.LONGVARBINARY, Types.BINARY -> "<BLOB>";
                                    case Types.INTEGER, Types.BIGINT ->
                                            columnValue.toString();
                                    case Types.NUMERIC, Types.DOUBLE ->
                                            columnValue.toString();
                                    case Types.DATE ->
                                            Instant.ofEpochMilli(((java.sql.Date) columnValue).getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime().toString();
                                    case Types.TIMESTAMP, LostTypes.TIMESTAMPTZ, LostTypes.TIMESTAMPLTZ ->
                                            ((java.sql.Timestamp) columnValue).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().toString();
                                    default -> columnValue.toString();
                                };
                                if (value == null) {
                                    value = "";
                                }
                                ws.value(curRowNum, i, value);
                                switch (column.getType()) {
                                    // The format style is applied after the text value has been
                                    // written to the same cell.
                                    case Types.DATE -> ws.style(curRowNum, i).format(dateFormat).set();
                                    case Types.TIMESTAMP, LostTypes.TIMESTAMPTZ, LostTypes.TIMESTAMPLTZ ->
                                            ws.style(curRowNum, i).format(tvPattern).set();
                                }
                            }
                        }
                    });
        } catch (IOException e) {
            log.error("Failed to export Excel", e);
            throw new ValidationException(e);
        }
    }

    @FXML
    private void onBtnExportCsvClick(final ActionEvent event) {
        final var fc = new FileDialog();
        fc.setTitle(ResourceBundleHolder.tr("Menu.saveFile"));

        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.csv"), "*.csv"),
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.all"), "*.*"));
        fc.setInitialFileName(Optional.ofNullable(sqlWrapper.getTableName()).orElse(ResourceBundleHolder.tr("Untitled") + ".csv"));
        final var file = fc.showSaveDialog(getScene().getWindow());
        if (file == null) {
            return;
        }
        busyProperty.set(true);
        StringBuilder sb = new StringBuilder();
        future = BreakableFuture.runAsync(() -> exportCsv(file, sb), ThreadPoolUtil.EXECUTOR);
        future.whenComplete(finishExport(sb, file));
    }

    // Wraps every value in the configured quote and doubles that quote inside the value; line
    // breaks are written as \r and \n so each row stays on one line.
    public void exportCsv(final File file, final StringBuilder sb) {
        final var exportColumns = columns.stream().filter(e -> e.getType() != Types.ROWID).toList();
        final var quote = DesktopApp.prefs.getProperty("prefs.data-view.csv-quote");
        // Falls back to a comma when no delimiter is configured.
        final var delimiter = DesktopApp.prefs.getProperty("prefs.data-view.csv-delimiter") == null ? ","
                : DesktopApp.prefs.getProperty("prefs.data-view.csv-delimiter");
        try (final var out = new PrintWriter(file)) {
            exportData(dataPage -> {
                        for (int i = 0; i < exportColumns.size(); i++) {
                            out.print(exportColumns.get(i).getLabel());
                            if (i < exportColumns.size() - 1) {
                                out.print(delimiter);
                            }
                        }
                        out.println();
                    },
                    dataPage -> {
                        for (final var row : dataPage.getRows()) {
                            for (int i = 0; i < exportColumns.size(); i++) {
                                final var column = exportColumns.get(i);
                                out.print(quote);
                                final var cv = row.get(column.getIndex());
                                if (cv == null) {
                                    out.print("");
                                } else {
                                    String value = getFormatValue(column, cv, sb);
                                    if (value == null) {
                                        value = "";
                                    }
                                    // Doubles the quote inside values, so with " as quote, He said
                                    // "hi" is written as "He said ""hi""". The header line is
                                    // written without quotes.
                                    if (quote != null) {
                                        value = value.replace(quote, quote + quote);
                                    }
                                    out.print(value
                                            .replace("\r", "\\r")
                                            .replace("\n", "\\n"));
                                }
                                out.print(quote);
                                if (i < exportColumns.size() - 1) {
                                    out.print(delimiter);
                                }
                            }
                            out.println();
                        }
                    });
        } catch (IOException e) {
            log.error("Failed to export CSV", e);
            throw new ValidationException(e);
        }
    }

    @FXML
    private void onBtnExportTsvClick(final ActionEvent event) {
        final var fc = new FileDialog();
        fc.setTitle(ResourceBundleHolder.tr("Menu.saveFile"));
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.tsv"), "*.tsv"),
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.all"), "*.*"));
        fc.setInitialFileName(Optional.ofNullable(sqlWrapper.getTableName()).orElse(ResourceBundleHolder.tr("Untitled") + ".tsv"));
        final var file = fc.showSaveDialog(getScene().getWindow());
        if (file == null) {
            return;
        }
        busyProperty.set(true);
        StringBuilder sb = new StringBuilder();
        future = BreakableFuture.runAsync(() -> exportTsv(file, sb), ThreadPoolUtil.EXECUTOR);
        future.whenComplete(finishExport(sb, file));
    }

    // Writes a tab-separated header of labels, then one line per row. Line breaks in values are
    // written as \r and \n sequences; tabs inside values are left as they are.
    public void exportTsv(final File file, final StringBuilder sb) {
        final var exportColumns = columns.stream().filter(e -> e.getType() != Types.ROWID).toList();
        try (final var out = new PrintWriter(file)) {
            exportData(dataPage -> {
                        for (int i = 0; i < exportColumns.size(); i++) {
                            out.print(exportColumns.get(i).getLabel());
                            if (i < exportColumns.size() - 1) {
                                out.print("\t");
                            }
                        }
                        out.println();
                    },
                    dataPage -> {
                        for (final var row : dataPage.getRows()) {
                            for (int i = 0; i < exportColumns.size(); i++) {
                                final var column = exportColumns.get(i);
                                final var cv = row.get(column.getIndex());
                                if (cv == null) {
                                    out.print("");
                                } else {
                                    String value = getFormatValue(column, cv, sb);
                                    if (value == null) {
                                        value = "";
                                    }
                                    out.print(value
                                            .replace("\r", "\\r")
                                            .replace("\n", "\\n"));
                                }
                                if (i < exportColumns.size() - 1) {
                                    out.print("\t");
                                }
                            }
                            out.println();
                        }
                    });
        } catch (IOException e) {
            log.error("Failed to export TSV", e);
            throw new ValidationException(e);
        }
    }

    @FXML
    private void onBtnExportJsonClick(final ActionEvent event) {
        final var fc = new FileDialog();
        fc.setTitle(ResourceBundleHolder.tr("Menu.saveFile"));
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.json"), "*.json"),
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.all"), "*.*"));
        fc.setInitialFileName(Optional.ofNullable(sqlWrapper.getTableName()).orElse(ResourceBundleHolder.tr("Untitled") + ".json"));
        final var file = fc.showSaveDialog(getScene().getWindow());
        if (file == null) {
            return;
        }
        busyProperty.set(true);
        StringBuilder sb = new StringBuilder();
        String replacement = "__PLACEHOLDER__";
        AtomicBoolean firstLine = new AtomicBoolean(true);
        future = BreakableFuture.runAsync(() -> exportJson(file, firstLine, sb, replacement), ThreadPoolUtil.EXECUTOR);
        future.whenComplete(finishExport(sb, file));
    }

    // Writes a JSON array with one object per row, keyed by column name, where each value is a
    // JSON string or null. firstLine puts a comma between pages, and empty pages are skipped so no
    // stray comma appears.
    public void exportJson(final File file, final AtomicBoolean firstLine, final StringBuilder sb, final String replacement) {
        final var exportColumns = columns.stream().filter(e -> e.getType() != Types.ROWID).toList();
        try (final var out = new PrintWriter(file)) {
            out.println("[");
            exportData(dataPage -> {
                        // Do nothing
                    },
                    dataPage -> {
                        final var rows = dataPage.getRows();
                        if (rows.isEmpty()) {
                            return;
                        }
                        if (!firstLine.get()) {
                            out.println(",");
                        } else {
                            firstLine.set(false);
                        }
                        for (int i = 0; i < rows.size(); i++) {
                            final var row = rows.get(i);
                            out.print("  {");
                            for (int j = 0; j < exportColumns.size(); j++) {
                                final var column = exportColumns.get(j);
                                // Column names are written into the key as they are, with no
                                // escaping.
                                out.print("\"" + column.getName() + "\": ");
                                final var cv = row.get(column.getIndex());
                                if (cv == null) {
                                    out.print("null");
                                } else {
                                    String value = getFormatValue(column, cv, sb);
                                    if (value == null) {
                                        out.print("null");
                                    } else {
                                        out.print("\"" + escapeJsonStringForBulk(value) + "\"");
                                    }
                                }
                                if (j < exportColumns.size() - 1) {
                                    out.print(",");
                                } else {
                                    out.print("}");
                                }
                            }
                            if (i < rows.size() - 1) {
                                out.println(",");
                            }
                        }
                    });
            out.print("]");
        } catch (IOException e) {
            log.error("Failed to export JSON", e);
            throw new ValidationException(e);
        }
    }

    @FXML
    public void onBtnExportXmlClick(final ActionEvent event) {
        final var fc = new FileDialog();
        fc.setTitle(ResourceBundleHolder.tr("Menu.saveFile"));
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.xml"), "*.xml"),
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.all"), "*.*"));
        fc.setInitialFileName(Optional.ofNullable(sqlWrapper.getTableName()).orElse(ResourceBundleHolder.tr("Untitled") + ".xml"));
        final var file = fc.showSaveDialog(getScene().getWindow());
        if (file == null) {
            return;
        }
        busyProperty.set(true);
        StringBuilder sb = new StringBuilder();
        future = BreakableFuture.runAsync(() -> exportXml(file, sb), ThreadPoolUtil.EXECUTOR);
        future.whenComplete(finishExport(sb, file));
    }

    // Writes one element per column inside each row element, named after the column. A null cell
    // becomes an empty element, and text has &, < and > escaped.
    public void exportXml(final File file, final StringBuilder sb) {
        final var exportColumns = columns.stream().filter(e -> e.getType() != Types.ROWID).toList();
        try (final var out = new PrintWriter(file)) {
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println("<root>");
            exportData(dataPage -> {
                        // Do nothing
                    },
                    dataPage -> {
                        for (final var row : dataPage.getRows()) {
                            out.println("\t<row>");
                            for (int i = 0; i < exportColumns.size(); i++) {
                                final var column = exportColumns.get(i);
                                final var cv = row.get(column.getIndex());
                                if (cv == null) {
                                    out.println("\t\t<" + column.getName() + "/>");
                                } else {
                                    out.print("\t\t<" + column.getName() + ">");
                                    String value = getFormatValue(column, cv, sb);
                                    if (value == null) {
                                        value = "";
                                    }
                                    out.print(value
                                            .replace("&", "&amp;")
                                            .replace("<", "&lt;")
                                            .replace(">", "&gt;"));
                                    out.println("</" + column.getName() + ">");
                                }
                            }
                            out.println("\t</row>");
                        }
                    });
            out.println("</root>");
        } catch (IOException e) {
            log.error("Failed to export XML", e);
            throw new ValidationException(e);
        }
    }

    @FXML
    public void onBtnExportHtmlClick(final ActionEvent event) {
        final var fc = new FileDialog();
        fc.setTitle(ResourceBundleHolder.tr("Menu.saveFile"));
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.html"), "*.html"),
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.all"), "*.*"));
        fc.setInitialFileName(Optional.ofNullable(sqlWrapper.getTableName()).orElse(ResourceBundleHolder.tr("Untitled") + ".html"));
        final var file = fc.showSaveDialog(getScene().getWindow());
        if (file == null) {
            return;
        }
        busyProperty.set(true);
        StringBuilder sb = new StringBuilder();
        future = BreakableFuture.runAsync(() -> exportHtml(file, sb), ThreadPoolUtil.EXECUTOR);
        future.whenComplete(finishExport(sb, file));
    }

    // Opens the table and header row in the first-page consumer, then writes a table row per
    // result row. Cell text has &, < and > escaped and newlines turned into <br/>; header labels
    // are written as they are.
    @Override
    public void exportHtml(final File file, final StringBuilder sb) {
        final var exportColumns = columns.stream().filter(e -> e.getType() != Types.ROWID).toList();
        try (final var out = new PrintWriter(file)) {
            out.println("<!DOCTYPE html>");
            out.println("<html lang=\"en\">");
            out.println("<head>");
            out.println("\t<meta charset=\"UTF-8\">");
            out.println("\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
            out.println("\t<title>" + sqlWrapper.getTableName() + "</title>");
            out.println("</head>");
            out.println("<body>");
            exportData(dataPage -> {
                        out.println("\t<table border=\"1\">");
                        out.println("\t\t<thead>");
                        out.println("\t\t\t<tr>");
                        out.print("\t\t\t\t");
                        for (final var column : exportColumns) {
                            out.print("<th>" + column.getLabel() + "</th>");
                        }
                        out.println();
                        out.println("\t\t\t</tr>");
                        out.println("\t\t</thead>");
                        out.println("\t\t<tbody>");
                    },

                    dataPage -> {
                        final var rows = dataPage.getRows();
                        if (rows.isEmpty()) {
                            return;
                        }
                        for (final var row : rows) {
                            out.println("\t\t\t<tr>");
                            out.print("\t\t\t\t");
                            for (int i = 0; i < exportColumns.size(); i++) {
                                final var column = exportColumns.get(i);
                                out.print("<td>");
                                final var cv = row.get(column.getIndex());
                                if (cv == null) {
                                    out.print("");
                                } else {
                                    final var value = getFormatValue(column, cv, sb);
                                    out.print((value == null ? "" : value)
                                            .replace("&", "&amp;")
                                            .replace("<", "&lt;")
                                            .replace(">", "&gt;")
                                            .replace("\n", "<br/>")
                                    );
                                }
                                out.print("</td>");
                            }
                            out.println();
                            out.println("\t\t\t</tr>");
                        }
                    });
            out.println("\t\t</tbody>");
            out.println("\t</table>");
            out.println("</body>");
            out.println("</html>");
        } catch (IOException e) {
            log.error("Failed to export HTML", e);
            throw new ValidationException(e);
        }
    }

    @FXML
    private void onBtnExportMarkdownClick(final ActionEvent event) {
        final var fc = new FileDialog();
        fc.setTitle(ResourceBundleHolder.tr("Menu.saveFile"));
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.markdown"), "*.md"),
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.all"), "*.*"));
        fc.setInitialFileName(Optional.ofNullable(sqlWrapper.getTableName()).orElse(ResourceBundleHolder.tr("Untitled") + ".md"));
        final var file = fc.showSaveDialog(getScene().getWindow());
        if (file == null) {
            return;
        }
        busyProperty.set(true);
        StringBuilder sb = new StringBuilder();
        future = BreakableFuture.runAsync(() -> exportMarkdown(file, sb), ThreadPoolUtil.EXECUTOR);
        future.whenComplete(finishExport(sb, file));
    }

    // Column widths come from the headers and the first page only, and the first-page consumer
    // also writes the header and those rows. Later pages are padded to the same widths; padRight
    // never shortens, so a longer value on a later page just extends its own cell.
    public void exportMarkdown(final File file, final StringBuilder sb) {
        final var exportColumns = columns.stream().filter(e -> e.getType() != Types.ROWID).toList();
        try (final var out = new PrintWriter(file)) {
            int[] widths = new int[exportColumns.size()];
            boolean[] headerWritten = {false};
            boolean[] firstPageSkipped = {false};
            
            exportData(dataPage -> {
                    // First pass: calculate column widths
                    for (int i = 0; i < exportColumns.size(); i++) {
                        String header = escapeMarkdownForExport(exportColumns.get(i).getLabel());
                        widths[i] = header.length();
                    }
                    
                    for (final var row : dataPage.getRows()) {
                        for (int i = 0; i < exportColumns.size(); i++) {
                            final var column = exportColumns.get(i);
                            final var cv = row.get(column.getIndex());
                            String cellValue = "";
                            if (cv != null) {
                                String value = getFormatValue(column, cv, sb);
                                if (value == null) {
                                    value = "";
                                }
                                cellValue = escapeMarkdownForExport(value.replace("\r\n", " ").replace("\n", " ").replace("\r", " "));
                            }
                            widths[i] = Math.max(widths[i], cellValue.length());
                        }
                    }
                    
                    // Write header
                    headerWritten[0] = true;
                    out.print("|");
                    for (int i = 0; i < exportColumns.size(); i++) {
                        String header = escapeMarkdownForExport(exportColumns.get(i).getLabel());
                        out.print(" ");
                        out.print(padRight(header, widths[i]));
                        out.print(" |");
                    }
                    out.println();
                    
                    out.print("|");
                    for (int i = 0; i < exportColumns.size(); i++) {
                        out.print(" ");
                        out.print(repeat("-", widths[i]));
                        out.print(" |");
                    }
                    out.println();
                    
                    for (final var row : dataPage.getRows()) {
                        out.print("|");
                        for (int i = 0; i < exportColumns.size(); i++) {
                            final var column = exportColumns.get(i);
                            final var cv = row.get(column.getIndex());
                            String cellValue = "";
                            if (cv != null) {
                                String value = getFormatValue(column, cv, sb);
                                if (value == null) {
                                    value = "";
                                }
                                cellValue = escapeMarkdownForExport(value.replace("\r\n", " ").replace("\n", " ").replace("\r", " "));
                            }
                            out.print(" ");
                            out.print(padRight(cellValue, widths[i]));
                            out.print(" |");
                        }
                        out.println();
                    }
                },
                dataPage -> {
                    // The first page has already written its rows, so this skips until the header
                    // is in place, and skips the first page itself.
                    if (!headerWritten[0]) {
                        return;
                    }
                    if (!firstPageSkipped[0]) {
                        firstPageSkipped[0] = true;
                        return;
                    }
                    for (final var row : dataPage.getRows()) {
                        out.print("|");
                        for (int i = 0; i < exportColumns.size(); i++) {
                            final var column = exportColumns.get(i);
                            final var cv = row.get(column.getIndex());
                            String cellValue = "";
                            if (cv != null) {
                                String value = getFormatValue(column, cv, sb);
                                if (value == null) {
                                    value = "";
                                }
                                cellValue = escapeMarkdownForExport(value.replace("\r\n", " ").replace("\n", " ").replace("\r", " "));
                            }
                            out.print(" ");
                            out.print(padRight(cellValue, widths[i]));
                            out.print(" |");
                        }
                        out.println();
                    }
                });
        } catch (IOException e) {
            log.error("Failed to export Markdown", e);
            throw new ValidationException(e);
        }
    }

    // Backslashes are doubled before pipes are escaped, so the backslash added for a pipe is not
    // doubled again; a|b\ becomes a\|b\\.
    private String escapeMarkdownForExport(String text) {
        if (text == null) {
            return "";
        }
        // Escape pipe and backslash characters for Markdown tables
        return text
                .replace("\\", "\\\\")
                .replace("|", "\\|");
    }

    @FXML
    private void onBtnExportBulkClick(final ActionEvent event) {
        final var fc = new FileDialog();
        fc.setTitle(ResourceBundleHolder.tr("Menu.saveFile"));
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.bulk"), "*.bulk"),
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.all"), "*.*"));
        fc.setInitialFileName(Optional.ofNullable(sqlWrapper.getTableName()).orElse(ResourceBundleHolder.tr("Untitled") + ".bulk"));
        final var file = fc.showSaveDialog(getScene().getWindow());
        if (file == null) {
            return;
        }
        busyProperty.set(true);
        StringBuilder sb = new StringBuilder();
        future = BreakableFuture.runAsync(() -> exportBulk(file, sb), ThreadPoolUtil.EXECUTOR);
        future.whenComplete(finishExport(sb, file));
    }

    // Writes two lines per row in bulk format: an action line naming the SQL's table as the index,
    // or "unknown", and then the row as one JSON object with string or null values.
    public void exportBulk(final File file, final StringBuilder sb) {
        final var exportColumns = columns.stream().filter(e -> e.getType() != Types.ROWID).toList();
        // Get table name from SQL wrapper for the index name
        final var indexName = Optional.ofNullable(sqlWrapper.getTableName()).orElse("unknown");
        try (final var out = new PrintWriter(file)) {
            exportData(dataPage -> {
                        // Do nothing in first page
                    },
                    dataPage -> {
                        for (final var row : dataPage.getRows()) {
                            // Write index/update operation line
                            out.print("{ \"index\" : { \"_index\" : \"");
                            out.print(escapeJsonStringForBulk(indexName));
                            out.print("\" } }\n");
                            
                            // Write row data as JSON
                            out.print("{");
                            boolean firstColumn = true;
                            for (int i = 0; i < exportColumns.size(); i++) {
                                final var column = exportColumns.get(i);
                                final var cv = row.get(column.getIndex());
                                
                                // Add comma separator between properties
                                if (!firstColumn) {
                                    out.print(", ");
                                }
                                firstColumn = false;
                                
                                // Write column name as JSON property
                                out.print("\"");
                                out.print(escapeJsonStringForBulk(column.getName()));
                                out.print("\" : ");
                                
                                // Write column value
                                if (cv == null) {
                                    out.print("null");
                                } else {
                                    String value = getFormatValue(column, cv, sb);
                                    if (value == null) {
                                        out.print("null");
                                    } else {
                                        out.print("\"");
                                        out.print(escapeJsonStringForBulk(value));
                                        out.print("\"");
                                    }
                                }
                            }
                            out.print("}\n");
                        }
                    });
        } catch (IOException e) {
            log.error("Failed to export Bulk", e);
            throw new ValidationException(e);
        }
    }

    // Backslashes are escaped first, so the backslashes added for the other characters are not
    // doubled; control characters not in this list pass through unchanged.
    private String escapeJsonStringForBulk(String str) {
        if (str == null) {
            return "";
        }
        // Escape special characters for JSON string
        return str
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\b", "\\b")
                .replace("\f", "\\f")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    @FXML
    public void onBtnExportPngClick(final ActionEvent event) {
        final var fc = new FileDialog();
        fc.setTitle(ResourceBundleHolder.tr("Menu.saveFile"));
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.png"), "*.png"),
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.all"), "*.*"));
        fc.setInitialFileName(Optional.ofNullable(sqlWrapper.getTableName()).orElse(ResourceBundleHolder.tr("Untitled") + ".png"));
        final var file = fc.showSaveDialog(getScene().getWindow());
        if (file == null) {
            return;
        }
        busyProperty.set(true);
        StringBuilder sb = new StringBuilder();
        future = BreakableFuture.runAsync(() -> exportPng(file, sb), ThreadPoolUtil.EXECUTOR);
        future.whenComplete(finishExport(sb, file));
    }

    // Draws the header and each page as separate PNG temp files, then streams their rows into one
    // image with pngj, so the whole image is never held in memory at once. Width is the sum of the
    // current data column widths, and height is 30 px for the header plus 30 px per row; pages of
    // 100 and 37 rows give 30 + 3000 + 1110 = 4140.
    @Override
    public void exportPng(final File file, final StringBuilder sb) {
        final var exportColumns = columns.stream().filter(e -> e.getType() != Types.ROWID).toList();
        final java.util.List<File> tempFiles = new java.util.ArrayList<>();
        final var fullHeight = new java.util.concurrent.atomic.AtomicInteger(0);
        final var fullWidth = tableColumns.stream()
                .map(FastTableView.Column::getWidth)
                .map(Double::intValue)
                .reduce(0, Integer::sum);
        
        exportData(dataPage -> {
                    // Create header image chunk
                    fullHeight.addAndGet(CELL_HEIGHT);
                    final BufferedImage chunkImage = new BufferedImage(fullWidth, CELL_HEIGHT, BufferedImage.TYPE_INT_ARGB);
                    final Graphics2D g2d = chunkImage.createGraphics();
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                    // Fill background
                    g2d.setColor(java.awt.Color.WHITE);
                    g2d.fillRect(0, 0, fullWidth, CELL_HEIGHT);

                    // Draw grid lines
                    g2d.setColor(java.awt.Color.GRAY);
                    g2d.drawLine(0, 0, fullWidth, 0); // Top line
                    g2d.drawLine(0, CELL_HEIGHT, fullWidth, CELL_HEIGHT); // Bottom line

                    // Draw vertical column lines
                    int xPos = 0;
                    // Grid lines follow the widths of all data columns, while text is placed by
                    // position in the export column list.
                    for (FastTableView.Column<?> col : tableColumns) {
                        g2d.drawLine(xPos, 0, xPos, CELL_HEIGHT);
                        xPos += col.getWidth();
                    }
                    g2d.drawLine(xPos, 0, xPos, CELL_HEIGHT); // Right edge

                    // Draw header text
                    g2d.setColor(java.awt.Color.BLACK);
                    g2d.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 14));
                    g2d.getFontMetrics();
                    xPos = 0;
                    for (int i = 0; i < exportColumns.size(); i++) {
                        final var column = exportColumns.get(i);
                        final var value = column.getLabel();
                        final int textX = xPos + 5; // 5px padding
                        final int textY = 20;
                        g2d.drawString(value, textX, textY);
                        xPos += tableColumns.get(i).getWidth();
                    }

                    g2d.dispose();
                    
                    // Save chunk to temp file
                    try {
                        File tempFile = File.createTempFile("table_chunk_", ".png");
                        ImageIO.write(chunkImage, "png", tempFile);
                        tempFiles.add(tempFile);
                    } catch (IOException e) {
                        log.error("Failed to create temporary file for PNG export", e);
                        throw new ValidationException(e);
                    }
                },
                dataPage -> {
                    final var rows = dataPage.getRows();
                    if (rows.isEmpty()) {
                        return;
                    }

                    // Create data chunk image
                    final int chunkRows = rows.size();
                    final int chunkHeight = chunkRows * CELL_HEIGHT;
                    fullHeight.addAndGet(chunkHeight);
                    final BufferedImage chunkImage = new BufferedImage(fullWidth, chunkHeight, BufferedImage.TYPE_INT_ARGB);
                    final Graphics2D g2d = chunkImage.createGraphics();
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                    // Fill background
                    g2d.setColor(java.awt.Color.WHITE);
                    g2d.fillRect(0, 0, fullWidth, chunkHeight);

                    // Draw horizontal grid lines
                    g2d.setColor(java.awt.Color.GRAY);
                    // Draws one line more than the row count, so the chunk has both a top and a
                    // bottom border.
                    for (int i = 0; i <= chunkRows; i++) {
                        g2d.drawLine(0, i * CELL_HEIGHT, fullWidth, i * CELL_HEIGHT);
                    }

                    // Draw vertical column lines
                    int xPos = 0;
                    for (FastTableView.Column<?> col : tableColumns) {
                        g2d.drawLine(xPos, 0, xPos, chunkHeight);
                        xPos += col.getWidth();
                    }
                    g2d.drawLine(xPos, 0, xPos, chunkHeight); // Right edge

                    // Draw text for each cell
                    g2d.setColor(java.awt.Color.BLACK);
                    g2d.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 14));
                    FontMetrics fm = g2d.getFontMetrics();
                    for (int rowIndex = 0; rowIndex < chunkRows; rowIndex++) {
                        xPos = 0;
                        for (int i = 0; i < exportColumns.size(); i++) {
                            // Clip to column area to prevent text overlap
                            g2d.setClip(xPos, rowIndex * CELL_HEIGHT, (int) tableColumns.get(i).getWidth(), CELL_HEIGHT);

                            final var column = exportColumns.get(i);
                            final var row = rows.get(rowIndex);
                            final var cellValue = row.get(column.getIndex());
                            int textX = xPos + 5; // 5px padding from left
                            xPos += tableColumns.get(i).getWidth();
                            // The baseline sits 5 px below the row top plus the font ascent.
                            final int textY = rowIndex * CELL_HEIGHT + fm.getAscent() + 5; // 5px padding from top

                            if (cellValue == null) {
                                g2d.drawString("", textX, textY);
                            } else {
                                String value = getFormatValue(column, cellValue, sb);
                                if (value == null) {
                                    value = "";
                                }
                                // Escape special characters
                                value = value.replace("\r", "\\r").replace("\n", "\\n");
                                g2d.drawString(value, textX, textY);
                            }
                        }
                    }

                    g2d.dispose();
                    
                    // Save chunk to temp file
                    try {
                        File tempFile = File.createTempFile("table_chunk_", ".png");
                        ImageIO.write(chunkImage, "png", tempFile);
                        tempFiles.add(tempFile);
                    } catch (IOException e) {
                        log.error("Failed to create temporary file for PNG export", e);
                        throw new ValidationException(e);
                    }
                });
        
        // Create PNG writer for the merged image
        ImageInfo imageInfo = new ImageInfo(fullWidth, fullHeight.get(), 8, true);
        PngWriter pngWriter = new PngWriter(file, imageInfo);
        
        // Merge temp files and write to PNG
        for (File tempFile : tempFiles) {
            PngReader pngReader = new PngReader(tempFile);
            while (pngReader.hasMoreRows()) {
                pngWriter.writeRow(pngReader.readRow());
            }
            pngReader.end();
        }
        pngWriter.end();
    }

    // Turns a raw server value into export text by column type. Dates use the date-format
    // preference. Timestamps use the timestamp pattern plus a fixed number of fraction digits
    // after a decimal point, so 3 digits adds ".123". Binary data becomes <BLOB>, and CLOB text is
    // read fully from its local file when it has one. The formatters are rebuilt on every call.
    private String getFormatValue(final DbData.Column column, final Object cv, final StringBuilder sb) {
        final var dtf = DateTimeFormatter.ofPattern(DesktopApp.prefs.getProperty("prefs.database.date-format"));
        final var timestampFormat = DesktopApp.prefs.getProperty("prefs.database.timestamp-format");
        final var fractions = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.database.timestamp-max-fraction-digits"));
        final var tsDtf = new DateTimeFormatterBuilder()
                .appendPattern(timestampFormat)
                .appendFraction(ChronoField.NANO_OF_SECOND, fractions, fractions, true)
                .toFormatter();
        final String value = switch (column.getType()) {
            case Types.CHAR, Types.VARCHAR -> cv.toString();
            case Types.CLOB, Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.NCLOB -> {
                final var clobClip = (ClobClip) cv;
                try {
                    if (!clobClip.isFullLoaded()) {
                        dumpContent(clobClip);
                    }
                    if (clobClip.getLocalPath() != null) {
                        final var sv = new StringBuilder();
                        String line;
                        try (final var br = Files.newBufferedReader(Paths.get(clobClip.getLocalPath()))) {
                            while ((line = br.readLine()) != null) {
                                sv.append(line).append("\n");
                            }
                        }
                        yield sv.toString();
                    } else {
                        yield clobClip.getContent() != null ? clobClip.getContent() : null;
                    }
                } catch (IOException e) {
                    log.error("Failed to dump CLOB content", e);
                    sb.append(e.getMessage()).append("\n");
                    yield null;
                }
            }
            case Types.BLOB, Types.VARBINARY, Types.LONGVARBINARY, Types.BINARY -> "<BLOB>";
            case Types.INTEGER, Types.BIGINT -> cv.toString();
            case Types.DATE -> Instant.ofEpochMilli(((java.sql.Date) cv).getTime())
                    .atZone(ZoneId.systemDefault()).toLocalDateTime().format(dtf);
            case Types.TIMESTAMP, LostTypes.TIMESTAMPTZ, LostTypes.TIMESTAMPLTZ ->
                    ((java.sql.Timestamp) cv).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(tsDtf);
            case Types.ROWID -> cv.toString();
            case Types.ARRAY -> {
                final Object[] array;
                // An ARRAY value arrives either as a map whose "values" entry holds the items or
                // as an Object[]. It is joined as {a, , c}, with null items left empty.
                if (cv instanceof LinkedHashMap<?, ?> map) {
                    final var values = (List<String>) map.get("values");
                    array = values.toArray();
                } else {
                    array = (Object[]) cv;
                }
                yield Arrays.stream(array).map(e -> e == null ? "" : e.toString()).collect(Collectors.joining(", ", "{", "}"));
            }
            case Types.NUMERIC, Types.DOUBLE -> cv.toString();
            default -> cv.toString();
        };
        return value;
    }

    // Hands this view to the shared share window and shows it.
    @FXML
    public void onBtnShareClick(final ActionEvent event) {
        final var sw = DesktopApp.mainWindow.getShareWindowStage();
        ((ShareWindow) sw.getScene().getRoot()).setDataView(this);
        sw.show();
    }

    @Override
    public BooleanProperty busyProperty() {
        return busyProperty;
    }

    // Asks the server to cancel the running statement. A failed call shows an error; otherwise the
    // boolean result only decides what is logged.
    @Override
    public void stop() {
        final var result = DesktopApp.client.stop(sessionId, sqlWrapper);
        if (result.getCode() != 200) {
            log.error("Failed to cancel execution: {}", result.getMsg());
            fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
        } else if (result.getData()) {
            log.info("Successfully requested cancellation for execution");
        } else {
            log.warn("Failed to request cancellation for execution");
        }
    }

    // Returns false only when the user declines to drop unsaved edits. Otherwise it stops the
    // refresh timer and any background task, disposes visible cells, and clears both tables. An
    // open server result set is then closed in the background.
    @Override
    public boolean closeResultSet() {
        if (!btnSave.isDisable()) {
            final var alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("UncommittedData"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("UncommittedDataWarning"));
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(getScene().getWindow());
            final var result = alert.showAndWait();
            if (result.isEmpty() || result.get() != ButtonType.OK) {
                return false;
            }
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
        disposeCells(tvDataTable);
        disposeCells(tvFieldTable);
        if (tvDataTable != null) {
            tvDataTable.getItems().clear();
            tvDataTable.getColumns().clear();
        }
        if (tvFieldTable != null) {
            tvFieldTable.getItems().clear();
            tvFieldTable.getColumns().clear();
        }
        if (rsId == null) {
            return true;
        }
        CompletableFuture.runAsync(() -> {
            final var result = DesktopApp.client.closeResultSet(sessionId, rsId);
            if (result.getCode() != 200) {
                log.error("Failed to close ResultSet: {}", result.getMsg());
            }
        }, ThreadPoolUtil.EXECUTOR);
        return true;
    }

    // Disposes only the DbTableCell instances found by the .table-cell lookup, which are the cells
    // present in the scene graph, then clears the items.
    private void disposeCells(final FastTableView<?> tableView) {
        tableView.lookupAll(".table-cell").forEach(node -> {
            if (node instanceof DbTableCell cell) {
                cell.dispose();
            }
        });
        tableView.getItems().clear();
    }

    private void disposeCells(final TableView<?> tableView) {
        tableView.lookupAll(".table-cell").forEach(node -> {
            if (node instanceof DbTableCell cell) {
                cell.dispose();
            }
        });
        final var items = tableView.getItems();
        if (items != null) {
            items.clear();
        }
    }

    @Override
    public SimpleBooleanProperty unCommittedProperty() {
        return unCommittedProperty;
    }

    // Refused while the table is unlocked. The label shows the interval in its largest whole unit,
    // using integer division: 45 gives (45s), 90 gives (1m), and 5400 gives (1h). Any earlier
    // timer is cancelled before a new one starts.
    @Override
    public void setRefreshInterval(int intervalSeconds) {
        if (unLockerProperty != null && unLockerProperty.get()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("AutoRefreshDisabled")));
            return;
        }
        this.refreshInterval = intervalSeconds;
        String text;
        if (intervalSeconds == 0) {
            text = "";
        } else if (intervalSeconds < 60) {
            text = "(" + intervalSeconds + "s)";
        } else if (intervalSeconds < 3600) {
            text = "(" + (intervalSeconds / 60) + "m)";
        } else {
            text = "(" + (intervalSeconds / 3600) + "h)";
        }
        btnRefresh.setText(text);
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (intervalSeconds > 0) {
            // The timer fires at once and then every interval. Each tick presses refresh on the FX
            // thread, so a reload with unsaved edits still asks first.
            refreshTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        // Stops the timer once the view is no longer in a scene.
                        if (FastDataView.this.getScene() == null) {
                            refreshTimer.cancel();
                            return;
                        }
                        btnRefresh.fire();
                    });
                }
            };
            refreshTimer.scheduleAtFixedRate(task, 0, intervalSeconds * 1000);
        }
    }

    // Height in pixels of the header band and of each row in the PNG export.
    static final int CELL_HEIGHT = 30;
    static final int ROWS_PER_CHUNK = 20;

}
