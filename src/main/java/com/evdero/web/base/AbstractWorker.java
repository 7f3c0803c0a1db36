/*
 * Base class for JDBC database workers: it keeps open sessions in a map keyed by session ID, each
 * holding a connection, its config and an adapter from the supplied factory, and implements the
 * session-level operations (reconnect, auto-commit, disconnect) while subclasses supply
 * connecting, connection lookup and the schema, DDL and execution calls. processData turns
 * result-set columns into row entries, keeping only the first 1024 bytes or characters of large
 * binary and character values and leaving the whole or remaining value with the session under a
 * random ID, which getDataReader later hands out for character data. processOutData does the same
 * for callable-statement out parameters, and processInParam goes the other way, binding values by
 * their declared JDBC types. writeObject streams a whole table as serialized maps over a pipe from
 * its own thread. Cancellation calls are handed to StatementCancellationManager.
 */
package com.evdero.web.base;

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
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.LostTypes;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.UUIDUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds what all sessions of one worker share: the session map, the memo that remembers a config's
 * last schema, and the supplier that gives each new session its own JdbcAdapter.
 */
public abstract class AbstractWorker implements WorkerInterface {

    /**
     * Size of the prefix eagerly read from large binary and character values, in bytes or
     * characters; it is also the buffer size used by every copy loop in this class.
     */
    public static final int PREFETCH_LENGTH = 1024;
    /**
     * 60 * 1000 gives 60000, which is 60 seconds when read as milliseconds.
     */
    public static final int DEFAULT_READ_TIMEOUT = 60 * 1000;
    /**
     * 3 * 1000 gives 3000, which is 3 seconds when read as milliseconds.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 3 * 1000;
    /**
     * Used by writeObject as the row interval for progress logging and flushing; the boxed Integer
     * is unboxed in the modulo test.
     */
    public static final Integer PAGE_SIZE = 1000;
    /**
     * Placeholder value for serialization
     */
    private static final String UNSERIALIZABLE_PLACEHOLDER = "<UNSERIALIZABLE>";
    private static final Logger log = LoggerFactory.getLogger(AbstractWorker.class);

    /**
     * Cache for serialization capability results
     */
    private static final Map<Class<?>, Boolean> SERIALIZABLE_TYPE_CACHE = new ConcurrentHashMap<>();

    /**
     * Lookups by an unknown ID return null, which each method here turns into a failed result,
     * false, 0 or an exception; reconnect and disconnect remove entries, so a session must be put
     * here under its ID before these methods can work on it.
     */
    protected final Map<String, Session> sessionMap = new ConcurrentHashMap<>();
    /**
     * disconnect uses it to save the schema that was active for a config ID, so a later connection
     * can start there.
     */
    protected final Memo memo;
    /**
     * Object type names with underscores replaced by spaces, e.g. MATERIALIZED_VIEW becomes
     * "MATERIALIZED VIEW"; toList makes the list unmodifiable.
     */
    protected final List<String> cacheTypes;

    /**
     * Called once by every createSession call, so the adapter a session gets is whatever the
     * supplier returns at that moment.
     */
    private final Supplier<JdbcAdapter> adapterFactory;

    /**
     * The seven cacheTypes entries are fixed here; memo and the factory are stored as given, with
     * no null checks.
     */
    public AbstractWorker(Memo memo, Supplier<JdbcAdapter> adapterFactory) {
        this.memo = memo;
        this.adapterFactory = adapterFactory;
        this.cacheTypes = Stream.of(
                        ObjectType.TABLE,
                        ObjectType.VIEW,
                        ObjectType.FUNCTION,
                        ObjectType.PROCEDURE,
                        ObjectType.MATERIALIZED_VIEW,
                        ObjectType.SYNONYM,
                        ObjectType.PACKAGE
                ).map(ObjectType::name)
                .map(s -> s.replace("_", " ")).toList();
    }

    /**
     * Only builds the Session; it does not put it into sessionMap, so the caller must register it
     * under the same sessionId before getSessionAdapter or the other lookups can find it.
     */
    protected Session createSession(String sessionId, Connection connection, DbCfg dbCfg) {
        return new Session(sessionId, connection, dbCfg, adapterFactory.get());
    }

    /**
     * Unlike most methods here this throws IllegalStateException instead of returning a failed
     * result; in writeObject that exception is caught by the background thread and only logged.
     */
    protected JdbcAdapter getSessionAdapter(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null || session.getAdapter() == null) {
            throw new IllegalStateException("Session adapter is unavailable: " + sessionId);
        }
        return session.getAdapter();
    }

    /**
     * Get database connection
     *
     * @param dbCfg connection dbCfg
     * @return operation result
     */
    @Override
    public abstract Result<String> connect(DbCfg dbCfg);

    @Override
    public Result<String> reconnect(DbCfg dbCfg, String sessionId) {
        // Removing the entry first means no other call can look up the session while its
        // connection is being torn down; a missing session goes straight to connect.
        var session = sessionMap.remove(sessionId);
        if (session != null) {
            // Clear results
            session.clearResult();
            // Close connection
            var connection = session.getConnection();
            if (connection != null) {
                // Each cached statement is closed on its own, so one close failure is logged and
                // the loop still closes the rest.
                session.getResultSetMap().values().forEach(statement -> {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        log.error("Failed to close statement", e);
                    }
                });
                try {
                    // Rolling back before closing throws away uncommitted work of the old
                    // connection rather than leaving it to the driver's close behaviour.
                    connection.rollback();
                    connection.close();
                } catch (SQLException e) {
                    log.error("Failed to disconnect", e);
                }
            }
        }
        // The outcome is whatever connect returns for the given config, reached whether or not the
        // old session existed.
        return connect(dbCfg);
    }

    /**
     * setAutoCommit
     *
     * @param sessionId session ID
     * @param autoCommit auto commit flag
     * @return result
     */
    @Override
    public Result<Void> setAutoCommit(String sessionId, boolean autoCommit) {
        // Unknown session and missing connection give two different localized failure messages, so
        // the caller can tell them apart.
        var session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        var connection = session.getConnection();
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectionInvalid"));
        } else {
            try {
                // A driver error is returned as a failure whose localized template is filled with
                // the driver message through formatted.
                connection.setAutoCommit(autoCommit);
                log.info("Set auto commit to {}", autoCommit);
            } catch (SQLException e) {
                log.error("Failed to set auto commit", e);
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SetAutoCommitFailed")
                        .formatted(e.getMessage()));
            }
        }
        return ResultGenerator.genOkResult();
    }

    @Override
    public boolean isAutoCommit(String sessionId) {
        // False also stands for an unknown session, a missing connection or a driver error, so a
        // false result does not prove the connection is in manual-commit mode.
        var session = sessionMap.get(sessionId);
        if (session == null) {
            return false;
        }
        var connection = session.getConnection();
        if (connection == null) {
            return false;
        } else {
            try {
                return connection.getAutoCommit();
            } catch (SQLException e) {
                log.error("Failed to get auto commit", e);
                return false;
            }
        }
    }

    @Override
    public abstract Result<Void> setDefaultSchema(String sessionId, String schema);

    /**
     * writeObject and activeDatabaseConnections treat a null return as no connection.
     */
    protected abstract Connection getConnection(String sessionId);

    /**
     * Reports 0 or 1 only; a closed connection, a null one, a SQLException or any RuntimeException
     * from the lookup all count as 0.
     */
    public int activeDatabaseConnections(String sessionId) {
        try {
            var connection = getConnection(sessionId);
            return (connection != null && !connection.isClosed()) ? 1 : 0;
        } catch (SQLException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * Returns three entries in order: the current schema (or the catalog when the schema is null
     * or empty), the identifier case rule the driver reports, and the catalog.
     */
    public String[] authorizationContext(String sessionId) throws SQLException {
        var connection = getConnection(sessionId);
        var metaData = connection.getMetaData();
        String username = connection.getSchema();
        if (username == null || username.isEmpty()) {
            username = connection.getCatalog();
        }
        // Lower-case storage is tested first, so a driver reporting both gives LOWER; reporting
        // neither gives EXACT.
        return new String[]{
                username,
                metaData.storesLowerCaseIdentifiers() ? "LOWER" : metaData.storesUpperCaseIdentifiers() ? "UPPER" : "EXACT",
                connection.getCatalog()
        };
    }

    /**
     * Get currently connected database (Schema) list
     *
     * @param sessionId session ID
     * @return operation result
     */
    @Override
    public abstract Result<List<DBSchema>> getSchemaList(String sessionId);

    /**
     * Get object list in database
     *
     * @param sessionId   session ID
     * @param schemaName  schema name, null means all
     * @param objectTypes object types
     * @return operation result
     */
    @Override
    public abstract Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes);

    /**
     * Get exportable objects
     *
     * @param sessionId  session ID
     * @param schemaName schema name
     * @return operation result
     */

    @Override
    public abstract Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName);

    /**
     * getTables
     *
     * @param sessionId  session ID
     * @param schemaName schema name
     * @return tables
     */
    @Override
    public abstract Result<List<DbTable>> getTables(String sessionId, String schemaName);

    /**
     * getTable
     *
     * @param sessionId  session ID
     * @param schemaName schema name
     * @param tableName  table name
     * @return table
     */
    @Override
    public abstract Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String tableName);

    /**
     * getIndex
     *
     * @param sessionId  session ID
     * @param schemaName schema name
     * @param indexName  index name
     * @return index
     */
    @Override
    public abstract Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName);

    /**
     * getConstraint
     *
     * @param sessionId      session ID
     * @param schemaName     schema name
     * @param constraintName constraint name
     * @return constraint
     */
    @Override
    public abstract Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName);

    /**
     * Load the DDL of a database object
     *
     * @param sessionId session ID
     * @param dbObject  database object
     * @return operation result
     */
    @Override
    public abstract Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption objectOption);

    /**
     * Execute SQL
     *
     * @param sessionId session ID
     * @param sqlWrapper sql object
     * @return operation result
     */
    @Override
    public abstract Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper);

    /**
     * Reads out parameters after a call: outTypes holds their JDBC type codes and the parameter
     * index is start + i + 1, so with start 2 the first out value is read from parameter 3; any
     * type not listed below is read through defaultGetter with that index.
     */
    protected DbData.Row processOutData(List<String> typeNames, int start, List<Integer> outTypes, CallableStatement callableStatement, Session session,
                                        Function<Integer, Object> defaultGetter) throws SQLException, IOException {
        var row = new DbData.Row();
        for (int i = 0; i < outTypes.size(); i++) {
            // JDBC parameter positions are 1-based, hence the + 1 after the offset of the in
            // parameters.
            int index = start + i + 1;
            switch (outTypes.get(i)) {
                // -101 and -102 are vendor-specific timestamp types
                case LostTypes.TIMESTAMPLTZ, LostTypes.TIMESTAMPTZ, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE ->
                        row.add(callableStatement.getTimestamp(index));
                case Types.BIT -> row.add(callableStatement.getBoolean(index));
                // The whole byte array is read at once and wrapped without a session or ID, so no
                // remainder is left with the session for these types.
                case Types.VARBINARY, Types.BINARY, Types.LONGVARBINARY -> {
                    var content = callableStatement.getBytes(index);
                    var blob = new BlobClip(content);
                    blob.setType(outTypes.get(i));
                    row.add(blob);
                }
                case Types.SMALLINT, Types.BOOLEAN -> row.add(callableStatement.getShort(index));
                case Types.DATE -> row.add(callableStatement.getDate(index));
                // A BLOB longer than 1024 bytes keeps its first 1024 bytes as content and its
                // binary stream is stored in the session under a fresh ID; e.g. a 5000-byte BLOB
                // gives 1024 bytes of content and fullLoaded false.
                case Types.BLOB -> {
                    var blob = callableStatement.getBlob(index);
                    var blobId = UUIDUtil.randomString();
                    var blobClip = new BlobClip(session.getSessionId(), blobId);
                    blobClip.setType(Types.BLOB);
                    if (blob != null) {
                        if (blob.length() > PREFETCH_LENGTH) {
                            // Blob.getBytes counts positions from 1, so this reads bytes 1 to
                            // 1024.
                            blobClip.setContent(blob.getBytes(1, PREFETCH_LENGTH));
                            session.addStream(blobId, blob.getBinaryStream());
                            blobClip.setFullLoaded(false);
                        } else {
                            // The cast to int is fine here because this branch only runs when the
                            // length is at most 1024.
                            blobClip.setContent(blob.getBytes(1, (int) blob.length()));
                            blobClip.setFullLoaded(true);
                        }
                    } else {
                        blobClip.setContent(null);
                        blobClip.setFullLoaded(true);
                    }
                    row.add(blobClip);
                }
                // One read of up to 1024 characters decides the case: fewer than 1024 marks the
                // clip complete and registers an empty reader, so getDataReader still finds the
                // ID; a full buffer registers the live reader, which continues after the
                // characters already read.
                case Types.CLOB, Types.NCLOB -> {
                    var clob = callableStatement.getCharacterStream(index);
                    var clobId = UUIDUtil.randomString();
                    var clobClip = new ClobClip(session.getSessionId(), clobId);
                    if (clob != null) {
                        char[] data = new char[PREFETCH_LENGTH];
                        // Read up to PREFETCH_LENGTH characters
                        int readLength = clob.read(data, 0, PREFETCH_LENGTH);
                        // read returns -1 for an empty value, which leaves the content unset while
                        // the clip is still marked fully loaded below.
                        if (readLength > 0) {
                            clobClip.setContent(new String(data, 0, readLength));
                        }
                        if (readLength < PREFETCH_LENGTH) {
                            clobClip.setFullLoaded(true);
                            session.addClob(clobId, new StringReader(""));
                        } else {
                            session.addClob(clobId, clob);
                        }
                    } else {
                        clobClip.setContent(null);
                        clobClip.setFullLoaded(true);
                        session.addClob(clobId, new StringReader(""));
                    }
                    row.add(clobClip);
                }
                default -> row.add(defaultGetter.apply(index));
            }
        }
        return row;
    }

    /**
     * index is zero-based and becomes the JDBC position index + 1; the bind method is chosen from
     * sqlWrapper.getInTypes at the same index, and when that list is null or too short the value
     * goes through setObject.
     */
    protected void processInParam(SqlWrapper sqlWrapper, int index, Connection connection, PreparedStatement preparedStatement, Object value) throws SQLException, IOException {
        List<Integer> inTypes;
        if ((inTypes = sqlWrapper.getInTypes()) != null && inTypes.size() > index) {
            switch (inTypes.get(index)) {
                // A remote file path wins over in-memory content; with neither, SQL NULL is bound
                // as BINARY.
                case Types.VARBINARY, Types.BINARY, Types.LONGVARBINARY -> {
                    var blob = (BlobClip) value;
                    if (blob.getRemotePath() != null) {
                        var file = new File(blob.getRemotePath());
                        var fis = new FileInputStream(file);
                        preparedStatement.setBinaryStream(index + 1, fis);
                    } else if (blob.getContent() != null) {
                        var fis = new ByteArrayInputStream(blob.getContent());
                        preparedStatement.setBinaryStream(index + 1, fis);
                    } else {
                        preparedStatement.setNull(index + 1, Types.BINARY);
                    }
                }
                // A file is copied into a connection-created Blob in 1024-byte chunks; the
                // try-with-resources closes both streams before setBlob, so the Blob is fully
                // written when it is bound.
                case Types.BLOB -> {
                    var blobClip = (BlobClip) value;
                    if (blobClip.getRemotePath() != null) {
                        var file = new File(blobClip.getRemotePath());
                        var blob = connection.createBlob();
                        byte[] buffer = new byte[PREFETCH_LENGTH];
                        try (var fis = new FileInputStream(file);
                             var outputStream = blob.setBinaryStream(1)) {
                            int bytesRead;
                            while ((bytesRead = fis.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        }
                        preparedStatement.setBlob(index + 1, blob);
                    } else if (blobClip.getContent() != null) {
                        var fis = new ByteArrayInputStream(blobClip.getContent());
                        preparedStatement.setBinaryStream(index + 1, fis);
                    } else {
                        preparedStatement.setNull(index + 1, Types.BLOB);
                    }
                }
                // Same order as for BLOB: file copied into a new Clob through a character writer,
                // then in-memory text through a StringReader, then SQL NULL as CLOB.
                case Types.CLOB, Types.NCLOB -> {
                    var clobClip = (ClobClip) value;
                    if (clobClip.getRemotePath() != null) {
                        var file = new File(clobClip.getRemotePath());
                        var clob = connection.createClob();
                        try (var fileReader = new FileReader(file);
                             var writer = clob.setCharacterStream(1)) {
                            char[] buffer = new char[PREFETCH_LENGTH];
                            int bytesRead;
                            while ((bytesRead = fileReader.read(buffer)) != -1) {
                                writer.write(buffer, 0, bytesRead);
                            }
                        }
                        preparedStatement.setClob(index + 1, clob);
                    } else if (clobClip.getContent() != null) {
                        preparedStatement.setCharacterStream(index + 1, new StringReader(clobClip.getContent()));
                    } else {
                        preparedStatement.setNull(index + 1, Types.CLOB);
                    }
                }
                // The value must already be of the matching Java type; a different type throws
                // ClassCastException, and for the primitive casts below a null value throws
                // NullPointerException on unboxing.
                case Types.DATE -> preparedStatement.setDate(index + 1, (Date) value);
                // -101 and -102 are vendor-specific timestamp types
                case LostTypes.TIMESTAMPLTZ, LostTypes.TIMESTAMPTZ, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE ->
                        preparedStatement.setTimestamp(index + 1, (Timestamp) value);
                // BOOLEAN shares this branch with BIT, so both expect a Boolean value.
                case Types.BIT, Types.BOOLEAN -> preparedStatement.setBoolean(index + 1, (boolean) value);
                case Types.INTEGER -> preparedStatement.setInt(index + 1, (int) value);
                case Types.BIGINT -> preparedStatement.setLong(index + 1, (long) value);
                case Types.FLOAT -> preparedStatement.setFloat(index + 1, (float) value);
                case Types.DOUBLE -> preparedStatement.setDouble(index + 1, (double) value);
                case Types.DECIMAL -> preparedStatement.setBigDecimal(index + 1, (BigDecimal) value);
                case Types.CHAR, Types.VARCHAR -> preparedStatement.setString(index + 1, (String) value);
                case Types.SMALLINT -> preparedStatement.setShort(index + 1, (short) value);
                // The element SQL type name comes from the Java array class, e.g. an Integer[] {1,
                // 2} is sent as createArrayOf("INTEGER", ...); primitive arrays such as int[]
                // match no case and throw SQLException.
                case Types.ARRAY -> {
                    if (value == null) {
                        preparedStatement.setArray(index + 1, null);
                    } else {
                        Array array = switch (value) {
                            case String[] strings -> connection.createArrayOf("VARCHAR", strings);
                            case Integer[] integers -> connection.createArrayOf("INTEGER", integers);
                            case Long[] longs -> connection.createArrayOf("BIGINT", longs);
                            case Double[] doubles -> connection.createArrayOf("DOUBLE", doubles);
                            case Float[] floats -> connection.createArrayOf("FLOAT", floats);
                            case Short[] shorts -> connection.createArrayOf("SMALLINT", shorts);
                            default -> throw new SQLException("Unsupported array type");
                        };
                        preparedStatement.setArray(index + 1, array);
                    }
                }
                // Types.NULL is bound as SQL NULL whatever value was passed.
                case Types.NULL -> preparedStatement.setNull(index + 1, Types.NULL);
                // Any declared type not listed above falls back to setObject and the driver's own
                // mapping.
                default -> preparedStatement.setObject(index + 1, value);
            }
        } else {
            preparedStatement.setObject(index + 1, value);
        }
    }

    /**
     * Register a statement for cancellation support
     */
    protected void registerStatement(String sessionId, Statement statement) {
        // Null arguments are ignored, so callers can pass what they have without checks.
        if (sessionId != null && statement != null) {
            StatementCancellationManager.getInstance().registerStatement(sessionId, statement);
        }
    }


    /**
     * Register a result set for cancellation support
     */
    protected void registerResultSet(String sessionId, ResultSet resultSet) {
        // Null arguments are ignored here too; the result set is handed to the manager under the
        // session ID.
        if (sessionId != null && resultSet != null) {
            StatementCancellationManager.getInstance().registerResultSet(sessionId, resultSet);
        }
    }

    /**
     * Unregister a statement from cancellation support
     */
    protected void unregisterStatement(String sessionId) {
        // Unregistering is keyed only by session ID and skipped when it is null.
        if (sessionId != null) {
            StatementCancellationManager.getInstance().unregisterStatement(sessionId);
        }
    }

    /**
     * Unregister a result set from cancellation support
     */
    protected void unregisterResultSet(String sessionId) {
        // Same null rule as for statements: a null session ID does nothing.
        if (sessionId != null) {
            StatementCancellationManager.getInstance().unregisterResultSet(sessionId);
        }
    }

    /**
     * Check if current execution has been cancelled
     */
    protected boolean isCancelled(String sessionId) {
        // A null session ID always reads as not cancelled.
        if (sessionId != null) {
            return StatementCancellationManager.getInstance().isCancelled(sessionId);
        }
        return false;
    }

    /**
     * Stop currently executing SQL statement
     * Uses StatementCancellationManager to properly cancel statements
     *
     * @param sessionId session ID
     * @param sqlWrapper SqlWrapper containing execution ID to cancel
     * @return operation result
     */
    @Override
    public Result<Boolean> stop(String sessionId, SqlWrapper sqlWrapper) {
        // Cancellation is keyed by the execution ID from the wrapper, not by the session ID, so a
        // wrapper without one fails with false.
        if (sqlWrapper == null || sqlWrapper.getExecutionId() == null) {
            log.warn("Cannot cancel execution: sqlWrapper or executionId is null");
            return ResultGenerator.genFailedResult("Invalid execution ID", false);
        }

        // Request cancellation using the centralized cancellation manager
        boolean cancelled = StatementCancellationManager.getInstance().cancelExecution(sqlWrapper.getExecutionId());

        // An OK result carries the manager's answer, so success here can still hold false when
        // nothing was cancelled.
        return ResultGenerator.genOkResult(cancelled);
    }

    /**
     * Find virtual row ID column
     *
     * @param connection connection
     * @param schemaName schema name
     * @param tableName  table name
     * @return virtual row ID column
     * @throws SQLException database exception
     */
    protected static DbData.Column getVirtualRowId(Connection connection, String schemaName, String tableName) throws SQLException {
        // A null catalog means the catalog is not used to narrow the metadata search.
        return getVirtualRowId(connection, null, schemaName, tableName);
    }

    /**
     * Find virtual row ID column
     *
     * @param connection  connection
     * @param catalogName catalog name
     * @param schemaName  schema name
     * @param tableName   table name
     * @return virtual row ID column
     * @throws SQLException database exception
     */
    protected static DbData.Column getVirtualRowId(Connection connection, String catalogName, String schemaName, String tableName) throws SQLException {
        // Builds a synthetic column labelled ROWID of type Types.ROWID whose refColumnNames list
        // the key columns; returns null when neither a primary key nor a unique index gives any
        // columns.
        var databaseMetaData = connection.getMetaData();
        var resultSet = databaseMetaData.getPrimaryKeys(catalogName, schemaName, tableName);
        DbData.Column column = null;
        // Each primary-key row adds one column name; the column object is made on the first row
        // and takes the table name and the key name from it.
        while (resultSet.next()) {
            if (column == null) {
                column = new DbData.Column();
                column.setTableName(resultSet.getString("TABLE_NAME"));
                column.setName(resultSet.getString("PK_NAME"));
                column.setLabel("ROWID");
                column.setType(Types.ROWID);
                column.setTypeName("ROWID");
            }
            String columnName = resultSet.getString("COLUMN_NAME");
            column.getRefColumnNames().add(columnName);
        }
        resultSet.close();

        if (column == null) {
            // If no primary key, try to find first available index
            try {
                // unique = true limits the rows to unique indexes and approximate = false asks for
                // exact values; per the JDBC rules rows come ordered by uniqueness, type, index
                // name and position.
                ResultSet indexList = databaseMetaData.getIndexInfo(catalogName, schemaName, tableName, true, false);
                String firstIndexName = null;
                while (indexList.next()) {
                    String indexColumnName = indexList.getString("COLUMN_NAME");
                    String indexName = indexList.getString("INDEX_NAME");
                    // Rows without a column or index name, such as table statistic rows, are
                    // skipped.
                    if (indexColumnName != null && indexName != null) {
                        // Only the first index seen is used: e.g. rows (IDX_A, c1), (IDX_A, c2),
                        // (IDX_B, c3) give a column named IDX_A with refs c1 and c2, and the loop
                        // stops at IDX_B.
                        if (firstIndexName == null) {
                            firstIndexName = indexName;
                            column = new DbData.Column();
                            column.setTableName(indexList.getString("TABLE_NAME"));
                            column.setName(indexName);
                            column.setLabel("ROWID");
                            column.setType(Types.ROWID);
                            column.setTypeName("ROWID");
                        } else if (!firstIndexName.equals(indexName)) {
                            break;
                        }
                        column.getRefColumnNames().add(indexColumnName);
                    }
                }
                indexList.close();
            } catch (SQLFeatureNotSupportedException e) {
                log.trace("Index metadata not supported; ROWID column unavailable for {}.{}", schemaName, tableName);
            }
        }
        return column;
    }

    /**
     * Check if DbData contains all referenced columns in the DbData
     *
     * @param dbData the result set data
     * @return true if all referenced columns exist, false otherwise
     */
    protected static boolean hasAllRefColumns(DbData dbData, DbData.Column allColumn) {
        // Compares names case-insensitively with Locale.ROOT upper-casing: refs [id, Code] against
        // columns ID, CODE, NAME give true, while a null or empty ref list or any null ref name
        // gives false.
        if (allColumn == null) {
            return false;
        }
        if (allColumn.getRefColumnNames() == null || allColumn.getRefColumnNames().isEmpty()) {
            return false;
        }
        // Build a set of available column names from DbData (case-insensitive)
        var availableColumnNames = new HashSet<String>();
        // Columns with a null name are left out of the set and so can never satisfy a ref.
        for (var column : dbData.getColumns()) {
            if (column.getName() != null) {
                availableColumnNames.add(column.getName().toUpperCase(Locale.ROOT));
            }
        }
        // Check if all referenced column names are in the available set
        for (var refColName : allColumn.getRefColumnNames()) {
            if (refColName == null || !availableColumnNames.contains(refColName.toUpperCase(Locale.ROOT))) {
                return false;
            }
        }
        // All referenced column names are present
        return true;
    }

    /**
     * Turns a plan result set into text: with one column each non-blank value becomes a line with
     * trailing spaces removed; with several, each row becomes "LABEL: value" parts joined by tabs,
     * e.g. "ID: 1\tOPERATION: SCAN".
     */
    protected static String buildExplainPlainText(ResultSet resultSet) throws SQLException {
        var metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();

        var text = new StringBuilder();
        // The result set is read to its end but not closed here; the caller keeps that job.
        while (resultSet.next()) {
            if (columnCount == 1) {
                String value = resultSet.getString(1);
                if (value != null && !value.isBlank()) {
                    text.append(value.stripTrailing()).append('\n');
                }
                continue;
            }

            var parts = new StringJoiner("\t");
            for (int i = 1; i <= columnCount; i++) {
                String label = metaData.getColumnLabel(i);
                Object value = resultSet.getObject(i);
                // A null or blank label is replaced by COLUMN and the 1-based position, e.g.
                // COLUMN3.
                parts.add((label == null || label.isBlank() ? "COLUMN" + i : label) + ": " + value);
            }
            text.append(parts).append('\n');
        }

        // The final strip removes the trailing newline after the last row, so no rows give an
        // empty string.
        return text.toString().strip();
    }

    /**
     * Execute plain batch SQL
     *
     * @param sessionId       session ID
     * @param batchSqlWrapper batch SQL wrapper
     * @param statements      prepared statements
     * @return operation result
     */
    @Override
    public abstract Result<DbData> executeBatch(String sessionId, SqlWrapper batchSqlWrapper, List<List<Object>> statements);

    /**
     * Get more data
     *
     * @param sessionId        session ID
     * @param resultSetCacheId result set cache ID
     * @return operation result
     */
    @Override
    public abstract Result<DbData> loadMoreData(String sessionId, String resultSetCacheId);

    /**
     * Appends one value for the 1-based column index to row, except in the default branch, where
     * unknownColumnConsumer gets the type name and index and must add the value itself.
     */
    protected void processData(ResultSetMetaData metaData, int index, ResultSet resultSet,
                               Session session, DbData.Row row, BiConsumer<String, Integer> unknownColumnConsumer) throws SQLException, IOException {
        switch (metaData.getColumnType(index)) {
            case Types.BIT -> {
                // A BIT of precision 1 or less is a boolean; wider BITs arrive as bytes and are
                // shown as a bit string of that precision.
                int precision = metaData.getPrecision(index);
                if (precision <= 1) {
                    row.add(orNull(resultSet, resultSet.getBoolean(index)));
                } else {
                    Object obj = resultSet.getObject(index);
                    if (obj instanceof byte[] bytes) {
                        row.add(bytesToBitString(bytes, precision));
                    } else {
                        row.add(resultSet.getString(index));
                    }
                }
            }
            case Types.VARBINARY, Types.BINARY, Types.LONGVARBINARY -> {
                var blobId = UUIDUtil.randomString();
                var blobClip = new BlobClip(session.getSessionId(), blobId);
                blobClip.setType(metaData.getColumnType(index));
                byte[] bytes;
                try {
                    // Some drivers refuse getBytes on these columns, so the value is read in full
                    // from the binary stream instead.
                    bytes = resultSet.getBytes(index);
                } catch (SQLException e) {
                    log.debug("getBytes failed for BINARY/VARBINARY column, falling back to stream reading", e);
                    var inputStream = resultSet.getBinaryStream(index);
                    bytes = inputStream == null ? null : inputStream.readAllBytes();
                }
                if (bytes == null) {
                    blobClip.setContent(null);
                    blobClip.setFullLoaded(true);
                } else if (bytes.length > PREFETCH_LENGTH) {
                    byte[] prefetch = new byte[PREFETCH_LENGTH];
                    System.arraycopy(bytes, 0, prefetch, 0, PREFETCH_LENGTH);
                    blobClip.setContent(prefetch);
                    blobClip.setFullLoaded(false);
                    session.addStream(blobId, new ByteArrayInputStream(bytes));
                } else {
                    blobClip.setContent(bytes);
                    blobClip.setFullLoaded(true);
                }
                row.add(blobClip);
            }
            case Types.BLOB -> {
                var blob = resultSet.getBlob(index);
                var blobId = UUIDUtil.randomString();
                var blobClip = new BlobClip(session.getSessionId(), blobId);
                blobClip.setType(Types.BLOB);
                if (blob != null) {
                    // A long BLOB keeps its first 1024 bytes as content and the Blob object itself
                    // is stored with the session for later reads.
                    if (blob.length() > PREFETCH_LENGTH) {
                        blobClip.setContent(blob.getBytes(1, PREFETCH_LENGTH));
                        session.addBlob(blobId, blob);
                        blobClip.setFullLoaded(false);
                    } else {
                        blobClip.setContent(blob.getBytes(1, (int) blob.length()));
                        blobClip.setFullLoaded(true);
                    }
                } else {
                    blobClip.setContent(null);
                    blobClip.setFullLoaded(true);
                }
                row.add(blobClip);
            }
            case Types.CLOB, Types.NCLOB, Types.LONGVARCHAR, Types.LONGNVARCHAR -> {
                var clobId = UUIDUtil.randomString();
                var clobClip = new ClobClip(session.getSessionId(), clobId);
                try {
                    // Try getString first, fall back to stream reading if the driver refuses
                    String stringValue = resultSet.getString(index);
                    // Every outcome of this path registers a reader under the clip ID, an empty
                    // one when nothing is left to read.
                    if (stringValue == null) {
                        clobClip.setContent(null);
                        clobClip.setFullLoaded(true);
                        session.addClob(clobId, new StringReader(""));
                    } else if (stringValue.length() > PREFETCH_LENGTH) {
                        // Prefetch first portion, create reader for remainder
                        clobClip.setContent(stringValue.substring(0, PREFETCH_LENGTH));
                        clobClip.setFullLoaded(false);
                        // Remaining content as a Reader
                        session.addClob(clobId, new StringReader(stringValue.substring(PREFETCH_LENGTH)));
                    } else {
                        clobClip.setContent(stringValue);
                        clobClip.setFullLoaded(true);
                        session.addClob(clobId, new StringReader(""));
                    }
                } catch (SQLException e) {
                    log.debug("getString failed for CLOB/NCLOB column, falling back to stream reading", e);
                    // The fallback reads at most 1024 characters once; only a full buffer
                    // registers the live reader for the rest.
                    var clob = resultSet.getCharacterStream(index);
                    if (clob != null) {
                        char[] data = new char[PREFETCH_LENGTH];
                        int readLength = clob.read(data, 0, PREFETCH_LENGTH);
                        if (readLength >= 0) {
                            clobClip.setContent(new String(data, 0, readLength));
                        }
                        if (readLength < PREFETCH_LENGTH) {
                            clobClip.setFullLoaded(true);
                        } else {
                            session.addClob(clobId, clob);
                        }
                    } else {
                        clobClip.setContent(null);
                        clobClip.setFullLoaded(true);
                        session.addClob(clobId, new StringReader(""));
                    }
                }
                row.add(clobClip);
            }
            // The primitive getters return 0 or false for SQL NULL, so orNull turns those back
            // into null.
            case Types.BOOLEAN -> row.add(orNull(resultSet, resultSet.getBoolean(index)));
            case Types.INTEGER -> row.add(orNull(resultSet, resultSet.getInt(index)));
            case Types.BIGINT -> row.add(orNull(resultSet, resultSet.getLong(index)));
            case Types.REAL -> row.add(orNull(resultSet, resultSet.getFloat(index)));
            case Types.DOUBLE -> row.add(orNull(resultSet, resultSet.getDouble(index)));
            // getBigDecimal returns null for SQL NULL itself, so no wasNull check is needed here
            // or for the strings below.
            case Types.NUMERIC -> row.add(resultSet.getBigDecimal(index));
            case Types.CHAR, Types.VARCHAR -> row.add(resultSet.getString(index));
            case Types.SMALLINT -> row.add(orNull(resultSet, resultSet.getShort(index)));
            case Types.ARRAY -> {
                var array = resultSet.getArray(index);
                if (array != null) {
                    // getArray gives a Java array whose element type the driver chooses.
                    row.add(array.getArray());
                } else {
                    row.add(null);
                }
            }
            case Types.DATE -> row.add(resultSet.getDate(index));
            case Types.TIME, Types.TIME_WITH_TIMEZONE -> row.add(resultSet.getTime(index));
            // -101 and -102 are vendor-specific timestamp types
            case LostTypes.TIMESTAMPLTZ, LostTypes.TIMESTAMPTZ, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> row.add(resultSet.getTimestamp(index));
            case Types.SQLXML -> {
                var sqlxml = resultSet.getSQLXML(index);
                if (sqlxml != null) {
                    // The XML is read as a string and the SQLXML object freed at once, so nothing
                    // stays open for the row.
                    String xmlString = sqlxml.getString();
                    sqlxml.free();
                    row.add(xmlString);
                } else {
                    row.add(null);
                }
            }
            default -> unknownColumnConsumer.accept(metaData.getColumnTypeName(index), index);
        }
    }

    // wasNull tells of the value read just before, so a SQL NULL stays null instead of 0 or false.
    private static Object orNull(ResultSet resultSet, Object value) throws SQLException {
        // Java evaluates the getter argument before this body runs, so wasNull always refers to
        // that getter.
        return resultSet.wasNull() ? null : value;
    }

    /**
     * Writes each byte most significant bit first; e.g. bytes {0x01, 0x05} give
     * "0000000100000101", and precision 10 keeps the rightmost 10 characters, "0100000101".
     */
    public static String bytesToBitString(byte[] bytes, int precision) {
        // A null or empty array gives an empty string whatever the precision.
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        // Each byte is 8 bits, so initial StringBuilder capacity can be estimated to reduce reallocations.
        StringBuilder bitBuilder = new StringBuilder(bytes.length << 3); // bytes.length * 8

        // Traverse each byte
        for (byte b : bytes) {
            // Traverse 8 bits of each byte
            for (int i = 7; i >= 0; i--) {
                // Extract the i-th bit and append to StringBuilder
                // (b >> i) moves the bit to the last position of the byte
                // & 0x01 gets the value of this bit (0 or 1)
                bitBuilder.append((b >> i) & 0x01);
            }
        }
        var bit = bitBuilder.toString();
        // A precision of zero or less, or one not smaller than the bit count, keeps the whole
        // string.
        if (precision > 0 && bit.length() > precision) {
            // If the bit string length exceeds the specified precision, truncate it
            return bit.substring(bit.length() - precision);
        }

        return bit;
    }

    /**
     * Get clob data
     *
     * @param sessionId session ID
     * @param clobId    clob ID
     * @return operation result
     */
    @Override
    public Result<Reader> getDataReader(String sessionId, String clobId) {
        // Hands out the reader that processData or processOutData stored under the clob ID; an
        // unknown session or ID gives a localized failure.
        var sessionResult = sessionMap.get(sessionId);
        if (sessionResult == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        var clob = sessionResult.getClob(clobId);
        if (clob == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidClob"));
        }
        return ResultGenerator.genOkResult(clob);
    }

    /**
     * Export the rows of a table as serialized maps into the given pipe, on a background thread
     */
    @Override
    public void writeObject(String sessionId, String schemaName, String tableName, PipedOutputStream pipe, boolean excludeBlobs, boolean excludeClobs) {
        // The connection is looked up before the thread starts, so a missing one ends the export
        // at once.
        var connection = getConnection(sessionId);
        if (connection == null) {
            // The pipe is closed so that the reader sees the end of the stream instead of waiting.
            try {
                pipe.close();
            } catch (IOException ignored) {
            }
            return;
        }
        // The export runs on a new unnamed thread and this method returns right away; the caller
        // reads the other end of the pipe as rows arrive.
        new Thread(() -> {
            // The stream is closed only after the last row: on a failure the pipe is left open, so
            // its reader fails ("Pipe broken") instead of taking the rows so far for the table.
            try {
                // The ObjectOutputStream constructor writes the stream header into the pipe at
                // once.
                var objectOutputStream = new ObjectOutputStream(pipe);
                // Both identifiers go through the session adapter's regularize with true before
                // being joined as schema.table.
                String sql = "SELECT * FROM " + getSessionAdapter(sessionId).regularize(schemaName, true) + "." + getSessionAdapter(sessionId).regularize(tableName, true);
                long total = 0;
                try (var statement = connection.createStatement()) {
                    try (var resultSet = statement.executeQuery(sql)) {
                        var metaData = resultSet.getMetaData();
                        int columnCount = metaData.getColumnCount();
                        while (resultSet.next()) {
                            var rowData = new HashMap<>();
                            for (int i = 1; i <= columnCount; i++) {
                                // Excluded columns get no map key at all, so the reader cannot
                                // tell them from missing columns; BLOB and the binary types follow
                                // excludeBlobs, CLOB, NCLOB and the long text types follow
                                // excludeClobs.
                                if ((excludeBlobs && (metaData.getColumnType(i) == Types.BLOB || metaData.getColumnType(i) == Types.BINARY || metaData.getColumnType(i) == Types.VARBINARY || metaData.getColumnType(i) == Types.LONGVARBINARY)) ||
                                        (excludeClobs && (metaData.getColumnType(i) == Types.CLOB || metaData.getColumnType(i) == Types.NCLOB || metaData.getColumnType(i) == Types.LONGVARCHAR || metaData.getColumnType(i) == Types.LONGNVARCHAR))) {
                                    continue;
                                }
                                try {
                                    switch (metaData.getColumnType(i)) {
                                        // A BLOB is read fully into memory in 1024-byte chunks; a
                                        // null BLOB adds no entry for the column.
                                        case Types.BLOB -> {
                                            var blob = resultSet.getBlob(i);
                                            if (blob != null) {
                                                var baos = new ByteArrayOutputStream();
                                                byte[] chunk = new byte[PREFETCH_LENGTH];
                                                try (var stream = blob.getBinaryStream()) {
                                                    int read;
                                                    while ((read = stream.read(chunk, 0, chunk.length)) != -1) {
                                                        baos.write(chunk, 0, read);
                                                    }
                                                }
                                                rowData.put(metaData.getColumnName(i), baos.toByteArray());
                                            }
                                        }
                                        case Types.CLOB, Types.NCLOB, Types.LONGVARCHAR, Types.LONGNVARCHAR -> {
                                            var sb = new StringBuilder();
                                            var buffer = new char[PREFETCH_LENGTH];
                                            // A null reader puts a null entry, and the continue
                                            // moves on to the next column of the same row.
                                            try (var clob = resultSet.getCharacterStream(i)) {
                                                if (clob == null) {
                                                    rowData.put(metaData.getColumnName(i), null);
                                                    continue;
                                                }
                                                int read;
                                                while ((read = clob.read(buffer)) != -1) {
                                                    sb.append(buffer, 0, read);
                                                }
                                            }
                                            rowData.put(metaData.getColumnName(i), sb.toString());
                                        }
                                        // The binary stream is copied fully in 1024-byte chunks; a
                                        // null stream adds no entry.
                                        case Types.VARBINARY, Types.BINARY, Types.LONGVARBINARY -> {
                                            var binaryStream = resultSet.getBinaryStream(i);
                                            if (binaryStream != null) {
                                                var baos = new ByteArrayOutputStream();
                                                byte[] chunk = new byte[PREFETCH_LENGTH];
                                                int read;
                                                while ((read = binaryStream.read(chunk, 0, chunk.length)) != -1) {
                                                    baos.write(chunk, 0, read);
                                                }
                                                rowData.put(metaData.getColumnName(i), baos.toByteArray());
                                            }
                                        }
                                        // DATE and TIMESTAMP values are stored as the java.sql
                                        // objects the getters return.
                                        case Types.DATE -> rowData.put(metaData.getColumnName(i), resultSet.getDate(i));
                                        case Types.TIMESTAMP ->
                                                rowData.put(metaData.getColumnName(i), resultSet.getTimestamp(i));
                                        // A SQL array becomes a map describing its base type and
                                        // converted values through toSerializableExportValue.
                                        case Types.ARRAY -> {
                                            var array = resultSet.getArray(i);
                                            if (array != null) {
                                                rowData.put(metaData.getColumnName(i), toSerializableExportValue(array));
                                            } else {
                                                rowData.put(metaData.getColumnName(i), null);
                                            }
                                        }
                                        // XML is exported as its string form; a null value adds no
                                        // entry.
                                        case Types.SQLXML -> {
                                            var sqlxml = resultSet.getSQLXML(i);
                                            if (sqlxml != null) {
                                                // Serialize SQLXML to String for export
                                                String xmlString = sqlxml.getString();
                                                rowData.put(metaData.getColumnName(i), xmlString);
                                            }
                                        }
                                        // Every other type goes through toSerializableExportValue,
                                        // which swaps values that cannot be serialized for a
                                        // placeholder.
                                        default ->
                                                rowData.put(metaData.getColumnName(i), toSerializableExportValue(resultSet.getObject(i)));
                                    }
                                } catch (SQLException | IOException e) {
                                    // A failing column does not stop the row: its entry becomes a
                                    // text marker holding the exception message, not null.
                                    log.error("Failed to process column", e);
                                    log.error("Failed to process column {} of type {} for export, setting value to null", metaData.getColumnName(i), metaData.getColumnTypeName(i));
                                    rowData.put(metaData.getColumnName(i), "<Failed to export: " + e.getMessage() + ">");
                                }
                            }
                            // Each row is written as one HashMap keyed by column name; the reader
                            // takes rows with readObject until the stream ends.
                            objectOutputStream.writeObject(rowData);
                            total++;
                            // Every 1000 rows, e.g. after rows 1000 and 2000, the progress is
                            // logged and the buffered data flushed into the pipe so the reader can
                            // go on.
                            if (total % PAGE_SIZE == 0) {
                                log.info("Exported {} rows", total);
                                objectOutputStream.flush();
                            }
                        }
                    }
                }
                // Closing writes what is still buffered and closes the pipe, which the reader sees
                // as the normal end of the export.
                objectOutputStream.close();
                log.info("Exported Finished with {} rows", total);
            } catch (Exception e) {
                // Any failure, including an unavailable session adapter, is only logged on this
                // thread and never reaches the caller.
                log.error("Failed to write object", e);
            }
        }).start();
    }

    /**
     * Converts a value recursively into serializable form: a Struct or SQL Array becomes a
     * LinkedHashMap tagged by _kind, any Java array becomes a list, and a value that fails the
     * serialization checks becomes the placeholder string.
     */
    protected Object toSerializableExportValue(Object value) throws SQLException {
        if (value == null) {
            return null;
        }
        // Attributes are converted through the array helper, so nested structs and arrays become
        // nested maps and lists.
        if (value instanceof Struct struct) {
            var structData = new LinkedHashMap<String, Object>();
            structData.put("_kind", "STRUCT");
            structData.put("sqlTypeName", struct.getSQLTypeName());
            structData.put("attributes", toSerializableArrayValues(struct.getAttributes()));
            return structData;
        }
        if (value instanceof Array array) {
            var arrayData = new LinkedHashMap<String, Object>();
            arrayData.put("_kind", "ARRAY");
            // A failing base type name is stored as null instead of failing the whole array.
            try {
                arrayData.put("baseTypeName", array.getBaseTypeName());
            } catch (SQLException e) {
                log.debug("Failed to resolve array base type name", e);
                arrayData.put("baseTypeName", null);
            }
            // The values are copied before the return, and the finally frees the array even when
            // getArray throws.
            try {
                arrayData.put("values", toSerializableArrayValues(array.getArray()));
                return arrayData;
            } finally {
                try {
                    array.free();
                } catch (SQLException e) {
                    log.debug("Failed to free array", e);
                }
            }
        }
        // Primitive arrays also land here, so a byte[] from the default export branch becomes a
        // list of Byte values.
        if (value.getClass().isArray()) {
            return toSerializableArrayValues(value);
        }
        // A class that does not implement Serializable is recorded as false in the shared cache
        // before the placeholder is returned.
        if (!(value instanceof Serializable)) {
            SERIALIZABLE_TYPE_CACHE.putIfAbsent(value.getClass(), Boolean.FALSE);
            return UNSERIALIZABLE_PLACEHOLDER;
        }

        if (!isSafelySerializable(value)) {
            return UNSERIALIZABLE_PLACEHOLDER;
        }
        return value;
    }

    /**
     * Uses reflection so primitive arrays work too, with elements boxed, e.g. int[] {1, 2} gives
     * [1, 2]; null and non-array input give an empty list.
     */
    private List<Object> toSerializableArrayValues(Object arrayValue) throws SQLException {
        if (arrayValue == null) {
            return new ArrayList<>();
        }
        if (!arrayValue.getClass().isArray()) {
            log.debug("Expected array value for export serialization but got {}", arrayValue.getClass().getName());
            return new ArrayList<>();
        }
        int length = java.lang.reflect.Array.getLength(arrayValue);
        List<Object> values = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            // Each element is converted again, so nested arrays become nested lists.
            values.add(toSerializableExportValue(java.lang.reflect.Array.get(arrayValue, i)));
        }
        return values;
    }

    /**
     * Common value types pass at once; any other class is judged by one trial serialization and
     * the verdict is cached per class, so later instances of that class reuse it without a trial.
     */
    private boolean isSafelySerializable(Object value) {
        // Common safe types that always serialize - use instanceof pattern matching
        if (value instanceof String || value instanceof Number || value instanceof Boolean ||
                value instanceof Character || value instanceof byte[] || value instanceof java.util.Date ||
                value instanceof Temporal || value instanceof BigDecimal || value instanceof BigInteger) {
            return true;
        }
        var valueClass = value.getClass();
        var cached = SERIALIZABLE_TYPE_CACHE.get(valueClass);
        if (cached != null) {
            return cached;
        }
        boolean result;
        // The trial writes into a stream that discards every byte; any IOException, such as a
        // non-serializable field deeper in the object, counts as not serializable.
        try (var oos = new ObjectOutputStream(OutputStream.nullOutputStream())) {
            oos.writeObject(value);
            result = true;
        } catch (IOException e) {
            result = false;
        }
        // The shared cache is a ConcurrentHashMap, so export threads of different sessions can
        // update it at the same time.
        SERIALIZABLE_TYPE_CACHE.put(valueClass, result);
        return result;
    }

    @Override
    public abstract Result<InputStream> getDataInputStream(String sessionId, String blobId);

    /**
     * Disconnect database
     *
     * @param sessionId session ID
     * @param rollback  whether to roll back (false to commit)
     * @param schema    current schema (datasource) to be saved
     * @return operation result
     */
    @Override
    public Result<Void> disconnect(String sessionId, boolean rollback, String schema) {
        // Unknown session IDs fail with a localized message; otherwise the cached results are
        // cleared first and a session without a connection is just removed.
        var session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // Clear results
        session.clearResult();
        // Close connection
        var connection = session.getConnection();
        if (connection == null) {
            // The two-argument remove drops the entry only if it still maps to this same session
            // object, so a session put in its place meanwhile is kept.
            sessionMap.remove(sessionId, session);
            return ResultGenerator.genOkResult();
        }
        var cfg = session.getDbCfg();
        // The schema is saved only when one is given and the config ID is not blank; a failure to
        // save is logged and the disconnect goes on.
        if (schema != null && cfg.getId() != null && !cfg.getId().isBlank()) {
            try {
                memo.saveLastSchema(cfg.getId(), schema);
            } catch (Exception e) {
                log.warn("Failed to save last schema while disconnecting", e);
            }
        }
        try {
            // The flag chooses rollback or commit; an unsupported operation is logged as a warning
            // and any other error is logged, and in both cases the connection is still closed.
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLFeatureNotSupportedException e) {
            log.warn("Rollback/commit not supported by this database", e);
        } catch (SQLException e) {
            log.error("Failed to rollback", e);
        }
        try {
            // If closing fails the session stays in the map and the localized failure carries the
            // driver message.
            connection.close();
        } catch (SQLException e) {
            log.error("Failed to close connection", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("CloseConnectionFailed")
                    .formatted(e.getMessage()));
        }
        sessionMap.remove(sessionId, session);
        log.info("Connection closed");
        return ResultGenerator.genOkResult();
    }

    /**
     * Commit transaction
     *
     * @param sessionId session ID
     * @return operation result
     */
    @Override
    public abstract Result<Void> commit(String sessionId);

    /**
     * Rollback transaction
     *
     * @param sessionId session ID
     * @return operation result
     */
    @Override
    public abstract Result<Void> rollback(String sessionId);

    /**
     * Close result set
     *
     * @param sessionId    session ID
     * @param resultSetCacheId result set cache ID
     * @return operation result
     */
    @Override
    public abstract Result<Void> closeResultSet(String sessionId, String resultSetCacheId);

    /**
     * Get execution plan
     *
     * @param sessionId session ID
     * @param sqlWrapper sql wrapper
     * @return operation result
     */
    @Override
    public abstract Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper);

    /**
     * Fast get object list (without fetching DDL)
     *
     * @param sessionId  session ID
     * @param schemaName schema name
     * @param focusOnly  focus only
     * @return operation result
     */
    @Override
    public abstract Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean focusOnly);

    /**
     * Fast get table column list
     *
     * @param sessionId  session ID
     * @param schemaName schema name
     * @param tableName  table name
     * @return operation result
     */
    @Override
    public abstract Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName);
}
