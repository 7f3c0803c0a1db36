/*
 * Provides a JavaFX pane for working with files on a remote host over SFTP. The user picks a
 * connection profile, connects through JSch, and can browse, create, rename, delete, upload,
 * download and open remote files shown in a table. Profiles come from a JSON list in
 * DesktopApp.prefs, merged with SSH and SFTP entries from the database configurations. The last
 * profile and path for each dbIdentifier are kept in java.util.prefs. Remote operations run on
 * ThreadPoolUtil.EXECUTOR, one at a time under sftpLock, and hand UI updates back through
 * Platform.runLater as MessageEvents. Transfer state is shared by the transferring set, the
 * fileProgress and activeMonitors maps and TransferMonitor, which loadTableDirectory reads to
 * restore progress bars after a relisting.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.Script;
import com.evdero.common.dto.SshServer;
import com.evdero.common.utils.AesUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.dto.SftpConnection;
import com.evdero.sqlife.event.FileEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Window;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomTextField;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * The session, channel and path fields are written on the FX thread, except in doConnect, which
 * assigns sshSession and sftpChannel on an executor thread before it posts the connected state
 * back to the FX thread.
 */
@Slf4j
public class RemoteScriptView extends AnchorPane {

    /**
     * The user preferences node that stores the last profile name under "sftp." + dbIdentifier and
     * the last path under "sftp.path." + dbIdentifier. The profile list itself lives in
     * DesktopApp.prefs instead.
     */
    private static final String PREFS_NODE = "com/evdero/sqlife";
    /**
     * One shared mapper turns the connections list into JSON and back for the
     * "prefs.sftp.connections" property.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    @FXML
    private ComboBox<String> cbConnection;
    @FXML
    private Button btnConnect;
    @FXML
    private Button btnAdd;
    @FXML
    private Button btnNewFolder;
    @FXML
    private Button btnNewFile;
    @FXML
    private Button btnUpload;
    @FXML
    private CustomTextField tfPath;
    /**
     * After a successful listing the first row is always the synthetic ".." entry, followed by
     * folders and then files.
     */
    @FXML
    private TableView<SftpEntry> tvFiles;
    @FXML
    private TableColumn<SftpEntry, FontIcon> tcIcon;
    @FXML
    private TableColumn<SftpEntry, String> tcName;
    @FXML
    private TableColumn<SftpEntry, String> tcPermissions;
    @FXML
    private TableColumn<SftpEntry, Long> tcSize;
    @FXML
    private TableColumn<SftpEntry, String> tcModified;
    /**
     * Bound to SftpEntry.progressValue, where a negative value hides the bar, 0 shows an
     * indeterminate bar and a value above 0 shows that fraction, clamped to 1.0.
     */
    @FXML
    private TableColumn<SftpEntry, Double> tcProgress;

    /**
     * In-memory profiles, looked up by name from the combo box value. saveConnections writes this
     * whole list, including entries merged from database configurations or added by connectTo if
     * they are still in it.
     */
    private final List<SftpConnection> connections = new ArrayList<>();
    /**
     * sshSession and sftpChannel are null until doConnect succeeds, and cleanupSession sets them
     * back to null.
     */
    private Session sshSession;
    private ChannelSftp sftpChannel;
    @Getter
    private boolean connected;
    @Setter
    private String dbIdentifier;
    /**
     * Holds "." before the first connection and again after disconnect. Once connected it holds
     * the path last navigated to, which the path-joining expressions treat specially when it
     * equals "/".
     */
    private String currentPath = ".";
    private Database databaseRef;

    /**
     * Every ChannelSftp call is made inside synchronized(sftpLock). A long upload or download
     * therefore holds back listings, renames and other transfers until it finishes.
     */
    private final Object sftpLock = new Object();
    /**
     * Holds bare file names, not full paths, of transfers in progress. disconnect asks for
     * confirmation while it is non-empty, and loadTableDirectory marks matching rows with an
     * indeterminate bar.
     */
    private final Set<String> transferring = ConcurrentHashMap.newKeySet();
    /**
     * The entry last right-clicked; it is set before the shared context menu is rewired and shown.
     */
    private SftpEntry contextEntry;
    /**
     * The last progress fraction for each file name, kept apart from the rows so that a relisted
     * directory can show the bar again.
     */
    private final Map<String, Double> fileProgress = new ConcurrentHashMap<>();
    /**
     * Running monitors by file name, so the row's cancel button can reach them. A new
     * TransferMonitor for the same name replaces the older entry.
     */
    private final Map<String, TransferMonitor> activeMonitors = new ConcurrentHashMap<>();

    /**
     * Static, so one menu is shared by every instance; each context-menu request rewires its
     * handlers and visibility. The handler looks items up by index, so their order is part of the
     * contract.
     */
    private static final ContextMenu FILE_CONTEXT_MENU = createContextMenu();
    /**
     * Static map from the absolute local temp path to the remote path, filled by openTextFile and
     * read by uploadIfSftpFile. Because it is static, any instance can see files that another
     * instance downloaded.
     */
    private static final Map<String, String> tempSftpFiles = new ConcurrentHashMap<>();

    /**
     * Lower-case extensions checked against the text after the last dot of a name. Names without a
     * dot never match, while ".gitignore" yields "gitignore" and does match.
     */
    private static final Set<String> TEXT_EXTENSIONS = Set.of(
            "txt", "sql", "xml", "json", "yaml", "yml", "properties", "conf", "cfg", "ini",
            "md", "csv", "log", "sh", "bash", "py", "java", "js", "ts", "jsx", "tsx",
            "html", "htm", "css", "scss", "less", "php", "rb", "go", "rs", "c", "cpp",
            "h", "hpp", "kt", "kts", "swift", "gradle", "toml", "lock", "env",
            "gitignore", "dockerfile", "r", "m", "mm"
    );

    /**
     * Item indices are 0 up, 1 navigate, 2 separator, 3 new folder, 4 new file, 5 upload, 6
     * separator, 7 open, 8 separator, 9 download, 10 rename and 11 delete. Reordering these means
     * updating every items.get(n) in the row context-menu handler.
     */
    private static ContextMenu createContextMenu() {
        var cm = new ContextMenu();
        var returnParent = new MenuItem(tr("Sftp.navigateUp"), Icons.of(MaterialDesignF.FOLDER_OPEN));
        var navigate = new MenuItem(tr("Sftp.navigate"), Icons.of(MaterialDesignF.FOLDER_OPEN));
        var newFolder = new MenuItem(tr("Sftp.newFolder"), Icons.of(MaterialDesignF.FOLDER_PLUS_OUTLINE));
        var newFile = new MenuItem(tr("Sftp.newFile"), Icons.of("mdi2f-file-plus-outline"));
        var upload = new MenuItem(tr("Sftp.upload"), Icons.of("mdi2u-upload"));
        var openFile = new MenuItem(tr("Sftp.open"), Icons.of("mdi2f-file-eye-outline"));
        var download = new MenuItem(tr("Sftp.download"), Icons.of("mdi2d-download"));
        var rename = new MenuItem(tr("Sftp.rename"));
        var delete = new MenuItem(tr("Menu.deleteFile"), Icons.of("mdi2d-delete"));
        cm.getItems().addAll(returnParent, navigate, new SeparatorMenuItem(),
                newFolder, newFile, upload, new SeparatorMenuItem(),
                openFile, new SeparatorMenuItem(),
                download, rename, delete);
        return cm;
    }

    public RemoteScriptView() {
        var loader = new FXMLLoader(getClass().getResource("remote-script-view.fxml"),
                ResourceBundleHolder.bundle);
        loader.setController(this);
        loader.setRoot(this);
        try {
            loader.load();
        } catch (Exception e) {
            log.error("Load RemoteScriptView FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        UIUtil.setupClearButtonField(tfPath);
        // Enter navigates to the trimmed text, and navigateToPath ignores it when not connected or
        // when the text is blank.
        tfPath.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                navigateToPath(tfPath.getText().trim());
            }
        });

        tcIcon.setCellValueFactory(new PropertyValueFactory<>("icon"));
        // Empty cells set the graphic to null so a reused cell does not keep the icon of a
        // previous row.
        tcIcon.setCellFactory(param -> new TableCell<>() {
            @Override
            protected void updateItem(FontIcon item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    setGraphic(item);
                }
            }
        });
        tcName.setCellValueFactory(new PropertyValueFactory<>("name"));
        tcPermissions.setCellValueFactory(new PropertyValueFactory<>("permissions"));
        tcSize.setCellValueFactory(new PropertyValueFactory<>("size"));
        tcModified.setCellValueFactory(new PropertyValueFactory<>("modified"));
        tcProgress.setCellValueFactory(new PropertyValueFactory<>("progressValue"));
        // Each cell builds its HBox, bar and cancel button once and reuses them as the cell is
        // recycled between rows.
        tcProgress.setCellFactory(param -> new TableCell<>() {
            private final HBox container = new HBox(2);
            private final ProgressBar bar = new ProgressBar();
            private final Button cancelBtn = new Button();
            {
                bar.setMaxWidth(Double.MAX_VALUE);
                bar.setPrefHeight(16);
                HBox.setHgrow(bar, Priority.ALWAYS);
                cancelBtn.setGraphic(Icons.of("mdi2d-delete"));
                cancelBtn.getStyleClass().add("flat-button");
                cancelBtn.setPrefWidth(20);
                cancelBtn.setPrefHeight(16);
                container.getChildren().addAll(bar, cancelBtn);
            }

            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                // The default value of -1 and any missing value hide the bar and the cancel button
                // entirely.
                if (empty || item == null || item < 0) {
                    setGraphic(null);
                } else {
                    SftpEntry entry = getTableRow().getItem();
                    // ProgressBar treats -1 as indeterminate, which covers a transfer whose byte
                    // total is not known yet. A value of 0.45, for example, draws a bar 45 percent
                    // full.
                    if (item == 0) {
                        bar.setProgress(-1);
                    } else {
                        bar.setProgress(Math.min(1.0, item));
                    }
                    if (entry != null) {
                        // The monitor is looked up by entry name when the button is clicked, not
                        // when the cell is drawn. If no monitor is registered under that name, the
                        // click has no effect.
                        cancelBtn.setOnAction(e -> {
                            var monitor = activeMonitors.get(entry.getName());
                            if (monitor != null) {
                                // Setting the flag makes the next count() return false, and JSch
                                // then stops the transfer.
                                monitor.cancel();
                            }
                        });
                    }
                    setGraphic(container);
                }
            }
        });
        tvFiles.setRowFactory(tv -> {
            var row = new TableRow<SftpEntry>();
            row.setOnMouseClicked(e -> {
                // A double-click on ".." goes up, on a folder goes down one level, and on a file
                // opens it only if its extension is in TEXT_EXTENSIONS; other files are ignored.
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    var entry = row.getItem();
                    if ("..".equals(entry.getName())) {
                        navigateToParent();
                    } else if (entry.isDir()) {
                        // Joining avoids a double slash at the root: "/" with "etc" gives "/etc",
                        // and "/home" with "u" gives "/home/u".
                        navigateToPath("/".equals(currentPath) ? "/" + entry.getName() : currentPath + "/" + entry.getName());
                    } else if (isTextFile(entry.getName())) {
                        openTextFile(entry);
                    }
                }
            });
            row.setOnContextMenuRequested(e -> {
                // A right-click on an empty row below the data shows no menu.
                if (row.isEmpty()) return;
                contextEntry = row.getItem();
                var entry = contextEntry;
                var isParent = "..".equals(entry.getName());
                var isFolder = entry.isDir();
                var isTextFile = !isFolder && isTextFile(entry.getName());
                var items = FILE_CONTEXT_MENU.getItems();
                // The target path for the folder actions. For the ".." row, isDir is true, so the
                // folder actions stay visible and act on currentPath + "/..".
                String fullPath = "/".equals(currentPath) ? "/" + entry.getName() : currentPath + "/" + entry.getName();
                // Index 0, navigate up, shows only on the ".." row; index 1, navigate into, shows
                // only on real folders.
                items.get(0).setVisible(isParent);
                items.get(0).setOnAction(ev -> navigateToParent());
                items.get(1).setVisible(isFolder && !isParent);
                items.get(1).setOnAction(ev -> navigateToPath(fullPath));
                // Indices 3 to 5 (new folder, new file, upload) show for any directory row,
                // including "..", and target the clicked folder rather than currentPath.
                items.get(3).setVisible(isFolder);
                items.get(3).setOnAction(ev -> showNewFolderDialog(fullPath));
                items.get(4).setVisible(isFolder);
                items.get(4).setOnAction(ev -> {
                    var dialog = new TextInputDialog();
                    dialog.setTitle(tr("Sftp.newFile"));
                    dialog.setHeaderText(null);
                    dialog.setContentText(tr("Sftp.inputFileName"));
                    dialog.initModality(Modality.APPLICATION_MODAL);
                    if (getScene() != null) dialog.initOwner(getScene().getWindow());
                    dialog.showAndWait().ifPresent(name -> {
                        // A blank or cancelled name does nothing, and no remote call is made.
                        if (name.isBlank()) return;
                        String filePath = fullPath + "/" + name;
                        CompletableFuture.runAsync(() -> {
                            try {
                                synchronized (sftpLock) {
                                    // Putting an empty stream creates a zero-byte file; with
                                    // ChannelSftp's default overwrite mode, an existing file of
                                    // that name is truncated.
                                    sftpChannel.put(new ByteArrayInputStream(new byte[0]), filePath);
                                }
                                Platform.runLater(() -> {
                                    // The refresh lists currentPath, not the clicked folder, so a
                                    // file created in a subfolder appears only after navigating
                                    // into it.
                                    loadTableDirectory(currentPath);
                                    fireEvent(new MessageEvent(MessageEvent.TIP,
                                            tr("Sftp.createFileSuccess").formatted(name)));
                                });
                            } catch (Exception ex) {
                                Platform.runLater(() ->
                                        fireEvent(new MessageEvent(MessageEvent.ERROR,
                                                tr("Sftp.createFileFailed").formatted(name, ex.getMessage()))));
                            }
                        }, ThreadPoolUtil.EXECUTOR);
                    });
                });
                // Uploads the chosen local file into the clicked folder under its local file name.
                items.get(5).setVisible(isFolder);
                items.get(5).setOnAction(ev -> {
                    var fileChooser = new FileChooser();
                    fileChooser.setTitle(tr("Sftp.upload"));
                    var file = fileChooser.showOpenDialog(getScene().getWindow());
                    if (file == null) return;
                    var remotePath = fullPath + "/" + file.getName();
                    // Recording the name makes disconnect ask for confirmation and lets a
                    // relisting show an indeterminate bar for the file.
                    transferring.add(file.getName());
                    tvFiles.refresh();
                    CompletableFuture.runAsync(() -> {
                        try {
                            synchronized (sftpLock) {
                                // No monitor is passed here, so this upload reports no progress
                                // and cannot be cancelled from the row button.
                                sftpChannel.put(file.getAbsolutePath(), remotePath);
                            }
                            Platform.runLater(() -> {
                                // Both the success and failure branches remove the name on the FX
                                // thread, so the set does not keep finished transfers.
                                transferring.remove(file.getName());
                                tvFiles.refresh();
                                loadTableDirectory(currentPath);
                                fireEvent(new MessageEvent(MessageEvent.TIP,
                                        tr("Sftp.uploadSuccess").formatted(file.getName())));
                            });
                        } catch (Exception ex) {
                            Platform.runLater(() -> {
                                transferring.remove(file.getName());
                                tvFiles.refresh();
                                fireEvent(new MessageEvent(MessageEvent.ERROR,
                                        tr("Sftp.uploadFailed").formatted(file.getName(), ex.getMessage())));
                            });
                        }
                    }, ThreadPoolUtil.EXECUTOR);
                });
                // Open shows only for non-folder rows whose extension is in TEXT_EXTENSIONS;
                // download shows for every non-folder row.
                items.get(7).setVisible(isTextFile);
                items.get(7).setOnAction(ev -> openTextFile(entry));
                items.get(9).setVisible(!isFolder);
                items.get(9).setOnAction(ev -> showDownloadDialog(entry));
                var isDirItem = isFolder && !isParent;
                // Rename and delete get no visibility rule here, so they show for every row.
                // Delete's label switches between the folder and file text keys.
                items.get(10).setOnAction(ev -> showRenameDialog(entry));
                items.get(11).setText(tr(isDirItem ? "Menu.deleteFolder" : "Menu.deleteFile"));
                items.get(11).setOnAction(ev -> showDeleteDialog(entry));
                // The shared menu is anchored to this row at the cursor's screen position.
                FILE_CONTEXT_MENU.show(row, e.getScreenX(), e.getScreenY());
            });
            return row;
        });
        var root = new TreeItem<>("/");
        var placeholder = new TreeItem<>("");
        root.getChildren().add(placeholder);

        // Any change of the selected profile closes the session and clears the table and path.
        // This includes the setValue calls in loadConnections, connectTo and onBtnAddClick.
        cbConnection.valueProperty().addListener((obs, old, val) -> {
            if (connected) {
                disconnect();
            }
            tvFiles.getItems().clear();
            tfPath.clear();
            btnConnect.setGraphic(Icons.of("mdi2l-lan-connect"));
        });

        // Runs after the listener is registered, so the initial selection also passes through it;
        // while not connected, that only clears the empty table and path.
        loadConnections();
    }

    /**
     * When set, openTextFile hands downloaded files to this Database instead of firing a
     * FileEvent.
     */
    public void setDatabase(Database db) {
        this.databaseRef = db;
    }

    /**
     * Reloads the profiles, for example after dbIdentifier is set or the database configurations
     * change. loadConnections keeps the current selection when that name still exists.
     */
    public void prepare() {
        loadConnections();
    }

    public void connectTo(SshServer sshServer, String serverName) {
        // A null or inactive server is ignored. The profile built here is appended to connections
        // but not persisted, since saveConnections is not called.
        if (sshServer == null || !sshServer.isActive()) return;
        var sftpConnection = new SftpConnection();
        sftpConnection.setName(serverName);
        sftpConnection.setHost(sshServer.getHost());
        // Falls back to the standard SSH port 22 when the server has no port.
        sftpConnection.setPort(sshServer.getPort() != null ? sshServer.getPort() : 22);
        sftpConnection.setUser(sshServer.getUser());
        sftpConnection.setAuthType(sshServer.getAuthType());
        sftpConnection.setPassword(sshServer.getPassword());
        sftpConnection.setKeyPath(sshServer.getKeyPath());
        sftpConnection.setKeyPassphrase(sshServer.getKeyPassphrase());
        connections.add(sftpConnection);
        cbConnection.getItems().add(sftpConnection.getName());
        cbConnection.setValue(sftpConnection.getName());
        // setValue has already run the combo-box listener synchronously, closing any earlier
        // session. The connect itself is deferred to a later FX pulse.
        Platform.runLater(this::onBtnConnectClick);
    }

    private void loadConnections() {
        // Rebuilds the list in a fixed order: the stored JSON first, then SSH and SFTP database
        // configurations whose derived name is not already present.
        connections.clear();
        // The "[]" default yields an empty list when nothing is stored. A parse failure is logged
        // and leaves the list empty, but database profiles are still added below.
        var json = DesktopApp.prefs.getProperty("prefs.sftp.connections", "[]");
        try {
            var list = OBJECT_MAPPER.readValue(json, new TypeReference<List<SftpConnection>>() {
            });
            connections.addAll(list);
        } catch (Exception e) {
            log.error("Failed to load SFTP connections", e);
        }

        if (DesktopApp.dbManager != null) {
            for (var dbCfg : DesktopApp.dbManager.getDbCfgList()) {
                if (!Objects.equals(dbCfg.getDbType(), "ssh") && !Objects.equals(dbCfg.getDbType(), "sftp")) continue;
                var sshConfig = dbCfg.getSshConfig();
                // The derived name is "dbName (host)", for example "box (host1)". The same format
                // is used as the deduplication key.
                var sshServerName = dbCfg.getDbName() + " (" + sshConfig.getHost() + ")";
                var exists = connections.stream().anyMatch(c -> c.getName().equals(sshServerName));
                // A stored profile with the same name takes precedence over the one derived from
                // the database configuration.
                if (exists) continue;
                var sftpConnection = new SftpConnection();
                sftpConnection.setName(sshServerName);
                sftpConnection.setHost(sshConfig.getHost());
                sftpConnection.setPort(sshConfig.getPort() != null ? sshConfig.getPort() : 22);
                sftpConnection.setUser(sshConfig.getUser());
                sftpConnection.setAuthType(sshConfig.getAuthType());
                sftpConnection.setPassword(sshConfig.getPassword());
                sftpConnection.setKeyPath(sshConfig.getKeyPath());
                sftpConnection.setKeyPassphrase(sshConfig.getKeyPassphrase());
                connections.add(sftpConnection);
            }
        }

        // The selection is read before the item list is replaced, so it can be restored
        // afterwards.
        var currentVal = cbConnection.getValue();
        cbConnection.getItems().setAll(connections.stream().map(SftpConnection::getName).toList());

        var lastName = dbIdentifier != null
                ? Preferences.userRoot().node(PREFS_NODE).get("sftp." + dbIdentifier, null)
                : null;

        // Precedence is the current selection if it still exists, then the remembered name for
        // dbIdentifier, then the first profile. With profiles A and B, no current value and a
        // remembered B, B is selected.
        if (currentVal != null && connections.stream().anyMatch(c -> c.getName().equals(currentVal))) {
            cbConnection.setValue(currentVal);
        } else if (lastName != null && connections.stream().anyMatch(c -> c.getName().equals(lastName))) {
            cbConnection.setValue(lastName);
        } else if (!connections.isEmpty()) {
            cbConnection.setValue(connections.getFirst().getName());
        }
    }

    private void saveConnections() {
        // Password fields are written as they are stored on each profile. The dialog sets them to
        // AesUtils-encrypted text or an empty string.
        try {
            var json = OBJECT_MAPPER.writeValueAsString(connections);
            DesktopApp.prefs.setProperty("prefs.sftp.connections", json);
        } catch (Exception e) {
            log.error("Failed to save SFTP connections", e);
        }
    }

    private void saveLastConnection(String name) {
        // Nothing is stored without a dbIdentifier, because it forms part of the preference key.
        if (dbIdentifier == null) return;
        Preferences.userRoot().node(PREFS_NODE).put("sftp." + dbIdentifier, name);
    }

    @FXML
    private void onBtnConnectClick() {
        // The same button both connects and disconnects, depending on the connected flag.
        if (connected) {
            disconnect();
            return;
        }

        var selected = cbConnection.getValue();
        if (selected == null || selected.isBlank()) return;

        // When names repeat, the first profile with the selected name is used.
        var connection = connections.stream().filter(c -> c.getName().equals(selected)).findFirst().orElse(null);
        if (connection == null) return;
        doConnect(connection);
    }

    @FXML
    private void onBtnAddClick() {
        // The static dialog rejects blank names and names already in connections, so a non-null
        // result has a fresh name.
        var dialog = showConnectionDialog(null);
        if (dialog != null) {
            connections.add(dialog);
            // The new profile is persisted at once, and selecting it fires the combo-box listener,
            // which closes any open session.
            saveConnections();
            cbConnection.getItems().add(dialog.getName());
            cbConnection.setValue(dialog.getName());
        }
    }

    @FXML
    private void onBtnNewFolderClick() {
        if (!connected) return;
        // The folder is created in currentPath; showNewFolderDialog handles the "/" and "."
        // special cases.
        showNewFolderDialog(currentPath);
    }

    @FXML
    private void onBtnNewFileClick() {
        if (!connected) return;
        var dialog = new TextInputDialog();
        dialog.setTitle(tr("Sftp.newFile"));
        dialog.setHeaderText(null);
        dialog.setContentText(tr("Sftp.inputFileName"));
        dialog.initModality(Modality.APPLICATION_MODAL);
        if (getScene() != null) dialog.initOwner(getScene().getWindow());
        dialog.showAndWait().ifPresent(name -> {
            if (name.isBlank()) return;
            // Joins the name to currentPath without a double slash at the root, for example "/"
            // with "a.sql" gives "/a.sql".
            String filePath = "/".equals(currentPath) ? "/" + name : currentPath + "/" + name;
            CompletableFuture.runAsync(() -> {
                try {
                    synchronized (sftpLock) {
                        // Creates an empty file, or truncates an existing file of that name, under
                        // the shared lock.
                        sftpChannel.put(new ByteArrayInputStream(new byte[0]), filePath);
                    }
                    Platform.runLater(() -> {
                        loadTableDirectory(currentPath);
                        fireEvent(new MessageEvent(MessageEvent.TIP,
                                tr("Sftp.createFileSuccess").formatted(name)));
                    });
                } catch (Exception e) {
                    log.error("Failed to create file {}", filePath, e);
                    Platform.runLater(() ->
                            fireEvent(new MessageEvent(MessageEvent.ERROR,
                                    tr("Sftp.createFileFailed").formatted(name, e.getMessage()))));
                }
            }, ThreadPoolUtil.EXECUTOR);
        });
    }

    @FXML
    private void onBtnUploadClick() {
        if (!connected) return;
        var fileChooser = new FileChooser();
        fileChooser.setTitle(tr("Sftp.upload"));
        var file = fileChooser.showOpenDialog(getScene().getWindow());
        if (file == null) return;

        // The remote name is the local file's name in currentPath, for example "/srv" with
        // C:\x\data.csv gives "/srv/data.csv".
        var remotePath = "/".equals(currentPath) ? "/" + file.getName() : currentPath + "/" + file.getName();
        transferring.add(file.getName());
        tvFiles.refresh();
        fireEvent(new MessageEvent(MessageEvent.TIP,
                tr("Sftp.uploading").formatted(file.getName())));
        CompletableFuture.runAsync(() -> {
            try {
                synchronized (sftpLock) {
                    // The TransferMonitor registers itself in activeMonitors when it is
                    // constructed, so the cancel button works from the first progress callback.
                    // The lock is held for the whole upload.
                    sftpChannel.put(file.getAbsolutePath(), remotePath, new TransferMonitor(file.getName()));
                }
                Platform.runLater(() -> {
                    transferring.remove(file.getName());
                    tvFiles.refresh();
                    loadTableDirectory(currentPath);
                    fireEvent(new MessageEvent(MessageEvent.TIP,
                            tr("Sftp.uploadSuccess").formatted(file.getName())));
                });
            } catch (Exception e) {
                log.error("Failed to upload {}", remotePath, e);
                Platform.runLater(() -> {
                    transferring.remove(file.getName());
                    tvFiles.refresh();
                    fireEvent(new MessageEvent(MessageEvent.ERROR,
                            tr("Sftp.uploadFailed").formatted(file.getName(), e.getMessage())));
                });
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    private void doConnect(SftpConnection conn) {
        // The button is disabled until the background attempt posts its result, which prevents a
        // second concurrent connect.
        fireEvent(new MessageEvent(MessageEvent.TIP, tr("Sftp.connecting")));
        btnConnect.setDisable(true);
        CompletableFuture.runAsync(() -> {
            try {
                // Stored secrets may be encrypted or plain; tryDecrypt returns null for blank
                // input and the raw value when it cannot decrypt.
                var password = tryDecrypt(conn.getPassword());
                var keyPassphrase = tryDecrypt(conn.getKeyPassphrase());

                var jsch = new JSch();
                // Host keys are checked against ~/.ssh/known_hosts. With JSch's default "ask"
                // host-key policy, an unknown key reaches promptYesNo below.
                jsch.setKnownHosts(new File(System.getProperty("user.home"), ".ssh/known_hosts").getAbsolutePath());
                // A key identity is added only for the "key" auth type with a non-blank key path,
                // using the passphrase only when one is set.
                if ("key".equals(conn.getAuthType()) && conn.getKeyPath() != null && !conn.getKeyPath().isBlank()) {
                    if (keyPassphrase != null && !keyPassphrase.isBlank()) {
                        jsch.addIdentity(conn.getKeyPath(), keyPassphrase);
                    } else {
                        jsch.addIdentity(conn.getKeyPath());
                    }
                }

                sshSession = jsch.getSession(conn.getUser(), conn.getHost(), conn.getPort());
                // Returning null or false from the credential prompts stops JSch from asking for
                // input interactively. Only host-key questions reach the user, through
                // confirmHostKey, and other messages are logged.
                sshSession.setUserInfo(new UserInfo() {
                    @Override
                    public String getPassphrase() { return null; }

                    @Override
                    public String getPassword() { return null; }

                    @Override
                    public boolean promptPassword(String message) { return false; }

                    @Override
                    public boolean promptPassphrase(String message) { return false; }

                    @Override
                    public boolean promptYesNo(String message) { return confirmHostKey(message); }

                    @Override
                    public void showMessage(String message) { log.warn("{}", message); }
                });
                // For any auth type other than "key", the decrypted password is used when one
                // exists.
                if (!"key".equals(conn.getAuthType()) && password != null) {
                    sshSession.setPassword(password);
                }
                // Gives up after 15 seconds for the SSH handshake and after 10 seconds for opening
                // the SFTP channel.
                sshSession.connect(15000);

                sftpChannel = (ChannelSftp) sshSession.openChannel("sftp");
                sftpChannel.connect(10000);

                // Resumes in the directory last listed for this dbIdentifier, or at "/" when none
                // is remembered.
                var lastPath = dbIdentifier != null
                        ? Preferences.userRoot().node(PREFS_NODE).get("sftp.path." + dbIdentifier, null)
                        : null;
                var startPath = lastPath != null ? lastPath : "/";

                // Because currentPath is set to startPath before the listing, a failed first
                // listing rolls back to startPath itself.
                Platform.runLater(() -> {
                    connected = true;
                    currentPath = startPath;
                    btnConnect.setGraphic(Icons.of("mdi2l-lan-disconnect"));
                    btnConnect.setDisable(false);
                    fireEvent(new MessageEvent(MessageEvent.TIP,
                            tr("Sftp.connected").formatted(conn.getHost())));
                    saveLastConnection(conn.getName());
                    tfPath.setText(startPath);
                    loadTableDirectory(startPath);
                });
            } catch (Exception e) {
                log.error("SFTP connect failed", e);
                // cleanupSession closes whatever was half-opened before the failure and clears
                // both references.
                Platform.runLater(() -> {
                    cleanupSession();
                    connected = false;
                    btnConnect.setGraphic(Icons.of("mdi2l-lan-connect"));
                    btnConnect.setDisable(false);
                    fireEvent(new MessageEvent(MessageEvent.ERROR,
                            tr("Sftp.connectFailed").formatted(e.getMessage())));
                });
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Runs on JSch's connecting thread, shows the question on the FX thread and blocks on join
     * until it is answered. It must not be called on the FX thread, because join would then wait
     * for a runLater task that can never run.
     */
    private boolean confirmHostKey(String message) {
        var answer = new CompletableFuture<Boolean>();
        Platform.runLater(() -> {
            try {
                var alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle(tr("Sftp.connecting"));
                alert.setHeaderText(null);
                alert.setContentText(message);
                alert.initModality(Modality.APPLICATION_MODAL);
                if (getScene() != null) alert.initOwner(getScene().getWindow());
                var result = alert.showAndWait();
                // Only an explicit OK accepts the host key; closing the dialog or any error counts
                // as a refusal, and the connect fails.
                answer.complete(result.isPresent() && result.get() == ButtonType.OK);
            } catch (Exception e) {
                answer.complete(false);
            }
        });
        return answer.join();
    }

    /**
     * Disconnect current SFTP connection.
     */
    public void disconnect() {
        // While transfers are running, the user must confirm; if the alert is cancelled or closed,
        // the session and all state are left untouched.
        if (!transferring.isEmpty()) {
            var alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(tr("Sftp.disconnect"));
            alert.setHeaderText(null);
            alert.setContentText(tr("Sftp.confirmDisconnectWithTransfer"));
            alert.initModality(Modality.APPLICATION_MODAL);
            if (getScene() != null) alert.initOwner(getScene().getWindow());
            var result = alert.showAndWait();
            if (result.isEmpty() || result.get() != ButtonType.OK) {
                return;
            }
        }
        // The channel and session are closed before the flags are reset. transferring is emptied,
        // while fileProgress and activeMonitors are not touched here.
        cleanupSession();
        connected = false;
        transferring.clear();
        btnConnect.setGraphic(Icons.of("mdi2l-lan-connect"));
        fireEvent(new MessageEvent(MessageEvent.TIP, tr("Sftp.disconnected")));
        tvFiles.getItems().clear();
        tfPath.clear();
        // Returns to the same "." value the view starts with before any connection.
        currentPath = ".";
    }

    private void cleanupSession() {
        // isConnected is checked before each disconnect, and both references are nulled either
        // way, so the method can run after a partial or failed connect.
        if (sftpChannel != null && sftpChannel.isConnected()) {
            sftpChannel.disconnect();
        }
        if (sshSession != null && sshSession.isConnected()) {
            sshSession.disconnect();
        }
        sftpChannel = null;
        sshSession = null;
    }

    private void navigateToPath(String path) {
        // Ignored when not connected or when the path is blank.
        if (!connected || path == null || path.isBlank()) return;
        var normalized = path.trim();
        // A trailing slash is dropped except on the root: "/var/log/" becomes "/var/log", and "/"
        // stays "/".
        if (normalized.endsWith("/") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        // currentPath is updated before the listing, and the old value is passed along so a failed
        // listing can restore it.
        var prevPath = currentPath;
        currentPath = normalized;
        tfPath.setText(normalized);
        loadTableDirectory(normalized, prevPath);
    }

    private void navigateToParent() {
        // At the root there is no parent, so nothing happens.
        if ("/".equals(currentPath)) return;
        var lastSlash = currentPath.lastIndexOf('/');
        // "/var/log" has its last slash at index 4 and goes to "/var"; "/var" has its last slash
        // at index 0 and goes to "/". A path with no slash, such as ".", also goes to "/".
        if (lastSlash <= 0) {
            navigateToPath("/");
        } else {
            navigateToPath(currentPath.substring(0, lastSlash));
        }
    }

    private void saveLastPath(String path) {
        // Called only after a listing succeeds, so the remembered path is always one that was
        // listed.
        if (dbIdentifier == null) return;
        Preferences.userRoot().node(PREFS_NODE).put("sftp.path." + dbIdentifier, path);
    }

    private void loadTableDirectory(String path) {
        // The rollback target is currentPath, so a failed relisting stays where it is.
        loadTableDirectory(path, currentPath);
    }

    private void loadTableDirectory(String path, String prevPath) {
        // Without an open channel the call returns before clearing the table.
        if (sftpChannel == null || !sftpChannel.isConnected()) return;
        // The table is cleared at once on the FX thread, and the new rows arrive later from the
        // background task.
        tvFiles.getItems().clear();
        CompletableFuture.runAsync(() -> {
            try {
                Vector<ChannelSftp.LsEntry> entries;
                synchronized (sftpLock) {
                    entries = sftpChannel.ls(path);
                }
                var fileList = new ArrayList<SftpEntry>();
                for (var entry : entries) {
                    var filename = entry.getFilename();
                    // The server's own "." and ".." entries are skipped; a single synthetic ".."
                    // row is added in front afterwards.
                    if (".".equals(filename) || "..".equals(filename)) continue;

                    // getMTime is in seconds since the epoch; multiplying by 1000L in long
                    // arithmetic gives the milliseconds Date expects.
                    fileList.add(new SftpEntry(
                            filename,
                            entry.getAttrs().isDir(),
                            entry.getAttrs().getPermissionsString(),
                            entry.getAttrs().getSize(),
                            new Date(entry.getAttrs().getMTime() * 1000L)
                    ));
                }
                // Folders come before files, and names are compared ignoring case, so "b/",
                // "A.txt" and "a/" sort as "a/", "b/", "A.txt".
                fileList.sort((a, b) -> {
                    if (a.isDir() && !b.isDir()) return -1;
                    if (!a.isDir() && b.isDir()) return 1;
                    return a.getName().compareToIgnoreCase(b.getName());
                });

                // Restores the transfer display by file name: a recorded fraction wins, otherwise
                // a name still in transferring gets 0, which shows an indeterminate bar.
                for (var entry : fileList) {
                    var prog = fileProgress.get(entry.getName());
                    if (prog != null) {
                        entry.progressValue.set(prog);
                    } else if (transferring.contains(entry.getName())) {
                        entry.progressValue.set(0);
                    }
                }

                // The ".." row gets epoch time and no size, and it is shown even at "/", where
                // navigateToParent does nothing.
                var dotdot = new SftpEntry("..", true, "d---------", 0, new Date(0));
                Platform.runLater(() -> {
                    var all = new ArrayList<SftpEntry>();
                    all.add(dotdot);
                    all.addAll(fileList);
                    tvFiles.getItems().setAll(all);
                    // The path is remembered on the FX thread only after the new rows are in
                    // place.
                    saveLastPath(path);
                });
            } catch (SftpException e) {
                log.error("Failed to list directory {}", path, e);
                Platform.runLater(() -> {
                    // Only SftpException leads here. prevPath is restored, and a relative value is
                    // shown with a leading slash, so "." appears as "/" and "./data" as "/data".
                    currentPath = prevPath;
                    tfPath.setText(prevPath.startsWith("/") ? prevPath : "/" + prevPath.replaceFirst("^\\./?", ""));
                    var alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle(tr("Sftp.error"));
                    alert.setHeaderText(null);
                    alert.setContentText(tr("Sftp.pathNotFound").formatted(path));
                    alert.initModality(Modality.APPLICATION_MODAL);
                    if (getScene() != null) alert.initOwner(getScene().getWindow());
                    alert.showAndWait();
                });
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    private void showNewFolderDialog(String parentPath) {
        var dialog = new TextInputDialog();
        dialog.setTitle(tr("Sftp.newFolder"));
        dialog.setHeaderText(null);
        dialog.setContentText(tr("Sftp.inputFolderName"));
        dialog.initModality(Modality.APPLICATION_MODAL);
        if (getScene() != null) dialog.initOwner(getScene().getWindow());
        dialog.showAndWait().ifPresent(name -> {
            if (name.isBlank()) return;
            // "/" with "x" gives "/x", "." with "x" gives the relative "x", and "/srv" with "x"
            // gives "/srv/x".
            String dirPath = "/".equals(parentPath) ? "/" + name
                    : ".".equals(parentPath) ? name : parentPath + "/" + name;
            CompletableFuture.runAsync(() -> {
                try {
                    synchronized (sftpLock) {
                        sftpChannel.mkdir(dirPath);
                    }
                    Platform.runLater(() -> {
                        // Relists currentPath rather than parentPath, so a folder created inside a
                        // subfolder shows only after navigating there.
                        loadTableDirectory(currentPath);
                        fireEvent(new MessageEvent(MessageEvent.TIP,
                                tr("Sftp.createSuccess").formatted(name)));
                    });
                } catch (SftpException e) {
                    log.error("Failed to create directory {}", dirPath, e);
                    Platform.runLater(() ->
                            fireEvent(new MessageEvent(MessageEvent.ERROR,
                                    tr("Sftp.createFailed").formatted(name, e.getMessage()))));
                }
            }, ThreadPoolUtil.EXECUTOR);
        });
    }

    private void showRenameDialog(SftpEntry entry) {
        // The dialog starts with the current name, so accepting it unchanged is ignored below, as
        // is a blank name.
        var dialog = new TextInputDialog(entry.getName());
        dialog.setTitle(tr("Sftp.rename"));
        dialog.setHeaderText(null);
        dialog.setContentText(tr("Sftp.inputNewName"));
        dialog.initModality(Modality.APPLICATION_MODAL);
        if (getScene() != null) dialog.initOwner(getScene().getWindow());
        dialog.showAndWait().ifPresent(newName -> {
            if (newName.isBlank() || newName.equals(entry.getName())) return;
            // Both paths lie in currentPath, so renaming moves nothing between folders unless the
            // new name contains a slash.
            String oldPath = "/".equals(currentPath) ? "/" + entry.getName() : currentPath + "/" + entry.getName();
            String newPath = "/".equals(currentPath) ? "/" + newName : currentPath + "/" + newName;
            CompletableFuture.runAsync(() -> {
                try {
                    synchronized (sftpLock) {
                        // One rename call serves both files and folders.
                        sftpChannel.rename(oldPath, newPath);
                    }
                    Platform.runLater(() -> {
                        loadTableDirectory(currentPath);
                        fireEvent(new MessageEvent(MessageEvent.TIP,
                                tr("Sftp.renameSuccess").formatted(entry.getName(), newName)));
                    });
                } catch (SftpException e) {
                    log.error("Failed to rename {} to {}", oldPath, newPath, e);
                    Platform.runLater(() ->
                            fireEvent(new MessageEvent(MessageEvent.ERROR,
                                    tr("Sftp.renameFailed").formatted(entry.getName(), newName))));
                }
            }, ThreadPoolUtil.EXECUTOR);
        });
    }

    private void showDeleteDialog(SftpEntry entry) {
        var alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(tr("Sftp.deleteItem"));
        alert.setHeaderText(null);
        alert.setContentText(tr("Sftp.confirmDeleteItem").formatted(entry.getName()));
        alert.initModality(Modality.APPLICATION_MODAL);
        if (getScene() != null) alert.initOwner(getScene().getWindow());
        var result = alert.showAndWait();
        // Only an explicit OK continues; closing the confirmation leaves the item in place.
        if (result.isEmpty() || result.get() != ButtonType.OK) return;

        String fullPath = "/".equals(currentPath) ? "/" + entry.getName() : currentPath + "/" + entry.getName();
        CompletableFuture.runAsync(() -> {
            try {
                synchronized (sftpLock) {
                    // Directories go through rmdir and files through rm, chosen by the entry's
                    // isDir flag from the listing.
                    if (entry.isDir()) {
                        sftpChannel.rmdir(fullPath);
                    } else {
                        sftpChannel.rm(fullPath);
                    }
                }
                Platform.runLater(() -> {
                    loadTableDirectory(currentPath);
                    fireEvent(new MessageEvent(MessageEvent.TIP,
                            tr("Sftp.deleteSuccess").formatted(entry.getName())));
                });
            } catch (SftpException e) {
                log.error("Failed to delete {}", fullPath, e);
                Platform.runLater(() ->
                        fireEvent(new MessageEvent(MessageEvent.ERROR,
                                tr("Sftp.deleteFailed").formatted(entry.getName(), e.getMessage()))));
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    private void showDownloadDialog(SftpEntry entry) {
        var fileChooser = new DirectoryChooser();
        fileChooser.setTitle(tr("Sftp.download"));
        // The local target is the chosen folder plus the remote name, written with
        // ChannelSftp.get's default overwrite mode.
        var targetDir = fileChooser.showDialog(getScene().getWindow());
        if (targetDir == null) return;
        String remotePath = "/".equals(currentPath) ? "/" + entry.getName() : currentPath + "/" + entry.getName();
        var targetFile = new File(targetDir, entry.getName());
        // The name stays in transferring until the success or failure branch removes it on the FX
        // thread; TransferMonitor.end also removes it.
        transferring.add(entry.getName());
        tvFiles.refresh();
        fireEvent(new MessageEvent(MessageEvent.TIP,
                tr("Sftp.downloading").formatted(entry.getName())));
        CompletableFuture.runAsync(() -> {
            try {
                synchronized (sftpLock) {
                    sftpChannel.get(remotePath, targetFile.getAbsolutePath(), new TransferMonitor(entry.getName()));
                }
                Platform.runLater(() -> {
                    transferring.remove(entry.getName());
                    tvFiles.refresh();
                    fireEvent(new MessageEvent(MessageEvent.TIP,
                            tr("Sftp.downloadSuccess").formatted(entry.getName())));
                });
            } catch (SftpException e) {
                log.error("Failed to download {}", remotePath, e);
                Platform.runLater(() -> {
                    transferring.remove(entry.getName());
                    tvFiles.refresh();
                    fireEvent(new MessageEvent(MessageEvent.ERROR,
                            tr("Sftp.downloadFailed").formatted(entry.getName(), e.getMessage())));
                });
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    private static String tryDecrypt(String value) {
        // Blank or null input gives null, so callers can treat a missing secret and an empty
        // secret alike.
        if (value == null || value.isBlank()) return null;
        try {
            return AesUtils.decrypt(value);
        } catch (Exception e) {
            // Anything that fails to decrypt is returned unchanged, so a value stored as plain
            // text is still used as is.
            return value;
        }
    }

    private static boolean isTextFile(String fileName) {
        // Only the text after the last dot counts: "a.SQL" gives "sql", which matches, while
        // "archive.tar.gz" gives "gz" and "Makefile" has no dot, so neither matches.
        var dot = fileName.lastIndexOf('.');
        if (dot < 0) return false;
        var ext = fileName.substring(dot + 1).toLowerCase();
        return TEXT_EXTENSIONS.contains(ext);
    }

    private void openTextFile(SftpEntry entry) {
        // The remote path is built from currentPath when the file is opened; the temp copy keeps
        // that path for later uploads.
        String remotePath = "/".equals(currentPath) ? "/" + entry.getName() : currentPath + "/" + entry.getName();
        transferring.add(entry.getName());
        tvFiles.refresh();
        fireEvent(new MessageEvent(MessageEvent.TIP,
                tr("Sftp.downloading").formatted(entry.getName())));
        CompletableFuture.runAsync(() -> {
            try {
                // Downloads go to ~/.sqlife/sftp/<name>, so same-named files from different
                // folders share one local file. The map, keyed by local path, then points at the
                // latest remote path.
                var tempDir = new File(System.getProperty("user.home"), ".sqlife/sftp");
                tempDir.mkdirs();
                var tempFile = new File(tempDir, entry.getName());
                // The temp copy is scheduled for deletion when the JVM exits.
                tempFile.deleteOnExit();
                synchronized (sftpLock) {
                    sftpChannel.get(remotePath, tempFile.getAbsolutePath(), new TransferMonitor(entry.getName()));
                }
                // The mapping is recorded only after the download succeeds, so uploadIfSftpFile
                // never pushes a partial file for this entry.
                tempSftpFiles.put(tempFile.getAbsolutePath(), remotePath);

                var profileName = cbConnection.getValue();
                // The tab tooltip reads "profile:remotePath", for example "box
                // (host1):/etc/app.conf".
                var tooltipText = profileName + ":" + remotePath;
                Platform.runLater(() -> {
                    transferring.remove(entry.getName());
                    tvFiles.refresh();
                    if (databaseRef != null) {
                        // The factory builds a Script over the temp file and records the remote
                        // path on it. The tooltip is applied only when the returned tab's graphic
                        // is a Label.
                        var tab = databaseRef.createNewFile(entry.getName(),
                                path -> {
                                    var script = new Script(tempFile, false);
                                    script.setRemotePath(remotePath);
                                    return script;
                                },
                                false, null);
                        if (tab != null && tab.getGraphic() instanceof Label lbl) {
                            lbl.setTooltip(new Tooltip(tooltipText));
                        }
                    } else {
                        // Without a Database reference, an OPEN FileEvent is fired from this node
                        // for handlers further up the scene graph.
                        fireEvent(new FileEvent(FileEvent.OPEN, tempFile));
                    }
                    fireEvent(new MessageEvent(MessageEvent.TIP,
                            tr("Sftp.downloadSuccess").formatted(entry.getName())));
                });
            } catch (Exception e) {
                log.error("Failed to open file {}", remotePath, e);
                Platform.runLater(() -> {
                    transferring.remove(entry.getName());
                    tvFiles.refresh();
                    fireEvent(new MessageEvent(MessageEvent.ERROR,
                            tr("Sftp.openFailed").formatted(entry.getName(), e.getMessage())));
                });
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * 检查本地文件是否为从 SFTP 打开的临时文件，如果是则上传回去
     */
    public void uploadIfSftpFile(Path localPath) {
        // Files are matched by absolute local path; a file that openTextFile did not download
        // returns at once.
        String localAbsPath = localPath.toAbsolutePath().toString();
        String remotePath = tempSftpFiles.get(localAbsPath);
        if (remotePath == null) return;

        String fileName = localPath.getFileName().toString();
        transferring.add(fileName);
        // Refreshing through runLater lets this method be called from any thread.
        Platform.runLater(() -> tvFiles.refresh());
        CompletableFuture.runAsync(() -> {
            try {
                synchronized (sftpLock) {
                    // Uses this view's own channel; if none is open, the put throws and the
                    // failure is reported as an upload error.
                    sftpChannel.put(localAbsPath, remotePath, new TransferMonitor(fileName));
                }
                Platform.runLater(() -> {
                    transferring.remove(fileName);
                    tvFiles.refresh();
                    fireEvent(new MessageEvent(MessageEvent.TIP,
                            tr("Sftp.uploadSuccess").formatted(fileName)));
                });
            } catch (Exception e) {
                log.error("Failed to upload file to {}", remotePath, e);
                Platform.runLater(() -> {
                    transferring.remove(fileName);
                    tvFiles.refresh();
                    fireEvent(new MessageEvent(MessageEvent.ERROR,
                            tr("Sftp.uploadFailed").formatted(fileName, e.getMessage())));
                });
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Shared form for adding (conn is null) and editing (conn is given). It returns a new
     * SftpConnection on OK, or null on cancel, a blank name, or a name already in existingNames
     * when adding.
     */
    static SftpConnection showConnectionDialog(SftpConnection conn,
                                                Set<String> existingNames,
                                                Window owner) {
        var dialog = new Dialog<SftpConnection>();
        dialog.setTitle(conn == null ? tr("Sftp.editTitleAdd") : tr("Sftp.editTitleEdit"));
        dialog.setHeaderText(null);
        dialog.initModality(Modality.APPLICATION_MODAL);
        if (owner != null) dialog.initOwner(owner);

        dialog.getDialogPane().setPrefSize(420, 320);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        var tfName = new TextField();
        var tfHost = new TextField();
        var tfPort = new TextField("22");
        var tfUser = new TextField();
        var cbAuth = new ComboBox<String>();
        // The auth choice is compared by its translated label, and the result converter maps it to
        // the stored values "key" or "password".
        cbAuth.getItems().addAll(tr("SftpAuthPassword"), tr("SftpAuthKey"));
        cbAuth.setValue(tr("SftpAuthPassword"));
        var tfPassword = new PasswordField();
        var keyPathBox = new HBox(3);
        var tfKeyPath = new TextField();
        var btnBrowse = new Button("...");
        keyPathBox.getChildren().addAll(tfKeyPath, btnBrowse);
        HBox.setHgrow(tfKeyPath, Priority.ALWAYS);
        var tfKeyPassphrase = new PasswordField();

        btnBrowse.setOnAction(e -> {
            var chooser = new FileChooser();
            chooser.setTitle(tr("Sftp.keyPath"));
            // The file chooser starts in the folder of the current key path when that folder
            // exists.
            if (tfKeyPath.getText() != null && !tfKeyPath.getText().isBlank()) {
                var existing = new File(tfKeyPath.getText());
                if (existing.getParentFile() != null && existing.getParentFile().exists()) {
                    chooser.setInitialDirectory(existing.getParentFile());
                }
            }
            var file = chooser.showOpenDialog(dialog.getOwner());
            if (file != null) {
                tfKeyPath.setText(file.getAbsolutePath());
            }
        });

        var lblPassword = new Label(tr("Sftp.password"));
        var lblKeyPath = new Label(tr("Sftp.keyPath"));
        var lblKeyPassphrase = new Label(tr("Sftp.keyPassphrase"));

        if (conn != null) {
            tfName.setText(conn.getName());
            // The name is the lookup key for profiles, so it cannot be changed when editing.
            tfName.setEditable(false);
            tfHost.setText(conn.getHost());
            tfPort.setText(String.valueOf(conn.getPort()));
            tfUser.setText(conn.getUser());

            // Any stored auth type other than "key" selects the password option.
            if ("key".equals(conn.getAuthType())) {
                cbAuth.setValue(tr("SftpAuthKey"));
            } else {
                cbAuth.setValue(tr("SftpAuthPassword"));
            }

            var savedPassword = conn.getPassword();
            if (savedPassword != null && !savedPassword.isBlank()) {
                // Secrets are shown decrypted so the user edits plain text; the converter encrypts
                // them again on OK.
                tfPassword.setText(tryDecrypt(savedPassword));
            }

            tfKeyPath.setText(conn.getKeyPath() != null ? conn.getKeyPath() : "");

            var savedKeyPass = conn.getKeyPassphrase();
            if (savedKeyPass != null && !savedKeyPass.isBlank()) {
                tfKeyPassphrase.setText(tryDecrypt(savedKeyPass));
            }
        }

        var grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(5);
        var col1 = new ColumnConstraints();
        col1.setPrefWidth(80);
        var col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS);
        col2.setFillWidth(true);
        grid.getColumnConstraints().addAll(col1, col2);
        tfName.setMaxWidth(Double.MAX_VALUE);
        tfHost.setMaxWidth(Double.MAX_VALUE);
        tfPort.setMaxWidth(Double.MAX_VALUE);
        tfUser.setMaxWidth(Double.MAX_VALUE);
        cbAuth.setMaxWidth(Double.MAX_VALUE);
        tfPassword.setMaxWidth(Double.MAX_VALUE);
        grid.add(new Label(tr("Sftp.name")), 0, 0);
        grid.add(tfName, 1, 0);
        grid.add(new Label(tr("Sftp.host")), 0, 1);
        grid.add(tfHost, 1, 1);
        grid.add(new Label(tr("Sftp.port")), 0, 2);
        grid.add(tfPort, 1, 2);
        grid.add(new Label(tr("Sftp.user")), 0, 3);
        grid.add(tfUser, 1, 3);
        grid.add(new Label(tr("Sftp.authType")), 0, 4);
        grid.add(cbAuth, 1, 4);
        grid.add(lblPassword, 0, 5);
        grid.add(tfPassword, 1, 5);
        grid.add(lblKeyPath, 0, 6);
        grid.add(keyPathBox, 1, 6);
        grid.add(lblKeyPassphrase, 0, 7);
        grid.add(tfKeyPassphrase, 1, 7);

        // setManaged(false) also takes the hidden rows out of the grid layout, so only the fields
        // for the current auth type take up space.
        boolean isKey = tr("SftpAuthKey").equals(cbAuth.getValue());
        lblKeyPath.setVisible(isKey);
        lblKeyPath.setManaged(isKey);
        lblKeyPassphrase.setVisible(isKey);
        lblKeyPassphrase.setManaged(isKey);
        keyPathBox.setVisible(isKey);
        keyPathBox.setManaged(isKey);
        tfKeyPassphrase.setVisible(isKey);
        tfKeyPassphrase.setManaged(isKey);
        lblPassword.setVisible(!isKey);
        lblPassword.setManaged(!isKey);
        tfPassword.setVisible(!isKey);
        tfPassword.setManaged(!isKey);

        // The same visibility rules as the initial setup are applied again whenever the auth
        // choice changes.
        cbAuth.valueProperty().addListener((obs, old, val) -> {
            boolean key = tr("SftpAuthKey").equals(val);
            lblKeyPath.setVisible(key);
            lblKeyPath.setManaged(key);
            lblKeyPassphrase.setVisible(key);
            lblKeyPassphrase.setManaged(key);
            keyPathBox.setVisible(key);
            keyPathBox.setManaged(key);
            tfKeyPassphrase.setVisible(key);
            tfKeyPassphrase.setManaged(key);
            lblPassword.setVisible(!key);
            lblPassword.setManaged(!key);
            tfPassword.setVisible(!key);
            tfPassword.setManaged(!key);
        });

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(button -> {
            if (button == ButtonType.OK) {
                var name = tfName.getText();
                if (name == null || name.isBlank()) return null;
                // The duplicate check runs only when adding. The error alert is deferred with
                // runLater so it appears after this dialog closes, and null is returned.
                if (conn == null && existingNames.contains(name)) {
                    Platform.runLater(() -> {
                        var errAlert = new Alert(Alert.AlertType.ERROR);
                        errAlert.setTitle(tr("Sftp.error"));
                        errAlert.setHeaderText(null);
                        errAlert.setContentText(tr("Sftp.nameExists").formatted(name));
                        errAlert.initModality(Modality.APPLICATION_MODAL);
                        errAlert.initOwner(dialog.getOwner());
                        errAlert.showAndWait();
                    });
                    return null;
                }
                var result = new SftpConnection();
                result.setName(name);
                result.setHost(tfHost.getText());
                try {
                    // A port that does not parse falls back to 22, so "abc" or "" gives 22 while
                    // "2222" gives 2222.
                    result.setPort(Integer.parseInt(tfPort.getText()));
                } catch (NumberFormatException e) {
                    result.setPort(22);
                }
                result.setUser(tfUser.getText());
                result.setAuthType(tr("SftpAuthKey").equals(cbAuth.getValue()) ? "key" : "password");

                var pwd = tfPassword.getText();
                // Blank secrets are stored as "", which tryDecrypt turns back into null; non-blank
                // ones are encrypted with AesUtils.
                result.setPassword(pwd != null && !pwd.isBlank() ? AesUtils.encrypt(pwd) : "");

                result.setKeyPath(tfKeyPath.getText());

                var keyPass = tfKeyPassphrase.getText();
                result.setKeyPassphrase(keyPass != null && !keyPass.isBlank() ? AesUtils.encrypt(keyPass) : "");

                return result;
            }
            return null;
        });

        return dialog.showAndWait().orElse(null);
    }

    private SftpConnection showConnectionDialog(SftpConnection connection) {
        // Passes the current profile names for the duplicate check, and the window as owner when
        // the view is in a scene.
        return showConnectionDialog(connection,
                connections.stream().map(SftpConnection::getName).collect(Collectors.toSet()),
                getScene() != null ? getScene().getWindow() : null);
    }

    private void setEntryProgress(String fileName, double value) {
        // Scans the rows by name and updates every match; nothing changes when the file is not in
        // the listed directory.
        for (var entry : tvFiles.getItems()) {
            if (entry.getName().equals(fileName)) entry.progressValue.set(value);
        }
    }

    /**
     * JSch calls init once, count for each chunk and end at the finish, all on the transfer
     * thread. Every UI change is posted with Platform.runLater, and the monitor registers itself
     * by file name when it is created.
     */
    private class TransferMonitor implements SftpProgressMonitor {
        private final String fileName;
        /**
         * maxBytes is the total from init; transferred is the running sum of count calls, touched
         * only on the transfer thread.
         */
        private long maxBytes;
        private long transferred;
        /**
         * Volatile because the cancel button sets it on the FX thread while count reads it on the
         * transfer thread.
         */
        private volatile boolean cancelled;

        TransferMonitor(String fileName) {
            this.fileName = fileName;
            activeMonitors.put(fileName, this);
        }

        void cancel() {
            cancelled = true;
        }

        @Override
        public void init(int op, String src, String dest, long max) {
            // Starting at 0.0 shows an indeterminate bar until the first counted chunk.
            this.maxBytes = max;
            Platform.runLater(() -> {
                fileProgress.put(fileName, 0.0);
                setEntryProgress(fileName, 0.0);
                tvFiles.refresh();
            });
        }

        @Override
        public boolean count(long bytes) {
            // Once cancelled, count returns false and adds nothing further, and JSch stops the
            // transfer.
            if (cancelled) return false;
            transferred += bytes;
            // With an unknown or zero total, no fraction is computed and the bar stays
            // indeterminate.
            if (maxBytes > 0) {
                // Example: 512 of 2048 bytes gives 0.25. The cap at 0.999 keeps the bar short of
                // full until end() clears it.
                var progress = Math.min(0.999, (double) transferred / (double) maxBytes);
                Platform.runLater(() -> {
                    fileProgress.put(fileName, progress);
                    setEntryProgress(fileName, progress);
                    tvFiles.refresh();
                });
            }
            return true; // continue transfer
        }

        @Override
        public void end() {
            // The monitor is dropped at once, so a late click on cancel finds nothing. The row is
            // then set to -1, hiding the bar, and the name leaves transferring.
            activeMonitors.remove(fileName);
            Platform.runLater(() -> {
                fileProgress.remove(fileName);
                setEntryProgress(fileName, -1);
                transferring.remove(fileName);
                tvFiles.refresh();
            });
        }
    }

    /**
     * A table row model. PropertyValueFactory("name") and similar find the nameProperty()-style
     * accessors below, so renaming them breaks the column bindings.
     */
    public static class SftpEntry {
        private final SimpleStringProperty name;
        @Getter
        private final boolean dir;
        private final SimpleStringProperty permissions;
        private final SimpleLongProperty size;
        private final SimpleObjectProperty<String> modified;
        private final SimpleObjectProperty<FontIcon> icon;
        private final SimpleDoubleProperty progressValue;

        public SftpEntry(String name, boolean dir, String permissions, long size, Date modified) {
            this.name = new SimpleStringProperty(name);
            this.dir = dir;
            this.permissions = new SimpleStringProperty(permissions);
            this.size = new SimpleLongProperty(size);
            // The modification time is formatted once, at construction, in the JVM's default time
            // zone as text such as "yyyy-MM-dd HH:mm:ss".
            var sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.modified = new SimpleObjectProperty<>(sdf.format(modified));
            // Folders and the synthetic ".." row get the folder icon; everything else gets the
            // file icon.
            this.icon = new SimpleObjectProperty<>(
                    "..".equals(name) || dir ? Icons.of(MaterialDesignF.FOLDER) : Icons.of(MaterialDesignF.FILE_OUTLINE));
            // Starts at -1, so no progress bar shows until a transfer sets a value.
            this.progressValue = new SimpleDoubleProperty(-1);
        }

        public String getName() { return name.get(); }
        public SimpleStringProperty nameProperty() { return name; }
        public String getPermissions() { return permissions.get(); }
        public SimpleStringProperty permissionsProperty() { return permissions; }
        public long getSize() { return size.get(); }
        public SimpleLongProperty sizeProperty() { return size; }
        public String getModified() { return modified.get(); }
        public SimpleObjectProperty<String> modifiedProperty() { return modified; }
        public FontIcon getIcon() { return icon.get(); }
        public SimpleObjectProperty<FontIcon> iconProperty() { return icon; }
        public double getProgressValue() { return progressValue.get(); }
        public SimpleDoubleProperty progressValueProperty() { return progressValue; }
    }
}
