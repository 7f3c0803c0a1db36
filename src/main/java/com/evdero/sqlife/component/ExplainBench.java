/*
 * Sends each SELECT statement in the SQL editor to the client's explain call and shows each
 * returned plan in its own result tab, using a view chosen by the database dialect. execute takes
 * the selected text, or the whole editor when nothing is selected, and cuts it into statements. It
 * stops at the first statement that is not a SELECT, and chains one request per statement on a
 * CompletableFuture so the requests run one after another on the shared executor. Replies arrive
 * on worker threads, so tab and message updates are posted with Platform.runLater, and
 * busyProperty stays true until the chain ends. getState writes the editor text to a temp file and
 * records caret, scroll and schema, and restoreState puts caret and scroll back once FXML
 * initialization runs.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.Script;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.AbstractBench;
import com.evdero.sqlife.base.ExplainView;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.component.h2.ExplainH2View;
import com.evdero.sqlife.component.mariadb.ExplainMariaDBView;
import com.evdero.sqlife.component.mssql.ExplainMsSQLView;
import com.evdero.sqlife.component.mysql.ExplainMySQLView;
import com.evdero.sqlife.component.oracle.ExplainOraView;
import com.evdero.sqlife.component.pg.ExplainPgView;
import com.evdero.sqlife.component.sqlite.ExplainSqliteView;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.EditorFiles;
import com.evdero.sqlife.utils.Rust;
import com.evdero.web.base.JdbcAdapter;
import com.evdero.web.dialects.H2Adapter;
import com.evdero.web.dialects.MariaDBAdapter;
import com.evdero.web.dialects.MsSQLAdapter;
import com.evdero.web.dialects.MySQLAdapter;
import com.evdero.web.dialects.OracleAdapter;
import com.evdero.web.dialects.PgAdapter;
import com.evdero.web.dialects.SqliteAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Tab;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExplainBench extends AbstractBench<ExplainData> implements Recoverable {

    /**
     * State handed in through the constructor or setState, or created lazily by getState;
     * restoreState reads it and getState fills it.
     */
    private BenchState benchState;

    public ExplainBench(Database db, Function<String, Script> scriptManager, boolean reuse, BenchState state) {
        super(db, scriptManager, reuse, state);

        // Must come before fxmlLoader.load(), because loading calls initialize(), which calls
        // restoreState and needs benchState to be set already.
        setState(state);

        var fxmlLoader = new FXMLLoader(getClass().getResource("explain-bench.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    @Override
    public void initialize() {
        super.initialize();
        restoreState();
    }

    @Override
    public boolean close() {
        disconnect();
        return true;
    }

    @Override
    public void execute(boolean reuse, CompletableFuture<List<Result<ExplainData>>> future) {
        // Unless tabs are reused, old result tabs are removed and the divider moves to 1 so the
        // editor fills the space until a result tab sets it to 0.4.
        clearErrorLog();

        if (!reuse) {
            resultPane.getTabs().clear();
            setDividerPositions(1d);
        }

        String text = sqlArea.getSelectedText().isBlank() ? sqlArea.getText() : sqlArea.getSelectedText();
        if (text.isBlank()) {
            return;
        }

        String endOfLine = "\n";

        // Running start offset of the current statement within the full editor text. It starts at
        // the selection start so error positions map onto the whole editor: a selection starting
        // at 50 whose first statement is 20 characters gives the second statement offset 70, and
        // an error at position 5 in it marks 75.
        int[] p = new int[]{0};
        IndexRange range = sqlArea.getSelection();
        if (range.getLength() > 0) {
            p[0] = range.getStart();
        }

        List<Object> noArgs = Collections.emptyList();

        busyProperty.unbind();
        busyProperty.set(true);

        // Seed of the chain: it is already complete, so the first thenCompose step starts at once
        // and each later statement waits for the one before it.
        var f = CompletableFuture.completedFuture((List<SQLWarning>) null);
        var results = new ArrayList<Result<ExplainData>>();
        // Numbers the default tab titles; it is incremented on the FX thread, only for statements
        // that return data.
        var count = new AtomicInteger(0);

        for (String sql : Rust._self.split(text)) {
            int offset = p[0];
            // Blank and comment pieces still advance the offset so later error positions stay
            // aligned with the editor text.
            if (sql.trim().isBlank() || database.getDialect().isComment(sql)) {
                p[0] += sql.length();
                continue;
            }
            p[0] += sql.length();

            final var sqlWrapper = new SqlWrapper(sql, noArgs);
            // Any non-select statement aborts the whole run before anything is queued. Busy was
            // already set to true, so it is cleared here before returning.
            if (!sqlWrapper.isSelect()) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(ResourceBundleHolder.tr("Execution"));
                alert.setHeaderText(null);
                alert.setContentText(ResourceBundleHolder.tr("SelectOnly"));
                alert.initOwner(getScene().getWindow());
                alert.initModality(Modality.WINDOW_MODAL);
                alert.initStyle(StageStyle.UTILITY);
                alert.show();
                busyProperty.set(false);
                return;
            }
            // dbSessionId is read when this step runs, not when the loop queues it.
            f = f.thenCompose(warnings -> {
                sqlWrapper.setDbSessionId(dbSessionId);
                return BreakableFuture.runInterruptibleAsync(() -> {

                    Result<ExplainData> r = DesktopApp.client.explain(sessionId, sqlWrapper);
                    results.add(r);

                    // On a non-200 code the message gets the error position (shifted by this
                    // statement's offset for highlighting), SQLState and error code when data is
                    // present, and goes to both the error log and an error event.
                    if (r.getCode() != 200) {
                        StringBuilder error = new StringBuilder(r.getMsg());
                        ExplainData explainData = r.getData();
                        if (explainData != null) {
                            if (explainData.getErrorPosition() != null) {
                                error.append(endOfLine).append("ErrorPosition: ").append(explainData.getErrorPosition());
                                sqlArea.addErrorPos(offset + explainData.getErrorPosition());
                            }
                            error.append(endOfLine).append("SQLState: ").append(explainData.getSqlState());
                            error.append(endOfLine).append("ErrorCode: ").append(explainData.getErrorCode());
                        }

                        appendErrorLog(error.toString());

                        Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, error.toString())));
                        return;
                    }

                    ExplainData data = r.getData();
                    // A success code with no data is reported as a load failure instead of opening
                    // an empty tab.
                    if (data == null) {
                        Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToLoadData").formatted("NullPointerException"))));
                        return;
                    }
                    Platform.runLater(() -> {
                        String tabTitle = ResourceBundleHolder.tr("ResultSet").formatted(count.incrementAndGet());
                        // A table name from the wrapper replaces the numbered default title.
                        if (sqlWrapper.getTableName() != null) {
                            tabTitle = sqlWrapper.getTableName();
                        }
                        var tab = new Tab(tabTitle);
                        tab.setClosable(true);
                        // Pattern switch on the adapter type picks the built-in view. Other
                        // dialects ask the plugin manager for a view by db type, and an
                        // IllegalStateException is thrown on the FX thread if no plugin matches.
                        ExplainView view = switch (getDialect()) {
                            case OracleAdapter o -> new ExplainOraView();
                            case MySQLAdapter m -> new ExplainMySQLView();
                            case PgAdapter pg -> new ExplainPgView();
                            case MsSQLAdapter m -> new ExplainMsSQLView();
                            case MariaDBAdapter m -> new ExplainMariaDBView();
                            case H2Adapter h -> new ExplainH2View();
                            case SqliteAdapter h -> new ExplainSqliteView();
                            default ->
                                //plugins
                                DesktopApp.pluginManager.getTabPluginByDbType(database.getDbCfg().getDbType())
                                        .map(tabPlugin -> tabPlugin.createExplainView(database.getDbCfg().getDbType()))
                                        .orElseThrow(() -> new IllegalStateException("Unsupported dialect: " + getDialect()));
                        };
                        view.loadExplainData(data);

                        // The plan text follows the editor's font, including later font changes.
                        view.getTaExplainText().fontProperty().bind(sqlArea.fontProperty());

                        tab.setContent(view);
                        UIUtil.expand(view);

                        // Closing the last result tab moves the divider back to 1 so the editor
                        // takes the whole space again.
                        tab.setOnClosed(event -> {
                            if (resultPane.getTabs().isEmpty()) {
                                setDividerPositions(1.0);
                            }
                        });
                        resultPane.getTabs().add(tab);
                        resultPane.getSelectionModel().select(tab);
                        setDividerPositions(0.4);
                    });
                }, ThreadPoolUtil.EXECUTOR);
            });

        }

        // Runs on both success and failure, so busy is cleared however the chain ends.
        f.whenComplete((warnings, e) -> {
            log.trace("Explain completed with result: {}", warnings);
            Platform.runLater(() -> busyProperty.set(false));
        });

        // CompletableFuture wraps failures in a CompletionException, so the cause's message is
        // preferred when one exists.
        f.exceptionally(e -> {
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToLoadData").formatted(message))));
            return null;
        });
    }

    /**
     * Does nothing without a session. The server call runs on the executor, and sessionId is
     * cleared on the FX thread after it returns, even when the reply code is not 200.
     */
    @Override
    protected void disconnect() {
        if (sessionId == null) {
            return;
        }

        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            Result<?> r = DesktopApp.client.disconnect(sessionId, true, null);
            if (r.getCode() != 200) {
                log.error("Failed to disconnect: {}", r.getMsg());
            }
        }, ThreadPoolUtil.EXECUTOR).thenAcceptAsync(v -> Platform.runLater(() -> {
            busyProperty.set(false);
            sessionId = null;
        }), ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Cancels the inherited future with interruption if it is still running.
     */
    @Override
    public void stop() {
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
    }

    @Override
    public JdbcAdapter getDialect() {
        return database.getDialect();
    }

    /**
     * Returns null if the temp file can't be created or written. The state object and temp file
     * are created once and reused on later calls, so the same path is overwritten each time.
     */
    @Override
    public State getState() {
        if (benchState == null) {
            benchState = new BenchState();
            benchState.setTypeName(getClass().getSimpleName());
        }

        if (tempFile == null) {
            try {
                tempFile = File.createTempFile("sqlife-", ".sql");
            } catch (IOException e) {
                log.error("Failed to create temp file", e);
                return null;
            }
        }

        try {
            EditorFiles.save(sqlArea, tempFile.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Failed to save temp file", e);
            return null;
        }

        benchState.setTempFilePath(tempFile.getAbsolutePath());
        benchState.setCaretPos(sqlArea.getCaretPosition());
        benchState.setScrollTop(sqlArea.getScrollTop());
        benchState.setScrollLeft(sqlArea.getScrollLeft());
        benchState.setSchema(currentSchema);

        return benchState;
    }

    /**
     * Any State that is not a BenchState fails here with a ClassCastException.
     */
    @Override
    public void setState(State state) {
        this.benchState = (BenchState) state;
    }

    /**
     * Applies only caret and scroll positions; the temp file path and schema stored in the state
     * are not read here.
     */
    private void restoreState() {

        if (benchState == null) {
            return;
        }

        sqlArea.positionCaret(benchState.getCaretPos());
        sqlArea.setScrollTop(benchState.getScrollTop());
        sqlArea.setScrollLeft(benchState.getScrollLeft());
    }

}
