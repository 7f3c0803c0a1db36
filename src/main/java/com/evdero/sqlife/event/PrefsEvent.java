/*
 * JavaFX event with no payload that only signals which preference changed, from editor settings
 * like font, tab size, spaces and wrapping to theme, provider, MCP client and workspace settings.
 * Handlers must re-read the current values themselves, since the event holds nothing but its type.
 */
package com.evdero.sqlife.event;

import javafx.event.Event;
import javafx.event.EventType;

public class PrefsEvent extends Event {

    /**
     * Each type is a direct child of Event.ANY, so a handler registered for one of them receives
     * only that change and must register once per change it follows.
     */
    public static final EventType<PrefsEvent> SHOW_COMMENT = new EventType<>(Event.ANY, "SHOW_COMMENT");
    public static final EventType<PrefsEvent> FONT_CHANGE = new EventType<>(Event.ANY, "FONT_CHANGE");
    public static final EventType<PrefsEvent> TAB_SIZE_CHANGE = new EventType<>(Event.ANY, "TAB_SIZE_CHANGE");
    public static final EventType<PrefsEvent> USE_SPACE = new EventType<>(Event.ANY, "USE_SPACE");
    public static final EventType<PrefsEvent> LINE_WRAP = new EventType<>(Event.ANY, "LINE_WRAP");
    public static final EventType<PrefsEvent> AUTO_INDENT = new EventType<>(Event.ANY, "AUTO_INDENT");
    public static final EventType<PrefsEvent> CLEAR_RECENT_FILES = new EventType<>(Event.ANY, "CLEAR_RECENT_FILES");
    public static final EventType<PrefsEvent> KEY_MAPPING = new EventType<>(Event.ANY, "KEY_MAPPING");
    public static final EventType<PrefsEvent> THEME_CHANGE = new EventType<>(Event.ANY, "THEME_CHANGE");
    public static final EventType<PrefsEvent> PROVIDER_CHANGE = new EventType<>(Event.ANY, "PROVIDER_CHANGE");
    public static final EventType<PrefsEvent> MCP_CLIENTS_CHANGE = new EventType<>(Event.ANY, "MCP_CLIENTS_CHANGE");
    public static final EventType<PrefsEvent> WORKSPACE_CHANGE = new EventType<>(Event.ANY, "WORKSPACE_CHANGE");

    public PrefsEvent(EventType<PrefsEvent> eventEventType) {
        super(eventEventType);
    }
}
