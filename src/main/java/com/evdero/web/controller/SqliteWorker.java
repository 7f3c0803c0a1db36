package com.evdero.web.controller;

import static com.evdero.common.ResourceBundleHolder.tr;

import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.DateUtils;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.IndexComparator;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;
import com.evdero.web.dialects.SqliteAdapter;
import com.evdero.web.utils.DbUtil;
import com.evdero.web.utils.SqliteNativeSupport;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Table;

/**
 * SQLite 工作者实现。
 *
 * <p>每个数据库的所有任务都通过一个专用线程（Worker Thread）串行执行。
 */
@Slf4j
public class SqliteWorker extends AbstractWorker {
    /**
     * Root object type names from SqliteAdapter's getRootTypes, built once per instance in the
     * initializer below: each enum constant's name with underscores turned into spaces.
     * getObjectsFast passes this list to getObjectList when quotedId is false, where only entries
     * equal to TABLE, VIEW, INDEX or TRIGGER, ignoring case, select anything.
     */
    private final List<String> rootTypes;

    /**
     * Worker thread for each dbIdentifier. Sessions that share an identifier share the entry, so
     * their tasks queue on one thread. Entries are put by connect and getConnection and removed by
     * getConnection and disconnect; a ConcurrentHashMap because submitTask reads it from callers'
     * threads while other calls change it.
     */
    private final Map<String, SqliteThread> threadMap = new ConcurrentHashMap<>();

    {
        // 根对象类型名称（下划线替换为空格）
        rootTypes = Arrays.stream(new SqliteAdapter().getRootTypes())
                .map(Enum::name)
                .map(type -> type.replace("_", " "))
                .toList();
    }

    /**
     * Passes the memo and a SqliteAdapter factory to AbstractWorker.
     */
    public SqliteWorker(Memo memo) {
        super(memo, SqliteAdapter::new);
    }

    /**
     * Picks the database path: dbHost when it has non-blank text, otherwise dbSid when that is
     * set, and never returns null. Example: dbHost "  " with dbSid "/data/app.db" gives
     * "/data/app.db"; dbHost "/x.db" wins over any dbSid; a blank dbHost with a null dbSid is
     * returned unchanged, and null on both sides gives "".
     */
    static String resolveDatabasePath(DbCfg dbCfg) {
        String dbPath = dbCfg.getDbHost();
        if (dbPath == null || dbPath.isBlank()) {
            if (dbCfg.getDbSid() != null) {
                dbPath = dbCfg.getDbSid();
            }
        }
        return dbPath == null ? "" : dbPath;
    }

    /**
     * Prefixes the resolved path, so "/data/app.db" becomes "jdbc:sqlite:/data/app.db" and
     * ":memory:" becomes "jdbc:sqlite::memory:". Both connect and getConnection build their URL
     * here.
     */
    static String buildJdbcUrl(DbCfg dbCfg) {
        return "jdbc:sqlite:" + resolveDatabasePath(dbCfg);
    }

    /**
     * Decides whether the database lives in memory, which connect and getConnection use to skip
     * WAL journal mode. A dbType of "54" is enough on its own; otherwise the path must be exactly
     * ":memory:" or a "file:" URI containing "mode=memory", since && binds tighter than ||.
     * Example: "file:cache?mode=memory&cache=shared" counts as memory, while "/tmp/a.db" and
     * "file:/tmp/a.db" do not.
     */
    static boolean isMemory(DbCfg dbCfg) {
        if ("54".equals(dbCfg.getDbType())) return true;
        String dbPath = resolveDatabasePath(dbCfg);
        return ":memory:".equals(dbPath) || dbPath.startsWith("file:") && dbPath.contains("mode=memory");
    }

    // 转义 SQL 字符串字面量中的单引号
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public Result<String> connect(DbCfg dbCfg) {
        Connection connection;
        String sessionId;

        // Any live session on the same dbIdentifier makes this a cheap path: the new session gets
        // its own id but the same Connection object and, through threadMap, the same worker
        // thread. The options in this dbCfg are not applied, because no connection is opened.
        Optional<Session> any = sessionMap.values().stream().filter(s ->
                s.getDbCfg().getDbIdentifier().equals(dbCfg.getDbIdentifier())).findFirst();
        if (any.isPresent()) {
            Session sourceSession = any.get();
            sessionId = UUIDUtil.randomString();
            sessionMap.put(sessionId, createSession(sessionId, sourceSession.getConnection(), dbCfg));
            return ResultGenerator.genOkResult(sessionId);
        }
        // 创建连接
        Properties fullOptions = new Properties();
        // Flattens every option group of dbOpt into one Properties set for the driver, dropping
        // null and blank values; if two groups hold the same key, the one set last wins.
        if (dbCfg.getDbOpt() != null) {
            dbCfg.getDbOpt().values().forEach(group ->
                    group.forEach((key, value) -> {
                        if (value != null && !value.toString().isBlank()) {
                            fullOptions.setProperty(key, value.toString());
                        }
                    }));
        }
        // Workaround for Windows
        String jdbcUrl = buildJdbcUrl(dbCfg);
        // isMemory is decided from the configured path before the URL text is altered below.
        boolean isMemory = isMemory(dbCfg);
        // On Windows, backslashes in the URL become forward slashes, e.g. jdbc:sqlite:C:\data\a.db
        // turns into jdbc:sqlite:C:/data/a.db.
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            jdbcUrl = jdbcUrl.replace("\\", "/");
        }
        try {
            // ensureLoaded runs before the driver is asked for a connection; a LinkageError from
            // it or from the driver is caught below, logged as a warning and reported through
            // SqliteNativeSupport.describe instead of escaping as an Error.
            SqliteNativeSupport.ensureLoaded();
            connection = DriverManager.getConnection(jdbcUrl, fullOptions);
            if (connection == null) {
                return ResultGenerator.genFailedResult(tr("ConnectFailed"));
            }
            // Foreign key enforcement is a per-connection setting in SQLite, so it is switched on
            // for each new connection; WAL journal mode is set only when isMemory is false.
            try (Statement st = connection.createStatement()) {
                st.execute("PRAGMA foreign_keys = ON");
                if (!isMemory) {
                    st.execute("PRAGMA journal_mode = WAL");
                }
            }
            // With auto-commit off, every change stays in an open transaction until execute or
            // executeBatch commits under their auto-commit rule, or commit, rollback or disconnect
            // ends it.
            connection.setAutoCommit(false);
            // The session is stored before its worker starts; until the threadMap put below has
            // run, submitTask for this identifier fails with "Worker thread not found".
            sessionId = UUIDUtil.randomString();
            sessionMap.put(sessionId, createSession(sessionId, connection, dbCfg));
            // 启动工作线程
            SqliteThread workerThread = new SqliteThread(dbCfg.getDbIdentifier());
            // The thread is started before it is published in threadMap, so it is already polling
            // when the first task can be offered.
            workerThread.start();
            threadMap.put(dbCfg.getDbIdentifier(), workerThread);
        } catch (SQLException e) {
            log.error("Failed to connect to SQLite", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        } catch (LinkageError e) {
            log.warn("Failed to connect to SQLite", e);
            return ResultGenerator.genFailedResult(SqliteNativeSupport.describe(e));
        }
        return ResultGenerator.genOkResult(sessionId);
    }

    @Override
    public Result<String> reconnect(DbCfg dbCfg, String oldSessionId) {
        // An unknown old id makes reconnect the same as connect. Otherwise the path depends on
        // whether other sessions use the same database.
        Session oldSession = sessionMap.get(oldSessionId);
        if (oldSession != null) {

            // 验证是否存在关联到相同数据库的其他会话
            boolean hasOtherSessions = sessionMap.values().stream().anyMatch(session ->
                    !Objects.equals(session.getSessionId(), oldSessionId) &&
                            session.getDbCfg().getDbIdentifier().equals(oldSession.getDbCfg().getDbIdentifier())
            );

            // Other sessions still use the shared connection, so only the old id is dropped;
            // connect then finds one of those sessions and returns a new id bound to the same
            // connection and worker.
            if (hasOtherSessions) {
                log.info("Other sessions exist for the same database, not closing connection yet");
                sessionMap.remove(oldSessionId);
                return connect(dbCfg);
            }

            try {
                // Cleanup runs as a task on the database's worker thread so it cannot overlap a
                // running task: cached results are cleared, the result sets in getResultSetMap
                // closed, the open transaction rolled back and the connection closed. Errors from
                // these steps are logged and do not stop the new connection from being opened.
                submitTask(oldSessionId, () -> {
                    oldSession.clearResult();
                    Connection conn = oldSession.getConnection();
                    if (conn != null) {
                        // 关闭OldSession中的所有结果集
                        oldSession.getResultSetMap().values().forEach(resultSet -> {
                            try {
                                resultSet.close();
                            } catch (SQLException e) {
                                log.error("Failed to close statement", e);
                            }
                        });

                        try {
                            conn.rollback();
                            conn.close();
                        } catch (SQLException e) {
                            log.error("Failed to disconnect", e);
                        }
                    }
                    return null;
                });
            } catch (Exception e) {
                log.error("Error during old session cleanup", e);
                // 继续尝试创建新连接
            } finally {
                // The old id is removed whether or not cleanup succeeded. This must happen before
                // connect, which would otherwise find this session by its dbIdentifier and hand
                // back its closed connection.
                sessionMap.remove(oldSessionId);
            }
        }
        return connect(dbCfg);
    }

    @Override
    public Result<Void> setDefaultSchema(String sessionId, String schemaName) {
        // Accepts any schema name, changes nothing and always returns success.
        return ResultGenerator.genOkResult();
    }

    @Override
    protected Connection getConnection(String sessionId) {
        // Returns the session's connection, reopening it when it is null or closed. A missing
        // session yields null.
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            sessionMap.remove(sessionId);
            return null;
        }
        // 判断连接是否有效
        Connection connection = session.getConnection();
        try {
            if (connection == null || connection.isClosed()) {
                // 关闭并移除旧的线程
                SqliteThread thread = threadMap.get(session.getDbCfg().getDbIdentifier());
                if (thread != null) {
                    thread.shutdown();
                    threadMap.remove(session.getDbCfg().getDbIdentifier());
                }

                // 尝试创建连接
                DbCfg dbCfg = session.getDbCfg();
                Properties props = new Properties();
                // Unlike connect, only null option values are skipped here; blank strings are
                // passed to the driver as they are.
                if (dbCfg.getDbOpt() != null) {
                    dbCfg.getDbOpt().values().forEach(group ->
                            group.forEach((key, value) -> {
                                if (value != null) {
                                    props.setProperty(key, value.toString());
                                }
                            }));
                }
                String jdbcUrl = buildJdbcUrl(dbCfg);
                SqliteNativeSupport.ensureLoaded();
                connection = DriverManager.getConnection(jdbcUrl, props);
                if (connection == null) {
                    return null;
                }
                try (Statement st = connection.createStatement()) {
                    st.execute("PRAGMA foreign_keys = ON");
                    if (!isMemory(dbCfg)) {
                        st.execute("PRAGMA journal_mode = WAL");
                    }
                }
                connection.setAutoCommit(false);
                session.setConnection(connection);

                // 启动新的工作线程
                SqliteThread workerThread = new SqliteThread(dbCfg.getDbIdentifier());
                workerThread.start();
                threadMap.put(dbCfg.getDbIdentifier(), workerThread);
                return connection;
            }
            return connection;
        } catch (SQLException e) {
            // Any failure while checking or reopening ends with null, which the callers in this
            // class turn into ConnectFailed or SessionInvalid.
            log.error("Failed to reconnect to SQLite", e);
        } catch (LinkageError e) {
            log.warn("Failed to reconnect to SQLite", e);
        }
        return null;
    }

    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        try {
            return submitTask(sessionId, () -> {
                List<DBSchema> schemaList = new ArrayList<>();
                Connection connection = getConnection(sessionId);
                if (connection != null) {
                    // 获取所有schema列表
                    String sql = "PRAGMA database_list";
                    List<DBSchema> schemas = DbUtil.queryForList(connection, sql, rs -> {
                        DBSchema schema = new DBSchema();
                        try {
                            schema.setSchemaName(rs.getString("name"));
                        } catch (SQLException e) {
                            log.error("Failed to get schema", e);
                        }
                        return schema;
                    });
                    schemaList.addAll(schemas);
                }
                return ResultGenerator.genOkResult(schemaList);
            });
        } catch (Exception e) {
            log.error("Failed to get schema list", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> types) {
        // The connection is fetched, and reopened if dead, on the caller's thread before the task
        // is queued; the task then uses that same object.
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }
        try {
            return submitTask(sessionId, () -> {
                List<DbObject> objectList = new ArrayList<>();

                String finalSchemaName = schemaName == null ? "main" : schemaName;
                // An empty types list means everything: tables, views, and, through the else
                // branch below, indexes and triggers. Type names match case-insensitively, so
                // "table" and "TABLE" both select tables.
                if (types.isEmpty() || types.stream().anyMatch(type -> type.equalsIgnoreCase("TABLE"))) {
                    // 获取所有表
                    String sql = "SELECT name, type FROM pragma_table_list()\n" +
                            "WHERE schema = ? AND type = 'table' AND name NOT LIKE 'sqlite_%'\n" +
                            "ORDER BY name\n";
                    // In the filter above, the underscore is itself a LIKE wildcard, so the
                    // pattern drops every name that starts with sqlite and has at least one more
                    // character, such as sqlite_sequence or sqlitedata. Object ids are
                    // Objects.hash(schema, name), so the same object gets the same id on every
                    // call, and tables, views, indexes and triggers share one id space.
                    List<DbObject> tables = DbUtil.queryForList(connection, sql, List.of(finalSchemaName), rs -> {
                        DbObject dbObject = new DbObject();
                        try {
                            dbObject.setObjectName(rs.getString("name"));
                            dbObject.setSchemaName(finalSchemaName);
                            dbObject.setObjectId(Objects.hash(finalSchemaName, dbObject.getObjectName()));
                            dbObject.setObjectType(ObjectType.TABLE);
                        } catch (SQLException e) {
                            log.error("Failed to get table object", e);
                        }
                        return dbObject;
                    });
                    objectList.addAll(tables);
                }
                // The view query has no sqlite_ name filter, unlike the table query.
                if (types.isEmpty() || types.stream().anyMatch(type -> type.equalsIgnoreCase("VIEW"))) {
                    // 获取所有视图
                    String sql = "SELECT name, type FROM pragma_table_list()\n" +
                            "WHERE schema = ? AND type = 'view'\n" +
                            "ORDER BY name\n";
                    List<DbObject> views = DbUtil.queryForList(connection, sql, List.of(finalSchemaName), rs -> {
                        DbObject dbObject = new DbObject();
                        try {
                            dbObject.setObjectName(rs.getString("name"));
                            dbObject.setSchemaName(finalSchemaName);
                            dbObject.setObjectId(Objects.hash(finalSchemaName, dbObject.getObjectName()));
                            dbObject.setObjectType(ObjectType.VIEW);
                        } catch (SQLException e) {
                            log.error("Failed to get view object", e);
                        }
                        return dbObject;
                    });
                    objectList.addAll(views);
                }
                // 从sqlite_master获取索引和触发器
                if (!types.isEmpty()) {
                    // Only INDEX and TRIGGER entries are kept, turned into lowercase sqlite_master
                    // type values and joined into an IN list. Example: ["TABLE", "Index",
                    // "TRIGGER"] gives ('index','trigger'). With neither requested, no
                    // sqlite_master query runs at all.
                    List<String> subTypes = types.stream().filter(type -> type.equalsIgnoreCase("INDEX") || type.equalsIgnoreCase("TRIGGER")).toList();
                    if (!subTypes.isEmpty()) {
                        String typeList = subTypes.stream().map(s -> s.replace("_", " ").toLowerCase())
                                .collect(Collectors.joining("','", "('", "')"));
                        String sql = "SELECT type, name FROM sqlite_master WHERE type IN %s ORDER BY type, name".formatted(typeList);
                        // This query has no schema condition; its rows are only labelled with
                        // finalSchemaName. A type other than index or trigger would leave
                        // objectType null, though the IN list admits only those two.
                        List<DbObject> subObjects = DbUtil.queryForList(connection, sql, rs -> {
                            DbObject dbObject = new DbObject();
                            try {
                                String typeStr = rs.getString("type");
                                dbObject.setObjectName(rs.getString("name"));
                                dbObject.setSchemaName(finalSchemaName);
                                dbObject.setObjectId(Objects.hash(finalSchemaName, dbObject.getObjectName()));
                                dbObject.setObjectType(switch (typeStr.toUpperCase()) {
                                    case "INDEX" -> ObjectType.INDEX;
                                    case "TRIGGER" -> ObjectType.TRIGGER;
                                    default -> null;
                                });
                            } catch (SQLException e) {
                                log.error("Failed to get object", e);
                            }
                            return dbObject;
                        });
                        objectList.addAll(subObjects);
                    }
                } else {
                    // Empty types: every index and trigger, ordered by type, so indexes come
                    // before triggers, then by name.
                    String sql = """
                            SELECT type, name FROM sqlite_master
                            WHERE type IN ('index', 'trigger')
                            ORDER BY type, name
                            """;
                    List<DbObject> subObjects = DbUtil.queryForList(connection, sql, rs -> {
                        DbObject dbObject = new DbObject();
                        try {
                            String typeStr = rs.getString("type");
                            dbObject.setObjectName(rs.getString("name"));
                            dbObject.setSchemaName(finalSchemaName);
                            dbObject.setObjectId(Objects.hash(finalSchemaName, dbObject.getObjectName()));
                            dbObject.setObjectType(switch (typeStr.toUpperCase()) {
                                case "INDEX" -> ObjectType.INDEX;
                                case "TRIGGER" -> ObjectType.TRIGGER;
                                default -> null;
                            });
                        } catch (SQLException e) {
                            log.error("Failed to get object", e);
                        }
                        return dbObject;
                    });
                    objectList.addAll(subObjects);
                }
                return ResultGenerator.genOkResult(objectList);
            });
        } catch (Exception e) {
            log.error("Failed to get object list", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName) {
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }
        try {
            return submitTask(sessionId, () -> {
                List<DbObject> objectList = new ArrayList<>();
                String finalSchemaName = schemaName == null ? "main" : schemaName;

                String sql = """
                        SELECT name, type FROM pragma_table_list()
                        WHERE schema = ? AND name NOT LIKE 'sqlite_%'
                        ORDER BY type, name
                        """;
                List<DbObject> tables = DbUtil.queryForList(connection, sql, List.of(finalSchemaName), rs -> {
                    DbObject dbObject = new DbObject();
                    try {
                        String type = rs.getString("type");
                        dbObject.setObjectName(rs.getString("name"));
                        dbObject.setSchemaName(finalSchemaName);
                        dbObject.setObjectId(Objects.hash(finalSchemaName, dbObject.getObjectName()));
                        dbObject.setObjectType(switch (type.toUpperCase()) {
                            case "TABLE" -> ObjectType.TABLE;
                            case "VIEW" -> ObjectType.VIEW;
                            default -> null;
                        });
                    } catch (SQLException e) {
                        log.error("Failed to get object", e);
                    }
                    return dbObject;
                });
                objectList.addAll(tables);

                // The same variable is reused for the second query, which, as in getObjectList,
                // has no schema condition.
                sql = "SELECT type, name FROM sqlite_master\n" +
                        "WHERE type IN ('index', 'trigger')\n" +
                        "ORDER BY type, name\n";
                List<DbObject> subObjects = DbUtil.queryForList(connection, sql, rs -> {
                    DbObject dbObject = new DbObject();
                    try {
                        String typeStr = rs.getString("type");
                        dbObject.setObjectName(rs.getString("name"));
                        dbObject.setSchemaName(finalSchemaName);
                        dbObject.setObjectId(Objects.hash(finalSchemaName, dbObject.getObjectName()));
                        dbObject.setObjectType(switch (typeStr.toUpperCase()) {
                            case "INDEX" -> ObjectType.INDEX;
                            case "TRIGGER" -> ObjectType.TRIGGER;
                            default -> null;
                        });
                    } catch (SQLException e) {
                        log.error("Failed to get object", e);
                    }
                    return dbObject;
                });
                objectList.addAll(subObjects);
                return ResultGenerator.genOkResult(objectList);
            });
        } catch (Exception e) {
            log.error("Failed to get exportable objects", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        // Returns table names with their schema only; columns, indexes and object ids are not
        // filled. The list is ordered by name and uses the same sqlite_ name filter as
        // getObjectList.
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }
        try {
            return submitTask(sessionId, () -> {
                String finalSchemaName = schemaName == null ? "main" : schemaName;
                String sql = "SELECT name FROM pragma_table_list()\n" +
                        "WHERE schema = ? AND type = 'table' AND name NOT LIKE 'sqlite_%'\n" +
                        "ORDER BY name\n";

                List<DbTable> tables = DbUtil.queryForList(connection, sql, List.of(finalSchemaName), rs -> {
                    DbTable table = new DbTable();
                    try {
                        table.setName(rs.getString("name"));
                        table.setSchemaName(finalSchemaName);
                    } catch (SQLException e) {
                        log.error("Failed to get table", e);
                    }
                    return table;
                });
                return ResultGenerator.genOkResult(tables);
            });
        } catch (Exception e) {
            log.error("Failed to get tables", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String tableName) {
        // Checks the session and connection on the caller's thread, reporting both failures as
        // SessionInvalid, then runs internalFetch on the worker thread.
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        try {
            return submitTask(sessionId, () -> internalFetch(sessionId, schemaName, tableName, connection));
        } catch (Exception e) {
            log.error("Failed to get table or view", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Builds the full description of a table or view; getTableAndView and loadDDL call it from
     * inside their tasks, since it issues several queries on the shared connection. Columns come
     * first: an empty column list is reported as TableNotFound before the object type is checked,
     * so a name that matches nothing usually ends there.
     */
    private Result<? extends DbTableOrView> internalFetch(String sessionId, String schemaName, String tableName, Connection connection) {
        String finalSchemaName = schemaName == null ? "main" : schemaName;
        List<DbColumn> columns = getColumns(sessionId, schemaName, tableName, connection);
        if (columns.isEmpty()) {
            return ResultGenerator.genFailedResult(tr("TableNotFound").formatted(tableName));
        }
        // 查询对象类型
        String type = DbUtil.queryForObject(connection, "SELECT name, type FROM pragma_table_list()\n" +
                "WHERE schema = ? AND name = ?\n", List.of(finalSchemaName, tableName), rs -> {
            try {
                return rs.getString("type");
            } catch (SQLException e) {
                log.error("Failed to get object type", e);
            }
            return null;
        });
        if (type != null && type.equalsIgnoreCase("table")) {
            DbTable dbTable = new DbTable();
            dbTable.setName(tableName);
            dbTable.setSchemaName(finalSchemaName);
            // Uses the same hash as getObjectList, so this DbTable carries the id of its list
            // entry.
            dbTable.setObjectId(Objects.hash(finalSchemaName, dbTable.getName()));
            dbTable.getColumns().addAll(columns);
            // 获取约束
            List<DbTable.Constraint> constraints = getConstraints(schemaName, tableName, connection);
            dbTable.getConstraints().addAll(constraints);
            // 获取索引信息
            List<DbTable.Index> indices = getIndices(schemaName, tableName, connection);
            dbTable.getIndices().addAll(indices);
            // 获取触发器
            List<DbTrigger> triggers = getTriggers(schemaName, tableName, connection);
            dbTable.getTriggers().addAll(triggers);
            return ResultGenerator.genOkResult(dbTable);
        } else if (type != null && type.equalsIgnoreCase("view")) {
            // 尝试查询视图
            String sql = DbUtil.queryForObject(connection, "SELECT sql FROM sqlite_master WHERE type = 'view' AND name = ?\n",
                    List.of(tableName), rs -> {
                        try {
                            return rs.getString("sql");
                        } catch (SQLException e) {
                            log.error("Failed to get view definition", e);
                        }
                        return null;
                    });
            // The view text is looked up by name alone, without a schema condition; no matching
            // row leaves the definition null.
            DbView view = new DbView();
            view.setName(tableName);
            view.setSchemaName(finalSchemaName);
            view.setObjectId(Objects.hash(finalSchemaName, view.getName()));
            view.setDefinition(sql);
            view.getColumns().addAll(columns);
            return ResultGenerator.genOkResult(view);
        }
        return ResultGenerator.genFailedResult(tr("TableOrViewNotFound").formatted(tableName));
    }

    private List<DbColumn> getColumns(String sessionId, String schemaName, String tableName, Connection connection) {
        String sqlStr = "PRAGMA table_xinfo('" + escapeLiteral(tableName) + "')";
        return DbUtil.queryForList(connection, sqlStr, rs -> {
            DbColumn column = new DbColumn();
            try {
                column.setObjectId(rs.getInt("cid"));
                column.setName(rs.getString("name"));
                column.setTypeName(rs.getString("type"));
                column.setNullable(rs.getInt("notnull") == 0);
                column.setValue(rs.getString("dflt_value"));
                column.setSchemaName(schemaName == null ? "main" : schemaName);
                column.setTableName(tableName);
                column.setType(getSessionAdapter(sessionId).getSqlType(column.getTypeName()));
            } catch (SQLException e) {
                log.error("Failed to get column", e);
            }
            return column;
        });
    }

    private List<DbTable.Constraint> getConstraints(String schemaName, String tableName, Connection connection) {
        List<DbTable.Constraint> constraints = new ArrayList<>();
        // 获取主键约束
        String sql = "PRAGMA table_info('" + escapeLiteral(tableName) + "')";
        // Key is the column's position in the primary key, counting from 1; columns with pk 0 are
        // not part of it. The row mapper returns null and only fills this map, so the list DbUtil
        // returns is ignored.
        Map<Integer, List<String>> pkCols = new HashMap<>();
        DbUtil.queryForList(connection, sql, rs -> {
            try {
                if (rs.getInt("pk") > 0) {
                    pkCols.computeIfAbsent(rs.getInt("pk"), k -> new ArrayList<>()).add(rs.getString("name"));
                }
            } catch (SQLException e) {
                log.error("Failed to get PK constraint", e);
            }
            return null;
        });
        // All key columns form a single constraint whose name and type are PRIMARY KEY. Its
        // condition joins the names with a bare comma, e.g. key columns a and b give "a,b", in the
        // iteration order of pkCols' values.
        if (!pkCols.isEmpty()) {
            DbTable.Constraint constraint = new DbTable.Constraint();
            constraint.setName("PRIMARY KEY");
            constraint.setType("PRIMARY KEY");
            constraint.setSchemaName(schemaName == null ? "main" : schemaName);
            constraint.setTableName(tableName);
            constraint.setObjectId(Objects.hash(constraint.getSchemaName(), tableName, constraint.getName()));
            constraint.setColumnNames(pkCols.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
            constraint.setCondition(String.join(",", constraint.getColumnNames()));
            constraints.add(constraint);
        }
        // foreign_key_list gives one row per column pair of each foreign key, and id numbers the
        // keys, so a two-column key yields two rows sharing one id.
        List<Map<String, Object>> fkList = DbUtil.queryForList(connection, "PRAGMA foreign_key_list('" + escapeLiteral(tableName) + "')", rs -> {
            Map<String, Object> result = new HashMap<>();
            try {
                result.put("id", rs.getInt("id"));
                result.put("from", rs.getString("from"));
                result.put("to", rs.getString("to"));
                result.put("table", rs.getString("table"));
            } catch (SQLException e) {
                log.error("Failed to get FK constraint", e);
            }
            return result;
        });

        // Foreign key rows are grouped by their id, so the rows of a multi-column key form one
        // constraint that carries all of its column pairs.
        Map<DbTable.Constraint, List<String>> fkMap = new LinkedHashMap<>();
        // The LinkedHashMap keeps keys in the order their first row appears. Example: a row with
        // id 0, from cust_id, to id and table customers, read for table orders, becomes
        // FK_orders_0 with refTable customers and refColumns "id".
        fkList.stream()
                .collect(Collectors.groupingBy(row -> row.get("id"), LinkedHashMap::new, Collectors.toList()))
                .values().forEach(rows -> {
                    Map<String, Object> map = rows.get(0);
                    DbTable.Constraint constraint = new DbTable.Constraint();
                    constraint.setName("FK_" + tableName + "_" + map.get("id"));
                    constraint.setType("FOREIGN KEY");
                    constraint.setSchemaName(schemaName == null ? "main" : schemaName);
                    constraint.setTableName(tableName);
                    constraint.setObjectId(Objects.hash(constraint.getSchemaName(), tableName, constraint.getName()));
                    constraint.setRefTable((String) map.get("table"));
                    // The referenced columns are joined from the rows' "to" values, while the local
                    // "from" columns are gathered into the group list.
                    List<String> refCols = rows.stream().map(r -> (String) r.get("to")).filter(Objects::nonNull).toList();
                    // refColumns stays null when every to value of the key is null.
                    constraint.setRefColumns(refCols.isEmpty() ? null : String.join(", ", refCols));
                    fkMap.put(constraint, rows.stream().map(r -> (String) r.get("from")).filter(Objects::nonNull).collect(Collectors.toList()));
                });

        // The loop above never sets a condition, so each foreign key's condition becomes its local
        // from columns joined with ", ", a comma and space, unlike the bare comma used for PRIMARY
        // KEY.
        constraints.addAll(
                fkMap.entrySet().stream()
                        .map(entry -> {
                            DbTable.Constraint constraint = entry.getKey();

                            List<String> cols = entry.getValue();
                            constraint.setColumnNames(cols); // 设置列名列表
                            if (StringUtils.isBlank(constraint.getCondition())) {
                                constraint.setCondition(String.join(", ", cols));
                            }

                            return constraint;
                        })
                        .collect(Collectors.toCollection(ArrayList::new))
        );

        return constraints;
    }

    private List<DbTable.Index> getIndices(String schemaName, String tableName, Connection connection) {
        String sql;
        sql = "PRAGMA index_list('" + escapeLiteral(tableName) + "')";
        // Counter for objectId, giving 1, 2, 3 in index_list order. The numbering happens before
        // the sort below, so ids follow index_list order, not the final order, and are only unique
        // within this table and call.
        AtomicInteger key = new AtomicInteger(0);
        List<DbTable.Index> indices = new ArrayList<>();
        for (Map<String, Object> objectMap : DbUtil.queryForList(connection, sql, rs -> {
            Map<String, Object> objMap = new HashMap<>();
            try {
                objMap.put("name", rs.getString("name"));
                objMap.put("unique", rs.getInt("unique") == 1);
                objMap.put("origin", rs.getString("origin"));
            } catch (SQLException e) {
                log.error("Failed to get index", e);
            }
            return objMap;
        })) {
            String name = (String) objectMap.get("name");
            boolean isUnique = (Boolean) objectMap.get("unique");
            String origin = (String) objectMap.get("origin");

            // index_xinfo also returns auxiliary columns such as the rowid with key 0; only rows
            // with key 1, the indexed columns, are kept. Columns of an expression come back with a
            // null name and are dropped by the nonNull filter.
            List<String> columns = DbUtil.queryForList(connection, "PRAGMA index_xinfo('" + escapeLiteral(name) + "')", rs -> {
                try {
                    if (rs.getInt("key") != 1) return null;
                    return rs.getString("name");
                } catch (SQLException e) {
                    log.error("Failed to get index column", e);
                }
                return null;
            }).stream().filter(Objects::nonNull).collect(Collectors.toList());

            DbTable.Index index = new DbTable.Index();
            index.setObjectId(key.incrementAndGet());
            index.setSchemaName(schemaName == null ? "main" : schemaName);
            index.setIndexName(name);
            index.setTableName(tableName);
            // Every index is reported as BTREE. primaryIndex is true only for origin pk; origin c,
            // from CREATE INDEX, and origin u, from a UNIQUE constraint, are not primary.
            index.setType("BTREE");
            index.setUnique(isUnique);
            index.setPrimaryIndex("pk".equalsIgnoreCase(origin));
            index.setColumnNames(columns);
            indices.add(index);
        }
        indices.sort(new IndexComparator());
        return indices;
    }

    /**
     * Triggers are matched on tbl_name without a schema condition; description carries the full
     * CREATE TRIGGER text stored in sqlite_master.
     */
    private List<DbTrigger> getTriggers(String schemaName, String tableName, Connection connection) {
        String trgSql = "SELECT name, sql\n" +
                "FROM sqlite_master\n" +
                "WHERE type = 'trigger'\n" +
                "AND tbl_name = ?\n";
        return DbUtil.queryForList(connection, trgSql, List.of(tableName), rs -> {
            DbTrigger trigger = new DbTrigger();
            try {
                trigger.setName(rs.getString("name"));
                trigger.setSchemaName(schemaName == null ? "main" : schemaName);
                trigger.setTableName(tableName);
                trigger.setDescription(rs.getString("sql"));
            } catch (SQLException e) {
                log.error("Failed to get trigger", e);
            }
            return trigger;
        });
    }

    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        // Resolves an index name in two steps: sqlite_master gives its table, then getIndices for
        // that table is searched for the exact, case-sensitive name. Either miss reports
        // IndexNotFound.
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }
        try {
            return submitTask(sessionId, () -> {
                // 查询索引信息
                String tblName = DbUtil.queryForObject(connection, "SELECT tbl_name\n" +
                        "FROM sqlite_master\n" +
                        "WHERE type = 'index' AND name = ?\n", List.of(indexName), rs -> {
                    try {
                        return rs.getString("tbl_name");
                    } catch (SQLException e) {
                        log.error("Failed to get table name", e);
                    }
                    return null;
                });
                if (tblName == null) {
                    return ResultGenerator.genFailedResult(tr("IndexNotFound").formatted(indexName));
                }
                // 根据表查询索引信息
                List<DbTable.Index> indices = getIndices(schemaName, tblName, connection);
                DbTable.Index index = indices.stream().filter(obj -> obj.getIndexName().equals(indexName)).findFirst().orElse(null);
                if (index == null) {
                    return ResultGenerator.genFailedResult(tr("IndexNotFound").formatted(indexName));
                }
                return ResultGenerator.genOkResult(index);
            });
        } catch (Exception e) {
            log.error("Failed to get index", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        // Looking up a constraint by name always fails with OperationNotSupported; constraints are
        // only returned as part of a table from getTableAndView.
        return ResultGenerator.genFailedResult(tr("OperationNotSupported"));
    }

    @Override
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption opt) {
        // Produces the CREATE text of one object on the worker thread, or UnsupportedObjectType
        // when none can be produced.
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        try {
            return submitTask(sessionId, () -> {
                String objectName = dbObject.getObjectName();
                String ddl = null;
                // TABLE DDL is generated by the session adapter from the DbTable that
                // internalFetch assembles, rather than read from sqlite_master; VIEW, INDEX and
                // TRIGGER return the stored CREATE text.
                switch (dbObject.getObjectType()) {
                    case TABLE -> {
                        Result<?> result = internalFetch(sessionId, dbObject.getSchemaName(), objectName, connection);
                        // Only a successful fetch whose data is a DbTable produces DDL; a failed
                        // fetch, or one that found a view under this name, leaves ddl null.
                        if (result.getCode().equals(200) && result.getData() instanceof DbTable table) {
                            ddl = getSessionAdapter(sessionId).getTableDDL(table, opt);
                        }
                    }
                    case VIEW, INDEX, TRIGGER -> {
                        // The lowercased enum name is the sqlite_master type, e.g. TRIGGER becomes
                        // 'trigger'; the object name is escaped and inlined. No matching row
                        // leaves ddl null, as does any object type with no case here.
                        String objectTypeStr = dbObject.getObjectType().name().toLowerCase();
                        String sql = "SELECT sql FROM sqlite_master WHERE type = '%s' AND name = '%s'\n"
                                .formatted(objectTypeStr, escapeLiteral(objectName));
                        ddl = DbUtil.queryForString(connection, sql);
                    }
                }
                // A null ddl is always reported as UnsupportedObjectType, including a TABLE that
                // internalFetch could not find.
                if (ddl == null) {
                    return ResultGenerator.genFailedResult(tr("UnsupportedObjectType").formatted(objectName));
                }
                return ResultGenerator.genOkResult(ddl);
            });
        } catch (Exception e) {
            log.error("Failed to load DDL", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<DbData> execute(String sessionId, SqlWrapper wrapper) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        // As in the other entry points, the connection is checked, and reopened if dead, on the
        // caller's thread; all statement work then happens inside the task.
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }
        try {
            return submitTask(sessionId, () -> {
                // 执行SQL
                final String finalSql = wrapper.getSql().trim();
                log.info("SQL for execute: {}", finalSql);
                String executionId = wrapper.getExecutionId();
                // Declared outside the try so the SQLException handler below can close it.
                PreparedStatement ps = null;
                try {
                    // 处理参数并执行SQL
                    var beginTime = System.currentTimeMillis();
                    // Inserts are prepared with RETURN_GENERATED_KEYS so the non-query branch can
                    // read the new row back by its key.
                    if (wrapper.isInsert()) {
                        ps = connection.prepareStatement(finalSql, PreparedStatement.RETURN_GENERATED_KEYS);
                    } else {
                        ps = connection.prepareStatement(finalSql);
                    }
                    // Parameters are bound one by one in list order through processInParam; the
                    // first failure closes the statement and ends the task with that message,
                    // before anything is registered or executed.
                    for (int i = 0; i < wrapper.getInParams().size(); i++) {
                        Object param = wrapper.getInParams().get(i);
                        try {
                            processInParam(wrapper, i, connection, ps, param);
                        } catch (Exception e) {
                            log.error("Failed to set parameter", e);
                            if (ps != null) {
                                ps.close();
                            }
                            return ResultGenerator.genFailedResult(e.getMessage());
                        }
                    }
                    // Registered under executionId before it runs; both failure handlers below
                    // call unregisterStatement for that id.
                    registerStatement(executionId, ps);

                    // 执行SQL
                    boolean hasResultSet = ps.execute();
                    ps.setFetchSize(50);

                    DbData dbData = new DbData();
                    dbData.setResultSet(hasResultSet);
                    // A query is read page by page: column metadata first, an optional virtual
                    // ROWID column, then rows until the result ends, the page fills or the
                    // execution is cancelled.
                    if (hasResultSet) {
                        // 处理查询结果
                        ResultSet rs = ps.getResultSet();
                        registerResultSet(executionId, rs);
                        ResultSetMetaData rsm = rs.getMetaData();

                        int columnCount = rsm.getColumnCount();
                        // The DbData column index is zero-based (i - 1) while JDBC positions start
                        // at 1; each row below is filled in this same column order.
                        for (int i = 1; i <= columnCount; i++) {
                            DbData.Column column = new DbData.Column();
                            column.setTableName(rsm.getTableName(i));
                            column.setName(rsm.getColumnName(i));
                            column.setIndex(i - 1);
                            column.setLabel(rsm.getColumnLabel(i));
                            column.setTypeName(rsm.getColumnTypeName(i));
                            column.setType(rsm.getColumnType(i));
                            column.setLength(rsm.getPrecision(i));
                            column.setScale(rsm.getScale(i));
                            dbData.addColumn(column);
                        }
                        // 添加ROWID
                        Table table = wrapper.getDefaultTable();
                        // For a simple SELECT with one default table, getVirtualRowId may describe
                        // a ROWID column built on some of the table's columns. It is appended only
                        // when the result already contains every column it refers to: refs [id]
                        // with result columns id and name qualifies, a result of name alone does
                        // not. Without a schema on the parsed table, the session's dbSid is
                        // passed.
                        if (wrapper.isSimpleSelect() && table != null) {
                            String tblName = table.getName();
                            String schema = table.getSchemaName() != null ? table.getSchemaName() : session.getDbCfg().getDbSid();
                            HashSet<String> allColumns = dbData.getColumns().stream().map(DbData.Column::getName).collect(Collectors.toCollection(HashSet::new));
                            DbData.Column rowidColumn = getVirtualRowId(connection, schema, tblName);
                            if (rowidColumn != null && allColumns.containsAll(rowidColumn.getRefColumnNames())) {
                                dbData.addColumn(rowidColumn);
                            }
                        }

                        // Records whether the loop left early, for the page limit or a cancel,
                        // rather than because rs.next() returned false.
                        boolean stopped = false;
                        while (rs.next()) {
                            // 检查执行是否已被取消
                            if (isCancelled(executionId)) {
                                dbData.setPause(true);
                                log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                                stopped = true;
                                break;
                            }

                            DbData.Row row = new DbData.Row();
                            for (int i = 1; i <= columnCount; i++) {
                                // BLOB and LONGVARBINARY values are read completely into a
                                // BlobClip with a fresh id and fullLoaded set; a SQL NULL gives a
                                // clip with no content rather than a null cell.
                                if (rsm.getColumnType(i) == Types.BLOB || rsm.getColumnType(i) == Types.LONGVARBINARY) {
                                    String blobId = UUIDUtil.randomString();
                                    BlobClip blobClip = new BlobClip(session.getSessionId(), blobId);
                                    blobClip.setFullLoaded(true);
                                    InputStream inputStream = rs.getBinaryStream(i);
                                    blobClip.setType(Types.BLOB);
                                    if (inputStream != null) {
                                        // 读取完整的字节内容
                                        byte[] data = inputStream.readAllBytes();
                                        blobClip.setContent(data);
                                        inputStream.close();
                                    }
                                    row.add(blobClip);
                                } else if (rsm.getColumnType(i) == Types.DATE) {
                                    // 强制使用 String 读取
                                    String dateStr = rs.getString(i);
                                    // DATE columns are read as text and parsed with DateUtils;
                                    // null text, or text DateUtils cannot parse, gives a null
                                    // cell. The continue only moves on to the next column of the
                                    // same row.
                                    if (dateStr == null) {
                                        row.add(null);
                                        continue;
                                    }
                                    // 使用 DateUtils 工具类解析字符串
                                    java.util.Date utilDate = DateUtils.stringToDate(dateStr);

                                    if (utilDate == null) {
                                        row.add(null);
                                    } else {
                                        // 转换为 java.sql.Date 以避免传递时间部分
                                        row.add(new java.sql.Date(utilDate.getTime()));
                                    }
                                } else {
                                    // Other columns go through processData, whose callback adds
                                    // the plain getObject value; a SQLException inside the
                                    // callback is logged.
                                    processData(rsm, i, rs, session, row, (columnName, idx) -> {
                                        try {
                                            row.add(rs.getObject(idx));
                                        } catch (SQLException e) {
                                            log.error("Failed to get column value", e);
                                        }
                                    });
                                }
                            }
                            dbData.addRow(row);
                            // 读取指定条SQL记录后暂停
                            if (dbData.getRows().size() >= DbData.SIZE_PER_PAGE) {
                                stopped = true;
                                break;
                            }
                        }
                        // 只有在读取完毕情况下才能关闭
                        if (!stopped || rs.isAfterLast()) {
                            // Reached when the rows ran out: result set and statement are closed
                            // and rsId stays null. A read stopped by the page limit or a cancel
                            // has not moved past its last row, so it goes to the else branch; a
                            // result with exactly SIZE_PER_PAGE rows is therefore cached, and the
                            // following loadMoreData returns no rows.
                            rs.close();
                            ps.close();
                            dbData.setRsId(null);
                        } else {
                            // 缓存结果集后续使用
                            String rsId = UUIDUtil.randomString();
                            // The open cursor is kept in the session, and its statement stays open
                            // with it, until loadMoreData exhausts it or closeResultSet is called.
                            session.addResultSet(rsId, rs);
                            dbData.setRsId(rsId);
                        }
                    } else {
                        // A non-query reports the update count and is marked uncommitted until the
                        // auto-commit step below decides otherwise.
                        dbData.setUpdateCount(ps.getUpdateCount());
                        dbData.setUncommitted(true);

                        // 处理非查询结果
                        Table table = wrapper.getDefaultTable();
                        // After an insert into a known table, the first generated key is used to
                        // read the new row back. getPrimaryKeys gets only the table name and only
                        // its first key column is used, so the row is found by WHERE pk = key with
                        // LIMIT 1. If the insert produced no key, or no primary key is reported,
                        // no columns or rows are added.
                        if (wrapper.isInsert() && table != null) {
                            ResultSet rs2 = ps.getGeneratedKeys();
                            if (rs2.next()) {
                                DatabaseMetaData metaData = connection.getMetaData();
                                ResultSet pks = metaData.getPrimaryKeys(null, null, table.getName());
                                if (pks.next()) {
                                    String pkcol = pks.getString("COLUMN_NAME");
                                    // The table and column names are quoted through the adapter's
                                    // regularize before being inlined into the SELECT.
                                    try (PreparedStatement ps2 = connection.prepareStatement(
                                            "SELECT * FROM %s WHERE %s = ? LIMIT 1\n"
                                                    .formatted(getSessionAdapter(sessionId).regularize(table.getName(), true),
                                                            getSessionAdapter(sessionId).regularize(pkcol, true)))) {
                                        ps2.setObject(1, rs2.getObject(1));
                                        ResultSet rs = ps2.executeQuery();
                                        ResultSetMetaData rsm = rs.getMetaData();
                                        int columnCount = rsm.getColumnCount();
                                        for (int i = 1; i <= columnCount; i++) {
                                            DbData.Column column = new DbData.Column();
                                            column.setTableName(rsm.getTableName(i));
                                            column.setName(rsm.getColumnName(i));
                                            column.setLabel(rsm.getColumnLabel(i));
                                            column.setTypeName(rsm.getColumnTypeName(i));
                                            column.setType(rsm.getColumnType(i));
                                            column.setLength(rsm.getPrecision(i));
                                            column.setScale(rsm.getScale(i));
                                            dbData.addColumn(column);
                                        }
                                        // Unlike the query branch, these columns get no index
                                        // value, and the ROWID column, with the primary key column
                                        // as its only reference, is always added here.
                                        DbData.Column rowidColumn = new DbData.Column();
                                        rowidColumn.setTableName(pks.getString("TABLE_NAME"));
                                        rowidColumn.setName(pks.getString("PK_NAME"));
                                        rowidColumn.setLabel("ROWID");
                                        rowidColumn.setType(Types.ROWID);
                                        rowidColumn.setTypeName("ROWID");
                                        rowidColumn.getRefColumnNames().add(pkcol);
                                        dbData.addColumn(rowidColumn);

                                        // Read-back rows all go through processData, with no
                                        // separate BLOB or DATE handling.
                                        while (rs.next()) {
                                            DbData.Row row = new DbData.Row();
                                            for (int i = 1; i <= columnCount; i++) {
                                                processData(rsm, i, rs, session, row, (columnName, idx) -> {
                                                    try {
                                                        row.add(rs.getObject(idx));
                                                    } catch (SQLException e) {
                                                        log.error("Failed to get column value", e);
                                                    }
                                                });
                                            }
                                            dbData.addRow(row);
                                        }
                                        rs.close();
                                    }
                                }
                                pks.close();
                            }
                            rs2.close();
                        }
                        // On the non-query path the statement is closed here. For queries it is
                        // closed with the result set, when that is read to the end or closed, and
                        // stays open while the result set is cached.
                        ps.close();
                    }
                    // 自动提交
                    if (wrapper.isAutoCommit() && (dbData.getUpdateCount() > 0 || !wrapper.isDML())) {
                        // Auto-commit commits only when the wrapper asks for it and either rows
                        // changed or the wrapper does not flag the statement as DML. Example: an
                        // auto-commit DELETE matching 0 rows leaves the transaction open with
                        // uncommitted true, while an auto-commit CREATE TABLE commits even with an
                        // update count of 0.
                        connection.commit();
                        dbData.setUncommitted(false);
                    }
                    var endTime = System.currentTimeMillis();
                    log.info("SQL execution time: {}ms", endTime - beginTime);
                    dbData.setDuration(endTime - beginTime);
                    // History keeps the trimmed SQL, the start time and the measured duration, and
                    // only for successful runs whose wrapper asks to remember them.
                    if (wrapper.isRemember()) {
                        String connectionId = session.getDbCfg().getDbIdentifier();
                        memo.saveHistory(sessionId, connectionId, finalSql, beginTime, dbData.getDuration());
                    }
                    return ResultGenerator.genOkResult(dbData);
                } catch (SQLException e) {
                    // A SQL error closes the statement, returns the driver's SQLState and error
                    // code in a DbData alongside the message, and unregisters the execution.
                    if (ps != null) {
                        try {
                            ps.close();
                        } catch (SQLException ex) {
                            log.error("Failed to close statement", ex);
                        }
                    }
                    log.error("SQL execution failed", e);
                    DbData data = new DbData();
                    data.setSqlState(e.getSQLState());
                    data.setErrorCode(e.getErrorCode());
                    unregisterStatement(executionId);
                    return ResultGenerator.genFailedResult(e.getMessage(), data);
                } catch (Exception e) {
                    // Other exceptions, such as an IOException while reading a BLOB stream, return
                    // only the message.
                    log.error("SQL execution failed", e);
                    unregisterStatement(executionId);
                    return ResultGenerator.genFailedResult(e.getMessage());
                }
            });
        } catch (Exception e) {
            // Failures of submitTask itself, such as an invalid session or a missing worker
            // thread, end here as a plain message.
            log.error("Failed to execute SQL", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<DbData> executeBatch(String sessionId, SqlWrapper wrapper, List<List<Object>> paramList) {
        // Runs one prepared statement over many parameter rows as a single JDBC batch on the
        // worker thread.
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        try {
            return submitTask(sessionId, () -> {
                final String finalSql = wrapper.getSql().trim();
                log.info("SQL for executeBatch: {}", finalSql);
                String executionId = wrapper.getExecutionId();
                // try-with-resources closes the statement on every path, including an early return
                // after a failed parameter.
                try (PreparedStatement ps = connection.prepareStatement(finalSql)) {
                    registerStatement(executionId, ps);
                    long beginTime = System.currentTimeMillis();
                    // Each inner list is bound from index 0 in order and added as one batch entry;
                    // the first binding failure returns at once, before executeBatch runs.
                    for (List<Object> params : paramList) {
                        // 设置参数
                        for (int i = 0; i < params.size(); i++) {
                            try {
                                processInParam(wrapper, i, connection, ps, params.get(i));
                            } catch (Exception e) {
                                log.error("Failed to set parameter", e);
                                return ResultGenerator.genFailedResult(e.getMessage());
                            }
                        }
                        ps.addBatch();
                    }

                    // 执行批处理
                    int[] results = ps.executeBatch();
                    // Per-entry counts are summed, and JDBC's SUCCESS_NO_INFO is -2, so a total of
                    // 0 or less falls back to the number of parameter rows. Example: [1, 1, 1]
                    // gives 3; [-2, -2] sums to -4 and so gives 2; an empty paramList gives 0.
                    int totalUpdates = Arrays.stream(results).sum();

                    DbData dbData = new DbData();
                    dbData.setUpdateCount(totalUpdates > 0 ? totalUpdates : paramList.size());
                    // 自动提交
                    if (wrapper.isAutoCommit() && (dbData.getUpdateCount() > 0 || !wrapper.isDML())) {
                        // Same auto-commit rule as execute; here the else branch sets uncommitted
                        // explicitly.
                        connection.commit();
                        dbData.setUncommitted(false);
                    } else {
                        dbData.setUncommitted(true);
                    }
                    dbData.setDuration(System.currentTimeMillis() - beginTime);
                    if (wrapper.isRemember()) {
                        String connectionId = session.getDbCfg().getDbIdentifier();
                        memo.saveHistory(sessionId, connectionId, finalSql, beginTime, dbData.getDuration());
                    }
                    // Unregistered on success too, since the statement closes when the try ends.
                    unregisterStatement(executionId);
                    return ResultGenerator.genOkResult(dbData);
                } catch (SQLException e) {
                    // A failing batch returns SQLState and error code in a DbData, as execute
                    // does.
                    log.error("Batch execution failed", e);
                    DbData data = new DbData();
                    data.setSqlState(e.getSQLState());
                    data.setErrorCode(e.getErrorCode());
                    unregisterStatement(executionId);
                    return ResultGenerator.genFailedResult(e.getMessage(), data);
                }
            });
        } catch (Exception e) {
            log.error("Failed to execute batch", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<DbData> loadMoreData(String sessionId, String rsId) {
        // Continues a result set that execute cached, reading the next page on the worker thread.
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        try {
            return submitTask(sessionId, () -> {
                // 获取结果集
                ResultSet rs = session.getResultSet(rsId);
                if (rs == null) {
                    return ResultGenerator.genFailedResult(tr("InvalidResult"));
                }
                // The execution id the session holds for this rsId is looked up, and the result
                // set registered under it again; it is unregistered once the result ends.
                String executionId = session.getExecutionId(rsId);
                registerResultSet(executionId, rs);

                try {
                    DbData dbData = new DbData();
                    long beginTime = System.currentTimeMillis();

                    // Column metadata is sent with every page. No virtual ROWID column is added
                    // here, and every value, BLOB and DATE included, goes through processData.
                    ResultSetMetaData rsm = rs.getMetaData();
                    int columnCount = rsm.getColumnCount();

                    // 添加列信息
                    for (int i = 1; i <= columnCount; i++) {
                        DbData.Column column = new DbData.Column();
                        column.setTableName(rsm.getTableName(i));
                        column.setName(rsm.getColumnName(i));
                        column.setIndex(i - 1);
                        column.setLabel(rsm.getColumnLabel(i));
                        column.setTypeName(rsm.getColumnTypeName(i));
                        column.setType(rsm.getColumnType(i));
                        column.setLength(rsm.getPrecision(i));
                        column.setScale(rsm.getScale(i));
                        dbData.addColumn(column);
                    }

                    // 读取指定条SQL记录后暂停
                    while (rs.next()) {
                        // 检查执行是否已被取消
                        if (isCancelled(executionId)) {
                            // A cancel stops reading before the current row and is reported with
                            // pause set; the page limit below stops after a row without it.
                            dbData.setPause(true);
                            log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                            break;
                        }

                        DbData.Row row = new DbData.Row();
                        for (int i = 1; i <= columnCount; i++) {
                            processData(rsm, i, rs, session, row, (columnName, idx) -> {
                                try {
                                    row.add(rs.getObject(idx));
                                } catch (SQLException e) {
                                    log.error("Failed to get column value", e);
                                }
                            });
                        }
                        dbData.addRow(row);
                        // 读取指定条SQL记录后暂停
                        if (dbData.getRows().size() >= DbData.SIZE_PER_PAGE) {
                            break;
                        }
                    }

                    // Only an exhausted cursor is released: it is removed from the session and its
                    // statement closed, which under JDBC also closes the result set, then
                    // unregistered. Otherwise the same rsId is returned for the next call.
                    if (rs.isAfterLast()) {
                        dbData.setRsId(null);
                        session.removeResultSet(rsId).getStatement().close();
                        unregisterResultSet(executionId);
                    } else {
                        dbData.setRsId(rsId);
                    }
                    dbData.setDuration(System.currentTimeMillis() - beginTime);
                    return ResultGenerator.genOkResult(dbData);

                } catch (SQLException e) {
                    log.error("Failed to load more data", e);
                    return ResultGenerator.genFailedResult(e.getMessage());
                } catch (IOException e) {
                    log.error("Failed to load more data", e);
                    return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
                }
            });
        } catch (Exception e) {
            log.error("Failed to load more data", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }

    }

    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String blobId) {
        // Runs on the caller's thread without a task: it only hands back the stream the session
        // keeps under blobId, or InvalidBlob when there is none.
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        InputStream stream = session.getStream(blobId);
        if (stream == null) {
            return ResultGenerator.genFailedResult(tr("InvalidBlob"));
        }
        return ResultGenerator.genOkResult(stream);
    }

    @Override
    public Result<Void> disconnect(String sessionId, boolean rollback, String schemaName) {
        // Tears down a session; the connection itself is closed only when no other session uses
        // the same database.
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));
        }
        // 清除关联的数据
        try {
            // Cached results are cleared on the worker first, whatever happens next; an error here
            // is logged and disconnect carries on.
            submitTask(sessionId, () -> {
                session.clearResult();
                return null;
            });
        } catch (Exception e) {
            log.error("Failed to clear session results for {}", sessionId, e);
        }

        // 验证是否存在关联到相同数据库的其他会话
        boolean hasOtherSessions = sessionMap.values().stream().anyMatch(otherSession ->
                !Objects.equals(otherSession.getSessionId(), sessionId) &&
                        otherSession.getDbCfg().getDbIdentifier().equals(session.getDbCfg().getDbIdentifier())
        );

        // Another session still shares the connection and worker, so only this id is removed and
        // success returned; rollback and schemaName are ignored on this path.
        if (hasOtherSessions) {
            log.info("Other sessions exist for the same database, not closing connection yet");
            sessionMap.remove(sessionId);
            return ResultGenerator.genOkResult();
        }
        // 不存在与SessionId关联的其他数据库连接时，断开连接
        Result<Void> result;
        try {
            result = submitTask(sessionId, () -> {
                Connection connection = session.getConnection();
                if (connection == null) {
                    return ResultGenerator.genOkResult();
                }
                DbCfg dbCfg = session.getDbCfg();
                // The schema is remembered through memo only when schemaName is non-null and the
                // config id is non-blank.
                if (schemaName != null) {
                    String id = dbCfg.getId();
                    if (id != null && !id.isBlank()) {
                        memo.saveLastSchema(id, schemaName);
                    }
                }
                // A rollback failure is logged and does not stop the close; without the rollback
                // flag, no rollback is issued before close.
                if (rollback) {
                    try {
                        connection.rollback();
                    } catch (SQLException e) {
                        log.error("Failed to rollback", e);
                    }
                }
                try {
                    connection.close();
                } catch (SQLException e) {
                    log.error("Failed to close connection", e);
                    return ResultGenerator.genFailedResult(tr("CloseConnectionFailed").formatted(e.getMessage()));
                }
                log.info("Connection closed");
                return ResultGenerator.genOkResult();
            });
        } catch (Exception e) {
            log.error("Failed to disconnect session {}", sessionId, e);
            result = ResultGenerator.genFailedResult(e.getMessage());
        }
        // Only after a successful close is the session removed and the worker stopped; taking the
        // thread out of threadMap first means submitTask can no longer queue work on it. On
        // failure the session stays in sessionMap.
        if (result.getCode() == 200) {
            sessionMap.remove(sessionId);
            // 清除关联的工作线程
            SqliteThread thread = threadMap.remove(session.getDbCfg().getDbIdentifier());
            if (thread != null) {
                thread.shutdown();
            }
        }
        return result;
    }

    @Override
    public Result<Void> commit(String sessionId) {
        // Commits on the worker thread. The connection is fetched inside the task, so a dead one
        // is reopened first and the commit then applies to the fresh connection.
        try {
            return submitTask(sessionId, () -> {
                Connection connection = getConnection(sessionId);
                if (connection == null) {
                    return ResultGenerator.genFailedResult(tr("ConnectFailed"));
                }
                try {
                    connection.commit();
                    return ResultGenerator.genOkResult();
                } catch (SQLException e) {
                    log.error("Failed to commit", e);
                    return ResultGenerator.genFailedResult(tr("CommitFailed").formatted(e.getMessage()));
                }
            });
        } catch (Exception e) {
            log.error("Failed to commit", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<Void> rollback(String sessionId) {
        // Mirrors commit with connection.rollback(), also on the worker thread.
        try {
            return submitTask(sessionId, () -> {
                Connection connection = getConnection(sessionId);
                if (connection == null) {
                    return ResultGenerator.genFailedResult(tr("ConnectFailed"));
                }
                try {
                    connection.rollback();
                    return ResultGenerator.genOkResult();
                } catch (SQLException e) {
                    log.error("Failed to rollback", e);
                    return ResultGenerator.genFailedResult(tr("RollbackFailed").formatted(e.getMessage()));
                }
            });
        } catch (Exception e) {
            log.error("Failed to rollback", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<Void> closeResultSet(String sessionId, String rsId) {
        try {
            // Removes the result set cached under rsId and closes it with its statement; an
            // unknown rsId still returns success.
            return submitTask(sessionId, () -> {
                Session session = sessionMap.get(sessionId);
                if (session == null) {
                    return ResultGenerator.genFailedResult(tr("SessionInvalid"));
                }
                ResultSet resultSet = session.removeResultSet(rsId);
                if (resultSet != null) {
                    try {
                        // The statement is taken before closing, since JDBC does not allow
                        // getStatement on a closed result set.
                        Statement statement = resultSet.getStatement();
                        resultSet.close();
                        if (statement != null) {
                            statement.close();
                        }
                    } catch (SQLException e) {
                        log.error("Failed to close result set", e);
                    }
                }
                return ResultGenerator.genOkResult();
            });
        } catch (Exception e) {
            log.error("Failed to close result set", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper wrapper) {
        try {
            // Prefixes the SQL with EXPLAIN QUERY PLAN and returns the detail column of each plan
            // row, one per line, so three plan rows give three lines. The SQL is used as given,
            // without the trim that execute applies.
            return submitTask(sessionId, () -> {
                Connection connection = getConnection(sessionId);
                if (connection == null) {
                    return ResultGenerator.genFailedResult(tr("SessionInvalid"));
                }
                ExplainData data = new ExplainData();
                var result = DbUtil.queryForList(connection, "EXPLAIN QUERY PLAN " + wrapper.getSql(), rs -> {
                    try {
                        return rs.getString("detail");
                    } catch (SQLException e) {
                        log.error("Failed to get explain plan", e);
                    }
                    return null;
                });
                data.setPlainText(String.join("\n", result));
                return ResultGenerator.genOkResult(data);
            });
        } catch (Exception e) {
            log.error("Failed to explain SQL", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean quotedId) {
        // quotedId picks the type list passed to getObjectList: the inherited cacheTypes when
        // true, otherwise rootTypes.
        return getObjectList(sessionId, schemaName, quotedId ? cacheTypes : rootTypes);
    }

    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName) {
        // Unlike the other metadata calls, the column query here runs directly on the caller's
        // thread rather than through submitTask.
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(tr("ConnectFailed"));
        }
        try {
            List<DbColumn> columns = getColumns(sessionId, schemaName, tableName, connection);
            return ResultGenerator.genOkResult(columns);
        } catch (Exception e) {
            log.error("Failed to get columns", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /**
     * Routes a task to the worker thread for the session's dbIdentifier and blocks until it
     * finishes, with no timeout. Session and worker lookups fail with plain Exceptions; an
     * exception thrown by the task comes back through ExecutionException and is rethrown with its
     * original cause. A task must not call submitTask itself, since the only thread that could run
     * the inner task is the one waiting for it.
     */
    private <T> T submitTask(String sessionId, Callable<T> task) throws Exception {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            throw new Exception("Session invalid");
        }
        String dbIdentifier = session.getDbCfg().getDbIdentifier();
        SqliteThread thread = threadMap.get(dbIdentifier);
        if (thread == null) {
            throw new Exception("Worker thread not found for session " + sessionId);
        }

        CompletableFuture<T> future = new CompletableFuture<>();
        // The thread's queue is an unbounded LinkedBlockingQueue, so offer does not block and
        // fails only once Integer.MAX_VALUE tasks are waiting.
        boolean offered = thread.offer(new Task<>(task, future));
        if (!offered) {
            log.error("Failed to offer task to queue");
            throw new Exception("Failed to submit task for execution");
        }
        try {
            return future.get(); // 阻塞等待任务完成并获取结果
        } catch (ExecutionException e) {
            // 任务执行中抛出的异常被封装在 ExecutionException 中
            log.error("Task execution failed for session {}", sessionId, e.getCause());
            throw new Exception("Task execution failed", e.getCause());
        }
    }

    /**
     * One daemon thread per database that takes Tasks from its own queue and runs them one after
     * another, so the connection is used by only one task at a time; being a daemon, it does not
     * keep the JVM alive.
     */
    private static class SqliteThread extends Thread {
        /**
         * FIFO queue, so tasks run in the order submitTask offered them.
         */
        private final BlockingQueue<Task<?>> taskQueue = new LinkedBlockingQueue<>();
        /**
         * Cleared by shutdown; run checks it before each poll.
         */
        private final AtomicBoolean running = new AtomicBoolean(true);

        public SqliteThread(String dbIdentifier) {
            super("SqliteWorkerThread-" + dbIdentifier);
            this.setDaemon(true);
        }

        @Override
        public void run() {
            while (running.get()) {
                try {
                    // The 100 ms poll timeout lets the loop recheck running even when no task
                    // arrives, so a cleared flag ends the loop within about that time even without
                    // the interrupt.
                    Task<?> task = taskQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (task != null) {
                        try {
                            // Any Throwable from a task is logged and the loop goes on, so one
                            // failing task does not end the worker; Task.run already routes
                            // Exceptions into the future.
                            task.run();
                        } catch (Throwable t) {
                            log.error("Unexpected error while running task", t);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt while waiting ends the loop and restores the flag; tasks still
                    // in the queue are then never run.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        /**
         * Stops the loop and waits at most 5000 ms for the thread to end, returning even if a task
         * is still running. If the calling thread is interrupted during the wait, that is logged
         * and its flag restored.
         */
        public void shutdown() {
            running.set(false);
            this.interrupt();
            try {
                this.join(5000);
            } catch (InterruptedException e) {
                log.warn("Interrupted while waiting for thread to stop", e);
                Thread.currentThread().interrupt();
            }
        }

        public boolean offer(Task<?> task) {
            return taskQueue.offer(task);
        }
    }

    /**
     * Pairs a Callable with the future that submitTask waits on; run completes that future once,
     * either with the returned value or with the Exception the callable throws.
     */
    private static class Task<T> {
        final Callable<T> callable;
        final CompletableFuture<T> future;

        Task(Callable<T> callable, CompletableFuture<T> future) {
            this.callable = callable;
            this.future = future;
        }

        public void run() {
            try {
                // 执行任务并将结果完成到 Future 中
                future.complete(callable.call());
            } catch (Exception e) {
                // 执行任务时发生异常，将异常完成到 Future 中
                future.completeExceptionally(e);
            }
        }
    }
}
