package com.evdero.server.security;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * One mutual-TLS conversation with an enrolled SQLayer server, built from a client profile
 * directory: connection.properties, client.p12 (the client key and its certificate) and
 * root-ca.pem. Only the pinned root is trusted, and the server name must match its certificate.
 */
public final class RemoteServerConnection implements AutoCloseable {
    /** The server answered with a status other than 2xx. */
    public static final class RequestRejectedException extends IOException {
        private final int statusCode;

        public RequestRejectedException(int statusCode) {
            super("Server rejected the request (HTTP " + statusCode + ")");
            this.statusCode = statusCode;
        }

        public int statusCode() {
            return statusCode;
        }
    }

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private final Properties profile;
    private final URI serviceUrl;
    private final HttpClient client;
    private final String macs;
    private final String ip;

    private RemoteServerConnection(Properties profile, HttpClient client) {
        this.profile = profile;
        this.serviceUrl = URI.create(profile.getProperty("serviceUrl"));
        this.client = client;
        var source = ClientSource.outbound(serviceUrl.getHost(), serviceUrl.getPort());
        this.macs = ClientSource.localMacs();
        this.ip = source.ip();
    }

    public static RemoteServerConnection open(Path profileDirectory) throws Exception {
        Properties properties = ServerCertificates.readProperties(profileDirectory.resolve("connection.properties"));
        String password = properties.getProperty("keystore.password");
        if (properties.getProperty("serviceUrl") == null || password == null) {
            throw new IllegalStateException("Incomplete server profile");
        }
        KeyStore identity = ServerCertificates.loadStore(profileDirectory.resolve("client.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(identity, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust(Files.readString(profileDirectory.resolve("root-ca.pem"))), null);
        return new RemoteServerConnection(properties, client(context));
    }

    /** Trust managers that accept only chains ending at the given root. */
    public static javax.net.ssl.TrustManager[] trust(String rootPem) throws Exception {
        KeyStore roots = KeyStore.getInstance("PKCS12");
        roots.load(null, null);
        roots.setCertificateEntry(ServerCertificates.ROOT, ServerCertificates.certificate(rootPem));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(roots);
        return factory.getTrustManagers();
    }

    public static HttpClient client(SSLContext context) {
        return HttpClient.newBuilder().sslContext(context).connectTimeout(CONNECT_TIMEOUT)
                .version(HttpClient.Version.HTTP_1_1).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    /** Authenticates with the client certificate; returns the client id the server knows us by. */
    public String connect() throws Exception {
        String body = send(post("/api/connect", HttpRequest.BodyPublishers.noBody()).build());
        Properties response = new Properties();
        response.load(new java.io.StringReader(body));
        if (!profile.getProperty("serverId", "").equals(response.getProperty("serverId"))) {
            throw new SecurityException("Server identity changed");
        }
        return response.getProperty("clientId");
    }

    /** POST /api/database/{operation} with a JSON body; returns the JSON answer. */
    public String databaseRequest(String operation, String json) throws Exception {
        if (!operation.matches("[a-z]+")) throw new IllegalArgumentException("Invalid operation");
        return send(post("/api/database/" + operation, HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json").build());
    }

    /** POST /api/database/stream; the caller reads and closes the returned body. */
    public InputStream databaseStream(String json) throws Exception {
        HttpResponse<InputStream> response = client.send(post("/api/database/stream",
                HttpRequest.BodyPublishers.ofString(json)).header("Content-Type", "application/json").build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() / 100 != 2) {
            response.body().close();
            throw new RequestRejectedException(response.statusCode());
        }
        return response.body();
    }

    /** Uploads a local file into the session's temporary area; returns the JSON answer. */
    public String databaseUpload(String sessionId, Path file) throws Exception {
        return send(post("/api/database/upload", HttpRequest.BodyPublishers.ofFile(file))
                .header("X-SQLife-Session", sessionId)
                .header("Content-Type", "application/octet-stream").build());
    }

    private HttpRequest.Builder post(String path, HttpRequest.BodyPublisher body) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(serviceUrl.resolve(path)).POST(body);
        if (!macs.isEmpty()) builder.header(ClientSource.MAC_HEADER, macs);
        if (!ip.isEmpty()) builder.header(ClientSource.IP_HEADER, ip);
        return builder;
    }

    private String send(HttpRequest request) throws Exception {
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() / 100 != 2) {
            throw new RequestRejectedException(response.statusCode());
        }
        return response.body();
    }

    @Override
    public void close() {
        client.shutdownNow();
    }
}
