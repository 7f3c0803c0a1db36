package com.evdero.web.controller;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.TnsParser;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;
import com.evdero.web.dialects.OracleAdapter;
import com.evdero.web.utils.DbUtil;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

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
  private final List<String> rootTypes;
  /**
   * Tracks DBA privilege availability per session to select appropriate dictionary views.
   */
  private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();

  public OracleWorker(Memo memo) {
    super(memo, OracleAdapter::new);
    // Enum names use underscores while the dictionary uses spaces, so DATABASE_LINK becomes
    // "DATABASE LINK".
    this.rootTypes = Stream.of(new OracleAdapter().getRootTypes())
        .map(Enum::name)
        .map(s -> s.replace("_", " "))
        .toList();
  }

  @Override
  public Result<String> connect(DbCfg dbCfg) {
    // 参数
    Properties properties = new Properties();
    properties.setProperty("user", dbCfg.getDbUser());
    properties.setProperty("password", dbCfg.getDbPwd());
    properties.setProperty("v$session.program", "SQLife");
    properties.setProperty("oracle.jdbc.enableResultSetCache", "true");

    // 连接选项
    dbCfg.getDbOpt().values().forEach(opt ->
        opt.forEach((key, value) -> {
          // Blank option values are skipped so they do not override driver defaults; the return
          // only ends this lambda call, not connect.
          if (value != null && !value.toString().isBlank()) {
            properties.setProperty(key, value.toString());
          } else {
            return;
          }
        }));

    try {
      Connection conn = connectWithSidFallback(dbCfg, properties);
      if (conn == null) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
      }
      // Auto-commit is off, so changes made through this session's connection stay pending until
      // committed.
      conn.setAutoCommit(false);

      String sessionId = UUIDUtil.randomString();
      // A visible comment row for DBA_OBJECTS is taken as the sign that the DBA dictionary views
      // can be read; every later query picks dba_* or all_* views from this flag.
      int dbaCount = DbUtil.queryForInt(conn, """
          SELECT COUNT(*)
          FROM ALL_TAB_COMMENTS
          WHERE TABLE_NAME = 'DBA_OBJECTS'
          """);
      // The flag is stored before the session so any caller that can see the session id also finds
      // its flag; lookups elsewhere still default to false when the id is absent.
      dbaRoleMap.put(sessionId, dbaCount > 0);
      sessionMap.put(sessionId, createSession(sessionId, conn, dbCfg));
      return ResultGenerator.genOkResult(sessionId);
    } catch (SQLException e) {
      log.error("Failed to connect to database", e);
      return ResultGenerator.genFailedResult(e.getMessage());
    }
  }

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
      // The schema name is quoted as an identifier, so it is matched case-sensitively and cannot
      // inject SQL; a lower-case name will not match an upper-case schema.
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

  @Override
  protected Connection getConnection(String sessionId) {
    // 1. 获取会话
    Session session = sessionMap.get(sessionId);
    // Removing an id that maps to nothing has no effect; the caller gets null and reports an
    // invalid session.
    if (session == null) {
      sessionMap.remove(sessionId);
      return null;
    }
    // 2. 获取会话的数据库连接
    Connection conn = session.getConnection();
    try {
      // A live connection is reused; only a null or closed one, or one whose state check throws,
      // leads to a reconnect with the stored configuration.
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
    if (dbCfg.getDbOpt() != null) {
      dbCfg.getDbOpt().values().forEach(opt ->
          opt.forEach((key, value) -> {
            // Unlike connect, blank strings are passed through here, only nulls are skipped, and a
            // null option map is tolerated.
            if (value != null) {
              properties.setProperty(key, value.toString());
            } else {
              return;
            }
          }));
    }
    try {
      conn = connectWithSidFallback(dbCfg, properties);
      if (conn == null) {
        return null;
      }
      conn.setAutoCommit(false);
      // (3) 将连接放入会话
      session.setConnection(conn);
      return conn;
    } catch (SQLException e) {
      log.error("Failed to connect to database", e);
      return null;
    }
  }

  private Connection connectWithSidFallback(DbCfg dbCfg, Properties properties)
      throws SQLException {
    String sid = Objects.requireNonNullElse(dbCfg.getDbSid(), "");
    String primaryUrl = buildOracleJdbcUrl(dbCfg, sid);

    try {
      return DriverManager.getConnection(primaryUrl, properties);
    } catch (SQLException primaryEx) {
      // A leading slash selects the service-name URL form (host:port/svc) and no slash the SID
      // form (host:port:sid); on failure the other form is tried once. An empty sid gives "/" as
      // the alternate, which is retried; only an alternate equal to the original or blank
      // rethrows.
      String alternateSid = sid.startsWith("/") ? sid.substring(1) : "/" + sid;
      if (alternateSid.isBlank() || alternateSid.equals(sid)) {
        throw primaryEx;
      }

      log.warn("Oracle connection failed with SID form '{}', retrying with '{}'", sid,
          alternateSid);
      String retryUrl = buildOracleJdbcUrl(dbCfg, alternateSid);
      try {
        Connection retryConn = DriverManager.getConnection(retryUrl, properties);
        // The working form is written back into dbCfg so later reconnects from getConnection use
        // it first and skip the failing attempt.
        dbCfg.setDbSid(alternateSid);
        return retryConn;
      } catch (SQLException retryEx) {
        // The retry failure is thrown with the first failure attached, so both URL forms' errors
        // reach the log.
        retryEx.addSuppressed(primaryEx);
        throw retryEx;
      }
    }
  }

  static String buildOracleJdbcUrl(DbCfg dbCfg, String sid) {
    String base = "jdbc:oracle:thin:@" + dbCfg.getDbHost() + ":" + dbCfg.getDbPort();
    // Example: host "db", port 1521, sid "ORCL" gives jdbc:oracle:thin:@db:1521:ORCL; sid "/ORCL"
    // gives jdbc:oracle:thin:@db:1521/ORCL.
    return sid.startsWith("/") ? base + sid : base + ":" + sid;
  }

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
    // Sorting by name throws if any row left the schema name null after a read failure.
    schemaList.sort(Comparator.comparing(DBSchema::getSchemaName));
    return ResultGenerator.genOkResult(schemaList);
  }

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

      boolean dbaRole = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
      // Only constraints of real tables are listed, which excludes constraints on views and
      // similar objects that share the owner.
      ckWhere = """
          where t.owner = ? and exists (
                  select 1 from %s where owner = t.owner and table_name = t.table_name
              )""".formatted(dbaRole ? "dba_tables" : "all_tables");
      ckParams.add(owner);
    } else {
      objWhere = """
          where t.object_type != 'DATABASE LINK' """;
      dbLinkWhere = """
          where 1 = 1""";
      ckWhere = """
          where 1 = 1""";
    }
    String tableSpaceWhere = """
        where 1 = 1""";
    String dbMsJobWhere = """
        where 1 = 1""";

    // typeList参数的where条件
    String typeWhere;
    // With an explicit type list each branch repeats the same list of placeholders and tests its
    // own constant type against it, so a branch yields rows only when its type was asked for.
    // Example: ["TABLE","DBMS JOB"] gives four objects binds then two per other branch.
    if (!typeList.isEmpty()) {
      String formattedTypes = typeList.stream()
          .map(t -> "?")
          .collect(Collectors.joining(", ", "(", ")"));
      // The placeholder list is built from the type list size, so every branch gets exactly
      // typeList.size() bind values.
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
      // With no type list only the adapter's root types are listed from the object views, and the
      // other four branches are not filtered by type at all.
      String rootTypeIn = Arrays.stream(getSessionAdapter(sessionId).getRootTypes())
          .map(Enum::name)
          .map(t -> "'" + t + "'")
          .collect(Collectors.joining(", "));
      typeWhere = objWhere + " and t.object_type in (%s)".formatted(rootTypeIn);
    }
    params.addAll(objParams);
    params.addAll(dbLinkParams);
    params.addAll(tableSpaceParams);
    params.addAll(dbMsJobParams);
    params.addAll(ckParams);
    boolean dbaRole = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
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
        stmt.setString(i + 1, params.get(i));
      }
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          DbObject object = new DbObject();
          try {
            String objectTypeStr = rs.getString("object_type");
            // A type string that does not match an ObjectType constant throws
            // IllegalArgumentException, which is not caught here and fails the whole call.
            ObjectType objectType = ObjectType.valueOf(objectTypeStr.replace(" ", "_"));
            String comment = rs.getString("comments");
            if (objectType == ObjectType.CONSTRAINT) {
              // Constraint rows get a Constraint instance whose table name is taken from the
              // comments column, where the query placed it.
              object = new DbTable.Constraint();
              ((DbTable.Constraint) object).setName(rs.getString("object_name"));
              ((DbTable.Constraint) object).setTableName(comment);
            }
            object.setSchemaName(rs.getString("owner"));
            object.setObjectName(rs.getString("object_name"));
            object.setObjectId(rs.getInt("object_id"));
            object.setComment(comment);
            if (objectType == ObjectType.DATABASE_LINK) {
              // For database links the comments column holds the link's host string, which is
              // replaced by the parsed database identifier.
              object.setComment(TnsParser.parseConfig(comment).getDbIdentifier());
            }
            object.setStatus("Y".equals(rs.getString("status")));
            object.setObjectType(objectType);
            object.setObject(true);
          } catch (SQLException e) {
            log.error("Failed to get dbObject list", e);
          }
          objectList.add(object);
        }
      }
    } catch (SQLException e) {
      log.error("Failed to execute query for object list", e);
    }
    return ResultGenerator.genOkResult(objectList);
  }

  @Override
  public Result<List<DbObject>> getExportableObjects(String sessionId, String owner) {
    // 获取数据库连接
    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
    }

    // 获取sql
    boolean dbaRole = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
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
        dbObjectData.put("object_type", ObjectType.valueOf(objectTypeStr.replace(" ", "_")));
        dbObjectData.put("owner", rs.getString("owner"));
        dbObjectData.put("object_name", rs.getString("object_name"));
        dbObjectData.put("object_id", rs.getInt("object_id"));
        dbObjectData.put("status", "Y".equals(rs.getString("status")));
        dbObjectData.put("comments", rs.getString("comments"));
        dbObjectData.put("ref_owner", rs.getString("ref_owner"));
        dbObjectData.put("ref_name", rs.getString("ref_name"));
        String refTypeStr = rs.getString("ref_type");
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
      DbObject object = entry.getKey();
      List<DbObject> dependencies = entry.getValue().stream().filter(Objects::nonNull)
          .collect(Collectors.toList());
      // Dependencies are added to the key object itself, so the returned objects carry them
      // directly.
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
    // Foreign keys are read separately because table-to-table references do not appear in the
    // dependency views.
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
      String tableOwner = (String) fk.get("owner");
      String tableName = (String) fk.get("table_name");
      String foreignOwner = (String) fk.get("foreign_owner");
      String foreignTableName = (String) fk.get("foreign_table_name");

      // Each foreign key scans the whole list, so cost grows with foreign keys times objects; a
      // table with several keys gets one dependency per key, including duplicates for the same
      // target.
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


  @Override
  public Result<List<DbTable>> getTables(String sessionId, String owner) {
    // 获取数据库连接
    Connection conn = getConnection(sessionId);
    if (conn == null) {
      return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
    }

    // 获取sql
    boolean dbaRole = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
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
        // getLong returns 0 for a null NUM_ROWS, so tables never analyzed show zero rows.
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
   * Binds every parameter as a string in order; on any SQL failure it logs and returns the rows
   * read so far, possibly none.
   */
  private <T> List<T> queryWithParams(Connection conn, String sql, List<String> params,
      Function<ResultSet, T> mapper) {
    List<T> list = new ArrayList<>();
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      for (int i = 0; i < params.size(); i++) {
        stmt.setString(i + 1, params.get(i));
      }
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

}
