package com.evdero.sqlife.control;

import com.evdero.common.dto.DbObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.TreeItem;

/**
 * Tree item of the object browser. Children are not loaded when the item is made: a node without
 * children counts as a leaf until the object view loads its details (on double-click, Enter or
 * refresh), and the busy flag marks a node whose load is still running.
 */
public class ObjectTreeItem extends TreeItem<DbObject> {

    /**
     * Starts false; the table menu's refresh checks it and refuses to start a second load while
     * one runs.
     */
    private final BooleanProperty busy = new SimpleBooleanProperty(this, "busy", false);

    /**
     * Built with no children, so it counts as a leaf until its details are loaded.
     */
    public ObjectTreeItem(DbObject value) {
        super(value);
    }

    public boolean isBusy() {
        return busy.get();
    }

    public void setBusy(boolean value) {
        busy.set(value);
    }

    public BooleanProperty busyProperty() {
        return busy;
    }
}
