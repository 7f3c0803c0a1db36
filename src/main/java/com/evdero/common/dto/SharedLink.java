/*
 * Lombok bean for a shared SQL link whose range and duration codes become display text through two
 * extra getters.
 */
package com.evdero.common.dto;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.enums.ShareDuration;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class SharedLink {
    private String id;
    private String sessionId;
    private String dbIdentifier;
    private Timestamp shareTime;
    private Timestamp expireTime;
    private String sharedSql;
    private String sharedDuration;
    private String sharedFormat;
    private String sharedPassword;
    private String sharedRange;
    private String sharedPath;

    /**
     * Maps "0" and "1" to fixed English labels and anything else to Unknown; a null sharedRange
     * throws NullPointerException.
     */
    public String getRange() {
        String description;
        switch (sharedRange) {
            case "0":
                description = "Local Network";
                break;
            case "1":
                description = "Public Internet";
                break;
            default:
                description = "Unknown";
                break;
        }
        return description;
    }

    /**
     * ShareDuration.valueOf needs an exact, case-sensitive constant name, otherwise it throws
     * IllegalArgumentException, or NullPointerException on null.
     */
    public String getDuration() {
        return ResourceBundleHolder.tr("Share.duration." + ShareDuration.valueOf(sharedDuration).getI18n());
    }
}
