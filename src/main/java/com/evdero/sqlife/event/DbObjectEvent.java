/*
 * JavaFX event that names one or more database objects together with the action requested on them,
 * such as querying, editing, exporting, compiling or running. The varargs constructor delegates to
 * the full one with targetNewWorkbench false, so only callers that pass the flag explicitly get
 * true. Handlers read the objects through getDbObjects and the flag through isTargetNewWorkbench.
 */
package com.evdero.sqlife.event;

import com.evdero.common.dto.DbObject;

import javafx.event.Event;
import javafx.event.EventType;

import lombok.Getter;

public class DbObjectEvent extends Event {

    public static final EventType<DbObjectEvent> QUERY_DATA = new EventType<>(Event.ANY, "QUERY_DATA");
    public static final EventType<DbObjectEvent> EDIT_DATA = new EventType<>(Event.ANY, "EDIT_DATA");

    public static final EventType<DbObjectEvent> CREATE_OBJECT = new EventType<>(Event.ANY, "CREATE_OBJECT");
    public static final EventType<DbObjectEvent> TABLE_PROPERTY = new EventType<>(Event.ANY, "TABLE_PROPERTY");
    public static final EventType<DbObjectEvent> TABLE_SAVED = new EventType<>(Event.ANY, "TABLE_SAVED");
    public static final EventType<DbObjectEvent> TABLE_RELOAD = new EventType<>(Event.ANY, "TABLE_RELOAD");
    public static final EventType<DbObjectEvent> TABLE_UNSAVED = new EventType<>(Event.ANY, "TABLE_UNSAVED");

    public static final EventType<DbObjectEvent> DEFINITION = new EventType<>(Event.ANY, "DEFINITION");
    public static final EventType<DbObjectEvent> EXPORT_OBJECT = new EventType<>(Event.ANY, "EXPORT_OBJECT");
    public static final EventType<DbObjectEvent> EXPORT_DATA = new EventType<>(Event.ANY, "EXPORT_DATA");

    public static final EventType<DbObjectEvent> COMPILE = new EventType<>(Event.ANY, "COMPILE");
    public static final EventType<DbObjectEvent> RUN = new EventType<>(Event.ANY, "RUN");

    /**
     * Holds the varargs array exactly as passed; calling with no objects yields an empty array,
     * and since the array is assigned directly, changes the caller makes to an array it passed in
     * stay visible through the getter.
     */
    @Getter
    private final DbObject[] dbObjects;
    /**
     * False unless the three-argument constructor was called with true; exposed through the
     * hand-written isTargetNewWorkbench rather than a Lombok getter.
     */
    private final boolean targetNewWorkbench;

    public DbObjectEvent(EventType<DbObjectEvent> eventEventType, DbObject... dbObjects) {
        this(eventEventType, false, dbObjects);
    }

    public DbObjectEvent(EventType<DbObjectEvent> eventEventType, boolean targetNewWorkbench, DbObject... dbObjects) {
        super(eventEventType);
        this.targetNewWorkbench = targetNewWorkbench;
        this.dbObjects = dbObjects;
    }

    public boolean isTargetNewWorkbench() {
        return targetNewWorkbench;
    }
}
