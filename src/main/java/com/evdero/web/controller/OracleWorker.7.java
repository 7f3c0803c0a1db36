package com.evdero.web.controller;

import com.evdero.common.dto.DbData;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbmsOutputCollector;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * DbWorker for Oracle
 */
@Slf4j
public class OracleWorker extends AbstractWorker {

    @Override
    public Result<DbData> executeBatch(String sessionId,
                                       SqlWrapper sqlWrapper,
                                       List<List<Object>> paramGroups) {
        Session session = sessionMap.get(sessionId);
        if (null == session)
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));

        Connection connection = getConnection(sessionId);
        if (null == connection)
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));

        // The trimmed text is written back so the caller's wrapper holds what was run, minus the
        // terminator strip that follows.
        String sql = sqlWrapper.getSql().trim();
        sqlWrapper.setSql(sql);

        // remove the trailing '/' or ';'
        if (sql.endsWith("/"))
            sql = sql.substring(0, sql.length() - 1);
        else if (sql.endsWith(";"))
            sql = sql.substring(0, sql.length() - 1);

        log.info("SQL for executeBatch: {}", sql);
        log.info("Param Group Count: {}", paramGroups.size());

        // prepare statement
        String executionId = sqlWrapper.getExecutionId();
        String upperSql = sql.trim().toUpperCase();
        // Only blocks that open with BEGIN or DECLARE are treated as PL/SQL; leading comments or
        // CALL statements do not enable output capture.
        boolean isPlsqlBlock = upperSql.startsWith("BEGIN") || upperSql.startsWith("DECLARE");
        boolean dbmsOutputEnabled = isPlsqlBlock;

        // Enable DBMS_OUTPUT for PL/SQL batch
        if (dbmsOutputEnabled) {
            try {
                // A failure to enable output is logged and the batch still runs; output fetched
                // later may then be empty.
                DbmsOutputCollector.enable(connection, 1000000);
            } catch (SQLException e) {
                log.warn("Failed to enable DBMS_OUTPUT for batch: {}", e.getMessage());
            }
        }

        // The statement closes on every exit from this block, but registration is undone only on
        // the two explicit unregister paths; a non-SQL exception thrown here skips
        // unregisterStatement.
        try (PreparedStatement prepareStatement = connection.prepareStatement(sql)) {
            registerStatement(executionId, prepareStatement);

            long startTime = System.currentTimeMillis();

            // add in params
            for (List<Object> inParams : paramGroups) {
                // Parameters are bound by position per group, so every group must carry values in
                // the same order as the placeholders in sql.
                for (int i = 0; i < inParams.size(); i++) {
                    try {
                        processInParam(sqlWrapper, i, connection, prepareStatement, inParams.get(i));
                    } catch (Exception e) {
                        log.error("Failed to set parameter", e);
                        // Returning here leaves the statement registered under executionId, and
                        // any groups already added are never executed.
                        return ResultGenerator.genFailedResult(e.getMessage());
                    }
                }

                prepareStatement.addBatch();
            }

            // execute batch
            int[] updateCounts = prepareStatement.executeBatch();
            // The driver may report Statement.SUCCESS_NO_INFO (-2) per group, so the sum can go
            // negative; e.g. three groups of -2 give -6, and the group count 3 is reported
            // instead.
            int totalUpdateCount = IntStream.of(updateCounts).sum();
            DbData dbData = new DbData();
            // A sum of zero or more is taken as a real row count, so a batch mixing real counts
            // with -2 entries can report too few rows.
            if (totalUpdateCount < 0)
                dbData.setUpdateCount(paramGroups.size());
            else
                dbData.setUpdateCount(totalUpdateCount);

            // Fetch DBMS_OUTPUT for PL/SQL batch
            if (dbmsOutputEnabled) {
                try {
                    List<String> dbmsOutput = DbmsOutputCollector.fetchAll(connection);
                    if (dbmsOutput != null && !dbmsOutput.isEmpty()) {
                        dbData.setDbmsOutput(dbmsOutput);
                        log.debug("Captured {} lines of DBMS_OUTPUT from batch", dbmsOutput.size());
                    }
                } catch (SQLException e) {
                    log.warn("Failed to fetch DBMS_OUTPUT from batch: {}", e.getMessage());
                } finally {
                    try {
                        DbmsOutputCollector.disable(connection);
                    } catch (SQLException e) {
                        log.warn("Failed to disable DBMS_OUTPUT after batch: {}", e.getMessage());
                    }
                }
            }

            // commit if autocommit is true and rows were updated
            if (sqlWrapper.isAutoCommit() && totalUpdateCount > 0) {
                connection.commit();
                dbData.setUncommitted(false);
            } else {
                dbData.setUncommitted(true);
            }

            long endTime = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", endTime - startTime);
            dbData.setDuration(endTime - startTime);

            // save history
            memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(),
                    sql, startTime, dbData.getDuration());

            unregisterStatement(executionId);
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n",
                    e.getSQLState(), e.getErrorCode(), e.getMessage());

            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());

            // Try to fetch DBMS_OUTPUT even on error
            if (dbmsOutputEnabled) {
                try {
                    List<String> dbmsOutput = DbmsOutputCollector.fetchAll(connection);
                    if (dbmsOutput != null && !dbmsOutput.isEmpty()) {
                        dbData.setDbmsOutput(dbmsOutput);
                    }
                } catch (SQLException fetchEx) {
                    log.warn("Failed to fetch DBMS_OUTPUT after batch error: {}", fetchEx.getMessage());
                } finally {
                    try {
                        DbmsOutputCollector.disable(connection);
                    } catch (SQLException disableEx) {
                        log.warn("Failed to disable DBMS_OUTPUT after batch error: {}", disableEx.getMessage());
                    }
                }
            }

            // invoke errorPosition
            Throwable cause = e.getCause();
            try {
                Class<?> aClass = Class.forName("oracle.jdbc.OracleDatabaseException");
                if (aClass.isInstance(cause)) {
                    Method getErrorPositionMethod = aClass.getMethod("getErrorPosition");
                    Integer errorPosition = (Integer) getErrorPositionMethod.invoke(cause);
                    dbData.setErrorPosition(errorPosition);
                }
            } catch (Exception ex) {
                log.error("Failed to get error position", ex);
            }

            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        }
    }

    @Override
    public Result<DbData> loadMoreData(String sessionId, String resultSetId) {
        Session session = sessionMap.get(sessionId);
        if (null == session)
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));

        Connection connection = session.getConnection();
        if (null == connection)
            return ResultGenerator.genFailedResult(tr("ConnectionInvalid"));

        ResultSet resultSet = session.getResultSet(resultSetId);
        if (null == resultSet)
            return ResultGenerator.genFailedResult(tr("InvalidResult"));

        String executionId = session.getExecutionId(resultSetId);
        // Re-registered for each page so a cancel request can stop this fetch loop.
        registerResultSet(executionId, resultSet);

        try {
            DbData dbData = new DbData();
            long startTime = System.currentTimeMillis();

            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();

            for (int colIdx = 1; colIdx <= columnCount; colIdx++) {
                DbData.Column dbColumn = new DbData.Column();
                dbColumn.setTableName(metaData.getTableName(colIdx));
                dbColumn.setName(metaData.getColumnName(colIdx));
                dbColumn.setIndex(colIdx - 1);
                dbColumn.setLabel(metaData.getColumnLabel(colIdx));
                dbColumn.setTypeName(metaData.getColumnTypeName(colIdx));
                dbColumn.setType(metaData.getColumnType(colIdx));
                dbColumn.setLength(metaData.getPrecision(colIdx));
                dbColumn.setScale(metaData.getScale(colIdx));

                dbData.addColumn(dbColumn);
            }

            while (resultSet.next()) {
                // check if the execution was cancelled
                if (isCancelled(executionId)) {
                    dbData.setPause(true);
                    log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                    break;
                }
                DbData.Row row = new DbData.Row();

                for (int colIdx = 1; colIdx <= columnCount; colIdx++) {
                    // The fallback consumer reads the column by its index u and converts nested
                    // values; the name t is not used.
                    processData(metaData, colIdx, resultSet, session, row, (t, u) -> processSelfData(t, u, resultSet, row, metaData));
                }

                dbData.addRow(row);
                // Pages hold at most 50 rows; the open result set keeps the cursor between calls.
                if (dbData.getRows().size() >= 50)
                    break;
            }

            // Only a fully read set is removed and closed; otherwise its id is handed back for the
            // next page.
            if (resultSet.isAfterLast()) {
                dbData.setRsId(null);
                session.removeResultSet(resultSetId).close();
                unregisterResultSet(executionId);
            } else
                dbData.setRsId(resultSetId);

            long endTime = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", endTime - startTime);
            dbData.setDuration(endTime - startTime);

            // Clear execution ID from cache once a full page has been read
            if (dbData.getRows().size() >= 50) {
                unregisterResultSet(executionId);
            }

            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            log.error("SQL execution failed", e);
            unregisterResultSet(executionId);
            return ResultGenerator.genFailedResult(e.getMessage());
        } catch (IOException e) {
            log.error("Failed to process input stream", e);
            unregisterResultSet(executionId);
            return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    @Override
    protected void processData(ResultSetMetaData metaData, int colIdx, ResultSet resultSet, Session session,
                               DbData.Row row, BiConsumer<String, Integer> selfConsumer) throws SQLException, IOException {
        int columnType = metaData.getColumnType(colIdx);

        switch (columnType) {
            // Arrays are turned into nested DbData tables here instead of the base handling.
            case Types.ARRAY -> row.add(convertNestedValue(resultSet.getObject(colIdx)));
            default -> super.processData(metaData, colIdx, resultSet, session, row, selfConsumer);
        }
    }

    private void processSelfData(String t, Integer u, ResultSet resultSet, DbData.Row row, ResultSetMetaData metaData) {
        try {
            row.add(convertNestedValue(resultSet.getObject(u)));
        } catch (SQLException e) {
            log.error("Failed to get column value", e);
        }
    }

    /**
     * Recursion follows arrays of structs and structs holding arrays, so values of any depth
     * become nested DbData; a conversion failure returns the raw value.
     */
    private Object convertNestedValue(Object value) {
        if (value == null)
            return null;

        try {
            if (value instanceof Array array)
                return arrayToDbData(array);

            if (value instanceof Struct struct)
                return structToDbData(struct);
        } catch (SQLException e) {
            log.error("Failed to convert nested value", e);
        }

        return value;
    }

    private DbData arrayToDbData(Array array) throws SQLException {
        DbData dbData = new DbData();
        // Without a result set the raw Java array is converted instead.
        ResultSet resultSet = array.getResultSet();
        if (resultSet == null)
            return arrayValueToDbData(array.getArray());

        // The nested set is closed and the array freed on every path, including the metadata
        // fallback.
        try (ResultSet nestedResultSet = resultSet) {
            ResultSetMetaData metaData;
            try {
                metaData = resultSet.getMetaData();
            } catch (SQLException e) {
                // Some drivers reject metadata on array result sets; only that error falls back,
                // other errors propagate.
                if (isUnsupportedArrayMetaData(e)) {
                    log.warn("Nested array ResultSet metadata is unsupported, fallback to array value conversion: {}", e.getMessage());
                    return arrayValueToDbData(array.getArray());
                }
                throw e;
            }
            int columnCount = metaData.getColumnCount();

            for (int colIdx = 1; colIdx <= columnCount; colIdx++) {
                DbData.Column column = new DbData.Column();
                String label = metaData.getColumnLabel(colIdx);
                if (StringUtils.isBlank(label))
                    label = "COLUMN_" + colIdx;

                column.setName(label);
                column.setLabel(label);
                column.setIndex(colIdx - 1);
                column.setType(metaData.getColumnType(colIdx));
                column.setTypeName(metaData.getColumnTypeName(colIdx));
                column.setLength(metaData.getPrecision(colIdx));
                column.setScale(metaData.getScale(colIdx));

                dbData.addColumn(column);
            }

            while (resultSet.next()) {
                DbData.Row row = new DbData.Row();
                for (int colIdx = 1; colIdx <= columnCount; colIdx++)
                    row.add(convertNestedValue(resultSet.getObject(colIdx)));

                dbData.addRow(row);
            }
        } finally {
            try {
                array.free();
            } catch (SQLException e) {
                log.debug("Failed to free nested array", e);
            }
        }

        return dbData;
    }

    private boolean isUnsupportedArrayMetaData(SQLException e) {
        // 17023 is checked both as the code and in the message text, since wrapped exceptions may
        // keep only the message.
        if (e.getErrorCode() == 17023)
            return true;

        return e.getMessage().toUpperCase(Locale.ROOT).contains("ORA-17023");
    }

    private DbData arrayValueToDbData(Object arrayValue) {
        DbData dbData = new DbData();
        if (arrayValue == null || !arrayValue.getClass().isArray())
            return dbData;

        // Converts each element first so nested structs become DbData before the flattening check.
        int length = java.lang.reflect.Array.getLength(arrayValue);
        List<Object> values = new ArrayList<>(length);
        Object firstNonNullValue = null;

        for (int i = 0; i < length; i++) {
            Object originalValue = java.lang.reflect.Array.get(arrayValue, i);
            Object value = convertNestedValue(originalValue);
            values.add(value);
            if (firstNonNullValue == null && value != null)
                firstNonNullValue = value;
        }

        // An array of single-row structs with matching columns becomes one table with a row per
        // element instead of an INDEX/VALUE list.
        DbData flattenedDbData = tryFlattenDbDataArray(values);
        if (flattenedDbData != null)
            return flattenedDbData;

        DbData.Column indexColumn = new DbData.Column();
        indexColumn.setName("INDEX");
        indexColumn.setLabel("INDEX");
        indexColumn.setIndex(0);
        indexColumn.setType(Types.NUMERIC);
        indexColumn.setTypeName("NUMBER");
        dbData.addColumn(indexColumn);

        DbData.Column valueColumn = new DbData.Column();
        valueColumn.setName("VALUE");
        valueColumn.setLabel("VALUE");
        valueColumn.setIndex(1);
        // The value column's type comes from the first non-null element; if all are null it is
        // NULL.
        valueColumn.setType(resolveSqlType(firstNonNullValue));
        valueColumn.setTypeName(resolveSqlTypeName(firstNonNullValue));
        dbData.addColumn(valueColumn);

        for (int i = 0; i < length; i++) {
            DbData.Row row = new DbData.Row();
            // INDEX is 1-based, matching SQL collection subscripts: the first element gets 1.
            row.add(i + 1);
            row.add(values.get(i));
            dbData.addRow(row);
        }

        return dbData;
    }

    private DbData tryFlattenDbDataArray(List<Object> values) {
        DbData sample = null;
        for (Object value : values) {
            if (value == null)
                continue;

            // Any non-null element that is not a one-row DbData stops flattening; null elements
            // are allowed and become all-null rows.
            if (!(value instanceof DbData dbData) || dbData.getRows().size() != 1)
                return null;

            if (sample == null) {
                sample = dbData;
                continue;
            }

            if (!hasSameColumns(sample, dbData))
                return null;
        }

        // An array of only nulls is not flattened.
        if (sample == null)
            return null;

        DbData flattened = new DbData();
        for (DbData.Column source : sample.getColumns()) {
            DbData.Column column = new DbData.Column();
            column.setName(source.getName());
            column.setLabel(source.getLabel());
            column.setIndex(source.getIndex());
            column.setType(source.getType());
            column.setTypeName(source.getTypeName());
            column.setLength(source.getLength());
            column.setScale(source.getScale());
            flattened.addColumn(column);
        }

        for (Object value : values) {
            DbData.Row row = new DbData.Row();
            // Rows keep the element order; e.g. [A, null, B] gives rows A, nulls, B.
            if (value instanceof DbData dbData && !dbData.getRows().isEmpty()) {
                DbData.Row sourceRow = dbData.getRows().get(0);
                for (int i = 0; i < sample.getColumns().size(); i++)
                    row.add(sourceRow.get(i));
            } else {
                for (int i = 0; i < sample.getColumns().size(); i++)
                    row.add(null);
            }

            flattened.addRow(row);
        }

        return flattened;
    }

    private boolean hasSameColumns(DbData left, DbData right) {
        if (left.getColumns().size() != right.getColumns().size())
            return false;

        for (int i = 0; i < left.getColumns().size(); i++) {
            DbData.Column leftColumn = left.getColumns().get(i);
            DbData.Column rightColumn = right.getColumns().get(i);
            if (!Objects.equals(leftColumn.getName(), rightColumn.getName()))
                return false;

            // Columns match by name and type code in order; precision and scale are not compared.
            if (leftColumn.getType() != rightColumn.getType())
                return false;
        }

        return true;
    }

    private DbData structToDbData(Struct struct) throws SQLException {
        DbData dbData = new DbData();
        DbData.Row row = new DbData.Row();
        Object[] attributes = struct.getAttributes();
        // A null attribute list yields a table with no columns and no rows.
        if (attributes == null)
            return dbData;

        // Reflection reads the driver descriptor's metadata for attribute names; it may return
        // fewer columns than attributes or none.
        List<DbData.Column> columns = resolveStructColumns(struct, attributes.length);

        for (int i = 0; i < attributes.length; i++) {
            Object attr = attributes[i];
            DbData.Column column;
            if (i < columns.size()) {
                column = columns.get(i);
            } else {
                column = new DbData.Column();
                column.setName("ATTR_" + (i + 1));
                column.setLabel("ATTR_" + (i + 1));
                column.setIndex(i);
                column.setType(resolveSqlType(attr));
                column.setTypeName(resolveSqlTypeName(attr));
            }

            dbData.addColumn(column);

            row.add(convertNestedValue(attr));
        }
        dbData.addRow(row);

        return dbData;
    }

    private List<DbData.Column> resolveStructColumns(Struct struct, int attributeCount) {
        List<DbData.Column> columns = new ArrayList<>();

        try {
            Method getDescriptorMethod = struct.getClass().getMethod("getDescriptor");
            Object descriptor = getDescriptorMethod.invoke(struct);
            if (descriptor == null)
                return columns;

            Method getMetaDataMethod = descriptor.getClass().getMethod("getMetaData");
            Object metaData = getMetaDataMethod.invoke(descriptor);
            if (!(metaData instanceof ResultSetMetaData resultSetMetaData))
                return columns;

            int columnCount = resultSetMetaData.getColumnCount();
            // Capped at the attribute count so no column is made without a value.
            for (int colIdx = 1; colIdx <= columnCount && colIdx <= attributeCount; colIdx++) {
                DbData.Column column = new DbData.Column();
                String label = resultSetMetaData.getColumnLabel(colIdx);
                // Label falls back to the column name, then to ATTR_n.
                if (StringUtils.isBlank(label))
                    label = resultSetMetaData.getColumnName(colIdx);
                if (StringUtils.isBlank(label))
                    label = "ATTR_" + colIdx;

                column.setName(label);
                column.setLabel(label);
                column.setIndex(colIdx - 1);
                column.setType(resultSetMetaData.getColumnType(colIdx));
                column.setTypeName(resultSetMetaData.getColumnTypeName(colIdx));
                column.setLength(resultSetMetaData.getPrecision(colIdx));
                column.setScale(resultSetMetaData.getScale(colIdx));

                columns.add(column);
            }
        } catch (ReflectiveOperationException | SQLException e) {
            log.debug("Failed to resolve struct metadata by descriptor", e);
        }

        return columns;
    }

    private int resolveSqlType(Object value) {
        if (value == null)
            return Types.NULL;

        if (value instanceof String)
            return Types.VARCHAR;

        // All Java numeric types map to Oracle NUMBER, matching resolveSqlTypeName.
        if (value instanceof Integer || value instanceof Short || value instanceof Long)
            return Types.NUMERIC;

        if (value instanceof Float || value instanceof Double || value instanceof BigDecimal)
            return Types.NUMERIC;

        if (value instanceof Boolean)
            return Types.BOOLEAN;

        if (value instanceof Timestamp)
            return Types.TIMESTAMP;

        if (value instanceof java.sql.Date)
            return Types.DATE;

        if (value instanceof Time)
            return Types.TIME;

        if (value instanceof byte[])
            return Types.BINARY;

        if (value instanceof Array)
            return Types.ARRAY;

        if (value instanceof Struct)
            return Types.STRUCT;

        if (value instanceof DbData)
            return Types.STRUCT;

        return Types.JAVA_OBJECT;
    }

    private String resolveSqlTypeName(Object value) {
        if (value == null)
            return "NULL";

        if (value instanceof String)
            return "VARCHAR2";

        if (value instanceof Integer || value instanceof Short || value instanceof Long)
            return "NUMBER";

        if (value instanceof Float || value instanceof Double || value instanceof BigDecimal)
            return "NUMBER";

        if (value instanceof Boolean)
            return "BOOLEAN";

        if (value instanceof Timestamp)
            return "TIMESTAMP";

        if (value instanceof java.sql.Date)
            return "DATE";

        if (value instanceof Time)
            return "TIME";

        if (value instanceof byte[])
            return "BINARY";

        if (value instanceof Array)
            return "ARRAY";

        if (value instanceof Struct) {
            try {
                return ((Struct) value).getSQLTypeName();
            } catch (SQLException e) {
                log.debug("Failed to get struct SQL type name", e);
                return "STRUCT";
            }
        }

        if (value instanceof DbData)
            return "STRUCT";

        // Unknown types fall back to the upper-case simple class name.
        return value.getClass().getSimpleName().toUpperCase();
    }

    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String dataRefId) {
        Session session = sessionMap.get(sessionId);
        if (null == session)
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));

        Blob blob = session.getBlob(dataRefId);
        if (null == blob)
            return ResultGenerator.genFailedResult(tr("InvalidBlob"));

        try {
            // The stream stays bound to the session BLOB; the caller must read it while the
            // session is open.
            return ResultGenerator.genOkResult(blob.getBinaryStream());
        } catch (SQLException e) {
            log.error("Failed to get BLOB input stream", e);
            return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    @Override
    public Result<Void> commit(String sessionId) {
        Connection connection = getConnection(sessionId);
        if (null == connection)
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));

        try {
            // Commits whatever is pending on the session connection, including batches left
            // uncommitted above.
            connection.commit();
        } catch (SQLException e) {
            log.error("Failed to commit", e);
            return ResultGenerator.genFailedResult(tr("CommitFailed").formatted(e.getMessage()));
        }

        return ResultGenerator.genOkResult();
    }
}
