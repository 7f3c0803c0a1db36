/*
 * Parses a SQL string with JSqlParser once, at construction, and keeps the parsed Statement
 * together with its bind parameters, their java.sql.Types codes and the output parameter metadata.
 * For a plain SELECT, parseSelect walks the select items and the columns of a simple WHERE clause
 * and resolves each one to its source Table through the FROM item, joins, parenthesized subqueries
 * and WITH items, recording the result in columnTableMap. findComments later uses that map, plus
 * per-table column lists from CacheUtil, to fill in comments on result columns, so it depends on
 * the constructor's parsing and on dbSessionId being set first. The other methods classify the
 * parsed statement, derive the name of a created object, or rewrite INSERT string literals into
 * bind parameters.
 */
package com.evdero.common.dto;

import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.CacheUtil;
import com.evdero.common.utils.McpField;
import com.evdero.common.utils.McpParam;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.UUIDUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import lombok.Data;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Commit;
import net.sf.jsqlparser.statement.CreateFunctionalStatement;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.UnsupportedStatement;
import net.sf.jsqlparser.statement.create.sequence.CreateSequence;
import net.sf.jsqlparser.statement.create.synonym.CreateSynonym;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.merge.Merge;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;
import net.sf.jsqlparser.statement.upsert.Upsert;

@Slf4j
@Data
public class SqlWrapper {
    /**
     * Stays null when parsing throws or returns null; the predicates below check for null first
     * and then answer false or null.
     */
    @JsonIgnore
    private Statement statement;
    /**
     * Holds the text exactly as given, untrimmed, although parsing uses the trimmed text;
     * parameterize replaces it with the regenerated INSERT text.
     */
    @McpField(
            description = "SQL statement string",
            example = "SELECT * FROM emp WHERE deptno = :1")
    private String sql;
    /**
     * Assigned once per instance from UUIDUtil in the main constructor, which every other
     * constructor delegates to.
     */
    private final String executionId;
    /**
     * Defaults to true; only the (sql, remember) constructor changes it at construction time.
     */
    @McpField(
            description = "Whether to save the SQL in the history",
            example = "true")
    private boolean remember = true;
    @McpField(
            description = "Whether to auto commit after execution",
            example = "false")
    private boolean autoCommit = false;
    @McpField(
            description = "Whether to execute in system mode (out of transaction)",
            example = "false")
    private boolean system = false;
    /**
     * One shared decoder instance, used by parameterize to turn string literals aimed at BLOB
     * columns into bytes.
     */
    public static final Base64.Decoder BASE64_DECODER = Base64.getDecoder();

    /**
     * Parallel to inParams: one Types code per parameter, in the same order. updateTypes and
     * setInTypes only ever append to it, so it is cleared before inParams is refilled.
     */
    private final List<Integer> inTypes = new ArrayList<>();

    /**
     * Stored by reference as passed; the shorter constructors pass List.of(), which cannot be
     * modified.
     */
    @McpField(
            description = "Output parameter types (java.sql.Types)",
            example = "[Types.VARCHAR, Types.NUMBER]")
    private final List<Integer> outTypes;

    @McpField(
            description = "Output parameter type names",
            example = "[\"VARCHAR2\", \"NUMBER\"]")
    private final List<String> outTypeNames;

    @McpField(
            description = "Output column labels for aliases",
            example = "[\"NAME\", \"SAL\"]")
    private final List<String> outLabels;

    /**
     * Filled by copying the constructor argument's elements, so later changes to the caller's list
     * do not show here; parameterize clears and refills it.
     */
    @McpField(
            description = "Input parameters for parameterized queries",
            example = "[10, \"SMITH\"]")
    private final List<Object> inParams = new ArrayList<>();
    /**
     * Select items in processing order. When a qualified wildcard points at a subquery, the
     * subquery's items are appended right after the outer items seen so far. findComments relies
     * on this order roughly following the result column positions.
     */
    @Getter
    @JsonIgnore
    private final List<SelectItem<?>> selectItems = new ArrayList<>();
    /**
     * Resolved source table per select item. WHERE-clause columns enter only this map, under new
     * SelectItem wrappers, and never appear in selectItems; findCommentFromResultMetadata still
     * scans all values, including those.
     */
    @Getter
    @JsonIgnore
    private final Map<SelectItem<?>, Table> columnTableMap = new HashMap<>();
    /**
     * Name of the FROM table, or the alias of a FROM subquery, or the target of INSERT, UPDATE,
     * DELETE or CREATE TABLE; it stays null for other statements or when parsing fails.
     */
    private String tableName;
    private String dbSessionId;
    /**
     * The single FROM or target table. Unqualified wildcards map to it, so it stays null, and
     * those wildcards get no mapping, when FROM is a subquery or for CREATE TABLE.
     */
    @JsonIgnore
    private Table defaultTable;

    /**
     * Convenience form with no input parameters and empty output metadata; remember keeps its
     * default of true.
     */
    public SqlWrapper(
            @McpParam(
                    description = "SQL statement string",
                    example = "SELECT * FROM emp WHERE deptno = :1"
            ) final String sql
    ) {
        this(sql, List.of());
    }

    public SqlWrapper(
            @McpParam(
                    description = "SQL statement string",
                    example = "SELECT * FROM emp WHERE deptno = :1"
            ) final String sql,
            @McpParam(
                    description = "Whether to save the SQL in the history",
                    example = "true"
            ) final boolean remember
    ) {
        // this(...) must come first, so remember is overwritten afterwards; the delegated
        // constructor leaves it at true.
        this(sql, List.of());
        this.remember = remember;
    }

    public SqlWrapper(
            @McpParam(
                    description = "SQL statement string",
                    example = "SELECT * FROM emp WHERE deptno = :1"
            ) final String sql,
            @McpParam(
                    description = "Input parameters for parameterized queries",
                    example = "[10, \"SMITH\"]"
            ) final List<Object> inputParams) {
        // Output types, type names and labels all default to empty immutable lists.
        this(sql, inputParams, List.of(), List.of(), List.of());
    }

    /**
     * Main constructor: it stores the parameters and computes their types before parsing, so a
     * parse failure still leaves a usable parameter set.
     */
    public SqlWrapper(
            @McpParam(
                    description = "SQL statement string",
                    example = "SELECT * FROM emp WHERE deptno = :1"
            ) String sql,
            @McpParam(
                    description = "Input parameters for parameterized queries",
                    example = "[10, \"SMITH\"]"
            ) List<Object> inputParams,
            @McpParam(
                    description = "Output parameter types (java.sql.Types)",
                    example = "[Types.VARCHAR, Types.NUMBER]"
            ) List<Integer> outTypes,
            @McpParam(
                    description = "Output parameter type names",
                    example = "[\"VARCHAR2\", \"NUMBER\"]"
            ) List<String> outTypeNames,
            @McpParam(
                    description = "Output column labels for aliases",
                    example = "[\"NAME\", \"SAL\"]"
            ) List<String> outLabels) {
        this.executionId = UUIDUtil.randomString();
        this.sql = sql;
        // The elements are copied; a null inputParams throws NullPointerException here, before any
        // parsing happens.
        this.inParams.addAll(inputParams);
        this.outTypes = outTypes;
        this.outTypeNames = outTypeNames;
        this.outLabels = outLabels;
        // Must run after inParams is filled, because it derives inTypes from the list's current
        // contents.
        updateTypes();
        try {
            // If parse throws, statement stays null. If a later step such as parseSelect throws,
            // statement is kept but tableName, defaultTable and the select maps may be only partly
            // filled.
            statement = CCJSqlParserUtil.parse(sql.trim());
            if (statement == null) {
                log.error("Can't parse SQL: {}", sql);
            } else if (statement instanceof Select select) {
                parseSelect(select);
            } else if (statement instanceof Insert insert) {
                // INSERT, UPDATE and DELETE all set both the target table and its name; CREATE
                // TABLE below sets only the name.
                defaultTable = insert.getTable();
                tableName = defaultTable.getName();
            } else if (statement instanceof Update update) {
                defaultTable = update.getTable();
                tableName = defaultTable.getName();
            } else if (statement instanceof Delete delete) {
                defaultTable = delete.getTable();
                tableName = defaultTable.getName();
            } else if (statement instanceof CreateTable createTable) {
                tableName = createTable.getTable().getName();
            } else {
                log.info("Unsupported SQL type: {}", statement.getClass().getName());
            }
        } catch (Exception e) {
            // Parse failures are logged only at trace level and the object is still constructed;
            // callers find out through a null statement.
            log.trace("Error parsing SQL", e);
        }
    }

    /**
     * Appends and never clears, so calling it twice duplicates every type; parameterize clears
     * inTypes before calling it.
     */
    private void updateTypes() {
        inTypes.addAll(getTypes(inParams));
    }

    /**
     * Maps each parameter by its runtime class to a Types code, keeping list order. For example,
     * [10, "SMITH", null] gives [INTEGER, VARCHAR, NULL]. Classes not listed, such as Byte or
     * java.util.Date, give OTHER, and a BlobClip supplies its own code. The result comes from
     * Stream.toList and cannot be modified.
     */
    public static List<Integer> getTypes(List<Object> inParams) {
        return inParams.stream().map(p -> {
            if (p == null) {
                return Types.NULL;
            } else if (p instanceof Integer) {
                return Types.INTEGER;
            } else if (p instanceof Long) {
                return Types.BIGINT;
            } else if (p instanceof Double) {
                return Types.DOUBLE;
            } else if (p instanceof Float) {
                return Types.FLOAT;
            } else if (p instanceof Short) {
                return Types.SMALLINT;
            } else if (p instanceof String) {
                return Types.VARCHAR;
            } else if (p instanceof Boolean) {
                return Types.BOOLEAN;
            } else if (p instanceof Timestamp) {
                return Types.TIMESTAMP;
            } else if (p instanceof Date) {
                return Types.DATE;
            } else if (p instanceof BigDecimal) {
                return Types.DECIMAL;
            } else if (p instanceof ClobClip) {
                return Types.CLOB;
            } else if (p instanceof BlobClip bc) {
                return bc.getType();
            } else if (p instanceof Array) {
                return Types.ARRAY;
            } else {
                return Types.OTHER;
            }
        }).toList();
    }

    /**
     * Fills tableName, defaultTable, selectItems and columnTableMap for a single plain SELECT,
     * first from its select list and then from the columns named in its WHERE clause.
     */
    private void parseSelect(Select select) {
        // The cast assumes a plain select; any exception it throws here reaches the constructor's
        // catch and is logged at trace level.
        PlainSelect plainSelect = (PlainSelect) select;
        FromItem fromItem = plainSelect.getFromItem();
        if (fromItem instanceof Table t) {
            tableName = t.getName();
            defaultTable = t;
        } else if (fromItem instanceof ParenthesedSelect s) {
            tableName = s.getAlias().getName();
        } else {
            log.warn("Can not confirm table name: {}", fromItem);
        }
        // Each item is added before it is processed, because processing a qualified wildcard over
        // a subquery appends that subquery's items right after it.
        for (SelectItem<?> selectItem : plainSelect.getSelectItems()) {
            selectItems.add(selectItem);
            processSelectItem(selectItem, plainSelect);
        }

        // Only the top-level WHERE shape is taken apart. For WHERE a.x = 1 AND y IN (2, 3) the AND
        // is flattened by collect into a.x, 1 and y; an IN contributes only its left side, and a
        // null or any other WHERE contributes nothing.
        Stream<Expression> whereExpressions = switch (plainSelect.getWhere()) {
            case InExpression e -> collect(e.getLeftExpression());
            case BinaryExpression e -> collect(e.getLeftExpression(), e.getRightExpression());
            case null, default -> Stream.of();
        };

        // Only Column expressions are mapped; literals and other leaves from the flattened WHERE
        // are ignored.
        whereExpressions.forEach(whereExpression -> {
            if (whereExpression instanceof Column column) {
                String name = column.getColumnName();
                String tableName = column.getTableName();
                // findRealTable matches only by qualifier, so an unqualified WHERE column, whose
                // table name is null, matches nothing and is skipped below.
                Table table = findRealTable(column, name, tableName, plainSelect);
                if (table == null || table.getName() == null) {
                    log.warn("Where Column: {} can't find any table, skip it...", column);
                    return;
                }
                log.debug("Where Column: {} find table: {} keep going...", column, table);
                final List<WithItem<?>> withItemsList = plainSelect.getWithItemsList();
                if (withItemsList == null) {
                    log.debug("No with query found, stop");
                    log.debug("[Finally] Where Column: {} find table: {} in main query", column, table);
                    putMapping(new SelectItem<>(column), table);
                    return;
                } else {
                    // WITH items are walked from last to first, so a chain of CTEs can be followed
                    // back. For WITH a AS (SELECT x FROM emp), b AS (SELECT x FROM a) SELECT b.x
                    // FROM b WHERE b.x = 1, item b matches first and resolves to a, then item a
                    // matches and resolves to emp.
                    for (WithItem item : withItemsList.reversed()) {
                        // Names are compared case-sensitively, so a CTE alias must match the table
                        // reference's case exactly.
                        if (item.getAlias().getName().equals(table.getName())) {
                            log.debug("Table: {} is a with query, dive into it...", table);
                            // With inWithQuery set, findTableForColumn rewrites the table of this
                            // Column node, which belongs to the parsed statement, so the statement
                            // itself is modified.
                            table = findTableForColumn(column, name, item.getSelect().getPlainSelect(), true);
                            if (table == null) {
                                log.warn("Can't find table for where column: {} break loop.", column);
                                // Breaking leaves table null, and putMapping then records nothing
                                // for this column.
                                break;
                            }
                        }
                    }
                }
                log.debug("[Finally] Where Column: {} find table: {}", column, table);
                putMapping(new SelectItem<>(column), table);
            }
        });
    }

    /**
     * Flattens nested binary expressions recursively into their leaves, and reduces an IN
     * expression to its left side. Any other expression, such as a literal or a function call, is
     * returned as a single element.
     */
    public Stream<Expression> collect(Expression... expressions) {
        return Stream.of(expressions).flatMap(e -> {
            if (e instanceof BinaryExpression expression) {
                Expression leftExpression = expression.getLeftExpression();
                Expression rightExpression = expression.getRightExpression();
                return collect(leftExpression, rightExpression);
            }
            if (e instanceof InExpression expression) {
                Expression leftExpression = expression.getLeftExpression();
                return collect(leftExpression);
            }
            return Stream.of(e);
        });
    }

    /**
     * Resolves one select item to its source table and records it in columnTableMap; items that
     * are not columns or wildcards are kept in selectItems but get no mapping.
     */
    private void processSelectItem(SelectItem<?> selectItem, PlainSelect plainSelect) {
        switch (selectItem.getExpression()) {
            case Column column -> {
                // The alias is used if there is one, otherwise the column name; this is the name
                // looked up in the select lists of WITH queries and subqueries.
                String name = Optional.ofNullable(selectItem.getAlias())
                        .map(Alias::getName)
                        .orElse(column.getColumnName());
                // At the top level inWithQuery is false, so the column's own qualifier, if any,
                // drives the lookup.
                Table table = findTableForColumn(column, name, plainSelect, false);
                if (table == null || table.getName() == null) {
                    log.warn("Column: {} can't find any table, skip it...", column);
                    return;
                }
                log.debug("Column: {} find table: {} keep going...", column, table);
                final List<WithItem<?>> withItemsList = plainSelect.getWithItemsList();
                if (withItemsList == null) {
                    log.debug("No with query found, stop");
                    log.debug("[Finally] Column: {} find table: {} in main query", column, table);
                    putMapping(selectItem, table);
                    return;
                } else {
                    // Follows the same last-to-first walk through WITH items as the WHERE columns
                    // in parseSelect, replacing table at each matching CTE.
                    for (WithItem item : withItemsList.reversed()) {
                        if (item.getAlias().getName().equals(table.getName())) {
                            log.debug("Table: {} is a with query, dive into it...", table);
                            table = findTableForColumn(column, name, item.getSelect().getPlainSelect(), true);
                            if (table == null) {
                                log.warn("Can't find table for column: {} break loop.", column);
                                break;
                            }
                        }
                    }
                }
                log.debug("[Finally] Column: {} find table: {}", column, table);
                putMapping(selectItem, table);
            }
            // A table-qualified wildcard such as e.* is resolved by its qualifier; one without a
            // table maps to defaultTable.
            case AllTableColumns wildcard -> {
                if (wildcard.getTable() == null) {
                    log.info("[Finally] WildCard * find table: {} in main query", plainSelect.getFromItem());
                    putMapping(selectItem, defaultTable);
                } else {
                    findTableForWildColumn(selectItem, wildcard, plainSelect);
                }
            }
            // A bare * maps to defaultTable; putMapping skips it when that is null.
            case AllColumns ignored ->
                    putMapping(selectItem, defaultTable);
            case null, default ->
                    log.warn("Unsupported select item: {}", selectItem);
        }
    }

    /**
     * Finds the FROM or JOIN item named by the wildcard's qualifier, by table name or alias. A
     * plain table is mapped directly. A subquery is not mapped; its own select items are appended
     * to selectItems and resolved inside it instead.
     */
    private void findTableForWildColumn(SelectItem<?> selectItem, AllTableColumns wildcard, PlainSelect plainSelect) {
        String name = wildcard.getTable().getName();
        if (plainSelect.getFromItem() instanceof Table t) {
            if (t.getName().equals(name) || (t.getAlias() != null && t.getAlias().getName().equals(name))) {
                log.debug("[Finally] WildCard * with Table Name: {} find table: {} in main query",
                        name,
                        t);
                putMapping(selectItem, t);
                return;
            }
        } else if (plainSelect.getFromItem() instanceof ParenthesedSelect t) {
            if (t.getAlias() != null && t.getAlias().getName().equals(name)) {
                PlainSelect subSelect = t.getSelect().getPlainSelect();
                // find the columns in the subquery and then find the table
                for (SelectItem<?> item : subSelect.getSelectItems()) {
                    selectItems.add(item);
                    processSelectItem(item, subSelect);
                }
            }
            return;
        }

        // With a plain FROM table that did not match and no joins, the wildcard gets no mapping.
        if (plainSelect.getJoins() == null) {
            return;
        }

        // Joins are checked in order, and the first plain table whose name or alias matches is
        // mapped.
        for (Join join : plainSelect.getJoins()) {
            FromItem fromItem = join.getRightItem();
            if (fromItem instanceof Table t) {
                if (t.getName().equals(name) || (t.getAlias() != null && t.getAlias().getName().equals(name))) {
                    log.info("[Finally] WildCard * with Table Name: {} find table: {} in join query", name, t);
                    putMapping(selectItem, t);
                    return;
                }
            } else if (fromItem instanceof ParenthesedSelect t) {
                if (
                        t.getAlias() != null && t.getAlias().getName().equals(name)) {
                    PlainSelect subSelect = t.getSelect().getPlainSelect();
                    // find the columns in the subquery and then find the table
                    for (SelectItem<?> item : subSelect.getSelectItems()) {
                        selectItems.add(item);
                        processSelectItem(item, subSelect);
                    }
                }
            }
        }
    }

    /**
     * Null results from the resolvers are dropped here, so callers can pass them straight through;
     * a later put for an equal key replaces the earlier table.
     */
    private void putMapping(SelectItem<?> selectItem, Table table) {
        if (table == null) {
            return;
        }
        columnTableMap.put(selectItem, table);
    }

    /**
     * Resolution order: an explicit qualifier goes to findRealTable; otherwise, with any join, the
     * column is ambiguous and null is returned; otherwise the single FROM table is used, or a FROM
     * subquery is searched recursively. For SELECT name FROM emp the result is emp; for SELECT
     * name FROM emp JOIN dept ON ... it is null.
     */
    private Table findTableForColumn(Column column, String aliasOrColumnName, PlainSelect plainSelect, boolean inWithQuery) {
        if (inWithQuery) {
            // find the column actual name in the with query.
            Optional<SelectItem<?>> columnOptional = plainSelect.getSelectItems().stream().filter(i -> {
                if (i.getAlias() != null && i.getAlias().getName().equals(aliasOrColumnName)) {
                    return true;
                }
                if (i.getExpression() instanceof Column c) {
                    return c.getColumnName().equals(aliasOrColumnName);
                }
                log.warn("Can't find column for aliasOrColumnName: {} in with query: {}. It can't be. Something must be wrong", aliasOrColumnName, plainSelect);
                return false;
            }).findFirst();

            if (columnOptional.isEmpty()) {
                // not found in the with query: resolve it from the query's own from item
                column.setTable(null);
            } else {
                // If the match is an aliased non-column expression, the outer column's qualifier
                // is left unchanged.
                if (columnOptional.get().getExpression() instanceof Column c) {
                    column.setTable(c.getTable());
                }
            }
        }

        // The qualifier is read only after the WITH step, because that step may have replaced or
        // cleared it.
        String tableName = Optional.ofNullable(column.getTable())
                .map(Table::getName).orElse(null);
        // If tableName is not null, we can find the table for the column
        if (tableName != null) {
            return findRealTable(column, aliasOrColumnName, tableName, plainSelect);
        }

        // Without a qualifier, any join makes the owning table ambiguous, so no table is guessed.
        if (plainSelect.getJoins() != null) {
            log.info("Has joins and no explicit table name, can not determine the table");
            return null;
        }

        FromItem fromItem = plainSelect.getFromItem();
        if (fromItem instanceof Table t) {
            return t;
        }

        // The subquery is searched with inWithQuery true, so the column is first matched against
        // its select list and then resolved inside it.
        if (fromItem instanceof ParenthesedSelect s) {
            log.debug("FromItem is a sub select, dive into it...");
            return findTableForColumn(column, aliasOrColumnName, s.getSelect().getPlainSelect(), true);
        }

        List<Join> joins = plainSelect.getJoins();
        if (joins != null) {
            for (Join join : joins) {
                FromItem item = join.getRightItem();
                if (item instanceof Table t) {
                    return t;
                } else if (item instanceof ParenthesedSelect s) {
                    log.debug("Join item is a sub select, dive into it...");
                    return findTableForColumn(column, aliasOrColumnName, s.getSelect().getPlainSelect(), true);
                }
            }
        }
        return null;
    }

    /**
     * Matches the qualifier against the FROM table, then each join in order, by exact name or
     * alias. For FROM emp e, the qualifier e returns the emp Table object. A join subquery with a
     * matching alias is resolved inside it.
     */
    private Table findRealTable(Column column, String aliasOrColumnName, String tableName, PlainSelect plainSelect) {
        if (plainSelect.getFromItem() instanceof Table t) {
            if (t.getName().equals(tableName)) {
                return t;
            } else if (t.getAlias() != null && t.getAlias().getName().equals(tableName)) {
                return t;
            }
        }
        List<Join> joins = plainSelect.getJoins();
        // A FROM item that did not match and has no joins gives null without the warning below.
        if (joins == null) {
            log.debug("No join found in query: {} stop", plainSelect);
            return null;
        }
        for (Join join : joins) {
            if (join.getRightItem() instanceof Table t) {
                if (t.getName().equals(tableName)) {
                    return t;
                } else if (t.getAlias() != null && t.getAlias().getName().equals(tableName)) {
                    return t;
                }
            } else if (join.getRightItem() instanceof ParenthesedSelect s) {
                if (s.getAlias() != null && s.getAlias().getName().equals(tableName)) {
                    // Recursion here uses inWithQuery false, so the column keeps its current
                    // qualifier inside the subquery.
                    return findTableForColumn(column, aliasOrColumnName, s.getSelect().getPlainSelect(), false);
                }
            }
        }
        // Can't find table for column
        log.warn("Can't find table for alias: {} in query: {}. It can't be. Something must be wrong", tableName, plainSelect);
        return null;
    }

    /**
     * Works in two phases. First it loads each mapped table's column list from CacheUtil once.
     * Then it walks the result columns from last to first, pairs each with candidate select items,
     * and copies the first matching column comment. Columns with no match fall back to
     * findCommentFromResultMetadata. An empty or null list does nothing.
     */
    public void findComments(ArrayList<DbData.Column> columns) {
        if (columns == null || columns.isEmpty()) {
            return;
        }
        // Per-call caches: loaded column lists per Table, and keys of tables for which CacheUtil
        // returned no columns, so each table is requested at most once in this phase.
        Map<Table, List<DbColumn>> dynamicColumnsCache = new HashMap<>();
        Set<String> nonexistentTableCache = new HashSet<>();
        for (SelectItem<?> item : selectItems) {
            Table table = columnTableMap.get(item);
            if (table == null) {
                continue;
            }

            String schemaName = table.getSchemaName();
            // The key has the form [catalog.]schema.table, and the same [catalog.]schema prefix is
            // what is passed to CacheUtil as the schema.
            if (StringUtils.isNotBlank(table.getCatalogName())) {
                schemaName = table.getCatalogName() + "." + schemaName;
            }
            String tableKey = schemaName + "." + table.getName();
            if (nonexistentTableCache.contains(tableKey)) {
                continue;
            }
            if (dynamicColumnsCache.containsKey(table)) {
                continue;
            }
            // get the columns from the table
            List<DbColumn> dynamicColumns = CacheUtil.getColumns(dbSessionId, schemaName, table.getName());
            // An empty column list is treated as a missing table, and its key is remembered so the
            // same table is not requested again.
            if (dynamicColumns.isEmpty()) {
                nonexistentTableCache.add(tableKey);
                continue;
            }
            dynamicColumnsCache.put(table, dynamicColumns);
        }

        // Qualified wildcards whose table lacked an earlier result column; they are skipped for
        // every column processed afterwards.
        List<SelectItem<?>> skipWildSelectItems = new ArrayList<>();

        // Walking backwards lets result column i start from select item i. For SELECT ename, sal
        // AS pay FROM emp with results [ENAME, PAY], PAY starts at item 1 and matches the alias
        // pay, and ENAME starts at item 0 and matches ename.
        for (int i = columns.size() - 1; i >= 0; i--) {
            DbData.Column column = columns.get(i);
            String columnName = column.getName();
            if (columnName == null) {
                continue;
            }

            List<SelectItem<?>> foundItems = new ArrayList<>();
            // When a wildcard makes the result wider than the select list, the search starts at
            // the last item; with an empty select list this is -1 and the loop is skipped.
            int selectItemIndex = Math.min(i, selectItems.size() - 1);
            while (selectItemIndex >= 0) {
                SelectItem<?> item = selectItems.get(selectItemIndex);
                if (skipWildSelectItems.contains(item)) {
                    selectItemIndex--;
                    continue;
                }
                Expression expression = item.getExpression();
                if (expression instanceof Column c) {
                    // The alias is checked before the column name, and both comparisons ignore
                    // case.
                    if (item.getAlias() != null && columnName.equalsIgnoreCase(item.getAlias().getName())) {
                        foundItems.add(item);
                    } else if (columnName.equalsIgnoreCase(c.getColumnName())) {
                        foundItems.add(item);
                    } else {
                        selectItemIndex--;
                        continue;
                    }
                } else {
                    // wildcards are collected as candidates while the search goes on
                    if (expression instanceof AllColumns) {
                        foundItems.add(item);
                    }
                    // Items that are not columns, such as functions, literals and wildcards, never
                    // end the search; it moves on to the previous item.
                    selectItemIndex--;
                    continue;
                }
                // The first matching named column ends the search, so foundItems holds any
                // wildcards met after it in select order, followed by that column.
                break;
            }

            // Without candidates, the fallback uses whatever table name the column already
            // carries.
            if (foundItems.isEmpty()) {
                findCommentFromResultMetadata(column);
                continue;
            }

            // Candidates are tried in the order found; the first table whose column list has this
            // name supplies the comment.
            for (SelectItem<?> item : foundItems) {
                Table table = columnTableMap.get(item);
                if (table == null) {
                    continue;
                }
                if (item.getAlias() != null) {
                    // aliased and tableName are set for every candidate with a mapped table, even
                    // one without a matching column, so the last candidate tried decides
                    // tableName.
                    column.setAliased(true);
                }
                column.setTableName(table.getName());
                List<DbColumn> dynamicColumns = dynamicColumnsCache.get(table);
                if (dynamicColumns == null || dynamicColumns.isEmpty()) {
                    continue;
                }
                // Names are matched ignoring case, and the first match wins.
                Optional<DbColumn> any = dynamicColumns.stream().filter(dc -> dc.getName() != null && dc.getName().equalsIgnoreCase(columnName)).findFirst();
                if (any.isPresent()) {
                    column.setComment(any.get().getComment());
                    break;
                } else {
                    // A qualified wildcard whose table lacks this column is dropped from the
                    // searches for the remaining columns.
                    if (item.getExpression() instanceof AllTableColumns) {
                        skipWildSelectItems.add(item);
                    }
                }
            }

            // A comment that was already set before this call also counts as found, so the
            // fallback runs only when none exists; it now sees any table name set above.
            if (column.getComment() == null) {
                // still not found
                findCommentFromResultMetadata(column);
            }

        }
    }

    /**
     * Fallback lookup by the column's own table name. A mapped Table with the same name, ignoring
     * case, supplies [catalog.]schema; for EMP mapped to hr.emp in catalog db the schema passed is
     * db.hr. Without a match, null is passed. CacheUtil is queried on every call.
     */
    private void findCommentFromResultMetadata(DbData.Column column) {
        if (StringUtils.isBlank(column.getTableName()) || StringUtils.isBlank(column.getName())) {
            return;
        }
        Table table = columnTableMap.values().stream()
                .filter(t -> t.getName() != null && t.getName().equalsIgnoreCase(column.getTableName()))
                .findFirst().orElse(null);
        // Despite its name, tableKey holds only the [catalog.]schema part and is passed as the
        // schema argument.
        String tableKey = table != null ? table.getSchemaName() : null;
        if (table != null && StringUtils.isNotBlank(table.getCatalogName())) {
            tableKey = table.getCatalogName() + "." + tableKey;
        }
        List<DbColumn> columns = CacheUtil.getColumns(dbSessionId, tableKey, column.getTableName());
        columns.stream()
                .filter(c -> c.getName() != null && c.getName().equalsIgnoreCase(column.getName()))
                .findFirst()
                .map(DbColumn::getComment)
                .ifPresent(column::setComment);
    }

    /**
     * True only for a DELETE or UPDATE without a WHERE clause; everything else, including SQL that
     * failed to parse, gives false.
     */
    public boolean hasNoWhere() {
        if (statement == null) {
            return false;
        }
        return switch (statement) {
            case Delete d -> d.getWhere() == null;
            case Update u -> u.getWhere() == null;
            default -> false;
        };
    }

    /**
     * Any Select counts, including WITH queries and set operations.
     */
    public boolean isSelect() {
        return statement != null && statement instanceof Select;
    }

    /**
     * True when a column-valued select item has a name or alias equal, ignoring case, to either
     * argument. One null argument is fine, because equalsIgnoreCase(null) is false; wildcards and
     * expressions never match.
     */
    public boolean indicatesColumn(String sortColumn, String sortRelationColumn) {
        if (sortColumn == null && sortRelationColumn == null) {
            return false;
        }
        return selectItems.stream().anyMatch(item -> {
            if (item.getExpression() instanceof Column c) {
                if (c.getColumnName().equalsIgnoreCase(sortColumn)) {
                    return true;
                }
                if (c.getColumnName().equalsIgnoreCase(sortRelationColumn)) {
                    return true;
                }
                // The alias is consulted only after both column-name checks have failed.
                if (item.getAlias() != null) {
                    return item.getAlias().getName().equalsIgnoreCase(sortColumn)
                            || item.getAlias().getName().equalsIgnoreCase(sortRelationColumn);
                }
            }
            return false;
        });

    }

    /**
     * Simple select: select * from t;
     *
     * @return true if the select is simple select
     */
    public boolean isSimpleSelect() {
        if (statement == null) {
            return false;
        }
        // WITH queries are never simple, and a Select that is not a PlainSelect, such as a UNION,
        // falls through to false.
        if (statement instanceof Select select) {
            if (select.getWithItemsList() != null) {
                return false;
            }
            if (select instanceof PlainSelect pl) {
                // Requires one FROM table, no joins, GROUP BY, HAVING, DISTINCT, INTO, PIVOT or
                // FOR clause, and a select list of columns and wildcards only; WHERE and ORDER BY
                // are not checked and may be present.
                return pl.getJoins() == null && pl.getFromItem() instanceof Table
                        && pl.getGroupBy() == null && pl.getHaving() == null
                        && pl.getDistinct() == null && pl.getIntoTables() == null
                        && pl.getIntoTempTable() == null && pl.getPivot() == null
                        && pl.getUnPivot() == null && pl.getForClause() == null
                        && pl.getSelectItems().stream().allMatch(this::isSimpleSelectItem);
            }
        }
        return false;
    }

    /**
     * Expressions, functions and literals make a select list not simple; only *, t.* and plain
     * columns are accepted.
     */
    private boolean isSimpleSelectItem(SelectItem<?> selectItem) {
        if (selectItem.getExpression() == null) {
            return false;
        }
        return selectItem.getExpression() instanceof AllColumns ||
                (selectItem.getExpression() instanceof AllTableColumns) ||
                (selectItem.getExpression() instanceof Column);
    }

    public boolean isUpdate() {
        return statement != null && statement instanceof Update;
    }

    public boolean isInsert() {
        return statement != null && statement instanceof Insert;
    }

    public boolean isCommit() {
        return statement != null && statement instanceof Commit;
    }

    /**
     * True when the select carries a locking mode, for example FOR UPDATE.
     */
    public boolean isForUpdate() {
        if (statement == null) {
            return false;
        }
        if (statement instanceof Select select) {
            return select.getForMode() != null;
        }
        return false;
    }

    public boolean isForClause() {
        if (statement == null) {
            return false;
        }
        if (statement instanceof Select select) {
            return select.getForClause() != null;
        }
        return false;
    }

    /**
     * UnsupportedStatement exposes its tokens only through the private declarations field, so it
     * is read by reflection. Such a statement counts only when the first token is exactly CREATE
     * TRIGGER; any reflection failure gives false.
     */
    public boolean isCreateFunctional() {
        if (statement == null) {
            return false;
        }
        if (statement instanceof UnsupportedStatement us) {
            try {
                Field f = us.getClass().getDeclaredField("declarations");
                f.setAccessible(true);
                List<String> declarations = (List<String>) f.get(us);
                // getFirst is the Java 21 SequencedCollection accessor for element 0.
                String type = declarations.getFirst();
                return type.equals("CREATE TRIGGER");
            } catch (NoSuchFieldException | IllegalAccessException | InaccessibleObjectException e) {
                log.error("Error getting declaration field", e);
                return false;
            }

        }
        return statement instanceof CreateFunctionalStatement;
    }

    /**
     * Returns the first declaration part of a parsed functional statement, or, for an unsupported
     * statement whose first token is CREATE TRIGGER, the token after it; any other statement gives
     * null.
     */
    public String getFunctionalName() {
        if (statement instanceof CreateFunctionalStatement s) {
            return s.getFunctionDeclarationParts().getFirst();
        }
        if (statement instanceof UnsupportedStatement us) {
            try {
                Field f = us.getClass().getDeclaredField("declarations");
                f.setAccessible(true);
                List<String> declarations = (List<String>) f.get(us);
                String type = declarations.getFirst();
                if (!type.equals("CREATE TRIGGER")) {
                    return null;
                }
                return declarations.get(1);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                log.error("Error getting declaration field", e);
                return null;
            }
        }
        return null;
    }

    /**
     * For an INSERT ... VALUES with an explicit column list, replaces string literals bound for
     * CLOB or BLOB columns with JDBC ? parameters and regenerates sql, inParams and inTypes to
     * match.
     */
    public boolean parameterize(final List<DbColumn> columns) {

        if (statement == null) {
            return false;
        }

        final List<Object> newInParams = new ArrayList<>();

        if (statement instanceof Update u) {
            for (UpdateSet updateSet : u.getUpdateSets()) {
                System.out.println(updateSet);
            }
            return true;
        }

        if (statement instanceof Insert i) {
            // INSERT ... SELECT, or an INSERT without a column list, returns false and leaves
            // everything unchanged.
            if (!(i.getValues() instanceof Values v) || i.getColumns() == null) {
                return false;
            }
            for (int j = 0; j < i.getColumns().size(); j++) {
                Column column = i.getColumns().get(j);
                // Column names are compared case-sensitively with the DbColumn names; a column not
                // in the list keeps its literal.
                final DbColumn dbColumn = columns.stream()
                        .filter(c -> c.getName().equals(column.getColumnName()))
                        .findFirst()
                        .orElse(null);
                if (dbColumn != null) {
                    final ExpressionList expressionList = v.getExpressions();
                    // The j-th target column is paired with the j-th VALUES expression by
                    // position; only StringValue literals are converted, and other expressions
                    // stay inline.
                    if (dbColumn.getType() == Types.CLOB && expressionList.get(j) instanceof StringValue clob) {
                        newInParams.add(new ClobClip(clob.getValue()));
                        // A JdbcParameter prints as ?, and replacing the expressions in place
                        // keeps the new parameters in left-to-right order, matching newInParams.
                        expressionList.set(j, new JdbcParameter());
                    } else if (dbColumn.getType() == Types.BLOB && expressionList.get(j) instanceof StringValue blob) {
                        final byte[] data;
                        // The literal's text is decoded as standard Base64; invalid input throws
                        // IllegalArgumentException out of this method.
                        data = BASE64_DECODER.decode(blob.getValue());
                        newInParams.add(new BlobClip(data));
                        expressionList.set(j, new JdbcParameter());
                    }
                }
            }
            // The SQL is regenerated from the modified tree, so the original formatting and
            // comments are lost, and any parameters given at construction are replaced by the new
            // ones.
            sql = i.toString();
            inParams.clear();
            inParams.addAll(newInParams);
            // inTypes is cleared first, so the types match the new parameters.
            inTypes.clear();
            updateTypes();
            return true;
        }

        return false;
    }

    /**
     * Counts UPDATE, INSERT, DELETE, UPSERT and MERGE; a SELECT ... FOR UPDATE is not DML here.
     */
    public boolean isDML() {
        if (statement == null) {
            return false;
        }
        return statement instanceof Update ||
                statement instanceof Insert ||
                statement instanceof Delete ||
                statement instanceof Upsert ||
                statement instanceof Merge;
    }

    /**
     * Checks the raw text instead of the parsed statement, so blocks the parser cannot handle are
     * still recognized. Upper-casing makes the keywords match in any case, and stripping comments
     * keeps a leading comment from hiding the keyword.
     */
    public boolean isSqlBlock() {
        String preClean = removeComments(sql.trim().toUpperCase());
        return preClean.startsWith("BEGIN") ||
               preClean.startsWith("DECLARE") ||
               preClean.startsWith("CREATE PROCEDURE") ||
               preClean.startsWith("CREATE FUNCTION") ||
               preClean.startsWith("CREATE TRIGGER");
    }

    public static String removeComments(String sql) {
        if (sql == null) {
            return null;
        }
        // Remove block comments
        String noBlockComments = sql.replaceAll("/\\*.*?\\*/", "");

        // Remove line comments
        String noComments = noBlockComments.replaceAll("--[^\r\n]*", "");

        // Remove extra whitespace
        return noComments.trim();
    }

    /**
     * The null check runs before the type test, so unparsed SQL gives false.
     */
    public boolean isTruncate() {
        return statement != null && statement instanceof Truncate;
    }

    /**
     * Maps CREATE TABLE, VIEW, SEQUENCE or SYNONYM to a DbObject; any other statement gives null.
     * One pair of surrounding double quotes is removed from the name, so "MyTab" becomes MyTab.
     * Only unquoted synonym names are upper-cased, so s1 becomes S1, while other types keep their
     * case.
     */
    public DbObject getCreateObject() {
        if (statement == null) {
            return null;
        }
        final DbObject dbObject;
        if (statement instanceof CreateTable ct) {
            String name = ct.getTable().getName();
            if (name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            // The schema name is passed as parsed; only the object name has its quotes removed.
            dbObject = new DbObject(ObjectType.TABLE, ct.getTable().getSchemaName(), name);
        } else if (statement instanceof CreateView cv) {
            String name = cv.getView().getName();
            if (name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            dbObject = new DbObject(ObjectType.VIEW, cv.getView().getSchemaName(), name);
        } else if (statement instanceof CreateSequence cs) {
            String name = cs.getSequence().getName();
            if (name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            dbObject = new DbObject(ObjectType.SEQUENCE, cs.getSequence().getSchemaName(), name);
        } else if (statement instanceof CreateSynonym cs) {
            String name = cs.getSynonym().getName();
            if (name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            } else {
                name = name.toUpperCase();
            }
            dbObject = new DbObject(ObjectType.SYNONYM, cs.getSynonym().getSchemaName(), name);
        } else {
            dbObject = null;
        }
        return dbObject;
    }

    /**
     * Appends to inTypes rather than replacing it, since the list is final; it adds to any types
     * already derived from inParams.
     */
    public void setInTypes(List<Integer> types) {
        inTypes.addAll(types);
    }

    /**
     * case null makes a null statement give false; only INSERT, UPDATE and DELETE can report a
     * RETURNING clause.
     */
    public boolean hasReturningClause() {
        return switch (statement) {
            case Insert i -> i.getReturningClause() != null;
            case Update u -> u.getReturningClause() != null;
            case Delete d -> d.getReturningClause() != null;
            case null, default -> false;
        };
    }
}
