/*
 * Pretty-prints text by language: SQL through the sql-formatter library, and JSON and YAML by
 * parsing into a Jackson tree and writing it back. XML is parsed into a DOM and written through an
 * indenting Transformer, and JavaScript is re-indented by a hand-written character scanner. Every
 * method returns null or blank input as given. The four library-based methods log at debug and
 * return the input unchanged when parsing or formatting fails. The JavaScript scanner keeps its
 * state in two counters, a stack and a line-start flag.
 */
package com.evdero.sqlife.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.github.vertical_blank.sqlformatter.SqlFormatter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Pretty-prints SQL, JSON, YAML, XML and JavaScript for the cell viewers. Text that cannot be
 * parsed is returned unchanged.
 */
@Slf4j
public final class CodeFormatter {

    /**
     * The mappers are shared and static; INDENT_OUTPUT makes writeValueAsString put each field on
     * its own indented line.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    private CodeFormatter() {
    }

    public static String formatSql(String sql) {
        if (sql == null || sql.isBlank()) {
            return sql;
        }
        try {
            // Any runtime failure from the library gives back the input unchanged.
            return SqlFormatter.format(sql);
        } catch (RuntimeException e) {
            log.debug("Failed to format SQL", e);
            return sql;
        }
    }

    public static String formatJson(String json) {
        if (json == null || json.isBlank()) {
            return json;
        }
        try {
            // Reading into a tree and writing it back rebuilds the layout, so compact input such
            // as {"a":1,"b":[2]} comes back spread over indented lines.
            JsonNode node = JSON.readTree(json);
            return JSON.writeValueAsString(node);
        } catch (Exception e) {
            log.debug("Failed to format JSON", e);
            return json;
        }
    }

    public static String formatYaml(String yaml) {
        if (yaml == null || yaml.isBlank()) {
            return yaml;
        }
        try {
            // YAML takes the same round trip; comments are not part of the tree, so they are not
            // in the output.
            JsonNode node = YAML.readTree(yaml);
            return YAML.writeValueAsString(node);
        } catch (Exception e) {
            log.debug("Failed to format YAML", e);
            return yaml;
        }
    }

    public static String formatXml(String xml) {
        if (xml == null || xml.isBlank()) {
            return xml;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // DOCTYPE declarations are refused, so a document that has one fails to parse and
            // comes back unchanged.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            // Whitespace-only text nodes from the old layout are dropped so the new indent is clean.
            NodeList blanks = (NodeList) XPathFactory.newInstance().newXPath()
                    .evaluate("//text()[normalize-space()='']", doc, XPathConstants.NODESET);
            for (int i = 0; i < blanks.getLength(); i++) {
                Node blank = blanks.item(i);
                blank.getParentNode().removeChild(blank);
            }
            // External DTD and stylesheet access is turned off on the transformer as well.
            TransformerFactory tf = TransformerFactory.newInstance();
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets the indent to two spaces per level through the indent-amount output property.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            // The XML declaration is written only if the input, after leading whitespace, began
            // with one.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xml.stripLeading().startsWith("<?xml") ? "no" : "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            // strip removes surrounding whitespace, such as a trailing newline from the
            // transformer.
            return out.toString().strip();
        } catch (Exception e) {
            log.debug("Failed to format XML", e);
            return xml;
        }
    }

    /**
     * Re-indents JavaScript by its braces and brackets: one statement or block opener per line,
     * two spaces per level. Strings, template literals and comments are copied as they are.
     */
    public static String formatJavaScript(String js) {
        if (js == null || js.isBlank()) {
            return js;
        }
        StringBuilder out = new StringBuilder();
        // depth counts open braces and brackets and sets the indent. parens counts open
        // parentheses within the current brace block, and outerParens saves the outer count at
        // each '{' so that a function body passed as an argument still breaks at its semicolons.
        int depth = 0;
        int parens = 0;
        Deque<Integer> outerParens = new ArrayDeque<>();
        // True while output sits at the start of a line; there, indent writes spaces and source
        // whitespace is dropped.
        boolean lineStart = true;
        int n = js.length();
        for (int i = 0; i < n; i++) {
            char c = js.charAt(i);
            // Quoted text is copied whole. A backslash skips the next character, an unterminated
            // quote copies to the end of the text, and i is set so the loop resumes after the
            // closing quote.
            if (c == '"' || c == '\'' || c == '`') {
                int end = i + 1;
                while (end < n && js.charAt(end) != c) {
                    end += js.charAt(end) == '\\' ? 2 : 1;
                }
                end = Math.min(end + 1, n);
                indent(out, depth, lineStart);
                out.append(js, i, end);
                lineStart = false;
                i = end - 1;
            } else if (c == '/' && i + 1 < n && js.charAt(i + 1) == '/') {
                // The comment runs to the next newline. i is set to that newline so the loop's
                // increment skips it, and one newline is written in its place.
                int end = js.indexOf('\n', i);
                end = end < 0 ? n : end;
                indent(out, depth, lineStart);
                out.append(js, i, end).append('\n');
                lineStart = true;
                i = end;
            } else if (c == '/' && i + 1 < n && js.charAt(i + 1) == '*') {
                // An unclosed block comment is copied to the end of the text.
                int end = js.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                indent(out, depth, lineStart);
                out.append(js, i, end);
                lineStart = false;
                i = end - 1;
            } else if (c == '{' || c == '[') {
                // For example, f(function(){a;b;}) gives f(function(){, then a; and b; each on an
                // indented line, then }) on the last line. Here '{' pushes parens 1 and resets it
                // to 0, and '}' restores 1 before ')' takes it to 0.
                indent(out, depth, lineStart);
                out.append(c).append('\n');
                depth++;
                if (c == '{') {
                    outerParens.push(parens);
                    parens = 0;
                }
                lineStart = true;
            } else if (c == '}' || c == ']') {
                // depth is held at 0 or more, so extra closers do not give a negative indent. A
                // closer always starts a fresh line at the outer level.
                depth = Math.max(0, depth - 1);
                if (c == '}' && !outerParens.isEmpty()) {
                    parens = outerParens.pop();
                }
                if (!lineStart) {
                    out.append('\n');
                }
                indent(out, depth, true);
                out.append(c);
                lineStart = false;
            } else if (c == '(') {
                parens++;
                indent(out, depth, lineStart);
                out.append(c);
                lineStart = false;
            } else if (c == ')') {
                parens = Math.max(0, parens - 1);
                out.append(c);
                lineStart = false;
            } else if ((c == ';' && parens == 0) || c == ',' && depth > 0 && parens == 0) {
                out.append(c).append('\n');
                lineStart = true;
            } else if (c == '\n' || c == '\r') {
                // Source newlines collapse, so a run of them gives at most one break.
                if (!lineStart) {
                    out.append('\n');
                    lineStart = true;
                }
            } else if (Character.isWhitespace(c)) {
                // Whitespace at a line start is dropped, since indent supplies it.
                if (!lineStart) {
                    out.append(c);
                }
            } else {
                // A token right after a closing brace or bracket starts a new line, except for the
                // punctuation listed here. For example, }else becomes } else.
                if (!lineStart && out.length() > 0 && (out.charAt(out.length() - 1) == '}' || out.charAt(out.length() - 1) == ']')
                        && c != '.' && c != ')' && c != ',' && c != ';') {
                    // "} else", "} catch", "} finally" and "} while" stay on the closing line.
                    boolean sameLine = js.startsWith("else", i) || js.startsWith("catch", i)
                            || js.startsWith("finally", i) || js.startsWith("while", i);
                    out.append(sameLine ? " " : "\n");
                    if (out.charAt(out.length() - 1) == '\n') {
                        lineStart = true;
                    }
                }
                indent(out, depth, lineStart);
                out.append(c);
                lineStart = false;
            }
        }
        // strip removes the leading and trailing breaks the scan can leave.
        return out.toString().strip();
    }

    private static void indent(StringBuilder out, int depth, boolean lineStart) {
        // Indentation is written only at a line start, as two spaces per depth level.
        if (lineStart) {
            out.append("  ".repeat(depth));
        }
    }
}
