/*
 * Checks how SqlExecutionSafetyPolicy sorts SQL text into operation types, and when it asks before
 * executing. The answer depends on the static DesktopApp.prefs. One test swaps in a fresh
 * Properties, so the original object is captured per test instance and put back after each test.
 */
package com.evdero.sqlife.ai;

import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.ai.SqlExecutionSafetyPolicy.OperationType;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlExecutionSafetyPolicyTest {
    /**
     * Captured when JUnit creates the instance for a test, before that test replaces the global.
     */
    private final Properties savedPrefs = DesktopApp.prefs;

    @AfterEach
    void restorePrefs() {
        // Without this, later tests in the same JVM would run against the emptied preferences.
        DesktopApp.prefs = savedPrefs;
    }

    @Test
    void classifiesByStatementKindAndTakesTheRiskiestOfAScript() {
        // The word delete sits inside a string literal, so it doesn't count as a statement
        // keyword.
        assertEquals(OperationType.READ, SqlExecutionSafetyPolicy.classify("select * from emp where name = 'delete'"));
        // A drop inside a line comment is ignored, and a WITH prefix is read through to the
        // SELECT.
        assertEquals(OperationType.READ, SqlExecutionSafetyPolicy.classify("-- drop table emp\nWITH t AS (SELECT 1) SELECT * FROM t"));
        assertEquals(OperationType.UPDATE, SqlExecutionSafetyPolicy.classify("insert into emp values (1)"));
        assertEquals(OperationType.DELETE, SqlExecutionSafetyPolicy.classify("WITH old AS (SELECT id FROM emp) DELETE FROM emp"));
        // A script takes its riskiest statement: a SELECT followed by a DROP gives DDL.
        assertEquals(OperationType.DDL, SqlExecutionSafetyPolicy.classify("select 1; /* x */ drop table emp;"));
        // SELECT ... INTO creates a table, so it counts as DDL, not READ.
        assertEquals(OperationType.DDL, SqlExecutionSafetyPolicy.classify("SELECT * INTO emp_copy FROM emp"));
        assertEquals(OperationType.OTHER, SqlExecutionSafetyPolicy.classify("CALL refresh_stats()"));
        // A trailing COMMIT doesn't change the result: the INSERT still decides it.
        assertEquals(OperationType.UPDATE, SqlExecutionSafetyPolicy.classify("INSERT INTO emp VALUES (1); COMMIT"));
    }

    @Test
    void readsNeverNeedApprovalAndWritesFollowThePreferences() {
        // With empty preferences the defaults apply: reads and CALL run without asking, updates,
        // TRUNCATE and ALTER ask.
        DesktopApp.prefs = new Properties();
        assertFalse(SqlExecutionSafetyPolicy.shouldAskBeforeExecuting("SELECT 1"));
        assertTrue(SqlExecutionSafetyPolicy.shouldAskBeforeExecuting("UPDATE emp SET sal = 0"));
        assertTrue(SqlExecutionSafetyPolicy.shouldAskBeforeExecuting("TRUNCATE TABLE emp"));
        assertTrue(SqlExecutionSafetyPolicy.shouldAskBeforeExecuting("ALTER TABLE emp ADD c INT"));
        assertFalse(SqlExecutionSafetyPolicy.shouldAskBeforeExecuting("CALL refresh_stats()"));

        // Per-type keys of the form prefs.ai.ask-before-executing.<type> override the defaults in
        // either direction.
        DesktopApp.prefs.setProperty("prefs.ai.ask-before-executing.update", "false");
        DesktopApp.prefs.setProperty("prefs.ai.ask-before-executing.other", "true");
        assertFalse(SqlExecutionSafetyPolicy.shouldAskBeforeExecuting("UPDATE emp SET sal = 0"));
        assertTrue(SqlExecutionSafetyPolicy.shouldAskBeforeExecuting("CALL refresh_stats()"));
        // A read followed by a delete is a delete.
        assertTrue(SqlExecutionSafetyPolicy.shouldAskBeforeExecuting("SELECT 1; DELETE FROM emp"));
    }
}
