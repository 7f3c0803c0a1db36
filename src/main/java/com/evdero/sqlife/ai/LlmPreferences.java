package com.evdero.sqlife.ai;

import java.util.prefs.Preferences;

/**
 * API keys of the LLM providers, one per provider, kept in the user's preferences store rather
 * than in the plain config.properties file.
 */
public final class LlmPreferences {

    /**
     * Each key is stored under this prefix plus the provider name, one entry per provider.
     */
    private static final String API_KEY_PREFIX = "llm.api-key.";

    private LlmPreferences() {
    }

    /** The stored key, or an empty string when there is none. */
    public static String getApiKey(Preferences preferences, String provider) {
        // A null store or a blank provider reads as no key rather than failing.
        if (preferences == null || provider == null || provider.isBlank()) {
            return "";
        }
        return preferences.get(API_KEY_PREFIX + provider, "");
    }

    /** A blank key removes the stored one. */
    public static void setApiKey(Preferences preferences, String provider, String apiKey) {
        if (preferences == null || provider == null || provider.isBlank()) {
            return;
        }
        if (apiKey == null || apiKey.isBlank()) {
            preferences.remove(API_KEY_PREFIX + provider);
        } else {
            // Stored trimmed. Preferences.put rejects keys over 80 characters and values over
            // 8192.
            preferences.put(API_KEY_PREFIX + provider, apiKey.trim());
        }
    }
}
