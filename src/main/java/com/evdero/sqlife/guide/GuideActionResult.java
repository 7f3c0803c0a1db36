/*
 * Outcome of a guide action; only failures carry a message key and a detail, both null on success.
 */
package com.evdero.sqlife.guide;

public record GuideActionResult(boolean success, String messageKey, String detail) {

    public static GuideActionResult completed() {
        return new GuideActionResult(true, null, null);
    }

    public static GuideActionResult failure(String messageKey, String detail) {
        return new GuideActionResult(false, messageKey, detail);
    }
}
