/*
 * Adapts the shared base adapter to SQLite. It supplies object types, type-name and
 * constraint-code mappings, server info queries, and the SQL text for browsing, editing, dropping,
 * creating and altering tables, views, indexes and triggers. Names pass through regularize, which
 * returns them unchanged, so generated statements embed names as given. Row edits become
 * parameterized INSERT, UPDATE and DELETE wrappers whose parameter lists follow placeholder order,
 * and table edits are diffed into ALTER statements, or into SQL comment warnings where SQLite
 * cannot express the change. Scripts are split into blocks by an ANTLR-based parser, with a
 * comment-based fallback.
 */
package com.evdero.web.dialects;

import com.evdero.antlr4.TopLevelLimitException;
import com.evdero.antlr4.dto.Block;
import com.evdero.antlr4.sqlite.SQLiteAstParserUtil;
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

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import lombok.extern.slf4j.Slf4j;

import static com.evdero.common.enums.ObjectType.*;

@Slf4j
public class SqliteAdapter extends AbstractAdapter {
    /**
     * Read by getDefaultSchema. changeDefaultSchema sets it to any given value, while
     * initDefaultSchema always puts it back to main, so a later init call discards an earlier
     * change.
     */
    private String defaultSchema = "main"; // SQLite default schema

    @Override
    public ObjectType[] getRootTypes() {
        // Builds a fresh array on each call in the fixed order table, view, index, trigger, so a
        // caller changing the array does not affect later calls.
        return List.of(TABLE, VIEW, INDEX, TRIGGER)
                .toArray(new ObjectType[0]);
    }


    @Override
    public void changeDefaultSchema(String schema) {
        defaultSchema = schema;
    }

    @Override
    public List<DbInfoQuery> getInfoQueries() {
        // Each query returns rows of info_key and info_value pairs under a group title, and the
        // list is copied into an unmodifiable list before it is returned.
        List<DbInfoQuery> queries = new ArrayList<>();

        // Both Server values are string literals, so they report main even after
        // changeDefaultSchema has set another name.
        queries.add(infoQuery("Server", """
                SELECT 'Current Database' AS info_key, 'main' AS info_value
                UNION ALL
                SELECT 'Current Schema', 'main'
                """));

        queries.add(infoQuery("Versions", """
                SELECT 'SQLite Version' AS info_key, sqlite_version() AS info_value
                """));

        // One row per attached database, where COALESCE turns a null file into an empty string so
        // every row carries a text value.
        queries.add(infoQuery("Attached Databases", """
                SELECT name AS info_key, COALESCE(file, '') AS info_value
                FROM pragma_database_list
                """));

        queries.add(infoQuery("Configuration", """
                SELECT 'Journal Mode' AS info_key, journal_mode AS info_value FROM pragma_journal_mode
                UNION ALL
                SELECT 'Foreign Keys', CAST(foreign_keys AS TEXT) FROM pragma_foreign_keys
                UNION ALL
                SELECT 'Page Size', CAST(page_size AS TEXT) FROM pragma_page_size
                UNION ALL
                SELECT 'Cache Size', CAST(cache_size AS TEXT) FROM pragma_cache_size
                UNION ALL
                SELECT 'Synchronous', CAST(synchronous AS TEXT) FROM pragma_synchronous
                UNION ALL
                SELECT 'Temp Store', CAST(temp_store AS TEXT) FROM pragma_temp_store
                """));
        return List.copyOf(queries);
                
    }

    @Override
    public String getDateExpression(String expr, String nlsParams) {
        // The expression is wrapped in single quotes as a literal and nlsParams is ignored: an
        // input x yields date('x'), so expr must be a literal date string, not a column reference.
        return "date('" + expr + "')";
    }

    @Override
    public String getTsExpression(String expr, String nlsParams, int precision) {
        // Uses the same quoting as getDateExpression, and both nlsParams and precision are
        // ignored, so the result has whatever precision datetime gives.
        return "datetime('" + expr + "')";
    }

    @Override
    public String[] getTypeNames() {
        // SQLite only uses a few type names
        return new String[]{ "INTEGER", "TEXT", "REAL", "BLOB", "NUMERIC" };
    }

    @Override
    public LinkedHashMap<String, String> getTableConstraintMap() {
        // A new map is built per call, insertion order fixes the order callers see, and each key
        // equals its value.
        LinkedHashMap<String, String> constraints = new LinkedHashMap<>();
        constraints.put("PRIMARY KEY", "PRIMARY KEY");
        constraints.put("UNIQUE", "UNIQUE");
        constraints.put("FOREIGN KEY", "FOREIGN KEY");
        constraints.put("CHECK", "CHECK");
        return constraints;
    }

    @Override
    public String[] getIndexTypes() {
        return new String[]{ "BTREE" };
    }

    @Override
    public int toIndexTypeConstant(String indexType) {
        // Null or blank input returns 0, the unknown code, before any string work, so trim is
        // never called on null.
        if (indexType == null || indexType.isBlank()) {
            return 0;
        }

        // Normalizes case and collapses runs of whitespace, so "  btree " becomes BTREE and maps
        // to 3, while a name like HASH falls to 0.
        String type = indexType.trim()
                .toUpperCase(Locale.ROOT)
                .replaceAll("\\s+", " ");

        // 0 = unknown, 1 = normal, 3 = btree
        return switch (type) {
            case "INDEX", "NORMAL" -> 1;
            case "BTREE" -> 3;
            default -> 0;
        };
    }

    @Override
    public String fromIndexTypeConstant(int indexType) {
        return switch (indexType) {
            // Codes 1 and 3 both give BTREE, so converting INDEX to a constant and back yields
            // BTREE rather than INDEX. Any other code, including 0, gives unknown.
            case 1, 3 -> "BTREE";
            default -> "unknown";
        };
    }

    @Override
    public int toConstraintTypeConstant(String constraintType) {
        if (constraintType == null || constraintType.isBlank()) {
            return 0;
        }

        // Normalized as in toIndexTypeConstant, so "foreign" followed by a tab or several spaces
        // and then "key" collapses to FOREIGN KEY and still maps to 4.
        String type = constraintType.trim()
                .toUpperCase(Locale.ROOT)
                .replaceAll("\\s+", " ");

        // 0 = unknown, 1 = check, 2 = primary key, 3 = unique, 4 = foreign key
        return switch (type) {
            // Single-letter codes are accepted alongside the full names, and both R and F map to
            // the foreign key code.
            case "CHECK", "C" -> 1;
            case "PRIMARY KEY", "P" -> 2;
            case "UNIQUE", "U" -> 3;
            case "FOREIGN KEY", "R", "F" -> 4;
            default -> 0;
        };
    }

    @Override
    public String fromConstraintTypeConstant(int constraintType) {
        // The inverse of toConstraintTypeConstant for codes 1 to 4, using full names only, so a
        // letter code such as P comes back as PRIMARY KEY.
        return switch (constraintType) {
            case 2 -> "PRIMARY KEY";
            case 3 -> "UNIQUE";
            case 4 -> "FOREIGN KEY";
            case 1 -> "CHECK";
            default -> "unknown";
        };
    }

    /**
     * Replacements run in order and are case-sensitive, so MM (month) becomes %m and mm (minute)
     * becomes %M. For example, yyyy-MM-dd HH:mm:ss turns into %Y-%m-%d %H:%M:%S. Tokens not
     * listed, such as a two-digit yy, stay unchanged, forceType is not used, and a null value
     * throws NullPointerException from the first replace.
     */
    @Override
    public String convertDateFormater(String value, int forceType) {
        // SQLite date format conversion
        return value
                .replace("yyyy", "%Y")
                .replace("MM", "%m")
                .replace("dd", "%d")
                .replace("HH", "%H")
                .replace("mm", "%M")
                .replace("ss", "%S");
    }

    @Override
    public int getSqlType(String typeName) {
        // Null maps to Types.NULL, while an empty string falls through every check below to
        // NUMERIC.
        if (typeName == null) return Types.NULL;
        // The checks run in order and the first substring match wins. So BIGINT gives INTEGER,
        // VARCHAR(20) gives VARCHAR, and FLOATING POINT gives INTEGER because it contains INT,
        // which is tested first.
        String type = typeName.toUpperCase(Locale.ROOT);

        // SQLite type affinity rules
        if (type.contains("INT")) return Types.INTEGER;
        if (type.contains("CHAR") || type.contains("CLOB") || type.contains("TEXT")) return Types.VARCHAR;
        if (type.contains("BLOB")) return Types.BLOB;
        if (type.contains("REAL") || type.contains("FLOA") || type.contains("DOUB")) return Types.REAL;
        // Only the exact name DATETIME maps to DATE. DATE, TIMESTAMP and BOOLEAN match none of the
        // checks and end up as NUMERIC.
        if (type.equals("DATETIME")) return Types.DATE;


        return Types.NUMERIC;
    }

    @Override
    public String getNativeType(int sqlType) {
        // SQLite has very limited type system (type affinity)
        return switch (sqlType) {
            // Maps JDBC codes to the storage class names offered by getTypeNames, with every
            // integer and boolean kind becoming INTEGER.
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.BIT, Types.BOOLEAN -> "INTEGER";
            case Types.FLOAT, Types.REAL, Types.DOUBLE -> "REAL";
            case Types.DECIMAL, Types.NUMERIC -> "NUMERIC";
            case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.CLOB, Types.NCHAR, Types.NVARCHAR,
                    Types.LONGNVARCHAR, Types.NCLOB -> "TEXT";
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> "BLOB";
            // Date and time codes become TEXT, so passing the result back through getSqlType gives
            // VARCHAR, not the original date code.
            case Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "TEXT";
            case Types.NULL -> "NULL";
            default -> "TEXT"; // Default to TEXT for unknown types
        };
    }

    @Override
    public List<ObjectType> exportableType() {
        // Index is a root type in getRootTypes but is not listed as exportable here.
        return List.of(TABLE, VIEW, TRIGGER);
    }

    @Override
    public String getQuerySql(DbObject dbObject, String schema) {
        // The schema argument is ignored and regularize returns the name unchanged, so a table
        // named t yields select * from t with no quoting.
        return "select * from " + regularize(dbObject.getObjectName(), true);
    }

    @Override
    public String getEditSql(DbObject dbObject, String schema) {
        // Editing reuses the browse query text as is.
        return getQuerySql(dbObject, schema);
    }

    @Override
    public String initDefaultSchema(List<DBSchema> dbSchemas, DbCfg accountCfg) {
        // Both arguments are ignored: the schema is always reset to main and then returned.
        this.defaultSchema = "main";
        return defaultSchema;
    }

    @Override
    public String getDefaultSchema() {
        return this.defaultSchema;
    }

    @Override
    public String regularize(String name, boolean isSingle) {
        // Returns the name as given, whatever isSingle is, so the builders that call it apply no
        // quoting or case change.
        return name;
    }

    @Override
    public SqlWrapper getDropIndexSql(DbObject dbObject) {
        String wrapped = regularize(dbObject.getObjectName(), true);
        // IF EXISTS lets the statement succeed when the index is already gone, and auto-commit is
        // set on the wrapper. The trigger, table and view drops below follow the same pattern.
        SqlWrapper sqlWrapper = new SqlWrapper("DROP INDEX IF EXISTS %s;\n".formatted(wrapped));
        sqlWrapper.setAutoCommit(true);
        return sqlWrapper;
    }

    @Override
    public SqlWrapper getDropTriggerSql(DbObject dbObject) {
        String wrapped = regularize(dbObject.getObjectName(), true);
        SqlWrapper sqlWrapper = new SqlWrapper("DROP TRIGGER IF EXISTS %s;\n".formatted(wrapped));
        sqlWrapper.setAutoCommit(true);
        return sqlWrapper;
    }

    @Override
    public SqlWrapper getDropTableSql(DbObject dbObject) {
        String wrapped = regularize(dbObject.getObjectName(), true);
        // Only the object name is read from the DbObject, so no schema prefix appears in the
        // generated drop.
        SqlWrapper sqlWrapper = new SqlWrapper("DROP TABLE IF EXISTS %s;\n".formatted(wrapped));
        sqlWrapper.setAutoCommit(true);
        return sqlWrapper;
    }

    @Override
    public SqlWrapper getDropViewSql(DbObject dbObject) {
        String wrapped = regularize(dbObject.getObjectName(), true);
        SqlWrapper sqlWrapper = new SqlWrapper("DROP VIEW IF EXISTS %s;\n".formatted(wrapped));
        sqlWrapper.setAutoCommit(true);
        return sqlWrapper;
    }

    /**
     * The column argument identifies the edited row's table. Only entries of columns from that
     * table that are not aliased and have a changed, non-ROWID value are inserted, and
     * placeholders and params are appended in the same pass so their order matches. For example,
     * with a changed and b unchanged, the result is INSERT INTO t (a) VALUES (?) with params
     * holding a's value.
     */
    @Override
    public SqlWrapper getInsertSqlWrapper(String schema, String tableName, DbData.Column column, ArrayList<DbData.Column> columns, Map<String, ColumnValue> values) {
        StringBuilder insertSql = new StringBuilder("INSERT INTO ");
        StringBuilder insertValuesSql = new StringBuilder(" VALUES (");

        List<Object> params = new ArrayList<>();
        insertSql.append(regularize(tableName, true)).append(" (");

        for (DbData.Column col : columns) {
            // Table names compare case-insensitively, and equalsIgnoreCase is called on each
            // listed column's table name, so that name must not be null.
            if (col.isAliased() || !col.getTableName().equalsIgnoreCase(column.getTableName())) {
                continue; // Skip aliased columns and those that do not match the primary table
            }
            ColumnValue value = values.get(col.getColumnKey());
            if (value == null || !value.isChanged()) {
                continue; // Skip if no value is set or if the value hasn't changed
            }
            if (value.getType() == Types.ROWID) {
                continue; // Skip ROWID columns in INSERT statements
            }

            insertSql.append(regularize(col.getName(), true)).append(", ");
            insertValuesSql.append("?, ");
            params.add(value.getValue());
        }

        // When nothing qualifies, DEFAULT VALUES inserts one row with every column at its default,
        // and the empty params list is passed along.
        if (params.isEmpty()) {
            return new SqlWrapper("INSERT INTO " + regularize(tableName, true) + " DEFAULT VALUES", params);
        }

        // Each pass left a trailing comma and space, and deleting the last two characters before
        // closing removes it. This point is reached only when params is non-empty, so at least one
        // pair was appended.
        insertSql.delete(insertSql.length() - 2, insertSql.length()).append(")");
        insertValuesSql.delete(insertValuesSql.length() - 2, insertValuesSql.length()).append(")");
        insertSql.append(insertValuesSql);
        return new SqlWrapper(insertSql.toString(), params);
    }

    /**
     * Uses the same column filter as the insert builder for the SET list. Key columns come from
     * column.getRefColumnNames(), and their WHERE params use the original value when there is one,
     * so a row whose key was just edited is still found. For example, key id and a changed name
     * give UPDATE t SET name = ? WHERE id = ? with params holding the new name, then the old id.
     */
    @Override
    public SqlWrapper getUpdateSqlWrapper(String schema, String tableName, DbData.Column column, ArrayList<DbData.Column> columns, Map<String, ColumnValue> values) {
        StringBuilder updateSql = new StringBuilder("UPDATE ");
        List<Object> params = new ArrayList<>();
        updateSql.append(regularize(tableName, true)).append(" SET ");
        for (DbData.Column col : columns) {
            if (col.isAliased() || !col.getTableName().equalsIgnoreCase(column.getTableName())) {
                continue; // Skip aliased columns and those that do not match the primary table
            }
            ColumnValue value = values.get(col.getColumnKey());
            if (value == null || !value.isChanged()) {
                continue; // Skip if no value is set or if the value hasn't changed
            }
            if (value.getType() == Types.ROWID) {
                continue; // Skip ROWID columns in UPDATE statements
            }
            updateSql.append(regularize(col.getName(), true)).append(" = ?, ");
            params.add(value.getValue());
        }
        // When no column changed, the key columns are set to themselves, so the statement stays
        // valid and changes nothing.
        if (params.isEmpty()) {
            column.getRefColumnNames().forEach(name -> updateSql.append(regularize(name, true)).append(" = ").append(regularize(name, true)).append(", "));
        }
        // Strips the trailing ", " left by the last pair.
        updateSql.delete(updateSql.length() - 2, updateSql.length());
        updateSql.append(" WHERE ");
        // Key conditions are joined with a lowercase and, and StringJoiner adds no separator when
        // there is only one key.
        StringJoiner whereClause = new StringJoiner(" and ");
        // WHERE pairs follow the order of columns, not of the key name list. Each key column must
        // have an entry in values, since getOriginalValueOrCurrent is called on it directly. SET
        // params precede key params in the list, matching placeholder order.
        for (DbData.Column col : columns) {
            if (column.getRefColumnNames().contains(col.getName())) {
                whereClause.add(regularize(col.getName(), true) + " = ?");
                params.add(values.get(col.getColumnKey()).getOriginalValueOrCurrent());
            }
        }

        updateSql.append(whereClause);
        return new SqlWrapper(updateSql.toString(), params);
    }

    /**
     * Builds the WHERE clause from the key columns of column, with params taken from original
     * values as in the update builder. All of columns are scanned, aliased or not, and only names
     * found in getRefColumnNames contribute.
     */
    @Override
    public SqlWrapper getDeleteSqlWrapper(String schema, String tableName, DbData.Column column, ArrayList<DbData.Column> columns, Map<String, ColumnValue> values) {
        String deleteSql = "DELETE FROM " + regularize(tableName, true) + " WHERE ";
        List<Object> params = new ArrayList<>();
        StringJoiner whereClause = new StringJoiner(" and ");
        for (DbData.Column col : columns) {
            if (column.getRefColumnNames().contains(col.getName())) {
                whereClause.add(regularize(col.getName(), true) + " = ?");
                params.add(values.get(col.getColumnKey()).getOriginalValueOrCurrent());
            }
        }
        deleteSql += whereClause;
        return new SqlWrapper(deleteSql, params);
    }

    /**
     * Returns a fixed example template and ignores currentSchema. The doubled percent signs are
     * returned as written, since no formatting is applied in this method.
     */
    @Override
    public String getCreateTableSql(String currentSchema) {
        return """
                -- Example
                CREATE TABLE %%s (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    name TEXT NOT NULL,
                    value REAL,
                    created_at TEXT DEFAULT (datetime('now'))
                );
                """;
    }

    @Override
    public String getCreateViewSql(String currentSchema) {
        return """
                -- Example
                CREATE VIEW %%s AS
                SELECT id, name, value
                FROM %%s
                WHERE value IS NOT NULL;
                """;
    }

    @Override
    public String getCreateFunctionSql(String currentSchema) {
        // Object kinds SQLite lacks return a single SQL comment line, so the returned text holds
        // no statement.
        return "-- SQLite does not support user-defined functions in SQL";
    }

    @Override
    public String getCreateProcedureSql(String currentSchema) {
        return "-- SQLite does not support stored procedures";
    }

    @Override
    public String getCreateTriggerSql(String currentSchema) {
        return """
                -- Example
                CREATE TRIGGER %%s
                AFTER INSERT ON %%s
                FOR EACH ROW
                BEGIN
                    UPDATE %%s SET updated_at = datetime('now') WHERE rowid = NEW.rowid;
                END;
                """;
    }

    @Override
    public String getCreateIndexSql(String currentSchema) {
        // The square-bracketed UNIQUE marks an optional keyword in the example text.
        return """
                -- Example
                CREATE [UNIQUE] INDEX %%s ON %%s (column1, column2);
                """;
    }

    @Override
    public String getCreateSequenceSql(String currentSchema) {
        return "-- SQLite does not support sequences (use AUTOINCREMENT instead)";
    }

    @Override
    public String getCreateDbmsJobSql(String currentSchema) {
        return "-- SQLite does not support scheduled jobs";
    }

    @Override
    public String getDropMViewSql(String currentSchema) {
        return "-- SQLite does not support materialized views";
    }

    @Override
    public String getCreateSynonymSql(String currentSchema) {
        return "-- SQLite does not support synonyms";
    }

    @Override
    public String getCreateDbLinkSql(String currentSchema) {
        return "-- SQLite does not support database links";
    }

    @Override
    public String getCreateTablespaceSql(String currentSchema) {
        return "-- SQLite does not support tablespaces";
    }

    @Override
    public String getCreateDirectorySql(String currentSchema) {
        return "-- SQLite does not support directory objects";
    }

    @Override
    public String getCreatePackageSql(String currentSchema) {
        return "-- SQLite does not support packages";
    }

    /**
     * Compares the edited table with its stored form and emits, in order: the table rename, column
     * adds and renames, column drops, constraint warnings, index changes, index drops, and trigger
     * warnings. Columns, constraints, indexes and triggers are matched by object id, not by name,
     * so renaming a column yields rename column instead of a drop plus an add. Changes SQLite
     * cannot make are written as SQL comment lines. An empty string means no difference was found.
     */
    @Override
    protected String getTableDiffSql(DbTable newTable, DbTable oldTable) {
        StringBuilder ddl = new StringBuilder();

        // if name changed, alter table name
        if (!Objects.equals(newTable.getName(), oldTable.getName())) {
            // The rename comes first, so every later statement can refer to the new table name,
            // which already exists by then.
            ddl.append("alter table ").append(oldTable.getName()).append(" rename to ").append(newTable.getName()).append(";\n");
        }

        // columns
        for (DbColumn nc : newTable.getColumns()) {
            // Columns without a name or type are skipped with a warning. Their object id still
            // appears in the new table, so the drop loop below does not drop the matching old
            // column either.
            if (nc.getName() == null || nc.getName().isBlank() ||
                    nc.getTypeName() == null || nc.getTypeName().isBlank()) {
                log.warn("Column {} is not complete, skipping", nc);
                continue;
            }

            DbColumn oc = oldTable.getColumns().stream()
                    .filter(c -> Objects.equals(c.getObjectId(), nc.getObjectId()))
                    .findFirst().orElse(null);

            // With no old column of the same id the column is new. NOT NULL is added when it is
            // not nullable, and a default clause built from getDefaultValue is added when getValue
            // is non-blank.
            if (oc == null) {
                // new column
                ddl.append("alter table ").append(newTable.getName()).append(" add column ")
                        .append(nc.getName()).append(" ").append(nc.getTypeName());
                if (!nc.isNullable()) {
                    ddl.append(" not null");
                }
                if (nc.getValue() != null && !nc.getValue().isBlank()) {
                    ddl.append(" default ").append(nc.getDefaultValue());
                }
                ddl.append(";\n");
            } else {
                // check if name changed
                if (!Objects.equals(nc.getName(), oc.getName())) {
                    ddl.append("alter table ").append(newTable.getName()).append(" rename column ")
                            .append(oc.getName()).append(" to ").append(nc.getName()).append(";\n");
                }

                // check if other changes require table recreation
                if (!Objects.equals(nc.getTypeName(), oc.getTypeName()) ||
                        !Objects.equals(nc.isNullable(), oc.isNullable()) ||
                        !Objects.equals(nc.getValue(), oc.getValue()) ||
                        !Objects.equals(nc.getComment(), oc.getComment())) {

                    // Type, nullability, value or comment changes produce only these two comment
                    // lines, while a rename in the same edit is still emitted as a statement above
                    // them.
                    ddl.append("-- Warning: SQLite does not support modifying column type, nullable, default value, or comments.\n");
                    ddl.append("-- To modify column '").append(nc.getName()).append("', you need to recreate the table.\n");
                }
            }
        }

        // handle deleted columns
        for (DbColumn oc : oldTable.getColumns()) {
            // An old column whose id no longer appears in the new table is dropped by its old
            // name, on the table's new name.
            boolean exists = newTable.getColumns().stream()
                    .anyMatch(c -> Objects.equals(c.getObjectId(), oc.getObjectId()));
            if (!exists) {
                ddl.append("alter table ").append(newTable.getName()).append(" drop column ")
                        .append(oc.getName()).append(";\n");
            }
        }

        // constraint
        for (DbTable.Constraint nCon : newTable.getConstraints()) {
            DbTable.Constraint oCon = oldTable.getConstraints().stream()
                    .filter(c -> Objects.equals(c.getObjectId(), nCon.getObjectId()))
                    .findFirst().orElse(null);
            // A constraint that is added, changed in name, type or condition, or removed yields
            // only warning comments, and no constraint DDL is emitted for any of these cases.
            if (oCon == null) {
                // new constraint - SQLite does not support adding constraints to existing tables
                ddl.append("-- Warning: SQLite does not support adding constraints to existing tables.\n");
                ddl.append("-- To add constraint '").append(nCon.getName()).append("', you need to recreate the table.\n");
            } else {
                // check if constraint modified - SQLite does not support modifying constraints
                if (!Objects.equals(nCon.getName(), oCon.getName()) ||
                        !Objects.equals(nCon.getType(), oCon.getType()) ||
                        !Objects.equals(nCon.getCondition(), oCon.getCondition())) {

                    ddl.append("-- Warning: SQLite does not support modifying constraints.\n");
                    ddl.append("-- To modify constraint '").append(nCon.getName()).append("', you need to recreate the table.\n");
                }
            }
        }
        // handle deleted constraints - SQLite does not support dropping constraints
        for (DbTable.Constraint oCon : oldTable.getConstraints()) {
            boolean conExists = newTable.getConstraints().stream()
                    .anyMatch(c -> Objects.equals(c.getObjectId(), oCon.getObjectId()));
            if (!conExists) {
                ddl.append("-- Warning: SQLite does not support dropping constraints.\n");
                ddl.append("-- To drop constraint '").append(oCon.getName()).append("', you need to recreate the table.\n");
            }
        }

        // index
        for (DbTable.Index ni : newTable.getIndices()) {
            if (ni.getIndexName() == null || ni.getIndexName().isBlank() ||
                    ni.getColumnNames() == null || ni.getColumnNames().isEmpty()) {
                // Indexes without a name or columns are skipped, but like incomplete columns they
                // still count as present in the drop loop below.
                log.warn("Index {} is not complete, skipping", ni);
                continue;
            }

            DbTable.Index oi = oldTable.getIndices().stream()
                    .filter(i -> Objects.equals(i.getObjectId(), ni.getObjectId()))
                    .findFirst().orElse(null);

            if (oi == null) {
                // Create new index
                ddl.append("create ");
                if (ni.isUnique()) {
                    ddl.append("unique ");
                }
                ddl.append("index ").append(ni.getIndexName())
                        .append(" on ").append(newTable.getName())
                        .append(" (").append(String.join(", ", ni.getColumnNames())).append(");\n");
            } else {
                // check if index modified
                if (!Objects.equals(ni.getIndexName(), oi.getIndexName()) ||
                        !Objects.equals(ni.getColumnNames(), oi.getColumnNames()) ||
                        !Objects.equals(ni.getType(), oi.getType())) {
                    // Drop and recreate index
                    ddl.append("drop index if exists ").append(oi.getIndexName()).append(";\n");
                    // The old name is dropped first so a recreated index that keeps its name does
                    // not collide with the existing one. The column lists are compared as ordered
                    // lists, so reordering the same columns also triggers a drop and recreate.
                    ddl.append("create ");
                    if (ni.isUnique()) {
                        ddl.append("unique ");
                    }
                    ddl.append("index ").append(ni.getIndexName())
                            .append(" on ").append(newTable.getName())
                            .append(" (").append(String.join(", ", ni.getColumnNames())).append(");\n");
                }
            }
        }

        // handle deleted indices
        for (DbTable.Index oi : oldTable.getIndices()) {
            // An old index whose id is gone is dropped by its old name, and IF EXISTS keeps this
            // harmless if it was already removed.
            boolean idxExists = newTable.getIndices().stream()
                    .anyMatch(i -> Objects.equals(i.getObjectId(), oi.getObjectId()));
            if (!idxExists) {
                ddl.append("drop index if exists ").append(oi.getIndexName()).append(";\n");
            }
        }

        // triggers
        for (DbTrigger nt : newTable.getTriggers()) {
            // Only a status change on an existing trigger is reported. Trigger bodies, new
            // triggers and removed triggers produce no output.
            DbTrigger ot = oldTable.getTriggers().stream()
                    .filter(t -> Objects.equals(t.getObjectId(), nt.getObjectId()))
                    .findFirst().orElse(null);
            // check if trigger status changed - SQLite does not support enable/disable triggers directly
            if (ot != null && !Objects.equals(nt.isStatus(), ot.isStatus())) {
                ddl.append("-- Warning: SQLite does not support enabling/disabling triggers.\n");
                ddl.append("-- Trigger '").append(nt.getName()).append("' on table '")
                        .append(newTable.getName()).append("' status change requires dropping and recreating the trigger.\n");
            }
        }

        return ddl.toString();
    }

    /**
     * Writes CREATE TABLE with the visible columns, then the constraint clauses, an optional
     * WITHOUT ROWID suffix, and, depending on the option flags, index statements and trigger name
     * comments.
     */
    @Override
    public String getTableDDL(DbTable dbTable, ObjectOption option) {
        String tableName = regularize(dbTable.getName(), true);
        StringBuilder ddl = new StringBuilder("CREATE TABLE " + tableName + " (\n");
        List<DbColumn> columns = dbTable.getColumns();
        // A comma follows a column only when a later column is not hidden, so hidden columns at
        // any position leave no dangling separator.
        for (int i = 0; i < columns.size(); i++) {
            DbColumn col = columns.get(i);
            if (col.isHidden()) {
                continue; // Skip hidden columns
            }
            String colName = regularize(col.getName(), true);
            String colType = col.getTypeName();
            ddl.append("    ").append(colName).append(" ").append(colType);
            if (!col.isNullable()) {
                ddl.append(" NOT NULL");
            }
            if (col.getValue() != null && !col.getValue().isBlank()) {
                ddl.append(" DEFAULT ").append(col.getDefaultValue());
            }
            if (columns.subList(i + 1, columns.size()).stream().anyMatch(c -> !c.isHidden())) {
                ddl.append(",\n");
            }
        }

        List<DbTable.Constraint> constraints = dbTable.getConstraints();
        if (!constraints.isEmpty()) {
            for (DbTable.Constraint constraint : constraints) {
                // Each constraint clause brings its own leading separator, which joins it to the
                // last visible column line.
                ddl.append(",\n");
                String conName = regularize(constraint.getName(), true);
                // A constraint type matching none of the four cases writes nothing after its
                // separator.
                switch (constraint.getType()) {
                    case "PRIMARY KEY" -> {
                        // Only primary key names have spaces replaced by underscores, so pk users
                        // becomes pk_users. Other constraint names are written as given.
                        String conNameWithOutSpace = String.join("_", conName.split(" "));
                        ddl.append("    CONSTRAINT ").append(conNameWithOutSpace).append(" PRIMARY KEY (")
                                .append(String.join(", ", constraint.getColumnNames())).append(")");
                    }
                    case "UNIQUE" ->
                            ddl.append("    CONSTRAINT ").append(conName).append(" UNIQUE (")
                                    .append(String.join(", ", constraint.getColumnNames())).append(")");
                    case "FOREIGN KEY" ->
                            ddl.append("    CONSTRAINT ").append(conName).append(" FOREIGN KEY (")
                                    .append(String.join(", ", constraint.getColumnNames())).append(")")
                                    .append(" REFERENCES ").append(regularize(constraint.getRefTable(), true))
                                    .append(" (").append(constraint.getRefColumns()).append(")");
                    case "CHECK" ->
                            ddl.append("    CONSTRAINT ").append(conName).append(" CHECK (")
                                    .append(constraint.getCondition()).append(")");
                }

            }
        }
        ddl.append("\n)");
        // The suffix is added when the table type string contains WITHOUT ROWID anywhere, and a
        // null type skips the check.
        if (dbTable.getTableType() != null && dbTable.getTableType().contains("WITHOUT ROWID")) {
            ddl.append(" WITHOUT ROWID");
        }
        ddl.append(";\n");

        if (option.isWithIndex()) {
            List<DbTable.Index> indices = dbTable.getIndices();
            for (DbTable.Index index : indices) {
                // Indexes backing a primary key or constraint are left out, because the constraint
                // clauses above already bring those indexes with the table.
                if (index.isPrimaryIndex() || index.isConstraint()) {
                    continue; // Skip primary key and constraint indexes
                }
                String indexName = regularize(index.getIndexName(), true);
                ddl.append("\nCREATE ");
                if (index.isUnique()) {
                    ddl.append("UNIQUE ");
                }
                ddl.append("INDEX ").append(indexName)
                        .append(" ON ").append(tableName)
                        .append(" (").append(String.join(", ", index.getColumnNames())).append(");\n");
            }
        }

        if (option.isWithTrigger()) {
            List<DbTrigger> triggers = dbTable.getTriggers();
            for (DbTrigger trigger : triggers) {
                // Only a comment naming each trigger is written, and the trigger body is not part
                // of the output.
                ddl.append("\n-- Trigger: ").append(trigger.getName()).append("\n");
            }
        }

        return ddl.toString();
    }

    @Override
    public SqlWrapper getDisableForeignKeySQL() {
        SqlWrapper sql = new SqlWrapper("PRAGMA foreign_keys = OFF");
        sql.setSystem(true);
        return sql;
    }

    @Override
    public SqlWrapper getEnableForeignKeySQL() {
        SqlWrapper sql = new SqlWrapper("PRAGMA foreign_keys = ON");
        sql.setSystem(true);
        return sql;
    }

    @Override
    public List<Block> parseBlocks(String script) {
        // Delegates with Integer.MAX_VALUE as depth, the largest limit the two-argument form can
        // receive.
        return parseBlocks(script, Integer.MAX_VALUE);
    }

    @Override
    public List<Block> parseBlocks(String script, int depth) {
        // A null, empty or whitespace-only script returns an immutable empty list without invoking
        // the parser.
        if (script == null || script.trim().isEmpty()) return Collections.emptyList();
        try {
            // The parser's blocks are merged with the script's comment blocks, and the combined
            // list is then checked against depth.
            return checkTopLevelLimit(
                    withCommentBlocks(script, SQLiteAstParserUtil.parseScript(script, depth)),
                    depth);
        } catch (TopLevelLimitException e) {
            // Caught before the generic handler, so a limit error reaches the caller instead of
            // triggering the fallback.
            throw e; // 超过上限直接向上抛
        } catch (Exception e) {
            // 记录日志，然后降级到注释拆分
            log.error("Failed to parse SQL script into blocks.", e);
            // The fallback result is checked against the same depth, so it can still raise
            // TopLevelLimitException, which propagates from here.
            return checkTopLevelLimit(parseCommentBlocks(script), depth);
        }
    }
}
