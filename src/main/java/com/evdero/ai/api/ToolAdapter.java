/*
 * Default bridge between tool definitions and a text-based tool-calling protocol. It turns
 * definitions into function-style schema maps, parses <tool_call> tags in model text into ToolCall
 * objects, detects <stop>, extracts a final answer, and wraps tool results in escaped
 * <tool_result> text. Subclasses can override each public method on its own; buildToolCallRequest
 * returns null here, so callers fall back to their own prompt.
 */
package com.evdero.ai.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToolAdapter {

    /**
     * One static mapper serves every instance and is only used for readValue.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public String provider() { return "default"; }

    public List<Map<String, Object>> toToolsFormat(List<ToolDefinition> tools) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (ToolDefinition tool : tools) {
            Map<String, Object> wrapper = new LinkedHashMap<>();
            wrapper.put("type", "function");
            Map<String, Object> function = new LinkedHashMap<>();
            function.put("name", tool.name());
            if (tool.description() != null) {
                function.put("description", tool.description());
            }
            // See buildParameters: every property is listed as required.
            function.put("parameters", buildParameters(tool.parameters()));
            wrapper.put("function", function);
            result.add(wrapper);
        }
        return result;
    }

    /**
     * Build a provider-appropriate system prompt that describes available tools
     * and instructs the model to call them.
     * Adapters override this to match their expected format.
     */
    public String buildToolCallRequest(List<ToolDefinition> tools, String userPrompt) {
        return null; // default: no special formatting
    }

    /**
     * Parse a provider-specific response into tool calls.
     * Adapters override this to extract calls in their format.
     * @return zero or more tool calls found in the response
     */
    public List<ToolCall> parseToolCalls(String response) {
        List<ToolCall> calls = new ArrayList<>();
        if (response == null) return calls;

        // Standard XML: <tool_call><name>X</name><arguments>Y</arguments></tool_call>
        Pattern p = Pattern.compile(
            "<tool_call>\\s*<name>([^<]+)</name>\\s*<arguments>([^<]*)</arguments>\\s*</tool_call>",
            Pattern.CASE_INSENSITIVE);
        // Argument text may not contain '<', or that call is skipped. For example
        // <tool_call><name>add</name><arguments>{"a":"5"}</arguments></tool_call> gives name add
        // and args {a=5}.
        Matcher m = p.matcher(response);
        while (m.find()) {
            String name = m.group(1).trim();
            String argsRaw = m.group(2).trim();
            // Each match gets a new random UUID, so ids differ across repeated parses of the same
            // text.
            calls.add(new ToolCall(UUID.randomUUID().toString(), name, parseArguments(argsRaw)));
        }
        return calls;
    }

    public boolean isStopped(String response) {
        if (response == null) return false;
        // Only the opening tag is needed; a closing tag is not checked.
        Pattern p = Pattern.compile("<stop>", Pattern.CASE_INSENSITIVE);
        return p.matcher(response).find();
    }

    public String extractFinalAnswer(String response) {
        if (response == null) return "";
        Pattern stopPattern = Pattern.compile("<stop>([^<]*)</stop>", Pattern.CASE_INSENSITIVE);
        Matcher m = stopPattern.matcher(response);
        // The captured answer cannot contain '<'; otherwise the <response> tag is tried, then tag
        // stripping.
        if (m.find()) return m.group(1).trim();

        Pattern respPattern = Pattern.compile("<response>([^<]*)</response>", Pattern.CASE_INSENSITIVE);
        m = respPattern.matcher(response);
        if (m.find()) return m.group(1).trim();

        // Without DOTALL, .*? does not cross line breaks, so a tool_call block spanning lines is
        // left in the text.
        return response.replaceAll("<tool_call>.*?</tool_call>", "").trim();
    }

    protected Map<String, Object> parseArguments(String argsRaw) {
        Map<String, Object> args = new LinkedHashMap<>();
        if (argsRaw == null || argsRaw.isBlank()) return args;
        try {
            // Only text starting with '{' is tried as JSON; a parse error falls through to the
            // lenient pattern.
            if (argsRaw.startsWith("{")) {
                Map<?, ?> parsed = MAPPER.readValue(argsRaw, LinkedHashMap.class);
                if (parsed == null) return args;
                return (Map<String, Object>) parsed;
            }
        } catch (Exception e) {
            // fall through to lenient parsing
        }
        // Lenient: extract "key": "value" pairs with quoted values
        Pattern p = Pattern.compile("(\"?\\w+\"?)\\s*:\\s*\"([^\"]*)\"");
        // Lenient example: a: "5", "b": "3" gives {a=5, b=3}; values without quotes, such as bare
        // numbers, are not captured.
        Matcher m = p.matcher(argsRaw);
        while (m.find()) {
            args.put(m.group(1).replace("\"", ""), m.group(2));
        }
        return args;
    }

    /**
     * Build the tool-result text to append to conversation history.
     * @return the result wrapped in a tool_result annotation
     */
    public String buildToolResultMessage(ToolCall call, String result) {
        // The result is escaped so it cannot close the surrounding tags; the call id is inserted
        // as is.
        return "<tool_result><tool_call_id>" + call.id() + "</tool_call_id><result>"
            + escapeHtml(result) + "</result></tool_result>";
    }

    public static String escapeHtml(String s) {
        if (s == null) return "";
        // '&' is replaced first so the ampersands of the later entities are not escaped again;
        // "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Map<String, Object> buildParameters(Map<String, ToolDefinition.Property> properties) {
        Map<String, Object> props = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();
        for (Map.Entry<String, ToolDefinition.Property> e : properties.entrySet()) {
            Map<String, Object> prop = new LinkedHashMap<>();
            prop.put("type", e.getValue().type());
            if (e.getValue().description() != null) {
                prop.put("description", e.getValue().description());
            }
            if (e.getValue().enumValues() != null) {
                prop.put("enum", e.getValue().enumValues());
            }
            if ("array".equals(e.getValue().type())) {
                // An array property without items defaults to string items.
                prop.put("items", e.getValue().items() != null ? e.getValue().items() : Map.of("type", "string"));
            }
            props.put(e.getKey(), prop);
            // Every property is added to required, whatever the ToolDefinition's required flag
            // says.
            required.add(e.getKey());
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("type", "object");
        params.put("properties", props);
        params.put("required", required);
        return params;
    }
}
