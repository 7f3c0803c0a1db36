package com.evdero.ai.api;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A model offered by a provider.
 *
 * @param id           model identifier
 * @param displayName  human-readable name
 * @param supportsVision whether image input is supported
 * @param supportsFim  whether fill-in-the-middle (code completion) is supported
 * @param contextWindow context window size in tokens (0 = unknown)
 */
public record ModelInfo(
    String id,
    String displayName,
    boolean supportsVision,
    boolean supportsFim,
    int contextWindow
) {
    /**
     * Keys are tried in order and the first positive integer wins, for example context_length 8192
     * with no context_window gives 8192. A null node, zero, negative or non-integer values fall
     * through to defaultValue.
     */
    public static int contextWindow(JsonNode modelNode, int defaultValue) {
        for (String key : new String[]{
                "context_window", "context_length", "max_context_length",
                "max_input_tokens", "input_token_limit"}) {
            JsonNode value = modelNode == null ? null : modelNode.get(key);
            if (value != null && value.canConvertToInt() && value.asInt() > 0) {
                return value.asInt();
            }
        }
        return defaultValue;
    }
}
