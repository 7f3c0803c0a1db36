/*
 * Guide provider for the database connection manager that selects its tab, answers named checks
 * about the form currently shown, and sets the database type combo box. Nodes are resolved by CSS
 * selector either in the current mode pane or in the whole manager, and the type change is applied
 * on the FX thread with the future completed from there.
 */
package com.evdero.sqlife.guide;

import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.component.DbManager;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputControl;

public final class DbManagerGuideProvider implements GuideComponentProvider {

    private final DbManager dbManager;

    public DbManagerGuideProvider(DbManager dbManager) {
        this.dbManager = dbManager;
    }

    @Override
    public String componentId() {
        return "DbManager";
    }

    @Override
    public boolean activate() {
        var dbTab = dbManager.getDbTab();
        // Returns false without selecting when the tab is missing or not in a TabPane; otherwise
        // the result says whether it was already selected before this call.
        if (dbTab == null || dbTab.getTabPane() == null) {
            return false;
        }
        var before = dbTab.getTabPane().getSelectionModel().getSelectedItem() == dbTab;
        dbTab.getTabPane().getSelectionModel().select(dbTab);
        return before;
    }

    @Override
    public CompletionStage<GuideCheckResult> check(String check, GuideRunContext context) {
        var result = switch (check) {
            // These three checks are always true here.
            case "can-select-type",
                    "port-editable",
                    "test-button-available" -> conditionResult(true);
            // A missing mode, a missing node or a node that is not a text input yields false for
            // both name checks, so name-field-empty and name-field-not-empty can be false at the
            // same time.
            case "name-field-empty" -> conditionResult(currentModeNode("#tfName")
                    .filter(TextInputControl.class::isInstance)
                    .map(TextInputControl.class::cast)
                    .map(field -> field.getText().isBlank())
                    .orElse(false));
            case "name-field-not-empty" -> conditionResult(currentModeNode("#tfName")
                    .filter(TextInputControl.class::isInstance)
                    .map(TextInputControl.class::cast)
                    .map(field -> !field.getText().isBlank())
                    .orElse(false));
            // True while the key is absent or not "true"; false when prefs has not been loaded.
            case "first-empty-start" -> conditionResult(DesktopApp.prefs != null && !Boolean.parseBoolean(DesktopApp.prefs.getProperty(
                    "guide.db-manager.first-empty-start-shown", "false")));
            // Unknown check names produce an ERROR state with the generic precheck message keys
            // instead of a plain false.
            default -> new GuideCheckResult(GuideConditionState.ERROR,
                    "Guide.Common.PrecheckTitle",
                    "Guide.Common.PrecheckMessage",
                    Map.of());
        };
        return CompletableFuture.completedFuture(result);
    }

    @Override
    public CompletionStage<GuideActionResult> execute(String action, Map<String, Object> params, GuideRunContext context) {
        // Every other action counts as done at once, so no action name fails here.
        if (!"select-db-type".equals(action)) {
            return CompletableFuture.completedFuture(GuideActionResult.completed());
        }
        var type = params.get("type");
        if (type == null) {
            return CompletableFuture.completedFuture(
                    GuideActionResult.failure("Guide.Common.PrecheckTitle", "type is required"));
        }
        var future = new CompletableFuture<GuideActionResult>();
        // Lookup and change run later on the FX thread, so the returned future completes after
        // this method has returned; the parameter is passed as its toString, so an enum value
        // arrives as its name.
        Platform.runLater(() -> {
            var target = dbManagerNode("#cbType").orElse(null);
            // Raw ComboBox pattern since the item type is not known here; any other node, or none,
            // fails with the selector as detail.
            if (target instanceof ComboBox comboBox) {
                comboBox.setValue(type.toString());
                future.complete(GuideActionResult.completed());
            } else {
                future.complete(GuideActionResult.failure("Guide.TargetUnavailable", "#cbType"));
            }
        });
        return future;
    }

    @Override
    public Optional<Node> resolveTarget(String kind, String selector, GuideRunContext context) {
        // "current-mode" searches only the active mode pane; every other kind, unknown ones
        // included, searches the whole manager.
        if ("current-mode".equals(kind)) {
            return currentModeNode(selector);
        }
        return dbManagerNode(selector);
    }

    private Optional<Node> currentModeNode(String selector) {
        var mode = dbManager.getCurrentMode();
        return mode == null ? Optional.empty() : Optional.ofNullable(mode.lookup(selector));
    }

    private Optional<Node> dbManagerNode(String selector) {
        return Optional.ofNullable(dbManager.lookup(selector));
    }

    private static GuideCheckResult conditionResult(boolean value) {
        return value ? GuideCheckResult.trueResult() : GuideCheckResult.falseResult();
    }
}
