package com.evdero.antlr4.dto;

/**
 * Source location information for a parse block.
 *
 * <p>Line values are 1‑based, column values and character index spans are 0‑based (consistent
 * with ANTLR token indexing).
 */
public final class Range {
    /** Start line (1-based). */
    public final int startLine;
    /** Start column (0-based char offset from line start; ANTLR convention). */
    public final int startColumn;
    /** End line (1-based). */
    public final int endLine;
    /** End column (exclusive). */
    public final int endColumn;
    /** Start absolute character index (0-based). */
    public final int startIndex;
    /** End absolute character index (0-based). */
    public final int endIndex;

    /**
     * Construct a range.
     *
     * @param sl start line (1-based)
     * @param sc start column (0-based)
     * @param el end line (1-based)
     * @param ec end column (exclusive)
     * @param si start char index (inclusive, 0-based)
     * @param ei end char index (inclusive, 0-based)
     */
    public Range(int sl, int sc, int el, int ec, int si, int ei) {
        // No validation is done: the caller must keep start at or before end, and endIndex is
        // inclusive while endColumn is exclusive.
        this.startLine = sl;
        this.startColumn = sc;
        this.endLine = el;
        this.endColumn = ec;
        this.startIndex = si;
        this.endIndex = ei;
    }

    /**
     * Human-readable diagnostic.
     *
     * @return formatted {@code Range[l:c-l:c @i..j]}
     */
    @Override
    public String toString() {
        // For a token "abc" at line 2, column 4, index 10, this prints Range[2:4-2:7 @10..12].
        return String.format(
                "Range[%d:%d-%d:%d @%d..%d]",
                startLine, startColumn, endLine, endColumn, startIndex, endIndex);
    }
}
