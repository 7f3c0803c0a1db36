package com.evdero.web.controller;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oracle Database Worker Implementation
 *
 * <p>Features:
 * <ul>
 *   <li>Identification of PROCEDURE/FUNCTION within packages (based on position=0 return type)</li>
 *   <li>Parallel batch queries (by owner)</li>
 *   <li>VARCHAR2(n CHAR) type handling</li>
 *   <li>DBA_* or ALL_* views chosen per session</li>
 * </ul>
 * Details:
 * <ul>
 *   <li>Package routine type recognition (arguments with position=0 determine FUNCTION)</li>
 *   <li>Routines with null names are filtered out</li>
 *   <li>Thread-safe DBA permission cache (session-level)</li>
 * </ul>
 */
public class OracleWorker extends AbstractWorker {
    // Logger for the Oracle worker
    private static final Logger log = LoggerFactory.getLogger(OracleWorker.class);
    // Excluded system schemas that should be skipped during object scans
    // Standard Oracle system schemas to exclude
    private Set<String> excludedOwners = new HashSet<>(Arrays.asList(
        "SYS", "SYSTEM", "OUTLN", "CTXSYS", "MDSYS", "OLAPSYS", "WMSYS",
        "XDB", "ORDDATA", "ORDSYS", "SI_INFORMTN_SCHEMA", "OJVMSYS"
    ));

    // Object types queried when the full cache types are not requested
    private final List<String> rootTypes;

    // Session-specific DBA permission cache (thread-safe)
    private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();

    /**
     * Rollback current transaction
     */
    @Override
    public Result<Void> rollback(String sessionId) {
        Connection connection;
        if ((connection = this.getConnection(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try {
            connection.rollback();
        } catch (SQLException e) {
            log.error("Failed to rollback", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("RollbackFailed")
                    .formatted(e.getMessage()));
        }
        return ResultGenerator.genOkResult();
    }

    /**
     * Close specified result set
     */
    @Override
    public Result<Void> closeResultSet(String sessionId, String resultSetId) {
        Session session;
        if ((session = sessionMap.get(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        ResultSet resultSet;
        if ((resultSet = session.removeResultSet(resultSetId)) == null) {
            log.info("ResultSet {} not found", resultSetId);
            return ResultGenerator.genOkResult();
        }
        try {
            resultSet.close();
        } catch (SQLException e) {
            log.error("Failed to close result set", e);
        }
        return ResultGenerator.genOkResult();
    }

    /**
     * Generate Oracle execution plan
     */
    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper wrapper) {
        Connection connection;
        if ((connection = getConnection(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        ExplainData data = new ExplainData();
        try {
            Statement statement = connection.createStatement();
            statement.execute("explain plan for " + wrapper.getSql().trim()
                    .replaceAll("[/;]+$", ""));

            // Query detailed plan
            ResultSet rs = statement.executeQuery(
                    "select\n" + //
                            "    depth,\n" + //
                            "    id, operation, options, object_owner, object_name, object_type, optimizer, cost, cardinality, bytes\n" + //
                            "from plan_table\n" + //
                            "order BY id\n");
            while (rs.next()) {
                ExplainData.OraDetail listItem = new ExplainData.OraDetail();
                listItem.setDepth(rs.getInt("depth"));
                listItem.setId(rs.getInt("id"));
                listItem.setOperation(rs.getString("operation"));
                listItem.setOptions(rs.getString("options"));
                listItem.setObjectOwner(rs.getString("object_owner"));
                listItem.setObjectName(rs.getString("object_name"));
                listItem.setObjectType(rs.getString("object_type"));
                listItem.setCost(rs.getInt("cost"));
                listItem.setCardinality(rs.getInt("cardinality"));
                listItem.setBytes(rs.getLong("bytes"));
                data.addOraDetail(listItem);
            }

            // Generate readable execution plan
            ResultSet textRs = statement.executeQuery(
                    "select * from table(dbms_xplan.display())");

            StringBuilder plainData = new StringBuilder();
            while (textRs.next()) {
                plainData.append(textRs.getString(1)).append("\n");
            }
            data.setPlainText(plainData.toString());

            // Cleanup
            statement.execute("delete from plan_table");
            connection.commit();
            return ResultGenerator.genOkResult(data);
        } catch (SQLException e) {
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n",
                    e.getSQLState(), e.getErrorCode(), e.getMessage());
            data.setSqlState(e.getSQLState());
            data.setErrorCode(e.getErrorCode());

            // Extract error position (reflection, the Oracle driver class may be absent)
            Throwable cause = e.getCause();
            try {
                Class<?> oracleExceptionClass = Class.forName("oracle.jdbc.OracleDatabaseException");
                if (oracleExceptionClass.isInstance(cause)) {
                    Method method = oracleExceptionClass.getMethod("getErrorPosition");
                    data.setErrorPosition((int) method.invoke(cause));
                }
            } catch (Exception ex) {
                log.error("Failed to get error position", ex);
            }
            return ResultGenerator.genFailedResult(e.getMessage(), data);
        }
    }

    /**
     * Compile database object
     */
    @Override
    public Result<Void> compile(String sessionId, DbObject object) {
        Connection conn;
        if ((conn = getConnection(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        boolean isDba = dbaRoleMap.containsKey(sessionId) && dbaRoleMap.get(sessionId);
        String schema = object.getSchemaName();
        String name = object.getObjectName();
        String sql;

        // Build compile SQL based on object type
        {
            sql = switch (object.getObjectType()) {
                case MATERIALIZED_VIEW -> "alter materialized view %s.%s compile";
                case VIEW -> "alter view %s.%s compile";
                case FUNCTION -> "alter function %s.%s compile";
                case PROCEDURE -> "alter procedure %s.%s compile";
                case TRIGGER -> "alter trigger %s.%s compile";
                case PACKAGE -> "alter package %s.%s compile package; alter package %s.%s compile body";
                default -> null;
            };
        }
        if (sql == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidObjectType")
                    .formatted(object.getObjectType().name()));
        } else {
            sql = sql.formatted(schema, name, schema, name);
        }

        try {
            Statement statement = conn.createStatement();
            // A package is compiled with two statements (specification, then body), run one by one
            for (String part : sql.split(";")) {
                statement.execute(part.trim());
            }
            // Check compilation errors
            List<String> results;
            if (!(results = DbUtil.queryForList(conn,
                    "select text from %s where owner = '%s' and name = '%s' order by sequence".formatted(
                            isDba ? "dba_errors" : "all_errors", escapeLiteral(schema), escapeLiteral(name)),
                    rs -> {
                        try {
                            return rs.getString("text");
                        } catch (SQLException e) {
                            log.error("Failed to get error text", e);
                            return null;
                        }
                    }
            )).isEmpty()) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("CompileFailed")
                        .formatted(String.join("\n", results)));
            }
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to compile object", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("CompileFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Fast object retrieval (parallel batch processing by owner)
     */
    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String owner, boolean cacheTypes) {
        Connection conn;
        if ((conn = getConnection(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // Get schema list
        List<String> owners;
        {
            if (StringUtils.isNotBlank(owner)) {
                owners = List.of(owner);
            } else {
                boolean isDba = dbaRoleMap.containsKey(sessionId) && dbaRoleMap.get(sessionId);
                owners = DbUtil.queryForList(conn,
                        "SELECT username AS owner FROM %s ORDER BY username".formatted(isDba ? "dba_users" : "all_users"),
                        rs -> {
                            try {
                                return rs.getString("owner");
                            } catch (SQLException e) {
                                log.error("Failed to get owner", e);
                                return null;
                            }
                        }
                );
                log.info("Found {} owners to query", owners.size());
                owners.removeAll(excludedOwners);
            }
        }

        List<List<String>> batches = splitIntoBatches(owners, 20);

        List<CompletableFuture<List<DbObject>>> futures = new ArrayList<>();
        List<String> types = cacheTypes ? this.cacheTypes : this.rootTypes;
        for (List<String> batch : batches) {
            CompletableFuture<List<DbObject>> future = CompletableFuture.supplyAsync(() ->
                    queryObjectsBatch(conn, batch, types, dbaRoleMap.containsKey(sessionId)), ThreadPoolUtil.EXECUTOR);
            futures.add(future);
        }
        CompletableFuture<List<DbObject>> future = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> futures.stream()
                .map(CompletableFuture::join)
                .flatMap(List::stream)
                .collect(Collectors.toList()));

        List<DbObject> results;
        try {
            results = future.get();
        } catch (InterruptedException | ExecutionException e) {
            log.error("Failed to get all query results", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("QueryObjectsFailed")
                    .formatted(e.getMessage()));
        }
        return ResultGenerator.genOkResult(results);
    }

    /**
     * Batch query object metadata (union approach supporting multiple object types)
     */
    private List<DbObject> queryObjectsBatch(
            Connection connection,
            List<String> owners,
            List<String> objectTypes,
            boolean isDba) {

        List<DbObject> objects = new ArrayList<>();
        // Build the object type part of IN clause using the passed in types
        String typesInClause = objectTypes.stream()
                .map(type -> "'" + type + "'")
                .collect(Collectors.joining(", "));
        String sql = "with target_comments as (\n" +
                "    select table_name, comments\n" +
                "    from %s\n" +
                "    where owner = ?\n" +
                ")\n" +
                "select\n" +
                "    t.object_name, t.object_id, t.object_type, t.owner,\n" +
                "    decode(t.status, 'VALID', 'Y', 'N') as STATUS,\n" +
                "    c.comments\n" +
                "from %s t\n" +
                "    left join target_comments c on t.object_name = c.table_name\n" +
                "where t.owner = ?\n" +
                "AND t.object_type IN (%s) and t.object_type != 'INDEX'\n";
        sql = sql.formatted(isDba ? "dba_tab_comments" : "all_tab_comments",
                isDba ? "dba_objects" : "all_objects", typesInClause);

        // Count how many ? placeholders we have in this batch
        // Base query has 2 placeholders (owner in target_comments and main query)
        int placeholderCount = 2;

        // Add UNION SELECT for DATABASE LINK if requested
        if (objectTypes.contains("DATABASE LINK")) {
            sql += ("union all\n" +
                    "select\n" +
                    "    t.db_link as object_name, rownum as object_id, 'DATABASE LINK' as object_type, t.owner,\n" +
                    "    'Y' as STATUS,\n" +
                    "    t.host as comments\n" +
                    "from %s t\n" +
                    "where t.owner = ?\n").formatted(isDba ? "dba_db_links" : "all_db_links");
            placeholderCount++;
        }

        // Add UNION SELECT for DBMS JOB if requested
        if (objectTypes.contains("DBMS_JOB")) {
            sql += ("union all\n" +
                    "select\n" +
                    "    to_char(t.job) as object_name, t.job as object_id, 'DBMS JOB' as object_type, t.schema_user as owner,\n" +
                    "    decode(t.broken, 'Y', 'N', 'Y') as STATUS,\n" +
                    "    substr(t.what, 1, 20) as comments\n" +
                    "from %s t\n" +
                    "where t.schema_user = ?\n").formatted(isDba ? "dba_jobs" : "all_jobs");
            placeholderCount++;
        }

        // Add UNION SELECT for CONSTRAINT if requested
        if (objectTypes.contains("CONSTRAINT")) {
            sql += ("union all\n" +
                    "select\n" +
                    "    t.constraint_name as object_name, rownum as object_id, 'CONSTRAINT' as object_type, t.owner,\n" +
                    "    decode(t.status, 'ENABLED', 'Y', 'N') as STATUS,\n" +
                    "    t.table_name as comments\n" +
                    "from %s t\n" +
                    "where t.owner = ?\n").formatted(isDba ? "dba_constraints" : "all_constraints");
            placeholderCount++;
        }

        // Add UNION SELECT for INDEX if requested
        if (objectTypes.contains("INDEX")) {
            sql += ("union all\n" +
                    "select\n" +
                    "    t.index_name as object_name, rownum as object_id, 'INDEX' as object_type, t.owner,\n" +
                    "    decode(t.status, 'VALID', 'Y', 'N') as STATUS,\n" +
                    "    t.table_name as comments\n" +
                    "from %s t\n" +
                    "where t.owner = ?\n").formatted(isDba ? "dba_indexes" : "all_indexes");
            placeholderCount++;
        }

        // Process each owner separately since each requires its own parameters
        for (String owner : owners) {
            List<Object> params = new ArrayList<>();
            // Add owner repeatedly for each placeholder
            for (int i = 0; i < placeholderCount; i++) {
                params.add(owner);
            }

            // Execute with this owner's specific parameters
            List<DbObject> rows = DbUtil.queryForList(connection, sql, params, 60,
                    rs -> {
                        try {
                            DbObject obj = new DbObject();
                            obj.setObjectId(rs.getInt("object_id"));
                            obj.setObjectName(rs.getString("object_name"));
                            obj.setSchemaName(rs.getString("owner"));
                            String type = rs.getString("object_type");
                            obj.setObjectType(ObjectType.valueOf(type.replace(" ", "_")));
                            obj.setStatus("Y".equals(rs.getString("STATUS")));
                            obj.setComment(rs.getString("comments"));
                            return obj;
                        } catch (SQLException e) {
                            log.error("Failed to get object", e);
                            return null;
                        }
                    }
            );
            objects.addAll(rows);
        }

        return objects;
    }

    /**
     * Escapes a value for use inside a single-quoted Oracle string literal
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Batch split helper
     */
    private <T> List<List<T>> splitIntoBatches(List<T> list, int batchSize) {
        List<List<T>> batches = new ArrayList<>();
        for (int i = 0; i < list.size(); i += batchSize) {
            int end = Math.min(i + batchSize, list.size());
            batches.add(list.subList(i, end));
        }
        return batches;
    }

    /**
     * Fast column information retrieval
     */
    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schema, String tableName) {
        Connection connection;
        if ((connection = getConnection(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        boolean isDba = dbaRoleMap.containsKey(sessionId) && dbaRoleMap.get(sessionId);

        // Base SQL using string concatenation
        String baseSql =
                "select\n" +
                        "    cols.column_name, cols.data_type,\n" +
                        "    case cols.char_used when 'C' then cols.char_length else cols.data_length end as data_length,\n" +
                        "    cols.data_precision, cols.data_scale,\n" +
                        "    cols.nullable, cols.char_used, cols.char_length,\n" +
                        "    cols.data_default,\n" +
                        "    cols.column_id, comm.comments\n" +
                        "from %s cols\n" +
                        "    left join %s comm on cols.owner = comm.owner\n" +
                        "        and cols.table_name = comm.table_name\n" +
                        "        and cols.column_name = comm.column_name\n" +
                        "where 1 = 1\n" +
                        "    and cols.table_name = '%s'\n" +
                        "    and cols.hidden_column = 'NO'\n";

        baseSql = baseSql.formatted(isDba ? "dba_tab_cols" : "all_tab_cols",
                isDba ? "dba_col_comments" : "all_col_comments", escapeLiteral(tableName));

        String sql;

        // Build the final SQL based on schema parameter
        if (schema.isBlank()) {
            Session session = sessionMap.get(sessionId);
            // When schema is blank, append condition with sys and dbUser
            sql = baseSql + "\n    and cols.owner in ('SYS', '%s')".formatted(
                    escapeLiteral(session.getDbCfg().getDbUser().toUpperCase(Locale.ROOT)));
        } else {
            // When schema is specified, append equality condition
            sql = baseSql + "\n    and cols.owner = '%s'".formatted(escapeLiteral(schema));
        }
        sql += "\norder by cols.column_id";

        List<DbColumn> columns;
        return ResultGenerator.genOkResult(columns = DbUtil.queryForList(connection, sql,
                rs -> {
                    try {
                        DbColumn col = new DbColumn();
                        col.setValue(rs.getString("data_default"));
                        col.setObjectId(rs.getInt("column_id"));
                        col.setName(rs.getString("column_name"));
                        col.setNullable("Y".equals(rs.getString("nullable")));
                        String typeName = rs.getString("data_type");
                        col.setTypeName(typeName);

                        // Handle number types
                        if (typeName.equals("NUMBER")) {
                            int precision = rs.getInt("data_precision");
                            if (!rs.wasNull()) {
                                col.setTypeName(typeName + "(" + precision + ")");
                            }
                            int scale = rs.getInt("data_scale");
                            if (!rs.wasNull() && scale > 0) {
                                col.setTypeName(typeName + "(" + precision + ", " + scale + ")");
                            }
                            col.setLength(precision);
                            col.setScale(scale);
                        }
                        // Types other than date, interval, LOB, LONG, ROWID and BFILE types carry a length
                        else if (!typeName.contains("DATE") &&
                                !typeName.contains("TIMESTAMP") &&
                                !typeName.contains("INTERVAL") &&
                                !typeName.contains("CLOB") &&
                                !typeName.contains("BLOB") &&
                                !typeName.contains("LONG") &&
                                !typeName.contains("ROWID") &&
                                !typeName.contains("UROWID") &&
                                !typeName.contains("NCLOB") &&
                                !typeName.contains("BFILE")) {
                            col.setLength(rs.getInt("data_length"));
                            // VARCHAR2(n CHAR)/CHAR(n CHAR) character unit handling
                            if ("C".equals(rs.getString("char_used")) &&
                                    (typeName.equals("VARCHAR2") || typeName.equals("CHAR"))) {
                                col.setLength(rs.getInt("char_length"));
                                col.setTypeName(typeName + "(" + col.getLength() + " CHAR)");
                            } else {
                                col.setTypeName(typeName + "(" + col.getLength() + ")");
                            }
                        }
                        col.setComment(rs.getString("comments"));

                        return col;
                    } catch (SQLException e) {
                        log.error("Failed to get column", e);
                        return null;
                    }
                }
        ));
    }

    /**
     * Package parsing: determine PROCEDURE/FUNCTION types
     */
    @Override
    public Result<DbPackage> getPackage(String sessionId, String owner, String packageName) {
        Connection connection;
        if ((connection = getConnection(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        boolean isDba = dbaRoleMap.containsKey(sessionId) && dbaRoleMap.get(sessionId);

        // 1. Get package metadata
        DbPackage dp;
        {
            String sql =
                    "select\n" +
                            "    object_id, object_name, owner, status\n" +
                            "from %s\n" +
                            "where owner = '%s' and object_name = '%s' and object_type = 'PACKAGE'\n";
            dp = DbUtil.queryForObject(connection,
                    sql.formatted(isDba ? "dba_objects" : "all_objects", escapeLiteral(owner), escapeLiteral(packageName)),
                    rs -> {
                        DbPackage meta = new DbPackage();
                        meta.setSchemaName(owner);
                        meta.setObjectName(packageName);
                        try {
                            meta.setObjectId(rs.getInt("object_id"));
                            meta.setStatus("VALID".equals(rs.getString("status")));
                        } catch (SQLException e) {
                            log.error("Failed to get package metadata", e);
                        }
                        return meta;
                    }
            );
        }

        // 2. Determine whether each routine is a PROCEDURE or a FUNCTION
        List<DbPackage.DbRoutine> routines;
        if (!(routines = DbUtil.queryForList(connection,
                ("SELECT p.object_name, p.procedure_name,\n" +
                        "      CASE\n" +
                        "        WHEN p.procedure_name IS NULL\n" +
                        "        THEN (SELECT MAX(o.object_type)\n" +
                        "              FROM   %s o\n" +
                        "              WHERE  o.owner = p.owner\n" +
                        "                AND  o.object_name = p.object_name\n" +
                        "                AND  o.object_type IN ('FUNCTION','PROCEDURE'))\n" +
                        "        WHEN EXISTS (\n" +
                        "          SELECT 1\n" +
                        "          FROM   %s a\n" +
                        "          WHERE  a.owner        = p.owner\n" +
                        "            AND  a.package_name = p.object_name\n" +
                        "            AND  a.object_name  = p.procedure_name\n" +
                        "            AND  a.position     = 0\n" +
                        "        )\n" +
                        "        THEN 'FUNCTION'\n" +
                        "        ELSE 'PROCEDURE'\n" +
                        "      END AS OBJECT_TYPE\n" +
                        "FROM %s p\n" +
                        "WHERE p.owner = '%s'\n" +
                        "  AND p.object_name = '%s'\n" +
                        "ORDER BY p.procedure_name\n").formatted(
                        isDba ? "dba_objects" : "all_objects",
                        isDba ? "dba_arguments" : "all_arguments",
                        isDba ? "dba_procedures" : "all_procedures",
                        escapeLiteral(owner),
                        escapeLiteral(packageName)
                ),
                rs -> {
                    try {
                        String procedureName = rs.getString("procedure_name");
                        // Filter null names (NULL indicates package itself, should not be included as routine)
                        if (procedureName == null || procedureName.isBlank()) {
                            return null;
                        }
                        String objectType = rs.getString("object_type");

                        DbPackage.DbRoutine routine;
                        if ("PROCEDURE".equals(objectType)) {
                            routine = new DbPackage.DbRoutine(ObjectType.PROCEDURE);
                        } else if ("FUNCTION".equals(objectType)) {
                            routine = new DbPackage.DbRoutine(ObjectType.FUNCTION);
                        } else {
                            return null;
                        }
                        routine.setSchemaName(owner);
                        routine.setObjectName(procedureName);
                        return routine;
                    } catch (SQLException e) {
                        log.error("Failed to get procedure", e);
                        return null;
                    }
                }
        ).stream().filter(Objects::nonNull).collect(Collectors.toList())).isEmpty()) {
            // 3. Query and group parameters
            List<Map<String, Object>> argList;
            Map<String, List<DbPackage.DbRoutine.DbArgument>> argumentGroup;
            {
                String argSql =
                        "select\n" +
                                "    object_name, argument_name, data_type, in_out, position, sequence\n" +
                                "from %s\n" +
                                "where owner = '%s' and package_name = '%s'\n" +
                                "order by object_name, sequence\n";

                argList = DbUtil.queryForList(connection,
                        argSql.formatted(isDba ? "dba_arguments" : "all_arguments", escapeLiteral(owner), escapeLiteral(packageName)),
                        rs -> {
                            try {
                                Map<String, Object> row = new HashMap<>();
                                row.put("object_name", rs.getString("object_name"));
                                row.put("argument_name", rs.getString("argument_name"));
                                row.put("data_type", rs.getString("data_type"));
                                row.put("in_out", rs.getString("in_out"));
                                row.put("position", rs.getInt("position"));
                                row.put("sequence", rs.getInt("sequence"));
                                return row;
                            } catch (SQLException e) {
                                log.error("Failed to get argument", e);
                                return null;
                            }
                        }
                ).stream().filter(Objects::nonNull).collect(Collectors.toList());

                // 4. Group parameters by routine name
                argumentGroup = argList.stream()
                        .collect(Collectors.groupingBy(
                                row -> (String) row.get("object_name"),
                                Collectors.mapping(
                                        row -> {
                                            DbPackage.DbRoutine.DbArgument arg = new DbPackage.DbRoutine.DbArgument();
                                            arg.setArgumentName((String) row.get("argument_name"));
                                            arg.setDataType((String) row.get("data_type"));
                                            arg.setInOut((String) row.get("in_out"));
                                            arg.setPosition((int) row.get("position"));
                                            arg.setSequence((int) row.get("sequence"));
                                            return arg;
                                        },
                                        Collectors.toList()
                                )
                        ));
            }
            // 5. Associate parameters to routines
            for (DbPackage.DbRoutine routine : routines) {
                List<DbPackage.DbRoutine.DbArgument> arguments = argumentGroup.get(routine.getObjectName());
                if (arguments != null) {
                    routine.setArguments(arguments);
                } else {
                    routine.setArguments(new ArrayList<>());
                }
            }
        }

        dp.setRoutines(routines);
        return ResultGenerator.genOkResult(dp);
    }
}
