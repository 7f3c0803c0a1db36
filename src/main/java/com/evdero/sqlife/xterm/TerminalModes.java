/*
 * Keeps a fixed table of known modes. Each entry is keyed by a DEC-private flag plus a number and
 * holds its current, initial and permanent state. set refuses unknown and permanent modes, get
 * reports unknown modes as off, query gives the DECRQM status value, and reset restores each mode
 * to its initial value.
 */
package com.evdero.sqlife.xterm;

import java.util.LinkedHashMap;
import java.util.Map;

/** Tracks ANSI/DEC set and reset modes plus their DECRQM permanent-reset state. */
final class TerminalModes {

    private final Map<Key, Mode> modes = new LinkedHashMap<>();

    TerminalModes() {
        register(false, 2, false, false);
        register(false, 4, false, false);
        // ANSI mode 12 starts enabled and permanent, so set can never change it and query reports
        // 3.
        register(false, 12, true, true);
        register(false, 20, false, false);
        for (int mode : new int[] {
                1, 3, 5, 6, 9, 42, 47, 66, 67, 95,
                            1000, 1002, 1003, 1004, 1005, 1006, 1015, 1047, 1048, 1049, 2004
        }) {
            register(true, mode, false, false);
        }
        // DEC mode 12 is a separate entry from ANSI mode 12 because the key includes the dec flag.
        for (int mode : new int[] {7, 12, 25, 40}) {
            register(true, mode, true, false);
        }
    }

    private void register(boolean dec, int number, boolean enabled, boolean permanent) {
        modes.put(new Key(dec, number), new Mode(enabled, permanent));
    }

    boolean set(boolean dec, int number, boolean enabled) {
        Mode mode = modes.get(new Key(dec, number));
        if (mode == null || mode.permanent) {
            return false;
        }
        mode.enabled = enabled;
        return true;
    }

    boolean get(boolean dec, int number) {
        Mode mode = modes.get(new Key(dec, number));
        return mode != null && mode.enabled;
    }

    /** Returns 1 or 2 for SM/RM states, 3 or 4 for permanent states, and 0 when unknown. */
    int query(boolean dec, int number) {
        Mode mode = modes.get(new Key(dec, number));
        // Enabled gives 1 and disabled gives 2; permanent adds 2, giving 3 or 4; an unregistered
        // mode gives 0.
        return mode == null ? 0 : (mode.permanent ? 2 : 0) + (mode.enabled ? 1 : 2);
    }

    void reset() {
        for (Mode mode : modes.values()) {
            // Permanent modes are also reset, but set never changes them, so they already hold
            // their initial value.
            mode.enabled = mode.initial;
        }
    }

    /**
     * A record gets value-based equals and hashCode, so a freshly built Key used in a lookup finds
     * the registered entry.
     */
    private record Key(boolean dec, int number) {
    }

    private static final class Mode {

        final boolean initial;
        final boolean permanent;
        boolean enabled;

        Mode(boolean enabled, boolean permanent) {
            this.enabled = enabled;
            this.initial = enabled;
            this.permanent = permanent;
        }
    }
}
