/*
 * Holds binary content with fixed session and blob ids, a fully-loaded flag, local and remote
 * paths and a type code.
 */
package com.evdero.common.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class BlobClip implements Serializable {
    private final String blobId;
    private final String sessionId;
    private boolean fullLoaded;
    private byte[] content;
    private String localPath;
    private String remotePath;
    private int type;

    public BlobClip(String sessionId, String blobId) {
        this.sessionId = sessionId;
        this.blobId = blobId;
    }

    /**
     * Wraps bytes already in hand, so it counts as fully loaded and has no session or blob id.
     */
    public BlobClip(byte[] content) {
        this.content = content;
        this.fullLoaded = true;
        this.sessionId = null;
        this.blobId = null;
    }
}
