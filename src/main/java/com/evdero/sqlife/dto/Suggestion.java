/*
 * Holds one completion suggestion: aliasOwnerName and sqlStart are fixed at construction, and
 * Lombok supplies setters for the other fields.
 */
package com.evdero.sqlife.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class Suggestion {
    private final String aliasOwnerName;
    private final int sqlStart;
    private String fieldName;
    private String schemaName;
    private String tableName;
    private int fieldStart;
    private int fieldEnd;
    private boolean columnList;

    public Suggestion(String aliasOwnerName, int sqlStart) {
        this.aliasOwnerName = aliasOwnerName;
        this.sqlStart = sqlStart;
    }

    public String getSchemaName() {
        // Callers get an empty string rather than null when no schema is set.
        if (schemaName == null) {
            return "";
        }
        return  schemaName;
    }
}
