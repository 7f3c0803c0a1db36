/*
 * Implements an X509 trust manager whose client and server checks return without inspecting the
 * chain, so every certificate chain is accepted. It names no accepted issuers.
 */
package com.evdero.sqlife.utils;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * allow insecure TLS connection
 */
public class InsecureTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // accept all certificates
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // accept all certificates
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
