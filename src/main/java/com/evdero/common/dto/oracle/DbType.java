/*
 * Models a database type and its attributes as DbObject subclasses. Each constructor tags the
 * object with its ObjectType. The name setters copy the name into the inherited object name, so
 * the two stay equal when set through them.
 */
package com.evdero.common.dto.oracle;

import com.evdero.common.dto.DbObject;
import com.evdero.common.enums.ObjectType;

import java.io.Serial;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DbType extends DbObject {

	@Data
	public static class DbAttribute extends DbObject {

		@Serial
		private static final long serialVersionUID = -4252909992788375470L;
		private String name;
		private String type;
		private long length;
		private int scale;

		public DbAttribute() {
			super.setObjectType(ObjectType.ATTRIBUTE);
		}

		public void setName(String name) {
			this.name = name;
			setObjectName(name);
		}
	}

	@Serial
	private static final long serialVersionUID = -4379548617631694939L;
	/**
	 * Starts as an empty list rather than null, so callers can add attributes without a null
	 * check.
	 */
	private List<DbAttribute> attributes = new ArrayList<>();
	private String typeCode;
	private String typeName;

	public DbType() {
		super.setObjectType(ObjectType.TYPE);
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
		setObjectName(typeName);
	}

}
