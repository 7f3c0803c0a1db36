/*
 * A JavaFX VBox that loads its own FXML, acts as its controller, and shows SQL execution history
 * from DesktopApp.client one page at a time, filtered by keyword, date and connection. Selected
 * rows can be copied, inserted into a target editor, or deleted. Every query goes through
 * search(pageNum). It moves the pager to the page, runs the client call on
 * ThreadPoolUtil.EXECUTOR, and posts the table, page count and info label back to the FX thread.
 * busyProperty disables the controls while a background job runs. Picking a connection that has a
 * jump server hides the clear menu, and the delete handlers then do nothing.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.PageInfo;
import com.evdero.common.dto.SqlHistory;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.control.CodeArea;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.bg.RemoteServerProfiles;
import com.evdero.sqlife.control.SqlArea;
import com.evdero.sqlife.utils.Debounce;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.StringConverter;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.SearchableComboBox;
import org.controlsfx.control.textfield.CustomTextField;

@Slf4j
public class SqlHistoryWindow extends VBox {

    /**
     * Page size passed to every history query, and also the batch size of the delete-searched
     * loop.
     */
    public static final int SIZE = 100;

    @FXML
    @Setter
    private Button btnSearch;

    @FXML
    @Setter
    private TableView<SqlHistory> tvHistory;

    @FXML
    @Setter
    private CustomTextField tfSearch;

    @FXML
    @Setter
    private DatePicker dpDatetime;

    @FXML
    @Setter
    private SearchableComboBox<DbCfg> cbDbCfg;

    @FXML
    @Setter
    private MenuButton mbClear;

    @FXML
    @Setter
    private Label lbInfo;

    @FXML
    @Setter
    private Pagination pageHistory;

    /**
     * Filled by the scene focus listener, which skips buttons. It is refocused after each search,
     * so focus returns to the field the user was in once the controls are enabled again.
     */
    @Setter
    private Node lastFocusedNode;

    /**
     * database and editorArea are alternative insert targets, and each setter clears the other, so
     * at most one is set at a time.
     */
    private com.evdero.sqlife.component.Database database;
    private com.evdero.control.CodeArea editorArea;
    /**
     * Bound to the disable property of every input control in initialize, so true locks the window
     * during background work.
     */
    private final BooleanProperty busyProperty = new SimpleBooleanProperty(false);
    /**
     * True when the chosen connection has a jump server. It hides the clear menu and turns the
     * delete handlers into no-ops.
     */
    private final BooleanProperty remoteHistory = new SimpleBooleanProperty(false);
    /**
     * Backing list for the connection combo. Its first element is always null, which stands for
     * local connections.
     */
    private final ObservableList<DbCfg> dbCfgItems = FXCollections.observableArrayList();

    public SqlHistoryWindow() {
        var fxmlLoader = new FXMLLoader(this.getClass().getResource("sql-history-window.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        // With this as both root and controller, the @FXML fields are injected and initialize runs
        // during load.
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // The failure is only logged, so the window is still constructed but without its FXML
            // content.
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        btnSearch.disableProperty().bind(busyProperty);
        tfSearch.disableProperty().bind(busyProperty);
        cbDbCfg.disableProperty().bind(busyProperty);
        mbClear.disableProperty().bind(busyProperty);
        // Binding managed as well as visible means the hidden menu also gives up its layout space.
        mbClear.visibleProperty().bind(remoteHistory.not());
        mbClear.managedProperty().bind(remoteHistory.not());
        dpDatetime.disableProperty().bind(busyProperty);
        tvHistory.disableProperty().bind(busyProperty);
        pageHistory.disableProperty().bind(busyProperty);

        tfSearch.clear();
        tfSearch.setOnAction(event -> {
            search(1);
        });

        // Defaults to today, so the first query shows only today's history. Clearing the picker
        // sends a null date.
        dpDatetime.setValue(LocalDate.now());
        dpDatetime.setOnAction(event -> {
            search(1);
        });

        // null renders as the localized local-connections label. fromString returns the first item
        // whose dbName equals the text, or null (local) when none matches.
        cbDbCfg.setConverter(new StringConverter<DbCfg>() {

            @Override
            public String toString(DbCfg object) {
                return object == null ? ResourceBundleHolder.tr("History.localConnections") : object.getDbName();
            }

            @Override
            public DbCfg fromString(String string) {
                return cbDbCfg.getItems().stream()
                        .filter(item -> item != null && item.getDbName().equals(string))
                        .findFirst().orElse(null);
            }
        });

        // Cells use the same text rule as the converter, so an empty cell and the null item both
        // read as local connections.
        cbDbCfg.setCellFactory(lv -> {
            return new ListCell<DbCfg>() {
                @Override
                protected void updateItem(DbCfg lang, boolean empty) {
                    super.updateItem(lang, empty);
                    setText(empty || lang == null ? ResourceBundleHolder.tr("History.localConnections") : lang.getDbName());
                }
            };
        });

        // Any change of connection recomputes the remote flag and goes back to page 1.
        cbDbCfg.valueProperty().addListener((observable, oldValue, newValue) -> {
            remoteHistory.set(newValue != null && newValue.getJumpServer() != null);
            search(1);
        });

        // Runs in the background. The combo is filled later on the FX thread.
        loadDbCfgs();

        // Multiple selection lets copy, insert and delete-selected act on several rows at once.
        tvHistory.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        ((TableColumn<SqlHistory, Object>) tvHistory.getColumns().get(0)).setCellValueFactory(new PropertyValueFactory<>("execTime"));
        ((TableColumn<SqlHistory, Object>) tvHistory.getColumns().get(1)).setCellValueFactory(new PropertyValueFactory<>("dbIdentifier"));
        ((TableColumn<SqlHistory, Object>) tvHistory.getColumns().get(2)).setCellValueFactory(new PropertyValueFactory<>("execSql"));
        ((TableColumn<SqlHistory, Object>) tvHistory.getColumns().get(3)).setCellValueFactory(new PropertyValueFactory<>("execTime"));
        ((TableColumn<SqlHistory, Object>) tvHistory.getColumns().get(4)).setCellValueFactory(new PropertyValueFactory<>("timeElapsed"));
        // A double-click inserts only the single focused row. Clicking empty table space leaves no
        // selection, so nothing happens.
        tvHistory.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() != 2) {
                return;
            }
            var selectedItem = tvHistory.getSelectionModel().getSelectedItem();
            if (selectedItem == null) {
                return;
            }
            insertHistory(List.of(selectedItem));
        });
        UIUtil.setupClearButtonField(tfSearch);
        // Typing reruns the search through a one-second Debounce, while Enter in the field
        // searches at once.
        Debounce debounce = new Debounce(Duration.seconds(1), () -> {
            search(1);
        });
        tfSearch.textProperty().addListener((observable, oldValue, newValue) -> debounce.call());

        // Deferred because the scene and window do not exist yet while the FXML is loading.
        Platform.runLater(() -> {
            search(1);
            // Buttons are skipped so that clicking Search does not become the node that gets
            // refocused.
            getScene().focusOwnerProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue == null || newValue instanceof Button) {
                    return;
                }
                lastFocusedNode = newValue;
            });
            Window window = getScene().getWindow();
            // Every time the window is shown again, page 1 is reloaded with the current filters.
            window.setOnShown(event -> {
                search(1);
            });
            // Consuming the close request and hiding instead keeps this instance, with its filters
            // and connection list, for the next show.
            window.setOnCloseRequest(event -> {
                window.hide();
                event.consume();
            });
        });

        ContextMenu contextMenu = new ContextMenu();
        MenuItem miCopy = new MenuItem(ResourceBundleHolder.tr("Menu.copy"));
        // Copy uses the same joined text as insert, so the clipboard matches what would be
        // appended.
        miCopy.setOnAction(e -> {
            var items = tvHistory.getSelectionModel().getSelectedItems();
            if (items.isEmpty()) {
                return;
            }
            var selectedText = historyText(items);
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(selectedText);
            clipboard.setContent(content);
        });
        contextMenu.getItems().add(miCopy);

        MenuItem miInsertSelected = new MenuItem(ResourceBundleHolder.tr("Menu.insertSelected"));
        miInsertSelected.setOnAction(e -> {
            var selectedItems = tvHistory.getSelectionModel().getSelectedItems();
            if (selectedItems.isEmpty()) {
                return;
            }
            insertHistory(selectedItems);
        });
        contextMenu.getItems().add(miInsertSelected);
        // Checked each time the menu opens, because the target editor can change between opens.
        contextMenu.setOnShowing(e -> {
            miInsertSelected.setDisable(this.getTargetEditor().isEmpty());
        });
        tvHistory.setContextMenu(contextMenu);

        // Zero pages until the first result arrives and sets the real count.
        pageHistory.setPageCount(0);
        // The pager index is zero-based and search pages are one-based. For example, index 2 runs
        // search(3).
        pageHistory.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> {
            search(newValue.intValue() + 1);
        });
    }

    /**
     * Whichever setter runs last chooses the insert target.
     */
    public void setDatabase(Database database) {
        this.database = database;
        this.editorArea = null;
    }

    public void setEditorArea(CodeArea editorArea) {
        this.editorArea = editorArea;
        this.database = null;
    }

    /**
     * An explicit editorArea wins. Otherwise the database's current editor is used, and with
     * neither set the result is empty.
     */
    private Optional<CodeArea> getTargetEditor() {
        if (editorArea != null) {
            return Optional.of(editorArea);
        }
        if (database == null) {
            return Optional.empty();
        }
        // The identity map only widens the element type to CodeArea.
        return database.getCurrentEditor().map(area -> area);
    }

    /**
     * With no target editor the flag defaults to true, as if the target were a SqlArea. The SQL
     * strings go to HistoryScriptText.join in selection order.
     */
    private String historyText(List<SqlHistory> histories) {
        boolean sqlAreaTarget = getTargetEditor()
            .map(target -> target instanceof SqlArea)
            .orElse(true);
        return HistoryScriptText.join(
            histories.stream().map(SqlHistory::getExecSql).toList(),
            sqlAreaTarget);
    }

    /**
     * Without a target editor, nothing happens. Empty joined text returns early, leaving the
     * window open.
     */
    private void insertHistory(List<SqlHistory> histories) {
        getTargetEditor().ifPresent(target -> {
            final String text = historyText(histories);
            if (text.isEmpty()) {
                return;
            }
            final int length = target.getLength();
            // Only the editor's last character is read, and an empty editor gives "", so forAppend
            // can shape the text for what already precedes it.
            final String last = length == 0 ? "" : target.getText(length - 1, length);
            target.appendText(HistoryScriptText.forAppend(last, text));
            // Hiding before requestFocus hands focus back to the editor's window.
            getScene().getWindow().hide();
            target.requestFocus();
        });
    }

    /**
     * The one query path: the filters are read on the FX thread and the request runs on the
     * executor.
     */
    private void search(int pageNum) {
        // For example, on page 3 (index 2), search(1) sets index 0, and the index listener then
        // calls search(1) again. That call matches and queries, so a page is fetched once.
        if (pageHistory.getCurrentPageIndex() != pageNum - 1) {
            // The index listener runs the search once the pager shows the requested page.
            pageHistory.setCurrentPageIndex(pageNum - 1);
            return;
        }
        // Filters are captured here, before going async, so the worker never reads controls off
        // the FX thread.
        var keywords = tfSearch.getText().trim();
        var value = dpDatetime.getValue();
        // Formatted as yyyy-MM-dd, or null when the picker is cleared.
        String date = value != null ? value.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) : null;
        var dbCfg = cbDbCfg.getValue();
        lbInfo.setText("");
        busyProperty.set(true);
        // Any exception thrown here completes the future exceptionally and is reported by
        // whenComplete.
        CompletableFuture.runAsync(() -> {
            var historyResult = DesktopApp.client.getConnectionSqlHistory(dbCfg, date, keywords, pageNum, SIZE);
            // A non-200 code is turned into a ValidationException carrying the server message,
            // which becomes the alert text.
            if (historyResult.getCode() != 200) {
                throw new ValidationException(historyResult.getMsg());
            }
            PageInfo<SqlHistory> pageInfo = historyResult.getData();
            Platform.runLater(() -> {
                // Page count and info label come from the server totals, and the table is
                // replaced, not appended to.
                pageHistory.setPageCount(pageInfo.getTotalPage());
                lbInfo.setText(ResourceBundleHolder.tr("History.info").formatted(pageInfo.getTotalNum(), pageInfo.getTotalPage()));
                tvHistory.getItems().setAll(pageInfo.getList());
            });
        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, ex) -> {
            // Runs on whichever thread completed the future, not necessarily the FX thread, so
            // the busy reset, focus and alerts are posted with runLater.
            Platform.runLater(() -> {
                // Busy is always cleared, on success or failure.
                busyProperty.set(false);
                if (lastFocusedNode != null) {
                    lastFocusedNode.requestFocus();
                }
            });
            if (ex != null) {
                // runAsync wraps thrown exceptions in a CompletionException, so the cause's
                // message is preferred when there is one.
                String errorText = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(ResourceBundleHolder.tr("History.title"));
                    alert.setHeaderText(null);
                    alert.setContentText(errorText);
                    alert.initOwner(getScene().getWindow());
                    alert.show();
                });
            }
        });
    }

    /**
     * Fills the connection combo in the background: local configs first, then connections from
     * reachable remote server profiles.
     */
    private void loadDbCfgs() {
        CompletableFuture.runAsync(() -> {
            var result = DesktopApp.client.getAllDbCfg(false);
            // On a non-200 code or null data it returns quietly, and the combo is left untouched.
            if (result.getCode() != 200 || result.getData() == null) {
                return;
            }
            // Configs with a jump server are dropped here, so the local part of the list has none.
            List<DbCfg> all = new ArrayList<>(result.getData().stream()
                .filter(it -> it.getJumpServer() == null)
                .toList());
            try {
                RemoteServerProfiles profiles = new RemoteServerProfiles();
                // All profiles are refreshed in parallel on the executor, then joined in list
                // order, so the combo order follows the profile order.
                List<CompletableFuture<RemoteServerProfiles.Profile>> refreshTasks = profiles.list().stream()
                    .map(profile -> CompletableFuture.supplyAsync(
                        () -> profiles.refresh(profile),
                        ThreadPoolUtil.EXECUTOR))
                    .toList();
                // join throws a CompletionException if a refresh failed. The catch below then
                // stops further profiles, but keeps connections already added.
                for (var refreshTask : refreshTasks) {
                    var profile = refreshTask.join();
                    if (!profile.available()) {
                        continue;
                    }
                    for (var connection : profile.connections()) {
                        // The catalog is appended to tell connections apart, for example "orders"
                        // in catalog "sales" becomes "orders (sales)".
                        connection.setDbName(connection.getDbName() + " (" + connection.getDbCatalog() + ")");
                        all.add(connection);
                    }
                }
            } catch (Exception e) {
                // Remote failures are only logged, so the local connections are still published.
                log.warn("Failed to load remote history connections", e);
            }
            Platform.runLater(() -> {
                dbCfgItems.clear();
                // The null entry goes first so that selectFirst picks local connections.
                dbCfgItems.add(null);
                dbCfgItems.addAll(all);
                cbDbCfg.setItems(dbCfgItems);
                cbDbCfg.getSelectionModel().selectFirst();
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    @FXML
    private void onBtnSearchClick(ActionEvent event) {
        search(1);
    }

    @FXML
    private void onBtnDeleteSelectedClick(ActionEvent event) {
        // Remote history can't be deleted from here, so the handler returns without feedback.
        if (remoteHistory.get()) {
            return;
        }
        var selectedItems = tvHistory.getSelectionModel().getSelectedItems();
        if (selectedItems.isEmpty()) {
            return;
        }
        // Ids are collected on the FX thread, because the selection list is live and may change
        // after this point.
        var ids = selectedItems.stream().map(SqlHistory::getId).toList();
        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            // The first two arguments are null and only the ids are given, so just the selected
            // rows are targeted.
            var result = DesktopApp.client.deleteSqlHistory(null, null, ids);
            if (result.getCode() != 200) {
                throw new ValidationException(result.getMsg());
            }
            // After a delete, the view reloads from page 1, since the current page may no longer
            // exist.
            Platform.runLater(() -> {
                search(1);
            });
        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, ex) -> {
            // The same error handling as search, except focus is not restored here.
            Platform.runLater(() -> busyProperty.set(false));
            if (ex != null) {
                String errorText = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(ResourceBundleHolder.tr("History.title"));
                    alert.setHeaderText(null);
                    alert.setContentText(errorText);
                    alert.initOwner(getScene().getWindow());
                    alert.show();
                });
            }
        });
    }

    @FXML
    private void onBtnDeleteSearchedClick(ActionEvent event) {
        // Same remote guard as delete-selected.
        if (remoteHistory.get()) {
            return;
        }
        // The filters are captured once, so changing them while the delete runs doesn't change
        // what gets deleted.
        var keywords = tfSearch.getText().trim();
        var value = dpDatetime.getValue();
        String date = value != null ? value.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) : null;
        var dbCfg = cbDbCfg.getValue();
        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            // Deletes by id, a page at a time, what the search shows for the current date, keyword
            // and connection filters, so history the search does not show is kept.
            while (true) {
                // Always page 1, because each pass removes the page it fetched. For example, with
                // 250 matches the passes delete 100, 100 and 50, and the fourth pass finds none.
                var historyResult = DesktopApp.client.getConnectionSqlHistory(dbCfg, date, keywords, 1, SIZE);
                if (historyResult.getCode() != 200) {
                    throw new ValidationException(historyResult.getMsg());
                }
                var ids = historyResult.getData().getList().stream().map(SqlHistory::getId).toList();
                // An empty id list would delete all history, so the loop ends before it.
                if (ids.isEmpty()) {
                    break;
                }
                var result = DesktopApp.client.deleteSqlHistory(null, null, ids);
                if (result.getCode() != 200) {
                    throw new ValidationException(result.getMsg());
                }
            }
            Platform.runLater(() -> {
                search(1);
            });
        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, ex) -> {
            Platform.runLater(() -> busyProperty.set(false));
            if (ex != null) {
                String errorText = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(ResourceBundleHolder.tr("History.title"));
                    alert.setHeaderText(null);
                    alert.setContentText(errorText);
                    alert.initOwner(getScene().getWindow());
                    alert.show();
                });
            }
        });
    }

    /**
     * Deletes regardless of the keyword, date and connection filters shown in the window.
     */
    @FXML
    private void onBtnDeleteAllClick(ActionEvent event) {
        if (remoteHistory.get()) {
            return;
        }
        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            // The empty id list with null filters is the form that asks for all history to be
            // deleted, not a selection.
            var result = DesktopApp.client.deleteSqlHistory(null, null, List.of());
            if (result.getCode() != 200) {
                throw new ValidationException(result.getMsg());
            }
            Platform.runLater(() -> {
                search(1);
            });
        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, ex) -> {
            Platform.runLater(() -> busyProperty.set(false));
            if (ex != null) {
                String errorText = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(ResourceBundleHolder.tr("History.title"));
                    alert.setHeaderText(null);
                    alert.setContentText(errorText);
                    alert.initOwner(getScene().getWindow());
                    alert.show();
                });
            }
        });
    }

}
