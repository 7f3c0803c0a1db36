package com.evdero.antlr4.dto;

import java.util.List;
import java.util.Map;

/**
 * Callable routine (function / procedure) definition or declaration.
 *
 * <h3>Semantics</h3>
 * <ul>
 *   <li><b>name</b> – Unqualified routine name.</li>
 *   <li><b>qualifiedName</b> – Schema‑qualified name when detectable.</li>
 *   <li><b>canonicalSignature</b> – Lookup key for the routine.</li>
 *   <li><b>specDeclared</b> – {@code true} if a package spec contained a matching header.</li>
 *   <li><b>bodyImplemented</b> – {@code true} if an implementation is present.</li>
 *   <li><b>params / returnType</b> – Declared parameters and return type.</li>
 * </ul>
 */
public final class RoutineBlock extends NamedBlock {
    /** Formal parameters (order‑preserving). Never {@code null}. */
    public final List<Parameter> params;

    /** Declared RETURN type (raw) or {@code null} if procedure. */
    public final String returnType;

    /** True if declaration exists in a package SPEC header. */
    public final boolean specDeclared;

    /** True if an implementation exists. */
    public final boolean bodyImplemented;

    /**
     * Construct a routine block.
     *
     * @param kind FUNCTION or PROCEDURE
     * @param name simple name
     * @param qualifiedName schema‑qualified variant (nullable)
     * @param params parameter list (null normalized to empty)
     * @param returnType raw return type (nullable for procedure)
     * @param specDeclared spec pair flag
     * @param bodyImplemented body pair flag
     * @param canonicalSignature signature string as described above
     * @param range source range
     * @param bodyText raw source text
     * @param children nested children (nullable)
     * @param ext extension attributes (nullable)
     */
    public RoutineBlock(BlockKind kind,
                        String name,
                        String qualifiedName,
                        List<Parameter> params,
                        String returnType,
                        boolean specDeclared,
                        boolean bodyImplemented,
                        String canonicalSignature,
                        Range range,
                        String bodyText,
                        List<Block> children,
                        Map<String,Object> ext) {
        super(kind, name, qualifiedName, range, bodyText, children, ext);
        // A snapshot copy, as with children in Block; a null element in params throws
        // NullPointerException.
        this.params = params == null ? List.of() : List.copyOf(params);
        this.returnType = returnType;
        this.specDeclared = specDeclared;
        this.bodyImplemented = bodyImplemented;
        // This field is declared below the constructor, but as a final instance field it must
        // still be assigned exactly once here.
        this.canonicalSignature = canonicalSignature;
    }

    /** Signature‑style lookup key. */
    public final String canonicalSignature;

    /**
     * Diagnostic representation.
     *
     * @return compact textual description
     */
    @Override
    public String toString() {
        // canonicalSignature and returnType are left out; params print via Parameter.toString.
        return String.format("RoutineBlock{kind=%s,name=%s,spec=%b,body=%b,params=%s,range=%s}",
                kind, name, specDeclared, bodyImplemented, params, range);
    }
}
