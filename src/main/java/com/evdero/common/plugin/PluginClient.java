package com.evdero.common.plugin;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.response.Result;

/**
 * Base contract implemented by plugin client facades that connect to external data.
 */
public
interface PluginClient {
    /**
     * Returns the result of connecting; the String is presumably what disconnect takes as
     * connectionId.
     */
    Result< String > connect(DbCfg dbCfg);
    Result< Void > disconnect(String connectionId);
}
