package com.evdero.ai.api;

import java.util.List;

/**
 * Options for text completion.
 *
 * @param stopSequences stop sequences for generation
 * @param temperature   sampling temperature
 * @param maxTokens     maximum tokens to generate
 */
public record CompletionOptions(
    List<String> stopSequences,
    double temperature,
    int maxTokens
) { }
