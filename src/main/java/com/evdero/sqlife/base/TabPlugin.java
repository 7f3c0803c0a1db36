/*
 * Defines what a plugin implements to contribute a database tab: only createTab is abstract, and
 * every other hook has a default, so a plugin overrides just what it supports. Lookups keyed by a
 * type code go through getDbTypes and fall back to the plugin-wide getters when no entry matches.
 * Config and icon paths become streams through openPluginResource.
 */
package com.evdero.sqlife.base;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.enums.DbMode;
import com.evdero.common.plugin.Plugin;
import com.evdero.sqlife.bg.AbstractClient;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.component.DbManager;
import com.evdero.web.base.JdbcAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Tab;

public interface TabPlugin extends Plugin {
    default boolean hasDbType() {
        return !getDbTypes().isEmpty();
    }

    /**
     * Builds at most one entry from the single-type getters, and none while getCbTypeCode is
     * blank; a plugin serving several database types overrides this list. hasDbType and every
     * per-code lookup read it.
     */
    default List<TabPluginDbType> getDbTypes() {
        if(getCbTypeCode().isBlank()) return List.of();
        return List.of(new TabPluginDbType(getCbTypeCode(), getCbTypeName(), getMode(), getDefaultPort(), getConfigPath(), getIconPath()));
    }

    default Optional<TabPluginDbType> getPluginDbType(String cbTypeCode) {
        return getDbTypes().stream()
                .filter(dbType -> dbType.code().equals(cbTypeCode))
                .findFirst();
    }

    default String getCbTypeCode() {
        return "";
    }

    default String getCbTypeName() {
        return getDisplayName();
    }

    default DbMode getMode() {
        return DbMode.SERVER;
    }

    /**
     * An unknown code, or a plugin with no types, yields the plugin-wide getMode(), SERVER by
     * default. Port, config path and icon path below fall back the same way.
     */
    default DbMode getMode(String cbTypeCode) {
        return getPluginDbType(cbTypeCode).map(TabPluginDbType::mode).orElse(getMode());
    }

    default int getDefaultPort() {
        return 0;
    }

    default int getDefaultPort(String cbTypeCode) {
        return getPluginDbType(cbTypeCode).map(TabPluginDbType::defaultPort).orElse(getDefaultPort());
    }

    default String getConfigPath() {
        return null;
    }

    default String getConfigPath(String cbTypeCode) {
        return getPluginDbType(cbTypeCode).map(TabPluginDbType::configPath).orElse(getConfigPath());
    }

    default InputStream openConfig(String cbTypeCode) {
        return openPluginResource(getConfigPath(cbTypeCode));
    }

    default String getIconPath() {
        return null;
    }

    default String getIconPath(String cbTypeCode) {
        return getPluginDbType(cbTypeCode).map(TabPluginDbType::dbIconPath).orElse(getIconPath());
    }

    default InputStream openIcon(String cbTypeCode) {
        return openPluginResource(getIconPath(cbTypeCode));
    }

    /**
     * Returns null for a null or blank path, and also when no lookup finds the resource; otherwise
     * the caller owns the stream.
     */
    default InputStream openPluginResource(String path) {
        if(path == null || path.isBlank()) return null;
        // Module and class-loader lookups take names without a leading slash, so "/icons/db.png"
        // becomes "icons/db.png" for them.
        String resource = path.startsWith("/") ? path.substring(1) : path;
        try {
            // Module.getResourceAsStream declares IOException; it is swallowed so the class-loader
            // lookup still runs.
            InputStream moduleStream = getClass().getModule().getResourceAsStream(resource);
            if(moduleStream != null) return moduleStream;
        } catch(IOException ignored) {
        }
        ClassLoader cl = getClass().getClassLoader();
        if(cl != null) {
            InputStream loaderStream = cl.getResourceAsStream(resource);
            if(loaderStream != null) return loaderStream;
        }
        // The last try uses the original path, which Class.getResourceAsStream resolves relative
        // to this class's package unless it starts with a slash.
        return getClass().getResourceAsStream(path);
    }

    default JdbcAdapter getJdbcAdapter() {
        return null;
    }

    /**
     * Ignores all three arguments by default and returns the no-argument adapter.
     */
    default JdbcAdapter getJdbcAdapter(String cbTypeCode, AbstractClient abstractClient, String dbVersion) {
        return getJdbcAdapter();
    }

    Tab createTab();

    default AbstractConnectMode createConnectMode(String cbTypeCode) {
        return null;
    }

    default TableProperty getTableProperty() {
        return null;
    }

    default TableProperty createTableProperty(String cbTypeCode, Database database, String catalog, String schema, String table) {
        return null;
    }

    default ExplainView getExplainView() {
        return null;
    }

    default ExplainView createExplainView(String cbTypeCode) {
        return null;
    }

    default Base createBase(Tab tab) {
        return null;
    }

    default String getFileChooserDescription(String cbTypeCode) {
        return "All Files";
    }

    /**
     * The default offers "*.*" under "All Files", and validateFileSelection below accepts every
     * file unless overridden.
     */
    default List<String> getFileChooserPatterns(String cbTypeCode) {
        return List.of("*.*");
    }

    default boolean validateFileSelection(String cbCode, File file) {
        return true;
    }

    default boolean onConnect(DbManager dbManager, DbCfg dbCfg) {
        return false;
    }

    default boolean onTest(DbManager dbManager, DbCfg dbCfg) {
        return false;
    }
}
