/*
 * Builds MySQL/MariaDB SQL text for the adapter layer: identifier quoting, STR_TO_DATE
 * expressions, mappings between type names, JDBC types and numeric constants, parameterised DML
 * for grid edits, DROP/RENAME statements, CREATE templates, ALTER diffs, CREATE TABLE DDL and
 * script splitting. The only mutable field, defaultSchema, is set by initDefaultSchema or
 * changeDefaultSchema and read by getQuerySql, so select text depends on whichever of the two ran
 * last. getTableDDL and getTableDiffSql share columnDefinition, constraintDefinition,
 * indexDefinition and literal, so both emit the same clause shapes. The DML builders return
 * SqlWrapper objects whose params list follows the order of the ? placeholders.
 */
package com.evdero.web.dialects;

import com.evdero.antlr4.TopLevelLimitException;
import com.evdero.antlr4.dto.Block;
import com.evdero.antlr4.mariadb.MariaDBParserUtil;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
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
 * What MySQL and MariaDB share: backquoted identifiers, databases as schemas, the
 * information_schema layout their workers read (constraint types "PRIMARY KEY", "UNIQUE",
 * "FOREIGN KEY", "CHECK"; index types BTREE, HASH, FULLTEXT, SPATIAL), ALTER TABLE syntax and
 * the MariaDB grammar for splitting scripts. {@link MySQLAdapter} and {@link MariaDBAdapter} are
 * separate classes because the UI picks views by the adapter's class.
 */
@Slf4j
public abstract class AbstractMySQLAdapter extends AbstractAdapter {
    /**
     * Null until initDefaultSchema or changeDefaultSchema runs; while it is null, getQuerySql
     * prefixes every non-blank schema name.
     */
    private String defaultSchema;

    @Override
    public ObjectType[] getRootTypes() {
        return new ObjectType[]{ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE, ObjectType.TRIGGER, ObjectType.EVENT};
    }

    @Override
    public void changeDefaultSchema(String schema) {
        this.defaultSchema = schema;
    }

    @Override
    public String getChangeSchemaSQL(String schema) {
        // The schema goes through regularize, e.g. "a#b" gives "USE `a#b`".
        return "USE " + regularize(schema, true);
    }

    @Override
    public String getDateExpression(String value, String format) {
        // value is placed between single quotes unchanged, and the format is converted with
        // precision 0, so "yyyy-MM-dd" yields STR_TO_DATE('<value>', '%Y-%m-%d') with no
        // fractional part.
        return "STR_TO_DATE('" + value + "', '" + convertDateFormater(format, 0) + "')";
    }

    @Override
    public String getTsExpression(String value, String format, int precision) {
        // Only the sign of precision matters: any positive value appends the same ".%f".
        return "STR_TO_DATE('" + value + "', '" + convertDateFormater(format, precision) + "')";
    }

    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        // LinkedHashMap keeps insertion order, so callers iterating it see PRIMARY KEY, UNIQUE,
        // FOREIGN KEY, CHECK in that order; each key equals its value.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("PRIMARY KEY", "PRIMARY KEY");
        map.put("UNIQUE", "UNIQUE");
        map.put("FOREIGN KEY", "FOREIGN KEY");
        map.put("CHECK", "CHECK");
        return map;
    }

    @Override
    public String[] getIndexTypes() {
        return new String[]{"BTREE", "HASH", "FULLTEXT", "SPATIAL"};
    }

    @Override
    public int toIndexTypeConstant(String indexType) {
        // Null or blank gives 0, which fromIndexTypeConstant maps to "unknown".
        if (indexType == null || indexType.isBlank()) {
            return 0;
        }
        // Input is trimmed, uppercased with Locale.ROOT so the result does not depend on the
        // default locale, and runs of whitespace are collapsed; " btree " gives "BTREE" and then
        // 3.
        return switch (indexType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ")) {
            case "BTREE", "INDEX", "NORMAL" -> 3;
            case "HASH" -> 4;
            case "FULLTEXT" -> 13;
            case "SPATIAL" -> 14;
            default -> 0;
        };
    }

    @Override
    public String fromIndexTypeConstant(int type) {
        return switch (type) {
            // 1 and 2 also give "BTREE", and toIndexTypeConstant turns that back into 3, so 1 ->
            // "BTREE" -> 3.
            case 1, 2, 3 -> "BTREE";
            case 4 -> "HASH";
            case 13 -> "FULLTEXT";
            case 14 -> "SPATIAL";
            default -> "unknown";
        };
    }

    @Override
    public int toConstraintTypeConstant(String constraintType) {
        if (constraintType == null || constraintType.isBlank()) {
            return 0;
        }
        // Accepts full names and letter codes; "foreign   key" collapses to "FOREIGN KEY" and
        // gives 4, and "R" and "F" give 4 as well.
        return switch (constraintType.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ")) {
            case "CHECK", "C" -> 1;
            case "PRIMARY KEY", "P" -> 2;
            case "UNIQUE", "U" -> 3;
            case "FOREIGN KEY", "R", "F" -> 4;
            default -> 0;
        };
    }

    @Override
    public String fromConstraintTypeConstant(int constraintType) {
        // Letter codes come back as full names, e.g. "P" -> 2 -> "PRIMARY KEY".
        return switch (constraintType) {
            case 1 -> "CHECK";
            case 2 -> "PRIMARY KEY";
            case 3 -> "UNIQUE";
            case 4 -> "FOREIGN KEY";
            default -> "unknown";
        };
    }

    /**
     * Turns a Java date pattern into a STR_TO_DATE / DATE_FORMAT one, e.g. "yyyy-MM-dd HH:mm:ss"
     * becomes "%Y-%m-%d %H:%i:%s"; a positive precision adds microseconds (".%f").
     */
    @Override
    public String convertDateFormater(String format, int precision) {
        // Order matters: yyyy is replaced before yy so a four-digit year becomes %Y and not %y%y,
        // and MM becomes %m before mm is read as minutes (%i). Tracing "dd/MM/yy hh:mm" gives
        // "%d/%m/%y %h:%i". Pattern letters not listed here are copied unchanged.
        String s = format;
        s = s.replace("yyyy", "%Y");
        s = s.replace("yy", "%y");
        s = s.replace("MM", "%m");
        s = s.replace("dd", "%d");
        s = s.replace("HH", "%H");
        s = s.replace("hh", "%h");
        s = s.replace("mm", "%i");
        s = s.replace("ss", "%s");
        if (precision > 0) {
            s = s + ".%f";
        }
        return s;
    }

    /**
     * A length or precision in parentheses and an UNSIGNED/ZEROFILL suffix are ignored, so
     * "int(11) unsigned" matches "int". Unknown names give OTHER.
     */
    @Override
    public int getSqlType(String typeName) {
        // The greedy parenthesis pattern removes everything from the first "(" to the last ")",
        // and only the words unsigned, signed and zerofill are stripped afterwards, so
        // "decimal(10,2) unsigned zerofill" becomes "decimal" while "double precision" stays
        // whole.
        String type = typeName.replaceAll("\\(.*\\)", "").replaceAll("(?i)\\s+(unsigned|zerofill|signed)", "")
                .trim().toLowerCase(Locale.ROOT);
        return switch (type) {
            case "bit" -> Types.BIT;
            case "bool", "boolean" -> Types.BOOLEAN;
            case "tinyint" -> Types.TINYINT;
            case "smallint" -> Types.SMALLINT;
            case "mediumint", "int", "integer" -> Types.INTEGER;
            case "bigint" -> Types.BIGINT;
            case "decimal", "numeric" -> Types.DECIMAL;
            case "float" -> Types.REAL;
            case "double", "double precision", "real" -> Types.DOUBLE;
            case "char" -> Types.CHAR;
            case "varchar", "enum", "set" -> Types.VARCHAR;
            case "tinytext", "text", "mediumtext", "longtext", "json" -> Types.LONGVARCHAR;
            case "binary" -> Types.BINARY;
            case "varbinary" -> Types.VARBINARY;
            case "tinyblob", "blob", "mediumblob", "longblob" -> Types.LONGVARBINARY;
            case "date" -> Types.DATE;
            case "time" -> Types.TIME;
            case "datetime", "timestamp" -> Types.TIMESTAMP;
            case "year" -> Types.DATE;
            default -> Types.OTHER;
        };
    }

    @Override
    public String getNativeType(int sqlType) {
        // The mapping is lossy in both directions: BOOLEAN gives "tinyint(1)", but
        // getSqlType("tinyint(1)") gives TINYINT. CLOB and SQLXML both give "longtext". Unmapped
        // codes, including OTHER, give "text".
        return switch (sqlType) {
            case Types.BIT -> "bit";
            case Types.BOOLEAN -> "tinyint(1)";
            case Types.TINYINT -> "tinyint";
            case Types.SMALLINT -> "smallint";
            case Types.INTEGER -> "int";
            case Types.BIGINT -> "bigint";
            case Types.DECIMAL, Types.NUMERIC -> "decimal";
            case Types.REAL, Types.FLOAT -> "float";
            case Types.DOUBLE -> "double";
            case Types.CHAR, Types.NCHAR -> "char";
            case Types.VARCHAR, Types.NVARCHAR -> "varchar";
            case Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB, Types.SQLXML -> "longtext";
            case Types.BINARY -> "binary";
            case Types.VARBINARY -> "varbinary";
            case Types.LONGVARBINARY, Types.BLOB -> "longblob";
            case Types.DATE -> "date";
            case Types.TIME, Types.TIME_WITH_TIMEZONE -> "time";
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "datetime";
            default -> "text";
        };
    }

    @Override
    public List<ObjectType> exportableType() {
        return List.of(ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE, ObjectType.TRIGGER, ObjectType.EVENT);
    }

    /**
     * The database prefix is left out for objects of the current default database.
     */
    @Override
    public String getQuerySql(DbObject object, String schema) {
        // The comparison with defaultSchema is exact and case-sensitive, so with default "shop" an
        // object in "Shop" still gets a prefix.
        String name = regularize(object.getObjectName(), true);
        if (object.getSchemaName() == null || object.getSchemaName().isBlank()
                || object.getSchemaName().equals(defaultSchema)) {
            return "select t.* from " + name + " t";
        }
        return "select t.* from " + regularize(object.getSchemaName(), true) + "." + name + " t";
    }

    @Override
    public Optional<String> getPreviewQuerySql(DbObject object, String schema, String objName, int limit) {
        // A limit of zero or less gives an empty Optional, so no preview is run; a limit of 50
        // appends " limit 50" to the plain select.
        if (limit <= 0) return Optional.empty();
        return Optional.of(getQuerySql(object, schema) + " limit " + limit);
    }

    @Override
    public String getEditSql(DbObject object, String schema) {
        // Editing uses the same select as querying, with no row limit.
        return getQuerySql(object, schema);
    }

    /**
     * The database named in the connection is the default when the server lists it; otherwise
     * the first listed one.
     */
    @Override
    public String initDefaultSchema(List<DBSchema> schemas, DbCfg cfg) {
        // The configured name must match a listed schema exactly. If it doesn't match and the list
        // is empty, defaultSchema keeps its earlier value (null at first), and that value is
        // returned.
        String sid = cfg.getDbSid();
        if (sid != null && schemas.stream().anyMatch(s -> s.getSchemaName().equals(sid))) {
            defaultSchema = sid;
        } else if (!schemas.isEmpty()) {
            defaultSchema = schemas.getFirst().getSchemaName();
        }
        return defaultSchema;
    }

    @Override
    public String getDefaultSchema() {
        return defaultSchema;
    }

    /**
     * Names already in backquotes pass through; names with characters outside letters, digits,
     * "_" and "$" or starting with a digit are backquoted (inner backquotes doubled). Case is kept,
     * since table names may be case sensitive on the server.
     */
    @Override
    public String regularize(String name, boolean force) {
        // An already backquoted name is returned without re-escaping; the length check means a
        // lone "`" is not treated as quoted and goes on to the checks below. Null and empty names
        // come back as they are.
        if (name == null || name.isEmpty() || (name.startsWith("`") && name.endsWith("`") && name.length() > 1)) {
            return name;
        }
        // A "#" always forces backquotes, and inner backquotes are doubled, e.g. "a`#" becomes
        // "`a``#`".
        if (StringUtils.hasComplicateCase(name, false) || name.indexOf('#') >= 0) {
            return "`" + name.replace("`", "``") + "`";
        }
        return name;
    }

    @Override
    public String getQualifiedTableName(String schema, String tableName) {
        // Each part is regularized separately, e.g. ("s", "t#1") gives s.`t#1`; a blank schema
        // leaves the name unqualified.
        if (schema == null || schema.isBlank()) {
            return regularize(tableName, true);
        }
        return regularize(schema, true) + "." + regularize(tableName, true);
    }

    private String qualified(DbObject object) {
        return getQualifiedTableName(object.getSchemaName(), object.getObjectName());
    }

    @Override
    public SqlWrapper getDropIndexSql(DbObject object) {
        // The argument must be a DbTable.Index, otherwise the cast throws ClassCastException. The
        // object name is used when the index name is null, and MySQL's DROP INDEX needs the ON
        // table clause.
        DbTable.Index index = (DbTable.Index) object;
        return new SqlWrapper("drop index %s on %s".formatted(regularize(index.getIndexName() != null ? index.getIndexName() : index.getObjectName(), true),
                getQualifiedTableName(index.getSchemaName(), index.getTableName())));
    }

    @Override
    public SqlWrapper getDropTriggerSql(DbObject object) {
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
    public SqlWrapper getDropFunctionSql(DbObject object) {
        return new SqlWrapper("drop function " + qualified(object));
    }

    @Override
    public SqlWrapper getDropProcedureSql(DbObject object) {
        return new SqlWrapper("drop procedure " + qualified(object));
    }

    @Override
    public SqlWrapper getDropEventSql(DbObject object) {
        return new SqlWrapper("drop event " + qualified(object));
    }

    @Override
    public SqlWrapper getRenameTableSql(String schema, String oldName, String newName) {
        // Both names are qualified with the same schema, so this statement keeps the table in its
        // database.
        return new SqlWrapper("rename table %s to %s".formatted(getQualifiedTableName(schema, oldName), getQualifiedTableName(schema, newName)));
    }

    /**
     * Inserts the changed, non-null values of the edited table's columns; unset columns take their
     * defaults.
     */
    @Override
    public SqlWrapper getInsertSqlWrapper(String schema, String table, DbData.Column refColumn, ArrayList<DbData.Column> columns, Map<String, ColumnValue> valueMap) {
        // Columns are skipped when they are aliased, belong to a different table than refColumn
        // (as in a join), are unchanged, are null, or are ROWID. With changed a=1 and b='x' this
        // gives "insert into t (a, b) values (?, ?)" with params [1, 'x']. With nothing changed it
        // gives "insert into t () values ()", which MySQL runs as a row of all defaults.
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
        String sql = "insert into %s (%s) values (%s)".formatted(getQualifiedTableName(schema, table),
                String.join(", ", names), String.join(", ", Collections.nCopies(names.size(), "?")));
        return new SqlWrapper(sql, params);
    }

    /**
     * Sets the changed columns and finds the row by the reference key columns' original values.
     */
    @Override
    public SqlWrapper getUpdateSqlWrapper(String schema, String table, DbData.Column refColumn, ArrayList<DbData.Column> columns, Map<String, ColumnValue> valueMap) {
        StringJoiner sets = new StringJoiner(", ");
        List<Object> params = new ArrayList<>();
        for (DbData.Column column : columns) {
            if (column.isAliased() || !column.getTableName().equalsIgnoreCase(refColumn.getTableName())) {
                continue;
            }
            ColumnValue value = valueMap.get(column.getColumnKey());
            // Unlike the insert, a changed value of null is kept here, so an update can set a
            // column to NULL.
            if (value == null || !value.isChanged() || value.getType() == Types.ROWID) {
                continue;
            }
            sets.add(regularize(column.getName(), true) + " = ?");
            params.add(value.getValue());
        }
        // When no column changed, the key columns are set to themselves, so the statement stays
        // valid and changes nothing.
        if (sets.length() == 0) {
            refColumn.getRefColumnNames().forEach(name -> sets.add(regularize(name, true) + " = " + regularize(name, true)));
        }
        // The key parameters are appended after the SET parameters, which matches placeholder
        // order: "set b = ? where id = ?" carries [newB, originalId].
        StringJoiner conditions = keyConditions(refColumn, columns, valueMap, params);
        return new SqlWrapper("update %s set %s where %s".formatted(getQualifiedTableName(schema, table), sets, conditions), params);
    }

    @Override
    public SqlWrapper getDeleteSqlWrapper(String schema, String table, DbData.Column refColumn, ArrayList<DbData.Column> columns, Map<String, ColumnValue> valueMap) {
        List<Object> params = new ArrayList<>();
        // Only the key conditions are built, so params holds just the key values.
        StringJoiner conditions = keyConditions(refColumn, columns, valueMap, params);
        return new SqlWrapper("delete from %s where %s".formatted(getQualifiedTableName(schema, table), conditions), params);
    }

    private StringJoiner keyConditions(DbData.Column refColumn, List<DbData.Column> columns, Map<String, ColumnValue> valueMap, List<Object> params) {
        StringJoiner conditions = new StringJoiner(" and ");
        for (DbData.Column column : columns) {
            // Key columns are matched by name against refColumn's key list and by table,
            // case-insensitively. The original value is preferred, so a key edited in the same row
            // still finds the stored row. A key column with no entry in valueMap throws
            // NullPointerException.
            if (refColumn.getRefColumnNames().contains(column.getName())
                    && column.getTableName().equalsIgnoreCase(refColumn.getTableName())) {
                conditions.add(regularize(column.getName(), true) + " = ?");
                params.add(valueMap.get(column.getColumnKey()).getOriginalValueOrCurrent());
            }
        }
        return conditions;
    }

    @Override
    public String getCreateTableSql(String schema) {
        // formatted fills %s with the schema and turns %%s into a literal %s, which is left for a
        // later format with the object name; schema "db" gives "create table db.%s (".
        return """
                -- Example
                create table %s.%%s (
                    id bigint not null auto_increment comment 'Column Comment',
                    col_1 varchar(255) not null,
                    col_2 datetime default current_timestamp,
                    primary key (id),
                    key idx_col_2 (col_2)
                ) engine = InnoDB comment = 'Table Comment';
                """.formatted(regularize(schema, true));
    }

    @Override
    public String getCreateViewSql(String schema) {
        // The view template has two name slots after schema formatting: the view name first, then
        // the source table.
        return """
                -- Example
                create or replace view %s.%%s as select col_1, col_2 from %s.%%s;
                """.formatted(regularize(schema, true), regularize(schema, true));
    }

    @Override
    public String getCreateFunctionSql(String schema) {
        // The delimiter lines are mysql client commands; they let the semicolon inside the body
        // stay part of the function.
        return """
                -- Example
                delimiter //
                create function %s.%%s(p_1 int) returns int
                deterministic
                begin
                    return p_1 + 1;
                end //
                delimiter ;
                """.formatted(regularize(schema, true));
    }

    @Override
    public String getCreateProcedureSql(String schema) {
        return """
                -- Example
                delimiter //
                create procedure %s.%%s(in p_1 int, out p_2 int)
                begin
                    set p_2 = p_1 + 1;
                end //
                delimiter ;
                """.formatted(regularize(schema, true));
    }

    @Override
    public String getCreateTriggerSql(String schema) {
        return """
                -- Example
                create trigger %s.%%s
                before insert on %s.%%s
                for each row
                set new.col_2 = now();
                """.formatted(regularize(schema, true), regularize(schema, true));
    }

    @Override
    public String getCreateIndexSql(String schema) {
        // "[unique]" is literal text for the user to edit; the first %s is the index name and the
        // second is the table.
        return """
                -- Example
                create [unique] index %%s on %s.%%s (col_1);
                """.formatted(regularize(schema, true));
    }

    /**
     * ALTER statements that turn oldTable into table. Columns, constraints and indexes are matched
     * by object id, so a renamed column becomes a CHANGE rather than a drop and an add.
     */
    @Override
    protected String getTableDiffSql(DbTable table, DbTable oldTable) {
        // Statement order: the rename comes first, so every later ALTER targets the new name.
        // Table options follow, then column add/change/modify, then column drops. Constraints and
        // indexes are dropped before they are added, so a changed one can be recreated under the
        // same name.
        StringBuilder sql = new StringBuilder();
        String oldName = getQualifiedTableName(oldTable.getSchemaName(), oldTable.getName());
        String name = getQualifiedTableName(table.getSchemaName(), table.getName());
        if (!Objects.equals(table.getName(), oldTable.getName())) {
            sql.append("rename table ").append(oldName).append(" to ").append(name).append(";\n");
        }
        String alter = "alter table " + name;
        if (!Objects.equals(table.getComment(), oldTable.getComment())) {
            // If the new comment is null, literal gives '', which clears the comment.
            sql.append(alter).append(" comment = ").append(literal(table.getComment())).append(";\n");
        }
        // The engine is emitted only when the new table names one, so a blank engine leaves the
        // old one in place.
        if (table.getEngine() != null && !table.getEngine().isBlank() && !Objects.equals(table.getEngine(), oldTable.getEngine())) {
            sql.append(alter).append(" engine = ").append(table.getEngine()).append(";\n");
        }
        // auto_increment is emitted only when it is positive and differs from the old value.
        if (table.getAutoIncrement() > 0 && table.getAutoIncrement() != oldTable.getAutoIncrement()) {
            sql.append(alter).append(" auto_increment = ").append(table.getAutoIncrement()).append(";\n");
        }
        for (DbColumn column : table.getColumns()) {
            // A skipped column still counts as present in the drop loop below, because that loop
            // looks at all of table's columns by id, so its old version is not dropped.
            if (column.getName() == null || column.getName().isBlank() || column.getTypeName() == null || column.getTypeName().isBlank()) {
                log.warn("Column {} is not complete, skipping", column);
                continue;
            }
            DbColumn oldColumn = oldTable.getColumns().stream().filter(c -> Objects.equals(c.getObjectId(), column.getObjectId())).findFirst().orElse(null);
            if (oldColumn == null) {
                sql.append(alter).append(" add column ").append(columnDefinition(column)).append(";\n");
            } else if (!Objects.equals(column.getName(), oldColumn.getName())) {
                sql.append(alter).append(" change column ").append(regularize(oldColumn.getName(), true)).append(" ")
                        .append(columnDefinition(column)).append(";\n");
            } else if (!Objects.equals(column.getTypeName(), oldColumn.getTypeName())
                    || column.isNullable() != oldColumn.isNullable()
                    || !Objects.equals(column.getValue(), oldColumn.getValue())
                    || !Objects.equals(column.getComment(), oldColumn.getComment())) {
                // Only type name, nullability, default value and comment trigger MODIFY.
                sql.append(alter).append(" modify column ").append(columnDefinition(column)).append(";\n");
            }
        }
        for (DbColumn oldColumn : oldTable.getColumns()) {
            // Old columns whose id matches no new column are dropped.
            if (table.getColumns().stream().noneMatch(c -> Objects.equals(c.getObjectId(), oldColumn.getObjectId()))) {
                sql.append(alter).append(" drop column ").append(regularize(oldColumn.getName(), true)).append(";\n");
            }
        }
        for (DbTable.Constraint oldConstraint : oldTable.getConstraints()) {
            DbTable.Constraint constraint = table.getConstraints().stream().filter(c -> Objects.equals(c.getObjectId(), oldConstraint.getObjectId())).findFirst().orElse(null);
            // A changed constraint is dropped here and re-added by the next loop.
            if (constraint == null || !sameConstraint(constraint, oldConstraint)) {
                sql.append(alter).append(" ").append(dropConstraint(oldConstraint)).append(";\n");
            }
        }
        for (DbTable.Constraint constraint : table.getConstraints()) {
            DbTable.Constraint oldConstraint = oldTable.getConstraints().stream().filter(c -> Objects.equals(c.getObjectId(), constraint.getObjectId())).findFirst().orElse(null);
            if (oldConstraint == null || !sameConstraint(constraint, oldConstraint)) {
                // Diffs always include CHECK, so a CHECK with a condition is re-added; a null
                // definition (incomplete or unknown type) is skipped.
                String definition = constraintDefinition(constraint, true);
                if (definition != null) {
                    sql.append(alter).append(" add ").append(definition).append(";\n");
                }
            }
        }
        for (DbTable.Index oldIndex : oldTable.getIndices()) {
            // Primary and constraint-backed indexes are left to the constraint loops above.
            if (oldIndex.isConstraint() || oldIndex.isPrimaryIndex()) {
                continue;
            }
            DbTable.Index index = table.getIndices().stream().filter(i -> Objects.equals(i.getObjectId(), oldIndex.getObjectId())).findFirst().orElse(null);
            if (index == null || !sameIndex(index, oldIndex)) {
                sql.append(alter).append(" drop index ").append(regularize(oldIndex.getIndexName(), true)).append(";\n");
            }
        }
        for (DbTable.Index index : table.getIndices()) {
            if (index.isConstraint() || index.isPrimaryIndex()) {
                continue;
            }
            // An old index whose new version differs has already been dropped in the loop above;
            // if that new version is incomplete, it is skipped here and not added.
            if (index.getIndexName() == null || index.getIndexName().isBlank() || index.getColumnNames() == null || index.getColumnNames().isEmpty()) {
                log.warn("Index {} is not complete, skipping", index);
                continue;
            }
            DbTable.Index oldIndex = oldTable.getIndices().stream().filter(i -> Objects.equals(i.getObjectId(), index.getObjectId())).findFirst().orElse(null);
            if (oldIndex == null || !sameIndex(index, oldIndex)) {
                sql.append(alter).append(" add ").append(indexDefinition(index)).append(";\n");
            }
        }
        return sql.toString();
    }

    private static boolean sameConstraint(DbTable.Constraint a, DbTable.Constraint b) {
        // Column lists are compared as lists, so [a, b] and [b, a] differ and the constraint is
        // dropped and re-added.
        return Objects.equals(a.getName(), b.getName()) && Objects.equals(a.getType(), b.getType())
                && Objects.equals(a.getColumnNames(), b.getColumnNames()) && Objects.equals(a.getCondition(), b.getCondition())
                && Objects.equals(a.getRefSchema(), b.getRefSchema()) && Objects.equals(a.getRefTable(), b.getRefTable())
                && Objects.equals(a.getRefColumns(), b.getRefColumns());
    }

    private static boolean sameIndex(DbTable.Index a, DbTable.Index b) {
        // Type is compared case-sensitively, so "btree" and "BTREE" count as a change.
        return Objects.equals(a.getIndexName(), b.getIndexName()) && Objects.equals(a.getColumnNames(), b.getColumnNames())
                && Objects.equals(a.getType(), b.getType()) && a.isUnique() == b.isUnique();
    }

    private String dropConstraint(DbTable.Constraint constraint) {
        // String.valueOf turns a null type into "NULL", which falls to the default branch. A
        // primary key is dropped without a name, and a UNIQUE constraint is dropped as an index
        // because MySQL stores it as one.
        return switch (String.valueOf(constraint.getType()).toUpperCase(Locale.ROOT)) {
            case "PRIMARY KEY" -> "drop primary key";
            case "FOREIGN KEY" -> "drop foreign key " + regularize(constraint.getName(), true);
            case "UNIQUE" -> "drop index " + regularize(constraint.getName(), true);
            default -> "drop constraint " + regularize(constraint.getName(), true);
        };
    }

    private String quotedColumns(List<String> columnNames) {
        // Each column name is regularized and the names are joined with ", ".
        return columnNames.stream().map(c -> regularize(c, true)).collect(Collectors.joining(", "));
    }

    /**
     * Table-level definition of a constraint, or null for an incomplete one / an excluded CHECK.
     */
    private String constraintDefinition(DbTable.Constraint constraint, boolean withCheck) {
        String type = String.valueOf(constraint.getType()).toUpperCase(Locale.ROOT);
        // Only CHECK may lack a column list; any other type without columns is logged and skipped.
        boolean keyed = !type.equals("CHECK");
        if (keyed && (constraint.getColumnNames() == null || constraint.getColumnNames().isEmpty())) {
            log.warn("Constraint {} is not complete, skipping", constraint);
            return null;
        }
        // The primary key gets no name clause because MySQL always names it PRIMARY; other
        // constraints are named when a name is set.
        String named = constraint.getName() == null || constraint.getName().isBlank() || type.equals("PRIMARY KEY")
                ? "" : "constraint " + regularize(constraint.getName(), true) + " ";
        return switch (type) {
            case "PRIMARY KEY" -> "primary key (" + quotedColumns(constraint.getColumnNames()) + ")";
            case "UNIQUE" -> named + "unique (" + quotedColumns(constraint.getColumnNames()) + ")";
            // refColumns is a comma-separated string split on commas with surrounding spaces, so
            // "id , code" gives "id, code" after each part is regularized.
            case "FOREIGN KEY" -> named + "foreign key (" + quotedColumns(constraint.getColumnNames()) + ") references "
                    + getQualifiedTableName(constraint.getRefSchema(), constraint.getRefTable()) + " ("
                    + (constraint.getRefColumns() == null ? "" : List.of(constraint.getRefColumns().split("\\s*,\\s*")).stream()
                    .map(c -> regularize(c, true)).collect(Collectors.joining(", "))) + ")";
            // The condition is placed inside check ( ) verbatim; null is returned when withCheck
            // is false or the condition is blank.
            case "CHECK" -> withCheck && constraint.getCondition() != null && !constraint.getCondition().isBlank()
                    ? named + "check (" + constraint.getCondition() + ")" : null;
            // Types not listed give null, which both callers skip.
            default -> null;
        };
    }

    private String indexDefinition(DbTable.Index index) {
        // A null type becomes "", which picks the unique or plain prefix. FULLTEXT and SPATIAL
        // ignore isUnique.
        String type = index.getType() == null ? "" : index.getType().toUpperCase(Locale.ROOT);
        String prefix = switch (type) {
            case "FULLTEXT" -> "fulltext index ";
            case "SPATIAL" -> "spatial index ";
            default -> index.isUnique() ? "unique index " : "index ";
        };
        // Only HASH and BTREE add a USING clause after the column list, e.g. unique BTREE idx on
        // a, b gives "unique index idx (a, b) using BTREE".
        String using = type.equals("HASH") || type.equals("BTREE") ? " using " + type : "";
        return prefix + regularize(index.getIndexName(), true) + " (" + quotedColumns(index.getColumnNames()) + ")" + using;
    }

    private static String literal(String text) {
        // Backslashes are doubled because MySQL treats them as escapes in string literals by
        // default, and single quotes are doubled: it's gives 'it''s'. Null gives ''.
        return text == null ? "''" : "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * A column definition as CREATE/ALTER TABLE take it. The default comes from
     * information_schema: keyword and function defaults (CURRENT_TIMESTAMP, now()) and quoted
     * literals pass as they are, other text is quoted by DbColumn; a NULL default is left out.
     */
    protected String columnDefinition(DbColumn column) {
        // The type name is written as stored (e.g. varchar(255)). Temporal types get the length
        // appended as fractional precision, so datetime with length 3 gives datetime(3); this
        // happens only when the type name is exactly datetime, timestamp or time.
        StringBuilder sb = new StringBuilder(regularize(column.getName(), true)).append(" ").append(column.getTypeName());
        String typeName = column.getTypeName().toLowerCase(Locale.ROOT);
        if ((typeName.equals("datetime") || typeName.equals("timestamp") || typeName.equals("time")) && column.getLength() > 0) {
            sb.append("(").append(column.getLength()).append(")");
        }
        // Nullability is always stated explicitly, so a MODIFY never keeps the old setting by
        // default.
        sb.append(column.isNullable() ? " null" : " not null");
        if (column.isIdentity()) {
            sb.append(" auto_increment");
        }
        String value = column.getValue();
        if (value != null && !value.isBlank() && !value.equalsIgnoreCase("NULL")) {
            String upper = value.toUpperCase(Locale.ROOT);
            // Numbers match -?\d+(\.\d+)?, so "0" and "-1.5" stay unquoted; text starting with a
            // quote or parenthesis, CURRENT_TIMESTAMP... and FUNCTION_REGEX matches also stay as
            // written, and anything else goes through getDefaultValue.
            boolean expression = upper.startsWith("CURRENT_TIMESTAMP") || upper.matches(DbColumn.FUNCTION_REGEX.toUpperCase(Locale.ROOT))
                    || upper.matches("-?\\d+(\\.\\d+)?") || value.startsWith("'") || value.startsWith("(");
            sb.append(" default ").append(expression ? value : column.getDefaultValue());
        }
        if (column.getComment() != null && !column.getComment().isBlank()) {
            sb.append(" comment ").append(literal(column.getComment()));
        }
        return sb.toString();
    }

    @Override
    public String getTableDDL(DbTable table, ObjectOption option) {
        // withSchema decides whether the table name carries its database.
        String tableName = option.isWithSchema() ? getQualifiedTableName(table.getSchemaName(), table.getName())
                : regularize(table.getName(), true);
        List<String> lines = new ArrayList<>();
        for (DbColumn column : table.getColumns()) {
            lines.add(columnDefinition(column));
        }
        for (DbTable.Constraint constraint : table.getConstraints()) {
            // Constraints follow the columns, and option.isWithCheck decides whether CHECK
            // constraints are emitted.
            String definition = constraintDefinition(constraint, option.isWithCheck());
            if (definition != null) {
                lines.add(definition);
            }
        }
        if (option.isWithIndex()) {
            for (DbTable.Index index : table.getIndices()) {
                // Indexes are emitted inside the table body only with withIndex; primary and
                // constraint indexes are excluded because the constraints already produced them,
                // and indexes without columns are skipped.
                if (!index.isConstraint() && !index.isPrimaryIndex() && index.getColumnNames() != null && !index.getColumnNames().isEmpty()) {
                    lines.add(indexDefinition(index));
                }
            }
        }
        // Each definition goes on its own line, indented four spaces, separated by commas.
        StringBuilder ddl = new StringBuilder("create table ").append(tableName).append(" (\n    ")
                .append(String.join(",\n    ", lines)).append("\n)");
        if (table.getEngine() != null && !table.getEngine().isBlank()) {
            ddl.append(" engine = ").append(table.getEngine());
        }
        if (table.getCollation() != null && !table.getCollation().isBlank()) {
            ddl.append(" collate = ").append(table.getCollation());
        }
        // Engine and collation are written whenever they are set, while the comment also needs
        // withComment.
        if (option.isWithComment() && table.getComment() != null && !table.getComment().isBlank()) {
            ddl.append(" comment = ").append(literal(table.getComment()));
        }
        ddl.append(";\n");
        if (option.isWithTrigger()) {
            // Trigger definitions are appended verbatim as separate statements after the CREATE
            // TABLE.
            for (DbTrigger trigger : table.getTriggers()) {
                if (trigger.getDefinition() != null && !trigger.getDefinition().isBlank()) {
                    ddl.append(trigger.getDefinition()).append(";\n");
                }
            }
        }
        return ddl.toString();
    }

    @Override
    public SqlWrapper getDisableForeignKeySQL() {
        // FOREIGN_KEY_CHECKS is a session setting, so it stays off on this connection until
        // getEnableForeignKeySQL's statement runs.
        return new SqlWrapper("SET FOREIGN_KEY_CHECKS = 0");
    }

    @Override
    public SqlWrapper getEnableForeignKeySQL() {
        return new SqlWrapper("SET FOREIGN_KEY_CHECKS = 1");
    }

    @Override
    public List<Block> parseBlocks(String script) {
        // Integer.MAX_VALUE means no top-level limit.
        return parseBlocks(script, Integer.MAX_VALUE);
    }

    /**
     * Parse-limit errors reach the caller; other parser failures fall back to comment-based
     * splitting.
     */
    @Override
    public List<Block> parseBlocks(String script, int topLevelLimit) {
        // A null or blank script returns an empty list without invoking the parser.
        if (script == null || script.trim().isEmpty()) {
            return Collections.emptyList();
        }
        try {
            // The parsed blocks are merged with comment blocks before the limit check; the
            // specific catch must stay ahead of the general one so a limit error is rethrown
            // rather than handled as a parse failure.
            return checkTopLevelLimit(withCommentBlocks(script, MariaDBParserUtil.parseScript(script, topLevelLimit)), topLevelLimit);
        } catch (TopLevelLimitException e) {
            throw e;
        } catch (Exception e) {
            log.error("Failed to parse SQL script into blocks.", e);
            // The fallback result goes through the same limit check, so a TopLevelLimitException
            // can also come from this path.
            return checkTopLevelLimit(parseCommentBlocks(script), topLevelLimit);
        }
    }
}
