package com.evdero.web.controller;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.utils.DbUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OracleWorker extends AbstractWorker {

    /**
     * This holds a per-session flag. A session with no entry is treated as non-DBA, so the all_*
     * views are used.
     */
    private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();

    @Override
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption objectOption) {
        String schemaName = dbObject.getSchemaName();
        String objectName = dbObject.getObjectName();
        // The regularized names are used only in the emitted DDL. The dictionary queries below use
        // the raw schemaName and objectName, because those must match the stored owner and name
        // values exactly.
        String schema = getSessionAdapter(sessionId).regularize(schemaName, true);
        String name = getSessionAdapter(sessionId).regularize(objectName, true);
        // With withSchema set, the identifier becomes schema.name, for example SCOTT.EMP.
        // Otherwise the bare name is used, so the DDL resolves against whatever schema runs it.
        String objectIdentifier = objectOption.isWithSchema() ? schema + "." + name : name;
        // quotes doubled so the names are safe inside SQL string literals
        String schemaLiteral = schemaName == null ? null : schemaName.replace("'", "''");
        String objectLiteral = objectName == null ? null : objectName.replace("'", "''");
        Connection connection;
        // Without a live connection for the session, nothing is queried.
        if ((connection = getConnection(sessionId)) == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // the dba_* dictionary views are used when the session has the DBA role
        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        String ddl = switch (dbObject.getObjectType()) {
            case TABLE -> getTableDDL(sessionId, connection, schemaName, objectName, objectOption);
            case VIEW -> {
                int version;
                String sql;
                // The text_vc column is selected only above major version 11. On 11 and below,
                // only the LONG text column is read.
                if ((version = getOracleMajorVersion(connection)) <= 11) {
                    sql = "select text from %s where owner = '%s' and view_name = '%s'".formatted(isDBA ? "dba_views" : "all_views", schemaLiteral, objectLiteral);
                } else {
                    sql = "select text, text_vc from %s where owner = '%s' and view_name = '%s'".formatted(isDBA ? "dba_views" : "all_views", schemaLiteral, objectLiteral);
                }
                yield Optional.ofNullable(DbUtil.queryForObject(connection, sql, rs -> {
                    try {
                        // Non-blank text_vc is preferred. When it is blank, the LONG text column
                        // is read as the fallback.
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
            // Materialized views in compile state ERROR match no row. That makes the result null,
            // and it is reported as a failure below.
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
                // Each source row keeps its own line break, so the rows are joined with no
                // separator. The stored text starts at the keyword, for example "FUNCTION f ...",
                // which is why "create or replace " is prepended. The trailing "/" ends the PL/SQL
                // block for script runners. With no rows, the result is null.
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
            // user_jobs lists only the connected user's jobs, whatever isDBA says. The object name
            // is compared against the job number.
            case DBMS_JOB -> Optional.ofNullable(DbUtil.queryForMap(connection, "select job, what, next_date, interval from user_jobs where job = '%s'".formatted(objectLiteral)))
                    .map(r -> {
                        Integer jobId = ((Number) r.get("JOB")).intValue();
                        String what = r.get("WHAT").toString();
                        // This pattern matches the to_date mask in the generated block, so the
                        // next date round-trips. For example, 2 Mar 2024 14:05 becomes '2024-03-02
                        // 14:05:00'.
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
                                """.formatted(jobId, what, nextDate, interval);
                    })
                    .orElse(null);
            case SEQUENCE -> Optional.ofNullable(DbUtil.queryForMap(connection, """
                    select
                        min_value, max_value, increment_by, cache_size, cycle_flag, order_flag
                    from %s where sequence_owner = '%s' and sequence_name = '%s'
                    """.formatted(isDBA ? "dba_sequences" : "all_sequences", schemaLiteral, objectLiteral))
            ).map(r -> {
                long minValue = ((Number) r.get("MIN_VALUE")).longValue();
                long maxValue = ((Number) r.get("MAX_VALUE")).longValue();
                long incrementBy = ((Number) r.get("INCREMENT_BY")).longValue();
                String d = """
                    create sequence %s
                        minvalue %d
                        maxvalue %d
                        increment by %d""".formatted(objectIdentifier, minValue, maxValue, incrementBy);
                int cacheSize;
                // A cache size of 0 is emitted as nocache. Any other value, for example 20, gives
                // "cache 20".
                if ((cacheSize = ((Number) r.get("CACHE_SIZE")).intValue()) == 0) {
                    d += "\n    nocache";
                } else {
                    d += "\n    cache " + cacheSize;
                }
                String cycleFlag;
                // The cycle and order clauses are added only when their flags are "Y". Otherwise
                // nothing is written, leaving the database defaults.
                if (!(cycleFlag = r.get("CYCLE_FLAG").equals("Y") ? "cycle" : "").isBlank()) {
                    d += "\n    " + cycleFlag;
                }
                String orderFlag;
                if (!(orderFlag = r.get("ORDER_FLAG").equals("Y") ? "order" : "").isBlank()) {
                    d += "\n    " + orderFlag;
                }
                // The statement terminator goes on its own line after the last clause.
                return d + "\n;";
            }).orElse(null);
            case SYNONYM -> Optional.ofNullable(DbUtil.queryForMap(connection, """
                    select table_owner, table_name from %s where owner = '%s' and synonym_name = '%s'
                    """.formatted(isDBA ? "dba_synonyms" : "all_synonyms", schemaLiteral, objectLiteral)))
                    .map(r -> {
                        // The target owner and name are regularized the same way as the synonym's
                        // own identifier.
                        String tableOwner = getSessionAdapter(sessionId).regularize(r.get("TABLE_OWNER").toString(), true);
                        String tableName = getSessionAdapter(sessionId).regularize(r.get("TABLE_NAME").toString(), true);
                        return "create or replace synonym %s for %s.%s;".formatted(objectIdentifier, tableOwner, tableName);
                    }).orElse(null);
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
                // Without a package specification, there is nothing to emit, even if a body
                // exists.
                if (pkgddlList.isEmpty()) {
                    yield null;
                }
                // The specification ends with "\n/\n" so the body's create statement can follow
                // directly.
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
                // A package with no body yields only the specification.
                yield pkgBodyDdlList.isEmpty() ? rs  : rs + "create or replace " + String.join("", pkgBodyDdlList) + "\n/";
            }
            case DATABASE_LINK -> Optional.ofNullable(DbUtil.queryForMap(connection, """
                    select
                        owner, db_link, username, host
                    from %s
                    where (owner = 'PUBLIC' or owner = '%s') and db_link = '%s'
                    """.formatted(isDBA ? "dba_db_links" : "all_db_links", schemaLiteral, objectLiteral))).map(
                            r -> {
                                String owner = r.get("OWNER").toString();
                                String dbLink = r.get("DB_LINK").toString();
                                // USERNAME can be null for links without fixed credentials. Null
                                // becomes "", which drops the connect-to clause.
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
            // Directories are always read from dba_directories, regardless of isDBA.
            case DIRECTORY -> Optional.ofNullable(DbUtil.queryForMap(connection, """
                    select
                        directory_name, directory_path
                    from dba_directories where directory_name = '%s'
                    """.formatted(objectLiteral))).map(r -> {
                        String directoryName = r.get("DIRECTORY_NAME").toString();
                        String directoryPath = r.get("DIRECTORY_PATH").toString();
                        return "create directory %s as '%s';".formatted(directoryName, directoryPath);
                    }).orElse(null);
            // Types are read through bind parameters in getTypeDDL.
            case TYPE -> getTypeDDL(connection, schemaName, objectName, isDBA);
            default -> null;
        };
        // A null here covers every case that produced no DDL: unhandled types, objects not found,
        // and failed reads. All of them return the same failure message.
        if (ddl == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("UnsupportedObjectType").formatted(objectName));
        }
        return ResultGenerator.genOkResult(ddl);
    }

    /**
     * Builds the DDL for a type, followed by its body when one exists. Source rows are joined
     * unchanged, and each unit is terminated by "/". Returns null when either query fails or when
     * the type has no source rows.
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
        // Without a type specification, the body is not looked up.
        if (lines.isEmpty()) return null;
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
        // Types without a body return only the specification.
        if (!bodyLines.isEmpty()) {
            create += "create or replace " + String.join("", bodyLines) + "\n/\n";
        }
        return create;
    }
}
