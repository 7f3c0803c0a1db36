/*
 * Keeps a terminal's screen state and edits it from decoded input: TerminalParser calls text,
 * control, escape, csi and string, and each handler changes the active grid at the cursor using
 * the current attributes. The field screen aliases primary or alternate and is told apart by
 * reference. Scrolling moves whole row arrays, so per-row line size and soft-wrap width sit in
 * side tables keyed by the row array and must be carried over whenever rows are rebuilt. Rows
 * leaving the top of the primary grid are resolved into frame cells and appended to history, and
 * historyOffset counts how far the view is scrolled back.
 */
package com.evdero.sqlife.xterm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * VT/xterm screen model: the parser feeds it text, controls, escape, CSI and string sequences; it
 * keeps the primary and alternate cell grids, the cursor, modes, charsets, palette and title,
 * spills rows scrolled off the primary screen into {@link TerminalHistory}, and hands renderers
 * immutable {@link TerminalFrame} snapshots. Replies to queries (device attributes, cursor
 * reports, mode and color queries) go to the responder. Callers synchronise on the instance.
 */
public final class TerminalScreen implements TerminalParser.Handler {

    /** One mutable grid cell; colours are kept both as palette references and resolved RGB. */
    static final class Cell {
        /**
         * Holds a whole grapheme cluster: combining marks printed after the base character are
         * appended to this string.
         */
        String value = " ";
        /**
         * A width of 2 marks the left half of a wide character; the cell to its right then has
         * continuation set and an empty value.
         */
        int width = 1;
        boolean continuation;
        /**
         * Snapshots resolve these references through the palette each time, so changing the
         * palette with OSC 4, 10 or 11 recolours cells already on screen.
         */
        int fgReference = TerminalPalette.DEFAULT_FG;
        int bgReference = TerminalPalette.DEFAULT_BG;
        int fg = 0xd3d3d3;
        int bg = 0;
        boolean bold;
        /** Renderer style bits (1 faint, 2 italic, 4 underline, 8 double underline, 16 blink,
         * 32 invisible, 64 strike) plus {@link #INVERSE}, which the snapshot resolves. */
        int style;
        /**
         * Set from DECSCA at write time; selective erases (CSI ? J and CSI ? K) leave such cells
         * untouched.
         */
        boolean protectedCell;
        /**
         * URI from OSC 8 that was active when the cell was written; null when none.
         */
        String hyperlink;
    }

    /** Frame spanning whole soft-wrapped lines around the viewport; firstRow is the viewport's top. */
    public record SelectionViewport(TerminalFrame frame, int firstRow) {}

    /**
     * Kept above the renderer bits so frameCell can swap the colours and then mask this bit off
     * before a renderer sees the style.
     */
    private static final int INVERSE = 128;
    /**
     * Caps how many rows selectionViewportSnapshot adds above and, separately, below the viewport,
     * so a very long soft-wrapped line adds at most 1000 rows each way.
     */
    private static final int MAX_SELECTION_EXTENSION = 1000;

    /**
     * May be null, in which case respond drops every reply.
     */
    private final Consumer<String> responder;
    /**
     * The parser calls back into this instance, so feeding it input mutates this screen
     * synchronously.
     */
    private final TerminalParser parser = new TerminalParser(this);
    private final TerminalModes modes = new TerminalModes();
    private final TerminalPalette palette = new TerminalPalette();
    private final TerminalLineSizes lineSizes = new TerminalLineSizes();
    private final TerminalLineWraps lineWraps = new TerminalLineWraps();
    private final TerminalTitleStack titleStack = new TerminalTitleStack();
    private final TerminalHistory history;
    /**
     * Tracks the cluster being built in the cell at lastRow and lastColumn, deciding whether the
     * next code point joins it and how wide it has become.
     */
    private final TerminalUnicode.Cluster cluster = new TerminalUnicode.Cluster();

    /**
     * Active grid width; under DECCOLM it is 80 or 132 and may differ from viewportColumns.
     */
    private int columns;
    private int rows;
    /** Size the view asked for; column mode may override the columns. */
    private int viewportColumns;
    private Cell[][] primary;
    private Cell[][] alternate;
    /**
     * Always the same array as primary or alternate; code checks screen == primary to know which
     * one is active.
     */
    private Cell[][] screen;
    /**
     * Created on the first DECCOLM switch and dropped on resize or RIS, so a new buffer starts
     * from the grid of that moment.
     */
    private TerminalColumnBuffer columnBuffer;
    private boolean columnMode;

    /**
     * Zero-based; cursorColumn stays below lineColumns(cursorRow), i.e. below half the width on
     * double-width rows.
     */
    private int cursorRow;
    private int cursorColumn;
    /**
     * Pending-wrap flag: after printing in the last column the cursor stays there, and the next
     * printable character wraps first when autowrap (mode 7) is on. Cursor moves, erases and
     * controls clear it.
     */
    private boolean wrapNext;
    /**
     * Scroll region as inclusive zero-based rows, always with top < bottom except on a one-row
     * screen.
     */
    private int top;
    private int bottom;
    /**
     * One flag per column; resetTabStops puts a stop every 8 columns, and HTS and TBC edit them.
     */
    private boolean[] tabStops;

    /**
     * Current attributes that setCell copies into every newly written cell.
     */
    private int fgReference = TerminalPalette.DEFAULT_FG;
    private int bgReference = TerminalPalette.DEFAULT_BG;
    private boolean bold;
    private int style;
    private boolean protectedAttribute;
    private String hyperlink;

    /**
     * G0 to G3 designations. shiftLeft picks the set used for GL (SI 0, SO 1, LS2 2, LS3 3);
     * singleShift overrides it for just the next character after SS2 or SS3, and is -1 otherwise.
     */
    private final TerminalCharsets.Set[] charsets = new TerminalCharsets.Set[4];
    private int shiftLeft;
    private int singleShift = -1;

    /**
     * Each screen has its own saved cursor, so DECSC on the alternate screen does not overwrite
     * what was saved on the primary.
     */
    private SavedCursor savedPrimary;
    private SavedCursor savedAlternate;
    private boolean keypadApplication;
    private int cursorStyle;
    private String title = "";
    /**
     * Only reported by CSI 14 t; the screen does not use them otherwise.
     */
    private int pixelWidth;
    private int pixelHeight;
    /**
     * Number of history rows the view is scrolled back; 0 shows the live screen, and it never
     * exceeds historyRows().
     */
    private int historyOffset;
    /**
     * High half of a surrogate pair waiting for its low half; 0 when none.
     */
    private char highSurrogate;
    /** Cell of the last printed character, which combining marks attach to; -1 when none. */
    private int lastRow = -1;
    private int lastColumn = -1;
    /** Last printed code point, which REP repeats; -1 when none. */
    private int lastCodePoint = -1;

    /**
     * The charsets array is cloned at save time, so later designations do not alter what a restore
     * brings back.
     */
    private record SavedCursor(int row, int column, boolean wrapNext, int fgReference, int bgReference,
                               boolean bold, int style, boolean protectedAttribute, String hyperlink,
                               boolean origin, TerminalCharsets.Set[] charsets, int shiftLeft) {}

    public TerminalScreen(int columns, int rows, Consumer<String> responder) {
        this(columns, rows, responder, new TerminalHistory());
    }

    /**
     * Package-private so a caller can supply its own history. resetState runs last because it
     * reads rows and columns to set the scroll region and tab stops.
     */
    TerminalScreen(int columns, int rows, Consumer<String> responder, TerminalHistory history) {
        if (columns < 1 || rows < 1) throw new IllegalArgumentException("Invalid terminal size");
        this.responder = responder;
        this.history = history;
        this.columns = columns;
        this.viewportColumns = columns;
        this.rows = rows;
        primary = grid(rows, columns);
        alternate = grid(rows, columns);
        screen = primary;
        resetState();
    }

    // ------------------------------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------------------------------

    public void accept(String text) {
        parser.accept(text);
    }

    public void acceptUnicode(String text) {
        parser.acceptUnicode(text);
    }

    public void endOfInput() {
        parser.endOfInput();
        // A high surrogate left over at the end of input is dropped, so it cannot pair with the
        // first character of later input.
        highSurrogate = 0;
    }

    // ------------------------------------------------------------------------------------------
    // Queries used by the views
    // ------------------------------------------------------------------------------------------

    public int columns() { return columns; }

    public int rows() { return rows; }

    /**
     * DECCKM (DEC mode 1): cursor keys send application sequences.
     */
    public boolean applicationCursor() { return modes.get(true, 1); }

    /** Keypad application mode, set by DECKPAM or DECNKM. */
    public boolean applicationKeypad() { return keypadApplication || modes.get(true, 66); }

    /** DECBKM: the backarrow key sends backspace instead of delete. */
    public boolean backarrowKey() { return modes.get(true, 67); }

    /**
     * DEC mode 2004: pasted text is to be wrapped in bracket markers.
     */
    public boolean bracketedPaste() { return modes.get(true, 2004); }

    /** KAM: the host locked the keyboard. */
    public boolean keyboardLocked() { return modes.get(false, 2); }

    /** LNM: Enter sends CR LF. */
    public boolean newlineMode() { return modes.get(false, 20); }

    /** True while DECCOLM fixed the width at 80 or 132 columns. */
    public boolean columnModeRequested() { return columnMode; }

    /** Active mouse tracking mode (9, 1000, 1002 or 1003), or 0. */
    public int mouseTracking() {
        // Checked from the richest mode down; setMode clears the other tracking modes, so normally
        // at most one is set.
        if (modes.get(true, 1003)) return 1003;
        if (modes.get(true, 1002)) return 1002;
        if (modes.get(true, 1000)) return 1000;
        if (modes.get(true, 9)) return 9;
        return 0;
    }

    /** Encodes a mouse event at a zero-based cell for the active tracking mode, or null. */
    public byte[] mouse(int button, int column, int row, boolean release, boolean motion,
                        boolean shift, boolean alt, boolean control) {
        // Picks the report encoding: SGR 1006, then urxvt 1015, then UTF-8 1005, else 0 for the
        // default; coordinates become one-based here.
        int encoding = modes.get(true, 1006) ? 1006 : modes.get(true, 1015) ? 1015 : modes.get(true, 1005) ? 1005 : 0;
        return TerminalMouse.encode(mouseTracking(), encoding, button, column + 1, row + 1,
                release, motion, shift, alt, control);
    }

    /** Reports focus changes when the application enabled focus events (mode 1004). */
    public void focus(boolean focused) {
        if (modes.get(true, 1004)) respond(focused ? "\033[I" : "\033[O");
    }

    public void setPixelSize(int width, int height) {
        // Negative sizes are stored as 0.
        pixelWidth = Math.max(0, width);
        pixelHeight = Math.max(0, height);
    }

    public int historyRows() { return history.size(); }

    public int historyOffset() { return historyOffset; }

    public void setHistoryOffset(int offset) {
        // Clamped to 0..historyRows(), so 0 shows the live screen and historyRows() the oldest row
        // at the top.
        historyOffset = Math.clamp(offset, 0, historyRows());
    }

    public void closeHistory() {
        // Closing history also returns the view to the live screen.
        history.close();
        historyOffset = 0;
    }

    public String title() { return title; }

    /** Text of one live screen row, without trailing blanks. */
    public String screenLine(int row) {
        // row indexes the live grid, 0..rows-1, regardless of historyOffset. Continuation cells
        // are skipped, so a wide character appears once.
        StringBuilder line = new StringBuilder();
        for (Cell cell : screen[row]) {
            if (!cell.continuation) line.append(cell.value);
        }
        return line.toString().stripTrailing();
    }

    // ------------------------------------------------------------------------------------------
    // Resizing
    // ------------------------------------------------------------------------------------------

    /**
     * Adapts the grid to the view. Rows that no longer fit above the cursor scroll into history;
     * columns are cut or padded. In column mode only the rows follow the view.
     */
    public void resizeViewport(int newColumns, int newRows) {
        // Sizes below one are raised to one, so the grid is never empty.
        newColumns = Math.max(1, newColumns);
        newRows = Math.max(1, newRows);
        viewportColumns = newColumns;
        // Under DECCOLM the column count stays fixed and only the row count follows the view.
        int targetColumns = columnMode ? columns : newColumns;
        if (targetColumns == columns && newRows == rows) return;
        // Rows above the cursor that would not fit are moved into history (primary screen only).
        int drop = Math.max(0, cursorRow + 1 - newRows);
        boolean onPrimary = screen == primary;
        for (int r = 0; r < drop; r++) pushHistory(primary[r]);
        Cell[][] shiftedPrimary = Arrays.copyOfRange(primary, drop, primary.length);
        // The alternate grid loses the same top rows so both grids stay aligned, but those rows
        // are discarded, not kept in history.
        Cell[][] shiftedAlternate = Arrays.copyOfRange(alternate, Math.min(drop, alternate.length), alternate.length);
        Cell[][] newPrimary = copyGrid(shiftedPrimary, newRows, targetColumns);
        Cell[][] newAlternate = copyGrid(shiftedAlternate, newRows, targetColumns);
        // copyGrid builds new row arrays, so the size and wrap entries must be moved from the old
        // arrays to the new ones.
        lineSizes.resize(shiftedPrimary, newPrimary, shiftedAlternate, newAlternate);
        lineWraps.resize(shiftedPrimary, newPrimary, shiftedAlternate, newAlternate);
        primary = newPrimary;
        alternate = newAlternate;
        screen = onPrimary ? primary : alternate;
        columnBuffer = null;
        // Clamping keeps the cursor inside the new grid even when rows were not dropped, e.g. the
        // alternate screen or a shrink below the cursor.
        cursorRow = Math.clamp(cursorRow - drop, 0, newRows - 1);
        columns = targetColumns;
        rows = newRows;
        cursorColumn = Math.min(cursorColumn, columns - 1);
        wrapNext = false;
        // The scroll region and custom tab stops do not survive a resize; both return to their
        // defaults.
        top = 0;
        bottom = rows - 1;
        resetTabStops();
        lastRow = lastColumn = -1;
        historyOffset = Math.min(historyOffset, historyRows());
    }

    /**
     * Reuses the source Cell objects and only makes new row arrays; missing rows and columns get
     * fresh default cells.
     */
    private static Cell[][] copyGrid(Cell[][] source, int newRows, int newColumns) {
        Cell[][] result = new Cell[newRows][newColumns];
        for (int r = 0; r < newRows; r++) {
            for (int c = 0; c < newColumns; c++) {
                result[r][c] = r < source.length && c < source[r].length ? source[r][c] : new Cell();
            }
            // A wide character cut at the new edge loses its right half, so it is blanked.
            if (r < source.length && result[r][newColumns - 1].width > 1) blank(result[r][newColumns - 1]);
        }
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // Snapshots
    // ------------------------------------------------------------------------------------------

    /** Frame of what the view shows: history rows above when scrolled back, then live rows. */
    public TerminalFrame viewportSnapshot() {
        // A history shrunk since the offset was set is handled by clamping again here.
        int offset = Math.min(historyOffset, historyRows());
        TerminalFrame.Cell[][] lines = new TerminalFrame.Cell[rows][];
        byte[] sizes = new byte[rows];
        int[] wraps = new int[rows];
        int fromHistory = Math.min(offset, rows);
        if (fromHistory > 0) {
            TerminalHistory.Window window = history.window(offset, fromHistory, columns);
            for (int r = 0; r < fromHistory; r++) {
                // The window may return fewer rows than asked, and the missing ones are drawn
                // blank.
                TerminalHistory.Row row = r < window.rows().length ? window.rows()[r] : null;
                lines[r] = row == null ? blankLine() : padded(row.cells());
                sizes[r] = row == null ? 0 : row.size();
                wraps[r] = row == null ? 0 : row.wrappedColumns();
            }
        }
        for (int r = fromHistory; r < rows; r++) {
            Cell[] row = screen[r - offset];
            lines[r] = frameRow(row);
            sizes[r] = (byte) lineSizes.get(row);
            wraps[r] = lineWraps.get(row);
        }
        // The cursor row moves down by the offset; frame hides the cursor once it falls below the
        // last row.
        return frame(lines, sizes, wraps, cursorRow + offset);
    }

    /**
     * Frame extended above and below the viewport until both ends fall on hard line breaks, so a
     * triple-click selection can take whole soft-wrapped lines.
     */
    public SelectionViewport selectionViewportSnapshot() {
        TerminalFrame view = viewportSnapshot();
        int offset = Math.min(historyOffset, historyRows());
        // Global index: history rows 0..H-1, then live rows H..H+rows-1.
        int historySize = historyRows();
        // Global rows number history 0..H-1, then the live rows, so viewTop is the global index of
        // the view's first line. Example: H = 100 and offset 5 gives viewTop 95.
        int viewTop = historySize - offset;
        List<TerminalFrame.Cell[]> above = new ArrayList<>();
        List<Byte> aboveSizes = new ArrayList<>();
        List<Integer> aboveWraps = new ArrayList<>();
        int index = viewTop - 1;
        while (index >= 0 && above.size() < MAX_SELECTION_EXTENSION) {
            RowData data = globalRow(index, historySize);
            // A nonzero wrapped value means the row continues onto the next one. Walking up stops
            // at the first row that ends with a hard break, and that row is not included because
            // the view's top line begins after it.
            if (data.wrapped == 0) break;
            above.addFirst(data.cells);
            aboveSizes.addFirst(data.size);
            aboveWraps.addFirst(data.wrapped);
            index--;
        }
        List<TerminalFrame.Cell[]> below = new ArrayList<>();
        List<Byte> belowSizes = new ArrayList<>();
        List<Integer> belowWraps = new ArrayList<>();
        index = viewTop + rows;
        // Rows below are taken only while the previous row is soft-wrapped; the first row without
        // a wrap ends the logical line and is still included. Example: last visible row wraps,
        // next wraps, the one after does not, so two rows are added.
        boolean joined = view.softWrapped(view.rows - 1);
        while (joined && index < historySize + rows && below.size() < MAX_SELECTION_EXTENSION) {
            RowData data = globalRow(index, historySize);
            below.add(data.cells);
            belowSizes.add(data.size);
            belowWraps.add(data.wrapped);
            joined = data.wrapped != 0;
            index++;
        }
        int total = above.size() + view.rows + below.size();
        TerminalFrame.Cell[][] lines = new TerminalFrame.Cell[total][];
        byte[] sizes = new byte[total];
        int[] wraps = new int[total];
        int r = 0;
        for (int i = 0; i < above.size(); i++, r++) {
            lines[r] = above.get(i); sizes[r] = aboveSizes.get(i); wraps[r] = aboveWraps.get(i);
        }
        for (int i = 0; i < view.rows; i++, r++) {
            lines[r] = view.lines[i]; sizes[r] = (byte) view.lineSize(i); wraps[r] = view.wrappedColumns(i);
        }
        for (int i = 0; i < below.size(); i++, r++) {
            lines[r] = below.get(i); sizes[r] = belowSizes.get(i); wraps[r] = belowWraps.get(i);
        }
        // The cursor row is shifted by the rows added above so it still points at the same line.
        TerminalFrame frame = new TerminalFrame(lines, columns, view.cursorRow + above.size(), view.cursorColumn,
                view.cursorStyle, view.cursorVisible, view.cursorBlink, view.reverseVideo, view.defaultForeground,
                view.defaultBackground, view.title, sizes, wraps);
        // firstRow tells the caller where the original viewport starts inside the extended frame.
        return new SelectionViewport(frame, above.size());
    }

    private record RowData(TerminalFrame.Cell[] cells, byte size, int wrapped) {}

    private RowData globalRow(int index, int historySize) {
        if (index >= historySize) {
            Cell[] row = screen[index - historySize];
            return new RowData(frameRow(row), (byte) lineSizes.get(row), lineWraps.get(row));
        }
        // history.window counts back from the live top, so global index i maps to offset H - i;
        // with H = 100, index 97 asks for offset 3.
        TerminalHistory.Window window = history.window(historySize - index, 1, columns);
        // An empty window yields a blank row without wrap, which ends any extension walk.
        if (window.rows().length == 0) return new RowData(blankLine(), (byte) 0, 0);
        TerminalHistory.Row row = window.rows()[0];
        return new RowData(padded(row.cells()), row.size(), row.wrappedColumns());
    }

    private TerminalFrame frame(TerminalFrame.Cell[][] lines, byte[] sizes, int[] wraps, int frameCursorRow) {
        // Size and wrap arrays are passed as null when every entry is zero.
        boolean anySize = false, anyWrap = false;
        for (int r = 0; r < lines.length; r++) {
            anySize |= sizes[r] != 0;
            anyWrap |= wraps[r] != 0;
        }
        // DECTCEM (mode 25) must be on, and the cursor must lie inside the frame; a view scrolled
        // back far enough pushes it below the last row and hides it.
        boolean visible = modes.get(true, 25) && frameCursorRow < rows;
        int shownRow = Math.min(frameCursorRow, rows - 1);
        // On a double-width or double-height row the shown cursor column is limited to half the
        // width, e.g. column 50 of 80 shows at 39.
        int lineColumns = sizes[shownRow] == 0 ? columns : Math.max(1, columns / 2);
        int shownColumn = Math.min(cursorColumn, lineColumns - 1);
        // Blinks only with mode 12 and a DECSCUSR style of 0 or an odd value.
        boolean blink = modes.get(true, 12) && (cursorStyle == 0 || cursorStyle % 2 == 1);
        // Mode 5 (DECSCNM) is passed along as reverse video for the whole frame.
        return new TerminalFrame(lines, columns, shownRow, shownColumn, cursorStyle, visible, blink,
                modes.get(true, 5), palette.resolve(TerminalPalette.DEFAULT_FG), palette.resolve(TerminalPalette.DEFAULT_BG),
                title, anySize ? sizes : null, anyWrap ? wraps : null);
    }

    private TerminalFrame.Cell[] frameRow(Cell[] row) {
        TerminalFrame.Cell[] result = new TerminalFrame.Cell[columns];
        // Row arrays shorter than columns are padded with default cells; extra cells beyond
        // columns are ignored.
        for (int c = 0; c < columns; c++) result[c] = frameCell(c < row.length ? row[c] : new Cell());
        return result;
    }

    private TerminalFrame.Cell frameCell(Cell cell) {
        int foreground = palette.resolve(cell.fgReference);
        int background = palette.resolve(cell.bgReference);
        // Inverse is resolved here by swapping the resolved colours, so renderers only receive the
        // remaining style bits.
        if ((cell.style & INVERSE) != 0) {
            int swap = foreground;
            foreground = background;
            background = swap;
        }
        return new TerminalFrame.Cell(cell.value, cell.width, cell.continuation, foreground, background,
                cell.bold, cell.style & ~INVERSE, cell.hyperlink);
    }

    private TerminalFrame.Cell[] blankLine() {
        // One blank frame cell is shared by every column of the line.
        TerminalFrame.Cell blank = frameCell(new Cell());
        TerminalFrame.Cell[] line = new TerminalFrame.Cell[columns];
        Arrays.fill(line, blank);
        return line;
    }

    /** History rows narrower than the screen are padded with blanks. */
    private TerminalFrame.Cell[] padded(TerminalFrame.Cell[] cells) {
        // Rows of the right width are returned as they are; wider history rows are cut to columns.
        if (cells.length == columns) return cells;
        TerminalFrame.Cell[] line = blankLine();
        System.arraycopy(cells, 0, line, 0, Math.min(columns, cells.length));
        return line;
    }

    // ------------------------------------------------------------------------------------------
    // Parser handler
    // ------------------------------------------------------------------------------------------

    @Override
    public void text(char character) {
        // A high surrogate is held until the next character. A lone low surrogate is dropped, and
        // a high one followed by anything other than a low one is lost when the next character
        // resets it.
        if (Character.isHighSurrogate(character)) {
            highSurrogate = character;
            return;
        }
        int codePoint = character;
        if (Character.isLowSurrogate(character)) {
            if (highSurrogate == 0) return;
            codePoint = Character.toCodePoint(highSurrogate, character);
        }
        highSurrogate = 0;
        print(mapCharset(codePoint));
    }

    private int mapCharset(int codePoint) {
        // Only 0x20..0x7f go through the charsets; anything else is printed unchanged, and it
        // still uses up a pending single shift.
        if (codePoint < 0x20 || codePoint > 0x7f) {
            singleShift = -1;
            return codePoint;
        }
        int slot = singleShift >= 0 ? singleShift : shiftLeft;
        singleShift = -1;
        TerminalCharsets.Set set = charsets[slot];
        if (set == null) return codePoint;
        // Mode 42 (DECNRCM) is passed to the set's mapping; a negative result means no mapping, so
        // the code point prints as it is.
        int mapped = set.map(codePoint, modes.get(true, 42));
        return mapped < 0 ? codePoint : mapped;
    }

    private void print(int codePoint) {
        // Marks and joiners extend the character printed last instead of taking a cell.
        if (lastRow >= 0 && lastRow < rows && lastColumn < columns && cluster.continues(codePoint)) {
            Cell cell = screen[lastRow][lastColumn];
            cluster.append(codePoint);
            cell.value = cell.value + Character.toString(codePoint);
            // When the grown cluster needs two cells and the line has room, the cell widens and
            // takes the next cell as its continuation; with no room it stays one cell wide.
            if (cluster.width() > cell.width && lastColumn + 1 < lineColumns(lastRow)) {
                cell.width = 2;
                Cell next = screen[lastRow][lastColumn + 1];
                clearWide(lastRow, lastColumn + 1);
                setCell(next, "", 1);
                next.continuation = true;
                // If the cursor already moved past the narrow character, it advances once more so
                // the next character does not overwrite the new continuation cell.
                if (cursorRow == lastRow && cursorColumn == lastColumn + 1) {
                    advance(1);
                }
            }
            return;
        }
        int width = TerminalUnicode.width(codePoint);
        if (width == 0) {
            // A lone mark with nothing to attach to is shown on its own.
            width = 1;
        }
        // limit is the usable width of the cursor row, half the columns on double-width rows.
        int limit = lineColumns(cursorRow);
        // Carries out a deferred wrap: the row is marked soft-wrapped at its width, then index
        // moves to the next row and may scroll the region.
        if (wrapNext && modes.get(true, 7)) {
            lineWraps.set(screen[cursorRow], limit);
            cursorColumn = 0;
            index();
            limit = lineColumns(cursorRow);
        }
        wrapNext = false;
        // Example with limit 80 and the cursor on column 79: with autowrap the wide character goes
        // to column 0 of the next row and column 79 is blanked; without it the character is drawn
        // on columns 78-79.
        if (width == 2 && cursorColumn + 1 >= limit) {
            if (modes.get(true, 7)) {
                // The wide character does not fit: the last cell stays blank and the line wraps.
                erase(cursorRow, cursorColumn, limit - 1, false);
                lineWraps.set(screen[cursorRow], limit);
                cursorColumn = 0;
                index();
                limit = lineColumns(cursorRow);
            } else {
                cursorColumn = Math.max(0, limit - 2);
            }
            // A one-column line cannot hold a wide character, so it is stored as narrow.
            if (width > limit) width = 1;
        }
        // IRM (ANSI mode 4): existing cells shift right by the character's width before writing.
        if (modes.get(false, 4)) insertCells(width);
        // Overwriting one half of a wide character blanks its other half, so no orphaned half
        // stays on screen.
        clearWide(cursorRow, cursorColumn);
        Cell cell = screen[cursorRow][cursorColumn];
        setCell(cell, Character.toString(codePoint), width);
        if (width == 2) {
            clearWide(cursorRow, cursorColumn + 1);
            Cell next = screen[cursorRow][cursorColumn + 1];
            setCell(next, "", 1);
            next.continuation = true;
        }
        lastRow = cursorRow;
        lastColumn = cursorColumn;
        lastCodePoint = codePoint;
        // The cluster restarts with this code point, so later marks attach to this character.
        cluster.reset();
        cluster.append(codePoint);
        advance(width);
    }

    private void advance(int width) {
        int limit = lineColumns(cursorRow);
        // The cursor never goes past the last usable column. Example: limit 80, column 79, width 1
        // leaves it on 79 with wrapNext set when autowrap is on.
        if (cursorColumn + width >= limit) {
            cursorColumn = limit - 1;
            // Autowrap defers the wrap until the next printable character.
            wrapNext = modes.get(true, 7);
        } else {
            cursorColumn += width;
        }
    }

    private void setCell(Cell cell, String value, int width) {
        // Every attribute, including protection and hyperlink, is copied from the current state,
        // so a reused cell keeps nothing from its old content.
        cell.value = value;
        cell.width = width;
        cell.continuation = false;
        cell.fgReference = fgReference;
        cell.bgReference = bgReference;
        cell.fg = palette.resolve(fgReference);
        cell.bg = palette.resolve(bgReference);
        cell.bold = bold;
        cell.style = style;
        cell.protectedCell = protectedAttribute;
        cell.hyperlink = hyperlink;
    }

    /** Blanks the other half of a wide character that the cell at column belongs to. */
    private void clearWide(int row, int column) {
        Cell[] line = screen[row];
        if (column < 0 || column >= line.length) return;
        Cell cell = line[column];
        if (cell.continuation && column > 0) {
            blank(line[column - 1]);
            blank(cell);
        } else if (cell.width > 1 && column + 1 < line.length) {
            blank(line[column + 1]);
            blank(cell);
        }
    }

    private static void blank(Cell cell) {
        cell.value = " ";
        cell.width = 1;
        cell.continuation = false;
        cell.fgReference = TerminalPalette.DEFAULT_FG;
        cell.bgReference = TerminalPalette.DEFAULT_BG;
        cell.fg = 0xd3d3d3;
        cell.bg = 0;
        cell.bold = false;
        cell.style = 0;
        cell.protectedCell = false;
        cell.hyperlink = null;
    }

    /** Erased cells take the current background colour, as xterm does. */
    private void eraseCell(Cell cell) {
        blank(cell);
        cell.bgReference = bgReference;
        cell.bg = palette.resolve(bgReference);
    }

    @Override
    public void control(char control) {
        // A control ends the character cluster, so a following mark does not join the previous
        // character.
        lastRow = -1;
        switch (control) {
            case 0x08 -> {
                // BS cancels a pending wrap and does not move past column 0.
                wrapNext = false;
                if (cursorColumn > 0) cursorColumn--;
            }
            case 0x09 -> tab(1);
            // LF, VT and FF all act as a line feed; with LNM (ANSI mode 20) they also return to
            // column 0.
            case 0x0a, 0x0b, 0x0c -> {
                index();
                if (newlineMode()) cursorColumn = 0;
            }
            case 0x0d -> {
                cursorColumn = 0;
                wrapNext = false;
            }
            // SO selects G1 and SI selects G0 as the GL set.
            case 0x0e -> shiftLeft = 1;
            case 0x0f -> shiftLeft = 0;
            // C1 controls IND, NEL, HTS, RI, SS2 and SS3 behave like their ESC forms.
            case 0x84 -> index();
            case 0x85 -> {
                cursorColumn = 0;
                index();
            }
            case 0x88 -> tabStops[cursorColumn] = true;
            case 0x8d -> reverseIndex();
            case 0x8e -> singleShift = 2;
            case 0x8f -> singleShift = 3;
            default -> {
                // BEL and the remaining controls have no effect on the screen.
            }
        }
    }

    @Override
    public void escape(String intermediates, char finalChar) {
        // ESC forms without intermediates: DECSC/DECRC, IND, NEL, HTS, RI, SS2/SS3, LS2/LS3, RIS
        // and DECKPAM/DECKPNM.
        if (intermediates.isEmpty()) {
            switch (finalChar) {
                case '7' -> saveCursor();
                case '8' -> restoreCursor();
                case 'D' -> index();
                case 'E' -> {
                    cursorColumn = 0;
                    index();
                }
                case 'H' -> tabStops[cursorColumn] = true;
                case 'M' -> reverseIndex();
                case 'N' -> singleShift = 2;
                case 'O' -> singleShift = 3;
                case 'n' -> shiftLeft = 2;
                case 'o' -> shiftLeft = 3;
                case 'c' -> fullReset();
                case '=' -> keypadApplication = true;
                case '>' -> keypadApplication = false;
                default -> {
                }
            }
            return;
        }
        char first = intermediates.charAt(0);
        // ESC # 3 and # 4 store line sizes 2 and 3 for the double-height halves, # 6 stores 1 for
        // double width, # 5 returns to 0, and # 8 runs DECALN.
        if (intermediates.equals("#")) {
            switch (finalChar) {
                case '3' -> setLineSize(2);
                case '4' -> setLineSize(3);
                case '5' -> setLineSize(0);
                case '6' -> setLineSize(1);
                case '8' -> alignmentTest();
                default -> {
                }
            }
        } else if ("()*+-./".indexOf(first) >= 0) {
            TerminalCharsets.Set set = TerminalCharsets.designate(intermediates, finalChar);
            if (set != null) charsets[TerminalCharsets.slot(first)] = set;
        }
    }

    @Override
    public void csi(String parameters, String intermediates, char finalChar) {
        // A leading <, =, > or ? is split off as the private marker; e.g. "?25" gives marker '?'
        // and body "25".
        char marker = !parameters.isEmpty() && "<=>?".indexOf(parameters.charAt(0)) >= 0 ? parameters.charAt(0) : 0;
        String body = marker == 0 ? parameters : parameters.substring(1);
        // SGR receives the raw body so colon sub-parameters survive; numbers() would drop them.
        if (finalChar == 'm' && marker == 0 && intermediates.isEmpty()) {
            sgr(body);
            return;
        }
        int[] p = numbers(body);
        // Every sequence with intermediates goes to csiIntermediate, whatever its marker.
        if (!intermediates.isEmpty()) {
            csiIntermediate(marker, p, intermediates, finalChar);
            return;
        }
        if (marker == '?') {
            switch (finalChar) {
                case 'h' -> { for (int mode : p) setMode(true, mode, true); }
                case 'l' -> { for (int mode : p) setMode(true, mode, false); }
                // DECSED and DECSEL: the selective forms leave protected cells untouched.
                case 'J' -> eraseDisplay(arg(p, 0, 0), true);
                case 'K' -> eraseLine(arg(p, 0, 0), true);
                case 'n' -> {
                    // DECXCPR replies with the origin-relative row and column plus a page number
                    // of 1.
                    if (arg(p, 0, 0) == 6) respond("\033[?" + (reportRow() + 1) + ";" + (cursorColumn + 1) + ";1R");
                }
                default -> {
                }
            }
            return;
        }
        if (marker == '>') {
            // Secondary device attributes; only a request with parameter 0 or none is answered.
            if (finalChar == 'c' && arg(p, 0, 0) == 0) respond("\033[>1;10;0c");
            return;
        }
        // Markers other than ? and > are ignored.
        if (marker != 0) return;
        switch (finalChar) {
            case '@' -> insertCells(count(p));
            // Relative moves stop at the scroll margins when the cursor starts inside them; see
            // moveCursor.
            case 'A' -> moveCursor(cursorRow - count(p), cursorColumn, true);
            case 'B', 'e' -> moveCursor(cursorRow + count(p), cursorColumn, true);
            case 'C', 'a' -> moveCursor(cursorRow, cursorColumn + count(p), true);
            case 'D' -> moveCursor(cursorRow, cursorColumn - count(p), true);
            case 'E' -> moveCursor(cursorRow + count(p), 0, true);
            case 'F' -> moveCursor(cursorRow - count(p), 0, true);
            // CHA and HPA take an absolute column and ignore the margins; a parameter of 0 or none
            // gives column 0.
            case 'G', '`' -> moveCursor(cursorRow, count(p) - 1, false);
            // CUP: arg turns a 0 or missing value into 1, so CSI 0;0 H equals CSI 1;1 H.
            case 'H', 'f' -> cursorPosition(arg(p, 0, 1), arg(p, 1, 1));
            case 'I' -> tab(count(p));
            case 'J' -> eraseDisplay(arg(p, 0, 0), false);
            case 'K' -> eraseLine(arg(p, 0, 0), false);
            case 'L' -> insertLines(count(p));
            case 'M' -> deleteLines(count(p));
            case 'P' -> deleteCells(count(p));
            case 'S' -> scrollUp(top, bottom, count(p));
            case 'T' -> scrollDown(top, bottom, count(p));
            case 'X' -> {
                // ECH is limited to the end of the row and does not move the cursor.
                int n = Math.min(count(p), columns - cursorColumn);
                erase(cursorRow, cursorColumn, cursorColumn + n - 1, false);
                wrapNext = false;
            }
            case 'Z' -> backTab(count(p));
            case 'b' -> repeat(count(p));
            case 'c' -> {
                // Primary device attributes; only a parameter of 0 or none is answered.
                if (arg(p, 0, 0) == 0) respond("\033[?62;22c");
            }
            // VPA counts from the region top in origin mode.
            case 'd' -> moveCursor(originOffset() + count(p) - 1, cursorColumn, false);
            case 'g' -> {
                int which = arg(p, 0, 0);
                // TBC: 0 clears the stop at the cursor, 3 clears all, other values do nothing.
                if (which == 0) tabStops[cursorColumn] = false;
                else if (which == 3) Arrays.fill(tabStops, false);
            }
            case 'h' -> { for (int mode : p) setMode(false, mode, true); }
            case 'l' -> { for (int mode : p) setMode(false, mode, false); }
            case 'n' -> {
                int which = arg(p, 0, 0);
                if (which == 5) respond("\033[0n");
                else if (which == 6) respond("\033[" + (reportRow() + 1) + ";" + (cursorColumn + 1) + "R");
            }
            // DECSTBM: missing values default to the full screen.
            case 'r' -> setScrollRegion(arg(p, 0, 1), arg(p, 1, rows));
            case 's' -> saveCursor();
            case 'u' -> restoreCursor();
            case 't' -> windowOperation(p);
            default -> {
            }
        }
    }

    private void csiIntermediate(char marker, int[] p, String intermediates, char finalChar) {
        if (intermediates.equals(" ") && finalChar == 'q' && marker == 0) {
            int value = arg(p, 0, 0);
            // DECSCUSR: values above 6 are ignored.
            if (value <= 6) cursorStyle = value;
        } else if (intermediates.equals("$") && finalChar == 'p') {
            boolean dec = marker == '?';
            int mode = arg(p, 0, 0);
            // DECRQM: the reply repeats the mode with the status from modes.query and keeps the ?
            // for DEC modes.
            respond("\033[" + (dec ? "?" : "") + mode + ";" + modes.query(dec, mode) + "$y");
        } else if (intermediates.equals("!") && finalChar == 'p') {
            softReset();
        } else if (intermediates.equals("\"") && finalChar == 'q') {
            // DECSCA: 1 protects the following characters from selective erase.
            protectedAttribute = arg(p, 0, 0) == 1;
        }
    }

    @Override
    public void string(char kind, String payload) {
        if (kind == ']') osc(payload);
        else if (kind == 'P') dcs(payload);
    }

    // ------------------------------------------------------------------------------------------
    // Cursor and scrolling
    // ------------------------------------------------------------------------------------------

    private int lineColumns(int row) {
        // Double-width and double-height rows hold half as many characters; e.g. 80 columns give
        // 40, and a one-column grid still gives 1.
        return lineSizes.get(screen[row]) == 0 ? columns : Math.max(1, columns / 2);
    }

    private int originOffset() {
        // DECOM (mode 6) makes rows count from the region top.
        return modes.get(true, 6) ? top : 0;
    }

    private int reportRow() {
        return cursorRow - originOffset();
    }

    /** Moves the cursor; relative moves stop at the scroll margins when starting inside them. */
    private void moveCursor(int row, int column, boolean relative) {
        int minRow = 0, maxRow = rows - 1;
        // In origin mode every move is held inside the region; otherwise only relative moves
        // starting inside it are. Example: region 5-20 and cursor on 10, CUU 20 stops at 5, but
        // from row 2 it stops at 0.
        if (modes.get(true, 6) || relative && cursorRow >= top && cursorRow <= bottom) {
            minRow = top;
            maxRow = bottom;
        }
        cursorRow = Math.clamp(row, minRow, maxRow);
        cursorColumn = Math.clamp(column, 0, lineColumns(cursorRow) - 1);
        wrapNext = false;
        lastRow = -1;
    }

    private void cursorPosition(int row, int column) {
        int base = originOffset();
        int maxRow = modes.get(true, 6) ? bottom : rows - 1;
        // In origin mode row 1 is the region top and rows past the region stop at its bottom.
        cursorRow = Math.clamp(base + row - 1, base, maxRow);
        cursorColumn = Math.clamp(column - 1, 0, lineColumns(cursorRow) - 1);
        wrapNext = false;
        lastRow = -1;
    }

    /** Line feed: moves down, scrolling the region when at its bottom margin. */
    private void index() {
        wrapNext = false;
        // Only the bottom margin scrolls; a cursor below the region on the last screen row stays
        // where it is.
        if (cursorRow == bottom) scrollUp(top, bottom, 1);
        else if (cursorRow < rows - 1) cursorRow++;
    }

    private void reverseIndex() {
        wrapNext = false;
        // Only the top margin scrolls down; above the region the cursor just moves up until row 0.
        if (cursorRow == top) scrollDown(top, bottom, 1);
        else if (cursorRow > 0) cursorRow--;
    }

    /**
     * Scrolls rows of the region up; rows leaving the top of the full primary screen go to
     * history, others are discarded.
     */
    private void scrollUp(int first, int last, int count) {
        // Scrolling more than the region height would only repeat blank rows, so the count is
        // capped.
        count = Math.min(count, last - first + 1);
        // History gets rows only when the primary grid is active and the region begins at row 0,
        // whatever its bottom.
        boolean toHistory = screen == primary && first == 0;
        for (int i = 0; i < count; i++) {
            Cell[] gone = screen[first];
            // pushHistory reads the row's size and wrap first, so the side tables are cleared only
            // after it.
            if (toHistory) pushHistory(gone);
            lineSizes.set(gone, 0);
            lineWraps.set(gone, 0);
            System.arraycopy(screen, first + 1, screen, first, last - first);
            // The new bottom row is a fresh array with the current background and no side-table
            // entries.
            screen[last] = erasedRow();
        }
        // lastRow follows its character upward so a later mark can still attach; a negative result
        // disables joining.
        if (lastRow >= first && lastRow <= last) lastRow -= count;
    }

    private void scrollDown(int first, int last, int count) {
        count = Math.min(count, last - first + 1);
        for (int i = 0; i < count; i++) {
            Cell[] gone = screen[last];
            lineSizes.set(gone, 0);
            lineWraps.set(gone, 0);
            System.arraycopy(screen, first, screen, first + 1, last - first);
            screen[first] = erasedRow();
        }
        lastRow = -1;
    }

    private void pushHistory(Cell[] row) {
        TerminalFrame.Cell[] cells = new TerminalFrame.Cell[row.length];
        // Colours are resolved now, so later palette changes do not alter rows already in history.
        for (int c = 0; c < row.length; c++) cells[c] = frameCell(row[c]);
        int before = history.size();
        history.append(cells, (byte) lineSizes.get(row), lineWraps.get(row));
        // A view scrolled back keeps showing the same rows while new ones arrive.
        if (historyOffset > 0 && history.size() > before) historyOffset = Math.min(historyOffset + 1, history.size());
    }

    private Cell[] erasedRow() {
        Cell[] row = new Cell[columns];
        for (int c = 0; c < columns; c++) {
            row[c] = new Cell();
            eraseCell(row[c]);
        }
        return row;
    }

    private void setScrollRegion(int first, int last) {
        // Example: CSI 5;20 r gives top 4 and bottom 19. A region of one row or an inverted one is
        // ignored.
        first = Math.max(1, first);
        last = last <= 0 ? rows : Math.min(rows, last);
        if (first >= last) return;
        top = first - 1;
        bottom = last - 1;
        // A successful DECSTBM homes the cursor, to the region top in origin mode.
        cursorRow = originOffset();
        cursorColumn = 0;
        wrapNext = false;
    }

    private void insertLines(int count) {
        // IL and DL do nothing when the cursor is outside the scroll region.
        if (cursorRow < top || cursorRow > bottom) return;
        scrollDown(cursorRow, bottom, count);
        cursorColumn = 0;
        wrapNext = false;
    }

    private void deleteLines(int count) {
        if (cursorRow < top || cursorRow > bottom) return;
        // Lines below the cursor move up and blank lines enter at the region bottom; rows below
        // the region stay put.
        count = Math.min(count, bottom - cursorRow + 1);
        for (int i = 0; i < count; i++) {
            Cell[] gone = screen[cursorRow];
            lineSizes.set(gone, 0);
            lineWraps.set(gone, 0);
            System.arraycopy(screen, cursorRow + 1, screen, cursorRow, bottom - cursorRow);
            screen[bottom] = erasedRow();
        }
        cursorColumn = 0;
        wrapNext = false;
        lastRow = -1;
    }

    private void insertCells(int count) {
        Cell[] line = screen[cursorRow];
        int limit = lineColumns(cursorRow);
        // Example: limit 80, cursor on 75, ICH 10 inserts 5 blank cells; cells pushed past the end
        // are lost.
        count = Math.min(count, limit - cursorColumn);
        clearWide(cursorRow, cursorColumn);
        for (int c = limit - 1; c >= cursorColumn + count; c--) line[c] = line[c - count];
        for (int c = cursorColumn; c < cursorColumn + count; c++) {
            line[c] = new Cell();
            eraseCell(line[c]);
        }
        // A wide character pushed to the last column would lose its right half, so it is blanked.
        if (line[limit - 1].width > 1) blank(line[limit - 1]);
        // Shifting cells breaks the row's soft wrap.
        lineWraps.set(line, 0);
        wrapNext = false;
    }

    private void deleteCells(int count) {
        Cell[] line = screen[cursorRow];
        int limit = lineColumns(cursorRow);
        count = Math.min(count, limit - cursorColumn);
        // Both ends of the deleted span are cleared first so no half of a wide character stays
        // behind.
        clearWide(cursorRow, cursorColumn);
        clearWide(cursorRow, cursorColumn + count - 1);
        // Cells to the right move left and blank cells with the current background fill the end.
        for (int c = cursorColumn; c < limit - count; c++) line[c] = line[c + count];
        for (int c = limit - count; c < limit; c++) {
            line[c] = new Cell();
            eraseCell(line[c]);
        }
        lineWraps.set(line, 0);
        wrapNext = false;
    }

    /** Erases columns from..to of a row; a selective erase keeps protected cells. */
    private void erase(int row, int from, int to, boolean selective) {
        Cell[] line = screen[row];
        from = Math.max(0, from);
        to = Math.min(line.length - 1, to);
        if (from > to) return;
        // clearWide runs on both ends before erasing, so a wide character cut by the range is
        // removed completely.
        clearWide(row, from);
        clearWide(row, to);
        for (int c = from; c <= to; c++) {
            if (selective && line[c].protectedCell) continue;
            eraseCell(line[c]);
        }
        // An erase through the end of a line breaks its soft wrap.
        if (to == line.length - 1) lineWraps.set(line, 0);
    }

    /**
     * ED: 0 erases from the cursor to the end, 1 from the start to the cursor, 2 the whole screen,
     * and 3 clears history only and leaves the screen.
     */
    private void eraseDisplay(int mode, boolean selective) {
        switch (mode) {
            case 0 -> {
                eraseLine(0, selective);
                for (int r = cursorRow + 1; r < rows; r++) eraseRow(r, selective);
            }
            case 1 -> {
                for (int r = 0; r < cursorRow; r++) eraseRow(r, selective);
                eraseLine(1, selective);
            }
            case 2 -> {
                for (int r = 0; r < rows; r++) eraseRow(r, selective);
            }
            case 3 -> {
                if (!selective) {
                    // The selective form never clears history.
                    history.clear();
                    historyOffset = 0;
                }
            }
            default -> {
            }
        }
        wrapNext = false;
    }

    private void eraseRow(int row, boolean selective) {
        erase(row, 0, columns - 1, selective);
        // A full erase also turns the row back to normal size; a selective one keeps the size.
        if (!selective) lineSizes.set(screen[row], 0);
    }

    private void eraseLine(int mode, boolean selective) {
        switch (mode) {
            case 0 -> erase(cursorRow, cursorColumn, columns - 1, selective);
            case 1 -> erase(cursorRow, 0, cursorColumn, selective);
            case 2 -> erase(cursorRow, 0, columns - 1, selective);
            default -> {
            }
        }
        wrapNext = false;
    }

    private void tab(int count) {
        int limit = lineColumns(cursorRow);
        // Moves to the next stop or to the last column, e.g. from column 3 to 8 with default
        // stops; count 0 is raised to 1 by the caller.
        for (int i = 0; i < count && cursorColumn < limit - 1; i++) {
            do {
                cursorColumn++;
            } while (cursorColumn < limit - 1 && !tabStops[cursorColumn]);
        }
        wrapNext = false;
    }

    private void backTab(int count) {
        // Moves to the previous stop or to column 0.
        for (int i = 0; i < count && cursorColumn > 0; i++) {
            do {
                cursorColumn--;
            } while (cursorColumn > 0 && !tabStops[cursorColumn]);
        }
        wrapNext = false;
    }

    /** REP: prints the last printed character again. */
    private void repeat(int count) {
        // Controls do not clear lastCodePoint, so REP after CR still repeats the last character.
        if (lastCodePoint < 0) return;
        int codePoint = lastCodePoint;
        // The count is capped at 65,535 prints per sequence.
        for (int i = 0; i < Math.min(count, 65_535); i++) print(codePoint);
    }

    private void resetTabStops() {
        tabStops = new boolean[columns];
        // Column 0 gets no stop; e.g. 20 columns give stops at 8 and 16.
        for (int c = 8; c < columns; c += 8) tabStops[c] = true;
    }

    private void setLineSize(int size) {
        Cell[] line = screen[cursorRow];
        lineSizes.set(line, size);
        if (size != 0) {
            // The right half of a double-width line is not shown, so it is cleared.
            int half = Math.max(1, columns / 2);
            erase(cursorRow, half, columns - 1, false);
            cursorColumn = Math.min(cursorColumn, half - 1);
        }
    }

    /** DECALN: fills the screen with E and resets margins and cursor. */
    private void alignmentTest() {
        for (int r = 0; r < rows; r++) {
            lineSizes.set(screen[r], 0);
            lineWraps.set(screen[r], 0);
            for (Cell cell : screen[r]) {
                blank(cell);
                cell.value = "E";
            }
        }
        top = 0;
        bottom = rows - 1;
        cursorRow = 0;
        cursorColumn = 0;
        wrapNext = false;
    }

    // ------------------------------------------------------------------------------------------
    // Modes
    // ------------------------------------------------------------------------------------------

    private void setMode(boolean dec, int mode, boolean enabled) {
        if (dec) {
            switch (mode) {
                case 3 -> {
                    // DECCOLM works only while mode 40 permits column switching; otherwise the
                    // request is ignored and mode 3 is not changed.
                    if (modes.get(true, 40)) {
                        modes.set(true, 3, enabled);
                        switchColumns(enabled ? 132 : 80);
                    }
                    return;
                }
                case 47, 1047 -> {
                    // The screen switches only when the state changes; only leaving through 1047
                    // clears the alternate grid, while 47 keeps its content.
                    if (modes.get(true, mode) != enabled) switchScreen(enabled, mode == 1047 && !enabled);
                    modes.set(true, mode, enabled);
                    return;
                }
                case 1048 -> {
                    if (enabled) saveCursor(); else restoreCursor();
                    modes.set(true, mode, enabled);
                    return;
                }
                case 1049 -> {
                    // A repeated 1049h returns early, so it does not overwrite the saved cursor or
                    // clear the screen again.
                    if (modes.get(true, 1049) == enabled) return;
                    if (enabled) {
                        saveCursor();
                        switchScreen(true, false);
                        eraseDisplay(2, false);
                    } else {
                        // Switching back before restoring makes restoreCursor read savedPrimary,
                        // which was saved while the primary screen was active.
                        switchScreen(false, true);
                        restoreCursor();
                    }
                    modes.set(true, mode, enabled);
                    return;
                }
                case 6 -> {
                    modes.set(true, 6, enabled);
                    // Toggling DECOM homes the cursor to the new origin.
                    cursorRow = originOffset();
                    cursorColumn = 0;
                    wrapNext = false;
                    return;
                }
                case 9, 1000, 1002, 1003 -> {
                    // Only one tracking mode is active at a time.
                    for (int other : new int[] {9, 1000, 1002, 1003}) modes.set(true, other, false);
                }
                case 1005, 1006, 1015 -> {
                    for (int other : new int[] {1005, 1006, 1015}) modes.set(true, other, false);
                }
                default -> {
                }
            }
        }
        // Tracking and encoding modes reach this point after their siblings were cleared, so only
        // the requested one is set.
        modes.set(dec, mode, enabled);
    }

    private void switchScreen(boolean toAlternate, boolean clearAlternate) {
        if (toAlternate) {
            screen = alternate;
        } else {
            if (clearAlternate) {
                for (Cell[] line : alternate) {
                    lineSizes.set(line, 0);
                    lineWraps.set(line, 0);
                    for (Cell cell : line) blank(cell);
                }
            }
            screen = primary;
        }
        lastRow = lastColumn = -1;
        wrapNext = false;
        // The cursor keeps its position when screens switch; the clamp only keeps it inside the
        // grid.
        cursorRow = Math.min(cursorRow, rows - 1);
    }

    /**
     * DECCOLM: 80 or 132 columns. The primary grid keeps its cells in a shared column buffer so
     * that switching back shows them again; unless DECNCSM is set the screen is cleared.
     */
    private void switchColumns(int requested) {
        if (columnBuffer == null) columnBuffer = new TerminalColumnBuffer(primary);
        boolean onPrimary = screen == primary;
        Cell[][] newPrimary = columnBuffer.select(requested, primary);
        Cell[][] newAlternate = copyGrid(alternate, rows, requested);
        lineSizes.resize(primary, newPrimary, alternate, newAlternate);
        lineWraps.resize(primary, newPrimary, alternate, newAlternate);
        primary = newPrimary;
        alternate = newAlternate;
        screen = onPrimary ? primary : alternate;
        columns = requested;
        columnMode = true;
        resetTabStops();
        top = 0;
        bottom = rows - 1;
        cursorRow = 0;
        cursorColumn = 0;
        wrapNext = false;
        lastRow = lastColumn = -1;
        // DEC mode 95 (DECNCSM) keeps the content.
        if (!modes.get(true, 95)) eraseDisplay(2, false);
    }

    private void saveCursor() {
        SavedCursor saved = new SavedCursor(cursorRow, cursorColumn, wrapNext, fgReference, bgReference, bold, style,
                protectedAttribute, hyperlink, modes.get(true, 6), charsets.clone(), shiftLeft);
        // Saves into the slot of the active screen only.
        if (screen == primary) savedPrimary = saved; else savedAlternate = saved;
    }

    private void restoreCursor() {
        SavedCursor saved = screen == primary ? savedPrimary : savedAlternate;
        if (saved == null) {
            // With nothing saved the cursor goes home with default attributes.
            cursorRow = 0;
            cursorColumn = 0;
            wrapNext = false;
            resetAttributes();
            modes.set(true, 6, false);
            return;
        }
        // The grid may have shrunk since the save, so the position is clamped.
        cursorRow = Math.min(saved.row(), rows - 1);
        cursorColumn = Math.min(saved.column(), columns - 1);
        wrapNext = saved.wrapNext();
        fgReference = saved.fgReference();
        bgReference = saved.bgReference();
        bold = saved.bold();
        style = saved.style();
        protectedAttribute = saved.protectedAttribute();
        hyperlink = saved.hyperlink();
        modes.set(true, 6, saved.origin());
        System.arraycopy(saved.charsets(), 0, charsets, 0, 4);
        shiftLeft = saved.shiftLeft();
    }

    private void resetAttributes() {
        fgReference = TerminalPalette.DEFAULT_FG;
        bgReference = TerminalPalette.DEFAULT_BG;
        bold = false;
        style = 0;
        protectedAttribute = false;
    }

    /** State shared by construction, RIS and (in part) DECSTR. */
    private void resetState() {
        // Saved cursors, margins, charsets and tab stops all return to their defaults; the grid
        // content and history are left to the caller.
        modes.reset();
        palette.reset();
        resetAttributes();
        hyperlink = null;
        Arrays.fill(charsets, TerminalCharsets.ASCII);
        shiftLeft = 0;
        singleShift = -1;
        keypadApplication = false;
        cursorStyle = 0;
        title = "";
        savedPrimary = savedAlternate = null;
        top = 0;
        bottom = rows - 1;
        cursorRow = 0;
        cursorColumn = 0;
        wrapNext = false;
        lastRow = lastColumn = -1;
        lastCodePoint = -1;
        resetTabStops();
    }

    /** RIS: back to the power-on state, sized to the view again. History is kept. */
    private void fullReset() {
        screen = primary;
        // Leaving column mode resizes both grids back to the width the view last asked for.
        if (columnMode) {
            columnMode = false;
            columnBuffer = null;
            columns = viewportColumns;
            Cell[][] newPrimary = copyGrid(primary, rows, columns);
            Cell[][] newAlternate = copyGrid(alternate, rows, columns);
            lineSizes.resize(primary, newPrimary, alternate, newAlternate);
            lineWraps.resize(primary, newPrimary, alternate, newAlternate);
            primary = newPrimary;
            alternate = newAlternate;
            screen = primary;
        }
        resetState();
        // Every cell of both grids is blanked and every line returns to normal size without wrap.
        for (Cell[][] grid : new Cell[][][] {primary, alternate}) {
            for (Cell[] line : grid) {
                lineSizes.set(line, 0);
                lineWraps.set(line, 0);
                for (Cell cell : line) blank(cell);
            }
        }
    }

    /** DECSTR: resets modes and attributes but keeps the screen content. */
    private void softReset() {
        // Restores cursor visible, origin off, autowrap on, insert off, keyboard unlocked and
        // normal cursor keys.
        modes.set(true, 25, true);
        modes.set(true, 6, false);
        modes.set(true, 7, true);
        modes.set(false, 4, false);
        modes.set(false, 2, false);
        modes.set(true, 1, false);
        keypadApplication = false;
        top = 0;
        bottom = rows - 1;
        resetAttributes();
        Arrays.fill(charsets, TerminalCharsets.ASCII);
        shiftLeft = 0;
        singleShift = -1;
        savedPrimary = savedAlternate = null;
    }

    // ------------------------------------------------------------------------------------------
    // SGR, window operations, OSC and DCS
    // ------------------------------------------------------------------------------------------

    private void sgr(String body) {
        // An empty body means reset. Empty groups are kept and read as 0, so "1;;4" resets between
        // bold and underline.
        String[] groups = body.isEmpty() ? new String[] {"0"} : body.split(";", -1);
        for (int i = 0; i < groups.length; i++) {
            String[] parts = groups[i].split(":", -1);
            int code = number(parts[0], 0);
            switch (code) {
                case 0 -> {
                    fgReference = TerminalPalette.DEFAULT_FG;
                    bgReference = TerminalPalette.DEFAULT_BG;
                    bold = false;
                    style = 0;
                }
                case 1 -> bold = true;
                case 2 -> style |= 1;
                case 3 -> style |= 2;
                case 4 -> {
                    // Underline sub-parameter: 4:0 removes it, 4:2 is double, other values give
                    // single.
                    int kind = parts.length > 1 ? number(parts[1], 1) : 1;
                    style &= ~12;
                    if (kind == 2) style |= 8;
                    else if (kind != 0) style |= 4;
                }
                case 5, 6 -> style |= 16;
                case 7 -> style |= INVERSE;
                case 8 -> style |= 32;
                case 9 -> style |= 64;
                // SGR 21 switches to double underline and drops a single one.
                case 21 -> style = style & ~4 | 8;
                case 22 -> {
                    bold = false;
                    style &= ~1;
                }
                case 23 -> style &= ~2;
                case 24 -> style &= ~12;
                case 25 -> style &= ~16;
                case 27 -> style &= ~INVERSE;
                case 28 -> style &= ~32;
                case 29 -> style &= ~64;
                case 39 -> fgReference = TerminalPalette.DEFAULT_FG;
                case 49 -> bgReference = TerminalPalette.DEFAULT_BG;
                case 38, 48 -> {
                    int[] color = new int[1];
                    // The semicolon form uses the following groups, so the index skips past them.
                    i += extendedColor(groups, i, parts, color);
                    if (color[0] != Integer.MIN_VALUE) {
                        if (code == 38) fgReference = color[0]; else bgReference = color[0];
                    }
                }
                default -> {
                    // 30-37 and 40-47 take palette entries 0-7; 90-97 and 100-107 take 8-15.
                    if (code >= 30 && code <= 37) fgReference = TerminalPalette.indexed(code - 30);
                    else if (code >= 40 && code <= 47) bgReference = TerminalPalette.indexed(code - 40);
                    else if (code >= 90 && code <= 97) fgReference = TerminalPalette.indexed(code - 90 + 8);
                    else if (code >= 100 && code <= 107) bgReference = TerminalPalette.indexed(code - 100 + 8);
                }
            }
        }
    }

    /**
     * Reads 38/48 colours in the colon form (38:5:n, 38:2::r:g:b) or the semicolon form (38;5;n,
     * 38;2;r;g;b); returns how many extra groups the semicolon form used.
     */
    private static int extendedColor(String[] groups, int index, String[] parts, int[] out) {
        out[0] = Integer.MIN_VALUE;
        if (parts.length > 1) {
            int kind = number(parts[1], -1);
            if (kind == 5 && parts.length > 2) {
                int value = number(parts[2], -1);
                if (value >= 0 && value <= 255) out[0] = TerminalPalette.indexed(value);
            } else if (kind == 2 && parts.length >= 5) {
                int n = parts.length;
                out[0] = rgb(number(parts[n - 3], -1), number(parts[n - 2], -1), number(parts[n - 1], -1));
            }
            return 0;
        }
        if (index + 1 >= groups.length) return 0;
        int kind = number(groups[index + 1], -1);
        if (kind == 5) {
            // Semicolon form: 38;5;n uses 2 extra groups and 38;2;r;g;b uses 4; a truncated
            // sequence such as "38;2;10;20" uses the rest without setting a colour, and an unknown
            // kind uses 1.
            if (index + 2 >= groups.length) return 1;
            int value = number(groups[index + 2], -1);
            if (value >= 0 && value <= 255) out[0] = TerminalPalette.indexed(value);
            return 2;
        }
        if (kind == 2) {
            if (index + 4 >= groups.length) return groups.length - index - 1;
            out[0] = rgb(number(groups[index + 2], -1), number(groups[index + 3], -1), number(groups[index + 4], -1));
            return 4;
        }
        return 1;
    }

    private static int rgb(int red, int green, int blue) {
        // Packs 0xRRGGBB; a missing or out-of-range part gives MIN_VALUE, which means no colour to
        // the caller.
        if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) return Integer.MIN_VALUE;
        return red << 16 | green << 8 | blue;
    }

    private void windowOperation(int[] p) {
        switch (arg(p, 0, 0)) {
            // 14 reports the pixel size set by setPixelSize, 18 the grid in characters, and 22 and
            // 23 push and pop the title.
            case 14 -> respond("\033[4;" + pixelHeight + ";" + pixelWidth + "t");
            case 18 -> respond("\033[8;" + rows + ";" + columns + "t");
            case 22 -> titleStack.push(title);
            case 23 -> {
                String previous = titleStack.pop();
                if (previous != null) title = previous;
            }
            default -> {
            }
        }
    }

    private void osc(String payload) {
        int separator = payload.indexOf(';');
        // A missing or non-numeric command gives -1, which is ignored.
        int command = number(separator < 0 ? payload : payload.substring(0, separator), -1);
        String argument = separator < 0 ? "" : payload.substring(separator + 1);
        switch (command) {
            // OSC 0 and 2 set the title; OSC 1 does nothing.
            case 0, 2 -> title = argument;
            case 4 -> {
                String[] parts = argument.split(";", -1);
                // Pairs of index and spec; "?" asks for the colour, and an index outside 0-255
                // skips the pair.
                for (int i = 0; i + 1 < parts.length; i += 2) {
                    int index = number(parts[i], -1);
                    if (index < 0 || index > 255) continue;
                    if (parts[i + 1].equals("?")) {
                        respond("\033]4;" + index + ";" + TerminalPalette.report(palette.resolve(TerminalPalette.indexed(index))) + "\033\\");
                    } else {
                        Integer color = TerminalPalette.parse(parts[i + 1]);
                        if (color != null) palette.set(index, color);
                    }
                }
            }
            case 8 -> {
                int uriStart = argument.indexOf(';');
                // The argument is params;uri. An empty uri ends the link, and text without a
                // second ';' also ends it.
                String uri = uriStart < 0 ? "" : argument.substring(uriStart + 1);
                hyperlink = uri.isEmpty() ? null : uri;
            }
            case 10, 11 -> {
                boolean foreground = command == 10;
                if (argument.equals("?")) {
                    respond("\033]" + command + ";" + TerminalPalette.report(palette.resolve(
                            foreground ? TerminalPalette.DEFAULT_FG : TerminalPalette.DEFAULT_BG)) + "\033\\");
                } else {
                    Integer color = TerminalPalette.parse(argument);
                    if (color != null) palette.setDefault(foreground, color);
                }
            }
            case 104 -> {
                // OSC 104 without indexes resets all 256 entries.
                if (argument.isEmpty()) {
                    for (int i = 0; i < 256; i++) palette.reset(i);
                } else {
                    for (String part : argument.split(";")) {
                        int index = number(part, -1);
                        if (index >= 0 && index <= 255) palette.reset(index);
                    }
                }
            }
            case 110 -> palette.resetDefault(true);
            case 111 -> palette.resetDefault(false);
            default -> {
            }
        }
    }

    /** DECRQSS for SGR, margins and cursor style; anything else is reported as invalid. */
    private void dcs(String payload) {
        if (!payload.startsWith("$q")) return;
        String request = payload.substring(2);
        String answer = switch (request) {
            case "r" -> (top + 1) + ";" + (bottom + 1) + "r";
            case " q" -> cursorStyle + " q";
            case "m" -> currentSgr() + "m";
            default -> null;
        };
        // Recognised requests get DCS 1 $ r with the setting, and others get DCS 0 $ r.
        respond(answer == null ? "\033P0$r\033\\" : "\033P1$r" + answer + "\033\\");
    }

    private String currentSgr() {
        // Always starts with 0 so a receiver that applies the answer first resets; a double
        // underline is reported as 21.
        StringBuilder builder = new StringBuilder("0");
        if (bold) builder.append(";1");
        if ((style & 1) != 0) builder.append(";2");
        if ((style & 2) != 0) builder.append(";3");
        if ((style & 4) != 0) builder.append(";4");
        if ((style & 16) != 0) builder.append(";5");
        if ((style & INVERSE) != 0) builder.append(";7");
        if ((style & 32) != 0) builder.append(";8");
        if ((style & 64) != 0) builder.append(";9");
        if ((style & 8) != 0) builder.append(";21");
        return builder.toString();
    }

    private void respond(String text) {
        if (responder != null) responder.accept(text);
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    private static Cell[][] grid(int rows, int columns) {
        // Every element is its own Cell, so editing one cell never changes another.
        Cell[][] grid = new Cell[rows][columns];
        for (Cell[] line : grid) {
            for (int c = 0; c < columns; c++) line[c] = new Cell();
        }
        return grid;
    }

    private static int[] numbers(String body) {
        // An empty body gives no values, so every arg lookup falls back to its default.
        if (body.isEmpty()) return new int[0];
        // Trailing empty parts are kept, e.g. "5;" gives [5, 0].
        String[] parts = body.split(";", -1);
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Sub-parameters after a colon are ignored outside SGR.
            int colon = parts[i].indexOf(':');
            values[i] = number(colon < 0 ? parts[i] : parts[i].substring(0, colon), 0);
        }
        return values;
    }

    private static int number(String text, int fallback) {
        if (text.isEmpty()) return fallback;
        int value = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Any non-digit makes the whole value the fallback, e.g. "1a" acts like a missing
            // value.
            if (c < '0' || c > '9') return fallback;
            // Large values saturate instead of overflowing.
            value = Math.min(99_999, value * 10 + (c - '0'));
        }
        return value;
    }

    private static int arg(int[] values, int index, int fallback) {
        // Zero counts as missing, so explicit 0 and an omitted parameter give the same fallback.
        return index < values.length && values[index] != 0 ? values[index] : fallback;
    }

    /** Count parameters treat 0 and missing as 1. */
    private static int count(int[] values) {
        return Math.max(1, arg(values, 0, 1));
    }
}
