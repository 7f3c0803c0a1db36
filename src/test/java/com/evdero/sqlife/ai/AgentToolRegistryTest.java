/*
 * Runs the assistant's tool calls through AgentToolRegistry against an in-memory H2 session opened
 * by a LocalClient, with user.home and the DesktopApp statics swapped for the tests and put back
 * afterwards. setUp connects once and seeds a two-row table that both tests share. Both approval
 * callbacks refuse, so no DELETE ever runs and the rows stay for later reads. The first test
 * covers table listing, reads, the prompt before a write, the audit outcome and an unknown tool.
 * The second saves the audit log to a SessionCatalog and reads it back.
 */
package com.evdero.sqlife.ai;

import com.evdero.ai.api.ToolCall;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.utils.KnowledgeManager;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.bg.AbstractClient;
import com.evdero.sqlife.bg.LocalClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The assistant's tool calls run through AgentToolRegistry against an in-process H2 database. */
class AgentToolRegistryTest {
    /**
     * Temporary directory that stands in for user.home; the knowledge base, skills and catalog of
     * both tests also live under it.
     */
    private static Path home;
    /**
     * These three keep the values the tests replace, so tearDown can restore them.
     */
    private static String savedHome;
    private static Properties savedPrefs;
    private static AbstractClient savedClient;
    private static LocalClient client;
    private static String sessionId;

    @BeforeAll
    static void setUp() throws Exception {
        home = Files.createTempDirectory("sqlife-agent-tools");
        savedHome = System.getProperty("user.home");
        // Set before the LocalClient is built, so anything it stores under the home goes into the
        // temporary directory.
        System.setProperty("user.home", home.toString());
        savedPrefs = DesktopApp.prefs;
        savedClient = DesktopApp.client;
        // An empty Properties object, so no real user settings reach the code under test.
        DesktopApp.prefs = new Properties();
        client = new LocalClient();
        DesktopApp.client = client;
        DbCfg cfg = new DbCfg();
        cfg.setDbType("50");
        cfg.setDbHost("mem:agent");
        cfg.setDbUser("sa");
        cfg.setDbPwd("sa");
        // One session for the whole class; every tool call below runs against this id.
        sessionId = client.connect(cfg).getData();
        for (String sql : List.of("CREATE TABLE AGENT_EMP(ID INT PRIMARY KEY, NAME VARCHAR(20))",
                "INSERT INTO AGENT_EMP VALUES (1, 'SMITH'), (2, 'JONES')")) {
            SqlWrapper wrapper = new SqlWrapper(sql);
            // The DDL and seed rows are committed at once, so every later statement sees them.
            wrapper.setAutoCommit(true);
            assertEquals(200, client.execute(sessionId, wrapper).getCode());
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        // The session is closed while the client's configuration store is still open; only then
        // are the statics restored.
        client.disconnect(sessionId, true, null);
        client.cfgManager.close();
        DesktopApp.client = savedClient;
        DesktopApp.prefs = savedPrefs;
        System.setProperty("user.home", savedHome);
    }

    @Test
    void toolCallsListTablesRunAQueryAndAskBeforeAWrite() {
        // Each SQL the approval callback is asked about is recorded here; the callback returns
        // false, which refuses the statement.
        List<String> asked = new ArrayList<>();
        var registry = new AgentToolRegistry(sessionId, new KnowledgeManager(home.resolve("kb")),
                (tool, sql) -> {
                    asked.add(sql);
                    return false;
                }, new SkillManager(home.resolve("skills")));

        // The session id is filled in for the metadata tools.
        String tables = registry.execute(new ToolCall("1", "getTables", Map.of("schemaName", "PUBLIC")));
        assertTrue(tables.contains("AGENT_EMP"), tables);

        String rows = registry.execute(new ToolCall("2", "execute", Map.of("sessionId", sessionId,
                "sqlWrapper", Map.of("sql", "SELECT NAME FROM AGENT_EMP ORDER BY ID"))));
        assertTrue(rows.contains("SMITH") && rows.contains("JONES"), rows);
        // A SELECT runs without going through the approval callback.
        assertTrue(asked.isEmpty());

        String rejected = registry.execute(new ToolCall("3", "execute", Map.of("sessionId", sessionId,
                "sqlWrapper", Map.of("sql", "DELETE FROM AGENT_EMP", "autoCommit", true))));
        // The DELETE reaches the callback exactly once, with its SQL text unchanged.
        assertEquals(List.of("DELETE FROM AGENT_EMP"), asked);
        assertTrue(rejected.contains("cancelled"), rejected);
        // Because the DELETE was refused, row 2 is still there to be read.
        String still = registry.execute(new ToolCall("4", "execute", Map.of("sessionId", sessionId,
                "sqlWrapper", Map.of("sql", "SELECT NAME FROM AGENT_EMP WHERE ID = 2"))));
        assertTrue(still.contains("JONES"), still);

        var outcomes = registry.auditLog().events().stream().map(SqlExecutionAuditLog.Event::outcome).toList();
        assertTrue(outcomes.contains(SqlExecutionAuditLog.Outcome.REJECTED), outcomes.toString());
        // An unknown tool name yields a string starting with "Error" instead of an exception.
        assertTrue(registry.execute(new ToolCall("5", "noSuchTool", Map.of())).startsWith("Error"));
    }

    /** The assistant view saves the registry's audit log with the session; loading it keeps each event's time. */
    @Test
    void savedAuditLogKeepsItsEventTimes() throws Exception {
        // The callback refuses, so the single DELETE below leaves at least one audit event to
        // save.
        var registry = new AgentToolRegistry(sessionId, new KnowledgeManager(home.resolve("kb")),
                (tool, sql) -> false, new SkillManager(home.resolve("skills")));
        registry.execute(new ToolCall("1", "execute", Map.of("sessionId", sessionId,
                "sqlWrapper", Map.of("sql", "DELETE FROM AGENT_EMP", "autoCommit", true))));
        SessionCatalog catalog = SessionCatalog.open(home.resolve("catalog"), "public");
        SessionCatalog.Entry entry = catalog.create("audit", new SessionDAG());
        catalog.saveAudit(entry, registry.auditLog());

        // The database keeps microseconds, so a stored time may differ from the saved one by less than that.
        var saved = registry.auditLog().events();
        var loaded = catalog.loadAudit(entry).events();
        assertFalse(saved.isEmpty());
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            // For example, a saved time ending in 123456789 ns that is stored as 123456 µs comes
            // back 789 ns earlier, which is under the 1000 ns limit.
            assertTrue(Duration.between(saved.get(i).timestamp(), loaded.get(i).timestamp()).abs().toNanos() < 1000,
                    saved.get(i).timestamp() + " / " + loaded.get(i).timestamp());
        }
    }
}
