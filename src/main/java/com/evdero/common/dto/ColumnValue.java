/*
 * Carries one column's metadata and value for a row, keeps an original value so edits can be told
 * apart, and orders values according to the column's SQL type code.
 */
package com.evdero.common.dto;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;

import lombok.Data;

@Data
public class ColumnValue implements Comparable<ColumnValue> {
    private String name;
    private String label;
    private int type;
    private String comment;
    private String typeName;
    private Object value;
    private boolean changed;
    private int length;
    private int scale;

    private Object originalValue;

    /**
     * Falls back to the current value until an original has been committed or set.
     */
    public Object getOriginalValueOrCurrent() {
        return originalValue != null ? originalValue : value;
    }

    public void commitOriginalValue() {
        originalValue = value;
    }

    @Override
    public int compareTo(ColumnValue c) {
        if (c == null) {
            return 1;
        }

        if (this == c) {
            return 0;
        }

        // Nulls sort before any non-null value, and two nulls compare as equal.
        if (value == null && c.value == null) {
            return 0;
        }

        if (value == null) {
            return -1;
        }

        if (c.value == null) {
            return 1;
        }

        // The branch follows only this object's type. For INTEGER, 5 against 12 gives a negative
        // result, while the string default would put "10" before "9".
        return switch (type) {
            case Types.TINYINT, Types.BIGINT, Types.INTEGER, Types.SMALLINT ->
                    Long.compare(((Number) value).longValue(), ((Number) c.value).longValue());
            // Both values are cast to Double here rather than read through Number.
            case Types.FLOAT, Types.DOUBLE -> Double.compare((Double) value, (Double) c.value);
            case Types.DATE -> ((Date) value).compareTo((Date) c.value);
            case Types.TIMESTAMP -> ((Timestamp) value).compareTo((Timestamp) c.value);
            default -> String.valueOf(value).compareTo(String.valueOf(c.value));
        };
    }
}
