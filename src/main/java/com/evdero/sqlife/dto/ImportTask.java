/*
 * Imports a CSV, TSV or first-sheet XLSX file into one table as a JavaFX Task that start() runs on
 * its own daemon thread. call() builds one parameterized INSERT from the column mappings and
 * optionally truncates the table. It then runs one producer, which reads and converts rows into
 * SqlWrapper items, and threadCount consumers, each draining its own bounded queue in batches of
 * 100 over a separate database connection. Producer and consumers share the atomic row counters,
 * the stopped and consumerFailed flags, and a log writer that they synchronize on. On success each
 * session is committed; consumer sessions are always disconnected and the log closed, while title,
 * message, progress and log path stay in plain fields so a deserialized copy can show them again.
 */
package com.evdero.sqlife.dto;

import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.ClobClip;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.evdero.common.utils.DateUtils;
import com.evdero.common.utils.StringUtils;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.base.TaskItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serial;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.concurrent.Task;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.dhatim.fastexcel.reader.CellType;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * Fields not marked transient are serialized, so a deserialized task keeps its settings, saved
 * display text and timing but not its executor, sessions, log file handle or run flags.
 */
@Slf4j
public class ImportTask extends Task<Void> implements TaskItem {

    @Serial
    private static final long serialVersionUID = 1L;
    /**
     * The basic Base64 decoder rejects any character outside its alphabet, line breaks included,
     * with an IllegalArgumentException.
     */
    private static final Base64.Decoder BASE64_DECODER = Base64.getDecoder();

    @Getter
    private final DbCfg dbCfg;
    private final String filePath;
    private final String schema;
    private final String tableName;
    private final List<Mapping> mappings;
    /**
     * Number of consumer queues and connections, and the range of the producer's random queue
     * pick.
     */
    private final int threadCount;
    /**
     * With commitBatch set, a consumer commits when its running update count is an exact multiple
     * of this value; zero would make that modulo throw ArithmeticException.
     */
    private final int batchSize;
    private final boolean truncateTable;
    private final boolean unescapeLineBreak;
    private final boolean ignoreError;
    private final boolean commitBatch;
    private final boolean hasHeader;
    /**
     * Number of leading rows skipped when hasHeader is set, counted from 1, so a value of 1 skips
     * only the first row.
     */
    private final int headerLine;
    /**
     * Only the CSV path uses this, as a regular expression; TSV always splits on tabs.
     */
    private final String delimiter;
    /**
     * An empty value turns off quote-aware splitting and quote stripping; stripping removes one
     * character from each end of a field.
     */
    private final String quoteBy;
    /**
     * Caller's session, used for the truncate and included in the final commit; it is not
     * disconnected here.
     */
    private final String dbSessionId;

    private transient ExecutorService executor;
    private final transient List<String> sessionList = new ArrayList<>();
    private transient File logFile;

    // State tracking
    private transient volatile boolean running = false;
    private transient volatile boolean completed = false;
    /**
     * isCancelled() returns this flag instead of the Task state, so the producer and consumer
     * loops see stop() on their next row or poll.
     */
    private transient volatile boolean cancelled = false;

    // Saved state, restored after deserialization
    private String savedTitle = "";
    private String savedMessage = "";
    /**
     * Stored as a percentage from 0 to 100, independent of the max each caller passed.
     */
    private double savedProgress = 0.0;
    /**
     * Keeps the log path across serialization because logFile is transient.
     */
    private String savedLogFilePath = null;

    // Timing
    private Long startDateTime = null;
    /**
     * Set on every exit from call(), whether it succeeds, is cancelled or fails.
     */
    private Long endDateTime = null;

    public ImportTask(DbCfg dbCfg, String filePath, String schema, String tableName,
                      List<Mapping> mappings, int threadCount, int batchSize,
                      boolean truncateTable, boolean unescapeLineBreak, boolean ignoreError, boolean commitBatch,
                      boolean hasHeader, int headerLine, String delimiter, String quoteBy, String dbSessionId) {
        this.dbCfg = dbCfg;
        this.filePath = filePath;
        this.schema = schema;
        this.tableName = tableName;
        this.mappings = mappings;
        this.threadCount = threadCount;
        this.batchSize = batchSize;
        this.truncateTable = truncateTable;
        this.unescapeLineBreak = unescapeLineBreak;
        this.ignoreError = ignoreError;
        this.commitBatch = commitBatch;
        this.hasHeader = hasHeader;
        this.headerLine = headerLine;
        this.delimiter = delimiter;
        this.quoteBy = quoteBy;
        this.dbSessionId = dbSessionId;
    }

    /**
     * running and startDateTime are set here, before call() runs. The worker is a daemon thread,
     * so an import in progress does not keep the JVM alive, and submit accepts the task because a
     * JavaFX Task is a FutureTask.
     */
    @Override
    public void start() {
        running = true;
        startDateTime = System.currentTimeMillis();

        updateTitle("Import " + new File(filePath).getName() + " to " + tableName);
        updateProgress(0, 100);

        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });

        executor.submit(this);
    }

    // Override update methods to save values
    @Override
    protected void updateTitle(String title) {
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
        // Skips saving when max is zero or negative, which avoids a division by zero; for example,
        // 250 of 1000 saves 25.0.
        if (max > 0) {
            this.savedProgress = (workDone / max) * 100;
        }
    }

    // Custom deserialization
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // The saved values go back through the Task setters on the FX application thread; progress
        // is restored against a maximum of 100 because it was stored as a percentage.
        Platform.runLater(() -> {
            // Restore title, message and progress
            if (savedTitle != null && !savedTitle.isEmpty()) {
                super.updateTitle(savedTitle);
            }
            if (savedMessage != null && !savedMessage.isEmpty()) {
                super.updateMessage(savedMessage);
            }
            if (savedProgress > 0.0) {
                super.updateProgress(savedProgress, 100);
            }
        });
    }

    @Override
    public void stop() {
        // The flag is set before cancel() so the loops that poll isCancelled() stop on their next
        // row or queue poll.
        cancelled = true;
        running = false;
        cancel();

        if (executor != null) {
            // This interrupts the thread running call(); the producer and consumers run on the
            // default CompletableFuture pool, so they stop through the cancelled flag.
            executor.shutdownNow();
        }
    }

    @Override
    public double progress() {
        return getProgress();
    }

    @Override
    public String digest() {
        return String.format("(%s) Import %s to %s", dbCfg.getDbName(), new File(filePath).getName(), tableName);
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
        return cancelled;
    }

    @Override
    protected Void call() throws Exception {
        // Reference time for the elapsed seconds shown in progress messages.
        long start = System.currentTimeMillis();
        this.running = true;

        // queueAmount counts rows handed to a queue, and rowAmount counts rows the database
        // reported inserted; progress is their ratio.
        final AtomicLong queueAmount = new AtomicLong(0L);
        final AtomicLong rowAmount = new AtomicLong(0L);

        BufferedWriter writer = null;
        try {
            updateTitle(tr("Import.data"));
            // create temp log file
            try {
                // The temp file is not deleted here, so getLogFilePath can still point at it after
                // the run.
                logFile = File.createTempFile("sqlife-import-", ".log");
                savedLogFilePath = logFile.getAbsolutePath();
                writer = new BufferedWriter(new FileWriter(logFile));
                log.info("Log file created: {}", logFile.getAbsolutePath());
            } catch (IOException e) {
                log.error("Failed to create log file", e);
                updateMessage(tr("CreateFailed").formatted(e.getMessage()));
                throw e;
            }

            // For mappings id and stamp, where stamp has the conversion CURRENT_TIMESTAMP, this
            // yields INSERT INTO s.t (id, stamp) VALUES (?, CURRENT_TIMESTAMP).
            StringBuilder sqlBuilder = new StringBuilder("INSERT INTO ");
            sqlBuilder.append(schema).append(".").append(tableName).append(" (");
            StringBuilder placeBuilder = new StringBuilder(" VALUES (");
            for (Mapping m : mappings) {
                sqlBuilder.append(m.getColumnName()).append(", ");
                // A conversion is placed verbatim in the VALUES list and the producer binds no
                // parameter for it, so the expression must not contain a placeholder of its own.
                if (m.getConversion() == null || m.getConversion().isEmpty()) {
                    placeBuilder.append("?, ");
                } else {
                    placeBuilder.append(m.getConversion()).append(", ");
                }
            }
            // remove the last ", "
            sqlBuilder.delete(sqlBuilder.length() - 2, sqlBuilder.length());
            placeBuilder.delete(placeBuilder.length() - 2, placeBuilder.length());

            sqlBuilder.append(")").append(placeBuilder).append(")");
            String sql = sqlBuilder.toString();

            // execute TRUNCATE TABLE
            if (truncateTable) {
                updateMessage(tr("TruncateTable").formatted(schema + "." + tableName));
                String sqlTrunc = "TRUNCATE TABLE " + schema + "." + tableName;
                SqlWrapper sw = new SqlWrapper(sqlTrunc);
                Result wrap = DesktopApp.client.execute(dbSessionId, sw);
                // A failed truncate is written to the log and then thrown, which reaches the
                // general catch below and ends the import before any row is read.
                if (wrap.getCode() != 200) {
                    log.error("Error truncating table");
                    // write log file
                    writer.write(new Timestamp(System.currentTimeMillis()) + "\n");
                    writer.write(tr("FailedToTruncateTable").formatted(schema + "." + tableName) + "\n");
                    writer.write(wrap.getMsg() + "\n\n");
                    throw new ValidationException(wrap.getMsg());
                }
                // Committed now: the consumers insert on their own connections and would wait for its lock.
                DesktopApp.client.commit(dbSessionId);
            }
            updateMessage(tr("ImportingData"));

            // Each queue is capped at 10000 items, so the producer waits in timed offers when
            // consumers fall behind instead of reading the whole file into memory.
            List<LinkedBlockingQueue<SqlWrapper>> queues = new ArrayList<>(threadCount);
            for (int i = 0; i < threadCount; i++) {
                queues.add(new LinkedBlockingQueue<>(10000));
            }

            // Set in the producer's finally whether reading finished or failed; a consumer exits
            // once this is set and its own queue is empty.
            final AtomicBoolean stopped = new AtomicBoolean(false);
            // Lets the producer leave its offer loop when a consumer has died and its queue would
            // never drain.
            final AtomicBoolean consumerFailed = new AtomicBoolean(false);
            final List<CompletableFuture<?>> futures = new ArrayList<>();
            // This effectively final copy can be captured by the lambdas and also serves as the
            // single lock for all log writes.
            BufferedWriter finalWriter = writer;
            futures.add(
                    CompletableFuture.runAsync(() -> {
                        try {
                            // readData closes the stream with try-with-resources after this
                            // consumer returns, so the whole file is processed inside this call.
                            readData((Stream<List<Object>> rs) -> {
                                // Counts every row, header rows included, so logged line numbers
                                // are 1-based row positions in the file.
                                final AtomicLong lineNum = new AtomicLong(0L);
                                rs.forEach(row -> {
                                    // cancel if task is cancelled
                                    if (isCancelled()) {
                                        // Throwing from forEach aborts the stream; the catch below
                                        // logs the exception and rethrows it only when ignoreError
                                        // is off.
                                        throw new ValidationException(new CancellationException("Task cancelled"));
                                    }

                                    // The increment runs first, so rows are counted even when
                                    // hasHeader is off; with headerLine 2, rows 1 and 2 are
                                    // skipped.
                                    if (lineNum.incrementAndGet() <= headerLine && hasHeader) {
                                        return;
                                    }

                                    List<Object> params = new ArrayList<>();
                                    for (Mapping m : mappings) {
                                        // The field is read for every mapping, conversion or not,
                                        // so a row with fewer fields than a fieldIndex throws
                                        // here, outside the per-field catch, and that stops the
                                        // whole read.
                                        Object item = row.get(m.getFieldIndex());
                                        if (m.getConversion() != null && !m.getConversion().isEmpty()) {
                                            // A conversion column gets no parameter, which keeps
                                            // params in the same order as the remaining
                                            // placeholders.
                                            continue;
                                        }
                                        try {
                                            params.add(convertValue(item, m.getColumnType()));
                                        } catch (RuntimeException e) {
                                            // With ignoreError on, the row is logged and dropped
                                            // by the return below, and reading continues with the
                                            // next row.
                                            if (!ignoreError) {
                                                throw e;
                                            }
                                            log.error("Error converting line {}", lineNum.get(), e);
                                            try {
                                                synchronized (finalWriter) {
                                                    finalWriter.write(new Timestamp(System.currentTimeMillis()) + "\n");
                                                    finalWriter.write("Line " + lineNum.get() + ": " + e.getMessage() + "\n\n");
                                                }
                                            } catch (IOException ex) {
                                                log.error("Error writing log", ex);
                                            }
                                            return;
                                        }
                                    }

                                    // The SQL text is the same for every row; only the parameter
                                    // list differs.
                                    SqlWrapper sw = new SqlWrapper(sql, params);
                                    try {
                                        // Math.random() is below 1, so with threadCount 4 the
                                        // index is 0 to 3.
                                        LinkedBlockingQueue<SqlWrapper> target = queues.get((int) (Math.random() * threadCount));
                                        // A timed offer is retried until it succeeds, and each 100
                                        // ms timeout rechecks consumerFailed so the producer
                                        // cannot block forever on a queue nobody drains.
                                        while (!target.offer(sw, 100, TimeUnit.MILLISECONDS)) {
                                            if (consumerFailed.get()) {
                                                throw new ValidationException("Consumer failed");
                                            }
                                        }
                                        queueAmount.incrementAndGet();
                                        // Progress and the message refresh once every 1000 queued
                                        // rows.
                                        if (queueAmount.get() % 1000 == 0) {
                                            updateProgress(rowAmount.get(), queueAmount.get());
                                            updateMessage(tr("Progress").formatted(rowAmount.get(), queueAmount.get(), (System.currentTimeMillis() - start) / 1000.0));
                                        }
                                    } catch (InterruptedException e) {
                                        log.error("Error putting sql into queue", e);
                                        if (!ignoreError) {
                                            throw new ValidationException(e);
                                        }
                                    }
                                });
                            });
                        } catch (Exception e) {
                            log.error("Error reading data", e);
                            // write log file
                            try {
                                finalWriter.write(new Timestamp(System.currentTimeMillis()) + "\n");
                                finalWriter.write(e.getMessage() + "\n\n");
                            } catch (IOException ex) {
                                log.error("Error writing log", ex);
                            }
                            // With ignoreError on, the producer future completes normally even
                            // though reading stopped early.
                            if (!ignoreError) {
                                throw new ValidationException(e);
                            }
                        } finally {
                            stopped.set(true);
                        }
                    })
            );

            for (int i = 0; i < threadCount; i++) {
                // Running total of rows this consumer inserted, used only to decide batch commits.
                final AtomicLong countPerSession = new AtomicLong(0L);
                final LinkedBlockingQueue<SqlWrapper> queue = queues.get(i);
                futures.add(
                        CompletableFuture.runAsync(() -> {
                            try {
                                // Each consumer opens its own connection from dbCfg so inserts run
                                // in parallel sessions; the id is recorded for the final commit
                                // and disconnect.
                                Result connectResult = DesktopApp.client.connect(dbCfg);
                                if (connectResult.getCode() == 200) {
                                    String dbSessionId = (String) connectResult.getData();
                                    // sessionList is a plain ArrayList shared by all consumers, so
                                    // additions are serialized on it.
                                    synchronized (sessionList) {
                                        sessionList.add(dbSessionId);
                                    }

                                    // Holds the parameter lists of up to 100 rows; executeBatch
                                    // runs the wrapper's SQL once for each list.
                                    final List<List<Object>> inParams = new ArrayList<>();
                                    // Only the SQL text is taken from sw; the rows come from
                                    // inParams, which this lambda captures by reference.
                                    BiConsumer<String, SqlWrapper> doBatchExecute = (connectString, sw) -> {
                                        Result wrap = DesktopApp.client.executeBatch(connectString, sw, inParams);
                                        DbData rs = (DbData) wrap.getData();
                                        if (wrap.getCode() != 200) {
                                            StringBuilder errorSb = new StringBuilder(tr("FailedToExecuteSql").formatted(sw.getSql()) + "\n");
                                            errorSb.append(wrap.getMsg());

                                            if (rs != null) {
                                                if (rs.getErrorPosition() != null) {
                                                    errorSb.append("ErrorPosition: ").append(rs.getErrorPosition());
                                                }
                                                errorSb.append("\n").append("SQLState: ").append(rs.getSqlState());
                                                errorSb.append("\n").append("ErrorCode: ").append(rs.getErrorCode());
                                            }

                                            try {
                                                // output log to file
                                                synchronized (finalWriter) {
                                                    finalWriter.write(new Timestamp(System.currentTimeMillis()) + "\n");
                                                    finalWriter.write(errorSb + "\n\n");
                                                    finalWriter.flush();
                                                }
                                            } catch (IOException e) {
                                                log.error("Error writing log", e);
                                            }

                                            // With ignoreError on, the failed batch is logged and
                                            // its rows are skipped while the consumer continues.
                                            if (!ignoreError) {
                                                throw new ValidationException(wrap.getMsg());
                                            }
                                        }

                                        if (rs != null && rs.getUpdateCount() > 0) {
                                            // With batches of 100, a batchSize of 500 commits
                                            // after 500 and 1000 rows; a batchSize of 150 commits
                                            // at 300 and 600 because the running total never
                                            // equals 150 or 450.
                                            if (commitBatch && countPerSession.addAndGet(rs.getUpdateCount()) % batchSize == 0) {
                                                DesktopApp.client.commit(dbSessionId);
                                            }
                                            long importedCount = rowAmount.addAndGet(rs.getUpdateCount());
                                            // Keeps the maximum at least 1 so updateProgress never
                                            // gets a zero maximum.
                                            long totalCount = Math.max(queueAmount.get(), 1);
                                            // Once the producer has stopped, every batch updates
                                            // progress so the final count is shown.
                                            if (importedCount % 100 == 0 || stopped.get()) {
                                                updateProgress(importedCount, totalCount);
                                            }

                                            // A log line is written only when the running total is
                                            // an exact multiple of 100.
                                            if (importedCount % 100 == 0) {
                                                try {
                                                    synchronized (finalWriter) {
                                                        finalWriter.write(new Timestamp(System.currentTimeMillis()) + "\n");
                                                        finalWriter.write("-- Imported " + importedCount + " rows\n");
                                                        finalWriter.flush();
                                                    }
                                                } catch (IOException e) {
                                                    log.error("Error writing log", e);
                                                }
                                            }
                                        }
                                    };

                                    while (true) {
                                        // Exits only after the producer is done and this
                                        // consumer's own queue is drained.
                                        if (stopped.get() && queue.isEmpty()) {
                                            break;
                                        }

                                        // cancel if task is cancelled
                                        if (isCancelled()) {
                                            throw new CancellationException("Task cancelled");
                                        }

                                        // The timed poll makes the loop recheck the stop and
                                        // cancel conditions at least every 100 ms.
                                        SqlWrapper sqlWrapper = queue.poll(100, TimeUnit.MILLISECONDS);
                                        if (sqlWrapper == null) {
                                            continue;
                                        }

                                        inParams.add(sqlWrapper.getInParams());

                                        // Batches are a fixed 100 rows, whatever batchSize is.
                                        if (inParams.size() < 100) {
                                            continue;
                                        }

                                        doBatchExecute.accept(dbSessionId, sqlWrapper);

                                        // Clearing reuses the same list that doBatchExecute reads
                                        // from.
                                        inParams.clear();
                                    }

                                    // Sends the leftover rows after the loop ends, fewer than 100
                                    // of them; the wrapper only carries the SQL text, so using the
                                    // first row's parameters does not matter.
                                    if (!inParams.isEmpty()) {
                                        SqlWrapper sqlWrapper = new SqlWrapper(sql, inParams.getFirst());
                                        doBatchExecute.accept(dbSessionId, sqlWrapper);
                                    }
                                } else {
                                    throw new ValidationException(connectResult.getMsg());
                                }
                            } catch (Exception e) {
                                // A consumer error always sets consumerFailed and fails this
                                // future, whatever ignoreError says.
                                log.error("Consumer error", e);
                                consumerFailed.set(true);
                                throw new ValidationException(e);
                            }
                        })
                );
            }

            // Waits for the producer and all consumers; if any of them failed, join throws a
            // CompletionException that the general catch handles.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            // The set drops duplicates, so each consumer session and the caller's session is
            // committed once.
            var sessionIds = new HashSet<>(sessionList);
            if (dbSessionId != null && !dbSessionId.isBlank()) {
                sessionIds.add(dbSessionId);
            }
            for (String sessionId : sessionIds) {
                var commitResult = DesktopApp.client.commit(sessionId);

                // Commits stop at the first failed one, and the import is reported as failed.
                if (commitResult.getCode() != 200) {
                    throw new ValidationException(commitResult.getMsg());
                }
            }

            // Both this call and the one below show the task as fully complete.
            updateProgress(1.0, 1.0);
            final String progressMsg = tr("Progress").formatted(rowAmount.get(), queueAmount.get(), (System.currentTimeMillis() - start) / 1000.0);
            updateMessage(tr("ImportDataSuccess") + " - " + progressMsg);
            updateProgress(100, 100);
            this.completed = true;
            this.endDateTime = System.currentTimeMillis();
            this.running = false;
            return null;
        } catch (CancellationException ce) {
            log.info("Import cancelled");
            updateMessage(tr("CancelImportingData"));
            this.cancelled = true;
            this.endDateTime = System.currentTimeMillis();
            this.running = false;
            throw ce;
        } catch (Exception e) {
            log.error("Exception when importing data", e);
            // For a CompletionException from join, the cause is the wrapped failure, which gives
            // the more useful message.
            String cause = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            updateMessage(tr("FailedToImportData").formatted(cause));
            this.endDateTime = System.currentTimeMillis();
            this.running = false;
            throw e;
        } finally {
            // Only the consumer sessions are disconnected here; the caller's dbSessionId stays
            // open.
            for (String sessionId : sessionList) {
                try {
                    DesktopApp.client.disconnect(sessionId, true, null);
                } catch (Exception e) {
                    log.error("Error disconnecting from database", e);
                }
            }
            sessionList.clear();
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    log.error("Error closing log writer", e);
                }
            }
        }
    }

    // convert value to proper Java object.
    private Object convertValue(Object value, int columnType) {
        // Null passes through for every column type, so empty cells from the reader reach the
        // database as null only if they arrive as null.
        if (value == null) return null;

        switch (columnType) {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                String strValue = value.toString();
                // A field holding a backslash followed by n becomes a real newline; tab, carriage
                // return and newline escapes are replaced in that order.
                if (unescapeLineBreak) {
                    strValue = strValue.replace("\\t", "\t")
                            .replace("\\r", "\r")
                            .replace("\\n", "\n");
                }
                return strValue;
            case Types.DATE:
                return switch (value) {
                    // A BigDecimal, as XLSX numeric cells arrive, goes through DateUtils. A string
                    // must be an ISO year-month-day date or LocalDate.parse throws, which the row
                    // loop treats as a conversion error.
                    case BigDecimal bigDecimal -> Date.valueOf(DateUtils.getLocalDateTime(bigDecimal).toLocalDate());
                    case String str -> Date.valueOf(LocalDate.parse(str));
                    default -> value;
                };
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return switch (value) {
                    case BigDecimal bigDecimal -> Timestamp.valueOf(DateUtils.getLocalDateTime(bigDecimal));
                    // LocalDateTime.parse needs the ISO form, with a T between the date and the
                    // time.
                    case String str -> Timestamp.valueOf(LocalDateTime.parse(str));
                    default -> value;
                };
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.NUMERIC, Types.DECIMAL,
                 Types.REAL, Types.FLOAT, Types.DOUBLE:
                // Digits-only text the reader kept as a string, e.g. "007", goes in as a number.
                return value instanceof String s && StringUtils.isNumeric(s) ? new BigDecimal(s) : value;
            case Types.BLOB:
                // Invalid Base64 throws IllegalArgumentException, which the row loop handles like
                // any other conversion failure.
                byte[] valueByte = BASE64_DECODER.decode(value.toString());
                return new BlobClip(valueByte);
            case Types.CLOB:
                return new ClobClip(value.toString());
            default:
                return value;
        }
    }

    private void readData(Consumer<Stream<List<Object>>> listConsumer) throws IOException {
        Path path = Paths.get(filePath);
        // For data.CSV this gives csv; with no dot, lastIndexOf returns -1, the whole path becomes
        // the extension and the default case throws.
        String extension = path.toString().substring(path.toString().lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);

        switch (extension) {
            case "xlsx" -> {
                // Only the first sheet is read; the workbook and row stream close after
                // listConsumer returns.
                try (InputStream is = new FileInputStream(path.toFile()); ReadableWorkbook wb = new ReadableWorkbook(is); Stream<Row> rows = wb.getFirstSheet().openStream()) {
                    listConsumer.accept(rows.map(r ->
                            r.stream().<Object>map(c -> {
                                // A missing cell becomes an empty string rather than null.
                                if (c == null) {
                                    return "";
                                }
                                // asNumber returns a BigDecimal, the type convertValue's date,
                                // timestamp and numeric cases handle.
                                if (c.getType() == CellType.NUMBER) {
                                    return c.asNumber();
                                }
                                if (c.getType() == CellType.BOOLEAN) {
                                    return c.asBoolean();
                                }
                                return c.getText();
                            }).toList()
                    ));
                }
            }
            case "csv", "tsv" -> {
                // Files.lines reads UTF-8 one physical line at a time, so each line is one row and
                // a quoted field containing a line break spans two rows.
                try (Stream<String> lines = Files.lines(path)) {
                    listConsumer.accept(lines.map(line -> {
                        String[] fields;
                        if (extension.equals("tsv")) {
                            // The limit of -1 keeps trailing empty fields, so a line ending in a
                            // tab still yields a final empty field.
                            fields = line.split("\t", -1);
                        } else {
                            // String.split treats the delimiter as a regex, so characters like "|"
                            // or "." need escaping; a quoted field keeps its delimiters.
                            fields = line.split(csvSplit(this.delimiter, quoteBy), -1);
                        }
                        return Arrays.stream(fields).<Object>map(s -> {
                            // A field made of a quote, x, two quotes, y and a quote becomes x"y
                            // when the quote character is a double quote.
                            if (!quoteBy.isEmpty() && s.startsWith(quoteBy) && s.endsWith(quoteBy)) {
                                s = s.substring(1, s.length() - 1).replace(quoteBy + quoteBy, quoteBy);
                            }
                            // Numeric-looking text becomes BigDecimal only when its toString gives
                            // the same text back, so e.g. "007" stays a string for a text column.
                            if (StringUtils.isNumeric(s) && new BigDecimal(s).toString().equals(s)) {
                                return new BigDecimal(s);
                            }
                            return s;
                        }).toList();
                    }));
                }
            }
            // The IOException is caught in the producer like any other read failure.
            default -> throw new IOException("Unsupported file format: " + extension);
        }
    }

    /**
     * The regex a CSV line is split with: the delimiter, or with a quote set, only a delimiter
     * followed by an even number of quotes, so a quoted field keeps its delimiters.
     */
    public static String csvSplit(String delimiter, String quoteBy) {
        String q = Pattern.quote(quoteBy);
        // With a comma and a double quote, in a,"b,c",d the first comma has two quotes after it
        // and splits, while the comma inside has one and does not; the delimiter itself goes into
        // the pattern unquoted.
        return quoteBy.isEmpty() ? delimiter : "(?:" + delimiter + ")(?=(?:[^" + q + "]*" + q + "[^" + q + "]*" + q + ")*[^" + q + "]*$)";
    }

    public String getFilePath() {
        return filePath;
    }

    public String getLogFilePath() {
        // logFile is transient, so after deserialization the saved path is used.
        if (logFile != null) {
            return logFile.getAbsolutePath();
        }
        return savedLogFilePath;
    }

    /**
     * Epoch milliseconds set by start(); null until then.
     */
    public Long getStartDateTime() {
        return startDateTime;
    }

    /**
     * Epoch milliseconds; null until call() finishes in any way.
     */
    public Long getEndDateTime() {
        return endDateTime;
    }
}
