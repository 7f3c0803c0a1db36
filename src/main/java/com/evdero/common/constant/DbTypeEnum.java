package com.evdero.common.constant;

import com.evdero.common.enums.DbMode;
import lombok.Getter;

/**
 * The built-in database types. The code is what {@code DbCfg.dbType} stores; the config is the
 * bundled XML that lists the type's connection options.
 */
@Getter
public enum DbTypeEnum {
    /**
     * The codes are stored values and must not be renumbered; there is no code "05".
     */
    Oracle("01", "Oracle", DbMode.SERVER, 1521, "/META-INF/jdbc/oracle.xml", "/icons/oracle.png"),
    PostgreSQL("02", "PostgreSQL", DbMode.SERVER, 5432, "/META-INF/jdbc/postgresql.xml", "/icons/postgresql.png"),
    MySQL("03", "MySQL", DbMode.SERVER, 3306, "/META-INF/jdbc/mysql.xml", "/icons/mysql.png"),
    SqlServer("04", "SQL Server", DbMode.SERVER, 1433, "/META-INF/jdbc/mssql.xml", "/icons/mssql.png"),
    /**
     * Shares MySQL's default port 3306.
     */
    MariaDB("06", "MariaDB", DbMode.SERVER, 3306, "/META-INF/jdbc/mariadb.xml", "/icons/mariadb.png"),
    /**
     * Memory and file types have no server, so their port is 0; the three H2 types share one XML
     * and icon and differ only by mode.
     */
    H2Memory("50", "H2 Memory", DbMode.MEMORY, 0, "/META-INF/jdbc/h2.xml", "/icons/h2.png"),
    H2Server("51", "H2 Server", DbMode.SERVER, 9092, "/META-INF/jdbc/h2.xml", "/icons/h2.png"),
    H2File("52", "H2 File", DbMode.FILE, 0, "/META-INF/jdbc/h2.xml", "/icons/h2.png"),
    SQLite("53", "SQLite", DbMode.FILE, 0, "/META-INF/jdbc/sqlite.xml", "/icons/sqlite.png"),
    SQLiteMemory("54", "SQLite Memory", DbMode.MEMORY, 0, "/META-INF/jdbc/sqlite.xml", "/icons/sqlite.png");

    private final String code;
    private final String dbName;
    private final DbMode mode;
    private final int defaultPort;
    private final String config;
    private final String dbIconPath;

    DbTypeEnum(String code, String dbName, DbMode mode, int defaultPort, String config, String dbIconPath) {
        this.code = code;
        this.dbName = dbName;
        this.mode = mode;
        this.defaultPort = defaultPort;
        this.config = config;
        this.dbIconPath = dbIconPath;
    }

    /** The type with this code, or null. */
    public static DbTypeEnum getDbTypeEnum(String code) {
        for (DbTypeEnum type : values()) {
            // Compared as type.code.equals(code), so a null code finds nothing instead of
            // throwing.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /** Display name of a code; empty for an unknown code. */
    public static String getDbName(String code) {
        DbTypeEnum type = getDbTypeEnum(code);
        // Unknown and null codes give "".
        return type == null ? "" : type.dbName;
    }

    /** Code of a display name (any case); empty for an unknown name. */
    public static String getDbType(String name) {
        for (DbTypeEnum type : values()) {
            // Display names are matched ignoring case, spaces included: "sql server" gives "04";
            // null gives "".
            if (type.dbName.equalsIgnoreCase(name)) {
                return type.code;
            }
        }
        return "";
    }

    /** Resource path of the type's option XML; null for an unknown code. */
    public static String getConfig(String code) {
        DbTypeEnum type = getDbTypeEnum(code);
        return type == null ? null : type.config;
    }

    /** Default port of the type; 0 for file and memory types and unknown codes. */
    public static int getDefaultPort(String code) {
        DbTypeEnum type = getDbTypeEnum(code);
        return type == null ? 0 : type.defaultPort;
    }
}
