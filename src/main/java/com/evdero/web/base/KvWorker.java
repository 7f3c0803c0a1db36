package com.evdero.web.base;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.response.Result;

/**
 * Worker of a key-value store supplied by a {@link KvPlugin}.
 */
public interface KvWorker {

    /**
     * Open a session.
     *
     * @param dbCfg connection configuration
     * @return the new session id
     */
    Result<String> connect(DbCfg dbCfg);

    /**
     * Close a session.
     *
     * @param sessionId session id returned by {@link #connect(DbCfg)}
     * @return operation result
     */
    Result<Void> disconnect(String sessionId);
}
