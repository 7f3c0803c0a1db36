/*
 * Turns DBeaver's data-sources.json into DbCfg objects. findDataSourcesFile looks for the file at
 * fixed paths under APPDATA, and parseFile reads it and passes the text to parseContent.
 * parseContent walks the "connections" object and hands each entry to parseConnection. An entry
 * becomes a DbCfg only when it has a provider found in PROVIDER_TO_DB_TYPE and a configuration
 * object.
 */
package com.evdero.common.utils;

import com.evdero.common.dto.DbCfg;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * DBeaver 数据库配置解析工具
 * 用于从 DBeaver 的 data-sources.json 文件中提取数据库连接配置
 */
@Slf4j
public class DbeaverParser {

    // DBeaver provider 与 dbType 的映射
    private static final Map<String, String> PROVIDER_TO_DB_TYPE = Map.ofEntries(
            Map.entry("oracle", "01"),
            Map.entry("postgresql", "02"),
            Map.entry("mysql", "03"),
            Map.entry("sqlserver", "04"),
            Map.entry("mariadb", "06"),
            Map.entry("h2", "51"),
            Map.entry("sqlite", "53")
    );

    // Windows 下 DBeaver 配置文件可能的路径
    private static final List<String> POSSIBLE_PATHS = List.of(
            System.getenv("APPDATA") + "\\DBeaverData\\workspace6\\General\\.dbeaver\\data-sources.json",
            System.getenv("APPDATA") + "\\DBeaverData\\workspace6\\.metadata\\.plugins\\org.jkiss.dbeaver.core\\data-sources.json",
            System.getenv("APPDATA") + "\\DBeaverData\\workspace7\\General\\.dbeaver\\data-sources.json",
            System.getenv("APPDATA") + "\\DBeaverData\\workspace7\\.metadata\\.plugins\\org.jkiss.dbeaver.core\\data-sources.json"
    );

    /**
     * 查找 DBeaver 配置文件
     *
     * @return 配置文件，如果找不到则返回 null
     */
    public static File findDataSourcesFile() {
        // Paths are tried in list order, workspace6 before workspace7, and the first existing
        // regular file wins. A null result means none was found.
        for (String path : POSSIBLE_PATHS) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * 从 DBeaver 配置文件中解析数据库连接列表
     *
     * @param jsonFile DBeaver 的 data-sources.json 文件
     * @return 数据库配置列表
     * @throws IOException 读取文件失败
     */
    public static List<DbCfg> parseFile(File jsonFile) throws IOException {
        // Files.readString decodes the file as UTF-8.
        String content = Files.readString(jsonFile.toPath());
        return parseContent(content);
    }

    /**
     * 从 DBeaver 配置 JSON 内容中解析数据库连接列表
     *
     * @param jsonContent JSON 内容
     * @return 数据库配置列表
     */
    public static List<DbCfg> parseContent(String jsonContent) {
        JsonNode root = JsonUtils.toObject(jsonContent, JsonNode.class);
        // A null tree from JsonUtils gives an empty list.
        if (root == null) {
            return Collections.emptyList();
        }

        JsonNode connections = root.get("connections");
        // connections must be a JSON object keyed by connection id; anything else gives an empty
        // list.
        if (connections == null || !connections.isObject()) {
            return Collections.emptyList();
        }

        List<DbCfg> configs = new ArrayList<>();
        Iterator<Map.Entry<String, JsonNode>> it = connections.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            JsonNode conn = entry.getValue();
            // The map keys are not used. Each value is parsed on its own, and entries rejected by
            // parseConnection are skipped.
            DbCfg config = parseConnection(conn);
            if (config != null) {
                configs.add(config);
            }
        }
        return configs;
    }

    /**
     * 解析单个数据库连接配置
     */
    private static DbCfg parseConnection(JsonNode connection) {
        // 获取 provider
        String provider = connection.has("provider") ? connection.get("provider").asText() : null;
        if (provider == null) {
            return null;
        }

        // 获取 dbType
        String dbType = PROVIDER_TO_DB_TYPE.get(provider.toLowerCase());
        // Matching is case-insensitive through lowercasing, e.g. "PostgreSQL" finds the
        // "postgresql" key. Providers outside the seven keys are skipped.
        if (dbType == null) {
            return null;
        }

        // 获取名称
        String name = connection.has("name") ? connection.get("name").asText() : provider;

        // 获取 configuration
        JsonNode config = connection.get("configuration");
        // Entries without a configuration object are skipped; before this check, the name falls
        // back to the provider text when it is absent.
        if (config == null) {
            return null;
        }

        // 获取连接参数
        String host = config.has("host") ? config.get("host").asText() : "localhost";
        // A missing host becomes "localhost". asInt reads a number or numeric text such as "5432",
        // and gives 0 when the port is absent or not a number.
        int port = config.has("port") ? config.get("port").asInt() : 0;
        String database = config.has("database") ? config.get("database").asText() : "";
        String user = config.has("user") ? config.get("user").asText() : "";

        // 用户名也可能在 properties 中
        if (user.isEmpty()) {
            // This fallback is used only when user is missing or empty in the configuration object
            // itself.
            JsonNode properties = config.get("properties");
            if (properties != null && properties.isObject() && properties.has("user")) {
                user = properties.get("user").asText();
            }
        }

        // Negative ports are clamped to 0. The remaining arguments are fixed values, and no
        // password is read from the file.
        return DbCfg.createDbCfg(
                dbType,
                name,
                host,
                port > 0 ? port : 0,
                database,
                user,
                null,
                "0",
                0,
                null
        );
    }
}
