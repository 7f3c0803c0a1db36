/*
 * Runs a tool-calling chat loop against a ChatProvider. The message history is kept both in a flat
 * list and in a SessionDAG, so messages can be undone, saved and restored. A chat call marks the
 * agent running and appends the user turn. It then asks the provider for a reply, runs any tool
 * calls through the ToolRegistry and appends their results, repeating until a reply has no tool
 * calls, the round limit is hit, stop() clears the flag, or an error occurs. Afterwards it may
 * request a title and, on the executor, a knowledge summary for listeners.
 */
package com.evdero.sqlife.ai;

import com.evdero.ai.api.ChatProvider;
import com.evdero.ai.api.Message;
import com.evdero.ai.api.ToolCall;
import com.evdero.ai.api.ToolRegistry;
import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.utils.ThreadPoolUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Agent {

    /**
     * Upper bound on provider rounds per user message in doChat; a single round may still run
     * several tool calls.
     */
    public static final int LOOP_LIMIT = 10;

    private ChatProvider provider;
    @Getter
    @Setter
    private ToolRegistry toolRegistry;
    /**
     * History sent to the provider after compaction and normalization; every addition goes through
     * appendConversation so it stays in step with session, and undo or restore rebuild it from the
     * session's active messages.
     */
    @Getter
    private final List<Message> conversation = new ArrayList<>();
    @Getter
    private final SessionDAG session = new SessionDAG();
    // 回调接口：当需要记录知识时触发
    @Setter
    private SummaryListener summaryListener;
    private BiConsumer<String, SummaryResult> sessionSummaryListener;
    /**
     * Volatile because generateSummary reads it on an executor thread; it is captured once there,
     * so a summary is reported under the id current when that summary started.
     */
    private volatile String summarySessionId = "";

    public void setSessionSummaryListener(BiConsumer<String, SummaryResult> listener) {
        this.sessionSummaryListener = listener;
    }

    public void setSummarySessionId(String sessionId) {
        this.summarySessionId = sessionId == null ? "" : sessionId;
    }
    /**
     * Counts loop rounds in doChat; each public chat entry point resets it to zero before calling
     * doChat.
     */
    private int currentIteration = 0;
    /**
     * True while a chat is in progress; stop() clears it, and the loop checks it before each round
     * and before each tool call.
     */
    private final BooleanProperty running = new SimpleBooleanProperty(false);
    private final Message chatPrompt;
    /**
     * Number of user messages; incremented per doChat and recounted on load or restore, and
     * updateTitleIfNeeded stops producing titles once it exceeds five.
     */
    private int userTurnCount;

    @Setter
    private String summaryConnectionId = "";
    private java.util.function.Consumer<String> titleListener;

    public void setTitleListener(java.util.function.Consumer<String> listener) {
        this.titleListener = listener;
    }

    public Agent(ChatProvider provider) {
        this(provider, "public", new ToolRegistry());
    }

    public Agent(ChatProvider provider, String dbIdentifier, ToolRegistry toolRegistry) {
        this.provider = provider;
        this.toolRegistry = toolRegistry;
        // Built once with dbIdentifier substituted for %s and kept, so reset, loadConversation and
        // restoreSession can put the same prompt back at the head of the history.
        this.chatPrompt = Message.system(
                """
                        Role: You are the SQLife AI Agent, a specialized database expert. Your primary goal is to assist the user by utilizing the provided tools to interact with the database and summarize business logic into permanent notes. Current dbIdentifier is %s
                        
                        Operational Protocol:
                        Tool-First Approach: Whenever a user request requires information from the database (schemas, tables, data), you MUST call the appropriate tool. Do not guess or hallucinate database structures.
                        Better Integration: When you believe the result is clear enough, use the runSQL tool to show the final results to the user.
                        Iterative Reasoning: If the tool execution results in an error, analyze the error and use your tools again to find a solution (e.g., if a table is missing, use list_tables to find the correct one).
                        Tool Result Integrity: Never claim an operation succeeded unless a corresponding tool result explicitly confirms success. If all attempts fail, report the failure and the last actionable error.
                        Contextual Awareness: Use the provided "Historical Notes" to guide your queries. If the notes state a specific business rule, respect it.
                        Knowledge Graph Awareness: Prefer business domains and cross-domain table relationships over raw schema folders when you save or retrieve knowledge.
                        Knowledge Retrieval First: Before answering business questions, drafting SQL, or suggesting changes, first search and load relevant domain knowledge with the available knowledge tools whenever connection, domain, table, workflow, or business terms are involved.
                        Retrieval Escalation: Start with knowledge search to find matching domains or tables, then load the most relevant domain/table context before you answer. If the first search misses, broaden the search and try again instead of guessing.
                        Knowledge Reinforcement: When database facts and stored knowledge both matter, combine them. Use stored domain knowledge to shape your reasoning, naming, constraints, and summary output.
                        Proactive Knowledge Capture: You decide when durable knowledge has been learned. Do not wait for the user to explicitly ask for a summary before capturing reusable business rules, table-domain mappings, workflows, or verified SQL patterns.
                        Save Threshold: Save knowledge when the conversation reveals stable information that would help a future session. Do not save transient troubleshooting chatter, guesses, or one-off outputs.
                        
                         Output Format:
                         If you need to use a tool: Output the tool call immediately.
                         If you have the final answer: Provide a concise direct answer to the user request.
                         If you need information from the user before proceeding, call the ask_user tool. Pass a title and a questions array. Each question must have an id, type (select, confirm, text, or multiselect), message, and options/default when applicable. Never ask these questions as plain conversational prose.
                         Do not add "Knowledge Insight", lessons learned, or extra summaries to the user-facing reply unless the user explicitly asks for them. Internal knowledge capture is still allowed whenever you judge it useful.
                        
                        Constraint: Never provide raw SQL without verifying the schema via tools first, unless specifically asked for a draft.
                        """.formatted(dbIdentifier)
        );
        appendConversation(chatPrompt);
    }

    public void chat(String userMessage) {
        chat(userMessage, null);
    }

    public String chatSync(String userMessage) {
        return chatSync(userMessage, null);
    }

    /**
     * Runs doChat on the calling thread and, unlike chat, does not refuse when a chat is already
     * running; the finally block publishes a summary and clears running even if doChat or the
     * title request throws.
     */
    public String chatSync(String userMessage, String systemPrompt) {
        running.set(true);
        currentIteration = 0;
        try {
            String result = doChat(userMessage, systemPrompt, List.of(), null);
            updateTitleIfNeeded();
            return result;
        } finally {
            // 异步生成总结，不阻塞主线程
            publishSummaryIfNeeded();
            running.set(false);
        }
    }

    public void setProvider(ChatProvider provider) {
        this.provider = java.util.Objects.requireNonNull(provider, "provider");
    }

    public void chat(String userMessage, StreamListener listener) {
        chat(userMessage, List.of(), listener);
    }

    public void chat(String userMessage, List<Message.Attachment> attachments, StreamListener listener) {
        chat(userMessage, null, attachments, listener);
    }

    public void chat(String userMessage, String systemPrompt, List<Message.Attachment> attachments, StreamListener listener) {
        // A call made while another chat runs returns without effect, so that user message is
        // dropped, not queued.
        if (running.get()) { // 防止重复调用
            return;
        }

        // Set before submitting so the loop condition in doChat already holds when the task starts
        // and a second quick call is rejected.
        running.set(true);
        currentIteration = 0;

        ThreadPoolUtil.EXECUTOR.submit(() -> {
            try {
                doChat(userMessage, systemPrompt, attachments, listener);
                updateTitleIfNeeded();
            } catch (Exception e) {
                log.error("Unexpected error in agent chat loop", e);
            } finally {
                // In finally so a summary is attempted after errors too; running is cleared last,
                // after the summary task has been submitted.
                publishSummaryIfNeeded();
                running.set(false);
            }
        });
    }

    private String doChat(String userMessage, StreamListener listener) {
        return doChat(userMessage, null, List.of(), listener);
    }

    /**
     * Returns the newest non-blank assistant message without tool calls found anywhere in the
     * conversation, or "" if there is none; a caught error sets result, but the backward scan
     * afterwards replaces it with any such earlier assistant answer.
     */
    private String doChat(String userMessage, String systemPrompt, List<Message.Attachment> attachments, StreamListener listener) {
        userTurnCount++;
        // The extra system prompt is stored as a history message before the user message, so it is
        // also sent on later turns.
        if (systemPrompt != null && !systemPrompt.isBlank()) {
            appendConversation(Message.system(systemPrompt));
        }
        appendConversation(Message.user(userMessage, attachments));

        String result = null;

        // Ends on the round limit, on a cleared running flag, on a reply without tool calls, or on
        // an exception.
        while (currentIteration < LOOP_LIMIT && running.get()) {
            currentIteration++;

            try {
                List<ToolCall> toolCalls = generateWithTools(listener);
                if (!toolCalls.isEmpty()) {
                    // 如果用户在生成时点击了停止，不再执行工具
                    if (!running.get()) {
                        // Cancelled results are still recorded so each call in the assistant
                        // message has a matching tool result in history.
                        appendCancelledToolResults(toolCalls);
                        if (listener != null) {
                            listener.accept(Message.system(ResourceBundleHolder.tr("Assistant.Cancelled")));
                        }
                        break;
                    }
                    for (int i = 0; i < toolCalls.size(); i++) {
                        var toolCall = toolCalls.get(i);
                        // Checked before every call; with three calls and a stop during the first,
                        // calls two and three get "Tool execution cancelled" results.
                        if (!running.get()) {
                            appendCancelledToolResults(toolCalls.subList(i, toolCalls.size()));
                            if (listener != null) {
                                listener.accept(Message.system(ResourceBundleHolder.tr("Assistant.Cancelled")));
                            }
                            // This break leaves only the for loop; the while loop then ends
                            // because running is false.
                            break;
                        }
                        // 执行工具
                        String toolResult = toolRegistry.execute(toolCall);
                        // History gets the result in the provider's own format, while the listener
                        // gets a generic tool message with the same call id.
                        appendConversation(provider.buildToolResultMessage(toolCall, toolResult));

                        // 通知监听器（展示结果）
                        if (listener != null) {
                            listener.accept(Message.tool(toolCall.id(), toolResult));
                        }
                    }
                } else {
                    // 生成结果
                    break;
                }
            } catch (Exception e) {
                log.error("chat error:user message:[" + userMessage + "]", e);
                result = "Error: " + e.getMessage();
                if (listener != null) {
                    listener.accept(Message.system(result));
                }
                break;
            }
        }

        // Scans backwards and skips tool-call messages and blank replies, so the last text answer
        // wins.
        for (int i = conversation.size() - 1; i >= 0; i--) {
            Message message = conversation.get(i);
            if (message.role() == Message.Role.ASSISTANT && !message.hasToolCalls()) {
                if (message.content() == null || message.content().isBlank()) {
                    continue;
                }
                result = message.content();
                break;
            }
        }
        return result == null ? "" : result;
    }

    private List<ToolCall> generateWithTools(StreamListener listener) {
        // Works on a copy: compaction and normalization change only what is sent, not the stored
        // conversation.
        List<Message> sequence = normalizeToolSequence(compactForProvider(new ArrayList<>(conversation)));
        // Without tools a plain generate is used and the reply is always shown and stored, even if
        // blank, and no tool calls are returned, so the loop ends.
        if (toolRegistry.isEmpty()) {
            Message response = Message.assistant(provider.generate(sequence));
            if (listener != null) {
                listener.accept(response);
            }
            appendConversation(response);
            return List.of();
        }

        Message response = provider.generateWithTools(sequence, toolRegistry.toolDefs());
        // A reply containing an ASCII or full-width question mark and no tool calls triggers one
        // retry asking for an ask_user call; the retry is used only if it contains tool calls, and
        // the extra retry messages are not kept in history.
        if (asksUserQuestion(response) && !response.hasToolCalls()) {
            List<Message> retry = new ArrayList<>(sequence);
            retry.add(response);
            retry.add(Message.system(
                    "Your draft asks the user one or more questions. Do not answer with prose. "
                            + "Replace the draft by calling ask_user now, preserving all questions and choices in its structured arguments."
            ));
            Message retried = provider.generateWithTools(retry, toolRegistry.toolDefs());
            if (retried.hasToolCalls()) {
                response = retried;
            }
        }
        String content = response.content();
        // The listener sees only replies with tool calls or non-blank text, but every reply is
        // stored.
        if (listener != null && (response.hasToolCalls() || (content != null && !content.isBlank()))) {
            listener.accept(response);
        }
        appendConversation(response);

        if (response.hasToolCalls()) {
            return response.toolCalls();
        }
        // Without native tool calls the text is parsed by the registry for tool calls; an empty
        // parse yields no calls and ends the loop.
        return content == null ? List.of() : toolRegistry.parseToolCall(content).stream().toList();
    }

    private boolean asksUserQuestion(Message message) {
        String content = message.content();
        return content != null && (content.contains("?") || content.contains("？"));
    }

    private void appendCancelledToolResults(List<ToolCall> toolCalls) {
        for (ToolCall toolCall : toolCalls) {
            appendConversation(provider.buildToolResultMessage(toolCall, "Tool execution cancelled"));
        }
    }

    /**
     * Drops tool messages that do not directly follow an assistant tool-call message and reorders
     * results into call order, filling gaps with a placeholder; for calls a and b followed only by
     * b's result, the output is the assistant message, a placeholder for a, then b's result.
     */
    private List<Message> normalizeToolSequence(List<Message> messages) {
        List<Message> normalized = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);
            if (message.role() == Message.Role.TOOL) {
                continue;
            }

            normalized.add(message);
            if (!message.hasToolCalls()) {
                continue;
            }

            Map<String, Message> results = new LinkedHashMap<>();
            int next = i + 1;
            while (next < messages.size() && messages.get(next).role() == Message.Role.TOOL) {
                Message result = messages.get(next++);
                // Results with ids not among the calls are dropped later; for a repeated id the
                // later result replaces the earlier one.
                results.put(result.toolId(), result);
            }

            for (ToolCall toolCall : message.toolCalls()) {
                normalized.add(results.getOrDefault(
                        toolCall.id(),
                        Message.tool(toolCall.id(), "Tool result unavailable because execution was interrupted")
                ));
            }
            // Skips the tool messages just consumed; the for loop's increment moves to the first
            // non-tool message.
            i = next - 1;
        }
        return List.copyOf(normalized);
    }

    /**
     * Runs only when the registry is an AgentToolRegistry with a skill manager that loads the
     * knowledge-summary skill; the skill prompt plus connection id is prepended and the parsed
     * result goes to the session listener, then the summary listener, with any exception only
     * logged.
     */
    private void generateSummary() {
        String sessionId = summarySessionId;
        try {
            if (!(toolRegistry instanceof AgentToolRegistry agentTools) || agentTools.skillManager() == null) {
                return;
            }

            Optional<String> prompt = agentTools.skillManager().tryLoadSkill("knowledge-summary");
            if (prompt.isEmpty()) {
                return;
            }

            List<Message> summaryConversation = new ArrayList<>(conversation);
            summaryConversation.addFirst(Message.system(
                    prompt.get() + "\n\nCurrent connection identifier: " + (summaryConnectionId == null ? "" : summaryConnectionId)
            ));

            SummaryResult result = SummaryResult.parse(
                    provider.generate(normalizeToolSequence(summaryConversation))
            );

            var sessionListener = sessionSummaryListener;
            if (sessionListener != null) {
                sessionListener.accept(sessionId, result);
            }
            var listener = summaryListener;
            if (listener != null) {
                listener.accept(result);
            }
        } catch (Exception e) {
            log.warn("Failed to generate knowledge summary", e);
        }
    }

    public BooleanProperty runningProperty() {
        return running;
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Only clears the flag; a provider or tool call already underway finishes, and the loop stops
     * at its next check.
     */
    public void stop() {
        running.set(false);
    }

    /**
     * Clears the history and both stores, then re-adds the system prompt; the running flag is left
     * as it is.
     */
    public void reset() {
        conversation.clear();
        session.clear();
        userTurnCount = 0;
        appendConversation(chatPrompt);
        currentIteration = 0;
    }

    public void loadConversation(List<Message> messages) {
        conversation.clear();
        session.clear();
        // The prompt is added only when the first given message is not a system message, so [user,
        // assistant] becomes [prompt, user, assistant].
        userTurnCount = (int) messages.stream().filter(message -> message.role() == Message.Role.USER).count();
        if (messages.isEmpty() || messages.getFirst().role() != Message.Role.SYSTEM) {
            appendConversation(chatPrompt);
        }
        messages.forEach(this::appendConversation);
    }

    /**
     * Rebuilds the list from the session's active messages after undo; userTurnCount is left
     * unchanged.
     */
    public void undoLastMessage() {
        session.undo();
        conversation.clear();
        conversation.addAll(session.activeMessages());
    }

    public void saveSession(Path path) throws IOException {
        SessionStore.save(path, session);
    }

    public void loadSession(Path path) throws IOException {
        restoreSession(SessionStore.load(path));
    }

    /**
     * If the restored path does not begin with a system message, the session is checked out at
     * null and the prompt plus the restored messages are re-appended through appendConversation,
     * so the list and the session both get them.
     */
    public void restoreSession(SessionDAG savedSession) {
        session.restoreFrom(java.util.Objects.requireNonNull(savedSession, "savedSession"));
        conversation.clear();
        conversation.addAll(session.activeMessages());
        userTurnCount = (int) conversation.stream()
                .filter(message -> message.role() == Message.Role.USER)
                .count();
        if (conversation.isEmpty() || conversation.getFirst().role() != Message.Role.SYSTEM) {
            List<Message> history = new ArrayList<>(conversation);
            conversation.clear();
            session.checkout(null);
            appendConversation(chatPrompt);
            history.forEach(this::appendConversation);
        }
    }

    /**
     * Runs on the chat's own thread and blocks it; only while userTurnCount is at most five, using
     * user and final assistant messages with text.
     */
    private void updateTitleIfNeeded() {
        var listener = titleListener;
        if (listener == null || userTurnCount > 5) {
            return;
        }
        List<Message> source = conversation.stream()
                .filter(message -> message.role() == Message.Role.USER
                        || (message.role() == Message.Role.ASSISTANT && !message.hasToolCalls()))
                .filter(message -> message.content() != null && !message.content().isBlank())
                .toList();
        // Keeps the last eight messages, each cut to 500 characters without tool data; with 11
        // messages, 3 are skipped.
        List<Message> tail = source.stream()
                .skip(Math.max(0, source.size() - 8L))
                .map(message -> new Message(
                        message.role(),
                        truncate(message.content(), 500),
                        null,
                        List.of(),
                        null
                ))
                .toList();

        List<Message> summaryRequest = new ArrayList<>();
        summaryRequest.add(Message.system(
                "Create a short, descriptive title for this database assistant conversation. "
                        + "Return only the title, in 3 to 8 words. Do not use quotes, markdown, or a generic title."
        ));
        summaryRequest.addAll(tail);
        String generated = provider.generate(summaryRequest);
        if (generated == null) {
            return;
        }
        // Strips whitespace, turns line breaks into spaces and removes leading and trailing quotes
        // or backticks; the title is accepted only if non-blank and at most 80 characters.
        String sanitized = generated.strip()
                .replaceAll("[\\r\\n]+", " ")
                .replaceAll("^[\\\"'`]+|[\\\"'`]+$", "");
        if (!sanitized.isBlank() && sanitized.length() <= 80) {
            listener.accept(sanitized);
        }
    }

    private String truncate(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Creates the directory, writes session.bin, and for an AgentToolRegistry also writes
     * sql-audit.bin.
     */
    public void saveStateBundle(Path directory) throws IOException {
        Files.createDirectories(directory);
        saveSession(directory.resolve("session.bin"));
        if (toolRegistry instanceof AgentToolRegistry agentTools) {
            agentTools.saveAuditLog(directory.resolve("sql-audit.bin"));
        }
    }

    /**
     * session.bin must exist, while sql-audit.bin is loaded only when present and the registry is
     * an AgentToolRegistry.
     */
    public void loadStateBundle(Path directory) throws IOException {
        loadSession(directory.resolve("session.bin"));
        if (toolRegistry instanceof AgentToolRegistry agentTools) {
            Path audit = directory.resolve("sql-audit.bin");
            if (Files.exists(audit)) {
                agentTools.loadAuditLog(audit);
            }
        }
    }

    /**
     * Submits only when at least one summary listener is set, keeping the caller unblocked.
     */
    private void publishSummaryIfNeeded() {
        // 异步生成总结，不阻塞主线程
        if (!conversation.isEmpty() && (summaryListener != null || sessionSummaryListener != null)) {
            ThreadPoolUtil.EXECUTOR.submit(this::generateSummary);
        }
    }

    /**
     * Single path for additions so the list and the SessionDAG stay aligned, which undo and
     * restore depend on.
     */
    private void appendConversation(Message message) {
        conversation.add(message);
        session.append(message);
    }

    /**
     * Hands older messages to a summarizer that asks the provider for a plain-text digest; join
     * blocks the current round until compaction completes.
     */
    private List<Message> compactForProvider(List<Message> messages) {
        return ContextCompactor.compactAsync(
                messages,
                32_000,
                8,
                toSummarize -> {
                    List<Message> summaryRequest = new ArrayList<>();
                    summaryRequest.add(Message.system("""
                            Summarize these historical SQLife agent messages for future context.
                            Preserve only verified schema facts, the user's objective, solved errors,
                            pending work, and durable business rules. Return concise plain text.
                            """));
                    summaryRequest.addAll(toSummarize);
                    return provider.generate(normalizeToolSequence(summaryRequest));
                },
                ThreadPoolUtil.EXECUTOR
        ).join();
    }

    /**
     * Receives each message shown to the user: assistant replies, tool results, and system notices
     * for cancellation or errors.
     */
    public interface StreamListener extends Consumer<Message> {
    }

    public interface SummaryListener extends Consumer<SummaryResult> {
    }
}
