/*
 * Carries the switches that shape DDL output for a database object, as a serializable bean whose
 * accessors, equals, hashCode and toString come from Lombok's @Data. Every with-flag starts true
 * and every other boolean starts false, so a new instance asks for all optional clauses and keeps
 * original names.
 */
package com.evdero.common.dto;

import com.evdero.common.utils.McpField;

import java.io.Serializable;

import lombok.Data;

@Data
public class ObjectOption implements Serializable {

    @McpField(description = "Include index definitions in DDL", example = "true")
    private boolean withIndex = true;

    @McpField(description = "Include CHECK constraints in DDL", example = "true")
    private boolean withCheck = true;

    @McpField(description = "Include comments in DDL", example = "true")
    private boolean withComment = true;

    @McpField(description = "Include foreign key constraints in DDL", example = "true")
    private boolean withFk = true;

    @McpField(description = "Include schema qualifier in object names", example = "true")
    private boolean withSchema = true;

    @McpField(description = "Include triggers in DDL", example = "true")
    private boolean withTrigger = true;

    @McpField(description = "Rename primary key constraint", example = "false")
    private boolean renamePk;

    /**
     * Null until set. Nothing in this class ties it to renamePk, so the flag can be on with no
     * pattern present.
     */
    @McpField(description = "Primary key name pattern for renaming", example = "\"PK_{TABLE}\"")
    private String pkNamePattern;

    @McpField(description = "Rename indexes", example = "false")
    private boolean renameIndex;

    @McpField(description = "Rename constraints", example = "false")
    private boolean renameConstraint;

    /**
     * Null by default, like the other name patterns; setting it does not switch renameIndex on.
     */
    @McpField(description = "Index name pattern for renaming", example = "\"IDX_{TABLE}_{COL}\"")
    private String indexNamePattern;

    @McpField(description = "Constraint name pattern for renaming", example = "\"CK_{TABLE}_{COL}\"")
    private String constraintNamePattern;

    /**
     * Kept separate from withComment, and this class sets no precedence between them. The defaults
     * (withComment true, ignoreComment false) both leave comments in.
     */
    @McpField(description = "Ignore comments during DDL generation", example = "false")
    private boolean ignoreComment;

    @McpField(description = "Restrict index schema to current user", example = "false")
    private boolean restrictIndexSchema;

    @McpField(description = "Ignore partitions in DDL", example = "false")
    private boolean ignorePartition;

    @McpField(description = "Include storage clause in Oracle DDL", example = "true")
    private boolean withStorage = true;

    @McpField(description = "Include engine clause in MySQL DDL", example = "true")
    private boolean withEngine = true;

    @McpField(description = "Include charset in MySQL DDL", example = "true")
    private boolean withCharset = true;

    @McpField(description = "Use new DDL generation mechanism", example = "false")
    private boolean useNewDdlGeneration = false;

}
