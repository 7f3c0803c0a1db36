package com.evdero.common.utils;

import com.evdero.common.dto.DbCfg;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads Oracle net service names: a {@code tnsnames.ora} file is split into its entries
 * ({@code ALIAS = (DESCRIPTION = ...)}), and an entry, a bare descriptor or an Easy Connect string
 * ({@code host:port/service}) becomes an Oracle connection setting. A SERVICE_NAME is stored as
 * {@code "/service"}, a SID as it is, the way Oracle connections keep them.
 */
public final class TnsParser {

    private static final String ORACLE = "01";
    /** The listener port Oracle Net assumes when an address names none. */
    private static final int DEFAULT_PORT = 1521;
    /**
     * Values end at whitespace or ')'. HOST, PORT, SERVICE_NAME and SID each take their first
     * match on their own, so with several ADDRESS entries the first HOST and the first PORT come
     * from wherever each first appears.
     */
    private static final Pattern HOST = Pattern.compile("\\(\\s*HOST\\s*=\\s*([^)\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PORT = Pattern.compile("\\(\\s*PORT\\s*=\\s*(\\d+)\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SERVICE = Pattern.compile("\\(\\s*SERVICE_NAME\\s*=\\s*([^)\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SID = Pattern.compile("\\(\\s*SID\\s*=\\s*([^)\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE);
    /**
     * An optional scheme and "//" come first, then host, optional ":port", optional "/service",
     * and an ignored trailing ":…" part. "dbhost:1522/ORCL" gives dbhost, 1522 and ORCL.
     */
    private static final Pattern EZCONNECT = Pattern.compile("^(?:[a-z]+://)?/{0,2}([^:/\\s]+)(?::(\\d+))?(?:/([^:/\\s]+))?(?::\\S*)?$", Pattern.CASE_INSENSITIVE);

    private TnsParser() {
    }

    /**
     * Splits the text of a tnsnames.ora file into one string per entry ({@code ALIAS = (...)}).
     * Comments ({@code #} to the end of the line) are dropped; parameters without a parenthesized
     * value (such as {@code IFILE}) are skipped.
     */
    public static List<String> splitConfigs(String content) {
        List<String> configs = new ArrayList<>();
        if (content == null) {
            return configs;
        }
        // Comments go first, so an '=' or '(' inside one is never taken as part of an entry.
        String text = stripComments(content);
        int i = 0;
        int n = text.length();
        while (i < n) {
            // Everything from the end of the previous entry up to this '=' becomes the alias.
            int eq = text.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            int open = eq + 1;
            while (open < n && Character.isWhitespace(text.charAt(open))) {
                open++;
            }
            // Relies on the '\n' that stripComments puts after every line.
            if (open >= n || text.charAt(open) != '(') {
                // "IFILE = /path" and the like: skip to the next line
                int nl = text.indexOf('\n', eq);
                i = nl < 0 ? n : nl + 1;
                continue;
            }
            // Counts nested parentheses. An unbalanced entry runs to the end of the text, and
            // Math.min below keeps the substring in range.
            int depth = 0;
            int end = open;
            for (; end < n; end++) {
                char c = text.charAt(end);
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth == 0) {
                    break;
                }
            }
            String alias = text.substring(i, eq).trim();
            String entry = alias + " = " + text.substring(open, Math.min(end + 1, n)).trim();
            // Text such as "= (...)" with nothing before the '=' is skipped.
            if (!alias.isEmpty()) {
                configs.add(entry);
            }
            // The next search starts after the closing parenthesis.
            i = end + 1;
        }
        return configs;
    }

    /**
     * Turns one entry ({@code ALIAS = (DESCRIPTION=...)}), a bare descriptor or an Easy Connect
     * string into an Oracle connection setting named after the alias (the first one when several
     * are listed). A plain name that holds no address is kept as the host.
     */
    public static DbCfg parseConfig(String config) {
        String text = config == null ? "" : stripComments(config).trim();
        String alias = null;
        String descriptor = text;
        int firstParen = text.indexOf('(');
        int eq = text.indexOf('=');
        // An '=' before the first '(' separates the alias. A bare "(DESCRIPTION=...)" starts with
        // '(', so it has no alias.
        if (eq > 0 && (firstParen < 0 || eq < firstParen)) {
            alias = text.substring(0, eq).trim();
            // "A, B = (...)" lists several aliases; only the first is kept.
            int comma = alias.indexOf(',');
            if (comma >= 0) {
                alias = alias.substring(0, comma).trim();
            }
            descriptor = text.substring(eq + 1).trim();
        }
        String host = null;
        Integer port = null;
        String sid = "";
        if (descriptor.startsWith("(")) {
            host = find(HOST, descriptor);
            String p = find(PORT, descriptor);
            // A missing PORT becomes 1521 only when a HOST was found; otherwise the port stays
            // null.
            port = p != null ? Integer.valueOf(p) : host != null ? Integer.valueOf(DEFAULT_PORT) : null;
            String service = find(SERVICE, descriptor);
            // SERVICE_NAME wins over SID when both are present.
            if (service != null) {
                sid = "/" + service;
            } else {
                String s = find(SID, descriptor);
                sid = s == null ? "" : s;
            }
        } else if (!descriptor.isEmpty()) {
            Matcher m = EZCONNECT.matcher(descriptor);
            if (m.matches()) {
                host = m.group(1);
                port = m.group(2) == null ? DEFAULT_PORT : Integer.valueOf(m.group(2));
                if (m.group(3) != null) {
                    sid = "/" + m.group(3);
                }
            } else {
                // Text that Easy Connect syntax rejects, such as text with spaces, becomes the
                // host whole.
                host = descriptor;
            }
        }
        // An empty alias, as in "= (...)", becomes null.
        if (alias != null && alias.isEmpty()) {
            alias = null;
        }
        return DbCfg.createDbCfg(ORACLE, alias, host, port, sid, null, null, "0", 0, null);
    }

    private static String find(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static String stripComments(String content) {
        StringBuilder sb = new StringBuilder(content.length());
        // \R splits on any line break and -1 keeps trailing empty lines. Each line ends with '\n'
        // afterwards, so CRLF comes out as LF.
        for (String line : content.split("\\R", -1)) {
            int hash = line.indexOf('#');
            sb.append(hash >= 0 ? line.substring(0, hash) : line).append('\n');
        }
        return sb.toString();
    }
}
