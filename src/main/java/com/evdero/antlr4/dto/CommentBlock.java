package com.evdero.antlr4.dto;

import java.util.List;
import java.util.Map;

/**
 * Represents a standalone / isolated comment block.
 *
 * <p>Always immutable.
 */
public final class CommentBlock extends Block {

    /**
     * Construct a comment block.
     *
     * @param range source range of the comment
     * @param bodyText raw comment substring (including comment markers)
     * @param ext extension attributes (nullable)
     */
    public CommentBlock(Range range, String bodyText, Map<String,Object> ext) {
        // Comments never nest: children are always empty, and kind is fixed to COMMENT whatever
        // the caller intends.
        super(BlockKind.COMMENT, range, bodyText, List.of(), ext);
    }
}
