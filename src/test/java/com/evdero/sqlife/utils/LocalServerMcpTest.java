/*
 * Drives the built-in HTTP server the way an outside MCP agent would, by POSTing JSON-RPC requests
 * and checking the replies. Setup swaps DesktopApp's prefs, client and plugin manager for fresh
 * ones, saves and seeds an in-memory H2 connection, and starts LocalServer on a free port;
 * teardown stops it and puts the saved statics and user.home back. Both cases read
 * prefs.mcp.enabled on every request, so each sets it first instead of relying on the other's
 * value.
 */
package com.evdero.sqlife.utils;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.bg.AbstractClient;
import com.evdero.sqlife.bg.LocalClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An outside agent's MCP calls against /mcp: list the tools, connect a saved H2 database, run a query. */
class LocalServerMcpTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Values held so tearDown can put the process-wide statics back for later test classes.
     */
    private static String savedHome;
    private static Properties savedPrefs;
    private static AbstractClient savedClient;
    private static PluginManager savedPluginManager;
    private static LocalClient client;
    private static URI endpoint;

    @BeforeAll
    static void setUp() throws Exception {
        Path home = Files.createTempDirectory("sqlife-mcp");
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        savedPrefs = DesktopApp.prefs;
        savedClient = DesktopApp.client;
        savedPluginManager = DesktopApp.pluginManager;
        DesktopApp.prefs = new Properties();
        // A fresh LocalClient becomes DesktopApp.client, so the server's tools work against the
        // connection saved below.
        client = new LocalClient();
        DesktopApp.client = client;
        DesktopApp.pluginManager = new PluginManager();

        DbCfg cfg = new DbCfg();
        cfg.setDbName("mcp-h2");
        cfg.setDbType("50");
        cfg.setDbHost("mem:mcp");
        cfg.setDbUser("sa");
        cfg.setDbPwd("sa");
        cfg.setDbSavePwd("1");
        cfg.setDbOpt(Map.of());
        cfg.setDbKeepAlive(0);
        // Saved so the list_connection_parameters tool has exactly this configuration to return.
        assertEquals(200, client.saveDbCfg(cfg).getCode());
        String session = client.connect(cfg).getData();
        for (String sql : new String[]{"CREATE TABLE MCP_EMP(ID INT PRIMARY KEY, NAME VARCHAR(20))",
                "INSERT INTO MCP_EMP VALUES (7, 'CLARK')"}) {
            SqlWrapper wrapper = new SqlWrapper(sql);
            // Autocommit makes the table and row visible without a separate commit call.
            wrapper.setAutoCommit(true);
            assertEquals(200, client.execute(session, wrapper).getCode());
        }
        client.disconnect(session, false, null);

        int port;
        // Binds an ephemeral port just to learn a free number, then closes it so LocalServer can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        LocalServer.start(port);
        // The endpoint uses loopback, which the second case contrasts with a LAN address.
        endpoint = URI.create("http://127.0.0.1:" + port + "/mcp");
    }

    @AfterAll
    static void tearDown() throws Exception {
        // The server is stopped before the client it uses is closed and the statics are restored.
        LocalServer.stop();
        client.cfgManager.close();
        DesktopApp.client = savedClient;
        DesktopApp.prefs = savedPrefs;
        DesktopApp.pluginManager = savedPluginManager;
        System.setProperty("user.home", savedHome);
    }

    private static HttpResponse<String> post(String method, Object params) throws Exception {
        // Wraps method and params in a JSON-RPC 2.0 envelope with a fixed id of 1; Map.of rejects
        // nulls, so params must not be null.
        String body = JSON.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        return HTTP.send(HttpRequest.newBuilder(endpoint).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode call(String tool, Map<String, Object> arguments) throws Exception {
        // A missing isError reads as false, so only an explicit error fails the assertion.
        JsonNode result = JSON.readTree(post("tools/call", Map.of("name", tool, "arguments", arguments)).body()).path("result");
        assertFalse(result.path("isError").asBoolean(), result.toString());
        // The tool's answer is JSON carried as text in the first content item, so it is parsed a
        // second time.
        return JSON.readTree(result.path("content").get(0).path("text").asText());
    }

    @Test
    void agentListsToolsConnectsAndQueriesAndIsRefusedWhenDisabled() throws Exception {
        DesktopApp.prefs.setProperty("prefs.mcp.enabled", "true");
        JsonNode init = JSON.readTree(post("initialize", Map.of("protocolVersion", "2025-03-26",
                "capabilities", Map.of(), "clientInfo", Map.of("name", "test", "version", "1"))).body());
        assertEquals("sqlife-desktop", init.path("result").path("serverInfo").path("name").asText());

        String tools = JSON.readTree(post("tools/list", Map.of()).body()).path("result").path("tools").toString();
        assertTrue(tools.contains("\"connect_saved_database\"") && tools.contains("\"execute\""), tools);

        // Only one configuration was saved, so the first entry's id is the H2 one.
        String configId = call("list_connection_parameters", Map.of()).get(0).path("id").asText();
        String sessionId = call("connect_saved_database", Map.of("configId", configId)).path("data").asText();
        // The execute tool takes positional arguments: arg0 is the session id and arg1 the SQL
        // object.
        JsonNode rows = call("execute", Map.of("arg0", sessionId, "arg1", Map.of("sql", "SELECT NAME FROM MCP_EMP")));
        assertEquals("CLARK", rows.path("data").path("rows").get(0).path("values").get(0).asText(), rows.toString());

        // The flag is read per request, so switching it off takes effect on the next call with the
        // server still running.
        DesktopApp.prefs.setProperty("prefs.mcp.enabled", "false");
        HttpResponse<String> refused = post("tools/list", Map.of());
        assertEquals(503, refused.statusCode());
        assertEquals("MCP is disabled", refused.body());
    }

    @Test
    void anotherHostReachesShareLinksButNotMcp() throws Exception {
        DesktopApp.prefs.setProperty("prefs.mcp.enabled", "true");
        // This machine's own LAN address: the call then comes from it, not from loopback.
        InetAddress lan = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress())
                .findFirst().orElse(null);
        Assumptions.assumeTrue(lan != null, "no LAN address");
        URI base = URI.create("http://" + lan.getHostAddress() + ":" + endpoint.getPort());
        HttpResponse<String> mcp = HTTP.send(HttpRequest.newBuilder(base.resolve("/mcp"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        // The same MCP request from a non-loopback source address is refused with 403.
        assertEquals(403, mcp.statusCode());
        HttpResponse<String> share = HTTP.send(HttpRequest.newBuilder(base.resolve("/share/20250101/none.csv")).build(),
                HttpResponse.BodyHandlers.ofString());
        // A share path only has to avoid the 403; a missing file may still give another status.
        assertNotEquals(403, share.statusCode(), share.body());
    }
}
