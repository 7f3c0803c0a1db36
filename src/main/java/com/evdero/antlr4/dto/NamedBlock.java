package com.evdero.antlr4.dto;

import java.util.List;
import java.util.Map;

/**
 * A {@link Block} variant that has an optional name and qualified name.
 *
 * <p>Semantics:
 * <ul>
 *   <li>{@link #name} – short identifier (no schema) or {@code null}.</li>
 *   <li>{@link #qualifiedName} – schema‑qualified canonical identifier or {@code null}.</li>
 * </ul>
 *
 * <p>Immutability: All of {@link Block} invariants plus immutable name strings.
 */
public class NamedBlock extends Block {
    /** Unqualified object name or {@code null}. */
    public final String name;

    /** Schema-qualified normalized name or {@code null}. */
    public final String qualifiedName;

    /**
     * Construct a named block.
     *
     * @param kind high-level category (nullable defaults to {@link BlockKind#OTHER})
     * @param name unqualified name (nullable)
     * @param qualifiedName canonical qualified name (nullable)
     * @param range block range (nullable)
     * @param bodyText raw source slice
     * @param children nested blocks (nullable normalized to empty list)
     * @param ext extension attributes (nullable normalized to empty map)
     */
    public NamedBlock(BlockKind kind, String name, String qualifiedName,
                      Range range, String bodyText,
                      List<Block> children, Map<String,Object> ext) {
        // Null handling for kind, children and ext comes from Block; name and qualifiedName are
        // stored exactly as given, null included.
        super(kind, range, bodyText, children, ext);
        this.name = name;
        this.qualifiedName = qualifiedName;
    }

    /**
     * Diagnostic string representation.
     *
     * @return summary including name, kind and range
     */
    @Override
    public String toString() {
        // bodyText and children are left out so that long statements do not flood the logs.
        return String.format("NamedBlock{kind=%s, name=%s, qualified=%s, range=%s}",
                kind, name, qualifiedName, range);
    }
}
