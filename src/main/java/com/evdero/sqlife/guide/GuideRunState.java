package com.evdero.sqlife.guide;

/** Finite run states of a guide executor. */
public enum GuideRunState {
    PREPARING,
    RUNNING,
    /**
     * The executor shown here never enters PAUSED or WAITING_FOR_CONFIRMATION.
     */
    PAUSED,
    WAITING_FOR_STEP,
    WAITING_FOR_CONFIRMATION,
    COMPLETED,
    CANCELLED,
    INTERRUPTED,
    FAILED
}
