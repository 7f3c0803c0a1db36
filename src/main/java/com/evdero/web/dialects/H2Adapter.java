/*
 * Adapts the shared database-tool base class to H2: it supplies the root object types, server info
 * queries, type and index/constraint code mappings, and the SQL text for queries, previews, drops,
 * enable/disable actions and creation templates. Row edits become parameterized INSERT, UPDATE and
 * DELETE statements, and the order of the ? marks matches the value list in the returned
 * SqlWrapper. getTableDiffSql pairs an edited table with its earlier copy by object id and emits
 * ALTER, COMMENT, CREATE and DROP lines, while getTableDDL renders a full CREATE TABLE plus index
 * statements. The only state is defaultSchema, which initDefaultSchema sets and getDefaultSchema
 * reads.
 */
package com.evdero.web.dialects;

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
import com.evdero.web.base.AbstractAdapter;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class H2Adapter extends AbstractAdapter {
    /**
     * Stays null until initDefaultSchema runs, and getDefaultSchema answers PUBLIC in that case;
     * changeDefaultSchema leaves it unchanged.
     */
    private String defaultSchema;

    @Override
    public ObjectType[] getRootTypes() {
        // A new array is built on each call, so a caller that modifies the result does not affect
        // later calls.
        return new ObjectType[]{ObjectType.TABLE, ObjectType.VIEW, ObjectType.FUNCTION, ObjectType.PROCEDURE, ObjectType.SEQUENCE, ObjectType.TRIGGER};
    }

    /**
     * Has an empty body, so neither defaultSchema nor any other state changes here; the text of a
     * schema switch comes from getChangeSchemaSQL.
     */
    @Override
    public void changeDefaultSchema(String schema) {

    }

    @Override
    public String getChangeSchemaSQL(String schema) {
        // The name is appended as given, with no quoting: schema APP gives SET SCHEMA APP.
        return "SET SCHEMA " + schema;
    }

    @Override
    public List<DbInfoQuery> getInfoQueries() {
        // Each query yields info_key/info_value rows. The scalar subqueries wrapped in COALESCE
        // turn a missing settings row into an empty string, so the Database Path and Engine
        // Version keys still produce a row. The Configuration query returns only those of the five
        // listed settings that exist.
        return List.of(
                infoQuery(
                        "Server",
                        """
                        SELECT 'Catalog' AS info_key, CATALOG_NAME AS info_value
                        FROM INFORMATION_SCHEMA.INFORMATION_SCHEMA_CATALOG_NAME
                        UNION ALL
                        SELECT 'Current Schema', CURRENT_SCHEMA()
                        UNION ALL
                        SELECT 'Current User', CURRENT_USER()
                        UNION ALL
                        SELECT 'Database Path', COALESCE((SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'info.FILE_NAME'), '')
                        """
                ),
                infoQuery(
                        "Versions",
                        """
                        SELECT 'H2 Version' AS info_key, H2VERSION() AS info_value
                        UNION ALL
                        SELECT 'Engine Version', COALESCE((SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'info.VERSION'), '')
                        """
                ),
                infoQuery(
                        "Configuration",
                        """
                        SELECT SETTING_NAME AS info_key, SETTING_VALUE AS info_value
                        FROM INFORMATION_SCHEMA.SETTINGS
                        WHERE SETTING_NAME IN (
                            'MODE',
                            'DATABASE_TO_LOWER',
                            'DEFAULT_NULL_ORDERING',
                            'QUERY_TIMEOUT',
                            'MAX_MEMORY_ROWS'
                        )
                        """
                )
        );
    }

    @Override
    public String getDateExpression(String value, String format) {
        // Precision 0 makes convertDateFormater return the format unchanged, so only whole-second
        // patterns apply to plain dates.
        String convertedFormat = convertDateFormater(format, 0);
        // Both arguments are placed inside single quotes as they are: value v and format
        // yyyy-MM-dd give PARSEDATETIME('v', 'yyyy-MM-dd').
        return String.format("PARSEDATETIME('%s', '%s')", value, convertedFormat);
    }

    @Override
    public String getTsExpression(String value, String format, int precision) {
        // The precision becomes fraction letters on the pattern: precision 3 with HH:mm:ss gives
        // HH:mm:ss.SSS inside the PARSEDATETIME call.
        String convertedFormat = convertDateFormater(format, precision);
        return String.format("PARSEDATETIME('%s', '%s')", value, convertedFormat);
    }

    @Override
    public String[] getTypeNames() {
        // This list is wider than the names getSqlType maps; it maps only five names and returns
        // Types.OTHER for the rest, BIGINT and UUID included.
        return new String[]{
                "INT", "INTEGER", "BIGINT", "SMALLINT", "TINYINT", "DECIMAL", "NUMERIC",
                "REAL", "DOUBLE", "FLOAT", "BOOLEAN", "CHAR", "VARCHAR", "CLOB",
                "BINARY", "VARBINARY", "BLOB", "DATE", "TIME", "TIMESTAMP",
                "UUID", "ARRAY", "OTHER"
        };
    }

    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        // LinkedHashMap keeps insertion order, so callers iterating it see PRIMARY KEY, UNIQUE,
        // CHECK, FOREIGN KEY in that order; each key equals its value.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("PRIMARY KEY", "PRIMARY KEY");
        map.put("UNIQUE", "UNIQUE");
        map.put("CHECK", "CHECK");
        map.put("FOREIGN KEY", "FOREIGN KEY");
        return map;
    }

    @Override
    public String[] getIndexTypes() {
        // toIndexTypeConstant accepts each of these three names, and fromIndexTypeConstant turns
        // the resulting codes back into the same names.
        return new String[]{"PRIMARY KEY", "UNIQUE", "INDEX"};
    }

    @Override
    public int toIndexTypeConstant(String type) {
        // Null or blank input gives 0, the same code as any unrecognized name.
        if (type == null || type.isBlank()) {
            return 0;
        }
        // Trimming, uppercasing with Locale.ROOT and collapsing runs of whitespace let input such
        // as ' primary   key ' reach the PRIMARY KEY case.
        String normalized = type.trim().toUpperCase(java.util.Locale.ROOT).replaceAll("\\s+", " ");
        // 17 is paired with PRIMARY KEY only inside this class; fromIndexTypeConstant must keep
        // the same number for the round trip to hold.
        return switch (normalized) {
            case "PRIMARY KEY" -> 17;
            case "UNIQUE" -> DatabaseMetaData.tableIndexHashed;
            // NORMAL is taken as another spelling of INDEX; mapping its code back yields INDEX,
            // not NORMAL.
            case "INDEX", "NORMAL" -> DatabaseMetaData.tableIndexClustered;
            default -> 0;
        };
    }

    @Override
    public String fromIndexTypeConstant(int type) {
        // Inverse of toIndexTypeConstant; 0, returned for blank or unrecognized input, and any
        // other unlisted code come back as the text unknown.
        return switch (type) {
            case 17 -> "PRIMARY KEY";
            case DatabaseMetaData.tableIndexHashed -> "UNIQUE";
            case DatabaseMetaData.tableIndexClustered -> "INDEX";
            default -> "unknown";
        };
    }

    @Override
    public int toConstraintTypeConstant(String type) {
        if (type == null || type.isBlank()) {
            return 0;
        }
        String normalized = type.trim().toUpperCase(java.util.Locale.ROOT).replaceAll("\\s+", " ");
        // Full names and one-letter codes are both accepted: ' foreign  key ', 'r' and 'F' all
        // normalize to a case that gives 4, and 'c' gives 1.
        return switch (normalized) {
            case "PRIMARY KEY", "P" -> 2;
            case "UNIQUE", "U" -> 3;
            case "FOREIGN KEY", "R", "F" -> 4;
            case "CHECK", "C" -> 1;
            default -> 0;
        };
    }

    @Override
    public String fromConstraintTypeConstant(int type) {
        // Inverse of toConstraintTypeConstant, always in the full-name form: input U gives 3, and
        // 3 comes back as UNIQUE.
        return switch (type) {
            case 2 -> "PRIMARY KEY";
            case 3 -> "UNIQUE";
            case 4 -> "FOREIGN KEY";
            case 1 -> "CHECK";
            default -> "unknown";
        };
    }

    @Override
    public String convertDateFormater(String format, int precision) {
        // Only a positive precision adds fraction digits, one S per digit: precision 2 turns
        // HH:mm:ss into HH:mm:ss.SS. Zero or a negative value returns the format unchanged.
        if (precision > 0) {
            format = format + "." + "S".repeat(precision);
        }
        return format;
    }

    @Override
    public int getSqlType(String typeName) {
        // typeName must be non-null, since toUpperCase on null throws NullPointerException.
        // Matching ignores case, so 'varchar' gives Types.VARCHAR.
        return switch (typeName.toUpperCase()) {
            case "VARCHAR" -> Types.VARCHAR;
            case "INTEGER" -> Types.INTEGER;
            case "DATE" -> Types.DATE;
            case "TIMESTAMP" -> Types.TIMESTAMP;
            case "BOOLEAN" -> Types.BOOLEAN;
            default -> Types.OTHER;
        };
    }

    @Override
    public String getNativeType(int sqlType) {
        // Several JDBC codes collapse to one H2 name: NVARCHAR to VARCHAR, FLOAT to DOUBLE,
        // TIMESTAMP_WITH_TIMEZONE to TIMESTAMP, and SQLXML and the long text types to CLOB. Any
        // unlisted code, such as Types.ARRAY, falls back to VARCHAR.
        return switch (sqlType) {
            case Types.VARCHAR, Types.NVARCHAR -> "VARCHAR";
            case Types.CHAR, Types.NCHAR -> "CHAR";
            case Types.INTEGER -> "INTEGER";
            case Types.BIGINT -> "BIGINT";
            case Types.SMALLINT -> "SMALLINT";
            case Types.TINYINT -> "TINYINT";
            case Types.DATE -> "DATE";
            case Types.TIME -> "TIME";
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "TIMESTAMP";
            case Types.DECIMAL -> "DECIMAL";
            case Types.NUMERIC -> "NUMERIC";
            case Types.BOOLEAN, Types.BIT -> "BOOLEAN";
            case Types.REAL -> "REAL";
            case Types.FLOAT, Types.DOUBLE -> "DOUBLE";
            case Types.BINARY, Types.VARBINARY -> "BINARY";
            case Types.BLOB, Types.LONGVARBINARY -> "BLOB";
            case Types.CLOB, Types.NCLOB, Types.LONGVARCHAR, Types.LONGNVARCHAR -> "CLOB";
            case Types.SQLXML -> "CLOB";
            default -> "VARCHAR";
        };
    }

    @Override
    public List<ObjectType> exportableType() {
        // Only tables and views count as exportable; a new mutable list is returned on each call.
        List<ObjectType> objectTypes = new ArrayList<>();
        objectTypes.add(ObjectType.TABLE);
        objectTypes.add(ObjectType.VIEW);
        return objectTypes;
    }

    @Override
    public String getQuerySql(DbObject object, String database) {
        // The name is schema.object without quoting: schema PUBLIC and object ORDERS give SELECT *
        // FROM PUBLIC.ORDERS.
        return String.format("SELECT * FROM %s.%s", object.getSchemaName(), object.getObjectName());
    }

    @Override
    public Optional<String> getPreviewQuerySql(DbObject object, String database, String whereClause, int limit) {
        // A zero or negative limit gives an empty Optional rather than a query without a bound;
        // limit 50 gives SELECT * FROM PUBLIC.ORDERS LIMIT 50.
        if (limit <= 0) return Optional.empty();
        return Optional.of(getQuerySql(object, database) + " LIMIT " + limit);
    }

    @Override
    public String getEditSql(DbObject object, String database) {
        // Editing starts from the same SELECT * statement that getQuerySql builds.
        return getQuerySql(object, database);
    }

    @Override
    public String initDefaultSchema(List<DBSchema> schemas, DbCfg cfg) {
        // PUBLIC wins whenever it is listed, wherever it appears in the list. The match is
        // case-sensitive, so a schema named public does not count, and each schema name must be
        // non-null for equals to be called on it.
        if (schemas.stream().anyMatch(s -> s.getSchemaName().equals("PUBLIC"))) {
            defaultSchema = "PUBLIC";
            return defaultSchema;
        }
        // Otherwise the first listed schema is used, and an empty list still yields PUBLIC.
        defaultSchema = schemas.isEmpty() ? "PUBLIC" : schemas.getFirst().getSchemaName();
        return defaultSchema;
    }

    @Override
    public String getDefaultSchema() {
        // Before initDefaultSchema has run this answers PUBLIC, the same value initDefaultSchema
        // picks for an empty list.
        if (defaultSchema != null) return defaultSchema;
        return "PUBLIC";
    }

    @Override
    public String regularize(String name, boolean force) {
        // Returns the name unchanged whatever force is, so every name this class passes through
        // regularize is emitted unquoted and in its original case.
        return name;
    }

    @Override
    public SqlWrapper getDisableIndexSql(DbObject object) {
        // This and the builders below combine schema and object name from the DbObject as
        // schema.object, with no quoting; only the statement text around the name differs.
        return new SqlWrapper(String.format("ALTER INDEX %s.%s SET UNUSABLE", object.getSchemaName(), object.getObjectName()));
    }

    @Override
    public SqlWrapper getEnableIndexSql(DbObject object) {
        return new SqlWrapper(String.format("ALTER INDEX %s.%s REBUILD", object.getSchemaName(), object.getObjectName()));
    }

    @Override
    public SqlWrapper getDropIndexSql(DbObject object) {
        return new SqlWrapper(String.format("DROP INDEX %s.%s", object.getSchemaName(), object.getObjectName()));
    }

    @Override
    public SqlWrapper getEnableTriggerSql(DbObject object) {
        return new SqlWrapper(String.format("ALTER TRIGGER %s.%s ENABLE", object.getSchemaName(), object.getObjectName()));
    }

    @Override
    public SqlWrapper getDisableTriggerSql(DbObject object) {
        return new SqlWrapper(String.format("ALTER TRIGGER %s.%s DISABLE", object.getSchemaName(), object.getObjectName()));
    }

    @Override
    public SqlWrapper getDropTriggerSql(DbObject object) {
        return new SqlWrapper(String.format("DROP TRIGGER %s.%s", object.getSchemaName(), object.getObjectName()));
    }

    @Override
    public SqlWrapper getDisableConstraintSql(DbObject object) {
        return new SqlWrapper(String.format("ALTER TABLE %s.%s ALTER CONSTRAINT %s DISABLE", object.getSchemaName(), object.getObjectName(), object.getObjectName()));
    }

    @Override
    public SqlWrapper getEnableConstraintSql(DbObject object) {
        return new SqlWrapper(String.format("ALTER TABLE %s.%s ALTER CONSTRAINT %s ENABLE", object.getSchemaName(), object.getObjectName(), object.getObjectName()));
    }

    @Override
    public SqlWrapper getDropTableSql(DbObject object) {
        return new SqlWrapper(String.format("DROP TABLE %s.%s", object.getSchemaName(), object.getObjectName()));
    }

    @Override
    public SqlWrapper getDropViewSql(DbObject object) {
        return new SqlWrapper(String.format("DROP VIEW %s.%s", object.getSchemaName(), object.getObjectName()));
    }

    @Override
    public SqlWrapper getDropSequenceSql(DbObject object) {
        return new SqlWrapper(String.format("DROP SEQUENCE %s.%s", object.getSchemaName(), object.getObjectName()));
    }

    @Override
    public SqlWrapper getDropFunctionSql(DbObject object) {
        // Functions and procedures are both dropped as an ALIAS, matching the CREATE ALIAS
        // templates below, so this and getDropProcedureSql produce the same text.
        return new SqlWrapper(String.format("DROP ALIAS %s.%s", object.getSchemaName(), object.getObjectName()));
    }

    @Override
    public SqlWrapper getDropProcedureSql(DbObject object) {
        return new SqlWrapper(String.format("DROP ALIAS %s.%s", object.getSchemaName(), object.getObjectName()));
    }

    @Override
    public SqlWrapper getInsertSqlWrapper(String database, String schemaTableName, DbData.Column refColumn,
                                          ArrayList<DbData.Column> columns,
                                          Map<String, ColumnValue> newValues) {
        StringBuilder insertSQL = new StringBuilder();
        insertSQL.append("INSERT INTO ");
        // The table name comes from getQualifiedTableName in the base class, which receives both
        // the database and the schema-qualified table name.
        insertSQL.append(getQualifiedTableName(database, schemaTableName)).append(" (");
        ArrayList<String> insertColumns = new ArrayList<>();
        ArrayList<Object> insertValues = new ArrayList<>();
        // A column is written only if it belongs to refColumn's table, is not aliased, has a value
        // holder marked changed, and is not typed ROWID. Each kept column adds a name and a value
        // at the same position, which keeps parameters aligned with the placeholders.
        for (DbData.Column col : columns) {
            if (col.isAliased()) continue;
            if (!col.getTableName().equalsIgnoreCase(refColumn.getTableName())) continue;
            ColumnValue valueHolder = newValues.get(col.getColumnKey());
            if (valueHolder == null || !valueHolder.isChanged()) continue;
            if (valueHolder.getType() == Types.ROWID) continue;
            insertColumns.add(col.getName());
            insertValues.add(newValues.get(col.getColumnKey()).getValue());
        }
        insertSQL.append(String.join(", ", insertColumns));
        insertSQL.append(") VALUES (");
        // One ? per kept column: changed columns A and B give INSERT INTO t (A, B) VALUES (?, ?)
        // with two values. With no changed column the text is INSERT INTO t () VALUES () with no
        // parameters.
        insertSQL.append(String.join(", ", Collections.nCopies(insertColumns.size(), "?")));
        insertSQL.append(")");
        return new SqlWrapper(insertSQL.toString(), insertValues);
    }

    @Override
    public SqlWrapper getUpdateSqlWrapper(String database, String schemaTableName, DbData.Column refColumn,
                                          ArrayList<DbData.Column> columns,
                                          Map<String, ColumnValue> newValues) {
        StringBuilder updateSql = new StringBuilder();
        updateSql.append("UPDATE ");
        updateSql.append(getQualifiedTableName(database, schemaTableName)).append(" SET ");
        ArrayList<String> setClauses = new ArrayList<>();
        ArrayList<Object> setValues = new ArrayList<>();
        // Uses the same filter as the insert loop; each kept column adds 'name = ?' and its new
        // value, so all SET parameters come before the key parameters in setValues.
        for (DbData.Column col : columns) {
            if (col.isAliased()) continue;
            if (!col.getTableName().equalsIgnoreCase(refColumn.getTableName())) continue;
            ColumnValue valueHolder = newValues.get(col.getColumnKey());
            if (valueHolder == null || !valueHolder.isChanged()) continue;
            if (valueHolder.getType() == Types.ROWID) continue;
            setClauses.add(col.getName() + " = ?");
            setValues.add(newValues.get(col.getColumnKey()).getValue());
        }
        // When no column changed, the key columns are set to themselves, so the statement stays
        // valid and changes nothing.
        if (setClauses.isEmpty()) {
            // Because regularize returns names unchanged, key column ID yields the clause ID = ID.
            refColumn.getRefColumnNames().forEach(name -> setClauses.add(regularize(name, true) + " = " + regularize(name, true)));
        }
        updateSql.append(String.join(", ", setClauses));
        updateSql.append(" WHERE ");
        StringJoiner conditions = new StringJoiner(" and ");
        for (DbData.Column col : columns) {
            // Key columns are chosen by matching names against refColumn's reference list. As in
            // the SET loop, other-table columns are skipped; unlike it, aliased columns are not,
            // as an alias leaves the column's name as it is. With no matching column the joiner
            // is empty and the SQL ends in a bare " WHERE ".
            if (!col.getTableName().equalsIgnoreCase(refColumn.getTableName())) continue;
            if (refColumn.getRefColumnNames().contains(col.getName())) {
                conditions.add(regularize(col.getName(), true) + " = ?");
                // Key values are appended after the SET values, matching the order of the ? marks
                // in the text: changed NAME with key ID gives UPDATE t SET NAME = ? WHERE ID = ?
                // with values [new NAME, ID]. getOriginalValueOrCurrent is used instead of
                // getValue. Each key column needs an entry in newValues, or get returns null and
                // the call throws NullPointerException.
                setValues.add(newValues.get(col.getColumnKey()).getOriginalValueOrCurrent());
            }
        }
        updateSql.append(conditions);
        return new SqlWrapper(updateSql.toString(), setValues);
    }

    @Override
    public SqlWrapper getDeleteSqlWrapper(String database, String schemaTableName, DbData.Column refColumn,
                                          ArrayList<DbData.Column> columns, Map<String, ColumnValue> newValues) {
        StringBuilder deleteSql = new StringBuilder();
        deleteSql.append("DELETE FROM ");
        deleteSql.append(getQualifiedTableName(database, schemaTableName));
        ArrayList<Object> deleteValues = new ArrayList<>();
        deleteSql.append(" WHERE ");
        StringJoiner conditions = new StringJoiner(" and ");
        // The WHERE clause is built as in the update: key columns are found by name in refColumn's
        // list, and values come from getOriginalValueOrCurrent in column order. Keys A and B give
        // DELETE FROM t WHERE A = ? and B = ?; each key column needs an entry in newValues.
        for (DbData.Column col : columns) {
            if (!col.getTableName().equalsIgnoreCase(refColumn.getTableName())) continue;
            if (refColumn.getRefColumnNames().contains(col.getName())) {
                conditions.add(regularize(col.getName(), true) + " = ?");
                deleteValues.add(newValues.get(col.getColumnKey()).getOriginalValueOrCurrent());
            }
        }
        deleteSql.append(conditions);
        return new SqlWrapper(deleteSql.toString(), deleteValues);
    }

    @Override
    public String getCreateTableSql(String objectName) {
        // The creation templates return skeleton SQL whose missing parts are marked by SQL
        // comments; objectName is inserted unquoted.
        return String.format("CREATE TABLE %s ( /* columns */ )", objectName);
    }

    @Override
    public String getCreateViewSql(String objectName) {
        return String.format("CREATE VIEW %s AS /* select */", objectName);
    }

    @Override
    public String getCreateFunctionSql(String objectName) {
        return String.format("CREATE ALIAS %s FOR /* java method */", objectName);
    }

    @Override
    public String getCreateProcedureSql(String objectName) {
        return String.format("CREATE ALIAS %s FOR /* java method */", objectName);
    }

    @Override
    public String getCreateTriggerSql(String objectName) {
        return String.format("CREATE TRIGGER %s BEFORE INSERT ON /* table */ FOR EACH ROW CALL /* java class */", objectName);
    }

    @Override
    public String getCreateIndexSql(String objectName) {
        // The index name is fixed as idx_name, and objectName fills the table slot rather than the
        // index name.
        return String.format("CREATE INDEX idx_name ON %s ( /* columns */ )", objectName);
    }

    @Override
    public String getCreateSequenceSql(String objectName) {
        // _seq is appended to the given name, so ORDERS yields CREATE SEQUENCE ORDERS_seq.
        return String.format("CREATE SEQUENCE %s_seq", objectName);
    }

    /**
     * Emits one statement per line, each ending in ;\n, in this order: table rename, table
     * comment, column adds and changes, column drops, constraint adds and replacements, constraint
     * drops, index creates and replacements, index drops, trigger notes. Columns, constraints,
     * indexes and triggers are paired by getObjectId rather than by name, so a renamed column
     * yields RENAME TO rather than a drop plus an add. If no compared property differs, the result
     * is an empty string.
     */
    @Override
    protected String getTableDiffSql(DbTable dbTable, DbTable oldTable) {
        StringBuilder ddl = new StringBuilder();

        // The rename names the table by its old name, and every later statement uses the new name,
        // so this statement has to come first.
        if (!Objects.equals(dbTable.getName(), oldTable.getName())) {
            ddl.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".")
                    .append(oldTable.getName()).append(" RENAME TO ").append(dbTable.getName()).append(";\n");
        }

        if (!Objects.equals(dbTable.getComment(), oldTable.getComment())) {
            // Single quotes are doubled for the SQL string literal: it's becomes it''s.
            String comment = dbTable.getComment() == null ? null : dbTable.getComment().replace("'", "''");
            ddl.append("COMMENT ON TABLE ").append(dbTable.getSchemaName()).append(".")
                    .append(dbTable.getName()).append(" IS '").append(comment).append("';\n");
        }

        for (DbColumn col : dbTable.getColumns()) {
            // A column without a name or type is logged and skipped. The drop loop below checks
            // ids against all of dbTable's columns, so a skipped column that also exists in
            // oldTable is not dropped either.
            if (col.getName() == null || col.getName().isBlank() || col.getTypeName() == null || col.getTypeName().isBlank()) {
                log.warn("Column {} is not complete, skipping", col);
                continue;
            }

            // Objects.equals treats two nulls as equal, so a column with a null id pairs with the
            // first old column whose id is also null.
            DbColumn oldColumn = oldTable.getColumns().stream()
                    .filter(c -> Objects.equals(c.getObjectId(), col.getObjectId()))
                    .findFirst().orElse(null);
            if (oldColumn == null) {
                // Whether a default is written is decided by getValue, while the emitted text is
                // getDefaultValue; the SET DEFAULT branch and getTableDDL use the same pairing.
                ddl.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" ADD COLUMN ").append(col.getName())
                        .append(" ").append(col.getTypeName())
                        .append(" ").append(col.isNullable() ? "" : "NOT NULL");
                if (col.getValue() != null && !col.getValue().isBlank()) {
                    ddl.append(" DEFAULT ").append(col.getDefaultValue());
                }
                ddl.append(";\n");
                // For a new column, a comment statement follows only when the comment is
                // non-blank.
                if (col.getComment() != null && !col.getComment().isBlank()) {
                    String comment = col.getComment().replace("'", "''");
                    ddl.append("COMMENT ON COLUMN ").append(dbTable.getSchemaName()).append(".")
                            .append(dbTable.getName()).append(".").append(col.getName())
                            .append(" IS '").append(comment).append("';\n");
                }
            } else {
                // The rename statement names the column by its old name, and the type, default,
                // nullability and comment statements after it use the new name, so this order must
                // be kept.
                if (!Objects.equals(col.getName(), oldColumn.getName())) {
                    ddl.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                            .append(" ALTER COLUMN ").append(oldColumn.getName())
                            .append(" RENAME TO ").append(col.getName()).append(";\n");
                }

                if (!Objects.equals(col.getTypeName(), oldColumn.getTypeName())) {
                    ddl.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                            .append(" ALTER COLUMN ").append(col.getName())
                            .append(" SET DATA TYPE ").append(col.getTypeName()).append(";\n");
                }

                // A change is detected on getValue; a null or blank new value drops the default
                // instead of setting one.
                if (!Objects.equals(col.getValue(), oldColumn.getValue())) {
                    ddl.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                            .append(" ALTER COLUMN ").append(col.getName());
                    if (col.getValue() == null || col.getValue().isBlank()) {
                        ddl.append(" DROP DEFAULT;\n");
                    } else {
                        ddl.append(" SET DEFAULT ").append(col.getDefaultValue()).append(";\n");
                    }
                }

                // true becomes DROP NOT NULL and false becomes SET NOT NULL.
                if (!Objects.equals(col.isNullable(), oldColumn.isNullable())) {
                    ddl.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                            .append(" ALTER COLUMN ").append(col.getName())
                            .append(col.isNullable() ? " DROP NOT NULL" : " SET NOT NULL").append(";\n");
                }

                if (!Objects.equals(col.getComment(), oldColumn.getComment())) {
                    // Unlike a new column, a changed comment is written even when the new comment
                    // is blank.
                    String comment = col.getComment() == null ? null : col.getComment().replace("'", "''");
                    ddl.append("COMMENT ON COLUMN ").append(dbTable.getSchemaName()).append(".")
                            .append(dbTable.getName()).append(".").append(col.getName())
                            .append(" IS '").append(comment).append("';\n");
                }
            }
        }

        // An old column whose id matches no edited column is dropped; this runs after all adds and
        // changes.
        for (DbColumn col : oldTable.getColumns()) {
            boolean exists = dbTable.getColumns().stream()
                    .anyMatch(c -> Objects.equals(c.getObjectId(), col.getObjectId()));
            if (!exists) {
                ddl.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" DROP COLUMN ").append(col.getName()).append(";\n");
            }
        }

        for (DbTable.Constraint constraint : dbTable.getConstraints()) {
            // A constraint needs a name and a non-empty condition; otherwise it is logged and
            // skipped, and, since drops match on id, it is not dropped either.
            if (constraint.getName() == null || constraint.getName().isBlank() || constraint.getCondition() == null || constraint.getCondition().isEmpty()) {
                log.warn("Constraint {} is not complete, skipping", constraint);
                continue;
            }

            DbTable.Constraint oldConstraint = oldTable.getConstraints().stream()
                    .filter(c -> Objects.equals(c.getObjectId(), constraint.getObjectId()))
                    .findFirst().orElse(null);
            // For a new constraint, the condition text serves as the column list for PRIMARY KEY,
            // FOREIGN KEY and UNIQUE, and as the expression for CHECK: type UNIQUE, name UQ_CODE
            // and condition CODE give ALTER TABLE S.T ADD CONSTRAINT UQ_CODE UNIQUE (CODE);.
            if (oldConstraint == null) {
                ddl.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" ADD CONSTRAINT ").append(constraint.getName()).append(" ");
                // getType must be non-null, since a switch on a null String throws
                // NullPointerException. Only the exact uppercase names produce a body; any other
                // type just logs at info level after the ADD CONSTRAINT prefix.
                switch (constraint.getType()) {
                    case "PRIMARY KEY" -> ddl.append("PRIMARY KEY (").append(constraint.getCondition()).append(");\n");
                    case "FOREIGN KEY" -> ddl.append("FOREIGN KEY (").append(constraint.getCondition()).append(") REFERENCES ")
                            .append(constraint.getRefSchema()).append(".").append(constraint.getRefTable())
                            .append(" (").append(constraint.getRefColumns()).append(");\n");
                    case "UNIQUE" -> ddl.append("UNIQUE (").append(constraint.getCondition()).append(");\n");
                    case "CHECK" -> ddl.append("CHECK (").append(constraint.getCondition()).append(");\n");
                    default -> log.info("Unsupported constraint type: {}", constraint.getType());
                }
            } else if (!Objects.equals(constraint.getName(), oldConstraint.getName())
                    || !Objects.equals(constraint.getType(), oldConstraint.getType())
                    || !Objects.equals(constraint.getCondition(), oldConstraint.getCondition())) {

                // A change of name, type or condition replaces the constraint: it is dropped under
                // its old name and then added under its new one.
                ddl.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" DROP CONSTRAINT ").append(oldConstraint.getName()).append(";\n");

                ddl.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" ADD CONSTRAINT ").append(constraint.getName()).append(" ");
                switch (constraint.getType()) {
                    case "PRIMARY KEY" -> ddl.append("PRIMARY KEY (").append(constraint.getCondition()).append(");\n");
                    case "FOREIGN KEY" -> ddl.append("FOREIGN KEY (").append(constraint.getCondition()).append(") REFERENCES ")
                            .append(constraint.getRefSchema()).append(".").append(constraint.getRefTable())
                            .append(" (").append(constraint.getRefColumns()).append(");\n");
                    case "UNIQUE" -> ddl.append("UNIQUE (").append(constraint.getCondition()).append(");\n");
                    case "CHECK" -> ddl.append("CHECK (").append(constraint.getCondition()).append(");\n");
                    default -> log.info("Unsupported constraint type: {}", constraint.getType());
                }
            }
        }

        // An old constraint whose id matches no edited constraint is dropped by its old name.
        for (DbTable.Constraint constraint : oldTable.getConstraints()) {
            boolean exists = dbTable.getConstraints().stream()
                    .anyMatch(c -> Objects.equals(c.getObjectId(), constraint.getObjectId()));
            if (!exists) {
                ddl.append("ALTER TABLE ").append(dbTable.getSchemaName()).append(".").append(dbTable.getName())
                        .append(" DROP CONSTRAINT ").append(constraint.getName()).append(";\n");
            }
        }

        for (DbTable.Index index : dbTable.getIndices()) {
            // An index needs a name, a type and at least one column; otherwise it is logged and
            // skipped.
            if (index.getIndexName() == null || index.getIndexName().isBlank() || index.getType() == null || index.getType().isBlank() || index.getColumnNames() == null || index.getColumnNames().isEmpty()) {
                log.warn("Index {} is not complete, skipping", index);
                continue;
            }

            DbTable.Index oldIndex = oldTable.getIndices().stream()
                    .filter(i -> Objects.equals(i.getObjectId(), index.getObjectId()))
                    .findFirst().orElse(null);
            if (oldIndex == null) {
                // UNIQUE comes from isUnique, not from getType: a unique index IX_A on columns A
                // and B gives CREATE UNIQUE INDEX IX_A ON S.T (A, B);.
                ddl.append("CREATE ");
                if (index.isUnique()) {
                    ddl.append("UNIQUE ");
                }
                ddl.append("INDEX ").append(index.getIndexName()).append(" ON ").append(dbTable.getSchemaName())
                        .append(".").append(dbTable.getName()).append(" (")
                        .append(String.join(", ", index.getColumnNames())).append(");\n");
            } else if (!Objects.equals(index.getIndexName(), oldIndex.getIndexName())
                    || !Objects.equals(index.getColumnNames(), oldIndex.getColumnNames())
                    || !Objects.equals(index.getType(), oldIndex.getType())
                    || index.isUnique() != oldIndex.isUnique()) {

                // A change of name, column list, type or uniqueness drops the old index and
                // creates it again; the DROP INDEX names the index without a schema.
                ddl.append("DROP INDEX ").append(oldIndex.getIndexName()).append(";\n");

                ddl.append("CREATE ");
                if (index.isUnique()) {
                    ddl.append("UNIQUE ");
                }
                ddl.append("INDEX ").append(index.getIndexName()).append(" ON ").append(dbTable.getSchemaName())
                        .append(".").append(dbTable.getName()).append(" (")
                        .append(String.join(", ", index.getColumnNames())).append(");\n");
            }
        }

        // An old index whose id matches no edited index is dropped by name.
        for (DbTable.Index index : oldTable.getIndices()) {
            boolean exists = dbTable.getIndices().stream()
                    .anyMatch(i -> Objects.equals(i.getObjectId(), index.getObjectId()));
            if (!exists) {
                ddl.append("DROP INDEX ").append(index.getIndexName()).append(";\n");
            }
        }

        // Triggers are compared only by status, and only those paired by id; a status change is
        // written as an SQL line comment instead of a statement.
        for (DbTrigger trigger : dbTable.getTriggers()) {
            DbTrigger oldTrigger = oldTable.getTriggers().stream()
                    .filter(t -> Objects.equals(t.getObjectId(), trigger.getObjectId()))
                    .findFirst().orElse(null);
            if (oldTrigger == null) {
                continue;
            }
            if (!Objects.equals(trigger.isStatus(), oldTrigger.isStatus())) {
                ddl.append("-- Trigger ").append(trigger.getName())
                        .append(" status changed to ")
                        .append(trigger.isStatus() ? "enabled" : "disabled")
                        .append(" (H2 does not support enable/disable)\n");
            }
        }

        return ddl.toString();
    }

    /**
     * Builds the CREATE TABLE with one indented line per visible column, then table-level
     * constraints, then optional CREATE INDEX statements. options decide schema qualification and
     * whether foreign keys, checks and indexes are included.
     */
    @Override
    public String getTableDDL(DbTable table, ObjectOption options) {
        String schemaName = table.getSchemaName();
        String tableName = table.getName();

        String escapedSchema = regularize(schemaName, true);
        String escapedTableName = regularize(tableName, true);
        // With isWithSchema the name is schema.table, such as PUBLIC.ORDERS, and otherwise just
        // ORDERS; the same text is reused in each CREATE INDEX.
        String fullTableName = options.isWithSchema() ? escapedSchema + "." + escapedTableName : escapedTableName;

        StringBuilder ddl = new StringBuilder();
        ddl.append("CREATE TABLE ").append(fullTableName).append(" (\n");

        List<DbColumn> columns = table.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            DbColumn col = columns.get(i);
            // Hidden columns are left out of the table body.
            if (col.isHidden()) {
                continue;
            }

            String colName = col.getName();
            String escapedColName = regularize(colName, true);
            String typeName = col.getTypeName();

            // Handle H2 specific type name cleanup
            if (typeName != null) {
                // Width suffixes on integer types are removed: INTEGER(32) becomes INT and
                // BIGINT(64) becomes BIGINT, while CHARACTER VARYING(255) becomes VARCHAR(255).
                // Other names pass through unchanged.
                if (typeName.startsWith("INTEGER(")) typeName = "INT";
                else if (typeName.startsWith("BIGINT(")) typeName = "BIGINT";
                else if (typeName.startsWith("SMALLINT(")) typeName = "SMALLINT";
                else if (typeName.startsWith("TINYINT(")) typeName = "TINYINT";
                else if (typeName.startsWith("CHARACTER VARYING")) typeName = typeName.replace("CHARACTER VARYING", "VARCHAR");
            }

            ddl.append("    ").append(escapedColName).append(" ").append(typeName);

            if (!col.isNullable()) {
                ddl.append(" NOT NULL");
            }

            if (col.getValue() != null && !col.getValue().isBlank()) {
                ddl.append(" DEFAULT ").append(col.getDefaultValue());
            }

            // Every column and constraint line ends with ',\n', and the last one is trimmed once
            // after both loops.
            ddl.append(",\n");
        }

        List<DbTable.Constraint> constraints = table.getConstraints();
        // Constraints here take their columns from getColumnNames, not from getCondition as
        // getTableDiffSql does. PRIMARY KEY and UNIQUE lines are always written, FOREIGN KEY only
        // with isWithFk, and CHECK only with isWithCheck and a non-null condition.
        for (DbTable.Constraint constraint : constraints) {
            if ("PRIMARY KEY".equals(constraint.getType())) {
                ddl.append("    PRIMARY KEY (").append(String.join(", ", constraint.getColumnNames())).append("),\n");
            } else if ("UNIQUE".equals(constraint.getType())) {
                ddl.append("    UNIQUE (").append(String.join(", ", constraint.getColumnNames())).append("),\n");
            } else if ("FOREIGN KEY".equals(constraint.getType()) && options.isWithFk()) {
                ddl.append("    FOREIGN KEY (").append(String.join(", ", constraint.getColumnNames())).append(") REFERENCES ");
                // The referenced table is schema-qualified only when schemas are requested and the
                // constraint has a reference schema.
                if (options.isWithSchema() && constraint.getRefSchema() != null) {
                    ddl.append(regularize(constraint.getRefSchema(), true)).append(".");
                }
                ddl.append(regularize(constraint.getRefTable(), true))
                        .append(" (").append(constraint.getRefColumns()).append("),\n");
            } else if ("CHECK".equals(constraint.getType()) && options.isWithCheck() && constraint.getCondition() != null) {
                ddl.append("    CHECK (").append(constraint.getCondition()).append("),\n");
            }
        }

        // Removes the final ',\n', so 'ID INT NOT NULL,\n' becomes 'ID INT NOT NULL' before '\n);'
        // is added; at least one column or constraint line must have been written.
        ddl.setLength(ddl.length() - 2);
        ddl.append("\n);\n");

        if (options.isWithIndex()) {
            List<DbTable.Index> indices = table.getIndices();
            for (DbTable.Index index : indices) {
                // Primary-key indexes are skipped, since the key is already written as a
                // constraint inside the table body.
                if (index.isPrimaryIndex()) continue;
                ddl.append("CREATE ");
                if (index.isUnique()) {
                    ddl.append("UNIQUE ");
                }
                ddl.append("INDEX ").append(index.getIndexName())
                        .append(" ON ").append(fullTableName).append(" (");
                // Every column name is followed by ', ' and the last separator is cut: columns A
                // and B give (A, B).
                index.getColumnNames().forEach(col -> ddl.append(col).append(", "));
                ddl.setLength(ddl.length() - 2);
                ddl.append(");\n");
            }
        }

        return ddl.toString();
    }

    @Override
    public SqlWrapper getDisableForeignKeySQL() {
        // Turns off H2's referential integrity checks; getEnableForeignKeySQL returns the matching
        // statement that turns them back on.
        return new SqlWrapper("SET REFERENTIAL_INTEGRITY FALSE");
    }

    @Override
    public SqlWrapper getEnableForeignKeySQL() {
        return new SqlWrapper("SET REFERENTIAL_INTEGRITY TRUE");
    }

    @Override
    public boolean toggleTrigger() {
        // Returns false, which fits getTableDiffSql writing a comment line instead of a statement
        // for a trigger status change.
        return false;
    }

    @Override
    public boolean toggleConstraint() {
        // Returns true; getDisableConstraintSql and getEnableConstraintSql supply the statements
        // for this toggle.
        return true;
    }
}
