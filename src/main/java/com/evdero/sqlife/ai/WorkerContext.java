/*
 * Holds one worker's starting conversation together with its task id, role, capability names and
 * verified facts. The compact constructor replaces null collections with empty ones and copies the
 * others into unmodifiable collections, so later changes to the caller's collections do not reach
 * the record. Each forTask factory seeds two messages: a system message naming the task's role,
 * then the task prompt as the user message.
 */
package com.evdero.sqlife.ai;

import com.evdero.ai.api.Message;

import java.util.List;
import java.util.Set;

public record WorkerContext(String taskId, AgentTask.WorkerRole role,
                            List<Message> messages, Set<String> capabilities,
                            List<String> verifiedFacts) {
    /**
     * Starts the worker with no capabilities and no verified facts.
     */
    public WorkerContext(String taskId, AgentTask.WorkerRole role, List<Message> messages) {
        this(taskId, role, messages, Set.of(), List.of());
    }

    public WorkerContext {
        messages = messages == null ? List.of() : List.copyOf(messages);
        capabilities = capabilities == null ? Set.of() : Set.copyOf(capabilities);
        verifiedFacts = verifiedFacts == null ? List.of() : List.copyOf(verifiedFacts);
    }

    public static WorkerContext forTask(AgentTask task) {
        return new WorkerContext(
                task.id(),
                task.role(),
                List.of(
                        Message.system("You are a SQLife " + task.role().name()
                                + " specialist."),
                        Message.user(task.prompt())
                ),
                Set.of(),
                List.of()
        );
    }

    /**
     * Unlike the one-argument factory, this system message tells the worker to use only the
     * supplied capabilities and verified facts.
     */
    public static WorkerContext forTask(
            AgentTask task,
            Set<String> capabilities,
            List<String> verifiedFacts) {
        return new WorkerContext(
                task.id(),
                task.role(),
                List.of(
                        Message.system("You are a SQLife " + task.role().name()
                                + " specialist. Use only the supplied capabilities "
                                + "and verified facts."),
                        Message.user(task.prompt())
                ),
                capabilities,
                verifiedFacts
        );
    }
}
