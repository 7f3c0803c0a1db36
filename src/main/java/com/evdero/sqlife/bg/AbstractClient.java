/*
 * Declares what a database client must offer, in two groups. The first manages saved connection
 * settings, SQL history, shared links, import mappings and frequent columns. The second runs a
 * live session: connect, browse schemas and objects, execute SQL, page or stream results, commit
 * or roll back, and disconnect. Session work goes connect or reconnect first, then calls keyed by
 * the returned session ID, then disconnect. Every method without MCP annotations has a default
 * body, and every annotated method except stop is abstract. In the annotation examples, an argN
 * key matches the parameter at zero-based position N.
 */
package com.evdero.sqlife.bg;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.DbTablespace;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ImportMapping;
import com.evdero.common.dto.IssueTicket;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.PageInfo;
import com.evdero.common.dto.SharedLink;
import com.evdero.common.dto.SqlHistory;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.dto.oracle.DbType;
import com.evdero.common.dto.oracle.JobLog;
import com.evdero.common.dto.oracle.Scheduler;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.utils.McpParam;
import com.evdero.common.utils.McpResult;
import com.evdero.common.utils.McpTool;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * An implementing class must supply each abstract method but may leave any default method alone. A
 * caller of a default stub that was not overridden gets a thrown UnsupportedOperationException,
 * not a failed Result, so code that wants a graceful fallback has to catch it.
 */
public interface AbstractClient {
    default Result<Void> saveIssueTicket(IssueTicket issueTicket) {
        // The exception message comes from ResourceBundleHolder.tr for the key
        // OperationNotSupported, so its text follows whatever bundle that holder resolves; every
        // stub below uses the same key and differs only in the method it sits in.
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default Result<List<IssueTicket>> getIssueTickets() {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Takes two separate ids, one for notifications and one for forms; the stub ignores both and
     * throws.
     */
    default Result<Void> markIssueTicketRead(long lastNotificationId, long lastFormId) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Unlike the other configuration mutators here, which return Result<Void>, this one returns a
     * String payload; the stub throws before producing any value.
     */
    default Result<String> saveDbCfg(DbCfg dbCfg) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Abstract, so every client must be able to list saved configurations. The maskPwd flag is the
     * only input, and per its parameter text true asks for masked passwords. The result text also
     * tells MCP callers to mask any password they show.
     */
    @McpTool(description = """
Get all saved database connection configurations
""", example = "{\"arg0\": true}")
    @McpResult(description = """
Returns list of DbCfg with id, name, dbType, dbHost, dbPort, dbSid, dbUser, lastSchema
you can use password, but do not show password to user, use masking instead.
""", example = "{\"code\": 200, \"data\": [{\"id\": \"abc\", \"name\": \"MyDB\", \"dbType\": \"01\", \"dbHost\": \"localhost\", \"dbPort\": 1521, \"dbSid\": \"ORCL\"}]}")
    Result<List<DbCfg>> getAllDbCfg(@McpParam(description = "Set true to get masked password", example = "true") boolean maskPwd);

    /**
     * Identifies the configuration only by its id string, the same id field shown in getAllDbCfg's
     * example result.
     */
    default Result<Void> deleteDbCfg(String dbCfgId) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Takes a whole DbCfg rather than an id, so a caller can pass settings that have not been
     * stored.
     */
    default Result<Void> testDbCfg(DbCfg dbCfg) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default Result<Void> updateDbCatalog(DbCfg newCfg) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Renames by old and new name strings alone; no configuration id appears in this signature.
     */
    default Result<Void> updateCatalogName(String oldName, String newName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Takes the full list in one call, with the same element type that getAllDbCfg returns, so a
     * list read there has the right shape to pass back here.
     */
    default Result<Void> restoreAllCfg(List<DbCfg> dbCfgList) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Paged by pageNo and pageSize and filtered by keyword, schema name and database identifier.
     * getConnectionSqlHistory forwards into this method, so overriding this one also makes that
     * one work.
     */
    default Result<PageInfo<SqlHistory>> getSqlHistory(String keyword, String schemaName, String dbIdentifier, int pageNo, int pageSize) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Derives dbIdentifier from the DbCfg and passes the other arguments through unchanged; a null
     * dbCfg becomes a null identifier instead of a NullPointerException here. Example: dbCfg null,
     * keyword "emp", schemaName "SCOTT", pageNo 1, pageSize 20 becomes getSqlHistory("emp",
     * "SCOTT", null, 1, 20). If getSqlHistory is not overridden, the exception comes from that
     * call.
     */
    default Result<PageInfo<SqlHistory>> getConnectionSqlHistory(DbCfg dbCfg, String keyword, String schemaName, int pageNo, int pageSize) {
        return getSqlHistory(keyword, schemaName, dbCfg == null ? null : dbCfg.getDbIdentifier(), pageNo, pageSize);
    }

    /**
     * Returns a map from String keys to Timestamps for one object, scoped by configuration and
     * schema; addLastExportTime is the matching writer.
     */
    default Result<Map<String, Timestamp>> getLastExportTime(DbCfg dbCfg, String objectName, String schemaName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Returns void, so an implementation can report failure only by throwing; the default stub
     * already throws UnsupportedOperationException.
     */
    default void addLastExportTime(DbCfg dbCfg, DbObject object, String format) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Takes a single count as its only input, while deleteSqlHistory below removes entries chosen
     * by id.
     */
    default Result<Void> cleanupSqlHistory(int maxHistoryCnt) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * The keyword and schemaName parameters mirror the filters of getSqlHistory, alongside the
     * explicit idList.
     */
    default Result<Void> deleteSqlHistory(String keyword, String schemaName, List<String> idList) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default Result<Integer> getValidShareCnt() {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Shares its keyword, schema, identifier and validOnly filters with deleteShareHistory, which
     * swaps the paging arguments for a list of paths.
     */
    default Result<PageInfo<SharedLink>> getShareHistory(String keyword, String schemaName, String dbIdentifier, boolean validOnly, int pageNo, int pageSize) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default Result<Void> deleteShareHistory(String keyword, String schemaName, String dbIdentifier, boolean validOnly, List<String> path) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default Result<Void> addSharedLink(SharedLink sharedLink) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Addresses a link by its path string, the same kind of value deleteShareHistory takes in its
     * list.
     */
    default Result<Void> invalidateSharedLink(String path) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default Result<SharedLink> getSharedLinkByPath(String password) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Abstract; takes five filters plus paging. Per its parameter text the run date arrives as a
     * String in yyyy-MM-dd form, so parsing it, and handling a null or blank filter, rests with
     * the implementation.
     */
    @McpTool(description = "Get Oracle DB Scheduler job logs with filtering and pagination", example = "{\"arg0\": \"abc123\", \"arg1\": \"2024-01-01\", \"arg2\": \"SCOTT\", \"arg3\": \"EMP\", \"arg4\": \"SUCCEEDED\", \"arg5\": 1, \"arg6\": 10}")
    @McpResult(description = "Returns paginated job logs with jobName, schemaName, status, startTime, endTime", example = "{\"code\": 200, \"data\": {\"total\": 2, \"page\": 1, \"size\": 10, \"records\": [{\"jobName\": \"EMP_JOB\", \"schemaName\": \"SCOTT\", \"status\": \"SUCCEEDED\", \"startTime\": \"2024-01-01T10:00:00\", \"endTime\": \"2024-01-01T10:05:00\"}]}}")
    Result<PageInfo<JobLog>> getJobLog(@McpParam(description = "Session ID") String sessionId,
                                       @McpParam(description = "Filter by job run date (yyyy-MM-dd)", example = "\"2024-01-01\"") String jobRunDateStr,
                                       @McpParam(description = "Filter by schema name", example = "\"SCOTT\"") String schemaName,
                                       @McpParam(description = "Filter by job name or other info", example = "\"EMP\"") String filter,
                                       @McpParam(description = "Filter by job run status: SUCCEEDED, FAILED, RUNNING", example = "\"SUCCEEDED\"") String status,
                                       @McpParam(description = "Page number for pagination", example = "1") int pageNo,
                                       @McpParam(description = "Page size for pagination", example = "10") int pageSize);

    /**
     * Takes only the session ID, so the database it reaches is the one opened by connect or
     * reconnect for that session.
     */
    @McpTool(description = "Get the scheduler instance for managing scheduled jobs in the database session")
    @McpResult(description = "Returns Scheduler instance with methods to list, create, update, delete jobs", example = "{\"code\": 200, \"data\": {\"schedulerInfo\": \"Oracle DB Scheduler\", \"version\": \"1.0\"}}")
    Result<Scheduler> getScheduler(@McpParam(description = "Session ID") String sessionId);

    /**
     * Stores a mapping given as a JSON string under a name; getImportMappingByName and
     * deleteImportMapping address it by that same name.
     */
    default Result<Void> saveImportMapping(String importMappingName, String jsonMappings) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default Result<List<ImportMapping>> getAllImportMappings() {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default Result<ImportMapping> getImportMappingByName(String name) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default Result<Void> deleteImportMapping(String name) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Returns a map from String to Integer for one object, keyed by dbIdentifier, schema and
     * object name; saveFreqColumn records one column under the same three keys.
     */
    default Result<Map<String, Integer>> getFreqColumns(String dbIdentifier, String schemaName, String objectName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default Result<Void> saveFreqColumn(String dbIdentifier, String schemaName, String objectName, String columnName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Abstract entry point for a session: the session ID string it returns is the first argument
     * of most session methods below. Its MCP description marks it as internal and directs MCP
     * callers to another tool that works from saved configuration ids.
     */
    @McpTool(description = """
Internal connection operation. MCP clients must use
connect_saved_database with an id from list_connection_parameters instead.
""", example = """
{
    "arg0": {
        "dbType": "01",
        "dbHost": "localhost",
        "dbPort": 1521,
        "dbSid": "ORCL",
        "dbUser": "scott"
    }
}""")
    @McpResult(description = "Returns session ID string on success", example = "\"abc123def456\"")
    Result<String> connect(@McpParam(description = "Database configuration with dbType, dbHost, dbPort, dbSid, dbUser, dbPwd", example = "{\"dbType\": \"01\", \"dbHost\": \"localhost\", \"dbPort\": 1521, \"dbSid\": \"ORCL\", \"dbUser\": \"scott\"}") DbCfg cfg);

    /**
     * Takes both the configuration and the current session ID and returns a session ID, described
     * as a new one. Later calls should use the returned value, not the one passed in.
     */
    @McpTool(description = "Reconnect to database with a new session", example = "{\"arg1\": \"old-session-id\"}")
    @McpResult(description = "Returns new session ID string", example = "\"new-session-id\"")
    Result<String> reconnect(@McpParam(description = "Database configuration") DbCfg cfg,
                             @McpParam(description = "Session ID to reconnect", example = "\"sabc123\"") String sessionId);

    /**
     * Pairs with isAutoCommit below; an implementation that overrides this but not isAutoCommit
     * still reports false.
     */
    @McpTool(description = "Set auto-commit mode for the session")
    @McpResult(description = "Returns code 200 on success", example = "{\"code\": 200}")
    Result<Void> setAutoCommit(@McpParam(description = "Session ID from connect()", example = "\"abc123\"") String sessionId,
                               @McpParam(description = "true to auto-commit each statement", example = "true") boolean autoCommit);

    /**
     * Ignores sessionId and always returns false unless overridden, so it does not reflect
     * setAutoCommit. Code that decides from this value whether to call commit would treat every
     * such session as manual-commit.
     */
    default boolean isAutoCommit(String sessionId) {
        return false;
    }

    /**
     * The example sets arg2, the third parameter isFavorite, to true; the session and schema come
     * first.
     */
    @McpTool(description = "Mark a schema as favorite for quick access", example = "{\"arg2\": true}")
    @McpResult(description = "Returns code 200 on success", example = "{\"code\": 200}")
    Result<Void> updateSchema(@McpParam(description = "Session ID") String sessionId,
                              @McpParam(description = "Schema name", example = "\"SCOTT\"") String schemaName,
                              @McpParam(description = "Mark as favorite") boolean isFavorite);

    @McpTool(description = "Set the default schema for the session")
    @McpResult(description = "Returns code 200 on success", example = "{\"code\": 200}")
    Result<Void> setDefaultSchema(@McpParam(description = "Session ID") String sessionId,
                                  @McpParam(description = "Schema name", example = "\"SCOTT\"") String schemaName);

    /**
     * Ends the session. Per the parameter text, the rollback flag chooses whether pending work is
     * rolled back first, and lastSchema is passed on to be remembered. That matches the lastSchema
     * field listed in getAllDbCfg's result text.
     */
    @McpTool(description = "Disconnect from database")
    @McpResult(description = "Returns code 200 on success", example = "{\"code\": 200}")
    Result<Void> disconnect(@McpParam(description = "Session ID") String sessionId,
                           @McpParam(description = "Rollback before disconnect") boolean rollback,
                           @McpParam(description = "Last schema to remember") String lastSchema);

    @McpTool(description = "List all schemas in the database")
    @McpResult(description = "Returns list of DBSchema with name, isDefault, isFavorite", example = "{\"code\": 200, \"data\": [{\"name\": \"SCOTT\", \"isDefault\": true, \"isFavorite\": false}]}")
    Result<List<DBSchema>> getSchemaList(@McpParam(description = "Session ID") String sessionId);

    /**
     * Filters by a list of ObjectType values; the example puts that list at arg2, the third
     * parameter.
     */
    @McpTool(description = "List database objects (tables, views, procedures, etc.) in a schema", example = "{\"arg2\": [\"TABLE\", \"VIEW\"]}")
    @McpResult(description = "Returns list of DbObject with name, type, lastModified", example = "{\"code\": 200, \"data\": [{\"name\": \"EMP\", \"type\": \"TABLE\", \"lastModified\": \"2024-01-01\"}]}")
    Result<List<DbObject>> getObjectList(@McpParam(description = "Session ID") String sessionId,
                                         @McpParam(description = "Schema name", example = "\"SCOTT\"") String schemaName,
                                         @McpParam(description = "Object types to filter: TABLE, VIEW, PROCEDURE, FUNCTION, PACKAGE, TRIGGER, TYPE, SEQUENCE", example = "[\"TABLE\", \"VIEW\"]") List<ObjectType> objectTypeList);

    /**
     * Returns the fuller DbTable type with row counts and column info, whereas
     * getExportableObjects and getObjectsFast return plain DbObject entries.
     */
    @McpTool(description = "List all tables in a schema")
    @McpResult(description = "Returns list of DbTable with name, type, rowCount, columns info", example = "{\"code\": 200, \"data\": [{\"name\": \"EMP\", \"type\": \"TABLE\", \"rowCount\": 14}]}")
    Result<List<DbTable>> getTables(@McpParam(description = "Session ID") String sessionId,
                                    @McpParam(description = "Schema name", example = "\"SCOTT\"") String schemaName);

    @McpTool(description = "List objects that can be exported (tables, views with data)")
    @McpResult(description = "Returns list of DbObject with name, type, rowCount", example = "{\"code\": 200, \"data\": [{\"name\": \"EMP\", \"type\": \"TABLE\", \"rowCount\": 14}]}")
    Result<List<DbObject>> getExportableObjects(@McpParam(description = "Session ID") String sessionId,
                                                @McpParam(description = "Schema name", example = "\"SCOTT\"") String schemaName);

    /**
     * The result is typed as a wildcard over DbTableOrView, so callers can read it only as that
     * common supertype. They must check the runtime type to reach table-only members such as
     * indexes.
     */
    @McpTool(description = "Get table or view details (columns, types, constraints)")
    @McpResult(description = "Returns DbTable with columns[], primaryKey, foreignKeys, indexes", example = "{\"code\": 200, \"data\": {\"name\": \"EMP\", \"columns\": [{\"name\": \"EMPNO\", \"type\": \"NUMBER\", \"nullable\": false}], \"primaryKey\": \"EMPNO\"}}")
    Result<? extends DbTableOrView> getTableAndView(@McpParam(description = "Session ID") String sessionId,
                                                    @McpParam(description = "Schema name", example = "\"SCOTT\"") String schemaName,
                                                    @McpParam(description = "Table or view name", example = "\"EMP\"") String objectName);

    /**
     * Looked up by schema and index name alone, with no table argument, and returned as the nested
     * DbTable.Index type; getConstraint below follows the same pattern with DbTable.Constraint.
     */
    @McpTool(description = "Get index definition")
    @McpResult(description = "Returns DbTable.Index with name, columns[], unique, type", example = "{\"code\": 200, \"data\": {\"name\": \"PK_EMP\", \"columns\": [\"EMPNO\"], \"unique\": true}}")
    Result<DbTable.Index> getIndex(@McpParam(description = "Session ID") String sessionId,
                                   @McpParam(description = "Schema name", example = "\"SCOTT\"") String schemaName,
                                   @McpParam(description = "Index name", example = "\"PK_EMP\"") String indexName);

    @McpTool(description = "Get constraint definition (primary key, foreign key, check, unique)")
    @McpResult(description = "Returns DbTable.Constraint with name, type, columns[], referenceTable", example = "{\"code\": 200, \"data\": {\"name\": \"PK_EMP\", \"type\": \"P\", \"columns\": [\"EMPNO\"]}}")
    Result<DbTable.Constraint> getConstraint(@McpParam(description = "Session ID") String sessionId,
                                             @McpParam(description = "Schema name", example = "\"SCOTT\"") String schemaName,
                                             @McpParam(description = "Constraint name", example = "\"PK_EMP\"") String constraintName);

    /**
     * Takes no schema argument, unlike the object lookups around it; the tablespace is named by
     * the one string parameter.
     */
    @McpTool(description = "Get tablespace data file information")
    @McpResult(description = "Returns DbTablespace with name, dataFileName, bytes, freeBytes", example = "{\"code\": 200, \"data\": {\"name\": \"USERS\", \"dataFileName\": \"users01.dbf\", \"bytes\": 104857600, \"freeBytes\": 52428800}}")
    Result<DbTablespace> getDataFile(@McpParam(description = "Session ID") String sessionId,
                                     @McpParam(description = "Tablespace name", example = "\"USERS\"") String dataFileName);

    @McpTool(description = "Get stored procedure or function details")
    @McpResult(description = "Returns DbPackage with name, type (PROCEDURE or FUNCTION), parameters with name, type (IN, OUT, INOUT) and dataType", example = "{\"code\": 200, \"data\": {\"name\": \"EMP_PKG\", \"type\": \"PACKAGE\", \"procedures\": [{\"name\": \"GET_EMP\", \"parameters\": [{\"name\": \"P_DEPTNO\", \"type\": \"IN\", \"dataType\": \"NUMBER\"}]}]}}")
    Result<DbPackage> getPackage(@McpParam(description = "Session ID") String sessionId,
                                 @McpParam(description = "Schema name", example = "\"SCOTT\"") String schemaName,
                                 @McpParam(description = "Package name", example = "\"EMP_PKG\"") String packageName);

    /**
     * Returns DbType from the oracle DTO package, which per the result text carries attributes for
     * object types and an element type for collection types.
     */
    @McpTool(description = "Get user-defined type (object type, collection type) details")
    @McpResult(description = "Returns DbType with name, type (object or collection), attributes for object type, elementType for collection type", example = "{\"code\": 200, \"data\": {\"name\": \"EMP_TYPE\", \"type\": \"OBJECT\", \"attributes\": [{\"name\": \"EMPNO\", \"dataType\": \"NUMBER\"}]}}")
    Result<DbType> getType(@McpParam(description = "Session ID") String sessionId,
                           @McpParam(description = "Schema name", example = "\"SCOTT\"") String schemaName,
                           @McpParam(description = "Type name", example = "\"EMP_TYPE\"") String typeName);

    /**
     * Core query path. Per the descriptions, the rsId in the result feeds loadMoreData and
     * closeResultSet, and LOB ids feed getDataReader and getDataInputStream. The example binds the
     * positional placeholder :1 from inParams, and the tool text warns that arg1 must be an
     * object, not a JSON string.
     */
    @McpTool(description = """
Execute a SQL query or statement. Use SqlWrapper to pass SQL with optional parameters
Be careful. arg1 is a complex object. not a json string.
""", example = "{\"arg1\": {\"sql\": \"SELECT * FROM emp WHERE deptno = :1\", \"inParams\": [10]}}")
    @McpResult(description = "Returns DbData with columns, rows[], rsId for pagination, updateCount for DML", example = "{\"code\": 200, \"msg\": \"OK\", \"data\": {\"columns\": [{\"name\": \"EMPNO\", \"type\": \"NUMBER\"}], \"rows\": [{\"EMPNO\": 7369}], \"rsId\": \"abc123\", \"updateCount\": 0}}")
    Result<DbData> execute(@McpParam(description = "Session ID") String sessionId,
                           @McpParam(description = "SQL wrapper with sql field, optional inParams array, remember, autoCommit, system flags", example = "{\"sql\": \"SELECT * FROM emp WHERE deptno = :1\", \"inParams\": [10]}") SqlWrapper sqlWrapper);

    /**
     * Runs one statement over many parameter sets, and each inner list of inParamList is one set
     * of bindings. For example, [["SMITH"], ["JONES"]] binds :1 twice, and the example result
     * reports updateCount 2 for those two sets.
     */
    @McpTool(description = """
Execute SQL in batch mode with multiple parameter sets
Be careful. arg1 is a complex object. not a json string.
""", example = """

{"arg1": {"sql": "SELECT * FROM emp WHERE deptno = :1"}, "arg2": [["SMITH"], ["JONES"]]}""")
    @McpResult(description = "Returns DbData with updateCount for each batch", example = "{\"code\": 200, \"data\": {\"updateCount\": 2}}")
    Result<DbData> executeBatch(@McpParam(description = "Session ID") String sessionId,
                                @McpParam(description = "SQL with placeholders", example = "{\"sql\": \"INSERT INTO emp (ename) VALUES (:1)\"}") SqlWrapper sqlWrapper,
                                @McpParam(description = "List of parameter lists for batch execution", example = "[[\"SMITH\"], [\"JONES\"]]") List<List<Object>> inParamList);

    /**
     * Needs an rsId returned by an earlier execute call on the same session ID.
     */
    @McpTool(description = "Load more rows from a paginated query using rsId from execute() result")
    @McpResult(description = "Returns DbData with more rows", example = "{\"code\": 200, \"data\": {\"rows\": [...]}}")
    Result<DbData> loadMoreData(@McpParam(description = "Session ID") String sessionId,
                                @McpParam(description = "ResultSet ID") String rsId);

    /**
     * The only annotated method with a default body, so its MCP metadata is declared even for
     * clients that do not support cancellation. Such clients throw UnsupportedOperationException
     * rather than returning false. Per the tool text, the execution to cancel is found through the
     * execution ID carried in the SqlWrapper.
     */
    @McpTool(description = "Cancel the execution of a SQL statement using the execution ID from SqlWrapper")
    @McpResult(description = "Returns true if cancellation was successful, false otherwise", example = "{\"code\": 200, \"data\": true}")
    default Result<Boolean> stop(@McpParam(description = "Session ID") String sessionId,
                                 @McpParam(description = "SQL with placeholders", example = "{\"sql\": \"INSERT INTO emp (ename) VALUES (:1)\"}") SqlWrapper sqlWrapper) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Releases the result set named by rsId, the handle loadMoreData pages through.
     */
    @McpTool(description = "Close a ResultSet on the server to free resources, using rsId from execute() result")
    @McpResult(description = "Returns code 200 on success", example = "{\"code\": 200}")
    Result<Void> closeResultSet(@McpParam(description = "Session ID") String sessionId,
                                @McpParam(description = "ResultSet ID", example = "\"abc123\"") String rsId);

    /**
     * Character data comes back as a Reader here, and binary data comes back as an InputStream
     * from getDataInputStream. Each is fetched by an id taken from execute's result.
     */
    @McpTool(description = "Get a Reader for CLOB data using clobId from execute() result")
    @McpResult(description = "Returns a Reader object for reading CLOB data", example = "{\"code\": 200, \"data\": {\"reader\": \"ClobReaderObject\"}}")
    Result<Reader> getDataReader(@McpParam(description = "Session ID") String sessionId,
                                 @McpParam(description = "CLOB ID from execute() result", example = "\"clob123\"") String clobId);

    /**
     * Streams a whole table through an ObjectInputStream, so rows arrive as Java-serialized
     * objects. Per the parameter text, the two flags drop binary and long text columns from that
     * stream.
     */
    @McpTool(description = "Get an ObjectInputStream for streaming table data, with options to ignore binary and long text columns")
    @McpResult(description = "Returns an ObjectInputStream for reading table data", example = "{\"code\": 200, \"data\": {\"objectInputStream\": \"ObjectInputStreamObject\"}}")
    Result<ObjectInputStream> getObjectInputStream(@McpParam(description = "Session ID") String sessionId,
                                                   @McpParam(description = "Schema name", example = "\"SCOTT\"") String schemaName,
                                                   @McpParam(description = "Table name", example = "\"EMP\"") String tableName,
                                                   @McpParam(description = "Set true to ignore binary columns in the stream", example = "true") boolean ignoreBinary,
                                                   @McpParam(description = "Set true to ignore long text columns in the stream", example = "true") boolean ignoreLongText);

    @McpTool(description = "Get an InputStream for reading BLOB data using blobId from execute() result")
    @McpResult(description = "Returns an InputStream for reading BLOB data", example = "{\"code\": 200, \"data\": {\"inputStream\": \"BlobInputStreamObject\"}}")
    Result<InputStream> getDataInputStream(@McpParam(description = "Session ID") String sessionId,
                                           @McpParam(description = "CLOB ID from execute() result", example = "\"blob123\"") String blobId);

    /**
     * Both commit and rollback take only the session ID, so they act on whatever that session has
     * pending; with autoCommit set, each statement is committed as it runs, per setAutoCommit's
     * parameter text.
     */
    @McpTool(description = "Commit the current transaction for the session")
    @McpResult(description = "Returns code 200 on success", example = "{\"code\": 200}")
    Result<Void> commit(@McpParam(description = "Session ID") String sessionId);

    @McpTool(description = "Rollback the current transaction for the session")
    @McpResult(description = "Returns code 200 on success", example = "{\"code\": 200}")
    Result<Void> rollback(@McpParam(description = "Session ID") String sessionId);

    /**
     * Returns DDL text for one object. The ObjectOption example shows flags for including indexes,
     * constraints and dependent objects.
     */
    @McpTool(description = "Load the DDL definition of a database object with options to include related objects")
    @McpResult(description = "Returns the DDL string for the specified database object", example = "{\"code\": 200, \"data\": \"CREATE TABLE EMP (EMPNO NUMBER, ENAME VARCHAR2(100))\"}")
    Result<String> loadDDL(@McpParam(description = "Session ID") String sessionId,
                           @McpParam(description = "Database object with name and type", example = "{\"name\": \"EMP\", \"type\": \"TABLE\"}") DbObject dbObject,
                           @McpParam(description = "Options for loading DDL, such as whether to include indexes, constraints, dependent objects", example = "{\"includeIndexes\": true, \"includeConstraints\": true, \"includeDependentObjects\": false}") ObjectOption objectOption);

    /**
     * Per the result text, a failed compilation comes back as error details in the Result rather
     * than as code 200.
     */
    @McpTool(description = "Compile a PL/SQL object such as a procedure, function, package, or trigger")
    @McpResult(description = "Returns code 200 on successful compilation, or error details if compilation fails", example = "{\"code\": 200}")
    Result<Void> compile(@McpParam(description = "Session ID") String sessionId,
                               @McpParam(description = "Database object with name and type, e.g. a procedure or package", example = "{\"name\": \"MY_PROCEDURE\", \"type\": \"PROCEDURE\"}") DbObject dbObject
                               );

    /**
     * Callers should use the returned path for later server-side steps such as import. In local
     * mode the tool text says the original local path may come back unchanged.
     */
    @McpTool(description = "Upload a temporary file to the server for use in operations like data import. In local mode, this can simply return the local path.")
    @McpResult(description = "Returns the remote file path on the server where the file is stored, or the original local path in local mode", example = "\"/tmp/uploaded_file.csv\"")
    Result<String> uploadTempFile(@McpParam(description = "Session ID") String sessionId,
                         @McpParam(description = "Local file path to upload", example = "\"C:/data/file.csv\"") String localFilePath);

    /**
     * Takes the same SqlWrapper shape as execute, so a statement prepared for execution can be
     * passed here to get its plan.
     */
    @McpTool(description = "Get the execution plan for a SQL query using EXPLAIN PLAN or equivalent")
    @McpResult(description = "Returns an ExplainData object containing the execution plan details", example = "{\"code\": 200, \"data\": {\"plan\": [{\"operation\": \"TABLE ACCESS FULL\", \"objectName\": \"EMP\"}]}}")
    Result<ExplainData> explain(@McpParam(description = "Session ID") String sessionId,
                                @McpParam(description = "SQL wrapper with sql field and optional parameters", example = "{\"sql\": \"SELECT * FROM emp WHERE deptno = :1\", \"inParams\": [10]}") SqlWrapper sqlWrapper);

    /**
     * Lighter alternative to getObjectList and getTables, returning only names and types. With
     * searchableOnly true it keeps only searchable objects, such as tables and views per the
     * parameter text.
     */
    @McpTool(description = "Get a list of database objects with minimal details for fast loading, with an option to filter by searchable objects")
    @McpResult(description = "Returns a list of DbObject with only name and type for fast loading", example = "{\"code\": 200, \"data\": [{\"name\": \"EMP\", \"type\": \"TABLE\"}]}")
    Result<List<DbObject>> getObjectsFast(@McpParam(description = "Session ID") String sessionId,
                                          @McpParam(description = "Schema name", example = "\"SCOTT\"") String schemaName,
                                          @McpParam(description = "Set true to only include searchable objects (e.g. tables and views)", example = "true") boolean searchableOnly);

    /**
     * Column counterpart of getObjectsFast, returning only names and types for one table.
     */
    @McpTool(description = "Get a list of columns for a table with minimal details for fast loading")
    @McpResult(description = "Returns a list of DbColumn with only name and type for fast loading", example = "{\"code\": 200, \"data\": [{\"name\": \"EMPNO\", \"type\": \"NUMBER\"}]}")
    Result<List<DbColumn>> getColumnsFast(@McpParam(description = "Session ID") String sessionId,
                                          @McpParam(description = "Schema name", example = "\"SCOTT\"") String schemaName,
                                          @McpParam(description = "Table name", example = "\"EMP\"") String tableName);

}
