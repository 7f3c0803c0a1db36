/*
 * Builds history text by joining scripts and by prefixing appended text with a line break.
 */
package com.evdero.sqlife.component;

import java.util.List;
import java.util.Objects;

final class HistoryScriptText {

    private HistoryScriptText() {}

    /**
     * Drops null and blank scripts and joins the rest with newlines; with autoCommit, ["select
     * 1","select 2"] gives "select 1;\nselect 2".
     */
    static String join(List<String> scripts, boolean autoCommit) {
        return scripts.stream()
                .filter(Objects::nonNull)
                .filter(s -> !s.isBlank())
                .reduce(
                        (acc, s) ->
                                acc
                                        + (autoCommit && !acc.stripTrailing().endsWith(";") ? ";" : "")
                                        + "\n"
                                        + s)
                .orElse("");
    }

    static String forAppend(String sourceText, String text) {
        // Empty text, or an empty or single-break source, needs no separating newline.
        if (text.isEmpty()) {
            return text;
        }
        if (sourceText.isEmpty() || sourceText.equals("\n") || sourceText.equals("\r")) {
            return text;
        }
        return "\n" + text;
    }
}
