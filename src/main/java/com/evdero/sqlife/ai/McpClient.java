/*
 * Speaks JSON-RPC to one MCP server in one of two ways: HTTP POSTs to a fixed endpoint, or
 * newline-delimited JSON on a child process's stdin and stdout. The constructor picks the
 * transport by whether a command list is present. connect starts the process if needed, runs the
 * initialize handshake, lists the server's tools and caches them under namespaced names, with a
 * map back to the remote names. callResult, and the handlers installed by registerTools, turn a
 * namespaced name back into the remote one, send tools/call and fold the reply into a ToolResult.
 * connect, tools, close, call and callResult are synchronized over the shared session id, process
 * streams and tool cache, and close resets all of them.
 */
package com.evdero.sqlife.ai;

import com.evdero.ai.api.ToolDefinition;
import com.evdero.ai.api.ToolRegistry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Minimal MCP client (Streamable HTTP or local stdio process) scoped to one server namespace. */
public final class McpClient implements AutoCloseable {

    private static final String JSON_RPC = "2.0";
    /**
     * Shared by every instance, both to serialize outgoing envelopes and to parse replies from
     * either transport.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient httpClient;
    private final URI endpoint;
    private final String namespace;
    private final Map<String, String> requestHeaders;
    private final List<String> command;
    /**
     * incrementAndGet makes the first id 1, and requestProcess relies on these ids to pick its
     * reply out of the process output.
     */
    private final AtomicLong requestIds = new AtomicLong();
    /**
     * Set from the Mcp-Session-Id header of any successful HTTP reply and sent back on later
     * requests and on the DELETE in close; null until the server sends one.
     */
    private String sessionId;
    private List<ToolDefinition> tools = List.of();
    /**
     * Namespaced name to the exact name the server advertised, so unnamespace can recover names
     * whose characters normalization replaced.
     */
    private Map<String, String> remoteNames = Map.of();
    /**
     * These three are set only by startProcess, so they stay null on the HTTP transport.
     */
    private Process process;
    private BufferedReader processOutput;
    private BufferedWriter processInput;

    public McpClient(URI endpoint, String namespace) {
        this(HttpClient.newHttpClient(), endpoint, namespace, Map.of(),
                List.of());
    }

    McpClient(HttpClient httpClient, URI endpoint, String namespace) {
        this(httpClient, endpoint, namespace, Map.of(), List.of());
    }

    public McpClient(URI endpoint, String namespace,
            Map<String, String> requestHeaders) {
        this(HttpClient.newHttpClient(), endpoint, namespace,
                requestHeaders, List.of());
    }

    McpClient(HttpClient httpClient, URI endpoint, String namespace,
            Map<String, String> requestHeaders) {
        this(httpClient, endpoint, namespace, requestHeaders, List.of());
    }

    /**
     * The endpoint is null here, so the command list alone decides the transport.
     */
    public McpClient(String command, List<String> args, String namespace) {
        this(HttpClient.newHttpClient(), null, namespace, Map.of(),
                localCommand(command, args));
    }

    /**
     * At least one transport must be given; request and requestNotification use the process
     * whenever the command list is non-empty.
     */
    private McpClient(HttpClient httpClient, URI endpoint, String namespace,
            Map<String, String> requestHeaders, List<String> command) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        if (endpoint == null && command.isEmpty()) {
            throw new IllegalArgumentException("MCP transport is required");
        }
        this.endpoint = endpoint;
        // Null or blank throws, and other characters are replaced, so "my ns" becomes "my_ns".
        this.namespace = normalizeNamespace(namespace);
        // Map.copyOf detaches the headers from the caller's map and rejects null keys or values.
        this.requestHeaders = requestHeaders == null ? Map.of()
                : Map.copyOf(requestHeaders);
        this.command = List.copyOf(command);
    }

    /**
     * Must succeed before any tools/call. On the process transport, startProcess first calls
     * close, so connecting again replaces the old process.
     */
    public synchronized List<ToolDefinition> connect()
            throws IOException, InterruptedException {
        if (!command.isEmpty()) {
            startProcess();
        }
        // Only the error check in request is applied to this reply; any session id it carries is
        // kept by request.
        request("initialize", Map.of(
                "protocolVersion", "2025-03-26",
                "capabilities", Map.of(),
                "clientInfo", Map.of("name", "sqlife-agent", "version", "1.0.0")));
        // A notification has no id and no result; on HTTP only its status code is checked.
        requestNotification("notifications/initialized", Map.of());
        JsonNode result = request("tools/list", Map.of());
        List<ToolDefinition> discovered = new ArrayList<>();
        Map<String, String> names = new LinkedHashMap<>();
        // path on a missing field yields a node that iterates as empty, so a reply without a tools
        // array leaves the cache empty.
        for (JsonNode tool : result.path("tools")) {
            String name = tool.path("name").asText("");
            // Blank names are skipped, because namespacedName would throw on them. Two names that
            // normalize alike, such as "a b" and "a_b", both stay in the list, but only the later
            // one stays in the map.
            if (!name.isBlank()) {
                names.put(namespacedName(namespace, name), name);
                discovered.add(toToolDefinition(name,
                        tool.path("description").asText(""),
                        tool.path("inputSchema")));
            }
        }
        // The cache is replaced only after the whole list parses, so on HTTP a failure midway
        // leaves the previous tools in place.
        this.tools = List.copyOf(discovered);
        this.remoteNames = Map.copyOf(names);
        return tools;
    }

    public synchronized List<ToolDefinition> tools() {
        return tools;
    }

    @Override
    public synchronized void close() {
        if (process != null) {
            try {
                if (processInput != null) {
                    processInput.close();
                }
                if (!process.waitFor(1, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (IOException e) {
                process.destroyForcibly();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                process.destroyForcibly();
            }
            process = null;
            processInput = null;
            processOutput = null;
        }

        String currentSessionId = sessionId;
        // Only the HTTP transport has a session to delete.
        if (currentSessionId != null && endpoint != null) {
            try {
                HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint)
                        .header("Accept", "application/json, text/event-stream")
                        .header("Mcp-Session-Id", currentSessionId)
                        .method("DELETE", HttpRequest.BodyPublishers.noBody());
                requestHeaders.forEach(builder::header);
                httpClient.send(builder.build(), HttpResponse.BodyHandlers.discarding());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException | RuntimeException ignored) {
                // Best-effort session cleanup; failures are ignored.
            }
        }
        sessionId = null;
        tools = List.of();
        remoteNames = Map.of();
    }

    /**
     * Returns only the text, so a server-side error result is not distinguished from success here.
     */
    public synchronized String call(String namespacedTool,
            Map<String, Object> arguments) throws IOException, InterruptedException {
        return callResult(namespacedTool, arguments).text();
    }

    public synchronized ToolResult callResult(String namespacedTool,
            Map<String, Object> arguments) throws IOException, InterruptedException {
        // Map.of rejects null values, hence the empty-map default; unnamespace throws for names
        // outside this namespace before anything is sent.
        Map<String, Object> params = Map.of(
                "name", unnamespace(namespacedTool),
                "arguments", arguments == null ? Map.of() : arguments);
        JsonNode result;
        try {
            result = request("tools/call", params);
        } catch (IOException e) {
            // The prefix matches the message built by httpError. A 404 is taken as a lost session:
            // the client reconnects and retries once, and a second failure propagates. Any other
            // IOException is rethrown as is.
            if (e.getMessage() == null
                    || !e.getMessage().startsWith("MCP HTTP status: 404")) {
                throw e;
            }
            // close clears sessionId, so the new initialize goes out without the stale header.
            close();
            connect();
            result = request("tools/call", params);
        }
        return normalizeResult(result);
    }

    /**
     * Each content item contributes its text field, or its whole JSON if it has no text field, and
     * items are joined by newlines. If that gives nothing, the structuredContent JSON is used,
     * then the whole result. For example, {"content":[],"isError":true} yields an error result
     * whose text is that same JSON.
     */
    static ToolResult normalizeResult(JsonNode result) {
        // A reply with no result counts as a successful, empty result.
        if (result == null || result.isMissingNode() || result.isNull()) {
            return new ToolResult(false, "", null);
        }
        JsonNode content = result.path("content");
        StringBuilder text = new StringBuilder();
        if (content.isArray()) {
            for (JsonNode item : content) {
                if (!text.isEmpty()) {
                    text.append('\n');
                }
                text.append(item.path("text").asText(item.toString()));
            }
        }
        if (text.isEmpty() && !result.path("structuredContent").isMissingNode()) {
            text.append(result.path("structuredContent").toString());
        }
        // An empty object such as {} leaves the text empty.
        if (text.isEmpty() && !result.isEmpty()) {
            text.append(result.toString());
        }
        // isError defaults to false, and has() is true even for an explicit JSON null
        // structuredContent, which is then passed as a null node.
        return new ToolResult(result.path("isError").asBoolean(false), text.toString(),
                result.has("structuredContent") ? result.get("structuredContent") : null);
    }

    /**
     * Reads the tools cached at this moment, so it registers nothing before connect. Each handler
     * reports both thrown exceptions and error results as text starting with "MCP error: " instead
     * of throwing.
     */
    public void registerTools(ToolRegistry targetRegistry) {
        Objects.requireNonNull(targetRegistry, "registry");
        for (ToolDefinition tool : tools) {
            // Collecting into a LinkedHashMap keeps the parameter order of the schema.
            Map<String, Object> properties = tool.parameters().entrySet().stream()
                    .collect(LinkedHashMap::new,
                            (map, entry) -> map.put(entry.getKey(),
                                    parameterMap(entry.getValue())),
                            Map::putAll);
            targetRegistry.register(tool.name(), tool.description(), properties, arguments -> {
                try {
                    ToolResult result = callResult(tool.name(), arguments);
                    return result.error() ? "MCP error: " + result.text() : result.text();
                } catch (Exception e) {
                    return "MCP error: " + e.getMessage();
                }
            });
        }
    }

    /**
     * The name is normalized too, so "my tool" under namespace "fs" becomes "fs__my_tool".
     * unnamespace maps it back to the name the server advertised in the last connect.
     */
    static String namespacedName(String namespace, String toolName) {
        // normalizeNamespace also rejects blank tool names, which is why connect filters them
        // first.
        return normalizeNamespace(namespace) + "__" + normalizeNamespace(toolName);
    }

    /**
     * On HTTP, a status outside 2xx or a JSON-RPC error becomes an IOException. Otherwise the
     * result node is returned, or a missing node when the reply has none.
     */
    private JsonNode request(String method, Object params)
            throws IOException, InterruptedException {
        long id = requestIds.incrementAndGet();
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("jsonrpc", JSON_RPC);
        envelope.put("id", id);
        envelope.put("method", method);
        envelope.put("params", params);
        if (!command.isEmpty()) {
            return requestProcess(id, envelope);
        }
        HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(
                        MAPPER.writeValueAsString(envelope)));
        requestHeaders.forEach(builder::header);
        if (sessionId != null) {
            builder.header("Mcp-Session-Id", sessionId);
        }
        HttpResponse<String> response = httpClient.send(builder.build(),
                HttpResponse.BodyHandlers.ofString());
        // Integer division keeps the 200 to 299 range, so 202 passes and 404 fails.
        if (response.statusCode() / 100 != 2) {
            throw httpError(response);
        }
        // The header is captured before the body is checked, so a session id is kept even when the
        // reply carries a JSON-RPC error.
        response.headers().firstValue("Mcp-Session-Id")
                .ifPresent(value -> sessionId = value);
        JsonNode rpc = parseResponse(response.body(),
                response.headers().firstValue("Content-Type").orElse(""));
        if (rpc.has("error")) {
            throw new IOException("MCP error: "
                    + rpc.path("error").path("message").asText("unknown error"));
        }
        return rpc.path("result");
    }

    /**
     * No id is sent, so on the process transport any line the server sends back is later skipped
     * by requestProcess's id check.
     */
    private void requestNotification(String method, Object params)
            throws IOException, InterruptedException {
        Map<String, Object> envelope = Map.of(
                "jsonrpc", JSON_RPC, "method", method, "params", params);
        if (!command.isEmpty()) {
            writeProcessMessage(envelope);
            return;
        }
        HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(
                        MAPPER.writeValueAsString(envelope)));
        requestHeaders.forEach(builder::header);
        if (sessionId != null) {
            builder.header("Mcp-Session-Id", sessionId);
        }
        HttpResponse<Void> response = httpClient.send(builder.build(),
                HttpResponse.BodyHandlers.discarding());
        if (response.statusCode() / 100 != 2) {
            throw httpError(response);
        }
    }

    /**
     * close runs first so any earlier process and session state is dropped; stderr is inherited,
     * so the server's diagnostics appear on this JVM's stderr.
     */
    private void startProcess() throws IOException {
        close();
        process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        processOutput = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8));
        processInput = new BufferedWriter(new OutputStreamWriter(
                process.getOutputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Blocks reading lines until one carries the expected id. Blank lines, notifications, server
     * requests and stale replies are all discarded. End of output becomes an IOException, and a
     * non-JSON line makes readTree throw.
     */
    private JsonNode requestProcess(long id, Map<String, Object> envelope)
            throws IOException {
        writeProcessMessage(envelope);
        String line;
        while ((line = processOutput.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            JsonNode rpc = MAPPER.readTree(line);
            if (!rpc.has("id") || rpc.path("id").asLong() != id) {
                continue;
            }
            if (rpc.has("error")) {
                throw new IOException("MCP error: "
                        + rpc.path("error").path("message").asText("unknown error"));
            }
            return rpc.path("result");
        }
        throw new IOException("Local MCP process closed its output");
    }

    private void writeProcessMessage(Object message) throws IOException {
        // Also covers a process that was never started, since processInput is set only together
        // with process.
        if (process == null || !process.isAlive()) {
            throw new IOException("Local MCP process is not running");
        }
        processInput.write(MAPPER.writeValueAsString(message));
        // The newline delimits the message, and the flush makes it reach the server before
        // requestProcess blocks on readLine.
        processInput.newLine();
        processInput.flush();
    }

    /**
     * Only the command is trimmed; the args are kept as given, and List.copyOf throws on a null
     * element.
     */
    private static List<String> localCommand(String command, List<String> args) {
        if (command == null || command.isBlank()) {
            throw new IllegalArgumentException("Local MCP command is required");
        }
        List<String> values = new ArrayList<>();
        values.add(command.trim());
        if (args != null) {
            values.addAll(args);
        }
        return List.copyOf(values);
    }

    /**
     * The body is cut to 300 characters. A discarding handler leaves it null, so no parenthesis is
     * added. A 404 with body "Not found" gives "MCP HTTP status: 404 (Not found)".
     */
    private static IOException httpError(HttpResponse<?> response) {
        String body = response.body() == null ? "" : response.body().toString().strip();
        if (body.length() > 300) {
            body = body.substring(0, 300);
        }
        return new IOException("MCP HTTP status: " + response.statusCode()
                + (body.isEmpty() ? "" : " (" + body + ")"));
    }

    private static JsonNode parseResponse(String body, String contentType)
            throws IOException {
        // Server-sent events are recognised by content type or by a body starting with "data:";
        // anything else is parsed as one JSON document.
        if (!contentType.toLowerCase().contains("text/event-stream")
                && !body.trim().startsWith("data:")) {
            return MAPPER.readTree(body);
        }
        // The last non-empty data line other than [DONE] wins, so "data: {a}\n\ndata: {b}" parses
        // {b}; multi-line data fields are not joined.
        String event = body.lines()
                .filter(line -> line.startsWith("data:"))
                .map(line -> line.substring("data:".length()).trim())
                .filter(line -> !line.isEmpty() && !line.equals("[DONE]"))
                .reduce((first, last) -> last)
                .orElseThrow(() -> new IOException("MCP SSE response contained no data event"));
        return MAPPER.readTree(event);
    }

    /**
     * A missing inputSchema gives no properties. A property without a type becomes "string", and
     * one without a description uses its own name.
     */
    private ToolDefinition toToolDefinition(String remoteName,
            String description, JsonNode schema) {
        LinkedHashMap<String, ToolDefinition.Property> properties =
                new LinkedHashMap<>();
        schema.path("properties").fields().forEachRemaining(entry -> {
            JsonNode value = entry.getValue();
            properties.put(entry.getKey(), new ToolDefinition.Property(
                    value.path("type").asText("string"),
                    value.path("description").asText(entry.getKey()),
                    null, null));
        });
        return new ToolDefinition(namespacedName(namespace, remoteName),
                description, properties, false);
    }

    /**
     * enum and items are copied only when present, leaving them out of the schema map otherwise.
     */
    private static Map<String, Object> parameterMap(ToolDefinition.Property property) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", property.type());
        map.put("description", property.description());
        if (property.enumValues() != null) {
            map.put("enum", property.enumValues());
        }
        if (property.items() != null) {
            map.put("items", property.items());
        }
        return map;
    }

    /**
     * A name inside the prefix but not in the map falls back to the stripped suffix, so "fs__read"
     * is sent as "read".
     */
    private String unnamespace(String namespacedTool) {
        String prefix = namespace + "__";
        if (namespacedTool == null || !namespacedTool.startsWith(prefix)) {
            throw new IllegalArgumentException(
                    "Tool is outside MCP namespace: " + namespacedTool);
        }
        return remoteNames.getOrDefault(namespacedTool,
                namespacedTool.substring(prefix.length()));
    }

    static String normalizeNamespace(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("MCP namespace is required");
        }
        // Each disallowed character becomes one underscore, so " a.b c " becomes "a_b_c".
        return value.trim().replaceAll("[^A-Za-z0-9_-]", "_");
    }

    public record ToolResult(boolean error, String text, JsonNode structuredContent) {
        public ToolResult {
            // Null text is stored as an empty string, so callers can use text() without a null
            // check.
            text = text == null ? "" : text;
        }
    }
}
