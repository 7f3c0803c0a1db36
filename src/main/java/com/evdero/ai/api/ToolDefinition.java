package com.evdero.ai.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a tool that the LLM can call.
 *
 * @param name        tool name (unique within the request)
 * @param description what the tool does
 * @param parameters  JSON‑schema style parameter definition
 */
public record ToolDefinition(
    String name,
    String description,
    Map<String, Property> parameters,
    boolean required
) {

    /** A single parameter property. */
    public record Property(
        String type,
        String description,
        List<String> enumValues,
        Map<String, Object> items
    ) { }

    /**
     * Factory for a simple string‑only parameter.
     * @param name      tool name
     * @param description description
     * @param paramNames parameter names
     */
    public static ToolDefinition of(String name, String description, String... paramNames) {
        // Every parameter becomes a string property whose description is its own name; insertion
        // order is kept and a repeated name keeps only one entry.
        Map<String, Property> props = new LinkedHashMap<>();
        for (String p : paramNames) {
            props.put(p, new Property("string", p, null, null));
        }
        return new ToolDefinition(name, description, props, false);
    }
}
