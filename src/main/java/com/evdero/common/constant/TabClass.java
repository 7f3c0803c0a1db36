package com.evdero.common.constant;

/**
 * Style classes that mark the kind of a tab in the main window.
 */
public final class TabClass {

    public static final String LOCKS_TAB = "locks-tab";
    public static final String DOC_VIEWER_TAB = "doc-viewer-tab";
    public static final String ORA_SCHEDULER_TAB = "ora-scheduler-tab";

    /**
     * Constants only; no instances.
     */
    private TabClass() {
    }
}
