package com.evdero.sqlife.ai;

import com.evdero.ai.api.Message;
import com.evdero.ai.api.ToolCall;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/**
 * Keeps the history sent to a model inside a token budget. Once the estimate is over the budget,
 * the leading system messages and the most recent messages stay as they are, and everything in
 * between is replaced by one system message holding a model-written summary of it.
 */
@Slf4j
public final class ContextCompactor {

    static final String SUMMARY_PREFIX = "Summary of the earlier conversation:\n";

    private ContextCompactor() {
    }

    /** About four characters per token, as the session catalog counts them. */
    public static int estimateTokens(List<Message> messages) {
        int total = 0;
        for (Message message : messages) {
            total += estimateTokens(message);
        }
        return total;
    }

    static int estimateTokens(Message message) {
        int chars = message.content() == null ? 0 : message.content().length();
        chars += message.reasoningContent() == null ? 0 : message.reasoningContent().length();
        for (ToolCall call : message.toolCalls()) {
            chars += call.name().length() + String.valueOf(call.arguments()).length();
        }
        for (Message.Attachment attachment : message.attachments()) {
            chars += attachment.base64Data() == null ? 0 : attachment.base64Data().length();
        }
        // Rounds up and never returns zero: 10 characters count as (10 + 3) / 4 = 3 tokens, and an
        // empty message still counts as 1.
        return Math.max(1, (chars + 3) / 4);
    }

    /**
     * @param maxTokens  budget for the whole history
     * @param keepRecent how many of the latest messages are always kept verbatim
     * @param summarizer writes the summary of the messages it is given
     */
    public static CompletableFuture<List<Message>> compactAsync(List<Message> messages, int maxTokens, int keepRecent,
                                                               Function<List<Message>, String> summarizer,
                                                               Executor executor) {
        if (estimateTokens(messages) <= maxTokens) {
            return CompletableFuture.completedFuture(messages);
        }
        int head = 0;
        while (head < messages.size() && messages.get(head).role() == Message.Role.SYSTEM) {
            head++;
        }
        // First index of the kept tail, never before the system prefix; a negative keepRecent
        // counts as 0. With 10 messages, 1 leading system message and keepRecent 4, tail is 6 and
        // messages 1 to 5 are summarised.
        int tail = Math.max(head, messages.size() - Math.max(0, keepRecent));
        // The kept part must not start with tool results whose calls would be summarised away.
        while (tail > head && messages.get(tail).role() == Message.Role.TOOL) {
            tail--;
        }
        // Nothing lies between the system prefix and the kept tail, so the list comes back
        // unchanged even though it is over budget.
        if (tail <= head) {
            return CompletableFuture.completedFuture(messages);
        }
        // leading and recent are views of the caller's list that are read only when the summary
        // finishes, so the caller must not change that list until the future completes. middle is
        // copied because the summarizer reads it on the executor.
        List<Message> leading = messages.subList(0, head);
        List<Message> middle = List.copyOf(messages.subList(head, tail));
        List<Message> recent = messages.subList(tail, messages.size());
        return CompletableFuture.supplyAsync(() -> summarizer.apply(middle), executor)
                .handle((summary, error) -> {
                    List<Message> compacted = new ArrayList<>(leading);
                    // A failed summary drops the middle messages instead of failing the future, so
                    // the result is still smaller. A null or blank summary drops them the same
                    // way.
                    if (error != null) {
                        log.warn("Context summary failed; older messages are left out", error);
                    } else if (summary != null && !summary.isBlank()) {
                        compacted.add(Message.system(SUMMARY_PREFIX + summary.strip()));
                    }
                    compacted.addAll(recent);
                    return List.copyOf(compacted);
                });
    }
}
