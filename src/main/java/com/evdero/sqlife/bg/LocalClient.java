/*
 * Connects an application to an in-process backend without a network hop. Configuration, SQL
 * history, shared links, import mappings and frequent-column data go straight to a CfgManager,
 * while database work goes through a WorkerInterface proxy built around an AgentWorker. A session
 * map ties each session ID returned by connect or reconnect to the DbCfg it was opened with. Most
 * session-scoped calls look the ID up first and return a localized SessionInvalid failure when it
 * is absent, so callers must connect before using a session. Calls that need the database
 * identifier, such as schema favorites and frequent columns, read it from the mapped DbCfg.
 */
package com.evdero.sqlife.bg;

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
import com.evdero.common.response.ResultGenerator;
import com.evdero.web.base.KvPluginRuntime;
import com.evdero.web.base.WorkerInterface;
import com.evdero.web.controller.AgentWorker;
import com.evdero.web.controller.CfgManager;
import com.evdero.web.exception.InitStoreException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * One CfgManager is created per client and handed both to KvPluginRuntime.setMemo and to the
 * AgentWorker, so the config store, the plugin runtime and the worker all share that instance.
 */
@Slf4j
public class LocalClient implements AbstractClient {
    /**
     * Per-thread flag that starts as false on every thread until a thread sets it.
     */
    private final static ThreadLocal<Boolean> MCP_CONTEXT = ThreadLocal.withInitial(() -> Boolean.FALSE);
    public final CfgManager cfgManager;
    private final WorkerInterface workerProxy;
    private final AgentWorker agentWorker;
    /**
     * Maps a session ID to the DbCfg it was opened with. Entries are added by connect and
     * reconnect only on a 200 result, and removed by reconnect and disconnect; the mere presence
     * of an entry is the validity check that most session methods use.
     */
    private final Map<String, DbCfg> sessionMap = new ConcurrentHashMap<>();

    /**
     * Order matters here: the CfgManager must exist before it is registered and passed to the
     * AgentWorker, and the proxy wraps that same worker, so proxy calls and direct agentWorker
     * calls reach one instance. An InitStoreException from these setup steps propagates to the
     * caller.
     */
    public LocalClient() throws InitStoreException {
        this.cfgManager = new CfgManager();
        KvPluginRuntime.setMemo(cfgManager);
        agentWorker = new AgentWorker(cfgManager);
        workerProxy = AgentWorker.createProxy(agentWorker);
    }

    @Override
    public Result<String> saveDbCfg(DbCfg config) {
        return cfgManager.saveDbCfg(config);
    }

    @Override
    public Result<Void> saveIssueTicket(IssueTicket ticket) {
        return cfgManager.saveIssueTicket(ticket);
    }

    @Override
    public Result<List<IssueTicket>> getIssueTickets() {
        return cfgManager.getIssueTickets();
    }

    @Override
    public Result<Void> markIssueTicketRead(long ticketId, long lastReplyId) {
        return cfgManager.markIssueTicketRead(ticketId, lastReplyId);
    }

    @Override
    public Result<List<DbCfg>> getAllDbCfg(boolean onlyTopLevel) {
        return cfgManager.getAllDbCfg(onlyTopLevel);
    }

    @Override
    public Result<Void> deleteDbCfg(String name) {
        return cfgManager.deleteDbCfg(name);
    }

    @Override
    public Result<Void> testDbCfg(DbCfg config) {
        // Unlike the other config calls, this one goes through the AgentWorker, which receives
        // cfgManager::testDbCfg as a method reference rather than the client calling the store
        // itself.
        return agentWorker.testDbCfg(config, cfgManager::testDbCfg);
    }

    @Override
    public Result<Void> updateDbCatalog(DbCfg config) {
        return cfgManager.updateDbCatalog(config);
    }

    @Override
    public Result<Void> updateCatalogName(String oldName, String newName) {
        return cfgManager.updateCatalogName(oldName, newName);
    }

    @Override
    public Result<Void> restoreAllCfg(List<DbCfg> dbCfgList) {
        return cfgManager.restoreAllCfg(dbCfgList);
    }

    @Override
    public Result<PageInfo<SqlHistory>> getSqlHistory(String catalogId, String name, String dbName, int page, int pageSize) {
        return cfgManager.getSqlHistory(catalogId, name, dbName, page, pageSize);
    }

    @Override
    public Result<Map<String, Timestamp>> getLastExportTime(DbCfg config, String catalog, String collection) {
        return cfgManager.getLastExportTime(config, catalog, collection);
    }

    @Override
    public void addLastExportTime(DbCfg config, DbObject object, String executeTime) {
        cfgManager.addLastExportTime(config, object, executeTime);
    }

    @Override
    public Result<Void> cleanupSqlHistory(int daysToKeep) {
        return cfgManager.cleanupSqlHistory(daysToKeep);
    }

    @Override
    public Result<Void> deleteSqlHistory(String catalogId, String name, List<String> dbNames) {
        return cfgManager.deleteSqlHistory(catalogId, name, dbNames);
    }

    @Override
    public Result<Integer> getValidShareCnt() {
        return cfgManager.getValidShareCnt();
    }

    @Override
    public Result<PageInfo<SharedLink>> getShareHistory(String catalogId, String name, String dbName, boolean isValid, int page, int pageSize) {
        // Delegates to querySharedLinks with the same arguments in the same order; only the method
        // name differs.
        return cfgManager.querySharedLinks(catalogId, name, dbName, isValid, page, pageSize);
    }

    @Override
    public Result<Void> deleteShareHistory(String catalogId, String name, String dbName, boolean isValid, List<String> dbNames) {
        return cfgManager.deleteShareHistory(catalogId, name, dbName, isValid, dbNames);
    }

    @Override
    public Result<Void> addSharedLink(SharedLink sharedLink) {
        return cfgManager.addSharedLink(sharedLink);
    }

    @Override
    public Result<Void> invalidateSharedLink(String path) {
        return cfgManager.invalidateSharedLink(path);
    }

    @Override
    public Result<SharedLink> getSharedLinkByPath(String path) {
        return cfgManager.getSharedLinkByPath(path);
    }

    @Override
    public Result<String> connect(DbCfg config) {
        // Only a 200 result registers the session: its data is the new session ID, stored with
        // config so later calls can find the database identifier. A failed connect leaves the map
        // unchanged and returns the worker's result as is.
        Result<String> connect = workerProxy.connect(config);
        if (connect.getCode() == 200) {
            String sessionId = connect.getData();
            sessionMap.put(sessionId, config);
        }
        return connect;
    }

    @Override
    public Result<String> reconnect(DbCfg config, String sessionId) {
        // The old ID is removed before the worker is called, so it stays unknown to this client
        // even if the reconnect fails. On 200 the ID carried in the result, which may differ from
        // the old one, is mapped to config.
        sessionMap.remove(sessionId);
        Result<String> connect = workerProxy.reconnect(config, sessionId);
        if (connect.getCode() == 200) {
            String newSessionId = connect.getData();
            sessionMap.put(newSessionId, config);
        }
        return connect;
    }

    @Override
    public Result<Void> setAutoCommit(String sessionId, boolean autoCommit) {
        // The lookup only checks that the session is registered; the DbCfg itself is not used in
        // this method.
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.setAutoCommit(sessionId, autoCommit);
    }

    @Override
    public boolean isAutoCommit(String sessionId) {
        // Goes straight to the proxy with no map lookup, and returns a plain boolean rather than a
        // Result, so an unknown ID is left for the worker to handle.
        return workerProxy.isAutoCommit(sessionId);
    }

    @Override
    public Result<Void> updateSchema(String sessionId, String schemaName, boolean enabled) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        // Stored against the database identifier rather than the session, so the setting applies
        // to every session opened on a DbCfg with the same identifier; the worker is not
        // contacted.
        return cfgManager.updateSchema(config.getDbIdentifier(), schemaName, enabled);
    }

    @Override
    public Result<Void> setDefaultSchema(String sessionId, String schemaName) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.setDefaultSchema(sessionId, schemaName);
    }

    @Override
    public Result<Void> disconnect(String sessionId, boolean autoCommit, String catalogId) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        // The session is checked first so an unknown ID never reaches the worker.
        Result<Void> result = workerProxy.disconnect(sessionId, autoCommit, catalogId);
        if (result.getCode() == 200) {
            // The two-argument remove deletes the entry only if it still maps to this same config,
            // so an entry replaced in the meantime is kept. On a non-200 result the session stays
            // registered and disconnect can be tried again.
            sessionMap.remove(sessionId, config);
        }
        return result;
    }

    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        // A worker failure is returned unchanged, before any favorite lookup or sorting.
        Result<List<DBSchema>> result = workerProxy.getSchemaList(sessionId);
        if (result.getCode() != 200) {
            return result;
        }
        List<DBSchema> schemaList = result.getData();
        // Favorites are looked up by database identifier and matched with an exact, case-sensitive
        // contains on schema names, so favorite "hr" does not mark schema "HR". Each schema does a
        // linear scan of the favorites list.
        List<String> favoriteSchemas = cfgManager.getFavoriteSchemas(config.getDbIdentifier());
        for (DBSchema schema : schemaList) {
            if (favoriteSchemas.contains(schema.getSchemaName())) {
                schema.setFavorite(true);
            }
        }
        // Sort by favorite, then by name
        schemaList.sort((s1, s2) -> {
            // Favorites come first, then case-insensitive name order within each group. For
            // example, with favorites [HR] and schemas SYS, app, HR, the result is HR, app, SYS:
            // HR wins as the only favorite, and "app" sorts before "SYS" once case is ignored.
            if (s1.isFavorite() && !s2.isFavorite()) {
                return -1;
            } else if (!s1.isFavorite() && s2.isFavorite()) {
                return 1;
            } else {
                return s1.getSchemaName().compareToIgnoreCase(s2.getSchemaName());
            }
        });
        // The list taken from result was sorted in place, so the Result handed back carries the
        // flagged and ordered schemas.
        return result;
    }

    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schema, List<ObjectType> type) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        // Enum names are turned into words by swapping underscores for spaces, so a constant named
        // like PACKAGE_BODY would be sent as "PACKAGE BODY". An empty type list becomes an empty
        // list of names and is still passed on.
        List<String> types = type.stream().map(Enum::name).map(s -> s.replace("_", " ")).toList();
        return workerProxy.getObjectList(sessionId, schema, types);
    }

    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.getTables(sessionId, schemaName);
    }

    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schema) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.getExportableObjects(sessionId, schema);
    }

    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schema, String name) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.getTableAndView(sessionId, schema, name);
    }

    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schema, String name) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.getIndex(sessionId, schema, name);
    }

    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schema, String name) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.getConstraint(sessionId, schema, name);
    }

    @Override
    public Result<DbTablespace> getDataFile(String sessionId, String name) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.getDataFile(sessionId, name);
    }

    @Override
    public Result<DbPackage> getPackage(String sessionId, String schema, String name) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.getPackage(sessionId, schema, name);
    }

    @Override
    public Result<DbType> getType(String sessionId, String schema, String name) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.getType(sessionId, schema, name);
    }

    @Override
    public Result<DbData> execute(String sessionId, SqlWrapper wrapper) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.execute(sessionId, wrapper);
    }

    @Override
    public Result<DbData> executeBatch(String sessionId, SqlWrapper wrapper, List<List<Object>> arguments) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.executeBatch(sessionId, wrapper, arguments);
    }

    @Override
    public Result<DbData> loadMoreData(String sessionId, String resultSetId) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.loadMoreData(sessionId, resultSetId);
    }

    @Override
    public Result<Boolean> stop(String sessionId, SqlWrapper wrapper) {
        // Sent to the worker without the session lookup, so stopping a statement does not depend
        // on the map entry.
        return workerProxy.stop(sessionId, wrapper);
    }

    @Override
    public Result<Void> closeResultSet(String sessionId, String resultSetId) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.closeResultSet(sessionId, resultSetId);
    }

    @Override
    public Result<Reader> getDataReader(String sessionId, String resultSetId) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.getDataReader(sessionId, resultSetId);
    }

    @Override
    public Result<ObjectInputStream> getObjectInputStream(String sessionId, String type, String tableName, boolean all, boolean closeOnLast) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        // The worker writes serialized objects into pos, and the returned ObjectInputStream reads
        // them from the connected pis.
        PipedOutputStream pos = new PipedOutputStream();
        try {
            PipedInputStream pis = new PipedInputStream(pos);
            workerProxy.writeObject(sessionId, type, tableName, pos, all, closeOnLast);
            // The ObjectInputStream constructor reads the stream header from pis, so the worker
            // must have started writing to pos by then. Piped streams are meant for a writer and a
            // reader on different threads.
            return ResultGenerator.genOkResult(new ObjectInputStream(pis));
        } catch (IOException e) {
            log.error("Failed to get object input stream", e);
            return ResultGenerator.genFailedResult("Failed to get object input stream");
        }
    }

    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String resultSetId) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.getDataInputStream(sessionId, resultSetId);
    }

    @Override
    public Result<String> uploadTempFile(String fileName, String chunkMd5) {
        // Nothing is read or stored here: the call always succeeds, echoes chunkMd5 back as the
        // data and ignores fileName.
        return ResultGenerator.genOkResult(chunkMd5);
    }

    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper wrapper) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.explain(sessionId, wrapper);
    }

    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schema, boolean readColumns) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.getObjectsFast(sessionId, schema, readColumns);
    }

    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schema, String name) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.getColumnsFast(sessionId, schema, name);
    }

    @Override
    public Result<Void> commit(String sessionId) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.commit(sessionId);
    }

    @Override
    public Result<Void> rollback(String sessionId) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.rollback(sessionId);
    }

    @Override
    public Result<String> loadDDL(String sessionId, DbObject object, ObjectOption option) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.loadDDL(sessionId, object, option);
    }

    @Override
    public Result<Void> compile(String sessionId, DbObject object) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        return workerProxy.compile(sessionId, object);
    }

    @Override
    public Result<PageInfo<JobLog>> getJobLog(String sessionId, String owner, String jobName, String jobSubName, String status, int page, int size) {
        // Goes directly to the AgentWorker's Oracle worker, without workerProxy or the session
        // lookup; page and size pass through unchanged.
        return agentWorker.getOracleWorker().getJobLog(sessionId, owner, jobName, jobSubName, status, page, size);
    }

    @Override
    public Result<Scheduler> getScheduler(String sessionId) {
        // Same direct route as getJobLog, with no session lookup.
        return agentWorker.getOracleWorker().getScheduler(sessionId);
    }

    @Override
    public Result<Void> saveImportMapping(String dbIdentifier, String mappingData) {
        // Import mappings are keyed by the dbIdentifier the caller supplies, not by a session, so
        // these calls work without a connection.
        return cfgManager.saveImportMapping(dbIdentifier, mappingData);
    }

    @Override
    public Result<java.util.List<ImportMapping>> getAllImportMappings() {
        return cfgManager.getAllImportMappings();
    }

    @Override
    public Result<ImportMapping> getImportMappingByName(String dbIdentifier) {
        // Looks the mapping up by the dbIdentifier argument.
        return cfgManager.getImportMappingByName(dbIdentifier);
    }

    @Override
    public Result<Void> deleteImportMapping(String dbIdentifier) {
        return cfgManager.deleteImportMapping(dbIdentifier);
    }

    @Override
    public Result<java.util.Map<String, Integer>> getFreqColumns(String sessionId, String schemaName, String tableName) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        // Reads frequent columns under the session's database identifier, so every session on the
        // same database shares one set.
        return cfgManager.getFreqColumns(config.getDbIdentifier(), schemaName, tableName);
    }

    // Local-only helpers
    Result<Map<String, Integer>> getLocalFreqColumns(String schemaName, String tableName) {
        // Passes the empty identifier where the session-based calls pass a DbCfg identifier, so
        // these package-private helpers need no open session.
        return cfgManager.getFreqColumns("", schemaName, tableName);
    }

    Result<Void> saveLocalFreqColumn(String schemaName, String tableName, String columnName) {
        // Writes under the same empty identifier that getLocalFreqColumns reads, so the two
        // helpers see the same entries.
        return cfgManager.saveFreqColumn("", schemaName, tableName, columnName);
    }

    @Override
    public Result<Void> saveFreqColumn(String sessionId, String schemaName, String tableName, String columnName) {
        DbCfg config = sessionMap.get(sessionId);
        if (config == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        // Saved under the DbCfg identifier, the same key getFreqColumns reads, so a column saved
        // through one session is visible to other sessions on that database.
        return cfgManager.saveFreqColumn(config.getDbIdentifier(), schemaName, tableName, columnName);
    }
}
