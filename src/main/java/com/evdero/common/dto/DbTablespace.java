/*
 * Data holder describing a database tablespace and the data files inside it. Both classes extend
 * DbObject and stamp their object type in the constructor. Lombok generates accessors, equals and
 * hashCode, and the equality checks include the DbObject fields. Each class's custom setName also
 * copies the value into the base object name, so callers can treat it as a generic DbObject.
 */
package com.evdero.common.dto;

import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.McpField;

import java.io.Serial;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DbTablespace extends DbObject {

	@Serial
	private static final long serialVersionUID = -7727882686026122839L;
	@McpField(description = "Tablespace name", example = "\"USERS\"")
	private String name;
	@McpField(description = "List of data files in the tablespace", example = "[]")
	private List<DbDataFile> dataFiles = new ArrayList<>();
	@McpField(description = "Tablespace block size in bytes", example = "8192")
	private long blockSize;
	@McpField(description = "Initial extent size in bytes", example = "1048576")
	private long initialExtent;
	@McpField(description = "Next extent size in bytes", example = "1048576")
	private long nextExtent;
	@McpField(description = "Minimum number of extents", example = "1")
	private long minExtents;
	@McpField(description = "Maximum number of extents", example = "unlimited")
	private long maxExtents;
	@McpField(description = "Percentage increase for autoextensible tablespace", example = "0")
	private long pctIncrease;
	@McpField(description = "Whether the tablespace is autoextensible", example = "false")
	private String contents;
	@McpField(description = "Whether the tablespace is logging or nologging", example = "logging")
	private boolean logging;
	@McpField(description = "Whether the tablespace is temporary", example = "false")
	private String extentManagement;
	@McpField(description = "Whether the tablespace is locally managed or dictionary managed", example = "locally managed")
	private String allocationType;
	@McpField(description = "Whether the tablespace is segment space managed or not", example = "segment space managed")
	private String segmentSpaceManagement;
	@McpField(description = "Whether the tablespace is read-only or read-write", example = "read-write")
	private String retention;
	@McpField(description = "Whether the tablespace is bigfile or smallfile", example = "smallfile")
	private boolean bigFile;

	/**
	 * Fixes the type to TABLESPACE and sets the base schema name to an empty string instead of
	 * leaving it unset.
	 */
	public DbTablespace() {
		super.setObjectType(ObjectType.TABLESPACE);
		super.setSchemaName("");
	}

	/**
	 * Replaces the Lombok setter so that the tablespace name and the base object name are set
	 * together. Calling setObjectName directly changes only the base field.
	 */
	public void setName(String name) {
		super.setObjectName(name);
		this.name = name;
	}

	/**
	 * One data file of a tablespace, with size, limit and growth figures. Its type is fixed to
	 * DATA_FILE, and its schema name is left as the base default.
	 */
	@Data
	@EqualsAndHashCode(callSuper = true)
	public static class DbDataFile extends DbObject {

		private String tspName;
		private String name;
		private int fileId;
		private long bytes;
		private long blocks;
		private long maxBytes;
		private long maxBlocks;
		private boolean status;
		private boolean autoExtensible;
		private long incrementBy;
		private long userBytes;
		private long userBlocks;

		public DbDataFile() {
			super.setObjectType(ObjectType.DATA_FILE);
		}

		public void setName(String name) {
			super.setObjectName(name);
			this.name = name;
		}
	}
}
