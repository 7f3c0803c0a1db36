/*
 * Serves a MariaDB database client: it opens JDBC sessions, reads catalog details from
 * information_schema, runs statements and pages through their results. Sessions live in the
 * inherited sessionMap under a random id that connect returns, and most public methods resolve
 * that id through getConnection, which rebuilds a dropped connection from the stored config.
 * Connections run with auto-commit off, so the session's dirty flag records pending writes, and
 * reads commit only when nothing is pending. A query with more rows than one page keeps its result
 * set open in the session under its own id until loadMoreData reaches the end or closeResultSet
 * releases it. Metadata methods assemble table, column, index, constraint, trigger and partition
 * objects that the session adapter also turns into DDL.
 */
package com.evdero.web.controller;

import static com.evdero.common.response.ResultGenerator.genFailedResult;
import static com.evdero.common.response.ResultGenerator.genOkResult;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.BlobClip;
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
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.IndexComparator;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;
import com.evdero.web.dialects.MariaDBAdapter;
import com.evdero.web.utils.DbUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.create.table.CreateTable;

/**
 * Database worker for MariaDB connections.
 * <p>
 * Manages connection sessions, handles database operations (DDL retrieval, query execution,
 * pagination). Uses {@link MariaDBAdapter} as the session dialect adapter.
 */
@Slf4j
public class MariaDBWorker extends AbstractWorker {

    private static final HexFormat HEX_FORMAT = HexFormat.of();
    /**
     * Upper-case spatial type names; processData upper-cases each column's type name and checks it
     * against this set to read such columns as raw bytes instead of through the inherited
     * handling.
     */
    private static final Set<String> GEOMETRY_TYPES = Set.of(
            "GEOMETRY", "POINT", "LINESTRING", "POLYGON", "MULTIPOINT", "MULTILINESTRING",
            "MULTIPOLYGON", "GEOMETRYCOLLECTION"
    );
    /**
     * Root object types of the adapter as SQL text: each enum name has its underscores turned into
     * spaces, so the value can be bound as a placeholder and compared with ROUTINE_TYPE and the
     * other type literals in getObjectList, which turns spaces back into underscores to rebuild
     * the enum constant.
     */
    private final List<String> rootTypes = Stream.of(new MariaDBAdapter().getRootTypes()).map(Enum::name)
            .map(s -> s.replace("_", " ")).toList();

    /**
     * Passes the history store and a MariaDBAdapter factory to the base class; the adapter is
     * reached later through getSessionAdapter for table DDL and identifier quoting.
     */
    public MariaDBWorker(Memo memo) {
        super(memo, MariaDBAdapter::new);
    }

    /**
     * Opens a new session and returns its id, or a failed result that carries the driver's
     * message.
     */
    @Override
    public Result<String> connect(DbCfg dbCfg) {
        // User and password go in as driver properties rather than in the URL.
        Properties props = new Properties();
        props.setProperty("user", dbCfg.getDbUser());
        props.setProperty("password", dbCfg.getDbPwd());
        // Options arrive grouped in nested maps; every group is flattened into the same
        // Properties, null or blank values are dropped so the driver keeps its default, and a key
        // present in two groups ends up with the value of whichever group is visited last.
        if (dbCfg.getDbOpt() != null) {
            dbCfg.getDbOpt().values().forEach(m -> m.forEach((k, v) -> {
                if (v == null || v.toString().isBlank()) {
                    return;
                }
                props.setProperty(k, v.toString());
            }));
        }
        String url = "jdbc:mariadb://" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort() + "/" + dbCfg.getDbSid() + "?serverTimezone=UTC";
        try {
            Connection connection = DriverManager.getConnection(url, props);
            if (null == connection) {
                return genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
            }
            // Auto-commit is off for the whole session: writes stay pending until commit, rollback
            // or an auto-commit execute, and the session's dirty flag tracks that state.
            connection.setAutoCommit(false);
            // 设置客户端标识 (连接级别)
            try (Statement stmt = connection.createStatement()) {
                // A user variable set this way lasts only as long as this server connection.
                stmt.execute("set @client_name = '%s'".formatted("SQLife"));
            }
            // The random id is the key the client sends back on every later call; the session
            // keeps the config so getConnection can reconnect with it.
            String sessionId = UUIDUtil.randomString();
            sessionMap.put(sessionId, createSession(sessionId, connection, dbCfg));
            return genOkResult(sessionId);
        } catch (SQLException e) {
            log.error("Failed to connect to MariaDB", e);
            return genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<Void> setDefaultSchema(String sessionId, String schemaName) {
        return null;
    }

    /**
     * Callers treat a null return as failure and turn it into a ConnectFailed or SessionInvalid
     * result, so nothing here throws; a reconnect failure is logged and also reported as null.
     */
    @Override
    protected Connection getConnection(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (null == session) {
            return null;
        }
        Connection connection = session.getConnection();
        if (connection != null) {
            return connection;
        }
        // connection 为 null 但 session 存在 — 尝试重建连接
        try {
            // Properties and URL are rebuilt the same way connect builds them, so a change to one
            // of the two places must be made in the other as well.
            DbCfg dbCfg = session.getDbCfg();
            Properties props = new Properties();
            props.setProperty("user", dbCfg.getDbUser());
            props.setProperty("password", dbCfg.getDbPwd());
            if (dbCfg.getDbOpt() != null) {
                dbCfg.getDbOpt().values().forEach(m -> m.forEach((k, v) -> {
                    if (v == null || v.toString().isBlank()) {
                        return;
                    }
                    props.setProperty(k, v.toString());
                }));
            }
            String url = "jdbc:mariadb://" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort() + "/" + dbCfg.getDbSid() + "?serverTimezone=UTC";
            Connection newConnection = DriverManager.getConnection(url, props);
            if (null == newConnection) {
                return null;
            }
            // The rebuilt connection also runs with auto-commit off and replaces the session's
            // connection, so every later call reuses it.
            newConnection.setAutoCommit(false);
            session.setConnection(newConnection);
            return newConnection;
        } catch (SQLException e) {
            // Only logged; the caller receives null and reports its own message.
            log.error("Failed to reconnect to MariaDB", e);
            return null;
        }
    }

    /**
     * Lists the databases visible to the user, leaving out the four server system schemas by exact
     * name.
     */
    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        Connection connection = getConnection(sessionId);
        if (null == connection) {
            return genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        List<DBSchema> retList = new ArrayList<>();
        // The result set is not closed on its own; it closes together with the statement when the
        // try block ends.
        try (PreparedStatement ps = connection.prepareStatement("SHOW DATABASES")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String schemaName = rs.getString(1);
                if ("information_schema".equals(schemaName) || "performance_schema".equals(schemaName)
                        || "mysql".equals(schemaName) || "sys".equals(schemaName)) {
                    continue;
                }
                DBSchema dbSchema = new DBSchema();
                dbSchema.setSchemaName(schemaName);
                retList.add(dbSchema);
            }
        } catch (SQLException e) {
            log.error("Failed to get schema list", e);
            return genFailedResult(e.getMessage());
        }
        return genOkResult(retList);
    }

    /**
     * Collects tables, views, triggers, routines and events in one UNION ALL query over
     * information_schema, optionally limited to one schema and to a set of object types.
     */
    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes) {
        Connection connection = getConnection(sessionId);
        if (null == connection) {
            return genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }
        // Each branch of the union filters on its own schema column, so four where clauses are
        // built side by side and grow together.
        String tableWhere, triggerWhere, procWhere, eventWhere;
        List<String> whereParams = new ArrayList<>();
        if (StringUtils.isNotBlank(schemaName)) {
            tableWhere = "where t.TABLE_SCHEMA = ?";
            triggerWhere = "where t.TRIGGER_SCHEMA = ?";
            procWhere = "where t.ROUTINE_SCHEMA = ?";
            eventWhere = "where t.EVENT_SCHEMA = ?";
            whereParams.add(schemaName);
        } else {
            // With no schema the clause is a tautology, so the type filter below can still be
            // appended with and.
            tableWhere = "where 1 = 1";
            triggerWhere = "where 1 = 1";
            procWhere = "where 1 = 1";
            eventWhere = "where 1 = 1";
        }
        // An empty objectTypes list means no type filter at all, which is how getExportableObjects
        // asks for every object.
        if (!objectTypes.isEmpty()) {
            // One placeholder per requested type, so for example [TABLE, VIEW] becomes (?, ?).
            String typeList = objectTypes.stream().map(t -> "?").collect(Collectors.joining(", ", "(", ")"));
            tableWhere += " and case t.TABLE_TYPE when 'VIEW' then 'VIEW' else 'TABLE' end in %s".formatted(typeList);
            // Triggers and events have no type column, so their constant type name is tested
            // against the list; such a branch returns nothing unless TRIGGER or EVENT is among the
            // requested types.
            triggerWhere += " and 'TRIGGER' in %s".formatted(typeList);
            procWhere += " and t.ROUTINE_TYPE in %s".formatted(typeList);
            eventWhere += " and 'EVENT' in %s".formatted(typeList);
            // whereParams now holds the values for a single branch in placeholder order: the
            // optional schema first, then the types.
            whereParams.addAll(objectTypes);
        }
        String objectSql = """
                select
                    t.TABLE_NAME as object_name, t.TABLE_SCHEMA as schema_name,
                    case t.TABLE_TYPE when 'VIEW' then 'VIEW' else 'TABLE' end as object_type,
                    t.TABLE_COMMENT as comment
                from information_schema.TABLES t
                %s
                union all
                select
                    t.TRIGGER_NAME as object_name, t.TRIGGER_SCHEMA as schema_name,
                    'TRIGGER' as object_type,
                    '' as comment
                from information_schema.TRIGGERS t
                %s
                union all
                select
                    t.ROUTINE_NAME as object_name, t.ROUTINE_SCHEMA as schema_name,
                    t.ROUTINE_TYPE as object_type,
                    '' as comment
                from information_schema.ROUTINES t
                %s
                union all
                select
                    t.EVENT_NAME as object_name, t.EVENT_SCHEMA as schema_name,
                    'EVENT' as object_type,
                    '' as comment
                from information_schema.EVENTS t
                %s
                """.formatted(tableWhere, triggerWhere, procWhere, eventWhere);
        List<DbObject> dbObjects = new ArrayList<>();
        try (PreparedStatement st = connection.prepareStatement(objectSql)) {
            // All four branches carry identical placeholders, so the same parameter list is bound
            // four times in a row. With schema shop and types [TABLE, VIEW], each branch takes
            // shop, TABLE, VIEW and the statement receives 12 parameters in total.
            int paramIdx = 1;
            for (int block = 0; block < 4; block++) {
                for (String param : whereParams) {
                    st.setString(paramIdx++, param);
                }
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    DbObject dbObject = new DbObject();
                    dbObject.setObjectName(rs.getString("object_name"));
                    dbObject.setSchemaName(rs.getString("schema_name"));
                    // The id is a hash of schema and name only, so two objects of different types
                    // sharing a name in one schema get the same id.
                    dbObject.setObjectId(Objects.hash(dbObject.getSchemaName(), dbObject.getObjectName()));
                    dbObject.setComment(rs.getString("comment"));
                    String object_type = rs.getString("object_type");
                    // Spaces in the type text become underscores to match enum constant names;
                    // valueOf requires the result to name an existing ObjectType constant.
                    dbObject.setObjectType(ObjectType.valueOf(object_type.replace(" ", "_")));
                    dbObjects.add(dbObject);
                }
            }
        } catch (SQLException e) {
            // A SQL failure is only logged, and whatever objects were read before it are still
            // returned as a success.
            log.error("Failed to get object", e);
        }
        return genOkResult(dbObjects);
    }

    /**
     * Delegates to getObjectList with no type filter; the connection check here only makes a
     * missing connection fail early with ConnectFailed.
     */
    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName) {
        Connection connection = getConnection(sessionId);
        if (null == connection) {
            return genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }
        return getObjectList(sessionId, schemaName, Collections.emptyList());
    }

    /**
     * Returns the base tables of one schema ordered by name, with row count, comment, engine and
     * collation from information_schema; views are not included.
     */
    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        Connection connection = getConnection(sessionId);
        if (null == connection) {
            return genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }
        String tableSql = """
                SELECT
                    t.TABLE_NAME,
                    t.TABLE_SCHEMA,
                    t.TABLE_ROWS,
                    t.TABLE_COMMENT,
                    t.ENGINE,
                    t.TABLE_COLLATION
                FROM information_schema.TABLES t
                WHERE t.TABLE_SCHEMA = ?
                AND t.TABLE_TYPE = 'BASE TABLE'
                ORDER BY t.TABLE_NAME
                """;
        // A column that fails to read is logged, and the table is still returned with only the
        // fields set before the failure.
        List<DbTable> dbTables = DbUtil.queryForList(connection, tableSql, List.of(schemaName), rs -> {
            DbTable dbTable = new DbTable();
            try {
                dbTable.setName(rs.getString("TABLE_NAME"));
                dbTable.setSchemaName(rs.getString("TABLE_SCHEMA"));
                dbTable.setRowCount(rs.getLong("TABLE_ROWS"));
                dbTable.setComment(rs.getString("TABLE_COMMENT"));
                dbTable.setEngine(rs.getString("ENGINE"));
                dbTable.setCollation(rs.getString("TABLE_COLLATION"));
            } catch (SQLException e) {
                log.error("Failed to get table", e);
            }
            return dbTable;
        });
        return genOkResult(dbTables);
    }

    /**
     * Builds the full description of a table, or, when no table matches, of a view with the same
     * name.
     */
    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String tableName) {
        Session session = sessionMap.get(sessionId);
        if (null == session) {
            return genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection connection = getConnection(sessionId);
        if (null == connection) {
            return genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }
        // A blank schema falls back to the database named in the session's config, which is why
        // the session is looked up before the connection.
        if (schemaName == null || schemaName.isBlank()) {
            schemaName = session.getDbCfg().getDbSid();
        }
        // Columns are read first because tables and views both have them; an empty list means the
        // name matches neither, and every later lookup is skipped.
        List<DbColumn> columns = getColumns(schemaName, tableName, connection);
        if (columns.isEmpty()) {
            return genFailedResult(ResourceBundleHolder.tr("TableNotFound").formatted(tableName));
        }
        String tableSql = """
                select
                    TABLE_NAME, TABLE_SCHEMA, TABLE_TYPE, ENGINE, VERSION,
                    ROW_FORMAT, TABLE_ROWS, AVG_ROW_LENGTH, DATA_LENGTH, MAX_DATA_LENGTH, INDEX_LENGTH,
                    DATA_FREE, AUTO_INCREMENT, CREATE_TIME, UPDATE_TIME, CHECK_TIME,
                    TABLE_COLLATION, CHECKSUM, CREATE_OPTIONS, TABLE_COMMENT
                from information_schema.TABLES
                where table_schema = ? and table_name = ?
                    and TABLE_TYPE in ('BASE TABLE', 'SYSTEM VIEW')
                """;
        // Only base tables and system views match here; for an ordinary view no row comes back and
        // the method moves on to the view lookup below.
        DbTable dbTable = DbUtil.queryForList(connection, tableSql, Arrays.asList(schemaName, tableName), rs -> {
            DbTable table = new DbTable();
            try {
                table.setName(rs.getString("TABLE_NAME"));
                table.setSchemaName(rs.getString("TABLE_SCHEMA"));
                // The id hashes the returned schema with the requested table name, the same two
                // inputs getObjectList hashes for an object's id.
                table.setObjectId(Objects.hash(table.getSchemaName(), tableName));
                table.setTableType(rs.getString("TABLE_TYPE"));
                table.setEngine(rs.getString("ENGINE"));
                table.setVersion(rs.getLong("VERSION"));
                table.setRowFormat(rs.getString("ROW_FORMAT"));
                table.setRowCount(rs.getLong("TABLE_ROWS"));
                table.setAvgRowLength(rs.getLong("AVG_ROW_LENGTH"));
                table.setDataLength(rs.getLong("DATA_LENGTH"));
                table.setMaxDataLength(rs.getLong("MAX_DATA_LENGTH"));
                table.setIndexLength(rs.getLong("INDEX_LENGTH"));
                table.setDataFree(rs.getLong("DATA_FREE"));
                table.setAutoIncrement(rs.getLong("AUTO_INCREMENT"));
                table.setCreateTime(rs.getTimestamp("CREATE_TIME"));
                table.setUpdateTime(rs.getTimestamp("UPDATE_TIME"));
                table.setCheckTime(rs.getTimestamp("CHECK_TIME"));
                table.setCollation(rs.getString("TABLE_COLLATION"));
                table.setChecksum(rs.getLong("CHECKSUM"));
                table.setCreateOptions(rs.getString("CREATE_OPTIONS"));
                table.setComment(rs.getString("TABLE_COMMENT"));
            } catch (SQLException e) {
                log.error("Failed to get table", e);
            }
            return table;
        }).stream().findFirst().orElse(null);
        if (null != dbTable) {
            dbTable.getColumns().addAll(columns);
            // Constraints are read before indices because they decide which indices get flagged as
            // backing a constraint.
            List<DbTable.Constraint> constraints = getConstraints(schemaName, tableName, connection);
            dbTable.getConstraints().addAll(constraints);
            List<DbTable.Index> indices = getIndices(schemaName, tableName, connection);
            for (DbTable.Index index : indices) {
                // An index counts as a constraint when some constraint has the same schema and
                // index name; getConstraints sets an index name only for primary keys (PRIMARY)
                // and unique keys (their own name), so foreign-key and check constraints never
                // match here.
                boolean constraint = constraints.stream().anyMatch(c -> {
                    if (index.getSchemaName().equals(c.getIndexSchema()) && index.getIndexName().equals(c.getIndexName())) {
                        return true;
                    }
                    return false;
                });
                if (constraint) {
                    index.setConstraint(true);
                }
            }
            dbTable.getIndices().addAll(indices);
            String triggerSql = """
                    select
                        TRIGGER_NAME, TRIGGER_SCHEMA, EVENT_OBJECT_TABLE, EVENT_MANIPULATION, ACTION_STATEMENT,
                        ACTION_TIMING, ACTION_ORIENTATION, ACTION_REFERENCE_OLD_TABLE, ACTION_REFERENCE_NEW_TABLE
                    from information_schema.TRIGGERS
                    where TRIGGER_SCHEMA = ? and EVENT_OBJECT_TABLE = ?
                    """;
            // Each trigger is attached to the table with its timing stored as the type and its
            // action body as the description.
            List<DbTrigger> triggers = DbUtil.queryForList(connection, triggerSql, Arrays.asList(schemaName, tableName), rs -> {
                DbTrigger dbTrigger = new DbTrigger();
                try {
                    dbTrigger.setName(rs.getString("TRIGGER_NAME"));
                    dbTrigger.setSchemaName(rs.getString("TRIGGER_SCHEMA"));
                    dbTrigger.setTableName(rs.getString("EVENT_OBJECT_TABLE"));
                    // Trigger ids hash schema, table and trigger name.
                    dbTrigger.setObjectId(Objects.hash(dbTrigger.getSchemaName(), dbTrigger.getTableName(), dbTrigger.getName()));
                    dbTrigger.setType(rs.getString("ACTION_TIMING"));
                    dbTrigger.setEvent(rs.getString("EVENT_MANIPULATION"));
                    dbTrigger.setDescription(rs.getString("ACTION_STATEMENT"));
                } catch (SQLException e) {
                    log.error("Failed to get trigger", e);
                }
                return dbTrigger;
            });
            dbTable.getTriggers().addAll(triggers);
            // The table-level partition method and partition columns are taken from the first
            // partition by position.
            List<DbTable.Partition> partitions = getPartitions(schemaName, tableName, connection);
            if (!partitions.isEmpty()) {
                DbTable.Partition firstPartition = partitions.getFirst();
                dbTable.setPartitionType(firstPartition.getType());
                dbTable.setPartitionColumns(firstPartition.getPartitionColumns());
                if (!firstPartition.getSubPartitions().isEmpty()) {
                    // 组合分区
                    dbTable.setSubPartitionType(firstPartition.getSubPartitions().getFirst().getType());
                }
            }
            dbTable.getPartitions().addAll(partitions);
            return genOkResult(dbTable);
        }
        // Reached only when no table row matched; the view carries its definition text plus the
        // columns read earlier.
        String viewSql = """
                select
                    TABLE_NAME, TABLE_SCHEMA, VIEW_DEFINITION
                from information_schema.VIEWS
                where table_schema = ? and table_name = ?
                """;
        DbView dbView = DbUtil.queryForList(connection, viewSql, Arrays.asList(schemaName, tableName), rs -> {
            DbView view = new DbView();
            try {
                view.setName(rs.getString("TABLE_NAME"));
                view.setSchemaName(rs.getString("TABLE_SCHEMA"));
                view.setObjectId(Objects.hash(view.getSchemaName(), tableName));
                view.setDefinition(rs.getString("VIEW_DEFINITION"));
            } catch (SQLException e) {
                log.error("Failed to get view", e);
            }
            return view;
        }).stream().findFirst().orElse(null);
        if (null != dbView) {
            dbView.getColumns().addAll(columns);
            return genOkResult(dbView);
        }
        // Columns were found but neither lookup matched, for example a name whose TABLE_TYPE is
        // none of those the table query accepts.
        return genFailedResult(ResourceBundleHolder.tr("TableOrViewNotFound").formatted(tableName));
    }

    /**
     * Reads one row per partition, or one per subpartition for composite tables, and folds the
     * rows into partition objects that hold their subpartitions, sorted by position.
     */
    private List<DbTable.Partition> getPartitions(String schemaName, String tableName, Connection connection) {
        String partitionsSql = """
                select
                    partition_name, subpartition_name, partition_ordinal_position,
                    subpartition_ordinal_position, partition_method, subpartition_method,
                    partition_expression, subpartition_expression,
                    table_rows, partition_description
                from information_schema.PARTITIONS
                where TABLE_SCHEMA = ? and TABLE_NAME = ?
                    and partition_name is not null
                """;
        // Rows pass through maps because each row feeds both the partition key and the
        // subpartition value below; getLong turns a NULL position or row count into 0.
        List<Map<String, Object>> allRows = DbUtil.queryForList(connection, partitionsSql, Arrays.asList(schemaName, tableName), rs -> {
            Map<String, Object> rows = new HashMap<>();
            try {
                rows.put("partition_name", rs.getString("partition_name"));
                rows.put("subpartition_name", rs.getString("subpartition_name"));
                rows.put("partition_ordinal_position", rs.getLong("partition_ordinal_position"));
                rows.put("subpartition_ordinal_position", rs.getLong("subpartition_ordinal_position"));
                rows.put("partition_method", rs.getString("partition_method"));
                rows.put("subpartition_method", rs.getString("subpartition_method"));
                rows.put("partition_expression", rs.getString("partition_expression"));
                rows.put("subpartition_expression", rs.getString("subpartition_expression"));
                rows.put("table_rows", rs.getLong("table_rows"));
                rows.put("partition_description", rs.getString("partition_description"));
            } catch (SQLException e) {
                log.error("Failed to get partition", e);
            }
            return rows;
        });
        // Rows are grouped by a Partition key built from each row, so merging rows into one entry
        // per partition relies on the equals and hashCode of DbTable.Partition.
        return allRows.stream().collect(Collectors.groupingBy(values -> {
            DbTable.Partition partition = new DbTable.Partition();
            int ordinalPos = ((Long) values.get("partition_ordinal_position")).intValue();
            partition.setObjectId(ordinalPos);
            partition.setName((String) values.get("partition_name"));
            partition.setPosition(ordinalPos);
            partition.setType((String) values.get("partition_method"));
            String exp = (String) values.get("partition_expression");
            if (null != exp && !exp.isBlank()) {
                partition.setPartitionColumns(List.of(exp));
            }
            partition.setRowCount((Long) values.get("table_rows"));
            // partition_description holds the range or list bound; a partition whose method is
            // HASH gets no high value.
            if (!"HASH".equals(partition.getType())) {
                partition.setHighValue((String) values.get("partition_description"));
            }
            return partition;
        }, Collectors.mapping(rows -> {
            // A row without a subpartition name maps to null, which the next step filters out; the
            // subpartition ordinal is read only after this check.
            String subpartitionName = (String) rows.get("subpartition_name");
            if (null != subpartitionName && !subpartitionName.isBlank()) {
                DbTable.Partition partition = new DbTable.Partition();
                partition.setName(subpartitionName);
                int ordinalPos = ((Long) rows.get("subpartition_ordinal_position")).intValue();
                partition.setObjectId(ordinalPos);
                partition.setPosition(ordinalPos);
                partition.setType((String) rows.get("subpartition_method"));
                String exp = (String) rows.get("subpartition_expression");
                if (null != exp && !exp.isBlank()) {
                    partition.setPartitionColumns(List.of(exp));
                }
                partition.setRowCount((Long) rows.get("table_rows"));
                if (!"HASH".equals(partition.getType())) {
                    partition.setHighValue((String) rows.get("partition_description"));
                }
                return partition;
            }
            return null;
        }, Collectors.toList()))).entrySet().stream().map(entry -> {
            DbTable.Partition part = entry.getKey();
            // Subpartitions are ordered by their own ordinal position.
            List<DbTable.Partition> subParts = entry.getValue().stream().filter(Objects::nonNull)
                    .sorted(Comparator.comparingInt(DbTable.Partition::getPosition)).toList();
            if (!subParts.isEmpty()) {
                DbTable.Partition first = subParts.getFirst();
                part.setChildPartitionType(first.getType());
                part.setChildPartitionColumns(first.getPartitionColumns());
                part.setSubPartitions(subParts);
                part.setComposite(true);
                // A composite partition's row count is the sum over its subpartitions, e.g. two
                // subpartitions holding 10 and 5 rows give 15.
                long rowCount = subParts.stream().mapToLong(DbTable.Partition::getRowCount).sum();
                part.setRowCount(rowCount);
            }
            return part;
        }).sorted(Comparator.comparingInt(DbTable.Partition::getPosition)).toList();
    }

    /**
     * Reads every index of a table from STATISTICS and merges the per-column rows into one index
     * object each, with columns in index order.
     */
    private List<DbTable.Index> getIndices(String schemaName, String tableName, Connection connection) {
        String indexSql = """
                select
                    INDEX_SCHEMA, INDEX_NAME, TABLE_NAME, TABLE_SCHEMA, NON_UNIQUE, INDEX_TYPE, INDEX_COMMENT,
                    COLUMN_NAME, COLLATION, CARDINALITY, SUB_PART, NULLABLE
                from information_schema.STATISTICS
                where TABLE_SCHEMA = ? and TABLE_NAME = ?
                order by INDEX_NAME, SEQ_IN_INDEX
                """;
        // One row per indexed column, arriving ordered by index name and then by column sequence.
        List<Map<String, String>> allIndexRows = DbUtil.queryForList(connection, indexSql, Arrays.asList(schemaName, tableName), rs -> {
            Map<String, String> rows = new HashMap<>();
            try {
                rows.put("INDEX_SCHEMA", rs.getString("INDEX_SCHEMA"));
                rows.put("INDEX_NAME", rs.getString("INDEX_NAME"));
                rows.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                rows.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                rows.put("NON_UNIQUE", rs.getString("NON_UNIQUE"));
                rows.put("INDEX_TYPE", rs.getString("INDEX_TYPE"));
                rows.put("INDEX_COMMENT", rs.getString("INDEX_COMMENT"));
                rows.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                rows.put("COLLATION", rs.getString("COLLATION"));
                rows.put("CARDINALITY", rs.getString("CARDINALITY"));
                rows.put("SUB_PART", rs.getString("SUB_PART"));
                rows.put("NULLABLE", rs.getString("NULLABLE"));
            } catch (SQLException e) {
                log.error("Failed to get index", e);
            }
            return rows;
        });
        // The grouping key is a new Index built per row, so merging the rows of one index depends
        // on DbTable.Index equality; the downstream list keeps encounter order, which keeps the
        // SEQ_IN_INDEX order of the query.
        return allIndexRows.stream().collect(Collectors.groupingBy(values -> {
            DbTable.Index index = new DbTable.Index();
            index.setSchemaName(values.get("INDEX_SCHEMA"));
            index.setIndexName(values.get("INDEX_NAME"));
            index.setObjectId(Objects.hash(index.getSchemaName(), index.getIndexName()));
            index.setTableName(values.get("TABLE_NAME"));
            index.setType(values.get("INDEX_TYPE"));
            // The server names the primary key index PRIMARY.
            if (index.getIndexName().equals("PRIMARY")) {
                index.setPrimaryIndex(true);
            }
            // NON_UNIQUE is read as a string and equals 0 for unique indexes.
            index.setUnique("0".equals(values.get("NON_UNIQUE")));
            return index;
        }, Collectors.mapping(values -> values.get("COLUMN_NAME"), Collectors.filtering(Objects::nonNull, Collectors.toList())))).entrySet().stream().map(entry -> {
            DbTable.Index index = entry.getKey();
            List<String> columnNameList = entry.getValue();
            index.setColumnNames(columnNameList);
            return index;
        }).sorted(new IndexComparator()).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Lists the key-based constraints of a table from TABLE_CONSTRAINTS joined with
     * KEY_COLUMN_USAGE, adds CHECK constraints when the server has a CHECK_CONSTRAINTS view, and
     * sorts the combined list.
     */
    private List<DbTable.Constraint> getConstraints(String schemaName, String tableName, Connection connection) {
        String constraintSql = """
                select
                    t1.CONSTRAINT_SCHEMA, t1.CONSTRAINT_NAME, t1.TABLE_NAME, t1.TABLE_SCHEMA, t1.CONSTRAINT_TYPE,
                    t2.COLUMN_NAME,
                    t2.REFERENCED_TABLE_SCHEMA, t2.REFERENCED_TABLE_NAME, t2.REFERENCED_COLUMN_NAME
                from information_schema.TABLE_CONSTRAINTS t1, information_schema.KEY_COLUMN_USAGE t2
                where t1.CONSTRAINT_SCHEMA = t2.CONSTRAINT_SCHEMA
                    and t1.TABLE_NAME = t2.TABLE_NAME
                    and t1.CONSTRAINT_NAME = t2.CONSTRAINT_NAME
                    and t1.TABLE_SCHEMA = ? and t1.TABLE_NAME = ?
                order by t1.CONSTRAINT_NAME, t2.ORDINAL_POSITION
                """;
        // One row per constraint column in ordinal order; as with indices, grouping depends on
        // DbTable.Constraint equality.
        List<DbTable.Constraint> dbConstraints = DbUtil.queryForList(connection, constraintSql, Arrays.asList(schemaName, tableName), rs -> {
            Map<String, String> rows = new HashMap<>();
            try {
                rows.put("CONSTRAINT_SCHEMA", rs.getString("CONSTRAINT_SCHEMA"));
                rows.put("CONSTRAINT_NAME", rs.getString("CONSTRAINT_NAME"));
                rows.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                rows.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                rows.put("CONSTRAINT_TYPE", rs.getString("CONSTRAINT_TYPE"));
                rows.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                rows.put("REFERENCED_TABLE_SCHEMA", rs.getString("REFERENCED_TABLE_SCHEMA"));
                rows.put("REFERENCED_TABLE_NAME", rs.getString("REFERENCED_TABLE_NAME"));
                rows.put("REFERENCED_COLUMN_NAME", rs.getString("REFERENCED_COLUMN_NAME"));
            } catch (SQLException e) {
                log.error("Failed to get constraint", e);
            }
            return rows;
        }).stream().collect(Collectors.groupingBy(values -> {
            DbTable.Constraint constraint = new DbTable.Constraint();
            constraint.setSchemaName(values.get("CONSTRAINT_SCHEMA"));
            // indexSchema together with indexName lets getTableAndView match a constraint to the
            // index that backs it.
            constraint.setIndexSchema(values.get("CONSTRAINT_SCHEMA"));
            constraint.setName(values.get("CONSTRAINT_NAME"));
            constraint.setTableName(values.get("TABLE_NAME"));
            constraint.setObjectId(Objects.hash(schemaName, tableName, constraint.getName()));
            String constraintType = values.get("CONSTRAINT_TYPE");
            constraint.setType(constraintType);
            // A primary key's index is named PRIMARY and a unique constraint's index shares the
            // constraint's name; foreign keys keep a null index name.
            if (constraintType.equals("PRIMARY KEY")) {
                constraint.setIndexName("PRIMARY");
            } else if (constraintType.equals("UNIQUE")) {
                constraint.setIndexName(values.get("CONSTRAINT_NAME"));
            }
            constraint.setRefSchema(values.get("REFERENCED_TABLE_SCHEMA"));
            constraint.setRefTable(values.get("REFERENCED_TABLE_NAME"));
            // The referenced column comes from the key row that built the constraint object.
            constraint.setRefColumns(values.get("REFERENCED_COLUMN_NAME"));
            return constraint;
        }, Collectors.mapping(values -> values.get("COLUMN_NAME"), Collectors.filtering(Objects::nonNull, Collectors.toList())))).entrySet().stream().map(entry -> {
            DbTable.Constraint constraint = entry.getKey();
            List<String> columnNameList = entry.getValue();
            constraint.setColumnNames(columnNameList);
            // The condition text lists the key columns, so columns a and b give a, b.
            constraint.setCondition(String.join(", ", columnNameList));
            return constraint;
        }).collect(Collectors.toCollection(ArrayList::new));
        // 验证约束，仅在存在 CHECK_CONSTRAINTS 表时查询
        Integer hasChkCon = DbUtil.queryForInt(connection, """
                select count(1) from information_schema.tables where table_schema = 'information_schema' and table_name = 'CHECK_CONSTRAINTS'""");
        if (hasChkCon > 0) {
            // The check clause becomes the condition; check constraints carry no column list and
            // no index name.
            List<DbTable.Constraint> chkConstraints = DbUtil.queryForList(connection, """
                    select
                        t1.CONSTRAINT_SCHEMA, t1.CONSTRAINT_NAME, t1.TABLE_NAME, t1.TABLE_SCHEMA,
                        t2.CHECK_CLAUSE
                    from information_schema.TABLE_CONSTRAINTS t1, information_schema.CHECK_CONSTRAINTS t2
                    where t1.CONSTRAINT_SCHEMA = t2.CONSTRAINT_SCHEMA
                        and t1.CONSTRAINT_NAME = t2.CONSTRAINT_NAME
                        and t1.TABLE_SCHEMA = ? and t1.TABLE_NAME = ?
                        and t1.CONSTRAINT_TYPE = 'CHECK'
                    """, Arrays.asList(schemaName, tableName), rs -> {
                DbTable.Constraint constraint = new DbTable.Constraint();
                try {
                    constraint.setSchemaName(rs.getString("CONSTRAINT_SCHEMA"));
                    constraint.setName(rs.getString("CONSTRAINT_NAME"));
                    constraint.setTableName(rs.getString("TABLE_NAME"));
                    constraint.setObjectId(Objects.hash(schemaName, tableName, constraint.getName()));
                    constraint.setType("CHECK");
                    constraint.setCondition(rs.getString("CHECK_CLAUSE"));
                } catch (SQLException e) {
                    log.error("Failed to get check constraint", e);
                }
                return constraint;
            });
            dbConstraints.addAll(chkConstraints);
        }
        // Sorted by type descending, then by name ascending, so UNIQUE comes before PRIMARY KEY,
        // which comes before FOREIGN KEY, which comes before CHECK.
        dbConstraints.sort((c1, c2) -> {
            int typeCompare = c1.getType().compareTo(c2.getType());
            if (typeCompare != 0) {
                return -typeCompare;
            }
            return c1.getName().compareTo(c2.getName());
        });
        return dbConstraints;
    }

    /**
     * Reads the columns of a table in ordinal order, builds a display type name with length and
     * scale, then fills in the JDBC type code from driver metadata.
     */
    private List<DbColumn> getColumns(String schemaName, String tableName, Connection connection) {
        String sql = """
                select
                    column_name, data_type, ordinal_position, column_comment,
                    is_nullable, column_default,
                    character_maximum_length, column_type,
                    numeric_precision, numeric_scale, datetime_precision, extra
                from information_schema.columns
                where table_schema = ? and table_name = ?
                order by ordinal_position
                """;
        List<DbColumn> dbColumns = DbUtil.queryForList(connection, sql, Arrays.asList(schemaName, tableName), rs -> {
            DbColumn dbColumn = new DbColumn();
            try {
                dbColumn.setName(rs.getString("column_name"));
                // The ordinal position doubles as the column id.
                dbColumn.setObjectId(rs.getInt("ordinal_position"));
                dbColumn.setComment(rs.getString("column_comment"));
                // is_nullable holds YES or NO; anything else counts as not nullable.
                dbColumn.setNullable("YES".equals(rs.getString("is_nullable")));
                String typeName = rs.getString("data_type");
                dbColumn.setTypeName(typeName);
                switch (typeName) {
                    case "integer", "int", "bigint", "smallint", "tinyint", "mediumint" -> {
                        // MariaDB: columnType 可能是 int(11) 的形式
                        String columnType = rs.getString("column_type");
                        // Only a bare name with one number matches: int(11) gives length 11 and
                        // the type name int(11), while int(10) unsigned or a plain int fall back
                        // to numeric_precision and keep the data_type name.
                        if (columnType != null && columnType.matches("\\w+\\(\\d+\\)")) {
                            int displayWidth = Integer.parseInt(columnType.replaceAll("\\w+\\((\\d+)\\)", "$1"));
                            dbColumn.setLength(displayWidth);
                            dbColumn.setScale(0);
                            dbColumn.setTypeName(columnType);
                        } else {
                            dbColumn.setLength(rs.getInt("numeric_precision"));
                            dbColumn.setScale(0);
                        }
                    }
                    case "float", "double", "decimal", "numeric" -> {
                        dbColumn.setLength(rs.getInt("numeric_precision"));
                        dbColumn.setScale(rs.getInt("numeric_scale"));
                        // A zero length or scale is left out, e.g. decimal with precision 10 and
                        // scale 2 gives decimal(10,2), and a float with precision 12 and scale 0
                        // gives float(12).
                        dbColumn.setTypeName(typeName + "(" + (dbColumn.getLength() > 0 ? dbColumn.getLength() : "") + (dbColumn.getScale() > 0 ? "," + dbColumn.getScale() : "") + ")");
                    }
                    case "char", "varchar", "binary", "varbinary", "text", "tinytext", "mediumtext", "longtext" -> {
                        // Text types take the character limit, e.g. varchar(255); a NULL limit
                        // reads as 0 through getLong and leaves the bare name.
                        dbColumn.setLength(rs.getLong("character_maximum_length"));
                        dbColumn.setTypeName(typeName + (dbColumn.getLength() > 0 ? "(" + dbColumn.getLength() + ")" : ""));
                    }
                    case "datetime", "timestamp" -> {
                        // Date-time types keep their plain name and store the fractional-second
                        // digits as the length, e.g. 3 for datetime(3).
                        dbColumn.setLength(rs.getInt("datetime_precision"));
                    }
                    // Other types keep data_type as the name and get no length.
                    default -> {
                    }
                }
                dbColumn.setValue(rs.getString("column_default"));
                // String.valueOf turns a NULL extra into the text null, so the contains check
                // needs no null guard.
                dbColumn.setIdentity(String.valueOf(rs.getString("extra")).contains("auto_increment"));
            } catch (SQLException e) {
                log.error("Failed to get column", e);
            }
            return dbColumn;
        });
        // Second pass: the driver's column metadata supplies the java.sql.Types code, matched to
        // the columns above by exact name; a column the driver does not report keeps its default
        // type.
        try (ResultSet rs = connection.getMetaData().getColumns(null, schemaName, tableName, null)) {
            while (rs.next()) {
                try {
                    String columnName = rs.getString("COLUMN_NAME");
                    dbColumns.stream().filter(c -> c.getName().equals(columnName)).findFirst().ifPresent(c -> {
                        try {
                            c.setType(rs.getInt("DATA_TYPE"));
                        } catch (SQLException e) {
                            log.error("Failed to get table columns", e);
                        }
                    });
                } catch (SQLException e) {
                    log.error("Failed to get table columns", e);
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get table columns", e);
        }
        return dbColumns;
    }

    /**
     * Looks up one index by schema and index name and returns it with its column list in sequence
     * order.
     */
    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        Connection connection = getConnection(sessionId);
        if (null == connection) {
            return genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }
        String indexSql = """
                select
                    INDEX_SCHEMA, INDEX_NAME, TABLE_NAME, TABLE_SCHEMA, NON_UNIQUE, INDEX_TYPE, INDEX_COMMENT,
                    SEQ_IN_INDEX, COLUMN_NAME, COLLATION, CARDINALITY, SUB_PART, NULLABLE
                from information_schema.STATISTICS
                where table_schema = ? and index_name = ?
                order by INDEX_NAME, SEQ_IN_INDEX
                """;
        List<Map<String, String>> allIndexRows = DbUtil.queryForList(connection, indexSql, Arrays.asList(schemaName, indexName), rs -> {
            Map<String, String> rows = new HashMap<>();
            try {
                rows.put("INDEX_SCHEMA", rs.getString("INDEX_SCHEMA"));
                rows.put("INDEX_NAME", rs.getString("INDEX_NAME"));
                rows.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                rows.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                rows.put("NON_UNIQUE", rs.getString("NON_UNIQUE"));
                rows.put("INDEX_TYPE", rs.getString("INDEX_TYPE"));
                rows.put("INDEX_COMMENT", rs.getString("INDEX_COMMENT"));
                rows.put("SEQ_IN_INDEX", rs.getString("SEQ_IN_INDEX"));
                rows.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                rows.put("COLLATION", rs.getString("COLLATION"));
                rows.put("CARDINALITY", rs.getString("CARDINALITY"));
                rows.put("SUB_PART", rs.getString("SUB_PART"));
                rows.put("NULLABLE", rs.getString("NULLABLE"));
            } catch (SQLException e) {
                log.error("Failed to get index", e);
            }
            return rows;
        });
        // No rows means no such index; the message names the requested index.
        if (allIndexRows.isEmpty()) {
            return genFailedResult(ResourceBundleHolder.tr("IndexNotFound").formatted(indexName));
        }
        DbTable.Index dbIndex = allIndexRows.stream().collect(Collectors.groupingBy(values -> {
            DbTable.Index index = new DbTable.Index();
            index.setSchemaName(values.get("INDEX_SCHEMA"));
            index.setIndexName(values.get("INDEX_NAME"));
            index.setTableName(values.get("TABLE_NAME"));
            index.setType(values.get("INDEX_TYPE"));
            index.setPrimaryIndex("PRIMARY".equals(index.getIndexName()));
            index.setUnique("0".equals(values.get("NON_UNIQUE")));
            index.setConstraint("CONSTRAINT".equals(values.get("INDEX_TYPE")));
            return index;
        }, Collectors.mapping(values -> values.get("COLUMN_NAME"), Collectors.filtering(Objects::nonNull, Collectors.toList())))).entrySet().stream().map(entry -> {
            DbTable.Index index = entry.getKey();
            List<String> columnNameList = entry.getValue();
            index.setColumnNames(columnNameList);
            return index;
        }).findFirst().orElse(null);
        if (null == dbIndex) {
            return genFailedResult(ResourceBundleHolder.tr("IndexNotFound").formatted(indexName));
        }
        return genOkResult(dbIndex);
    }

    /**
     * Finds a constraint by schema and name, trying key-based constraints first and CHECK
     * constraints second.
     */
    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        Connection connection = getConnection(sessionId);
        if (null == connection) {
            return genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }
        String constraintSql = """
                select
                    t1.CONSTRAINT_SCHEMA, t1.CONSTRAINT_NAME, t1.TABLE_NAME, t1.TABLE_SCHEMA, t1.CONSTRAINT_TYPE,
                    t2.COLUMN_NAME,
                    t2.REFERENCED_TABLE_SCHEMA, t2.REFERENCED_TABLE_NAME, t2.REFERENCED_COLUMN_NAME
                from information_schema.TABLE_CONSTRAINTS t1, information_schema.KEY_COLUMN_USAGE t2
                where t1.CONSTRAINT_SCHEMA = t2.CONSTRAINT_SCHEMA
                    and t1.CONSTRAINT_NAME = t2.CONSTRAINT_NAME
                    and t1.TABLE_SCHEMA = ? and t1.CONSTRAINT_NAME = ?
                order by t2.ORDINAL_POSITION
                """;
        List<Map<String, String>> allConstraintRows = DbUtil.queryForList(connection, constraintSql, Arrays.asList(schemaName, constraintName), rs -> {
            Map<String, String> rows = new HashMap<>();
            try {
                rows.put("CONSTRAINT_SCHEMA", rs.getString("CONSTRAINT_SCHEMA"));
                rows.put("CONSTRAINT_NAME", rs.getString("CONSTRAINT_NAME"));
                rows.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                rows.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                rows.put("CONSTRAINT_TYPE", rs.getString("CONSTRAINT_TYPE"));
                rows.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                rows.put("REFERENCED_TABLE_SCHEMA", rs.getString("REFERENCED_TABLE_SCHEMA"));
                rows.put("REFERENCED_TABLE_NAME", rs.getString("REFERENCED_TABLE_NAME"));
                rows.put("REFERENCED_COLUMN_NAME", rs.getString("REFERENCED_COLUMN_NAME"));
            } catch (SQLException e) {
                log.error("Failed to get constraint", e);
            }
            return rows;
        });
        // Columns are collected per constraint as in getConstraints, but here no condition text
        // and no index name are set.
        DbTable.Constraint dbConstraint = allConstraintRows.stream().collect(Collectors.groupingBy(values -> {
            DbTable.Constraint constraint = new DbTable.Constraint();
            constraint.setSchemaName(values.get("CONSTRAINT_SCHEMA"));
            constraint.setName(values.get("CONSTRAINT_NAME"));
            constraint.setTableName(values.get("TABLE_NAME"));
            constraint.setType(values.get("CONSTRAINT_TYPE"));
            constraint.setRefSchema(values.get("REFERENCED_TABLE_SCHEMA"));
            constraint.setRefTable(values.get("REFERENCED_TABLE_NAME"));
            constraint.setRefColumns(values.get("REFERENCED_COLUMN_NAME"));
            return constraint;
        }, Collectors.mapping(values -> values.get("COLUMN_NAME"), Collectors.filtering(Objects::nonNull, Collectors.toList())))).entrySet().stream().map(entry -> {
            DbTable.Constraint constraint = entry.getKey();
            List<String> columnNameList = entry.getValue();
            constraint.setColumnNames(columnNameList);
            return constraint;
        }).findFirst().orElse(null);
        // 验证约束
        Integer hasChkCon = DbUtil.queryForInt(connection, """
                select count(1) from information_schema.tables where table_schema = 'information_schema' and table_name = 'CHECK_CONSTRAINTS'""");
        // The CHECK lookup runs only when no key-based constraint matched and the server has a
        // CHECK_CONSTRAINTS view.
        if (null == dbConstraint && hasChkCon > 0) {
            DbTable.Constraint constraint = DbUtil.queryForList(connection, """
                    select
                        t1.CONSTRAINT_SCHEMA, t1.CONSTRAINT_NAME, t1.TABLE_NAME, t1.TABLE_SCHEMA,
                        t2.CHECK_CLAUSE
                    from information_schema.TABLE_CONSTRAINTS t1, information_schema.CHECK_CONSTRAINTS t2
                    where t1.CONSTRAINT_SCHEMA = t2.CONSTRAINT_SCHEMA
                        and t1.CONSTRAINT_NAME = t2.CONSTRAINT_NAME
                        and t1.TABLE_SCHEMA = ? and t1.CONSTRAINT_NAME = ?
                        and t1.CONSTRAINT_TYPE = 'CHECK'
                    """, Arrays.asList(schemaName, constraintName), rs -> {
                DbTable.Constraint chkConstraint = new DbTable.Constraint();
                try {
                    chkConstraint.setSchemaName(rs.getString("CONSTRAINT_SCHEMA"));
                    chkConstraint.setName(rs.getString("CONSTRAINT_NAME"));
                    chkConstraint.setTableName(rs.getString("TABLE_NAME"));
                    chkConstraint.setType("CHECK");
                    chkConstraint.setCondition(rs.getString("CHECK_CLAUSE"));
                } catch (SQLException e) {
                    log.error("Failed to get check constraint", e);
                }
                return chkConstraint;
            }).stream().findFirst().orElse(null);
            if (null != constraint) {
                dbConstraint = constraint;
            }
        }
        if (null == dbConstraint) {
            return genFailedResult(ResourceBundleHolder.tr("ConstraintNotFound").formatted(constraintName));
        }
        return genOkResult(dbConstraint);
    }

    /**
     * Returns the DDL text for one object: tables are rendered by the session adapter from their
     * metadata, every other supported type comes from the server's SHOW CREATE output.
     */
    @Override
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption objectOption) {
        Connection connection = getConnection(sessionId);
        if (null == connection) {
            return genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String schemaName = dbObject.getSchemaName();
        String objectName = dbObject.getObjectName();
        // With schema qualification the name becomes schema.object, e.g. shop.orders; without it
        // the server resolves the name in the connection's current database.
        String objectFullName = objectOption.isWithSchema() ? schemaName + "." + objectName : objectName;
        String objectDdl = switch (dbObject.getObjectType()) {
            case TABLE -> {
                yield getTableDDL(sessionId, connection, schemaName, objectName, objectOption);
            }
            case VIEW -> {
                // SHOW CREATE returns one row, and the DDL sits under a label that depends on the
                // type, Create View in this case.
                String sql = "show create view %s".formatted(objectFullName);
                try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                    if (rs.next()) {
                        yield rs.getString("Create View");
                    }
                } catch (SQLException e) {
                    log.error("Failed to get view DDL", e);
                    yield null;
                }
                yield null;
            }
            case TRIGGER -> {
                String sql = "show create trigger %s".formatted(objectFullName);
                try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                    if (rs.next()) {
                        // For triggers the statement text comes from the SQL Original Statement
                        // column.
                        yield rs.getString("SQL Original Statement");
                    }
                } catch (SQLException e) {
                    log.error("Failed to get trigger DDL", e);
                    yield null;
                }
                yield null;
            }
            case FUNCTION -> {
                String sql = "show create function %s".formatted(objectFullName);
                try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                    if (rs.next()) {
                        yield rs.getString("Create Function");
                    }
                } catch (SQLException e) {
                    log.error("Failed to get function DDL", e);
                    yield null;
                }
                yield null;
            }
            case PROCEDURE -> {
                String sql = "show create procedure %s".formatted(objectFullName);
                try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                    if (rs.next()) {
                        yield rs.getString("Create Procedure");
                    }
                } catch (SQLException e) {
                    log.error("Failed to get procedure DDL", e);
                    yield null;
                }
                yield null;
            }
            case EVENT -> {
                String sql = "show create event %s".formatted(objectFullName);
                try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                    if (rs.next()) {
                        yield rs.getString("Create Event");
                    }
                } catch (SQLException e) {
                    log.error("Failed to get event DDL", e);
                    yield null;
                }
                yield null;
            }
            // Object types without a case here yield null.
            default -> null;
        };
        String finalDdl = objectDdl;
        // Any null result, whether from an unsupported type, an empty SHOW result or an already
        // logged SQL error, ends in the same UnsupportedObjectType message.
        if (objectDdl == null) {
            return genFailedResult(ResourceBundleHolder.tr("UnsupportedObjectType").formatted(objectName));
        }
        return genOkResult(finalDdl);
    }

    /**
     * 获取表的DDL（MariaDB版本）
     * 根据表元数据由会话适配器生成语句
     */
    private String getTableDDL(String sessionId, Connection connection, String schemaName, String tableName, ObjectOption objectOption) {
        // Reuses getTableAndView, so the DDL reflects the same columns, constraints, indices and
        // partitions the client sees; code 200 marks success, and a view or any failure gives
        // null.
        Result<? extends DbTableOrView> tableAndView = getTableAndView(sessionId, schemaName, tableName);
        if (tableAndView.getCode() == 200 && tableAndView.getData() instanceof DbTable dbTable) {
            return getSessionAdapter(sessionId).getTableDDL(dbTable, objectOption);
        }
        return null;
    }

    /**
     * Runs one statement and returns either its first page of rows or its update count, handling
     * the transaction and paging state that follow from the outcome.
     */
    @Override
    public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {
        Session session = sessionMap.get(sessionId);
        if (null == session) {
            return genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection connection = getConnection(sessionId);
        if (null == connection) {
            return genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }
        // The trimmed SQL is written back so the wrapper, the log and the history all see the same
        // text.
        String sql = sqlWrapper.getSql().trim();
        sqlWrapper.setSql(sql);
        log.info("SQL for execute: {}", sql);
        log.info("Params: {}", sqlWrapper.getInParams());
        PreparedStatement ps = null;
        try {
            long start = System.currentTimeMillis();
            // Generated keys are requested for every statement so that an insert can read back its
            // new row afterwards.
            ps = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
            int paramIdx = 0;
            // Parameters bind in list order by index; any binding failure closes the statement and
            // returns the exception's message.
            while (paramIdx < sqlWrapper.getInParams().size()) {
                Object value = sqlWrapper.getInParams().get(paramIdx);
                try {
                    processInParam(sqlWrapper, paramIdx, connection, ps, value);
                    paramIdx++;
                } catch (Exception e) {
                    log.error("Failed to set parameter", e);
                    if (ps != null) ps.close();
                    return genFailedResult(e.getMessage());
                }
            }
            String executionId = sqlWrapper.getExecutionId();
            // Registered under the execution id, the same id that isCancelled checks while rows
            // are read.
            registerStatement(executionId, ps);
            boolean isResultSet = ps.execute();
            ps.setFetchSize(50);
            DbData dbData = new DbData();
            dbData.setResultSet(isResultSet);
            int updateCount = ps.getUpdateCount();
            dbData.setUpdateCount(updateCount);
            // A positive update count marks the result uncommitted and the session dirty, except
            // when the parsed statement is CREATE TABLE.
            if (updateCount > 0 && !(sqlWrapper.getStatement() instanceof CreateTable)) {
                dbData.setUncommitted(true);
                session.setDirty(true);
            }
            // The default table from parsing drives both the row-id column for selects and the
            // read-back after an insert.
            Table table = sqlWrapper.getDefaultTable();
            if (isResultSet) {
                ResultSet rs = ps.getResultSet();
                registerResultSet(executionId, rs);
                ResultSetMetaData rsmd = rs.getMetaData();
                int columnCount = rsmd.getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    DbData.Column column = new DbData.Column();
                    column.setTableName(rsmd.getTableName(i));
                    column.setName(rsmd.getColumnName(i));
                    column.setIndex(i - 1);
                    column.setLabel(rsmd.getColumnLabel(i));
                    String typeName = rsmd.getColumnTypeName(i);
                    column.setTypeName(typeName);
                    column.setType(rsmd.getColumnType(i));
                    // ARRAY 类型显示为元素类型加 []
                    if (column.getType() == Types.ARRAY) {
                        // For example a type name _int4 is shown as int4[], and a name without the
                        // leading underscore just gets [] appended.
                        if (typeName.startsWith("_")) {
                            column.setTypeName(typeName.substring(1) + "[]");
                        } else {
                            column.setTypeName(typeName + "[]");
                        }
                    }
                    column.setLength(rsmd.getPrecision(i));
                    column.setScale(rsmd.getScale(i));
                    dbData.addColumn(column);
                }
                // For a simple select from one table, a virtual row-id column from the base class
                // is appended, but only when every column it refers to is present in the result.
                if (sqlWrapper.isSimpleSelect() && table != null) {
                    String tableName = table.getName();
                    String schemaName = table.getSchemaName() != null ? table.getSchemaName() : session.getDbCfg().getDbSid();
                    HashSet<String> columnNameSet = dbData.getColumns().stream().map(DbData.Column::getName).collect(Collectors.toCollection(HashSet::new));
                    DbData.Column rowIdCol = getVirtualRowId(connection, schemaName, tableName);
                    if (null != rowIdCol && columnNameSet.containsAll(rowIdCol.getRefColumnNames())) {
                        dbData.addColumn(rowIdCol);
                    }
                }
                boolean hasMore = false;
                // Reading stops at a cancel request or once DbData.SIZE_PER_PAGE rows are in the
                // page; both cases count as more rows possibly remaining.
                while (rs.next()) {
                    if (isCancelled(executionId)) {
                        dbData.setPause(true);
                        log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                        hasMore = true;
                        break;
                    }
                    DbData.Row row = new DbData.Row();
                    for (int i = 1; i <= columnCount; i++) {
                        // Each value goes through processData, with processSelfData passed as the
                        // fallback consumer for this row.
                        processData(rsmd, i, rs, session, row, (s, id) -> processSelfData(s, id, session, rs, row, rsmd));
                    }
                    dbData.addRow(row);
                    if (dbData.getRows().size() >= DbData.SIZE_PER_PAGE) {
                        hasMore = true;
                        break;
                    }
                }
                // If reading stopped before the end of the rows, more rows may remain. The result set
                // then stays open, is registered in the session under a new id, and the client
                // pages through it with loadMoreData.
                if (hasMore) {
                    String rsId = UUIDUtil.randomString();
                    session.addResultSet(rsId, rs, executionId);
                    dbData.setRsId(rsId);
                } else {
                    // All rows were read, so statement and result set close now; a session with no
                    // pending writes then commits, ending the read transaction that auto-commit
                    // off leaves open.
                    rs.close();
                    ps.close();
                    dbData.setRsId(null);
                    if (!session.isDirty()) {
                        connection.commit();
                    }
                }
            } else {
                // After an insert, the first generated key is used to read back the new row
                // through the table's primary key.
                if (sqlWrapper.isInsert()) {
                    ResultSet rk = ps.getGeneratedKeys();
                    if (rk.next()) {
                        String schemaName = table.getSchemaName() != null ? table.getSchemaName() : session.getDbCfg().getDbSid();
                        DatabaseMetaData metaData = connection.getMetaData();
                        // Only the first primary-key column reported is used, so the read-back
                        // addresses a single-column key.
                        try (ResultSet prs = metaData.getPrimaryKeys(null, schemaName, table.getName())) {
                            if (prs.next()) {
                                String columnName = prs.getString("COLUMN_NAME");
                                // Schema and table are quoted by the session adapter, the
                                // generated key value is bound as the only parameter, and limit 1
                                // caps the read-back at one row.
                                try (PreparedStatement statement = connection.prepareStatement(
                                        """
                                                select * from %s.%s where %s = ? limit 1
                                                """.formatted(getSessionAdapter(sessionId).regularize(schemaName, true),
                                                getSessionAdapter(sessionId).regularize(table.getName(), true), columnName))) {
                                    statement.setObject(1, rk.getObject(1));
                                    ResultSet generatedRs = statement.executeQuery();
                                    ResultSetMetaData rsmd = generatedRs.getMetaData();
                                    int columnCount = rsmd.getColumnCount();
                                    for (int i = 1; i <= columnCount; i++) {
                                        DbData.Column column = new DbData.Column();
                                        column.setTableName(rsmd.getTableName(i));
                                        column.setName(rsmd.getColumnName(i));
                                        column.setLabel(rsmd.getColumnLabel(i));
                                        String typeName = rsmd.getColumnTypeName(i);
                                        column.setTypeName(typeName);
                                        column.setType(rsmd.getColumnType(i));
                                        if (column.getType() == Types.ARRAY) {
                                            if (typeName.startsWith("_")) {
                                                column.setTypeName(typeName.substring(1) + "[]");
                                            } else {
                                                column.setTypeName(typeName + "[]");
                                            }
                                        }
                                        column.setLength(rsmd.getPrecision(i));
                                        column.setScale(rsmd.getScale(i));
                                        dbData.addColumn(column);
                                    }
                                    // A synthetic ROWID column named after the primary-key
                                    // constraint refers to the key column used for the read-back.
                                    DbData.Column rsidColumn = new DbData.Column();
                                    rsidColumn.setTableName(prs.getString("TABLE_NAME"));
                                    rsidColumn.setName(prs.getString("PK_NAME"));
                                    rsidColumn.setLabel("ROWID");
                                    rsidColumn.setType(Types.ROWID);
                                    rsidColumn.setTypeName("ROWID");
                                    rsidColumn.getRefColumnNames().add(columnName);
                                    dbData.addColumn(rsidColumn);
                                    while (generatedRs.next()) {
                                        DbData.Row row = new DbData.Row();
                                        for (int i = 1; i <= columnCount; i++) {
                                            processData(rsmd, i, generatedRs, session, row, (s, id) -> processSelfData(s, id, session, generatedRs, row, rsmd));
                                        }
                                        dbData.addRow(row);
                                    }
                                    generatedRs.close();
                                }
                            }
                        }
                    }
                    rk.close();
                }
                // Non-query statements close here, so no result set stays open for them.
                ps.close();
            }
            // With auto-commit requested, changes commit when rows were affected or the statement
            // is not DML; a DML touching zero rows leaves the transaction state as it was.
            if (sqlWrapper.isAutoCommit() && (dbData.getUpdateCount() > 0 || !sqlWrapper.isDML())) {
                connection.commit();
                session.setDirty(false);
                dbData.setUncommitted(false);
            }
            long end = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", (end - start));
            dbData.setDuration(end - start);
            // History is saved only on request, under the config's identifier, with start time and
            // duration.
            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, start, dbData.getDuration());
            }
            return genOkResult(dbData);
        } catch (SQLException e) {
            // The statement closes on any SQL error, and a result set it opened closes with it.
            try {
                if (ps != null) ps.close();
            } catch (SQLException ex) {
                log.error("Failed to close statement", ex);
            }
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage(), e);
            DbData data = new DbData();
            data.setSqlState(e.getSQLState());
            // The SQL state and vendor error code go back in the data payload beside the message.
            data.setErrorCode(e.getErrorCode());
            return genFailedResult(e.getMessage(), data);
        } catch (IOException e) {
            // An IOException here comes from reading values in processData.
            log.error("Failed to process input stream", e);
            return genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Runs one statement over many parameter rows as a single JDBC batch and reports a total
     * update count.
     */
    @Override
    public Result<DbData> executeBatch(String sessionId, SqlWrapper sqlWrapper, List<List<Object>> argGroup) {
        Session session = sessionMap.get(sessionId);
        if (null == session) {
            return genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection connection = getConnection(sessionId);
        if (null == connection) {
            return genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String sql = sqlWrapper.getSql().trim();
        sqlWrapper.setSql(sql);
        // One trailing slash or semicolon is cut before preparing, so insert into t values (?);
        // loses its semicolon; the wrapper keeps the trimmed text with it.
        if (sql.endsWith("/")) {
            sql = sql.substring(0, sql.length() - 1);
        } else if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        log.info("SQL for executeBatch: {}", sql);
        log.info("Param Group Count: {}", argGroup.size());
        String executionId = sqlWrapper.getExecutionId();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            registerStatement(executionId, ps);
            long start = System.currentTimeMillis();
            // Each inner list binds its values in order and then becomes one batch entry; a
            // binding failure returns at once, before anything is executed.
            for (List<Object> values : argGroup) {
                int paramIdx = 0;
                while (paramIdx < values.size()) {
                    Object value = values.get(paramIdx);
                    try {
                        processInParam(sqlWrapper, paramIdx, connection, ps, value);
                        paramIdx++;
                    } catch (Exception e) {
                        log.error("Failed to set parameter", e);
                        return genFailedResult(e.getMessage());
                    }
                }
                ps.addBatch();
            }
            int[] updateCounts = ps.executeBatch();
            // Drivers may report entries as SUCCESS_NO_INFO, which is -2; a negative sum then
            // falls back to the number of parameter rows, so three entries of -2 sum to -6 and
            // report 3.
            int totalUpdateCount = IntStream.of(updateCounts).sum();
            DbData data = new DbData();
            if (totalUpdateCount < 0) {
                data.setUpdateCount(argGroup.size());
            } else {
                data.setUpdateCount(totalUpdateCount);
            }
            // Unlike execute, the else branch marks the batch uncommitted and the session dirty
            // even when no rows were affected.
            if (sqlWrapper.isAutoCommit() && (data.getUpdateCount() > 0 || !sqlWrapper.isDML())) {
                connection.commit();
                session.setDirty(false);
                data.setUncommitted(false);
            } else {
                data.setUncommitted(true);
                session.setDirty(true);
            }
            long end = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", (end - start));
            data.setDuration(end - start);
            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, start, data.getDuration());
            }
            unregisterStatement(executionId);
            return genOkResult(data);
        } catch (SQLException e) {
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage());
            DbData data = new DbData();
            data.setSqlState(e.getSQLState());
            data.setErrorCode(e.getErrorCode());
            unregisterStatement(executionId);
            return genFailedResult(e.getMessage(), data);
        } catch (ArrayIndexOutOfBoundsException e) {
            // MariaDB JDBC 驱动解析批量执行结果时可能抛出此异常，视为执行成功（未提交）
            log.warn("MariaDB JDBC driver ArrayIndexOutOfBoundsException in executeBatch, batch likely succeeded: {}", e.getMessage());
            DbData data = new DbData();
            data.setUpdateCount(argGroup.size());
            data.setUncommitted(true);
            session.setDirty(true);
            unregisterStatement(executionId);
            return genOkResult(data);
        } catch (Exception e) {
            // Any other failure is reported with its message only, without SQL state or error
            // code.
            log.error("Unexpected error in executeBatch: {}", e.getMessage(), e);
            unregisterStatement(executionId);
            return genFailedResult(e.getMessage());
        }
    }

    /**
     * 加载更多数据（分页）
     *
     * @param sessionId   会话ID
     * @param resultSetId 结果集ID
     * @return 分页数据
     */
    @Override
    public Result<DbData> loadMoreData(String sessionId, String resultSetId) {
        Session session = sessionMap.get(sessionId);
        if (null == session) {
            return genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // The stored connection is used as is, without reconnecting, because the open result set
        // belongs to it and a rebuilt connection could not continue it.
        Connection connection = session.getConnection();
        if (null == connection) {
            return genFailedResult(ResourceBundleHolder.tr("ConnectionInvalid"));
        }
        // 从会话中获取结果集
        ResultSet rs = session.getResultSet(resultSetId);
        if (null == rs) {
            return genFailedResult(ResourceBundleHolder.tr("InvalidResult"));
        }
        // The execution id saved with the result set lets a cancel request stop this page as well.
        String executionId = session.getExecutionId(resultSetId);
        registerResultSet(executionId, rs);
        try {
            DbData dbData = new DbData();
            long start = System.currentTimeMillis();
            // 构建列信息
            ResultSetMetaData rsmd = rs.getMetaData();
            // Column metadata is rebuilt for every page; unlike execute, no array suffix and no
            // row-id column are added.
            int columnCount = rsmd.getColumnCount();
            for (int i = 1; i <= columnCount; i++) {
                DbData.Column column = new DbData.Column();
                column.setTableName(rsmd.getTableName(i));
                column.setName(rsmd.getColumnName(i));
                column.setIndex(i - 1);
                column.setLabel(rsmd.getColumnLabel(i));
                column.setTypeName(rsmd.getColumnTypeName(i));
                column.setType(rsmd.getColumnType(i));
                column.setLength(rsmd.getPrecision(i));
                column.setScale(rsmd.getScale(i));
                dbData.addColumn(column);
            }
            // Same page rule as execute: stop at a cancel request or once SIZE_PER_PAGE rows are
            // read.
            while (rs.next()) {
                if (isCancelled(executionId)) {
                    dbData.setPause(true);
                    log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                    break;
                }
                DbData.Row row = new DbData.Row();
                for (int i = 1; i <= columnCount; i++) {
                    processData(rsmd, i, rs, session, row, (s, id) -> processSelfData(s, id, session, rs, row, rsmd));
                }
                dbData.addRow(row);
                if (dbData.getRows().size() >= DbData.SIZE_PER_PAGE) {
                    break;
                }
            }
            // isAfterLast turns true only after next has returned false, so a page that ends
            // exactly on the last row keeps its id, and the following call returns an empty page
            // that closes it.
            if (rs.isAfterLast()) {
                // 没有更多数据
                dbData.setRsId(null);
                // The result set leaves the session and its statement closes; an untouched session
                // then commits to end the read transaction.
                session.removeResultSet(resultSetId).getStatement().close();
                if (!session.isDirty()) {
                    connection.commit();
                }
                unregisterResultSet(executionId);
            } else {
                // A full or cancelled page keeps the same id for the next call.
                dbData.setRsId(resultSetId);
            }
            long end = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", (end - start));
            dbData.setDuration(end - start);
            return genOkResult(dbData);
        } catch (SQLException e) {
            log.error("SQL execution failed", e);
            return genFailedResult(e.getMessage());
        } catch (IOException e) {
            log.error("Failed to process input stream", e);
            return genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Spatial columns are read whole as bytes into a BlobClip tagged with the session id and a
     * fresh file id; all other types use the base handling.
     */
    @Override
    protected void processData(ResultSetMetaData rsmd, int i, ResultSet rs, Session session, DbData.Row row,
                               BiConsumer<String, Integer> otherDataConsumer) throws SQLException, IOException {
        String typeName = rsmd.getColumnTypeName(i);
        if (GEOMETRY_TYPES.contains(typeName.toUpperCase())) {
            byte[] rowData = rs.getBytes(i);
            String fileId = UUIDUtil.randomString();
            BlobClip blobClip = new BlobClip(session.getSessionId(), fileId);
            blobClip.setType(rsmd.getColumnType(i));
            // A NULL value gives a clip with no content that is still marked fully loaded.
            if (rowData == null) {
                blobClip.setContent(null);
                blobClip.setFullLoaded(true);
            } else {
                blobClip.setContent(rowData);
                blobClip.setFullLoaded(true);
            }
            row.add(blobClip);
            return;
        }
        super.processData(rsmd, i, rs, session, row, otherDataConsumer);
    }

    /**
     * Fallback consumer for processData: reads the column at index id as a plain Java object and
     * appends it to the row. A read failure is logged and nothing is appended, so the row then
     * holds fewer values than there are columns.
     */
    private void processSelfData(String s, Integer id, Session session, ResultSet resultSet, DbData.Row row,
                                 ResultSetMetaData rsmd) {
        try {
            Object rkVal = resultSet.getObject(id);
            row.add(rkVal);
        } catch (SQLException e) {
            log.error("Failed to get column value", e);
        }
    }

    /**
     * Returns a stream the session holds under the given id, rewound with reset so every caller
     * reads from the start; a stream that cannot reset yields a failed result.
     */
    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String id) {
        Session session = sessionMap.get(sessionId);
        if (null == session) {
            return genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        InputStream inputStream = session.getStream(id);
        if (null == inputStream) {
            return genFailedResult(ResourceBundleHolder.tr("InvalidBlob"));
        }
        try {
            inputStream.reset();
        } catch (IOException e) {
            log.error("Failed to reset input stream", e);
            return genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
        return genOkResult(inputStream);
    }

    /**
     * Commits pending work and clears the dirty flag. The session is fetched before the null
     * check, but getConnection returns null for an unknown id, so the flag is touched only when
     * the session exists.
     */
    @Override
    public Result<Void> commit(String sessionId) {
        Session session = sessionMap.get(sessionId);
        Connection connection = getConnection(sessionId);
        if (null == connection) {
            return genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }
        try {
            connection.commit();
            session.setDirty(false);
        } catch (SQLException e) {
            log.error("Failed to commit", e);
            return genFailedResult(ResourceBundleHolder.tr("CommitFailed").formatted(e.getMessage()));
        }
        return genOkResult();
    }

    /**
     * Discards pending work and clears the dirty flag, with the same null handling as commit.
     */
    @Override
    public Result<Void> rollback(String sessionId) {
        Session session = sessionMap.get(sessionId);
        Connection connection = getConnection(sessionId);
        if (null == connection) {
            return genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }
        try {
            connection.rollback();
            session.setDirty(false);
        } catch (SQLException e) {
            log.error("Failed to rollback", e);
            return genFailedResult(ResourceBundleHolder.tr("RollbackFailed").formatted(e.getMessage()));
        }
        return genOkResult();
    }

    /**
     * Releases a paged result set; an unknown or already released id also counts as success.
     * Closing the statement closes the result set along with it.
     */
    @Override
    public Result<Void> closeResultSet(String sessionId, String resultSetId) {
        Session session = sessionMap.get(sessionId);
        if (null == session) {
            return genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        ResultSet rs = session.removeResultSet(resultSetId);
        if (null == rs) {
            return genOkResult();
        }
        try {
            rs.getStatement().close();
        } catch (SQLException e) {
            log.error("Failed to close result set", e);
        }
        return genOkResult();
    }

    /**
     * Produces a query plan in two forms: detail rows parsed from the JSON plan, and a text
     * rendering of the extended explain output.
     */
    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper) {
        Connection connection = getConnection(sessionId);
        if (null == connection) {
            return genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // The user's SQL follows the explain prefix unchanged, so it must be a single statement
        // the server can explain.
        String sql = "explain format=json " + sqlWrapper.getSql();
        ExplainData data = new ExplainData();
        try (PreparedStatement st = connection.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
            if (rs.next()) {
                // The JSON plan sits in the first column of the first row.
                String planJson = rs.getString(1);
                ArrayList<ExplainData.MySQLDetail> planNodes = parsePlanNode(planJson);
                data.setMysqlDetails(planNodes);
            }
        } catch (SQLException e) {
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage());
            data.setSqlState(e.getSQLState());
            data.setErrorCode(e.getErrorCode());
            return genFailedResult(e.getMessage(), data);
        } catch (Exception e) {
            // Any non-SQL failure in this block, such as malformed plan JSON, is reported as
            // ExplainFailed.
            log.error("Failed to parse explain plan", e);
            return genFailedResult(ResourceBundleHolder.tr("ExplainFailed").formatted(e.getMessage()));
        }
        // 获取详细输出
        List<String> explainExtended = DbUtil.queryForList(connection, "explain extended " + sqlWrapper.getSql(), row -> {
            // Each row of the extended output becomes label=value pairs joined by a bar, e.g. id=1
            // | select_type=SIMPLE | table=t.
            try {
                ResultSetMetaData metaData = row.getMetaData();
                int columnCount = metaData.getColumnCount();
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= columnCount; i++) {
                    if (i > 1) {
                        sb.append(" | ");
                    }
                    sb.append(metaData.getColumnLabel(i)).append('=').append(row.getString(i));
                }
                return sb.toString();
            } catch (SQLException e) {
                log.error("Failed to read explain row", e);
                return null;
            }
        });
        // The rows join with newlines into the plain-text plan.
        String planText = String.join("\n", explainExtended);
        data.setPlainText(planText);
        return genOkResult(data);
    }

    /**
     * Flattens the JSON plan into one detail per table access: the main query_block at depth 0
     * with select id 1, then top-level used_subqueries at depth 1.
     */
    public ArrayList<ExplainData.MySQLDetail> parsePlanNode(String planJson) throws IOException {
        ArrayList<ExplainData.MySQLDetail> mysqlDetails = new ArrayList<>();
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode rootNode = objectMapper.readTree(planJson);
        // 解析主查询块
        JsonNode queryBlock = rootNode.path("query_block");
        // path returns a missing node instead of null, so an absent query_block simply adds
        // nothing.
        parseQueryBlock(queryBlock, mysqlDetails, 0, 1);

        // 解析子查询
        JsonNode subqueries = rootNode.path("used_subqueries");
        if (subqueries.isArray()) {
            for (JsonNode subquery : subqueries) {
                // A subquery without select_id is numbered 2.
                long selectId = subquery.path("select_id").asLong(2);
                JsonNode subQueryBlock = subquery.path("query_block");
                parseQueryBlock(subQueryBlock, mysqlDetails, 1, selectId);
            }
        }
        return mysqlDetails;
    }

    // 解析查询块的通用方法
    private void parseQueryBlock(JsonNode queryBlock, List<ExplainData.MySQLDetail> mysqlDetails,
                                 int depth, long selectId) {
        // Appends nested_loop tables first, then a direct table, then nested subqueries one level
        // deeper, in that order; a missing block adds nothing.
        if (queryBlock == null || queryBlock.isMissingNode()) {
            return;
        }
        // 解析嵌套循环中的表
        JsonNode nestedLoop = queryBlock.path("nested_loop");
        if (nestedLoop.isArray()) {
            for (JsonNode item : nestedLoop) {
                JsonNode table = item.path("table");
                if (!table.isMissingNode()) {
                    ExplainData.MySQLDetail mysqlDetail = parseTableObj(table, depth, selectId);
                    mysqlDetails.add(mysqlDetail);
                }
            }
        }
        // 解析单表查询
        JsonNode singleTable = queryBlock.path("table");
        if (!singleTable.isMissingNode()) {
            ExplainData.MySQLDetail mysqlDetail = parseTableObj(singleTable, depth, selectId);
            mysqlDetails.add(mysqlDetail);
        }
        // 解析嵌套子查询
        JsonNode nestedSubqueries = queryBlock.path("used_subqueries");
        if (nestedSubqueries.isArray()) {
            for (JsonNode subquery : nestedSubqueries) {
                // Nested subqueries also default to select id 2 and sit one level deeper than
                // their parent block.
                long nestedSelectId = subquery.path("select_id").asLong(2);
                JsonNode nestedQueryBlock = subquery.path("query_block");
                parseQueryBlock(nestedQueryBlock, mysqlDetails, depth + 1, nestedSelectId);
            }
        }
    }

    /**
     * Maps one table node of the JSON plan to a detail row; absent text fields become null, rows
     * becomes 0 and filtered becomes 0.0.
     */
    private ExplainData.MySQLDetail parseTableObj(JsonNode tableInfo, int depth, long selectId) {
        ExplainData.MySQLDetail mysqlDetail = new ExplainData.MySQLDetail();
        mysqlDetail.setId(selectId);
        mysqlDetail.setTable(tableInfo.path("table_name").asText(null));
        mysqlDetail.setPartitions(tableInfo.path("partitions").asText(null));
        mysqlDetail.setType(tableInfo.path("access_type").asText(null));
        // 处理possible_keys数组
        JsonNode possibleKeys = tableInfo.path("possible_keys");
        // possible_keys may be an array, joined with commas as in PRIMARY,idx_a, or a single
        // string taken as is.
        if (possibleKeys.isArray()) {
            List<String> keysList = new ArrayList<>();
            for (JsonNode key : possibleKeys) {
                keysList.add(key.asText());
            }
            mysqlDetail.setPossibleKeys(String.join(",", keysList));
        } else if (!possibleKeys.isMissingNode() && possibleKeys.isTextual()) {
            mysqlDetail.setPossibleKeys(possibleKeys.asText());
        }
        mysqlDetail.setKey(tableInfo.path("key").asText(null));
        mysqlDetail.setKeyLen(tableInfo.path("key_length").asText(null));
        // 处理ref数组
        JsonNode ref = tableInfo.path("ref");
        // ref is handled the same way, so [const, const] becomes const,const.
        if (ref.isArray()) {
            List<String> refList = new ArrayList<>();
            for (JsonNode refItem : ref) {
                refList.add(refItem.asText());
            }
            mysqlDetail.setRef(String.join(",", refList));
        } else if (ref.isTextual()) {
            mysqlDetail.setRef(ref.asText());
        }
        mysqlDetail.setRows(tableInfo.path("rows").asLong(0));
        mysqlDetail.setFiltered(tableInfo.path("filtered").asDouble(0.0));
        // The attached condition fills the extra field.
        mysqlDetail.setExtra(tableInfo.path("attached_condition").asText(null));
        mysqlDetail.setDepth(depth);
        return mysqlDetail;
    }

    /**
     * Picks the inherited cacheTypes list when caching, otherwise the adapter's root types, and
     * lists objects through getObjectList.
     */
    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean isCache) {
        return getObjectList(sessionId, schemaName, isCache ? cacheTypes : rootTypes);
    }

    /**
     * Reads column names and display types for a table or view, without the driver metadata pass
     * that getColumns adds.
     */
    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String objectName) {
        Connection connection = getConnection(sessionId);
        if (null == connection) {
            return genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }
        String sql = """
                select
                    column_name, data_type, ordinal_position, column_comment,
                    is_nullable, column_default,
                    character_maximum_length,
                    numeric_precision, numeric_scale, datetime_precision
                from information_schema.columns
                where table_name = ?
                """;
        List<Object> params = new ArrayList<>();
        params.add(objectName);
        // A blank schema searches every schema, so same-named tables in several schemas all
        // contribute columns.
        if (!schemaName.isBlank()) {
            sql += "\n  and table_schema = ?";
            params.add(schemaName);
        }
        // The order clause goes after the optional schema filter so both variants of the query end
        // the same way.
        List<DbColumn> columns = DbUtil.queryForList(connection, sql + "    order by ordinal_position", params, rs -> {
            DbColumn column = new DbColumn();
            try {
                column.setObjectId(rs.getInt("ordinal_position"));
                column.setName(rs.getString("column_name"));
                String dataType = rs.getString("data_type");
                column.setTypeName(dataType);
                switch (dataType) {
                    // Integer and exact numeric types share one rule here, so int with precision
                    // 10 gives int(10) and decimal with precision 10 and scale 2 gives
                    // decimal(10,2); float and double are not listed and keep the bare name,
                    // unlike in getColumns.
                    case "integer", "int", "bigint", "smallint", "tinyint", "mediumint", "decimal", "numeric" -> {
                        column.setLength(rs.getInt("numeric_precision"));
                        column.setScale(rs.getInt("numeric_scale"));
                        column.setTypeName(dataType + "(" + (column.getLength() > 0 ? column.getLength() : "") +
                                (column.getScale() > 0 ? "," + column.getScale() : "") + ")");
                    }
                    case "char", "varchar", "binary", "varbinary", "text", "tinytext", "mediumtext", "longtext" -> {
                        column.setLength(rs.getLong("character_maximum_length"));
                        column.setTypeName(dataType + (column.getLength() > 0 ? "(" + column.getLength() + ")" : ""));
                    }
                    // No default branch: any other type keeps data_type as its name.
                    case "datetime", "timestamp" -> column.setLength(rs.getInt("datetime_precision"));
                }
                column.setComment(rs.getString("column_comment"));
            } catch (SQLException e) {
                log.error("Failed to get column", e);
            }
            return column;
        });
        return genOkResult(columns);
    }
}
