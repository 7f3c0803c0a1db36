/*
 * A JavaFX panel that lists a user's shared SQL links from a remote client, one page at a time,
 * filtered by keyword, share date, link range and a valid-only flag. Every filter change goes
 * through search, which moves the pager to the requested page and lets the pager's index listener
 * call search again to fetch on a pool thread. Results and errors are handed back to the FX thread
 * with Platform.runLater. One busy flag, bound to disable the inputs, is raised before each remote
 * call and cleared when it completes. Rows can be copied, inserted into the current bench, or
 * deleted by selection, by the current filter, or all at once, and every delete reloads page 1.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.PageInfo;
import com.evdero.common.dto.SharedLink;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.utils.Debounce;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.StringConverter;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import static com.evdero.common.ResourceBundleHolder.tr;

@Slf4j
@Setter
public class ShareHistoryWindow extends VBox {
    /**
     * Number of rows requested from the server for each page.
     */
    public static final int SIZE = 100;

    @FXML
    private Button btnSearch;
    @FXML
    private TableView<SharedLink> tvHistory;
    @FXML
    private TextField tfSearch;
    @FXML
    private DatePicker dpDatetime;
    @FXML
    private MenuButton mbClear;
    @FXML
    private CheckBox cbOnlyValid;
    @FXML
    private ComboBox<String> cbRange;
    @FXML
    private Label lbInfo;
    @FXML
    private Pagination pageHistory;

    /**
     * Injected through the Lombok-generated setter and null until then; the double-click handler
     * does nothing while it is null.
     */
    private Database database;

    /**
     * Raised before each remote call and lowered when it finishes, so the bound controls stay
     * disabled while a request is in flight.
     */
    private final BooleanProperty busyProperty = new SimpleBooleanProperty(false);

    public ShareHistoryWindow() {
        // Setting this object as both root and controller makes the FXML build its children into
        // this VBox and inject the @FXML fields before initialize runs; a load failure is only
        // logged.
        var loader = new FXMLLoader(getClass().getResource("share-history-window.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        // These disable properties are bound, so calling setDisable on any of these controls
        // directly would throw.
        btnSearch.disableProperty().bind(busyProperty);
        tfSearch.disableProperty().bind(busyProperty);
        mbClear.disableProperty().bind(busyProperty);
        dpDatetime.disableProperty().bind(busyProperty);
        tvHistory.disableProperty().bind(busyProperty);
        pageHistory.disableProperty().bind(busyProperty);
        cbRange.disableProperty().bind(busyProperty);
        cbOnlyValid.disableProperty().bind(busyProperty);

        // The combo items are range codes shown as labels: "0" shows "Local Network", "1" shows
        // "Public Internet", and any other code shows "All". fromString reverses this, turns "All"
        // into the empty string used by delete-all, and turns an unknown label into null.
        cbRange.setConverter(new StringConverter<>() {
            @Override
            public String toString(String s) {
                return switch (s) {
                    case "0" -> "Local Network";
                    case "1" -> "Public Internet";
                    default -> "All";
                };
            }

            @Override
            public String fromString(String s) {
                return switch (s) {
                    case "Local Network" -> "0";
                    case "Public Internet" -> "1";
                    case "All" -> "";
                    default -> null;
                };
            }
        });
        // Selects whichever item the FXML lists first; that code is what search sends as
        // linkRange.
        cbRange.getSelectionModel().selectFirst();

        tfSearch.clear();
        tfSearch.setOnAction(event -> search(1));
        // Defaults the date filter to today, so the first search only covers today's shares.
        dpDatetime.setValue(LocalDate.now());
        dpDatetime.setOnAction(event -> search(1));
        cbRange.setOnAction(event -> search(1));
        cbOnlyValid.setOnAction(event -> search(1));

        tvHistory.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Columns are looked up by position, so this depends on the FXML defining at least eight
        // columns in this order. PropertyValueFactory reads each getter by name.
        tvHistory.getColumns().get(0).setCellValueFactory(new PropertyValueFactory<>("shareTime"));
        tvHistory.getColumns().get(1).setCellValueFactory(new PropertyValueFactory<>("expireTime"));
        tvHistory.getColumns().get(2).setCellValueFactory(new PropertyValueFactory<>("dbIdentifier"));
        tvHistory.getColumns().get(3).setCellValueFactory(new PropertyValueFactory<>("sharedSql"));
        tvHistory.getColumns().get(4).setCellValueFactory(new PropertyValueFactory<>("duration"));
        tvHistory.getColumns().get(5).setCellValueFactory(new PropertyValueFactory<>("range"));
        tvHistory.getColumns().get(6).setCellValueFactory(new PropertyValueFactory<>("sharedFormat"));
        tvHistory.getColumns().get(7).setCellValueFactory(new PropertyValueFactory<>("sharedPath"));

        tvHistory.setOnMouseClicked(event -> {
            // Only a double-click does anything, and only once a database is set; the selected
            // row's SQL is appended to the current bench and the window is hidden.
            if (database == null || event.getClickCount() != 2) return;
            var rowEntity = tvHistory.getSelectionModel().getSelectedItem();
            if (rowEntity == null) return;
            database.getCurrentBench().ifPresent(tab -> {
                tab.getSqlArea().appendText(rowEntity.getSharedSql());
                // auto hide window after selecting
                var window = getScene().getWindow();
                window.hide();
            });
        });

        // The listener calls the debounce object on every text change, and its callback runs
        // search(1); pressing Enter also runs search(1) through the field's action handler.
        var debounce = new Debounce(Duration.seconds(1), () -> {
            search(1);
        });
        tfSearch.textProperty().addListener((observable, oldValue, newValue) -> {
            debounce.call();
        });

        // Deferred because this node has no scene while the constructor is still loading the FXML.
        // Consuming the close request and hiding the window instead keeps it for reuse, and
        // onShown refreshes page 1 each time it reappears.
        Platform.runLater(() -> {
            search(1);
            var window = getScene().getWindow();
            window.setOnShown(event -> search(1));
            window.setOnCloseRequest(event -> {
                window.hide();
                event.consume();
            });
        });

        var contextMenu = new ContextMenu();
        var menuCopy = new MenuItem(tr("Menu.copy"));
        menuCopy.setOnAction(event -> {
            var entities = tvHistory.getSelectionModel().getSelectedItems();
            if (entities.isEmpty()) return;
            // Joins the selected statements with a newline and adds a semicolon between them where
            // one is missing. For example, "select 1" and "select 2;" become "select 1;\nselect
            // 2;". The last statement is left as it is.
            var sql = entities.stream()
                    .map(SharedLink::getSharedSql)
                    .reduce((a, b) -> (a.endsWith(";") ? a : a + ";") + "\n" + b)
                    .orElse("");
            final var clipboard = Clipboard.getSystemClipboard();
            final var content = new ClipboardContent();
            content.putString(sql);
            clipboard.setContent(content);
        });
        contextMenu.getItems().add(menuCopy);

        var menuInsert = new MenuItem(tr("Menu.insertSelected"));
        menuInsert.setOnAction(event -> {
            var entities = tvHistory.getSelectionModel().getSelectedItems();
            if (entities.isEmpty()) return;
            var sql = entities.stream()
                    .map(SharedLink::getSharedSql)
                    .reduce((a, b) -> (a.endsWith(";") ? a : a + ";") + "\n" + b)
                    .orElse("");
            // Uses the same joining as copy, appends the result to the current bench's SQL area,
            // then hides the window.
            database.getCurrentBench().ifPresent(tab -> {
                tab.getSqlArea().appendText(sql);
                // auto hide window after selecting
                var window = getScene().getWindow();
                window.hide();
            });
        });
        contextMenu.getItems().add(menuInsert);

        tvHistory.setContextMenu(contextMenu);

        // No pages exist until the first result sets the real count.
        pageHistory.setPageCount(0);
        // Converts the pager's zero-based index to the one-based page number that search and the
        // server use.
        pageHistory.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> {
            search(newValue.intValue() + 1);
        });
    }

    private void search(int page) {
        // If the pager is not on the requested page, this only moves the pager, and the index
        // listener calls search again with the same page. For example, on page 3 (index 2),
        // search(1) sets the index to 0, and the listener calls search(1), which then passes this
        // check and fetches. If the pager is already on that index, no change event fires, so the
        // fetch happens right here.
        if (pageHistory.getCurrentPageIndex() != page - 1) {
            // The index listener runs the search once the pager shows the requested page.
            pageHistory.setCurrentPageIndex(page - 1);
            return;
        }
        var keyword = tfSearch.getText().trim();
        final var value = dpDatetime.getValue();
        // A missing date is sent as null. Otherwise the date is sent as an ISO-style
        // year-month-day string.
        final var shareDate = value != null ? value.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) : null;

        lbInfo.setText("");
        final var linkRange = cbRange.getSelectionModel().getSelectedItem();
        final var onlyValid = cbOnlyValid.isSelected();

        // Set on the FX thread before the async work starts, so no second search can be triggered
        // from the disabled controls.
        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            var result = DesktopApp.client.getShareHistory(shareDate, keyword, linkRange, onlyValid, page, SIZE);
            // Throwing here completes the future exceptionally, which routes the server's message
            // to the alert in whenComplete.
            if (result.getCode() != 200) throw new ValidationException(result.getMsg());
            final var pageData = (PageInfo) result.getData();
            Platform.runLater(() -> {
                pageHistory.setPageCount(pageData.getTotalPage());
                // The History.info template receives the total row count and then the total page
                // count.
                lbInfo.setText(tr("History.info").formatted(pageData.getTotalNum(), pageData.getTotalPage()));
                tvHistory.getItems().setAll(pageData.getList());
            });
        }, ThreadPoolUtil.EXECUTOR).whenComplete((ignored, throwable) -> {
            // Cleared on the FX thread whether the call succeeded or failed.
            Platform.runLater(() -> busyProperty.set(false));
            if (throwable != null) {
                // runAsync wraps the thrown exception in a CompletionException, so the cause
                // carries the real message; the outer message is used only when there is no cause.
                final var errorMsg = throwable.getCause() != null ? throwable.getCause().getMessage() : throwable.getMessage();
                Platform.runLater(() -> {
                    var alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(tr("History.title"));
                    alert.setHeaderText(null);
                    alert.setContentText(errorMsg);
                    // Owning the alert with this window keeps it on top of the history window.
                    alert.initOwner(getScene().getWindow());
                    alert.show();
                });
            }
        });
    }

    @FXML
    private void onBtnSearchClick(ActionEvent e) {
        search(1);
    }

    @FXML
    private void onBtnDeleteSelectedClick(ActionEvent e) {
        var entities = tvHistory.getSelectionModel().getSelectedItems();
        if (entities.isEmpty()) return;
        // IDs are copied on the FX thread because the selected-items list is live and changes when
        // the table reloads.
        var ids = entities.stream().map(SharedLink::getId).toList();
        final var linkRange = cbRange.getSelectionModel().getSelectedItem();
        final var onlyValid = cbOnlyValid.isSelected();
        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            // Date and keyword are null, so the explicit ID list selects the rows; the current
            // range and valid-only values are sent as well.
            var result = DesktopApp.client.deleteShareHistory(null, null, linkRange, onlyValid, ids);
            if (result.getCode() != 200) throw new ValidationException(result.getMsg());
            // After a successful delete, the table is reloaded from page 1 on the FX thread.
            Platform.runLater(() -> search(1));
        }, ThreadPoolUtil.EXECUTOR).whenComplete((ignored, throwable) -> {
            Platform.runLater(() -> busyProperty.set(false));
            if (throwable != null) {
                final var errorMsg = throwable.getCause() != null ? throwable.getCause().getMessage() : throwable.getMessage();
                Platform.runLater(() -> {
                    var alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(tr("History.title"));
                    alert.setHeaderText(null);
                    alert.setContentText(errorMsg);
                    alert.initOwner(getScene().getWindow());
                    alert.show();
                });
            }
        });
    }

    @FXML
    private void onBtnDeleteSearchedClick(ActionEvent e) {
        var keyword = tfSearch.getText().trim();
        final var value = dpDatetime.getValue();
        final var shareDate = value != null ? value.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) : null;
        final var linkRange = cbRange.getSelectionModel().getSelectedItem();
        final var onlyValid = cbOnlyValid.isSelected();
        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            // An empty ID list together with the current filters asks the server to delete every
            // row the search would match, across all pages.
            var result = DesktopApp.client.deleteShareHistory(shareDate, keyword, linkRange, onlyValid, List.of());
            if (result.getCode() != 200) throw new ValidationException(result.getMsg());
            Platform.runLater(() -> search(1));
        }, ThreadPoolUtil.EXECUTOR).whenComplete((ignored, throwable) -> {
            Platform.runLater(() -> busyProperty.set(false));
            if (throwable != null) {
                final var errorMsg = throwable.getCause() != null ? throwable.getCause().getMessage() : throwable.getMessage();
                Platform.runLater(() -> {
                    var alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(tr("History.title"));
                    alert.setHeaderText(null);
                    alert.setContentText(errorMsg);
                    alert.initOwner(getScene().getWindow());
                    alert.show();
                });
            }
        });
    }

    @FXML
    private void onBtnDeleteAllClick(ActionEvent e) {
        busyProperty.set(true);
        CompletableFuture.runAsync(() -> {
            // Null date and keyword, the empty range code that the combo shows as "All", no
            // valid-only restriction and no IDs: no filter is applied.
            var result = DesktopApp.client.deleteShareHistory(null, null, "", false, List.of());
            if (result.getCode() != 200) throw new ValidationException(result.getMsg());
            Platform.runLater(() -> search(1));
        }, ThreadPoolUtil.EXECUTOR).whenComplete((ignored, throwable) -> {
            Platform.runLater(() -> busyProperty.set(false));
            if (throwable != null) {
                final var errorMsg = throwable.getCause() != null ? throwable.getCause().getMessage() : throwable.getMessage();
                Platform.runLater(() -> {
                    var alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(tr("History.title"));
                    alert.setHeaderText(null);
                    alert.setContentText(errorMsg);
                    alert.initOwner(getScene().getWindow());
                    alert.show();
                });
            }
        });
    }
}
