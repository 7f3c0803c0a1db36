/*
 * Keeps the open remote database sessions, keyed by the session key each worker returns on
 * connect, and routes client calls to that session's worker after role checks. openSession
 * validates the configuration, builds the worker for the type code, and records a RemoteSession
 * with a fixed thirty-minute deadline. Later calls go through requireSession, which checks owner,
 * closing flag and deadline, then lock on the session object and check it again, so one operation
 * runs per session at a time. Uploaded LOB files are tracked per session and counted in a shared
 * byte total that failed uploads and successful disconnects give back. Expiry, client and
 * connection shutdown and close all end in the same disconnect path, which stops running
 * statements before closing.
 */
package com.evdero.web;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.ClobClip;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.server.security.DatabaseWire;
import com.evdero.server.security.ServerCertificates;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.controller.H2Worker;
import com.evdero.web.controller.MariaDBWorker;
import com.evdero.web.controller.MsSQLWorker;
import com.evdero.web.controller.MySQLWorker;
import com.evdero.web.controller.OracleWorker;
import com.evdero.web.controller.PgWorker;
import com.fasterxml.jackson.databind.JsonNode;

import io.javalin.http.BadRequestResponse;
import io.javalin.http.ForbiddenResponse;
import io.javalin.http.NotFoundResponse;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Owns the open remote database sessions and dispatches the permitted operations on them.
 */
final class DatabaseSessionManager implements AutoCloseable {
  /**
   * Maps session key to session. It is concurrent because requireSession and getSessionSummaries
   * read it without the manager lock while synchronized methods add and remove entries.
   */
  private final Map<String, RemoteSession> sessions = new ConcurrentHashMap<>();
  /**
   * Bytes of upload files now on disk across all sessions. uploadFile adds as it writes, and a
   * failed upload or successful disconnect subtracts, which keeps the sum near the 256 MiB cap.
   */
  private final AtomicLong uploadedBytes = new AtomicLong();

  /**
   * Throws IllegalArgumentException for any configuration this path will not open: an SSH config,
   * a host outside the allowed characters, a port outside 1 to 65535, a missing user, password or
   * database name, or a name with ';', '?' or a backslash or over 256 chars. openSession turns the
   * exception into a generic ConnectFailed.
   */
  static void validateConfig(DbCfg cfg) {
    if (cfg == null
        || cfg.getDbType() == null
        || cfg.getSshConfig() != null
        || cfg.getDbHost() == null
        || !cfg.getDbHost().matches("[a-zA-Z0-9.:%_-]{1,253}")
        || cfg.getDbPort() == null
        || cfg.getDbPort() <= 0
        || cfg.getDbPort() > 65535
        || cfg.getDbUser() == null
        || cfg.getDbPwd() == null
        || cfg.getDbSid() == null
        || cfg.getDbSid().contains(";")
        || cfg.getDbSid().contains("?")
        || cfg.getDbSid().contains("\\")
        || cfg.getDbSid().length() > 256) {
      throw new IllegalArgumentException("Invalid remote database configuration");
    }
    // Only these option keys may carry a non-blank value. Keys with null or blank values are
    // ignored, whatever their name.
    final Set<String> jdbcOptions =
        Set.of(
            "ssl",
            "sslmode",
            "useSSL",
            "requireSSL",
            "verifyServerCertificate",
            "connectTimeout",
            "socketTimeout",
            "loginTimeout",
            "encrypt",
            "trustServerCertificate",
            "serverTimezone",
            "characterEncoding",
            "ApplicationName",
            "applicationName",
            "tcpKeepAlive");
    // For type "51", which the switch maps to H2Worker, in-memory names and local .mv.db file
    // paths are refused, so only a network host is accepted.
    if ("51".equals(cfg.getDbType())
        && (cfg.getDbHost().startsWith("mem:") || cfg.getDbHost().endsWith(".mv.db"))) {
      throw new IllegalArgumentException("A network database host is required");
    }
    // Each option group must be a non-null map. A null group fails even if the other groups are
    // valid.
    for (final Map<String, Object> option : cfg.getDbOpt().values()) {
      if (option == null) throw new IllegalArgumentException("Invalid database options");
      for (final var entry : option.entrySet()) {
        // A non-blank value needs a listed key, a String, Boolean or Number type, at most 256
        // chars of text and no ';'. For example {"sslmode":"require"} passes, while
        // {"sslmode":"a;b"} or {"user":"x"} throws.
        if (entry.getValue() != null
            && !entry.getValue().toString().isBlank()
            && (!jdbcOptions.contains(entry.getKey())
                || !(entry.getValue() instanceof String
                    || entry.getValue() instanceof Boolean
                    || entry.getValue() instanceof Number)
                || entry.getValue().toString().length() > 256
                || entry.getValue().toString().contains(";"))) {
          throw new IllegalArgumentException("Unsupported remote database option");
        }
      }
    }
    // The type check runs after the option loop, so an unknown type that also has a bad option
    // reports the option error.
    if (!Set.of("01", "02", "03", "06", "04", "51").contains(cfg.getDbType())) {
      throw new IllegalArgumentException("Unsupported remote database type");
    }
  }

  /**
   * The config's own id becomes the session's configId, which disconnectConnection and
   * getSessionSummaries group by.
   */
  synchronized Result<String> connect(String clientId, DbCfg cfg) {
    return openSession(clientId, cfg.getId(), cfg);
  }

  private synchronized Result<String> openSession(String clientId, String configId, DbCfg cfg) {
    // Expired sessions are removed first so they do not count toward the caps below.
    expireSessions();
    // At most 256 sessions in all and 32 per client. A client that already holds 32 sessions gets
    // ConnectFailed before any validation or network work.
    if (sessions.size() >= 256
        || sessions.values().stream().filter(value -> value.clientId.equals(clientId)).count()
            >= 32) {
      return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
    }
    // Every failure here, from validation, worker construction or the worker's connect, is
    // reported with the same ConnectFailed message, so no detail reaches the caller.
    try {
      validateConfig(cfg);
      final var memo = new LastSchemaMemo(cfg);

      final AbstractWorker worker =
          switch (cfg.getDbType()) {
            case "01" -> new OracleWorker(memo);
            case "02" -> new PgWorker(memo);
            case "03" -> new MySQLWorker(memo);
            case "06" -> new MariaDBWorker(memo);
            case "04" -> new MsSQLWorker(memo);
            case "51" -> new H2Worker(memo);
            default -> throw new IllegalArgumentException("Unsupported remote database type");
          };
      final Result<String> connected = worker.connect(cfg);
      // The worker's result data is the new session key; a non-200 code or null key counts as
      // failure and nothing is stored.
      if (connected.getCode() != 200 || connected.getData() == null)
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
      // The deadline is 30 * 60 * 1000 = 1,800,000 ms after creation. expiresAt is final, so use
      // never extends it.
      sessions.put(
          connected.getData(),
          new RemoteSession(
              clientId,
              configId,
              connected.getData(),
              worker,
              System.currentTimeMillis() + 30L * 60L * 1000L));
      // The worker's own result is returned so the caller receives the session key.
      return connected;
    } catch (Exception e) {
      return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
    }
  }

  /**
   * Opens a real session under the normal caps, then closes it. A failed connect's message is
   * forwarded, and a failed close reports ConnectFailed.
   */
  synchronized Result<Void> testConnection(String clientId, DbCfg cfg) {
    var result = connect(clientId, cfg);
    if (result.getCode() != 200) return ResultGenerator.genFailedResult(result.getMsg());
    return disconnect(clientId, result.getData(), true, null);
  }

  /**
   * Only the owning client may close a session. The manager lock is held, not the session lock, so
   * this can run while an operation is still working on the session.
   */
  synchronized Result<Void> disconnect(
      String clientId, String sessionKey, boolean disconnectSSH, String userId) {
    var session = sessions.get(sessionKey);
    if (session == null || !session.clientId.equals(clientId))
      return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
    // Set first so requireSession refuses new calls and an upload in progress deletes its own
    // file. The flag stays set if the worker's disconnect fails, leaving the session unusable but
    // still mapped until expiry retries.
    session.closing = true;
    // Each running statement is stopped before the worker disconnects, which can interrupt an
    // execute that holds the session lock.
    session.runningStatements.values().forEach(x -> session.worker.stop(sessionKey, x));
    try {
      var result = session.worker.disconnect(sessionKey, disconnectSSH, userId);
      // The session is removed and its files deleted only when the worker reports success.
      if (result.getCode() == 200) {
        sessions.remove(sessionKey);
        for (var path : session.uploadedFiles.values()) {
          try {
            // The conditional remove lets only one party claim each file, so this loop and
            // uploadFile's closing branch never subtract the same size twice.
            if (session.uploadedFiles.remove(path.toString(), path)) {
              // The size is read before deletion so the shared total can be reduced by it.
              final long size = Files.size(path);
              Files.deleteIfExists(path);
              uploadedBytes.addAndGet(-size);
            }
          } catch (IOException ignored) {
            // Best-effort cleanup of temporary upload files.
          }
        }
      }
      if (result.getCode() != 200)
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
      return result;
    } catch (Exception e) {
      return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
    }
  }

  /**
   * Throws ForbiddenResponse unless the caller owns a live session under this key.
   */
  String getConnectionId(String clientId, String sessionKey) {
    return requireSession(clientId, sessionKey).configId;
  }

  /**
   * Keys over 128 chars are refused before lookup. Unknown, foreign, closing and expired sessions
   * all get the same 403, so the response does not tell them apart.
   */
  private RemoteSession requireSession(String clientId, String sessionKey) {
    if (sessionKey == null || sessionKey.length() > 128) throw new ForbiddenResponse();
    final var session = sessions.get(sessionKey);
    // An expired session is refused here even before expireSessions has removed it.
    if (session == null
        || session.closing
        || !session.clientId.equals(clientId)
        || session.expiresAt <= System.currentTimeMillis()) throw new ForbiddenResponse();
    return session;
  }

  /**
   * Returns null for a missing index or JSON null, and throws for a non-text node or text over
   * 1,048,576 chars. For args ["a", 5], index 0 gives "a", index 1 throws and index 2 gives null.
   */
  private static String readTextArg(JsonNode args, int index) {
    final var value = args.get(index);
    if (value == null || value.isNull()) return null;
    if (!value.isTextual() || value.textValue().length() > 1_048_576)
      throw new IllegalArgumentException();
    return value.textValue();
  }

  /**
   * Writes the operation's result straight into out rather than returning it. It uses the same
   * lookup, lock and recheck sequence as invoke.
   */
  void streamOperation(
      String clientId, String sessionKey, String name, JsonNode args, OutputStream out, AccessRole role)
      throws Exception {
    final var session = requireSession(clientId, sessionKey);
    synchronized (session) {
      // Rechecks after the lock is taken, since the session may have been closed, expired or
      // replaced while this thread waited.
      if (session != requireSession(clientId, sessionKey)) throw new ForbiddenResponse();
      authorize(session, name, args, role);
      switch (name) {
        case "getDataInputStream" -> {
          // Bytes are copied unchanged and the worker's stream is closed afterwards.
          var result = session.worker.getDataInputStream(sessionKey, readTextArg(args, 0));
          if (result.getCode() != 200 || result.getData() == null) throw new NotFoundResponse();
          try (var input = result.getData()) {
            input.transferTo(out);
          }
        }
        case "getDataReader" -> {
          var result = session.worker.getDataReader(sessionKey, readTextArg(args, 0));
          if (result.getCode() != 200 || result.getData() == null) throw new NotFoundResponse();
          try (var reader = result.getData()) {
            // writeChar emits each char as two big-endian bytes, so "A" becomes 0x00 0x41. The
            // wrapper is flushed but not closed, which leaves out open for the caller.
            final var data = new DataOutputStream(new BufferedOutputStream(out, 64 * 1024));
            final char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
              for (int index = 0; index < count; index++) {
                data.writeChar(buffer[index]);
              }
            }
            data.flush();
          }
        }
        case "getObjectInputStream" -> {
          // writeObject writes on its own thread and closes the pipe when done, or at once when
          // there is nothing to write, so transferTo here drains the pipe to the end of the stream.
          try (PipedOutputStream pipedOut = new PipedOutputStream();
              PipedInputStream pipedIn = new PipedInputStream(pipedOut, 64 * 1024)) {
            // Arguments 2 and 3 are passed as booleans next to the two text arguments.
            session.worker.writeObject(
                sessionKey,
                readTextArg(args, 0),
                readTextArg(args, 1),
                pipedOut,
                args.get(2).asBoolean(),
                args.get(3).asBoolean());
            pipedIn.transferTo(out);
          }
        }
        default -> throw new IllegalArgumentException("Unknown stream operation");
      }
    }
  }

  /**
   * Stores one upload for the session and returns its path string, which later LOB parameters name
   * as remotePath. Limits are 8 files per session, 32 MiB per file and 256 MiB across all
   * sessions.
   */
  String uploadFile(String clientId, String sessionKey, Path temporaryDirectory, InputStream input)
      throws Exception {
    final var session = requireSession(clientId, sessionKey);
    synchronized (session) {
      if (session != requireSession(clientId, sessionKey) || session.uploadedFiles.size() >= 8)
        throw new BadRequestResponse();
      ServerCertificates.privateDirectory(temporaryDirectory);
      final var file = Files.createTempFile(temporaryDirectory, "database-upload-", ".bin");
      // Counts exactly what this upload added to uploadedBytes, so a failure can return that
      // amount.
      long reserved = 0;
      try (var output = Files.newOutputStream(file)) {
        final byte[] buffer = new byte[64 * 1024];
        long fileSize = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
          fileSize += count;
          // The per-file limit is 33,554,432 bytes. It is checked before the chunk is reserved, so
          // a chunk that breaks this limit is never added to the shared total.
          if (fileSize > 32L * 1024L * 1024L) throw new BadRequestResponse();
          reserved += count;
          // The chunk is reserved before the global check, so the failing chunk is also in
          // reserved. For example, at 10 bytes below the cap, a 65,536-byte chunk passes the
          // total, throws, and the catch returns all reserved bytes.
          if (uploadedBytes.addAndGet(count) > 256L * 1024L * 1024L)
            throw new BadRequestResponse();
          output.write(buffer, 0, count);
        }
      } catch (Exception e) {
        // Every failure, including the limit checks, returns the reserved bytes and deletes the
        // partial file before rethrowing.
        uploadedBytes.addAndGet(-reserved);
        Files.deleteIfExists(file);
        throw e;
      }
      // The file is registered before closing is checked. If disconnect ran meanwhile, whichever
      // side removes the entry first deletes the file and returns its bytes.
      session.uploadedFiles.put(file.toString(), file);
      if (session.closing) {
        if (session.uploadedFiles.remove(file.toString(), file)) {
          Files.deleteIfExists(file);
          uploadedBytes.addAndGet(-reserved);
        }
        throw new ForbiddenResponse();
      }
      // The returned string is also the file's key in uploadedFiles.
      return file.toString();
    }
  }

  /**
   * An uploaded LOB must name a file registered to this same session. A LOB loaded from a session
   * and not fully loaded is refused unless it points at an upload. Lists, such as batch rows, are
   * checked recursively; arrays inside them are not.
   */
  private void validateLobReferences(RemoteSession session, String sessionKey, Object value) {
    String remotePath = null;
    String loadedSession = null;
    boolean fullLoaded = false;
    if (value instanceof BlobClip blob) {
      remotePath = blob.getRemotePath();
      loadedSession = blob.getSessionId();
      fullLoaded = blob.isFullLoaded();
    }
    if (value instanceof ClobClip clob) {
      remotePath = clob.getRemotePath();
      loadedSession = clob.getSessionId();
      fullLoaded = clob.isFullLoaded();
    }
    // remotePath must equal a key that uploadFile stored for this session, so a path from another
    // session or an arbitrary path is refused.
    if (remotePath != null && !session.uploadedFiles.containsKey(remotePath))
      throw new IllegalArgumentException("Invalid uploaded file");
    if (loadedSession != null && !fullLoaded && remotePath == null)
      throw new IllegalArgumentException("LOB must be materialized or uploaded");
    // Only lists are walked, so a batch of rows checks every cell that is a LOB or a nested list.
    if (value instanceof List<?> list)
      list.forEach(item -> validateLobReferences(session, sessionKey, item));
  }

  /**
   * Runs one metadata, transaction or statement call on the session's worker and returns the
   * worker's result. The argument array may hold at most 8 entries.
   */
  Object invoke(String clientId, String sessionKey, String name, JsonNode args, AccessRole role)
      throws Exception {
    final var session = requireSession(clientId, sessionKey);
    if (!args.isArray() || args.size() > 8) throw new IllegalArgumentException();
    // stop runs without the session lock and without authorize, so it can reach a statement that
    // execute is running under the lock. An unknown execution id returns ok with false.
    if ("stop".equals(name)) {
      final var sql = session.runningStatements.get(readTextArg(args, 0));
      if (sql == null) return ResultGenerator.genOkResult(false);
      return session.worker.stop(sessionKey, sql);
    }
    synchronized (session) {
      if (session != requireSession(clientId, sessionKey)) throw new ForbiddenResponse();
      authorize(session, name, args, role);
      final var db = session.worker;
      switch (name) {
        case "setAutoCommit":
          return db.setAutoCommit(sessionKey, args.get(0).asBoolean());
        case "isAutoCommit":
          return ResultGenerator.genOkResult(db.isAutoCommit(sessionKey));
        case "setDefaultSchema":
          return db.setDefaultSchema(sessionKey, readTextArg(args, 0));
        case "getSchemaList":
          return db.getSchemaList(sessionKey);
        case "getObjectList":
          // Object listings pass through filterObjects, which trims them for object-scoped roles.
          return filterObjects(
              session,
              role,
              db.getObjectList(
                  sessionKey,
                  readTextArg(args, 0),
                  DatabaseWire.JSON.convertValue(args.get(1), new StringListReference())));
        case "getTables":
          return filterObjects(session, role, db.getTables(sessionKey, readTextArg(args, 0)));
        case "getExportableObjects":
          return filterObjects(
              session, role, db.getExportableObjects(sessionKey, readTextArg(args, 0)));
        case "getTableAndView":
          return db.getTableAndView(sessionKey, readTextArg(args, 0), readTextArg(args, 1));
        case "getIndex":
          return db.getIndex(sessionKey, readTextArg(args, 0), readTextArg(args, 1));
        case "getConstraint":
          return db.getConstraint(sessionKey, readTextArg(args, 0), readTextArg(args, 1));
        case "getDataFile":
          return db.getDataFile(sessionKey, readTextArg(args, 0));
        case "getPackage":
          return db.getPackage(sessionKey, readTextArg(args, 0), readTextArg(args, 1));
        case "getType":
          return db.getType(sessionKey, readTextArg(args, 0), readTextArg(args, 1));
        case "commit":
          return db.commit(sessionKey);
        case "rollback":
          return db.rollback(sessionKey);
        case "loadMoreData":
          return db.loadMoreData(sessionKey, readTextArg(args, 0));
        case "closeResultSet":
          return db.closeResultSet(sessionKey, readTextArg(args, 0));
        case "loadDDL":
          return db.loadDDL(
              sessionKey,
              DatabaseWire.JSON.treeToValue(args.get(0), DbObject.class),
              DatabaseWire.JSON.treeToValue(args.get(1), ObjectOption.class));
        case "compile":
          return db.compile(sessionKey, DatabaseWire.JSON.treeToValue(args.get(0), DbObject.class));
        case "getObjectsFast":
          return filterObjects(
              session,
              role,
              db.getObjectsFast(sessionKey, readTextArg(args, 0), args.get(1).asBoolean()));
        case "getColumnsFast":
          return db.getColumnsFast(sessionKey, readTextArg(args, 0), readTextArg(args, 1));
        case "execute":
        case "executeBatch":
        case "explain":
          // The statement comes from argument 0, and its in-parameters are checked for LOB
          // references before anything runs.
          final var sql = DatabaseWire.sql(args.get(0), sessionKey);
          validateLobReferences(session, sessionKey, sql.getInParams());
          // A missing executionId becomes "" and is refused. This id is the key that stop looks
          // up.
          final var executionId = args.get(0).path("executionId").asText();
          if (executionId.isBlank() || executionId.length() > 128)
            throw new IllegalArgumentException();
          // Registered before running so stop and disconnect can find it, and removed in finally
          // whatever the outcome.
          session.runningStatements.put(executionId, sql);
          // System statements run in auto-commit, and the previous mode is restored afterwards.
          // With auto-commit off, a system statement sets it on, runs, then sets it off again;
          // with it already on, nothing changes.
          final boolean previousAutoCommit = db.isAutoCommit(sessionKey);
          try {
            if (sql.isSystem() && !previousAutoCommit) db.setAutoCommit(sessionKey, true);
            if (name.equals("explain")) return db.explain(sessionKey, sql);
            if (name.equals("executeBatch")) {
              // Batch rows are checked for LOB references as well as the statement's own
              // parameters.
              final List<List<Object>> batches =
                  (List<List<Object>>) DatabaseWire.value(args.get(1));
              validateLobReferences(session, sessionKey, batches);
              return db.executeBatch(sessionKey, sql, batches);
            }
            return db.execute(sessionKey, sql);
          } finally {
            session.runningStatements.remove(executionId);
            if (sql.isSystem() && !previousAutoCommit) db.setAutoCommit(sessionKey, false);
          }
        case "getJobLog":
          // Only the worker created for type "01" offers this; every other worker gets
          // OperationNotSupported.
          return db instanceof OracleWorker oracle
              ? oracle.getJobLog(
                  sessionKey,
                  readTextArg(args, 0),
                  readTextArg(args, 1),
                  readTextArg(args, 2),
                  readTextArg(args, 3),
                  args.get(4).asInt(),
                  args.get(5).asInt())
              : ResultGenerator.genFailedResult(
                  ResourceBundleHolder.tr("OperationNotSupported"));
        case "getScheduler":
          return db instanceof OracleWorker oracle
              ? oracle.getScheduler(sessionKey)
              : ResultGenerator.genFailedResult(
                  ResourceBundleHolder.tr("OperationNotSupported"));
        default:
          // Any name not listed is refused.
          throw new IllegalArgumentException("Unknown database operation");
      }
    }
  }

  /**
   * Throws ForbiddenResponse unless the role permits the call. Identifier checks run before any
   * permission branch, so even calls that are always allowed still get their name arguments
   * screened.
   */
  private static void authorize(RemoteSession session, String name, JsonNode args, AccessRole role)
      throws Exception {
    // No role skips all checks; a role that denies everything is refused.
    if (role == null) return;
    if (role.isDenyAll()) throw new ForbiddenResponse();
    // For these calls argument 0 is a schema or object name. The second list also has an object
    // name in argument 1.
    if (Set.of(
            "getObjectList",
            "getTables",
            "getExportableObjects",
            "getObjectsFast",
            "getTableAndView",
            "getIndex",
            "getConstraint",
            "getPackage",
            "getType",
            "getColumnsFast",
            "getObjectInputStream",
            "getDataFile",
            "getJobLog",
            "setDefaultSchema")
        .contains(name)) {
      validateIdentifier(args.path(0));
      if (Set.of("getTableAndView", "getIndex", "getConstraint", "getPackage", "getType", "getColumnsFast", "getObjectInputStream").contains(name)) validateIdentifier(args.path(1));
    }
    // Here the names sit inside the object passed as argument 0.
    if (Set.of("loadDDL", "compile").contains(name)) {
      validateIdentifier(args.path(0).path("schemaName"));
      validateIdentifier(args.path(0).path("objectName"));
    }
    // These calls need nothing beyond a role that does not deny everything.
    if (Set.of("stop", "rollback", "closeResultSet", "isAutoCommit", "loadMoreData", "getDataInputStream", "getDataReader").contains(name)) return;
    if (Set.of("execute", "executeBatch", "explain").contains(name)) {
      // Object-scoped roles judge statements against the session's context from the worker; other
      // roles use a null first entry and "EXACT". A third entry is passed only if the worker
      // supplies one.
      final String[] context =
          role.getKind().equals("OBJECT")
              ? session.worker.authorizationContext(session.sessionKey)
              : new String[] {null, "EXACT"};
      if (role.allowsStatements(
          args.path(0).path("sql").asText(null), context[0], context[1], context.length > 2 ? context[2] : null))
        return;
    } else if (Set.of("commit", "setAutoCommit").contains(name)) {
      // Commit and auto-commit changes are open to object-scoped roles; other roles need the
      // TRANSACTION category.
      if (role.getKind().equals("OBJECT") || role.allowsSqlCategory("TRANSACTION")) return;
    } else if (Set.of("getSchemaList", "setDefaultSchema", "updateSchema").contains(name)) {
      // Listing and switching schemas are allowed for any role that reaches this point.
      return;
    } else if (role.getKind().equals("SQL")) {
      // SQL-kind roles need DDL for compile and QUERY for the other metadata reads.
      if (role.allowsSqlCategory(name.equals("compile") ? "DDL" : "QUERY")) return;
    } else {
      // For listing calls schema and object stay null. If allowsObject refuses, the listing is
      // still allowed because filterObjects trims its result.
      String schema = null;
      String object = null;
      if (Set.of("getTableAndView", "getIndex", "getConstraint", "getPackage", "getType", "getColumnsFast", "getObjectInputStream").contains(name)) {
        schema = readTextArg(args, 0);
        object = readTextArg(args, 1);
      } else if (Set.of("loadDDL", "compile").contains(name)) {
        schema = args.path(0).path("schemaName").asText(null);
        object = args.path(0).path("objectName").asText(null);
      }
      final String scope = session.worker.authorizationContext(session.sessionKey)[1];
      if (role.allowsObject(schema, object, scope)) return;
      if (Set.of("getObjectList", "getTables", "getExportableObjects", "getObjectsFast")
          .contains(name)) return;
    }
    // Any call no branch allows ends here with 403.
    throw new ForbiddenResponse();
  }

  /**
   * Null and missing nodes pass, and any non-text node, such as the number 5, is refused. Text is
   * refused if over 256 chars or if it has control characters, quotes, ';', a backslash or comment
   * markers.
   */
  private static void validateIdentifier(JsonNode value) {
    if (value.isNull() || value.isMissingNode()) return;
    final String text = value.asText();
    if (!value.isTextual()
        || text.length() > 256
        || text.codePoints().anyMatch(Character::isISOControl)
        || text.contains("'")
        || text.contains("\"")
        || text.contains(";")
        || text.contains("\\")
        || text.contains("--")
        || text.contains("/*")
        || text.contains("*/")) throw new ForbiddenResponse();
  }

  /**
   * Trims a listing to the objects the role allows. Results are unchanged when there is no role,
   * for roles that are neither object-scoped nor deny-all, and when data is null.
   */
  private static <T extends DbObject> Result<List<T>> filterObjects(
      RemoteSession session, AccessRole role, Result<List<T>> result) throws Exception {
    if (role == null
        || (!role.getKind().equals("OBJECT") && !role.isDenyAll())
        || result.getData() == null) return result;
    final String scope = session.worker.authorizationContext(session.sessionKey)[1];
    // A failed result is rebuilt with only its message.
    if (result.getCode() != 200) return ResultGenerator.genFailedResult(result.getMsg());
    return ResultGenerator.genOkResult(
        result.getData().stream()
            .filter(
                item ->
                    !role.isDenyAll()
                        && role.allowsObject(item.getSchemaName(), item.getObjectName(), scope))
            .toList());
  }

  /**
   * Keys are copied to an array first because disconnect removes entries while the loop runs.
   */
  synchronized void disconnectClient(String clientId) {
    for (var key : sessions.keySet().toArray(String[]::new))
      if (sessions.get(key).clientId.equals(clientId)) disconnect(clientId, key, true, null);
  }

  /**
   * A null clientId closes every client's sessions on that connection. Each call passes the
   * session's own client id so disconnect's ownership check passes.
   */
  synchronized void disconnectConnection(String connectionId, String clientId) {
    for (var key : sessions.keySet().toArray(String[]::new)) {
      var session = sessions.get(key);
      if (Objects.equals(connectionId, session.configId)
          && (clientId == null || clientId.equals(session.clientId)))
        disconnect(session.clientId, key, true, null);
    }
  }

  /**
   * Closes each session whose deadline has passed. Failed disconnects leave the session in place
   * to be retried on a later call.
   */
  synchronized void expireSessions() {
    final long now = System.currentTimeMillis();
    for (final var key : sessions.keySet().toArray(String[]::new)) {
      final var session = sessions.get(key);
      if (session.expiresAt <= now) disconnect(session.clientId, key, true, null);
    }
  }

  /**
   * Builds one summary per connection id, in TreeMap key order, with session count, distinct
   * clients, running statements and the workers' active database connections. It is not
   * synchronized, so counts can shift while it reads.
   */
  List<Map<String, Object>> getSessionSummaries() {
    final Map<String, List<RemoteSession>> byConnection = new TreeMap<>();
    sessions.values().forEach(
        session -> byConnection.computeIfAbsent(session.configId, key -> new ArrayList<>()).add(session));
    final List<Map<String, Object>> summaries = new ArrayList<>();
    byConnection.forEach(
        (connectionId, values) ->
            summaries.add(
                Map.of(
                    "connectionId",
                    connectionId,
                    "sessions",
                    values.size(),
                    "clients",
                    values.stream().map(session -> session.clientId).distinct().count(),
                    "running",
                    values.stream().mapToInt(session -> session.runningStatements.size()).sum(),
                    "databaseConnections",
                    values.stream()
                        .mapToInt(session -> session.worker.activeDatabaseConnections(session.sessionKey))
                        .sum())));
    return summaries;
  }

  /**
   * Closes every session. Sessions whose worker disconnect fails stay in the map.
   */
  @Override
  public synchronized void close() {
    for (var key : sessions.keySet().toArray(String[]::new))
      disconnect(sessions.get(key).clientId, key, true, null);
  }

  /**
   * All fields are final except closing, which is volatile so unlocked readers such as
   * requireSession see it once disconnect sets it.
   */
  private static final class RemoteSession {
    final String clientId;
    final String configId;
    final String sessionKey;
    final AbstractWorker worker;
    final long expiresAt;
    volatile boolean closing;
    /**
     * Maps execution id to its statement while execute, executeBatch or explain runs.
     */
    final Map<String, SqlWrapper> runningStatements = new ConcurrentHashMap<>();
    /**
     * Maps each upload's path string to its path. validateLobReferences accepts only files listed
     * here.
     */
    final Map<String, Path> uploadedFiles = new ConcurrentHashMap<>();

    RemoteSession(
        String clientId,
        String configId,
        String sessionKey,
        AbstractWorker worker,
        long expiresAt) {
      this.sessionKey = sessionKey;
      this.clientId = clientId;
      this.configId = configId;
      this.worker = worker;
      this.expiresAt = expiresAt;
    }
  }
}
