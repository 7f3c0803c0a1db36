package com.evdero.antlr4;

import lombok.Getter;

/**
 * Thrown when a script holds more top-level objects (statements, routines, packages) than the
 * caller allows, so that parsing a huge script can be stopped early.
 */
@Getter
public class TopLevelLimitException extends RuntimeException {

    private final int limit;

    public TopLevelLimitException(int limit) {
        super("Too many top-level objects (limit " + limit + ")");
        // Kept so callers can report it; parsing stops at object number limit + 1.
        this.limit = limit;
    }
}
