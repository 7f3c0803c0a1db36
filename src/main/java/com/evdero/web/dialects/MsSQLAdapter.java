/*
 * Supplies the SQL Server dialect to the shared adapter base. It covers identifier bracketing,
 * type-name and JDBC-code conversion in both directions, and index and constraint codes. It also
 * builds per-object statements (preview, drop, enable/disable, rename), parameterized row
 * insert/update/delete, table DDL and ALTER diffs, and script splitting with the T-SQL parser. The
 * one mutable state is defaultSchema: it is set by initDefaultSchema or changeDefaultSchema and
 * read through getDefaultSchema, which falls back to "dbo" while it is null. Row-edit builders
 * keep placeholders and their parameter list in the same order, so key values are always appended
 * after SET values.
 */
package com.evdero.web.dialects;

import com.evdero.antlr4.TopLevelLimitException;
import com.evdero.antlr4.dto.Block;
import com.evdero.antlr4.tsql.TSqlAstParserUtil;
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

import java.sql.Types;
import java.util.ArrayList;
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
 * Dialect adapter for Microsoft SQL Server: bracket-quoted identifiers, schemas inside the
 * connected database (dbo by default), the sys catalog's constraint types ("PRIMARY KEY",
 * "FOREIGN KEY", "UNIQUE", "CHECK", "DEFAULT") and index types (CLUSTERED, NONCLUSTERED, ...), and
 * the T-SQL grammar for splitting scripts.
 */
@Slf4j
public class MsSQLAdapter extends AbstractAdapter {
    /**
     * Null until initDefaultSchema or changeDefaultSchema assigns it; commentSql reads it
     * indirectly, through getDefaultSchema, when a table has no schema.
     */
    private String defaultSchema;

    @Override
    public ObjectType[] getRootTypes() {
        // The same six types, in the same order, as exportableType returns.
        return new ObjectType[]{ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE, ObjectType.TRIGGER, ObjectType.SEQUENCE};
    }

    @Override
    public void changeDefaultSchema(String schema) {
        // No validation: passing null makes getDefaultSchema fall back to "dbo" again.
        this.defaultSchema = schema;
    }

    @Override
    public List<DbInfoQuery> getInfoQueries() {
        // Both queries return info_key/info_value rows. The first unions six single-row selects
        // into one statement. The second keeps only the five named settings, sorted by name, so a
        // setting the server lacks simply yields no row.
        return List.of(
                infoQuery("Server", """
                        SELECT 'Version' AS info_key, CAST(SERVERPROPERTY('ProductVersion') AS NVARCHAR(128)) AS info_value
                        UNION ALL SELECT 'Edition', CAST(SERVERPROPERTY('Edition') AS NVARCHAR(128))
                        UNION ALL SELECT 'Server Name', CAST(@@SERVERNAME AS NVARCHAR(128))
                        UNION ALL SELECT 'Current Database', DB_NAME()
                        UNION ALL SELECT 'Current User', SUSER_SNAME()
                        UNION ALL SELECT 'Default Schema', SCHEMA_NAME()
                        """),
                infoQuery("Configuration", """
                        SELECT name AS info_key, CAST(value_in_use AS NVARCHAR(128)) AS info_value
                        FROM sys.configurations
                        WHERE name IN ('max server memory (MB)', 'max degree of parallelism', 'user connections',
                            'cost threshold for parallelism', 'remote access')
                        ORDER BY name
                        """)
        );
    }

    /**
     * Dates are written as ISO text, which CONVERT style 120/121 reads back.
     */
    @Override
    public String getDateExpression(String value, String format) {
        // The format argument is not used; the value is placed between single quotes exactly as
        // received.
        return "CONVERT(DATETIME, '" + value + "', 120)";
    }

    @Override
    public String getTsExpression(String value, String format, int precision) {
        // Precision is clamped to DATETIME2's range 0..7, e.g. 9 gives DATETIME2(7) and -1 gives
        // DATETIME2(0); the format argument is not used.
        return "CONVERT(DATETIME2(" + Math.max(0, Math.min(precision, 7)) + "), '" + value + "', 121)";
    }

    @Override
    public String[] getTypeNames() {
        // getSqlType also accepts "sysname" and "timestamp", which are not offered here.
        return new String[]{
                "bit", "tinyint", "smallint", "int", "bigint", "decimal", "numeric", "money", "smallmoney",
                "float", "real", "char", "varchar", "text", "nchar", "nvarchar", "ntext",
                "binary", "varbinary", "image", "date", "time", "datetime", "datetime2", "smalldatetime",
                "datetimeoffset", "uniqueidentifier", "xml", "sql_variant", "rowversion"
        };
    }

    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        // Keys and values are the same strings that constraintDefinition switches on and
        // fromConstraintTypeConstant returns; LinkedHashMap keeps this insertion order for
        // callers.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("PRIMARY KEY", "PRIMARY KEY");
        map.put("UNIQUE", "UNIQUE");
        map.put("FOREIGN KEY", "FOREIGN KEY");
        map.put("CHECK", "CHECK");
        map.put("DEFAULT", "DEFAULT");
        return map;
    }

    @Override
    public String[] getIndexTypes() {
        // Each name is also a non-default result of fromIndexTypeConstant, so a listed type
        // survives the round trip through toIndexTypeConstant.
        return new String[]{"CLUSTERED", "NONCLUSTERED", "CLUSTERED COLUMNSTORE", "NONCLUSTERED COLUMNSTORE", "XML", "SPATIAL"};
    }

    @Override
    public int toIndexTypeConstant(String indexType) {
        // Null and blank input share the unknown code 0 with unrecognized names.
        if (indexType == null || indexType.isBlank()) {
            return 0;
        }
        // Input is trimmed, upper-cased and has whitespace runs collapsed, so " clustered
        // columnstore " matches "CLUSTERED COLUMNSTORE" and yields 16. The generic names NORMAL,
        // INDEX and BTREE share NONCLUSTERED's code.
        return switch (indexType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ")) {
            case "NONCLUSTERED", "NORMAL", "INDEX", "BTREE" -> 3;
            case "CLUSTERED" -> 15;
            case "CLUSTERED COLUMNSTORE" -> 16;
            case "NONCLUSTERED COLUMNSTORE" -> 18;
            case "XML" -> 19;
            case "SPATIAL" -> 14;
            default -> 0;
        };
    }

    @Override
    public String fromIndexTypeConstant(int type) {
        // Inverse of toIndexTypeConstant. Codes 1 and 2 also read as NONCLUSTERED, so 2 comes back
        // as 3 after a round trip. Any unlisted code gives "unknown", which converts back to 0.
        return switch (type) {
            case 1, 2, 3 -> "NONCLUSTERED";
            case 15 -> "CLUSTERED";
            case 16 -> "CLUSTERED COLUMNSTORE";
            case 18 -> "NONCLUSTERED COLUMNSTORE";
            case 19 -> "XML";
            case 14 -> "SPATIAL";
            default -> "unknown";
        };
    }

    @Override
    public int toConstraintTypeConstant(String constraintType) {
        // Null or blank gives 0, the same as any unrecognized type.
        if (constraintType == null || constraintType.isBlank()) {
            return 0;
        }
        // Accepts full names, single-letter codes and the PK/UQ abbreviations after normalizing
        // case and spaces, e.g. "foreign   key" and "R" both give 4.
        return switch (constraintType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ")) {
            case "CHECK", "C" -> 1;
            case "PRIMARY KEY", "P", "PK" -> 2;
            case "UNIQUE", "U", "UQ" -> 3;
            case "FOREIGN KEY", "R", "F" -> 4;
            case "DEFAULT", "D" -> 5;
            default -> 0;
        };
    }

    @Override
    public String fromConstraintTypeConstant(int constraintType) {
        // Codes 1..5 round-trip exactly with toConstraintTypeConstant; any other code gives
        // "unknown", which converts back to 0.
        return switch (constraintType) {
            case 1 -> "CHECK";
            case 2 -> "PRIMARY KEY";
            case 3 -> "UNIQUE";
            case 4 -> "FOREIGN KEY";
            case 5 -> "DEFAULT";
            default -> "unknown";
        };
    }

    /**
     * CONVERT styles take no pattern; the Java pattern is only given fractional digits, e.g.
     * "yyyy-MM-dd HH:mm:ss" with precision 3 becomes "yyyy-MM-dd HH:mm:ss.SSS".
     */
    @Override
    public String convertDateFormater(String format, int precision) {
        // Zero or negative precision returns the format unchanged; precision 7 appends seven S
        // characters.
        return precision > 0 ? format + "." + "S".repeat(precision) : format;
    }

    @Override
    public int getSqlType(String typeName) {
        // typeName must be non-null. The greedy regex removes everything from the first "(" to the
        // last ")", so "decimal(10, 2)" and "NVARCHAR(MAX)" match "decimal" and "nvarchar".
        // money/smallmoney read as DECIMAL, uniqueidentifier as CHAR, timestamp/rowversion as
        // BINARY, and any unlisted name as OTHER.
        return switch (typeName.replaceAll("\\(.*\\)", "").trim().toLowerCase(Locale.ROOT)) {
            case "bit" -> Types.BIT;
            case "tinyint" -> Types.TINYINT;
            case "smallint" -> Types.SMALLINT;
            case "int" -> Types.INTEGER;
            case "bigint" -> Types.BIGINT;
            case "decimal", "money", "smallmoney" -> Types.DECIMAL;
            case "numeric" -> Types.NUMERIC;
            case "float" -> Types.DOUBLE;
            case "real" -> Types.REAL;
            case "char" -> Types.CHAR;
            case "varchar" -> Types.VARCHAR;
            case "text" -> Types.LONGVARCHAR;
            case "nchar" -> Types.NCHAR;
            case "nvarchar", "sysname" -> Types.NVARCHAR;
            case "ntext" -> Types.LONGNVARCHAR;
            case "binary", "timestamp", "rowversion" -> Types.BINARY;
            case "varbinary" -> Types.VARBINARY;
            case "image" -> Types.LONGVARBINARY;
            case "date" -> Types.DATE;
            case "time" -> Types.TIME;
            case "datetime", "datetime2", "smalldatetime" -> Types.TIMESTAMP;
            case "datetimeoffset" -> Types.TIMESTAMP_WITH_TIMEZONE;
            case "uniqueidentifier" -> Types.CHAR;
            case "xml" -> Types.SQLXML;
            default -> Types.OTHER;
        };
    }

    @Override
    public String getNativeType(int sqlType) {
        // Not a strict inverse of getSqlType: "datetime" becomes TIMESTAMP and comes back as
        // "datetime2", "text" comes back as "varchar(max)", and "uniqueidentifier" as "char". Any
        // unlisted code falls back to "nvarchar(max)".
        return switch (sqlType) {
            case Types.BIT, Types.BOOLEAN -> "bit";
            case Types.TINYINT -> "tinyint";
            case Types.SMALLINT -> "smallint";
            case Types.INTEGER -> "int";
            case Types.BIGINT -> "bigint";
            case Types.DECIMAL -> "decimal";
            case Types.NUMERIC -> "numeric";
            case Types.FLOAT, Types.DOUBLE -> "float";
            case Types.REAL -> "real";
            case Types.CHAR -> "char";
            case Types.NCHAR -> "nchar";
            case Types.VARCHAR -> "varchar";
            case Types.NVARCHAR -> "nvarchar";
            case Types.LONGVARCHAR, Types.CLOB -> "varchar(max)";
            case Types.LONGNVARCHAR, Types.NCLOB -> "nvarchar(max)";
            case Types.BINARY -> "binary";
            case Types.VARBINARY -> "varbinary";
            case Types.LONGVARBINARY, Types.BLOB -> "varbinary(max)";
            case Types.DATE -> "date";
            case Types.TIME, Types.TIME_WITH_TIMEZONE -> "time";
            case Types.TIMESTAMP -> "datetime2";
            case Types.TIMESTAMP_WITH_TIMEZONE -> "datetimeoffset";
            case Types.SQLXML -> "xml";
            default -> "nvarchar(max)";
        };
    }

    @Override
    public List<ObjectType> exportableType() {
        // The same list as getRootTypes.
        return List.of(ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE, ObjectType.TRIGGER, ObjectType.SEQUENCE);
    }

    @Override
    public String getQuerySql(DbObject object, String schema) {
        // The schema argument is not used; the object's own schema and name are qualified.
        return "select t.* from " + getQualifiedTableName(object.getSchemaName(), object.getObjectName()) + " t";
    }

    @Override
    public Optional<String> getPreviewQuerySql(DbObject object, String schema, String objName, int limit) {
        // A limit of zero or less yields no preview. Otherwise TOP caps the rows, e.g. limit 100
        // gives "select top 100 t.* from <qualified name> t". The schema and objName arguments are
        // not used.
        if (limit <= 0) return Optional.empty();
        return Optional.of("select top " + limit + " t.* from " + getQualifiedTableName(object.getSchemaName(), object.getObjectName()) + " t");
    }

    @Override
    public String getEditSql(DbObject object, String schema) {
        // Editing reuses the plain query, including its "t" alias.
        return getQuerySql(object, schema);
    }

    /**
     * dbo is the default when listed, otherwise the first listed schema.
     */
    @Override
    public String initDefaultSchema(List<DBSchema> schemas, DbCfg cfg) {
        // anyMatch is false on an empty list, so the isEmpty test is what sends an empty list to
        // "dbo". Examples: [sales, dbo] gives dbo and [sales, hr] gives sales. The chosen value is
        // stored as well as returned.
        if (schemas.stream().anyMatch(s -> "dbo".equals(s.getSchemaName())) || schemas.isEmpty()) {
            defaultSchema = "dbo";
        } else {
            defaultSchema = schemas.getFirst().getSchemaName();
        }
        return defaultSchema;
    }

    @Override
    public String getDefaultSchema() {
        // The fallback is returned but never stored in the field.
        return defaultSchema != null ? defaultSchema : "dbo";
    }

    /**
     * Names already in brackets pass through; names with characters outside letters, digits,
     * "_", "$", "#" or starting with a digit are put in brackets (inner "]" doubled).
     */
    @Override
    public String regularize(String name, boolean force) {
        // The force flag is not read. Null, empty and already-bracketed names are returned as they
        // are.
        if (name == null || name.isEmpty() || (name.startsWith("[") && name.endsWith("]"))) {
            return name;
        }
        // StringUtils decides which names count as complicated; the second argument is passed as
        // false.
        if (StringUtils.hasComplicateCase(name, false)) {
            return "[" + name.replace("]", "]]") + "]";
        }
        return name;
    }

    @Override
    public String getQualifiedTableName(String schema, String tableName) {
        // A null or blank schema yields only the regularized table name, with no "." prefix.
        if (schema == null || schema.isBlank()) {
            return regularize(tableName, true);
        }
        return regularize(schema, true) + "." + regularize(tableName, true);
    }

    /**
     * Qualifies an object by its own schema and name; used by the drop and trigger statements
     * below.
     */
    private String qualified(DbObject object) {
        return getQualifiedTableName(object.getSchemaName(), object.getObjectName());
    }

    @Override
    public SqlWrapper getDisableIndexSql(DbObject object) {
        // The object must be a DbTable.Index or the cast throws. T-SQL names the index bare and
        // qualifies only the table in "alter index ... on ...".
        DbTable.Index index = (DbTable.Index) object;
        return new SqlWrapper("alter index %s on %s disable".formatted(regularize(index.getIndexName(), true),
                getQualifiedTableName(index.getSchemaName(), index.getTableName())));
    }

    @Override
    public SqlWrapper getEnableIndexSql(DbObject object) {
        DbTable.Index index = (DbTable.Index) object;
        // In SQL Server, ALTER INDEX ... REBUILD is the statement that re-enables a disabled
        // index; there is no "enable" keyword.
        return new SqlWrapper("alter index %s on %s rebuild".formatted(regularize(index.getIndexName(), true),
                getQualifiedTableName(index.getSchemaName(), index.getTableName())));
    }

    @Override
    public SqlWrapper getDropIndexSql(DbObject object) {
        DbTable.Index index = (DbTable.Index) object;
        // Uses the "drop index name on table" form, with the index name left unqualified.
        return new SqlWrapper("drop index %s on %s".formatted(regularize(index.getIndexName(), true),
                getQualifiedTableName(index.getSchemaName(), index.getTableName())));
    }

    @Override
    public SqlWrapper getEnableTriggerSql(DbObject object) {
        DbTrigger trigger = (DbTrigger) object;
        // The object must be a DbTrigger. Both the trigger and its table are qualified with the
        // trigger's schema name.
        return new SqlWrapper("enable trigger %s on %s".formatted(qualified(trigger),
                getQualifiedTableName(trigger.getSchemaName(), trigger.getTableName())));
    }

    @Override
    public SqlWrapper getDisableTriggerSql(DbObject object) {
        DbTrigger trigger = (DbTrigger) object;
        return new SqlWrapper("disable trigger %s on %s".formatted(qualified(trigger),
                getQualifiedTableName(trigger.getSchemaName(), trigger.getTableName())));
    }

    @Override
    public SqlWrapper getDropTriggerSql(DbObject object) {
        // No cast is needed here: only the schema and object name are used.
        return new SqlWrapper("drop trigger " + qualified(object));
    }

    @Override
    public SqlWrapper getDropTableSql(DbObject object) {
        return new SqlWrapper("drop table " + qualified(object));
    }

    @Override
    public SqlWrapper getDropViewSql(DbObject object) {
        return new SqlWrapper("drop view " + qualified(object));
    }

    @Override
    public SqlWrapper getDropSequenceSql(DbObject object) {
        return new SqlWrapper("drop sequence " + qualified(object));
    }

    @Override
    public SqlWrapper getDropFunctionSql(DbObject object) {
        return new SqlWrapper("drop function " + qualified(object));
    }

    @Override
    public SqlWrapper getDropProcedureSql(DbObject object) {
        return new SqlWrapper("drop procedure " + qualified(object));
    }

    @Override
    public SqlWrapper getRenameTableSql(String schema, String oldName, String newName) {
        // Both names are bound as parameters, so quotes in them need no escaping. The old name is
        // qualified because sp_rename locates the object by it; the new name is passed bare, as
        // sp_rename expects.
        return new SqlWrapper("exec sp_rename ?, ?", List.of(getQualifiedTableName(schema, oldName), newName));
    }

    @Override
    public SqlWrapper getInsertSqlWrapper(String schema, String table, DbData.Column refColumn, ArrayList<DbData.Column> columns, Map<String, ColumnValue> valueMap) {
        // Only non-aliased columns of refColumn's table are written. Values that are missing,
        // unchanged, null or of ROWID type are left out, so the server supplies their defaults.
        // Example: only "name" changed to "x" gives "insert into T (name) values (?)" with params
        // ["x"].
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (DbData.Column column : columns) {
            if (column.isAliased() || !column.getTableName().equalsIgnoreCase(refColumn.getTableName())) {
                continue;
            }
            ColumnValue value = valueMap.get(column.getColumnKey());
            if (value == null || !value.isChanged() || value.getValue() == null || value.getType() == Types.ROWID) {
                continue;
            }
            names.add(regularize(column.getName(), true));
            params.add(value.getValue());
        }
        // nCopies makes exactly one "?" per collected name, keeping the placeholders aligned with
        // params.
        String sql = "insert into %s (%s) values (%s)".formatted(getQualifiedTableName(schema, table),
                String.join(", ", names), String.join(", ", Collections.nCopies(names.size(), "?")));
        return new SqlWrapper(sql, params);
    }

    @Override
    public SqlWrapper getUpdateSqlWrapper(String schema, String table, DbData.Column refColumn, ArrayList<DbData.Column> columns, Map<String, ColumnValue> valueMap) {
        // Unlike insert, a changed null value is kept here, so clearing a cell produces "col = ?"
        // bound to null.
        StringJoiner sets = new StringJoiner(", ");
        List<Object> params = new ArrayList<>();
        for (DbData.Column column : columns) {
            if (column.isAliased() || !column.getTableName().equalsIgnoreCase(refColumn.getTableName())) {
                continue;
            }
            ColumnValue value = valueMap.get(column.getColumnKey());
            if (value == null || !value.isChanged() || value.getType() == Types.ROWID) {
                continue;
            }
            sets.add(regularize(column.getName(), true) + " = ?");
            params.add(value.getValue());
        }
        // Must run after the SET loop: keyConditions appends the key values to the same params
        // list, and the WHERE placeholders come after the SET placeholders in the text.
        StringJoiner conditions = keyConditions(refColumn, columns, valueMap, params);
        return new SqlWrapper("update %s set %s where %s".formatted(getQualifiedTableName(schema, table), sets, conditions), params);
    }

    @Override
    public SqlWrapper getDeleteSqlWrapper(String schema, String table, DbData.Column refColumn, ArrayList<DbData.Column> columns, Map<String, ColumnValue> valueMap) {
        List<Object> params = new ArrayList<>();
        // Only key conditions are bound, so params holds just the key values in column order.
        StringJoiner conditions = keyConditions(refColumn, columns, valueMap, params);
        return new SqlWrapper("delete from %s where %s".formatted(getQualifiedTableName(schema, table), conditions), params);
    }

    /**
     * Adds "col = ?" for each column whose name appears, case-sensitively, in refColumn's key
     * names. Conditions follow the order of the columns list, not of the key-name list. Each value
     * comes from getOriginalValueOrCurrent on the matching ColumnValue. Every key column must have
     * a valueMap entry, otherwise the get returns null and the call throws.
     */
    private StringJoiner keyConditions(DbData.Column refColumn, List<DbData.Column> columns, Map<String, ColumnValue> valueMap, List<Object> params) {
        StringJoiner conditions = new StringJoiner(" and ");
        for (DbData.Column column : columns) {
            if (refColumn.getRefColumnNames().contains(column.getName())) {
                conditions.add(regularize(column.getName(), true) + " = ?");
                params.add(valueMap.get(column.getColumnKey()).getOriginalValueOrCurrent());
            }
        }
        return conditions;
    }

    @Override
    public String getCreateTableSql(String schema) {
        // The single %s slots are filled with the schema now, while each %%s survives formatting
        // as a literal %s for a later fill with the object name. With schema S, the first
        // statement begins "create table S.%s (". Both schema slots receive the same value.
        return """
                -- Example
                create table %s.%%s (
                    id bigint identity(1, 1) not null,
                    col_1 nvarchar(255) not null,
                    col_2 datetime2 default sysdatetime(),
                    constraint pk_%%s primary key (id)
                );
                create index idx_%%s_col_2 on %s.%%s (col_2);
                """.formatted(regularize(schema, true), regularize(schema, true));
    }

    @Override
    public String getCreateViewSql(String schema) {
        // Both the view and the table it selects from use the same schema.
        return """
                -- Example
                create or alter view %s.%%s as select col_1, col_2 from %s.%%s;
                """.formatted(regularize(schema, true), regularize(schema, true));
    }

    @Override
    public String getCreateFunctionSql(String schema) {
        // SQL Server requires CREATE FUNCTION to be the only statement in its batch, which the
        // trailing "go" separator ends; the procedure and trigger templates follow the same rule.
        return """
                -- Example
                create or alter function %s.%%s(@p_1 int) returns int
                as
                begin
                    return @p_1 + 1;
                end;
                go
                """.formatted(regularize(schema, true));
    }

    @Override
    public String getCreateProcedureSql(String schema) {
        return """
                -- Example
                create or alter procedure %s.%%s @p_1 int, @p_2 int output
                as
                begin
                    set @p_2 = @p_1 + 1;
                end;
                go
                """.formatted(regularize(schema, true));
    }

    @Override
    public String getCreateTriggerSql(String schema) {
        return """
                -- Example
                create or alter trigger %s.%%s on %s.%%s
                after insert
                as
                begin
                    set nocount on;
                end;
                go
                """.formatted(regularize(schema, true), regularize(schema, true));
    }

    @Override
    public String getCreateIndexSql(String schema) {
        // Only the table's schema is filled; the index name and table name both remain %s.
        return """
                -- Example
                create [unique] [nonclustered] index %%s on %s.%%s (col_1);
                """.formatted(regularize(schema, true));
    }

    @Override
    public String getCreateSequenceSql(String schema) {
        // Only the schema is filled; the sequence name remains %s.
        return """
                -- Example
                create sequence %s.%%s
                as bigint
                start with 1
                increment by 1
                cache 20;
                """.formatted(regularize(schema, true));
    }

    /**
     * Any type name containing "(" already carries its size and is returned as is.
     */
    private String typeWithLength(DbColumn column) {
        String typeName = column.getTypeName();
        String lower = typeName.toLowerCase(Locale.ROOT);
        if (typeName.contains("(")) {
            return typeName;
        }
        // Matches char, varchar, nchar, nvarchar, binary and varbinary. A length of zero or less
        // becomes "max", e.g. nvarchar with length 50 gives nvarchar(50) and with length 0 gives
        // nvarchar(max).
        if (lower.matches("n?(var)?char|(var)?binary")) {
            return typeName + "(" + (column.getLength() > 0 ? column.getLength() : "max") + ")";
        }
        // decimal/numeric get precision and scale only when the length is positive, e.g. length 10
        // and scale 2 give decimal(10, 2); otherwise the bare name is kept.
        if (lower.matches("decimal|numeric") && column.getLength() > 0) {
            return typeName + "(" + column.getLength() + ", " + column.getScale() + ")";
        }
        return typeName;
    }

    /**
     * Emits name, sized type, optional identity, nullability and optional default, in that order.
     * Callers building ALTER COLUMN pass false for both flags, since that statement cannot carry
     * identity or default. Example: a non-null bigint identity with no seed or increment set
     * renders as "<name> bigint identity(1, 1) not null".
     */
    private String columnDefinition(DbColumn column, boolean withDefault, boolean withIdentity) {
        StringBuilder sb = new StringBuilder(regularize(column.getName(), true)).append(" ").append(typeWithLength(column));
        if (withIdentity && column.isIdentity()) {
            sb.append(" identity(").append(column.getSeedValue() == null ? 1 : column.getSeedValue()).append(", ")
                    .append(column.getIncrementValue() == null ? 1 : column.getIncrementValue()).append(")");
        }
        sb.append(column.isNullable() ? " null" : " not null");
        if (withDefault && column.getValue() != null && !column.getValue().isBlank()) {
            // The default is appended as raw expression text, not quoted, so it must already be
            // valid T-SQL such as "0" or "getdate()".
            sb.append(" default ").append(column.getValue());
        }
        return sb.toString();
    }

    private String constraintDefinition(DbTable.Constraint constraint, boolean withCheck) {
        // String.valueOf turns a null type into "NULL", which falls to the default branch.
        String type = String.valueOf(constraint.getType()).toUpperCase(Locale.ROOT);
        String named = constraint.getName() == null || constraint.getName().isBlank() ? "" : "constraint " + regularize(constraint.getName(), true) + " ";
        String columns = constraint.getColumnNames() == null ? "" : constraint.getColumnNames().stream().map(c -> regularize(c, true)).collect(Collectors.joining(", "));
        // A null result means "emit nothing". This happens for primary, unique or foreign keys
        // with no columns, for CHECK without a condition or when withCheck is false, and for every
        // other type, DEFAULT included. getTableDiffSql also compares these rendered strings to
        // decide whether a constraint changed.
        return switch (type) {
            case "PRIMARY KEY" -> columns.isEmpty() ? null : named + "primary key (" + columns + ")";
            case "UNIQUE" -> columns.isEmpty() ? null : named + "unique (" + columns + ")";
            case "FOREIGN KEY" -> columns.isEmpty() ? null : named + "foreign key (" + columns + ") references "
                    + getQualifiedTableName(constraint.getRefSchema(), constraint.getRefTable()) + " (" + constraint.getRefColumns() + ")";
            case "CHECK" -> withCheck && constraint.getCondition() != null && !constraint.getCondition().isBlank()
                    ? named + "check " + constraint.getCondition() : null;
            default -> null;
        };
    }

    /**
     * Looks up, at run time, the default constraint bound to the column in
     * sys.default_constraints, and drops it by that name through quotename. Nothing is dropped
     * when no default is found.
     */
    private String dropDefaultSql(String table, String column) {
        // Text nested two literal levels deep needs each quote quadrupled: O'Hara becomes
        // O''''Hara, which the outer exec(N'...') literal reads as O''Hara and the inner N''...''
        // literal as O'Hara.
        String t = table.replace("'", "''''");
        String c = column.replace("'", "''''");
        return "exec(N'declare @df sysname, @s nvarchar(max); select @df = d.name from sys.default_constraints d"
                + " join sys.columns c on c.object_id = d.parent_object_id and c.column_id = d.parent_column_id"
                + " where d.parent_object_id = object_id(N''" + t + "'') and c.name = N''" + c + "'';"
                + " if @df is not null begin set @s = N''alter table " + t + " drop constraint '' + quotename(@df); exec(@s); end');\n";
    }

    /**
     * Adds an MS_Description extended property at schema/table level, or at column level when
     * column is non-null. Each name sits in a single literal level, so quotes are doubled once.
     */
    private String commentSql(String schema, String table, String column, String comment) {
        String literal = "N'" + comment.replace("'", "''") + "'";
        // A null or blank schema is replaced by getDefaultSchema(), because the SCHEMA level name
        // must be explicit.
        String schemaLiteral = "N'" + (schema == null || schema.isBlank() ? getDefaultSchema() : schema).replace("'", "''") + "'";
        String tableLiteral = "N'" + table.replace("'", "''") + "'";
        return "exec sp_addextendedproperty N'MS_Description', " + literal + ", N'SCHEMA', " + schemaLiteral
                + ", N'TABLE', " + tableLiteral + (column == null ? "" : ", N'COLUMN', N'" + column.replace("'", "''") + "'") + ";\n";
    }

    @Override
    public String getTableDDL(DbTable table, ObjectOption option) {
        // withSchema chooses between qualified and bare names. The same tableName is reused in the
        // index statements below.
        String tableName = option.isWithSchema() ? getQualifiedTableName(table.getSchemaName(), table.getName())
                : regularize(table.getName(), true);
        List<String> lines = new ArrayList<>();
        for (DbColumn column : table.getColumns()) {
            lines.add(columnDefinition(column, true, true));
        }
        // Constraint lines follow all column lines inside the same parentheses; constraints that
        // render null are skipped.
        for (DbTable.Constraint constraint : table.getConstraints()) {
            String definition = constraintDefinition(constraint, option.isWithCheck());
            if (definition != null) {
                lines.add(definition);
            }
        }
        StringBuilder ddl = new StringBuilder("create table ").append(tableName).append(" (\n    ")
                .append(String.join(",\n    ", lines)).append("\n);\n");
        if (option.isWithIndex()) {
            for (DbTable.Index index : table.getIndices()) {
                // Primary-key and constraint-backed indexes are skipped because the constraint
                // lines already create them; indexes with no columns cannot be written.
                if (index.isPrimaryIndex() || index.isConstraint() || index.getColumnNames() == null || index.getColumnNames().isEmpty()) {
                    continue;
                }
                // Only types starting with "CLUSTERED", including "CLUSTERED COLUMNSTORE", add the
                // clustered keyword; any other type, e.g. "XML", becomes a plain index.
                String kind = index.getType() != null && index.getType().toUpperCase(Locale.ROOT).startsWith("CLUSTERED") ? "clustered " : "";
                ddl.append("create ").append(index.isUnique() ? "unique " : "").append(kind).append("index ")
                        .append(regularize(index.getIndexName(), true)).append(" on ").append(tableName).append(" (")
                        .append(index.getColumnNames().stream().map(c -> regularize(c, true)).collect(Collectors.joining(", ")))
                        .append(");\n");
            }
        }
        if (option.isWithComment()) {
            if (table.getComment() != null && !table.getComment().isBlank()) {
                // Comments always use table.getSchemaName(), even when withSchema is false; a
                // blank schema falls back to the default schema inside commentSql.
                ddl.append(commentSql(table.getSchemaName(), table.getName(), null, table.getComment()));
            }
            for (DbColumn column : table.getColumns()) {
                if (column.getComment() != null && !column.getComment().isBlank()) {
                    ddl.append(commentSql(table.getSchemaName(), table.getName(), column.getName(), column.getComment()));
                }
            }
        }
        if (option.isWithTrigger()) {
            for (DbTrigger trigger : table.getTriggers()) {
                if (trigger.getDefinition() != null && !trigger.getDefinition().isBlank()) {
                    // Each stored trigger definition is appended verbatim and followed by "go", so
                    // every CREATE TRIGGER gets its own batch.
                    ddl.append(trigger.getDefinition().strip()).append("\ngo\n");
                }
            }
        }
        return ddl.toString();
    }

    /**
     * ALTER statements that turn oldTable into table; columns, constraints and indexes are matched
     * by object id.
     */
    @Override
    protected String getTableDiffSql(DbTable table, DbTable oldTable) {
        // Statements are emitted in this order: table rename; per-column add, rename, alter and
        // default; column drops; constraint drops then adds; index drops then creates. The rename
        // comes first, so every later statement targets the new name held in name.
        StringBuilder sql = new StringBuilder();
        if (!Objects.equals(table.getName(), oldTable.getName())) {
            // The old name is qualified and the new one is bare, as sp_rename takes them; quotes
            // are doubled for the N'...' literals.
            sql.append("exec sp_rename N'").append(getQualifiedTableName(oldTable.getSchemaName(), oldTable.getName()).replace("'", "''"))
                    .append("', N'").append(table.getName().replace("'", "''")).append("';\n");
        }
        String name = getQualifiedTableName(table.getSchemaName(), table.getName());
        String alter = "alter table " + name;
        for (DbColumn column : table.getColumns()) {
            // Incomplete columns are skipped with a warning. They still count as present in the
            // drop loop below, so a matching old column is neither altered nor dropped.
            if (column.getName() == null || column.getName().isBlank() || column.getTypeName() == null || column.getTypeName().isBlank()) {
                log.warn("Column {} is not complete, skipping", column);
                continue;
            }
            // Matching is by object id, not name, so a renamed column is treated as the same
            // column; no match means a new column, which is added with identity and default.
            DbColumn oldColumn = oldTable.getColumns().stream().filter(c -> Objects.equals(c.getObjectId(), column.getObjectId())).findFirst().orElse(null);
            if (oldColumn == null) {
                sql.append(alter).append(" add ").append(columnDefinition(column, true, true)).append(";\n");
                continue;
            }
            if (!Objects.equals(column.getName(), oldColumn.getName())) {
                // sp_rename needs the "table.column" path plus the COLUMN type. The path uses the
                // already renamed table name with the old column name.
                sql.append("exec sp_rename N'").append((name + "." + regularize(oldColumn.getName(), true)).replace("'", "''"))
                        .append("', N'").append(column.getName().replace("'", "''")).append("', N'COLUMN';\n");
            }
            // Any difference in type name, length or nullability rewrites the column without
            // identity or default, which ALTER COLUMN cannot carry.
            if (!Objects.equals(column.getTypeName(), oldColumn.getTypeName()) || column.getLength() != oldColumn.getLength()
                    || column.isNullable() != oldColumn.isNullable()) {
                sql.append(alter).append(" alter column ").append(columnDefinition(column, false, false)).append(";\n");
            }
            // Only a non-blank new default produces statements. A column holds one default
            // constraint, so any old one is dropped first, looked up under the already renamed
            // column name.
            if (!Objects.equals(column.getValue(), oldColumn.getValue()) && column.getValue() != null && !column.getValue().isBlank()) {
                if (oldColumn.getValue() != null && !oldColumn.getValue().isBlank()) {
                    sql.append(dropDefaultSql(name, column.getName()));
                }
                sql.append(alter).append(" add default ").append(column.getValue()).append(" for ").append(regularize(column.getName(), true)).append(";\n");
            }
        }
        // Old columns whose object id no longer appears in the new table are dropped.
        for (DbColumn oldColumn : oldTable.getColumns()) {
            if (table.getColumns().stream().noneMatch(c -> Objects.equals(c.getObjectId(), oldColumn.getObjectId()))) {
                sql.append(alter).append(" drop column ").append(regularize(oldColumn.getName(), true)).append(";\n");
            }
        }
        for (DbTable.Constraint oldConstraint : oldTable.getConstraints()) {
            DbTable.Constraint constraint = table.getConstraints().stream().filter(c -> Objects.equals(c.getObjectId(), oldConstraint.getObjectId())).findFirst().orElse(null);
            // A constraint is dropped, by its old name, when it disappeared or its rendered text
            // differs. Two constraints that both render null count as equal and are kept.
            if (constraint == null || !Objects.equals(constraintDefinition(constraint, true), constraintDefinition(oldConstraint, true))) {
                sql.append(alter).append(" drop constraint ").append(regularize(oldConstraint.getName(), true)).append(";\n");
            }
        }
        for (DbTable.Constraint constraint : table.getConstraints()) {
            DbTable.Constraint oldConstraint = oldTable.getConstraints().stream().filter(c -> Objects.equals(c.getObjectId(), constraint.getObjectId())).findFirst().orElse(null);
            String definition = constraintDefinition(constraint, true);
            // New or changed constraints are added. A changed one was dropped above, which lets it
            // be re-added under the same name.
            if (definition != null && (oldConstraint == null || !Objects.equals(definition, constraintDefinition(oldConstraint, true)))) {
                sql.append(alter).append(" add ").append(definition).append(";\n");
            }
        }
        for (DbTable.Index oldIndex : oldTable.getIndices()) {
            if (oldIndex.isPrimaryIndex() || oldIndex.isConstraint()) continue;
            // Any change in name, column list, type or uniqueness drops the old index; its
            // replacement is created below, so renaming an index is done as drop plus create.
            DbTable.Index index = table.getIndices().stream().filter(i -> Objects.equals(i.getObjectId(), oldIndex.getObjectId())).findFirst().orElse(null);
            if (index == null || !Objects.equals(index.getIndexName(), oldIndex.getIndexName()) || !Objects.equals(index.getColumnNames(), oldIndex.getColumnNames())
                    || !Objects.equals(index.getType(), oldIndex.getType()) || index.isUnique() != oldIndex.isUnique()) {
                sql.append("drop index ").append(regularize(oldIndex.getIndexName(), true)).append(" on ").append(name).append(";\n");
            }
        }
        for (DbTable.Index index : table.getIndices()) {
            // The create loop applies the same exclusions as getTableDDL, and also skips indexes
            // that have no name.
            if (index.isPrimaryIndex() || index.isConstraint() || index.getIndexName() == null || index.getColumnNames() == null || index.getColumnNames().isEmpty()) continue;
            DbTable.Index oldIndex = oldTable.getIndices().stream().filter(i -> Objects.equals(i.getObjectId(), index.getObjectId())).findFirst().orElse(null);
            if (oldIndex == null || !Objects.equals(index.getIndexName(), oldIndex.getIndexName()) || !Objects.equals(index.getColumnNames(), oldIndex.getColumnNames())
                    || !Objects.equals(index.getType(), oldIndex.getType()) || index.isUnique() != oldIndex.isUnique()) {
                // The clustered keyword follows the same "CLUSTERED" prefix rule as getTableDDL.
                String kind = index.getType() != null && index.getType().toUpperCase(Locale.ROOT).startsWith("CLUSTERED") ? "clustered " : "";
                sql.append("create ").append(index.isUnique() ? "unique " : "").append(kind).append("index ")
                        .append(regularize(index.getIndexName(), true)).append(" on ").append(name).append(" (")
                        .append(index.getColumnNames().stream().map(c -> regularize(c, true)).collect(Collectors.joining(", "))).append(");\n");
            }
        }
        return sql.toString();
    }

    @Override
    public SqlWrapper getDisableForeignKeySQL() {
        // sp_MSforeachtable substitutes each table name for "?". That "?" is the procedure's own
        // token, not a JDBC parameter, so no params are bound. NOCHECK CONSTRAINT ALL suspends
        // foreign key and check constraints on every table.
        return new SqlWrapper("EXEC sp_MSforeachtable 'ALTER TABLE ? NOCHECK CONSTRAINT ALL'");
    }

    @Override
    public SqlWrapper getEnableForeignKeySQL() {
        // WITH CHECK re-validates existing rows while re-enabling, so the statement fails if any
        // row breaks a constraint.
        return new SqlWrapper("EXEC sp_MSforeachtable 'ALTER TABLE ? WITH CHECK CHECK CONSTRAINT ALL'");
    }

    @Override
    public List<Block> parseBlocks(String script) {
        // Delegates with no effective limit on top-level blocks.
        return parseBlocks(script, Integer.MAX_VALUE);
    }

    @Override
    public List<Block> parseBlocks(String script, int topLevelLimit) {
        // Null or whitespace-only scripts return an empty list without parsing.
        if (script == null || script.trim().isEmpty()) {
            return Collections.emptyList();
        }
        try {
            // The T-SQL parse result goes through the inherited withCommentBlocks and
            // checkTopLevelLimit. A TopLevelLimitException is rethrown so the limit error reaches
            // the caller instead of triggering the fallback. Any other parse failure is logged,
            // and the script is split by parseCommentBlocks under the same limit check.
            return checkTopLevelLimit(withCommentBlocks(script, TSqlAstParserUtil.parseScript(script, topLevelLimit)), topLevelLimit);
        } catch (TopLevelLimitException e) {
            throw e;
        } catch (Exception e) {
            log.error("Failed to parse SQL script into blocks.", e);
            return checkTopLevelLimit(parseCommentBlocks(script), topLevelLimit);
        }
    }

    @Override
    public boolean toggleIndex() {
        // Returns true, matching getEnableIndexSql and getDisableIndexSql above; toggleTrigger
        // does the same for the trigger statements.
        return true;
    }

    @Override
    public boolean toggleTrigger() {
        return true;
    }
}
