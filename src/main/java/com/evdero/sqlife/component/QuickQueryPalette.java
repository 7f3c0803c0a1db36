package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.constant.DbTypeEnum;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.response.Result;
import com.evdero.common.utils.CacheUtil;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.control.SqlArea;
import com.evdero.sqlife.dto.Suggestion;
import com.evdero.sqlife.utils.Debounce;
import com.evdero.sqlife.utils.EditorText;
import com.evdero.sqlife.utils.SqlTools;
import com.evdero.web.base.JdbcAdapter;
import com.evdero.web.utils.StringGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import lombok.extern.slf4j.Slf4j;

/**
 * Quick Query Palette — command palette for quick table query.
 */
@Slf4j
public class QuickQueryPalette extends VBox {

    private static final double PALETTE_WIDTH = 680;
    private static final double PALETTE_HEIGHT = 480;

    // ========== FXML Controls ==========
    @FXML private Label lblDb;
    @FXML private Label lblMode;
    @FXML private Label lblHint;
    @FXML private SqlArea tfQuery;
    @FXML private ListView<String> lvSuggestions;
    @FXML private ListView<ColumnItem> lvColumnSuggestions;
    @FXML private StackPane resultContainer;

    private Stage stage;

    /** Currently selected DB connection */
    private DbCfg currentDbCfg;

    /** Current mode */
    private PaletteMode currentMode = PaletteMode.TABLE;

    /** Last query text before hiding */
    private String lastQueryText = "";

    /** Caret position before hiding */
    private int caretPosition = 0;

    /** Current result data view */
    private FastDataView currentDataView;

    /** Hidden column headers */
    private final Set<String> hiddenHeaders = new HashSet<>();

    /** Persistent DB session owned by the palette; null until the first connection attempt completes */
    private String resultSessionId;

    /** true while an async session connect is in flight */
    private volatile boolean sessionConnecting;

    /** Palette-private dialect bound to the persistent session */
    private JdbcAdapter dialect;

    /** true while a query is executing */
    private volatile boolean queryActive;

    /** Time when the palette was last shown (for focus grace period) */
    private volatile long lastShownTime;

    /** Query history */
    private final List<String> history = new ArrayList<>();

    /** TABLE mode candidate tables */
    private final List<String> candidates = new ArrayList<>();

    /** COLUMN mode candidate columns for current table */
    private final List<ColumnItem> allColumnItems = new ArrayList<>();
    private String currentColumnTable;
    private volatile boolean columnItemsLoading;

    /** Row after the just-inserted column; highlighted after the next filter */
    private ColumnItem pendingColumnHighlight;

    /** Object/routine name -> human comment, shown on the right of suggestion rows */
    private final Map<String, String> candidateComments = new HashMap<>();

    /** TABLE mode schema tree cache; empty = not yet loaded */
    private final Set<String> schemaNames = new LinkedHashSet<>();
    private final Map<String, List<String>> schemaObjects = new HashMap<>();
    private final Map<String, Map<String, String>> schemaComments = new HashMap<>();
    private String defaultSchema;
    /** schema the current candidates were loaded for; null when none */
    private String currentCandidateSchema;
    /** true while the initial metadata load is in flight */
    private volatile boolean candidatesLoading;
    /** input changed while the session was restoring; replayed once ready */
    private String pendingSuggestionText;
    /** SQL queued before the session was restored; executed once ready */
    private String pendingSql;
    /** 输入变化 debounce */
    private final Debounce debounce = new Debounce(Duration.millis(200));
    /** 统一建议列表的数据来源（含空历史与正常候选） */
    private final ObservableList<String> suggestionItems = FXCollections.observableArrayList();

    private CompletableFuture<Void> candidateFuture;

    /** 最近一次执行的查询文本；输入与其相同时不关闭结果 */
    private String lastExecutedText;

    /** SQL mode suggestion */
    private Suggestion suggestion;

    /** Resolved schema/table of the current SQL suggestion (non-null only when a table qualifies) */
    private String suggestionSchemaName;
    private String suggestionTableName;

    private CompletableFuture<Void> prefetchFuture;

    private final static StringGenerator STRING_GENERATOR = new StringGenerator();

    /** Data class for column items in COLUMN mode */
    public static class ColumnItem {
        private final String name;
        private final String dataType;
        private final String comment;
        private final boolean primaryKey;
        private boolean selected;

        public ColumnItem(String name, String dataType, String comment, boolean primaryKey) {
            this.name = name;
            this.dataType = dataType;
            this.comment = comment;
            this.primaryKey = primaryKey;
        }

        public String getName() { return name; }
        public String getDataType() { return dataType; }
        public String getComment() { return comment; }
        public boolean isPrimaryKey() { return primaryKey; }
        public boolean isSelected() { return selected; }
        public void setSelected(boolean selected) { this.selected = selected; }
    }

    /** Custom ListCell with checkbox for column suggestions */
    private static class ColumnListCell extends ListCell<ColumnItem> {
        private final HBox root = new HBox(8);
        private final CheckBox checkBox = new CheckBox();
        private final Label lblName = new Label();
        private final Label lblType = new Label();
        private final Label lblComment = new Label();
        private final Region spacer = new Region();

        ColumnListCell() {
            lblName.getStyleClass().add("col-name");
            lblType.getStyleClass().add("col-type");
            lblComment.getStyleClass().add("col-comment");
            HBox.setHgrow(spacer, Priority.ALWAYS);
            root.getChildren().addAll(checkBox, lblName, lblType, spacer, lblComment);
            root.setAlignment(Pos.CENTER_LEFT);

            checkBox.setFocusTraversable(false);

            // The checkbox writes straight into the item, so Enter in column mode sees rows ticked
            // with the mouse too.
            checkBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                ColumnItem item = getItem();
                if (item != null) {
                    item.setSelected(newVal);
                }
            });
        }

        @Override
        protected void updateItem(ColumnItem item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setGraphic(null);
            } else {
                lblName.setText(item.getName());
                lblType.setText(item.getDataType() + (item.isPrimaryKey() ? " [PK]" : ""));
                lblComment.setText(item.getComment() != null ? item.getComment() : "");
                // Cells are recycled, so the box must be reset from the item on every update.
                checkBox.setSelected(item.isSelected());
                setGraphic(root);
            }
        }
    }


    // ========== Constructor ==========

    /** FXML entry; no stage/scene (created on demand by {@link #show()}). */
    public QuickQueryPalette() {
        FXMLLoader loader = new FXMLLoader(
                getClass().getResource("quick-query-palette.fxml"),
                ResourceBundleHolder.bundle);
        // The palette is both root and controller of its FXML, so the @FXML fields are filled
        // during load().
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    // ========== Initialization ==========

    /** Font, listeners and result clip area */
    @FXML
    private void initialize() {
        // Clip result area to its bounds
        Rectangle clip = new Rectangle();
        // The clip follows the container size, so oversized result views do not draw past the
        // rounded palette.
        clip.widthProperty().bind(resultContainer.widthProperty());
        clip.heightProperty().bind(resultContainer.heightProperty());
        resultContainer.setClip(clip);

        lvSuggestions.setItems(suggestionItems);
        lvSuggestions.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        lvSuggestions.setFocusTraversable(false);
        lvSuggestions.setCellFactory(lv -> new ListCell<>() {

            private final HBox hbox = new HBox(6);
            private final CheckBox checkBox = new CheckBox();
            private final Text nameText = new Text();
            private final Text commentText = new Text();
            /** Localized empty placeholder. */
            private final String emptyHistoryText = ResourceBundleHolder.tr("QuickQuery.empty");
            private boolean syncingCheckbox;

            {
                hbox.setMaxWidth(Double.MAX_VALUE);
                widthProperty().addListener((o, oldWidth, newWidth) -> {

                    String item = getItem();
                    if (emptyHistoryText.equals(item)) {
                        // Only the empty-history placeholder wraps, to the cell width minus 8 px
                        // on each side, with at least 1 so the wrapping width stays positive.
                        nameText.setWrappingWidth(Math.max(1, newWidth.doubleValue() - 2 * 8));
                    }
                });
                checkBox.setFocusTraversable(false);
                checkBox.selectedProperty().addListener((o, wasSelected, isSelected) -> {
                    String item = getItem();
                    // Checkbox changes update the selected set only in SELECT-column-list mode,
                    // never for "<ALL>", and not while updateItem is syncing the box.
                    if (item != null && !"<ALL>".equals(item) && !syncingCheckbox && sqlColumnListMode) {
                        if (isSelected) {
                            selectedSqlColumns.add(item);
                        } else {
                            selectedSqlColumns.remove(item);
                        }
                    }
                });
                hbox.getChildren().addAll(checkBox, nameText, commentText);
                nameText.getStyleClass().add("palette-suggestion-name");
                commentText.getStyleClass().add("palette-suggestion-comment");
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    // SELECT-list multi-select: a real object (table/view/column/"<ALL>") is a
                    // checkbox candidate; the no-result placeholder is not.
                    boolean placeholder = emptyHistoryText.equals(item);
                    boolean listMode = sqlColumnListMode;
                    boolean checkable = listMode && !placeholder;
                    checkBox.setVisible(checkable);
                    checkBox.setManaged(checkable);
                    // The flag is raised around setSelected so that recycled cells do not write
                    // their old state into selectedSqlColumns.
                    syncingCheckbox = true;
                    checkBox.setSelected(listMode && selectedSqlColumns.contains(item));
                    syncingCheckbox = false;

                    nameText.setText(item);

                    if (placeholder) {
                        nameText.setWrappingWidth(Math.max(1, getWidth() - 2 * 8));
                    } else {
                        nameText.setWrappingWidth(0);
                    }

                    String comment = candidateComments.get(item);
                    if (placeholder || comment == null || comment.isBlank()) {
                        commentText.setText("");
                        commentText.setVisible(false);
                        commentText.setManaged(false);
                    } else {
                        // Comments are flattened to one line so each row keeps one text height.
                        commentText.setText(comment
                                .replace("\r\n", " ")
                                .replace("\n", " ")
                                .replace("\r", " "));
                        commentText.setVisible(true);
                        commentText.setManaged(true);
                    }

                    setText(null);
                    setGraphic(hbox);
                }
            }
        });
        lvColumnSuggestions.setCellFactory(lv -> new ColumnListCell());
        lvColumnSuggestions.setFocusTraversable(false);

        lblHint.setText(ResourceBundleHolder.tr("QuickQuery.hint"));
        updateModeLabel();

        updateFont();

        tfQuery.setWrapText(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.line-wrap", "true")));

        tfQuery.widthProperty().addListener((obs, ov, nv) -> updateInputHeight());
        tfQuery.textProperty().addListener(obs -> updateInputHeight());
        Platform.runLater(this::updateInputHeight);

        // Input listener for suggestions and debounce
        tfQuery.textProperty().addListener((obs, ov, text) -> {
            // "@…" input lists connections and does not switch mode or close results.
            if (text != null && !text.isBlank()) {

                if (text.startsWith("@")) {
                    updateModeLabel();
                    showConnectionSuggestions(text.substring(1));
                } else {
                    // The result stays open while the text equals the last executed SQL, which
                    // executeQuery writes back into the field itself.
                    if (isResultDisplayed() && !text.equals(lastExecutedText)) {
                        closeCurrentResult();
                    }
                    autoSwitchMode(text);
                    updateModeLabel();
                    // The text is captured per keystroke; only the last call inside the 200 ms
                    // debounce runs.
                    debounce.call(() -> handleInputChanged(text));
                }
            } else {
                // 清空输入框/判定输入映射模式
                sqlMultiSelectActive = false;
                autoSwitchMode(text);
                updateModeLabel();
                showHistorySuggestions();
            }
        });

        // Key handling for the palette
        addEventFilter(KeyEvent.KEY_PRESSED, e -> handleKeyPressed(e));

        // Re-run SQL suggestions on key release
        tfQuery.addEventFilter(KeyEvent.KEY_RELEASED, e -> {
            // Modifier chords and navigation keys do not trigger a reparse; only keys that edit
            // text or move within a token do.
            if (e.isAltDown() || e.isControlDown() || e.isMetaDown() || e.isShortcutDown()) {
                return;
            }
            if (e.getCode() == KeyCode.SHIFT && e.getText().isEmpty()) {
                return; // ignore modifier leading edge (empty text)
            }

            // command and arrow keys
            if (e.getCode() == KeyCode.COMMAND ||
                    e.getCode() == KeyCode.UP ||
                    e.getCode() == KeyCode.DOWN ||
                    e.getCode() == KeyCode.LEFT ||
                    e.getCode() == KeyCode.RIGHT) {
                return;
            }
            String text = tfQuery.getText() == null ? "" : tfQuery.getText();
            if (!text.isBlank()) {
                // SQL suggestions also refresh on key release, so caret moves that do not change
                // the text, such as Home or End, still update them.
                InputState state = InputState.parse(text, isSqlInput(text));

                if (state.getMode() == InputState.Mode.SQL) {
                    debounce.call(() -> processSuggestion(true));
                }
            }
        });
    }

    // ========== Public API ==========

    /**
     * Show the palette.
     * Creates the stage on demand, centers on screen, requests focus,
     * and loads saved DB connections.
     */
    public void show() {
        show(null);
    }

    /**
     * Show the palette with an explicitly chosen connection.
     *
     * @param cfg connection to use; when null the last used one is preferred
     */
    public void show(DbCfg cfg) {
        if (stage == null) {
            createStage();
        }
        lastShownTime = System.currentTimeMillis();

        // Immediate UI restore
        updateHeader();
        // Restoring the text fires the text listener, which can start suggestion work before the
        // connection is chosen; that work waits for the session.
        tfQuery.setText(lastQueryText);
        tfQuery.positionCaret(caretPosition);
        showHistorySuggestions();

        if (!stage.isShowing()) {
            stage.show();
            stage.toFront();
        }

        // Async: load connections then pick connection
        loadConnections().thenAccept(connections -> Platform.runLater(() -> {
            DbCfg chosen = cfg;
            // An explicit config wins. Otherwise the last used id is tried, then the first loaded
            // connection. If none load, chosen stays null and there is no session.
            if (chosen == null && !connections.isEmpty()) {
                String lastId = prefsNode().get(PREF_LAST_DB_ID, null);
                chosen = connections.stream()
                        .filter(c -> c.getId() != null && c.getId().equals(lastId))
                        .findFirst()
                        .orElse(connections.getFirst());
            }
            switchConnection(chosen);
            updateHeader();
            ensureSession();
        }));

        // Focus is requested later so it happens after the stage is shown; requesting it earlier
        // can be lost.
        Platform.runLater(() -> {
            stage.requestFocus();
            tfQuery.requestFocus();
            // Selecting all only runs when lastQueryText is empty, where there is nothing to
            // select.
            if (lastQueryText.isEmpty()) {
                tfQuery.selectAll();
            }
        });
    }

    /** Hide the palette. */
    public void hide() {
        if (stage != null && stage.isShowing()) {
            // The text and caret are saved before closing the result, because hiding then shows
            // history, which can change the list but not the text.
            lastQueryText = tfQuery.getText();
            caretPosition = tfQuery.getCaretPosition();
            closeCurrentResult();
            // The session is dropped on every hide, and the next show reconnects.
            dropSession();
            stage.hide();
        }
    }

    /** Toggle visibility. */
    public void toggle() {
        if (stage != null && stage.isShowing()) {
            hide();
        } else {
            show();
        }
    }

    // ========== Connection management ==========

    private static final String PREFS_NODE = "com/evdero/sqlife";
    private static final String PREF_LAST_DB_ID = "quick-query.last-db-id";
    private static final long CONNECTIONS_CACHE_TTL_MS = 30000;

    private static Preferences prefsNode() {
        return Preferences.userRoot().node(PREFS_NODE);
    }

    /** Whether a DB connection is SQL-type (numeric DB type). */
    static boolean isSqlConnection(DbCfg cfg) {
        return cfg != null && StringUtils.isNumeric(cfg.getDbType());
    }

    /** Cached connection list of the last getAllDbCfg result */
    private List<DbCfg> cachedConnections = List.of();
    /** Time when the connection list was last refreshed */
    private volatile long connectionsCacheTime = 0;

    /**
     * Load database connections from server.
     * Uses cached list if cache is within TTL.
     */
    private CompletableFuture<List<DbCfg>> loadConnections() {
        long now = System.currentTimeMillis();
        // The cache lasts 30 s from the last successful load; failed loads do not refresh the
        // timestamp and are retried on the next call.
        if (now - connectionsCacheTime < CONNECTIONS_CACHE_TTL_MS) {
            return CompletableFuture.completedFuture(cachedConnections);
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                Result<List<DbCfg>> result = DesktopApp.client.getAllDbCfg(false);
                if (result.getCode() == 200 && result.getData() != null) {
                    List<DbCfg> list = new ArrayList<>(result.getData());
                    // The list is only written by this worker, and readers treat it as read-only.
                    cachedConnections = list;
                    connectionsCacheTime = System.currentTimeMillis();
                    return list;
                }
            } catch (Exception e) {
                log.warn("Failed to load saved connections", e);
            }
            // On failure an empty list is returned, so callers must handle no connections.
            return List.of();
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Switch to the given connection: drops the old session, resets all cached
     * metadata, remembers the choice and opens a new session.
     */
    private void switchConnection(DbCfg cfg) {
        // Choosing the current connection again is a no-op and keeps its session and caches.
        if (currentDbCfg != null && cfg != null
                && Objects.equals(currentDbCfg.getId(), cfg.getId())) {
            return;
        }
        // The old result and session are released before the config changes, because later
        // callbacks use resultSessionId to decide whether they are stale.
        closeCurrentResult();
        dropSession();
        currentDbCfg = cfg;
        dialect = null;
        candidates.clear();
        candidateComments.clear();
        schemaNames.clear();
        schemaObjects.clear();
        schemaComments.clear();
        defaultSchema = null;
        currentCandidateSchema = null;
        candidatesLoading = false;
        allColumnItems.clear();
        currentColumnTable = null;
        columnItemsLoading = false;

        if (cfg != null && cfg.getId() != null) {
            // The choice is stored by id so that show() can reselect it later; a null config
            // leaves the stored id unchanged.
            prefsNode().put(PREF_LAST_DB_ID, cfg.getId());
        }
        ensureSession();
    }

    /**
     * Ensures a persistent DB session for the current connection. Connecting is
     * done off the FX thread; the resulting session id is published (and a
     * palette-private dialect created) on the FX thread once ready.
     */
    private void ensureSession() {
        if (currentDbCfg == null) {
            return;
        }
        // At most one connect runs at a time, and an existing session is reused.
        if (resultSessionId != null || sessionConnecting) {
            return;
        }
        sessionConnecting = true;
        DbCfg cfg = currentDbCfg;
        CompletableFuture.supplyAsync(() -> {
            // The config is captured on the FX thread, so a connection switch during the connect
            // does not change which connection this session belongs to.
            Result result = DesktopApp.client.connect(cfg);
            return result.getCode() == 200 ? (String) result.getData() : null;
        }, ThreadPoolUtil.EXECUTOR).whenComplete((sessionId, ex) -> {
            // Always leave the guard so a later show can retry; only publish on a real session.
            sessionConnecting = false;
            if (sessionId == null) {
                Platform.runLater(() -> {
                    if (currentDbCfg != cfg) {
                        ensureSession();
                        return;
                    }
                    showError(ResourceBundleHolder.tr("QuickQuery.connectFailed")
                            .formatted(cfg.getDbName()));
                });
                return;
            }
            // Create the palette's own dialect off the FX thread.
            try {
                // The adapter is built off the FX thread; only the publish below runs on the FX
                // thread.
                JdbcAdapter newDialect = Database.createJdbcAdapter(cfg, DesktopApp.client, sessionId);
                Platform.runLater(() -> {
                    // Connection switched while connecting: release this session and connect the
                    // current connection instead.
                    if (currentDbCfg != cfg) {
                        resultSessionId = sessionId;
                        dropSession();
                        ensureSession();
                        return;
                    }
                    resultSessionId = sessionId;
                    dialect = newDialect;
                    registerSessionCache(sessionId, newDialect);
                    updateHeader();
                    // If the window was hidden during the connect, the new session is published
                    // then dropped at once, so the server-side session is still released.
                    if (stage != null && !stage.isShowing()) {
                        dropSession(); // window hidden while connecting: discard
                        return;
                    }
                    // Replays first the suggestion input and then the SQL that arrived before the
                    // session existed. The SQL runs last so its result view is not covered by
                    // suggestions.
                    if (pendingSuggestionText != null) {
                        String text = pendingSuggestionText;
                        pendingSuggestionText = null;
                        // Clearing the loading flag lets the replayed input start a fresh
                        // candidate load.
                        candidatesLoading = false;
                        handleInputChanged(text);
                    }
                    if (pendingSql != null) {
                        String sql = pendingSql;
                        pendingSql = null;
                        executeQuery(sql);
                    }
                });
            } catch (Exception e) {
                log.error("Failed to create dialect for {}", cfg.getDbName(), e);
                Platform.runLater(() -> showError(e.getMessage()));
            }
        });
    }

    /**
     * Releases the persistent session and its dialect. Nulled synchronously so any
     * in-flight UI work bails; the server-side session is destroyed asynchronously.
     */
    private void dropSession() {
        String sessionId = resultSessionId;
        // The fields are nulled before the async disconnect so that FX callbacks checking
        // resultSessionId drop their results at once.
        resultSessionId = null;
        dialect = null;
        if (sessionId == null) {
            return;
        }
        // The local metadata cache is destroyed on the calling thread; only the server disconnect
        // is async, and its failures are only logged.
        CacheUtil.destroySessionCache(sessionId);
        CompletableFuture.runAsync(() -> {
            try {
                DesktopApp.client.disconnect(sessionId, true, null);
            } catch (Exception e) {
                log.warn("Failed to drop palette session", e);
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    /** Hooks the palette's own dialect into the shared CacheUtil under its session id. */
    private void registerSessionCache(String sessionId, JdbcAdapter d) {
        // The three loaders (table or view, schema objects, columns) run against this palette's
        // own session, so palette lookups never go through another session.
        CacheUtil.newSessionCache(sessionId,
                fqtn -> {
                    String[] p = splitQualifiedName(d, fqtn);
                    Result<? extends DbTableOrView> r = DesktopApp.client.getTableAndView(sessionId, p[0], p[1]);
                    return r.getCode() == 200 ? r.getData() : null;
                },
                fqcn -> {
                    String schema = d.regularize(fqcn, false);
                    Result<List<DbObject>> r = DesktopApp.client.getObjectsFast(sessionId, schema, true);
                    return r.getCode() == 200 ? r.getData() : null;
                },
                fqcn -> {
                    String[] p = splitQualifiedName(d, fqcn);
                    Result<List<DbColumn>> r = DesktopApp.client.getColumnsFast(sessionId, p[0], p[1]);
                    return r.getCode() == 200 ? r.getData() : null;
                });
    }

    /** Splits catalog.schema.table or schema.table, regularizing each part via the palette dialect. */
    private String[] splitQualifiedName(JdbcAdapter d, String qualified) {
        // The input must contain at least one dot. A three-part name keeps "catalog.schema" as the
        // first element with only the schema part regularized. Example: "c.s.t" gives {"c." +
        // reg(s), reg(t)}.
        String[] parts = qualified.split("\\.");
        if (parts.length == 3) {
            return new String[]{parts[0] + "." + d.regularize(parts[1], false), d.regularize(parts[2], false)};
        }
        return new String[]{d.regularize(parts[0], false), d.regularize(parts[1], false)};
    }

    // ========== Stage creation ==========

    private void createStage() {
        stage = new Stage();
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.initModality(Modality.NONE);
        stage.setAlwaysOnTop(true);

        Scene scene = new Scene(this, PALETTE_WIDTH, PALETTE_HEIGHT);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);

        UIUtil.applyThemeToScene(scene, DesktopApp.prefs.getProperty("prefs.generic.theme", "Light"));

        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // The palette is centred horizontally on the primary screen, 60 px below the top of its
        // visual bounds, and placed only once when the stage is created.
        stage.setX(bounds.getMinX() + (bounds.getWidth() - PALETTE_WIDTH) / 2);
        stage.setY(bounds.getMinY() + 60);

        // Auto-hide on outside click (guard against show() focus-transfer)
        stage.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            // The 500 ms grace period ignores the brief focus loss while show() hands focus to the
            // new stage; any later focus loss hides the palette.
            if (!isFocused && System.currentTimeMillis() - lastShownTime > 500) {
                hide();
            }
        });
        // Closing the window only closes the result set; the session is dropped by hide().
        stage.setOnCloseRequest(e -> closeCurrentResult());
    }

    // ========== Mode handling ==========

    /**
     * Key handling:
     * - ESC: clear input if non-empty; hide if input already empty (two-step: clear → hide)
     * - ENTER: execute (TABLE mode → SQL; column mode → column query)
     * - Shift+ENTER (column mode): SELECT * FROM current table
     * - UP/DOWN: navigate suggestions
     * - Ctrl+SPACE: toggle the highlighted column
     * - TAB: append/complete the highlighted suggestion, else toggle TABLE/SQL
     * - Option+M: toggle mode
     * - Cmd+L / Ctrl+L: clear and reset to TABLE
     */
    private void handleKeyPressed(KeyEvent e) {
        // The filter sits on the palette root, so keys aimed at other nodes, such as result
        // tables, are left alone.
        if (e.getTarget() != tfQuery) {
            // Only handle keys targeted at the query field
            return;
        }

        KeyCode code = e.getCode();

        // Esc works in two steps: first it clears the input, and only on empty input does it hide.
        if (code == KeyCode.ESCAPE) {
            if (tfQuery.getLength() > 0) {
                tfQuery.clear();
            } else {
                hide();
            }
            e.consume();
        } else if (code == KeyCode.ENTER) {
            if (isColumnModeActive()) {
                if (e.isShiftDown()) {
                    executeColumnSelectStar();
                } else {
                    executeTableOrColumnQuery();
                }
            } else {
                handleExecution();
            }
            e.consume();
        } else if (code == KeyCode.UP || code == KeyCode.DOWN) {
            if (isColumnModeActive()) {
                if (code == KeyCode.UP) {
                    lvColumnSuggestions.getSelectionModel().selectPrevious();
                } else {
                    lvColumnSuggestions.getSelectionModel().selectNext();
                }
                lvColumnSuggestions.scrollTo(lvColumnSuggestions.getSelectionModel().getSelectedIndex());
            } else if (lvSuggestions.isVisible() && !suggestionItems.isEmpty()) {
                if (code == KeyCode.UP) {
                    lvSuggestions.getSelectionModel().selectPrevious();
                } else {
                    lvSuggestions.getSelectionModel().selectNext();
                }
                lvSuggestions.scrollTo(lvSuggestions.getSelectionModel().getSelectedIndex());
            }
            e.consume();
        } else if (code == KeyCode.SPACE && e.isControlDown()) {
            if (isColumnModeActive()) {
                toggleSelectedColumn();
            } else if (isSqlColumnListMode()) {
                toggleSqlColumn();
            }
            e.consume();
        } else if (code == KeyCode.TAB) {
            if (isColumnModeActive()) {
                appendColumnToInput();
            } else if (currentMode == PaletteMode.SQL && suggestion != null && lvSuggestions.isVisible()
                    && !suggestionItems.isEmpty() && isSqlColumnListMode()) {
                appendSqlColumn();
            } else if (currentMode == PaletteMode.SQL && suggestion != null && lvSuggestions.isVisible()
                    && !suggestionItems.isEmpty()) {
                completeSqlSuggestion();
            } else if (!completeWithSelectedSuggestion()) {
                toggleMode();
            }
            e.consume();
        } else if (code == KeyCode.M && e.isAltDown()) {
            toggleMode();
            e.consume();
        } else if (code == KeyCode.L && (e.isShortcutDown() || e.isControlDown())) {
            // Clear input and reset mode
            tfQuery.clear();
            currentMode = PaletteMode.TABLE;
            updateModeLabel();
            showHistorySuggestions();
            e.consume();
        }
    }

    /**
     * SQL suggestion completion (Tab): replaces the current token with the selected
     * identifier, regularized via {@link #regularizeName}. When an alias owner is present
     * the replaced range starts at the owner token and the result is written as
     * <code>alias.name</code>. "&lt;ALL&gt;" expands to the full column list.
     */
    private void completeSqlSuggestion() {
        if (suggestion == null) {
            return;
        }
        String selectedItem = lvSuggestions.getSelectionModel().getSelectedItem();
        if (selectedItem == null || selectedItem.isBlank()) {
            return;
        }
        String aliasName = suggestion.getAliasOwnerName();
        // Token start boundaries (source is contiguous from its first token)
        int fieldStartIndex;
        // With an alias owner the replaced range is widened back over "alias." (the alias length
        // plus one for the dot), so the owner is rewritten along with the column. Example: for
        // "o.na" with the field starting at offset 10, the range starts at 8.
        if (aliasName.isEmpty()) {
            fieldStartIndex = suggestion.getSqlStart() + suggestion.getFieldStart();
        } else {
            fieldStartIndex = suggestion.getSqlStart() + suggestion.getFieldStart()
                    - suggestion.getAliasOwnerName().length() - 1;
        }

        String item;
        // "<ALL>" expands to every other listed name, each regularized and alias-prefixed, joined
        // by ", ". Names trimmed by SUGGESTION_LIMIT are not included.
        if ("<ALL>".equals(selectedItem)) {
            // SELECT * -> explicit column list, each prefixed with the alias only (never schema).
            item = suggestionItems.stream()
                    .filter(s -> !"<ALL>".equals(s))
                    .map(col -> {
                        String quoted = regularizeName(col);
                        return aliasName.isEmpty() ? quoted : aliasName + "." + quoted;
                    })
                    .collect(Collectors.joining(", "));
        } else if (aliasName.isEmpty()) {
            item = regularizeName(selectedItem);
        } else {
            item = aliasName + "." + regularizeName(selectedItem);
        }

        // Token end boundaries
        int fieldEndIndex = suggestion.getSqlStart() + suggestion.getFieldEnd();
        tfQuery.replaceText(fieldStartIndex, fieldEndIndex, item);
        tfQuery.positionCaret(fieldStartIndex + item.length());

        // Clear suggestion to collapse panel
        suggestion = null;
    }

    /** Multi-select SELECT-list append state. */
    private boolean sqlMultiSelectActive;
    /** True while the shown suggestions are a regular-table SELECT column list (checkboxes shown). */
    private boolean sqlColumnListMode;
    private final Set<String> selectedSqlColumns = new LinkedHashSet<>();
    private String lastSqlColumnTableKey;
    private String pendingSqlColumnHighlight;

    /** True when the active suggestion is a regular-table SELECT column list (no alias owner). */
    private boolean isSqlColumnListMode() {
        return currentMode == PaletteMode.SQL && suggestion != null
                && suggestion.getTableName() != null
                && StringUtils.isBlank(suggestion.getAliasOwnerName());
    }

    /**
     * Multi-select append: inserts the selected column followed by a comma, keeps the
     * caret after it with an empty token, and advances the highlight to the next row.
     */
    private void appendSqlColumn() {
        // This shares the start and end computation with completeSqlSuggestion and must stay
        // consistent with it.
        if (suggestion == null) {
            return;
        }
        String sel = lvSuggestions.getSelectionModel().getSelectedItem();
        if (sel == null || sel.isBlank()) {
            return;
        }
        String aliasName = suggestion.getAliasOwnerName();
        // Token start boundaries of the current field
        int start;
        if (aliasName.isEmpty()) {
            start = suggestion.getSqlStart() + suggestion.getFieldStart();
        } else {
            start = suggestion.getSqlStart() + suggestion.getFieldStart() - suggestion.getAliasOwnerName().length() - 1;
        }
        int end = suggestion.getSqlStart() + suggestion.getFieldEnd();

        String item;
        if ("<ALL>".equals(sel)) {
            item = suggestionItems.stream()
                    .filter(s -> !"<ALL>".equals(s))
                    .map(this::regularizeName)
                    .collect(Collectors.joining(", "));
            // Treat "<ALL>" as selecting all listed columns
            selectedSqlColumns.addAll(suggestionItems.stream()
                    .filter(s -> !"<ALL>".equals(s))
                    .toList());
        } else {
            item = regularizeName(sel);
            if (!aliasName.isEmpty()) {
                item = aliasName + "." + item;
            }
            selectedSqlColumns.add(sel);
            // Advance the highlight to the next row
            int idx = lvSuggestions.getSelectionModel().getSelectedIndex();
            // The next row is remembered as well as selected because the next suggestion refresh
            // calls selectFirst. showDbObjectSuggestions restores this pending row afterwards if
            // it is still present.
            pendingSqlColumnHighlight = null;
            if (idx >= 0 && idx + 1 < suggestionItems.size()) {
                pendingSqlColumnHighlight = suggestionItems.get(idx + 1);
                lvSuggestions.getSelectionModel().select(idx + 1);
            }
        }

        boolean stillMultiSelect = true;
        sqlMultiSelectActive = stillMultiSelect;
        // Insert replaces the original prefix token, appends item + ",", caret right after ","
        tfQuery.replaceText(start, end, item + ",");
        int caret = start + item.length() + 1;
        // Ensure a space separates the comma from the rest of the SQL: only add one
        // when there isn't one already at the caret.
        if (caret < tfQuery.getLength() && !tfQuery.getText(caret, caret + 1).equals(" ")) {
            tfQuery.insertText(caret, " ");
        }
        caret += 1;
        tfQuery.positionCaret(caret);

        // Continue with an empty token at the caret
        int fs = caret - suggestion.getSqlStart();
        Suggestion newSuggestion = new Suggestion("", suggestion.getSqlStart());
        newSuggestion.setFieldName("");
        newSuggestion.setFieldStart(fs);
        newSuggestion.setFieldEnd(fs);
        newSuggestion.setSchemaName(suggestion.getSchemaName());
        newSuggestion.setTableName(suggestion.getTableName());
        this.suggestion = newSuggestion;
        lvSuggestions.refresh();
    }

    /** Ctrl+Space toggle: multi-select inline list (code assist, SELECT column list only). */
    private void toggleSqlColumn() {
        String sel = lvSuggestions.getSelectionModel().getSelectedItem();
        if (sel == null || sel.isBlank() || "<ALL>".equals(sel)) {
            return;
        }
        if (!selectedSqlColumns.remove(sel)) {
            selectedSqlColumns.add(sel);
        }
        lvSuggestions.refresh();
    }

    /** Regularizes an identifier with the dialect, then applies the identity case. */
    private String regularizeName(String name) {
        // Without a dialect, only identity case is applied to the raw name.
        return applyIdentityCase(dialect != null ? dialect.regularize(name, true) : name);
    }

    private String currentIdentityCase() {
        if (currentDbCfg == null) {
            return "AsIs";
        }
        // The case setting is read from the "Client" map in the DB options; it is missing or null
        // means "AsIs".
        Map<String, Object> client = (Map<String, Object>) currentDbCfg.getDbOpt().getOrDefault("Client", Collections.emptyMap());
        Object identityCase = client.getOrDefault("Editor.Identity.Case", "AsIs");
        return identityCase == null ? "AsIs" : identityCase.toString();
    }

    private String applyIdentityCase(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        // A name fully wrapped in double quotes keeps its case exactly.
        if (name.startsWith("\"") && name.endsWith("\"")) {
            return name;
        }
        String identityCase = currentIdentityCase();
        if ("LowerCase".equalsIgnoreCase(identityCase)) {
            return name.toLowerCase(Locale.ROOT);
        }
        if ("UpperCase".equalsIgnoreCase(identityCase)) {
            return name.toUpperCase(Locale.ROOT);
        }
        if ("CamelCase".equalsIgnoreCase(identityCase)) {
            StringBuilder camel = new StringBuilder();
            // Each dotted part is converted on its own, and empty parts are kept (limit -1).
            // Example: "my_schema.order_items" becomes "MySchema.OrderItems".
            String[] segments = name.split("\\.", -1);
            for (int i = 0; i < segments.length; i++) {
                if (i > 0) {
                    camel.append('.');
                }
                camel.append(camelCaseSegment(segments[i]));
            }
            return camel.toString();
        }
        return name;
    }
    private static final Pattern WORD_SPLIT = Pattern.compile("[^\\p{L}\\p{N}]+");
    /** Converts one identifier segment to CamelCase (split on non-alphanumeric, capitalize, concat). */
    private String camelCaseSegment(String segment) {
        if (segment.isEmpty()) {
            return segment;
        }
        // Runs of non-letter, non-digit characters are removed, and each word is capitalized and
        // the rest lowercased. Example: "ORDER_ID" becomes "OrderId".
        return Arrays.stream(WORD_SPLIT.split(segment))
                .filter(w -> !w.isEmpty())
                .map(w -> w.substring(0, 1).toUpperCase(Locale.ROOT) + w.substring(1).toLowerCase(Locale.ROOT))
                .collect(Collectors.joining());
    }

    /**
     * Grow the query input's height to fit its wrapped content, so multi-line text
     * is visible instead of scrolling inside a fixed one-line control. Width must
     * match the text area exactly for an accurate wrap measurement, so heights
     * measured before layout settles are skipped.
     */
    private void updateInputHeight() {
        // Without wrapping the field stays at a fixed 40 px.
        if (!tfQuery.isWrapText()) {
            tfQuery.setPrefHeight(40);
            return;
        }
        if (tfQuery.getWidth() <= 0) {
            return;
        }
        // The wrapped content height is measured from the internal ".content" region. Measuring is
        // skipped until it exists and has a width, because earlier measurements give wrong
        // heights.
        Node flow = tfQuery.lookup(".content");
        if (!(flow instanceof Region content)) {
            return;
        }
        double w = content.getWidth();
        if (w <= 0) {
            return;
        }
        // 4 px of padding is added, then the height is clamped to 40–200 px. Example: content that
        // needs 90 px gives 94. The height is updated only when it changes by more than 0.5 px, so
        // that layout does not loop on rounding.
        double needed = content.prefHeight(w) + 4;
        double h = Math.clamp(needed, 40, 200);
        if (Math.abs(h - tfQuery.getPrefHeight()) > 0.5) {
            tfQuery.setPrefHeight(h);
        }
    }

    /** True when the palette is in interactive (non-SQL) column-search mode. */
    private boolean isColumnModeActive() {
        String text = tfQuery.getText() == null ? "" : tfQuery.getText();
        return InputState.parse(text, isSqlInput(text)).getMode() == InputState.Mode.COLUMN_SEARCH;
    }

    /** Ctrl+Space toggle: marks the highlighted column without modifying the input text. */
    private void toggleSelectedColumn() {
        ColumnItem item = lvColumnSuggestions.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        item.setSelected(!item.isSelected());
        lvColumnSuggestions.refresh();
    }

    /**
     * Appends the highlighted column as a {@code col, } token before the {@code ?} divider,
     * marks the row as selected and advances the highlight to the next row.
     */
    private void appendColumnToInput() {
        ColumnItem item = lvColumnSuggestions.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        // Mark visually, then auto-advance the cursor to the next row for rapid picking.
        item.setSelected(true);
        pendingColumnHighlight = null;
        int idx = lvColumnSuggestions.getSelectionModel().getSelectedIndex();
        List<ColumnItem> items = lvColumnSuggestions.getItems();
        if (idx >= 0 && idx + 1 < items.size()) {
            pendingColumnHighlight = items.get(idx + 1);
            lvColumnSuggestions.getSelectionModel().select(idx + 1);
        }

        String colName = regularizeName(item.getName());
        String text = tfQuery.getText();
        // With no ':' yet, the text is a bare table name, so the column section is started with ":
        // col, ".
        int colonIdx = text.indexOf(':');
        if (colonIdx == -1) {
            tfQuery.appendText(": " + colName + ", ");
            return;
        }
        int qIdx = text.indexOf('?', colonIdx);
        String beforeQ = qIdx == -1 ? text.substring(colonIdx + 1) : text.substring(colonIdx + 1, qIdx);
        // Keep the completed tokens before the last comma and replace the trailing
        // partial token with the new column.
        int lastComma = beforeQ.lastIndexOf(',');
        String head = lastComma >= 0 ? beforeQ.substring(0, lastComma).trim() : "";
        String onTableAndColumns = text.substring(0, colonIdx + 1);
        String afterQ = qIdx == -1 ? "" : text.substring(qIdx);
        String newText;
        if (head.isEmpty()) {
            newText = onTableAndColumns + " " + colName + ", ";
        } else {
            newText = onTableAndColumns + " " + head + ", " + colName + ", ";
        }
        if (!afterQ.isBlank()) {
            newText = newText.trim() + " " + afterQ.trim();
        }
        tfQuery.setText(newText);
        // The caret goes to the end, including after any where clause, because setText replaces
        // the whole field.
        tfQuery.positionCaret(newText.length());
    }

    private void toggleMode() {
        currentMode = (currentMode == PaletteMode.TABLE) ? PaletteMode.SQL : PaletteMode.TABLE;
        updateModeLabel();
        String text = tfQuery.getText() == null ? "" : tfQuery.getText().trim();
        if (text.isEmpty()) {
            showHistorySuggestions();
        } else {
            showSuggestions(text);
        }
    }

    /**
     * Switch mode automatically based on input content:
     * - Blank input → TABLE mode
     * - Starts with an SQL keyword or ">" → SQL mode
     * - Otherwise the mode is kept
     */
    private void autoSwitchMode(String text) {
        // Blank input always resets to TABLE. Non-SQL text keeps the current mode, so a mode
        // chosen by the user survives typing.
        if (text == null || text.isBlank()) {
            currentMode = PaletteMode.TABLE;
            return;
        }
        if (isSqlInput(text)) {
            currentMode = PaletteMode.SQL;
        }
    }

    /**
     * When a suggestion item is highlighted (selected) and the input doesn't match it,
     * Tab completes the input to that suggestion and returns true.
     * Returns false if no suggestion is highlighted or input already matches.
     */
    private boolean completeWithSelectedSuggestion() {
        String text = tfQuery.getText() == null ? "" : tfQuery.getText();
        if (text.isBlank()) {
            return false;
        }
        String selected = lvSuggestions.getSelectionModel().getSelectedItem();
        if (selected == null || selected.isBlank()) {
            return false;
        }
        // Connection rows are never used to complete table input.
        if (selected.startsWith("@")) {
            return false;
        }

        // Check if selected already matches the table portion (before "?")
        int qIdx = text.indexOf('?');
        String tablePart = qIdx == -1 ? text : text.substring(0, qIdx).trim();
        String whereClause = qIdx == -1 ? "" : text.substring(qIdx);

        // A highlighted row already equal to the table part is not changed, so Tab toggles the
        // mode instead.
        if (selected.equals(tablePart)) {
            return false;
        }

        String completed = applyIdentityCase(selected);
        String newText = whereClause.isEmpty() ? completed : completed + " " + whereClause.trim();
        tfQuery.setText(newText);
        // With a where clause present, the caret goes to the end of the table name rather than the
        // end of the text.
        tfQuery.positionCaret(whereClause.isEmpty() ? newText.length() : completed.length());
        return true;
    }

    private void updateModeLabel() {
        String saved = tfQuery.getText() == null ? "" : tfQuery.getText();
        InputState state = InputState.parse(saved, isSqlInput(saved));
        String modeText;
        // COLUMN_SEARCH comes from parsing the text, not from currentMode, so the label and hint
        // follow the colon syntax.
        if (state.getMode() == InputState.Mode.COLUMN_SEARCH) {
            modeText = ResourceBundleHolder.tr("QuickQuery.modeColumn");
        } else {
            modeText = currentMode == PaletteMode.TABLE
                    ? ResourceBundleHolder.tr("QuickQuery.modeTable")
                    : ResourceBundleHolder.tr("QuickQuery.modeSql");
        }
        lblMode.setText(ResourceBundleHolder.tr("QuickQuery.mode").formatted(modeText));
        lblHint.setText(state.getMode() == InputState.Mode.COLUMN_SEARCH
                ? ResourceBundleHolder.tr("QuickQuery.hintColumn")
                : ResourceBundleHolder.tr("QuickQuery.hint"));
    }

    private void updateHeader() {
        if (currentDbCfg == null) {
            lblDb.setText("");
        } else {
            String name = currentDbCfg.getDbName();
            String dbType = DbTypeEnum.getDbName(currentDbCfg.getDbType());
            lblDb.setText(ResourceBundleHolder.tr("QuickQuery.db").formatted(name, dbType));
        }
    }

    /** Check if input looks like SQL (starts with a whole SQL keyword or ">"). */
    private boolean isSqlInput(String text) {
        String upper = text.toUpperCase(Locale.ROOT);
        for (String kw : SQL_KEYWORDS) {
            // A keyword only counts when it is followed by end of text or a character that is not
            // a letter, digit or underscore. "ORDERS" and "INVOICE" therefore stay table searches
            // even though they start with "OR" and "IN", while "SELECT*" and "ON x" count as SQL.
            // The input is upper-cased with Locale.ROOT so the result does not depend on the
            // user's locale.
            if (upper.startsWith(kw) && (upper.length() == kw.length()
                    || !(Character.isLetterOrDigit(upper.charAt(kw.length())) || upper.charAt(kw.length()) == '_'))) {
                return true;
            }
        }
        // A leading ">" forces SQL mode even when the text starts with no keyword.
        if (text.startsWith(">")) {
            return true;
        }
        return false;
    }

    private static final String[] SQL_KEYWORDS = {
            "SELECT", "FROM", "WHERE", "AND", "OR", "ORDER BY", "GROUP BY", "HAVING",
            "JOIN", "LEFT JOIN", "RIGHT JOIN", "INNER JOIN", "ON",
            "INSERT INTO", "VALUES", "UPDATE", "SET", "DELETE",
            "LIMIT", "OFFSET", "COUNT", "DISTINCT", "AS", "IN", "EXISTS",
            "NOT", "NULL", "IS", "BETWEEN", "LIKE", "UNION", "WITH"
    };

    // ========== Execution ==========

    /**
     * Handle Enter outside column mode.
     * In TABLE mode, convert table input to SQL and execute.
     * In SQL mode, execute SQL directly.
     */
    private void handleExecution() {
        String text = tfQuery.getText() == null ? "" : tfQuery.getText().trim();

        boolean fromSelection = false;
        // Enter on empty input runs the highlighted history row, except rows containing ':', which
        // are left alone.
        if (text.isEmpty()) {
            String selected = lvSuggestions.getSelectionModel().getSelectedItem();
            if (selected != null && !selected.contains(":")) {
                text = selected;
                fromSelection = true;
            }
        }

        if (text.isEmpty()) {
            return;
        }

        // Connection switching
        if (text.startsWith("@")) {
            // Prefer highlighted suggestion name if user navigated with arrows
            String selected = lvSuggestions.getSelectionModel().getSelectedItem();
            String name = text.substring(1).trim();
            // The highlighted "@name" wins over the typed partial name so arrow navigation picks
            // the exact connection.
            if (selected != null && selected.startsWith("@")) {
                name = selected.substring(1).trim();
            }
            switchToConnection(name);
            return;
        }

        // If text came from suggestion selection, fill the textfield so executeQuery picks it up
        if (fromSelection) {
            tfQuery.setText(text);
            tfQuery.positionCaret(text.length());
        }

        // TABLE mode turns the input into SELECT * FROM table [WHERE ...]. A highlighted qualified
        // suggestion overrides the typed name. Otherwise an unqualified name is qualified with the
        // default schema, using the database's own letter case when a cached match exists.
        if (currentMode == PaletteMode.TABLE && !isSqlInput(text)) {
            InputState state = InputState.parse(text, isSqlInput(text));
            String table = state.getTargetTable();
            String selected = lvSuggestions.getSelectionModel().getSelectedItem();
            // Only a highlighted row that looks like schema.table is used. Connection rows ("@…"),
            // placeholder text and history rows containing ':' or '?' are skipped.
            if (selected != null && selected.contains(".") && !selected.startsWith("@")
                    && !selected.contains(":") && !selected.contains("?")) {
                table = selected;
            } else if (table != null && !table.isBlank() && !table.contains(".")) {
                String schema = resolveDefaultSchema();
                if (schema != null && !schema.isBlank()) {
                    table = canonicalQualifiedTable(schema, table);
                }
            }
            if (table == null || table.isBlank()) {
                return;
            }
            String sql = "SELECT * FROM " + applyIdentityCase(table);
            String where = state.getWhereClause();
            if (where != null && !where.isBlank()) {
                sql = sql + " WHERE " + where;
            }
            // The mode flips to SQL before setText, so the text listener sees the generated SELECT
            // as SQL input and does not reparse it as a table search.
            currentMode = PaletteMode.SQL;
            tfQuery.setText(sql);
            tfQuery.positionCaret(sql.length());
            updateModeLabel();
            executeQuery(sql);
            return;
        }

        // SQL-list comma fix: the last-inserted item leaves a dangling comma before FROM.
        // Prune only right after a multi-select insert (guarded by sqlMultiSelectActive,
        // then reset).
        if (sqlMultiSelectActive) {
            sqlMultiSelectActive = false;
            // This runs only right after a multi-select insert and then resets the flag. It
            // removes a comma plus whitespace that sits directly before a case-insensitive
            // whole-word FROM. Example: "SELECT a, b, FROM t" becomes "SELECT a, b FROM t".
            String pruned = text.replaceAll(",\\s+(?=(?i)from\\b)", " ");
            if (!pruned.equals(text)) {
                tfQuery.setText(pruned);
                tfQuery.positionCaret(pruned.length());
                text = pruned;
            }
        }

        executeQuery(text);
    }

    /**
     * Execute query through the palette session, show result view.
     * Only SELECT-type statements allowed.
     */
    private void executeQuery(String text) {
        if (text == null || text.isBlank()) {
            return;
        }
        SqlWrapper wrapper = new SqlWrapper(text, Collections.emptyList());
        // Only statements that SqlWrapper classifies as SELECT are run; anything else shows an
        // error and is not recorded to history.
        if (!wrapper.isSelect()) {
            showError(ResourceBundleHolder.tr("QuickQuery.onlyQuery"));
            return;
        }

        // The persistent session isn't connected yet: queue the query and run it once
        // the session comes up. Nothing is recorded to history here.
        String sid = resultSessionId;
        // Without a session, only the latest SQL is kept; a newer query replaces an older one that
        // has not yet run. ensureSession runs it once connected.
        if (currentDbCfg == null || sid == null) {
            pendingSql = text;
            ensureSession();
            return;
        }
        pendingSql = null;
        // This is recorded before execution so the text listener does not close the result when
        // setText writes back the same query.
        lastExecutedText = text;
        queryActive = true;

        // Close old result synchronously so stale data doesn't flash
        closeCurrentResult();
        suggestionItems.clear();
        // Passing null empties the container and hides both suggestion lists while the query runs,
        // without clearing queryActive.
        showResultContent(null);
        addHistory(text);

        // Execution runs off the FX thread.
        CompletableFuture.supplyAsync(() -> {
            SqlWrapper w = new SqlWrapper(text, Collections.emptyList());
            w.setDbSessionId(sid);
            return DesktopApp.client.execute(sid, w);
        }, ThreadPoolUtil.EXECUTOR).whenComplete((result, ex) -> Platform.runLater(() -> {
            // Session dropped while the statement was in flight: discard the result.
            if (resultSessionId == null) {
                return;
            }
            if (ex != null) {
                showError(ex.getMessage());
                return;
            }
            if (result == null || result.getCode() != 200) {
                showError(result == null ? "null" : result.getMsg());
                return;
            }
            DbData dbData = result.getData();
            if (dbData == null) {
                showError(ResourceBundleHolder.tr("QuickQuery.noResult"));
                return;
            }
            if (dbData.isResultSet()) {
                showResultSet(sid, dbData);
            } else {
                showMessage(ResourceBundleHolder.tr("AffectedCount").formatted(dbData.getUpdateCount()));
            }
        }));
    }

    /** Build and show a FastDataView for the given result. Must be called on FX thread. */
    private void showResultSet(String sid, DbData dbData) {
        try {
            // The wrapper takes the current input text, which executeQuery's callers set to the
            // executed SQL before running it.
            SqlWrapper w = new SqlWrapper(tfQuery.getText(), Collections.emptyList());
            w.setDbSessionId(sid);
            // hiddenHeaders is shared with every view, so columns hidden in one result stay hidden
            // in later ones.
            FastDataView dataView = new FastDataView(dialect, sid, w, hiddenHeaders).simple(true);
            dataView.loadTableData(dbData);
            currentDataView = dataView;
            showResultContent(dataView);
        } catch (Exception ex) {
            log.error("Failed to render result set", ex);
            showError(ex.getMessage());
        }
    }

    private void showMessage(String msg) {
        showResultContent(createMessageLabel(msg));
    }

    private void showError(String msg) {
        Label label = createMessageLabel(msg);
        label.getStyleClass().add("palette-error");
        showResultContent(label);
    }

    private Label createMessageLabel(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.getStyleClass().add("palette-message");
        return label;
    }

    private boolean isResultDisplayed() {
        // Any child other than the two suggestion lists counts as a result, including error and
        // message labels.
        for (Node node : resultContainer.getChildren()) {
            if (node != lvSuggestions && node != lvColumnSuggestions) {
                return true;
            }
        }
        return false;
    }

    private void showSuggestionsList() {
        queryActive = false;
        // Only the result nodes are removed; both suggestion lists stay in the container and are
        // just hidden or shown.
        resultContainer.getChildren().removeIf(n -> n != lvSuggestions && n != lvColumnSuggestions);
        lvColumnSuggestions.setVisible(false);
        lvColumnSuggestions.setManaged(false);
        lvSuggestions.setVisible(true);
        lvSuggestions.setManaged(true);
        resultContainer.setVisible(true);
    }

    private void showColumnSuggestionsList() {
        queryActive = false;
        resultContainer.getChildren().removeIf(n -> n != lvSuggestions && n != lvColumnSuggestions);
        lvSuggestions.setVisible(false);
        lvSuggestions.setManaged(false);
        lvColumnSuggestions.setVisible(true);
        lvColumnSuggestions.setManaged(true);
        resultContainer.setVisible(true);
    }

    private void showResultContent(Node view) {
        // Remove old result views but keep suggestion lists
        resultContainer.getChildren().removeIf(n -> n != lvSuggestions && n != lvColumnSuggestions);
        lvSuggestions.setVisible(false);
        lvSuggestions.setManaged(false);
        lvColumnSuggestions.setVisible(false);
        lvColumnSuggestions.setManaged(false);
        if (view != null) {
            // Clear fixed size constraints so the view stretches to fill the palette
            if (view instanceof Region r) {
                r.setMinSize(0, 0);
                r.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            }
            resultContainer.getChildren().add(view);
            queryActive = false; // result displayed; no longer in active-query state
        }
        resultContainer.setVisible(true);
    }

    private void closeCurrentResult() {
        if (currentDataView != null) {
            try {
                currentDataView.closeResultSet();
            } catch (Exception e) {
                log.warn("Failed to close palette result set", e);
            }
            currentDataView = null;
        }
        showSuggestionsList();
    }

    // ========== History ==========

    private void addHistory(String text) {
        // Remove duplicate if exists
        history.remove(text);
        // The newest entry is first. Running a query again moves it to the front instead of
        // duplicating it. The list keeps at most 50 entries.
        history.addFirst(text);
        // Keep last 50 entries
        if (history.size() > 50) {
            history.removeLast();
        }
    }

    private void showHistorySuggestions() {
        closeCurrentResult();
        // An empty history shows one placeholder row; the cell renderer recognizes it by its text.
        suggestionItems.setAll(history.isEmpty()
                ? List.of(ResourceBundleHolder.tr("QuickQuery.empty"))
                : new ArrayList<>(history));
        lvSuggestions.setVisible(true);
        lvSuggestions.setManaged(true);
        if (!suggestionItems.isEmpty()) {
            lvSuggestions.getSelectionModel().selectFirst();
        }
    }

    // ========== @ connection suggestions ==========

    private void showConnectionSuggestions(String query) {
        // Clear old items immediately so stale content isn't visible while loading
        suggestionItems.clear();
        loadConnections().thenAccept(connections -> Platform.runLater(() -> {
            List<String> suggestions = new ArrayList<>();
            for (DbCfg cfg : connections) {
                if (!isSqlConnection(cfg)) {
                    // Only connections with a numeric DB type are listed.
                    continue; // NoSQL connections are not queryable from the palette
                }
                String name = cfg.getDbName();
                if (query.isEmpty() || name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                    suggestions.add("@" + name);
                }
            }
            if (suggestions.isEmpty()) {
                suggestions.add(ResourceBundleHolder.tr("QuickQuery.noSavedConnections"));
            }
            suggestionItems.setAll(suggestions);
            showSuggestionsList();
            lvSuggestions.getSelectionModel().selectFirst();
        }));
    }

    private void switchToConnection(String name) {
        loadConnections().thenAccept(connections -> Platform.runLater(() -> {
            // The connection is matched by exact name; with no match nothing changes and the input
            // is kept.
            connections.stream()
                    .filter(c -> c.getDbName().equals(name))
                    .findFirst()
                    .ifPresent(cfg -> {
                        switchConnection(cfg);
                        updateHeader();
                        tfQuery.clear();
                        showHistorySuggestions();
                    });
        }));
    }

    // ========== Suggestions ==========

    /** 输入框防抖触发；用来展开自动补全框 */
    private void showSuggestions(String text) {

        // A candidate pass is already running; this input is skipped rather than queued. The load
        // callback calls showSuggestions again with its own text.
        if (candidateFuture != null && !candidateFuture.isDone()) {
            return;
        }

        String tableKey;
        if (currentMode != PaletteMode.SQL) {
            String targetTable = InputState.parse(text, isSqlInput(text)).getTargetTable();
            // Outside SQL mode only the table part is matched, so "orders?x=1" ranks tables
            // against "orders".
            tableKey = targetTable == null || targetTable.isBlank() ? text : targetTable;
        } else {
            tableKey = text;
        }
        String schema = currentMode == PaletteMode.SQL ? resolveDefaultSchema() : resolveCandidateSchema(tableKey);
        boolean sameSchema = Objects.equals(schema, currentCandidateSchema);
        // Candidates are reloaded when empty or when the input points at a different schema;
        // loadCandidates calls back into this method once the data is in.
        if (candidates.isEmpty() || !sameSchema) {
            // 切换候选来源（表/库)
            loadCandidates(text, schema);
            return;
        }

        candidateFuture = CompletableFuture.runAsync(() -> {

            List<Map.Entry<String, Integer>> scored = new ArrayList<>();
            if (currentMode == PaletteMode.SQL) {
                for (String kw : SQL_KEYWORDS) {
                    int fs = fuzzyScore(kw, tableKey);
                    if (fs != Integer.MAX_VALUE) {
                        scored.add(Map.entry(kw, fs));
                    }
                }
            }
            for (String candidate : candidates) {
                int score = fuzzyScore(candidate, tableKey);
                if (score != Integer.MAX_VALUE) {
                    scored.add(Map.entry(candidate, score));
                }
            }
            // Lowest fuzzy score first, deduplicated and capped.
            List<String> matches = scored.stream()
                    .sorted(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .distinct()
                    .limit(SUGGESTION_LIMIT)
                    .toList();

            Platform.runLater(() -> {
                String saved = tfQuery.getText() == null ? "" : tfQuery.getText();
                // Results are dropped if the input changed, a query started or a result is
                // showing.
                if (!saved.equals(text) || queryActive || isResultDisplayed()) {
                    // late candidate result for an outdated (or already-displayed) input
                    return;
                }

                suggestionItems.setAll(matches);
                showSuggestionsList();
                if (!matches.isEmpty()) {
                    lvSuggestions.getSelectionModel().selectFirst();
                }
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * 根据输入解析查询候选表的 schema：
     * <ul>
     *   <li>含 {@code .} → 取最后一个 {@code .} 之前的部分作 schema</li>
     *   <li>不含 {@code .} → 取默认 schema</li>
     * </ul>
     */
    private String resolveCandidateSchema(String text) {
        String candidateText = text == null ? "" : text.trim();
        int dot = candidateText.lastIndexOf('.');
        // A leading dot (dot == 0) is not treated as a schema separator.
        if (dot > 0) {
            String schemaPart = candidateText.substring(0, dot);
            if (!schemaPart.isBlank()) {
                return canonicalSchema(schemaPart);
            }
        }
        return resolveDefaultSchema();
    }

    /** 优先使用已推断的默认 schema，否则向 dialect 询问；失败/空时返回 {@code null} */
    private String resolveDefaultSchema() {
        // A cached inferred schema wins over the dialect. Both null and blank give null, which
        // callers read as "leave the name unqualified".
        if (defaultSchema != null && !defaultSchema.isBlank()) {
            return defaultSchema;
        }
        if (dialect == null) {
            return null;
        }
        try {
            String schema = dialect.getDefaultSchema();
            return schema == null || schema.isBlank() ? null : schema;
        } catch (Exception e) {
            log.debug("Failed to resolve default schema from dialect", e);
            return null;
        }
    }

    /** 返回数据库中实际 schema 名；大小写不敏感匹配到已知 schema 即规范化为库内大小写 */
    private String canonicalSchema(String schemaName) {
        if (schemaName == null || schemaName.isBlank()) {
            return schemaName;
        }
        // Matching is case-insensitive against the loaded schema names, returning the database's
        // spelling; with no match, or before schemas are loaded, the input is returned unchanged.
        for (String known : schemaNames) {
            if (known.equalsIgnoreCase(schemaName)) {
                return known;
            }
        }
        return schemaName;
    }

    /** 返回数据库中实际表名（仅表名部分）；大小写不敏感匹配到 cache 即规范化为库内大小写 */
    private String canonicalTable(String schemaName, String tableName) {
        if (schemaName == null || tableName == null || tableName.isBlank()) {
            return tableName;
        }
        List<String> objects = schemaObjects.get(schemaName);
        if (objects == null) {
            return tableName;
        }
        // Cached object names are stored as "schema.name", so the prefix is stripped before
        // comparing. Only the short name is returned.
        String prefix = schemaName + ".";
        for (String objName : objects) {
            String shortName = objName.startsWith(prefix) ? objName.substring(prefix.length()) : objName;
            if (shortName.equalsIgnoreCase(tableName)) {
                return shortName;
            }
        }
        return tableName;
    }

    /** 返回数据库中实际 {@code schema.table}；schema/table 均按大小写不敏感匹配规范化 */
    private String canonicalQualifiedTable(String schemaName, String tableName) {
        String s = canonicalSchema(schemaName);
        return s + "." + canonicalTable(s, tableName);
    }

    /**
     * 解析未知来源的 {@code table} 或 {@code schema.table}，并按库内实际大小写规范化。
     * 不含 {@code .} 时视作表名（走 {@link #resolveDefaultSchema()}），等价于显式带 schema；
     * 含 {@code .} 时最后一个 {@code .} 之前为 schema、其后为表名。
     */
    private String canonicalQualifiedTable(String text) {
        if (text == null || text.isBlank()) {
            return text;
        }
        int dot = text.lastIndexOf('.');
        if (dot > 0) {
            return canonicalQualifiedTable(text.substring(0, dot), text.substring(dot + 1));
        }
        String schema = resolveDefaultSchema();
        return schema == null || schema.isBlank() ? text : canonicalQualifiedTable(schema, text);
    }

    /**
     * Input changed handler (called from the debounced text listener).
     * Dispatches to the appropriate suggestion method based on input state.
     */
    private void handleInputChanged(String text) {

        InputState inputState = InputState.parse(text, isSqlInput(text));
        switch (inputState.getMode()) {
            case COLUMN_SEARCH -> showColumnSuggestions(inputState);
            case SQL -> processSuggestion(true);
            default -> showSuggestions(text.trim());
        }
    }

    /** 输入框防抖触发；增加对表和列的候选提示 */
    private void processSuggestion(boolean last) {
        // Without a session, the raw text is remembered and the suggestion is replayed after
        // connecting.
        if (resultSessionId == null) {
            pendingSuggestionText = tfQuery.getText();
            ensureSession();
            return;
        }
        if (dialect == null || currentDbCfg == null) {
            return;
        }
        if (queryActive || isResultDisplayed()) {
            return;
        }
        int caretPosition = this.tfQuery.getCaretPosition();
        if (EditorText.isBlank(this.tfQuery)) {
            showSuggestionsList();
            return;
        }
        // Only the statement around the caret is parsed, and offsets from SqlTools are relative to
        // its start. The start is passed in so the suggestion can map back to absolute positions.
        IndexRange range = EditorText.statementRange(this.tfQuery, caretPosition);
        int start = range.getStart();
        int end = range.getEnd();
        if (start == end) {
            showSuggestionsList();
            return;
        }

        String msg = this.tfQuery.getText(start, end);
        int pos = caretPosition - start;
        // First to check if the cursor is at an incomplete qualified field
        suggestion = SqlTools.getSuggestion2(msg, pos, start);
        if (suggestion == null) {
            // The empty-field check runs only when last is true, so both callers get it.
            if (last) {
                // Next to check if the cursor is at an empty field
                suggestion = SqlTools.getEmptyFieldSuggestion(msg, pos, start);
            }
        }
        if (suggestion == null) {
            sqlColumnListMode = false;
            showSuggestionsList();
            return;
        }

        // Fresh multi-select state whenever the SELECT list moves to a different table
        if (suggestion.getTableName() != null && StringUtils.isBlank(suggestion.getAliasOwnerName())) {
            String key = suggestion.getSchemaName() + "." + suggestion.getTableName();
            if (!key.equals(lastSqlColumnTableKey)) {
                lastSqlColumnTableKey = key;
                selectedSqlColumns.clear();
                // Drop a pending highlight from the previous table.
                pendingSqlColumnHighlight = null;
            }
        }

        // Metadata lookups run off the FX thread against the palette's own session
        // cache; results render on FX only if still relevant.
        JdbcAdapter dialect = this.dialect;
        String sqlSessionId = resultSessionId;
        DbCfg dbCfg = currentDbCfg;
        Runnable asyncTask = () -> {
            if (suggestion == null) {
                return;
            }
            if (queryActive || isResultDisplayed()) {
                return;
            }
            if (dialect == null || sqlSessionId == null || dbCfg == null) {
                return;
            }
            // Only the newest metadata lookup should render; an older one still running is
            // interrupted.
            if (prefetchFuture != null && !prefetchFuture.isDone()) {
                prefetchFuture.cancel(true);
            }
            // In this branch the alias owner is used as a schema qualifier; a non-blank owner
            // limits suggestions to columns.
            String schemaName = suggestion.getAliasOwnerName();
            String tableName = dialect.removeQuotes(suggestion.getFieldName());
            boolean isObjectAbsent = !StringUtils.isBlank(schemaName);
            // Column-list mode only for a table source without alias owner.
            boolean columnListMode = suggestion.getTableName() != null && StringUtils.isBlank(schemaName);
            sqlColumnListMode = columnListMode;
            if (suggestion.getTableName() != null) {
                // search columns
                prefetchFuture = BreakableFuture.runInterruptibleAsync(() -> {
                    String sName = dialect.regularize(suggestion.getSchemaName(), true);
                    String tName = dialect.regularize(suggestion.getTableName(), true);

                    // Remember the table backing this suggestion; a blank schema falls back to the default.
                    String resolvedSchema = StringUtils.isBlank(sName) ? resolveDefaultSchema() : sName;
                    suggestionSchemaName = resolvedSchema;
                    suggestionTableName = tName;

                    // Filtering is by case-insensitive substring, while indexOf ranking below is
                    // case-sensitive on the typed token.
                    String uppercaseFieldName = tableName.toUpperCase(Locale.ROOT);
                    String dbType = dbCfg.getDbType();

                    List<DbColumn> allColumns = CacheUtil.getColumns(sqlSessionId, resolvedSchema, tName);

                    // frequently used columns rank first
                    Map<String, Integer> freqColumns = getFreqColumns(sqlSessionId, resolvedSchema, tName);

                    // columns (always) + objects/routines (only when no alias/schema qualifier)
                    List<DbObject> tableColumns = allColumns.stream()
                            .filter(c -> !c.isHidden())
                            .filter(c -> !c.isVirtual())
                            .filter(c -> {
                                if (tableName.isEmpty()) {
                                    return true;
                                }
                                return c.getName().toUpperCase(Locale.ROOT).contains(uppercaseFieldName);
                            })
                            .sorted((o1, o2) -> {
                                // No prefix: frequency, then column order; otherwise match
                                // position, frequency, then edit distance.
                                int fq = Integer.compare(freqColumns.getOrDefault(o2.getObjectName(), 0),
                                        freqColumns.getOrDefault(o1.getObjectName(), 0));
                                if (tableName.isEmpty()) {
                                    if (fq != 0) {
                                        return fq;
                                    }
                                    return o1.getObjectId().compareTo(o2.getObjectId());
                                }
                                // An earlier match position ranks first. A column that does not
                                // contain the token with the same case has indexOf -1 and so sorts
                                // ahead of true matches.
                                int idx = o1.getObjectName().indexOf(tableName) - o2.getObjectName().indexOf(tableName);
                                if (idx != 0) {
                                    return idx;
                                }
                                if (fq != 0) {
                                    return fq;
                                }
                                return Integer.compare(StringUtils.levenshteinDistance(tableName, o1.getName()),
                                        StringUtils.levenshteinDistance(tableName, o2.getName()));
                            })
                            .collect(Collectors.toCollection(ArrayList::new));

                    // Objects and routines are mixed in only for a bare token outside a column
                    // list, for example after FROM in a SELECT.
                    if (!isObjectAbsent && !suggestion.isColumnList() && !columnListMode) {
                        CacheUtil.getObjects(sqlSessionId, resolvedSchema).stream()
                                .filter(obj -> obj.getObjectName().toUpperCase(Locale.ROOT).contains(uppercaseFieldName))
                                .forEach(tableColumns::add);
                        tableColumns.addAll(CacheUtil.getRoutines(dbType, uppercaseFieldName));
                    }

                    Platform.runLater(() -> {
                        showDbObjectSuggestions(tableColumns, tableName);
                    });
                }, ThreadPoolUtil.EXECUTOR);
            } else {
                // search objects
                sqlColumnListMode = false;
                suggestionSchemaName = null;
                suggestionTableName = null;

                boolean isSchemaAbsent = StringUtils.isBlank(schemaName);
                if (isSchemaAbsent) {
                    schemaName = resolveDefaultSchema();
                }
                if (StringUtils.isBlank(schemaName)) {
                    showSuggestionsList();
                    return;
                }

                String regularizedSchemaName = dialect.regularize(schemaName, false);
                String uppercaseFieldName = tableName.toUpperCase(Locale.ROOT);
                String dbType = dbCfg.getDbType();
                prefetchFuture = BreakableFuture.runInterruptibleAsync(() -> {

                    List<DbObject> objects = CacheUtil.getObjects(sqlSessionId, regularizedSchemaName).stream()
                            .filter(obj -> obj.getObjectName().toUpperCase(Locale.ROOT).contains(uppercaseFieldName))
                            .sorted((o1, o2) -> {
                                if (tableName.isEmpty()) {
                                    return o1.getObjectName().compareTo(o2.getObjectName());
                                }
                                int idx = o1.getObjectName().indexOf(tableName) - o2.getObjectName().indexOf(tableName);
                                if (idx != 0) {
                                    return idx;
                                }
                                if (o1.getObjectType() != o2.getObjectType()) {
                                    return o1.getObjectType().ordinal() - o2.getObjectType().ordinal();
                                }
                                return Integer.compare(StringUtils.levenshteinDistance(tableName, o1.getObjectName()),
                                        StringUtils.levenshteinDistance(tableName, o2.getObjectName()));
                            })
                            .collect(Collectors.toCollection(ArrayList::new));

                    // Schema names and routines are offered only when no schema qualifier was
                    // typed.
                    if (isSchemaAbsent) {
                        schemaNames.stream()
                                .filter(name -> name.toUpperCase(Locale.ROOT).contains(uppercaseFieldName))
                                .forEach(name -> {
                                    DbObject obj = new DbObject();
                                    obj.setObjectName(name);
                                    obj.setSchemaName(name);
                                    objects.add(obj);
                                });
                        for (DbPackage.DbRoutine routine : CacheUtil.getRoutines(dbType, uppercaseFieldName)) {
                            if (routine.getObjectName().toUpperCase(Locale.ROOT).contains(uppercaseFieldName)) {
                                objects.add(routine);
                            }
                        }
                    }

                    Platform.runLater(() -> {
                        showDbObjectSuggestions(objects, tableName);
                    });
                }, ThreadPoolUtil.EXECUTOR);
            }
        };
        debounce.call(asyncTask);
    }


    /**
     * Frequently used columns of a table in the palette session.
     */
    private Map<String, Integer> getFreqColumns(String schema, String table) {
        return getFreqColumns(resultSessionId, schema, table);
    }

    private Map<String, Integer> getFreqColumns(String sessionId, String schema, String table) {
        // Toggle-off is enforced here so every caller is gated uniformly;
        // fetch failures degrade to "no boost" silently.
        if (!Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.objects.column-frequency", "true"))) {
            return Map.of();
        }
        // Errors degrade to an empty map.
        if (sessionId == null) {
            return Map.of();
        }
        try {
            var result = DesktopApp.client.getFreqColumns(sessionId, schema, table);
            if (result.getCode() != 200 || result.getData() == null) {
                return Map.of();
            }
            return result.getData();
        } catch (Exception e) {
            log.debug("Failed to get frequent columns", e);
            return Map.of();
        }
    }

    private void showDbObjectSuggestions(List<DbObject> objects, String tableName) {

        if (queryActive || isResultDisplayed()) {
            return;
        }
        if (objects.isEmpty()) {
            showSuggestionsList();
            return;
        }
        // A single result equal to the typed token means the token is already complete, so no list
        // is shown.
        if (objects.size() == 1 && objects.getFirst().getObjectName().equals(tableName)) {
            // A lone result equal to the typed token is already complete
            showSuggestionsList();
            return;
        }

        // A blank token puts "<ALL>" first; on completion it expands to every listed column. This
        // adds to the caller's list.
        if (tableName.isBlank()) {
            DbColumn placeHolder = new DbColumn();
            placeHolder.setName("<ALL>");
            objects.addFirst(placeHolder);
        }
        // Names are deduplicated and capped, but comments are read from the full list; with
        // duplicate names, the last comment wins.
        List<String> names = objects.stream().map(DbObject::getObjectName).distinct().limit(SUGGESTION_LIMIT).toList();
        suggestionItems.setAll(names);
        candidateComments.clear();
        for (DbObject o : objects) {
            String comment = o.getComment();
            if (comment != null && !comment.isBlank()) {
                candidateComments.put(o.getObjectName(), comment);
            }
        }

        showSuggestionsList();

        if (!names.isEmpty()) {
            lvSuggestions.getSelectionModel().selectFirst();
            // Highlight the next column after an inserted one, mirroring the COLUMN
            // mode. The default selectFirst above yields the first row; only honor it
            // when the target is present in the new list.
            String pendingColumn = pendingSqlColumnHighlight;
            pendingSqlColumnHighlight = null;
            if (pendingColumn != null && names.contains(pendingColumn)) {
                lvSuggestions.getSelectionModel().select(pendingColumn);
            }
        }
    }

    // ========== Column suggestions ==========

    /** Returns the active palette's session id. */
    String getResultSessionId() {
        return resultSessionId;
    }

    /**
     * COLUMN mode: show column suggestions with checkbox list.
     * If the table hasn't changed and columns are cached, just apply filter.
     * Otherwise load columns async.
     */
    private void showColumnSuggestions(InputState state) {
        String sid = resultSessionId;
        if (sid == null) {
            pendingSuggestionText = state.getRawInput();
            ensureSession();
            return;
        }
        String table = state.getTargetTable();
        if (table == null || table.isBlank()) {
            return;
        }

        // Resolve the table to its qualified form once; both the cache-hit comparison
        // and the async load use the same canonical name.
        String qualifiedTable;
        // Both branches produce the canonical qualified name that the equality check above and the
        // async load must agree on.
        if (table.contains(".")) {
            qualifiedTable = canonicalQualifiedTable(table);
        } else {
            String schema = resolveDefaultSchema();
            qualifiedTable = (schema == null || schema.isBlank())
                    ? table : canonicalQualifiedTable(schema, table);
        }

        // A different qualified table clears the cached columns and loads them again; the same
        // table only refilters, with no request.
        if (!qualifiedTable.equals(currentColumnTable)) {
            currentColumnTable = qualifiedTable;
            allColumnItems.clear();
            columnItemsLoading = true;
            lvColumnSuggestions.getItems().clear();
            showColumnSuggestionsList();
            // Load columns async and filter after loading
            loadColumnItems(sid, qualifiedTable, state.getColumnQuery());
        } else {
            applyColumnFilter(state.getColumnQuery());
        }
    }

    /**
     * Loads columns for the active palette session off the FX thread, converts to
     * ColumnItems, and applies the filter on FX.
     */
    private void loadColumnItems(String sid, String qualifiedTable, String columnQuery) {
        String[] parts = splitSchemaTable(qualifiedTable);
        CompletableFuture.runAsync(() -> {
            try {
                List<DbColumn> columns = CacheUtil.getColumns(sid, parts[0], parts[1]);
                Set<String> primaryKeys = loadPrimaryKeyColumns(sid, parts[0], parts[1]);
                List<ColumnItem> items = new ArrayList<>();
                if (columns != null) {
                    for (DbColumn c : columns) {
                        if (c != null && c.getName() != null) {
                            boolean isPrimaryKey = primaryKeys.contains(c.getName());
                            items.add(new ColumnItem(c.getName(),
                                    c.getTypeName() != null ? c.getTypeName() : "",
                                    c.getComment(), isPrimaryKey));
                        }
                    }
                }
                Platform.runLater(() -> {
                    // Results are dropped if the user moved to another table or the session went
                    // away while loading.
                    if (!qualifiedTable.equals(currentColumnTable) || resultSessionId == null) {
                        return; // switched tables or disconnected while loading
                    }
                    columnItemsLoading = false;
                    allColumnItems.clear();
                    allColumnItems.addAll(items);
                    applyColumnFilter(columnQuery);
                });
            } catch (Exception e) {
                log.warn("Failed to load palette columns for {}", qualifiedTable, e);
                Platform.runLater(() -> {
                    // On failure the loading flag is still cleared, but currentColumnTable stays
                    // set, so retyping the same table only filters the empty list instead of
                    // retrying.
                    columnItemsLoading = false;
                    showError(e.getMessage());
                });
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    /** Splits a qualified "schema.table" name into {schema, table}; table is empty when unqualified. */
    private String[] splitSchemaTable(String qualifiedTable) {
        // The last dot splits the name, so schema names with dots stay whole. Example:
        // "public.orders" gives {"public", "orders"}, and "orders" gives {"orders", ""}.
        int dot = qualifiedTable.lastIndexOf('.');
        if (dot > 0) {
            return new String[]{qualifiedTable.substring(0, dot), qualifiedTable.substring(dot + 1)};
        }
        return new String[]{qualifiedTable, ""};
    }

    /** Reads primary key columns from the palette session cache's TableOrView. */
    private Set<String> loadPrimaryKeyColumns(String sid, String schema, String table) {
        Set<String> primary = new HashSet<>();
        try {
            DbTableOrView tov = CacheUtil.getTableAndView(sid, schema, table);
            if (tov instanceof DbTable dbTable && dbTable.getConstraints() != null) {
                for (DbTable.Constraint c : dbTable.getConstraints()) {
                    // "P" constraints are treated as primary keys; their column names are matched
                    // to columns by exact case.
                    if (c != null && "P".equals(c.getType()) && c.getColumnNames() != null) {
                        primary.addAll(c.getColumnNames());
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Failed to load primary key columns for {}.{}", schema, table, e);
        }
        return primary;
    }

    /** Filters cached column items by query and updates the column suggestion list. */
    private void applyColumnFilter(String query) {
        String lowerQuery = query == null ? "" : query.toLowerCase(Locale.ROOT);

        // The filter matches on name or comment, case-insensitively, and shows at most
        // SUGGESTION_LIMIT rows. Checked rows beyond the limit stay selected in allColumnItems.
        List<ColumnItem> filtered = allColumnItems.stream()
                .filter(item -> lowerQuery.isEmpty()
                        || item.getName().toLowerCase(Locale.ROOT).contains(lowerQuery)
                        || (item.getComment() != null && item.getComment().toLowerCase(Locale.ROOT).contains(lowerQuery)))
                .limit(SUGGESTION_LIMIT)
                .toList();

        lvColumnSuggestions.getItems().setAll(filtered);
        showColumnSuggestionsList();
        if (!filtered.isEmpty()) {
            ColumnItem pending = pendingColumnHighlight;
            pendingColumnHighlight = null;
            // The pending "next row" highlight is honoured only with an empty filter, because a
            // typed filter can reorder or hide the rows.
            if (pending != null && lowerQuery.isEmpty()) {
                int idx = filtered.indexOf(pending);
                if (idx >= 0) {
                    lvColumnSuggestions.getSelectionModel().select(idx);
                } else {
                    lvColumnSuggestions.getSelectionModel().selectFirst();
                }
            } else {
                lvColumnSuggestions.getSelectionModel().selectFirst();
            }
        }
    }

    /** Converts a possibly-unqualified table name to its database-correct {@code schema.table}. */
    private String resolveQualifiedTable(String table) {
        if (table == null || table.isBlank()) {
            return table;
        }
        if (table.contains(".")) {
            return canonicalQualifiedTable(table);
        }
        String schema = resolveDefaultSchema();
        return (schema == null || schema.isBlank()) ? table : canonicalQualifiedTable(schema, table);
    }

    /**
     * COLUMN mode Enter: execute {@code SELECT c1, c2 FROM table [WHERE ...]}. The
     * selected columns come from two sources: typed names before the {@code ?} divider,
     * and rows explicitly selected with Ctrl+Space. They are unioned (deduplicated,
     * typed first) — the explicit marks are never discarded, so typing a WHERE predicate
     * while rows are marked does not silently drop the marks.
     */
    private void executeTableOrColumnQuery() {
        String text = tfQuery.getText() == null ? "" : tfQuery.getText();
        InputState state = InputState.parse(text, isSqlInput(text));
        String table = state.getTargetTable();
        if (table == null || table.isBlank()) {
            return;
        }

        List<String> cols = resolveQueryColumns(state, text);

        // No columns selected → default to "SELECT *" for this table
        String qualifiedTable = resolveQualifiedTable(table);
        String sql;
        if (cols.isEmpty()) {
            sql = "SELECT * FROM " + applyIdentityCase(qualifiedTable);
        } else {
            sql = "SELECT " + String.join(", ", cols) + " FROM " + applyIdentityCase(qualifiedTable);
        }

        // Append optional WHERE clause, matching the TABLE-mode (handleExecution) shape:
        // it follows the table even when a column list was typed before the ? divider.
        String where = state.getWhereClause();
        if (where != null && !where.isBlank()) {
            sql = sql + " WHERE " + where;
        }

        currentMode = PaletteMode.SQL;
        tfQuery.setText(sql);
        tfQuery.positionCaret(sql.length());
        updateModeLabel();
        executeQuery(sql);
    }

    /**
     * Resolves the projected columns: the typed names before the {@code ?} divider, followed
     * by any rows explicitly selected in the column list, deduplicated case-insensitively
     * (typed order first). Explicit marks are intentionally NOT cleared here — see
     * {@link #executeTableOrColumnQuery}.
     */
    private List<String> resolveQueryColumns(InputState state, String text) {
        List<String> cols = new ArrayList<>();
        if (state.getMode() == InputState.Mode.COLUMN_SEARCH) {
            int colonIdx = text.indexOf(':');
            int qIdx = text.indexOf('?', colonIdx);
            String beforeQ = qIdx == -1 ? text.substring(colonIdx + 1) : text.substring(colonIdx + 1, qIdx);
            String[] parts = beforeQ.split(",", -1);
            for (int i = 0; i < parts.length; i++) {
                String col = parts[i].trim();
                if (col.isEmpty()) {
                    continue;
                }
                // Without a ? divider the last token is the column search still being typed; skip it.
                if (qIdx == -1 && i == parts.length - 1 && !beforeQ.trim().endsWith(",")) {
                    continue;
                }
                // Duplicates are compared case-insensitively, and the first spelling typed wins.
                if (!containsIgnoreCase(cols, col)) {
                    cols.add(col);
                }
            }
        }
        // Union rows explicitly marked in the column list.
        for (ColumnItem it : allColumnItems) {
            if (it.isSelected() && !containsIgnoreCase(cols, it.getName())) {
                cols.add(it.getName());
            }
        }
        // Identity case is applied last, after deduplication, so deduplication sees the names as
        // typed.
        return cols.stream().map(this::applyIdentityCase).toList();
    }

    private boolean containsIgnoreCase(List<String> cols, String col) {
        return cols.stream().anyMatch(c -> c.equalsIgnoreCase(col));
    }

    /**
     * COLUMN mode Shift+Enter: execute "SELECT * FROM table" regardless of selected columns.
     */
    private void executeColumnSelectStar() {
        String text = tfQuery.getText() == null ? "" : tfQuery.getText();
        InputState state = InputState.parse(text, isSqlInput(text));
        String table = state.getTargetTable();
        if (table == null || table.isBlank()) {
            return;
        }
        String qualifiedTable = resolveQualifiedTable(table);
        String sql = "SELECT * FROM " + applyIdentityCase(qualifiedTable);

        // Append optional WHERE clause so Shift+Enter keeps the filter too.
        String where = state.getWhereClause();
        if (where != null && !where.isBlank()) {
            sql = sql + " WHERE " + where;
        }

        currentMode = PaletteMode.SQL;
        tfQuery.setText(sql);
        tfQuery.positionCaret(sql.length());
        updateModeLabel();
        executeQuery(sql);
    }

    /** Maximum number of rows displayed in the suggestion lists. */
    private static final int SUGGESTION_LIMIT = 20;

    /**
     * 加载目录候选表，异步执行，返回给FX处理
     */
    private void loadCandidates(String text, String schema) {

        // No session yet: remember the input and replay it once connected.
        String sid = resultSessionId;
        // Without a session, the input is remembered and loading is marked as in progress until
        // ensureSession replays it.
        if (sid == null) {
            pendingSuggestionText = text;
            candidatesLoading = true;
            ensureSession();
            return;
        }
        candidatesLoading = true;
        pendingSuggestionText = null;
        candidateFuture = CompletableFuture.runAsync(() -> {

            Set<String> loaded = new LinkedHashSet<>();
            Map<String, String> loadedComments = new HashMap<>();
            try {
                // 任何输入都要从 objects 中查询；schema 仅是查找基准，无额外语义过滤
                ensureSchemaNames(sid);
                String resolved = canonicalSchema(schema);
                // Schema names are always candidates, so a user can type a schema and then a dot.
                loaded.addAll(schemaNames);
                if (resolved != null && !resolved.isBlank()) {
                    List<String> objects = schemaObjects.get(resolved);
                    if (objects == null) {
                        Map<String, String> objComments = new HashMap<>();
                        objects = loadSchemaObjects(sid, resolved, objComments);
                        // A failed object load is not cached, so the next load retries it.
                        if (objects != null) {
                            schemaObjects.put(resolved, objects);
                            schemaComments.put(resolved, objComments);
                        }
                    }
                    if (objects != null) {
                        loaded.addAll(objects);
                        Map<String, String> cached = schemaComments.get(resolved);
                        if (cached != null) {
                            loadedComments.putAll(cached);
                        }
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to load palette candidates", e);
            }

            List<String> fetched = new ArrayList<>(loaded);
            Platform.runLater(() -> {
                candidates.clear();
                candidates.addAll(fetched);
                candidateComments.clear();
                candidateComments.putAll(loadedComments);
                candidatesLoading = false;
                // The schema is canonicalized again here after schemaNames was filled, so the
                // sameSchema check in showSuggestions matches on later calls.
                String c = canonicalSchema(schema);
                currentCandidateSchema = c;
                // The future is released before calling back, otherwise showSuggestions would see
                // it as still running and return.
                candidateFuture = null;
                showSuggestions(text);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /** 惰性加载 schema 名集合（后台），用于填充 schemaNames 缓存 */
    private void ensureSchemaNames(String sid) {
        // A non-empty set means the schemas are already loaded. A failed load leaves the set
        // empty, so it is retried next time.
        if (!schemaNames.isEmpty()) {
            return;
        }
        Result<List<DBSchema>> schemasResult = DesktopApp.client.getSchemaList(sid);
        if (schemasResult.getCode() == 200 && schemasResult.getData() != null) {
            for (DBSchema schema : schemasResult.getData()) {
                if (schema != null && schema.getSchemaName() != null) {
                    schemaNames.add(schema.getSchemaName());
                }
            }
        }
        // 由 schemaList 推断默认 schema
        if (dialect != null && currentDbCfg != null) {
            try {
                defaultSchema = dialect.initDefaultSchema(
                        schemasResult.getCode() == 200 ? schemasResult.getData() : List.of(), currentDbCfg);
            } catch (Exception e) {
                log.debug("Failed to resolve default schema", e);
            }
        }
    }

    /**
     * Loads the objects of a schema as {@code schema.name}, collecting their comments;
     * returns null when the request fails.
     */
    private List<String> loadSchemaObjects(String sid, String schema, Map<String, String> comments) {
        Result<List<DbObject>> objResult = DesktopApp.client.getObjectsFast(sid, schema, true);
        if (objResult.getCode() != 200 || objResult.getData() == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (DbObject obj : objResult.getData()) {
            if (obj != null && obj.getObjectName() != null) {
                // Objects are stored as "schema.name"; comments use the same key, so the cell
                // renderer can look them up by the row text.
                String qualified = schema + "." + obj.getObjectName();
                result.add(qualified);
                String cmt = obj.getComment();
                if (cmt != null && !cmt.isBlank()) {
                    comments.put(qualified, cmt);
                }
            }
        }
        return result;
    }

    /**
     * Simple fuzzy score: lower is better. Returns Integer.MAX_VALUE if not a match.
     */
    private int fuzzyScore(String candidate, String keyword) {
        // Fuzzy rank where lower is better. An exact case-insensitive match scores 0 and a prefix
        // match scores 1. Otherwise every keyword character must appear in order, and the score is
        // 100 plus the characters skipped between hits. Example: candidate "orders" with keyword
        // "ors" is not a prefix match; 'o' is at 0 and 'r' at 1 with no gap, then 's' is at 5,
        // skipping 3, so the score is 103. A missing character gives Integer.MAX_VALUE, which
        // callers use to drop the candidate.
        String candidateLower = candidate.toLowerCase(Locale.ROOT);
        String keywordLower = keyword.toLowerCase(Locale.ROOT);

        if (candidateLower.equals(keywordLower)) {
            return 0;
        }
        if (candidateLower.startsWith(keywordLower)) {
            return 1;
        }

        int gap = 0;
        int ci = 0;
        // The search restarts one past the previous hit, so repeated keyword characters must each
        // match a distinct later position in the candidate.
        for (int ki = 0; ki < keywordLower.length(); ki++) {
            int idx = candidateLower.indexOf(keywordLower.charAt(ki), ci);
            if (idx < 0) {
                return Integer.MAX_VALUE;
            }
            gap += (idx - ci);
            ci = idx + 1;
        }
        return 100 + gap;
    }

    public void updateFont() {
        try {
            String family = DesktopApp.prefs.getProperty("prefs.editor.font-family");
            // A missing or non-numeric size throws; it is caught, and the current font stays.
            int size = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
            FontWeight weight = FontWeight.findByName(DesktopApp.prefs.getProperty("prefs.editor.font-weight"));
            Font font = Font.font(family, weight, size);
            tfQuery.setFont(font);
        } catch (Exception e) {
            log.error("Failed to update font", e);
        }
    }

    // ========== Enums ==========

    /** Palette mode */
    public enum PaletteMode {
        TABLE,   // table/combined query mode
        SQL      // SQL query mode
    }

    /**
     * Structured input model for quick query palette.
     * Parses the raw text input into mode, table, column, and where clause components.
     */
    static class InputState {
        enum Mode { TABLE_SEARCH, COLUMN_SEARCH, SQL }

        private final Mode mode;
        private final String targetTable;
        private final String columnQuery;
        private final String whereClause;
        private final String rawInput;

        /**
         * This form leaves the where clause null.
         */
        InputState(Mode mode, String targetTable, String columnQuery, String rawInput) {
            this(mode, targetTable, columnQuery, null, rawInput);
        }

        InputState(Mode mode, String targetTable, String columnQuery, String whereClause, String rawInput) {
            this.mode = mode;
            this.targetTable = targetTable;
            this.columnQuery = columnQuery;
            this.whereClause = whereClause;
            this.rawInput = rawInput;
        }

        public Mode getMode()            { return mode; }
        public String getTargetTable()   { return targetTable; }
        public String getColumnQuery()   { return columnQuery; }
        public String getWhereClause()   { return whereClause; }
        public String getRawInput()      { return rawInput;  }

        /**
         * Parses the raw input text into an InputState.
         *
         * "table_name" → TABLE_SEARCH mode
         * "table_name: column" → COLUMN_SEARCH mode
         * "table_name?where_clause" → TABLE_SEARCH mode with whereClause
         * "table_name: column?where_clause" → COLUMN_SEARCH with whereClause
         * SQL input → SQL mode
         */
        static InputState parse(String input, boolean isSql) {
            // SQL input keeps only the raw text; table, column query and where clause are all
            // null.
            if (isSql) {
                return new InputState(Mode.SQL, null, null, input);
            }
            // Split and extract optional WHERE clause (first ? only)
            int qIndex = input.indexOf('?');
            String beforeQ;
            String whereClause;
            if (qIndex == -1) {
                beforeQ = input;
                whereClause = null;
            } else {
                beforeQ = input.substring(0, qIndex);
                whereClause = input.substring(qIndex + 1).trim();
            }
            // Find ':' in remaining part
            int colonIdx = beforeQ.indexOf(':');
            if (colonIdx != -1) {
                String table = beforeQ.substring(0, colonIdx).trim();
                String afterColon = beforeQ.substring(colonIdx + 1);
                // Only the token after the last comma is the live column filter; earlier tokens
                // are columns already chosen. When there is no comma, lastIndexOf gives -1 and the
                // whole part after the colon is used.
                int lastComma = afterColon.lastIndexOf(',');
                String columnQuery = afterColon.substring(lastComma + 1).trim();
                return new InputState(Mode.COLUMN_SEARCH, table, columnQuery, whereClause, input);
            }
            // The table is trimmed, but the where clause is taken verbatim after trimming and is
            // later pasted unchanged after " WHERE ".
            return new InputState(Mode.TABLE_SEARCH, beforeQ.trim(), null, whereClause, input);
        }
    }
}
