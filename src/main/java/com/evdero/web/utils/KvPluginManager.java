package com.evdero.web.utils;

import com.evdero.common.plugin.BasePluginManager;
import com.evdero.web.base.KvPlugin;
import com.evdero.web.base.KvWorker;
import com.evdero.web.base.Memo;

import java.util.Optional;
import java.util.ServiceLoader;

/**
 * KV plugin manager.
 */
public class KvPluginManager extends BasePluginManager<KvPlugin>
{
    /**
     * Constructor.
     */
    public KvPluginManager()
    {
        super(KvPlugin.class);
    }

    /**
     * Load plugin services.
     *
     * @param layer the module layer.
     *
     * @return the plugin services.
     */
    @Override
    protected Iterable<KvPlugin> loadPluginServices(ModuleLayer layer)
    {
        return ServiceLoader.load(layer, KvPlugin.class);
    }

    /**
     * Get a plugin by KV type.
     *
     * @param type the KV type.
     *
     * @return the optional plugin.
     */
    public synchronized Optional<KvPlugin> getPluginByType(String type)
    {
        // Plugins are tried in the order getPlugins returns them; the first that supports the type
        // wins, so overlapping plugins shadow later ones.
        return getPlugins().stream()
            .filter(p -> p.supportsKvType(type))
            .findFirst();
    }

    /**
     * Create a KV worker with null memo.
     *
     * @param kvType the KV type.
     *
     * @return the worker, or null if not found.
     */
    public synchronized KvWorker createWorker(String kvType)
    {
        // Delegates with a null memo, so a plugin's createWorker must accept null.
        return createWorker(kvType, null);
    }

    /**
     * Create a KV worker.
     *
     * @param kvType the KV type.
     * @param memo the memo.
     *
     * @return the worker, or null if not found.
     */
    public synchronized KvWorker createWorker(String kvType, Memo memo)
    {
        // Returns null rather than an empty Optional when no plugin supports the type, so callers
        // must check for null.
        return getPluginByType(kvType)
            .map(p -> p.createWorker(kvType, memo))
            .orElse(null);
    }
}
