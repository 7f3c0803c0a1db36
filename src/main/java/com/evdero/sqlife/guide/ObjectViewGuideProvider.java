/*
 * Drives the guided-tour steps for one database tab by answering condition checks, running step
 * actions and resolving highlight targets, each chosen by a string id. Steps pass state to each
 * other through the run context's values map. The tree path runs expand-table-folder
 * ("table-folder"), then select-first-table ("table"), then open-table-context-menu
 * ("table-menu"), then query-data. prepare-query stores "table", "previewSql" and "workbench", and
 * execute-query then sets "previewCompleted". UI work is posted with Platform.runLater, and the
 * returned future is completed from inside that runnable.
 */
package com.evdero.sqlife.guide;

import com.evdero.common.dto.DbObject;
import com.evdero.common.enums.ObjectType;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.cell.DbObjectTreeCell;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.component.ObjectView;
import com.evdero.sqlife.component.WorkBench;
import com.evdero.sqlife.control.ObjectTreeItem;
import com.evdero.sqlife.menu.DbTableMenu;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * Guide provider that drives object-tree and table-preview guide steps.
 */
public final class ObjectViewGuideProvider implements GuideComponentProvider {
    /**
     * Key persisted through DesktopApp.persistGuideState once the data query has been started from
     * the table menu.
     */
    private static final String QUERY_TABLE_GUIDE_COMPLETED = "guide.query-table.completed";
    private final ObjectView objectView;
    private final Database database;

    /**
     * Creates a provider for a database component.
     *
     * @param objectView the object view component
     * @param database the owning database component
     */
    public ObjectViewGuideProvider(ObjectView objectView, Database database) {
        this.objectView = objectView;
        this.database = database;
    }

    @Override
    public boolean activate() {
        Tab dbTab = database.getDbTab();

        // A tab that is missing or not yet attached to a pane cannot be shown, so activation
        // reports false.
        if (dbTab == null || dbTab.getTabPane() == null) {
            return false;
        }
        // Read before selecting, so true means the tab was already showing, and false means it had
        // to be switched to.
        boolean selected = dbTab.getTabPane().getSelectionModel().getSelectedItem() == dbTab;
        dbTab.getTabPane().getSelectionModel().select(dbTab);

        return selected;
    }

    @Override
    public String componentId() {
        return "ObjectView";
    }

    @Override
    public CompletionStage<GuideCheckResult> check(String conditionId, GuideRunContext context) {
        return switch (conditionId) {
            // Connected means a session id is present, and null reads as not connected.
            case "connected" -> CompletableFuture.completedFuture(database.getSessionId() == null ? GuideCheckResult.falseResult() : GuideCheckResult.trueResult());
            case "tables-ready" ->
                    CompletableFuture.completedFuture(objectView.guideTablesReady() ? GuideCheckResult.trueResult() : GuideCheckResult.falseResult());
            // Loads table objects asynchronously, and is true if any loaded entry has type TABLE,
            // so an empty list gives false.
            case "has-queryable-table" ->
                    objectView.loadObjects(List.of(ObjectType.TABLE)).thenApply(list -> list.stream().anyMatch(object -> object.getObjectType() == ObjectType.TABLE) ? GuideCheckResult.trueResult() : GuideCheckResult.falseResult());
            // Both ids only check that prepare-query stored a preview statement; the SQL text
            // itself is not inspected.
            case "preview-query-ready", "preview-query-safe" ->
                    CompletableFuture.completedFuture(context.values().containsKey("previewSql") ? GuideCheckResult.trueResult() : GuideCheckResult.falseResult());
            // True only after prepare-query stored a WorkBench, since a missing key or any other
            // type fails the instanceof test.
            case "can-execute-preview" ->
                    CompletableFuture.completedFuture(context.values().get("workbench") instanceof WorkBench ? GuideCheckResult.trueResult() : GuideCheckResult.falseResult());
            // Identity comparison with the canonical constant matches because executeQuery stores
            // Boolean.TRUE itself, and a missing key gives null and therefore false.
            case "preview-result-ready" ->
                    CompletableFuture.completedFuture(context.values().get("previewCompleted") == Boolean.TRUE ? GuideCheckResult.trueResult() : GuideCheckResult.falseResult());
            // An unknown id yields the ERROR state with the precheck message keys instead of a
            // plain false.
            default ->
                    CompletableFuture.completedFuture(new GuideCheckResult(GuideConditionState.ERROR, "Guide.Common.PrecheckTitle", "Guide.Common.PrecheckMessage", Map.of()));
        };
    }

    @Override
    public CompletionStage<GuideActionResult> execute(String actionId, Map<String, Object> parameters, GuideRunContext context) {
        return switch (actionId) {
            case "expand-table-folder" -> expandTableFolder(context);
            case "select-first-table" -> selectFirstTable(context);
            case "open-table-context-menu" -> openTableContextMenu(context);
            case "query-data" -> queryData(context);
            case "prepare-query" -> prepareQuery(parameters, context);
            case "execute-query" -> executeQuery(context);
            // An unknown action fails with the action id as detail.
            default -> CompletableFuture.completedFuture(GuideActionResult.failure("Guide.UnsupportedAction", actionId));
        };
    }

    @Override
    public Optional<Node> resolveTarget(String targetType, String selector, GuideRunContext context) {
        // The selector is looked up under the object view, and a null match becomes an empty
        // Optional.
        if ("component".equals(targetType)) {
            return Optional.ofNullable(objectView.lookup(selector));
        }

        // Resolves only once prepare-query has put the workbench into the context.
        if ("active-workbench".equals(targetType) && context.values().get("workbench") instanceof WorkBench bench) {
            return Optional.ofNullable(bench.lookup(selector));
        }

        return Optional.empty();
    }

    private CompletionStage<GuideActionResult> prepareQuery(Map<String, Object> parameters, GuideRunContext context) {
        // Any Number is truncated by intValue, so 10.7 gives 10, and a missing or non-numeric
        // value falls back to 25.
        int maxRows = parameters.get("max-rows") instanceof Number number ? number.intValue() : 25;
        return objectView.loadObjects(List.of(ObjectType.TABLE)).thenCompose(list -> {
            // The first table in load order becomes the preview target.
            Optional<DbObject> optional = list.stream().filter(object -> object.getObjectType() == ObjectType.TABLE).findFirst();

            if (optional.isEmpty()) {
                return CompletableFuture.completedFuture(GuideActionResult.failure("Guide.NoTable.Message", "No visible table"));
            }

            // An empty result means the dialect offers no preview statement for this table.
            Optional<String> previewSql = database.getDialect().getPreviewQuerySql(optional.get(), objectView.getCurrentSchema(), objectView.getIdentityCase(), maxRows);

            if (previewSql.isEmpty()) {
                return CompletableFuture.completedFuture(GuideActionResult.failure("Guide.PreviewUnsupported", "Database dialect has no safe preview query"));
            }

            // These values are written before the UI step, so they stay in the context even if
            // opening the workbench fails.
            context.values().put("table", optional.get());
            context.values().put("previewSql", previewSql.get());
            CompletableFuture<GuideActionResult> future = new CompletableFuture<>();
            // Creating the file and editing its text happen on the JavaFX thread, and the future
            // is completed from there.
            Platform.runLater(() -> {
                try {
                    // Opens a new editor file named after the table, which is then expected to be
                    // the current workbench.
                    database.createNewFile(optional.get().getObjectName(), null, false, null);
                    Optional<WorkBench> currentWorkbench = database.getCurrentWorkbench();

                    if (currentWorkbench.isEmpty()) {
                        future.complete(GuideActionResult.failure("Guide.TargetUnavailable", "workbench"));
                        return;
                    }

                    currentWorkbench.get().getSqlArea().setText(previewSql.get());
                    context.values().put("workbench", currentWorkbench.get());
                    future.complete(GuideActionResult.completed());
                } catch (RuntimeException exception) {
                    future.complete(GuideActionResult.failure("Guide.ExecutionFailed", exception.getMessage()));
                }
            });

            return future;
        });
    }

    private CompletionStage<GuideActionResult> expandTableFolder(GuideRunContext context) {
        // exceptionally also catches failures from the thenApply stage, and maps every error to an
        // unavailable TABLE folder.
        return objectView.expandFirstFolder(ObjectType.TABLE).thenApply(item -> {
            context.values().put("table-folder", item);
            return GuideActionResult.completed();
        }).exceptionally(exception -> GuideActionResult.failure("Guide.TargetUnavailable", "TABLE folder"));
    }

    private CompletionStage<GuideActionResult> selectFirstTable(GuideRunContext context) {
        CompletableFuture<GuideActionResult> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Fails when expand-table-folder stored nothing, stored something other than an
            // ObjectTreeItem, or the folder has no children.
            if (!(context.values().get("table-folder") instanceof ObjectTreeItem item) || item.getChildren().isEmpty()) {
                future.complete(GuideActionResult.failure("Guide.NoTable.Message", "No visible table"));
                return;
            }

            TreeItem<DbObject> table = item.getChildren().getFirst();
            // Unchecked cast of the node that has this id in the object view.
            TreeView<DbObject> tree = (TreeView<DbObject>) objectView.lookup("#tvObjectTree");

            if (tree == null) {
                future.complete(GuideActionResult.failure("Guide.TargetUnavailable", "#tvObjectTree"));
                return;
            }

            tree.getSelectionModel().select(table);
            // Stores the TreeItem itself, because open-table-context-menu requires a TreeItem
            // under this key.
            context.values().put("table", table);
            future.complete(GuideActionResult.completed());
        });

        return future;
    }

    private CompletionStage<GuideActionResult> openTableContextMenu(GuideRunContext context) {
        CompletableFuture<GuideActionResult> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Accepts only a TreeItem under "table", so other stored types fail here.
            if (!(context.values().get("table") instanceof TreeItem<?> rawTable)) {
                future.complete(GuideActionResult.failure("Guide.TargetUnavailable", "first table"));
                return;
            }
            @SuppressWarnings("unchecked")
            TreeItem<DbObject> item = (TreeItem<DbObject>) rawTable;
            TreeView<?> tree = (TreeView<?>) objectView.lookup("#tvObjectTree");

            if (tree == null) {
                future.complete(GuideActionResult.failure("Guide.TargetUnavailable", "#tvObjectTree"));
                return;
            }

            // Searches only the tree cells that exist in the scene graph, and a matching cell must
            // currently display this item.
            tree.lookupAll(".tree-cell").stream()
                    .filter(DbObjectTreeCell.class::isInstance)
                    .map(DbObjectTreeCell.class::cast)
                    .filter(cell -> cell.getTreeItem() == item)
                    .findFirst()
                    .ifPresent(cell -> {
                        // A point 8 pixels in from the cell's top-left corner, in screen
                        // coordinates, which is null when the cell is not in a showing window.
                        Point2D point = cell.localToScreen(8.0, 8.0);

                        if (point == null) {
                            future.complete(GuideActionResult.failure("Guide.TargetUnavailable", "table cell"));
                            return;
                        }

                        cell.showContextMenu(objectView, item.getValue(), point.getX(), point.getY());
                        // Reads the static menu field right after showing the menu, so query-data
                        // acts on that instance.
                        context.values().put("table-menu", DbObjectTreeCell.tableMenu);
                        future.complete(GuideActionResult.completed());
                    });

            // Covers the case where no cell matched, since ifPresent then never completes the
            // future.
            if (!future.isDone()) {
                future.complete(GuideActionResult.failure("Guide.TargetUnavailable", "table cell"));
            }
        });

        return future;
    }

    private CompletionStage<GuideActionResult> queryData(GuideRunContext context) {
        CompletableFuture<GuideActionResult> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            if (!(context.values().get("table-menu") instanceof DbTableMenu menu)) {
                future.complete(GuideActionResult.failure("Guide.TargetUnavailable", "table context menu"));
                return;
            }

            menu.queryData();
            // Persisted after queryData returns, marking this guide as completed.
            DesktopApp.persistGuideState(QUERY_TABLE_GUIDE_COMPLETED);
            future.complete(GuideActionResult.completed());
        });

        return future;
    }

    private CompletionStage<GuideActionResult> executeQuery(GuideRunContext context) {
        // Checked on the calling thread, so a missing workbench fails at once without posting UI
        // work.
        if (!(context.values().get("workbench") instanceof WorkBench workbench)) {
            return CompletableFuture.completedFuture(GuideActionResult.failure("Guide.TargetUnavailable", "workbench"));
        }

        CompletableFuture<GuideActionResult> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            workbench.execute(false, null);
            // Set once execute returns, without inspecting its outcome; preview-result-ready
            // depends on this exact constant.
            context.values().put("previewCompleted", Boolean.TRUE);
            future.complete(GuideActionResult.completed());
        });

        return future;
    }
}
