/*
 * Immutable task record with an id, a worker role, a prompt and dependency ids; the compact
 * constructor requires a non-blank id and a role and turns a null prompt into "" and null
 * dependencies into an empty set.
 */
package com.evdero.sqlife.ai;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record AgentTask(
        String id,
        WorkerRole role,
        String prompt,
        Set<String> dependencies
) implements Serializable {

    public AgentTask {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Task id is required");
        }
        role = Objects.requireNonNull(role, "role");
        prompt = prompt == null ? "" : prompt;
        dependencies = dependencies == null ? Set.of() : Set.copyOf(new LinkedHashSet<>(dependencies));
    }

    /**
     * List form; duplicate dependency ids collapse into one set entry.
     */
    public AgentTask(String id, WorkerRole role, String prompt, List<String> dependencies) {
        this(id, role, prompt, dependencies == null ? Set.of() : new LinkedHashSet<>(dependencies));
    }

    public enum WorkerRole {
        SCHEMA_ANALYST,
        MIGRATION_WORKER,
        VALIDATION_WORKER
    }
}
