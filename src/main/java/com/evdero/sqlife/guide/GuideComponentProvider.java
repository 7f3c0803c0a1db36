package com.evdero.sqlife.guide;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

import javafx.scene.Node;

/**
 * Component adapter implemented by the owner of each business feature.
 */
public interface GuideComponentProvider {

    /** Stable identifier referenced by guide scripts, such as DbManager. */
    String componentId();

    /**
     * Returns true when the provider can bring its own component to the required initial state.
     */
    default boolean activate() {
        // The default false means the component cannot prepare itself, so the user may be asked to
        // prepare it.
        return false;
    }

    /**
     * Evaluates the named business condition asynchronously for the running guide.
     */
    CompletionStage<GuideCheckResult> check(
            String checkId,
            GuideRunContext context);

    /**
     * Executes a component-owned business operation.
     */
    CompletionStage<GuideActionResult> execute(
            String actionId,
            Map<String, Object> arguments,
            GuideRunContext context);

    /** Returns the JavaFX node for the given target, if there is one. */
    Optional<Node> resolveTarget(
            String targetId,
            String targetMode,
            GuideRunContext context);
}
