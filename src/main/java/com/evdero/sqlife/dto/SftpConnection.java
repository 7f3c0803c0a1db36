package com.evdero.sqlife.dto;

import lombok.Data;

/**
 * Saved SFTP connection: host/port/user plus authentication.
 */
@Data
public class SftpConnection {
    private String name;

    private String host;

    /**
     * Defaults to the standard SSH port, which SFTP runs over.
     */
    private int port = 22;

    private String user;

    private String authType;

    private String password;

    // Path to the private key file
    private String keyPath;

    private String keyPassphrase;
}
