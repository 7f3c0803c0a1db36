/*
 * Opens JDBC connections to H2 databases (in-memory, embedded file or TCP server), keeps each one
 * in a Session under a random id, and answers catalog, DDL, query and transaction requests against
 * that connection. Each request method after connect resolves its session id through the inherited
 * sessionMap and returns a failed Result when the id is unknown. Catalog methods read
 * INFORMATION_SCHEMA through DbUtil helpers and map each row into the dto types; getTableAndView
 * assembles a table with columns, indices, constraints and triggers, and falls back to a view.
 * Queries run by execute return at most one page of rows and leave an unfinished ResultSet in the
 * session under an id that loadMoreData and closeResultSet later use. Connections run with
 * auto-commit off, so writes stay pending until the wrapper's auto-commit rule, commit or rollback
 * ends them.
 */
package com.evdero.web.controller;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.ClobClip;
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
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.IndexComparator;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;
import com.evdero.web.dialects.H2Adapter;
import com.evdero.web.utils.DbUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;

/**
 * The H2 worker on top of AbstractWorker; sessionMap, memo, cacheTypes and the statement and
 * result-set registry helpers come from the base class, and the Lombok annotation supplies the log
 * field used on every error path.
 */
@Slf4j
public class H2Worker extends AbstractWorker {

    /**
     * The H2 adapter's root object types as SQL type words: each enum name has its underscores
     * replaced by spaces, so a name such as A_B becomes "A B". getObjectsFast passes these strings
     * to getObjectList, where they are bound as the IN-list values each union branch compares
     * against.
     */
    private final List<String> rootTypes = Stream.of(new H2Adapter().getRootTypes())
            .map(Enum::name)
            .map(s -> s.replace("_", " "))
            .toList();

    /**
     * Hands the memo and an H2Adapter factory to the base class; the adapter later returned by
     * getSessionAdapter is what loadDDL and the insert path of execute use.
     */
    public H2Worker(Memo memo) {
        super(memo, H2Adapter::new);
    }

    @Override
    public Result<String> connect(DbCfg dbSource) {
        // A fresh random UUID keys the new Session in sessionMap, and it is the value the caller
        // passes back on every later request.
        String sessionId = UUID.randomUUID().toString();

        Properties props = new Properties();
        props.setProperty("user", dbSource.getDbUser());
        // A null password is sent as an empty string, so the JDBC properties never carry a missing
        // password entry.
        props.setProperty("password", Objects.requireNonNullElse(dbSource.getDbPwd(), ""));

        String url;
        String fileOrDir = dbSource.getDbHost();
        // Any host value starting with "mem:" opens the same named in-memory database, whatever
        // follows the prefix; DB_CLOSE_DELAY=-1 keeps that database alive after its last
        // connection closes, so reconnecting sees the same data.
        if (fileOrDir != null && fileOrDir.startsWith("mem:")) {
            url = "jdbc:h2:mem:shared;DB_CLOSE_DELAY=-1";
        } else if (fileOrDir != null && fileOrDir.endsWith(".mv.db")) {
            // An embedded file path has its ".mv.db" suffix (six characters) removed, because H2
            // URLs name the database without it: "/data/app.mv.db" becomes "/data/app" and the URL
            // "jdbc:h2:/data/app".
            String dbPath = fileOrDir.substring(0, fileOrDir.length() - 6);
            url = "jdbc:h2:" + dbPath;
        } else {
            url = "jdbc:h2:tcp://" + dbSource.getDbHost() + ":" + dbSource.getDbPort() + "/" + dbSource.getDbSid();
        }

        try {
            Connection conn = DriverManager.getConnection(url, props);
            if (conn == null) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
            }

            // Auto-commit is turned off so that DML run through execute or executeBatch stays
            // pending until the wrapper's auto-commit rule, commit or rollback ends the
            // transaction.
            conn.setAutoCommit(false);
            // The session is only stored after the connection opened and was configured, so a
            // failed connect leaves no entry in sessionMap.
            sessionMap.put(sessionId, createSession(sessionId, conn, dbSource));
            return ResultGenerator.genOkResult(sessionId);
        } catch (SQLException sqlEx) {
            log.error("Failed to connect to H2", sqlEx);
            // The driver's message goes back to the caller as is; no session id is produced on
            // this path.
            return ResultGenerator.genFailedResult(sqlEx.getMessage());
        }
    }

    /**
     * Changes the current schema on the session's single connection, so unqualified names in later
     * statements on that session resolve against it. The name is placed into the statement text as
     * given rather than bound as a parameter.
     */
    @Override
    public Result<Void> setDefaultSchema(String sessionId, String schemaName) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult("SessionInvalid");
        }

        Connection conn = session.getConnection();
        if (conn == null) {
            return ResultGenerator.genFailedResult("ConnectFailed");
        }

        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SET SCHEMA " + schemaName);
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to set default schema", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        // getConnection returns null both for an unknown session and for a session without a
        // connection, and both cases are reported as ConnectFailed here.
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult("ConnectFailed");
        }

        // One DBSchema per INFORMATION_SCHEMA.SCHEMATA row; if reading the name fails, the error
        // is logged and a DBSchema with no name is still added to the list.
        List<DBSchema> schemaList = DbUtil.queryForList(conn, "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA", Collections.emptyList(), rs -> {
            DBSchema dbSchema = new DBSchema();

            try {
                dbSchema.setSchemaName(rs.getString("SCHEMA_NAME"));
            } catch (SQLException e) {
                log.error("Failed to get schema", e);
            }
            return dbSchema;
        });

        return ResultGenerator.genOkResult(schemaList);
    }

    /**
     * Looks the session up and hands back its connection, or null when the id is unknown; the
     * catalog and execution methods below rely on this null to return ConnectFailed.
     */
    @Override
    protected Connection getConnection(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return null;
        }

        return session.getConnection();
    }

    /**
     * Lists tables, views, routines, sequences and triggers in one UNION query, optionally
     * restricted to a schema and to a set of type words. Each branch gets the same WHERE shape,
     * and the bound parameter list is the branch parameters repeated four times in placeholder
     * order. SQL errors are logged and an OK Result with the rows read so far is returned.
     */
    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult("ConnectFailed");
        }

        // Example: schema "PUBLIC" and types ["TABLE", "VIEW"] give branchParameters [PUBLIC,
        // TABLE, VIEW] and twelve bound values, three per union branch.
        List<String> parameters = new ArrayList<>();
        List<String> branchParameters = new ArrayList<>();
        String tableWhere, routineWhere, sequenceWhere, triggerWhere;
        // A blank or null schema drops the schema condition; "where 1 = 1" keeps each branch a
        // valid WHERE clause to which the type filter can always append " and ...".
        if (StringUtils.isNotBlank(schemaName)) {
            tableWhere = "where t.TABLE_SCHEMA = ?";
            routineWhere = "where t.ROUTINE_SCHEMA = ?";
            sequenceWhere = "where t.SEQUENCE_SCHEMA = ?";
            triggerWhere = "where t.TRIGGER_SCHEMA = ?";
            branchParameters.add(schemaName);
        } else {
            tableWhere = "where 1 = 1";
            routineWhere = "where 1 = 1";
            sequenceWhere = "where 1 = 1";
            triggerWhere = "where 1 = 1";
        }
        // An empty type list means no type filter, so every object in the selected schemas is
        // returned.
        if (!objectTypes.isEmpty()) {
            String typeConditions = objectTypes.stream().map(t -> "?").collect(Collectors.joining(", ", "(", ")"));
            // Tables are matched as 'TABLE' unless their type is 'VIEW', so every non-view table
            // type passes a filter containing "TABLE".
            tableWhere += " and case t.TABLE_TYPE when 'VIEW' then 'VIEW' else 'TABLE' end in %s".formatted(typeConditions);
            routineWhere += " and t.ROUTINE_TYPE in %s".formatted(typeConditions);
            // Sequences and triggers have no type column to test, so the branch's constant word is
            // checked against the list; the whole branch is switched on or off by whether
            // "SEQUENCE" or "TRIGGER" was requested.
            sequenceWhere += " and 'SEQUENCE' in %s".formatted(typeConditions);
            triggerWhere += " and 'TRIGGER' in %s".formatted(typeConditions);
            branchParameters.addAll(objectTypes);
        }
        // one set of placeholders per union branch
        for (int i = 0; i < 4; i++) {
            parameters.addAll(branchParameters);
        }

        // UNION (not UNION ALL) merges the four branches, so rows that are identical in name,
        // schema, type and comment appear once.
        String sql = """
                select
                    t.TABLE_NAME as object_name,
                    t.TABLE_SCHEMA as schema_name,
                    case t.TABLE_TYPE
                        when 'VIEW' THEN 'View'
                        else 'Table'
                    end as object_type,
                    REMARKS as comment
                from INFORMATION_SCHEMA.TABLES t
                %s
                union
                select
                    t.ROUTINE_NAME as object_name,
                    t.ROUTINE_SCHEMA as schema_name,
                    case t.ROUTINE_TYPE when 'FUNCTION' then 'Function' else 'Procedure' end as object_type,
                    t.REMARKS as comment
                from INFORMATION_SCHEMA.ROUTINES t
                %s
                union
                select
                    t.SEQUENCE_NAME as object_name,
                    t.SEQUENCE_SCHEMA as schema_name,
                    'Sequence' as object_type,
                    t.REMARKS as comment
                from INFORMATION_SCHEMA.SEQUENCES t
                %s
                union
                select
                    t.TRIGGER_NAME as object_name,
                    t.TRIGGER_SCHEMA as schema_name,
                    'Trigger' as object_type,
                    t.REMARKS as comment
                from INFORMATION_SCHEMA.TRIGGERS t
                %s
                """.formatted(tableWhere, routineWhere, sequenceWhere, triggerWhere);

        List<DbObject> trees = new ArrayList<>();
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            // JDBC placeholders are one-based, so list index i binds to position i + 1.
            for (int i = 0; i < parameters.size(); i++) {
                statement.setString(i + 1, parameters.get(i));
            }

            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    DbObject tree = new DbObject();
                    tree.setObjectName(rs.getString("object_name"));
                    tree.setSchemaName(rs.getString("schema_name"));
                    // The id is a hash of schema and name only, so it is the same across calls for
                    // the same object.
                    tree.setObjectId(Objects.hash(tree.getSchemaName(), tree.getObjectName()));
                    // The object_type strings built in the SQL ("Table", "View", "Function",
                    // "Procedure", "Sequence", "Trigger") are what ObjectType.fromTypeName
                    // receives.
                    tree.setObjectType(ObjectType.fromTypeName(rs.getString("object_type")));
                    tree.setComment(rs.getString("comment"));
                    trees.add(tree);
                }
            }
        } catch (SQLException e) {
            // A failure here is only logged; the method still returns an OK Result holding
            // whatever rows were read before the error.
            log.error("Failed to get object", e);
        }

        return ResultGenerator.genOkResult(trees);
    }

    /**
     * Lists the tables and views of one schema for export, typed as View or Table by the same CASE
     * rule getObjectList uses; routines, sequences and triggers are not part of this list.
     */
    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult("ConnectFailed");
        }

        // 表
        String sql = """
                SELECT
                    TABLE_NAME AS object_name, TABLE_SCHEMA AS schema_name,
                    case TABLE_TYPE
                        when 'VIEW' THEN 'View'
                        else 'Table'
                    end as object_type
                FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?
                """;
        // A row whose values cannot be read is logged and still added, with its unread fields left
        // unset.
        List<DbObject> objects = DbUtil.queryForList(conn, sql, List.of(schemaName), rs -> {
            DbObject object = new DbObject();
            try {
                object.setObjectName(rs.getString("object_name"));
                object.setSchemaName(rs.getString("schema_name"));
                object.setObjectId(Objects.hash(object.getSchemaName(), object.getObjectName()));
                object.setObjectType(ObjectType.fromTypeName(rs.getString("object_type")));
            } catch (SQLException e) {
                log.error("Failed to get exportable object", e);
            }
            return object;
        });

        return ResultGenerator.genOkResult(objects);
    }

    /**
     * Returns only rows whose table_type is 'BASE TABLE' in the given schema, so views are
     * excluded; comments and columns are not loaded here.
     */
    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult("ConnectFailed");
        }

        String sql = """
                select
                    table_name, table_schema, table_type
                from information_schema.tables
                where table_schema = ? and table_type = 'BASE TABLE'
                """;
        List<DbTable> tables = DbUtil.queryForList(conn, sql, List.of(schemaName), rs -> {
            DbTable table = new DbTable();
            try {
                table.setName(rs.getString("table_name"));
                table.setSchemaName(rs.getString("table_schema"));
                table.setObjectId(Objects.hash(table.getSchemaName(), table.getName()));
                table.setTableType(rs.getString("table_type"));
            } catch (SQLException e) {
                log.error("Failed to get table", e);
            }
            return table;
        });

        return ResultGenerator.genOkResult(tables);
    }

    /**
     * Builds a full description of a named table, or of a view when no base table matches. The
     * columns are read first and decide whether anything exists at all; a base table then gets
     * indices, constraints and triggers, while a view gets only its definition and columns. Every
     * lookup matches schema and name exactly as passed.
     */
    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String tableViewName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult("ConnectFailed");
        }

        // columns
        List<DbColumn> columns = getColumns(schemaName, tableViewName, conn);

        // table
        if (columns.isEmpty()) {
            // No columns means neither a table nor a view exists under this schema and name, so
            // nothing else is queried; the translated message is filled with the requested name.
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableNotFound").formatted(tableViewName));
        }

        // Restricted to 'BASE TABLE' so a view of the same name does not match here and falls
        // through to the view lookup below.
        String sql = """
                SELECT
                    TABLE_NAME, TABLE_SCHEMA, TABLE_TYPE, REMARKS
                FROM INFORMATION_SCHEMA.TABLES
                WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?
                    AND TABLE_TYPE = 'BASE TABLE'
                """;

        // table
        List<DbTable> tables = DbUtil.queryForList(conn, sql, List.of(schemaName, tableViewName), rs -> {
            DbTable table = new DbTable();
            try {
                table.setName(rs.getString("TABLE_NAME"));
                table.setSchemaName(rs.getString("TABLE_SCHEMA"));
                // The id hashes the requested schema and name, which equal the row's values
                // because the query matched on them.
                table.setObjectId(Objects.hash(schemaName, tableViewName));
                table.setComment(rs.getString("REMARKS"));
            } catch (SQLException e) {
                log.error("Failed to get table", e);
            }
            return table;
        });

        // columns
        if (!tables.isEmpty()) {
            // The query matches one schema and name, so the first row is the table.
            DbTable table = tables.getFirst();
            table.getColumns().addAll(columns);

            // indices
            sql = """
                    select
                        t.INDEX_SCHEMA, t.INDEX_NAME, t.INDEX_TYPE_NAME,
                        t.TABLE_NAME, t.TABLE_SCHEMA,
                        c.COLUMN_NAME, c.ORDINAL_POSITION, c.IS_UNIQUE
                    from INFORMATION_SCHEMA.INDEXES t
                        left join INFORMATION_SCHEMA.INDEX_COLUMNS c
                            on t.TABLE_SCHEMA = c.TABLE_SCHEMA
                            and t.INDEX_SCHEMA = c.INDEX_SCHEMA
                            and t.TABLE_NAME = c.TABLE_NAME
                            and t.INDEX_NAME = c.INDEX_NAME
                    where t.TABLE_SCHEMA = ? AND t.TABLE_NAME = ?
                    """;
            // Index rows come one per (index, column) pair from the left join; they are grouped by
            // an Index key built from the row, and each group's column names become that index's
            // column list. Rows end up in one group only when their built keys compare equal, and
            // the resulting indices are ordered by IndexComparator.
            table.setIndices(DbUtil.queryForList(conn, sql, List.of(schemaName, tableViewName), rs -> {
                Map<String, String> tempIndex = new HashMap<>();
                try {
                    tempIndex.put("INDEX_SCHEMA", rs.getString("INDEX_SCHEMA"));
                    tempIndex.put("INDEX_NAME", rs.getString("INDEX_NAME"));
                    tempIndex.put("INDEX_TYPE_NAME", rs.getString("INDEX_TYPE_NAME"));
                    tempIndex.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                    tempIndex.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                    tempIndex.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                    tempIndex.put("ORDINAL_POSITION", rs.getString("ORDINAL_POSITION"));
                    tempIndex.put("IS_UNIQUE", rs.getString("IS_UNIQUE"));
                } catch (SQLException e) {
                    log.error("Failed to get index", e);
                }
                return tempIndex;
            }).stream().collect(Collectors.groupingBy(
                    v -> {
                        // The key is built from index-level values only (schema, name, table,
                        // uniqueness, type), never from the column, so all rows of one index
                        // produce equal-looking keys.
                        DbTable.Index index = new DbTable.Index();
                        index.setSchemaName(v.get("INDEX_SCHEMA"));
                        index.setIndexName(v.get("INDEX_NAME"));
                        index.setObjectId(Objects.hash(index.getSchemaName(), index.getIndexName()));
                        index.setTableName(v.get("TABLE_NAME"));
                        // Uniqueness is set only when IS_UNIQUE reads exactly "TRUE"; any other
                        // text, or null, leaves the index non-unique.
                        index.setUnique("TRUE".equals(v.get("IS_UNIQUE")));
                        index.setType(v.get("INDEX_TYPE_NAME"));
                        // An index type named exactly "PRIMARY KEY" marks the index as the primary
                        // one.
                        if ("PRIMARY KEY".equals(index.getType())) {
                            index.setPrimaryIndex(true);
                        }
                        return index;
                    },
                    Collectors.mapping(v -> v.get("COLUMN_NAME"), Collectors.filtering(Objects::nonNull, Collectors.toList())))
            ).entrySet().stream().map(entry -> {
                        // Null column names are filtered out before collecting, so an index whose
                        // left join found no INDEX_COLUMNS row ends up with an empty column list
                        // instead of a list holding null.
                        DbTable.Index index = entry.getKey();
                        index.setColumnNames(entry.getValue());
                        return index;
                    }
            ).sorted(new IndexComparator()).collect(Collectors.toCollection(ArrayList::new)));

            // constraints
            sql = """
                    SELECT
                        rc.CONSTRAINT_NAME,
                        rc.CONSTRAINT_SCHEMA,
                        rc.UNIQUE_CONSTRAINT_NAME,
                        rc.UNIQUE_CONSTRAINT_SCHEMA,
                        kcu.COLUMN_NAME,
                        kcu.ORDINAL_POSITION,
                        rc.UPDATE_RULE,
                        rc.DELETE_RULE,
                        ccu.TABLE_NAME AS REFERENCED_TABLE_NAME,
                        ccu.TABLE_SCHEMA AS REFERENCED_TABLE_SCHEMA,
                        ccu.COLUMN_NAME AS REFERENCED_COLUMN_NAME,
                        tc.CONSTRAINT_SCHEMA AS INDEX_SCHEMA
                    FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rc
                    JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE kcu
                        ON rc.CONSTRAINT_NAME = kcu.CONSTRAINT_NAME
                        AND rc.CONSTRAINT_SCHEMA = kcu.CONSTRAINT_SCHEMA
                    JOIN INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE ccu
                        ON rc.UNIQUE_CONSTRAINT_NAME = ccu.CONSTRAINT_NAME
                        AND rc.UNIQUE_CONSTRAINT_SCHEMA = ccu.CONSTRAINT_SCHEMA
                    JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc
                        ON rc.CONSTRAINT_NAME = tc.CONSTRAINT_NAME
                        AND rc.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA
                    WHERE kcu.TABLE_SCHEMA = ? AND kcu.TABLE_NAME = ?
                    ORDER BY rc.CONSTRAINT_NAME, kcu.ORDINAL_POSITION
                    """;

            // One row per foreign-key column, ordered by constraint name and column position; the
            // joins add the referenced table and column and the schema from TABLE_CONSTRAINTS.
            List<Map<String, String>> constraintList = DbUtil.queryForList(conn, sql, List.of(schemaName, tableViewName), rs -> {
                Map<String, String> tempIndex = new HashMap<>();
                try {
                    tempIndex.put("CONSTRAINT_NAME", rs.getString("CONSTRAINT_NAME"));
                    tempIndex.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                    tempIndex.put("REFERENCED_TABLE_SCHEMA", rs.getString("REFERENCED_TABLE_SCHEMA"));
                    tempIndex.put("REFERENCED_TABLE_NAME", rs.getString("REFERENCED_TABLE_NAME"));
                    tempIndex.put("REFERENCED_COLUMN_NAME", rs.getString("REFERENCED_COLUMN_NAME"));
                    tempIndex.put("UPDATE_RULE", rs.getString("UPDATE_RULE"));
                    tempIndex.put("DELETE_RULE", rs.getString("DELETE_RULE"));
                    tempIndex.put("INDEX_SCHEMA", rs.getString("INDEX_SCHEMA"));
                } catch (SQLException e) {
                    log.error("Failed to get foreign key constraint", e);
                }
                return tempIndex;
            });

            // 按约束名分组处理外键
            Map<String, List<Map<String, String>>> foreignKeyConstraints = constraintList.stream()
                    .collect(Collectors.groupingBy(item -> item.get("CONSTRAINT_NAME")));

            // Collects foreign keys, then the primary key, then check constraints; the list is
            // sorted before it is stored on the table.
            List<DbTable.Constraint> constraintObjs = new ArrayList<>();

            // 处理外键约束
            for (Map.Entry<String, List<Map<String, String>>> entry : foreignKeyConstraints.entrySet()) {
                // Each group of rows sharing a constraint name becomes one FOREIGN KEY constraint
                // whose id hashes the requested schema with that name.
                DbTable.Constraint constraint = new DbTable.Constraint();
                constraint.setName(entry.getKey());
                constraint.setObjectId(Objects.hash(schemaName, constraint.getName()));
                constraint.setType("FOREIGN KEY");

                List<String> columnNames = new ArrayList<>();
                List<String> refColumnNames = new ArrayList<>();
                String refSchema = null, refTable = null, indexSchema = null;

                // 收集所有列和引用列
                for (Map<String, String> columnInfo : entry.getValue()) {
                    // Rows keep their query order inside a group, so local and referenced columns
                    // line up by position: rows (A_ID→ID1, B_ID→ID2) give condition "A_ID, B_ID"
                    // and refColumns "ID1, ID2".
                    columnNames.add(columnInfo.get("COLUMN_NAME"));
                    refColumnNames.add(columnInfo.get("REFERENCED_COLUMN_NAME"));
                    // 只取第一行的引用表和索引表信息
                    if (refSchema == null) {
                        // Referenced schema, table and index schema are taken from the first row
                        // whose referenced schema is non-null.
                        refSchema = columnInfo.get("REFERENCED_TABLE_SCHEMA");
                        refTable = columnInfo.get("REFERENCED_TABLE_NAME");
                        indexSchema = columnInfo.get("INDEX_SCHEMA");
                    }
                }

                constraint.setColumnNames(columnNames);
                constraint.setCondition(String.join(", ", columnNames));
                constraint.setRefSchema(refSchema);
                constraint.setRefTable(refTable);
                constraint.setRefColumns(String.join(", ", refColumnNames));
                constraint.setIndexSchema(indexSchema);
                // The constraint's own name is reused as its index name.
                constraint.setIndexName(entry.getKey());
                constraintObjs.add(constraint);
            }

            // 主键
            sql = """
                    SELECT tc.CONSTRAINT_NAME, tc.CONSTRAINT_SCHEMA, kcu.COLUMN_NAME, kcu.ORDINAL_POSITION
                    FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc
                    JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE kcu
                        ON tc.CONSTRAINT_NAME = kcu.CONSTRAINT_NAME
                        AND tc.CONSTRAINT_SCHEMA = kcu.CONSTRAINT_SCHEMA
                    WHERE tc.TABLE_SCHEMA = ? AND tc.TABLE_NAME = ?
                        AND tc.CONSTRAINT_TYPE = 'PRIMARY KEY'
                    ORDER BY kcu.ORDINAL_POSITION
                    """;

            // Primary-key columns in key position order; the list is empty when the table has no
            // primary key, and then no PRIMARY KEY constraint is added.
            List<Map<String, String>> list = DbUtil.queryForList(conn, sql, List.of(schemaName, tableViewName), rs -> {
                Map<String, String> tempIndex = new HashMap<>();
                try {
                    tempIndex.put("CONSTRAINT_NAME", rs.getString("CONSTRAINT_NAME"));
                    tempIndex.put("CONSTRAINT_SCHEMA", rs.getString("CONSTRAINT_SCHEMA"));
                    tempIndex.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                } catch (SQLException e) {
                    log.error("Failed to get primary key constraint", e);
                }
                return tempIndex;
            });

            // 处理主键约束
            if (!list.isEmpty()) {
                DbTable.Constraint primaryKeyConstraint = new DbTable.Constraint();
                // Name and schema come from the first row; all rows of this query belong to the
                // table's one primary key.
                String constraintName = list.getFirst().get("CONSTRAINT_NAME");
                String indexSchema = list.getFirst().get("CONSTRAINT_SCHEMA");
                primaryKeyConstraint.setName(constraintName);
                primaryKeyConstraint.setObjectId(Objects.hash(indexSchema, constraintName));
                primaryKeyConstraint.setType("PRIMARY KEY");

                // Column order follows ORDINAL_POSITION from the query, so a composite key (ID,
                // VER) yields condition "ID, VER".
                List<String> primaryKeyColumns = list.stream()
                        .map(item -> item.get("COLUMN_NAME"))
                        .collect(Collectors.toList());
                primaryKeyConstraint.setColumnNames(primaryKeyColumns);
                primaryKeyConstraint.setCondition(String.join(", ", primaryKeyColumns));
                primaryKeyConstraint.setIndexSchema(indexSchema);
                primaryKeyConstraint.setIndexName(constraintName);
                constraintObjs.add(primaryKeyConstraint);
            }

            // 检查约束
            sql = """
                    SELECT
                        tc.CONSTRAINT_NAME, tc.CONSTRAINT_SCHEMA, cc.CHECK_CLAUSE
                    FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc
                    JOIN INFORMATION_SCHEMA.CHECK_CONSTRAINTS cc
                        ON tc.CONSTRAINT_NAME = cc.CONSTRAINT_NAME
                        AND tc.CONSTRAINT_SCHEMA = cc.CONSTRAINT_SCHEMA
                    WHERE tc.TABLE_SCHEMA = ? AND tc.TABLE_NAME = ?
                        AND tc.CONSTRAINT_TYPE = 'CHECK'
                    """;

            // Check constraints become one entry per row with their clause text as condition; they
            // carry no column names.
            constraintObjs.addAll(DbUtil.queryForList(conn, sql, List.of(schemaName, tableViewName), rs -> {
                DbTable.Constraint tempConstraint = new DbTable.Constraint();
                try {
                    String constraintName = rs.getString("CONSTRAINT_NAME");
                    String indexSchema = rs.getString("CONSTRAINT_SCHEMA");
                    tempConstraint.setName(constraintName);
                    tempConstraint.setObjectId(Objects.hash(indexSchema, constraintName));
                    tempConstraint.setType("CHECK");
                    // CHECK_CLAUSE is stored verbatim, so the condition shows H2's own rendering
                    // of the expression.
                    tempConstraint.setCondition(rs.getString("CHECK_CLAUSE"));
                } catch (SQLException e) {
                    log.error("Failed to get check constraint", e);
                }
                return tempConstraint;
            }));

            // sort: primary key first, then foreign key, then check
            constraintObjs.sort((o1, o2) -> {
                // Types are compared in reverse alphabetical order: "PRIMARY KEY" > "FOREIGN KEY"
                // > "CHECK", so negating the result lists primary key first, foreign keys next and
                // checks last.
                int compare = o1.getType().compareTo(o2.getType());
                if (compare != 0) {
                    return -compare;
                }
                // Within one type, constraints are ordered by name ascending.
                return o1.getName().compareTo(o2.getName());
            });
            table.setConstraints(constraintObjs);

            // triggers
            sql = """
                    SELECT TRIGGER_NAME, EVENT_MANIPULATION AS TRIGGER_TYPE, REMARKS
                    FROM INFORMATION_SCHEMA.TRIGGERS
                    WHERE EVENT_OBJECT_SCHEMA = ? AND EVENT_OBJECT_TABLE = ?
                    """;

            // Triggers attached to the table by EVENT_OBJECT_SCHEMA and EVENT_OBJECT_TABLE; the
            // event kind read from EVENT_MANIPULATION is stored as the trigger type.
            table.setTriggers(DbUtil.queryForList(conn, sql, List.of(schemaName, tableViewName), rs -> {
                DbTrigger trigger = new DbTrigger();
                try {
                    trigger.setName(rs.getString("TRIGGER_NAME"));
                    trigger.setSchemaName(schemaName);
                    trigger.setObjectId(Objects.hash(schemaName, trigger.getName()));
                    trigger.setTableName(tableViewName);
                    trigger.setType(rs.getString("TRIGGER_TYPE"));
                    trigger.setComment(rs.getString("REMARKS"));
                    // Every trigger is reported as enabled; no status column is read.
                    trigger.setStatus(true);
                } catch (SQLException e) {
                    log.error("Failed to get trigger", e);
                }
                return trigger;
            }));

            return ResultGenerator.genOkResult(table);
        }

        // query view
        sql = """
                SELECT
                    TABLE_NAME, TABLE_SCHEMA, VIEW_DEFINITION, STATUS
                FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?""";

        // Only reached when columns exist but no base table matched, which is the view case.
        List<DbView> views = DbUtil.queryForList(conn, sql, List.of(schemaName, tableViewName), rs -> {
            DbView view = new DbView();
            try {
                view.setName(rs.getString("TABLE_NAME"));
                view.setSchemaName(rs.getString("TABLE_SCHEMA"));
                view.setObjectId(Objects.hash(view.getSchemaName(), view.getName()));
                view.setDefinition(rs.getString("VIEW_DEFINITION"));
            } catch (SQLException e) {
                log.error("Failed to get view", e);
            }

            return view;
        });

        // view
        if (!views.isEmpty()) {
            // Columns from the first lookup are attached to the view as well, in ordinal order.
            DbView view = views.getFirst();
            view.getColumns().addAll(columns);

            return ResultGenerator.genOkResult(view);
        }

        // Columns were found but neither a base table nor a view row matched, e.g. another table
        // type under that name.
        return ResultGenerator.genFailedResult("TableOrViewNotFound");
    }

    /**
     * Reads the columns of one table or view in ordinal order and turns H2's standard type names
     * into a display type name with its size. Any SQL error on a row is logged and that column is
     * returned with only the fields read before it.
     */
    private List<DbColumn> getColumns(String schemaName, String tableViewName, Connection conn) {
        String sql = """
                select
                    column_name, data_type, ordinal_position, remarks,
                    is_nullable, column_default, character_maximum_length,
                    numeric_precision, numeric_scale, datetime_precision
                from information_schema.columns
                where table_schema = ? and table_name = ?
                order by ordinal_position
                """;
        return DbUtil.queryForList(conn, sql, List.of(schemaName, tableViewName), rs -> {
            DbColumn column = new DbColumn();
            try {
                // The column's ordinal position serves as its object id, so ids are 1, 2, 3 in
                // column order.
                column.setObjectId(rs.getInt("ordinal_position"));
                column.setName(rs.getString("column_name"));
                column.setComment(rs.getString("remarks"));
                // Nullable only when is_nullable is exactly "YES".
                column.setNullable("YES".equals(rs.getString("is_nullable")));
                String columnType = rs.getString("data_type");
                // The long SQL-standard names H2 reports are shortened so the switch below and the
                // adapter see VARCHAR, CHAR and VARBINARY.
                if (columnType.equals("CHARACTER VARYING")) {
                    columnType = "VARCHAR";
                } else if (columnType.equals("CHARACTER")) {
                    columnType = "CHAR";
                } else if (columnType.equals("BINARY VARYING")) {
                    columnType = "VARBINARY";
                }
                column.setTypeName(columnType);
                // The JDBC type code comes from a new H2Adapter looked up by the shortened name,
                // before any size suffix is added to the type name.
                column.setType(new H2Adapter().getSqlType(columnType));
                switch (columnType) {
                    case "INTEGER", "SMALLINT", "DOUBLE PRECISION",
                            "TINYINT", "BIGINT", "REAL", "NUMERIC" -> {
                        // Numeric types take their length from numeric_precision and scale from
                        // numeric_scale; getInt turns a SQL NULL into 0.
                        column.setLength(rs.getInt("numeric_precision"));
                        column.setScale(rs.getInt("numeric_scale"));
                        // The size is rendered only for positive values: NUMERIC with precision 10
                        // and scale 2 becomes "NUMERIC(10,2)", and INTEGER with precision 32 and
                        // scale 0 becomes "INTEGER(32)".
                        column.setTypeName(columnType + "(" + (column.getLength() > 0 ? column.getLength() : "") +
                                (column.getScale() > 0 ? "," + column.getScale() : "") + ")");
                    }
                    case "CHAR", "VARCHAR", "BINARY", "VARBINARY" -> {
                        // Character and binary types use character_maximum_length; VARCHAR with
                        // 255 becomes "VARCHAR(255)", while a length of 0 or NULL leaves the bare
                        // type name.
                        column.setLength(rs.getLong("character_maximum_length"));
                        column.setTypeName(columnType + (column.getLength() > 0 ? "(" + column.getLength() + ")" : ""));
                    }
                    // Time and timestamp types record datetime_precision as length but keep their
                    // type name without a suffix; other types leave length and scale unset.
                    case "TIME", "TIME WITH TIME ZONE",
                            "TIMESTAMP", "TIMESTAMP WITH TIME ZONE" -> column.setLength(rs.getInt("datetime_precision"));
                }
                // The column default is kept as the raw expression text H2 reports, stored in the
                // column's value.
                column.setValue(rs.getString("column_default"));
            } catch (SQLException e) {
                log.error("Failed to get column", e);
            }

            return column;
        });
    }

    /**
     * Looks up one index by schema and name and reads its name, table, uniqueness, type and
     * primary-key flag from the INDEXES row; it does not load the index columns.
     */
    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult("ConnectFailed");
        }

        DbTable.Index index = DbUtil.queryForObject(conn, "SELECT * FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_SCHEMA = ? AND INDEX_NAME = ?",
                List.of(schemaName, indexName), rs -> {
                    DbTable.Index tempIndex = new DbTable.Index();
                    try {
                        tempIndex.setIndexName(rs.getString("INDEX_NAME"));
                        tempIndex.setTableName(rs.getString("TABLE_NAME"));
                        // The UNIQUE and PRIMARY_KEY columns are read by name from SELECT *, so
                        // their presence in INDEXES decides whether this row maps fully; a read
                        // error is logged and the partly filled index is still returned.
                        tempIndex.setUnique(rs.getBoolean("UNIQUE"));
                        tempIndex.setType(rs.getString("INDEX_TYPE_NAME"));
                        tempIndex.setPrimaryIndex(rs.getBoolean("PRIMARY_KEY"));
                    } catch (SQLException e) {
                        log.error("Failed to get index", e);
                    }
                    return tempIndex;
                });

        return ResultGenerator.genOkResult(index);
    }

    /**
     * Looks up one constraint by schema and name and maps only its name, table and type; columns,
     * conditions and references are not filled here.
     */
    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult("ConnectFailed");
        }

        DbTable.Constraint constraint = DbUtil.queryForObject(conn, "SELECT * FROM INFORMATION_SCHEMA.CONSTRAINTS WHERE TABLE_SCHEMA = ? AND CONSTRAINT_NAME = ?",
                List.of(schemaName, constraintName), rs -> {
                    DbTable.Constraint tempConstraint = new DbTable.Constraint();
                    try {
                        tempConstraint.setName(rs.getString("CONSTRAINT_NAME"));
                        tempConstraint.setTableName(rs.getString("TABLE_NAME"));
                        tempConstraint.setType(rs.getString("CONSTRAINT_TYPE"));
                    } catch (SQLException e) {
                        log.error("Failed to get constraint", e);
                    }
                    return tempConstraint;
                });

        return ResultGenerator.genOkResult(constraint);
    }

    /**
     * Produces DDL text for one object: tables are rebuilt through getTableAndView and the session
     * adapter, while views, routines and triggers are looked up in the output of H2's SCRIPT
     * command. Every case that finds nothing leaves ddl null, which ends in DDLNotFound.
     */
    @Override
    public Result<String> loadDDL(String sessionId, DbObject objectReq, ObjectOption option) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult("ConnectFailed");
        }

        String schemaName = objectReq.getSchemaName();
        String objectName = objectReq.getObjectName();
        String ddl = null;
        // A missing schema is treated as PUBLIC; both names are upper-cased with the root locale
        // so the match below ignores case without depending on the platform locale.
        String upperSchemaName = (schemaName == null) ? "PUBLIC" : schemaName.toUpperCase(Locale.ROOT);
        String upperObjectName = objectName.toUpperCase(Locale.ROOT);

        switch (objectReq.getObjectType()) {
            case TABLE -> {
                // 使用新的统一DDL构建方法 - 先获取表信息
                Result<? extends DbTableOrView> tableResult = getTableAndView(sessionId, schemaName, objectName);
                // Only an OK Result (code 200) carrying a DbTable is used; a view under the table
                // name or a failed lookup leaves ddl null.
                if (tableResult.getCode() == 200 && tableResult.getData() instanceof DbTable) {
                    DbTable table = (DbTable) tableResult.getData();
                    // The table DDL is generated by the adapter bound to this session, using the
                    // caller's options.
                    ddl = getSessionAdapter(sessionId).getTableDDL(table, option);
                } else {
                    log.warn("Failed to get table info for new DDL generation, falling back to old method");
                }
            }
            case VIEW -> {
                // SCRIPT returns the database's full creation script, one statement per row, so
                // the loop reads rows until the first match.
                String sql = "SCRIPT";
                // The output of SCRIPT is scanned for the first statement that begins with the
                // schema-qualified or the bare quoted view name. This form differs from the
                // unquoted ALIAS form below.
                String sp1 = String.format("CREATE FORCE VIEW \"%s\".\"%s\"", upperSchemaName, upperObjectName);
                String sp2 = String.format("CREATE FORCE VIEW \"%s\"", upperObjectName);
                try (Statement statement = conn.createStatement()) {
                    try (ResultSet rs = statement.executeQuery(sql)) {
                        while (rs.next()) {
                            // Each script line is trimmed and upper-cased before matching, so
                            // leading spaces and case differences do not stop a match; e.g. schema
                            // app and view orders look for CREATE FORCE VIEW "APP"."ORDERS".
                            String rsSql = rs.getString(1).trim().toUpperCase(Locale.ROOT);
                            if (rsSql.startsWith(sp1) || rsSql.startsWith(sp2)) {
                                // The untouched text of the matching row is returned, so the DDL
                                // keeps its original case and whitespace.
                                ddl = rs.getString(1);
                                break;
                            }
                        }
                    }
                } catch (SQLException sqlEx) {
                    log.error("Failed to get view DDL via SCRIPT", sqlEx);
                }
            }
            case FUNCTION, PROCEDURE -> {
                String sql = "SCRIPT";
                // Functions and procedures are matched on the unquoted ALIAS form, e.g. CREATE
                // FORCE ALIAS APP.MY_FN or, without schema, CREATE FORCE ALIAS MY_FN.
                String sp1 = String.format("CREATE FORCE ALIAS %s.%s", upperSchemaName, upperObjectName);
                String sp2 = String.format("CREATE FORCE ALIAS %s", upperObjectName);
                try (Statement statement = conn.createStatement()) {
                    try (ResultSet rs = statement.executeQuery(sql)) {
                        while (rs.next()) {
                            String rsSql = rs.getString(1).trim().toUpperCase(Locale.ROOT);
                            if (rsSql.startsWith(sp1) || rsSql.startsWith(sp2)) {
                                ddl = rs.getString(1);
                                break;
                            }
                        }
                    }
                } catch (SQLException sqlEx) {
                    log.error("Failed to get function/procedure DDL via SCRIPT", sqlEx);
                }
            }
            case TRIGGER -> {
                String sql = "SCRIPT";
                // Triggers use the quoted form like views: CREATE FORCE TRIGGER "APP"."TRG_X" or
                // just "TRG_X".
                String sp1 = String.format("CREATE FORCE TRIGGER \"%s\".\"%s\"", upperSchemaName, upperObjectName);
                String sp2 = String.format("CREATE FORCE TRIGGER \"%s\"", upperObjectName);
                try (Statement statement = conn.createStatement()) {
                    try (ResultSet rs = statement.executeQuery(sql)) {
                        while (rs.next()) {
                            String rsSql = rs.getString(1).trim().toUpperCase(Locale.ROOT);
                            if (rsSql.startsWith(sp1) || rsSql.startsWith(sp2)) {
                                ddl = rs.getString(1);
                                break;
                            }
                        }
                    }
                } catch (SQLException sqlEx) {
                    log.error("Failed to get trigger DDL via SCRIPT", sqlEx);
                }
            }
            // Other object types, such as sequences, have no DDL path here and fail right away.
            default -> {
                return ResultGenerator.genFailedResult("UnsupportedObjectType");
            }
        }

        // Reached when a lookup found no matching statement, the SCRIPT query failed, or the table
        // case got no DbTable.
        if (ddl == null) {
            return ResultGenerator.genFailedResult("DDLNotFound");
        }

        return ResultGenerator.genOkResult(ddl);
    }

    /**
     * Runs one SQL statement from the wrapper on the session's connection. A result set is read
     * for one page, with an optional virtual ROWID column and the cursor kept in the session when
     * rows remain. A statement without a result set reports its update count, and an insert with a
     * default table also returns the inserted row through its primary key. The wrapper's
     * auto-commit rule, history saving and the execution-id registration are applied on the way
     * out.
     */
    @Override
    public Result<DbData> execute(String sessionId, SqlWrapper wrapper) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult("ConnectFailed");
        }

        String sql = wrapper.getSql();
        // The SQL text and parameters are logged at info level before execution.
        log.info("SQL for execute: {}", sql.trim());
        log.info("Params: {}", wrapper.getInParams());

        List<Object> inParams = wrapper.getInParams();
        String execId = wrapper.getExecutionId();
        PreparedStatement statement = null;
        long start = System.currentTimeMillis();
        try {
            // Generated keys are requested only for inserts, because the insert branch below reads
            // them to find the inserted row.
            if (wrapper.isInsert()) {
                statement = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            } else {
                statement = conn.prepareStatement(sql);
            }

            for (int i = 0; i < inParams.size(); i++) {
                Object inParam = inParams.get(i);
                // Blob and clob parameters go through processInParam with their index; all other
                // values are bound with setObject at position i + 1.
                if (inParam instanceof BlobClip || inParam instanceof ClobClip) {
                    try {
                        processInParam(wrapper, i, conn, statement, inParam);
                    } catch (IOException e) {
                        // Wrapping the IOException as SQLException sends a parameter read failure
                        // through the same catch as database errors, so the statement is closed
                        // and the state returned.
                        throw new SQLException("Could not read database parameter", e);
                    }
                } else {
                    statement.setObject(i + 1, inParam);
                }
            }

            // The statement is registered under the execution id before it runs; each return path
            // of this method unregisters that id again.
            registerStatement(execId, statement);
            boolean hasResultSet = statement.execute();
            DbData data = new DbData();
            // Records whether the statement produced a result set or an update count, which
            // selects one of the two branches below.
            data.setResultSet(hasResultSet);
            Table defaultTable = wrapper.getDefaultTable();

            if (hasResultSet) {
                ResultSet rs = statement.getResultSet();
                registerResultSet(execId, rs);
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    DbData.Column column = new DbData.Column();
                    column.setTableName(metaData.getTableName(i));
                    column.setName(metaData.getColumnName(i));
                    // Column indexes are zero-based in DbData, while JDBC metadata positions start
                    // at 1.
                    column.setIndex(i - 1);
                    column.setLabel(metaData.getColumnLabel(i));
                    column.setTypeName(metaData.getColumnTypeName(i));
                    column.setType(metaData.getColumnType(i));
                    column.setLength(metaData.getPrecision(i));
                    column.setScale(metaData.getScale(i));

                    data.addColumn(column);
                }

                // The virtual ROWID column is added only for a simple select with a known default
                // table, and only when every column it refers to is already in the result;
                // otherwise its values could not be derived from the row.
                if (wrapper.isSimpleSelect() && defaultTable != null) {
                    String table = defaultTable.getName();
                    // A null schema stays null and is passed through as is to getVirtualRowId.
                    String tableSchemaName = defaultTable.getSchemaName() != null ? defaultTable.getSchemaName() : null;

                    // 获取当前查询结果的列名集合
                    Set<String> existingColumns = data.getColumns().stream()
                            .map(DbData.Column::getName)
                            .collect(Collectors.toCollection(HashSet::new));

                    // 获取虚拟 rowid 列
                    DbData.Column rowidColumn = getVirtualRowId(conn, tableSchemaName, table);

                    // 检查 rowid 列的约束列是否都存在
                    if (rowidColumn != null && existingColumns.containsAll(rowidColumn.getRefColumnNames())) {
                        // The ROWID column is appended after the real columns, so their indexes
                        // are unchanged.
                        data.addColumn(rowidColumn);
                    }
                }

                // Rows are read until the cursor ends, a cancellation is seen, or one page of
                // DbData.SIZE_PER_PAGE rows is full.
                while (rs.next()) {
                    // The cancellation check runs after next() and before the row is read, so the
                    // row just advanced to is not added; the pause flag then keeps the cursor
                    // open.
                    if (isCancelled(execId)) {
                        data.setPause(true);
                        log.info("Execution cancelled, breaking loop for execution ID: {}", execId);
                        break;
                    }

                    DbData.Row row = new DbData.Row();
                    for (int i = 1; i <= columnCount; i++) {
                        // Each cell is converted by the base class's processData, with
                        // processSelfData as the callback that reads the raw value for this row.
                        processData(metaData, i, rs, session, row, (t,c) -> processSelfData(t,c, session, rs, row, metaData));
                    }

                    data.addRow(row);
                    // Breaking at the page limit leaves the cursor on the last row read, not after
                    // it, so isAfterLast is false even when that was the final row; e.g. a result
                    // of exactly one page gets an id, and the next loadMoreData reads no rows and
                    // closes it.
                    if (data.getRows().size() >= DbData.SIZE_PER_PAGE) {
                        break;
                    }
                }

                // When isAfterLast is true, or no row was read and no cancel came (isAfterLast is
                // false on an empty result), the cursor is exhausted, so it is closed with its
                // statement and no result id is handed out. In every other case, including a cancellation,
                // the ResultSet stays open in the session.
                if (rs.isAfterLast() || data.getRows().isEmpty() && !data.isPause()) {
                    statement.close();
                    data.setRsId(null);
                } else {
                    String rsId = UUID.randomUUID().toString();
                    // The result set is stored with its execution id so loadMoreData can register
                    // it again under the same id.
                    session.addResultSet(rsId, rs, execId);
                    data.setRsId(rsId);
                }
            } else {
                // Without a result set the update count is reported and the change is first marked
                // uncommitted; auto-commit below may clear that flag.
                data.setUpdateCount(statement.getUpdateCount());
                data.setUncommitted(true);

                // 针对插入语句尝试获取“物理rowid”
                if (wrapper.isInsert() && defaultTable != null) {
                    // The first generated key of the insert identifies the new row; without a
                    // generated key nothing more is added.
                    ResultSet rs = statement.getGeneratedKeys();
                    if (rs.next()) {
                        // The schema prefix is regularized by the session adapter and ends with a
                        // dot, or is empty when no schema was given, so the table reference reads
                        // either "schema.table" or "table".
                        String defaultSchema = defaultTable.getSchemaName() != null ? getSessionAdapter(sessionId).regularize(defaultTable.getSchemaName(), true) + "." : "";
                        DatabaseMetaData metaData = conn.getMetaData();
                        // The table's primary key is read from JDBC metadata; only its first
                        // column is used, so a composite key is matched on one column alone.
                        ResultSet rs1 = metaData.getPrimaryKeys(null, defaultTable.getSchemaName(), defaultTable.getName());

                        if (rs1.next()) {
                            String column = rs1.getString("COLUMN_NAME");
                            // The inserted row is read back by primary key = generated key, and
                            // FETCH FIRST 1 ROWS ONLY keeps it to at most one row.
                            try (PreparedStatement statement1 = conn.prepareStatement("""
                                SELECT * FROM %s%s WHERE %s = ? FETCH FIRST 1 ROWS ONLY
                                """.formatted(defaultSchema, getSessionAdapter(sessionId).regularize(defaultTable.getName(), true), getSessionAdapter(sessionId).regularize(column, true)))) {
                                // The generated key's first column is bound as the primary-key
                                // value; the lookup assumes the key returned is the primary-key
                                // column's value.
                                statement1.setObject(1, rs.getObject(1));
                                ResultSet rs2 = statement1.executeQuery();
                                ResultSetMetaData metaData2 = rs2.getMetaData();
                                int columnCount = metaData2.getColumnCount();
                                for (int i = 1; i <= columnCount; i++) {
                                    DbData.Column column1 = new DbData.Column();
                                    column1.setTableName(metaData2.getTableName(i));
                                    column1.setName(metaData2.getColumnName(i));
                                    column1.setLabel(metaData2.getColumnLabel(i));
                                    column1.setTypeName(metaData2.getColumnTypeName(i));
                                    column1.setType(metaData2.getColumnType(i));
                                    column1.setLength(metaData2.getPrecision(i));
                                    column1.setScale(metaData2.getScale(i));

                                    data.addColumn(column1);
                                }

                                // A ROWID column is appended whose name is the primary key's
                                // constraint name and whose referenced column is the key column,
                                // so the client can identify the inserted row.
                                DbData.Column column1 = new DbData.Column();
                                column1.setTableName(rs1.getString("TABLE_NAME"));
                                column1.setName(rs1.getString("PK_NAME"));
                                column1.setLabel("ROWID");
                                column1.setType(Types.ROWID);
                                column1.setTypeName("ROWID");
                                column1.getRefColumnNames().add(column);
                                data.addColumn(column1);

                                // 填充数据
                                while (rs2.next()) {
                                    // Every row read back goes through the same processData
                                    // conversion used for query results.
                                    DbData.Row row = new DbData.Row();
                                    for (int i = 1; i <= columnCount; i++) {
                                        processData(metaData2, i, rs2, session, row, (t,c) -> processSelfData(t,c, session, rs2, row, metaData2));
                                    }

                                    data.addRow(row);
                                }
                                rs2.close();
                            }
                        }
                        rs1.close();
                    }
                    rs.close();
                }

                // The update-count statement is closed here because no result set stays open on
                // it.
                statement.close();
            }

            // auto commit
            if (wrapper.isAutoCommit()) {
                // With auto-commit on, the transaction is committed when rows changed or the
                // statement is not DML, e.g. DDL; DML that changed 0 rows is not committed and
                // keeps its uncommitted flag.
                if (data.getUpdateCount() > 0 || !wrapper.isDML()) {
                    conn.commit();
                    data.setUncommitted(false);
                }
            }
            data.setDuration(System.currentTimeMillis() - start);
            if (wrapper.isRemember()) {
                // History is saved only when the wrapper asks for it, keyed by session and the
                // connection's db identifier, with start time and duration.
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, start, data.getDuration());
            }

            // Unregistering here covers all success paths; the open result set, if any, is tracked
            // by the session instead.
            unregisterStatement(execId);
            return ResultGenerator.genOkResult(data);
        } catch (SQLException e) {
            // On a database error the statement is closed first, so no cursor is left behind and
            // no result id is handed out.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    log.error("Failed to close statement", ex);
                }
            }
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage(), e);
            DbData data = new DbData();
            // The SQL state and vendor error code travel back in a DbData attached to the failed
            // Result, beside the message.
            data.setSqlState(e.getSQLState());
            data.setErrorCode(e.getErrorCode());
            unregisterStatement(execId);
            return ResultGenerator.genFailedResult(e.getMessage(), data);
        } catch (IOException e) {
            // Any other IOException raised in the try block ends here; the execution id is
            // unregistered and a translated message is returned.
            log.error("Failed to process input stream", e);
            unregisterStatement(execId);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Callback used by processData to read a raw cell: JSON columns are read as text, every other
     * type with getObject. A read error is logged and no value is added for that cell.
     */
    private void processSelfData(String columnType, Integer column, Session session, ResultSet rs, DbData.Row row, ResultSetMetaData metaData) {
        try {
            // JSON is fetched with getString so the row holds the JSON text rather than a
            // driver-specific object.
            if (columnType.equals("JSON")) {
                row.add(rs.getString(column));
            } else {
                row.add(rs.getObject(column));
            }
        } catch (SQLException e) {
            log.error("Failed to get column value", e);
        }
    }

    /**
     * Runs one prepared statement once per parameter list as a JDBC batch, sums the update counts
     * and applies the same auto-commit rule as execute.
     */
    @Override
    public Result<DbData> executeBatch(String sessionId, SqlWrapper wrapper, List<List<Object>> params) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult("ConnectFailed");
        }

        String sql = wrapper.getSql();
        String execId = wrapper.getExecutionId();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            registerStatement(execId, ps);
            for (List<Object> paramList : params) {
                for (int i = 0; i < paramList.size(); i++) {
                    try {
                        // Unlike execute, every value, not only blobs and clobs, is bound through
                        // processInParam.
                        processInParam(wrapper, i, conn, ps, paramList.get(i));
                    } catch (Exception e) {
                        log.error("Failed to set parameter", e);
                        // A binding failure ends the whole batch at once; try-with-resources
                        // closes the statement and no row of the batch is run.
                        return ResultGenerator.genFailedResult(e.getMessage());
                    }
                }
                ps.addBatch();
            }

            // The per-statement counts are summed: counts [1, 1, 0] give an update count of 2.
            int[] updateCounts = ps.executeBatch();
            DbData data = new DbData();
            int updateCount = 0;
            for (int updateCount1 : updateCounts) {
                updateCount += updateCount1;
            }
            data.setUpdateCount(updateCount);

            // auto commit
            if (wrapper.isAutoCommit()) {
                // Same rule as execute: committed when rows changed or the statement is not DML.
                if (data.getUpdateCount() > 0 || !wrapper.isDML()) {
                    conn.commit();
                    data.setUncommitted(false);
                }
            } else {
                // only if data modified
                if (updateCount > 0) {
                    // Without auto-commit, a batch that changed nothing is not flagged
                    // uncommitted.
                    data.setUncommitted(true);
                }
            }

            unregisterStatement(execId);
            return ResultGenerator.genOkResult(data);
        } catch (SQLException e) {
            log.error("Failed to execute batch SQL", e);
            unregisterStatement(execId);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Reads the next page from a result set kept in the session by execute or an earlier call,
     * using the same paging and cancellation rules; when the cursor ends it is removed from the
     * session and its statement closed.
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

        // An unknown or already closed result id yields InvalidResult.
        ResultSet rs = session.getResultSet(rsId);
        if (rs == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidResult"));
        }

        String execId = session.getExecutionId(rsId);
        // The cursor is registered again under its original execution id, so a cancellation for
        // that id stops this page too.
        registerResultSet(execId, rs);

        try {
            DbData data = new DbData();
            long start = System.currentTimeMillis();
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            // Column metadata is rebuilt on every page so each DbData stands alone for the client.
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

                data.addColumn(column);
            }

            // Same loop as execute: stops at the end, on cancellation, or at DbData.SIZE_PER_PAGE
            // rows.
            while (rs.next()) {
                if (isCancelled(execId)) {
                    data.setPause(true);
                    log.info("Execution cancelled, breaking loop for execution ID: {}", execId);
                    break;
                }

                DbData.Row row = new DbData.Row();
                for (int i = 1; i <= columnCount; i++) {
                    processData(metaData, i, rs, session, row, (t,c) -> processSelfData(t,c, session, rs, row, metaData));
                }

                data.addRow(row);
                if (data.getRows().size() >= DbData.SIZE_PER_PAGE) {
                    break;
                }
            }

            // Once the cursor is exhausted, the ResultSet is removed from the session and closed
            // with its statement. The client gets a null id, so it stops asking for more.
            if (rs.isAfterLast()) {
                data.setRsId(null);
                // Closing the statement also closes the result set it owns, so nothing remains
                // open for this id.
                session.removeResultSet(rsId).getStatement().close();
                unregisterResultSet(execId);
            } else {
                data.setRsId(rsId);
            }

            long end = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", (end - start));
            data.setDuration(end - start);

            // A full page also unregisters the result set; the cursor stays in the session and the
            // next call registers it again.
            if (data.getRows().size() >= DbData.SIZE_PER_PAGE) {
                unregisterResultSet(execId);
            }
            return ResultGenerator.genOkResult(data);
        } catch (SQLException e) {
            log.error("SQL execution failed", e);
            // On failure the result set is unregistered but stays in the session until
            // closeResultSet removes it.
            unregisterResultSet(execId);
            return ResultGenerator.genFailedResult(e.getMessage());
        } catch (IOException e) {
            log.error("Failed to process input stream", e);
            unregisterResultSet(execId);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Hands out the data behind an id stored in the session: a cached stream when there is one,
     * otherwise a fresh binary stream from a stored Blob.
     */
    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String id) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // blob input stream
        InputStream stream = session.getStream(id);
        if (stream == null) {
            // Without a stream, the id is looked up as a Blob; an id that matches neither gives
            // InvalidBlob.
            Blob blob = session.getBlob(id);
            if (blob == null) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidBlob"));
            }

            InputStream blobStream = null;
            try {
                // Each call asks the Blob for a new binary stream, so the caller gets one
                // positioned at its start.
                blobStream = blob.getBinaryStream();
                return ResultGenerator.genOkResult(blobStream);
            } catch (SQLException e) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidBlob"));
            }
        }

        try {
            // The cached stream is reset to its mark before it is handed out, so a second download
            // does not begin where a previous read stopped.
            stream.reset();
        } catch (IOException e) {
            log.error("Failed to reset input stream", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }

        return ResultGenerator.genOkResult(stream);
    }

    /**
     * Commits the pending transaction of the session's connection, which is needed because connect
     * turned auto-commit off.
     */
    @Override
    public Result<Void> commit(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult("SessionInvalid");
        }

        Connection conn = session.getConnection();
        if (conn == null) {
            return ResultGenerator.genFailedResult("ConnectFailed");
        }

        try {
            conn.commit();
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to commit", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Rolls back everything not yet committed on the session's connection, including writes left
     * uncommitted by execute or executeBatch.
     */
    @Override
    public Result<Void> rollback(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult("SessionInvalid");
        }

        Connection conn = session.getConnection();
        if (conn == null) {
            return ResultGenerator.genFailedResult("ConnectFailed");
        }

        try {
            conn.rollback();
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to rollback", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Drops a result set kept in the session and closes its statement; the client calls this when
     * it stops paging early.
     */
    @Override
    public Result<Void> closeResultSet(String sessionId, String resultSetId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult("SessionInvalid");
        }

        ResultSet rs = session.removeResultSet(resultSetId);
        if (rs == null) {
            // An id that is unknown or already removed is treated as closed and still returns OK,
            // so repeated closes are harmless.
            log.info("ResultSet {} not found", resultSetId);
            return ResultGenerator.genOkResult();
        }

        try {
            // Closing the owning statement also closes the result set; a failure is only logged
            // and OK is still returned.
            rs.getStatement().close();
        } catch (SQLException sqlEx) {
            log.error("Failed to close result set", sqlEx);
        }

        return ResultGenerator.genOkResult();
    }

    /**
     * Asks H2 for the plan of the wrapper's SQL by running it prefixed with EXPLAIN, binding the
     * same parameters in order.
     */
    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper wrapper) {
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult("ConnectFailed");
        }

        String sqlText = wrapper.getSql();
        // The statement text is only prefixed, so placeholders keep their positions and bind as
        // they do in execute.
        String fullSql = "EXPLAIN " + sqlText;

        try {
            try (PreparedStatement ps = connection.prepareStatement(fullSql)) {
                List<Object> params = wrapper.getInParams();
                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }

                try (ResultSet rs = ps.executeQuery()) {
                    StringBuilder planText = new StringBuilder();
                    while (rs.next()) {
                        // The first column of each returned row is joined into one text, each row
                        // ending with a newline.
                        planText.append(rs.getString(1)).append("\n");
                    }
                    ExplainData data = new ExplainData();
                    data.setPlainText(planText.toString());

                    return ResultGenerator.genOkResult(data);
                }
            }
        } catch (SQLException sqlEx) {
            log.error("Failed to explain SQL", sqlEx);

            return ResultGenerator.genFailedResult(sqlEx.getMessage());
        }
    }

    /**
     * Lists objects through getObjectList, filtering by the inherited cacheTypes when supportWSL
     * is true and by the adapter's root types otherwise.
     */
    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean supportWSL) {
        return getObjectList(sessionId, schemaName, supportWSL ? cacheTypes : rootTypes);
    }

    /**
     * Returns just the columns of a table or view without the table lookups of getTableAndView; an
     * unknown name gives an OK Result with an empty list rather than a failure.
     */
    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableViewName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult("ConnectFailed");
        }

        List<DbColumn> columns = getColumns(schemaName, tableViewName, conn);
        return ResultGenerator.genOkResult(columns);
    }
}
