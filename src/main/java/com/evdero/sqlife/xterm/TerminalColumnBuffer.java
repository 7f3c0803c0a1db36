/*
 * Keeps two fixed grids, 132 and 80 columns wide, whose first 80 columns hold the same Cell
 * objects, so the screen switches width by swapping arrays. The constructor fills both from the
 * current screen. select copies the active grid's references into the wide grid, blanks newly
 * exposed columns and the last column's wide glyphs, and returns the grid for the requested width.
 */
package com.evdero.sqlife.xterm;

/** Allocation-free snapshot storage for DEC 80/132-column switching. */
final class TerminalColumnBuffer {
    private final TerminalScreen.Cell[][] wide;
    private final TerminalScreen.Cell[][] narrow;
    private int columns;

    TerminalColumnBuffer(TerminalScreen.Cell[][] source) {
        // Requires at least one row, because the width is read from row 0. Source cells are
        // reused, columns past the source width get fresh cells, and source columns past 132 are
        // dropped.
        columns = source[0].length;
        wide = new TerminalScreen.Cell[source.length][132];
        narrow = new TerminalScreen.Cell[source.length][80];
        for (int r = 0; r < source.length; r++) {
            for (int c = 0; c < 132; c++) {
                TerminalScreen.Cell cell = c < columns ? source[r][c] : new TerminalScreen.Cell();
                wide[r][c] = cell;
                if (c < 80) {
                    narrow[r][c] = cell;
                }
            }
        }
    }

    TerminalScreen.Cell[][] select(int requested, TerminalScreen.Cell[][] active) {
        // Skipped when the wide grid is already active, since its cells are then the active cells.
        if (active != wide) {
            for (int r = 0; r < active.length; r++) {
                System.arraycopy(active[r], 0, wide[r], 0, Math.min(active[r].length, 132));
            }
        }
        // Columns between the old and new width are cleared in every row, so text left hidden by a
        // narrower mode does not reappear; e.g. going from 80 to 132 blanks columns 80..131.
        if (requested > columns) {
            for (TerminalScreen.Cell[] row : wide) {
                for (int c = columns; c < requested; c++) {
                    blank(row[c]);
                }
            }
        }
        if (requested == 80) {
            for (int r = 0; r < active.length; r++) {
                System.arraycopy(wide[r], 0, narrow[r], 0, 80);
            }
        }
        // Any requested width other than 80 returns the 132-column grid, and requested must be
        // 1..132 for the index below.
        TerminalScreen.Cell[][] result = requested == 80 ? narrow : wide;
        for (TerminalScreen.Cell[] row : result) {
            // A cell wider than one column in the last column would extend past the edge, so it is
            // blanked.
            if (row[requested - 1].width > 1) {
                blank(row[requested - 1]);
            }
        }
        columns = requested;
        return result;
    }

    /**
     * Resets a cell to the default attributes, with a light grey foreground and the DEFAULT_FG /
     * DEFAULT_BG reference markers.
     */
    private static void blank(TerminalScreen.Cell cell) {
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
}
