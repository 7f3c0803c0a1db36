/*
 * Serves an Oracle database through JDBC for the web layer. It opens one connection per session id
 * and reads the data dictionary for schemas, objects, tables, indexes, constraints, partitions,
 * packages, types and scheduler data. It also rebuilds DDL text and runs user SQL with result
 * paging, DBMS_OUTPUT capture and PL/SQL compile-error checks. connect must run first, because it
 * creates the session id and the dbaRoleMap entry that later calls read to choose between DBA_*
 * and ALL_* views. Most calls get their connection through getConnection, which reopens a closed
 * one from the stored DbCfg. Unfinished result sets stay in the Session for loadMoreData and
 * closeResultSet.
 */
package com.evdero.web.controller;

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
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.PageInfo;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.dto.oracle.DbType;
import com.evdero.common.dto.oracle.JobLog;
import com.evdero.common.dto.oracle.Scheduler;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.common.utils.TnsParser;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.IndexComparator;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;
import com.evdero.web.dialects.OracleAdapter;
import com.evdero.web.utils.DbUtil;
import com.evdero.web.utils.DbmsOutputCollector;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * DbWorker for Oracle
 * <p>
 * Oracle worker that runs one SQL text per call on the session's connection. It returns at most 50
 * rows, keeps any unfinished result set for paging, collects DBMS_OUTPUT from PL/SQL, and reports
 * compile errors for created program units.
 * <p>
 * Builds Oracle DDL text for one table by querying the data dictionary, choosing the DBA_* views
 * or the ALL_* views per session.
 * <p>
 * Oracle Database Worker Implementation
 *
 * <p>Features:
 * <ul>
 *   <li>Identification of PROCEDURE/FUNCTION within packages (based on position=0 return type)</li>
 *   <li>Parallel batch queries (by owner)</li>
 *   <li>VARCHAR2(n CHAR) type handling</li>
 *   <li>DBA_* or ALL_* views chosen per session</li>
 * </ul>
 * Details:
 * <ul>
 *   <li>Package routine type recognition (arguments with position=0 determine FUNCTION)</li>
 *   <li>Routines with null names are filtered out</li>
 *   <li>Thread-safe DBA permission cache (session-level)</li>
 * </ul>
 */
@Slf4j
public class OracleWorker extends AbstractWorker {

  /**
   * Table alias used for auto ROWID queries.
   */
  private static final String AUTO_ROWID_ALIAS = "t";

  /**
   * Batch size for Oracle operations.
   */
  private static final int BATCH_SIZE = 20;

  /**
   * Oracle system owners to exclude.
   */
  private Set<String> excludedOwners = new HashSet<>(
      Arrays.asList(
          "SYS", "SYSTEM", "OUTLN", "CTXSYS", "MDSYS", "OLAPSYS",
          "WMSYS", "XDB", "ORDDATA", "ORDSYS", "SI_INFORMTN_SCHEMA",
          "OJVMSYS"
      ));
  /**
   * Adapter root type names with underscores turned into spaces, e.g. MATERIALIZED_VIEW becomes
   * MATERIALIZED VIEW, which is how object_type is spelled in the dictionary views. getObjectsFast
   * passes this list as the object type filter when cacheTypes is false.
   */
  private final List<String> rootTypes;
  /**
   * Tracks DBA privilege availability per session to select appropriate dictionary views.
   */
  private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();

  public OracleWorker(Memo memo) {
    // Passes OracleAdapter::new to the base class as the adapter supplier. getSessionAdapter later
    // hands out the adapter used here for regularize, root types and the ROWID column name.
    super(memo, OracleAdapter::new);
    // A separate OracleAdapter is built here only to read its root types once. The list is
    // therefore fixed at construction and shared by every session this worker serves.
    this.rootTypes = Stream.of(new OracleAdapter().getRootTypes())
        .map(Enum::name)
        .map(s -> s.replace("_", " "))
        .toList();
  }

  /**
   * Opens the connection, switches off auto-commit, probes whether DBA views are readable and
   * registers a new Session under a random id, which is returned as the result data. Any
   * SQLException becomes a failed result that carries the driver message, and then no session or
   * DBA flag is stored.
   */
  @Override
  public Result<String> connect(DbCfg dbCfg) {
    // 参数
    Properties properties = new Properties();
    // Credentials go in as driver properties rather than in the URL, so the URL from
    // buildOracleJdbcUrl only carries host, port and SID or service part.
    properties.setProperty("user", dbCfg.getDbUser());
    properties.setProperty("password", dbCfg.getDbPwd());
    // v$session.program sets the program name the database shows for this session, and the
    // result-set cache flag is a further driver property. A same-named key in the connection
    // options below overrides either one, because options are written after them.
    properties.setProperty("v$session.program", "SQLife");
    properties.setProperty("oracle.jdbc.enableResultSetCache", "true");

    // 连接选项
    dbCfg.getDbOpt().values().forEach(opt ->
        opt.forEach((key, value) -> {
          // Options from every group in dbOpt are merged into one flat Properties. Null or blank
          // values are skipped, and a key present in several groups ends with the value of
          // whichever group is visited last.
          if (value != null && !value.toString().isBlank()) {
            properties.setProperty(key, value.toString());
          } else {
            return;
          }
        }));

    try {
      Connection conn = connectWithSidFallback(dbCfg, properties);
      // connectWithSidFallback either returns a connection or throws, so this branch only covers a
      // driver that hands back null.
      if (conn == null) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
      }
      // Auto-commit is off for every session connection. Changes made through execute therefore
      // stay pending until execute's own auto-commit rule, commit or rollback ends the
      // transaction.
      conn.setAutoCommit(false);

      String sessionId = UUIDUtil.randomString();
      // The DBA probe counts ALL_TAB_COMMENTS rows for DBA_OBJECTS. ALL_* views list only what the
      // user may read, so a count above zero is taken to mean the DBA_* views are readable. Most
      // later dictionary queries for this session pick DBA_* or ALL_* from this flag.
      int dbaCount = DbUtil.queryForInt(conn, """
          SELECT COUNT(*)
          FROM ALL_TAB_COMMENTS
          WHERE TABLE_NAME = 'DBA_OBJECTS'
          """);
      // The flag is keyed by the same id as the Session. Readers default to false when the key is
      // missing, so a session without an entry always uses ALL_* views.
      dbaRoleMap.put(sessionId, dbaCount > 0);
      sessionMap.put(sessionId, createSession(sessionId, conn, dbCfg));
      // The returned id is the key for sessionMap and dbaRoleMap and must be passed to every later
      // call on this worker.
      return ResultGenerator.genOkResult(sessionId);
    } catch (SQLException e) {
      log.error("Failed to connect to database", e);
      // A connection failure returns the raw driver message rather than a translated one.
      return ResultGenerator.genFailedResult(e.getMessage());
    }
  }

  /**
   * Changes the current schema of the session's connection, so unqualified names in later
   * statements resolve in that schema. It uses the stored connection directly and does not reopen
   * a closed one as getConnection would.
   */
  @Override
  public Result<Void> setDefaultSchema(String sessionId, String schemaName) {
    Session session = sessionMap.get(sessionId);
    if (session == null) {
      return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
    }

    Connection conn = session.getConnection();
    if (conn == null) {
      return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
    }

    try (Statement stmt = conn.createStatement()) {
      // enquoteIdentifier with alwaysQuote false leaves a simple identifier such as HR unquoted,
      // so Oracle folds lower case to upper. Anything else is double-quoted and keeps its exact
      // case, e.g. my schema becomes "my schema".
      String sql = "alter session set current_schema = %s".formatted(
          stmt.enquoteIdentifier(schemaName, false));
      stmt.execute(sql);
      return ResultGenerator.genOkResult();
    } catch (SQLException e) {
      log.error("Failed to set default schema", e);
      return ResultGenerator.genFailedResult(
          ResourceBundleHolder.tr("SetDefaultSchemaFailed") + ": " + e.getMessage());
    }
  }

  /**
   * Returns the session's open connection, or rebuilds one from the session's DbCfg when it is
   * null or closed and stores it back in the Session. It returns null for an unknown session id or
   * when reconnecting fails, and callers turn that null into a SessionInvalid or ConnectFailed
   * result.
   */
  @Override
  protected Connection getConnection(String sessionId) {
    // 1. 获取会话
    Session session = sessionMap.get(sessionId);
    // An unknown id gives null at once; the remove on a missing key leaves the map as it was.
    if (session == null) {
      sessionMap.remove(sessionId);
      return null;
    }
    // 2. 获取会话的数据库连接
    Connection conn = session.getConnection();
    try {
      // An isClosed failure is only logged, and the code falls through to reconnecting as if the
      // connection were closed.
      if (conn != null && !conn.isClosed()) {
        return conn;
      }
    } catch (SQLException e) {
      log.error("Failed to connect to database", e);
    }
    // 2.1 会话中的数据库连接为空或已关闭，重新建立连接
    // (1) 获取数据连接配置
    DbCfg dbCfg = session.getDbCfg();
    // (2) 创建数据库连接
    // 连接配置
    Properties properties = new Properties();
    properties.setProperty("user", dbCfg.getDbUser());
    properties.setProperty("password", dbCfg.getDbPwd());
    properties.setProperty("v$session.program", "SQLife");
    properties.setProperty("oracle.jdbc.enableResultSetCache", "true");
    // dbOpt may be null here and is then ignored; option values that are null are not passed to
    // the driver.
    if (dbCfg.getDbOpt() != null) {
      dbCfg.getDbOpt().values().forEach(opt ->
          opt.forEach((key, value) -> {
            if (value != null) {
              properties.setProperty(key, value.toString());
            } else {
              return;
            }
          }));
    }
    try {
      // Uses the same SID fallback as connect. Because connectWithSidFallback writes a working
      // form back into DbCfg, the form that worked before is tried first.
      conn = connectWithSidFallback(dbCfg, properties);
      if (conn == null) {
        return null;
      }
      // A reopened connection is a new database session with auto-commit off. Pending work and
      // session settings, such as a schema chosen by setDefaultSchema, belonged to the closed
      // connection and are not carried over.
      conn.setAutoCommit(false);
      // (3) 将连接放入会话
      session.setConnection(conn);
      // The new connection has been stored in the Session, so the next call finds it open and
      // skips reconnecting.
      return conn;
    } catch (SQLException e) {
      log.error("Failed to connect to database", e);
      return null;
    }
  }

  /**
   * Tries the configured SID form first and on failure retries once with the leading slash
   * toggled. E.g. ORCL gives host:port:ORCL and then host:port/ORCL, while /pdb1 is retried as
   * pdb1. When both fail, the retry error is thrown with the first error attached as suppressed.
   */
  private Connection connectWithSidFallback(DbCfg dbCfg, Properties properties)
      throws SQLException {
    // A null SID becomes an empty string. That builds host:port: first and is then retried as /,
    // because the toggled form is neither blank nor equal to the original.
    String sid = Objects.requireNonNullElse(dbCfg.getDbSid(), "");
    String primaryUrl = buildOracleJdbcUrl(dbCfg, sid);

    try {
      // The driver is looked up by DriverManager from the jdbc:oracle:thin URL, so the Oracle
      // driver must be on the classpath at run time.
      return DriverManager.getConnection(primaryUrl, properties);
    } catch (SQLException primaryEx) {
      String alternateSid = sid.startsWith("/") ? sid.substring(1) : "/" + sid;
      // No retry is made when the toggled form is blank, which happens for a SID that is just a
      // slash, or when it equals the original.
      if (alternateSid.isBlank() || alternateSid.equals(sid)) {
        throw primaryEx;
      }

      log.warn("Oracle connection failed with SID form '{}', retrying with '{}'", sid,
          alternateSid);
      String retryUrl = buildOracleJdbcUrl(dbCfg, alternateSid);
      try {
        Connection retryConn = DriverManager.getConnection(retryUrl, properties);
        // The working form is written back into DbCfg, so later reconnects through getConnection
        // start with it and skip the attempt that failed.
        dbCfg.setDbSid(alternateSid);
        return retryConn;
      } catch (SQLException retryEx) {
        retryEx.addSuppressed(primaryEx);
        throw retryEx;
      }
    }
  }

  static String buildOracleJdbcUrl(DbCfg dbCfg, String sid) {
    String base = "jdbc:oracle:thin:@" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort();
    return sid.startsWith("/") ? base + sid : base + ":" + sid;
  }

  /**
   * Lists users from DBA_USERS or ALL_USERS as schemas with their user id. A row whose mapping
   * throws is still returned with the fields it got before the failure.
   */
  @Override
  public Result<List<DBSchema>> getSchemaList(String sessionId) {
    // 获取数据库连接
    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
    }
    // 获取sql
    boolean dbaRole = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
    String sql = """
        select
            username as schema_name,
            user_id as schema_id
        from %s
        """.formatted(dbaRole ? "dba_users" : "all_users");
    // 执行sql
    List<DBSchema> schemaList = DbUtil.queryForList(conn, sql, rs -> {
      DBSchema schema = new DBSchema();
      try {
        schema.setSchemaId(rs.getString("schema_id"));
        schema.setSchemaName(rs.getString("schema_name"));
      } catch (SQLException e) {
        log.error("Failed to get schema list", e);
      }
      return schema;
    });
    // Sorting happens in Java by schema name, since the query itself has no order by clause.
    schemaList.sort(Comparator.comparing(DBSchema::getSchemaName));
    return ResultGenerator.genOkResult(schemaList);
  }

  /**
   * Builds one UNION ALL query over five sources: dictionary objects, database links, tablespaces,
   * DBMS jobs and constraints. Each branch has its own where clause and bind values, and every row
   * becomes a DbObject with an ObjectType, status flag and comment. The bind lists are
   * concatenated in the same order as the branches appear in the SQL text, which keeps each ? tied
   * to the right value.
   */
  @Override
  public Result<List<DbObject>> getObjectList(String sessionId, String owner,
      List<String> typeList) {
    // 获取数据库连接
    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
    }

    // 获取sql
    // 占位符参数
    List<String> params = new ArrayList<String>();
    // One bind list per union branch. The lists are filled independently below and appended in
    // branch order, so adding or reordering a branch needs the same change in the SQL text and in
    // the addAll sequence.
    List<String> objParams = new ArrayList<>();
    List<String> dbLinkParams = new ArrayList<>();
    List<String> tableSpaceParams = new ArrayList<>();
    List<String> dbMsJobParams = new ArrayList<>();
    List<String> ckParams = new ArrayList<>();
    String objWhere, dbLinkWhere, ckWhere;
    // owner参数的where条件
    if (StringUtils.isNotBlank(owner)) {
      objWhere = """
          where t.object_type != 'DATABASE LINK' and t.owner = ?""";
      objParams.add(owner);
      dbLinkWhere = """
          where (t.owner = ? or t.owner = 'PUBLIC')""";
      dbLinkParams.add(owner);

      // The tables view named in the constraint filter follows the same DBA or ALL choice as the
      // rest of the query.
      boolean dbaRole = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
      ckWhere = """
          where t.owner = ? and exists (
                  select 1 from %s where owner = t.owner and table_name = t.table_name
              )""".formatted(dbaRole ? "dba_tables" : "all_tables");
      ckParams.add(owner);
    } else {
      // Without an owner every visible owner is listed. Database links stay out of the objects
      // branch in both cases, because the link branch supplies them.
      objWhere = """
          where t.object_type != 'DATABASE LINK' """;
      dbLinkWhere = """
          where 1 = 1""";
      ckWhere = """
          where 1 = 1""";
    }
    // Tablespaces and DBMS jobs get no owner filter in either case; only the type list below can
    // remove them.
    String tableSpaceWhere = """
        where 1 = 1""";
    String dbMsJobWhere = """
        where 1 = 1""";

    // typeList参数的where条件
    String typeWhere;
    // With a type list, each branch gets a test of its own fixed type name against the same
    // placeholders, so a branch returns rows only when its type was requested. E.g. owner HR with
    // types TABLE and TABLESPACE: the objects branch filters object_type in (?, ?), the tablespace
    // branch keeps its rows, and the link, job and constraint branches return nothing. The binds
    // total 3, 3, 2, 2 and 3, i.e. 13.
    if (!typeList.isEmpty()) {
      String formattedTypes = typeList.stream()
          .map(t -> "?")
          .collect(Collectors.joining(", ", "(", ")"));
      // typeWhere extends objWhere, so the owner and database-link conditions stay in front of the
      // type filter.
      typeWhere = objWhere + " and t.object_type in %s".formatted(formattedTypes);
      objParams.addAll(typeList);
      dbLinkWhere = dbLinkWhere + " and 'DATABASE LINK' in %s".formatted(formattedTypes);
      dbLinkParams.addAll(typeList);
      tableSpaceWhere = tableSpaceWhere + " and 'TABLESPACE' in %s".formatted(formattedTypes);
      tableSpaceParams.addAll(typeList);
      dbMsJobWhere = dbMsJobWhere + " and 'DBMS JOB' in %s".formatted(formattedTypes);
      dbMsJobParams.addAll(typeList);
      ckWhere = ckWhere + " and 'CONSTRAINT' in %s".formatted(formattedTypes);
      ckParams.addAll(typeList);
    } else {
      // With no type list, the objects branch is limited to the adapter's root types written as
      // literals. The other four branches then have no type filter at all.
      String rootTypeIn = Arrays.stream(getSessionAdapter(sessionId).getRootTypes())
          .map(Enum::name)
          .map(t -> "'" + t + "'")
          .collect(Collectors.joining(", "));
      typeWhere = objWhere + " and t.object_type in (%s)".formatted(rootTypeIn);
    }
    // The order here must match the order of the union branches in the SQL text below.
    params.addAll(objParams);
    params.addAll(dbLinkParams);
    params.addAll(tableSpaceParams);
    params.addAll(dbMsJobParams);
    params.addAll(ckParams);
    boolean dbaRole = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
    // For INDEX rows, nvl falls back to the indexed table's name when no table comment matches.
    // Link, tablespace and constraint rows take rownum as object_id, which is only a row position
    // within that branch. Tablespaces report USER as owner, and in non-DBA mode come from
    // USER_TABLESPACES. A job is N when broken, and its comment is the first 20 characters of its
    // text.
    String sql = """
        select
            t.object_name, t.object_id, t.object_type, t.owner,
            decode(t.status, 'VALID', 'Y', 'N') as STATUS,
            nvl(c.comments, i.table_name) as comments
        from %s t
            left join %s c on t.owner = c.owner and t.object_name = c.table_name
            left join %s i on t.object_type = 'INDEX'
                and t.owner = i.table_owner and t.object_name = i.index_name
        %s
        union all
        select
            t.db_link as object_name, rownum as object_id, 'DATABASE LINK' as object_type, t.owner,
            'Y' as STATUS,
            t.host as comments
        from %s t
        %s
        union all
        select
            t.tablespace_name as object_name, rownum as object_id, 'TABLESPACE' as object_type, USER as owner,
            'Y' as STATUS,
            null as comments
        from %s t
        %s
        union all
        select
            to_char(t.job) as object_name, t.job as object_id, 'DBMS JOB' as object_type, t.schema_user as owner,
            decode(t.broken, 'Y', 'N', 'Y') as STATUS,
            substr(t.what, 1, 20) as comments
        from %s t
        %s
        union all
        select
            t.constraint_name as object_name, rownum as object_id, 'CONSTRAINT' as object_type, t.owner,
            decode(t.status, 'ENABLED', 'Y', 'N') as STATUS,
            t.table_name as comments
        from %s t
        %s
        """.formatted(dbaRole ? "dba_objects" : "all_objects",
        dbaRole ? "dba_tab_comments" : "all_tab_comments",
        dbaRole ? "dba_indexes" : "all_indexes",
        typeWhere,
        dbaRole ? "dba_db_links" : "all_db_links",
        dbLinkWhere,
        dbaRole ? "dba_tablespaces" : "user_tablespaces",
        tableSpaceWhere,
        dbaRole ? "dba_jobs" : "all_jobs",
        dbMsJobWhere,
        dbaRole ? "dba_constraints" : "all_constraints",
        ckWhere
    );

    // 执行sql
    List<DbObject> objectList = new ArrayList<>();
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      // params参数占位符赋值给stmt
      for (int i = 0; i < params.size(); i++) {
        // JDBC parameters are 1-based, so list element i goes to position i + 1. The list size
        // must equal the number of ? in the assembled SQL.
        stmt.setString(i + 1, params.get(i));
      }
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          DbObject object = new DbObject();
          try {
            String objectTypeStr = rs.getString("object_type");
            // The dictionary spells types with spaces, e.g. DATABASE LINK, while ObjectType
            // constants use underscores, so the name is converted before valueOf. Every type name
            // the query returns must have a matching constant.
            ObjectType objectType = ObjectType.valueOf(objectTypeStr.replace(" ", "_"));
            String comment = rs.getString("comments");
            // Constraint rows become DbTable.Constraint. Its table name comes from the comments
            // column, where the constraint branch puts t.table_name.
            if (objectType == ObjectType.CONSTRAINT) {
              object = new DbTable.Constraint();
              ((DbTable.Constraint) object).setName(rs.getString("object_name"));
              ((DbTable.Constraint) object).setTableName(comment);
            }
            // These setters apply to the plain DbObject and to the constraint object alike.
            object.setSchemaName(rs.getString("owner"));
            object.setObjectName(rs.getString("object_name"));
            object.setObjectId(rs.getInt("object_id"));
            object.setComment(comment);
            // For database links the comments column carries the link's host string, which
            // TnsParser reduces to the identifier shown as the comment.
            if (objectType == ObjectType.DATABASE_LINK) {
              object.setComment(TnsParser.parseConfig(comment).getDbIdentifier());
            }
            // The query already turned each source's own status values into Y or N, so one test
            // covers all branches.
            object.setStatus("Y".equals(rs.getString("status")));
            object.setObjectType(objectType);
            object.setObject(true);
          } catch (SQLException e) {
            log.error("Failed to get dbObject list", e);
          }
          // A row whose column read threw is still added, with whatever fields were set before the
          // failure.
          objectList.add(object);
        }
      }
    } catch (SQLException e) {
      log.error("Failed to execute query for object list", e);
    }
    // A failed query is only logged, and the method still returns success with the rows collected
    // so far, possibly none.
    return ResultGenerator.genOkResult(objectList);
  }

  /**
   * Lists an owner's exportable objects with the objects each depends on. The first query returns
   * one row per object and dependency, and the rows are grouped back into objects. A foreign key
   * query then adds each referenced table as a dependency of the table holding the key. Triggers
   * that depend on a table or view are left out of the list.
   */
  @Override
  public Result<List<DbObject>> getExportableObjects(String sessionId, String owner) {
    // 获取数据库连接
    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
    }

    // 获取sql
    boolean dbaRole = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
    // The dependency join is a left join filtered to non-SYS targets of five types. An object
    // without such dependencies therefore still yields one row, with null ref columns.
    String sql = """
        select
            t.object_name, t.object_id, t.object_type, t.owner,
            decode(t.status, 'VALID', 'Y', 'N') as status,
            c.comments as comments,
            d.referenced_owner as ref_owner,
            d.referenced_name as ref_name,
            d.referenced_type as ref_type
        from %s t
            left join %s c on t.owner = c.owner and t.object_name = c.table_name
            left join %s d on t.owner = d.owner and t.object_name = d.name
                and t.object_type = d.type
                and d.referenced_owner != 'SYS'
                and d.referenced_type in ('TABLE', 'VIEW', 'TRIGGER', 'FUNCTION', 'PROCEDURE')
        where t.owner = ? and t.object_type in ('TABLE', 'VIEW', 'TRIGGER', 'FUNCTION',
            'PROCEDURE', 'MATERIALIZED VIEW', 'SEQUENCE', 'PACKAGE')
            -- Filter out triggers dependent on tables or views
            and (
                  t.object_type != 'TRIGGER'
                  or not exists (
                      select 1
                      from %s d2
                      where d2.owner = t.owner
                        and d2.name = t.object_name
                        and d2.type = t.object_type
                        and d2.referenced_type in ('TABLE', 'VIEW')
                  )
              )
        """.formatted(
        dbaRole ? "dba_objects" : "all_objects",
        dbaRole ? "dba_tab_comments" : "all_tab_comments",
        dbaRole ? "dba_dependencies" : "all_dependencies",
        dbaRole ? "dba_dependencies" : "all_dependencies"
    );
    // 执行sql
    List<Map<String, Object>> objectDepRows = queryWithParams(conn, sql, List.of(owner), rs -> {
      Map<String, Object> dbObjectData = new HashMap<>();
      try {
        String objectTypeStr = rs.getString("object_type");
        // Types are converted to ObjectType as in getObjectList, so each returned object type
        // needs a matching constant.
        dbObjectData.put("object_type", ObjectType.valueOf(objectTypeStr.replace(" ", "_")));
        dbObjectData.put("owner", rs.getString("owner"));
        dbObjectData.put("object_name", rs.getString("object_name"));
        dbObjectData.put("object_id", rs.getInt("object_id"));
        // status is kept as a Boolean here and cast back when the DbObject key is built.
        dbObjectData.put("status", "Y".equals(rs.getString("status")));
        dbObjectData.put("comments", rs.getString("comments"));
        dbObjectData.put("ref_owner", rs.getString("ref_owner"));
        dbObjectData.put("ref_name", rs.getString("ref_name"));
        String refTypeStr = rs.getString("ref_type");
        // ref_type is only stored when present; the null-dependency row of the left join then has
        // no ref_type entry.
        if (refTypeStr != null) {
          dbObjectData.put("ref_type", ObjectType.valueOf(refTypeStr.replace(" ", "_")));
        }
      } catch (SQLException e) {
        log.error("Failed to get exportable objects", e);
      }
      return dbObjectData;
    });

    // 处理结果
    // 对象分组,每个对象有0个或多个依赖对象
    Map<DbObject, List<DbObject>> objectMap = objectDepRows.stream().collect(
        Collectors.groupingBy(row -> {
          // Rows are grouped by a DbObject built from the object columns. How the rows of one
          // object fold into a single key depends on DbObject's equals and hashCode over these
          // fields.
          DbObject dbObject = new DbObject();
          dbObject.setObjectType((ObjectType) row.get("object_type"));
          dbObject.setSchemaName((String) row.get("owner"));
          dbObject.setObjectName((String) row.get("object_name"));
          dbObject.setObjectId((int) row.get("object_id"));
          dbObject.setStatus((Boolean) row.get("status"));
          dbObject.setComment((String) row.get("comments"));
          return dbObject;
        }, Collectors.mapping(row -> {
          String refOwner = (String) row.get("ref_owner");
          // A row with no dependency maps to null. toList keeps such nulls, and the nonNull filter
          // removes them when dependencies are attached.
          if (refOwner == null) {
            return null;
          }
          DbObject refObject = new DbObject();
          refObject.setSchemaName(refOwner);
          refObject.setObjectName((String) row.get("ref_name"));
          refObject.setObjectType((ObjectType) row.get("ref_type"));
          return refObject;
        }, Collectors.toList())));
    // 依赖对象和对象关联
    List<DbObject> objectList = objectMap.entrySet().stream().map(entry -> {
      // The grouping key itself is returned, extended with its non-null dependencies.
      DbObject object = entry.getKey();
      List<DbObject> dependencies = entry.getValue().stream().filter(Objects::nonNull)
          .collect(Collectors.toList());
      object.getDependencies().addAll(dependencies);
      return object;
    }).toList();

    // 获取外键约束
    String fkSql = """
        select
            a.owner, a.table_name,
            b.owner as foreign_owner,
            b.table_name as foreign_table_name
        from
            %s a
            JOIN %s b
                on a.R_OWNER = b.OWNER and a.r_constraint_name = b.constraint_name
        where a.constraint_type = 'R'
            and a.owner = ?
        """.formatted(
        dbaRole ? "dba_constraints" : "all_constraints",
        dbaRole ? "dba_constraints" : "all_constraints"
    );
    // Reads foreign keys of the owner's tables, each joined to the constraint it references to
    // find the parent table's owner and name. A key that references a table in another schema
    // yields that schema as foreign_owner.
    List<Map<String, Object>> fkList = queryWithParams(conn, fkSql, List.of(owner), rs -> {
      Map<String, Object> fkData = new HashMap<>();
      try {
        fkData.put("owner", rs.getString("owner"));
        fkData.put("table_name", rs.getString("table_name"));
        fkData.put("foreign_owner", rs.getString("foreign_owner"));
        fkData.put("foreign_table_name", rs.getString("foreign_table_name"));
      } catch (SQLException e) {
        log.error("Failed to get foreign key list", e);
      }
      return fkData;
    });

    // 将外键约束的被引用表添加到对象的依赖中
    fkList.forEach(fk -> {
      // Each foreign key adds its parent table to every TABLE entry with the same owner and name.
      // A table with two keys to one parent gets two entries, and a self-referencing key adds the
      // table to its own dependencies.
      String tableOwner = (String) fk.get("owner");
      String tableName = (String) fk.get("table_name");
      String foreignOwner = (String) fk.get("foreign_owner");
      String foreignTableName = (String) fk.get("foreign_table_name");

      // A linear scan over the object list for each key, so the cost grows with keys times
      // objects.
      for (DbObject obj : objectList) {
        if (obj.getObjectType() == ObjectType.TABLE
            && obj.getSchemaName().equals(tableOwner)
            && obj.getObjectName().equals(tableName)) {

          // 添加外键依赖
          DbObject foreignObj = new DbObject();
          foreignObj.setSchemaName(foreignOwner);
          foreignObj.setObjectName(foreignTableName);
          foreignObj.setObjectType(ObjectType.TABLE);
          obj.getDependencies().add(foreignObj);
        }
      }
    });

    return ResultGenerator.genOkResult(objectList);
  }


  /**
   * Lists an owner's tables with statistics and comment. NUM_ROWS of a table without statistics is
   * null in the dictionary, and getLong turns it into 0, while LAST_ANALYZED stays null.
   */
  @Override
  public Result<List<DbTable>> getTables(String sessionId, String owner) {
    // 获取数据库连接
    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
    }

    // 获取sql
    boolean dbaRole = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
    // Table names go to the view in dictionary form, so the owner must be given as stored, usually
    // upper case.
    String sql = """
        select
            t.TABLE_NAME, t.OWNER, t.NUM_ROWS, t.LAST_ANALYZED, c.COMMENTS
        from %s t
            left join %s c on t.OWNER = c.OWNER and t.TABLE_NAME = c.TABLE_NAME
        where t.OWNER = ?
        """.formatted(
        dbaRole ? "DBA_TABLES" : "ALL_TABLES",
        dbaRole ? "DBA_TAB_COMMENTS" : "ALL_TAB_COMMENTS"
    );

    // 执行sql
    List<DbTable> tableList = queryWithParams(conn, sql, List.of(owner), rs -> {
      DbTable dbTable = new DbTable();
      try {
        dbTable.setSchemaName(rs.getString("OWNER"));
        dbTable.setName(rs.getString("TABLE_NAME"));
        dbTable.setRowCount(rs.getLong("NUM_ROWS"));
        dbTable.setLastAnalyzed(rs.getTimestamp("LAST_ANALYZED"));
        dbTable.setComment(rs.getString("COMMENTS"));
      } catch (SQLException e) {
        log.error("Failed to get table list", e);
      }
      return dbTable;

    });
    // 返回结果
    return ResultGenerator.genOkResult(tableList);
  }

  /**
   * Runs a prepared query with string binds in list order and applies mapper once per row while
   * the cursor is on that row, so the mapper must not advance the ResultSet. A SQLException is
   * logged and the rows mapped so far are returned, so callers cannot tell a failed query from an
   * empty one.
   */
  private <T> List<T> queryWithParams(Connection conn, String sql, List<String> params,
      Function<ResultSet, T> mapper) {
    List<T> list = new ArrayList<>();
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      for (int i = 0; i < params.size(); i++) {
        stmt.setString(i + 1, params.get(i));
      }
      // The statement and result set close through try-with-resources, so mapped objects must not
      // keep the ResultSet for later use.
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          list.add(mapper.apply(rs));
        }
      }
    } catch (SQLException e) {
      log.error("Failed to execute query", e);
    }
    return list;
  }

    /**
     * Loads a full table description, with columns, constraints, indexes, triggers and partitions,
     * or a view with its columns when no table matches. A blank schema is first resolved through
     * synonyms, then through whichever owners have a table of that name. It uses the session's
     * stored connection as is, without getConnection's reconnect.
     */
    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String tableName) {
        Session session;
        if ((session = sessionMap.get(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection connection;
        // A null connection is reported as an invalid session rather than reopened.
        if ((connection = session.getConnection()) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // 检查是否为同义词
        if (schemaName == null || schemaName.isBlank()) {
            boolean dba = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
            DbObject owner;
            // The synonym name is compared as an exact, case-sensitive literal, and only a
            // non-null result replaces the names.
            if ((owner = DbUtil.queryForObject(connection,
                    """
                            select TABLE_OWNER, TABLE_NAME
                            from %s
                            where SYNONYM_NAME = '%s'
                            """.formatted(dba ? "DBA_SYNONYMS" : "ALL_SYNONYMS", escapeLiteral(tableName)),
                    (rs) -> {
                        DbObject dbObject = new DbObject();
                        try {
                            dbObject.setSchemaName(rs.getString("TABLE_OWNER"));
                            dbObject.setObjectName(rs.getString("TABLE_NAME"));
                        } catch (SQLException e) {
                            log.error("Failed to get table or view", e);
                        }
                        return dbObject;
                    })) != null) {
                // 使用真实schemaName
                schemaName = owner.getSchemaName();
                // From here on, tableName is the synonym's target name, so error messages below
                // name the target and not the synonym.
                tableName = owner.getObjectName();
            }
        }
        boolean dba = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        // 查询字段
        List<DbColumn> columns;
        // query columns
        if ((columns = getColumns(schemaName, tableName, connection, dba)).isEmpty()) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableNotFound").formatted(tableName));
        }
        // The inner join to the objects view supplies object_id. Partitioning columns come from a
        // left join and are null for an unpartitioned table, which later decides whether
        // partitions are loaded.
        String tableSql = """
                select
                    s.object_id,
                    t.owner, t.table_name, t.tablespace_name,
                    t.initial_extent, t.next_extent, t.min_extents, t.max_extents,
                    t.logging, t.backed_up, t.num_rows, t.last_analyzed, c.comments,
                    p.partitioning_type, p.subpartitioning_type, p.interval
                from %s t
                    inner join %s s on t.owner = s.owner and t.table_name = s.object_name and s.object_type = 'TABLE'
                    left join %s c on t.owner = c.owner and t.table_name = c.table_name
                    left join %s p on t.owner = p.owner and t.table_name = p.table_name
                where 1 = 1
                """.formatted(dba ? "dba_tables" : "all_tables",
                dba ? "dba_objects" : "all_objects",
                dba ? "dba_tab_comments" : "all_tab_comments",
                dba ? "dba_part_tables" : "all_part_tables");
        // Without a schema the table query is not owner-filtered and can return one row per owner
        // holding a table of that name.
        if (schemaName != null && !schemaName.isBlank()) {
            tableSql += " and t.owner = '%s'".formatted(escapeLiteral(schemaName));
        }
        // 处理表
        List<DbTable> tables;
        if (!(tables = DbUtil.queryForList(connection, tableSql + " and t.table_name = '%s'".formatted(escapeLiteral(tableName)),
                (rs) -> {
                    DbTable table = new DbTable();
                    try {
                        // object_id comes from the objects view row of type TABLE for this owner
                        // and name.
                        table.setObjectId(rs.getInt("object_id"));
                        table.setSchemaName(rs.getString("owner"));
                        table.setName(rs.getString("table_name"));
                        table.setTablespace(rs.getString("tablespace_name"));
                        table.setInitialExtent(rs.getInt("initial_extent"));
                        table.setNextExtent(rs.getInt("next_extent"));
                        table.setMinExtents(rs.getInt("min_extents"));
                        table.setMaxExtents(rs.getInt("max_extents"));
                        // LOGGING must be YES to count as on, whereas backed_up counts as true for
                        // any value other than N, including null.
                        table.setLogging("YES".equals(rs.getString("logging")));
                        table.setBackedUp(!"N".equals(rs.getString("backed_up")));
                        table.setRowCount(rs.getLong("num_rows"));
                        table.setLastAnalyzed(rs.getTimestamp("last_analyzed"));
                        table.setComment(rs.getString("comments"));
                        table.setPartitionType(rs.getString("partitioning_type"));
                        table.setSubPartitionType(rs.getString("subpartitioning_type"));
                        table.setInterval(rs.getString("interval"));
                    } catch (SQLException e) {
                        log.error("Failed to get table detail", e);
                    }
                    return table;
                })).isEmpty()) {
            DbTable table;
            if (tables.size() > 1) {
                // 去重：默认取用户所在库
                String dbUser = session.getDbCfg().getDbUser();
                // With several owners, the comparator moves a table owned by the login user ahead
                // of the others, so that table is chosen when it exists; otherwise one of the
                // other owners' tables is taken.
                table = tables.stream().sorted((o1, o2) -> {
                    if (o1.getSchemaName().equals(dbUser)) {
                        return -1;
                    }
                    return 1;
                }).findFirst().get();
            } else {
                // A single match is used directly.
                table = tables.get(0);
            }
            // 给schemaName赋值
            if (schemaName == null || schemaName.isBlank()) {
                schemaName = table.getSchemaName();
            }
            // 为表添加字段
            List<DbColumn> finalColumns = columns.stream()
                    .filter(column -> column.getSchemaName().equals(table.getSchemaName()))
                    .filter(column -> {
                        if (column.isHidden()) {
                            return false;
                        }
                        return true;
                    })
                    .collect(Collectors.toList());
            table.getColumns().addAll(finalColumns);
            // query constraints
            List<DbTable.Constraint> constrants;
            // Each column gives a text like "NAME" IS NOT NULL, and check constraints whose search
            // condition equals one of these are dropped in getConstrants, so NOT NULL column
            // checks are not listed as constraints. The primary key is the first constraint of
            // type P, or null.
            DbTable.Constraint primaryConstraint = (constrants = getConstrants(schemaName, tableName, connection,
                    columns.stream()
                            .map(DbColumn::getName)
                            .map(column -> "\"" + column + "\" IS NOT NULL")
                            .collect(Collectors.toList()),
                    columns, dba)).stream()
                    .filter(constraint -> "P".equalsIgnoreCase(constraint.getType()))
                    .findFirst()
                    .orElse(null);
            // Constraints are added before indexes, because index grouping below reads them to
            // flag constraint-backed indexes.
            table.getConstraints().addAll(constrants);
            // query indexes
            List<Map<String, String>> indexes;
            // One row per index column. Index owner and name are joined to the objects view for
            // object_id, and the rows are grouped into indexes below.
            List<DbTable.Index> indices = (indexes = DbUtil.queryForList(connection,
                    """
                            select
                                s.object_id, ind.owner, ind.table_name, ind.status,
                                ind.index_name, ind.index_type, ind.uniqueness, col.column_name
                            from %s ind
                                inner join %s s on ind.owner = s.owner and ind.index_name = s.object_name and s.object_type = 'INDEX'
                                inner join %s col on ind.owner = col.index_owner
                                    and ind.index_name = col.index_name
                            where ind.table_owner = '%s' and ind.table_name = '%s'
                            """.formatted(dba ? "dba_indexes" : "all_indexes",
                            dba ? "dba_objects" : "all_objects",
                            dba ? "dba_ind_columns" : "all_ind_columns",
                            escapeLiteral(schemaName), escapeLiteral(tableName)),
                    (rs) -> {
                        Map<String, String> index = new HashMap<>();
                        try {
                            // object_id is kept as text in the row map and parsed to int when the
                            // Index key is built.
                            index.put("object_id", rs.getString("object_id"));
                            index.put("owner", rs.getString("owner"));
                            index.put("table_name", rs.getString("table_name"));
                            index.put("status", rs.getString("status"));
                            index.put("index_name", rs.getString("index_name"));
                            index.put("index_type", rs.getString("index_type"));
                            index.put("uniqueness", rs.getString("uniqueness"));
                            String columnName = rs.getString("column_name");
                            // 虚拟列使用其表达式作为索引列
                            for (DbColumn column : columns) {
                                if (!column.getName().equals(columnName)) {
                                    continue;
                                }
                                if (column.isVirtual()) {
                                    columnName = column.getValue();
                                }
                                break;
                            }
                            index.put("column_name", columnName);
                        } catch (SQLException e) {
                            log.error("Failed to get table indexes", e);
                        }
                        return index;
                    }))
                    .stream()
                    .collect(Collectors.groupingBy(row -> {
                        // Rows are grouped by an Index key built per row; rows of one index merge
                        // as far as DbTable.Index equality matches on these fields.
                        DbTable.Index index = new DbTable.Index();
                        index.setObjectId(Integer.parseInt(row.get("object_id")));
                        index.setIndexName(row.get("index_name"));
                        index.setTableName(row.get("table_name"));
                        index.setSchemaName(row.get("owner"));
                        index.setStatus("VALID".equals(row.get("status")));
                        // 绑定约束信息
                        if (constrants.stream().anyMatch(constraint -> index.getSchemaName().equals(constraint.getIndexSchema())
                                && index.getIndexName().equals(constraint.getIndexName()))) {
                            index.setConstraint(true);
                        }
                        index.setUnique("UNIQUE".equals(row.get("uniqueness")));
                        String indexType = row.get("index_type");
                        // Unique indexes become UNIQUE whatever their kind. Otherwise any type
                        // containing BITMAP becomes BITMAP and any containing NORMAL becomes
                        // NORMAL, e.g. FUNCTION-BASED NORMAL becomes NORMAL; any other type text
                        // is kept as read.
                        if ("UNIQUE".equals(row.get("uniqueness"))) {
                            indexType = "UNIQUE";
                        } else if (indexType.contains("BITMAP")) {
                            indexType = "BITMAP";
                        } else if (indexType.contains("NORMAL")) {
                            indexType = "NORMAL";
                        }
                        index.setType(indexType);
                        return index;
                    }, Collectors.mapping(row -> row.get("column_name"),
                            Collectors.filtering(Objects::nonNull, Collectors.toList()))))
                    .entrySet().stream().map((i -> {
                        DbTable.Index index = i.getKey();
                        // Null column names were filtered out during grouping, so this list holds
                        // only real columns or expressions in row order.
                        List<String> columnNames = i.getValue();
                        // 列名
                        index.setColumnNames(columnNames);
                        // 主键索引
                        if (primaryConstraint != null && index.getIndexName().equals(primaryConstraint.getName())) {
                            primaryConstraint.setCondition(String.join(", ", columnNames));
                            index.setPrimaryIndex(true);
                        }
                        return index;
                    }))
                    .sorted(new IndexComparator()).collect(Collectors.toCollection(ArrayList::new));
            // Indexes are ordered by IndexComparator before they are added to the table.
            table.getIndices().addAll(indices);
            // query triggers
            List<DbTrigger> triggers = DbUtil.queryForList(connection,
                    """
                            select
                                s.object_id, tri.owner,
                                tri.trigger_name, tri.trigger_type, tri.triggering_event, tri.status, tri.description
                            from %s tri
                                inner join %s s on tri.owner = s.owner and tri.trigger_name = s.object_name and s.object_type = 'TRIGGER'
                            where tri.table_owner = '%s' and tri.table_name = '%s' and tri.base_object_type = 'TABLE'
                            """.formatted(dba ? "dba_triggers" : "all_triggers",
                            dba ? "dba_objects" : "all_objects",
                            escapeLiteral(schemaName), escapeLiteral(tableName)),
                    (rs) -> {
                        // Trigger rows come only from triggers defined on this table, with
                        // base_object_type TABLE, joined to the objects view for object_id; status
                        // is true only for ENABLED.
                        DbTrigger trigger = new DbTrigger();
                        try {
                            trigger.setObjectId(rs.getInt("object_id"));
                            trigger.setSchemaName(rs.getString("owner"));
                            trigger.setName(rs.getString("trigger_name"));
                            trigger.setType(rs.getString("trigger_type"));
                            trigger.setEvent(rs.getString("triggering_event"));
                            trigger.setStatus("ENABLED".equals(rs.getString("status")));
                            trigger.setDescription(rs.getString("description"));
                        } catch (SQLException e) {
                            log.error("Failed to get table triggers", e);
                        }
                        return trigger;
                    });
            table.getTriggers().addAll(triggers);
            // 查询表的分区
            String p = table.getPartitionType();
            String sp = table.getSubPartitionType();
            if (p != null && !p.isBlank()) {
                List<DbTable.Partition> partitions;
                // 获取主表级分区列名
                if (!(partitions = getPartitions(schemaName, tableName, connection,
                        p, sp, dba)).isEmpty()) {
                    // An empty partition list leaves the table's partition columns unset.
                    table.setPartitionColumns(partitions.getFirst().getPartitionColumns());
                }
                table.getPartitions().addAll(partitions);
            }
            // A table result returns here, so the view lookup below only runs when no table row
            // matched.
            return ResultGenerator.genOkResult(table);
        }
        // no table, try to get view
        String viewSql = """
                select
                    s.object_id,
                    v.owner, v.view_name, v.text
                from %s v
                    inner join %s s on v.owner = s.owner and v.view_name = s.object_name and s.object_type = 'VIEW'
                where 1 = 1
                """.formatted(dba ? "dba_views" : "all_views",
                dba ? "dba_objects" : "all_objects");
        // Reached only when no table matched. The view query follows the same pattern and is
        // owner-filtered only when a schema is known.
        if (schemaName != null && !schemaName.isBlank()) {
            viewSql += " and v.owner = '%s'".formatted(escapeLiteral(schemaName));
        }
        // 处理视图
        List<DbView> views;
        // No view either gives TableOrViewNotFound, naming the possibly synonym-resolved table
        // name.
        if ((views = DbUtil.queryForList(connection, viewSql + " and v.view_name = '%s'".formatted(escapeLiteral(tableName)),
                (rs) -> {
                    DbView view = new DbView();
                    try {
                        view.setObjectId(rs.getInt("object_id"));
                        view.setSchemaName(rs.getString("owner"));
                        view.setName(rs.getString("view_name"));
                        view.setDefinition(rs.getString("text"));
                    } catch (SQLException e) {
                        log.error("Failed to get view detail", e);
                    }
                    return view;
                })).isEmpty()) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableOrViewNotFound").formatted(tableName));
        }
        DbView view;
        // Several views of one name are resolved as for tables, preferring the one owned by the
        // login user.
        if (views.size() > 1) {
            // 去重：默认取用户所在库
            String dbUser = session.getDbCfg().getDbUser();
            view = views.stream().sorted((o1, o2) -> {
                if (o1.getSchemaName().equals(dbUser)) {
                    return -1;
                }
                return 1;
            }).findFirst().get();
        } else {
            view = views.get(0);
        }
        // 为视图添加字段
        List<DbColumn> viewColumns = columns.stream()
                .filter(column -> column.getSchemaName().equals(view.getSchemaName()))
                .filter(column -> {
                    if (column.isHidden()) {
                        return false;
                    }
                    return true;
                })
                .collect(Collectors.toList());
        // View columns come from the list read at the start, narrowed to the view's owner without
        // hidden columns.
        view.getColumns().addAll(viewColumns);
        return ResultGenerator.genOkResult(view);
    }



    /**
     * 获取分区
     *
     * @param schemaName       模式名
     * @param tableName        表名
     * @param connection       数据库连接
     * @param partitionType    分区类型
     * @param subPartitionType 子分区类型
     * @param dba              管理员权限
     * @return 分区列表
     */
    private List<DbTable.Partition> getPartitions(String schemaName, String tableName,
                                                  Connection connection,
                                                  String partitionType, String subPartitionType, boolean dba) {
        // Reads the partition key columns once, in key order. This one list object is set on every
        // partition built below.
        List<String> partitionColumns = DbUtil.queryForList(connection,
                """
                        select
                            column_name
                        from %s
                        where owner = '%s' and name = '%s'
                        order by column_position
                        """.formatted(dba ? "dba_part_key_columns" : "all_part_key_columns",
                        escapeLiteral(schemaName), escapeLiteral(tableName)),
                (rs) -> {
                    // A failed column read maps to null, which then stays in the shared key column
                    // list.
                    try {
                        return rs.getString("column_name");
                    } catch (SQLException e) {
                        log.error("Failed to get partition columns", e);
                        return null;
                    }
                });
        // 查询所有分区
        List<DbTable.Partition> partitions = DbUtil.queryForList(connection,
                """
                        select
                            p.composite, p.partition_name, p.subpartition_count, p.high_value, p.partition_position,
                            p.tablespace_name, p.logging, p.num_rows, p.last_analyzed
                        from %s p
                        where p.table_owner = '%s' and p.table_name = '%s'
                        order by p.partition_position
                        """.formatted(dba ? "dba_tab_partitions" : "all_tab_partitions",
                        escapeLiteral(schemaName), escapeLiteral(tableName)),
                (rs) -> {
                    // Partitions come in partition_position order, and the position doubles as
                    // each partition's object id. Every partition carries the parent's
                    // partitioning type and the shared key column list.
                    DbTable.Partition partition = new DbTable.Partition();
                    try {
                        partition.setHighValue(rs.getString("high_value"));
                        partition.setObjectId(rs.getInt("partition_position"));
                        partition.setType(partitionType);
                        partition.setSchemaName(schemaName);
                        // 分区代表字段
                        partition.setPartitionColumns(partitionColumns);
                        // composite is YES when the partition has subpartitions.
                        partition.setComposite("YES".equals(rs.getString("composite")));
                        partition.setName(rs.getString("partition_name"));
                        partition.setSubCount(rs.getInt("subpartition_count"));
                        partition.setPosition(rs.getInt("partition_position"));
                        partition.setTablespace(rs.getString("tablespace_name"));
                        partition.setLogging("YES".equals(rs.getString("logging")));
                        partition.setRowCount(rs.getLong("num_rows"));
                        partition.setLastAnalyzed(rs.getTimestamp("last_analyzed"));
                    } catch (SQLException e) {
                        log.error("Failed to get table partitions", e);
                    }
                    return partition;
                });
        // 查询子分区 并 添加到分区中
        if (subPartitionType != null && !subPartitionType.isBlank() && !"NONE".equals(subPartitionType)) {
            // 查询分区字段
            List<String> subPartitionColumns = DbUtil.queryForList(connection,
                    """
                            select
                                column_name
                            from %s
                            where owner = '%s' and name = '%s'
                            order by column_position
                            """.formatted(dba ? "dba_subpart_key_columns" : "all_subpart_key_columns",
                            escapeLiteral(schemaName), escapeLiteral(tableName)),
                    (rs) -> {
                        try {
                            return rs.getString("column_name");
                        } catch (SQLException e) {
                            log.error("Failed to get partition columns", e);
                            return null;
                        }
                    });
            // Subpartitions are read only for a real subpartitioning type; the dictionary reports
            // NONE when there is none. Rows are grouped by parent partition name into Partition
            // objects carrying the subpartitioning type and the subpartition key columns.
            List<Map<String, Object>> subPartitionList;
            Map<Object, List<DbTable.Partition>> subPartitions = (subPartitionList = DbUtil.queryForList(connection,
                    """
                            select
                                p.partition_name, p.subpartition_name, p.subpartition_position,
                                p.high_value,
                                p.tablespace_name, p.logging, p.num_rows, p.last_analyzed
                            from %s p
                            where p.table_owner = '%s' and p.table_name = '%s'
                            order by p.partition_name, p.subpartition_position
                            """.formatted(dba ? "dba_tab_subpartitions" : "all_tab_subpartitions",
                            escapeLiteral(schemaName), escapeLiteral(tableName)),
                    (rs) -> {
                        Map<String, Object> partition = new HashMap<>();
                        try {
                            partition.put("high_value", rs.getString("high_value"));
                            partition.put("partition_name", rs.getString("partition_name"));
                            partition.put("subpartition_name", rs.getString("subpartition_name"));
                            partition.put("subpartition_position", rs.getInt("subpartition_position"));
                            partition.put("tablespace_name", rs.getString("tablespace_name"));
                            partition.put("logging", "YES".equals(rs.getString("logging")));
                            partition.put("num_rows", rs.getLong("num_rows"));
                            partition.put("last_analyzed", rs.getTimestamp("last_analyzed"));
                        } catch (SQLException e) {
                            log.error("Failed to get table subpartitions", e);
                        }
                        return partition;
                    }))
                    .stream().collect(Collectors.groupingBy(row -> row.get("partition_name"),
                            Collectors.mapping((row) -> {
                                DbTable.Partition partition = new DbTable.Partition();
                                // The boxed values come from the row map, so the casts must match
                                // the types put there: Integer for position, Long for rows,
                                // Timestamp for analysis time.
                                partition.setObjectId((Integer) row.get("subpartition_position"));
                                partition.setName((String) row.get("subpartition_name"));
                                partition.setType(subPartitionType);
                                partition.setSchemaName(schemaName);
                                partition.setHighValue((String) row.get("high_value"));
                                partition.setPartitionColumns(subPartitionColumns);
                                partition.setPosition((Integer) row.get("subpartition_position"));
                                partition.setRowCount((Long) row.get("num_rows"));
                                partition.setTablespace((String) row.get("tablespace_name"));
                                partition.setLastAnalyzed((Timestamp) row.get("last_analyzed"));
                                return partition;
                            }, Collectors.toList())));
            // 添加子分区到分区中
            for (DbTable.Partition partition : partitions) {
                // find subpartitions for this partition
                List<DbTable.Partition> list;
                // Each partition gets its subpartitions sorted by position. The first one supplies
                // the child type and key columns, and a partition without subpartition rows keeps
                // an empty list.
                if ((list = subPartitions.get(partition.getName())) != null) {
                    list.sort(Comparator.comparingInt(DbTable.Partition::getPosition));
                    DbTable.Partition sp = list.getFirst();
                    partition.setChildPartitionType(sp.getType());
                    partition.setChildPartitionColumns(sp.getPartitionColumns());
                    partition.getSubPartitions().addAll(list);
                }
            }
        }
        return partitions;
    }

    /**
     * 转义字符串字面量中的单引号
     *
     * @param value 原始值
     * @return 转义后的值
     */
    private static String escapeLiteral(String value) {
        // Doubles single quotes so the value fits inside a '...' literal, e.g. O'NEIL becomes
        // O''NEIL. Null is returned as is, and %s formatting then writes the text null into the
        // SQL.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Reads a table's columns, hidden and virtual ones included, in COLUMN_ID order, and builds
     * each type name with its length, precision or character semantics. A second pass over JDBC
     * metadata then sets the java.sql.Types code and the generated-column flag. A blank schema
     * leaves the owner unfiltered, so columns of several owners can come back; errors are logged
     * and the columns read so far are returned.
     */
    private static List<DbColumn> getColumns(String schemaName, String tableName, Connection conn, boolean withDBARole) {
        // The case expression turns DATA_LENGTH into the character length for columns declared
        // with CHAR semantics, so VARCHAR2(20 CHAR) reports 20 rather than its size in bytes.
        String sql = """ 
                 select 
                     cols.OWNER, cols.COLUMN_ID, 
                     cols.COLUMN_NAME, cols.DATA_TYPE, 
                     case cols.CHAR_USED when 'C' then cols.CHAR_LENGTH else cols.DATA_LENGTH end as DATA_LENGTH, 
                     cols.DATA_PRECISION, cols.DATA_SCALE, 
                     cols.NULLABLE, cols.CHAR_USED, cols.CHAR_LENGTH,
                     cols.DATA_DEFAULT,
                     cols.HIDDEN_COLUMN,
                     cols.VIRTUAL_COLUMN, 
                     comm.COMMENTS
                 from %s cols
                     left join %s comm on cols.OWNER = comm.OWNER 
                         and cols.TABLE_NAME = comm.TABLE_NAME 
                         and cols.COLUMN_NAME = comm.COLUMN_NAME 
                 where 1 = 1
                 """.formatted(withDBARole ? "dba_tab_cols" : "all_tab_cols", withDBARole ? "dba_col_comments" : "all_col_comments");
        if (schemaName != null && !schemaName.isBlank()) {
            // Quotes are doubled inline here, the same rule escapeLiteral applies.
            sql += " and cols.OWNER = '%s'".formatted(schemaName.replace("'", "''"));
        }
        // String.valueOf makes a null table name the literal text null instead of failing.
        sql += " and cols.TABLE_NAME = '%s'".formatted(String.valueOf(tableName).replace("'", "''"));
        sql += "\n order by cols.COLUMN_ID";

        List<DbColumn> columns = new ArrayList<>();
        try (Statement statement = conn.createStatement()) {
            try (ResultSet rs = statement.executeQuery(sql)) {
                while (rs.next()) {
                    try {
                        DbColumn column = new DbColumn();
                        // DATA_DEFAULT keeps the whitespace around the declared default, so it is
                        // trimmed. A default that reads NULL in any case is treated as no default.
                        String dataDefault = rs.getString("DATA_DEFAULT");
                        if (dataDefault != null) {
                            dataDefault = dataDefault.trim();
                        }
                        if ("null".equalsIgnoreCase(dataDefault)) {
                            dataDefault = null;
                        }
                        column.setValue(dataDefault);
                        column.setSchemaName(rs.getString("OWNER"));
                        column.setObjectId(rs.getInt("COLUMN_ID"));
                        column.setName(rs.getString("COLUMN_NAME"));
                        String dataType = rs.getString("DATA_TYPE");
                        column.setTypeName(dataType);
                        // NUMBER becomes NUMBER(p) when precision is set and NUMBER(p, s) when
                        // scale is above zero, e.g. 10 and 2 give NUMBER(10, 2). Without precision
                        // it stays NUMBER with length 0, since getInt returns 0 for SQL NULL.
                        if (dataType.equals("NUMBER")) {
                            int length = rs.getInt("DATA_PRECISION");
                            if (!rs.wasNull()) {
                                column.setTypeName(dataType + "(" + length + ")");
                            }
                            int scale = rs.getInt("DATA_SCALE");
                            if (!rs.wasNull() && scale > 0) {
                                column.setTypeName(dataType + "(" + length + ", " + scale + ")");
                            }
                            column.setLength(length);
                            column.setScale(scale);
                        } else if (dataType.contains("DATE") || dataType.contains("TIMESTAMP") || dataType.contains("INTERVAL")
                                || dataType.contains("CLOB") || dataType.contains("BLOB") || dataType.contains("LONG")
                                || dataType.contains("ROWID") || dataType.contains("UROWID")
                                || dataType.contains("NCLOB") || dataType.contains("BFILE")) {
                        } else {
                            // Types outside NUMBER and the date, interval, LOB, LONG, ROWID and
                            // BFILE group carry a length. The group is matched by substring, so
                            // TIMESTAMP(6) WITH TIME ZONE keeps its bare name. VARCHAR2 and CHAR
                            // with CHAR semantics print as e.g. VARCHAR2(20 CHAR), others as e.g.
                            // RAW(16).
                            int length = rs.getInt("DATA_LENGTH");
                            column.setLength(length);
                            if ("C".equals(rs.getString("CHAR_USED"))
                                    && (dataType.equals("VARCHAR2") || dataType.equals("CHAR"))) {
                                column.setLength(rs.getInt("CHAR_LENGTH"));
                                column.setTypeName(dataType + "(" + column.getLength() + " CHAR)");
                            } else {
                                column.setTypeName(dataType + "(" + column.getLength() + ")");
                            }
                        }
                        // NULLABLE is Y or N in the dictionary; anything but Y counts as not
                        // nullable.
                        column.setNullable("Y".equals(rs.getString("NULLABLE")));
                        // These flags come from the dictionary and may be replaced by the metadata
                        // pass below.
                        column.setVirtual("YES".equals(rs.getString("VIRTUAL_COLUMN")));
                        column.setHidden("YES".equals(rs.getString("HIDDEN_COLUMN")));
                        column.setComment(rs.getString("COMMENTS"));
                        columns.add(column);
                    } catch (SQLException ex) {
                        log.error("Failed to get table columns", ex);
                    }
                }
            }
            // 获取java.sql.Types类型、是否为虚拟列
            try (ResultSet rs = conn.getMetaData().getColumns(null, schemaName, tableName, null)) {
                while (rs.next()) {
                    try {
                        final String columnName = rs.getString("COLUMN_NAME");
                        // Only the first list column with that name is updated, which matters when
                        // the list holds columns of several owners.
                        columns.stream().filter(c -> c.getName().equals(columnName))
                                .findFirst().ifPresent(c -> {
                                    try {
                                        c.setVirtual(rs.getBoolean("IS_GENERATEDCOLUMN"));
                                        c.setType(rs.getInt("DATA_TYPE"));
                                    } catch (SQLException ex) {
                                        log.error("Failed to get table columns", ex);
                                    }
                                });
                    } catch (SQLException ex) {
                        log.error("Failed to get table columns", ex);
                    }
                }
            }
        } catch (SQLException ex) {
            log.error("Failed to get table columns", ex);
        }
        return columns;
    }

    /**
     * Returns the table's constraints, primary key first and then by name, each with its column
     * list and, for foreign keys, the referenced schema, table and columns. Check constraints
     * whose text matches ignoredConstraints are dropped, and columns that are virtual in the given
     * list are replaced by their expression.
     */
    private List<DbTable.Constraint> getConstrants(String schemaName, String tableName,
                                                   Connection conn, List<String> ignoredConstraints, List<DbColumn> columns, boolean dba) {
        // The join yields one row per constraint column, ordered by constraint and column
        // position. rownum numbers these rows, so OBJECT_ID is a row number and not a dictionary
        // id. INDEX_OWNER falls back to the constraint owner.
        String sql = """
                select 
                    rownum as OBJECT_ID, con.OWNER, con.TABLE_NAME, 
                    con.CONSTRAINT_NAME, con.CONSTRAINT_TYPE, con.SEARCH_CONDITION, con.STATUS,
                    con.R_OWNER, con.R_CONSTRAINT_NAME, 
                    col.COLUMN_NAME, nvl(con.INDEX_OWNER, con.OWNER) as INDEX_OWNER, con.INDEX_NAME
                from %s con
                    left join %s col on con.OWNER = col.OWNER 
                        and con.CONSTRAINT_NAME = col.CONSTRAINT_NAME
                where con.OWNER = '%s' and con.TABLE_NAME = '%s'
                order by con.CONSTRAINT_NAME, col.POSITION
                """.formatted(dba ? "dba_constraints" : "all_constraints",
                dba ? "dba_cons_columns" : "all_cons_columns", String.valueOf(schemaName).replace("'", "''"),
                String.valueOf(tableName).replace("'", "''"));

        return DbUtil.queryForList(conn, sql, (rs) -> {
            Map<String, String> rowMap = new HashMap<>();
            try {
                String constraintType = rs.getString("CONSTRAINT_TYPE");
                String searchCondition = rs.getString("SEARCH_CONDITION");
                // E.g. a column NAME declared NOT NULL is stored as a check with condition "NAME"
                // IS NOT NULL and is skipped here, while a check such as SAL > 0 is kept. Skipped
                // rows return null and are filtered out before grouping.
                if ("C".equals(constraintType) && ignoredConstraints.contains(searchCondition)) {
                    return null;
                }

                rowMap.put("object_id", rs.getString("OBJECT_ID"));
                rowMap.put("owner", rs.getString("OWNER"));
                rowMap.put("table_name", rs.getString("TABLE_NAME"));
                rowMap.put("constraint_name", rs.getString("CONSTRAINT_NAME"));
                rowMap.put("constraint_type", constraintType);
                rowMap.put("search_condition", searchCondition);
                rowMap.put("index_owner", rs.getString("INDEX_OWNER"));
                rowMap.put("index_name", rs.getString("INDEX_NAME"));
                rowMap.put("r_owner", rs.getString("R_OWNER"));
                rowMap.put("r_constraint_name", rs.getString("R_CONSTRAINT_NAME"));
                rowMap.put("status", rs.getString("STATUS"));
                // The column of this row is swapped for a virtual column's expression, so a key on
                // a virtual column lists the expression.
                String columnName = rs.getString("COLUMN_NAME");
                for (DbColumn column : columns) {
                    if (column.getName().equals(columnName)) {
                        if (column.isVirtual()) {
                            columnName = column.getValue();
                        }
                        break;
                    }
                }
                rowMap.put("column_name", columnName);
            } catch (SQLException ex) {
                log.error("Failed to get table keys", ex);
            }
            return rowMap;
        }).stream().filter(Objects::nonNull).collect(
                Collectors.groupingBy(map -> {
                    // Rows are grouped by a Constraint key built per row; how the rows of one
                    // constraint merge depends on DbTable.Constraint equality over these fields.
                    DbTable.Constraint key = new DbTable.Constraint();
                    key.setObjectId(Integer.parseInt(map.get("object_id")));
                    key.setName(map.get("constraint_name"));
                    key.setSchemaName(map.get("owner"));
                    key.setTableName(map.get("table_name"));
                    // The comment field holds the table name, matching how getObjectList fills
                    // constraint comments.
                    key.setComment(map.get("table_name"));
                    key.setType(map.get("constraint_type"));
                    key.setCondition(map.get("search_condition"));
                    key.setIndexSchema(map.get("index_owner"));
                    key.setIndexName(map.get("index_name"));

                    key.setRefSchema(map.get("foreign_owner"));
                    key.setRefTable(map.get("foreign_table_name"));
                    key.setRefColumns(map.get("foreign_column_name"));
                    key.setStatus("ENABLED".equals(map.get("status")));

                    // 外键
                    if ("R".equals(map.get("constraint_type"))) {
                        // For a foreign key, the referenced constraint is read by r_owner and
                        // r_constraint_name to get the parent table and its columns in position
                        // order. The lookup runs inside the key function, so it runs once per row
                        // of the constraint, e.g. twice for a two-column key.
                        String fkSql = """
                                select
                                    fkt.OWNER as FOREIGN_OWNER,
                                    fkt.TABLE_NAME as FOREIGN_TABLE_NAME,
                                    fkc.COLUMN_NAME as FOREIGN_COLUMN_NAME
                                from %s fkt
                                    left join %s fkc on fkt.OWNER = fkc.OWNER
                                        and fkt.CONSTRAINT_NAME = fkc.CONSTRAINT_NAME
                                where fkt.OWNER = '%s' and fkt.CONSTRAINT_NAME = '%s'
                                order by fkc.POSITION
                                """.formatted(dba ? "dba_constraints" : "all_constraints",
                                dba ? "dba_cons_columns" : "all_cons_columns",
                                String.valueOf(map.get("r_owner")).replace("'", "''"),
                                String.valueOf(map.get("r_constraint_name")).replace("'", "''"));
                        List<Map<String, String>> fkRowList = DbUtil.queryForList(conn, fkSql, (fkRs) -> {
                            Map<String, String> fkRowMap = new HashMap<>();
                            try {
                                fkRowMap.put("foreign_owner", fkRs.getString("FOREIGN_OWNER"));
                                fkRowMap.put("foreign_table_name", fkRs.getString("FOREIGN_TABLE_NAME"));
                                fkRowMap.put("foreign_column_name", fkRs.getString("FOREIGN_COLUMN_NAME"));
                            } catch (SQLException ex) {
                                log.error("Failed to get foreign key columns", ex);
                            }
                            return fkRowMap;
                        });
                        // The fk rows set the referenced owner and table on the key, and the
                        // column names are joined as e.g. ID, CODE into refColumns; null names are
                        // dropped.
                        fkRowList.stream()
                                .collect(Collectors.groupingBy((fkMap) -> {
                                            key.setRefSchema(fkMap.get("foreign_owner"));
                                            key.setRefTable(fkMap.get("foreign_table_name"));
                                            return key;
                                        }, Collectors.mapping((fkMap) -> fkMap.get("foreign_column_name"),
                                                Collectors.filtering(Objects::nonNull, Collectors.toList())))
                                )
                                .entrySet().stream().findFirst().ifPresent(entry -> {
                                    key.setRefColumns(String.join(", ", entry.getValue()));
                                });
                    }
                    return key;
                }, Collectors.mapping((map) -> map.get("column_name"),
                        Collectors.filtering(Objects::nonNull, Collectors.toList())))
        ).entrySet().stream().map((entry) -> {
            DbTable.Constraint key = entry.getKey();
            List<String> columnNames = entry.getValue();
            // The grouped column names keep the position order from the query's order by.
            key.setColumnNames(columnNames);
            // With no search condition, as for primary, unique and foreign keys, the condition
            // becomes the joined column list, e.g. ID, CODE; check constraints keep their own
            // text.
            if (key.getCondition() == null || key.getCondition().isBlank()) {
                key.setCondition(String.join(", ", columnNames));
            }
            return key;
        }).sorted((o1, o2) -> {
            if (o1.getType().equals("P") && !o2.getType().equals("P")) {
                return -1;
            }
            if (!o1.getType().equals("P") && o2.getType().equals("P")) {
                return 1;
            }
            return o1.getName().compareTo(o2.getName());
        }).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Search index by name.
     */
    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        boolean dba = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        // One row per index column. The rows are grouped into one Index with its uniqueness and
        // column names, and the first group is returned; no rows means IndexNotFound.
        String indexSql = """
                select
                    ind.OWNER, ind.INDEX_NAME, ind.UNIQUENESS, col.COLUMN_NAME
                from %s ind
                    join %s col on ind.OWNER = col.INDEX_OWNER
                        and ind.INDEX_NAME = col.INDEX_NAME
                where ind.OWNER = '%s' and ind.INDEX_NAME = '%s'
                """.formatted(dba ? "dba_indexes" : "all_indexes",
                dba ? "dba_ind_columns" : "all_ind_columns", String.valueOf(schemaName).replace("'", "''"),
                String.valueOf(indexName).replace("'", "''"));
        List<Map<String, String>> rowList = DbUtil.queryForList(conn, indexSql, (rs) -> {
            Map<String, String> rowMap = new HashMap<>();
            try {
                rowMap.put("owner", rs.getString("OWNER"));
                rowMap.put("index_name", rs.getString("INDEX_NAME"));
                rowMap.put("uniqueness", rs.getString("UNIQUENESS"));
                rowMap.put("column_name", rs.getString("COLUMN_NAME"));
            } catch (SQLException ex) {
                log.error("Failed to get index detail", ex);
            }
            return rowMap;
        });
        if (rowList.isEmpty()) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("IndexNotFound").formatted(indexName));
        }
        DbTable.Index index = rowList.stream().collect(
                Collectors.groupingBy(map -> {
                    DbTable.Index key = new DbTable.Index();
                    key.setIndexName(map.get("index_name"));
                    key.setSchemaName(map.get("owner"));
                    key.setUnique("UNIQUE".equals(map.get("uniqueness")));
                    return key;
                }, Collectors.mapping((map) -> map.get("column_name"),
                        Collectors.filtering(Objects::nonNull, Collectors.toList())))
        ).entrySet().stream().map((entry) -> {
            DbTable.Index key = entry.getKey();
            List<String> columnNames = entry.getValue();
            key.setColumnNames(columnNames);
            return key;
        }).findFirst().orElse(null);
        if (index == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("IndexNotFound").formatted(indexName));
        }
        return ResultGenerator.genOkResult(index);
    }

    /**
     * Search constraint by name.
     */
    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        boolean dba = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        // Reads the named constraint with one row per column and rownum as object id. The first
        // group is returned, without the foreign key details or ignored-condition filtering that
        // getConstrants adds.
        String consSql = """ 
                select 
                    rownum as OBJECT_ID, con.OWNER, con.TABLE_NAME, 
                    con.CONSTRAINT_NAME, con.CONSTRAINT_TYPE, con.SEARCH_CONDITION, con.STATUS, 
                    col.COLUMN_NAME
                from %s con
                    left join %s col on con.OWNER = col.OWNER 
                        and con.CONSTRAINT_NAME = col.CONSTRAINT_NAME
                where con.OWNER = '%s' and con.CONSTRAINT_NAME = '%s'
                """.formatted(dba ? "dba_constraints" : "all_constraints",
                dba ? "dba_cons_columns" : "all_cons_columns", String.valueOf(schemaName).replace("'", "''"),
                String.valueOf(constraintName).replace("'", "''"));
        List<Map<String, String>> rowList = DbUtil.queryForList(conn, consSql, (rs) -> {
            Map<String, String> rowMap = new HashMap<>();
            try {
                rowMap.put("object_id", rs.getString("OBJECT_ID"));
                rowMap.put("owner", rs.getString("OWNER"));
                rowMap.put("table_name", rs.getString("TABLE_NAME"));
                rowMap.put("constraint_name", rs.getString("CONSTRAINT_NAME"));
                rowMap.put("constraint_type", rs.getString("CONSTRAINT_TYPE"));
                rowMap.put("search_condition", rs.getString("SEARCH_CONDITION"));
                rowMap.put("status", rs.getString("STATUS"));
                rowMap.put("column_name", rs.getString("COLUMN_NAME"));
            } catch (SQLException ex) {
                log.error("Failed to get constraint detail", ex);
            }
            return rowMap;
        });
        if (rowList.isEmpty()) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConstraintNotFound").formatted(constraintName));
        }
        DbTable.Constraint constraint = rowList.stream().collect(
                Collectors.groupingBy(map -> {
                    DbTable.Constraint key = new DbTable.Constraint();
                    key.setObjectId(Integer.parseInt(map.get("object_id")));
                    key.setName(map.get("constraint_name"));
                    key.setSchemaName(map.get("owner"));
                    key.setTableName(map.get("table_name"));
                    key.setComment(map.get("table_name"));
                    key.setType(map.get("constraint_type"));
                    key.setCondition(map.get("search_condition"));
                    key.setStatus("ENABLED".equals(map.get("status")));
                    return key;
                }, Collectors.mapping((map) -> map.get("column_name"),
                        Collectors.filtering(Objects::nonNull, Collectors.toList())))
        ).entrySet().stream().map((entry) -> {
            DbTable.Constraint key = entry.getKey();
            List<String> columnNames = entry.getValue();
            key.setColumnNames(columnNames);
            return key;
        }).findFirst().orElse(null);
        if (constraint == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConstraintNotFound").formatted(constraintName));
        }
        return ResultGenerator.genOkResult(constraint);
    }

    /**
     * Get a tablespace and its data files by tablespace name.
     */
    @Override
    public Result<DbTablespace> getDataFile(String sessionId, String tablespaceName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // Tablespace and data file details come from DBA_TABLESPACES, DBA_DATA_FILES and
        // DBA_TEMP_FILES directly, whatever the session's dbaRoleMap entry says.
        String tableSpaceDetailSql = """
                select
                    tablespace_name, block_size, initial_extent, next_extent, min_extents, max_extents,
                    pct_increase, status, contents, logging, extent_management, allocation_type,
                    segment_space_management, retention, bigfile
                from dba_tablespaces
                where tablespace_name = '%s'
                """.formatted(String.valueOf(tablespaceName).replace("'", "''"));
        DbTablespace detail = DbUtil.queryForObject(conn, tableSpaceDetailSql, (rs) -> {
            DbTablespace tablespace = new DbTablespace();
            try {
                tablespace.setName(rs.getString("tablespace_name"));
                // Size and extent columns can be null, so each is read as BigDecimal and only set
                // when present.
                if (rs.getBigDecimal("block_size") != null) {
                    tablespace.setBlockSize(rs.getBigDecimal("block_size").longValue());
                }
                if (rs.getBigDecimal("initial_extent") != null) {
                    tablespace.setInitialExtent(rs.getBigDecimal("initial_extent").longValue());
                }
                if (rs.getBigDecimal("next_extent") != null) {
                    tablespace.setNextExtent(rs.getBigDecimal("next_extent").longValue());
                }
                if (rs.getBigDecimal("min_extents") != null) {
                    tablespace.setMinExtents(rs.getBigDecimal("min_extents").longValue());
                }
                if (rs.getBigDecimal("max_extents") != null) {
                    tablespace.setMaxExtents(rs.getBigDecimal("max_extents").longValue());
                }
                if (rs.getBigDecimal("pct_increase") != null) {
                    tablespace.setPctIncrease(rs.getBigDecimal("pct_increase").longValue());
                }
                tablespace.setStatus("ONLINE".equals(rs.getString("status")));
                tablespace.setContents(rs.getString("contents"));
                tablespace.setLogging("YES".equals(rs.getString("logging")));
                tablespace.setExtentManagement(rs.getString("extent_management"));
                tablespace.setAllocationType(rs.getString("allocation_type"));
                tablespace.setSegmentSpaceManagement(rs.getString("segment_space_management"));
                tablespace.setRetention(rs.getString("retention"));
                tablespace.setBigFile("YES".equals(rs.getString("bigfile")));
            } catch (SQLException ex) {
                log.error("Failed to get tablespace", ex);
            }
            return tablespace;
        });

        // 查询数据文件详情
        String dataFileSql = """
                select
                    file_name, file_id, bytes, blocks, increment_by,
                    maxbytes, maxblocks, user_bytes, user_blocks,
                    autoextensible, status, online_status
                from dba_data_files
                where tablespace_name = '%s'
                union all
                select
                    file_name, file_id, bytes, blocks, increment_by,
                    maxbytes, maxblocks, user_bytes, user_blocks,
                    autoextensible, status, null as online_status
                from dba_temp_files
                where tablespace_name = '%s'
                order by file_id
                 """.formatted(String.valueOf(tablespaceName).replace("'", "''"),
                String.valueOf(tablespaceName).replace("'", "''"));
        // Permanent and temporary files are unioned and ordered by file_id. Temp files have no
        // online_status, and a file counts as up when its status is AVAILABLE or ONLINE.
        List<DbTablespace.DbDataFile> dataFiles = DbUtil.queryForList(conn, dataFileSql, (rs) -> {
            DbTablespace.DbDataFile dataFile = new DbTablespace.DbDataFile();
            try {
                // Data files belong to no schema, so an empty schema name is set.
                dataFile.setSchemaName(""); // 数据文件没有schema
                dataFile.setName(rs.getString("file_name"));
                dataFile.setFileId(rs.getInt("file_id"));
                dataFile.setBytes(rs.getBigDecimal("bytes").longValue());
                dataFile.setBlocks(rs.getBigDecimal("blocks").longValue());
                dataFile.setIncrementBy(rs.getBigDecimal("increment_by").longValue());
                dataFile.setMaxBytes(rs.getBigDecimal("maxbytes").longValue());
                dataFile.setMaxBlocks(rs.getBigDecimal("maxblocks").longValue());
                dataFile.setUserBytes(rs.getBigDecimal("user_bytes").longValue());
                dataFile.setUserBlocks(rs.getBigDecimal("user_blocks").longValue());
                dataFile.setAutoExtensible("YES".equals(rs.getString("autoextensible")));
                dataFile.setStatus("AVAILABLE".equals(rs.getString("status")) || "ONLINE".equals(rs.getString("status")));
            } catch (SQLException ex) {
                log.error("Failed to get data file", ex);
            }
            return dataFile;
        });
        // The tablespace row is checked only after the file query has run; a missing tablespace
        // gives TablespaceNotFound.
        if (detail == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TablespaceNotFound"));
        }
        detail.setDataFiles(dataFiles);
        return ResultGenerator.genOkResult(detail);
    }

    /**
     * Returns DDL text for one object by switching on its type. Most branches read the dictionary
     * and build the statement, while TABLE goes to getTableDDL and TYPE to getTypeDDL. A branch
     * yielding null, because the object was not found, a query failed, or the type has no branch,
     * ends in UnsupportedObjectType.
     */
    @Override
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption objectOption) {
        String schemaName = dbObject.getSchemaName();
        String objectName = dbObject.getObjectName();
        // schema and name are the adapter-regularized forms used in the generated text; the raw
        // names, with quotes doubled, are used in the dictionary queries.
        String schema = getSessionAdapter(sessionId).regularize(schemaName, true);
        String name = getSessionAdapter(sessionId).regularize(objectName, true);
        String objectIdentifier = objectOption.isWithSchema() ? schema + "." + name : name;
        // quotes doubled so the names are safe inside SQL string literals
        String schemaLiteral = schemaName == null ? null : schemaName.replace("'", "''");
        String objectLiteral = objectName == null ? null : objectName.replace("'", "''");
        Connection connection;
        if ((connection = getConnection(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // the dba_* dictionary views are used when the session has the DBA role
        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        // Every branch yields a String or null, and null is reported after the switch.
        String ddl = switch (dbObject.getObjectType()) {
            case TABLE -> getTableDDL(sessionId, connection, schemaName, objectName, objectOption);
            case VIEW -> {
                int version;
                String sql;
                // Version 11 and lower are asked only for TEXT. Newer versions also select
                // TEXT_VC, which is used when not blank; otherwise the LONG TEXT column is read
                // through readLongColumn.
                if ((version = getOracleMajorVersion(connection)) <= 11) {
                    sql = "select text from %s where owner = '%s' and view_name = '%s'".formatted(isDBA ? "dba_views" : "all_views", schemaLiteral, objectLiteral);
                } else {
                    sql = "select text, text_vc from %s where owner = '%s' and view_name = '%s'".formatted(isDBA ? "dba_views" : "all_views", schemaLiteral, objectLiteral);
                }
                yield Optional.ofNullable(DbUtil.queryForObject(connection, sql, rs -> {
                    try {
                        if (version <= 11) {
                            return readLongColumn(rs, "text");
                        }
                        String vc;
                        if (!StringUtils.isBlank(vc = rs.getString("text_vc"))) {
                            return vc;
                        }
                        return readLongColumn(rs, "text");
                    } catch (SQLException e) {
                        log.error("Failed to get view definition", e);
                        return null;
                    }
                })).map(r -> "create or replace view %s as\n%s;".formatted(objectIdentifier, r)).orElse(null);
            }
            // Only materialized views whose compile state is not ERROR are found. The result reads
            // like create materialized view S.MV using no index refresh FORCE on DEMAND as,
            // followed by the stored query. The map keys are upper-case column names from
            // queryForMap.
            case MATERIALIZED_VIEW -> Optional.ofNullable(DbUtil.queryForMap(connection, """
                        select
                            query, refresh_method, refresh_mode, last_refresh_type,
                            use_no_index
                        from %s
                        where owner = '%s' and mview_name = '%s'
                            and compile_state != 'ERROR'
                        """.formatted(isDBA ? "dba_mviews" : "all_mviews", schemaLiteral, objectLiteral)))
                    .map(r -> {
                        String query = r.get("QUERY").toString();
                        String refreshMethod = r.get("REFRESH_METHOD").toString();
                        String refreshMode = r.get("REFRESH_MODE").toString();
                        return """
                                create materialized view %s%s refresh %s on %s as
                                %s;""".formatted(objectIdentifier,
                                r.get("USE_NO_INDEX").toString().equals("Y") ? " using no index" : "",
                                refreshMethod, refreshMode, query);
                    }).orElse(null);
            // Source lines are joined with no separator because each TEXT line keeps its own
            // newline. The stored text starts at the object keyword, so prefixing create or
            // replace gives a complete statement, ended by a slash line.
            case FUNCTION -> {
                List<String> ddlList = DbUtil.queryForList(connection,
                        "select text from %s where owner = '%s' and name = '%s' and type = 'FUNCTION' order by line"
                        .formatted(isDBA ? "dba_source" : "all_source", schemaLiteral, objectLiteral), rs -> {
                    try {
                        return rs.getString("text");
                    } catch (SQLException e) {
                        log.error("Failed to get view definition", e);
                        return null;
                    }
                });
                yield ddlList.isEmpty() ? null : "create or replace " + String.join("", ddlList) + "\n/";
            }
            case PROCEDURE -> {
                List<String> procddlList = DbUtil.queryForList(connection,
                        "select text from %s where owner = '%s' and name = '%s' and type = 'PROCEDURE' order by line"
                        .formatted(isDBA ? "dba_source" : "all_source", schemaLiteral, objectLiteral), rs -> {
                    try {
                        return rs.getString("text");
                    } catch (SQLException e) {
                        log.error("Failed to get view definition", e);
                        return null;
                    }
                });
                yield procddlList.isEmpty() ? null : "create or replace " + String.join("", procddlList) + "\n/";
            }
            case TRIGGER -> {
                List<String> tddlList = DbUtil.queryForList(connection,
                        "select text from %s where owner = '%s' and name = '%s' and type = 'TRIGGER' order by line"
                        .formatted(isDBA ? "dba_source" : "all_source", schemaLiteral, objectLiteral), rs -> {
                    try {
                        return rs.getString("text");
                    } catch (SQLException e) {
                        log.error("Failed to get view definition", e);
                        return null;
                    }
                });
                yield tddlList.isEmpty() ? null : "create or replace " + String.join("", tddlList) + "\n/";
            }
            // DBMS jobs are looked up in USER_JOBS by job number, so only the connected user's
            // jobs are found. The result is a dbms_job.submit block with the job text's quotes
            // doubled and next_date formatted as yyyy-MM-dd HH:mm:ss.
            case DBMS_JOB -> Optional.ofNullable(DbUtil.queryForMap(connection, "select job, what, next_date, interval from user_jobs where job = '%s'".formatted(objectLiteral)))
                    .map(r -> {
                        Integer jobId = ((Number) r.get("JOB")).intValue();
                        String what = r.get("WHAT").toString();
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String nextDate = format.format(r.get("NEXT_DATE"));
                        String interval = r.get("INTERVAL").toString();
                        return """
                                begin
                                    dbms_job.submit(
                                        job => %d,
                                        what => '%s',
                                        next_date => to_date('%s', 'yyyy-mm-dd hh24:mi:ss'),
                                        interval => '%s'
                                    );
                                end;
                                """.formatted(jobId, what.replace("'", "''"), nextDate, interval);
                    })
                    .orElse(null);
            // MAX_VALUE can exceed the long range, so it goes through BigDecimal and
            // toPlainString, which prints it without an exponent. A cache size of 0 becomes
            // nocache, and cycle and order are added only when their flags are Y.
            case SEQUENCE -> Optional.ofNullable(DbUtil.queryForMap(connection, """
                    select
                        min_value, max_value, increment_by, cache_size, cycle_flag, order_flag
                    from %s where sequence_owner = '%s' and sequence_name = '%s'
                    """.formatted(isDBA ? "dba_sequences" : "all_sequences", schemaLiteral, objectLiteral))
            ).map(r -> {
                long minValue = ((Number) r.get("MIN_VALUE")).longValue();
                String maxValue = new BigDecimal(r.get("MAX_VALUE").toString()).toPlainString();
                long incrementBy = ((Number) r.get("INCREMENT_BY")).longValue();
                String d = """
                    create sequence %s
                        minvalue %d
                        maxvalue %s
                        increment by %d""".formatted(objectIdentifier, minValue, maxValue, incrementBy);
                int cacheSize;
                if ((cacheSize = ((Number) r.get("CACHE_SIZE")).intValue()) == 0) {
                    d += "\n    nocache";
                } else {
                    d += "\n    cache " + cacheSize;
                }
                String cycleFlag;
                if (!(cycleFlag = r.get("CYCLE_FLAG").equals("Y") ? "cycle" : "").isBlank()) {
                    d += "\n    " + cycleFlag;
                }
                String orderFlag;
                if (!(orderFlag = r.get("ORDER_FLAG").equals("Y") ? "order" : "").isBlank()) {
                    d += "\n    " + orderFlag;
                }
                return d + "\n;";
            }).orElse(null);
            case SYNONYM -> Optional.ofNullable(DbUtil.queryForMap(connection, """
                    select table_owner, table_name from %s where owner = '%s' and synonym_name = '%s'
                    """.formatted(isDBA ? "dba_synonyms" : "all_synonyms", schemaLiteral, objectLiteral)))
                    .map(r -> {
                        // The synonym's target owner and table are regularized before being
                        // written after for.
                        String tableOwner = getSessionAdapter(sessionId).regularize(r.get("TABLE_OWNER").toString(), true);
                        String tableName = getSessionAdapter(sessionId).regularize(r.get("TABLE_NAME").toString(), true);
                        return "create or replace synonym %s for %s.%s;".formatted(objectIdentifier, tableOwner, tableName);
                    }).orElse(null);
            // The package specification is required, and its body is appended when it exists, each
            // ended by a slash line, e.g. create or replace PACKAGE P ... / create or replace
            // PACKAGE BODY P ... /.
            case PACKAGE -> {
                List<String> pkgddlList = DbUtil.queryForList(connection,
                        "select text from %s where owner = '%s' and name = '%s' and type = 'PACKAGE' order by line\n"
                        .formatted(isDBA ? "dba_source" : "all_source", schemaLiteral, objectLiteral), rs -> {
                    try {
                        return rs.getString("text");
                    } catch (SQLException e) {
                        log.error("Failed to get view definition", e);
                        return null;
                    }
                });
                // yield null ends this case without reading a body.
                if (pkgddlList.isEmpty()) {
                    yield null;
                }
                String rs = "create or replace " + String.join("", pkgddlList) + "\n/\n";
                List<String> pkgBodyDdlList = DbUtil.queryForList(connection,
                        "select text from %s where owner = '%s' and name = '%s' and type = 'PACKAGE BODY' order by line\n"
                        .formatted(isDBA ? "dba_source" : "all_source", schemaLiteral, objectLiteral), rs1 -> {
                    try {
                        return rs1.getString("text");
                    } catch (SQLException e) {
                        log.error("Failed to get view definition", e);
                        return null;
                    }
                });
                // The body follows the specification's slash line, so the text can run as one
                // script.
                yield pkgBodyDdlList.isEmpty() ? rs  : rs + "create or replace " + String.join("", pkgBodyDdlList) + "\n/";
            }
            // Links owned by the schema or by PUBLIC match. A PUBLIC link gives create public
            // database link NAME, any other create database link OWNER.NAME; connect to USER
            // appears only when a username is stored, and the host string goes inside the using
            // quotes.
            case DATABASE_LINK -> Optional.ofNullable(DbUtil.queryForMap(connection, """
                    select
                        owner, db_link, username, host
                    from %s
                    where (owner = 'PUBLIC' or owner = '%s') and db_link = '%s'
                    """.formatted(isDBA ? "dba_db_links" : "all_db_links", schemaLiteral, objectLiteral))).map(
                            r -> {
                                String owner = r.get("OWNER").toString();
                                String dbLink = r.get("DB_LINK").toString();
                                String username = Optional.ofNullable(r.get("USERNAME")).orElse("").toString();
                                String host = r.get("HOST").toString();
                                return """
                                        create %s database link %s%s %s
                                        using '
                                        %s
                                        ';
                                        """.formatted(owner.equals("PUBLIC") ? "public" : "",
                                        owner.equals("PUBLIC") ? "" : owner + ".", dbLink,
                                        StringUtils.isBlank(username) ? "" : "connect to %s".formatted(username), host
                                );
                            }
            ).orElse(null);
            // Directories are read from DBA_DIRECTORIES regardless of the session's dbaRoleMap
            // entry.
            case DIRECTORY -> Optional.ofNullable(DbUtil.queryForMap(connection, """
                    select
                        directory_name, directory_path
                    from dba_directories where directory_name = '%s'
                    """.formatted(objectLiteral))).map(r -> {
                        String directoryName = r.get("DIRECTORY_NAME").toString();
                        String directoryPath = r.get("DIRECTORY_PATH").toString();
                        return "create directory %s as '%s';".formatted(directoryName, directoryPath);
                    }).orElse(null);
            case TYPE -> getTypeDDL(connection, schemaName, objectName, isDBA);
            default -> null;
        };
        if (ddl == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("UnsupportedObjectType").formatted(objectName));
        }
        return ResultGenerator.genOkResult(ddl);
    }

    /**
     * Builds create or replace statements for a type specification and, if present, its body, from
     * the source view with owner and name bound as parameters. Returns null when the specification
     * has no lines or either query fails.
     */
    private String getTypeDDL(Connection conn, String schema, String typeName, boolean isDBA) {
        String ddlQuery = """
            select text from %s
            where owner = ? and name = ? and type = 'TYPE'
            order by line
            """.formatted(isDBA ? "dba_source" : "all_source");
        List<String> lines = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(ddlQuery)) {
            ps.setString(1, schema);
            ps.setString(2, typeName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    lines.add(rs.getString("text"));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get type definition", e);
            return null;
        }
        if (lines.isEmpty()) return null;
        // Each part is ended by a slash line so specification and body can run as separate units.
        String create = "create or replace " + String.join("", lines) + "\n/\n";
        String bodyQuery = """
            select text from %s
            where owner = ? and name = ? and type = 'TYPE BODY'
            order by line
            """.formatted(isDBA ? "dba_source" : "all_source");
        List<String> bodyLines = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(bodyQuery)) {
            ps.setString(1, schema);
            ps.setString(2, typeName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    bodyLines.add(rs.getString("text"));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get type body definition", e);
            return null;
        }
        if (!bodyLines.isEmpty()) {
            create += "create or replace " + String.join("", bodyLines) + "\n/\n";
        }
        return create;
    }

    /**
     * Produces table DDL either through the adapter from the getTableAndView model, when the
     * option asks for it and a table is found, or by assembling it here. The assembled text covers
     * the column list, partitions, tablespace, primary key, other constraints, indexes, comments
     * and triggers, each part controlled by an ObjectOption flag. A SQLException anywhere in the
     * assembly returns null.
     */
    private String getTableDDL(String sessionKey, Connection connection, String schema, String tableName, ObjectOption option) {
        if (option.isUseNewDdlGeneration()) {
            Result<?> result = getTableAndView(sessionKey, schema, tableName);
            // Anything other than code 200 with a DbTable falls back to the assembled DDL below,
            // e.g. when the name resolves to a view.
            if (result.getCode() == 200 && result.getData() instanceof DbTable table) {
                return getSessionAdapter(sessionKey).getTableDDL(table, option);
            } else {
                log.warn("Failed to get table info for new DDL generation, falling back to old method");
            }
        }
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            boolean useDbaViews = false;
            if (dbaRoleMap.containsKey(sessionKey)) {
                useDbaViews = dbaRoleMap.get(sessionKey);
            }
            // single quotes are doubled so the names can be embedded in SQL string literals
            String schemaLiteral = schema == null ? null : schema.replace("'", "''");
            String tableLiteral = tableName == null ? null : tableName.replace("'", "''");
            List<DbColumn> columns = getColumns(schema, tableName, connection, useDbaViews);
            String regSchema = getSessionAdapter(sessionKey).regularize(schema, true);
            String regTable = getSessionAdapter(sessionKey).regularize(tableName, true);
            String fullTableName = option.isWithSchema() ? regSchema + "." + regTable : regTable;
            StringBuilder sb = new StringBuilder("create table " + fullTableName + " (\n");
            List<String> columnNames = new ArrayList<>();
            // Hidden columns are skipped, and columnNames keeps the visible names for the NOT NULL
            // filter used with constraints.
            for (DbColumn column : columns) {
                if (column.isHidden()) {
                    continue;
                }
                String cname = column.getName();
                columnNames.add(cname);
                String trimType = column.getTypeName();
                // Names flagged by StringUtils.hasComplicateCase or listed in
                // OracleAdapter.RES_SEMI are written in double quotes.
                if (StringUtils.hasComplicateCase(cname, true) || OracleAdapter.RES_SEMI.contains(cname.toUpperCase())) {
                    cname = "\"" + cname + "\"";
                }
                sb.append("    ").append(cname).append(" ").append(trimType);
                // The default is written only when the column's value text is not blank, and the
                // text written is getDefaultValue rather than the raw value.
                if (column.getValue() != null && !column.getValue().isBlank()) {
                    sb.append(" default ").append(column.getDefaultValue());
                }
                if (!column.isNullable()) {
                    sb.append(" not null");
                }
                sb.append(",\n");
            }
            // Drops the final comma and newline left by the column loop before closing the
            // parenthesis.
            sb.setLength(sb.length() - 2);
            sb.append("\n)");
            // Partitioning type, subpartitioning type and interval come from the partitioned
            // tables view; an unpartitioned table gives no row.
            List<Map<String, String>> partitionHeader = DbUtil.queryForList(connection,
                    "select partitioning_type, subpartitioning_type, interval\n" +
                            "from %s\nwhere owner = '%s' and table_name = '%s'\n"
                                    .formatted(useDbaViews ? "dba_part_tables" : "all_part_tables", schemaLiteral, tableLiteral),
                    resultSet -> {
                        Map<String, String> header = new HashMap<>();
                        try {
                            header.put("partitioning_type", resultSet.getString("partitioning_type"));
                            header.put("subpartitioning_type", resultSet.getString("subpartitioning_type"));
                            header.put("interval", resultSet.getString("interval"));
                        } catch (SQLException ex) {
                            log.error("Failed to get partition information", ex);
                        }
                        return header;
                    });
            // Partition clauses are written only for a partitioned table when partitions are not
            // ignored. The key columns come from the first partition, giving e.g. partition by
            // RANGE (CREATED_AT), followed by interval and subpartition by lines when present.
            if (!partitionHeader.isEmpty() && !option.isIgnorePartition()) {
                String partitioningType = partitionHeader.getFirst().get("partitioning_type");
                String subpartitioningType = partitionHeader.getFirst().get("subpartitioning_type");
                String interval = partitionHeader.getFirst().get("interval");
                List<DbTable.Partition> partitions = getPartitions(schema, tableName, connection, partitioningType, subpartitioningType, useDbaViews);
                DbTable.Partition partition1 = partitions.getFirst();
                String partitionColumns = String.join(", ", partition1.getPartitionColumns());
                sb.append("\npartition by ").append(partitioningType).append(" (").append(partitionColumns).append(")");
                if (interval != null && !interval.isBlank()) {
                    sb.append("\ninterval (").append(interval).append(")");
                }
                if (subpartitioningType != null && !subpartitioningType.isBlank() && !"NONE".equals(subpartitioningType)) {
                    DbTable.Partition subPartition1 = partition1.getSubPartitions().getFirst();
                    String subpartitionColumns = String.join(", ", subPartition1.getPartitionColumns());
                    sb.append("\nsubpartition by ").append(subpartitioningType).append(" (").append(subpartitionColumns).append(")");
                }
                sb.append("\n(");
                for (DbTable.Partition partition : partitions) {
                    sb.append("\n    partition ").append(partition.getName());
                    // RANGE and INTERVAL partitions print values less than with the stored high
                    // value, LIST prints values with it, and other kinds such as HASH print only
                    // name and tablespace, e.g. partition P1 values less than (100) tablespace
                    // USERS.
                    switch (partitioningType) {
                        case "RANGE", "INTERVAL" ->
                                sb.append(" values less than (").append(partition.getHighValue()).append(")");
                        case "LIST" -> sb.append(" values (").append(partition.getHighValue()).append(")");
                        default -> {
                        }
                    }
                    sb.append(" tablespace ").append(partition.getTablespace());
                    if (!partition.getSubPartitions().isEmpty()) {
                        sb.append("\n    (");
                        for (DbTable.Partition subPartition : partition.getSubPartitions()) {
                            sb.append("\n        subpartition ").append(subPartition.getName());
                            switch (subpartitioningType) {
                                case "RANGE", "INTERVAL" ->
                                        sb.append(" values less than (").append(subPartition.getHighValue()).append(")");
                                case "LIST" ->
                                        sb.append(" values (").append(subPartition.getHighValue()).append(")");
                                default -> {
                                }
                            }
                            sb.append(" tablespace ").append(subPartition.getTablespace()).append(",");
                        }
                        // Trailing commas after the last subpartition, and below after the last
                        // partition, are cut before the closing parentheses.
                        sb.setLength(sb.length() - 1);
                        sb.append("\n    )");
                    }
                    sb.append(",");
                }
                sb.setLength(sb.length() - 1);
                sb.append("\n)");
            }
            // With storage wanted, the table's own tablespace is written. The tables view has no
            // tablespace for a partitioned table, and then the user's default tablespace is used,
            // but only when partitions are ignored.
            if (option.isWithStorage()) {
                String tablespace = DbUtil.queryForString(connection,
                        "select tablespace_name from %s where owner = '%s' and table_name = '%s'\n"
                                .formatted(useDbaViews ? "dba_tables" : "all_tables", schemaLiteral, tableLiteral));
                if (tablespace != null && !tablespace.isBlank()) {
                    sb.append("\n tablespace ").append(tablespace);
                } else if (option.isIgnorePartition()) {
                    String defaultTablespace = DbUtil.queryForString(connection,
                            "select default_tablespace from user_users\n" +
                                    "where username = '%s'\n"
                                            .formatted(schemaLiteral));
                    if (defaultTablespace != null && !defaultTablespace.isBlank()) {
                        sb.append("\n tablespace ").append(defaultTablespace);
                    }
                }
            }
            sb.append(";\n");
            // The %s in this template is filled with the key name later, so the template text and
            // its length both matter below.
            StringBuilder primaryKeyBuilder = new StringBuilder("alter table " + fullTableName + " add constraint %s primary key (");
            String oldPkName = null;
            // getPrimaryKeys returns rows ordered by column name, so the key columns are listed in
            // that order; the key name comes from the first row.
            try (ResultSet rsPriKey = metaData.getPrimaryKeys(null, schema, tableName)) {
                while (rsPriKey.next()) {
                    if (oldPkName == null) {
                        oldPkName = rsPriKey.getString("PK_NAME");
                    }
                    primaryKeyBuilder.append(rsPriKey.getString("COLUMN_NAME")).append(", ");
                }
            }
            // The builder is longer than the bare template only when at least one key column was
            // appended, so a table without a primary key gets no key statement.
            if (primaryKeyBuilder.length() > ("alter table " + fullTableName + " add constraint %s primary key (").length()) {
                primaryKeyBuilder.setLength(primaryKeyBuilder.length() - 2);
                primaryKeyBuilder.append(");\n");
                if (option.isRenamePk()) {
                    // The pattern's ${TABLE_NAME} is replaced and the result cut to 30 characters,
                    // e.g. PK_${TABLE_NAME} and ORDERS give PK_ORDERS.
                    String pkName = option.getPkNamePattern().replace("${TABLE_NAME}", tableName);
                    // generated names are cut to the 30-character identifier limit
                    if (pkName.length() > 30) {
                        pkName = pkName.substring(0, 30);
                    }
                    sb.append(primaryKeyBuilder.toString().formatted(pkName));
                } else {
                    // Without renaming, the dictionary's key name from the first metadata row is
                    // used.
                    sb.append(primaryKeyBuilder.toString().formatted(oldPkName));
                }
            }
            sb.append("\n");
            List<String> nullableColumns = columnNames.stream()
                    .map(cn -> "\"" + cn + "\" IS NOT NULL")
                    .collect(Collectors.toList());
            DecimalFormat constraintFormat = null;
            AtomicInteger constraintIndex = new AtomicInteger(0);
            // Renaming turns the pattern into a DecimalFormat by inserting the table name and
            // changing # to 0. E.g. CK_${TABLE_NAME}_## and ACCT give CK_ACCT_00, which formats
            // counter 3 as CK_ACCT_03.
            if (option.isRenameConstraint()) {
                String constraintPattern = option.getConstraintNamePattern()
                        .replace("${TABLE_NAME}", tableName)
                        .replace("#", "0");
                // When the result exceeds 30 characters, the table name is shortened by the
                // excess, e.g. a 34-character result drops the last 4 characters of the table
                // name.
                if (constraintPattern.length() > 30) {
                    constraintPattern = option.getConstraintNamePattern()
                            .replace("${TABLE_NAME}", tableName.substring(0, tableName.length() - (constraintPattern.length() - 30)))
                            .replace("#", "0");
                }
                constraintFormat = new DecimalFormat(constraintPattern);
            }
            // getConstrants gets the NOT NULL texts of the visible columns, so column NOT NULL
            // checks are not repeated as check constraints; NOT NULL is already written on the
            // columns.
            List<DbTable.Constraint> constraints =
                    getConstrants(schema, tableName, connection, nullableColumns, columns, useDbaViews);
            // Check and unique constraints are both written only when withCheck is set, foreign
            // keys only when withFk is set. Primary keys fall through here, since the key
            // statement above covers them. The rename counter advances for every constraint,
            // written or not.
            for (DbTable.Constraint constraint : constraints) {
                String type = constraint.getType();
                String cols = constraint.getCondition();
                if (cols == null || cols.isBlank()) {
                    cols = String.join(", ", constraint.getColumnNames());
                }
                String name = constraint.getName();
                if (constraintFormat != null) {
                    name = constraintFormat.format(constraintIndex.incrementAndGet());
                }
                if ("C".equals(type)) {
                    if (option.isWithCheck()) {
                        sb.append("alter table ").append(fullTableName).append(" add constraint ")
                                .append(name).append(" check (")
                                .append(cols).append(");\n");
                    }
                } else if ("U".equals(type)) {
                    if (option.isWithCheck()) {
                        sb.append("alter table ").append(fullTableName).append(" add constraint ")
                                .append(name).append(" unique (")
                                .append(cols).append(");\n");
                    }
                } else if ("R".equals(type)) {
                    if (option.isWithFk()) {
                        sb.append("alter table ").append(fullTableName).append(" add constraint ")
                                .append(name).append(" foreign key (")
                                .append(cols).append(") references ");
                        // With schema qualification, the referenced owner is written before the
                        // parent table; otherwise only the table and its columns.
                        if (option.isWithSchema()) {
                            sb.append(constraint.getRefSchema()).append(".");
                        }
                        sb.append(constraint.getRefTable() + " (" + constraint.getRefColumns() + ");\n");
                    }
                }
            }
            if (option.isWithIndex()) {
                DecimalFormat indexFormat = null;
                AtomicInteger indexIdx = new AtomicInteger(0);
                // Index renaming works like constraint renaming, with its own pattern and counter.
                if (option.isRenameIndex()) {
                    String indexPattern = option.getIndexNamePattern()
                            .replace("${TABLE_NAME}", tableName)
                            .replace("#", "0");
                    if (indexPattern.length() > 30) {
                        indexPattern = option.getIndexNamePattern()
                                .replace("${TABLE_NAME}", tableName.substring(0, tableName.length() - (indexPattern.length() - 30)))
                                .replace("#", "0");
                    }
                    indexFormat = new DecimalFormat(indexPattern);
                }
                String indexSql = ("select\n" +
                        "    ind.owner, ind.index_name, ind.uniqueness, col.column_name\n" +
                        "from %s ind\n" +
                        "    inner join %s s on ind.owner = s.owner and ind.index_name = s.object_name and s.object_type = 'INDEX'\n" +
                        "    inner join %s col on ind.owner = col.index_owner\n" +
                        "        and ind.index_name = col.index_name\n" +
                        "where ind.table_owner = '%s' and ind.table_name = '%s'\n")
                        .formatted(useDbaViews ? "dba_indexes" : "all_indexes",
                                useDbaViews ? "dba_objects" : "all_objects",
                                useDbaViews ? "dba_ind_columns" : "all_ind_columns",
                                schemaLiteral, tableLiteral);
                try (Statement stat = connection.createStatement(); ResultSet rsIndex = stat.executeQuery(indexSql)) {
                    Map<String, List<String>> indexColumns = new HashMap<>();
                    Map<String, String> indexUniqueStatus = new HashMap<>();
                    Map<String, String> indexSchemaMap = new HashMap<>();
                    while (rsIndex.next()) {
                        String indexOwner = rsIndex.getString("owner");
                        String indexName = rsIndex.getString("index_name");
                        // Indexes named like the primary key, or owned and named like a
                        // constraint's index, are skipped, since the key and constraint statements
                        // already create them.
                        if (Objects.equals(indexName, oldPkName) || constraints.stream().anyMatch(constraint -> {
                            if (indexOwner.equals(constraint.getIndexSchema()) && indexName.equals(constraint.getIndexName())) {
                                return true;
                            }
                            return false;
                        })) {
                            continue;
                        }
                        String columnName = rsIndex.getString("column_name");
                        // Virtual columns are replaced by their expression, so a function-based
                        // index prints its expression.
                        for (DbColumn column : columns) {
                            if (column.getName().equals(columnName)) {
                                if (column.isVirtual()) {
                                    columnName = column.getValue();
                                }
                                break;
                            }
                        }
                        indexColumns.computeIfAbsent(indexName, k -> new ArrayList<>())
                                .add(columnName);
                        indexUniqueStatus.put(indexName, rsIndex.getString("uniqueness"));
                        String ownerName = rsIndex.getString("owner");
                        // restrictIndexSchema writes every index under the table's schema instead
                        // of the index's own owner.
                        if (option.isRestrictIndexSchema()) {
                            indexSchemaMap.put(indexName, schema);
                        } else {
                            indexSchemaMap.put(indexName, ownerName);
                        }
                    }
                    // Indexes are emitted in HashMap iteration order, which follows no sort, each
                    // as create [unique] index NAME on TABLE (cols).
                    for (Map.Entry<String, List<String>> entry : indexColumns.entrySet()) {
                        String indexName = entry.getKey();
                        if (Objects.equals(indexName, oldPkName)) {
                            continue;
                        }
                        String ownerName = indexSchemaMap.get(indexName);
                        if (StringUtils.hasComplicateCase(indexName, true) || OracleAdapter.RES_SEMI.contains(indexName.toUpperCase())) {
                            indexName = "\"" + indexName + "\"";
                        }
                        // When renaming, the generated name replaces the quoted original, and the
                        // schema prefix is added after either.
                        if (indexFormat != null) {
                            indexName = indexFormat.format(indexIdx.incrementAndGet());
                        }
                        if (option.isWithSchema()) {
                            indexName = ownerName + "." + indexName;
                        }
                        List<String> columnNameList = entry.getValue();
                        String uniqueness = indexUniqueStatus.get(entry.getKey());
                        sb.append("create ")
                                .append("unique".equalsIgnoreCase(uniqueness) ? "unique " : "")
                                .append("index ").append(indexName)
                                .append(" on ").append(fullTableName).append(" (");
                        for (String colName : columnNameList) {
                            // A column entry equal to a virtual column's expression is written
                            // raw; other names are quoted when flagged, as in the column list.
                            Optional<DbColumn> virtualColumnOpt = columns.stream()
                                    .filter(DbColumn::isVirtual)
                                    .filter(col -> col.getValue().equals(colName))
                                    .findFirst();
                            if (virtualColumnOpt.isPresent()) {
                                sb.append(colName).append(", ");
                            } else {
                                if (StringUtils.hasComplicateCase(colName, true) || OracleAdapter.RES_SEMI.contains(colName.toUpperCase())) {
                                    sb.append("\"").append(colName).append("\", ");
                                } else {
                                    sb.append(colName).append(", ");
                                }
                            }
                        }
                        // Removes the last comma and space before closing the column list.
                        sb.setLength(sb.length() - 2);
                        sb.append(");\n");
                    }
                }
            }
            if (option.isWithComment()) {
                sb.append("\n");
                // The table comment's quotes are doubled for the literal, and no statement is
                // written when there is no comment.
                String tableComment = DbUtil.queryForString(connection,
                        "select comments from %s\nwhere owner = '%s' and table_name = '%s'\n"
                                .formatted(useDbaViews ? "dba_tab_comments" : "all_tab_comments", schemaLiteral, tableLiteral));
                if (tableComment != null) {
                    tableComment = tableComment.replace("'", "''");
                    sb.append("comment on table ").append(fullTableName).append(" is '")
                            .append(tableComment).append("';\n");
                }
                // Column comments come as a map from column name to comment, limited to non-null
                // comments other than the text null. Each name is quoted when flagged and each
                // comment's quotes are doubled.
                Map<String, String> columnCommentMap = DbUtil.queryForMap(connection,
                        ("select t1.column_name, t1.comments from %s t1, %s t2\n" +
                                "where t1.owner = '%s' and t1.table_name = '%s' and t1.owner = t2.owner\n" +
                                "    and t1.table_name = t2.table_name and t1.column_name = t2.column_name\n" +
                                "    and t1.comments is not null and t1.comments != 'null'\n" +
                                "order by t2.column_id\n")
                                        .formatted(useDbaViews ? "dba_col_comments" : "all_col_comments",
                                                useDbaViews ? "dba_tab_columns" : "all_tab_columns",
                                                schemaLiteral, tableLiteral),
                        String.class, String.class);
                for (Map.Entry<String, String> entry : columnCommentMap.entrySet()) {
                    String columnName = entry.getKey();
                    if (StringUtils.hasComplicateCase(columnName, true) || OracleAdapter.RES_SEMI.contains(columnName.toUpperCase())) {
                        columnName = "\"" + columnName + "\"";
                    }
                    String columnComment = entry.getValue();
                    if (columnComment != null) {
                        columnComment = columnComment.replace("'", "''");
                    }
                    sb.append("comment on column ").append(fullTableName).append(".").append(columnName)
                            .append(" is '").append(columnComment).append("';\n");
                }
            }
            if (option.isWithTrigger()) {
                // Each trigger is rebuilt from its parts: the timing part of TRIGGER_TYPE with
                // EACH ROW or STATEMENT removed, the event, the table, for each row when the type
                // ends in EACH ROW, an optional when clause, and the body inside begin and end
                // followed by a slash. E.g. BEFORE EACH ROW with INSERT gives create or replace
                // trigger T BEFORE INSERT on TAB for each row.
                String triggerSql = ("select owner, trigger_name, trigger_type, triggering_event,\n" +
                        "    base_object_type, when_clause, status, description, trigger_body\n" +
                        "from %s\n" +
                        "where table_owner = '%s' and table_name = '%s'\n")
                        .formatted(useDbaViews ? "dba_triggers" : "all_triggers", schemaLiteral, tableLiteral);
                try (Statement stat = connection.createStatement(); ResultSet rsTrigger = stat.executeQuery(triggerSql)) {
                    while (rsTrigger.next()) {
                        String ownerName = rsTrigger.getString("OWNER");
                        String triggerName = rsTrigger.getString("TRIGGER_NAME");
                        String triggerType = rsTrigger.getString("TRIGGER_TYPE");
                        String triggeringEvent = rsTrigger.getString("TRIGGERING_EVENT");
                        rsTrigger.getString("BASE_OBJECT_TYPE");
                        String whenClause = rsTrigger.getString("WHEN_CLAUSE");
                        rsTrigger.getString("STATUS");
                        rsTrigger.getString("DESCRIPTION");
                        String body = rsTrigger.getString("TRIGGER_BODY");
                        sb.append("\n")
                                .append("create or replace trigger ")
                                .append(option.isWithSchema() ? ownerName + "." + triggerName : triggerName)
                                .append("\n")
                                .append(triggerType.replace(" EACH ROW", "").replace(" STATEMENT", "")).append(" ")
                                .append(triggeringEvent)
                                .append(" on ").append(fullTableName)
                                .append(triggerType.endsWith("EACH ROW") ? " for each row" : "").append("\n");
                        if (whenClause != null && !whenClause.isBlank()) {
                            sb.append("when (").append(whenClause).append(")\n");
                        }
                        sb.append("begin\n").append(body).append("\nend;\n").append("/");
                    }
                }
            }
            // The DDL parts are separated by newlines and semicolons, with PL/SQL units ended by
            // slash lines, so the text reads as one script.
            return sb.toString();
        } catch (SQLException e) {
            log.error("Failed to get table DDL", e);
            return null;
        }
    }

    /**
     * Runs one SQL text on the session connection. It strips the terminator, may add ROWID to a
     * simple single-table select, wraps EXECUTE calls in a PL/SQL block, binds IN and OUT
     * parameters, and returns the first page of rows, the update count or OUT values. It also
     * collects DBMS_OUTPUT for blocks, checks compile errors after creating program units and
     * applies the auto-commit rule; SQL errors return failure with state, code, output and error
     * position in the DbData.
     */
    @Override
    public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {
        Session session = this.sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection connection = this.getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String sql = sqlWrapper.getSql().trim();
        // The wrapper keeps the trimmed text with its terminator, and only the local copy loses
        // it.
        sqlWrapper.setSql(sql);
        // A trailing slash is always removed, a trailing semicolon only outside PL/SQL blocks. A
        // block such as begin null; end; needs its final semicolon, while Oracle rejects a
        // trailing semicolon on a plain SQL statement.
        if (sql.endsWith("/")) {
            sql = sql.substring(0, sql.length() - 1);
        } else if (!sqlWrapper.isSqlBlock() && sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        // For a simple select, the default table's schema falls back to the connection's current
        // schema and then the login user, so isPhysicalTable has an owner to look up.
        if (sqlWrapper.isSimpleSelect()) {
            Table defaultTable = sqlWrapper.getDefaultTable();
            if (defaultTable != null) {
                String tableName = defaultTable.getName();
                String schemaName = defaultTable.getSchemaName();
                try {
                    if (StringUtils.isBlank(schemaName)) {
                        schemaName = connection.getSchema();
                    }
                    if (StringUtils.isBlank(schemaName)) {
                        schemaName = session.getDbCfg().getDbUser();
                    }
                    // Only real tables carry a ROWID that can be added to the select list
                    if (this.isPhysicalTable(connection, schemaName, tableName)) {
                        sql = this.ensureRealRowIdSelected(sessionId, sqlWrapper, sql);
                    }
                }
                catch (SQLException e) {
                    // A metadata error only skips the ROWID rewrite; the query still runs as
                    // written.
                    log.warn("Failed to resolve table metadata for ROWID rewrite, skip auto ROWID: {}", e.getMessage());
                }
            }
        }
        // An EXECUTE statement becomes an anonymous block and so is also treated as a block for
        // DBMS_OUTPUT below.
        if (sqlWrapper.getStatement() instanceof Execute) {
            sql = "begin\n    %s;\nend;\n".formatted(sql);
        }
        boolean isDba = this.dbaRoleMap.containsKey(sessionId) ? this.dbaRoleMap.get(sessionId) : false;
        log.info("SQL for execute: {}", sql);
        log.info("Params: {}", sqlWrapper.getInParams());
        String upperSql = sql.trim().toUpperCase();
        // A block is detected by the wrapper's flag, a BEGIN or DECLARE prefix in the upper-cased
        // text, or an EXECUTE statement.
        boolean isProcOrBlock = sqlWrapper.isSqlBlock() || upperSql.startsWith("BEGIN") || upperSql.startsWith("DECLARE") || sqlWrapper.getStatement() instanceof Execute;
        if (isProcOrBlock) {
            try {
                // DBMS_OUTPUT is enabled before the call, so lines the block prints are buffered
                // for fetchAll; a failure to enable only loses that output.
                DbmsOutputCollector.enable(connection, DbmsOutputCollector.DEFAULT_BUFFER_SIZE);
            }
            catch (SQLException e) {
                log.warn("Failed to enable DBMS_OUTPUT: {}", e.getMessage());
            }
        }
        Statement currentStatement = null;
        String executionId = sqlWrapper.getExecutionId();
        try {
            long requestStart = System.currentTimeMillis();
            boolean hasResultSet;
            // With IN parameters the statement is prepared. Text beginning with BEGIN is prepared
            // as a call, with its OUT parameters registered after the IN ones, e.g. 2 IN and 1 OUT
            // put the OUT parameter at index 3.
            if (sqlWrapper.getInParams().size() > 0) {
                PreparedStatement preparedStatement;
                if (sql.startsWith("BEGIN")) {
                    CallableStatement callableStatement;
                    currentStatement = callableStatement = connection.prepareCall(sql);
                    // OUT parameters follow the IN parameters
                    for (int i = 0; i < sqlWrapper.getOutTypes().size(); ++i) {
                        Integer type = sqlWrapper.getOutTypes().get(i);
                        String typeName = sqlWrapper.getOutTypeNames().get(i);
                        callableStatement.registerOutParameter(sqlWrapper.getInParams().size() + i + 1, type, typeName);
                    }
                } else {
                    currentStatement = connection.prepareStatement(sql);
                }
                preparedStatement = (PreparedStatement)currentStatement;
                int i = 0;
                while (i < sqlWrapper.getInParams().size()) {
                    Object data = sqlWrapper.getInParams().get(i);
                    try {
                        // processInParam binds value i. A bind failure closes the statement and
                        // returns failure with its message, and i advances only after a successful
                        // bind.
                        this.processInParam(sqlWrapper, i, connection, preparedStatement, data);
                        ++i;
                    }
                    catch (Exception e) {
                        log.error("Failed to set parameter", e);
                        if (currentStatement != null) {
                            currentStatement.close();
                        }
                        return ResultGenerator.genFailedResult(e.getMessage());
                    }
                }
                // The statement is registered under the execution id before it runs, so it can be
                // found by that id while executing.
                this.registerStatement(executionId, currentStatement);
                hasResultSet = preparedStatement.execute();
            } else {
                // Without parameters a plain Statement runs the text directly.
                currentStatement = connection.createStatement();
                this.registerStatement(executionId, currentStatement);
                hasResultSet = currentStatement.execute(sql);
            }
            currentStatement.setFetchSize(50);
            DbData dbData = new DbData();
            dbData.setResultSet(hasResultSet);
            // getUpdateCount is -1 when the result is a result set. A positive count marks pending
            // changes, except for CREATE TABLE.
            int updateCount = currentStatement.getUpdateCount();
            dbData.setUpdateCount(updateCount);
            if (updateCount > 0 && !(sqlWrapper.getStatement() instanceof CreateTable)) {
                dbData.setUncommitted(true);
            }
            if (hasResultSet) {
                ResultSet rs = currentStatement.getResultSet();
                // The result set is registered under the execution id so a cancel can reach it
                // while rows are read.
                this.registerResultSet(executionId, rs);
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                for (int i = 1; i <= columnCount; ++i) {
                    DbData.Column column = new DbData.Column();
                    column.setTableName(metaData.getTableName(i));
                    column.setName(metaData.getColumnName(i));
                    column.setIndex(i - 1);
                    column.setLabel(metaData.getColumnLabel(i));
                    column.setTypeName(metaData.getColumnTypeName(i));
                    column.setType(metaData.getColumnType(i));
                    column.setLength(metaData.getPrecision(i));
                    column.setScale(metaData.getScale(i));
                    dbData.addColumn(column);
                }
                // Rows are read until the page size is reached, the execution is cancelled, or the
                // rows run out; a cancel sets pause and keeps the rows read so far.
                while (rs.next()) {
                    if (this.isCancelled(executionId)) {
                        dbData.setPause(true);
                        log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                        break;
                    }
                    DbData.Row row = new DbData.Row();
                    for (int i = 1; i <= columnCount; ++i) {
                        // processData receives processSelfData as its callback for values it hands
                        // back to this class.
                        this.processData(metaData, i, rs, session, row, (label, type) -> this.processSelfData(label, type, rs, row, metaData));
                    }
                    dbData.addRow(row);
                    if (dbData.getRows().size() >= DbData.SIZE_PER_PAGE) break;
                }
                // Keep an unfinished result set open for later paging; an uncancelled read with no
                // rows is finished, though isAfterLast is false for it
                if (rs.isAfterLast() || dbData.getRows().isEmpty() && !dbData.isPause()) {
                    // E.g. a query with fewer rows than a page runs next past the end, so
                    // isAfterLast is true and it is closed here. A query that exactly fills a page
                    // stops before that point, so it is kept, and the next loadMoreData finds no
                    // rows and closes it.
                    rs.close();
                    currentStatement.close();
                    dbData.setRsId(null);
                } else {
                    // A kept result set is stored in the Session under a new rsId together with
                    // its execution id, which loadMoreData reads back for cancellation.
                    String rsId = UUIDUtil.randomString();
                    session.addResultSet(rsId, rs, executionId);
                    dbData.setRsId(rsId);
                }
            } else {
                // After CREATE of a program unit the errors view is checked, since creating one
                // with compilation errors does not raise a SQLException. The name is split at its
                // first dot into owner and name, the owner defaulting to the connection's current
                // schema. A quoted name is used without its quotes and an unquoted one is
                // upper-cased, e.g. hr.my_proc gives owner hr and name MY_PROC.
                if (sqlWrapper.isCreateFunctional()) {
                    String ownerName;
                    String functionalName = sqlWrapper.getFunctionalName();
                    if (functionalName.contains(".")) {
                        ownerName = functionalName.substring(0, functionalName.indexOf("."));
                        functionalName = functionalName.substring(functionalName.indexOf(".") + 1);
                    } else {
                        ownerName = session.getConnection().getSchema();
                    }
                    String objectName = functionalName.startsWith("\"") && functionalName.endsWith("\"") ? functionalName.substring(1, functionalName.length() - 1) : functionalName.toUpperCase();
                    String errorSql = "select text from %s where owner = '%s' and name = '%s'".formatted(isDba ? "dba_errors" : "all_errors", ownerName, objectName);
                    List<String> errorMessages = DbUtil.queryForList(connection, errorSql, rs -> {
                        try {
                            return rs.getString("text");
                        }
                        catch (SQLException e) {
                            log.error("Failed to get error message", e);
                            return null;
                        }
                    });
                    if (!errorMessages.isEmpty()) {
                        if (currentStatement != null) {
                            currentStatement.close();
                        }
                        // Any error line turns the result into a failure, with the lines joined by
                        // newlines.
                        return ResultGenerator.genFailedResult(String.join("\n", errorMessages));
                    }
                }
                if (currentStatement instanceof CallableStatement) {
                    CallableStatement callableStatement = (CallableStatement)currentStatement;
                    // OUT values are read by index after the IN parameters, each converted by
                    // convertNestedValue, and become one row. Its columns take names, types and
                    // type names from the wrapper's OUT lists.
                    DbData.Row row = this.processOutData(sqlWrapper.getOutLabels(), sqlWrapper.getInParams().size(), sqlWrapper.getOutTypes(), callableStatement, session, i -> {
                        try {
                            return this.convertNestedValue(callableStatement.getObject(i));
                        }
                        catch (SQLException e) {
                            log.error("Failed to get OUT parameter", e);
                            return null;
                        }
                    });
                    List<String> keys = sqlWrapper.getOutLabels();
                    List<Integer> values = sqlWrapper.getOutTypes();
                    List<String> typeNames = sqlWrapper.getOutTypeNames();
                    for (int i = 0; i < keys.size(); ++i) {
                        DbData.Column c = new DbData.Column();
                        c.setName(keys.get(i));
                        c.setLabel(keys.get(i));
                        c.setType(values.get(i));
                        // Type names are optional; a shorter list leaves the remaining columns
                        // without one.
                        if (typeNames != null && i < typeNames.size()) {
                            c.setTypeName(typeNames.get(i));
                        }
                        c.setIndex(i);
                        dbData.addColumn(c);
                    }
                    dbData.addRow(row);
                }
                // Without a result set the statement is done here and is closed; any OUT values
                // have already been read.
                currentStatement.close();
            }
            // A block is always marked uncommitted, since its changes do not show in an update
            // count. Output is fetched, and DBMS_OUTPUT is disabled again in finally so the next
            // statement starts without it.
            if (isProcOrBlock) {
                dbData.setUncommitted(true);
                try {
                    List output = DbmsOutputCollector.fetchAll(connection);
                    if (output != null && !output.isEmpty()) {
                        dbData.setDbmsOutput(output);
                        log.debug("Captured {} lines of DBMS_OUTPUT", output.size());
                    }
                }
                catch (SQLException e) {
                    log.warn("Failed to fetch DBMS_OUTPUT: {}", e.getMessage());
                }
                finally {
                    try {
                        DbmsOutputCollector.disable(connection);
                    }
                    catch (SQLException e) {
                        log.warn("Failed to disable DBMS_OUTPUT: {}", e.getMessage());
                    }
                }
            }
            // Auto-commit commits when rows changed or the statement is not DML; e.g. an UPDATE
            // matching no rows is not committed.
            if (sqlWrapper.isAutoCommit() && (dbData.getUpdateCount() > 0 || !sqlWrapper.isDML())) {
                connection.commit();
                dbData.setUncommitted(false);
            }
            long requestEnd = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", requestEnd - requestStart);
            dbData.setDuration(requestEnd - requestStart);
            // History records the executed text, which may be the ROWID-rewritten or block-wrapped
            // form, with its start time and duration.
            if (sqlWrapper.isRemember()) {
                this.memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, requestStart, dbData.getDuration());
            }
            this.unregisterStatement(executionId);
            return ResultGenerator.genOkResult(dbData);
        }
        catch (SQLException e) {
            if (currentStatement != null) {
                try {
                    currentStatement.close();
                }
                catch (SQLException ex) {
                    log.error("Failed to close statement", ex);
                }
            }
            // The error path still returns a DbData, so the caller gets SQL state, error code, any
            // DBMS_OUTPUT and the error position.
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage(), e);
            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());
            if (isProcOrBlock) {
                try {
                    List output = DbmsOutputCollector.fetchAll(connection);
                    if (output != null && !output.isEmpty()) {
                        dbData.setDbmsOutput(output);
                    }
                }
                catch (SQLException ex) {
                    log.warn("Failed to fetch DBMS_OUTPUT after error: {}", ex.getMessage());
                }
                finally {
                    try {
                        DbmsOutputCollector.disable(connection);
                    }
                    catch (SQLException ex) {
                        log.warn("Failed to disable DBMS_OUTPUT after error: {}", ex.getMessage());
                    }
                }
            }
            // The error position, when available, comes from an Oracle driver exception found as
            // the SQLException's cause.
            Throwable cause = e.getCause();
            // The driver class is looked up reflectively so it is not a compile-time dependency
            try {
                Class<?> oracleExceptionClass = Class.forName("oracle.jdbc.OracleDatabaseException");
                if (oracleExceptionClass.isInstance(cause)) {
                    Method getErrorPosition = oracleExceptionClass.getMethod("getErrorPosition");
                    dbData.setErrorPosition(((Integer)getErrorPosition.invoke(cause)).intValue());
                }
            }
            catch (Exception ex) {
                log.error("Failed to get error position", ex);
            }
            this.unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        }
        catch (IOException e) {
            // An IOException from reading row data ends the call with GetInputStreamFailed.
            log.error("Failed to process input stream", e);
            this.unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Adds the table's ROWID to a simple single-table select whose items are all columns or stars,
     * and returns the rewritten text. Any other statement, one already selecting ROWID, or one
     * without a default table is returned unchanged. The wrapper's parsed state is then replaced
     * from a reparse of the new text.
     */
    private String ensureRealRowIdSelected(String sessionId, SqlWrapper sqlWrapper, String sql) {
        net.sf.jsqlparser.statement.Statement statement;
        if (!sqlWrapper.isSimpleSelect() || !((statement = sqlWrapper.getStatement()) instanceof Select)) {
            return sql;
        }
        Select select = (Select)statement;
        // The ROWID check compares plain column items, ignoring case, with the adapter's ROWID
        // name.
        boolean contains = sqlWrapper.getSelectItems().stream().map(SelectItem::getExpression).filter(x -> x instanceof Column).map(c -> (Column)c).anyMatch(c -> this.getSessionAdapter(sessionId).getRowIdName().equalsIgnoreCase(c.getColumnName()));
        if (contains) {
            return sql;
        }
        Table defaultTable = sqlWrapper.getDefaultTable();
        if (defaultTable == null) {
            return sql;
        }
        PlainSelect plainSelect = select.getPlainSelect();
        // Items with expressions or functions, e.g. count(*), leave the statement unchanged.
        boolean containsAll = plainSelect.getSelectItems().stream().map(SelectItem::getExpression).allMatch(x -> x instanceof Column || x instanceof AllColumns || x instanceof AllTableColumns);
        if (!containsAll) {
            return sql;
        }
        // Rewritten SQL refers to the table through its alias, or through its own name when it has
        // no alias, so existing table-qualified references stay valid.
        Table table = new Table(defaultTable.getAlias() != null ? defaultTable.getAlias().getName() : defaultTable.getName());
        // A bare "*" cannot be combined with another column, so qualify it with the table
        ArrayList selectItems = plainSelect.getSelectItems().stream().map(s -> {
            if (s.getExpression() instanceof AllColumns) {
                return new SelectItem(new AllTableColumns(table));
            }
            return s;
        }).collect(Collectors.toCollection(ArrayList::new));
        // E.g. select * from emp e becomes SELECT e.*, e.<rowid> FROM emp e, with the adapter's
        // ROWID name in place of <rowid>.
        selectItems.add(new SelectItem(new Column(table, this.getSessionAdapter(sessionId).getRowIdName())));
        plainSelect.setSelectItems(selectItems);
        String rewrittenSql = select.toString();
        // A new SqlWrapper parses the rewritten text, and its statement, table name, default
        // table, select items and column-table map are copied into the caller's wrapper, so later
        // steps see fields that match the new SQL.
        SqlWrapper wrapper = new SqlWrapper(rewrittenSql, sqlWrapper.getInParams(), sqlWrapper.getOutTypes(), sqlWrapper.getOutTypeNames(), sqlWrapper.getOutLabels());
        sqlWrapper.setSql(rewrittenSql);
        sqlWrapper.setStatement(wrapper.getStatement());
        sqlWrapper.setTableName(wrapper.getTableName());
        sqlWrapper.setDefaultTable(wrapper.getDefaultTable());
        sqlWrapper.getSelectItems().clear();
        sqlWrapper.getSelectItems().addAll(wrapper.getSelectItems());
        sqlWrapper.getColumnTableMap().clear();
        sqlWrapper.getColumnTableMap().putAll(wrapper.getColumnTableMap());
        return rewrittenSql;
    }

    /**
     * Reports whether a base table of that name exists. Quotes are stripped and names upper-cased,
     * so emp and "EMP" both look up EMP. Views and synonyms return false, and a blank table name
     * returns false without querying.
     */
    private boolean isPhysicalTable(Connection connection, String schemaName, String tableName) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        String normalizedSchema = StringUtils.isBlank(schemaName) ? null : schemaName.replace("\"", "").toUpperCase(Locale.ROOT);
        String normalizedTableName = StringUtils.isBlank(tableName) ? null : tableName.replace("\"", "").toUpperCase(Locale.ROOT);
        if (StringUtils.isBlank(normalizedTableName)) {
            return false;
        }
        // Only the TABLE type is requested from the metadata, so any returned row means a base
        // table exists.
        try (ResultSet rs = metaData.getTables(null, normalizedSchema, normalizedTableName, new String[]{"TABLE"})) {
            return rs.next();
        }
    }

    /**
     * Runs one prepared statement for several parameter groups as a JDBC batch, with DBMS_OUTPUT
     * capture for PL/SQL text and the same terminator handling as execute. History is saved for
     * every successful batch.
     */
    @Override
    public Result<DbData> executeBatch(String sessionId,
                                       SqlWrapper sqlWrapper,
                                       List<List<Object>> paramGroups) {
        Session session = sessionMap.get(sessionId);
        if (null == session)
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));

        Connection connection = getConnection(sessionId);
        if (null == connection)
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));

        String sql = sqlWrapper.getSql().trim();
        sqlWrapper.setSql(sql);

        // remove the trailing '/', or the trailing ';' outside PL/SQL blocks
        if (sql.endsWith("/"))
            sql = sql.substring(0, sql.length() - 1);
        else if (!sqlWrapper.isSqlBlock() && sql.endsWith(";"))
            sql = sql.substring(0, sql.length() - 1);

        log.info("SQL for executeBatch: {}", sql);
        log.info("Param Group Count: {}", paramGroups.size());

        // prepare statement
        String executionId = sqlWrapper.getExecutionId();
        String upperSql = sql.trim().toUpperCase();
        // Unlike execute, only a BEGIN or DECLARE prefix marks a block here; the wrapper's block
        // flag is used only for terminator stripping.
        boolean isPlsqlBlock = upperSql.startsWith("BEGIN") || upperSql.startsWith("DECLARE");
        boolean dbmsOutputEnabled = isPlsqlBlock;

        // Enable DBMS_OUTPUT for PL/SQL batch
        if (dbmsOutputEnabled) {
            try {
                DbmsOutputCollector.enable(connection, DbmsOutputCollector.DEFAULT_BUFFER_SIZE);
            } catch (SQLException e) {
                log.warn("Failed to enable DBMS_OUTPUT for batch: {}", e.getMessage());
            }
        }

        try (PreparedStatement prepareStatement = connection.prepareStatement(sql)) {
            // The statement is registered under the execution id before any group is bound.
            registerStatement(executionId, prepareStatement);

            long startTime = System.currentTimeMillis();

            // add in params
            for (List<Object> inParams : paramGroups) {
                // Each group is bound by position with processInParam and added to the batch. A
                // bind failure returns at once, before any of the batch has run.
                for (int i = 0; i < inParams.size(); i++) {
                    try {
                        processInParam(sqlWrapper, i, connection, prepareStatement, inParams.get(i));
                    } catch (Exception e) {
                        log.error("Failed to set parameter", e);
                        return ResultGenerator.genFailedResult(e.getMessage());
                    }
                }

                prepareStatement.addBatch();
            }

            // execute batch
            int[] updateCounts = prepareStatement.executeBatch();
            // A driver may report SUCCESS_NO_INFO, which is -2, per entry. A negative sum then
            // makes the update count the number of groups, e.g. three groups of -2 sum to -6 and
            // report 3.
            int totalUpdateCount = IntStream.of(updateCounts).sum();
            DbData dbData = new DbData();
            if (totalUpdateCount < 0)
                dbData.setUpdateCount(paramGroups.size());
            else
                dbData.setUpdateCount(totalUpdateCount);

            // Fetch DBMS_OUTPUT for PL/SQL batch
            if (dbmsOutputEnabled) {
                try {
                    List<String> dbmsOutput = DbmsOutputCollector.fetchAll(connection);
                    if (dbmsOutput != null && !dbmsOutput.isEmpty()) {
                        dbData.setDbmsOutput(dbmsOutput);
                        log.debug("Captured {} lines of DBMS_OUTPUT from batch", dbmsOutput.size());
                    }
                } catch (SQLException e) {
                    log.warn("Failed to fetch DBMS_OUTPUT from batch: {}", e.getMessage());
                } finally {
                    try {
                        DbmsOutputCollector.disable(connection);
                    } catch (SQLException e) {
                        log.warn("Failed to disable DBMS_OUTPUT after batch: {}", e.getMessage());
                    }
                }
            }

            // commit if autocommit is true and rows were updated
            if (sqlWrapper.isAutoCommit() && totalUpdateCount > 0) {
                // The batch is committed only when auto-commit is on and the summed count is above
                // zero. Otherwise, including an auto-commit batch that changed nothing, it is
                // marked uncommitted.
                connection.commit();
                dbData.setUncommitted(false);
            } else {
                dbData.setUncommitted(true);
            }

            long endTime = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", endTime - startTime);
            dbData.setDuration(endTime - startTime);

            // save history
            memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(),
                    sql, startTime, dbData.getDuration());

            unregisterStatement(executionId);
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n",
                    e.getSQLState(), e.getErrorCode(), e.getMessage());

            DbData dbData = new DbData();
            dbData.setSqlState(e.getSQLState());
            dbData.setErrorCode(e.getErrorCode());

            // Try to fetch DBMS_OUTPUT even on error
            if (dbmsOutputEnabled) {
                try {
                    List<String> dbmsOutput = DbmsOutputCollector.fetchAll(connection);
                    if (dbmsOutput != null && !dbmsOutput.isEmpty()) {
                        dbData.setDbmsOutput(dbmsOutput);
                    }
                } catch (SQLException fetchEx) {
                    log.warn("Failed to fetch DBMS_OUTPUT after batch error: {}", fetchEx.getMessage());
                } finally {
                    try {
                        DbmsOutputCollector.disable(connection);
                    } catch (SQLException disableEx) {
                        log.warn("Failed to disable DBMS_OUTPUT after batch error: {}", disableEx.getMessage());
                    }
                }
            }

            // invoke errorPosition
            Throwable cause = e.getCause();
            try {
                Class<?> aClass = Class.forName("oracle.jdbc.OracleDatabaseException");
                if (aClass.isInstance(cause)) {
                    Method getErrorPositionMethod = aClass.getMethod("getErrorPosition");
                    Integer errorPosition = (Integer) getErrorPositionMethod.invoke(cause);
                    dbData.setErrorPosition(errorPosition);
                }
            } catch (Exception ex) {
                log.error("Failed to get error position", ex);
            }

            unregisterStatement(executionId);
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        }
    }

    /**
     * Reads the next page from a result set kept by execute. Columns are rebuilt from its
     * metadata, rows are read up to the page size or a cancel, and at the end of data the set is
     * removed from the Session and its statement closed.
     */
    @Override
    public Result<DbData> loadMoreData(String sessionId, String resultSetId) {
        Session session = sessionMap.get(sessionId);
        if (null == session)
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));

        Connection connection = session.getConnection();
        if (null == connection)
            return ResultGenerator.genFailedResult(tr("ConnectionInvalid"));

        ResultSet resultSet = session.getResultSet(resultSetId);
        if (null == resultSet)
            return ResultGenerator.genFailedResult(tr("InvalidResult"));

        String executionId = session.getExecutionId(resultSetId);
        // The result set is registered under its original execution id, so a cancel for that
        // execution reaches this read.
        registerResultSet(executionId, resultSet);

        try {
            DbData dbData = new DbData();
            long startTime = System.currentTimeMillis();

            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();

            for (int colIdx = 1; colIdx <= columnCount; colIdx++) {
                DbData.Column dbColumn = new DbData.Column();
                dbColumn.setTableName(metaData.getTableName(colIdx));
                dbColumn.setName(metaData.getColumnName(colIdx));
                dbColumn.setIndex(colIdx - 1);
                dbColumn.setLabel(metaData.getColumnLabel(colIdx));
                dbColumn.setTypeName(metaData.getColumnTypeName(colIdx));
                dbColumn.setType(metaData.getColumnType(colIdx));
                dbColumn.setLength(metaData.getPrecision(colIdx));
                dbColumn.setScale(metaData.getScale(colIdx));

                dbData.addColumn(dbColumn);
            }

            while (resultSet.next()) {
                // check if the execution was cancelled
                if (isCancelled(executionId)) {
                    dbData.setPause(true);
                    log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
                    break;
                }
                DbData.Row row = new DbData.Row();

                for (int colIdx = 1; colIdx <= columnCount; colIdx++) {
                    processData(metaData, colIdx, resultSet, session, row, (t, u) -> processSelfData(t, u, resultSet, row, metaData));
                }

                dbData.addRow(row);
                if (dbData.getRows().size() >= DbData.SIZE_PER_PAGE)
                    break;
            }

            // At the end of data the rsId is cleared so the client stops paging; otherwise the
            // same id is returned for the next call.
            if (resultSet.isAfterLast()) {
                dbData.setRsId(null);
                // Closing the statement also closes the result set held by it.
                session.removeResultSet(resultSetId).getStatement().close();
                unregisterResultSet(executionId);
            } else
                dbData.setRsId(resultSetId);

            long endTime = System.currentTimeMillis();
            log.info("SQL execution time: {}ms", endTime - startTime);
            dbData.setDuration(endTime - startTime);

            // Clear execution ID from cache once a full page has been read
            if (dbData.getRows().size() >= DbData.SIZE_PER_PAGE) {
                // A full page also clears the execution-id registration, though the set stays in
                // the Session for the next page.
                unregisterResultSet(executionId);
            }

            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException e) {
            // On SQL or stream errors the registration is cleared, but the result set stays in the
            // Session until closeResultSet.
            log.error("SQL execution failed", e);
            unregisterResultSet(executionId);
            return ResultGenerator.genFailedResult(e.getMessage());
        } catch (IOException e) {
            log.error("Failed to process input stream", e);
            unregisterResultSet(executionId);
            return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    @Override
    protected void processData(ResultSetMetaData metaData, int colIdx, ResultSet resultSet, Session session,
                               DbData.Row row, BiConsumer<String, Integer> selfConsumer) throws SQLException, IOException {
        // ARRAY columns are converted into nested DbData here; every other type goes to the base
        // class together with the selfConsumer callback.
        int columnType = metaData.getColumnType(colIdx);

        switch (columnType) {
            case Types.ARRAY -> row.add(convertNestedValue(resultSet.getObject(colIdx)));
            default -> super.processData(metaData, colIdx, resultSet, session, row, selfConsumer);
        }
    }

    /**
     * Callback for the base class: reads column u as an object and adds its converted value to the
     * row. A read error is logged, and nothing is added for that column.
     */
    private void processSelfData(String t, Integer u, ResultSet resultSet, DbData.Row row, ResultSetMetaData metaData) {
        try {
            row.add(convertNestedValue(resultSet.getObject(u)));
        } catch (SQLException e) {
            log.error("Failed to get column value", e);
        }
    }

    /**
     * Turns JDBC arrays and structs into DbData, recursing through nested values. Other values,
     * and values whose conversion throws, are returned unchanged.
     */
    private Object convertNestedValue(Object value) {
        if (value == null)
            return null;

        try {
            if (value instanceof Array array)
                return arrayToDbData(array);

            if (value instanceof Struct struct)
                return structToDbData(struct);
        } catch (SQLException e) {
            log.error("Failed to convert nested value", e);
        }

        return value;
    }

    /**
     * Array.getResultSet gives one row per element, with the index in column 1 and the value in
     * column 2, which become the nested table's columns and rows. A null result set, or metadata
     * the driver rejects as unsupported, falls back to the element array. The array is freed in
     * finally.
     */
    private DbData arrayToDbData(Array array) throws SQLException {
        DbData dbData = new DbData();
        ResultSet resultSet = array.getResultSet();
        if (resultSet == null)
            return arrayValueToDbData(array.getArray());

        try (ResultSet nestedResultSet = resultSet) {
            ResultSetMetaData metaData;
            try {
                metaData = resultSet.getMetaData();
            } catch (SQLException e) {
                if (isUnsupportedArrayMetaData(e)) {
                    log.warn("Nested array ResultSet metadata is unsupported, fallback to array value conversion: {}", e.getMessage());
                    return arrayValueToDbData(array.getArray());
                }
                // Other metadata errors propagate, and convertNestedValue then logs them and keeps
                // the raw array.
                throw e;
            }
            int columnCount = metaData.getColumnCount();

            for (int colIdx = 1; colIdx <= columnCount; colIdx++) {
                DbData.Column column = new DbData.Column();
                // A blank label is replaced by COLUMN_n so every nested column has a name.
                String label = metaData.getColumnLabel(colIdx);
                if (StringUtils.isBlank(label))
                    label = "COLUMN_" + colIdx;

                column.setName(label);
                column.setLabel(label);
                column.setIndex(colIdx - 1);
                column.setType(metaData.getColumnType(colIdx));
                column.setTypeName(metaData.getColumnTypeName(colIdx));
                column.setLength(metaData.getPrecision(colIdx));
                column.setScale(metaData.getScale(colIdx));

                dbData.addColumn(column);
            }

            while (resultSet.next()) {
                DbData.Row row = new DbData.Row();
                for (int colIdx = 1; colIdx <= columnCount; colIdx++)
                    row.add(convertNestedValue(resultSet.getObject(colIdx)));

                dbData.addRow(row);
            }
        } finally {
            try {
                array.free();
            } catch (SQLException e) {
                log.debug("Failed to free nested array", e);
            }
        }

        return dbData;
    }

    private boolean isUnsupportedArrayMetaData(SQLException e) {
        // The unsupported-metadata case is recognized by error code 17023 or by ORA-17023 in the
        // message.
        if (e.getErrorCode() == 17023)
            return true;

        return e.getMessage().toUpperCase(Locale.ROOT).contains("ORA-17023");
    }

    /**
     * Converts each element recursively. If every element is a one-row DbData with equal columns,
     * the array is flattened into one table; otherwise it becomes an INDEX and VALUE table with
     * 1-based indexes, e.g. [10, null, 30] gives rows (1, 10), (2, null), (3, 30). The VALUE type
     * comes from the first non-null element.
     */
    private DbData arrayValueToDbData(Object arrayValue) {
        DbData dbData = new DbData();
        // A non-array value yields an empty DbData with no columns.
        if (arrayValue == null || !arrayValue.getClass().isArray())
            return dbData;

        int length = java.lang.reflect.Array.getLength(arrayValue);
        List<Object> values = new ArrayList<>(length);
        Object firstNonNullValue = null;

        for (int i = 0; i < length; i++) {
            Object originalValue = java.lang.reflect.Array.get(arrayValue, i);
            Object value = convertNestedValue(originalValue);
            values.add(value);
            if (firstNonNullValue == null && value != null)
                firstNonNullValue = value;
        }

        DbData flattenedDbData = tryFlattenDbDataArray(values);
        if (flattenedDbData != null)
            return flattenedDbData;

        DbData.Column indexColumn = new DbData.Column();
        indexColumn.setName("INDEX");
        indexColumn.setLabel("INDEX");
        indexColumn.setIndex(0);
        indexColumn.setType(Types.NUMERIC);
        indexColumn.setTypeName("NUMBER");
        dbData.addColumn(indexColumn);

        DbData.Column valueColumn = new DbData.Column();
        valueColumn.setName("VALUE");
        valueColumn.setLabel("VALUE");
        valueColumn.setIndex(1);
        valueColumn.setType(resolveSqlType(firstNonNullValue));
        valueColumn.setTypeName(resolveSqlTypeName(firstNonNullValue));
        dbData.addColumn(valueColumn);

        for (int i = 0; i < length; i++) {
            DbData.Row row = new DbData.Row();
            row.add(i + 1);
            row.add(values.get(i));
            dbData.addRow(row);
        }

        return dbData;
    }

    /**
     * Flattens an array of converted structs. Every non-null value must be a DbData with exactly
     * one row and the same column names and types as the first, else null is returned; null
     * elements become rows of nulls. E.g. three structs with ID and NAME give a three-row ID, NAME
     * table, and all-null or empty input returns null.
     */
    private DbData tryFlattenDbDataArray(List<Object> values) {
        DbData sample = null;
        for (Object value : values) {
            if (value == null)
                continue;

            if (!(value instanceof DbData dbData) || dbData.getRows().size() != 1)
                return null;

            if (sample == null) {
                sample = dbData;
                continue;
            }

            if (!hasSameColumns(sample, dbData))
                return null;
        }

        if (sample == null)
            return null;

        // Columns are copied from the first struct, so all rows share its names and types.
        DbData flattened = new DbData();
        for (DbData.Column source : sample.getColumns()) {
            DbData.Column column = new DbData.Column();
            column.setName(source.getName());
            column.setLabel(source.getLabel());
            column.setIndex(source.getIndex());
            column.setType(source.getType());
            column.setTypeName(source.getTypeName());
            column.setLength(source.getLength());
            column.setScale(source.getScale());
            flattened.addColumn(column);
        }

        for (Object value : values) {
            DbData.Row row = new DbData.Row();
            if (value instanceof DbData dbData && !dbData.getRows().isEmpty()) {
                DbData.Row sourceRow = dbData.getRows().get(0);
                for (int i = 0; i < sample.getColumns().size(); i++)
                    row.add(sourceRow.get(i));
            } else {
                for (int i = 0; i < sample.getColumns().size(); i++)
                    row.add(null);
            }

            flattened.addRow(row);
        }

        return flattened;
    }

    /**
     * Columns match when the counts are equal and each position has the same name and type code;
     * lengths and type names are not compared.
     */
    private boolean hasSameColumns(DbData left, DbData right) {
        if (left.getColumns().size() != right.getColumns().size())
            return false;

        for (int i = 0; i < left.getColumns().size(); i++) {
            DbData.Column leftColumn = left.getColumns().get(i);
            DbData.Column rightColumn = right.getColumns().get(i);
            if (!Objects.equals(leftColumn.getName(), rightColumn.getName()))
                return false;

            if (leftColumn.getType() != rightColumn.getType())
                return false;
        }

        return true;
    }

    /**
     * Turns a struct into a one-row DbData with one column per attribute. Column details come from
     * the type descriptor when reflection finds them, otherwise names are ATTR_n, e.g. a third
     * unnamed attribute is ATTR_3. Null attributes give a DbData with no columns and no row.
     */
    private DbData structToDbData(Struct struct) throws SQLException {
        DbData dbData = new DbData();
        DbData.Row row = new DbData.Row();
        Object[] attributes = struct.getAttributes();
        if (attributes == null)
            return dbData;

        List<DbData.Column> columns = resolveStructColumns(struct, attributes.length);

        for (int i = 0; i < attributes.length; i++) {
            Object attr = attributes[i];
            DbData.Column column;
            if (i < columns.size()) {
                column = columns.get(i);
            } else {
                column = new DbData.Column();
                column.setName("ATTR_" + (i + 1));
                column.setLabel("ATTR_" + (i + 1));
                column.setIndex(i);
                column.setType(resolveSqlType(attr));
                column.setTypeName(resolveSqlTypeName(attr));
            }

            dbData.addColumn(column);

            row.add(convertNestedValue(attr));
        }
        dbData.addRow(row);

        return dbData;
    }

    /**
     * Reads the struct's descriptor metadata through reflection, getDescriptor then getMetaData,
     * so no driver class is needed at compile time. At most attributeCount columns are built, with
     * labels falling back to the column name and then ATTR_n. Any reflection or SQL failure yields
     * the columns built so far.
     */
    private List<DbData.Column> resolveStructColumns(Struct struct, int attributeCount) {
        List<DbData.Column> columns = new ArrayList<>();

        try {
            Method getDescriptorMethod = struct.getClass().getMethod("getDescriptor");
            Object descriptor = getDescriptorMethod.invoke(struct);
            if (descriptor == null)
                return columns;

            Method getMetaDataMethod = descriptor.getClass().getMethod("getMetaData");
            Object metaData = getMetaDataMethod.invoke(descriptor);
            if (!(metaData instanceof ResultSetMetaData resultSetMetaData))
                return columns;

            int columnCount = resultSetMetaData.getColumnCount();
            // The loop stops at whichever is smaller, the metadata column count or the attribute
            // count, so extra attributes get ATTR_n columns in structToDbData.
            for (int colIdx = 1; colIdx <= columnCount && colIdx <= attributeCount; colIdx++) {
                DbData.Column column = new DbData.Column();
                String label = resultSetMetaData.getColumnLabel(colIdx);
                if (StringUtils.isBlank(label))
                    label = resultSetMetaData.getColumnName(colIdx);
                if (StringUtils.isBlank(label))
                    label = "ATTR_" + colIdx;

                column.setName(label);
                column.setLabel(label);
                column.setIndex(colIdx - 1);
                column.setType(resultSetMetaData.getColumnType(colIdx));
                column.setTypeName(resultSetMetaData.getColumnTypeName(colIdx));
                column.setLength(resultSetMetaData.getPrecision(colIdx));
                column.setScale(resultSetMetaData.getScale(colIdx));

                columns.add(column);
            }
        } catch (ReflectiveOperationException | SQLException e) {
            log.debug("Failed to resolve struct metadata by descriptor", e);
        }

        return columns;
    }

    /**
     * Maps a converted Java value to a java.sql.Types code for synthesized columns. All numeric
     * wrappers give NUMERIC, nested DbData counts as STRUCT, and unknown classes give JAVA_OBJECT.
     */
    private int resolveSqlType(Object value) {
        if (value == null)
            return Types.NULL;

        if (value instanceof String)
            return Types.VARCHAR;

        if (value instanceof Integer || value instanceof Short || value instanceof Long)
            return Types.NUMERIC;

        if (value instanceof Float || value instanceof Double || value instanceof BigDecimal)
            return Types.NUMERIC;

        if (value instanceof Boolean)
            return Types.BOOLEAN;

        if (value instanceof Timestamp)
            return Types.TIMESTAMP;

        if (value instanceof java.sql.Date)
            return Types.DATE;

        if (value instanceof Time)
            return Types.TIME;

        if (value instanceof byte[])
            return Types.BINARY;

        if (value instanceof Array)
            return Types.ARRAY;

        if (value instanceof Struct)
            return Types.STRUCT;

        if (value instanceof DbData)
            return Types.STRUCT;

        return Types.JAVA_OBJECT;
    }

    /**
     * Type names for synthesized columns follow Oracle spelling where there is one. A struct
     * reports its SQL type name, and an unknown class its upper-cased simple name, e.g. a UUID
     * gives UUID.
     */
    private String resolveSqlTypeName(Object value) {
        if (value == null)
            return "NULL";

        if (value instanceof String)
            return "VARCHAR2";

        if (value instanceof Integer || value instanceof Short || value instanceof Long)
            return "NUMBER";

        if (value instanceof Float || value instanceof Double || value instanceof BigDecimal)
            return "NUMBER";

        if (value instanceof Boolean)
            return "BOOLEAN";

        if (value instanceof Timestamp)
            return "TIMESTAMP";

        if (value instanceof java.sql.Date)
            return "DATE";

        if (value instanceof Time)
            return "TIME";

        if (value instanceof byte[])
            return "BINARY";

        if (value instanceof Array)
            return "ARRAY";

        if (value instanceof Struct) {
            try {
                return ((Struct) value).getSQLTypeName();
            } catch (SQLException e) {
                log.debug("Failed to get struct SQL type name", e);
                return "STRUCT";
            }
        }

        if (value instanceof DbData)
            return "STRUCT";

        return value.getClass().getSimpleName().toUpperCase();
    }

    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String dataRefId) {
        Session session = sessionMap.get(sessionId);
        if (null == session)
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));

        // The BLOB must have been stored in the Session under dataRefId earlier; an unknown id
        // gives InvalidBlob.
        Blob blob = session.getBlob(dataRefId);
        if (null == blob)
            return ResultGenerator.genFailedResult(tr("InvalidBlob"));

        try {
            return ResultGenerator.genOkResult(blob.getBinaryStream());
        } catch (SQLException e) {
            log.error("Failed to get BLOB input stream", e);
            return ResultGenerator.genFailedResult(tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    @Override
    public Result<Void> commit(String sessionId) {
        // Commits through getConnection, so a closed connection is replaced first, and the commit
        // then applies to the new, empty transaction.
        Connection connection = getConnection(sessionId);
        if (null == connection)
            return ResultGenerator.genFailedResult(tr("SessionInvalid"));

        try {
            connection.commit();
        } catch (SQLException e) {
            log.error("Failed to commit", e);
            return ResultGenerator.genFailedResult(tr("CommitFailed").formatted(e.getMessage()));
        }

        return ResultGenerator.genOkResult();
    }

    /**
     * Rollback current transaction
     */
    @Override
    public Result<Void> rollback(String sessionId) {
        Connection connection;
        // As in commit, a replaced connection has nothing to roll back.
        if ((connection = this.getConnection(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try {
            connection.rollback();
        } catch (SQLException e) {
            log.error("Failed to rollback", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("RollbackFailed")
                    .formatted(e.getMessage()));
        }
        return ResultGenerator.genOkResult();
    }

    /**
     * Close specified result set
     */
    @Override
    public Result<Void> closeResultSet(String sessionId, String resultSetId) {
        Session session;
        if ((session = sessionMap.get(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        ResultSet resultSet;
        // An unknown or already closed id is treated as success. Closing the statement also closes
        // its result set.
        if ((resultSet = session.removeResultSet(resultSetId)) == null) {
            log.info("ResultSet {} not found", resultSetId);
            return ResultGenerator.genOkResult();
        }
        try {
            resultSet.getStatement().close();
        } catch (SQLException e) {
            log.error("Failed to close result set", e);
        }
        return ResultGenerator.genOkResult();
    }

    /**
     * Generate Oracle execution plan
     */
    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper wrapper) {
        Connection connection;
        if ((connection = getConnection(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // Fills plan_table with explain plan, reads its rows ordered by id as OraDetail items,
        // adds the dbms_xplan.display text and then deletes the plan_table rows. The regex strips
        // any trailing run of slashes and semicolons, e.g. select 1 from dual;/ becomes select 1
        // from dual.
        ExplainData data = new ExplainData();
        try {
            Statement statement = connection.createStatement();
            statement.execute("explain plan for " + wrapper.getSql().trim()
                    .replaceAll("[/;]+$", ""));

            // Query detailed plan
            ResultSet rs = statement.executeQuery(
                    "select\n" + //
                            "    depth,\n" + //
                            "    id, operation, options, object_owner, object_name, object_type, optimizer, cost, cardinality, bytes\n" + //
                            "from plan_table\n" + //
                            "order BY id\n");
            while (rs.next()) {
                ExplainData.OraDetail listItem = new ExplainData.OraDetail();
                listItem.setDepth(rs.getInt("depth"));
                listItem.setId(rs.getInt("id"));
                listItem.setOperation(rs.getString("operation"));
                listItem.setOptions(rs.getString("options"));
                listItem.setObjectOwner(rs.getString("object_owner"));
                listItem.setObjectName(rs.getString("object_name"));
                listItem.setObjectType(rs.getString("object_type"));
                listItem.setCost(rs.getInt("cost"));
                listItem.setCardinality(rs.getInt("cardinality"));
                listItem.setBytes(rs.getLong("bytes"));
                data.addOraDetail(listItem);
            }

            // Generate readable execution plan
            ResultSet textRs = statement.executeQuery(
                    "select * from table(dbms_xplan.display())");

            StringBuilder plainData = new StringBuilder();
            while (textRs.next()) {
                plainData.append(textRs.getString(1)).append("\n");
            }
            // The delete that follows keeps the next explain from reading these rows, since the
            // plan query has no statement filter; it is not reached when an earlier step throws.
            data.setPlainText(plainData.toString());

            // Cleanup
            statement.execute("delete from plan_table");
            return ResultGenerator.genOkResult(data);
        } catch (SQLException e) {
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n",
                    e.getSQLState(), e.getErrorCode(), e.getMessage());
            data.setSqlState(e.getSQLState());
            data.setErrorCode(e.getErrorCode());

            // Extract error position (reflection, the Oracle driver class may be absent)
            Throwable cause = e.getCause();
            // The error position is read through reflection from an Oracle driver exception found
            // as the cause, as in execute.
            try {
                Class<?> oracleExceptionClass = Class.forName("oracle.jdbc.OracleDatabaseException");
                if (oracleExceptionClass.isInstance(cause)) {
                    Method method = oracleExceptionClass.getMethod("getErrorPosition");
                    data.setErrorPosition((int) method.invoke(cause));
                }
            } catch (Exception ex) {
                log.error("Failed to get error position", ex);
            }
            return ResultGenerator.genFailedResult(e.getMessage(), data);
        }
    }

    /**
     * Compile database object
     */
    @Override
    public Result<Void> compile(String sessionId, DbObject object) {
        Connection conn;
        if ((conn = getConnection(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // Compiles a view, materialized view, function, procedure, trigger or package with ALTER
        // ... COMPILE, then reports any rows from the errors view as CompileFailed. Other types
        // fail at once with InvalidObjectType.
        boolean isDba = dbaRoleMap.containsKey(sessionId) && dbaRoleMap.get(sessionId);
        String schema = object.getSchemaName();
        String name = object.getObjectName();
        String sql;

        // Build compile SQL based on object type
        {
            sql = switch (object.getObjectType()) {
                case MATERIALIZED_VIEW -> "alter materialized view %s.%s compile";
                case VIEW -> "alter view %s.%s compile";
                case FUNCTION -> "alter function %s.%s compile";
                case PROCEDURE -> "alter procedure %s.%s compile";
                case TRIGGER -> "alter trigger %s.%s compile";
                // The package template holds two statements separated by a semicolon,
                // specification then body, which the loop below runs one by one.
                case PACKAGE -> "alter package %s.%s compile package; alter package %s.%s compile body";
                default -> null;
            };
        }
        if (sql == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidObjectType")
                    .formatted(object.getObjectType().name()));
        }

        try {
            Statement statement = conn.createStatement();
            // A package is compiled with two statements (specification, then body), run one by one
            for (String part : sql.split(";")) {
                // enquoteIdentifier with alwaysQuote true always quotes, so names must match the
                // stored case, e.g. HR and PKG give "HR"."PKG".
                statement.execute(part.trim().formatted(statement.enquoteIdentifier(schema, true),
                        statement.enquoteIdentifier(name, true)));
            }
            // Check compilation errors
            List<String> results;
            // Errors are read by owner and name only, in sequence order, so rows for every type
            // under that name, such as both a package and its body, are included.
            if (!(results = DbUtil.queryForList(conn,
                    "select text from %s where owner = '%s' and name = '%s' order by sequence".formatted(
                            isDba ? "dba_errors" : "all_errors", escapeLiteral(schema), escapeLiteral(name)),
                    rs -> {
                        try {
                            return rs.getString("text");
                        } catch (SQLException e) {
                            log.error("Failed to get error text", e);
                            return null;
                        }
                    }
            )).isEmpty()) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("CompileFailed")
                        .formatted(String.join("\n", results)));
            }
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            log.error("Failed to compile object", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("CompileFailed").formatted(e.getMessage()));
        }
    }

    /**
     * Fast object retrieval (parallel batch processing by owner)
     */
    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String owner, boolean cacheTypes) {
        Connection conn;
        // Lists objects of one owner, or of every visible owner except the excluded system owners.
        // Owners are queried in batches of BATCH_SIZE on the shared thread pool, and the results
        // are concatenated in batch order. All batches use the same connection.
        if ((conn = getConnection(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // Get schema list
        List<String> owners;
        {
            if (StringUtils.isNotBlank(owner)) {
                owners = List.of(owner);
            } else {
                boolean isDba = dbaRoleMap.containsKey(sessionId) && dbaRoleMap.get(sessionId);
                owners = DbUtil.queryForList(conn,
                        "SELECT username AS owner FROM %s ORDER BY username".formatted(isDba ? "dba_users" : "all_users"),
                        rs -> {
                            try {
                                return rs.getString("owner");
                            } catch (SQLException e) {
                                log.error("Failed to get owner", e);
                                return null;
                            }
                        }
                );
                log.info("Found {} owners to query", owners.size());
                // Excluded owner names are removed after the listing, so the owner count logged
                // above includes them.
                owners.removeAll(excludedOwners);
            }
        }

        // E.g. 45 owners give batches of 20, 20 and 5, so three tasks.
        List<List<String>> batches = splitIntoBatches(owners, BATCH_SIZE);

        List<CompletableFuture<List<DbObject>>> futures = new ArrayList<>();
        // cacheTypes selects the inherited cacheTypes list instead of rootTypes as the object
        // types to query.
        List<String> types = cacheTypes ? this.cacheTypes : this.rootTypes;
        for (List<String> batch : batches) {
            CompletableFuture<List<DbObject>> future = CompletableFuture.supplyAsync(() ->
                    queryObjectsBatch(conn, batch, types, dbaRoleMap.containsKey(sessionId) && dbaRoleMap.get(sessionId)), ThreadPoolUtil.EXECUTOR);
            futures.add(future);
        }
        // allOf completes when every batch finishes, and joining the futures in list order keeps
        // owners in batch order. A batch failure surfaces as ExecutionException from get and fails
        // the whole call.
        CompletableFuture<List<DbObject>> future = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> futures.stream()
                .map(CompletableFuture::join)
                .flatMap(List::stream)
                .collect(Collectors.toList()));

        List<DbObject> results;
        try {
            results = future.get();
        } catch (InterruptedException | ExecutionException e) {
            log.error("Failed to get all query results", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("QueryObjectsFailed")
                    .formatted(e.getMessage()));
        }
        return ResultGenerator.genOkResult(results);
    }

    /**
     * Batch query object metadata (union approach supporting multiple object types)
     */
    private List<DbObject> queryObjectsBatch(
            Connection connection,
            List<String> owners,
            List<String> objectTypes,
            boolean isDba) {

        // Builds one query for the requested types, with optional union branches for links, jobs,
        // constraints and indexes. It then runs the query once per owner, with that owner bound to
        // every placeholder, and appends all rows.
        List<DbObject> objects = new ArrayList<>();
        // Build the object type part of IN clause using the passed in types
        String typesInClause = objectTypes.stream()
                .map(type -> "'" + type + "'")
                .collect(Collectors.joining(", "));
        // Types become quoted literals, e.g. TABLE and VIEW give 'TABLE', 'VIEW'. INDEX is
        // excluded from the object branch and, if requested, comes from the indexes branch with
        // its table name as comment.
        String sql = "with target_comments as (\n" +
                "    select table_name, comments\n" +
                "    from %s\n" +
                "    where owner = ?\n" +
                ")\n" +
                "select\n" +
                "    t.object_name, t.object_id, t.object_type, t.owner,\n" +
                "    decode(t.status, 'VALID', 'Y', 'N') as STATUS,\n" +
                "    c.comments\n" +
                "from %s t\n" +
                "    left join target_comments c on t.object_name = c.table_name\n" +
                "where t.owner = ?\n" +
                "AND t.object_type IN (%s) and t.object_type != 'INDEX'\n";
        sql = sql.formatted(isDba ? "dba_tab_comments" : "all_tab_comments",
                isDba ? "dba_objects" : "all_objects", typesInClause);

        // Count how many ? placeholders we have in this batch
        // Base query has 2 placeholders (owner in target_comments and main query)
        int placeholderCount = 2;

        // Add UNION SELECT for DATABASE LINK if requested
        if (objectTypes.contains("DATABASE LINK")) {
            // Each optional branch adds one owner placeholder, so e.g. DATABASE LINK and INDEX
            // requested give 4, all bound to the same owner.
            sql += ("union all\n" +
                    "select\n" +
                    "    t.db_link as object_name, rownum as object_id, 'DATABASE LINK' as object_type, t.owner,\n" +
                    "    'Y' as STATUS,\n" +
                    "    t.host as comments\n" +
                    "from %s t\n" +
                    "where t.owner = ?\n").formatted(isDba ? "dba_db_links" : "all_db_links");
            placeholderCount++;
        }

        // Add UNION SELECT for DBMS JOB if requested
        if (objectTypes.contains("DBMS_JOB")) {
            // The job branch is added only when the list holds the exact string DBMS_JOB; its rows
            // match the job's schema_user.
            sql += ("union all\n" +
                    "select\n" +
                    "    to_char(t.job) as object_name, t.job as object_id, 'DBMS JOB' as object_type, t.schema_user as owner,\n" +
                    "    decode(t.broken, 'Y', 'N', 'Y') as STATUS,\n" +
                    "    substr(t.what, 1, 20) as comments\n" +
                    "from %s t\n" +
                    "where t.schema_user = ?\n").formatted(isDba ? "dba_jobs" : "all_jobs");
            placeholderCount++;
        }

        // Add UNION SELECT for CONSTRAINT if requested
        if (objectTypes.contains("CONSTRAINT")) {
            sql += ("union all\n" +
                    "select\n" +
                    "    t.constraint_name as object_name, rownum as object_id, 'CONSTRAINT' as object_type, t.owner,\n" +
                    "    decode(t.status, 'ENABLED', 'Y', 'N') as STATUS,\n" +
                    "    t.table_name as comments\n" +
                    "from %s t\n" +
                    "where t.owner = ?\n").formatted(isDba ? "dba_constraints" : "all_constraints");
            placeholderCount++;
        }

        // Add UNION SELECT for INDEX if requested
        if (objectTypes.contains("INDEX")) {
            sql += ("union all\n" +
                    "select\n" +
                    "    t.index_name as object_name, rownum as object_id, 'INDEX' as object_type, t.owner,\n" +
                    "    decode(t.status, 'VALID', 'Y', 'N') as STATUS,\n" +
                    "    t.table_name as comments\n" +
                    "from %s t\n" +
                    "where t.owner = ?\n").formatted(isDba ? "dba_indexes" : "all_indexes");
            placeholderCount++;
        }

        // Process each owner separately since each requires its own parameters
        for (String owner : owners) {
            List<Object> params = new ArrayList<>();
            // Add owner repeatedly for each placeholder
            for (int i = 0; i < placeholderCount; i++) {
                // The same owner fills every placeholder, since each branch filters by owner once.
                params.add(owner);
            }

            // Execute with this owner's specific parameters
            List<DbObject> rows = DbUtil.queryForList(connection, sql, params, 60,
                    rs -> {
                        // Each owner's query passes 60 as an extra queryForList argument, and a
                        // row whose mapping fails maps to null.
                        try {
                            DbObject obj = new DbObject();
                            obj.setObjectId(rs.getInt("object_id"));
                            obj.setObjectName(rs.getString("object_name"));
                            obj.setSchemaName(rs.getString("owner"));
                            String type = rs.getString("object_type");
                            obj.setObjectType(ObjectType.valueOf(type.replace(" ", "_")));
                            obj.setStatus("Y".equals(rs.getString("STATUS")));
                            obj.setComment(rs.getString("comments"));
                            return obj;
                        } catch (SQLException e) {
                            log.error("Failed to get object", e);
                            return null;
                        }
                    }
            );
            objects.addAll(rows);
        }

        return objects;
    }

    /**
     * Batch split helper
     */
    private <T> List<List<T>> splitIntoBatches(List<T> list, int batchSize) {
        // Cuts the list into consecutive subList views of at most batchSize, e.g. 45 and 20 give
        // [0,20), [20,40), [40,45); an empty list gives no batches. The views share the source
        // list, which is not changed while they are used.
        List<List<T>> batches = new ArrayList<>();
        for (int i = 0; i < list.size(); i += batchSize) {
            int end = Math.min(i + batchSize, list.size());
            batches.add(list.subList(i, end));
        }
        return batches;
    }

    /**
     * Fast column information retrieval
     */
    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schema, String tableName) {
        Connection connection;
        // A lighter column reader than getColumns: one dictionary query, hidden columns excluded,
        // no JDBC metadata pass, and DATA_DEFAULT returned untrimmed. A blank schema matches
        // columns owned by SYS or by the login user name upper-cased.
        if ((connection = getConnection(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        boolean isDba = dbaRoleMap.containsKey(sessionId) && dbaRoleMap.get(sessionId);

        // Base SQL using string concatenation
        String baseSql =
                "select\n" +
                        "    cols.column_name, cols.data_type,\n" +
                        "    case cols.char_used when 'C' then cols.char_length else cols.data_length end as data_length,\n" +
                        "    cols.data_precision, cols.data_scale,\n" +
                        "    cols.nullable, cols.char_used, cols.char_length,\n" +
                        "    cols.data_default,\n" +
                        "    cols.column_id, comm.comments\n" +
                        "from %s cols\n" +
                        "    left join %s comm on cols.owner = comm.owner\n" +
                        "        and cols.table_name = comm.table_name\n" +
                        "        and cols.column_name = comm.column_name\n" +
                        "where 1 = 1\n" +
                        "    and cols.table_name = '%s'\n" +
                        "    and cols.hidden_column = 'NO'\n";

        baseSql = baseSql.formatted(isDba ? "dba_tab_cols" : "all_tab_cols",
                isDba ? "dba_col_comments" : "all_col_comments", escapeLiteral(tableName));

        String sql;

        // Build the final SQL based on schema parameter
        if (schema.isBlank()) {
            Session session = sessionMap.get(sessionId);
            // When schema is blank, append condition with sys and dbUser
            sql = baseSql + "\n    and cols.owner in ('SYS', '%s')".formatted(
                    escapeLiteral(session.getDbCfg().getDbUser().toUpperCase(Locale.ROOT)));
        } else {
            // When schema is specified, append equality condition
            sql = baseSql + "\n    and cols.owner = '%s'".formatted(escapeLiteral(schema));
        }
        sql += "\norder by cols.column_id";

        List<DbColumn> columns;
        return ResultGenerator.genOkResult(columns = DbUtil.queryForList(connection, sql,
                rs -> {
                    try {
                        DbColumn col = new DbColumn();
                        col.setValue(rs.getString("data_default"));
                        col.setObjectId(rs.getInt("column_id"));
                        col.setName(rs.getString("column_name"));
                        col.setNullable("Y".equals(rs.getString("nullable")));
                        String typeName = rs.getString("data_type");
                        col.setTypeName(typeName);

                        // Handle number types
                        if (typeName.equals("NUMBER")) {
                            // Type names follow the same rules as getColumns, e.g. NUMBER(10, 2),
                            // VARCHAR2(20 CHAR) or CHAR(1).
                            int precision = rs.getInt("data_precision");
                            if (!rs.wasNull()) {
                                col.setTypeName(typeName + "(" + precision + ")");
                            }
                            int scale = rs.getInt("data_scale");
                            if (!rs.wasNull() && scale > 0) {
                                col.setTypeName(typeName + "(" + precision + ", " + scale + ")");
                            }
                            col.setLength(precision);
                            col.setScale(scale);
                        }
                        // Types other than date, interval, LOB, LONG, ROWID and BFILE types carry a length
                        else if (!typeName.contains("DATE") &&
                                !typeName.contains("TIMESTAMP") &&
                                !typeName.contains("INTERVAL") &&
                                !typeName.contains("CLOB") &&
                                !typeName.contains("BLOB") &&
                                !typeName.contains("LONG") &&
                                !typeName.contains("ROWID") &&
                                !typeName.contains("UROWID") &&
                                !typeName.contains("NCLOB") &&
                                !typeName.contains("BFILE")) {
                            col.setLength(rs.getInt("data_length"));
                            // VARCHAR2(n CHAR)/CHAR(n CHAR) character unit handling
                            if ("C".equals(rs.getString("char_used")) &&
                                    (typeName.equals("VARCHAR2") || typeName.equals("CHAR"))) {
                                col.setLength(rs.getInt("char_length"));
                                col.setTypeName(typeName + "(" + col.getLength() + " CHAR)");
                            } else {
                                col.setTypeName(typeName + "(" + col.getLength() + ")");
                            }
                        }
                        col.setComment(rs.getString("comments"));

                        return col;
                    } catch (SQLException e) {
                        log.error("Failed to get column", e);
                        return null;
                    }
                }
        ));
    }

    /**
     * Package parsing: determine PROCEDURE/FUNCTION types
     */
    @Override
    public Result<DbPackage> getPackage(String sessionId, String owner, String packageName) {
        Connection connection;
        // Describes a package: its object id and status, then each routine as FUNCTION or
        // PROCEDURE, decided by whether an argument at position 0, the return value, exists, then
        // each routine's arguments in sequence order.
        if ((connection = getConnection(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        boolean isDba = dbaRoleMap.containsKey(sessionId) && dbaRoleMap.get(sessionId);

        // 1. Get package metadata
        DbPackage dp;
        {
            String sql =
                    "select\n" +
                            "    object_id, object_name, owner, status\n" +
                            "from %s\n" +
                            "where owner = '%s' and object_name = '%s' and object_type = 'PACKAGE'\n";
            dp = DbUtil.queryForObject(connection,
                    sql.formatted(isDba ? "dba_objects" : "all_objects", escapeLiteral(owner), escapeLiteral(packageName)),
                    rs -> {
                        DbPackage meta = new DbPackage();
                        // Schema and name are copied from the request, and only id and status come
                        // from the row.
                        meta.setSchemaName(owner);
                        meta.setObjectName(packageName);
                        try {
                            meta.setObjectId(rs.getInt("object_id"));
                            meta.setStatus("VALID".equals(rs.getString("status")));
                        } catch (SQLException e) {
                            log.error("Failed to get package metadata", e);
                        }
                        return meta;
                    }
            );
        }

        // 2. Determine whether each routine is a PROCEDURE or a FUNCTION
        List<DbPackage.DbRoutine> routines;
        // For the package itself procedure_name is null, and those rows are dropped in the mapper.
        // For each routine, the exists test on position 0 decides FUNCTION, otherwise PROCEDURE.
        if (!(routines = DbUtil.queryForList(connection,
                ("SELECT p.object_name, p.procedure_name,\n" +
                        "      CASE\n" +
                        "        WHEN p.procedure_name IS NULL\n" +
                        "        THEN (SELECT MAX(o.object_type)\n" +
                        "              FROM   %s o\n" +
                        "              WHERE  o.owner = p.owner\n" +
                        "                AND  o.object_name = p.object_name\n" +
                        "                AND  o.object_type IN ('FUNCTION','PROCEDURE'))\n" +
                        "        WHEN EXISTS (\n" +
                        "          SELECT 1\n" +
                        "          FROM   %s a\n" +
                        "          WHERE  a.owner        = p.owner\n" +
                        "            AND  a.package_name = p.object_name\n" +
                        "            AND  a.object_name  = p.procedure_name\n" +
                        "            AND  a.position     = 0\n" +
                        "        )\n" +
                        "        THEN 'FUNCTION'\n" +
                        "        ELSE 'PROCEDURE'\n" +
                        "      END AS OBJECT_TYPE\n" +
                        "FROM %s p\n" +
                        "WHERE p.owner = '%s'\n" +
                        "  AND p.object_name = '%s'\n" +
                        "ORDER BY p.procedure_name\n").formatted(
                        isDba ? "dba_objects" : "all_objects",
                        isDba ? "dba_arguments" : "all_arguments",
                        isDba ? "dba_procedures" : "all_procedures",
                        escapeLiteral(owner),
                        escapeLiteral(packageName)
                ),
                rs -> {
                    try {
                        String procedureName = rs.getString("procedure_name");
                        // Filter null names (NULL indicates package itself, should not be included as routine)
                        if (procedureName == null || procedureName.isBlank()) {
                            return null;
                        }
                        String objectType = rs.getString("object_type");

                        DbPackage.DbRoutine routine;
                        if ("PROCEDURE".equals(objectType)) {
                            routine = new DbPackage.DbRoutine(ObjectType.PROCEDURE);
                        } else if ("FUNCTION".equals(objectType)) {
                            routine = new DbPackage.DbRoutine(ObjectType.FUNCTION);
                        } else {
                            return null;
                        }
                        routine.setSchemaName(owner);
                        routine.setObjectName(procedureName);
                        return routine;
                    } catch (SQLException e) {
                        log.error("Failed to get procedure", e);
                        return null;
                    }
                }
        ).stream().filter(Objects::nonNull).collect(Collectors.toList())).isEmpty()) {
            // 3. Query and group parameters
            List<Map<String, Object>> argList;
            Map<String, List<DbPackage.DbRoutine.DbArgument>> argumentGroup;
            {
                // Arguments for the whole package are read once and grouped by routine name, so
                // overloaded routines of one name share one combined argument list.
                String argSql =
                        "select\n" +
                                "    object_name, argument_name, data_type, in_out, position, sequence\n" +
                                "from %s\n" +
                                "where owner = '%s' and package_name = '%s'\n" +
                                "order by object_name, sequence\n";

                argList = DbUtil.queryForList(connection,
                        argSql.formatted(isDba ? "dba_arguments" : "all_arguments", escapeLiteral(owner), escapeLiteral(packageName)),
                        rs -> {
                            try {
                                Map<String, Object> row = new HashMap<>();
                                row.put("object_name", rs.getString("object_name"));
                                row.put("argument_name", rs.getString("argument_name"));
                                row.put("data_type", rs.getString("data_type"));
                                row.put("in_out", rs.getString("in_out"));
                                row.put("position", rs.getInt("position"));
                                row.put("sequence", rs.getInt("sequence"));
                                return row;
                            } catch (SQLException e) {
                                log.error("Failed to get argument", e);
                                return null;
                            }
                        }
                ).stream().filter(Objects::nonNull).collect(Collectors.toList());

                // 4. Group parameters by routine name
                argumentGroup = argList.stream()
                        .collect(Collectors.groupingBy(
                                row -> (String) row.get("object_name"),
                                Collectors.mapping(
                                        row -> {
                                            DbPackage.DbRoutine.DbArgument arg = new DbPackage.DbRoutine.DbArgument();
                                            arg.setArgumentName((String) row.get("argument_name"));
                                            arg.setDataType((String) row.get("data_type"));
                                            arg.setInOut((String) row.get("in_out"));
                                            arg.setPosition((int) row.get("position"));
                                            arg.setSequence((int) row.get("sequence"));
                                            return arg;
                                        },
                                        Collectors.toList()
                                )
                        ));
            }
            // 5. Associate parameters to routines
            for (DbPackage.DbRoutine routine : routines) {
                // A routine with no argument rows gets an empty list rather than null.
                List<DbPackage.DbRoutine.DbArgument> arguments = argumentGroup.get(routine.getObjectName());
                if (arguments != null) {
                    routine.setArguments(arguments);
                } else {
                    routine.setArguments(new ArrayList<>());
                }
            }
        }

        // With no routines found, the argument queries are skipped and the empty list is set.
        dp.setRoutines(routines);
        return ResultGenerator.genOkResult(dp);
    }

    @Override
    public Result<DbType> getType(String sessionId, String owner, String typeName) {
        Connection connection = getConnection(sessionId);
        if (connection == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        boolean dba = false;
        if (dbaRoleMap.containsKey(sessionId)) {
            dba = dbaRoleMap.get(sessionId);
        }

        // Reads a type's type code and then its attributes ordered by attr_no, building each
        // attribute's type text like column types; a missing type gives TypeNotFound.
        DbType dbType = DbUtil.queryForObject(connection, """
                select
                    type_name, owner, typecode
                from %s
                where owner = '%s' and type_name = '%s'
                """.formatted(dba ? "dba_types" : "all_types", escapeLiteral(owner), escapeLiteral(typeName)),
                resultSet -> {
                    DbType type = new DbType();

                    try {
                        type.setSchemaName(resultSet.getString("owner"));
                        type.setTypeCode(resultSet.getString("typecode"));
                        type.setTypeName(resultSet.getString("type_name"));
                    } catch (SQLException ex) {
                        log.error("Failed to get type metadata", ex);
                    }
                    return type;
                });

        if (dbType == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TypeNotFound").formatted(owner, typeName));
        }

        dbType.setAttributes(DbUtil.queryForList(connection, """
                select
                    attr_name, attr_no, attr_type_name, length, precision, scale, char_used
                from %s
                where owner = '%s' and type_name = '%s'
                order by attr_no
                """.formatted(dba ? "dba_type_attrs" : "all_type_attrs", escapeLiteral(owner), escapeLiteral(typeName)),
                resultSet -> {
                    DbType.DbAttribute attribute = new DbType.DbAttribute();

                    try {
                        attribute.setName(resultSet.getString("attr_name"));

                        // Handle Oracle data types with special cases
                        String attrTypeName = resultSet.getString("attr_type_name");
                        // LENGTH is used for both byte and character semantics, e.g. VARCHAR2(30
                        // CHAR) for a character-length attribute.
                        int length = resultSet.getInt("length");

                        // Special handling for specific data types
                        if (attrTypeName.equals("NUMBER")) {
                            int precision = resultSet.getInt("precision");
                            if (!resultSet.wasNull()) {
                                attribute.setType(attrTypeName + "(" + precision + ")");
                            }

                            int scale = resultSet.getInt("scale");
                            if (!resultSet.wasNull() && scale > 0) {
                                attribute.setType(attrTypeName + "(" + precision + ", " + scale + ")");
                            }

                            attribute.setLength(precision);
                            attribute.setScale(scale);
                        } else if (attrTypeName.contains("DATE") ||
                                attrTypeName.contains("TIMESTAMP") ||
                                attrTypeName.contains("INTERVAL") ||
                                attrTypeName.contains("CLOB") ||
                                attrTypeName.contains("BLOB") ||
                                attrTypeName.contains("LONG") ||
                                attrTypeName.contains("ROWID") ||
                                attrTypeName.contains("UROWID") ||
                                attrTypeName.contains("NCLOB") ||
                                attrTypeName.contains("BFILE")) {
                            // These types get neither a length nor a type suffix
                        } else {
                            // Other types carry a length
                            attribute.setLength(length);

                            String charUsed = resultSet.getString("char_used");
                            if ("C".equals(charUsed) &&
                                    (attrTypeName.equals("VARCHAR2") || attrTypeName.equals("CHAR"))) {
                                // Character length semantics
                                attribute.setLength(length);
                                attribute.setType(attrTypeName + "(" + length + " CHAR)");
                            } else {
                                // Byte length semantics
                                attribute.setType(attrTypeName + "(" + length + ")");
                            }
                        }
                    } catch (SQLException ex) {
                        log.error("Failed to get type attribute", ex);
                        return null;
                    }
                    return attribute;
                }));

        return ResultGenerator.genOkResult(dbType);
    }

    public Result<PageInfo<JobLog>> getJobLog(String sessionId, String start, String owner,
                                             String jobName, String status, int page, int size) {
        // Pages the scheduler job log. A count query with the same filters gives the total and
        // page count, the page is clamped to the last page, and a rownum window returns that page
        // newest first. Filters are a day given as yyyy-mm-dd, a job name substring matched in
        // upper case, owner and status.
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        Connection connection = session.getConnection();

        boolean dba = false;
        if (dbaRoleMap.containsKey(sessionId)) {
            dba = dbaRoleMap.get(sessionId);
        }

        String logTable = dba ? "DBA_SCHEDULER_JOB_LOG" : "ALL_SCHEDULER_JOB_LOG";

        // The count text and the page query are built with the same filter clauses, and they must
        // stay in step so the totals match the rows.
        String sql = "select count(1) from " + logTable + " where 1 = 1";
        if (start != null) {
            // start is a day text combined with 00:00:00 and 23:59:59 to bound that whole day.
            sql += " and LOG_DATE >= to_date('" + escapeLiteral(start) + " 00:00:00', 'yyyy-mm-dd HH24:mi:ss')" +
                    " and LOG_DATE <= to_date('" + escapeLiteral(start) + " 23:59:59', 'yyyy-mm-dd HH24:mi:ss')";
        }
        if (jobName == null) {
            jobName = "";
        }
        jobName = jobName.trim().toUpperCase(Locale.ROOT);
        if (!jobName.isEmpty()) {
            // The job name is upper-cased and matched with like %NAME%, so like wildcards in it
            // keep their meaning.
            sql += " and (upper(JOB_NAME) like '%" + escapeLiteral(jobName) + "%')";
        }
        if (owner != null && !owner.isBlank()) {
            sql += " and OWNER = '" + escapeLiteral(owner) + "'";
        }
        if (status != null && !status.isBlank()) {
            sql += " and STATUS = '" + escapeLiteral(status) + "'";
        }

        long total = DbUtil.queryForInt(connection, sql);

        PageInfo<JobLog> pageInfo = new PageInfo<>();
        // Total pages round up, e.g. 45 rows at 20 per page give 3, and a requested page above
        // that is lowered to 3.
        int totalPage = (int) (total % size == 0 ? total / size : total / size + 1);
        if (page > totalPage) {
            page = totalPage;
        }
        pageInfo.setTotalPage(totalPage);
        pageInfo.setCurrentPage(page);
        pageInfo.setPageSize(size);
        pageInfo.setTotalNum(total);

        // No rows ends the call before the page query, with an empty list.
        if (total == 0) {
            pageInfo.setList(List.of());
            return ResultGenerator.genOkResult(pageInfo);
        }

        String query = """
                select
                    LOG_ID, LOG_DATE, OWNER, JOB_NAME, JOB_CLASS, OPERATION, STATUS, ADDITIONAL_INFO
                from %s where 1 = 1
                """.formatted(logTable);
        if (start != null) {
            query += " and LOG_DATE >= to_date('" + escapeLiteral(start) + " 00:00:00', 'yyyy-mm-dd HH24:mi:ss')" +
                    " and LOG_DATE <= to_date('" + escapeLiteral(start) + " 23:59:59', 'yyyy-mm-dd HH24:mi:ss')";
        }
        if (!jobName.isEmpty()) {
            query += " and (upper(JOB_NAME) like '%" + escapeLiteral(jobName) + "%')";
        }
        if (owner != null && !owner.isBlank()) {
            query += " and OWNER = '" + escapeLiteral(owner) + "'";
        }
        if (status != null && !status.isBlank()) {
            query += " and STATUS = '" + escapeLiteral(status) + "'";
        }
        query += " order by LOG_DATE desc";

        // The inner rownum <= page*size and outer rn > size*(page-1) select one page, e.g. page 2
        // of 20 gives rows 21 to 40 of the newest-first list.
        List<JobLog> jobLogs = DbUtil.queryForList(connection, """
                select * from (
                    select
                        rownum as rn, t.*
                    from (%s) t
                    where rownum <= ?
                ) where rn > ?
                """.formatted(query), List.of(page * size, size * (page - 1)), resultSet -> {
                    JobLog jobLog = new JobLog();
                    try {
                        jobLog.setLogId(resultSet.getLong("LOG_ID"));
                        jobLog.setLogDate(resultSet.getTimestamp("LOG_DATE"));
                        jobLog.setOwner(resultSet.getString("OWNER"));
                        jobLog.setJobName(resultSet.getString("JOB_NAME"));
                        jobLog.setJobClass(resultSet.getString("JOB_CLASS"));
                        jobLog.setOperation(resultSet.getString("OPERATION"));
                        jobLog.setStatus(resultSet.getString("STATUS"));
                        jobLog.setAdditionalInfo(resultSet.getString("ADDITIONAL_INFO"));
                    } catch (SQLException ex) {
                        log.error("Failed to get job log", ex);
                        return null;
                    }
                    return jobLog;
                });

        pageInfo.setList(jobLogs);

        return ResultGenerator.genOkResult(pageInfo);
    }

    public Result<Scheduler> getScheduler(String sessionId) {
        // Collects scheduler data in independent queries: jobs, schedules, programs, windows,
        // window groups with members, resource plans when visible, job classes, chains with their
        // steps, and DBMS_SCHEDULER procedure names. It uses the stored connection without
        // reconnecting.
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        Scheduler scheduler = new Scheduler();
        Connection connection = session.getConnection();
        boolean dba = false;
        if (dbaRoleMap.containsKey(sessionId)) {
            dba = dbaRoleMap.get(sessionId);
        }

        // nvl takes start date, repeat interval and end date from the job, and from its named
        // schedule when the job leaves them null.
        String jobQuery = """
                select
                    t.OWNER, t.JOB_NAME, t.PROGRAM_NAME, t.JOB_TYPE, t.JOB_ACTION,
                    t.SCHEDULE_NAME, nvl(t.START_DATE, s.START_DATE) as START_DATE,
                    nvl(t.REPEAT_INTERVAL, s.REPEAT_INTERVAL) as REPEAT_INTERVAL,
                    t.LAST_START_DATE, t.LAST_RUN_DURATION, t.NEXT_RUN_DATE,
                    nvl(t.END_DATE, s.END_DATE) as END_DATE, t.JOB_CLASS, t.ENABLED, t.STATE, t.COMMENTS
                from %s t
                    left join %s s on t.SCHEDULE_OWNER = s.OWNER
                        and t.SCHEDULE_NAME = s.SCHEDULE_NAME
                """.formatted(dba ? "DBA_SCHEDULER_JOBS" : "ALL_SCHEDULER_JOBS",
                dba ? "DBA_SCHEDULER_SCHEDULES" : "ALL_SCHEDULER_SCHEDULES");

        List<Scheduler.Job> jobs = DbUtil.queryForList(connection, jobQuery, resultSet -> {
            Scheduler.Job job = new Scheduler.Job();

            try {
                job.setOwner(resultSet.getString("OWNER"));
                job.setJobName(resultSet.getString("JOB_NAME"));
                job.setJobType(resultSet.getString("JOB_TYPE"));
                job.setJobAction(resultSet.getString("JOB_ACTION"));
                job.setJobClass(resultSet.getString("JOB_CLASS"));
                job.setProgramName(resultSet.getString("PROGRAM_NAME"));
                job.setScheduleName(resultSet.getString("SCHEDULE_NAME"));
                job.setStartDate(resultSet.getTimestamp("START_DATE"));
                job.setRepeatInterval(resultSet.getString("REPEAT_INTERVAL"));
                job.setEndDate(resultSet.getTimestamp("END_DATE"));
                job.setState(resultSet.getString("STATE"));
                // ENABLED holds TRUE or FALSE text, compared ignoring case.
                job.setEnabled(resultSet.getString("ENABLED").equalsIgnoreCase("TRUE"));
                job.setNextRunDate(resultSet.getTimestamp("NEXT_RUN_DATE"));
                job.setLastRunDuration(resultSet.getString("LAST_RUN_DURATION"));
                job.setLastStartDate(resultSet.getTimestamp("LAST_START_DATE"));
                job.setComments(resultSet.getString("COMMENTS"));
            } catch (SQLException ex) {
                log.error("Failed to get job", ex);
                return null;
            }
            return job;
        });

        scheduler.setJobs(jobs);

        String scheduleQuery = """
                select
                    t.OWNER, t.SCHEDULE_NAME, t.SCHEDULE_TYPE, t.START_DATE, t.REPEAT_INTERVAL, t.END_DATE, t.COMMENTS
                from %s t
                """.formatted(dba ? "DBA_SCHEDULER_SCHEDULES" : "ALL_SCHEDULER_SCHEDULES");

        List<Scheduler.Schedule> schedules = DbUtil.queryForList(connection, scheduleQuery, resultSet -> {
            Scheduler.Schedule schedule = new Scheduler.Schedule();

            try {
                schedule.setOwner(resultSet.getString("OWNER"));
                schedule.setScheduleName(resultSet.getString("SCHEDULE_NAME"));
                schedule.setScheduleType(resultSet.getString("SCHEDULE_TYPE"));
                schedule.setStartDate(resultSet.getTimestamp("START_DATE"));
                schedule.setRepeatInterval(resultSet.getString("REPEAT_INTERVAL"));
                schedule.setEndDate(resultSet.getTimestamp("END_DATE"));
                schedule.setComments(resultSet.getString("COMMENTS"));
            } catch (SQLException ex) {
                log.error("Failed to get schedule", ex);
                return null;
            }

            return schedule;

        });

        scheduler.setSchedules(schedules);

        // Programs
        String programQuery = """
                select
                    t.OWNER, t.PROGRAM_NAME, t.PROGRAM_TYPE, t.PROGRAM_ACTION, t.ENABLED, t.COMMENTS
                from %s t
                """.formatted(dba ? "DBA_SCHEDULER_PROGRAMS" : "ALL_SCHEDULER_PROGRAMS");

        List<Scheduler.Program> programs = DbUtil.queryForList(connection, programQuery, resultSet -> {
            Scheduler.Program program = new Scheduler.Program();
            try {
                program.setOwner(resultSet.getString("OWNER"));
                program.setProgramName(resultSet.getString("PROGRAM_NAME"));
                program.setProgramType(resultSet.getString("PROGRAM_TYPE"));
                program.setProgramAction(resultSet.getString("PROGRAM_ACTION"));
                program.setEnabled(resultSet.getString("ENABLED").equalsIgnoreCase("TRUE"));
                program.setComments(resultSet.getString("COMMENTS"));
            } catch (SQLException ex) {
                log.error("Failed to get program", ex);
                return null;
            }
            return program;
        });
        scheduler.setPrograms(programs);

        // Windows
        String windowQuery = """
                select
                    t.WINDOW_NAME, t.RESOURCE_PLAN, t.SCHEDULE_NAME, t.SCHEDULE_TYPE,
                    t.START_DATE, t.END_DATE, t.REPEAT_INTERVAL, t.DURATION,
                    t.ENABLED, t.NEXT_START_DATE, t.LAST_START_DATE, t.COMMENTS,
                    t.ENABLED
                from %s t
                """.formatted(dba ? "DBA_SCHEDULER_WINDOWS" : "ALL_SCHEDULER_WINDOWS");

        List<Scheduler.Window> windows = DbUtil.queryForList(connection, windowQuery, resultSet -> {
            Scheduler.Window window = new Scheduler.Window();
            try {
                window.setWindowName(resultSet.getString("WINDOW_NAME"));
                window.setResourcePlan(resultSet.getString("RESOURCE_PLAN"));
                window.setScheduleName(resultSet.getString("SCHEDULE_NAME"));
                window.setScheduleType(resultSet.getString("SCHEDULE_TYPE"));
                window.setStartDate(resultSet.getTimestamp("START_DATE"));
                window.setEndDate(resultSet.getTimestamp("END_DATE"));
                window.setRepeatInterval(resultSet.getString("REPEAT_INTERVAL"));
                window.setDuration(resultSet.getString("DURATION"));
                window.setEnabled(resultSet.getString("ENABLED").equalsIgnoreCase("TRUE"));
                window.setNextStartDate(resultSet.getTimestamp("NEXT_START_DATE"));
                window.setLastStartDate(resultSet.getTimestamp("LAST_START_DATE"));
                window.setComments(resultSet.getString("COMMENTS"));
            } catch (SQLException ex) {
                log.error("Failed to get window", ex);
                return null;
            }
            return window;
        });
        scheduler.setWindows(windows);

        // Window Groups
        String windowGroupQuery = """
                select
                    t.WINDOW_GROUP_NAME, t.COMMENTS, t.ENABLED, s.WINDOW_NAME
                from %s t
                    inner join %s s
                        on t.WINDOW_GROUP_NAME = s.WINDOW_GROUP_NAME
                """.formatted(dba ? "DBA_SCHEDULER_WINDOW_GROUPS" : "ALL_SCHEDULER_WINDOW_GROUPS",
                dba ? "DBA_SCHEDULER_WINGROUP_MEMBERS" : "ALL_SCHEDULER_WINGROUP_MEMBERS");

        // The inner join returns one row per group member, so groups without members are not
        // listed; rows are regrouped below into groups with member names.
        List<Map<String, Object>> windowGroupList = DbUtil.queryForList(connection, windowGroupQuery, resultSet -> {
            Map<String, Object> map = new HashMap<>();
            try {
                map.put("windowGroupName", resultSet.getString("WINDOW_GROUP_NAME"));
                map.put("comments", resultSet.getString("COMMENTS"));
                map.put("enabled", resultSet.getString("ENABLED"));
                map.put("windowName", resultSet.getString("WINDOW_NAME"));
            } catch (SQLException ex) {
                log.error("Failed to get window group", ex);
                return null;
            }
            return map;
        });

        List<Scheduler.WindowGroup> windowGroups = windowGroupList.stream()
                .collect(Collectors.groupingBy(
                        map -> {
                            // Grouping uses a WindowGroup key built per row, so rows of one group
                            // merge as far as WindowGroup equality matches on name, comments and
                            // enabled.
                            Scheduler.WindowGroup wg = new Scheduler.WindowGroup();
                            wg.setWindowGroupName((String) map.get("windowGroupName"));
                            wg.setComments((String) map.get("comments"));
                            wg.setEnabled(((String) map.get("enabled")).equalsIgnoreCase("TRUE"));
                            return wg;
                        },
                        Collectors.mapping(
                                map -> (String) map.get("windowName"),
                                Collectors.filtering(Objects::nonNull, Collectors.toList())
                        )
                ))
                .entrySet().stream()
                .map(entry -> {
                    Scheduler.WindowGroup windowGroup = entry.getKey();
                    windowGroup.setMembers(entry.getValue());
                    return windowGroup;
                })
                .toList();
        scheduler.setWindowGroups(windowGroups);

        // Resource Plans
        long count = DbUtil.queryForInt(connection,
                "select count(1) from %s where object_name = 'DBA_RSRC_PLANS' and owner = 'SYS'"
                        .formatted(dba ? "dba_objects" : "all_objects"));

        // Resource plans are read from DBA_RSRC_PLANS directly, and only when the objects view
        // shows that SYS view to this user.
        if (count > 0) {
            String resourcePlanQuery = """
                    select
                        t.PLAN_ID, t.PLAN, t.COMMENTS
                    from DBA_RSRC_PLANS t
                    """;
            List<Scheduler.ResourcePlan> plans = DbUtil.queryForList(connection, resourcePlanQuery, resultSet -> {
                Scheduler.ResourcePlan plan = new Scheduler.ResourcePlan();
                try {
                    plan.setPlanId(resultSet.getLong("PLAN_ID"));
                    plan.setPlanName(resultSet.getString("PLAN"));
                    plan.setComments(resultSet.getString("COMMENTS"));
                } catch (SQLException ex) {
                    log.error("Failed to get resource plan", ex);
                    return null;
                }
                return plan;
            });
            scheduler.setResourcePlans(plans);
        }

        // Job Classes
        String jobClassQuery = """
                select
                    t.JOB_CLASS_NAME, t.LOGGING_LEVEL, t.LOG_HISTORY, t.COMMENTS
                from %s t
                """.formatted(dba ? "DBA_SCHEDULER_JOB_CLASSES" : "ALL_SCHEDULER_JOB_CLASSES");

        List<Scheduler.JobClass> jobClasses = DbUtil.queryForList(connection, jobClassQuery, resultSet -> {
            Scheduler.JobClass jobClass = new Scheduler.JobClass();
            try {
                jobClass.setJobClassName(resultSet.getString("JOB_CLASS_NAME"));
                jobClass.setLoggingLevel(resultSet.getString("LOGGING_LEVEL"));
                jobClass.setLogHistory(resultSet.getLong("LOG_HISTORY"));
                jobClass.setComments(resultSet.getString("COMMENTS"));
            } catch (SQLException ex) {
                log.error("Failed to get job class", ex);
                return null;
            }
            return jobClass;
        });
        scheduler.setJobClasses(jobClasses);

        // Chains
        String chainQuery = """
                select OWNER, CHAIN_NAME, NUMBER_OF_RULES, NUMBER_OF_STEPS, ENABLED, COMMENTS
                from %s
                order by OWNER, CHAIN_NAME
                """.formatted(dba ? "DBA_SCHEDULER_CHAINS" : "ALL_SCHEDULER_CHAINS");
        List<Scheduler.Chain> chains = DbUtil.queryForList(connection, chainQuery, rs -> {
            Scheduler.Chain chain = new Scheduler.Chain();
            try {
                chain.setOwner(rs.getString("OWNER"));
                chain.setChainName(rs.getString("CHAIN_NAME"));
                chain.setNumberOfRules(rs.getInt("NUMBER_OF_RULES"));
                chain.setNumberOfSteps(rs.getInt("NUMBER_OF_STEPS"));
                chain.setEnabled("TRUE".equalsIgnoreCase(rs.getString("ENABLED")));
                chain.setComments(rs.getString("COMMENTS"));
            } catch (SQLException ex) {
                log.error("Failed to get chain", ex);
                return null;
            }
            return chain;
        });

        String chainStepQuery = """
                select OWNER, CHAIN_NAME, STEP_NAME, PROGRAM_OWNER, PROGRAM_NAME, STEP_TYPE,
                    PAUSE, SKIP, RESTART_ON_FAILURE, RESTART_ON_RECOVERY
                from %s
                order by OWNER, CHAIN_NAME, STEP_NAME
                """.formatted(dba ? "DBA_SCHEDULER_CHAIN_STEPS" : "ALL_SCHEDULER_CHAIN_STEPS");
        List<Scheduler.ChainStep> chainSteps = DbUtil.queryForList(connection, chainStepQuery, rs -> {
            Scheduler.ChainStep step = new Scheduler.ChainStep();
            try {
                step.setOwner(rs.getString("OWNER"));
                step.setChainName(rs.getString("CHAIN_NAME"));
                step.setStepName(rs.getString("STEP_NAME"));
                step.setProgramOwner(rs.getString("PROGRAM_OWNER"));
                step.setProgramName(rs.getString("PROGRAM_NAME"));
                step.setStepType(rs.getString("STEP_TYPE"));
                step.setPause("TRUE".equalsIgnoreCase(rs.getString("PAUSE")));
                step.setSkip("TRUE".equalsIgnoreCase(rs.getString("SKIP")));
                step.setRestartOnFailure("TRUE".equalsIgnoreCase(rs.getString("RESTART_ON_FAILURE")));
                step.setRestartOnRecovery("TRUE".equalsIgnoreCase(rs.getString("RESTART_ON_RECOVERY")));
            } catch (SQLException ex) {
                log.error("Failed to get chain step", ex);
                return null;
            }
            return step;
        });

        // Chains are keyed by owner.name, and on duplicate keys the first chain is kept. Steps are
        // attached to their chain by the same key, and a step without a matching chain is dropped.
        Map<String, Scheduler.Chain> chainMap = chains.stream()
                .collect(Collectors.toMap(c -> c.getOwner() + "." + c.getChainName(), c -> c, (c1, c2) -> c1));

        chainSteps.stream()
                .filter(Objects::nonNull)
                .forEach(step -> {
                    Scheduler.Chain parentChain = chainMap.get(step.getOwner() + "." + step.getChainName());
                    if (parentChain != null) {
                        parentChain.getSteps().add(step);
                    }
                });

        scheduler.setChains(chains);

        String procedureQuery = """
                select PROCEDURE_NAME from %s
                where OBJECT_TYPE = 'PACKAGE' and OBJECT_NAME = UPPER('DBMS_SCHEDULER')
                """.formatted(dba ? "DBA_PROCEDURES" : "ALL_PROCEDURES");
        // Procedure names of the DBMS_SCHEDULER package come from the procedures view of type
        // PACKAGE.
        List<String> procedures = DbUtil.queryForList(connection, procedureQuery, rs -> {
            try {
                return rs.getString("PROCEDURE_NAME");
            } catch (SQLException ex) {
                log.error("Failed to get procedure", ex);
                return null;
            }
        });
        scheduler.setProcedures(procedures);

        return ResultGenerator.genOkResult(scheduler);
    }

    /**
     * The major version comes from driver metadata; a failure defaults to 12, which sends view DDL
     * down the TEXT_VC path.
     */
    private int getOracleMajorVersion(Connection connection) {
        try {
            return connection.getMetaData().getDatabaseMajorVersion();
        } catch (SQLException ex) {
            log.warn("Failed to get Oracle major version, defaulting to 12: {}", ex.getMessage());
            return 12;
        }
    }

    /**
     * Reads a LONG column through its character stream in 4096-character chunks; a null reader or
     * an IOException falls back to getString.
     */
    private String readLongColumn(ResultSet rs, String columnName) throws SQLException {
        try (Reader reader = rs.getCharacterStream(columnName)) {
            if (reader != null) {
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, read);
                }
                return sb.toString();
            }
        } catch (IOException e) {
            log.warn("Failed to read LONG column using character stream, falling back to getString: {}", e.getMessage());
        }
        return rs.getString(columnName);
    }
}
