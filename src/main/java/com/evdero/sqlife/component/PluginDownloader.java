/*
 * Implements a JavaFX plugin manager panel that lists catalog entries from the desktop app's
 * plugin manager, filters them by a search term, shows details for the selected entry, and runs
 * refresh, install, upgrade, reinstall and uninstall work on a shared executor. The component is
 * its own FXML root and controller, so the injected controls exist by the time initialize wires
 * bindings, the list cell text and listeners. Only one background operation runs at a time:
 * runningTask and busyProperty act as the gate, and each result comes back as a RefreshResult
 * applied on the FX thread. Each result flows through replacePlugins, applyFilter and
 * selectPlugin, and the selection listener then redraws the details and recomputes which action
 * buttons are enabled.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.plugin.PluginCatalogItem;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.web.base.WebPluginRuntime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PluginDownloader extends VBox {

    /**
     * FXMLLoader injects these by field name, so each name must match an fx:id in
     * plugin-downloader.fxml.
     */
    @FXML
    private TextField tfSearch;
    @FXML
    private ListView<PluginCatalogItem> lvPlugins;
    @FXML
    private Label lbTitle;
    @FXML
    private Label lbListTitle;
    @FXML
    private Label lbTotal;
    @FXML
    private Label lbPluginMeta;
    @FXML
    private Label lbPluginName;
    @FXML
    private Label lbPluginProvider;
    @FXML
    private Label lbStatusHeader;
    @FXML
    private Label lbStatusValue;
    @FXML
    private Label lbVersionHeader;
    @FXML
    private Label lbVersionValue;
    @FXML
    private Label lbSizeHeader;
    @FXML
    private Label lbSizeValue;
    @FXML
    private Label lbRequiredHeader;
    @FXML
    private Label lbRequiredValue;
    @FXML
    private Label lbAppVersionHeader;
    @FXML
    private Label lbAppVersionValue;
    @FXML
    private Label lbSourceHeader;
    @FXML
    private Label lbSourceValue;
    @FXML
    private Label lbDescriptionHeader;
    @FXML
    private Label lbDescription;
    @FXML
    private Label lbChangesHeader;
    @FXML
    private Label lbChanges;

    /**
     * btnInstall, btnUpgrade and btnUninstall are enabled by updateButtons with extra conditions,
     * while btnInstallFrom and btnRefresh simply follow busyProperty through bindings.
     */
    @FXML
    private Button btnInstallFrom;
    @FXML
    private Button btnRefresh;
    @FXML
    private Button btnInstall;
    @FXML
    private Button btnUpgrade;
    @FXML
    private Button btnUninstall;
    /**
     * pbInstall shows byte progress only during installPluginWithProgress, while pbProgress is
     * bound to be visible whenever any task is busy.
     */
    @FXML
    private ProgressBar pbInstall;
    @FXML
    private ProgressBar pbProgress;

    /**
     * allPlugins keeps the full list from the last result, and visiblePlugins is the filtered
     * subset the list view displays, so re-filtering never loses entries.
     */
    private final ObservableList<PluginCatalogItem> allPlugins = FXCollections.observableArrayList();
    private final ObservableList<PluginCatalogItem> visiblePlugins = FXCollections.observableArrayList();
    /**
     * While true, the search field, list, install-from and refresh controls are disabled through
     * bindings, and updateButtons disables the three action buttons.
     */
    private final BooleanProperty busyProperty = new SimpleBooleanProperty(false);
    /**
     * A non-null future that is not done means an operation is in flight and new requests are
     * silently ignored; it is reset to null on the FX thread once the future completes.
     */
    private Future<?> runningTask;

    /**
     * Loads the plugin downloader FXML and binds this object as both root and controller.
     */
    public PluginDownloader() {
        // Passing the bundle lets %key references inside the FXML resolve to localized text.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("plugin-downloader.fxml"),                                                                       ResourceBundleHolder.bundle);
        // Root and controller must be set before load so the fx:root element becomes this VBox and
        // handlers bind to this instance.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // A load failure is only logged, so the constructor itself does not throw.
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Wires localized labels, plugin list rendering, selection handling, and deferred initial refresh.
     */
    @FXML
    private void initialize() {
        // Bound properties cannot be set directly afterwards, which is why the three action
        // buttons are left unbound and handled by updateButtons.
        tfSearch.disableProperty().bind(busyProperty);
        lvPlugins.disableProperty().bind(busyProperty);
        btnInstallFrom.disableProperty().bind(busyProperty);
        btnRefresh.disableProperty().bind(busyProperty);
        pbProgress.visibleProperty().bind(busyProperty);

        lbTitle.setText(ResourceBundleHolder.tr("Plugin.manager"));
        lbListTitle.setText(ResourceBundleHolder.tr("Plugin.available"));
        lbStatusHeader.setText(ResourceBundleHolder.tr("Plugin.status"));
        lbVersionHeader.setText(ResourceBundleHolder.tr("Plugin.version"));
        lbSizeHeader.setText(ResourceBundleHolder.tr("Plugin.size"));
        lbRequiredHeader.setText(ResourceBundleHolder.tr("Plugin.required"));
        lbAppVersionHeader.setText(ResourceBundleHolder.tr("Plugin.app.version"));
        lbSourceHeader.setText(ResourceBundleHolder.tr("Plugin.source"));
        lbDescriptionHeader.setText(ResourceBundleHolder.tr("Plugin.description"));
        lbChangesHeader.setText(ResourceBundleHolder.tr("Plugin.changes"));
        tfSearch.setPromptText(ResourceBundleHolder.tr("Plugin.search"));
        btnInstallFrom.setText(ResourceBundleHolder.tr("Plugin.install.from"));
        btnRefresh.setText(ResourceBundleHolder.tr("Plugin.refresh"));
        btnUpgrade.setText(ResourceBundleHolder.tr("BtnUpgrade"));
        btnUninstall.setText(ResourceBundleHolder.tr("BtnUninstall"));
        // The download bar stays hidden and empty until a catalog download starts.
        pbInstall.setVisible(false);
        pbInstall.setProgress(0);

        // The list views visiblePlugins, so filtering only swaps that list's contents.
        lvPlugins.setItems(visiblePlugins);
        // Each cell reads "name  -  status", with an arrow appended when an upgrade exists;
        // because getStatusText ranks upgrade above loaded, a loaded plugin with an upgrade shows
        // the upgrade status text followed by " ↑".
        lvPlugins.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(PluginCatalogItem item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so empty cells must clear leftover text.
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                setText("%s  -  %s%s".formatted(item.name(), getStatusText(item),
                                                item.upgradeAvailable() ? " ↑" : ""));
            }
        });
        // This also fires with null when the selection is cleared, which resets the details pane.
        lvPlugins.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            showPlugin(newValue);
            updateButtons();
        });
        // Live typing passes no preferred id, so after each keystroke the first matching item is
        // selected; pressing Enter instead keeps the current item through onTfSearchAction.
        tfSearch.textProperty().addListener((observable, oldValue, newValue) -> applyFilter(null));

        // Puts the details pane and buttons into the no-selection state before any data arrives.
        showPlugin(null);
        updateButtons();
        // Deferred so the first refresh starts after construction finishes; false means a catalog
        // failure at startup is only logged, not shown to the user.
        Platform.runLater(() -> refreshPlugins(false));
    }

    /**
     * Closes the plugin downloader tab.
     */
    @FXML
    private void onBtnCloseClick(ActionEvent event) {
        DesktopApp.mainWindow.closeTab(this);
    }

    /**
     * Refreshes installed plugins and the remote catalog.
     */
    @FXML
    private void onBtnRefreshClick(ActionEvent event) {
        refreshPlugins(true);
    }

    /**
     * Allows users to install a plugin package from a local ZIP or JAR.
     */
    @FXML
    private void onBtnInstallFromClick(ActionEvent event) {
        // The file dialog needs the scene's window as owner, so nothing happens before the panel
        // is shown.
        if (getScene() == null) {
            return;
        }
        FileDialog fileChooser = new FileDialog();
        fileChooser.setTitle(ResourceBundleHolder.tr("Plugin.install.from"));
        fileChooser.getExtensionFilters()
                .add(new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("Plugin.install.from.filter"), "*.zip", "*.jar"));
        // The user's Downloads folder is used as the starting directory only when it exists.
        Path downloads = Path.of(System.getProperty("user.home"), "Downloads");
        if (downloads.toFile().isDirectory()) {
            fileChooser.setInitialDirectory(downloads.toFile());
        }
        File file = fileChooser.showOpenDialog(getScene().getWindow());
        if (file == null) {
            return;
        }

        // Captured so both the error title and the success message can name the chosen file.
        final String fileName = file.getName();
        runBusyTask(() -> {
            // Runs on the executor. A catalog refresh failure is only logged, so the install still
            // counts as successful, and the installed plugin's id is returned to be reselected.
            PluginCatalogItem installed = DesktopApp.pluginManager.installPluginArchive(file.toPath());
            WebPluginRuntime.scanInstalledPlugins();
            try {
                DesktopApp.pluginManager.refreshCatalog();
            } catch (IOException e) {
                log.warn("Failed to refresh plugin catalog after offline install", e);
            }
            return new RefreshResult(DesktopApp.pluginManager.getCatalogItems(), null, installed.id());
        }, ResourceBundleHolder.tr("Plugin.install.from.failed").formatted(fileName), result -> {
            // dbManager may be absent; when present its database types are reloaded so types added
            // by the new plugin become available.
            if (DesktopApp.dbManager != null) {
                DesktopApp.dbManager.refreshDbTypes();
            }
            replacePlugins(result.plugins(), result.selectedPluginId());
            fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Plugin.install.from.success")
                    .formatted(fileName)));
        });
    }

    /**
     * Installs the selected catalog plugin or reinstalls it after confirming no plugin tab is open.
     */
    @FXML
    private void onBtnInstallClick(ActionEvent event) {
        PluginCatalogItem selected = lvPlugins.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        if (selected.installed()) {
            // A plugin whose tab is still open cannot be reinstalled, so the user is asked to
            // close the tab first.
            if (DesktopApp.mainWindow.hasPluginTab(selected.id())) {
                fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("Plugin.uninstall.close.tab")
                        .formatted(selected.name())));
                return;
            }
            // Reinstall: uninstall first, then start the download install once the uninstall task succeeded.
            runBusyTask(() -> {
                // No catalog refresh happens here because the install that follows does one.
                // runBusyTask clears runningTask before calling the success callback, so the
                // in-flight check in installPluginWithProgress passes. If the uninstall fails, the
                // install never starts.
                DesktopApp.pluginManager.uninstallPlugin(selected.id());
                WebPluginRuntime.scanInstalledPlugins();
                return new RefreshResult(DesktopApp.pluginManager.getCatalogItems(), null, selected.id());
            }, ResourceBundleHolder.tr("Plugin.uninstall.failed").formatted(selected.name()), uninstalled -> installPluginWithProgress(
                    selected, false));
            return;
        }
        installPluginWithProgress(selected, false);
    }

    /**
     * Upgrades the selected installed plugin by installing the selected catalog version.
     */
    @FXML
    private void onBtnUpgradeClick(ActionEvent event) {
        PluginCatalogItem selected = lvPlugins.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        // upgrade=true only changes the success message; download and install follow the same path
        // as a fresh install.
        installPluginWithProgress(selected, true);
    }

    /**
     * Installs a catalog plugin while streaming its download progress to the progress bar.
     */
    private void installPluginWithProgress(PluginCatalogItem item, boolean upgrade) {
        // A missing or blank URL is reported as an install failure at once, without starting a
        // task.
        if (item.downloadUrl() == null || item.downloadUrl().isBlank()) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("Plugin.install.failed")
                    .formatted(item.name())));
            return;
        }
        // This is the same one-at-a-time guard as in runBusyTask, so a second request while busy
        // is ignored.
        if (runningTask != null && !runningTask.isDone()) {
            return;
        }
        // Busy state and the visible, zeroed bar are set on the FX thread before the task is
        // submitted.
        busyProperty.set(true);
        pbInstall.setVisible(true);
        pbInstall.setProgress(0);
        CompletableFuture<RefreshResult> future = CompletableFuture.supplyAsync(() -> {
            try {
                // The temporary path depends only on the plugin id, so repeated downloads of one
                // plugin reuse it, and TRUNCATE_EXISTING overwrites any leftover bytes.
                Path tempPackage = Path.of(System.getProperty("java.io.tmpdir"))
                        .resolve("plugin-download-" + item.id() + ".tmp");
                URI uri = URI.create(item.downloadUrl());
                // The try-with-resources closes the client when the download ends.
                try (HttpClient client = HttpClient.newBuilder().build()) {
                    HttpResponse<InputStream> response = client.send(HttpRequest.newBuilder().uri(uri).build(),
                                                                     HttpResponse.BodyHandlers.ofInputStream());
                    // No redirect policy is set on the builder, so any status other than 200,
                    // including a redirect, fails the task.
                    if (response.statusCode() != 200) {
                        throw new IOException("Plugin download failed: " + response.statusCode());
                    }
                    InputStream inputStream = response.body();
                    Files.createDirectories(tempPackage.getParent());
                    try (OutputStream outputStream = Files.newOutputStream(tempPackage, StandardOpenOption.CREATE,
                                                                           StandardOpenOption.TRUNCATE_EXISTING)) {
                        byte[] buffer = new byte[8192];
                        long totalRead = 0;
                        // Zero means the size is unknown; it stays zero when the header is missing
                        // or cannot be parsed.
                        long contentLength = 0;
                        Optional<String> contentLengthHeader = response.headers().firstValue("Content-Length");

                        if (contentLengthHeader.isPresent()) {
                            try {
                                contentLength = Long.parseLong(contentLengthHeader.get());
                            } catch (NumberFormatException ignored) {
                            }
                        }

                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                            totalRead += bytesRead;
                            // For example, 4096 of 16384 bytes gives 0.25. The value is capped at
                            // 1.0 if more arrives than announced, and is -1 when the length is
                            // unknown, which ProgressBar shows as indeterminate.
                            final double finalProgress = contentLength > 0
                                                         ? Math.min(1.0, (double) totalRead / contentLength)
                                                         : -1;
                            // Each chunk posts its own captured value to the FX thread, because
                            // the bar must not be touched from the worker.
                            Platform.runLater(() -> pbInstall.setProgress(finalProgress));
                        }
                    }
                }
                // Installation starts only after the streams are closed, so the archive on disk is
                // complete.
                DesktopApp.pluginManager.installPluginArchive(tempPackage);
                WebPluginRuntime.scanInstalledPlugins();
                try {
                    DesktopApp.pluginManager.refreshCatalog();
                } catch (IOException e) {
                    log.warn("Failed to refresh plugin catalog after install", e);
                }
                // The temporary file is removed only after a successful install, and a failed
                // delete is ignored.
                try {
                    Files.deleteIfExists(tempPackage);
                } catch (IOException ignored) {
                }
                return new RefreshResult(DesktopApp.pluginManager.getCatalogItems(), null, item.id());
            } catch (Exception e) {
                // Checked exceptions are wrapped so the supplier can throw them; CompletableFuture
                // wraps them again, which is why the completion handler reads the message of the
                // cause when one exists.
                throw new ValidationException(e);
            }
        }, ThreadPoolUtil.EXECUTOR);
        // Stored so the in-flight guards and close() can see this download.
        runningTask = future;
        // Busy state and the bar are reset before the outcome is handled, so updateButtons sees
        // the idle state on both success and failure.
        future.whenComplete((result, throwable) -> Platform.runLater(() -> {
            runningTask = null;
            busyProperty.set(false);
            pbInstall.setVisible(false);
            pbInstall.setProgress(0);
            updateButtons();
            if (throwable != null) {
                log.error(ResourceBundleHolder.tr("Plugin.install.failed").formatted(item.name()), throwable);
                // The user sees the localized failure title, then the underlying message on the
                // next line.
                String cause = throwable.getCause() != null ? throwable.getCause().getMessage() : throwable.getMessage();
                fireEvent(new MessageEvent(MessageEvent.ERROR, "%s%n%s".formatted(ResourceBundleHolder.tr("Plugin.install.failed")
                        .formatted(item.name()), cause)));
                return;
            }
            if (DesktopApp.dbManager != null) {
                DesktopApp.dbManager.refreshDbTypes();
            }
            // The installed plugin is reselected when it still passes the current filter;
            // otherwise the first visible item is selected.
            replacePlugins(result.plugins(), result.selectedPluginId());
            String message = upgrade ? "Plugin.upgrade.success" : "Plugin.install.success";
            fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr(message).formatted(item.name())));
        }));
        // Called while busy is already true, so the action buttons are disabled for the duration
        // of the download.
        updateButtons();
    }

    /**
     * Uninstalls the selected plugin from disk after confirming plugin tabs are closed.
     */
    @FXML
    private void onBtnUninstallClick(ActionEvent event) {
        PluginCatalogItem selected = lvPlugins.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        // Uninstalling is refused while the plugin's tab is open.
        if (DesktopApp.mainWindow.hasPluginTab(selected.id())) {
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("Plugin.uninstall.close.tab")
                    .formatted(selected.name())));
            return;
        }

        // The dialog names the plugin and the directory under the plugin root that will be
        // removed.
        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION);
        confirmation.setHeaderText(null);
        confirmation.initOwner(getScene().getWindow());
        confirmation.setContentText("%s%n%n%s".formatted(ResourceBundleHolder.tr("Plugin.uninstall.confirm")
                                                                 .formatted(selected.name()),
                                                         ResourceBundleHolder.tr("Plugin.uninstall.confirm.detail")
                                                                 .formatted(DesktopApp.pluginManager.getPluginRoot()
                                                                                    .resolve(selected.id()))));
        Optional<ButtonType> response = confirmation.showAndWait();
        // Closing the dialog without choosing a button yields an empty response, which counts as a
        // cancel.
        if (response.isEmpty() || response.get() != ButtonType.OK) {
            return;
        }

        runBusyTask(() -> {
            DesktopApp.pluginManager.uninstallPlugin(selected.id());
            WebPluginRuntime.scanInstalledPlugins();
            try {
                DesktopApp.pluginManager.refreshCatalog();
            } catch (IOException e) {
                log.warn("Failed to refresh plugin catalog after uninstall", e);
            }
            return new RefreshResult(DesktopApp.pluginManager.getCatalogItems(), null, selected.id());
        }, ResourceBundleHolder.tr("Plugin.uninstall.failed").formatted(selected.name()), result -> {
            if (DesktopApp.dbManager != null) {
                DesktopApp.dbManager.refreshDbTypes();
            }
            // No id is preferred, so the first visible item becomes selected after removal.
            replacePlugins(result.plugins(), null);
            fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Plugin.uninstall.success")
                    .formatted(selected.name())));
        });
    }

    /**
     * Applies the current search term when Enter is pressed in the search field.
     */
    @FXML
    private void onTfSearchAction(ActionEvent event) {
        // Unlike live typing, Enter keeps the current plugin selected when it still matches the
        // filter.
        applyFilter(selectedPluginId());
    }

    /**
     * A catalog fetch failure does not fail the task; its message travels in RefreshResult and is
     * shown only when showCatalogError is true. Other failures use the catalog error text with
     * "unknown" filled in.
     */
    private void refreshPlugins(boolean showCatalogError) {
        runBusyTask(() -> {
            DesktopApp.pluginManager.scanInstalledPlugins();
            WebPluginRuntime.scanInstalledPlugins();
            String catalogError = null;
            try {
                DesktopApp.pluginManager.refreshCatalog();
            } catch (IOException e) {
                catalogError = e.getMessage();
                log.error("Failed to refresh plugin catalog", e);
            }
            // The current selection's id is carried through so the same plugin stays selected
            // after the lists are replaced.
            return new RefreshResult(DesktopApp.pluginManager.getCatalogItems(), catalogError, selectedPluginId());
        }, ResourceBundleHolder.tr("Plugin.catalog.failed").formatted("unknown"), result -> {
            replacePlugins(result.plugins(), result.selectedPluginId());
            if (showCatalogError && result.catalogError() != null && !result.catalogError().isBlank()) {
                fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("Plugin.catalog.failed")
                        .formatted(result.catalogError())));
            }
        });
    }

    /**
     * The total label counts the visible, filtered items, not allPlugins.
     */
    private void replacePlugins(List<PluginCatalogItem> plugins, String preferredId) {
        allPlugins.setAll(plugins);
        applyFilter(preferredId);
        lbTotal.setText(ResourceBundleHolder.tr("Plugin.total").formatted(visiblePlugins.size()));
    }

    private void applyFilter(String preferredId) {
        // A null search text is treated as empty. The term is trimmed and lowercased, so " SQL "
        // matches a name containing "MySQL"; a blank term keeps every item.
        String search = tfSearch.getText() == null ? "" : tfSearch.getText().trim().toLowerCase();
        List<PluginCatalogItem> filtered = allPlugins.stream()
                .filter(item -> search.isBlank() || item.name().toLowerCase().contains(search) ||
                        item.id().toLowerCase().contains(search) ||
                        item.description().toLowerCase().contains(search))
                .toList();
        visiblePlugins.setAll(filtered);
        selectPlugin(preferredId);
        lbTotal.setText(ResourceBundleHolder.tr("Plugin.total").formatted(visiblePlugins.size()));
    }

    /**
     * When the list is empty, details and buttons are reset explicitly, because clearing an
     * already empty selection would not fire the selection listener.
     */
    private void selectPlugin(String preferredId) {
        if (visiblePlugins.isEmpty()) {
            lvPlugins.getSelectionModel().clearSelection();
            showPlugin(null);
            updateButtons();
            return;
        }
        if (preferredId != null) {
            for (PluginCatalogItem item : visiblePlugins) {
                if (item.id().equals(preferredId)) {
                    // Selecting the item fires the selection listener, which redraws details and
                    // buttons.
                    lvPlugins.getSelectionModel().select(item);
                    return;
                }
            }
        }
        // Used when no id is preferred or the preferred item was filtered out.
        lvPlugins.getSelectionModel().selectFirst();
    }

    /**
     * A null item shows placeholders; the app-version field still shows the running application's
     * version.
     */
    private void showPlugin(PluginCatalogItem item) {
        if (item == null) {
            lbPluginMeta.setText("");
            lbPluginName.setText(ResourceBundleHolder.tr("Plugin.no.selection"));
            lbPluginProvider.setText("");
            lbStatusValue.setText("");
            lbVersionValue.setText("");
            lbSizeValue.setText("");
            lbRequiredValue.setText("-");
            lbAppVersionValue.setText(currentAppVersionDisplay());
            lbSourceValue.setText("");
            lbSourceValue.setTooltip(null);

            lbDescription.setText("");
            // Setting managed to false removes the changes header from layout so it leaves no
            // blank gap; the changes label is emptied instead.
            lbChangesHeader.setVisible(false);
            lbChangesHeader.setManaged(false);
            lbChanges.setText("");
            return;
        }
        // Renders "category  •  id", using localized unknown text when the category is blank.
        lbPluginMeta.setText("%s  •  %s".formatted(item.category().isBlank() ? ResourceBundleHolder.tr("Plugin.category.unknown")
                                                           : item.category(), item.id()));
        lbPluginName.setText(item.name());
        lbPluginProvider.setText(item.provider().isBlank() ? ResourceBundleHolder.tr("Plugin.provider.unknown")
                                         : item.provider());
        lbStatusValue.setText(getStatusText(item));
        // With an upgrade this reads, for example, "1.0 → 1.2"; a blank installed version shows as
        // "- → 1.2".
        String versionText = item.version().isBlank() ? "-" : item.version();
        if (item.upgradeAvailable()) {
            versionText = "%s → %s".formatted(versionText, item.upgradeVersion());
        }
        lbVersionValue.setText(versionText);
        lbSizeValue.setText(item.size());
        String requiredText = item.requiredVersion().isBlank() ? "-" : item.requiredVersion();
        // The arrow is added to the required version only when the upgrade declares a non-blank
        // requirement of its own.
        if (item.upgradeAvailable() && item.upgradeRequiredVersion() != null && !item.upgradeRequiredVersion().isBlank()) {
            requiredText = "%s → %s".formatted(requiredText, item.upgradeRequiredVersion());
        }
        lbRequiredValue.setText(requiredText);
        lbAppVersionValue.setText(item.currentAppVersion().isBlank() ? currentAppVersionDisplay() : item.currentAppVersion());
        lbSourceValue.setText(item.source().isBlank() ? "-" : item.source());
        // The tooltip repeats the full source text so it can still be read when the label is cut
        // short.
        lbSourceValue.setTooltip(new Tooltip(lbSourceValue.getText()));
        lbDescription.setText(buildDescriptionText(item));
        String changes = item.changes();
        if (changes != null && !changes.isBlank()) {
            lbChangesHeader.setVisible(true);
            lbChangesHeader.setManaged(true);
            lbChanges.setText(changes);
        } else {
            lbChangesHeader.setVisible(false);
            lbChangesHeader.setManaged(false);
            lbChanges.setText("");
        }
    }

    /**
     * Checks run in priority order: incompatible, upgrade, loaded, error, installed, available.
     * For example, a loaded plugin with an error message still shows as loaded.
     */
    private String getStatusText(PluginCatalogItem item) {
        if (item.requirementUnsatisfied()) {
            return ResourceBundleHolder.tr("Plugin.status.incompatible");
        } else if (item.upgradeAvailable()) {
            return ResourceBundleHolder.tr("Plugin.status.upgrade");
        } else if (item.loaded()) {
            return ResourceBundleHolder.tr("Plugin.status.loaded");
        } else if (item.errorMessage() != null && !item.errorMessage().isBlank()) {
            return ResourceBundleHolder.tr("Plugin.status.error");
        } else if (item.installed()) {
            return ResourceBundleHolder.tr("Plugin.status.installed");
        } else {
            return ResourceBundleHolder.tr("Plugin.status.available");
        }
    }

    /**
     * Button state is not bound, so this is recomputed after every selection change and at the
     * start and end of each task. The DEV profile system property disables all three actions.
     */
    private void updateButtons() {
        PluginCatalogItem selected = lvPlugins.getSelectionModel().getSelectedItem();
        boolean busy = busyProperty.get();
        boolean hasSelection = selected != null;
        boolean devProfile = "DEV".equals(System.getProperty("profile"));
        boolean downloadable = hasSelection && selected.downloadUrl() != null && !selected.downloadUrl().isBlank();
        boolean installed = hasSelection && selected.installed();
        boolean requirementMet = hasSelection && selected.requirementMet();
        String requirementTooltip = hasSelection && selected.requirementUnsatisfied()
                ? ResourceBundleHolder.tr("Plugin.requirement.unsatisfied")
                .formatted(selected.requiredVersion(), displayVersion(selected.currentAppVersion()))
                : null;
        // Install is enabled only for a downloadable, compatible selection outside DEV while idle;
        // its label switches to the reinstall text when the plugin is already installed.
        if (installed && downloadable && !devProfile && !busy && requirementMet) {
            btnInstall.setText(ResourceBundleHolder.tr("Plugin.reinstall"));
            btnInstall.setDisable(false);
        } else if (!installed && downloadable && !devProfile && !busy && requirementMet) {
            btnInstall.setText(ResourceBundleHolder.tr("BtnInstall"));
            btnInstall.setDisable(false);
        } else {
            btnInstall.setText(ResourceBundleHolder.tr("BtnInstall"));
            btnInstall.setDisable(true);
        }
        // Both install and upgrade carry a tooltip naming the required and current versions when
        // the requirement is not met, and no tooltip otherwise.
        btnInstall.setTooltip(requirementTooltip == null ? null : new Tooltip(requirementTooltip));
        btnUpgrade.setDisable(busy || devProfile || !hasSelection || !selected.upgradeAvailable() || !downloadable || !requirementMet);
        btnUpgrade.setTooltip(requirementTooltip == null ? null : new Tooltip(requirementTooltip));
        // Uninstall needs neither a download URL nor a met requirement, only an installed
        // selection.
        btnUninstall.setDisable(busy || devProfile || !hasSelection || !installed);
    }

    /**
     * Starts from the description, or localized empty text, then appends the unmet-requirement
     * notice and the last error, each separated by a blank line.
     */
    private String buildDescriptionText(PluginCatalogItem item) {
        String description = item.description().isBlank() ? ResourceBundleHolder.tr("Plugin.description.empty")
                : item.description();
        StringBuilder text = new StringBuilder(description);
        if (item.requirementUnsatisfied()) {
            text.append("\n\n")
                    .append(ResourceBundleHolder.tr("Plugin.requirement.unsatisfied")
                            .formatted(item.requiredVersion(), displayVersion(item.currentAppVersion())));
        }
        if (item.errorMessage() != null && !item.errorMessage().isBlank()) {
            text.append("\n\n").append(ResourceBundleHolder.tr("Plugin.last.error")).append(": ")
                    .append(item.errorMessage());
        }
        return text.toString();
    }

    private String currentAppVersionDisplay() {
        // Reads the version property set by a jpackage-built launcher; displayVersion turns an
        // absent or blank value into "-".
        return displayVersion(System.getProperty("jpackage.app-version"));
    }

    private String displayVersion(String version) {
        return version == null || version.isBlank() ? "-" : version;
    }

    private String selectedPluginId() {
        PluginCatalogItem selected = lvPlugins.getSelectionModel().getSelectedItem();
        return selected == null ? null : selected.id();
    }

    /**
     * The action runs on the shared executor and the completion is handled on the FX thread.
     * runningTask is cleared before onSuccess runs, so a callback may start the next task, as
     * reinstall does. On failure the user sees the title and the cause's message instead.
     */
    private void runBusyTask(TaskAction action, String errorTitle, Consumer<RefreshResult> onSuccess) {
        if (runningTask != null && !runningTask.isDone()) {
            return;
        }
        busyProperty.set(true);
        CompletableFuture<RefreshResult> future = CompletableFuture.supplyAsync(() -> {
            try {
                return action.run();
            } catch (Exception e) {
                throw new ValidationException(e);
            }
        }, ThreadPoolUtil.EXECUTOR);
        runningTask = future;
        future.whenComplete((result, throwable) -> Platform.runLater(() -> {
            runningTask = null;
            busyProperty.set(false);
            updateButtons();
            if (throwable != null) {
                log.error(errorTitle, throwable);
                String cause = throwable.getCause() != null ? throwable.getCause().getMessage() : throwable.getMessage();
                fireEvent(new MessageEvent(MessageEvent.ERROR, "%s%n%s".formatted(errorTitle, cause)));
                return;
            }
            onSuccess.accept(result);
        }));
        // Called while busy is already true so the action buttons disable immediately.
        updateButtons();
    }

    /**
     * Asks for confirmation and cancels the running task before closing while plugin operations are running.
     */
    public boolean close() {
        // When idle, closing is allowed without asking. When busy, closing goes ahead only on OK,
        // and the running future is cancelled first.
        if (busyProperty.get()) {
            Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
            confirmAlert.setTitle(ResourceBundleHolder.tr("Plugin.manager"));
            confirmAlert.setHeaderText(null);
            confirmAlert.setContentText(ResourceBundleHolder.tr("Plugin.busy"));
            confirmAlert.initOwner(getScene().getWindow());
            // Application modality blocks input to every other window until the user answers.
            confirmAlert.initModality(Modality.APPLICATION_MODAL);
            Optional<ButtonType> response = confirmAlert.showAndWait();
            if (response.isEmpty() || response.get() != ButtonType.OK) {
                return false;
            }
            if (runningTask != null) {
                runningTask.cancel(true);
            }
        }
        return true;
    }

    /**
     * Like a Supplier but allowed to throw checked exceptions, which runBusyTask wraps before they
     * reach CompletableFuture.
     */
    @FunctionalInterface
    private interface TaskAction {
        /**
         * Executes one plugin operation and returns the refreshed UI state.
         */
        RefreshResult run() throws Exception;
    }

    /**
     * catalogError is set only by refreshPlugins; selectedPluginId is the id to reselect, and null
     * falls back to the first visible item.
     */
    private record RefreshResult(List<PluginCatalogItem> plugins, String catalogError, String selectedPluginId) {
    }
}
