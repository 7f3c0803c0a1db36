/*
 * Serves one MySQL server per session over JDBC: connect opens a connection with autocommit off
 * and stores it in a Session under a random id, and later calls find that Session by the id, with
 * getConnection reopening the connection from the saved DbCfg once it is closed. Metadata calls
 * read information_schema through DbUtil.queryForList and fold its one-row-per-column results into
 * table, index, constraint, partition and column DTOs. execute and loadMoreData return query rows
 * a page at a time, parking an unfinished ResultSet in the Session under an rsId. The Session's
 * dirty flag decides whether finishing a read also commits.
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
import com.evdero.web.dialects.MySQLAdapter;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.create.table.CreateTable;

/**
 * State shared between calls lives in the base class: sessionMap maps session ids to Session
 * objects, and memo receives history entries. Every public method other than connect starts by
 * resolving the session id, so any of them may be called in any order once connect has returned an
 * id, and each reports failure through a Result instead of throwing.
 */
@Slf4j
public class MySQLWorker extends AbstractWorker {
    /**
     * Turns the adapter's root type constants into the spelling the object query returns,
     * replacing each underscore with a space, so that a constant named A_B becomes "A B".
     * getObjectList binds these strings as type filters and maps each result row back to an enum
     * with replace(" ", "_") before ObjectType.valueOf, so the two replacements must stay mirror
     * images. getObjectsFast passes this list when the cache flag is false.
     */
    private final List<String> rootTypes = Stream.of(new MySQLAdapter().getRootTypes()).map(Enum::name)
            .map(s -> s.replace("_", " ")).toList();
    /**
     * Hands MySQLAdapter::new to the base class as the adapter factory; getSessionAdapter, used
     * here for table DDL and for regularizing names in the insert path of execute, gets its
     * adapter from there. The Memo is kept by the base class and is what execute and executeBatch
     * write history to.
     */
    public MySQLWorker(Memo memo) {
        super(memo, MySQLAdapter::new);
    }

    /**
     * Opens a fresh connection and registers it as a new session, returning the session id inside
     * an ok Result. The URL names dbSid as the default database and fixes serverTimezone to UTC.
     * Autocommit is switched off, so every statement on this connection stays in an open
     * transaction until commit, rollback or the auto-commit rule in execute and executeBatch ends
     * it. A SQLException from the driver is logged and its message becomes the failure text; no
     * session is stored in that case.
     */
    @Override
    public Result<String> connect(DbCfg dbCfg) {
        Properties props = new Properties();
        props.setProperty("user", dbCfg.getDbUser());
        props.setProperty("password", dbCfg.getDbPwd());
        // Runs after user and password are set, so a dbOpt entry whose key is user or password
        // replaces those values, because Properties.setProperty overwrites an existing key.
        applyConnectionOptions(props, dbCfg);
        String url = "jdbc:mysql://" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort() + "/" + dbCfg.getDbSid() + "?serverTimezone=UTC";

        try {
            Connection conn = DriverManager.getConnection(url, props);
            if (conn != null) {
                conn.setAutoCommit(false);

                try (Statement stmt = conn.createStatement()) {
                    // Sets the user variable @client_name on this connection by formatting a fixed
                    // label into the SQL literal. It happens only here; the reconnect path in
                    // getConnection builds its connection without running this statement.
                    String sql = "set @client_name = '%s'".formatted("SQLife");
                    stmt.execute(sql);
                }

                // The random id is the only handle callers get; it is the key into sessionMap for
                // every later call, and the Session built from it keeps both the connection and
                // the DbCfg that getConnection needs to reconnect.
                String sessionId = UUIDUtil.randomString();
                Session session = createSession(sessionId, conn, dbCfg);
                sessionMap.put(sessionId, session);

                return ResultGenerator.genOkResult(sessionId);
            } else {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
            }
        } catch (SQLException e) {
            log.error("Failed to connect to MySQL", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Switches the default database of the session's stored connection with a USE statement. It
     * takes the connection straight from the Session instead of going through getConnection, so a
     * connection that has been closed is not reopened here and the USE then fails with a
     * SQLException, which becomes a SetDefaultSchemaFailed message followed by the driver text.
     */
    @Override
    public Result<Void> setDefaultSchema(String sessionId, String schema) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        Connection conn = session.getConnection();
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        try (Statement stmt = conn.createStatement()) {
            // The schema name is quoted by quoteIdentifier before being joined into the statement,
            // because USE cannot take a bound parameter.
            stmt.execute("use " + quoteIdentifier(schema));
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to set default schema", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SetDefaultSchemaFailed") + ": " + e.getMessage());
        }
    }

    /**
     * Returns the live connection for a session, reconnecting when the stored one is null or
     * reports isClosed. Reconnection repeats connect's property and URL building from the saved
     * DbCfg, turns autocommit off and stores the new connection back in the Session so later calls
     * reuse it. A new connection starts with no open transaction, and the Session's dirty flag is
     * left as it was. An unknown session id or a failed reconnect yields null, which callers turn
     * into a ConnectFailed or SessionInvalid failure.
     */
    @Override
    protected Connection getConnection(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            sessionMap.remove(sessionId);
            return null;
        }

        Connection conn = session.getConnection();
        try {
            // isClosed can itself throw SQLException; that case is caught below and also ends with
            // a null return.
            if (conn == null || conn.isClosed()) {
                DbCfg dbCfg = session.getDbCfg();
                Properties props = new Properties();
                props.setProperty("user", dbCfg.getDbUser());
                props.setProperty("password", dbCfg.getDbPwd());
                applyConnectionOptions(props, dbCfg);
                String url = "jdbc:mysql://" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort() + "/" + dbCfg.getDbSid() + "?serverTimezone=UTC";

                Connection newConn = DriverManager.getConnection(url, props);
                if (newConn != null) {
                    newConn.setAutoCommit(false);
                    session.setConnection(newConn);
                }

                return newConn;
            }

            return conn;
        } catch (SQLException e) {
            log.error("Failed to reconnect to MySQL", e);
        }

        return null;
    }

    /**
     * Wraps a name in backticks and doubles every backtick inside it, so my`tbl becomes `my``tbl`
     * and the name cannot end the quoted identifier early. String.valueOf turns a null name into
     * the text null, which is then quoted like any other name.
     */
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * Applies the user-defined {@code dbOpt} categories as JDBC connection properties.
     * Null or blank values are skipped.
     */
    static void applyConnectionOptions(Properties props, DbCfg dbCfg) {
        // dbOpt maps category names to inner key/value maps; only the inner maps are applied, the
        // category names themselves are ignored. If the same key appears in two categories, the
        // value from whichever category the outer map visits last wins, since setProperty
        // overwrites.
        if (dbCfg.getDbOpt() == null) {
            return;
        }
        dbCfg.getDbOpt().values().forEach(category -> category.forEach((key, value) -> {
            // Values go through toString, so a Boolean true or the number 30 is stored as the text
            // true or 30; a value whose text is empty or whitespace only is not set at all,
            // leaving any earlier value for that key in place.
            if (value != null && !value.toString().isBlank()) {
                props.setProperty(key, value.toString());
            }
        }));
    }

    /**
     * Lists every database on the server by name from information_schema.SCHEMATA with no filter,
     * so the server's own system databases are included. A row whose name cannot be read is logged
     * and still added, carrying a null schema name.
     */
    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }

        String sql = "select SCHEMA_NAME from information_schema.SCHEMATA";
        List<DBSchema> list = DbUtil.queryForList(conn, sql, rs -> {
            DBSchema obj = new DBSchema();
            try {
                obj.setSchemaName(rs.getString("SCHEMA_NAME"));
            } catch (SQLException e) {
                log.error("Failed to get schema", e);
            }
            return obj;
        });
        return ResultGenerator.genOkResult(list);
    }

    /**
     * Returns tables, views, triggers, routines and events in one round trip by joining four
     * information_schema queries with union all, each renamed to the same four output columns.
     * typeList is read with isEmpty and so must not be null; an empty list applies no type filter.
     * A blank or null schema searches every database on the server.
     */
    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schema, List<String> typeList) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }

        String tableWhere;
        String triggerWhere;
        String routineWhere;
        String eventWhere;
        List<String> sectionParams = new ArrayList<>();
        // With no schema each section gets "where 1 = 1", so the type clauses below can always be
        // appended with a leading and no matter whether a schema filter exists.
        if (StringUtils.isNotBlank(schema)) {
            tableWhere = "where t.TABLE_SCHEMA = ?";
            triggerWhere = "where t.TRIGGER_SCHEMA = ?";
            routineWhere = "where t.ROUTINE_SCHEMA = ?";
            eventWhere = "where t.EVENT_SCHEMA = ?";
            sectionParams.add(schema);
        } else {
            tableWhere = "where 1 = 1";
            triggerWhere = "where 1 = 1";
            routineWhere = "where 1 = 1";
            eventWhere = "where 1 = 1";
        }

        // The same placeholder group, one ? per requested type, goes into all four sections. The
        // trigger and event sections compare a constant against it, so each of them is either kept
        // whole or dropped. For typeList [VIEW, TRIGGER] the table section keeps only views, all
        // triggers are kept, routines must have ROUTINE_TYPE VIEW or TRIGGER and so yield none,
        // and events are dropped.
        if (!typeList.isEmpty()) {
            String types = typeList.stream().map(t -> "?").collect(Collectors.joining(", ", "(", ")"));
            sectionParams.addAll(typeList);
            tableWhere += " and case t.TABLE_TYPE when 'VIEW' then 'VIEW' else 'TABLE' end in %s".formatted(types);
            triggerWhere += " and 'TRIGGER' in %s".formatted(types);
            routineWhere += " and t.ROUTINE_TYPE in %s".formatted(types);
            eventWhere += " and 'EVENT' in %s".formatted(types);
        }

        // TABLE_TYPE values other than VIEW, such as BASE TABLE and SYSTEM VIEW, are all reported
        // as TABLE. Routines keep MySQL's own ROUTINE_TYPE text as object type, which
        // getObjectList later maps onto ObjectType constants of the same name.
        String sql = """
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
                """.formatted(tableWhere, triggerWhere, routineWhere, eventWhere);

        // Each of the four sections carries its own copy of the placeholders, in the same order of
        // schema first, then types, so the section parameters are repeated four times. With schema
        // db and two types, sectionParams is [db, T1, T2] and twelve parameters are bound in
        // positions 1 to 12; without a schema and with no types, nothing is bound.
        List<String> params = new ArrayList<>();
        for (int s = 0; s < 4; s++) {
            params.addAll(sectionParams);
        }

        List<DbObject> objectList = new ArrayList<>();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                pstmt.setString(i + 1, params.get(i));
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    DbObject dbObject = new DbObject();
                    dbObject.setObjectName(rs.getString("object_name"));
                    dbObject.setSchemaName(rs.getString("schema_name"));
                    // The id depends only on schema and name, matching the Objects.hash(schema,
                    // name) that getTableAndView gives the same table or view. The object type is
                    // not part of it.
                    dbObject.setObjectId(Objects.hash(dbObject.getSchemaName(), dbObject.getObjectName()));
                    dbObject.setComment(rs.getString("comment"));
                    String type = rs.getString("object_type");
                    // A type text with no matching enum constant makes valueOf throw
                    // IllegalArgumentException, which the SQLException handler below does not
                    // catch.
                    dbObject.setObjectType(ObjectType.valueOf(type.replace(" ", "_")));
                    objectList.add(dbObject);
                }
            }
        } catch (SQLException e) {
            // A database error is only logged; the method still returns an ok Result holding
            // whatever rows were read before the error, possibly none.
            log.error("Failed to get object", e);
        }

        return ResultGenerator.genOkResult(objectList);
    }

    /**
     * Checks that the session can supply a connection, then asks getObjectList for every object
     * kind by passing an empty type list; getObjectList fetches the connection again through
     * getConnection.
     */
    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schema) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }

        return getObjectList(sessionId, schema, Collections.emptyList());
    }

    /**
     * Lists only real tables, TABLE_TYPE BASE TABLE, in exactly one schema; views and system views
     * are left out. ResultSet.getLong returns 0 for a SQL NULL, so a table whose TABLE_ROWS is
     * NULL reports a row count of 0 rather than null.
     */
    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }

        String sql = """
                select
                    TABLE_NAME, TABLE_SCHEMA, TABLE_ROWS, TABLE_COMMENT, ENGINE, TABLE_COLLATION
                from information_schema.TABLES
                where TABLE_SCHEMA = ? and TABLE_TYPE = 'BASE TABLE'
                """;
        List<DbTable> list = DbUtil.queryForList(conn, sql, List.of(schemaName), rs -> {
            DbTable obj = new DbTable();
            try {
                obj.setName(rs.getString("TABLE_NAME"));
                obj.setSchemaName(rs.getString("TABLE_SCHEMA"));
                obj.setRowCount(rs.getLong("TABLE_ROWS"));
                obj.setComment(rs.getString("TABLE_COMMENT"));
                obj.setEngine(rs.getString("ENGINE"));
                obj.setCollation(rs.getString("TABLE_COLLATION"));
            } catch (SQLException e) {
                log.error("Failed to get table", e);
            }
            return obj;
        });
        return ResultGenerator.genOkResult(list);
    }

    /**
     * Builds the full description of one table or view. Columns are read first and an empty column
     * list ends the call with TableNotFound, for views as well. Then the name is looked up among
     * BASE TABLE and SYSTEM VIEW rows; a hit is filled with constraints, indices, triggers and
     * partitions and returned as a DbTable. Otherwise information_schema.VIEWS is tried and a hit
     * comes back as a DbView with the same columns; if neither matches, the result is
     * TableOrViewNotFound.
     */
    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String tableName) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }

        // A blank schema falls back to dbSid from the session's config, the same database that
        // connect put in the JDBC URL as the default.
        if (schemaName == null || schemaName.isBlank()) {
            schemaName = session.getDbCfg().getDbSid();
        }
        List<DbColumn> columns = getColumns(schemaName, tableName, conn);
        if (columns.isEmpty()) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableNotFound").formatted(tableName));
        }

        String sql = """
                select
                    TABLE_NAME, TABLE_SCHEMA, TABLE_TYPE, ENGINE, VERSION,
                    ROW_FORMAT, TABLE_ROWS, AVG_ROW_LENGTH, DATA_LENGTH, MAX_DATA_LENGTH, INDEX_LENGTH,
                    DATA_FREE, AUTO_INCREMENT, CREATE_TIME, UPDATE_TIME, CHECK_TIME,
                    TABLE_COLLATION, CHECKSUM, CREATE_OPTIONS, TABLE_COMMENT
                from information_schema.TABLES
                where table_schema = ? and table_name = ?
                    and TABLE_TYPE in ('BASE TABLE', 'SYSTEM VIEW')
                """;
        List<DbTable> tables = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, tableName), rs -> {
            DbTable obj = new DbTable();
            try {
                obj.setName(rs.getString("TABLE_NAME"));
                obj.setSchemaName(rs.getString("TABLE_SCHEMA"));
                // The id hashes the requested tableName rather than the TABLE_NAME read back, so
                // it equals the id getObjectList produced for this table when the requested name
                // has the same spelling as the stored one.
                obj.setObjectId(Objects.hash(obj.getSchemaName(), tableName));
                obj.setTableType(rs.getString("TABLE_TYPE"));
                obj.setEngine(rs.getString("ENGINE"));
                obj.setVersion(rs.getLong("VERSION"));
                obj.setRowFormat(rs.getString("ROW_FORMAT"));
                obj.setRowCount(rs.getLong("TABLE_ROWS"));
                obj.setAvgRowLength(rs.getLong("AVG_ROW_LENGTH"));
                obj.setDataLength(rs.getLong("DATA_LENGTH"));
                obj.setMaxDataLength(rs.getLong("MAX_DATA_LENGTH"));
                obj.setIndexLength(rs.getLong("INDEX_LENGTH"));
                obj.setDataFree(rs.getLong("DATA_FREE"));
                obj.setAutoIncrement(rs.getLong("AUTO_INCREMENT"));
                obj.setCreateTime(rs.getTimestamp("CREATE_TIME"));
                obj.setUpdateTime(rs.getTimestamp("UPDATE_TIME"));
                obj.setCheckTime(rs.getTimestamp("CHECK_TIME"));
                obj.setCollation(rs.getString("TABLE_COLLATION"));
                obj.setChecksum(rs.getLong("CHECKSUM"));
                obj.setCreateOptions(rs.getString("CREATE_OPTIONS"));
                obj.setComment(rs.getString("TABLE_COMMENT"));
            } catch (SQLException e) {
                log.error("Failed to get table", e);
            }
            return obj;
        });
        // Schema and table name together identify at most one row of information_schema.TABLES, so
        // only the first row is used.
        DbTable table = tables.isEmpty() ? null : tables.getFirst();

        if (table != null) {
            table.getColumns().addAll(columns);

            // constraints
            List<DbTable.Constraint> constraints = getConstraints(schemaName, tableName, conn);
            table.getConstraints().addAll(constraints);

            // indices
            List<DbTable.Index> indices = getIndices(schemaName, tableName, conn);
            // Marks an index as backing a constraint when some constraint has the same schema and
            // index name. getConstraints gives an index name only to primary keys, as PRIMARY, and
            // to unique constraints, as their own name, so foreign keys and checks never match.
            // The labelled continue moves on to the next index after the first match, and a
            // constraint whose index name is null matches nothing because equals(null) is false.
            loopIndices: for (DbTable.Index index : indices) {
                for (DbTable.Constraint constraint : constraints) {
                    if (index.getSchemaName().equals(constraint.getIndexSchema())
                            && index.getIndexName().equals(constraint.getIndexName())) {
                        index.setConstraint(true);
                        continue loopIndices;
                    }
                }
            }
            table.getIndices().addAll(indices);

            // triggers
            String sql1 = """
                    select
                        TRIGGER_NAME, TRIGGER_SCHEMA, EVENT_OBJECT_TABLE, EVENT_MANIPULATION, ACTION_STATEMENT,
                        ACTION_TIMING, ACTION_ORIENTATION, ACTION_REFERENCE_OLD_TABLE, ACTION_REFERENCE_NEW_TABLE
                    from information_schema.TRIGGERS
                    where TRIGGER_SCHEMA = ? and EVENT_OBJECT_TABLE = ?
                    """;
            // One row per trigger on this table; type holds ACTION_TIMING, for example BEFORE or
            // AFTER, event holds the triggering operation, and description holds the trigger body
            // from ACTION_STATEMENT.
            List<DbTrigger> triggerList = DbUtil.queryForList(conn, sql1, Arrays.asList(schemaName, tableName), rs -> {
                DbTrigger obj = new DbTrigger();
                try {
                    obj.setName(rs.getString("TRIGGER_NAME"));
                    obj.setSchemaName(rs.getString("TRIGGER_SCHEMA"));
                    obj.setTableName(rs.getString("EVENT_OBJECT_TABLE"));
                    obj.setObjectId(Objects.hash(obj.getSchemaName(), obj.getName()));
                    obj.setType(rs.getString("ACTION_TIMING"));
                    obj.setEvent(rs.getString("EVENT_MANIPULATION"));
                    obj.setDescription(rs.getString("ACTION_STATEMENT"));
                } catch (SQLException e) {
                    log.error("Failed to get trigger", e);
                }
                return obj;
            });
            table.getTriggers().addAll(triggerList);

            // partitions
            List<DbTable.Partition> partitions = getPartitions(schemaName, tableName, conn);
            // getPartitions returns partitions sorted by position, so the table's partition type
            // and columns come from the lowest-numbered partition, and the subpartition type from
            // that partition's first subpartition. An unpartitioned table returns an empty list
            // and leaves these fields unset.
            if (!partitions.isEmpty()) {
                DbTable.Partition partition = partitions.getFirst();
                table.setPartitionType(partition.getType());
                table.setPartitionColumns(partition.getPartitionColumns());
                if (!partition.getSubPartitions().isEmpty()) {
                    table.setSubPartitionType(partition.getSubPartitions().getFirst().getType());
                }
            }
            table.getPartitions().addAll(partitions);

            return ResultGenerator.genOkResult(table);
        }

        sql = """
                select
                    TABLE_NAME, TABLE_SCHEMA, VIEW_DEFINITION
                from information_schema.VIEWS
                where table_schema = ? and table_name = ?
                """;
        List<DbView> views = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, tableName), rs -> {
            DbView obj = new DbView();
            try {
                obj.setName(rs.getString("TABLE_NAME"));
                obj.setSchemaName(rs.getString("TABLE_SCHEMA"));
                obj.setObjectId(Objects.hash(obj.getSchemaName(), tableName));
                obj.setDefinition(rs.getString("VIEW_DEFINITION"));
            } catch (SQLException e) {
                log.error("Failed to get view", e);
            }
            return obj;
        });
        DbView view = views.isEmpty() ? null : views.getFirst();

        if (view != null) {
            view.getColumns().addAll(columns);
            return ResultGenerator.genOkResult(view);
        }

        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableOrViewNotFound").formatted(tableName));
    }

    @SuppressWarnings({"SqlNoDataSourceInspection", "SqlDialectInspection"})
    private List<DbTable.Partition> getPartitions(String schemaName, String tableName, Connection conn) {
        List<Map<String, Object>> list;
        String sql = """
                select
                    partition_name, subpartition_name, partition_ordinal_position,
                    subpartition_ordinal_position, partition_method, subpartition_method,
                    partition_expression, subpartition_expression,
                    table_rows, partition_description
                from information_schema.PARTITIONS
                where TABLE_SCHEMA = ? and TABLE_NAME = ?
                    and partition_name is not null
                """;
        list = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, tableName), rs -> {
            Map<String, Object> map = new HashMap<>();
            try {
                map.put("partition_name", rs.getString("partition_name"));
                map.put("subpartition_name", rs.getString("subpartition_name"));
                // getLong returns 0 for a NULL ordinal position, so both positions are always Long
                // values and the Long casts in the grouping step below never meet null.
                map.put("partition_ordinal_position", rs.getLong("partition_ordinal_position"));
                map.put("subpartition_ordinal_position", rs.getLong("subpartition_ordinal_position"));
                map.put("partition_method", rs.getString("partition_method"));
                map.put("subpartition_method", rs.getString("subpartition_method"));
                map.put("partition_expression", rs.getString("partition_expression"));
                map.put("subpartition_expression", rs.getString("subpartition_expression"));
                map.put("table_rows", rs.getLong("table_rows"));
                map.put("partition_description", rs.getString("partition_description"));
            } catch (SQLException e) {
                log.error("Failed to get partition", e);
            }
            return map;
        });

        // 按主分区分组，同一主分区下的行拼装成子分区
        return list.stream().collect(Collectors.groupingBy(row -> {
            // A new key object is built for every row, so rows merge into one partition only when
            // DbTable.Partition's equals and hashCode treat these keys as equal. The main
            // partition's ordinal position serves as both its objectId and its position.
            DbTable.Partition obj = new DbTable.Partition();
            int pi = ((Long) row.get("partition_ordinal_position")).intValue();
            obj.setObjectId(pi);
            obj.setName((String) row.get("partition_name"));
            obj.setPosition(pi);
            obj.setType((String) row.get("partition_method"));
            String expr = (String) row.get("partition_expression");
            if (expr != null && !expr.isBlank()) {
                obj.setPartitionColumns(List.of(expr));
            }
            obj.setRowCount((Long) row.get("table_rows"));
            // Only a method equal to the exact text HASH skips the bound. Every other method
            // copies partition_description, which for RANGE and LIST partitions holds the bound or
            // value list and for other methods may be null.
            if (!"HASH".equals(obj.getType())) {
                obj.setHighValue((String) row.get("partition_description"));
            }
            return obj;
        }, Collectors.mapping(row -> {
            // A row without a subpartition name maps to null instead of being skipped, so every
            // row still lands in its group; the nulls are filtered out before the children are
            // attached.
            String spName = (String) row.get("subpartition_name");
            if (spName == null || spName.isBlank()) {
                return null;
            }
            DbTable.Partition obj = new DbTable.Partition();
            obj.setName(spName);
            int si = ((Long) row.get("subpartition_ordinal_position")).intValue();
            obj.setObjectId(si);
            obj.setPosition(si);
            obj.setType((String) row.get("subpartition_method"));
            String sexpr = (String) row.get("subpartition_expression");
            if (sexpr != null && !sexpr.isBlank()) {
                obj.setPartitionColumns(List.of(sexpr));
            }
            obj.setRowCount((Long) row.get("table_rows"));
            if (!"HASH".equals(obj.getType())) {
                obj.setHighValue((String) row.get("partition_description"));
            }
            return obj;
        }, Collectors.toList()))).entrySet().stream().map(entry -> {
            DbTable.Partition rootPartition = entry.getKey();
            // Subpartitions are ordered by their own ordinal position, and the first one supplies
            // the child method and expression for the parent. A group that holds only nulls keeps
            // its own row count and stays non-composite.
            List<DbTable.Partition> subPartitions = entry.getValue().stream()
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparingInt(DbTable.Partition::getPosition))
                    .toList();
            if (!subPartitions.isEmpty()) {
                DbTable.Partition first = subPartitions.getFirst();
                rootPartition.setChildPartitionType(first.getType());
                rootPartition.setChildPartitionColumns(first.getPartitionColumns());
                rootPartition.setSubPartitions(subPartitions);
                rootPartition.setComposite(true);
                // A composite partition's row count is replaced by the sum of its children's
                // counts, since each source row carried only its own subpartition's rows; children
                // with 10 and 15 rows give the parent 25.
                rootPartition.setRowCount(subPartitions.stream().mapToLong(DbTable.Partition::getRowCount).sum());
            }
            return rootPartition;
        }).sorted(Comparator.comparingInt(DbTable.Partition::getPosition)).toList();
    }

    /**
     * Reads one information_schema.STATISTICS row per indexed column, ordered by index name and
     * SEQ_IN_INDEX, and groups the rows into one Index per index. Collectors.toList keeps
     * encounter order, so each index's column names come out in key order, for example [last_name,
     * first_name] for an index defined on those two columns in that order. The final list is
     * sorted with IndexComparator and returned as a mutable ArrayList.
     */
    private List<DbTable.Index> getIndices(String schemaName, String tableName, Connection conn) {
        List<Map<String, String>> list;
        String sql1 = """
                select
                    INDEX_SCHEMA, INDEX_NAME, TABLE_NAME, TABLE_SCHEMA, NON_UNIQUE, INDEX_TYPE, INDEX_COMMENT,
                    COLUMN_NAME, COLLATION, CARDINALITY, SUB_PART, NULLABLE
                from information_schema.STATISTICS
                where TABLE_SCHEMA = ? and TABLE_NAME = ?
                order by INDEX_NAME, SEQ_IN_INDEX
                """;
        list = DbUtil.queryForList(conn, sql1, Arrays.asList(schemaName, tableName), rs -> {
            Map<String, String> map = new HashMap<>();
            try {
                map.put("INDEX_SCHEMA", rs.getString("INDEX_SCHEMA"));
                map.put("INDEX_NAME", rs.getString("INDEX_NAME"));
                map.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                map.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                map.put("NON_UNIQUE", rs.getString("NON_UNIQUE"));
                map.put("INDEX_TYPE", rs.getString("INDEX_TYPE"));
                map.put("INDEX_COMMENT", rs.getString("INDEX_COMMENT"));
                map.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                map.put("COLLATION", rs.getString("COLLATION"));
                map.put("CARDINALITY", rs.getString("CARDINALITY"));
                map.put("SUB_PART", rs.getString("SUB_PART"));
                map.put("NULLABLE", rs.getString("NULLABLE"));
            } catch (SQLException e) {
                log.error("Failed to get index", e);
            }
            return map;
        });

        return list.stream().collect(Collectors.groupingBy(row -> {
            // As in getPartitions, a fresh key object is built per row, and the rows of one index
            // merge only because equal keys are treated as one entry by the grouping map, which
            // depends on DbTable.Index's equals and hashCode.
            DbTable.Index obj = new DbTable.Index();
            obj.setSchemaName(row.get("INDEX_SCHEMA"));
            obj.setIndexName(row.get("INDEX_NAME"));
            obj.setObjectId(Objects.hash(obj.getSchemaName(), obj.getIndexName()));
            obj.setTableName(row.get("TABLE_NAME"));
            obj.setType(row.get("INDEX_TYPE"));
            // MySQL always names the primary key index PRIMARY, so the name alone identifies it.
            if (obj.getIndexName().equals("PRIMARY")) {
                // primary key index
                obj.setPrimaryIndex(true);
            }
            // NON_UNIQUE is read as text, and only the value 0 marks a unique index; any other
            // text, including null, means not unique.
            obj.setUnique("0".equals(row.get("NON_UNIQUE")));
            return obj;
        }, Collectors.mapping(row -> row.get("COLUMN_NAME"), Collectors.filtering(Objects::nonNull, Collectors.toList())))
        ).entrySet().stream().map(entry -> {
            DbTable.Index obj = entry.getKey();
            obj.setColumnNames(entry.getValue());
            return obj;
        }).sorted(new IndexComparator()).collect(Collectors.toCollection(ArrayList::new));
    }

    @SuppressWarnings({"SqlNoDataSourceInspection", "SqlDialectInspection"})
    private List<DbTable.Constraint> getConstraints(String schemaName, String tableName, Connection conn) {
        List<Map<String, String>> list;
        String sql = """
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
        list = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, tableName), rs -> {
            Map<String, String> map = new HashMap<>();
            try {
                map.put("CONSTRAINT_SCHEMA", rs.getString("CONSTRAINT_SCHEMA"));
                map.put("CONSTRAINT_NAME", rs.getString("CONSTRAINT_NAME"));
                map.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                map.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                map.put("CONSTRAINT_TYPE", rs.getString("CONSTRAINT_TYPE"));
                map.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                map.put("REFERENCED_TABLE_SCHEMA", rs.getString("REFERENCED_TABLE_SCHEMA"));
                map.put("REFERENCED_TABLE_NAME", rs.getString("REFERENCED_TABLE_NAME"));
                map.put("REFERENCED_COLUMN_NAME", rs.getString("REFERENCED_COLUMN_NAME"));
            } catch (SQLException e) {
                log.error("Failed to get constraint", e);
            }
            return map;
        });
        List<DbTable.Constraint> constraints = list.stream().collect(Collectors.groupingBy(row -> {
            DbTable.Constraint obj = new DbTable.Constraint();
            obj.setSchemaName(row.get("CONSTRAINT_SCHEMA"));
            // indexSchema is set so getTableAndView can compare it with an index's schema when
            // deciding whether that index belongs to a constraint.
            obj.setIndexSchema(row.get("CONSTRAINT_SCHEMA"));
            obj.setName(row.get("CONSTRAINT_NAME"));
            obj.setTableName(row.get("TABLE_NAME"));
            // The id hashes the requested schema and table names together with the constraint
            // name, and check constraints below use the same formula, so ids are comparable across
            // both kinds.
            obj.setObjectId(Objects.hash(schemaName, tableName, obj.getName()));
            String type = row.get("CONSTRAINT_TYPE");
            obj.setType(type);
            // A foreign key gets no index name here, so getTableAndView never pairs an index with
            // it.
            if (type.equals("PRIMARY KEY")) {
                obj.setIndexName("PRIMARY");
            } else if (type.equals("UNIQUE")) {
                obj.setIndexName(row.get("CONSTRAINT_NAME"));
            }
            obj.setRefSchema(row.get("REFERENCED_TABLE_SCHEMA"));
            obj.setRefTable(row.get("REFERENCED_TABLE_NAME"));
            // refColumns is set from the REFERENCED_COLUMN_NAME of the row that built the key, one
            // column name, not a joined list; it is null for primary and unique keys.
            obj.setRefColumns(row.get("REFERENCED_COLUMN_NAME"));
            return obj;
        }, Collectors.mapping(row -> row.get("COLUMN_NAME"), Collectors.filtering(Objects::nonNull, Collectors.toList())))
        ).entrySet().stream().map(entry -> {
            DbTable.Constraint obj = entry.getKey();
            List<String> columnNames = entry.getValue();
            obj.setColumnNames(columnNames);
            // The condition for key constraints is simply the column list joined with a comma and
            // space, so [a, b] becomes "a, b".
            obj.setCondition(String.join(", ", columnNames));
            return obj;
        }).collect(Collectors.toCollection(ArrayList::new));

        // Counts information_schema tables named CHECK_CONSTRAINTS to find out whether the server
        // provides that table; on a server without it, the check query below would fail, so it is
        // skipped and only key constraints are returned.
        Integer tabCheckConstraints = DbUtil.queryForInt(conn, "select count(1) from information_schema.tables where table_schema = 'information_schema' and table_name = 'CHECK_CONSTRAINTS'");
        if (tabCheckConstraints > 0) {
            String sql1 = """
                    select
                        t1.CONSTRAINT_SCHEMA, t1.CONSTRAINT_NAME, t1.TABLE_NAME, t1.TABLE_SCHEMA,
                        t2.CHECK_CLAUSE
                    from information_schema.TABLE_CONSTRAINTS t1, information_schema.CHECK_CONSTRAINTS t2
                    where t1.CONSTRAINT_SCHEMA = t2.CONSTRAINT_SCHEMA
                        and t1.CONSTRAINT_NAME = t2.CONSTRAINT_NAME
                        and t1.TABLE_SCHEMA = ? and t1.TABLE_NAME = ?
                        and t1.CONSTRAINT_TYPE = 'CHECK'
                    """;
            List<DbTable.Constraint> checkConstraints = DbUtil.queryForList(conn, sql1, Arrays.asList(schemaName, tableName), rs -> {
                DbTable.Constraint obj = new DbTable.Constraint();
                try {
                    obj.setSchemaName(rs.getString("CONSTRAINT_SCHEMA"));
                    obj.setName(rs.getString("CONSTRAINT_NAME"));
                    obj.setTableName(rs.getString("TABLE_NAME"));
                    obj.setObjectId(Objects.hash(schemaName, tableName, obj.getName()));
                    obj.setType("CHECK");
                    obj.setCondition(rs.getString("CHECK_CLAUSE"));
                } catch (SQLException e) {
                    log.error("Failed to get check constraint", e);
                }
                return obj;
            });
            constraints.addAll(checkConstraints);
        }

        // Sorts by type in descending string order, then by name ascending. Because U > P > F > C,
        // unique constraints come first, then PRIMARY KEY, then FOREIGN KEY, then CHECK; within
        // one type, names run alphabetically.
        constraints.sort((o1, o2) -> {
            int compare = o1.getType().compareTo(o2.getType());
            if (compare != 0) {
                return -compare;
            }
            return o1.getName().compareTo(o2.getName());
        });

        return constraints;
    }

    /**
     * Builds the column list in two passes. The first reads information_schema.columns in ordinal
     * order and sets name, position as objectId, comment, nullability, default, identity and a
     * display type name with length and scale. The second reads JDBC DatabaseMetaData.getColumns
     * and copies the java.sql.Types code onto the column with the same name. A column without a
     * metadata match keeps whatever type it had.
     */
    private List<DbColumn> getColumns(String schemaName, String tableName, Connection conn) {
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
        List<DbColumn> list = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, tableName), rs -> {
            DbColumn obj = new DbColumn();
            try {
                obj.setName(rs.getString("column_name"));
                obj.setObjectId(rs.getInt("ordinal_position"));
                obj.setComment(rs.getString("column_comment"));
                // is_nullable holds YES or NO, so any other text, null included, counts as not
                // nullable.
                obj.setNullable("YES".equals(rs.getString("is_nullable")));

                String typeName = rs.getString("data_type");
                obj.setTypeName(typeName);
                switch (typeName) {
                    case "integer", "int", "bigint", "smallint", "tinyint", "mediumint" -> {
                        String columnType = rs.getString("column_type");
                        // A display width such as int(11) matches the pattern, giving length 11
                        // and type name int(11). A bare int, or int(10) unsigned with its trailing
                        // word, does not match, so length falls back to numeric_precision, 10 for
                        // int, and the type name stays as data_type.
                        if (columnType != null && columnType.matches("\\w+\\(\\d+\\)")) {
                            String digits = columnType.replaceAll("\\w+\\((\\d+)\\)", "$1");
                            obj.setLength(Integer.parseInt(digits));
                            obj.setScale(0);
                            obj.setTypeName(columnType);
                        } else {
                            obj.setLength(rs.getInt("numeric_precision"));
                            obj.setScale(0);
                        }
                    }
                    // Precision and scale are folded into the name, so decimal with precision 10
                    // and scale 2 becomes decimal(10,2), and with scale 0 becomes decimal(10).
                    // getInt returns 0 for a NULL scale, which drops the scale part.
                    case "float", "double", "decimal", "numeric" -> {
                        obj.setLength(rs.getInt("numeric_precision"));
                        obj.setScale(rs.getInt("numeric_scale"));
                        obj.setTypeName(typeName + "(" + (obj.getLength() > 0 ? obj.getLength() : "")
                                + (obj.getScale() > 0 ? "," + obj.getScale() : "") + ")");
                    }
                    // Character and binary types append their maximum length when it is positive,
                    // so a varchar with 255 becomes varchar(255). getLong returns 0 for a NULL
                    // length, which leaves the bare type name.
                    case "char", "varchar", "binary", "varbinary", "text", "tinytext", "mediumtext", "longtext" -> {
                        obj.setLength(rs.getLong("character_maximum_length"));
                        obj.setTypeName(typeName + (obj.getLength() > 0 ? "(" + obj.getLength() + ")" : ""));
                    }
                    // For datetime and timestamp the fractional second digits are stored as the
                    // length while the type name stays unchanged; other types fall through the
                    // switch with no length set.
                    case "datetime", "timestamp" -> obj.setLength(rs.getInt("datetime_precision"));
                }

                obj.setValue(rs.getString("column_default"));
                // String.valueOf turns a NULL extra into the text null, so contains never meets a
                // null. A column counts as identity when extra mentions auto_increment.
                obj.setIdentity(String.valueOf(rs.getString("extra")).contains("auto_increment"));
            } catch (SQLException e) {
                log.error("Failed to get column", e);
            }
            return obj;
        });

        // get SQL type
        try (ResultSet rs = conn.getMetaData().getColumns(null, schemaName, tableName, null)) {
            // Each metadata row is matched to the first column in the list with exactly the same
            // name. Rows with no match are ignored, and a failure on one row is logged without
            // stopping the loop over the rest.
            while (rs.next()) {
                try {
                    String columnName = rs.getString("COLUMN_NAME");
                    list.stream().filter(c -> c.getName().equals(columnName)).findFirst()
                            .ifPresent(c -> {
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

        return list;
    }

    /**
     * Looks up one index by schema and index name across every table of that schema, taking one
     * STATISTICS row per indexed column in key order. No rows at all gives IndexNotFound;
     * otherwise the rows are grouped as in getIndices and the first group becomes the result, with
     * its column names in SEQ_IN_INDEX order.
     */
    @Override
    @SuppressWarnings({"SqlNoDataSourceInspection", "SqlDialectInspection"})
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }

        String sql = """
                select
                    INDEX_SCHEMA, INDEX_NAME, TABLE_NAME, TABLE_SCHEMA, NON_UNIQUE, INDEX_TYPE, INDEX_COMMENT,
                    SEQ_IN_INDEX, COLUMN_NAME, COLLATION, CARDINALITY, SUB_PART, NULLABLE
                from information_schema.STATISTICS
                where table_schema = ? and index_name = ?
                order by INDEX_NAME, SEQ_IN_INDEX
                """;
        List<Map<String, String>> list = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, indexName), rs -> {
            Map<String, String> map = new HashMap<>();
            try {
                map.put("INDEX_SCHEMA", rs.getString("INDEX_SCHEMA"));
                map.put("INDEX_NAME", rs.getString("INDEX_NAME"));
                map.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                map.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                map.put("NON_UNIQUE", rs.getString("NON_UNIQUE"));
                map.put("INDEX_TYPE", rs.getString("INDEX_TYPE"));
                map.put("INDEX_COMMENT", rs.getString("INDEX_COMMENT"));
                map.put("SEQ_IN_INDEX", rs.getString("SEQ_IN_INDEX"));
                map.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                map.put("COLLATION", rs.getString("COLLATION"));
                map.put("CARDINALITY", rs.getString("CARDINALITY"));
                map.put("SUB_PART", rs.getString("SUB_PART"));
                map.put("NULLABLE", rs.getString("NULLABLE"));
            } catch (SQLException e) {
                log.error("Failed to get index", e);
            }
            return map;
        });
        if (list.isEmpty()) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("IndexNotFound").formatted(indexName));
        }

        DbTable.Index obj = list.stream().collect(Collectors.groupingBy(row -> {
            DbTable.Index index = new DbTable.Index();
            index.setSchemaName(row.get("INDEX_SCHEMA"));
            index.setIndexName(row.get("INDEX_NAME"));
            index.setTableName(row.get("TABLE_NAME"));
            index.setType(row.get("INDEX_TYPE"));
            index.setPrimaryIndex(index.getIndexName().equals("PRIMARY"));
            index.setUnique("0".equals(row.get("NON_UNIQUE")));
            // The constraint flag is true only when INDEX_TYPE is the literal text CONSTRAINT;
            // every other index type leaves it false. getTableAndView instead decides this flag by
            // matching constraints.
            index.setConstraint("CONSTRAINT".equals(row.get("INDEX_TYPE")));
            return index;
        }, Collectors.mapping(row -> row.get("COLUMN_NAME"), Collectors.filtering(Objects::nonNull, Collectors.toList())))
        ).entrySet().stream().map(entry -> {
            DbTable.Index index = entry.getKey();
            index.setColumnNames(entry.getValue());
            return index;
        }).findFirst().orElse(null);

        if (obj == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("IndexNotFound").formatted(indexName));
        }

        return ResultGenerator.genOkResult(obj);
    }

    @Override
    @SuppressWarnings({"SqlNoDataSourceInspection", "SqlDialectInspection"})
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }

        String sql = """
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

        List<Map<String, String>> list = DbUtil.queryForList(conn, sql, Arrays.asList(schemaName, constraintName), rs -> {
            Map<String, String> map = new HashMap<>();
            try {
                map.put("CONSTRAINT_SCHEMA", rs.getString("CONSTRAINT_SCHEMA"));
                map.put("CONSTRAINT_NAME", rs.getString("CONSTRAINT_NAME"));
                map.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                map.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                map.put("CONSTRAINT_TYPE", rs.getString("CONSTRAINT_TYPE"));
                map.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                map.put("REFERENCED_TABLE_SCHEMA", rs.getString("REFERENCED_TABLE_SCHEMA"));
                map.put("REFERENCED_TABLE_NAME", rs.getString("REFERENCED_TABLE_NAME"));
                map.put("REFERENCED_COLUMN_NAME", rs.getString("REFERENCED_COLUMN_NAME"));
            } catch (SQLException e) {
                log.error("Failed to get constraint", e);
            }
            return map;
        });
        DbTable.Constraint obj = list.stream().collect(Collectors.groupingBy(row -> {
            DbTable.Constraint constraint = new DbTable.Constraint();
            constraint.setSchemaName(row.get("CONSTRAINT_SCHEMA"));
            constraint.setName(row.get("CONSTRAINT_NAME"));
            constraint.setTableName(row.get("TABLE_NAME"));
            constraint.setType(row.get("CONSTRAINT_TYPE"));
            constraint.setRefSchema(row.get("REFERENCED_TABLE_SCHEMA"));
            constraint.setRefTable(row.get("REFERENCED_TABLE_NAME"));
            constraint.setRefColumns(row.get("REFERENCED_COLUMN_NAME"));
            return constraint;
        }, Collectors.mapping(row -> row.get("COLUMN_NAME"), Collectors.filtering(Objects::nonNull, Collectors.toList())))
        ).entrySet().stream().map(entry -> {
            DbTable.Constraint constraint = entry.getKey();
            constraint.setColumnNames(entry.getValue());
            return constraint;
        }).findFirst().orElse(null);

        Integer tabCheckConstraints = DbUtil.queryForInt(conn, "select count(1) from information_schema.tables where table_schema = 'information_schema' and table_name = 'CHECK_CONSTRAINTS'");
        // A key constraint found by the first query is always kept; the check query runs only to
        // fill a null result, and only on servers where the CHECK_CONSTRAINTS probe counted the
        // table.
        if (obj == null && tabCheckConstraints > 0) {
            String sql1 = """
                    select
                        t1.CONSTRAINT_SCHEMA, t1.CONSTRAINT_NAME, t1.TABLE_NAME, t1.TABLE_SCHEMA,
                        t2.CHECK_CLAUSE
                    from information_schema.TABLE_CONSTRAINTS t1, information_schema.CHECK_CONSTRAINTS t2
                    where t1.CONSTRAINT_SCHEMA = t2.CONSTRAINT_SCHEMA
                        and t1.CONSTRAINT_NAME = t2.CONSTRAINT_NAME
                        and t1.TABLE_SCHEMA = ? and t1.CONSTRAINT_NAME = ?
                        and t1.CONSTRAINT_TYPE = 'CHECK'
                    """;
            List<DbTable.Constraint> checkConstraints = DbUtil.queryForList(conn, sql1, Arrays.asList(schemaName, constraintName), rs -> {
                DbTable.Constraint constraint = new DbTable.Constraint();
                try {
                    constraint.setSchemaName(rs.getString("CONSTRAINT_SCHEMA"));
                    constraint.setName(rs.getString("CONSTRAINT_NAME"));
                    constraint.setTableName(rs.getString("TABLE_NAME"));
                    constraint.setType("CHECK");
                    constraint.setCondition(rs.getString("CHECK_CLAUSE"));
                } catch (SQLException e) {
                    log.error("Failed to get check constraint", e);
                }
                return constraint;
            });
            DbTable.Constraint checkConstraint = checkConstraints.isEmpty() ? null : checkConstraints.getFirst();
            if (checkConstraint != null) {
                obj = checkConstraint;
            }
        }
        if (obj == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConstraintNotFound").formatted(constraintName));
        }

        return ResultGenerator.genOkResult(obj);
    }

    /**
     * Produces the CREATE statement for one object. Tables are rebuilt by the session adapter from
     * getTableAndView metadata; views, triggers, functions, procedures and events use SHOW CREATE
     * and read the column that carries the statement for that kind. A SQL error, an empty answer
     * or any other object type yields null, and every null ends in the same UnsupportedObjectType
     * failure.
     */
    @Override
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        String schemaName = dbObject.getSchemaName();
        String objectName = dbObject.getObjectName();
        // With schema shop, object orders and withSchema set, the name is `shop`.`orders`; without
        // it the name is `orders`, which the server resolves in the connection's current default
        // database.
        String name = option.isWithSchema() ? quoteIdentifier(schemaName) + "." + quoteIdentifier(objectName) : quoteIdentifier(objectName);
        String ddl = switch (dbObject.getObjectType()) {
            // The table path ignores the quoted name; it passes the raw schema and object names
            // into getTableAndView, which applies its own schema fallback.
            case TABLE -> getTableDDL(sessionId, schemaName, objectName, option);
            case VIEW -> {
                String sql = "show create view %s".formatted(name);
                try (Statement stmt = conn.createStatement()) {
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        if (rs.next()) {
                            yield rs.getString("Create View");
                        }
                    }
                } catch (SQLException e) {
                    log.error("Failed to get view DDL", e);
                }
                yield null;
            }
            case TRIGGER -> {
                String sql = "show create trigger %s".formatted(name);
                try (Statement stmt = conn.createStatement()) {
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        if (rs.next()) {
                            yield rs.getString("SQL Original Statement");
                        }
                    }
                } catch (SQLException e) {
                    log.error("Failed to get trigger DDL", e);
                }
                yield null;
            }
            case FUNCTION -> {
                String sql = "show create function %s".formatted(name);
                try (Statement stmt = conn.createStatement()) {
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        if (rs.next()) {
                            yield rs.getString("Create Function");
                        }
                    }
                } catch (SQLException e) {
                    log.error("Failed to get function DDL", e);
                }
                yield null;
            }
            case PROCEDURE -> {
                String sql = "show create procedure %s".formatted(name);
                try (Statement stmt = conn.createStatement()) {
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        if (rs.next()) {
                            yield rs.getString("Create Procedure");
                        }
                    }
                } catch (SQLException e) {
                    log.error("Failed to get procedure DDL", e);
                }
                yield null;
            }
            case EVENT -> {
                String sql = "show create event %s".formatted(name);
                try (Statement stmt = conn.createStatement()) {
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        if (rs.next()) {
                            yield rs.getString("Create Event");
                        }
                    }
                } catch (SQLException e) {
                    log.error("Failed to get event DDL", e);
                }
                yield null;
            }
            default -> null;
        };
        if (ddl == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("UnsupportedObjectType").formatted(objectName));
        }

        return ResultGenerator.genOkResult(ddl);
    }

    /**
     * Fetches full table metadata and lets the session's adapter turn it into DDL. Anything other
     * than a Result with code 200 holding a DbTable, such as a view, a missing table or a failure,
     * gives null, which loadDDL reports as unsupported.
     */
    private String getTableDDL(String sessionId, String schemaName, String tableName, ObjectOption option) {
        Result<? extends DbTableOrView> result = getTableAndView(sessionId, schemaName, tableName);
        if (result.getCode() == 200 && result.getData() instanceof DbTable) {
            return getSessionAdapter(sessionId).getTableDDL((DbTable) result.getData(), option);
        }

        return null;
    }

    /**
     * Runs one statement and returns its outcome as DbData. The statement is prepared with
     * generated keys requested, parameters are bound through processInParam, and the statement is
     * registered under the execution id before it runs. For a query, column headers and at most
     * one page of rows come back; an unfinished ResultSet is parked in the session. For an insert,
     * the inserted row is read back by its generated key. Auto-commit, timing and history follow,
     * and every exit after registration calls unregisterStatement.
     */
    @SuppressWarnings({"SqlSourceToSinkFlow", "SqlNoDataSourceInspection", "SqlResolve"})
    @Override
    public Result<DbData> execute(String sessionId, SqlWrapper wrapper) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }
        // The trimmed text is written back into the wrapper, so it is this text that is prepared,
        // logged and saved to history.
        String sql = wrapper.getSql().trim();
        wrapper.setSql(sql);

        log.info("SQL for execute: {}", sql);
        log.info("Params: {}", wrapper.getInParams());
        DbData data;
        PreparedStatement pstmt = null;
        String executionId = wrapper.getExecutionId();
        try {
            long begin = System.currentTimeMillis();
            // Generated keys are requested for every statement, so the insert branch can later
            // call getGeneratedKeys on the same statement.
            pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < wrapper.getInParams().size(); i++) {
                Object param = wrapper.getInParams().get(i);
                try {
                    // A failure while binding any one parameter closes the statement and returns
                    // the exception's message; the statement has not been registered yet, so
                    // nothing needs unregistering.
                    processInParam(wrapper, i, conn, pstmt, param);
                } catch (Exception e) {
                    log.error("Failed to set parameter", e);
                    if (pstmt != null) {
                        pstmt.close();
                    }
                    return ResultGenerator.genFailedResult(e.getMessage());
                }
            }

            registerStatement(executionId, pstmt);

            boolean hasResultSet = pstmt.execute();
            pstmt.setFetchSize(50);
            data = new DbData();
            data.setResultSet(hasResultSet);
            // By JDBC rules getUpdateCount is -1 when the result is a ResultSet, so only
            // statements that actually report changed rows get past the positive check below.
            int updates = pstmt.getUpdateCount();
            data.setUpdateCount(updates);
            // A parsed CREATE TABLE that reports a positive count is not treated as pending work,
            // so it does not mark the session dirty.
            if (updates > 0 && !(wrapper.getStatement() instanceof CreateTable)) {
                // 有更新行时标记会话存在未提交的更改
                data.setUncommitted(true);
                session.setDirty(true);
            }
            Table defaultTable = wrapper.getDefaultTable();
            if (hasResultSet) {
                ResultSet rs = pstmt.getResultSet();
                registerResultSet(executionId, rs);
                ResultSetMetaData rsm = rs.getMetaData();
                int columnCount = rsm.getColumnCount();
                DbData.Column column;
                for (int i = 1; i <= columnCount; i++) {
                    column = new DbData.Column();
                    column.setTableName(rsm.getTableName(i));
                    column.setName(rsm.getColumnName(i));
                    column.setIndex(i - 1);
                    column.setLabel(rsm.getColumnLabel(i));
                    String columnTypeName = rsm.getColumnTypeName(i);
                    column.setTypeName(columnTypeName);
                    column.setType(rsm.getColumnType(i));
                    // Array columns get a name ending in [] and lose one leading underscore, so a
                    // type name _int4 is shown as int4[] and text as text[].
                    if (column.getType() == Types.ARRAY) {
                        if (columnTypeName.startsWith("_")) {
                            column.setTypeName(columnTypeName.substring(1) + "[]");
                        } else {
                            column.setTypeName(columnTypeName + "[]");
                        }
                    }
                    column.setLength(rsm.getPrecision(i));
                    column.setScale(rsm.getScale(i));
                    data.addColumn(column);
                }

                // 查询仅单表时，添加虚拟ROWID列
                if (wrapper.isSimpleSelect() && defaultTable != null) {
                    String tableName = defaultTable.getName();
                    // A table named without a schema in the SQL is looked up in dbSid, the
                    // session's configured default database.
                    String schemaName = defaultTable.getSchemaName() != null ? defaultTable.getSchemaName() : session.getDbCfg().getDbSid();
                    HashSet<String> columnNames = data.getColumns().stream()
                            .map(DbData.Column::getName).collect(Collectors.toCollection(HashSet::new));
                    column = getVirtualRowId(conn, schemaName, tableName);
                    // The virtual ROWID column is added only when every column it refers to
                    // appears among the selected columns; a query that selects just name and
                    // leaves out the key column gets no ROWID.
                    if (column != null && columnNames.containsAll(column.getRefColumnNames())) {
                        data.addColumn(column);
                    }
                }

                String rsId;
                boolean rowsLeft = false;
                // Rows are read until the result ends, the execution is cancelled or a full page
                // of DbData.SIZE_PER_PAGE rows is collected. Each value goes through processData,
                // with processSelfData as the fallback that appends the raw object.
                while (rs.next()) {
                    // 检查执行是否已被取消
                    if (isCancelled(executionId)) {
                        rowsLeft = true;
                        data.setPause(true);
                        log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                        break;
                    }

                    DbData.Row row = new DbData.Row();
                    for (int i = 1; i <= columnCount; i++) {
                        processData(rsm, i, rs, session, row,
                                (key, value) -> processSelfData(key, value, session, rs, row, rsm));
                    }

                    data.addRow(row);

                    // The loop breaks right after adding the page-filling row, without calling
                    // next again, so the cursor stays on that row and the first next in
                    // loadMoreData lands on the first row not yet returned.
                    if (data.getRows().size() >= DbData.SIZE_PER_PAGE) {
                        rowsLeft = true;
                        break;
                    }
                }

                // isAfterLast is true only when next returned false. When a page ends exactly on
                // the last row, isAfterLast is still false and rowsLeft is true, so the ResultSet
                // is parked, and the following loadMoreData returns no rows and then closes it.
                if (rs.isAfterLast() || !rowsLeft) {
                    // 结果已全部读完，释放结果集
                    rs.close();
                    pstmt.close();
                    data.setRsId(null);

                    // 会话没有未提交的更改时提交事务
                    if (!session.isDirty()) {
                        conn.commit();
                    }
                } else {
                    // A parked ResultSet keeps its statement open. It is stored with the execution
                    // id under a fresh rsId that the caller passes to loadMoreData or
                    // closeResultSet, both of which close it through rs.getStatement.
                    rsId = UUIDUtil.randomString();
                    session.addResultSet(rsId, rs, executionId);
                    data.setRsId(rsId);
                }
            } else {
                // 支持获取自增主键值
                if (wrapper.isInsert()) {
                    // After an insert, the first generated key is looked up against the table's
                    // first primary key column from DatabaseMetaData, and that row is selected
                    // again. With a generated id of 42 the query becomes select * from
                    // schema.table where id = ? limit 1 with 42 bound, and the row comes back
                    // together with a virtual ROWID column named after PK_NAME that refers to the
                    // key column.
                    ResultSet generatedKeys = pstmt.getGeneratedKeys();
                    if (generatedKeys.next()) {
                        String schemaName = defaultTable.getSchemaName() != null ? defaultTable.getSchemaName() : session.getDbCfg().getDbSid();
                        DatabaseMetaData metaData = conn.getMetaData();
                        ResultSet primaryKeys = metaData.getPrimaryKeys(null, schemaName, defaultTable.getName());
                        if (primaryKeys.next()) {
                            String pkColumnName = primaryKeys.getString("COLUMN_NAME");
                            // Schema and table are passed through the adapter's regularize with
                            // true, while the key column name from the metadata is placed into the
                            // text as it stands.
                            String sql1 = "select * from %s.%s where %s = ? limit 1\n"
                                    .formatted(getSessionAdapter(sessionId).regularize(schemaName, true),
                                            getSessionAdapter(sessionId).regularize(defaultTable.getName(), true), pkColumnName);
                            try (PreparedStatement pstmt2 = conn.prepareStatement(sql1)) {
                                pstmt2.setObject(1, generatedKeys.getObject(1));
                                ResultSet rs = pstmt2.executeQuery();
                                ResultSetMetaData rsm = rs.getMetaData();
                                int columnCount = rsm.getColumnCount();
                                DbData.Column column;
                                for (int i = 1; i <= columnCount; i++) {
                                    column = new DbData.Column();
                                    column.setTableName(rsm.getTableName(i));
                                    column.setName(rsm.getColumnName(i));
                                    column.setLabel(rsm.getColumnLabel(i));
                                    String columnTypeName = rsm.getColumnTypeName(i);
                                    column.setTypeName(columnTypeName);
                                    column.setType(rsm.getColumnType(i));
                                    if (column.getType() == Types.ARRAY) {
                                        if (columnTypeName.startsWith("_")) {
                                            column.setTypeName(columnTypeName.substring(1) + "[]");
                                        } else {
                                            column.setTypeName(columnTypeName + "[]");
                                        }
                                    }
                                    column.setLength(rsm.getPrecision(i));
                                    column.setScale(rsm.getScale(i));
                                    data.addColumn(column);
                                }

                                // add virtual ROWID column
                                column = new DbData.Column();
                                column.setTableName(primaryKeys.getString("TABLE_NAME"));
                                column.setName(primaryKeys.getString("PK_NAME"));
                                column.setLabel("ROWID");
                                column.setType(Types.ROWID);
                                column.setTypeName("ROWID");
                                column.getRefColumnNames().add(pkColumnName);
                                data.addColumn(column);

                                // At most one row arrives because of limit 1, and it is converted
                                // with the same processData and fallback as ordinary query rows.
                                while (rs.next()) {
                                    DbData.Row row = new DbData.Row();
                                    for (int i = 1; i <= columnCount; i++) {
                                        processData(rsm, i, rs, session, row,
                                                (key, value) -> processSelfData(key, value, session, rs, row, rsm));
                                    }
                                    data.addRow(row);
                                }

                                rs.close();
                            }
                        }
                        primaryKeys.close();
                    }
                    generatedKeys.close();
                }
                // Statements without a ResultSet are closed here; query statements were either
                // closed above or stay open with their parked ResultSet.
                pstmt.close();
            }

            // When the wrapper asks for auto-commit, the transaction is committed if rows changed
            // or the statement is not DML, and the session is marked clean. An auto-committed
            // UPDATE that matches no rows therefore does not commit and leaves the dirty flag as
            // it was.
            if (wrapper.isAutoCommit() && (data.getUpdateCount() > 0 || !wrapper.isDML())) {
                // 更新行数大于0或执行DDL语句时自动提交
                conn.commit();
                session.setDirty(false);
                data.setUncommitted(false);
            }

            long end = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", end - begin);
            // The duration runs from before prepare to after any commit, but excludes saving
            // history.
            data.setDuration(end - begin);

            if (wrapper.isRemember()) {
                // History gets the session's database identifier, the trimmed SQL, the start time
                // in milliseconds and the measured duration.
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, begin, data.getDuration());
            }

            unregisterStatement(executionId);
            return ResultGenerator.genOkResult(data);
        } catch (SQLException e) {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e1) {
                    log.error("Failed to close statement", e1);
                }
            }
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage(), e);
            data = new DbData();
            data.setSqlState(e.getSQLState());
            data.setErrorCode(e.getErrorCode());

            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(e.getMessage(), data);
        } catch (IOException e) {
            log.error("Failed to process input stream", e);
            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Runs one statement many times with different parameters. Each inner list is bound
     * positionally and added as one batch entry, and the whole batch is sent with a single
     * executeBatch. Auto-commit then follows the same rule as execute, except that without a
     * commit the session is always marked dirty, even when no rows changed.
     */
    @Override
    public Result<DbData> executeBatch(String sessionId, SqlWrapper wrapper, List<List<Object>> paramListBatch) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // 去掉SQL末尾的/或;
        String sql = wrapper.getSql().trim();
        wrapper.setSql(sql);
        // Only one trailing terminator character is removed, a slash or else a semicolon, so
        // insert ... ; becomes insert ... . The wrapper keeps the trimmed text with its
        // terminator, while the stripped text is what gets prepared and saved to history.
        if (sql.endsWith("/")) {
            sql = sql.substring(0, sql.length() - 1);
        } else if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }

        log.info("SQL for executeBatch: {}", sql);
        log.info("Param Group Count: {}", paramListBatch.size());

        DbData data;
        String executionId = wrapper.getExecutionId();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            registerStatement(executionId, pstmt);

            long begin = System.currentTimeMillis();

            // Every inner list is bound from position 1, so lists shorter than the statement's
            // placeholder count leave the remaining positions holding values from the previous
            // entry.
            for (List<Object> paramList : paramListBatch) {
                for (int i = 0; i < paramList.size(); i++) {
                    Object param = paramList.get(i);
                    try {
                        processInParam(wrapper, i, conn, pstmt, param);
                    } catch (Exception e) {
                        log.error("Failed to set parameter", e);
                        return ResultGenerator.genFailedResult(e.getMessage());
                    }
                }

                pstmt.addBatch();
            }

            int[] result = pstmt.executeBatch();
            // executeBatch reports a negative code such as Statement.SUCCESS_NO_INFO for entries
            // whose count is unknown, and these pull the sum down. Three entries reporting -2 sum
            // to -6, so the count falls back to 3, the number of parameter groups; counts of 5 and
            // -2 sum to 3 and are reported as 3.
            int updateCount = IntStream.of(result).sum();
            data = new DbData();
            if (updateCount < 0) {
                data.setUpdateCount(paramListBatch.size()); // 有更新，但条数不确定
            } else {
                data.setUpdateCount(updateCount);
            }
            // Unlike execute, a batch that is not committed here always marks the session dirty,
            // even when the reported update count is zero.
            if (wrapper.isAutoCommit() && (data.getUpdateCount() > 0 || !wrapper.isDML())) {
                // 更新行数大于0或执行DDL语句时自动提交
                conn.commit();
                session.setDirty(false);
                data.setUncommitted(false);
            } else {
                data.setUncommitted(true);
                session.setDirty(true);
            }

            long end = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", end - begin);
            data.setDuration(end - begin);

            if (wrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, begin, data.getDuration());
            }

            unregisterStatement(executionId);
            return ResultGenerator.genOkResult(data);
        } catch (SQLException e) {
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage());
            data = new DbData();
            data.setSqlState(e.getSQLState());
            data.setErrorCode(e.getErrorCode());

            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(e.getMessage(), data);
        }
    }

    /**
     * Continues a ResultSet that execute parked under rsId. It uses the session's stored
     * connection without reconnecting, passes the ResultSet to registerResultSet under the
     * execution id saved with it, rebuilds the column headers, and reads up to one more page. Once
     * the rows run out it removes the ResultSet from the session, closes its statement, commits
     * when the session is not dirty and calls unregisterResultSet.
     */
    @Override
    public Result<DbData> loadMoreData(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        Connection conn = session.getConnection();
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectionInvalid"));
        }

        ResultSet rs = session.getResultSet(rsId);
        if (rs == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidResult"));
        }

        String executionId = session.getExecutionId(rsId);
        registerResultSet(executionId, rs);

        try {
            DbData data = new DbData();

            long begin = System.currentTimeMillis();
            ResultSetMetaData rsm = rs.getMetaData();
            int columnCount = rsm.getColumnCount();
            DbData.Column column;
            // Column headers are rebuilt on every page from the metadata alone; array type names
            // are not rewritten and no virtual ROWID column is added here.
            for (int i = 1; i <= columnCount; i++) {
                column = new DbData.Column();
                column.setTableName(rsm.getTableName(i));
                column.setName(rsm.getColumnName(i));
                column.setIndex(i - 1);
                column.setLabel(rsm.getColumnLabel(i));
                column.setTypeName(rsm.getColumnTypeName(i));
                column.setType(rsm.getColumnType(i));
                column.setLength(rsm.getPrecision(i));
                column.setScale(rsm.getScale(i));
                data.addColumn(column);
            }

            // As in execute, the loop stops after the page-filling row without another next, so
            // the cursor stays on the last row returned.
            while (rs.next()) {
                // 检查执行是否已被取消
                if (isCancelled(executionId)) {
                    data.setPause(true);
                    log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                    break;
                }

                DbData.Row row = new DbData.Row();
                for (int i = 1; i <= columnCount; i++) {
                    processData(rsm, i, rs, session, row,
                            (key, value) -> processSelfData(key, value, session, rs, row, rsm));
                }
                data.addRow(row);

                if (data.getRows().size() >= DbData.SIZE_PER_PAGE) {
                    break;
                }
            }

            // A cancelled read leaves the cursor inside the result, so the rsId is returned again
            // and a later call resumes from the next unread row.
            if (rs.isAfterLast()) {
                data.setRsId(null);
                // removeResultSet hands back the stored ResultSet; closing its statement also
                // closes the ResultSet, per JDBC.
                session.removeResultSet(rsId).getStatement().close();

                // 会话没有未提交的更改时提交事务
                if (!session.isDirty()) {
                    conn.commit();
                }

                unregisterResultSet(executionId);
            } else {
                data.setRsId(rsId);
            }

            long end = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", end - begin);
            data.setDuration(end - begin);

            if (data.getRows().size() >= DbData.SIZE_PER_PAGE) {
                unregisterResultSet(executionId);
            }

            return ResultGenerator.genOkResult(data);
        } catch (SQLException e) {
            log.error("SQL execution failed", e);
            unregisterResultSet(executionId);
            return ResultGenerator.genFailedResult(e.getMessage());
        } catch (IOException e) {
            log.error("Failed to process input stream", e);
            unregisterResultSet(executionId);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Fallback used by processData: appends rs.getObject for the column index to the row and
     * ignores the key, session and metadata arguments. If reading the value throws, the error is
     * only logged and that row ends up one value short.
     */
    private void processSelfData(String key, Integer index, Session session, ResultSet rs, DbData.Row row,
            ResultSetMetaData rsm) {
        try {
            row.add(rs.getObject(index));
        } catch (SQLException e) {
            log.error("Failed to get column value", e);
        }
    }

    /**
     * Returns a stream saved in the session under lobId after rewinding it with reset, so a repeat
     * download starts from its mark rather than where the last reader stopped. An unknown id gives
     * InvalidBlob; a stream that cannot reset throws IOException, which turns into
     * GetInputStreamFailed.
     */
    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String lobId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        InputStream is = session.getStream(lobId);
        if (is == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidBlob"));
        }

        try {
            is.reset();
        } catch (IOException e) {
            log.error("Failed to reset input stream", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
        return ResultGenerator.genOkResult(is);
    }

    /**
     * Commits through getConnection, which returns null for an unknown session id, so session is
     * never null once past that check. If the connection had been closed and reopened, the commit
     * applies to the new, empty transaction.
     */
    @Override
    public Result<Void> commit(String sessionId) {
        Session session = sessionMap.get(sessionId);
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }

        try {
            conn.commit();
            session.setDirty(false);
        } catch (SQLException e) {
            log.error("Failed to commit", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("CommitFailed").formatted(e.getMessage()));
        }

        return ResultGenerator.genOkResult();
    }

    /**
     * Mirrors commit: rolls back the current transaction and marks the session clean.
     * getConnection's null result for an unknown id keeps session non-null after the check.
     */
    @Override
    public Result<Void> rollback(String sessionId) {
        Session session = sessionMap.get(sessionId);
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }

        try {
            conn.rollback();
            session.setDirty(false);
        } catch (SQLException e) {
            log.error("Failed to rollback", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("RollbackFailed").formatted(e.getMessage()));
        }

        return ResultGenerator.genOkResult();
    }

    /**
     * Releases a parked ResultSet by closing the statement that produced it. An rsId that is
     * unknown or already removed still returns ok, so calling this twice does no harm; a close
     * failure is only logged.
     */
    @Override
    public Result<Void> closeResultSet(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        ResultSet rs = session.removeResultSet(rsId);
        if (rs == null) {
            return ResultGenerator.genOkResult();
        }

        try {
            rs.getStatement().close();
        } catch (SQLException e) {
            log.error("Failed to close result set", e);
        }

        return ResultGenerator.genOkResult();
    }

    /**
     * Asks the server for two plans of the same SQL: explain format=json, whose single value
     * parsePlanNode turns into detail rows, and explain format=tree, whose lines are joined with
     * newlines into plain text. A SQLException on the JSON pass returns SQLState and error code in
     * the failed data; any other exception, such as a JSON parse error, gives ExplainFailed.
     */
    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper wrapper) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        String sql = "explain format=json " + wrapper.getSql();
        ExplainData planData = new ExplainData();
        try (PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery(sql)) {
            if (rs.next()) {
                ArrayList<ExplainData.MySQLDetail> planNodes = parsePlanNode(rs.getString(1));
                planData.setMysqlDetails(planNodes);
            }
        } catch (SQLException e) {
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage());
            planData.setSqlState(e.getSQLState());
            planData.setErrorCode(e.getErrorCode());
            return ResultGenerator.genFailedResult(e.getMessage(), planData);
        } catch (Exception e) {
            log.error("Failed to parse explain plan", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ExplainFailed").formatted(e.getMessage()));
        }

        List<String> plainList = DbUtil.queryForList(conn, "explain format=tree " + wrapper.getSql(), rs -> {
            try {
                return rs.getString(1);
            } catch (SQLException e) {
                log.error("Failed to get explain plan", e);
            }
            return null;
        });
        planData.setPlainText(String.join("\n", plainList));
        return ResultGenerator.genOkResult(planData);
    }

    /**
     * Flattens a JSON plan into detail rows in visiting order. The main query_block is read at
     * depth 0 with id 1; each top-level used_subqueries entry is read at depth 1 with its
     * select_id, and asLong gives 2 when select_id is missing or not numeric.
     */
    public ArrayList<ExplainData.MySQLDetail> parsePlanNode(String json) throws IOException {
        ArrayList<ExplainData.MySQLDetail> list = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(json);
        // 处理主查询
        parseQueryBlock(root.path("query_block"), list, 0, 1);
        // 处理子查询
        JsonNode usedSubqueries = root.path("used_subqueries");
        if (usedSubqueries.isArray()) {
            for (JsonNode sub : usedSubqueries) {
                JsonNode queryBlock = sub.path("query_block");
                long selectId = sub.path("select_id").asLong(2);
                parseQueryBlock(queryBlock, list, 1, selectId);
            }
        }
        return list;
    }

    /**
     * A missing block ends at once. Tables listed under nested_loop come first, then a single
     * table directly on the block, then any nested used_subqueries one level deeper. A block with
     * two nested_loop tables and one subquery at depth 0 gives two rows at depth 0, followed by
     * the subquery's rows at depth 1.
     */
    private void parseQueryBlock(JsonNode query_block, List<ExplainData.MySQLDetail> list, int depth, long selectId) {
        if (query_block == null || query_block.isMissingNode()) {
            return;
        }
        // 处理 nested_loop
        JsonNode nestedLoop = query_block.path("nested_loop");
        if (nestedLoop.isArray()) {
            for (JsonNode loop : nestedLoop) {
                JsonNode table = loop.path("table");
                if (!table.isMissingNode()) {
                    list.add(parseTableObj(table, depth, selectId));
                }
            }
        }
        // 处理单 table
        JsonNode table = query_block.path("table");
        if (!table.isMissingNode()) {
            list.add(parseTableObj(table, depth, selectId));
        }
        // 递归处理子查询
        JsonNode inner = query_block.path("used_subqueries");
        if (inner.isArray()) {
            for (JsonNode item : inner) {
                JsonNode innerQuery = item.path("query_block");
                long id = item.path("select_id").asLong(2);
                parseQueryBlock(innerQuery, list, depth + 1, id);
            }
        }
    }

    /**
     * Copies one table node of the JSON plan into a detail row. Missing text fields become null
     * through asText(null); possible_keys and ref are joined with commas when they are arrays, so
     * [PRIMARY, idx_a] becomes PRIMARY,idx_a. rows comes from rows_examined_per_scan with 0 when
     * absent; asDouble also parses a numeric string such as 33.33; extra holds only
     * attached_condition.
     */
    private ExplainData.MySQLDetail parseTableObj(JsonNode table, int depth, long selectId) {
        ExplainData.MySQLDetail detail = new ExplainData.MySQLDetail();
        detail.setId(selectId);
        detail.setTable(table.path("table_name").asText(null));
        detail.setPartitions(table.path("partitions").asText(null));
        detail.setType(table.path("access_type").asText(null));

        JsonNode possibleKeys = table.path("possible_keys");
        if (possibleKeys.isArray()){
            List<String> possibleKeyList = new ArrayList<>();
            for (JsonNode keyNode : possibleKeys) {
                possibleKeyList.add(keyNode.asText());
            }
            detail.setPossibleKeys(String.join(",", possibleKeyList));
        }
        else if (!possibleKeys.isMissingNode() && possibleKeys.isTextual()) {
            detail.setPossibleKeys(possibleKeys.asText());
        }
        detail.setKey(table.path("key").asText(null));
        detail.setKeyLen(table.path("key_length").asText(null));
        JsonNode ref = table.path("ref");
        if (ref.isArray()) {
            List<String> refList = new ArrayList<>();
            for (JsonNode refNode : ref) {
                refList.add(refNode.asText());
            }
            detail.setRef(String.join(",", refList));
        } else if (ref.isTextual()) {
            detail.setRef(ref.asText());
        }
        detail.setRows(table.path("rows_examined_per_scan").asLong(0));
        detail.setFiltered(table.path("filtered").asDouble(0.0));
        detail.setExtra(table.path("attached_condition").asText(null));
        detail.setDepth(depth);
        return detail;
    }

    /**
     * Uses the base class's cacheTypes when queryCache is set and this class's rootTypes
     * otherwise; both lists end up as the type filter of getObjectList.
     */
    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schema, boolean queryCache) {
        return getObjectList(sessionId, schema, queryCache ? cacheTypes : rootTypes);
    }

    /**
     * A lighter column lookup than getColumns: it sets position, name, comment and display type
     * with length and scale, but not nullability, default, identity or SQL type code. schema must
     * not be null; a blank schema drops the schema filter, so columns of equally named tables in
     * every database come back mixed, ordered only by ordinal position.
     */
    @SuppressWarnings({"SqlNoDataSourceInspection", "SqlDialectInspection"})
    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schema, String tableName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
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
        List<Object> args = new ArrayList<>();
        args.add(tableName);
        if (!schema.isBlank()) {
            sql += "\n  and table_schema = ?";
            args.add(schema);
        }
        // The text block ends in a newline, so order by starts a new line when no schema clause is
        // added, and otherwise follows the schema clause on its line after four spaces; either way
        // the SQL stays valid.
        sql += "    order by ordinal_position";
        List<DbColumn> list = DbUtil.queryForList(conn, sql, args, rs -> {
            DbColumn obj = new DbColumn();
            try {
                obj.setObjectId(rs.getInt("ordinal_position"));
                obj.setName(rs.getString("column_name"));
                String typeName = rs.getString("data_type");
                obj.setTypeName(typeName);
                switch (typeName) {
                    // Integer types here take precision and scale from the numeric columns rather
                    // than column_type, so int becomes int(10) and bigint becomes bigint(19),
                    // while decimal with precision 10 and scale 2 becomes decimal(10,2).
                    case "integer", "int", "bigint", "smallint", "tinyint", "mediumint", "decimal", "numeric" -> {
                        obj.setLength(rs.getInt("numeric_precision"));
                        obj.setScale(rs.getInt("numeric_scale"));
                        obj.setTypeName(typeName + "(" + (obj.getLength() > 0 ? obj.getLength() : "")
                                + (obj.getScale() > 0 ? "," + obj.getScale() : "") + ")");
                    }
                    case "char", "varchar", "binary", "varbinary", "text", "tinytext", "mediumtext", "longtext" -> {
                        obj.setLength(rs.getLong("character_maximum_length"));
                        obj.setTypeName(typeName + (obj.getLength() > 0 ? "(" + obj.getLength() + ")" : ""));
                    }
                    case "datetime", "timestamp" -> obj.setLength(rs.getInt("datetime_precision"));
                }

                obj.setComment(rs.getString("column_comment"));
            } catch (SQLException e) {
                log.error("Failed to get column", e);
            }
            return obj;
        });

        return ResultGenerator.genOkResult(list);
    }
}
