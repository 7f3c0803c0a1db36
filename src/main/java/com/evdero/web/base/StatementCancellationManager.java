package com.evdero.web.base;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Keeps the statement and result set each running execution (keyed by its execution id) works
 * on, so that a stop request from another thread can cancel the statement and make the row loops
 * stop at their next {@link #isCancelled(String)} check.
 */
@Slf4j
public final class StatementCancellationManager {
    private static final StatementCancellationManager INSTANCE = new StatementCancellationManager();

    private final Map<String, Statement> statements = new ConcurrentHashMap<>();
    private final Map<String, ResultSet> resultSets = new ConcurrentHashMap<>();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    private StatementCancellationManager() {
    }

    public static StatementCancellationManager getInstance() {
        return INSTANCE;
    }

    /**
     * A new statement starts a fresh execution, so an earlier stop under the same id is forgotten.
     */
    public void registerStatement(String executionId, Statement statement) {
        cancelled.remove(executionId);
        statements.put(executionId, statement);
    }

    /**
     * Registered again for each page fetched; a stop that paused the previous page is forgotten.
     */
    public void registerResultSet(String executionId, ResultSet resultSet) {
        cancelled.remove(executionId);
        resultSets.put(executionId, resultSet);
    }

    public void unregisterStatement(String executionId) {
        statements.remove(executionId);
        // The flag stays while a result set is still registered, so paging loops still see the
        // stop after the statement ends.
        if (!resultSets.containsKey(executionId)) {
            cancelled.remove(executionId);
        }
    }

    public void unregisterResultSet(String executionId) {
        resultSets.remove(executionId);
        // The flag is cleared only once no statement remains either.
        if (!statements.containsKey(executionId)) {
            cancelled.remove(executionId);
        }
    }

    public boolean isCancelled(String executionId) {
        return cancelled.contains(executionId);
    }

    /**
     * Flag the execution as stopped and cancel its statement when one is running.
     *
     * @return true when the execution was running (had a statement or result set registered)
     */
    public boolean cancelExecution(String executionId) {
        Statement statement = statements.get(executionId);
        // A result set alone counts as running. Paging has no statement to cancel, so only the
        // flag halts its loop.
        boolean running = statement != null || resultSets.containsKey(executionId);
        if (!running) {
            return false;
        }
        // The flag is set before cancel(), so a loop woken by the cancellation already sees it.
        cancelled.add(executionId);
        if (statement != null) {
            try {
                statement.cancel();
            } catch (SQLException e) {
                // A failed cancel is only logged; the flag is already set and true is still
                // returned.
                log.warn("Failed to cancel statement of execution {}", executionId, e);
            }
        }
        return true;
    }
}
