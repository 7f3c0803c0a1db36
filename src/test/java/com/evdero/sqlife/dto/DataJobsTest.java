/*
 * Runs the Data menu's export and import tasks end to end against real databases and checks the
 * files and rows they produce. Setup points the user home at a temp directory, starts JavaFX once,
 * seeds an H2 file database through DesktopApp.client and connects one shared Database tab. Each
 * case builds a DataExportTask or ImportTask and calls run() on the test thread, then reads the
 * written file or queries the table. The static home, cfg and database are shared by every case,
 * so each case writes to its own file names, and the import cases keep apart by PID range.
 */
package com.evdero.sqlife.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.MainWindow;
import com.evdero.sqlife.base.Recoverable.ObjectExporterState;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.component.ObjectExporter;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Types;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Export and import of table data as the Data menu runs them: a connected Database gives the
 * dialect, DataExportTask writes CSV, SQL and XLSX, ImportTask loads a CSV through a column mapping
 * (H2 file database in a temp home; run under Xvfb). The binary-column and object-export cases run on
 * the PostgreSQL server of the test machine and are skipped without one.
 */
class DataJobsTest {

    /**
     * Temp directory that also serves as user.home and holds the H2 file and every exported file;
     * no two cases reuse a path inside it.
     */
    private static Path home;
    /**
     * Connection settings for the seeded H2 file database, used for both raw client sessions and
     * the shared Database tab.
     */
    private static DbCfg cfg;
    /**
     * Connected Database tab handed to the export tasks; built on the FX thread in start().
     */
    private static Database database;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("sqlife-data");
        // Set before the toolkit and DesktopApp start, so anything they resolve from user.home
        // lands in the temp directory.
        System.setProperty("user.home", home.toString());
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running in
            // this JVM, which the catch below handles.
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            // runLater blocks for good if the earlier start failed
            Thread.startVirtualThread(() -> Platform.runLater(() -> started.complete(null)));
        }
        // Waits at most 30 seconds; a TimeoutException here fails the whole class before any case
        // runs.
        started.get(30, TimeUnit.SECONDS);
        onFx(() -> {
            // Reuses a main window left by an earlier test class in the same JVM instead of
            // initialising DesktopApp twice.
            if (DesktopApp.mainWindow == null) {
                DesktopApp.init();
                DesktopApp.mainWindow = new MainWindow();
            }
            return null;
        });
        cfg = new DbCfg();
        cfg.setDbName("data-jobs");
        cfg.setDbType("52");
        // The H2 file sits in the temp home, so each run starts from an empty database.
        cfg.setDbHost(home.resolve("data.mv.db").toString());
        cfg.setDbPort(0);
        cfg.setDbSid("");
        cfg.setDbUser("sa");
        cfg.setDbPwd("");
        // ok() has already checked for code 200, so the data is the session id string.
        String session = (String) ok(DesktopApp.client.connect(cfg));
        ok(DesktopApp.client.execute(session, new SqlWrapper(
                "CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR(40), BORN DATE)")));
        ok(DesktopApp.client.execute(session, new SqlWrapper(
                "INSERT INTO PERSON VALUES (1, 'Ann', DATE '1990-01-02'), (2, 'Bob, Jr', NULL)")));
        ok(DesktopApp.client.execute(session, new SqlWrapper(
                "CREATE TABLE TARGET (PID INT, PNAME VARCHAR(40), PBORN DATE)")));
        // Committed before disconnecting so the Database tab's own connection sees PERSON, its
        // rows and TARGET.
        ok(DesktopApp.client.commit(session));
        DesktopApp.client.disconnect(session, true, null);
        // Database is a JavaFX node, so it is built on the FX thread; setDbCfg and connect are
        // then called from the test thread.
        database = onFx(() -> new Database(new Tab()));
        database.setDbCfg(cfg);
        // connect() returns a future; the wait is capped at 60 seconds.
        database.connect().get(60, TimeUnit.SECONDS);
    }

    /**
     * Runs call on the FX thread and hands back its value, or its throwable wrapped in an
     * ExecutionException by get. Calling this from the FX thread itself would block that thread on
     * a runnable queued behind it, so it would only end by the 60 second timeout.
     */
    private static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    private static Object ok(Result<?> result) {
        // The server message becomes the failure text, so a refused statement shows its own
        // reason.
        assertEquals(200, result.getCode(), result.getMsg());
        return result.getData();
    }

    /**
     * Builds a one-table export from schema PUBLIC with a double quote and a comma as quote and
     * separator characters, the shared cfg and Database tab, and runs it synchronously. With
     * singleFile false the path is a directory that receives one file per table; with true it is
     * the output file itself, as the callers below show.
     */
    private static DataExportTask export(String table, String path, String format, boolean singleFile) {
        DbTable dbTable = new DbTable();
        dbTable.setSchemaName("PUBLIC");
        dbTable.setObjectName(table);
        DataExportTask task = new DataExportTask(cfg, List.of(dbTable), path, format, singleFile, false, "\"", ",",
                false, false, false, false, false, false, false, false, false, 100,
                "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", 6, database);
        task.run();
        return task;
    }

    @Test
    void exportsTableToCsvSqlAndXlsx() throws Exception {
        Path dir = Files.createDirectory(home.resolve("csv"));
        assertTrue(export("PERSON", dir.toString(), "CSV", false).isCompleted());
        // In directory mode the file is named schema.table.csv.
        List<String> csv = Files.readAllLines(dir.resolve("PUBLIC.PERSON.csv"));
        // Every value is quoted, header included; the NULL date of row 2 becomes an empty quoted
        // field, and the comma in "Bob, Jr" stays inside its quotes.
        assertEquals(List.of("\"ID\",\"NAME\",\"BORN\"", "\"1\",\"Ann\",\"1990-01-02\"", "\"2\",\"Bob, Jr\",\"\""), csv);

        Path sql = home.resolve("person.sql");
        assertTrue(export("PERSON", sql.toString(), "SQL", true).isCompleted());
        String script = Files.readString(sql);
        assertTrue(script.contains("'Bob, Jr'"), script);
        // Splitting on a case-insensitive "insert into" yields one piece more than the matches:
        // two rows give 3 pieces, so 3 - 1 = 2 statements.
        assertEquals(2, script.split("(?i)insert into").length - 1, script);

        Path xlsx = home.resolve("person.xlsx");
        assertTrue(export("PERSON", xlsx.toString(), "Excel", true).isCompleted());
        try (ReadableWorkbook wb = new ReadableWorkbook(new FileInputStream(xlsx.toFile()))) {
            List<Row> rows = wb.getFirstSheet().read();
            // Three rows: the header and the two data rows; cell index 1 is the NAME column.
            assertEquals(3, rows.size());
            assertEquals("NAME", rows.get(0).getCellText(1));
            assertEquals("Bob, Jr", rows.get(2).getCellText(1));
        }
    }

    @Test
    void exportOfMissingTableFails() throws Exception {
        DataExportTask task = export("NO_SUCH_TABLE", home.resolve("none.sql").toString(), "SQL", true);
        // A table that does not exist makes run() end without completing, and no file is created.
        assertFalse(task.isCompleted());
        assertFalse(Files.exists(home.resolve("none.sql")));
        // The message is read through onFx, on the FX thread.
        assertFalse(onFx(task::getMessage).isBlank());
    }

    @Test
    void exportThatCannotReadTheRowsFails() throws Exception {
        // The account sees the table but may not select from it, so the rows fail on the export thread.
        String session = (String) ok(DesktopApp.client.connect(cfg));
        // The user is created in the file database and stays there for later cases, which is
        // harmless because the home and database are new each run.
        ok(DesktopApp.client.execute(session, new SqlWrapper("CREATE USER WRITER PASSWORD 'writer'")));
        // Only INSERT is granted, so WRITER can see PERSON but has no SELECT right on it.
        ok(DesktopApp.client.execute(session, new SqlWrapper("GRANT INSERT ON PERSON TO WRITER")));
        DesktopApp.client.disconnect(session, false, null);
        // A JSON round trip copies cfg, so changing user and password below leaves the shared cfg
        // untouched.
        DbCfg writer = com.evdero.common.utils.JsonUtils.toObject(com.evdero.common.utils.JsonUtils.toString(cfg), DbCfg.class);
        writer.setDbUser("WRITER");
        writer.setDbPwd("writer");
        DbTable dbTable = new DbTable();
        dbTable.setSchemaName("PUBLIC");
        dbTable.setObjectName("PERSON");
        // The task runs under the WRITER settings but still gets the shared Database tab connected
        // as sa.
        DataExportTask task = new DataExportTask(writer, List.of(dbTable), home.resolve("unread.csv").toString(), "CSV", true,
                false, "\"", ",", false, false, false, false, false, false, false, false, false, 100,
                "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", 6, database);
        task.run();
        assertFalse(task.isCompleted());
    }

    /** A Database tab on the PostgreSQL server of the test machine; the case is skipped without one. */
    private static Database postgres() throws Exception {
        // SQLIFE_TEST_PG is given as host:port and split at the first colon; for example "db:6543"
        // yields host "db" and port 6543.
        String hostPort = System.getenv().getOrDefault("SQLIFE_TEST_PG", "localhost:5432");
        DbCfg pgCfg = DbCfg.createDbCfg("02", "data-jobs-pg", hostPort.substring(0, hostPort.indexOf(':')),
                Integer.parseInt(hostPort.substring(hostPort.indexOf(':') + 1)), "sqlife", "sqlife", "sqlife", "1", 0, null);
        // A probe connection decides whether the case runs; any code other than 200 skips it
        // through the assumption, and a successful probe is closed at once.
        Result<?> probe = DesktopApp.client.connect(pgCfg);
        Assumptions.assumeTrue(probe.getCode() == 200, probe.getMsg());
        DesktopApp.client.disconnect((String) probe.getData(), true, null);
        Database pg = onFx(() -> new Database(new Tab()));
        // The exporter tab looks up the window of the scene the database tab sits in.
        onFx(() -> new Scene(pg));
        pg.setDbCfg(pgCfg);
        pg.connect().get(60, TimeUnit.SECONDS);
        return pg;
    }

    @Test
    void binaryColumnsExportAsBlobsDo() throws Exception {
        Database pg = postgres();
        String session = (String) ok(DesktopApp.client.connect(pg.getDbCfg()));
        // Dropping first lets the case run again on a server that still holds the table from an
        // earlier run.
        for (String sql : List.of("DROP TABLE IF EXISTS bin_file", "CREATE TABLE bin_file (id int, data bytea)",
                "INSERT INTO bin_file VALUES (1, '\\xcafe')")) {
            ok(DesktopApp.client.execute(session, new SqlWrapper(sql)));
        }
        ok(DesktopApp.client.commit(session));
        DesktopApp.client.disconnect(session, true, null);
        DbTable dbTable = new DbTable();
        dbTable.setSchemaName("public");
        dbTable.setObjectName("bin_file");
        // Without base64 the bytea column stops the export as a BLOB does, before the file is written.
        Path sql = home.resolve("bin.sql");
        // The quote character is empty and every flag is false, matching the first DataExportTask
        // built in the test.
        DataExportTask task = new DataExportTask(pg.getDbCfg(), List.of(dbTable), sql.toString(), "SQL", true, false, "", ",",
                false, false, false, false, false, false, false, false, false, 100, "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", 6, pg);
        task.run();
        assertFalse(task.isCompleted());
        assertFalse(Files.exists(sql));
        // With base64 its bytes are written as base64 text.
        Path csv = home.resolve("bin.csv");
        // Apart from format and path, the only argument that differs from the failed run is the
        // second flag after the separator, set to true.
        new DataExportTask(pg.getDbCfg(), List.of(dbTable), csv.toString(), "CSV", true, false, "", ",",
                false, true, false, false, false, false, false, false, false, 100, "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", 6, pg).run();
        // With an empty quote character neither the header nor the values are quoted.
        assertEquals(List.of("id,data", "1,yv4="), Files.readAllLines(csv));
    }

    @Test
    void objectExportListsEachTableAfterTheTablesItReferences() throws Exception {
        Database pg = postgres();
        String session = (String) ok(DesktopApp.client.connect(pg.getDbCfg()));
        // dep_a references dep_b, which references dep_c; dep_d and dep_e reference nothing. One
        // DROP clears all five so a rerun starts clean.
        for (String sql : List.of("DROP TABLE IF EXISTS dep_a, dep_b, dep_c, dep_d, dep_e",
                "CREATE TABLE dep_c (id int PRIMARY KEY)", "CREATE TABLE dep_d (id int)", "CREATE TABLE dep_e (id int)",
                "CREATE TABLE dep_b (id int PRIMARY KEY, c int REFERENCES dep_c)", "CREATE TABLE dep_a (b int REFERENCES dep_b)")) {
            ok(DesktopApp.client.execute(session, new SqlWrapper(sql)));
        }
        ok(DesktopApp.client.commit(session));
        DesktopApp.client.disconnect(session, true, null);
        // The exporter opens on the schema the object view shows; the tables dep_a needs, directly or through
        // dep_b, are added to the export list after it.
        waitFor(() -> onFx(() -> pg.getObjectView().getCurrentSchema() != null));
        // Opens an object exporter for the named public tables; the first argument is passed as
        // null.
        Function<List<String>, Tab> open = names -> pg.createObjectExporter(null,
                names.stream().map(name -> new DbObject(ObjectType.TABLE, "public", name)).toArray(DbObject[]::new));
        // The exporter is the first child of the AnchorPane that the returned tab holds as
        // content.
        ObjectExporter exporter = onFx(() -> (ObjectExporter) ((AnchorPane) open.apply(List.of("dep_a", "dep_d", "dep_e")).getContent()).getChildren().getFirst());
        // Selected objects are listed as "schema.TYPE.name" strings, read on the FX thread.
        Callable<List<String>> order = () -> onFx(() -> ((ObjectExporterState) exporter.getState()).getSelectedObjects());
        // The second open waits until the first batch is listed and the exporter is idle.
        waitFor(() -> order.call().size() == 3 && !exporter.busyProperty().get());
        onFx(() -> open.apply(List.of("dep_b", "dep_c")));
        // The list grows to five, so the second open adds dep_b and dep_c to the exporter already
        // open rather than starting a separate one.
        waitFor(() -> order.call().size() == 5);
        List<String> listed = order.call();
        // dep_c must come before dep_b, and dep_b before dep_a, following the references even
        // though dep_a was listed first.
        assertTrue(listed.indexOf("public.TABLE.dep_c") < listed.indexOf("public.TABLE.dep_b"), listed.toString());
        assertTrue(listed.indexOf("public.TABLE.dep_b") < listed.indexOf("public.TABLE.dep_a"), listed.toString());
    }

    /**
     * Polls every 100 ms for up to 20 seconds; the condition is checked once more before timing
     * out, and an exception from it propagates at once.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }

    /**
     * Maps a zero-based field index of a CSV record to a target column and its java.sql.Types
     * code.
     */
    private static Mapping map(int index, String column, int type) {
        Mapping mapping = new Mapping();
        mapping.setFieldIndex(index);
        mapping.setColumnName(column);
        mapping.setColumnType(type);
        return mapping;
    }

    /**
     * Imports the file into PUBLIC.TARGET on a session of its own, with an empty quote character
     * and fields 0, 2 and 1 going to PID, PNAME and PBORN. The session is closed after run()
     * whether or not the task completed.
     */
    private static ImportTask importCsv(Path csv) {
        String session = (String) ok(DesktopApp.client.connect(cfg));
        ImportTask task = new ImportTask(cfg, csv.toString(), "PUBLIC", "TARGET",
                List.of(map(0, "PID", Types.INTEGER), map(2, "PNAME", Types.VARCHAR), map(1, "PBORN", Types.DATE)),
                1, 100, true, false, false, false, true, 1, ",", "", session);
        task.run();
        DesktopApp.client.disconnect(session, true, null);
        return task;
    }

    @Test
    void importsCsvThroughColumnMapping() throws Exception {
        // Field order differs from the table: the mapping puts field 2 into PNAME and field 1 into PBORN.
        Path csv = Files.writeString(home.resolve("people.csv"), "id,born,name\n10,2000-05-06,Dora\n11,2001-07-08,Eve\n");
        assertTrue(importCsv(csv).isCompleted());
        String session = (String) ok(DesktopApp.client.connect(cfg));
        DbData data = (DbData) ok(DesktopApp.client.execute(session,
                new SqlWrapper("SELECT PID || ' ' || PNAME || ' ' || PBORN FROM TARGET ORDER BY PID")));
        DesktopApp.client.disconnect(session, true, null);
        assertEquals(List.of("10 Dora 2000-05-06", "11 Eve 2001-07-08"),
                data.getRows().stream().map(row -> String.valueOf(row.get(0))).toList());

        // A date the import cannot read stops the task with its message.
        Path bad = Files.writeString(home.resolve("bad.csv"), "id,born,name\n12,not-a-date,Fay\n");
        ImportTask failed = importCsv(bad);
        assertFalse(failed.isCompleted());
        String message = onFx(failed::getMessage);
        // The message quotes the value that failed to parse.
        assertTrue(message.contains("not-a-date"), message);
    }

    @Test
    void exportedCsvReimportsWithQuotesAndNumericText() throws Exception {
        String session = (String) ok(DesktopApp.client.connect(cfg));
        // The value holds both double quotes and a comma, so it needs quoting and escaping in CSV.
        ok(DesktopApp.client.execute(session, new SqlWrapper("CREATE TABLE CODES (CODE VARCHAR(20))")));
        ok(DesktopApp.client.execute(session, new SqlWrapper("INSERT INTO CODES VALUES ('say \"hi\", bye')")));
        ok(DesktopApp.client.commit(session));
        Path dir = Files.createDirectory(home.resolve("quoted"));
        assertTrue(export("CODES", dir.toString(), "CSV", false).isCompleted());
        Path csv = dir.resolve("PUBLIC.CODES.csv");
        // Embedded quotes are doubled inside the quoted field: say "hi", bye becomes "say ""hi"",
        // bye".
        assertEquals(List.of("\"CODE\"", "\"say \"\"hi\"\", bye\""), Files.readAllLines(csv));
        // Numeric-looking text goes into the text column by the type the column listing gives, as the import dialog maps it.
        Files.writeString(csv, "A1\n42\n007\nB7\n", StandardOpenOption.APPEND);
        int type = ((DbTableOrView) ok(DesktopApp.client.getTableAndView(session, "PUBLIC", "CODES"))).getColumns().getFirst().getType();
        // This time a double quote is passed as the quote character, so the exported quoted line
        // is parsed back to its original text. The session stays open because the task is given
        // it.
        ImportTask task = new ImportTask(cfg, csv.toString(), "PUBLIC", "CODES", List.of(map(0, "CODE", type)),
                1, 100, true, false, false, false, true, 1, ",", "\"", session);
        task.run();
        assertTrue(task.isCompleted(), onFx(task::getMessage));
        DbData data = (DbData) ok(DesktopApp.client.execute(session, new SqlWrapper("SELECT CODE FROM CODES ORDER BY CODE")));
        DesktopApp.client.disconnect(session, true, null);
        // ORDER BY on text sorts "007" before "42" before "A1"; the leading zero of 007 survives,
        // so the digits were stored as text, not as numbers.
        assertEquals(List.of("007", "42", "A1", "B7", "say \"hi\", bye"), data.getRows().stream().map(row -> row.get(0)).toList());
    }

    @Test
    void importWithIgnoreErrorSkipsOnlyTheBadRow() throws Exception {
        String session = (String) ok(DesktopApp.client.connect(cfg));
        // PIDs 20 and 21 stay clear of the 10 to 12 range used by importsCsvThroughColumnMapping,
        // and the query below filters PID >= 20, so the result holds whichever order the cases run
        // in.
        Path csv = Files.writeString(home.resolve("skip.csv"), "id,born,name\n20,not-a-date,Gus\n21,2001-02-03,Hal\n");
        // Same mapping as importCsv; the flags differ from it, and with these the bad date row is
        // skipped rather than ending the task.
        ImportTask task = new ImportTask(cfg, csv.toString(), "PUBLIC", "TARGET",
                List.of(map(0, "PID", Types.INTEGER), map(2, "PNAME", Types.VARCHAR), map(1, "PBORN", Types.DATE)),
                1, 100, false, false, true, false, true, 1, ",", "", session);
        task.run();
        assertTrue(task.isCompleted(), onFx(task::getMessage));
        DbData data = (DbData) ok(DesktopApp.client.execute(session, new SqlWrapper("SELECT PID || ' ' || PNAME FROM TARGET WHERE PID >= 20")));
        DesktopApp.client.disconnect(session, true, null);
        assertEquals(List.of("21 Hal"), data.getRows().stream().map(row -> String.valueOf(row.get(0))).toList());
    }
}
