package com.evdero.web.base;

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
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.dto.oracle.DbType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;

import java.io.InputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.util.List;

/**
 * The database jobs every worker offers. Callers reach the workers through AgentWorker's proxy,
 * which routes each call by the session id in its first argument (connect and reconnect by the
 * type of the DbCfg); every method here therefore needs a public counterpart on each worker.
 */
public interface WorkerInterface {

    /**
     * The returned session id is what every other call passes as its first argument.
     */
    Result<String> connect(DbCfg dbCfg);

    Result<String> reconnect(DbCfg dbCfg, String sessionId);

    Result<Void> setAutoCommit(String sessionId, boolean autoCommit);

    /**
     * Returns a bare boolean rather than a Result, so it has no way to report a failure.
     */
    boolean isAutoCommit(String sessionId);

    Result<Void> setDefaultSchema(String sessionId, String schema);

    Result<Void> disconnect(String sessionId, boolean rollback, String schema);

    Result<List<DBSchema>> getSchemaList(String sessionId);

    Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes);

    Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName);

    Result<List<DbTable>> getTables(String sessionId, String schemaName);

    Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String tableName);

    Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName);

    Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName);

    /**
     * Tablespace / data file details; only databases that have them answer.
     */
    default Result<DbTablespace> getDataFile(String sessionId, String tablespaceName) {
        // Workers without tablespaces inherit this failed Result instead of an exception, so
        // callers handle it like any other failure. The other defaults below behave the same way.
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Package details; only databases with packages answer.
     */
    default Result<DbPackage> getPackage(String sessionId, String schemaName, String packageName) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * User-defined type details; only databases with such types answer.
     */
    default Result<DbType> getType(String sessionId, String schemaName, String typeName) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Recompile a stored object; only databases that compile stored code answer.
     */
    default Result<Void> compile(String sessionId, DbObject dbObject) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption objectOption);

    Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper);

    Result<DbData> executeBatch(String sessionId, SqlWrapper batchSqlWrapper, List<List<Object>> statements);

    /**
     * resultSetCacheId names a result set that an earlier call parked on the session.
     */
    Result<DbData> loadMoreData(String sessionId, String resultSetCacheId);

    Result<Boolean> stop(String sessionId, SqlWrapper sqlWrapper);

    Result<Void> closeResultSet(String sessionId, String resultSetCacheId);

    Result<Reader> getDataReader(String sessionId, String clobId);

    Result<InputStream> getDataInputStream(String sessionId, String blobId);

    /**
     * Write the rows of a table as serialized maps into the pipe; must not block the caller.
     */
    void writeObject(String sessionId, String schemaName, String tableName, PipedOutputStream pipe,
                     boolean excludeBlobs, boolean excludeClobs);

    Result<Void> commit(String sessionId);

    Result<Void> rollback(String sessionId);

    Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper);

    Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean focusOnly);

    Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName);
}
