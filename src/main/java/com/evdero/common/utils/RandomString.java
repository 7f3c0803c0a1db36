package com.evdero.common.utils;

import java.security.SecureRandom;

/**
 * Generates random alphanumeric strings of a fixed length (passwords, temporary names).
 */
public final class RandomString {

    private static final char[] SYMBOLS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    /**
     * This is the number of letters at the head of SYMBOLS, and the first character is drawn only
     * from them. It must be kept in step if SYMBOLS is reordered.
     */
    private static final int LETTERS = 52;

    private final SecureRandom random = new SecureRandom();
    private final char[] buf;

    public RandomString(int length) {
        if (length < 1) {
            throw new IllegalArgumentException("length < 1: " + length);
        }
        this.buf = new char[length];
    }

    /** A new random string; it starts with a letter, so it is also a valid identifier. */
    public synchronized String nextString() {
        // buf is reused by every call, which is why nextString is synchronized. new String copies
        // it, so earlier results never change.
        buf[0] = SYMBOLS[random.nextInt(LETTERS)];
        for (int i = 1; i < buf.length; i++) {
            buf[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
        }
        return new String(buf);
    }
}
