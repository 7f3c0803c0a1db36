/*
 * Classifies plugin client calls; every kind except READ counts as a modification.
 */
package com.evdero.common.plugin;

public
enum PluginClientOperation {
    READ,
    INSERT,
    UPDATE,
    DELETE,
    DDL,
    OTHER;

    public
    boolean modification() {
        return this != READ;
    }
}
