/*
 * Lombok data holder for one job log entry: when, which job, what operation, and its outcome.
 */
package com.evdero.common.dto.oracle;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class JobLog {
	private long logId;
	private Timestamp logDate;
	private String owner;
	private String jobName;
	private String jobClass;
	private String operation;
	private String status;
	private String additionalInfo;
}
