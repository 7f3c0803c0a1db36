/*
 * Explains one query per dialect through LocalClient and loads the plan into that dialect's
 * ExplainView on the JavaFX thread. setUp sets a temp home, builds the client and makes sure the
 * JavaFX toolkit is running. Each test creates its schema with plain JDBC, then calls explain,
 * which connects, explains, shows the plan and always disconnects. The external databases are
 * skipped unless their URLs are set.
 */
package com.evdero.sqlife.component;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.evdero.sqlife.base.ExplainView;
import com.evdero.sqlife.bg.LocalClient;
import com.evdero.sqlife.component.h2.ExplainH2View;
import com.evdero.sqlife.component.mariadb.ExplainMariaDBView;
import com.evdero.sqlife.component.pg.ExplainPgView;
import com.evdero.sqlife.component.sqlite.ExplainSqliteView;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.TreeTableView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One explain per dialect the way ExplainBench runs it: the client explains a select, and the
 * dialect's view shows the plan. H2 and SQLite run in process; PostgreSQL and MariaDB run when
 * SQLIFE_PG_URL / SQLIFE_MARIADB_URL are set (user/password sqlife/sqlife).
 */
class ExplainViewsTest {
    private static Path home;
    private static String savedHome;
    private static LocalClient client;

    @BeforeAll
    static void setUp() throws Exception {
        home = Files.createTempDirectory("sqlife-explain");
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Built after user.home is switched, so its store lives in the temp home.
        client = new LocalClient();
        CompletableFuture<Void> started = new CompletableFuture<>();
        // Platform.startup throws IllegalStateException if the toolkit already started in this
        // JVM, for example from another test class.
        try {
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            // runLater blocks for good if the earlier start failed
            Thread.startVirtualThread(() -> Platform.runLater(() -> started.complete(null)));
        }
        // Bounded wait, so a toolkit that never starts fails setUp instead of hanging.
        started.get(30, TimeUnit.SECONDS);
    }

    @AfterAll
    static void tearDown() throws Exception {
        client.cfgManager.close();
        System.setProperty("user.home", savedHome);
    }

    /** Connects, explains the query as ExplainBench does and loads the plan into the view. */
    private static String explain(DbCfg cfg, String sql, Supplier<ExplainView> view) throws Exception {
        // Each call opens its own session; the finally block below closes it even when an
        // assertion fails.
        Result<String> session = client.connect(cfg);
        assertEquals(200, session.getCode(), session.getMsg());
        try {
            // The query has no bind parameters, hence the empty list.
            Result<ExplainData> result = client.explain(session.getData(), new SqlWrapper(sql, List.of()));
            assertEquals(200, result.getCode(), result.getMsg());
            CompletableFuture<String> shown = new CompletableFuture<>();
            // The view is built and filled on the FX application thread. The future carries the
            // plan text, or the error, back to the test thread, so a failure surfaces at once
            // instead of as a timeout.
            Platform.runLater(() -> {
                try {
                    ExplainView v = view.get();
                    v.loadExplainData(result.getData());
                    shown.complete(v.getTaExplainText().getText());
                } catch (Throwable e) {
                    shown.completeExceptionally(e);
                }
            });
            // Waits at most 30 seconds for the FX thread to report.
            return shown.get(30, TimeUnit.SECONDS);
        } finally {
            client.disconnect(session.getData(), false, null);
        }
    }

    /**
     * Builds a config from positional fields; file-based dialects pass the file path as host, port
     * 0 and an empty sid.
     */
    private static DbCfg cfg(String type, String host, Integer port, String sid, String user, String pwd) {
        DbCfg cfg = new DbCfg();
        cfg.setDbName("explain-" + type);
        cfg.setDbType(type);
        cfg.setDbHost(host);
        cfg.setDbPort(port);
        cfg.setDbSid(sid);
        cfg.setDbUser(user);
        cfg.setDbPwd(pwd);
        return cfg;
    }

    /**
     * Runs setup statements on a direct JDBC connection, outside the client, so the table exists
     * before the session connects.
     */
    private static void exec(String url, String user, String pwd, String... sql) throws Exception {
        try (Connection c = DriverManager.getConnection(url, user, pwd); Statement st = c.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
    }

    @Test
    void h2PlanNamesTheIndexUsed() throws Exception {
        Path db = home.resolve("explain-h2");
        // H2 stores the database in a file with the .mv.db suffix, which is the path the config is
        // given below.
        exec("jdbc:h2:" + db, "sa", "", "create table person(id int primary key, name varchar(20))");
        String plan = explain(cfg("52", db + ".mv.db", 0, "", "sa", ""),
                "select name from person where id = 1", ExplainH2View::new);
        assertTrue(plan.toUpperCase().contains("PRIMARY_KEY"), plan);
    }

    @Test
    void sqlitePlanShowsTheSearch() throws Exception {
        Path db = home.resolve("explain.db");
        // SQLite needs no credentials, so both are null.
        exec("jdbc:sqlite:" + db, null, null, "create table person(id integer primary key, name text)");
        String plan = explain(cfg("53", db.toString(), 0, "", "", ""),
                "select name from person where id = 1", ExplainSqliteView::new);
        assertTrue(plan.toUpperCase().contains("SEARCH"), plan);
    }

    @Test
    void postgresPlanShowsTheScan() throws Exception {
        String url = System.getenv("SQLIFE_PG_URL");
        Assumptions.assumeTrue(url != null && !url.isBlank(), "SQLIFE_PG_URL not set");
        // Dropping the jdbc: prefix lets URI parse host, port and path. A path of /sqlife becomes
        // the database name sqlife through substring(1).
        URI uri = URI.create(url.substring("jdbc:".length()));
        String plan = explain(cfg("02", uri.getHost(), uri.getPort(), uri.getPath().substring(1), "sqlife", "sqlife"),
                "select relname from pg_class where oid = 1", ExplainPgView::new);
        assertTrue(plan.contains("Scan"), plan);
    }

    @Test
    void mariadbPlanShowsTheAccessType() throws Exception {
        String url = System.getenv("SQLIFE_MARIADB_URL");
        Assumptions.assumeTrue(url != null && !url.isBlank(), "SQLIFE_MARIADB_URL not set");
        URI uri = URI.create(url.substring("jdbc:".length()));
        // IF NOT EXISTS and INSERT IGNORE let the test rerun against the same database without
        // failing.
        exec(url, "sqlife", "sqlife", "create table if not exists explain_person(id int primary key, name varchar(20))",
                "insert ignore into explain_person values (1, 'one')");
        // A one-element array lets the supplier lambda hand the created view back to the test for
        // the tree lookup.
        ExplainMariaDBView[] view = new ExplainMariaDBView[1];
        String plan = explain(cfg("06", uri.getHost(), uri.getPort(), uri.getPath().substring(1), "sqlife", "sqlife"),
                "select name from explain_person where id = 1", () -> view[0] = new ExplainMariaDBView());
        assertTrue(plan.contains("type="), plan);
        // The plan tree shows MariaDB's row estimate.
        TreeTableView<?> tree = (TreeTableView<?>) view[0].lookup(".tree-table-view");
        assertEquals(1L, ((ExplainData.MySQLDetail) tree.getRoot().getChildren().getFirst().getValue()).getRows());
    }
}
