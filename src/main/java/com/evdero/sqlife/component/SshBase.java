/*
 * Holds one SSH connection inside a database tab and shows shell consoles and SFTP browsers as
 * inner tabs. connect() opens a JSch session on the executor, publishes it under connectionLock,
 * then on the FX thread turns the outer tab into a labelled connection tab and opens a first
 * console. Each console or SFTP tab opens its channel on the executor and hands it to a
 * TerminalLease; the generation taken from the lease decides whether a late channel is still
 * wanted. disconnect() bumps connectionVersion so pending connects drop their session, then closes
 * views and leases and disconnects the session on the executor. The console font size and the
 * close-on-disconnect flag live in the "Client" map of the config options.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.Script;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.Base;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.event.ViewEvent;
import com.evdero.sqlife.menu.DatabaseMenu;
import com.evdero.sqlife.menu.SshTabMenu;
import com.evdero.sqlife.utils.SshConnectionUtil;
import com.evdero.sqlife.xterm.TerminalLease;
import com.evdero.web.base.JdbcAdapter;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;

@Slf4j
public class SshBase extends VBox implements Base {
    /**
     * Outer tab that this pane becomes the content of; its selection state decides whether the
     * selected inner view takes keyboard input.
     */
    private final Tab dbTab;
    @Getter
    private DbCfg dbCfg;
    /**
     * Bound to the outer tab's closable property in setupDatabaseTab and saved by getState.
     */
    private final SimpleBooleanProperty closableProperty = new SimpleBooleanProperty(true);

    private final ToolBar toolbar = new ToolBar();
    /**
     * Same 6 to 48 range and default of 18 that configuredFontSize clamps to.
     */
    private final Spinner<Integer> consoleFontSize = new Spinner<>(6, 48, 18);
    private final TabPane viewTabs = new TabPane();
    /**
     * Guards sshSession publication and connectingVersion, so a session that finishes connecting
     * cannot be published after disconnect has cleared it.
     */
    private final Object connectionLock = new Object();
    /**
     * Incremented by every disconnect; a connect attempt that started under an older value gives
     * up and discards its session.
     */
    private final AtomicLong connectionVersion = new AtomicLong();
    /**
     * Version that has a connect running, or -1; it stops a second connect for the same version
     * while the first is still in progress.
     */
    private long connectingVersion = -1;
    private final AtomicInteger consoleCounter = new AtomicInteger();
    private final AtomicInteger sftpCounter = new AtomicInteger();
    /**
     * Leases of all open inner tabs, so disconnect can close every channel at once.
     */
    private final Set<TerminalLease<Channel>> channelLeases = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because it is read without the lock by the tab openers and by the FX-thread
     * callback in connect.
     */
    private volatile Session sshSession;
    private Recoverable.DBState dbState;
    private static final String CONSOLE_FONT_SIZE = "Ssh.console.font-size";
    private static final String CLOSE_ON_DISCONNECT = "Ssh.console.close-on-disconnect";

    public SshBase(Tab dbTab) {
        this.dbTab = dbTab;
        var newConsoleButton = new Button("", Icons.of("mdi2c-console"));
        newConsoleButton.setTooltip(new Tooltip(ResourceBundleHolder.tr("Ssh.addConsole", "New SSH Console")));
        newConsoleButton.setAccessibleText(ResourceBundleHolder.tr("Ssh.addConsole", "New SSH Console"));
        newConsoleButton.setOnAction(_ -> addConsoleTab());
        var newSftpButton = new Button("", Icons.of("mdi2f-folder-multiple-outline"));
        newSftpButton.setTooltip(new Tooltip(ResourceBundleHolder.tr("Ssh.addSftp", "New SFTP Browser")));
        newSftpButton.setAccessibleText(ResourceBundleHolder.tr("Ssh.addSftp", "New SFTP Browser"));
        newSftpButton.setOnAction(_ -> addSftpTab());
        consoleFontSize.setEditable(true);
        consoleFontSize.setPrefWidth(82);
        consoleFontSize.setTooltip(new Tooltip(ResourceBundleHolder.tr("Ssh.consoleFontSize", "Console font size")));
        // Each spinner change pushes the size to every open SshView and stores it back into the
        // config.
        consoleFontSize.valueProperty().addListener((_, _, newValue) -> updateConsoleFontSize(newValue));
        toolbar.getItems().addAll(
                newConsoleButton, newSftpButton,
                new Label(ResourceBundleHolder.tr("Ssh.consoleFontSize", "Font size")), consoleFontSize);

        viewTabs.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
        // Only the selected inner view receives input, and only while the outer tab is selected as
        // well.
        viewTabs.getSelectionModel().selectedItemProperty().addListener((_, oldTab, newTab) -> {
            if (oldTab != null && oldTab.getContent() instanceof SshView view) {
                view.setInputActive(false);
            }
            if (newTab != null && newTab.getContent() instanceof SshView view) {
                view.setInputActive(dbTab.isSelected());
            }
        });
        // Switching the outer tab turns input on or off for whichever inner view is selected.
        dbTab.selectedProperty().addListener((_, _, active) -> {
            Tab selected = viewTabs.getSelectionModel().getSelectedItem();
            if (selected != null && selected.getContent() instanceof SshView view) {
                view.setInputActive(active);
            }
        });
        VBox.setVgrow(viewTabs, Priority.ALWAYS);
        getChildren().addAll(toolbar, viewTabs);
    }

    @Override
    public void setDbCfg(DbCfg dbCfg) {
        this.dbCfg = dbCfg;
        // Setting the spinner fires the value listener when the value differs, which writes the
        // size back into the config options.
        consoleFontSize.getValueFactory().setValue(configuredFontSize());
    }

    private int configuredFontSize() {
        try {
            // A missing config or missing key gives 18; a non-map "Client" entry or a non-numeric
            // value throws and also gives 18, and "60" is clamped to 48.
            Object value = dbCfg == null ? null
                    : ((Map<?, ?>) dbCfg.getDbOpt().getOrDefault("Client", Map.of()))
                    .get(CONSOLE_FONT_SIZE);
            return Math.clamp(value == null ? 18 : Integer.parseInt(value.toString()), 6, 48);
        } catch (RuntimeException _) {
            return 18;
        }
    }

    private void updateConsoleFontSize(int size) {
        for (Tab tab : viewTabs.getTabs()) {
            if (tab.getContent() instanceof SshView view) {
                view.setFontSize(size);
            }
        }
        if (dbCfg == null) return;
        // Both maps are copied before the put because the fallback Map.of() cannot be modified;
        // the rebuilt outer map is then set back on the config.
        Map<String, Map<String, Object>> dbOpt = new HashMap<>(dbCfg.getDbOpt());
        Map<String, Object> client = new HashMap<>(dbOpt.getOrDefault("Client", Map.of()));
        client.put(CONSOLE_FONT_SIZE, size);
        dbOpt.put("Client", client);
        dbCfg.setDbOpt(dbOpt);
    }

    @Override
    public BreakableFuture<Void> connect() {
        // The version is captured before the task is queued, so a disconnect that happens before
        // the task runs makes the check below drop it.
        long version = connectionVersion.get();
        return BreakableFuture.runInterruptibleAsync(() -> {
            synchronized (connectionLock) {
                // Returns early when the attempt is stale, when another attempt for the same
                // version is running, or when a session is already connected.
                if (version != connectionVersion.get() || connectingVersion == version
                        || (sshSession != null && sshSession.isConnected())) return;
                connectingVersion = version;
            }
            Session newSession = null;
            boolean published = false;
            try {
                newSession = SshConnectionUtil.createSession(dbCfg, createSshClient());
                // Connects outside the lock with a 15 second timeout, so disconnect is not blocked
                // while the network handshake runs.
                newSession.connect(15000);
                synchronized (connectionLock) {
                    // A disconnect during the handshake bumped the version, so the session stays
                    // unpublished and the finally block disconnects it.
                    if (version != connectionVersion.get()) return;
                    sshSession = newSession;
                    published = true;
                }
                final Session connectedSession = newSession;
                Platform.runLater(() -> {
                    // Re-checked on the FX thread, because a disconnect or reconnect may have
                    // replaced the session between publishing and this callback.
                    if (version != connectionVersion.get() || sshSession != connectedSession
                            || !connectedSession.isConnected()) return;
                    setupDatabaseTab();
                    if (viewTabs.getTabs().isEmpty()) addConsoleTab();
                });
            } catch (Exception ex) {
                // A failure after a disconnect is swallowed; otherwise it is rethrown so the
                // returned future completes exceptionally.
                if (version != connectionVersion.get()) return;
                throw new RuntimeException(ex);
            } finally {
                // Any session that was never published is disconnected here. connectingVersion is
                // reset only if no newer attempt has taken it over.
                if (!published && newSession != null) newSession.disconnect();
                synchronized (connectionLock) {
                    if (connectingVersion == version) connectingVersion = -1;
                }
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    private void setupDatabaseTab() {
        // Restyles the outer tab and replaces its text with a label graphic carrying the icon and
        // title, so the title can be renamed and shown in a context menu.
        dbTab.getStyleClass().remove("new-connection");
        dbTab.getStyleClass().add("db-tab");
        dbTab.setContent(this);
        dbTab.closableProperty().bind(closableProperty);
        dbTab.setId(UUIDUtil.randomString());
        dbTab.setTooltip(new Tooltip(dbCfg.getDbUser() + "@" + dbCfg.getDbIdentifier()));

        var icon = UIUtil.getIcon(dbCfg.getDbType());
        String title = dbCfg.getDbName();
        if (dbState != null && dbState.getTitle() != null) {
            title = dbState.getTitle();
        }
        //duplicate title
        List<String> list = dbTab.getTabPane().getTabs().stream().map(Tab::getGraphic).filter(Label.class::isInstance)
                .map(Label.class::cast).map(Label::getText).toList();
        int i = 1;
        for (String s : list) {
            if (title.equals(s)) {
                title = dbCfg.getDbName() + " (" + i++ + ")";
            }
        }

        var label = new Label(title, icon);
        label.getStyleClass().add("db-tab-label");
        dbTab.setText(null);
        dbTab.setGraphic(label);
        dbTab.setOnCloseRequest(event -> {
            // The tab is selected first; if disconnect refuses because an SFTP view will not
            // close, consuming the event keeps the tab open.
            dbTab.getTabPane().getSelectionModel().select(dbTab);
            if (!disconnect()) {
                event.consume();
                return;
            }
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });
        dbTab.setOnClosed(_ -> fireEvent(new ViewEvent(ViewEvent.CHANGED)));
        label.setOnContextMenuRequested(e -> {
            DatabaseMenu menu = DatabaseMenu.getInstance();
            menu.setupMenu(this, dbTab);
            menu.show(getScene().getWindow(), e.getScreenX(), e.getScreenY());
        });
        label.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                renameBase(dbTab);
            }
        });
        fireEvent(new ViewEvent(ViewEvent.CHANGED));
    }

    /**
     * Protected factory, so a subclass can supply its own JSch instance for the session.
     */
    protected JSch createSshClient() {
        return new JSch();
    }

    private void addConsoleTab() {
        Session session = sshSession;
        // Does nothing without a connected session; the session is read once so the background
        // task keeps using this same session.
        if (session == null || !session.isConnected()) return;
        int number = consoleCounter.incrementAndGet();
        SshView view = new SshView();
        view.setFontSize(configuredFontSize());
        TerminalLease<Channel> lease = newChannelLease();
        // The generation is taken on the FX thread before the async work; the shell is attached
        // only if the lease still accepts it under this generation.
        long generation = lease.begin();
        String fallback = ResourceBundleHolder.tr("Ssh.consoleTab", "SSH Console %d").formatted(number);
        Tab tab = new Tab("", view);
        FontIcon icon = Icons.of("mdi2c-console");
        Label label = new Label(fallback, icon);
        label.getStyleClass().add("ssh-tab-label");
        tab.setGraphic(label);
        view.terminalTitleProperty().addListener((_, _, title) -> {
            // Terminal title changes update the label unless the user has renamed the tab; a blank
            // title restores the numbered fallback.
            if (!Boolean.TRUE.equals(tab.getProperties().get("ssh-renamed"))) {
                label.setText(title.isBlank() ? fallback : title);
            }
        });
        installTabContextMenu(tab, label);
        tab.setOnClosed(_ -> {
            view.close();
            closeChannelLease(lease);
        });
        view.setDisconnectHandler(() -> {
            Object value = dbCfg == null ? null : ((Map<?, ?>) dbCfg.getDbOpt().getOrDefault("Client", Map.of()))
                    .get(CLOSE_ON_DISCONNECT);
            // The tab is closed only when the Client option parses as true; remove returns false
            // if the tab is already gone, so the cleanup runs once.
            if (value != null && Boolean.parseBoolean(value.toString()) && viewTabs.getTabs().remove(tab)) {
                view.close();
                closeChannelLease(lease);
            }
        });
        viewTabs.getTabs().add(tab);
        viewTabs.getSelectionModel().select(tab);
        ThreadPoolUtil.EXECUTOR.execute(() -> {
            ChannelShell shell = null;
            InputStream input = null;
            OutputStream output = null;
            boolean connected = false;
            try {
                if (lease.closed()) return;
                shell = (ChannelShell) session.openChannel("shell");
                // JSch pty of 100 columns by 30 rows and 840 by 480 pixels with the xterm-256color
                // type.
                shell.setPtyType("xterm-256color", 100, 30, 840, 480);
                input = shell.getInputStream();
                output = shell.getOutputStream();
                shell.connect(10000);
                // When the lease refuses the shell, the task returns without handing the streams
                // to the view, and the finally block closes them.
                if (!lease.replace(shell, generation)) return;
                view.connect(shell, input, output);
                connected = true;
                final ChannelShell connectedShell = shell;
                Platform.runLater(() -> {
                    // The tab may have been closed, or the lease moved on, while the view was
                    // connecting; in either case the lease is closed here.
                    if (!viewTabs.getTabs().contains(tab) || !lease.current(connectedShell)) {
                        closeChannelLease(lease);
                    }
                });
            } catch (Exception ex) {
                // The shell is disconnected here only when the lease does not hold it. If the tab
                // was already closed, the error is dropped without logging.
                if (shell != null && !lease.current(shell)) shell.disconnect();
                if (lease.closed()) return;
                closeChannelLease(lease);
                log.error("Failed to open SSH console tab", ex);
                Platform.runLater(() -> {
                    if (viewTabs.getTabs().contains(tab)) view.showError(ex.getMessage());
                });
            } finally {
                // The streams are closed only when the view never took them over.
                if (!connected) {
                    closePreparedStream(input);
                    closePreparedStream(output);
                }
            }
        });
    }

    /**
     * Closes quietly and accepts null, because these streams may never have been opened.
     */
    private static void closePreparedStream(AutoCloseable stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (Exception _) {
        }
    }

    private void addSftpTab() {
        Session session = sshSession;
        // Does nothing without a connected session; that session is kept for reconnects made by
        // this tab.
        if (session == null || !session.isConnected()) return;
        int number = sftpCounter.incrementAndGet();
        SftpView view = new SftpView();
        TerminalLease<Channel> lease = newChannelLease();
        // The view calls this to get a fresh channel; each call starts a new generation, so an
        // earlier attempt that finishes later is refused, and the caller gets an exception
        // instead.
        view.setReconnectHandler(() -> {
            if (lease.closed()) throw new IllegalStateException("SFTP tab is closed");
            long generation = lease.begin();
            ChannelSftp channel = openSftpChannel(session);
            if (!lease.replace(channel, generation)) {
                throw new IllegalStateException("SFTP connection attempt superseded or tab closed");
            }
            Platform.runLater(() -> {
                // Checks by content identity that the view is still in a tab before installing the
                // channel on the FX thread.
                if (lease.current(channel) && viewTabs.getTabs().stream().anyMatch(candidate -> candidate.getContent() == view)) {
                    view.setChannel(channel);
                }
            });
            return channel;
        });
        Tab tab = new Tab("", view);
        FontIcon icon = Icons.of("mdi2f-folder");
        Label label = new Label(ResourceBundleHolder.tr("Ssh.sftpTab", "SFTP Browser %d").formatted(number), icon);
        label.getStyleClass().add("ssh-tab-label");
        tab.setGraphic(label);
        installTabContextMenu(tab, label);
        tab.setOnCloseRequest(event -> {
            // The view can veto closing, and consuming the event keeps the tab open.
            if (!view.close()) event.consume();
        });
        tab.setOnClosed(_ -> closeChannelLease(lease));
        viewTabs.getTabs().add(tab);
        viewTabs.getSelectionModel().select(tab);
        // Taken on the FX thread before queueing, so a reconnect begun later supersedes this
        // initial attempt.
        long generation = lease.begin();
        ThreadPoolUtil.EXECUTOR.execute(() -> {
            try {
                if (lease.closed()) return;
                ChannelSftp channel = openSftpChannel(session);
                if (!lease.replace(channel, generation)) return;
                Platform.runLater(() -> {
                    if (viewTabs.getTabs().contains(tab) && lease.current(channel)) {
                        view.setChannel(channel);
                    }
                });
            } catch (Exception ex) {
                // Errors after the tab has closed are ignored; otherwise they are only logged, and
                // the view stays without a channel.
                if (lease.closed()) return;
                log.error("Failed to open SFTP browser tab", ex);
            }
        });
    }

    private void installTabContextMenu(Tab tab, Label label) {
        // Double click renames the tab and right click opens the shared SshTabMenu; both consume
        // the event so the outer tab's handlers do not see it.
        label.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                renameTab(tab, label);
                event.consume();
            }
        });
        label.setOnContextMenuRequested(event -> {
            SshTabMenu menu = SshTabMenu.getInstance();
            menu.setupMenu(tab, this);
            menu.show(label, event.getScreenX(), event.getScreenY());
            event.consume();
        });
    }

    public void renameTab(Tab tab, Label label) {
        // The label is swapped for a text field; commit runs on Enter and again when the field
        // loses focus, and a blank entry keeps the old text.
        TextField field = new TextField(label.getText());
        Runnable commit = () -> {
            if (!field.getText().isBlank()) {
                label.setText(field.getText().trim());
                // This mark stops later terminal title changes from overwriting the name the user
                // typed.
                tab.getProperties().put("ssh-renamed", Boolean.TRUE);
            }
            tab.setGraphic(label);
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        };
        field.setOnAction(_ -> commit.run());
        field.focusedProperty().addListener((_, _, focused) -> {
            if (!focused) commit.run();
        });
        tab.setGraphic(field);
        field.requestFocus();
        field.selectAll();
    }

    private TerminalLease<Channel> newChannelLease() {
        // Each lease is given a callback that disconnects a channel on the executor, keeping the
        // blocking JSch disconnect off the calling thread.
        TerminalLease<Channel> lease = new TerminalLease<>(channel -> ThreadPoolUtil.EXECUTOR.execute(channel::disconnect));
        channelLeases.add(lease);
        return lease;
    }

    private void closeChannelLease(TerminalLease<Channel> lease) {
        // The lease is closed before it is removed from the set.
        lease.close();
        channelLeases.remove(lease);
    }

    private ChannelSftp openSftpChannel(Session session) {
        ChannelSftp channel = null;
        try {
            // Any failure, including a dropped session, comes out as a RuntimeException, and a
            // channel that was only partly opened is disconnected first.
            if (session == null || !session.isConnected()) throw new IllegalStateException("SSH session is disconnected");
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(10000);
            return channel;
        } catch (Exception ex) {
            if (channel != null) channel.disconnect();
            throw new RuntimeException("Failed to open SFTP channel", ex);
        }
    }

    @Override
    public boolean disconnect() {
        // Every SFTP view is asked to close first; one refusal aborts the whole disconnect before
        // the version, session or tabs change.
        for (Tab tab : List.copyOf(viewTabs.getTabs())) {
            if (tab.getContent() instanceof SftpView sftpView && !sftpView.close()) return false;
        }
        Session session;
        synchronized (connectionLock) {
            // Incrementing under the lock invalidates in-flight connects and stops connect's
            // publishing step from setting sshSession again.
            connectionVersion.incrementAndGet();
            session = sshSession;
            sshSession = null;
        }
        for (Tab tab : List.copyOf(viewTabs.getTabs())) {
            if (tab.getContent() instanceof SshView sshView) sshView.close();
        }
        // Closes every remaining lease, then empties the set and the inner tab pane.
        channelLeases.forEach(TerminalLease::close);
        channelLeases.clear();
        viewTabs.getTabs().clear();
        // The session is disconnected on the executor.
        if (session != null) ThreadPoolUtil.EXECUTOR.execute(session::disconnect);
        return true;
    }

    @Override
    public void reconnect() {
        // connect runs only after a successful disconnect and reads the new version, so its
        // attempt is not treated as stale.
        if (disconnect()) connect();
    }

    @Override
    public Tab createNewFile(String title, Function<String, Script> script, boolean reopen, Recoverable.TabState state) {
        return null;
    }

    @Override
    public void setState(Recoverable.State state) {
        // Only DBState values are kept; its title is used by setupDatabaseTab and restoreState.
        if (state instanceof Recoverable.DBState dbStateValue) dbState = dbStateValue;
    }

    @Override
    public SimpleBooleanProperty getClosableProperty() {
        return closableProperty;
    }

    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public JdbcAdapter getDialect() {
        return null;
    }

    @Override
    public TabPane getEditorTabPane() {
        return null;
    }

    @Override
    public void restoreState() {
        // Applies the saved title to the label graphic created by setupDatabaseTab.
        if (dbState != null && dbState.getTitle() != null) {
            Label label = (Label) dbTab.getGraphic();
            if (label != null) label.setText(dbState.getTitle());
        }
    }

    @Override
    public Recoverable.State getState() {
        Recoverable.DBState state = new Recoverable.DBState();
        state.setTypeName("SshBase");
        // setupDatabaseTab sets the tab text to null, so the title normally comes from the label
        // graphic.
        state.setTitle(dbTab.getText() != null ? dbTab.getText() : ((Label) dbTab.getGraphic()).getText());
        state.setClosable(closableProperty.get());
        return state;
    }
}
