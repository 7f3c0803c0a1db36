/*
 * Renders a code editor that builds nodes for only a window of paragraphs. A paragraph viewport
 * holds offsets, y positions and measured sizes for every paragraph, and only the paragraphs near
 * the scroll position, plus an overscan margin, become TextFlow nodes of styled Text runs. On each
 * pass the inner ContentView lays those nodes out, feeds their measured heights back into the
 * viewport, and then draws the selection, highlights, error underlines, bracket matches, caret and
 * gutter numbers from the same runs. Hit testing, caret moves and scrolling convert between
 * document offsets and run geometry by walking the built nodes from firstParagraphOffset, adding
 * one for each paragraph break. Vertical scrolling is mirrored between the control's scrollTop and
 * the scroll pane's vvalue through guard flags and a sync that runs after layout.
 */
package com.evdero.control.skin;

import com.evdero.control.CodeArea;
import com.evdero.control.CodeInputControl;
import com.evdero.control.behavior.InputBehavior;
import com.sun.javafx.PlatformUtil;
import com.sun.javafx.scene.control.skin.Utils;
import com.sun.javafx.scene.text.FontHelper;
import com.sun.javafx.scene.text.TextLayout;
import com.sun.javafx.tk.Toolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableIntegerValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.geometry.VerticalDirection;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.text.Font;
import javafx.scene.text.HitInfo;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

/**
 * This is the default <code>Skin</code> for <code>CodeArea</code>, a rich (styled)
 * text editing control.
 *
 * @see CodeArea
 */

public class CodeAreaSkin extends CodeInputControlSkin<CodeArea> {

  /**
   * Scratch path shared by every instance of the skin; downLines clears and refills it on each
   * call, so it carries no state between calls.
   */
  private static final Path tmpCaretPath = new Path();
  /**
   * Text layout that computeTextWidth reuses across all instances; it is created on first use and
   * each call resets its tab size, content and wrap width before measuring.
   */
  private static TextLayout layout;
  final CodeArea codeArea;

  private static final boolean USE_MULTIPLE_NODES = true;

  // Input
  final InputBehavior behavior;

  /**
   * The cached size results use negative infinity to mean not computed; invalidateMetrics sets all
   * four back to it when text, wrapping, fonts, row or column counts, or the viewport size change.
   */
  double computedMinWidth = Double.NEGATIVE_INFINITY;
  double computedMinHeight = Double.NEGATIVE_INFINITY;
  double computedPrefWidth = Double.NEGATIVE_INFINITY;
  double computedPrefHeight = Double.NEGATIVE_INFINITY;
  double widthForComputedPrefHeight = Double.NEGATIVE_INFINITY;
  /**
   * Width of 'W' and the height of one text line, both set by updateFontMetrics. lineHeight is the
   * unit for line moves, page sizes, gutter slots and placeholder rows.
   */
  double characterWidth;
  double lineHeight;
  /**
   * Built during field initialisation, before the constructor sets codeArea, which is why
   * ContentView's size methods return 0 while codeArea is still null.
   */
  CodeAreaSkin.ContentView contentView = new CodeAreaSkin.ContentView(this);
  /**
   * Holds one unmanaged Label per gutter slot, placed by addLineNumber; it sits to the left of
   * contentView in the scroll pane's HBox.
   */
  final Pane gutter = new Pane();
  /**
   * One TextFlow per built paragraph. Child i stands for paragraph firstParagraph + i, and
   * createParagraphNode gives each TextFlow at least one Text run.
   */
  Group paragraphNodes = new Group();
  /**
   * Number of paragraphs built beyond each edge of the visible band, so that small scrolls can
   * reuse nodes that already exist.
   */
  private static final int OVERSCAN = 8;
  /**
   * Geometry for every paragraph in the document, built or not. It is queried for start offsets, y
   * positions, the extra space before a paragraph, paragraph heights and the widest line.
   */
  final ParagraphViewport paragraphViewport = new ParagraphViewport();
  /**
   * Paragraph index of the first child of paragraphNodes.
   */
  int firstParagraph;
  /**
   * Set when paragraph text or highlighting changes; it makes updateViewport rebuild every node
   * instead of reusing the ones already built.
   */
  private boolean paragraphsDirty = true;
  boolean geometryDirty = true;
  /**
   * Passed inverted to reset, so measured paragraph sizes survive a rebuild unless the paragraph
   * list changed in a way the viewport could not apply incrementally.
   */
  boolean discardMeasuredGeometry;
  double measuredWidth;
  /**
   * Last caret offset drawn by layoutCaret.
   */
  int lastCaretPosition = -1;
  /**
   * Set while this skin writes vvalue or scrollTop itself, so the listeners on both ignore the
   * echo of those writes.
   */
  private boolean syncingVerticalScroll;
  /**
   * True while a sync is waiting for the next layout pulse; it also tells the vvalue listener that
   * the scroll range is about to change.
   */
  private boolean verticalSyncQueued;
  /**
   * These two flags record whether the current vvalue change comes from the user's wheel or from a
   * drag on the vertical scroll bar, rather than from a content resize.
   */
  private boolean explicitVerticalScrollEvent;
  private boolean verticalScrollbarPressed;
  /**
   * True while the view is pinned to the bottom; syncVerticalScroll then keeps scrollTop at the
   * maximum even as the content grows.
   */
  boolean scrollBottomRequested;

  /**
   * The flag stays set for the rest of the current event processing and is cleared by a runnable
   * queued behind it, so vvalue changes caused by this same input count as user scrolling.
   */
  private void markVerticalScrollInput() {
    explicitVerticalScrollEvent = true;
    Platform.runLater(() -> explicitVerticalScrollEvent = false);
  }

  /**
   * Walks from the event target up to the scroll pane and answers true only when a vertical
   * ScrollBar lies on that path; a target outside the scroll pane walks to the root and gives
   * false.
   */
  private boolean isVerticalScrollbarTarget(Object target) {
    if (!(target instanceof Node node)) {
      return false;
    }

    while (node != null && node != scrollPane) {
      if (node instanceof ScrollBar scrollBar) {
        return scrollBar.getOrientation() == Orientation.VERTICAL;
      }
      node = node.getParent();
    }
    return false;
  }

  /**
   * Defers the vertical scroll sync until after the next layout pulse of the scene.
   */
  final void queueVerticalSync() {
    // Only one sync is pending at a time; further requests made before it runs merge into it.
    if (verticalSyncQueued) {
      return;
    }
    verticalSyncQueued = true;
    final Scene scene = codeArea.getScene();
    final Runnable sync = () -> {
      verticalSyncQueued = false;
      syncVerticalScroll();
    };
    // Without a scene there is no layout pulse to wait for, so the sync runs on a later turn of
    // the event loop.
    if (scene == null) {
      Platform.runLater(sync);
      return;
    }

    // The listener runs the sync after the scene's next layout, when scroll bar ranges reflect the
    // new content height. The pulse is requested so that the layout happens even if nothing else
    // asks for one.
    scene.addPostLayoutPulseListener(new VerticalSyncPulseListener(this, scene, sync));
    Platform.requestNextPulse();
  }

  private void syncVerticalScroll() {
    if (syncingVerticalScroll) {
      return;
    }
    syncingVerticalScroll = true;
    try {
      // Clamps scrollTop into [0, maxScroll], or moves it to maxScroll while pinned to the bottom,
      // then mirrors it into vvalue. Example: maxScroll 600 and scrollTop 700 give 600 and a
      // vvalue of 1.0. A maxScroll of 0 gives a vvalue of 0 instead of a division by zero.
      double maxScroll = getScrollTopMax();
      double desiredScrollTop = scrollBottomRequested
          ? maxScroll
          : Math.max(0, Math.min(codeArea.getScrollTop(), maxScroll));
      boolean scrollTopChanged = Math.abs(desiredScrollTop - codeArea.getScrollTop()) > 0.001;

      codeArea.setScrollTop(desiredScrollTop);
      scrollPane.setVvalue(maxScroll == 0 ? 0 : desiredScrollTop / maxScroll);
      // A relayout is needed only when scrollTop actually moved; a difference under 0.001 counts
      // as no move.
      if (scrollTopChanged) {

        contentView.requestLayout();
      }
    } finally {
      syncingVerticalScroll = false;
    }
  }

  /** @return offset of the first materialized paragraph. */
  final int firstParagraphOffset() {
    // An empty viewport has no paragraph to ask about, so offset 0 is used.
    if (paragraphViewport.size() == 0) {
      return 0;
    }
    return paragraphViewport.start(firstParagraph);
  }

  /** @return offset immediately after the last materialized paragraph. */
  final int visibleEndOffset() {
    // If unbuilt paragraphs follow the built ones, the end is the start of the first unbuilt one.
    // Otherwise it is one past the document length, which covers a caret at the very end.
    int lastChild = firstParagraph + paragraphNodes.getChildren().size();
    if (lastChild < paragraphViewport.size()) {
      return paragraphViewport.start(lastChild);
    }
    return codeArea.getLength() + 1;
  }

  final void updateViewport() {
    // The geometry is rebuilt first so that atY below answers from the current line height. A
    // lineHeight of zero is raised to 1 so that per-line estimates stay nonzero.
    if (geometryDirty) {
      paragraphViewport.reset(codeArea, Math.max(1, lineHeight), !discardMeasuredGeometry);
      discardMeasuredGeometry = false;
      geometryDirty = false;
    }
    // The band starts at the scroll offset less the top inset and spans at least ten lines, so a
    // scroll pane that has not been sized yet still builds a useful block.
    double top = Math.max(0, codeArea.getScrollTop() - contentView.snappedTopInset());
    double height = Math.max(scrollPane.getViewportBounds().getHeight(), lineHeight * 10);
    // Example: if atY puts the band's top in paragraph 25 and its bottom in paragraph 40, then
    // paragraphs 17 up to 48 (exclusive end 49) are built, clipped to [0, size).
    int changedFirst = Math.max(0, paragraphViewport.atY(top) - OVERSCAN);
    int changedEnd = Math.min(paragraphViewport.size(),
        paragraphViewport.atY(top + height) + OVERSCAN + 1);
    // Layout passes call this every time, so it returns at once when the same range is already
    // built and no content changed.
    if (!paragraphsDirty && firstParagraph == changedFirst
        && paragraphNodes.getChildren().size() == changedEnd - changedFirst) {
      return;
    }

    // Built nodes are kept by paragraph index and put back where they still fall in the new range.
    // When paragraphsDirty is set their text may be stale, so every node is rebuilt.
    Map<Integer, Node> reusable = new HashMap<>();
    if (!paragraphsDirty) {
      for (int i = 0; i < paragraphNodes.getChildren().size(); i++) {
        reusable.put(firstParagraph + i, paragraphNodes.getChildren().get(i));
      }
    }
    paragraphNodes.getChildren().clear();
    firstParagraph = changedFirst;
    for (int paragraph = changedFirst; paragraph < changedEnd; paragraph++) {
      Node reused = reusable.get(paragraph);
      if (reused != null) {
        paragraphNodes.getChildren().add(reused);
      } else {
        addParagraphNode(paragraph - changedFirst, codeArea.getParagraphs().get(paragraph).toString());
      }
    }
    paragraphsDirty = false;
    // The set of built nodes changed, so cached sizes are dropped.
    invalidateMetrics();
  }
  /**
   * Scratch path that getCharacterBounds uses to measure one glyph's shape in content coordinates.
   */
  private final Path characterBoundingPath = new Path();
  /**
   * Unmanaged overlay paths that the constructor adds to contentView and ContentView refills on
   * each layout: matching words, matching brackets, the hover underline and the highlighted range.
   */
  final Path wordPath = new Path();
  final Path bracketsPath = new Path();
  final Path mouseUnderlinePath = new Path();
  /**
   * The hover underline is a single segment; addUnderlineAtPosition moves its two ends.
   */
  private final MoveTo mouseUnderlineStart = new MoveTo();
  private final LineTo mouseUnderlineEnd = new LineTo();
  final Path rangeHighlightPath = new Path();
  /**
   * Rebuilt on each layout with one filled Path per intra-line highlight.
   */
  final Group intraHighlightGroup = new Group();
  /**
   * Receives selectionPath on the first layout; it is shown only while there is something
   * selected.
   */
  Group selectionHighlightGroup = new Group();
  /**
   * Created only when prompt text is in use; see createPromptNode.
   */
  Text promptNode;
  ScrollPane scrollPane;
  /**
   * Last viewport size that caused a relayout; a change of position alone is ignored.
   */
  private Bounds oldViewportBounds;
  private VerticalDirection scrollDirection = null;

  private ObservableBooleanValue usePromptText;
  private ObservableIntegerValue caretPosition;

  /**
   * The constructor sets this to repeat indefinitely, firing scrollSelectionHandler every 350 ms.
   */
  private Timeline scrollSelectionTimeline = new Timeline();
  private EventHandler<ActionEvent> scrollSelectionHandler = event -> {
    // No scroll step is taken for any direction.
    switch (scrollDirection) {
      default:
        break;
    }
  };
  
  /**
   * Creates a new CodeAreaSkin instance, installing the necessary child
   * nodes into the control's children list, as well as the behavior
   * handling key, mouse, etc events.
   *
   * @param control The control that this skin should be installed onto.
   */
  public CodeAreaSkin(final CodeArea control) {
    super(control);

    // The behavior is given this skin so that its input handling can reach the skin.
    behavior = new InputBehavior(control);
    behavior.setSkin(this);
    
    paragraphNodes.getStyleClass().add("paragraph-nodes");

    this.codeArea = control;

    this.caretPosition = new CaretPositionBinding(this, control);

    // Any caret move drops the column remembered for vertical moves and scrolls the new position
    // into view. Forward bias is forced only once the control has a nonzero width.
    caretPosition.addListener(((observable, oldValue, newValue) -> {
      targetCaretX = -1;
      scrollCharacterToVisible(newValue.intValue());
      if (control.getWidth() > 0) {
        setForwardBias(true);
      }
    }));

    // The bias decides which run and which edge the caret is drawn at, so the content has to be
    // laid out again.
    forwardBiasProperty().addListener(it -> contentView.requestLayout());

    // Scroll Pane
    scrollPane = new ScrollPane();

    // With wrapping on, the content is sized to the viewport width, so lines wrap instead of
    // scrolling sideways.
    scrollPane.setFitToWidth(control.isWrapText());
    HBox hBox = new HBox();

    // The gutter is never narrower than two digits in the control's font; layoutGutter may make it
    // wider.
    minBarWidth = Utils.computeTextWidth(control.getFont(), "00", Double.POSITIVE_INFINITY);
    gutter.setMinWidth(minBarWidth);
    // Context-menu requests on the gutter go to the control's gutter handler; line labels re-fire
    // their own requests on the gutter.
    gutter.onContextMenuRequestedProperty()
        .bind(control.gutterEventHandlerProperty());
    hBox.getChildren().addAll(gutter, contentView);
    HBox.setHgrow(contentView, Priority.ALWAYS);
    scrollPane.setContent(hBox);

    getChildren().add(scrollPane);

    // Consume direct scroll events while a selection handle is pressed
    scrollEventFilter = scrollEvent -> {
      // While a touch selection handle is pressed, direct scroll events are consumed, so dragging
      // the handle does not also scroll the content.
      if (scrollEvent.isDirect() && handlePressed) {
        scrollEvent.consume();
      }
    };
    control.addEventFilter(ScrollEvent.ANY, scrollEventFilter);
    
    // Highlight Word
    wordPath.setManaged(false);
    wordPath.getStyleClass().add("highlight");
    wordPath.setVisible(false);

    // Highlight Brackets
    bracketsPath.setManaged(false);
    bracketsPath.getStyleClass().add("highlight");
    bracketsPath.setVisible(false);

    // contentView already holds the decorations and the error underlines. Children added here
    // stack above them in this order: the word and bracket highlights, the range highlight, the
    // hover underline and the selection lie under the paragraph text, and the intra-line
    // highlights and the caret are drawn over it.
    contentView.getChildren().addAll(wordPath, bracketsPath);

    rangeHighlightPath.setManaged(false);
    rangeHighlightPath.getStyleClass().add("range-highlight");
    rangeHighlightPath.setVisible(false);
    contentView.getChildren().add(rangeHighlightPath);

    // Mouse Underline
    mouseUnderlinePath.setManaged(false);
    mouseUnderlinePath.getStyleClass().add("mouse-underline");
    mouseUnderlinePath.setVisible(false);
    
    mouseUnderlinePath.getElements().addAll(mouseUnderlineStart, mouseUnderlineEnd);
    contentView.getChildren().add(mouseUnderlinePath);
    
    selectionHighlightGroup.setManaged(false);
    selectionHighlightGroup.setVisible(false);
    // Mouse transparent, so clicks on selected text reach the text beneath.
    selectionHighlightGroup.setMouseTransparent(true);
    contentView.getChildren().add(selectionHighlightGroup);

    paragraphNodes.setManaged(false);
    contentView.getChildren().add(paragraphNodes);

    intraHighlightGroup.setManaged(false);
    intraHighlightGroup.setMouseTransparent(true);
    contentView.getChildren().add(intraHighlightGroup);

    caretPath.setManaged(false);
    caretPath.setStrokeWidth(1);
    // The caret takes the text colour for both its fill and its stroke.
    caretPath.fillProperty().bind(textFillProperty());
    caretPath.strokeProperty().bind(textFillProperty());
    caretPath.opacityProperty().bind(new CaretOpacityBinding(this));
    contentView.getChildren().add(caretPath);

    if (SHOW_HANDLES) {
      contentView.getChildren().addAll(caretHandle, selectionHandle1, selectionHandle2);
    }

    // hvalue, which lies in [0, 1], is scaled by the horizontal scroll range to give scrollLeft.
    scrollPane.hvalueProperty().addListener((ov, oldValue, newValue) -> {
      getSkinnable().setScrollLeft(newValue.doubleValue() * getScrollLeftMax());
    });

    // Handle point when Scroll Pane requests to go to that Value
    scrollPane.vvalueProperty().addListener((ov, oldValue, newValue) -> {
      if (syncingVerticalScroll) {
        return;
      }
      // Reaching the bottom pins the view. Leaving it unpins only on real user input, or when the
      // content height already equals its preferred height, so a vvalue drop caused by growing
      // content keeps the pin. Example: appending lines grows the content and the bar's value
      // falls below 1, yet the view stays pinned.
      if (newValue.doubleValue() >= 1) {
        scrollBottomRequested = true;
      } else if (explicitVerticalScrollEvent || verticalScrollbarPressed
          || (!verticalSyncQueued
          && Math.abs(hBox.prefHeight(hBox.getWidth()) - hBox.getHeight()) < 0.5)) {
        scrollBottomRequested = false;
      }
      // While a post-layout sync is pending, vvalue reflects an outdated range. Unless the user
      // caused the change, syncVerticalScroll sets scrollTop instead.
      if (verticalSyncQueued && !explicitVerticalScrollEvent && !verticalScrollbarPressed) {
        return;
      }
      // Marks the write so the scrollTop listener does not clear the bottom pin for a change that
      // started at the scroll pane.
      updatingFromScrollPane = true;
      try {
        getSkinnable().setScrollTop(newValue.doubleValue()
            * getScrollTopMax());
      } finally {
        updatingFromScrollPane = false;
      }
    });
    // Only vertical wheel movement counts as vertical scroll input.
    scrollPane.addEventFilter(ScrollEvent.SCROLL, event -> {
      if (event.getDeltaY() != 0) {
        markVerticalScrollInput();
      }
    });
    // A press on the vertical scroll bar starts a drag that counts as user scrolling until the
    // mouse is released.
    scrollPane.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
      if (isVerticalScrollbarTarget(event.getTarget())) {
        verticalScrollbarPressed = true;
        markVerticalScrollInput();
      }
    });
    scrollPane.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
      if (verticalScrollbarPressed) {
        markVerticalScrollInput();
      }
    });
    scrollPane.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
      if (verticalScrollbarPressed) {
        markVerticalScrollInput();
        // Cleared one turn later, so the vvalue change caused by the release itself still counts
        // as user input.
        Platform.runLater(() -> verticalScrollbarPressed = false);
      }
    });
    // Any change in content height clamps scrollTop again after the next layout; for example, a
    // bottom-pinned view moves to the new bottom.
    hBox.layoutBoundsProperty().addListener((observableValue, oldBounds, newBounds) -> {
      if (Math.abs(oldBounds.getHeight() - newBounds.getHeight()) > 0.001) {
        queueVerticalSync();
      }
    });
    
    // Handle ScrollSelection
    scrollSelectionTimeline.setCycleCount(-1);
    List<KeyFrame> keyFrames = scrollSelectionTimeline.getKeyFrames();
    keyFrames.clear();
    keyFrames.add(new KeyFrame(Duration.millis(350), scrollSelectionHandler));

    // A first paragraph node must exist before updateFontMetrics runs, because that method reads
    // the first run of the first paragraph node. Because paragraphsDirty is still set, the first
    // updateViewport rebuilds it.
    addParagraphNode(0, codeArea.getParagraphs().getFirst().toString());

    registerChangeListener(control.selectionProperty(), obs -> {
      control.requestLayout();
      contentView.requestLayout();
    });
    control.getColumnSelectionRanges()
        .addListener((ListChangeListener<IndexRange>) change -> {
          control.requestLayout();
          contentView.requestLayout();
        });
    
    // A new highlighter splits text into different runs, so every built paragraph has to be
    // rebuilt.
    registerChangeListener(control.syntaxHighlighterProperty(), observable -> {
      paragraphsDirty = true;
      contentView.requestLayout();
    });

    // Wrapping changes every paragraph's height, so the geometry is re-estimated, and the content
    // is fitted to the viewport width.
    registerChangeListener(control.wrapTextProperty(), observable -> {
      geometryDirty = true;
      invalidateMetrics();
      scrollPane.setFitToWidth(control.isWrapText());
      contentView.requestLayout();
    });
    registerChangeListener(control.prefColumnCountProperty(), observable -> {
      invalidateMetrics();
      updatePrefViewportWidth();
    });
    registerChangeListener(control.prefRowCountProperty(), observable -> {
      invalidateMetrics();
      updatePrefViewportHeight();
    });
    // Order matters here: the font metrics set lineHeight before the first updateViewport
    // estimates paragraph positions from it.
    updateFontMetrics();
    updateViewport();
    fontMetrics.addListener(it -> updateFontMetrics());
    contentView.paddingProperty().addListener(it -> {
      updatePrefViewportWidth();
      updatePrefViewportHeight();
    });
    // Only a change of size, not of position, triggers a relayout; the new size decides how many
    // paragraphs updateViewport builds.
    scrollPane.viewportBoundsProperty().addListener(it -> {
      if (scrollPane.getViewportBounds() != null) {
        Bounds b = scrollPane.getViewportBounds();
        if (oldViewportBounds == null
            || oldViewportBounds.getWidth() != b.getWidth()
            || oldViewportBounds.getHeight() != b.getHeight()) {

          invalidateMetrics();
          oldViewportBounds = b;
          contentView.requestLayout();
        }
      }
    });

    registerChangeListener(control.scrollTopProperty(), observable -> {
      if (syncingVerticalScroll) {
        return;
      }
      // A scrollTop set directly on the control unpins the bottom, unless the change came from the
      // scroll pane or a queued sync is pending.
      if (!updatingFromScrollPane && !verticalSyncQueued) {
        scrollBottomRequested = false;
      }
      double scrollTop = codeArea.getScrollTop();
      double scrollTopMax = getScrollTopMax();
      // Example: scrollTop 150 with scrollTopMax 600 gives a vvalue of 0.25. Values outside the
      // range are clamped into [0, 1].
      double newSbV = scrollTopMax == 0 ? 0 : Math.max(0, Math.min(1, scrollTop / scrollTopMax));
      syncingVerticalScroll = true;
      try {
        scrollPane.setVvalue(newSbV);
      } finally {
        syncingVerticalScroll = false;
      }
      contentView.requestLayout();
    });
    
    registerChangeListener(control.scrollLeftProperty(), observable -> {
      double scrollLeft = codeArea.getScrollLeft();
      // Example: scrollLeft 50 with a maximum of 200 gives 0.25. At or beyond the maximum,
      // including a maximum of 0, hvalue is 1.
      double newSbH = scrollLeft < getScrollLeftMax() ? scrollLeft / getScrollLeftMax() : 1.0;
      scrollPane.setHvalue(newSbH);
    });

    control.getErrorPosList().addListener((ListChangeListener<Object>) change -> {
      contentView.requestLayout();
    });

    control.getEmptyLines().addListener((ListChangeListener<Object>) change -> {
      // Empty lines change the paragraph geometry.
      geometryDirty = true;
      contentView.requestLayout();
    });
    

    control.getLineBackgrounds().addListener(
        (ListChangeListener<Object>) change -> {
          contentView.requestLayout();
        });
    
    control.getIntraLineHighlights().addListener(
        (ListChangeListener<Object>) change -> {
          contentView.requestLayout();
        });
    

    registerListChangeListener(control.getParagraphs(), change -> {
      invalidateMetrics();
      paragraphsDirty = true;
      // Each change block is applied to the viewport in place when possible;
      // discardMeasuredGeometry makes the fallback rebuild drop measured heights as well.
      while (change.next()) {
        if (change.wasPermutated() || change.wasUpdated()
            || !paragraphViewport.change(codeArea, change.getFrom(), change.getAddedSize(),
                change.getRemovedSize(), Math.max(1, lineHeight))) {
          // The viewport could not be updated incrementally; rebuild its geometry.
          geometryDirty = true;
          discardMeasuredGeometry = true;
        }
      }
      contentView.requestLayout();
    });

    // The prompt node is created only if prompt text is in use; the listener below calls
    // createPromptNode again, which does nothing once the node exists.
    usePromptText = new UsePromptTextBinding(this, control);
    if (usePromptText.get()) {
      createPromptNode();
    }
    registerInvalidationListener(usePromptText, it -> {
      createPromptNode();
      control.requestLayout();
    });

    updateHighlightFill();
    updatePrefViewportWidth();
    updatePrefViewportHeight();

    // A control that already has focus when the skin is installed starts with an animating caret.
    if (control.isFocused()) {
      setCaretAnimating(true);
    }

    // set up selection handles
    if (SHOW_HANDLES) {
      selectionHandle1.setRotate(180.0F);

      final EventHandler<MouseEvent> dragEvent = event -> {
        this.pressX = event.getX();
        this.pressY = event.getY();
        handlePressed = true;
        event.consume();
      };
      final EventHandler<MouseEvent> releaseEvent = event -> handlePressed = false;
      caretHandle.setOnMousePressed(dragEvent);
      selectionHandle1.setOnMousePressed(dragEvent);
      selectionHandle2.setOnMousePressed(dragEvent);
      caretHandle.setOnMouseReleased(releaseEvent);
      selectionHandle1.setOnMouseReleased(releaseEvent);
      selectionHandle2.setOnMouseReleased(releaseEvent);

      caretHandle.setOnMouseDragged((MouseEvent event) -> {
        positionCaret(getIndex(event.getX(), event.getY()), false);
        event.consume();
      });

      selectionHandle1.setOnMouseDragged((MouseEvent event) -> {
        // extend selection to new point
        positionCaret(getIndex(event.getX(), event.getY()), true);
        event.consume();
      });

      selectionHandle2.setOnMouseDragged(e -> {
        CodeInputControl ctrl = getSkinnable();
        Text node = getTextNode(e.getX(), e.getY());
        Point2D b = node.localToScene(0, 0);
        // Converts the drag point into the coordinates of the run under it, removing the press
        // offset inside the handle and adding half the handle width.
        double x = e.getSceneX() - b.getX() - pressX + selectionHandle2.getWidth() / 2;
        double y = e.getSceneY() - b.getY() - pressY - 6;

        final Point2D p = translateCaretPosition(new Point2D(x, y));
        HitInfo hit = node.hitTest(p);
        // The selection is normalised so the anchor comes before the caret, and then the caret is
        // moved to extend it.
        if (ctrl.getAnchor() > ctrl.getCaretPosition()) {
          ctrl.selectRange(ctrl.getCaretPosition(), ctrl.getAnchor());
        }

        // A hit on the first character of the run does not move the caret.
        if (hit.getCharIndex() > 0) {
          positionCaret(getIndex(e.getX(), e.getY()), true);
        }
        e.consume();
      });
    }
  }

      
  @Override
  protected void invalidateMetrics() {
    computedMinWidth = Double.NEGATIVE_INFINITY;
    computedMinHeight = Double.NEGATIVE_INFINITY;
    computedPrefWidth = Double.NEGATIVE_INFINITY;
    computedPrefHeight = Double.NEGATIVE_INFINITY;
  }

  @Override
  protected void layoutChildren(double x, double y, double w, double h) {
    // The scroll pane fills the control; everything inside it is laid out by ContentView.
    scrollPane.resizeRelocate(x, y, w, h);
  }

  @Override
  protected void updateHighlightFill() {
    // Applies the highlight fill to the fill and the stroke of each selection path; ContentView
    // calls this once, after it places selectionPath in the group.
    for (Node node : selectionHighlightGroup.getChildren()) {
      Path rect = (Path) node;
      rect.setFill(highlightFillProperty().get());
      rect.setFillRule(FillRule.NON_ZERO);
      rect.setStroke(highlightFillProperty().get());
    }
  }

  /**
   * Maps a point in content coordinates to a document hit. It tests each run of each built
   * paragraph against a fixed sequence of regions; the first region that holds the point decides,
   * and the point is shifted into that run's coordinates for Text.hitTest. Offsets add each run's
   * length plus one per paragraph break, starting from firstParagraphOffset. For example, with
   * paragraphs "ab" and "cde" starting at offset 0, the runs of the second paragraph start at 3.
   * The result is null when no region matches.
   */
  public GlobalHitInfo getIndex(final double x, final double y) {
    // The built nodes must match the current text before offsets can be counted.
    if (geometryDirty || paragraphsDirty) {
      updateViewport();
    }

    int offset = firstParagraphOffset();
    ObservableList<Node> nodes = paragraphNodes.getChildren();

    for (int i = 0; i < nodes.size(); i++) {
      TextFlow node = (TextFlow) nodes.get(i);
      ObservableList<Node> families = node.getChildren();

      for (int j = 0; j < families.size(); j++) {
        Text text = (Text) families.get(j);
        Bounds textBounds = text.getBoundsInLocal();

        // The point lies above the first paragraph and to the left of it, so the first run is hit.
        if (i == 0 && j == 0 && x < node.getLayoutX() && y < node.getLayoutY()) {
          final Point2D p = translateCaretPosition(
              new Point2D(x - node.getLayoutX(), y - node.getLayoutY()));

          HitInfo hit = text.hitTest(p);
          return new GlobalHitInfo(hit.getCharIndex() + offset,
              hit.getInsertionIndex() + offset, hit.isLeading(), text, node);
        }

        // The point lies above the first paragraph and horizontally over this run.
        if (i == 0 && x >= node.getLayoutX() + text.getLayoutX() && x < (node.getLayoutX()
            + text.getLayoutX() + textBounds.getWidth()) && y < node.getLayoutY()) {

          final Point2D p = translateCaretPosition(
              new Point2D(x - node.getLayoutX() - text.getLayoutX(),
                  y - node.getLayoutY()));

          HitInfo hit = text.hitTest(p);
          return new GlobalHitInfo(hit.getCharIndex() + offset,
              hit.getInsertionIndex() + offset, hit.isLeading(), text, node);
        }

        // The point lies above the first paragraph and to the right of its last run; x is measured
        // from that run's end.
        if (i == 0 && j == families.size() - 1
            && x >= node.getLayoutX() + text.getLayoutX() + textBounds.getWidth()
            && y < node.getLayoutY()) {

          final Point2D p = translateCaretPosition(
              new Point2D(x - node.getLayoutX() - text.getLayoutX() - textBounds.getWidth(),
                  y - node.getLayoutY()));

          HitInfo hit = text.hitTest(p);
          return new GlobalHitInfo(hit.getCharIndex() + offset,
              hit.getInsertionIndex() + offset, hit.isLeading(), text, node);
        }

        // The point lies left of a paragraph, within the vertical span of its first run.
        if (j == 0 && x < node.getLayoutX() && y >= node.getLayoutY() && y < (node.getLayoutY()
            + text.getLayoutY() + textBounds.getHeight())) {

          final Point2D p = translateCaretPosition(
              new Point2D(x - node.getLayoutX(), y - node.getLayoutY()));

          HitInfo hit = text.hitTest(p);
          return new GlobalHitInfo(hit.getCharIndex() + offset,
              hit.getInsertionIndex() + offset, hit.isLeading(), text, node);
        }

        // The point lies inside this run's box.
        if (x >= node.getLayoutX() + text.getLayoutX() && x < node.getLayoutX()
            + text.getLayoutX() + textBounds.getWidth() && y >= node.getLayoutY()
            + text.getLayoutY() && y < node.getLayoutY() + text.getLayoutY()
            + textBounds.getHeight()) {

          final Point2D p = translateCaretPosition(new Point2D(
              x - node.getLayoutX() - text.getLayoutX(),
              y - node.getLayoutY() - text.getLayoutY()));

          HitInfo hit = text.hitTest(p);
          return new GlobalHitInfo(hit.getCharIndex() + offset,
              hit.getInsertionIndex() + offset, hit.isLeading(), text, node);
        }

        // The point lies right of a paragraph's last run, within that run's vertical span.
        if (j == families.size() - 1 && x >= node.getLayoutX() + text.getLayoutX()
            && y >= node.getLayoutY()
            && y < node.getLayoutY() + text.getLayoutY() + textBounds.getHeight()) {

          final Point2D p = translateCaretPosition(
              new Point2D(x - node.getLayoutX() - text.getLayoutX(),
                  y - node.getLayoutY()));

          HitInfo hit = text.hitTest(p);
          return new GlobalHitInfo(hit.getCharIndex() + offset,
              hit.getInsertionIndex() + offset, hit.isLeading(), text, node);
        }

        // The point lies below the last built paragraph and to the left of it.
        if (i == nodes.size() - 1 && j == 0 && x < node.getLayoutX()
            && y >= node.getLayoutY() + text.getLayoutY() + textBounds.getHeight()) {
          final Point2D p = translateCaretPosition(
              new Point2D(x - node.getLayoutX(),
                  y - node.getLayoutY() - text.getLayoutY() - textBounds.getHeight()));
          HitInfo hit = text.hitTest(p);
          return new GlobalHitInfo(hit.getCharIndex() + offset,
              hit.getInsertionIndex() + offset, hit.isLeading(), text, node);
        }

        // The point lies below the last built paragraph and over a run whose bottom is the
        // paragraph's bottom, which is a run on its last visual line.
        if (i == nodes.size() - 1
            && Math.abs(text.getLayoutY() + textBounds.getHeight() - node.getHeight()) < 0.5
            && x >= node.getLayoutX() + text.getLayoutX()
            && x < node.getLayoutX() + text.getLayoutX() + textBounds.getWidth()
            && y >= node.getLayoutY() + text.getLayoutY() + textBounds.getHeight()) {
          final Point2D p = translateCaretPosition(
              new Point2D(x - node.getLayoutX() - text.getLayoutX(),
                  y - node.getLayoutY() - text.getLayoutY() - textBounds.getHeight()));
          HitInfo hit = text.hitTest(p);
          return new GlobalHitInfo(hit.getCharIndex() + offset,
              hit.getInsertionIndex() + offset, hit.isLeading(), text, node);
        }

        // The point lies below the last built paragraph and to the right of its last run.
        if (i == nodes.size() - 1 && j == families.size() - 1
            && x >= node.getLayoutX() + text.getLayoutX()
            && y >= node.getLayoutY() + text.getLayoutY() + textBounds.getHeight()) {
          final Point2D p = translateCaretPosition(
              new Point2D(x - node.getLayoutX() - text.getLayoutX(),
                  y - node.getLayoutY() - text.getLayoutY() - textBounds.getHeight()));
          HitInfo hit = text.hitTest(p);
          return new GlobalHitInfo(hit.getCharIndex() + offset,
              hit.getInsertionIndex() + offset, hit.isLeading(), text, node);
        }
        offset += text.getText().length();
      }
      // Counts the paragraph break between this paragraph and the next.
      offset++;
    }

    return null;
  }
  /**
   * Builds a rectangular selection. For each paragraph from the one holding the lower index to the
   * one holding the higher, the columns between the x positions a and b become one range clamped
   * to that paragraph. Built paragraphs are hit at their vertical middle through getIndex; other
   * paragraphs are laid out in a throwaway node at the current content width and hit there.
   * Example: a paragraph starting at 40 with length 10, and hits at 35 and 55, gives [40, 50].
   */
  public List<IndexRange> getColumnSelectionRanges(final double a, final double b, final int aIndex,
      final int bIndex) {
    int startIndex = Math.min(aIndex, bIndex);
    int endIndex = Math.max(aIndex, bIndex);
    double start = Math.min(a, b);
    double end = Math.max(a, b);
    List<IndexRange> ranges = new ArrayList<>();
    // The viewport must be current so that atPosition and firstParagraph agree with the built
    // nodes.
    updateViewport();
    int paragraph = paragraphViewport.atPosition(startIndex);
    int lastParagraph = paragraphViewport.atPosition(endIndex);

    for (int index = paragraph; index <= lastParagraph; index++) {
      int paragraphIndex = paragraphViewport.start(index);
      int paragraphEndIndex = paragraphIndex + codeArea.getParagraphLength(index);
      int visibleIndex = index - firstParagraph;
      if (visibleIndex >= 0 && visibleIndex < paragraphNodes.getChildren().size()) {
        TextFlow node = (TextFlow) paragraphNodes.getChildren().get(visibleIndex);
        double lineY = node.getLayoutY() + node.getBoundsInLocal().getHeight() / 2;
        GlobalHitInfo first = getIndex(start, lineY);
        GlobalHitInfo last = getIndex(end, lineY);

        if (first != null && last != null) {
          int left = Math.max(paragraphIndex,
              Math.min(first.getInsertionIndex(), paragraphEndIndex));
          int right = Math.max(paragraphIndex,
              Math.min(last.getInsertionIndex(), paragraphEndIndex));
          ranges.add(IndexRange.normalize(left, right));
        }
      } else {
        TextFlow detached = createParagraphNode(codeArea.getParagraphs().get(index).toString());
        // The throwaway node is laid out at the content width less the insets, and at least 1,
        // matching the width that layoutChildren uses.
        layoutDetachedParagraph(detached, Math.max(1, contentView.getWidth() - contentView.snappedLeftInset() - contentView.snappedRightInset()));
        // Detached nodes start at x 0, so the left inset is removed from the x positions first.
        int left = paragraphIndex + hitDetachedParagraph(detached,
            start - contentView.snappedLeftInset());
        int right = paragraphIndex + hitDetachedParagraph(detached,
            end - contentView.snappedLeftInset());
        ranges.add(IndexRange.normalize(left, right));
      }
    }
    return ranges;
  }

  /**
   * Places a paragraph's runs left to right by hand at the given width; ContentView also uses it
   * for built nodes. With wrapping on, a run that no longer fits starts a new line, and a run
   * wider than the rest of its line gets a wrapping width and takes as many lines as its wrapped
   * height needs. Runs shorter than a line are aligned to the bottom of it. The resulting height
   * goes into prefHeight, which callers read as the paragraph's height.
   */
  private void layoutDetachedParagraph(TextFlow paragraph, double wrapWidth) {
    double x = 0;
    double y = 0;
    for (Node node : paragraph.getChildren()) {
      Text t = (Text) node;
      double width = computeTextWidth(t.getText(), t.getFont(), 0, codeArea.tabSizeProperty().get());
      // A run that starts partway along a line and would overflow moves to the next line first.
      if (x > 0 && x + width > wrapWidth && codeArea.isWrapText()) {
        y += lineHeight;
        x = 0;
      }
      t.setLayoutX(Math.round(x));
      t.setLayoutY(Math.round(y));
      if (x + width > wrapWidth && codeArea.isWrapText()) {
        t.setWrappingWidth(wrapWidth);
        // Example: with lineHeight 20, a wrapped run 45 high advances y by 60, which is three
        // whole lines, and the next run starts at x 0.
        y += lineHeight * Math.ceil(t.getBoundsInParent().getHeight() / lineHeight);
        x = 0;
      } else {
        t.setWrappingWidth(0);
        if (t.getBoundsInParent().getHeight() < lineHeight) {
          t.setLayoutY(y + lineHeight - t.getBoundsInParent().getHeight());
        }
        x += width;
      }
    }
    // If the last run closed a wrapped block (x is 0), y already counts its lines; otherwise the
    // open line adds one more. An empty paragraph still gets one line.
    paragraph.setPrefHeight(x == 0 ? Math.max(y, lineHeight) : y + lineHeight);
  }

  /**
   * Finds the run nearest to (x, vertical centre) by squared distance to its bounds, which is zero
   * inside them, then hit-tests that run and clamps the insertion index to the run's length. The
   * result is an offset within the paragraph, and the first run wins ties. This relies on
   * createParagraphNode giving every paragraph at least one run.
   */
  private int hitDetachedParagraph(TextFlow paragraph, double x) {
    double centerY = paragraph.getPrefHeight() / 2;
    double bestDistance = Double.POSITIVE_INFINITY;
    Text bestText = null;
    int offset = 0;
    int bestOffset = 0;
    for (Node node : paragraph.getChildren()) {
      Text text = (Text) node;
      Bounds bounds = text.getBoundsInParent();
      double dx = Math.max(bounds.getMinX() - x, Math.max(0, x - bounds.getMaxX()));
      double dy = Math.max(bounds.getMinY() - centerY, Math.max(0, centerY - bounds.getMaxY()));
      double distance = dx * dx + dy * dy;
      if (distance < bestDistance) {
        bestDistance = distance;
        bestText = text;
        bestOffset = offset;
      }
      offset += text.getText().length();
    }

    return bestOffset + Math.max(0, Math.min(bestText.hitTest(
        new Point2D(x - bestText.getLayoutX(), centerY - bestText.getLayoutY())).getInsertionIndex(),
        bestText.getText().length()));
  }

  public void addUnderlineAtPosition(double x, double y) {
    // Takes an x that includes the gutter, so the gutter width is removed before hit testing. The
    // whole run under the pointer is underlined, and any missing part of the hit hides the
    // underline.
    GlobalHitInfo result = getIndex(x - gutter.getWidth(), y);
    if (result == null) {
      mouseUnderlinePath.setVisible(false);
      return;
    }

    Text text = result.getTextNode();
    if (text == null) {
      mouseUnderlinePath.setVisible(false);
      return;
    }
    String textStr = text.getText();
    if (textStr == null) {
      mouseUnderlinePath.setVisible(false);
      return;
    }

    TextFlow node = result.getTextFlow();
    if (node == null) {
      mouseUnderlinePath.setVisible(false);
      return;
    }

    double nodeLayoutX = node.getLayoutX();
    double nodeLayoutY = node.getLayoutY();

    Bounds rect = text.getBoundsInParent();

    mouseUnderlineStart.setX(nodeLayoutX + rect.getMinX());
    mouseUnderlineStart.setY(nodeLayoutY + rect.getMaxY());

    mouseUnderlineEnd.setX(nodeLayoutX + rect.getMaxX());
    mouseUnderlineEnd.setY(nodeLayoutY + rect.getMaxY());

    mouseUnderlinePath.setVisible(true);
  }
  
  public void clearUnderlines() {
    mouseUnderlinePath.setVisible(false);
  }
    
  @Override
  public void moveCaret(CodeInputControlSkin.TextUnit unit, CodeInputControlSkin.Direction dir,
      boolean select) {
    switch (unit) {
      case CHARACTER:
        switch (dir) {
          // LEFT falls through to RIGHT, and nextCharacterVisually receives the direction as a
          // flag.
          case LEFT:

          case RIGHT:
            nextCharacterVisually(dir == Direction.RIGHT);
            break;
          default:
            throw new IllegalArgumentException("" + dir);
        }
        
        break;
      case LINE:
        switch (dir) {
          case UP:
            previousLine(select);
            break;
          case DOWN:
            nextLine(select);
            break;
          case BEGINNING:
            // On macOS, selecting to a line edge also asks for word traversal; on other platforms
            // that flag is false.
            lineStart(select, select && PlatformUtil.isMac());
            break;
          case END:
            lineEnd(select, select && PlatformUtil.isMac());
            break;
          default:
            throw new IllegalArgumentException("" + dir);
        }
        break;
      case PAGE:
        switch (dir) {
          case UP:
            previousPage(select);
            break;
          case DOWN:
            nextPage(select);
            break;
          default:
            throw new IllegalArgumentException("" + dir);
        }
        break;
      case PARAGRAPH:
        switch (dir) {
          // UP and DOWN go to the start or end of the paragraph and move into the previous or next
          // paragraph when the caret is already there; BEGINNING and END stay within the current
          // paragraph.
          case UP:
            paragraphStart(true, select);
            break;
          case DOWN:
            paragraphEnd(true, select);
            break;
          case BEGINNING:
            paragraphStart(false, select);
            break;
          case END:
            paragraphEnd(false, select);
            break;
          default:
            throw new IllegalArgumentException("" + dir);
        }
        break;
      default:
        throw new IllegalArgumentException("" + unit);
    }
  }

  private void nextCharacterVisually(boolean moveRight) {
    // Swap the direction for right-to-left orientation.
    if (isRTL()) {
      moveRight = !moveRight;
    }
    Bounds area = caretPath.getLayoutBounds();
    // A caret path of four elements is a split caret; only its first segment is used as the
    // caret's box.
    if (caretPath.getElements().size() == 4) {
      area = new Path(caretPath.getElements().get(0), caretPath.getElements().get(1))
          .getLayoutBounds();
    }
    // Probes just beyond the caret's edge in the direction of movement, at the caret's vertical
    // middle.
    double x = moveRight ? area.getMaxX() : area.getMinX();
    double y = (area.getMinY() + area.getMaxY()) / 2;
    GlobalHitInfo hit = getIndex(caretPath.getLayoutX() + x, caretPath.getLayoutY() + y);
    if (hit == null) {
      return;
    }
    Text text = hit.getTextNode();
    // Offset from the caret path's origin to the hit run's origin, used to test the probe point in
    // the run's own coordinates.
    double dx = hit.getTextFlow().getLayoutX() + text.getLayoutX() - caretPath.getLayoutX();
    double dy = hit.getTextFlow().getLayoutY() + text.getLayoutY() - caretPath.getLayoutY();
    HitInfo info = text.hitTest(new Point2D(x - dx, y - dy));
    boolean leading = info.isLeading();
    Path p = new Path(text.rangeShape(info.getCharIndex(), info.getCharIndex() + 1));
    p.setLayoutX(dx);
    p.setLayoutY(dy);

    // If the glyph at the probe reaches past the caret's edge in the direction of movement, the
    // caret can step over that glyph on this line.
    if (moveRight && p.getBoundsInParent().getMaxX() > area.getMaxX() || !moveRight
        && p.getBoundsInParent().getMinX() < area.getMinX()) {
      // The hit side is flipped, so the caret lands on the far side of the glyph.
      positionCaret(hit.getCharIndex() + (leading ? 1 : 0), !leading, false, false);
    } else {
      // Move up or down a line so we can be at the very beginning or end and
      // continue moving.
      int cp = codeArea.getCaretPosition();
      // Otherwise the line is used up: moving right goes to the start of the next line and moving
      // left to the end of the previous one. If that leaves the caret where it was, as on the last
      // or first line, the control steps one character instead.
      targetCaretX = moveRight ? 0 : Double.MAX_VALUE;
      downLines(moveRight ? 1 : -1, false, false);
      targetCaretX = -1;
      if (cp == codeArea.getCaretPosition()) {
        if (moveRight) {
          codeArea.forward();
        } else {
          codeArea.backward();
        }
      }
    }
  }

  private void downLines(int direction, boolean select, boolean wordTraversal) {
    getTextNode(caretPath.getLayoutX(), caretPath.getLayoutY());
    Bounds area = caretPath.getLayoutBounds();
    // Center of the caret, moved by the given number of lines.
    double y = (area.getMinY() + area.getMaxY()) / 2 + direction * lineHeight;
    // Keeps the remembered column across consecutive vertical moves, while the first move starts
    // from the caret's right edge. Example: after leaving column x 120 and passing through a short
    // line, the next line is hit at x 120 again.
    double x = targetCaretX >= 0 ? targetCaretX : caretPath.getLayoutX() + area.getMaxX();
    GlobalHitInfo hit = getIndex(x, caretPath.getLayoutY() + y);
    if (hit == null) {
      return;
    }

    Text textNode = hit.getTextNode();
    // Load the caret shape of the target text node into the scratch caret path.
    tmpCaretPath.getElements().clear();
    tmpCaretPath.getElements().addAll(textNode.getCaretShape());
    tmpCaretPath.setLayoutX(textNode.getLayoutX());
    tmpCaretPath.setLayoutY(textNode.getLayoutY());
    positionCaret(hit.getInsertionIndex(), hit.isLeading(), select, wordTraversal);
    // Stores the column for the next vertical move; callers that set an explicit target reset it
    // to -1 afterwards.
    targetCaretX = x;
  }

  private void previousLine(boolean select) {
    downLines(-1, select, false);
  }

  private void nextLine(boolean select) {
    downLines(1, select, false);
  }

  private void previousPage(boolean select) {
    Bounds port = scrollPane.getViewportBounds();
    // A page is the number of whole lines in the viewport; for example, a 300 px viewport at 20 px
    // per line moves 15 lines.
    downLines(-(int) (port.getHeight() / lineHeight), select, false);
  }

  private void nextPage(boolean select) {
    Bounds port = scrollPane.getViewportBounds();
    downLines((int) (port.getHeight() / lineHeight), select, false);
  }

  private void lineStart(boolean select, boolean wordTraversal) {
    // Mark so that we use the right target when sliding up/down
    targetCaretX = 0;
    downLines(0, select, wordTraversal);
    targetCaretX = -1;
  }

  private void lineEnd(boolean select, boolean wordTraversal) {
    // Mark so that we use the right target when sliding up/down
    targetCaretX = Double.MAX_VALUE;
    downLines(0, select, wordTraversal);
    targetCaretX = -1;
  }

  /**
   * Does nothing at offset 0. When previousIfAtBeginning is set, a caret already at a paragraph
   * start steps back one character into the previous paragraph, so that paragraph's start is
   * chosen. Example: with paragraphs starting at 0 and 10, a caret at 10 goes to 0 and a caret at
   * 14 goes to 10.
   */
  private void paragraphStart(boolean previousIfAtBeginning, boolean select) {
    updateViewport();
    CodeInputControl control = getSkinnable();
    int ci = control.getCaretPosition();
    if (ci > 0) {
      int paragraph = paragraphViewport.atPosition(ci);
      if (previousIfAtBeginning && ci == paragraphViewport.start(paragraph)) {
        --ci;
      }

      paragraph = paragraphViewport.atPosition(ci);
      int f = paragraphViewport.start(paragraph);
      if (select) {
        control.selectPositionCaret(f);
      } else {
        control.positionCaret(f);
        setForwardBias(true);
      }
    }
  }

  /**
   * On most platforms this moves to the offset just before a paragraph's newline; on Windows it
   * moves to just after it. With nextIfAtEnd set and the caret on a newline, the search starts
   * past that newline, in the next paragraph. Example with "ab\ncd\n": elsewhere, a caret at 2
   * goes to 5; on Windows, a caret at 2 goes to 3, and from 0 it goes to 2 and then past the
   * newline to 3. Nothing happens at the end of the text.
   */
  private void paragraphEnd(boolean nextIfAtEnd, boolean select) {
    updateViewport();
    CodeInputControl control = getSkinnable();
    int paragraphIndex;
    int position = control.getCaretPosition();
    int length = codeArea.getLength();
    boolean atTerminator = false;
    boolean isWindows = PlatformUtil.isWindows();
    if (position < length) {
      if (nextIfAtEnd && codeArea.getText(position, position + 1).charAt(0) == '\n') {
        ++position;
        atTerminator = true;
      }
      if (!isWindows || !atTerminator) {
        paragraphIndex = paragraphViewport.atPosition(position);
        position = paragraphViewport.start(paragraphIndex) + codeArea
            .getParagraphLength(paragraphIndex);
        if (isWindows && position < length) {
          ++position;
        }
      }

      if (select) {
        codeArea.selectPositionCaret(position);
      } else {
        codeArea.positionCaret(position);
      }
    }
  }

  /**
   * Returns the underline of [start, end) from the one built run whose span holds start, in that
   * run's coordinates; the range is not carried into later runs. When start falls on a run
   * boundary, the earlier run is chosen. The result is null when start lies outside the built
   * paragraphs.
   */
  @Override
  protected PathElement[] getUnderlineShape(int start, int end) {

    CharSequence seq;
    int offset = firstParagraphOffset();

    Iterator<Node> iter = paragraphNodes.getChildren().iterator();
    while (iter.hasNext()) {
      TextFlow node = (TextFlow) iter.next();
      Iterator<Node> childIter = node.getChildren().iterator();

      while (childIter.hasNext()) {
        Text text = (Text) childIter.next();
        seq = text.textProperty().getValueSafe();
        int nextOffset = offset + seq.length();
        if (start >= offset && nextOffset >= start) {
          return text.underlineShape(start - offset, end - offset);
        }

        offset = nextOffset;
      }

      offset++;
    }
    return null;
  }
  
 
  /**
   * Works like getUnderlineShape but clips end to the run's end, so only the first run's part is
   * shaped. Example: runs "ab" and "cd" from 0 with the range [1, 4) give the shape of [1, 2) in
   * the first run.
   */
  @Override
  protected PathElement[] getRangeShape(int start, int end) {

    CharSequence seq;
    int offset = firstParagraphOffset();
    Iterator<Node> iter = paragraphNodes.getChildren().iterator();
    while (iter.hasNext()) {
      TextFlow node = (TextFlow) iter.next();
      Iterator<Node> childIter = node.getChildren().iterator();

      while (childIter.hasNext()) {
        Text text = (Text) childIter.next();
        seq = text.getText();
        int nextOffset = offset + seq.length();
        if (start >= offset && start <= nextOffset) {
          return text.rangeShape(start - offset, Math.min(end, nextOffset) - offset);
        }
        offset = nextOffset;
      }

      offset++;
    }
    return null;
  }

  public double getGutterWidth() {
    return gutter.getWidth();
  }
  
  /**
   * Lays the runs of the built paragraphs out again with a simple wrap at the content width,
   * stopping at the run that reaches overflow. The given nodes are placed at the position reached
   * there, relative to the last paragraph visited, and then added to the content. The local
   * lineHeight is taken from the first run's font and hides the field of the same name.
   */
  @Override
  protected void addHighlight(List<? extends Node> nodes, int overflow) {
    int offset = firstParagraphOffset();
    TextFlow node = null;
    Text text = null;
    int i = 0;
    boolean done = false;
    double x = 0;
    double y = 0;

    double lineHeight = 0;
    double leftInset = snappedLeftInset();
    double padding = Math.max(contentView.getWidth() - (leftInset + snappedRightInset()), 0);

    // Get an approximation to where to highlight
    Iterator<Node> iter = paragraphNodes.getChildren().iterator();
    while (iter.hasNext()) {
      node = (TextFlow) iter.next();
      x = 0;
      y = 0;
      // Iterate through children
      ObservableList<Node> children = node.getChildren();
      for (i = 0; i < children.size(); i++) {
        text = (Text) children.get(i);

        if (lineHeight == 0) {
          lineHeight = Utils.computeTextHeight(text.getFont(), "A", 0,
              text.getBoundsType());
        }

        // Determine width of text
        double width = Utils.computeTextWidth(text.getFont(), text.getText(), 0);

        // if node is greater than wrapping width
        if (i > 0 && x + width > padding) {
          // move y
          y += lineHeight;
          x = 0;
        }

        // translate children
        text.setLayoutX(x);
        text.setLayoutY(y);

        if (x + width > padding) {
          // Compute size from line to line (Wrapping width)
          text.setWrappingWidth(padding);
          x = 0;
          y += text.getBoundsInParent().getHeight();
        } else {
          text.setWrappingWidth(0);
          x += width;
        }

        // stop at the text that reaches the given offset
        int next = offset + text.textProperty().getValueSafe().length();
        // Stops at the run that contains overflow or ends exactly at it.
        if (next >= overflow) {
          done = true;
          break;
        }
        offset = next;
      }
      if (done) {
        break;
      }
      offset++;
    }

    // In case selection outside of bounds
    if (node != null && text != null) {
      // Position the highlight nodes at the computed location
      for (Node highlightNode : nodes) {
        highlightNode.setLayoutX(node.getLayoutX() + x);
        highlightNode.setLayoutY(node.getLayoutY() + y);
      }
    }

    contentView.getChildren().addAll(nodes);
  }

  @Override
  protected void removeHighlight(List<? extends Node> nodes) {
    contentView.getChildren().removeAll(nodes);
  }


  // ------------------------------ Section: Scrolling ---------------------
  private double pressX;
  private double pressY;
  private boolean handlePressed;
  private EventHandler<ScrollEvent> scrollEventFilter;
  /**
   * Remembered x position for vertical moves; -1 means none, so the next move starts from the
   * caret's right edge.
   */
  double targetCaretX = -1;
  /**
   * Width of two digits in the control's font, which is the narrowest the gutter may be.
   */
  private double minBarWidth;

  @Override
  public Point2D getMenuPosition() {
    // Laying out first brings the caret shape up to date before the base class reads the position.
    // The position is then moved out of the content's inset and scroll offset and clamped to be
    // non-negative.
    contentView.layoutChildren();
    Point2D pos = super.getMenuPosition();
    if (pos != null) {
      pos = new Point2D(
          Math.max(0,
              pos.getX() - contentView.snappedLeftInset() - getSkinnable().getScrollLeft()),
          Math.max(0,
              pos.getY() - contentView.snappedTopInset() - getSkinnable().getScrollTop()));
    }
    return pos;
  }

  public Bounds getCaretBounds() {
    // The caret's box, taken through scene coordinates into the control's own coordinates.
    return getSkinnable()
        .sceneToLocal(caretPath.localToScene(caretPath.getBoundsInLocal()));
  }

  @Override
  protected Object queryAccessibleAttribute(AccessibleAttribute attribute, Object... parameters) {

    // some attributes we have, pass to the delegate
    switch (attribute) {
      case LINE_FOR_OFFSET:
      case LINE_START:
      case LINE_END:
      case BOUNDS_FOR_RANGE:
      case OFFSET_AT_POINT:
        // Line and bounds queries go to a single run: getTextNode at (0, 0) returns the run at the
        // content origin, or else the first run of the first built paragraph.
        Text textNode = getTextNode(0, 0);
        return textNode.queryAccessibleAttribute(attribute, parameters);
      default:
        return super.queryAccessibleAttribute(attribute, parameters);
    }
  }

  @Override
  public void dispose() {
    // A second call finds no skinnable and returns. The scroll filter is removed while the control
    // can still be reached, before the base class detaches from it.
    if (getSkinnable() == null) {
      return;
    }
    getSkinnable().removeEventFilter(ScrollEvent.ANY, scrollEventFilter);
    getChildren().remove(scrollPane);
    super.dispose();
    if (behavior != null) {
      behavior.dispose();
    }
  }

  @Override
  public double computeBaselineOffset(double topInset, double rightInset, double bottomInset,
      double leftInset) {
    TextFlow node = (TextFlow) paragraphNodes.getChildren().getFirst();
    Text text = (Text) node.getChildren().getFirst();
    // Adds the control's font ascent, using the first built run's bounds type, to the top insets
    // of the content and of the control.
    return Utils.getAscent(getSkinnable().getFont(), text.getBoundsType())
        + contentView.snappedTopInset() + codeArea.snappedTopInset();
  }

  // -----------------------------Section: Content and Primitives------------------------------
  private char getCharacter(int position) {
    int col = position;
    String fullText = null;
    int parCount = paragraphNodes.getChildren().size();
    for (int i = 0; i < parCount; i++) {
      TextFlow paragraphNode = (TextFlow) paragraphNodes.getChildren().get(i);
      Iterator<Node> iter = paragraphNode.getChildren().iterator();
      while (iter.hasNext()) {
        Text text = (Text) iter.next();
        fullText = text.getText();
        if (col < (fullText.length() + 1)) {
          break;
        }
        col -= (fullText.length() + 1);
      }
    }
    return col == fullText.length() ? '\n' : fullText.charAt(col);
  }

  @Override
  protected int getInsertionPoint(double x, double y) {
    GlobalHitInfo result = getIndex(x, y);
    if (result == null) {
      // -1 means the point matched no region in getIndex.
      return -1;
    }
    return result.getInsertionIndex();
  }

  // Position relative to selection
  public void positionCaret(GlobalHitInfo result, boolean select) {

    // A null hit leaves the caret where it is.
    if (result == null) {
      return;
    }
    positionCaret(result.getInsertionIndex(), result.isLeading(), select, false);
  }

  private void positionCaret(int hitInsertionIndex, boolean isLeading, boolean select,
      boolean extendSelection) {
    int pos = hitInsertionIndex;
    // A trailing hit just after a newline is moved back before that newline with leading bias,
    // which keeps the caret at the end of the line that was pointed at. Example: in "ab\ncd", a
    // trailing hit at 3 becomes offset 2.
    boolean handleEndOfLine = previousIsNewline(pos);
    if (!isLeading && handleEndOfLine) {
      isLeading = true;
      pos--;
    }
    if (select) {
      if (extendSelection) {
        // Since we're already part of a selection, extend it.
        getSkinnable().extendSelection(pos);
      } else {
        // Start a selection from the current position
        getSkinnable().selectPositionCaret(pos);
      }
    } else {
      // Just set the new caret position and prepare to deselect
      getSkinnable().positionCaret(pos);
    }
    // Forward bias follows whether the leading edge was hit.
    setForwardBias(isLeading);
  }

  private boolean previousIsNewline(int pos) {
    // Requires pos to lie in (0, length], so that a previous character exists.
    return pos > 0 && pos <= getSkinnable().getLength()
        && getSkinnable().getText(pos - 1, pos).charAt(0) == '\n';
  }


  @Override
  public Rectangle2D getCharacterBounds(int index) {
    CodeArea control = getSkinnable();
    int textLength = control.getLength();
    // Returns the box of the character at index in viewport coordinates, with the scroll offset
    // subtracted; the index is first clamped to [0, length].
    int ci = Math.max(0, Math.min(index, textLength));
    if (geometryDirty || paragraphsDirty) {
      updateViewport();
    }
    // An offset outside the built paragraphs has no runs to measure, so this returns a zero-width
    // box one line high at the left edge of its paragraph. scrollCharacterToVisible relies on this
    // to bring the paragraph near first.
    if (ci < firstParagraphOffset() || ci >= visibleEndOffset()) {
      int paragraph = paragraphViewport.atPosition(ci);
      return new Rectangle2D(
          contentView.snappedLeftInset() - control.getScrollLeft(),
          contentView.snappedTopInset() + paragraphViewport.y(paragraph)
              + paragraphViewport.before(paragraph) - control.getScrollTop(),
          0, lineHeight);
    }
    Text selectionTarget = null;
    TextFlow selectedParagraphNode = null;
    int col = 0;
    boolean trailing = false;

    if (paragraphNodes.getChildren().isEmpty()) {
      return new Rectangle2D(0, 0, 0, 0);
    }

    int offset = firstParagraphOffset();
    int parCount = paragraphNodes.getChildren().size();
    for (int i = 0; i < parCount; i++) {
      TextFlow paragraphNode = (TextFlow) paragraphNodes.getChildren().get(i);
      int textCount = paragraphNode.getChildren().size();
      int textLengths = paragraphNode.getChildren().stream().map(Text.class::cast)
          .mapToInt(x -> x.getText().length()).sum();
      // Skips whole paragraphs, counting their runs plus one for the break, until it reaches the
      // one that holds ci; the last built paragraph takes any offset that remains.
      if (ci > offset + textLengths && i != parCount - 1) {
        offset += textLengths + 1;
        continue;
      }
      selectedParagraphNode = paragraphNode;
      int paragraphCol = Math.max(0, Math.min(ci - offset, textLengths));
      int textIdx = 0;
      for (int tidx = 0; tidx < textCount; tidx++) {
        Text value = (Text) paragraphNode.getChildren().get(tidx);
        int textEnd = textIdx + value.getText().length();
        // Picks the run that holds the column. A column on a run boundary goes to the later run,
        // and the last run takes the paragraph's end.
        if (paragraphCol < textEnd || tidx == textCount - 1) {
          selectionTarget = value;
          // Subtract to get the column inside the text node
          col = paragraphCol - textIdx;
          break;
        }
        textIdx = textEnd;
      }
      trailing = paragraphCol == textLengths;
      break;
    }

    if (selectedParagraphNode == null || selectionTarget == null) {
      return new Rectangle2D(0, 0, 0, 0);
    }

    // An empty run has no glyph, so its caret shape stands in. At a paragraph's end the last
    // character is measured, and the box is then moved to its right edge with zero width. Example:
    // run "abc" with column 3 measures [2, 3) and returns the right edge of that box.
    boolean emptyLine = (selectionTarget.getText().isEmpty());
    if (emptyLine) {
      col = 0;

    } else if (trailing) {

      col = Math.min(col, selectionTarget.getText().length()) - 1;
    } else {

      col = Math.min(col, selectionTarget.getText().length() - 1);
    }
    col = col < 0 ? 0 : col;

    characterBoundingPath.getElements().clear();

    PathElement[] caretShape = emptyLine
        ? selectionTarget.getCaretShape()
        : selectionTarget.rangeShape(col, col + 1);
    // An empty range shape, as for a line break inside the run, falls back to the caret shape.
    if (caretShape.length == 0) {
      caretShape = selectionTarget.getCaretShape();
    }

    characterBoundingPath.getElements().addAll(caretShape);
    characterBoundingPath.setLayoutX(selectedParagraphNode.getLayoutX() + selectionTarget.getLayoutX());
    characterBoundingPath.setLayoutY(selectedParagraphNode.getLayoutY() + selectionTarget.getLayoutY());

    final Bounds bnds = characterBoundingPath.getBoundsInParent();
    double minX = bnds.getMinX() - control.getScrollLeft();
    double minY = bnds.getMinY() - control.getScrollTop();
    double width = bnds.isEmpty() ? 0 : bnds.getWidth();
    double height = bnds.isEmpty() ? 0 : bnds.getHeight();
    if (trailing) {
      minX = minX + width;
      width = 0;
    }

    return new Rectangle2D(minX, minY, width, height);
  }

  @Override
  protected void scrollCharacterToVisible(final int pos) {
    // Deferred to a later turn, after the layout caused by the caret change. It scrolls in two
    // steps: first a line-high box at the paragraph's estimated y, which makes updateViewport
    // build that paragraph; then, after the content is laid out, the character's exact box.
    // Nothing happens on empty text or once the skin has been disposed.
    Platform.runLater(() -> {
      if (getSkinnable() == null) {
        return;
      }
      if (getSkinnable().getLength() == 0) {
        return;
      }
      updateViewport();
      int paragraph = paragraphViewport
          .atPosition(Math.min(pos, codeArea.getLength()));
      double y = paragraphViewport.y(paragraph)
          + contentView.snappedTopInset();
      scrollBoundsToVisible(new Rectangle2D(0, y - codeArea.getScrollTop(), 0, lineHeight));
      updateViewport();
      contentView.layoutChildren();
      scrollBoundsToVisible(getCharacterBounds(pos));
    });
  }
  
  // -----------------------------Section: Overridable Methods-------------------
  @Override
  InputBehavior getBehavior() {
    return behavior;
  }  
  
  // -----------------------------Section: Private Node Manipulation-------------------
  private void createPromptNode() {
    // Created at most once. It is added first so that it lies behind the text, and its visibility
    // is bound to whether prompt text is in use.
    if (promptNode == null && usePromptText.get()) {
      promptNode = new Text();
      contentView.getChildren().addFirst(promptNode);
      promptNode.setManaged(false);
      promptNode.getStyleClass().add("text");
      promptNode.visibleProperty().bind(usePromptText);

      promptNode.fontProperty().bind(getSkinnable().fontProperty());
      promptNode.textProperty().bind(getSkinnable().promptTextProperty());
      promptNode.fillProperty().bind((promptTextFillProperty()));
    }
  }

  private void addParagraphNode(int position, String paragraph) {
    paragraphNodes.getChildren().add(position, createParagraphNode(paragraph));
  }

  private TextFlow createParagraphNode(String paragraph) {
    CodeArea control = getSkinnable();
    TextFlow node = new TextFlow();
    // Splits the paragraph into styled runs through the syntax highlighter. The listener passed in
    // drops cached sizes and refreshes the font metrics when it fires.
    List<Text> textNodes = control.getSyntaxHighlighter().decompose(paragraph,
        control.tabSizeProperty(), (observable, oldValue, newValue) -> {
          invalidateMetrics();
          updateFontMetrics();
        },
        control.fontProperty(), highlightTextFillProperty());
    node.getChildren().addAll(textNodes);
    // A paragraph that yields no runs gets one empty Text bound to the control's font and fills,
    // so every paragraph node has a first run for the caret, hit testing and metrics.
    if (node.getChildren().isEmpty()) {
      Text text = new Text();
      text.setManaged(false);
      text.setTextOrigin(VPos.TOP);
      text.fontProperty().bind(control.fontProperty());
      text.fillProperty().bind(textFillProperty());
      text.selectionFillProperty().bind(highlightTextFillProperty());
      node.getChildren().add(text);
    }
    return node;
  }
  
  // ------------------------------ Section: Scrolling ---------------------
  // Cached vertical scroll bar of the scroll pane
  private ScrollBar verticalScrollBar;
  /**
   * True while a vvalue change is being written into scrollTop, so the scrollTop listener keeps
   * the bottom pin.
   */
  private boolean updatingFromScrollPane;

  private double getScrollTopMax() {
    // The vertical scroll bar is found once by style lookup, cached, and watched so that a change
    // in its visible amount syncs scrollTop again. Until the bar exists, each call looks for it
    // again.
    if (verticalScrollBar == null) {
      for (Node node : scrollPane.lookupAll(".scroll-bar")) {
        if (node instanceof ScrollBar scrollBar
            && scrollBar.getOrientation() == Orientation.VERTICAL) {
          verticalScrollBar = scrollBar;
          verticalScrollBar.visibleAmountProperty().addListener(observable -> queueVerticalSync());
          break;
        }
      }
    }
    if (verticalScrollBar != null) {
      double range = verticalScrollBar.getMax() - verticalScrollBar.getMin();
      double visible = verticalScrollBar.getVisibleAmount();
      // Example: range 1, visible 0.25 and a viewport 200 high give 200 × (4 − 1) = 600. Otherwise
      // the maximum is the content height minus the viewport height, never below 0.
      if (range > 0 && visible > 0 && visible < range) {
        return Math.max(0, scrollPane.getViewportBounds().getHeight()
            * (range / visible - 1));
      }
    }
    return Math.max(0, scrollPane.getContent().getLayoutBounds().getHeight()
        - scrollPane.getViewportBounds().getHeight());
  }
  
  private double getScrollLeftMax() {
    return Math
        .max(0, scrollPane.getContent().getLayoutBounds().getWidth()
            - scrollPane.getViewportBounds().getWidth());
  }

  private int getInsertionPoint(Text selectionTarget, double x, double y) {
    HitInfo hit = selectionTarget.hitTest(new Point2D(x, y));
    return hit.getInsertionIndex();
  }

  private int getNextInsertionPoint(Text selectionTarget, double x, int oldIp,
      VerticalDirection dir) {
    return 0;
  }

  final void scrollCaretToVisible() {
    CodeArea control = getSkinnable();
    // The caret's box in viewport coordinates, enlarged to include the visible touch handles; an
    // empty box, before the caret has a shape, scrolls nothing.
    Bounds b = caretPath.getBoundsInParent();
    double minX = b.getMinX() - control.getScrollLeft();
    double minY = b.getMinY() - control.getScrollTop();
    double width = b.getWidth();
    double height = b.getHeight();

    if (SHOW_HANDLES) {
      if (caretHandle.isVisible()) {
        height += caretHandle.getHeight();
      } else if (selectionHandle1.isVisible() && selectionHandle2.isVisible()) {
        minX -= selectionHandle1.getWidth() / 2;
        minY -= selectionHandle1.getHeight();
        width += selectionHandle1.getWidth() / 2 + selectionHandle2.getWidth() / 2;
        height += selectionHandle1.getHeight() + selectionHandle2.getHeight();
      }
    }

    if (width > 0 && height > 0) {
      scrollBoundsToVisible(new Rectangle2D(minX, minY, width, height));
    }
  }

  /**
   * Takes bounds in viewport coordinates and scrolls the least distance that shows them, snapping
   * fully to an end when the target is near it. For overflow at the bottom, the new value is
   * scrollTop + top inset + maxY − viewport height; for example, 100 + 5 + 310 − 300 = 115.
   * Horizontally a 6-pixel margin is kept beyond the bounds.
   */
  private void scrollBoundsToVisible(Rectangle2D bounds) {

    CodeArea control = getSkinnable();
    Bounds viewport = scrollPane.getViewportBounds();
    double viewportWidth = viewport.getWidth();
    double viewportHeight = viewport.getHeight();

    double scrollX = control.getScrollTop();
    double scrollY = control.getScrollLeft();

    if (bounds.getMinY() < 0) {
      double newVValue = scrollX + bounds.getMinY();
      // A position within the top inset snaps to 0, so the padding is shown as well.
      if (newVValue <= contentView.snappedTopInset()) {
        newVValue = 0.0;
      }
      control.setScrollTop(newVValue);
    } else if (contentView.snappedTopInset() + bounds.getMaxY() > viewportHeight) {

      double newVValue = scrollX + contentView.snappedTopInset() + bounds.getMaxY()
          - viewportHeight;
      if (newVValue >= getScrollTopMax() - contentView.snappedBottomInset()) {
        newVValue = getScrollTopMax();
      }
      control.setScrollTop(newVValue);
    }

    if (bounds.getMinX() < 0) {
      double newHValue = scrollY + bounds.getMinX() - 6;
      if (newHValue <= contentView.snappedLeftInset() + 6) {
        newHValue = 0.0;
      }
      control.setScrollLeft(newHValue);
    } else if (contentView.snappedLeftInset() + bounds.getMaxX() > viewportWidth) {

      double newHValue = scrollY + contentView.snappedLeftInset()
          + bounds.getMaxX() - viewportWidth + 6;
      if (newHValue >= getScrollLeftMax() - contentView.snappedRightInset() - 6) {
        newHValue = getScrollLeftMax();
      }
      control.setScrollLeft(newHValue);
    }
  }

  final void updatePrefViewportWidth() {
    // The preferred width is the preferred column count in 'W' widths plus the horizontal insets;
    // for example, 80 columns at 8 px with 4 px insets on each side give 648. The minimum is one
    // column.
    int columns = codeArea.getPrefColumnCount();
    scrollPane.setPrefViewportWidth(
        columns * characterWidth + contentView.snappedLeftInset() + contentView.snappedRightInset());
    scrollPane.setMinViewportWidth(
        characterWidth + contentView.snappedLeftInset() + contentView.snappedRightInset());
  }

  final void updatePrefViewportHeight() {
    // The preferred height is the preferred row count in line heights plus the vertical insets;
    // the minimum is one line.
    int lines = codeArea.getPrefRowCount();
    scrollPane.setPrefViewportHeight(lines * lineHeight + contentView.snappedTopInset()
        + contentView.snappedBottomInset());
    scrollPane.setMinViewportHeight(
        lineHeight + contentView.snappedTopInset() + contentView.snappedBottomInset());
  }

  private void updateFontMetrics() {
    TextFlow paragraph = (TextFlow) paragraphNodes.getChildren().getFirst();
    Text text = (Text) paragraph.getChildren().getFirst();
    // lineHeight is measured from a fixed sample string in the control's font with logical
    // vertical-centre bounds, and characterWidth is the width of 'W' from the font metrics.
    // Marking the geometry dirty makes the next layout estimate every paragraph position again
    // from the new height.
    lineHeight = Utils.computeTextHeight(codeArea.getFont(), "1A\u4eba", 0, TextBoundsType.LOGICAL_VERTICAL_CENTER);
    characterWidth = fontMetrics.get().getCharWidth('W');
    geometryDirty = true;
    contentView.requestLayout();
  }

  private double getTextTranslateX() {
    return contentView.snappedLeftInset();
  }

  private double getTextTranslateY() {
    return contentView.snappedTopInset();
  }

  private double getTextLeft() {
    return 0;
  }

  // Returns the point unchanged.
  private Point2D translateCaretPosition(final Point2D p) {
    return p;
  }

  Text getTextNode(double x, double y) {
    // Returns the run whose box holds the point in content coordinates, or the first run of the
    // first built paragraph when no run does.
    Iterator<Node> iter = paragraphNodes.getChildren().iterator();
    while (iter.hasNext()) {
      TextFlow node = (TextFlow) iter.next();
      ObservableList<Node> families = node.getChildren();
      for (int i = 0; i < families.size(); i++) {
        Text text = (Text) families.get(i);
        Bounds textBounds = text.getBoundsInLocal();
        if (x >= node.getLayoutX() + text.getLayoutX() && x < (node.getLayoutX()
            + text.getLayoutX() + textBounds.getWidth()) && y >= node.getLayoutY() + text
            .getLayoutY()
            && y < node.getLayoutY() + text.getLayoutY() + textBounds.getHeight()) {
          return text;
        }
      }
    }
    TextFlow node = (TextFlow) paragraphNodes.getChildren().getFirst();
    return (Text) node.getChildren().getFirst();
  }
  
  final void updateTextNodeCaretPos(int pos, Text textNode) {
    // With backward bias the caret sits on the trailing edge of the previous character, so pos 3
    // becomes caret position 2 with bias false; forward bias uses pos itself.
    if (isForwardBias()) {
      textNode.setCaretPosition(pos);
    } else {
      textNode.setCaretPosition(pos - 1);
    }
    textNode.caretBiasProperty().set(isForwardBias());
  }
  

  void setHandlePressed(boolean state) {
    handlePressed = state;
  }
  
  ScrollPane getScrollPane() {
    return scrollPane;
  }
  
  Text getPromptNode() {
    return promptNode;
  }

  public double getLineYPosition(int index) {
    ObservableList<Node> children = paragraphNodes.getChildren();
    // Top of a paragraph's text in content coordinates, after any extra space before it; this also
    // works for paragraphs that are not built. The result is -1 for an index outside the
    // document's paragraphs.
    if (index >= 0 && index < paragraphViewport.size()) {
      return contentView.snappedTopInset() + paragraphViewport.y(index)
          + paragraphViewport.before(index);
    }
    return -1;
  }

  void addLineNumber(int index, double lineHeight) {
    // Shows the 1-based number of paragraph index in gutter slot index, at the top of the
    // paragraph's text.
    addLineNumber(index, lineHeight, String.valueOf(index + 1), null, null,
        getLineYPosition(index));
  }

  final void applyDecorStyleClass(Node node, String styleClass) {
    // Swaps the decoration style class on a node. The class added last time is remembered under a
    // property key and removed first, then the new class is added and remembered. A null or blank
    // class, or one the node already has from elsewhere, leaves nothing remembered, so a later
    // call will not remove it.
    final String key = "code-area-decoration-style-class";
    Object prev = node.getProperties().get(key);
    if (prev instanceof String old && !old.isBlank()) {
      node.getStyleClass().remove(old);
    }
    if (styleClass != null && !styleClass.isBlank()
        && !node.getStyleClass().contains(styleClass)) {
      node.getStyleClass().add(styleClass);
      node.getProperties().put(key, styleClass);
    } else {
      node.getProperties().remove(key);
    }
  }

  final void addLineNumber(int index, double lineHeight, String text,
      Color backgroundColor, String styleClass, double y) {
    Label lineLabel;
    // Slots are reused by index: an existing label gets new text and height, and otherwise a new
    // label is appended. Slots must therefore be filled in increasing order from 0 with no gaps,
    // as layoutGutter does.
    if (index < gutter.getChildren().size()) {
      // reuse existing label in gutter
      lineLabel = (Label) gutter.getChildren().get(index);
      lineLabel.setText(text);
      lineLabel.setPrefHeight(lineHeight);
    } else {
      lineLabel = new Label(text);
      lineLabel.setManaged(false);

      // The label consumes its context-menu request and fires a copy on the gutter, whose handler
      // is bound to the control's gutter handler.
      lineLabel.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> {
        e.consume();
        gutter.fireEvent(e.copyFor(gutter, gutter));
      });

      lineLabel.setPadding(new Insets(0, 0, 0, 0));
      lineLabel.setAlignment(Pos.TOP_RIGHT);
      lineLabel.setPrefHeight(lineHeight);
      lineLabel.setMinWidth(Double.NEGATIVE_INFINITY);
      lineLabel.setOnContextMenuRequested(
          e -> e.consume());
      lineLabel.fontProperty().bind(codeArea.fontProperty());
      lineLabel.textFillProperty().bind(textFillProperty());
      gutter.getChildren().add(lineLabel);
    }

    if (backgroundColor != null) {
      lineLabel.setBackground(new Background(
          new BackgroundFill(backgroundColor, CornerRadii.EMPTY, Insets.EMPTY)));
    } else {
      lineLabel.setBackground(null);
    }
    applyDecorStyleClass(lineLabel, styleClass);

    // The label is unmanaged, so the gutter does not size it: CSS is applied, then the label is
    // placed at y with the gutter's preferred width and one line of height, and laid out at once.
    lineLabel.applyCss();
    lineLabel.resizeRelocate(0, y, gutter.getPrefWidth(), lineHeight);
    lineLabel.layout();
  }

  public static double computeTextWidth(String text, Font font, double wrappingWidth, int tabSize) {
    // Measures with the toolkit's own text layout, so tabs expand to the given tab size; a null
    // text counts as empty.
    if (layout == null) {
      layout = Toolkit.getToolkit().getTextLayoutFactory().createLayout();
    }
    layout.setTabSize(tabSize);
    layout.setContent(text != null ? text : "", FontHelper.getNativeFont(font));
    layout.setWrapWidth((float) wrappingWidth);
    return layout.getBounds().getWidth();
  }
  
  private void onTextChanged(CodeArea control, Observable valueModel) {
    // clear cached metrics
    invalidateMetrics();
    // replace the text of the first node
    ((Text) paragraphNodes.getChildren().getFirst())
        .setText(control.textProperty().getValueSafe());
    contentView.requestLayout();
  }

  // ------------------------------------------------------------ Section: Pointer support

  /** A scene point in the coordinates of the content (where paragraph nodes are placed). */
  public Point2D contentPoint(double sceneX, double sceneY) {
    return contentView.sceneToLocal(sceneX, sceneY);
  }

  /** Whether a scene point falls inside the scroll pane's viewport (not on its scroll bars). */
  public boolean isInViewport(double sceneX, double sceneY) {
    // sceneToLocal gives null when the transform cannot be inverted, and that case counts as
    // outside.
    Point2D p = scrollPane.sceneToLocal(sceneX, sceneY);
    Bounds viewport = scrollPane.getViewportBounds();
    return p != null && p.getX() - scrollPane.snappedLeftInset() < viewport.getWidth()
        && p.getY() - scrollPane.snappedTopInset() < viewport.getHeight();
  }

  /**
   * The text pane of the skin ("content"): it lays out the materialized paragraph nodes at their
   * viewport positions, measures them back into the geometry, and draws the caret, selection,
   * decorations and gutter line numbers for the visible range.
   */
  static final class ContentView extends Pane {

    private final CodeAreaSkin skin;
    /**
     * Holds the line backgrounds and empty-line placeholders, rebuilt on each layout.
     */
    private final Group decorations = new Group();
    private final Path errorPath = new Path();
    private final Path selectionPath = new Path();
    /**
     * The run that last showed the caret, so its caret can be cleared when the caret moves to
     * another run.
     */
    private Text caretText;

    ContentView(CodeAreaSkin skin) {
      this.skin = skin;
      getStyleClass().add("content");
      // decorations and errorPath are added first, so they lie beneath everything the skin adds
      // later.
      decorations.setManaged(false);
      decorations.setMouseTransparent(true);
      errorPath.setManaged(false);
      errorPath.getStyleClass().add("error-underline");
      errorPath.setStroke(Color.RED);
      errorPath.setMouseTransparent(true);
      getChildren().addAll(decorations, errorPath);
    }

    private CodeArea area() {
      return skin.codeArea;
    }

    @Override
    protected double computePrefHeight(double width) {
      if (skin.codeArea == null) {
        return 0;
      }
      // Uses the height of all paragraphs from the viewport, built or not, so the scroll bar
      // covers the whole document.
      return snappedTopInset() + skin.paragraphViewport.totalHeight() + snappedBottomInset();
    }

    @Override
    protected double computePrefWidth(double height) {
      if (skin.codeArea == null) {
        return 0;
      }
      // With wrapping the preferred width is one character, leaving the width to the scroll pane's
      // fit-to-width; otherwise it is the widest measured line. Two pixels are added in both
      // cases.
      double text = area().isWrapText() ? skin.characterWidth : skin.paragraphViewport.maxWidth();
      return snappedLeftInset() + text + snappedRightInset() + 2;
    }

    @Override
    protected double computeMinWidth(double height) {
      return snappedLeftInset() + skin.characterWidth + snappedRightInset();
    }

    @Override
    protected double computeMinHeight(double width) {
      // At least the viewport height, so the gutter runs down the whole visible area.
      Bounds viewport = skin.scrollPane == null ? null : skin.scrollPane.getViewportBounds();
      return Math.max(snappedTopInset() + skin.lineHeight + snappedBottomInset(),
          viewport == null ? 0 : viewport.getHeight());
    }

    @Override
    protected void layoutChildren() {
      CodeArea area = area();
      if (area == null) {
        return;
      }
      // Builds the paragraphs for the current scroll position first.
      skin.updateViewport();
      ParagraphViewport viewport = skin.paragraphViewport;
      double left = snappedLeftInset();
      double top = snappedTopInset();
      double wrapWidth = Math.max(1, getWidth() - left - snappedRightInset());
      ObservableList<Node> nodes = skin.paragraphNodes.getChildren();

      boolean heightChanged = false;
      double oldWidth = viewport.maxWidth();
      // First pass: lays out each built paragraph at the wrap width and reports its height and its
      // widest run edge; measure answers whether a stored height changed.
      for (int i = 0; i < nodes.size(); i++) {
        TextFlow node = (TextFlow) nodes.get(i);
        skin.layoutDetachedParagraph(node, wrapWidth);
        double width = 0;
        for (Node child : node.getChildren()) {
          width = Math.max(width, child.getBoundsInParent().getMaxX());
        }
        heightChanged |= viewport.measure(skin.firstParagraph + i, node.getPrefHeight(), width);
      }
      // Second pass, run after all measurements so that y positions include the heights just
      // measured: each paragraph is placed below the extra space before it, at y + before.
      for (int i = 0; i < nodes.size(); i++) {
        TextFlow node = (TextFlow) nodes.get(i);
        int paragraph = skin.firstParagraph + i;
        node.setLayoutX(left);
        node.setLayoutY(top + viewport.y(paragraph) + viewport.before(paragraph));
        // Without wrapping, each node is as wide as the viewport or the widest line, whichever is
        // larger.
        node.resize(area.isWrapText() ? wrapWidth : Math.max(wrapWidth, viewport.maxWidth()),
            node.getPrefHeight());
      }
      // A change of content size has to reach the scroll pane, so the parent is asked to lay out
      // again.
      if (heightChanged || viewport.maxWidth() != oldWidth) {
        // The content size changed; the scroll pane has to take the new size.
        Parent parent = getParent();
        if (parent != null) {
          parent.requestLayout();
        }
      }

      // The overlays read the node positions set above, so they run after both passes.
      layoutDecorations(area, viewport, left, top);
      layoutSelection(area);
      layoutHighlights(area);
      layoutCaret(area);
      layoutGutter(area, viewport, top);

      if (skin.promptNode != null) {
        skin.promptNode.relocate(left, top);
      }
    }

    // -------------------------------------------------------------- shapes over the visible runs

    /** Adds the range shapes of [start, end) over all materialized runs, in content coordinates. */
    private void appendRange(List<PathElement> out, int start, int end) {
      int offset = skin.firstParagraphOffset();
      for (Node child : skin.paragraphNodes.getChildren()) {
        TextFlow node = (TextFlow) child;
        int runStart = offset;
        for (Node runNode : node.getChildren()) {
          Text text = (Text) runNode;
          int runEnd = runStart + text.getText().length();
          // Each run contributes its intersection with [start, end), shifted from run to content
          // coordinates. Example: run "cde" starting at offset 3 with the range [4, 9) gives
          // rangeShape(1, 3).
          int s = Math.max(start, runStart);
          int e = Math.min(end, runEnd);
          if (s < e) {
            translate(out, text.rangeShape(s - runStart, e - runStart),
                node.getLayoutX() + text.getLayoutX(), node.getLayoutY() + text.getLayoutY());
          }
          runStart = runEnd;
        }
        // Adds one for the paragraph break, and stops once the next paragraph starts past end.
        offset = runStart + 1;
        if (offset > end) {
          break;
        }
      }
    }

    private static void translate(List<PathElement> out, PathElement[] elements, double dx, double dy) {
      // Copies each element shifted by (dx, dy); MoveTo and LineTo are the kinds that get shifted,
      // and other elements are added unchanged.
      for (PathElement element : elements) {
        if (element instanceof MoveTo m) {
          out.add(new MoveTo(m.getX() + dx, m.getY() + dy));
        } else if (element instanceof LineTo l) {
          out.add(new LineTo(l.getX() + dx, l.getY() + dy));
        } else {
          out.add(element);
        }
      }
    }

    /** The run holding an offset (the one after it at a run boundary), with its paragraph node. */
    private Object[] runAt(int position, boolean preferPrevious) {
      int offset = skin.firstParagraphOffset();
      for (Node child : skin.paragraphNodes.getChildren()) {
        TextFlow node = (TextFlow) child;
        int runStart = offset;
        List<Node> runs = node.getChildren();
        for (int j = 0; j < runs.size(); j++) {
          Text text = (Text) runs.get(j);
          int runEnd = runStart + text.getText().length();
          boolean last = j == runs.size() - 1;
          // Example: with runs "ab" and "cd" from 0, position 2 gives the second run at column 0,
          // or with preferPrevious the first run at column 2. The last run of a paragraph also
          // takes its end, so the position before a line break has a run. Returns {paragraph node,
          // run, column}, or null outside the built paragraphs.
          if (position >= runStart && (position < runEnd || (preferPrevious || last) && position == runEnd)) {
            return new Object[] {node, text, position - runStart};
          }
          runStart = runEnd;
        }
        offset = runStart + 1;
        if (offset > position) {
          break;
        }
      }
      return null;
    }

    // -------------------------------------------------------------- layers

    private void layoutSelection(CodeArea area) {
      // Draws the normal selection, or every column range when a column selection exists, as one
      // path. It then sets each run's selection start and end so selected characters draw in the
      // highlight text fill, and clears runs that are no longer selected.
      IndexRange selection = area.getSelection();
      List<PathElement> elements = new ArrayList<>();
      if (area.getColumnSelectionRanges().isEmpty()) {
        if (selection.getLength() > 0) {
          appendRange(elements, selection.getStart(), selection.getEnd());
        }
      } else {
        for (IndexRange range : area.getColumnSelectionRanges()) {
          appendRange(elements, range.getStart(), range.getEnd());
        }
      }
      // The selected runs draw their characters in the highlight text fill; a run lies in one
      // line, so at most one column range meets it.
      List<IndexRange> ranges = area.getColumnSelectionRanges().isEmpty()
          ? List.of(selection) : area.getColumnSelectionRanges();
      int offset = skin.firstParagraphOffset();
      for (Node child : skin.paragraphNodes.getChildren()) {
        int runStart = offset;
        for (Node runNode : ((TextFlow) child).getChildren()) {
          Text text = (Text) runNode;
          int runEnd = runStart + text.getText().length();
          int s = 0;
          int e = 0;
          for (IndexRange range : ranges) {
            s = Math.max(range.getStart(), runStart);
            e = Math.min(range.getEnd(), runEnd);
            if (s < e) {
              break;
            }
          }
          if (s < e) {
            text.setSelectionStart(s - runStart);
            text.setSelectionEnd(e - runStart);
          } else if (text.getSelectionStart() != -1) {
            text.setSelectionStart(-1);
            text.setSelectionEnd(-1);
          }
          runStart = runEnd;
        }
        offset = runStart + 1;
      }
      selectionPath.getElements().setAll(elements);
      // selectionPath joins the group on the first layout and receives its fill at that point.
      if (skin.selectionHighlightGroup.getChildren().isEmpty()) {
        skin.selectionHighlightGroup.getChildren().add(selectionPath);
        skin.updateHighlightFill();
      }
      skin.selectionHighlightGroup.setVisible(!elements.isEmpty());
    }

    private void layoutHighlights(CodeArea area) {
      // The highlighted range, e.g. the statement of the selected result.
      IndexRange range = area.getHighlightedRange();
      List<PathElement> elements = new ArrayList<>();
      // Ignored when the range is empty or reaches past the end of the text.
      if (range != null && range.getLength() > 0 && range.getEnd() <= area.getLength()) {
        appendRange(elements, range.getStart(), range.getEnd());
      }
      skin.rangeHighlightPath.getElements().setAll(elements);
      skin.rangeHighlightPath.setVisible(!elements.isEmpty());

      // Intra-line highlights, each in its own colour.
      skin.intraHighlightGroup.getChildren().clear();
      for (CodeArea.IntraLineHighlight highlight : area.getIntraLineHighlights()) {
        // Skips highlights that lie wholly outside the built paragraphs.
        if (highlight.end() < skin.firstParagraphOffset() || highlight.start() > skin.visibleEndOffset()) {
          continue;
        }
        List<PathElement> shape = new ArrayList<>();
        appendRange(shape, highlight.start(), highlight.end());
        if (!shape.isEmpty()) {
          Path path = new Path(shape);
          path.setFill(highlight.color());
          path.setStroke(null);
          path.setManaged(false);
          skin.intraHighlightGroup.getChildren().add(path);
        }
      }

      // Error marks underline the run at each error offset.
      List<PathElement> errors = new ArrayList<>();
      for (Integer position : area.getErrorPosList()) {
        // Null positions are skipped and positions past the end are clamped to it. The whole run
        // holding the position is underlined, not a single character.
        Object[] run = position == null ? null : runAt(Math.min(position, area.getLength()), false);
        if (run != null) {
          TextFlow node = (TextFlow) run[0];
          Text text = (Text) run[1];
          int length = text.getText().length();
          if (length > 0) {
            translate(errors, text.underlineShape(0, length),
                node.getLayoutX() + text.getLayoutX(), node.getLayoutY() + text.getLayoutY());
          }
        }
      }
      errorPath.getElements().setAll(errors);
      errorPath.setVisible(!errors.isEmpty());

      layoutWordHighlight(area);
      layoutBrackets(area);
    }

    /** Shows every visible run equal to the highlight-class word under the caret. */
    private void layoutWordHighlight(CodeArea area) {
      List<PathElement> elements = new ArrayList<>();
      String highlightClass = area.getHighlightClass();
      if (highlightClass != null && area.getSelection().getLength() == 0) {
        Object[] run = runAt(area.getCaretPosition(), false);
        Text current = run == null ? null : (Text) run[1];
        // If the run after the caret is blank or lacks the class, the run ending at the caret is
        // tried, so a caret just after a word still matches that word.
        if (current != null && (current.getText().isBlank() || !current.getStyleClass().contains(highlightClass))) {
          Object[] previous = runAt(area.getCaretPosition(), true);
          current = previous == null ? null : (Text) previous[1];
        }
        if (current != null && !current.getText().isBlank()
            && current.getStyleClass().contains(highlightClass)) {
          String word = current.getText();
          // Only built paragraphs are scanned; a match is a whole run with the same text and the
          // same class.
          for (Node child : skin.paragraphNodes.getChildren()) {
            TextFlow node = (TextFlow) child;
            for (Node runNode : node.getChildren()) {
              Text text = (Text) runNode;
              if (word.equals(text.getText()) && text.getStyleClass().contains(highlightClass)) {
                translate(elements, text.rangeShape(0, word.length()),
                    node.getLayoutX() + text.getLayoutX(), node.getLayoutY() + text.getLayoutY());
              }
            }
          }
        }
      }
      skin.wordPath.getElements().setAll(elements);
      skin.wordPath.setVisible(!elements.isEmpty());
    }

    private static final String BRACKETS = "()[]{}";
    /**
     * Upper limit on characters scanned for a match, which bounds the cost of each layout in a
     * large text.
     */
    private static final int BRACKET_SCAN_LIMIT = 100_000;

    /** Shows the bracket next to the caret and its match. */
    private void layoutBrackets(CodeArea area) {
      List<PathElement> elements = new ArrayList<>();
      int caret = area.getCaretPosition();
      int length = area.getLength();
      int at = -1;
      // The character after the caret is checked first, then the one before it.
      if (caret < length && BRACKETS.indexOf(area.getText(caret, caret + 1).charAt(0)) >= 0) {
        at = caret;
      } else if (caret > 0 && BRACKETS.indexOf(area.getText(caret - 1, caret).charAt(0)) >= 0) {
        at = caret - 1;
      }
      // No bracket match is shown while there is a selection.
      if (at >= 0 && area.getSelection().getLength() == 0) {
        String text = area.getText();
        char bracket = text.charAt(at);
        int kind = BRACKETS.indexOf(bracket);
        // Openers sit at even indexes and each closer at the next odd index, so clearing or
        // setting the low bit gives the pair; for example, ']' at index 3 gives '[' at 2 and ']'
        // at 3.
        char open = BRACKETS.charAt(kind & ~1);
        char close = BRACKETS.charAt(kind | 1);
        // Scans forward from an opener and backward from a closer. depth counts the starting
        // bracket as 1 and returns to 0 at its match; for example, "(a(b))" scanned from index 0
        // goes 1, 2, 1, 0 and stops at index 5.
        int step = bracket == open ? 1 : -1;
        int depth = 0;
        for (int i = at, n = 0; i >= 0 && i < text.length() && n < BRACKET_SCAN_LIMIT; i += step, n++) {
          char c = text.charAt(i);
          if (c == open) {
            depth += step;
          } else if (c == close) {
            depth -= step;
          }
          if (depth == 0) {
            // appendRange yields nothing for an offset outside the built paragraphs, so a match
            // that is not built is not drawn.
            appendRange(elements, at, at + 1);
            appendRange(elements, i, i + 1);
            break;
          }
        }
      }
      skin.bracketsPath.getElements().setAll(elements);
      skin.bracketsPath.setVisible(!elements.isEmpty());
    }

    private void layoutCaret(CodeArea area) {
      int caret = area.getCaretPosition();
      // Backward bias prefers the run that ends at the caret. The caret shape of that run is
      // copied into caretPath at the run's content position, and the top-left of the caret box is
      // published as the control's caret point. A caret outside the built paragraphs draws
      // nothing.
      Object[] run = runAt(caret, !skin.isForwardBias());
      if (caretText != null && (run == null || caretText != run[1])) {
        caretText.setCaretPosition(-1);
      }
      if (run == null) {
        skin.caretPath.getElements().clear();
        return;
      }
      TextFlow node = (TextFlow) run[0];
      Text text = (Text) run[1];
      int column = (Integer) run[2];
      if (column > 0) {
        skin.updateTextNodeCaretPos(column, text);
      } else {
        text.setCaretPosition(0);
        text.setCaretBias(true);
      }
      caretText = text;
      skin.caretPath.getElements().setAll(text.getCaretShape());
      skin.caretPath.setLayoutX(node.getLayoutX() + text.getLayoutX());
      skin.caretPath.setLayoutY(node.getLayoutY() + text.getLayoutY());
      Bounds bounds = skin.caretPath.getBoundsInParent();
      area.caretPointProperty().set(new Point2D(bounds.getMinX(), bounds.getMinY()));
      if (skin.lastCaretPosition != caret) {
        skin.lastCaretPosition = caret;
      }
    }

    private void layoutDecorations(CodeArea area, ParagraphViewport viewport, double left, double top) {
      // Creates one styled region, as wide as the content, for each line background and each
      // empty-line placeholder that falls in the built range.
      decorations.getChildren().clear();
      if (area.getLineBackgrounds().isEmpty() && area.getEmptyLines().isEmpty()) {
        return;
      }
      int first = skin.firstParagraph;
      int end = first + skin.paragraphNodes.getChildren().size();
      double width = Math.max(getWidth(), viewport.maxWidth() + left + snappedRightInset());
      for (CodeArea.LineBackground background : area.getLineBackgrounds()) {
        int line = background.line();
        if (line >= first && line < end) {
          Region region = new Region();
          region.setManaged(false);
          region.getStyleClass().addAll("line-background", background.styleClass());
          region.resizeRelocate(0, top + viewport.y(line) + viewport.before(line), width,
              viewport.height(line));
          decorations.getChildren().add(region);
        }
      }
      int[] shown = new int[Math.max(0, end - first)];
      for (CodeArea.EmptyLine emptyLine : area.getEmptyLines()) {
        int line = emptyLine.line();
        double y;
        if (line >= viewport.size()) {
          // Placeholders past the end follow the last paragraph.
          if (end < viewport.size()) {
            // Placeholders past the end are drawn only when the last paragraph is built, and they
            // stack using the last slot's count.
            continue;
          }
          y = top + viewport.y(viewport.size() - 1) + viewport.before(viewport.size() - 1)
              + viewport.height(viewport.size() - 1) + (shown.length > 0 ? shown[shown.length - 1]++ : 0) * skin.lineHeight;
        } else if (line >= first && line < end) {
          y = top + viewport.y(line) + shown[line - first]++ * skin.lineHeight;
        } else {
          continue;
        }
        Region region = new Region();
        region.setManaged(false);
        region.getStyleClass().addAll("empty-line", emptyLine.styleClass());
        region.resizeRelocate(0, y, width, skin.lineHeight);
        decorations.getChildren().add(region);
      }
      // The regions are unmanaged, so CSS is applied here to make their style classes take effect
      // at once.
      for (Node node : decorations.getChildren()) {
        ((Region) node).applyCss();
      }
    }

    private void layoutGutter(CodeArea area, ParagraphViewport viewport, double top) {
      Pane gutter = skin.gutter;
      if (!gutter.getStyleClass().contains("gutter")) {
        gutter.getStyleClass().add("gutter");
      }
      // The gutter width fits the widest line number, counting at least two digits, plus 12
      // pixels, and is never less than minBarWidth; for example, 250 paragraphs size the gutter
      // for "250".
      String widest = String.valueOf(Math.max(10, viewport.size()));
      double width = Math.max(skin.minBarWidth,
          computeTextWidth(widest, area.getFont(), 0, 8) + 12);
      if (gutter.getPrefWidth() != width) {
        gutter.setPrefWidth(width);
        gutter.setMinWidth(width);
      }
      int slot = 0;
      int first = skin.firstParagraph;
      int count = skin.paragraphNodes.getChildren().size();
      for (int i = 0; i < count; i++) {
        int line = first + i;
        // Blank labels fill the extra space before a paragraph, one per whole line; for example,
        // 40 pixels before a paragraph at lineHeight 20 give 2 blank slots, followed by the
        // paragraph's number label.
        int placeholders = (int) Math.round(viewport.before(line) / Math.max(1, skin.lineHeight));
        String placeholderClass = placeholderClass(area, line);
        for (int k = 0; k < placeholders; k++) {
          skin.addLineNumber(slot++, skin.lineHeight, "", null, placeholderClass,
              top + viewport.y(line) + k * skin.lineHeight);
        }
        skin.addLineNumber(slot++, skin.lineHeight, String.valueOf(line + 1), null,
            backgroundClass(area, line), top + viewport.y(line) + viewport.before(line));
      }
      // Removes the labels left over from a layout that filled more slots.
      if (slot < gutter.getChildren().size()) {
        gutter.getChildren().remove(slot, gutter.getChildren().size());
      }
    }

    private static String placeholderClass(CodeArea area, int line) {
      // The first empty-line entry for the line wins, and null means there is none.
      for (CodeArea.EmptyLine emptyLine : area.getEmptyLines()) {
        if (emptyLine.line() == line) {
          return emptyLine.styleClass();
        }
      }
      return null;
    }

    private static String backgroundClass(CodeArea area, int line) {
      // The first background entry for the line wins, and null means there is none.
      for (CodeArea.LineBackground background : area.getLineBackgrounds()) {
        if (background.line() == line) {
          return background.styleClass();
        }
      }
      return null;
    }
  }
}
