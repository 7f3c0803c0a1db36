/*
 * JavaFX event that reports file steps such as opening, saving, cloning or history viewing,
 * carrying the File and optionally a Script. File and script are fixed once the event is built,
 * while gitUtils has a setter so a handler can attach it after the event is created.
 */
package com.evdero.sqlife.event;

import com.evdero.common.dto.Script;
import com.evdero.sqlife.utils.GitUtils;

import java.io.File;

import javafx.event.Event;
import javafx.event.EventType;

import lombok.Getter;
import lombok.Setter;

public class FileEvent extends Event {

    public static final EventType<FileEvent> SAVED = new EventType<>(Event.ANY, "SAVED");
    public static final EventType<FileEvent> OPENED = new EventType<>(Event.ANY, "OPENED");
    public static final EventType<FileEvent> OPEN = new EventType<>(Event.ANY, "OPEN");
    public static final EventType<FileEvent> UNSAVED = new EventType<>(Event.ANY, "UNSAVED");
    public static final EventType<FileEvent> CLONE = new EventType<>(Event.ANY, "CLONE");
    public static final EventType<FileEvent> HISTORY = new EventType<>(Event.ANY, "HISTORY");

    @Getter
    private final File file;
    @Getter
    private Script script;
    @Setter
    @Getter
    private GitUtils gitUtils;

    public FileEvent(EventType<FileEvent> eventEventType, File file) {
        super(eventEventType);
        this.file = file;
    }

    public FileEvent(EventType<FileEvent> eventEventType, File file, Script script) {
        // Chains to the two-argument constructor, which must assign the final file field; script
        // is set only afterwards.
        this(eventEventType, file);
        this.script = script;
    }
}
