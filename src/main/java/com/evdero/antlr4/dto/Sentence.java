package com.evdero.antlr4.dto;

import java.util.List;
import java.util.Map;

/**
 * A storage-friendly description of a <b>sentence</b> block.
 *
 * <p>A {@code Sentence} represents a single SQL statement. It augments {@link NamedBlock} with:
 * <ul>
 *   <li>{@code stmtType} – Statement classification (e.g. {@code SELECT}, {@code INSERT}).</li>
 *   <li>{@code target} – Target identifier (nullable when not derivable).</li>
 * </ul>
 *
 * <h3>Immutability</h3>
 * <p>Inherits immutability guarantees from {@link Block}. All fields are final.
 *
 * @see NamedBlock
 * @see Block
 */
public final class Sentence extends NamedBlock {

    /** Statement type token. */
    public final String stmtType;
    /** Target object (nullable). */
    public final String target;

    /**
     * Construct a sentence block.
     *
     * @param stmtType  statement type token
     * @param target     target object symbolic name (nullable)
     * @param name       block name
     * @param qualifiedName optional extended identifier (nullable)
     * @param range      source range
     * @param bodyText   full original source slice
     * @param children   optional nested blocks (nullable)
     * @param ext        extension metadata (nullable)
     */
    public Sentence(String stmtType, String target,
                    String name, String qualifiedName,
                    Range range, String bodyText,
                    List<Block> children, Map<String,Object> ext) {
        // The kind is always SENTENCE, so callers cannot choose another category for a statement.
        super(BlockKind.SENTENCE, name, qualifiedName, range, bodyText, children, ext);
        this.stmtType = stmtType;
        this.target = target;
    }

    /**
     * Debug string including type/target & bounding range.
     *
     * @return concise diagnostic representation
     */
    @Override
    public String toString() {
        // bodyText is left out so the output stays short for large statements.
        return String.format("Sentence{stmtType=%s, target=%s, name=%s, range=%s}",
                stmtType, target, name, range);
    }
}
