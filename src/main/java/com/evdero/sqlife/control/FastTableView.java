package com.evdero.sqlife.control;

import com.evdero.common.dto.ColumnValue;
import com.evdero.control.utils.CodeUtils;
import com.evdero.sqlife.cell.FastTableCell;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.geometry.Orientation;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import lombok.Getter;
import lombok.Setter;

import org.fxmisc.flowless.Cell;
import org.fxmisc.flowless.VirtualFlow;
import org.fxmisc.flowless.VirtualizedScrollPane;

/**
 * Table backed by {@link VirtualFlow} + {@link VirtualizedScrollPane}.
 *
 * <p><b>First column is frozen</b> — it has its own non-scrolling {@link StackPane} whose body
 * rows are maintained by {@link #refreshFrozenCells(boolean)}.
 *
 * <p>Horizontal scrolling only moves columns 1+ via translateX.
 */
public class FastTableView<S> extends Region {

    @Getter
    private final ObservableList<S> items = FXCollections.observableArrayList();
    @Getter
    private final ObservableList<Column<S>> columns = FXCollections.observableArrayList();
    @Getter
    private final SelectionModel<S> selectionModel = new SelectionModel<>();

    // =========================================================================
    // Frozen / split scroll architecture
    // =========================================================================

    private Column<S> frozenColumn;
    private final HBox frozenHeaderBox = new HBox();
    private final VBox frozenBodyBox = new VBox();
    private final StackPane frozenClipPane = new StackPane();
    @Getter
    private final HBox scrollableHeaderRow;
    private final VirtualFlow<S, RowCell> virtualFlow;
    private final VirtualizedScrollPane<VirtualFlow<S, RowCell>> scrollPane;
    private final VBox scrollableContent;
    private final VBox frozenArea;
    private final ScrollBar hScrollBar;
    private final ScrollBar vScrollBar;
    private static final double SCROLLBAR_SIZE = 18; // px for scrollbar tracks/thumbs

    // =========================================================================
    // Editing state
    // =========================================================================

    /** Whether the table is editable. */
    private final BooleanProperty editable = new SimpleBooleanProperty(this, "editable", false);

    // =========================================================================
    // Column-level selection state
    // =========================================================================

    /** Indices of currently selected columns (0-based). */
    private final Set<Integer> selectedColumns = new HashSet<>();
    /** Anchor column for range selection. */
    private int columnSelectionAnchor = -1;

    /** Current width of the frozen first column. */
    private double frozenWidth = 0;

    // =========================================================================
    // Resize state
    // =========================================================================

    private boolean resizing = false;
    private int resizeColIndex = -1;
    private double resizeStartX;
    private double resizeOrigWidth;
    /** Last applied width; used to skip redundant layout work when the mouse hasn't moved. */
    private double resizeLastWidth = -1;
    /** When {@code true}, blocks column-header click events (e.g. right after a resize). */
    private boolean blockHeaderClick = false;

    // Text-selection vs. cell-selection disambiguation: a press inside a text control
    // remembers its cell; if the release lands in a different cell the click is blocked.
    private Node textSelectionPressCell;
    private boolean blockTextSelectionClick;

    // =========================================================================
    // Constants
    // =========================================================================

    private static final double RESIZE_HANDLE_WIDTH = 6;  // px (right edge only)
    private static final double MIN_COLUMN_WIDTH = 50;
    private static final int MAX_AUTO_WIDTH_CHARS = 30;        // truncate longer text for width calc
    private static final double HEADER_CHROME_WIDTH = 68;
    private static final int MIN_HEADER_CHARS = 10;
    private static final double CELL_CHROME_WIDTH = 24;
    private static final double ROW_HEIGHT = 28;
    private static final int FROZEN_BUFFER = 3;                 // extra rows above the viewport

    // Layout caching for frozen cells — skip refresh if geometry hasn't changed
    private double lastLayoutW = -1;
    private double lastLayoutH = -1;
    private int lastFrozenFirst = -1;
    private int lastFrozenLast = -1;
    private int lastFrozenItemCount = -1;

    private boolean syncingVScroll = false;
    private boolean holdingScroll = false;
    private boolean stickToTop = false;
    private int lastKnownItemCount = 0;
    /** Optional provider for row-aware cell text. */
    @Setter @Getter
    private java.util.function.BiFunction<S, Integer, String> cellTextProvider;

    // Previous selection bounds
    private int prevSelectedRow = -1;
    private int prevSelectedCol = -1;
    private int prevMinRow = -1, prevMaxRow = -1, prevMinCol = -1, prevMaxCol = -1;


    private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");

    public FastTableView() {
        setFocusTraversable(true);

        // Scrollable header row (columns 1+, slides horizontally with the body).
        scrollableHeaderRow = new HBox();
        scrollableHeaderRow.getStyleClass().add("vtable-header");
        scrollableHeaderRow.setViewOrder(-1);

        // VirtualFlow for the scrollable columns.
        // Clip on the flow itself prevents horizontal bleed-through; use a separate
        // Rectangle instead of the clip bound by default.
        virtualFlow = VirtualFlow.createVertical(items, RowCell::new);
        // The flow's default clip is bound. It has to be unbound before it can be replaced, or
        // setClip would throw.
        virtualFlow.clipProperty().unbind();
        // The width is large and fixed because the flow is shifted by translateX. Only the height
        // follows the flow.
        Rectangle flowClip = new Rectangle(100000, 100);
        flowClip.heightProperty().bind(virtualFlow.heightProperty());
        virtualFlow.setClip(flowClip);

        // Wrap in VirtualizedScrollPane — hide its scrollbars (we use custom ones).
        scrollPane = new VirtualizedScrollPane<>(virtualFlow);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        // Scrollable content = header row + virtual flow pane.
        scrollableContent = new VBox();
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        scrollableContent.getChildren().addAll(scrollableHeaderRow, scrollPane);

        // Custom vertical scrollbar — at the right edge, below header.
        vScrollBar = new ScrollBar();
        vScrollBar.setOrientation(Orientation.VERTICAL);
        vScrollBar.setMinWidth(SCROLLBAR_SIZE);
        vScrollBar.setPrefWidth(SCROLLBAR_SIZE);
        vScrollBar.setMaxWidth(SCROLLBAR_SIZE);
        vScrollBar.setMinHeight(0);
        vScrollBar.minProperty().set(0);
        vScrollBar.setVisible(false);

        // Wire VirtualFlow scroll ↔ vertical ScrollBar.
        virtualFlow.estimatedScrollYProperty().addListener((obs, oldVal, newVal) -> {
            // While a sort is restoring the position, flow events are ignored. sortItems sets the
            // bar and the frozen cells itself afterwards.
            if (holdingScroll) return;
            if (stickToTop) {
                // While pinned to the top, any drift away from 0 is pulled back.
                if (syncingVScroll || newVal.doubleValue() <= 0.5) {
                    if (!syncingVScroll) refreshFrozenCells();
                } else {
                    forceScrollTop();
                }
                return;
            }
            // This guard stops an update to the bar from writing back into the flow, which would
            // loop between the two listeners.
            if (syncingVScroll) return;
            syncingVScroll = true;
            try {
                double vMax = vScrollBar.getMax();
                // The flow's estimate may go beyond the bar's range, so it is clamped to [0, max].
                // A max below 0 is treated as 0.
                double clampedVal = Math.clamp(newVal.doubleValue(), 0, Math.max(0, vMax));
                // The bar is written only when the value differs by more than 0.01 px, which
                // avoids needless value events.
                if (Math.abs(vScrollBar.getValue() - clampedVal) > 0.01)
                    vScrollBar.setValue(clampedVal);
            } finally {
                syncingVScroll = false;
            }
            refreshFrozenCells();
        });

        // Rebuild scroll limits after the layout estimate changes.
        virtualFlow.totalHeightEstimateProperty().addListener((obs, oldVal, newVal) -> {
            if (holdingScroll) return;
            updateVScrollBar();
            if (stickToTop) forceScrollTop();
        });

        // Keep the vertical scrollbar in sync with the viewport height too.
        scrollPane.heightProperty().addListener((obs, oldVal, newVal) -> {
            if (holdingScroll) return;
            updateVScrollBar();
            if (stickToTop) forceScrollTop();
            else refreshFrozenCells();
        });

        vScrollBar.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (syncingVScroll || holdingScroll) return;
            // Dragging the bar away from the top by more than 0.5 px releases the initial top pin.
            if (stickToTop && newVal.doubleValue() > 0.5) stickToTop = false;
            syncingVScroll = true;
            try {
                // The frozen cells are refreshed inside the guard, so the estimatedScrollY event
                // raised by this scroll is ignored.
                virtualFlow.scrollYToPixel(newVal.doubleValue());
                refreshFrozenCells();
            } finally {
                syncingVScroll = false;
            }
        });

        // Frozen area — fixed size column, header above body.
        frozenHeaderBox.getStyleClass().add("vtable-header");
        frozenHeaderBox.setViewOrder(-1);
        frozenBodyBox.setPickOnBounds(true);
        // Capture-phase filter: clicks on frozen-body cells select the whole row.
        frozenBodyBox.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            Node hit = e.getPickResult().getIntersectedNode();
            while (hit != null && hit.getParent() != frozenBodyBox) hit = hit.getParent();
            if (hit == null || !(hit.getUserData() instanceof Integer rowIdx)) return;
            clearColumnSelection();
            // The row index may be stale after the items shrink, so it is bounds-checked before
            // anything is selected.
            if (rowIdx >= 0 && rowIdx < items.size()) {
                if (e.isShiftDown()) selectionModel.selectRowRange(rowIdx);
                else selectionModel.select(rowIdx);
            }
            requestFocus();
            e.consume();
        });
        frozenClipPane.getChildren().add(frozenBodyBox);
        // Clip bounds are updated in layoutChildren().
        frozenClipPane.setClip(new Rectangle());
        frozenArea = new VBox();
        VBox.setVgrow(frozenClipPane, Priority.ALWAYS);
        frozenArea.getChildren().addAll(frozenHeaderBox, frozenClipPane);

        // Horizontal scrollbar — only scrolls columns 1+.
        hScrollBar = new ScrollBar();
        hScrollBar.setOrientation(Orientation.HORIZONTAL);
        hScrollBar.setMinHeight(SCROLLBAR_SIZE);
        hScrollBar.setPrefHeight(SCROLLBAR_SIZE);
        hScrollBar.setMaxHeight(SCROLLBAR_SIZE);
        hScrollBar.setVisible(false);
        hScrollBar.valueProperty().addListener((obs, oldVal, newVal) -> {
            scrollableHeaderRow.setTranslateX(-newVal.doubleValue());
            virtualFlow.setTranslateX(-newVal.doubleValue());
        });

        getChildren().addAll(scrollableContent, frozenArea, vScrollBar, hScrollBar);

        // --- Event filters ---

        // Vertical wheel scrolling releases the top pin.
        // Horizontal wheel scrolling on the VirtualFlow area moves the horizontal scrollbar.
        scrollPane.addEventFilter(ScrollEvent.SCROLL, e -> {
            if (e.getDeltaY() != 0) stickToTop = false;
            if (e.getDeltaX() != 0) {
                // Positive deltaX moves the content to the left. The bar value is clamped to its
                // own range.
                double newVal = hScrollBar.getValue() - e.getDeltaX();
                hScrollBar.setValue(Math.clamp(newVal, 0, hScrollBar.getMax()));
                e.consume();
            }
        });

        // Resize drag tracking.
        addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (resizing) { handleResizeDrag(e.getScreenX()); e.consume(); }
        });
        addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            // Remember the cell when the press starts inside a text control.
            Node hitNode = e.getPickResult().getIntersectedNode();
            Node textNode = findAncestor(hitNode, TextInputControl.class);
            if (textNode == null) {
                textSelectionPressCell = null;
                return;
            }
            textSelectionPressCell = findCellNode(hitNode);
        });
        addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            if (resizing) { handleResizeRelease(); e.consume(); }
            // Block the following click if the text-selection drag ended in another cell.
            if (textSelectionPressCell != null) {
                Node curCell = findCellNode(e.getPickResult().getIntersectedNode());
                // Identity comparison is used here. A release outside any cell gives null, which
                // also counts as a different cell.
                blockTextSelectionClick = (curCell != textSelectionPressCell);
                textSelectionPressCell = null;
            }
        });
        addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            // A click that ends a resize drag is swallowed once, and the flag is cleared.
            if (blockHeaderClick || resizing) {
                blockHeaderClick = false;
                e.consume();
            }
            if (blockTextSelectionClick) {
                blockTextSelectionClick = false;
                e.consume();
            }
        });
        // Swallow exit events during a resize drag.
        addEventFilter(MouseEvent.MOUSE_EXITED_TARGET, e -> {
            if (resizing) e.consume();
        });

        // Keyboard: shortcut+C copies, arrow keys move the cell selection.
        addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.C && e.isShortcutDown()) {
                // A multi-cell selection wins over text selected inside a focused text control.
                int[] sel = new int[4];
                // A range covering more than one cell is copied even when a text field has
                // selected text. A single cell defers to the text field's own copy.
                boolean hasRowCellSelection = getSelectedRange(sel)
                        && (sel[0] != sel[1] || sel[2] != sel[3]);
                if (!hasRowCellSelection) {
                    Scene sc = getScene();
                    if (sc != null && sc.getFocusOwner() instanceof TextInputControl tic
                            && !tic.getSelectedText().isEmpty()) {
                        return;
                    }
                }
                copySelectedCellsToClipboard();
                e.consume();
                return;
            }
            if (e.isAltDown() || e.isShortcutDown()) return;
            KeyCode code = e.getCode();
            if (code != KeyCode.UP && code != KeyCode.DOWN
                    && code != KeyCode.LEFT && code != KeyCode.RIGHT) return;
            if (items.isEmpty()) return;

            // Don't steal arrow keys the focused text field still needs.
            Scene sc = getScene();
            if (sc != null && sc.getFocusOwner() instanceof TextInputControl tic
                    && shouldKeepArrowInControl(tic, code)) return;

            SelectionModel<S> sm = selectionModel;
            int current = sm.getSelectedIndex();
            int currentCol = sm.getSelectedColumnIndex();
            // No cell selected yet? Select the first row in the first visible column.
            if (current < 0 || currentCol < 0) {
                int firstVisCol = 0;
                while (firstVisCol < columns.size() && !columns.get(firstVisCol).isVisible()) firstVisCol++;
                if (firstVisCol >= columns.size()) return;
                sm.select(0, firstVisCol);
                scrollTo(0);
                // Focus is deferred to the next pulse so that scrolling can first create the
                // target cell.
                Platform.runLater(this::focusSelectedEditableCell);
                e.consume();
                return;
            }
            int newRow = current;
            int newCol = currentCol;
            switch (code) {
                // The row index is clamped at both ends, so UP on row 0 and DOWN on the last row
                // do nothing.
                case UP    -> newRow = Math.max(0, current - 1);
                case DOWN  -> newRow = Math.min(items.size() - 1, current + 1);
                case LEFT  -> {
                    // Skip hidden columns.
                    int col = currentCol - 1;
                    while (col >= 0 && !columns.get(col).isVisible()) col--;
                    // If no visible column exists on that side, the column stays the same.
                    if (col >= 0) newCol = col;
                }
                case RIGHT -> {
                    int col = currentCol + 1;
                    while (col < columns.size() && !columns.get(col).isVisible()) col++;
                    if (col < columns.size()) newCol = col;
                }
            }
            if (newRow != current || newCol != currentCol) {
                sm.select(newRow, newCol);
                scrollTo(newRow);
                if (newCol != currentCol) scrollToColumn(newCol);
                Platform.runLater(this::focusSelectedEditableCell);
            }
            e.consume();
        });

        // Layout on resize / viewport changes.
        widthProperty().addListener((obs, o, n) -> updateHorizontalBar());
        vScrollBar.visibleProperty().addListener((obs, o, n) -> updateHorizontalBar());

        columns.addListener((ListChangeListener<Column<S>>) c -> {
            rebuildColumns();
            forceRefresh();
        });
        items.addListener((ListChangeListener<S>) c -> {
            // Was the table empty before this change?
            boolean wasEmpty = lastKnownItemCount == 0;
            // Did any sub-change add, remove, permute, update or replace items?
            boolean contentChanged = false;
            while (c.next()) {
                if (c.wasAdded() || c.wasRemoved() || c.wasPermutated() || c.wasUpdated() || c.wasReplaced())
                    contentChanged = true;
            }
            // The count is recorded before the holdingScroll return, so a sort still leaves it
            // correct.
            lastKnownItemCount = items.size();

            if (holdingScroll) return;

            if (items.isEmpty()) {
                clearColumnSelection();
                selectionModel.clearSelection();
                stickToTop = false;
                refreshFrozenCells(true);
                updateVScrollBar();
                return;
            }

            // On the first populate the view is pinned to the top until layout settles, because
            // the flow's height estimate may still be changing.
            if (wasEmpty) {
                // Initial populate: pin the viewport to the first row and release
                // the pin once the scroll state has settled.
                stickToTop = true;
                updateVScrollBar();
                forceScrollTop();
                // The pin is released on a later pulse once the viewport has a height.
                Platform.runLater(this::releaseStickToTopIfSettled);
                return;
            }

            // Rebind frozen cells only if the content actually changed.
            refreshFrozenCells(contentChanged);
            updateVScrollBar();
        });

        // Wire up the selectionModel so it can drive cell highlighting.
        selectionModel.bindTable(this);
        selectionModel.cellSelectionEnabled.set(true);
        selectionModel.selectionMode = SelectionMode.MULTIPLE;

        // Refresh both scrollbars once the table is in a scene.
        sceneProperty().addListener((obs, oldS, newS) -> {
            if (newS != null) {
                Platform.runLater(() -> {
                    updateHorizontalBar();
                    updateVScrollBar();
                });
            }
        });
    }

    // =========================================================================
    // Vertical scroll helpers
    // =========================================================================

    private static double scrubVisibleAmount(double viewport, double maxScroll) {
        // Thumb size: the viewport, capped at two thirds of the scroll range.
        return Math.min(viewport, maxScroll * 2.0 / 3.0);
    }

    /**
     * Returns the greater of the VirtualFlow's estimated scroll position and the
     * vertical scrollbar's value, never below zero.
     */
    private double getVerticalScroll() {
        double ef = virtualFlow.estimatedScrollYProperty().getOrElse(0.0).doubleValue();
        double sv = vScrollBar.getValue();
        // The larger value is taken, so a flow estimate that has not caught up does not jump the
        // view upward during a sort.
        return Math.max(0, Math.max(ef, sv));
    }

    /**
     * Scroll the table to the very top.
     *
     * <p>The first data row is shown as first (if any) and the viewport pixel offset
     * is forced to zero; the vertical scrollbar is reset to match.</p>
     */
    private void forceScrollTop() {
        syncingVScroll = true;
        try {
            if (!items.isEmpty()) {
                // This is skipped on an empty list, because showAsFirst(0) needs an existing
                // index.
                virtualFlow.showAsFirst(0);
            }
            virtualFlow.scrollYToPixel(0.0);
            double totalHeight = virtualFlow.totalHeightEstimateProperty().getOrElse(0.0).doubleValue();
            double viewportHeight = scrollPane.getHeight();
            double vMax = Math.max(0, totalHeight - viewportHeight);
            vScrollBar.setMax(vMax);
            vScrollBar.setVisible(vMax > 0);
            if (vMax > 0) {
                vScrollBar.setVisibleAmount(scrubVisibleAmount(viewportHeight, vMax));
            }
            vScrollBar.setValue(0);
        } finally {
            syncingVScroll = false;
        }
        refreshFrozenCells(true);
    }

    /**
     * Re-pins the top and drops stickToTop once the viewport has a height and the
     * flow reports it is at the top; otherwise retries once on the next pulse.
     */
    private void releaseStickToTopIfSettled() {
        if (!stickToTop) return;
        forceScrollTop();
        double estimatedY = virtualFlow.estimatedScrollYProperty().getOrElse(0.0).doubleValue();
        double viewportH = scrollPane.getHeight();
        double vMax = vScrollBar.getMax();
        // The pin is released only when the viewport has a height and the flow reports it is at
        // the top.
        if (viewportH > 0 && estimatedY <= 0.5) {
            stickToTop = false;
            updateVScrollBar();
            return;
        }
        // Not settled yet: retry on the next pulse.
        if (vMax <= 0 || estimatedY > 0.5) {
            Platform.runLater(() -> {
                if (!stickToTop) return;
                forceScrollTop();
                stickToTop = false;
                updateVScrollBar();
            });
        }
    }


    /**
     * Scrolls the flow and the vertical scrollbar to the given pixel offset,
     * clamped to the scroll range, then rebinds the frozen cells.
     */
    private void pinVerticalScroll(double targetY) {
        double totalHeight = virtualFlow.totalHeightEstimateProperty().getOrElse(0.0).doubleValue();
        double viewportHeight = scrollPane.getHeight();
        double vMax = Math.max(0, totalHeight - viewportHeight);
        // When there is no scroll range, the target is still floored at 0 instead of clamped.
        double clampedY = vMax > 0 ? Math.clamp(targetY, 0, vMax) : Math.max(0, targetY);
        syncingVScroll = true;
        try {
            if (vMax > 0) {
                vScrollBar.setMax(vMax);
                vScrollBar.setVisible(true);
                vScrollBar.setVisibleAmount(scrubVisibleAmount(viewportHeight, vMax));
            }
            virtualFlow.scrollYToPixel(clampedY);
            vScrollBar.setValue(clampedY);
        } finally {
            syncingVScroll = false;
        }
        refreshFrozenCells(true);
    }

    /**
     * Sort the table's items in-place while preserving the vertical scroll position.
     *
     * <p>With a {@code null} comparator or fewer than two items only the frozen cells
     * are refreshed.</p>
     *
     * @param cmp comparator defining the new order
     */
    public void sortItems(Comparator<? super S> cmp) {
        if (cmp == null || items.size() < 2) {
            refreshFrozenCells(true);
            return;
        }
        double verticalScroll = getVerticalScroll();

        // holdingScroll makes the list listener and the scroll listeners stand aside while the
        // sort permutes the items.
        holdingScroll = true;
        syncingVScroll = true;
        try {
            items.sort(cmp);
            // Rebind the currently visible rows.
            int first = virtualFlow.getFirstVisibleIndex();
            int last = virtualFlow.getLastVisibleIndex();
            if (first >= 0) {
                // A last index below the first is treated as a single visible row.
                if (last < first) last = first;
                for (int i = first; i <= last; i++) {
                    final int idx = i;
                    if (idx < items.size()) {
                        virtualFlow.getCellIfVisible(idx).ifPresent(cell -> {
                            cell.updateItem(items.get(idx));
                        });
                    }
                }
            }
            double totalHeight = virtualFlow.totalHeightEstimateProperty().getOrElse(0.0).doubleValue();
            double viewportHeight = scrollPane.getHeight();
            double vMax = Math.max(0, totalHeight - viewportHeight);
            double clampedY = vMax > 0 ? Math.clamp(verticalScroll, 0, vMax) : Math.max(0, verticalScroll);
            if (vMax > 0) {
                vScrollBar.setMax(vMax);
                vScrollBar.setVisible(true);
                vScrollBar.setVisibleAmount(scrubVisibleAmount(viewportHeight, vMax));
            }
            virtualFlow.scrollYToPixel(clampedY);
            vScrollBar.setValue(clampedY);
        } finally {
            syncingVScroll = false;
            holdingScroll = false;
        }
        // This runs after both flags are cleared, so later scroll events behave normally again.
        refreshFrozenCells(true);
    }

    /**
     * Appends the given items to the table. {@code null} or empty collections are ignored.
     */
    public void addAllItems(Collection<? extends S> newItems) {
        if (newItems == null || newItems.isEmpty()) return;
        items.addAll(newItems);
    }

    /**
     * Recompute the vertical scrollbar's max/visibility from the flow's total
     * height estimate and viewport height. If the current value now exceeds the
     * max, clamp both the bar and the flow.
     */
    private void updateVScrollBar() {
        double totalHeight = virtualFlow.totalHeightEstimateProperty().getOrElse(0.0).doubleValue();
        double viewportHeight = scrollPane.getHeight();
        double vMax = Math.max(0, totalHeight - viewportHeight);
        double curValue = vScrollBar.getValue();
        // When there is no scroll range the value is left as it is, and no clamp happens.
        double clampedValue = vMax > 0 ? Math.clamp(curValue, 0, vMax) : curValue;
        boolean needClamp = Math.abs(curValue - clampedValue) > 0.01;
        syncingVScroll = true;
        try {
            vScrollBar.setVisible(vMax > 0);
            vScrollBar.setMax(vMax);
            vScrollBar.setVisibleAmount(scrubVisibleAmount(viewportHeight, vMax));
            vScrollBar.setUnitIncrement(20);
            // A page step is 80% of the viewport height. Example: a 400 px viewport pages by 320
            // px.
            vScrollBar.setBlockIncrement(Math.max(0, viewportHeight * 0.8));
            if (needClamp) {
                vScrollBar.setValue(clampedValue);
                virtualFlow.scrollYToPixel(clampedValue);
            }
        } finally {
            syncingVScroll = false;
        }
        if (needClamp) refreshFrozenCells();
    }

    /**
     * Lays out the frozen area, the scrollable content and the two scrollbars.
     */
    @Override
    protected void layoutChildren() {
        double w = getWidth(), h = getHeight();
        // Layout is skipped until the region has a real size, because negative widths would
        // follow.
        if (w <= 0 || h <= 0) return;

        // Scrollbars are only recomputed when the size has changed.
        boolean changed = (w != lastLayoutW || h != lastLayoutH);
        lastLayoutW = w;
        lastLayoutH = h;

        // The vertical bar's width is always reserved, even when the bar is hidden.
        double sbW = SCROLLBAR_SIZE;   // vertical scrollbar width
        double sbH = hScrollBar.isVisible() ? SCROLLBAR_SIZE : 0;
        double bodyH = h - sbH;

        // Frozen area: 0 → frozenWidth
        double frozenW = frozenWidth;
        frozenArea.resizeRelocate(0, 0, frozenW, bodyH);
        // The frozen area is laid out now, so its clip pane has a current height for the clip
        // below.
        frozenArea.layout();
        // Scrollable content: after frozen, before vScrollBar
        double scrollX = frozenW;
        double scrollW = w - frozenW - sbW;
        scrollableContent.resizeRelocate(scrollX, 0, scrollW, bodyH);

        // Vertical scrollbar: at the right edge, below header.
        double headerH = frozenHeaderBox.getHeight();
        // Before the header has been laid out, one row height is used as the header height.
        if (headerH <= 0) headerH = ROW_HEIGHT;
        vScrollBar.resizeRelocate(w - sbW, headerH, sbW, Math.max(0, bodyH - headerH));

        // The frozen pane was laid out by frozenArea.layout() above, so the clip
        // can follow its current size.
        if (frozenClipPane.getClip() instanceof Rectangle clip) {
            clip.setWidth(frozenW > 0 ? frozenW : 0);
            clip.setHeight(frozenClipPane.getHeight() > 0 ? frozenClipPane.getHeight() : 0);
        }

        // hScrollBar: below both sections
        hScrollBar.resizeRelocate(0, bodyH, w, sbH);

        // The scrollbars are recomputed only when the size changed. This avoids repeated work on
        // every layout pass.
        if (changed) {
            updateHorizontalBar();
            updateVScrollBar();
        }
    }

    private void rebuildColumns() {
        // frozenColumn is cleared first, so an empty column list leaves refreshFrozenCells with
        // nothing to draw.
        frozenColumn = null;       // reset before any early return
        scrollableHeaderRow.getChildren().clear();
        frozenHeaderBox.getChildren().clear();
        frozenBodyBox.getChildren().clear();
        // The frozen cache is reset so the next refresh rebuilds all the rows.
        lastFrozenItemCount = -1;
        lastFrozenLast = -1;
        lastFrozenFirst = -1;
        if (columns.isEmpty()) return;

        // Frozen column (column 0) — header goes to frozen area, body rows rebuilt by refreshFrozenCells().
        frozenColumn = columns.getFirst();
        frozenWidth = frozenColumn.getWidth();

        Node headerNode = frozenColumn.getHeaderNode();
        headerNode.getStyleClass().add("vtable-column-header");
        setNodeWidth(headerNode, frozenWidth);
        frozenHeaderBox.getChildren().setAll(headerNode);
        setupResizeHandle(headerNode, frozenColumn, 0);
        frozenArea.setPrefWidth(frozenWidth);
        frozenArea.setMinWidth(frozenWidth);
        frozenArea.setMaxWidth(frozenWidth);

        // Scrollable columns 1+ — only visible columns are added.
        for (int i = 1; i < columns.size(); i++) {
            Column<S> col = columns.get(i);
            if (!col.isVisible()) continue;
            Node colHeader = col.getHeaderNode();
            colHeader.getStyleClass().add("vtable-column-header");
            setNodeWidth(colHeader, col.getWidth());
            HBox.setHgrow(colHeader, Priority.NEVER);
            scrollableHeaderRow.getChildren().add(colHeader);
            setupResizeHandle(colHeader, col, i);
        }

        double totalScrollW = 0;
        for (int i = 1; i < columns.size(); i++)
            if (columns.get(i).isVisible()) totalScrollW += columns.get(i).getWidth();
        scrollableHeaderRow.setPrefWidth(totalScrollW);
        scrollableHeaderRow.setMinWidth(totalScrollW);

        updateHorizontalBar();
        // vScrollBar is created once in the constructor and re-used across rebuilds
    }

    private void updateHorizontalBar() {
        double totalScrollW = 0;
        for (int i = 1; i < columns.size(); i++)
            if (columns.get(i).isVisible()) totalScrollW += columns.get(i).getWidth();
        double viewportW = getWidth() - frozenWidth - SCROLLBAR_SIZE;
        // maxScroll is the overflow of the scrollable columns past the viewport. Example: 1200 px
        // of columns in an 800 px viewport gives 400.
        double maxScroll = totalScrollW - viewportW;
        // The bar is needed only when there is overflow and a positive viewport.
        boolean needH = totalScrollW > viewportW && viewportW > 0 && getWidth() > 0;
        if (needH) {
            hScrollBar.setVisible(true);
            hScrollBar.setMin(0);
            hScrollBar.setMax(maxScroll);
            hScrollBar.setVisibleAmount(scrubVisibleAmount(viewportW, maxScroll));
            hScrollBar.setUnitIncrement(20);
            hScrollBar.setBlockIncrement(viewportW * 0.8);
        } else {
            hScrollBar.setVisible(false);
            // When no bar is needed, both the value and the translations are reset, so the columns
            // are never left shifted.
            hScrollBar.setValue(0);
            scrollableHeaderRow.setTranslateX(0);
            virtualFlow.setTranslateX(0);
        }
    }

    // =========================================================================
    // Column resizing
    // =========================================================================

    private void setupResizeHandle(Node headerNode, Column<S> col, int colIndex) {
        headerNode.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
            // Resize cursor while resizing or hovering the right-edge handle, none otherwise.
            if (resizing) {
                headerNode.setCursor(Cursor.H_RESIZE);
            } else if (isOnResizeHandle(headerNode, e.getSceneX())) {
                headerNode.setCursor(Cursor.H_RESIZE);
            } else {
                headerNode.setCursor(null);
            }
        });
        headerNode.addEventFilter(MouseEvent.MOUSE_EXITED, e -> {
            // During resize, keep the resize cursor.
            if (!resizing) headerNode.setCursor(null);
        });
        headerNode.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            // Only start a resize when the pointer is on the right-edge handle.
            if (!isOnResizeHandle(headerNode, e.getSceneX())) return;
            // Start the resize and block the header click that follows.
            resizing = true;
            blockHeaderClick = true;
            // Track the column being resized by its index.
            resizeColIndex = colIndex;
            resizeStartX = e.getScreenX();
            resizeOrigWidth = col.getWidth();
            resizeLastWidth = resizeOrigWidth;
            setCursor(Cursor.H_RESIZE);
            headerNode.setCursor(Cursor.H_RESIZE);
            e.consume();
        });
        // Block header clicks that belong to a resize gesture.
        headerNode.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            if (blockHeaderClick || resizing) {
                blockHeaderClick = false;
                e.consume();
            }
        });
    }

    /**
     * True if {@code sceneX} is within the RESIZE_HANDLE_WIDTH band at the
     * right edge of the header cell.
     */
    private boolean isOnResizeHandle(Node headerNode, double sceneX) {
        double width = ((headerNode instanceof Region r) ? r.getWidth() : headerNode.getLayoutBounds().getWidth());
        if (width <= 0) return false;
        double localX = headerNode.sceneToLocal(sceneX, 0).getX();
        // The handle band is the last 6 px inside the right edge. Points past the edge give a
        // negative value and are rejected.
        double distanceFromRight = width - localX;
        return distanceFromRight >= 0 && distanceFromRight <= RESIZE_HANDLE_WIDTH;
    }

    /** Updates the column model and the live visual width during a drag. */
    private void handleResizeDrag(double screenX) {
        if (!resizing || resizeColIndex < 0 || resizeColIndex >= columns.size()) return;
        double delta = screenX - resizeStartX;
        // The width never goes below MIN_COLUMN_WIDTH. Example: 120 px dragged by -100 px ends at
        // 50 px.
        double newW = Math.max(MIN_COLUMN_WIDTH, resizeOrigWidth + delta);
        // Skip sub-pixel changes.
        if (Math.abs(newW - resizeLastWidth) < 0.5) return;
        resizeLastWidth = newW;
        columns.get(resizeColIndex).setWidth(newW);
        applyColumnWidthLive(resizeColIndex, newW);
    }

    /**
     * Ends a resize: resets the resize state, re-applies the column's final width
     * and requests a layout. The header click that follows is blocked.
     */
    private void handleResizeRelease() {
        if (!resizing) return;
        int colIndex = resizeColIndex;
        resizing = false;
        resizeColIndex = -1;
        resizeLastWidth = -1;
        // Block the header click that follows this release.
        blockHeaderClick = true;
        setCursor(null);
        if (colIndex >= 0 && colIndex < columns.size()) {
            double actual = columns.get(colIndex).getWidth();
            applyColumnWidthLive(colIndex, actual);
        }
        requestLayout();
        Platform.runLater(() -> blockHeaderClick = false);
    }

    /**
     * Apply a new column width to the header node and the displayed cells.
     * For the frozen column this updates the frozen area and requests a layout;
     * for scrollable columns the visible rows and the header width are updated.
     */
    private void applyColumnWidthLive(int colIndex, double newW) {
        if (colIndex == 0) {
            // Frozen column.
            frozenWidth = newW;
            setNodeWidth(columns.getFirst().getHeaderNode(), newW);
            frozenArea.setPrefWidth(newW);
            frozenArea.setMinWidth(newW);
            frozenArea.setMaxWidth(newW);
            for (Node cell : frozenBodyBox.getChildren()) setNodeWidth(cell, newW);
            requestLayout();
            updateHorizontalBar();
            return;
        }
        // Scrollable column — header node.
        int idx = scrollableChildIndex(colIndex);
        if (idx >= 0 && idx < scrollableHeaderRow.getChildren().size()) {
            setNodeWidth(scrollableHeaderRow.getChildren().get(idx), newW);
        }
        // Update the visible scrollable row cells only.
        {
            int first = virtualFlow.getFirstVisibleIndex();
            int last = virtualFlow.getLastVisibleIndex();
            if (first >= 0) {
                if (last < first) last = first;
                for (int row = first; row <= last; row++) {
                    int fRow = row;
                    virtualFlow.getCellIfVisible(fRow).ifPresent(rc -> {
                        var children = rc.getNode().getChildren();
                        // Row HBoxes use the same child order as the header, so the same idx
                        // applies to them.
                        if (idx >= 0 && idx < children.size()) {
                            setNodeWidth(children.get(idx), newW);
                        }
                    });
                }
            }
        }
        // Update content width for the scrollable header and horizontal bar.
        double totalScrollW = 0;
        for (int i = 1; i < columns.size(); i++)
            if (columns.get(i).isVisible()) totalScrollW += columns.get(i).getWidth();
        scrollableHeaderRow.setPrefWidth(totalScrollW);
        scrollableHeaderRow.setMinWidth(totalScrollW);
        updateHorizontalBar();
    }

    private static void setNodeWidth(Node node, double w) {
        if (node instanceof Region r) {
            r.setPrefWidth(w);
            r.setMinWidth(w);
            r.setMaxWidth(w);
        }
    }

    /**
     * Returns the child index in {@code scrollableHeaderRow} that corresponds to the
     * given absolute column index, accounting for hidden columns.
     * Returns -1 if the column is hidden or out of range.
     */
    int scrollableChildIndex(int colIndex) {
        if (colIndex <= 0 || colIndex >= columns.size()) return -1;
        int idx = 0;
        // Only visible columns before colIndex are counted. Example: columns 1 to 3 with column 2
        // hidden map column 3 to child 1.
        for (int c = 1; c < colIndex; c++)
            if (columns.get(c).isVisible()) idx++;
        return columns.get(colIndex).isVisible() ? idx : -1;
    }

    /**
     * Inverse of {@link #scrollableChildIndex(int)}: maps a child position in
     * {@code scrollableHeaderRow.getChildren()} back to an absolute column index.
     * Returns -1 if out of range.
     */
    int scrollableColumnIndex(int childIndex) {
        if (childIndex < 0) return -1;
        int visIdx = 0;
        for (int c = 1; c < columns.size(); c++) {
            if (columns.get(c).isVisible()) {
                if (visIdx == childIndex) return c;
                visIdx++;
            }
        }
        return -1;
    }

    // =========================================================================
    // Frozen column body cells
    // =========================================================================

    private void refreshFrozenCells() { refreshFrozenCells(false); }

    private void refreshFrozenCells(boolean force) {
        if (frozenColumn == null) return;

        double vOffset = virtualFlow.estimatedScrollYProperty().getOrElse(0.0).doubleValue();
        double viewportHeight = scrollPane.getHeight();
        int itemCount = items.size();
        if (itemCount == 0) {
            frozenBodyBox.getChildren().clear();
            lastFrozenItemCount = -1; lastFrozenLast = -1; lastFrozenFirst = -1;
            return;
        }

        // Rows are assumed to be exactly ROW_HEIGHT tall, so the row window is derived from the
        // pixel offset alone. Example: vOffset 300 and viewport 280 give 10 rows per viewport,
        // first = max(0, 10 - 3) = 7, last = min(count - 1, 7 + 10 + 6) = 23.
        int childRowCount = (int) Math.ceil(viewportHeight / ROW_HEIGHT);
        int firstVisible = Math.max(0, (int) (vOffset / ROW_HEIGHT) - FROZEN_BUFFER);
        int lastVisible = Math.min(itemCount - 1, firstVisible + Math.max(1, childRowCount) + 2 * FROZEN_BUFFER);
        // Offset of the first built row relative to the viewport top.
        double requiredTranslateY = -(vOffset - (firstVisible * ROW_HEIGHT));

        javafx.collections.ObservableList<Node> kids = frozenBodyBox.getChildren();
        boolean sameItems = (itemCount == lastFrozenItemCount);

        // Fast path: window unchanged — only move the body.
        if (!force && firstVisible == lastFrozenFirst && lastVisible == lastFrozenLast
                && sameItems && !kids.isEmpty()) {
            frozenBodyBox.setTranslateY(requiredTranslateY);
            return;
        }

        int wantCount = lastVisible - firstVisible + 1;
        int lastCount = (lastFrozenLast >= lastFrozenFirst && lastFrozenFirst >= 0)
                ? lastFrozenLast - lastFrozenFirst + 1 : -1;

        // Fast path: scroll-only change (firstVisible shifted). Rebind boxes from the
        // opposite end — never rebuild the entire VBox.
        if (!force && lastFrozenFirst >= 0 && sameItems
                && lastCount == kids.size() && wantCount == kids.size()) {
            int shift = firstVisible - lastFrozenFirst;
            // A shift of wantCount or more leaves no box that can be reused, so those cases go to
            // the general reconciliation.
            if (shift > 0 && shift < wantCount) {
                // Scrolling down: move cells from the top to the bottom and rebind them.
                java.util.List<Node> recycled = new java.util.ArrayList<>(shift);
                for (int k = 0; k < shift; k++) recycled.add(kids.removeFirst());
                for (int k = 0; k < shift; k++)
                    kids.add(rebindFrozenCell(asRegion(recycled.get(k)), lastVisible - shift + 1 + k));
                lastFrozenFirst = firstVisible;
                lastFrozenLast = lastVisible;
                frozenBodyBox.setTranslateY(requiredTranslateY);
                return;
            }
            if (shift < 0 && -shift < wantCount) {
                // Scrolling up: move cells from the bottom to the top and rebind them.
                int rows = -shift;
                java.util.List<Node> recycled = new java.util.ArrayList<>(rows);
                for (int k = 0; k < rows; k++) recycled.add(kids.removeLast());
                for (int k = 0; k < rows; k++)
                    kids.add(k, rebindFrozenCell(asRegion(recycled.get(rows - 1 - k)), firstVisible + k));
                lastFrozenFirst = firstVisible;
                lastFrozenLast = lastVisible;
                frozenBodyBox.setTranslateY(requiredTranslateY);
                return;
            }
        }

        // Rebinding every box is also needed when the item count changed, because the same row
        // index may now hold a different item.
        syncFrozenWindow(firstVisible, lastVisible, force || itemCount != lastFrozenItemCount);

        // Cache layout state for next call.
        lastFrozenFirst = firstVisible;
        lastFrozenLast = lastVisible;
        lastFrozenItemCount = itemCount;
        frozenBodyBox.setTranslateY(requiredTranslateY);
    }

    /**
     * General-case reconciliation: rebind/insert/remove boxes so kids exactly match
     * the range [first..last]. When {@code rebindAll} is false, boxes whose user data
     * already matches their row index are left bound — only the selection
     * pseudo-class is refreshed.
     */
    private void syncFrozenWindow(int first, int last, boolean rebindAll) {
        int want = last - first + 1;
        javafx.collections.ObservableList<Node> kids = frozenBodyBox.getChildren();

        // Trim surplus boxes.
        while (kids.size() > want) {
            kids.removeLast();
        }

        for (int k = 0; k < want; k++) {
            int row = first + k;
            if (k < kids.size()) {
                Node existing = kids.get(k);
                Integer currentRow = (existing.getUserData() instanceof Integer ri) ? ri : null;
                // A box is kept only when its user data already equals the row it is meant to show
                // and no full rebind was requested.
                if (!rebindAll && currentRow != null && currentRow == row) {
                    // Cell is already bound to this row — just refresh the selection tint.
                    if (existing instanceof Region r) applyFrozenSelection(r, row);
                } else {
                    Region next = rebindFrozenCell(existing instanceof Region r ? r : null, row);
                    // The column may return a new node instead of rebinding the old one, for
                    // example when it has no cellUpdater. In that case the slot is replaced.
                    if (next != existing) kids.set(k, next);
                }
            } else {
                kids.add(rebindFrozenCell(null, row));
            }
        }
    }

    private static Region asRegion(Node node) { return node instanceof Region r ? r : null; }

    private Region rebindFrozenCell(Region box, int row) {
        // The caller must pass a row in 0..items.size()-1, because items.get throws on an
        // out-of-range row.
        Region rebound = frozenColumn.bindOrCreateCell(box, items.get(row));
        configureFrozenCell(rebound, row);
        return rebound;
    }

    private void configureFrozenCell(Region box, int row) {
        double fw = frozenWidth;
        box.setPrefWidth(fw);
        box.setMinWidth(fw);
        box.setMaxWidth(fw);
        box.setMinHeight(ROW_HEIGHT);
        box.setPrefHeight(ROW_HEIGHT);
        box.setMaxHeight(ROW_HEIGHT);
        box.setPickOnBounds(true);
        // The user data holds the row index. Click handling, getCellNode and the selection code
        // look up frozen boxes by this value.
        box.setUserData(row);
        applyFrozenSelection(box, row);
    }

    private void applyFrozenSelection(Region box, int row) {
        // Selected if column 0 is selected or the row is inside the selected row range.
        boolean sel = selectedColumns.contains(0)
                || (prevMinRow >= 0 && row >= prevMinRow && row <= prevMaxRow);
        box.pseudoClassStateChanged(SELECTED, sel);
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * The editable property.
     */
    public BooleanProperty editableProperty() {
        return editable;
    }

    public void refresh() {
        forceRefresh();
    }

    /**
     * Show or hide a column. After toggling, the table is rebuilt so the column
     * positions and widths are recalculated.
     */
    @SuppressWarnings("unchecked")
    public void setColumnVisible(Column<S> col, boolean visible) {
        // A call that does not change visibility does nothing, which avoids a full rebuild.
        if (col.isVisible() == visible) return;
        col.setVisible(visible);
        // Rebuild so visible columns are re-laid out and widths recalculated.
        rebuildColumns();
        // Force re-render of all visible rows.
        forceRefresh();
    }

    public void scrollTo(int index) {
        if (index >= 0 && index < items.size()) virtualFlow.show(index);
    }

    /**
     * Returns the row cell node at the given row and column index.
     * Column 0 = frozen column, column 1+ = scrollable columns.
     *
     * @param rowIndex row index (0..items.size()-1)
     * @param colIndex absolute column index (0..columns.size()-1)
     * @return the cell node, or null if the row/column is out of range or not visible
     */
    @SuppressWarnings("unchecked")
    public Node getCellNode(int rowIndex, int colIndex) {
        if (rowIndex < 0 || rowIndex >= items.size()) return null;
        if (colIndex < 0 || colIndex >= columns.size()) return null;
        if (colIndex == 0) {
            // Frozen column — find the box that matches this row.
            for (Node child : frozenBodyBox.getChildren()) {
                if (child.getUserData() instanceof Integer ri && ri == rowIndex) return child;
            }
            return null;
        }
        // Scrollable column — RowCell.
        RowCell rc = virtualFlow.getCell(rowIndex);
        if (rc == null) return null;
        int childIdx = scrollableChildIndex(colIndex);
        return (childIdx >= 0 && childIdx < rc.node.getChildren().size())
                ? rc.node.getChildren().get(childIdx) : null;
    }

    /** Scroll horizontally so the given scrollable column is visible in the viewport. */
    private void scrollToColumn(int colIndex) {
        if (colIndex <= 0 || colIndex >= columns.size()) return;
        if (!columns.get(colIndex).isVisible()) return;
        double hS = hScrollBar.getValue();
        double viewportW = getWidth() - frozenWidth - SCROLLBAR_SIZE;
        if (viewportW <= 0) return;

        // Compute position of this column in the scrollable content area.
        double colLeft = 0;
        for (int i = 1; i < colIndex; i++)
            if (columns.get(i).isVisible()) colLeft += columns.get(i).getWidth();
        double colW = columns.get(colIndex).getWidth();
        double colRight = colLeft + colW;
        double maxScroll = hScrollBar.getMax();

        // The view scrolls just far enough to show the column's right edge, or its left edge if
        // that is further left.
        if (colRight > hS + viewportW) {
            hScrollBar.setValue(Math.clamp(colRight - viewportW, 0, Math.max(0, maxScroll)));
        } else if (colLeft < hS) {
            hScrollBar.setValue(Math.max(0, colLeft));
        }
    }

    /**
     * Measures how wide a column needs to be to display a header text,
     * including a fixed allowance for the header chrome.
     */
    public static double preferredWidthForHeader(String headerText) {
        // Ten '0' characters set the smallest header text width, so short titles still get a roomy
        // column.
        double minHeaderTextWidth = measureTextWidth("0".repeat(MIN_HEADER_CHARS), true);
        double headerTextWidth = measureTextWidth(headerText, true);
        return Math.max(MIN_COLUMN_WIDTH, Math.max(headerTextWidth, minHeaderTextWidth) + HEADER_CHROME_WIDTH);
    }

    public static double preferredWidthForCell(String cellText) {
        double textWidth = measureTextWidth(cellText, false);
        return Math.max(MIN_COLUMN_WIDTH, textWidth + CELL_CHROME_WIDTH);
    }

    public static double preferredColumnWidth(String headerText, String cellText) {
        return Math.max(preferredWidthForHeader(headerText), preferredWidthForCell(cellText));
    }

    private static double measureTextWidth(String text, boolean bold) {
        String raw = (text == null) ? "" : text;
        String clipped = raw
                .replace("\r\n", " ")
                .replace("\n", " ")
                .replace("\r", " ");
        // Text is cut to 30 characters, so long values cannot make a column very wide.
        if (clipped.length() > MAX_AUTO_WIDTH_CHARS) {
            clipped = clipped.substring(0, MAX_AUTO_WIDTH_CHARS);
        }
        String family = javafx.scene.text.Font.getDefault().getFamily();
        Font font = bold
                ? Font.font(family, FontWeight.BOLD, 14)
                : Font.font(family, 14);
        return CodeUtils.computeTextWidth(font, clipped);
    }

    /** Exposes the frozen header HBox. */
    public HBox getHeaderRow() {
        return frozenHeaderBox;
    }

    /**
     * Toggle column selection for the column at the given index.
     * With {@code extend} and an existing anchor, selects the range from the anchor.
     * With {@code extend} and no anchor, toggles the column while keeping the others.
     * Without {@code extend}, toggles the column and deselects the others.
     */
    public void toggleColumnSelection(int columnIndex, boolean extend) {
        if (columnIndex < 0 || columnIndex >= columns.size()) return;
        if (extend && columnSelectionAnchor >= 0) {
            // Range from the anchor to the clicked column; the anchor is kept.
            int anchor = columnSelectionAnchor;
            int start = Math.min(anchor, columnIndex);
            int end   = Math.max(anchor, columnIndex);
            clearColumnSelection();
            columnSelectionAnchor = anchor;
            for (int c = start; c <= end; c++) {
                selectedColumns.add(c);
                Node cHdr = columns.get(c).getHeaderNode();
                if (cHdr != null) cHdr.getStyleClass().add("column-selected");
                applyColumnSelectionStyle(c, true);
            }
        } else if (extend) {
            // Toggle individual column.
            if (selectedColumns.contains(columnIndex)) {
                selectedColumns.remove(columnIndex);
                Node hdr = columns.get(columnIndex).getHeaderNode();
                if (hdr != null) hdr.getStyleClass().remove("column-selected");
                applyColumnSelectionStyle(columnIndex, false);
                if (selectedColumns.isEmpty()) columnSelectionAnchor = -1;
            } else {
                selectedColumns.add(columnIndex);
                Node hdr = columns.get(columnIndex).getHeaderNode();
                if (hdr != null) hdr.getStyleClass().add("column-selected");
                applyColumnSelectionStyle(columnIndex, true);
                columnSelectionAnchor = columnIndex;
            }
        } else {
            // Plain click: select single column, deselect all others.
            if (selectedColumns.contains(columnIndex)) {
                // Click on already-selected column: deselect it.
                selectedColumns.remove(columnIndex);
                Node hdr = columns.get(columnIndex).getHeaderNode();
                if (hdr != null) hdr.getStyleClass().remove("column-selected");
                applyColumnSelectionStyle(columnIndex, false);
                columnSelectionAnchor = -1;
            } else {
                // Clear all other selected columns, then select this one.
                clearColumnSelection();
                selectedColumns.add(columnIndex);
                Node hdr = columns.get(columnIndex).getHeaderNode();
                if (hdr != null) hdr.getStyleClass().add("column-selected");
                applyColumnSelectionStyle(columnIndex, true);
                columnSelectionAnchor = columnIndex;
            }
        }
    }

    /** Deselect all selected columns. */
    public void clearColumnSelection() {
        // The loop runs over a copy of the set.
        for (int idx : new java.util.HashSet<>(selectedColumns)) {
            Node hdr = idx < columns.size() ? columns.get(idx).getHeaderNode() : null;
            if (hdr != null) hdr.getStyleClass().remove("column-selected");
            applyColumnSelectionStyle(idx, false);
        }
        selectedColumns.clear();
        columnSelectionAnchor = -1;
    }

    /** True if the given column index is selected. */
    public boolean isColumnSelected(int columnIndex) {
        return selectedColumns.contains(columnIndex);
    }

    /** True if a specific cell is currently selected (range highlight or column highlight). */
    boolean isCellSelected(int rowIndex, int colIndex) {
        // A column selection covers every row. Otherwise the cell has to lie inside the stored
        // rectangle.
        return selectedColumns.contains(colIndex) ||
                (prevMinRow >= 0 && prevMinCol >= 0 &&
                 rowIndex >= prevMinRow && rowIndex <= prevMaxRow &&
                 colIndex >= prevMinCol && colIndex <= prevMaxCol);
    }

    /**
     * Writes the current cell selection range as {minRow, maxRow, minCol, maxCol} into
     * {@code outRange}; returns false if nothing is selected.
     */
    public boolean getSelectedRange(int[] outRange) {
        // The rectangle takes priority over the single cell, which is only a fallback.
        if (prevMinRow >= 0 && prevMaxRow >= 0) {
            outRange[0] = prevMinRow;
            outRange[1] = prevMaxRow;
            outRange[2] = prevMinCol;
            outRange[3] = prevMaxCol;
            return true;
        }
        if (prevSelectedRow >= 0) {
            outRange[0] = outRange[1] = prevSelectedRow;
            outRange[2] = outRange[3] = prevSelectedCol;
            return true;
        }
        return false;
    }

    String buildSelectedCellsText() {
        int[] range = new int[4];
        if (!getSelectedRange(range)) return "";
        int minRow = range[0], maxRow = range[1], minCol = range[2], maxCol = range[3];
        // Ranges that are stale against the current items are dropped.
        if (minRow < 0 || maxRow >= items.size() || minCol < 0) return "";
        int visibleMax = Math.min(maxCol, columns.size() - 1);
        if (visibleMax < minCol) return "";

        StringBuilder sb = new StringBuilder();
        for (int row = minRow; row <= maxRow; row++) {
            S item = items.get(row);
            boolean first = true;
            for (int col = minCol; col <= visibleMax; col++) {
                // Column 0 is left out of copied text whenever there are other columns.
                if (col == 0 && frozenColumn != null && columns.size() > 1) continue; // skip frozen column
                if (col > 0 && !columns.get(col).isVisible()) continue; // skip hidden columns
                String cellText = getCellText(item, row, col);
                if (cellText == null) cellText = "";
                // Escape delimiters for tab-separated output
                cellText = cellText.replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
                if (!first) sb.append("\t");
                sb.append(cellText);
                first = false;
            }
            if (row < maxRow) sb.append("\n");
        }
        return sb.toString();
    }

    private void copySelectedCellsToClipboard() {
        String content = buildSelectedCellsText();
        if (content.isEmpty()) return;
        javafx.scene.input.Clipboard clipboard = javafx.scene.input.Clipboard.getSystemClipboard();
        javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
        cc.putString(content);
        clipboard.setContent(cc);
    }

    /** Gets the text for a cell, preferring the model text provider, falling back to the rendered node. */
    private String getCellText(S item, int row, int col) {
        if (cellTextProvider != null) {
            // The provider receives the absolute column index, not the row.
            String text = cellTextProvider.apply(item, col);
            if (text != null) return text;
        }
        return getCellTextFromNode(row, col);
    }

    private String getCellTextFromNode(int row, int col) {
        // Returns the text of the cell's rendered node, if that cell is currently built.
        if (col == 0) {
            for (Node child : frozenBodyBox.getChildren()) {
                if (child.getUserData() instanceof Integer ri && ri == row) {
                    return getNodeText(child);
                }
            }
            return "";
        }
        RowCell rc = virtualFlow.getCell(row);
        if (rc == null) return "";
        int childIdx = scrollableChildIndex(col);
        if (childIdx >= 0 && childIdx < rc.node.getChildren().size()) {
            return getNodeText(rc.node.getChildren().get(childIdx));
        }
        return "";
    }

    private static String getNodeText(Node node) {
        if (node instanceof FastTableCell custom) {
            ColumnValue val = custom.getItem();
            if (val != null) {
                Object v = val.getValue();
                return v == null ? "" : Objects.toString(v, "");
            }
            return "";
        }
        if (node instanceof TextInputControl tic) {
            return tic.getText() != null ? tic.getText() : "";
        }
        if (node instanceof Labeled lbl) {
            return lbl.getText() != null ? lbl.getText() : "";
        }
        if (node instanceof Text txt) {
            return txt.getText() != null ? txt.getText() : "";
        }
        // For composite nodes, the first descendant that has non-empty text is used.
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                String t = getNodeText(child);
                if (t != null && !t.isEmpty()) return t;
            }
        }
        return "";
    }

    private void applyColumnSelectionStyle(int colIndex, boolean selected) {
        if (colIndex == 0) {
            for (Node child : frozenBodyBox.getChildren())
                child.pseudoClassStateChanged(SELECTED, selected);
            return;
        }
        int childIdx = scrollableChildIndex(colIndex);
        if (childIdx < 0) return;
        // Only rows whose cells are currently built get the style. Other rows pick up selection
        // when they are bound.
        for (int row = 0; row < items.size(); row++) {
            RowCell rc = virtualFlow.getCell(row);
            if (rc == null) continue;
            if (childIdx < rc.node.getChildren().size()) {
                Node cell = rc.node.getChildren().get(childIdx);
                cell.pseudoClassStateChanged(SELECTED, selected);
            }
        }
    }

    /**
     * Re-apply row models and selection to all visible cells.
     */
    private void forceRefresh() {
        if (items.isEmpty()) return;
        int first = virtualFlow.getFirstVisibleIndex();
        int last = virtualFlow.getLastVisibleIndex();
        if (first >= 0) {
            if (last < first) last = first;
            for (int i = first; i <= last; i++) {
                final int idx = i;
                if (idx < items.size()) {
                    virtualFlow.getCellIfVisible(idx).ifPresent(cell -> {
                        cell.updateItem(items.get(idx));
                    });
                }
            }
        }
        // Force a rebind of the frozen cells.
        refreshFrozenCells(true);
        // Re-apply current selection state to freshly updated cells.
        if (first < 0) return;
        int selRow = selectionModel.getSelectedIndex();
        int selCol = selectionModel.getSelectedColumnIndex();
        if (selRow < 0 || selCol < 0 || selRow < first || selRow > last) return;
        int fRow = selRow;
        int fCol = selCol;
        virtualFlow.getCellIfVisible(fRow).ifPresent(cell -> {
            // Handle frozen column (column 0) and scrollable columns (index 1+).
            if (fCol == 0) {
                for (Node child : frozenBodyBox.getChildren()) {
                    if (child.getUserData() instanceof Integer ri && ri == fRow) {
                        child.pseudoClassStateChanged(SELECTED, true);
                        return;
                    }
                }
                return;
            }
            int childIdx = scrollableChildIndex(fCol);
            if (childIdx < 0 || childIdx >= cell.getNode().getChildren().size()) return;
            Node target = cell.getNode().getChildren().get(childIdx);
            target.pseudoClassStateChanged(SELECTED, true);
        });
    }

    /**
     * Update selection state for a single cell node.
     * When the cell is the single selected cell and an editable cell, it is
     * focused so typing goes straight into its editor.
     */
    private void updateCellSelection(int rowIndex, int colIndex, boolean selected) {
        if (rowIndex < 0 || rowIndex >= items.size() || colIndex < 0 || colIndex >= columns.size()) {
            return;
        }
        // Focus the editor only for the single selected cell.
        boolean focusEditor = selected && rowIndex == selectionModel.getSelectedIndex()
                && colIndex == selectionModel.getSelectedColumnIndex()
                && selectionModel.getSelectedColumns().size() <= 1;

        if (colIndex == 0) {
            // Frozen column.
            for (Node child : frozenBodyBox.getChildren()) {
                if (child.getUserData() instanceof Integer ri && ri == rowIndex) {
                    child.pseudoClassStateChanged(SELECTED, selected);
                    if (focusEditor && child instanceof FastTableCell cc) {
                        cc.updateEditableItem();
                        cc.requestEditableFocus();
                    }
                    break;
                }
            }
            return;
        }
        RowCell rc = virtualFlow.getCell(rowIndex);
        if (rc != null) {
            int childIdx = scrollableChildIndex(colIndex);
            if (childIdx >= 0 && childIdx < rc.node.getChildren().size()) {
                Node cell = rc.node.getChildren().get(childIdx);
                cell.pseudoClassStateChanged(SELECTED, selected);
                if (focusEditor && cell instanceof FastTableCell cc) {
                    cc.updateEditableItem();
                    cc.requestEditableFocus();
                }
            }
        }
    }

    /**
     * Focuses the editor of the selected cell, if it is an editable cell.
     * Run later, after keyboard navigation has scrolled the cell into view.
     */
    private void focusSelectedEditableCell() {
        Node cell;
        if (
                (cell = getCellNode(selectionModel.getSelectedIndex(), selectionModel.getSelectedColumnIndex())
        ) instanceof FastTableCell cc) {
            cc.updateEditableItem();
            cc.requestEditableFocus();
        }
    }

    /**
     * Apply a new rectangular selection and highlight every cell in it.
     * Works for both rectangular ranges and single-cell clicks.
     */
    private void applySelectionRange(int minRow, int maxRow, int minCol, int maxCol) {
        // Clear previous selection highlight then set new range.
        clearPreviousSelectionHighlight();
        if (minRow < 0 || maxRow < 0 || minCol < 0 || maxCol < 0) {
            // No valid range — clear everything.
            prevSelectedRow = prevSelectedCol = -1;
            prevMinRow = prevMaxRow = prevMinCol = prevMaxCol = -1;
            return;
        }
        prevMinRow = minRow;
        prevMaxRow = maxRow;
        prevMinCol = minCol;
        prevMaxCol = maxCol;
        prevSelectedRow = selectionModel.getSelectedIndex();
        prevSelectedCol = selectionModel.getSelectedColumnIndex();
        // Highlight every cell in the rectangular range.
        for (int r = minRow; r <= maxRow; r++) {
            for (int c = minCol; c <= maxCol; c++) {
                updateCellSelection(r, c, true);
            }
            // Also highlight the frozen column for this row if it's not in range.
            if (minCol > 0) {
                updateCellSelection(r, 0, true);
            }
        }
    }

    /** Remove selection highlight from the previously highlighted range. */
    private void clearPreviousSelectionHighlight() {
        if (prevMinRow >= 0 && prevMaxRow >= 0 && prevMinCol >= 0 && prevMaxCol >= 0) {
            for (int r = prevMinRow; r <= prevMaxRow; r++) {
                for (int c = prevMinCol; c <= prevMaxCol; c++) {
                    updateCellSelection(r, c, false);
                }
                // Also clear frozen column selection for this row.
                if (prevMinCol > 0) {
                    updateCellSelection(r, 0, false);
                }
            }
            return;
        }
        // Fallback: clear previous single cell.
        if (prevSelectedRow >= 0 && prevSelectedCol >= 0) {
            updateCellSelection(prevSelectedRow, prevSelectedCol, false);
            // Also clear the frozen column cell of that row.
            if (prevSelectedCol > 0) {
                updateCellSelection(prevSelectedRow, 0, false);
            }
        }
    }

    /**
     * Re-applies the selection highlight from the current selectionModel state.
     */
    private void refreshSelection() {
        // Clear previous highlight.
        clearPreviousSelectionHighlight();
        int newRow = selectionModel.getSelectedIndex();
        int newCol = selectionModel.getSelectedColumnIndex();
        if (newRow < 0) {
            prevMinRow = prevMaxRow = prevMinCol = prevMaxCol = -1;
            prevSelectedRow = prevSelectedCol = -1;
            return;
        }
        // Apply new selection.
        java.util.List<Integer> selCols = selectionModel.getSelectedColumns();
        if (selCols.isEmpty()) {
            prevMinRow = prevMaxRow = newRow;
            prevMinCol = prevMaxCol = newCol;
            prevSelectedRow = newRow;
            prevSelectedCol = newCol;
            updateCellSelection(newRow, newCol, true);
            if (newCol > 0) updateCellSelection(newRow, 0, true);
            return;
        }
        int colMin = selCols.getFirst(), colMax = selCols.getFirst();
        for (int c : selCols) { if (c < colMin) colMin = c; if (c > colMax) colMax = c; }
        int anchorRow = selectionModel.getAnchorRow();
        // The row span runs from the anchor row to the current row, whichever is lower.
        int rowMin = anchorRow >= 0 ? Math.min(anchorRow, newRow) : newRow;
        int rowMax = anchorRow >= 0 ? Math.max(anchorRow, newRow) : newRow;
        applySelectionRange(rowMin, rowMax, colMin, colMax);
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Walk up the node-tree (starting with the node itself) looking for the first node of the given type.
     */
    private static <T extends Node> T findAncestor(Node node, Class<T> type) {
        Node current = node;
        while (current != null) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
            current = current.getParent();
        }
        return null;
    }

    /**
     * Walk up from the given node looking for the first node that is a cell
     * (i.e. has the {@code "vtable-cell"} style class).  Returns {@code null}
     * if no cell was found.
     */
    private static Node findCellNode(Node node) {
        Node current = node;
        while (current != null) {
            if (current.getStyleClass().contains("vtable-cell")) return current;
            current = current.getParent();
        }
        return null;
    }

    /**
     * True when a left/right arrow key should stay inside the text field: text is
     * selected, or the caret can still move in that direction.
     */
    private static boolean shouldKeepArrowInControl(TextInputControl control, KeyCode code) {
        if (control instanceof TextField tf) {
            if (code != KeyCode.LEFT && code != KeyCode.RIGHT) return false;
            if (!tf.getSelectedText().isEmpty()) return true;
            int caret = tf.getCaretPosition();
            // Arrows stay in the field while the caret can still move. Example: RIGHT at the
            // caret's end position leaves the field.
            return code == KeyCode.LEFT ? caret > 0 : caret < tf.getLength();
        }
        return false;
    }

    // =========================================================================
    // RowCell — VirtualFlow cell for columns 1+ only
    // =========================================================================

    /**
     * Cell for the VirtualFlow. Only renders scrollable columns 1+.
     * Column 0 (frozen) is handled separately by {@link #frozenBodyBox}.
     */
    @SuppressWarnings("unchecked")
    private class RowCell implements Cell<S, HBox> {

        private final HBox node;
        private S rowItem;

        RowCell(S initialItem) {
            node = new HBox();
            node.getStyleClass().add("vtable-row");
            node.setPickOnBounds(false);
            node.setMinHeight(ROW_HEIGHT);
            node.setPrefHeight(ROW_HEIGHT);
            node.setMaxHeight(ROW_HEIGHT);
            node.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
                if (e.getButton() != MouseButton.PRIMARY) return;

                // A click inside a row always clears the column selection.
                clearColumnSelection();
                Node clickTarget = e.getPickResult().getIntersectedNode();
                // Determine which child (cell) the click landed on.
                int childIdx = -1;
                for (int c = 0; c < node.getChildren().size(); c++) {
                    Node child = node.getChildren().get(c);
                    // The clicked column is found by containment within a child, because the hit
                    // target may be deeply nested.
                    if (child == clickTarget || isChildOf(clickTarget, child)) {
                        childIdx = c;
                        break;
                    }
                }
                // childIdx refers to position in node.getChildren()
                // (which only contains visible scrollable columns).
                // Convert to the absolute column index.
                int colIdx = scrollableColumnIndex(childIdx);
                // The row is looked up by item identity. With duplicate equal items, the first
                // index wins.
                int rowIndex = items.indexOf(rowItem);
                if (rowIndex >= 0 && colIdx >= 0) {
                    if (e.isShiftDown()) {
                        selectionModel.selectRange(rowIndex, colIdx);
                    } else {
                        selectionModel.select(rowIndex, colIdx);
                    }
                }
                // Take focus unless a focus-traversable node inside the row was clicked.
                if (!hasFocusableAncestor(e.getPickResult().getIntersectedNode(), node)) {
                    FastTableView.this.requestFocus();
                }
            });
            updateItem(initialItem);
        }

        /** Returns true if {@code ancestor} is a parent (direct or indirect) of {@code child}. */
        private boolean isChildOf(Node child, Node ancestor) {
            Node p = child.getParent();
            while (p != null) {
                if (p == ancestor) return true;
                p = p.getParent();
            }
            return false;
        }

        /** Returns true if any node from {@code from} up to (excluding) {@code stopAt} is focus-traversable. */
        private static boolean hasFocusableAncestor(Node from, Node stopAt) {
            for (Node n = from; n != null && n != stopAt; n = n.getParent())
                if (n.isFocusTraversable()) return true;
            return false;
        }

        @Override
        public HBox getNode() { return node; }

        @Override
        public void updateItem(S item) {
            this.rowItem = item;
            node.setUserData(item);
            javafx.collections.ObservableList<Node> kids = node.getChildren();
            if (item == null) {
                kids.clear();
                return;
            }
            // indexOf runs on every bind and returns the first equal item.
            int rowIdx = items.indexOf(item);
            // Boxes start at scrollableCol=0, holding absolute column 1 (skipping frozen col 0).
            int scrollableCol = 0;
            for (int i = 1; i < columns.size(); i++) {
                Column<S> col = columns.get(i);
                if (!col.isVisible()) continue;
                double colW = col.getWidth();
                Region box;
                // The box at this position is reused only if it is a Region.
                if (scrollableCol < kids.size() && kids.get(scrollableCol) instanceof Region existing) {
                    // Reuse the existing box; the column rebinds or replaces it.
                    box = col.bindOrCreateCell(existing, item);
                    if (box != existing) kids.set(scrollableCol, box);
                } else {
                    // No box yet at this position: create and add.
                    Region created = col.createCellNode(item);
                    box = created;
                    kids.add(box);
                }
                // Size constraints.
                box.setPrefWidth(colW);
                box.setMinWidth(colW);
                box.setMaxWidth(colW);
                // Selection highlight.
                box.pseudoClassStateChanged(SELECTED, isCellSelected(rowIdx, i));
                // Stamp this cell with the current row index.
                if (box instanceof FastTableCell cc) {
                    cc.setRowIndex(rowIdx);
                }
                scrollableCol++;
            }
            // Trim surplus boxes from the right, running each removed box's disposer.
            while (kids.size() > scrollableCol) {
                Node surplus = kids.removeLast();
                if (surplus.getUserData() instanceof Runnable disposer) {
                    disposer.run();
                }
            }
        }

        @Override
        public boolean isReusable() { return true; }

        @Override
        public void reset() {
            // Run each box's disposer, then remove the boxes.
            for (Node child : node.getChildren()) {
                if (child.getUserData() instanceof Runnable disposer) {
                    disposer.run();
                }
            }
            node.getChildren().clear();
            rowItem = null;
            node.setUserData(null);
        }
    }

    // =========================================================================
    // SelectionModel
    // =========================================================================

    public static class SelectionModel<S> {

        private final ReadOnlyObjectWrapper<S> selectedItem = new ReadOnlyObjectWrapper<>();
        private final ReadOnlyIntegerWrapper selectedIndex = new ReadOnlyIntegerWrapper(-1);
        /** Primary selected column (0-based). */
        private final ReadOnlyIntegerWrapper selectedColumn = new ReadOnlyIntegerWrapper(-1);
        /** List of all selected column indices (multi-select support). */
        private final ObservableList<Integer> selectedColumnsList = FXCollections.observableArrayList();
        private final ReadOnlyObjectWrapper<FastTableView<S>> table = new ReadOnlyObjectWrapper<>();
        private int anchorRow = -1;
        private int anchorCol = -1;
        @Setter
        SelectionMode selectionMode = SelectionMode.MULTIPLE;
        BooleanProperty cellSelectionEnabled = new SimpleBooleanProperty(true);

        SelectionModel() {
            // Package-private so only FastTableView can create instances.
        }

        /** Called once from the FastTableView constructor to wire the table reference. */
        void bindTable(FastTableView<S> tableView) {
            this.table.set(tableView);
        }

        public S getSelectedItem() { return selectedItem.get(); }

        public ReadOnlyObjectProperty<S> selectedItemProperty() { return selectedItem.getReadOnlyProperty(); }

        public int getSelectedIndex() { return selectedIndex.get(); }

        public ReadOnlyIntegerProperty selectedIndexProperty() { return selectedIndex.getReadOnlyProperty(); }

        /** Primary selected column index (0-based, -1 if none). */
        public int getSelectedColumnIndex() { return selectedColumn.get(); }

        public ReadOnlyIntegerProperty selectedColumnProperty() { return selectedColumn.getReadOnlyProperty(); }

        /** All selected column indices. May contain multiple entries on multi-select. */
        public ObservableList<Integer> getSelectedColumns() { return selectedColumnsList; }

        /** Row index of the selection anchor, or -1 if no selection. */
        int getAnchorRow() { return anchorRow; }

        /** Column index of the selection anchor, or -1 if no selection. */
        int getAnchorCol() { return anchorCol; }

        /**
         * Select a rectangular range of cells from the anchor to (row, column).
         * All cells in the rectangle become selected (highlighted via pseudo-class).
         * The clicked cell becomes the selection head.
         */
        public void selectRange(int row, int column) {
            FastTableView<S> tableView = table.get();
            if (tableView == null || row < 0 || row >= tableView.items.size()) return;
            if (anchorRow < 0 || anchorCol < 0) {
                // No anchor — fall back to single select.
                select(row, column);
                return;
            }
            selectedIndex.set(row);
            selectedItem.set(tableView.items.get(row));
            selectedColumn.set(column);
            // Build the full rectangular range.
            int rMin = Math.min(anchorRow, row);
            int rMax = Math.max(anchorRow, row);
            int cMin = Math.min(anchorCol, column);
            int cMax = Math.max(anchorCol, column);
            selectedColumnsList.clear();
            // One entry is added per cell, so a column index repeats once for each row in the
            // range.
            for (int r = rMin; r <= rMax; r++) {
                for (int c = cMin; c <= cMax; c++) {
                    selectedColumnsList.add(c);
                }
            }
            tableView.applySelectionRange(rMin, rMax, cMin, cMax);
        }

        /**
         * Select entire rows (all columns) from the anchor row to {@code rowIndex}.
         * If the anchor is unset, falls back to {@link #select(int)}.
         */
        public void selectRowRange(int rowIndex) {
            FastTableView<S> tableView = table.get();
            if (tableView == null || rowIndex < 0 || rowIndex >= tableView.items.size()) return;
            if (anchorRow < 0) {
                // No anchor — fall through to plain single-row select.
                select(rowIndex);
                return;
            }
            // The last column index is used whether or not that column is visible.
            int lastVisibleCol = Math.max(0, tableView.columns.size() - 1);
            selectedIndex.set(rowIndex);
            selectedItem.set(tableView.items.get(rowIndex));
            selectedColumn.set(lastVisibleCol);
            // Build the full row range — consecutive rows, all columns.
            int rMin = Math.min(anchorRow, rowIndex);
            int rMax = Math.max(anchorRow, rowIndex);
            selectedColumnsList.clear();
            for (int r = rMin; r <= rMax; r++) {
                for (int c = 0; c <= lastVisibleCol; c++) {
                    selectedColumnsList.add(c);
                }
            }
            // The anchor is left unchanged.
            tableView.applySelectionRange(rMin, rMax, 0, lastVisibleCol);
        }

        public void clearSelection() {
            selectedItem.set(null);
            selectedIndex.set(-1);
            selectedColumn.set(-1);
            selectedColumnsList.clear();
            anchorRow = -1;
            anchorCol = -1;
            FastTableView<S> tableView = table.get();
            if (tableView != null) tableView.refreshSelection();
        }

        public void select(int row) {
            FastTableView<S> tableView = table.get();
            if (tableView == null || row < 0 || row >= tableView.items.size()) return;
            // Select the whole row — all columns, with column 0 as the primary one.
            int lastCol = tableView.columns.size() - 1;
            if (lastCol < 0) lastCol = 0;
            selectedIndex.set(row);
            selectedItem.set(tableView.items.get(row));
            selectedColumn.set(0);
            anchorRow = row;
            anchorCol = 0;
            selectedColumnsList.clear();
            for (int c = 0; c <= lastCol; c++) selectedColumnsList.add(c);
            tableView.applySelectionRange(row, row, 0, lastCol);
        }

        public void select(S item) {
            FastTableView<S> tableView = table.get();
            if (tableView == null) return;
            int row = tableView.items.indexOf(item);
            if (row >= 0) select(row);
        }

        public void select(int row, int column) {
            FastTableView<S> tableView = table.get();
            if (tableView == null || row < 0 || row >= tableView.items.size()) return;
            selectedIndex.set(row);
            selectedItem.set(tableView.items.get(row));
            selectedColumn.set(column);
            anchorRow = row;
            anchorCol = column;
            // A single selected column marks this as a single-cell selection for the editor focus
            // check.
            selectedColumnsList.setAll(column);
            tableView.applySelectionRange(row, row, column, column);
        }

        public boolean isEmpty() { return selectedIndex.get() < 0; }

        public void setCellSelectionEnabled(boolean enabled) { cellSelectionEnabled.set(enabled); }
    }

    public static class Column<S> {

        private final StringProperty text = new SimpleStringProperty("");
        private final DoubleProperty width = new SimpleDoubleProperty(120);
        private final ObjectProperty<Node> headerNode = new SimpleObjectProperty<>(new Label());

        @Getter
        private Function<S, Region> cellFactory;
        @Getter
        @Setter
        private BiConsumer<Region, S> cellUpdater;
        private final BooleanProperty editable = new SimpleBooleanProperty(true);
        @Getter @Setter
        private boolean visible = true;
        @Setter @Getter
        private boolean sortable = true;
        private final ObjectProperty<SortType> sortType = new SimpleObjectProperty<>(SortType.NONE);
        /** Sort priority index (-1 by default). */
        @Getter @Setter
        private int sortIndex = -1;
        /** Optional comparator for sorting this column. */
        @Getter @Setter
        private Comparator<S> comparator = null;

        public Column() {
            cellFactory = o -> {
                Label label = new Label("");
                label.setMinWidth(80);
                return label;
            };
            headerNode.addListener((obs, oldNode, newNode) -> {
                // Each new header Label is bound to the column text. Non-Labeled headers keep
                // their own text.
                if (newNode instanceof Labeled) ((Labeled) newNode).textProperty().bind(text);
            });
            if (headerNode.get() instanceof Labeled) ((Labeled) headerNode.get()).textProperty().bind(text);
        }

        public Column(String headerText, double width) {
            this();
            setText(headerText);
            setWidth(width);
        }

        public Column(String headerText, double width, Function<S, Region> cellFactory) {
            this(headerText, width);
            this.cellFactory = cellFactory;
        }

        Region createCellNode(S item) {
            Region node = cellFactory.apply(item);
            if (!node.getStyleClass().contains("vtable-cell")) {
                node.getStyleClass().add("vtable-cell");
            }
            return node;
        }

        Region bindOrCreateCell(Region existing, S item) {
            // Without an updater a new node is always created, and the caller replaces the old
            // box.
            if (existing == null || cellUpdater == null) return createCellNode(item);
            cellUpdater.accept(existing, item);
            return existing;
        }

        public Node getHeaderNode() { return headerNode.get(); }

        public String getText() { return text.get(); }

        public StringProperty textProperty() { return text; }

        public void setText(String value) { this.text.set(value); }

        public double getWidth() { return width.get(); }

        public DoubleProperty widthProperty() { return width; }

        public void setWidth(double value) { this.width.set(value); }

        public ObjectProperty<Node> headerNodeProperty() { return headerNode; }

        public void setHeaderNode(Node node) { this.headerNode.set(node); }

        /**
         * Sets the factory that creates this column's cell nodes. {@code null} is ignored.
         */
        public void setCellFactory(Function<S, Region> factory) {
            if (factory != null) this.cellFactory = factory;
        }

        public BooleanProperty editableProperty() { return editable; }

        public boolean isEditable() { return editable.get(); }

        public void setEditable(boolean value) { this.editable.set(value); }

        /** Sort order for this column. Default: {@link SortType#NONE}. */
        public SortType getSortType() { return sortType.get(); }

        public void setSortType(SortType type) { this.sortType.set(type); }

        public ObjectProperty<SortType> sortTypeProperty() { return sortType; }

        public enum SortType { NONE, ASCENDING, DESCENDING }
    }
}
