/*
 * A renderer-facing view of one screen: a grid of Cell records plus cursor, default colours,
 * reverse video and title, with optional per-row DEC line sizes and soft-wrap columns. The shorter
 * constructors pass null for the optional arrays, which the per-row accessors read as size zero
 * and no wrap. The fields are final, and the constructor stores the given arrays without copying
 * them. Per-row width and scale are derived from the line size on each call.
 */
package com.evdero.sqlife.xterm;

/** Renderer-facing snapshot of the terminal state. */
public final class TerminalFrame {
    /**
     * One cell of the grid; hyperlink may be null.
     */
    public record Cell(String value, int width, boolean continuation, int foreground, int background, boolean bold,
            int style, String hyperlink) {
        public Cell(String value, int width, boolean continuation, int foreground, int background, boolean bold,
                int style) {
            // Cells built without a link carry a null hyperlink.
            this(value, width, continuation, foreground, background, bold, style, null);
        }
    }

    final Cell[][] lines;
    public final int columns;
    public final int rows;
    public final int cursorRow;
    public final int cursorColumn;
    public final int cursorStyle;
    public final int defaultForeground;
    public final int defaultBackground;
    public final boolean cursorVisible;
    public final boolean cursorBlink;
    public final boolean reverseVideo;
    public final String title;
    private final byte[] lineSizes;
    private final int[] wrappedColumns;

    TerminalFrame(Cell[][] lines, int columns, int cursorRow, int cursorColumn, int cursorStyle,
            boolean cursorVisible, boolean cursorBlink, boolean reverseVideo, int defaultForeground,
            int defaultBackground, String title) {
        this(lines, columns, cursorRow, cursorColumn, cursorStyle, cursorVisible, cursorBlink, reverseVideo,
                defaultForeground, defaultBackground, title, null);
    }

    TerminalFrame(Cell[][] lines, int columns, int cursorRow, int cursorColumn, int cursorStyle,
            boolean cursorVisible, boolean cursorBlink, boolean reverseVideo, int defaultForeground,
            int defaultBackground, String title, byte[] lineSizes) {
        this(lines, columns, cursorRow, cursorColumn, cursorStyle, cursorVisible, cursorBlink, reverseVideo,
                defaultForeground, defaultBackground, title, lineSizes, null);
    }

    TerminalFrame(Cell[][] lines, int columns, int cursorRow, int cursorColumn, int cursorStyle,
            boolean cursorVisible, boolean cursorBlink, boolean reverseVideo, int defaultForeground,
            int defaultBackground, String title, byte[] lineSizes, int[] wrappedColumns) {
        this.lines = lines;
        this.columns = columns;
        // rows is taken from the outer array length, while columns is passed in and not checked
        // against the rows' lengths.
        this.rows = lines.length;
        this.cursorRow = cursorRow;
        this.cursorColumn = cursorColumn;
        this.cursorStyle = cursorStyle;
        this.cursorVisible = cursorVisible;
        this.cursorBlink = cursorBlink;
        this.reverseVideo = reverseVideo;
        this.defaultForeground = defaultForeground;
        this.defaultBackground = defaultBackground;
        this.title = title;
        this.lineSizes = lineSizes;
        this.wrappedColumns = wrappedColumns;
    }

    public Cell cell(int row, int column) {
        // An out-of-range row or column throws ArrayIndexOutOfBoundsException.
        return lines[row][column];
    }

    /** DEC line size of one visible row, or zero for a normal line. */
    public int lineSize(int row) {
        return lineSizes == null ? 0 : lineSizes[row];
    }

    /** Visible on-axis cells after applying DEC width attributes. */
    public int lineColumns(int row) {
        // Any nonzero size halves the width, e.g. 80 -> 40 and 81 -> 40. The floor of 1 covers a
        // one-column screen, where 1 / 2 is 0.
        return lineSize(row) == 0 ? columns : Math.max(1, columns / 2);
    }

    /** Cross-axis DEC glyph scale for one visible row. */
    public int lineScale(int row) {
        // Every nonzero size scales by 2, whatever its value.
        return lineSize(row) == 0 ? 1 : 2;
    }

    /** Soft-wrap column recorded for one visible row, or zero when not wrapped. */
    public int wrappedColumns(int row) {
        // A null array means no row is wrapped.
        return wrappedColumns == null ? 0 : wrappedColumns[row];
    }

    /** True when a soft-wrap column is recorded for the row. */
    public boolean softWrapped(int row) {
        return wrappedColumns(row) > 0;
    }
}
