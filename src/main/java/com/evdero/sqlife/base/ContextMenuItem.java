/*
 * Menu item that wires its action handler at construction. Variants add an icon, an icon plus a
 * CSS style class, or a node id.
 */
package com.evdero.sqlife.base;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.MenuItem;

import org.kordamp.ikonli.javafx.FontIcon;

public class ContextMenuItem extends MenuItem {

    public ContextMenuItem(String text, EventHandler<ActionEvent> handler) {
        super(text);
        setOnAction(handler);
    }

    public ContextMenuItem(String text, FontIcon icon, EventHandler<ActionEvent> handler) {
        super(text, icon);
        setOnAction(handler);
    }

    /**
     * The resource argument is added as a style class name, not loaded.
     */
    public ContextMenuItem(String text, FontIcon icon, String resource, EventHandler<ActionEvent> handler) {
        super(text, icon);
        getStyleClass().add(resource);
        setOnAction(handler);
    }

    /**
     * Here the first string is the node id and the second the visible text.
     */
    public ContextMenuItem(String id, String text, EventHandler<ActionEvent> handler) {
        super(text);
        setId(id);
        setOnAction(handler);
    }
}
