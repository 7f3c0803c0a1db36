/*
 * Enumerates generic database object kinds, each carrying a display name and a root flag that
 * Lombok exposes through getters. fromTypeName maps a display name back to its constant by
 * scanning every value in declaration order.
 */
package com.evdero.common.enums;

import java.io.Serializable;

import lombok.Getter;

/**
 * Generic database object types.
 */
public
enum ObjectType implements Serializable {
    // Structure
    FOLDER("Folder", false),
    // Tables
    TABLE("Table", true),
    VIEW("View", true),
    // Routines
    FUNCTION("Function", true),
    PROCEDURE("Procedure", true),
    TRIGGER("Trigger", true),
    // Table children
    COLUMN("Column", false),
    PARTITION("Partition", false),
    INDEX("Index", true),
    SEQUENCE("Sequence", true),
    CONSTRAINT("Constraint", true),
    // Advanced objects
    MATERIALIZED_VIEW("Materialized View", true),
    SYNONYM("Synonym", true),
    DATABASE_LINK("Database Link", true),
    DBMS_JOB("DBMS_Job", true),
    // Storage
    TABLESPACE("Tablespace", true),
    DATA_FILE("Data File", false),
    DIRECTORY("Directory", true),
    // Package / Extension objects
    PACKAGE("Package", true),
    EXTENSION("Extension", true),
    EVENT("Event", true),
    TYPE("Type", true),
    ATTRIBUTE("Attribute", false),
    SECRET("Secret", true),
    // Schema
    SCHEMA("Schema", false);

    @Getter
    private final String typeName;

    @Getter
    private final boolean root;

    ObjectType(String typeName, boolean root) {
        this.typeName = typeName;
        this.root = root;
    }

    /**
     * Matches the display name exactly and case-sensitively, so "Materialized View" gives
     * MATERIALIZED_VIEW while "materialized view" gives null. A null argument also gives null,
     * since equals(null) is false for each constant.
     */
    public static ObjectType fromTypeName(String typeName) {
        for (ObjectType type : values()) {
            if (type.getTypeName().equals(typeName)) {
                return type;
            }
        }
        return null;
    }
}
