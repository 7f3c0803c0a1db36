/*
 * Keeps an append-only list of audit events for SQL the assistant handled, and saves it to a file
 * with Java serialization. record adds an approval event and recordExecution adds an outcome
 * event; both classify the statement and stamp the current time. Every instance method locks on
 * the log, and events() hands out an unmodifiable snapshot. save writes the list to a file, and
 * load reads it back through a class filter and keeps only Event entries.
 */
package com.evdero.sqlife.ai;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * What the assistant did with the SQL it wanted to run: one event when approval was decided
 * (APPROVAL_RECORDED) and one when the statement ran, failed, was rejected or rolled back.
 */
public final class SqlExecutionAuditLog implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Allows classes under com.evdero packages and classes of the java.base module, and rejects
     * all others, so load stops on any other class in the stream.
     */
    private static final ObjectInputFilter STATE_CLASSES =
            ObjectInputFilter.Config.createFilter("com.evdero.**;java.base/*;!*");

    public enum Outcome {
        APPROVAL_RECORDED, EXECUTED, FAILED, REJECTED, ROLLED_BACK
    }

    public record Event(Instant timestamp, String toolName, String sql,
                        SqlExecutionSafetyPolicy.OperationType operationType,
                        boolean approvalRequired, boolean approved, boolean dryRun,
                        Outcome outcome) implements Serializable {
        /**
         * timestamp and outcome must be present; a null sql or toolName is stored as "", so
         * readers of events need no null checks for them.
         */
        public Event {
            Objects.requireNonNull(timestamp, "timestamp");
            Objects.requireNonNull(outcome, "outcome");
            sql = sql == null ? "" : sql;
            toolName = toolName == null ? "" : toolName;
        }
    }

    private final List<Event> events = new ArrayList<>();

    /** Records the approval decision for a statement. */
    public synchronized void record(String toolName, String sql, boolean approvalRequired, boolean approved, boolean dryRun) {
        // classify receives sql as the caller passed it, which is before Event replaces a null
        // with "".
        events.add(new Event(Instant.now(), toolName, sql, SqlExecutionSafetyPolicy.classify(sql),
                approvalRequired, approved, dryRun, Outcome.APPROVAL_RECORDED));
    }

    /** Records what happened when the statement was (or was not) run. */
    public synchronized void recordExecution(String toolName, String sql, boolean executed, boolean simulated, Outcome outcome) {
        // On execution events approvalRequired is always false, the approved slot holds whether
        // the statement ran, and the dryRun slot holds whether it was simulated.
        events.add(new Event(Instant.now(), toolName, sql, SqlExecutionSafetyPolicy.classify(sql),
                false, executed, simulated, outcome));
    }

    /** Adds an event as it was stored, keeping its time. */
    synchronized void restore(Event event) {
        events.add(event);
    }

    public synchronized List<Event> events() {
        return List.copyOf(events);
    }

    public synchronized void restoreFrom(SqlExecutionAuditLog other) {
        Objects.requireNonNull(other, "other");
        // The snapshot is taken before clearing, so restoreFrom(this) keeps the current events
        // instead of emptying the log.
        List<Event> copy = other.events();
        events.clear();
        events.addAll(copy);
    }

    public synchronized void save(Path path) throws IOException {
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        try (var out = new ObjectOutputStream(Files.newOutputStream(path))) {
            // A plain ArrayList copy is written, which is the List shape that load checks for.
            out.writeObject(new ArrayList<>(events));
        }
    }

    public static SqlExecutionAuditLog load(Path path) throws IOException {
        try (var in = new ObjectInputStream(Files.newInputStream(path))) {
            in.setObjectInputFilter(STATE_CLASSES);
            Object value = in.readObject();
            if (!(value instanceof List<?> list)) {
                throw new IOException("Invalid SQL audit log: " + path);
            }
            SqlExecutionAuditLog log = new SqlExecutionAuditLog();
            // Elements that are not Event are dropped silently. The new log is not shared yet, so
            // its list is filled directly without going through restore.
            for (Object item : list) {
                if (item instanceof Event event) {
                    log.events.add(event);
                }
            }
            return log;
        } catch (ClassNotFoundException e) {
            throw new IOException("Unsupported SQL audit log: " + path, e);
        }
    }
}
