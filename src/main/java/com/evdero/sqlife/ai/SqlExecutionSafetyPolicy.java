package com.evdero.sqlife.ai;

import com.evdero.sqlife.DesktopApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Decides which SQL the assistant may run without asking. Statements are classified by their
 * leading keyword; a script takes the riskiest class of its statements. The user's preferences
 * prefs.ai.ask-before-executing.{update,delete,ddl,other} say which classes need approval; reads
 * never do.
 */
public final class SqlExecutionSafetyPolicy {

    /** Ordered from harmless to riskiest, so a script takes the highest ordinal of its parts. */
    public enum OperationType {
        READ, OTHER, UPDATE, DELETE, DDL
    }

    private static final Set<String> READ_KEYWORDS = Set.of(
            "SELECT", "SHOW", "DESC", "DESCRIBE", "EXPLAIN", "VALUES", "TABLE", "PRAGMA");
    private static final Set<String> UPDATE_KEYWORDS = Set.of("INSERT", "UPDATE", "MERGE", "UPSERT", "REPLACE");
    private static final Set<String> DELETE_KEYWORDS = Set.of("DELETE", "TRUNCATE");
    private static final Set<String> DDL_KEYWORDS = Set.of(
            "CREATE", "ALTER", "DROP", "RENAME", "COMMENT", "GRANT", "REVOKE");

    private SqlExecutionSafetyPolicy() {
    }

    public static OperationType classify(String sql) {
        OperationType result = null;
        for (String statement : statements(sql)) {
            OperationType type = classifyStatement(statement);
            // The riskiest statement wins: "SELECT 1; DROP TABLE t" is DDL. Only a strictly higher
            // ordinal replaces the current class.
            if (result == null || type.ordinal() > result.ordinal()) {
                result = type;
            }
        }
        // An empty script is not a read the user has seen; it falls in the catch-all class.
        return result == null ? OperationType.OTHER : result;
    }

    public static boolean shouldAskBeforeExecuting(String sql) {
        return switch (classify(sql)) {
            // Reads never ask. Update, delete and DDL ask unless their preference is turned off,
            // and OTHER asks only when its preference is turned on.
            case READ -> false;
            case UPDATE -> preference("prefs.ai.ask-before-executing.update", true);
            case DELETE -> preference("prefs.ai.ask-before-executing.delete", true);
            case DDL -> preference("prefs.ai.ask-before-executing.ddl", true);
            case OTHER -> preference("prefs.ai.ask-before-executing.other", false);
        };
    }

    private static boolean preference(String key, boolean defaultValue) {
        var prefs = DesktopApp.prefs;
        // Without loaded preferences the default applies; any stored value other than "true"
        // (case-insensitive) counts as false.
        return prefs == null ? defaultValue : Boolean.parseBoolean(prefs.getProperty(key, Boolean.toString(defaultValue)));
    }

    private static OperationType classifyStatement(String statement) {
        List<String> words = words(statement);
        if (words.isEmpty()) {
            return OperationType.OTHER;
        }
        String first = words.getFirst();
        if ("WITH".equals(first)) {
            // A CTE is a read unless its main statement writes.
            for (String word : words) {
                if (DELETE_KEYWORDS.contains(word)) return OperationType.DELETE;
                if (UPDATE_KEYWORDS.contains(word) && !"REPLACE".equals(word)) return OperationType.UPDATE;
            }
            return OperationType.READ;
        }
        if ("SELECT".equals(first) && words.contains("INTO")) {
            // SELECT ... INTO new_table FROM ... creates a table (PostgreSQL, SQL Server).
            return words.indexOf("FROM") > words.indexOf("INTO") ? OperationType.DDL : OperationType.READ;
        }
        if (READ_KEYWORDS.contains(first)) return OperationType.READ;
        if (UPDATE_KEYWORDS.contains(first)) return OperationType.UPDATE;
        if (DELETE_KEYWORDS.contains(first)) return OperationType.DELETE;
        if (DDL_KEYWORDS.contains(first)) return OperationType.DDL;
        return OperationType.OTHER;
    }

    /** Splits a script on semicolons outside quotes and comments; comments are dropped. */
    static List<String> statements(String sql) {
        List<String> result = new ArrayList<>();
        if (sql == null) {
            return result;
        }
        StringBuilder current = new StringBuilder();
        int length = sql.length();
        for (int i = 0; i < length; i++) {
            char c = sql.charAt(i);
            char next = i + 1 < length ? sql.charAt(i + 1) : '\0';
            if (c == '-' && next == '-') {
                while (i < length && sql.charAt(i) != '\n') i++;
                current.append(' ');
            } else if (c == '/' && next == '*') {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? length : end + 1;
                current.append(' ');
            } else if (c == '\'' || c == '"' || c == '`') {
                int end = i + 1;
                while (end < length && sql.charAt(end) != c) end++;
                // Quoted text is kept as a placeholder so keywords inside it are not read.
                current.append(' ').append(c).append(c).append(' ');
                // Unclosed quoted text runs to the end of the script. The loop's i++ steps past
                // the closing quote. A doubled quote such as 'it''s' closes and reopens, and it
                // still leaves only placeholders.
                i = end;
            } else if (c == ';') {
                // Empty statements, for example from ";;", are dropped by add.
                add(result, current);
            } else {
                current.append(c);
            }
        }
        add(result, current);
        return result;
    }

    private static void add(List<String> result, StringBuilder current) {
        String statement = current.toString().trim();
        if (!statement.isEmpty()) {
            result.add(statement);
        }
        current.setLength(0);
    }

    private static List<String> words(String statement) {
        List<String> words = new ArrayList<>();
        // Locale.ROOT avoids locale-specific case mappings. Splitting on anything outside A-Z, 0-9
        // and _ keeps an identifier such as update_log as one word, so it never matches a keyword.
        for (String word : statement.toUpperCase(Locale.ROOT).split("[^A-Z0-9_]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }
}
