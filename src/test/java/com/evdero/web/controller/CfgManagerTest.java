/*
 * Checks that a CfgManager opened on an empty temporary directory persists what is saved through
 * it: a connection with nested options, its client grants, a query history entry and a
 * frequent-column count. The data is written through one instance, which is then closed, and read
 * back through a second instance opened on the same directory with the same secret and mode.
 */
package com.evdero.web.controller;

import com.evdero.common.dto.DbCfg;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CfgManagerTest {
    @TempDir
    Path dir;

    /** A new store is created from the schema scripts; a saved connection reads back after reopening. */
    @Test
    void initialisesEmptyDirectoryAndKeepsSavedConnection() throws Exception {
        String id;
        // The try-with-resources closes the first store before the second one opens the same
        // directory, so the second block sees only what the first one persisted.
        try (var store = new CfgManager(dir, "secret", CfgManager.Mode.SERVER)) {
            var cfg = DbCfg.createDbCfg("02", "orders", "db.local", 5432, "shop", "app", "pa55",
                    "1", 0, Map.of("SSL", Map.of("sslmode", "require")));
            // The data of the save result is the id that getDbCfg takes after reopening.
            id = store.saveDbCfg(cfg).getData();
            // Names are unique.
            var copy = DbCfg.createDbCfg("02", "orders", "other", 5432, "x", "u", "p", "1", 0, null);
            // The duplicate name "orders" only has to give a code other than 200; no particular
            // error code is required.
            assertNotEquals(200, store.saveDbCfg(copy).getCode());
            store.saveConnectionGrants(id, Set.of("client-1"));
            store.saveHistory("s1", cfg.getDbIdentifier(), "select 1", System.currentTimeMillis(), 3L, "client-1");
            store.saveFreqColumn(cfg.getDbIdentifier(), "shop", "orders", "total");
            // Saving column total once for table orders is expected to give a count of 1 in the
            // returned map.
            assertEquals(Map.of("total", 1), store.getFreqColumns(null, null, "orders").getData());
        }
        // Reopening the same version runs no migration and keeps the data.
        try (var store = new CfgManager(dir, "secret", CfgManager.Mode.SERVER)) {
            DbCfg read = store.getDbCfg(id);
            assertEquals("orders", read.getDbName());
            assertEquals("pa55", read.getDbPwd());
            assertEquals("require", read.getDbOpt().get("SSL").get("sslmode"));
            // getDbCfg above returns the password as entered, while the password returned here is
            // expected to carry the gcm:v1: prefix, so the two calls return different forms of the
            // same password.
            assertTrue(store.getAllDbCfg(true).getData().getFirst().getDbPwd().startsWith("gcm:v1:"));
            assertEquals(1, store.getGrantedDbCfg("client-1").size());
            // Exactly the one history entry saved above for client-1 is expected to be counted
            // under these filters.
            assertEquals(1, store.getSqlHistory(null, "SELECT", "db.local:5432/shop", 1, 10, "client-1")
                    .getData().getTotalNum());
        }
    }
}
