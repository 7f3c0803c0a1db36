/*
 * Implements the AbstractClient contract by sending database work to a remote server through an
 * enrolled server profile directory. connect resolves a profile, either the one bound at
 * construction or one found from the DbCfg's jump-server section, and asks the server for a
 * session id. It then records that profile and the config's identifier under the id in two
 * concurrent maps. Later session calls look the profile up by id and open a fresh
 * RemoteServerConnection per call. Most of them go through rpc, which encodes the operation and
 * arguments and decodes the reply by the matching AbstractClient method's return type. stream
 * keeps a connection open for streamed results, and execute and executeBatch also record
 * remembered SQL in local history through CfgManager.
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
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.PageInfo;
import com.evdero.common.dto.SqlHistory;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.dto.oracle.DbType;
import com.evdero.common.dto.oracle.JobLog;
import com.evdero.common.dto.oracle.Scheduler;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.server.security.DatabaseWire;
import com.evdero.server.security.RemoteServerConnection;
import com.evdero.server.security.ServerCertificates;
import com.evdero.web.controller.CfgManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JumpClient implements AbstractClient {
    private static final Logger log = LoggerFactory.getLogger(JumpClient.class);

    /**
     * When set, profile() always returns this absolute path instead of searching enrolled
     * profiles, and getAllDbCfg inspects only this profile.
     */
    private final Path boundProfile;
    private final CfgManager cfgManager;
    /**
     * Maps a session id to the profile directory that opened it. connect fills it and a successful
     * disconnect clears it. rpc, stream, uploadTempFile and disconnect fail with SessionInvalid
     * when the id is absent or null, before any network traffic.
     */
    private final Map<String, Path> sessions = new ConcurrentHashMap<>();
    /**
     * Maps a session id to the DbCfg's dbIdentifier. It is only read to tag SQL history saved
     * locally after execute and executeBatch.
     */
    private final Map<String, String> sessionIdentifiers = new ConcurrentHashMap<>();
    /**
     * Plain mapper used by request and uploadTempFile. rpc, rpcBody and metadata use
     * DatabaseWire.JSON instead.
     */
    private final ObjectMapper json = new ObjectMapper();

    /**
     * Unbound client: every config passed to connect or testDbCfg must then carry a jump-server
     * section from which the profile is resolved.
     */
    public JumpClient(CfgManager manager) {
        this(null, manager);
    }

    public JumpClient(Path profile, CfgManager manager) {
        // Null stays null, meaning the profile is resolved per config. A relative path is fixed
        // against the working directory here.
        boundProfile = profile == null ? null : profile.toAbsolutePath();
        cfgManager = Objects.requireNonNull(manager, "cfgManager");
    }

    /**
     * Resolution order: the bound profile first; else an explicit profileId under
     * ~/.sqlife/servers; else a scan of that directory by host and port. Throws
     * IllegalArgumentException when nothing is bound and the config has no jump server.
     */
    private Path profile(DbCfg cfg) throws Exception {
        if (boundProfile != null) return boundProfile;
        if (cfg == null || cfg.getJumpServer() == null) throw new IllegalArgumentException("Server profile required");
        var jump = cfg.getJumpServer();
        var root = Path.of(System.getProperty("user.home"), ".sqlife", "servers");
        if (jump.getProfileId() != null) {
            var id = jump.getProfileId();
            // An id rejected by ServerCertificates.validId aborts before any path is resolved from
            // it.
            if (!ServerCertificates.validId(id)) throw new IllegalArgumentException("Invalid server profile");
            return root.resolve(id);
        }
        // Without an explicit profile id, pick the single enrolled profile pointing at the jump server's host and port
        try (var profiles = Files.list(root)) {
            // Each subdirectory's connection.properties serviceUrl is parsed and compared to the
            // jump server: host ignoring case, port exactly. URI.getPort gives -1 when the URL has
            // no port, so such a profile matches only a port of -1. Missing properties, a bad URL
            // or a null host throw inside the lambda and count as a non-match, not an error.
            var matches = profiles.filter(Files::isDirectory).filter(path -> {
                try {
                    var props = ServerCertificates.readProperties(path.resolve("connection.properties"));
                    var uri = URI.create(props.getProperty("serviceUrl"));
                    return uri.getHost().equalsIgnoreCase(jump.getHost()) && Objects.equals(uri.getPort(), jump.getPort());
                } catch (Exception ignored) {
                    return false;
                }
            }).toList();
            // Zero matches and several matches both fail. Two profiles for the same host and port
            // therefore need an explicit profileId.
            if (matches.size() != 1) throw new IllegalArgumentException("A unique enrolled server profile is required");
            return matches.getFirst();
        }
    }

    /**
     * Opens a new connection, runs connect() on it, then sends the operation with the payload
     * serialised to a JSON tree. Every exception becomes a failed Result rather than being thrown.
     */
    private <T> Result<T> request(Path profile, String operation, Object payload, Class<T> type) {
        try {
            try (var connection = RemoteServerConnection.open(profile)) {
                connection.connect();
                var tree = json.valueToTree(payload);
                // When the payload is a whole DbCfg, its jumpServer, ext and sshConfig fields are
                // removed from the tree before it is sent.
                if (payload instanceof DbCfg) {
                    ((ObjectNode) tree).remove(List.of("jumpServer", "ext", "sshConfig"));
                }
                var response = json.readTree(connection.databaseRequest(operation, json.writeValueAsString(tree)));
                // Data is left null for Void.class or a JSON null; otherwise it is converted to
                // the requested class. A missing code field reads as 500 and a missing msg as an
                // empty string.
                var data = type == Void.class || response.path("data").isNull() ? null : json.treeToValue(response.get("data"), type);
                return new Result.Builder<T>(response.path("code").asInt(500))
                    .msg(response.path("msg").asText(""))
                    .data(data)
                    .build();
            }
        } catch (Exception e) {
            // Server rejections are also logged with their HTTP status before falling through to
            // the common failure result.
            if (e instanceof RemoteServerConnection.RequestRejectedException rejected) {
                log.warn("Remote database {} request rejected with HTTP {}", operation, rejected.statusCode());
            }
            return ResultGenerator.genFailedResult(RemoteServerProfiles.failureMessage(e));
        }
    }

    /**
     * Opens the given profile and returns the value connect() reports. try-with-resources closes
     * the connection before the result goes back.
     */
    public Result<String> connectServer(Path profile) {
        try (var connection = RemoteServerConnection.open(profile)) {
            return ResultGenerator.genOkResult(connection.connect());
        } catch (Exception e) {
            return ResultGenerator.genFailedResult(RemoteServerProfiles.failureMessage(e));
        }
    }

    /**
     * Unlike request, it sends without calling connect() first and decodes with a TypeReference,
     * so generic results such as PageInfo<SqlHistory> keep their element type. Data is set only
     * when the reply has a non-null data field.
     */
    private <T> Result<T> metadata(Path profile, String uri, Object payload, TypeReference<T> type) {
        try (var connection = RemoteServerConnection.open(profile)) {
            var json = DatabaseWire.JSON;
            var response = json.readTree(connection.databaseRequest(uri, json.writeValueAsString(payload)));
            T data = response.hasNonNull("data") ? json.convertValue(response.get("data"), type) : null;
            return new Result.Builder<T>(response.path("code").asInt(500))
                    .msg(response.path("msg").asText()).data(data).build();
        } catch (Exception e) {
            return ResultGenerator.genFailedResult(RemoteServerProfiles.failureMessage(e));
        }
    }

    /**
     * Shared body for both history queries. getConnectionSqlHistory adds connectionId and
     * getSqlHistory adds dbIdentifier.
     */
    private Map<String, Object> historyBody(String day, String query, int page, int size) {
        var body = new HashMap<String, Object>();
        body.put("date", day);
        body.put("query", query);
        body.put("page", page);
        body.put("size", size);
        return body;
    }

    @Override
    public Result<PageInfo<SqlHistory>> getConnectionSqlHistory(DbCfg cfg, String day, String query, int page, int size) {
        try {
            // Called only for its check: it throws unless the config has a jump server with a
            // connectionId, so the getJumpServer() call two lines down cannot be null.
            connectionRequest(cfg);
            var body = historyBody(day, query, page, size);
            body.put("connectionId", cfg.getJumpServer().getConnectionId());
            return metadata(profile(cfg), "history", body, new TypeReference<PageInfo<SqlHistory>>() {});
        } catch (Exception e) {
            return ResultGenerator.genFailedResult(RemoteServerProfiles.failureMessage(e));
        }
    }

    @Override
    public Result<PageInfo<SqlHistory>> getSqlHistory(String day, String query, String identifier, int page, int size) {
        try {
            // Without a bound profile, exactly one directory under the servers root must hold a
            // connection.properties file. Unlike profile(), no host or port matching is done. Zero
            // or several candidates fail with "Choose a server connection".
            var profile = boundProfile;
            if (profile == null) {
                var root = Path.of(System.getProperty("user.home"), ".sqlife", "servers");
                try (var profiles = Files.list(root)) {
                    var matches = profiles.filter(path -> Files.isRegularFile(path.resolve("connection.properties"))).toList();
                    if (matches.size() != 1) throw new IllegalArgumentException("Choose a server connection");
                    profile = matches.getFirst();
                }
            }
            var body = historyBody(day, query, page, size);
            body.put("dbIdentifier", identifier);
            return metadata(profile, "history", body, new TypeReference<PageInfo<SqlHistory>>() {});
        } catch (Exception e) {
            return ResultGenerator.genFailedResult(RemoteServerProfiles.failureMessage(e));
        }
    }

    /**
     * Builds {sessionId, operation, args}. Each argument is encoded by DatabaseWire.argument in
     * call order, so the server sees positional arguments matching the Java parameter order. rpc
     * and stream share this body.
     */
    private String rpcBody(String operation, String sessionId, Object... args) throws Exception {
        var json = DatabaseWire.JSON;
        var body = json.createObjectNode();
        body.put("sessionId", sessionId);
        body.put("operation", operation);
        var argumentNodes = body.putArray("args");
        for (var arg : args) argumentNodes.add(DatabaseWire.argument(arg));
        return json.writeValueAsString(body);
    }

    @SuppressWarnings("unchecked")
    private <T> Result<T> rpc(String operation, String sessionId, Object... args) {
        // A null id skips the map lookup, which ConcurrentHashMap would reject with an exception.
        var profile = sessionId == null ? null : sessions.get(sessionId);
        if (profile == null) return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        try (var connection = RemoteServerConnection.open(profile)) {
            var json = DatabaseWire.JSON;
            var tree = json.readTree(connection.databaseRequest("rpc", rpcBody(operation, sessionId, args)));
            // The payload type is taken from the matching AbstractClient method's declared return type
            var method = Arrays.stream(AbstractClient.class.getMethods())
                    .filter(item -> item.getName().equals(operation)).findFirst().orElseThrow();
            // A primitive boolean return, as on isAutoCommit, decodes as Boolean. Otherwise the
            // first type argument of the generic return type is used; for example,
            // Result<List<DbTable>> yields List<DbTable>. An operation with no AbstractClient
            // method of that name throws NoSuchElementException, which ends as a failed Result.
            var elementType = method.getReturnType() == boolean.class
                    ? json.constructType(Boolean.class)
                    : json.constructType(method.getGenericReturnType()).containedType(0);
            T data = null;
            if (tree.hasNonNull("data")) {
                // DbData replies are rebuilt through DatabaseWire.data instead of plain Jackson
                // conversion.
                if (elementType.getRawClass() == DbData.class) {
                    data = (T) DatabaseWire.data(tree.get("data"));
                } else if (operation.equals("getTableAndView")) {
                    // Top-level table and view flags in the reply pick the concrete class.
                    // table=true gives DbTable, otherwise view=true gives DbView, and neither flag
                    // gives the base DbTableOrView.
                    Class<?> resultType = tree.path("table").asBoolean() ? DbTable.class
                            : tree.path("view").asBoolean() ? DbView.class : DbTableOrView.class;
                    data = json.convertValue(tree.get("data"), json.constructType(resultType));
                } else {
                    data = json.convertValue(tree.get("data"), elementType);
                }
            }
            // Missing codes read as 500, so a malformed reply is treated as a failure by callers
            // that check for 200.
            return new Result.Builder<T>(tree.path("code").asInt(500))
                    .msg(tree.path("msg").asText()).data(data).build();
        } catch (Exception e) {
            return ResultGenerator.genFailedResult(RemoteServerProfiles.failureMessage(e));
        }
    }

    /**
     * The caller owns the returned stream and must close it. On any failure before it is handed
     * out, the connection is closed here instead.
     */
    private Result<InputStream> stream(String operation, String sessionId, Object... args) {
        var profile = sessionId == null ? null : sessions.get(sessionId);
        if (profile == null) return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        RemoteServerConnection connection = null;
        try {
            connection = RemoteServerConnection.open(profile);
            var input = connection.databaseStream(rpcBody(operation, sessionId, args));
            // Effectively final copy: connection is reassigned, so the anonymous class cannot
            // capture it directly.
            var transport = connection;
            // The connection stays open until the caller closes the returned stream
            return ResultGenerator.genOkResult(new FilterInputStream(input) {
                @Override
                public void close() throws IOException {
                    // finally closes the connection even when closing the response stream throws.
                    try {
                        super.close();
                    } finally {
                        transport.close();
                    }
                }
            });
        } catch (Exception e) {
            // connection is still null when open() itself threw, so there is nothing to close.
            if (connection != null) connection.close();
            return ResultGenerator.genFailedResult(RemoteServerProfiles.failureMessage(e));
        }
    }

    @Override
    public boolean isAutoCommit(String sessionId) {
        // Because the method returns a primitive, a non-200 result cannot be reported as data and
        // becomes IllegalStateException carrying the server message. Null data counts as false.
        var result = this.<Boolean>rpc("isAutoCommit", sessionId);
        if (result.getCode() != 200) throw new IllegalStateException(result.getMsg());
        return Boolean.TRUE.equals(result.getData());
    }

    @Override
    public Result<Boolean> stop(String sessionId, SqlWrapper sqlWrapper) {
        // Only the wrapper's execution id is sent, not the whole SqlWrapper.
        return rpc("stop", sessionId, sqlWrapper.getExecutionId());
    }

    @Override
    public Result<List<DbCfg>> getAllDbCfg(boolean isDownloadCert) {
        var all = new ArrayList<DbCfg>();
        try {
            // Refreshes every enrolled profile, or only the bound one, concurrently on
            // ThreadPoolUtil.EXECUTOR. The futures are joined in the same order as bindings, so
            // index i pairs each result with its profile's title.
            var profiles = new RemoteServerProfiles();
            var bindings = boundProfile == null ? profiles.list() : List.of(profiles.inspect(boundProfile));
            var refreshes = bindings.stream()
                .map(profile -> CompletableFuture.supplyAsync(() -> profiles.refresh(profile), ThreadPoolUtil.EXECUTOR))
                .toList();
            var problems = new ArrayList<String>();
            for (var index = 0; index < refreshes.size(); index++) {
                var binding = bindings.get(index);
                try {
                    var update = refreshes.get(index).join();
                    // Only available profiles contribute connections. An unavailable one adds
                    // "title: status description", and a join exception adds "title: failure
                    // message".
                    if (update.available()) all.addAll(update.connections());
                    else problems.add(update.title() + ": " + RemoteServerProfiles.description(update.status()));
                } catch (Exception e) {
                    problems.add(binding.title() + ": " + RemoteServerProfiles.failureMessage(e));
                }
            }
            // With problems, the notice is one line per problem followed by the manage hint; with
            // none it is an empty string.
            var notice = problems.isEmpty() ? "" : String.join("\n", problems) + "\n" + ResourceBundleHolder.tr("Remote.manageHint");
            // An unbound client returns 200 with whatever reachable profiles gave, even if others
            // failed. A bound client returns 503 when its single profile fails, with an empty list
            // and the notice as message.
            return new Result.Builder<List<DbCfg>>(boundProfile != null && !problems.isEmpty() ? 503 : 200)
                    .data(all).msg(notice).build();
        } catch (Exception e) {
            return ResultGenerator.genFailedResult(RemoteServerProfiles.failureMessage(e));
        }
    }

    /**
     * Asks the server for a connection by id alone; no other DbCfg field goes into this body.
     * Throws IllegalArgumentException when the id is absent.
     */
    private Object connectionRequest(DbCfg cfg) {
        if (cfg.getJumpServer() != null && cfg.getJumpServer().getConnectionId() != null) {
            return Map.of("connectionId", cfg.getJumpServer().getConnectionId());
        }
        throw new IllegalArgumentException("A granted server connection is required");
    }

    @Override
    public Result<String> connect(DbCfg cfg) {
        try {
            var profile = profile(cfg);
            var result = request(profile, "connect", connectionRequest(cfg), String.class);
            // The session is registered only for a 200 reply carrying an id. That id is the key
            // every later session call uses to find this profile.
            if (result.getCode() == 200 && result.getData() != null) {
                sessions.put(result.getData(), profile);
                sessionIdentifiers.put(result.getData(), cfg.getDbIdentifier());
            }
            return result;
        } catch (Exception e) {
            return ResultGenerator.genFailedResult(RemoteServerProfiles.failureMessage(e));
        }
    }

    @Override
    public Result<Void> testDbCfg(DbCfg cfg) {
        try {
            return request(profile(cfg), "test", connectionRequest(cfg), Void.class);
        } catch (Exception e) {
            return ResultGenerator.genFailedResult(RemoteServerProfiles.failureMessage(e));
        }
    }

    @Override
    public Result<String> reconnect(DbCfg cfg, String sessionId) {
        // Ends the old session with rollback and no last schema. If that fails, its code and
        // message are returned and no new connection is attempted. Otherwise the result holds the
        // new session id from connect.
        var closed = disconnect(sessionId, true, null);
        if (closed.getCode() != 200) return new Result.Builder<String>(closed.getCode()).msg(closed.getMsg()).build();
        return connect(cfg);
    }

    @Override
    public Result<Void> setAutoCommit(String sessionId, boolean autoCommit) {
        return rpc("setAutoCommit", sessionId, autoCommit);
    }

    @Override
    public Result<Void> updateSchema(String sessionId, String schemaName, boolean selectAll) {
        return rpc("updateSchema", sessionId, schemaName, selectAll);
    }

    @Override
    public Result<Void> setDefaultSchema(String sessionId, String defaultSchema) {
        return rpc("setDefaultSchema", sessionId, defaultSchema);
    }

    @Override
    public Result<Void> disconnect(String sessionId, boolean rollback, String lastSchema) {
        // Goes through request, so the transport runs connect() first, unlike the rpc-based
        // session calls.
        var profile = sessionId == null ? null : sessions.get(sessionId);
        if (profile == null) return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        var body = new HashMap<String, Object>();
        body.put("sessionId", sessionId);
        body.put("rollback", rollback);
        body.put("lastSchema", lastSchema);
        var result = request(profile, "disconnect", body, Void.class);
        if (result.getCode() == 200) {
            // The two-argument remove drops the entry only while it still maps to the same
            // profile.
            sessions.remove(sessionId, profile);
            sessionIdentifiers.remove(sessionId);
        }
        return result;
    }

    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        return rpc("getSchemaList", sessionId);
    }

    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<ObjectType> types) {
        // Enum names are sent with underscores replaced by spaces; a constant named X_Y goes out
        // as "X Y".
        return rpc("getObjectList", sessionId, schemaName, types.stream().map(type -> type.name().replace('_', ' ')).toList());
    }

    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        return rpc("getTables", sessionId, schemaName);
    }

    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String namePattern) {
        return rpc("getExportableObjects", sessionId, namePattern);
    }

    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schema, String name) {
        // The concrete subclass in the result is chosen in rpc from the reply's table and view
        // flags.
        return rpc("getTableAndView", sessionId, schema, name);
    }

    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schema, String name) {
        return rpc("getIndex", sessionId, schema, name);
    }

    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schema, String name) {
        return rpc("getConstraint", sessionId, schema, name);
    }

    @Override
    public Result<DbTablespace> getDataFile(String sessionId, String uniqueName) {
        return rpc("getDataFile", sessionId, uniqueName);
    }

    @Override
    public Result<DbPackage> getPackage(String sessionId, String schemaName, String packageName) {
        return rpc("getPackage", sessionId, schemaName, packageName);
    }

    @Override
    public Result<DbType> getType(String sessionId, String schemaName, String objectName) {
        return rpc("getType", sessionId, schemaName, objectName);
    }

    @Override
    public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {
        // Start time and identifier are taken before the call, so history records when execution
        // began.
        var started = System.currentTimeMillis();
        var identifier = sessionId == null ? null : sessionIdentifiers.get(sessionId);
        var result = this.<DbData>rpc("execute", sessionId, sqlWrapper);
        saveHistory(sessionId, identifier, sqlWrapper, started, result);
        return result;
    }

    @Override
    public Result<DbData> executeBatch(String sessionId, SqlWrapper sqlWrapper, List<List<Object>> batch) {
        var started = System.currentTimeMillis();
        var identifier = sessionId == null ? null : sessionIdentifiers.get(sessionId);
        var result = this.<DbData>rpc("executeBatch", sessionId, sqlWrapper, batch);
        saveHistory(sessionId, identifier, sqlWrapper, started, result);
        return result;
    }

    /**
     * Does nothing for an unknown session, a null or unremembered wrapper, a non-200 result or
     * missing data. The duration comes from the returned DbData. A failure to save is only logged,
     * so the caller still gets the execution result.
     */
    private void saveHistory(String sessionId, String identifier, SqlWrapper wrapper, long started,
            Result<DbData> result) {
        if (identifier == null || wrapper == null || !wrapper.isRemember()
                || result.getCode() != 200 || result.getData() == null) return;
        try {
            cfgManager.saveHistory(sessionId, identifier, wrapper.getSql(), started, result.getData().getDuration());
        } catch (Exception e) {
            log.error("Failed to save remote SQL history locally", e);
        }
    }

    @Override
    public Result<DbData> loadMoreData(String sessionId, String resultId) {
        return rpc("loadMoreData", sessionId, resultId);
    }

    @Override
    public Result<Void> closeResultSet(String sessionId, String resultId) {
        return rpc("closeResultSet", sessionId, resultId);
    }

    @Override
    public Result<Reader> getDataReader(String sessionId, String resultId) {
        var response = stream("getDataReader", sessionId, resultId);
        // Any stream failure passes through as code and message with null data. Closing the Reader
        // closes the stream and with it the remote connection.
        return new Result.Builder<Reader>(response.getCode()).msg(response.getMsg())
                .data(response.getData() == null ? null : new Reader() {
                    // Characters arrive as big-endian two-byte units
                    final DataInputStream input = new DataInputStream(new BufferedInputStream(response.getData()));

                    @Override
                    public int read(char[] characters, int offset, int length) throws IOException {
                        // Throws IndexOutOfBoundsException when offset and length do not fit the
                        // array.
                        Objects.checkFromIndexSize(offset, length, characters.length);
                        if (length == 0) return 0;
                        // The first character blocks; later ones are read only while at least two
                        // bytes are already buffered, so a call returns promptly with at least one
                        // character. For example, with 6 more bytes buffered after the first
                        // character, a request for 8 returns 4.
                        var high = input.read();
                        if (high < 0) return -1;
                        var low = input.read();
                        // An odd trailing byte means the stream ended in the middle of a
                        // character.
                        if (low < 0) throw new EOFException("Truncated character stream");
                        characters[offset] = (char) ((high << 8) | low);
                        var count = 1;
                        while (count < length && input.available() >= 2) characters[offset + count++] = input.readChar();
                        return count;
                    }

                    @Override
                    public void close() throws IOException {
                        input.close();
                    }
                }).build();
    }

    @Override
    public Result<ObjectInputStream> getObjectInputStream(String sessionId, String schemaName, String objectName, boolean replace, boolean ignoreErrors) {
        // Failure codes from stream are passed through with their message and no data.
        var response = stream("getObjectInputStream", sessionId, schemaName, objectName, replace, ignoreErrors);
        if (response.getCode() != 200) {
            return new Result.Builder<ObjectInputStream>(response.getCode()).msg(response.getMsg()).build();
        }
        try {
            // The constructor reads the stream header, so a broken stream fails here and falls
            // into the catch below.
            var objectStream = new ObjectInputStream(response.getData());
            // The filter caps object graph depth and array length and allows only java.base,
            // java.sql and com.evdero.common.dto classes. "!*" rejects every other class.
            objectStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                "maxdepth=32;maxarray=33554432;java.base/*;java.sql/*;com.evdero.common.dto.*;!*"));
            return ResultGenerator.genOkResult(objectStream);
        } catch (Exception e) {
            try {
                // Closing the wrapped stream also closes its remote connection.
                response.getData().close();
            } catch (IOException ignored) {
            }
            return ResultGenerator.genFailedResult(RemoteServerProfiles.failureMessage(e));
        }
    }

    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String resultId) {
        return stream("getDataInputStream", sessionId, resultId);
    }

    @Override
    public Result<Void> commit(String sessionId) {
        return rpc("commit", sessionId);
    }

    @Override
    public Result<Void> rollback(String sessionId) {
        return rpc("rollback", sessionId);
    }

    @Override
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option) {
        return rpc("loadDDL", sessionId, dbObject, option);
    }

    @Override
    public Result<Void> compile(String sessionId, DbObject dbObject) {
        return rpc("compile", sessionId, dbObject);
    }

    @Override
    public Result<String> uploadTempFile(String sessionId, String filename) {
        var profile = sessionId == null ? null : sessions.get(sessionId);
        if (profile == null) return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        try (var connection = RemoteServerConnection.open(profile)) {
            // The filename is read as a local path and uploaded for this session. Only code and
            // the data text are copied; data is null when the reply lacks it.
            var tree = json.readTree(connection.databaseUpload(sessionId, Path.of(filename)));
            return new Result.Builder<String>(tree.path("code").asInt(500)).data(tree.path("data").asText(null)).build();
        } catch (Exception e) {
            return ResultGenerator.genFailedResult(RemoteServerProfiles.failureMessage(e));
        }
    }

    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper) {
        return rpc("explain", sessionId, sqlWrapper);
    }

    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean recompileInvalid) {
        return rpc("getObjectsFast", sessionId, schemaName, recompileInvalid);
    }

    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String objectName) {
        return rpc("getColumnsFast", sessionId, schemaName, objectName);
    }

    @Override
    public Result<PageInfo<JobLog>> getJobLog(String sessionId, String schemaName, String jobName, String logDate, String status, int skip, int max) {
        // skip and max travel as the last two positional arguments, matching the parameter order
        // the server expects for this operation.
        return rpc("getJobLog", sessionId, schemaName, jobName, logDate, status, skip, max);
    }

    @Override
    public Result<Scheduler> getScheduler(String sessionId) {
        return rpc("getScheduler", sessionId);
    }
}
