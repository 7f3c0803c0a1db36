/*
 * Turns Navicat connection entries stored in the Windows registry into DbCfg objects by running
 * the reg query command and parsing its text output. readFromRegistry walks every listed Navicat
 * registry path, readRegistryPath collects the key paths printed under each, and readServerKey
 * queries each one and turns its Host, Port, UserName, InitialDatabase and ServerType values into
 * a config. The DB type code comes from the exact ServerType value first, then from keywords in
 * that value, then from the product segment of the key path, and entries whose type stays
 * unresolved are dropped. isAvailable only reports whether any of the listed keys exists.
 */
package com.evdero.sqlife.utils;

import com.evdero.common.dto.DbCfg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class NavicatImporter {

    /**
     * Navicat Server Types
     */
    private static final Map<String, String> SERVER_TYPE_TO_DB_TYPE = Map.ofEntries(
            Map.entry("MySQL", "03"),
            Map.entry("Oracle", "01"),
            Map.entry("PostgreSQL", "02"),
            Map.entry("SQL Server", "04"),
            Map.entry("MariaDB", "06"),
            Map.entry("SQLite", "53")
    );

    /**
     * Registry Paths
     */
    private static final String[] REGISTRY_PATHS = {
            // Generic
            "HKCU\\Software\\PremiumSoft\\Navicat\\Servers", // Navicat
            "HKCU\\Software\\PremiumSoft\\NavicatPremium\\Servers", // Navicat Premium
            "HKCU\\Software\\PremiumSoft\\NavicatLite\\Servers", // Navicat Lite
            "HKCU\\Software\\PremiumSoft\\NavicatMongoDB\\Servers", // Navicat for MongoDB
            
            // Database Specific
            "HKCU\\Software\\PremiumSoft\\NavicatForOracle\\Servers", // Navicat for Oracle
            "HKCU\\Software\\PremiumSoft\\NavicatForMySQL\\Servers", // Navicat for MySQL
            "HKCU\\Software\\PremiumSoft\\NavicatForPostgreSQL\\Servers", // Navicat for PostgreSQL
            "HKCU\\Software\\PremiumSoft\\NavicatForSQLServer\\Servers", // Navicat for SQL Server
            "HKCU\\Software\\PremiumSoft\\NavicatForMariaDB\\Servers", // Navicat for MariaDB
            "HKCU\\Software\\PremiumSoft\\NavicatForSQLite\\Servers", // Navicat for SQLite

            // Short Names
            "HKCU\\Software\\PremiumSoft\\NavicatORA\\Servers", // Oracle Alias
            "HKCU\\Software\\PremiumSoft\\NavicatMYSQL\\Servers", // MySQL Alias
            "HKCU\\Software\\PremiumSoft\\NavicatPGSQL\\Servers", // PostgreSQL Alias
            "HKCU\\Software\\PremiumSoft\\NavicatMSSQL\\Servers", // SQL Server Alias
            "HKCU\\Software\\PremiumSoft\\NavicatMDB\\Servers", // MariaDB Alias
            "HKCU\\Software\\PremiumSoft\\NavicatSQLite\\Servers" // SQLite Alias
    };

    /**
     * Map from registry path type to DB type code
     */
    private static final Map<String, String> PATH_TO_DB_TYPE = new LinkedHashMap<>();

    static {
        // Keys are the product segment between PremiumSoft\ and \Servers in a key path, as cut out
        // by guessDbTypeFromPath; the Navicat, NavicatPremium and NavicatLite segments have no
        // entry, so servers under them can only be typed from their ServerType value.
        PATH_TO_DB_TYPE.put("NavicatORA", "01");
        PATH_TO_DB_TYPE.put("NavicatForOracle", "01");
        PATH_TO_DB_TYPE.put("NavicatMYSQL", "03");
        PATH_TO_DB_TYPE.put("NavicatForMySQL", "03");
        PATH_TO_DB_TYPE.put("NavicatPGSQL", "02");
        PATH_TO_DB_TYPE.put("NavicatForPostgreSQL", "02");
        PATH_TO_DB_TYPE.put("NavicatMSSQL", "04");
        PATH_TO_DB_TYPE.put("NavicatForSQLServer", "04");
        PATH_TO_DB_TYPE.put("NavicatMDB", "06");
        PATH_TO_DB_TYPE.put("NavicatForMariaDB", "06");
        PATH_TO_DB_TYPE.put("NavicatSQLite", "53");
        PATH_TO_DB_TYPE.put("NavicatForSQLite", "53");
        // MongoDB gets a non-numeric code, which is passed to DbCfg unchanged when the path
        // decides the type.
        PATH_TO_DB_TYPE.put("NavicatMongoDB", "mongo");
    }

    /**
     * Check whether Navicat registry keys exist.
     */
    public static boolean isAvailable() {
        // Returns at the first key found; if the reg program cannot be started, every probe
        // reports false and so does this method.
        for (String regPath : REGISTRY_PATHS) {
            if (hasRegistryKey(regPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read all Navicat connection settings (DbCfg list).
     */
    public static List<DbCfg> readFromRegistry() {
        var cfgs = new ArrayList<DbCfg>();
        for (String regPath : REGISTRY_PATHS) {
            // Each path is read on its own: an exception from one is logged at debug level and the
            // loop continues, so one unreadable path does not lose the others and the method
            // returns a list instead of throwing.
            try {
                var cfg = readRegistryPath(regPath);
                cfgs.addAll(cfg);
            } catch (Exception e) {
                log.debug("Failed to read Navicat registry path: {}", regPath, e);
            }
        }
        return cfgs;
    }

    /**
     * Check registry key existence
     */
    private static boolean hasRegistryKey(String regPath) {
        try {
            // reg query exits with code 0 when the key exists; if the process cannot be started,
            // for example off Windows, start throws and the catch reports false.
            var pb = new ProcessBuilder("reg", "query", regPath);
            pb.redirectErrorStream(true);
            var p = pb.start();
            p.waitFor();
            return p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Collect sub-key list from registry path, and extract DB settings from each.
     */
    private static List<DbCfg> readRegistryPath(String regPath) throws Exception {
        var pb = new ProcessBuilder("reg", "query", regPath);
        pb.redirectErrorStream(true);
        var p = pb.start();

        var subKeys = new ArrayList<String>();
        try (var reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Value lines in reg output are indented, while key paths are printed with the
                // hive spelled out, so after trimming the HKEY_CURRENT_USER prefix selects key
                // paths even though the queries use the HKCU form.
                if (line.startsWith("HKEY_CURRENT_USER\\")) {
                    subKeys.add(line);
                }
            }
        }
        // The exit code is not checked; a key that does not exist simply produces no key lines,
        // which leads to the empty list below.
        p.waitFor();

        if (subKeys.isEmpty()) {
            return Collections.emptyList();
        }

        var cfgs = new ArrayList<DbCfg>();
        for (String subKeyPath : subKeys) {
            // Keys whose query fails or whose type cannot be resolved come back as null and are
            // skipped.
            var db = readServerKey(subKeyPath);
            if (db != null) {
                cfgs.add(db);
            }
        }
        return cfgs;
    }

    /**
     * Read entry from each server sub-key.
     * Values are stored as: "    ValueName    REG_TYPE    Value"
     */
    private static DbCfg readServerKey(String serverKeyPath) {
        try {
            var pb = new ProcessBuilder("reg", "query", serverKeyPath);
            pb.redirectErrorStream(true);
            var p = pb.start();

            var values = new LinkedHashMap<String, String>();
            // Matches value lines such as "    UserName    REG_SZ    admin": group 1 takes the
            // name and group 2 the data after the type; a value name containing a space does not
            // fit the pattern and is ignored.
            var pattern = Pattern.compile("\\s{4}(\\S+)\\s+REG_\\S+\\s+(.+)");

            try (var reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    var m = pattern.matcher(line);
                    if (m.find()) {
                        values.put(m.group(1), m.group(2).trim());
                    }
                }
            }
            p.waitFor();

            // Missing values fall back to localhost for the host and empty strings for user,
            // database and server type, so only the port can end up null.
            var host = values.getOrDefault("Host", "localhost");
            
            Integer port = null;
            String portStr = values.get("Port");
            if (portStr != null) {
                try {
                    // DWORD data is printed in hex, e.g. 0xcea is parsed base 16 to 3306, while
                    // plain digits are parsed as decimal; an unparsable value is logged and the
                    // port stays null instead of failing the entry.
                    if (portStr.startsWith("0x")) {
                        port = Integer.parseInt(portStr.substring(2), 16);
                    } else {
                        port = Integer.parseInt(portStr);
                    }
                } catch (NumberFormatException e) {
                    log.debug("Failed to parse port: {}", portStr, e);
                }
            }

            var username = values.getOrDefault("UserName", "");
            var database = values.getOrDefault("InitialDatabase", "");
            var serverType = values.getOrDefault("ServerType", "");

            // 決定 DB 類型
            var dbType = SERVER_TYPE_TO_DB_TYPE.get(serverType);
            if (dbType == null) {
                // ServerType 不明または未対応 — ServerType 文字列からの推測を試みる
                dbType = guessDbType(serverType);
            }
            if (dbType == null) {
                // 親キーパスからの推測を試みる
                dbType = guessDbTypeFromPath(serverKeyPath);
            }
            // The order of the three attempts decides the code: ServerType "MySQL" gives 03
            // straight from the table, while an empty ServerType under NavicatMYSQL falls through
            // both ServerType checks and resolves from the path; only when all three fail is the
            // entry dropped.
            if (dbType == null) {
                return null;
            }

            // The display name is the last path segment, e.g. ...\Servers\My Server gives My
            // Server.
            var name = serverKeyPath.substring(serverKeyPath.lastIndexOf('\\') + 1);

            return DbCfg.createDbCfg(
                    dbType, name, host, port,
                    database, username, null, "0", 0, null
            );
        } catch (Exception e) {
            // Any failure while querying or parsing makes only this entry null rather than
            // aborting the whole registry path.
            log.debug("Failed to read Navicat server key: {}", serverKeyPath, e);
            return null;
        }
    }

    /**
     * Guess dbType from the parent key path.
     */
    private static String guessDbTypeFromPath(String fullKeyPath) {
        // Path: HKCU\Software\PremiumSoft\NavicatMYSQL\Servers\My Server
        // Extract the type segment between PremiumSoft\ and \Servers
        var prefix = "PremiumSoft\\";
        var idx = fullKeyPath.indexOf(prefix);
        // Without the PremiumSoft segment, or without \Servers after it, no type key can be cut
        // out and null is returned.
        if (idx < 0) {
            return null;
        }
        var afterPrefix = fullKeyPath.substring(idx + prefix.length());
        var slashIdx = afterPrefix.indexOf("\\Servers");
        if (slashIdx < 0) {
            return null;
        }
        // For ...\PremiumSoft\NavicatPGSQL\Servers\Prod, afterPrefix starts at NavicatPGSQL,
        // \Servers is found right after it, and the key NavicatPGSQL maps to 02; a segment missing
        // from the map gives null.
        var typeKey = afterPrefix.substring(0, slashIdx);
        return PATH_TO_DB_TYPE.get(typeKey);
    }

    /**
     * Guess dbType from ServerType name (fallback)
     */
    private static String guessDbType(String serverType) {
        if (serverType == null || serverType.isBlank()) {
            return null;
        }
        // Keywords are checked in a fixed order on the lower-cased name and the first hit decides;
        // a name containing mariadb shares the mysql code here.
        var lower = serverType.toLowerCase();
        if (lower.contains("mysql") || lower.contains("mariadb")) {
            return "03";
        }
        if (lower.contains("oracle")) {
            return "01";
        }
        if (lower.contains("postgre")) {
            return "02";
        }
        if (lower.contains("sql server") || lower.contains("mssql") || lower.contains("sqlserver")) {
            return "04";
        }
        if (lower.contains("sqlite")) {
            return "53";
        }
        return null;
    }
}
