/*
 * Holds connection settings for an SSH server, including password or key-based credentials and an
 * enabled flag.
 */
package com.evdero.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.Data;

/**
 * SSH 连接配置
 */
@Data
public class SshServer implements Serializable {

    private static final long serialVersionUID = 1L;

    private String host;
    private Integer port;
    private String user;

    /**
     * 认证方式
     */
    private String authType;

    /** 密码语义下使用 */
    private String password;

    /** 密钥语义下使用的私钥文件路径 */
    private String keyPath;

    /** 私钥解密口令 */
    private String keyPassphrase;

    private Boolean enabled;

    /**
     * Excluded from JSON. Returns true only when enabled is exactly TRUE, with null counting as
     * off, and host is non-null and not whitespace-only.
     */
    @JsonIgnore
    public boolean isActive() {
        return Boolean.TRUE.equals(enabled) && host != null && !host.isBlank();
    }
}
