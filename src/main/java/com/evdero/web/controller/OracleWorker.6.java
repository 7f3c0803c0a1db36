package com.evdero.web.controller;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;
import com.evdero.web.utils.DbmsOutputCollector;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * Oracle worker that runs one SQL text per call on the session's connection. It returns at most 50
 * rows, keeps any unfinished result set for paging, collects DBMS_OUTPUT from PL/SQL, and reports
 * compile errors for created program units.
 */
@Slf4j
public class OracleWorker extends AbstractWorker {
    /**
     * Maps a session id to whether that session has DBA role; a missing entry counts as false.
     */
    private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap();

    @Override
    public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {
        Session session = this.sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection connection = this.getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // The trimmed text is written back to the wrapper before the terminator is stripped, so
        // the wrapper keeps the trailing "/" or ";".
        String sql = sqlWrapper.getSql().trim();
        sqlWrapper.setSql(sql);
        // A trailing "/" is always removed. A trailing ";" is removed only outside PL/SQL blocks,
        // where the block needs its final "end;".
        if (sql.endsWith("/")) {
            sql = sql.substring(0, sql.length() - 1);
        } else if (!sqlWrapper.isSqlBlock() && sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        if (sqlWrapper.isSimpleSelect()) {
            Table defaultTable = sqlWrapper.getDefaultTable();
            if (defaultTable != null) {
                String tableName = defaultTable.getName();
                String schemaName = defaultTable.getSchemaName();
                try {
                    if (StringUtils.isBlank(schemaName)) {
                        schemaName = connection.getSchema();
                    }
                    // Falls back to the configured login user when the connection reports no
                    // current schema.
                    if (StringUtils.isBlank(schemaName)) {
                        schemaName = session.getDbCfg().getDbUser();
                    }
                    // Only real tables carry a ROWID that can be added to the select list
                    if (this.isPhysicalTable(connection, schemaName, tableName)) {
                        sql = this.ensureRealRowIdSelected(sessionId, sqlWrapper, sql);
                    }
                }
                catch (SQLException e) {
                    // Failing to build the ROWID rewrite is not fatal; the query then runs as
                    // written.
                    log.warn("Failed to resolve table metadata for ROWID rewrite, skip auto ROWID: {}", e.getMessage());
                }
            }
        }
        if (sqlWrapper.getStatement() instanceof Execute) {
            // EXEC calls are wrapped in an anonymous block, e.g. "proc(1)" becomes "begin\n
            // proc(1);\nend;\n".
            sql = "begin\n    %s;\nend;\n".formatted(sql);
        }
        boolean isDba = this.dbaRoleMap.containsKey(sessionId) ? this.dbaRoleMap.get(sessionId) : false;
        log.info("SQL for execute: {}", sql);
        log.info("Params: {}", sqlWrapper.getInParams());
        String upperSql = sql.trim().toUpperCase();
        boolean isProcOrBlock = sqlWrapper.isSqlBlock() || upperSql.startsWith("BEGIN") || upperSql.startsWith("DECLARE") || sqlWrapper.getStatement() instanceof Execute;
        if (isProcOrBlock) {
            try {
                // Buffer limit is 1,000,000 bytes. Only PL/SQL paths enable the buffer, and every
                // such path disables it again after reading.
                DbmsOutputCollector.enable(connection, 1000000);
            }
            catch (SQLException e) {
                log.warn("Failed to enable DBMS_OUTPUT: {}", e.getMessage());
            }
        }
        Statement currentStatement = null;
        String executionId = sqlWrapper.getExecutionId();
        try {
            long requestStart = System.currentTimeMillis();
            boolean hasResultSet;
            if (sqlWrapper.getInParams().size() > 0) {
                PreparedStatement preparedStatement;
                // Only text starting with upper-case "BEGIN" gets a callable statement and OUT
                // registration. A block wrapped from EXEC starts with lower-case "begin", so it
                // runs as a plain prepared statement.
                if (sql.startsWith("BEGIN")) {
                    CallableStatement callableStatement;
                    currentStatement = callableStatement = connection.prepareCall(sql);
                    // OUT parameters follow the IN parameters
                    for (int i = 0; i < sqlWrapper.getOutTypes().size(); ++i) {
                        Integer type = sqlWrapper.getOutTypes().get(i);
                        String typeName = sqlWrapper.getOutTypeNames().get(i);
                        // Index math: with 2 IN parameters, OUT parameter 0 is bound at position
                        // 3.
                        callableStatement.registerOutParameter(sqlWrapper.getInParams().size() + i + 1, type, typeName);
                    }
                } else {
                    currentStatement = connection.prepareStatement(sql);
                }
                preparedStatement = (PreparedStatement)currentStatement;
                int i = 0;
                while (i < sqlWrapper.getInParams().size()) {
                    Object data = sqlWrapper.getInParams().get(i);
                    try {
                        // The index advances only when binding succeeds; any failure closes the
                        // statement and returns, so the loop cannot spin.
                        this.processInParam(sqlWrapper, i, connection, preparedStatement, data);
                        ++i;
                    }
                    catch (Exception e) {
                        log.error("Failed to set parameter", e);
                        if (currentStatement != null) {
                            currentStatement.close();
                        }
                        return ResultGenerator.genFailedResult(e.getMessage());
                    }
                }
                // Registration comes just before execution so a cancel request can reach the
                // running statement.
                this.registerStatement(executionId, currentStatement);
                hasResultSet = preparedStatement.execute();
            } else {
                currentStatement = connection.createStatement();
                this.registerStatement(executionId, currentStatement);
                hasResultSet = currentStatement.execute(sql);
            }
            // Sets the fetch size after execution, matching the 50-row page size used below.
            currentStatement.setFetchSize(50);
            DbData dbData = new DbData();
            dbData.setResultSet(hasResultSet);
            int updateCount = currentStatement.getUpdateCount();
            dbData.setUpdateCount(updateCount);
            // CREATE TABLE is DDL and auto-commits, so a positive count from it does not mark
            // pending work.
            if (updateCount > 0 && !(sqlWrapper.getStatement() instanceof CreateTable)) {
                dbData.setUncommitted(true);
            }
            if (hasResultSet) {
                ResultSet rs = currentStatement.getResultSet();
                this.registerResultSet(executionId, rs);
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                for (int i = 1; i <= columnCount; ++i) {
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
                while (rs.next()) {
                    // A cancel request stops row reading early and flags the result as paused.
                    if (this.isCancelled(executionId)) {
                        dbData.setPause(true);
                        log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                        break;
                    }
                    DbData.Row row = new DbData.Row();
                    for (int i = 1; i <= columnCount; ++i) {
                        this.processData(metaData, i, rs, session, row, (label, type) -> this.processSelfData(label, type, rs, row, metaData));
                    }
                    dbData.addRow(row);
                    // Rows are returned in pages of 50.
                    if (dbData.getRows().size() >= 50) break;
                }
                // Keep an unfinished result set open for later paging
                if (rs.isAfterLast()) {
                    rs.close();
                    dbData.setRsId(null);
                } else {
                    String rsId = UUIDUtil.randomString();
                    session.addResultSet(rsId, rs, executionId);
                    dbData.setRsId(rsId);
                }
            } else {
                // After CREATE of a procedure, function or similar, compile errors do not raise an
                // exception, so they are read from the error view. Quoted names keep their case,
                // and unquoted names are upper-cased the way Oracle stores them.
                if (sqlWrapper.isCreateFunctional()) {
                    String ownerName;
                    String functionalName = sqlWrapper.getFunctionalName();
                    if (functionalName.contains(".")) {
                        ownerName = functionalName.substring(0, functionalName.indexOf("."));
                        functionalName = functionalName.substring(functionalName.indexOf(".") + 1);
                    } else {
                        ownerName = session.getConnection().getSchema();
                    }
                    String objectName = functionalName.startsWith("\"") && functionalName.endsWith("\"") ? functionalName.substring(1, functionalName.length() - 1) : functionalName.toUpperCase();
                    String errorSql = "select text from %s where owner = '%s' and name = '%s'".formatted(isDba ? "dba_errors" : "all_errors", ownerName, objectName);
                    List<String> errorMessages = DbUtil.queryForList(connection, errorSql, rs -> {
                        try {
                            return rs.getString("text");
                        }
                        catch (SQLException e) {
                            log.error("Failed to get error message", e);
                            return null;
                        }
                    });
                    if (!errorMessages.isEmpty()) {
                        if (currentStatement != null) {
                            currentStatement.close();
                        }
                        return ResultGenerator.genFailedResult(String.join("\n", errorMessages));
                    }
                }
                if (currentStatement instanceof CallableStatement) {
                    CallableStatement callableStatement = (CallableStatement)currentStatement;
                    // OUT values follow the IN parameters, so their positions start after the IN
                    // count. They come back as a single row with one column per OUT label.
                    DbData.Row row = this.processOutData(sqlWrapper.getOutLabels(), sqlWrapper.getInParams().size(), sqlWrapper.getOutTypes(), callableStatement, session, i -> {
                        try {
                            return this.convertNestedValue(callableStatement.getObject(i));
                        }
                        catch (SQLException e) {
                            log.error("Failed to get OUT parameter", e);
                            return null;
                        }
                    });
                    List<String> keys = sqlWrapper.getOutLabels();
                    List<Integer> values = sqlWrapper.getOutTypes();
                    List<String> typeNames = sqlWrapper.getOutTypeNames();
                    for (int i = 0; i < keys.size(); ++i) {
                        DbData.Column c = new DbData.Column();
                        c.setName(keys.get(i));
                        c.setLabel(keys.get(i));
                        c.setType(values.get(i));
                        if (typeNames != null && i < typeNames.size()) {
                            c.setTypeName(typeNames.get(i));
                        }
                        c.setIndex(i);
                        dbData.addColumn(c);
                    }
                    dbData.addRow(row);
                }
                currentStatement.close();
            }
            // PL/SQL may have changed data without reporting an update count, so it is always
            // marked uncommitted unless auto-commit applies below.
            if (isProcOrBlock) {
                dbData.setUncommitted(true);
                try {
                    List output = DbmsOutputCollector.fetchAll(connection);
                    if (output != null && !output.isEmpty()) {
                        dbData.setDbmsOutput(output);
                        log.debug("Captured {} lines of DBMS_OUTPUT", output.size());
                    }
                }
                catch (SQLException e) {
                    log.warn("Failed to fetch DBMS_OUTPUT: {}", e.getMessage());
                }
                finally {
                    try {
                        DbmsOutputCollector.disable(connection);
                    }
                    catch (SQLException e) {
                        log.warn("Failed to disable DBMS_OUTPUT: {}", e.getMessage());
                    }
                }
            }
            // Auto-commit applies when rows changed or the statement is not DML, e.g. DDL or
            // blocks.
            if (sqlWrapper.isAutoCommit() && (dbData.getUpdateCount() > 0 || !sqlWrapper.isDML())) {
                connection.commit();
                dbData.setUncommitted(false);
            }
            long requestEnd = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", requestEnd - requestStart);
            dbData.setDuration(requestEnd - requestStart);
            if (sqlWrapper.isRemember()) {
                // History records the SQL as executed, including any ROWID rewrite or block
                // wrapping.
                this.memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, requestStart, dbData.getDuration());
            }
            // The statement is unregistered on every exit. Early returns for binding or compile
            // errors skip this step.
            this.unregisterStatement(executionId);
            return ResultGenerator.genOkResult(dbData);
        }
        catch (SQLException e) {
            if (currentStatement != null) {
                try {
                    currentStatement.close();
                }
                catch (SQLException ex) {
                    log.error("Failed to close statement", ex);
                }
            }
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage(), e);
            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());
            // Output printed before the failure is still returned, which helps locate where a
            // block failed.
            if (isProcOrBlock) {
                try {
                    List output = DbmsOutputCollector.fetchAll(connection);
                    if (output != null && !output.isEmpty()) {
                        dbData.setDbmsOutput(output);
                    }
                }
                catch (SQLException ex) {
                    log.warn("Failed to fetch DBMS_OUTPUT after error: {}", ex.getMessage());
                }
                finally {
                    try {
                        DbmsOutputCollector.disable(connection);
                    }
                    catch (SQLException ex) {
                        log.warn("Failed to disable DBMS_OUTPUT after error: {}", ex.getMessage());
                    }
                }
            }
            Throwable cause = e.getCause();
            // The driver class is looked up reflectively so it is not a compile-time dependency
            try {
                Class<?> oracleExceptionClass = Class.forName("oracle.jdbc.OracleDatabaseException");
                if (oracleExceptionClass.isInstance(cause)) {
                    Method getErrorPosition = oracleExceptionClass.getMethod("getErrorPosition");
                    // The error offset within the SQL text is reported when the cause is the
                    // Oracle driver's database exception.
                    dbData.setErrorPosition(((Integer)getErrorPosition.invoke(cause)).intValue());
                }
            }
            catch (Exception ex) {
                log.error("Failed to get error position", ex);
            }
            this.unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        }
        catch (IOException e) {
            log.error("Failed to process input stream", e);
            this.unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Adds the table's ROWID pseudo-column to a simple select so result rows can be identified
     * later. Returns the SQL unchanged when it is not a plain select, when a ROWID column is
     * already listed, when there is no default table, or when any select item is an expression
     * rather than a column or star. On rewrite it also refreshes the wrapper's statement, table,
     * select items and column map so they describe the new SQL.
     */
    private String ensureRealRowIdSelected(String sessionId, SqlWrapper sqlWrapper, String sql) {
        net.sf.jsqlparser.statement.Statement statement;
        if (!sqlWrapper.isSimpleSelect() || !((statement = sqlWrapper.getStatement()) instanceof Select)) {
            return sql;
        }
        Select select = (Select)statement;
        boolean contains = sqlWrapper.getSelectItems().stream().map(SelectItem::getExpression).filter(x -> x instanceof Column).map(c -> (Column)c).anyMatch(c -> this.getSessionAdapter(sessionId).getRowIdName().equalsIgnoreCase(c.getColumnName()));
        if (contains) {
            return sql;
        }
        Table defaultTable = sqlWrapper.getDefaultTable();
        if (defaultTable == null) {
            return sql;
        }
        PlainSelect plainSelect = select.getPlainSelect();
        boolean containsAll = plainSelect.getSelectItems().stream().map(SelectItem::getExpression).allMatch(x -> x instanceof Column || x instanceof AllColumns || x instanceof AllTableColumns);
        if (!containsAll) {
            return sql;
        }
        // Rewritten SQL always refers to the table through an alias, so an unaliased table gets
        // "t". The new alias lands in the rendered statement because the same parsed table object
        // is printed below.
        if (defaultTable.getAlias() == null) {
            defaultTable.setAlias(new Alias("t", false));
        }
        Table table = new Table(defaultTable.getAlias() != null ? defaultTable.getAlias().getName() : defaultTable.getName());
        // A bare "*" cannot be combined with another column, so qualify it with the table
        ArrayList selectItems = plainSelect.getSelectItems().stream().map(s -> {
            if (s.getExpression() instanceof AllColumns) {
                return new SelectItem(new AllTableColumns(table));
            }
            return s;
        }).collect(Collectors.toCollection(ArrayList::new));
        selectItems.add(new SelectItem(new Column(table, this.getSessionAdapter(sessionId).getRowIdName())));
        plainSelect.setSelectItems(selectItems);
        String rewrittenSql = select.toString();
        // Parsing the rewritten text again rebuilds the derived fields, which are then copied into
        // the caller's wrapper in place. The select-item list and column map are cleared and
        // refilled rather than replaced, so other holders of those collections see the new
        // contents.
        SqlWrapper wrapper = new SqlWrapper(rewrittenSql, sqlWrapper.getInParams(), sqlWrapper.getOutTypes(), sqlWrapper.getOutTypeNames(), sqlWrapper.getOutLabels());
        sqlWrapper.setSql(rewrittenSql);
        sqlWrapper.setStatement(wrapper.getStatement());
        sqlWrapper.setTableName(wrapper.getTableName());
        sqlWrapper.setDefaultTable(wrapper.getDefaultTable());
        sqlWrapper.getSelectItems().clear();
        sqlWrapper.getSelectItems().addAll(wrapper.getSelectItems());
        sqlWrapper.getColumnTableMap().clear();
        sqlWrapper.getColumnTableMap().putAll(wrapper.getColumnTableMap());
        return rewrittenSql;
    }

    /**
     * Reports whether a base table of that name exists, so views and synonyms do not get a ROWID
     * added. Names are unquoted and upper-cased with the root locale to match how unquoted
     * identifiers are stored. A blank table name gives false, and a blank schema becomes null so
     * the lookup is not narrowed by schema.
     */
    private boolean isPhysicalTable(Connection connection, String schemaName, String tableName) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        String normalizedSchema = StringUtils.isBlank(schemaName) ? null : schemaName.replace("\"", "").toUpperCase(Locale.ROOT);
        String normalizedTableName = StringUtils.isBlank(tableName) ? null : tableName.replace("\"", "").toUpperCase(Locale.ROOT);
        if (StringUtils.isBlank(normalizedTableName)) {
            return false;
        }
        try (ResultSet rs = metaData.getTables(null, normalizedSchema, normalizedTableName, new String[]{"TABLE"})) {
            return rs.next();
        }
    }
}
