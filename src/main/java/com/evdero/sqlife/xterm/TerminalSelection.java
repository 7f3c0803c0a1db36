/*
 * Tracks a mouse selection over terminal cells as flat indices (row times columns plus column)
 * into a source frame that grows as new frames are merged in. start fixes an origin unit of one
 * cell, one word or one soft-wrapped line depending on the click count, and drag and finish extend
 * from that origin. moveViewport keeps the selection across new frames only while the selected
 * cells stay identical. contains answers per viewport cell for painting, and text flattens the
 * range into a string.
 */
package com.evdero.sqlife.xterm;

/** Terminal cell selection tracked in scrollback-global screen coordinates. */
public final class TerminalSelection {
	private TerminalFrame source;
	/**
	 * anchor and end are flat indices and either may be the larger, so readers take their min and
	 * max.
	 */
	private int anchor;
	private int end;
	private int clickCount;
	/**
	 * originFirst to originLast is the first-clicked unit, which extend never shrinks below.
	 */
	private int originFirst;
	private int originLast;
	/**
	 * A single click without movement leaves this false, so empty() reports no selection.
	 */
	private boolean dragged;
	private int viewportFirst;
	private int viewportRows;

	public void start(TerminalFrame frame, int row, int column) { start(frame, row, column, 1); }

	public void start(TerminalFrame source, int row, int column, int clicks) {
		this.source = source;
		if (this.source == null) { clear(); return; }
		// Clicks clamp to 1..3 (cell, word, wrapped line), so a quadruple click acts as a triple.
		clickCount = Math.max(1, Math.min(3, clicks));
		viewportFirst = 0;
		viewportRows = source.rows;
		int index = index(row, column);
		originFirst = boundary(index, false);
		originLast = boundary(index, true);
		anchor = originFirst;
		end = originLast;
		dragged = clickCount > 1;
	}
	public void drag(int row, int column) {
		if (source == null) return;
		extend(index(row, column));
		dragged = true;
	}
	public void finish(int row, int column) {
		if (source == null) return;
		extend(index(row, column));
		dragged |= end != anchor;
	}

	private void extend(int index) {
		// Left of the origin, the origin's far end becomes the anchor; e.g. after double-clicking
		// a word at 10..14, dragging to 3 gives anchor 14 and end at the start of the word holding
		// 3.
		if (index < originFirst) {
			anchor = originLast;
			end = boundary(index, false);
		} else {
			anchor = originFirst;
			end = Math.max(originLast, boundary(index, true));
		}
	}

	private int boundary(int index, boolean forward) {
		if (clickCount == 1) return index;
		int row = index / source.columns;
		int column = index % source.columns;
		int lineColumns = source.lineColumns(row);
		// Triple click follows soft-wrap links: forward to the last used column of the chain's
		// final row, backward to column 0 of its first row.
		if (clickCount == 3) {
			if (forward) {
				while (row + 1 < source.rows && source.softWrapped(row)) row++;
				return row * source.columns + source.lineColumns(row) - 1;
			} else {
				while (row > 0 && source.softWrapped(row - 1)) row--;
				return row * source.columns;
			}
		}
		// A continuation cell is the trailing half of a wide character, so the scan starts from
		// its lead cell.
		if (source.cell(row, column).continuation()) column--;
		int type = wordType(source.cell(row, column));
		if (!forward) {
			while (column > 0) {
				int previous = column - 1;
				if (source.cell(row, previous).continuation()) previous--;
				if (previous < 0 || wordType(source.cell(row, previous)) != type) break;
				column = previous;
			}
		} else {
			// Forward, continuation cells always join the word, and the scan stops at the line's
			// used columns.
			while (column + 1 < lineColumns
					&& (source.cell(row, column + 1).continuation()
							|| wordType(source.cell(row, column + 1)) == type))
				column++;
		}
		return row * source.columns + column;
	}

	/**
	 * A word is a run of one class: 0 empty or whitespace, 1 letters, digits and underscore, 2
	 * anything else; "foo_1" is one run, "a.b" three.
	 */
	private static int wordType(TerminalFrame.Cell cell) {
		if (cell.value().isEmpty()) return 0;
		int codePoint = cell.value().codePointAt(0);
		if (Character.isWhitespace(codePoint)) return 0;
		return Character.isLetterOrDigit(codePoint) || codePoint == '_' ? 1 : 2;
	}

	private int index(int row, int column) {
		// Clamping maps a pointer outside the viewport or past a line's content to the nearest
		// cell; a line with no columns maps to column 0.
		int sourceRow = viewportFirst + Math.max(0, Math.min(viewportRows - 1, row));
		return sourceRow * source.columns + Math.max(0, Math.min(source.lineColumns(sourceRow) - 1, column));
	}
	public void clear() {
		source = null;
		dragged = false;
	}
	public boolean empty() { return source == null || !dragged; }

	public boolean contains(int row, int column) {
		return row >= 0 && row < viewportRows && containsSource(viewportFirst + row, column);
	}

	private boolean containsSource(int row, int column) {
		if (empty()) return false;
		if (column >= source.lineColumns(row)) return false;
		int index = row * source.columns + column;
		// Both halves of a wide character test as its lead cell, and a range starting on a
		// continuation widens back one, so wide characters highlight whole.
		if (source.cell(row, column).continuation()) index--;
		int min = Math.min(anchor, end);
		int max = Math.max(anchor, end);
		if (source.cell(min / source.columns, min % source.columns).continuation()) --min;
		return index >= min && index <= max;
	}

	/** Keeps only content that remains identical in the new frame and viewport. */
	public boolean validate(TerminalFrame frame) { return moveViewport(frame, 0); }

	/** Shifts the viewport by delta rows, then validates the selection against the new frame. */
	public boolean moveViewport(TerminalFrame frame, int delta) {
		return moveViewport(frame, delta, 0, frame.rows);
	}

	public boolean moveViewport(TerminalFrame frame, int delta, int oldTop, int rows) {
		if (source == null) return true;
		if (viewportRows != rows || source.columns != frame.columns) { clear(); return false; }
		// first is where the new frame's top row lands in source rows; e.g. viewportFirst 0, delta
		// -3, oldTop 0 gives -3.
		int first = viewportFirst + delta - oldTop;
		if (first > source.rows || first + frame.rows < 0) { clear(); return false; }
		int min = Math.min(anchor, end);
		int max = Math.max(anchor, end);
		if (source.cell(min / source.columns, min % source.columns).continuation()) --min;
		// Widening max covers the trailing half of a wide last cell in the comparison below.
		if (source.cell(max / source.columns, max % source.columns).width() == 2) ++max;
		for (int i = Math.max(min, Math.max(0, first) * frame.columns);
				i <= Math.min(max, (first + frame.rows) * frame.columns - 1); i++) {
			int row = i / frame.columns;
			int column = i % frame.columns;
			if (source.lineSize(row) != frame.lineSize(row - first)
					|| source.wrappedColumns(row) != frame.wrappedColumns(row - first)
					|| !source.cell(row, column).equals(frame.cell(row - first, column))) {
				clear();
				return false;
			}
		}
		// lead rows are prepended when first is negative; in the -3 example lead is 3 and every
		// old row moves down 3.
		int lead = Math.max(0, -first);
		int total = Math.max(source.rows, first + frame.rows) + lead;
		TerminalFrame.Cell[][] cells = new TerminalFrame.Cell[total][];
		byte[] sizes = new byte[total];
		int[] wrapped = new int[total];
		// Source rows go in first and frame rows overwrite them, so overlapping rows take the new
		// frame's lines.
		for (int r = 0; r < source.rows; r++) {
			cells[r + lead] = source.lines[r];
			sizes[r + lead] = (byte) source.lineSize(r);
			wrapped[r + lead] = source.wrappedColumns(r);
		}
		viewportFirst = first + lead;
		for (int r = 0; r < frame.rows; r++) {
			cells[viewportFirst + r] = frame.lines[r];
			sizes[viewportFirst + r] = (byte) frame.lineSize(r);
			wrapped[viewportFirst + r] = frame.wrappedColumns(r);
		}
		viewportFirst += oldTop;
		int shift = lead * frame.columns;
		// Every stored index shifts by lead whole rows so it still names the same cell.
		anchor += shift; end += shift; originFirst += shift; originLast += shift;
		source = new TerminalFrame(cells, frame.columns,
				frame.cursorRow, frame.cursorColumn, frame.cursorStyle, frame.cursorVisible,
				frame.cursorBlink, frame.reverseVideo, frame.defaultForeground,
				frame.defaultBackground, frame.title, sizes, wrapped);
		// Merged rows may lengthen a soft-wrap chain, so line selections are re-expanded.
		if (clickCount == 3) {
			boolean forward = anchor <= end;
			originFirst = boundary(originFirst, false);
			originLast = boundary(originLast, true);
			anchor = boundary(anchor, !forward);
			end = boundary(end, forward);
		}
		return true;
	}

	public String text() {
		if (empty()) return "";
		StringBuilder builder = new StringBuilder();
		int first = Math.min(anchor, end) / source.columns;
		int last = Math.max(anchor, end) / source.columns;
		for (int row = first; row <= last; row++) {
			StringBuilder line = new StringBuilder();
			// Soft-wrapped rows keep trailing spaces and get no newline, so a wrapped line copies
			// as one line; hard line ends are trimmed.
			int width = source.softWrapped(row) ? source.wrappedColumns(row) : source.lineColumns(row);
			for (int column = 0; column < width; column++) {
				if (containsSource(row, column) && !source.cell(row, column).continuation())
					line.append(source.cell(row, column).value());
			}
			int length = line.length();
			if (!source.softWrapped(row)) while (length > 0 && line.charAt(length - 1) == ' ') length--;
			builder.append(line, 0, length);
			if (row < last && !source.softWrapped(row)) builder.append('\n');
		}
		return builder.toString();
	}
}
