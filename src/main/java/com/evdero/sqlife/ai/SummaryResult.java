package com.evdero.sqlife.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The model's answer to the knowledge-summary skill: what to save in the knowledge base for a
 * connection (a domain note and a session summary) and the commit message for it. The skill asks
 * for a JSON object with these field names; a reply that is not JSON is kept as the session
 * summary alone.
 */
public record SummaryResult(boolean persist,
                            String connectionId,
                            String domain,
                            String parentDomain,
                            List<String> relatedTables,
                            String markdownDelta,
                            String sessionSummary,
                            String commitMessage) {

    private static final ObjectMapper JSON = new ObjectMapper();

    public SummaryResult {
        connectionId = text(connectionId);
        domain = text(domain);
        parentDomain = text(parentDomain);
        // List.copyOf gives an immutable copy and rejects null elements.
        relatedTables = relatedTables == null ? List.of() : List.copyOf(relatedTables);
        markdownDelta = text(markdownDelta);
        sessionSummary = text(sessionSummary);
        commitMessage = text(commitMessage);
    }

    public static SummaryResult parse(String reply) {
        String text = reply == null ? "" : reply.strip();
        // Everything from the first '{' to the last '}' is taken, so JSON wrapped in prose or a
        // code fence is still found.
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start >= 0 && end > start) {
            try {
                JsonNode node = JSON.readTree(text.substring(start, end + 1));
                if (node.isObject()) {
                    List<String> tables = new ArrayList<>();
                    for (JsonNode table : node.path("relatedTables")) {
                        // Blank table names are dropped and the rest are stripped.
                        if (!table.asText().isBlank()) {
                            tables.add(table.asText().strip());
                        }
                    }
                    return new SummaryResult(
                            node.path("persist").asBoolean(true),
                            node.path("connectionId").asText(""),
                            node.path("domain").asText(""),
                            node.path("parentDomain").asText(""),
                            tables,
                            node.path("markdownDelta").asText(""),
                            node.path("sessionSummary").asText(""),
                            node.path("commitMessage").asText(""));
                }
            } catch (Exception ignored) {
                // Not JSON after all: the whole reply is the summary.
            }
        }
        // A reply that is not JSON is saved only when it is non-empty. It has no connection id, so
        // shouldPersist stays false until withDefaults supplies one.
        return new SummaryResult(!text.isEmpty(), "", "", "", List.of(), "", text, "");
    }

    /** Fills a blank connection id and domain with the given ones. */
    public SummaryResult withDefaults(String defaultConnectionId, String defaultDomain) {
        // Null defaults are safe here because the constructor turns null into "".
        return new SummaryResult(persist,
                connectionId.isBlank() ? defaultConnectionId : connectionId,
                domain.isBlank() ? defaultDomain : domain,
                parentDomain, relatedTables, markdownDelta, sessionSummary, commitMessage);
    }

    /** Something durable to save for a known connection. */
    public boolean shouldPersist() {
        // Needs a connection id, and then either a session summary or a domain note that has both
        // a domain and a delta.
        return persist && !connectionId.isBlank()
                && (!sessionSummary.isBlank() || (!domain.isBlank() && !markdownDelta.isBlank()));
    }

    /** Domain knowledge changed, which is worth a commit in the knowledge repository. */
    public boolean shouldCommit() {
        return shouldPersist() && !domain.isBlank() && !markdownDelta.isBlank();
    }

    private static String text(String value) {
        return value == null ? "" : value.strip();
    }
}
