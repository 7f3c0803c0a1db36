/*
 * Paints TerminalFrame snapshots onto a JavaFX Canvas and repaints only the rows that differ from
 * the frame drawn before. draw decides whether the whole canvas must be cleared, applies the
 * horizontal scale, and hands over to drawCells. For each changed row, drawCells fills runs of
 * background colour, draws text runs (adjacent ASCII cells merged into one call), stroked segment
 * symbols, line decorations and the cursor. It then records the frame, blink phase and canvas size
 * for the next comparison and returns counts in Work. Cell metrics come from measuring "M" in the
 * given font once.
 */
package com.evdero.sqlife.xterm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public final class TerminalRenderer {
    private final Canvas canvas;
    /**
     * The three variants share the family and size of the normal font.
     */
    private final Font normal, bold, italic, boldItalic;
    private final double cellWidth, cellHeight, baseline;
    /**
     * Access order plus removeEldestEntry makes this an LRU cache capped at 512 colours.
     */
    private final Map<Integer, Color> colors = new LinkedHashMap<>(256, .75f, true) {
        protected boolean removeEldestEntry(Map.Entry<Integer, Color> eldest) { return size() > 512; }
    };
    /**
     * A null value forces the next draw to repaint fully.
     */
    private TerminalFrame previous;
    private boolean previousBlink;
    /**
     * The -1 sizes cannot equal a real canvas size, so they never suppress a full paint.
     */
    private double horizontalScale = 1, previousWidth = -1, previousHeight = -1;
    public TerminalRenderer(Canvas canvas, Font normal) {
        this.canvas = canvas;
        this.normal = normal;
        bold = Font.font(normal.getFamily(), FontWeight.BOLD, normal.getSize());
        italic = Font.font(normal.getFamily(), FontPosture.ITALIC, normal.getSize());
        boldItalic = Font.font(normal.getFamily(), FontWeight.BOLD, FontPosture.ITALIC, normal.getSize());
        // Each column and row position below is a multiple of the width and height of one "M" in
        // the normal font.
        Text metric = new Text("M"); metric.setFont(normal);
        cellWidth = metric.getLayoutBounds().getWidth();
        cellHeight = metric.getLayoutBounds().getHeight();
        baseline = metric.getBaselineOffset();
    }
    /**
     * For example a natural width of 10 at scale 0.8 gives 8 here.
     */
    public double cellWidth() { return cellWidth * horizontalScale; }
    public double naturalCellWidth() { return cellWidth; }
    public double horizontalScale() { return horizontalScale; }
    /**
     * Only values in (0, 1] are accepted; a change clears previous, so the next draw repaints
     * everything.
     */
    public void setHorizontalScale(double value) {
        if (!Double.isFinite(value) || value <= 0 || value > 1) throw new IllegalArgumentException("Invalid terminal scale");
        if (horizontalScale != value) { horizontalScale = value; previous = null; }
    }
    public double cellHeight() { return cellHeight; }
    public double baseline() { return baseline; }
    /**
     * Takes packed 0xRRGGBB and masks away higher bits; for example 0x336699 gives rgb(51, 102,
     * 153).
     */
    private Color color(int rgb) { return colors.computeIfAbsent(rgb, value -> Color.rgb(value >> 16 & 255, value >> 8 & 255, value & 255)); }
    public Work draw(TerminalFrame frame, boolean blinkOn, boolean fullPaint) {
        GraphicsContext g = canvas.getGraphicsContext2D();
        // A full paint is needed on request, on the first draw, on a change of grid or canvas size
        // or of reverse video, or when the clear colour changed: the default background, or under
        // reverse video the default foreground.
        boolean fullFrame = fullPaint || previous == null || previous.rows != frame.rows || previous.columns != frame.columns
            || previousWidth != canvas.getWidth() || previousHeight != canvas.getHeight()
            || previous.reverseVideo != frame.reverseVideo || previous.defaultBackground != frame.defaultBackground
            || frame.reverseVideo && previous.defaultForeground != frame.defaultForeground;
        if (fullFrame) {
            g.setFill(color(frame.reverseVideo ? frame.defaultForeground : frame.defaultBackground));
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        boolean scaleX = horizontalScale != 1;
        // The scale wraps all of drawCells, so x coordinates inside are in unscaled units; the
        // finally block restores the transform even if drawing throws.
        if (scaleX) { g.save(); g.scale(horizontalScale, 1); }
        try { return drawCells(g, frame, blinkOn, fullFrame); }
        finally { if (scaleX) g.restore(); }
    }
    private Work drawCells(GraphicsContext g, TerminalFrame frame, boolean blinkOn, boolean fullFrame) {
        // The cursor is repainted only if it is or was visible and its position, visibility, style
        // or blink mode changed, or its blink phase flipped. Whenever fullFrame is false, previous
        // is non-null, so the later dereferences are reached only then.
        boolean cursorNeedsRepaint = (frame.cursorVisible || previous != null && previous.cursorVisible)
            && (fullFrame || previous.cursorRow != frame.cursorRow || previous.cursorColumn != frame.cursorColumn
            || previous.cursorVisible != frame.cursorVisible || previous.cursorStyle != frame.cursorStyle
            || previous.cursorBlink != frame.cursorBlink || blinkOn != previousBlink && frame.cursorBlink);
        int rowsDrawn = 0;
        int backgroundRuns = 0;
        int textRuns = 0;
        int clips = 0;
        for (int row = 0; row < frame.rows; row++) {
            // Arrays.equals compares the rows cell by cell through Cell equality; rows under the
            // old or new cursor are also redrawn so the old cursor is erased.
            boolean rowChanged = fullFrame || !Arrays.equals(previous.lines[row], frame.lines[row])
                || !fullFrame && previous.lineSize(row) != frame.lineSize(row)
                || cursorNeedsRepaint && (frame.cursorVisible && row == frame.cursorRow
                || previous != null && previous.cursorVisible && row == previous.cursorRow);
            // style bit 16 marks blinking cells, which must be redrawn when the blink phase changes
            if (!rowChanged && blinkOn != previousBlink) for (TerminalFrame.Cell cell : frame.lines[row]) if ((cell.style() & 16) != 0) { rowChanged = true; break; }
            if (!rowChanged) continue;
            rowsDrawn++;
            // A size of 2 or more doubles glyph height. Size 3 draws from one row higher, so the
            // clip shows only the lower half.
            int size = frame.lineSize(row), columns = frame.lineColumns(row);
            // Sized rows are first cleared across the full frame width, so no area past the row's
            // own cells keeps an earlier paint.
            if (size != 0) {
                double rowTop = Math.floor(row * cellHeight), rowBottom = Math.floor((row + 1) * cellHeight);
                g.setFill(color(frame.reverseVideo ? frame.defaultForeground : frame.defaultBackground));
                g.fillRect(0, rowTop, frame.columns * cellWidth, rowBottom - rowTop);
                backgroundRuns++;
            }
            int scale = frame.lineScale(row);
            for (int column = 0; column < columns;) {
                // The empty-bodied while extends the run over equal effective backgrounds;
                // backgrounds A A B give runs [0,2) and [2,3).
                int start = column; TerminalFrame.Cell first = frame.cell(row, column);
                int color = background(frame, first);
                while (++column < columns && background(frame, frame.cell(row, column)) == color);
                g.setFill(color(color));
                // Edges are floored so runs meet on whole pixels, but the last run of a row is
                // ceiled to cover the partial pixel. For example at width 7.5 over 3 columns, the
                // final run is ceil(22.5) = 23 wide. The bottom row is ceiled the same way.
                double left = Math.floor(start * cellWidth * scale), top = Math.floor(row * cellHeight), width = (column == columns
                    ? Math.ceil(column * cellWidth * scale) : Math.floor(column * cellWidth * scale)) - left;
                double height = (row == frame.rows - 1 ? Math.ceil((row + 1) * cellHeight)
                    : Math.floor((row + 1) * cellHeight)) - top;
                g.fillRect(left, top, width, height);
                backgroundRuns++;
            }
            for (int column = 0; column < columns;) {
                TerminalFrame.Cell cell = frame.cell(row, column);
                // Continuation cells, empty cells, cells with style bit 32, and blinking cells in
                // the off phase draw nothing.
                if (cell.continuation() || cell.value().isEmpty() || (cell.style() & 32) != 0 || (cell.style() & 16) != 0 && !blinkOn) {
                    column++; continue;
                }
                int start = column, end = column; String value = cell.value();
                // An ASCII cell absorbs the following ASCII cells of the same style into one
                // fillText call; any other cell is drawn alone and advances by its own width.
                if (ascii(cell)) {
                    StringBuilder text = new StringBuilder(value);
                    for (end++; end < columns && ascii(frame.cell(row, end)) && sameStyle(cell, frame.cell(row, end)); end++) text.append(frame.cell(row, end).value());
                    column = end; value = text.toString();
                } else column += cell.width();
                // Mask 76 is bits 4, 8 and 64, so a blank run is still visited when it has a
                // hyperlink or a line decoration.
                boolean drawText = !value.isBlank(), parentheticallyDecorated = cell.hyperlink() != null || (cell.style() & 76) != 0;
                if (!drawText && !parentheticallyDecorated) continue;
                double left = start * cellWidth * scale, top = row * cellHeight, width = (column - start) * cellWidth * scale;
                int lineHeightScale = size >= 2 ? 2 : 1;
                double localTop = top - (size == 3 ? cellHeight : 0);
                Color foreground = color(foreground(frame, cell));
                // Style bit 1 blends the foreground halfway toward the effective background.
                if ((cell.style() & 1) != 0) foreground = foreground.interpolate(color(background(frame, cell)), .5);
                g.setFill(foreground); g.setStroke(foreground);
                g.setFont((cell.style() & 2) != 0 ? cell.bold() ? boldItalic : italic : cell.bold() ? bold : normal);
                // The clip keeps glyphs inside the run's cells, rounded the same way as the
                // background runs; only decoration-only runs on size-0 rows skip it.
                boolean clipped = drawText || size != 0;
                if (clipped) {
                    double clipTop = Math.floor(top), clipBottom = row == frame.rows - 1 ? Math.ceil((row + 1) * cellHeight)
                        : Math.floor((row + 1) * cellHeight), clipLeft = Math.floor(left),
                        clipRight = column == columns ? Math.ceil(left + width) : Math.floor(left + width);
                    g.save();
                    g.beginPath();
                    g.rect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    g.clip();
                    clips++;
                }
                if (drawText) {
                    int symbol = TerminalTechnical.symbol(value);
                    // A negative result means a glyph is drawn; otherwise the run is drawn as line
                    // segments whose endpoints are fractions of its width and height.
                    if (symbol < 0) {
                        if (size == 0) g.fillText(value, left, top + baseline);
                        else {
                            // Sized rows draw at the origin of a transform that stretches by the
                            // line scale horizontally and by 2 vertically when the size is 2 or
                            // more.
                            g.save(); g.translate(left, localTop); g.scale(scale, lineHeightScale);
                            g.fillText(value, 0, baseline); g.restore();
                        }
                    } else {
                        double stroke = cell.bold() ? 2 : 1;
                        g.setLineWidth(stroke);
                        for (int i = 0; i < TerminalTechnical.segments(symbol); i++) {
                            TerminalTechnical.Segment segment = TerminalTechnical.segment(symbol, i);
                            double x1 = left + segment.x1() * width, x2 = left + segment.x2() * width;
                            // A segment at the right edge is moved in by half the stroke so the
                            // clip keeps it visible; at width 10 with stroke 2 it lands at left +
                            // 9.
                            if (segment.x1() == 1 && segment.x2() == 1) x1 = x2 = left + width - stroke / 2;
                            // Size-0 rows use the rounded row height; sized rows use cellHeight
                            // times lineHeightScale from localTop.
                            double lineTop = size == 0 ? Math.floor(top) : localTop,
                                lineBottom = row == frame.rows - 1 ? Math.ceil((row + 1) * cellHeight)
                                : Math.floor((row + 1) * cellHeight),
                                height = size == 0 ? lineBottom - lineTop : cellHeight * lineHeightScale;
                            g.strokeLine(x1, lineTop + segment.y1() * height, x2, lineTop + segment.y2() * height);
                        }
                    }
                    textRuns++;
                }
                if (cell.hyperlink() != null || (cell.style() & 12) != 0)
                    g.strokeLine(left, localTop + (cellHeight - 2) * lineHeightScale,
                        left + width, localTop + (cellHeight - 2) * lineHeightScale);
                if ((cell.style() & 8) != 0) g.strokeLine(left, localTop + (cellHeight - 4) * lineHeightScale,
                    left + width, localTop + (cellHeight - 4) * lineHeightScale);
                if ((cell.style() & 64) != 0) g.strokeLine(left, localTop + baseline * .6 * lineHeightScale,
                    left + width, localTop + baseline * .6 * lineHeightScale);
                // This matches the save() made when the clip was set.
                if (clipped) g.restore();
            }
            // The cursor is drawn after the row's cells so it overlays them, and it is hidden
            // during the off phase of a blinking cursor.
            if (row == frame.cursorRow && frame.cursorVisible && (!frame.cursorBlink || blinkOn)) {
                drawCursor(g, frame);
            }
        }
        // Recorded after every row is drawn, so the next call compares against this frame.
        previous = frame; previousBlink = blinkOn;
        previousWidth = canvas.getWidth(); previousHeight = canvas.getHeight();
        return new Work(rowsDrawn, backgroundRuns, textRuns, clips);
    }

    /**
     * Counts for one call: rows redrawn, filled rectangles, text or symbol runs, and clip regions
     * pushed.
     */
    public record Work(int rows, int backgroundRuns, int textRuns, int clips) {}

    /**
     * Under reverse video each cell's foreground and background swap roles.
     */
    private static int background(TerminalFrame frame, TerminalFrame.Cell cell) {
        return frame.reverseVideo ? cell.foreground() : cell.background();
    }
    private static int foreground(TerminalFrame frame, TerminalFrame.Cell cell) {
        return frame.reverseVideo ? cell.background() : cell.foreground();
    }
    /**
     * Only single-width, non-continuation cells holding one printable ASCII character can be
     * merged into a run.
     */
    private static boolean ascii(TerminalFrame.Cell cell) {
        return !cell.continuation() && cell.width() == 1 && cell.value().length() == 1
            && cell.value().charAt(0) >= 0x20 && cell.value().charAt(0) <= 0x7e;
    }
    /**
     * Cells merge only when every painted attribute matches, with hyperlinks compared by equals.
     */
    private static boolean sameStyle(TerminalFrame.Cell left, TerminalFrame.Cell right) {
        return left.foreground() == right.foreground() && left.background() == right.background()
            && left.bold() == right.bold() && left.style() == right.style()
            && Objects.equals(left.hyperlink(), right.hyperlink());
    }

    /**
     * The width follows the row's line scale. Styles 3 and 4 draw a 2 px bar along the bottom, 5
     * and 6 a 2 px bar at the left, and other styles a 45% opaque block, all in the cell's
     * effective foreground.
     */
    private void drawCursor(GraphicsContext g, TerminalFrame frame) {
        double width = cellWidth * frame.lineScale(frame.cursorRow), x = frame.cursorColumn * width;
        double top = Math.floor(frame.cursorRow * cellHeight), bottom = frame.cursorRow == frame.rows - 1
            ? Math.ceil((frame.cursorRow + 1) * cellHeight) : Math.floor((frame.cursorRow + 1) * cellHeight);
        g.setFill(color(foreground(frame, frame.cell(frame.cursorRow, frame.cursorColumn))));
        if (frame.cursorStyle == 3 || frame.cursorStyle == 4) g.fillRect(x, bottom - 2, width, 2);
        else if (frame.cursorStyle == 5 || frame.cursorStyle == 6) g.fillRect(x, top, 2, bottom - top);
        else { g.setGlobalAlpha(.45); g.fillRect(x, top, width, bottom - top); g.setGlobalAlpha(1); }
    }
}
