/*
 * Builds the guide picker: a search box and script list on the left, and on the right the selected
 * script's description, a choice of provider contexts and start buttons. Selecting a script loads
 * the contexts GuideService offers for its component. Starting needs both a script and a context,
 * which are wrapped in a GuideActivation. A DbManager script whose provider's activate returns
 * false first shows a five-second preparation notice. Run-state callbacks update the description
 * on the JavaFX thread, and a debug run adds a scene key filter that its run context later
 * removes.
 */
package com.evdero.sqlife.guide;

import com.evdero.common.ResourceBundleHolder;

import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public final class GuideCenter extends BorderPane {
    private final GuideCatalog catalog;
    private final GuideService guideService;
    private final ListView<GuideScript> guideList = new ListView<>();
    private final Label description = new Label();
    private final Label contextStatus = new Label();
    private final ComboBox<GuideService.ProviderContext> contexts = new ComboBox<>();

    public GuideCenter(GuideCatalog catalog, GuideService guideService) {
        this.catalog = catalog;
        this.guideService = guideService;
        setPadding(new Insets(12));

        TextField search = new TextField();
        search.setPromptText(ResourceBundleHolder.tr("GuideCenter.search"));
        // The list starts with every catalog script in index order; filter later replaces this
        // content.
        guideList.getItems().setAll(catalog.scripts());
        guideList.setCellFactory(_ -> new ListCell<>() {
            @Override protected void updateItem(GuideScript item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : ResourceBundleHolder.tr(item.titleKey(), item.id()));
            }
        });
        search.textProperty().addListener((_, _, value) -> filter(value));
        guideList.getSelectionModel().selectedItemProperty()
                .addListener((_, _, value) -> showDetails(value));
        VBox left = new VBox(8, search, guideList);
        left.setPrefWidth(280);
        setLeft(left);

        Button start = new Button(ResourceBundleHolder.tr("GuideCenter.start"));
        start.setOnAction(_ -> startSelected(GuideExecutionMode.NORMAL));
        contexts.setPromptText(ResourceBundleHolder.tr("GuideCenter.context"));
        contexts.setCellFactory(_ -> contextCell());
        contexts.setButtonCell(contextCell());
        contextStatus.setText(ResourceBundleHolder.tr("GuideCenter.noContext"));
        // Hidden and unmanaged so it takes no layout space until showDetails finds no context for
        // the selected script.
        contextStatus.setVisible(false);
        contextStatus.setManaged(false);
        VBox right = new VBox(10, description, contexts, contextStatus, start);
        // The debug button exists only when the JVM system property profile equals DEV exactly.
        if ("DEV".equals(System.getProperty("profile"))) {
            Button debug = new Button(ResourceBundleHolder.tr("GuideCenter.startDebug"));
            debug.setOnAction(_ -> startSelected(GuideExecutionMode.DEBUG));
            right.getChildren().add(debug);
        }
        right.setPadding(new Insets(0, 0, 0, 16));
        setCenter(right);
        // Selecting the first script here fires showDetails, so contexts are loaded before any
        // click; an empty catalog leaves nothing selected.
        if (!catalog.scripts().isEmpty()) guideList.getSelectionModel().select(0);
    }

    private void filter(String value) {
        // Matching is a case-insensitive substring search over the id, the title key (not the
        // translated title) and the keywords. For example, "  Oracle " becomes "oracle" and
        // matches id oracle-connection; blank or null input keeps every script.
        String filter = value == null ? "" : value.trim().toLowerCase();
        List<GuideScript> filtered = catalog.scripts().stream().filter(script ->
                filter.isEmpty()
                || script.id().toLowerCase().contains(filter)
                || script.titleKey().toLowerCase().contains(filter)
                || script.keywords().stream().anyMatch(keyword -> keyword.toLowerCase().contains(filter)))
                .toList();
        guideList.getItems().setAll(filtered);
        if (!filtered.isEmpty()) guideList.getSelectionModel().select(0);
    }

    private void showDetails(GuideScript script) {
        description.setText(script == null ? "" : ResourceBundleHolder.tr(script.descriptionKey(), script.id()) + "\n\n" + script.id());
        // Clearing first ensures a previous script's contexts never remain, including when the
        // selection becomes null.
        contexts.getItems().clear();
        if (script != null) {
            contexts.getItems().setAll(guideService.providerContexts(script.component()));
            if (!contexts.getItems().isEmpty()) {
                contexts.getSelectionModel().select(0);
            }
        }
        boolean hasContexts = !contexts.getItems().isEmpty();
        contextStatus.setVisible(!hasContexts);
        contextStatus.setManaged(!hasContexts);
    }

    private void startSelected(GuideExecutionMode mode) {
        GuideScript script = guideList.getSelectionModel().getSelectedItem();
        if (script == null) return;
        GuideService.ProviderContext context = contexts.getSelectionModel().getSelectedItem();
        // Without a context the guide is not started, and the no-context text is shown under the
        // description instead.
        if (context == null) {
            description.setText(ResourceBundleHolder.tr(script.descriptionKey(), script.id())
                    + "\n\n" + ResourceBundleHolder.tr("GuideCenter.noContext"));
            return;
        }
        GuideActivation activation = new GuideActivation(
                script, context.contextId(), context.provider());
        // activate is called on every start; true means the provider prepares its own component,
        // so no preparation notice is shown.
        boolean autonomous = context.provider().activate();
        Runnable begin = () -> startGuide(script, activation, mode);
        if (!autonomous && "DbManager".equals(script.component())) showPreparation(script, begin);
        else begin.run();
    }

    private void startGuide(GuideScript script, GuideActivation activation, GuideExecutionMode mode) {
        // Callbacks go through Platform.runLater so label updates run on the JavaFX application
        // thread. States other than COMPLETED, INTERRUPTED and FAILED leave the description
        // unchanged.
        guideService.start(activation, mode, state -> Platform.runLater(() -> {
            if (state == GuideRunState.COMPLETED) {
                var message = script.finalMessage();
                String text = message == null
                        ? ResourceBundleHolder.tr("GuideCenter.completed")
                        : ResourceBundleHolder.tr(message.titleKey(), "Guide complete")
                        + "\n" + ResourceBundleHolder.tr(message.messageKey(), ResourceBundleHolder.tr("GuideCenter.completed"));
                description.setText(script.descriptionKey() == null ? text
                        : ResourceBundleHolder.tr(script.descriptionKey(), script.id()) + "\n\n" + text);
            } else if (state == GuideRunState.INTERRUPTED || state == GuideRunState.FAILED) {
                description.setText(ResourceBundleHolder.tr(script.descriptionKey(), script.id())
                        + "\n\n" + ResourceBundleHolder.tr("GuideCenter.interrupted"));
            }
        }), null).ifPresent(executor -> {
            Scene scene = getScene();
            // The shortcut is installed only when start yields an executor, the mode is DEBUG and
            // the pane is already in a scene.
            if (mode == GuideExecutionMode.DEBUG && scene != null) {
                // Ctrl/Cmd+Shift+F5 advances a debug session by one step
                var debugKeys = (EventHandler<KeyEvent>) event -> {
                    if (event.getCode() == KeyCode.F5 && event.isShiftDown() && event.isShortcutDown()) {
                        executor.advanceDebug();
                        event.consume();
                    }
                };
                // An event filter runs in the capture phase, so the shortcut works whichever
                // control has focus, and consuming it keeps the key from reaching that control.
                scene.addEventFilter(KeyEvent.KEY_PRESSED, debugKeys);
                // Registering removal as run cleanup keeps the filter from outliving its run;
                // without it, every debug run would leave another filter on the scene.
                executor.context().addCleanup(
                        () -> scene.removeEventFilter(KeyEvent.KEY_PRESSED, debugKeys));
            }
        });
    }

    private void showPreparation(GuideScript script, Runnable onComplete) {
        // Only three script ids have dedicated preparation message keys; any other id gets the
        // generic no-context text.
        String message = switch (script.id()) {
            case "oracle-connection" -> "Guide.Oracle.PrepareMessage";
            case "h2-memory-connection" -> "Guide.H2Memory.PrepareMessage";
            case "h2-file-connection" -> "Guide.H2File.PrepareMessage";
            default -> null;
        };
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message == null
                ? ResourceBundleHolder.tr("GuideCenter.noContext", "Prepare the component for this guide.")
                : ResourceBundleHolder.tr(message, "Prepare the environment for this guide."));
        if (getScene() != null && getScene().getWindow() != null) {
            alert.initOwner(getScene().getWindow());
        }
        alert.setTitle("Guide preparation");
        alert.setHeaderText(null);
        alert.show();
        // show does not block, and the five-second pause both closes the alert and starts the
        // guide; closing the alert earlier does not cancel the start.
        PauseTransition delay = new PauseTransition(Duration.seconds(5));
        delay.setOnFinished(_ -> {
            alert.close();
            onComplete.run();
        });
        delay.play();
    }

    /**
     * Each call makes a fresh cell because the combo box's button cell and its list cells must be
     * separate node instances.
     */
    private ListCell<GuideService.ProviderContext> contextCell() {
        return new ListCell<>() {
            @Override protected void updateItem(GuideService.ProviderContext item, boolean empty) {
                super.updateItem(item, empty);
                // The translation key is built from the component id; for example, DbManager gives
                // Guide.Context.DbManager.
                setText(empty || item == null ? null : ResourceBundleHolder.tr(
                        "Guide.Context." + item.componentId(), item.contextId()));
            }
        };
    }
}
