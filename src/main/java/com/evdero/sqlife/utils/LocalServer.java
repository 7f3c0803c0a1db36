/*
 * Runs an embedded Javalin HTTP server that exposes the desktop client to MCP clients as JSON-RPC,
 * both as plain POST requests and over SSE streams, and also serves shared files to other hosts.
 * Requests pass through a semaphore-bounded handler into a parser that dispatches initialize,
 * ping, tools/list and tools/call. Tool calls are resolved in a fixed order: built-in tools first,
 * then plugin tools, then public AbstractClient methods invoked by reflection. Static maps shared
 * by all request threads track SSE clients and MCP sessions, holding last access time, in-flight
 * call counts, owning plugin client and bound database identifier. A scheduled task pings SSE
 * clients and expires idle sessions. Modifying operations are gated by the prefs.mcp.allow-modify
 * preference and by optional approval handlers; start must succeed before anything else is served,
 * and stop tears down executors, streams and database sessions.
 */
package com.evdero.sqlife.utils;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.SharedLink;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ShareDuration;
import com.evdero.common.plugin.PluginClient;
import com.evdero.common.plugin.PluginClientOperation;
import com.evdero.common.plugin.PluginClientProvider;
import com.evdero.common.plugin.PluginClientTool;
import com.evdero.common.response.Result;
import com.evdero.common.utils.McpParam;
import com.evdero.common.utils.McpResult;
import com.evdero.common.utils.McpTool;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.base.TaskItem;
import com.evdero.sqlife.bg.AbstractClient;
import com.evdero.sqlife.dto.Mapping;
import com.fasterxml.jackson.core.type.TypeReference;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.sse.SseClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import lombok.extern.slf4j.Slf4j;

/**
 * All members are static, so there is a single server per JVM; start, stop, startIfEnabled and the
 * getters synchronize on the class object, while request handlers only touch the concurrent maps.
 */
@Slf4j
public class LocalServer {

    /**
     * Volatile so a handler installed from the UI thread is seen by request threads; it is
     * consulted only when modificationApprovalDetailsHandler is null.
     */
    private static volatile McpModificationApprovalHandler modificationApprovalHandler;

    /**
     * Takes precedence over the simple handler in every approval path: checkMcpModification,
     * invokePluginClientTool and the execute/executeBatch guard in invokeClientMethod.
     */
    private static volatile McpModificationApprovalDetailsHandler modificationApprovalDetailsHandler;

    /**
     * Returning true lets a modifying call proceed; returning false makes the caller answer with a
     * tool error result instead of running anything.
     */
    @FunctionalInterface
    public interface McpModificationApprovalHandler {

        /**
         * methodName is the tool or AbstractClient method name; scriptText is the SQL text, a task
         * description or a JSON summary, depending on the caller.
         */
        boolean approve(String methodName, String scriptText);
    }

    /**
     * Callers always use the four- or five-argument overloads, and the defaults chain down to the
     * three-argument method, so an implementation only has to supply approve(methodName,
     * scriptText, details) unless it wants the extra context.
     */
    @FunctionalInterface
    public interface McpModificationApprovalDetailsHandler {

        /**
         * details holds the executeBatch arg2 node (null for execute), a repeat of scriptText from
         * checkMcpModification, or the JSON of the plugin parameters.
         */
        boolean approve(String methodName, String scriptText, Object details);

        /**
         * databaseIdentity is the identifier bound to the session by connect_saved_database, or
         * null when the call names no session or the session was never bound.
         */
        default boolean approve(String methodName, String scriptText, Object details, String databaseIdentity) {
            return approve(methodName, scriptText, details);
        }

        /**
         * Read only after a rejection in invokeClientMethod, to choose between the two rejection
         * messages; the default keeps the shorter message.
         */
        default boolean rejectAllRequested() {
            return false;
        }

        /**
         * Used by the plugin-tool path, which also passes the provider's classification of the
         * call; the default drops it and delegates.
         */
        default boolean approve(String methodName, String scriptText, Object details,
                String databaseIdentity, PluginClientOperation operation) {
            return approve(methodName, scriptText, details, databaseIdentity);
        }
    }

    /**
     * Passing null clears the handler; when both handlers are null, every modification request is
     * rejected even with allow-modify enabled, because approval then evaluates to false.
     */
    public static void setMcpModificationApprovalHandler(McpModificationApprovalHandler handler) {
        modificationApprovalHandler = handler;
    }

    /**
     * Replaces the details handler; the change applies to the next approval check, since each
     * check copies the field once into a local.
     */
    public static void setMcpModificationApprovalDetailsHandler(McpModificationApprovalDetailsHandler handler) {
        modificationApprovalDetailsHandler = handler;
    }

    /**
     * Written into every JSON-RPC response built by the helper methods; broadcastToolListChanged
     * embeds the same version as a literal string.
     */
    private static final String JSON_RPC_VERSION = "2.0";

    /**
     * Returned as protocolVersion in the initialize result.
     */
    private static final String MCP_PROTOCOL_VERSION = "2025-03-26";

    /**
     * SERVER_NAME and SERVER_VERSION form the serverInfo object of the initialize result.
     */
    private static final String SERVER_NAME = "sqlife-desktop";

    private static final String SERVER_VERSION = "1.0.0";

    /**
     * These tool-name constants are matched in processToolCall's switch and advertised in
     * createToolDefinitions, so changing a value renames the public tool clients must call.
     */
    private static final String TOOL_LIST_INTERFACES = "list_interfaces";

    private static final String TOOL_LIST_CONNECTION_PARAMETERS = "list_connection_parameters";

    private static final String TOOL_CONNECT_SAVED_DATABASE = "connect_saved_database";

    private static final String TOOL_SEND_COMMAND = "send_command";

    private static final String TOOL_SERVER_STATUS = "server_status";

    private static final String TOOL_TASK_LIST = "list_tasks";

    private static final String TOOL_TASK_STOP = "stop_task";

    private static final String TOOL_TASK_RESTART = "restart_task";

    private static final String TOOL_SAVE_DB_CFG = "save_db_config";

    private static final String TOOL_DELETE_DB_CFG = "delete_db_config";

    private static final String TOOL_DATABASE_TABS = "list_database_tabs";

    private static final String TOOL_OPEN_DATABASE_TAB = "open_database_tab";

    private static final String TOOL_EDITOR_TABS = "list_editor_tabs";

    private static final String TOOL_SELECT_TAB = "select_editor_tab";

    private static final String TOOL_CREATE_EDITOR = "create_editor_tab";

    private static final String TOOL_EDITOR_CONTENT = "editor_content";

    private static final String TOOL_CREATE_TASK = "create_task";

    /**
     * 1024 * 1024 = 1,048,576 bytes, passed to Javalin as the largest accepted request body.
     */
    private static final long MAX_REQUEST_SIZE_BYTES = 1024 * 1024L;

    /**
     * Shared by both POST paths; a 33rd concurrent request gets HTTP 429 instead of waiting.
     */
    private static final int MAX_CONCURRENT_MCP_REQUESTS = 32;

    /**
     * When a new SSE stream pushes the count above 32, evictExcessSseClients closes the oldest
     * ones.
     */
    private static final int MAX_SSE_CLIENTS = 32;

    /**
     * One default-configured Jackson mapper serves parsing, tree conversion and serialization on
     * every thread.
     */
    private static final com.fasterxml.jackson.databind.ObjectMapper OBJECT_MAPPER = new com.fasterxml.jackson.databind.ObjectMapper();

    /**
     * SSE client id to stream; the id comes from the id query parameter or a random UUID and is
     * also the sessionId in /mcp/message requests.
     */
    private static final ConcurrentMap<String, SseClient> CLIENTS = new ConcurrentHashMap<>();

    /**
     * Client ids in connection order, oldest first, used for eviction; every path that removes
     * from CLIENTS also removes the id here.
     */
    private static final ConcurrentLinkedDeque<String> CLIENT_ORDER = new ConcurrentLinkedDeque<>();

    /**
     * Database session id to last access time in epoch milliseconds; refreshed by register, keep,
     * and the begin and end of each tool call, and read by the timeout cleanup.
     */
    private static final ConcurrentMap<String, Long> MCP_SESSIONS = new ConcurrentHashMap<>();

    // Counts in-flight JSON-RPC calls bound to session IDs. Timeout cleanup cannot disconnect while this is non-zero.
    private static final ConcurrentMap<String, Integer> MCP_ACTIVE_SESSIONS = new ConcurrentHashMap<>();

    /**
     * Sessions opened through a plugin client map to that client; a session with no entry belongs
     * to the built-in client, and disconnectMcpSession chooses by this.
     */
    private static final ConcurrentMap<String, PluginClient> MCP_SESSION_CLIENTS = new ConcurrentHashMap<>();

    // Database identifier bound to a session after a successful connect_saved_database call.
    private static final ConcurrentMap<String, String> MCP_SESSION_DATABASES = new ConcurrentHashMap<>();

    /**
     * Cleanup runs once a minute, so a session is expired between 60 and roughly 120 seconds after
     * its last access.
     */
    private static final long MCP_SESSION_TIMEOUT_MS = 60_000; // 1 minute

    /** Limits the number of concurrently processed JSON-RPC requests. */
    private static final Semaphore MCP_REQUEST_SLOTS = new Semaphore(MAX_CONCURRENT_MCP_REQUESTS);

    /**
     * Created by startSessionCleanupTask and cleared by stopSessionCleanupTask; both run only
     * inside the synchronized start and stop.
     */
    private static ScheduledExecutorService sessionCleanupExecutor;

    private static ScheduledFuture<?> sessionCleanupTask;

    /**
     * Guards toolChangeExecutor and toolListChangedTask, which notifyToolListChanged may touch
     * from any thread.
     */
    private static final Object TOOL_CHANGE_LOCK = new Object();

    /**
     * Each notifyToolListChanged call cancels the pending broadcast and reschedules it 300 ms
     * later; calls at 0, 100 and 200 ms produce one broadcast at about 500 ms.
     */
    private static final long TOOL_LIST_CHANGED_DEBOUNCE_MS = 300L;

    private static ScheduledExecutorService toolChangeExecutor;

    private static ScheduledFuture<?> toolListChangedTask;

    /**
     * AbstractClient method names that are never exposed as reflective tools:
     * createToolDefinitions filters them out and processToolCall answers "Method not found". Some
     * have gated built-in counterparts, such as save_db_config, delete_db_config and
     * connect_saved_database.
     */
    public static final Set<String> MCP_MODIFICATION_METHOD_BLACKLIST = Set.of(
            "saveDbCfg",
            "deleteDbCfg",
            "updateDbCatalog",
            "updateCatalogName",
            "restoreAllCfg",
            "addLastExportTime",
            "cleanupSqlHistory",
            "deleteSqlHistory",
            "deleteShareHistory",
            "addSharedLink",
            "invalidateSharedLink",
            "saveImportMapping",
            "deleteImportMapping",
            "reconnect",
            "connect",
            "getAllDbCfg"
    );

    /**
     * Non-null only between a successful start and stop; it is assigned after the server has bound
     * its port.
     */
    private static Javalin app;

    /**
     * Holds the port actually bound, which for a requested port of 0 is the one the OS chose; -1
     * while stopped.
     */
    private static int portUsed = -1;

    /**
     * Synchronized so a caller never observes a half-started server.
     */
    public static synchronized boolean isRunning() {
        return app != null;
    }

    public static synchronized int getPort() {
        return portUsed;
    }

    /**
     * Public entry for sessions of the built-in client, which have no plugin client to track.
     */
    public static void registerMcpSession(String sessionId) {
        registerMcpSession(sessionId, null);
    }

    /**
     * A blank id is ignored. Re-registering only refreshes the timestamp, and a null pluginClient
     * leaves any existing client mapping in place.
     */
    private static void registerMcpSession(String sessionId, PluginClient pluginClient) {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        // Registration counts as access, so a new session gets a full timeout before cleanup can
        // expire it.
        MCP_SESSIONS.put(sessionId, Instant.now().toEpochMilli());
        if (pluginClient != null) {
            MCP_SESSION_CLIENTS.put(sessionId, pluginClient);
        }
        log.info("Registered MCP session: {}", sessionId);
    }

    /**
     * Uses put rather than computeIfPresent, so keeping an unknown id alive also registers it.
     */
    public static void keepMcpSession(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        MCP_SESSIONS.put(sessionId, Instant.now().toEpochMilli());
        log.info("Kept alive MCP session: {}", sessionId);
    }

    /**
     * Only forgets the session: nothing is disconnected, and an in-flight count in
     * MCP_ACTIVE_SESSIONS is left for endMcpSessionUse to decrement.
     */
    public static void unregisterMcpSession(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        MCP_SESSIONS.remove(sessionId);
        MCP_SESSION_CLIENTS.remove(sessionId);
        MCP_SESSION_DATABASES.remove(sessionId);
        log.info("Unregistered MCP session: {}", sessionId);
    }

    /**
     * Disconnects every session owned by the given plugin client, compared by identity, and
     * removes its registry entries. The log text places this at plugin unload. Failures are
     * collected, so one bad session does not stop the others from being tried.
     */
    static void closePluginClientSessions(PluginClient pluginClient) {
        var failed = new java.util.ArrayList<String>();
        MCP_SESSION_CLIENTS.forEach((sessionId, candidate) -> {
            // Identity comparison, so an equal but distinct client instance is not matched.
            if (candidate != pluginClient) {
                return;
            }
            try {
                var result = pluginClient.disconnect(sessionId);
                if (result.getCode() == 200) {
                    // Two-argument remove deletes the entry only if it still maps to this client,
                    // leaving a concurrent re-registration untouched.
                    MCP_SESSION_CLIENTS.remove(sessionId, pluginClient);
                    MCP_SESSIONS.remove(sessionId);
                    MCP_SESSION_DATABASES.remove(sessionId);
                } else {
                    failed.add(sessionId);
                    log.warn("Failed to disconnect plugin MCP session {} during plugin unload: {}", sessionId, result.getMsg());
                }
            } catch (Exception e) {
                failed.add(sessionId);
                log.warn("Failed to disconnect plugin MCP session during plugin unload: {}", sessionId, e);
            }
        });
        // Thrown after the whole loop, naming every session that could not be disconnected; those
        // sessions stay registered.
        if (!failed.isEmpty()) {
            throw new IllegalStateException("Failed to disconnect plugin MCP sessions: " + failed);
        }
    }

    /**
     * Any previous executor is stopped first so a restart never leaves two cleanup loops running;
     * the daemon thread does not keep the JVM alive.
     */
    private static void startSessionCleanupTask() {
        stopSessionCleanupTask();
        // Single thread, so cleanup passes never overlap one another.
        sessionCleanupExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "sqlife-mcp-session-cleanup");
            thread.setDaemon(true);
            return thread;
        });
        // First pass one minute after start, then every minute. The catch matters because a
        // scheduled fixed-rate task that throws is never run again.
        sessionCleanupTask = sessionCleanupExecutor.scheduleAtFixedRate(() -> {
            try {
                cleanupSseClients();
                cleanupTimedOutSessions();
            } catch (Exception e) {
                log.error("Error in session cleanup task", e);
            }
        }, 1, 1, TimeUnit.MINUTES);
    }

    /**
     * cancel(false) does not interrupt a running pass, but shutdownNow afterwards interrupts the
     * worker thread.
     */
    private static void stopSessionCleanupTask() {
        if (sessionCleanupTask != null) {
            sessionCleanupTask.cancel(false);
            sessionCleanupTask = null;
        }
        if (sessionCleanupExecutor != null) {
            // shutdownNow also discards any queued run, so no pass starts after stop.
            sessionCleanupExecutor.shutdownNow();
            sessionCleanupExecutor = null;
        }
    }

    /**
     * Expires sessions idle longer than MCP_SESSION_TIMEOUT_MS and disconnects them. A session
     * with in-flight calls is skipped both before and under the lock. A failed disconnect puts the
     * session back with the current time, so it is retried one full timeout later.
     */
    private static void cleanupTimedOutSessions() {
        long now = Instant.now().toEpochMilli();
        for (Map.Entry<String, Long> entry : MCP_SESSIONS.entrySet()) {
            String sessionId = entry.getKey();
            Long lastAccess = entry.getValue();

            // Never expire a session while beginMcpSessionUse has an in-flight request for it.
            if (MCP_ACTIVE_SESSIONS.containsKey(sessionId)) {
                continue;
            }

            // Example: lastAccess 10,000 and now 75,000 give 65,000 > 60,000, so the session is
            // expired; with now 70,000 the difference is exactly 60,000 and it survives.
            if (now - lastAccess > MCP_SESSION_TIMEOUT_MS) {
                // Same monitor that disconnectMcpSession takes; Java monitors are reentrant, so
                // the nested call below does not deadlock.
                synchronized (DesktopApp.pluginManager) {
                    if (MCP_ACTIVE_SESSIONS.containsKey(sessionId)) {
                        continue;
                    }
                    // Re-check under the lock so a concurrent touch cannot be overwritten by cleanup.
                    if (MCP_SESSIONS.remove(sessionId, lastAccess)) {
                        log.info("Cleaning up timed out MCP session: {}", sessionId);
                        try {
                            // Timed-out sessions are disconnected with reuse true and no waiting
                            // schema, the same arguments stop uses.
                            var result = disconnectMcpSession(sessionId, true, null);
                            if (result.getCode() == 200) {
                                MCP_SESSION_CLIENTS.remove(sessionId);
                                MCP_SESSION_DATABASES.remove(sessionId);
                                log.info("Disconnected timed out session: {}", sessionId);
                            } else {
                                // putIfAbsent keeps a timestamp written by a concurrent
                                // registration instead of overwriting it.
                                MCP_SESSIONS.putIfAbsent(sessionId, now);
                                log.warn("Failed to disconnect timed out session {}: {}", sessionId, result.getMsg());
                            }
                        } catch (Exception e) {
                            MCP_SESSIONS.putIfAbsent(sessionId, now);
                            log.warn("Failed to disconnect session: {}", sessionId, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops streams already terminated and sends a heartbeat comment to the rest; a heartbeat that
     * throws removes and closes that stream.
     */
    private static void cleanupSseClients() {
        CLIENTS.forEach((clientId, client) -> {
            // A terminated stream is only dropped, not closed again.
            if (client.terminated()) {
                if (CLIENTS.remove(clientId, client)) {
                    CLIENT_ORDER.remove(clientId);
                }
                return;
            }
            // The heartbeat doubles as a reachability probe, since a dead connection usually fails
            // on write.
            try {
                client.sendComment("heartbeat");
            } catch (Exception e) {
                // Two-argument remove ensures a newer stream that reused the same id is not
                // dropped by mistake.
                if (CLIENTS.remove(clientId, client)) {
                    CLIENT_ORDER.remove(clientId);
                }
                closeSseClient(client);
                log.debug("Removed unreachable MCP SSE client: {}", clientId, e);
            }
        });
    }

    /**
     * Starts only when prefs.mcp.enabled parses as true and the server is not already running.
     */
    public static synchronized void startIfEnabled() {
        if (!Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.mcp.enabled", "false"))) {
            return;
        }
        if (app != null) {
            return;
        }
        // Port lookup order is prefs.mcp.port, then prefs.share.default-port, then 0 for an
        // automatic port; a non-numeric value makes parseInt throw NumberFormatException.
        int port = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.mcp.port", DesktopApp.prefs.getProperty("prefs.share.default-port", "0")));
        start(port);
    }

    /**
     * A second call while running is a no-op. On success it publishes app and portUsed, starts the
     * cleanup loop and persists the prefs. Any exception stops the partially built server and
     * resets app and portUsed, so isRunning reports false.
     */
    public static synchronized void start(int port) {
        if (app != null) {
            return;
        }

        log.info("Starting Local server...");

        // Configuration happens before any route is registered; the banner is off and request
        // bodies are capped at MAX_REQUEST_SIZE_BYTES.
        Javalin localApp = Javalin.create(config -> {
            config.showJavalinBanner = false;
            config.http.maxRequestSize = MAX_REQUEST_SIZE_BYTES;
            // Bound shutdown time so an undrained SSE stream cannot stall Javalin.stop().
            config.jetty.modifyServer(server -> server.setStopTimeout(3000L));
            // Handlers run on virtual threads, which can block in runOnFxThread waits of up to 30
            // or 60 seconds.
            config.useVirtualThreads = true;
        });

        try {
            // Clears streams left over from an earlier run before new ones can connect.
            closeAllSseClients();

            log.info("Registering MCP endpoints: /mcp (MCP HTTP + SSE), /mcp/health, /mcp/interfaces, /mcp/cmd, /share/{date}/{fileName}");

            // Share links are handed to other hosts; every other route (MCP runs SQL and reads
            // configs) answers only callers on this machine.
            localApp.before(ctx -> {
                if (!ctx.path().startsWith("/share/") && !InetAddress.getByName(ctx.req().getRemoteAddr()).isLoopbackAddress()) {
                    ctx.status(403).result("Forbidden");
                    ctx.skipRemainingHandlers();
                }
            });

            // Diagnostic before-filters: log incoming requests.
            localApp.before("/mcp", ctx -> {
                // The preference is read on every request, so turning MCP off answers 503 without
                // restarting the server.
                if (!Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.mcp.enabled", "false"))) {
                    ctx.status(503).result("MCP is disabled");
                    ctx.skipRemainingHandlers();
                    return;
                }
                log.trace("Incoming /mcp request: {} {} headers: {}", ctx.method(), ctx.path(), ctx.headerMap());
            });
            // The trailing-slash variant only logs; it has no enabled check.
            localApp.before("/mcp/", ctx ->
                    log.trace("Incoming /mcp/ request: {} {} headers: {}", ctx.method(), ctx.path(), ctx.headerMap()));

            // Both spellings of each path are registered because clients differ on the trailing
            // slash; /mcp/message serves the SSE transport.
            localApp.post("/mcp", LocalServer::handleMcpRequest);
            localApp.post("/mcp/", LocalServer::handleMcpRequest);
            localApp.post("/mcp/message", LocalServer::handleSseMcpRequest);
            localApp.post("/mcp/message/", LocalServer::handleSseMcpRequest);

            // GET on /mcp and /mcp/ opens an SSE stream; the label only distinguishes the two in
            // log lines.
            registerSseEndpoint(localApp, "/mcp", "");
            registerSseEndpoint(localApp, "/mcp/", " (slash)");

            // Liveness probe that touches no shared state.
            localApp.get("/mcp/health", ctx -> ctx.result("ok"));

            // getInterfaces lists only interfaces declared directly by the runtime class of
            // DesktopApp.client, not those of its superclasses.
            localApp.get("/mcp/interfaces", ctx -> {
                String interfaces = Arrays.stream(DesktopApp.client.getClass().getInterfaces())
                        .map(Class::getName)
                        .collect(Collectors.joining(","));
                ctx.result(interfaces);
            });

            // Parameters come from the form body first and the query string second; a missing
            // target becomes a broadcast in sendCommand, and a missing cmd answers 400.
            localApp.post("/mcp/cmd", ctx -> {
                String target = ctx.formParam("target");
                if (target == null) {
                    target = ctx.queryParam("target");
                }
                String cmd = ctx.formParam("cmd");
                if (cmd == null) {
                    cmd = ctx.queryParam("cmd");
                }

                if (cmd == null) {
                    ctx.status(400).result("missing cmd");
                    return;
                }

                // The command itself is not forwarded; clients receive the derived text. Example:
                // cmd "invoke:x" sends "ack", "interfaces" sends the comma-joined names, anything
                // else sends "unknown".
                String response = "interfaces".equalsIgnoreCase(cmd)
                        ? Arrays.stream(DesktopApp.client.getClass().getInterfaces())
                        .map(Class::getName)
                        .collect(Collectors.joining(","))
                        : cmd.startsWith("invoke:") ? "ack"
                        : "unknown";

                // A non-200 result, such as 404 for an unknown target, becomes the HTTP status
                // with its message as body.
                Result<String> result = sendCommand(target, cmd, response);
                if (result.getCode() != 200) {
                    ctx.status(result.getCode()).result(result.getMsg());
                } else {
                    ctx.result("ok");
                }
            });

            // Serves a shared file by its "date/fileName" path, enforcing the link's optional
            // password and invalidating one-time links after the response body has been set.
            localApp.get("/share/{date}/{fileName}", ctx -> {
                String date = ctx.pathParam("date");
                String fileName = ctx.pathParam("fileName");
                String password = ctx.queryParam("password");

                // A lookup failure answers 500, while a link that does not exist answers 404
                // below.
                Result<SharedLink> sharedLinkResult = DesktopApp.client.getSharedLinkByPath(date + "/" + fileName);
                if (sharedLinkResult.getCode() != 200) {
                    log.error("Get shared link by path failed: {}", sharedLinkResult.getMsg());
                    ctx.status(500).result(sharedLinkResult.getMsg());
                    return;
                }

                SharedLink sharedLink = sharedLinkResult.getData();
                if (sharedLink == null) {
                    ctx.status(404).result(ResourceBundleHolder.tr("Share.link-not-exist"));
                    return;
                }

                // A null or blank stored password means the link is open; otherwise the password
                // query parameter must match exactly.
                if (sharedLink.getSharedPassword() != null && !sharedLink.getSharedPassword().isBlank() &&
                    !sharedLink.getSharedPassword().equals(password)) {
                    ctx.status(403).result(ResourceBundleHolder.tr("Share.forbidden"));
                    return;
                }

                // Formats other than HTML and PNG keep Javalin's default content type.
                switch (sharedLink.getSharedFormat()) {
                    case "HTML":
                        ctx.contentType("text/html");
                        break;
                    case "PNG":
                        ctx.contentType("image/png");
                        break;
                }

                // The stored path is relative to the share folder chosen by getShareFolder.
                String absolutePath = getShareFolder() + FileSystems.getDefault().getSeparator() + sharedLink.getSharedPath();
                try {
                    // The stream is handed to Javalin as the response body rather than read into
                    // memory here.
                    ctx.result(Files.newInputStream(Paths.get(absolutePath)));
                } catch (IOException e) {
                    log.error("Read file failed: {}", absolutePath, e);
                    ctx.status(500).result(e.getMessage());
                }

                // 一次性链接
                if (sharedLink.getSharedDuration().equals(ShareDuration.ONCE.name())) {
                    // Links whose duration is ONCE are invalidated after this response; a failed
                    // invalidation is only logged, so the link stays valid.
                    Result<Void> removeSharedLinkResult = DesktopApp.client.invalidateSharedLink(sharedLink.getId());
                    if (removeSharedLinkResult.getCode() != 200) {
                        log.error("Remove shared link failed: {}", removeSharedLinkResult.getMsg());
                    }
                }
            });

            // Only logs unmatched routes; the response stays Javalin's default 404.
            localApp.error(404, ctx -> log.warn("404 Not Found for {} {}", ctx.method(), ctx.path()));

            // Port 0 asks the OS for any free port; negative values are treated the same.
            if (port <= 0) {
                localApp.start(0);
            } else {
                localApp.start(port);
            }

            // Reads the bound port back from Javalin, and app is set only afterwards, so isRunning
            // turns true only once startup has succeeded.
            portUsed = localApp.port();
            app = localApp;

            log.info("Local server started on port {}", port <= 0 ? "[auto]" : portUsed);

            // Started after app is published, so the first pass sees a running server.
            startSessionCleanupTask();

            try {
                // Marks MCP enabled and saves an explicit port under both keys so the next
                // startIfEnabled binds the same port; an automatic port is not saved.
                DesktopApp.prefs.setProperty("prefs.mcp.enabled", "true");
                if (port > 0) {
                    DesktopApp.prefs.setProperty("prefs.mcp.port", Integer.toString(port));
                    DesktopApp.prefs.setProperty("prefs.share.default-port", Integer.toString(port));
                }

                try {
                    // The file is ~/.sqlife/config.properties, created with its parent directories
                    // when missing and then rewritten entirely with every current preference.
                    Path propertiesFilePath = java.nio.file.Paths.get(System.getProperty("user.home"), ".sqlife", "config.properties");
                    java.io.File propertiesFile = propertiesFilePath.toFile();
                    if (!propertiesFile.exists()) {
                        java.nio.file.Files.createDirectories(propertiesFilePath.getParent());
                        propertiesFile.createNewFile();
                    }
                    // A write failure is logged and the server keeps running with the in-memory
                    // prefs.
                    try (java.io.FileOutputStream fos = new FileOutputStream(propertiesFile)) {
                        DesktopApp.prefs.store(fos, "User Properties");
                    }
                    log.info("Persisted MCP prefs to {}", propertiesFilePath);
                } catch (Exception e) {
                    log.warn("Failed to persist MCP prefs", e);
                }
            } catch (Exception e) {
                // If updating preferences fails, continue but log the error.
                log.warn("Failed to update MCP prefs in memory", e);
            }
        } catch (Exception e) {
            // Reached for binding failures as well as route setup errors; the cleanup task has not
            // been started unless the failure came after it.
            log.error("Failed to start Local server", e);

            try {
                localApp.stop();
            } catch (Exception stopException) {
                log.warn("Error stopping partially initialized Local server", stopException);
            }

            // Resets state so a later start call is not blocked by the app != null check.
            portUsed = -1;
            app = null;
        }
    }

    /**
     * Registers one SSE route. A reconnect with an existing id replaces and closes the old stream,
     * the id moves to the end of the eviction order, and the client is told where to post its
     * messages through an "endpoint" event.
     */
    private static void registerSseEndpoint(Javalin localApp, String path, String pathLabel) {
        localApp.sse(path, client -> {
            String providedId = client.ctx().queryParam("id");
            // Without an id query parameter each stream gets a fresh UUID; with one, a client can
            // reconnect under the same id.
            final String id = (providedId == null || providedId.isBlank()) ? UUID.randomUUID().toString() : providedId;
            // Keep the stream open; on close, remove the client only if this instance is still current
            client.keepAlive();
            // Uses the two-argument remove so closing a replaced stream does not remove the stream
            // that replaced it.
            Runnable onClose = () -> {
                if (CLIENTS.remove(id, client)) {
                    CLIENT_ORDER.remove(id);
                    log.info("MCP SSE client disconnected{}: {}", pathLabel, id);
                }
            };
            client.onClose(onClose);
            // Removing the id before addLast moves a reused id to the newest position instead of
            // leaving a duplicate in the deque.
            CLIENT_ORDER.remove(id);
            // put returns the stream previously stored under this id, if any.
            SseClient previous = CLIENTS.put(id, client);
            CLIENT_ORDER.addLast(id);
            // The previous stream is closed only after the new one is stored, so its close
            // callback finds a different stream and removes nothing.
            if (previous != null && previous != client) {
                closeSseClient(previous);
            }
            // Runs after insertion, so the newly connected stream counts toward the limit and is
            // the last to be evicted.
            evictExcessSseClients();
            log.trace("MCP SSE client connected{}: {}", pathLabel, id);
            try {
                // Sent as the first event on the stream, giving the message endpoint that carries
                // this stream's id.
                String endpoint = buildSseMessageEndpoint(id);
                log.trace("Advertising MCP SSE message endpoint for client {}: {}", id, endpoint);
                invokeSseEvent(client, "endpoint", endpoint);
            } catch (Exception e) {
                log.warn("Failed to initialize SSE client {}", id, e);
            }
        });
    }

    /**
     * Closes the oldest streams until at most MAX_SSE_CLIENTS remain. Example: with 33 streams the
     * first id in CLIENT_ORDER is closed and the loop stops at 32. Ids whose streams are already
     * gone are discarded and the loop continues.
     */
    private static void evictExcessSseClients() {
        while (CLIENTS.size() > MAX_SSE_CLIENTS) {
            String oldestId = CLIENT_ORDER.pollFirst();
            // An empty deque ends the loop even if CLIENTS is still over the limit.
            if (oldestId == null) {
                return;
            }
            // Plain remove here, since the id came from the order deque rather than from a
            // specific stream instance.
            SseClient oldest = CLIENTS.remove(oldestId);
            if (oldest != null) {
                closeSseClient(oldest);
                log.debug("Evicted oldest MCP SSE client: {}", oldestId);
            }
        }
    }

    /**
     * The sessionId here is the SSE client id, looked up in CLIENTS; it is unrelated to the
     * database session ids tracked in MCP_SESSIONS.
     */
    private static String buildSseMessageEndpoint(String sessionId) {
        return "/mcp/message?sessionId=" + sessionId;
    }

    /**
     * tryAcquire never blocks: a full set of slots answers 429 at once, and the finally block
     * releases the slot even when processing throws.
     */
    private static void handleMcpRequest(Context ctx) {
        if (!MCP_REQUEST_SLOTS.tryAcquire()) {
            ctx.status(429).result("Too many concurrent MCP requests");
            return;
        }
        try {
            processMcpRequest(ctx);
        } finally {
            MCP_REQUEST_SLOTS.release();
        }
    }

    /**
     * Parses one JSON-RPC message and writes the reply in the response body. Errors raised while
     * handling have no id in their reply: IOException maps to -32700, IllegalArgumentException
     * (missing field, unknown tool) to -32602 with its message, anything else to -32603.
     */
    private static void processMcpRequest(Context ctx) {
        try {
            // readTree throws on malformed JSON, which lands in the IOException catch below.
            com.fasterxml.jackson.databind.JsonNode payload = OBJECT_MAPPER.readTree(ctx.body());
            if (payload == null || payload.isNull()) {
                writeJsonRpcError(ctx, null, -32600, "Invalid request");
                return;
            }
            // JSON-RPC batches are arrays; only single objects are handled.
            if (payload.isArray()) {
                writeJsonRpcError(ctx, null, -32600, "Batch requests are not supported");
                return;
            }

            com.fasterxml.jackson.databind.JsonNode idNode = payload.get("id");
            String method = payload.path("method").asText(null);
            com.fasterxml.jackson.databind.JsonNode params = payload.path("params");

            // asText(null) returns null when method is absent, so a missing or blank method is one
            // invalid-request case.
            if (method == null || method.isBlank()) {
                writeJsonRpcError(ctx, idNode, -32600, "Invalid request");
                return;
            }

            // A message with no id is a notification, so it gets 202 and no body.
            if (idNode == null || idNode.isNull()) {
                handleMcpNotification(method, params);
                ctx.status(202);
                return;
            }

            // Only an unrecognized method yields null here, since tools/call always produces a
            // result map or throws.
            Object result = switch (method) {
                case "initialize" -> createInitializeResult();
                case "ping" -> Map.of();
                case "tools/list" -> Map.of("tools", createToolDefinitions());
                case "tools/call" -> handleToolCall(params);
                default -> null;
            };

            // -32601 is the JSON-RPC code for an unknown method.
            if (result == null) {
                writeJsonRpcError(ctx, idNode, -32601, "Method not found");
                return;
            }

            writeJson(ctx, createJsonRpcSuccessPayload(idNode, result));
        } catch (java.io.IOException exception) {
            log.warn("Failed to parse MCP request", exception);
            writeJsonRpcError(ctx, null, -32700, "Parse error");
        } catch (IllegalArgumentException exception) {
            log.warn("Invalid MCP request", exception);
            writeJsonRpcError(ctx, null, -32602, exception.getMessage());
        } catch (Exception exception) {
            log.error("Failed to handle MCP request", exception);
            writeJsonRpcError(ctx, null, -32603, "Internal error");
        }
    }

    private static void handleSseMcpRequest(Context ctx) {
        if (!MCP_REQUEST_SLOTS.tryAcquire()) {
            ctx.status(429).result("Too many concurrent MCP requests");
            return;
        }
        try {
            processSseMcpRequest(ctx);
        } finally {
            MCP_REQUEST_SLOTS.release();
        }
    }

    /**
     * Same protocol as processMcpRequest, but the target stream must exist in CLIENTS first. Each
     * reply is both pushed to that stream as a "message" event and returned in the HTTP body.
     * Notifications get 202 and nothing on the stream.
     */
    private static void processSseMcpRequest(Context ctx) {
        String sessionId = ctx.queryParam("sessionId");
        if (sessionId == null || sessionId.isBlank()) {
            ctx.status(400).result("missing sessionId");
            return;
        }

        // Checked before the body is parsed, so an unknown stream answers 404 even for malformed
        // JSON.
        SseClient client = CLIENTS.get(sessionId);
        if (client == null) {
            ctx.status(404).result("client not found");
            return;
        }

        try {
            String body = ctx.body();
            log.debug("Incoming MCP SSE message for session {} ({} bytes)", sessionId, body.length());
            // Parsed after the body length has been logged.
            com.fasterxml.jackson.databind.JsonNode payload = OBJECT_MAPPER.readTree(body);
            if (payload == null || payload.isNull()) {
                invokeSseEvent(client, "message", toJson(createJsonRpcErrorPayload(null, -32600, "Invalid request")));
                writeJson(ctx, createJsonRpcErrorPayload(null, -32600, "Invalid request"));
                return;
            }
            if (payload.isArray()) {
                invokeSseEvent(client, "message", toJson(createJsonRpcErrorPayload(null, -32600, "Batch requests are not supported")));
                writeJson(ctx, createJsonRpcErrorPayload(null, -32600, "Batch requests are not supported"));
                return;
            }

            com.fasterxml.jackson.databind.JsonNode idNode = payload.get("id");
            String method = payload.path("method").asText(null);
            com.fasterxml.jackson.databind.JsonNode params = payload.path("params");

            if (method == null || method.isBlank()) {
                invokeSseEvent(client, "message", toJson(createJsonRpcErrorPayload(idNode, -32600, "Invalid request")));
                writeJson(ctx, createJsonRpcErrorPayload(idNode, -32600, "Invalid request"));
                return;
            }

            // Notifications produce no stream event, matching JSON-RPC's rule that they get no
            // response.
            if (idNode == null || idNode.isNull()) {
                handleMcpNotification(method, params);
                ctx.status(202);
                return;
            }

            Object result = switch (method) {
                case "initialize" -> createInitializeResult();
                case "ping" -> Map.of();
                case "tools/list" -> Map.of("tools", createToolDefinitions());
                case "tools/call" -> handleToolCall(params);
                default -> null;
            };

            if (result == null) {
                invokeSseEvent(client, "message", toJson(createJsonRpcErrorPayload(idNode, -32601, "Method not found")));
                writeJson(ctx, createJsonRpcErrorPayload(idNode, -32601, "Method not found"));
                return;
            }

            // Serialized once for the stream; writeJson serializes the same payload again for the
            // HTTP body.
            String response = toJson(createJsonRpcSuccessPayload(idNode, result));
            log.debug("Sending MCP SSE response for session {} ({} bytes)", sessionId, response.length());
            invokeSseEvent(client, "message", response);
            writeJson(ctx, createJsonRpcSuccessPayload(idNode, result));
        } catch (java.io.IOException exception) {
            log.warn("Failed to parse SSE MCP request", exception);
            try {
                invokeSseEvent(client, "message", toJson(createJsonRpcErrorPayload(null, -32700, "Parse error")));
                writeJson(ctx, createJsonRpcErrorPayload(null, -32700, "Parse error"));
            } catch (Exception ignored) {
            }
        } catch (IllegalArgumentException exception) {
            log.warn("Invalid SSE MCP request", exception);
            try {
                invokeSseEvent(client, "message", toJson(createJsonRpcErrorPayload(null, -32602, exception.getMessage())));
                writeJson(ctx, createJsonRpcErrorPayload(null, -32602, exception.getMessage()));
            } catch (Exception ignored) {
            }
        } catch (Exception exception) {
            log.error("Failed to handle SSE MCP request", exception);
            try {
                invokeSseEvent(client, "message", toJson(createJsonRpcErrorPayload(null, -32603, "Internal error")));
                writeJson(ctx, createJsonRpcErrorPayload(null, -32603, "Internal error"));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Notifications are only logged; a cancellation does not interrupt a running call.
     */
    private static void handleMcpNotification(String method, com.fasterxml.jackson.databind.JsonNode params) {
        if ("notifications/initialized".equals(method)) {
            log.info("MCP client initialization completed");
            return;
        }

        if ("notifications/cancelled".equals(method)) {
            log.info("MCP request cancelled: {}", params);
            return;
        }

        log.info("Ignoring MCP notification: {}", method);
    }

    /**
     * Builds the initialize reply. The capabilities claim listChanged, which the server backs with
     * the tools/list_changed broadcast from notifyToolListChanged. The instructions text is sent
     * verbatim to the client.
     */
    private static Map<String, Object> createInitializeResult() {
        Map<String, Object> serverInfo = new LinkedHashMap<>();
        serverInfo.put("name", SERVER_NAME);
        serverInfo.put("version", SERVER_VERSION);

        Map<String, Object> capabilities = new LinkedHashMap<>();
        // listChanged true tells clients to expect tools/list_changed notifications and to re-list
        // tools when they arrive.
        capabilities.put("tools", Map.of("listChanged", true));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("protocolVersion", MCP_PROTOCOL_VERSION);
        result.put("capabilities", capabilities);
        result.put("serverInfo", serverInfo);
        // Steps 3 and 4 name connect_saved_database and end_session, so these instructions must be
        // updated if those tools are renamed.
        result.put("instructions", """
                SQLife desktop MCP server providing database operations.
                IMPORTANT NOTES:
                1. Convert object names (e.g., table or column names) to the appropriate case based on the database type before invoking tool methods, to avoid failures caused by case mismatches. For example, Oracle typically converts unquoted names to uppercase, while MySQL preserves the original case.
                2. Retain the session ID for subsequent tool calls and session termination.
                3. Call list_connection_parameters first, then call connect_saved_database with the returned id.
                4. Call end_session(sessionId) when you finish your work to release database resources.
                5. Do not construct DbCfg or call connect directly. Saved passwords are resolved by the server and are never returned by the listing tool.
                6. do commit after DML operation.
                """);
        return result;
    }

    /**
     * Built on every tools/list call, so plugin changes show up at once. Order: the fixed built-in
     * tools, then non-blacklisted AbstractClient methods sorted by name, then plugin tools sorted
     * by exposed name.
     */
    private static java.util.List<Map<String, Object>> createToolDefinitions() {
        java.util.ArrayList<Map<String, Object>> tools = new java.util.ArrayList<>(java.util.List.of(
                createToolDefinition(
                        TOOL_LIST_INTERFACES,
                        "List Java interfaces exposed by the SQLife desktop client bridge.",
                        Map.of()
                ),
                createToolDefinition(
                        TOOL_LIST_CONNECTION_PARAMETERS,
                        "List saved database connections. Call this before connect_saved_database; use the returned id to select a connection. Passwords are never returned.",
                        Map.of()
                ),
                createToolDefinition(
                        TOOL_CONNECT_SAVED_DATABASE,
                        "Connect using one saved database configuration. Call list_connection_parameters first and pass its returned id. Do not construct a DbCfg.",
                        Map.of("configId", Map.of("type", "string", "description", "The saved connection id returned by list_connection_parameters.", "minLength", 1)),
                        java.util.List.of("configId")
                ),
                createToolDefinition(
                        TOOL_SEND_COMMAND,
                        "Send a command string to connected SQLife desktop SSE clients.",
                        Map.of(
                                "target", Map.of("type", "string", "description", "Client id to target. Use 'all' or omit to broadcast."),
                                "cmd", Map.of("type", "string", "description", "Command string to send.")
                        ),
                        java.util.List.of("cmd")
                ),
                createToolDefinition(
                        TOOL_SERVER_STATUS,
                        "Get Local server status including port and connected SSE clients.",
                        Map.of()
                ),
                createToolDefinition(
                        TOOL_TASK_LIST,
                        "List background tasks with state, progress and message.",
                        Map.of()
                ),
                createToolDefinition(
                        TOOL_CREATE_TASK,
                        "Create and start a SQL execution, object export, or data export task. Unspecified options use safe SQLife defaults.",
                        Map.of(
                                "taskType", Map.of("type", "string", "enum", java.util.List.of("sql", "import", "object_export", "data_export")),
                                "databaseId", Map.of("type", "string"),
                                "filePath", Map.of("type", "string"),
                                "schema", Map.of("type", "string"),
                                "tableName", Map.of("type", "string"),
                                "mappings", Map.of("type", "array", "items", Map.of("type", "object")),
                                "objects", Map.of("type", "array", "items", Map.of("type", "object")),
                                "tables", Map.of("type", "array", "items", Map.of("type", "object")),
                                "format", Map.of("type", "string")
                        ),
                        java.util.List.of("taskType", "filePath")
                ),
                createToolDefinition(
                        TOOL_TASK_STOP,
                        "Stop a background task by its current list index.",
                        Map.of("taskId", Map.of("type", "integer", "minimum", 0)),
                        java.util.List.of("taskId")
                ),
                createToolDefinition(
                        TOOL_TASK_RESTART,
                        "Restart a background task by its current list index.",
                        Map.of("taskId", Map.of("type", "integer", "minimum", 0)),
                        java.util.List.of("taskId")
                ),
                createToolDefinition(
                        TOOL_SAVE_DB_CFG,
                        "Create or update a saved database configuration. Omitted optional settings use SQLife defaults.",
                        Map.of("config", Map.of("type", "object", "description", "DbCfg fields such as dbType, dbName, dbHost, dbPort, dbSid, dbUser, dbPwd, and optional dbOpt.")),
                        java.util.List.of("config")
                ),
                createToolDefinition(
                        TOOL_DELETE_DB_CFG,
                        "Delete a saved database configuration by id.",
                        Map.of("configId", Map.of("type", "string")),
                        java.util.List.of("configId")
                ),
                createToolDefinition(
                        TOOL_DATABASE_TABS,
                        "List open database tabs and identify the selected connection.",
                        Map.of()
                ),
                createToolDefinition(
                        TOOL_OPEN_DATABASE_TAB,
                        "Open a database tab using a saved configuration, or select its existing tab. Call list_connection_parameters first.",
                        Map.of("configId", Map.of("type", "string", "description", "Saved configuration id, name, or database identifier.")),
                        java.util.List.of("configId")
                ),
                createToolDefinition(
                        TOOL_EDITOR_TABS,
                        "List editor tabs in an open database. Optional databaseId defaults to the selected database.",
                        Map.of("databaseId", Map.of("type", "string"))
                ),
                createToolDefinition(
                        TOOL_SELECT_TAB,
                        "Select an editor tab by id or title.",
                        Map.of("databaseId", Map.of("type", "string"), "tab", Map.of("type", "string")),
                        java.util.List.of("tab")
                ),
                createToolDefinition(
                        TOOL_CREATE_EDITOR,
                        "Create a SQL editor, explain, or table-properties tab in an open database.",
                        Map.of(
                                "databaseId", Map.of("type", "string"),
                                "kind", Map.of("type", "string", "enum", java.util.List.of("editor", "explain", "table")),
                                "title", Map.of("type", "string"),
                                "sql", Map.of("type", "string"),
                                "schema", Map.of("type", "string"),
                                "objectName", Map.of("type", "string")
                        ),
                        java.util.List.of("kind")
                ),
                createToolDefinition(
                        TOOL_EDITOR_CONTENT,
                        "Get or modify the selected SQL editor. Operations: get, append, insert, delete, replace, select. Offsets are zero-based.",
                        Map.of(
                                "databaseId", Map.of("type", "string"),
                                "operation", Map.of("type", "string", "enum", java.util.List.of("get", "append", "insert", "delete", "replace", "select")),
                                "start", Map.of("type", "integer", "minimum", 0),
                                "end", Map.of("type", "integer", "minimum", 0),
                                "text", Map.of("type", "string")
                        ),
                        java.util.List.of("operation")
                ),
                // Add end_session as an explicit tool call that maps to disconnect
                createToolDefinition(
                        "end_session",
                        "Signal the end of this MCP session. Call this with the sessionId to disconnect from the database and release resources. Example: {\"arg0\": \"session-id-from-connect\", \"arg1\": true, \"arg2\": \"SCOTT\"}",
                        Map.of()
                )
        ));

        // Add all AbstractClient methods
        getAbstractClientMethods().stream()
                .filter(method -> !MCP_MODIFICATION_METHOD_BLACKLIST.contains(method.getName()))
                .map(LocalServer::createClientMethodToolDefinition)
                .forEach(tools::add);

        // Add all plugin tools
        getPluginToolBindings().stream()
                .map(LocalServer::createPluginToolDefinition)
                .forEach(tools::add);

        // Returns a mutable list; tools/list serializes it as is.
        return tools;
    }

    /** Builds a public MCP tool definition for a plugin tool. */
    private static Map<String, Object> createPluginToolDefinition(PluginToolBinding binding) {
        // The exposed name comes from the provider, which may differ from the tool's own name used
        // at invocation time.
        var tool = binding.tool();
        var definition = createToolDefinition(
                binding.provider().getExposedToolName(tool),
                tool.description(),
                tool.properties(),
                tool.required()
        );
        // The cast relies on createToolDefinition building a mutable LinkedHashMap for
        // inputSchema.
        if (!tool.example().isBlank()) {
            ((Map<String, Object>) definition.get("inputSchema")).put("example", tool.example());
        }
        // The result object is added only when a description or an example is non-blank, and each
        // key only when its own text is non-blank.
        if (!tool.resultDescription().isBlank() || !tool.resultExample().isBlank()) {
            // Expose result metadata as an extra "result" field.
            var result = new LinkedHashMap<String, Object>();
            if (!tool.resultDescription().isBlank()) {
                result.put("description", tool.resultDescription());
            }
            if (!tool.resultExample().isBlank()) {
                result.put("example", tool.resultExample());
            }
            definition.put("result", result);
        }
        return definition;
    }

    /**
     * Overload for tools without required fields.
     */
    private static Map<String, Object> createToolDefinition(String name, String description, Map<String, Object> properties) {
        return createToolDefinition(name, description, properties, java.util.List.of());
    }

    /**
     * Builds the MCP tool shape: a name, a description and an object inputSchema. The required key
     * is omitted when the list is empty.
     */
    private static Map<String, Object> createToolDefinition(String name, String description, Map<String, Object> properties, java.util.List<String> required) {
        Map<String, Object> inputSchema = new LinkedHashMap<>();
        inputSchema.put("type", "object");
        inputSchema.put("properties", properties);
        // additionalProperties false is advertised to clients; incoming arguments are checked only
        // by each tool's own handler.
        inputSchema.put("additionalProperties", false);
        if (!required.isEmpty()) {
            inputSchema.put("required", required);
        }

        Map<String, Object> tool = new LinkedHashMap<>();
        tool.put("name", name);
        tool.put("description", description);
        tool.put("inputSchema", inputSchema);
        return tool;
    }

    /**
     * Marks the session named in the arguments as in use for the duration of the call, so timeout
     * cleanup cannot disconnect it mid-call, and refreshes its timestamp on both ends.
     */
    private static Map<String, Object> handleToolCall(com.fasterxml.jackson.databind.JsonNode params) {
        String sessionId = extractSessionId(params != null ? params.path("arguments") : null);
        // False when no session id was given or the session is not registered; in that case there
        // is nothing to release afterwards.
        boolean keepSessionForUse = beginMcpSessionUse(sessionId);
        try {
            return processToolCall(params);
        } finally {
            if (keepSessionForUse) {
                endMcpSessionUse(sessionId);
            }
        }
    }

    /**
     * Increments the in-flight count before refreshing the timestamp, so a cleanup pass running in
     * between sees the session as active. If the session is not registered the increment is undone
     * and false is returned.
     */
    private static boolean beginMcpSessionUse(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            return false;
        }
        // Example: with two concurrent calls on one session the count goes 1 then 2, and each
        // endMcpSessionUse decrements it, removing the entry at 1.
        MCP_ACTIVE_SESSIONS.merge(sessionId, 1, Integer::sum);
        // computeIfPresent refreshes only sessions that already exist; it never registers an
        // unknown id.
        if (MCP_SESSIONS.computeIfPresent(sessionId, (id, ignored) -> Instant.now().toEpochMilli()) != null) {
            return true;
        }
        // Mapping to null removes the entry, so a count of 1 disappears instead of staying at 0.
        MCP_ACTIVE_SESSIONS.computeIfPresent(sessionId, (id, count) -> count > 1 ? count - 1 : null);
        return false;
    }

    /**
     * The timestamp is refreshed after the call, so the timeout counts from when the work ended. A
     * session unregistered during the call is not brought back.
     */
    private static void endMcpSessionUse(String sessionId) {
        MCP_SESSIONS.computeIfPresent(sessionId, (id, ignored) -> Instant.now().toEpochMilli());
        MCP_ACTIVE_SESSIONS.computeIfPresent(sessionId, (id, count) -> count > 1 ? count - 1 : null);
    }

    /**
     * Dispatches a tools/call: built-in tools in the switch first, then plugin tools, then
     * reflective AbstractClient methods. Each returns an MCP result map; unknown names throw
     * IllegalArgumentException, which becomes -32602.
     */
    private static Map<String, Object> processToolCall(com.fasterxml.jackson.databind.JsonNode params) {
        // A missing or blank name throws IllegalArgumentException before any tool runs.
        String toolName = getRequiredText(params, "name");
        com.fasterxml.jackson.databind.JsonNode arguments = params != null ? params.path("arguments") : null;

        var sharedResult = switch (toolName) {
            // Joined with line separators here, while the HTTP and send_command paths use commas.
            case TOOL_LIST_INTERFACES -> {
                String interfaces = Arrays.stream(DesktopApp.client.getClass().getInterfaces())
                        .map(Class::getName)
                        .collect(Collectors.joining(System.lineSeparator()));
                yield createToolSuccessResult(interfaces);
            }
            case TOOL_LIST_CONNECTION_PARAMETERS -> {
                // Lists configurations through toDbCfgSummary, so no password field reaches the
                // client; null data becomes an empty JSON array.
                Result<java.util.List<DbCfg>> result = DesktopApp.client.getAllDbCfg(false);
                if (result.getCode() != 200) {
                    yield createToolErrorResult(result.getMsg());
                }
                yield createToolSuccessResult(toJson(result.getData() == null ? java.util.List.of()
                        : result.getData().stream().map(LocalServer::toDbCfgSummary).toList()));
            }
            // Accepts a configuration id, database identifier or database name, but connects only
            // when exactly one saved configuration matches.
            case TOOL_CONNECT_SAVED_DATABASE -> {
                String configId = getRequiredText(arguments, "configId");
                Result<java.util.List<DbCfg>> saved = DesktopApp.client.getAllDbCfg(false);
                if (saved.getCode() != 200) {
                    yield createToolErrorResult(saved.getMsg());
                }
                // Null entries are skipped; a name shared by two configurations gives two matches
                // and the error below.
                java.util.List<DbCfg> matches = saved.getData() == null ? java.util.List.of()
                        : saved.getData().stream().filter(cfg -> cfg != null
                        && (configId.equals(cfg.getId()) || configId.equals(cfg.getDbIdentifier())
                        || configId.equals(cfg.getDbName()))).toList();
                if (matches.isEmpty()) {
                    // Connect only when exactly one saved configuration matches.
                    yield createToolErrorResult("Saved database configuration not found: " + configId);
                }
                if (matches.size() > 1) {
                    yield createToolErrorResult("More than one saved database configuration matches: "
                            + configId + ". Use its unique id.");
                }
                DbCfg selected = matches.getFirst();
                // When a plugin provider exists for the database type the plugin client connects
                // and registers the session with itself; when the Optional is empty the built-in
                // client connects instead.
                var connected = DesktopApp.pluginManager.withPluginClientProvider(selected.getDbType(), provider -> {
                    var access = provider.getClient();
                    var connection = access.connect(selected);
                    if (connection.getCode() == 200 && connection.getData() != null) {
                        // Track the plugin session together with its client.
                        registerMcpSession(connection.getData(), access);
                    }
                    return connection;
                }).orElseGet(() -> DesktopApp.client.connect(selected));
                if (connected.getCode() != 200) {
                    yield createToolErrorResult(connected.getMsg());
                }
                String sessionId = connected.getData();
                // Plugin sessions are already registered with their client, so only built-in
                // sessions are registered here, without a client.
                if (sessionId != null && !MCP_SESSION_CLIENTS.containsKey(sessionId)) {
                    // Sessions of the built-in client are registered without a plugin client.
                    registerMcpSession(sessionId);
                }
                // No binding is stored when the configuration has a null or blank identifier, so
                // resolveDatabaseIdentity later returns null for that session.
                if (sessionId != null && selected.getDbIdentifier() != null && !selected.getDbIdentifier().isBlank()) {
                    // Bind the database identifier only after connect succeeds.
                    MCP_SESSION_DATABASES.put(sessionId, selected.getDbIdentifier());
                }
                // The whole Result is serialized, so the session id is in its data field, which
                // the client needs for later calls and end_session.
                yield createToolSuccessResult(toJson(connected));
            }
            case TOOL_SEND_COMMAND -> {
                String cmd = getRequiredText(arguments, "cmd");
                // Same derivation as the /mcp/cmd route: streams receive "ack", "unknown" or the
                // interface list, never the raw command.
                String responseText = "interfaces".equalsIgnoreCase(cmd)
                        ? Arrays.stream(DesktopApp.client.getClass().getInterfaces()).map(Class::getName).collect(Collectors.joining(","))
                        : cmd.startsWith("invoke:") ? "ack" : "unknown";
                Result<String> result = sendCommand(getOptionalText(arguments, "target"), cmd, responseText);
                yield result.getCode() != 200 ? createToolErrorResult(result.getMsg()) : createToolSuccessResult(result.getData());
            }
            // Map.of has no defined key order, so the JSON field order may differ between runs;
            // connectedClients lists SSE client ids.
            case TOOL_SERVER_STATUS -> createToolSuccessResult(toJson(Map.of(
                    "running", isRunning(),
                    "port", getPort(),
                    "connectedClients", CLIENTS.keySet()
            )));
            case TOOL_TASK_LIST -> {
                try {
                    // UI state is read on the JavaFX thread; with no main window the list is empty
                    // rather than an error.
                    var tasks = runOnFxThread(() -> DesktopApp.mainWindow == null ? java.util.List.of() : DesktopApp.mainWindow.getTaskView().getTaskSummaries());
                    yield createToolSuccessResult(toJson(tasks));
                } catch (Exception exception) {
                    yield createToolErrorResult("Unable to read background tasks: " + exception.getMessage());
                }
            }
            // Creates and starts a background task in the selected database tab. sql and import
            // need modification approval; the two export types do not.
            case TOOL_CREATE_TASK -> {
                try {
                    String taskType = getRequiredText(arguments, "taskType");
                    String filePath = getRequiredText(arguments, "filePath");
                    String databaseId = getOptionalText(arguments, "databaseId");
                    // The approval text is the task type and path joined by a space, for example
                    // "sql /tmp/a.sql".
                    if ("sql".equals(taskType) || "import".equals(taskType)) {
                        var denied = checkMcpModification(toolName, taskType + " " + filePath, arguments);
                        if (denied != null) yield denied;
                    }
                    // Task building and starting run on the JavaFX thread; a timeout or exception
                    // there, including a missing tableName, becomes the "Unable to create task"
                    // error.
                    yield runOnFxThread(() -> {
                        if (DesktopApp.mainWindow == null) return createToolErrorResult("The desktop window is not available.");
                        if (!DesktopApp.mainWindow.selectDatabase(databaseId)) return createToolErrorResult("No matching open database tab.");
                        var database = DesktopApp.mainWindow.getSelectedDatabase();
                        if (database == null) return createToolErrorResult("An open database tab is required.");
                        TaskItem task;
                        switch (taskType) {
                            // Every task type is built with fixed option values; the tool exposes
                            // only path, schema, table, mappings, object and table lists, and
                            // format.
                            case "sql" -> task = new com.evdero.sqlife.dto.SqlTask(database.getDbCfg(), filePath, getOptionalText(arguments, "schema"), false, false, false, false, true, database.getSessionId(), database);
                            case "import" -> {
                                // getRequiredText throws inside the JavaFX callable, so a missing
                                // tableName surfaces through the outer catch.
                                String tableName = getRequiredText(arguments, "tableName");
                                var mappingNode = arguments.get("mappings");
                                java.util.List<Mapping> mappings = mappingNode == null ? java.util.List.<Mapping>of() : OBJECT_MAPPER.convertValue(mappingNode, OBJECT_MAPPER.getTypeFactory().constructCollectionType(java.util.List.class, Mapping.class));
                                // An absent mappings array converts to an empty list and is
                                // rejected here.
                                if (mappings.isEmpty()) return createToolErrorResult("import requires column mappings so file fields can be safely matched to table columns.");
                                task = new com.evdero.sqlife.dto.ImportTask(database.getDbCfg(), filePath, getOptionalText(arguments, "schema"), tableName, mappings, 1, 1000, false, false, false, true, true, 1, ",", "\"", database.getSessionId());
                            }
                            case "object_export" -> {
                                var objectsNode = arguments.get("objects");
                                java.util.List<com.evdero.common.dto.DbObject> objects = objectsNode == null ? java.util.List.<com.evdero.common.dto.DbObject>of() : OBJECT_MAPPER.convertValue(objectsNode, OBJECT_MAPPER.getTypeFactory().constructCollectionType(java.util.List.class, com.evdero.common.dto.DbObject.class));
                                if (objects.isEmpty()) return createToolErrorResult("object_export requires a non-empty objects list.");
                                // Object export uses a default ObjectOption and the tab's session
                                // user.
                                task = new com.evdero.sqlife.dto.ObjectExportTask(database.getDbCfg(), objects, filePath, new com.evdero.common.dto.ObjectOption(), database.getSessionUser());
                            }
                            case "data_export" -> {
                                var tablesNode = arguments.get("tables");
                                java.util.List<com.evdero.common.dto.DbTable> tables = tablesNode == null ? java.util.List.<com.evdero.common.dto.DbTable>of() : OBJECT_MAPPER.convertValue(tablesNode, OBJECT_MAPPER.getTypeFactory().constructCollectionType(java.util.List.class, com.evdero.common.dto.DbTable.class));
                                if (tables.isEmpty()) return createToolErrorResult("data_export requires a non-empty tables list.");
                                // Format defaults to CSV when absent or null.
                                task = new com.evdero.sqlife.dto.DataExportTask(database.getDbCfg(), tables, filePath, Optional.ofNullable(getOptionalText(arguments, "format")).orElse("CSV"), true, false, "\"", ",", false, false, false, true, false, false, false, false, false, 1000, "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", 6, database);
                            }
                            default -> {
                                return createToolErrorResult("Unsupported task type: " + taskType);
                            }
                        }
                        // The task is added to the task view before start, so it is listed even if
                        // it fails at once; the cast requires every TaskItem built above to also
                        // be a JavaFX Task.
                        DesktopApp.mainWindow.getTaskView().addTask((Task<?>) task);
                        task.start();
                        return createToolSuccessResult("Task created and started.");
                    });
                } catch (Exception exception) {
                    yield createToolErrorResult("Unable to create task: " + exception.getMessage());
                }
            }
            // Saves a configuration after filling defaults for missing option map, password flag
            // and keep-alive, then asks for approval and refreshes the configuration tree on the
            // JavaFX thread.
            case TOOL_SAVE_DB_CFG -> {
                var config = arguments == null ? null : arguments.get("config");
                if (config == null || !config.isObject()) {
                    yield createToolErrorResult("config must be a DbCfg object.");
                } else {
                    try {
                        // Jackson maps the config object onto DbCfg; an unknown field or wrong
                        // type throws and lands in the catch below.
                        DbCfg dbCfg = OBJECT_MAPPER.convertValue(config, com.evdero.common.dto.DbCfg.class);
                        // Defaults: an empty option map, dbSavePwd "0" and keep-alive 0.
                        if (dbCfg.getDbOpt() == null) {
                            dbCfg.setDbOpt(Map.of());
                        }
                        if (dbCfg.getDbSavePwd() == null) {
                            dbCfg.setDbSavePwd("0");
                        }
                        if (dbCfg.getDbKeepAlive() == null) {
                            dbCfg.setDbKeepAlive(0);
                        }
                        // The approval handler sees the blacklisted name saveDbCfg and a
                        // password-free summary rather than the raw arguments.
                        var denied = checkMcpModification("saveDbCfg", toJson(toDbCfgSummary(dbCfg)), arguments);
                        if (denied != null) yield denied;
                        Result<String> result = DesktopApp.client.saveDbCfg(dbCfg);
                        if (result.getCode() != 200) {
                            yield createToolErrorResult(result.getMsg());
                        }
                        // The tree refresh runs only after a successful save; its return value is
                        // ignored.
                        runOnFxThread(() -> {
                            if (DesktopApp.dbManager != null) {
                                DesktopApp.dbManager.refreshDbCfgTree();
                            }
                            return null;
                        });
                        yield createToolSuccessResult(toJson(result));
                    } catch (Exception exception) {
                        yield createToolErrorResult("Unable to save database configuration: " + exception.getMessage());
                    }
                }
            }
            // Deletes by configuration id after approval. Unlike open_database_tab, names and
            // identifiers are not resolved here.
            case TOOL_DELETE_DB_CFG -> {
                // Evaluated outside the try, so a missing configId becomes a -32602 protocol error
                // rather than a tool error.
                String configId = getRequiredText(arguments, "configId");
                try {
                    var denied = checkMcpModification("deleteDbCfg", configId, arguments);
                    if (denied != null) yield denied;
                    Result<Void> result = DesktopApp.client.deleteDbCfg(configId);
                    if (result.getCode() != 200) {
                        yield createToolErrorResult(result.getMsg());
                    }
                    runOnFxThread(() -> {
                        if (DesktopApp.dbManager != null) {
                            DesktopApp.dbManager.refreshDbCfgTree();
                        }
                        return null;
                    });
                    yield createToolSuccessResult("Database configuration deleted.");
                } catch (Exception exception) {
                    yield createToolErrorResult("Unable to delete database configuration: " + exception.getMessage());
                }
            }
            case TOOL_DATABASE_TABS -> {
                try {
                    // Every field is read on the JavaFX thread; selected is true only for the tab
                    // the main window reports as selected.
                    var tabs = runOnFxThread(() -> DesktopApp.mainWindow == null ? java.util.List.of() : DesktopApp.mainWindow.getOpenDatabases().stream().map(database -> {
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("id", database.getDbCfg().getId());
                        item.put("name", database.getDbCfg().getDbName());
                        item.put("identifier", database.getDbCfg().getDbIdentifier());
                        item.put("type", database.getDbCfg().getDbType());
                        item.put("selected", DesktopApp.mainWindow.getSelectedDatabase() == database);
                        return item;
                    }).toList());
                    yield createToolSuccessResult(toJson(tabs));
                } catch (Exception exception) {
                    yield createToolErrorResult(exception.getMessage());
                }
            }
            // Resolves one saved configuration the same way connect_saved_database does, then
            // opens or selects its tab and waits for the connection.
            case TOOL_OPEN_DATABASE_TAB -> {
                String configId = getRequiredText(arguments, "configId");
                Result<java.util.List<DbCfg>> configs = DesktopApp.client.getAllDbCfg(false);
                if (configs.getCode() != 200) {
                    yield createToolErrorResult(configs.getMsg());
                }
                // Same id, name or identifier matching as connect_saved_database, evaluated before
                // any UI work.
                var matches = configs.getData() == null ? java.util.List.<DbCfg>of() : configs.getData().stream().filter(cfg -> cfg != null && (configId.equals(cfg.getId()) || configId.equals(cfg.getDbName()) || configId.equals(cfg.getDbIdentifier()))).toList();
                if (matches.isEmpty()) {
                    yield createToolErrorResult("Saved database configuration not found: " + configId);
                }
                if (matches.size() > 1) {
                    yield createToolErrorResult("More than one configuration matches. Use its unique id.");
                }
                try {
                    if (DesktopApp.mainWindow == null) {
                        yield createToolErrorResult("The desktop window is not available.");
                    }
                    // Two waits: runOnFxThread allows 30 seconds for openDatabaseTab to return,
                    // then get allows 60 seconds for the connection it reports.
                    runOnFxThread(() -> DesktopApp.mainWindow.openDatabaseTab(matches.getFirst())).get(60, TimeUnit.SECONDS);
                    yield createToolSuccessResult("Database tab opened and connected.");
                } catch (Exception exception) {
                    // The cause's message is preferred because get wraps failures in an
                    // ExecutionException.
                    yield createToolErrorResult("Unable to open database tab: " + (exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage()));
                }
            }
            // The four editor tools share runEditorTool; databaseId may be null, and
            // selectDatabase then decides which tab is meant.
            case TOOL_EDITOR_TABS, TOOL_SELECT_TAB, TOOL_CREATE_EDITOR, TOOL_EDITOR_CONTENT -> {
                try {
                    yield runEditorTool(toolName, arguments, getOptionalText(arguments, "databaseId"));
                } catch (Exception exception) {
                    yield createToolErrorResult("Editor operation failed: " + exception.getMessage());
                }
            }
            // Stops or restarts a task by its position in the current task list, so an index can
            // refer to a different task after the list changes.
            case TOOL_TASK_STOP, TOOL_TASK_RESTART -> {
                if (DesktopApp.mainWindow == null) {
                    yield createToolErrorResult("The desktop window is not available.");
                }
                var idNode = arguments == null ? null : arguments.get("taskId");
                // canConvertToInt rejects non-numeric and out-of-range values; for example 3
                // passes while "x" and 1e20 fail.
                if (idNode == null || !idNode.canConvertToInt()) {
                    yield createToolErrorResult("taskId must be an integer.");
                }
                int id = idNode.asInt();
                try {
                    // stopTask and restartTaskByIndex run on the JavaFX thread; false from either
                    // becomes the not-found error.
                    boolean success = runOnFxThread(() -> TOOL_TASK_STOP.equals(toolName) ? DesktopApp.mainWindow.getTaskView().stopTask(id) : DesktopApp.mainWindow.getTaskView().restartTaskByIndex(id));
                    yield success ? createToolSuccessResult(TOOL_TASK_STOP.equals(toolName) ? "Task stopped." : "Task restarted.") : createToolErrorResult("Task not found or cannot be restarted.");
                } catch (Exception exception) {
                    yield createToolErrorResult("Unable to control background task: " + exception.getMessage());
                }
            }
            // handleToolCall has already counted arg0 as in use, so cleanup cannot disconnect this
            // session concurrently. After unregistering, endMcpSessionUse finds no timestamp and
            // only drops the count.
            case "end_session" -> {
                String sessionId = getRequiredText(arguments, "arg0");
                // reuse defaults to true when arguments or arg1 are missing or null; {"arg0":"s1"}
                // gives true, while {"arg0":"s1","arg1":false} gives false.
                boolean reuse = arguments == null || arguments.isNull() || arguments.get("arg1") == null || arguments.get("arg1").isNull() || arguments.get("arg1").asBoolean();
                String waitingSchema = getOptionalText(arguments, "arg2");
                // Delegate to the existing disconnect implementation
                Result<Void> result = disconnectMcpSession(sessionId, reuse, waitingSchema);
                if (result.getCode() != 200) {
                    yield createToolErrorResult(result.getMsg());
                } else {
                    // Registry entries are removed only after a successful disconnect, so a failed
                    // one leaves the session tracked and eligible for timeout cleanup.
                    unregisterMcpSession(sessionId);
                    yield createToolSuccessResult("Session disconnected successfully");
                }
            }
            // Unrecognized names fall through to plugin and reflective lookup.
            default -> null;
        };
        if (sharedResult != null) {
            return sharedResult;
        }

        // Plugin tools are checked after built-in tools and before AbstractClient methods.
        var pluginResult = DesktopApp.pluginManager.withPluginClientTool(toolName, (provider, tool) ->
                invokePluginClientTool(new PluginToolBinding(provider, tool), arguments)).orElse(null);
        // The Optional is empty when no plugin declares a tool with this name, and the call moves
        // on to AbstractClient methods.
        if (pluginResult != null) {
            return pluginResult;
        }

        // Checked before reflection, so blacklisted methods answer like missing tools instead of
        // throwing.
        if (MCP_MODIFICATION_METHOD_BLACKLIST.contains(toolName)) {
            return createToolErrorResult("Method not found");
        }

        // Matches by name only; if AbstractClient overloads a name, which overload runs depends on
        // the order getMethods returns.
        Method method = getAbstractClientMethods().stream()
                .filter(methodItem -> methodItem.getName().equals(toolName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown tool: " + toolName));

        if (MCP_MODIFICATION_METHOD_BLACKLIST.contains(method.getName())) {
            return createToolErrorResult("Method not found");
        }

        // Every reflective call goes through the execute/executeBatch guard and argument
        // conversion in invokeClientMethod.
        return invokeClientMethod(method, arguments);
    }

    /**
     * Runs the callable directly when already on the JavaFX thread, which avoids waiting on
     * itself; otherwise it queues the callable and blocks the caller.
     */
    private static <T> T runOnFxThread(Callable<T> task) throws Exception {
        if (javafx.application.Platform.isFxApplicationThread()) {
            return task.call();
        }
        FutureTask<T> futureTask = new FutureTask<>(task);
        // FutureTask carries the result or exception back to the waiting thread.
        javafx.application.Platform.runLater(futureTask);
        // After 30 seconds TimeoutException propagates while the queued work may still run later;
        // exceptions from the callable arrive wrapped in ExecutionException.
        return futureTask.get(30, TimeUnit.SECONDS);
    }

    /**
     * Editor tools run entirely on the JavaFX thread: select the database tab, then list tabs,
     * select a tab, create a tab, or read or edit the current editor's content.
     */
    private static Map<String, Object> runEditorTool(String toolName, com.fasterxml.jackson.databind.JsonNode arguments, String databaseId) throws Exception {
        return runOnFxThread(() -> {
            if (DesktopApp.mainWindow == null) return createToolErrorResult("The desktop window is not available.");
            // selectDatabase runs before every editor operation, so a call changes which database
            // tab is selected in the UI.
            if (!DesktopApp.mainWindow.selectDatabase(databaseId)) return createToolErrorResult("No matching open database tab.");
            var database = DesktopApp.mainWindow.getSelectedDatabase();
            if (database == null) return createToolErrorResult("No matching open database tab.");
            // Listing needs no further arguments.
            if (TOOL_EDITOR_TABS.equals(toolName)) return createToolSuccessResult(toJson(database.getEditorTabSummaries()));
            if (TOOL_SELECT_TAB.equals(toolName)) {
                String tab = getRequiredText(arguments, "tab");
                return database.selectEditorTab(tab) ? createToolSuccessResult("Editor tab selected.") : createToolErrorResult("Editor tab not found: " + tab);
            }
            if (TOOL_CREATE_EDITOR.equals(toolName)) {
                String kind = getRequiredText(arguments, "kind");
                switch (kind) {
                    // A null title is passed through for createNewFile to handle.
                    case "editor" -> database.createNewFile(getOptionalText(arguments, "title"), null, false, null);
                    // Absent SQL opens the explain tab with an empty statement.
                    case "explain" -> database.createExplain(getOptionalText(arguments, "sql") == null ? "" : getOptionalText(arguments, "sql"), false, null);
                    case "table" -> {
                        String objectName = getRequiredText(arguments, "objectName");
                        database.openTableProperty(getOptionalText(arguments, "schema"), objectName);
                    }
                    default -> { return createToolErrorResult("Unsupported tab kind: " + kind); }
                }
                return createToolSuccessResult("Tab created.");
            }
            // Reached only for editor_content; a missing operation throws inside the JavaFX
            // callable and surfaces as "Editor operation failed".
            String operation = getRequiredText(arguments, "operation");
            if ("get".equals(operation)) {
                String content = database.getEditorContent();
                return content == null ? createToolErrorResult("The selected tab has no SQL editor.") : createToolSuccessResult(toJson(Map.of("content", content)));
            }
            // arguments is non-null here because getRequiredText above would have thrown. end
            // defaults to start, so {"operation":"insert","start":5,"text":"x"} gives start 5 and
            // end 5.
            int start = arguments.path("start").asInt(0), end = arguments.path("end").asInt(start);
            if ("select".equals(operation)) {
                var area = database.getCurrentEditor().orElse(null);
                // Example: with an editor of length 10, (3, 10) is selected, while (3, 12) or (7,
                // 3) is rejected.
                if (area == null || start > area.getLength() || end > area.getLength() || end < start) return createToolErrorResult("Invalid range or selected tab has no SQL editor.");
                area.selectRange(start, end);
                return createToolSuccessResult("Editor range selected.");
            }
            // Any other operation name, including unknown ones, goes to editEditorContent, whose
            // false result becomes the error.
            return database.editEditorContent(operation, start, end, getOptionalText(arguments, "text")) ? createToolSuccessResult("Editor updated.") : createToolErrorResult("Invalid operation, range, or selected tab has no SQL editor.");
        });
    }

    /**
     * Collects plugin tools from every provider keyed by exposed name, keeping the first for
     * duplicates, and returns them sorted by name so tools/list is stable.
     */
    private static java.util.List<PluginToolBinding> getPluginToolBindings() {
        var bindings = new LinkedHashMap<String, PluginToolBinding>();
        DesktopApp.pluginManager.getPluginClientProviders().forEach(provider ->
                provider.getClientTools().forEach(tool -> {
                    String exposedName = provider.getExposedToolName(tool);
                    // Keep the first binding for a duplicate exposed name.
                    if (bindings.putIfAbsent(exposedName, new PluginToolBinding(provider, tool)) != null) {
                        log.warn("Ignoring duplicate plugin MCP tool: {}", exposedName);
                    }
                }));
        // Sorting by key makes the order independent of provider registration order.
        return bindings.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .toList();
    }

    /**
     * Checks required fields and the session id, asks the provider to classify the call, and gates
     * modifying calls like the other paths before invoking. Any exception becomes a tool error
     * carrying its message.
     */
    private static Map<String, Object> invokePluginClientTool(PluginToolBinding binding, com.fasterxml.jackson.databind.JsonNode arguments) {
        try {
            // A field present with a JSON null counts as missing.
            for (String requiredField : binding.tool().required()) {
                if (arguments == null || arguments.isNull() || !arguments.hasNonNull(requiredField)) {
                    return createToolErrorResult("Missing required field: " + requiredField);
                }
            }
            // Arguments become a plain map that is given both to classification and to invocation.
            var parameters = arguments == null || arguments.isNull()
                    ? Map.<String, Object>of()
                    : OBJECT_MAPPER.convertValue(arguments, new TypeReference<Map<String, Object>>() { });
            // Plugin tools require a session id in their arguments.
            String sessionId = getRequiredText(arguments, "sessionId");
            // The provider classifies whether this call modifies data.
            var operation = binding.provider().classifyClientTool(binding.tool(), parameters);
            // A provider that returns no classification blocks the call.
            if (operation == null) return createToolErrorResult("Plugin operation classification is required.");
            // Only calls classified as modifying need allow-modify and approval; read-only calls
            // go straight to invocation.
            if (operation.modification()) {
                if (!Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.mcp.allow-modify", "false"))) {
                    return createToolErrorResult("Modification operations are not allowed. Set prefs.mcp.allow-modify to true to enable.");
                }
                var detailsHandler = modificationApprovalDetailsHandler;
                var handler = modificationApprovalHandler;
                // A string scriptText parameter is shown to the approver as is; otherwise the
                // whole parameter map is shown as JSON.
                String scriptText = parameters.get("scriptText") instanceof String text ? text : toJson(parameters);
                // The details handler also receives the JSON parameters, the session's database
                // identity and the classification.
                boolean approved = detailsHandler != null
                        ? detailsHandler.approve(binding.provider().getExposedToolName(binding.tool()), scriptText, toJson(parameters), resolveDatabaseIdentity(arguments), operation)
                        : handler != null && handler.approve(binding.provider().getExposedToolName(binding.tool()), scriptText);
                if (!approved) return createToolErrorResult("Modification operation rejected by SQLife audit.");
            }
            // The provider receives the tool's own name, not the exposed one.
            var result = binding.provider().invokeClientTool(binding.tool().name(), sessionId, parameters);
            Object response = normalizeForJson(result);
            // A null code counts as success; any other non-200 code returns the full normalized
            // result as error text.
            if (result.getCode() != null && result.getCode() != 200) {
                return createToolErrorResult(toJson(response));
            }
            return createToolSuccessResult(toJson(response));
        } catch (Exception exception) {
            log.warn("Failed to invoke plugin client tool: {}", binding.tool().name(), exception);
            return createToolErrorResult(exception.getMessage());
        }
    }

    // Returns an error result when a modifying tool call is not allowed or not approved, otherwise null.
    private static Map<String, Object> checkMcpModification(String methodName, String scriptText, com.fasterxml.jackson.databind.JsonNode arguments) {
        // parseBoolean accepts "true" in any letter case; an absent or other value keeps
        // modifications off.
        if (!Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.mcp.allow-modify", "false"))) {
            return createToolErrorResult("Modification operations are not allowed. Set prefs.mcp.allow-modify to true to enable.");
        }
        var detailsHandler = modificationApprovalDetailsHandler;
        var handler = modificationApprovalHandler;
        // With the details handler the script text is passed as both script and details.
        boolean approved = detailsHandler != null
                ? detailsHandler.approve(methodName, scriptText, scriptText, resolveDatabaseIdentity(arguments))
                : handler != null && handler.approve(methodName, scriptText);
        return approved ? null : createToolErrorResult("Modification operation rejected by SQLife audit.");
    }

    // Summarizes a saved configuration without any password.
    private static Map<String, Object> toDbCfgSummary(DbCfg config) {
        // Carries connection coordinates and the last schema; the password fields are never read
        // here.
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("id", config.getId());
        summary.put("name", config.getDbName());
        summary.put("type", config.getDbType());
        summary.put("catalog", config.getDbCatalog());
        summary.put("host", config.getDbHost());
        summary.put("port", config.getDbPort());
        summary.put("sid", config.getDbSid());
        summary.put("user", config.getDbUser());
        summary.put("identifier", config.getDbIdentifier());
        summary.put("lastSchema", config.getLastSchema());
        // The jump server contributes only host, port and user.
        if (config.getJumpServer() != null) {
            Map<String, Object> jumpServer = new LinkedHashMap<>();
            jumpServer.put("host", config.getJumpServer().getHost());
            jumpServer.put("port", config.getJumpServer().getPort());
            jumpServer.put("user", config.getJumpServer().getUser());
            summary.put("jumpServer", jumpServer);
        }
        return summary;
    }

    /**
     * Public methods of AbstractClient, including inherited ones but not those declared by Object,
     * sorted by name; recomputed on every call.
     */
    private static List<Method> getAbstractClientMethods() {
        return Arrays.stream(AbstractClient.class.getMethods())
                .filter(method -> method.getDeclaringClass() != Object.class)
                .sorted((method1, method2) -> method1.getName().compareTo(method2.getName()))
                .toList();
    }

    private static java.util.Map<String, Object> createClientMethodToolDefinition(Method method) {
        McpTool annotation = method.getAnnotation(McpTool.class);
        // Without @McpTool the description is the Java signature, for example
        // "AbstractClient.name(java.lang.String, int)".
        String description = annotation != null
                ? annotation.description()
                : "AbstractClient." + method.getName() + "(" +
                  Arrays.stream(method.getGenericParameterTypes())
                        .map(Type::getTypeName)
                        .collect(Collectors.joining(", ")) + ")";

        java.util.Map<String, Object> properties = new java.util.LinkedHashMap<>();
        java.util.List<String> required = new java.util.ArrayList<>();

        Type[] genericParams = method.getGenericParameterTypes();
        Class<?>[] paramTypes = method.getParameterTypes();
        java.lang.reflect.Parameter[] parameters = method.getParameters();

        // Argument names follow parameter positions, since reflected parameter names depend on
        // compiler flags; invokeClientMethod reads the same arg names back.
        for (int index = 0; index < paramTypes.length; index++) {
            String argName = "arg" + index;
            java.util.Map<String, Object> paramSchema = new java.util.LinkedHashMap<>();
            McpParam paramAnnotation = parameters[index].getAnnotation(McpParam.class);

            // SqlWrapper is advertised as an object even though toSqlWrapper also accepts a plain
            // SQL string.
            if (paramTypes[index] == SqlWrapper.class) {
                paramSchema.putAll(getSqlWrapperPropertyDescription());
                if (paramAnnotation != null) {
                    paramSchema.put("description", paramAnnotation.description());
                    if (!paramAnnotation.example().isEmpty()) {
                        paramSchema.put("example", paramAnnotation.example());
                    }
                }
            } else {
                // Without @McpParam the description falls back to the position and generic type
                // name.
                paramSchema.put("type", toJsonSchemaType(paramTypes[index]));
                if (paramAnnotation != null) {
                    paramSchema.put("description", paramAnnotation.description());
                    if (!paramAnnotation.example().isEmpty()) {
                        paramSchema.put("example", paramAnnotation.example());
                    }
                } else {
                    paramSchema.put("description", "Argument " + index + " of type " + genericParams[index].getTypeName());
                }
            }

            properties.put(argName, paramSchema);
            // Every parameter is listed as required, matching invokeClientMethod, which rejects
            // any missing or null argument.
            required.add(argName);
        }

        // The method name becomes the tool name, which processToolCall matches again later.
        java.util.Map<String, Object> result = createToolDefinition(method.getName(), description, properties, required);

        // Add method-level example if available
        if (annotation != null && !annotation.example().isEmpty()) {
            // Cast relies on the mutable LinkedHashMap built by createToolDefinition.
            Map<String, Object> inputSchema = (Map<String, Object>) result.get("inputSchema");
            inputSchema.put("example", annotation.example());
        }

        // Add result annotation if available
        McpResult resultAnnotation = method.getAnnotation(McpResult.class);
        if (resultAnnotation != null) {
            java.util.Map<String, Object> resultSchema = new java.util.LinkedHashMap<>();
            resultSchema.put("description", resultAnnotation.description());
            if (!resultAnnotation.example().isEmpty()) {
                resultSchema.put("example", resultAnnotation.example());
            }
            result.put("result", resultSchema);
        }

        return result;
    }

    /**
     * Maps a Java parameter type to a JSON Schema type name; anything unmatched, such as a DTO or
     * Map, is "object".
     */
    private static String toJsonSchemaType(Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            return "boolean";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class || type == short.class || type == Short.class || type == byte.class || type == Byte.class) {
            return "integer";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "number";
        }
        // char and enums are sent as strings; convertArgument resolves enums by exact constant
        // name.
        if (type == String.class || type.isEnum() || type == char.class || type == Character.class) {
            return "string";
        }
        // Arrays and any Collection subtype are "array".
        if (type.isArray() || Collection.class.isAssignableFrom(type)) {
            return "array";
        }
        return "object";
    }

    /**
     * Only describes the object form; the example shows a positional placeholder bound from
     * inParams.
     */
    private static java.util.Map<String, Object> getSqlWrapperPropertyDescription() {
        java.util.Map<String, Object> schema = new java.util.LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("description", "SQL wrapper with sql field and optional parameters");
        schema.put("example", "{\"sql\": \"SELECT * FROM emp WHERE deptno = :1\", \"inParams\": [10]}");
        return schema;
    }

    /**
     * Guards SQL statements in execute and executeBatch, converts arg0..argN to the parameter
     * types, invokes the method on DesktopApp.client, and keeps the session registry in step for
     * disconnect. Failures, including missing arguments, come back as tool errors, not protocol
     * errors.
     */
    private static Map<String, Object> invokeClientMethod(Method method, com.fasterxml.jackson.databind.JsonNode arguments) {
        String methodName = method.getName();

        // Read-only guard for execute and executeBatch: prevent modifications when allow-modify is not enabled
        if ("execute".equals(methodName) || "executeBatch".equals(methodName)) {
            // With modify off, only statements the SqlWrapper classifies as SELECT may run; with
            // it on, non-SELECT statements need approval.
            boolean allowModify = Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.mcp.allow-modify", "false"));
            if (!allowModify) {
                if (arguments != null && !arguments.isNull()) {
                    com.fasterxml.jackson.databind.JsonNode arg1 = arguments.get("arg1");
                    if (arg1 != null && !arg1.isNull()) {
                        try {
                            SqlWrapper sqlWrapper = toSqlWrapper(arg1);
                            // The unparsed-statement check exists only in the read-only branch.
                            if (sqlWrapper.getStatement() == null) {    // statement could not be parsed
                                return createToolErrorResult("sql field can not be parsed. it should be a SQL string");
                            }
                            // Block modification statements (non-SELECT)
                            if (!sqlWrapper.isSelect()) {
                                return createToolErrorResult("Modification statements are not allowed. Set prefs.mcp.allow-modify to true to enable.");
                            }
                        } catch (Exception e) {
                            log.error("Failed to parse SqlWrapper argument for modification check", e);
                            return createToolErrorResult("Invalid arguments: " + e.getMessage());
                        }
                    }
                }
            } else if (arguments != null && !arguments.isNull()) {
                com.fasterxml.jackson.databind.JsonNode arg1 = arguments.get("arg1");
                if (arg1 != null && !arg1.isNull()) {
                    try {
                        // The SQL is read from arg1 in both methods; the approval runs before any
                        // argument conversion.
                        SqlWrapper sqlWrapper = toSqlWrapper(arg1);

                        // Modification statements (non-SELECT) need approval by the audit handler
                        if (!sqlWrapper.isSelect()) {
                            String scriptText;
                            com.fasterxml.jackson.databind.JsonNode batchInParams;
                            // For executeBatch the arg2 node is passed to the details handler;
                            // scriptText is the same SQL in both cases.
                            if ("executeBatch".equals(methodName)) {
                                batchInParams = arguments.get("arg2");
                                scriptText = sqlWrapper.getSql();
                            } else {
                                batchInParams = null;
                                scriptText = sqlWrapper.getSql();
                            }
                            var detailsHandler = modificationApprovalDetailsHandler;
                            var handler = modificationApprovalHandler;
                            // Same precedence as elsewhere: the details handler if set, otherwise
                            // the simple handler, otherwise rejection.
                            boolean approved = detailsHandler != null
                                    ? detailsHandler.approve(methodName, scriptText, batchInParams, resolveDatabaseIdentity(arguments))
                                    : handler != null && handler.approve(methodName, scriptText);
                            if (!approved) {
                                // rejectAllRequested is asked only on rejection and only changes
                                // the message text.
                                return createToolErrorResult(detailsHandler != null && detailsHandler.rejectAllRequested()
                                        ? "Modification statement rejected by SQLife audit; user rejected all subsequent SQL operations."
                                        : "Modification statement rejected by SQLife audit.");
                            }
                        }
                    } catch (Exception e) {
                        log.error("Failed to audit SqlWrapper argument", e);
                        return createToolErrorResult("Invalid arguments: " + e.getMessage());
                    }
                }
            }
        }

        try {
            // Arguments are converted only after the guard has passed, and conversion follows
            // declared parameter order.
            Object[] args = new Object[method.getParameterCount()];
            Type[] genericTypes = method.getGenericParameterTypes();
            Class<?>[] paramTypes = method.getParameterTypes();

            for (int i = 0; i < paramTypes.length; i++) {
                // JSON null counts as missing; the IllegalArgumentException is caught below and
                // returned as a tool error.
                com.fasterxml.jackson.databind.JsonNode arg = arguments == null ? null : arguments.get("arg" + i);
                if (arg == null || arg.isNull()) {
                    throw new IllegalArgumentException("Missing required field: arg" + i);
                }
                args[i] = convertArgument(arg, paramTypes[i], genericTypes[i]);
            }

            // Reflection wraps exceptions thrown by the client method in
            // InvocationTargetException, unwrapped below.
            Object result = method.invoke(DesktopApp.client, args);


            Object normalizedResult = normalizeForJson(result);
            // Non-200 results are still normalized, so the error text is the full code, msg and
            // data JSON.
            if (result instanceof Result<?> mcpResult && mcpResult.getCode() != null && mcpResult.getCode() != 200) {
                return createToolErrorResult(toJson(normalizedResult));
            }

            // After invoking AbstractClient methods that create/destroy sessions, keep MCP session registry in sync.
            if ("connect".equals(methodName) && result instanceof Result<?> connectResult && connectResult.getData() != null) {
                registerMcpSession((String) connectResult.getData());
            } else if ("reconnect".equals(methodName) && result instanceof Result<?> reconnectResult && reconnectResult.getData() != null) {
                // When a session is reconnected, the method behaves like a disconnect of the old session followed by a connect for the new session.
                // We already invoked the underlying method, so update the registry to reflect the disconnect->connect semantics.
                String oldSessionId = (args.length > 1 && args[1] instanceof String) ? (String) args[1] : null;
                // The old session id is the second argument when it is a String; a null leaves the
                // old entry registered.
                if (oldSessionId != null) {
                    unregisterMcpSession(oldSessionId);
                }
                // The new session is registered without a plugin client.
                registerMcpSession((String) reconnectResult.getData());
            } else if ("disconnect".equals(methodName) && result instanceof Result<?> disconnectResult && disconnectResult.getCode() == 200) {
                // On successful disconnect, remove the session from the registry
                if (args.length > 0 && args[0] instanceof String) {
                    // The client method already disconnected, so the registry entry is only
                    // removed.
                    String sessionId = (String) args[0];
                    unregisterMcpSession(sessionId);
                }
            }

            return createToolSuccessResult(toJson(normalizedResult));
        } catch (InvocationTargetException exception) {
            // Unwraps to the client method's own exception so its message reaches the caller.
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            log.warn("AbstractClient invocation failed: {}", method.getName(), cause);
            return createToolErrorResult(cause.getMessage());
        } catch (Exception exception) {
            log.warn("Failed to invoke AbstractClient method: {}", method.getName(), exception);
            return createToolErrorResult(exception.getMessage());
        }
    }

    /**
     * Converts one JSON argument by the parameter's declared type using Jackson's lenient readers.
     * For example, "abc" for an int gives 0, and 70000 for a short is truncated to 4464 by the
     * cast. Complex types go through Jackson with full generic information.
     */
    private static Object convertArgument(com.fasterxml.jackson.databind.JsonNode node, Class<?> type, Type genericType) {
        if (type == String.class) {
            return node.asText();
        }
        if (type == int.class || type == Integer.class) {
            // asInt reads numeric text such as "42" but returns 0 for non-numeric text.
            return node.asInt();
        }
        if (type == long.class || type == Long.class) {
            return node.asLong();
        }
        if (type == boolean.class || type == Boolean.class) {
            return node.asBoolean();
        }
        if (type == double.class || type == Double.class) {
            return node.asDouble();
        }
        if (type == float.class || type == Float.class) {
            return (float) node.asDouble();
        }
        if (type == short.class || type == Short.class) {
            // Narrowing casts wrap silently instead of failing on out-of-range values.
            return (short) node.asInt();
        }
        if (type == byte.class || type == Byte.class) {
            return (byte) node.asInt();
        }
        if (type.isEnum()) {
            // An unknown constant name throws IllegalArgumentException, which invokeClientMethod
            // turns into a tool error.
            return Enum.valueOf(type.asSubclass(Enum.class), node.asText());
        }

        // Special handling for SqlWrapper: accept string or object
        if (type == SqlWrapper.class) {
            return toSqlWrapper(node);
        }

        // constructType keeps generic element types, so a List<DbTable> parameter gets DbTable
        // elements instead of maps.
        return OBJECT_MAPPER.convertValue(node, OBJECT_MAPPER.getTypeFactory().constructType(genericType));
    }

    /**
     * A string is SQL unless it looks like a JSON object, in which case it is parsed and handled
     * as the object form. Example: "{\"sql\":\"select 1\"}" becomes the object form, while "select
     * 1" or malformed JSON stays plain SQL.
     */
    private static SqlWrapper toSqlWrapper(com.fasterxml.jackson.databind.JsonNode node) {
        // Handle string case: treat as SQL statement
        // If it looks like a JSON object, parse it recursively
        if (node.isTextual()) {
            String text = node.asText();
            // Only a string starting with "{" and ending with "}" is tried as JSON.
            if (text.startsWith("{") && text.endsWith("}")) {
                try {
                    com.fasterxml.jackson.databind.JsonNode parsed = OBJECT_MAPPER.readTree(text);
                    if (parsed.isObject()) {
                        return toSqlWrapper(parsed);
                    }
                } catch (java.io.IOException e) {
                    // Not valid JSON, treat as plain SQL
                }
            }
            // Plain text is used directly as the SQL, with no parameters.
            return new SqlWrapper(text);
        }

        // Handle object case: expect sql and inParams fields
        if (!node.isObject()) {
            // Numbers, arrays and booleans are rejected.
            throw new IllegalArgumentException("SqlWrapper argument must be a SQL string or object.");
        }

        String sql = getRequiredText(node, "sql");
        // inParams may hold any JSON values; a missing key gives an empty list.
        java.util.List<Object> inParams = node.has("inParams")
                ? OBJECT_MAPPER.convertValue(node.get("inParams"), OBJECT_MAPPER.getTypeFactory().constructCollectionType(java.util.List.class, Object.class))
                : java.util.List.of();

        // Optional flags are set only when their keys are present, so absent keys keep
        // SqlWrapper's defaults.
        SqlWrapper result = new SqlWrapper(sql, inParams);
        if (node.has("remember")) result.setRemember(node.get("remember").asBoolean());
        if (node.has("autoCommit")) result.setAutoCommit(node.get("autoCommit").asBoolean());
        if (node.has("system")) result.setSystem(node.get("system").asBoolean());
        if (node.has("dbSessionId")) result.setDbSessionId(node.get("dbSessionId").asText());
        return result;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object normalizeForJson(Object value) {
        if (value == null) {
            return null;
        }

        // Result becomes code, msg and data, with data normalized recursively.
        if (value instanceof Result<?> result) {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("code", result.getCode());
            payload.put("msg", result.getMsg());
            payload.put("data", normalizeForJson(result.getData()));
            return payload;
        }

        // Strings, numbers and booleans pass through unchanged.
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }

        // Convert known types explicitly; streams and JDBC handles are replaced by a short description.
        return switch (value) {
            // Enums become their constant names.
            case Enum<?> enumValue -> enumValue.name();
            case com.evdero.common.dto.DbData dbData -> {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("columns", normalizeForJson(dbData.getColumns()));
                payload.put("rows", normalizeForJson(dbData.getRows()));
                // DbData fields are copied one by one; columns, rows and dbmsOutput are normalized
                // recursively.
                payload.put("rsId", dbData.getRsId());
                payload.put("updateCount", dbData.getUpdateCount());
                payload.put("duration", dbData.getDuration());
                payload.put("rowId", dbData.getRowId());
                payload.put("sqlState", dbData.getSqlState());
                payload.put("errorCode", dbData.getErrorCode());
                payload.put("errorPosition", dbData.getErrorPosition());
                payload.put("uncommitted", dbData.isUncommitted());
                payload.put("resultSet", dbData.isResultSet());
                payload.put("dbmsOutput", normalizeForJson(dbData.getDbmsOutput()));
                payload.put("pause", dbData.isPause());
                yield payload;
            }
            case com.evdero.common.dto.DbData.Row row -> Map.of("values", normalizeForJson(row.getValues()));
            case com.evdero.common.dto.DbData.Column column -> {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("name", column.getName());
                payload.put("label", column.getLabel());
                payload.put("type", column.getType());
                payload.put("comment", column.getComment());
                payload.put("typeName", column.getTypeName());
                payload.put("length", column.getLength());
                payload.put("scale", column.getScale());
                payload.put("index", column.getIndex());
                payload.put("tableName", column.getTableName());
                payload.put("aliased", column.isAliased());
                payload.put("refColumnNames", normalizeForJson(column.getRefColumnNames()));
                yield payload;
            }
            // Reader and stream values become only their simple class names, so their contents are
            // never read.
            case java.io.Reader ignored -> value.getClass().getSimpleName();
            case java.io.ObjectInputStream ignored -> value.getClass().getSimpleName();
            case java.io.InputStream ignored -> value.getClass().getSimpleName();
            // JDBC handles become a bracketed text with the implementing class name, leaving the
            // database objects unread.
            case java.sql.Ref ignored -> "[JDBC reference: " + value.getClass().getName() + "]";
            case java.sql.RowId ignored -> "[JDBC reference: " + value.getClass().getName() + "]";
            case java.sql.SQLXML ignored -> "[JDBC reference: " + value.getClass().getName() + "]";
            case java.sql.Struct ignored -> "[JDBC reference: " + value.getClass().getName() + "]";
            case java.sql.Blob ignored -> "[JDBC reference: " + value.getClass().getName() + "]";
            case java.sql.Clob ignored -> "[JDBC reference: " + value.getClass().getName() + "]";
            // Map keys go through String.valueOf, so a null key becomes "null".
            case java.util.Map<?, ?> map -> {
                java.util.LinkedHashMap<String, Object> normalizedMap = new java.util.LinkedHashMap<>();
                // Insertion order of the source map is kept.
                map.forEach((key, item) -> normalizedMap.put(String.valueOf(key), normalizeForJson(item)));
                yield normalizedMap;
            }
            // Collections become lists in iteration order.
            case java.util.Collection<?> collection -> collection.stream()
                    .map(LocalServer::normalizeForJson)
                    .toList();
            case null, default -> {
                // Arrays of any component type, primitives included, are read element by element
                // through reflection.
                if (value.getClass().isArray()) {
                    int length = java.lang.reflect.Array.getLength(value);
                    java.util.ArrayList<Object> normalizedArray = new java.util.ArrayList<>(length);
                    for (int i = 0; i < length; i++) {
                        normalizedArray.add(normalizeForJson(java.lang.reflect.Array.get(value, i)));
                    }
                    yield normalizedArray;
                }
                // Other objects are converted by Jackson into maps, lists or scalars.
                yield OBJECT_MAPPER.convertValue(value, Object.class);
            }
        };
    }

    /**
     * MCP tool result with one text content item and isError false; null text becomes an empty
     * string.
     */
    private static Map<String, Object> createToolSuccessResult(String text) {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("type", "text");
        content.put("text", text == null ? "" : text);
        // Map.of makes the returned map immutable.
        return Map.of("content", java.util.List.of(content), "isError", false);
    }

    /**
     * Same shape with isError true, so clients see a failed call inside a successful JSON-RPC
     * response.
     */
    private static Map<String, Object> createToolErrorResult(String text) {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("type", "text");
        content.put("text", text == null ? "" : text);
        return Map.of("content", java.util.List.of(content), "isError", true);
    }

    /**
     * Broadcasts or targets the given text over SSE. A null, blank or "all" target in any letter
     * case broadcasts, ignoring per-stream failures; a named target must exist in CLIENTS or 404
     * is returned.
     */
    private static Result<String> sendCommand(String target, String cmd, String responseText) {
        // A blank target is treated like no target.
        String t = target == null || target.isBlank() ? "all" : target;

        // equalsIgnoreCase makes "ALL" broadcast too.
        if ("all".equalsIgnoreCase(t)) {
            CLIENTS.values().forEach(client -> {
                try {
                    invokeSseSend(client, responseText);
                } catch (Exception ignored) {
                }
            });
            // The reported count is the map size after sending, which includes streams whose send
            // failed.
            return new Result.Builder<String>(200)
                    .data("Broadcast command '" + cmd + "' to " + CLIENTS.size() + " client(s).").build();
        }

        // A named target must match an SSE client id exactly.
        SseClient client = CLIENTS.get(t);
        if (client == null) {
            return new Result.Builder<String>(404).msg("client not found").build();
        }

        try {
            invokeSseSend(client, responseText);
            return new Result.Builder<String>(200)
                    .data("Sent command '" + cmd + "' to client " + t + ".").build();
        } catch (Exception exception) {
            log.warn("Failed to send command to client {}", t, exception);
            return new Result.Builder<String>(500).msg(exception.getMessage()).build();
        }
    }

    /**
     * A blank value counts as missing; the IllegalArgumentException becomes -32602 unless a
     * surrounding catch turns it into a tool error.
     */
    private static String getRequiredText(com.fasterxml.jackson.databind.JsonNode node, String fieldName) {
        String value = getOptionalText(node, fieldName);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required field: " + fieldName);
        }
        return value;
    }

    /**
     * Returns null for a null, missing or JSON-null node or field; other values go through asText,
     * so 5 becomes "5" and an object becomes an empty string.
     */
    private static String getOptionalText(com.fasterxml.jackson.databind.JsonNode node, String fieldName) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return null;
        }
        com.fasterxml.jackson.databind.JsonNode value = node.get(fieldName);
        // A JSON null field is treated the same as an absent one.
        return value == null || value.isNull() ? null : value.asText();
    }

    /**
     * Reads sessionId first and falls back to arg0, the name of the first positional argument of
     * reflective tools and of end_session's session id.
     */
    private static String extractSessionId(com.fasterxml.jackson.databind.JsonNode arguments) {
        if (arguments == null || arguments.isNull()) {
            return null;
        }
        // Look for explicit sessionId field first
        com.fasterxml.jackson.databind.JsonNode value = arguments.get("sessionId");
        // An explicit sessionId wins even when arg0 is also present.
        if (value == null || value.isNull()) {
            value = arguments.get("arg0");
        }
        return value == null || value.isNull() ? null : value.asText();
    }

    private static String resolveDatabaseIdentity(com.fasterxml.jackson.databind.JsonNode arguments) {
        // Looks up the database identifier bound to the session named in the arguments.
        String sessionId = extractSessionId(arguments);
        // Null when the call names no session or the session was never bound to a database.
        return sessionId == null ? null : MCP_SESSION_DATABASES.get(sessionId);
    }

    /**
     * Disconnects through the plugin client that owns the session or through the built-in client;
     * plugin sessions ignore reuse and waitingSchema.
     */
    private static Result<Void> disconnectMcpSession(String sessionId, boolean reuse, String waitingSchema) {
        // Same monitor as the timeout cleanup, so an explicit disconnect and an expiry of one
        // session never interleave.
        synchronized (DesktopApp.pluginManager) {
            var pluginClient = MCP_SESSION_CLIENTS.get(sessionId);
            // Plugin sessions are disconnected through their own client.
            return pluginClient == null
                    ? DesktopApp.client.disconnect(sessionId, reuse, waitingSchema)
                    : pluginClient.disconnect(sessionId);
        }
    }

    /**
     * Sets the JSON content type; the status stays as previously set or Javalin's default.
     */
    private static void writeJson(Context ctx, Object payload) {
        ctx.contentType("application/json");
        ctx.result(toJson(payload));
    }

    /**
     * Writes a JSON-RPC error reply.
     */
    private static void writeJsonRpcError(Context ctx, com.fasterxml.jackson.databind.JsonNode id, int code, String message) {
        try {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", code);
            error.put("message", message);

            Map<String, Object> response = new LinkedHashMap<>();
            response.put("jsonrpc", JSON_RPC_VERSION);
            // Converting the id node to a plain value keeps numeric ids numeric, so 7 echoes as 7
            // and "a" as "a".
            response.put("id", id == null || id.isNull() ? null : OBJECT_MAPPER.treeToValue(id, Object.class));
            response.put("error", error);
            writeJson(ctx, response);
        } catch (Exception exception) {
            // Fallback when the id cannot be converted: plain text with HTTP 500.
            ctx.status(500).result(message);
        }
    }

    /**
     * Success reply with the id echoed in its original JSON type.
     */
    private static Map<String, Object> createJsonRpcSuccessPayload(com.fasterxml.jackson.databind.JsonNode id, Object result) throws java.io.IOException {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", JSON_RPC_VERSION);
        response.put("id", id == null || id.isNull() ? null : OBJECT_MAPPER.treeToValue(id, Object.class));
        response.put("result", result);
        return response;
    }

    /**
     * Error reply used on the SSE path, where it is both pushed to the stream and written to the
     * HTTP body.
     */
    private static Map<String, Object> createJsonRpcErrorPayload(com.fasterxml.jackson.databind.JsonNode id, int code, String message) throws java.io.IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", JSON_RPC_VERSION);
        response.put("id", id == null || id.isNull() ? null : OBJECT_MAPPER.treeToValue(id, Object.class));
        response.put("error", error);
        return response;
    }

    /**
     * Serialization failures are logged and replaced by "{}", so callers always get a string.
     */
    private static String toJson(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (java.io.IOException exception) {
            log.error("Failed to serialize MCP payload", exception);
            // A client then receives an empty object instead of an error.
            return "{}";
        }
    }

    /**
     * Every broadcast and command goes out as the "message" event type.
     */
    private static void invokeSseSend(SseClient client, String text) {
        invokeSseEvent(client, "message", text);
    }

    /**
     * Debounces tool-list change notifications: each call cancels any pending broadcast and
     * schedules a new one TOOL_LIST_CHANGED_DEBOUNCE_MS later on a lazily created daemon thread.
     */
    public static void notifyToolListChanged() {
        // No-op while the server is stopped; app is read here without the class lock.
        if (app == null) {
            return;
        }
        synchronized (TOOL_CHANGE_LOCK) {
            // The executor is created on first use and released by stopToolChangeTask.
            if (toolChangeExecutor == null) {
                toolChangeExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "sqlife-mcp-tool-change");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            // cancel(false) lets a broadcast that has already started finish.
            if (toolListChangedTask != null) {
                toolListChangedTask.cancel(false);
            }
            toolListChangedTask = toolChangeExecutor.schedule(
                    LocalServer::broadcastToolListChanged,
                    TOOL_LIST_CHANGED_DEBOUNCE_MS,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    /**
     * Sends a JSON-RPC notification, with no id, telling every SSE client to re-run tools/list.
     */
    private static void broadcastToolListChanged() {
        if (CLIENTS.isEmpty()) {
            return;
        }
        // Hand-written JSON with the same version string as JSON_RPC_VERSION.
        String notification = "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/tools/list_changed\"}";
        CLIENTS.values().forEach(client -> invokeSseSend(client, notification));
        log.info("Broadcast MCP tools/list_changed to {} client(s)", CLIENTS.size());
    }

    private static void stopToolChangeTask() {
        synchronized (TOOL_CHANGE_LOCK) {
            if (toolListChangedTask != null) {
                toolListChangedTask.cancel(false);
                toolListChangedTask = null;
            }
            if (toolChangeExecutor != null) {
                toolChangeExecutor.shutdownNow();
                toolChangeExecutor = null;
            }
        }
    }

    /**
     * Closes every stream and then empties both the map and the order deque.
     */
    private static void closeAllSseClients() {
        CLIENTS.values().forEach(LocalServer::closeSseClient);
        CLIENTS.clear();
        CLIENT_ORDER.clear();
    }

    /**
     * Close failures are only logged at debug level, so one broken stream cannot stop a bulk
     * close.
     */
    private static void closeSseClient(SseClient client) {
        if (client == null) {
            return;
        }
        try {
            client.close();
        } catch (Exception exception) {
            log.debug("Failed to close MCP SSE client", exception);
        }
    }

    /**
     * Sends one named event; a failed send closes the stream, and the cleanup pass then drops it
     * as terminated.
     */
    private static void invokeSseEvent(SseClient client, String eventName, String data) {
        if (client == null) {
            return;
        }
        try {
            client.sendEvent(eventName, data);
        } catch (Exception exception) {
            // Closing after a failure keeps later sends from repeatedly writing to a dead
            // connection.
            client.close();
            log.warn("Failed to send SSE event", exception);
        }
    }

    /**
     * Share folder order: the prefs.share.default-folder preference, then a "share" directory
     * under user.dir, then the JVM temp directory.
     */
    private static String getShareFolder() {
        String shareFolder = DesktopApp.prefs.getProperty("prefs.share.default-folder", "");

        // Only an empty preference falls back; a blank one with spaces is used as is.
        if (shareFolder.isEmpty()) {
            String userDir = System.getProperty("user.dir");
            if (userDir != null && !userDir.isEmpty()) {
                shareFolder = userDir + FileSystems.getDefault().getSeparator() + "share";
            } else {
                shareFolder = System.getProperty("java.io.tmpdir");
            }
        }

        return shareFolder;
    }

    /**
     * Shuts the server down in order: background executors first so no cleanup pass runs during
     * shutdown, then app is cleared so isRunning turns false, then streams and Javalin are
     * stopped, then every tracked session is disconnected.
     */
    public static synchronized void stop() {
        log.info("Shutting down Local server...");

        // Stopping cleanup first means the disconnect loop below cannot race a timeout expiry.
        stopSessionCleanupTask();
        stopToolChangeTask();

        // app is cleared before Javalin stops, so notifyToolListChanged ignores calls made during
        // shutdown.
        final Javalin localApp = app;
        app = null;
        // Closing streams before stopping Javalin keeps open SSE responses from holding up its
        // bounded stop.
        closeAllSseClients();

        if (localApp != null) {
            try {
                localApp.stop();
            } catch (Exception exception) {
                log.warn("Error stopping Local server", exception);
            }
        }

        // During shutdown, disconnect all sessions from DB
        for (String sessionId : new ArrayList<>(MCP_SESSIONS.keySet())) {
            // Sessions are disconnected with reuse true, the same as timeout cleanup; the loop
            // runs over a copy of the keys.
            try {
                var result = disconnectMcpSession(sessionId, true, null);
                // Failed sessions stay in MCP_SESSIONS and MCP_SESSION_CLIENTS after stop.
                if (result.getCode() == 200) {
                    MCP_SESSIONS.remove(sessionId);
                    MCP_SESSION_CLIENTS.remove(sessionId);
                } else {
                    log.warn("Failed to disconnect MCP session during shutdown {}: {}", sessionId, result.getMsg());
                }
            } catch (Exception e) {
                log.warn("Failed to disconnect MCP session during shutdown: {}", sessionId, e);
            }
        }
        // In-flight counts and database bindings are cleared unconditionally, including those of
        // sessions that failed to disconnect.
        MCP_ACTIVE_SESSIONS.clear();
        MCP_SESSION_DATABASES.clear();

        // Reset last, after everything else is down.
        portUsed = -1;
        log.info("Local server stopped.");
    }

    /**
     * Synchronized like start and stop, so callers never see a server that is half started or half
     * stopped.
     */
    public static synchronized Javalin getApp() {
        return app;
    }

    /** Pairs a plugin tool declaration with the provider that will receive its invocation. */
    private record PluginToolBinding(PluginClientProvider provider, PluginClientTool tool) {
    }

}
