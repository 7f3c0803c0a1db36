/*
 * Holds one commit's id, date and message for a file path; Lombok @Data adds accessors, equals and
 * hashCode over all four fields.
 */
package com.evdero.sqlife.dto;

import lombok.Data;

@Data
public class FileHistory {
    private String filePath;
    private String commitId;
    private String commitDate;
    private String commitMessage;

    /**
     * filePath stays null here until the generated setter assigns it.
     */
    public FileHistory(String commitId, String commitDate, String commitMessage) {
        this.commitId = commitId;
        this.commitDate = commitDate;
        this.commitMessage = commitMessage;
    }

    public String toString() {
        return "CommitHistory{commitId='" + commitId + "', commitDate='" + commitDate + "', commitMessage='" + commitMessage + "'}";
    }
}
