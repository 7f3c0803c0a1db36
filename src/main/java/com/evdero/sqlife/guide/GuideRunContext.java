/*
 * Holds the data for one guide run: identifiers, the execution mode, the component provider, a
 * shared key-value map and a list of cleanup actions. Both the executor and the provider receive
 * this object. The executor writes interruption and failure details into the values map, and
 * cleanup runs the registered actions when the run ends.
 */
package com.evdero.sqlife.guide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable context for one guide run.
 */
public final class GuideRunContext {

    private final String guideId;
    private final String componentContextId;
    private final GuideExecutionMode executionMode;
    private final GuideComponentProvider provider;
    /**
     * A plain HashMap; entries such as interrupt.messageKey and failure.detail are written here
     * when a run ends early.
     */
    private final Map<String, Object> values = new HashMap<>();
    private final List<AutoCloseable> cleanup = new ArrayList<>();

    public GuideRunContext(String guideId,
                           String componentContextId,
                           GuideExecutionMode executionMode,
                           GuideComponentProvider provider) {
        this.guideId = guideId;
        this.componentContextId = componentContextId;
        this.executionMode = executionMode;
        this.provider = provider;
    }

    public String guideId() {
        return guideId;
    }

    public String componentContextId() {
        return componentContextId;
    }

    public GuideExecutionMode executionMode() {
        return executionMode;
    }

    public GuideComponentProvider provider() {
        return provider;
    }

    /** Values visible only to this run. */
    public Map<String, Object> values() {
        return values;
    }

    /**
     * Adds a cleanup action. Actions are closed in reverse registration order.
     */
    public void addCleanup(AutoCloseable closeable) {
        cleanup.add(closeable);
    }

    /**
     * Runs actions from the last registered to the first, swallowing any exception, then empties
     * the list so a second call does nothing unless new actions were added.
     */
    public void cleanup() {
        for (int i = cleanup.size() - 1; i >= 0; i--) {
            try {
                cleanup.get(i).close();
            } catch (Exception ignored) {
                // A rejected resource must not prevent the remaining cleanup.
            }
        }
        cleanup.clear();
    }
}
