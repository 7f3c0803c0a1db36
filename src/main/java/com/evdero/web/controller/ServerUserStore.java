package com.evdero.web.controller;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Administrator accounts of the standalone server, kept in the sys_user table of the server's
 * configuration database. Passwords are stored only as salted PBKDF2-SHA256 hashes.
 */
public final class ServerUserStore {
    public record User(long id, String username, String role) {
    }

    private static final String ADMIN = "ADMIN";
    private static final int ITERATIONS = 210_000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String url;
    private final String password;

    public ServerUserStore(String url, String password) {
        this.url = url;
        this.password = password;
    }

    /**
     * Each call opens and closes its own connection; nothing is kept between calls.
     */
    private Connection connect() throws SQLException {
        return DriverManager.getConnection(url, "sa", password);
    }

    /** True once the first administrator exists. */
    public boolean initialized() throws SQLException {
        try (var connection = connect();
                var stmt = connection.prepareStatement("select count(*) from sys_user");
                var rs = stmt.executeQuery()) {
            // count(*) always yields one row, so next() needs no check.
            rs.next();
            return rs.getLong(1) > 0;
        }
    }

    /**
     * Creates the first administrator. Only one call can ever succeed: the insert is conditional
     * on an empty table.
     *
     * @throws IllegalArgumentException for an unusable name or a password under 8 characters
     * @throws IllegalStateException when an administrator already exists
     */
    public void initializeAdmin(String username, char[] secret) throws Exception {
        // The name is checked here and the password inside hash(), both before any connection is
        // opened.
        validateUsername(username);
        String hash = hash(secret);
        try (var connection = connect();
                var stmt = connection.prepareStatement("""
                        insert into sys_user(username,password_hash,role,active,created_at)
                        select ?,?,?,true,? from dual where not exists (select 1 from sys_user)
                        """)) {
            stmt.setString(1, username);
            stmt.setString(2, hash);
            stmt.setString(3, ADMIN);
            stmt.setLong(4, System.currentTimeMillis());
            // Zero rows inserted means a user already existed. The check lives in the insert
            // itself, leaving no gap between checking and inserting.
            if (stmt.executeUpdate() != 1) {
                throw new IllegalStateException("Administrator already initialized");
            }
        }
    }

    /** Returns the active user whose password matches, or null. */
    public User authenticate(String username, char[] secret) throws Exception {
        try (var connection = connect();
                var stmt = connection.prepareStatement(
                        "select id,username,role,password_hash from sys_user where username=? and active=true")) {
            stmt.setString(1, username);
            try (ResultSet rs = stmt.executeQuery()) {
                // The query drops inactive users, so they take the same path as unknown names and
                // return null.
                if (!rs.next()) {
                    // The same hashing work is done for unknown names, so timing does not tell
                    // which names exist.
                    verify(secret, "pbkdf2-sha256$" + ITERATIONS + "$AAAAAAAAAAAAAAAAAAAAAA==$AAAA");
                    return null;
                }
                User user = new User(rs.getLong(1), rs.getString(2), rs.getString(3));
                return verify(secret, rs.getString(4)) ? user : null;
            }
        }
    }

    /**
     * Replaces the password after checking the current one.
     *
     * @return false when the current password is wrong
     * @throws IllegalArgumentException when the new password is too short
     */
    public boolean changePassword(long id, char[] current, char[] replacement) throws Exception {
        String stored;
        try (var connection = connect();
                var stmt = connection.prepareStatement("select password_hash from sys_user where id=? and active=true")) {
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) return false;
                stored = rs.getString(1);
            }
        }
        // PBKDF2 runs between the two connections, so neither one is held during the slow hashing.
        if (!verify(current, stored)) return false;
        // A too-short replacement throws only after the current password has matched; a wrong
        // current password returns false first.
        String hash = hash(replacement);
        try (var connection = connect();
                var stmt = connection.prepareStatement("update sys_user set password_hash=? where id=? and password_hash=?")) {
            stmt.setString(1, hash);
            stmt.setLong(2, id);
            // Matching on the old hash makes the update affect no row, and false be returned, if
            // another change landed after the read.
            stmt.setString(3, stored);
            return stmt.executeUpdate() == 1;
        }
    }

    /** True while the user exists, is active and holds the administrator role. */
    public boolean activeAdmin(long id) throws SQLException {
        try (var connection = connect();
                var stmt = connection.prepareStatement("select 1 from sys_user where id=? and active=true and role=?")) {
            stmt.setLong(1, id);
            stmt.setString(2, ADMIN);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static void validateUsername(String username) {
        // matches() must cover the whole string: 1 to 64 letters, digits or . _ @ -.
        if (username == null || !username.matches("[A-Za-z0-9._@-]{1,64}")) {
            throw new IllegalArgumentException("Invalid username");
        }
    }

    private static String hash(char[] secret) throws Exception {
        if (secret == null || secret.length < 8) {
            throw new IllegalArgumentException("Password must have at least 8 characters");
        }
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        // The stored form is "pbkdf2-sha256$210000$salt$key". The 16-byte salt encodes to 24
        // Base64 characters and the 32-byte key to 44.
        return "pbkdf2-sha256$" + ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(derive(secret, salt, ITERATIONS));
    }

    private static boolean verify(char[] secret, String stored) throws Exception {
        // A null value, a wrong part count or a wrong prefix gives false. Bad Base64 or a
        // non-numeric count still throws. The dollar sign is escaped because split takes a regex.
        String[] parts = stored == null ? new String[0] : stored.split("\\$");
        if (parts.length != 4 || !parts[0].equals("pbkdf2-sha256")) return false;
        byte[] expected = Base64.getDecoder().decode(parts[3]);
        // The iteration count comes from the stored value, so hashes made with another count still
        // verify.
        byte[] actual = derive(secret, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]));
        // The comparison time does not depend on where the first differing byte is.
        boolean equal = MessageDigest.isEqual(expected, actual);
        Arrays.fill(actual, (byte) 0);
        return equal;
    }

    private static byte[] derive(char[] secret, byte[] salt, int iterations) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(secret, salt, iterations, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            // PBEKeySpec keeps its own copy of the password; this wipes that copy even if key
            // generation throws. The caller's array is left unchanged.
            spec.clearPassword();
        }
    }
}
