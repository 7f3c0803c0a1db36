/*
 * Runs the desktop's database jobs through one shared LocalClient whose configuration store sits
 * in a temporary user.home. runJobs is the common round: save, test and list a configuration,
 * connect, build a 120-row table and a view, list objects, load DDL two ways, page a query, roll
 * back and commit, explain, read history, check a failed statement and an aliased-column edit,
 * then disconnect. h2Jobs, sqliteJobs, postgresJobs, mariadbJobs and mysqlJobsOnMariadb call it
 * and then add checks of their own. Server tests first probe with plain JDBC and abort when
 * nothing answers. The BLOB and import tests also start the JavaFX toolkit and point
 * DesktopApp.client at this client.
 */
package com.evdero.sqlife.bg;

import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.dto.ImportTask;
import com.evdero.sqlife.dto.Mapping;
import com.evdero.sqlife.view.CellViewBlob;
import com.evdero.web.dialects.PgAdapter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The database jobs of the desktop, run through LocalClient as the program runs them: save and
 * test a connection, connect, list schemas and objects, table DDL, query and page, DML with
 * rollback and commit, explain, history, disconnect. H2 and SQLite run in process; PostgreSQL and
 * MariaDB run when a server answers (SQLIFE_TEST_PG / SQLIFE_TEST_MARIADB hold host:port, default
 * localhost, user/password sqlife/sqlife, database sqlife).
 */
class LocalClientDatabaseJobsTest {
    /**
     * Temporary home; it also holds the H2 and SQLite database files and the CSV used by the
     * import test.
     */
    private static Path home;
    private static String savedHome;
    private static LocalClient client;

    @BeforeAll
    static void setUp() throws Exception {
        home = Files.createTempDirectory("sqlife-jobs");
        savedHome = System.getProperty("user.home");
        // CfgManager keeps its configuration database under ~/.sqlife
        System.setProperty("user.home", home.toString());
        // Built only after user.home has been changed, so its configuration store is created in
        // the temporary directory.
        client = new LocalClient();
    }

    @AfterAll
    static void tearDown() throws Exception {
        // The configuration store is closed before user.home goes back, since it lives under the
        // temporary home.
        client.cfgManager.close();
        System.setProperty("user.home", savedHome);
    }

    /**
     * The saved name is "jobs-" plus the type code, so each type gets its own configuration entry,
     * and runJobs finds it again by that name.
     */
    private static DbCfg cfg(String type, String host, Integer port, String sid, String user, String pwd) {
        DbCfg cfg = new DbCfg();
        cfg.setDbName("jobs-" + type);
        cfg.setDbType(type);
        cfg.setDbHost(host);
        cfg.setDbPort(port);
        cfg.setDbSid(sid);
        cfg.setDbUser(user);
        cfg.setDbPwd(pwd);
        return cfg;
    }

    /**
     * Fails the test with the result's message unless the code is 200; otherwise returns the data.
     */
    private static <T> T ok(Result<T> result) {
        assertEquals(200, result.getCode(), result.getMsg());
        return result.getData();
    }

    /**
     * Sets no auto-commit flag, so whether a statement is committed depends on the session;
     * runJobs therefore calls commit and rollback itself.
     */
    private static DbData run(String sessionId, String sql) {
        return ok(client.execute(sessionId, new SqlWrapper(sql)));
    }

    /**
     * Returns the first column of the first row; a query with no rows fails here, not with a null.
     */
    private static Object firstValue(String sessionId, String sql) {
        return run(sessionId, sql).getRows().getFirst().getValues().getFirst();
    }

    /**
     * The whole round on one database; identifiers are given in the case the server stores them.
     */
    private static void runJobs(DbCfg cfg, String schema, String table, String view, boolean explain) {
        ok(client.saveDbCfg(cfg));
        ok(client.testDbCfg(cfg));
        assertTrue(ok(client.getAllDbCfg(false)).stream().anyMatch(c -> cfg.getDbName().equals(c.getDbName())));

        String sessionId = ok(client.connect(cfg));
        // The view is dropped before the table it selects from, so a rerun on a server that kept
        // both from an earlier run starts clean.
        run(sessionId, "drop view if exists " + view);
        run(sessionId, "drop table if exists " + table);
        run(sessionId, "create table " + table + " (id int primary key, name varchar(40) not null)");
        StringBuilder insert = new StringBuilder("insert into " + table + " (id, name) values ");
        // Builds one multi-row insert, "(1, 'n1'), (2, 'n2'), ... (120, 'n120')"; the comma is
        // left out only before the first tuple.
        for (int i = 1; i <= 120; i++) {
            insert.append(i == 1 ? "" : ", ").append("(").append(i).append(", 'n").append(i).append("')");
        }
        run(sessionId, insert.toString());
        run(sessionId, "create view " + view + " as select id, name from " + table);
        // Committing here makes 'n1' the state that the rollback below returns to.
        ok(client.commit(sessionId));

        List<DBSchema> schemas = ok(client.getSchemaList(sessionId));
        assertTrue(schemas.stream().anyMatch(s -> schema.equals(s.getSchemaName())), schemas.toString());
        List<DbObject> objects = ok(client.getObjectList(sessionId, schema,
                List.of(ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE)));
        assertTrue(objects.stream().anyMatch(o -> table.equals(o.getObjectName()) && o.getObjectType() == ObjectType.TABLE), objects.toString());
        assertTrue(objects.stream().anyMatch(o -> view.equals(o.getObjectName()) && o.getObjectType() == ObjectType.VIEW), objects.toString());

        DbObject tableObject = objects.stream().filter(o -> table.equals(o.getObjectName())).findFirst().orElseThrow();
        ObjectOption option = new ObjectOption();
        String ddl = ok(client.loadDDL(sessionId, tableObject, option));
        assertTrue(ddl.toLowerCase(Locale.ROOT).contains("create table"), ddl);
        // Default DDL is loaded first, then DDL from the new generator on the same object; the
        // second must also carry the primary key.
        option.setUseNewDdlGeneration(true);
        String generated = ok(client.loadDDL(sessionId, tableObject, option)).toLowerCase(Locale.ROOT);
        assertTrue(generated.contains("create table") && generated.contains("primary key"), generated);

        // a page of 50 rows, then the rest through the parked result set
        DbData page = run(sessionId, "select id, name from " + table + " order by id");
        assertEquals(50, page.getRows().size());
        assertNotNull(page.getRsId());
        int total = page.getRows().size();
        String rsId = page.getRsId();
        // Adds up whatever each loadMoreData call returns until rsId comes back null; the sum must
        // equal the 120 inserted rows.
        while (rsId != null) {
            DbData more = ok(client.loadMoreData(sessionId, rsId));
            total += more.getRows().size();
            rsId = more.getRsId();
        }
        assertEquals(120, total);

        run(sessionId, "update " + table + " set name = 'changed' where id = 1");
        // The rollback undoes only the update, so row 1 reads 'n1' again; the same update
        // committed then reads 'changed'.
        ok(client.rollback(sessionId));
        assertEquals("n1", firstValue(sessionId, "select name from " + table + " where id = 1"));
        run(sessionId, "update " + table + " set name = 'changed' where id = 1");
        ok(client.commit(sessionId));
        assertEquals("changed", firstValue(sessionId, "select name from " + table + " where id = 1"));
        // a NULL number or boolean comes back as null, not 0 or false
        assertNull(firstValue(sessionId, "select max(id) from " + table + " where id < 0"));
        assertNull(firstValue(sessionId, "select max(id) > 0 from " + table + " where id < 0"));

        // The flag is false only for the MySQL worker on MariaDB, whose explain form that server
        // lacks.
        if (explain) assertNotNull(ok(client.explain(sessionId, new SqlWrapper("select * from " + table + " where id = 2"))));
        // The statements run above must have been recorded in the history under this
        // configuration's identifier.
        assertTrue(ok(client.getSqlHistory(null, null, cfg.getDbIdentifier(), 1, 100)).getTotalNum() > 0);

        // a bad statement fails the call and leaves the session usable
        Result<DbData> bad = client.execute(sessionId, new SqlWrapper("select * from no_such_table_x"));
        assertNotEquals(200, bad.getCode());
        // The count still being 120 shows that the failed SELECT left the session and the data as
        // they were.
        assertEquals(120L, ((Number) firstValue(sessionId, "select count(*) from " + table)).longValue());

        // a row whose only edit is in an aliased column saves as an update that changes nothing
        ArrayList<DbData.Column> columns = new ArrayList<>(page.getColumns().subList(0, 2));
        columns.forEach(column -> column.setRefColumnNames(List.of(columns.getFirst().getName())));
        columns.getLast().setAliased(true);
        Map<String, ColumnValue> row = new HashMap<>();
        for (DbData.Column column : columns) {
            ColumnValue value = new ColumnValue();
            // The row carries the original id from the page's first row and "edited" in the
            // aliased column; only that aliased value is flagged as changed.
            value.setValue(column.isAliased() ? "edited" : page.getRows().getFirst().get(column.getIndex()));
            value.setChanged(column.isAliased());
            row.put(column.getColumnKey(), value);
        }
        // The update is built by the adapter that Database.createJdbcAdapter returns for this
        // configuration; row 1 must still read 'changed' afterwards.
        ok(client.execute(sessionId, com.evdero.sqlife.component.Database.createJdbcAdapter(cfg, client, sessionId)
                .getUpdateSqlWrapper(schema, table, columns.getFirst(), columns, row)));
        assertEquals("changed", firstValue(sessionId, "select name from " + table + " where id = 1"));

        ok(client.disconnect(sessionId, true, schema));
        // a closed session is refused
        assertNotEquals(200, client.execute(sessionId, new SqlWrapper("select 1")).getCode());
    }

    @Test
    void h2Jobs() {
        // A file database under the temporary home; the upper-case names match how H2 stores
        // unquoted identifiers.
        DbCfg cfg = cfg("52", home.resolve("jobs.mv.db").toString(), null, null, "sa", "");
        runJobs(cfg, "PUBLIC", "T_ITEM", "V_ITEM", true);
        // runJobs ends with a disconnect, so a new session is opened for the extra check.
        String sessionId = ok(client.connect(cfg));
        // a query without rows leaves no result set to page through
        assertNull(run(sessionId, "select id from T_ITEM where id < 0").getRsId());
        ok(client.disconnect(sessionId, false, "PUBLIC"));
    }

    @Test
    void h2TriggerDdlIsFound() {
        // Uses its own database file, so the trigger does not touch the shared jobs database.
        String sessionId = ok(client.connect(cfg("52", home.resolve("trigger.mv.db").toString(), null, null, "sa", "")));
        run(sessionId, "create table t_audit (id int)");
        run(sessionId, "create trigger trg_audit before insert on t_audit for each row"
                + " as 'org.h2.api.Trigger create() { return (c, o, n) -> {}; }'");
        // The trigger is looked up as TRG_AUDIT, the upper-case form of the unquoted name given in
        // the CREATE TRIGGER.
        String ddl = ok(client.loadDDL(sessionId, new DbObject(ObjectType.TRIGGER, "PUBLIC", "TRG_AUDIT"), new ObjectOption()));
        assertTrue(ddl.contains("TRG_AUDIT"), ddl);
        ok(client.disconnect(sessionId, false, "PUBLIC"));
    }

    @Test
    void sqliteJobs() {
        // An SQLite file with empty user and password; its schema is "main" and names keep their
        // lower case.
        DbCfg cfg = cfg("53", home.resolve("jobs.db").toString(), null, null, "", "");
        runJobs(cfg, "main", "t_item", "v_item", true);
        String sessionId = ok(client.connect(cfg));
        // a query without rows leaves no result set to page through
        assertNull(run(sessionId, "select id from t_item where id < 0").getRsId());
        // a foreign key over two columns names both referenced columns in the generated DDL
        run(sessionId, "create table t_pair (a int, b int, primary key (a, b))");
        run(sessionId, "create table t_pair_ref (x int, y int, foreign key (x, y) references t_pair (a, b))");
        ObjectOption option = new ObjectOption();
        option.setUseNewDdlGeneration(true);
        String ddl = ok(client.loadDDL(sessionId, new DbObject(ObjectType.TABLE, "main", "t_pair_ref"), option));
        assertTrue(ddl.contains("FOREIGN KEY (x, y) REFERENCES t_pair (a, b)"), ddl);
        ok(client.disconnect(sessionId, false, "main"));
    }

    /**
     * Splits host:port at the first colon, so "db:6543" gives host "db" and port 6543. It then
     * opens a plain JDBC connection with the template URL as sqlife/sqlife. Any failure aborts the
     * test, which JUnit reports as skipped rather than failed.
     */
    private static DbCfg serverCfg(String env, String type, int defaultPort, String url) {
        String hostPort = System.getenv().getOrDefault(env, "localhost:" + defaultPort);
        String host = hostPort.substring(0, hostPort.indexOf(':'));
        int port = Integer.parseInt(hostPort.substring(hostPort.indexOf(':') + 1));
        try (Connection ignored = DriverManager.getConnection(url.formatted(host, port), "sqlife", "sqlife")) {
            // server is up
        } catch (Exception e) {
            Assumptions.abort("no server at " + hostPort + ": " + e.getMessage());
        }
        // The database name is also "sqlife", matching the path in the probe URL.
        return cfg(type, host, port, "sqlife", "sqlife", "sqlife");
    }

    /**
     * A BLOB longer than the prefetch is read whole from its first byte, each time it is read, and
     * the BLOB viewer shows it from that byte, also when opened again on its temp file.
     */
    private static void blobReadsWhole(DbCfg cfg, String type, String literal) throws Exception {
        // 6000 bytes, more than the 5120 kept in the clip's content. The first four bytes differ
        // from the fill, so a read that starts at the wrong offset shows up.
        byte[] value = new byte[6000];
        Arrays.fill(value, (byte) 0x41);
        System.arraycopy(new byte[]{(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, 0, value, 0, 4);
        String sessionId = ok(client.connect(cfg));
        run(sessionId, "create temporary table t_blob (v " + type + ")");
        // The template gets the hex of all 6000 bytes, so the value is inserted whole in one
        // literal.
        run(sessionId, "insert into t_blob values (" + literal.formatted(HexFormat.of().formatHex(value)) + ")");
        BlobClip clip = (BlobClip) firstValue(sessionId, "select v from t_blob");
        // The stream is read twice; each read must return all 6000 bytes from the first one.
        for (int i = 0; i < 2; i++) {
            try (InputStream in = ok(client.getDataInputStream(sessionId, clip.getBlobId()))) {
                assertArrayEquals(value, in.readAllBytes());
            }
        }
        startFx();
        for (int i = 0; i < 2; i++) {
            // The view is built on the FX thread, with Platform::runLater as the executor; the
            // result is awaited for at most 30 seconds.
            String hex = CompletableFuture.supplyAsync(() -> {
                CellViewBlob view = new CellViewBlob();
                view.setContent(clip, null);
                return ((TextArea) view.lookup(".text-area")).getText();
            }, Platform::runLater).get(30, TimeUnit.SECONDS);
            assertTrue(hex.startsWith("DE AD BE EF 41 "), hex.substring(0, 20));
            // After the view has loaded, the clip's content holds exactly the first 5120 bytes;
            // the second pass checks the same thing again.
            assertArrayEquals(Arrays.copyOf(value, 5120), clip.getContent());
        }
        // Removes the temporary file that the viewer read the BLOB through.
        Files.deleteIfExists(Path.of(clip.getLocalPath()));
        ok(client.disconnect(sessionId, false, null));
    }

    /**
     * The desktop's views and tasks run on this client, with the FX toolkit up.
     */
    private static void startFx() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // so several tests can call startFx.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
        // Views and tasks reach the database through DesktopApp.client, so it must be this client.
        DesktopApp.client = client;
    }

    @Test
    void postgresJobs() throws Exception {
        DbCfg cfg = serverCfg("SQLIFE_TEST_PG", "02", 5432, "jdbc:postgresql://%s:%d/sqlife");
        runJobs(cfg, "public", "t_item", "v_item", true);
        // A table of the same name in another schema does not list the columns twice.
        String sessionId = ok(client.connect(cfg));
        // A query that returns no rows leaves no rsId to page through.
        assertNull(run(sessionId, "select 1 where false").getRsId());
        run(sessionId, "create table same_name (id int, name text)");
        run(sessionId, "create schema other_schema");
        run(sessionId, "create table other_schema.same_name (id int)");
        // Only the two columns of public.same_name may come back, not three taken from both
        // tables.
        assertEquals(2, ok(client.getColumnsFast(sessionId, "public", "same_name")).size());
        // The session does not auto-commit and PostgreSQL DDL is transactional, so the rollback
        // removes the schema and both tables.
        ok(client.rollback(sessionId));
        ok(client.disconnect(sessionId, false, "public"));
        blobReadsWhole(cfg, "bytea", "decode('%s', 'hex')");
    }

    /**
     * Import with Truncate table on PostgreSQL, whose session does not auto-commit: the file's rows
     * replace the table's and the import ends.
     */
    @Test
    void postgresImportWithTruncate() throws Exception {
        DbCfg cfg = serverCfg("SQLIFE_TEST_PG", "02", 5432, "jdbc:postgresql://%s:%d/sqlife");
        String sessionId = ok(client.connect(cfg));
        run(sessionId, "drop table if exists words_in");
        run(sessionId, "create table words_in (txt varchar(100) primary key)");
        run(sessionId, "insert into words_in values ('one'), ('old')");
        // Committed so the seed rows, including 'old', exist for the import to replace.
        ok(client.commit(sessionId));
        // A header line and three rows; "two, too" is quoted because it contains the separator.
        Path csv = Files.writeString(home.resolve("words.csv"), "txt\none\n\"two, too\"\nthree\n");
        Mapping mapping = new Mapping();
        mapping.setColumnName("txt");
        mapping.setColumnType(Types.VARCHAR);
        startFx();
        ImportTask task = new ImportTask(cfg, csv.toString(), "public", "words_in", List.of(mapping),
                1, 100, true, false, false, false, true, 1, ",", "\"", sessionId);
        // The task runs on a pool thread with a 60 s limit, and isCompleted must be true once it
        // returns.
        CompletableFuture.runAsync(task).get(60, TimeUnit.SECONDS);
        assertTrue(task.isCompleted());
        // 'old' is gone and 'one' is there only once, so the table's rows were replaced by the
        // file's, not added to them.
        assertEquals("one|three|two, too", firstValue(sessionId, "select string_agg(txt, '|' order by txt) from words_in"));
        ok(client.disconnect(sessionId, false, null));
    }

    /**
     * On PostgreSQL, whose session does not auto-commit, a failed explain or batch leaves the
     * session usable and its uncommitted work kept.
     */
    @Test
    void postgresFailedExplainAndBatchKeepTheSession() {
        String sessionId = ok(client.connect(serverCfg("SQLIFE_TEST_PG", "02", 5432, "jdbc:postgresql://%s:%d/sqlife")));
        // A temporary table whose single insert stays uncommitted throughout the test.
        run(sessionId, "create temporary table t_kept (id int primary key)");
        run(sessionId, "insert into t_kept values (1)");
        // The misspelled keyword fails the explain, yet the next explain on the same session must
        // succeed.
        assertNotEquals(200, client.explain(sessionId, new SqlWrapper("selec 1")).getCode());
        assertNotNull(ok(client.explain(sessionId, new SqlWrapper("select * from t_kept"))));
        // Both parameter sets insert 2, so the second breaks the primary key and the batch fails.
        assertNotEquals(200, client.executeBatch(sessionId, new SqlWrapper("insert into t_kept values (?)"),
                List.of(List.of(2), List.of(2))).getCode());
        // A count of 1 means neither batch row stayed and the earlier uncommitted insert survived
        // both failures.
        assertEquals(1L, ((Number) firstValue(sessionId, "select count(*) from t_kept")).longValue());
        ok(client.disconnect(sessionId, true, null));
    }

    /**
     * The PostgreSQL object tree lists a materialized view; export offers a standalone sequence
     * but not those of serial or identity columns; a table is found with a blank schema, and a
     * check constraint by its name.
     */
    @Test
    void postgresObjectsAreFound() {
        String sessionId = ok(client.connect(serverCfg("SQLIFE_TEST_PG", "02", 5432, "jdbc:postgresql://%s:%d/sqlife")));
        run(sessionId, "create schema found_schema");
        run(sessionId, "create materialized view found_schema.mv_found as select 1 as id");
        // The serial and identity columns create sequences of their own; only seq_found may appear
        // among the exportable sequences.
        run(sessionId, "create table found_schema.t_found (id serial, code int generated always as identity,"
                + " qty int constraint ck_found check (qty > 0))");
        run(sessionId, "create sequence found_schema.seq_found");
        assertTrue(ok(client.getObjectsFast(sessionId, "found_schema", false)).stream()
                .anyMatch(o -> "mv_found".equals(o.getObjectName()) && o.getObjectType() == ObjectType.MATERIALIZED_VIEW));
        assertEquals(List.of("mv_found"), ok(client.getObjectList(sessionId, "found_schema", List.of(ObjectType.MATERIALIZED_VIEW)))
                .stream().map(DbObject::getObjectName).toList());
        assertEquals(List.of("seq_found"), ok(client.getExportableObjects(sessionId, "found_schema")).stream()
                .filter(o -> o.getObjectType() == ObjectType.SEQUENCE).map(DbObject::getObjectName).toList());
        // An empty schema name must still find t_found in found_schema.
        assertEquals("found_schema", ok(client.getTableAndView(sessionId, "", "t_found")).getSchemaName());
        // "c" is the pg_constraint type code of a check constraint.
        assertEquals("c", ok(client.getConstraint(sessionId, "found_schema", "ck_found")).getType());
        ok(client.rollback(sessionId));
        ok(client.disconnect(sessionId, false, null));
    }

    /**
     * Statements the desktop builds with the PostgreSQL dialect run on the server: a new row with
     * a mixed-case column, a money cell set to null, a trigger drop, a table rebuilt from its DDL
     * without check constraints, and a table diff adding a foreign key and a hash index.
     */
    @Test
    void postgresDialectStatementsRun() {
        String sessionId = ok(client.connect(serverCfg("SQLIFE_TEST_PG", "02", 5432, "jdbc:postgresql://%s:%d/sqlife")));
        PgAdapter dialect = new PgAdapter();
        run(sessionId, "drop schema if exists dialect_schema cascade");
        run(sessionId, "create schema dialect_schema");
        // The quoted column "Id" keeps its mixed case, so the dialect must quote it in the
        // statements it builds.
        run(sessionId, "create table dialect_schema.t_edit (\"Id\" int primary key, amt money)");
        ArrayList<DbData.Column> columns = new ArrayList<>();
        Map<String, ColumnValue> row = new HashMap<>();
        // Builds Id (int4) and amt (money), both with "Id" as the reference column, and marks both
        // values changed. The same row then feeds an insert of id 1 with a null amount and an
        // update of that row.
        for (String name : List.of("Id", "amt")) {
            DbData.Column column = new DbData.Column();
            column.setName(name);
            column.setTypeName(name.equals("Id") ? "int4" : "money");
            column.setIndex(columns.size());
            column.setTableName("t_edit");
            column.setRefColumnNames(List.of("Id"));
            columns.add(column);
            ColumnValue value = new ColumnValue();
            value.setValue(name.equals("Id") ? 1 : null);
            value.setChanged(true);
            row.put(column.getColumnKey(), value);
        }
        ok(client.execute(sessionId, dialect.getInsertSqlWrapper("dialect_schema", "t_edit", columns.getFirst(), columns, row)));
        ok(client.execute(sessionId, dialect.getUpdateSqlWrapper("dialect_schema", "t_edit", columns.getFirst(), columns, row)));

        // The trigger function and trigger exist only so getDropTriggerSql has a real trigger to
        // drop.
        run(sessionId, "create function dialect_schema.f_none() returns trigger language plpgsql as 'begin return new; end'");
        run(sessionId, "create trigger trg_edit before insert on dialect_schema.t_edit for each row execute function dialect_schema.f_none()");
        DbTrigger trigger = new DbTrigger();
        trigger.setSchemaName("dialect_schema");
        trigger.setTableName("t_edit");
        trigger.setObjectName("trg_edit");
        ok(client.execute(sessionId, dialect.getDropTriggerSql(trigger)));

        run(sessionId, "create table dialect_schema.t_rules (id int primary key, qty int check (qty > 0), code text unique,"
                + " ref_id int constraint fk_rules references dialect_schema.t_rules, r tsrange, exclude using gist (r with &&))");
        run(sessionId, "create index ix_rules on dialect_schema.t_rules using hash (code)");
        // The desired snapshot still has fk_rules and the hash index. Both are then dropped, so
        // updateSql(desired, current) must add them back.
        DbTable desired = (DbTable) ok(client.getTableAndView(sessionId, "dialect_schema", "t_rules"));
        run(sessionId, "alter table dialect_schema.t_rules drop constraint fk_rules");
        run(sessionId, "drop index dialect_schema.ix_rules");
        DbTable current = (DbTable) ok(client.getTableAndView(sessionId, "dialect_schema", "t_rules"));
        run(sessionId, dialect.updateSql(desired, current));
        ObjectOption option = new ObjectOption();
        option.setUseNewDdlGeneration(true);
        // Asks for DDL without check constraints; the table is dropped and rebuilt from that DDL.
        option.setWithCheck(false);
        String ddl = ok(client.loadDDL(sessionId, new DbObject(ObjectType.TABLE, "dialect_schema", "t_rules"), option));
        run(sessionId, "drop table dialect_schema.t_rules");
        run(sessionId, ddl);
        // 'f' and 'x' are the foreign-key and exclusion types, so a count of 2 shows both survived
        // the rebuild.
        assertEquals(2L, ((Number) firstValue(sessionId, "select count(*) from pg_constraint"
                + " where conrelid = 'dialect_schema.t_rules'::regclass and contype in ('f', 'x')")).longValue());
        // The schema is dropped and the drop committed, so nothing from this test stays on the
        // server.
        run(sessionId, "drop schema dialect_schema cascade");
        ok(client.commit(sessionId));
        ok(client.disconnect(sessionId, false, null));
    }

    /**
     * After the round on MariaDB: a query with no rows ends without a result set left to page, and
     * an index is read with its columns.
     */
    private static void mariadbReads(DbCfg cfg) {
        // Runs after runJobs, which left t_item in the sqlife database.
        String sessionId = ok(client.connect(cfg));
        DbData none = run(sessionId, "select id from t_item where id < 0");
        assertTrue(none.getRows().isEmpty());
        assertNull(none.getRsId());
        run(sessionId, "create index ix_item_name on t_item (name, id)");
        // The index columns must come back in definition order, name before id.
        assertEquals(List.of("name", "id"), ok(client.getIndex(sessionId, "sqlife", "ix_item_name")).getColumnNames());
        run(sessionId, "drop index ix_item_name on t_item");
        ok(client.disconnect(sessionId, false, "sqlife"));
    }

    @Test
    void mariadbJobs() throws Exception {
        DbCfg cfg = serverCfg("SQLIFE_TEST_MARIADB", "06", 3306, "jdbc:mariadb://%s:%d/sqlife");
        runJobs(cfg, "sqlife", "t_item", "v_item", true);
        mariadbReads(cfg);
        blobReadsWhole(cfg, "longblob", "x'%s'");
    }

    /**
     * The MySQL worker on a MariaDB server; its EXPLAIN FORMAT=TREE exists only on MySQL 8.
     */
    @Test
    void mysqlJobsOnMariadb() {
        DbCfg cfg = serverCfg("SQLIFE_TEST_MARIADB", "03", 3306, "jdbc:mariadb://%s:%d/sqlife");
        runJobs(cfg, "sqlife", "t_item", "v_item", false);
        mariadbReads(cfg);
    }

    /**
     * A table rebuilt from its DDL, through the MariaDB and the MySQL worker, keeps the
     * auto_increment of its key and numbers a new row itself.
     */
    @Test
    void mariadbDdlKeepsAutoIncrement() {
        // The same check runs twice on one server, once for each worker type.
        for (String type : List.of("06", "03")) {
            String sessionId = ok(client.connect(serverCfg("SQLIFE_TEST_MARIADB", type, 3306, "jdbc:mariadb://%s:%d/sqlife")));
            run(sessionId, "drop table if exists t_auto");
            run(sessionId, "create table t_auto (id int auto_increment primary key, name varchar(10))");
            String ddl = ok(client.loadDDL(sessionId, new DbObject(ObjectType.TABLE, "sqlife", "t_auto"), new ObjectOption()));
            run(sessionId, "drop table t_auto");
            // Rebuilds the table from its own DDL. A new row without an id must get 1, so
            // auto_increment survived and its counter started again.
            run(sessionId, ddl);
            run(sessionId, "insert into t_auto (name) values ('a')");
            assertEquals(1L, ((Number) firstValue(sessionId, "select id from t_auto")).longValue(), ddl);
            run(sessionId, "drop table t_auto");
            ok(client.disconnect(sessionId, false, "sqlife"));
        }
    }

    @Test
    void wrongPasswordIsRefused() {
        DbCfg cfg = serverCfg("SQLIFE_TEST_PG", "02", 5432, "jdbc:postgresql://%s:%d/sqlife");
        // With a wrong password, both connect and testDbCfg must be refused.
        cfg.setDbPwd("wrong");
        Result<String> result = client.connect(cfg);
        assertNotEquals(200, result.getCode());
        assertNotEquals(200, client.testDbCfg(cfg).getCode());
    }

    @Test
    void unknownSessionIsRefused() {
        // A session id that was never opened is refused, and the result carries no data.
        assertNotEquals(200, client.getSchemaList("no-such-session").getCode());
        assertNotEquals(200, client.execute("no-such-session", new SqlWrapper("select 1")).getCode());
        assertNull(client.execute("no-such-session", new SqlWrapper("select 1")).getData());
    }
}
