/*
 * Exports the rows of a list of database tables as SQL insert scripts, Excel workbooks, CSV, TSV
 * or bulk-index JSON lines, running as a JavaFX background task that reports its title, message
 * and progress. start() submits the task to a single daemon thread, which runs call(). call()
 * connects and refreshes each table's columns, constraints and indices, opens any output shared by
 * all tables, and then hands each table to exportTable(). exportTable() reads row maps from an
 * object stream, writes a format header, and passes every row to a per-format callback that
 * formats the values and writes them to the current stream or worksheet. Title, message and
 * progress are copied into plain fields so readObject can replay them, and a temporary log file
 * records how each table ended.
 */
package com.evdero.sqlife.dto;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbTable;
import com.evdero.common.enums.LostTypes;
import com.evdero.common.response.Result;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.base.TaskItem;
import com.evdero.sqlife.component.Database;
import com.evdero.web.base.JdbcAdapter;
import com.evdero.web.dialects.PgAdapter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serial;
import java.lang.reflect.Array;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.concurrent.Task;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

/**
 * Data Export Background Task
 * Implements TaskItem to run in background with visual progress
 */
@Slf4j
@SuppressWarnings("rawtypes")
public class DataExportTask extends Task<Void> implements TaskItem {
    
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * One encoder instance is shared by the SQL, Excel, CSV and bulk formatters; it is used only
     * when the base64 option is on, e.g. bytes {0, 1, 2} become "AAEC".
     */
    private static final Base64.Encoder BASE64_ENCODER = Base64.getEncoder();
    /**
     * Turns STRUCT/ARRAY marker maps and plain lists into JSON text for Excel, CSV, TSV and bulk
     * output; see toJsonText.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Type names taken from structured values must match this before they are put into SQL text:
     * only letters, digits, underscore, dollar and dot. So "public.addr_t" passes, while "addr t"
     * or "a(b)" make sanitizeTypeName return null.
     */
    private static final Pattern SAFE_SQL_TYPE_NAME = Pattern.compile("[A-Za-z0-9_$.]+");
    /**
     * JDBC type codes whose values arrive as byte arrays. call() uses the set both to reject a
     * table and to drop its columns, and the formatters repeat the same four codes as switch
     * cases.
     */
    private static final Set<Integer> BINARY_TYPES = Set.of(Types.BINARY, Types.VARBINARY, Types.BLOB, Types.LONGVARBINARY);

    /**
     * The per-table log gets a progress line each time the exported row count is a multiple of
     * this, e.g. after rows 100, 200 and 300.
     */
    private static final int EXPORT_BATCH = 100;

    
    @Getter
    private final DbCfg dbCfg;
    /**
     * The caller's table descriptors. call() overwrites their columns, constraints and indices
     * with freshly fetched definitions, so the same objects drive both the metadata pass and the
     * export pass.
     */
    private final List<DbTable> tables;
    @Getter
    private final String filePath;
    /**
     * Expected to be "SQL", "Excel", "CSV", "TSV" or "Bulk". Any other value makes exportTable
     * throw, but only after call() has connected and fetched all metadata.
     */
    private final String format;
    /**
     * When true, filePath names one output file shared by all tables. When false, filePath is used
     * as a directory that receives one file per table.
     */
    private final boolean singleFile;
    /**
     * Wraps whichever output stream is in use in a zip archive, so there is one archive in
     * single-file mode and one archive per table otherwise.
     */
    private final boolean zipFile;
    /**
     * Wraps every CSV/TSV field, header names included. In CSV it is also doubled inside values.
     */
    private final String quoteBy;
    private final String delimiter;
    private final boolean ignoreBinaryColumn;
    private final boolean base64;
    private final boolean ignoreLongTextColumn;
    private final boolean escapeLineBreaker;
    private final boolean ignoreSchema;
    private final boolean truncateTable;
    /**
     * Only affects Bulk output: the primary-key values become the document _id.
     */
    private final boolean usePkAsId;
    private final boolean includeConstraints;
    /**
     * In SQL output a commit statement follows every commitBatch-th insert. The count starts at 1
     * for each table.
     */
    private final boolean commitEvery;
    private final int commitBatch;
    private final String datePattern;
    private final String tsPattern;
    /**
     * Maximum number of fraction-of-second digits printed for timestamps. Trailing zeros are
     * dropped, down to no fraction at all.
     */
    private final int fractionDigits;
    /**
     * Taken from the Database when the task is built. It quotes names through regularize and
     * builds the dialect-specific date, timestamp, disable and enable statements.
     */
    private final JdbcAdapter jdbcAdapter;
    private final String sessionUser;
    /**
     * Runtime-only state that is not restored by deserialization. sessionId is set in call() and
     * used for every server call and for the disconnect in the finally block.
     */
    private transient ExecutorService executor;
    private transient String sessionId;
    private transient File logFile;
    
    // Task state
    private transient volatile boolean running = false;
    /**
     * Read by the task list through isInRun, isCompleted and isCancelled. They are volatile
     * because the worker thread writes them and stop() writes them from another thread.
     */
    private transient volatile boolean completed = false;
    private transient volatile boolean cancelled = false;
    
    // Serializable task metadata (survive serialization)
    private String savedTitle = "";
    /**
     * Plain copies of the JavaFX title, message and progress. They are kept because the task's
     * properties are not carried through serialization, and readObject replays these copies.
     */
    private String savedMessage = "";
    private double savedProgress = 0;
    private String savedLogFilePath = null;
    
    // Timing information
    @Getter
    private Long startDateTime = null;
    /**
     * Epoch milliseconds set by call() on success, cancellation or failure. It stays null while
     * the export runs, and startDateTime is set by start().
     */
    @Getter
    private Long endDateTime = null;
    
    public DataExportTask(
            DbCfg dbCfg,
            List<DbTable> tables,
            String filePath,
            String format,
            boolean singleFile,
            boolean zipFile,
            String quoteBy,
            String delimiter,
            boolean ignoreBinaryColumn,
            boolean base64,
            boolean ignoreLongTextColumn,
            boolean escapeLineBreaker,
            boolean ignoreSchema,
            boolean truncateTable,
            boolean usePkAsId,
            boolean includeConstraints,
            boolean commitEvery,
            int commitBatch,
            String datePattern,
            String tsPattern,
            int fractionDigits,
            Database database) {
        // Only the dialect adapter and session user are kept from the Database argument, not the
        // Database itself.
        this.dbCfg = dbCfg;
        this.tables = tables;
        this.filePath = filePath;
        this.format = format;
        this.singleFile = singleFile;
        this.zipFile = zipFile;
        this.quoteBy = quoteBy;
        this.delimiter = delimiter;
        this.ignoreBinaryColumn = ignoreBinaryColumn;
        this.base64 = base64;
        this.ignoreLongTextColumn = ignoreLongTextColumn;
        this.escapeLineBreaker = escapeLineBreaker;
        this.ignoreSchema = ignoreSchema;
        this.truncateTable = truncateTable;
        this.usePkAsId = usePkAsId;
        this.includeConstraints = includeConstraints;
        this.commitEvery = commitEvery;
        this.commitBatch = commitBatch;
        this.datePattern = datePattern;
        this.tsPattern = tsPattern;
        this.fractionDigits = fractionDigits;
        this.jdbcAdapter = database.getDialect();
        this.sessionUser = database.getSessionUser();
    }
    
    /**
     * Start the task in background thread
     */
    @Override
    public void start() {
        running = true;
        startDateTime = System.currentTimeMillis();
        
        // Update task metadata
        String fileName = new File(filePath).getName();
        // Picks singular or plural wording, so one table reads "1 " plus the singular word and
        // three tables read "3 " plus the plural word.
        String tableText = tables.size() == 1 
                ? "1 " + ResourceBundleHolder.tr("Task.table") 
                : tables.size() + " " + ResourceBundleHolder.tr("Task.tables");
        updateTitle(ResourceBundleHolder.tr("Task.export") + " " + tableText + " to " + fileName);
        updateProgress(0, 100);
        
        // Create daemon thread for async execution
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });

        // submit runs Task.run on the daemon thread, and Task.run calls call(). Because the thread
        // is a daemon, a running export does not keep the JVM alive on exit.
        executor.submit(this);
    }
    
    @Override
    protected void updateTitle(String title) {
        super.updateTitle(title);
        // Each update goes to the JavaFX property and is also copied into a field that survives
        // serialization. readObject calls super directly, so a replay does not copy again.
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
        // Progress is saved as a percentage, e.g. updateProgress(3, 4) stores 75.0. The max check
        // avoids dividing by zero, and readObject later replays 75.0 as updateProgress(75.0,
        // 100.0).
        if (max > 0) {
            this.savedProgress = (workDone / max) * 100;
        }
    }

    /**
     * Deserialization hook - restores UI properties from saved properties
     */
    @Serial
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // The replay is posted with runLater to the FX application thread, where JavaFX properties
        // are updated. Empty messages and zero progress are skipped, so a task that never started
        // keeps its defaults.
        Platform.runLater(() -> {
            if (savedTitle != null && !savedTitle.isEmpty()) {
                super.updateTitle(savedTitle);
            }
            if (savedMessage != null && !savedMessage.isEmpty()) {
                super.updateMessage(savedMessage);
            }
            if (savedProgress > 0) {
                super.updateProgress(savedProgress, 100.0);
            }
        });
    }
    
    /**
     * Stop the task
     */
    @Override
    public void stop() {
        // The flag is set first, so the worker's isCancelled checks see it. cancel() moves the
        // JavaFX Task into its cancelled state, and shutdownNow interrupts the worker thread.
        // After deserialization the executor is null, hence the check.
        cancelled = true;
        running = false;
        cancel(); // JavaFX Task cancel
        if (executor != null) {
            executor.shutdownNow();
        }
    }
    
    /**
     * Get current progress percentage (0-100)
     */
    @Override
    public double progress() {
        // Returns the JavaFX progress value, which is workDone divided by max. For example,
        // updateProgress(100, 100) reads as 1.0 here, while savedProgress keeps the percentage
        // form.
        return getProgress();
    }
    
    /**
     * Get task description
     */
    @Override
    public String digest() {
        // Shows the database name, the table count and only the last part of the output path.
        return String.format("(%s) Export %d tables to %s",
                dbCfg.getDbName(), 
                tables.size(), 
                new File(filePath).getName());
    }
    
    /**
     * Check if task is in run state
     */
    @Override
    public boolean isInRun() {
        return running;
    }
    
    /**
     * Check if task completed successfully
     */
    @Override
    public boolean isCompleted() {
        return completed;
    }
    
    /**
     * Check if task was cancelled
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Main execution method - exports data
     */
    @Override
    protected Void call() throws Exception {
        // Local start time, used only for the duration shown in the success message.
        long startTime = System.currentTimeMillis();
        running = true;
        
        try {
            // Both formatters are built once per run and shared by the CSV and TSV writers. An
            // invalid pattern throws inside the try, so the failure message is set.
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(datePattern);
            // With fractionDigits 3, a time with 120 milliseconds prints ".12", and a whole second
            // prints no fraction and no decimal point, because the minimum width is zero.
            DateTimeFormatter timestampFormatter = new DateTimeFormatterBuilder()
                    .appendPattern(tsPattern)
                    .appendFraction(ChronoField.NANO_OF_SECOND, 0, fractionDigits, true)
                    .toFormatter();

            updateTitle(ResourceBundleHolder.tr("Export.data"));
            
            // Create log file
            try {
                // If the log file cannot be created, the export stops before connecting. Its path
                // is also saved, so getLogFilePath still works after deserialization.
                logFile = File.createTempFile("sqlife-export-", ".log");
                savedLogFilePath = logFile.getAbsolutePath();
                log.info("Log file created: {}", logFile.getAbsolutePath());
            } catch (IOException ex) {
                log.error("Failed to create log file", ex);
                updateMessage(ResourceBundleHolder.tr("CreateFailed").formatted(ex.getMessage()));
                throw ex;
            }
            
            // Connect to database
            Result connectResult = DesktopApp.client.connect(dbCfg);
            // Any code other than 200 counts as failure, and its message is both shown and thrown.
            // On success the data is the session id used by every later client call and by the
            // disconnect in the finally block.
            if (connectResult.getCode() != 200) {
                updateMessage(connectResult.getMsg());
                throw new ValidationException(connectResult.getMsg());
            }
            sessionId = (String) connectResult.getData();
            
            // Prepare for export
            updateMessage(ResourceBundleHolder.tr("Export.preparing"));
            // This first pass fetches every table definition before any output file is opened. A
            // failing fetch or a rejected binary column therefore stops the export with no partial
            // files.
            for(DbTable table : tables) {
                if (isCancelled()) {
                    throw new CancellationException("Task cancelled");
                }

                Result getTableResult = DesktopApp.client.getTableAndView(sessionId, table.getSchemaName(), table.getObjectName());
                if(getTableResult.getCode() != 200) {
                    throw new ValidationException(getTableResult.getMsg());
                }
                DbTable tableDef = (DbTable) getTableResult.getData();
                // BLOB, BINARY, VARBINARY and LONGVARBINARY columns all hold byte arrays and count here.
                long binaryColumns = tableDef.getColumns().stream().filter(col -> BINARY_TYPES.contains(col.getType())).count();

                // Binary columns that are neither dropped nor base64-encoded stop the whole export
                // here, before any file is opened.
                if(!ignoreBinaryColumn && binaryColumns > 0 && !base64) {
                    throw new ValidationException(ResourceBundleHolder.tr("Export.binaryColumn").formatted(table.getSchemaName() + "." + table.getObjectName()));
                }

                // Replaces the columns with the fetched list. Binary columns are dropped when
                // ignoreBinaryColumn is set and CLOB columns when ignoreLongTextColumn is set, so
                // id INTEGER, photo BLOB and notes CLOB with both flags leave just id. The same
                // two flags are passed to getObjectInputStream later.
                table.setColumns(
                        tableDef.getColumns().stream()
                                .filter(col -> !ignoreBinaryColumn || !BINARY_TYPES.contains(col.getType()))
                                .filter(col -> !ignoreLongTextColumn || col.getType() != Types.CLOB)
                                .toList()
                );
                table.setConstraints(tableDef.getConstraints());
                table.setIndices(tableDef.getIndices());
            }

            // Export data
            updateMessage(ResourceBundleHolder.tr("Export.exporting"));
            // This is the output file in single-file mode and the parent directory in per-table
            // mode.
            File exportFile = new File(filePath);

            // The shared resources exist only in single-file mode, and the workbook only for
            // Excel. Try-with-resources closes them in reverse order, so the workbook is closed
            // before the zip stream and file stream beneath it, and the log writer is closed last.
            try (
                    BufferedWriter logWriter = new BufferedWriter(new FileWriter(logFile));
                    BufferedOutputStream rootOutputStream = singleFile ? new BufferedOutputStream(new FileOutputStream(exportFile)) : null;
                    ZipOutputStream rootZipOutputStream = zipFile && singleFile ? new ZipOutputStream(rootOutputStream) : null;
                    Workbook workbook = singleFile && format.equals("Excel") ? new Workbook(rootZipOutputStream != null ? rootZipOutputStream : rootOutputStream, "SQLife", "1.0") : null
                ) {

                // Log preamble with export time and session user. Each table's section is appended
                // after it.
                logWriter.write("""
                    -- SQLife Export
                    -- Exported at %s
                    -- Exported by %s
                    
                    """.formatted(new Timestamp(System.currentTimeMillis()), sessionUser));
                // If Excel and singleFile, create ZipEntry for Excel file inside zip
                if (format.equals("Excel") && singleFile && rootZipOutputStream != null) {
                    // In zipped single-file Excel mode the whole workbook is one zip entry named
                    // after the output file, e.g. "orders.zip" holds "orders.xlsx". Other formats
                    // add one entry per table in exportTable instead.
                    rootZipOutputStream.putNextEntry(new ZipEntry(exportFile.getName().replace(".zip", ".xlsx")));
                }

                // Counts finished tables. exportTable increments it only after a table succeeds,
                // so after 2 of 5 tables the call below saves 40 percent.
                AtomicInteger currentTable = new AtomicInteger(0);

                for(DbTable table : tables) {
                    if (isCancelled()) {
                        throw new CancellationException("Task cancelled");
                    }

                    exportTable(
                            table,
                            exportFile,
                            logWriter,
                            rootOutputStream,
                            rootZipOutputStream,
                            workbook,
                            dateFormatter,
                            timestampFormatter,
                            currentTable
                    );

                    updateProgress(currentTable.get(), tables.size());
                    updateMessage(ResourceBundleHolder.tr("Progress.percent").formatted(currentTable.get(), tables.size()));
                }
            } catch (Exception ex) {
                // exportTable wraps every failure, CancellationException included, in a
                // ValidationException. The cancelled flag is checked here to turn such a failure
                // back into a cancellation.
                if (isCancelled()) {
                    throw new CancellationException("Task cancelled");
                }
                log.error("Failed to write file", ex);
                // Any other failure is rethrown with only its message. This includes errors raised
                // while closing the shared workbook, zip or streams.
                throw new ValidationException(ex.getMessage());
            }
            
            // Check if cancelled during export
            if (isCancelled()) {
                throw new CancellationException("Task cancelled");
            }

            // Record the last export time of each table
            for (DbTable exportedTable : tables) {
                // Export times are recorded only after every table has been written and all
                // streams are closed. A failure or cancellation records none.
                DesktopApp.client.addLastExportTime(dbCfg, exportedTable, "1");
            }
            
            // Success - update progress to 100%
            updateProgress(1.0, 1.0);

            // Wall time in seconds, e.g. 2500 ms gives 2.5. It feeds the formatted Progress text
            // together with the table count twice.
            double duration = (System.currentTimeMillis() - startTime) / 1000.0; // Convert to seconds
            String progressMessage = ResourceBundleHolder.tr("Progress")
                    .formatted(tables.size(), tables.size(), duration);
            
            updateMessage(ResourceBundleHolder.tr("ExportDataSuccess") + " - " + progressMessage);
            updateProgress(100, 100);
            
            // Mark as completed
            completed = true;
            endDateTime = System.currentTimeMillis();
            running = false;
            
            // Return void
            return null;
            
        } catch (CancellationException e) {
            log.info("Export cancelled");
            updateMessage(ResourceBundleHolder.tr("CancelExportingData"));
            // The flags and end time are set for the task list, and the exception is rethrown so
            // Task.run sees the cancellation.
            cancelled = true;
            endDateTime = System.currentTimeMillis();
            running = false;
            throw e;
            
        } catch (Exception e) {
            log.error("Exception when exporting data", e);
            // The cause's message is preferred because exportTable wraps failures as
            // ValidationException(ex). The cause then holds the original text, such as an
            // IOException's message.
            String errorMsg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            updateMessage(ResourceBundleHolder.tr("FailedToExportData").formatted(errorMsg));
            endDateTime = System.currentTimeMillis();
            running = false;
            throw e;
        } finally {
            // Disconnect from database
            if (sessionId != null) {
                // Runs on success, cancellation and failure once a session exists. Disconnect
                // errors are only logged, so they cannot replace the export's own outcome.
                try {
                    DesktopApp.client.disconnect(sessionId, true, null);
                } catch (Exception disconnectEx) {
                    log.error("Error disconnecting from database", disconnectEx);
                }
            }
        }
    }
    
    /**
     * Export a single table
     */
    private void exportTable(
            DbTable table,
            File exportFile,
            BufferedWriter logWriter,
            BufferedOutputStream rootOutputStream,
            ZipOutputStream rootZipOutputStream,
            Workbook workbook,
            DateTimeFormatter dateFormatter,
            DateTimeFormatter timestampFormatter,
            AtomicInteger currentTable) throws Exception {

        // Collects this table's log section. It is written once, either at the end or by the
        // failure handler.
        StringBuilder logBuilder = new StringBuilder();
        String tblName = table.getSchemaName() + "." + table.getObjectName();
        // Only SQL output passes names through the dialect's regularize. These adjusted names are
        // also what getObjectInputStream, the log and the SQL statements receive.
        String schemaName = "SQL".equals(format) ? jdbcAdapter.regularize(table.getSchemaName(), true) : table.getSchemaName();
        String objectName = "SQL".equals(format) ? jdbcAdapter.regularize(table.getObjectName(), true) : table.getObjectName();

        // An unknown format fails here, before any file for this table is opened.
        String fileExt = switch (format) {
            case "SQL" -> ".sql";
            case "Excel" -> ".xlsx";
            case "CSV" -> ".csv";
            case "TSV" -> ".tsv";
            case "Bulk" -> ".bulk";
            default -> throw new ValidationException("Unsupported format: " + format);
        };

        // In per-table mode, table sales.orders exported as CSV into directory out gives
        // out/sales.orders.csv, or out/sales.orders.zip holding sales.orders.csv when zipping.
        String archiveExt = zipFile ? ".zip" : fileExt;

        File curExportFile = singleFile ? exportFile : new File(exportFile, tblName + archiveExt);

        try (
            BufferedOutputStream singleOutputStream = !singleFile ? new BufferedOutputStream(new FileOutputStream(curExportFile)) : null;
            ZipOutputStream singleZipOutputStream = zipFile && !singleFile ? new ZipOutputStream(singleOutputStream) : null;
            Workbook localWorkbook = workbook != null ? null : (format.equals("Excel") ? new Workbook(singleZipOutputStream != null ? singleZipOutputStream : singleOutputStream, "SQLife", "1.0") : null)
        ) {
            // Exactly one of the two base streams is non-null, because singleFile decides which
            // one was opened.
            OutputStream out = rootOutputStream != null ? rootOutputStream : singleOutputStream;
            ZipOutputStream zipOut = rootZipOutputStream != null ? rootZipOutputStream : singleZipOutputStream;

            // Each table gets its own zip entry, except in single-file Excel mode, whose single
            // entry call() already opened. So a zipped single-file CSV export holds one .csv entry
            // per table.
            if(zipOut != null && (!format.equals("Excel") || !singleFile)) {
                String entryName;
                entryName = tblName + fileExt;
                zipOut.putNextEntry(new ZipEntry(entryName));
            }

            if(zipOut != null) {
                // Writers then write through the zip stream, so bytes land in the current entry
                // rather than directly in the file.
                out = zipOut;
            }

            // Excel only: one sheet per table named schema.table, in the shared workbook in
            // single-file mode and otherwise in this table's own workbook.
            Worksheet worksheet = workbook != null
                    ? workbook.newWorksheet(schemaName + "." + objectName)
                    : (localWorkbook != null ? localWorkbook.newWorksheet(schemaName + "." + objectName) : null);

            logBuilder.append("-- ").append(schemaName).append(".").append(objectName).append("\n");
            
            // Get table object stream
            Result getObjectInputStreamResult = DesktopApp.client.getObjectInputStream(sessionId, 
                    schemaName, objectName, ignoreBinaryColumn, ignoreLongTextColumn);
            if(getObjectInputStreamResult.getCode() != 200) {
                throw new ValidationException(getObjectInputStreamResult.getMsg());
            }
            
            // The loop reads rows from this stream one HashMap at a time, keyed by column name,
            // and treats EOFException as the end of the table.
            ObjectInputStream objectInputStream = (ObjectInputStream) getObjectInputStreamResult.getData();
            // Also serves as the row index. The Excel header goes to row 0 while the counter is 0,
            // data rows go to 1..n, and SQL commit batching uses the same count.
            AtomicInteger rowsExported = new AtomicInteger(0);
            
            // Write header (for formats that need it)
            writeHeader(out, worksheet, table, schemaName, objectName, rowsExported);
            
            // Create format-specific copy callback
            Consumer<Map<String, Object>> copyCallback = switch (format) {
                case "SQL" -> createSqlCallback(out, table, schemaName, objectName, rowsExported);
                case "Excel" -> createExcelCallback(worksheet, table, rowsExported);
                case "CSV" -> createCsvCallback(out, table, delimiter, dateFormatter, timestampFormatter, rowsExported);
                case "TSV" -> createTsvCallback(out, table, dateFormatter, timestampFormatter, rowsExported);
                case "Bulk" -> createBulkCallback(out, table, objectName, rowsExported);
                default -> throw new ValidationException("Unsupported format: " + format);
            };
            
            // Process data rows
            while (true) {
                // Check for cancellation
                if (isCancelled()) {
                    throw new CancellationException("Task cancelled");
                }
                
                try {
                    HashMap<String, Object> row = (HashMap<String, Object>)objectInputStream.readObject();
                    copyCallback.accept(row);

                    // Checked after the callback has incremented the counter, so the line reports
                    // whole hundreds of rows already written.
                    if(rowsExported.get() % EXPORT_BATCH == 0) {
                        logBuilder.append("-- Exported ").append(rowsExported.get()).append(" rows\n");
                    }
                } catch (EOFException ex) {
                    log.info("End of Stream");

                    // Enable constraints and indices for SQL format
                    if(format.equals("SQL") && includeConstraints) {
                        out.write("\n".getBytes());
                        for(DbTable.Index index : table.getIndices()) {
                            if(index.isPrimaryIndex()) {
                                continue;
                            }
                            out.write(jdbcAdapter.getEnableIndexSql(index).getSql().getBytes());
                        }
                        for(DbTable.Constraint constraint : table.getConstraints()) {
                            if(constraint.getType().equals("P")) {
                                continue;
                            }
                            out.write(jdbcAdapter.getEnableConstraintSql(constraint).getSql().getBytes());
                        }
                    }

                    logBuilder.append("-- Exported ").append(rowsExported.get()).append(" rows\n");
                    logBuilder.append("-- Finished ").append(schemaName).append(".").append(objectName)
                            .append(" at ").append(new Timestamp(System.currentTimeMillis())).append("\n\n");
                    break;
                } catch (Exception ex) {
                    log.error("Failed to read object from stream", ex);
                    throw new ValidationException(ex.getMessage());
                }
            }

        } catch (Exception ex) {
            // Failure path, also reached by cancellation. The partial log section plus a failure
            // line is flushed before rethrowing, so the log covers every table up to the failing
            // one, and currentTable is not advanced.
            logBuilder.append("-- Failed ").append(schemaName).append(".").append(objectName)
                    .append(" at ").append(new Timestamp(System.currentTimeMillis())).append("\n")
                    .append("-- ").append(ex.getMessage()).append("\n\n");
            logWriter.write(logBuilder.toString());
            logWriter.flush();
            throw new ValidationException(ex);
        }

        // Reached only when the stream ended normally, so progress counts completed tables only.
        currentTable.incrementAndGet();

        // Write log
        logWriter.write(logBuilder.toString());
        logWriter.flush();
    }
    
    /**
     * Write format-specific header
     */
    private void writeHeader(
            OutputStream out,
            Worksheet worksheet,
            DbTable table,
            String schemaName,
            String objectName,
            AtomicInteger rowsExported) throws IOException {
        switch (format) {
            case "SQL":
                // Optional truncate, then disable constraints and indices for SQL format
                if(truncateTable) {
                    // Honors ignoreSchema, giving "truncate table orders;" or "truncate table
                    // sales.orders;".
                    out.write(("truncate table %s;\n".formatted(ignoreSchema ? objectName : schemaName + "." + objectName)).getBytes());
                }
                // Disable statements are written before any insert. Primary indexes and "P"
                // constraints are skipped, matching the enable statements written after the last
                // row.
                if(includeConstraints) {
                    for(DbTable.Constraint constraint : table.getConstraints()) {
                        if(constraint.getType().equals("P")) {
                            continue;
                        }
                        out.write(jdbcAdapter.getDisableConstraintSql(table).getSql().getBytes());
                    }

                    for(DbTable.Index index : table.getIndices()) {
                        if(index.isPrimaryIndex()) {
                            continue;
                        }
                        out.write(jdbcAdapter.getDisableIndexSql(index).getSql().getBytes());
                    }
                    out.write("\n".getBytes());
                }
                break;

            case "Excel":
                for(int columnIndex = 0; columnIndex < table.getColumns().size(); columnIndex++) {
                    DbColumn col = table.getColumns().get(columnIndex);
                    // Header names go to the row given by the counter, which is still 0 here, so
                    // data rows start at 1.
                    worksheet.value(rowsExported.get(), columnIndex, col.getName());
                }
                break;

            case "CSV":
                // Each name is wrapped in quoteBy and joined by delimiter, so quote `"`, delimiter
                // `,` and columns id, name give `"id","name"`. With no columns only the newline is
                // written.
                out.write(table.getColumns().stream()
                        .map(DbColumn::getName)
                        .map(name -> quoteBy + name + quoteBy)
                        .reduce((a, b) -> a + delimiter + b)
                        .orElse("")
                        .getBytes()
                );
                out.write("\n".getBytes());
                break;

            case "TSV":
                // Same as CSV but joined by a tab, whatever delimiter is set to.
                out.write(table.getColumns().stream()
                        .map(DbColumn::getName)
                        .map(name -> quoteBy + name + quoteBy)
                        .reduce((a, b) -> a + "\t" + b)
                        .orElse("")
                        .getBytes()
                );
                out.write("\n".getBytes());
                break;

            default:
                // No header for Bulk
                break;
        }
    }
    
    /**
     * Create callback for SQL format
     */
    private Consumer<Map<String, Object>> createSqlCallback(
            OutputStream out,
            DbTable table,
            String schemaName,
            String objectName,
            AtomicInteger rowsExported) {
        return row -> {
            // Counts from 1, and the count is taken before writing so commit batching sees this
            // row. The statement reads e.g. "insert into sales.orders(id,name)" then "values
            // (1,'a');" on the next line, with the trailing commas of both lists removed by
            // deleteCharAt.
            int rows = rowsExported.incrementAndGet();
            StringBuilder rowBuilder = new StringBuilder();
            rowBuilder.append("insert into ");
            if(!ignoreSchema) {
                rowBuilder.append(schemaName).append(".");
            }
            rowBuilder.append(objectName).append("(");

            for(DbColumn column : table.getColumns()) {
                rowBuilder.append(column.getName()).append(",");
            }
            rowBuilder.deleteCharAt(rowBuilder.length() - 1);
            rowBuilder.append(")\nvalues (");

            for(DbColumn column : table.getColumns()) {
                Object obj = row.get(column.getName());
                if (obj == null) {
                    rowBuilder.append("null");
                } else {
                    String value = formatValueForSql(obj, column.getType());
                    rowBuilder.append(value);
                }
                rowBuilder.append(",");
            }
            rowBuilder.deleteCharAt(rowBuilder.length() - 1);
            rowBuilder.append(");\n");

            try {
                out.write(rowBuilder.toString().getBytes());
            } catch (IOException ex) {
                throw new ValidationException(ex);
            }

            // With commitBatch 500, "commit;" follows rows 500, 1000 and so on. A table with 499
            // rows gets none.
            if (commitEvery && (rows % commitBatch == 0)) {
                try {
                    out.write("commit;\n\n".getBytes());
                } catch (IOException ex) {
                    throw new ValidationException(ex);
                }
            }
        };
    }
    
    /**
     * Format value for SQL insert
     */
    private String formatValueForSql(Object obj, int sqlType) {
        // Marker maps for STRUCT or ARRAY take precedence over the column's JDBC type.
        if (isStructuredValue(obj)) {
            return formatStructuredValueForSql(obj);
        }

        return switch (sqlType) {
            case Types.BIGINT, Types.NUMERIC, Types.INTEGER, Types.DOUBLE -> obj.toString();
            case Types.BINARY, Types.VARBINARY, Types.BLOB, Types.LONGVARBINARY ->
                    base64 ? "'" + BASE64_ENCODER.encodeToString((byte[]) obj) + "'" : obj.toString();
            case Types.DATE -> {
                // The date is shown in the system time zone and formatted with datePattern. The
                // dialect then wraps that text in its own date expression.
                String formatted = Instant.ofEpochMilli(((Date)obj).getTime())
                        .atZone(ZoneId.systemDefault())
                        .toLocalDateTime()
                        .format(DateTimeFormatter.ofPattern(datePattern));
                yield jdbcAdapter.getDateExpression(formatted, datePattern);
            }
            // -102 and -101 are vendor-specific timestamp type codes
            case LostTypes.TIMESTAMPLTZ, LostTypes.TIMESTAMPTZ, Types.TIMESTAMP -> {
                // Converted through getTime milliseconds, so only millisecond precision reaches
                // the formatter. The formatter is rebuilt for each value here, unlike the shared
                // one in call().
                String formatted = Instant.ofEpochMilli(((Timestamp)obj).getTime())
                        .atZone(ZoneId.systemDefault())
                        .toLocalDateTime()
                        .format(new DateTimeFormatterBuilder()
                                .appendPattern(tsPattern)
                                .appendFraction(ChronoField.NANO_OF_SECOND, 0, fractionDigits, true)
                                .toFormatter());
                yield jdbcAdapter.getTsExpression(formatted, tsPattern, fractionDigits);
            }
            case Types.ARRAY -> formatStructuredValueForSql(obj);
            default -> {
                // Single quotes are doubled, so O'Neil becomes 'O''Neil'. With escapeLineBreaker,
                // tab, CR and LF become the two-character sequences backslash-t, backslash-r and
                // backslash-n.
                String escaped = Optional.of(obj).orElse("").toString().replace("'", "''");
                if (escapeLineBreaker) {
                    escaped = escaped.replace("\t", "\\t")
                                   .replace("\r", "\\r")
                                   .replace("\n", "\\n");
                }
                yield "'" + escaped + "'";
            }
        };
    }

    /**
     * Builds SQL literals for marker maps, arrays and lists. A STRUCT with sqlTypeName addr_t and
     * attributes ['x', 5] gives ROW('x', 5)::addr_t on PostgreSQL and addr_t('x', 5) elsewhere. An
     * ARRAY of 1 and 2 gives ARRAY[1, 2] on PostgreSQL, otherwise baseType(1, 2), or {1, 2}
     * without a usable base type.
     */
    private String formatStructuredValueForSql(Object value) {
        if (value == null) {
            return "null";
        }

        // Java arrays, primitive ones included, become lists first, so they follow the list branch
        // below.
        Object normalized = toListIfArray(value);

        if (normalized instanceof Map<?, ?> map) {
            Object kindRaw = map.get("_kind");
            String kind = kindRaw == null ? null : kindRaw.toString();

            if ("STRUCT".equals(kind)) {
                String typeName = sanitizeTypeName(Objects.toString(map.get("sqlTypeName"), null));
                List<?> attributes = map.get("attributes") instanceof List<?> list ? list : Collections.emptyList();
                String args = attributes.stream()
                        .map(this::formatNestedSqlLiteral)
                        .collect(Collectors.joining(", "));

                String structLiteral = "ROW(" + args + ")";
                if (isPostgreSqlDialect()) {
                    // A type name that fails sanitizing is dropped, leaving a bare ROW(...)
                    // without a cast.
                    return structLiteral + (typeName == null || typeName.isBlank() ? "" : "::" + typeName);
                }
                if (typeName != null && !typeName.isBlank()) {
                    return typeName + "(" + args + ")";
                }

                // Keep ROW(...) as a semantic fallback for other dialects.
                return structLiteral;
            }

            if ("ARRAY".equals(kind)) {
                List<?> values = map.get("values") instanceof List<?> list ? list : Collections.emptyList();
                String args = values.stream()
                        .map(this::formatNestedSqlLiteral)
                        .collect(Collectors.joining(", "));

                if (isPostgreSqlDialect()) {
                    return "ARRAY[" + args + "]";
                }

                String baseType = sanitizeTypeName(Objects.toString(map.get("baseTypeName"), null));
                if (baseType != null && !baseType.isBlank()) {
                    return baseType + "(" + args + ")";
                }

                return "{" + args + "}";
            }
        }

        if (normalized instanceof List<?> list) {
            String args = list.stream()
                    .map(this::formatNestedSqlLiteral)
                    .collect(Collectors.joining(", "));

            if (isPostgreSqlDialect()) {
                return "ARRAY[" + args + "]";
            }

            return "{" + args + "}";
        }

        // Maps without a known _kind and other plain objects end up as quoted text literals via
        // formatNestedSqlLiteral.
        return formatNestedSqlLiteral(normalized);
    }

    private boolean isPostgreSqlDialect() {
        // The dialect is decided only by the adapter's class.
        return jdbcAdapter instanceof PgAdapter;
    }

    /**
     * Returns the trimmed name, or null when it is blank or breaks the allow-list. Every caller
     * then omits the type name.
     */
    private String sanitizeTypeName(String typeName) {
        if (typeName == null) {
            return null;
        }

        String value = typeName.trim();
        if (value.isEmpty() || !SAFE_SQL_TYPE_NAME.matcher(value).matches()) {
            log.debug("Skip unsafe type name in export payload: {}", typeName);
            return null;
        }

        return value;
    }

    /**
     * Formats one element inside a structure. Nulls become null, numbers and booleans stay bare,
     * dates and timestamps go through the dialect expressions, nested structures and lists
     * recurse, and anything else is quoted with single quotes doubled.
     */
    private String formatNestedSqlLiteral(Object obj) {
        if (obj == null) {
            return "null";
        }

        if (isStructuredValue(obj) || obj instanceof List<?>) {
            return formatStructuredValueForSql(obj);
        }

        if (obj instanceof Number || obj instanceof Boolean) {
            return obj.toString();
        }

        if (obj instanceof Date date) {
            String formatted = Instant.ofEpochMilli(date.getTime())
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime()
                    .format(DateTimeFormatter.ofPattern(datePattern));
            return jdbcAdapter.getDateExpression(formatted, datePattern);
        }

        if (obj instanceof Timestamp timestamp) {
            String formatted = Instant.ofEpochMilli(timestamp.getTime())
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime()
                    .format(new DateTimeFormatterBuilder()
                            .appendPattern(tsPattern)
                            .appendFraction(ChronoField.NANO_OF_SECOND, 0, fractionDigits, true)
                            .toFormatter());
            return jdbcAdapter.getTsExpression(formatted, tsPattern, fractionDigits);
        }

        String value = obj.toString().replace("'", "''");
        return "'" + value + "'";
    }
    
    /**
     * Create callback for Excel format
     */
    private Consumer<Map<String, Object>> createExcelCallback(
            Worksheet worksheet,
            DbTable table,
            AtomicInteger rowsExported) {
        return row -> {
            // Counting starts at 1, so the first data row lands under the header row 0. Null
            // values are skipped, leaving empty cells.
            int rowIdx = rowsExported.incrementAndGet();
            for(int columnIndex = 0; columnIndex < table.getColumns().size(); columnIndex++) {
                DbColumn column = table.getColumns().get(columnIndex);
                Object obj = row.get(column.getName());
                if(obj == null) {
                    continue;
                }
                switch (column.getType()) {
                    case Types.BIGINT:
                    case Types.NUMERIC:
                    case Types.INTEGER:
                    case Types.DOUBLE:
                        worksheet.value(rowIdx, columnIndex, (Number) obj);
                        break;
                    case Types.DATE:
                    case Types.TIMESTAMP:
                        // Both DATE and TIMESTAMP values are written as local date-times in the
                        // system zone and styled with datePattern, so a timestamp column shows
                        // only what datePattern prints.
                        worksheet.value(rowIdx, columnIndex, Instant.ofEpochMilli(((java.util.Date)obj).getTime())
                                .atZone(ZoneId.systemDefault())
                                .toLocalDateTime());
                        worksheet.style(rowIdx, columnIndex).format(datePattern).set();
                        break;
                    case Types.BINARY, Types.VARBINARY, Types.BLOB, Types.LONGVARBINARY:
                        if(base64) {
                            worksheet.value(rowIdx, columnIndex, BASE64_ENCODER.encodeToString((byte[])obj));
                        } else {
                            worksheet.value(rowIdx, columnIndex, obj.toString());
                        }
                        break;
                    default:
                        // Structured marker maps are written as JSON text and everything else as
                        // its toString.
                        worksheet.value(rowIdx, columnIndex, isStructuredValue(obj) ? toJsonText(obj) : obj.toString());
                }
            }
        };
    }
    
    /**
     * Create callback for CSV format
     */
    private Consumer<Map<String, Object>> createCsvCallback(
            OutputStream out,
            DbTable table,
            String delimiter,
            DateTimeFormatter dateFormatter,
            DateTimeFormatter timestampFormatter,
            AtomicInteger rowsExported) {
        return row -> {
            rowsExported.incrementAndGet();
            StringBuilder rowBuilder = new StringBuilder();
            for(DbColumn column : table.getColumns()) {
                Object obj = row.get(column.getName());
                if (obj == null) {
                    // A null becomes an empty quoted field, e.g. `""` followed by the delimiter
                    // when quoteBy is a double quote.
                    rowBuilder.append(quoteBy).append(quoteBy).append(delimiter);
                    continue;
                }
                rowBuilder.append(quoteBy);
                String value = formatValueForCsv(obj, column.getType(), dateFormatter, timestampFormatter);
                // quoteBy characters inside values are doubled, so a value holding the quote
                // character keeps its field.
                rowBuilder.append(value.replace(quoteBy, quoteBy + quoteBy)).append(quoteBy).append(delimiter);
            }
            // Remove trailing delimiter
            rowBuilder.delete(rowBuilder.length() - delimiter.length(), rowBuilder.length());
            rowBuilder.append("\n");

            try {
                out.write(rowBuilder.toString().getBytes());
            } catch (IOException ex) {
                throw new ValidationException(ex);
            }
        };
    }
    
    /**
     * Create callback for TSV format
     */
    private Consumer<Map<String, Object>> createTsvCallback(
            OutputStream out,
            DbTable table,
            DateTimeFormatter dateFormatter,
            DateTimeFormatter timestampFormatter,
            AtomicInteger rowsExported) {
        return row -> {
            rowsExported.incrementAndGet();
            StringBuilder rowBuilder = new StringBuilder();
            for(DbColumn column : table.getColumns()) {
                Object obj = row.get(column.getName());
                if (obj == null) {
                    rowBuilder.append(quoteBy).append(quoteBy).append("\t");
                    continue;
                }
                rowBuilder.append(quoteBy);
                String value = formatValueForCsv(obj, column.getType(), dateFormatter, timestampFormatter);
                // Unlike CSV, quoteBy characters inside values are not doubled here.
                rowBuilder.append(value).append(quoteBy).append("\t");
            }
            // Remove trailing tab
            rowBuilder.delete(rowBuilder.length() - 1, rowBuilder.length());
            rowBuilder.append("\n");

            try {
                out.write(rowBuilder.toString().getBytes());
            } catch (IOException ex) {
                throw new ValidationException(ex);
            }
        };
    }
    
    /**
     * Create callback for Bulk format
     */
    private Consumer<Map<String, Object>> createBulkCallback(
            OutputStream out,
            DbTable table,
            String objectName,
            AtomicInteger rowsExported) {
        // Determine primary index columns
        List<String> pkColumns = table.getIndices().stream()
                .filter(DbTable.Index::isPrimaryIndex)
                .findFirst()
                .map(DbTable.Index::getColumnNames)
                .orElse(List.of());
        
        // If no primary index found, try to find primary constraint
        if (pkColumns.isEmpty()) {
            // Key columns come from the first primary index, or failing that from the first
            // constraint of type "P". If neither exists the list is empty and no _id is ever
            // written.
            pkColumns = table.getConstraints().stream()
                    .filter(c -> "P".equals(c.getType()))
                    .findFirst()
                    .map(DbTable.Constraint::getColumnNames)
                    .orElse(List.of());
        }
        
        // Make pkColumns final for use in lambda
        final List<String> finalPkColumns = pkColumns;
        
        return row -> {
            // Each row yields two lines: an action line such as { "index" : { "_index" : "orders",
            // "_id" : "7" } } and the document line with every column.
            rowsExported.incrementAndGet();
            
            StringBuilder rowBuilder = new StringBuilder();
            
            // Build action JSON
            rowBuilder.append("{ \"index\" : { \"_index\" : \"");
            rowBuilder.append(escapeJsonString(objectName));
            rowBuilder.append("\"");
            
            // Add _id if usePkAsId is true and primary key columns exist
            if (usePkAsId && !finalPkColumns.isEmpty()) {
                // Key values are joined with underscores, so key (id, region) with values 7 and EU
                // gives "7_EU". A single null key value gives an empty id and no _id, while two
                // nulls give "_".
                String id = finalPkColumns.stream()
                        .map(pkCol -> {
                            Object pkValue = row.get(pkCol);
                            return pkValue == null ? "" : pkValue.toString();
                        })
                        .reduce((a, b) -> a + "_" + b)
                        .orElse("");
                if (!id.isEmpty()) {
                    rowBuilder.append(", \"_id\" : \"");
                    rowBuilder.append(escapeJsonString(id));
                    rowBuilder.append("\"");
                }
            }
            
            rowBuilder.append(" } }");
            rowBuilder.append("\n");
            
            // Build document JSON
            rowBuilder.append("{");
            
            List<DbColumn> columns = table.getColumns();
            for (int i = 0; i < columns.size(); i++) {
                DbColumn column = columns.get(i);
                Object obj = row.get(column.getName());
                
                // Separators go before every column but the first, so no trailing comma has to be
                // removed.
                if (i > 0) {
                    rowBuilder.append(", ");
                }
                
                rowBuilder.append("\"");
                rowBuilder.append(escapeJsonString(column.getName()));
                rowBuilder.append("\" : ");
                
                if (obj == null) {
                    rowBuilder.append("null");
                } else {
                    String formattedValue = formatValueForBulk(obj, column.getType());
                    rowBuilder.append(formattedValue);
                }
            }
            
            rowBuilder.append("}");
            rowBuilder.append("\n");
            
            try {
                out.write(rowBuilder.toString().getBytes());
            } catch (IOException ex) {
                throw new ValidationException(ex);
            }
        };
    }
    
    /**
     * Format value for Bulk JSON format
     */
    private String formatValueForBulk(Object obj, int sqlType) {
        // Marker maps and ARRAY columns become real JSON via Jackson, numbers and booleans stay
        // bare, and everything else is a JSON string.
        if (isStructuredValue(obj)) {
            return toJsonText(obj);
        }

        return switch (sqlType) {
            case Types.INTEGER, Types.SMALLINT, Types.TINYINT, 
                 Types.BIGINT, Types.NUMERIC, 
                 Types.DOUBLE, Types.FLOAT, Types.REAL -> obj.toString();
            // Non-Boolean values count as true only when their text equals "true" ignoring case,
            // so "TRUE" gives true and "1" gives false.
            case Types.BOOLEAN, Types.BIT -> obj instanceof Boolean ? obj.toString() : 
                                              ("true".equalsIgnoreCase(obj.toString()) ? "true" : "false");
            // -102 and -101 are vendor-specific timestamp type codes
            case LostTypes.TIMESTAMPLTZ, LostTypes.TIMESTAMPTZ, Types.TIMESTAMP -> {
                // Uses toInstant, which keeps nanoseconds, and prints ISO local date-time in the
                // system zone. datePattern and tsPattern are not used in bulk output.
                java.sql.Timestamp ts = (java.sql.Timestamp) obj;
                String formatted = ts.toInstant().atZone(ZoneId.systemDefault())
                                     .toLocalDateTime()
                                     .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                yield "\"" + formatted + "\"";
            }
            case Types.DATE -> {
                java.sql.Date date = (java.sql.Date) obj;
                String formatted = Instant.ofEpochMilli(date.getTime())
                                         .atZone(ZoneId.systemDefault())
                                         .toLocalDateTime()
                                         .format(DateTimeFormatter.ISO_LOCAL_DATE);
                yield "\"" + formatted + "\"";
            }
            case Types.BINARY, Types.VARBINARY, Types.BLOB, Types.LONGVARBINARY -> {
                if (base64) {
                    yield "\"" + BASE64_ENCODER.encodeToString((byte[]) obj) + "\"";
                } else {
                    yield "\"" + escapeJsonString(obj.toString()) + "\"";
                }
            }
            case Types.ARRAY -> toJsonText(obj);
            default -> "\"" + escapeJsonString(Optional.of(obj).orElse("").toString()) + "\"";
        };
    }
    
    /**
     * Escape JSON string (handles quotes, backslashes and common control characters)
     */
    private String escapeJsonString(String str) {
        // Null gives an empty string. Backslashes are escaped first, so the backslashes added by
        // the later replacements are not doubled again.
        if (str == null) {
            return "";
        }
        return str.replace("\\", "\\\\")  // Backslash
                  .replace("\"", "\\\"")  // Double quote
                  .replace("\b", "\\b")   // Backspace
                  .replace("\f", "\\f")   // Form feed
                  .replace("\n", "\\n")   // New line
                  .replace("\r", "\\r")   // Carriage return
                  .replace("\t", "\\t");  // Tab
    }
    
    /**
     * Format value for CSV/TSV
     */
    private String formatValueForCsv(Object obj, int sqlType, 
                                    DateTimeFormatter dateFormatter,
                                    DateTimeFormatter timestampFormatter) {
        // Dates and timestamps here use the formatters built once in call(). Timestamps go through
        // toInstant, so their nanoseconds reach the fraction digits.
        if (isStructuredValue(obj)) {
            return toJsonText(obj);
        }

        return switch (sqlType) {
            case Types.BIGINT, Types.NUMERIC, Types.INTEGER, Types.DOUBLE -> obj.toString();
            case Types.DATE -> Instant.ofEpochMilli(((Date)obj).getTime())
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime()
                    .format(dateFormatter);
            // -102 and -101 are vendor-specific timestamp type codes
            case LostTypes.TIMESTAMPLTZ, LostTypes.TIMESTAMPTZ, Types.TIMESTAMP -> ((java.sql.Timestamp)obj).toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime()
                    .format(timestampFormatter);
            // Without base64 the value's toString is written as it is.
            case Types.BINARY, Types.VARBINARY, Types.BLOB, Types.LONGVARBINARY -> base64 ? BASE64_ENCODER.encodeToString((byte[])obj) : obj.toString();
            case Types.ARRAY -> toJsonText(obj);
            default -> {
                // The line-break escaping matches the SQL path, but no quote doubling happens
                // here; CSV does its quote doubling in its callback.
                String value = Optional.of(obj).orElse("").toString();
                if (escapeLineBreaker) {
                    value = value.replace("\t", "\\t")
                               .replace("\r", "\\r")
                               .replace("\n", "\\n");
                }
                yield value;
            }
        };
    }

    /**
     * A value is structured only when it is a Map whose "_kind" entry equals "STRUCT" or "ARRAY".
     * Other maps fall through to the type switches.
     */
    private boolean isStructuredValue(Object obj) {
        if (!(obj instanceof Map<?, ?> map)) {
            return false;
        }
        Object kind = map.get("_kind");
        return "STRUCT".equals(kind) || "ARRAY".equals(kind);
    }

    private String toJsonText(Object value) {
        try {
            Object normalized = toListIfArray(value);
            return OBJECT_MAPPER.writeValueAsString(normalized);
        } catch (JsonProcessingException ex) {
            // A serialization failure yields an empty string, which the callers write as an empty
            // field or bare text.
            log.debug("Failed to serialize structured value to JSON", ex);
            return "";
        }
    }

    private Object toListIfArray(Object value) {
        // Uses reflection so primitive arrays work too, e.g. int[]{1, 2} becomes [1, 2]. Non-array
        // values, null included, are returned unchanged.
        if (value == null || !value.getClass().isArray()) {
            return value;
        }

        int length = Array.getLength(value);
        List<Object> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            list.add(Array.get(value, i));
        }
        return list;
    }
    
    /**
     * Get log file path
     */
    public String getLogFilePath() {
        // After deserialization logFile is null, so the path saved by call() is returned instead.
        return logFile != null ? logFile.getAbsolutePath() : savedLogFilePath;
    }
}
