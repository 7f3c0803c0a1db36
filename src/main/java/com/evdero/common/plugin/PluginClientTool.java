package com.evdero.common.plugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plugin-exposed client tool. Mirrors the structure of {@code McpTool} but
 * lets plugins declare their own arguments and result shape.
 *
 * @param name              stable identifier within a plugin namespace
 * @param description       human-readable purpose shown to clients
 * @param properties        JSON-schema fragment describing tool arguments
 *                          ({@code { "id": { "type": "string" }, ... }})
 * @param required          list of argument names that must be supplied
 * @param modification      whether the tool changes external state
 */
public
record PluginClientTool(
        String name,
        String description,
        Map< String, Object > properties,
        List< String > required,
        boolean modification,
        String example,
        String resultDescription,
        String resultExample
) {
    /**
     * Name is required; other null text becomes empty, and the maps and lists are copied into
     * unmodifiable forms. Map.copyOf loses insertion order and rejects null keys or values.
     */
    public
    PluginClientTool {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Tool name is required");
        }
        if (description == null) description = "";
        if (properties == null) {
            properties = Map.of();
        } else {
            properties = Map.copyOf(new LinkedHashMap<>(properties));
        }
        if (required == null) required = List.of();
        else required = List.copyOf(required);
        if (example == null) example = "";
        if (resultDescription == null) resultDescription = "";
        if (resultExample == null) resultExample = "";
    }

    public
    PluginClientTool(String name,
                     String description,
                     Map<String, Object> properties,
                     List<String> required,
                     boolean modification) {
        // Short form with no example or result text.
        this(name, description, properties, required, modification, "", "", "");
    }
}
