package com.evdero.web.base;

import com.evdero.web.utils.PluginManager;

/**
 * Holds the back end's plugin manager for database-type plugins; installed plugins are scanned
 * once on first use and again whenever the desktop installs or removes one.
 */
public final class WebPluginRuntime {

    public static final PluginManager pluginManager = new PluginManager();

    private static volatile boolean scanned;

    private WebPluginRuntime() {
    }

    /**
     * Scan the installed plugins unless that has already been done.
     */
    public static void ensurePluginsScanned() {
        // The unlocked check keeps calls after the first scan cheap. The recheck under the class
        // lock, which scanInstalledPlugins also holds, keeps concurrent first callers to one scan.
        if (!scanned) {
            synchronized (WebPluginRuntime.class) {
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
        // Not set if the scan throws, so the next call retries.
        scanned = true;
    }
}
