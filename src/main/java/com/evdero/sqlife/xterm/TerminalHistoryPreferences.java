/*
 * Reads three terminal-history settings from a Properties object and parses each as an int. A
 * setting falls back to its TerminalHistory.Limits.DEFAULT value when the key is absent, the text
 * is not an integer, or the number is outside its allowed range. Disk limits are handled in MiB:
 * defaults are turned into MiB by shifting right by 20, and limits() shifts the chosen value back
 * to bytes. limits() builds a new Limits from the row limit and the global disk limit, and takes
 * total rows, segment size and mapped size from the defaults.
 */
package com.evdero.sqlife.xterm;

import java.util.Properties;

/**
 * Decodes terminal-history limits from preferences. Stored values are untrusted input and fall
 * back to the defaults when missing, malformed or out of range.
 */
public final class TerminalHistoryPreferences {

    public static final String GLOBAL_DISK_LIMIT = "prefs.terminal.global-disk-limit";
    @Deprecated
    public static final String VIEW_DISK_LIMIT = "prefs.terminal.view-disk-limit";
    public static final String VIEW_ROW_LIMIT = "prefs.terminal.view-row-limit";

    /**
     * A cap of 1,048,576 MiB means the largest accepted value, shifted left by 20, is 2^40 bytes.
     */
    public static final int MAX_DISK_LIMIT_MIB = 1024 * 1024;
    /**
     * A per-view row limit is never allowed to exceed the default total row count.
     */
    public static final int MAX_VIEW_ROWS = TerminalHistory.Limits.DEFAULT.totalRows();

    private TerminalHistoryPreferences() {
    }

    /**
     * The right shift by 20 divides the default byte count by 1,048,576, dropping any partial MiB.
     */
    public static int globalDiskLimitMiB(Properties prefs) {
        return diskLimit(
                prefs,
                GLOBAL_DISK_LIMIT,
                (int) (TerminalHistory.Limits.DEFAULT.totalBytes() >> 20));
    }

    @Deprecated
    public static int viewDiskLimitMiB(Properties prefs) {
        return diskLimit(
                prefs,
                VIEW_DISK_LIMIT,
                (int) (TerminalHistory.Limits.DEFAULT.bytesPerView() >> 20));
    }

    public static int viewRowLimit(Properties prefs) {
        try {
            // Surrounding whitespace is stripped before parsing, so " 500 " reads as 500.
            int value = Integer.parseInt(prefs.getProperty(
                    VIEW_ROW_LIMIT,
                    Integer.toString(TerminalHistory.Limits.DEFAULT.rowsPerView())).strip());
            // Zero, negative and too-large values all give the default rather than being clamped;
            // for example "0" or "-5" returns rowsPerView().
            return value >= 1 && value <= MAX_VIEW_ROWS
                    ? value
                    : TerminalHistory.Limits.DEFAULT.rowsPerView();
        } catch (NumberFormatException ignored) {
            return TerminalHistory.Limits.DEFAULT.rowsPerView();
        }
    }

    private static int diskLimit(Properties prefs, String key, int fallback) {
        try {
            int value = Integer.parseInt(prefs.getProperty(key, Integer.toString(fallback)).strip());
            // The range check runs on the parsed number, so a value such as "2000000" parses but
            // still yields the fallback.
            return value >= 1 && value <= MAX_DISK_LIMIT_MIB ? value : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** Returns row/byte caps; the global disk limit is used for both the total and per-view budget. */
    public static TerminalHistory.Limits limits(Properties prefs) {
        TerminalHistory.Limits defaults = TerminalHistory.Limits.DEFAULT;
        // The cast to long happens before the shift because the largest allowed value, 1,048,576
        // << 20, would overflow an int.
        long diskBytes = (long) globalDiskLimitMiB(prefs) << 20;
        // The deprecated view disk key is not read here; the per-view byte budget comes from the
        // global limit.
        return new TerminalHistory.Limits(
                viewRowLimit(prefs),
                defaults.totalRows(),
                diskBytes,
                diskBytes,
                defaults.segmentBytes(),
                defaults.mappedBytes());
    }
}
