package com.evdero.web.base;

import com.evdero.antlr4.TopLevelLimitException;
import com.evdero.antlr4.dto.Block;
import com.evdero.antlr4.dto.CommentBlock;
import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbDefinitionObject;
import com.evdero.common.dto.DbInfoQuery;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

public interface JdbcAdapter extends Serializable {

    /**
     * Creates an isolated adapter instance for one database session.
     *
     * <p>The default creates a new instance of the same class through its no-arg constructor.</p>
     *
     * @return a new adapter instance for the current database session
     */
    default JdbcAdapter newSessionAdapter() {
        // Needs an accessible no-arg constructor on the concrete class; any state held by this
        // instance is not carried over to the new one.
        try {
            return this.getClass()
                    .getDeclaredConstructor()
                    .newInstance();
        } catch (final ReflectiveOperationException ex) {
            // Reflection failures (no such constructor, abstract class, constructor threw) come
            // out as an unchecked IllegalStateException that keeps the cause.
            throw new IllegalStateException("Cannot create session adapter: " + this.getClass().getName(), ex);
        }
    }

    /**
     * JDBC type codes whose values are handled as large text. Only the four types listed here
     * count; plain CHAR and VARCHAR do not.
     */
    static boolean isLargeText(int colTypeId) {
        return switch (colTypeId) {
            case Types.CLOB, Types.LONGVARCHAR, Types.NCLOB, Types.LONGNVARCHAR -> true;
            default -> false;
        };
    }

    /**
     * JDBC type codes that hold raw bytes, both fixed and variable length.
     */
    static boolean isBinary(int colTypeId) {
        return switch (colTypeId) {
            case Types.BLOB, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY -> true;
            default -> false;
        };
    }

    /**
     * Provides the native row identifier name.
     *
     * @return database specific ROWID-like expression.
     */
    default String getRowIdName() {
        return "ROWID";
    }

    /**
     * Provides database specific metadata queries.
     *
     * @return metadata queries, empty by default.
     */
    default List<DbInfoQuery> getInfoQueries() {
        return List.of();
    }

    ObjectType[] getRootTypes();

    void changeDefaultSchema(String schema);

    default String getChangeSchemaSQL(String schema) {
        // A null result means the dialect has no statement for switching schema.
        return null;
    }

    String getDateExpression(String value, String format);

    String getTsExpression(String value, String format, int precision);

    String[] getTypeNames();

    LinkedHashMap<String, String> getTableConstraintMap();

    /**
     * List of index types supported by the db
     *
     * @return string array of index types
     */
    String[] getIndexTypes();

    String convertDateFormater(String columnName, int columnType);

    int getSqlType(String typeName);

    String getNativeType(int sqlType);

    default int toIndexTypeConstant(String desc) {
        // Zero is the fallback code for any description the dialect does not map.
        return 0;
    }

    default String fromIndexTypeConstant(int typeCode) {
        return "unknown";
    }

    default int toConstraintTypeConstant(String desc) {
        return 0;
    }

    default String fromConstraintTypeConstant(int typeCode) {
        return "unknown";
    }

    List<ObjectType> exportableType();

    String getQuerySql(DbObject obj, String schema);

    /**
     * Generate SQL to query/fetch data from an object with dialect flavor hint.
     *
     * @param obj      object to be queried
     * @param schema   schema of the object
     * @param flavor   dialect flavor hint, ignored by default
     * @return SQL query string
     */
    default String getQuerySql(DbObject obj, String schema, String flavor) {
        return getQuerySql(obj, schema);
    }

    /**
     * Builds a row-limited SQL statement for previewing an object's data.
     *
     * <p>The default returns an empty optional, meaning the adapter has no
     * dialect-native preview statement.</p>
     *
     * @param obj      object whose rows are previewed
     * @param schema   schema of the object
     * @param objName  resolved object name
     * @param rowLimit maximum number of rows the preview query must return
     * @return dialect-specific limited preview SQL when supported,
     * otherwise an empty optional
     */
    default Optional<String> getPreviewQuerySql(final DbObject obj,
                                                final String schema,
                                                final String objName,
                                                final int rowLimit) {
        return Optional.empty();
    }

    String getEditSql(DbObject obj, String schema);

    /**
     * Generate SQL to create/edit a DB object with dialect flavor hint.
     *
     * @param obj      the object to be created or altered
     * @param schema   schema of the object
     * @param flavor   dialect flavor hint, ignored by default
     * @return SQL edit DDL string
     */
    default String getEditSql(DbObject obj, String schema, String flavor) {
        return getEditSql(obj, schema);
    }

    /**
     * Initializer for default schema
     *
     * @param schemas available schemas
     * @param cfg database connection configuration
     * @return initialized schema
     */
    String initDefaultSchema(List<DBSchema> schemas, DbCfg cfg);

    String getDefaultSchema();

    /**
     * A null or blank schema leaves the name unqualified. Neither part is quoted here.
     */
    default String getQualifiedTableName(String schema, String tableName) {
        if (schema == null || schema.isBlank()) {
            return tableName;
        } else {
            return schema + "." + tableName;
        }
    }

    String regularize(String identifier, boolean forceUpper);

    /**
     * Database-specific name regularization with schema context.
     *
     * <p>The default ignores the schema and delegates to
     * {@link #regularize(String, boolean)} with the given flag; dialect adapters override when
     * schema affects validation.</p>
     *
     * @param identifier the identifier to regularize
     * @param forceUpper whether unquoted identifiers should be forced to uppercase
     * @param schema     the schema context used by the dialect for validation
     * @return the regularized identifier
     */
    default String regularize(String identifier, boolean forceUpper, String schema) {
        // The default passes forceUpper through as the caller asks.
        return regularize(identifier, forceUpper);
    }

    /**
     * Removes a leading and a trailing double-quote from an identifier if present.
     *
     * @param str the identifier possibly wrapped in double-quotes
     * @return the identifier without surrounding quotes, same instance if no quotes
     */
    default String removeQuotes(String str) {
        // Strips at most one quote from each end, each on its own, so an unbalanced "\"abc" also
        // loses its quote. A lone "\"" becomes an empty string.
        if (str == null) {
            return null;
        }
        if (str.startsWith("\"")) {
            str = str.substring(1);
        }
        if (str.endsWith("\"")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    default String getPartitionAddStatement(String owner, String table, DbTable.Partition newPartition) {
        // An empty string means the default adds no partition statement.
        return "";
    }

    /**
     * Overload that also receives the partition name; the default delegates to the three-argument form.
     */
    default String getPartitionAddStatement(String owner, String quotedTable, DbTable.Partition newPartition, String quotedPartition) {
        return getPartitionAddStatement(owner, quotedTable, newPartition);
    }

    default SqlWrapper getDisableIndexSql(DbObject dbObject) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getEnableIndexSql(DbObject dbObject) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getDropIndexSql(DbObject dbObject) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getCreateExtensionSql(DbObject dbObject) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getDropExtensionSql(DbObject dbObject) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getEnableTriggerSql(DbObject dbObject) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getDisableTriggerSql(DbObject dbObject) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getDropTriggerSql(DbObject dbObject) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getDisableConstraintSql(DbObject dbObject) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getEnableConstraintSql(DbObject dbObject) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getRenameTableSql(String schema, String oldName, String newName) {
        // The default puts names into the statement exactly as given, with no quoting; callers
        // must pass names already in the dialect's form.
        return new SqlWrapper("alter table %s.%s rename to %s".formatted(schema, oldName, newName));
    }

    default SqlWrapper getDropTableSql(DbObject object) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getDropViewSql(DbObject object) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getDropMaterializedViewSql(DbObject object) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getDropSequenceSql(DbObject object) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getDropFunctionSql(DbObject object) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getDropProcedureSql(DbObject object) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getDropEventSql(DbObject object) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getDropTypeSql(DbObject object) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getDropSecretSql(DbObject object) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default SqlWrapper getDropPackageSql(DbObject object) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    String updateSql(DbObject oldObj, DbObject newObj);

    default String getDiffSql(DbObject lhs, DbObject rhs) {
        return updateSql(lhs, rhs);
    }

    /**
     * A null adapter gives an empty string instead of throwing; the result is normalized so that
     * line endings and surrounding whitespace do not affect comparisons.
     */
    static String buildComparisonSql(JdbcAdapter adapter, DbObject lhs, DbObject rhs) {
        if (adapter == null) {
            return "";
        }

        return normalizeSql(adapter.updateSql(lhs, rhs));
    }

    /**
     * Like the three-argument form, but first places the given definition texts on the objects, so
     * the comparison uses those texts instead of the stored definitions.
     */
    static String buildComparisonSql(JdbcAdapter adapter, DbObject lhs, DbObject rhs, String lhsDef, String rhsDef) {
        if (adapter == null) {
            return "";
        }

        final DbObject lhsSql = withDefinition(lhs, lhsDef);
        final DbObject rhsSql = withDefinition(rhs, rhsDef);
        return normalizeSql(adapter.updateSql(lhsSql, rhsSql));
    }

    /**
     * Parts that are null or blank after normalization are left out, so no empty paragraphs appear
     * between the joined statements separated by blank lines.
     */
    static String joinSql(String... parts) {
        final StringJoiner joiner = new StringJoiner("\n\n");
        for (final String part : parts) {
            final String normalized = normalizeSql(part);
            if (!normalized.isBlank()) {
                joiner.add(normalized);
            }
        }
        return joiner.toString();
    }

    /**
     * Turns CRLF and lone CR into LF, then trims. CRLF must be replaced first; otherwise each CRLF
     * would become two newlines.
     */
    static String normalizeSql(String sql) {
        return sql == null ? "" : sql.replace("\r\n", "\n").replace('\r', '\n').trim();
    }

    /**
     * Overwrites the definition on the given object in place for the known definition-carrying
     * types, so the caller's lhs/rhs are changed too. Any other type is copied into a new
     * DbDefinitionObject holding the common fields plus the definition.
     */
    private static DbObject withDefinition(final DbObject obj, final String definition) {
        // A null or blank definition leaves the object as it is, so updateSql sees its existing
        // definition.
        if (obj == null || definition == null || definition.isBlank()) {
            return obj;
        }

        // Case order matters: the specific types must come before DbDefinitionObject, or a subtype
        // would be taken by the broader case first.
        return switch (obj) {
            case DbView ignored -> {
                final DbView view = (DbView) obj;
                view.setDefinition(definition);
                yield view;
            }
            case DbTrigger ignored -> {
                final DbTrigger trigger = (DbTrigger) obj;
                trigger.setDefinition(definition);
                yield trigger;
            }
            case DbPackage ignored -> {
                final DbPackage dp = (DbPackage) obj;
                dp.setDefinition(definition);
                yield dp;
            }
            case DbPackage.DbRoutine ignored -> {
                final DbPackage.DbRoutine dbRoutine = (DbPackage.DbRoutine) obj;
                dbRoutine.setDefinition(definition);
                yield dbRoutine;
            }
            case DbDefinitionObject ignored -> {
                final DbDefinitionObject definitionObject = (DbDefinitionObject) obj;
                definitionObject.setDefinition(definition);
                yield definitionObject;
            }
            default -> {
                final DbDefinitionObject defObj = new DbDefinitionObject();
                defObj.setObjectType(obj.getObjectType());
                defObj.setObjectId(obj.getObjectId());
                defObj.setObjectName(obj.getObjectName());
                defObj.setSchemaName(obj.getSchemaName());
                defObj.setComment(obj.getComment());
                defObj.setStatus(obj.isStatus());
                defObj.setObject(obj.isObject());
                defObj.setDependencies(obj.getDependencies());
                defObj.setDefinition(definition);
                yield defObj;
            }
        };
    }

    SqlWrapper getInsertSqlWrapper(String schemaName, String tableName, DbData.Column rowIdCol,
                                   ArrayList<DbData.Column> targetCols, Map<String, ColumnValue> rowColumnValues);

    SqlWrapper getUpdateSqlWrapper(String schemaName, String tableName, DbData.Column rowIdCol,
                                   ArrayList<DbData.Column> targetCols, Map<String, ColumnValue> rowColumnValues);

    SqlWrapper getDeleteSqlWrapper(String schemaName, String tableName, DbData.Column rowIdCol,
                                   ArrayList<DbData.Column> targetCols, Map<String, ColumnValue> rowColumnValues);

    // ===== DDL generation methods =====

    /**
     * Constructs SQL for retrieving create table table DDL
     *
     * @param objName qualified (schema.object) object name
     * @return SQL to get create table
     */
    default String getCreateTableSql(String objName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Constructs SQL for retrieving create view DDL
     *
     * @param objName qualified object name
     * @return SQL to get create view
     */
    default String getCreateViewSql(String objName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Constructs SQL for retrieving create function DDL
     *
     * @param objName qualified object name
     * @return SQL to get create function
     */
    default String getCreateFunctionSql(String objName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Constructs SQL for retrieving create procedure DDL
     *
     * @param objName qualified object name
     * @return SQL to get create procedure
     */
    default String getCreateProcedureSql(String objName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Constructs SQL for retrieving create trigger DDL
     *
     * @param objName qualified object name
     * @return SQL to get create trigger
     */
    default String getCreateTriggerSql(String objName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Constructs SQL for retrieving create index DDL
     *
     * @param objName qualified object name
     * @return SQL to get create index
     */
    default String getCreateIndexSql(String objName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Constructs SQL for retrieving create sequence DDL
     *
     * @param objName qualified sequence name
     * @return SQL to get create sequence
     */
    default String getCreateSequenceSql(String objName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Constructs SQL for retrieving DBMS job DDL
     *
     * @param objName qualified job name
     * @return SQL to get create job
     */
    default String getCreateDbmsJobSql(String objName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Constructs SQL for dropping a materialized view
     *
     * @param objName qualified materialized view name
     * @return SQL to drop the materialized view
     */
    default String getDropMViewSql(String objName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Constructs SQL for retrieving synonym DDL
     *
     * @param objName qualified synonym name
     * @return SQL to get create synonym
     */
    default String getCreateSynonymSql(String objName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Constructs SQL for retrieving db link DDL
     *
     * @param objName db link name
     * @return SQL to get create db link
     */
    default String getCreateDbLinkSql(String objName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Constructs SQL for retrieving tablespace DDL
     *
     * @param objName tablespace name
     * @return SQL to get create tablespace
     */
    default String getCreateTablespaceSql(String objName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Constructs SQL for retrieving directory DDL
     *
     * @param objName directory name
     * @return SQL to get create directory
     */
    default String  getCreateDirectorySql(String objName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /**
     * Constructs SQL for retrieving package specification and body DDL.
     *
     * @param objName qualified object name
     * @return SQL to get create package
     */
    default String getCreatePackageSql(String objName) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    default String getCreateTypeSql(String name) {
        throw new UnsupportedOperationException(ResourceBundleHolder.tr("OperationNotSupported"));
    }

    /***
     *
     * @param table     target table
     * @param options   options as to lob storage, index storage etc
     * @return          returns the DDL of the table
     */
    String getTableDDL(DbTable table, ObjectOption options);

    default boolean isComment(String sql) {
        String t = sql.trim();
        if (t.isEmpty()) {
            return false;
        }
        if (t.lines().allMatch(s -> s.trim().startsWith("--")) // single or multi --
                || (t.startsWith("/*") && t.endsWith("*/"))) { // block comment
            return true;
        }
        return false;
    }

    /**
     * Builds the SQL wrapper used to disable database referential constraints temporarily.
     * Returns null by default.
     */
    default SqlWrapper getDisableForeignKeySQL() {
        // A null result means there is no statement to run, not that the statement is empty.
        return null;
    }

    default SqlWrapper getEnableForeignKeySQL() {
        return null;
    }

    /**
     * By default only comments are reported as blocks; dialects override to add statement blocks.
     */
    default List<Block> parseBlocks(String sql) {
        return parseCommentBlocks(sql);
    }

    default List<Block> parseBlocks(String sql, int maxTopLevelStatements) {
        // Parses everything first and checks the count afterwards, so the limit does not stop a
        // large input from being parsed.
        return checkTopLevelLimit(parseBlocks(sql), maxTopLevelStatements);
    }

    /**
     * The limit is inclusive: only a list whose size exceeds the limit throws, so at most
     * maxTopLevelStatements blocks pass.
     */
    default List<Block> checkTopLevelLimit(List<Block> blocks, int maxTopLevelStatements) {
        if (maxTopLevelStatements <= 0) {
            throw new IllegalArgumentException("limit must be positive");
        }
        if (blocks.size() > maxTopLevelStatements) {
            throw new TopLevelLimitException(maxTopLevelStatements);
        }
        return blocks;
    }

    default List<Block> parseCommentBlocks(String sql) {
        if (sql == null || sql.isEmpty()) {
            return Collections.emptyList();
        }
        final List<Block> blocks = new ArrayList<>();
        final int len = sql.length();
        int i = 0;
        boolean inSingle = false;
        boolean inDouble = false;

        while (i < len) {
            final char c = sql.charAt(i);

            if (inSingle) {
                // A quote ends the literal only when the next char is not another quote; a doubled
                // quote ('') is an escaped quote and keeps the scanner inside the literal.
                if (c == '\'' && (i + 1 >= len || sql.charAt(i + 1) != '\'')) {
                    inSingle = false;
                } else if (c == '\'' && (i + 1) < len) {
                    i++;
                }
                i++;
                continue;
            }

            if (inDouble) {
                // Same escaping rule as single quotes: a doubled double-quote ("") inside a quoted
                // identifier stays inside it.
                if (c == '"' && (i + 1 >= len || sql.charAt(i + 1) != '"')) {
                    inDouble = false;
                } else if (c == '"' && (i + 1) < len) {
                    i++;
                }
                i++;
                continue;
            }

            // An unterminated literal or identifier swallows the rest of the input, so no comments
            // after it are reported.
            if (c == '\'') {
                inSingle = true;
                i++;
                continue;
            }

            if (c == '"') {
                inDouble = true;
                i++;
                continue;
            }

            final int start = i;
            final String style;
            if (c == '-' && (i + 1) < len && sql.charAt(i + 1) == '-') {
                style = "line";
                i += 2;
                // A line comment stops before CR or LF, so the newline is not part of the comment
                // text. With CRLF endings, scanning resumes at the CR and then the LF, which are
                // ordinary characters.
                while (i < len && sql.charAt(i) != '\n' && sql.charAt(i) != '\r') {
                    i++;
                }
                // end is inclusive (last char of the comment). For "--x\n" starting at 0, i stops
                // at 3 and end is 2; Math.max guards a range that would otherwise end before it
                // starts.
                final int end = Math.max(start, i - 1);
                blocks.add(new CommentBlock(rangeOf(sql, start, end), sql.substring(start, i), Map.of("style", style)));
                continue;
            }

            if (c == '/' && (i + 1) < len && sql.charAt(i + 1) == '*') {
                style = "block";
                i += 2;
                while ((i + 1) < len && !(sql.charAt(i) == '*' && sql.charAt(i + 1) == '/')) {
                    i++;
                }
                i = Math.min(len, i + 2);
                final int end = Math.max(start, i - 1);
                blocks.add(new CommentBlock(rangeOf(sql, start, end), sql.substring(start, i), Map.of("style", style)));
                continue;
            }

            i++;
        }
        return blocks;
    }

    /**
     * Comment blocks are appended to the primary blocks without removing overlaps; a null primary
     * list yields only the comment blocks.
     */
    default List<Block> withCommentBlocks(String sql, List<Block> primaryBlocks) {
        final List<Block> merged = new ArrayList<>();
        if (primaryBlocks != null) {
            merged.addAll(primaryBlocks);
        }
        merged.addAll(parseCommentBlocks(sql));
        // Blocks without a range sort last. List.sort is stable, so primary blocks stay ahead of
        // comment blocks that share the same start index.
        merged.sort(Comparator.comparingInt(block -> block.range == null ? Integer.MAX_VALUE : block.range.startIndex));
        return merged;
    }

    /**
     * Converts inclusive char offsets into 1-based lines and 0-based columns by walking from the
     * start of the string, so each call costs O(endIndex). Only '\n' starts a new line; a lone
     * '\r' counts as a column.
     */
    private static com.evdero.antlr4.dto.Range rangeOf(String sql, int startIndex, int endIndex) {
        int line = 1;
        int column = 0;
        int offset = 0;
        int startLine = 1;
        int startColumn = 0;
        // endIndex must be a valid index into sql (< length), or charAt throws; callers pass i - 1
        // with i <= len.
        while (offset <= endIndex) {
            if (offset == startIndex) {
                startLine = line;
                startColumn = column;
            }
            final char current = sql.charAt(offset);
            if (current == '\n') {
                line++;
                column = 0;
            } else {
                column++;
            }
            offset++;
        }
        // After the loop, column points one past the last char, hence column - 1 as the inclusive
        // end column. Example: "--x" with start 0 and end 2 gives a range from line 1 column 0 to
        // line 1 column 2.
        return new com.evdero.antlr4.dto.Range(startLine, startColumn, line, column - 1, startIndex, endIndex);
    }

    default boolean supportCompilation() {
        return false;
    }

    default boolean supportRowId() {
        return false;
    }

    default boolean triggerSupported() {
        return true;
    }

    default boolean indexSupported() {
        return true;
    }

    /***
     *
     * @return true if the dbms supports disabling index
     */
    default boolean toggleIndex() {
        return false;
    }

    /***
     *
     * @return true if the dbms supports disabling trigger
     */
    default boolean toggleTrigger() {
        return false;
    }

    /***
     *
     * @return true if the dbms supports disabling constraint such as foreign keys etc
     */
    default boolean toggleConstraint() {
        return false;
    }

    default boolean supportLockMonitoring() {
        return false;
    }

    /**
     * Null unless supportLockMonitoring is overridden to return true.
     */
    default SqlWrapper getLockSnapshotSql() {
        return null;
    }

}
