/*
 * Describes a database object by type, schema and name, plus comment, status, load flag and the
 * objects it depends on. Lombok supplies the accessors and the no-argument constructor, but
 * equality is written by hand so that identity rests only on schema, type and name.
 */
package com.evdero.common.dto;

import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.McpField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DbObject implements Serializable{

	private static final long serialVersionUID = -5844440444958616143L;

	/** Database object type (TABLE, VIEW, etc.) */
	@McpField(
		description = "Type of database object: TABLE, VIEW, PROCEDURE, FUNCTION, PACKAGE, TRIGGER, TYPE, SEQUENCE, EXTENSION",
		example = "\"TABLE\""
	)
	private ObjectType objectType;

	/** Database object identifier */
	@McpField(
		description = "Database object ID",
		example = "12345"
	)
	protected Integer objectId;

	/** Object name as stored in database */
	@McpField(
		description = "Name of the database object",
		example = "\"EMP\""
	)
	private String objectName;

	/** Schema/owner name */
	@McpField(
		description = "Schema name containing the object",
		example = "\"SCOTT\""
	)
	private String schemaName;

	/** True if this is a valid database object */
	@McpField(
		description = "Whether this is a valid database object",
		example = "true"
	)
	private boolean isObject;

	/** Database comment/description */
	@McpField(
		description = "Comment/description for the object",
		example = "\"Employee table\""
	)
	private String comment;

	/** Enabled/disabled status */
	@McpField(
		description = "Whether the object is enabled/active",
		example = "true"
	)
	private boolean status = true;

	/** True if object is loaded in the current session */
	@McpField(
		description = "Whether the object is loaded in the current session",
		example = "true"
	)
	private boolean loaded = true;

	/**
	 * Starts as an empty list rather than null, and its entries are full DbObject values compared
	 * by their own identity.
	 */
	@McpField(
		description = "List of objects this one depends on",
		example = "[]"
	)
	private List<DbObject> dependencies = new ArrayList<>();

	/**
	 * Sets only the three identity fields; status and loaded keep their true defaults.
	 */
	public DbObject(ObjectType objectType, String schemaName, String objectName) {
		this.objectType = objectType;
		this.objectName = objectName;
        this.schemaName = schemaName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Because of the getClass comparison, a subclass instance never equals a plain DbObject
		// with the same schema, type and name.
		if (o == null || getClass() != o.getClass())
			return false;
		DbObject dbObject = (DbObject) o;
        return Objects.equals(getSchemaName(), dbObject.getSchemaName())
		&& Objects.equals(getObjectType(), dbObject.getObjectType())
		&& Objects.equals(getObjectName(), dbObject.getObjectName());
	}

	@Override
	public int hashCode() {
        // Hashes only schema and name, which stays consistent with equals, but a table and a view
        // with the same name share a hash.
        return Objects.hash(getSchemaName(), getObjectName());
	}
}
