package com.evdero.sqlife.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class Mapping implements Serializable {
    /**
     * Index into the parsed row for this field; out of range throws when the row is read.
     */
    private int fieldIndex;         // field index start at 0 which is CSV/Excel key.
    private String fieldName;
    private String fieldType;
    private String columnName;
    private String columnTypeName;
    private int columnType;         // java.sql.Types code of the table column
    /**
     * When set, no parameter is bound for this column.
     */
    private String conversion;      // SQL expression used in place of the "?" placeholder
}
