package com.evdero.ai.api;

import java.io.Serializable;
import java.util.List;

/**
 * A single conversation message.
 *
 * @param role      message role (SYSTEM, USER, ASSISTANT, TOOL)
 * @param content   text content (may be null/empty when toolCalls is non‑empty)
 * @param toolId    identifier of the tool result (used when role == TOOL)
 * @param toolCalls tool calls requested by the assistant (used when role == ASSISTANT)
 */
public record Message(Role role, String content, String toolId, List<ToolCall> toolCalls, String reasoningContent, List<Attachment> attachments) implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Stores immutable copies of the lists; null lists become empty. */
    public Message {
        // Null lists become empty and given lists are copied, so hasToolCalls and callers can
        // iterate without null checks and later changes to the caller's list do not leak in.
        toolCalls = toolCalls == null ? List.of() : List.copyOf(toolCalls);
        attachments = attachments == null ? List.of() : List.copyOf(attachments);
    }

    public Message(Role role, String content, String toolId, List<ToolCall> toolCalls, String reasoningContent) {
        // Older five-argument form; attachments default to empty.
        this(role, content, toolId, toolCalls, reasoningContent, List.of());
    }

    /** Raw media attached to a message, carried as base64 data. */
    public record Attachment(String fileName, String mediaType, String base64Data) implements Serializable {
    }

    /** Creates a system message. */
    public static Message system(String content) {
        return new Message(Role.SYSTEM, content, null, List.of(), null, List.of());
    }

    /** Creates a user message. */
    public static Message user(String content) {
        return new Message(Role.USER, content, null, List.of(), null, List.of());
    }

    /** Creates a user message with attachments. */
    public static Message user(String content, List<Attachment> attachments) {
        return new Message(Role.USER, content, null, List.of(), null, attachments);
    }

    /** Creates a tool‑result message (no specific tool ID). */
    public static Message tool(String result) {
        return new Message(Role.TOOL, result, null, List.of(), null, List.of());
    }

    /** Creates an assistant text message (no tool calls). */
    public static Message assistant(String content) {
        return new Message(Role.ASSISTANT, content, null, List.of(), null, List.of());
    }

    /** Creates an assistant message that contains tool calls (with optional text). */
    public static Message assistant(String content, List<ToolCall> toolCalls) {
        return new Message(Role.ASSISTANT, content, null, toolCalls, null, List.of());
    }

    public static Message assistant(String content, List<ToolCall> toolCalls, String reasoningContent) {
        return new Message(Role.ASSISTANT, content, null, toolCalls, reasoningContent, List.of());
    }

    /** Creates an assistant message with only tool calls (no text). */
    public static Message assistantToolCalls(List<ToolCall> toolCalls) {
        // Content is null here, so readers of content must handle null for tool-call-only
        // assistant messages.
        return new Message(Role.ASSISTANT, null, null, toolCalls, null, List.of());
    }

    /**
     * Creates a tool-result message for a specific tool call.
     * Adapters can infer the corresponding tool_call_id from this message pairing.
     */
    public static Message tool(String toolCallId, String result) {
        // The toolCallId lands in the toolId component; the one-argument tool(String) leaves it
        // null.
        return new Message(Role.TOOL, result, toolCallId, List.of(), null, List.of());
    }

    /** Returns true when this assistant message contains tool calls. */
    public boolean hasToolCalls() {
        // Tool calls on a non-assistant message are ignored by this check.
        return role == Role.ASSISTANT && !toolCalls.isEmpty();
    }

    public enum Role {
        SYSTEM, USER, ASSISTANT, TOOL
    }
}
