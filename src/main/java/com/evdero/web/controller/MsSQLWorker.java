/*
 * Connects to SQL Server over JDBC and serves a set of session-keyed operations: catalog browsing,
 * table and view detail, DDL text, statement execution with paged results, batches, commit and
 * rollback, and execution plans. connect opens a connection with autocommit off, stores a Session
 * under a random id in the inherited sessionMap, and returns that id. Every later call passes the
 * id back, and when no session matches it the call fails with the SessionInvalid message. Metadata
 * calls run fixed queries against the sys catalog and information_schema through DbUtil helpers
 * and map the rows into DTOs. execute can leave an open ResultSet in the session under an rsId,
 * which loadMoreData continues and closeResultSet releases.
 */
package com.evdero.web.controller;

import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.IndexComparator;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;
import com.evdero.web.dialects.MsSQLAdapter;
import com.evdero.web.utils.DbUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * The constructor hands the AbstractWorker base a MsSQLAdapter factory. sessionMap, memo,
 * cacheTypes, the statement and cancellation registry, processInParam, processData and
 * getVirtualRowId are all inherited and are used here as given.
 */
@Slf4j
public class MsSQLWorker extends AbstractWorker {
    /**
     * Root object types as strings, built once per worker from a throwaway adapter: each enum name
     * has underscores turned into spaces, so a constant named A_B becomes "A B". getObjectsFast
     * passes this list as the object_type filter when the tree is not expanded, so each entry must
     * equal one of the object_type literals produced by getObjectList's query.
     */
    private final List<String> rootTypes = Stream.of(new MsSQLAdapter().getRootTypes())
            .map(Enum::name)
            .map(e -> e.replace("_", " "))
            .toList();

    public MsSQLWorker(Memo memo) {
        super(memo, MsSQLAdapter::new);
    }

    @Override
    public Result<String> connect(DbCfg cfg) {
        // Driver properties start with the login and a fixed applicationName. The user options
        // copied in below are set afterwards, so an option with the same key replaces any of these
        // three.
        Properties props = new Properties();
        props.setProperty("user", cfg.getDbUser());
        props.setProperty("password", cfg.getDbPwd());
        props.setProperty("applicationName", "SQLife");

        if (cfg.getDbOpt() != null) {
            // Add all user provided options
            cfg.getDbOpt().values().forEach(map -> {
                map.forEach((key, value) -> {
                    if (value != null && !value.toString().isBlank()) {
                        props.setProperty(key, value.toString());
                    }
                });
            });
        }

        String sessionId;
        String dbUrl;

        if (StringUtils.isNotBlank(cfg.getDbSid())) {
            dbUrl = "jdbc:sqlserver://" + cfg.getDbHost() + ":" + cfg.getDbPort() + ";databaseName=" + cfg.getDbSid();
        } else {
            dbUrl = "jdbc:sqlserver://" + cfg.getDbHost() + ":" + cfg.getDbPort();
        }

        try {
            var connection = DriverManager.getConnection(dbUrl, props);
            if (connection == null) {
                return ResultGenerator.genFailedResult(tr("ConnectFailed"));
            }
            // With autocommit off, every statement on this connection runs inside an open
            // transaction. That transaction stays open until commit, rollback, or the autoCommit
            // rule in execute and executeBatch ends it.
            connection.setAutoCommit(false);
            // The random id is the only handle clients get, and every other method uses it to look
            // the Session up in sessionMap. The session is stored only after the connection
            // succeeds, so a failed connect leaves nothing behind.
            sessionId = UUIDUtil.randomString();
            var session = createSession(sessionId, connection, cfg);
            sessionMap.put(sessionId, session);
        } catch (SQLException e) {
            log.error("Failed to connect to SQL Server", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }

        return ResultGenerator.genOkResult(sessionId);
    }

    @Override
    public Result<Void> setDefaultSchema(String sessionId, String schema) {
        // This method only checks that the session and its connection exist. Metadata methods take
        // the schema name as an explicit argument, so they do not depend on any default schema.
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = session.getConnection();
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        
        // The session's schema is left unchanged
        return ResultGenerator.genOkResult();
    }

    @Override
    protected Connection getConnection(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return null;
        }
        return session.getConnection();
    }

    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        
        // One row per schema, ordered by name. The owning principal is joined but never read by
        // the mapper below.
        String sql = """
            SELECT
                s.name AS schema_name,
                p.name AS principal_name
            FROM sys.schemas s
            LEFT JOIN sys.database_principals p ON s.principal_id = p.principal_id
            WHERE s.schema_id NOT IN (3, 4) -- Exclude information_schema and guest
            ORDER BY s.name
            """;
            
        // If reading a row fails, the DBSchema is still added with a null name, so the list length
        // always matches the row count.
        var list = DbUtil.queryForList(conn, sql, e -> {
            DBSchema instance = new DBSchema();
            try {
                instance.setSchemaName(e.getString("schema_name"));
            } catch (SQLException ex) {
                log.error("Failed to read schema data", ex);
            }
            return instance;
        });

        return ResultGenerator.genOkResult(list);
    }

    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        
        List<Object> params = new ArrayList<>();
        // The text ends with WHERE 1 = 1, so each optional condition appended below can start with
        // AND whether or not an earlier condition is present.
        String baseQuery = """
            SELECT * FROM (
                SELECT
                    t.object_id AS object_id,
                    t.name AS object_name,
                    s.name AS schema_name,
                    'TABLE' AS object_type,
                    CAST(ep.value AS NVARCHAR(MAX)) AS comment,
                    CAST(1 AS BIT) AS status
                FROM sys.tables t
                INNER JOIN sys.schemas s ON t.schema_id = s.schema_id
                LEFT JOIN sys.extended_properties ep ON ep.major_id = t.object_id
                    AND ep.minor_id = 0
                    AND ep.name = 'MS_Description'
                UNION ALL
                SELECT
                    v.object_id AS object_id,
                    v.name AS object_name,
                    s.name AS schema_name,
                    'VIEW' AS object_type,
                    CAST(ep.value AS NVARCHAR(MAX)) AS comment,
                    CAST(1 AS BIT) AS status
                FROM sys.views v
                INNER JOIN sys.schemas s ON v.schema_id = s.schema_id
                LEFT JOIN sys.extended_properties ep ON ep.major_id = v.object_id
                                    AND ep.minor_id = 0
                                    AND ep.name = 'MS_Description'
                UNION ALL
                SELECT
                    o.object_id AS object_id,
                    o.name AS object_name,
                    s.name AS schema_name,
                    CASE
                        WHEN o.type IN ('FN', 'IF', 'TF', 'FS', 'FT') THEN 'FUNCTION'
                        WHEN o.type = 'P' THEN 'PROCEDURE'
                        ELSE 'OTHER'
                    END AS object_type,
                    CAST(NULL AS NVARCHAR(MAX)) COLLATE DATABASE_DEFAULT AS comment,
                    CAST(1 AS BIT) AS status
                FROM sys.objects o
                INNER JOIN sys.schemas s ON o.schema_id = s.schema_id
                WHERE o.type IN ('FN', 'IF', 'TF', 'FS', 'FT', 'P')
                UNION ALL
                SELECT
                    tr.object_id AS object_id,
                    tr.name AS object_name,
                    s.name AS schema_name,
                    'TRIGGER' AS object_type,
                    t.name AS comment,
                    CASE WHEN tr.is_disabled = 0 THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END AS status
                FROM sys.triggers tr
                INNER JOIN sys.tables t ON tr.parent_id = t.object_id
                INNER JOIN sys.schemas s ON t.schema_id = s.schema_id
                UNION ALL
                SELECT
                    i.index_id AS object_id,
                    i.name AS object_name,
                    s.name AS schema_name,
                    'INDEX' AS object_type,
                    t.name AS comment,
                    CASE WHEN i.is_disabled = 0 THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END AS status
                FROM sys.indexes i
                INNER JOIN sys.tables t ON i.object_id = t.object_id
                INNER JOIN sys.schemas s ON t.schema_id = s.schema_id
                WHERE i.name IS NOT NULL
                UNION ALL
                SELECT
                    o.object_id AS object_id,
                    o.name AS object_name,
                    s.name AS schema_name,
                    'CONSTRAINT' AS object_type,
                    t.name AS comment,
                    CAST(1 AS BIT) AS status
                FROM sys.objects o
                INNER JOIN sys.tables t ON o.parent_object_id = t.object_id
                INNER JOIN sys.schemas s ON t.schema_id = s.schema_id
                WHERE o.type IN ('PK', 'F', 'UQ', 'C', 'D')
                UNION ALL
                SELECT
                    seq.object_id AS object_id,
                    seq.name AS object_name,
                    s.name AS schema_name,
                    'SEQUENCE' AS object_type,
                    CAST(NULL AS NVARCHAR(MAX)) COLLATE DATABASE_DEFAULT AS comment,
                    CAST(1 AS BIT) AS status
                FROM sys.sequences seq
                INNER JOIN sys.schemas s ON seq.schema_id = s.schema_id
            ) AS all_objects
            WHERE 1 = 1
            """;

        String condition = "";
        // The schema parameter is added to params before the type parameters, which matches the
        // order of the placeholders in the final text.
        if (StringUtils.isNotBlank(schemaName)) {
            condition = "    AND schema_name = ? ";
            params.add(schemaName);
        }

        // Builds one placeholder per type, e.g. ["TABLE","VIEW"] gives "(?,?)". An empty list adds
        // no type filter, so every kind is returned. objectTypes must not be null. Each entry is
        // compared against the query's literal object_type strings, such as 'TABLE', 'FUNCTION' or
        // 'OTHER'.
        if (!objectTypes.isEmpty()) {
            String s = "(" + objectTypes.stream().map(e -> "?").collect(Collectors.joining(",")) + ")";
            condition += "    AND object_type IN %s".formatted(s);
            params.addAll(objectTypes);
        }

        baseQuery += condition;

        // Rows are sorted by type and then by name, so objects of one kind arrive together.
        baseQuery += "ORDER BY object_type, object_name";

        var list = DbUtil.queryForList(conn, baseQuery.toString(), params, e -> {
            DbObject instance = new DbObject();
            try {
                // Each object_type literal from the query must name an ObjectType constant.
                // valueOf throws IllegalArgumentException otherwise, and only SQLException is
                // caught in this mapper.
                var objectType = ObjectType.valueOf(e.getString("object_type"));
                var comment = e.getString("comment");
                // Index, constraint and trigger rows get their own DTO subtype, so the parent
                // table name carried in the comment column lands in tableName. The same text is
                // still stored as the comment below.
                if (objectType == ObjectType.INDEX) {
                    instance = new DbTable.Index();
                    ((DbTable.Index) instance).setTableName(comment);
                } else if (objectType == ObjectType.CONSTRAINT) {
                    instance = new DbTable.Constraint();
                    ((DbTable.Constraint) instance).setTableName(comment);
                } else if (objectType == ObjectType.TRIGGER) {
                    instance = new DbTrigger();
                    ((DbTrigger) instance).setTableName(comment);
                }
                // For INDEX rows this is sys.indexes.index_id, which is unique only within its
                // table, not across the database like the object_id values of the other kinds.
                instance.setObjectId(e.getInt("object_id"));
                instance.setObjectName(e.getString("object_name"));
                instance.setSchemaName(e.getString("schema_name"));
                instance.setObjectType(objectType);
                instance.setComment(comment);
                instance.setStatus(e.getBoolean("status"));
            } catch (SQLException ex) {
                log.error("Failed to read object data", ex);
            }
            return instance;
        });

        return ResultGenerator.genOkResult(list);
    }

    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName) {
        // The adapter's exportable enum types are passed by name, so they are filtered exactly
        // like any other object type list.
        return getObjectList(sessionId, schemaName, getSessionAdapter(sessionId)
                .exportableType().stream().map(Enum::name).toList());
    }

    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        
        String sql = """
            SELECT
                t.name AS table_name,
                s.name AS schema_name,
                p.row_count
            FROM sys.tables t
            INNER JOIN sys.schemas s ON t.schema_id = s.schema_id
            LEFT JOIN sys.dm_db_partition_stats p ON t.object_id = p.object_id AND p.index_id < 2
            WHERE s.name = ?
            ORDER BY t.name
            """;
            
        var list = DbUtil.queryForList(conn, sql, List.of(schemaName), e -> {
            DbTable instance = new DbTable();
            try {
                instance.setName(e.getString("table_name"));
                instance.setSchemaName(e.getString("schema_name"));
                // JDBC getLong returns 0 for a NULL row_count, so a table with no matching
                // statistics row reports 0 rows.
                instance.setRowCount(e.getLong("row_count"));
                instance.setTableType("BASE TABLE");
            } catch (SQLException ex) {
                log.error("Failed to read table data", ex);
            }
            return instance;
        });

        return ResultGenerator.genOkResult(list);
    }

    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String tableName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        
        // Columns come from information_schema.columns, which covers views as well as tables. An
        // empty list therefore means neither a table nor a view exists, and the method stops
        // before any other query.
        var columns = getColumns(sessionId, conn, schemaName, tableName);
        if (columns.isEmpty()) {
            return ResultGenerator.genFailedResult(tr("TableNotFound").formatted(tableName));
        }

        // i.index_id IN (0, 1) picks the heap or the clustered index, giving one data space per
        // table. The latest statistics date comes from a subquery, so a table with no or several
        // statistics still gives the one row that queryForObject expects.
        String sql = """
                SELECT
                    t.object_id AS object_id,
                    t.name AS table_name,
                    t.type_desc AS table_type,
                    s.name AS schema_name,
                    ds.name AS data_space_name,
                    CAST(ep.value AS NVARCHAR(MAX)) AS comment,
                    OBJECT_NAME(t.object_id),
                    (SELECT MAX(STATS_DATE(st.object_id, st.stats_id)) FROM sys.stats st WHERE st.object_id = t.object_id) AS last_stats_update
                FROM sys.tables t
                    INNER JOIN sys.schemas s ON t.schema_id = s.schema_id
                    INNER JOIN sys.indexes i ON t.object_id = i.object_id
                        AND i.index_id IN (0, 1)
                    INNER JOIN sys.data_spaces ds ON i.data_space_id = ds.data_space_id
                    LEFT JOIN sys.extended_properties ep ON ep.major_id = t.object_id
                        AND ep.minor_id = 0
                        AND ep.name = 'MS_Description'
                WHERE s.name = ? AND t.name = ?
                """;
        // A null result here means no table matched, and control falls through to the view lookup
        // further down.
        var table = DbUtil.queryForObject(conn, sql, List.of(schemaName, tableName), e -> {
            DbTable instance = new DbTable();
            try {
                instance.setName(e.getString("table_name"));
                instance.setSchemaName(e.getString("schema_name"));
                instance.setObjectId(e.getInt("object_id"));
                instance.setTableType(e.getString("table_type"));
                instance.setTablespace(e.getString("data_space_name"));
                instance.setComment(e.getString("comment"));
                // last_stats_update is NULL when the table has no statistics, so lastAnalyzed
                // stays null in that case.
                instance.setLastAnalyzed(e.getTimestamp("last_stats_update"));
                instance.setColumns(columns);
            } catch (SQLException ex) {
                log.error("Failed to read table details", ex);
            }
            return instance;
        });

        if (table != null) {
            table.setConstraints(getConstraints(conn, schemaName, tableName));
            // One row per index column, ordered by index_id. index_id > 0 leaves out the heap
            // entry, which is not an index. The rows are then folded into one Index object per
            // index.
            var indices = DbUtil.queryForList(conn, """
                            SELECT
                                s.name                   AS schema_name,
                                o.name                   AS table_name,
                                i.name                   AS index_name,
                                i.index_id,
                                i.type_desc              AS index_type,
                                i.is_unique,
                                i.is_primary_key,
                                i.is_unique_constraint,
                                i.fill_factor,
                                i.is_disabled,
                                i.allow_row_locks,
                                i.allow_page_locks,
                                i.has_filter,
                                i.filter_definition,
                                c.name                   AS column_name
                            FROM sys.schemas s
                                JOIN sys.objects o ON o.schema_id = s.schema_id
                                JOIN sys.indexes i ON i.object_id = o.object_id
                                LEFT JOIN sys.index_columns ic ON ic.object_id = i.object_id AND ic.index_id = i.index_id
                                JOIN sys.columns c ON c.object_id = ic.object_id AND c.column_id = ic.column_id
                            WHERE s.name = ?
                                AND o.name = ?
                                AND i.index_id > 0
                            ORDER BY i.index_id
                            """, List.of(schemaName, tableName),
                    e -> {
                        // Every value is read as a string. The grouping step below then tests the
                        // bit flags against "1" and "0" and parses index_id back to an int.
                        Map<String, String> map = new HashMap<>();
                        try {
                            map.put("schema_name", e.getString("schema_name"));
                            map.put("table_name", e.getString("table_name"));
                            map.put("index_name", e.getString("index_name"));
                            map.put("index_id", e.getString("index_id"));
                            map.put("index_type", e.getString("index_type"));
                            map.put("is_unique", e.getString("is_unique"));
                            map.put("is_primary_key", e.getString("is_primary_key"));
                            map.put("is_unique_constraint", e.getString("is_unique_constraint"));
                            map.put("fill_factor", e.getString("fill_factor"));
                            map.put("is_disabled", e.getString("is_disabled"));
                            map.put("allow_row_locks", e.getString("allow_row_locks"));
                            map.put("allow_page_locks", e.getString("allow_page_locks"));
                            map.put("has_filter", e.getString("has_filter"));
                            map.put("filter_definition", e.getString("filter_definition"));
                            map.put("column_name", e.getString("column_name"));
                        } catch (SQLException ex) {
                            log.error("Failed to read index data", ex);
                        }
                        return map;
                    }).stream()
                    .collect(Collectors.groupingBy(e -> {
                        DbTable.Index index = new DbTable.Index();
                        index.setObjectId(Integer.parseInt(e.get("index_id")));
                        index.setSchemaName(e.get("schema_name"));
                        index.setIndexName(e.get("index_name"));
                        index.setType(e.get("index_type"));
                        index.setUnique("1".equals(e.get("is_unique")));
                        index.setPrimaryIndex("1".equals(e.get("is_primary_key")));
                        index.setTableName(e.get("table_name"));
                        // A status of true means the index is enabled, i.e. is_disabled reads "0".
                        index.setStatus("0".equals(e.get("is_disabled")));
                        return index;
                    }, Collectors.mapping(e -> e.get("column_name"), Collectors.filtering(Objects::nonNull, Collectors.toList()))))
                    .entrySet().stream().map(e -> {
                        DbTable.Index entry = e.getKey();
                        entry.setColumnNames(e.getValue());
                        return entry;
                    })
                    .sorted(new IndexComparator())
                    .collect(Collectors.toCollection(ArrayList::new));
            table.getIndices().addAll(indices);
            // One row per trigger defined on this table. event is set to an empty string, and the
            // full CREATE TRIGGER text from sql_modules goes into description.
            table.setTriggers(DbUtil.queryForList(conn, """
                            SELECT
                                s.name                                    AS table_schema,
                                o.name                                    AS table_name,
                                tr.name                                   AS trigger_name,
                                tr.object_id,
                                tr.is_instead_of_trigger                  AS is_instead_of,
                                tr.is_disabled                            AS is_disabled,
                                OBJECTPROPERTY(tr.object_id,'ExecIsInsertTrigger') AS fires_on_insert,
                                OBJECTPROPERTY(tr.object_id,'ExecIsUpdateTrigger') AS fires_on_update,
                                OBJECTPROPERTY(tr.object_id,'ExecIsDeleteTrigger') AS fires_on_delete,
                                tr.create_date,
                                tr.modify_date,
                                m.definition                              AS trigger_definition
                            FROM sys.triggers tr
                                JOIN sys.objects o    ON tr.parent_id = o.object_id
                                JOIN sys.schemas s    ON o.schema_id = s.schema_id
                                LEFT JOIN sys.sql_modules m ON tr.object_id = m.object_id
                            WHERE s.name = ? AND o.name = ?
                            """, List.of(schemaName, tableName), e -> {
                var trigger = new DbTrigger();
                try {
                    trigger.setSchemaName(e.getString("table_schema"));
                    trigger.setObjectId(e.getInt("object_id"));
                    trigger.setName(e.getString("trigger_name"));
                    // status is the inverse of is_disabled, the same convention used for indexes
                    // above.
                    trigger.setStatus(!e.getBoolean("is_disabled"));
                    trigger.setEvent("");
                    trigger.setDescription(e.getString("trigger_definition"));
                } catch (SQLException ex) {
                    log.error("Failed to read trigger data", ex);
                }
                return trigger;
            }));

            return ResultGenerator.genOkResult(table);
        }

        // Check if it's a view
        sql = """
                SELECT
                    v.object_id as object_id,
                    v.name AS view_name,
                    s.name AS schema_name,
                    m.definition AS view_definition
                FROM sys.views v
                    JOIN sys.sql_modules m ON v.object_id = m.object_id
                    INNER JOIN sys.schemas s ON v.schema_id = s.schema_id
                WHERE s.name = ? AND v.name = ?
                """;
        var view = DbUtil.queryForObject(conn, sql, List.of(schemaName, tableName), e -> {
            DbView instance = new DbView();
            try {
                instance.setName(e.getString("view_name"));
                instance.setSchemaName(e.getString("schema_name"));
                instance.setObjectId(e.getInt("object_id"));
                instance.setDefinition(e.getString("view_definition"));
            } catch (SQLException ex) {
                log.error("Failed to read view details", ex);
            }
            return instance;
        });

        if (view != null) {
            view.setColumns(columns);
            return ResultGenerator.genOkResult(view);
        }
        // Reached when columns exist but neither the table query nor the view query returned an
        // object.
        return ResultGenerator.genFailedResult(tr("TableOrViewNotFound").formatted(tableName));
    }

    /**
     * Reads column metadata in ordinal order from information_schema. It left-joins the sys
     * catalog for identity seed and increment and for the per-column MS_Description text.
     * getTableAndView, getTableDDL and getColumnsFast all share this one source.
     */
    private List<DbColumn> getColumns(String sessionId, Connection conn, String schemaName, String tableName) {
        String sql = """
                SELECT
                    c.column_name,
                    c.data_type,
                    c.character_maximum_length,
                    c.numeric_precision,
                    c.numeric_scale,
                    c.is_nullable,
                    c.column_default,
                    c.ordinal_position,
                    CAST(ep.value AS NVARCHAR(MAX)) AS comment,
                    ic.is_identity,
                    ic.seed_value,
                    ic.increment_value
                FROM information_schema.columns c
                    LEFT JOIN sys.identity_columns ic ON ic.object_id = OBJECT_ID(QUOTENAME(c.table_schema) + '.' + QUOTENAME(c.table_name)) AND ic.name = c.column_name
                    LEFT JOIN sys.tables t ON t.name = c.table_name AND t.schema_id = SCHEMA_ID(c.table_schema)
                    LEFT JOIN sys.schemas s ON s.schema_id = t.schema_id AND s.name = c.table_schema
                    LEFT JOIN sys.columns sc ON sc.object_id = t.object_id AND sc.name = c.column_name
                    LEFT JOIN sys.extended_properties ep ON ep.major_id = t.object_id
                        AND ep.minor_id = sc.column_id
                        AND ep.name = 'MS_Description'
                WHERE c.table_schema = ? AND c.table_name = ?
                ORDER BY c.ordinal_position
                """;

        return DbUtil.queryForList(conn, sql, List.of(schemaName, tableName), e -> {
            DbColumn column = new DbColumn();
            try {
                // The 1-based ordinal position doubles as the column's objectId.
                column.setObjectId(e.getInt("ordinal_position"));
                column.setName(e.getString("column_name"));
                column.setTypeName(e.getString("data_type"));
                // A decimal or numeric column has no character length; its precision is the
                // length and its scale is kept beside it.
                column.setLength(e.getInt(column.getTypeName().matches("decimal|numeric") ? "numeric_precision" : "character_maximum_length"));
                // A NULL scale reads as 0 through getInt.
                column.setScale(e.getInt("numeric_scale"));
                column.setValue(e.getString("column_default"));
                column.setNullable("YES".equals(e.getString("is_nullable")));
                column.setComment(e.getString("comment"));
                // Non-identity columns find no sys.identity_columns row, so is_identity is NULL,
                // getBoolean returns false, and seed and increment stay null.
                column.setIdentity(e.getBoolean("is_identity"));
                column.setSeedValue(e.getObject("seed_value"));
                column.setIncrementValue(e.getObject("increment_value"));
                // The adapter turns the SQL Server type name into the SQL type stored in type.
                column.setType(this.getSessionAdapter(sessionId).getSqlType(column.getTypeName()));
            } catch (SQLException ex) {
                log.error("Failed to read column data", ex);
            }
            return column;
        });
    }

    /**
     * Fetches every PRIMARY KEY, FOREIGN KEY, UNIQUE, CHECK and DEFAULT constraint of one table in
     * one query, with one row per constraint column. Each kind fills a different set of left
     * joins, and COALESCE picks whichever column source applies. The ORDER BY uses key ordinal or
     * foreign-key column order, so column lists come out in key order.
     */
    private List<DbTable.Constraint> getConstraints(Connection conn, String schemaName, String tableName) {
        // Unified constraint query for all constraint types
        String constraintSql = """
                SELECT
                    o.object_id,
                    s.name AS constraint_schema,
                    t.name AS table_name,
                    o.name AS constraint_name,
                    o.type,
                    o.type_desc,
                    pkc.definition AS check_clause,
                    COALESCE(parent_col.name, fk_parent_col.name, default_col.name) AS column_name,
                    ref_schema.name AS ref_schema,
                    ref_table.name AS ref_table,
                    ref_col.name AS ref_column_name,
                    idx.name AS index_name,
                    idxs.name AS index_schema
                FROM sys.objects o
                    INNER JOIN sys.tables t ON o.parent_object_id = t.object_id
                    INNER JOIN sys.schemas s ON t.schema_id = s.schema_id
                    LEFT JOIN sys.key_constraints kc ON kc.object_id = o.object_id
                    LEFT JOIN sys.indexes idx ON idx.object_id = kc.parent_object_id AND idx.index_id = kc.unique_index_id
                    LEFT JOIN sys.schemas idxs ON idxs.schema_id = t.schema_id
                    LEFT JOIN sys.index_columns ic ON ic.object_id = kc.parent_object_id AND ic.index_id = kc.unique_index_id
                    LEFT JOIN sys.columns parent_col ON parent_col.object_id = t.object_id AND parent_col.column_id = ic.column_id
                    LEFT JOIN sys.foreign_keys fk ON fk.object_id = o.object_id
                    LEFT JOIN sys.foreign_key_columns fkc ON fkc.constraint_object_id = fk.object_id
                    LEFT JOIN sys.columns fk_parent_col ON fk_parent_col.object_id = fk.parent_object_id AND fk_parent_col.column_id = fkc.parent_column_id
                    LEFT JOIN sys.tables ref_table ON ref_table.object_id = fk.referenced_object_id
                    LEFT JOIN sys.schemas ref_schema ON ref_schema.schema_id = ref_table.schema_id
                    LEFT JOIN sys.columns ref_col ON ref_col.object_id = fk.referenced_object_id AND ref_col.column_id = fkc.referenced_column_id
                    LEFT JOIN sys.check_constraints pkc ON pkc.object_id = o.object_id
                    LEFT JOIN sys.default_constraints dc ON dc.object_id = o.object_id
                    LEFT JOIN sys.columns default_col ON default_col.object_id = dc.parent_object_id AND default_col.column_id = dc.parent_column_id
                WHERE s.name = ? AND t.name = ?
                    AND o.type IN ('PK', 'F', 'UQ', 'C', 'D')
                ORDER BY o.name, COALESCE(ic.key_ordinal, fkc.constraint_column_id, 0)
                """;

        // Rows are kept as loose maps so that mapConstraints can merge the multi-row constraints
        // into single objects.
        var rows = DbUtil.queryForList(conn, constraintSql,
                List.of(schemaName, tableName), e -> {
                    Map<String, Object> row = new HashMap<>();
                    try {
                        row.put("object_id", e.getInt("object_id"));
                        row.put("constraint_schema", e.getString("constraint_schema"));
                        row.put("table_name", e.getString("table_name"));
                        row.put("constraint_name", e.getString("constraint_name"));
                        row.put("type", e.getString("type"));
                        row.put("type_desc", e.getString("type_desc"));
                        row.put("check_clause", e.getString("check_clause"));
                        row.put("column_name", e.getString("column_name"));
                        row.put("ref_schema", e.getString("ref_schema"));
                        row.put("ref_table", e.getString("ref_table"));
                        row.put("ref_column_name", e.getString("ref_column_name"));
                        row.put("index_name", e.getString("index_name"));
                        row.put("index_schema", e.getString("index_schema"));
                    } catch (SQLException ex) {
                        log.error("Failed to read constraint data", ex);
                    }
                    return row;
                });

        return mapConstraints(rows);
    }

    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        
        String sql = """
            SELECT
                i.name AS index_name,
                t.name AS table_name,
                s.name AS schema_name,
                i.type_desc,
                i.is_unique
            FROM sys.indexes i
            INNER JOIN sys.tables t ON i.object_id = t.object_id
            INNER JOIN sys.schemas s ON t.schema_id = s.schema_id
            WHERE s.name = ? AND i.name = ?
            """;
            
        var index = DbUtil.queryForObject(conn, sql, List.of(schemaName, indexName), e -> {
            DbTable.Index instance = new DbTable.Index();
            try {
                instance.setTableName(e.getString("table_name"));
                instance.setSchemaName(e.getString("schema_name"));
                instance.setType(e.getString("type_desc"));
                instance.setUnique(e.getBoolean("is_unique"));
            } catch (SQLException ex) {
                log.error("Failed to read index details", ex);
            }
            return instance;
        });

        // No matching row gives a failure result rather than an empty index.
        if (index == null) {
            return ResultGenerator.genFailedResult("Index not found");
        }
        return ResultGenerator.genOkResult(index);
    }

    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        String constraintSql = """
                SELECT
                    o.object_id,
                    s.name AS constraint_schema,
                    t.name AS table_name,
                    o.name AS constraint_name,
                    o.type,
                    o.type_desc,
                    cc.definition AS check_clause,
                    COALESCE(parent_col.name, fk_parent_col.name, default_col.name) AS column_name,
                    ref_schema.name AS ref_schema,
                    ref_table.name AS ref_table,
                    ref_col.name AS ref_column_name,
                    idx.name AS index_name,
                    idxs.name AS index_schema
                FROM sys.objects o
                    INNER JOIN sys.tables t ON o.parent_object_id = t.object_id
                    INNER JOIN sys.schemas s ON t.schema_id = s.schema_id
                    LEFT JOIN sys.key_constraints kc ON kc.object_id = o.object_id
                    LEFT JOIN sys.indexes idx ON idx.object_id = kc.parent_object_id AND idx.index_id = kc.unique_index_id
                    LEFT JOIN sys.schemas idxs ON idxs.schema_id = t.schema_id
                    LEFT JOIN sys.index_columns ic ON ic.object_id = kc.parent_object_id AND ic.index_id = kc.unique_index_id
                    LEFT JOIN sys.columns parent_col ON parent_col.object_id = t.object_id AND parent_col.column_id = ic.column_id
                    LEFT JOIN sys.foreign_keys fk ON fk.object_id = o.object_id
                    LEFT JOIN sys.foreign_key_columns fkc ON fkc.constraint_object_id = fk.object_id
                    LEFT JOIN sys.columns fk_parent_col ON fk_parent_col.object_id = fk.parent_object_id AND fk_parent_col.column_id = fkc.parent_column_id
                    LEFT JOIN sys.tables ref_table ON ref_table.object_id = fk.referenced_object_id
                    LEFT JOIN sys.schemas ref_schema ON ref_schema.schema_id = ref_table.schema_id
                    LEFT JOIN sys.columns ref_col ON ref_col.object_id = fk.referenced_object_id AND ref_col.column_id = fkc.referenced_column_id
                    LEFT JOIN sys.check_constraints cc ON cc.object_id = o.object_id
                    LEFT JOIN sys.default_constraints dc ON dc.object_id = o.object_id
                    LEFT JOIN sys.columns default_col ON default_col.object_id = dc.parent_object_id AND default_col.column_id = dc.parent_column_id
                WHERE s.name = ? AND o.name = ?
                    AND o.type IN ('PK', 'F', 'UQ', 'C', 'D')
                ORDER BY o.name, COALESCE(ic.key_ordinal, fkc.constraint_column_id, 0)
                """;

        var constraints = DbUtil.queryForList(conn, constraintSql,
                List.of(schemaName, constraintName), e -> {
                    Map<String, Object> row = new HashMap<>();
                    try {
                        row.put("object_id", e.getInt("object_id"));
                        row.put("constraint_schema", e.getString("constraint_schema"));
                        row.put("table_name", e.getString("table_name"));
                        row.put("constraint_name", e.getString("constraint_name"));
                        row.put("type", e.getString("type"));
                        row.put("type_desc", e.getString("type_desc"));
                        row.put("check_clause", e.getString("check_clause"));
                        row.put("column_name", e.getString("column_name"));
                        row.put("ref_schema", e.getString("ref_schema"));
                        row.put("ref_table", e.getString("ref_table"));
                        row.put("ref_column_name", e.getString("ref_column_name"));
                        row.put("index_name", e.getString("index_name"));
                        row.put("index_schema", e.getString("index_schema"));
                    } catch (SQLException ex) {
                        log.error("Failed to read constraint details", ex);
                    }
                    return row;
                });

        var mapped = mapConstraints(constraints);
        // mapConstraints returns one entry per object_id, and the first entry is the one returned.
        var constraint = mapped.isEmpty() ? null : mapped.get(0);
        if (constraint == null) {
            return ResultGenerator.genFailedResult("Constraint not found");
        }
        return ResultGenerator.genOkResult(constraint);
    }

    /**
     * Merges flat constraint rows into one Constraint per object_id, keeping first-seen order
     * through LinkedHashMap. Scalar fields come from the first row of each constraint. Column
     * names are gathered without duplicates. Example: a foreign key on (a, b) referencing (x, y)
     * arrives as two rows and yields columnNames [a, b] and refColumns "x, y".
     */
    private List<DbTable.Constraint> mapConstraints(List<Map<String, Object>> rows) {
        Map<Integer, DbTable.Constraint> constraintMap = new LinkedHashMap<>();
        Map<Integer, List<String>> localColumnsMap = new LinkedHashMap<>();
        Map<Integer, List<String>> refColumnsMap = new LinkedHashMap<>();

        for (Map<String, Object> row : rows) {
            // object_id was stored as an Integer by getInt in both callers, which makes this cast
            // hold.
            Integer objectId = (Integer) row.get("object_id");
            DbTable.Constraint constraint = constraintMap.computeIfAbsent(objectId, id -> {
                DbTable.Constraint c = new DbTable.Constraint();
                c.setObjectId(objectId);
                c.setSchemaName((String) row.get("constraint_schema"));
                c.setTableName((String) row.get("table_name"));
                c.setCondition((String) row.get("check_clause"));
                c.setName((String) row.get("constraint_name"));
                c.setType(mapConstraintType((String) row.get("type"), (String) row.get("type_desc")));
                c.setRefSchema((String) row.get("ref_schema"));
                c.setRefTable((String) row.get("ref_table"));
                c.setIndexSchema((String) row.get("index_schema"));
                c.setIndexName((String) row.get("index_name"));
                return c;
            });

            // Join fan-out can repeat a column name across rows, and addDistinct drops the repeats
            // while skipping nulls.
            addDistinct(localColumnsMap.computeIfAbsent(objectId, id -> new ArrayList<>()), (String) row.get("column_name"));
            addDistinct(refColumnsMap.computeIfAbsent(objectId, id -> new ArrayList<>()), (String) row.get("ref_column_name"));
            // If the first row lacked a check clause, a later row of the same constraint can still
            // supply it.
            if (constraint.getCondition() == null) {
                constraint.setCondition((String) row.get("check_clause"));
            }
        }

        return constraintMap.entrySet().stream()
                .map(e -> {
                    Integer objectId = e.getKey();
                    DbTable.Constraint c = e.getValue();
                    c.setColumnNames(localColumnsMap.getOrDefault(objectId, List.of()));
                    var refColumns = refColumnsMap.getOrDefault(objectId, List.of());
                    // refColumns is set only for constraints with referenced columns, i.e. foreign
                    // keys. The other kinds keep the DTO's default value.
                    if (!refColumns.isEmpty()) {
                        c.setRefColumns(String.join(", ", refColumns));
                    }
                    return c;
                })
                .collect(Collectors.toList());
    }

    /**
     * sys.objects.type is char(2), so a one-letter code such as F arrives padded with a space,
     * which is why it is trimmed before matching. An unknown code or a null type falls back to
     * type_desc.
     */
    private String mapConstraintType(String type, String typeDesc) {
        if (type == null) {
            return typeDesc;
        }

        return switch (type.trim()) {
            case "PK" -> "PRIMARY KEY";
            case "F" -> "FOREIGN KEY";
            case "UQ" -> "UNIQUE";
            case "C" -> "CHECK";
            case "D" -> "DEFAULT";
            default -> typeDesc;
        };
    }

    /**
     * Uses a linear contains check, which is fine for the few columns a constraint has, and keeps
     * insertion order.
     */
    private static void addDistinct(List<String> target, String value) {
        if (value != null && !target.contains(value)) {
            target.add(value);
        }
    }

    @Override
    public Result<String> loadDDL(String sessionId, DbObject o, ObjectOption opt) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        
        try {
            String ddl;
            switch (o.getObjectType()) {
                case TABLE:
                    ddl = getTableDDL(sessionId, conn, o.getSchemaName(), o.getObjectName(), opt);
                    break;
                case VIEW:
                    ddl = getViewDDL(conn, o.getSchemaName(), o.getObjectName());
                    break;
                case FUNCTION:
                    ddl = getFunctionDDL(conn, o.getSchemaName(), o.getObjectName());
                    break;
                case PROCEDURE:
                    ddl = getProcedureDDL(conn, o.getSchemaName(), o.getObjectName());
                    break;
                case TRIGGER:
                    ddl = getTriggerDDL(conn, o.getSchemaName(), o.getObjectName());
                    break;
                default:
                    ddl = "-- DDL generation not supported for " + o.getObjectType();
                    break;
            }
            return ResultGenerator.genOkResult(ddl);
        } catch (Exception e) {
            log.error("Failed to generate DDL", e);
            return ResultGenerator.genFailedResult("Failed to generate DDL: " + e.getMessage());
        }
    }

    /**
     * When the option asks for it, builds DDL through the adapter from a full getTableAndView
     * load. Otherwise, or if that load fails, it builds a plain CREATE TABLE from column metadata
     * only, without constraints or indexes.
     */
    private String getTableDDL(String sessionId,Connection conn, String schemaName, String tableName, ObjectOption opt) {
        // Check if new DDL generation is enabled
        if (opt.isUseNewDdlGeneration()) {
            var tableResult = getTableAndView(sessionId, schemaName, tableName);
            // The adapter path needs a success code of 200 and DbTable data. A view name yields
            // DbView, so it drops into the fallback.
            if (tableResult.getCode() == 200 && tableResult.getData() instanceof DbTable) {
                DbTable table = (DbTable) tableResult.getData();
                return getSessionAdapter(sessionId).getTableDDL(table, opt);
            } else {
                log.warn("Failed to get table info for new DDL generation, falling back to old method");
            }
        }
        
        // Fallback DDL generation from column metadata
        StringBuilder ddl = new StringBuilder();
        // Schema, table and column names are each passed through the adapter's regularize with
        // true before they are written into the statement.
        ddl.append("CREATE TABLE ").append(getSessionAdapter(sessionId).regularize(schemaName, true))
                .append(".").append(getSessionAdapter(sessionId).regularize(tableName, true)).append(" (\n");

        var columns = getColumns(sessionId, conn, schemaName, tableName);
        
        for (int i = 0; i < columns.size(); i++) {
            DbColumn col = columns.get(i);
            ddl.append("    ").append(getSessionAdapter(sessionId).regularize(col.getName(), true)).append(" ")
                    .append(col.getTypeName());
            
            // A length is appended for positive lengths, never to text, with the scale after it for
            // decimal and numeric, and a length of -1 becomes max except for xml. Types without a
            // character length or precision therefore get no parenthesis.
            if (col.getLength() > 0 && !col.getTypeName().equalsIgnoreCase("text")) {
                // Examples: varchar with length 50 gives varchar(50); decimal with precision 10
                // and scale 2 gives decimal(10, 2); nvarchar(max) reports -1 and gives
                // nvarchar(max); int reports 0 and gets no parenthesis.
                ddl.append("(").append(col.getLength()).append(col.getTypeName().matches("decimal|numeric") ? ", " + col.getScale() : "").append(")");
            } else if (col.getLength() == -1 && !col.getTypeName().equalsIgnoreCase("xml")) {
                ddl.append("(max)");
            }
            
            // Seed and increment are written as read, e.g. IDENTITY(1, 1).
            if (col.isIdentity()) {
                ddl.append(" IDENTITY(").append(col.getSeedValue()).append(", ")
                        .append(col.getIncrementValue()).append(")");
            }
            
            if (!col.isNullable()) {
                ddl.append(" NOT NULL");
            }
            
            // The default is appended as stored in column_default, which SQL Server keeps wrapped
            // in parentheses, e.g. ((0)).
            if (StringUtils.isNotBlank(col.getValue())) {
                ddl.append(" DEFAULT ").append(col.getValue());
            }
            
            // A comma follows every column except the last, so the closing parenthesis does not
            // follow a trailing comma.
            if (i < columns.size() - 1) {
                ddl.append(",");
            }
            ddl.append("\n");
        }
        
        ddl.append(");");
        return ddl.toString();
    }

    private String getViewDDL(Connection conn, String schemaName, String viewName) {
        String sql = """
            SELECT m.definition
            FROM sys.views v
            INNER JOIN sys.schemas s ON v.schema_id = s.schema_id
            INNER JOIN sys.sql_modules m ON v.object_id = m.object_id
            WHERE s.name = ? AND v.name = ?
            """;

        // Returns the stored module text, i.e. the CREATE VIEW statement as it was written. If the
        // read fails, a SQL comment line is returned in its place.
        return DbUtil.queryForObject(conn, sql, List.of(schemaName, viewName), e -> {
            try {
                return e.getString("definition");
            } catch (SQLException ex) {
                log.error("Failed to read view definition", ex);
                return "-- Failed to retrieve view definition";
            }
        });
    }

    private String getFunctionDDL(Connection conn, String schemaName, String functionName) {
        // Matches only the FN, IF and TF function kinds, the ones whose body is kept in
        // sys.sql_modules.
        String sql = """
            SELECT m.definition
            FROM sys.objects o
            INNER JOIN sys.schemas s ON o.schema_id = s.schema_id
            INNER JOIN sys.sql_modules m ON o.object_id = m.object_id
            WHERE s.name = ? AND o.name = ? AND o.type IN ('FN', 'IF', 'TF')
            """;

        return DbUtil.queryForObject(conn, sql, List.of(schemaName, functionName), e -> {
            try {
                return e.getString("definition");
            } catch (SQLException ex) {
                log.error("Failed to read function definition", ex);
                return "-- Failed to retrieve function definition";
            }
        });
    }

    private String getProcedureDDL(Connection conn, String schemaName, String procedureName) {
        // sys.procedures holds procedures only, so a function sharing the same name in this schema
        // is never matched.
        String sql = """
            SELECT m.definition
            FROM sys.procedures p
            INNER JOIN sys.schemas s ON p.schema_id = s.schema_id
            INNER JOIN sys.sql_modules m ON p.object_id = m.object_id
            WHERE s.name = ? AND p.name = ?
            """;

        return DbUtil.queryForObject(conn, sql, List.of(schemaName, procedureName), e -> {
            try {
                return e.getString("definition");
            } catch (SQLException ex) {
                log.error("Failed to read procedure definition", ex);
                return "-- Failed to retrieve procedure definition";
            }
        });
    }

    private String getTriggerDDL(Connection conn, String schemaName, String triggerName) {
        // Only triggers defined on tables are found, and the schema is the parent table's schema.
        String sql = """
            SELECT m.definition
            FROM sys.triggers tr
            INNER JOIN sys.tables t ON tr.parent_id = t.object_id
            INNER JOIN sys.schemas s ON t.schema_id = s.schema_id
            INNER JOIN sys.sql_modules m ON tr.object_id = m.object_id
            WHERE s.name = ? AND tr.name = ?
            """;

        return DbUtil.queryForObject(conn, sql, List.of(schemaName, triggerName), e -> {
            try {
                return e.getString("definition");
            } catch (SQLException ex) {
                log.error("Failed to read trigger definition", ex);
                return "-- Failed to retrieve trigger definition";
            }
        });
    }

    @Override
    public Result<DbData> execute(String sessionId, SqlWrapper wrapper) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection connection = session.getConnection();
        if (connection == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }

        // The trimmed text is written back to the wrapper, so the statement that runs and the
        // history entry saved below hold the same string.
        var sql = wrapper.getSql().trim();
        wrapper.setSql(sql);
        
        log.info("SQL for execute: {}", sql);
        log.info("Params: {}", wrapper.getInParams());

        PreparedStatement pstmt = null;

        try {
            var now = System.currentTimeMillis();
            
            // Inserts ask for generated keys so the inserted row can be fetched afterwards.
            // FOR-clause queries use a forward-only cursor, and the rest a scroll-insensitive
            // read-only one.
            if (wrapper.isInsert()) {
                pstmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            } else if (wrapper.isForClause()) {
                pstmt = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY);
            } else {
                pstmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            }

            // Parameters are bound through the inherited processInParam with a 0-based index. If
            // any binding fails, the statement is closed and the error message is returned before
            // anything executes.
            for (int i = 0; i < wrapper.getInParams().size(); i++) {
                Object param = wrapper.getInParams().get(i);
                try {
                    processInParam(wrapper, i, connection, pstmt, param);
                } catch (Exception e) {
                    log.error("Failed to set parameter", e);
                    if (pstmt != null) {
                        pstmt.close();
                    }
                    return ResultGenerator.genFailedResult(e.getMessage());
                }
            }

            String executionId = wrapper.getExecutionId();
            // The statement is registered under the wrapper's execution id, the same id that
            // isCancelled checks while rows are read.
            registerStatement(executionId, pstmt);

            boolean execResult;
            // Inserts go through executeUpdate, so execResult is true only if the driver also
            // reports a result set. Otherwise the insert follows the update path below.
            if (wrapper.isInsert()) {
                pstmt.executeUpdate();
                execResult = pstmt.getResultSet() != null;
            } else {
                execResult = pstmt.execute();
            }
            pstmt.setFetchSize(50); // 设置获取大小为50行

            DbData data = new DbData();
            data.setResultSet(execResult);
            // JDBC reports -1 here when the statement produced a result set.
            data.setUpdateCount(pstmt.getUpdateCount()); // 设置更新条数

            Table defaultTable = wrapper.getDefaultTable();

            if (execResult) {
                var rss = pstmt.getResultSet();
                registerResultSet(executionId, rss);
                // JDBC columns are 1-based, while the DbData column index is stored 0-based.
                var meta = rss.getMetaData();
                int columnCount = meta.getColumnCount();
                // 处理列头
                for (int i = 1; i <= columnCount; i++) {
                    DbData.Column col = new DbData.Column();
                    col.setTableName(meta.getTableName(i));
                    col.setName(meta.getColumnName(i));
                    col.setIndex(i - 1);
                    col.setLabel(meta.getColumnLabel(i));
                    col.setTypeName(meta.getColumnTypeName(i));
                    col.setType(meta.getColumnType(i));
                    col.setLength(meta.getPrecision(i));
                    col.setScale(meta.getScale(i));
                    data.addColumn(col);
                }

                // A plain single-table SELECT without a FOR clause gets an extra ROWID column from
                // getVirtualRowId, but only when every column it refers to is in the result.
                // Example: a table keyed by id gets the extra column for SELECT id, name, but not
                // for SELECT name.
                if (wrapper.isSimpleSelect() && defaultTable != null && !wrapper.isForClause()) {
                    String tableName = defaultTable.getName();
                    String schemaName = defaultTable.getSchemaName() != null ? defaultTable.getSchemaName() : null;
                    var columnNames = data.getColumns().stream().map(DbData.Column::getName).collect(Collectors.toCollection(HashSet::new));
                    var rowIdList = getVirtualRowId(connection, schemaName, tableName);
                    if (rowIdList != null && columnNames.containsAll(rowIdList.getRefColumnNames())) {
                        data.addColumn(rowIdList);
                    }
                }

                // Rows are read until the page is full or a cancel is seen. The cursor is left on
                // the last row read, so loadMoreData continues from the next one.
                while (rss.next()) {
                    // Check if execution has been cancelled
                    if (isCancelled(executionId)) {
                        data.setPause(true);
                        log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                        break;
                    }
                    
                    DbData.Row row = new DbData.Row();
                    for (int i = 1; i <= columnCount; i++) {
                        // processData receives a callback, so SQL Server specific types are read
                        // by processSelfData with the type name and column index it passes in.
                        processData(meta, i, rss, session, row, (typeName, idx) -> {
                            processSelfData(typeName, idx, rss, row, meta);
                        });
                    }
                    data.addRow(row);
                    if (data.getRows().size() >= DbData.SIZE_PER_PAGE) { // 每次只获取50行
                        break;
                    }
                }

                // The result set is closed when the cursor has passed the end, or when the page is
                // empty without a cancel. Otherwise it stays open in the session under a new rsId.
                // A result of exactly one full page leaves the cursor on the last row rather than
                // after it, so it gets an rsId, and the next loadMoreData returns no rows and
                // closes it.
                if (rss.isAfterLast() || (data.getRows().isEmpty() && !isCancelled(executionId))) {
                    rss.close();
                    pstmt.close();
                    data.setRsId(null); // 没有更多数据
                } else {
                    String rsId = UUIDUtil.randomString();
                    session.addResultSet(rsId, rss); // 存储ResultSet
                    data.setRsId(rsId);
                }
            } else {
                // update statement
                data.setUpdateCount(pstmt.getUpdateCount());
                // Update counts mark the transaction as open. The autocommit rule below may clear
                // this flag again.
                data.setUncommitted(true);
                
                // Try to get generated keys for INSERT statements
                if (wrapper.isInsert() && defaultTable != null) {
                    var generatedKeys = pstmt.getGeneratedKeys();
                    if (generatedKeys.next()) {
                        // The prefix is the quoted schema plus a dot, or empty when the table name
                        // has no schema.
                        final String prefix = defaultTable.getSchemaName() != null ? getSessionAdapter(sessionId).regularize(defaultTable.getSchemaName(), true) + "." : "";
                        // Look up the primary key to fetch the inserted row
                        var dbMeta = connection.getMetaData();
                        // A null catalog argument makes getPrimaryKeys ignore the catalog and
                        // match on schema and table only.
                        var pkResult = dbMeta.getPrimaryKeys(null, defaultTable.getSchemaName(), defaultTable.getName());
                        if (pkResult.next()) {
                            String pkColumn = pkResult.getString("COLUMN_NAME");
                            try (var fetchPstmt = connection.prepareStatement(
                                    "SELECT TOP 1 * FROM %s%s WHERE %s = ?\n".formatted(prefix, getSessionAdapter(sessionId).regularize(defaultTable.getName(), true), getSessionAdapter(sessionId).regularize(pkColumn, true)))) {
                                // Set the actual generated ID value, not NULL
                                fetchPstmt.setObject(1, generatedKeys.getObject(1));
                                var rs = fetchPstmt.executeQuery();
                                // process data
                                var meta = rs.getMetaData();
                                int columnCount = meta.getColumnCount();

                                // Process Columns
                                for (int i = 1; i <= columnCount; i++) {
                                    DbData.Column column = new DbData.Column();
                                    column.setTableName(meta.getTableName(i));
                                    column.setName(meta.getColumnName(i));
                                    column.setLabel(meta.getColumnLabel(i));
                                    column.setTypeName(meta.getColumnTypeName(i));
                                    column.setType(meta.getColumnType(i));
                                    column.setLength(meta.getPrecision(i));
                                    column.setScale(meta.getScale(i));
                                    data.addColumn(column);
                                }

                                // The virtual ROWID column takes the primary key constraint name
                                // as its name and lists the key column it refers to.
                                DbData.Column virtualRowId = new DbData.Column();
                                virtualRowId.setTableName(pkResult.getString("TABLE_NAME"));
                                virtualRowId.setName(pkResult.getString("PK_NAME"));
                                virtualRowId.setLabel("ROWID");
                                virtualRowId.setType(Types.ROWID);
                                virtualRowId.setTypeName("ROWID");
                                virtualRowId.getRefColumnNames().add(pkColumn);
                                data.addColumn(virtualRowId);

                                // Process Rows
                                while (rs.next()) {
                                    DbData.Row row = new DbData.Row();
                                    for (int i = 1; i <= columnCount; i++) {
                                        processData(meta, i, rs, session, row, (typeName, idx) -> {
                                            processSelfData(typeName, idx, rs, row, meta);
                                        });
                                    }
                                    data.addRow(row);
                                }
                                rs.close();
                            }
                        }
                        pkResult.close();
                    
                    }
                    generatedKeys.close();
                }
                // In the update path no result set outlives the statement, so it is closed here
                // and nothing is stored in the session.
                pstmt.close();
            }

            // Commit the transaction when autocommit is enabled
            if (wrapper.isAutoCommit() && (data.getUpdateCount() > 0 || !wrapper.isDML())) {
                connection.commit();
                data.setUncommitted(false);
            }

            var end = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", end - now);
            data.setDuration(end - now);
            
            // Save history after execution
            if (wrapper.isRemember()) {
                // History stores the database identifier, the SQL, the start time and the
                // duration, and only when the wrapper asks for it.
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, now, data.getDuration());
            }
            return ResultGenerator.genOkResult(data);

        } catch (SQLException e) {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException ex) {
                    log.error("Failed to close statement", ex);
                }
            }
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage(), e);
            DbData data = new DbData();
            data.setSqlState(e.getSQLState());
            data.setErrorCode(e.getErrorCode());
            return ResultGenerator.genFailedResult(e.getMessage(), data);
        } catch (IOException e) {
            log.error("Failed to process input stream", e);
            return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Reads one column for SQL Server specific types and caps large values at 1024 characters or
     * bytes, so a page stays small. Example: a 5000-character nvarchar(max) value becomes its
     * first 1024 characters plus "... (truncated)". Any read error puts error text in the cell
     * instead, so the row keeps one value per column.
     */
    private void processSelfData(String typeName, int index, ResultSet resultSet, DbData.Row row, ResultSetMetaData meta) {
        try {
            switch (typeName.toLowerCase()) {
                // Character types with a length of 8000 or less are read whole. Only max types,
                // which the driver reports as -1, Integer.MAX_VALUE or above 8000, are capped.
                case "nvarchar", "varchar", "char", "nchar":
                    int precision = meta.getPrecision(index);
                    if (precision == Integer.MAX_VALUE || precision == -1 || precision > 8000) {
                        // This is a MAX type column (varchar(max), nvarchar(max), etc.)
                        String value = resultSet.getString(index);
                        if (value != null && value.length() > 1024) {
                            row.add(value.substring(0, 1024) + "... (truncated)");
                        } else {
                            row.add(value);
                        }
                    } else {
                        row.add(resultSet.getString(index));
                    }
                    break;
                case "text", "ntext":
                    // TEXT/NTEXT types - these need MAX handling (deprecated but still used)
                    String textValue = resultSet.getString(index);
                    if (textValue != null && textValue.length() > 1024) {
                        row.add(textValue.substring(0, 1024) + "... (truncated)");
                    } else {
                        row.add(textValue);
                    }
                    break;
                    
                // A max binary value over 1024 bytes is replaced by a summary string giving its
                // length, e.g. 4096 bytes becomes "[BINARY DATA - 4096 bytes, showing first
                // 1024]". Smaller values and fixed-length binaries are returned as raw bytes.
                case "varbinary", "binary":
                    int precisionB = meta.getPrecision(index);
                    if (precisionB == Integer.MAX_VALUE || precisionB == -1 || precisionB > 8000) {
                        // This is a varbinary(max) column
                        byte[] binaryValue = resultSet.getBytes(index);
                        if (binaryValue != null && binaryValue.length > 1024) {
                            byte[] truncated = new byte[1024];
                            System.arraycopy(binaryValue, 0, truncated, 0, 1024);
                            row.add("[BINARY DATA - " + binaryValue.length + " bytes, showing first 1024]");
                        } else {
                            row.add(binaryValue);
                        }
                    } else {
                        // Regular fixed-length binary data
                        row.add(resultSet.getBytes(index));
                    }
                    break;
                    
                case "image":
                    // IMAGE type - large binary data, summarized like MAX binary (deprecated but still used)
                    byte[] imageValue = resultSet.getBytes(index);
                    if (imageValue != null && imageValue.length > 1024) {
                        row.add("[IMAGE DATA - " + imageValue.length + " bytes, showing first 1024]");
                    } else {
                        row.add(imageValue);
                    }
                    break;
                    
                case "xml":
                    // XML type - could potentially be large with lots of nested content
                    String xmlValue = resultSet.getString(index);
                    if (xmlValue != null && xmlValue.length() > 1024) {
                        row.add(xmlValue.substring(0, 1024) + "... (XML truncated)");
                    } else {
                        row.add(xmlValue);
                    }
                    break;
                    
                case "uniqueidentifier":
                    // Handle UNIQUEIDENTIFIER/GUID properly
                    String guidValue = resultSet.getString(index);
                    row.add(guidValue);
                    break;
                    
                // The driver object's toString is used, which keeps fractional seconds and, for
                // datetimeoffset, the offset in the displayed text.
                case "datetime2":
                case "datetimeoffset":
                    // Handle DATETIME2 and DATETIMEOFFSET with 7-digit precision
                    Object dateValue = resultSet.getObject(index);
                    row.add(dateValue != null ? dateValue.toString() : null);
                    break;
                    
                // The eight bytes are shown as upper-case hex, e.g. bytes 00 00 00 00 00 00 07 D1
                // give 0x00000000000007D1.
                case "timestamp", "rowversion":
                    // TIMESTAMP/ROWVERSION is same as BINARY(8) but used for versioning
                    byte[] tsValue = resultSet.getBytes(index);
                    if (tsValue != null) {
                        // Convert to hex string for better display
                        StringBuilder hexString = new StringBuilder("0x");
                        for (byte b : tsValue) {
                            hexString.append(String.format("%02X", b));
                        }
                        row.add(hexString.toString());
                    } else {
                        row.add(null);
                    }
                    break;
                    
                // Spatial values are shown through the driver object's toString, wrapped in
                // brackets with the upper-cased type name. Text over 1024 characters is reduced to
                // its length.
                case "geography", "geometry":
                    // Spatial types - can be very large depending on the geometry
                    Object spatialValue = resultSet.getObject(index);
                    if (spatialValue != null) {
                        String wktValue = spatialValue.toString();
                        if (wktValue.length() > 1024) {
                            row.add("[" + typeName.toUpperCase() + " - " + wktValue.length() + " chars, truncated]");
                        } else {
                            row.add("[" + typeName.toUpperCase() + ": " + wktValue + "]");
                        }
                    } else {
                        row.add(null);
                    }
                    break;
                    
                default:
                    // For all other standard types, use getObject to preserve type information
                    row.add(resultSet.getObject(index));
                    break;
            }
        } catch (SQLException e) {
            log.error("Failed to process column data for type: {}", typeName, e);
            try {
                row.add("[Error reading data: " + e.getMessage() + "]");
            } catch (Exception ex) {
                log.error("Failed to add error message to row", ex);
            }
        }
    }

    @Override
    public Result<DbData> executeBatch(String sessionId, SqlWrapper wrapper, List<List<Object>> param) {
        DbData data = null;
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection connection = session.getConnection();
        String executionId = wrapper.getExecutionId();
        // try-with-resources closes the statement on every path, including the early return after
        // a failed binding.
        try (PreparedStatement stmt = connection.prepareStatement(wrapper.getSql())) {
            registerStatement(executionId, stmt);
            for (List<Object> objects : param) {
                for (int i = 0; i < objects.size(); i++) {
                    try {
                        processInParam(wrapper, i, connection, stmt, objects.get(i));
                    } catch (Exception e) {
                        log.error("Failed to set parameter", e);
                        return ResultGenerator.genFailedResult(e.getMessage());
                    }
                }
                stmt.addBatch();
            }
            var arr = stmt.executeBatch();

            var updateCount = Arrays.stream(arr).sum();
            data = new DbData();
            data.setUpdateCount(updateCount);

            // Commit the transaction if autocommit is enabled
            if (wrapper.isAutoCommit() && (data.getUpdateCount() > 0 || !wrapper.isDML())) {
                connection.commit();
                data.setUncommitted(false);
            } else {
                data.setUncommitted(true);
            }

            // The statement is unregistered once the batch is done, so it is no longer listed for
            // cancellation.
            unregisterStatement(executionId);
        } catch (SQLException e) {
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage());
            data = new DbData();
            data.setSqlState(e.getSQLState());
            data.setErrorCode(e.getErrorCode());
            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(e.getMessage(), data);
        }
        return ResultGenerator.genOkResult(data);
    }

    @Override
    public Result<DbData> loadMoreData(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        ResultSet rss = session.getResultSet(rsId);
        if (rss == null) {
            return ResultGenerator.genFailedResult("ResultSet not found");
        }

        String executionId = session.getExecutionId(rsId);
        registerResultSet(executionId, rss);

        DbData data = new DbData();
        try {
            var now = System.currentTimeMillis();
            var meta = rss.getMetaData();
            // Column headers are rebuilt for every page, so each response is self-contained.
            int columnCount = meta.getColumnCount();
            // 处理列头
            for (int i = 1; i <= columnCount; i++) {
                DbData.Column col = new DbData.Column();
                col.setTableName(meta.getTableName(i));
                col.setName(meta.getColumnName(i));
                col.setIndex(i - 1);
                col.setLabel(meta.getColumnLabel(i));
                col.setTypeName(meta.getColumnTypeName(i));
                col.setType(meta.getColumnType(i));
                col.setLength(meta.getPrecision(i));
                col.setScale(meta.getScale(i));
                data.addColumn(col);
            }
            while (rss.next()) {
                // Check if execution has been cancelled
                if (isCancelled(executionId)) {
                    data.setPause(true);
                    log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                    break;
                }
                
                DbData.Row row = new DbData.Row();
                for (int i = 1; i <= columnCount; i++) {
                    processData(meta, i, rss, session, row, (typeName, idx) -> {
                        processSelfData(typeName, idx, rss, row, meta);
                    });
                }
                data.addRow(row);
                if (data.getRows().size() >= DbData.SIZE_PER_PAGE) { // 每次只获取50行
                    break;
                }
            }

            // Only a cursor past its last row ends the result set: it is removed from the session
            // and its statement is closed, which closes the result set too. A cancelled page keeps
            // the rsId.
            if (rss.isAfterLast()) {
                data.setRsId(null); // 没有更多数据
                session.removeResultSet(rsId).getStatement().close(); // 移除ResultSet
                unregisterResultSet(executionId);
            } else {
                data.setRsId(rsId);
            }

            var end = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", end - now);
            data.setDuration(end - now);
            return ResultGenerator.genOkResult(data);
        } catch (SQLException e) {
            log.error("Failed to load more data", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        } catch (IOException e) {
            log.error("Failed to process input stream", e);
            return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String streamId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        InputStream is = session.getStream(streamId);

        if (is == null) {
            return ResultGenerator.genFailedResult(tr("InvalidBlob"));
        }

        try {
            is.reset();
        } catch (IOException e) {
            log.error("Failed to reset input stream", e);
            return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }

        return ResultGenerator.genOkResult(is);
    }

    @Override
    public Result<Void> commit(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = session.getConnection();
        try {
            conn.commit();
        } catch (SQLException e) {
            log.error("Failed to commit", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
        return ResultGenerator.genOkResult();
    }

    @Override
    public Result<Void> rollback(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection conn = session.getConnection();
        try {
            conn.rollback();
        } catch (SQLException e) {
            log.error("Failed to rollback", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
        return ResultGenerator.genOkResult();
    }

    @Override
    public Result<Void> closeResultSet(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        
        ResultSet rs = session.removeResultSet(rsId);
        if (rs != null) {
            try {
                rs.getStatement().close();
            } catch (SQLException e) {
                log.error("Failed to close ResultSet", e);
                return ResultGenerator.genFailedResult(e.getMessage());
            }
        }
        return ResultGenerator.genOkResult();
    }

    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper wrapper) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        ExplainData data = new ExplainData();
        try (var stmt = conn.createStatement()) {
            // Enable SHOWPLAN_ALL for detailed execution plan information
            stmt.execute("SET SHOWPLAN_ALL ON");
            try (var rs = stmt.executeQuery(wrapper.getSql())) {
                // depth is a running counter of plan rows in output order (0, 1, 2, ...), not the
                // operator's nesting level. A row whose read fails does not advance it.
                int depth = 0;
                while (rs.next()) {
                    ExplainData.MsSQLDetail detail = new ExplainData.MsSQLDetail();
                    try {
                        detail.setStmtId(rs.getInt("StmtId"));
                        detail.setNodeId(rs.getInt("NodeId"));
                        detail.setPhysicalOp(rs.getString("PhysicalOp"));
                        detail.setLogicalOp(rs.getString("LogicalOp"));
                        detail.setArgument(rs.getString("Argument"));
                        detail.setDefinedValues(rs.getString("DefinedValues"));
                        detail.setEstimateRows(rs.getLong("EstimateRows"));
                        detail.setEstimateIO(rs.getDouble("EstimateIO"));
                        detail.setEstimateCPU(rs.getDouble("EstimateCPU"));
                        detail.setAvgRowSize(rs.getDouble("AvgRowSize"));
                        detail.setTotalSubtreeCost(rs.getDouble("TotalSubtreeCost"));
                        detail.setOutputList(rs.getString("OutputList"));
                        detail.setWarnings(rs.getString("Warnings"));
                        detail.setType(rs.getString("Type"));
                        detail.setParallel(rs.getBoolean("Parallel"));
                        detail.setEstimateExecutions(rs.getDouble("EstimateExecutions"));
                        detail.setDepth(depth++);
                        data.addMsSQLDetail(detail);
                    } catch (SQLException e) {
                        log.warn("Failed to read some execution plan fields", e);
                        // Continue with the next plan row
                    }
                }
            }
            // Disable SHOWPLAN_ALL and enable SHOWPLAN_TEXT for plain text plan
            stmt.execute("SET SHOWPLAN_ALL OFF");
            stmt.execute("SET SHOWPLAN_TEXT ON");
            // Only the first column of each text plan row is kept, and blank lines are dropped.
            try (var rs = stmt.executeQuery(wrapper.getSql())) {
                StringBuilder plainText = new StringBuilder();
                while (rs.next()) {
                    String line = rs.getString(1);
                    if (line != null && !line.trim().isEmpty()) {
                        plainText.append(line).append("\n");
                    }
                }
                data.setPlainText(plainText.toString());

            }
            // Reset to default
            stmt.execute("SET SHOWPLAN_TEXT OFF");

        } catch (SQLException e) {
            // Both settings are switched off on a fresh statement. Otherwise the session
            // connection would stay in showplan mode, and later statements would return plans
            // instead of running.
            try (var reset = conn.createStatement()) {
                reset.execute("SET SHOWPLAN_ALL OFF");
                reset.execute("SET SHOWPLAN_TEXT OFF");
            } catch (SQLException ex) {
                log.warn("Failed to reset showplan settings", ex);
            }
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage());
            data.setSqlState(e.getSQLState());
            data.setErrorCode(e.getErrorCode());
            return ResultGenerator.genFailedResult(e.getMessage());
        }
        return ResultGenerator.genOkResult(data);
    }

    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean expanded) {
        // The expanded view filters with the inherited cacheTypes; the collapsed view uses
        // rootTypes.
        return getObjectList(sessionId, schemaName, expanded ? cacheTypes : rootTypes);
    }

    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        var columns = getColumns(sessionId, conn, schemaName, tableName);
        return ResultGenerator.genOkResult(columns);
    }
}
