/*
 * Holds an action and a key as one value; Lombok @Data derives accessors, equals and hashCode from
 * both fields.
 */
package com.evdero.sqlife.dto;

import lombok.Data;

@Data
public class ActionKey {
    private String action;
    private String key;

    public ActionKey(String action, String key) {
        this.action = action;
        this.key = key;
    }

    public String toString() {
        return "ActionKey{action='" + action + "', key='" + key + "'}";
    }
}
