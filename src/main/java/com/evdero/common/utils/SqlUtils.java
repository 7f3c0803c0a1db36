/*
 * Parses one SQL statement with JSqlParser and searches its FROM side for the table that a given
 * name or alias points to. The public entry point dispatches on the statement kind. SELECTs
 * recurse through WITH items, set operations and parenthesized queries, while UPDATE, DELETE and
 * plain FROM clauses go through match and matchItem, which check the main item, then each join,
 * and descend into sub-selects. The first table found in this depth-first order is returned, so a
 * name used in two places resolves to the earliest one.
 */
package com.evdero.common.utils;

import lombok.extern.slf4j.Slf4j;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedFromItem;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.update.Update;

import java.util.List;

/**
 * SQL text helpers built on JSqlParser.
 */
@Slf4j
public final class SqlUtils {

    private SqlUtils() {
    }

    /**
     * Finds the table that a name or alias refers to in a statement (SELECT, UPDATE or DELETE,
     * including sub-queries and joins).
     *
     * @param nameOrAlias table name or alias, quoted or not (compared ignoring case and quotes)
     * @param schemaName  when not blank, the table must also be in this schema
     * @param sql         the statement
     * @return the table, or null when the statement can't be parsed or names no such table
     */
    public static Table findTable(String nameOrAlias, String schemaName, String sql) {
        // A blank name short-circuits before any parse; a null or blank schema only turns off the
        // schema check.
        if (nameOrAlias == null || nameOrAlias.isBlank() || sql == null) {
            return null;
        }
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            // Unparsable text is logged at debug level only and answered with null, the same
            // answer as a statement that has no such table.
            log.debug("Cannot parse {}: {}", sql, e.getMessage());
            return null;
        }
        String name = unquote(nameOrAlias);
        String schema = schemaName == null || schemaName.isBlank() ? null : unquote(schemaName);
        return switch (statement) {
            case Select select -> fromSelect(select, name, schema);
            case Update update -> match(update.getTable(), update.getJoins(), name, schema);
            case Delete delete -> match(delete.getTable(), delete.getJoins(), name, schema);
            default -> null;
        };
    }

    private static Table fromSelect(Select select, String name, String schema) {
        if (select == null) {
            return null;
        }
        // CTE bodies are searched before the main query, so a table named both inside a WITH item
        // and in the outer FROM is taken from the WITH item.
        if (select.getWithItemsList() != null) {
            for (var with : select.getWithItemsList()) {
                Table t = fromSelect(with.getSelect(), name, schema);
                if (t != null) {
                    return t;
                }
            }
        }
        return switch (select) {
            case PlainSelect plain -> match(plain.getFromItem(), plain.getJoins(), name, schema);
            case SetOperationList set -> {
                for (Select s : set.getSelects()) {
                    Table t = fromSelect(s, name, schema);
                    if (t != null) {
                        yield t;
                    }
                }
                yield null;
            }
            case ParenthesedSelect parenthesed -> fromSelect(parenthesed.getSelect(), name, schema);
            default -> null;
        };
    }

    private static Table match(FromItem from, List<Join> joins, String name, String schema) {
        Table t = matchItem(from, name, schema);
        // The FROM item is checked before the joins; in 'from a join b as x', looking up x tests a
        // first, then b.
        if (t != null || joins == null) {
            return t;
        }
        for (Join join : joins) {
            t = matchItem(join.getFromItem(), name, schema);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static Table matchItem(FromItem item, String name, String schema) {
        return switch (item) {
            case null -> null;
            case Table table -> matches(table, name, schema) ? table : null;
            case ParenthesedSelect select -> fromSelect(select.getSelect(), name, schema);
            case ParenthesedFromItem parenthesed -> match(parenthesed.getFromItem(), parenthesed.getJoins(), name, schema);
            default -> null;
        };
    }

    private static boolean matches(Table table, String name, String schema) {
        // Either the alias or the bare table name counts as a hit, so in 'from orders o' both 'o'
        // and 'orders' return the same Table.
        boolean named = table.getAlias() != null && name.equalsIgnoreCase(unquote(table.getAlias().getName()))
                || table.getName() != null && name.equalsIgnoreCase(unquote(table.getName()));
        if (!named) {
            return false;
        }
        // Once a schema is given, a table written without a schema never matches.
        return schema == null || table.getSchemaName() != null && schema.equalsIgnoreCase(unquote(table.getSchemaName()));
    }

    private static String unquote(String s) {
        String t = s.trim();
        // Only one enclosing pair of double quotes, backticks or brackets is removed, and only
        // when both ends match: '[Emp]' becomes 'Emp' while '[Emp' stays as written.
        if (t.length() >= 2 && (t.startsWith("\"") && t.endsWith("\"") || t.startsWith("`") && t.endsWith("`")
                || t.startsWith("[") && t.endsWith("]"))) {
            return t.substring(1, t.length() - 1);
        }
        return t;
    }
}
