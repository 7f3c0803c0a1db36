package com.evdero.antlr4.dto;

import java.util.List;
import java.util.Map;

/**
 * A {@link NamedBlock} for package-oriented structures (package, package specification, package body).
 *
 * <p>A strongly typed alias that keeps the code paths explicit and readable.
 */
public final class PackageBlock extends NamedBlock {
    /**
     * Construct a package block.
     *
     * @param kind one of PACKAGE / PACKAGE_SPEC / PACKAGE_BODY
     * @param name simple package name
     * @param qualifiedName optional schema.package
     * @param range source range
     * @param bodyText raw source substring
     * @param children nested members (nullable)
     * @param ext extension attributes (nullable)
     */
    public PackageBlock(BlockKind kind, String name, String qualifiedName,
                        Range range, String bodyText, List<Block> children, Map<String,Object> ext) {
        // No PACKAGE, PACKAGE_SPEC or PACKAGE_BODY check is made here, so any kind is accepted,
        // and null still becomes OTHER in Block.
        super(kind, name, qualifiedName, range, bodyText, children, ext);
    }

    @Override
    public String toString() {
        // Unlike NamedBlock, this prints the child count and leaves out the qualified name.
        return String.format("PackageBlock{kind=%s,name=%s,children=%d,range=%s}", kind, name, children.size(), range);
    }
}
