/*
 * Runs a SQL script file against a database as a background JavaFX Task that is also tracked as a
 * TaskItem. start() hands the task to a single daemon thread, which runs call(): call() opens a
 * client session, sets the default schema and can disable foreign keys. It then reads the file
 * line by line, splits the buffered text into statements and passes each one to executeStatement,
 * which writes any failure to a temporary log file. At the end of the file call() re-enables
 * foreign keys and commits, and its finally block disconnects the session. Title, message and
 * progress are copied into plain fields so that readObject can publish them again after
 * deserialization.
 */
package com.evdero.sqlife.dto;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.evdero.common.utils.CacheUtil;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.base.TaskItem;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.utils.Rust;
import com.evdero.web.base.JdbcAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.concurrent.Task;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import static com.evdero.common.ResourceBundleHolder.tr;

@Slf4j
public class SqlTask extends Task<Void> implements TaskItem {
    private static final long serialVersionUID = 1L;

    @Getter
    private final DbCfg dbCfg;
    private final String sqlFilePath;
    private final String schema;
    private final boolean ignoreErrors;
    private final boolean supportLob;
    private final boolean disableForeignKey;
    private final boolean unescapeLineBreak;
    private final boolean rememberHistory;
    private final String dbSessionId;
    private final JdbcAdapter jdbcAdapter;

    /**
     * Not restored by deserialization; sessionId comes from the connect result inside call() and
     * stays null if connect never succeeds.
     */
    private transient ExecutorService executor;
    private transient String sessionId;

    /**
     * The three flags are written on the worker thread and read through isInRun, isCompleted and
     * isCancelled, which is why they are volatile.
     */
    private transient File logFile;
    private transient volatile boolean running = false;
    private transient volatile boolean completed = false;
    private transient volatile boolean cancelled = false;

    /**
     * Plain copies of the observable title, message and progress, kept so the values survive
     * serialization.
     */
    private String savedTitle = "";
    private String savedMessage = "";
    private double savedProgress = 0.0;
    private String savedLogFilePath = null;
    /**
     * startDateTime is set by start(), and endDateTime by each exit path of call().
     */
    private Long startDateTime = null;
    private Long endDateTime = null;

    public SqlTask(DbCfg dbCfg, String sqlFilePath, String schema, boolean ignoreErrors,
                   boolean supportLob, boolean disableForeignKey, boolean unescapeLineBreak,
                   boolean rememberHistory, String dbSessionId, Database database) {
        this.dbCfg = dbCfg;
        this.sqlFilePath = sqlFilePath;
        this.schema = schema;
        this.ignoreErrors = ignoreErrors;
        this.supportLob = supportLob;
        this.disableForeignKey = disableForeignKey;
        this.unescapeLineBreak = unescapeLineBreak;
        this.rememberHistory = rememberHistory;
        this.dbSessionId = dbSessionId;
        // Only the dialect is kept from the Database; it supplies the foreign-key SQL, comment
        // detection and identifier regularization.
        this.jdbcAdapter = database.getDialect();
    }

    @Override
    public void start() {
        running = true;
        startDateTime = System.currentTimeMillis();
        String filename = new File(sqlFilePath).getName();
        updateTitle(ResourceBundleHolder.tr("Task.execute") + " - " + filename);
        updateProgress(0, 100);
        // Daemon threads keep a running script from holding the JVM open at exit.
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });

        executor.submit(this);
    }

    @Override
    protected void updateTitle(String title) {
        // Also keeps savedTitle in step with the title; the same pattern is used for the message
        // and progress.
        super.updateTitle(title);
        this.savedTitle = title;
    }

    @Override
    protected void updateMessage(String message) {
        super.updateMessage(message);
        this.savedMessage = message;
    }

    @Override
    protected void updateProgress(double workDone, double max) {
        super.updateProgress(workDone, max);
        // Stored as a percentage: workDone 0.25 with max 1.0 gives 25.0. A max of zero or less
        // keeps the previous value and avoids dividing by zero.
        if (max > 0) {
            this.savedProgress = (workDone / max) * 100;
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // Restore the observable task state on the FX thread after deserialization
        Platform.runLater(() -> {
            // Empty values and zero progress are skipped, so a task saved at 0% publishes no
            // progress.
            if (savedTitle != null && !savedTitle.isEmpty()) {
                super.updateTitle(savedTitle);
            }
            if (savedMessage != null && !savedMessage.isEmpty()) {
                super.updateMessage(savedMessage);
            }
            if (savedProgress > 0) {
                super.updateProgress(savedProgress, 100);
            }
        });
    }

    @Override
    public void stop() {
        // The flags are set before cancel() so that the line loop in call() sees the cancellation.
        // shutdownNow interrupts the worker, and the null check covers a task that was never
        // started.
        cancelled = true;
        running = false;
        cancel();

        if (executor != null) {
            executor.shutdownNow();
        }
    }

    @Override
    public double progress() {
        // Task reports its progress as a fraction of workDone over max, so this is 0 to 1 rather
        // than the percentage kept in savedProgress.
        return getProgress();
    }

    @Override
    public String digest() {
        return "(%s) %s - %s".formatted(dbCfg.getDbName(), ResourceBundleHolder.tr("Task.execute"), new File(sqlFilePath).getName());
    }

    @Override
    public boolean isInRun() {
        return running;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public boolean isCancelled() {
        // Overrides Task's own check, so it reflects only this flag, which is set by stop() and by
        // the cancellation handler in call().
        return cancelled;
    }

    @Override
    protected Void call() throws Exception {
        // progress counts statements already executed, and total counts statements seen so far,
        // because the file is not counted in advance.
        long progress = 0L;
        long total = 0L;
        long begin = System.currentTimeMillis();
        try {
            running = true;
            // Replaces the file-name title set by start().
            this.updateTitle(tr("Sql.Executor"));

            try {
                // Created before connecting; savedLogFilePath keeps the path across serialization.
                logFile = File.createTempFile("sqlife-execute-", ".log");
                savedLogFilePath = logFile.getAbsolutePath();
                log.info("Log file created: {}", logFile.getAbsolutePath());
            } catch (IOException e) {
                log.error("Failed to create log file", e);
                updateMessage(tr("CreateFailed").formatted(e.getMessage()));
                throw e;
            }

            // A code of 200 carries the session id as data. Any other code ends up in the generic
            // handler below.
            Result result = DesktopApp.client.connect(dbCfg);
            if (result.getCode() != 200) {
                updateMessage(result.getMsg());
                throw new ValidationException(result.getMsg());
            }
            sessionId = (String) result.getData();

            result = DesktopApp.client.setDefaultSchema(sessionId, schema);
            if (result.getCode() != 200) {
                updateMessage(result.getMsg());
                throw new ValidationException(result.getMsg());
            }

            // Failing to disable foreign keys stops the run here, whereas a failure to re-enable
            // them later is only reported.
            if (disableForeignKey) {
                var fkSQL = jdbcAdapter.getDisableForeignKeySQL();
                if (!executeForeignKeySQL(fkSQL, "FailedToDisableForeignKey", true)) {
                    throw new ValidationException(tr("FailedToDisableForeignKey"));
                }
            }

            try (var bufferedWriter = new BufferedWriter(new FileWriter(logFile));
                 var bufferedReader = new BufferedReader(new FileReader(sqlFilePath))) {
                StringBuilder sqlBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Checked once per line, so one long line is never interrupted midway.
                    if (isCancelled()) {
                        throw new CancellationException("Task cancelled");
                    }

                    // The whole buffer is split again after each line. Fewer than two pieces means
                    // no statement is complete yet.
                    sqlBuilder.append(line).append("\n");
                    var sqls = Rust._self.split(sqlBuilder.toString());
                    if (sqls.length <= 1) {
                        continue;
                    }
                    // The last piece may be an incomplete statement, so keep it buffered
                    int size = sqls.length - 1;
                    for (int i = 0; i < size; i++) {
                        String sql = sqls[i];
                        // Removes the raw piece's length from the front of the buffer before
                        // unescaping, so the length matches the buffered text.
                        sqlBuilder.delete(0, sql.length());
                        if (unescapeLineBreak) {
                            // Turns the literal two-character sequences backslash-t, backslash-r
                            // and backslash-n into real control characters.
                            sql = sql.replace("\\t", "\t")
                                    .replace("\\r", "\r")
                                    .replace("\\n", "\n");
                        }
                        // Blank and comment-only pieces are neither counted nor executed.
                        if (sql.isBlank()) {
                            continue;
                        } else if (jdbcAdapter.isComment(sql)) {
                            continue;
                        }

                        var sqlWrapper = new SqlWrapper(sql, rememberHistory);
                        total += 1;
                        // Updated before execution. With two statements done and the third just
                        // seen, progress is 2 and total is 3, so the bar shows about 0.67.
                        updateProgress((double) progress / Math.max(1L, total), 1.0);
                        updateMessage(tr("Progress").formatted(progress, total, (System.currentTimeMillis() - begin) / 1000.0));
                        executeStatement(sqlWrapper, bufferedWriter);
                        progress += 1;
                    }
                }

                // After the end of file, the remaining text is a final statement without a
                // terminator. Unlike pieces in the loop, it is trimmed, and it does not update
                // progress.
                if (!sqlBuilder.toString().isBlank()) {
                    String sql = sqlBuilder.toString().trim();
                    if (unescapeLineBreak) {
                        sql = sql.replace("\\t", "\t")
                                .replace("\\r", "\r")
                                .replace("\\n", "\n");
                    }
                    if (sql.isBlank()) {
                    } else if (jdbcAdapter.isComment(sql)) {
                    } else {
                        var sqlWrapper = new SqlWrapper(sql, rememberHistory);
                        total += 1;
                        executeStatement(sqlWrapper, bufferedWriter);
                        progress += 1;
                    }
                }
            } catch (IOException e) {
                log.error("Error reading file", e);
                updateMessage(tr("FailedToReadFile") + ": " + e.getMessage());
                throw e;
            }

            // Only reached when every statement succeeded or its errors were ignored; an exception
            // skips re-enabling.
            if (disableForeignKey) {
                var fkSQL = jdbcAdapter.getEnableForeignKeySQL();
                executeForeignKeySQL(fkSQL, "FailedToEnableForeignKey", false);
            }

            // A single commit is issued after the whole file.
            result = DesktopApp.client.commit(sessionId);
            if (result.getCode() != 200) {
                updateMessage(tr("CommitFailed").formatted(result.getMsg()));
                throw new ValidationException(result.getMsg());
            }
            // Both calls give a progress of 1.0 and a savedProgress of 100.
            updateProgress(1.0, 1.0);

            var msg = tr("Progress").formatted(progress, total, (System.currentTimeMillis() - begin) / 1000.0);
            updateMessage(tr("ExecuteSqlSuccess") + " - " + msg);
            updateProgress(100, 100);

            completed = true;
            endDateTime = System.currentTimeMillis();
            running = false;
            return null;
        } catch (CancellationException e) {
            log.info("SQL execution cancelled");
            updateMessage(tr("CancelExecutingSql"));
            cancelled = true;
            endDateTime = System.currentTimeMillis();
            running = false;
            throw e;
        } catch (Exception e) {
            log.error("Exception when executing sql", e);
            // Prefers the cause's message, which usually carries the underlying driver error.
            var msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            updateMessage(tr("FailedToExecuteSql").formatted(msg));
            endDateTime = System.currentTimeMillis();
            running = false;
            throw e;
        } finally {
            // Runs on every exit once connect has succeeded. Disconnect errors are only logged, so
            // they do not replace the original exception.
            if (sessionId != null) {
                try {
                    DesktopApp.client.disconnect(sessionId, true, null);
                } catch (Exception e) {
                    log.error("Error disconnecting from database", e);
                }
            }
        }
    }

    /**
     * Executes one statement. With supportLob on, an INSERT or UPDATE is first matched to its
     * target table in the cache and parameterized against that table's columns. Without
     * ignoreErrors, any failure to resolve the table aborts the run.
     */
    private void executeStatement(SqlWrapper sqlWrapper, BufferedWriter writer) throws IOException {
        var sql = sqlWrapper.getSql();
        if (supportLob && (sqlWrapper.isUpdate() || sqlWrapper.isInsert())) {
            var tbl = sqlWrapper.getDefaultTable();
            if (tbl == null) {
                if (!ignoreErrors) {
                    throw new ValidationException(tr("NotSimpleSql").formatted(sql));
                }
            } else {
                // A table with no schema defaults to the regularized database user.
                if (tbl.getSchemaName() == null) {
                    tbl.setSchemaName(jdbcAdapter.regularize(dbCfg.getDbUser(), true));
                }
                var tblName = jdbcAdapter.regularize(tbl.getName(), true);
                // The lookup uses dbSessionId given at construction, not the task's own sessionId.
                var item = CacheUtil.getTableAndView(dbSessionId, tbl.getSchemaName(), tblName);
                if (item == null) {
                    if (!ignoreErrors) {
                        throw new ValidationException(tr("NotSimpleSql").formatted(sql));
                    }
                } else {
                    // When errors are ignored, a non-table item such as a view still goes on to
                    // parameterize.
                    if (!(item instanceof DbTable)) {
                        if (!ignoreErrors) {
                            throw new ValidationException(tr("NotSimpleSql").formatted(sql));
                        }
                    }
                    if (!sqlWrapper.parameterize(item.getColumns())) {
                        if (!ignoreErrors) {
                            throw new ValidationException(tr("NotSimpleSql").formatted(sql));
                        }
                    }
                }
            }
        }

        Result result = DesktopApp.client.execute(sessionId, sqlWrapper);
        var data = (DbData) result.getData();
        if (result.getCode() == 200) {
            return;
        }

        // Each failure adds a block of timestamp, statement, message and optional driver details.
        // It is flushed at once so the log holds it even if the run aborts next.
        var sb = new StringBuilder(new Timestamp(System.currentTimeMillis()).toString());
        sb.append("\n").append(tr("FailedToExecuteSql").formatted(sql));
        sb.append("\n").append(result.getMsg());
        if (data != null) {
            if (data.getErrorPosition() != null) {
                sb.append("\n").append("ErrorPosition: ").append(data.getErrorPosition());
            }
            sb.append("\n").append("SQLState: ").append(data.getSqlState());
            sb.append("\n").append("ErrorCode: ").append(data.getErrorCode());
        }
        sb.append("\n");
        writer.write(sb.toString());
        writer.flush();
        updateMessage(sb.toString());

        // With ignoreErrors the script continues; otherwise the exception propagates out of call()
        // and stops the run.
        if (ignoreErrors) {
            return;
        }
        throw new ValidationException(result.getMsg());
    }

    /**
     * A null wrapper means the dialect has no foreign-key SQL and counts as success. tk is the
     * resource key for the error text. The method returns false only when the statement fails and
     * breakOnError is set.
     */
    private boolean executeForeignKeySQL(SqlWrapper sqlWrapper, String tk, boolean breakOnError) {
        if (sqlWrapper == null) {
            return true;
        }

        Result result = DesktopApp.client.execute(sessionId, sqlWrapper);
        if (result.getCode() != 200) {
            var msg = tr(tk).formatted(result.getMsg());
            log.error(msg);
            updateMessage(msg);
            if (breakOnError) {
                return false;
            }
        }
        return true;
    }

    public String getSqlFilePath() {
        return sqlFilePath;
    }

    public String getLogFilePath() {
        // logFile is transient, so after deserialization the saved path is returned instead.
        if (logFile != null) {
            return logFile.getAbsolutePath();
        }
        return savedLogFilePath;
    }

    public Long getStartDateTime() {
        // Null until start() is called.
        return startDateTime;
    }

    public Long getEndDateTime() {
        return endDateTime;
    }
}
