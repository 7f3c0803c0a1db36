package com.evdero.antlr4.dto;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The root or generic parse output element.
 *
 * <p><b>Immutability:</b> Immutable (the {@link #children} list is defensively copied).
 */
public class Block {
    /** High-level category of this structural element (never {@code null}; defaults to {@link BlockKind#OTHER}). */
    public final BlockKind kind;

    /** Source range for this block (may be {@code null}). */
    public final Range range;

    /** Exact original source slice for this block (original casing, comments, whitespace). */
    public final String bodyText;

    /** Child blocks (never {@code null}). */
    public final List<Block> children;

    /** Extension attributes (never {@code null}). */
    public final Map<String,Object> ext;

    /**
     * Construct a {@code Block}.
     *
     * @param kind semantic category; if {@code null} defaults to {@link BlockKind#OTHER}
     * @param range position in original script (may be {@code null})
     * @param bodyText raw substring of original script for this block
     * @param children nested child blocks (if {@code null}, normalized to empty list)
     * @param ext extension attributes (if {@code null}, normalized to empty map)
     */
    public Block(BlockKind kind, Range range, String bodyText, List<Block> children, Map<String,Object> ext) {
        this.kind = kind == null ? BlockKind.OTHER : kind;
        this.range = range;
        this.bodyText = bodyText;
        // List.copyOf takes a snapshot, so later changes to the caller's list never show up here;
        // it also throws NullPointerException if any child element is null.
        this.children = children == null ? Collections.emptyList() : List.copyOf(children);
        // Map.copyOf throws NullPointerException on a null key or value, so extension attributes
        // cannot hold null; the copy has no defined iteration order.
        this.ext = ext == null ? Collections.emptyMap() : Map.copyOf(ext);
    }

    /**
     * Diagnostic representation of the block.
     *
     * @return concise textual form for logging/debugging
     */
    @Override
    public String toString() {
        // Only the child count is printed, not the children, so logging a deep tree stays a single
        // short line.
        return String.format("Block{kind=%s, range=%s, children=%d}", kind, range, children.size());
    }
}
