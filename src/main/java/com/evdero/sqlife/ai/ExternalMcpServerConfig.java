/*
 * Holds the settings of one outside MCP server and turns lists of them into a JSON array of plain
 * maps and back. The compact constructor normalizes every field, so instances built directly,
 * through the two convenience constructors or through decode all share the same defaults. encode
 * writes only the fields that matter for each type: command and arguments for LOCAL, endpoint and
 * headers for HTTP. decode reads them back through fromMap, filling in defaults for absent keys.
 */
package com.evdero.sqlife.ai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An outside MCP server whose tools the assistant may use: either reached over HTTP (endpoint and
 * request headers) or started as a LOCAL process speaking MCP on stdio (command and arguments).
 * The list is kept as JSON in prefs.mcp.external-servers.
 */
public record ExternalMcpServerConfig(boolean enabled, String namespace, Type type, URI endpoint,
                                      Map<String, String> headers, String command, List<String> arguments) {

    /**
     * One shared mapper serves both encode and decode, and it only ever writes and reads plain
     * maps and lists.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    public enum Type {
        HTTP, LOCAL
    }

    /**
     * Namespace must not be null and is trimmed. A null type becomes HTTP, null headers and
     * arguments become empty immutable collections, and a null command becomes empty, so these
     * accessors never return null. The endpoint is not checked and may stay null.
     */
    public ExternalMcpServerConfig {
        Objects.requireNonNull(namespace, "namespace");
        namespace = namespace.trim();
        type = type == null ? Type.HTTP : type;
        headers = headers == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(headers));
        command = command == null ? "" : command.trim();
        arguments = arguments == null ? List.of() : List.copyOf(arguments);
    }

    public ExternalMcpServerConfig(boolean enabled, String namespace, URI endpoint, Map<String, String> headers) {
        this(enabled, namespace, Type.HTTP, endpoint, headers, "", List.of());
    }

    public static ExternalMcpServerConfig local(boolean enabled, String namespace, String command, List<String> arguments) {
        return new ExternalMcpServerConfig(enabled, namespace, Type.LOCAL, null, Map.of(), command, arguments);
    }

    /** Where the server is: its URL, or its command line. */
    public String target() {
        if (type == Type.LOCAL) {
            // For example, command "run" with arguments ["a", "b"] gives "run a b"; arguments that
            // contain spaces are not quoted.
            return arguments.isEmpty() ? command : command + " " + String.join(" ", arguments);
        }
        return endpoint == null ? "" : endpoint.toString();
    }

    public static String encode(List<ExternalMcpServerConfig> servers) {
        try {
            return JSON.writeValueAsString(servers.stream().map(ExternalMcpServerConfig::toMap).toList());
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot encode MCP server settings", e);
        }
    }

    public static List<ExternalMcpServerConfig> decode(String json) {
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            // The JSON must be an array of objects. A malformed or differently shaped document
            // becomes an IllegalArgumentException carrying the parser's message.
            List<Map<String, Object>> values = JSON.readValue(json, new TypeReference<>() { });
            return values.stream().map(ExternalMcpServerConfig::fromMap).toList();
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid MCP server settings: " + e.getOriginalMessage(), e);
        }
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("enabled", enabled);
        map.put("namespace", namespace);
        map.put("type", type.name());
        if (type == Type.LOCAL) {
            map.put("command", command);
            map.put("arguments", arguments);
        } else {
            map.put("endpoint", endpoint == null ? null : endpoint.toString());
            map.put("headers", headers);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static ExternalMcpServerConfig fromMap(Map<String, Object> map) {
        // A missing or non-boolean enabled value counts as enabled, and only an explicit false
        // disables the entry. Any type other than LOCAL, including a missing one, is read as HTTP.
        boolean enabled = !Boolean.FALSE.equals(map.get("enabled"));
        String namespace = String.valueOf(map.getOrDefault("namespace", ""));
        Type type = "LOCAL".equalsIgnoreCase(String.valueOf(map.get("type"))) ? Type.LOCAL : Type.HTTP;
        if (type == Type.LOCAL) {
            List<String> arguments = map.get("arguments") instanceof List<?> list
                    ? list.stream().map(String::valueOf).toList() : List.of();
            return local(enabled, namespace, String.valueOf(map.getOrDefault("command", "")), arguments);
        }
        Object endpoint = map.get("endpoint");
        Map<String, String> headers = map.get("headers") instanceof Map<?, ?> values
                ? (Map<String, String>) values : Map.of();
        // URI.create throws IllegalArgumentException for an endpoint that is not a valid URI, so
        // one bad entry fails the whole decode.
        return new ExternalMcpServerConfig(enabled, namespace,
                endpoint == null ? null : URI.create(endpoint.toString()), headers);
    }
}
