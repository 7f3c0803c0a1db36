package com.evdero.antlr4.dto;

/**
 * High-level structural block categories emitted by the parser.
 *
 * <p>{@link #OTHER} is used for valid SQL that has no special classification.
 */
public enum BlockKind {
    /** Script / input root aggregation (implicit virtual wrapper). */
    ROOT,

    /** Named sentence (DML, DQL, DDL, DCL, TCL, etc.) */
    SENTENCE,

    /** Anonymous block (e.g., PL/pgSQL DO / BEGIN...END without definition). */
    ANONYMOUS_BLOCK,

    /** Stored procedure. */
    PROCEDURE,

    /** Function (scalar, table-valued, or set-returning). */
    FUNCTION,

    /** Package or module container grouping multiple related routines or objects. */
    PACKAGE,

    /** Package specification. */
    PACKAGE_SPEC,

    /** Package body. */
    PACKAGE_BODY,

    /** Trigger definition. */
    TRIGGER,

    /** View definition. */
    VIEW,

    /** Standalone comment chunk. */
    COMMENT,

    /** Any other valid SQL statement not specifically classified. */
    OTHER
}
