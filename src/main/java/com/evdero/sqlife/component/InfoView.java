/*
 * Shows a filterable two-level tree of section, key, value and description rows. The rows come
 * either from a caller-supplied entry loader or from the info queries of a database's dialect.
 * refresh disables the controls, clears the tree on the FX thread, then loads on a background
 * executor: loadInfo runs each query through the client and toEntries turns result rows into Entry
 * records. updateView hands the result back to the FX thread, where the shared entries list is
 * replaced and applyFilter rebuilds the tree from it. ClipCell renders CLOB and BLOB values and
 * adds a paperclip that opens the main window's viewer when the content is partial.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.ClobClip;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbInfoQuery;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.view.CellViewBlob;
import com.evdero.sqlife.view.CellViewClob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomTextField;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

@Slf4j
public class InfoView extends VBox {

    /**
     * Exactly one of database and entryLoader is set, depending on the constructor used; refresh
     * checks entryLoader first to choose the loading path.
     */
    private final Database database;
    private final Supplier<List<Entry>> entryLoader;

    /**
     * Unfiltered entries behind the tree; applyFilter reads it, and it is replaced inside runLater
     * blocks or cleared directly in the not-connected branch of refresh.
     */
    private final List<Entry> entries = new ArrayList<>();

    @FXML
    private CustomTextField tfFilter;
    @FXML
    private TreeTableView<InfoNode> ttvInfo;
    @FXML
    private TreeTableColumn<InfoNode, String> ttcName;
    @FXML
    private TreeTableColumn<InfoNode, Object> ttcValue;
    @FXML
    private TreeTableColumn<InfoNode, Object> ttcDescription;

    public InfoView(Database database) {
        this.database = database;
        this.entryLoader = null;
        // The view is both FXML root and controller, so the @FXML fields are injected and
        // initialize runs during load; on IOException the failure is only logged and those fields
        // stay unset.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("info-view.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Entries come from the supplier on every refresh instead of from dialect queries; the
     * supplier is invoked on the executor thread.
     */
    public InfoView(Supplier<List<Entry>> entryLoader) {
        this.database = null;
        this.entryLoader = entryLoader;
        FXMLLoader loader = new FXMLLoader(getClass().getResource("info-view.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    private void initialize() {
        // Each TreeItem holds an InfoNode; section rows carry empty strings for value and
        // description.
        ttcName.setCellValueFactory(features ->
                new SimpleStringProperty(features.getValue().getValue().name()));
        ttcValue.setCellValueFactory(features ->
                new SimpleObjectProperty<>(features.getValue().getValue().value()));
        // Value and description share ClipCell so CLOB and BLOB objects are rendered through
        // toDisplayText rather than toString.
        ttcValue.setCellFactory(column -> new ClipCell());
        ttcDescription.setCellValueFactory(features ->
                new SimpleObjectProperty<>(features.getValue().getValue().description()));
        ttcDescription.setCellFactory(column -> new ClipCell());

        // Hiding the synthetic root makes the section items the top-level rows.
        ttvInfo.setShowRoot(false);
        ttvInfo.setPlaceholder(new Label(ResourceBundleHolder.tr("Info.empty")));

        UIUtil.setupClearButtonField(tfFilter);
        // Every text change rebuilds the whole tree from entries.
        tfFilter.textProperty().addListener((observable, oldValue, newValue) -> applyFilter(newValue));
    }

    public void refresh() {
        // Supplier path: a RuntimeException from the supplier shows a tip and posts an empty list,
        // which also re-enables the controls through updateView.
        if (entryLoader != null) {
            ttvInfo.setDisable(true);
            tfFilter.setDisable(true);
            // Posted before the executor task starts, so this clear is queued on the FX thread
            // ahead of updateView's own runLater and cannot wipe the newly loaded rows.
            Platform.runLater(() -> {
                entries.clear();
                applyFilter(tfFilter.getText());
            });
            ThreadPoolUtil.EXECUTOR.execute(() -> {
                try {
                    updateView(entryLoader.get());
                } catch (RuntimeException e) {
                    log.error("Failed to load custom info entries", e);
                    // A null exception message falls back to the localized not-supported text.
                    showTip(e.getMessage() == null ? ResourceBundleHolder.tr("OperationNotSupported") : e.getMessage());
                    updateView(List.of());
                }
            });
            return;
        }

        // Without a session or dialect the tree is emptied synchronously and no query runs; the
        // controls are not disabled on this path.
        if (database.getSessionId() == null || database.getDialect() == null) {
            entries.clear();
            applyFilter(tfFilter.getText());
            return;
        }

        ttvInfo.setDisable(true);
        tfFilter.setDisable(true);
        Platform.runLater(() -> {
            entries.clear();
            applyFilter(tfFilter.getText());
        });
        // A RuntimeException anywhere in loadInfo ends in an empty view plus a tip; entries
        // gathered before the failure are discarded.
        ThreadPoolUtil.EXECUTOR.execute(() -> {
            try {
                loadInfo();
            } catch (RuntimeException e) {
                log.error("Failed to load database info", e);
                showTip(e.getMessage() == null ? ResourceBundleHolder.tr("OperationNotSupported") : e.getMessage());
                updateView(List.of());
            }
        });
    }

    /**
     * Runs on the executor thread. Queries execute one after another on the same session; a code
     * other than 200 records "section: msg" and moves on, so one failing section does not hide the
     * others. Example: two queries where the second returns msg "denied" for section "Sec2" give a
     * tree with the first section's rows and the tip "Sec2: denied".
     */
    private void loadInfo() {
        String sessionId = database.getSessionId();
        List<DbInfoQuery> infoQueries = database.getDialect().getInfoQueries();
        List<Entry> loadedEntries = new ArrayList<>();
        List<String> failedSections = new ArrayList<>();

        // An empty query list produces a single General/Message row instead of an empty tree.
        if (infoQueries.isEmpty()) {
            loadedEntries.add(new Entry("General", "Message", ResourceBundleHolder.tr("OperationNotSupported"), ""));
            updateView(loadedEntries);
            return;
        }

        for (DbInfoQuery infoQuery : infoQueries) {
            Result result = DesktopApp.client.execute(sessionId, new SqlWrapper(infoQuery.sql(), false));
            if (result.getCode() != 200) {
                failedSections.add(infoQuery.section() + ": " + result.getMsg());
                continue;
            }

            DbData dbData = (DbData) result.getData();
            try {
                loadedEntries.addAll(toEntries(infoQuery.section(), dbData));
            } finally {
                if (dbData != null && dbData.getRsId() != null && !dbData.getRsId().isBlank()) {
                    DesktopApp.client.closeResultSet(sessionId, dbData.getRsId());
                }
            }
        }

        updateView(loadedEntries);

        if (!failedSections.isEmpty()) {
            // All failures are joined with " | " into one tip, posted after the view update.
            showTip(String.join(" | ", failedSections));
        }
    }

    /**
     * Column 0 is the key, column 1 the value, column 2 the description; missing or null cells
     * become "" and extra columns are ignored. Rows that are null, empty or have a null or blank
     * key are skipped. Example: row ["version", null] gives Entry(section, "version", "", "").
     */
    private List<Entry> toEntries(String section, DbData dbData) {
        List<Entry> result = new ArrayList<>();
        if (dbData == null || dbData.getRows() == null) {
            return result;
        }

        for (DbData.Row row : dbData.getRows()) {
            if (row == null || row.size() == 0) {
                continue;
            }
            String key = asString(row.get(0));
            if (key == null || key.isBlank()) {
                continue;
            }

            Object value = row.size() > 1 ? row.get(1) : "";
            Object description = row.size() > 2 ? row.get(2) : "";
            result.add(new Entry(section, key, value == null ? "" : value, description == null ? "" : description));
        }
        return result;
    }

    /**
     * Both RuntimeException handlers in refresh and the normal end of each load reach this method,
     * so the controls are unlocked on those paths.
     */
    private void updateView(List<Entry> loadedEntries) {
        Platform.runLater(() -> {
            entries.clear();
            entries.addAll(loadedEntries);
            applyFilter(tfFilter.getText());
            ttvInfo.setDisable(false);
            tfFilter.setDisable(false);
        });
    }

    private void showTip(String message) {
        // Callers run on the executor thread, so the MessageEvent is fired from this view on the
        // FX thread.
        Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.TIP, message)));
    }

    /**
     * The filter is trimmed and lower-cased once with Locale.ROOT. The LinkedHashMap keeps
     * sections in the order they first appear in entries, entries keep their list order, and
     * sections with no matching entry are omitted. Example: " Ver " becomes "ver" and matches key
     * "version".
     */
    private void applyFilter(String filter) {
        String normalized = filter == null ? "" : filter.strip().toLowerCase(Locale.ROOT);
        Map<String, List<Entry>> sections = new LinkedHashMap<>();

        for (Entry entry : entries) {
            if (!matches(entry, normalized)) {
                continue;
            }
            sections.computeIfAbsent(entry.section(), k -> new ArrayList<>()).add(entry);
        }

        // A fresh root is built on every call, so all sections come back expanded after each
        // filter change.
        TreeItem<InfoNode> root = new TreeItem<>(new InfoNode("", "", ""));
        root.setExpanded(true);
        sections.forEach((section, sectionEntries) -> {
            TreeItem<InfoNode> sectionItem = new TreeItem<>(new InfoNode(section, "", ""));
            sectionItem.setExpanded(true);
            for (Entry entry : sectionEntries) {
                sectionItem.getChildren().add(new TreeItem<>(new InfoNode(entry.key(), entry.value(), entry.description())));
            }
            root.getChildren().add(sectionItem);
        });
        ttvInfo.setRoot(root);
    }

    /**
     * A match on the section name keeps every entry of that section; value and description go
     * through toDisplayText, so CLOB text is searchable while a BLOB only matches "<blob>".
     */
    private boolean matches(Entry entry, String filter) {
        if (filter.isEmpty()) {
            return true;
        }
        return entry.section().toLowerCase(Locale.ROOT).contains(filter)
                || entry.key().toLowerCase(Locale.ROOT).contains(filter)
                || toDisplayText(entry.value()).toLowerCase(Locale.ROOT).contains(filter)
                || toDisplayText(entry.description()).toLowerCase(Locale.ROOT).contains(filter);
    }

    /**
     * Unlike toDisplayText, null stays null so toEntries can skip rows whose key cell is null.
     */
    private String asString(Object value) {
        if (value == null) {
            return null;
        }
        return toDisplayText(value);
    }

    /**
     * CLOB shows its loaded text; BLOB never shows bytes, only "<BLOB>" when it has content and ""
     * otherwise.
     */
    private String toDisplayText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof ClobClip clobClip) {
            return clobClip.getContent() == null ? "" : clobClip.getContent();
        }
        if (value instanceof BlobClip blobClip) {
            return blobClip.getContent() == null ? "" : "<BLOB>";
        }
        return value.toString();
    }

    /**
     * Reuses the main window's shared CLOB viewer. Bindings left by other callers are removed
     * first, because setting a bound JavaFX property throws; the viewer is then forced read-only
     * with uploads off.
     */
    private void showClobClip(ClobClip clip) {
        Stage viewer = DesktopApp.mainWindow.getClobViewStage();
        CellViewClob cellViewClob = (CellViewClob) viewer.getScene().getRoot();
        cellViewClob.setContent(clip, null);
        if (cellViewClob.editableProperty().isBound()) {
            cellViewClob.editableProperty().unbind();
        }
        if (cellViewClob.noUploadProperty().isBound()) {
            cellViewClob.noUploadProperty().unbind();
        }
        cellViewClob.editableProperty().setValue(false);
        cellViewClob.noUploadProperty().setValue(true);
        viewer.show();
    }

    /**
     * Same reuse for the shared BLOB viewer; only noUpload is unbound and forced on here.
     */
    private void showBlobClip(BlobClip clip) {
        Stage viewer = DesktopApp.mainWindow.getBlobViewStage();
        CellViewBlob cellViewBlob = (CellViewBlob) viewer.getScene().getRoot();
        cellViewBlob.setContent(clip, null);
        if (cellViewBlob.noUploadProperty().isBound()) {
            cellViewBlob.noUploadProperty().unbind();
        }
        cellViewBlob.noUploadProperty().set(true);
        viewer.show();
    }

    /**
     * Public so supplier callers can build rows; value and description are Object so clip objects
     * pass through to ClipCell.
     */
    public record Entry(String section, String key, Object value, Object description) {
    }

    private record InfoNode(String name, Object value, Object description) {
    }

    private class ClipCell extends TreeTableCell<InfoNode, Object> {
        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                return;
            }
            if (item instanceof ClobClip clobClip) {
                // CR and LF are shown as literal \r and \n to keep a multi-line CLOB on one row;
                // replaceAll needs "\\\\n" because a backslash is special in its replacement
                // string.
                setText(toDisplayText(clobClip).replace("\r", "\\r").replaceAll("\n", "\\\\n"));
                // The clip icon appears only when the content is partial; pressing it opens the
                // full viewer.
                if (!clobClip.isFullLoaded()) {
                    FontIcon clipIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                    clipIcon.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> showClobClip(clobClip));
                    setGraphic(clipIcon);
                } else {
                    setGraphic(null);
                }
                return;
            }
            if (item instanceof BlobClip blobClip) {
                // BLOB cells show only "<BLOB>" or empty text, never the bytes.
                setText(toDisplayText(blobClip));
                if (!blobClip.isFullLoaded()) {
                    FontIcon clipIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                    clipIcon.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> showBlobClip(blobClip));
                    setGraphic(clipIcon);
                } else {
                    setGraphic(null);
                }
                return;
            }
            setText(toDisplayText(item));
            setGraphic(null);
        }
    }
}
