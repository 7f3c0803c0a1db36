/*
 * Stores and reads client registrations, access roles, invitation redemptions and an audit trail
 * in a relational database over JDBC. Each method opens its own connection through connect, runs
 * its statements and closes it, so calls share no state beyond the URL and password. Clients are
 * found by fingerprint, and roles keep their rule list as JSON text that DatabaseWire.JSON writes
 * and RuleListReference reads back. An audit entry is inserted first as STARTED, and its returned
 * id is then used to add the outcome, the elapsed time and the database identifier. queryAudits
 * builds a filtered, paged view that joins each entry to its client name.
 */
package com.evdero.web;

import com.evdero.common.utils.UUIDUtil;
import com.evdero.server.security.DatabaseWire;
import com.evdero.server.security.InvitationAccess;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Server-side relational access-control database using fixed server-owned schema names. */
final class SecurityStore {
    /**
     * JDBC URL handed unchanged to DriverManager on every connect call.
     */
    private final String url;
    private final String password;

    SecurityStore(String url, String password) {
        this.url = url;
        this.password = password;
    }

    /**
     * A new connection under the fixed user "sa" each time; callers close it through
     * try-with-resources.
     */
    private Connection connect() throws SQLException {
        return DriverManager.getConnection(url, "sa", password);
    }

    final List<ClientRecord> listClients() throws SQLException {
        try (var connection = connect();
                var stmt = connection.createStatement();
                var rs = stmt.executeQuery("select * from server_client order by client_id")) {
            var list = new ArrayList<ClientRecord>();
            while (rs.next()) list.add(readClient(rs));
            return list;
        }
    }

    /**
     * Maps one row to a record; by JDBC rules a SQL NULL in authorized_until or last_seen reads as
     * 0 and a NULL enabled reads as false.
     */
    private static ClientRecord readClient(ResultSet rs) throws SQLException {
        return new ClientRecord(
                rs.getString("client_id"),
                rs.getString("fingerprint"),
                rs.getString("name"),
                rs.getString("role_id"),
                rs.getLong("authorized_until"),
                rs.getString("allowed_ip"),
                rs.getString("allowed_mac"),
                rs.getBoolean("enabled"),
                rs.getLong("last_seen"));
    }

    /**
     * Returns the first row whose fingerprint matches, or null when none does.
     */
    final ClientRecord findClient(String fingerprint) throws SQLException {
        try (var connection = connect();
                var stmt = connection.prepareStatement("select * from server_client where fingerprint=?")) {
            stmt.setString(1, fingerprint);
            try (var rs = stmt.executeQuery()) { return rs.next() ? readClient(rs) : null; }
        }
    }

    /**
     * Both inserts run in one transaction: the invitation-use row and the new client either commit
     * together or, on any exception, are rolled back and the exception is rethrown.
     */
    final void redeemInvitation(String tokenHash, long expiresAt, ClientRecord client) throws Exception {
        try (var connection = connect()) {
            connection.setAutoCommit(false);
            try {
                try (var mark = connection.prepareStatement("insert into server_invitation_use(token_hash,expires_at,client_id) values(?,?,?)")) {
                    mark.setString(1, tokenHash);
                    mark.setLong(2, expiresAt);
                    mark.setString(3, client.clientId());
                    mark.executeUpdate();
                }
                try (var insert = connection.prepareStatement("""
                        insert into server_client(client_id,fingerprint,name,role_id,authorized_until,allowed_ip,allowed_mac)
                        values(?,?,?,?,?,?,?)
                        """)) {
                    insert.setString(1, client.clientId());
                    insert.setString(2, client.fingerprint());
                    insert.setString(3, client.name());
                    insert.setString(4, client.roleId());
                    insert.setLong(5, client.authorizedUntil());
                    insert.setString(6, client.allowedIp());
                    insert.setString(7, client.allowedMac());
                    insert.executeUpdate();
                }
                // Commit only after both inserts succeed; autocommit was turned off, so nothing is
                // visible before this.
                connection.commit();
            } catch (Exception exception) {
                connection.rollback();
                throw exception;
            }
        }
    }

    /**
     * True as soon as one invitation-use row carries this token hash.
     */
    final boolean isInvitationUsed(String tokenHash) throws SQLException {
        try (var connection = connect();
                var stmt = connection.prepareStatement("select 1 from server_invitation_use where token_hash=?")) {
            stmt.setString(1, tokenHash);
            try (var rs = stmt.executeQuery()) { return rs.next(); }
        }
    }

    /**
     * Stamps the current time together with the latest IP and MAC onto the client row found by
     * client id.
     */
    final void updateLastSeen(ClientRecord client, String ip, String mac) throws SQLException {
        try (var connection = connect();
                var stmt = connection.prepareStatement("update server_client set last_seen=?,last_ip=?,last_mac=? where client_id=?\n")) {
            stmt.setLong(1, System.currentTimeMillis());
            stmt.setString(2, ip);
            stmt.setString(3, mac);
            stmt.setString(4, client.clientId());
            stmt.executeUpdate();
        }
    }

    /**
     * Only "name" and "role_id" pass this check, so just those two column names are ever joined
     * into the SQL text; any other field throws before a connection opens. Returns true only when
     * exactly one enabled row changed, so an unknown or disabled fingerprint gives false.
     */
    final boolean updateClientField(String fingerprint, String field, String value) throws SQLException {
        if (!Set.of("name", "role_id").contains(field)) throw new IllegalArgumentException();
        try (var connection = connect();
                var stmt = connection.prepareStatement("update server_client set " + field + "=? where fingerprint=? and enabled=true")) {
            stmt.setString(1, value);
            stmt.setString(2, fingerprint);
            return stmt.executeUpdate() == 1;
        }
    }

    /**
     * The enabled=true condition makes this report only the transition: a first call on an active
     * client returns true, and a repeat returns false.
     */
    final boolean disableClient(String fingerprint) throws SQLException {
        try (var connection = connect();
                var stmt = connection.prepareStatement("update server_client set enabled=false where fingerprint=? and enabled=true")) {
            stmt.setString(1, fingerprint);
            return stmt.executeUpdate() == 1;
        }
    }

    /**
     * Throws IllegalArgumentException when no role has this id; the rules column is decoded from
     * JSON into a list of strings.
     */
    final AccessRole loadRole(String id) throws Exception {
        try (var connection = connect();
                var stmt = connection.prepareStatement("select * from server_role where id=?")) {
            stmt.setString(1, id);
            try (var rs = stmt.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("Unknown role");
                return new AccessRole(id, rs.getString("name"), rs.getString("strategy"),
                        rs.getString("list_mode"), DatabaseWire.JSON.readValue(rs.getString("rules"), new RuleListReference()));
            }
        }
    }

    /**
     * Ids are read and their connection closed first, and each role is then loaded through
     * loadRole on its own connection, in name-then-id order.
     */
    final List<AccessRole> listRoles() throws Exception {
        var ids = new ArrayList<String>();
        try (var connection = connect();
                var stmt = connection.createStatement();
                var rs = stmt.executeQuery("select id from server_role order by name,id")) {
            while (rs.next()) ids.add(rs.getString(1));
        }
        var roles = new ArrayList<AccessRole>();
        for (var id : ids) roles.add(loadRole(id));
        return roles;
    }

    /**
     * Merge keyed on id inserts a new role or replaces the row with the same id; kind is stored as
     * strategy and effect as list_mode, the columns loadRole reads back.
     */
    final void saveRole(AccessRole role) throws Exception {
        try (var connection = connect();
                var stmt = connection.prepareStatement("""
                        merge into server_role(id,name,strategy,list_mode,rules) key(id) values(?,?,?,?,?)
                        """)) {
            stmt.setString(1, role.getRoleId());
            stmt.setString(2, role.getName());
            stmt.setString(3, role.getKind());
            stmt.setString(4, role.getEffect());
            stmt.setString(5, DatabaseWire.JSON.writeValueAsString(role.getRules()));
            stmt.executeUpdate();
        }
    }

    /**
     * Creates a row with outcome STARTED and the current time, and returns its random id so that
     * updateAuditOutcome and updateAuditDb can amend the same row later.
     */
    final String insertAudit(ClientRecord client, String dbIdentifier, String sessionId, String operation,
            String execSql, String ipAddress, String clientIp, String macAddress) throws SQLException {
        var id = UUIDUtil.randomString();
        try (var connection = connect();
                var stmt = connection.prepareStatement("""
                        insert into server_security_audit(id,client_id,db_identifier,session_id,operation,exec_sql,exec_time,
                            outcome,ip_address,client_ip,mac_address,role_id) values(?,?,?,?,?,?,?,'STARTED',?,?,?,?)
                        """)) {
            stmt.setString(1, id);
            stmt.setString(2, client.clientId());
            stmt.setString(3, null);
            stmt.setString(4, sessionId);
            stmt.setString(5, operation);
            stmt.setString(6, execSql);
            stmt.setLong(7, System.currentTimeMillis());
            stmt.setString(8, ipAddress);
            // A blank or missing client IP is stored as SQL NULL rather than as an empty string.
            stmt.setString(9, clientIp == null || clientIp.isBlank() ? null : clientIp);
            stmt.setString(10, macAddress);
            stmt.setString(11, client.roleId());
            stmt.executeUpdate();
        }
        return id;
    }

    /**
     * Fills in the final outcome and duration on the row created by insertAudit.
     */
    final void updateAuditOutcome(String auditId, String outcome, long timeElapsed) throws SQLException {
        try (var connection = connect();
                var stmt = connection.prepareStatement("update server_security_audit set outcome=?,time_elapsed=? where id=?")) {
            stmt.setString(1, outcome);
            stmt.setLong(2, timeElapsed);
            stmt.setString(3, auditId);
            stmt.executeUpdate();
        }
    }

    final void updateAuditDb(String auditId, String dbIdentifier) throws SQLException {
        try (var connection = connect();
                var stmt = connection.prepareStatement("update server_security_audit set db_identifier=? where id=?")) {
            stmt.setString(1, dbIdentifier);
            stmt.setString(2, auditId);
            stmt.executeUpdate();
        }
    }

    /**
     * Checks every input before touching the database: page 1..100000, pageSize 1..200,
     * non-negative times with from not after to, and a stripped filter of at most 200 characters.
     */
    final Map<String, Object> queryAudits(int page, int pageSize, String clientFilter,
            Long from, Long to, boolean executeOnly) throws SQLException {
        if (page <= 0 || page > 100_000) throw new IllegalArgumentException("Invalid page");
        if (pageSize <= 0 || pageSize > 200) throw new IllegalArgumentException("Invalid page size");
        if ((from != null && from < 0) || (to != null && to < 0)
                || (from != null && to != null && from > to)) throw new IllegalArgumentException("Invalid time range");
        var filter = clientFilter == null ? "" : clientFilter.strip();
        if (filter.length() > 200) throw new IllegalArgumentException("Invalid client filter");

        // "1=1" lets every optional condition be appended with a leading " and".
        var where = new StringBuilder(" where 1=1");
        var params = new ArrayList<Object>();
        if (executeOnly) where.append(" and a.operation in ('execute','executeBatch','explain')");
        // Case-insensitive substring match on client name, client id or SQL; coalesce turns a NULL
        // name or SQL into '' so locate returns 0 instead of NULL. The lowered needle is bound
        // three times, once per placeholder.
        if (!filter.isEmpty()) {
            where.append(" and (locate(?, lower(coalesce(c.name,''))) > 0 or locate(?, lower(a.client_id)) > 0"
                    + " or locate(?, lower(coalesce(a.exec_sql,''))) > 0)");
            var needle = filter.toLowerCase(Locale.ROOT);
            params.add(needle); params.add(needle); params.add(needle);
        }
        if (from != null) { where.append(" and a.exec_time >= ?"); params.add(from); }
        if (to != null) { where.append(" and a.exec_time <= ?"); params.add(to); }
        // The count query and the data query share this FROM and WHERE text, so the total always
        // matches the filtered rows.
        var clause = "from server_security_audit a left join server_client c on c.client_id = a.client_id\n"
                + where;
        // pageSize is formatted straight into LIMIT because it is already checked to lie between 1
        // and 200; the offset stays a bound parameter.
        try (var connection = connect();
                var countStmt = connection.prepareStatement("select count(*) " + clause);
                var dataStmt = connection.prepareStatement("""
                        select a.id,a.client_id,c.name as client_name,a.db_identifier,a.operation,
                            substring(a.exec_sql,1,8192) as sql_preview,
                            a.exec_time,a.time_elapsed,a.outcome,a.ip_address,a.client_ip,a.mac_address,a.role_id
                        """ + clause + " order by a.exec_time desc,a.id desc limit %d offset ?".formatted(pageSize))) {
            bindParams(countStmt, params);
            long total;
            // count(*) always yields exactly one row, so a single next() call is enough.
            try (var rs = countStmt.executeQuery()) { rs.next(); total = rs.getLong(1); }
            bindParams(dataStmt, params);
            // Offset goes after all filter parameters: with a filter and from set, params holds
            // four values and the offset binds at index 5; page 3 with pageSize 50 gives (3-1)*50
            // = 100.
            dataStmt.setLong(params.size() + 1, (long) (page - 1) * pageSize);
            var rows = new ArrayList<Map<String, Object>>();
            try (var rs = dataStmt.executeQuery()) {
                while (rs.next()) {
                    // LinkedHashMap keeps the columns in the order listed here.
                    var row = new LinkedHashMap<String, Object>();
                    for (var column : List.of("id", "client_id", "client_name", "db_identifier", "operation",
                            "sql_preview", "outcome", "ip_address", "client_ip", "mac_address", "role_id"))
                        row.put(column, rs.getString(column));
                    row.put("exec_time", rs.getLong("exec_time"));
                    // A row not yet updated by updateAuditOutcome has a NULL time_elapsed, which
                    // getLong reports as 0.
                    row.put("time_elapsed", rs.getLong("time_elapsed"));
                    rows.add(row);
                }
            }
            return Map.of("total", total, "rows", rows);
        }
    }

    /**
     * JDBC parameter indexes start at 1, hence i + 1.
     */
    private static void bindParams(PreparedStatement stmt, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) stmt.setObject(i + 1, params.get(i));
    }

    record ClientRecord(String clientId, String fingerprint, String name, String roleId,
            long authorizedUntil, String allowedIp, String allowedMac, boolean enabled, long lastSeen) {
        final boolean isEnabled() {
            return enabled;
        }

        /**
         * Copies the allowed IP, allowed MAC, expiry and role id into an InvitationAccess.
         */
        final InvitationAccess toInvitationAccess() {
            return new InvitationAccess(allowedIp, allowedMac, authorizedUntil, roleId);
        }
    }
}
