/*
 * Runs a client method by reflection with auto-commit turned off on both the session and the
 * statement wrapper, then rolls back in a finally block, reporting the outcome as a DryRunResult
 * instead of throwing. Statements classified as DDL, and calls without a client, return a skipped
 * result without touching the session.
 */
package com.evdero.sqlife.ai;

import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.utils.JsonUtils;
import com.evdero.sqlife.bg.AbstractClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs an execute/executeBatch tool call inside a transaction that is always rolled back, so the
 * model sees what the statement would do without changing data. DDL is skipped because most
 * databases commit it implicitly.
 */
@Slf4j
public class SqlDryRunExecutor {

    public record DryRunResult(boolean executed, String message) {
    }

    public DryRunResult execute(AbstractClient client, String sessionId, Method method, Object[] methodArgs) {
        if (client == null) {
            return new DryRunResult(false, "Dry-run skipped: no database connection");
        }
        // The statement is expected as the second argument. When that argument is not a
        // SqlWrapper, the text is null and classification proceeds with null.
        String sql = methodArgs.length > 1 && methodArgs[1] instanceof SqlWrapper wrapper ? wrapper.getSql() : null;
        if (SqlExecutionSafetyPolicy.classify(sql) == SqlExecutionSafetyPolicy.OperationType.DDL) {
            return new DryRunResult(false, "Dry-run skipped: DDL cannot be rolled back");
        }
        // The previous auto-commit state is read before it is changed so the finally block can
        // restore it; it is set back to true only when it was true before.
        boolean autoCommit = client.isAutoCommit(sessionId);
        try {
            client.setAutoCommit(sessionId, false);
            if (methodArgs.length > 1 && methodArgs[1] instanceof SqlWrapper wrapper) {
                wrapper.setAutoCommit(false);
            }
            Object result = method.invoke(client, methodArgs);
            return new DryRunResult(true, "Dry-run completed and rolled back: " + JsonUtils.toString(result));
        } catch (InvocationTargetException e) {
            // Reflection wraps the method's own exception, so the cause carries the database's
            // message.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            return new DryRunResult(false, "Dry-run failed: " + cause.getMessage());
        } catch (Exception e) {
            return new DryRunResult(false, "Dry-run failed: " + e.getMessage());
        } finally {
            try {
                client.rollback(sessionId);
                if (autoCommit) {
                    client.setAutoCommit(sessionId, true);
                }
            } catch (Exception e) {
                log.warn("Dry-run rollback failed for session {}", sessionId, e);
            }
        }
    }
}
