/*
 * Validates client-declared MAC and IP values, detects this host's outbound MAC and IP, and
 * matches IP addresses against IP/CIDR rules. outbound asks the routing table through an unsent
 * UDP connect in routeSource, falls back to a default-route probe and then to an interface scan in
 * firstSource, and fills in any empty MAC or IP from that scan. reportedIp, validateIpRule and
 * permits all parse addresses through literal, so they share the same strict syntax. No state is
 * shared between calls.
 */
package com.evdero.server.security;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

/** Client-declared identity and IP/CIDR rule helpers. */
public final class ClientSource {
    public static final String MAC_HEADER = "X-SQLife-MAC";
    public static final String IP_HEADER = "X-SQLife-IP";
    /**
     * Used by routeSource in place of a port outside 1..65535, and as the port for the
     * default-route probe in outbound.
     */
    private static final int PROBE_PORT = 9;
    private ClientSource() {
    }

    /**
     * Colons and hyphens are removed and the rest uppercased, so "aa-bb-cc-dd-ee-ff" becomes
     * "AABBCCDDEEFF". Null or empty input gives "", and any other result that is not exactly 12
     * hex digits throws.
     */
    public static String normalizeMac(String raw) {
        String mac = raw == null ? "" : raw.replace(":", "").replace("-", "").toUpperCase(Locale.ROOT);
        if (!mac.isEmpty() && !mac.matches("[0-9A-F]{12}")) {
            throw new IllegalArgumentException("Invalid MAC");
        }
        return mac;
    }

    /** Validates and normalizes a client-reported IP literal. */
    public static String reportedIp(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String cleaned = raw.strip();
        // A length cap is applied before parsing; an IPv4-mapped IPv6 literal can take at most 45
        // characters.
        if (cleaned.length() > 45) {
            throw new IllegalArgumentException("Invalid IP");
        }
        try {
            // The result is the canonical text from getHostAddress rather than the input, so "::1"
            // comes back as "0:0:0:0:0:0:0:1".
            return literal(cleaned).getHostAddress();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid IP");
        }
    }

    /** Normalized comma-separated 12-hex-digit MAC inventory. Malformed entries are rejected. */
    public static String reportedMacs(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        // The 1024-character cap bounds the work done per header before splitting.
        if (raw.length() > 1024) {
            throw new IllegalArgumentException("Invalid MAC inventory");
        }
        SortedSet<String> values = new TreeSet<>();
        // The -1 limit keeps trailing empty entries, so "AABBCCDDEEFF," fails on its empty last
        // part instead of silently passing. The TreeSet sorts the values and drops duplicates, so
        // "bb..., AA..., aa..." yields "AA...,BB...".
        for (String part : raw.split(",", -1)) {
            String mac = normalizeMac(part.strip());
            if (mac.isEmpty()) {
                throw new IllegalArgumentException("Invalid MAC inventory");
            }
            values.add(mac);
        }
        return String.join(",", values);
    }

    /** Client-side inventory of hardware MACs visible to this process. */
    public static String localMacs() {
        try {
            SortedSet<String> values = new TreeSet<>();
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interfaces can be found, which is
            // treated as an empty inventory.
            if (interfaces == null) {
                return "";
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                byte[] address = networkInterface.getHardwareAddress();
                // Only 6-byte hardware addresses are kept, so interfaces without a MAC-48 address
                // are skipped.
                if (address != null && address.length == 6) {
                    values.add(HexFormat.of().withUpperCase().formatHex(address));
                }
            }
            return String.join(",", values);
        } catch (SocketException | SecurityException ex) {
            return "";
        }
    }

    public static String outboundMac(String host, int port) {
        return outbound(host, port).mac();
    }

    /** Local outbound interface/address observed by the operating-system routing table. */
    public static Source outbound(String host, int port) {
        // A loopback target that yields no routed source goes straight to the interface scan,
        // because the default-route probe would not describe how that target is reached.
        InetAddress target = resolve(host);
        Source routed = routeSource(target, port);
        if (routed == null && target != null && target.isLoopbackAddress()) {
            return firstSource();
        }
        if (routed == null) {
            // No usable route to the target; look up the default route instead.
            routed = routeSource(resolve("1.1.1.1"), PROBE_PORT);
        }
        if (routed == null) {
            return firstSource();
        }
        // A route can supply only one of MAC and IP, for example an interface that reports no
        // hardware address. The empty part is then taken from firstSource.
        if (!routed.mac().isEmpty() && !routed.ip().isEmpty()) {
            return routed;
        }
        Source fallback = firstSource();
        return new Source(routed.mac().isEmpty() ? fallback.mac() : routed.mac(),
                routed.ip().isEmpty() ? fallback.ip() : routed.ip());
    }

    private static InetAddress resolve(String host) {
        if (host == null || host.isBlank()) {
            return null;
        }
        try {
            // Brackets are stripped so "[::1]" resolves. A host name here may trigger a DNS
            // lookup, and any failure gives null.
            return InetAddress.getByName(stripBrackets(host));
        } catch (Exception ex) {
            return null;
        }
    }

    private static String stripBrackets(String host) {
        return host.startsWith("[") && host.endsWith("]")
                ? host.substring(1, host.length() - 1)
                : host;
    }

    private static Source routeSource(InetAddress target, int port) {
        if (target == null) {
            return null;
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            // UDP connect sends no packet, but forces the platform to consult its routing table.
            socket.connect(target, port > 0 && port < 65536 ? port : PROBE_PORT);
            InetAddress local = socket.getLocalAddress();
            // A loopback or wildcard local address says nothing about a real interface, so null
            // sends the caller to its next fallback.
            if (local == null || local.isLoopbackAddress() || local.isAnyLocalAddress()) {
                return null;
            }
            NetworkInterface network = NetworkInterface.getByInetAddress(local);
            return new Source(hardwareAddress(network), addressText(local));
        } catch (Exception ex) {
            return null;
        }
    }

    private static String hardwareAddress(NetworkInterface network) {
        if (network == null) {
            return "";
        }
        try {
            // A down interface reports no MAC here, so its address is not attributed to a stale
            // adapter.
            if (!network.isUp()) {
                return "";
            }
            byte[] address = network.getHardwareAddress();
            return address == null || address.length != 6
                    ? ""
                    : HexFormat.of().withUpperCase().formatHex(address);
        } catch (Exception ex) {
            return "";
        }
    }

    private static String addressText(InetAddress address) {
        String value = address.getHostAddress();
        // The IPv6 zone suffix is dropped, so "fe80::1%eth0" becomes "fe80::1".
        int zone = value.indexOf('%');
        return zone >= 0 ? value.substring(0, zone) : value;
    }

    /**
     * Interfaces are checked in enumeration order, skipping down, loopback and point-to-point
     * ones. The first interface with an IP and a preferred address is returned at once. Otherwise
     * the first one with any routable address is kept, and two empty strings mean nothing
     * qualified.
     */
    private static Source firstSource() {
        Source fallback = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return new Source("", "");
            }
            for (NetworkInterface network : Collections.list(interfaces)) {
                if (!network.isUp() || network.isLoopback() || network.isPointToPoint()) {
                    continue;
                }
                String mac = hardwareAddress(network);
                String ip = preferredAddress(network);
                if (mac.isEmpty() && ip.isEmpty()) {
                    continue;
                }
                Source candidate = new Source(mac, ip);
                if (!ip.isEmpty() && hasPreferredAddress(network)) {
                    return candidate;
                }
                if (fallback == null && hasRoutableAddress(network)) {
                    fallback = candidate;
                }
            }
        } catch (Exception ignored) {
            // If enumeration fails partway, the fallback already found is still returned.
            return fallback == null ? new Source("", "") : fallback;
        }
        return fallback == null ? new Source("", "") : fallback;
    }

    /**
     * The first address that is neither loopback, wildcard nor link-local wins. Otherwise the
     * first link-local address is returned, or "" when there is none.
     */
    private static String preferredAddress(NetworkInterface network) {
        String linkLocal = "";
        for (InetAddress address : Collections.list(network.getInetAddresses())) {
            if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
                continue;
            }
            if (address.isLinkLocalAddress()) {
                if (linkLocal.isEmpty()) {
                    linkLocal = addressText(address);
                }
                continue;
            }
            return addressText(address);
        }
        return linkLocal;
    }

    private static boolean hasPreferredAddress(NetworkInterface network) {
        for (InetAddress address : Collections.list(network.getInetAddresses())) {
            if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()) {
                continue;
            }
            byte[] bytes = address.getAddress();
            // Any IPv6 address that is neither loopback, wildcard nor link-local counts as
            // preferred.
            if (bytes.length == 16) {
                return true;
            }
            // IPv4 outside the 198.18.0.0/15 benchmarking range.
            if (bytes.length == 4 && (Byte.toUnsignedInt(bytes[0]) != 198
                    || (Byte.toUnsignedInt(bytes[1]) & 254) != 18)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasRoutableAddress(NetworkInterface network) {
        for (InetAddress address : Collections.list(network.getInetAddresses())) {
            if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()
                    && !address.isAnyLocalAddress()) {
                return true;
            }
        }
        return false;
    }

    private static InetAddress literal(String value) throws Exception {
        // Only hex digits, colons and dots pass this check. Input without a colon must also be
        // four dotted octets, so "localhost" or "cafe" fail here instead of being resolved as host
        // names.
        if (value == null || !value.matches("[0-9A-Fa-f:.]+")) {
            throw new IllegalArgumentException("IP literal required");
        }
        if (!value.contains(":")) {
            String[] octets = value.split("\\.", -1);
            if (octets.length != 4) {
                throw new IllegalArgumentException("Invalid IPv4");
            }
            for (String octet : octets) {
                // Reject leading zeros and out-of-range octets such as 192.168.010.1.
                if (!octet.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(octet) > 255) {
                    throw new IllegalArgumentException("Invalid IPv4");
                }
            }
        }
        return InetAddress.getByName(value);
    }

    public static String validateIpRule(String value) {
        String cleaned = value == null ? "" : value.strip();
        if (cleaned.isEmpty()) {
            return "";
        }
        try {
            String[] parts = cleaned.split("/", -1);
            // The address is parsed before the part count is checked, so a bad address or an extra
            // slash both end as "Invalid IP/CIDR".
            byte[] rule = literal(parts[0]).getAddress();
            if (parts.length > 2) {
                throw new IllegalArgumentException();
            }
            int prefix = parts.length == 1 ? rule.length << 3 : Integer.parseInt(parts[1]);
            if (prefix < 0 || prefix > rule.length << 3) {
                throw new IllegalArgumentException();
            }
            return cleaned;
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid IP/CIDR");
        }
    }

    public static boolean permits(String rule, String ip) {
        // An empty rule means no restriction, so every IP is permitted.
        if (rule.isEmpty()) {
            return true;
        }
        try {
            String[] parts = rule.split("/");
            byte[] allowed = literal(parts[0]).getAddress();
            byte[] actual = literal(ip).getAddress();
            // An IPv4 address never matches an IPv6 rule or the reverse.
            if (allowed.length != actual.length) {
                return false;
            }
            int bits = parts.length == 1 ? allowed.length << 3 : Integer.parseInt(parts[1]);
            for (int i = 0; i < bits; i++) {
                // Shift has lower precedence than subtraction, so this is 1 << (7 - i % 8), which
                // selects bit i counting from the high end of each byte.
                int mask = 1 << 7 - (i % 8);
                if ((allowed[i / 8] & mask) != (actual[i / 8] & mask)) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * An empty string in either component means that value could not be determined.
     */
    public record Source(String mac, String ip) {
    }
}
