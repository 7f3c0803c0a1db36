/*
 * Starts a StandaloneServer from a freshly initialised data directory on loopback, together with
 * an H2 TCP server for the registered connection to point at. An HttpClient that trusts the
 * server's root CA calls the administration API, and RemoteServerProfiles and JumpClient follow
 * the enrolled client's mutual-TLS path. The server is started with ports of 0, and its real ports
 * are read back from tlsPort and mutualPort. user.home is redirected to the temporary directory
 * for each test and restored afterwards. call attaches the session cookie and CSRF token that
 * signIn stores, so administration calls must come after signIn.
 */
package com.evdero.web;

import com.evdero.common.dto.DbData;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.server.security.DatabaseWire;
import com.evdero.server.security.RemoteServerConnection;
import com.evdero.server.security.ServerCertificates;
import com.evdero.server.security.ServerInvitation;
import com.evdero.sqlife.bg.JumpClient;
import com.evdero.sqlife.bg.RemoteServerProfiles;
import com.evdero.web.controller.CfgManager;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.PrivateKey;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The standalone server as a client meets it: first run, administration, enrolment, mTLS queries. */
class StandaloneServerTest {
    @TempDir
    Path temp;
    private StandaloneServer server;
    private Server h2;
    private HttpClient http;
    /**
     * Empty until signIn, and call sends the cookie and CSRF header only once the cookie is set.
     */
    private String cookie = "";
    private String csrf = "";
    private String userHome;

    @BeforeEach
    void start() throws Exception {
        Path data = temp.resolve("server");
        // The data directory is initialised for host localhost, which is the name call uses for
        // its requests.
        ServerCertificates.initialize(data, "localhost", 0, 0);
        // The bind address is appended before fromDirectory reads the file.
        Files.writeString(data.resolve("server.properties"), "server.bind=127.0.0.1\n", StandardOpenOption.APPEND);
        server = StandaloneServer.fromDirectory(data).start(0, 0);
        SSLContext tls = SSLContext.getInstance("TLS");
        // No key managers are given, so this client presents no certificate, which is why the
        // mutual port refuses it in the second test.
        tls.init(null, RemoteServerConnection.trust(Files.readString(data.resolve("root-ca.pem"))), null);
        http = RemoteServerConnection.client(tls);
        int port;
        // A free port is found by binding a socket to port 0 and closing it, then handed to H2.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // -ifNotExists lets the remote connection create its database, and -baseDir keeps the
        // database files under the temporary directory.
        h2 = Server.createTcpServer("-tcpPort", Integer.toString(port), "-ifNotExists",
                "-baseDir", temp.resolve("h2").toString()).start();
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", temp.resolve("home").toString());
    }

    @AfterEach
    void stop() {
        // Home is restored first, and each resource is closed only if it was created, since start
        // may fail partway.
        System.setProperty("user.home", userHome);
        if (server != null) server.close();
        if (h2 != null) h2.stop();
        if (http != null) http.shutdownNow();
    }

    private HttpResponse<String> call(String method, String path, String json) throws Exception {
        // The body is left empty when json is null, and the JSON content type is sent with every
        // request.
        var request = HttpRequest.newBuilder(URI.create("https://localhost:" + server.tlsPort() + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        if (!cookie.isEmpty()) request.header("Cookie", cookie).header("X-CSRF-Token", csrf);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private JsonNode json(HttpResponse<String> response, int status) throws Exception {
        assertEquals(status, response.statusCode(), response.body());
        // A 3xx or higher status, or an empty body such as on 204, yields null; otherwise the body
        // is parsed with the server's own JSON mapper.
        return status >= 300 || response.body().isEmpty() ? null : DatabaseWire.JSON.readTree(response.body());
    }

    private void signIn() throws Exception {
        // The setup token is read from the server's data directory, with surrounding whitespace
        // stripped.
        String token = Files.readString(temp.resolve("server/admin.token")).strip();
        // A wrong setup token is refused and leaves the server uninitialised.
        json(call("POST", "/api/auth/setup", "{\"setupToken\":\"wrong\",\"username\":\"admin\",\"password\":\"secret-pass\"}"), 403);
        assertEquals(false, json(call("GET", "/api/auth/status", null), 200).get("initialized").asBoolean());
        // The correct token creates the admin user with 201.
        json(call("POST", "/api/auth/setup", "{\"setupToken\":\"" + token
                + "\",\"username\":\"admin\",\"password\":\"secret-pass\"}"), 201);
        var login = call("POST", "/api/auth/login", "{\"username\":\"admin\",\"password\":\"secret-pass\"}");
        // Login returns the CSRF token in its body and the session in Set-Cookie.
        csrf = json(login, 200).get("csrfToken").asText();
        // Splitting at the first semicolon keeps only name=value and drops the cookie attributes.
        cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    @Test
    void enrolledClientQueriesThroughMutualTls() throws Exception {
        signIn();
        // A role with an invalid rule is a bad request.
        json(call("PUT", "/api/admin/roles/r1", "{\"roleId\":\"r1\",\"name\":\"r\",\"kind\":\"SQL\","
                + "\"effect\":\"ALLOW\",\"rules\":[\"BOGUS\"]}"), 400);
        // The connection targets the H2 TCP port with user sa, and the returned id is used for the
        // grant below.
        String connectionId = json(call("POST", "/api/admin/connections", DatabaseWire.JSON.writeValueAsString(Map.of(
                "dbType", "51", "dbName", "demo", "dbHost", "127.0.0.1", "dbPort", h2.getPort(),
                "dbSid", "demo", "dbUser", "sa", "dbPwd", "sa"))), 201).get("id").asText();
        var invitation = ServerInvitation.decode(json(call("POST", "/api/admin/invitations",
                "{\"name\":\"laptop\"}"), 200).get("invitation").asText());

        var profiles = new RemoteServerProfiles();
        // The invitation's own fingerprint is passed as the expected value.
        profiles.enroll(invitation, invitation.fingerprint());
        var profile = profiles.inspect(invitation.serverId());
        // The same invitation enrols only once.
        assertThrows(RemoteServerConnection.RequestRejectedException.class,
                () -> profiles.enroll(invitation, invitation.fingerprint()));
        // Only the enrolled client's id is granted the connection, answered with 204.
        json(call("PUT", "/api/admin/connections/" + connectionId + "/grants",
                "{\"clients\":[\"" + profile.clientId() + "\"]}"), 204);

        // A local CfgManager in SERVER mode under its own directory is closed when the block ends.
        try (var local = new CfgManager(temp.resolve("desktop"), "local", CfgManager.Mode.SERVER)) {
            var client = new JumpClient(profile.directory(), local);
            var granted = client.getAllDbCfg(true);
            assertEquals(200, granted.getCode(), granted.getMsg());
            // The enrolled client sees only the one granted connection.
            assertEquals(List.of("demo"), granted.getData().stream().map(cfg -> cfg.getDbName()).toList());
            // connect returns a session id that every later call passes.
            String session = client.connect(granted.getData().getFirst()).getData();
            assertEquals(200, client.execute(session, new SqlWrapper("create table t(id int primary key, name varchar(20))")).getCode());
            assertEquals(200, client.execute(session, new SqlWrapper("insert into t values (1, 'one')")).getCode());
            assertEquals(200, client.commit(session).getCode());
            DbData rows = client.execute(session, new SqlWrapper("select id, name from t")).getData();
            // The row comes back as an integer and a string, in the order of the select list.
            assertEquals(List.of(1, "one"), rows.getRows().getFirst().getValues());
            // A query on a missing table comes back as code 500 rather than an exception.
            assertEquals(500, client.execute(session, new SqlWrapper("select * from missing")).getCode());
            assertEquals(200, client.disconnect(session, false, "PUBLIC").getCode());
        }

        // After revocation the client certificate no longer opens anything.
        String fingerprint = json(call("GET", "/api/admin/clients", null), 200).get(0).get("fingerprint").asText();
        json(call("POST", "/api/admin/clients/" + fingerprint + "/revoke", null), 204);
        // refresh reports the revocation through the profile's status.
        assertEquals(RemoteServerProfiles.Status.REVOKED, profiles.refresh(profile).status());
    }

    @Test
    void enrolmentAndClientPortRefuseWhatIsNotAuthorized() throws Exception {
        // Unknown invitation.
        assertEquals(403, http.send(HttpRequest.newBuilder(URI.create("https://localhost:" + server.tlsPort() + "/api/enroll"))
                .POST(HttpRequest.BodyPublishers.ofString("invitation=sqlife-invitation:e30\ncsr=x\n")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());

        // A correctly signed invitation that has expired.
        Path data = temp.resolve("server");
        // The keystore password stored in server.properties opens root-ca.p12.
        String password = ServerCertificates.readProperties(data.resolve("server.properties"))
                .getProperty("server.keystore.password");
        var roots = ServerCertificates.loadStore(data.resolve("root-ca.p12"), password);
        // The invitation is signed with the root key, so only its timestamp one second in the past
        // makes it expired.
        var expired = new ServerInvitation(
                ServerCertificates.readProperties(data.resolve("server.properties")).getProperty("server.id"),
                URI.create("https://localhost:" + server.tlsPort()), URI.create("https://localhost:" + server.mutualPort()),
                Files.readString(data.resolve("root-ca.pem")), ServerCertificates.secret(),
                System.currentTimeMillis() - 1000, "old", "", "")
                .sign((PrivateKey) roots.getKey(ServerCertificates.IDENTITY, password.toCharArray()));
        // The client refuses the expired invitation itself, with a message that names the expiry.
        var failure = assertThrows(SecurityException.class,
                () -> new RemoteServerProfiles().enroll(expired, expired.fingerprint()));
        assertTrue(failure.getMessage().contains("expired"));
        // The server too refuses it when it arrives as an enrolment form with a CSR from a new key
        // pair.
        var form = new Properties();
        form.setProperty("invitation", expired.encode());
        form.setProperty("csr", ServerCertificates.csr(ServerCertificates.keyPair()));
        assertEquals(403, http.send(HttpRequest.newBuilder(URI.create("https://localhost:" + server.tlsPort() + "/api/enroll"))
                .POST(HttpRequest.BodyPublishers.ofByteArray(ServerCertificates.propertiesBytes(form))).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());

        // The client port demands a certificate; without one the TLS handshake fails.
        assertThrows(IOException.class, () -> http.send(HttpRequest.newBuilder(
                URI.create("https://localhost:" + server.mutualPort() + "/api/connect"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()));
    }
}
