/*
 * Progress states a single guide step moves through while running.
 */
package com.evdero.sqlife.guide;

public enum GuideStepState { PENDING, RUNNING, COMPLETED, SKIPPED }
