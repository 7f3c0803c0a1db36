/*
 * Serves a PostgreSQL database over JDBC to a client that works through session ids. connect opens
 * a connection with auto-commit off and stores a Session under a random id in sessionMap. Every
 * later call finds that session, and getConnection reopens the connection from the stored DbCfg if
 * it was closed. Catalog methods query pg_catalog and information_schema to list objects, describe
 * tables, views, indexes, constraints, partitions and types, and build DDL text. execute,
 * executeBatch and loadMoreData run user SQL under savepoints, hand rows back one page at a time,
 * and keep unfinished result sets in the session; the session's dirty flag decides whether a
 * finished read may commit. Column values such as arrays, structs, money and EWKB geography are
 * turned into plain values or nested DbData tables before they are returned.
 */
package com.evdero.web.controller;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.DbTablespace;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.dto.oracle.DbType;
import com.evdero.common.enums.LostTypes;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.IndexComparator;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;
import com.evdero.web.dialects.PgAdapter;
import com.evdero.web.utils.DbUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;

@Slf4j
public class PgWorker extends AbstractWorker {
    /**
     * Root object type names as the client sees them: each PgAdapter root type enum name with
     * underscores changed to spaces, so MATERIALIZED_VIEW becomes "MATERIALIZED VIEW".
     * getObjectsFast passes this list to getObjectList for non-recursive loads, and getObjectList
     * turns the spaces back into underscores before it matches them against the query's type
     * names.
     */
    private final List<String> rootTypes;

    /**
     * The superclass receives a factory for PgAdapter instances. getSessionAdapter later supplies
     * the adapter used here for identifier quoting, constraint keyword lookup and the newer table
     * DDL path.
     */
    public PgWorker(Memo memo) {
        super(memo, PgAdapter::new);
        // A separate PgAdapter is built only to read its root types. Stream.toList gives an
        // unmodifiable list, so this field cannot be changed after construction.
        rootTypes = Stream.of(new PgAdapter().getRootTypes()).map(Enum::name)
                .map(s -> s.replace("_", " ")).toList();
    }

    /**
     * Opens a new JDBC connection, registers it as a session and returns the new session id. A
     * driver failure returns its message as a failed result, and no session is stored.
     */
    @Override
    public Result<String> connect(DbCfg dbCfg) {
        Properties properties = new Properties();
        properties.setProperty("user", dbCfg.getDbUser());
        properties.setProperty("password", dbCfg.getDbPwd());
        properties.setProperty("ApplicationName", "SQLife");
        properties.setProperty("jaasApplicationName", "SQLife");
        // dbOpt maps option groups to key/value maps, and every group is flattened into one
        // Properties. Null or blank values are skipped so that they do not override driver
        // defaults with empty strings. If two groups share a key, the group iterated last wins, so
        // the map's iteration order decides.
        dbCfg.getDbOpt().values().forEach(ext -> ext.forEach((k, v) -> {
            if (v == null || v.toString().isBlank()) {
                return;
            }
            properties.setProperty(k, v.toString());
        }));
        String url = "jdbc:postgresql://" + dbCfg.getDbHost() + ':' + dbCfg.getDbPort() + "/" + dbCfg.getDbSid();
        try {
            Connection connection = DriverManager.getConnection(url, properties);
            if (connection != null) {
                // Auto-commit is turned off so that every statement joins an open transaction. The
                // savepoints in execute, the dirty-flag logic and the explicit commit and rollback
                // methods all depend on this.
                connection.setAutoCommit(false);
                // The returned id is the only handle the client gets. Every other public method
                // takes it and looks it up in sessionMap.
                String sessionId = UUIDUtil.randomString();
                sessionMap.put(sessionId, createSession(sessionId, connection, dbCfg));
                return ResultGenerator.genOkResult(sessionId);
            } else {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
            }
        } catch (SQLException e) {
            log.error("Failed to connect to database", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Changes search_path for the session's connection through set_config with is_local false, so
     * the setting outlives the current transaction. The schema is bound as a parameter rather than
     * spliced into the SQL. The connection is read directly from the session, so a closed
     * connection is not reopened here and the call fails instead.
     */
    @Override
    public Result<Void> setDefaultSchema(String sessionId, String schema) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection connection = session.getConnection();
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String sql = "select set_config('search_path', ?, false)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, schema);
            statement.execute();
        } catch (SQLException e) {
            log.error("Failed to set default schema", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SetDefaultSchemaFailed")
                                                   + ": " + e.getMessage());
        }
        return ResultGenerator.genOkResult();
    }

    /**
     * Returns a usable connection for a session id, or null when the session is unknown or a
     * reconnect fails. Every caller maps null to a SessionInvalid result. A closed or missing
     * connection is rebuilt from the DbCfg kept in the session, and the new connection is stored
     * back on it.
     */
    @Override
    protected Connection getConnection(String sessionId) {
        Session session = sessionMap.get(sessionId);
        // A missing session is removed again, which leaves the map unchanged. Returning null here
        // is what lets callers report SessionInvalid without a separate check.
        if (session == null) {
            sessionMap.remove(sessionId);
            return null;
        }
        Connection connection = session.getConnection();
        try {
            // The reconnect rebuilds the properties the same way connect does, but it sets only
            // ApplicationName and leaves jaasApplicationName unset.
            if (connection == null || connection.isClosed()) {
                DbCfg dbCfg = session.getDbCfg();
                Properties properties = new Properties();
                properties.setProperty("user", dbCfg.getDbUser());
                properties.setProperty("password", dbCfg.getDbPwd());
                properties.setProperty("ApplicationName", "SQLife");
                dbCfg.getDbOpt().values().forEach(ext -> ext.forEach((k, v) -> {
                    // As in connect, blank option values are skipped on reconnect.
                    if (v == null || v.toString().isBlank()) {
                        return;
                    }
                    properties.setProperty(k, v.toString());
                }));
                String url = "jdbc:postgresql://" + dbCfg.getDbHost() + ':' + dbCfg.getDbPort() + "/" + dbCfg.getDbSid();
                connection = DriverManager.getConnection(url, properties);
                if (connection != null) {
                    connection.setAutoCommit(false);
                    // Storing the new connection on the session means later calls reuse it instead
                    // of reconnecting each time. Auto-commit is turned off again because a fresh
                    // connection starts with it on.
                    session.setConnection(connection);
                    return connection;
                } else {
                    return null;
                }
            } else {
                return connection;
            }
        } catch (SQLException e) {
            // Any SQLException during isClosed or reconnect is logged and turned into null, which
            // callers report as an invalid session.
            log.error("Failed to reconnect to database", e);
            return null;
        }
    }

    /**
     * Lists every namespace in the database, system schemas included, because the query has no
     * filter. The oid is read as a string for the schema id.
     */
    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String sql = "select oid, nspname from pg_namespace";
        return ResultGenerator.genOkResult(DbUtil.queryForList(connection, sql, resultSet -> {
            DBSchema schema = new DBSchema();
            try {
                schema.setSchemaId(resultSet.getString("oid"));
                schema.setSchemaName(resultSet.getString("nspname"));
            } catch (SQLException e) {
                log.error("Failed to get schema name", e);
            }
            return schema;
        }));
    }

    /**
     * Builds one UNION ALL query over relations, functions, triggers, constraints, tablespaces and
     * extensions, with optional schema and type filters, and maps each row to a DbObject.
     * Placeholders are appended together with their values in params, so the binding order follows
     * the text of the SQL. A failed query is logged, and whatever was collected is still returned
     * as a success.
     */
    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schema, List<String> types) {
        // Callers name types with spaces ("MATERIALIZED VIEW"); the query emits the enum names.
        types = types.stream().map(s -> s.replace(" ", "_")).toList();
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // Every "?" appended below has its value appended here in the same order. If a clause is
        // moved between branches without its params.add call, values shift onto the wrong
        // placeholders.
        List<String> params = new ArrayList<>();
        // The relation branch maps relkind to a type name; 'r' and 'p' both count as TABLE. Status
        // is the index's validity for indexes and true for everything else. Primary-key indexes
        // and partition children are left out, so partitions only appear through getPartitions.
        String objectListSql = """
            select
                c.oid as object_id, c.relname as object_name, n.nspname as schema_name,
                obj_description(c.oid) as comment,
                case
                   when c.relkind = 'r' or c.relkind = 'p' then 'TABLE'
                   when c.relkind = 'v' then 'VIEW'
                   when c.relkind = 'm' then 'MATERIALIZED_VIEW'
                   when c.relkind = 'i' then 'INDEX'
                   when c.relkind = 'S' then 'SEQUENCE'
                   when c.relkind = 'c' then 'TYPE'
                   else 'OTHER'
                end as object_type,
                case
                   when c.relkind = 'i' then (select indisvalid from pg_index where indexrelid = c.oid)
                   else true
                end as status
            from pg_class c
                inner join pg_namespace n on c.relnamespace = n.oid
            where 1 = 1
                /* Exclude Primary Key Index */
                and not exists (select 1 from pg_index i where i.indexrelid = c.oid and i.indisprimary)
                and c.relispartition = false
            """;
        // A blank schema adds no filter, so objects from every schema are returned. The same rule
        // is repeated in the function, trigger and constraint branches.
        if (StringUtils.isNotBlank(schema)) {
            objectListSql += "    and n.nspname = ? ";
            params.add(schema);
        }
        if (!types.isEmpty()) {
            // One placeholder per requested type. For types [TABLE, VIEW] this gives "(?, ?)", and
            // both names are then added to params for this branch.
            String typeIn = types.stream().map(item -> "?")
                    .collect(Collectors.joining(", ", "(", ")"));
            objectListSql += """
                and case
                when c.relkind = 'r' or c.relkind = 'p' then 'TABLE'
                when c.relkind = 'v' then 'VIEW'
                when c.relkind = 'm' then 'MATERIALIZED_VIEW'
                when c.relkind = 'i' then 'INDEX'
                when c.relkind = 'S' then 'SEQUENCE'
                when c.relkind = 'c' then 'TYPE'
                else 'OTHER' end in %s
                """.formatted(typeIn);
            params.addAll(types);
        } else {
            // Without a type filter, only the six mapped relkinds pass, so rows typed OTHER never
            // come out of this branch.
            objectListSql += " and c.relkind in ('r', 'v', 'm', 'i', 'S', 'c')";
        }

        // The function branch reports prokind 'f' as FUNCTION and 'p' as PROCEDURE, and its status
        // is always true.
        objectListSql += """

            union all
            select
                p.oid as object_id, p.proname as object_name, n.nspname as schema_name,
                obj_description(p.oid) as comment,
                case
                   when p.prokind = 'f' then 'FUNCTION'
                   when p.prokind = 'p' then 'PROCEDURE'
                   else 'OTHER'
                end as object_type,
                true as status
            from pg_proc p
                inner join pg_namespace n ON p.pronamespace = n.oid
            where 1 = 1
            """;
        if (StringUtils.isNotBlank(schema)) {
            objectListSql += "    and n.nspname = ? ";
            params.add(schema);
        }
        if (!types.isEmpty()) {
            String typeIn = types.stream().map(item -> "?")
                    .collect(Collectors.joining(", ", "(", ")"));
            objectListSql += """
                and case
                   when p.prokind = 'f' then 'FUNCTION'
                   when p.prokind = 'p' then 'PROCEDURE'
                   else 'OTHER' end in %s
                """.formatted(typeIn);
            params.addAll(types);
        } else {
            // By default only functions and procedures are listed, so other prokind values are
            // excluded.
            objectListSql += " AND p.prokind in ('f', 'p')";
        }

        // Triggers are reported with the owning table's name in the comment column. getObjectList
        // and loadDDL later read that column as the trigger's table. Status is false only when
        // tgenabled is 'D'.
        objectListSql += """

            union all
            select
                t.oid as object_id, t.tgname as object_name, n.nspname as schema_name,
                c.relname as comment,
                'TRIGGER' as object_type,
                case t.tgenabled when 'D' then false else true end as status
            from pg_trigger t
                inner join pg_class c on t.tgrelid = c.oid
                inner join pg_namespace n on c.relnamespace = n.oid
            where 1 = 1
            """;
        if (StringUtils.isNotBlank(schema)) {
            objectListSql += "    and n.nspname = ? ";
            params.add(schema);
        }
        // With a type filter, the whole trigger branch is kept or dropped by testing the constant
        // 'TRIGGER' against the list. The same list of values is still bound once more for this
        // branch.
        if (!types.isEmpty()) {
            String typeIn = types.stream().map(item -> "?").collect(Collectors.joining(", ", "(", ")"));
            objectListSql += " and 'TRIGGER' in %s".formatted(typeIn);
            params.addAll(types);
        } else {
            // Without a type filter, only triggers on ordinary tables (relkind 'r') are listed.
            // This restriction is absent when a type filter is given.
            objectListSql += " and t.tgrelid in (select oid from pg_class where relkind = 'r')";
        }

        // Constraints also carry their table name in the comment column, and their status is
        // convalidated. For example, a NOT VALID foreign key shows as status false.
        objectListSql += """

            union all
            select
                c.oid as object_id, c.conname as object_name, n.nspname as schema_name,
                tbl.relname as comment,
                'CONSTRAINT' as object_type,
                c.convalidated as status
            from pg_constraint c
                inner join pg_namespace n on c.connamespace = n.oid
                inner join pg_class tbl ON c.conrelid = tbl.oid
            where 1 = 1
            """;
        if (StringUtils.isNotBlank(schema)) {
            objectListSql += "    and n.nspname = ? ";
            params.add(schema);
        }
        if (!types.isEmpty()) {
            String typeIn = types.stream().map(item -> "?").collect(Collectors.joining(", ", "(", ")"));
            objectListSql += " and 'CONSTRAINT' in %s".formatted(typeIn);
            params.addAll(types);
        } else {
            // By default only primary key, unique and foreign key constraints are listed.
            objectListSql += " and c.contype in ('p', 'u', 'f')";
        }

        // Tablespaces belong to the whole cluster, so no schema filter is added. They get object
        // id 0 and an empty schema name.
        objectListSql += """

            union all
            select
                0 as object_id, t.spcname as object_name, '' as schema_name,
                '' as comment,
                'TABLESPACE' as object_type,
                true as status
            from pg_tablespace t
            where 1 = 1
            """;
        if (!types.isEmpty()) {
            String typeIn = types.stream().map(item -> "?").collect(Collectors.joining(", ", "(", ")"));
            objectListSql += " and 'TABLESPACE' in %s".formatted(typeIn);
            params.addAll(types);
        }
        // Extensions come from pg_available_extensions, so extensions that are available but not
        // installed are listed too. Status is true only when an installed version exists.
        objectListSql += """

            union all
            select
                0 as object_id, e.name as object_name, '' as schema_name,
                e.comment as comment,
                'EXTENSION' as object_type,
                (installed_version IS NOT NULL) as status
            from pg_available_extensions e
            where 1 = 1
            """;
        if (!types.isEmpty()) {
            String typeIn = types.stream().map(item -> "?").collect(Collectors.joining(", ", "(", ")"));
            objectListSql += " and 'EXTENSION' in %s".formatted(typeIn);
            params.addAll(types);
        }

        List<DbObject> list = new ArrayList<>();
        // Parameters are bound as strings in the order they were collected; for a schema plus two
        // types that is eleven values.
        try (PreparedStatement ps = connection.prepareStatement(objectListSql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setString(i + 1, params.get(i));
            }
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    DbObject dbObject = new DbObject();
                    try {
                        // ObjectType.valueOf needs an enum constant with exactly the query's type
                        // name. Trigger rows are swapped for a DbTrigger so that the table name
                        // can be kept separately from the comment.
                        String objectTypeName = resultSet.getString("object_type");
                        ObjectType objectType = ObjectType.valueOf(objectTypeName.replace(" ", "_"));
                        if (objectType == ObjectType.TRIGGER) {
                            dbObject = new DbTrigger();
                            ((DbTrigger) dbObject).setName(resultSet.getString("object_name"));
                            ((DbTrigger) dbObject).setTableName(resultSet.getString("comment"));
                        }
                        dbObject.setObjectId(resultSet.getInt("object_id"));
                        dbObject.setObjectName(resultSet.getString("object_name"));
                        dbObject.setSchemaName(resultSet.getString("schema_name"));
                        dbObject.setComment(resultSet.getString("comment"));
                        dbObject.setObjectType(ObjectType.valueOf(resultSet.getString("object_type")));
                        // The boolean status comes from each branch's status expression: index
                        // validity, the trigger enabled flag, constraint validation or extension
                        // installation.
                        dbObject.setStatus(resultSet.getBoolean("status"));
                    } catch (SQLException e) {
                        log.error("Failed to get object data", e);
                    }
                    list.add(dbObject);
                }
            }
        } catch (SQLException e) {
            // A failed query is logged, and the method still returns a success result, carrying
            // whatever rows were read before the failure.
            log.error("Failed to query object list", e);
        }
        return ResultGenerator.genOkResult(list);
    }

    /**
     * Lists the objects of one schema that an export can recreate, then attaches each object's
     * dependencies from three sources. Views and materialized views get the tables their rewrite
     * rules depend on, functions and procedures get table names pulled from their source text by a
     * regex, and tables get the targets of their foreign keys. All three sources feed one map
     * keyed by "schema.name".
     */
    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schema) {
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // Exportable objects are tables, views, materialized views, standalone sequences,
        // functions and procedures in one schema. Sequences with an automatic or internal
        // dependency record are left out along with index and partition children.
        String objectListSql = """
            select
                c.oid as object_id, c.relname as object_name, n.nspname as schema_name,
                obj_description(c.oid) as comment,
                case
                   when c.relkind = 'r' or c.relkind = 'p' then 'TABLE'
                   when c.relkind = 'v' then 'VIEW'
                   when c.relkind = 'm' then 'MATERIALIZED_VIEW'
                   when c.relkind = 'S' then 'SEQUENCE'
                   else 'OTHER'
                end as object_type
            from pg_class c
                inner join pg_namespace n on c.relnamespace = n.oid
            where n.nspname = ?
                and c.relkind in ('r', 'v', 'm', 'S', 'p')
                and not exists (select 1 from pg_index i where i.indexrelid = c.oid and i.indisprimary)
                and c.relispartition = false
                -- Filter out sequences owned by serial or identity columns
                and not (
                    c.relkind = 'S'
                    and exists (
                       select 1
                          from pg_depend d
                          where d.classid = 'pg_class'::regclass
                            and d.objid = c.oid
                            and d.deptype in ('a', 'i')
                      )
                  )
            union all
            select
                p.oid as object_id, p.proname as object_name, n.nspname as schema_name,
                obj_description(p.oid) as comment,
                case
                   when p.prokind = 'f' then 'FUNCTION'
                   when p.prokind = 'p' then 'PROCEDURE'
                   else 'OTHER'
                end as object_type
            from pg_proc p
                inner join pg_namespace n on p.pronamespace = n.oid
            where n.nspname = ?
                and p.prokind in ('f', 'p')
                and p.prorettype <> 2276 -- Exclude trigger functions
                and p.proname not like 'pg_%'
                and p.proname not like 'sql_%'
            """;
        // The query has one placeholder per UNION branch, so the same schema is bound twice.
        List<Map<String, Object>> list = DbUtil.queryForList(connection, objectListSql, List.of(schema, schema), row -> {
            Map<String, Object> map = new HashMap<>();
            try {
                String objectTypeName = row.getString("object_type");
                ObjectType objectType = ObjectType.valueOf(objectTypeName.replace(" ", "_"));
                map.put("object_type", objectType);
                map.put("schema_name", row.getString("schema_name"));
                map.put("object_name", row.getString("object_name"));
                // The oid is read with getInt and stored as an Integer, which is what setObjectId
                // receives below.
                map.put("object_id", row.getInt("object_id"));
                map.put("comment", row.getString("comment"));
            } catch (SQLException e) {
                log.error("Failed to get exportable objects", e);
            }
            return map;
        });
        // A view's dependencies are found through its rewrite rule's pg_depend rows. The relkind
        // 'r' filter keeps only ordinary tables, which also drops the rule's dependency on its own
        // view. UNION rather than UNION ALL removes repeated view and table pairs.
        String viewDependencySql = """
            select
                v.viewname as object_name,
                n.nspname as schema_name,
                t_ns.nspname as dep_schema,
                t_cls.relname as dep_table
            from pg_views v
                inner join pg_namespace n on v.schemaname = n.nspname
                inner join pg_class v_cls on v.viewname = v_cls.relname and v_cls.relnamespace = n.oid
                inner join pg_rewrite rw on rw.ev_class = v_cls.oid
                inner join pg_depend d on d.objid = rw.oid
                inner join pg_class t_cls on d.refobjid = t_cls.oid
                inner join pg_namespace t_ns on t_cls.relnamespace = t_ns.oid
            where n.nspname = ?
                and t_cls.relkind = 'r'
            union
            select
                m.matviewname as object_name,
                n.nspname as schema_name,
                t_ns.nspname as dep_schema,
                t_cls.relname as dep_table
            from pg_matviews m
                inner join pg_namespace n on m.schemaname = n.nspname
                inner join pg_class m_cls on m.matviewname = m_cls.relname and m_cls.relnamespace = n.oid
                inner join pg_rewrite rw on rw.ev_class = m_cls.oid
                inner join pg_depend d on d.objid = rw.oid
                inner join pg_class t_cls on d.refobjid = t_cls.oid
                inner join pg_namespace t_ns on t_cls.relnamespace = t_ns.oid
            where n.nspname = ?
                and t_cls.relkind = 'r'
            """;
        List<Map<String, Object>> viewDeps = DbUtil.queryForList(connection, viewDependencySql, List.of(schema, schema), resultSet -> {
                    Map<String, Object> map = new HashMap<>();
                    try {
                        map.put("object_name", resultSet.getString("object_name"));
                        map.put("schema_name", resultSet.getString("schema_name"));
                        map.put("dep_schema", resultSet.getString("dep_schema"));
                        map.put("dep_table", resultSet.getString("dep_table"));
                    } catch (SQLException e) {
                        log.error("Failed to get view dependencies", e);
                    }
                    return map;
                });
        // Keys are "schema.object", for example "public.order_summary". Each entry collects
        // DbObject dependencies typed TABLE, and several sources may add to the same key.
        Map<String, List<DbObject>> dependenciesMap = new HashMap<>();
        for (Map<String, Object> dep : viewDeps) {
            String key = dep.get("schema_name") + "." + dep.get("object_name");
            DbObject dependency = new DbObject();
            dependency.setSchemaName((String) dep.get("dep_schema"));
            dependency.setObjectName((String) dep.get("dep_table"));
            dependency.setObjectType(ObjectType.TABLE);
            dependenciesMap.computeIfAbsent(key, k -> new ArrayList<>()).add(dependency);
        }

        // Function/Procedure Dependencies (Regex Parse)
        String procSrcSql = """
            select
                p.proname as object_name,
                n.nspname as schema_name,
                p.prosrc
            from pg_proc p
                inner join pg_namespace n on p.pronamespace = n.oid
            where n.nspname = ?
                and p.prokind in ('f', 'p')
                and p.prorettype <> 2276
                and p.proname not like 'pg_%'
                and p.proname not like 'sql_%'
            """;
        // Function sources are read with the same filters as the export list, so every source
        // parsed here belongs to a listed function or procedure. Overloaded functions share one
        // key because the key uses the name only.
        List<Map<String, Object>> procs = DbUtil.queryForList(connection, procSrcSql, List.of(schema), resultSet -> {
                    Map<String, Object> map = new HashMap<>();
                    try {
                        map.put("object_name", resultSet.getString("object_name"));
                        map.put("schema_name", resultSet.getString("schema_name"));
                        map.put("prosrc", resultSet.getString("prosrc"));
                    } catch (SQLException e) {
                        log.error("Failed to get function/procedure source", e);
                    }
                    return map;
                });
        // A null prosrc is skipped. Any other source text is scanned in full, including comments
        // and string literals, so a word after "from" inside a comment is also picked up.
        for (Map<String, Object> proc : procs) {
            String key = proc.get("schema_name") + "." + proc.get("object_name");
            String src = (String) proc.get("prosrc");
            if (src != null) {
                // Regex to find table usage after FROM or JOIN
                // This is a heuristic approach
                Set<String> matchedTables = new HashSet<>();
                // Group 2 takes the run of letters, digits, underscores and dots after FROM or
                // JOIN. For "select * from sales.orders o join items i" the matches are
                // "sales.orders" and "items". A quoted or parenthesised name right after the
                // keyword does not match.
                String regex = "(?i)(from|join)\\s+([a-zA-Z0-9_\\.]+)";
                java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regex);
                java.util.regex.Matcher matcher = pattern.matcher(src);
                while (matcher.find()) {
                    String tableName = matcher.group(2);
                    // Handle schema.table or table
                    if (tableName.contains(".")) {
                        // Only names with exactly one dot become schema-qualified dependencies. A
                        // name with three parts, such as "db.sales.orders", is ignored.
                        String[] parts = tableName.split("\\.");
                        if (parts.length == 2) {
                            DbObject dependency = new DbObject();
                            dependency.setSchemaName(parts[0]);
                            dependency.setObjectName(parts[1]);
                            dependency.setObjectType(ObjectType.TABLE);
                            dependenciesMap.computeIfAbsent(key, k -> new ArrayList<>()).add(dependency);
                        }
                    } else {
                        // An unqualified name gets no schema here. The filter below keeps it only
                        // if some exported object has that name, and then gives it the dependent's
                        // schema.
                        DbObject dependency = new DbObject();
                        dependency.setObjectName(tableName);
                        dependency.setObjectType(ObjectType.TABLE);
                        dependenciesMap.computeIfAbsent(key, k -> new ArrayList<>()).add(dependency);
                    }
                }
            }
        }

        // Table Dependencies (Foreign Keys)
        String fkSql = """
            select
                tc.table_schema, tc.table_name,
                ccu.table_schema as foreign_schema,
                ccu.table_name as foreign_table
            from information_schema.table_constraints tc
                join information_schema.constraint_column_usage ccu
                    on tc.constraint_name = ccu.constraint_name
                    and tc.constraint_schema = ccu.constraint_schema
            where tc.constraint_type = 'FOREIGN KEY'
                and tc.table_schema = ?
            """;
        // Each foreign key row adds the referenced table to the referencing table's list. A
        // self-referencing key puts the table in its own dependency list.
        List<Map<String, Object>> fks = DbUtil.queryForList(connection, fkSql, List.of(schema), resultSet -> {
            Map<String, Object> map = new HashMap<>();
            try {
                map.put("table_schema", resultSet.getString("table_schema"));
                map.put("table_name", resultSet.getString("table_name"));
                map.put("foreign_schema", resultSet.getString("foreign_schema"));
                map.put("foreign_table", resultSet.getString("foreign_table"));
            } catch (SQLException e) {
                log.error("Failed to get foreign key dependencies", e);
            }
            return map;
        });
        for (Map<String, Object> fk : fks) {
            String key = fk.get("table_schema") + "." + fk.get("table_name");
            DbObject dependency = new DbObject();
            dependency.setSchemaName((String) fk.get("foreign_schema"));
            dependency.setObjectName((String) fk.get("foreign_table"));
            dependency.setObjectType(ObjectType.TABLE);
            dependenciesMap.computeIfAbsent(key, k -> new ArrayList<>()).add(dependency);
        }

        // The row maps become DbObjects. Stream.toList makes the result list unmodifiable, but the
        // objects in it can still be changed, which the loop below relies on.
        List<DbObject> result = list.stream().map(item -> {
            DbObject dbObject = new DbObject();
            dbObject.setObjectType((ObjectType) item.get("object_type"));
            dbObject.setSchemaName((String) item.get("schema_name"));
            dbObject.setObjectName((String) item.get("object_name"));
            dbObject.setObjectId((Integer) item.get("object_id"));
            dbObject.setComment((String) item.get("comment"));
            return dbObject;
        }).toList();

        // Populate dependencies
        for (DbObject dbObject : result) {
            // A missing key gives an empty list, so objects without dependencies still pass
            // through the loop.
            List<DbObject> deps = dependenciesMap.getOrDefault(dbObject.getSchemaName() + "." + dbObject.getObjectName(), Collections.emptyList());
            List<DbObject> filteredDeps = deps.stream()
                    // Schema-qualified dependencies are kept; unqualified ones only if they name an exported object
                    .filter(dep -> {
                        if (dep.getSchemaName() != null)
                            return true;
                        // An unqualified name is kept if any exported object of any type has the
                        // same name. For example, "from tmp_calc" with no exported tmp_calc is
                        // dropped.
                        return result.stream().anyMatch(r -> r.getObjectName().equals(dep.getObjectName()));
                    })
                    .peek(dep -> {
                        // If dep.getSchemaName() is null, set it to dbObject's schema (assuming same
                        // schema dependencies for unqualified names)
                        if (dep.getSchemaName() == null) {
                            dep.setSchemaName(dbObject.getSchemaName());
                        }
                    })
                    .toList();
            // The filtered dependencies are added to the list returned by getDependencies, so that
            // getter must return a mutable list.
            dbObject.getDependencies().addAll(filteredDeps);
        }
        return ResultGenerator.genOkResult(result);
    }

    /**
     * Lists the tables of one schema. The row count comes from n_live_tup in the statistics view
     * and is read with getInt, so it is an estimate of live rows, not an exact count.
     */
    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schema) {
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String sql = """
            select
                t.schemaname, t.tablename, st.n_live_tup as num_rows,
                obj_description(st.relid) as comment
            from pg_tables t
                inner join pg_stat_all_tables st on t.schemaname = st.schemaname and t.tablename = st.relname
            where t.schemaname = ?
            """;
        // The inner join with pg_stat_all_tables means a table needs a statistics row to be
        // listed.
        return ResultGenerator.genOkResult(DbUtil.queryForList(connection, sql, Arrays.asList(schema), resultSet -> {
            DbTable item = new DbTable();
            try {
                item.setName(resultSet.getString("tablename"));
                item.setSchemaName(resultSet.getString("schemaname"));
                item.setRowCount(resultSet.getInt("num_rows"));
                item.setComment(resultSet.getString("comment"));
            } catch (SQLException e) {
                log.error("Failed to get table name", e);
            }
            return item;
        }));
    }

    /**
     * This first tries the name as a table. If no table matches, it falls back to a view, and the
     * same column list serves both. If the table exists only as another relation kind with
     * columns, it is reported as not found.
     */
    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String tableName) {
        // The session is fetched here as well as the connection because its configured database
        // user settles ties between same-named objects in different schemas.
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // Columns are loaded first, and for a blank schema they may come from every schema that
        // has a table or view of this name. An empty list ends the call as not found before the
        // table and view lookups run.
        List<DbColumn> columnList = getColumns(schemaName, tableName, connection);
        if (columnList.isEmpty()) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableNotFound")
                                                                       .formatted(tableName));
        }
        // A single row combines pg_tables, pg_class, statistics, the partition strategy, the
        // partition key names, the comment and an optional inheritance parent. The outer joins let
        // tables without statistics, partitioning or a parent still appear.
        String tableDetailSql = "select\n"
                         + "    t.tablename, t.schemaname, c.oid, t.tablespace,\n"
                         + "    c.relpages, c.reltuples, GREATEST(st.last_analyze, st.last_autoanalyze) as last_analyze,\n"
                         + "    case c.relpersistence\n"
                         + "        when 'p' then 'Permanent'\n"
                         + "        when 'u' then 'Unlogged'\n"
                         + "        when 't' then 'Temporary'\n"
                         + "        else ''\n"
                         + "    end as table_type,\n"
                         + "    case pt.partstrat\n"
                         + "        when 'r' then 'RANGE'\n"
                         + "        when 'l' then 'LIST'\n"
                         + "        when 'h' then 'HASH'\n"
                         + "        else null\n"
                         + "    end as partition_type,\n"
                         + "    ARRAY(\n"
                         + "        SELECT a.attname\n"
                         + "        FROM unnest(pt.partattrs) AS partatt(attnum)\n"
                         + "        JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum = partatt.attnum\n"
                         + "    ) AS partition_columns,\n"
                         + "    obj_description(c.oid) as description,\n"
                         + "    i.inhparent as parent_oid, p.relname as parent_tablename\n"
                         + "from pg_tables t\n"
                         + "    inner join pg_namespace n on n.nspname = t.schemaname\n"
                         + "    inner join pg_class c on c.relname = t.tablename and n.oid = c.relnamespace\n"
                         + "    left join pg_stat_all_tables st on t.schemaname = st.schemaname and t.tablename = st.relname\n"
                         + "    left join pg_partitioned_table pt on c.oid = pt.partrelid\n"
                         + "    left join pg_inherits i on c.oid = i.inhrelid\n"
                         + "    left join pg_class p on i.inhparent = p.oid\n"
                         + "WHERE 1 = 1\n";
        // The schema filter and its parameter are added together, so the parameter list below must
        // match this same condition.
        if (schemaName != null && !schemaName.isBlank()) {
            tableDetailSql += " and t.schemaname = ?";
        }
        tableDetailSql += " and t.tablename = ?";
        List<DbTable> tables = DbUtil.queryForList(connection, tableDetailSql,
                schemaName != null && !schemaName.isBlank()
                        ? Arrays.asList(schemaName, tableName) : Arrays.asList(tableName),
                resultSet -> {
            DbTable table = new DbTable();
            try {
                table.setName(resultSet.getString("tablename"));
                table.setSchemaName(resultSet.getString("schemaname"));
                table.setObjectId(resultSet.getInt("oid"));
                table.setTablespace(resultSet.getString("tablespace"));
                table.setPageCount(resultSet.getLong("relpages"));
                // relpages and reltuples are planner estimates kept in pg_class and read as longs.
                // getRowCount here therefore differs from the n_live_tup count used by getTables.
                table.setRowCount(resultSet.getLong("reltuples"));
                table.setTableType(resultSet.getString("table_type"));
                table.setLastAnalyzed(resultSet.getTimestamp("last_analyze"));
                table.setComment(resultSet.getString("description"));
                table.setPartitionType(resultSet.getString("partition_type"));
                // ARRAY() over no rows gives an empty array, not null. A table that is not
                // partitioned therefore ends up with an empty partitionColumns list.
                Array partitionCols = resultSet.getArray("partition_columns");
                List<String> partitionColumns = new ArrayList<>();
                if (partitionCols != null) {
                    for (String col : (String[]) partitionCols.getArray()) {
                        partitionColumns.add(col);
                    }
                }
                table.setPartitionColumns(partitionColumns);
                table.setParentName(resultSet.getString("parent_tablename"));
                // getInt returns 0 for a null parent oid, so a table without a parent gets parent
                // id 0 and a null parent name.
                table.setParentId(resultSet.getInt("parent_oid"));
            } catch (SQLException e) {
                log.error("Failed to get table detail", e);
            }
            return table;
        });
        if (!tables.isEmpty()) {
            DbTable resultTable;
            // When several schemas hold the name, a table in the schema named after the database
            // user is taken. For example, user app_user with tables in public and app_user yields
            // app_user.orders. If no schema matches the user, the comparator picks one of the
            // others.
            if (tables.size() > 1) {
                String dbUser = session.getDbCfg().getDbUser();
                resultTable = tables.stream().sorted((o1, o2) -> {
                    if (o1.getSchemaName().equals(dbUser)) {
                        return -1;
                    } else {
                        return 1;
                    }
                }).findFirst().get();
            } else {
                resultTable = tables.get(0);
            }

            // A blank schema is replaced with the chosen table's schema, so the index and
            // constraint queries below can match on the schema name.
            if (schemaName == null || schemaName.isBlank()) {
                schemaName = resultTable.getSchemaName();
            }

            // Only non-hidden columns from the chosen schema are kept, dropping same-named tables
            // found in other schemas.
            List<DbColumn> columns = columnList.stream()
                                            .filter(col -> col.getSchemaName().equals(resultTable.getSchemaName()))
                                            .filter(col -> !col.isHidden())
                                            .collect(Collectors.toList());
            resultTable.getColumns().addAll(columns);
            List<DbTable.Constraint> constraints = getConstraints(schemaName, tableName, connection);
            resultTable.getConstraints().addAll(constraints);

            // The primary key constraint is found here so that the index loop below can fill its
            // condition with the key columns.
            DbTable.Constraint pkConstraint = constraints.stream()
                                                      .filter(c -> "p".equalsIgnoreCase(c.getType()))
                                                      .findFirst().orElse(null);

            // index
            String indexSql = "select\n"
                              + "    ix.indexrelid as object_id, am.amname as index_type,\n"
                              + "    ns.nspname as schema_name, t.relname as table_name,\n"
                              + "    i.relname as index_name,\n"
                              + "    coalesce(a.attname, pg_get_expr(ix.indexprs, ix.indrelid)) as column_name,\n"
                              + "    ix.indisunique as is_unique,\n"
                              + "    ix.indisprimary as is_primary\n"
                              + "from pg_index ix\n"
                              + "    inner join pg_class i on i.oid = ix.indexrelid\n"
                              + "    inner join pg_am am on i.relam = am.oid\n"
                              + "    inner join pg_class t on t.oid = ix.indrelid\n"
                              + "    inner join pg_namespace ns ON ns.oid = t.relnamespace\n"
                              + "    left join pg_attribute a ON a.attnum = ANY(ix.indkey) and a.attrelid = t.oid\n"
                              + "where ns.nspname = ? and t.relname = ?\n";
            // There is one row per index column. An expression index has no matching attribute
            // row, so coalesce substitutes the expression text from pg_get_expr.
            List<Map<String, String>> indexData = DbUtil.queryForList(connection, indexSql,
                    Arrays.asList(schemaName, tableName), resultSet -> {
                Map<String, String> index = new HashMap<>();
                try {
                    index.put("object_id", resultSet.getString("object_id"));
                    index.put("schema_name", resultSet.getString("schema_name"));
                    index.put("table_name", resultSet.getString("table_name"));
                    index.put("index_name", resultSet.getString("index_name"));
                    index.put("index_type", resultSet.getString("index_type"));
                    index.put("column_name", resultSet.getString("column_name"));
                    // The PostgreSQL driver returns booleans from getString as "t" or "f", and the
                    // grouping below compares against "t".
                    index.put("is_unique", resultSet.getString("is_unique"));
                    index.put("is_primary", resultSet.getString("is_primary"));
                } catch (SQLException e) {
                    log.error("Failed to get index data", e);
                }
                return index;
            });
            // Each row builds a fresh Index as the grouping key, so rows merge into one index only
            // through DbTable.Index equals and hashCode. Column names that are null are filtered
            // out of each group.
            List<DbTable.Index> indices = indexData.stream()
                            .collect(Collectors.groupingBy(row -> {
                                DbTable.Index index = new DbTable.Index();
                                index.setObjectId(Integer.parseInt(row.get("object_id")));
                                index.setSchemaName(row.get("schema_name"));
                                index.setTableName(row.get("table_name"));
                                index.setIndexName(row.get("index_name"));
                                index.setType(row.get("index_type"));
                                index.setUnique("t".equalsIgnoreCase(row.get("is_unique")));
                                index.setPrimaryIndex("t".equalsIgnoreCase(row.get("is_primary")));
                                return index;
                            }, Collectors.mapping(row -> row.get("column_name"), Collectors.filtering(Objects::nonNull, Collectors.toList()))))
                            .entrySet().stream()
                            .map(entry -> {
                                DbTable.Index idx = entry.getKey();
                                List<String> columnNames = entry.getValue();
                                idx.setColumnNames(columnNames);
                                // The primary key constraint's condition becomes the index's
                                // column list, for example "id, tenant_id", and the index is
                                // marked primary even if is_primary was false.
                                if (pkConstraint != null && idx.getIndexName().equals(pkConstraint.getName())) {
                                    pkConstraint.setCondition(String.join(", ", columnNames));
                                    idx.setPrimaryIndex(true);
                                }
                                return idx;
                            })
                            .sorted(new IndexComparator())
                            .collect(Collectors.toCollection(ArrayList::new));
            // The indexes are added in the order IndexComparator gives, not the order the database
            // returned them.
            resultTable.getIndices().addAll(indices);

            // triggers
            String triggerSql = """
                select
                    t.trigger_schema,
                    t.trigger_name,
                    t.action_timing,
                    t.event_manipulation,
                    t.event_object_table,
                    pg_get_triggerdef(tr.oid) as trigger_definition
                from information_schema.triggers t
                inner join pg_trigger tr on tr.tgname = t.trigger_name
                inner join pg_class c on tr.tgrelid = c.oid
                inner join pg_namespace n on c.relnamespace = n.oid
                where t.event_object_schema = ?
                  and t.event_object_table = ?
                  and n.nspname = ?
                  and c.relname = ?
                  and not tr.tgisinternal
                """;
            // information_schema.triggers has one row per trigger event, so a trigger fired on
            // INSERT OR UPDATE becomes two DbTrigger entries with different events. Schema and
            // table are bound twice to restrict both sides of the join by name.
            List<DbTrigger> triggers = DbUtil.queryForList(connection, triggerSql,
                    Arrays.asList(resultTable.getSchemaName(), tableName, resultTable.getSchemaName(), tableName),
                    resultSet -> {
                DbTrigger trigger = new DbTrigger();
                try {
                    trigger.setSchemaName(resultSet.getString("trigger_schema"));
                    trigger.setName(resultSet.getString("trigger_name"));
                    trigger.setType(resultSet.getString("action_timing"));
                    trigger.setTableName(resultSet.getString("event_object_table"));
                    trigger.setEvent(resultSet.getString("event_manipulation"));
                    trigger.setDefinition(resultSet.getString("trigger_definition"));
                } catch (SQLException e) {
                    log.error("Failed to get trigger data", e);
                }
                return trigger;
            });
            resultTable.getTriggers().addAll(triggers);

            // A table with a partition strategy gets its partition tree. Any other table gets its
            // inheritance children instead, so the two lists are never both filled.
            if (resultTable.getPartitionType() != null && !resultTable.getPartitionType().isBlank()) {
                List<DbTable.Partition> partitions = getPartitions(resultTable.getSchemaName(), resultTable.getName(), connection);
                resultTable.getPartitions().addAll(partitions);
            } else {
                List<DbTable> childList = getChildTables(resultTable.getObjectId(), connection);
                resultTable.getChildren().addAll(childList);
            }
            return ResultGenerator.genOkResult(resultTable);
        } else {
            // The fallback covers only plain views from pg_views. A materialized view with columns
            // but no pg_views row is reported as not found.
            String viewSql = "select v.viewname, v.schemaname, v.definition\n"
                             + "from pg_views v\n"
                             + "    inner join pg_namespace n on n.nspname = v.schemaname\n"
                             + "    inner join pg_class c on c.relname = v.viewname and n.oid = c.relnamespace\n"
                             + "where 1 = 1\n";
            if (schemaName != null && !schemaName.isBlank()) {
                viewSql += " and v.schemaname = ?";
            }
            viewSql += " and v.viewname = ?";
            List<DbView> views = DbUtil.queryForList(connection, viewSql,
                    schemaName != null && !schemaName.isBlank()
                            ? Arrays.asList(schemaName, tableName) : Arrays.asList(tableName),
                    resultSet -> {
                DbView view = new DbView();
                try {
                    view.setName(resultSet.getString("viewname"));
                    view.setSchemaName(resultSet.getString("schemaname"));
                    view.setDefinition(resultSet.getString("definition"));
                } catch (SQLException e) {
                    log.error("Failed to get view name", e);
                }
                return view;
            });
            // Columns existed but neither a table nor a view matched, for example when the
            // relation is a sequence or a foreign table.
            if (views.isEmpty()) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableNotFound")
                                                                           .formatted(tableName));
            }
            DbView resultView;
            // The same rule as for tables: prefer the schema that equals the configured user.
            if (views.size() > 1) {
                String dbUser = session.getDbCfg().getDbUser();
                resultView = views.stream().sorted((o1, o2) -> {
                    if (o1.getSchemaName().equals(dbUser)) {
                        return -1;
                    } else {
                        return 1;
                    }
                }).findFirst().get();
            } else {
                resultView = views.get(0);
            }
            // The view gets only the columns from its own schema that are not hidden.
            List<DbColumn> columns = columnList.stream()
                                               .filter(col -> col.getSchemaName().equals(resultView.getSchemaName()))
                                               .filter(col -> !col.isHidden())
                                               .collect(Collectors.toList());
            resultView.getColumns().addAll(columns);
            return ResultGenerator.genOkResult(resultView);
        }
    }

    /**
     * Returns the direct inheritance children of a table oid. The oid is formatted into the SQL as
     * a number rather than bound. Only children listed in pg_tables are returned, and getInt gives
     * 0 for a null oid.
     */
    private List<DbTable> getChildTables(Integer parent, Connection connection) {
        String childTableSql = """
                select
                    c.oid, n.nspname as schema_name, t.tablename as table_name,
                    obj_description(c.oid) as comment
                from pg_inherits i
                    inner join pg_class c on i.inhrelid = c.oid
                    inner join pg_namespace n on c.relnamespace = n.oid
                    inner join pg_tables t on t.tablename = c.relname and t.schemaname = n.nspname
                where i.inhparent = %d
                """.formatted(parent);
        // Each child carries only its oid, schema, name and comment. Its own children and
        // partitions are not loaded.
        return DbUtil.queryForList(connection, childTableSql, resultSet -> {
            DbTable table = new DbTable();
            try {
                table.setObjectId(resultSet.getInt("oid"));
                table.setSchemaName(resultSet.getString("schema_name"));
                table.setName(resultSet.getString("table_name"));
                table.setComment(resultSet.getString("comment"));
            } catch (SQLException e) {
                log.error("Failed to get child table data", e);
            }
            return table;
        });
    }

    /**
     * Loads every level of a partitioned table's partition tree in one recursive query, then
     * getPartitionRecursive builds the nested list from it. A table that is not partitioned gives
     * no rows, and the result is an empty list.
     */
    private List<DbTable.Partition> getPartitions(String schema, String table, Connection connection) {
        // The anchor row is the root at level 0, and each recursive step adds children one level
        // deeper. Each child row carries its parent's strategy and key columns as its own
        // partition type, and carries the strategy it applies to its own children if it is
        // partitioned too. collate "C" is set in both branches so the text columns have the same
        // collation across the recursive union. The final filter drops the root.
        String sql = """
                with recursive parttree as (
                -- start from the root partitioned table
                select
                    c.oid,
                    c.relname,
                    null::text collate "C" as parent,
                    null::text collate "C" as parent_partstrat,
                    array[]::text[] collate "C" as parent_partition_columns,
                    pg_get_expr(c.relpartbound, c.oid, true) as partition_bound,
                    st.n_live_tup as num_rows,
                    0 as level
                from pg_class c
                    join pg_partitioned_table pt on c.oid = pt.partrelid
                    left join pg_stat_all_tables st on c.oid = st.relid
                where c.relname = ?
                    and c.relnamespace = (select oid from pg_namespace where nspname = ?)

                union all

                -- traverse all children, attach parent's strategy and columns
                select
                    child.oid,
                    child.relname,
                    p.relname collate "C" as parent,
                    case parent_pt.partstrat
                      when 'r' then 'RANGE'
                      when 'l' then 'LIST'
                      when 'h' then 'HASH'
                      else null
                    end as parent_partstrat,
                    case when parent_pt.partrelid is not null then
                      array(
                        select a.attname::text collate "C"
                        from unnest(parent_pt.partattrs) as partatt(attnum)
                        join pg_attribute a on a.attrelid = parent.oid and a.attnum = partatt.attnum
                      )
                    else array[]::text[] collate "C" end as parent_partition_columns,
                    pg_get_expr(child.relpartbound, child.oid, true) as partition_bound,
                    st.n_live_tup as num_rows,
                    p.level + 1
                from pg_inherits
                    join parttree p on pg_inherits.inhparent = p.oid
                    join pg_class child on pg_inherits.inhrelid = child.oid
                    left join pg_class parent on pg_inherits.inhparent = parent.oid
                    left join pg_partitioned_table parent_pt on parent.oid = parent_pt.partrelid
                    left join pg_stat_all_tables st on child.oid = st.relid
                )
                select
                    level, oid,
                    parent,
                    relname as partition_name,
                    parent_partstrat as partition_type,
                    parent_partition_columns as partition_columns,
                    partition_bound as high_value,
                    num_rows,
                    case child_pt.partstrat
                        when 'r' then 'RANGE'
                        when 'l' then 'LIST'
                        when 'h' then 'HASH'
                        else null
                    end as child_partition_type,
                    case when child_pt.partrelid is not null then
                    array(
                        select a.attname::text collate "C"
                        from unnest(child_pt.partattrs) as partatt(attnum)
                            join pg_attribute a on a.attrelid = parttree.oid and a.attnum = partatt.attnum
                    )
                    else array[]::text[] collate "C" end as child_partition_columns
                from parttree
                    left join pg_partitioned_table child_pt on parttree.oid = child_pt.partrelid
                where level > 0
                order by level, parent, partition_name
                """;
        // The bind order is table first, then schema, matching the anchor's WHERE clause.
        // Recursion starts with no parent name at level 1, which selects every first-level
        // partition.
        return getPartitionRecursive(DbUtil.queryForList(connection, sql, Arrays.asList(table, schema), resultSet -> {
            Map<String, Object> partitionInfo = new HashMap<>();
            try {
                partitionInfo.put("level", resultSet.getInt("level"));
                partitionInfo.put("oid", resultSet.getInt("oid"));
                partitionInfo.put("parent", resultSet.getString("parent"));
                partitionInfo.put("partition_name", resultSet.getString("partition_name"));
                partitionInfo.put("partition_type", resultSet.getString("partition_type"));
                Array cols = resultSet.getArray("partition_columns");
                List<String> partitionKeyList = new ArrayList<>();
                if (cols != null) {
                    // Array elements are read as Object[] and turned into strings with toString,
                    // so the key column names do not depend on the driver's element class.
                    for (Object col : (Object[]) cols.getArray()) {
                        partitionKeyList.add(col.toString());
                    }
                }
                partitionInfo.put("partition_columns", partitionKeyList);
                partitionInfo.put("high_value", resultSet.getString("high_value"));
                // getLong gives 0 for a partition with no statistics row.
                partitionInfo.put("num_rows", resultSet.getLong("num_rows"));
                partitionInfo.put("child_partition_type", resultSet.getString("child_partition_type"));
                Array childCols = resultSet.getArray("child_partition_columns");
                List<String> childPartitionKeyList = new ArrayList<>();
                if (childCols != null) {
                    for (Object col : (Object[]) childCols.getArray()) {
                        childPartitionKeyList.add(col.toString());
                    }
                }
                partitionInfo.put("child_partition_columns", childPartitionKeyList);
            } catch (SQLException e) {
                log.error("Failed to get partition data", e);
            }
            return partitionInfo;
        }), null, 1);
    }

    /**
     * Turns the flat level/parent rows into a tree. Each call picks the rows of one level, turns
     * them into Partitions and recurses for each one at the next level. Every call scans the whole
     * list, and the recursion stops at a level that has no matching rows.
     */
    private List<DbTable.Partition> getPartitionRecursive(List<Map<String, Object>> allPartitions, String parentName,
                                                          Integer level) {
        // When parentName is null, every row of the level is taken. Otherwise a row must also name
        // this parent, and the match is by relname only.
        List<DbTable.Partition> partitions = allPartitions.stream()
                                                          .filter(part ->
                                                                          parentName == null
                                                                                  ? part.get("level").equals(level)
                                                                                  : (part.get("parent").equals(parentName)
                                                                                          && part.get("level")
                                                                                                 .equals(level))
                                                  )
                                                  .map(partInfo -> {
                                                      // Map values are cast back to the types put in by
                                                      // getPartitions: Integer oid, Long row count and
                                                      // List<String> key columns.
                                                      DbTable.Partition partition = new DbTable.Partition();
                                                      partition.setObjectId((Integer) partInfo.get("oid"));
                                                      partition.setName(partInfo.get("partition_name").toString());
                                                      partition.setType(partInfo.get("partition_type").toString());
                                                      partition.setPartitionColumns((List<String>) partInfo.get("partition_columns"));
                                                      partition.setHighValue(partInfo.get("high_value").toString());
                                                      partition.setRowCount((Long) partInfo.get("num_rows"));
                                                      partition.setChildPartitionType((String) partInfo.get("child_partition_type"));
                                                      partition.setChildPartitionColumns((List<String>) partInfo.get("child_partition_columns"));

                                                      return partition;
                                                  }).collect(Collectors.toList());
        // A partition with sub-partitions is marked composite, and its row count is replaced by
        // the sum of its children's. For example, children of 120 and 80 rows give 200, whatever
        // its own statistics said.
        if (!partitions.isEmpty()) {
            for (DbTable.Partition partition : partitions) {
                partition.setSubPartitions(getPartitionRecursive(allPartitions, partition.getName(), level + 1));
                if (!partition.getSubPartitions().isEmpty()) {
                    partition.setComposite(true);
                    partition.setRowCount(partition.getSubPartitions().stream()
                                                   .mapToLong(DbTable.Partition::getRowCount).sum());
                }
            }
        }
        return partitions;
    }

    /**
     * Returns every constraint on one table with its columns, condition and, for foreign keys, the
     * referenced table and columns. The joined query gives one row per key column, and those rows
     * are merged by grouping on a Constraint key. A constraint without key-column rows, such as a
     * check, ends up with an empty column list.
     */
    private List<DbTable.Constraint> getConstraints(String schema, String tableName, Connection connection) {
        // The left join with key_column_usage matches on constraint name, table and schema, so a
        // check constraint still yields a single row with a null column name.
        String constraintSql = """
                select
                    cons.oid, n.nspname as constraint_schema,
                    pg_get_constraintdef(cons.oid) AS constraint_definition,
                    cons.conname, cons.contype, c.relname as table_name, col.column_name
                from pg_constraint cons
                    inner join pg_namespace n on cons.connamespace = n.oid
                    inner join pg_class c on cons.conrelid = c.oid and n.oid = c.relnamespace
                    left join information_schema.key_column_usage col
                        on cons.conname = col.constraint_name and c.relname = col.table_name
                            and n.nspname = col.table_schema
                where n.nspname = ? and c.relname = ?
                """;
        List<Map<String, String>> constraintData = DbUtil.queryForList(connection, constraintSql,
                Arrays.asList(schema, tableName), resultSet -> {
            Map<String, String> data = new HashMap<>();
            try {
                data.put("oid", resultSet.getString("oid"));
                data.put("constraint_schema", resultSet.getString("constraint_schema"));
                data.put("conname", resultSet.getString("conname"));
                data.put("contype", resultSet.getString("contype"));
                data.put("constraint_definition", resultSet.getString("constraint_definition"));
                data.put("table_name", resultSet.getString("table_name"));
                data.put("column_name", resultSet.getString("column_name"));
            } catch (SQLException e) {
                log.error("Failed to get constraint data", e);
            }
            return data;
        });
        // Rows merge into one constraint only through DbTable.Constraint equality. The key
        // function runs once per row, so a two-column foreign key runs the reference query below
        // twice.
        return constraintData.stream()
                             .collect(Collectors.groupingBy(e -> {
                                 DbTable.Constraint constraint = new DbTable.Constraint();
                                 constraint.setObjectId(Integer.parseInt(e.get("oid")));
                                 constraint.setTableName(e.get("table_name"));
                                 constraint.setSchemaName(e.get("constraint_schema"));
                                 constraint.setName(e.get("conname"));
                                 constraint.setType(e.get("contype"));
                                 // Check constraints keep their full definition as the condition,
                                 // exclusion constraints the part after "EXCLUDE USING ". Other
                                 // types fall back to their column list below.
                                 if ("c".equals(constraint.getType())) {
                                     constraint.setCondition(e.get("constraint_definition"));
                                 }
                                 if ("x".equals(constraint.getType())) {
                                     // For an exclusion constraint whose definition is "EXCLUDE
                                     // USING gist (room WITH =)", the condition becomes "gist
                                     // (room WITH =)".
                                     constraint.setCondition(e.get("constraint_definition").replaceFirst("^EXCLUDE USING ", ""));
                                 }
                                 // Referenced columns are looked up in constraint_column_usage by
                                 // constraint name and schema.
                                 if ("f".equals(e.get("contype"))) {
                                     String referenceSql = """
                                             select
                                                 ccu.table_schema as foreign_schema,
                                                 ccu.table_name as foreign_table,
                                                 ccu.column_name as foreign_column
                                             from information_schema.constraint_column_usage ccu
                                             where ccu.constraint_name = ?
                                                 and ccu.table_schema = ?
                                             """;
                                     // There may be one row per referenced column. All of them are
                                     // grouped under the same outer constraint so the referenced
                                     // columns end up in one list.
                                     DbUtil.queryForList(connection, referenceSql,
                                                     Arrays.asList(e.get("conname"), e.get("constraint_schema")),
                                                     resultSet -> {
                                                 Map<String, String> ref = new HashMap<>();
                                                 try {
                                                     ref.put("foreign_schema", resultSet.getString("foreign_schema"));
                                                     ref.put("foreign_table", resultSet.getString("foreign_table"));
                                                     ref.put("foreign_column", resultSet.getString("foreign_column"));
                                                 } catch (SQLException ex) {
                                                     log.error("Failed to get foreign key data", ex);
                                                 }
                                                 return ref;
                                             }).stream()
                                             .collect(Collectors.groupingBy(
                                                     map -> {
                                                         // The key function writes the referenced schema and
                                                         // table onto the outer constraint and returns that
                                                         // same object, so every referenced column falls into
                                                         // one group.
                                                         constraint.setRefSchema(map.get("foreign_schema"));
                                                         constraint.setRefTable(map.get("foreign_table"));
                                                         return constraint;
                                                     },
                                                     Collectors.mapping(
                                                             m -> m.get("foreign_column"),
                                                             Collectors.filtering(Objects::nonNull,
                                                                                  Collectors.toList())
                                                     )
                                             ))
                                             .entrySet().stream().findFirst()
                                             .ifPresent(entry -> {
                                                 // The referenced columns are joined with ", ", for
                                                 // example "id, region".
                                                 String refColumns = String.join(", ", entry.getValue());
                                                 constraint.setRefColumns(refColumns);
                                             });

                                 }
                                 return constraint;
                             }, Collectors.mapping(e -> e.get("column_name"),
                                                   Collectors.filtering(Objects::nonNull, Collectors.toList())
                             )))
                             .entrySet().stream()
                             .map(entry -> {
                                 DbTable.Constraint constraint = entry.getKey();
                                 List<String> columns = entry.getValue();
                                 constraint.setColumnNames(columns);
                                 // Constraints without a condition take their column list as the
                                 // condition. For example, a unique key on (a, b) shows "a, b".
                                 if (StringUtils.isBlank(constraint.getCondition())) {
                                     constraint.setCondition(String.join(", ", columns));
                                 }
                                 return constraint;
                             })
                             .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Returns the columns of a table or view in ordinal order, with display type names, length,
     * scale, nullability, default, comment and an inherited flag. A blank schema matches the table
     * name in every schema. A second pass through JDBC metadata adds the java.sql.Types code.
     * Errors are logged, and the columns collected so far are returned.
     */
    private List<DbColumn> getColumns(String schemaName, String tableName, Connection connection) {
        // The schema test passes either when the schema matches or when the second copy of the
        // schema parameter is null or blank. is_inherited is true when any parent table has a
        // column of the same name. Column comments are matched by objsubid against
        // ordinal_position.
        String columnSql = ("select\n"
                           + "    c.table_schema as schema_name, c.ordinal_position,\n"
                           + "    c.table_name, c.column_name, c.data_type, c.udt_name,\n"
                           + "    c.character_maximum_length as max_length,\n"
                           + "    c.numeric_precision as precision,\n"
                           + "    c.numeric_scale as scale,\n"
                           + "    pgd.description as column_comment,\n"
                           + "    c.is_nullable as is_nullable,\n"
                           + "    c.column_default as default_value,\n"
                           + "    case\n"
                           + "        when exists (\n"
                           + "            select 1\n"
                           + "            from pg_inherits as inh\n"
                           + "                join pg_class as parent on inh.inhparent = parent.oid\n"
                           + "                join pg_namespace as nsp on parent.relnamespace = nsp.oid\n"
                           + "                join information_schema.columns as pc on pc.table_name = parent.relname and pc.table_schema = nsp.nspname\n"
                           + "            where inh.inhrelid = (\n"
                           + "                select oid FROM pg_class where relname = c.table_name and relnamespace = (\n"
                           + "                    select oid from pg_namespace where nspname = c.table_schema\n"
                           + "                )\n"
                           + "            )\n"
                           + "            and pc.column_name = c.column_name\n"
                           + "        )\n"
                           + "        then true\n"
                           + "        else false\n"
                           + "    end AS is_inherited\n"
                           + "from information_schema.columns c\n"
                           + "    left join pg_catalog.pg_statio_all_tables as st on c.table_schema = st.schemaname and c.table_name = st.relname\n"
                           + "    left join pg_catalog.pg_description pgd on pgd.objoid = st.relid and pgd.objsubid = c.ordinal_position\n"
                           + "where (c.table_schema = ? or coalesce(trim(?), '') = '') and c.table_name = ?\n"
                           + "order by c.ordinal_position;\n");
        List<DbColumn> columnList = new ArrayList<>();
        // The schema is bound twice, once for the equality test and once for the blank check, then
        // the table name.
        try (PreparedStatement statement = prepareQuery(connection, columnSql, schemaName, schemaName, tableName);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                try {
                    DbColumn column = new DbColumn();
                    column.setObjectId(resultSet.getInt("ordinal_position"));
                    column.setSchemaName(resultSet.getString("schema_name"));
                    column.setTableName(resultSet.getString("table_name"));
                    column.setName(resultSet.getString("column_name"));
                    int precision = resultSet.getInt("precision");
                    int scale = resultSet.getInt("scale");
                    int maxLength = resultSet.getInt("max_length");
                    String typeName = resultSet.getString("data_type");
                    // information_schema type names are shortened. An array column's udt_name
                    // carries an underscore prefix, so "_int4" becomes "int4[]".
                    if (typeName.equals("character varying")) {
                        typeName = "varchar";
                    } else if (typeName.equals("character")) {
                        typeName = "char";
                    } else if (typeName.equals("ARRAY")) {
                        String udtName = resultSet.getString("udt_name");
                        // The assertion only runs with assertions enabled. Without them, a null
                        // udt_name would fail on startsWith.
                        assert udtName != null && !udtName.isEmpty();
                        if (udtName.startsWith("_")) {
                            typeName = udtName.substring(1) + "[]";
                        } else {
                            typeName = udtName + "[]";
                        }
                    }
                    column.setTypeName(typeName);
                    // The length and scale are added to the type name. For example, varchar with
                    // max length 255 becomes "varchar(255)", numeric 10,2 becomes "numeric(10,2)",
                    // and numeric 10,0 becomes "numeric(10)". A null length or precision reads as
                    // 0 and leaves the bare name.
                    switch (typeName) {
                        case "varchar", "char" -> {
                            column.setLength(maxLength);
                            typeName += maxLength > 0 ? "(" + maxLength + ")" : "";
                            column.setTypeName(typeName);
                        }
                        case "decimal", "numeric" -> {
                            column.setLength(precision);
                            column.setScale(scale);
                            typeName += precision > 0 ? "(" + precision + (scale > 0 ? "," + scale : "") + ")" : "";
                            column.setTypeName(typeName);
                        }
                    }
                    column.setNullable("YES".equalsIgnoreCase(resultSet.getString("is_nullable")));
                    column.setComment(resultSet.getString("column_comment"));
                    // The raw default expression is stored as the column value; getTableDDL tests
                    // it for nextval(...) to choose serial types.
                    column.setValue(resultSet.getString("default_value"));
                    // Inherited columns are flagged so that getTableDDL can leave them out of
                    // CREATE TABLE, because INHERITS brings them back.
                    column.setInherited(resultSet.getBoolean("is_inherited"));
                    columnList.add(column);
                } catch (SQLException e) {
                    log.error("Failed to get table columns", e);
                }
            }
            // The metadata pass adds the JDBC type code that information_schema does not give. For
            // a blank schema it passes null, so it also sees every schema.
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet columnResultSet = metaData.getColumns(null,
                    StringUtils.isBlank(schemaName) ? null : schemaName, tableName, null)) {
                while (columnResultSet.next()) {
                    try {
                        String columnName = columnResultSet.getString("COLUMN_NAME");
                        // Each metadata row is matched by column name to the first column in the
                        // list with that name. When same-named tables exist in several schemas,
                        // only the first one found gets the type.
                        columnList.stream()
                                .filter(col -> col.getName().equals(columnName))
                                .findFirst().ifPresent(column -> {
                                    try {
                                        column.setType(columnResultSet.getInt("DATA_TYPE"));
                                    } catch (SQLException e) {
                                        log.error("Failed to get table columns", e);
                                    }
                                });
                    } catch (SQLException e) {
                        log.error("Failed to get table columns", e);
                    }
                }
            }
        } catch (SQLException e) {
            // A failure in either pass keeps the columns already built.
            log.error("Failed to get table columns", e);
        }
        return columnList;
    }

    /**
     * Looks up one index by schema and index name and returns it with its table, column list and
     * unique and primary flags. Index names are unique within a schema, so the grouping normally
     * yields one entry. Nothing found gives IndexNotFound.
     */
    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schema, String indexName) {
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // Like the index query in getTableAndView, but it does not read the access method, so the
        // returned Index has no type.
        String sql = """
                select
                    ix.indexrelid as object_id,
                    ns.nspname as schema_name, t.relname as table_name,
                    i.relname as index_name,
                    coalesce(a.attname, pg_get_expr(ix.indexprs, ix.indrelid)) as column_name,
                    ix.indisunique as is_unique,
                    ix.indisprimary as is_primary
                from pg_index ix
                    inner join pg_class i on i.oid = ix.indexrelid
                    inner join pg_class t on t.oid = ix.indrelid
                    inner join pg_namespace ns on ns.oid = t.relnamespace
                    left join pg_attribute a on a.attnum = any(ix.indkey) and a.attrelid = t.oid
                where ns.nspname = ? and i.relname = ?
                """;

        List<Map<String, String>> indexData = DbUtil.queryForList(connection, sql,
                Arrays.asList(schema, indexName), resultSet -> {
            Map<String, String> index = new HashMap<>();
            try {
                index.put("object_id", resultSet.getString("object_id"));
                index.put("schema_name", resultSet.getString("schema_name"));
                index.put("table_name", resultSet.getString("table_name"));
                index.put("index_name", resultSet.getString("index_name"));
                index.put("column_name", resultSet.getString("column_name"));
                index.put("is_unique", resultSet.getString("is_unique"));
                index.put("is_primary", resultSet.getString("is_primary"));
            } catch (SQLException e) {
                log.error("Failed to get index data", e);
            }
            return index;
        });

        // Grouping uses the same Index-equality rule as the table view. findFirst takes an
        // arbitrary group if the rows somehow produce more than one.
        DbTable.Index index = indexData.stream()
                .collect(Collectors.groupingBy(row -> {
                    DbTable.Index idx = new DbTable.Index();
                    idx.setObjectId(Integer.parseInt(row.get("object_id")));
                    idx.setSchemaName(row.get("schema_name"));
                    idx.setTableName(row.get("table_name"));
                    idx.setIndexName(row.get("index_name"));
                    idx.setUnique("t".equalsIgnoreCase(row.get("is_unique")));
                    idx.setPrimaryIndex("t".equalsIgnoreCase(row.get("is_primary")));
                    return idx;
                }, Collectors.mapping(row -> row.get("column_name"), Collectors.filtering(Objects::nonNull, Collectors.toList()))))
                .entrySet().stream()
                .map(entry -> {
                    DbTable.Index idx = entry.getKey();
                    List<String> columns = entry.getValue();
                    idx.setColumnNames(columns);
                    return idx;
                })
                .findFirst()
                .orElse(null);

        if (index == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("IndexNotFound").formatted(indexName));
        }

        return ResultGenerator.genOkResult(index);
    }

    /**
     * Looks up a constraint by schema and name and returns its columns and, for foreign keys, its
     * reference target. Constraint names need only be unique per table, so several tables'
     * constraints can match; the first group out of the grouping map is returned. Unlike
     * getConstraints, this sets no condition and no table name.
     */
    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schema, String constraintName) {
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // The row shape matches getConstraints, except that there is no definition column and the
        // filter is by constraint name instead of table.
        String sql = """
                select
                    cons.oid, n.nspname as constraint_schema,
                    cons.conname, cons.contype, c.relname as table_name, col.column_name
                from pg_constraint cons
                    inner join pg_namespace n on cons.connamespace = n.oid
                    inner join pg_class c on cons.conrelid = c.oid and n.oid = c.relnamespace
                    left join information_schema.key_column_usage col
                        on cons.conname = col.constraint_name and c.relname = col.table_name
                            and n.nspname = col.table_schema
                where n.nspname = ? and cons.conname = ?
                """;

        List<Map<String, String>> constraintData = DbUtil.queryForList(connection, sql,
                Arrays.asList(schema, constraintName), resultSet -> {
            Map<String, String> data = new HashMap<>();
            try {
                data.put("oid", resultSet.getString("oid"));
                data.put("constraint_schema", resultSet.getString("constraint_schema"));
                data.put("conname", resultSet.getString("conname"));
                data.put("contype", resultSet.getString("contype"));
                data.put("table_name", resultSet.getString("table_name"));
                data.put("column_name", resultSet.getString("column_name"));
            } catch (SQLException e) {
                log.error("Failed to get constraint data", e);
            }
            return data;
        });

        // An empty row list means no constraint of that name exists in the schema.
        if (constraintData.isEmpty()) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConstraintNotFound").formatted(constraintName));
        }

        // Grouping and reference lookup work as in getConstraints: the reference key function
        // writes the referenced schema and table onto c, and every referenced column collects
        // under it.
        DbTable.Constraint constraint = constraintData.stream()
                .collect(Collectors.groupingBy(map -> {
                    DbTable.Constraint c = new DbTable.Constraint();
                    c.setObjectId(Integer.parseInt(map.get("oid")));
                    c.setSchemaName(map.get("constraint_schema"));
                    c.setName(map.get("conname"));
                    c.setType(map.get("contype"));
                    if ("f".equals(map.get("contype"))) {
                        String referenceSql = """
                                select
                                    ccu.table_schema as foreign_schema,
                                    ccu.table_name as foreign_table,
                                    ccu.column_name as foreign_column
                                from information_schema.constraint_column_usage ccu
                                where ccu.constraint_name = ?
                                    and ccu.table_schema = ?
                                """;
                        DbUtil.queryForList(connection, referenceSql,
                                        Arrays.asList(map.get("conname"), map.get("constraint_schema")),
                                        resultSet -> {
                                    Map<String, String> ref = new HashMap<>();
                                    try {
                                        ref.put("foreign_schema", resultSet.getString("foreign_schema"));
                                        ref.put("foreign_table", resultSet.getString("foreign_table"));
                                        ref.put("foreign_column", resultSet.getString("foreign_column"));
                                    } catch (SQLException ex) {
                                        log.error("Failed to get foreign key data", ex);
                                    }
                                    return ref;
                                }).stream()
                                .collect(Collectors.groupingBy(
                                        m -> {
                                            c.setRefSchema(m.get("foreign_schema"));
                                            c.setRefTable(m.get("foreign_table"));
                                            return c;
                                        },
                                        Collectors.mapping(
                                                m -> m.get("foreign_column"),
                                                Collectors.filtering(Objects::nonNull, Collectors.toList())
                                        )
                                ))
                                .entrySet().stream().findFirst()
                                .ifPresent(entry -> {
                                    String refColumns = String.join(", ", entry.getValue());
                                    c.setRefColumns(refColumns);
                                });
                    }
                    return c;
                }, Collectors.mapping(e -> e.get("column_name"), Collectors.filtering(
                                Objects::nonNull, Collectors.toList()))))
                .entrySet().stream()
                .map(entry -> {
                    DbTable.Constraint c = entry.getKey();
                    c.setColumnNames(entry.getValue());
                    return c;
                })
                .findFirst()
                .orElse(null);

        if (constraint == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConstraintNotFound").formatted(constraintName));
        }

        return ResultGenerator.genOkResult(constraint);
    }

    /**
     * Looks up a tablespace by name and returns a DbTablespace with only its name set. A missing
     * name gives TablespaceNotFound, and an SQL error gives FailedToGetTablespace.
     */
    @Override
    public Result<DbTablespace> getDataFile(String sessionId, String tablespaceName) {
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        String sql = """
                select spcname as tablespace_name, pg_tablespace_location(oid) as location
                from pg_tablespace
                where spcname = ?
                """;

        try (PreparedStatement statement = prepareQuery(connection, sql, tablespaceName);
             ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                DbTablespace dbTablespace = new DbTablespace();
                dbTablespace.setName(resultSet.getString("tablespace_name"));
                return ResultGenerator.genOkResult(dbTablespace);
            }
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TablespaceNotFound"));
        } catch (SQLException e) {
            log.error("Failed to get tablespace", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("FailedToGetTablespace"));
        }
    }

    /**
     * Returns DDL text for one object, built per object type. Object types without a case here,
     * such as INDEX or CONSTRAINT, leave the DDL null and still return success. Lookup failures
     * inside the helpers also give null or partial text instead of a failed result.
     */
    @Override
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option) {
        String schemaName = dbObject.getSchemaName();
        String objectName = dbObject.getObjectName();
        String quoteObject;
        // quoteObject joins schema and name without quoting. Only the table path runs names
        // through the adapter's regularize.
        if (option.isWithSchema()) {
            quoteObject = schemaName + "." + objectName;
        } else {
            quoteObject = objectName;
        }
        String ddl = null;
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        switch (dbObject.getObjectType()) {
            case TABLE -> {
                // Tables take the longer route through getTableDDL, which may use the adapter's
                // generator or build the statement from catalog queries.
                ddl = getTableDDL(sessionId, connection, schemaName, objectName, option);
            }
            case MATERIALIZED_VIEW -> {
                // The stored definition is appended after the prefix. If the materialized view is
                // not found, querySingleString returns null and the text ends with "null".
                ddl = "create or replace materialized view " + quoteObject + " as \n";
                String query = querySingleString(connection,
                        "select definition from pg_matviews\n"
                                + "where schemaname = ? and matviewname = ?\n",
                        schemaName, objectName);
                ddl += query;
            }
            case VIEW -> {
                ddl = "create or replace view " + quoteObject + " as \n";
                String query = querySingleString(connection,
                        "select definition from pg_views\n"
                                + "where schemaname = ? and viewname = ?\n",
                        schemaName, objectName);
                ddl += query;
            }
            case FUNCTION, PROCEDURE -> {
                String query1 = "select pg_get_functiondef(p.oid)\n"
                        + "from pg_proc p\n"
                        + "    inner join pg_namespace n on p.pronamespace = n.oid\n"
                        + "where n.nspname = ? and p.proname = ?\n";
                // pg_get_functiondef returns a complete CREATE OR REPLACE statement. With
                // overloaded functions, the first row the query returns is used.
                ddl = querySingleString(connection, query1, schemaName, objectName);
            }
            case SEQUENCE -> {

                String query = "select\n"
                        + "     n.nspname as schema_name,\n"
                        + "     c.relname as sequence_name,\n"
                        + "     s.seqstart as start_value,\n"
                        + "     s.seqincrement as increment_by,\n"
                        + "     s.seqmin as min_value,\n"
                        + "     s.seqmax as max_value,\n"
                        + "     s.seqcache as cache_size,\n"
                        + "     s.seqcycle as is_cycled\n"
                        + "from pg_sequence s\n"
                        + "    inner join pg_class c on c.oid = s.seqrelid\n"
                        + "    inner join pg_namespace n on n.oid = c.relnamespace\n"
                        + "where n.nspname = ? and c.relname = ?\n";
                // querySingleRow returns an empty map when nothing matches, so each missing value
                // is appended as "null" rather than raising an error.
                Map<String, Object> sequenceData = querySingleRow(connection, query, schemaName, objectName);
                StringBuilder ddlBuilder = new StringBuilder("create sequence ");
                // The cycle flag is read but not added to the statement.
                ddlBuilder.append(quoteObject)
                        .append(" start with ").append(sequenceData.get("start_value"))
                        .append(" increment by ").append(sequenceData.get("increment_by"))
                        .append(" minvalue ").append(sequenceData.get("min_value"))
                        .append(" maxvalue ").append(sequenceData.get("max_value"))
                        .append(" cache ").append(sequenceData.get("cache_size"));
                ddl = ddlBuilder.toString();
            }
            case TRIGGER -> {
                String query1 = "select pg_get_triggerdef(t.oid)\n"
                        + "from pg_trigger t\n"
                        + "    inner join pg_class c on t.tgrelid = c.oid\n"
                        + "    inner join pg_namespace n on c.relnamespace = n.oid\n"
                        + "where n.nspname = ? and t.tgname = ? and c.relname = ? and not t.tgisinternal\n";
                // The trigger's table name travels in the comment field, as getObjectList fills
                // it, and is bound as the third parameter to pick the trigger on that table.
                ddl = querySingleString(connection, query1, schemaName, objectName, dbObject.getComment());
            }
            case TYPE -> {
                // Only composite types stored in pg_class are handled; getTypeDDL returns null for
                // any other kind of type.
                ddl = getTypeDDL(connection, schemaName, objectName, quoteObject);
            }
        }
        return ResultGenerator.genOkResult(ddl);
    }

    /**
     * Builds "create type X as (...)" for a composite type from its live attributes in attnum
     * order. It returns null on an SQL error or when no attributes are found.
     */
    private String getTypeDDL(Connection connection, String schemaName, String objectName, String quoteObject) {
        String s = """
                select
                    a.attname as column_name,
                    pg_catalog.format_type(a.atttypid, a.atttypmod) as data_type
                from pg_class c
                    inner join pg_namespace n on c.relnamespace = n.oid
                    inner join pg_attribute a on a.attrelid = c.oid
                where n.nspname = ?
                    and c.relname = ?
                    and c.relkind = 'c'
                    and a.attnum > 0
                    and not a.attisdropped
                order by a.attnum
                """;
        // For example, attributes id integer and label text give "create type s.pair as (\n    id
        // integer,\n    label text\n);".
        StringBuilder createType = new StringBuilder("create type ").append(quoteObject).append(" as (\n");
        int count = 0;
        try (PreparedStatement statement = connection.prepareStatement(s)) {
            statement.setString(1, schemaName);
            statement.setString(2, objectName);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String columnName = resultSet.getString("column_name");
                    String dataType = resultSet.getString("data_type");
                    createType.append("    ").append(columnName).append(" ").append(dataType).append(",\n");
                    count++;
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get type ddl", e);
            return null;
        }
        // No rows means the name is not a composite type in that schema, so no text is produced.
        if (count == 0) {
            return null;
        }
        // The last ",\n" is cut off before the closing parenthesis is appended.
        createType.setLength(createType.length() - 2);
        createType.append("\n);");
        return createType.toString();
    }

    /**
     * Builds table DDL, optionally through the adapter's generator when the new DDL option is set
     * and the table loads. Otherwise it is put together from catalog queries: columns, primary
     * key, partition and INHERITS clauses, partition tables, other constraints, indexes, comments
     * and triggers, each gated by the ObjectOption flags. Any SQLException on this path returns
     * null.
     */
    private String getTableDDL(String sessionId, Connection connection, String schemaName, String tableName,
                               ObjectOption option) {
        if (option.isUseNewDdlGeneration()) {
            Result<? extends DbTableOrView> tableResult = getTableAndView(sessionId, schemaName, tableName);
            // Only a code of 200 with a DbTable payload uses the new generator. A view or a failed
            // lookup falls back to the catalog-built statement below.
            if (tableResult.getCode().intValue() == 200 && tableResult.getData() instanceof DbTable dbTable) {
                return getSessionAdapter(sessionId).getTableDDL(dbTable, option);
            } else {
                log.warn("Failed to get table info for new DDL generation, falling back to old method");
            }
        }
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            List<DbColumn> columnList = getColumns(schemaName, tableName, connection);
            String quoteSchema = getSessionAdapter(sessionId).regularize(schemaName, true);
            String quoteTable = getSessionAdapter(sessionId).regularize(tableName, true);
            String quoteTableName;
            if (option.isWithSchema()) {
                quoteTableName = quoteSchema + "." + quoteTable;
            } else {
                quoteTableName = quoteTable;
            }
            StringBuilder ddlBuilder = new StringBuilder("CREATE TABLE " + quoteTableName + " (\n");
            List<String> columnNameList = new ArrayList<>();
            for (DbColumn col : columnList) {
                // Inherited columns are left out because the INHERITS clause added later brings
                // them back from the parent.
                if (col.isInherited()) continue;
                String columnName = col.getName();
                columnNameList.add(columnName);
                // Names that StringUtils.hasComplicateCase flags are wrapped in double quotes;
                // other names are written as stored.
                if (StringUtils.hasComplicateCase(columnName, true)) {
                    columnName = "\"" + columnName + "\"";
                }
                // A default of the form nextval(...) on smallint, integer or bigint becomes
                // smallserial, serial or bigserial, and the default itself is not written. Any
                // other type keeps its type name and also loses the default.
                if (col.getValue() != null && col.getValue().matches("nextval\\(.*\\)")) {
                    switch (col.getTypeName()) {
                        case "smallint" -> {
                            ddlBuilder.append("    ").append(columnName).append(" smallserial");
                        }
                        case "integer" -> {
                            ddlBuilder.append("    ").append(columnName).append(" serial");
                        }
                        case "bigint" -> {
                            ddlBuilder.append("    ").append(columnName).append(" bigserial");
                        }
                        default -> {
                            ddlBuilder.append("    ").append(columnName).append(" ").append(col.getTypeName());
                        }
                    }
                } else {
                    ddlBuilder.append("    ").append(columnName).append(" ").append(col.getTypeName());
                    // The test reads getValue while the appended text comes from getDefaultValue.
                    if (col.getValue() != null) {
                        ddlBuilder.append(" DEFAULT ").append(col.getDefaultValue());
                    }
                }
                if (col.isNullable()) {
                    ddlBuilder.append(" NULL");
                } else {
                    ddlBuilder.append(" NOT NULL");
                }
                ddlBuilder.append(",\n");
            }
            String pkName = null;
            List<String> pkColumns = new ArrayList<>();
            // Primary key columns come from JDBC metadata. The name is read once from the first
            // row, and JDBC column labels are case-insensitive, so "pk_name" matches PK_NAME.
            try (ResultSet pks = metaData.getPrimaryKeys(null, schemaName, tableName)) {
                while (pks.next()) {
                    if (pkName == null) {
                        pkName = pks.getString("pk_name");
                    }
                    pkColumns.add(pks.getString("COLUMN_NAME"));
                }
            }
            if (pkName != null) {
                ddlBuilder.append("    CONSTRAINT ").append(pkName).append(" PRIMARY KEY (");
                for (String pkColumn : pkColumns) {
                    // Only key columns that were written as non-inherited columns are listed.
                    // setLength then removes the trailing ", " from the last one.
                    if (columnNameList.contains(pkColumn)) {
                        ddlBuilder.append(pkColumn).append(", ");
                    }
                }
                ddlBuilder.setLength(ddlBuilder.length() - 2);
                ddlBuilder.append("),\n");
            }
            // This strips the final ",\n" left by the last column or key line, so "    id integer
            // NOT NULL,\n" ends as "    id integer NOT NULL" before ")" is added.
            ddlBuilder.setLength(ddlBuilder.length() - 2); // remove the last ","
            ddlBuilder.append("\n)");
            String partitionSql = """
                    select
                        c.relname as table_name,
                        case pt.partstrat
                            when 'r' then 'RANGE'
                            when 'l' then 'LIST'
                            when 'h' then 'HASH'
                            else 'UNKNOWN'
                        end as partition_type,
                        array(
                            select a.attname
                            from unnest(pt.partattrs) as partatt(attnum)
                            join pg_attribute a on a.attrelid = c.oid and a.attnum = partatt.attnum
                        ) AS partition_columns
                    from pg_class c
                        join pg_partitioned_table pt ON c.oid = pt.partrelid
                    where c.relname = ?
                        and c.relnamespace = (select oid from pg_namespace where nspname = ?)
                    """;
            List<Map<String, Object>> partitionRows = DbUtil.queryForList(connection, partitionSql, Arrays.asList(tableName, schemaName), resultSet -> {
                Map<String, Object> partitionInfo = new HashMap<>();
                try {
                    partitionInfo.put("table_name", resultSet.getString("table_name"));
                    partitionInfo.put("partition_type", resultSet.getString("partition_type"));
                    Array cols = resultSet.getArray("partition_columns");
                    List<String> partitionKeyList = new ArrayList<>();
                    if (cols != null) {
                        for (Object col : (Object[]) cols.getArray()) {
                            partitionKeyList.add(col.toString());
                        }
                    }
                    partitionInfo.put("partition_columns", String.join(", ", partitionKeyList));
                } catch (SQLException e) {
                    log.error("Failed to get partition data", e);
                }
                return partitionInfo;
            });
            // Only the first row is used; a table that is not partitioned gives none, and the
            // PARTITION BY clause is skipped.
            Map<String, Object> partitionData = partitionRows.isEmpty() ? null : partitionRows.get(0);
            if (!option.isIgnorePartition() && partitionData != null && !partitionData.isEmpty()) {
                String partitionType = ((String) partitionData.get("partition_type")).toLowerCase(Locale.ROOT);
                // partition_columns is already one comma-joined string, so String.join leaves it
                // as it is. A RANGE table on created_at gives " PARTITION BY range (created_at)".
                String partitionColumns = String.join(",", (String) partitionData.get("partition_columns"));
                ddlBuilder.append(" PARTITION BY ").append(partitionType).append(" (").append(partitionColumns)
                        .append(")");
            }

            String parentSql = """
                    select
                        pn.nspname as parent_schema,
                        pc.relname as parent_table
                    from pg_tables t
                        inner join pg_namespace n on n.nspname = t.schemaname
                        inner join pg_class c on c.relname = t.tablename and n.oid = c.relnamespace
                        inner join pg_inherits i on c.oid = i.inhrelid
                        inner join pg_class pc on i.inhparent = pc.oid
                        inner join pg_namespace pn on pc.relnamespace = pn.oid
                    where c.relname = ?
                        and n.nspname = ?
                    """;
            // querySingleRow returns an empty map when the table has no parent, and the INHERITS
            // clause is then skipped.
            Map<String, Object> parentData = querySingleRow(connection, parentSql, tableName, schemaName);
            if (parentData != null && !parentData.isEmpty()) {
                String parentSchema = (String) parentData.get("parent_schema");
                String parentTable = (String) parentData.get("parent_table");
                // The parent is schema-qualified only when the with-schema option is set, matching
                // how the table's own name was written.
                ddlBuilder.append(" INHERITS (").append(option.isWithSchema() ? parentSchema + "." : "")
                        .append(parentTable)
                        .append(")");
            }

            ddlBuilder.append(";\n");

            // The partition tree is loaded even when partitions are ignored, and
            // createDDLRecursive runs only when the option allows and the tree is not empty.
            List<DbTable.Partition> partitionList = getPartitions(schemaName, tableName, connection);
            if (!option.isIgnorePartition() && !partitionList.isEmpty()) {
                createDDLRecursive(sessionId, ddlBuilder, schemaName, quoteTableName, partitionList, option, connection);
            }

            List<DbTable.Constraint> constraintList = getConstraints(schemaName, tableName, connection);
            for (DbTable.Constraint con : constraintList) {
                // The primary key was already written inside CREATE TABLE, so it is skipped here.
                if ("p".equals(con.getType())) {
                    continue;
                }
                String conName = con.getName();
                if (option.isRenameConstraint()) {
                    // "${TABLE_NAME}" is replaced and each "#" becomes a DecimalFormat digit "0".
                    // For example, "FK_${TABLE_NAME}_##" for table orders becomes pattern
                    // "FK_orders_00", and constraint oid 7 formats as "FK_orders_07".
                    DecimalFormat df = new DecimalFormat(option.getConstraintNamePattern()
                                                                 .replace("${TABLE_NAME}", tableName)
                                                                 .replace("#", "0"));
                    conName = df.format(con.getObjectId());
                }
                // The keyword comes from a reverse lookup in the adapter's constraint map, taking
                // the first key whose value is this contype and lowercasing it. An unknown type
                // gives an empty keyword.
                String type = getSessionAdapter(sessionId).getTableConstraintMap().entrySet().stream()
                                      .filter(e -> e.getValue().equals(con.getType()))
                                      .map(Map.Entry::getKey).findFirst()
                                      .orElse("");
                type = type.toLowerCase(Locale.ROOT);
                ddlBuilder.append("ALTER TABLE ").append(quoteTableName).append(" ADD CONSTRAINT ").append(conName)
                        .append(" ").append(type).append(" (").append(String.join(", ", con.getColumnNames()))
                        .append(")");
                // Foreign keys add a REFERENCES clause qualified with the schema and table
                // getConstraints found, followed by the referenced columns.
                if ("f".equals(con.getType())) {
                    ddlBuilder.append(" REFERENCES ").append(con.getRefSchema()).append(".").append(con.getRefTable())
                            .append(" (").append(con.getRefColumns()).append(");\n");
                } else {
                    ddlBuilder.append(";\n");
                }
            }

            // index
            if (option.isWithIndex()) {

                // The table is passed as "schema.table" text and cast through regclass, so the
                // name is resolved the way the server resolves it. Expression indexes again use
                // pg_get_expr text in place of a column name.
                String indexSql = "select\n"
                        + "    ns.nspname as schema_name, t.relname as table_name,\n"
                        + "    i.relname as index_name,\n"
                        + "    coalesce(a.attname, pg_get_expr(ix.indexprs, ix.indrelid)) as column_name,\n"
                        + "    ix.indisunique as is_unique,\n"
                        + "    ix.indisprimary as is_primary\n"
                        + "from pg_index ix\n"
                        + "    inner join pg_class i on i.oid = ix.indexrelid\n"
                        + "    inner join pg_class t on t.oid = ix.indrelid\n"
                        + "    inner join pg_namespace ns on ns.oid = t.relnamespace\n"
                        + "    left join pg_attribute a on a.attnum = any(ix.indkey) and a.attrelid = ix.indrelid\n"
                        + "where ix.indrelid = ?::text::regclass\n";

                // The indexes are gathered in HashMaps keyed by index name, so the CREATE INDEX
                // statements come out in hash order, not catalog order.
                try (PreparedStatement statement = prepareQuery(connection, indexSql, schemaName + "." + tableName);
                     ResultSet resultSet = statement.executeQuery()) {
                    Map<String, List<String>> indexMap = new HashMap<>();
                    Map<String, String> indexUniqueMap = new HashMap<>();
                    Map<String, String> indexSchemaMap = new HashMap<>();
                    while (resultSet.next()) {
                        String indexName = resultSet.getString("index_name");
                        // The primary key index shares its name with the primary key constraint,
                        // so it is skipped, having already been written in CREATE TABLE.
                        if (Objects.equals(indexName, pkName)) {
                            continue;
                        }
                        String columnName = resultSet.getString("column_name");
                        indexMap.computeIfAbsent(indexName, k -> new ArrayList<>()).add(columnName);
                        indexUniqueMap.put(indexName, resultSet.getString("is_unique"));
                        indexSchemaMap.put(indexName, resultSet.getString("schema_name"));
                    }
                    DecimalFormat df = null;
                    AtomicInteger i = new AtomicInteger(0);
                    if (option.isRenameIndex()) {
                        // The same "${TABLE_NAME}" and "#" substitution as for constraints, but
                        // numbered with a running counter instead of oids.
                        String indexNamePattern = option.getIndexNamePattern().replace("${TABLE_NAME}", tableName)
                                                        .replace("#", "0");
                        // If the expanded pattern exceeds 30 characters, the table name is
                        // shortened by the excess. For "IDX_${TABLE_NAME}_##" with a 30-character
                        // table name the length is 37, so the name is cut to 23 characters and the
                        // pattern is exactly 30.
                        if (indexNamePattern.length() > 30) {
                            indexNamePattern = option.getIndexNamePattern().replace("${TABLE_NAME}",
                                                                                    tableName.substring(0, tableName.length() - (indexNamePattern.length() - 30)))
                                                     .replace("#", "0");
                        }
                        df = new DecimalFormat(indexNamePattern);
                    }
                    for (Map.Entry<String, List<String>> entry : indexMap.entrySet()) {
                        String indexName = entry.getKey();
                        if (Objects.equals(indexName, pkName)) {
                            continue;
                        }
                        String indexSchema = indexSchemaMap.get(indexName);
                        String unique = indexUniqueMap.get(indexName);
                        if (df != null) {
                            // The counter starts at 1 for the first index in iteration order. With
                            // pattern "IDX_orders_00" the names are IDX_orders_01, IDX_orders_02
                            // and so on.
                            indexName = df.format(i.incrementAndGet());
                        }
                        List<String> columns = entry.getValue();
                        // "t" from is_unique selects "unique"; the columns are joined and the
                        // trailing ", " removed as elsewhere.
                        ddlBuilder.append("CREATE ").append("t".equals(unique) ? "unique " : "")
                                .append("INDEX ").append(indexName)
                                .append(" ON ").append(quoteTableName).append(" (");
                        for (String column : columns) {
                            ddlBuilder.append(column).append(", ");
                        }
                        ddlBuilder.setLength(ddlBuilder.length() - 2);
                        ddlBuilder.append(");\n");
                    }
                }
            }

            if (option.isWithComment()) {
                // table comment
                String commentSql = "select obj_description(?::text::regclass) as comment\n";
                // The table comment is read through obj_description on the regclass cast of
                // "schema.table". A table without a comment gets null, and no COMMENT statement is
                // written.
                String tableComment = querySingleString(connection, commentSql, schemaName + "." + tableName);
                if (tableComment != null) {
                    // Single quotes are doubled for the SQL literal, so it's becomes it''s.
                    ddlBuilder.append("COMMENT ON TABLE ").append(quoteTableName)
                            .append(" IS '").append(tableComment.replace("'", "''")).append("';\n");
                }

                // column comment
                String columnCommentSql = "select column_name, col_description(?::text::regclass, ordinal_position) as comment\n" +
                        "from information_schema.columns\n" +
                        "where table_schema = ? and table_name = ?\n";
                // A LinkedHashMap keeps the column order returned by the query, so the COMMENT ON
                // COLUMN lines follow it. Columns with a null comment are skipped below.
                Map<String, String> columnCommentMap = new LinkedHashMap<>();
                try (PreparedStatement statement = prepareQuery(connection, columnCommentSql,
                        schemaName + "." + tableName, schemaName, tableName);
                     ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        columnCommentMap.put(resultSet.getString(1), resultSet.getString(2));
                    }
                } catch (SQLException e) {
                    log.error("Failed to get column comments", e);
                }
                for (Map.Entry<String, String> entry : columnCommentMap.entrySet()) {
                    if (entry.getValue() != null) {
                        ddlBuilder.append("COMMENT ON COLUMN ").append(quoteTableName).append(".")
                                .append(entry.getKey()).append(" IS '").append(entry.getValue().replace("'", "''"))
                                .append("';\n");
                    }
                }
            }
            if (option.isWithTrigger()) {
                // Each non-internal trigger definition is appended with a terminating ";".
                List<String> triggerDdlList = DbUtil.queryForList(connection, "select pg_get_triggerdef(t.oid)\n" +
                                                                              "from pg_trigger t\n" +
                                                                              "    inner join pg_class c on t.tgrelid = c.oid\n" +
                                                                              "    inner join pg_namespace n on c.relnamespace = n.oid\n" +
                                                                              "where n.nspname = ? and c.relname = ? and not t.tgisinternal\n",
                                                                      Arrays.asList(schemaName, tableName),
                                                                      resultSet -> {
                                                                          try {
                                                                              return resultSet.getString(1);
                                                                          } catch (SQLException e) {
                                                                              log.error("Failed to get trigger definition", e);
                                                                          }
                                                                          return null;
                                                                      });
                for (String triggerDdl : triggerDdlList) {
                    ddlBuilder.append(triggerDdl).append(";\n");
                }
            }
            return ddlBuilder.toString();

        } catch (SQLException e) {
            // A metadata or primary key failure anywhere on this path returns null, and loadDDL
            // still reports success with no DDL.
            log.error("Failed to generate table DDL", e);
            return null;
        }
    }

    /**
     * Writes "create table ... partition of parent" for each partition and recurses into its
     * sub-partitions, using the current partition's name as their parent. Sub-partitions are
     * always emitted after the partition they belong to.
     */
    private void createDDLRecursive(String sessionId, StringBuilder builder, String schema, String parentName,
                                    List<DbTable.Partition> partitions, ObjectOption option, Connection connection) {
        for (DbTable.Partition partition : partitions) {
            String partitionName = getSessionAdapter(sessionId).regularize(partition.getName(), true);
            String quotePartitionName;
            if (option.isWithSchema()) {
                quotePartitionName = schema + "." + partitionName;
            } else {
                quotePartitionName = partitionName;
            }
            // The high value holds the bound text from pg_get_expr, for example "FOR VALUES FROM
            // ('2024-01-01') TO ('2024-02-01')", so it follows the parent name directly.
            builder.append("create table ").append(quotePartitionName).append(" partition of ").append(parentName)
                    .append("\n ")
                    .append(partition.getHighValue());
            // The partition's own strategy is looked up by oid, which is formatted into the SQL.
            // Only a partition that is itself partitioned returns a row.
            String partitionSql = """
                    SELECT
                        c.relname AS table_name,
                        CASE pt.partstrat
                            WHEN 'r' THEN 'RANGE'
                            WHEN 'l' THEN 'LIST'
                            WHEN 'h' THEN 'HASH'
                            ELSE 'UNKNOWN'
                        END AS partition_type,
                        ARRAY(
                            SELECT a.attname
                            FROM unnest(pt.partattrs) AS partatt(attnum)
                            JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum = partatt.attnum
                        ) AS partition_columns
                    FROM pg_class c
                        JOIN pg_partitioned_table pt ON c.oid = pt.partrelid
                    WHERE c.oid = %s
                    """.formatted(partition.getObjectId());
            Map<String, Object> partitionData = DbUtil.queryForObject(connection, partitionSql, resultSet -> {
                Map<String, Object> partitionInfo = new HashMap<>();
                try {
                    partitionInfo.put("table_name", resultSet.getString("table_name"));
                    partitionInfo.put("partition_type", resultSet.getString("partition_type"));
                    Array cols = resultSet.getArray("partition_columns");
                    List<String> partitionKeyList = new ArrayList<>();
                    if (cols != null) {
                        for (Object col : (Object[]) cols.getArray()) {
                            partitionKeyList.add(col.toString());
                        }
                    }
                    partitionInfo.put("partition_columns", String.join(", ", partitionKeyList));
                } catch (SQLException e) {
                    log.error("Failed to get partition data", e);
                }
                return partitionInfo;
            });
            // A partitioned partition adds its own "partition by" clause, so its sub-partitions
            // written later have a parent that accepts them.
            if (partitionData != null && !partitionData.isEmpty()) {
                String partitionType = ((String) partitionData.get("partition_type")).toLowerCase(Locale.ROOT);
                String partitionColumns = String.join(",", (String) partitionData.get("partition_columns"));
                builder.append("\n  partition by ").append(partitionType).append("(").append(partitionColumns)
                        .append(")");
            }
            builder.append(";\n");
            // The parent name handed down is the quoted, possibly schema-qualified name written
            // for this partition.
            if (partition.getSubPartitions() != null && !partition.getSubPartitions().isEmpty()) {
                createDDLRecursive(sessionId, builder, schema, quotePartitionName, partition.getSubPartitions(), option,
                        connection);
            }
        }
    }

    /**
     * Runs one user statement under a savepoint and returns the first page of rows or the update
     * count. A result set that is not used up stays in the session under a new id for
     * loadMoreData. Writes, and queries with a RETURNING clause, mark the session dirty. Reads
     * that finish commit only when nothing is dirty. On an SQL error the statement rolls back to
     * its savepoint, and the server's error position is returned as a 0-based offset.
     */
    @Override
    public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // The trimmed SQL is written back to the wrapper so that later steps and the history entry
        // see the same text.
        String sql = sqlWrapper.getSql().trim();
        sqlWrapper.setSql(sql);
        log.info("SQL for execute: {}", sql);
        log.info("Params: {}", sqlWrapper.getInParams());
        PreparedStatement ps = null;
        String executionId = sqlWrapper.getExecutionId();
        Savepoint savepoint = null;
        try {
            long startTime = System.currentTimeMillis();
            // The savepoint comes before the statement because PostgreSQL aborts the whole
            // transaction after an error. Rolling back to it undoes only this statement and keeps
            // the user's earlier uncommitted work.
            savepoint = connection.setSavepoint();
            ps = connection.prepareStatement(sql);
            for (int i = 0; i < sqlWrapper.getInParams().size(); i++) {
                Object paramValue = sqlWrapper.getInParams().get(i);
                try {
                    // processInParam binds one value by index. Any failure closes the statement
                    // and returns the message, without rolling back to the savepoint.
                    processInParam(sqlWrapper, i, connection, ps, paramValue);
                } catch (Exception e) {
                    log.error("Failed to set parameter", e);
                    if (ps != null) {
                        ps.close();
                    }
                    return ResultGenerator.genFailedResult(e.getMessage());
                }
            }
            // The statement is registered under the execution id so the superclass can reach it
            // while it runs; isCancelled below checks the same id.
            registerStatement(executionId, ps);
            boolean isResultSet = ps.execute();
            ps.setFetchSize(50);
            DbData dbData = new DbData();
            dbData.setResultSet(isResultSet);
            Table defaultTable = sqlWrapper.getDefaultTable();
            if (isResultSet) {
                // The result set is registered under the same execution id as the statement.
                ResultSet resultSet = ps.getResultSet();
                registerResultSet(executionId, resultSet);
                ResultSetMetaData metaData = resultSet.getMetaData();
                int columnCount = metaData.getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    DbData.Column column = new DbData.Column();
                    column.setTableName(metaData.getTableName(i));
                    column.setName(metaData.getColumnName(i));
                    column.setIndex(i - 1);
                    column.setLabel(metaData.getColumnLabel(i));
                    String columnTypeName = metaData.getColumnTypeName(i);
                    column.setTypeName(columnTypeName);
                    // A tid column named ctid is reported as ROWID, and geography as
                    // LostTypes.GEOGRAPHY. Every other column keeps the driver's type code.
                    if (columnTypeName.equals("tid") && column.getName().equalsIgnoreCase("ctid")) {
                        column.setType(java.sql.Types.ROWID);
                    } else if (columnTypeName.equals("geography")) {
                        column.setType(LostTypes.GEOGRAPHY);
                    } else {
                        column.setType(metaData.getColumnType(i));
                    }
                    // The driver names array types with a leading underscore, so "_text" is shown
                    // as "text[]".
                    if (column.getType() == java.sql.Types.ARRAY) {
                        if (columnTypeName.startsWith("_")) {
                            String baseTypeName = columnTypeName.substring(1);
                            column.setTypeName(baseTypeName + "[]");
                        } else {
                            column.setTypeName(columnTypeName + "[]");
                        }
                    }
                    column.setLength(metaData.getPrecision(i));
                    column.setScale(metaData.getScale(i));
                    // Money columns get scale 2 whatever the metadata reports, matching the
                    // decimal value handleMoney produces.
                    if (columnTypeName.equals("money")) {
                        column.setScale(2);
                    }
                    dbData.addColumn(column);
                }
                // For a simple select on one table, a virtual row-id column is appended only if
                // the result has every column it is built from. Without a schema, the table is
                // assumed to be in "public".
                if (sqlWrapper.isSimpleSelect() && defaultTable != null) {
                    String tableName = defaultTable.getName();
                    String schemaName = defaultTable.getSchemaName() != null ? defaultTable.getSchemaName() : "public";
                    HashSet<String> columnNameSet = dbData.getColumns().stream()
                            .map(DbData.Column::getName)
                            .collect(Collectors.toCollection(HashSet::new));
                    DbData.Column rowIdCol = getVirtualRowId(connection, schemaName, tableName);
                    if (rowIdCol != null && columnNameSet.containsAll(rowIdCol.getRefColumnNames())) {
                        dbData.addColumn(rowIdCol);
                    }
                }
                // Rows are read until the cursor runs out, a cancel request arrives, or
                // DbData.SIZE_PER_PAGE rows are collected. A cancel sets pause, which keeps the
                // result set open below.
                while (resultSet.next()) {
                    if (isCancelled(executionId)) {
                        dbData.setPause(true);
                        log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                        break;
                    }
                    DbData.Row dataRow = new DbData.Row();
                    for (int i = 1; i <= columnCount; i++) {
                        // The callback lets the type dispatch in processData send json, money,
                        // uuid, geography and other custom types to processSelfData for the
                        // current row.
                        processData(metaData, i, resultSet, session, dataRow, (type, p) -> processSelfData(type, p, session, resultSet, dataRow, metaData));
                    }
                    dbData.addRow(dataRow);
                    if (dbData.getRows().size() >= DbData.SIZE_PER_PAGE) {
                        break;
                    }
                }
                // A RETURNING clause means the statement changed data even though it returned
                // rows, so it is treated as an uncommitted write.
                if (sqlWrapper.hasReturningClause()) {
                    dbData.setUncommitted(true);
                    session.setDirty(true);
                }
                // Once the cursor is exhausted (or an uncancelled read found no rows, where
                // isAfterLast is false), the read-only transaction is committed unless
                // uncommitted changes are pending. This releases the snapshot without committing
                // the user's edits.
                if (resultSet.isAfterLast() || dbData.getRows().isEmpty() && !dbData.isPause()) {
                    resultSet.close();
                    ps.close();
                    dbData.setRsId(null);
                    if (!session.isDirty()) {
                        connection.commit();
                    }
                } else {
                    // An unfinished result set is kept in the session under a new id together with
                    // its execution id. loadMoreData needs that id to continue and to check for
                    // cancellation.
                    String rsId = UUIDUtil.randomString();
                    session.addResultSet(rsId, resultSet, executionId);
                    dbData.setRsId(rsId);
                }
            } else {
                // A non-query statement is always treated as uncommitted at first. The auto-commit
                // check below is the only thing that clears that state.
                dbData.setUpdateCount(ps.getUpdateCount());
                dbData.setUncommitted(true);
                session.setDirty(true);
                ps.close();
            }
            // With auto-commit requested, the statement commits when it changed rows or is not
            // DML. A CREATE TABLE commits, while an UPDATE that matched 0 rows stays pending with
            // the session dirty.
            if (sqlWrapper.isAutoCommit() && (dbData.getUpdateCount() > 0 || !sqlWrapper.isDML())) {
                connection.commit();
                session.setDirty(false);
                dbData.setUncommitted(false);
            }
            long endTime = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", endTime - startTime);
            dbData.setDuration(endTime - startTime);

            // History is saved only when the wrapper asks for it, using the connection's
            // identifier, the start time and the duration.
            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, startTime, dbData.getDuration());
            }
            // The statement is unregistered even when its result set stays open in the session for
            // more pages.
            unregisterStatement(executionId);
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException expt) {
                    log.error("Failed to close statement", expt);
                }
            }
            // The savepoint rollback keeps the transaction usable after the error, so earlier
            // uncommitted work survives.
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                } catch (SQLException expt) {
                    log.error("Failed to rollback to savepoint", expt);
                }
            }
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(),
                    e.getMessage(), e);
            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());
            try {
                // The driver's exception class is looked up by name through reflection, so it is
                // not needed at compile time. If the class is absent, the error position is simply
                // left unset.
                Class<?> psqlClass = Class.forName("org.postgresql.util.PSQLException");
                if (psqlClass.isInstance(e)) {
                    Method method = psqlClass.getMethod("getServerErrorMessage");
                    Object serverErrorMessage = method.invoke(e);
                    if (serverErrorMessage != null) {
                        Method getPositionMethod = serverErrorMessage.getClass().getMethod("getPosition");
                        int position = (int) getPositionMethod.invoke(serverErrorMessage);
                        // The server reports a 1-based character position, so position 15 becomes
                        // offset 14. A missing position, reported as 0, gives -1.
                        dbData.setErrorPosition(position - 1);
                    }
                }
            } catch (Exception ex) {
                log.error("Failed to get error position", ex);
            }
            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        } catch (Exception e) {
            // Non-SQL failures, such as IOException while reading values, also roll back to the
            // savepoint, but they return no DbData error details.
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                } catch (SQLException expt) {
                    log.error("Failed to rollback to savepoint", expt);
                }
            }
            log.error("SQL execution failed", e);
            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed")
                                                                       .formatted(e.getMessage()));
        }
    }

    /**
     * Binds each parameter list in turn, adds it to one batch and runs the batch under a
     * savepoint. The summed update count and the auto-commit rule decide whether to commit or mark
     * the session dirty. SQL errors return the state, code and 0-based error position as in
     * execute.
     */
    @Override
    public Result<DbData> executeBatch(String sessionId, SqlWrapper sqlWrapper, List<List<Object>> paramsList) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String sql = sqlWrapper.getSql();
        log.info("SQL for executeBatch: {}", sql);
        log.info("Params Group Count: {}", paramsList.size());
        String executionId = sqlWrapper.getExecutionId();
        Savepoint savepoint = null;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // connect turns auto-commit off, so normally a savepoint is taken; it is skipped if
            // auto-commit was turned on elsewhere.
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
            registerStatement(executionId, ps);
            long startTime = System.currentTimeMillis();
            // Each inner list is one row of parameters bound by index. A failure to bind returns
            // at once, before anything is executed.
            for (List<Object> params : paramsList) {
                for (int i = 0; i < params.size(); i++) {
                    Object paramValue = params.get(i);
                    try {
                        processInParam(sqlWrapper, i, connection, ps, paramValue);
                    } catch (Exception e) {
                        log.error("Failed to set parameter", e);
                        return ResultGenerator.genFailedResult(e.getMessage());
                    }
                }
                ps.addBatch();
            }
            // Execute batch
            int[] updateCounts = ps.executeBatch();
            // executeBatch may report negative codes for rows that succeeded without a known
            // count. A negative sum then falls back to the number of parameter groups; three
            // groups each reported as -2 sum to -6 and give an update count of 3.
            int updateCount = IntStream.of(updateCounts).sum();
            DbData dbData = new DbData();
            if (updateCount < 0) {
                dbData.setUpdateCount(paramsList.size());
            } else {
                dbData.setUpdateCount(updateCount);
            }
            // The same commit rule as in execute. When it does not commit, the batch is marked
            // uncommitted and the session dirty, even if no rows changed.
            if (sqlWrapper.isAutoCommit() && (dbData.getUpdateCount() > 0 || !sqlWrapper.isDML())) {
                connection.commit();
                dbData.setUncommitted(false);
                session.setDirty(false);
            } else {
                dbData.setUncommitted(true);
                session.setDirty(true);
            }
            long endTime = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", endTime - startTime);
            dbData.setDuration(endTime - startTime);
            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, startTime, dbData.getDuration());
            }
            unregisterStatement(executionId);
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                } catch (SQLException expt) {
                    log.error("Failed to rollback to savepoint", expt);
                }
            }
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage());
            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());
            try {
                Class<?> psqlClass = Class.forName("org.postgresql.util.PSQLException");
                if (psqlClass.isInstance(e)) {
                    Method method = psqlClass.getMethod("getServerErrorMessage");
                    Object serverErrorMessage = method.invoke(e);
                    if (serverErrorMessage != null) {
                        Method getPositionMethod = serverErrorMessage.getClass().getMethod("getPosition");
                        int position = (int) getPositionMethod.invoke(serverErrorMessage);
                        dbData.setErrorPosition(position - 1);
                    }
                }
            } catch (Exception ex) {
                log.error("Failed to get error position", ex);
            }
            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        }
    }

    /**
     * Turns one value of a custom PostgreSQL type into a plain value appended to the row. json,
     * jsonb and uuid become their text, money a double, and geography WKT text; any other type
     * goes through convertNestedValue. Exactly one value is added per call, except when an
     * SQLException is logged and nothing is added.
     */
    private void processSelfData(String type, Integer index, Session session, ResultSet resultSet, DbData.Row row,
                                 ResultSetMetaData metaData) {
        try {
            String stringData;
            // A type without a case falls out of the switch to the generic conversion after it.
            switch (type) {
                case "json":
                    stringData = resultSet.getString(index);
                    if (stringData == null) {
                        row.add(null);
                        return;
                    }
                    row.add(stringData);
                    return;
                case "jsonb":
                    stringData = resultSet.getString(index);
                    if (stringData == null) {
                        row.add(null);
                        return;
                    }
                    row.add(stringData);
                    return;
                // A null money value becomes 0, not null, because handleMoney maps null to 0.
                case "money":
                    row.add(handleMoney(resultSet.getString(index)));
                    return;
                case "uuid":
                    stringData = resultSet.getString(index);
                    if (stringData == null) {
                        row.add(null);
                        return;
                    }
                    row.add(stringData);
                    return;
                // The geography object from the driver is passed to convertEWKBToWKT, which reads
                // its hex payload.
                case "geography":
                    Object geometry = resultSet.getObject(index);
                    if (geometry == null) {
                        row.add(null);
                        return;
                    }
                    String wktValue = convertEWKBToWKT(geometry);
                    row.add(wktValue);
                    return;
            }
            row.add(convertNestedValue(resultSet.getObject(index)));
        } catch (SQLException e) {
            log.error("Failed to get column data", e);
        }
    }

    /**
     * Parses a formatted money string by keeping only digits, dots and minus signs. Null or an
     * unparseable remainder gives 0, and a parse failure is logged.
     */
    private double handleMoney(String value) {
        if (value == null)
            return 0;
        // For example, "$1,234.56" becomes "1234.56", giving 1234.56, and "-$5.00" becomes
        // "-5.00", giving -5.0.
        String cleaned = value.replaceAll("[^\\d.-]", "");
        try {
            return Double.parseDouble(cleaned);
        } catch (NumberFormatException e) {
            log.error("Failed to parse money value: {}", value, e);
            return 0;
        }
    }

    /**
     * Arrays and money are handled here before the superclass sees them. Arrays are converted into
     * nested DbData, and money goes to processSelfData. Every other column goes to the superclass
     * together with the same callback.
     */
    @Override
    protected void processData(ResultSetMetaData metaData, int i, ResultSet resultSet, Session session, DbData.Row row,
                               BiConsumer<String, Integer> processSelfData) throws SQLException, IOException {
        String columnType = metaData.getColumnTypeName(i);
        // The check uses the JDBC type code, so every array type is caught, whatever its element
        // type name.
        if (metaData.getColumnType(i) == java.sql.Types.ARRAY) {
            row.add(convertNestedValue(resultSet.getObject(i)));
        } else if ("money".equals(columnType)) {
            processSelfData(columnType, i, session, resultSet, row, metaData);
        } else {
            super.processData(metaData, i, resultSet, session, row, processSelfData);
        }
    }

    /**
     * Recursively converts java.sql.Array and Struct values into DbData tables and returns any
     * other value unchanged, null included. If a conversion throws SQLException, the original
     * value is returned.
     */
    private Object convertNestedValue(Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (value instanceof java.sql.Array) {
                return arrayToDbData((java.sql.Array) value);
            } else if (value instanceof Struct) {
                return structToDbData((Struct) value);
            }
            return value;
        } catch (SQLException expt) {
            log.error("Failed to convert nested value", expt);
            return value;
        }
    }

    /**
     * Reads an SQL array through getResultSet, which gives one row per element with an index
     * column and a value column. Each cell is converted recursively. The array is freed once the
     * read is done.
     */
    private DbData arrayToDbData(java.sql.Array array) throws SQLException {
        DbData result = new DbData();
        // If the driver gives no result set, the Java array from getArray is converted instead,
        // and free is not called on that path.
        ResultSet rs = array.getResultSet();
        if (rs == null) {
            return arrayValueToDbData(array.getArray());
        }
        try (rs) {
            ResultSetMetaData meta = rs.getMetaData();
            int cols = meta.getColumnCount();
            for (int i = 1; i <= cols; i++) {
                DbData.Column column = new DbData.Column();
                String label = meta.getColumnLabel(i);
                // A column without a label gets "COLUMN_n", for example "COLUMN_2", so every
                // nested column has a name.
                if (StringUtils.isBlank(label)) {
                    label = "COLUMN_" + i;
                }
                column.setName(label);
                column.setLabel(label);
                column.setIndex(i - 1);
                column.setType(meta.getColumnType(i));
                column.setTypeName(meta.getColumnTypeName(i));
                column.setLength(meta.getPrecision(i));
                column.setScale(meta.getScale(i));
                result.addColumn(column);
            }
            while (rs.next()) {
                DbData.Row data = new DbData.Row();
                for (int i = 1; i <= cols; i++) {
                    data.add(convertNestedValue(rs.getObject(i)));
                }
                result.addRow(data);
            }
            // If every element is a one-row DbData of the same shape, the index and value table is
            // replaced by a single table of those element rows.
            DbData flattened = tryFlattenIndexedNestedData(result);
            if (flattened != null) {
                return flattened;
            }
        } finally {
            try {
                array.free();
            } catch (SQLException expt) {
                log.debug("Failed to free nested array", expt);
            }
        }
        return result;
    }

    /**
     * Applies only when the first two columns are named INDEX and VALUE, ignoring case. It
     * collects the value column from each row and passes that list to tryFlattenDbDataArray,
     * returning null whenever flattening does not apply.
     */
    private DbData tryFlattenIndexedNestedData(DbData data) {
        if (data.getColumns().size() < 2) {
            return null;
        }
        String firstColumnName = data.getColumns().get(0).getName();
        String secondColumnName = data.getColumns().get(1).getName();
        if (!"INDEX".equalsIgnoreCase(firstColumnName) || !"VALUE".equalsIgnoreCase(secondColumnName)) {
            return null;
        }
        List<Object> values = new ArrayList<>(data.getRows().size());
        for (DbData.Row row : data.getRows()) {
            values.add(row.get(1));
        }
        return tryFlattenDbDataArray(values);
    }

    /**
     * Converts a plain Java array into DbData. Elements are converted recursively, and flattening
     * is tried first. Otherwise the result is a two-column INDEX and VALUE table with 1-based
     * indexes, so {10, 20} becomes rows (1, 10) and (2, 20). A null or non-array object gives an
     * empty DbData.
     */
    private DbData arrayValueToDbData(Object arrayObject) {
        DbData result = new DbData();
        if (arrayObject == null || !arrayObject.getClass().isArray()) {
            return result;
        }
        int length = java.lang.reflect.Array.getLength(arrayObject);
        List<Object> values = new ArrayList<>(length);
        // The first non-null element is the sample that sets the VALUE column's type, so later
        // elements of another class do not change that type.
        Object sample = null;
        for (int i = 0; i < length; i++) {
            Object value = convertNestedValue(java.lang.reflect.Array.get(arrayObject, i));
            values.add(value);
            if (sample == null && value != null) {
                sample = value;
            }
        }
        DbData flattened = tryFlattenDbDataArray(values);
        if (flattened != null) {
            return flattened;
        }
        // The INDEX column is typed NUMERIC with the type name "NUMBER".
        DbData.Column indexColumn = new DbData.Column();
        indexColumn.setName("INDEX");
        indexColumn.setLabel("INDEX");
        indexColumn.setIndex(0);
        indexColumn.setType(java.sql.Types.NUMERIC);
        indexColumn.setTypeName("NUMBER");
        result.addColumn(indexColumn);
        DbData.Column valueColumn = new DbData.Column();
        valueColumn.setName("VALUE");
        valueColumn.setLabel("VALUE");
        valueColumn.setIndex(1);
        valueColumn.setType(resolveSqlType(sample));
        valueColumn.setTypeName(resolveSqlTypeName(sample));
        result.addColumn(valueColumn);
        for (int i = 0; i < length; i++) {
            DbData.Row row = new DbData.Row();
            row.add(i + 1);
            row.add(values.get(i));
            result.addRow(row);
        }
        return result;
    }

    /**
     * Merges a list of nested one-row DbData values into a single table with one row per element.
     * Every non-null value must be a DbData with exactly one row and the same column names and
     * types as the first one, or the method returns null. It also returns null when every value is
     * null.
     */
    private DbData tryFlattenDbDataArray(List<Object> values) {
        DbData template = null;
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            // A scalar element or a nested table with zero or several rows stops flattening, and
            // the caller keeps the INDEX and VALUE form.
            if (!(value instanceof DbData nestedData) || nestedData.getRows().size() != 1) {
                return null;
            }
            if (template == null) {
                template = nestedData;
            } else if (!hasSameColumns(template, nestedData)) {
                return null;
            }
        }
        // A list with only nulls has no template to take columns from.
        if (template == null) {
            return null;
        }
        DbData result = new DbData();
        for (DbData.Column column : template.getColumns()) {
            DbData.Column copy = new DbData.Column();
            copy.setName(column.getName());
            copy.setLabel(column.getLabel());
            copy.setIndex(column.getIndex());
            copy.setType(column.getType());
            copy.setTypeName(column.getTypeName());
            copy.setLength(column.getLength());
            copy.setScale(column.getScale());
            result.addColumn(copy);
        }
        // Rows follow the input order, and null elements become rows of nulls. For example, [d1,
        // null, d2] gives three rows with the middle one empty.
        for (Object value : values) {
            DbData.Row row = new DbData.Row();
            DbData nestedData = value instanceof DbData nested ? nested : null;
            if (nestedData != null && !nestedData.getRows().isEmpty()) {
                DbData.Row nestedRow = nestedData.getRows().get(0);
                for (int i = 0; i < template.getColumns().size(); i++) {
                    row.add(nestedRow.get(i));
                }
            } else {
                for (int i = 0; i < template.getColumns().size(); i++) {
                    row.add(null);
                }
            }
            result.addRow(row);
        }
        return result;
    }

    /**
     * Two tables match when they have the same number of columns and, position by position, the
     * same names and type codes. Type names, length and scale are not compared.
     */
    private boolean hasSameColumns(DbData left, DbData right) {
        if (left.getColumns().size() != right.getColumns().size()) {
            return false;
        }
        for (int i = 0; i < left.getColumns().size(); i++) {
            DbData.Column leftColumn = left.getColumns().get(i);
            DbData.Column rightColumn = right.getColumns().get(i);
            if (!Objects.equals(leftColumn.getName(), rightColumn.getName())) {
                return false;
            }
            if (leftColumn.getType() != rightColumn.getType()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns a struct into a one-row DbData with one column per attribute, named ATTR_1, ATTR_2 and
     * so on. Column types come from the raw attribute values before conversion, and each cell is
     * converted recursively.
     */
    private DbData structToDbData(Struct struct) throws SQLException {
        DbData result = new DbData();
        DbData.Row row = new DbData.Row();
        // Null attributes give a DbData with no columns and no rows.
        Object[] attrs = struct.getAttributes();
        if (attrs == null) {
            return result;
        }
        for (int i = 0; i < attrs.length; i++) {
            Object value = attrs[i];
            DbData.Column column = new DbData.Column();
            column.setName("ATTR_" + (i + 1));
            column.setLabel("ATTR_" + (i + 1));
            column.setIndex(i);
            // A nested Struct attribute is typed STRUCT from its raw value, while its cell becomes
            // a converted DbData.
            column.setType(resolveSqlType(value));
            column.setTypeName(resolveSqlTypeName(value));
            result.addColumn(column);
            row.add(convertNestedValue(value));
        }
        result.addRow(row);
        return result;
    }

    /**
     * Maps a Java value to a java.sql.Types code for nested columns. Every integer and
     * floating-point class maps to NUMERIC, DbData maps to STRUCT, and anything unknown maps to
     * JAVA_OBJECT.
     */
    private int resolveSqlType(Object value) {
        if (value == null) {
            return java.sql.Types.NULL;
        }
        if (value instanceof String) {
            return java.sql.Types.VARCHAR;
        }
        // Integer, Short and Long share NUMERIC with Float, Double and BigDecimal, so the nested
        // column does not tell integers from fractions.
        if (value instanceof Integer || value instanceof Short || value instanceof Long) {
            return java.sql.Types.NUMERIC;
        }
        if (value instanceof Float || value instanceof Double || value instanceof BigDecimal) {
            return java.sql.Types.NUMERIC;
        }
        if (value instanceof Boolean) {
            return java.sql.Types.BOOLEAN;
        }
        if (value instanceof Timestamp) {
            return java.sql.Types.TIMESTAMP;
        }
        if (value instanceof Date) {
            return java.sql.Types.DATE;
        }
        if (value instanceof Time) {
            return java.sql.Types.TIME;
        }
        if (value instanceof byte[]) {
            return java.sql.Types.BINARY;
        }
        if (value instanceof Array) {
            return java.sql.Types.ARRAY;
        }
        if (value instanceof Struct) {
            return java.sql.Types.STRUCT;
        }
        // A value already converted to DbData is typed as a struct.
        if (value instanceof DbData) {
            return java.sql.Types.STRUCT;
        }
        return java.sql.Types.JAVA_OBJECT;
    }

    /**
     * Returns the type name that goes with resolveSqlType's code for the same value. Struct values
     * use the database's own type name when it can be read.
     */
    private String resolveSqlTypeName(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof String) {
            return "VARCHAR";
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Long) {
            return "NUMERIC";
        }
        if (value instanceof Float || value instanceof Double || value instanceof BigDecimal) {
            return "NUMERIC";
        }
        if (value instanceof Boolean) {
            return "BOOLEAN";
        }
        if (value instanceof Timestamp) {
            return "TIMESTAMP";
        }
        if (value instanceof Date) {
            return "DATE";
        }
        if (value instanceof Time) {
            return "TIME";
        }
        if (value instanceof byte[]) {
            return "BYTEA";
        }
        if (value instanceof Array) {
            return "ARRAY";
        }
        // If the struct's SQL type name cannot be read, the generic "STRUCT" is used.
        if (value instanceof Struct structValue) {
            try {
                return structValue.getSQLTypeName();
            } catch (SQLException expt) {
                log.debug("Failed to get struct SQL type name", expt);
                return "STRUCT";
            }
        }
        if (value instanceof DbData) {
            return "STRUCT";
        }
        // Unknown classes use their simple class name in upper case, so a java.util.UUID value
        // gives "UUID".
        return value.getClass().getSimpleName().toUpperCase(Locale.ROOT);
    }

    /**
     * Reads the hex string behind a geography value and hands it to parseEWKBHexToWKT. Any
     * failure, including a missing getValue method, falls back to the object's toString.
     */
    private String convertEWKBToWKT(Object geometry) {
        try {
            // 使用反射调用 getValue 方法
            Class<?> clazz = geometry.getClass();
            // Reflection means no compile-time dependency on the driver's geometry object class;
            // any class with a public getValue returning a String works.
            Method method = clazz.getMethod("getValue");
            String rawData = (String) method.invoke(geometry);
            if (rawData == null || rawData.isEmpty()) {
                return null;
            }
            return parseEWKBHexToWKT(rawData);
        } catch (Exception e) {
            log.error("Failed to convert EWKB to WKT using reflection", e);
            return geometry.toString();
        }
    }

    /**
     * Decodes EWKB hex just enough to print a point: the byte-order flag, the type word, an
     * optional SRID, then two doubles. Only geometry type 1 becomes text, as "POINT(x y)" with six
     * decimals. Other types give an "UNSUPPORTED GEOMETRY TYPE n" string, and a parse error
     * returns the hex unchanged.
     */
    private String parseEWKBHexToWKT(String hex) {
        try {
            byte[] bytes = hexStringToByteArray(hex);
            // The first byte selects byte order; the value 1 means little-endian, and any other
            // value is treated as big-endian.
            boolean littleEndian = bytes[0] == 1;
            int type = readInt(bytes, 1, littleEndian);
            // If the SRID flag bit is set, a 4-byte SRID follows the type. The low 28 bits keep
            // only the base geometry type.
            boolean hasSRID = (type & 0x20000000) != 0;
            int geometryType = type & 0x0FFFFFFF;
            int offset = 5;
            // The coordinates start after the order byte and the type word, at offset 5, or at
            // offset 9 when an SRID is present. With an SRID, x is read from bytes 9 to 16 and y
            // from 17 to 24.
            if (hasSRID) {
                offset += 4;
            }
            if (geometryType == 1) {
                double x = readDouble(bytes, offset, littleEndian);
                double y = readDouble(bytes, offset + 8, littleEndian);
                return String.format("POINT(%.6f %.6f)", x, y);
            } else {
                log.warn("Unsupported geometry type: {}", geometryType);
                return "UNSUPPORTED GEOMETRY TYPE " + geometryType;
            }
        } catch (Exception e) {
            log.error("Failed to parse EWKB hex string", e);
            // On failure the raw hex is returned so the cell still shows something.
            return hex;
        }
    }

    /**
     * Converts two hex characters into one byte, so "0A" gives 10. An odd-length string fails when
     * reading its last pair, and the caller catches the exception.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Builds an int from four bytes in the given order. Bytes 01 00 00 00 read as 1 little-endian
     * and as 16777216 big-endian.
     */
    private int readInt(byte[] bytes, int offset, boolean littleEndian) {
        if (littleEndian) {
            // Masking with 0xFF stops sign extension, so a byte of -1 adds 255 instead of setting
            // every higher bit.
            return (bytes[offset] & 0xFF)
                    | ((bytes[offset + 1] & 0xFF) << 8)
                    | ((bytes[offset + 2] & 0xFF) << 16)
                    | ((bytes[offset + 3] & 0xFF) << 24);
        } else {
            return ((bytes[offset] & 0xFF) << 24)
                    | ((bytes[offset + 1] & 0xFF) << 16)
                    | ((bytes[offset + 2] & 0xFF) << 8)
                    | (bytes[offset + 3] & 0xFF);
        }
    }

    /**
     * Builds the 64 raw bits of an IEEE double from eight bytes in the given order. Each byte is
     * widened to long before shifting so the shifts by 32 to 56 are not lost.
     */
    private double readDouble(byte[] bytes, int offset, boolean littleEndian) {
        long bits;
        if (littleEndian) {
            bits = ((long) (bytes[offset] & 0xFF))
                    | ((long) (bytes[offset + 1] & 0xFF) << 8)
                    | ((long) (bytes[offset + 2] & 0xFF) << 16)
                    | ((long) (bytes[offset + 3] & 0xFF) << 24)
                    | ((long) (bytes[offset + 4] & 0xFF) << 32)
                    | ((long) (bytes[offset + 5] & 0xFF) << 40)
                    | ((long) (bytes[offset + 6] & 0xFF) << 48)
                    | ((long) (bytes[offset + 7] & 0xFF) << 56);
        } else {
            bits = ((long) (bytes[offset] & 0xFF) << 56)
                    | ((long) (bytes[offset + 1] & 0xFF) << 48)
                    | ((long) (bytes[offset + 2] & 0xFF) << 40)
                    | ((long) (bytes[offset + 3] & 0xFF) << 32)
                    | ((long) (bytes[offset + 4] & 0xFF) << 24)
                    | ((long) (bytes[offset + 5] & 0xFF) << 16)
                    | ((long) (bytes[offset + 6] & 0xFF) << 8)
                    | ((long) (bytes[offset + 7] & 0xFF));
        }
        return Double.longBitsToDouble(bits);
    }

    /**
     * Returns the next page of a result set kept by execute, registered again under its execution
     * id so it can still be cancelled. A finished cursor closes its statement, commits if the
     * session is not dirty, and returns a null result set id. Otherwise the same id is returned
     * for the next call.
     */
    @Override
    public Result<DbData> loadMoreData(String sessionId, String resultSetId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // The session's stored connection is used directly instead of getConnection, since the
        // kept result set belongs to that connection and cannot carry over to a new one.
        Connection connection = session.getConnection();
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectionInvalid"));
        }
        ResultSet resultSet = session.getResultSet(resultSetId);
        if (resultSet == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidResultSet"));
        }
        String executionId = session.getExecutionId(resultSetId);
        registerResultSet(executionId, resultSet);
        try {
            DbData dbData = new DbData();
            long startTime = System.currentTimeMillis();
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            // Column metadata is read fresh on each page, straight from the driver, without
            // execute's tid, geography, array-name or money adjustments.
            for (int i = 1; i <= columnCount; i++) {
                DbData.Column column = new DbData.Column();
                column.setTableName(metaData.getTableName(i));
                column.setName(metaData.getColumnName(i));
                column.setIndex(i - 1);
                column.setLabel(metaData.getColumnLabel(i));
                column.setTypeName(metaData.getColumnTypeName(i));
                column.setType(metaData.getColumnType(i));
                column.setLength(metaData.getPrecision(i));
                column.setScale(metaData.getScale(i));
                dbData.addColumn(column);
            }
            while (resultSet.next()) {
                if (isCancelled(executionId)) {
                    dbData.setPause(true);
                    log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                    break;
                }
                DbData.Row data = new DbData.Row();
                for (int i = 1; i <= columnCount; i++) {
                    processData(metaData, i, resultSet, session, data, (type, p) -> processSelfData(type, p, session, resultSet, data, metaData));
                }
                dbData.addRow(data);
                if (dbData.getRows().size() >= DbData.SIZE_PER_PAGE) {
                    break;
                }
            }
            // When a page stops at exactly DbData.SIZE_PER_PAGE rows, next() has not been called
            // past the last row, so isAfterLast is false and the result set stays open. A later
            // call then finds no more rows.
            if (resultSet.isAfterLast()) {
                dbData.setRsId(null);
                session.removeResultSet(resultSetId).getStatement().close();
                if (!session.isDirty()) {
                    connection.commit();
                }
                unregisterResultSet(executionId);
            } else {
                // The same id is returned so the client can ask for the page after this one.
                dbData.setRsId(resultSetId);
            }
            long endTime = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", endTime - startTime);
            dbData.setDuration(endTime - startTime);

            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            log.error("SQL execution failed", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        } catch (IOException e) {
            log.error("SQL execution failed", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed")
                                                                       .formatted(e.getMessage()));
        }
    }

    /**
     * Returns a stream kept in the session under streamId, reset to its mark so each request reads
     * it from the start. A stream that does not support reset fails with GetInputStreamFailed.
     */
    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String streamId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        InputStream inputStream = session.getStream(streamId);
        if (inputStream == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidBlob"));
        }
        try {
            inputStream.reset();
        } catch (IOException e) {
            log.error("Failed to reset input stream", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed")
                                                                       .formatted(e.getMessage()));
        }
        return ResultGenerator.genOkResult(inputStream);
    }

    /**
     * Commits the session's transaction and clears the dirty flag, which later reads use to decide
     * whether they may commit.
     */
    @Override
    public Result<Void> commit(String sessionId) {
        Session session = sessionMap.get(sessionId);
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try {
            connection.commit();
            // The session is used without its own null check; getConnection has already returned
            // null, and this call has already returned, for any unknown id.
            session.setDirty(false);
        } catch (SQLException e) {
            log.error("Failed to commit", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("CommitFailed").formatted(e.getMessage()));
        }
        return ResultGenerator.genOkResult();
    }

    /**
     * Rolls back the whole transaction and clears the dirty flag. Any result sets kept in the
     * session are not closed here.
     */
    @Override
    public Result<Void> rollback(String sessionId) {
        Session session = sessionMap.get(sessionId);
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try {
            connection.rollback();
            session.setDirty(false);
        } catch (SQLException e) {
            log.error("Failed to rollback", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("RollbackFailed")
                                                                       .formatted(e.getMessage()));
        }
        return ResultGenerator.genOkResult();
    }

    /**
     * Drops a kept result set and closes its statement, which also closes the result set. An
     * unknown id is logged and still reported as success.
     */
    @Override
    public Result<Void> closeResultSet(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        ResultSet resultSet = session.removeResultSet(rsId);
        if (resultSet == null) {
            log.info("ResultSet {} not found", rsId);
            return ResultGenerator.genOkResult();
        }
        try {
            resultSet.getStatement().close();
        } catch (SQLException e) {
            log.error("Failed to close result set", e);
        }
        return ResultGenerator.genOkResult();
    }

    /**
     * Builds the plan for a statement twice: as JSON, parsed into per-node details, and as verbose
     * text. Both run under a savepoint that is rolled back afterwards. An SQL error in the JSON
     * pass is recorded with its 0-based position, while any other failure, such as bad JSON,
     * returns ExplainFailed.
     */
    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper) {
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // The user's SQL is put after the EXPLAIN options unchanged, so it must be a single
        // statement that EXPLAIN accepts.
        String sql = "explain (format json) " + sqlWrapper.getSql();
        ExplainData explainData = new ExplainData();
        Savepoint savepoint = null;
        try {
            // The savepoint lets the rollback afterwards clear an aborted transaction if either
            // EXPLAIN fails, so earlier uncommitted work survives.
            if (!connection.getAutoCommit()) {
                savepoint = connection.setSavepoint();
            }
        } catch (SQLException e) {
            log.error("Failed to set savepoint", e);
        }
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            ObjectMapper mapper = new ObjectMapper();
            if (resultSet.next()) {
                JsonNode root = mapper.readTree(resultSet.getString(1));
                // The JSON output is an array whose first element holds the root "Plan" object;
                // parsing starts there at depth 0.
                JsonNode planNode = root.get(0).get("Plan");
                parsePlanNode(planNode, explainData, 0);
            }
        } catch (SQLException e) {
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage());
            // The SQL state, error code and server position are copied into ExplainData the same
            // way execute fills DbData.
            explainData.setSqlState(e.getSQLState());
            explainData.setErrorCode(e.getErrorCode());
            try {
                Class<?> psqlClass = Class.forName("org.postgresql.util.PSQLException");
                if (psqlClass.isInstance(e)) {
                    Method method = psqlClass.getMethod("getServerErrorMessage");
                    Object serverErrorMessage = method.invoke(e);
                    if (serverErrorMessage != null) {
                        Method getPositionMethod = serverErrorMessage.getClass().getMethod("getPosition");
                        int position = (int) getPositionMethod.invoke(serverErrorMessage);
                        explainData.setErrorPosition(position - 1);
                    }
                }
            } catch (Exception ex) {
                log.error("Failed to get error position", ex);
            }
        } catch (Exception expt) {
            log.error("Failed to parse explain plan", expt);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ExplainFailed")
                                                                       .formatted(expt.getMessage()));
        }
        // The plain-text plan is built even when the JSON pass failed with an SQL error. In that
        // case it fails too and throws, and the savepoint is still rolled back.
        try {
            explainData.setPlainText(String.join("\n", DbUtil.queryForList(connection,
                    "explain (verbose) " + sqlWrapper.getSql(), rs -> {
                        try {
                            return rs.getString(1);
                        } catch (SQLException e) {
                            log.error("Failed to get explain plan", e);
                        }
                        return null;
                    })));
        } finally {
            // The savepoint rollback runs whether or not the text plan succeeded; a failed
            // rollback is only logged.
            if (savepoint != null) {
                try {
                    connection.rollback(savepoint);
                } catch (SQLException e) {
                    log.error("Failed to rollback to savepoint", e);
                }
            }
        }
        return ResultGenerator.genOkResult(explainData);
    }


    /**
     * Walks the JSON plan tree depth first, adding one detail per node in pre-order with its
     * depth, the root being 0. Node Type, Parallel Aware, Async Capable, the costs, Plan Rows and
     * Plan Width are read without a presence check; the other fields are read only when present.
     */
    private void parsePlanNode(JsonNode node, ExplainData explainData, int depth) {
        ExplainData.PgDetail detail = new ExplainData.PgDetail();
        detail.setNodeType(node.get("Node Type").asText());
        detail.setParallelAware(node.get("Parallel Aware").asBoolean());
        detail.setAsyncCapable(node.get("Async Capable").asBoolean());
        detail.setJoinType(node.has("Join Type") ? node.get("Join Type").asText() : null);
        detail.setInnerUnique(node.has("Inner Unique") && node.get("Inner Unique").asBoolean());
        detail.setParentRelationship(
                node.has("Parent Relationship") ? node.get("Parent Relationship").asText() : null);
        detail.setRelationName(node.has("Relation Name") ? node.get("Relation Name").asText() : null);
        detail.setAlias(node.has("Alias") ? node.get("Alias").asText() : null);
        detail.setHashCond(node.has("Hash Cond") ? node.get("Hash Cond").asText() : null);
        detail.setStartupCost(node.get("Startup Cost").asDouble());
        detail.setTotalCost(node.get("Total Cost").asDouble());
        detail.setPlanRows(node.get("Plan Rows").asLong());
        detail.setPlanWidth(node.get("Plan Width").asLong());
        detail.setDepth(depth);
        explainData.addPgDetail(detail);
        // Child plans sit under "Plans", and each is added right after its parent with depth one
        // greater, so the flat list keeps the tree order.
        if (node.has("Plans")) {
            for (JsonNode child : node.get("Plans")) {
                parsePlanNode(child, explainData, depth + 1);
            }
        }
    }

    /**
     * Returns the same object list as getObjectList. The recursive form uses the superclass's
     * cacheTypes and the non-recursive form uses rootTypes.
     */
    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean recursion) {
        return getObjectList(sessionId, schemaName, recursion ? cacheTypes : rootTypes);
    }

    /**
     * A lighter column lookup than getColumns: one query, the same type-name shortening, comments
     * from pg_description by attnum, and no nullability, default, inherited flag or JDBC type
     * code. A blank schema searches every schema.
     */
    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName) {
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // The comment is joined through pg_attribute by attnum, so it is keyed by the column's
        // attribute number rather than by ordinal_position as in getColumns.
        String sql = """
                select
                   c.ordinal_position,
                   c.column_name, c.data_type, c.udt_name,
                   c.character_maximum_length as max_length,
                   c.numeric_precision as precision,
                   c.numeric_scale as scale,
                   pgd.description as comments
                from information_schema.columns c
                    join pg_class t on c.table_name = t.relname
                        and t.relnamespace = (select oid from pg_namespace where nspname = c.table_schema)
                    join pg_attribute a on t.oid = a.attrelid and a.attname = c.column_name
                    left join pg_description pgd on pgd.objoid = t.oid and pgd.objsubid = a.attnum
                where c.table_name = ?
                """;
        // The schema clause and its parameter are added together, so the parameter list below must
        // test the same condition.
        if (!schemaName.isBlank()) {
            sql += "\n    and c.table_schema = ?";
        }

        sql += "\norder by c.ordinal_position";
        return ResultGenerator.genOkResult(DbUtil.queryForList(connection, sql,
                !schemaName.isBlank() ? Arrays.asList(tableName, schemaName) : Arrays.asList(tableName),
                resultSet -> {
            try {
                DbColumn column = new DbColumn();
                column.setObjectId(resultSet.getInt("ordinal_position"));
                column.setName(resultSet.getString("column_name"));
                int precision = resultSet.getInt("precision");
                int scale = resultSet.getInt("scale");
                int maxLength = resultSet.getInt("max_length");
                String typeName = resultSet.getString("data_type");
                if (typeName.equals("character varying")) {
                    typeName = "varchar";
                } else if (typeName.equals("character")) {
                    typeName = "char";
                } else if (typeName.equals("ARRAY")) {
                    String udtName = resultSet.getString("udt_name");
                    assert udtName != null && !udtName.isEmpty();
                    if (udtName.startsWith("_")) {
                        typeName = udtName.substring(1) + "[]";
                    } else {
                        typeName = udtName + "[]";
                    }
                }
                column.setTypeName(typeName);
                switch (typeName) {
                    case "varchar", "char" -> {
                        column.setLength(maxLength);
                        typeName += maxLength > 0 ? "(" + maxLength + ")" : "";
                        column.setTypeName(typeName);
                    }
                    case "decimal", "numeric" -> {
                        column.setLength(precision);
                        column.setScale(scale);
                        typeName += precision > 0 ? "(" + precision + (scale > 0 ? "," + scale : "") + ")" : "";
                        column.setTypeName(typeName);
                    }
                }
                column.setComment(resultSet.getString("comments"));
                return column;
            } catch (SQLException e) {
                log.error("Failed to get column", e);
                // A row that fails to map becomes a null entry in the returned list.
                return null;
            }
        }));
    }

    /**
     * Looks up a type by name and schema and returns it with its attributes and comment. The
     * attributes come from pg_attribute rows of typrelid, so only composite types have any. For
     * other types typrelid is 0, and the attribute list is empty.
     */
    @Override
    public Result<DbType> getType(String sessionId, String schema, String type) {
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // The left join with pg_description can give several rows for one type; only the first is
        // used below.
        String objectListSql = """
                select
                    t.typrelid, t.typname, t.typcategory, t.typelem,
                    pgd.description as comments
                from pg_type t
                    left join pg_description pgd on pgd.objoid = t.oid
                where t.typname = ?
                    and t.typnamespace = (select oid from pg_namespace where nspname = ?)
                """;
        List<DbType> dbTypes = DbUtil.queryForList(connection, objectListSql, Arrays.asList(type, schema), resultSet -> {
            DbType result = new DbType();
            try {
                result.setObjectId(resultSet.getInt("typrelid"));
                result.setTypeName(resultSet.getString("typname"));
                result.setTypeCode(resultSet.getString("typcategory"));
                result.setComment(resultSet.getString("comments"));
            } catch (SQLException e) {
                log.error("Failed to get type", e);
            }
            return result;
        });
        // No matching pg_type row gives TypeNotFound, formatted with the schema and type names.
        DbType dbType = dbTypes.isEmpty() ? null : dbTypes.get(0);
        if (dbType == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TypeNotFound").formatted(schema, type));
        }

        // typrelid is formatted into the SQL as a number. Only attributes with attnum above 0 are
        // read, so system columns are left out.
        String attributeSql = """
                select
                    a.attname as name, t.typname, t.typlen, a.attnum,
                    pgd.description as comments
                from pg_attribute a
                    join pg_type t on a.atttypid = t.oid
                    left join pg_description pgd on pgd.objoid = a.attrelid and pgd.objsubid = a.attnum
                where a.attrelid = %d and a.attnum > 0
                order by a.attnum
                """.formatted(dbType.getObjectId());
        dbType.setAttributes(DbUtil.queryForList(connection, attributeSql, resultSet -> {
            DbType.DbAttribute attribute = new DbType.DbAttribute();
            try {
                attribute.setName(resultSet.getString("name"));
                attribute.setType(resultSet.getString("typname"));
                attribute.setLength(resultSet.getInt("typlen"));
                attribute.setComment(resultSet.getString("comments"));
            } catch (SQLException e) {
                log.error("Failed to get type attribute", e);
            }
            return attribute;
        }));
        return ResultGenerator.genOkResult(dbType);
    }

    /**
     * Prepares a statement and binds every parameter as a string in order. If binding fails, the
     * statement is closed before the exception is rethrown, because the caller never receives it
     * and so cannot close it.
     */
    private PreparedStatement prepareQuery(Connection connection, String sql, String... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
        return statement;
    }

    /**
     * Returns the first column of the first row, or null when there are no rows or the query
     * fails, so callers cannot tell a missing object from an SQL error.
     */
    private String querySingleString(Connection connection, String sql, String... params) {
        try (PreparedStatement statement = prepareQuery(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getString(1) : null;
        } catch (SQLException e) {
            log.error("Failed to query string value", e);
            return null;
        }
    }

    /**
     * Returns the first row as a map keyed by column label, for example "start_value". No row or
     * an error gives an empty map, never null.
     */
    private Map<String, Object> querySingleRow(Connection connection, String sql, String... params) {
        Map<String, Object> row = new HashMap<>();
        try (PreparedStatement statement = prepareQuery(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to query row", e);
        }
        return row;
    }
}
