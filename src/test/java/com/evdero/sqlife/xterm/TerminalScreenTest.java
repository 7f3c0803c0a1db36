/*
 * Feeds escape sequences into TerminalScreen through acceptUnicode and checks screen lines, cell
 * snapshots, history counts and the replies sent back to the host. screen() opens a history
 * Manager in a JUnit temporary directory and keeps it in a field, so close() can shut it after
 * each test. Replies are collected in a list, and the tests read the last one.
 */
package com.evdero.sqlife.xterm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Control sequences fed through the parser, as SshView and TtyView feed host output. */
class TerminalScreenTest {

    @TempDir
    Path cache;

    private final List<String> replies = new ArrayList<>();
    private TerminalHistory.Manager manager;

    private TerminalScreen screen(int columns, int rows) throws Exception {
        manager = new TerminalHistory.Manager(cache, TerminalHistory.Limits.DEFAULT);
        return new TerminalScreen(columns, rows, replies::add, new TerminalHistory(manager));
    }

    @AfterEach
    void close() throws Exception {
        if (manager != null) manager.close();
    }

    @Test
    void cursorMovesAndErase() throws Exception {
        TerminalScreen screen = screen(20, 5);
        screen.acceptUnicode("hello world\r\nsecond");
        // From the cursor after second, row 2 column 3 is index 2 of the second line, so erasing
        // to the end leaves se.
        screen.acceptUnicode("\033[2;3H\033[K");          // CUP row 2 col 3, erase to end of line
        // Erasing from the start through column 7 blanks the first seven cells of hello world,
        // leaving seven spaces and orld.
        screen.acceptUnicode("\033[1;7H\033[1K");         // erase to start of line through col 7
        // X lands at column 1, two steps right put Y at column 4, and one row up puts Z at column
        // 4 of row 3.
        screen.acceptUnicode("\033[4;1HX\033[2CY\033[AZ"); // CUF 2, CUU 1
        assertEquals("       orld", screen.screenLine(0));
        assertEquals("se", screen.screenLine(1));
        assertEquals("    Z", screen.screenLine(2));
        assertEquals("X  Y", screen.screenLine(3));
        screen.acceptUnicode("\033[6n");
        // After Z the cursor sits at row 3, column 6, which the position report gives back
        // one-based.
        assertEquals("\033[3;6R", replies.getLast());
        screen.acceptUnicode("\033[2J");
        for (int row = 0; row < 5; row++) assertEquals("", screen.screenLine(row));
    }

    @Test
    void scrollingMovesRowsIntoHistoryAndRespectsRegion() throws Exception {
        TerminalScreen screen = screen(10, 3);
        // Five lines on a three-row screen push l1 and l2 into history.
        screen.acceptUnicode("l1\r\nl2\r\nl3\r\nl4\r\nl5");
        assertEquals(2, screen.historyRows());
        assertEquals("l3", screen.screenLine(0));
        assertEquals("l5", screen.screenLine(2));
        // Scrolled back two rows the view starts with the history rows.
        screen.setHistoryOffset(2);
        TerminalFrame frame = screen.viewportSnapshot();
        assertEquals("l", frame.cell(0, 0).value());
        assertEquals("1", frame.cell(0, 1).value());
        assertEquals("3", frame.cell(2, 1).value());
        screen.setHistoryOffset(0);
        // Inside a region rows 2..3 scroll while row 1 stays; nothing more goes to history.
        screen.acceptUnicode("\033[2;3r\033[3;1H\nnew");
        assertEquals("l3", screen.screenLine(0));
        assertEquals("l5", screen.screenLine(1));
        assertEquals("new", screen.screenLine(2));
        assertEquals(2, screen.historyRows());
        // Reverse index at the top margin scrolls the region down: row 2 is cleared, l5 moves to
        // row 3 and new falls off.
        screen.acceptUnicode("\033[2;1H\033M");          // reverse index at the top margin
        assertEquals("", screen.screenLine(1));
        assertEquals("l5", screen.screenLine(2));
    }

    @Test
    void autowrapSoftWrapsAndCanBeTurnedOff() throws Exception {
        TerminalScreen screen = screen(5, 3);
        // Five columns hold abcde; fg wraps to the next row, and the first row is marked as soft
        // wrapped.
        screen.acceptUnicode("abcdefg");
        assertEquals("abcde", screen.screenLine(0));
        assertEquals("fg", screen.screenLine(1));
        TerminalFrame frame = screen.viewportSnapshot();
        assertTrue(frame.softWrapped(0));
        assertFalse(frame.softWrapped(1));
        // With autowrap off the cursor stays in the last column, so z, 1 and 2 each overwrite it
        // and only 2 remains.
        screen.acceptUnicode("\033[H\033[2J\033[?7lvwxyz12");
        assertEquals("vwxy2", screen.screenLine(0));
        assertEquals("", screen.screenLine(1));
    }

    @Test
    void sgrColoursAndAttributes() throws Exception {
        TerminalScreen screen = screen(10, 2);
        // Each letter takes the attributes set before it: a red foreground, a bold blue
        // background, a direct RGB colour, palette index 196, inverse, a reset and an underline
        // with a colon sub-parameter.
        screen.acceptUnicode("\033[31ma\033[1;44mb\033[38;2;1;2;3mc\033[38;5;196md\033[7me\033[0mf\033[4:2mg");
        TerminalFrame frame = screen.viewportSnapshot();
        assertEquals(0xcd3131, frame.cell(0, 0).foreground());
        assertEquals(0x000000, frame.cell(0, 0).background());
        assertTrue(frame.cell(0, 1).bold());
        assertEquals(0x2472c8, frame.cell(0, 1).background());
        assertEquals(0x010203, frame.cell(0, 2).foreground());
        // Index 196 is 16 plus 180 in the six-level colour cube, meaning red level 5 with green
        // and blue at 0, which gives ff0000.
        assertEquals(0xff0000, frame.cell(0, 3).foreground());
        // Inverse swaps the colours of the cell.
        assertEquals(0xff0000, frame.cell(0, 4).background());
        assertEquals(0x2472c8, frame.cell(0, 4).foreground());
        assertEquals(0xd3d3d3, frame.cell(0, 5).foreground());
        assertFalse(frame.cell(0, 5).bold());
        assertEquals(8, frame.cell(0, 6).style());
        // A palette change recolours cells already on screen.
        screen.acceptUnicode("\033]4;1;#00ff00\007");
        assertEquals(0x00ff00, screen.viewportSnapshot().cell(0, 0).foreground());
    }

    @Test
    void alternateScreenKeepsPrimaryContent() throws Exception {
        TerminalScreen screen = screen(10, 2);
        screen.acceptUnicode("shell");
        // Switching to the alternate screen and back restores both the primary content and the
        // cursor, so the next character follows shell.
        screen.acceptUnicode("\033[?1049hvim\033[?1049l");
        assertEquals("shell", screen.screenLine(0));
        screen.acceptUnicode("!");
        assertEquals("shell!", screen.screenLine(0));
    }
}
