package com.evdero.sqlife.guide;

public enum GuideExecutionMode {
    /**
     * Runs the guide without waiting for a keyboard step.
     */
    NORMAL,
    /** Developer mode in which the guide is advanced by a keyboard shortcut. */
    DEBUG
}
