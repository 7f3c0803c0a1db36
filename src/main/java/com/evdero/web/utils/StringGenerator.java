package com.evdero.web.utils;

/**
 * JNI string generator.
 */
public class StringGenerator
{

    /**
     * Shared instance created after the library loads; it is public and non-final, so any caller
     * can replace it.
     */
    public static StringGenerator _self;

    /**
     * Loading the native library at class init means any use of this class fails with a link error
     * if it cannot be found.
     */
    static
    {
        System.loadLibrary("ops");
        _self = new StringGenerator();
    }

    /**
     * Generate a word.
     *
     * @return a word.
     */
    public native String genWord();

    /**
     * Generate a hash.
     *
     * @return a hash.
     */
    public native String genHash();

    /**
     * Find the index of a semicolon.
     *
     * @param sb the string.
     * @param startIndex the start index.
     *
     * @return the index of the semicolon.
     */
    public native int indexOfSemicolon(String sb, int startIndex);

    /**
     * Find the last index of a semicolon.
     *
     * @param sb the string.
     * @param maxIndex the maximum index.
     *
     * @return the last index of the semicolon.
     */
    public native int lastIndexOfSemicolon(String sb, int maxIndex);

    /**
     * Split words.
     *
     * @param text the text to split.
     *
     * @return the split words.
     */
    public native String[] splitWords(String text);
}
