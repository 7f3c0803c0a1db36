/*
 * Collects guide activations without duplicates, where a duplicate shares both the script id and
 * the component context id; the first one added is kept.
 */
package com.evdero.sqlife.guide;

import java.util.ArrayList;
import java.util.List;

public final class GuideActivationBatch {

    private final List<GuideActivation> activations = new ArrayList<>();

    public void add(GuideActivation activation) {
        var exists = activations.stream().anyMatch(item -> item.script().id().equals(activation.script().id())
                && item.componentContextId().equals(activation.componentContextId()));
        if (!exists) {
            activations.add(activation);
        }
    }

    /**
     * Returns an unmodifiable snapshot in insertion order.
     */
    public List<GuideActivation> activations() {
        return List.copyOf(activations);
    }
}
