/*
 * Stores the application's own records in an embedded H2 file: saved connection settings with
 * their cluster and SSH-tunnel rows, SQL history, export times, shared links, favorite schemas,
 * import mappings, frequent columns and issue snapshots, plus client grants and per-client schemas
 * in server mode. The constructor brings the schema up to the program's version. It backs up the
 * database file first, and if any step fails it restores that file and throws. Every later method
 * uses one connection field that getConnection reopens on demand. Connection passwords are
 * encrypted with JksTool when no H2 password was given, and otherwise with AES-GCM keyed from that
 * password.
 */
package com.evdero.web.controller;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.IssueTicket;
import com.evdero.common.dto.PageInfo;
import com.evdero.common.dto.SharedLink;
import com.evdero.common.dto.SqlHistory;
import com.evdero.common.dto.SshServer;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.FileUtils;
import com.evdero.common.utils.JsonUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.KvWorker;
import com.evdero.web.base.Memo;
import com.evdero.web.base.WebPluginRuntime;
import com.evdero.web.exception.InitStoreException;
import com.evdero.web.utils.DbUtil;
import com.evdero.web.utils.JksTool;
import com.evdero.web.utils.SqliteNativeSupport;
import com.evdero.web.utils.StringGenerator;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * Local persistence for connection definitions, history, export metadata, and AI
 * observability tables backed by an embedded H2 database.
 */
@Slf4j
public class CfgManager implements Memo, AutoCloseable {
    /**
     * Selects which startup extras run: SERVER also creates the user, grant and state tables and
     * runs the security script after migration. The H2 credential and the cipher for saved
     * passwords depend on whether a password was supplied, not on this value.
     */
    public enum Mode {
        /** Native desktop persistence using a generated H2 credential. */
        DESKTOP,
        /** HTTP backend persistence using a supplied H2 password. */
        SERVER
    }

    /**
     * Fixed at construction; read only by the startup finally block and by getMode.
     */
    private final Mode mode;
    /**
     * Embedded H2 URL built from the data directory with AUTO_RECONNECT; getConnection opens every
     * connection from it.
     */
    private final String url;
    private final Path dataDirectory;
    /**
     * Null selects the generated H2 credential and JksTool for connection passwords. Any other
     * value is both the H2 password for user sa and the seed of the AES key built in
     * connectionPasswordKey.
     */
    private final String databasePassword;
    /**
     * The single connection shared by all methods. getConnection replaces it whenever it is null
     * or closed; the constructor closes it before taking a backup, and close closes it.
     */
    private Connection conn;

    /**
     * Opens native desktop storage under the current user's home directory.
     *
     * @throws InitStoreException when the directory or database cannot be initialized
     */
    public CfgManager() throws InitStoreException {
        // Desktop storage lives in a dot-named folder under the user's home directory and passes
        // no password, so getConnection generates the credential.
        this(Path.of(System.getProperty("user.home"), ".sqlife"), null, Mode.DESKTOP);
    }
    /**
     * Opens HTTP-server storage with an explicitly supplied H2 password.
     *
     * @param dataPath storage directory
     * @param databasePassword H2 password
     * @throws InitStoreException when startup, migration, or table validation fails
     */
    public CfgManager(Path dataPath, String databasePassword) throws InitStoreException {
        // Always SERVER mode; a null password here would still fall back to the generated
        // credential in getConnection.
        this(dataPath, databasePassword, Mode.SERVER);
    }
    /**
     * Opens storage for the selected credential mode.
     *
     * @param dataPath storage directory
     * @param databasePassword desktop mode must pass null here to use JKS
     * @param mode native desktop or HTTP backend startup mode
     * @throws InitStoreException when startup, migration, or table validation fails
     */
    public CfgManager(Path dataPath, String databasePassword, Mode mode) throws InitStoreException {
        // Startup order: create the data and backup folders, open the database, make sure
        // EXPORT_HISTORY and VERSION exist and compare versions. It then backs up, records the new
        // version and rebuilds the tables. The finally block adds the server tables, or undoes the
        // backup on failure.
        this.mode = Objects.requireNonNull(mode);
        // Stored as an absolute path so the JDBC URL and the backup paths do not depend on the
        // working directory later.
        this.dataDirectory = dataPath.toAbsolutePath();
        this.databasePassword = databasePassword;
        File file = this.dataDirectory.toFile();
        // Failure flag shared between the try body and the finally block, which reads it to decide
        // whether to add server tables or to restore and throw.
        AtomicBoolean success = new AtomicBoolean(true);
        // A directory that cannot be created fails construction before any database file is
        // touched.
        if (!file.exists()) {
            boolean mkdirs = file.mkdirs();
            if (!mkdirs) {
                log.error("Failed to create directory, please check permission");
                throw new InitStoreException();
            }
        }
        // The backup folder must exist before the upgrade copies the database file into it.
        Path backupDirectory = this.dataDirectory.resolve("backup");
        if (!backupDirectory.toFile().exists()) {
            boolean backupMkdirs = backupDirectory.toFile().mkdirs();
            if (!backupMkdirs) {
                log.error("Failed to create directory, please check permission");
                throw new InitStoreException();
            }
        }
        // H2 appends .mv.db to this path, which is why the backup and restore code work with
        // h2db.mv.db.
        url = "jdbc:h2:%s;AUTO_RECONNECT=TRUE".formatted(this.dataDirectory.resolve("h2db"));
        // getConnection returns null on SQLException, and that becomes InitStoreException here.
        conn = getConnection();
        if (conn == null) {
            throw new InitStoreException();
        }
        // Set only after this run has copied the file. restoreBackup is called on failure only
        // when it is true, so a backup left by an earlier start is never copied back by this
        // constructor.
        boolean backupTaken = false;
        try {
            String serverVersion;
            // Reads the program version from server.version in the bundled server.properties; a
            // missing resource falls back to 1.0.0.
            String resourceVersion = FileUtils.readContextFile("server.properties");
            if (resourceVersion == null) {
                log.error("Failed to read server.properties");
                serverVersion = "1.0.0";
            } else {
                Properties properties = new Properties();
                properties.load(new StringReader(resourceVersion));
                serverVersion = properties.getProperty("server.version");
            }
            // 确保 EXPORT_HISTORY 表存在
            int historyTableCount = DbUtil.queryForInt(conn, """
                    select count(1) from information_schema.tables where table_name = 'EXPORT_HISTORY'
                    """);
            // EXPORT_HISTORY and VERSION are created outright when absent, before any version
            // comparison, because the version query below reads VERSION.
            if (historyTableCount == 0) {
                String sql = FileUtils.readContextFile("export_history.sql");
                boolean update = DbUtil.update(conn, sql);
                if (!update) {
                    log.error("Failed to create table EXPORT_HISTORY");
                    success.set(false);
                    // Returning from inside try still runs the finally block, which sees the false
                    // flag and throws InitStoreException.
                    return;
                }
            }
            // 确保 VERSION 表存在
            int versionTableCount = DbUtil.queryForInt(conn, """
                    select count(1) from information_schema.tables where table_name = 'VERSION'
                    """);
            if (versionTableCount == 0) {
                String sql = FileUtils.readContextFile("version.sql");
                boolean update = DbUtil.update(conn, sql);
                if (!update) {
                    log.error("Failed to create table VERSION");
                    success.set(false);
                    return;
                }
            }
            // Splits each stored version into numeric major, minor and patch and keeps the highest
            // by number, not by text. For rows 1.9.5 and 1.10.2 it returns 1.10.2, where a string
            // sort would pick 1.9.5.
            String version = DbUtil.queryForString(conn, """
                       select major || '.' || minor || '.' || patch as server_version
                       from (
                           select
                               cast(substring(server_version, 1, position('.' in server_version) - 1) as int) as major,
                               cast(substring(
                                   server_version,
                                   position('.' in server_version) + 1,
                                   position('.' in substring(server_version, position('.' in server_version) + 1)) - 1
                               ) as int) as minor,
                               cast(substring(
                                   server_version,
                                   position('.' in substring(server_version, position('.' in server_version) + 1)) + position('.' in server_version) + 1
                               ) as int) as patch
                           from version
                       )
                       order by major desc, minor desc, patch desc
                       limit 1;
                    """);
            // Same version means nothing to migrate, but the finally block still runs, so in
            // server mode the server tables are checked and the security script is applied.
            if (Objects.equals(serverVersion, version)) {
                return;
            }
            // The comparison above has already failed on null, and with 1.0.0 assumed neither the
            // downgrade nor the lower-patch test can stop it. An empty VERSION table therefore
            // always leads into the backup and table-building steps.
            if (version == null) {
                version = "1.0.0"; // 兼容干净的数据库无version版本情况
            }
            // Packs major and minor into one int for the downgrade test. 2.3.x gives 2*1000+3*10 =
            // 2030 and 2.4.x gives 2040, so program 2.4 against stored 2.3 passes. The patch
            // number is compared separately.
            int version1 = Integer.parseInt(version.split("\\.")[0]) * 1000
                    + Integer.parseInt(version.split("\\.")[1]) * 10;
            int version2 = Integer.parseInt(serverVersion.split("\\.")[0]) * 1000
                    + Integer.parseInt(serverVersion.split("\\.")[1]) * 10;
            // A program whose major.minor is older than the stored one refuses to start and throws;
            // no backup has been taken by this run yet, so nothing is restored.
            if (version2 < version1) {
                log.error("Downgrade is not supported");
                success.set(false);
                return;
            }
            // Patch numbers only matter when major and minor match. Stored 2.3.7 with program
            // 2.3.5 starts without migrating or writing a version row, while program 2.3.9 goes on
            // to upgrade.
            int dbC = Integer.parseInt(version.split("\\.")[2]);
            int serverC = Integer.parseInt(serverVersion.split("\\.")[2]);
            if (version2 == version1 && serverC < dbC) {
                log.info("Patch version is lower, but program still works");
                return;
            }
            // The connection is closed before copying so the backup is taken from a file H2 is not
            // holding open; getConnection reopens it afterwards.
            if (conn != null && !conn.isClosed()) {
                conn.close();
            }
            // 备份h2db.mv.db
            Path dbPath = this.dataDirectory.resolve("h2db.mv.db");
            Path backupPath = backupDirectory.resolve("h2db.mv.db");
            // Without an existing file no backup is taken, and a later failure leaves the database
            // as it is.
            if (dbPath.toFile().exists()) {
                Files.copy(dbPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
                backupTaken = true;
            }
            conn = getConnection();
            // The new version row is written before the tables are rebuilt. The backup predates
            // it, so if a rebuild fails the restore removes this row as well and the next start
            // attempts the upgrade again.
            String sql = "insert into VERSION (server_version) values ('%s')".formatted(serverVersion);
            boolean update = DbUtil.update(conn, sql);
            if (!update) {
                log.error("Failed to insert data into table VERSION");
                success.set(false);
                return;
            }
            // 升级需要的表
            success.set(upgradeTable("DB_CONFIG", "db_config.sql", conn, false) && success.get());
            success.set(upgradeTable("SQL_HISTORY", "sql_history.sql", conn, false) && success.get());
            success.set(upgradeTable("SHARED_HISTORY", "shared_history.sql", conn, false) && success.get());
            success.set(upgradeTable("FAV_SCHEMA", "fav_schema.sql", conn, false) && success.get());
            success.set(upgradeTable("IMPORT_MAPPING", "import_mapping.sql", conn, false) && success.get());
            success.set(upgradeTable("DB_CLUSTER", "db_cluster.sql", conn, false) && success.get());
            success.set(upgradeTable("FREQ_COLUMN", "freq_column.sql", conn, false) && success.get());
            success.set(upgradeTable("FREQ_COLUMN_V2", "freq_column_v2.sql", conn, false) && success.get());
            // Runs after FREQ_COLUMN_V2 has been rebuilt, so the table exists and can be filled
            // from FREQ_COLUMN when it is empty.
            success.set(migrateFreqColumnV2(conn) && success.get());
            success.set(upgradeTable("SSH_CONFIG", "ssh_config.sql", conn, false) && success.get());
            success.set(upgradeTable("AI_SESSION", "ai_session.sql", conn, false) && success.get());
            success.set(upgradeTable("AI_SESSION_EVENT", "ai_session_event.sql", conn, false) && success.get());
            success.set(upgradeTable("AI_SQL_AUDIT", "ai_sql_audit.sql", conn, false) && success.get());
            success.set(upgradeTable("AI_WORKER_REPORT", "ai_worker_report.sql", conn, false) && success.get());
            success.set(upgradeTable("ISSUE_TICKET", "issue_ticket.sql", conn, false) && success.get());
        } catch (Exception e) {
            // Any exception lands here, including a malformed version string that Integer.parseInt
            // rejects. It marks failure and leaves the rest to the finally block.
            log.error("Failed to connect to database", e);
            success.set(false);
            return;
        } finally {
            // Server-only tables are created from their scripts only when missing, looked up by
            // upper-case name because H2 stores unquoted names in upper case. server_security.sql
            // runs on every server start that reaches here with the flag still true.
            if (success.get() && mode == Mode.SERVER) {
                for (var table : List.of("sys_user", "connection_grant", "connection_state")) {
                    if (DbUtil.queryForInt(conn, "select count(*) from information_schema.tables "
                            + "where table_name=?", List.of(table.toUpperCase(Locale.ROOT))) == 0) {
                        success.set(DbUtil.update(conn, FileUtils.readContextFile(table + ".sql"))
                                && success.get());
                    }
                }
                success.set(DbUtil.update(conn, FileUtils.readContextFile("server_security.sql"))
                        && success.get());
            }
            if (!success.get()) {
                // Closes the connection, then restores the file backed up by this run; without
                // such a backup the database is left as it is.
                try {
                    if (conn != null && !conn.isClosed()) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    log.error("Failed to close database", e);
                }
                if (backupTaken) {
                    restoreBackup();
                }
                // Throwing here replaces any return taken in the try block, so every failure path
                // ends construction with InitStoreException.
                throw new InitStoreException();
            }
        }
    }

    /** @return the embedded JDBC URL opened by this manager */
    public String getDatabaseUrl() {
        return url;
    }

    /** @return the immutable storage mode selected at construction */
    public Mode getMode() {
        return mode;
    }

    /**
     * Opens, validates, and closes a backend storage location.
     *
     * @param dataPath storage directory
     * @param password H2 password
     * @return JDBC URL ready for repository construction
     * @throws Exception when startup or migration fails
     */
    public static String initializeDatabase(Path dataPath, String password) throws Exception {
        // Construction does all the migration work. try-with-resources then closes the shared
        // connection again, so only the URL is handed on.
        try (CfgManager storage = new CfgManager(dataPath, password)) {
            return storage.getDatabaseUrl();
        }
    }

    @Override
    public synchronized void close() throws SQLException {
        // After close, any later method call reopens the connection through getConnection, because
        // it checks isClosed.
        if (conn != null && !conn.isClosed()) {
            conn.close();
        }
    }

    /** Saves one issue ticket snapshot without regressing the user's read watermark. */
    public synchronized Result<Void> saveIssueTicket(IssueTicket ticket) {
        // The merge writes the new snapshot and state but keeps the larger of the incoming
        // seen_comment_id and the stored one, using 0 when no row exists. Stored 50 with incoming
        // 40 keeps 50; incoming 60 moves it to 60. The issue number is bound twice, as the key and
        // in the sub-select.
        String sql = """
                merge into ISSUE_TICKET (issue_number, state, snapshot, seen_comment_id)
                key (issue_number) values (?, ?, ?, greatest(?,
                    coalesce((select seen_comment_id from ISSUE_TICKET where issue_number = ?), 0)))
                """;
        String snapshot = JsonUtils.toString(ticket);
        // A snapshot that fails to serialize or a non-positive issue number is rejected before any
        // statement runs.
        if (snapshot == null || ticket.getNumber() <= 0) {
            return ResultGenerator.genFailedResult("Invalid issue ticket");
        }
        int result = DbUtil.executeUpdate(getConnection(), sql, Arrays.asList(
                ticket.getNumber(), ticket.getState(), snapshot, ticket.getSeenCommentId(), ticket.getNumber()));
        // Any negative count is treated as failure; zero or more affected rows counts as success.
        return result >= 0 ? ResultGenerator.genOkResult()
                : ResultGenerator.genFailedResult("Failed to save issue ticket");
    }

    /** Returns cached issue tickets newest first with their local read watermark. */
    public synchronized Result<List<IssueTicket>> getIssueTickets() {
        // Rows come back highest issue number first. The seen_comment_id column overrides the
        // value inside the stored snapshot, because markIssueTicketRead updates only the column. A
        // snapshot that no longer parses throws IllegalStateException from the row mapper.
        return ResultGenerator.genOkResult(DbUtil.queryForList(getConnection(),
                "select snapshot, seen_comment_id from ISSUE_TICKET order by issue_number desc", rs -> {
                    try {
                        IssueTicket ticket = JsonUtils.toObject(rs.getString(1), IssueTicket.class);
                        if (ticket == null) throw new IllegalStateException("Invalid cached issue ticket");
                        ticket.setSeenCommentId(rs.getLong(2));
                        return ticket;
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }));
    }

    /** Advances the locally stored issue comment read watermark. */
    public synchronized Result<Void> markIssueTicketRead(long issueNumber, long seenCommentId) {
        // greatest keeps the watermark from moving backwards: a stored 80 and a call with 70
        // leaves 80. An issue with no cached row updates nothing and still reports success.
        int result = DbUtil.executeUpdate(getConnection(), """
                update ISSUE_TICKET set seen_comment_id = greatest(seen_comment_id, ?)
                where issue_number = ?
                """, Arrays.asList(seenCommentId, issueNumber));
        return result >= 0 ? ResultGenerator.genOkResult()
                : ResultGenerator.genFailedResult("Failed to mark issue ticket read");
    }

    /**
     * 升级数据库表
     *
     * @param tableName  表名
     * @param scriptName 脚本名
     * @return 是否升级成功
     */
    private boolean upgradeTable(String tableName, String scriptName, Connection connection, boolean asyncInsert) {
        // When the table exists, it is renamed to name_BAK and its constraints are renamed. The
        // script then creates the new shape, the shared columns are copied across and the backup
        // table is dropped. When the table does not exist, the script simply creates it. Each
        // failing step logs and returns false, leaving earlier steps in place for the
        // constructor's backup restore.
        int tableCount = DbUtil.queryForInt(connection,
                "select count(1) from information_schema.tables where table_name = '%s'".formatted(tableName));
        if (tableCount > 0) {
            // 修改表名，创建新表，如果创建成功，往新的表中插入数据，如果插入数据成功，删除旧的表
            String currentTable = tableName + "_BAK";
            // Renaming first frees the original name for the script: a table named T becomes
            // T_BAK.
            boolean update = DbUtil.update(connection,
                    "alter table %s rename to %s".formatted(tableName, currentTable));
            if (!update) {
                log.error("Failed to rename table {}", tableName);
                return false;
            }
            try {
                // 重命名原表的约束，避免名字冲突
                String constraintQuery = """
                        select constraint_name from information_schema.table_constraints
                        where table_schema='PUBLIC' and table_name=?
                        """;
                // The old table's constraints get random BAK_ names so the script can create
                // constraints under the original names without clashing. Embedded double quotes
                // are doubled so each old name can be quoted as an identifier.
                List<String> list = DbUtil.queryForList(connection, constraintQuery, List.of(currentTable), rs -> {
                    try {
                        return rs.getString(1);
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                });
                for (String s : list) {
                    update = DbUtil.update(connection,
                            "alter table " + currentTable + " rename constraint \"" +
                                    s.replace("\"", "\"\"") + "\" to BAK_" + UUIDUtil.randomString());
                    if (!update) {
                        return false;
                    }
                }
            } catch (RuntimeException e) {
                // Mapper failures are rethrown as RuntimeException and end the upgrade of this
                // table with false.
                log.error("Failed to rename constraints on {}", currentTable, e);
                return false;
            }
            // The script must create the table under its original name; the column lookup below
            // relies on that.
            update = DbUtil.update(connection, FileUtils.readContextFile(scriptName));
            if (!update) {
                log.error("Failed to create table {}", tableName);
                return false;
            }
            // 获取相同的字段
            List<String> columnNames = DbUtil.queryForList(connection, """
                    select t.column_name from information_schema.columns t
                    where t.table_name = '%s'
                        and exists (select 1 from information_schema.columns s
                        where s.table_name = '%s' and s.column_name = t.column_name)
                    """.formatted(tableName, currentTable), rs -> {
                try {
                    return rs.getString("COLUMN_NAME");
                } catch (SQLException e) {
                    log.error("Failed to get column name", e);
                    return null;
                }
            });
            // 异步插入原始数据，失败记录
            if (asyncInsert) {
                // The background variant returns true before the copy has run and only logs its
                // failures; every call in this class passes false.
                CompletableFuture.runAsync(() -> {
                    boolean updateFlag = DbUtil.update(connection,
                            """
                                    insert into %s (%s)
                                    select %s from %s
                                    """.formatted(tableName, String.join(", ", columnNames),
                                    String.join(", ", columnNames), currentTable));
                    if (!updateFlag) {
                        log.error("Failed to restore data from table {}", currentTable);
                        return;
                    }
                    updateFlag = DbUtil.update(connection, "drop table %s cascade".formatted(currentTable));
                    if (!updateFlag) {
                        log.error("Failed to drop table {}", currentTable);
                    }
                }, ThreadPoolUtil.EXECUTOR).whenComplete((v, e) -> {
                    if (e != null) {
                        log.error("Restore table {} failed.", tableName);
                    }
                });
            } else {
                // Copies in one insert-select. The backup table is dropped only after the copy
                // succeeded, so a failed copy leaves the old rows in T_BAK.
                boolean inserted = DbUtil.update(connection,
                        """
                                insert into %s (%s)
                                select %s from %s
                                """.formatted(tableName, String.join(", ", columnNames),
                                String.join(", ", columnNames), currentTable));
                if (!inserted) {
                    log.error("Failed to restore data from table {}", currentTable);
                    return false;
                }
                // cascade also drops objects that depend on the backup table, so they do not block
                // the drop.
                inserted = DbUtil.update(connection, "drop table %s cascade".formatted(currentTable));
                if (!inserted) {
                    log.error("Failed to drop table {}", currentTable);
                    return false;
                }
            }
        } else {
            // A missing table is created from its script and no data is copied.
            boolean update = DbUtil.update(connection, FileUtils.readContextFile(scriptName));
            if (!update) {
                log.error("Failed to create table {}", tableName);
                return false;
            }
        }
        return true;
    }

    /**
     * Copies old frequent-column data into FREQ_COLUMN_V2 only when it is empty. Returns false if
     * V2 is missing, and true without work when V2 already has rows or FREQ_COLUMN is absent.
     */
    private boolean migrateFreqColumnV2(Connection connection) {
        int legacyTable = DbUtil.queryForInt(connection,
                "select count(1) from information_schema.tables where table_name = 'FREQ_COLUMN_V2'");
        if (legacyTable == 0) {
            return false;
        }
        int rows = DbUtil.queryForInt(connection, "select count(1) from FREQ_COLUMN_V2");
        if (rows > 0) {
            return true;
        }
        int oldTable = DbUtil.queryForInt(connection,
                "select count(1) from information_schema.tables where table_name = 'FREQ_COLUMN'");
        if (oldTable == 0) {
            return true;
        }
        // Merges duplicate table and column pairs: two FREQ_COLUMN rows for ORDERS.ID with weights
        // 3 and 4 become one row with weight 7 and the later of the two times.
        boolean update = DbUtil.update(connection, """
                insert into FREQ_COLUMN_V2 (TABLE_NAME, COLUMN_NAME, WEIGHT, LAST_TIME)
                select TABLE_NAME, COLUMN_NAME, cast(sum(WEIGHT) as int), max(LAST_TIME)
                from FREQ_COLUMN
                group by TABLE_NAME, COLUMN_NAME
                """);
        if (!update) {
            log.error("Failed to migrate data to FREQ_COLUMN_V2");
            return false;
        }
        return true;
    }

    // 复用已打开的连接，不存在或已关闭时重新打开
    private Connection getConnection() {
        try {
            // Opens only when the field is null or closed, so all callers share one connection and
            // one auto-commit setting. A caller that switches auto-commit off affects every other
            // method until it switches it back.
            if (conn == null || conn.isClosed()) {
                // Without a supplied password the credential comes from StringGenerator.genHash
                // each time a connection is opened.
                String password = databasePassword == null ? new StringGenerator().genHash() : databasePassword;
                conn = DriverManager.getConnection(url, "sa", password);
                // Every new connection starts in auto-commit; restoreAllCfg and saveFreqColumn
                // turn it off for their work and restore it in their finally blocks.
                conn.setAutoCommit(true);
            } else {
                return conn;
            }
            return conn;
        } catch (SQLException e) {
            log.error("Failed to connect to database", e);
            // Returns null instead of throwing. The constructor turns that into
            // InitStoreException, while most other methods only assert, and assertions are off
            // unless the JVM enables them.
            return null;
        }
    }

    /**
     * Copies backup/h2db.mv.db over the live file; errors are only logged. The constructor closes
     * the connection before calling it, so the live file is not held open during the copy.
     */
    public void restoreBackup() {
        Path dbPath = dataDirectory.resolve("h2db.mv.db");
        Path backupPath = dataDirectory.resolve("backup/h2db.mv.db");
        try {
            if (backupPath.toFile().exists()) {
                Files.copy(backupPath, dbPath, StandardCopyOption.REPLACE_EXISTING);
            } else {
                backupPath.toFile().deleteOnExit();
            }
        } catch (Exception e) {
            log.error("Failed to restore backup", e);
        }
    }

    public synchronized Result<String> saveDbCfg(DbCfg cfg) {
        Connection connection = getConnection();
        assert connection != null;
        // A null SID is stored as empty text, and the cfg object is updated too, so the caller
        // sees the same value.
        String sid = Objects.requireNonNullElse(cfg.getDbSid(), "");
        cfg.setDbSid(sid);
        // Duplicate-name check. With no id, every row of that name counts; with an id, the row
        // being edited is excluded. Renaming a connection to its own name passes, but taking
        // another connection's name fails.
        String sql = """
                select count(1) from DB_CONFIG where DB_NAME = ? and (? is null or id != ?)
                """;
        int count;
        try {
            count = DbUtil.queryForInt(connection, sql, Arrays.asList(cfg.getDbName(), cfg.getId(), cfg.getId()));
        } catch (RuntimeException e) {
            log.error("Failed to check database configuration", e);
            return ResultGenerator.genFailedResult(tr("SaveDbCfgError"));
        }
        if (count > 0) {
            log.error("Database configuration already exists");
            return ResultGenerator.genFailedResult(tr("DbCfgExists"));
        }
        // 序列化额外参数
        String json = serializeDbOptions(cfg);
        // An empty id also counts as new and gets a fresh id. The id must be set before
        // encryption, because encryptConnectionPassword binds it into the ciphertext.
        boolean create = cfg.getId() == null || cfg.getId().isEmpty();
        if (create) {
            cfg.setId(UUIDUtil.randomString());
        }
        String databaseCredential = null;
        // A blank or missing password leaves databaseCredential null, so an update clears any
        // stored password. When encryption throws in server mode, the save is refused with
        // SaveDbCfgError.
        if (cfg.getDbPwd() != null && !cfg.getDbPwd().isBlank()) {
            try {
                databaseCredential = encryptConnectionPassword(cfg.getId(), cfg.getDbPwd());
            } catch (Exception e) {
                log.error("Failed to encrypt password", e);
                if (databasePassword != null) {
                    return ResultGenerator.genFailedResult(tr("SaveDbCfgError"));
                }
                databaseCredential = cfg.getDbPwd();
            }
        }
        int i;
        // The update branch leaves DB_CATALOG untouched; catalog changes go through
        // updateDbCatalog and updateCatalogName.
        if (create) {
            i = DbUtil.executeUpdate(connection, """
                            insert into DB_CONFIG (ID, DB_NAME, DB_CATALOG,
                                DB_TYPE, DB_HOST, DB_PORT,
                                DB_SID, DB_USER, DB_PWD, DB_SAVE_PWD, DB_KEEP_ALIVE, DB_OPT)
                            values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                            """,
                    Arrays.asList(cfg.getId(), cfg.getDbName(), cfg.getDbCatalog(),
                            cfg.getDbType(), cfg.getDbHost(), cfg.getDbPort(), sid,
                            cfg.getDbUser(), databaseCredential, cfg.getDbSavePwd(), cfg.getDbKeepAlive(), json));
        } else {
            i = DbUtil.executeUpdate(connection, """
                            update DB_CONFIG set DB_NAME = ?, DB_HOST = ?, DB_PORT = ?, DB_SID = ?, DB_TYPE = ?,
                                                 DB_USER = ?, DB_PWD = ?, DB_SAVE_PWD = ?, DB_KEEP_ALIVE = ?,
                                                 DB_OPT = ?
                            where ID = ?
                            """,
                    Arrays.asList(cfg.getDbName(), cfg.getDbHost(), cfg.getDbPort(), sid,
                            cfg.getDbType(),
                            cfg.getDbUser(), databaseCredential, cfg.getDbSavePwd(), cfg.getDbKeepAlive(), json, cfg.getId()));
        }
        // Only -1 is treated as failure; an update that matched no row still reports success with
        // the id.
        if (i == -1) {
            log.error("Failed to save database configuration");
            return ResultGenerator.genFailedResult(tr("SaveDbCfgError"));
        }
        // 保存集群关联信息
        saveClusterBrokers(connection, cfg);
        // The tunnel is stored under the same config id; saveSshConfig deletes the tunnel row when
        // the settings are null or disabled.
        saveSshConfig(cfg.getId(), cfg.getSshConfig());
        log.info("Create {} database configuration", i);
        return ResultGenerator.genOkResult(cfg.getId());
    }

    /**
     * raw=true returns DB_PWD exactly as stored, without decrypting.
     */
    public synchronized Result<List<DbCfg>> getAllDbCfg(boolean raw) {
        return readDbCfg(raw, null);
    }

    /**
     * Shared by getAllDbCfg and getDbCfg, with a null id reading every row. Each row triggers two
     * more queries on the same connection, for cluster brokers and for the SSH tunnel.
     */
    private Result<List<DbCfg>> readDbCfg(boolean raw, String id) {
        Connection connection = getConnection();
        assert connection != null;
        List<DbCfg> dbCfgs = DbUtil.queryForList(connection,
                "select * from DB_CONFIG" + (id == null ? "" : " where id=?"),
                id == null ? List.of() : List.of(id), rs -> {
                    DbCfg dbCfg = new DbCfg();
                    try {
                        dbCfg.setId(rs.getString("ID"));
                        dbCfg.setDbName(rs.getString("DB_NAME"));
                        dbCfg.setDbCatalog(rs.getString("DB_CATALOG"));
                        dbCfg.setDbHost(rs.getString("DB_HOST"));
                        dbCfg.setDbPort(rs.getInt("DB_PORT"));
                        dbCfg.setDbSid(rs.getString("DB_SID"));
                        String type = rs.getString("DB_TYPE");
                        // Rows saved with type sftp are reported as ssh.
                        dbCfg.setDbType("sftp".equalsIgnoreCase(type) ? "ssh" : type);
                        dbCfg.setDbUser(rs.getString("DB_USER"));
                        dbCfg.setLastSchema(rs.getString("LAST_SCHEMA"));
                        String secret = rs.getString("DB_PWD");
                        // In server mode, a password that cannot be decrypted, such as one saved
                        // under another id or another H2 password, fails the whole read with
                        // IllegalStateException. Desktop mode returns the stored text instead.
                        if (raw) {
                            dbCfg.setDbPwd(secret);
                        } else if (secret != null && !secret.isBlank()) {
                            try {
                                dbCfg.setDbPwd(decryptConnectionPassword(dbCfg.getId(), secret));
                            } catch (Exception e) {
                                log.error("Failed to decrypt password", e);
                                if (databasePassword != null) {
                                    throw new IllegalStateException("Invalid stored credential", e);
                                }
                                dbCfg.setDbPwd(secret);
                            }
                        }
                        dbCfg.setDbSavePwd(rs.getString("DB_SAVE_PWD"));
                        dbCfg.setDbKeepAlive(rs.getInt("DB_KEEP_ALIVE"));
                        // restoreDbOptions throws IllegalArgumentException on unreadable option
                        // JSON, and it is not caught here.
                        String dbOpt = rs.getString("DB_OPT");
                        if (dbOpt != null) {
                            restoreDbOptions(dbCfg, dbOpt);
                        }
                        String cfgId = rs.getString("ID");
                        // 额外加载集群关联信息
                        loadClusterBrokers(connection, dbCfg, cfgId);
                        dbCfg.setSshConfig(getSshConfig(cfgId));
                    } catch (SQLException e) {
                        // A column read error is logged and the partly filled object is still
                        // returned.
                        log.error("Failed to get database configuration", e);
                    }
                    return dbCfg;
                });
        return ResultGenerator.genOkResult(dbCfgs);
    }

    public synchronized Result<Void> deleteDbCfg(String id) {
        Connection connection = getConnection();
        assert connection != null;
        // 先删除集群关联
        DbUtil.executeUpdate(connection, "delete from DB_CLUSTER where DB_CFG_ID = ?",
                List.of(id));
        // Only the DB_CONFIG delete decides the result; deleting an unknown id reports success.
        int i = DbUtil.executeUpdate(connection, "delete from DB_CONFIG where ID = ?", List.of(id));
        if (i == -1) {
            log.error("Failed to delete database configuration");
            return ResultGenerator.genFailedResult(tr("DeleteDbCfgError"));
        }
        log.info("Delete {} database configuration", i);
        return ResultGenerator.genOkResult();
    }

    /**
     * Output format is gcm:v1: followed by Base64 of the 12-byte random IV and the ciphertext with
     * its 128-bit tag. The connection id is added as associated data, so the value only decrypts
     * under the same id. Desktop mode defers to JksTool instead.
     */
    private String encryptConnectionPassword(String connectionId, String password) throws Exception {
        if (databasePassword == null) {
            return JksTool.encrypt(password);
        }
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, connectionPasswordKey(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(connectionId.getBytes(StandardCharsets.US_ASCII));
        byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        return "gcm:v1:" + Base64.getEncoder()
                .encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    private String decryptConnectionPassword(String connectionId, String value) throws Exception {
        if (databasePassword == null) return JksTool.decrypt(value);
        if (!value.startsWith("gcm:v1:")) throw new IllegalStateException("Invalid stored credential");
        // substring(7) drops the seven-character gcm:v1: prefix. The first 12 decoded bytes are
        // the IV and the rest is ciphertext plus tag. A wrong key, a wrong id or an altered value
        // makes doFinal throw.
        byte[] blob = Base64.getDecoder().decode(value.substring(7));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, connectionPasswordKey(),
                new GCMParameterSpec(128, Arrays.copyOf(blob, 12)));
        cipher.updateAAD(connectionId.getBytes(StandardCharsets.US_ASCII));
        return new String(cipher.doFinal(
                Arrays.copyOfRange(blob, 12, blob.length)), StandardCharsets.UTF_8);
    }

    /**
     * Hashes a fixed prefix plus the H2 password with SHA-256, giving a 32-byte AES key. Changing
     * the H2 password therefore makes earlier saved connection passwords undecryptable.
     */
    private SecretKeySpec connectionPasswordKey() throws Exception {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(
                ("sqlife-server-connections:" + databasePassword)
                        .getBytes(StandardCharsets.UTF_8)), "AES");
    }

    /**
     * A null id returns null without a query; an unknown id also yields null.
     */
    public synchronized DbCfg getDbCfg(String id) {
        if (id == null) {
            return null;
        }
        return readDbCfg(false, id).getData().stream().findFirst().orElse(null);
    }

    /**
     * Scans the configs raw, so nothing is decrypted during the scan, and checks each one's grant
     * list for the client. Only the matching configs are read again through getDbCfg, which
     * decrypts them. Calling other synchronized methods from here works because Java monitors are
     * reentrant.
     */
    public synchronized List<DbCfg> getGrantedDbCfg(String clientId) throws SQLException {
        List<DbCfg> result = new ArrayList<>();
        for (var connection : getAllDbCfg(true).getData()) {
            if (getConnectionGrants(connection.getId()).contains(clientId))
                result.add(getDbCfg(connection.getId()));
        }
        return result;
    }

    public synchronized List<String> getConnectionGrants(String connectionId) throws SQLException {
        return DbUtil.queryForList(getConnection(), "select client_id from connection_grant "
                + "where connection_id=?", List.of(connectionId), rs -> {
            try {
                return rs.getString(1);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Replaces the whole set: it deletes every grant of the connection, then inserts one row per
     * client id, so an empty set leaves no grants. Each statement commits on its own under
     * auto-commit.
     */
    public synchronized void saveConnectionGrants(String connectionId, Set<String> clientIds)
            throws SQLException {
        var connection = getConnection();
        if (DbUtil.executeUpdate(connection, "delete from connection_grant "
                + "where connection_id=?", List.of(connectionId)) == -1) {
            throw new SQLException("Failed to remove connection grants");
        }
        for (String client : clientIds) {
            if (DbUtil.executeUpdate(connection, "insert into connection_grant"
                            + "(connection_id,client_id) values (?,?)",
                    List.of(connectionId, client)) == -1) {
                throw new SQLException("Failed to save connection grant");
            }
        }
    }

    /**
     * Per-client counterpart of saveLastSchema(String, String), read from connection_state rather
     * than DB_CONFIG.
     */
    public synchronized String getLastSchema(String dbIdentifier, String clientId) throws SQLException {
        return DbUtil.queryForString(getConnection(), "select last_schema from connection_state "
                + "where db_identifier=? and client_id=?", List.of(dbIdentifier, clientId));
    }

    public synchronized void saveLastSchema(String dbIdentifier, String clientId, String schema)
            throws SQLException {
        // The merge is keyed on identifier and client id, so there is at most one row per pair and
        // a repeat save updates it.
        int updated = DbUtil.executeUpdate(getConnection(), """
                merge into connection_state(db_identifier,client_id,last_schema)
                key(db_identifier,client_id) values (?,?,?)
                """, Arrays.asList(dbIdentifier, clientId, schema));
        if (updated == -1) throw new SQLException("Failed to save last schema");
    }

    /**
     * Acts only when ext holds a non-empty clusterBrokers list; otherwise the existing DB_CLUSTER
     * rows stay as they are. When it does act, the old rows are deleted first, so the list
     * replaces the stored brokers.
     */
    private void saveClusterBrokers(Connection connection, DbCfg dbCfg) {
        Map<String, Object> ext = dbCfg.getExt();
        if (ext == null || ext.isEmpty() || !ext.containsKey("clusterBrokers")) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> clusterBrokers = (List<Map<String, Object>>) ext.get("clusterBrokers");
        if (clusterBrokers == null || clusterBrokers.isEmpty()) {
            return;
        }
        // 先删除旧的
        DbUtil.executeUpdate(connection, "delete from DB_CLUSTER where DB_CFG_ID = ?",
                List.of(dbCfg.getId()));
        int order = 0;
        for (Map<String, Object> broker : clusterBrokers) {
            if (broker == null) continue;
            String host = broker.containsKey("host") ? Objects.toString(broker.get("host"), "") : "";
            int port = broker.get("port") instanceof Number n ? n.intValue() : 0;
            // Entries with a blank or missing host, or a port that is not a positive number, are
            // skipped, and order counts only kept entries. The list [{a,1},{blank,2},{b,3}] stores
            // a with SORT_ORDER 0 and b with 1.
            if (host.isBlank() || port <= 0) continue;
            String clusterId = UUIDUtil.randomString();
            DbUtil.executeUpdate(connection, """
                            insert into DB_CLUSTER (ID, DB_CFG_ID, CLUSTER_HOST, CLUSTER_PORT, SORT_ORDER)
                            values (?, ?, ?, ?, ?)
                            """,
                    Arrays.asList(clusterId, dbCfg.getId(), host, port, order++));
        }
    }

    /**
     * Copies the options so the caller's map is not changed, and removes any stored transport
     * entry. The entry is added back only when a jump-server profile id is set. getDbOpt() must be
     * non-null for the copy.
     */
    static String serializeDbOptions(DbCfg cfg) {
        Map<String, Map<String, Object>> options = new HashMap<>(cfg.getDbOpt());
        options.remove("SQLifeTransport");
        if (cfg.getJumpServer() != null && cfg.getJumpServer().getProfileId() != null) {
            options.put("SQLifeTransport", Map.of("profileId", cfg.getJumpServer().getProfileId()));
        }
        return JsonUtils.toString(options);
    }

    static void restoreDbOptions(DbCfg cfg, String stored) {
        // Accepts both plain JSON and JSON that was stored again as a JSON string; a value
        // starting with a quote is first decoded to its inner text.
        String json = stored.stripLeading().startsWith("\"")
                ? JsonUtils.toObject(stored, String.class) : stored;
        Map<String, Map<String, Object>> options = JsonUtils.toObject(json,
                new TypeReference<Map<String, Map<String, Object>>>() {
                });
        if (options == null) throw new IllegalArgumentException("Invalid saved connection options");
        options = new HashMap<>(options);
        // The transport entry is taken out before setDbOpt, so testDbCfg never passes it as a
        // driver property. A jump server is rebuilt only when its profileId is a String.
        Map<String, Object> transport = options.remove("SQLifeTransport");
        cfg.setDbOpt(options);
        if (transport != null && transport.get("profileId") instanceof String profileId) {
            DbCfg.JumpServer jumpServer = new DbCfg.JumpServer();
            jumpServer.setProfileId(profileId);
            cfg.setJumpServer(jumpServer);
        }
    }

    /**
     * Adds brokers to ext, in SORT_ORDER, only when rows exist. ext is copied first, so getExt()
     * must be non-null.
     */
    private void loadClusterBrokers(Connection connection, DbCfg dbCfg, String dbCfgId) {
        if (dbCfgId == null) {
            return;
        }
        List<Map<String, Object>> clusterBrokers = DbUtil.queryForList(connection, """
                        select CLUSTER_HOST, CLUSTER_PORT from DB_CLUSTER
                        where DB_CFG_ID = ? order by SORT_ORDER
                        """, List.of(dbCfgId),
                rs -> {
                    try {
                        Map<String, Object> broker = new HashMap<>();
                        broker.put("host", rs.getString("CLUSTER_HOST"));
                        broker.put("port", rs.getInt("CLUSTER_PORT"));
                        return broker;
                    } catch (SQLException e) {
                        log.error("Failed to load cluster broker", e);
                        return null;
                    }
                });
        if (clusterBrokers == null || clusterBrokers.isEmpty()) {
            return;
        }
        Map<String, Object> ext = new HashMap<>(dbCfg.getExt());
        ext.put("clusterBrokers", clusterBrokers);
        dbCfg.setExt(ext);
    }

    /**
     * JDBC types open a real connection with the flattened options and close it again. Other types
     * go to a plugin worker that connects and disconnects. SQLException and LinkageError come back
     * as a failed Result carrying the message rather than being thrown.
     */
    public Result<Void> testDbCfg(DbCfg dbCfg) {
        // 测试连接时，临时禁用SOCKS代理
        String socksProxyHost = System.getProperty("socksProxyHost");
        String socksProxyPort = System.getProperty("socksProxyPort");
        try {
            // The SOCKS settings are JVM-wide system properties. They are cleared for the attempt
            // and put back in the finally block, but only if they were set before.
            System.clearProperty("socksProxyHost");
            System.clearProperty("socksProxyPort");
            Properties dbProperties = new Properties();
            // This local conn shadows the field, so closing it below never touches the manager's
            // own connection.
            Connection conn;
            switch (dbCfg.getDbType()) {
                case "01": {
                    dbProperties.setProperty("user", dbCfg.getDbUser());
                    dbProperties.setProperty("password", dbCfg.getDbPwd());
                    dbProperties.setProperty("v$session.program", "SQLife");
                    // All option groups are flattened into one Properties object, skipping null or
                    // blank values. A key present in two groups keeps the value from whichever
                    // group is visited last.
                    dbCfg.getDbOpt().forEach((type, opts) -> opts.forEach((k, v) -> {
                        if (v == null || v.toString().isBlank()) {
                            return;
                        }
                        dbProperties.setProperty(k, v.toString());
                    }));
                    String url = "jdbc:oracle:thin:@" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort();
                    // A SID starting with a slash is appended directly, giving the
                    // host:port/service form; otherwise it becomes host:port:sid. Host db, port
                    // 1521 and /PDB1 give jdbc:oracle:thin:@db:1521/PDB1.
                    if (dbCfg.getDbSid().startsWith("/")) {
                        url += dbCfg.getDbSid();
                    } else {
                        url += ":" + dbCfg.getDbSid();
                    }
                    conn = DriverManager.getConnection(url, dbProperties);
                    break;
                }
                case "02": {
                    dbProperties.setProperty("user", dbCfg.getDbUser());
                    dbProperties.setProperty("password", dbCfg.getDbPwd());
                    dbProperties.setProperty("ApplicationName", "SQLife");
                    dbProperties.setProperty("jaasApplicationName", "SQLife");
                    dbCfg.getDbOpt().forEach((type, opts) -> opts.forEach((k, v) -> {
                        if (v == null || v.toString().isBlank()) {
                            return;
                        }
                        dbProperties.setProperty(k, v.toString());
                    }));
                    String url = "jdbc:postgresql://" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort() + "/" + dbCfg.getDbSid();
                    conn = DriverManager.getConnection(url, dbProperties);
                    break;
                }
                case "03": {
                    dbProperties.setProperty("user", dbCfg.getDbUser());
                    dbProperties.setProperty("password", dbCfg.getDbPwd());
                    dbProperties.setProperty("ApplicationName", "SQLife");
                    dbCfg.getDbOpt().forEach((type, opts) -> opts.forEach((k, v) -> {
                        if (v == null || v.toString().isBlank()) {
                            return;
                        }
                        dbProperties.setProperty(k, v.toString());
                    }));
                    // useSSL=false and serverTimezone=UTC are fixed in the URL, and a session
                    // variable is set on the new connection right after it opens.
                    String url = "jdbc:mysql://" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort() + "/" + dbCfg.getDbSid() + "?useSSL=false&serverTimezone=UTC";
                    conn = DriverManager.getConnection(url, dbProperties);
                    try (Statement statement = conn.createStatement()) {
                        statement.execute("SET @client_name = '%s'".formatted("SQLife"));
                    }
                    break;
                }
                case "04": {
                    dbProperties.setProperty("user", dbCfg.getDbUser());
                    dbProperties.setProperty("password", dbCfg.getDbPwd());
                    dbProperties.setProperty("applicationName", "SQLife");
                    dbCfg.getDbOpt().forEach((type, opts) -> opts.forEach((k, v) -> {
                        if (v == null || v.toString().isBlank()) {
                            return;
                        }
                        dbProperties.setProperty(k, v.toString());
                    }));
                    String url = "jdbc:sqlserver://" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort() + ";" + "databaseName=" + dbCfg.getDbSid();
                    conn = DriverManager.getConnection(url, dbProperties);
                    break;
                }
                case "06": {
                    dbProperties.setProperty("user", dbCfg.getDbUser());
                    dbProperties.setProperty("password", dbCfg.getDbPwd());
                    dbProperties.setProperty("ApplicationName", "SQLife");
                    dbCfg.getDbOpt().forEach((type, opts) -> opts.forEach((k, v) -> {
                        if (v == null || v.toString().isBlank()) {
                            return;
                        }
                        dbProperties.setProperty(k, v.toString());
                    }));
                    String url = "jdbc:mariadb://" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort() + "/" + dbCfg.getDbSid();
                    conn = DriverManager.getConnection(url, dbProperties);
                    break;
                }
                case "51":
                case "50":
                case "52": {
                    // H2
                    dbProperties.setProperty("user", dbCfg.getDbUser());
                    dbProperties.setProperty("password", dbCfg.getDbPwd());
                    dbProperties.setProperty("ApplicationName", "SQLife");
                    dbCfg.getDbOpt().forEach((type, opts) -> opts.forEach((k, v) -> {
                        if (v == null || v.toString().isBlank()) {
                            return;
                        }
                        dbProperties.setProperty(k, v.toString());
                    }));
                    // 如果保存的是 .mv.db 文件路径，还原成 h2 url
                    String host = dbCfg.getDbHost();
                    String url;
                    // A mem: host opens an in-memory database. A path ending in .mv.db becomes an
                    // embedded file URL by dropping those six characters, so /data/app.mv.db
                    // becomes jdbc:h2:/data/app. Anything else is treated as a TCP server host.
                    if (host != null && host.startsWith("mem:")) {
                        url = "jdbc:h2:" + host;
                    } else if (host != null && host.endsWith(".mv.db")) {
                        String base = host.substring(0, host.length() - 6);
                        url = "jdbc:h2:" + base;
                    } else {
                        url = "jdbc:h2:tcp://" + host + ":" + dbCfg.getDbPort() + "/" + dbCfg.getDbSid();
                    }
                    conn = DriverManager.getConnection(url, dbProperties);
                    break;
                }
                case "53":
                case "54": {
                    // SQLite (native JDBC)
                    SqliteNativeSupport.ensureLoaded();
                    dbProperties.setProperty("ApplicationName", "SQLife");
                    dbCfg.getDbOpt().forEach((type, opts) -> opts.forEach((k, v) -> {
                        if (v == null || v.toString().isBlank()) {
                            return;
                        }
                        dbProperties.setProperty(k, v.toString());
                    }));
                    String host = dbCfg.getDbHost();
                    // An empty host falls back to the SID as the file path.
                    if ((host == null || host.isBlank()) && dbCfg.getDbSid() != null) {
                        host = dbCfg.getDbSid();
                    }
                    String url;
                    // Type 54 and the in-memory names connect as given, using :memory: when host
                    // is null. A path ending in .db is used as is, and anything else gets .db
                    // appended, so notes opens notes.db.
                    if ("54".equals(dbCfg.getDbType()) || ":memory:".equals(host) || (host != null && host.startsWith("file:") && host.contains("mode=memory"))) {
                        url = "jdbc:sqlite:" + (host == null ? ":memory:" : host);
                    } else if (host != null && host.endsWith(".db")) {
                        url = "jdbc:sqlite:" + host;
                    } else {
                        url = "jdbc:sqlite:" + host + ".db";
                    }
                    conn = DriverManager.getConnection(url, dbProperties);
                    break;
                }
                default:
                    // 未知类型，尝试通过插件管理器创建连接
                    WebPluginRuntime.ensurePluginsScanned();
                    AbstractWorker worker = WebPluginRuntime.pluginManager.createWorker(dbCfg.getDbType(), this);
                    if (worker != null) {
                        // 调用抽象的 connect 接口，避免直接依赖 JDBC
                        com.evdero.common.response.Result<String> connRes = worker.connect(dbCfg);
                        if (connRes.getCode() != 200) { // operate ok code
                            return ResultGenerator.genFailedResult(connRes.getMsg());
                        }
                        String sessionId = connRes.getData();
                        // 断开（测试用）
                        com.evdero.common.response.Result<Void> disconnect = worker.disconnect(sessionId, true, null);
                        if (disconnect.getCode() != 200) {
                            return ResultGenerator.genFailedResult(disconnect.getMsg());
                        }
                        return ResultGenerator.genOkResult();
                    } else {
                        // 尝试 KV worker 插件
                        com.evdero.web.base.KvPluginRuntime.ensurePluginsScanned();
                        KvWorker kvw = com.evdero.web.base.KvPluginRuntime.pluginManager.createWorker(dbCfg.getDbType(), this);
                        if (kvw != null) {
                            com.evdero.common.response.Result<String> connRes = kvw.connect(dbCfg);
                            if (connRes.getCode() != 200) {
                                return ResultGenerator.genFailedResult(connRes.getMsg());
                            }
                            String sid = connRes.getData();
                            com.evdero.common.response.Result<Void> disc = kvw.disconnect(sid);
                            if (disc.getCode() != 200) return ResultGenerator.genFailedResult(disc.getMsg());
                            return ResultGenerator.genOkResult();
                        }
                        log.error("Unsupported database type");
                        return ResultGenerator.genFailedResult(tr("UnsupportedDbType"));
                    }
            }
            // The test connection opened here is closed after logging.
            try (Connection opened = conn) {
                log.info("Connected to database successfully: {}", opened.getMetaData().getURL());
            }
        } catch (SQLException e) {
            log.error("Failed to connect to database", e);
            return ResultGenerator.genFailedResult(tr("TestDbCfgFailed") + ": " + e.getMessage());
        } catch (LinkageError e) {
            log.warn("Failed to connect to database", e);
            return ResultGenerator.genFailedResult(tr("TestDbCfgFailed") + ": "
                    + SqliteNativeSupport.describe(e));
        } finally {
            // 恢复proxy参数
            if (socksProxyHost != null) {
                System.setProperty("socksProxyHost", socksProxyHost);
            }
            if (socksProxyPort != null) {
                System.setProperty("socksProxyPort", socksProxyPort);
            }
        }
        return ResultGenerator.genOkResult();
    }

    /**
     * Sets DB_CATALOG for one config by id; the update in saveDbCfg never writes this column.
     */
    public Result<Void> updateDbCatalog(DbCfg dbCfg) {
        Connection connection = getConnection();
        assert connection != null;
        String sql = "update DB_CONFIG set DB_CATALOG = ? WHERE ID = ?";
        String catalog = dbCfg.getDbCatalog();
        int update = DbUtil.executeUpdate(connection, sql, Arrays.asList(catalog, dbCfg.getId()));
        if (update == -1) {
            log.error("Failed to update database catalog");
            return ResultGenerator.genFailedResult(tr("UpdateDbCatalogError"));
        }
        log.info("Update {} database catalog", update);
        return ResultGenerator.genOkResult();
    }

    /**
     * Renames a catalog for every config that uses it; configs under other catalogs are untouched.
     */
    public Result<Void> updateCatalogName(String old, String newName) {
        Connection connection = getConnection();
        assert connection != null;
        int update = DbUtil.executeUpdate(connection, "update DB_CONFIG " +
                        "set DB_CATALOG = ? where DB_CATALOG = ?",
                Arrays.asList(newName, old));
        if (update == -1) {
            log.error("Failed to update catalog name");
            return ResultGenerator.genFailedResult(tr("UpdateDbCatalogError"));
        }
        log.info("Update {} catalog name", update);
        return ResultGenerator.genOkResult();
    }

    // 用于恢复连接配置，导入的密码先解密再重新保存
    public Result<Void> restoreAllCfg(List<DbCfg> cfgList) {
        Connection connection = getConnection();
        assert connection != null;
        try {
            // saveDbCfg below takes the same shared connection from getConnection, so the delete
            // and all inserts run in one transaction that is committed at the end.
            connection.setAutoCommit(false);
            int result = DbUtil.executeUpdate(connection, "delete from DB_CONFIG", List.of());
            if (result == -1) {
                log.error("Failed to delete all database configurations");
                return ResultGenerator.genFailedResult(tr("RestoreAllCfgError"));
            }
            log.info("Delete {} database configurations", result);
            for (DbCfg dbCfg : cfgList) {
                // Imported passwords are expected in JksTool form in both modes, and a failed
                // decrypt keeps the value as given. saveDbCfg then encrypts each one again for the
                // current mode under its new id.
                if (dbCfg.getDbPwd() != null && !dbCfg.getDbPwd().isBlank()) {
                    // 解密
                    try {
                        dbCfg.setDbPwd(JksTool.decrypt(dbCfg.getDbPwd()));
                    } catch (Exception e) {
                        log.error("Failed to encrypt password", e);
                    }
                }
                // All rows were deleted above, so each entry is saved as a new row.
                dbCfg.setId(null);
                saveDbCfg(dbCfg);
            }
            // Rollback happens only when a JDBC call in this method throws SQLException; saveDbCfg
            // reports its own errors through its Result.
            connection.commit();
        } catch (SQLException e) {
            log.error("Failed to restore all database configurations", e);
            try {
                connection.rollback();
            } catch (SQLException ex) {
                log.error("Failed to rollback", ex);
            }
            return ResultGenerator.genFailedResult(tr("RestoreAllCfgError"));
        } finally {
            try {
                // Auto-commit is restored in every case, because all other methods expect the
                // shared connection to commit each statement.
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                log.error("Failed to set auto commit", e);
            }
        }
        return ResultGenerator.genOkResult();
    }

    @Override
    public void saveHistory(String id, String originSid, String sql, Long timestamp, Long timeElapsed) {
        // Desktop history carries no client id, IP or MAC.
        saveHistory(id, originSid, sql, timestamp, timeElapsed, null);
    }

    // 添加一个新的方法，支持传入 clientId
    public void saveHistory(String id, String originSid, String sql, Long timestamp, Long timeElapsed, String clientId) {
        saveHistory(id, originSid, sql, timestamp, timeElapsed, clientId, null, null);
    }

    public void saveHistory(String sessionId, String dbIdentifier, String sql, Long timestamp, Long elapsedMs,
                            String clientId, String ip, String mac) {
        Connection connection = getConnection();
        assert connection != null;
        try {
            String id = UUIDUtil.randomString();
            // timestamp is unboxed into java.sql.Timestamp, so a null timestamp throws inside the
            // try and is only logged. No row is written and nothing reaches the caller.
            int result = DbUtil.executeUpdate(connection, """
                            insert into SQL_HISTORY (ID, SESSION_ID, DB_IDENTIFIER, EXEC_SQL, EXEC_TIME, TIME_ELAPSED, CLIENT_ID,
                                                     IP_ADDRESS, MAC_ADDRESS)
                            values (?, ?, ?, ?, ?, ?, ?, ?, ?)
                            """,
                    Arrays.asList(id, sessionId, dbIdentifier, sql, new java.sql.Timestamp(timestamp), elapsedMs,
                            clientId, ip, mac));
            if (result == -1) {
                log.error("Failed to save history");
            }
        } catch (Exception e) {
            log.error("Failed to save history", e);
        }
    }

    /**
     * With no client id, only rows recorded without a client are returned.
     */
    public Result<PageInfo<SqlHistory>> getSqlHistory(String date, String filter, String originSid, int page, int pageSize) {
        return getSqlHistory(date, filter, originSid, page, pageSize, null);
    }

    // 添加一个新的方法，支持按 clientId 过滤
    public Result<PageInfo<SqlHistory>> getSqlHistory(String date, String filter, String conn, int page,
                                                      int pageSize, String clientId) {
        // Rejects non-positive page numbers, page sizes above 500, and filter or connection text
        // longer than 1024 characters with IllegalArgumentException before any query.
        if (page <= 0 || pageSize <= 0 || pageSize > 500 || filter != null && filter.length() > 1024
                || conn != null && conn.length() > 1024) {
            throw new IllegalArgumentException();
        }

        String base = "from sql_history h where ";
        List<Object> params = new ArrayList<>();
        // A null clientId limits the result to rows recorded without a client. With a clientId,
        // rows must also belong to a connection granted to that client, matched by building
        // host:port/sid from DB_CONFIG. History for db:5432/app shows only if a granted config has
        // host db, port 5432 and SID app.
        if (clientId == null) base += "h.client_id is null";
        else {
            base += """
                    h.client_id=? and exists (
                        select 1 from connection_grant g join db_config c on c.id=g.connection_id
                        where g.client_id=h.client_id
                        and h.db_identifier=c.db_host || ':' || c.db_port || '/' || c.db_sid)
                    """;
            params.add(clientId);
        }
        if (conn != null && !conn.isBlank()) {
            base += " and h.db_identifier=?";
            params.add(conn);
        }
        if (date != null && !date.isBlank()) {
            // The day is a half-open range from its midnight to the next, so a row at 23:59:59.9
            // is included and one at the following midnight is not. An unparseable date throws
            // DateTimeParseException out of this method.
            LocalDate day = LocalDate.parse(date);
            base += " and h.exec_time>=? and h.exec_time<?";
            params.add(java.sql.Timestamp.valueOf(day.atStartOfDay()));
            params.add(java.sql.Timestamp.valueOf(day.plusDays(1).atStartOfDay()));
        }
        if (filter != null && !filter.isBlank()) {
            // locate does a plain case-insensitive substring search, so % and _ in the filter
            // match literally instead of acting as LIKE wildcards.
            base += " and locate(lower(?),lower(h.exec_sql))>0";
            params.add(filter.trim());
        }
        PageInfo<SqlHistory> pageInfo = new PageInfo<>();
        try {
            pageInfo.setTotalNum(DbUtil.queryForLong(getConnection(), "select count(*) " + base, params));
            pageInfo.setPageSize(pageSize);
            // Ceiling division: 101 rows at 50 per page give (101+49)/50 = 3 pages, capped at
            // Integer.MAX_VALUE.
            pageInfo.setTotalPage((int) Math.min(Integer.MAX_VALUE,
                    (pageInfo.getTotalNum() + pageSize - 1) / pageSize));
            // Clamps totalPage into [1, page], which is the requested page limited to the last
            // page. Page 5 of 3 gives 3, page 2 of 3 gives 2, and no rows gives page 1.
            int safePage = Math.clamp(pageInfo.getTotalPage(), 1, page);
            pageInfo.setCurrentPage(safePage);
            List<Object> values = new ArrayList<>(params);
            values.add(pageSize);
            // The offset is computed as a long so large page numbers cannot overflow int; page 3
            // at 50 per page gives offset 100.
            values.add((long) (safePage - 1) * pageSize);
            // Ordering by exec_time then id fixes the order of rows with equal times, so
            // consecutive pages neither repeat nor skip them.
            pageInfo.setList(DbUtil.queryForList(getConnection(), "select h.* " + base +
                            " order by h.exec_time desc,h.id desc limit ? offset ?", values, rs -> {
                try {
                    SqlHistory row = new SqlHistory();
                    row.setId(rs.getString("id"));
                    row.setSessionId(rs.getString("session_id"));
                    row.setClientId(rs.getString("client_id"));
                    row.setDbIdentifier(rs.getString("db_identifier"));
                    row.setExecSql(rs.getString("exec_sql"));
                    row.setExecTime(rs.getTimestamp("exec_time"));
                    row.setTimeElapsed(rs.getLong("time_elapsed"));
                    row.setIpAddress(rs.getString("ip_address"));
                    row.setMacAddress(rs.getString("mac_address"));
                    return row;
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }));
            return ResultGenerator.genOkResult(pageInfo);
        } catch (RuntimeException e) {
            // Query and mapping failures become a failed Result, while the argument checks above
            // throw instead.
            log.error("Failed to get SQL history", e);
            return ResultGenerator.genFailedResult("Failed to get SQL history");
        }
    }

    public Result<Map<String, java.sql.Timestamp>> getLastExportTime(DbCfg dbCfg, String schemaName,
                                                                     String exportType) {
        Connection connection = getConnection();
        assert connection != null;
        // Groups by SCHEMA_NAME and OBJECT_NAME; keys come out as "schema.object".
        List<Map.Entry<String, java.sql.Timestamp>> rows = DbUtil.queryForList(connection, """
                select SCHEMA_NAME || '.' || OBJECT_NAME, max(EXPORT_TIME) from EXPORT_HISTORY where DB_IDENTIFIER = ?
                    and SCHEMA_NAME = ? and EXPORT_TYPE = ?
                group by SCHEMA_NAME, OBJECT_NAME
                """, Arrays.asList(dbCfg.getDbIdentifier(), schemaName, exportType), rs -> {
            try {
                return new AbstractMap.SimpleEntry<>(rs.getString(1), rs.getTimestamp(2));
            } catch (SQLException e) {
                log.error("Failed to read last export time", e);
                return null;
            }
        });
        // Rows whose mapping failed come back as null and are dropped; the map holds one latest
        // time per schema.object key.
        Map<String, java.sql.Timestamp> lastExportTime = new HashMap<>();
        rows.stream().filter(Objects::nonNull)
                .forEach(entry -> lastExportTime.put(entry.getKey(), entry.getValue()));
        return ResultGenerator.genOkResult(lastExportTime);
    }

    public Result<Void> addLastExportTime(DbCfg dbCfg, DbObject dbObject, String exportType) {
        Connection connection = getConnection();
        assert connection != null;
        // Every export adds a new row rather than updating one; getLastExportTime takes the
        // maximum per object.
        int i = DbUtil.executeUpdate(connection, """
                insert into EXPORT_HISTORY (ID, DB_IDENTIFIER, SCHEMA_NAME, OBJECT_NAME, EXPORT_TYPE, EXPORT_TIME)
                values (?, ?, ?, ?, ?, ?)
                """, Arrays.asList(UUIDUtil.randomString(), dbCfg.getDbIdentifier(), dbObject.getSchemaName(),
                dbObject.getObjectName(), exportType, new java.sql.Timestamp(System.currentTimeMillis())));
        if (i == -1) {
            log.error("Failed to add last export time");
            return ResultGenerator.genFailedResult("-1");
        }
        return ResultGenerator.genOkResult();
    }

    // clean up history before days
    public Result<Void> cleanupSqlHistory(int days) {
        Connection connection = getConnection();
        assert connection != null;
        // -? negates the day count inside dateadd, so 30 deletes everything executed more than 30
        // days before now, for all clients.
        int i = DbUtil.executeUpdate(connection, """
                delete from SQL_HISTORY where EXEC_TIME < dateadd('DAY', -?, current_timestamp)
                """, List.of(days));
        if (i == -1) {
            log.error("Failed to cleanup history");
            return ResultGenerator.genFailedResult("-1");
        }
        log.info("Cleanup {} history", i);
        return ResultGenerator.genOkResult();
    }

    /**
     * Three modes. A non-empty id list deletes just those rows and ignores date and filter. A null
     * date and a null filter together truncate the whole table for every client. Otherwise the
     * date and filter conditions are combined. ids must not be null.
     */
    public Result<Void> deleteSqlHistory(String date, String filter, List<String> ids) {
        Connection connection = getConnection();
        assert connection != null;
        String sql = "delete from SQL_HISTORY where 1=1";
        List<Object> params = new ArrayList<>();
        if (!ids.isEmpty()) {
            String collect = ids.stream().map(id -> "?").collect(Collectors.joining(","));
            params.addAll(ids);
            int i = DbUtil.executeUpdate(connection, sql + " and ID in (%s)".formatted(collect), params);
            if (i == -1) {
                log.error("Failed to delete SQL history");
                return ResultGenerator.genFailedResult("Failed");
            }
            return ResultGenerator.genOkResult();
        } else if (date == null && filter == null) {
            int i = DbUtil.executeUpdate(connection, "truncate table SQL_HISTORY", List.of());
            if (i == -1) {
                log.error("Failed to delete SQL history");
                return ResultGenerator.genFailedResult("Failed");
            }
            return ResultGenerator.genOkResult();
        }
        if (date != null) {
            // The day bounds are the text values 00:00:00 and 23:59:59 of the given date, both
            // inclusive.
            sql += " and EXEC_TIME >= ? and EXEC_TIME <= ?";
            params.add(date + " 00:00:00");
            params.add(date + " 23:59:59");
        }
        if (filter == null) {
            // An empty or blank filter with a null date leaves only where 1=1, so every row is
            // removed by delete rather than truncate.
            filter = "";
        }
        String queryStr = filter.trim().toUpperCase(Locale.ROOT);
        if (!queryStr.isEmpty()) {
            // Unlike getSqlHistory, this uses LIKE on upper-cased text, so % and _ typed in the
            // filter act as wildcards.
            sql += " and (upper(EXEC_SQL) like ?)";
            params.add("%" + queryStr + "%");
        }
        int i = DbUtil.executeUpdate(connection, sql, params);
        if (i == -1) {
            log.error("Failed to delete SQL history");
            return ResultGenerator.genFailedResult("-1");
        }
        return ResultGenerator.genOkResult();
    }

    /**
     * Looks up by table name alone. Rows come back heaviest first, most recent on ties, and the
     * LinkedHashMap keeps that order.
     */
    public Result<Map<String, Integer>> getFreqColumns(String dbIdentifier, String schemaName, String tableName) {
        Connection connection = getConnection();
        assert connection != null;
        List<Map.Entry<String, Integer>> columns = DbUtil.queryForList(connection, """
                select COLUMN_NAME, WEIGHT
                from FREQ_COLUMN_V2
                where TABLE_NAME = ?
                order by WEIGHT desc, LAST_TIME desc
                """, List.of(tableName), rs -> {
            try {
                return Map.entry(rs.getString("COLUMN_NAME"), rs.getInt("WEIGHT"));
            } catch (SQLException e) {
                log.error("Failed to read frequent column", e);
                return null;
            }
        });
        LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
        columns.stream().filter(Objects::nonNull)
                .forEach(entry -> result.put(entry.getKey(), entry.getValue()));
        return ResultGenerator.genOkResult(result);
    }

    /**
     * Runs as one transaction on the shared connection. It reads every row for the table and lets
     * FreqColumnUtil.rebalance compute new weights with the chosen column. It then deletes all
     * rows for the table and inserts the new set. Any failure rolls back and leaves the old rows.
     */
    public synchronized Result<Void> saveFreqColumn(String dbIdentifier, String schemaName, String tableName,
                                                    String columnName) {
        Connection connection = getConnection();
        assert connection != null;
        try {
            connection.setAutoCommit(false);
            String select = """
                    select COLUMN_NAME, WEIGHT, LAST_TIME
                    from FREQ_COLUMN_V2
                    where TABLE_NAME = ?
                    """;
            List<Object> selectParams = List.of(tableName);
            List<FreqColumnUtil.FreqColumnState> entries = DbUtil.queryForList(connection, select,
                            selectParams, rs -> {
                                try {
                                    return new FreqColumnUtil.FreqColumnState(
                                            rs.getString("COLUMN_NAME"),
                                            rs.getInt("WEIGHT"),
                                            rs.getTimestamp("LAST_TIME"));
                                } catch (SQLException e) {
                                    log.error("Failed to read frequent column", e);
                                    return null;
                                }
                            })
                    .stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toCollection(ArrayList::new));
            java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
            java.util.Map<String, Integer> weights = FreqColumnUtil.rebalance(entries, columnName, now);
            int deleted = DbUtil.executeUpdate(connection, """
                    delete from FREQ_COLUMN_V2
                    where TABLE_NAME = ?
                    """, selectParams);
            if (deleted == -1) {
                connection.rollback();
                return ResultGenerator.genFailedResult("Failed");
            }
            String insert = """
                    insert into FREQ_COLUMN_V2 (TABLE_NAME, COLUMN_NAME, WEIGHT, LAST_TIME)
                    values (?, ?, ?, ?)
                    """;
            for (String column : weights.keySet()) {
                Integer total = weights.get(column);
                // A column whose weight is null or not positive is not reinserted, which removes
                // it from the table.
                if (total == null || total <= 0) {
                    continue;
                }
                // Other columns keep their previous LAST_TIME; the chosen column, or any column
                // without a previous row, gets now.
                java.sql.Timestamp time = entries.stream()
                        .filter(entry -> Objects.equals(entry.columnName(), column))
                        .map(FreqColumnUtil.FreqColumnState::lastTime)
                        .findFirst()
                        .orElse(now);
                if (Objects.equals(column, columnName)) {
                    time = now;
                }
                int inserted = DbUtil.executeUpdate(connection, insert,
                        Arrays.asList(tableName, column, total, time));
                if (inserted == -1) {
                    connection.rollback();
                    return ResultGenerator.genFailedResult("Failed");
                }
            }
            connection.commit();
            return ResultGenerator.genOkResult();
        } catch (Exception e) {
            log.error("Failed to save frequent column", e);
            try {
                connection.rollback();
            } catch (SQLException ex) {
                log.error("Failed to rollback frequent column", ex);
            }
            return ResultGenerator.genFailedResult("Failed");
        } finally {
            try {
                // Auto-commit goes back on whatever happened, since other methods share this
                // connection.
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                log.error("Failed to restore auto commit", e);
            }
        }
    }

    @Override
    public void saveLastSchema(String originSid, String schema) {
        Connection connection = getConnection();
        assert connection != null;
        int i = DbUtil.executeUpdate(connection, "update DB_CONFIG set LAST_SCHEMA = ? where ID = ?",
                Arrays.asList(schema, originSid));
        if (i == -1) {
            log.error("Failed to save last schema");
        }
    }

    public Result<Integer> getValidShareCnt() {
        Connection connection = getConnection();
        assert connection != null;
        // A null EXPIRE_TIME counts as never expiring.
        int count = DbUtil.queryForInt(connection, "select COUNT(1) from SHARED_HISTORY " +
                "where (EXPIRE_TIME is null or EXPIRE_TIME > current_timestamp)");
        return ResultGenerator.genOkResult(count);
    }

    public Result<PageInfo<SharedLink>> querySharedLinks(String shareTime, String filter,
                                                         String shareRange, boolean containExpire,
                                                         int current, int pageSize) {
        Connection connection = getConnection();
        assert connection != null;
        // The count and the page query share the same where text and parameters, so the totals and
        // the rows agree.
        String sql = "select COUNT(1) from SHARED_HISTORY where 1 = 1";
        String where = "";
        List<Object> params = new ArrayList<>();
        if (shareTime != null && !shareTime.isEmpty()) {
            where += " and SHARE_TIME >= ? and SHARE_TIME <= ?";
            params.add(shareTime + " 00:00:00");
            params.add(shareTime + " 23:59:59");
        }
        if (filter != null && !filter.isBlank()) {
            String queryStr = filter.trim().toUpperCase(Locale.ROOT);
            where += " and (upper(SHARED_SQL) like ?)";
            params.add("%" + queryStr + "%");
        }
        // shareRange must not be null; a blank value means no range filter.
        if (!shareRange.isBlank()) {
            where += " and SHARED_RANGE = ?";
            params.add(shareRange);
        }
        // When containExpire is true, only range 0 links that have not expired yet are kept.
        if (containExpire) {
            where += " and SHARED_RANGE = '0' and (EXPIRE_TIME is null or EXPIRE_TIME > current_timestamp)";
        }
        long count = DbUtil.queryForInt(connection, sql + where, params);
        PageInfo<SharedLink> pageInfo = new PageInfo<>();
        // Ceiling division: 21 links at 10 per page give 3 pages, and a requested page past the
        // end is pulled back to the last one.
        int totalPage = (int) (count % pageSize == 0 ? count / pageSize : count / pageSize + 1);
        // 如果不存在分页，直接显示到最后一页
        if (current > totalPage) {
            current = totalPage;
        }
        pageInfo.setTotalPage(totalPage);
        pageInfo.setCurrentPage(current);
        pageInfo.setPageSize(pageSize);
        pageInfo.setTotalNum(count);
        // With no rows, totalPage and current are both 0, which would give a negative offset
        // below; returning here skips that query.
        if (count == 0) {
            pageInfo.setList(List.of());
            return ResultGenerator.genOkResult(pageInfo);
        }
        String[] columnNames = {"ID", "SESSION_ID", "DB_IDENTIFIER", "SHARED_PATH",
                "SHARED_SQL", "SHARED_DURATION", "SHARED_FORMAT", "SHARED_RANGE", "SHARE_TIME", "EXPIRE_TIME"};
        sql = "select * from SHARED_HISTORY where 1 = 1";
        // pageSize and the offset are appended as numbers; page 3 at 10 per page reads from offset
        // 20.
        List<SharedLink> sharedLinkList = DbUtil.queryForList(connection,
                sql + where + " order by SHARE_TIME desc limit " + pageSize + " offset " + (current - 1) * pageSize, params, rs -> {
                    SharedLink sharedLink = new SharedLink();
                    try {
                        sharedLink.setId(rs.getString(columnNames[0]));
                        sharedLink.setSessionId(rs.getString(columnNames[1]));
                        sharedLink.setDbIdentifier(rs.getString(columnNames[2]));
                        sharedLink.setSharedPath(rs.getString(columnNames[3]));
                        sharedLink.setSharedSql(rs.getString(columnNames[4]));
                        sharedLink.setSharedDuration(rs.getString(columnNames[5]));
                        sharedLink.setSharedFormat(rs.getString(columnNames[6]));
                        sharedLink.setSharedRange(rs.getString(columnNames[7]));
                        sharedLink.setShareTime(rs.getTimestamp(columnNames[8]));
                        sharedLink.setExpireTime(rs.getTimestamp(columnNames[9]));
                    } catch (SQLException e) {
                        log.error("Failed to get shared link", e);
                    }
                    return sharedLink;
                });
        pageInfo.setList(sharedLinkList);
        return ResultGenerator.genOkResult(pageInfo);
    }

    /**
     * Same three modes as deleteSqlHistory: listed ids only, truncate when no filter of any kind
     * is given, or the combined conditions, which match those of querySharedLinks.
     */
    public Result<Void> deleteShareHistory(String shareTime, String filter, String shareRange,
                                           boolean containExpire, List<String> ids) {
        Connection connection = getConnection();
        assert connection != null;
        String sql = "delete from SHARED_HISTORY where 1=1";
        List<Object> params = new ArrayList<>();
        if (!ids.isEmpty()) {
            String collect = ids.stream().map(id -> "?").collect(Collectors.joining(","));
            params.addAll(ids);
            int i = DbUtil.executeUpdate(connection, sql + " and ID in (%s)".formatted(collect), params);
            if (i == -1) {
                log.error("Failed to delete shared history");
                return ResultGenerator.genFailedResult("Failed");
            }
            return ResultGenerator.genOkResult();
        } else if (shareTime == null && filter == null && shareRange.isBlank() && !containExpire) {
            int i = DbUtil.executeUpdate(connection, "truncate table SHARED_HISTORY", List.of());
            if (i == -1) {
                log.error("Failed to delete shared history");
                return ResultGenerator.genFailedResult("Failed");
            }
            return ResultGenerator.genOkResult();
        }
        if (shareTime != null) {
            sql += " and SHARE_TIME >= ? and SHARE_TIME <= ?";
            params.add(shareTime + " 00:00:00");
            params.add(shareTime + " 23:59:59");
        }
        if (filter == null) {
            filter = "";
        }
        String queryStr = filter.trim().toUpperCase(Locale.ROOT);
        if (!queryStr.isEmpty()) {
            sql += " and (upper(SHARED_SQL) like ?)";
            params.add("%" + queryStr + "%");
        }
        if (!shareRange.isBlank()) {
            sql += " and SHARED_RANGE = ?";
            params.add(shareRange);
        }
        if (containExpire) {
            sql += " and SHARED_RANGE = '0' and (EXPIRE_TIME is null or EXPIRE_TIME > current_timestamp)";
        }
        int i = DbUtil.executeUpdate(connection, sql, params);
        if (i == -1) {
            log.error("Failed to delete shared history");
            return ResultGenerator.genFailedResult("-1");
        }
        return ResultGenerator.genOkResult();
    }

    /**
     * Id, path and both times are taken from the link as given; nothing is generated here.
     */
    public Result<Void> addSharedLink(SharedLink link) {
        Connection conn = getConnection();
        assert conn != null;
        DbUtil.executeUpdate(conn, """
                        insert into SHARED_HISTORY (ID, SESSION_ID, DB_IDENTIFIER, SHARED_PATH, SHARED_DURATION,
                            SHARED_SQL, SHARED_FORMAT, SHARED_RANGE, SHARE_TIME, EXPIRE_TIME)
                        values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                        """,
                Arrays.asList(link.getId(), link.getSessionId(), link.getDbIdentifier(),
                        link.getSharedPath(), link.getSharedDuration(), link.getSharedSql(),
                        link.getSharedFormat(), link.getSharedRange(), link.getShareTime(),
                        link.getExpireTime()));
        return ResultGenerator.genOkResult();
    }

    public Result<Void> invalidateSharedLink(String id) {
        Connection connection = getConnection();
        assert connection != null;
        // Expiring at the current time makes getSharedLinkByPath and the valid-count query treat
        // the link as expired from now on.
        int i = DbUtil.executeUpdate(connection,
                "update SHARED_HISTORY set EXPIRE_TIME = current_timestamp where ID = ?", List.of(id));
        if (i == -1) {
            log.error("Failed to invalidate shared link");
            return ResultGenerator.genFailedResult("-1");
        }
        log.info("Invalidate {} shared link", i);
        return ResultGenerator.genOkResult();
    }

    public Result<SharedLink> getSharedLinkByPath(String sharedPath) {
        Connection connection = getConnection();
        assert connection != null;
        SharedLink result = DbUtil.queryForObject(connection,
                "select * from SHARED_HISTORY where SHARED_PATH = ?",
                List.of(sharedPath),
                rs -> {
                    SharedLink sharedLink = new SharedLink();
                    try {
                        sharedLink.setId(rs.getString("ID"));
                        sharedLink.setSessionId(rs.getString("SESSION_ID"));
                        sharedLink.setDbIdentifier(rs.getString("DB_IDENTIFIER"));
                        sharedLink.setSharedPath(rs.getString("SHARED_PATH"));
                        sharedLink.setSharedSql(rs.getString("SHARED_SQL"));
                        sharedLink.setSharedDuration(rs.getString("SHARED_DURATION"));
                        sharedLink.setSharedFormat(rs.getString("SHARED_FORMAT"));
                        sharedLink.setSharedRange(rs.getString("SHARED_RANGE"));
                        sharedLink.setShareTime(rs.getTimestamp("SHARE_TIME"));
                        sharedLink.setExpireTime(rs.getTimestamp("EXPIRE_TIME"));
                    } catch (SQLException e) {
                        log.error("Failed to get shared link", e);
                    }
                    return sharedLink;
                });
        if (result == null) {
            return ResultGenerator.genFailedResult(tr("Share.link-not-exist"));
        }
        // A null expiry never expires; otherwise the link fails once its expiry is earlier than
        // the current time.
        if (result.getExpireTime() != null && result.getExpireTime()
                .before(new java.sql.Timestamp(System.currentTimeMillis()))) {
            return ResultGenerator.genFailedResult(tr("Share.link-expired"));
        }
        return ResultGenerator.genOkResult(result);
    }

    public synchronized List<String> getFavoriteSchemas(String dbIdentifier) {
        Connection connection = getConnection();
        assert connection != null;
        return DbUtil.queryForList(connection, "select SCHEMA_NAME from FAV_SCHEMA where DB_IDENTIFIER = ?",
                List.of(dbIdentifier), rs -> {
                    try {
                        return rs.getString("SCHEMA_NAME");
                    } catch (SQLException e) {
                        log.error("Failed to get favorite schema", e);
                        return null;
                    }
                });
    }

    public synchronized Result<Void> updateSchema(String dbIdentifier, String schemaName,
                                                  boolean add) {
        Connection connection = getConnection();
        assert connection != null;
        if (add) {
            // The merge is keyed on both columns, so adding the same schema twice leaves one row.
            int result = DbUtil.executeUpdate(connection, """
                            merge into FAV_SCHEMA (DB_IDENTIFIER, SCHEMA_NAME) key(DB_IDENTIFIER, SCHEMA_NAME) values (?, ?)
                            """,
                    List.of(dbIdentifier, schemaName));
            if (result == -1) {
                log.error("Failed to add favorite schema");
                return ResultGenerator.genFailedResult(tr("UpdateFavSchemaError").formatted(schemaName));
            }
            log.info("Add {} favorite schema", result);
        } else {
            // Removing a schema that is not a favorite affects zero rows and still reports
            // success.
            int result = DbUtil.executeUpdate(connection, """
                    delete from FAV_SCHEMA where DB_IDENTIFIER = ? and SCHEMA_NAME = ?
                    """, List.of(dbIdentifier, schemaName));
            if (result == -1) {
                log.error("Failed to remove favorite schema");
                return ResultGenerator.genFailedResult(tr("UpdateFavSchemaError").formatted(schemaName));
            }
            log.info("Remove {} favorite schema", result);
        }
        return ResultGenerator.genOkResult();
    }

    public Result<Void> saveImportMapping(String mappingName, String mappingData) {
        Connection conn = getConnection();
        assert conn != null;

        int result;
        List<Object> params = List.of();

        // Check if mapping already exists
        int exists = DbUtil.queryForInt(conn, "select count(1) from IMPORT_MAPPING where MAPPING_NAME = ?", List.of(mappingName));
        // An existing name is updated and gets a fresh CREATE_TIME, which moves it to the top of
        // getAllImportMappings.
        if (exists > 0) {
            // Update existing
            String updateSql = "update IMPORT_MAPPING set MAPPING_DATA = ?, CREATE_TIME = ? where MAPPING_NAME = ?";
            params = Arrays.asList(mappingData, new java.sql.Timestamp(System.currentTimeMillis()), mappingName);
            result = DbUtil.executeUpdate(conn, updateSql, params);
        } else {
            // Insert new
            String insertSql = """
                insert into IMPORT_MAPPING (ID, MAPPING_NAME, MAPPING_DATA, CREATE_TIME)
                values (?, ?, ?, ?)""";
            params = Arrays.asList(
                    UUIDUtil.randomString(),
                    mappingName,
                    mappingData,
                    new java.sql.Timestamp(System.currentTimeMillis())
            );
            result = DbUtil.executeUpdate(conn, insertSql, params);
        }

        if (result == -1) {
            log.error("Failed to save import mapping");
            return ResultGenerator.genFailedResult(tr("SaveImportMappingError"));
        }
        log.info("Saved import mapping: {}", mappingName);
        return ResultGenerator.genOkResult();
    }

    public Result<List<com.evdero.common.dto.ImportMapping>> getAllImportMappings() {
        Connection connection = getConnection();
        assert connection != null;
        List<com.evdero.common.dto.ImportMapping> list = DbUtil.queryForList(connection,
                "select * from IMPORT_MAPPING order by CREATE_TIME desc",
                rs -> {
                    com.evdero.common.dto.ImportMapping mapping = new com.evdero.common.dto.ImportMapping();
                    try {
                        mapping.setId(rs.getString("ID"));
                        mapping.setMappingName(rs.getString("MAPPING_NAME"));
                        mapping.setMappingData(rs.getString("MAPPING_DATA"));
                        mapping.setCreateTime(rs.getTimestamp("CREATE_TIME"));
                    } catch (SQLException e) {
                        log.error("Failed to get import mapping", e);
                    }
                    return mapping;
                });
        return ResultGenerator.genOkResult(list);
    }

    public Result<com.evdero.common.dto.ImportMapping> getImportMappingByName(String mappingName) {
        Connection connection = getConnection();
        assert connection != null;
        com.evdero.common.dto.ImportMapping mapping = DbUtil.queryForObject(connection,
                "select * from IMPORT_MAPPING where MAPPING_NAME = ?",
                List.of(mappingName),
                rs -> {
                    com.evdero.common.dto.ImportMapping m = new com.evdero.common.dto.ImportMapping();
                    try {
                        m.setId(rs.getString("ID"));
                        m.setMappingName(rs.getString("MAPPING_NAME"));
                        m.setMappingData(rs.getString("MAPPING_DATA"));
                        m.setCreateTime(rs.getTimestamp("CREATE_TIME"));
                    } catch (SQLException e) {
                        log.error("Failed to get import mapping", e);
                    }
                    return m;
                });
        // No row gives a failed Result with ImportMappingNotFound rather than null data.
        if (mapping == null) {
            return ResultGenerator.genFailedResult(tr("ImportMappingNotFound"));
        }
        return ResultGenerator.genOkResult(mapping);
    }

    public Result<Void> deleteImportMapping(String mappingName) {
        Connection connection = getConnection();
        assert connection != null;
        int result = DbUtil.executeUpdate(connection,
                "delete from IMPORT_MAPPING where MAPPING_NAME = ?",
                List.of(mappingName));
        if (result == -1) {
            log.error("Failed to delete import mapping");
            return ResultGenerator.genFailedResult(tr("DeleteImportMappingError"));
        }
        log.info("Deleted import mapping: {}", mappingName);
        return ResultGenerator.genOkResult();
    }
    // ==================== SSH 隧道配置管理 ====================

    /**
     * 保存或更新数据库SSH隧道配置（upsert语义）
     *
     * @param dbCfgId   数据库配置ID
     * @param sshServer SSH服务器配置
     */
    public Result<Void> saveSshConfig(String dbCfgId, SshServer sshServer) {
        Connection connection = getConnection();
        assert connection != null;

        // A null or disabled tunnel deletes any stored row, so only enabled tunnels are kept and
        // ENABLED is always written as 1.
        if (sshServer == null || !Boolean.TRUE.equals(sshServer.getEnabled())) {
            // SSH未启用或为null，删除已有的SSH配置
            DbUtil.executeUpdate(connection, "delete from SSH_CONFIG where DB_CFG_ID = ?",
                    List.of(dbCfgId));
            return ResultGenerator.genOkResult();
        }

        // 检查是否已存在SSH配置
        int exists = DbUtil.queryForInt(connection,
                "select count(1) from SSH_CONFIG where DB_CFG_ID = ?", List.of(dbCfgId));

        String encryptedPassword = null;
        // SSH secrets are encrypted with JksTool in both modes, unlike connection passwords, which
        // switch to AES-GCM when an H2 password is set.
        if (sshServer.getPassword() != null && !sshServer.getPassword().isBlank()) {
            try {
                encryptedPassword = JksTool.encrypt(sshServer.getPassword());
            } catch (Exception e) {
                log.error("Failed to encrypt SSH password", e);
                encryptedPassword = sshServer.getPassword();
            }
        }
        String encryptedPassphrase = null;
        if (sshServer.getKeyPassphrase() != null && !sshServer.getKeyPassphrase().isBlank()) {
            try {
                encryptedPassphrase = JksTool.encrypt(sshServer.getKeyPassphrase());
            } catch (Exception e) {
                log.error("Failed to encrypt key passphrase", e);
                encryptedPassphrase = sshServer.getKeyPassphrase();
            }
        }

        String enabled = "1";

        int result;
        // The earlier count decides between update and insert, keeping one row per config id.
        if (exists > 0) {
            // 更新
            result = DbUtil.executeUpdate(connection, """
                            update SSH_CONFIG set SSH_HOST = ?, SSH_PORT = ?, SSH_USER = ?,
                                AUTH_TYPE = ?, SSH_PASSWORD = ?, KEY_PATH = ?,
                                KEY_PASSPHRASE = ?, ENABLED = ?
                            where DB_CFG_ID = ?
                            """,
                    Arrays.asList(sshServer.getHost(), sshServer.getPort(), sshServer.getUser(),
                            sshServer.getAuthType(), encryptedPassword, sshServer.getKeyPath(),
                            encryptedPassphrase, enabled, dbCfgId));
        } else {
            // 插入
            result = DbUtil.executeUpdate(connection, """
                            insert into SSH_CONFIG (DB_CFG_ID, SSH_HOST, SSH_PORT, SSH_USER,
                                AUTH_TYPE, SSH_PASSWORD, KEY_PATH, KEY_PASSPHRASE, ENABLED)
                            values (?, ?, ?, ?, ?, ?, ?, ?, ?)
                            """,
                    Arrays.asList(dbCfgId, sshServer.getHost(), sshServer.getPort(), sshServer.getUser(),
                            sshServer.getAuthType(), encryptedPassword, sshServer.getKeyPath(),
                            encryptedPassphrase, enabled));
        }

        if (result == -1) {
            log.error("Failed to save SSH config");
            return ResultGenerator.genFailedResult(tr("SaveSshConfigError"));
        }
        log.info("Saved SSH config for {}", dbCfgId);
        return ResultGenerator.genOkResult();
    }

    /**
     * 获取数据库SSH隧道配置
     *
     * @param dbCfgId 数据库配置ID
     * @return SSH配置，不存在返回null
     */
    public SshServer getSshConfig(String dbCfgId) {
        Connection connection = getConnection();
        assert connection != null;
        // No row gives null. Secrets that fail to decrypt are returned as stored, and ENABLED maps
        // to true only for 1.
        return DbUtil.queryForObject(connection,
                "select * from SSH_CONFIG where DB_CFG_ID = ?",
                List.of(dbCfgId),
                rs -> {
                    try {
                        SshServer server = new SshServer();
                        server.setHost(rs.getString("SSH_HOST"));
                        server.setPort(rs.getInt("SSH_PORT"));
                        server.setUser(rs.getString("SSH_USER"));
                        server.setAuthType(rs.getString("AUTH_TYPE"));
                        String password = rs.getString("SSH_PASSWORD");
                        if (password != null && !password.isBlank()) {
                            try {
                                server.setPassword(JksTool.decrypt(password));
                            } catch (Exception e) {
                                log.error("Failed to decrypt SSH password", e);
                                server.setPassword(password);
                            }
                        }
                        server.setKeyPath(rs.getString("KEY_PATH"));
                        String passphrase = rs.getString("KEY_PASSPHRASE");
                        if (passphrase != null && !passphrase.isBlank()) {
                            try {
                                server.setKeyPassphrase(JksTool.decrypt(passphrase));
                            } catch (Exception e) {
                                log.error("Failed to decrypt key passphrase", e);
                                server.setKeyPassphrase(passphrase);
                            }
                        }
                        server.setEnabled("1".equals(rs.getString("ENABLED")));
                        return server;
                    } catch (SQLException e) {
                        log.error("Failed to get SSH config", e);
                        return null;
                    }
                });
    }

    /**
     * 删除数据库SSH隧道配置
     *
     * @param dbCfgId 数据库配置ID
     */
    public Result<Void> deleteSshConfig(String dbCfgId) {
        Connection connection = getConnection();
        assert connection != null;
        // Deleting the tunnel of a config that has none affects zero rows and still succeeds.
        int result = DbUtil.executeUpdate(connection,
                "delete from SSH_CONFIG where DB_CFG_ID = ?", List.of(dbCfgId));
        if (result == -1) {
            log.error("Failed to delete SSH config");
            return ResultGenerator.genFailedResult(tr("DeleteSshConfigError"));
        }
        log.info("Deleted SSH config for {}", dbCfgId);
        return ResultGenerator.genOkResult();
    }

}
