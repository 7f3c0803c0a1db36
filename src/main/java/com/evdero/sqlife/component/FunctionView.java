/*
 * Shows a searchable list of the routines for the linked database and, on a double-click, writes
 * the chosen routine's name into the current bench's SQL area. loadFunctions fetches the list in
 * the background and then, on the FX thread, stores it in allRoutines and reapplies the search
 * text. applyFilter rebuilds the visible items from allRoutines on each search change or new list.
 * Each cell shows the name, with the comment beneath it and as a tooltip when the comment is
 * present.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbPackage.DbRoutine;
import com.evdero.common.utils.CacheUtil;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.control.SqlArea;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomTextField;

@Slf4j
public class FunctionView extends VBox {

    private static final int MAX_RESULTS = 50;

    @FXML
    private CustomTextField tfSearch;
    @FXML
    private ListView<DbRoutine> lvFunctions;

    /**
     * Held weakly; every method that needs the database rereads it and quietly does nothing once
     * it is cleared.
     */
    private final WeakReference<Database> databaseRef;
    /**
     * Written on the FX thread after a background fetch and read by applyFilter; it starts empty,
     * so filtering before the first load shows nothing.
     */
    private volatile List<DbRoutine> allRoutines = List.of();

    public FunctionView(Database database) {
        this.databaseRef = new WeakReference<>(database);

        FXMLLoader fxmlLoader = new FXMLLoader(getClass()
                .getResource("function-view.fxml"), ResourceBundleHolder.bundle);
        // This instance is both root and controller, so the FXML fills this VBox and its fx:id
        // fields; a load failure is only logged.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    public void loadFunctions() {
        Database database = this.databaseRef.get();
        if (database == null) return;
        final String dbType = database.getDbCfg().getDbType();
        if (dbType == null) return;
        // The fetch runs on the shared pool, and the result is applied through Platform.runLater
        // because the list items must change on the FX thread.
        ThreadPoolUtil.EXECUTOR.execute(() -> {
            final var routines = CacheUtil.getRoutines(dbType);
            Platform.runLater(() -> {
                this.allRoutines = routines;
                applyFilter(tfSearch.getText());
            });
        });
    }

    @FXML
    private void initialize() {
        UIUtil.setupClearButtonField(tfSearch);
        lvFunctions.setCellFactory(lv -> new FunctionListCell());
        lvFunctions.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY
                    && event.getClickCount() == 2) {
                DbRoutine selected = lvFunctions.getSelectionModel().getSelectedItem();
                if (selected == null) return;
                insertRoutine(selected);
            }
        });
        // Each change refilters from the full list, so deleting characters widens the results
        // again.
        tfSearch.textProperty().addListener((obs, oldVal, newVal) -> applyFilter(newVal));
    }

    private void insertRoutine(DbRoutine routine) {
        Database database = this.databaseRef.get();
        if (database == null) return;
        // Insertion needs an open bench with an SQL area; focus then returns to the editor.
        database.getCurrentBench().ifPresent(bench -> {
            SqlArea sqlArea = bench.getSqlArea();
            if (sqlArea != null) {
                sqlArea.replaceSelection(routine.getObjectName());
                sqlArea.requestFocus();
            }
        });
    }

    private void applyFilter(String text) {
        List<DbRoutine> filtered;
        if (text == null || text.isBlank()) {
            filtered = allRoutines;
        } else {
            // Case-insensitive substring match on the name or a non-null comment; for example,
            // "sum" matches a routine named DBMS_SUM or one commented "Sum of values".
            String upper = text.toUpperCase();
            filtered = new ArrayList<>();
            for (DbRoutine r : allRoutines) {
                if (r.getObjectName().toUpperCase().contains(upper)
                        || (r.getComment() != null
                                && r.getComment().toUpperCase().contains(upper))) {
                    filtered.add(r);
                }
            }
        }
        // With 120 matches, only indices 0 to 49 are kept, in their original order.
        if (filtered.size() > MAX_RESULTS) {
            filtered = filtered.subList(0, MAX_RESULTS);
        }
        lvFunctions.getItems().setAll(filtered);
    }

    private static class FunctionListCell extends ListCell<DbRoutine> {

        private final VBox container = new VBox(2);
        private final Text nameText = new Text();
        private final Text commentText = new Text();

        FunctionListCell() {
            nameText.getStyleClass().add("function-name");
            commentText.getStyleClass().add("function-comment");
            commentText.getStyleClass().add("function-comment-text");
            container.getChildren().addAll(nameText, commentText);
        }

        @Override
        protected void updateItem(DbRoutine item, boolean empty) {
            super.updateItem(item, empty);
            // Recycled cells must clear the graphic, text and tooltip, or an empty row would still
            // show the previous routine.
            if (empty || item == null) {
                setGraphic(null);
                setText(null);
                setTooltip(null);
                return;
            }
            nameText.setText(item.getObjectName());

            String comment = item.getComment();
            // A blank comment hides the comment line and drops the tooltip; the tooltip wraps at
            // 400 pixels.
            if (comment != null && !comment.isBlank()) {
                commentText.setText(comment);
                commentText.setVisible(true);
                Tooltip tooltip = new Tooltip(comment);
                tooltip.setWrapText(true);
                tooltip.setMaxWidth(400);
                setTooltip(tooltip);
            } else {
                commentText.setVisible(false);
                setTooltip(null);
            }
            setGraphic(container);
            setText(null);
        }
    }
}
