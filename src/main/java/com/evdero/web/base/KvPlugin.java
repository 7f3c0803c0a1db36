package com.evdero.web.base;

import com.evdero.common.plugin.Plugin;

/**
 * A plugin that adds a key-value store type by supplying its worker.
 */
public interface KvPlugin extends Plugin {

    /**
     * @param kvType store type code
     * @return true when this plugin provides a worker for the type
     */
    boolean supportsKvType(String kvType);

    /**
     * @param kvType store type code
     * @param memo   history store handed to the worker; may be null
     * @return the worker
     */
    KvWorker createWorker(String kvType, Memo memo);
}
