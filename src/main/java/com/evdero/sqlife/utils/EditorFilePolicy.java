package com.evdero.sqlife.utils;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * Size rules for opening a file in an editor. Without a licence a file is read into memory and may
 * be at most {@link #FREE_LIMIT} bytes; with one it is cached on disk and may be at most
 * {@link #LICENSED_LIMIT} bytes, as long as the cache has room for it.
 */
public final class EditorFilePolicy {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    public static final long FREE_LIMIT = 10L * 1024 * 1024;
    /**
     * 2 * 1024^3 = 2,147,483,648 bytes, which exceeds Integer.MAX_VALUE. The L on the first factor
     * makes the whole product long.
     */
    public static final long LICENSED_LIMIT = 2L * 1024 * 1024 * 1024;

    private EditorFilePolicy() {
    }

    public static long limit(boolean licensed) {
        return licensed ? LICENSED_LIMIT : FREE_LIMIT;
    }

    public static void checkSize(long size, boolean licensed) {
        long limit = limit(licensed);
        // A size exactly equal to the limit is allowed.
        if (size > limit) {
            String key = licensed ? "File.limit.size" : "File.limit.free";
            throw new OpenDeniedException(tr(key).formatted(mib(size), mib(limit)));
        }
    }

    /**
     * The cache keeps two bytes per character, so a file needs its size times the decoder's
     * characters per byte times two.
     */
    public static void checkCacheSpace(long size, float maxCharsPerByte, long usableSpace) {
        // Computed in double so the product cannot overflow. Example: a 100 MB file with 1.0 chars
        // per byte needs 200 MB.
        double needed = (double) size * maxCharsPerByte * 2;
        if (needed > usableSpace) {
            throw new OpenDeniedException(tr("File.limit.cache").formatted(mib((long) needed), mib(usableSpace)));
        }
    }

    /**
     * True when the throwable or any of its causes is a refused open.
     */
    public static boolean isOpenDenied(Throwable e) {
        // Stops when a throwable names itself as its cause, which would otherwise loop forever.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof OpenDeniedException) {
                return true;
            }
        }
        return false;
    }

    private static String mib(long bytes) {
        // Example: 10,485,760 bytes gives "10.0 MB".
        return "%.1f MB".formatted(bytes / (1024.0 * 1024.0));
    }

    public static class OpenDeniedException extends RuntimeException {
        public OpenDeniedException(String message) {
            super(message);
        }
    }
}
