package com.evdero.ai.api;

import java.time.Duration;

/**
 * Configuration for a provider instance.
 *
 * @param apiKey    API key
 * @param baseUrl   custom API base URL (null = default)
 * @param timeout   HTTP request timeout
 * @param maxRetries maximum number of retries on failure
 */
public record ProviderConfig(
    String apiKey,
    String baseUrl,
    Duration timeout,
    int maxRetries
) {
    /** Returns a minimal config with just an API key and default timeouts. */
    public static ProviderConfig of(String apiKey) {
        // Defaults are a 30 second timeout and 3 retries, with a null baseUrl meaning the provider
        // default.
        return new ProviderConfig(apiKey, null, Duration.ofSeconds(30), 3);
    }
}
