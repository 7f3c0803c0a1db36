/*
 * Static string helpers with no shared mutable state: blank and number tests, an
 * identifier-quoting test, edit distance, and two pairs of converters between raw text and either
 * XML content or Java string-literal code. Every public method accepts null, answering null or
 * false, or treating it as empty. The converter pairs work as rough inverses. rawStringToJava
 * escapes through escapeJava, and javaToRawString scans code for literals and decodes them through
 * unescapeJava. xmlToRawString resolves the five entities that rawStringToXml writes, plus numeric
 * character references.
 */
package com.evdero.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String helpers shared by the desktop client and the server.
 */
public final class StringUtils {

    /**
     * Digits with an optional fraction, or a fraction alone, then an optional exponent: '1.', '.5'
     * and '-2e10' match, while '1e', '.' and text with spaces do not.
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

    private StringUtils() {
    }

    public static boolean isBlank(CharSequence cs) {
        // String.isBlank treats any whitespace as blank, and an empty sequence is blank too.
        return cs == null || cs.toString().isBlank();
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    /**
     * Whether the text is a plain decimal number (optional sign, fraction and exponent), i.e. text
     * that {@link java.math.BigDecimal#BigDecimal(String)} accepts.
     */
    public static boolean isNumeric(String s) {
        return s != null && NUMBER.matcher(s).matches();
    }

    /**
     * Whether an identifier must be double-quoted to keep its spelling: it holds a character that
     * an unquoted identifier can't hold (anything but letters, digits, '_', '$' and '#'), starts
     * with a digit, or - when {@code checkCase} is set - mixes upper and lower case letters.
     *
     * @param name      identifier, may be null
     * @param checkCase whether mixed case counts as well
     */
    public static boolean hasComplicateCase(String name, boolean checkCase) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        // A leading digit is decided before the loop, so '1col' answers true even when checkCase
        // is false.
        if (Character.isDigit(name.charAt(0))) {
            return true;
        }
        boolean upper = false;
        boolean lower = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Character.isLetterOrDigit accepts letters from any script, so 'café' needs no
            // quoting under this rule, while 'my col' or 'a-b' does.
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
                return true;
            }
            if (Character.isUpperCase(c)) {
                upper = true;
            } else if (Character.isLowerCase(c)) {
                lower = true;
            }
        }
        // Mixed case is judged only after every character has passed: 'OrderId' answers true with
        // checkCase and false without it.
        return checkCase && upper && lower;
    }

    /** Edit distance (insertions, deletions, substitutions) between two strings; null counts as empty. */
    public static int levenshteinDistance(CharSequence s, CharSequence t) {
        String a = s == null ? "" : s.toString();
        String b = t == null ? "" : t.toString();
        // Only two rows of the dynamic-programming table are kept, so memory grows with the second
        // string's length only; prev starts as the cost of reaching each prefix of b from an empty
        // string.
        int[] prev = new int[b.length() + 1];
        int[] curr = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            curr[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                // Takes the cheapest of insertion, deletion, and substitution or match; for
                // 'kitten' and 'sitting' the final cell is 3.
                curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            // Rows are swapped rather than copied, so after the loop the last filled row sits in
            // prev. With an empty first string the loop never runs and the answer is the length of
            // the second.
            int[] swap = prev;
            prev = curr;
            curr = swap;
        }
        return prev[b.length()];
    }

    /** Escapes text for use as XML content ({@code & < > " '}). */
    public static String rawStringToXml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&apos;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns XML text back into plain text: CDATA sections are taken as they are, entity and
     * character references are resolved.
     */
    public static String xmlToRawString(String xml) {
        if (xml == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(xml.length());
        int i = 0;
        while (i < xml.length()) {
            // CDATA content is copied as written, with no entity resolution; an unterminated
            // section copies the rest of the text.
            if (xml.startsWith("<![CDATA[", i)) {
                int end = xml.indexOf("]]>", i + 9);
                if (end < 0) {
                    sb.append(xml, i + 9, xml.length());
                    break;
                }
                sb.append(xml, i + 9, end);
                i = end + 3;
                continue;
            }
            char c = xml.charAt(i);
            if (c == '&') {
                int semi = xml.indexOf(';', i);
                // An ampersand with no later semicolon, or an unknown name such as '&nbsp;', falls
                // through here and is copied literally, followed by the rest of the text character
                // by character.
                if (semi > i) {
                    String entity = xml.substring(i + 1, semi);
                    String resolved = switch (entity) {
                        case "amp" -> "&";
                        case "lt" -> "<";
                        case "gt" -> ">";
                        case "quot" -> "\"";
                        case "apos" -> "'";
                        default -> resolveCharRef(entity);
                    };
                    if (resolved != null) {
                        sb.append(resolved);
                        i = semi + 1;
                        continue;
                    }
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static String resolveCharRef(String entity) {
        try {
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                // The value is taken as a code point, so '&#x1F600;' yields a surrogate pair. A
                // non-number or an invalid code point raises IllegalArgumentException, which is
                // caught below and leaves the reference as written.
                return Character.toString(Integer.parseInt(entity.substring(2), 16));
            }
            if (entity.startsWith("#")) {
                return Character.toString(Integer.parseInt(entity.substring(1)));
            }
        } catch (IllegalArgumentException ignored) {
            // not a character reference: left as written
        }
        return null;
    }

    /**
     * Turns text into a Java string expression: one escaped literal per line, joined with
     * {@code +}, each line but the last keeping its line break as {@code \n}.
     */
    public static String rawStringToJava(String text) {
        if (text == null) {
            return null;
        }
        // CRLF is normalized first so Windows line breaks do not leave an escaped '\r' at each
        // line end. The -1 limit keeps a trailing empty piece, which the loop then drops, so 'a'
        // plus a newline becomes one literal, "a\n".
        String[] lines = text.replace("\r\n", "\n").split("\n", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            boolean last = i == lines.length - 1;
            if (last && lines[i].isEmpty() && i > 0) {
                break;
            }
            if (i > 0) {
                sb.append(" +\n");
            }
            // escapeJava has no case for a line break because the text was already split on it;
            // each line's break is written back as the \n escape below.
            sb.append('"').append(escapeJava(lines[i]));
            if (!last) {
                sb.append("\\n");
            }
            sb.append('"');
        }
        return sb.toString();
    }

    /**
     * Reads the string literals out of Java code (e.g. {@code "select *\n" + "from t"}) and
     * returns their unescaped contents joined together; null when the text holds no literal.
     */
    public static String javaToRawString(String code) {
        if (code == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        int i = 0;
        while (i < code.length()) {
            char c = code.charAt(i);
            if (c == '"') {
                // For a text block the rest of the opening line is dropped, escapes are decoded,
                // and then common indentation is removed. An unterminated block stops the scan,
                // keeping only the literals found before it.
                if (code.startsWith("\"\"\"", i)) {
                    int end = code.indexOf("\"\"\"", i + 3);
                    if (end < 0) {
                        break;
                    }
                    String block = code.substring(i + 3, end);
                    int nl = block.indexOf('\n');
                    parts.add(unescapeJava(nl >= 0 ? block.substring(nl + 1) : block).stripIndent());
                    i = end + 3;
                    continue;
                }
                StringBuilder literal = new StringBuilder();
                int j = i + 1;
                // A plain literal ends at its closing quote or at a line break. Backslash pairs
                // are copied together, so an escaped quote inside does not close the literal.
                while (j < code.length() && code.charAt(j) != '"' && code.charAt(j) != '\n') {
                    if (code.charAt(j) == '\\' && j + 1 < code.length()) {
                        literal.append(code.charAt(j)).append(code.charAt(j + 1));
                        j += 2;
                    } else {
                        literal.append(code.charAt(j++));
                    }
                }
                parts.add(unescapeJava(literal.toString()));
                // When the literal was cut off by a line break or the end of the text, j points
                // there and is stepped over as if it were the closing quote.
                i = j + 1;
            } else if (c == '/' && code.startsWith("//", i)) {
                int nl = code.indexOf('\n', i);
                i = nl < 0 ? code.length() : nl + 1;
            } else if (c == '/' && code.startsWith("/*", i)) {
                int end = code.indexOf("*/", i + 2);
                i = end < 0 ? code.length() : end + 2;
            } else if (c == '\'') {
                // char literal such as '"'
                int j = i + 1 < code.length() && code.charAt(i + 1) == '\\' ? i + 3 : i + 2;
                // The search for the closing apostrophe starts past the literal's first character,
                // or past a two-character escape, so a quote char literal does not open a string.
                int end = code.indexOf('\'', j);
                i = end < 0 ? code.length() : end + 1;
            } else {
                i++;
            }
        }
        // Literals are joined with nothing between them, as the + operators would join them;
        // identifiers and other code between literals contribute nothing.
        return parts.isEmpty() ? null : String.join("", parts);
    }

    private static String escapeJava(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\t' -> sb.append("\\t");
                case '\r' -> sb.append("\\r");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String unescapeJava(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash at the very end has nothing to escape and is kept as written.
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 's' -> sb.append(' ');
                case '0', '1', '2', '3', '4', '5', '6', '7' -> {
                    int end = i;
                    // Octal escapes follow the Java limit: a first digit from 0 to 3 allows up to
                    // three digits and 4 to 7 up to two, keeping the value at or below 0377. A
                    // backslash before 101 gives 'A'.
                    int max = n <= '3' ? 3 : 2;
                    while (end < s.length() && end - i < max && s.charAt(end) >= '0' && s.charAt(end) <= '7') {
                        end++;
                    }
                    sb.append((char) Integer.parseInt(s.substring(i, end), 8));
                    i = end - 1;
                }
                case 'u' -> {
                    int j = i;
                    // Java allows several u letters in one Unicode escape, so all of them are
                    // skipped. The next four characters are read as hex; with fewer than four
                    // left, the backslash and u are written back as they were.
                    while (j < s.length() && s.charAt(j) == 'u') {
                        j++;
                    }
                    if (j + 4 <= s.length()) {
                        sb.append((char) Integer.parseInt(s.substring(j, j + 4), 16));
                        i = j + 3;
                    } else {
                        sb.append('\\').append(n);
                    }
                }
                case '\n' -> {
                    // line continuation in a text block
                }
                // Any other escaped character, including a quote, an apostrophe or a backslash,
                // stands for itself.
                default -> sb.append(n);
            }
        }
        return sb.toString();
    }
}
