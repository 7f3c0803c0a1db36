/*
 * Data holder for a database trigger: its timing, event, table and full DDL. It extends DbObject
 * with type TRIGGER, and Lombok supplies the accessors and an equality check that includes the
 * base fields.
 */
package com.evdero.common.dto;

import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.McpField;

import java.io.Serial;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DbTrigger extends DbObject {

    @Serial
    private static final long serialVersionUID = 3407976560497620098L;

    @McpField(description = "Trigger name", example = "\"TRG_EMP\"")
    private String name;
    @McpField(description = "Trigger type: BEFORE, AFTER, INSTEAD OF", example = "\"BEFORE\"")
    private String type;
    @McpField(description = "Trigger event: INSERT, UPDATE, DELETE", example = "\"INSERT OR UPDATE\"")
    private String event;
    @McpField(description = "Trigger description", example = "\"Trigger for audit\"")
    private String description;
    @McpField(description = "Table name trigger is on", example = "\"EMP\"")
    private String tableName;
    @McpField(description = "Full trigger DDL definition", example = "\"CREATE TRIGGER...\"")
    private String definition;

    public DbTrigger(){
        super.setObjectType(ObjectType.TRIGGER);
    }

    public void setName(String name) {
        super.setObjectName(name);
        this.name = name;
    }

    /**
     * Together with setName above, this keeps name and the base object name equal whichever setter
     * a caller uses.
     */
    @Override
    public void setObjectName(String name) {
        super.setObjectName(name);
        this.name = name;
    }
}
