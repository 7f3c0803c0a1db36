package com.evdero.antlr4.dto;

/**
 * Routine formal parameter description.
 *
 * <ul>
 *   <li>{@link #name} – Optional identifier (anonymous parameters allowed in some dialects).</li>
 *   <li>{@link #rawType} – Raw type string exactly as written (no normalization).</li>
 *   <li>{@link #mode} – One of {@code IN}, {@code OUT}, {@code INOUT}, or {@code "UNKNOWN"}.</li>
 *   <li>{@link #defaultExpr} – Raw default expression or {@code null} if none.</li>
 * </ul>
 *
 * <p>Type normalization is left to downstream consumers.
 */
public final class Parameter {
    public final String name;        // may be null for anonymous
    public final String rawType;     // exactly as written (no normalization)
    /**
     * Only null is normalized; other strings outside this set pass through unchecked.
     */
    public final String mode;        // "IN","OUT","INOUT","UNKNOWN"
    public final String defaultExpr; // nullable raw default expression

    /**
     * Construct a parameter.
     *
     * @param name optional parameter name
     * @param rawType raw type text
     * @param mode mode token or null (becomes "UNKNOWN")
     * @param defaultExpr default expression or null
     */
    public Parameter(String name, String rawType, String mode, String defaultExpr) {
        this.name = name;
        this.rawType = rawType;
        // Any non-null mode is kept verbatim, case included, so "in" and "IN" stay distinct; only
        // null becomes "UNKNOWN".
        this.mode = mode == null ? "UNKNOWN" : mode;
        this.defaultExpr = defaultExpr;
    }

    /**
     * Diagnostic representation.
     *
     * @return concise parameter description
     */
    @Override
    public String toString() {
        return String.format("Parameter{name=%s, type=%s, mode=%s, default=%s}", name, rawType, mode, defaultExpr);
    }
}
