/*
 * Guide provider for the data grid that takes the user through editing and saving a row. check
 * answers availability and editability from the view's guide hooks, and execute polls the view
 * until an edit is pending or a save has finished. A successful save wait persists the completion
 * key, so guide-available turns false on later runs.
 */
package com.evdero.sqlife.guide;

import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.component.FastDataView;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;

public final class FastDataViewGuideProvider implements GuideComponentProvider {

    private static final String GUIDE_COMPLETED = "guide.edit-save-data.completed";

    private final FastDataView dataView;

    public FastDataViewGuideProvider(FastDataView dataView) {
        this.dataView = dataView;
    }

    @Override
    public String componentId() {
        return "FastDataView";
    }

    @Override
    public CompletionStage<GuideCheckResult> check(String check, GuideRunContext context) {
        var result = switch (check) {
            // Once the completion key reads true the guide is no longer offered, even when a
            // result is ready.
            case "guide-available" -> conditionResult(!isCompleted() && dataView.guideResultReady());
            case "editable" -> conditionResult(dataView.guideIsEditable());
            case "fixture-row-available" -> conditionResult(dataView.guideFixtureRowAvailable());
            default -> new GuideCheckResult(GuideConditionState.ERROR,
                    "Guide.Common.PrecheckTitle",
                    "Guide.Common.PrecheckMessage",
                    Map.of());
        };
        return CompletableFuture.completedFuture(result);
    }

    @Override
    public CompletionStage<GuideActionResult> execute(String action, Map<String, Object> params, GuideRunContext context) {
        var future = new CompletableFuture<GuideActionResult>();
        if ("wait-for-user-edit".equals(action)) {
            return waitFor(dataView::guideHasPendingChanges, future);
        }
        if ("wait-for-save".equals(action)) {
            // The future is completed inside runLater, so markCompleted in this thenApply stage
            // runs on the FX thread.
            return waitFor(dataView::guideSaveCompleted, future)
                    .thenApply(result -> {
                        if (result.success()) {
                            markCompleted();
                        }
                        return result;
                    });
        }
        // Unsupported actions fail through runLater instead of returning an already completed
        // future.
        Platform.runLater(() -> future.complete(
                GuideActionResult.failure("Guide.UnsupportedAction", action)));
        return future;
    }

    private CompletionStage<GuideActionResult> waitFor(BooleanSupplier condition, CompletableFuture<GuideActionResult> future) {
        // Checks the condition on the FX thread, retrying every 200 ms until it holds.
        Runnable check = new Runnable() {
            @Override
            public void run() {
                Platform.runLater(() -> {
                    if (condition.getAsBoolean()) {
                        future.complete(GuideActionResult.completed());
                    } else {
                        // Re-submits this same Runnable, not the lambda, so each retry goes
                        // through runLater again after a 200 ms delay on the common async pool;
                        // polling goes on until the condition holds.
                        CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(this);
                    }
                });
            }
        };
        // Even the first check is deferred through runLater, so a condition that already holds
        // still completes the future only after this method returns.
        check.run();
        return future;
    }

    private boolean isCompleted() {
        // Prefs not yet loaded count as not completed.
        return DesktopApp.prefs != null
                && Boolean.parseBoolean(DesktopApp.prefs.getProperty(GUIDE_COMPLETED, "false"));
    }

    private void markCompleted() {
        DesktopApp.persistGuideState(GUIDE_COMPLETED);
    }

    @Override
    public Optional<Node> resolveTarget(String kind, String selector, GuideRunContext context) {
        if (!"component".equals(kind)) {
            return Optional.empty();
        }
        // "#dataTable" comes from the view's guide hook instead of a lookup; Optional.of means
        // that hook must not return null.
        if ("#dataTable".equals(selector)) {
            return Optional.of(dataView.getGuideDataTable());
        }
        return Optional.ofNullable(dataView.lookup(selector));
    }

    private static GuideCheckResult conditionResult(boolean value) {
        return value ? GuideCheckResult.trueResult() : GuideCheckResult.falseResult();
    }
}
