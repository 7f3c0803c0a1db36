/*
 * Supplies the MySQL dialect's server-information queries and the column type names it offers, and
 * gets everything else from AbstractMySQLAdapter.
 */
package com.evdero.web.dialects;

import com.evdero.common.dto.DbInfoQuery;

import java.util.List;

/**
 * Dialect adapter for MySQL.
 */
public class MySQLAdapter extends AbstractMySQLAdapter {

    @Override
    public List<DbInfoQuery> getInfoQueries() {
        // Same key/value shape as the MariaDB adapter. Configuration instead reads
        // performance_schema.global_variables with lower-case names and asks for
        // transaction_isolation rather than TX_ISOLATION, so each dialect keeps its own query
        // text.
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
                        FROM performance_schema.global_variables
                        WHERE VARIABLE_NAME IN ('character_set_server', 'collation_server', 'default_storage_engine',
                            'lower_case_table_names', 'max_connections', 'sql_mode', 'time_zone', 'transaction_isolation')
                        ORDER BY VARIABLE_NAME
                        """)
        );
    }

    @Override
    public String[] getTypeNames() {
        // Ends at year: no uuid or inet types, unlike the MariaDB list.
        return new String[]{
                "tinyint", "smallint", "mediumint", "int", "bigint", "decimal", "float", "double", "bit",
                "char", "varchar", "tinytext", "text", "mediumtext", "longtext", "json", "enum", "set",
                "binary", "varbinary", "tinyblob", "blob", "mediumblob", "longblob",
                "date", "time", "datetime", "timestamp", "year"
        };
    }
}
