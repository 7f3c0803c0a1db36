/*
 * Renders a tag-entry control as one wrapping TextFlow. Committed tags appear as boxes with a
 * remove button, followed by the live input: text before the caret, IME composition, a blinking
 * caret and text after it. Key, typed and input-method events edit a StringBuilder buffer and
 * caretOffset, and each edit ends with refresh(), which splits the buffer again into the three
 * Text segments. Enter, Space or a paste turn text into entries of the control's tag list, and a
 * list listener then adds or rebuilds the tag boxes, so the list, not the skin, holds the tags. A
 * ScrollPane grows with the content and is scrolled to the bottom after edits.
 */
package com.evdero.sqlife.control.skin;

import com.evdero.sqlife.Icons;
import com.evdero.sqlife.control.TagInputX;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SkinBase;
import javafx.scene.input.Clipboard;
import javafx.scene.input.InputMethodEvent;
import javafx.scene.input.InputMethodRequests;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

/**
 * Custom skin for {@link TagInputX} implementing a multi-line text flow with inline tags.
 * Handles keyboard navigation, paste logic and dynamic caret behaviour.
 */
public class TagInputXSkin extends SkinBase<TagInputX> {

    /**
     * Each key frame toggles the caret once, so a full on-and-off cycle takes 1 second.
     */
    private static final Duration CARET_BLINK_INTERVAL = Duration.millis(500);
    /**
     * Put into empty segments so the Text nodes keep a glyph, and with it a line height, while
     * adding no visible width.
     */
    private static final String ZERO_WIDTH_SPACE = "\u200B";

    /**
     * Container for tags and input text.
     */
    private final TextFlow textFlow = new TextFlow();
    /**
     * Placeholder text shown when no content and no focus.
     */
    private final Text placeholderText = new Text();
    /**
     * Segments representing plain text, composed text and text after caret.
     */
    private final Text textBefore = new Text();
    /**
     * Holds the uncommitted IME text and sits just before the caret, so the composition appears at
     * the insertion point.
     */
    private final Text composedNode = new Text();
    private final Text textAfter = new Text();
    /**
     * Custom caret node with independent blink control.
     */
    private final Caret caret = new Caret();
    /**
     * Internal buffer for the current input string.
     */
    private final StringBuilder buffer = new StringBuilder();
    /**
     * Runs only after showCaret; hideCaret and dispose stop it.
     */
    private final Timeline caretBlink;
    private final Button clearButton;
    private final ScrollPane scrollPane;
    /**
     * Transient composed text (IME).
     */
    private String composedText = "";
    /**
     * Caret position within the internal buffer.
     */
    private int caretOffset = 0;

    /**
     * Builds the node tree, shows tags already in the list and refreshes once before any handler
     * is attached, so the first segments come from an empty buffer.
     */
    public TagInputXSkin(TagInputX control) {
        super(control);

        // Initialize flow container
        textFlow.getStyleClass().add("tag-flow");
        // The flow itself takes keyboard focus, which is how it receives key and input-method
        // events.
        textFlow.setFocusTraversable(true);
        textFlow.setMinHeight(30);

        // Configure placeholder
        placeholderText.getStyleClass().add("tag-placeholder");
        placeholderText.textProperty().bind(control.placeholderProperty());

        // Segmented text parts
        textBefore.getStyleClass().add("tag-input-text");
        composedNode.getStyleClass().add("tag-composed");
        textAfter.getStyleClass().add("tag-input-text");

        // Caret and placeholder are always part of the text flow
        caret.setOpacity(0);
        // Order matters: addTagNode inserts tags at the placeholder's index, so tags always come
        // before the placeholder and the input segments.
        textFlow.getChildren().addAll(placeholderText, textBefore, composedNode, caret, textAfter);

        // Blink timeline - emulates TextField caret
        caretBlink = new Timeline(new KeyFrame(CARET_BLINK_INTERVAL, event -> caret.flip()));
        caretBlink.setCycleCount(Timeline.INDEFINITE);

        // Initialize existing tags
        for (String tag : control.tagsProperty()) {
            addTagNode(tag);
        }

        updatePlaceholderVisibility();

        // Layout wrapper to adapt preferred height for TextFlow
        HBox content = new HBox(textFlow) {
            @Override
            protected double computePrefHeight(double width) {
                // Keeps at least one 30 pixel row even when the flow is empty.
                return Math.max(30, super.computePrefHeight(width));
            }
        };
        content.setAlignment(Pos.CENTER_LEFT);
        content.setFillHeight(false);
        content.setMinHeight(30);
        HBox.setHgrow(textFlow, Priority.ALWAYS);

        // Scroll container
        scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.getStyleClass().add("tag-scroll-pane");
        scrollPane.setPrefHeight(Region.USE_COMPUTED_SIZE);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the pane never grows past its
        // computed preferred height.
        scrollPane.setMaxHeight(Double.NEGATIVE_INFINITY);

        clearButton = new Button();
        clearButton.getStyleClass().add("tag-clear-button");
        FontIcon clearIcon = Icons.of(MaterialDesignC.CLOSE_CIRCLE);
        clearIcon.setIconSize(16);
        clearButton.setGraphic(clearIcon);
        // Resets the tag list and the typed input, including any composition, so the control
        // returns to its empty state.
        clearButton.setOnAction(e -> {
            control.tagsProperty().clear();
            buffer.setLength(0);
            caretOffset = 0;
            composedText = "";
            refresh();
        });
        clearButton.visibleProperty().bind(Bindings.isNotEmpty(control.tagsProperty()));
        // Binding managed to visible takes the button out of layout while there are no tags.
        clearButton.managedProperty().bind(clearButton.visibleProperty());

        StackPane root = new StackPane();
        root.getChildren().addAll(scrollPane, clearButton);
        StackPane.setAlignment(clearButton, Pos.TOP_RIGHT);
        StackPane.setMargin(clearButton, new Insets(5, 5, 0, 0));

        getChildren().add(root);

        updateCaretHeight();
        refresh();
        initHandlers(control);
    }

    /**
     * Called after the constructor's first refresh; the focus listener starts or stops the blink
     * and updates the placeholder.
     */
    private void initHandlers(TagInputX control) {
        // Focus listener toggles caret visibility and placeholder
        textFlow.focusedProperty().addListener((obs, o, focused) -> {
            if (focused) {
                showCaret();
            } else {
                hideCaret();
            }
            updatePlaceholderVisibility();
        });

        // Keyboard input
        textFlow.addEventHandler(KeyEvent.KEY_PRESSED, this::handleKeyPressed);
        textFlow.addEventHandler(KeyEvent.KEY_TYPED, this::handleKeyTyped);
        textFlow.setOnInputMethodTextChanged(this::handleInputMethod);
        textFlow.setInputMethodRequests(new FlowInputMethodRequests());

        // Mouse click sets focus and places caret at end
        var focusProxy = (Runnable) () -> {
            textFlow.requestFocus();
            caretOffset = buffer.length();
            composedText = "";
            refresh();
            showCaret();
        };
        textFlow.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                focusProxy.run();
            }
        });
        scrollPane.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                focusProxy.run();
            }
        });

        // Tag list changes
        control.tagsProperty().addListener((ListChangeListener<String>) change -> {
            // A removal rebuilds every tag box from the current list, which already includes all
            // sub-changes, so the loop stops there; pure additions append boxes in order and
            // scroll to show them.
            while (change.next()) {
                if (change.wasRemoved()) {
                    rebuildTags();
                    break;
                } else if (change.wasAdded()) {
                    for (String tag : change.getAddedSubList()) {
                        addTagNode(tag);
                    }
                    scrollToBottom();
                }
            }
            updatePlaceholderVisibility();
        });

        // Keeps the caret as tall as the typed text when CSS or code changes its font.
        textBefore.fontProperty().addListener((obs, oldFont, newFont) -> updateCaretHeight());
    }

    private void updateCaretHeight() {
        // Example: a 12 point font gives 16; a 6 point font gives 10, which is raised to the
        // minimum of 12.
        double fontSize = textBefore.getFont().getSize();
        double height = Math.max(12, fontSize + 4);
        caret.setPrefHeight(height);
        caret.setMinHeight(height);
        caret.setMaxHeight(height);
        // Applies the new size at once instead of waiting for the next layout pass.
        caret.autosize();
    }

    // ---------------------------------------------------------------------
    // Event handling
    // ---------------------------------------------------------------------

    private void handleKeyPressed(KeyEvent event) {
        KeyCode code = event.getCode();
        // With the shortcut modifier only paste is handled; other shortcut keys return unconsumed
        // so the scene can handle them.
        if (event.isShortcutDown()) {
            if (code == KeyCode.V) {
                pasteFromClipboard();
                event.consume();
            }
            return;
        }
        switch (code) {
            // Backspace first shortens the composition, then deletes the character left of the
            // caret, and removes the last tag only when the buffer is empty; with the caret at 0
            // and text to its right nothing is deleted.
            case BACK_SPACE -> {
                if (!composedText.isEmpty()) {
                    composedText = composedText.substring(0, composedText.length() - 1);
                } else if (caretOffset > 0) {
                    buffer.deleteCharAt(caretOffset - 1);
                    caretOffset--;
                } else if (buffer.length() == 0) {
                    removeLastTag();
                }
                event.consume();
                refresh();
                showCaret();
            }
            case DELETE -> {
                // Does nothing while composing or when the caret is at the end of the buffer.
                if (composedText.isEmpty() && caretOffset < buffer.length()) {
                    buffer.deleteCharAt(caretOffset);
                }
                event.consume();
                refresh();
                showCaret();
            }
            case LEFT -> {
                // Arrow moves are ignored during composition so the caret stays with the composed
                // text; offsets are clamped to 0 through the buffer length.
                if (composedText.isEmpty()) {
                    caretOffset = Math.max(0, caretOffset - 1);
                }
                event.consume();
                refresh();
                showCaret();
            }
            case RIGHT -> {
                if (composedText.isEmpty()) {
                    caretOffset = Math.min(buffer.length(), caretOffset + 1);
                }
                event.consume();
                refresh();
                showCaret();
            }
            case HOME -> {
                caretOffset = 0;
                event.consume();
                refresh();
                showCaret();
            }
            case END -> {
                caretOffset = buffer.length();
                event.consume();
                refresh();
                showCaret();
            }
            // Both keys end the current word and commit it as a tag.
            case ENTER, SPACE -> {
                commitTag();
                event.consume();
            }
            default -> {
            }
        }
    }

    /**
     * Inserts the typed character at the caret, committing any pending composition in front of it;
     * for example, buffer "xy" with caret 2, composition "ab" and typed "c" gives "xyabc" with
     * caret 5.
     */
    private void handleKeyTyped(KeyEvent event) {
        String character = event.getCharacter();
        if (character == null || character.isEmpty()) {
            return;
        }
        // Control characters such as backspace or carriage return are handled on KEY_PRESSED, so
        // this keeps them out of the buffer.
        if (isControlCharacter(character)) {
            return;
        }

        if (composedText.isEmpty()) {
            buffer.insert(caretOffset, character);
            caretOffset += character.length();
        } else {
            buffer.insert(caretOffset, composedText + character);
            caretOffset += composedText.length() + character.length();
            composedText = "";
        }

        refresh();
        showCaret();
        event.consume();
    }

    private void handleInputMethod(InputMethodEvent event) {
        String committed = event.getCommitted();
        // Only the first composed run is kept; any further runs are ignored.
        String newComposed = event.getComposed().isEmpty() ? "" : event.getComposed().get(0).getText();

        // Committed text is inserted at the caret and ends the composition; otherwise the
        // composition is replaced by the new run, or cleared when there is none.
        if (committed != null && !committed.isEmpty()) {
            buffer.insert(caretOffset, committed);
            caretOffset += committed.length();
            composedText = "";
        } else {
            composedText = newComposed;
        }
        refresh();
        showCaret();
    }

    private boolean isControlCharacter(String character) {
        // Strings longer than one char, such as surrogate pairs, are never treated as control
        // characters.
        if (character.length() != 1) {
            return false;
        }
        char ch = character.charAt(0);
        return Character.isISOControl(ch);
    }

    // ---------------------------------------------------------------------
    // Tag handling
    // ---------------------------------------------------------------------

    private void pasteFromClipboard() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        String text = clipboard.getString();
        if (text == null || text.isEmpty()) {
            return;
        }

        // Splits on runs of whitespace after trimming, so "  a b\n c " gives a, b and c;
        // all-whitespace text trims to an empty string and yields one empty token, which the check
        // below skips. The typed buffer is left as it is.
        String[] tokens = text.trim().split("\\s+");
        ObservableList<String> tags = getSkinnable().tagsProperty();
        for (String token : tokens) {
            if (!token.isEmpty()) {
                tags.add(token);
            }
        }
    }

    /**
     * Trims the buffer and adds it as a tag when non-empty; buffer, caret and composition are
     * reset either way, so Enter on blank input just clears it.
     */
    private void commitTag() {
        String value = buffer.toString().trim();
        composedText = "";
        if (!value.isEmpty()) {
            getSkinnable().tagsProperty().add(value);
        }
        buffer.setLength(0);
        caretOffset = 0;
        refresh();
        scrollToBottom();
    }

    private void removeLastTag() {
        ObservableList<String> tags = getSkinnable().tagsProperty();
        if (!tags.isEmpty()) {
            // Removing by index takes the last entry even if an equal string appears earlier in
            // the list.
            tags.remove(tags.size() - 1);
        }
    }

    private void refresh() {
        // Update text segments around the caret
        String before = buffer.substring(0, caretOffset);
        textBefore.setText(before.isEmpty() ? ZERO_WIDTH_SPACE : before);
        composedNode.setText(composedText.isEmpty() ? ZERO_WIDTH_SPACE : composedText);
        String after = buffer.substring(caretOffset);
        textAfter.setText(after);
        updatePlaceholderVisibility();
        // Scrolls only while focused, so refreshes in other states leave the scroll position
        // alone.
        if (textFlow.isFocused()) {
            scrollToBottom();
        }
    }

    private void updatePlaceholderVisibility() {
        // Shown only when nothing is typed, composed or tagged and the flow lacks focus; it is
        // also unmanaged while hidden so it takes no space.
        boolean enable = buffer.length() == 0 && composedText.isEmpty()
                && getSkinnable().tagsProperty().isEmpty()
                && !textFlow.isFocused();
        placeholderText.setVisible(enable);
        placeholderText.setManaged(enable);
    }

    private HBox createTagNode(String tag) {
        HBox tagNode = new HBox(5);
        tagNode.setAlignment(Pos.CENTER);
        tagNode.getStyleClass().add("tag");
        tagNode.setPadding(new Insets(2, 8, 2, 8));

        Label label = new Label(tag);
        label.getStyleClass().add("tag-label");

        Button remove = new Button();
        remove.getStyleClass().addAll("tag-remove-button");
        FontIcon closeIcon = Icons.of(MaterialDesignC.CLOSE);
        closeIcon.setIconSize(12);
        remove.setGraphic(closeIcon);
        // Removes the first list element equal to this text, and the list listener answers that
        // with a full rebuild.
        remove.setOnAction(e -> getSkinnable().tagsProperty().remove(tag));

        tagNode.getChildren().addAll(label, remove);
        return tagNode;
    }

    private void addTagNode(String tag) {
        // Each tag goes just before the placeholder and after earlier tags, so boxes follow list
        // order; the end of the children is used if the placeholder is not found.
        int index = textFlow.getChildren().indexOf(placeholderText);
        if (index < 0) {
            index = textFlow.getChildren().size();
        }
        textFlow.getChildren().add(index, createTagNode(tag));
        // A plain space Text separates each tag from what follows and gives the flow a place to
        // wrap between tags.
        Text space = new Text(" ");
        space.getStyleClass().add("tag-input-text");
        textFlow.getChildren().add(index + 1, space);
    }

    private void rebuildTags() {
        // Drops every tag box and spacer, keeping the five core nodes, then adds the boxes again
        // in list order.
        textFlow.getChildren().removeIf(node -> !isCoreNode(node));
        for (String tag : getSkinnable().tagsProperty()) {
            addTagNode(tag);
        }
    }

    private boolean isCoreNode(Node node) {
        return node == placeholderText
                || node == textBefore
                || node == composedNode
                || node == caret
                || node == textAfter;
    }

    // ---------------------------------------------------------------------
    // Caret helpers
    // ---------------------------------------------------------------------

    private void showCaret() {
        caret.setOpacity(1.0);
        caretBlink.play();
    }

    private void hideCaret() {
        caretBlink.stop();
        caret.setOpacity(0.0);
    }

    private void scrollToBottom() {
        // Deferred with runLater so the change that triggered it is handled first, before the
        // scroll value is set.
        Platform.runLater(() -> scrollPane.setVvalue(scrollPane.getVmax()));
    }

    @Override
    public void dispose() {
        // Stops the blink and detaches the input-method hooks before the base skin is disposed.
        caretBlink.stop();
        textFlow.setOnInputMethodTextChanged(null);
        textFlow.setInputMethodRequests(null);
        super.dispose();
    }

    /**
     * Measures with textAfter's font using a detached Text node; used to place the IME window
     * inside the composition.
     */
    private double measureTextWidth(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        Text measure = new Text(value);
        measure.setFont(textAfter.getFont());
        return measure.getLayoutBounds().getWidth();
    }

    // ---------------------------------------------------------------------
    // Helper classes
    // ---------------------------------------------------------------------

    private static final class Caret extends Region {

        Caret() {
            getStyleClass().add("tag-caret");
            setFocusTraversable(false);
            setPrefWidth(2);
            setMinWidth(2);
            setMaxWidth(2);
        }

        void flip() {
            // Full opacity flips to 0 and anything lower flips to 1, so a caret just set visible
            // by showCaret starts its cycle shown.
            setOpacity(isVisibleOpacity() ? 0.0 : 1.0);
        }

        private boolean isVisibleOpacity() {
            return getOpacity() >= 1.0;
        }

        @Override
        public double getBaselineOffset() {
            // Reporting the full height as the baseline puts the caret's bottom edge on the text
            // baseline in the TextFlow.
            return getHeight();
        }
    }

    private final class FlowInputMethodRequests implements InputMethodRequests {
        @Override
        public Point2D getTextLocation(int offset) {
            // Gives the IME a screen point at the bottom of the caret, or inside the composition,
            // so its candidate window opens next to the text.
            var scene = textFlow.getScene();
            var window = scene != null ? scene.getWindow() : null;
            if (window == null) {
                return new Point2D(0, 0);
            }
            double y = caret.getBoundsInParent().getMaxY();
            // While composing, x is the composition's start plus the width of its first offset
            // characters, clamped to its length; offset 5 on "abc" measures all three.
            double x = composedText.isEmpty()
                    ? caret.getBoundsInParent().getMinX()
                    : composedNode.getBoundsInParent().getMinX() + measureTextWidth(composedText.substring(0, Math.min(offset, composedText.length())));
            Point2D local = textFlow.localToScene(x, y);
            // Converts scene coordinates to screen coordinates by adding the scene's offset in its
            // window and the window's position.
            return new Point2D(window.getX() + scene.getX() + local.getX(),
                    window.getY() + scene.getY() + local.getY());
        }

        @Override
        public String getSelectedText() {
            return "";
        }

        @Override
        public int getLocationOffset(int x, int y) {
            // Every point maps to the current caret, since the flow offers no text hit-testing.
            return caretOffset;
        }

        @Override
        public void cancelLatestCommittedText() {
            // no-op
        }
    }
}
