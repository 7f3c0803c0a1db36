/*
 * Routes every call on a WorkerInterface proxy to a database worker, chosen by the config's dbType
 * code on connect and reconnect, and afterwards by the session id passed as the first argument. A
 * successful connect records the session id from the Result data against its dbType and, when SSH
 * is active, against the Tunnel whose forwarded port the worker actually dials. Disconnect drops
 * both entries and closes the SSH session, so connect must run before any session-bound call.
 * Workers share one Memo wrapper, which records history under the saved connection's identifier.
 */
package com.evdero.web.controller;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.dto.SshServer;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Memo;
import com.evdero.web.base.WebPluginRuntime;
import com.evdero.web.base.WorkerInterface;
import com.evdero.sqlife.utils.SshConnectionUtil;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentWorker implements InvocationHandler {
    private static final Logger log = LoggerFactory.getLogger(AgentWorker.class);

    /**
     * One worker per dbType code, shared by every session of that type; computeIfAbsent keeps
     * concurrent first calls from building two workers for one code.
     */
    private final Map<String, AbstractWorker> workerMap = new ConcurrentHashMap<>();
    private final Map<String, String> sessionDbTypeMap = new ConcurrentHashMap<>(); // sessionId -> dbType
    /**
     * Holds only sessions whose connect or reconnect succeeded through an active tunnel.
     */
    private final Map<String, Tunnel> tunnelMap = new ConcurrentHashMap<>(); // sessionId -> SSH tunnel
    /**
     * The caller's Memo; openTunnel reads SSH settings from it only when it is a CfgManager.
     */
    private final Memo store;
    /**
     * The wrapper handed to every worker instead of the raw store.
     */
    private final Memo memoInstance;

    /** The SSH session forwarding a local port to a database, and the config the worker got. */
    private record Tunnel(com.jcraft.jsch.Session ssh, DbCfg cfg, String dbIdentifier) {
    }

    /**
     * 创建一个新的AgentWorker实例。
     *
     * @param memo Memo实例，传递给各数据库Worker
     */
    public AgentWorker(Memo memo) {
        this.store = memo;
        // Workers record history under the saved connection's identifier, not a tunnel's local end.
        this.memoInstance = new Memo() {
            @Override
            public void saveHistory(String sessionId, String dbIdentifier, String sql, Long timestamp, Long timeElapsed) {
                Tunnel tunnel = tunnelMap.get(sessionId);
                // The map is read on each save, so sessions registered after construction are
                // covered and untunnelled sessions keep the worker's own identifier.
                memo.saveHistory(sessionId, tunnel != null ? tunnel.dbIdentifier() : dbIdentifier, sql, timestamp, timeElapsed);
            }

            @Override
            public void saveLastSchema(String dbCfgId, String schema) {
                memo.saveLastSchema(dbCfgId, schema);
            }
        };
        // Runs before any getOrCreateWorker call can reach the plugin fallback below.
        WebPluginRuntime.ensurePluginsScanned();
    }

    /**
     * The proxy implements WorkerInterface alone and sends every call made on it to invoke with
     * this AgentWorker as handler.
     */
    public static WorkerInterface createProxy(AgentWorker agentWorker) {
        return (WorkerInterface) Proxy.newProxyInstance(WorkerInterface.class.getClassLoader(),
                new Class[]{WorkerInterface.class}, agentWorker);
    }

    /**
     * A null dbType gives null. When neither the switch nor the plugin manager yields a worker,
     * computeIfAbsent stores nothing and returns null, so the next call for that code tries again.
     */
    private AbstractWorker getOrCreateWorker(String dbType) {
        if (dbType == null) return null;
        return workerMap.computeIfAbsent(dbType, type -> {
            AbstractWorker w = null;
            switch (type) {
                case "01":
                    w = new OracleWorker(memoInstance);
                    break;
                case "02":
                    w = new PgWorker(memoInstance);
                    break;
                case "03":
                    w = new MySQLWorker(memoInstance);
                    break;
                case "04":
                    w = new MsSQLWorker(memoInstance);
                    break;
                // Each code is its own map key, so "50" and "51" each get a separate H2Worker
                // instance.
                case "50":
                case "51":
                case "52":
                    w = new H2Worker(memoInstance);
                    break;
                case "53":
                case "54":
                    w = new SqliteWorker(memoInstance);
                    break;
                case "06":
                    w = new MariaDBWorker(memoInstance);
                    break;
            }
            // Unknown built-in types fall back to the plugin manager
            return w != null ? w : WebPluginRuntime.pluginManager.createWorker(type, memoInstance);
        });
    }

    /**
     * Null for a session that was never registered, was disconnected, or is in the middle of a
     * reconnect.
     */
    private AbstractWorker getWorkerBySession(String sessionId) {
        String dbType = sessionDbTypeMap.get(sessionId);
        if (dbType == null) {
            return null;
        }
        return getOrCreateWorker(dbType);
    }

    private Object invokeWorkerMethod(AbstractWorker worker, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // Matches by name and exact parameter types on the worker's runtime class; a worker
        // lacking the method throws NoSuchMethodException, and exceptions from the worker arrive
        // wrapped in InvocationTargetException.
        java.lang.reflect.Method workerMethod = worker.getClass().getMethod(method.getName(), method.getParameterTypes());
        
        switch (workerMethod.getName()) {
            case "execute":
            case "executeBatch":
                // Both execute variants are assumed to take the session id and a SqlWrapper as
                // their first two arguments.
                String sessionId = (String) args[0];
                SqlWrapper arg = (SqlWrapper) args[1];
                // System statements run with auto-commit temporarily enabled
                if (arg.isSystem() && !worker.isAutoCommit(sessionId)) {
                    try {
                        worker.setAutoCommit(sessionId, true);
                        return workerMethod.invoke(worker, args);
                    } finally {
                        worker.setAutoCommit(sessionId, false);
                    }
                } else {
                    return workerMethod.invoke(worker, args);
                }
            default:
                return workerMethod.invoke(worker, args);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        // Times the whole dispatch, tunnel setup included.
        long startTs = System.currentTimeMillis();

        switch (method.getName()) {
            case "connect": {
                DbCfg dbCfg = (DbCfg) args[0];
                String dbType = dbCfg.getDbType();
                if (dbType == null) {
                    // A null type is rejected before any worker is looked up or created.
                    return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("UnsupportedDbType"));
                }
                AbstractWorker worker = getOrCreateWorker(dbType);
                if (worker == null) {
                    return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("UnsupportedDbType"));
                }

                // Temporarily clear the system SOCKS proxy properties while connecting,
                // restoring them afterwards.
                String savedSocksHost = System.getProperty("socksProxyHost");
                String savedSocksPort = System.getProperty("socksProxyPort");
                try {
                    System.clearProperty("socksProxyHost");
                    System.clearProperty("socksProxyPort");
                    Tunnel tunnel;
                    try {
                        tunnel = openTunnel(dbCfg);
                    } catch (JSchException e) {
                        log.error("Failed to open SSH tunnel", e);
                        // The worker is never called when the tunnel cannot open; the JSch message
                        // becomes the failure.
                        return ResultGenerator.genFailedResult(e.getMessage());
                    }
                    Result connectResult = worker.connect(tunnel != null ? tunnel.cfg() : dbCfg);
                    result = connectResult;
                    if (connectResult.getCode() == 200) {
                        // The data of a successful Result is the new session id, and later calls
                        // route by it.
                        sessionDbTypeMap.put((String) connectResult.getData(), dbType);
                        if (tunnel != null) tunnelMap.put((String) connectResult.getData(), tunnel);
                    } else if (tunnel != null) {
                        // A failed connect keeps no SSH session open.
                        tunnel.ssh().disconnect();
                    }
                } finally {
                    // Only values that existed before are put back; properties that were unset
                    // stay cleared.
                    if (savedSocksHost != null) System.setProperty("socksProxyHost", savedSocksHost);
                    if (savedSocksPort != null) System.setProperty("socksProxyPort", savedSocksPort);
                }
                break;
            }
            case "reconnect": {
                DbCfg dbCfg = (DbCfg) args[0];
                String sessionId = (String) args[1];
                String dbType = dbCfg.getDbType();
                if (dbType == null) {
                    return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("UnsupportedDbType"));
                }
                AbstractWorker worker = getOrCreateWorker(dbType);
                if (worker == null) {
                    return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("UnsupportedDbType"));
                }

                String savedSocksHost = System.getProperty("socksProxyHost");
                String savedSocksPort = System.getProperty("socksProxyPort");
                try {
                    System.clearProperty("socksProxyHost");
                    System.clearProperty("socksProxyPort");
                    // The session is unregistered for the whole reconnect, so a failed reconnect
                    // leaves it unroutable and later calls get SessionInvalid.
                    sessionDbTypeMap.remove(sessionId);
                    // The old tunnel is closed once the worker has closed the connection through it.
                    Tunnel oldTunnel = tunnelMap.remove(sessionId);
                    Tunnel tunnel;
                    try {
                        tunnel = openTunnel(dbCfg);
                    } catch (JSchException e) {
                        log.error("Failed to open SSH tunnel", e);
                        // The reconnect is abandoned, so the old tunnel is closed here rather than
                        // after the worker call.
                        if (oldTunnel != null) oldTunnel.ssh().disconnect();
                        return ResultGenerator.genFailedResult(e.getMessage());
                    }
                    Result reconnectResult = worker.reconnect(tunnel != null ? tunnel.cfg() : dbCfg, sessionId);
                    result = reconnectResult;
                    if (oldTunnel != null) oldTunnel.ssh().disconnect();
                    if (reconnectResult.getCode() == 200) {
                        // Registered under the id the worker returns, not under the sessionId
                        // passed in, whose entries were already removed.
                        sessionDbTypeMap.put((String) reconnectResult.getData(), dbType);
                        if (tunnel != null) tunnelMap.put((String) reconnectResult.getData(), tunnel);
                    } else if (tunnel != null) {
                        tunnel.ssh().disconnect();
                    }
                } finally {
                    if (savedSocksHost != null) System.setProperty("socksProxyHost", savedSocksHost);
                    if (savedSocksPort != null) System.setProperty("socksProxyPort", savedSocksPort);
                }
                break;
            }
            case "disconnect": {
                String sessionId = (String) args[0];
                AbstractWorker worker = getWorkerBySession(sessionId);
                // An unknown session fails without reaching any worker.
                if (worker == null) return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
                try {
                    result = invokeWorkerMethod(worker, method, args);
                } catch (InvocationTargetException e) {
                    log.error("Failed to execute method", e);
                    // The worker's own exception message is returned as the failure text.
                    return ResultGenerator.genFailedResult(e.getCause().getMessage());
                }
                // Maps are cleared and the tunnel closed only on success; a failed disconnect
                // leaves the session routable.
                if (((Result) result).getCode() == 200) {
                    sessionDbTypeMap.remove(sessionId);
                    Tunnel tunnel = tunnelMap.remove(sessionId);
                    if (tunnel != null) tunnel.ssh().disconnect();
                }
                break;
            }
            default: {
                // Every other method is routed by a String first argument taken as the session id.
                if (args != null && args.length > 0 && args[0] instanceof String) {
                    String sessionId = (String) args[0];
                    AbstractWorker worker = getWorkerBySession(sessionId);
                    if (worker == null) {
                        // A void method has no Result to carry the failure, so it logs and returns
                        // null.
                        if (method.getReturnType() == void.class) {
                            log.warn("Cannot execute {} for invalid session: {}", method.getName(), sessionId);
                            return null;
                        }
                        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
                    }
                    try {
                        result = invokeWorkerMethod(worker, method, args);
                    } catch (InvocationTargetException e) {
                        log.error("Failed to execute method", e);
                        if (method.getReturnType() == void.class) return null;
                        return ResultGenerator.genFailedResult(e.getCause().getMessage());
                    }
                } else {
                    log.error("Method {} requires sessionId as first argument", method.getName());
                    // Reached for a call with no arguments or a non-String first argument.
                    return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidMethodInvocation"));
                }
                break;
            }
        }

        // Only calls that reach a break are timed and logged; the early returns above skip this.
        long elapsedTime = System.currentTimeMillis() - startTs;
        log.info("Executing {} finished in {} ms", method.getName(), elapsedTime);
        return result;
    }

    /**
     * Opens the SSH tunnel of a database connection whose SSH tab is on (the ssh/sftp types are SSH
     * sessions themselves): a free local port forwarded through the SSH host to the database host
     * and port. The worker connects to 127.0.0.1 on that port through a copy of the config, so the
     * saved config is not changed. A config read without its SSH settings gets them from the store.
     *
     * @return null when the connection has no SSH tunnel
     */
    private Tunnel openTunnel(DbCfg dbCfg) throws JSchException {
        // ssh and sftp types never get a tunnel.
        if ("ssh".equals(dbCfg.getDbType()) || "sftp".equals(dbCfg.getDbType())) {
            return null;
        }
        SshServer sshConfig = dbCfg.getSshConfig();
        // When the passed config lacks SSH settings, they are looked up by the config id, and only
        // if the store is a CfgManager.
        if (sshConfig == null && dbCfg.getId() != null && store instanceof CfgManager cfgManager) {
            sshConfig = cfgManager.getSshConfig(dbCfg.getId());
        }
        // Absent or inactive settings mean a direct connection.
        if (sshConfig == null || !sshConfig.isActive()) {
            return null;
        }
        // Copies the connection fields and SSH settings; host and port are replaced below once the
        // forward exists.
        DbCfg cfg = DbCfg.createDbCfg(dbCfg.getDbType(), dbCfg.getDbName(), dbCfg.getDbHost(), dbCfg.getDbPort(),
                dbCfg.getDbSid(), dbCfg.getDbUser(), dbCfg.getDbPwd(), dbCfg.getDbSavePwd(), dbCfg.getDbKeepAlive(),
                dbCfg.getDbOpt());
        cfg.setId(dbCfg.getId());
        cfg.setDbCatalog(dbCfg.getDbCatalog());
        cfg.setLastSchema(dbCfg.getLastSchema());
        cfg.setExt(dbCfg.getExt());
        cfg.setSshConfig(sshConfig);
        com.jcraft.jsch.Session ssh = SshConnectionUtil.createSession(cfg, new JSch());
        try {
            // Waits at most 15000 ms for the SSH handshake.
            ssh.connect(15000);
            // Local port 0 lets the system pick a free port, and JSch returns the bound one; e.g.
            // 54321 becomes cfg's port while dbCfg's host and port stay the forward's target.
            cfg.setDbPort(ssh.setPortForwardingL("127.0.0.1", 0, dbCfg.getDbHost(), dbCfg.getDbPort()));
        } catch (JSchException e) {
            // A failure during connect or forwarding closes the session before rethrowing, so
            // callers see only the JSchException.
            ssh.disconnect();
            throw e;
        }
        cfg.setDbHost("127.0.0.1");
        // Keeps the original config's identifier for the history wrapper.
        return new Tunnel(ssh, cfg, dbCfg.getDbIdentifier());
    }

    /**
     * Runs a connection test the way connect reaches the database: through the SSH tunnel when the
     * connection's SSH tab is on (the SOCKS proxy is off while it opens), closing the tunnel after.
     * A tunnel that fails to open gives the SSH error.
     */
    public Result<Void> testDbCfg(DbCfg dbCfg, java.util.function.Function<DbCfg, Result<Void>> test) {
        // Same SOCKS save, clear and restore as connect.
        String savedSocksHost = System.getProperty("socksProxyHost");
        String savedSocksPort = System.getProperty("socksProxyPort");
        Tunnel tunnel = null;
        try {
            System.clearProperty("socksProxyHost");
            System.clearProperty("socksProxyPort");
            tunnel = openTunnel(dbCfg);
            // An exception from the test itself propagates, but the finally still closes the
            // tunnel and restores the properties.
            return test.apply(tunnel != null ? tunnel.cfg() : dbCfg);
        } catch (JSchException e) {
            log.error("Failed to open SSH tunnel", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        } finally {
            // Unlike connect, the tunnel never outlives the test.
            if (tunnel != null) tunnel.ssh().disconnect();
            if (savedSocksHost != null) System.setProperty("socksProxyHost", savedSocksHost);
            if (savedSocksPort != null) System.setProperty("socksProxyPort", savedSocksPort);
        }
    }

    /**
     * 获取默认的Oracle Worker
     *
     * @return OracleWorker实例
     */
    public OracleWorker getOracleWorker() {
        // The cast holds because code "01" always builds an OracleWorker and only
        // getOrCreateWorker fills the map.
        return (OracleWorker) getOrCreateWorker("01");
    }

}
