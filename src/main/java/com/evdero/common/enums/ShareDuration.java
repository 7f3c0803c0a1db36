/*
 * Lists share durations, each paired with a fixed key string exposed through a Lombok getter.
 */
package com.evdero.common.enums;

import lombok.Getter;

public enum ShareDuration {
    ONCE("once"),
    ONE_HOUR("1-hour"),
    TWO_HOURS("2-hours"),
    SIX_HOURS("6-hours"),
    TWELVE_HOURS("12-hours"),
    TWENTY_FOUR_HOURS("24-hours");

    @Getter
    private final String i18n;

    ShareDuration(String i18n) {
        this.i18n = i18n;
    }
}
