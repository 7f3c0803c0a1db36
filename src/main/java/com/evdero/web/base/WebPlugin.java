package com.evdero.web.base;

import com.evdero.common.plugin.Plugin;

/**
 * A plugin that adds a database type to the back end by supplying its worker.
 */
public interface WebPlugin extends Plugin {

    /**
     * @param dbType database type code
     * @return true when this plugin provides a worker for the type
     */
    boolean supportsDbType(String dbType);

    /**
     * Create the worker for a database type this plugin supports.
     *
     * @param dbType database type code
     * @param memo   history and last-schema store handed to the worker
     * @return the worker
     */
    AbstractWorker createWorker(String dbType, Memo memo);

    /**
     * @return whether connecting to this type needs a password
     */
    default boolean isPwdRequired() {
        // Types that connect without a password must override this; otherwise a password is
        // required.
        return true;
    }

    /**
     * @return whether connecting to this type needs a database / SID
     */
    default boolean isSidRequired() {
        // Likewise, a database / SID is required unless this is overridden.
        return true;
    }
}
