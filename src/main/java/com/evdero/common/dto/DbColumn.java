/*
 * Describes one table column as a DbObject whose object type is set to COLUMN on construction. Its
 * name and comment setters also write the same values into the parent's fields so both stay in
 * step. Equality and hashing use only the column name. getDefaultValue turns the stored default
 * into a SQL literal, quoting it only for character-like JDBC types.
 */
package com.evdero.common.dto;

import com.evdero.common.enums.ObjectType;
import com.evdero.common.utils.McpField;

import java.sql.Types;
import java.util.Objects;

import lombok.Data;

@Data
public class DbColumn extends DbObject {
	
	private static final long serialVersionUID = 1765527520367231733L;
	
	/**
	 * Matches an identifier followed by parentheses that close the string, such as "now()" or
	 * "nextval('s')", so such defaults are not quoted.
	 */
	public static final String FUNCTION_REGEX = "^[a-zA-Z_][a-zA-Z0-9_]*\\(.*\\)$";

	@McpField(description = "Column name", example = "\"EMPNO\"")
	private String name;       //字段名称
	
	@McpField(description = "java.sql.Types constant (e.g., 3=NUMBER, 12=VARCHAR, 93=TIMESTAMP)", example = "3")
	private int type;
	
	@McpField(description = "Database-specific type name", example = "\"VARCHAR2\"")
    private String typeName;
	
	@McpField(description = "Column size or numeric precision", example = "10")
	private long length;
	
	@McpField(description = "Number of decimal digits for numeric types", example = "2")
	private int scale;
	
	@McpField(description = "Whether column accepts NULL values", example = "true")
	private boolean nullable = true; //是否允许为null

	@McpField(description = "Default value expression", example = "\"0\"")
	private String value;
	
	@McpField(description = "Column comment from database", example = "\"Employee ID\"")
	private String comment;  // 备注
	
	@McpField(description = "Whether column is hidden (for hidden columns)", example = "false")
	private boolean hidden;  //是否为hidden 列

	@McpField(description = "Parent table name", example = "\"EMP\"")
	private String tableName;
	
	@McpField(description = "Whether column is a virtual column (Oracle)", example = "false")
	private boolean virtual;
	
	@McpField(description = "Whether column is inherited (PostgreSQL)", example = "false")
	private boolean inherited;

	@McpField(description = "Whether column is an identity column (SQL Server)", example = "false")
	private boolean identity;
	
	@McpField(description = "Identity seed value (SQL Server)", example = "1")
	private Object seedValue;
	
	@McpField(description = "Identity increment value (SQL Server)", example = "1")
	private Object incrementValue;
	
	public DbColumn() {
		super.setObjectType(ObjectType.COLUMN);
	}

	/**
	 * Also sets the parent's object name, which is what the parent sees as this column's name.
	 */
	public void setName(String name) {
		super.setObjectName(name);
		this.name = name;
	}
	
	@Override
	public void setComment(String comment) {
		super.setComment(comment);
		this.comment = comment;
	}
	
	/**
	 * Hashing and equality use only name, so same-named columns from different tables are equal
	 * and instances of subclasses can match.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(this.name);
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		}
		if (o == this) {
            return true;
        }
		if(o instanceof DbColumn rc) {
			return Objects.equals(this.name, rc.name);
		}
		return false;
	}
	
	/**
	 * Empty or null gives ""; a value already wrapped in single quotes is returned unchanged.
	 */
	public String getDefaultValue() {
		if(this.value == null || this.value.isEmpty()) {
			return "";
		}
		if(this.value.startsWith("'") && this.value.endsWith("'")) {
			return this.value;
		}
		
        // For character and CLOB types, other text is quoted with inner quotes doubled: O'Brien
        // becomes 'O''Brien'.
        if (type == Types.VARCHAR ||
            type == Types.CHAR ||
            type == Types.NCHAR ||
            type == Types.NVARCHAR ||
            type == Types.LONGVARCHAR ||
            type == Types.LONGNVARCHAR ||
            type == Types.CLOB) {
            
            // 检查值是否为函数调用或序列
            if (this.value.matches(FUNCTION_REGEX) || value.contains("nextval")) {
                return this.value;
            }
            
            // 普通字符串值，用单引号包围
            return "'" + this.value.replace("'", "''") + "'";
        }
        
        // Defaults of other types, such as numeric 0, are returned as stored.
        return value;
	}
}
