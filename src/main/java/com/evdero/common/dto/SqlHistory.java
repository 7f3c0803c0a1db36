/*
 * Holds one recorded SQL execution: session, client, address details, target database identifier,
 * statement text, start time and elapsed time.
 */
package com.evdero.common.dto;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class SqlHistory {
    private String id;
    private String sessionId;
    private String clientId;
    private String ipAddress;
    private String macAddress;
    private String dbIdentifier;
    private String execSql;
    private Timestamp execTime;
    private Long timeElapsed;
}
