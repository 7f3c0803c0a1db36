/*
 * Guide provider for the Database component that brings the assistant sidebar into view, answers
 * whether it is showing and still to be offered, and blinks the split-pane divider to point at it.
 * A successful blink writes the completion key to preferences, which turns guide-available false
 * on later runs. Targets are looked up by CSS selector inside the Database node.
 */
package com.evdero.sqlife.guide;

import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.component.Database;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.util.Duration;

public final class AssistantSidebarGuideProvider implements GuideComponentProvider {

    /**
     * Preference keys read by the guide-available check; this class writes only COMPLETED, when
     * the blink finishes.
     */
    private static final String OFFERED = "guide.assistant-sidebar.offered";
    private static final String COMPLETED = "guide.assistant-sidebar.completed";

    private final Database database;

    public AssistantSidebarGuideProvider(Database database) {
        this.database = database;
    }

    @Override
    public boolean activate() {
        var dbTab = database.getDbTab();
        var assistantTab = database.getAssistantTab();
        // Without both tabs, or when the assistant tab is not yet in a TabPane, nothing is
        // selected and false is returned.
        if (dbTab == null || assistantTab == null || assistantTab.getTabPane() == null) {
            return false;
        }
        // Captured before selecting anything, so the return value tells the caller whether both
        // tabs were already showing; a dbTab outside any TabPane counts as not selected.
        var before = dbTab.getTabPane() != null
                && dbTab.getTabPane().getSelectionModel().getSelectedItem() == dbTab
                && assistantTab.getTabPane().getSelectionModel().getSelectedItem() == assistantTab;
        if (dbTab.getTabPane() != null) {
            dbTab.getTabPane().getSelectionModel().select(dbTab);
        }
        assistantTab.getTabPane().getSelectionModel().select(assistantTab);
        return before;
    }

    @Override
    public String componentId() {
        return "Database";
    }

    @Override
    public CompletionStage<GuideCheckResult> check(String check, GuideRunContext context) {
        var assistantSelected = database.getAssistantTab().getTabPane() != null
                && database.getAssistantTab().getTabPane().getSelectionModel().getSelectedItem() == database.getAssistantTab();
        var result = switch (check) {
            case "assistant-tab-selected" -> CompletableFuture.completedFuture(assistantSelected
                    ? GuideCheckResult.trueResult()
                    : GuideCheckResult.falseResult());
            // True only when the assistant tab is selected and neither preference key reads
            // "true"; a missing key defaults to false.
            case "guide-available" -> CompletableFuture.completedFuture(assistantSelected
                    && !Boolean.parseBoolean(DesktopApp.prefs.getProperty(OFFERED, "false"))
                    && !Boolean.parseBoolean(DesktopApp.prefs.getProperty(COMPLETED, "false"))
                    ? GuideCheckResult.trueResult()
                    : GuideCheckResult.falseResult());
            // Unknown check names resolve to false rather than an error state.
            default -> CompletableFuture.<GuideCheckResult>completedFuture(GuideCheckResult.falseResult());
        };
        return result;
    }

    @Override
    public CompletionStage<GuideActionResult> execute(String action, Map<String, Object> params, GuideRunContext context) {
        if (!"blink-divider".equals(action)) {
            return CompletableFuture.completedFuture(GuideActionResult.failure("Guide.UnsupportedAction", action));
        }
        var target = resolveTarget("component", "#dividerPane .split-pane-divider", context);
        if (target.isEmpty()) {
            return CompletableFuture.completedFuture(GuideActionResult.failure("Guide.TargetUnavailable",
                    "#dividerPane .split-pane-divider"));
        }
        var node = target.get();
        // One cycle fades opacity from 1.0 to 0.2 at 250 ms and back to 1.0 at 500 ms; five cycles
        // make 2.5 seconds before onFinished fires.
        var blink = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(node.opacityProperty(), 1.0)),
                new KeyFrame(Duration.millis(250), new KeyValue(node.opacityProperty(), 0.2)),
                new KeyFrame(Duration.millis(500), new KeyValue(node.opacityProperty(), 1.0)));
        blink.setCycleCount(5);
        var future = new CompletableFuture<GuideActionResult>();
        blink.setOnFinished(event -> {
            DesktopApp.persistGuideState(COMPLETED);
            future.complete(GuideActionResult.completed());
        });
        // If the run is cleaned up first, the timeline is stopped and opacity reset so the divider
        // is not left faded; a stopped Timeline does not fire onFinished, so nothing is persisted
        // then.
        context.addCleanup(() -> {
            blink.stop();
            node.setOpacity(1.0);
        });
        blink.play();
        return future;
    }

    @Override
    public Optional<Node> resolveTarget(String kind, String selector, GuideRunContext context) {
        if (!"component".equals(kind)) {
            return Optional.empty();
        }
        return Optional.ofNullable(database.lookup(selector));
    }
}
