package com.evdero.ai.api;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record ToolCall(String id, String name, Map<String, Object> arguments) implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(ToolCall.class);

    /**
     * Parses a tool call from the model's response, looking for the specific tool name.
     *
     * @param response The full response text from the model.
     * @param toolName The name of the tool to find in the response.
     * @return A ToolCall if the specific tool call is found; otherwise null.
     */
    public static ToolCall parse(String response, String toolName) {
        if (response == null || toolName == null) {
            return null;
        }

        try {
            // Pattern 1: <tool_call><name>toolName</name><arguments>...</arguments></tool_call>
            // This is the preferred format from the system prompt.
            Pattern specificTollCall = Pattern.compile(
                    "(?s).*<tool_call>\\s*<name>\\s*" + Pattern.quote(toolName) + "\\s*</name>\\s*<arguments>\\s*(.+?)\\s*</arguments>\\s*</tool_call>.*",
                    Pattern.CASE_INSENSITIVE);
            Matcher match = specificTollCall.matcher(response);
            if (match.matches()) {
                String args = match.group(1);
                // The raw argument text is passed along for the tool implementation to parse.
                return new ToolCall(UUID.randomUUID().toString(), toolName, Map.of("json", args));
            }

            // Pattern 2: OpenAI "tool_calls" style within a JSON object.
            Pattern openAiToolCall = Pattern.compile(
                "(?s).*\"tool_calls\"\\s*:\\s*\\[\\s*\\{.*?\"name\"\\s*:\\s*\"" + Pattern.quote(toolName) + "\".*?\\]\\s*\\}.*");

            match = openAiToolCall.matcher(response);
            if (match.matches()) {
                // Arguments are not extracted for this format; an empty map is returned.
                return new ToolCall(UUID.randomUUID().toString(), toolName, Map.of());
            }

            // Fallback: Look for tool name followed by JSON (for cases like "我调用 queryData {...}")
            String responseLower = response.toLowerCase();
            String toolNameLower = toolName.toLowerCase();
            if (responseLower.contains(toolNameLower)) {
                // Try to find JSON after the tool name
                int nameIndex = responseLower.indexOf(toolNameLower);
                String afterTool = response.substring(nameIndex);

                // Look for JSON object
                int jsonStart = afterTool.indexOf('{');
                int jsonEnd = afterTool.lastIndexOf('}');
                if (jsonStart >= 0 && jsonEnd > jsonStart) {
                    String args = afterTool.substring(jsonStart, jsonEnd + 1);
                    LOG.info("[ToolCall.parse] Found tool '{}' with args: {}", toolName, args);
                    return new ToolCall(UUID.randomUUID().toString(), toolName, Map.of("json", args));
                }
            }

            // Fallback: Look for keywords + JSON
            if (response.contains("调用") || response.contains("tool")) {
                String responseLower2 = response.toLowerCase();
                // This branch takes braces from the whole response, not just after the name.
                if (responseLower2.contains(toolNameLower)) {
                    int jsonStart = response.indexOf('{');
                    if (jsonStart >= 0) {
                        int jsonEnd = response.lastIndexOf('}');
                        if (jsonEnd > jsonStart) {
                            String args = response.substring(jsonStart, jsonEnd + 1);
                            LOG.info("[ToolCall.parse] Found tool via keyword with args: {}", args);
                            return new ToolCall(UUID.randomUUID().toString(), toolName, Map.of("json", args));
                        }
                    }
                }
            }

            // OpenAI function format: {"type": "function", "function": {"name": "toolName", "arguments": "{...}"}}
            if (response.contains("\"type\"") && response.contains("\"function\"")) {
                try {
                    int funcStart = response.indexOf("\"function\"");
                    String afterFunc = response.substring(funcStart);
                    int nameStart = afterFunc.indexOf("\"name\"");
                    // The offset 7 skips the six characters of "name" with its quotes plus one
                    // more; the name is then read up to the next quote and stray quotes are
                    // stripped.
                    int nameEnd = afterFunc.indexOf("\"", nameStart + 7);
                    if (nameStart >= 0 && nameEnd > nameStart) {
                        String funcName = afterFunc.substring(nameStart + 7, nameEnd).trim().replace("\"", "");
                        // Unlike the patterns above, this comparison is case-sensitive.
                        if (funcName.equals(toolName)) {
                            int argsStart = afterFunc.indexOf("\"arguments\"");
                            if (argsStart >= 0) {
                                String argsText = afterFunc.substring(argsStart);
                                int argsJsonStart = argsText.indexOf('{');
                                int argsJsonEnd = argsText.lastIndexOf('}');
                                if (argsJsonStart >= 0 && argsJsonEnd > argsJsonStart) {
                                    String args = argsText.substring(argsJsonStart, argsJsonEnd + 1);
                                    LOG.info("[ToolCall.parse] Found OpenAI function format: {}", args);
                                    return new ToolCall(UUID.randomUUID().toString(), toolName, Map.of("json", args));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.error("Error parsing OpenAI function format", e);
                }
            }

        } catch (Exception e) {
            LOG.error("Error parsing tool call from response", e);
        }

        return null;
    }

    /**
     * A generic method to find any tool call in the response.
     *
     * @param response The full response text from the model.
     * @return An Optional containing the ToolCall if found, otherwise empty.
     */
    public static Optional<ToolCall> findInResponse(String response) {
        if (response == null) {
            return Optional.empty();
        }
        // Each pattern captures the tool name in group 1; the first match wins.
        String[] patterns = {
                "(?s)<tool_call>\\s*<name>([^<]+)</name>\\s*<arguments>([^<]*)</arguments>\\s*</tool_call>",
                "(?s)\"tool_calls\"\\s*:\\s*\\[\\s*\\{[^}]+\"name\"\\s*:\\s*\"([^\"]+)\"[^}]+\\}"};
        for (String pattern : patterns) {
            try {
                Matcher m = Pattern.compile(pattern).matcher(response);
                if (m.find()) {
                    String name = m.group(1).trim();
                    // Arguments are not parsed here; an empty map is returned.
                    return Optional.of(new ToolCall(UUID.randomUUID().toString(), name, Map.of()));
                }
            } catch (Exception e) {
                LOG.error("Error parsing tool call with pattern: " + pattern, e);
            }
        }
        return Optional.empty();
    }
}
