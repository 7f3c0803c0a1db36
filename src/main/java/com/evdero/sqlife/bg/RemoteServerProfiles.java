/*
 * Keeps remote-server profiles as files on disk and works out their status. enroll turns a signed
 * invitation into a client certificate and writes the profile files; list and inspect read them
 * back without network access, giving UNCHECKED, EXPIRED or INVALID; refresh then contacts the
 * server and yields READY with the granted connections or a failure status. The properties file is
 * shared by enrolment data and the locally hidden connection ids, and every method that rewrites
 * profile files is synchronized on the instance. status and failureMessage both classify errors
 * through unwrap.
 */
package com.evdero.sqlife.bg;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.server.security.ClientSource;
import com.evdero.server.security.DatabaseWire;
import com.evdero.server.security.InvitationAccess;
import com.evdero.server.security.RemoteServerConnection;
import com.evdero.server.security.ServerCertificates;
import com.evdero.server.security.ServerInvitation;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

/**
 * The desktop's enrolled SQLayer servers. Each profile is a private directory
 * ~/.sqlife/servers/&lt;server id&gt; holding connection.properties, client.p12 (the client key
 * and the certificate the server issued at enrolment) and root-ca.pem (the pinned server root).
 */
public class RemoteServerProfiles {
    /**
     * inspect can give UNCHECKED, EXPIRED or INVALID; READY, REVOKED and UNREACHABLE come only
     * from refresh.
     */
    public enum Status {
        /** Not contacted yet. */
        UNCHECKED,
        /** The server accepted the client certificate and listed its granted connections. */
        READY,
        /** The server refused the client: revoked, disabled or not granted. */
        REVOKED,
        /** The authorization period of the invitation has ended. */
        EXPIRED,
        /** The server could not be reached or the TLS handshake failed. */
        UNREACHABLE,
        /** The profile files are missing or unreadable. */
        INVALID
    }

    /**
     * title is the client name, or the service host when that name is blank; address is
     * "host:port"; connections stays empty until refresh; a null expiresAt means no time limit.
     */
    public record Profile(String id, Path directory, String title, String address, Status status,
            List<DbCfg> connections, String clientId, Instant expiresAt) {
        public boolean available() {
            return status == Status.READY;
        }

        /**
         * The list is copied, so later changes to the caller's list do not show in the profile.
         */
        Profile with(Status newStatus, List<DbCfg> newConnections) {
            return new Profile(id, directory, title, address, newStatus, List.copyOf(newConnections), clientId, expiresAt);
        }
    }

    private static final String PROPERTIES = "connection.properties";
    private static final String HIDDEN = "hiddenConnections";

    private static Path root() {
        return Path.of(System.getProperty("user.home"), ".sqlife", "servers");
    }

    /** Every enrolled profile, without contacting the servers. */
    public List<Profile> list() throws IOException {
        Path root = root();
        if (!Files.isDirectory(root)) return List.of();
        try (var directories = Files.list(root)) {
            // Directories without connection.properties are skipped. Every other directory is
            // listed, including unreadable ones as INVALID, sorted by title ignoring case.
            return directories.filter(path -> Files.isRegularFile(path.resolve(PROPERTIES)))
                    .map(this::inspect)
                    .sorted(Comparator.comparing(Profile::title, String.CASE_INSENSITIVE_ORDER))
                    .toList();
        }
    }

    public Profile inspect(String id) {
        // An id rejected by ServerCertificates.validId throws here instead of producing an INVALID
        // profile.
        if (!ServerCertificates.validId(id)) throw new IllegalArgumentException("Invalid server profile");
        return inspect(root().resolve(id));
    }

    /** Reads one profile directory; unreadable profiles come back with status INVALID. */
    public Profile inspect(Path directory) {
        Path dir = directory.toAbsolutePath();
        // The directory name stands in for the id and title when serverId is absent or the file
        // cannot be read.
        String fallback = dir.getFileName().toString();
        try {
            Properties properties = ServerCertificates.readProperties(dir.resolve(PROPERTIES));
            // A missing serviceUrl makes URI.create throw, which lands in the catch and yields
            // INVALID.
            URI service = URI.create(properties.getProperty("serviceUrl"));
            String clientName = properties.getProperty("clientName", "");
            // A missing authorizedUntil defaults to Long.MAX_VALUE, meaning no expiry, and becomes
            // a null expiresAt; a non-numeric value throws and also yields INVALID.
            long until = Long.parseLong(properties.getProperty("authorizedUntil", Long.toString(Long.MAX_VALUE)));
            Instant expiresAt = until == Long.MAX_VALUE ? null : Instant.ofEpochMilli(until);
            // The status is EXPIRED once the stored epoch milliseconds are at or before now; for
            // example, authorizedUntil=0 is always EXPIRED.
            return new Profile(properties.getProperty("serverId", fallback), dir,
                    clientName.isBlank() ? service.getHost() : clientName,
                    service.getHost() + ":" + service.getPort(),
                    until <= System.currentTimeMillis() ? Status.EXPIRED : Status.UNCHECKED,
                    List.of(), properties.getProperty("clientId", ""), expiresAt);
        } catch (Exception e) {
            return new Profile(fallback, dir, fallback, "", Status.INVALID, List.of(), "", null);
        }
    }

    /**
     * Contacts the server and lists the connections granted to this client, minus those hidden
     * locally. Failures are reported through the returned status, never thrown.
     */
    public Profile refresh(Profile profile) {
        // INVALID profiles are returned without any network call; EXPIRED ones are still contacted
        // so the server can answer.
        if (profile.status() == Status.INVALID) return profile;
        try (var connection = RemoteServerConnection.open(profile.directory())) {
            connection.connect();
            var response = DatabaseWire.JSON.readTree(connection.databaseRequest("list", "{}"));
            // The response body carries its own code, and a missing code counts as 500, so
            // anything but 200 is treated as refused access.
            if (response.path("code").asInt(500) != 200) {
                return profile.with(Status.REVOKED, List.of());
            }
            List<DbCfg> granted = DatabaseWire.JSON.convertValue(response.path("data"),
                    new TypeReference<List<DbCfg>>() {});
            Set<String> hidden = hidden(profile.directory());
            // The properties are read again because Profile keeps only the "host:port" string, not
            // the service URI.
            URI service = URI.create(ServerCertificates.readProperties(profile.directory().resolve(PROPERTIES))
                    .getProperty("serviceUrl"));
            var connections = new ArrayList<DbCfg>();
            for (DbCfg cfg : granted) {
                // Hidden ids are compared with the server's connection id; null entries in the
                // granted list are dropped.
                if (cfg == null || hidden.contains(cfg.getId())) continue;
                // The jump server records which profile and which remote connection this entry
                // goes through, and hideConnection reads that connection id back. The profile
                // title is stored as the catalog.
                DbCfg.JumpServer jump = new DbCfg.JumpServer();
                jump.setProfileId(profile.id());
                jump.setConnectionId(cfg.getId());
                jump.setHost(service.getHost());
                jump.setPort(service.getPort());
                cfg.setJumpServer(jump);
                cfg.setDbCatalog(profile.title());
                connections.add(cfg);
            }
            return profile.with(Status.READY, connections);
        } catch (Exception e) {
            // Any failure leaves an empty connection list, with the status chosen by status().
            return profile.with(status(profile, e), List.of());
        }
    }

    private static Status status(Profile profile, Exception e) {
        Throwable cause = unwrap(e);
        if (cause instanceof RemoteServerConnection.RequestRejectedException rejected
                && (rejected.statusCode() == 401 || rejected.statusCode() == 403)) {
            // A 401 or 403 after the stored expiry counts as EXPIRED, otherwise as REVOKED; for
            // example, 403 with expiresAt an hour ago gives EXPIRED.
            return profile.expiresAt() != null && !profile.expiresAt().isAfter(Instant.now())
                    ? Status.EXPIRED : Status.REVOKED;
        }
        // Missing profile files and IllegalStateException mean a broken profile; every other error
        // is reported as UNREACHABLE.
        if (cause instanceof NoSuchFileException || cause instanceof IllegalStateException) return Status.INVALID;
        return Status.UNREACHABLE;
    }

    /**
     * Enrols this desktop with the invitation's server. The caller has shown the root fingerprint
     * to the user; it must match the invitation, which must carry a valid signature by that root.
     */
    public synchronized void enroll(ServerInvitation invitation, String fingerprint) throws Exception {
        // Every invitation check runs before any network traffic: the fingerprint, the root's
        // validity period, the signature and then the access policy decode. A null fingerprint is
        // rejected too.
        if (fingerprint == null || !fingerprint.equals(invitation.fingerprint())) {
            throw new SecurityException("Server fingerprint changed");
        }
        X509Certificate root = ServerCertificates.certificate(invitation.rootPem());
        root.checkValidity();
        invitation.verify(root.getPublicKey());
        InvitationAccess access = InvitationAccess.decode(invitation.accessPolicy());

        // A fresh key pair is made for each enrolment; the form sent carries only the encoded
        // invitation and a CSR.
        KeyPair keys = ServerCertificates.keyPair();
        Properties form = new Properties();
        form.setProperty("invitation", invitation.encode());
        form.setProperty("csr", ServerCertificates.csr(keys));
        SSLContext tls = SSLContext.getInstance("TLS");
        // Server trust for this request is built from the invitation's root PEM.
        tls.init(null, RemoteServerConnection.trust(invitation.rootPem()), null);
        Properties answer = new Properties();
        try (var client = RemoteServerConnection.client(tls)) {
            // The form travels as properties text, and /api/enroll is resolved against the
            // enrolment URL as an absolute path.
            var request = HttpRequest.newBuilder(invitation.enrollmentUrl().resolve("/api/enroll"))
                    .header("Content-Type", "text/plain; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(new String(ServerCertificates.propertiesBytes(form),
                            StandardCharsets.UTF_8)));
            String macs = ClientSource.localMacs();
            // The MAC header is sent only when local MAC addresses were found.
            if (!macs.isEmpty()) request.header(ClientSource.MAC_HEADER, macs);
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Any non-2xx answer becomes RequestRejectedException, which failureMessage maps to a
            // user text.
            if (response.statusCode() / 100 != 2) {
                throw new RemoteServerConnection.RequestRejectedException(response.statusCode());
            }
            answer.load(new StringReader(response.body()));
        }
        X509Certificate certificate = ServerCertificates.certificate(answer.getProperty("certificate"));
        // The issued certificate must be signed by the root, carry this client's public key, name
        // the invited server and come with a valid client id; otherwise nothing is written to
        // disk.
        certificate.verify(root.getPublicKey());
        if (!certificate.getPublicKey().equals(keys.getPublic())
                || !invitation.serverId().equals(answer.getProperty("serverId"))
                || !ServerCertificates.validId(answer.getProperty("clientId"))) {
            throw new SecurityException("Unexpected enrolment answer");
        }

        // The directory is named by server id, so enrolling with the same server again overwrites
        // its files.
        Path directory = root().resolve(invitation.serverId());
        ServerCertificates.privateDirectory(directory);
        String password = ServerCertificates.secret();
        KeyStore identity = KeyStore.getInstance("PKCS12");
        identity.load(null, null);
        // The chain stores the issued certificate first, then the root.
        identity.setKeyEntry(ServerCertificates.IDENTITY, keys.getPrivate(), password.toCharArray(),
                new Certificate[] {certificate, root});
        ServerCertificates.writePrivate(directory.resolve("client.p12"),
                ServerCertificates.storeBytes(identity, password));
        ServerCertificates.writePrivate(directory.resolve("root-ca.pem"),
                invitation.rootPem().getBytes(StandardCharsets.US_ASCII));
        // connection.properties is written last, and list() looks only for that file, so a profile
        // shows up only after its key files exist.
        Properties profile = new Properties();
        profile.setProperty("serverId", invitation.serverId());
        profile.setProperty("clientId", answer.getProperty("clientId"));
        profile.setProperty("clientName", answer.getProperty("clientName", invitation.clientName()));
        profile.setProperty("enrollmentUrl", invitation.enrollmentUrl().toString());
        profile.setProperty("serviceUrl", invitation.serviceUrl().toString());
        profile.setProperty("rootFingerprint", fingerprint);
        // Stored as epoch milliseconds, the form inspect parses.
        profile.setProperty("authorizedUntil", Long.toString(access.authorizedUntil()));
        // The keystore password is kept in the same private directory as client.p12.
        profile.setProperty("keystore.password", password);
        ServerCertificates.writePrivate(directory.resolve(PROPERTIES), ServerCertificates.propertiesBytes(profile));
    }

    /** Deletes the profile directory with its key material. */
    public synchronized void remove(Profile profile) throws IOException {
        Path directory = profile.directory();
        // Only directories under the profile root are deleted; a missing directory is a no-op.
        if (!directory.startsWith(root().toAbsolutePath()) || !Files.exists(directory)) return;
        try (var paths = Files.walk(directory)) {
            // Reverse path order deletes files before the directories that contain them.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    /** Stops listing one granted connection on this desktop. */
    public synchronized void hideConnection(Profile profile, DbCfg cfg) throws IOException {
        // The remote connection id set by refresh is preferred, because that is the id refresh
        // compares with the hidden set.
        String id = cfg.getJumpServer() != null && cfg.getJumpServer().getConnectionId() != null
                ? cfg.getJumpServer().getConnectionId() : cfg.getId();
        Set<String> hidden = hidden(profile.directory());
        hidden.add(id);
        saveHidden(profile.directory(), hidden);
    }

    /** Lists every granted connection again. */
    public synchronized void restoreConnections(Profile profile) throws IOException {
        saveHidden(profile.directory(), Set.of());
    }

    private static Set<String> hidden(Path directory) throws IOException {
        String value = ServerCertificates.readProperties(directory.resolve(PROPERTIES)).getProperty(HIDDEN, "");
        // The value is comma-separated; blanks are dropped and the LinkedHashSet keeps first-seen
        // order without duplicates, so "a,,b,a" gives [a, b].
        return Arrays.stream(value.split(",")).filter(id -> !id.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static void saveHidden(Path directory, Set<String> hidden) throws IOException {
        Properties properties = ServerCertificates.readProperties(directory.resolve(PROPERTIES));
        // This is a read-modify-write that keeps every other property; an empty set removes the
        // key instead of storing an empty value.
        if (hidden.isEmpty()) properties.remove(HIDDEN);
        else properties.setProperty(HIDDEN, String.join(",", hidden));
        ServerCertificates.writePrivate(directory.resolve(PROPERTIES), ServerCertificates.propertiesBytes(properties));
    }

    /**
     * Each text is looked up in the resource bundle, with the English string as the fallback.
     */
    public static String description(Status status) {
        return switch (status) {
            case UNCHECKED -> ResourceBundleHolder.tr("Remote.status.unchecked", "Not checked yet");
            case READY -> ResourceBundleHolder.tr("Remote.status.ready", "Connected");
            case REVOKED -> ResourceBundleHolder.tr("Remote.status.revoked", "Access revoked or not granted");
            case EXPIRED -> ResourceBundleHolder.tr("Remote.status.expired", "Authorization expired");
            case UNREACHABLE -> ResourceBundleHolder.tr("Remote.status.unreachable", "Server unreachable");
            case INVALID -> ResourceBundleHolder.tr("Remote.status.invalid", "Profile is incomplete");
        };
    }

    /** A short user-facing explanation of a remote failure. */
    public static String failureMessage(Throwable failure) {
        Throwable cause = unwrap(failure);
        if (cause instanceof RemoteServerConnection.RequestRejectedException rejected) {
            // 401 and 403 share the revoked text, 400 has its own, and any other code is appended,
            // e.g. "Server error (HTTP 502)".
            return switch (rejected.statusCode()) {
                case 401, 403 -> description(Status.REVOKED);
                case 400 -> ResourceBundleHolder.tr("Remote.badRequest", "The server refused the request");
                default -> ResourceBundleHolder.tr("Remote.serverError", "Server error") + " (HTTP "
                        + rejected.statusCode() + ")";
            };
        }
        if (cause instanceof SSLException) {
            return ResourceBundleHolder.tr("Remote.untrusted", "Secure connection failed: the server identity does not match");
        }
        if (cause instanceof ConnectException || cause instanceof HttpConnectTimeoutException) {
            return description(Status.UNREACHABLE);
        }
        if (cause instanceof NoSuchFileException) {
            return description(Status.INVALID);
        }
        // Other failures show their own message, or the exception's simple class name when that
        // message is blank.
        String message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }

    private static Throwable unwrap(Throwable failure) {
        Throwable cause = failure;
        // Layers of CompletionException and ExecutionException are peeled off as long as they have
        // a cause.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // The HTTP client wraps handshake failures in a plain IOException.
        if (cause instanceof IOException && !(cause instanceof SSLException) && cause.getCause() instanceof SSLException ssl) {
            return ssl;
        }
        return cause;
    }
}
