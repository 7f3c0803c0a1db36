/*
 * Splits source text into styled JavaFX Text nodes with one regular expression whose matching
 * named group picks each node's CSS class; the nested subclasses supply the patterns for JSON,
 * YAML, XML, JavaScript and Groovy. The constructor finds which of the six style names a pattern
 * declares. decompose walks the matches and emits the gaps between them as "default" nodes, and
 * createText binds each node to the properties given to the latest decompose call. The private
 * constructor limits subclasses to the nested ones.
 */
package com.evdero.sqlife.view;

import com.evdero.control.syntax.SyntaxHighlighter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.VPos;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;

/**
 * Syntax highlighter basée sur un {@link Pattern} unique.
 * <p>
 * Cette implémentation parcourt le texte avec un matcher et <b>emprunte le groupe nommé
 * produit par l'expression régulière elle-même</b> : chaque correspondance reçoit la classe
 * CSS correspondant au nom de ce groupe, en minuscules.
 * </p>
 * <p>
 * Les classes CSS suivantes sont produites :
 * <ul>
 * <li>{@code keyword}</li>
 * <li>{@code property}</li>
 * <li>{@code string}</li>
 * <li>{@code number}</li>
 * <li>{@code comment}</li>
 * <li>{@code operator}</li>
 * </ul>
 * Le motif doit exposer ces noms, en majuscules, comme noms de groupes de capture.
 * </p>
 */
public abstract class PatternSyntax extends SyntaxHighlighter {

    //region Constants
    private static final String[] STYLE_GROUPS = {
            "KEYWORD", "PROPERTY", "STRING", "NUMBER", "COMMENT", "OPERATOR"
    };
    /**
     * Captures NAME from each "(?<NAME>" in the regex source; requiring a letter first keeps the
     * lookbehinds "(?<=" and "(?<!" out.
     */
    private static final Pattern NAMED_GROUP_PATTERN =
            Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9_]*)>");
    //endregion

    //region Fields
    private final Pattern pattern;
    /**
     * The declared subset of STYLE_GROUPS, in that order; getStyleGroup asks only these because
     * Matcher.group throws IllegalArgumentException for an unknown name. For the JSON pattern,
     * COMMENT is left out.
     */
    private final String[] availableStyleGroups;
    /**
     * Set by each decompose call and read by createText, so createText must not run before
     * decompose has stored them.
     */
    private IntegerProperty tabSizeProperty;
    private ChangeListener<TextBoundsType> callback;
    private ObjectProperty<Font> fontProperty;
    private ObjectProperty<Paint> selectionFillProperty;
    //endregion

    //region Constructor
    private PatternSyntax(final Pattern pattern) {
        this.pattern = pattern;
        final Set<String> namedGroups = parseNamedGroups(pattern.pattern());
        this.availableStyleGroups = Stream.of(STYLE_GROUPS)
                .filter(namedGroups::contains)
                .toArray(String[]::new);
    }

    private static Set<String> parseNamedGroups(final String regex) {
        final Set<String> names = new HashSet<>();
        final Matcher matcher = NAMED_GROUP_PATTERN.matcher(regex);
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return names;
    }
    //endregion

    //region Decompose
    @Override
    public List<Text> decompose(final String code,
                                final IntegerProperty tabSizeProperty,
                                final ChangeListener<TextBoundsType> callback,
                                final ObjectProperty<Font> fontProperty,
                                final ObjectProperty<Paint> selectionFillProperty) {
        this.tabSizeProperty = tabSizeProperty;
        this.callback = callback;
        this.fontProperty = fontProperty;
        this.selectionFillProperty = selectionFillProperty;
        final List<Text> elements = new ArrayList<>();
        // Blank or empty input skips the matcher and yields a single "default" node holding the
        // text as is.
        if (code.isBlank()) {
            createText(elements, code, "default");
            return elements;
        }

        final Matcher matcher = pattern.matcher(code);
        int start = 0;
        // With the JSON pattern, {"a": 1} yields { operator, "a" property, : operator, a space as
        // default, 1 number, } operator.
        while (matcher.find()) {
            if (matcher.start() > start) {
                createPlainText(elements, code.substring(start, matcher.start()));
            }
            // Top-level alternatives are tried left to right, so where two could match the earlier
            // group wins; for example, a quoted JSON key is a property, not a string.
            final String styleGroup = getStyleGroup(matcher);
            if (styleGroup != null) {
                createText(elements, matcher.group(), styleGroup);
            }
            start = matcher.end();
        }
        // Text after the last match, or all of it when nothing matched, becomes one default node.
        if (start < code.length()) {
            createPlainText(elements, code.substring(start));
        }
        return elements;
    }

    /**
     * Empty gaps are skipped so no zero-length node is added.
     */
    protected void createPlainText(final List<Text> elements, final String content) {
        if (content.isEmpty()) {
            return;
        }
        this.createText(elements, content, "default");
    }

    /**
     * Each node gets the base "text" class plus its style and is laid out from its top edge. It
     * stays out of the parent's automatic layout and follows the shared tab size, font and
     * selection fill, while the callback hears changes to its bounds type.
     */
    protected void createText(final List<Text> elements,
                              final String content,
                              final String style) {
        final Text text = new Text(content);
        text.getStyleClass().addAll("text", style);
        text.setTextOrigin(VPos.TOP);
        text.setManaged(false);
        text.tabSizeProperty().bind(tabSizeProperty);
        text.boundsTypeProperty().addListener(callback);
        text.fontProperty().bind(fontProperty);
        text.selectionFillProperty().bind(selectionFillProperty);
        elements.add(text);
    }

    /**
     * Lowercases the first declared group that took part in the match, e.g. PROPERTY gives
     * "property"; returns null when none did.
     */
    protected String getStyleGroup(final Matcher matcher) {
        for (final String group : this.availableStyleGroups) {
            if (matcher.group(group) != null) {
                return group.toLowerCase();
            }
        }
        return null;
    }
    //endregion

    public static class JSONSyntax extends PatternSyntax {

        //region Constants
        private final static Pattern JSON_PATTERN = Pattern.compile(
                "(?<KEYWORD>\\b(?:true|false|null)\\b)"
                        + "|(?<PROPERTY>\"(?:\\\\.|[^\"\\\\])*+\"(?=\\s*:))"
                        + "|(?<STRING>\"(?:\\\\.|[^\"\\\\])*+\")"
                        + "|(?<NUMBER>(?<!\")-?(?:0|[1-9]\\d*)(?:\\.\\d+)?(?:[eE][+-]?\\d+)?\\b(?!\"))"
                        + "|(?<OPERATOR>[{}\\[\\]:,])");
        //endregion

        //region Constructor
        public JSONSyntax() {
            // JSON has no comment group. Keys are quoted strings followed by a colon, numbers may
            // not touch a quote, and possessive quantifiers keep long strings from backtracking.
            super(JSON_PATTERN);
        }
        //endregion
    }

    /**
     * YAML is matched under MULTILINE, so a # comment ends at the line break. Comments come first
     * so nothing inside them is styled, and keys may be double-quoted, single-quoted with ''
     * escapes, or bare.
     */
    public static class YAMLSyntax extends PatternSyntax {

        //region Constants
        private final static Pattern YAML_PATTERN = Pattern.compile(
                "(?<COMMENT>#.*$)"
                        + "|(?<KEYWORD>\\b(?:true|false|null|yes|no|on|off)\\b)"
                        + "|(?<PROPERTY>\"(?:\\\\.|[^\"\\\\])*\"(?=\\s*:)"
                        + "|'(?:''|[^'])*'(?=\\s*:)"
                        + "|[\\p{L}_][\\p{L}\\p{N}_\\-.]*(?=\\s*:))"
                        + "|(?<STRING>\"(?:\\\\.|[^\"\\\\])*\""
                        + "|'(?:''|[^'])*')"
                        + "|(?<NUMBER>(?<!['\"])-?\\b\\d+(?:\\.\\d+)?\\b(?!['\"]))"
                        + "|(?<OPERATOR>[:\\-])", Pattern.MULTILINE);
        //endregion

        //region Constructor
        public YAMLSyntax() {
            super(YAML_PATTERN);
        }
        //endregion
    }

    /**
     * XML comments may span lines, an element name is followed by a space, / or >, and an
     * attribute name by =. So <a href="x"> gives < operator, a keyword, href property, = operator,
     * "x" string, > operator.
     */
    public static class XMLSyntax extends PatternSyntax {

        //region Constants
        private final static Pattern XML_PATTERN = Pattern.compile(
                "(?<COMMENT><!--[\\s\\S]*?-->)"
                        + "|(?<KEYWORD>[a-zA-Z][a-zA-Z0-9:._-]*(?=[ />]))"
                        + "|(?<PROPERTY>[a-zA-Z_][\\w.-]*(?=\\s*="
                        + ")"
                        + ")|(?<STRING>\"[^\"]*\"|'[^']*')"
                        + "|(?<NUMBER>\\b\\d+(?:\\.\\d+)?\\b)"
                        + "|(?<OPERATOR>[<>/=&]|&[a-zA-Z0-9]+;)", Pattern.MULTILINE);
        //endregion

        //region Constructor
        public XMLSyntax() {
            super(XML_PATTERN);
        }
        //endregion
    }

    /**
     * An identifier is a property before ': ' or '= ' or right after a dot. The = case needs
     * whitespace after the sign, so in a == b the a stays default text.
     */
    public static class JSSyntax extends PatternSyntax {

        //region Constants
        private final static Pattern JS_PATTERN = Pattern.compile(
                "(?<COMMENT>//.*|/\\*[\\s\\S]*?\\*/)"
                        + "|(?<KEYWORD>\\b(?:break|case|catch|continue|debugger|default|delete|do|else|finally|for|function|if|in|instanceof|new|return|switch|this|throw|try|typeof|var|void|while|with|class|const|enum|export|extends|import|super|implements|interface|let|package|private|protected|public|static|yield|async|await|from|of|true|false|null|undefined|NaN|Infinity|type|abstract|readonly|declare|namespace|as|is|infer|never|unknown|any)\\b)"
                        + "|(?<PROPERTY>(?<!\\.)[a-zA-Z_$][\\w$]*(?=\\s*:\\s)"
                        + "|(?<!\\.)[a-zA-Z_$][\\w$]*(?=\\s*=\\s)"
                        + "|(?<=\\.)[a-zA-Z_$][\\w$]*)"
                        + "|(?<STRING>'(?:\\\\.|[^'\\\\])*'"
                        + "|\"(?:\\\\.|[^\"\\\\])*\""
                        + "|`(?:\\\\[\\s\\S]|[^`\\\\])*`)"
                        + "|(?<NUMBER>\\b0[xX][0-9a-fA-F]+\\b"
                        + "|\\b0[bB][01]+\\b"
                        + "|\\b0[oO][0-7]+\\b"
                        + "|\\b\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?\\b)"
                        + "|(?<OPERATOR>[{}\\[\\]();=<>+\\-*/!&|^~?:.,%@])", Pattern.MULTILINE);
        //endregion

        //region Constructor
        public JSSyntax() {
            super(JS_PATTERN);
        }
        //endregion
    }

    /**
     * Triple-quoted strings come before single-quoted ones so ''' is not read as an empty string.
     * Comments precede slashy /.../ strings so // still starts a comment, and numbers may carry a
     * G, D, F or L suffix.
     */
    public static class GroovySyntax extends PatternSyntax {

        //region Constants
        private final static Pattern GROOVY_PATTERN = Pattern.compile(
                "(?<COMMENT>//.*|/\\*[\\s\\S]*?\\*/)"
                        + "|(?<KEYWORD>\\b(?:as|assert|break|case|catch|class|const|continue|def|default|do|else|enum|extends|final|finally|for|if|implements|import|in|instanceof|interface|new|package|private|protected|public|return|static|switch|this|throw|throws|trait|try|var|while|abstract|native|synchronized|transient|volatile|true|false|null)\\b)"
                        + "|(?<PROPERTY>(?<!\\.)[a-zA-Z_$][\\w$]*(?=\\s*:"
                        + ")"
                        + "|(?<=\\.)[a-zA-Z_$][\\w$]*)"
                        + "|(?<STRING>'''[\\s\\S]*?'''"
                        + "|\"\"\"[\\s\\S]*?\"\"\""
                        + "|'(?:\\\\.|[^'\\\\])*'"
                        + "|\"(?:\\\\.|[^\"\\\\])*\""
                        + "|/(?:\\\\/|[^/\\\\])+/)"
                        + "|(?<NUMBER>\\b0[xX][0-9a-fA-F]+\\b"
                        + "|\\b0[bB][01]+\\b"
                        + "|\\b\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?[GgDdFfLl]?\\b)"
                        + "|(?<OPERATOR>[{}\\[\\]();=<>+\\-*/!&|^~?:.,%@])", Pattern.MULTILINE);
        //endregion

        //region Constructor
        public GroovySyntax() {
            super(GROOVY_PATTERN);
        }
        //endregion
    }
}
