/*
 * Workbench features of the main window are driven in a fixed order through their menu handlers.
 * All tests share one shown MainWindow, one H2 file database opened in @BeforeAll, and Postgres
 * and MariaDB tabs that are opened on first use. @Order numbers set the sequence because later
 * tests read what earlier ones leave behind; for example, the history search expects a statement
 * run in the editor test. The one test without @Order gets JUnit's default order value and runs
 * after the numbered ones. Private fields and handlers are reached by reflection through get and
 * invoke. Asynchronous results are polled with await, while messages collects the error, warn,
 * info and tip events that the window raises, for the assertions and the timeout reports.
 */
package com.evdero.sqlife.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.MainWindow;
import com.evdero.sqlife.control.SqlArea;
import com.evdero.sqlife.dto.DataExportTask;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.xterm.ClientLogin;
import com.evdero.sqlife.xterm.LocalClientConfig;
import com.evdero.sqlife.xterm.oracle.OracleSqlPlusConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.SearchableComboBox;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The workbench jobs of the main window, each from its menu handler on an H2 file database (and on
 * PostgreSQL / MariaDB when SQLIFE_PG_URL / SQLIFE_MARIADB_URL are set, user and password
 * sqlife/sqlife): SQL runner, SQL editor, doc viewer, SQL history, quick query palette, tasks with
 * a long export, locks, info, Oracle scheduler without a server and the command-line clients.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorkbenchJobsTest {
    /**
     * The temporary folder that also serves as user.home, holding the H2 files, the SQL scripts
     * and the export targets.
     */
    private static Path home;
    private static Database h2;
    /**
     * Filled on the FX thread and read from the test thread inside await checks, hence the
     * copy-on-write list.
     */
    private static final List<MessageEvent> messages = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("sqlife-workbench");
        // Set before DesktopApp.init, so anything built from user.home lands in the temporary
        // folder.
        System.setProperty("user.home", home.toString());
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            // Platform.startup throws IllegalStateException when another test class has already
            // started the toolkit.
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            // runLater blocks for good if the earlier start failed
            Thread.startVirtualThread(() -> Platform.runLater(() -> started.complete(null)));
        }
        started.get(30, TimeUnit.SECONDS);
        onFx(() -> {
            // Initialises the application and installs the main window that every menu handler
            // below is called on.
            DesktopApp.init();
            DesktopApp.mainWindow = new MainWindow();
            Stage stage = new Stage();
            stage.setScene(new Scene(DesktopApp.mainWindow, 1280, 800));
            stage.show();
            EventHandler<MessageEvent> collect = messages::add;
            // Event filters see these events on their way to their targets, so messages raised by
            // the views inside the main window are collected here.
            for (var type : List.of(MessageEvent.ERROR, MessageEvent.WARN, MessageEvent.INFO, MessageEvent.TIP)) {
                DesktopApp.mainWindow.addEventFilter(type, collect);
            }
            return null;
        });
        // Type "52" is an H2 file database at wb.mv.db in the temporary folder, and cfg gives it
        // user and password sa.
        h2 = open(cfg("wb-h2", "52", home.resolve("wb.mv.db").toString(), null, null));
        // wbt is the table that the runner, editor, palette and doc tests work on.
        h2run("create table wbt(id int primary key, name varchar(20))");
    }

    @Test
    @Order(1)
    void sqlRunnerRunsAFileAsATaskAndStopsAtAFailingStatement() throws Exception {
        // The good file inserts ids 1 and 2; the bad file inserts id 3 and then fails on a table
        // that does not exist.
        Path good = Files.writeString(home.resolve("good.sql"), "insert into wbt values(1,'a');\ninsert into wbt values(2,'b');\n");
        Path bad = Files.writeString(home.resolve("bad.sql"), "insert into wbt values(3,'c');\ninsert into no_such_table values(1);\n");
        menu("onMenuSqlRunnerClick");
        SqlExecutor executor = onFx(() -> h2.getSqlExecutor().orElseThrow());
        // The file is run only after the runner has filled its schema combo box.
        await(() -> onFxQuiet(() -> get(executor, "cbSchema", SearchableComboBox.class).getValue() != null));

        assertEquals("SUCCEEDED", runFile(executor, good).get("state"));
        Map<String, Object> failed = runFile(executor, bad);
        assertEquals("FAILED", failed.get("state"));
        assertTrue(failed.get("message").toString().contains("NO_SUCH_TABLE"), failed.toString());
        // The good file was committed; the failing run was not.
        assertEquals(2L, ((Number) h2run("select count(*) from wbt").getRows().getFirst().getValues().getFirst()).longValue());
    }

    @Test
    @Order(2)
    void sqlEditorRunsEachStatementAndShowsTheFailingOne() throws Exception {
        // Three statements give three result tabs: an update message, a grid and an error text.
        List<Tab> tabs = runInEditor(h2, "insert into wbt values(10,'x');\nselect id, name from wbt;\nselect * from no_such_tbl");
        assertEquals(3, tabs.size());
        assertTrue(((TextArea) tabs.get(0).getContent()).getText().contains("1 row(s)"));
        assertTrue(tabs.get(1).getContent() instanceof FastDataView);
        assertTrue(((TextArea) tabs.get(2).getContent()).getText().contains("NO_SUCH_TBL"));
    }

    @Test
    @Order(2)
    void gridCsvExportDoublesTheQuoteInsideAValue() throws Exception {
        // H2 reports the unquoted alias v as V, which is the header line expected below.
        FastDataView view = (FastDataView) runInEditor(h2, "select 'say \"hi\", bye' as v").getFirst().getContent();
        Path csv = home.resolve("grid.csv");
        view.exportCsv(csv.toFile(), new StringBuilder());
        // The value is wrapped in quotes because it holds a comma, and each inner quote is
        // doubled: say "hi", bye becomes "say ""hi"", bye".
        assertEquals(List.of("V", "\"say \"\"hi\"\", bye\""), Files.readAllLines(csv));
    }

    @Test
    @Order(2)
    void gridMarkdownAndJsonExportsWriteEachRowOnceAndEscapeABackslash() throws Exception {
        FastDataView view = (FastDataView) runInEditor(h2, "select 1 as n").getFirst().getContent();
        Path md = home.resolve("grid.md");
        view.exportMarkdown(md.toFile(), new StringBuilder());
        // One header line, one separator line and one data line, so the single row is written
        // once.
        assertEquals(List.of("| N |", "| - |", "| 1 |"), Files.readAllLines(md));
        view = (FastDataView) runInEditor(h2, "select 'C:\\temp' as v").getFirst().getContent();
        Path json = home.resolve("grid.json");
        view.exportJson(json.toFile(), new java.util.concurrent.atomic.AtomicBoolean(true), new StringBuilder(), "__PLACEHOLDER__");
        // The backslash of C:\temp is written twice in the JSON output.
        assertEquals("[\n  {\"V\": \"C:\\\\temp\"}]", Files.readString(json));
    }

    @Test
    @Order(2)
    void tablePropertySavesACommentHoldingASemicolon() throws Exception {
        h2run("create table wbc(id int)");
        String session = DesktopApp.client.connect(h2.getDbCfg()).getData();
        var property = onFx(() -> new com.evdero.sqlife.component.h2.TableH2Property(h2, session, "PUBLIC", "WBC"));
        awaitLoaded(property);
        onFx(() -> {
            get(property, "sqlArea", com.evdero.control.CodeArea.class).setText("COMMENT ON TABLE PUBLIC.WBC IS 'rates; taxes';");
            return invoke(property, "saveTable");
        });
        assertEquals("rates; taxes", h2run("select remarks from information_schema.tables where table_name = 'WBC'")
                .getRows().getFirst().getValues().getFirst());
    }

    @Test
    @Order(2)
    void tablePropertyScriptsKeepTheStoredData() throws Exception {
        // A save whose second statement fails keeps nothing of the first, even after a later save.
        h2run("create table wbr(id int)");
        String session = DesktopApp.client.connect(h2.getDbCfg()).getData();
        var property = onFx(() -> new com.evdero.sqlife.component.h2.TableH2Property(h2, session, "PUBLIC", "WBR"));
        awaitLoaded(property);
        // The first script fails at its second insert and the second only sets a comment; a count
        // of 0 shows the first insert was neither kept then nor committed by the later save.
        for (String script : List.of("INSERT INTO PUBLIC.WBR VALUES (1);\nINSERT INTO PUBLIC.NO_SUCH VALUES (1);",
                "COMMENT ON TABLE PUBLIC.WBR IS 'kept';")) {
            onFx(() -> {
                get(property, "sqlArea", com.evdero.control.CodeArea.class).setText(script);
                return invoke(property, "saveTable");
            });
        }
        assertEquals(0L, ((Number) h2run("select count(*) from wbr").getRows().getFirst().getValues().getFirst()).longValue());

        // The alter statement copied for an array column leaves its values as they were.
        Database pg = pg();
        try (var conn = java.sql.DriverManager.getConnection(serverUrl("SQLIFE_PG_URL"), "sqlife", "sqlife")) {
            // Column 1 of wb_arr is an int array holding {1,2} with an empty array default.
            conn.createStatement().execute("drop table if exists wb_arr; create table wb_arr(id int primary key, tags int[] default '{}');"
                    + " insert into wb_arr values (1, '{1,2}')");
            String pgSession = DesktopApp.client.connect(pg.getDbCfg()).getData();
            var pgProperty = onFx(() -> new com.evdero.sqlife.component.pg.TablePgProperty(pg, pgSession, "public", "wb_arr"));
            awaitLoaded(pgProperty);
            // The alter statement that the property builds for the tags column is run on a plain
            // JDBC connection, outside the application.
            conn.createStatement().execute(onFx(() -> (String) invoke(pgProperty, "getColumnAlterStatement",
                    get(pgProperty, "dbTable", DbTable.class).getColumns().get(1))));
            var tags = conn.createStatement().executeQuery("select tags::text from wb_arr");
            tags.next();
            assertEquals("{1,2}", tags.getString(1));
            // the property's open session holds catalog locks that the lock monitor test would page past
            DesktopApp.client.disconnect(pgSession, true, "public");
        }
    }

    @Test
    @Order(3)
    void mariadbForeignKeyReferencedColumnsAreTypedNotPickedFromThisTable() throws Exception {
        // The tables are created only when missing, so repeated runs against the same server reuse
        // them.
        try (var conn = java.sql.DriverManager.getConnection(serverUrl("SQLIFE_MARIADB_URL"), "sqlife", "sqlife")) {
            conn.createStatement().execute("create table if not exists wb_parent(pid int primary key)");
            conn.createStatement().execute("create table if not exists wb_child(id int primary key, parent_id int references wb_parent(pid))");
        }
        Database maria = maria();
        String session = DesktopApp.client.connect(maria.getDbCfg()).getData();
        var property = onFx(() -> new com.evdero.sqlife.component.mariadb.TableMariaDBProperty(maria, session, "sqlife", "wb_child"));
        awaitLoaded(property);
        javafx.scene.control.TableColumn<DbTable.Constraint, String> refColumns = get(property, "tcConRefColumns", javafx.scene.control.TableColumn.class);
        // The referenced-columns cell factory must produce a TextFieldTableCell, an editor where
        // the names are typed in.
        assertTrue(onFx(() -> refColumns.getCellFactory().call(refColumns)) instanceof com.evdero.sqlife.cell.TextFieldTableCell);
    }

    @Test
    void mariadbCopiedAlterColumnStatementKeepsAutoIncrement() throws Exception {
        String url = serverUrl("SQLIFE_MARIADB_URL");
        try (var conn = java.sql.DriverManager.getConnection(url, "sqlife", "sqlife")) {
            conn.createStatement().execute("create table if not exists wb_auto(id int auto_increment primary key, v int)");
        }
        Database maria = maria();
        String session = DesktopApp.client.connect(maria.getDbCfg()).getData();
        var property = onFx(() -> new com.evdero.sqlife.component.mariadb.TableMariaDBProperty(maria, session, "sqlife", "wb_auto"));
        awaitLoaded(property);
        DbTable table = get(property, "dbTable", DbTable.class);
        // Builds the alter statement for the first column, id, which is the auto_increment key.
        String alter = (String) onFx(() -> invoke(property, "getColumnAlterStatement", table.getColumns().getFirst()));
        try (var conn = java.sql.DriverManager.getConnection(url, "sqlife", "sqlife")) {
            // Semicolons are removed so the text runs as a single JDBC statement.
            conn.createStatement().execute(alter.replace(";", ""));
            // The insert gives no id, so it relies on the column still generating one after the
            // alter.
            conn.createStatement().execute("insert into wb_auto(v) values (1)");
        }
    }

    @Test
    @Order(3)
    void sqlEditorOnPostgres() throws Exception {
        Database pg = pg();
        // Four statements give four tabs; the temporary table exists only in the editor's session.
        List<Tab> tabs = runInEditor(pg, "create temporary table wbe(id int);\ninsert into wbe values(1);\nselect id from wbe;\nselect * from no_such_tbl");
        assertEquals(4, tabs.size());
        assertTrue(tabs.get(2).getContent() instanceof FastDataView);
        assertTrue(((TextArea) tabs.get(3).getContent()).getText().contains("no_such_tbl"));
    }

    @Test
    @Order(4)
    void sqlHistoryFindsTheStatementsRun() throws Exception {
        onFx(() -> {
            DesktopApp.mainWindow.onMenuSqlHistoryClick(null);
            return null;
        });
        SqlHistoryWindow window = onFx(() -> Window.getWindows().stream()
                .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof SqlHistoryWindow)
                .map(w -> (SqlHistoryWindow) w.getScene().getRoot()).findFirst().orElseThrow());
        TableView<?> table = get(window, "tvHistory", TableView.class);
        // "values(10" matches the insert that the Order 2 editor test ran.
        search(window, "values(10");
        await(() -> onFxQuiet(() -> !table.getItems().isEmpty()));
        search(window, "no-such-statement-xyz");
        await(() -> onFxQuiet(() -> table.getItems().isEmpty()));
        onFx(() -> {
            window.getScene().getWindow().hide();
            return null;
        });
    }

    @Test
    @Order(4)
    void sqlHistoryDeletesOnlyTheSearchedConnectionsStatements() throws Exception {
        // A second H2 file database is saved and connected through the client directly, without
        // opening a tab.
        String other = DesktopApp.client.connect(saved(cfg("wb-h2-other", "52", home.resolve("other.mv.db").toString(), null, null))).getData();
        assertEquals(200, DesktopApp.client.execute(other, new SqlWrapper("select 'searched-history' as k")).getCode());
        // The same statement runs on wb-h2, so each connection has one matching history entry.
        h2run("select 'searched-history' as k");
        onFx(() -> {
            DesktopApp.mainWindow.onMenuSqlHistoryClick(null);
            return null;
        });
        SqlHistoryWindow window = onFx(() -> Window.getWindows().stream()
                .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof SqlHistoryWindow)
                .map(w -> (SqlHistoryWindow) w.getScene().getRoot()).findFirst().orElseThrow());
        TableView<?> table = get(window, "tvHistory", TableView.class);
        SearchableComboBox<DbCfg> connections = get(window, "cbDbCfg", SearchableComboBox.class);
        await(() -> onFxQuiet(() -> connections.getItems().stream().anyMatch(c -> c != null && c.getDbName().equals("wb-h2"))));
        onFx(() -> {
            // Restricts the search to wb-h2 before searching, so only its entry is shown and then
            // deleted.
            connections.setValue(connections.getItems().stream().filter(c -> c != null && c.getDbName().equals("wb-h2")).findFirst().orElseThrow());
            return null;
        });
        search(window, "searched-history");
        await(() -> onFxQuiet(() -> table.getItems().size() == 1));
        onFx(() -> invoke(window, "onBtnDeleteSearchedClick", (Object) null));
        await(() -> onFxQuiet(() -> table.getItems().isEmpty()));
        // The other connection's statement was not shown, so it is kept.
        onFx(() -> {
            // With the filter cleared, the search again finds exactly one entry, the other
            // connection's.
            connections.setValue(null);
            return null;
        });
        search(window, "searched-history");
        await(() -> onFxQuiet(() -> table.getItems().size() == 1));
        onFx(() -> {
            window.getScene().getWindow().hide();
            return null;
        });
    }

    @Test
    @Order(5)
    void docViewerWritesTheSchemaPageAndReportsAnUnwritableFolder() throws Exception {
        select(h2);
        menu("onMenuDocViewerClick");
        DocViewer viewer = content(h2, "doc.viewer", DocViewer.class);
        ListView<com.evdero.common.dto.DBSchema> schemas = get(viewer, "lvSchemas", ListView.class);
        await(() -> onFxQuiet(() -> !schemas.getItems().isEmpty()));
        selectSchema(schemas, "PUBLIC");
        // The doc viewer records, in docs.properties under ~/.sqlife, the page it wrote for each
        // schema.
        Path props = home.resolve(".sqlife").resolve("docs.properties");
        await(() -> Files.exists(props) && Files.readString(props).contains("PUBLIC"));
        // The page path is the value whose key ends with ":PUBLIC".
        String page = Files.readString(Path.of(docPage(props)));
        assertTrue(page.contains("WBT") && page.contains("NAME"), page);

        Path notAFolder = Files.writeString(home.resolve("not-a-folder"), "x");
        // The doc location is set to a plain file, so writing the next schema's page must fail.
        DesktopApp.prefs.setProperty("prefs.database.doc-location", notAFolder.toString());
        try {
            messages.clear();
            selectSchema(schemas, "INFORMATION_SCHEMA");
            await(() -> messages.stream().anyMatch(m -> m.getMessage().contains("Not a directory")));
        } finally {
            // Removed in finally, so the later tests run with the default doc location again.
            DesktopApp.prefs.remove("prefs.database.doc-location");
        }
    }

    @Test
    @Order(6)
    void quickQueryRunsOnlyQueries() throws Exception {
        onFx(() -> {
            DesktopApp.mainWindow.toggleQuickQueryPalette();
            return null;
        });
        QuickQueryPalette palette = get(DesktopApp.mainWindow, "quickQueryPalette", QuickQueryPalette.class);
        StackPane result = get(palette, "resultContainer", StackPane.class);
        // Queries are run only after the palette has its own session.
        await(() -> get(palette, "resultSessionId", String.class) != null);
        // A delete is refused with the onlyQuery label, so wbt keeps its rows.
        paletteRun(palette, "delete from wbt");
        await(() -> onFxQuiet(() -> result.getChildren().stream().anyMatch(n -> n instanceof Label l
                && l.getText().equals(ResourceBundleHolder.tr("QuickQuery.onlyQuery")))));
        paletteRun(palette, "select 1 as one");
        await(() -> onFxQuiet(() -> result.getChildren().stream().anyMatch(FastDataView.class::isInstance)));
    }

    @Test
    @Order(7)
    void tasksShowAFailedExportAndStopALongOne() throws Exception {
        // A million rows make the export run long enough to be seen RUNNING and stopped.
        h2run("create table wbig as select x as id, random_uuid() as u from system_range(1, 1000000)");
        menu("onMenuTasksClick");
        TaskView tasks = DesktopApp.mainWindow.getTaskView();
        DbTable big = DesktopApp.client.getTables(h2.getSessionId(), "PUBLIC").getData().stream()
                .filter(t -> t.getName().equals("WBIG")).findFirst().orElseThrow();
        // A folder export aimed at a path that is no folder fails and says where.
        Path notAFolder = Files.writeString(home.resolve("export.csv"), "");
        // The target is an existing file, not a folder; the failed task's message must name
        // export.csv.
        Map<String, Object> failed = exportAndWait(tasks, big, notAFolder, "FAILED");
        assertTrue(failed.get("message").toString().contains("export.csv"), failed.toString());

        Path folder = Files.createDirectories(home.resolve("export"));
        exportAndWait(tasks, big, folder, "RUNNING");
        // The task just added is the last one in the list.
        int last = onFx(() -> tasks.getTasks().size() - 1);
        assertTrue(onFx(() -> tasks.stopTask(last)));
        // Stopping is asynchronous; the state is polled until it reads CANCELLED.
        await(() -> "CANCELLED".equals(onFx(() -> tasks.getTaskSummaries().get(last).get("state"))));
    }

    @Test
    @Order(8)
    void locksAreRefusedOnH2AndShowAHeldLockOnPostgres() throws Exception {
        select(h2);
        messages.clear();
        menu("onMenuLocksClick");
        // On H2 the locks menu adds no view and only raises the Locks.unsupported message.
        assertTrue(messages.stream().anyMatch(m -> m.getMessage().equals(ResourceBundleHolder.tr("Locks.unsupported"))));

        Database pg = pg();
        try (var holder = java.sql.DriverManager.getConnection(serverUrl("SQLIFE_PG_URL"), "sqlife", "sqlife")) {
            holder.createStatement().execute("create table if not exists wb_lock(id int)");
            // With auto-commit off, the lock below is held until the rollback at the end.
            holder.setAutoCommit(false);
            holder.createStatement().execute("lock table wb_lock in access exclusive mode");
            menu("onMenuLocksClick");
            LocksView locks = content(pg, "db.locks", LocksView.class);
            TreeView<?> tree = get(locks, "trvLocks", TreeView.class);
            // The lock tree must show the lock held on public.wb_lock.
            await(() -> onFxQuiet(() -> tree.getRoot().getChildren().stream()
                    .anyMatch(item -> item.getValue().toString().contains("public.wb_lock"))));
            holder.rollback();
        }
    }

    @Test
    @Order(9)
    void infoListsServerDetailsOnPostgres() throws Exception {
        Database pg = pg();
        menu("onMenuInfoClick");
        InfoView info = content(pg, "db.info", InfoView.class);
        TreeTableView<?> rows = get(info, "ttvInfo", TreeTableView.class);
        // The info rows sit one level below the section items of the tree's root.
        await(() -> onFxQuiet(() -> rows.getRoot() != null && rows.getRoot().getChildren().stream()
                .flatMap(section -> section.getChildren().stream())
                .anyMatch(row -> row.getValue().toString().contains("Current Database"))));
    }

    @Test
    @Order(10)
    void oracleWithoutAServerFailsCleanly() throws Exception {
        DbCfg oracle = saved(cfg("wb-ora", "01", "127.0.0.1", 1, "ORCL"));
        CompletableFuture<Void> connect = onFx(() -> DesktopApp.mainWindow.openDatabaseTab(oracle));
        assertThrows(Exception.class, () -> connect.get(60, TimeUnit.SECONDS));
        // After the failed connect, no open database keeps the name wb-ora.
        await(() -> onFxQuiet(() -> DesktopApp.mainWindow.getOpenDatabases().stream()
                .noneMatch(db -> db.getDbCfg().getDbName().equals("wb-ora"))));
        // The scheduler view itself opens and reports its failed loads as messages.
        messages.clear();
        select(h2);
        onFx(() -> {
            // Opened on the H2 tab, the scheduler view fails its loads and reports them as ERROR
            // messages.
            h2.createOracleScheduler();
            return null;
        });
        await(() -> messages.stream().anyMatch(m -> m.getEventType() == MessageEvent.ERROR));
        // Without sqlplus the command line refuses to start.
        assertThrows(IllegalArgumentException.class, () -> OracleSqlPlusConfig.from(oracle, Map.of("PATH", home.toString())));
    }

    @Test
    @Order(11)
    void clientLoginIgnoresCharsetSelectionBeforeThePrompt() {
        // Type "06" with password sqlife; only the login prompt handling is exercised, no server
        // is contacted.
        DbCfg cfg = cfg("wb-maria-login", "06", "127.0.0.1", 3306, "sqlife");
        LocalClientConfig config = LocalClientConfig.from(cfg, Map.of("PATH", "/usr/bin:/bin"));
        List<String> sent = new ArrayList<>();
        // state[0] records the third callback given to ClientLogin and state[1] the fourth.
        boolean[] state = new boolean[2];
        ClientLogin login = new ClientLogin(config, "sqlife", sent::add, out -> { }, () -> state[0] = true, () -> state[1] = true);
        login.accept("Enter password: ");
        // The output after the password has escape sequences before the text and the "SQLife> "
        // prompt.
        login.accept("\r\n\u001b(B\u001b[0;1mWelcome\r\n\u001b(B\u001b[mSQLife> ");
        // The password is sent exactly once, ending in a carriage return.
        assertEquals(List.of("sqlife\r"), sent);
        // The first callback ran and the second did not.
        assertTrue(state[0] && !state[1]);

        // The same sent list is reused; here the third callback sets state[0] false and the fourth
        // sets state[1] true.
        ClientLogin refused = new ClientLogin(config, "wrong", sent::add, out -> { }, () -> state[0] = false, () -> state[1] = true);
        refused.accept("Enter password: ");
        refused.accept("\r\nERROR 1045 (28000): Access denied for user 'sqlife'@'localhost'\r\n");
        // state[0] still true and state[1] now true: after an access-denied reply only the fourth
        // callback ran.
        assertTrue(state[0] && state[1]);
    }

    @Test
    @Order(12)
    void commandLineLogsInWithPsqlAndMariadb() throws Exception {
        // Skipped unless both psql and mariadb are executable at their /usr/bin paths.
        Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/psql")) && Files.isExecutable(Path.of("/usr/bin/mariadb")));
        assertTrue(commandLineReady(pg()));
        assertTrue(commandLineReady(maria()));
    }

    // ---------------------------------------------------------------- helpers

    private static boolean commandLineReady(Database db) throws Exception {
        select(db);
        menu("onMenuCmdClick");
        // The command-line tab's content is a Pane whose first child is the terminal.
        Object tty = onFx(() -> ((Pane) db.getEditorTabPane().getSelectionModel().getSelectedItem().getContent()).getChildren().getFirst());
        await(() -> {
            // Reads the terminal's private session field; it is null until the client process has
            // started.
            Object session = get(tty, "session", Object.class);
            return session != null && (boolean) invoke(session, "isReady");
        });
        // Reaching this line means the session reported ready; on a timeout await throws instead.
        return true;
    }

    private static Map<String, Object> exportAndWait(TaskView tasks, DbTable table, Path target, String state) throws Exception {
        onFx(() -> {
            // A CSV export of the one table to target, with the date and timestamp formats taken
            // from the preferences; the remaining positional arguments are passed as they stand.
            DataExportTask task = new DataExportTask(h2.getDbCfg(), new ArrayList<>(List.of(table)), target.toString(), "CSV",
                    false, false, "\"", ",", false, false, false, false, false, false, false, false, false, 1000,
                    DesktopApp.prefs.getProperty("prefs.database.date-format"),
                    DesktopApp.prefs.getProperty("prefs.database.timestamp-format"),
                    Integer.parseInt(DesktopApp.prefs.getProperty("prefs.database.timestamp-max-fraction-digits")), h2);
            // The task is added to the view before it starts, so its summary is the last one while
            // awaitLastTask polls.
            tasks.addTask(task);
            task.start();
            return null;
        });
        return awaitLastTask(tasks, state);
    }

    private static Map<String, Object> runFile(SqlExecutor executor, Path file) throws Exception {
        // The task count before the run, so the wait below sees the runner's new task.
        int before = onFx(() -> DesktopApp.mainWindow.getTaskView().getTasks().size());
        onFx(() -> {
            get(executor, "tfFile", TextField.class).setText(file.toString());
            invoke(executor, "onBtnExecuteClick", (Object) null);
            return null;
        });
        await(() -> onFx(() -> DesktopApp.mainWindow.getTaskView().getTasks().size()) > before);
        return awaitLastTask(DesktopApp.mainWindow.getTaskView(), null);
    }

    /**
     * Waits until the newest task is in the given state, or (state null) has finished.
     */
    private static Map<String, Object> awaitLastTask(TaskView tasks, String state) throws Exception {
        // A one-element array lets the polling lambda hand back the last summary it read.
        Map<String, Object>[] last = new Map[1];
        await(() -> {
            List<Map<String, Object>> all = onFx(tasks::getTaskSummaries);
            last[0] = all.isEmpty() ? null : all.getLast();
            if (last[0] == null) {
                return false;
            }
            Object current = last[0].get("state");
            // With no state given, anything other than RUNNING, SCHEDULED or READY, such as
            // SUCCEEDED or FAILED, counts as finished.
            return state == null ? !"RUNNING".equals(current) && !"SCHEDULED".equals(current) && !"READY".equals(current)
                    : state.equals(current);
        });
        return last[0];
    }

    private static List<Tab> runInEditor(Database db, String text) throws Exception {
        select(db);
        menu("onMenuNewFileClick");
        WorkBench bench = onFx(() -> db.getCurrentWorkbench().orElseThrow());
        TabPane results = get(bench, "resultPane", TabPane.class);
        // Run stays disabled until the editor has its session.
        await(() -> onFxQuiet(() -> !bench.busyProperty().get()));
        onFx(() -> {
            bench.getSqlArea().setText(text);
            db.onBtnRunClick(null);
            return null;
        });
        // Statements are counted by semicolons plus one: "a;\nb;\nc" gives three tabs. Texts given
        // here have no semicolon inside a literal.
        long statements = text.chars().filter(c -> c == ';').count() + 1;
        try {
            await(() -> onFxQuiet(() -> results.getTabs().size() == statements));
        } catch (AssertionError e) {
            // On a timeout the failure lists each tab's text, so the failing statement shows in
            // the report.
            throw new AssertionError(onFx(() -> results.getTabs().stream().map(t -> t.getContent() instanceof TextArea a ? a.getText() : String.valueOf(t.getContent())).toList()).toString(), e);
        }
        return onFx(() -> new ArrayList<>(results.getTabs()));
    }

    private static void paletteRun(QuickQueryPalette palette, String text) {
        // Posted without waiting for the result; an exception is rethrown on the FX thread and
        // does not reach the test.
        Platform.runLater(() -> {
            try {
                get(palette, "tfQuery", SqlArea.class).setText(text);
                invoke(palette, "handleExecution");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static void search(SqlHistoryWindow window, String text) throws Exception {
        onFx(() -> {
            get(window, "tfSearch", TextField.class).setText(text);
            invoke(window, "onBtnSearchClick", (Object) null);
            return null;
        });
    }

    private static void selectSchema(ListView<com.evdero.common.dto.DBSchema> schemas, String name) throws Exception {
        onFx(() -> {
            // Selects nothing when no schema has that name, and the caller's wait then times out.
            schemas.getItems().stream().filter(s -> s.getSchemaName().equals(name)).findFirst()
                    .ifPresent(s -> schemas.getSelectionModel().select(s));
            return null;
        });
    }

    private static String docPage(Path props) throws Exception {
        var properties = new java.util.Properties();
        try (var in = Files.newInputStream(props)) {
            properties.load(in);
        }
        // Throws when no key ends with ":PUBLIC".
        return properties.entrySet().stream().filter(e -> e.getKey().toString().endsWith(":PUBLIC"))
                .map(e -> e.getValue().toString()).findFirst().orElseThrow();
    }

    private static <T> T content(Database db, String tabId, Class<T> type) throws Exception {
        // Finds the editor tab by its id; the view is the first child of the tab's Pane.
        return onFx(() -> db.getEditorTabPane().getTabs().stream().filter(t -> tabId.equals(t.getId()))
                .map(t -> type.cast(((Pane) t.getContent()).getChildren().getFirst())).findFirst().orElseThrow());
    }

    /** The JDBC URL of a database server that the test machine names in env; the case is skipped without it. */
    private static String serverUrl(String env) {
        String url = System.getenv(env);
        // A blank value skips the test as well as an unset one.
        Assumptions.assumeTrue(url != null && !url.isBlank(), env + " not set");
        return url;
    }

    /**
     * Opened on first use and kept for the rest of the class.
     */
    private static Database pgDb;

    private static Database pg() throws Exception {
        if (pgDb == null) {
            URI uri = URI.create(serverUrl("SQLIFE_PG_URL").substring(5));
            pgDb = open(cfg("wb-pg", "02", uri.getHost(), uri.getPort(), uri.getPath().substring(1)));
        }
        // Unlike maria(), every call selects the Postgres tab, so the menu handlers called next
        // act on it.
        select(pgDb);
        return pgDb;
    }

    private static Database mariaDb;

    private static Database maria() throws Exception {
        if (mariaDb == null) {
            URI uri = URI.create(serverUrl("SQLIFE_MARIADB_URL").substring(5));
            mariaDb = open(cfg("wb-maria", "06", uri.getHost(), uri.getPort(), uri.getPath().substring(1)));
        }
        return mariaDb;
    }

    private static DbCfg cfg(String name, String type, String host, Integer port, String sid) {
        DbCfg cfg = new DbCfg();
        cfg.setDbName(name);
        cfg.setDbType(type);
        cfg.setDbHost(host);
        cfg.setDbPort(port);
        cfg.setDbSid(sid);
        // H2 file databases use sa/sa; every other type uses sqlife/sqlife.
        boolean h2File = "52".equals(type);
        cfg.setDbUser(h2File ? "sa" : "sqlife");
        cfg.setDbPwd(h2File ? "sa" : "sqlife");
        return cfg;
    }

    private static DbCfg saved(DbCfg cfg) {
        assertEquals(200, DesktopApp.client.saveDbCfg(cfg).getCode());
        // Returns the stored copy read back by name, as the first config whose name matches.
        return DesktopApp.client.getAllDbCfg(false).getData().stream()
                .filter(c -> c.getDbName().equals(cfg.getDbName())).findFirst().orElseThrow();
    }

    private static Database open(DbCfg cfg) throws Exception {
        DbCfg stored = saved(cfg);
        CompletableFuture<Void> connect = onFx(() -> DesktopApp.mainWindow.openDatabaseTab(stored));
        // Fails with an ExecutionException or a TimeoutException when the tab does not connect
        // within 60 seconds.
        connect.get(60, TimeUnit.SECONDS);
        Database db = onFx(() -> DesktopApp.mainWindow.getOpenDatabases().stream()
                .filter(d -> d.getDbCfg().getDbName().equals(cfg.getDbName())).findFirst().orElseThrow());
        // The tab's session id is set after the connect future completes, so it is polled for.
        await(() -> db.getSessionId() != null);
        return db;
    }

    private static void select(Database db) throws Exception {
        onFx(() -> {
            db.getDbTab().getTabPane().getSelectionModel().select(db.getDbTab());
            return null;
        });
    }

    private static com.evdero.common.dto.DbData h2run(String sql) {
        // Fails the test on any code but 200, with the client's message.
        var result = DesktopApp.client.execute(h2.getSessionId(), new SqlWrapper(sql));
        assertEquals(200, result.getCode(), result.getMsg());
        // Commits straight after, so plain JDBC connections and other sessions see the change.
        DesktopApp.client.commit(h2.getSessionId());
        return result.getData();
    }

    private static void menu(String handler) throws Exception {
        // Every handler called this way takes one event argument, passed as null.
        onFx(() -> invoke(DesktopApp.mainWindow, handler, (Object) null));
    }

    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // Searches the class and its superclasses and takes the first method with the right name
        // and argument count; overloads with equal counts are not told apart.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The first field with that name, searching upward from the runtime class; the type argument
     * only guides inference, and the cast is unchecked.
     */
    private static <T> T get(Object target, String name, Class<? super T> type) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                @SuppressWarnings("unchecked")
                T value = (T) f.get(target);
                return value;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Unlike BooleanSupplier, a check may throw checked exceptions, such as those from onFx or
     * reflection.
     */
    private interface Check {
        boolean test() throws Exception;
    }

    /** Waits until a table property view has loaded its table and is no longer busy. */
    private static void awaitLoaded(Object property) throws Exception {
        // Both fields are read by reflection on the FX thread; until the table is loaded, a failed
        // read just counts as not loaded.
        await(() -> onFxQuiet(() -> get(property, "dbTable", DbTable.class) != null
                && !get(property, "busyProperty", javafx.beans.property.SimpleBooleanProperty.class).get()));
    }

    private static void await(Check check) throws Exception {
        // Waits up to 30 seconds; the timeout report lists the collected messages and every
        // window's root node.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!check.test()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; messages: " + messages.stream().map(MessageEvent::getMessage).toList()
                        + "; windows: " + Window.getWindows().stream().map(w -> w.getScene() == null ? null : w.getScene().getRoot()).toList());
            }
            Thread.sleep(200);
        }
    }

    /**
     * Exceptions, including the onFx timeout, count as false, so await keeps polling.
     */
    private static boolean onFxQuiet(Callable<Boolean> check) {
        try {
            return onFx(check);
        } catch (Exception e) {
            return false;
        }
    }

    private static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Throwable is caught so that assertion errors inside the action reach the caller wrapped
        // in an ExecutionException.
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }
}
