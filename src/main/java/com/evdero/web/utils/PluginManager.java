package com.evdero.web.utils;

import com.evdero.common.plugin.BasePluginManager;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Memo;
import com.evdero.web.base.WebPlugin;

import java.util.Optional;
import java.util.ServiceLoader;

/**
 * Plugin manager.
 */
public class PluginManager extends BasePluginManager<WebPlugin>
{
    /**
     * Constructor.
     */
    public PluginManager()
    {
        super(WebPlugin.class);
    }

    /**
     * Load plugin services.
     *
     * @param layer the module layer.
     *
     * @return the plugin services.
     */
    @Override
    protected Iterable<WebPlugin> loadPluginServices(ModuleLayer layer)
    {
        return ServiceLoader.load(layer, WebPlugin.class);
    }

    /**
     * Get a plugin by database type.
     *
     * @param dbType the database type.
     *
     * @return the optional plugin.
     */
    public synchronized Optional<WebPlugin> getPluginByDbType(String dbType)
    {
        // The first plugin claiming the database type is chosen; any later plugin that also
        // supports it is never used.
        return getPlugins().stream()
            .filter(p -> p.supportsDbType(dbType))
            .findFirst();
    }

    /**
     * Create a worker.
     *
     * @param dbType the database type.
     * @param memo the memo.
     *
     * @return the worker, or null if not found.
     */
    public synchronized AbstractWorker createWorker(String dbType, Memo memo)
    {
        // Yields null when no plugin supports dbType; the same dbType string is passed on to the
        // plugin.
        return getPluginByDbType(dbType)
            .map(p -> p.createWorker(dbType, memo))
            .orElse(null);
    }
}
