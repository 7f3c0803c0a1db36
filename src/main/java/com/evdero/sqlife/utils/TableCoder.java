package com.evdero.sqlife.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts clipboard-style tables between plain text, RTF, HTML and String[][]. All of the parsing
 * is regex-based, so nested tables are not handled.
 */
public class TableCoder {

    /**
     * One map serves both directions: entity to character when decoding, and character to entity
     * when encoding.
     */
    private static final Map<String, String> HTML_ENTITY_MAP = new HashMap<>();

    static {
        // Standard HTML entities
        HTML_ENTITY_MAP.put("&lt;", "<");
        HTML_ENTITY_MAP.put("&gt;", ">");
        HTML_ENTITY_MAP.put("&amp;", "&");
        HTML_ENTITY_MAP.put("&quot;", "\"");
        HTML_ENTITY_MAP.put("&apos;", "'");
        HTML_ENTITY_MAP.put("&nbsp;", " ");

        // Symbol Entities
        HTML_ENTITY_MAP.put("&forall;", "∀");
        HTML_ENTITY_MAP.put("&part;", "∂");
        HTML_ENTITY_MAP.put("&exist;", "∃");
        HTML_ENTITY_MAP.put("&empty;", "∅");
        HTML_ENTITY_MAP.put("&nabla;", "∇");
        HTML_ENTITY_MAP.put("&isin;", "∈");
        HTML_ENTITY_MAP.put("&notin;", "∉");
        HTML_ENTITY_MAP.put("&ni;", "∋");
        HTML_ENTITY_MAP.put("&prod;", "∏");
        HTML_ENTITY_MAP.put("&sum;", "∑");
        HTML_ENTITY_MAP.put("&minus;", "−");
        HTML_ENTITY_MAP.put("&lowast;", "∗");
        HTML_ENTITY_MAP.put("&radic;", "√");
        HTML_ENTITY_MAP.put("&prop;", "∝");
        HTML_ENTITY_MAP.put("&infin;", "∞");
        HTML_ENTITY_MAP.put("&ang;", "∠");
        HTML_ENTITY_MAP.put("&and;", "∧");
        HTML_ENTITY_MAP.put("&or;", "∨");
        HTML_ENTITY_MAP.put("&cap;", "∩");
        HTML_ENTITY_MAP.put("&cup;", "∪");
        HTML_ENTITY_MAP.put("&int;", "∫");
        HTML_ENTITY_MAP.put("&there4;", "∴");
        HTML_ENTITY_MAP.put("&sim;", "∼");
        HTML_ENTITY_MAP.put("&cong;", "≅");
        HTML_ENTITY_MAP.put("&asymp;", "≈");
        HTML_ENTITY_MAP.put("&ne;", "≠");
        HTML_ENTITY_MAP.put("&equiv;", "≡");
        HTML_ENTITY_MAP.put("&le;", "≤");
        HTML_ENTITY_MAP.put("&ge;", "≥");
        HTML_ENTITY_MAP.put("&sub;", "⊂");
        HTML_ENTITY_MAP.put("&sup;", "⊃");
        HTML_ENTITY_MAP.put("&nsub;", "⊄");
        HTML_ENTITY_MAP.put("&sube;", "⊆");
        HTML_ENTITY_MAP.put("&supe;", "⊇");
        HTML_ENTITY_MAP.put("&oplus;", "⊕");
        HTML_ENTITY_MAP.put("&otimes;", "⊗");
        HTML_ENTITY_MAP.put("&perp;", "⊥");
        HTML_ENTITY_MAP.put("&sdot;", "⋅");

        HTML_ENTITY_MAP.put("&iexcl;", "¡");
        HTML_ENTITY_MAP.put("&cent;", "¢");
        HTML_ENTITY_MAP.put("&pound;", "£");
        HTML_ENTITY_MAP.put("&curren;", "¤");
        HTML_ENTITY_MAP.put("&yen;", "¥");
        HTML_ENTITY_MAP.put("&brvbar;", "¦");
        HTML_ENTITY_MAP.put("&sect;", "§");
        HTML_ENTITY_MAP.put("&uml;", "¨");
        HTML_ENTITY_MAP.put("&copy;", "©");
        HTML_ENTITY_MAP.put("&ordf;", "ª");
        HTML_ENTITY_MAP.put("&laquo;", "«");
        HTML_ENTITY_MAP.put("&not;", "¬");
        HTML_ENTITY_MAP.put("&reg;", "®");
        HTML_ENTITY_MAP.put("&macr;", "¯");
        HTML_ENTITY_MAP.put("&deg;", "°");
        HTML_ENTITY_MAP.put("&plusmn;", "±");
        HTML_ENTITY_MAP.put("&sup2;", "²");
        HTML_ENTITY_MAP.put("&sup3;", "³");
        HTML_ENTITY_MAP.put("&acute;", "´");
        HTML_ENTITY_MAP.put("&micro;", "µ");
        HTML_ENTITY_MAP.put("&para;", "¶");
        HTML_ENTITY_MAP.put("&middot;", "·");
        HTML_ENTITY_MAP.put("&cedil;", "¸");
        HTML_ENTITY_MAP.put("&sup1;", "¹");
        HTML_ENTITY_MAP.put("&ordm;", "º");
        HTML_ENTITY_MAP.put("&raquo;", "»");
        HTML_ENTITY_MAP.put("&frac14;", "¼");
        HTML_ENTITY_MAP.put("&frac12;", "½");
        HTML_ENTITY_MAP.put("&frac34;", "¾");
        HTML_ENTITY_MAP.put("&iquest;", "¿");
        HTML_ENTITY_MAP.put("&times;", "×");
        HTML_ENTITY_MAP.put("&divide;", "÷");
    }

    /**
     * Decodes a plain text table into a 2D array.
     *
     * @param tableText The plain text representation of the table.
     * @return A 2D array representing table rows and columns.
     */
    public static String[][] decodePlainTextTable(String tableText) {
        // Cells are split on each tab, so a cell may contain spaces and an empty cell stays a
        // column; lines end with "\n" or "\r\n", and an empty line gives a row of one "" cell.
        String[] lines = tableText.split("\r?\n");
        List<String[]> rows = new ArrayList<>();
        for (String line : lines) {
            rows.add(line.split("\t", -1));
        }
        return rows.toArray(new String[0][]);
    }

    /**
     * Decodes RTF content into a 2D array representation of the table.
     *
     * @param rtfTable The RTF representation of the table.
     * @return A 2D array representing table rows and columns.
     */
    public static String[][] decodeRtfTable(String rtfTable) {
        List<String[]> rows = new ArrayList<>();
        // Everything up to each \row is one row; text after the last \row is ignored.
        Pattern rowPattern = Pattern.compile("(?s)(.*?)\\\\row");
        Matcher rowMatcher = rowPattern.matcher(rtfTable);

        while (rowMatcher.find()) {
            String rowContent = rowMatcher.group(1);

            // Extract cells within the row
            List<String> cells = new ArrayList<>();
            // Only cells aligned with \ql or \qr are picked up; cells using other alignment are
            // skipped.
            Pattern cellPattern = Pattern.compile("\\\\ql\\s*(.*?)\\\\cell|\\\\qr\\s*(.*?)\\\\cell");
            Matcher cellMatcher = cellPattern.matcher(rowContent);

            while (cellMatcher.find()) {
                // Retrieve cell content from either \ql or \qr group
                String cellContent = cellMatcher.group(1) != null ? cellMatcher.group(1) : cellMatcher.group(2);

                cells.add(decodeUnicode(cellContent).replaceAll("\\\\[a-z]+\\d*", "") // Remove RTF commands
                        .replaceAll("[{}]", "") // Remove curly braces
                        .replaceAll("^\\s+|\\s+$", "")); // Trim leading/trailing whitespace
            }

            if (!cells.isEmpty()) rows.add(cells.toArray(new String[0]));
        }

        return rows.toArray(new String[0][]);
    }

    /**
     * Decodes HTML content into a 2D array representation of the table.
     *
     * @param htmlTable The HTML representation of the table.
     * @return A 2D array representing table rows and columns.
     */
    public static String[][] decodeHtmlTable(String htmlTable) {
        List<String[]> rows = new ArrayList<>();
        // Only the first table is read, and its content must not contain a nested </table>.
        Matcher tableMatcher = Pattern.compile("<table.*?>(.*?)</table>", Pattern.DOTALL).matcher(htmlTable);

        if (!tableMatcher.find()) {
            throw new IllegalArgumentException("No table found in the provided HTML content.");
        }

        String tableContent = tableMatcher.group(1);

        Matcher rowMatcher = Pattern.compile("<tr.*?>(.*?)</tr>", Pattern.DOTALL).matcher(tableContent);
        while (rowMatcher.find()) {
            String rowContent = rowMatcher.group(1);

            List<String> cells = new ArrayList<>();

            Matcher cellMatcher = Pattern.compile("<(td|th).*?>(.*?)</(td|th)>", Pattern.DOTALL).matcher(rowContent);
            while (cellMatcher.find()) {

                // Source newlines are dropped before <br> becomes "\n", so only explicit breaks
                // survive as line breaks.
                String processedCell = cellMatcher.group(2).replaceAll("\n", "")
                        .replaceAll("\\s+", " ") // Replace multiple spaces with a single one
                        .replaceAll("<br\\s*/?>", "\n") // Convert <br> to newline
                        .replaceAll("<[^>]+>", ""); // Stripping all remaining HTML tags

                // Entities are decoded after tags are stripped, so a decoded "<" is not taken as a
                // tag.
                cells.add(decodeHtmlEntities(processedCell)
                        .replaceAll("^\\s+|\\s+$", "")); // Trim leading/trailing whitespace
            }
            if (!cells.isEmpty()) rows.add(cells.toArray(new String[0]));
        }

        return rows.toArray(new String[0][]);
    }

    /**
     * Encodes a 2D array representing a HTML table.
     *
     * @param table The 2D array to convert to HTML table.
     * @return The HTML representation of the table.
     */
    public static String encodeHtmlTable(String[][] table) {
        StringBuilder htmlTable = new StringBuilder();
        htmlTable.append("<!DOCTYPE html>")
                .append("<html><head><meta http-equiv=Content-Type content=\"text/html; charset=utf-8\">")
                .append("</head><body>");
        htmlTable.append("<table>");
        for (String[] row : table) {
            htmlTable.append("<tr>");
            for (String cell : row) {
                // Escaping happens before the "\n" replacement so that the inserted <br> is not
                // escaped. A null cell becomes an empty cell.
                htmlTable.append("<td>").append(encodeHtmlEntities(cell).replace("\n", "<br>")) // Replace newline with
                                                                                                // <br>
                        .append("</td>");
            }
            htmlTable.append("</tr>");
        }
        htmlTable.append("</table>")
                .append("</body></html>");
        return htmlTable.toString();
    }

    /**
     * Decodes Unicode patterns in RTF content.
     *
     * @param content The RTF content with Unicode patterns.
     * @return The decoded content with Unicode characters.
     */
    private static String decodeUnicode(String content) {
        Pattern pattern = Pattern.compile("\\\\u(-?\\d+)\\\\'3f");
        Matcher matcher = pattern.matcher(content);
        StringBuilder decoded = new StringBuilder();

        while (matcher.find()) {
            int codePoint = Integer.parseInt(matcher.group(1));
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(new String(Character.toChars(codePoint))));
        }
        matcher.appendTail(decoded);

        String result = decoded.toString();
        // \line, together with one following space, becomes a newline.
        return result.replaceAll("\\\\line\\s?", "\n");
    }

    /**
     * Decodes HTML entities in content.
     *
     * @param content The string containing HTML entities.
     * @return The decoded string with HTML entities converted to characters.
     */
    private static String decodeHtmlEntities(String content) {
        // Decode predefined HTML entities
        for (Map.Entry<String, String> entry : HTML_ENTITY_MAP.entrySet()) {
            // HashMap order is unspecified, so "&amp;lt;" may decode to "<" or to "&lt;" depending
            // on iteration order.
            content = content.replace(entry.getKey(), entry.getValue());
        }

        // Decode numeric HTML entities (e.g., &#169; → ©)
        Pattern numericPattern = Pattern.compile("&#(\\d+);");
        Matcher matcher = numericPattern.matcher(content);
        StringBuilder decoded = new StringBuilder();

        while (matcher.find()) {
            // A number beyond the int range or above the Unicode maximum throws rather than being
            // skipped.
            int codePoint = Integer.parseInt(matcher.group(1));
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(new String(Character.toChars(codePoint))));
        }
        matcher.appendTail(decoded);

        return decoded.toString();
    }

    /**
     * Escapes special HTML characters like <, >, &, ", and '.
     *
     * @param text The input text to escape.
     * @return The escaped text safe for HTML.
     */
    private static String encodeHtmlEntities(String text) {
        if (text == null) {
            return "";
        }
        text = text.replace("&", "&amp;");
        for (Map.Entry<String, String> entry : HTML_ENTITY_MAP.entrySet()) {
            // "&" is escaped first, so the "&" of an already inserted entity is not escaped
            // again. A plain space becomes "&nbsp;" because it is the value
            // mapped from that entity.
            if (!"&".equals(entry.getValue())) text = text.replace(entry.getValue(), entry.getKey());
        }

        return text;
    }
}
