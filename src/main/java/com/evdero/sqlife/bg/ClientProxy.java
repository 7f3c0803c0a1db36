/*
 * Dynamic-proxy handler that sends each client call to a LocalClient or a JumpClient. Connection
 * calls choose by whether the DbCfg has a jump server and, on success, record the returned session
 * key with that choice; later calls whose first argument is a session key follow that record, and
 * disconnect removes it. Most target failures come back as failed Results instead of exceptions,
 * and calls that reach the end are timed and logged.
 */
package com.evdero.sqlife.bg;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ClientProxy implements InvocationHandler {
    private final LocalClient localClient;
    private final JumpClient jumpClient;
    /**
     * Session key mapped to true when the session was opened through jumpClient; a missing key is
     * treated as local.
     */
    private final Map<String, Boolean> sessionMap = new ConcurrentHashMap<>();

    public ClientProxy(LocalClient localClient, JumpClient jumpClient) {
        this.localClient = localClient;
        this.jumpClient = jumpClient;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result = null;
        long startTime = System.currentTimeMillis();
        switch (method.getName()) {
            case "connect", "reconnect", "testDbCfg" -> {
                // For these three methods args[0] must be the DbCfg; a jump server sends the call
                // to jumpClient.
                boolean isJump = ((DbCfg) args[0]).getJumpServer() != null;
                try {
                    result = method.invoke(isJump ? jumpClient : localClient, args);
                } catch (InvocationTargetException e) {
                    log.error("Failed to execute method", e);
                    // Returning here skips the timing log below; the message joins cause and root
                    // cause, see failureMessage.
                    return ResultGenerator.genFailedResult(failureMessage(e.getCause()));
                }
                Result response = (Result) result;
                // Test calls open no session, so only connect and reconnect record one; reconnect
                // drops the old key in args[1] before storing the new key from the response data.
                if(!method.getName().equals("testDbCfg") && response.getCode() == 200) {
                    if(method.getName().equals("reconnect")) sessionMap.remove((String) args[1]);
                    sessionMap.put((String) response.getData(), isJump);
                }
            }
            case "disconnect" -> {
                String sessionKey = (String) args[0];
                boolean isJump = Boolean.TRUE.equals(sessionMap.get(sessionKey));
                try {
                    result = method.invoke(isJump ? jumpClient : localClient, args);
                } catch (InvocationTargetException e) {
                    log.error("Failed to execute method", e);
                    return ResultGenerator.genFailedResult(failureMessage(e.getCause()));
                }
                if(((Result) result).getCode() == 200) sessionMap.remove(sessionKey);
            }
            case "addLastExportTime", "getLastExportTime" -> {
                try {
                    result = method.invoke(localClient, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            case "getConnectionSqlHistory" -> {
                // Unlike connect, a first argument that is not a DbCfg is allowed here and routes
                // to localClient.
                boolean isJumpHistory = args[0] instanceof DbCfg cfg && cfg.getJumpServer() != null;
                try {
                    result = method.invoke(isJumpHistory ? jumpClient : localClient, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            case "getFreqColumns", "saveFreqColumn" -> {
                // Jump sessions are served from localClient's local store with the session key
                // dropped and the rest shifted, e.g. saveFreqColumn(key, a, b, c) becomes
                // saveLocalFreqColumn(a, b, c).
                if(Boolean.TRUE.equals(sessionMap.get((String) args[0]))) {
                    result = method.getName().equals("getFreqColumns")
                            ? localClient.getLocalFreqColumns((String) args[1], (String) args[2])
                            : localClient.saveLocalFreqColumn((String) args[1], (String) args[2], (String) args[3]);
                } else {
                    try {
                        result = method.invoke(localClient, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            }
            default -> {
                boolean isJump = false;
                // Only a String first argument is looked up as a session key; anything else goes
                // to localClient.
                if(args != null && args.length > 0 && args[0] instanceof String sessionKey) {
                    isJump = Boolean.TRUE.equals(sessionMap.get(sessionKey));
                }
                try {
                    result = method.invoke(isJump ? jumpClient : localClient, args);
                } catch (InvocationTargetException e) {
                    log.error("Failed to execute method", e);
                    // A failed Result cannot be returned from a boolean method, so the cause is
                    // rethrown instead.
                    if(method.getReturnType() == boolean.class) throw e.getCause();
                    return ResultGenerator.genFailedResult(failureMessage(e.getCause()));
                }
            }
        }
        long endTime = System.currentTimeMillis();
        log.info("Executing {} finished in {} ms", method.getName(), endTime - startTime);
        return result;
    }

    /**
     * A cause "Query failed" whose innermost cause says "timeout" gives "Query failed | timeout";
     * the root message is skipped when blank or already contained. An Error returns its toString,
     * and a null message falls back to the class name.
     */
    private static String failureMessage(Throwable e) {
        if(e == null) return "";
        String message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
        if(e instanceof Error) return e.toString();
        Throwable root = e;
        while(root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String rootMessage = root.getMessage();
        if(root != e && rootMessage != null && !rootMessage.isBlank() && !message.contains(rootMessage)) {
            return message + " | " + rootMessage;
        }
        return message;
    }
}
