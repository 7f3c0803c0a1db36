/*
 * Models a table or view as a DbObject with columns and triggers, both starting as empty lists
 * rather than null.
 */
package com.evdero.common.dto;

import com.evdero.common.utils.McpField;

import java.io.Serial;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class DbTableOrView extends DbObject {

    @Serial
    private static final long serialVersionUID = -6895711155816633185L;

    @McpField(description = "Table or view name", example = "\"EMP\"")
    private String name;
    @McpField(description = "List of columns in the table/view", example = "[]")
    private List<DbColumn> columns = new ArrayList<>();
    @McpField(description = "List of triggers on the table/view", example = "[]")
    private List<DbTrigger> triggers = new ArrayList<>();

    /**
     * Replaces the Lombok setter so the name is also written to the inherited object name, keeping
     * both in step when set here.
     */
    public void setName(String name) {
        super.setObjectName(name);
        this.name = name;
    }
}
