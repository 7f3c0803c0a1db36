/*
 * Supplies the MariaDB dialect's server-information queries and the column type names it offers,
 * and gets everything else from AbstractMySQLAdapter.
 */
package com.evdero.web.dialects;

import com.evdero.common.dto.DbInfoQuery;

import java.util.List;

/**
 * Dialect adapter for MariaDB.
 */
public class MariaDBAdapter extends AbstractMySQLAdapter {

    @Override
    public List<DbInfoQuery> getInfoQueries() {
        // Both queries return rows aliased info_key and info_value. Server joins single-value
        // selects with UNION ALL, one row per fact. Configuration reads
        // information_schema.GLOBAL_VARIABLES with upper-case variable names and asks for
        // TX_ISOLATION, sorted by name.
        return List.of(
                infoQuery("Server", """
                        SELECT 'Version' AS info_key, VERSION() AS info_value
                        UNION ALL SELECT 'Current Database', DATABASE()
                        UNION ALL SELECT 'Current User', CURRENT_USER()
                        UNION ALL SELECT 'Host', @@hostname
                        UNION ALL SELECT 'Port', @@port
                        """),
                infoQuery("Configuration", """
                        SELECT VARIABLE_NAME AS info_key, VARIABLE_VALUE AS info_value
                        FROM information_schema.GLOBAL_VARIABLES
                        WHERE VARIABLE_NAME IN ('CHARACTER_SET_SERVER', 'COLLATION_SERVER', 'DEFAULT_STORAGE_ENGINE',
                            'LOWER_CASE_TABLE_NAMES', 'MAX_CONNECTIONS', 'SQL_MODE', 'TIME_ZONE', 'TX_ISOLATION')
                        ORDER BY VARIABLE_NAME
                        """)
        );
    }

    @Override
    public String[] getTypeNames() {
        // The MySQL list plus uuid, inet4 and inet6, which only this dialect offers.
        return new String[]{
                "tinyint", "smallint", "mediumint", "int", "bigint", "decimal", "float", "double", "bit",
                "char", "varchar", "tinytext", "text", "mediumtext", "longtext", "json", "enum", "set",
                "binary", "varbinary", "tinyblob", "blob", "mediumblob", "longblob",
                "date", "time", "datetime", "timestamp", "year", "uuid", "inet4", "inet6"
        };
    }
}
