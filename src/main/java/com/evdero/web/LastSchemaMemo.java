package com.evdero.web;

import com.evdero.common.dto.DbCfg;
import com.evdero.web.base.Memo;

/** Memo that records the last chosen schema on the given config. */
final class LastSchemaMemo implements Memo {
    private DbCfg config;

    /**
     * The config is held by reference, so the schema set here lands on the caller's object and is
     * seen by anyone sharing it.
     */
    LastSchemaMemo(DbCfg config) { this.config = config; }

    /**
     * Calls are accepted and ignored, so callers need no special case for this memo.
     */
    @Override
    public final void saveHistory(String connId, String execType, String sql, Long start, Long elapsed) {
        // History is not recorded.
    }

    /**
     * Only the schema is kept, on the shared config object; the connection id is not used.
     */
    @Override
    public final void saveLastSchema(String connId, String schema) {
        config.setLastSchema(schema);
    }
}
