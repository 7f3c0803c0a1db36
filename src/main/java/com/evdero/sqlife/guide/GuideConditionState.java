package com.evdero.sqlife.guide;

/** Business condition evaluation states supported by provider checks. */
public enum GuideConditionState {
    /**
     * Signals a state that is neither proven true nor false.
     */
    UNKNOWN,
    FALSE,
    TRUE,
    ERROR
}
