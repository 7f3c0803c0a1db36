/*
 * Holds provider name constants and two lookup tables keyed by them, one for default API base URLs
 * and one for default model IDs. Lookups use the exact constant strings, and any name not present
 * yields an empty string.
 */
package com.evdero.ai.api;

import java.util.Map;

public class ProviderInfo {
    public static final String OPENAI = "OpenAI";
    public static final String DEEPSEEK = "DeepSeek";
    public static final String GROK = "Grok";
    public static final String MOONSHOT = "Moonshot";
    public static final String OLLAMA = "Ollama";
    public static final String OPENCODE = "OpenCode";
    public static final String XIAOMI = "Xiaomi";

    /**
     * Map.of builds an immutable map and throws at class initialization if two keys are equal, so
     * every constant must stay distinct.
     */
    public static final Map<String, String> DEFAULT_BASE_URLS = Map.of(
        OPENAI, "https://api.openai.com/v1",
        DEEPSEEK, "https://api.deepseek.com/v1",
        GROK, "https://api.x.ai/v1",
        MOONSHOT, "https://api.moonshot.cn/v1",
        OLLAMA, "http://localhost:11434",
        OPENCODE, "https://opencode.ai/zen/go/v1",
        XIAOMI, "https://api.xiaomi.com/v1"
    );

    private static final Map<String, String> DEFAULT_MODELS = Map.of(
        OPENAI, "gpt-4o-mini",
        DEEPSEEK, "deepseek-chat",
        GROK, "grok-3",
        MOONSHOT, "moonshot-v1-8k",
        OLLAMA, "llama3.1",
        OPENCODE, "deepseek-v4-flash",
        XIAOMI, "MiLM"
    );

    /**
     * Returns "" rather than null for unknown names, including a name that differs from a constant
     * only in letter case.
     */
    public static String getDefaultBaseUrl(String name) {
        return DEFAULT_BASE_URLS.getOrDefault(name, "");
    }

    public static String getDefaultModel(String name) {
        return DEFAULT_MODELS.getOrDefault(name, "");
    }
}
