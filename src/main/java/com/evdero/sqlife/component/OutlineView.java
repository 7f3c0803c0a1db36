/*
 * Shows a tree of parsed SQL blocks for one attached SqlArea and lets the user jump to a block
 * from it. Each text change on the target restarts a 300 ms debounce. When it fires, the view
 * takes a cursor snapshot, parses it on a single daemon thread and hands the result back to the FX
 * thread. That result is dropped if the target or its content version changed in the meantime.
 * Comment blocks are scanned for "#" headings, and the blocks after a heading nest beneath it by
 * level. Selecting an item moves the editor caret and forwards the range to an optional callback.
 */
package com.evdero.sqlife.component;

import com.evdero.antlr4.TopLevelLimitException;
import com.evdero.antlr4.dto.Block;
import com.evdero.antlr4.dto.BlockKind;
import com.evdero.antlr4.dto.CommentBlock;
import com.evdero.antlr4.dto.NamedBlock;
import com.evdero.antlr4.dto.Parameter;
import com.evdero.antlr4.dto.Range;
import com.evdero.antlr4.dto.RoutineBlock;
import com.evdero.antlr4.dto.Sentence;
import com.evdero.common.ResourceBundleHolder;
import com.evdero.control.TextCursor;
import com.evdero.sqlife.control.SqlArea;
import com.evdero.sqlife.utils.Debounce;
import com.evdero.web.base.JdbcAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Sub-component for SQL outline/structure and block tree; parses a cursor snapshot of the target area.
 */
@Slf4j
@Data
public class OutlineView extends AnchorPane {
    /**
     * Parser used by every refresh; refreshOutline copies it into a local before the task is
     * submitted.
     */
    private JdbcAdapter dialect;
    @FXML private TreeView<Block> tvBlockTree;

    /**
     * Held weakly so the outline does not keep a discarded editor alive; getTarget() returns null
     * once it has been collected.
     */
    private WeakReference<SqlArea> targetRef;
    @Setter
    private Consumer<Range> onRangeSelected;
    /**
     * Created in initialize(), which runs during FXML loading; if loading fails it stays null.
     */
    private Debounce debounce;
    private final ExecutorService parseExecutor;

    /**
     * Held strongly in a field because only the weak wrapper below is registered on the target.
     * The wrapper works only while this view is reachable, and the target's text property never
     * keeps the view alive.
     */
    private final InvalidationListener handleChangeListener = observable -> debounce.call();
    private final WeakInvalidationListener weakHandleChangeListener = new WeakInvalidationListener(handleChangeListener);

    /**
     * Excluded from the generated setter; setStageRef wraps the stage weakly instead.
     */
    @Setter(AccessLevel.NONE)
    private WeakReference<Stage> stageRef;

    private SqlArea getTarget() {
        return targetRef != null ? targetRef.get() : null;
    }

    /**
     * Creates the outline view and loads FXML.
     *
     * The internal single-thread executor (parseExecutor) is released by shutdown().
     */
    public OutlineView(JdbcAdapter dialect) {
        this.dialect = dialect;
        // One worker thread runs parses one at a time in submission order. It is a daemon, so an
        // unclosed view does not block JVM exit.
        parseExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "OutlineView-Parser");
            t.setDaemon(true);
            return t;
        });
        // Uses this object as both FXML root and controller, so tvBlockTree is injected and
        // initialize() runs here. A load failure is only logged, leaving those fields unset.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("outline-view.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            log.error("Load FXML failed", exception);
        }
    }

    @FXML
    private void initialize() {
        tvBlockTree.setCellFactory(param -> new BlockTreeCell());
        tvBlockTree.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && newValue.getValue() != null) {
                Block block = newValue.getValue();
                if (block.range != null) {
                    SqlArea target = getTarget();
                    if (target != null) {
                        // Clamps a possibly stale start index into [0, length]; for example, index
                        // 500 on 420 characters of text puts the caret at 420.
                        int safeIndex = Math.max(0, Math.min(block.range.startIndex, target.getLength()));
                        target.positionCaret(safeIndex);
                        // Subtracts one from the range's start line for scrollToLine, never going
                        // below 0.
                        target.scrollToLine(Math.max(0, block.range.startLine - 1));
                    }
                    if (onRangeSelected != null) {
                        onRangeSelected.accept(block.range);
                    }
                }
            }
        });
        // Enter closes the hosting stage if it is still referenced, then gives focus back to the
        // editor.
        tvBlockTree.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (stageRef != null && stageRef.get() != null) {
                    Objects.requireNonNull(stageRef.get()).close();
                }
                SqlArea target = getTarget();
                if (target != null) {
                    target.requestFocus();
                }
            }
        });
        // Any burst of calls within 300 ms of each other leads to one refreshOutline run.
        debounce = new Debounce(Duration.millis(300), this::refreshOutline);
    }

    public void setTarget(SqlArea newTarget) {
        SqlArea oldTarget = getTarget();
        // Re-attaching the same area is a no-op, so the listener is never added twice.
        if (oldTarget == newTarget) return;
        if (oldTarget != null) oldTarget.textProperty().removeListener(weakHandleChangeListener);
        if (oldTarget == newTarget) return;
        this.targetRef = newTarget != null ? new WeakReference<>(newTarget) : null;
        if (newTarget == null) {
            // Clearing is posted to the FX thread rather than done inline.
            Platform.runLater(() -> tvBlockTree.setRoot(null));
            return;
        }
        // Triggers an initial refresh so text already in the new area is outlined before any edit
        // happens.
        debounce.call();
        newTarget.textProperty().addListener(weakHandleChangeListener);
    }

    private void refreshOutline() {
        SqlArea target = getTarget();
        if (target == null) return;
        // The cursor is opened on the calling thread but read and closed by the worker through
        // try-with-resources.
        TextCursor cursor = target.openCursor();
        JdbcAdapter adapter = this.dialect;
        parseExecutor.submit(() -> {
            try (cursor) {
                String snapshot = cursor.asCharSequence().toString();
                // Blank text skips the parser and yields an empty list, which updateTreeView turns
                // into an empty tree. The parser is also given 300 as a limit, and exceeding it
                // raises TopLevelLimitException below.
                List<Block> blocks = snapshot.isBlank() ? List.of() : adapter.parseBlocks(snapshot, 300);
                Platform.runLater(() -> {
                    // Drops the result if the view now follows another area or the text changed
                    // after the snapshot's version was taken.
                    if (getTarget() != target || target.getContentVersion() != cursor.version()) {
                        return;
                    }
                    updateTreeView(blocks);
                });
            } catch (TopLevelLimitException exception) {
                Platform.runLater(() -> {
                    if (getTarget() != target || target.getContentVersion() != cursor.version()) {
                        return;
                    }
                    // Shows a single placeholder item; its "outlineMessage" entry makes
                    // formatBlockLabel display the translated text as it stands.
                    Block placeholder = new Block(BlockKind.OTHER, null, null, List.of(), Map.of("outlineMessage", ResourceBundleHolder.tr("Outline.tooManyItems")));
                    TreeItem<Block> root = new TreeItem<>();
                    root.getChildren().add(new TreeItem<>(placeholder));
                    root.setExpanded(true);
                    tvBlockTree.setShowRoot(false);
                    tvBlockTree.setRoot(root);
                });
            } catch (ConcurrentModificationException ignored) {
                // Content changed during snapshot; skip this cycle.
            } catch (Exception exception) {
                // Any other failure is logged and, if the snapshot is still current, the tree is
                // emptied.
                log.error("Failed to parse SQL blocks", exception);
                Platform.runLater(() -> {
                    if (getTarget() != target || target.getContentVersion() != cursor.version()) {
                        return;
                    }
                    tvBlockTree.setRoot(null);
                });
            }
        });
    }

    /**
     * Builds the tree from a flat list, keeping a stack of open headings with the innermost on
     * top. Each non-comment block is attached under that innermost heading, or at the root when no
     * heading is open.
     */
    private void updateTreeView(List<Block> blocks) {
        if (blocks == null || blocks.isEmpty()) {
            tvBlockTree.setRoot(null);
            return;
        }
        TreeItem<Block> root = new TreeItem<>();
        keepExpanded(root);
        Deque<HeadingItem> headingStack = new ArrayDeque<>();
        for (Block block : blocks) {
            if (block instanceof CommentBlock commentBlock) {
                List<Block> headings = extractHeadings(commentBlock);
                // Comment blocks without headings add nothing to the tree.
                if (headings.isEmpty()) continue;
                for (Block heading : headings) {
                    int level = outlineLevel(heading);
                    // Closes headings of the same or deeper level. For example, with stack [##
                    // Load, # Setup] a new "## Clean" pops "## Load" and becomes a child of "#
                    // Setup".
                    while (!headingStack.isEmpty() && headingStack.peek().level >= level) {
                        headingStack.pop();
                    }
                    TreeItem<Block> item = createTreeItem(heading);
                    if (headingStack.isEmpty()) {
                        root.getChildren().add(item);
                    } else {
                        headingStack.peek().item.getChildren().add(item);
                    }
                    headingStack.push(new HeadingItem(level, item));
                }
            } else {
                TreeItem<Block> item = createTreeItem(block);
                if (headingStack.isEmpty()) {
                    root.getChildren().add(item);
                } else {
                    headingStack.peek().item.getChildren().add(item);
                }
            }
        }
        tvBlockTree.setRoot(root);
        tvBlockTree.setShowRoot(false);
    }

    /**
     * Recursively mirrors the block's own children, so nested blocks from the parser keep their
     * structure under any heading.
     */
    private TreeItem<Block> createTreeItem(Block block) {
        TreeItem<Block> item = new TreeItem<>(block);
        keepExpanded(item);
        if (block.children != null && !block.children.isEmpty()) {
            for (Block child : block.children) {
                item.getChildren().add(createTreeItem(child));
            }
        }
        if (block.kind == BlockKind.PACKAGE_SPEC || block.kind == BlockKind.PACKAGE_BODY) {
            item.setExpanded(true);
        }
        return item;
    }

    /**
     * The listener turns every collapse straight back into an expand, so items stay open.
     */
    private static void keepExpanded(TreeItem<Block> item) {
        item.setExpanded(true);
        item.expandedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) item.setExpanded(true);
        });
    }

    /**
     * Turns each heading line inside a comment into its own COMMENT block. Each such block carries
     * a one-line range and stores "outlineLevel" and "title" in ext.
     */
    private List<Block> extractHeadings(CommentBlock commentBlock) {
        if (commentBlock.bodyText == null || commentBlock.range == null) {
            return List.of();
        }
        List<Block> headings = new ArrayList<>();
        String bodyText = commentBlock.bodyText;
        // The -1 limit keeps trailing empty lines, so index i stays aligned with
        // commentBlock.range.startLine + i.
        String[] lines = bodyText.split("\\r?\\n", -1);
        int offset = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            if (trimmed.startsWith("/*")) {
                trimmed = trimmed.substring(2).trim();
            }
            if (trimmed.endsWith("*/")) {
                trimmed = trimmed.substring(0, trimmed.length() - 2).trim();
            }
            if (trimmed.startsWith("--")) {
                trimmed = trimmed.substring(2).trim();
            } else if (trimmed.startsWith("*")) {
                trimmed = trimmed.substring(1).trim();
            }
            // Accepts one to six '#' characters followed by whitespace and text. For example, "--
            // ## Setup" gives level 2 and title "Setup", while seven '#' characters do not match.
            if (trimmed.matches("#{1,6}\\s+.+")) {
                int level = 0;
                while (level < trimmed.length() && trimmed.charAt(level) == '#') level++;
                String title = trimmed.substring(level).trim();
                // offset counts each earlier line's length plus one separator character.
                int startIndex = commentBlock.range.startIndex + offset;
                // The end index points at the line's last character; on an empty line it equals
                // the start index.
                int endIndex = startIndex + Math.max(0, line.length() - 1);
                Range range = new Range(commentBlock.range.startLine + i, 0, commentBlock.range.startLine + i, line.length(), startIndex, endIndex);
                headings.add(new Block(BlockKind.COMMENT, range, line, List.of(), Map.of("outlineLevel", level, "title", title)));
            }
            // Advanced for every line, including non-heading ones, so later headings get correct
            // start indexes.
            offset += line.length() + 1;
        }
        return headings;
    }

    private static int outlineLevel(Block block) {
        // Headings made by extractHeadings always carry an Integer; any other block defaults to
        // level 1.
        Object value = block.ext.get("outlineLevel");
        return value instanceof Integer ? (Integer) value : 1;
    }

    /**
     * Shuts down the internal parseExecutor and stops the pending debounce.
     */
    public void shutdown() {
        if (parseExecutor != null && !parseExecutor.isShutdown()) {
            parseExecutor.shutdown();
        }
        if (debounce != null) {
            debounce.stop();
        }
    }

    public void clear() {
        tvBlockTree.setRoot(null);
    }

    public void requestTreeFocus() {
        if (tvBlockTree != null) tvBlockTree.requestFocus();
    }

    /**
     * Weak so the outline does not keep a closed window reachable; Enter checks that it is still
     * alive.
     */
    public void setStageRef(Stage stage) {
        stageRef = new WeakReference<>(stage);
    }

    /**
     * Pairs a heading's level with its tree item so deeper blocks can be attached under the right
     * parent.
     */
    private static class HeadingItem {
        private final int level;
        private final TreeItem<Block> item;

        private HeadingItem(int level, TreeItem<Block> item) {
            this.level = level;
            this.item = item;
        }
    }

    /**
     * Labels cells only as text; the graphic is always cleared, including for reused cells.
     */
    private static class BlockTreeCell extends TreeCell<Block> {
        @Override
        protected void updateItem(Block item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
            } else {
                String displayText = formatBlockLabel(item);
                setText(displayText);
                setGraphic(null);
            }
        }

        private String formatBlockLabel(Block block) {
            // A placeholder message takes precedence over every other label rule.
            Object message = block.ext.get("outlineMessage");
            if (message instanceof String) {
                return (String) message;
            }
            StringBuilder text = new StringBuilder();

            if (block.kind == BlockKind.COMMENT) {
                Object title = block.ext.get("title");
                // Heading blocks show only their title; other comment blocks fall back to their
                // trimmed body text.
                return title instanceof String ? (String) title : block.bodyText.trim();
            }

            switch (block.kind) {
                case PACKAGE:
                    text.append("[PKG] ");
                    break;
                case PACKAGE_SPEC:
                    text.append("[PKG SPEC] ");
                    break;
                case PACKAGE_BODY:
                    text.append("[PKG BODY] ");
                    break;
                case PROCEDURE:
                    text.append("[PROC] ");
                    break;
                case FUNCTION:
                    text.append("[FUNC] ");
                    break;
                case TRIGGER:
                    text.append("[TRIG] ");
                    break;
                case VIEW:
                    text.append("[VIEW] ");
                    break;
                case ANONYMOUS_BLOCK:
                    text.append("[BLOCK] ");
                    break;
                case SENTENCE:
                    text.append("[SQL] ");
                    break;
                default:
                    text.append("[OTHER] ");
                    break;
            }

            // Named blocks add their name, and routines add a signature. For example, a function
            // get_x with parameter id of type NUMBER, return type VARCHAR2, declared and
            // implemented, shows "[FUNC] get_x(id:NUMBER) → VARCHAR2 [spec+body]".
            if (block instanceof NamedBlock named) {
                if (named.name != null) {
                    text.append(named.name);
                }

                if (block instanceof RoutineBlock routine) {
                    if (routine.params != null && !routine.params.isEmpty()) {
                        text.append("(");
                        for (int i = 0; i < routine.params.size(); i++) {
                            if (i > 0) text.append(", ");
                            Parameter param = routine.params.get(i);
                            if (param.name != null) {
                                text.append(param.name);
                            }
                            if (param.rawType != null) {
                                text.append(":").append(param.rawType);
                            }
                        }
                        text.append(")");
                    } else {
                        // A routine with no parameters still shows "()".
                        text.append("()");
                    }

                    if (routine.returnType != null && !routine.returnType.isEmpty()) {
                        text.append(" → ").append(routine.returnType);
                    }

                    // The suffix reflects whether the routine appears in a specification, a body,
                    // or both; with neither flag set, nothing is added.
                    if (routine.specDeclared && routine.bodyImplemented) {
                        text.append(" [spec+body]");
                    } else if (routine.specDeclared) {
                        text.append(" [spec only]");
                    } else if (routine.bodyImplemented) {
                        text.append(" [body only]");
                    }
                } else if (block instanceof Sentence sentence) {
                    // Sentences append their statement type and, if present, the target after an
                    // arrow.
                    if (sentence.stmtType != null) {
                        text.append(" ").append(sentence.stmtType);
                    }
                    if (sentence.target != null && !sentence.target.isEmpty()) {
                        text.append(" → ").append(sentence.target);
                    }
                }
            } else {
                // Unnamed blocks are identified by start line only; without a range, just the kind
                // tag is shown.
                if (block.range != null) {
                    text.append("Line ").append(block.range.startLine);
                }
            }

            return text.toString();
        }

    }
}
