/*
 * Generates the PostgreSQL-specific SQL text and type mappings that the shared adapter base asks
 * for: catalog info queries, JDBC type and index or constraint code conversions, browse and edit
 * selects, drop and enable or disable statements, parameterized insert, update and delete for grid
 * edits, create templates, full table DDL, and an alter script computed from two table snapshots.
 * The only mutable state is the search path string. It is set by initDefaultSchema or
 * changeDefaultSchema and read by getQuerySql, getEditSql and getDefaultSchema, so one of the
 * setters must run before those readers. Row edit builders return SqlWrapper objects whose
 * parameter list follows placeholder order, while DDL and diff output is plain concatenated text.
 * Script parsing goes to the PostgreSQL AST parser and falls back to comment-based blocks when
 * that parser fails.
 */
package com.evdero.web.dialects;

import com.evdero.antlr4.TopLevelLimitException;
import com.evdero.antlr4.dto.Block;
import com.evdero.antlr4.pgsql.PostgreSQLAstParserUtil;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbInfoQuery;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.StringUtils;
import com.evdero.web.base.AbstractAdapter;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Each instance keeps its own search path, so two connections that share one instance also share
 * one default schema.
 */
@Slf4j
public class PgAdapter extends AbstractAdapter {
    /**
     * Comma-joined schema list, such as app,public; its first entry is the default schema, and it
     * stays null until initDefaultSchema or changeDefaultSchema assigns it.
     */
    private String searchPath;

    @Override
    public ObjectType[] getRootTypes() {
        // Delegates to the static list so callers without an instance get the same array.
        return getRootObjectTypes();
    }

    /**
     * Returns a new array on each call, so a caller may modify its copy without affecting later
     * calls.
     */
    public static ObjectType[] getRootObjectTypes() {
        return new ObjectType[]{ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE, ObjectType.TRIGGER, ObjectType.INDEX, ObjectType.SEQUENCE, ObjectType.CONSTRAINT, ObjectType.MATERIALIZED_VIEW, ObjectType.TABLESPACE, ObjectType.EXTENSION, ObjectType.TYPE};
    }

    @Override
    public void changeDefaultSchema(String schema) {
        // Stores the argument verbatim as the whole search path; a comma-separated value becomes
        // several entries, and getDefaultSchema then reads only the first one.
        this.searchPath = schema;
    }

    @Override
    public String getChangeSchemaSQL(String schema) {
        // The schema text is concatenated without quoting, so a list such as app,public is passed
        // straight to the server as a multi-schema path.
        return "SET search_path TO " + schema;
    }

    @Override
    public List<DbInfoQuery> getInfoQueries() {
        // Each query yields info_key and info_value rows, and the configuration query also yields
        // a description; inet_server_addr and inet_server_port return null over a Unix-domain
        // socket, which is why the COALESCE calls turn them into empty text.
        return List.of(infoQuery("Server", """
                SELECT 'Host' AS info_key, COALESCE(inet_server_addr()::text, '') AS info_value
                UNION ALL
                SELECT 'Port', COALESCE(inet_server_port()::text, '')
                UNION ALL
                SELECT 'Current Database', current_database()
                UNION ALL
                SELECT 'Current Schema', current_schema()
                UNION ALL
                SELECT 'Current User', current_user
                UNION ALL
                SELECT 'Server Start Time', pg_postmaster_start_time()::text
                """),
                infoQuery("Versions", """
                        SELECT 'Server Version' AS info_key, current_setting('server_version') AS info_value
                        UNION ALL
                        SELECT 'Server Version Num', current_setting('server_version_num')
                        UNION ALL
                        SELECT 'Version String', version()
                        """),
                infoQuery("Configuration", """
                        SELECT name AS info_key,
                               setting AS info_value,
                               CASE
                                   WHEN extra_desc IS NULL OR extra_desc = '' THEN COALESCE(short_desc, '')
                                   WHEN short_desc IS NULL OR short_desc = '' THEN extra_desc
                                   ELSE short_desc || ' ' || extra_desc
                               END AS info_description
                        FROM pg_settings
                        ORDER BY name
                        """)
        );
    }

    @Override
    public String getDateExpression(String value, String format) {
        // The value is placed inside single quotes without escaping, and the Java pattern is
        // converted with precision 0, so no fractional-seconds field is added.
        return "to_timestamp('" + value + "', '" + convertDateFormater(format, 0) + "')";
    }

    @Override
    public String getTsExpression(String value, String format, int precision) {
        // Any precision above zero adds the same .US suffix, so precision 3 and precision 6
        // produce identical format strings.
        return "to_timestamp('" + value + "', '" + convertDateFormater(format, precision) + "')";
    }

    @Override
    public String[] getTypeNames() {
        // Of these names, interval and uuid are not among the named cases in getSqlType, so they
        // map to Types.OTHER.
        return new String[]{"char", "varchar", "text", "bytea", "smallint", "integer", "bigint", "decimal", "numeric", "real", "double precision", "date", "time", "timestamp", "timestamptz", "interval", "boolean", "uuid", "json", "jsonb"};
    }

    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        // Insertion order is kept for display, and the one-letter codes match those produced by
        // fromConstraintTypeConstant and read by getConstraintAddStatement.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("CHECK", "c");
        map.put("PRIMARY KEY", "p");
        map.put("UNIQUE", "u");
        map.put("FOREIGN KEY", "f");
        map.put("EXCLUDE", "x");
        return map;
    }

    @Override
    public String[] getIndexTypes() {
        return new String[]{"btree", "hash", "brin", "gin", "heap", "spgist", "gist"};
    }

    @Override
    public int toIndexTypeConstant(String indexType) {
        // Null or blank input yields 0, the same code an unrecognized name gets.
        if (indexType == null || indexType.isBlank())
            return 0;
        // Normalizes case and whitespace before matching, so " Gist " becomes GIST and yields 9,
        // which fromIndexTypeConstant turns back into gist.
        String type = indexType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        return switch (type) {
            case "BTREE" -> 3;
            case "HASH" -> 4;
            case "BRIN" -> 11;
            case "GIN" -> 8;
            case "HEAP" -> 12;
            case "SPGIST" -> 10;
            case "GIST" -> 9;
            default -> 0;
        };
    }

    @Override
    public String fromIndexTypeConstant(int type) {
        // Inverse of toIndexTypeConstant; any code with no case here, including 0, yields unknown.
        return switch (type) {
            case 3 -> "btree";
            case 4 -> "hash";
            case 8 -> "gin";
            case 9 -> "gist";
            case 10 -> "spgist";
            case 11 -> "brin";
            case 12 -> "heap";
            default -> "unknown";
        };
    }

    @Override
    public int toConstraintTypeConstant(String constraintType) {
        // Null or blank input yields 0, the same as an unrecognized type.
        if (constraintType == null || constraintType.isBlank())
            return 0;
        String type = constraintType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        // Accepts full keywords and single-letter codes alike; both R and F map to 4, and no input
        // maps to 5 here.
        return switch (type) {
            case "CHECK", "C" -> 1;
            case "PRIMARY KEY", "P" -> 2;
            case "UNIQUE", "U" -> 3;
            case "FOREIGN KEY", "R", "F" -> 4;
            case "EXCLUDE", "X" -> 6;
            default -> 0;
        };
    }

    @Override
    public String fromConstraintTypeConstant(int constraintType) {
        // Lower-case codes match the keys used by getTableConstraintMap, so a
        // name-to-code-to-letter round trip gives, for example, PRIMARY KEY to 2 to p.
        return switch (constraintType) {
            case 1 -> "c";
            case 2 -> "p";
            case 3 -> "u";
            case 4 -> "f";
            case 6 -> "x";
            default -> "unknown";
        };
    }

    @Override
    public String convertDateFormater(String datePattern, int timePattern) {
        // Rewrites Java date tokens into to_timestamp tokens in this order: yyyy-MM-dd HH:mm:ss
        // becomes YYYY-MM-DD HH24:MI:SS, and with timePattern 3 it becomes YYYY-MM-DD
        // HH24:MI:SS.US; MM is left unchanged because it means month in both syntaxes.
        String result = datePattern;
        result = result.replace("yyyy", "YYYY");
        result = result.replace("dd", "DD");
        // HH is replaced before mm, and the HH24 it inserts contains no lower-case mm, so the
        // later replacement cannot alter it.
        result = result.replace("HH", "HH24");
        result = result.replace("mm", "MI");
        result = result.replace("ss", "SS");
        if (timePattern > 0) {
            result += ".US";
        }
        return result;
    }

    @Override
    public int getSqlType(String typeName) {
        // Array types (e.g. text[])
        if (typeName.endsWith("[]")) {
            // The array check runs before the modifier strip, so int4[] gives ARRAY rather than
            // INTEGER; the suffix test is case-sensitive.
            return Types.ARRAY;
        }
        // The greedy pattern removes everything from the first opening parenthesis to the last
        // closing one, so varchar(255) becomes varchar and numeric(10,2) becomes numeric before
        // the case-insensitive switch.
        return switch (typeName.replaceAll("\\(.+\\)", "").toLowerCase(Locale.ROOT)) {
            case "char" -> Types.CHAR;
            case "varchar", "text", "enum", "json", "jsonb" -> Types.VARCHAR;
            case "bytea" -> Types.BINARY;
            case "smallint", "int2", "smallserial" -> Types.SMALLINT;
            case "integer", "int4", "serial" -> Types.INTEGER;
            case "bigint", "int8", "bigserial" -> Types.BIGINT;
            case "decimal", "numeric" -> Types.NUMERIC;
            case "money" -> Types.DECIMAL;
            case "real" -> Types.REAL;
            case "double precision" -> Types.DOUBLE;
            case "date" -> Types.DATE;
            case "time" -> Types.TIME;
            case "timestamp", "timestamptz" -> Types.TIMESTAMP;
            case "boolean" -> Types.BOOLEAN;
            case "xml" -> Types.SQLXML;
            default -> Types.OTHER;
        };
    }

    @Override
    public String getNativeType(int type) {
        // Maps a JDBC code to a PostgreSQL type name, collapsing several codes into one name; for
        // example TINYINT becomes smallint because the list has no one-byte integer, and any array
        // becomes text[] whatever its element type. Unknown codes become text.
        return switch (type) {
            case Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.CLOB, Types.NCLOB -> {yield "text";}
            case Types.NCHAR -> {yield "char";}
            case Types.NVARCHAR -> {yield "varchar";}
            case Types.BIT, Types.BOOLEAN -> {yield "boolean";}
            case Types.TINYINT, Types.SMALLINT -> {yield "smallint";}
            case Types.BIGINT -> {yield "bigint";}
            case Types.LONGVARBINARY, Types.VARBINARY, Types.BINARY -> {yield "bytea";}
            case Types.CHAR -> {yield "char";}
            case Types.NUMERIC -> {yield "numeric";}
            case Types.DECIMAL -> {yield "decimal";}
            case Types.INTEGER -> {yield "integer";}
            case Types.FLOAT, Types.DOUBLE -> {yield "double precision";}
            case Types.REAL -> {yield "real";}
            case Types.VARCHAR -> {yield "varchar";}
            case Types.DATE -> {yield "date";}
            case Types.TIME -> {yield "time";}
            case Types.TIMESTAMP -> {yield "timestamp";}
            case Types.ARRAY -> {yield "text[]";}
            case Types.BLOB -> {yield "bytea";}
            case Types.SQLXML -> {yield "xml";}
            case Types.TIMESTAMP_WITH_TIMEZONE -> {yield "timestamptz";}
            default -> {yield "text";}
        };
    }

    @Override
    public List<ObjectType> exportableType() {
        // Five object kinds are listed here, fewer than the root types; sequences, indexes and
        // constraints are not among them.
        return List.of(ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE, ObjectType.TRIGGER);
    }

    @Override
    public String getQuerySql(DbObject object, String path) {
        // Identifiers flagged by hasComplicateCase are wrapped in double quotes; other names pass
        // through unchanged rather than being lower-cased as regularize would do.
        String name = object.getObjectName();
        if (StringUtils.hasComplicateCase(name, true)) {
            name = "\"" + object.getObjectName() + "\"";
        }
        String schema = object.getSchemaName();
        if (StringUtils.hasComplicateCase(schema, true)) {
            schema = "\"" + object.getSchemaName() + "\"";
        }
        // Tests the raw schema name as a substring of the joined path string, so with a path
        // app,public the schema public yields an unqualified select; searchPath must already be
        // set.
        if (searchPath.contains(object.getSchemaName())) {
            return "select t.* from " + name + " t";
        }
        return "select t.* from " + schema + "." + name + " t";
    }

    @Override
    public String getEditSql(DbObject object, String path) {
        // Unlike getQuerySql, this builder goes through regularize, so plain names are also
        // lower-cased.
        String schema = regularize(object.getSchemaName(), true);
        String name = regularize(object.getObjectName(), true);
        // The search path is tested against the path argument, not against the schema name; on a
        // match the table name is left unqualified.
        if (searchPath.contains(path)) {
            // ctid is added so each row in the grid carries its physical row id alongside the data
            // columns.
            return "select t.*, t.ctid from " + name + " t";
        }
        return "select t.*, t.ctid from " + schema + "." + name + " t";
    }

    @Override
    public String initDefaultSchema(List<DBSchema> schemas, DbCfg cfg) {
        // With no explicit path, this starts from the server's usual default of the login user's
        // schema followed by public.
        if (searchPath == null) {
            this.searchPath = "\"$user\",public";
        }
        // Trims each entry and replaces "$user" with the configured login name when a schema with
        // that name exists, compared case-insensitively; otherwise that entry is dropped. With
        // user app and schemas APP and public, the result is app,public; without that schema, it
        // is only public.
        this.searchPath = Arrays.stream(searchPath.split(",")).map(String::trim)
                .map(schema -> {
                    if (schema.equals("\"$user\"")) {
                        Optional<DBSchema> match = schemas.stream().filter(e -> e.getSchemaName().equalsIgnoreCase(cfg.getDbUser())).findFirst();
                        if (match.isPresent()) {
                            return cfg.getDbUser();
                        }
                        return null;
                    }
                    return schema;
                }).filter(Objects::nonNull).collect(Collectors.joining(","));
        // Goes through the overridable setter instead of only assigning the field, so a subclass
        // hook also sees the resolved path.
        changeDefaultSchema(searchPath);
        // The first remaining entry becomes the default schema the caller shows.
        return searchPath.split(",")[0];
    }

    @Override
    public String getDefaultSchema() {
        // Requires searchPath to have been set; a null path throws here.
        return searchPath.split(",")[0];
    }

    @Override
    public String regularize(String name, boolean force) {
        // A name that starts or ends with a double quote counts as already quoted and is returned
        // untouched.
        if (name.startsWith("\"") || name.endsWith("\"")) {
            return name;
        } else {
            // Names for which hasComplicateCase reports true are quoted so their case survives;
            // all other names are lower-cased, matching how the server folds unquoted identifiers.
            if (StringUtils.hasComplicateCase(name, force))
                return "\"" + name + "\"";
            return name.toLowerCase(Locale.ROOT);
        }
    }

    @Override
    public SqlWrapper getDropIndexSql(DbObject object) {
        String schema = regularize(object.getSchemaName(), true);
        String name = regularize(object.getObjectName(), true);
        // Each drop builder below quotes schema and name through regularize and wraps one
        // statement in an explicit begin and commit pair, so the script stands as its own
        // transaction.
        return new SqlWrapper("""
                begin;
                drop index %s.%s;
                commit;
                """.formatted(schema, name));
    }

    @Override
    public SqlWrapper getEnableTriggerSql(DbObject object) {
        // The cast requires a DbTrigger; any other DbObject throws ClassCastException before any
        // SQL is built.
        DbTrigger trigger = (DbTrigger) object;
        String schema = regularize(trigger.getSchemaName(), true);
        String table = regularize(trigger.getTableName(), true);
        String name = regularize(trigger.getObjectName(), true);
        // Triggers are switched through their table, so the table name, not only the trigger name,
        // must be known.
        return new SqlWrapper("""
                begin;
                alter table %s.%s enable trigger %s;
                commit;
                """.formatted(schema, table, name));
    }

    @Override
    public SqlWrapper getDisableTriggerSql(DbObject object) {
        DbTrigger trigger = (DbTrigger) object;
        String schema = regularize(trigger.getSchemaName(), true);
        String table = regularize(trigger.getTableName(), true);
        String name = regularize(trigger.getObjectName(), true);
        // In PostgreSQL END is a synonym for COMMIT, so this wrapper ends its transaction the same
        // way as the others.
        return new SqlWrapper("""
                begin;
                alter table %s.%s disable trigger %s;
                end;
                """.formatted(schema, table, name));
    }

    @Override
    public SqlWrapper getDropTriggerSql(DbObject object) {
        DbTrigger trigger = (DbTrigger) object;
        String schema = regularize(trigger.getSchemaName(), true);
        String table = regularize(trigger.getTableName(), true);
        String name = regularize(trigger.getObjectName(), true);
        // PostgreSQL names a trigger per table, so the table is qualified with the schema and the
        // trigger name is given bare.
        return new SqlWrapper("""
                begin;
                drop trigger %s on %s.%s;
                commit;
                """.formatted(name, schema, table));
    }

    @Override
    public SqlWrapper getDropTableSql(DbObject object) {
        String schema = regularize(object.getSchemaName(), true);
        String name = regularize(object.getObjectName(), true);
        return new SqlWrapper("""
                begin;
                drop table %s.%s;
                commit;
                """.formatted(schema, name));
    }

    @Override
    public SqlWrapper getDropViewSql(DbObject object) {
        String schema = regularize(object.getSchemaName(), true);
        String name = regularize(object.getObjectName(), true);
        return new SqlWrapper("""
                begin;
                drop view %s.%s;
                commit;
                """.formatted(schema, name));
    }

    @Override
    public SqlWrapper getDropMaterializedViewSql(DbObject object) {
        String schema = regularize(object.getSchemaName(), true);
        String name = regularize(object.getObjectName(), true);
        return new SqlWrapper("""
                begin;
                drop materialized view %s.%s;
                commit;
                """.formatted(schema, name));
    }

    @Override
    public SqlWrapper getDropSequenceSql(DbObject object) {
        String schema = regularize(object.getSchemaName(), true);
        String name = regularize(object.getObjectName(), true);
        return new SqlWrapper("""
                begin;
                drop sequence %s.%s;
                commit;
                """.formatted(schema, name));
    }

    @Override
    public SqlWrapper getDropFunctionSql(DbObject object) {
        String schema = regularize(object.getSchemaName(), true);
        String name = regularize(object.getObjectName(), true);
        return new SqlWrapper("""
                begin;
                drop function %s.%s;
                commit;
                """.formatted(schema, name));
    }

    @Override
    public SqlWrapper getDropProcedureSql(DbObject object) {
        String schema = regularize(object.getSchemaName(), true);
        String name = regularize(object.getObjectName(), true);
        return new SqlWrapper("""
                begin;
                drop procedure %s.%s;
                commit;
                """.formatted(schema, name));
    }

    @Override
    public SqlWrapper getDropTypeSql(DbObject object) {
        String schema = regularize(object.getSchemaName(), true);
        String name = regularize(object.getObjectName(), true);
        return new SqlWrapper("""
                begin;
                drop type %s.%s;
                commit;
                """.formatted(schema, name));
    }

    @Override
    public SqlWrapper getInsertSqlWrapper(String schema, String table, DbData.Column refColumn, ArrayList<DbData.Column> columns, Map<String, ColumnValue> valueMap) {
        // The insert and values clauses are built in parallel, so the nth column name lines up
        // with the nth placeholder and the nth parameter.
        StringBuilder insertSql = new StringBuilder("insert into ");
        StringBuilder valuesSql = new StringBuilder(" values (");
        List<Object> params = new ArrayList<>();
        // Schema and table go to getQualifiedTableName as given, whereas update and delete
        // regularize them first.
        insertSql.append(getQualifiedTableName(schema, table)).append(" (");
        for (DbData.Column column : columns) {
            if (column.isAliased()) {
                continue;
            }
            // Only non-aliased columns of the reference table that hold a changed, non-null value
            // are written; unchanged columns are left to their server defaults.
            if (column.getTableName().equalsIgnoreCase(refColumn.getTableName())) {
                ColumnValue stringColumnValue = valueMap.get(column.getColumnKey());
                if (stringColumnValue != null && stringColumnValue.getValue() != null && stringColumnValue.isChanged()) {
                    // A value typed ROWID, such as the ctid added by getEditSql, is never written
                    // back.
                    if (stringColumnValue.getType() == Types.ROWID) {
                        continue;
                    }
                    // Column names here pass through regularize, as in update and delete.
                    insertSql.append(regularize(column.getName(), true)).append(", ");
                    // Each placeholder may carry a bit-string cast from bitCast, for example
                    // ?::bit(8).
                    valuesSql.append("?").append(bitCast(column)).append(", ");
                    params.add(stringColumnValue.getValue());
                }
            }
        }
        // Both trims remove the trailing separator and rely on at least one column having been
        // appended before them.
        insertSql.delete(insertSql.length() - 2, insertSql.length()).append(")");
        valuesSql.delete(valuesSql.length() - 2, valuesSql.length()).append(")");
        // The returning list covers every stored column of the table, changed or not, so the
        // caller receives the full row as the server stored it, including defaults.
        insertSql.append(valuesSql).append(" returning ");
        // This filter checks the column's own type for ROWID, while the loop above checks the
        // value's type.
        columns.stream().filter(column -> !column.isAliased())
                .filter(column -> column.getTableName().equals(refColumn.getTableName()))
                .filter(column -> column.getType() != Types.ROWID)
                .map(DbData.Column::getName)
                .map(e -> regularize(e, true))
                .forEach(e -> insertSql.append(e).append(", "));
        insertSql.delete(insertSql.length() - 2, insertSql.length());
        return new SqlWrapper(insertSql.toString(), params);

    }

    @Override
    public SqlWrapper getUpdateSqlWrapper(String schema, String table, DbData.Column refColumn, ArrayList<DbData.Column> columns, Map<String, ColumnValue> valueMap) {
        // A null or blank schema is passed through unchanged; any other schema and the table name
        // are quoted or lower-cased by regularize.
        StringBuilder sql = new StringBuilder("update ").append(getQualifiedTableName(schema == null || schema.isBlank() ? schema : regularize(schema, true), regularize(table, true))).append(" set ");
        List<Object> params = new ArrayList<>();
        for (DbData.Column column : columns) {
            if (column.isAliased()) {
                continue;
            }
            if (column.getTableName().equalsIgnoreCase(refColumn.getTableName())) {
                ColumnValue stringColumnValue = valueMap.get(column.getColumnKey());
                // Unlike insert, a null value is allowed here so that a cell can be cleared to
                // NULL.
                if (stringColumnValue != null && stringColumnValue.isChanged() && stringColumnValue.getType() != Types.ROWID) {
                    sql.append(regularize(column.getName(), true)).append(" = ?").append(bitCast(column)).append(", ");
                    // setting money type
                    if (column.getTypeName().equals("money") && stringColumnValue.getValue() != null) {
                        // Money values are converted to BigDecimal from their text form, for
                        // example 12.50 gives BigDecimal 12.50; text that is not a plain number
                        // throws NumberFormatException.
                        params.add(new BigDecimal(stringColumnValue.getValue().toString()));
                    } else {
                        params.add(stringColumnValue.getValue());
                    }
                }
            }
        }
        // When no column changed, the key columns are set to themselves, so the statement stays
        // valid and changes nothing.
        if (params.isEmpty()) {
            // For example, with key id and no changes this yields set id = id.
            refColumn.getRefColumnNames().forEach(name -> sql.append(regularize(name, true)).append(" = ").append(regularize(name, true)).append(", "));
        }
        // Drops the trailing ", ".
        sql.delete(sql.length() - 2, sql.length());
        sql.append(" where ");
        // Key columns are picked by exact name match against the reference column's key list; each
        // needs an entry in valueMap, or the lookup below throws.
        StringJoiner conditions = new StringJoiner(" and ");
        for (DbData.Column column : columns) {
            if (refColumn.getRefColumnNames().contains(column.getName())) {
                conditions.add(regularize(column.getName(), true) + " = ?" + bitCast(column));
                // The original value is bound when one exists, so editing a key column still finds
                // the row by its old key. With key id changed from 5 to 6 and name changed, the
                // SQL is update t set id = ?, name = ? where id = ? with parameters 6, the new
                // name, then 5.
                params.add(valueMap.get(column.getColumnKey()).getOriginalValueOrCurrent());
            }
        }
        // The where parameters are added after the set parameters, which keeps the list in the
        // same order as the placeholders.
        sql.append(conditions);
        sql.append(" returning ");
        columns.stream().filter(column -> !column.isAliased())
                .filter(column -> column.getTableName().equals(refColumn.getTableName()))
                .filter(column -> column.getType() != Types.ROWID)
                .map(DbData.Column::getName)
                .map(e -> regularize(e, true))
                .forEach(e -> sql.append(e).append(", "));
        sql.delete(sql.length() - 2, sql.length());
        return new SqlWrapper(sql.toString(), params);
    }

    @Override
    public SqlWrapper getDeleteSqlWrapper(String schema, String table, DbData.Column refColumn, ArrayList<DbData.Column> columns, Map<String, ColumnValue> valueMap) {
        // Schema and table are normalized the same way as in the update builder.
        StringBuilder sql = new StringBuilder("delete from ").append(getQualifiedTableName(schema == null || schema.isBlank() ? schema : regularize(schema, true), regularize(table, true))).append(" where ");
        List<Object> params = new ArrayList<>();
        StringJoiner conditions = new StringJoiner(" and ");
        for (DbData.Column column : columns) {
            // Rows are matched only on key columns, using original values; the condition list
            // needs at least one matching key column to form a complete where clause.
            if (refColumn.getRefColumnNames().contains(column.getName())) {
                conditions.add(regularize(column.getName(), true) + " = ?" + bitCast(column));
                params.add(valueMap.get(column.getColumnKey()).getOriginalValueOrCurrent());
            }
        }
        sql.append(conditions);
        return new SqlWrapper(sql.toString(), params);
    }

    /**
     * Adds an explicit cast only for multi-bit columns: type BIT, length 8 and type name varbit
     * give ::bit varying(8), any other type name gives ::bit(8), and a length of 1 or less gives
     * no cast.
     */
    private String bitCast(DbData.Column column) {
        if (column.getType() == Types.BIT && column.getLength() > 1) {
            if (column.getTypeName() != null && column.getTypeName().toLowerCase(Locale.ROOT).contains("varbit")) {
                return "::bit varying(" + column.getLength() + ")";
            } else {
                return "::bit(" + column.getLength() + ")";
            }
        }
        return "";
    }

    @Override
    public String getCreateTableSql(String schema) {
        // Each %s is filled with the schema here, while each doubled %%s turns into a single %s
        // that is left for a second formatting pass by the caller.
        return """
                 -- Example
                create table %s.%%s (
                    col_1 varchar(255) not null,
                    col_2 date default current_date not null
                ) tablespace %%s;
                alter table %s.%%s add constraint %%s primary key (col_1);
                create index %s.%%s on %s.%%s (col_2);
                comment on table %s.%%s is 'Table Comment';
                comment on column %s.%%s.col_1 is 'Column Comment';
                comment on column %s.%%s.col_2 is 'Column Comment';
                """.formatted(schema, schema, schema, schema, schema, schema, schema);
    }

    @Override
    public String getCreateViewSql(String schema) {
        return """
                -- Example
                create or replace view %s.%%s as select col_1, col_2 from %s.%%s;
                """.formatted(schema, schema);
    }

    @Override
    public String getCreateFunctionSql(String schema) {
        // Only the schema is substituted; the name, parameter and type slots remain %s or %type
        // for a later pass.
        return """
                -- Example
                create or replace function %s.%%s(%%s IN %%type) returns %%type is
                begin
                    return 1;
                end;
                /
                """.formatted(schema);
    }

    @Override
    public String getCreateProcedureSql(String schema) {
        return """
                -- Example
                create or replace procedure %s.%%s(%%s IN %%type, %%s OUT %%type) is
                begin
                    null;
                end;
                /
                """.formatted(schema);
    }

    @Override
    public String getCreateTriggerSql(String schema) {
        // Both the trigger and its table are prefixed with the same schema.
        return """
                -- Example
                create or replace trigger %s.%%s
                after insert on %s.%%s
                for each row
                begin
                   :NEW.last_updated := SYSDATE;
                end;
                /
                ;
                """.formatted(schema, schema);
    }

    @Override
    public String getCreateIndexSql(String schema) {
        return """
                -- Example
                create [unique] index %s.%%s on %s.%%s (col_1);
                """.formatted(schema, schema);
    }

    @Override
    public String getCreateSequenceSql(String schema) {
        // This is template text only; nothing in this class parses or checks its options.
        return """
                -- Example
                create sequence %s.%%s
                start with 1
                increment by 1
                minvalue 1
                maxvalue 999999999
                cache 20
                -- cycle
                ;
                """.formatted(schema);
    }

    @Override
    public String getCreateDbmsJobSql(String schema) {
        return "";
    }

    @Override
    public String getDropMViewSql(String schema) {
        // Produces a materialized view creation template despite the method name; the schema fills
        // both the view and the source table.
        return """
                -- Example
                create materialized view %s.%%s
                using no index
                refresh complete/fast/force on demand/commit
                as
                (
                select col_1, col_2 from %s.%%s
                );
                """.formatted(schema, schema);
    }

    @Override
    public String getCreateSynonymSql(String schema) {
        return "";
    }

    @Override
    public String getCreateDbLinkSql(String schema) {
        return "";
    }

    @Override
    public String getCreateTablespaceSql(String schema) {
        // The single schema argument fills the owner clause, and the tablespace name stays a %s
        // slot.
        return """
                -- Example
                create tablespace %%s
                owner %s
                location '/path/to/tablespace';
                """.formatted(schema);
    }

    @Override
    public String getCreateTypeSql(String schema) {
        // Unlike the other templates, this one has no leading example comment line.
        return """
                create type %s.%%s as (
                    col_1 varchar(255),
                    col_2 date
                );
                """.formatted(schema);
    }

    @Override
    protected String getTableDiffSql(DbTable table, DbTable oldTable) {
        // Builds an alter script by pairing new and old items through objectId, in a fixed order:
        // table rename and comment, columns, dropped columns, constraints, indexes, trigger
        // status, then partitions. Because the rename comes first, every later statement addresses
        // the table by its new name. Identifiers are written raw, not through regularize.
        StringBuilder diffSql = new StringBuilder();
        if (!Objects.equals(table.getName(), oldTable.getName())) {
            diffSql.append("alter table ").append(table.getSchemaName()).append(".").append(oldTable.getName()).append(" rename to ").append(table.getName()).append(";\n");
        }
        if (!Objects.equals(table.getComment(), oldTable.getComment())) {
            // Single quotes in a comment are doubled, so it's becomes it''s inside the literal.
            String escapedComment = table.getComment() == null ? null : table.getComment().replace("'", "''");
            diffSql.append("comment on table ").append(table.getSchemaName()).append(".").append(table.getName()).append(" is '").append(escapedComment).append("';\n");
        }
        for (DbColumn column : table.getColumns()) {
            // Columns without a name or type are logged and left out, and they are not matched
            // against old columns either.
            if (column.getName() == null || column.getName().isBlank() || column.getTypeName() == null || column.getTypeName().isBlank()) {
                log.warn("Column {} is not complete, skipping", column);
                continue;
            }
            // Pairing uses Objects.equals, so an item whose objectId is null pairs with the first
            // old item whose objectId is also null.
            DbColumn oldColumn = oldTable.getColumns().stream().filter(e -> Objects.equals(e.getObjectId(), column.getObjectId()))
                    .findFirst().orElse(null);
            if (oldColumn == null) {
                diffSql.append("alter table ").append(table.getSchemaName()).append(".").append(table.getName()).append(" add column ").append(column.getName()).append(" ").append(column.getTypeName()).append(" ").append(column.isNullable() ? "" : "not null");
                // The guard tests getValue, while the text written comes from getDefaultValue.
                if (column.getValue() != null && !column.getValue().isBlank()) {
                    diffSql.append(" default ").append(column.getDefaultValue());
                }
                diffSql.append(";\n");
                if (column.getComment() != null && !column.getComment().isBlank()) {
                    String escapedComment = column.getComment().replace("'", "''");
                    diffSql.append("comment on column ").append(table.getSchemaName()).append(".").append(table.getName()).append(".").append(column.getName()).append(" is '").append(escapedComment).append("';\n");
                }
            } else {
                if (!Objects.equals(column.getName(), oldColumn.getName())) {
                    diffSql.append("alter table ").append(table.getSchemaName()).append(".").append(table.getName()).append(" rename column ").append(oldColumn.getName()).append(" to ").append(column.getName()).append(";\n");
                }
                if (!Objects.equals(column.getTypeName(), oldColumn.getTypeName())) {
                    diffSql.append("alter table ").append(table.getSchemaName()).append(".").append(table.getName()).append(" alter column ").append(column.getName());
                    // A change to an array type wraps the existing scalar into a one-element
                    // array, so changing tag to text[] writes set data type text[] using
                    // array[tag]; other changes use a plain type clause with no using expression.
                    if (column.getTypeName().endsWith("[]")) {
                        // needing cast
                        diffSql.append(" set data type ").append(column.getTypeName()).append(" using array[").append(column.getName()).append("];\n");
                    } else {
                        diffSql.append(" type ").append(column.getTypeName()).append(";\n");
                    }
                }
                // Default changes are detected on getValue; an empty new default is written as set
                // default null, which removes the default.
                if (!Objects.equals(column.getValue(), oldColumn.getValue())) {
                    diffSql.append("alter table ").append(table.getSchemaName()).append(".").append(table.getName()).append(" alter column ").append(column.getName());
                    if (column.getDefaultValue() != null && !column.getDefaultValue().isBlank()) {
                        diffSql.append(" set default ").append(column.getDefaultValue()).append(";\n");
                    } else {
                        diffSql.append(" set default null;\n");
                    }
                }
                if (!Objects.equals(column.isNullable(), oldColumn.isNullable())) {
                    diffSql.append("alter table ").append(table.getSchemaName()).append(".").append(table.getName()).append(" alter column ").append(column.getName()).append(column.isNullable() ? " drop not null" : " set not null").append(";\n");
                }
                if (!Objects.equals(column.getComment(), oldColumn.getComment())) {
                    String escapedComment = column.getComment() == null ? null : column.getComment().replace("'", "''");
                    diffSql.append("comment on column ").append(table.getSchemaName()).append(".").append(table.getName()).append(".").append(column.getName()).append(" is '").append(escapedComment).append("';\n");
                }
            }
        }
        // Old columns whose objectId no longer appears in the new table are dropped, including old
        // columns that were renamed but lost their id.
        for (DbColumn column : oldTable.getColumns()) {
            boolean exists = table.getColumns().stream().anyMatch(e -> Objects.equals(e.getObjectId(), column.getObjectId()));
            if (!exists) {
                diffSql.append("alter table ").append(table.getSchemaName()).append(".").append(table.getName()).append(" drop column ").append(column.getName()).append(";\n");
            }
        }
        for (DbTable.Constraint constraint : table.getConstraints()) {
            // Constraints with no name or an empty condition are logged and left out.
            if (constraint.getName() == null || constraint.getName().isBlank() || constraint.getCondition() == null || constraint.getCondition().isEmpty()) {
                log.warn("Constraint {} is not complete, skipping", constraint);
                continue;
            }
            DbTable.Constraint oldConstraint = oldTable.getConstraints().stream().filter(e -> Objects.equals(e.getObjectId(), constraint.getObjectId()))
                    .findFirst().orElse(null);
            if (oldConstraint == null) {
                diffSql.append(getConstraintAddStatement(table, constraint));
            } else {
                // A constraint cannot be altered in place, so any change of name, type or
                // condition drops the old one by its old name and adds the new definition.
                if (!Objects.equals(constraint.getName(), oldConstraint.getName()) || !Objects.equals(constraint.getType(), oldConstraint.getType())
                        || !Objects.equals(constraint.getCondition(), oldConstraint.getCondition())) {
                    diffSql.append("alter table ").append(table.getSchemaName()).append(".").append(table.getName()).append(" drop constraint ").append(oldConstraint.getName()).append(";\n");
                    diffSql.append(getConstraintAddStatement(table, constraint));
                }
            }
        }
        for (DbTable.Constraint constraint : oldTable.getConstraints()) {
            boolean exists = table.getConstraints().stream().anyMatch(e -> Objects.equals(e.getObjectId(), constraint.getObjectId()));
            if (!exists) {
                diffSql.append("alter table ").append(table.getSchemaName()).append(".").append(table.getName()).append(" drop constraint ").append(constraint.getName()).append(";\n");
            }
        }
        for (DbTable.Index index : table.getIndices()) {
            if (index.getIndexName() == null || index.getIndexName().isBlank() || index.getType() == null || index.getType().isBlank() || index.getColumnNames() == null || index.getColumnNames().isEmpty()) {
                log.warn("Index {} is not complete, skipping", index);
                continue;
            }
            DbTable.Index oldIndex = oldTable.getIndices().stream().filter(e -> Objects.equals(e.getObjectId(), index.getObjectId()))
                    .findFirst().orElse(null);
            if (oldIndex == null) {
                diffSql.append(getIndexAddStatement(table, index));
            } else {
                if (!Objects.equals(index.getIndexName(), oldIndex.getIndexName()) || !Objects.equals(index.getColumnNames(), oldIndex.getColumnNames())
                        || !Objects.equals(index.getType(), oldIndex.getType()) || index.isUnique() != oldIndex.isUnique()) {
                    // Index changes are handled the same way, by dropping the old name and
                    // creating the new index; if exists keeps the script running when the index is
                    // already gone. The index name is not schema-qualified here.
                    diffSql.append("drop index if exists ").append(oldIndex.getIndexName()).append(";\n");
                    diffSql.append(getIndexAddStatement(table, index));
                }
            }
        }
        for (DbTable.Index index : oldTable.getIndices()) {
            boolean exists = table.getIndices().stream().anyMatch(e -> Objects.equals(e.getObjectId(), index.getObjectId()));
            if (!exists) {
                diffSql.append("drop index if exists ").append(index.getIndexName()).append(";\n");
            }
        }
        for (DbTrigger trigger : table.getTriggers()) {
            DbTrigger oldTrigger = oldTable.getTriggers().stream().filter(e -> Objects.equals(e.getObjectId(), trigger.getObjectId()))
                    .findFirst().orElse(null);
            // Only a status change on a trigger present in both snapshots produces SQL; new or
            // removed triggers are not created or dropped here.
            if (oldTrigger != null && !Objects.equals(trigger.isStatus(), oldTrigger.isStatus())) {
                diffSql.append("alter table ").append(trigger.getSchemaName()).append(".").append(trigger.getTableName()).append(" ").append(trigger.isStatus() ? "enable" : "disable").append(" trigger ").append(trigger.getName()).append(";\n");
            }
        }
        // 添加
        for (DbTable.Partition partition : table.getPartitions()) {
            // Top-level partitions are created as partition of the table itself, with the bound
            // text from getHighValue written verbatim, and an optional partition by clause when
            // the partition is itself subdivided.
            if (partition.getName() == null || partition.getName().isBlank() || partition.getType() == null || partition.getType().isBlank() || partition.getPartitionColumns() == null || partition.getPartitionColumns().isEmpty()) {
                log.warn("Partition {} is not complete, skipping", partition);
                continue;
            }
            DbTable.Partition oldPartition = oldTable.getPartitions().stream().filter(e -> Objects.equals(e.getObjectId(), partition.getObjectId()))
                    .findFirst().orElse(null);
            if (oldPartition == null) {
                diffSql.append("create table ").append(table.getSchemaName()).append(".").append(partition.getName()).append(" partition of ").append(table.getSchemaName()).append(".").append(table.getName()).append("\n ").append(partition.getHighValue());
                if (partition.getChildPartitionType() != null && !partition.getChildPartitionType().isBlank()) {
                    diffSql.append("\n  partition by ").append(partition.getChildPartitionType()).append("(").append(String.join(",", partition.getChildPartitionColumns())).append(")");
                }
                diffSql.append(";\n");
            } else {
                if (!Objects.equals(partition.getName(), oldPartition.getName())) {
                    diffSql.append("alter table ").append(table.getSchemaName()).append(".").append(oldPartition.getName()).append(" rename to ").append(partition.getName()).append(";\n");
                }
            }
            // Sub-partitions are processed with this partition as parent; a new partition has no
            // old children to pair with, so all its children count as new.
            upsertPartitionRecursive(diffSql, table, partition.getSubPartitions(), oldPartition == null ? List.of() : oldPartition.getSubPartitions(), partition);
        }

        for (DbTable.Partition partition : oldTable.getPartitions()) {
            DbTable.Partition newPartition = table.getPartitions().stream().filter(e -> Objects.equals(e.getObjectId(), partition.getObjectId()))
                    .findFirst().orElse(null);
            if (newPartition == null) {
                // Removing a partition drops its table, which also removes its children; matched
                // partitions recurse to find removed children.
                diffSql.append("drop table if exists ").append(table.getSchemaName()).append(".").append(partition.getName()).append(";\n");
            } else {
                dropPartitionRecursive(diffSql, table, partition.getSubPartitions(), newPartition.getSubPartitions());
            }
        }

        return diffSql.toString();
    }

    /**
     * Condition text is inserted raw inside the clause; codes other than c, p, u, r, f and x log and
     * return only the prefix, yielding an incomplete statement.
     */
    private String getConstraintAddStatement(DbTable table, DbTable.Constraint constraint) {
        StringBuilder diffSql = new StringBuilder();
        // The prefix is written before the type is known, so an unsupported code leaves an alter
        // table text without a trailing semicolon.
        diffSql.append("alter table ").append(table.getSchemaName()).append(".").append(table.getName()).append(" add constraint ").append(constraint.getName()).append(" ");
        switch (constraint.getType()) {
            case "c" -> diffSql.append("check (").append(constraint.getCondition()).append(");\n");
            case "p" -> diffSql.append("primary key (").append(constraint.getCondition()).append(");\n");
            case "u" -> diffSql.append("unique (").append(constraint.getCondition()).append(");\n");
            // Both r and f produce a foreign key, with the reference schema, table and columns
            // concatenated as stored.
            case "r", "f" -> diffSql.append("foreign key (").append(constraint.getCondition()).append(") references ")
                    .append(constraint.getRefSchema()).append(".").append(constraint.getRefTable())
                    .append(" (").append(constraint.getRefColumns()).append(");\n");
            case "x" -> diffSql.append("exclude using ").append(constraint.getCondition()).append(";\n");
            default -> log.info("Unsupported constraint type: {}", constraint.getType());
        }
        return diffSql.toString();
    }

    /**
     * btree is the server default, so its method name is left out; other types are written in a
     * "using" clause after the table name.
     */
    private String getIndexAddStatement(DbTable table, DbTable.Index index) {
        StringBuilder diffSql = new StringBuilder();
        // For example, a unique gin index ix on s.t over a and b gives create unique index ix on
        // s.t using gin (a, b);
        diffSql.append("create").append(index.isUnique() ? " unique" : "").append(" index ").append(index.getIndexName()).append(" on ").append(table.getSchemaName()).append(".").append(table.getName()).append(!index.getType().equals("btree") ? (" using " + index.getType()) : "").append(" (").append(String.join(", ", index.getColumnNames())).append(");\n");
        return diffSql.toString();
    }

    /**
     * Walks old partitions depth-first; an old child with no new counterpart is dropped, and a
     * matched one recurses into its own children.
     */
    private void dropPartitionRecursive(StringBuilder diffSql, DbTable table, List<DbTable.Partition> partitions, List<DbTable.Partition> newPartitions) {
        for (DbTable.Partition partition : partitions) {
            DbTable.Partition newPartition = newPartitions.stream().filter(e -> Objects.equals(e.getObjectId(), partition.getObjectId()))
                    .findFirst().orElse(null);
            if (newPartition == null) {
                diffSql.append("drop table if exists ").append(table.getSchemaName()).append(".").append(partition.getName()).append(";\n");
            } else {
                dropPartitionRecursive(diffSql, table, partition.getSubPartitions(), newPartition.getSubPartitions());
            }
        }
    }

    /**
     * Mirrors the top-level partition step: a new item is created as partition of its parent, or
     * of the table when parent is null, while a matched item with a changed name is renamed, and
     * then its children are visited the same way.
     */
    private void upsertPartitionRecursive(StringBuilder diffSql, DbTable table, List<DbTable.Partition> partitions, List<DbTable.Partition> oldPartitions, DbTable.Partition parent) {
        for (DbTable.Partition partition : partitions) {
            if (partition.getName() == null || partition.getName().isBlank() || partition.getType() == null || partition.getType().isBlank() || partition.getPartitionColumns() == null || partition.getPartitionColumns().isEmpty()) {
                log.warn("Partition {} is not complete, skipping", partition);
                continue;
            }
            DbTable.Partition oldPartition = oldPartitions.stream().filter(e -> Objects.equals(e.getObjectId(), partition.getObjectId()))
                    .findFirst().orElse(null);
            if (oldPartition == null) {
                diffSql.append("create table ").append(table.getSchemaName()).append(".").append(partition.getName()).append(" partition of ");
                if (parent != null) {
                    diffSql.append(table.getSchemaName()).append(".").append(parent.getName());
                } else {
                    diffSql.append(table.getSchemaName()).append(".").append(table.getName());
                }
                diffSql.append("\n ").append(partition.getHighValue());
                if (partition.getChildPartitionType() != null && !partition.getChildPartitionType().isBlank()) {
                    diffSql.append("\n  partition by ").append(partition.getChildPartitionType()).append("(").append(String.join(",", partition.getChildPartitionColumns())).append(")");
                }
                diffSql.append(";\n");
            } else {
                if (!Objects.equals(partition.getName(), oldPartition.getName())) {
                    diffSql.append("alter table ").append(table.getSchemaName()).append(".").append(oldPartition.getName()).append(" rename to ").append(partition.getName()).append(";\n");
                }
            }
            upsertPartitionRecursive(diffSql, table, partition.getSubPartitions(), oldPartition == null ? List.of() : oldPartition.getSubPartitions(), partition);
        }
    }

    @Override
    public String getTableDDL(DbTable table, ObjectOption option) {
        String schemaName = table.getSchemaName();
        String tableName = table.getName();

        String regularizedSchema = regularize(schemaName, true);
        String regularizedTable = regularize(tableName, true);
        // The withSchema option decides whether the table and the table-level statements below are
        // schema-qualified.
        String qualifiedTableName = option.isWithSchema() ? regularizedSchema + "." + regularizedTable : regularizedTable;

        StringBuilder ddl = new StringBuilder("create table " + qualifiedTableName + " (\n");

        // 处理列定义
        List<DbColumn> columns = table.getColumns();
        for (DbColumn column : columns) {
            // Inherited columns belong to a parent table and are left out of this table's
            // definition.
            if (column.isInherited()) {
                continue;
            }
            String originalColumnName = column.getName();

            String escapedColumnName = originalColumnName;
            if (StringUtils.hasComplicateCase(originalColumnName, true))
                escapedColumnName = "\"" + originalColumnName + "\"";
            // A default of the form nextval(...) marks a sequence-backed column, which is written
            // as the matching serial type and has no default clause of its own. For example,
            // integer with nextval('t_id_seq'::regclass) becomes id serial not null.
            if (column.getValue() != null && column.getValue().matches("nextval\\(.*\\)")) {
                switch (column.getTypeName().toLowerCase()) {
                    case "smallint" -> ddl.append("    ").append(escapedColumnName).append(" smallserial");
                    case "integer", "int", "int4" -> ddl.append("    ").append(escapedColumnName).append(" serial");
                    case "bigint", "int8" -> ddl.append("    ").append(escapedColumnName).append(" bigserial");
                    // Other types keep their explicit nextval default.
                    default -> {
                        ddl.append("    ").append(escapedColumnName).append(" ").append(column.getTypeName());
                        if (column.getValue() != null && !column.getValue().isBlank()) {
                            ddl.append(" default ").append(column.getDefaultValue());
                        }
                    }
                }
            } else {
                ddl.append("    ").append(escapedColumnName).append(" ").append(column.getTypeName());
                if (column.getValue() != null && !column.getValue().isBlank()) {
                    ddl.append(" default ").append(column.getDefaultValue());
                }
            }
            if (!column.isNullable()) {
                ddl.append(" not null");
            } else {
                // Nullable columns are written with an explicit null.
                ddl.append(" null");
            }
            ddl.append(",\n");
        }

        List<DbTable.Constraint> constraints = table.getConstraints();
        List<DbTable.Constraint> otherConstraints = new ArrayList<>();

        for (DbTable.Constraint constraint : constraints) {
            String originalConstraintName = constraint.getName();
            // The primary key is placed inside the create table body, listed by column names;
            // every other constraint is kept for alter statements after the body.
            if ("p".equals(constraint.getType())) {
                ddl.append("    constraint ").append(originalConstraintName)
                        .append(" primary key (").append(String.join(", ", constraint.getColumnNames())).append("),\n");
            } else {
                otherConstraints.add(constraint);
            }
        }
        // Drops the last ",\n", which requires at least one column or primary key line to have
        // been written.
        ddl.setLength(ddl.length() - 2);
        ddl.append("\n)");
        if (table.getTablespace() != null && !table.getTablespace().isBlank()) {
            ddl.append("\ntablespace ").append(table.getTablespace());
        }
        ddl.append(";\n");

        for (DbTable.Constraint constraint : otherConstraints) {
            String originalConstraintName = constraint.getName();
            // The buffer length is saved so that a constraint with no statement can be rolled back
            // to this point.
            int start = ddl.length();
            ddl.append("alter table ").append(qualifiedTableName);

            switch (constraint.getType()) {
                case "f" -> {
                    ddl.append(" add constraint ").append(originalConstraintName)
                            .append(" foreign key (").append(String.join(", ", constraint.getColumnNames())).append(") references ");
                    // Like the table name, the referenced table carries its schema only when
                    // withSchema is set.
                    if (option.isWithSchema()) {
                        ddl.append(regularize(constraint.getRefSchema(), true)).append(".");
                    }
                    ddl.append(regularize(constraint.getRefTable(), true)).append(" (").append(constraint.getRefColumns()).append(")");
                }
                case "u" -> ddl.append(" add constraint ").append(originalConstraintName)
                                        .append(" unique (").append(String.join(", ", constraint.getColumnNames())).append(")");
                case "c" -> {
                    // Check constraints are emitted only when withCheck is set and a condition
                    // exists.
                    if (option.isWithCheck() && constraint.getCondition() != null) {
                        ddl.append(" add constraint ").append(originalConstraintName)
                                .append(" check (").append(constraint.getCondition()).append(")");
                    } else {
                        // A check constraint that is skipped has its "alter table <name>" prefix
                        // removed from the buffer.
                        ddl.setLength(start);
                        continue;
                    }
                }
                case "x" -> ddl.append(" add constraint ").append(originalConstraintName)
                        .append(" exclude using ").append(constraint.getCondition());
                // Other kinds, such as a constraint trigger, have no statement here either.
                default -> {
                    ddl.setLength(start);
                    continue;
                }
            }
            ddl.append(";\n");
        }

        if (option.isWithIndex()) {
            List<DbTable.Index> indices = table.getIndices();
            // Only the first primary key constraint found is used to decide which index to skip.
            String primaryKeyName = constraints.stream()
                    .filter(constraint -> "p".equals(constraint.getType()))
                    .map(DbTable.Constraint::getName)
                    .findFirst()
                    .orElse(null);
            for (DbTable.Index index : indices) {
                // The index backing the primary key, a unique or an exclusion constraint is skipped
                // because the constraint already creates it.
                if (primaryKeyName != null && primaryKeyName.equals(index.getIndexName())) {
                    continue;
                }
                if (constraints.stream().anyMatch(constraint -> ("u".equals(constraint.getType()) || "x".equals(constraint.getType())) && Objects.equals(constraint.getName(), index.getIndexName()))) {
                    continue;
                }
                // No using clause is written here, unlike in getIndexAddStatement used by the
                // diff.
                ddl.append("create ");
                if (index.isUnique()) {
                    ddl.append("unique ");
                }
                ddl.append("index ").append(index.getIndexName()).append(" on ")
                        .append(qualifiedTableName).append(" (")
                        .append(String.join(", ", index.getColumnNames())).append(");\n");
            }
        }

        // Comments are escaped by doubling single quotes, and inherited columns are skipped as
        // they are in the column list.
        if (option.isWithComment()) {
            if (table.getComment() != null && !table.getComment().isBlank()) {
                String escapedComment = table.getComment().replace("'", "''");
                ddl.append("comment on table ").append(qualifiedTableName).append(" is '").append(escapedComment).append("';\n");
            }
            for (DbColumn column : columns) {
                if (column.isInherited()) {
                    continue;
                }
                if (column.getComment() != null && !column.getComment().isBlank()) {
                    String originalColumnName = column.getName();
                    String escapedColumnName = originalColumnName;
                    if (StringUtils.hasComplicateCase(originalColumnName, true))
                        escapedColumnName = "\"" + originalColumnName + "\"";
                    String escapedComment = column.getComment().replace("'", "''");
                    ddl.append("comment on column ").append(qualifiedTableName).append(".").append(escapedColumnName)
                            .append(" is '").append(escapedComment).append("';\n");
                }
            }
        }

        // Trigger definitions are appended verbatim, each followed by a semicolon.
        if (option.isWithTrigger()) {
            List<DbTrigger> triggers = table.getTriggers();
            for (DbTrigger trigger : triggers) {
                if (trigger.getDefinition() != null && !trigger.getDefinition().isBlank()) {
                    ddl.append(trigger.getDefinition()).append(";\n");
                }
            }
        }

        return ddl.toString();
    }


    @Override
    public SqlWrapper getDisableForeignKeySQL() {
        // Replica mode makes the session skip ordinary triggers, and foreign key checks run as
        // triggers, so bulk loads can insert rows in any order; getEnableForeignKeySQL restores
        // the default.
        return new SqlWrapper("SET session_replication_role = replica");
    }

    @Override
    public SqlWrapper getEnableForeignKeySQL() {
        return new SqlWrapper("SET session_replication_role = DEFAULT");
    }

    @Override
    public List<Block> parseBlocks(String script) {
        // Integer.MAX_VALUE is used as the limit, so the top-level limit imposes no practical cap.
        return parseBlocks(script, Integer.MAX_VALUE);
    }

    @Override
    public List<Block> parseBlocks(String script, int topLevelLimit) {
        // Null or whitespace-only scripts produce an empty list without invoking the parser.
        if (script == null || script.trim().isEmpty()) {
            return Collections.emptyList();
        }
        // The AST parse result is merged with comment blocks and then checked against the limit.
        try {
            return checkTopLevelLimit(withCommentBlocks(script, PostgreSQLAstParserUtil.parseScript(script, topLevelLimit)), topLevelLimit);
        } catch (TopLevelLimitException e) {
            // A limit error is rethrown so it reaches the caller instead of triggering the
            // fallback below.
            throw e;
        } catch (Exception e) {
            // Any other parser failure is logged and the script is split by comments alone, still
            // subject to the same limit check.
            log.error("Failed to parse SQL script into blocks.", e);
            return checkTopLevelLimit(parseCommentBlocks(script), topLevelLimit);
        }
    }

    @Override
    public boolean toggleTrigger() {
        return true;
    }

    @Override
    public boolean supportLockMonitoring() {
        return true;
    }

    @Override
    public SqlWrapper getLockSnapshotSql() {
        // Lists locks held or awaited by other backends, excluding this session's own connection.
        // object_id is a schema.table name, with page and tuple numbers added for row locks, or
        // else a transaction, virtual transaction or object id. Rows are grouped per object and
        // mode, splitting pids into holders and waiters. The details columns hold pid|duration in
        // ms|query entries joined by commas; because newlines, commas and pipes in the query text
        // are replaced by spaces, those separators stay unambiguous.
        return new SqlWrapper("""
                WITH lock_rows AS (
                    SELECT
                        CASE
                            WHEN l.locktype = 'tuple' AND n.nspname IS NOT NULL THEN n.nspname || '.' || c.relname || ':tuple_' || COALESCE(l.page::text, '0') || '_' || COALESCE(l.tuple::text, '0')
                            WHEN l.relation IS NOT NULL AND n.nspname IS NOT NULL THEN n.nspname || '.' || c.relname
                            WHEN l.transactionid IS NOT NULL THEN 'tx:' || l.transactionid::text
                            WHEN l.virtualxid IS NOT NULL THEN 'vxid:' || l.virtualxid
                            WHEN l.classid IS NOT NULL AND l.objid IS NOT NULL THEN 'obj:' || l.classid::text || ':' || l.objid::text
                            ELSE l.locktype || ':' || COALESCE(l.virtualtransaction, l.pid::text)
                        END AS object_id,
                        CASE
                            WHEN l.locktype = 'tuple' THEN 'ROW'
                            WHEN l.relation IS NOT NULL THEN 'TABLE'
                            ELSE upper(l.locktype)
                        END AS object_type,
                        l.mode AS lock_mode,
                        l.granted,
                        l.pid,
                        CASE
                            WHEN a.query_start IS NOT NULL THEN CAST(EXTRACT(EPOCH FROM (clock_timestamp() - a.query_start)) * 1000 AS BIGINT)
                            ELSE 0
                        END AS query_duration_ms,
                        regexp_replace(COALESCE(a.query, ''), '[\\r\\n,|]+', ' ', 'g') AS query_text
                    FROM pg_locks l
                    LEFT JOIN pg_class c ON c.oid = l.relation
                    LEFT JOIN pg_namespace n ON n.oid = c.relnamespace
                    LEFT JOIN pg_stat_activity a ON a.pid = l.pid
                    WHERE l.pid <> pg_backend_pid()
                )
                SELECT
                    object_id,
                    object_type,
                    lock_mode,
                    array_to_string(array_remove(array_agg(DISTINCT CASE WHEN granted THEN pid::text END), NULL), ',') AS holders,
                    array_to_string(array_remove(array_agg(DISTINCT CASE WHEN NOT granted THEN pid::text END), NULL), ',') AS waiters,
                    array_to_string(array_remove(array_agg(DISTINCT CASE
                        WHEN granted THEN pid::text || '|' || query_duration_ms::text || '|' || query_text
                    END), NULL), ',') AS holder_details,
                    array_to_string(array_remove(array_agg(DISTINCT CASE
                        WHEN NOT granted THEN pid::text || '|' || query_duration_ms::text || '|' || query_text
                    END), NULL), ',') AS waiter_details
                FROM lock_rows
                GROUP BY object_id, object_type, lock_mode
                ORDER BY object_id, lock_mode
                """, false);
    }

}
