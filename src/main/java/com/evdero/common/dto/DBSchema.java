/*
 * Represents a database schema as a DbObject whose object type is set to SCHEMA on construction.
 * Its object name and object id are kept in step by the schema name and id setters. The fields
 * carry descriptions and examples through McpField.
 */
package com.evdero.common.dto;

import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.McpField;

import java.util.Objects;

import lombok.Data;

@Data
public class DBSchema extends DbObject {
    @McpField(description = "Unique schema identifier", example = "\"abc123\"")
    private String schemaId;
    @McpField(description = "Schema name", example = "\"SCOTT\"")
    private String schemaName;
    @McpField(description = "Whether schema is marked as favorite", example = "false")
    private boolean isFavorite;

    public DBSchema() {
        super();
        super.setObjectType(ObjectType.SCHEMA);
    }

    @Override
    public void setSchemaName(String schemaName) {
        super.setObjectName(schemaName);
        this.schemaName = schemaName;
    }

    public void setSchemaId(String schemaId) {
        // The object id is the hash of the id string, so a null id gives 31.
        super.setObjectId(Objects.hash(schemaId));
        this.schemaId = schemaId;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        // The classes must match exactly, so an instance of a subclass never equals a DBSchema.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DBSchema dbSchema = (DBSchema) obj;
        // Only the id and the name count, so the favorite flag and inherited fields are ignored,
        // in line with hashCode.
        return Objects.equals(getSchemaId(), dbSchema.getSchemaId()) &&
                Objects.equals(getSchemaName(), dbSchema.getSchemaName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSchemaId(), getSchemaName());
    }
}
