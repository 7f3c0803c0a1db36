/*
 * Runs DbManager's connection imports (JDBC URL, tnsnames text, DBeaver data-sources.json) through
 * their parsers into a LocalClient store under a temp home. It then backs up and restores that
 * store, and connects through parsed URLs. The store is shared by all tests in this class, so they
 * see each other's saved entries.
 */
package com.evdero.sqlife.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.evdero.common.utils.DbeaverParser;
import com.evdero.common.utils.JsonUtils;
import com.evdero.common.utils.TnsParser;
import com.evdero.sqlife.bg.LocalClient;
import com.evdero.sqlife.utils.JdbcParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The connection imports and the backup/restore of DbManager, through the parsers it calls and the
 * client store it saves into (a fresh ~/.sqlife in a temp home).
 */
class ConnectionImportTest {

    private static String savedHome;
    private static Path home;
    private static LocalClient client;

    @BeforeAll
    static void setUp() throws Exception {
        home = Files.createTempDirectory("sqlife-conn");
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Built after user.home is switched, so its store is created in the temp home.
        client = new LocalClient();
    }

    @AfterAll
    static void tearDown() throws Exception {
        client.cfgManager.close();
        System.setProperty("user.home", savedHome);
    }

    @Test
    void importsEachFormatThenBacksUpAndRestores() throws Exception {
        List<DbCfg> imported = new ArrayList<>();
        imported.add(JdbcParser.parseJdbcUrl("jdbc:postgresql://127.0.0.1:5432/sqlife"));
        String tns = "ORCL = (DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = db.example)(PORT = 1522))"
                + "(CONNECT_DATA = (SERVICE_NAME = pdb)))\n";
        // As the import runs it: split the file into entries, then parse each entry into its own
        // config.
        TnsParser.splitConfigs(tns).stream().map(TnsParser::parseConfig).forEach(imported::add);
        Path dbeaver = Files.writeString(home.resolve("data-sources.json"), """
                {"connections": {
                  "pg-1": {"provider": "postgresql", "name": "PG", "configuration":
                    {"host": "127.0.0.1", "port": "5432", "database": "sqlife", "user": "sqlife"}},
                  "mongo-1": {"provider": "mongodb", "name": "Mongo", "configuration": {"host": "x"}}}}
                """);
        List<DbCfg> fromDbeaver = DbeaverParser.parseFile(dbeaver.toFile());
        // The mongodb provider has no SQLife type, so only the PostgreSQL entry comes back.
        assertEquals(1, fromDbeaver.size(), "a provider without a SQLife type is left out");
        imported.addAll(fromDbeaver);

        // Imports without a name are numbered jdbc1, jdbc2...; the pre-increment makes the first
        // one 1.
        int name = 0;
        for (DbCfg cfg : imported) {
            if (cfg.getDbName() == null) {
                cfg.setDbName("jdbc" + ++name);
            }
            assertEquals(200, client.saveDbCfg(cfg).getCode());
        }
        List<DbCfg> saved = client.getAllDbCfg(true).getData();
        // Sorted so save order doesn't matter. The Oracle service is stored as /pdb. The
        // PostgreSQL target appears twice, once from the URL and once from DBeaver, because saving
        // doesn't merge duplicates.
        assertEquals(List.of("01:db.example:1522:/pdb", "02:127.0.0.1:5432:sqlife", "02:127.0.0.1:5432:sqlife"),
                saved.stream().map(c -> c.getDbType() + ":" + c.getDbHost() + ":" + c.getDbPort() + ":" + c.getDbSid())
                        .sorted().toList());

        // Back up as DbManager.backup writes it, then restore a backup that holds only one entry.
        saved.forEach(cfg -> cfg.setId(null));
        String backup = JsonUtils.toString(saved);
        List<DbCfg> restored = JsonUtils.toList(backup, DbCfg.class);
        assertEquals(3, restored.size());
        // Restoring a one-entry backup replaces the whole store: afterwards only that entry's name
        // is listed.
        Result<Void> result = client.restoreAllCfg(List.of(restored.getFirst()));
        assertEquals(200, result.getCode(), result.getMsg());
        assertEquals(List.of(restored.getFirst().getDbName()),
                client.getAllDbCfg(false).getData().stream().map(DbCfg::getDbName).toList());
    }

    @Test
    void importedUrlsConnectThroughTheWorkers() {
        DbCfg mysql = JdbcParser.parseJdbcUrl("jdbc:mysql://127.0.0.1:3306/sqlife?user=sqlife");
        assertEquals("03:127.0.0.1:3306:sqlife:sqlife",
                mysql.getDbType() + ":" + mysql.getDbHost() + ":" + mysql.getDbPort() + ":" + mysql.getDbSid() + ":" + mysql.getDbUser());
        // The in-memory H2 URL always runs; PostgreSQL is added only when SQLIFE_PG_URL is set.
        List<String> urls = new ArrayList<>(List.of("jdbc:h2:mem:imported;user=sa;password=sa"));
        String pg = System.getenv("SQLIFE_PG_URL");
        if (pg != null) {
            urls.add(pg + "?user=sqlife&password=sqlife");
        }
        for (String url : urls) {
            DbCfg cfg = JdbcParser.parseJdbcUrl(url);
            Result<String> connected = client.connect(cfg);
            assertEquals(200, connected.getCode(), url + ": " + connected.getMsg());
            assertEquals(200, client.execute(connected.getData(), new SqlWrapper("select 1")).getCode());
            // Each session is closed before the next URL, so sessions don't pile up in the shared
            // client.
            assertEquals(200, client.disconnect(connected.getData(), true, null).getCode());
        }
    }

    @Test
    void unreadableInputsImportNothing() throws Exception {
        // Unreadable input gives null or an empty list rather than an exception, so nothing gets
        // imported.
        assertNull(JdbcParser.parseJdbcUrl("not-a-jdbc-url"));
        assertTrue(TnsParser.splitConfigs("this is not a tns file").isEmpty());
        Path broken = Files.writeString(home.resolve("broken.json"), "{\"connections\": {broken");
        assertTrue(DbeaverParser.parseFile(broken.toFile()).isEmpty());
    }
}
