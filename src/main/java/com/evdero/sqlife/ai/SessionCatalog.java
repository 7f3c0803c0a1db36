/*
 * Stores AI chat sessions for one database identifier in an embedded H2 file database under a
 * given root directory. Alongside each session it keeps SQL audit events, worker reports, a
 * summary text and MCP server on/off states. open builds the JDBC URL and creates the tables, and
 * after that each public method opens and closes its own connection. A session's event graph is
 * written twice: as a Java-serialized blob on the ai_session row and as one row per event in
 * ai_session_event. loadSession reads the event rows first and uses the blob only when there are
 * none. Every query, update and delete on ai_session also matches the catalog's db identifier,
 * while the child tables are matched only by session id.
 */
package com.evdero.sqlife.ai;

import com.evdero.ai.api.Message;
import com.evdero.ai.api.ToolCall;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class SessionCatalog {
    /**
     * Shared by encode, decode and the MCP state methods; ObjectMapper is safe to share across
     * threads once configured.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Used by both Java-deserialization paths: deserialize for state blobs and the fallback branch
     * in decode.
     */
    private static final ObjectInputFilter STATE_CLASSES =
            ObjectInputFilter.Config.createFilter("com.evdero.**;java.base/*;!*");
    /**
     * Fixed by open; each method passes it to DriverManager for a fresh connection.
     */
    private final String jdbcUrl;
    /**
     * Every ai_session row this catalog reads or writes must carry this value, so catalogs opened
     * with different identifiers on the same root see separate session lists.
     */
    private final String dbIdentifier;

    private SessionCatalog(String jdbcUrl, String dbIdentifier) {
        this.jdbcUrl = jdbcUrl;
        this.dbIdentifier = dbIdentifier;
    }

    /**
     * A null or blank identifier becomes "public", so open(root, "  ") and open(root, "public")
     * share one session list. The database path is root/ai-sessions, made absolute and normalized.
     */
    public static SessionCatalog open(Path root, String dbIdentifier) throws IOException {
        Objects.requireNonNull(root, "root");
        String target = dbIdentifier == null || dbIdentifier.isBlank() ? "public" : dbIdentifier;
        // Creates the root and any missing parents; does nothing when the directory already
        // exists.
        Files.createDirectories(root);
        String path = root.resolve("ai-sessions").toAbsolutePath().normalize().toString();
        SessionCatalog catalog = new SessionCatalog("jdbc:h2:file:" + path + ";AUTO_RECONNECT=TRUE", target);
        // Tables are created before the catalog is handed out, so no other method checks for them.
        catalog.ensureTable();
        return catalog;
    }

    /**
     * Newest first by updated_at; sessions with the same updated_at are ordered by id. Any method
     * that touches updated_at, such as rename or saveSummary, moves that session to the top.
     */
    public List<Entry> entries() throws IOException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(
                     "select id, title, db_identifier from ai_session where db_identifier = ? order by updated_at desc, id")) {
            statement.setString(1, dbIdentifier);
            try (ResultSet rs = statement.executeQuery()) {
                var result = new java.util.ArrayList<Entry>();
                while (rs.next()) {
                    // A null or blank stored title comes back as "New chat" through the Entry
                    // constructor.
                    result.add(new Entry(rs.getString(1), rs.getString(2), rs.getString(3)));
                }
                return List.copyOf(result);
            }
        } catch (SQLException e) {
            throw new IOException("Failed to list AI sessions", e);
        }
    }

    /**
     * Inserts the ai_session row with a first blob, then calls saveSession, which replaces the
     * blob and active_event_id and writes the event rows. The new Entry takes this catalog's
     * identifier.
     */
    public Entry create(String title, SessionDAG session) throws IOException {
        Entry entry = new Entry(UUID.randomUUID().toString(), title, dbIdentifier);
        Instant now = Instant.now();
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(
                     "insert into ai_session (id, title, db_identifier, active_event_id, state_blob, created_at, updated_at) "
                             + "values (?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, entry.id());
            statement.setString(2, entry.title());
            statement.setString(3, dbIdentifier);
            // This is the in-memory event id; saveSession overwrites it with the remapped id at
            // once.
            statement.setString(4, session.activeId());
            // serialize returns null when something in the graph is not Serializable;
            // setBytes(null) then stores SQL NULL.
            statement.setBytes(5, serialize(session));
            statement.setTimestamp(6, Timestamp.from(now));
            statement.setTimestamp(7, Timestamp.from(now));
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IOException("Failed to create AI session", e);
        }
        // Runs on a second connection after the insert above has already committed.
        saveSession(entry, session);
        return entry;
    }

    /**
     * Each save gives every event a new UUID and rewrites all event rows for the session. Parent
     * links and the active id pass through the same map, so the graph keeps its shape. Example:
     * root a and its child b, with b active, become x and y. Row y gets parent_id x and
     * active_event_id becomes y.
     */
    public void saveSession(Entry entry, SessionDAG session) throws IOException {
        // Reading from a snapshot keeps events, activeId and the blob consistent even if the live
        // graph is appended to during the save.
        SessionDAG snapshot = session.snapshot();
        List<SessionDAG.Event> events = snapshot.events();
        LinkedHashMap<String, String> idMap = new LinkedHashMap<>();
        for (SessionDAG.Event event : events) {
            idMap.put(event.id(), UUID.randomUUID().toString());
        }
        // A null active id looks up null and stays null, because event ids are never null.
        String activeId = idMap.get(snapshot.activeId());
        try (Connection connection = DriverManager.getConnection(jdbcUrl)) {
            // With auto-commit off, the row update, the delete and the re-insert commit together
            // at the commit below.
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(
                    "update ai_session set active_event_id = ?, state_blob = ?, updated_at = ? where id = ? and db_identifier = ?")) {
                statement.setString(1, activeId);
                // The blob keeps the original in-memory ids, while the event rows and
                // active_event_id use the remapped ids. deserialize uses the blob's own activeId
                // and never reads the column.
                statement.setBytes(2, serialize(snapshot));
                statement.setTimestamp(3, Timestamp.from(Instant.now()));
                statement.setString(4, entry.id());
                statement.setString(5, dbIdentifier);
                statement.executeUpdate();
            }
            // Delete-then-insert replaces the full event set, so an event removed from the graph,
            // for example by clear, leaves no row behind.
            try (PreparedStatement statement = connection.prepareStatement(
                    "delete from ai_session_event where session_id = ?")) {
                statement.setString(1, entry.id());
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "insert into ai_session_event (id, session_id, parent_id, message_role, message_content, tool_id, tool_calls_json, reasoning_content, token_count, created_at) "
                            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (SessionDAG.Event event : events) {
                    Message message = event.message();
                    statement.setString(1, idMap.get(event.id()));
                    statement.setString(2, entry.id());
                    // A root event has a null parentId, which maps to null, so parent_id stays
                    // NULL.
                    statement.setString(3, idMap.get(event.parentId()));
                    statement.setString(4, message.role().name());
                    statement.setString(5, message.content());
                    statement.setString(6, message.toolId());
                    // Only the tool call list goes into tool_calls_json; role, content, tool id
                    // and reasoning have their own columns.
                    statement.setString(7, encode(message));
                    statement.setString(8, message.reasoningContent());
                    statement.setInt(9, estimateTokens(message));
                    // The original creation time is kept so loadEvents, which sorts by created_at,
                    // restores the insertion order.
                    statement.setTimestamp(10, Timestamp.from(event.createdAt()));
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            connection.commit();
        } catch (SQLException e) {
            throw new IOException("Failed to save AI session", e);
        }
    }

    /**
     * A null map is stored as "{}". If no row matches the id and identifier, nothing changes and
     * no error is raised.
     */
    public void saveMcpServerStates(Entry entry, Map<String, Boolean> states) throws IOException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(
                     "update ai_session set mcp_server_states = ?, updated_at = ? where id = ? and db_identifier = ?")) {
            statement.setString(1, JSON.writeValueAsString(states == null ? Map.of() : states));
            statement.setTimestamp(2, Timestamp.from(Instant.now()));
            statement.setString(3, entry.id());
            statement.setString(4, dbIdentifier);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IOException("Failed to save AI MCP server states", e);
        }
    }

    /**
     * Returns an empty map when the row is missing, the column is NULL or the text is blank.
     */
    public Map<String, Boolean> loadMcpServerStates(Entry entry) throws IOException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(
                     "select mcp_server_states from ai_session where id = ? and db_identifier = ?")) {
            statement.setString(1, entry.id());
            statement.setString(2, dbIdentifier);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next() || rs.getString(1) == null || rs.getString(1).isBlank()) {
                    return Map.of();
                }
                // Map.copyOf gives an unmodifiable map and does not keep the insertion order the
                // LinkedHashMap had.
                return Map.copyOf(JSON.readValue(rs.getString(1), new TypeReference<LinkedHashMap<String, Boolean>>() {
                }));
            }
        } catch (SQLException e) {
            throw new IOException("Failed to load AI MCP server states", e);
        }
    }

    /**
     * Replaces the session's audit rows: it deletes them all, then inserts one row per event with
     * a fresh random id. Auto-commit stays on, so the delete and the batch commit separately.
     */
    public void saveAudit(Entry entry, SqlExecutionAuditLog audit) throws IOException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl)) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "delete from ai_sql_audit where session_id = ?")) {
                statement.setString(1, entry.id());
                statement.executeUpdate();
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "insert into ai_sql_audit (id, session_id, event_time, tool_name, sql_text, operation_type, approval_required, approved, dry_run, outcome) "
                            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (SqlExecutionAuditLog.Event event : audit.events()) {
                    statement.setString(1, UUID.randomUUID().toString());
                    statement.setString(2, entry.id());
                    statement.setTimestamp(3, Timestamp.from(event.timestamp()));
                    statement.setString(4, event.toolName());
                    statement.setString(5, event.sql());
                    // Written for queries on the table; loadAudit does not read this column back.
                    statement.setString(6, event.operationType().name());
                    statement.setBoolean(7, event.approvalRequired());
                    statement.setBoolean(8, event.approved());
                    statement.setBoolean(9, event.dryRun());
                    statement.setString(10, event.outcome().name());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        } catch (SQLException e) {
            throw new IOException("Failed to save AI SQL audit", e);
        }
    }

    /**
     * Rows come back by event_time; rows with the same time are ordered by their random id.
     */
    public SqlExecutionAuditLog loadAudit(Entry entry) throws IOException {
        SqlExecutionAuditLog audit = new SqlExecutionAuditLog();
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(
                     "select tool_name, sql_text, approval_required, approved, dry_run, outcome, event_time from ai_sql_audit where session_id = ? order by event_time, id")) {
            statement.setString(1, entry.id());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    String toolName = rs.getString(1);
                    String sql = rs.getString(2);
                    boolean approvalRequired = rs.getBoolean(3);
                    boolean approved = rs.getBoolean(4);
                    boolean dryRun = rs.getBoolean(5);
                    // Outcome text must match an enum constant, else valueOf throws
                    // IllegalArgumentException, which is not wrapped in IOException. The operation
                    // type is recomputed from the SQL text with SqlExecutionSafetyPolicy.classify.
                    SqlExecutionAuditLog.Outcome outcome = SqlExecutionAuditLog.Outcome.valueOf(rs.getString(6));
                    // Each event is rebuilt with its stored time, so the rebuilt log matches the
                    // one that was saved.
                    audit.restore(new SqlExecutionAuditLog.Event(rs.getTimestamp(7).toInstant(), toolName, sql,
                            SqlExecutionSafetyPolicy.classify(sql), approvalRequired, approved, dryRun, outcome));
                }
            }
            return audit;
        } catch (SQLException e) {
            throw new IOException("Failed to load AI SQL audit", e);
        }
    }

    /**
     * Only inserts, so rows from earlier calls for the same session stay and each call adds more.
     * created_at is the save time, not the time the report was produced.
     */
    public void saveWorkerReports(Entry entry, Collection<WorkerReport> reports) throws IOException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(
                     "insert into ai_worker_report (id, session_id, task_id, status, summary, facts, warnings, attempts, created_at) "
                             + "values (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (WorkerReport report : reports) {
                statement.setString(1, UUID.randomUUID().toString());
                statement.setString(2, entry.id());
                statement.setString(3, report.taskId());
                statement.setString(4, report.status().name());
                statement.setString(5, report.summary());
                // Facts are joined with newlines and split again by splitLines on load. For
                // example ["a", "b"] is stored as "a\nb", and an empty list is stored as "" and
                // loads as an empty list. A fact that itself contains a line break loads as
                // several facts.
                statement.setString(6, String.join("\n", report.facts()));
                statement.setString(7, String.join("\n", report.warnings()));
                statement.setInt(8, report.attempts());
                statement.setTimestamp(9, Timestamp.from(Instant.now()));
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new IOException("Failed to save AI worker reports", e);
        }
    }

    /**
     * Returns null when the session exists but has no saved summary.
     */
    public String loadSummary(Entry entry) throws IOException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(
                     "select summary from ai_session where id = ? and db_identifier = ?")) {
            statement.setString(1, entry.id());
            statement.setString(2, dbIdentifier);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    // Thrown inside the try but not caught by the SQLException handler, so it
                    // reaches the caller unchanged.
                    throw new IOException("Unknown AI session: " + entry.id());
                }
                return rs.getString(1);
            }
        } catch (SQLException e) {
            throw new IOException("Failed to load AI session summary", e);
        }
    }

    /**
     * Ordered by created_at, which saveWorkerReports sets to the save time of each row.
     */
    public List<WorkerReport> loadWorkerReports(Entry entry) throws IOException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(
                     "select task_id, status, summary, facts, warnings, attempts from ai_worker_report where session_id = ? order by created_at, id")) {
            statement.setString(1, entry.id());
            try (ResultSet rs = statement.executeQuery()) {
                var result = new java.util.ArrayList<WorkerReport>();
                while (rs.next()) {
                    result.add(new WorkerReport(
                            rs.getString(1),
                            WorkerReport.Status.valueOf(rs.getString(2)),
                            rs.getString(3),
                            splitLines(rs.getString(4)),
                            splitLines(rs.getString(5)),
                            rs.getInt(6)
                    ));
                }
                return List.copyOf(result);
            }
        } catch (SQLException e) {
            throw new IOException("Failed to load AI worker reports", e);
        }
    }

    /**
     * Only the sessionSummary part of the result is stored. summary_updated_at and updated_at get
     * the same instant.
     */
    public void saveSummary(Entry entry, SummaryResult result) throws IOException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(
                     "update ai_session set summary = ?, summary_updated_at = ?, updated_at = ? where id = ? and db_identifier = ?")) {
            Instant now = Instant.now();
            statement.setString(1, result.sessionSummary());
            statement.setTimestamp(2, Timestamp.from(now));
            statement.setTimestamp(3, Timestamp.from(now));
            statement.setString(4, entry.id());
            statement.setString(5, dbIdentifier);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IOException("Failed to save AI session summary", e);
        }
    }

    /**
     * The activeId from the column is paired with the event rows, since both use the remapped ids
     * written by saveSession. The blob is the fallback when the session has no event rows.
     */
    public SessionDAG loadSession(Entry entry) throws IOException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(
                     "select active_event_id, state_blob from ai_session where id = ? and db_identifier = ?")) {
            statement.setString(1, entry.id());
            statement.setString(2, dbIdentifier);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    throw new IOException("Unknown AI session: " + entry.id());
                }
                String activeId = rs.getString(1);
                byte[] blob = rs.getBytes(2);
                List<SessionDAG.Event> relationalEvents = loadEvents(connection, entry.id());
                if (!relationalEvents.isEmpty()) {
                    SessionDAG session = new SessionDAG();
                    // restoreEvents throws IllegalArgumentException if the stored active id is not
                    // among the loaded rows.
                    session.restoreEvents(relationalEvents, activeId);
                    return session;
                }
                // deserialize throws IOException when the blob is NULL, for example after
                // serialize returned null.
                return deserialize(blob);
            }
        } catch (SQLException e) {
            throw new IOException("Failed to load AI session", e);
        }
    }

    /**
     * The stored title is taken as given, even null or blank; the Entry constructor turns it into
     * "New chat" when entries reads it back. The passed Entry is not changed.
     */
    public void rename(Entry entry, String title) throws IOException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(
                     "update ai_session set title = ?, updated_at = ? where id = ? and db_identifier = ?")) {
            statement.setString(1, title);
            statement.setTimestamp(2, Timestamp.from(Instant.now()));
            statement.setString(3, entry.id());
            statement.setString(4, dbIdentifier);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IOException("Failed to rename AI session", e);
        }
    }

    /**
     * Child rows are removed before the session row, all in one transaction committed at the end.
     * The child deletes match only the session id, not the identifier.
     */
    public void delete(Entry entry) throws IOException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl)) {
            connection.setAutoCommit(false);
            try (PreparedStatement events = connection.prepareStatement("delete from ai_session_event where session_id = ?");
                 PreparedStatement audit = connection.prepareStatement("delete from ai_sql_audit where session_id = ?");
                 PreparedStatement workerReports = connection.prepareStatement("delete from ai_worker_report where session_id = ?");
                 PreparedStatement session = connection.prepareStatement("delete from ai_session where id = ? and db_identifier = ?")) {
                events.setString(1, entry.id());
                events.executeUpdate();
                audit.setString(1, entry.id());
                audit.executeUpdate();
                workerReports.setString(1, entry.id());
                workerReports.executeUpdate();
                session.setString(1, entry.id());
                session.setString(2, dbIdentifier);
                session.executeUpdate();
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IOException("Failed to delete AI session", e);
        }
    }

    /**
     * Every statement uses "if not exists", so running this on each open of an existing database
     * changes nothing.
     */
    private void ensureTable() throws IOException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             Statement statement = connection.createStatement()) {
            statement.execute(
                    "create table if not exists ai_session("
                            + "id varchar(36) primary key, "
                            + "title varchar(500), "
                            + "db_identifier varchar(200), "
                            + "active_event_id varchar(36), "
                            + "summary clob, "
                            + "summary_updated_at timestamp, "
                            + "mcp_server_states clob, "
                            + "state_blob blob, "
                            + "created_at timestamp not null, "
                            + "updated_at timestamp not null"
                            + ")");
            statement.execute(
                    "create table if not exists ai_session_event("
                            + "id varchar(36) primary key, "
                            + "session_id varchar(36) not null, "
                            + "parent_id varchar(36), "
                            + "message_role varchar(32) not null, "
                            + "message_content clob, "
                            + "tool_id varchar(200), "
                            + "tool_calls_json clob, "
                            + "reasoning_content clob, "
                            + "token_count int, "
                            + "created_at timestamp not null"
                            + ")");
            statement.execute(
                    "create table if not exists ai_sql_audit("
                            + "id varchar(36) primary key, "
                            + "session_id varchar(36), "
                            + "event_time timestamp not null, "
                            + "tool_name varchar(200) not null, "
                            + "sql_text clob not null, "
                            + "operation_type varchar(32) not null, "
                            + "approval_required boolean not null, "
                            + "approved boolean not null, "
                            + "dry_run boolean not null, "
                            + "outcome varchar(32) not null"
                            + ")");
            statement.execute(
                    "create table if not exists ai_worker_report("
                            + "id varchar(36) primary key, "
                            + "session_id varchar(36), "
                            + "task_id varchar(200) not null, "
                            + "status varchar(32) not null, "
                            + "summary clob not null, "
                            + "facts clob, "
                            + "warnings clob, "
                            + "attempts int not null, "
                            + "created_at timestamp not null"
                            + ")");
            // Adds mcp_server_states to an ai_session table that exists without it, because
            // "create table if not exists" leaves the columns of an existing table as they are.
            statement.execute("alter table ai_session add column if not exists mcp_server_states clob");
        } catch (SQLException e) {
            throw new IOException("Failed to initialize AI session storage", e);
        }
    }

    /**
     * Returns null instead of failing when some object reachable from the session does not
     * implement Serializable. Any other IOException propagates.
     */
    private static byte[] serialize(SessionDAG session) throws IOException {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(session);
            return bytes.toByteArray();
        } catch (NotSerializableException unsupported) {
            return null;
        }
    }

    /**
     * Uses the caller's open connection, so it runs inside loadSession's connection.
     */
    private static List<SessionDAG.Event> loadEvents(Connection connection, String sessionId) throws SQLException, IOException {
        try (PreparedStatement statement = connection.prepareStatement(
                "select id, parent_id, message_role, message_content, tool_id, tool_calls_json, reasoning_content, created_at from ai_session_event where session_id = ? order by created_at, id")) {
            statement.setString(1, sessionId);
            try (ResultSet rs = statement.executeQuery()) {
                var events = new java.util.ArrayList<SessionDAG.Event>();
                while (rs.next()) {
                    // decode takes its arguments in a different order from the columns:
                    // tool_calls_json, role, content, tool_id, reasoning_content.
                    Message message = decode(rs.getString(6), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(7));
                    events.add(new SessionDAG.Event(
                            rs.getString(1),
                            rs.getString(2),
                            message,
                            rs.getTimestamp(8).toInstant()
                    ));
                }
                return events;
            }
        }
    }

    /**
     * An empty tool call list is written as "[]", which decode reads back as an empty list.
     */
    private static String encode(Message message) throws IOException {
        return JSON.writeValueAsString(message.toolCalls());
    }

    /**
     * Blank or null JSON gives a message with no tool calls. JSON that parses gives the stored
     * tool calls. An IllegalArgumentException falls through to the final return, which builds the
     * message without tool calls.
     */
    private static Message decode(String toolCallsJson, String role, String content, String toolId, String reasoning) throws IOException {
        if (toolCallsJson == null || toolCallsJson.isBlank()) {
            return new Message(Message.Role.valueOf(role), content, toolId, List.of(), reasoning);
        }
        try {
            List<ToolCall> toolCalls = JSON.readValue(toolCallsJson, new TypeReference<>() {
            });
            return new Message(Message.Role.valueOf(role), content, toolId, toolCalls, reasoning);
        } catch (IllegalArgumentException ignored) {
        } catch (IOException ignored) {
            // Not JSON: try a Base64-encoded, Java-serialized Message instead.
            try (var in = objectInput(java.util.Base64.getDecoder().decode(toolCallsJson))) {
                Object value = in.readObject();
                // Only a Message is accepted, and it is returned whole, so its own role, content
                // and other fields replace the column values. A Base64 error, a filter rejection
                // or any other type falls through to the message without tool calls.
                if (value instanceof Message message) {
                    return message;
                }
            } catch (Exception ignoredLegacy) {
            }
            return new Message(Message.Role.valueOf(role), content, toolId, List.of(), reasoning);
        }
        return new Message(Message.Role.valueOf(role), content, toolId, List.of(), reasoning);
    }

    /**
     * The filter only admits com.evdero classes and java.base classes and rejects everything
     * else before it is instantiated.
     */
    private static ObjectInputStream objectInput(byte[] bytes) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new java.io.ByteArrayInputStream(bytes));
        // setObjectInputFilter must be called before any object is read from the stream, so the
        // filter is installed before the stream is returned.
        in.setObjectInputFilter(STATE_CLASSES);
        return in;
    }

    /**
     * About four characters per token, rounded up, never below 1. Example: 10 content characters
     * and no reasoning give (10 + 3) / 4 = 3. Empty content gives (0 + 3) / 4 = 0, which is raised
     * to 1.
     */
    private static int estimateTokens(Message message) {
        return Math.max(1, ((message.content() == null ? 0 : message.content().length())
                + (message.reasoningContent() == null ? 0 : message.reasoningContent().length()) + 3) / 4);
    }

    private static List<String> splitLines(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        // \R matches any line break, so "a\r\nb" gives [a, b]. String.split drops trailing empty
        // strings, so "a\n" gives [a].
        return List.of(value.split("\\R"));
    }

    /**
     * Throws IOException for a null blob or an object that is not a SessionDAG. A class rejected
     * by the filter raises InvalidClassException, an IOException that propagates unchanged.
     */
    private static SessionDAG deserialize(byte[] bytes) throws IOException {
        if (bytes == null) {
            throw new IOException("AI session has no state");
        }
        try (ObjectInputStream in = objectInput(bytes)) {
            Object value = in.readObject();
            if (value instanceof SessionDAG session) {
                return session;
            }
            throw new IOException("Invalid AI session state");
        } catch (ClassNotFoundException e) {
            throw new IOException("Unsupported AI session state", e);
        }
    }

    public record Entry(String id, String title, String dbIdentifier) implements Serializable {
        public Entry {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(dbIdentifier, "dbIdentifier");
            // A null or blank title becomes "New chat"; any other title is trimmed, so "  Orders
            // " becomes "Orders".
            title = title == null || title.isBlank() ? "New chat" : title.trim();
        }

        /**
         * An Entry converted to text shows only its normalized title, not the record form with id
         * and identifier.
         */
        @Override
        public String toString() {
            return title;
        }
    }
}
