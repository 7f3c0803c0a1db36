package com.evdero.ai.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named tools the model may call: each has a definition sent to the provider, a handler that
 * takes the call's arguments and returns the result text, and an optional availability check.
 * Registering a name again replaces the earlier tool.
 */
public class ToolRegistry {

    /**
     * One mapper for the class; it only parses argument text into maps.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ToolRegistry.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Keeps registration order, so toolDefs lists tools in that order; registering a name again
     * replaces the tool but keeps its first position.
     */
    private final Map<String, Tool> tools = new LinkedHashMap<>();

    private record Tool(ToolDefinition definition, Function<Map<String, Object>, String> handler,
                        Supplier<Boolean> availability) {
    }

    /**
     * @param parameters parameter name to either a JSON-schema type name ("string", "array", ...)
     *                   or a schema map with type, description, enum and items
     */
    public void register(String name, String description, Map<String, ?> parameters,
                         Function<Map<String, Object>, String> handler) {
        // A null availability check means the tool is always available.
        register(name, description, parameters, handler, null);
    }

    public synchronized void register(String name, String description, Map<String, ?> parameters,
                                      Function<Map<String, Object>, String> handler,
                                      Supplier<Boolean> availability) {
        Map<String, ToolDefinition.Property> properties = new LinkedHashMap<>();
        if (parameters != null) {
            // A null parameter map gives a tool without parameters.
            parameters.forEach((paramName, schema) -> properties.put(paramName, toProperty(paramName, schema)));
        }
        tools.put(name, new Tool(new ToolDefinition(name, description, properties, false), handler, availability));
    }

    public synchronized void unregister(String name) {
        tools.remove(name);
    }

    /** Definitions of the tools that are available now. */
    public synchronized List<ToolDefinition> toolDefs() {
        List<ToolDefinition> result = new ArrayList<>();
        for (Tool tool : tools.values()) {
            // Availability is asked on every call, so a tool can come and go without being
            // registered again.
            if (isAvailable(tool)) {
                result.add(tool.definition());
            }
        }
        return result;
    }

    public synchronized boolean isEmpty() {
        return tools.isEmpty();
    }

    /** Runs the tool a call names; failures come back as "Error: ..." text for the model to read. */
    public String execute(ToolCall toolCall) {
        Tool tool;
        // Only the lookup holds the lock; the handler runs outside it, so a slow tool does not
        // block registration or other calls.
        synchronized (this) {
            tool = tools.get(toolCall.name());
        }
        if (tool == null) {
            return "Error: unknown tool " + toolCall.name();
        }
        if (!isAvailable(tool)) {
            return "Error: tool " + toolCall.name() + " is not available now";
        }
        try {
            String result = tool.handler().apply(arguments(toolCall));
            // A null result is sent to the model as empty text.
            return result == null ? "" : result;
        } catch (Exception e) {
            LOG.error("Tool {} failed", toolCall.name(), e);
            return "Error: " + e.getMessage();
        }
    }

    /**
     * Finds a tool call written into reply text (the tag format of the prompt-based fallback); only
     * calls of registered tools count.
     */
    public Optional<ToolCall> parseToolCall(String content) {
        if (content == null || content.isBlank()) {
            return Optional.empty();
        }
        // Calls are tried in reply order; the first one naming a registered tool is returned and
        // later ones are ignored.
        for (ToolCall call : new ToolAdapter().parseToolCalls(content)) {
            synchronized (this) {
                if (tools.containsKey(call.name())) {
                    return Optional.of(call);
                }
            }
        }
        return Optional.empty();
    }

    private static boolean isAvailable(Tool tool) {
        if (tool.availability() == null) {
            return true;
        }
        try {
            // Only Boolean.TRUE counts; a null answer or a thrown exception both mean unavailable.
            return Boolean.TRUE.equals(tool.availability().get());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Arguments left as raw JSON text (key "json") are parsed into a map. */
    private static Map<String, Object> arguments(ToolCall toolCall) {
        Map<String, Object> arguments = toolCall.arguments() == null ? Map.of() : toolCall.arguments();
        // OpenAiProvider keeps argument text it could not parse under "json"; it is parsed once
        // more here, and if that fails too the handler gets the single "json" entry.
        if (arguments.size() == 1 && arguments.get("json") instanceof String json) {
            try {
                return MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() { });
            } catch (Exception e) {
                return arguments;
            }
        }
        return arguments;
    }

    @SuppressWarnings("unchecked")
    private static ToolDefinition.Property toProperty(String name, Object schema) {
        // Missing type becomes "string" and missing description the parameter name; enum values
        // become strings and items is kept only when it is a map.
        if (schema instanceof Map<?, ?> map) {
            Object type = map.get("type");
            Object description = map.get("description");
            Object enumValues = map.get("enum");
            Object items = map.get("items");
            return new ToolDefinition.Property(
                    type == null ? "string" : type.toString(),
                    description == null ? name : description.toString(),
                    enumValues instanceof List<?> values ? values.stream().map(String::valueOf).toList() : null,
                    items instanceof Map<?, ?> itemMap ? (Map<String, Object>) itemMap : null);
        }
        // A plain value is the type name: "integer" gives type "integer" with the parameter name
        // as description.
        return new ToolDefinition.Property(schema == null ? "string" : schema.toString(), name, null, null);
    }
}
