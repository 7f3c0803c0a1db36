/*
 * Immutable outcome of a provider check: the condition state, optional default title and message
 * keys, and message arguments.
 */
package com.evdero.sqlife.guide;

import java.util.Map;

/** Outcome of a provider-owned business check. */
public record GuideCheckResult(
        GuideConditionState state,
        String defaultTitleKey,
        String defaultMessageKey,
        Map<String, Object> messageArguments) {

    public GuideCheckResult {
        // Null arguments become an empty map; Map.copyOf detaches the record from the caller's map
        // and rejects null keys or values.
        messageArguments = Map.copyOf(messageArguments == null ? Map.of() : messageArguments);
    }

    public static GuideCheckResult trueResult() {
        return new GuideCheckResult(GuideConditionState.TRUE, null, null, Map.of());
    }

    public static GuideCheckResult falseResult() {
        return new GuideCheckResult(GuideConditionState.FALSE, null, null, Map.of());
    }
}
