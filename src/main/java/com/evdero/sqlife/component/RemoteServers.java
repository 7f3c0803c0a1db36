/*
 * Shows remote server profiles in a JavaFX pane and, for the selected profile, the database
 * connections it offers plus any saved connection configs that point to it. Slow work runs on
 * ThreadPoolUtil.EXECUTOR, and results come back to the FX thread through Platform.runLater.
 * refresh() rebuilds the server table and then starts one background refresh per profile. Version
 * counters make sure late results from older discoveries or refreshes are dropped. Removing an
 * authorization or a connection first asks closeConnections, then deletes the matching saved
 * configs, then calls changed and refreshes.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.server.security.ServerInvitation;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.bg.RemoteServerProfiles;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class RemoteServers extends BorderPane {
    private final RemoteServerProfiles                profiles   = new RemoteServerProfiles();
    private final TableView<RemoteServerProfiles.Profile> servers    = new TableView<>();
    private final TableView<DbCfg>                    connections = new TableView<>();
    private final Label                               details    = new Label();
    private final Label                               status     = new Label();
    private final SimpleBooleanProperty               busy       = new SimpleBooleanProperty();
    /**
     * Starts true so Connect stays disabled until show() sees a selected profile that reports
     * itself available.
     */
    private final SimpleBooleanProperty               unavailable = new SimpleBooleanProperty(true);
    /**
     * Called with a profile id and either a connection id or null for every connection of that
     * profile; returning false cancels the removal before anything is deleted.
     */
    private final BiPredicate<String, String>         closeConnections;
    private final Runnable                            changed;
    /**
     * Configs from the last applied discovery whose jump server has a profile id; show() merges
     * them into the connection table, so their getJumpServer() is non-null there.
     */
    private       List<DbCfg>                         savedConnections = List.of();
    /**
     * Set when refresh() is asked for while busy, or when a discovery result arrives stale;
     * run()'s completion handler then starts one refresh.
     */
    private       boolean                             refreshQueued;
    /**
     * Latest refresh version per profile directory; removing an entry makes any pending result for
     * that directory be ignored.
     */
    private final Map<Path, Long>                     refreshVersions = new HashMap<>();
    /**
     * Shared counter, so each refreshProfile call gets a distinct number even across directories.
     */
    private       long                                nextRefreshVersion;
    /**
     * Bumped by each refresh() and by a successful import; a discovery result is applied only if
     * this still equals the version it started with.
     */
    private       long                                discoveryVersion;

    public RemoteServers(BiPredicate<String, String> closeConnections, Runnable changed) {
        this.closeConnections = closeConnections;
        this.changed          = changed;
        setPadding(new Insets(10));

        column(servers, "Remote.name", RemoteServerProfiles.Profile::title);
        column(servers, "Remote.address", RemoteServerProfiles.Profile::address);
        column(servers, "Remote.status", profile -> RemoteServerProfiles.description(profile.status()));
        column(connections, "DbNameDesc", DbCfg::getDbName);
        column(connections, "DbHostDesc", cfg -> cfg.getDbHost() + ":" + cfg.getDbPort());
        column(connections, "DbSidDesc", DbCfg::getDbSid);
        // Computed from the currently selected profile: READY if it is available and lists a
        // connection with this config's id, REVOKED if it is available but does not list it (such
        // as a saved config only), otherwise the profile's own status.
        column(connections, "Remote.status", cfg -> {
            RemoteServerProfiles.Profile profile = servers.getSelectionModel().getSelectedItem();
            if (profile == null) {
                return "";
            }
            var ready = profile.available() && profile.connections().stream()
                    .anyMatch(connection -> Objects.equals(connection.getId(), cfg.getId()));
            return RemoteServerProfiles.description(ready ? RemoteServerProfiles.Status.READY
                    : profile.available() ? RemoteServerProfiles.Status.REVOKED : profile.status());
        });
        servers.setPlaceholder(new Label(ResourceBundleHolder.tr("Remote.empty")));
        connections.setPlaceholder(new Label(ResourceBundleHolder.tr("Remote.noConnections")));
        servers.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        connections.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        servers.getSelectionModel().selectedItemProperty()
                .addListener((s, old, profile) -> show(profile));
        details.setWrapText(true);
        details.setMaxWidth(Double.MAX_VALUE);
        status.setWrapText(true);

        var add = new Button(ResourceBundleHolder.tr("Server.addEncrypted"));
        add.setOnAction(e -> importInvitation());
        // Shown only when the system property "profile" is "DEV"; managed follows visible so the
        // hidden button takes no toolbar space.
        add.setVisible("DEV".equals(System.getProperty("profile")));
        add.setManaged(add.isVisible());
        var refresh = new Button(ResourceBundleHolder.tr("Tickets.refresh"));
        refresh.setOnAction(e -> refresh());
        refresh.disableProperty().bind(busy);
        var remove = new Button(ResourceBundleHolder.tr("Remote.removeAuthorization"));
        remove.disableProperty().bind(busy.or(servers.getSelectionModel().selectedItemProperty().isNull()));
        remove.setOnAction(e -> removeAuthorization());
        var toolbar = new HBox(10, add, refresh, remove);
        var storage = new Label(ResourceBundleHolder.tr("Remote.storage"));
        storage.setWrapText(true);
        var top = new VBox(8, toolbar, storage, status);
        top.setPadding(new Insets(0, 0, 10, 0));
        setTop(top);

        var connect = new Button(ResourceBundleHolder.tr("BtnConnect"));
        // Needs no running task, an available selected profile (show() keeps unavailable in sync)
        // and a selected connection.
        connect.disableProperty().bind(busy.or(unavailable)
                .or(connections.getSelectionModel().selectedItemProperty().isNull()));
        connect.setOnAction(e -> {
            var profile = servers.getSelectionModel().getSelectedItem();
            var cfg     = connections.getSelectionModel().getSelectedItem();
            // Repeats the readiness rule of the status column; when it fails, the reason goes to
            // the status label instead of connecting.
            if (profile == null || !profile.available() || profile.connections().stream()
                    .noneMatch(connection -> Objects.equals(connection.getId(), cfg.getId()))) {
                status.setText(profile == null ? ""
                        : RemoteServerProfiles.description(profile.available()
                        ? RemoteServerProfiles.Status.REVOKED : profile.status()));
                return;
            }
            DesktopApp.dbManager.connectRemote(connections.getSelectionModel().getSelectedItem());
        });
        var removeCfg = new Button(ResourceBundleHolder.tr("Remote.removeConnection"));
        removeCfg.disableProperty().bind(busy.or(connections.getSelectionModel().selectedItemProperty().isNull()));
        removeCfg.setOnAction(e -> removeConnection());
        var restore = new Button(ResourceBundleHolder.tr("Remote.restoreConnections"));
        restore.disableProperty().bind(busy.or(servers.getSelectionModel().selectedItemProperty().isNull()));
        restore.setOnAction(e -> {
            var profile = servers.getSelectionModel().getSelectedItem();
            // Restores on a worker thread; on success, other components are told and the tables
            // are reloaded.
            run(() -> {
                profiles.restoreConnections(profile);
                return true;
            }, ignored -> {
                changed.run();
                refresh();
            });
        });

        var serverBox = new VBox(8, servers, details);
        VBox.setVgrow(servers, Priority.ALWAYS);
        var cfgBox = new VBox(8, new Label(ResourceBundleHolder.tr("Remote.connections")), connections,
                new HBox(10, connect, removeCfg, restore));
        VBox.setVgrow(connections, Priority.ALWAYS);
        var split = new SplitPane(serverBox, cfgBox);
        split.setOrientation(Orientation.VERTICAL);
        split.setDividerPositions(0.5);
        setCenter(split);
    }

    /**
     * Translates the title key and wraps the string the function gives for each row in a read-only
     * property.
     */
    private static <T> void column(TableView<T> table, String title, Function<T, String> value) {
        var column = new TableColumn<T, String>(ResourceBundleHolder.tr(title));
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(value.apply(data.getValue())));
        table.getColumns().add(column);
    }

    /**
     * While a task is running, the reload is only remembered and run() starts it when that task
     * ends.
     */
    public void refresh() {
        if (busy.get()) {
            refreshQueued = true;
            return;
        }
        long version = ++discoveryVersion;
        var selected = servers.getSelectionModel().getSelectedItem();
        run(() -> {
            // A non-200 reply throws, so run() shows the failure message and leaves the tables
            // unchanged.
            var result = DesktopApp.client.getAllDbCfg(true);
            if (result.getCode() != 200) {
                throw new IllegalStateException();
            }
            var saved = result.getData().stream()
                    .filter(cfg -> cfg.getJumpServer() != null && cfg.getJumpServer().getProfileId() != null).toList();
            // Adds an inspected profile for each saved profile id that is missing from the stored
            // list; a repeated id is added once, since the first add makes noneMatch false.
            var profiles = new ArrayList<>(this.profiles.list());
            for (var cfg : saved) {
                String id = cfg.getJumpServer().getProfileId();
                if (profiles.stream().noneMatch(item -> Objects.equals(item.id(), id))) {
                    profiles.add(this.profiles.inspect(id));
                }
            }
            return new Loaded(profiles, saved);
        }, loaded -> {
            // a newer discovery has started meanwhile; let it run after this one
            if (version != discoveryVersion) {
                refreshQueued = true;
                return;
            }
            savedConnections = loaded.saved();
            servers.getItems().setAll(loaded.profiles());
            // Keeps the old selection by matching directory; if that directory is gone the first
            // profile is selected, and null if the list is empty.
            var item = loaded.profiles().stream()
                    .filter(profile -> selected != null && profile.directory().equals(selected.directory()))
                    .findFirst()
                    .orElse(loaded.profiles().isEmpty() ? null : loaded.profiles().getFirst());
            servers.getSelectionModel().select(item);
            show(item);
            // Per-profile refreshes run outside run(), so they never set busy and several may be
            // in flight at once.
            loaded.profiles().forEach(this::refreshProfile);
        });
    }

    private void refreshProfile(RemoteServerProfiles.Profile profile) {
        // Example: a refresh of directory A gets version 5, and a later one gets 7; when 5
        // finishes the map holds 7, so its result is dropped.
        long version = ++nextRefreshVersion;
        refreshVersions.put(profile.directory(), version);
        CompletableFuture
                .supplyAsync(() -> profiles.refresh(profile), ThreadPoolUtil.EXECUTOR)
                .whenComplete((result, error) -> Platform.runLater(() -> {
                    // ignore results of superseded or cancelled refreshes
                    if (!Objects.equals(refreshVersions.get(profile.directory()), version)) {
                        return;
                    }
                    if (error != null) {
                        // On failure the listed profile stays as it was and only the status label
                        // changes.
                        status.setText(profile.title() + ": " + RemoteServerProfiles.failureMessage(error));
                        return;
                    }
                    // select is false, so a profile that left the table meanwhile is not added
                    // back.
                    replaceProfile(result, false);
                }));
    }

    /**
     * Profiles are matched by directory. A profile with no match is added only when select is
     * true. Afterwards the previous selection is kept, and if the replaced entry was the selected
     * one, the new object is selected and shown.
     */
    private void replaceProfile(RemoteServerProfiles.Profile profile, boolean select) {
        var selected = servers.getSelectionModel().getSelectedItem();
        int index = -1;
        for (int i = 0; i < servers.getItems().size(); i++) {
            if (servers.getItems().get(i).directory().equals(profile.directory())) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            if (!select) {
                return;
            }
            servers.getItems().add(profile);
        } else {
            servers.getItems().set(index, profile);
        }
        if (select || selected != null && selected.directory().equals(profile.directory())) {
            servers.getSelectionModel().select(profile);
            show(profile);
        } else if (selected != null) {
            servers.getSelectionModel().select(selected);
        }
    }

    private void show(RemoteServerProfiles.Profile profile) {
        // Connect reads this flag, so it must be set before any early return.
        unavailable.set(profile == null || !profile.available());
        if (profile == null) {
            details.setText("");
            connections.getItems().clear();
            return;
        }
        // Rows are the profile's own connections, followed by saved configs for the same profile
        // id whose id is not already listed.
        var rows = new ArrayList<>(profile.connections());
        for (var saved : savedConnections) {
            if (Objects.equals(profile.id(), saved.getJumpServer().getProfileId())
                    && rows.stream().noneMatch(cfg -> Objects.equals(cfg.getId(), saved.getId()))) {
                rows.add(saved);
            }
        }
        connections.getItems().setAll(rows);
        // A missing expiry is shown as an em dash.
        details.setText(RemoteServerProfiles.description(profile.status()) + "\n" +
                ResourceBundleHolder.tr("Remote.identity").formatted(profile.id(), profile.clientId(),
                        profile.expiresAt() == null ? "\u2014" : profile.expiresAt().toString(), profile.directory()));
    }

    private void removeAuthorization() {
        var profile = servers.getSelectionModel().getSelectedItem();
        if (profile == null
                || !confirm(ResourceBundleHolder.tr("Remote.confirmRemove").formatted(profile.title()))) {
            return;
        }
        // A null connection id asks to close every connection of this profile.
        if (!closeConnections.test(profile.id(), null)) {
            return;
        }
        // Dropping the version first means a refresh still running for this profile cannot put it
        // back into the table.
        refreshVersions.remove(profile.directory());
        run(() -> {
            // Saved configs are deleted before the profile; if a deletion throws, the profile is
            // kept and the error is shown.
            removeSavedConnections(profile.id(), null);
            profiles.remove(profile);
            return true;
        }, ignored -> {
            changed.run();
            refresh();
        });
    }

    private void removeConnection() {
        var profile      = servers.getSelectionModel().getSelectedItem();
        var saved        = connections.getSelectionModel().getSelectedItem();
        if (profile == null || saved == null
                || !confirm(ResourceBundleHolder.tr("Remote.confirmRemoveConnection")
                        .formatted(saved.getDbName()))) {
            return;
        }
        // Prefers the jump server's connection id and falls back to the config's own id;
        // removeSavedConnections matches either one.
        var connectionId = Objects.requireNonNullElse(saved.getJumpServer().getConnectionId(), saved.getId());
        if (!closeConnections.test(profile.id(), connectionId)) {
            return;
        }
        refreshVersions.remove(profile.directory());
        run(() -> {
            removeSavedConnections(profile.id(), connectionId);
            profiles.hideConnection(profile, saved);
            return true;
        }, ignored -> {
            changed.run();
            refresh();
        });
    }

    /**
     * A config is deleted only if its jump server belongs to profileId and, when connectionId is
     * given, either its jump connection id or its own id equals it. Example: with connectionId
     * null, every config of that profile is deleted. The first non-200 delete throws, and earlier
     * deletions are not undone.
     */
    private void removeSavedConnections(String profileId, String connectionId) {
        var result = DesktopApp.client.getAllDbCfg(true);
        if (result.getCode() != 200) {
            throw new IllegalStateException();
        }
        for (var cfg : result.getData()) {
            var jump = cfg.getJumpServer();
            if (jump == null || !Objects.equals(profileId, jump.getProfileId())
                    || connectionId != null && !Objects.equals(connectionId, jump.getConnectionId())
                    && !Objects.equals(connectionId, cfg.getId())) {
                continue;
            }
            if (DesktopApp.client.deleteDbCfg(cfg.getId()).getCode() != 200) {
                throw new IllegalStateException();
            }
        }
    }

    private boolean confirm(String message) {
        var confirmation = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.OK, ButtonType.CANCEL);
        confirmation.initOwner(getScene().getWindow());
        confirmation.setHeaderText(null);
        theme(confirmation);
        // Closing the alert without pressing a button counts as Cancel.
        return confirmation.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK;
    }

    public void importInvitation() {
        var dialog = new Dialog<ButtonType>();
        dialog.initOwner(getScene().getWindow());
        dialog.setTitle(ResourceBundleHolder.tr("Server.addEncrypted"));
        var encrypted = new TextArea();
        encrypted.setPrefRowCount(5);
        encrypted.setWrapText(true);
        var error = new Label(ResourceBundleHolder.tr("Server.scope"));
        error.setWrapText(true);
        var content = new VBox(10, new Label(ResourceBundleHolder.tr("Server.invitation")), encrypted, error);
        content.setPrefWidth(520);
        dialog.getDialogPane().setContent(content);
        var importType = new ButtonType(ResourceBundleHolder.tr("Server.import"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(importType, ButtonType.CANCEL);
        var working = new SimpleBooleanProperty();
        var importButton = (Button) dialog.getDialogPane().lookupButton(importType);
        // Import stays disabled while working or while the text area is empty.
        importButton.disableProperty().bind(working.or(encrypted.textProperty().isEmpty()));
        dialog.getDialogPane().lookupButton(ButtonType.CANCEL).disableProperty().bind(working);
        encrypted.disableProperty().bind(working);
        // Closing is blocked while enrollment runs, so the dialog outlives its background task.
        dialog.setOnCloseRequest(event -> {
            if (working.get()) {
                event.consume();
            }
        });
        importButton.addEventFilter(ActionEvent.ACTION, event -> {
            // Consuming the action keeps the dialog open, so errors can be shown in place and the
            // dialog closes only after a successful enrollment.
            event.consume();
            ServerInvitation invitation;
            String fingerprint;
            try {
                // Any decoding failure, including one while computing the fingerprint, is shown as
                // an invalid invitation without leaving the dialog.
                invitation  = ServerInvitation.decode(encrypted.getText().strip());
                fingerprint = invitation.fingerprint();
            } catch (Exception ex) {
                error.setText(ResourceBundleHolder.tr("Remote.invitationInvalid"));
                return;
            }
            // The user must approve the client name, both URLs and the SHA-256 fingerprint before
            // anything is enrolled.
            if (!confirm(ResourceBundleHolder.tr("Server.trustWarning") + "\n"
                    + invitation.clientName() + "\n"
                    + invitation.enrollmentUrl() + "\n"
                    + invitation.serviceUrl() + "\nSHA-256: " + fingerprint)) {
                return;
            }
            working.set(true);
            error.setText(ResourceBundleHolder.tr("Server.working"));
            CompletableFuture
                    .<RemoteServerProfiles.Profile>supplyAsync(() -> {
                        try {
                            profiles.enroll(invitation, fingerprint);
                            // The profile is looked up by the invitation's server id right after
                            // enrollment, on the same worker thread.
                            return profiles.inspect(invitation.serverId());
                        } catch (Exception exception) {
                            throw new CompletionException(exception);
                        }
                    }, ThreadPoolUtil.EXECUTOR)
                    .whenComplete((profile, exception) -> Platform.runLater(() -> {
                        working.set(false);
                        if (exception != null) {
                            error.setText(ResourceBundleHolder.tr("Remote.importFailed")
                                    + " " + RemoteServerProfiles.failureMessage(exception));
                            // Reloads after a failure so the table shows whatever state enrollment
                            // left; if a task is running, this is only queued.
                            refresh();
                            return;
                        }
                        dialog.close();
                        // Makes any discovery still in flight stale, so it queues a new refresh
                        // instead of overwriting the table without the new profile.
                        discoveryVersion++;
                        // select is true, so the new profile is added if absent, then selected and
                        // shown.
                        replaceProfile(profile, true);
                        refreshProfile(profile);
                        changed.run();
                    }));
        });
        theme(dialog);
        dialog.showAndWait();
    }

    private void theme(Dialog<?> dialog) {
        // Falls back to the "Light" theme when no preference is stored.
        UIUtil.applyThemeToScene(dialog.getDialogPane(),
                DesktopApp.prefs.getProperty("prefs.generic.theme", "Light"));
    }

    /**
     * A call made while busy is dropped, not queued; only refresh() records a pending request.
     * Exceptions are wrapped in CompletionException, and the failure message goes to the status
     * label.
     */
    private <T> void run(Callable<T> operation, Consumer<T> success) {
        if (busy.get()) {
            return;
        }
        busy.set(true);
        status.setText(ResourceBundleHolder.tr("Server.working"));
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return operation.call();
                    } catch (Exception exception) {
                        throw new CompletionException(exception);
                    }
                }, ThreadPoolUtil.EXECUTOR)
                .whenComplete((result, error) -> Platform.runLater(() -> {
                    // busy is cleared before success runs, so a success handler can start another
                    // task, such as a refresh.
                    busy.set(false);
                    status.setText(error == null
                            ? "" : RemoteServerProfiles.failureMessage(error));
                    if (error == null) {
                        success.accept(result);
                    }
                    // Example: restore's success calls refresh(), which sets busy again; this
                    // check then skips, and a queued refresh waits until that reload finishes.
                    if (refreshQueued && !busy.get()) {
                        refreshQueued = false;
                        refresh();
                    }
                }));
    }

    /**
     * Carries the merged profile list and the saved configs from the worker thread to the FX
     * thread.
     */
    private record Loaded(List<RemoteServerProfiles.Profile> profiles, List<DbCfg> saved) {
    }
}
