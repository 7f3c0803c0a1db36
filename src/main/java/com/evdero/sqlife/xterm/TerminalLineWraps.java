package com.evdero.sqlife.xterm;

import java.util.IdentityHashMap;

/**
 * Stores, for each soft-wrapped terminal row, how many cells the wrapped content spans rather
 * than merely a boolean join flag. Records are keyed by row array identity, so they follow rows
 * as they move and primary- and alternate-screen rows remain independent. On resize a span is
 * clamped to the width of the new row.
 */
final class TerminalLineWraps {

    private IdentityHashMap<TerminalScreen.Cell[], Integer> lengths =
            new IdentityHashMap<>();

    int get(TerminalScreen.Cell[] row) {
        return lengths.getOrDefault(row, 0);
    }

    void clear() {
        lengths.clear();
    }

    void set(TerminalScreen.Cell[] row, int cells) {
        if (cells == 0) {
            lengths.remove(row);
        } else {
            lengths.put(row, cells);
        }
    }

    void resize(
            TerminalScreen.Cell[][] primary,
            TerminalScreen.Cell[][] newPrimary,
            TerminalScreen.Cell[][] alternate,
            TerminalScreen.Cell[][] newAlternate) {
        IdentityHashMap<TerminalScreen.Cell[], Integer> transferred =
                new IdentityHashMap<>();
        transfer(primary, newPrimary, transferred);
        transfer(alternate, newAlternate, transferred);
        lengths = transferred;
    }

    private void transfer(
            TerminalScreen.Cell[][] old,
            TerminalScreen.Cell[][] replacement,
            IdentityHashMap<TerminalScreen.Cell[], Integer> out) {
        for (int i = 0; i < Math.min(old.length, replacement.length); i++) {
            int wrappedLength = get(old[i]);
            if (wrappedLength > 0) {
                // A span wider than the new row is clamped; for example, 120 on an 80-cell row
                // becomes 80.
                out.put(replacement[i], Math.min(wrappedLength, replacement[i].length));
            }
        }
    }
}
