/*
 * Text helpers for an SQL editor: they split a script into statements, find a statement-ending
 * semicolon forwards or backwards, and build autocompletion Suggestion objects (alias, schema,
 * table, field span) from the text around a caret. The scanners flip quote flags on each quote
 * character. They detect block starts and ends by testing the text read so far against the
 * DECLARE, BEGIN, END and CREATE patterns declared at the bottom. The suggestion builders try
 * patterns in a fixed order: an INSERT INTO column list on the caret's line, then alias-qualified
 * names, then bare identifiers. Each accepts only a match that ends exactly at the caret. The
 * table behind an alias comes from getTableMatcher, and the table for a bare name comes from
 * resolveTableFromFromClause; the class keeps no mutable state.
 */
package com.evdero.sqlife.utils;

import com.evdero.sqlife.dto.Suggestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlTools {
    private static final int SQL_IDENTIFIER_PATTERN_FLAGS = Pattern.CASE_INSENSITIVE
            | Pattern.UNICODE_CHARACTER_CLASS;
    /**
     * The words are joined into the KEYWORD alternative of PATTERNS without escaping, so every
     * entry must consist of plain word characters. getSuggestion2 also compares bare identifiers
     * against this list, ignoring case.
     */
    public static final List<String> KEYWORDS = Arrays.asList(
            "with", "as",
            "select", "update", "delete",

            "from", "to", "where", "order", "asc", "desc",
            "group", "by", "and", "or", "having",
            "call",

            "merge", "for",

            "loop",

            "truncate", "replace", "alter", "create",
            "drop", "grant", "revoke",
            "insert", "into", "each", "row", "values",

            "on", "rename", "set",

            "view",
            "index",
            "table", "tablespace", "column",
            "procedure", "function", "directory", "synonym",
            "trigger", "sequence", "package",

            "after", "before",

            "temporary", "global",
            "using", "default",

            "add", "alias", "constraint", "check",
            "unique", "primary",
            "foreign", "key", "references",

            "materialized", "refresh", "fast",

            "not", "null", "is", "in", "out", "like",
            "between", "exists",
            "any", "all",
            "union", "intersect", "minus",

            "join", "inner", "outer", "left", "right",
            "full", "cross", "partition",

            "over",
            "distinct",
            "if", "elsif", "case", "when",
            "then", "else", "begin", "end",
            "commit", "rollback",
            "declare", "comment",
            "execute", "immediate",

            "varchar2",
            "varchar",
            "char",

            "number",
            "date", "timestamp", "clob",
            "blob", "pctfree", "initrans", "maxtrans",
            "storage", "initial", "next", "minextents",
            "maxextents", "unlimited",

            "show");
    /**
     * At any position the first alternative that matches wins, so keywords take precedence over
     * the other groups. STRING is lazy and stops at the next quote on the same line. COMMENT
     * matches a line comment or a bare block delimiter, never the text inside a block comment.
     * getTableMatcher uses these tokens as separators: for "from emp e where e.id = 1" the gaps
     * between tokens are " emp e ", " e.id " and " ".
     */
    public static final Pattern PATTERNS = Pattern.compile("(?<KEYWORD>\\b(" + String.join("|", KEYWORDS) + ")\\b)"
            + "|(?<STRING>'.*?')"
            + "|(?<NUMBER>\\b\\d+\\b)"
            + "|(?<COMMENT>(--.*)|(/\\*)|(\\*/))"
            + "|(?<OPERATOR>[+\\-*/=<>!&|])",
            Pattern.CASE_INSENSITIVE);

    /*
     * Splits an SQL script into single statements.
     * Splitting at every semicolon is not enough: semicolons inside
     * BEGIN...END blocks must not split the statement, and neither must
     * semicolons inside a string of form 'test; test2' or inside a quoted
     * identifier of form "my column; another column".
     */
    public static List<String> split(String sql) {
        List<String> sqls = new ArrayList<String>();
        StringBuilder currentSql = new StringBuilder();
        // Toggled by each single quote outside double quotes, so an escaped quote '' flips it
        // twice and leaves it unchanged.
        boolean inString = false;
        boolean inDoubleQuotes = false;
        // While true, a semicolon does not end the statement; only END_PATTERN bringing
        // openingBegins back to zero, or a slash line after CREATE FUNCTION/PROCEDURE, ends it.
        boolean isInBeginEndBlock = false;

        // Set by CREATE FUNCTION or CREATE PROCEDURE so that a line holding only "/" can end the
        // block.
        boolean isFunction = false;
        // DECLARE, FUNCTION and PROCEDURE do not count here, so "DECLARE x number; BEGIN null;
        // END;" reaches 1 at BEGIN and 0 at END;, which closes the statement.
        int openingBegins = 0;

        for (int i = 0; i < sql.length(); i++) {
            char currentChar = sql.charAt(i);
            // The character is appended before any test so that the block patterns see it and the
            // terminating semicolon stays in the emitted statement, e.g. "select 1;".
            currentSql.append(currentChar);
            if (currentChar > 127)
                continue; // only ascii chars are relevant...

            if (currentChar == '\'' && !inDoubleQuotes) {
                inString = !inString;
            } else if (currentChar == '"' && !inString) {
                inDoubleQuotes = !inDoubleQuotes;
            } else if (currentChar == ';' && !inString && !inDoubleQuotes && !isInBeginEndBlock) {
                // current statement has ended
                sqls.add(currentSql.toString());
                // The builder is reused, so the next statement begins with whatever follows the
                // semicolon, including a line break; only the final piece is trimmed.
                currentSql.setLength(0);
            } else if (DECLARE_PATTERN.matcher(currentSql).find() && !inString && !inDoubleQuotes) {
                isInBeginEndBlock = true;
            } else if (FUNCTION_PATTERN.matcher(currentSql).find() && !inString && !inDoubleQuotes) {
                isInBeginEndBlock = true;
                isFunction = true;
            } else if (PROCEDURE_PATTERN.matcher(currentSql).find() && !inString && !inDoubleQuotes) {
                isInBeginEndBlock = true;
                isFunction = true;
            } else if (BEGIN_PATTERN.matcher(currentSql).find() && !inString && !inDoubleQuotes) {
                isInBeginEndBlock = true;
                openingBegins++;
            } else if (END_PATTERN.matcher(currentSql).find() && !inString && !inDoubleQuotes) {
                // probably this is the end of the current statement, but we may have something
                // like BEGIN...BEGIN...END...END;
                if (--openingBegins == 0) {
                    // we're on the same nestedlevel as we started... statement is complete
                    isInBeginEndBlock = false;
                    isFunction = false;
                    sqls.add(currentSql.toString());
                    currentSql.setLength(0);
                }
            } else if (SLASH_END_PATTERN.matcher(currentSql).find() && isFunction) {
                openingBegins = 0;
                isInBeginEndBlock = false;
                isFunction = false;
                sqls.add(currentSql.toString());
                currentSql.setLength(0);
            }
        }

        // A whitespace-only tail is dropped, so "select 1;\n" gives one element, and empty input
        // gives an empty list.
        String lastSql = currentSql.toString().trim();
        if (!lastSql.isEmpty()) {
            sqls.add(lastSql);
        }

        return sqls;
    }

    /**
     * Scans forward from start and returns the index of the first semicolon outside quotes and
     * blocks, or -1. The quote state starts fresh at start, so start must not lie inside a string.
     * The block patterns are tested on sql.substring(0, i), the text before the current character,
     * so END; is seen one character late. For "begin x; end; select 1;" the semicolon after end is
     * still inside the block, and the result is 22, the semicolon after select 1.
     */
    public static int indexOfSemicolon(String sql, int start) {
        boolean inString = false;
        boolean inDoubleQuotes = false;
        boolean isInBeginEndBlock = false;

        int openingBegins = 0;

        for (int i = start; i < sql.length(); i++) {
            char currentChar = sql.charAt(i);

            if (currentChar == '\'' && !inDoubleQuotes) {
                inString = !inString;
            } else if (currentChar == '"' && !inString) {
                inDoubleQuotes = !inDoubleQuotes;
            } else if (currentChar == ';' && !inString && !inDoubleQuotes && !isInBeginEndBlock) {
                return i;
            } else if (currentChar == '\n' || currentChar == '\r') {
                continue;
            } else if (DECLARE_PATTERN.matcher(sql.substring(0, i)).find()) {
                isInBeginEndBlock = true;
            } else if (FUNCTION_PATTERN.matcher(sql.substring(0, i)).find()) {
                isInBeginEndBlock = true;
            } else if (PROCEDURE_PATTERN.matcher(sql.substring(0, i)).find()) {
                isInBeginEndBlock = true;
            } else if (BEGIN_PATTERN.matcher(sql.substring(0, i)).find() && !inString && !inDoubleQuotes) {
                isInBeginEndBlock = true;
                openingBegins++;
            } else if (END_PATTERN.matcher(sql.substring(0, i)).find() && !inString && !inDoubleQuotes) {
                openingBegins--;
                if (openingBegins == 0)
                    isInBeginEndBlock = false;
            }
        }
        return -1;
    }

    /**
     * The mirror of indexOfSemicolon, scanning backwards from start inclusive, so start must be a
     * valid index. Going backwards, END; is met first, so it opens the block and BEGIN closes it.
     * Both literals are matched case-sensitively. For "a; BEGIN x; END;" with start 14, END; gives
     * count 1, the semicolon at 10 is skipped, BEGIN brings the count back to 0, and 1 is
     * returned.
     */
    public static int lastIndexOfSemicolon(String sql, int start) {
        boolean inString = false;
        boolean inDoubleQuotes = false;
        boolean isInBeginEndBlock = false;

        int openingBegins = 0;
        for (int i = start; i >= 0; i--) {
            char currentChar = sql.charAt(i);
            if (currentChar == '\'' && !inDoubleQuotes) {
                inString = !inString;
            } else if (currentChar == '"' && !inString) {
                inDoubleQuotes = !inDoubleQuotes;
            } else if (currentChar == ';' && !inString && !inDoubleQuotes && !isInBeginEndBlock) {
                return i;
            } else if (currentChar == '\n' || currentChar == '\r') {
                continue;
            } else if (sql.substring(i).matches("(?s)^END;.*") && !inString && !inDoubleQuotes) {
                isInBeginEndBlock = true;
                openingBegins++;
            } else if (sql.substring(i).matches("(?s)^BEGIN\\b.*") && !inString && !inDoubleQuotes) {
                openingBegins--;
                if (openingBegins == 0)
                    isInBeginEndBlock = false;
            }
        }
        return -1;
    }

    /**
     * Group 2 is the qualifier and group 3 the table, with quotes kept: "from hr.emp e" gives "hr"
     * and "emp", and "from a.b.c" gives "a.b" and "c".
     */
    final static Pattern FROM_TABLE_PATTERN = Pattern.compile(
            "\\bfrom\\s+(((?:\"?\\w+\"?\\.)?\"?\\w+\"?)\\.)?(\"?\\w+\"?)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS);

    /**
     * First fills the suggestion from the first FROM clause that starts at or after the caret,
     * e.g. "select na| from emp" gives emp. If none does and none lies before the caret either,
     * nothing is set. Otherwise it falls back to the first FROM in the text. A schema already on
     * the suggestion is kept when the clause has no qualifier.
     */
    static void resolveTableFromFromClause(Suggestion suggestion, String sql, int position) {
        Matcher fm = FROM_TABLE_PATTERN.matcher(sql);
        Matcher joinMatcher = Pattern.compile("\\bjoin\\b|,", Pattern.CASE_INSENSITIVE)
                .matcher(sql);
        boolean hasPreviousMatch = false;
        while (fm.find()) {
            if (fm.start() < position) {
                hasPreviousMatch = true;
                continue;
            }
            String schema = fm.group(2);
            String table = fm.group(3);
            if (schema == null) {
                suggestion.setTableName(table);
            } else {
                suggestion.setSchemaName(schema);
                suggestion.setTableName(table);
            }
            return;
        }
        if (!hasPreviousMatch) {
            return;
        }

        fm = FROM_TABLE_PATTERN.matcher(sql);
        if (fm.find()) {
            // The fallback is used only when the caret lies past the clause and no JOIN or comma
            // appears anywhere after it, since either of these would mean more than one table is
            // in play. "select * from emp where na|" gives emp.
            if (position <= fm.end() || joinMatcher.find(fm.end())) {
                return;
            }
            String schema = fm.group(2);
            String table = fm.group(3);
            if (schema == null) {
                suggestion.setTableName(table);
            } else {
                suggestion.setSchemaName(schema);
                suggestion.setTableName(table);
            }
        }
    }

    /**
     * Looks for "[qualifier.]table alias" and returns the Matcher positioned on the first hit, or
     * null if there is none. Callers read group 2 as the schema and group 3 as the table. The
     * alias is placed into the regex unescaped, so it must be word characters, as the callers' \w+
     * captures are. Positions in the returned Matcher are relative to a gap within one line, not
     * to sql.
     */
    public static Matcher getTableMatcher(String sql, String alias) {
        Pattern patt = Pattern.compile(
                "\\b(((?:\"?\\w+\"?\\.)?\"?\\w+\"?)\\.)?(\"?\\w+\"?)\\s+\\b" + alias + "\\b",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS);
        String lines[] = sql.split("\n");
        for (String s : lines) {
            if (s.isBlank())
                continue;
            // only search the parts of the line between keywords, strings, numbers etc.
            Matcher m = PATTERNS.matcher(s);
            int offset = 0;
            while (m.find()) {
                if (m.start() > offset) {
                    String substr = s.substring(offset, m.start());
                    Matcher m2 = patt.matcher(substr);
                    if (m2.find()) {
                        // When the qualifier of the hit equals the alias, the rest of this gap is
                        // skipped and the search resumes after the next token.
                        if (m2.group(2) != null && m2.group(2).equals(alias)) {
                            offset = m.end();
                            continue;
                        }
                        return m2;
                    }
                }
                offset = m.end();
            }
            // The text after the last token is searched as well, since a line such as "from emp e"
            // may end without one.
            if (offset < s.length()) {
                String substr = s.substring(offset);
                Matcher m2 = patt.matcher(substr);
                if (m2.find())
                    return m2;
            }
        }
        return null;
    }

    /**
     * Returns the first of these that matches at the caret: an INSERT column list, marked as a
     * column list; "[schema.]alias.field" with the table taken from the alias; "alias.*"; and a
     * bare identifier with the table taken from the FROM clause. It returns null when nothing ends
     * at caretPos.
     */
    public static Suggestion getSuggestion2(String text, int caretPos, int tabPos) {
        Pattern np = Pattern.compile("(\n)", Pattern.MULTILINE);
        Matcher nm = np.matcher(text);
        int start = 0;
        String subtext = "";
        while (nm.find()) {
            // Picks the line whose newline ends at or after the caret. For "a\nbc" with caret 4 no
            // newline qualifies, subtext stays empty and the whole text is searched with offset 0.
            if (nm.end() >= caretPos) {
                subtext = text.substring(start, nm.end());
                break;
            }
            start = nm.end();
        }

        int lineOffset = subtext.isBlank() ? 0 : start;
        if (subtext.isBlank())
            subtext = text;
        // Group 1 is the first name, group 2 an optional name after a dot, and group 3 the partly
        // typed column after "(" and any finished "col, " entries. The name must be followed
        // directly by "(". "insert into hr.emp(id, na" gives "hr", "emp" and "na".
        Matcher insertMatcher = Pattern.compile(
                "\\binsert\\s+into\\s+\\b(\"?\\w+\"?)?\\.?(\"?\\w*\"?)?\\((?:\"?\\w+\"?,\\s*)*(\\w*)?",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS)
                .matcher(subtext);
        if (insertMatcher.find()) {
            // Group offsets are relative to subtext, so lineOffset converts them to text positions
            // before they are compared with the caret.
            if (insertMatcher.end(3) + lineOffset == caretPos) {
                Suggestion suggestion = new Suggestion("", tabPos);
                suggestion.setColumnList(true);
                if (insertMatcher.group(2) != null && !insertMatcher.group(2).isBlank()) {
                    suggestion.setSchemaName(insertMatcher.group(1));
                    suggestion.setTableName(insertMatcher.group(2));
                } else {
                    suggestion.setTableName(insertMatcher.group(1));
                }
                suggestion.setFieldName(insertMatcher.group(3));
                suggestion.setFieldStart(insertMatcher.start(3) + lineOffset);
                suggestion.setFieldEnd(insertMatcher.end(3) + lineOffset);
                return suggestion;
            }
        }

        String patternString = "\\b(?:(\\w+)\\.)?(\\w+)\\.(\"?\\w*\"?)";
        Matcher m = Pattern.compile(patternString, Pattern.UNICODE_CHARACTER_CLASS)
                .matcher(text);
        while (m.find()) {
            // Non-overlapping matches have distinct ends, so at most one match can satisfy this.
            // "e." with the caret after the dot gives alias "e" and an empty field.
            if (caretPos != m.end())
                continue;

            // dont't create a suggestion if we are within a part of
            // FROM <table alias>
            Matcher fromMatcher = FROM_TABLE_PATTERN.matcher(text);
            // Only the first FROM clause in the text is compared, so a qualified name inside a
            // later FROM still produces a suggestion.
            if (fromMatcher.find()) {
                if (m.start() >= fromMatcher.start() && m.end() <= fromMatcher.end()) {
                    continue;
                }
            }

            String alias = m.group(2);
            Suggestion suggestion = new Suggestion(alias, tabPos);
            // Set to "" when there is no qualifier; the table lookup below may overwrite it.
            suggestion.setSchemaName(m.group(1) == null ? "" : m.group(1));
            suggestion.setFieldName(m.group(3));
            suggestion.setFieldStart(m.start(3));
            suggestion.setFieldEnd(m.end(3));
            Matcher tableMatcher = getTableMatcher(text, alias);
            if (tableMatcher != null) {
                if (tableMatcher.group(2) == null) {
                    suggestion.setTableName(tableMatcher.group(3));
                } else {
                    suggestion.setSchemaName(tableMatcher.group(2));
                    suggestion.setTableName(tableMatcher.group(3));
                }
            }
            return suggestion;
        }

        // Reached only if the first pattern has nothing ending at the caret, which mainly leaves
        // "alias.*", giving field "*".
        patternString = "\\b((\\w+)\\.)(\\*|\"?\\w*\"?)?"; // may capture statements like FROM a.b alias
        m = Pattern.compile(patternString, Pattern.UNICODE_CHARACTER_CLASS).matcher(text);
        while (m.find()) {
            if (caretPos != m.end())
                continue;

            // dont't create a suggestion if we are within a part of
            // FROM <table alias>
            Matcher fromMatcher = FROM_TABLE_PATTERN.matcher(text);
            if (fromMatcher.find()) {
                if (m.start() >= fromMatcher.start() && m.end() <= fromMatcher.end()) {
                    continue;
                }
            }

            String alias = m.group(2);
            String searchName = m.group(3);
            Suggestion suggestion = new Suggestion(alias, tabPos);
            suggestion.setFieldName(searchName);
            suggestion.setFieldStart(m.start(3));
            suggestion.setFieldEnd(m.end(3));
            Matcher tableMatcher = getTableMatcher(text, alias);
            if (tableMatcher != null) {
                if (tableMatcher.group(2) == null) {
                    suggestion.setTableName(tableMatcher.group(3));
                } else {
                    suggestion.setSchemaName(tableMatcher.group(2));
                    suggestion.setTableName(tableMatcher.group(3));
                }
            }
            return suggestion;
        }
        // identifier without alias: the table is resolved from the FROM clause

        patternString = "\\b((\\w+)\\.)?(\"?\\w+\"?)";
        m = Pattern.compile(patternString, Pattern.UNICODE_CHARACTER_CLASS).matcher(text);
        while (m.find()) {
            if (caretPos != m.end())
                continue;
            String alias = m.group(2);
            String searchName = m.group(3);
            // Because no other match can end at the caret, typing a keyword such as "from" makes
            // the method return null.
            if (KEYWORDS.stream().anyMatch(kw -> kw.equalsIgnoreCase(searchName)))
                continue;

            if (alias == null) {
                alias = "";
            }
            Suggestion suggestion = new Suggestion(alias, tabPos);
            suggestion.setFieldName(searchName);
            suggestion.setFieldStart(m.start(3));
            suggestion.setFieldEnd(m.end(3));

            if (alias.isEmpty()) {
                // A qualified bare name keeps its alias and gets no table.
                resolveTableFromFromClause(suggestion, text, caretPos);
            }
            return suggestion;
        }
        return null;
    }

    /**
     * A simpler variant of getSuggestion2. It does not mark column lists, has no keyword filter
     * and no FROM fallback, and needs at least one word character at the caret. So "e." with the
     * caret after the dot returns null here.
     */
    public static Suggestion getSuggestion(String text, int caretPos, int tabPos) {

        Pattern np = Pattern.compile("(\n)", Pattern.MULTILINE);
        Matcher nm = np.matcher(text);
        int start = 0;
        String subtext = "";
        while (nm.find()) {
            if (nm.end() >= caretPos) {
                subtext = text.substring(start, nm.end());
                break;
            }
            start = nm.end();
        }

        int lineOffset = subtext.isBlank() ? 0 : start;
        if (subtext.isBlank())
            subtext = text;
        Matcher insertMatcher = Pattern.compile(
                "\\binsert\\s+into\\s+\\b(\"?\\w+\"?)?\\.?(\"?\\w*\"?)?\\((?:\"?\\w+\"?,\\s*)*(\\w*)?",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS)
                .matcher(subtext);
        if (insertMatcher.find()) {
            if (insertMatcher.end(3) + lineOffset == caretPos) {
                Suggestion suggestion = new Suggestion("", tabPos);
                if (insertMatcher.group(2) == null || insertMatcher.group(2).isBlank()) {
                    suggestion.setTableName(insertMatcher.group(1));
                } else {
                    suggestion.setSchemaName(insertMatcher.group(1));
                    suggestion.setTableName(insertMatcher.group(2));
                }
                suggestion.setFieldName(insertMatcher.group(3));
                suggestion.setFieldStart(insertMatcher.start(3) + lineOffset);
                suggestion.setFieldEnd(insertMatcher.end(3) + lineOffset);
                return suggestion;
            }
        }

        String patternString = "\\b((\\w+)\\.)?(\"?\\w+\"?)";
        Matcher m = Pattern.compile(patternString, Pattern.UNICODE_CHARACTER_CLASS)
                .matcher(text);
        while (m.find()) {
            if (caretPos != m.end())
                continue;
            String alias = m.group(2) == null ? "" : m.group(2);
            Suggestion suggestion = new Suggestion(alias, tabPos);
            suggestion.setFieldName(m.group(3));
            suggestion.setFieldStart(m.start(3));
            suggestion.setFieldEnd(m.end(3));
            // Without a qualifier there is no alias to look up, so the table stays unset.
            Matcher tableMatcher = alias.isEmpty() ? null : getTableMatcher(text, alias);
            if (tableMatcher != null) {
                if (tableMatcher.group(2) == null) {
                    suggestion.setTableName(tableMatcher.group(3));
                } else {
                    suggestion.setSchemaName(tableMatcher.group(2));
                    suggestion.setTableName(tableMatcher.group(3));
                }
            }
            return suggestion;
        }

        return null;
    }

    /**
     * Builds a suggestion with an empty alias and an empty field that starts and ends at the
     * caret, taking the table only from the FROM clause.
     */
    public static Suggestion getEmptyFieldSuggestion(String text, int caretPos, int tabPos) {
        Suggestion suggestion = new Suggestion("", tabPos);
        suggestion.setFieldName("");
        suggestion.setFieldStart(caretPos);
        suggestion.setFieldEnd(caretPos);
        resolveTableFromFromClause(suggestion, text, caretPos);
        return suggestion;
    }

    /**
     * Returns a new matcher on the INSERT INTO column-list pattern; the caller must call find()
     * before reading groups 1 to 3.
     */
    public static Matcher getInsertMatcher(String text) {
        return Pattern.compile(
                "\\binsert\\s+into\\s+\\b(\"?\\w+\"?)?\\.?(\"?\\w*\"?)?\\((?:\"?\\w+\"?,\\s*)*(\\w*)?",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS)
                .matcher(text);
    }

    /**
     * These static fields are initialised when the class loads, before any method can use them.
     * Used with find() on the growing text, each matches only when that text ends with the keyword
     * followed by one whitespace character.
     */
    final static Pattern DECLARE_PATTERN = Pattern.compile(".*\\bDECLARE\\s$", Pattern.CASE_INSENSITIVE);
    final static Pattern BEGIN_PATTERN = Pattern.compile(".*\\bBEGIN\\s$", Pattern.CASE_INSENSITIVE);
    final static Pattern END_PATTERN = Pattern.compile(".*\\bEND;$", Pattern.CASE_INSENSITIVE);
    /**
     * MULTILINE makes ^ a line start, while \z still means the very end, so the text must end with
     * a line holding only "/" and its newline.
     */
    final static Pattern SLASH_END_PATTERN = Pattern.compile("^\\s*/\\s*\\n\\z",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    /**
     * Matches on the whitespace after FUNCTION, e.g. "create or replace function ".
     */
    final static Pattern FUNCTION_PATTERN = Pattern
            .compile(".*\\bCREATE\\s+(OR\\s+REPLACE\\s+)?FUNCTION\\s$", Pattern.CASE_INSENSITIVE);
    final static Pattern PROCEDURE_PATTERN = Pattern
            .compile(".*\\bCREATE\\s+(OR\\s+REPLACE\\s+)?PROCEDURE\\s$", Pattern.CASE_INSENSITIVE);
}
