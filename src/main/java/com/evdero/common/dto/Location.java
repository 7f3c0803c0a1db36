package com.evdero.common.dto;

import lombok.Getter;

/**
 * A position shown in the status bar: line (row) and column, printed as {@code line:column}.
 */
@Getter
public class Location {

    private final int line;
    private final int column;

    public Location(int line, int column) {
        this.line = line;
        this.column = column;
    }

    /** Text for the status bar tooltip. */
    public String toTip() {
        // The tooltip shows the same text as the status bar.
        return toString();
    }

    @Override
    public String toString() {
        return line + ":" + column;
    }
}
