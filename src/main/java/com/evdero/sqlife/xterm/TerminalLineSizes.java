/*
 * Remembers a nonzero line-size mode for each row array, found by identity; get returns 0 when
 * there is no record. resize builds a new map by position: row i of the old primary or alternate
 * array passes its mode to row i of the new array. Rows beyond the shorter of the two lengths are
 * dropped, as are records for rows in neither old array.
 */
package com.evdero.sqlife.xterm;

import java.util.IdentityHashMap;

/**
 * Retains explicit DECDHL/DECDWL line-size records keyed by row array identity, so they follow
 * rows as they move and are carried over to the new rows on resize.
 */
final class TerminalLineSizes {

    /**
     * An identity map keeps two rows with equal contents as separate entries; set with mode 0
     * removes the entry so the map holds only real records.
     */
    private IdentityHashMap<TerminalScreen.Cell[], Integer> sizes = new IdentityHashMap<>();

    int get(TerminalScreen.Cell[] row) {
        return sizes.getOrDefault(row, 0);
    }

    void set(TerminalScreen.Cell[] row, int mode) {
        if (mode == 0) {
            sizes.remove(row);
        } else {
            sizes.put(row, mode);
        }
    }

    void resize(
            TerminalScreen.Cell[][] primary,
            TerminalScreen.Cell[][] newPrimary,
            TerminalScreen.Cell[][] alternate,
            TerminalScreen.Cell[][] newAlternate) {
        IdentityHashMap<TerminalScreen.Cell[], Integer> transferred = new IdentityHashMap<>();
        transfer(primary, newPrimary, transferred);
        transfer(alternate, newAlternate, transferred);
        // The map is swapped only after both screens have been transferred, because transfer reads
        // old modes through get on the current map.
        sizes = transferred;
    }

    private void transfer(
            TerminalScreen.Cell[][] old,
            TerminalScreen.Cell[][] replacement,
            IdentityHashMap<TerminalScreen.Cell[], Integer> out) {
        // For example, shrinking from 24 rows to 20 drops the records of old rows 20 to 23.
        for (int i = 0; i < Math.min(old.length, replacement.length); i++) {
            int mode = get(old[i]);
            if (mode != 0) {
                out.put(replacement[i], mode);
            }
        }
    }

    /**
     * Counts the rows that currently hold a nonzero size record.
     */
    int retainedRows() {
        return sizes.size();
    }
}
