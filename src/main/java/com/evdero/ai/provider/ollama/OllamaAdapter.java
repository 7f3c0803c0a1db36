/*
 * Lets models that reply in plain text take part in tool calling. buildToolCallRequest writes
 * instructions asking the model to answer with a single JSON object: either a call with a name and
 * arguments, or a stop object holding the final answer. The other methods read such replies back.
 * Each reader first removes a surrounding Markdown code fence, then parses the rest with one
 * shared Jackson mapper. A parse failure gives an empty list, false or the text itself rather than
 * an exception.
 */
package com.evdero.ai.provider.ollama;

import com.evdero.ai.api.ToolAdapter;
import com.evdero.ai.api.ToolCall;
import com.evdero.ai.api.ToolDefinition;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OllamaAdapter extends ToolAdapter {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    public static final String PROVIDER = "Ollama";

    @Override
    public String provider() { return PROVIDER; }

    @Override
    public List<Map<String, Object>> toToolsFormat(List<ToolDefinition> tools) {
        // Tool schemas go to the chat API in the base class's format unchanged; only the prompt
        // and the reply parsing differ for this adapter.
        return super.toToolsFormat(tools);
    }

    @Override
    public String buildToolCallRequest(List<ToolDefinition> tools, String userMessage) {
        StringBuilder sb = new StringBuilder();
        sb.append("You are a tool-calling AI assistant.\n");
        sb.append("If an available function can help answer the user, prefer calling it first instead of answering directly.\n");
        sb.append("Do not explain the function call or its arguments to the user.\n");
        sb.append("Respond with JSON only, no markdown or extra text.\n");
        sb.append("Output only one of the following:\n");
        sb.append("1. {\"name\":\"toolName\",\"arguments\":{...}}\n");
        sb.append("2. {\"stop\":\"final answer\"}\n\n");
        sb.append("Available functions:\n");
        // Only parameter names are listed, so a line looks like "- search: Find files (params:
        // [query, limit])"; parameter types and descriptions are not in the prompt.
        for (ToolDefinition tool : tools) {
            sb.append("- ").append(tool.name()).append(": ").append(tool.description());
            if (tool.parameters() != null && !tool.parameters().isEmpty()) {
                sb.append(" (params: ").append(tool.parameters().keySet()).append(")");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    public List<ToolCall> parseToolCalls(String content) {
        if (content == null || content.isBlank()) return List.of();

        String normalized = stripCodeFences(content);
        List<ToolCall> jsonCalls = parseJsonToolCalls(normalized);
        if (!jsonCalls.isEmpty()) return jsonCalls;

        return List.of();
    }

    @Override
    public boolean isStopped(String content) {
        String normalized = stripCodeFences(content);
        try {
            JsonNode node = MAPPER.readTree(normalized);
            // Any object with a stop key counts, whatever its value, even null; an array or text
            // that isn't JSON is not a stop.
            return node.isObject() && node.has("stop");
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String extractFinalAnswer(String content) {
        String normalized = stripCodeFences(content);
        try {
            JsonNode node = MAPPER.readTree(normalized);
            if (node.isObject()) {
                JsonNode stop = node.get("stop");
                // A missing or JSON null stop value gives back the whole unfenced text, so
                // {"stop":null} is returned as that JSON string.
                return stop == null || stop.isNull() ? normalized : stop.asText();
            }
        } catch (Exception e) {}
        return normalized;
    }

    private List<ToolCall> parseJsonToolCalls(String json) {
        try {
            JsonNode node = MAPPER.readTree(json);
            return parseJsonNode(node);
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Accepts an array, whose items are parsed recursively; an object with a tool_calls array,
     * parsed item by item; or a single call, either flat or wrapped in function. Scalars give
     * nothing.
     */
    private List<ToolCall> parseJsonNode(JsonNode node) {
        if (node == null || node.isNull()) return List.of();

        List<ToolCall> calls = new ArrayList<>();
        if (node.isArray()) {
            for (JsonNode item : node) {
                calls.addAll(parseJsonNode(item));
            }
            return calls;
        }

        if (!node.isObject()) return calls;

        JsonNode toolCalls = node.path("tool_calls");
        if (toolCalls.isArray()) {
            for (JsonNode toolCall : toolCalls) {
                calls.addAll(parseJsonNode(toolCall));
            }
            return calls;
        }

        JsonNode function = node.has("function") ? node.path("function") : node;
        JsonNode nameNode = function.path("name");
        JsonNode argumentsNode = function.path("arguments");
        // A call needs a non-blank name and an arguments key; {"name":"x"} alone is dropped. Each
        // call gets a fresh random id because the text format carries none.
        if (!nameNode.isMissingNode() && !nameNode.asText().isBlank() && !argumentsNode.isMissingNode()) {
            // String arguments pass through and object arguments are re-serialized, so
            // {"arguments":"{\"a\":1}"} and {"arguments":{"a":1}} reach parseArguments as the same
            // text.
            String arguments = argumentsNode.isTextual() ? argumentsNode.asText() : argumentsNode.toString();
            calls.add(new ToolCall(UUID.randomUUID().toString(), nameNode.asText(), parseArguments(arguments)));
        }

        return calls;
    }

    /**
     * Drops the first line (the backticks and any language tag) and everything from the last fence
     * on, so "```json\n{...}\n```" becomes "{...}"; with no newline, or no closing fence after it,
     * the trimmed text is returned.
     */
    private String stripCodeFences(String content) {
        String trimmed = content.trim();
        if (!trimmed.startsWith("```")) return trimmed;

        int firstLine = trimmed.indexOf('\n');
        int last = trimmed.lastIndexOf("```");
        if (firstLine < 0 || last <= firstLine) return trimmed;

        return trimmed.substring(firstLine + 1, last).trim();
    }
}
