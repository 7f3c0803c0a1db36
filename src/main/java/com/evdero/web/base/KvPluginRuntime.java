package com.evdero.web.base;

import com.evdero.web.utils.KvPluginManager;

/**
 * Holds the plugin manager for key-value store plugins and the memo their workers record into.
 */
public final class KvPluginRuntime {

    public static final KvPluginManager pluginManager = new KvPluginManager();

    private static volatile boolean scanned;
    private static volatile Memo memo;

    private KvPluginRuntime() {
    }

    public static void setMemo(Memo memo) {
        KvPluginRuntime.memo = memo;
    }

    public static Memo getMemo() {
        return memo;
    }

    /**
     * Scan the installed plugins unless that has already been done.
     */
    public static void ensurePluginsScanned() {
        // The unlocked check keeps later calls to one volatile read. The recheck under the lock
        // means concurrent first callers scan only once.
        if (!scanned) {
            synchronized (KvPluginRuntime.class) {
                if (!scanned) {
                    scanInstalledPlugins();
                }
            }
        }
    }

    /**
     * (Re)scan the installed plugins.
     */
    public static synchronized void scanInstalledPlugins() {
        pluginManager.scanInstalledPlugins();
        // Set only after the scan returns, so a scan that throws is tried again on the next call.
        scanned = true;
    }
}
