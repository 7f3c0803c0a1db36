/*
 * Holds character content with fixed session and clob ids, a fully-loaded flag and local and
 * remote paths.
 */
package com.evdero.common.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class ClobClip implements Serializable {
    public static final int EXTREME_LENGTH = 5 * 1024;
    private final String clobId;
    private final String sessionId;
    private String content;
    private boolean fullLoaded;
    private String localPath;
    private String remotePath;

    public ClobClip(String sessionId, String clobId) {
        this.sessionId = sessionId;
        this.clobId = clobId;
    }

    /**
     * Wraps text already in hand with null ids, and the fully-loaded flag keeps its default of
     * false.
     */
    public ClobClip(String content) {
        this.content = content;
        this.sessionId = null;
        this.clobId = null;
    }
}
