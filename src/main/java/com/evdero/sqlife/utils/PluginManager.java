package com.evdero.sqlife.utils;

import com.evdero.common.plugin.BasePluginManager;
import com.evdero.common.plugin.Plugin;
import com.evdero.common.plugin.PluginClientProvider;
import com.evdero.common.plugin.PluginClientTool;
import com.evdero.sqlife.base.AbstractConnectMode;
import com.evdero.sqlife.base.Base;
import com.evdero.sqlife.base.ExplainView;
import com.evdero.sqlife.base.TabPlugin;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.web.base.JdbcAdapter;
import com.evdero.web.base.JdbcUrlParser;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.scene.control.Tab;

import lombok.extern.slf4j.Slf4j;

/**
 * Loads plugins through {@link ServiceLoader} using a plugin-specific module layer.
 */
@Slf4j
public class PluginManager extends BasePluginManager<Plugin> {

    /**
     * These static registries are shared by every instance and filled from load callbacks; they
     * are LinkedHashMaps without locking, so they keep load order.
     */
    public static final Map<String, Plugin> PLUGIN_MAP = new LinkedHashMap<>();
    public static final Map<String, JdbcAdapter> ADAPTER_MAP = new LinkedHashMap<>();
    public static final Map<String, TableProperty> PROPERTY_MAP = new LinkedHashMap<>();
    public static final Map<String, ExplainView> EXPLAIN_MAP = new LinkedHashMap<>();

    /**
     * Construct a new plugin manager.
     */
    public PluginManager() {
        super(Plugin.class);
    }

    @Override
    protected Iterable<Plugin> loadPluginServices(ModuleLayer layer) {
        return ServiceLoader.load(layer, Plugin.class);
    }

    @Override
    protected boolean hasCatalogTab(Plugin plugin) {
        return plugin instanceof TabPlugin;
    }

    @Override
    protected void onPluginLoaded(String pluginId, Plugin plugin) {
        PLUGIN_MAP.put(pluginId, plugin);

        if (plugin instanceof TabPlugin tabPlugin) {
            if (tabPlugin.getJdbcAdapter() != null) {
                // putIfAbsent keeps the first contribution for an id; onPluginUnloaded removes the
                // entries so a reload can register again.
                ADAPTER_MAP.putIfAbsent(pluginId, tabPlugin.getJdbcAdapter());
            }

            if (tabPlugin.getTableProperty() != null) {
                PROPERTY_MAP.putIfAbsent(pluginId, tabPlugin.getTableProperty());
            }

            if (tabPlugin.getExplainView() != null) {
                EXPLAIN_MAP.putIfAbsent(pluginId, tabPlugin.getExplainView());
            }
        }

        if (plugin instanceof PluginClientProvider) {
            LocalServer.notifyToolListChanged();
        }
    }

    @Override
    protected void onPluginUnloading(String pluginId, Plugin plugin) {
        // Open client sessions are closed while the plugin is still loaded, before the tool list
        // is republished; this must run before the maps are cleared.
        if (plugin instanceof PluginClientProvider clientProvider) {
            LocalServer.closePluginClientSessions(clientProvider.getClient());
            LocalServer.notifyToolListChanged();
        }
    }

    @Override
    protected void onPluginUnloaded(String pluginId, Plugin plugin) {
        PLUGIN_MAP.remove(pluginId);
        ADAPTER_MAP.remove(pluginId);
        PROPERTY_MAP.remove(pluginId);
        EXPLAIN_MAP.remove(pluginId);
    }

    /**
     * Return a plugin by id when it is a {@link TabPlugin}.
     *
     * @param pluginId plugin id
     * @return optional tab plugin
     */
    public synchronized Optional<TabPlugin> getTabPlugin(String pluginId) {
        return getPlugin(pluginId)
                .filter(TabPlugin.class::isInstance)
                .map(TabPlugin.class::cast);
    }

    /**
     * Return DB type plugins ordered by display name.
     *
     * @return DB type plugins
     */
    public synchronized List<TabPlugin> getDbTypePlugins() {
        try {
            return getPlugins().stream()
                    .filter(TabPlugin.class::isInstance)
                    .map(TabPlugin.class::cast)
                    .filter(TabPlugin::hasDbType)
                    .sorted(Comparator.comparing(plugin -> plugin.getDisplayName().toLowerCase()))
                    .toList();
        } catch (Exception ex) {
            log.error("Failed to load DB type plugins", ex);

            return List.of();
        }
    }

    /**
     * Find the plugin corresponding to a DB type code.
     *
     * @param dbType DB type code
     * @return optional plugin
     */
    public synchronized Optional<TabPlugin> getTabPluginByDbType(String dbType) {
        // Several plugins may claim one code; the alphabetically first display name wins because
        // this searches the sorted list.
        return getDbTypePlugins().stream()
                .filter(plugin -> plugin.getPluginDbType(dbType).isPresent())
                .findFirst();
    }

    /**
     * Find the plugin corresponding to a DB type name (case-insensitive).
     *
     * @param name DB type name
     * @return optional plugin
     */
    public synchronized Optional<TabPlugin> getTabPluginByDbTypeName(String name) {
        return getDbTypePlugins().stream()
                .filter(plugin -> plugin.getDbTypes().stream()
                        .anyMatch(dt -> dt.name().equalsIgnoreCase(name)))
                .findFirst();
    }

    /**
     * Return JDBC URL parsers contributed by plugins.
     *
     * @return JDBC URL parsers
     */
    public synchronized List<JdbcUrlParser> getJdbcUrlParsers() {
        return getPlugins().stream()
                .filter(JdbcUrlParser.class::isInstance)
                .map(JdbcUrlParser.class::cast)
                .toList();
    }

    /**
     * Return plugin client providers contributed by plugins.
     *
     * @return plugin client providers
     */
    public synchronized List<PluginClientProvider> getPluginClientProviders() {
        return getPlugins().stream()
                .filter(PluginClientProvider.class::isInstance)
                .map(PluginClientProvider.class::cast)
                .toList();
    }

    /**
     * Return the plugin client provider supporting the given client type.
     *
     * @param clientType client type
     * @return optional provider
     */
    public synchronized Optional<PluginClientProvider> getPluginClientProvider(String clientType) {
        return getPluginClientProviders().stream()
                .filter(provider -> provider.getSupportedClientTypes().contains(clientType))
                .findFirst();
    }

    /**
     * Apply a function to the plugin client provider supporting the given client type.
     *
     * @param clientType client type
     * @param function   function to apply
     * @param <T>        result type
     * @return optional result
     */
    public synchronized <T> Optional<T> withPluginClientProvider(
            String clientType,
            Function<PluginClientProvider, T> function
    ) {
        return getPluginClientProvider(clientType).map(function);
    }

    /**
     * Apply a function to the plugin client tool with the given exposed name.
     *
     * @param exposedToolName exposed tool name
     * @param function        function to apply
     * @param <T>             result type
     * @return optional result
     */
    public synchronized <T> Optional<T> withPluginClientTool(
            String exposedToolName,
            BiFunction<PluginClientProvider, PluginClientTool, T> function
    ) {
        for (PluginClientProvider provider : getPluginClientProviders()) {
            for (PluginClientTool tool : provider.getClientTools()) {
                // The first exposed-name match wins; a null result from the function becomes an
                // empty Optional, the same as no match.
                if (provider.getExposedToolName(tool).equals(exposedToolName)) {
                    return Optional.ofNullable(function.apply(provider, tool));
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Create a DB-specific Base instance for the given DB type.
     *
     * @param dbType DB type code
     * @param tab    owning tab
     * @return Base instance, or {@code null} when unsupported
     */
    public synchronized Base getBase(String dbType, Tab tab) {
        return getTabPluginByDbType(dbType)
                .map(plugin -> plugin.createBase(tab))
                .orElse(null);
    }

    /**
     * Create a connect mode for the given DB type.
     *
     * @param dbType DB type code
     * @return optional connect mode
     */
    public synchronized Optional<AbstractConnectMode> createConnectMode(String dbType) {
        return getTabPluginByDbType(dbType)
                .map(plugin -> plugin.createConnectMode(dbType));
    }
}
