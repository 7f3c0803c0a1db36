/*
 * Holds input-method state: the composed text with its caret, plus a pending string to swallow
 * when it is typed afterwards. update sets both, newKey and clear drop them, and suppressTyped
 * consumes the pending string. The two column methods convert between char indexes and terminal
 * cell widths by grouping code points with TerminalUnicode.Cluster.
 */
package com.evdero.sqlife.xterm;

/** Tracks input method composition text and typed text that duplicates it. */
public final class TerminalComposition {
    private static final int MAX_DUPLICATE_CHARACTERS = 4_096;
    private static final int MAX_COMPOSITION_CHARACTERS = 1_024;
    private String composed = "";
    private String duplicate = "";
    private int caret;

    public String composed() {
        return composed;
    }

    public void update(String text, String removeAfterTyping) {
        update(text, removeAfterTyping, 0);
    }

    public void update(String text, String removeAfterTyping, int caretIndex) {
        // Keeps at most 1,024 chars; if the cut ends on a high surrogate, that char is dropped
        // too. For example, a 1,025-char text whose index 1,023 is a high surrogate keeps 1,023
        // chars.
        int length = Math.min(MAX_COMPOSITION_CHARACTERS, text.length());
        if (length > 0 && Character.isHighSurrogate(text.charAt(length - 1))) {
            length--;
        }
        composed = text.substring(0, length);
        // The caret is clamped to 0..length of the kept text.
        caret = Math.max(0, Math.min(length, caretIndex));
        // An over-long duplicate is discarded entirely rather than truncated.
        duplicate = removeAfterTyping.length() <= MAX_DUPLICATE_CHARACTERS ? removeAfterTyping : "";
    }

    public void newKey() {
        duplicate = "";
    }

    public void clear() {
        composed = "";
        duplicate = "";
        caret = 0;
    }

    public int caret() {
        return caret;
    }

    /** Returns the width in terminal cells of the composed text before the given index. */
    public int columnOffset(int caretIndex) {
        // Clamps the index and steps back off a lone high surrogate. A cluster's width is added
        // only once the next code point starts a new cluster, and the last open cluster is added
        // after the loop.
        int end = Math.max(0, Math.min(composed.length(), caretIndex));
        if (end > 0 && Character.isHighSurrogate(composed.charAt(end - 1))) {
            end--;
        }
        TerminalUnicode.Cluster cluster = new TerminalUnicode.Cluster();
        int width = 0;
        int index = 0;
        while (index < end) {
            int codePoint = composed.codePointAt(index);
            index += Character.charCount(codePoint);
            if (!cluster.continues(codePoint)) {
                width += cluster.width();
                cluster.reset();
            }
            cluster.append(codePoint);
        }
        return width + cluster.width();
    }

    /** Maps a terminal column back to the last string index of the composed text that fits before it. */
    public int offsetAtColumn(int columns) {
        int offset = 0;
        int width = 0;
        TerminalUnicode.Cluster cluster = new TerminalUnicode.Cluster();
        while (offset < composed.length()) {
            int next = offset + Character.charCount(composed.codePointAt(offset));
            int codePoint = composed.codePointAt(offset);
            if (!cluster.continues(codePoint)) {
                width += cluster.width();
                cluster.reset();
            }
            cluster.append(codePoint);
            // Stops before the code point whose cluster would exceed columns, so the result is
            // that code point's start index. If every cluster fits, or the text is empty, the
            // result is composed.length().
            if (width + cluster.width() > columns) {
                break;
            }
            offset = next;
        }
        return offset;
    }

    /** Returns true while composing, or for typed text that repeats the pending duplicate text. */
    public boolean suppressTyped(String text) {
        if (!composed.isEmpty()) {
            return true;
        }
        if (text.isEmpty() || duplicate.isEmpty()) {
            return false;
        }
        // Matching text is consumed from the front: pending "abc" and typed "ab" leaves "c". Any
        // mismatch drops the whole pending text.
        if (duplicate.startsWith(text)) {
            duplicate = duplicate.substring(text.length());
            return true;
        }
        duplicate = "";
        return false;
    }
}
