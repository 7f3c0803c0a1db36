package com.evdero.ai.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface ChatProvider extends AutoCloseable {

    /** Provider unique name, e.g. "OpenAI", "DeepSeek", "Ollama", "Grok". */
    String name();

    /**
     * Initialise the provider with the default temperature of 0.7.
     * @param apiKey  API key
     * @param baseUrl custom base URL
     * @param model   model ID to use
     */
    default void setup(String apiKey, String baseUrl, String model) {
        setup(apiKey, baseUrl, model, 0.7);
    }

    /**
     * Initialise the provider.
     * @param apiKey  API key
     * @param baseUrl custom base URL
     * @param model   model ID to use
     * @param temperature sampling temperature
     */
    void setup(String apiKey, String baseUrl, String model, double temperature);

    /** Fetch list of available models for the current configuration. */
    List<ModelInfo> availableModels();

    /**
     * Generate a response from a conversation.
     * @param messages conversation history in chronological order
     * @return assistant's reply text
     */
    String generate(List<Message> messages);

    /**
     * Generate a structured Message, allowing the model to request native tool calls.
     * Default implementation falls back to a prompt-instructed generate() and returns an assistant message.
     */
    default Message generateWithTools(List<Message> messages, List<ToolDefinition> tools) {
        // Tool instructions go in a leading system message; with no tools the prompt is empty and
        // the history is sent unchanged.
        String systemPrompt = buildToolSystemPrompt(tools);
        List<Message> allMessages = new ArrayList<>();
        if (!systemPrompt.isBlank()) {
            allMessages.add(Message.system(systemPrompt));
        }
        allMessages.addAll(messages);
        // The fallback never returns native tool calls; callers must parse tool requests out of
        // the reply text.
        return Message.assistant(generate(allMessages));
    }

    /** Returns the text content of generateWithTools, or an empty string when there is none. */
    default String generateWithToolsOLD(List<Message> messages, List<ToolDefinition> tools) {
        Message message = generateWithTools(messages, tools);
        // A null content, as in a tool-calls-only message, is mapped to an empty string.
        return message.content() == null ? "" : message.content();
    }

    /**
     * A fresh default adapter is built on every call, so the parse and format helpers below all
     * use its XML tag conventions unless this is overridden.
     */
    default ToolAdapter getToolAdapter() { return new ToolAdapter(); }

    default List<ToolCall> parseToolCalls(String response) {
        return getToolAdapter().parseToolCalls(response);
    }

    default boolean isStopped(String response) {
        return getToolAdapter().isStopped(response);
    }

    default String extractFinalAnswer(String response) {
        return getToolAdapter().extractFinalAnswer(response);
    }

    default List<Map<String, Object>> toToolsFormat(List<ToolDefinition> tools) {
        return getToolAdapter().toToolsFormat(tools);
    }

    /**
     * Builds the message that carries a tool result back into the conversation.
     * Default wraps the adapter's tool_result text in a user message.
     */
    default Message buildToolResultMessage(ToolCall toolCall, String toolResult) {
        // The result goes back as a user message, not a TOOL message, so providers without native
        // tool support still accept it.
        return Message.user(getToolAdapter().buildToolResultMessage(toolCall, toolResult));
    }

    /**
     * Returns an empty string for null or empty tools. An adapter's own prompt wins when it is
     * non-blank; otherwise a generic prompt asks for the same tag format that
     * ToolAdapter.parseToolCalls reads.
     */
    default String buildToolSystemPrompt(List<ToolDefinition> tools) {
        if (tools == null || tools.isEmpty()) {
            return "";
        }
        String adapterPrompt = getToolAdapter().buildToolCallRequest(tools, "");
        if (adapterPrompt != null && !adapterPrompt.isBlank()) {
            return adapterPrompt;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("You are a tool-calling AI assistant.\n");
        sb.append("When asked to use a tool, you MUST respond with JSON format in a <tool_call> tag.\n\n");
        sb.append("Available tools:\n");
        for (ToolDefinition tool : tools) {
            // Lists only parameter names, not types or descriptions, for example "- add: Adds
            // numbers (params: [a, b])".
            sb.append("- ").append(tool.name()).append(": ").append(tool.description())
                    .append(" (params: ").append(tool.parameters().keySet()).append(")\n");
        }
        sb.append("\nFormat: <tool_call><name>toolName</name><arguments>{\"param1\": \"value1\", \"param2\": \"value2\"}</arguments></tool_call>\n");
        sb.append("Example: <tool_call><name>add</name><arguments>{\"a\": \"5\", \"b\": \"3\"}</arguments></tool_call>\n");
        sb.append("After a tool result is returned in <tool_result>...</tool_result>, continue your reasoning or reply with <stop>final answer</stop>.\n");
        return sb.toString();
    }

    /**
     * Generate a completion.
     * @param systemPrompt optional system instruction
     * @param userPrompt   user content to complete
     * @param options      additional options
     * @return raw completion text
     */
    String complete(String systemPrompt, String userPrompt, CompletionOptions options);

    /** Convenience: quick single-turn call. */
    default String generate(String prompt) {
        return generate(List.of(Message.user(prompt)));
    }

    @Override
    default void close() { /* no-op by default */ }
}
