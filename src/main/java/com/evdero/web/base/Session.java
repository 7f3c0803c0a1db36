package com.evdero.web.base;

import com.evdero.common.dto.DbCfg;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * One open database session of a worker: its connection, the configuration it was opened with,
 * its own dialect adapter, and what its statements left behind for later calls - result sets
 * parked for paging (with the execution id that produced them) and the rest of large values
 * (streams, BLOBs, CLOB readers) kept until the client fetches them.
 */
@Slf4j
public class Session {
    @Getter
    private final String sessionId;
    @Getter
    @Setter
    private volatile Connection connection;
    @Getter
    private final DbCfg dbCfg;
    @Getter
    private final JdbcAdapter adapter;
    /**
     * True while the session holds uncommitted changes.
     */
    @Getter
    @Setter
    private volatile boolean dirty;

    @Getter
    private final Map<String, ResultSet> resultSetMap = new ConcurrentHashMap<>();
    /**
     * Has an entry only for result sets parked with a non-null execution id.
     */
    private final Map<String, String> executionIdMap = new ConcurrentHashMap<>();
    private final Map<String, InputStream> streamMap = new ConcurrentHashMap<>();
    private final Map<String, Blob> blobMap = new ConcurrentHashMap<>();
    private final Map<String, Reader> clobMap = new ConcurrentHashMap<>();

    public Session(String sessionId, Connection connection, DbCfg dbCfg, JdbcAdapter adapter) {
        this.sessionId = sessionId;
        this.connection = connection;
        this.dbCfg = dbCfg;
        this.adapter = adapter;
    }

    public void addResultSet(String resultSetId, ResultSet resultSet) {
        resultSetMap.put(resultSetId, resultSet);
    }

    /**
     * Park a result set together with the execution id that produced it, so paging can be
     * cancelled under the same id.
     */
    public void addResultSet(String resultSetId, ResultSet resultSet, String executionId) {
        resultSetMap.put(resultSetId, resultSet);
        if (executionId != null) {
            executionIdMap.put(resultSetId, executionId);
        }
    }

    public ResultSet getResultSet(String resultSetId) {
        // ConcurrentHashMap rejects null keys, so a null id gets null here instead of a
        // NullPointerException. The other getters do the same.
        return resultSetId == null ? null : resultSetMap.get(resultSetId);
    }

    public String getExecutionId(String resultSetId) {
        return resultSetId == null ? null : executionIdMap.get(resultSetId);
    }

    /**
     * @return the removed result set, or null when none is parked under the id
     */
    public ResultSet removeResultSet(String resultSetId) {
        if (resultSetId == null) {
            return null;
        }
        // Removed along with the result set so that a later one parked under the same id does not
        // inherit this execution id.
        executionIdMap.remove(resultSetId);
        return resultSetMap.remove(resultSetId);
    }

    /**
     * ConcurrentHashMap throws on null keys and values, so neither the id nor the stream may be
     * null. The same holds for the other add methods.
     */
    public void addStream(String streamId, InputStream inputStream) {
        streamMap.put(streamId, inputStream);
    }

    public InputStream getStream(String streamId) {
        return streamId == null ? null : streamMap.get(streamId);
    }

    public void addBlob(String blobId, Blob blob) {
        blobMap.put(blobId, blob);
    }

    public Blob getBlob(String blobId) {
        return blobId == null ? null : blobMap.get(blobId);
    }

    public void addClob(String clobId, Reader reader) {
        clobMap.put(clobId, reader);
    }

    public Reader getClob(String clobId) {
        return clobId == null ? null : clobMap.get(clobId);
    }

    /**
     * Close and forget everything the session's statements left behind: parked result sets,
     * streams, BLOBs and CLOB readers.
     */
    public void clearResult() {
        resultSetMap.values().forEach(resultSet -> {
            try {
                // A failure is only logged and the loop goes on, so one broken result set does not
                // keep the rest open.
                resultSet.close();
            } catch (SQLException e) {
                log.debug("Failed to close result set", e);
            }
        });
        resultSetMap.clear();
        executionIdMap.clear();
        streamMap.values().forEach(stream -> {
            try {
                stream.close();
            } catch (IOException e) {
                log.debug("Failed to close stream", e);
            }
        });
        streamMap.clear();
        blobMap.values().forEach(blob -> {
            try {
                blob.free();
            } catch (SQLException | AbstractMethodError | UnsupportedOperationException e) {
                log.debug("Failed to free blob", e);
            }
        });
        blobMap.clear();
        clobMap.values().forEach(reader -> {
            try {
                reader.close();
            } catch (IOException e) {
                log.debug("Failed to close clob reader", e);
            }
        });
        clobMap.clear();
    }
}
