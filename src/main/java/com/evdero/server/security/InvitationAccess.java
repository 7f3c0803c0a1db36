/*
 * Holds an invitation's IP rule, MAC, expiry and role id, validated on construction, and checks a
 * client against them. encode and decode store it as JSON through DatabaseWire's shared mapper.
 */
package com.evdero.server.security;

import java.util.Arrays;

/** Network, time and role constraints of one invitation. */
public record InvitationAccess(String ip, String mac, long authorizedUntil, String roleId) {
    /** Validates and normalizes invitation constraints. */
    public InvitationAccess {
        ip = ClientSource.validateIpRule(ip);
        mac = ClientSource.normalizeMac(mac);
        // The expiry must be positive, and the role id must be 1 to 36 letters, digits,
        // underscores or hyphens.
        if (authorizedUntil <= 0 || roleId == null || !roleId.matches("[A-Za-z0-9_-]{1,36}")) {
            throw new IllegalArgumentException("Invalid authorization");
        }
    }

    /** Returns access without network or time restrictions. */
    public static InvitationAccess unrestricted() { return new InvitationAccess("", "", Long.MAX_VALUE, "DEFAULT"); }

    /**
     * Access ends at authorizedUntil itself. An empty mac accepts any client; otherwise it must
     * exactly equal one comma-separated entry, with no trimming.
     */
    public final boolean permits(String clientIp, String clientMacs, long now) {
        return now < authorizedUntil
                && ClientSource.permits(ip, clientIp)
                && (mac.isEmpty() || Arrays.asList(clientMacs.split(",")).contains(mac));
    }

    public final String encode() throws Exception { return DatabaseWire.JSON.writeValueAsString(this); }

    public static InvitationAccess decode(String encoded) throws Exception {
        // Null or empty input means no restrictions. Input over 1024 chars is refused before
        // parsing, and parsing binds through the validating constructor.
        if (encoded == null || encoded.isEmpty()) return unrestricted();
        if (encoded.length() > 1024) throw new IllegalArgumentException("Invalid authorization");
        return DatabaseWire.JSON.readValue(encoded, InvitationAccess.class);
    }
}
