/*
 * Provides a SQL editing control built on CodeArea. A nested tokenizer turns text into styled Text
 * nodes. Key mappings from preferences are routed to edit actions, and a right-click menu is
 * rebuilt on every request. While the shortcut key is held, pointing at a plain-styled token
 * underlines it and looks up a comment for a column, table or routine; clicking it fires a
 * DbObjectEvent instead. The bench field links the control to its workspace, and database lookups
 * go through requireDatabaseBench. Tooltip lookups run off the FX thread and post back through
 * Platform.runLater, guarded by the content version.
 */
package com.evdero.sqlife.control;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.utils.CacheUtil;
import com.evdero.common.utils.SqlUtils;
import com.evdero.common.utils.StringUtils;
import com.evdero.control.CodeArea;
import com.evdero.control.syntax.SyntaxHighlighter;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.ai.ChatTool;
import com.evdero.sqlife.ai.LlmPreferences;
import com.evdero.sqlife.base.AbstractBench;
import com.evdero.sqlife.base.ContextMenuItem;
import com.evdero.sqlife.base.FileBench;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.utils.Debounce;
import com.evdero.sqlife.utils.EditorText;
import com.evdero.sqlife.utils.Rust;
import com.evdero.sqlife.utils.SqlTools;
import com.evdero.sqlife.utils.Win32Helper;
import com.evdero.web.utils.StringGenerator;
import com.github.vertical_blank.sqlformatter.SqlFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.InputMethodEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.util.Duration;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;

import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignB;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignO;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;
import org.kordamp.ikonli.materialdesign2.MaterialDesignR;
import org.kordamp.ikonli.materialdesign2.MaterialDesignU;

import static com.evdero.common.ResourceBundleHolder.tr;
import static com.evdero.sqlife.MainWindow.SHORTCUT_PRESSED;
import static com.evdero.sqlife.event.DbObjectEvent.EDIT_DATA;
import static com.evdero.sqlife.event.DbObjectEvent.QUERY_DATA;
import static com.evdero.sqlife.event.DbObjectEvent.TABLE_PROPERTY;

@Slf4j
public class SqlArea extends CodeArea {

    private static final StringGenerator STRING_GENERATOR = new StringGenerator();
    /**
     * Injected from outside and may stay null. Every feature that needs a workspace checks it: the
     * run items, the table menu, hover tooltips and shortcut-click all return early or stay hidden
     * while it is null.
     */
    @Setter
    private FileBench<?> bench;

    /**
     * Narrows bench to an AbstractBench for the database features. Because instanceof is false for
     * null, a null bench throws IllegalStateException just like a file-only bench. Callers check
     * for null first, and handleTableFieldClick also catches the exception.
     */
    private AbstractBench<?> requireDatabaseBench() {
        if (bench instanceof AbstractBench<?> dbBench) {
            return dbBench;
        }
        throw new IllegalStateException("Database bench required");
    }

    /**
     * Only the KEY_PRESSED filter reads this flag, when Enter is pressed without the shortcut
     * modifier.
     */
    public void setAutoIndent(boolean b) {
        autoIndentProperty.set(b);
    }

    /**
     * Matches items by the ids that populateTableMenu gives its query and edit entries, so the
     * property entry and all fixed items are never touched. It is called with true when the menu
     * opens with the shortcut held, and with false from the menu's onHidden handler.
     */
    public void toggleNewIcon(boolean b) {
        if (b) {
            contextMenu.getItems().stream().filter(item -> "Menu.queryData".equals(item.getId()) || "Menu.editData".equals(item.getId())).forEach(
                    item -> item.setGraphic(Icons.of(MaterialDesignO.OPEN_IN_NEW)));
        } else {
            contextMenu.getItems().stream().filter(item -> "Menu.queryData".equals(item.getId()) || "Menu.editData".equals(item.getId())).forEach(
                    item -> item.setGraphic(null));
        }
    }

    /**
     * Its items are cleared and re-added on each context-menu request, so the list always reflects
     * the current selection and clipboard.
     */
    private final ContextMenu contextMenu;

    public static class SQLSyntax extends SyntaxHighlighter {

        /**
         * Used only when splitting the plain text after the last pattern match; each of these
         * characters becomes its own single-character node.
         */
        public static final String OPERATORS = ",;()[]{}|+-=\\";
        private boolean inBlockComment = false;

        /**
         * These four fields are stored by decompose so that createPlainText can bind new nodes to
         * the same properties. decompose must run before createPlainText is first used.
         */
        private IntegerProperty tabSizeProperty;
        private ChangeListener<TextBoundsType> callback;
        private ObjectProperty<Font> fontProperty;
        private ObjectProperty<Paint> selectionFillProperty;

        @Override
        public List<Text> decompose(String input, IntegerProperty tabSizeProperty, ChangeListener<TextBoundsType> boundsTypeProperty, ObjectProperty<Font> fontProperty,
                                    ObjectProperty<Paint> selectionFillProperty) {
            this.tabSizeProperty = tabSizeProperty;
            this.callback = boundsTypeProperty;
            this.fontProperty = fontProperty;
            this.selectionFillProperty = selectionFillProperty;

            // Tokenize, convert to Nodes
            List<Text> nodes = new ArrayList<>();

            // Blank input, including the empty string, still yields exactly one node with the
            // default class, whatever inBlockComment holds.
            if (input.isBlank()) {
                Text t = new Text(input);
                t.getStyleClass().addAll("default", "text");
                t.setTextOrigin(VPos.TOP);
                t.setManaged(false);
                t.tabSizeProperty().bind(tabSizeProperty);
                t.boundsTypeProperty().addListener(boundsTypeProperty);
                t.fontProperty().bind(fontProperty);
                t.selectionFillProperty().bind(selectionFillProperty);
                nodes.add(t);
                return nodes;
            }
            // SqlTools.PATTERNS must define the named groups that getStyleGroup asks for. The text
            // between matches is split by hand below, and each match becomes one styled node.
            Matcher matcher = SqlTools.PATTERNS.matcher(input);
            int end = 0;
            while (matcher.find()) {
                // Splits the gap before this match. Runs of spaces form one node, each listed
                // operator character forms its own node, and other characters are grouped. For
                // example, "a  b+c" yields "a", "  ", "b", "+", "c": the first space flushes "a",
                // the second extends the run, "b" flushes the spaces, and "+" flushes "b".
                if (matcher.start() > end) {
                    String plainText = input.substring(end, matcher.start());
                    StringBuilder sb = new StringBuilder();
                    boolean isSpace = false;
                    for (int i = 0; i < plainText.length(); i++) {
                        char c = plainText.charAt(i);
                        if (c == ' ') {
                            if (isSpace) {
                                sb.append(c);
                            } else {
                                createPlainText(nodes, sb.toString());
                                sb.setLength(0);
                                sb.append(c);
                                isSpace = true;
                            }
                        } else if ("()[]{}|+-=\\".indexOf(c) >= 0) {
                            if (!sb.isEmpty()) {
                                createPlainText(nodes, sb.toString());
                                sb.setLength(0);
                            }
                            isSpace = false;
                            createPlainText(nodes, String.valueOf(c));
                        } else {
                            if (isSpace) {
                                createPlainText(nodes, sb.toString());
                                sb.setLength(0);
                            }
                            sb.append(c);
                            isSpace = false;
                        }
                    }
                    // Flushes the last run. createPlainText ignores an empty builder, which also
                    // covers a gap that ended on an operator.
                    createPlainText(nodes, sb.toString());
                }
                // add the pattern
                String styleClass = getStyleGroup(matcher);
                if (styleClass != null) {
                    Text text = new Text(matcher.group());
                    text.getStyleClass().addAll("text", styleClass);
                    text.setTextOrigin(VPos.TOP);
                    text.setManaged(false);
                    text.tabSizeProperty().bind(tabSizeProperty);
                    text.boundsTypeProperty().addListener(boundsTypeProperty);
                    text.fontProperty().bind(fontProperty);
                    text.selectionFillProperty().bind(selectionFillProperty);
                    if (styleClass.equals("comment")) {
                        if (text.getText().startsWith("/*")) {
                            this.inBlockComment = true;
                        }
                        if (text.getText().endsWith("*/")) {
                            this.inBlockComment = false;
                        }
                    }
                    // Inside an open block comment, any matched token, such as a keyword or
                    // string, loses its own classes, including "text", and keeps only "comment".
                    if (this.inBlockComment) {
                        text.getStyleClass().clear();
                        text.getStyleClass().add("comment");
                    }
                    nodes.add(text);
                }
                // end always moves past the match, so the next gap starts right after it.
                end = matcher.end();
            }
            // add remaining plain text
            if (end < input.length()) {
                String plainText = input.substring(end);
                StringBuilder sb = new StringBuilder();
                boolean isSpace = false;
                for (int i = 0; i < plainText.length(); i++) {
                    char c = plainText.charAt(i);
                    if (c == ' ') {
                        if (isSpace) {
                            sb.append(c);
                        } else {
                            createPlainText(nodes, sb.toString());
                            sb.setLength(0);
                            sb.append(c);
                            isSpace = true;
                        }
                    } else if (OPERATORS.indexOf(c) >= 0) {
                        if (!sb.isEmpty()) {
                            createPlainText(nodes, sb.toString());
                            sb.setLength(0);
                        }
                        isSpace = false;
                        createPlainText(nodes, String.valueOf(c));
                    } else {
                        if (isSpace) {
                            createPlainText(nodes, sb.toString());
                            sb.setLength(0);
                        }
                        sb.append(c);
                        isSpace = false;
                    }
                }
                createPlainText(nodes, sb.toString());
            }
            return nodes;
        }

        /**
         * Skips empty strings so that the flushes in the splitting loops need no guard. The node
         * gets "comment" or "default" depending on the current block-comment state, after the
         * shared "text" class.
         */
        private void createPlainText(List<Text> children, String group) {
            if (group.isEmpty()) {
                return;
            }
            Text t = new Text(group);
            t.setTextOrigin(VPos.TOP);
            t.getStyleClass().add("text");
            t.setManaged(false);
            t.tabSizeProperty().bind(tabSizeProperty);
            t.boundsTypeProperty().addListener(callback);
            t.fontProperty().bind(fontProperty);
            t.selectionFillProperty().bind(selectionFillProperty);
            if (inBlockComment) {
                t.getStyleClass().add("comment");
            } else {
                t.getStyleClass().add("default");
            }
            children.add(t);
        }

        /**
         * Returns the first non-null group in this fixed order, lowercased; for example, a KEYWORD
         * capture gives "keyword". Matcher.group(name) throws IllegalArgumentException if the
         * pattern lacks one of these names. Null means none of the five groups captured.
         */
        private String getStyleGroup(Matcher matcher) {
            for (String styleClass : new String[]{"KEYWORD", "STRING", "NUMBER", "COMMENT", "OPERATOR"}) {
                if (matcher.group(styleClass) != null) {
                    return styleClass.toLowerCase();
                }
            }
            return null;
        }
    }

    /**
     * Each id is looked up as "prefs.key-mapping." plus the id when a key is pressed, so remapping
     * a shortcut needs no code change here.
     */
    private final String[] delegatedActions = {"Menu.undo", "Menu.redo", "Menu.clone", "Menu.cut", "Menu.copy", "Menu.paste", "Menu.indent", "Menu.unIndent",
            "Menu.upperCase", "Menu.lowerCase", "Menu.camelCase", "Menu.comment", "Menu.uncomment", "Menu.format", "Menu.moveLineUp", "Menu.moveLineDown",};

    private final BooleanProperty autoIndentProperty = new SimpleBooleanProperty(false);
    /**
     * Instance field initializers, including sceneListener and the menu items, run before this
     * body, so they are all ready when it registers them.
     */
    public SqlArea() {
        super("", DesktopApp.prefs != null && DesktopApp.prefs.get("license.email") != null);
        getStyleClass().add("sql-area");
        setSyntaxHighlighter(new SQLSyntax());
        setHighlightClass("default");
        // Boolean.parseBoolean yields false for a missing property or any text other than "true"
        // in any case, so auto-indent defaults to off.
        autoIndentProperty.set(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.auto-indent")));
        this.contextMenu = new ContextMenu();
        // Removes the open-in-new icons that toggleNewIcon(true) may have added, so the next plain
        // right-click shows the entries without them.
        this.contextMenu.setOnHidden(e -> toggleNewIcon(false));
        setContextMenu(contextMenu);

        commentTooltip.setAutoHide(true);
        commentTooltip.setAutoFix(false);


        // Tracks scene and window changes so that the comment popup hides when the editor is
        // detached or its window loses focus.
        sceneProperty().addListener(sceneListener);

        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            // On Windows, moves the input-method candidate window. getTextLocation(0) gives screen
            // coordinates, and subtracting the window and scene offsets makes them scene-relative.
            // For example, a location of (500,300) in a window at (100,50) with a scene offset of
            // (8,31) gives (392,219).
            addEventFilter(InputMethodEvent.INPUT_METHOD_TEXT_CHANGED, event -> {
                if (getInputMethodRequests() != null) {
                    Point2D point = getInputMethodRequests().getTextLocation(0);
                    int x1 = (int) point.getX();
                    int y1 = (int) point.getY();
                    if (getScene() != null && getScene().getWindow() != null) {
                        Window window = getScene().getWindow();
                        x1 -= (int) window.getX() + (int) getScene().getX();
                        y1 -= (int) window.getY() + (int) getScene().getY();
                    }
                    log.trace("x1:{} y1:{}", x1, y1);
                    Win32Helper.setCandidateWindow(x1, y1);
                }
            });
        }

        boolean isOSX = os.contains("mac");

        addEventFilter(KeyEvent.KEY_PRESSED, event -> {

            // Handles Enter itself and consumes the event, so the default handler does not add a
            // second newline.
            if (!event.isShortcutDown() && event.getCode() == KeyCode.ENTER && autoIndentProperty.get()) {
                int caretPosition = getCaretPosition();
                // A result of -1 means the caret is on the first line, so the text is read from 0.
                // previousLine holds only the text from the line start up to the caret, not the
                // whole line.
                int previousNewline = EditorText.previous(this, '\n', caretPosition);
                String previousLine = getText(previousNewline == -1 ? 0 : previousNewline + 1, caretPosition);
                StringBuilder indent = new StringBuilder();
                int lastNonWhitespaceIndex = previousLine.length() - 1;
                while (lastNonWhitespaceIndex >= 0 && Character.isWhitespace(previousLine.charAt(lastNonWhitespaceIndex))) {
                    lastNonWhitespaceIndex--;
                }
                // A line ending in ';' once trailing whitespace is skipped starts the next line at
                // column 0. Otherwise the next line copies the leading spaces and tabs. For
                // example, "    select a," gives "\n    ", while "    select 1;" gives just "\n".
                boolean shouldIndent = true;
                if (lastNonWhitespaceIndex >= 0 && previousLine.charAt(lastNonWhitespaceIndex) == ';') {
                    shouldIndent = false;
                }
                if (shouldIndent) {
                    for (char c : previousLine.toCharArray()) {
                        if (c == ' ' || c == '\t') {
                            indent.append(c);
                        } else {
                            break;
                        }
                    }
                }
                insertText(caretPosition, "\n" + (shouldIndent ? indent : ""));
                int extraSpace = shouldIndent ? indent.length() : 0;
                // The caret lands after the newline and the copied indent: with the caret at 20
                // and a 4-character indent, the new position is 25.
                int newPosition = caretPosition + 1 + extraSpace;
                selectRange(newPosition, newPosition);
                event.consume();
                return;
            }

            // Every mapped action is checked against this key press. On a match the action runs
            // and the event is consumed, but the loop goes on, so two actions mapped to the same
            // keys both run.
            for (String action : delegatedActions) {
                String shortcut = DesktopApp.prefs.getProperty("prefs.key-mapping." + action);
                if (shortcut != null && !shortcut.isBlank() && KeyCombination.keyCombination(shortcut).match(event)) {
                    // On macOS, a match with Meta down is swallowed without running the action,
                    // and the loop moves on to the next mapping.
                    if (isOSX && event.isMetaDown()) {
                        event.consume();
                        continue;
                    }

                    switch (action) {
                        case "Menu.undo":
                            undo();
                            break;
                        case "Menu.redo":
                            redo();
                            break;
                        case "Menu.clone":
                            cloneSelectionToNextLine();
                            break;
                        case "Menu.cut":
                            cutSelectionOrCurrentLine();
                            break;
                        case "Menu.copy":
                            copy();
                            break;
                        case "Menu.paste":
                            paste();
                            break;
                        case "Menu.indent":
                            indent(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.use-space")));
                            break;
                        case "Menu.unIndent":
                            unIndent();
                            break;
                        case "Menu.upperCase":
                            upperCase();
                            break;
                        case "Menu.lowerCase":
                            lowerCase();
                            break;
                        case "Menu.camelCase":
                            camelCase();
                            break;
                        case "Menu.comment":
                            toggleComment();
                            break;
                        case "Menu.format":
                            format();
                            break;
                        case "Menu.moveLineUp":
                            moveCurrentLineUp();
                            break;
                        case "Menu.moveLineDown":
                            moveCurrentLineDown();
                            break;
                    }

                    event.consume();
                }
            }

        });

        // Builds the menu fresh each time. The run entries appear first when there is a selection
        // and a bench, then the fixed edit entries and submenus, then any table entries that
        // populateTableMenu appends.
        setOnContextMenuRequested(evt -> {
            ObservableList<MenuItem> items = contextMenu.getItems();
            items.clear();
            IndexRange selection = getSelection();
            String selectedText = getSelectedText();

            if (selection.getLength() > 0 && bench != null) {
                items.add(runMI);
                items.add(runAppendMI);
                items.add(separatorMI);
            }
            items.add(undoMI);
            items.add(redoMI);
            items.add(separatorMI);
            items.add(cloneMI);
            items.add(cutMI);
            items.add(copyMI);
            // The submenus are cleared before their items are added back, so opening the menu
            // repeatedly does not duplicate their children.
            copyTo.getItems().clear();
            copyTo.getItems().addAll(toXml, toJavaCode);
            items.add(copyTo);
            items.add(pasteMI);
            pasteFrom.getItems().clear();
            pasteFrom.getItems().addAll(fromXml, fromJavaCode);
            items.add(pasteFrom);
            items.add(upperCaseMI);
            items.add(lowerCaseMI);
            items.add(camelCaseMI);
            if (selection.getLength() > 0 && bench != null) {
                items.add(formatMI);
            }

            String profile = System.getProperty("profile");
            String apiKey = LlmPreferences.getApiKey(Preferences.userRoot().node("com/evdero/sqlife"), DesktopApp.prefs.getProperty("prefs.llm.provider", "OpenAI"));
            // The AI fix entry appears only when the "profile" system property is DEV, text is
            // selected and an API key is stored for the chosen provider.
            if ("DEV".equals(profile) && selection.getLength() > 0 && !apiKey.isBlank()) {
                items.add(fixIt);
            }

            // Enable states are recomputed from the current undo history, selection, editability
            // and system clipboard each time the menu opens.
            undoMI.setDisable(!isUndoable());
            redoMI.setDisable(!isRedoable());
            cloneMI.setDisable(selection.getLength() == 0 || isDisabled() || ! isEditable());
            cutMI.setDisable(isDisabled() || ! isEditable());
            copyMI.setDisable(selection.getLength() == 0);
            pasteMI.setDisable(! Clipboard.getSystemClipboard().hasString() || isDisabled() || !  isEditable());
            upperCaseMI.setDisable(selection.getLength() == 0 || isDisabled() || ! isEditable());
            lowerCaseMI.setDisable(selection.getLength() == 0 || isDisabled() || ! isEditable());
            camelCaseMI.setDisable(selection.getLength() == 0 || isDisabled() || ! isEditable());

            // With no selection, the word around the caret is taken instead, bounded by spaces. A
            // negative next-space result means the word runs to the end of the text.
            if (selectedText.isBlank()) {
                int start = getCaretPosition();
                int wordStart = EditorText.previous(this, ' ', start);
                wordStart = wordStart + 1;
                int next = EditorText.next(this, ' ', start);
                next = next < 0 ? -1 : next - start;
                int wordEnd = next == -1 ? getLength(): start + next;
                selectedText = getText(wordStart, wordEnd);
            }
            // Cleans the candidate name: leading non-identifier characters are dropped, everything
            // from the first character that is not a letter, digit, '_' or '.' is cut, and
            // trailing dots are removed. For example, "(hr.emp)," becomes "hr.emp" and "emp."
            // becomes "emp".
            selectedText = selectedText.replaceAll("^[^a-zA-Z0-9_]+", "").replaceAll("[^a-zA-Z0-9_.].*$", "").replaceAll("\\.+$", "");
            if (!selectedText.isBlank()) {
                populateTableMenu(selectedText);
            }
            // The open-in-new icon is shown when the shortcut was held as the menu opened,
            // matching the flag that the query and edit events carry.
            if (SHORTCUT_PRESSED.get()) {
                toggleNewIcon(true);
            }
            contextMenu.show(this, evt.getScreenX(), evt.getScreenY());
        });

        // The gutter has its own menu with only the wrap toggle. The handler refreshes the label
        // from the current wrap state before showing it.
        gutterCtxMenu = new ContextMenu(miToggleWrap);
        gutterEventHandlerProperty().set(evt -> {
            // The cast assumes the gutter handler only receives context-menu events.
            ContextMenuEvent actionEvent = (ContextMenuEvent) evt;
            miToggleWrap.setText(isWrapText() ? tr("Menu.unwrap") : tr("Menu.wrap"));
            gutterCtxMenu.show((Node) actionEvent.getSource(), actionEvent.getScreenX(), actionEvent.getScreenY());
            actionEvent.consume();
        });


        // One half-second Debounce is shared by all mouse moves. Each move replaces its action
        // before calling it, so the tooltip lookup always uses the most recently hovered token.
        final Debounce debounce = new Debounce(Duration.seconds(0.5));

        addEventFilter(MouseEvent.MOUSE_MOVED, evt -> {
            // Clearing first means the underline and popup vanish on any move, including when the
            // shortcut key is released.
            clearUnderlines();
            commentTooltip.hide();

            if (bench == null) return;
            if (!evt.isShortcutDown()) {
                return;
            }
            // Scroll offsets convert viewport coordinates into content coordinates; a pointer at
            // y=40 with scrollTop 200 looks up content y=240.
            double screenX = evt.getX() + getScrollLeft();
            double screenY = evt.getY() + getScrollTop();
            Text textNode = getTextNodeAtPosition(screenX, screenY);
            if (textNode == null || textNode.getText().isBlank()) {
                return;
            }
            // Only "default" nodes are identifier candidates. This skips keywords, strings,
            // numbers, comments and anything inside an open block comment.
            if (!textNode.getStyleClass().contains("default")) {
                return;
            }
            addUnderlineAtPosition(screenX, screenY);
            debounce.setAction(() -> showCommentTooltip(textNode.getText(), screenX, screenY, evt.getScreenX(), evt.getScreenY()));
            debounce.call();
        });

        // A shortcut plus primary-button click on the same kind of token opens its table property
        // or definition view through handleTableFieldClick.
        addEventFilter(MouseEvent.MOUSE_CLICKED, evt -> {
            if (!evt.isShortcutDown()) {
                return;
            }
            if (evt.getButton() != MouseButton.PRIMARY) {
                return;
            }
            if (bench == null) return;
            double screenX = evt.getX() + getScrollLeft();
            double screenY = evt.getY() + getScrollTop();
            Text textNode = getTextNodeAtPosition(screenX, screenY);
            if (textNode == null || textNode.getText().isBlank()) {
                return;
            }
            if (!textNode.getStyleClass().contains("default")) {
                return;
            }
            handleTableFieldClick(textNode.getText());
        });
    }

    /**
     * Adds the property, query and edit entries when text names a table known to
     * SqlUtils.findTable. Keywords and names with more than two dot-separated parts are ignored.
     */
    private void populateTableMenu(String text) { //text may contain .
        if (bench == null) return;
        if (SqlTools.KEYWORDS.stream().anyMatch(keyword -> keyword.equalsIgnoreCase(text))) {
            return;
        }
        String[] parts = text.split("\\.");
        // Called after the null check, so this throws only when bench is not a database bench.
        AbstractBench<?> dbBench = requireDatabaseBench();
        if (parts.length > 2) {
            return;
        }
        String schemaName;
        String tableName;
        // An unqualified name uses the bench's current schema as is; a qualified name has both
        // parts regularized by the dialect.
        if (parts.length == 1) {
            schemaName = dbBench.getCurrentSchema();
            tableName = dbBench.getDialect().regularize(parts[0], false);
        } else {
            schemaName = dbBench.getDialect().regularize(parts[0], false);
            tableName = dbBench.getDialect().regularize(parts[1], false);
        }
        // The lookup receives a synthetic "SELECT * FROM schema.table" statement; a null result
        // adds no table entries.
        if (SqlUtils.findTable(tableName, "", "SELECT * FROM " + schemaName + "." + tableName) == null) {
            return;
        }
        // Quotes are stripped only after the lookup, so the DbObject holds the bare schema and
        // object names.
        schemaName = dbBench.getDialect().removeQuotes(schemaName);
        tableName = dbBench.getDialect().removeQuotes(tableName);
        DbObject dbObject = new DbObject();
        dbObject.setSchemaName(schemaName);
        dbObject.setObjectName(tableName);
        ObservableList<MenuItem> items = contextMenu.getItems();
        items.add(separatorMI);
        // Only the query and edit entries carry ids, which toggleNewIcon relies on. Their events
        // read SHORTCUT_PRESSED at click time, not when the menu was built.
        items.add(new ContextMenuItem(tr("Menu.property"), evt -> fireEvent(new DbObjectEvent(TABLE_PROPERTY, dbObject))));
        items.add(new ContextMenuItem("Menu.queryData", tr("Menu.queryData"), evt -> fireEvent(new DbObjectEvent(QUERY_DATA, SHORTCUT_PRESSED.get(), dbObject))));
        items.add(new ContextMenuItem("Menu.editData", tr("Menu.editData"), evt -> fireEvent(new DbObjectEvent(EDIT_DATA, SHORTCUT_PRESSED.get(), dbObject))));
    }


    /**
     * One popup is reused for every hover. showTooltipPopup replaces its content, and auto-hide
     * closes it on outside clicks.
     */
    private final Popup commentTooltip = new Popup();
    
    // Listen for window focus loss to hide tooltip when user switches to another app/document
    private final ChangeListener<Boolean> focusLossListener = (obs, wasFocused, isNowFocused) -> {
        if (!isNowFocused) {
            // Window lost focus, hide the tooltip
            commentTooltip.hide();
        }
    };
    
    // Use weak reference to prevent memory leaks
    private final WeakChangeListener<Boolean> weakFocusLossListener = new WeakChangeListener<>(focusLossListener);
    
    // Listen for scene/window attachment changes
    private final ChangeListener<Window> windowListener = (obs, oldWindow, newWindow) -> {
        // The old window is unsubscribed first, so an editor moved between windows reacts only to
        // the focus of its current one.
        if (oldWindow != null) {
            oldWindow.focusedProperty().removeListener(weakFocusLossListener);
        }
        if (newWindow != null) {
            newWindow.focusedProperty().addListener(weakFocusLossListener);
        } else {
            // No window means not attached to a visible scene
            commentTooltip.hide();
        }
    };
    
    /**
     * windowProperty listeners fire only on change, so a window already present in the new scene
     * is subscribed directly. Otherwise focus loss would go unnoticed until the window changed.
     */
    private final ChangeListener<Scene> sceneListener = (obs, oldScene, newScene) -> {
        if (oldScene != null) {
            oldScene.windowProperty().removeListener(windowListener);
            Window oldWindow = oldScene.getWindow();
            if (oldWindow != null) {
                oldWindow.focusedProperty().removeListener(weakFocusLossListener);
            }
        }
        if (newScene != null) {
            newScene.windowProperty().addListener(windowListener);
            Window newWindow = newScene.getWindow();
            if (newWindow != null) {
                newWindow.focusedProperty().addListener(weakFocusLossListener);
            }
        } else {
            // No scene means not attached to any visible window
            commentTooltip.hide();
        }
    };

    /**
     * Gathers on the FX thread the statement around the hovered character and the current content
     * version, then resolves the comment on a pool thread. The token is first matched as a column
     * of that statement, and failing that as a table, view or routine.
     */
    private void showCommentTooltip(String text, double x, double y, double sx, double sy) {
        int charIndex = getCharacterIndexAtPosition(x, y);
        if (charIndex < 0) return;
        IndexRange range = EditorText.statementRange(this, charIndex);
        String content = getText(range.getStart(), range.getEnd());
        // The version check inside runLater drops the popup if the text was edited while the
        // lookup ran.
        final long version = getContentVersion();
        // Resolved before going async so that the worker uses this bench even if the field
        // changes; it throws if the bench is not a database bench.
        AbstractBench<?> dbBench = requireDatabaseBench();
        CompletableFuture.runAsync(() -> {
            if (content.isEmpty()) {
                return;
            }
            if (SqlTools.KEYWORDS.stream().anyMatch(keyword -> keyword.equalsIgnoreCase(text))) {
                return;
            }
            // SqlWrapper parses the statement; getColumnTableMap links column expressions in it to
            // their source tables.
            SqlWrapper wrapper = new SqlWrapper(content, false);
            wrapper.setDbSessionId(dbBench.getDbSessionId());

            String[] parts = text.split("\\.");

            if (parts.length > 2) {
                return;
            }

            String schemaName;
            String tableName;
            String regularSchemaName;
            String regularTableName;
            String comment;
            String typeName = null;

            // For one part, the token is a bare column or table name, and a trailing comma is
            // stripped: "name," becomes "name". For two parts, schemaName actually holds the
            // qualifier that is compared with Column.getTableName, and tableName holds the column.
            // For example, "e.salary" matches the column salary qualified by e.
            if (parts.length == 1) {
                schemaName = null;
                tableName = parts[0].replaceAll(",$", "");

            } else {
                schemaName = parts[0];
                tableName = parts[1].replaceAll(";|,$", "");
            }

            // Objects.equals lets a bare token match only unqualified columns, since both sides
            // are null, while the column name is compared ignoring case.
            Stream<Table> tableStream = wrapper.getColumnTableMap().entrySet().stream()
                    .filter(e -> e.getKey().getExpression() instanceof Column c
                                 && ( Objects.equals(c.getTableName(), schemaName)
                                      && c.getColumnName().equalsIgnoreCase(tableName)
                                 ))
                    .map(Map.Entry::getValue);

            List<Table> vs = tableStream.toList();
            // For a column hit, the first linked table is used, and a missing schema falls back to
            // the current one. The cached table's columns are then searched for the regularized,
            // unquoted name by exact match. A missing table or column shows nothing.
            if (!vs.isEmpty()) {
                Table table = vs.getFirst();
                regularSchemaName = table.getSchemaName();

                if (regularSchemaName == null || regularSchemaName.isBlank()) {
                    regularSchemaName = dbBench.getCurrentSchema();
                } else {
                    regularSchemaName = dbBench.getDialect().regularize(regularSchemaName, true);
                }

                String regularObjectName = table.getName();
                DbTableOrView tableOrView = CacheUtil.getTableAndView(dbBench.getDbSessionId(), regularSchemaName, regularObjectName);
                if (tableOrView == null) {
                    return;
                }
                String fieldName = dbBench.getDialect().regularize(tableName, true);
                fieldName = dbBench.getDialect().removeQuotes(fieldName);
                String finalFieldName = fieldName;
                Optional<DbColumn> oColumn = tableOrView.getColumns().stream().filter(c -> c.getName().equals(finalFieldName)).findFirst();
                if (oColumn.isPresent()) {
                    DbColumn column = oColumn.get();
                    comment = column.getComment();
                    typeName = column.getTypeName();
                } else {
                    return;
                }
            } else {
                // When no column matched, the token is tried as a table or view, with the current
                // schema when unqualified.
                if (schemaName == null) {
                    regularSchemaName = dbBench.getCurrentSchema();
                } else {
                    regularSchemaName = dbBench.getDialect().removeQuotes(schemaName);
                }
                regularTableName = dbBench.getDialect().removeQuotes(tableName);
                DbTableOrView tableOrView = CacheUtil.getTableAndView(dbBench.getDbSessionId(), regularSchemaName, regularTableName);
                if (tableOrView == null) {
                    comment = null;
                    // When no table or view matches, routines cached under the bench's database
                    // type and the upper-cased, trimmed name are searched. The first routine with
                    // an equal raw name and a non-blank comment wins and is labelled "Function".
                    for (DbPackage.DbRoutine routine : CacheUtil.getRoutines(dbBench.getDbType(), tableName.toUpperCase(Locale.ROOT).trim())) {
                        if (routine.getRawName().equalsIgnoreCase(tableName)) {
                            String routineComment = routine.getComment();
                            if (routineComment != null && !routineComment.isBlank()) {
                                comment = routineComment;
                                typeName = "Function";
                                break;
                            }
                        }
                    }
                    if (comment == null || comment.isBlank()) {
                        return;
                    }
                } else {
                    // A table or view comment leaves typeName null, so the popup shows no header
                    // line.
                    comment = tableOrView.getComment();
                }
            }

            String finalComment = comment;
            String finalTypeName = typeName;
            // Blank comments never reach the FX thread, so nothing is shown for them.
            if (finalComment != null && !finalComment.isBlank()) {
                // Show tooltip on FX thread
                Platform.runLater(() -> {
                    if (getContentVersion() == version) {
                        showTooltipPopup(finalComment, finalTypeName, sx, sy);
                    }
                });
            }
        });
    }

    /**
     * Fires TABLE_PROPERTY for a DbTable and DEFINITION for any other cached table or view. Every
     * exception, including IllegalStateException from requireDatabaseBench, is logged rather than
     * passed to the click handler.
     */
    private void handleTableFieldClick(String text) {
        try {
            if (text == null || text.isBlank()) {
                return;
            }

            // Filter out SQL keywords
            if (SqlTools.KEYWORDS.stream().anyMatch(keyword -> keyword.equalsIgnoreCase(text))) {
                return;
            }

            String[] parts = text.split("\\.");
            AbstractBench<?> dbBench = requireDatabaseBench();

            if (parts.length > 2) {
                return;
            }

            String schemaName;
            String tableName;

            if (parts.length == 1) {
                // Only table name provided, use current schema
                schemaName = dbBench.getCurrentSchema();
                // Non-identifier characters are trimmed from both ends: "(emp)," becomes "emp".
                // Unlike the qualified branch, the current schema is used without regularizing.
                String cleanTableName = parts[0].replaceAll("^[^a-zA-Z0-9_]+", "").replaceAll("[^a-zA-Z0-9_]+$", "");
                tableName = dbBench.getDialect().regularize(cleanTableName, false);
            } else {
                // Schema and table name provided
                String cleanSchemaName = parts[0].replaceAll("^[^a-zA-Z0-9_]+", "").replaceAll("[^a-zA-Z0-9_]+$", "");
                schemaName = dbBench.getDialect().regularize(cleanSchemaName, false);
                String cleanTableName = parts[1].replaceAll("^[^a-zA-Z0-9_]+", "").replaceAll("[^a-zA-Z0-9_]+$", "");
                tableName = dbBench.getDialect().regularize(cleanTableName, false);
            }

            DbTableOrView tableOrView = CacheUtil.getTableAndView(dbBench.getDbSessionId(), schemaName, tableName);
            if (tableOrView != null) {
                if (tableOrView instanceof DbTable) {
                    fireEvent(new DbObjectEvent(TABLE_PROPERTY, tableOrView));
                } else {
                    fireEvent(new DbObjectEvent(DbObjectEvent.DEFINITION, tableOrView));
                }
            }
        } catch (Exception e) {
            log.error("Error handling table/field click", e);
        }
    }

    /**
     * Builds the popup content from an optional bold type line and a comment label wrapped at 400
     * pixels. The scene's stylesheets are copied because the popup content lives in a separate
     * scene.
     */
    private void showTooltipPopup(String comment, String typeName, double sx, double sy) {
        VBox content = new VBox(5);
        content.getStylesheets().addAll(getScene().getStylesheets());
        content.getStyleClass().add("comment-tooltip");


        if (typeName != null && !typeName.isBlank()) {
            Label labelName = new Label(typeName);
            labelName.setStyle("-fx-font-weight: bold; -fx-text-fill: #0066cc;");
            content.getChildren().add(labelName);
        }


        if (comment != null && !comment.isBlank()) {
            Label label = new Label(comment);
            label.setWrapText(true);
            label.setMaxWidth(400);
            label.setStyle("-fx-text-fill: #333;");
            content.getChildren().add(label);
        }

        commentTooltip.getContent().clear();
        commentTooltip.getContent().add(content);

        if (getScene() != null && getScene().getWindow() != null) {
            Window window = getScene().getWindow();
            // Showing nothing while the window is visible but unfocused keeps the popup from
            // appearing over another application.
            if (!window.isFocused() && window.isShowing()) {
                return;
            }
            // The popup is placed 10 pixels right of and below the pointer's screen position.
            commentTooltip.show(window, sx + 10, sy + 10);
        }
    }

    private final ContextMenu gutterCtxMenu;

    /**
     * bench.execute is called with false for a plain run and true for an appending run. These
     * entries are only added while bench is non-null.
     */
    private final MenuItem runMI = new ContextMenuItem(ResourceBundleHolder.tr("Menu.run"), Icons.of(MaterialDesignP.PLAY), "btn-run", evt -> bench.execute(false, null));
    private final MenuItem runAppendMI = new ContextMenuItem(ResourceBundleHolder.tr("BtnAppendRun"), Icons.of(MaterialDesignP.PLAY), evt -> bench.execute(true, null));
    private final MenuItem upperCaseMI = new ContextMenuItem(ResourceBundleHolder.tr("Menu.upperCase"), evt -> upperCase());
    private final MenuItem lowerCaseMI = new ContextMenuItem(ResourceBundleHolder.tr("Menu.lowerCase"), evt -> lowerCase());
    private final MenuItem camelCaseMI = new ContextMenuItem(ResourceBundleHolder.tr("Menu.camelCase"), evt -> camelCase());
    private final MenuItem formatMI = new ContextMenuItem(ResourceBundleHolder.tr("Menu.format"), Icons.of(MaterialDesignA.AUTO_FIX), evt -> format());
    private final MenuItem undoMI = new ContextMenuItem(ResourceBundleHolder.tr("Menu.undo"), Icons.of(MaterialDesignU.UNDO), evt -> undo());
    private final MenuItem redoMI = new ContextMenuItem(ResourceBundleHolder.tr("Menu.redo"), Icons.of(MaterialDesignR.REDO), evt -> redo());
    private final MenuItem cutMI = new ContextMenuItem(ResourceBundleHolder.tr("Menu.cut"), Icons.of(MaterialDesignC.CONTENT_CUT), evt -> cutSelectionOrCurrentLine());
    private final MenuItem cloneMI = new ContextMenuItem(ResourceBundleHolder.tr("Menu.clone"), Icons.of(MaterialDesignC.CONTENT_DUPLICATE), evt -> cloneSelectionToNextLine());
    private final MenuItem copyMI = new ContextMenuItem(ResourceBundleHolder.tr("Menu.copy"), Icons.of(MaterialDesignC.CONTENT_COPY), evt -> copy());
    private final MenuItem pasteMI = new ContextMenuItem(ResourceBundleHolder.tr("Menu.paste"), Icons.of(MaterialDesignC.CONTENT_PASTE), evt -> paste());
    private final Menu copyTo = new Menu(ResourceBundleHolder.tr("Menu.copyTo"));
    private final MenuItem toXml = new ContextMenuItem(ResourceBundleHolder.tr("Menu.copyTo.XML"), evt -> copyToXml());
    private final MenuItem toJavaCode = new ContextMenuItem(ResourceBundleHolder.tr("Menu.copyTo.JavaCode"), evt -> copyToJavaCode());
    private final Menu pasteFrom = new Menu(ResourceBundleHolder.tr("Menu.pasteFrom"));
    private final MenuItem fromXml = new ContextMenuItem(ResourceBundleHolder.tr("Menu.pasteFrom.XML"), evt -> pasteFromXml());
    private final MenuItem fromJavaCode = new ContextMenuItem(ResourceBundleHolder.tr("Menu.pasteFrom.JavaCode"), evt -> pasteFromJavaCode());
    private final MenuItem fixIt = new ContextMenuItem(ResourceBundleHolder.tr("Menu.fixIt"), Icons.of(MaterialDesignB.BUG_CHECK), evt -> fixItByAI());
    private final MenuItem separatorMI = new SeparatorMenuItem();
    /**
     * The label is computed once at construction; the gutter handler resets it from the current
     * wrap state before each show.
     */
    private final MenuItem miToggleWrap = new ContextMenuItem(isWrapText() ? ResourceBundleHolder.tr("Menu.unwrap"): ResourceBundleHolder.tr("Menu.wrap"), evt -> setWrapText(!isWrapText()) );


    /**
     * Rebuilds the selection as Rust._self.splitWords yields it: each word gets its first
     * character upper-cased and the rest lower-cased, and the words are joined with no separator.
     * For example, the words "user" and "ACCOUNT" give "UserAccount". Selections over 500
     * characters are converted on a pool thread while the bench shows busy.
     */
    @Override
    public void camelCase() {
        IndexRange selection = getSelection();
        if (selection.getLength() == 0) {
            return;
        }
        String text = getSelectedText();
        if (text.length() > 500) {
            // The start and end are captured because the selection may move before the async
            // result arrives.
            int start = selection.getStart();
            int end = selection.getEnd();
            if (bench != null) {
                bench.busyProperty.set(true);
            }
            CompletableFuture.supplyAsync(() -> Stream.of(Rust._self.splitWords(text))
                                                      .map(word -> word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase())
                                                      .collect(Collectors.joining("")))
                             .thenAccept(result -> {
                                 Platform.runLater(() -> {
                                     try {
                                         // Replaces only if the captured range still fits the
                                         // current text; otherwise the result is discarded.
                                         if (start >= 0 && end >= 0 && start <= end && start <= getLength() && end <= getLength()) {
                                             selectRange(start, end);
                                             replaceSelection(result);
                                             selectRange(start, start + result.length());
                                         }
                                     } finally {
                                         if (bench != null) {
                                             bench.busyProperty.set(false);
                                         }
                                     }
                                 });
                             })
                             .exceptionally(ex -> {
                                 log.error("Error converting to camelCase", ex);
                                 Platform.runLater(() -> {
                                     if (bench != null) {
                                         bench.busyProperty.set(false);
                                     }
                                 });
                                 return null;
                             });
        } else {
            String[] words = Rust._self.splitWords(text);
            StringBuilder sb = new StringBuilder();
            for (String word : words) {
                String substring = word.substring(0, 1).toUpperCase();
                sb.append(substring);
                sb.append(word.substring(1).toLowerCase());
            }
            replaceSelection(sb.toString());
            // Reselects the result: a selection starting at 10 that becomes an 11-character result
            // selects 10 to 21.
            selectRange(selection.getStart(), selection.getStart() + sb.length());
        }
    }

    @Override
    public void format() {
        IndexRange selectRange = getSelection();
        // Formats only the selection when one exists; otherwise the whole text is replaced by its
        // formatted form.
        if (selectRange.getLength() > 0) {
            String formatted = SqlFormatter.format(getSelectedText());
            replaceText(selectRange.getStart(), selectRange.getEnd(), formatted);
        } else {
            String content = getText();
            String formatted = SqlFormatter.format(content);
            replaceText(0, content.length(), formatted);
        }
    }

    @Override
    public void toggleComment() {
        IndexRange range = getSelection();
        String text = getSelectedText();
        if (range.getLength() > 0) {
            if (text.startsWith("/*") && text.endsWith("*/")) {
                String newText = text.substring(2, text.length() - 2);
                replaceSelection(newText);
                selectRange(range.getStart(), range.getStart() + newText.length());
            } else {
                replaceSelection("/*" + text + "*/");
                selectRange(range.getStart(), range.getEnd() + 4); // Include opening `/* .. */`
            }
        } else {
            // With no selection, only the text from the line start to the caret is examined. Its
            // first "--" is removed, or "--" is inserted at the line start with the caret moved
            // right by two. For example, "  --select" becomes "  select".
            int caretPosition = getCaretPosition();
            int startOfLine = getParagraphStart(getParagraphIndex(caretPosition));
            String line = getText(startOfLine, caretPosition);
            if (line.trim().startsWith("--")) {
                replaceText(caretPosition - line.length(), caretPosition, line.replaceFirst("--", ""));
            } else {
                insertText(caretPosition - line.length(), "--");
                selectRange(caretPosition + 2, caretPosition + 2);
            }
        }
    }

    /**
     * Converts the selection with StringUtils and puts the result on the system clipboard. A blank
     * selection leaves the clipboard unchanged.
     */
    public void copyToXml() {
        String text = getSelectedText();
        if (text.isBlank()) {
            return;
        }
        text = StringUtils.rawStringToXml(text);
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
    }
    
    public void copyToJavaCode() {
        String text = getSelectedText();
        if (text.isBlank()) {
            return;
        }
        text = StringUtils.rawStringToJava(text);
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
    }
    
    /**
     * Replaces the selection with the clipboard text decoded by StringUtils; a null decode result
     * leaves the editor unchanged.
     */
    public void pasteFromXml() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        String contents;
        if (clipboard.hasString() || clipboard.getString() != null) {
            contents = clipboard.getString();
            contents = StringUtils.xmlToRawString(contents);
            if (contents != null) {
                replaceSelection(contents);
            }
        }
    }
    
    public void pasteFromJavaCode() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        String contents;
        if (clipboard.hasString() || clipboard.getString() != null) {
            contents = clipboard.getString();
            contents = StringUtils.javaToRawString(contents);
            if (contents != null) {
                replaceSelection(contents);
            }
        }
    }

    /**
     * Passes the session id, the bench's error log and this editor to ChatTool.fixIt; it throws if
     * the bench is not a database bench.
     */
    public void fixItByAI() {
        AbstractBench<?> dbBench = requireDatabaseBench();
        dbBench.getErrorLog();
        ChatTool.fixIt(dbBench.getDbSessionId(), dbBench.getErrorLog(), this);
    }

}
