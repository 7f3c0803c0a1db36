/*
 * Converts tool definitions into OpenAI-style function schemas and reads tool calls and final
 * answers out of plain response text. parseToolCalls first looks for tagged tool-call blocks, and
 * only when none are found does it scan for inline "tool_calls" JSON names. isStopped and
 * extractFinalAnswer read the stop tag that marks the end of a run, and buildToolResultMessage
 * wraps each result in tags that carry the call id.
 */
package com.evdero.ai.provider.xiaomi;

import com.evdero.ai.api.ToolAdapter;
import com.evdero.ai.api.ToolCall;
import com.evdero.ai.api.ToolDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Xiaomi MiMo adapter supporting both OpenAI-style tool calls and prompt-tag compatibility. */
public class XiaomiAdapter extends ToolAdapter {
    public static final String PROVIDER = "Xiaomi";
    public static final String TOOL_TAG = "<tool_call>";
    public static final String STOP_TAG = "<stop>";

    @Override
    public String provider() { return PROVIDER; }

    @Override
    public List<Map<String, Object>> toToolsFormat(List<ToolDefinition> definitions) {
        List<Map<String, Object>> tools = new ArrayList<>();
        for (ToolDefinition def : definitions) {
            Map<String, Object> tool = new LinkedHashMap<>();
            tool.put("type", "function");
            Map<String, Object> fn = new LinkedHashMap<>();
            fn.put("name", def.name());
            fn.put("description", def.description());
            fn.put("parameters", buildParameters(def.parameters()));
            tool.put("function", fn);
            tools.add(tool);
        }
        return tools;
    }

    private Map<String, Object> buildParameters(Map<String, ToolDefinition.Property> properties) {
        Map<String, Object> params = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();
        Map<String, Object> props = new LinkedHashMap<>();
        // Every property is added to "required", so the schema never marks a parameter as
        // optional.
        for (var entry : properties.entrySet()) {
            Map<String, Object> prop = new LinkedHashMap<>();
            prop.put("type", entry.getValue().type());
            if (entry.getValue().description() != null) prop.put("description", entry.getValue().description());
            if (entry.getValue().enumValues() != null) prop.put("enum", entry.getValue().enumValues());
            // An array property without an item schema gets {"type":"string"} as its items.
            if ("array".equals(entry.getValue().type())) {
                prop.put("items", entry.getValue().items() == null ? Map.of("type", "string") : entry.getValue().items());
            }
            props.put(entry.getKey(), prop);
            required.add(entry.getKey());
        }
        params.put("type", "object");
        params.put("properties", props);
        params.put("required", required);
        return params;
    }

    @Override
    public List<ToolCall> parseToolCalls(String response) {
        List<ToolCall> calls = new ArrayList<>();
        if (response == null) return calls;

        // Compatibility with prompt-tag mode:
        // <tool_call><name>fn</name><arguments>{"arg":"val"}</arguments></tool_call>
        var pattern = java.util.regex.Pattern.compile(
                "<tool_call>\\s*<name>([^<]+)</name>\\s*<arguments>([^<]*)</arguments>\\s*</tool_call>",
                java.util.regex.Pattern.CASE_INSENSITIVE);
        var matcher = pattern.matcher(response);

        while (matcher.find()) {
            // Group 1 is the name and group 2 the raw arguments text. Because both groups exclude
            // '<', a block whose arguments contain '<' does not match at all. Each match gets a
            // fresh random id, since the tag format carries none.
            String name = matcher.group(1).trim();
            String argsStr = matcher.group(2).trim();
            Map<String, Object> args = parseArguments(argsStr);
            calls.add(new ToolCall(UUID.randomUUID().toString(), name, args));
        }

        // Fallback for OpenAI-style tool_calls embedded inline in text.
        if (calls.isEmpty()) {
            // Without DOTALL, '.' stops at line breaks, so the name must be on the same line as
            // "tool_calls". Each "tool_calls" key yields at most one name, the first function name
            // after it.
            var oaiPattern = java.util.regex.Pattern.compile(
                    "\"tool_calls\"\\s*:\\s*\\[\\s*\\{.*?\"function\"\\s*:\\s*\\{.*?\"name\"\\s*:\\s*\"([^\"]+)\"");
            var oaiMatcher = oaiPattern.matcher(response);
            while (oaiMatcher.find()) {
                String name = oaiMatcher.group(1);
                // Only the name is captured; arguments are left empty
                calls.add(new ToolCall(UUID.randomUUID().toString(), name, Map.of()));
            }
        }

        return calls;
    }

    @Override
    public boolean isStopped(String response) {
        if (response == null) return false;
        // Matches "<stop>" anywhere in the text, in any letter case, whether or not a closing tag
        // follows.
        var pattern = java.util.regex.Pattern.compile("<stop>", java.util.regex.Pattern.CASE_INSENSITIVE);
        return pattern.matcher(response).find();
    }

    @Override
    public String extractFinalAnswer(String response) {
        if (response == null) return "";
        // The stop block is tried first, then the response block. The inner text cannot contain
        // '<', so "<stop>a<b</stop>" falls through to the next step.
        var stopPattern = java.util.regex.Pattern.compile("<stop>([^<]*)</stop>", java.util.regex.Pattern.CASE_INSENSITIVE);
        var stopMatcher = stopPattern.matcher(response);
        if (stopMatcher.find()) return stopMatcher.group(1).trim();

        var responsePattern = java.util.regex.Pattern.compile("<response>([^<]*)</response>", java.util.regex.Pattern.CASE_INSENSITIVE);
        var responseMatcher = responsePattern.matcher(response);
        if (responseMatcher.find()) return responseMatcher.group(1).trim();

        // Strip tool_call blocks; fall back to the raw response if nothing remains
        String clean = response.replaceAll("<tool_call>.*?</tool_call>", "").trim();
        // The tag stripping is case-sensitive and does not cross line breaks. If a response holds
        // only tool-call blocks, the stripped text is empty, so the raw response is returned
        // instead of "".
        return clean.isEmpty() ? response : clean;
    }

    @Override
    public String buildToolResultMessage(ToolCall call, String result) {
        // Returns a tagged string rather than a Message. The result text is passed through
        // escapeHtml before it is placed inside the tags.
        return "<tool_result><tool_call_id>" + call.id()
                + "</tool_call_id><result>" + escapeHtml(result) + "</result></tool_result>";
    }
}
