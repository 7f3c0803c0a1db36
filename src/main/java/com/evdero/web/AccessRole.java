/*
 * Defines an access role that either allows or denies a list of rules, which are either
 * schema.object names or SQL statement categories, and checks requests against it. The compact
 * constructor validates the rules and freezes them. allowsObject and allowsStatements compare
 * names through splitIdentifier and normalizedKey, which split dotted, possibly quoted identifiers
 * and fold case according to the caller's mode. allowsStatements parses SQL with JSqlParser and
 * classifies each statement with categorize; for object roles it resolves every referenced table
 * to schema.object and returns false on any parse error or unrecognized statement shape. An ALLOW
 * role passes only listed items and a DENY role passes everything unlisted, except that an object
 * DENY role with no rules passes nothing.
 */
package com.evdero.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.util.TablesNamesFinder;

public record AccessRole(String roleId, String name, String kind, String effect, List<String> rules) {

    /**
     * The only rule values accepted for SQL roles; they are the same strings that categorize
     * returns.
     */
    private static Set<String> sqlCategories = Set.of("QUERY","DML","DDL","CALL","TRANSACTION","DCL");

    public AccessRole {
        if (roleId == null || !roleId.matches("[A-Za-z0-9_-]{1,36}") || name == null
                || name.isBlank() || name.length() > 128
                || !Set.of("OBJECT", "SQL").contains(kind)) {
            throw new IllegalArgumentException("Invalid role");
        }
        if (!Set.of("ALLOW", "DENY").contains(effect)
                || rules == null || rules.size() > 1000) {
            throw new IllegalArgumentException("Invalid role");
        }
        // List.copyOf gives an unmodifiable list detached from the caller's list, so the checks
        // below and every later lookup see the same rules.
        rules = List.copyOf(rules);
        for (var rule : rules) {
            if (rule == null || rule.isBlank() || rule.length() > 512
                    || rule.codePoints().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("Invalid role rule");
            }
            if (kind.equals("SQL") && !sqlCategories.contains(rule)) {
                throw new IllegalArgumentException("Invalid SQL category");
            }
            // Object rules are split in EXACT mode, which strips unquoted parts without folding
            // case, and must yield exactly two parts: "sales.orders" and "\"my.db\".t" pass, while
            // "orders" and "a.b.c" fail; unterminated quotes or empty parts make splitIdentifier
            // throw as well.
            if (kind.equals("OBJECT") && splitIdentifier(rule, "EXACT").size() != 2) {
                throw new IllegalArgumentException("Use schema.object");
            }
        }
    }

    /**
     * Without this case, a DENY role with no rules would match every name in matchesRule because
     * nothing is listed, so it is treated as denying everything instead.
     */
    public boolean isDenyAll() {
        return kind.equals("OBJECT") && effect.equals("DENY") && rules.isEmpty();
    }

    /**
     * The comparison with effect flips the result: for ALLOW the name must be listed, for DENY it
     * must not be.
     */
    private boolean matchesRule(String name, String caseMode) {
        var key = normalizedKey(name, caseMode);
        return rules.stream()
                .anyMatch(rule -> normalizedKey(rule, caseMode).equals(key))
                == effect.equals("ALLOW");
    }

    /**
     * Prefixing each part with its length keeps keys distinct: quoted "ab" gives "2:ab" but a.b
     * gives "1:a1:b", whereas plain joining would make both "ab".
     */
    private static String normalizedKey(String dotted, String caseMode) {
        return splitIdentifier(dotted, caseMode).stream()
                .map(part -> part.length() + ":" + part)
                .collect(Collectors.joining());
    }

    /**
     * Splits on dots outside quotes; "…", `…` and […] quote a part, and a doubled closing
     * character inside a quote stands for one literal character.
     */
    private static List<String> splitIdentifier(
            String dotted, String caseMode) {
        var parts = new ArrayList<String>();
        var current = new StringBuilder();
        char quote = 0;
        var quoted = false;
        for (var index = 0; index < dotted.length(); index++) {
            var c = dotted.charAt(index);
            if (quote != 0) {
                if (c == quote) {
                    if (index + 1 < dotted.length()
                            && dotted.charAt(index + 1) == quote) {
                        current.append(c);
                        index++;
                    } else {
                        quote = 0;
                    }
                } else {
                    current.append(c);
                }
            } else if (c == '"' || c == '`' || c == '[') {
                quote = c == '[' ? ']' : c;
                // Once any quote appears in a part, the whole part is kept verbatim with no strip
                // or case fold, including characters outside the quotes.
                quoted = true;
            } else if (c == '.') {
                parts.add(normalizeIdentifier(
                        current.toString(), caseMode, quoted));
                current.setLength(0);
                quoted = false;
            } else {
                current.append(c);
            }
        }
        if (quote != 0) {
            throw new IllegalArgumentException("Invalid quoted identifier");
        }
        parts.add(normalizeIdentifier(current.toString(), caseMode, quoted));
        // Catches inputs such as "", "a..b", ".x" or an empty quoted "" part, so callers never
        // match on an empty component.
        if (parts.stream().anyMatch(String::isEmpty)) {
            throw new IllegalArgumentException("Empty identifier");
        }
        return parts;
    }

    private static String normalizeIdentifier(String raw, String caseMode,
            boolean quoted) {
        if (quoted) {
            return raw;
        }
        // Modes other than UPPER and LOWER, such as EXACT, only strip whitespace.
        var value = raw.strip();
        if (caseMode.equals("UPPER")) {
            return value.toUpperCase(Locale.ROOT);
        }
        if (caseMode.equals("LOWER")) {
            return value.toLowerCase(Locale.ROOT);
        }
        return value;
    }

    public boolean allowsObject(String schema, String object,
            String caseMode) {
        // Both names are quoted before matching, so they are compared exactly as given, with no
        // case folding: under UPPER, the rule sales.orders becomes SALES/ORDERS and matches only
        // when the caller passes "SALES" and "ORDERS".
        return !isDenyAll() && (kind.equals("OBJECT") && schema != null
                && object != null && matchesRule(
                        quoteIdentifier(schema) + "." + quoteIdentifier(object),
                        caseMode));
    }

    private static String quoteIdentifier(String identifier) {
        // Doubling embedded double quotes lets splitIdentifier recover the original text, for
        // example q"1 becomes "q""1".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    public boolean allowsSqlCategory(String category) {
        // Always false for object roles, whatever the category.
        return kind.equals("SQL")
                && rules.contains(category) == effect.equals("ALLOW");
    }

    // Fail closed whenever the SQL parser does not individually classify and
    // prove access to every statement and object.
    public boolean allowsStatements(String sql, String defaultSchema,
            String caseMode, String database) {
        if (isDenyAll()) {
            return false;
        }
        // The length limit is 1,048,576 characters; empty or oversized input is refused before any
        // parsing.
        if (sql == null || sql.isBlank() || sql.length() > 1_048_576) {
            return false;
        }
        if (kind.equals("OBJECT")) {
            // Rejects unterminated block comments and quoted identifiers that contain a dot.
            var inLiteral = 0;
            for (var index = 0; index < sql.length(); index++) {
                var c = sql.charAt(index);
                // Comments are skipped so that quote characters inside them do not start a quoted
                // run.
                if (c == '-' && index + 1 < sql.length()
                        && sql.charAt(index + 1) == '-') {
                    while (index < sql.length()
                            && sql.charAt(index) != '\n') {
                        index++;
                    }
                } else if (c == '/' && index + 1 < sql.length()
                        && sql.charAt(index + 1) == '*') {
                    var end = sql.indexOf("*/", index + 2);
                    if (end < 0) {
                        return false;
                    }
                    index = end + 1;
                } else if (c == '\'' || c == '"' || c == '`'
                        || c == '[') {
                    // A doubled closing character stays inside the run. Single-quoted string
                    // literals may contain dots; only identifier quotes may not.
                    var closing = c == '[' ? ']' : c;
                    index++;
                    while (index < sql.length()) {
                        var quoted = sql.charAt(index);
                        if (quoted == closing) {
                            if (index + 1 < sql.length()
                                    && sql.charAt(index + 1) == closing) {
                                index++;
                            } else {
                                break;
                            }
                        } else if (c != '\'' && quoted == '.') {
                            inLiteral = 1;
                            break;
                        }
                        index++;
                    }
                    if (inLiteral != 0) {
                        return false;
                    }
                }
            }
        }
        try {
            // Deeply nested input and parses longer than the 1000 ms timeout are refused rather
            // than allowed to run on.
            if (CCJSqlParserUtil.getNestingDepth(sql) > 32) {
                return false;
            }
            var statements = CCJSqlParserUtil.parseStatements(sql,
                    parser -> parser.withTimeOut(1000L)).getStatements();
            if (statements.isEmpty()) {
                return false;
            }
            for (var statement : statements) {
                var category = categorize(statement);
                if (category == null) {
                    return false;
                }
                if (kind.equals("SQL")) {
                    if (!allowsSqlCategory(category)) {
                        return false;
                    }
                    continue;
                }
                // Object roles never pass CALL or DCL statements, even when no table is named.
                if (!Set.of("QUERY", "DML", "DDL", "TRANSACTION")
                        .contains(category)) {
                    return false;
                }
                var tables = new TablesNamesFinder<>().getTableList(statement);
                // Statements with no tables, such as SELECT 1 or COMMIT, pass only as QUERY or
                // TRANSACTION.
                if (tables.isEmpty() && !Set.of("QUERY", "TRANSACTION")
                        .contains(category)) {
                    return false;
                }
                for (var table : tables) {
                    if (table.contains("@")) {
                        return false;
                    }
                    var parts = splitIdentifier(table, caseMode);
                    if (parts.size() > 2) {
                        // A three-part name must start with the given database, compared after
                        // normalization: under UPPER an unquoted mydb becomes MYDB, so the
                        // database argument must be "MYDB". The name is then reduced to quoted
                        // schema.object.
                        if (parts.size() != 3 || database == null
                                || !parts.getFirst().equals(database)) {
                            return false;
                        }
                        table = quoteIdentifier(parts.get(1)) + "."
                                + quoteIdentifier(parts.get(2));
                    }
                    boolean dotted = false;
                    char quote = 0;
                    // Looks for a dot outside quotes to decide whether the name already carries a
                    // schema.
                    for (var index = 0; index < table.length(); index++) {
                        var c = table.charAt(index);
                        if (quote != 0) {
                            if (c == quote) {
                                if (index + 1 < table.length()
                                        && table.charAt(index + 1) == quote) {
                                    index++;
                                } else {
                                    quote = 0;
                                }
                            }
                        } else if (c == '"' || c == '`' || c == '[') {
                            quote = c == '[' ? ']' : c;
                        } else if (c == '.') {
                            dotted = true;
                            break;
                        }
                    }
                    // Example: table orders with default schema sales under LOWER gives
                    // "sales".orders, key "5:sales6:orders", which matches the rule Sales.Orders.
                    var target = dotted ? table
                            : defaultSchema == null ? null
                            : quoteIdentifier(defaultSchema)
                                    + "." + table;
                    if (target == null
                            || !matchesRule(target, caseMode)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception | LinkageError failure) {
            return false;
        }
    }

    private static String categorize(Statement statement) {
        // The loop unwraps parenthesized selects until it reaches a plain select or a set
        // operation.
        while (statement instanceof Select select) {
            if (select.getWithItemsList() != null) {
                for (var item : select.getWithItemsList()) {
                    // Every WITH item must itself be a pure query, so a CTE that wraps any other
                    // kind of statement makes the whole statement unclassified.
                    if (!(item.getParenthesedStatement() instanceof Select cte)
                            || !"QUERY".equals(categorize(cte))) {
                        return null;
                    }
                }
            }
            if (select instanceof ParenthesedSelect nested) {
                statement = nested.getSelect();
                continue;
            }
            if (select instanceof SetOperationList set) {
                for (var part : set.getSelects()) {
                    if (!"QUERY".equals(categorize(part))) {
                        return null;
                    }
                }
            }
            // SELECT … INTO creates a table, so it is classified as DDL rather than QUERY.
            if (select instanceof PlainSelect plain
                    && (plain.getIntoTempTable() != null
                    || plain.getIntoTables() != null
                    && !plain.getIntoTables().isEmpty())) {
                return "DDL";
            }
            return "QUERY";
        }
        // Other statements are classified by JSqlParser class name; any name not listed returns
        // null, which callers treat as a refusal.
        var name = statement.getClass().getSimpleName();
        if (Set.of("Insert", "Update", "Delete", "Merge", "Upsert")
                .contains(name)) {
            return "DML";
        }
        if (Set.of("CreateTable", "CreateView", "CreateIndex", "Alter",
                "AlterView", "Drop", "Truncate", "RenameTableStatement")
                .contains(name)) {
            return "DDL";
        }
        if (Set.of("Commit", "RollbackStatement", "SavepointStatement")
                .contains(name)) {
            return "TRANSACTION";
        }
        if (Set.of("Grant", "Revoke").contains(name)) {
            return "DCL";
        }
        if (name.equals("Execute")) {
            return "CALL";
        }
        return null;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getEffect() {
        return effect;
    }

    public List<String> getRules() {
        // Returns the unmodifiable copy made in the constructor, so callers cannot change the
        // role's rules.
        return rules;
    }
}
