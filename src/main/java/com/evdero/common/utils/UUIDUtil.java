package com.evdero.common.utils;

import java.util.UUID;

/**
 * Random identifiers for sessions, result sets, tabs and stored rows.
 */
public final class UUIDUtil {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private UUIDUtil() {
    }

    /** A random UUID as 32 lower-case hex digits (no dashes), so it also fits in an identifier. */
    public static String randomString() {
        // UUID.toString gives 36 characters with four dashes; removing them leaves 32.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
