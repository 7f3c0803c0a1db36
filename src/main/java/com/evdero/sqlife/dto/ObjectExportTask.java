/*
 * Runs a background export that connects to a database through DesktopApp.client, fetches the DDL
 * for each selected object and writes it under a timestamped header to the target file, while also
 * keeping a side log in a temporary file. start() sets the title and submits the task itself to a
 * single daemon-thread executor, whose call() does the work; stop() flags cancellation and shuts
 * that executor down. The update overrides copy title, message and progress into plain fields so
 * readObject can push them back into the JavaFX properties after deserialization. The running,
 * completed and cancelled flags are volatile because call() writes them on the worker thread while
 * other threads may read them.
 */
package com.evdero.sqlife.dto;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.response.Result;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.base.TaskItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serial;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.concurrent.Task;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Task that exports database objects to file.
 */
@Slf4j
public class ObjectExportTask extends Task<Void> implements TaskItem {
    @Serial
    private static final long serialVersionUID = 1L;

    @Getter
    private final DbCfg dbCfg;
    private final List<DbObject> objects;
    private final String filePath;
    private final ObjectOption objectOption;
    private final String sessionUser;

    /**
     * Transient fields are not restored by deserialization: executor, sessionId and logFile come
     * back null and the flags come back false, so a restored task reports neither running,
     * completed nor cancelled.
     */
    private transient ExecutorService executor;
    private transient String sessionId;
    private transient File logFile;
    private transient volatile boolean running = false;
    private transient volatile boolean completed = false;
    private transient volatile boolean cancelled = false;

    /**
     * Serializable copies of the JavaFX property values; savedProgress holds a percentage from 0
     * to 100, not the raw fraction.
     */
    private String savedTitle = "";
    private String savedMessage = "";
    private double savedProgress = 0.0;

    /**
     * Kept so getLogFilePath can still answer after deserialization, when logFile is null.
     */
    private String savedLogFilePath = null;

    private Long startDateTime = null;
    private Long endDateTime   = null;

    public ObjectExportTask(DbCfg dbCfg, List<DbObject> objects, String filePath, ObjectOption objectOption, String sessionUser) {
        this.dbCfg = dbCfg;
        this.objects = objects;
        this.filePath = filePath;
        this.objectOption = objectOption;
        this.sessionUser = sessionUser;
    }

    @Override
    public void start() {
        running = true;
        startDateTime = System.currentTimeMillis();
        String fileName = new File(filePath).getName();
        // Example: one object gives "1 " plus the Task.object text, three objects give "3 " plus
        // the Task.objects text.
        String objDesc = objects.size() == 1 ? "1 " + ResourceBundleHolder.tr("Task.object") : objects.size() + " " + ResourceBundleHolder.tr("Task.objects");
        updateTitle(ResourceBundleHolder.tr("Task.export") + " " + objDesc + " to " + fileName);
        updateProgress(0, 100);
        // A daemon thread lets the JVM exit without waiting for an unfinished export.
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        executor.submit(this);
    }

    /**
     * Override to save the title to a serializable field.
     */
    @Override
    protected void updateTitle(String title) {
        super.updateTitle(title);
        savedTitle = title;
    }

    /**
     * Override to save the message to a serializable field.
     */
    @Override
    protected void updateMessage(String message) {
        super.updateMessage(message);
        savedMessage = message;
    }

    /**
     * Override to save the progress to a serializable field.
     */
    @Override
    protected void updateProgress(double workDone, double max) {
        super.updateProgress(workDone, max);
        // The guard avoids dividing by zero; for example workDone 3 and max 4 store 75.0.
        if (max > 0) {
            savedProgress = (workDone / max) * 100;
        }
    }

    /**
     * Custom deserialization to restore JavaFX properties after deserialization.
     */
    @Serial
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Restore JavaFX properties in the JavaFX thread
        Platform.runLater(() -> {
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
        cancelled = true;
        running = false;
        // cancel() moves the Task into its cancelled state, and shutdownNow interrupts the worker
        // thread; executor is null if start() was never called or the task was deserialized.
        cancel();
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    @Override
    public double progress() {
        return getProgress();
    }

    @Override
    public String digest() {
        // Example: database sales, two objects and path /tmp/out.sql give "(sales) Export 2
        // objects to out.sql".
        return String.format("(%s) Export %d objects to %s", 
            dbCfg.getDbName(), objects.size(), new File(filePath).getName());
    }

    @Override
    public boolean isInRun() {
        return running;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Overrides the Task check, so the export loop sees only the flag that stop() sets.
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    protected Void call() throws Exception {
        long startTime =  System.currentTimeMillis();
        try {
            running = true;
            updateTitle("Export Objects");
            updateMessage("Connecting to database...");
            // The log is created before connecting, so a failed connect is still recorded; until
            // then appendLog does nothing.
            logFile = File.createTempFile("sqlife-object-export-", ".log");
            savedLogFilePath = logFile.getAbsolutePath();
            appendLog("Task started");
            // Any code other than 200 becomes a ValidationException, which the outer catch logs
            // and rethrows so the Task ends as failed.
            Result result = DesktopApp.client.connect(dbCfg);
            if (result.getCode() != 200) {
                throw new ValidationException(result.getMsg());
            }
            // sessionId is set only after a successful connect, and the finally block disconnects
            // only when it is set.
            sessionId = (String) result.getData();
            // FileWriter without an append flag replaces any existing content at filePath.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
                String header = """
                        -- SQLife Export
                        -- Exported at %s
                        -- Exported by %s
                        """.formatted(new Timestamp(System.currentTimeMillis()), this.sessionUser);
                writer.write(header);

                int total = objects.size();
                int current = 0;

                // Cancellation is checked once per object, before its work starts; after a break
                // the completion block is skipped, so completed stays false and endDateTime stays
                // null.
                for (DbObject obj : objects) {
                    if (isCancelled()) {
                        updateMessage("Export cancelled");
                        break;
                    }
                    updateMessage(String.format("Exporting %s.%s...", obj.getSchemaName(), obj.getObjectName()));
                    appendLog("Exporting " + obj.getSchemaName() + "." + obj.getObjectName());
                    writer.write("-- " + obj.getSchemaName() + "." + obj.getObjectName() + "\n");
                    result = DesktopApp.client.loadDDL(sessionId, obj, objectOption);
                    if (result.getCode() != 200) {
                        throw new ValidationException(result.getMsg());
                    }
                    String ddl = (String) result.getData();
                    writer.write(ddl);
                    writer.write("\n");
                    // log the export time
                    DesktopApp.client.addLastExportTime(this.dbCfg, obj, "0");
                    current++;
                    // Example: with four objects, finishing the second sets progress to 2 of 4 and
                    // savedProgress to 50.0.
                    updateProgress(current, total);
                }
                if (!isCancelled()) {
                    double elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000.0;
                    updateMessage(String.format("Export completed: %d objects. Time Elapsed: %.2f s", total, elapsedSeconds));
                    updateProgress(total, total);
                    appendLog("Task completed in " + elapsedSeconds + " seconds");
                    completed = true;
                    endDateTime = System.currentTimeMillis();
                }
            } catch (IOException e) {
                log.error("Failed to write file", e);
                running = false;
                appendLog("Task failed: " + e.getMessage());
                throw new ValidationException("Failed to write file: " + e.getMessage());
            }
            running = false;
            return null;
        } catch (Exception e) {
            log.error("Object export failed", e);
            updateMessage("Object export failed: " + e.getMessage());
            running = false;
            endDateTime = System.currentTimeMillis();
            appendLog("Task failed: " + e.getMessage());
            throw e;
        } finally {
            // Runs on success, failure and cancellation alike, releasing the server session.
            if (sessionId != null) {
                DesktopApp.client.disconnect(sessionId, true, null);
            }
        }
    }

    /**
     * Opens in append mode for every line, so each entry is closed and written at once; write
     * errors are only logged and never stop the export.
     */
    private void appendLog(String message) {
        if (logFile == null) return;
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true))) {
            bw.write("%s %s".formatted(new Timestamp(System.currentTimeMillis()), message));
            bw.newLine();
        } catch (IOException e) {
            log.error("Failed to write object export log", e);
        }
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Prefers the live file and falls back to the saved path after deserialization; both are null
     * if call() never created the log.
     */
    public String getLogFilePath() {
        if (logFile != null) {
            return logFile.getAbsolutePath();
        } else {
            return savedLogFilePath;
        }
    }

    /**
     * Epoch milliseconds, set in start() and null until then.
     */
    public Long getStartDateTime() {
        return startDateTime;
    }

    /**
     * Set on completion or failure; stays null while running or when the loop is cancelled.
     */
    public Long getEndDateTime() {
        return endDateTime;
    }
}
