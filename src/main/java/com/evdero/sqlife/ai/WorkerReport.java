/*
 * Serializable outcome of one worker task. A null status becomes FAILED, a null summary becomes
 * empty, and each list is copied unmodifiably, or becomes empty when null.
 */
package com.evdero.sqlife.ai;

import java.io.Serializable;
import java.util.List;

public record WorkerReport(String taskId, WorkerReport.Status status, String summary,
                           List<String> facts, List<String> warnings,
                           int attempts) implements Serializable {
    public enum Status { SUCCEEDED, FAILED, SKIPPED, CANCELLED }

    public WorkerReport {
        status = status == null ? Status.FAILED : status;
        summary = summary == null ? "" : summary;
        facts = facts == null ? List.of() : List.copyOf(facts);
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
    }
}
