/*
 * Shows a self-refreshing tree of database lock objects, each with child rows for the threads
 * holding or waiting on it, beside a timeline bar that spans the last three minutes. The
 * constructor opens a session in the background, loads the FXML layout with this object as
 * controller, and schedules pollSnapshot on a private daemon thread at the spinner's interval.
 * Each poll runs the dialect's lock snapshot query, parses the rows into one SnapshotLock per
 * object, and hands them to applySnapshot on the FX thread. applySnapshot updates the per-object
 * timelines, trims and drops old ones, and rebuilds the tree through refreshRows. The schema list
 * is fetched on the first poll that has a session; it drives the schema filter, whose selection is
 * saved through getState and setState.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbData;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.web.base.JdbcAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.PopOver;
import org.controlsfx.control.textfield.CustomTextField;

@Slf4j
public class LocksView extends VBox implements Recoverable {

    /**
     * Bounds and default, in seconds, for the delay between polls; reschedulePolling uses the
     * default when the spinner has no value.
     */
    private static final int REFRESH_INTERVAL_DEFAULT = 5;
    private static final int REFRESH_INTERVAL_MIN = 1;
    private static final int REFRESH_INTERVAL_MAX = 10;
    /**
     * Span of every timeline (180000 ms); trim drops fragments that end before now minus this, and
     * drawTimeline maps the span onto the canvas width.
     */
    private static final long WINDOW_MS = 3 * 60 * 1000L;
    /**
     * A timeline that has been idle for longer than this (30000 ms) is removed by cleanup.
     */
    private static final long IDLE_KEEP_MS = 30 * 1000L;
    /**
     * The same error message is not reported again within this many milliseconds.
     */
    private static final long ERROR_REPORT_INTERVAL_MS = 5_000L;

    private static final Color LOCKED_COLOR = Color.web("#4C6FFF");
    private static final Color CONTESTED_COLOR = Color.web("#FF8C42");
    private static final Color IDLE_COLOR = Color.web("#C7CEDB");
    /**
     * Captures the text inside each [...] pair, so "[dbo].[Orders]" yields "dbo" and then
     * "Orders"; extractSchemaName uses it.
     */
    private static final Pattern BRACKET_IDENTIFIER = Pattern.compile("\\[([^\\]]+)]");

    private final JdbcAdapter dialect;
    /**
     * Holds one option per schema name from the server; the list view shows the filtered wrapper,
     * whose predicate applySchemaFilterText replaces, and select-all acts only on the filtered
     * entries.
     */
    private final ObservableList<SchemaOption> schemaOptions = FXCollections.observableArrayList();
    private final FilteredList<SchemaOption> filteredSchemaOptions = new FilteredList<>(schemaOptions, option -> true);

    @FXML
    private CustomTextField tfSchemaFilter;
    @FXML
    private CheckBox cbSelectAllSchemas;
    @FXML
    private ListView<SchemaOption> lvSchemas;
    @FXML
    private TreeView<LockRowView> trvLocks;
    @FXML
    private Label lbSummary;
    @FXML
    private Spinner<Integer> spRefresh;

    /**
     * Keyed by object name; applySnapshot, cleanup and refreshRows read and change it, and all of
     * them are reached through Platform.runLater or FX listeners.
     */
    private final Map<String, ObjectTimeline> timelines = new HashMap<>();
    /**
     * Normalized, upper-cased names of the checked schemas, rebuilt by syncSelectedSchemas and
     * tested by matchesSchemaFilter.
     */
    private final Set<String> selectedSchemas = new LinkedHashSet<>();
    /**
     * Set once in ensureSchemaFilterLoaded before the schema fetch; these schemas start unchecked
     * unless a saved selection restores them.
     */
    private volatile Set<String> builtinSchemas = Set.of();
    private final ScheduledExecutorService scheduler;
    /**
     * Set while a snapshot query is in flight, so a scheduler tick that fires during a slow query
     * is skipped instead of starting a second query.
     */
    private final AtomicBoolean querying = new AtomicBoolean(false);
    /**
     * schemaLoading stops concurrent schema fetches; schemaLoaded ends further fetches and turns
     * on filtering, and it is set even when the fetch fails.
     */
    private final AtomicBoolean schemaLoading = new AtomicBoolean(false);
    private final AtomicBoolean schemaLoaded = new AtomicBoolean(false);
    private volatile ScheduledFuture<?> pollTask;
    private final SimpleBooleanProperty busyProperty = new SimpleBooleanProperty(false);
    /**
     * Last reported error and when it was reported, used by reportError to suppress repeats.
     */
    private volatile long lastErrorTime = 0L;
    private volatile String lastErrorMessage = null;
    /**
     * Null until connect returns code 200 and set back to null by close; pollSnapshot does nothing
     * while it is null.
     */
    private volatile String sessionId;
    /**
     * Raised around checkbox changes made by code so that the select-all and per-option listeners
     * ignore them and do not trigger each other in a loop.
     */
    private volatile boolean updatingSchemaFilterUi = false;
    /**
     * Saved state from setState; its schema list seeds the first selection when the schema list
     * arrives, and getState writes the current selection into it.
     */
    private Recoverable.LocksState locksState;
    private BreakableFuture<Result<DbData>> future;

    /**
     * The connect call runs on the shared pool while busy is shown; a non-200 reply throws
     * ValidationException, which reaches whenComplete wrapped as the cause of a
     * CompletionException, so the cause's message is shown first. Polling starts at once, but
     * pollSnapshot returns early until sessionId is set, so the first ticks do nothing.
     */
    public LocksView(DbCfg cfg, JdbcAdapter dialect) {
        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            var r = DesktopApp.client.connect(cfg);
            if (r.getCode() != 200) throw new ValidationException(r.getMsg());
            sessionId = r.getData();
        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, ex) -> {
            busyProperty.set(false);
            if (ex != null) {
                log.error("Failed to create session", ex);
                String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, msg)));
            }
        });
        this.dialect = dialect;
        // One daemon thread per view, named with the identity hash in hex, so a view that is never
        // closed does not keep the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "locks-view-" + Integer.toHexString(System.identityHashCode(this)));
            t.setDaemon(true);
            return t;
        });
        // The root and controller are both this object, so initialize runs inside load() and the
        // @FXML fields are filled before startPolling reads spRefresh; an IOException here is only
        // logged.
        var loader = new FXMLLoader(this.getClass().getResource("locks-view.fxml"), ResourceBundleHolder.bundle);
        loader.setController(this);
        loader.setRoot(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
        startPolling();
    }

    /**
     * Wires the controls: filter text, select-all, checkbox list cells bound to each option's
     * selectedProperty, the refresh spinner and the lock tree.
     */
    @FXML
    private void initialize() {
        UIUtil.setupClearButtonField(tfSchemaFilter);
        tfSchemaFilter.textProperty().addListener((observable, oldValue, newValue) -> applySchemaFilterText(newValue));
        cbSelectAllSchemas.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (updatingSchemaFilterUi) return;
            selectAllSchemas(newValue);
        });
        lvSchemas.setItems(filteredSchemaOptions);
        // The converter is used only to label cells with the schema name; fromString returns null.
        lvSchemas.setCellFactory(CheckBoxListCell.forListView(SchemaOption::selectedProperty, new StringConverter<>() {
            @Override
            public String toString(SchemaOption object) {
                return object == null ? "" : object.name();
            }

            @Override
            public SchemaOption fromString(String string) {
                return null;
            }
        }));
        // The spinner accepts 1 to 10 seconds, starting at 5, and is not editable, so only its
        // arrow buttons change it; each change reschedules polling.
        spRefresh.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(REFRESH_INTERVAL_MIN, REFRESH_INTERVAL_MAX, REFRESH_INTERVAL_DEFAULT));
        spRefresh.setEditable(false);
        spRefresh.setPrefWidth(80);
        spRefresh.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (Objects.equals(oldValue, newValue) || newValue == null) return;
            reschedulePolling();
        });
        // The root is hidden, so top-level items are object rows; refreshRows replaces the root on
        // every rebuild.
        trvLocks.setShowRoot(false);
        trvLocks.setCellFactory(tv -> new LockTreeCell());
        trvLocks.setRoot(new TreeItem<>());
        // A double click opens the detail dialog only for thread rows; object rows and empty space
        // are ignored.
        trvLocks.setOnMouseClicked(event -> {
            if (event.getClickCount() < 2) return;
            TreeItem<LockRowView> selected = trvLocks.getSelectionModel().getSelectedItem();
            if (selected == null || selected.getValue() == null) return;
            LockRowView row = selected.getValue();
            if (row.rowType() == LockRowType.THREAD) showThreadDetail(row);
        });
    }

    private void startPolling() {
        reschedulePolling();
    }

    /**
     * Cancels the previous task without interrupting a poll that is running, then schedules again
     * with zero initial delay so a new interval takes effect at once. With a fixed delay the next
     * tick comes refreshSeconds after pollSnapshot returns, and pollSnapshot returns as soon as it
     * has launched its async query.
     */
    private void reschedulePolling() {
        ScheduledFuture<?> current = pollTask;
        if (current != null) current.cancel(false);
        int refreshSeconds = spRefresh.getValue() == null ? REFRESH_INTERVAL_DEFAULT : spRefresh.getValue();
        pollTask = scheduler.scheduleWithFixedDelay(this::pollSnapshot, 0, refreshSeconds, TimeUnit.SECONDS);
    }

    public ReadOnlyBooleanProperty busyProperty() {
        return busyProperty;
    }

    /**
     * Runs on the scheduler thread. It returns early when there is no dialect, lock monitoring is
     * unsupported, there is no session, or there is no snapshot SQL. Schema loading is triggered
     * on every tick but does work only until it has started once successfully.
     */
    private void pollSnapshot() {
        if (dialect == null || !dialect.supportLockMonitoring()) return;
        if (sessionId == null) return;
        ensureSchemaFilterLoaded(sessionId, dialect);
        var snapshot = dialect.getLockSnapshotSql();
        if (snapshot == null) return;
        // compareAndSet lets only one query be outstanding; the flag is cleared in whenComplete
        // whatever the outcome.
        if (!querying.compareAndSet(false, true)) return;
        busyProperty.set(true);
        future = BreakableFuture.applyInterruptibleAsync(
            () -> DesktopApp.client.execute(sessionId, snapshot),
            ThreadPoolUtil.EXECUTOR);
        // Flags are cleared first so any outcome allows the next poll; an exception, a null result
        // and a non-200 code each go to reportError and leave the timelines unchanged.
        future.whenComplete((r, ex) -> {
            querying.set(false);
            busyProperty.set(false);
            if (ex != null) {
                log.error("Failed to fetch lock snapshot", ex);
                reportError(ex.getMessage());
                return;
            }
            if (r == null) {
                reportError(ResourceBundleHolder.tr("Locks.error"));
                return;
            }
            if (r.getCode() != 200) {
                reportError(r.getMsg());
                return;
            }
            DbData data = r.getData();
            // Parsing runs on the worker thread and applying runs on the FX thread, with one
            // timestamp taken here so every object in this snapshot shares the same now.
            try {
                Map<String, SnapshotLock> snapshotRows = parseSnapshot(data);
                long now = System.currentTimeMillis();
                Platform.runLater(() -> applySnapshot(snapshotRows, now));
            } finally {
                if (data != null && data.getRsId() != null && !data.getRsId().isBlank()) {
                    DesktopApp.client.closeResultSet(sessionId, data.getRsId());
                }
            }
        });
    }

    /**
     * Blank messages become the localized default. An identical message within 5000 ms is dropped:
     * the same error at 0 and 3000 ms is reported once and again at 6000 ms, while a different
     * message is reported at once. Reports are fired as TIP events on the FX thread.
     */
    private void reportError(String message) {
        String normalized = message == null || message.isBlank() ? ResourceBundleHolder.tr("Locks.error") : message;
        long now = System.currentTimeMillis();
        if (Objects.equals(lastErrorMessage, normalized) && now - lastErrorTime < ERROR_REPORT_INTERVAL_MS) return;
        lastErrorMessage = normalized;
        lastErrorTime = now;
        Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.TIP, normalized)));
    }

    /**
     * Expects columns 0 object name, 1 type, 2 lock mode, 3 holder ids and 4 waiter ids as comma
     * lists, and optional 5 and 6 with holder and waiter details. Rows with fewer than five
     * columns or a blank name are skipped. Rows for the same object are combined by
     * SnapshotLock::merge, so two rows for T1 with modes X and S give mode "X / S" and the union
     * of their holders.
     */
    private Map<String, SnapshotLock> parseSnapshot(DbData data) {
        Map<String, SnapshotLock> result = new HashMap<>();
        if (data == null || data.getRows() == null) return result;
        for (DbData.Row row : data.getRows()) {
            if (row == null || row.size() < 5) continue;
            String objectName = asText(row.get(0));
            if (objectName == null || objectName.isBlank()) continue;
            String objectType = asText(row.get(1));
            String lockMode = asText(row.get(2));
            List<String> holders = splitCsv(asText(row.get(3)));
            List<String> waiters = splitCsv(asText(row.get(4)));
            Map<String, ThreadSnapshot> holderSnapshots = parseThreadDetails(row.size() > 5 ? asText(row.get(5)) : null);
            Map<String, ThreadSnapshot> waiterSnapshots = parseThreadDetails(row.size() > 6 ? asText(row.get(6)) : null);
            result.merge(objectName,
                new SnapshotLock(objectName, objectType, lockMode, holders, waiters,
                    mergeThreadDetails(holders, waiters, holderSnapshots, waiterSnapshots)),
                SnapshotLock::merge);
        }
        return result;
    }

    private String asText(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Splits on commas with any surrounding whitespace, drops empty items and removes duplicates
     * while keeping first-seen order: " 12, 7 ,12,," gives [12, 7].
     */
    private List<String> splitCsv(String value) {
        if (value == null || value.isBlank()) return List.of();
        return Arrays.stream(value.split("\\s*,\\s*")).map(String::trim)
            .filter(item -> !item.isEmpty()).distinct().toList();
    }

    // Comma-separated entries of the form threadId|durationMs|query
    private Map<String, ThreadSnapshot> parseThreadDetails(String value) {
        Map<String, ThreadSnapshot> result = new HashMap<>();
        if (value == null || value.isBlank()) return result;
        for (String segment : value.split("\\s*,\\s*")) {
            if (segment.isBlank()) continue;
            String[] parts = segment.split("\\|", 3);
            String threadId = parts[0].trim();
            if (threadId.isBlank()) continue;
            long duration = parts.length > 1 && !parts[1].isBlank() ? parseMillis(parts[1].trim()) : 0L;
            String query = parts.length > 2 ? parts[2].trim() : "";
            result.put(threadId, new ThreadSnapshot(threadId, duration, query));
        }
        return result;
    }

    /**
     * Text that is not a number gives 0, which createThreadRow treats as an unknown duration.
     */
    private long parseMillis(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Waiter details are added after holder details, so they win for an id listed in both. Every
     * holder and waiter without details then gets a placeholder with duration 0 and an empty
     * query, so later lookups by id always find an entry.
     */
    private Map<String, ThreadSnapshot> mergeThreadDetails(List<String> holders, List<String> waiters,
                                                           Map<String, ThreadSnapshot> holderSnapshots,
                                                           Map<String, ThreadSnapshot> waiterSnapshots) {
        Map<String, ThreadSnapshot> result = new HashMap<>();
        result.putAll(holderSnapshots);
        result.putAll(waiterSnapshots);
        for (String holder : holders) result.putIfAbsent(holder, new ThreadSnapshot(holder, 0L, ""));
        for (String waiter : waiters) result.putIfAbsent(waiter, new ThreadSnapshot(waiter, 0L, ""));
        return result;
    }

    /**
     * Each object in the snapshot is upserted; every tracked timeline not in the snapshot is
     * marked idle; then old fragments and stale idle timelines are removed and the tree is
     * rebuilt.
     */
    private void applySnapshot(Map<String, SnapshotLock> snapshotRows, long now) {
        Set<String> activeObjects = new LinkedHashSet<>(snapshotRows.keySet());
        for (SnapshotLock snapshot : snapshotRows.values()) upsertActiveLock(snapshot, now);
        for (ObjectTimeline timeline : timelines.values()) {
            if (activeObjects.contains(timeline.objectName)) continue;
            markIdle(timeline, now);
        }
        cleanup(now);
        refreshRows(now);
    }

    /**
     * The state is CONTESTED when any waiter exists and LOCKED otherwise. A new timeline gets a
     * zero-length fragment at now. On a state change the last fragment is closed at now and a new
     * one opens; activeStartMs resets only when leaving IDLE, so a switch from LOCKED to CONTESTED
     * keeps counting from the first lock. For example, LOCKED at 0 and 5000 and CONTESTED at 10000
     * give fragments 0–10000 and 10000–10000, with a duration of 10000.
     */
    private void upsertActiveLock(SnapshotLock snapshot, long now) {
        ObjectTimeline timeline = timelines.computeIfAbsent(snapshot.objectName(), ObjectTimeline::new);
        LockState targetState = snapshot.waiters().isEmpty() ? LockState.LOCKED : LockState.CONTESTED;
        if (timeline.fragments.isEmpty()) {
            timeline.activeStartMs = now;
            timeline.fragments.add(new FragmentView(targetState, now, now, snapshot.lockMode(), snapshot.holders(), snapshot.waiters()));
            timeline.state = targetState;
        } else {
            if (timeline.state != targetState) {
                timeline.fragments.getLast().endMs = now;
                timeline.fragments.add(new FragmentView(targetState, now, now, snapshot.lockMode(), snapshot.holders(), snapshot.waiters()));
                if (timeline.state == LockState.IDLE) timeline.activeStartMs = now;
                timeline.state = targetState;
            } else {
                // Same state as before: the open fragment is stretched to now and takes the latest
                // mode, holders and waiters.
                FragmentView current = timeline.fragments.getLast();
                current.endMs = now;
                current.lockMode = snapshot.lockMode();
                current.holders = snapshot.holders();
                current.waiters = snapshot.waiters();
            }
        }
        // Fallback so the duration is not measured from an unset start of zero.
        if (timeline.activeStartMs <= 0) timeline.activeStartMs = now;
        timeline.lastLockDurationMs = Math.max(0L, now - timeline.activeStartMs);
        // Zero means not idle; cleanup counts idle time only when this is positive.
        timeline.idleSinceMs = 0L;
        timeline.objectType = snapshot.objectType();
        timeline.lockMode = snapshot.lockMode();
        timeline.holders = snapshot.holders();
        timeline.waiters = snapshot.waiters();
        timeline.threadDetails = new HashMap<>(snapshot.threadDetails());
        timeline.lastSeenMs = now;
    }

    /**
     * A timeline with no fragments left is not touched. One that is already idle just stretches
     * its idle fragment. Otherwise the length of the active period is frozen into
     * lastLockDurationMs, the active fragment is closed, and an IDLE fragment opens that keeps the
     * last lock mode but has no holders, waiters or details.
     */
    private void markIdle(ObjectTimeline timeline, long now) {
        if (timeline.fragments.isEmpty()) return;
        if (timeline.state == LockState.IDLE) {
            timeline.fragments.getLast().endMs = now;
            timeline.lastSeenMs = now;
            return;
        }
        timeline.lastLockDurationMs = timeline.activeStartMs > 0 ? Math.max(0L, now - timeline.activeStartMs) : timeline.lastLockDurationMs;
        timeline.state = LockState.IDLE;
        timeline.idleSinceMs = now;
        timeline.fragments.getLast().endMs = now;
        timeline.fragments.add(new FragmentView(LockState.IDLE, now, now, timeline.lockMode, List.of(), List.of()));
        timeline.holders = List.of();
        timeline.waiters = List.of();
        timeline.threadDetails = Map.of();
        timeline.lastSeenMs = now;
    }

    /**
     * Trims every timeline to the window, then removes those idle for more than IDLE_KEEP_MS; one
     * idle since 100000 ms is removed by the first snapshot applied after 130000 ms. Timelines
     * never marked idle have idleSinceMs 0 and are kept.
     */
    private void cleanup(long now) {
        long windowStart = now - WINDOW_MS;
        Iterator<Map.Entry<String, ObjectTimeline>> iterator = timelines.entrySet().iterator();
        while (iterator.hasNext()) {
            ObjectTimeline timeline = iterator.next().getValue();
            timeline.trim(windowStart);
            boolean staleIdle = timeline.state == LockState.IDLE && timeline.idleSinceMs > 0 && now - timeline.idleSinceMs > IDLE_KEEP_MS;
            if (staleIdle) iterator.remove();
        }
    }

    /**
     * Keeps timelines that pass the schema filter and sorts them by current duration, longest
     * first, then by name. The whole tree is rebuilt each time, with one expanded object item per
     * timeline and its thread rows as children. The summary sums holder and waiter counts over the
     * shown objects, so a thread holding two objects is counted twice.
     */
    private void refreshRows(long now) {
        long windowStart = now - WINDOW_MS;
        List<ObjectTimeline> rows = timelines.values().stream()
            .filter(timeline -> matchesSchemaFilter(timeline.objectName))
            .sorted(Comparator.comparingLong((ObjectTimeline timeline) -> timeline.currentDuration(now)).reversed()
                .thenComparing(timeline -> timeline.objectName))
            .toList();
        int holderCount = 0;
        int waiterCount = 0;
        TreeItem<LockRowView> root = new TreeItem<>();
        root.setExpanded(true);
        for (ObjectTimeline timeline : rows) {
            LockRowView row = timeline.toView(now, windowStart);
            holderCount += row.holders().size();
            waiterCount += row.waiters().size();
            TreeItem<LockRowView> objectItem = new TreeItem<>(row);
            objectItem.setExpanded(true);
            for (LockRowView threadRow : toThreadRows(row, now)) {
                objectItem.getChildren().add(new TreeItem<>(threadRow));
            }
            root.getChildren().add(objectItem);
        }
        trvLocks.setRoot(root);
        lbSummary.setText(ResourceBundleHolder.tr("Locks.state.locked") + ": " + holderCount + "    " + ResourceBundleHolder.tr("Locks.state.contested") + ": " + waiterCount);
    }

    /**
     * One LOCKED row per holder and one CONTESTED row per waiter, sorted by display text "  -
     * thread-<id>", which is string order, so thread-10 comes before thread-9.
     */
    private List<LockRowView> toThreadRows(LockRowView objectRow, long now) {
        List<LockRowView> result = new ArrayList<>();
        for (String holder : objectRow.holders()) result.add(createThreadRow(objectRow, holder, LockState.LOCKED, now));
        for (String waiter : objectRow.waiters()) result.add(createThreadRow(objectRow, waiter, LockState.CONTESTED, now));
        result.sort(Comparator.comparing(LockRowView::displayName));
        return result;
    }

    /**
     * Uses the thread's own duration when it is positive and the object's lock duration otherwise.
     * Fragments are recoloured for this thread by copyForThread, so its bar shows when it held,
     * waited or was absent. The thread is the only holder or the only waiter of its row.
     */
    private LockRowView createThreadRow(LockRowView objectRow, String thread, LockState state, long now) {
        ThreadSnapshot threadSnapshot = objectRow.threadDetails().getOrDefault(thread, new ThreadSnapshot(thread, 0L, ""));
        List<FragmentView> fragments = objectRow.fragments().stream().map(view -> view.copyForThread(thread)).toList();
        long duration = threadSnapshot.durationMs() > 0 ? threadSnapshot.durationMs() : objectRow.lockDurationMs();
        String query = threadSnapshot.query() == null ? "" : threadSnapshot.query();
        return new LockRowView(objectRow.objectName(), "  - thread-" + thread, objectRow.objectType(), state,
            duration, objectRow.windowStartMs(), fragments,
            state == LockState.LOCKED ? List.of(thread) : List.of(),
            state == LockState.CONTESTED ? List.of(thread) : List.of(),
            objectRow.lockMode(), LockRowType.THREAD, thread, query, objectRow.threadDetails());
    }

    /**
     * Negative input is clamped to 0. Under an hour the format is mm:ss and otherwise hh:mm:ss:
     * 65000 ms gives "01:05" and 3725000 ms gives "01:02:05". Locale.ROOT keeps ASCII digits.
     */
    private String formatDuration(long durationMs) {
        long totalSeconds = Math.max(0L, durationMs) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0) return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    /**
     * Modal dialog that blocks until closed. Each localized label is a format string filled with
     * one value, and a blank query is shown as "-".
     */
    private void showThreadDetail(LockRowView row) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(ResourceBundleHolder.tr("Locks.object"));
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        VBox content = new VBox(8);
        content.setPadding(new Insets(12));
        content.getChildren().add(new Label(ResourceBundleHolder.tr("Locks.hover.object").formatted(row.objectName())));
        content.getChildren().add(new Label(ResourceBundleHolder.tr("Locks.hover.type").formatted(row.objectType())));
        content.getChildren().add(new Label(ResourceBundleHolder.tr("Locks.hover.state").formatted(row.stateLabel())));
        content.getChildren().add(new Label(ResourceBundleHolder.tr("Locks.hover.mode").formatted(row.lockMode())));
        content.getChildren().add(new Label(ResourceBundleHolder.tr("Locks.duration") + ": " + formatDuration(row.lockDurationMs())));
        content.getChildren().add(new Label("thread-" + row.threadId()));
        TextArea queryArea = new TextArea(row.queryText().isBlank() ? "-" : row.queryText());
        queryArea.setWrapText(true);
        queryArea.setEditable(false);
        queryArea.setPrefRowCount(4);
        content.getChildren().add(queryArea);
        dialog.getDialogPane().setContent(content);
        dialog.showAndWait();
    }

    /**
     * The in-flight query is cancelled with interruption only while busy. Then the poll task is
     * cancelled and the scheduler is shut down, and sessionId is cleared before disconnecting so a
     * poll that reads it afterwards returns early. The method returns true.
     */
    public boolean close() {
        if (future != null && busyProperty.get()) future.cancel(true);
        ScheduledFuture<?> currentTask = pollTask;
        if (currentTask != null) currentTask.cancel(true);
        scheduler.shutdownNow();
        String sid = sessionId;
        sessionId = null;
        if (sid != null && !sid.isBlank()) DesktopApp.client.disconnect(sid, true, null);
        return true;
    }

    /**
     * Creates the LocksState on first use, tagged with this class's simple name, and writes into
     * it the names of the schemas checked at call time, as listed rather than normalized.
     */
    @Override
    public State getState() {
        if (locksState == null) {
            locksState = new LocksState();
            locksState.setTypeName(this.getClass().getSimpleName());
        }
        List<String> selected = schemaOptions.stream()
            .filter(option -> option.selectedProperty().get())
            .map(SchemaOption::name)
            .toList();
        locksState.setSelectedSchemas(selected);
        return locksState;
    }

    /**
     * Only a LocksState is kept; other state types are ignored. It must arrive before the schema
     * list is applied to influence the first selection.
     */
    @Override
    public void setState(State state) {
        if (state instanceof LocksState locksState) this.locksState = locksState;
    }

    /**
     * Starts at most one fetch at a time and none once loaded. On any failure schemaLoaded is
     * still set without options, so matchesSchemaFilter then lets every row through; on success
     * the names are made non-blank and distinct and then applied on the FX thread.
     */
    private void ensureSchemaFilterLoaded(String sessionId, JdbcAdapter dialect) {
        if (schemaLoaded.get() || !schemaLoading.compareAndSet(false, true)) return;
        builtinSchemas = getBuiltinSchemas(dialect);
        CompletableFuture.supplyAsync(() -> DesktopApp.client.getSchemaList(sessionId), ThreadPoolUtil.EXECUTOR)
            .whenComplete((result, ex) -> {
                schemaLoading.set(false);
                if (ex != null || result == null || result.getCode() != 200 || result.getData() == null) {
                    schemaLoaded.set(true);
                    Platform.runLater(() -> refreshRows(System.currentTimeMillis()));
                    return;
                }
                List<String> schemaNames = result.getData().stream()
                    .map(dto -> dto == null ? null : dto.getSchemaName())
                    .filter(name -> name != null && !name.isBlank())
                    .distinct()
                    .toList();
                Platform.runLater(() -> applySchemaOptions(schemaNames));
            });
    }

    /**
     * A case-insensitive substring filter where a blank keyword shows all options; the select-all
     * box is then recomputed for the visible options only.
     */
    private void applySchemaFilterText(String keyword) {
        String normalized = keyword == null ? "" : keyword.trim().toUpperCase(Locale.ROOT);
        filteredSchemaOptions.setPredicate(option -> normalized.isBlank() || option.name().toUpperCase(Locale.ROOT).contains(normalized));
        updateSelectAllState();
    }

    /**
     * Names are normalized first, and the saved selection is compared as given, so it must already
     * be normalized. Saved names that still exist are restored; if none survive, every non-builtin
     * schema is chosen. With schemas [app, SYS, hr] and SYS builtin, saved {HR, OLD} gives {HR},
     * and saved {OLD} gives {APP, HR}.
     */
    static Set<String> resolveInitialSchemaSelection(List<String> allSchemas, Set<String> savedSelection, Set<String> builtinSchemas) {
        Set<String> schemaSet = allSchemas.stream()
            .filter(Objects::nonNull)
            .filter(name -> !name.isBlank())
            .map(LocksView::normalizeSchema)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        if (!savedSelection.isEmpty()) {
            Set<String> restored = savedSelection.stream().filter(schemaSet::contains).collect(Collectors.toCollection(LinkedHashSet::new));
            if (!restored.isEmpty()) return restored;
        }
        return schemaSet.stream().filter(name -> !builtinSchemas.contains(name)).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Options are rebuilt with the suppress flag raised so setup does not fire their listeners.
     * Each option gets a listener that resyncs the selection, rebuilds the tree and updates
     * select-all. Setting schemaLoaded here is what turns filtering on, and the final refresh runs
     * after the flag is lowered.
     */
    private void applySchemaOptions(List<String> schemaNames) {
        updatingSchemaFilterUi = true;
        try {
            Set<String> initialSelected = resolveInitialSchemaSelection(schemaNames,
                locksState == null || locksState.getSelectedSchemas() == null ? Set.of() :
                    locksState.getSelectedSchemas().stream()
                        .filter(name -> name != null && !name.isBlank())
                        .map(LocksView::normalizeSchema)
                        .collect(Collectors.toCollection(LinkedHashSet::new)),
                builtinSchemas);
            schemaOptions.clear();
            for (String schemaName : schemaNames) {
                boolean selected = initialSelected.contains(normalizeSchema(schemaName));
                SchemaOption option = new SchemaOption(schemaName, selected);
                option.selectedProperty().addListener((observable, oldValue, newValue) -> {
                    if (updatingSchemaFilterUi) return;
                    syncSelectedSchemas();
                    refreshRows(System.currentTimeMillis());
                    updateSelectAllState();
                });
                schemaOptions.add(option);
            }
            syncSelectedSchemas();
            schemaLoaded.set(true);
            updateSelectAllState();
        } finally {
            updatingSchemaFilterUi = false;
        }
        refreshRows(System.currentTimeMillis());
    }

    /**
     * Only options visible through the text filter change. Their listeners are suppressed, so the
     * selection is synced and the tree rebuilt once instead of once per option.
     */
    private void selectAllSchemas(boolean selected) {
        updatingSchemaFilterUi = true;
        try {
            for (SchemaOption option : filteredSchemaOptions) option.selectedProperty().set(selected);
        } finally {
            updatingSchemaFilterUi = false;
        }
        syncSelectedSchemas();
        refreshRows(System.currentTimeMillis());
        updateSelectAllState();
    }

    private void syncSelectedSchemas() {
        selectedSchemas.clear();
        schemaOptions.stream().filter(option -> option.selectedProperty().get())
            .map(SchemaOption::name).map(LocksView::normalizeSchema).forEach(selectedSchemas::add);
    }

    /**
     * With 3 visible options and 1 checked, the box is indeterminate and unchecked; it is checked
     * only when at least one option is visible and all visible options are checked. The flag keeps
     * its own listener from calling selectAllSchemas.
     */
    private void updateSelectAllState() {
        int total = filteredSchemaOptions.size();
        long selectedCount = filteredSchemaOptions.stream().filter(option -> option.selectedProperty().get()).count();
        updatingSchemaFilterUi = true;
        try {
            cbSelectAllSchemas.setIndeterminate(total > 0 && selectedCount > 0 && selectedCount < total);
            cbSelectAllSchemas.setSelected(total > 0 && selectedCount == total);
        } finally {
            updatingSchemaFilterUi = false;
        }
    }

    /**
     * Every row is shown until schemas are loaded or when none are known, and a name with no
     * detectable schema is always shown. Once schemas are loaded, clearing every checkbox hides
     * every row that has a schema.
     */
    private boolean matchesSchemaFilter(String objectName) {
        if (!schemaLoaded.get() || schemaOptions.isEmpty()) return true;
        String schemaName = extractSchemaName(objectName);
        if (schemaName == null || schemaName.isBlank()) return true;
        if (selectedSchemas.isEmpty()) return false;
        return selectedSchemas.contains(normalizeSchema(schemaName));
    }

    // Schema is the second-to-last bracketed identifier, or taken from a dotted name
    private String extractSchemaName(String objectName) {
        if (objectName == null || objectName.isBlank() || objectName.contains(":")) return null;
        var matcher = BRACKET_IDENTIFIER.matcher(objectName);
        List<String> identifiers = new ArrayList<>();
        while (matcher.find()) identifiers.add(matcher.group(1));
        if (!identifiers.isEmpty()) {
            return identifiers.size() >= 2 ? identifiers.get(identifiers.size() - 2) : identifiers.getFirst();
        }
        String[] parts = objectName.split("\\.");
        if (parts.length == 2) return parts[0];
        if (parts.length >= 3) return parts[1];
        return null;
    }

    /**
     * Peels nested quote layers repeatedly, trimming after each, then upper-cases: " [\"Hr\"] "
     * gives "HR". Null gives an empty string.
     */
    static String normalizeSchema(String schemaName) {
        if (schemaName == null) return "";
        String normalized = schemaName.trim();
        while (normalized.length() >= 2) {
            boolean doubleQuoted = normalized.startsWith("\"") && normalized.endsWith("\"");
            boolean backticked = normalized.startsWith("`") && normalized.endsWith("`");
            boolean bracketed = normalized.startsWith("[") && normalized.endsWith("]");
            if (!doubleQuoted && !backticked && !bracketed) break;
            normalized = normalized.substring(1, normalized.length() - 1).trim();
        }
        return normalized.toUpperCase(Locale.ROOT);
    }

    /**
     * Chosen by substrings of the adapter's lower-cased class name, tested in this order; an
     * unmatched name returns an empty set, so every schema starts checked.
     */
    private Set<String> getBuiltinSchemas(JdbcAdapter dialect) {
        String dialectName = dialect.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        if (dialectName.contains("oracle")) {
            return Set.of("SYS", "SYSTEM", "XDB", "MDSYS", "CTXSYS", "ORDSYS", "OLAPSYS", "WMSYS",
                "DBSNMP", "GSMADMIN_INTERNAL", "OUTLN", "AUDSYS", "APPQOSSYS", "OJVMSYS",
                "ANONYMOUS", "LBACSYS", "SYSBACKUP", "SYSDG", "SYSKM", "SYSRAC");
        }
        if (dialectName.contains("pg")) return Set.of("PG_CATALOG", "INFORMATION_SCHEMA", "PG_TOAST");
        if (dialectName.contains("mysql") || dialectName.contains("maria")) return Set.of("INFORMATION_SCHEMA", "MYSQL", "PERFORMANCE_SCHEMA", "SYS");
        if (dialectName.contains("mssql") || dialectName.contains("sqlserver")) return Set.of("SYS", "INFORMATION_SCHEMA");
        if (dialectName.contains("db2")) return Set.of("SYSIBM", "SYSCAT", "SYSSTAT", "SYSFUN", "SYSPROC", "SYSIBMADM", "SYSTOOLS", "NULLID", "SQLJ");
        return Set.of();
    }

    /**
     * Paints a faint idle tint, then one rounded bar per fragment placed by its offset into the
     * window. With width 400, a fragment starting 90000 ms after window start begins at x 200.
     * Bars are at least 1 px wide, so zero-length fragments still show, and bars starting past the
     * right edge are skipped.
     */
    private void drawTimeline(GraphicsContext gc, LockRowView row) {
        double width = gc.getCanvas().getWidth();
        double height = gc.getCanvas().getHeight();
        gc.clearRect(0, 0, width, height);
        gc.setFill(IDLE_COLOR.deriveColor(0, 1, 1, 0.15));
        gc.fillRect(0, 0, width, height);
        for (FragmentView fragment : row.fragments()) {
            double startRatio = (double) (fragment.startMs - row.windowStartMs()) / WINDOW_MS;
            double endRatio = (double) (fragment.endMs - row.windowStartMs()) / WINDOW_MS;
            double x = Math.max(0, startRatio * width);
            double w = Math.max(1, Math.min(width, endRatio * width) - x);
            if (x >= width) continue;
            Color color = switch (fragment.state) {
                case LOCKED -> LOCKED_COLOR;
                case CONTESTED -> CONTESTED_COLOR;
                case IDLE -> IDLE_COLOR;
            };
            gc.setFill(color);
            gc.fillRoundRect(x, 2, w, height - 4, 4, 4);
        }
    }

    /**
     * Localized text for a fragment's state, used in the hover popup.
     */
    private String stateLabel(LockState state) {
        return switch (state) {
            case LOCKED -> ResourceBundleHolder.tr("Locks.state.locked");
            case CONTESTED -> ResourceBundleHolder.tr("Locks.state.contested");
            case IDLE -> ResourceBundleHolder.tr("Locks.state.idle");
        };
    }

    /**
     * LOCKED means holders but no waiters, CONTESTED means at least one waiter, and IDLE means
     * absent from the latest snapshot.
     */
    private enum LockState { LOCKED, CONTESTED, IDLE }
    private enum LockRowType { OBJECT, THREAD }

    /**
     * durationMs 0 means the duration is unknown.
     */
    private record ThreadSnapshot(String threadId, long durationMs, String query) {
    }

    private record SnapshotLock(String objectName, String objectType, String lockMode,
                                List<String> holders, List<String> waiters,
                                Map<String, ThreadSnapshot> threadDetails) {
        /**
         * Holders and waiters are unioned in first-seen order, other thread details win on the
         * same id, and the first non-blank type is kept. Different modes are joined, so merging
         * rows with modes X, S and X in turn gives "X / S" and then "X / S / X".
         */
        private SnapshotLock merge(SnapshotLock other) {
            Set<String> mergedHolders = new LinkedHashSet<>(holders);
            mergedHolders.addAll(other.holders);
            Set<String> mergedWaiters = new LinkedHashSet<>(waiters);
            mergedWaiters.addAll(other.waiters);
            String mergedMode = Objects.equals(lockMode, other.lockMode) ? lockMode : lockMode + " / " + other.lockMode;
            String mergedType = objectType != null && !objectType.isBlank() ? objectType : other.objectType;
            Map<String, ThreadSnapshot> mergedThreads = new HashMap<>(threadDetails);
            mergedThreads.putAll(other.threadDetails);
            return new SnapshotLock(objectName, mergedType, mergedMode, List.copyOf(mergedHolders), List.copyOf(mergedWaiters), mergedThreads);
        }
    }

    /**
     * State for one locked object across polls. Fragments are kept in time order, each starting
     * where the previous one ended. activeStartMs marks the start of the current non-idle run,
     * idleSinceMs is 0 while active, and lastLockDurationMs holds the frozen length of the last
     * run while idle.
     */
    private static final class ObjectTimeline {
        private final String objectName;
        private final ArrayList<FragmentView> fragments = new ArrayList<>();
        private LockState state = LockState.IDLE;
        private String objectType = "";
        private String lockMode = "";
        private List<String> holders = List.of();
        private List<String> waiters = List.of();
        private Map<String, ThreadSnapshot> threadDetails = Map.of();
        private long activeStartMs = 0L;
        private long idleSinceMs = 0L;
        private long lastLockDurationMs = 0L;
        private long lastSeenMs = 0L;

        private ObjectTimeline(String objectName) {
            this.objectName = objectName;
        }

        /**
         * With window start 1000, fragments 0–500 and 800–1500 become a single fragment 1000–1500.
         */
        private void trim(long windowStart) {
            while (!fragments.isEmpty() && fragments.getFirst().endMs < windowStart) fragments.removeFirst();
            if (!fragments.isEmpty() && fragments.getFirst().startMs < windowStart) fragments.getFirst().startMs = windowStart;
        }

        /**
         * While idle this is the frozen length of the last run; otherwise it is the time since the
         * run began.
         */
        private long currentDuration(long now) {
            return state == LockState.IDLE ? lastLockDurationMs : Math.max(0L, now - activeStartMs);
        }

        /**
         * Fragments are copied so that the rows in cells are not changed when later polls stretch
         * the live fragments; object rows have a null thread id and an empty query.
         */
        private LockRowView toView(long now, long windowStart) {
            long duration = currentDuration(now);
            List<FragmentView> copies = fragments.stream().map(FragmentView::copy).toList();
            return new LockRowView(objectName, objectName, objectType, state, duration, windowStart, copies, holders, waiters,
                lockMode, LockRowType.OBJECT, null, "", threadDetails);
        }
    }

    /**
     * Mutable span of one state; endMs grows while snapshots keep reporting the same state. The
     * constructor copies the lists and turns nulls into empty values.
     */
    private static final class FragmentView {
        private LockState state;
        private long startMs;
        private long endMs;
        private String lockMode;
        private List<String> holders;
        private List<String> waiters;

        private FragmentView(LockState state, long startMs, long endMs, String lockMode, List<String> holders, List<String> waiters) {
            this.state = state;
            this.startMs = startMs;
            this.endMs = endMs;
            this.lockMode = lockMode == null ? "" : lockMode;
            this.holders = holders == null ? List.of() : new ArrayList<>(holders);
            this.waiters = waiters == null ? List.of() : new ArrayList<>(waiters);
        }

        private FragmentView copy() {
            return new FragmentView(state, startMs, endMs, lockMode, holders, waiters);
        }

        /**
         * A fragment is LOCKED for a thread that held the lock, CONTESTED for one that waited, and
         * IDLE otherwise, with lists narrowed to that thread.
         */
        private FragmentView copyForThread(String thread) {
            LockState threadState;
            if (holders.contains(thread)) threadState = LockState.LOCKED;
            else if (waiters.contains(thread)) threadState = LockState.CONTESTED;
            else threadState = LockState.IDLE;
            List<String> threadHolders = threadState == LockState.LOCKED ? List.of(thread) : List.of();
            List<String> threadWaiters = threadState == LockState.CONTESTED ? List.of(thread) : List.of();
            return new FragmentView(threadState, startMs, endMs, lockMode, threadHolders, threadWaiters);
        }
    }

    /**
     * Serves both object rows and thread rows; rowType tells them apart, and threadId and
     * queryText are filled only for thread rows.
     */
    private record LockRowView(String objectName, String displayName, String objectType, LockState state, long lockDurationMs,
                               long windowStartMs, List<FragmentView> fragments, List<String> holders,
                               List<String> waiters, String lockMode, LockRowType rowType, String threadId,
                               String queryText, Map<String, ThreadSnapshot> threadDetails) {
        private String stateLabel() {
            return switch (state) {
                case LOCKED -> ResourceBundleHolder.tr("Locks.state.locked");
                case CONTESTED -> ResourceBundleHolder.tr("Locks.state.contested");
                case IDLE -> ResourceBundleHolder.tr("Locks.state.idle");
            };
        }

        /**
         * Bounds are inclusive, so at a shared boundary the earlier fragment is returned; a time
         * outside every fragment gives null.
         */
        private FragmentView findFragment(long time) {
            for (FragmentView fragment : fragments) {
                if (fragment.startMs <= time && time <= fragment.endMs) return fragment;
            }
            return null;
        }
    }

    private static final class SchemaOption {
        private final String name;
        private final BooleanProperty selectedProperty = new SimpleBooleanProperty(false);

        private SchemaOption(String name, boolean selected) {
            this.name = name;
            selectedProperty.set(selected);
        }

        private String name() { return name; }
        private BooleanProperty selectedProperty() { return selectedProperty; }
    }

    /**
     * Graphic-only tree cell laying out name, state and duration labels next to a timeline canvas,
     * with a hover popup that describes the fragment under the pointer.
     */
    private final class LockTreeCell extends TreeCell<LockRowView> {
        private static final double WIDTH = 420;
        private static final double HEIGHT = 18;
        private final Label lbObject = new Label();
        private final Label lbState = new Label();
        private final Label lbDuration = new Label();
        private final Canvas canvas = new Canvas(WIDTH, HEIGHT);
        private final StackPane timelinePane = new StackPane(canvas);
        private final HBox rowBox = new HBox(10);
        private final PopOver popOver = new PopOver();
        private double lastMouseX = -1;
        private boolean mouseInside = false;

        private LockTreeCell() {
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setAlignment(Pos.CENTER_LEFT);
            lbObject.setMinWidth(320);
            lbObject.setPrefWidth(320);
            lbState.setMinWidth(110);
            lbState.setPrefWidth(110);
            lbDuration.setMinWidth(90);
            lbDuration.setPrefWidth(90);
            timelinePane.setPrefHeight(22);
            HBox.setHgrow(timelinePane, Priority.ALWAYS);
            // The canvas follows the pane's width minus 4 px at a fixed 18 px height, so
            // drawTimeline scales to the space available.
            canvas.widthProperty().bind(timelinePane.widthProperty().subtract(4));
            canvas.heightProperty().set(HEIGHT);
            rowBox.setAlignment(Pos.CENTER_LEFT);
            rowBox.getChildren().addAll(lbObject, lbState, lbDuration, timelinePane);

            popOver.setDetachable(false);
            popOver.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
            // Auto-hide is off, so the popup is hidden by hand on mouse exit and when the cell
            // becomes empty.
            popOver.setAutoHide(false);
            timelinePane.setOnMouseEntered(event -> mouseInside = true);
            timelinePane.setOnMouseExited(event -> {
                mouseInside = false;
                lastMouseX = -1;
                popOver.hide();
            });
            timelinePane.setOnMouseMoved(event -> {
                mouseInside = true;
                lastMouseX = event.getX();
                showHoverAt(getItem(), event.getX());
            });
        }

        /**
         * The tree is rebuilt on every poll and cells are reused, so a pointer that stays over the
         * bar gets its popup refreshed from lastMouseX for the new item.
         */
        @Override
        protected void updateItem(LockRowView item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setGraphic(null);
                popOver.hide();
                return;
            }
            lbObject.setText(item.displayName());
            lbState.setText(item.stateLabel());
            lbDuration.setText(formatDuration(item.lockDurationMs()));
            drawTimeline(canvas.getGraphicsContext2D(), item);
            setGraphic(rowBox);
            if (mouseInside && lastMouseX >= 0) showHoverAt(item, lastMouseX);
        }

        private VBox createHoverContent(LockRowView row, FragmentView fragment) {
            VBox box = new VBox(4);
            box.setPadding(new Insets(8));
            box.getChildren().add(new Label(ResourceBundleHolder.tr("Locks.hover.object").formatted(row.objectName())));
            box.getChildren().add(new Label(ResourceBundleHolder.tr("Locks.hover.type").formatted(row.objectType())));
            box.getChildren().add(new Label(ResourceBundleHolder.tr("Locks.hover.mode").formatted(displayMode(fragment.lockMode))));
            box.getChildren().add(new Label(ResourceBundleHolder.tr("Locks.hover.state").formatted(stateLabel(fragment.state))));
            box.getChildren().add(new Label(ResourceBundleHolder.tr("Locks.hover.holders").formatted(joinList(fragment.holders))));
            box.getChildren().add(new Label(ResourceBundleHolder.tr("Locks.hover.waiters").formatted(joinList(fragment.waiters))));
            return box;
        }

        // Maps the mouse x position to a point in time within the window
        private void showHoverAt(LockRowView row, double x) {
            if (row == null) {
                popOver.hide();
                return;
            }
            double width = canvas.getWidth() <= 0 ? WIDTH : canvas.getWidth();
            double safeX = Math.max(0, Math.min(x, width));
            long ts = row.windowStartMs() + (long) ((safeX / width) * WINDOW_MS);
            FragmentView fragment = row.findFragment(ts);
            if (fragment == null) fragment = new FragmentView(LockState.IDLE, ts, ts, null, List.of(), List.of());
            popOver.setContentNode(createHoverContent(row, fragment));
            if (!popOver.isShowing()) popOver.show(timelinePane);
        }

        /**
         * An empty or null list shows "-"; otherwise the ids are joined with ", ".
         */
        private String joinList(List<String> values) {
            if (values == null || values.isEmpty()) return "-";
            return String.join(", ", values);
        }

        private String displayMode(String mode) {
            return mode == null || mode.isBlank() ? "-" : mode;
        }
    }
}
