/*
 * Holds a parsed guide script as immutable records: metadata, offers, run defaults, the ordered
 * steps and an optional final message.
 */
package com.evdero.sqlife.guide;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Typed representation of a guide script.
 */
public record GuideScript(
        String id,
        String collection,
        String component,
        String titleKey,
        String descriptionKey,
        List<String> keywords,
        AutomaticOffer automaticOffer,
        Offer offer,
        Defaults defaults,
        List<Step> steps,
        FinalMessage finalMessage
) {
    /**
     * Null keyword and step lists become empty, and both are copied into unmodifiable lists so
     * later changes to the source lists do not affect the script.
     */
    public GuideScript {
        keywords = List.copyOf(keywords == null ? List.of() : keywords);
        steps = List.copyOf(steps == null ? List.of() : steps);
    }

    public record AutomaticOffer(String condition, String transition) { }

    public record Offer(String titleKey, String messageKey) { }

    /**
     * timeout bounds each provider check and component action; writePolicy "require-empty" stops
     * typing into fields that already hold non-blank text.
     */
    public record Defaults(
            Duration timeout,
            String writePolicy,
            Highlight highlight,
            Typing typing
    ) { }

    public record Highlight(String color, int repetitions, Duration duration) { }

    /**
     * speed is characters per second for simulated typing, with keystrokes at least 20 ms apart.
     */
    public record Typing(double speed, String unit) { }

    public record Step(
            String id,
            Target target,
            Condition skipIf,
            Condition preCheck,
            String tipKey,
            Behavior behavior,
            boolean userSkippable
    ) { }

    public record Target(String scope, String selector) { }

    public record Condition(String name, String failureTitleKey, String failureMessageKey) { }

    /**
     * action selects how the step runs; name and arguments feed component actions, and value is
     * the wait duration, the typed text, or the value for select and set.
     */
    public record Behavior(
            String action,
            String name,
            Map<String, Object> arguments,
            Object value,
            String titleKey,
            String messageKey,
            String confirmKey,
            String cancelKey
    ) { }

    public record FinalMessage(String titleKey, String messageKey, String presentation) { }
}
