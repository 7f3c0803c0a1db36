/*
 * Extends a record/column location with a free-text description used to build display text and
 * tips.
 */
package com.evdero.common.dto;

import lombok.Setter;

public class CellLocation extends Location {

    @Setter
    private String description;

    public CellLocation(int recordNumber, int columnNumber) {
        super(recordNumber, columnNumber);
    }

    @Override
    public String toString() {
        // With no description the result is empty, and the location text is dropped as well.
        if (description == null) {
            return "";
        }
        // A 25-character description keeps its first 20 characters, with line breaks turned into
        // spaces, and then gets "... " before the location text.
        if (description.length() > 20) {
            return description.substring(0, 20).replace("\r", " ").replace("\n", " ") + "... " + super.toString();
        } else {
            return description.replace("\r", " ").replace("\n", " ") + " " + super.toString();
        }
    }

    @Override
    public String toTip() {
        if (description == null) {
            return "";
        }

        return description.replace("\r", " ").replace("\n", " ") + " ";
    }
}
