package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.UIUtil;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomTextField;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;

@Slf4j
public class RemoteFileView extends VBox {

    @FXML
    private CustomTextField tfPath;
    @FXML
    private ComboBox<String> cbDrive;

    @FXML
    private SplitPane dividerPane;
    @FXML
    private TableView<FileEntry> tvFiles;

    @FXML
    private TabPane treeTabs;
    @FXML
    private TreeView<String> tvTree;

    @FXML
    private CustomTextField tfFavoritesFilter;
    @FXML
    private ListView<FavoritePathStore.FavoritePath> lvFavorites;

    @FXML
    private TableColumn<FileEntry, FontIcon> tcIcon;
    @FXML
    private TableColumn<FileEntry, String> tcName;
    @FXML
    private TableColumn<FileEntry, String> tcPermissions;
    @FXML
    private TableColumn<FileEntry, Long> tcSize;
    @FXML
    private TableColumn<FileEntry, String> tcModified;
    @FXML
    private TableColumn<FileEntry, Double> tcProgress;

    @FXML
    private Button btnUp;
    @FXML
    private Button btnRefresh;
    @FXML
    private Button btnDownload;
    @FXML
    private Button btnNewFolder;
    @FXML
    private Button btnNewFile;

    @FXML
    private SplitMenuButton btnShortcut;

    private ChannelSftp channel;
    private Supplier<ChannelSftp> reconnectHandler;
    private final Object channelLock = new Object();
    private String currentPath = "/";
    private final Map<String, Double> fileProgress = new ConcurrentHashMap<>();
    private final Map<String, TransferMonitor> activeMonitors = new ConcurrentHashMap<>();
    private final Set<String> transferring = ConcurrentHashMap.newKeySet();
    private final Set<String> loadedTreePaths = ConcurrentHashMap.newKeySet();
    private final ContextMenu rowCtxMenu = createRemoteContextMenu();
    private final ContextMenu treeCtxMenu = createRemoteTreeContextMenu();
    private boolean syncingDrive;
    private final FavoritePathStore favoriteStore = new FavoritePathStore("remote-default");

    @Setter
    private Consumer<SftpView.TransferTask> taskCallback;
    @Setter
    private BiConsumer<String, File> downloadHandler;
    @Setter
    private Runnable onTransferComplete;

    public RemoteFileView() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("remote-file-view.fxml"),
                ResourceBundleHolder.bundle);
        loader.setController(this);
        loader.setRoot(this);
        try {
            loader.load();
        } catch (Exception e) {
            log.error("Load RemoteFileView FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        UIUtil.setupClearButtonField(tfPath);
        setupFavorites();

        tfPath.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                navigateTo(normalizePath(tfPath.getText().trim()));
            }
        });

        tcIcon.setCellValueFactory(new PropertyValueFactory<>("icon"));
        tcIcon.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(FontIcon icon, boolean empty) {
                super.updateItem(icon, empty);
                setGraphic(empty ? null : icon);
            }
        });
        tcName.setCellValueFactory(new PropertyValueFactory<>("name"));
        tcPermissions.setCellValueFactory(new PropertyValueFactory<>("permissions"));
        tcSize.setCellValueFactory(new PropertyValueFactory<>("size"));
        tcModified.setCellValueFactory(new PropertyValueFactory<>("modified"));

        tcProgress.setCellValueFactory(new PropertyValueFactory<>("progressValue"));
        tcProgress.setCellFactory(column -> new TableCell<>() {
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
            protected void updateItem(Double val, boolean empty) {
                super.updateItem(val, empty);
                if (empty || val == null || val < 0) {
                    setGraphic(null);
                    return;
                }
                FileEntry entry = getTableRow() != null ? (FileEntry) getTableRow().getItem() : null;
                bar.setProgress(val == 0 ? -1 : Math.min(1.0, val));
                if (entry != null) {
                    cancelBtn.setOnAction(e -> cancelTransfer(entry.getName()));
                }
                setGraphic(container);
            }
        });

        TreeItem<String> rootItem = new TreeItem<>("/");
        tvTree.setRoot(rootItem);
        tvTree.setShowRoot(true);
        rootItem.getChildren().add(dummyChild());
        rootItem.expandedProperty().addListener((_, _, expanded) -> {
            if (expanded)
                loadTreeDir(rootItem, "/");
        });
        rootItem.setExpanded(true);

        tvTree.setCellFactory(_ -> new TreeCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null || isDummy(getTreeItem())) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                TreeItem<String> item = getTreeItem();
                setText(value);
                setGraphic(Icons.of(item != null && item.isExpanded()
                        ? MaterialDesignF.FOLDER_OPEN
                        : MaterialDesignF.FOLDER));
            }
        });

        tvTree.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                TreeItem<String> item = tvTree.getSelectionModel().getSelectedItem();
                if (item != null && item.getValue() != null && !isDummy(item)) {
                    navigateTo(treeItemPath(item));
                }
            }
        });
        tvTree.setOnContextMenuRequested(e -> {
            TreeItem<String> item = tvTree.getSelectionModel().getSelectedItem();
            if (item != null && !isDummy(item)) {
                treeCtxMenu.show(tvTree, e.getScreenX(), e.getScreenY());
            }
        });
        treeTabs.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            int tabIndex = clickedTabIndex(e);
            if (tabIndex < 0) {
                return;
            }
            double divider = dividerPane.getDividerPositions()[0];
            boolean alreadySelected = tabIndex == treeTabs.getSelectionModel().getSelectedIndex();
            // Clicking the already selected tab collapses the side panel; otherwise it is expanded
            dividerPane.setDividerPositions(!(divider < 0.1) && alreadySelected ? 0.035 : 0.25);
        });

        tvFiles.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tvFiles.setRowFactory(_ -> {
            TableRow<FileEntry> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    FileEntry item = row.getItem();
                    if ("..".equals(item.getName())) {
                        navigateToParent();
                    } else if (item.isDir()) {
                        navigateTo(buildChildPath(item.getName()));
                    }
                }
            });
            row.setContextMenu(rowCtxMenu);
            return row;
        });

        setupDriveCombo();
    }

    private boolean isTreeTabHeaderClick(MouseEvent event) {
        if (!(event.getTarget() instanceof Node target)) {
            return false;
        }
        Node node = target;
        while (node != null) {
            if (node.getStyleClass().contains("tab")) {
                return true;
            }
            node = node.getParent();
        }
        return false;
    }

    private int clickedTabIndex(MouseEvent event) {
        if (!isTreeTabHeaderClick(event)) {
            return -1;
        }
        Node node = (Node) event.getTarget();
        while (node != null && !node.getStyleClass().contains("tab")) {
            node = node.getParent();
        }
        if (node == null) {
            return -1;
        }
        List<Node> tabs = treeTabs.lookupAll(".tab").stream()
                .sorted(Comparator.comparingDouble(Node::getLayoutY))
                .toList();
        return tabs.indexOf(node);
    }

    private void setupFavorites() {
        FilteredList<FavoritePathStore.FavoritePath> filtered =
                new FilteredList<>(favoriteStore.items(), favorite -> true);
        tfFavoritesFilter.textProperty().addListener((_, _, text) -> {
            String keyword = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
            filtered.setPredicate(favorite -> keyword.isBlank()
                    || favorite.title().toLowerCase(Locale.ROOT).contains(keyword)
                    || favorite.path().toLowerCase(Locale.ROOT).contains(keyword));
        });
        lvFavorites.setItems(filtered);
        lvFavorites.setCellFactory(_ -> new ListCell<>() {
            @Override
            protected void updateItem(FavoritePathStore.FavoritePath item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.title());
                setTooltip(empty || item == null ? null : new Tooltip(shortPath(item.path())));
            }
        });

        ContextMenu menu = new ContextMenu();
        MenuItem rename = new MenuItem(ResourceBundleHolder.tr("Sftp.rename"));
        MenuItem delete = new MenuItem(ResourceBundleHolder.tr("Sftp.deleteFavorite"), Icons.of("mdi2d-delete"));
        menu.getItems().addAll(rename, delete);
        lvFavorites.setContextMenu(menu);
        rename.setOnAction(_ -> renameFavorite());
        delete.setOnAction(_ -> favoriteStore.remove(lvFavorites.getSelectionModel().getSelectedItem()));
        lvFavorites.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                FavoritePathStore.FavoritePath item = lvFavorites.getSelectionModel().getSelectedItem();
                if (item != null) {
                    navigateTo(item.path());
                }
            }
        });
    }

    private void renameFavorite() {
        FavoritePathStore.FavoritePath item = lvFavorites.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        TextInputDialog dialog = new TextInputDialog(item.title());
        dialog.setTitle(ResourceBundleHolder.tr("Sftp.rename"));
        dialog.setHeaderText(null);
        dialog.setContentText(ResourceBundleHolder.tr("Sftp.favoriteName"));
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(getScene().getWindow());
        dialog.showAndWait().ifPresent(title -> favoriteStore.rename(item, title));
    }

    private static String shortPath(String path) {
        if (path.length() <= 64) {
            return path;
        }
        return "..." + path.substring(path.length() - 61);
    }

    private void setupDriveCombo() {
        boolean isWin = System.getProperty("os.name").toLowerCase().contains("win");
        cbDrive.setTooltip(new Tooltip(ResourceBundleHolder.tr("Sftp.drive")));
        if (!isWin) {
            return;
        }
        for (File root : File.listRoots()) {
            cbDrive.getItems().add(root.getPath());
        }
        cbDrive.setOnAction(_ -> {
            if (syncingDrive) {
                return;
            }
            String sel = cbDrive.getValue();
            if (sel != null) {
                navigateTo(toRemoteDrivePath(sel));
            }
        });
    }

    /** On a Windows remote: maps a local drive root ("C:\") -> "/C$". */
    private String toRemoteDrivePath(String driveRoot) {
        if (driveRoot == null || driveRoot.isBlank()) {
            return "/";
        }
        return "/" + driveRoot.substring(0, 1).toUpperCase() + "$";
    }

    /** Selects the drive entry matching a "/X$" path without triggering navigation. */
    private void syncDriveSelection(String remotePath) {
        if (!cbDrive.isVisible() || remotePath == null || cbDrive.getItems().isEmpty()) {
            return;
        }
        if ("/".equals(remotePath)) {
            return;
        }
        String segment = remotePath.substring(1);
        int idx = segment.indexOf('/');
        if (idx >= 0) {
            segment = segment.substring(0, idx);
        }
        if (segment.length() != 2 || segment.charAt(1) != '$') {
            return;
        }
        String drive = segment.substring(0, 1).toUpperCase();
        for (String item : cbDrive.getItems()) {
            if (!item.isEmpty() && item.substring(0, 1).equalsIgnoreCase(drive)) {
                syncingDrive = true;
                cbDrive.setValue(item);
                syncingDrive = false;
                return;
            }
        }
    }

    public void setChannel(ChannelSftp channel) {
        this.channel = channel;
        if (channel != null) {
            try {
                Session session = channel.getSession();
                favoriteStore.setScope(session.getUserName() + "@" + session.getHost() + ":" + session.getPort());
            } catch (Exception e) {
                log.warn("Unable to identify remote SFTP session for favorites", e);
            }
        }
        loadedTreePaths.clear();
        TreeItem<String> root = tvTree.getRoot();
        if (root != null) {
            root.getChildren().setAll(dummyChild());
            root.setExpanded(false);
            root.setExpanded(true);
        }
        detectRemotePlatform(channel);
    }

    /** Probes the remote OS off the FX thread and shows the drive combo only for Windows. */
    private void detectRemotePlatform(ChannelSftp ch) {
        CompletableFuture.runAsync(() -> {
            boolean win = isRemoteWindows(ch);
            Platform.runLater(() -> {
                boolean show = win && !cbDrive.getItems().isEmpty();
                cbDrive.setVisible(show);
                cbDrive.setManaged(show);
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    private boolean isRemoteWindows(ChannelSftp ch) {
        if (ch == null) {
            return false;
        }
        try {
            Session session = ch.getSession();
            var ex = (ChannelExec) session.openChannel("exec");
            ex.setCommand("uname -s");
            try (InputStream in = ex.getInputStream()) {
                ex.connect(5000);
                byte[] buf = new byte[256];
                int n = in.read(buf);
                if (n > 0) {
                    String os = new String(buf, 0, n, StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
                    return os.contains("win") || os.contains("mingw") || os.contains("msys") || os.contains("cygwin");
                }
            } finally {
                ex.disconnect();
            }
        } catch (Exception e) {
            log.debug("Remote OS detection via uname failed", e);
        }
        try {
            synchronized (channelLock) {
                return ch.ls("/C$") != null;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    public List<FileEntry> getSelectedEntries() {
        return new ArrayList<>(tvFiles.getSelectionModel().getSelectedItems());
    }

    public void navigateTo(String path) {
        if (channel == null)
            return;
        String normalized = normalizePath(path);
        currentPath = normalized;
        tfPath.setText(normalized);
        loadDirectory();
        revealInTree(normalized);
        syncDriveSelection(normalized);
    }

    public void navigateToParent() {
        if ("/".equals(currentPath))
            return;
        int lastSlash = currentPath.lastIndexOf('/');
        String parent = lastSlash <= 0 ? "/" : currentPath.substring(0, lastSlash);
        navigateTo(parent);
    }

    @FXML
    private void onBtnUpClick() {
        navigateToParent();
    }

    @FXML
    private void onBtnRefreshClick() {
        loadedTreePaths.remove(currentPath);
        loadDirectory();
        TreeItem<String> sel = tvTree.getSelectionModel().getSelectedItem();
        if (sel != null && !isDummy(sel)) {
            loadedTreePaths.remove(treeItemPath(sel));
            loadTreeDir(sel, treeItemPath(sel));
        }
    }

    @FXML
    private void onBtnDownloadClick() {
        if (downloadHandler == null)
            return;
        tvFiles.getSelectionModel().getSelectedItems().stream()
                .filter(item -> item != null && !"..".equals(item.getName()))
                .map(FileEntry::getName)
                .toList()
                .forEach(name -> downloadHandler.accept(name, null));
    }

    @FXML
    private void onBtnNewFolderClick() {
        if (!isConnected())
            return;
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(ResourceBundleHolder.tr("Sftp.newFolder"));
        dialog.setHeaderText(null);
        dialog.setContentText(ResourceBundleHolder.tr("Sftp.inputFolderName"));
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.showAndWait().ifPresent(name -> {
            if (!name.isBlank()) {
                createRemoteDir(name.trim());
            }
        });
    }

    /**
     * Guesses the remote home directory from the SSH login user; falls back to "/root".
     */
    private String getRemoteHome() {
        try {
            if (channel == null) {
                return "/root";
            }
            Session session = channel.getSession();
            if (session == null) {
                return "/root";
            }
            String user = session.getUserName();
            if (user == null || user.isBlank()) {
                return "/root";
            }
            return "root".equals(user) ? "/root" : "/home/" + user;
        } catch (Exception e) {
            return "/root";
        }
    }

    @FXML
    private void onBtnShortcutHomeClick() {
        navigateTo(getRemoteHome());
    }

    @FXML
    private void onBtnShortcutDownloadsClick() {
        navigateTo(getRemoteHome() + "/Downloads");
    }

    @FXML
    private void onBtnShortcutDesktopClick() {
        navigateTo(getRemoteHome() + "/Desktop");
    }

    @FXML
    private void onBtnShortcutDocumentsClick() {
        navigateTo(getRemoteHome() + "/Documents");
    }

    @FXML
    private void onBtnNewFileClick() {
        if (!isConnected())
            return;
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(ResourceBundleHolder.tr("Sftp.newFile"));
        dialog.setHeaderText(null);
        dialog.setContentText(ResourceBundleHolder.tr("Sftp.inputFileName"));
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.showAndWait().ifPresent(name -> {
            if (!name.isBlank()) {
                createRemoteFile(name.trim());
            }
        });
    }

    private String normalizePath(String path) {
        if (path == null || path.isBlank())
            return "/";
        String normalized = path.trim().replaceAll("/+", "/");
        if (normalized.endsWith("/") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        return normalized;
    }

    private String buildChildPath(String name) {
        return "/".equals(currentPath) ? "/" + name : currentPath + "/" + name;
    }

    private String buildTargetPath(String name) {
        return buildChildPath(name);
    }

    private String treeItemPath(TreeItem<String> item) {
        if (item == null || item.getParent() == null) {
            return "/";
        }
        List<String> parts = new ArrayList<>();
        TreeItem<String> node = item;
        while (node != null && node.getParent() != null) {
            if (!isDummy(node) && node.getValue() != null) {
                parts.add(node.getValue());
            }
            node = node.getParent();
        }
        Collections.reverse(parts);
        if (parts.isEmpty()) {
            return "/";
        }
        return "/" + String.join("/", parts);
    }

    private static TreeItem<String> dummyChild() {
        return new TreeItem<>("");
    }

    private static boolean isDummy(TreeItem<String> item) {
        return item != null && "".equals(item.getValue())
                && item.getParent() != null && item.getParent().getChildren().size() == 1;
    }

    private TreeItem<String> createDirItem(String name) {
        TreeItem<String> item = new TreeItem<>(name);
        item.getChildren().add(dummyChild());
        item.expandedProperty().addListener((_, _, expanded) -> {
            if (expanded)
                loadTreeDir(item, treeItemPath(item));
        });
        return item;
    }

    private void loadTreeDir(TreeItem<String> item, String treePath) {
        if (channel == null || item == null) {
            return;
        }
        String normalized = normalizePath(treePath);
        if (loadedTreePaths.contains(normalized) && !onlyDummyChildren(item)) {
            return;
        }
        loadedTreePaths.add(normalized);
        CompletableFuture.runAsync(() -> {
            try {
                Vector<ChannelSftp.LsEntry> entries;
                try {
                    synchronized (channelLock) {
                        entries = channel.ls(normalized);
                    }
                } catch (Exception e) {
                    if (isClosedPipe(e) && reconnectHandler != null) {
                        var newChannel = reconnectHandler.get();
                        synchronized (channelLock) {
                            entries = newChannel.ls(normalized);
                        }
                    } else {
                        throw e;
                    }
                }
                List<TreeItem<String>> children = new ArrayList<>();
                for (ChannelSftp.LsEntry e : entries) {
                    String name = e.getFilename();
                    if (".".equals(name) || "..".equals(name)) {
                        continue;
                    }
                    if (e.getAttrs().isDir()) {
                        children.add(createDirItem(name));
                    }
                }
                children.sort(Comparator.comparing(
                        TreeItem::getValue, String.CASE_INSENSITIVE_ORDER));
                Platform.runLater(() -> item.getChildren().setAll(children));
            } catch (Exception e) {
                log.error("Failed to load tree dir {}", normalized, e);
                loadedTreePaths.remove(normalized);
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    private boolean isClosedPipe(Throwable e) {
        Throwable t = e;
        while (t != null) {
            String msg = t.getMessage();
            if (msg != null && (msg.contains("Pipe closed") || msg.contains("Channel is not opened"))) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    private static boolean onlyDummyChildren(TreeItem<String> item) {
        return item.getChildren().size() == 1 && isDummy(item.getChildren().getFirst());
    }

    private void revealInTree(String path) {
        TreeItem<String> root = tvTree.getRoot();
        if (root == null) {
            return;
        }
        if ("/".equals(path)) {
            tvTree.getSelectionModel().select(root);
            return;
        }

        String[] segments = path.startsWith("/") ? path.substring(1).split("/") : path.split("/");
        TreeItem<String> current = root;
        StringBuilder built = new StringBuilder();
        for (String segment : segments) {
            if (segment.isEmpty()) {
                continue;
            }
            built.append("/").append(segment);
            TreeItem<String> child = null;
            for (TreeItem<String> existing : current.getChildren()) {
                if (segment.equals(existing.getValue())) {
                    child = existing;
                    break;
                }
            }
            if (child == null) {
                child = createDirItem(segment);
                current.getChildren().removeIf(RemoteFileView::isDummy);
                current.getChildren().add(child);
            }
            if (!child.isExpanded()) {
                child.setExpanded(true);
            } else {
                loadTreeDir(child, built.toString());
            }
            current = child;
        }
        tvTree.getSelectionModel().select(current);
        int row = tvTree.getRow(current);
        if (row >= 0) {
            tvTree.scrollTo(row);
        }
    }

    public void loadDirectory() {
        if (channel == null)
            return;
        tvFiles.getItems().clear();
        String targetPath = currentPath;
        CompletableFuture.runAsync(() -> {
            try {
                ChannelSftp ch = channel;
                Vector<ChannelSftp.LsEntry> entries;
                try {
                    synchronized (channelLock) {
                        entries = ch.ls(targetPath);
                    }
                } catch (Exception e) {
                    if (isClosedPipe(e) && reconnectHandler != null) {
                        log.info("SFTP pipe closed while listing {}; reconnecting", targetPath);
                        var newCh = reconnectHandler.get();
                        synchronized (channelLock) {
                            entries = newCh.ls(targetPath);
                        }
                    } else {
                        throw e;
                    }
                }
                List<FileEntry> list = new ArrayList<>();
                for (ChannelSftp.LsEntry e : entries) {
                    String name = e.getFilename();
                    if (".".equals(name) || "..".equals(name))
                        continue;
                    list.add(new FileEntry(
                            name,
                            e.getAttrs().isDir(),
                            e.getAttrs().getPermissionsString(),
                            e.getAttrs().getSize(),
                            new Date((long) e.getAttrs().getMTime() * 1000)));
                }
                list.sort((a, b) -> {
                    if (a.isDir() && !b.isDir())
                        return -1;
                    if (!a.isDir() && b.isDir())
                        return 1;
                    return a.getName().compareToIgnoreCase(b.getName());
                });

                for (FileEntry entry : list) {
                    Double saved = fileProgress.get(entry.getName());
                    if (saved != null) {
                        entry.progressValue.set(saved);
                    } else if (transferring.contains(entry.getName())) {
                        entry.progressValue.set(0);
                    }
                }

                FileEntry parent = new FileEntry("..", true, "d---------", 0, new Date(0));
                Platform.runLater(() -> {
                    List<FileEntry> withParent = new ArrayList<>();
                    withParent.add(parent);
                    withParent.addAll(list);
                    tvFiles.getItems().setAll(withParent);
                });
            } catch (Exception e) {
                log.error("Failed to list directory {}", targetPath, e);
                Platform.runLater(() -> showDirectoryError(errorMessage(e)));
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    private void showDirectoryError(String message) {
        Label placeholder = new Label(ResourceBundleHolder.tr("Sftp.listFailed") + ": " + message);
        placeholder.setWrapText(true);
        placeholder.setMaxWidth(Double.MAX_VALUE);
        tvFiles.setPlaceholder(placeholder);
    }

    private ContextMenu createRemoteContextMenu() {
        ContextMenu menu = new ContextMenu();
        MenuItem navToParentItem = new MenuItem(ResourceBundleHolder.tr("Sftp.navigateUp"), Icons.of("mdi2a-arrow-up-bold"));
        MenuItem navigateItem = new MenuItem(ResourceBundleHolder.tr("Sftp.navigate"), Icons.of(MaterialDesignF.FOLDER_OPEN));
        MenuItem createDirItem = new MenuItem(ResourceBundleHolder.tr("Sftp.newFolder"), Icons.of(MaterialDesignF.FOLDER_PLUS_OUTLINE));
        MenuItem createFileItem = new MenuItem(ResourceBundleHolder.tr("Sftp.newFile"), Icons.of("mdi2f-file-plus-outline"));
        MenuItem downloadItem = new MenuItem(ResourceBundleHolder.tr("Sftp.download"), Icons.of("mdi2d-download"));
        MenuItem renameItem = new MenuItem(ResourceBundleHolder.tr("Sftp.rename"));
        MenuItem deleteItem = new MenuItem(ResourceBundleHolder.tr("Menu.deleteFile"), Icons.of("mdi2d-delete"));
        MenuItem propertyItem = new MenuItem(ResourceBundleHolder.tr("Sftp.property"), Icons.of("mdi2i-information-outline"));
        MenuItem favoriteItem = new MenuItem(ResourceBundleHolder.tr("Sftp.saveFavorite"), Icons.of("mdi2s-star-outline"));
        menu.getItems().addAll(navToParentItem, navigateItem, new SeparatorMenuItem(), createDirItem, createFileItem,
                new SeparatorMenuItem(), downloadItem, new SeparatorMenuItem(), renameItem, deleteItem, propertyItem,
                favoriteItem);
        menu.setOnShowing(e -> {
            FileEntry selected = tvFiles.getSelectionModel().getSelectedItem();
            boolean isParent = selected != null && "..".equals(selected.getName());
            boolean isDir = selected != null && selected.isDir() && !isParent;
            boolean isFile = selected != null && !selected.isDir();

            navToParentItem.setVisible(isParent);
            navigateItem.setVisible(isDir);
            createDirItem.setVisible(isDir || isParent);
            createFileItem.setVisible(isDir || isParent);
            downloadItem.setVisible(selected != null && !isParent);
            renameItem.setVisible(!isParent);
            deleteItem.setVisible(!isParent);
            propertyItem.setVisible(selected != null && !isParent);
            favoriteItem.setVisible(isDir);
        });

        navToParentItem.setOnAction(_ -> navigateToParent());
        navigateItem.setOnAction(e -> {
            FileEntry sel = tvFiles.getSelectionModel().getSelectedItem();
            if (sel != null)
                navigateTo(buildChildPath(sel.getName()));
        });
        createDirItem.setOnAction(e -> showNewFolderDialog());
        createFileItem.setOnAction(e -> showNewFileDialog());
        downloadItem.setOnAction(e -> {
            tvFiles.getSelectionModel().getSelectedItems().stream()
                    .filter(it -> it != null && !"..".equals(it.getName()))
                    .map(FileEntry::getName)
                    .toList()
                    .forEach(this::triggerDownload);
        });
        renameItem.setOnAction(e -> showRenameDialog());
        deleteItem.setOnAction(e -> showDeleteDialog());
        propertyItem.setOnAction(e -> showPropertyDialog());
        favoriteItem.setOnAction(e -> {
            FileEntry sel = tvFiles.getSelectionModel().getSelectedItem();
            if (sel != null && sel.isDir() && !"..".equals(sel.getName())) {
                favoriteStore.add(buildChildPath(sel.getName()));
            }
        });
        return menu;
    }

    private void showNewFolderDialog() {
        if (!isConnected()) {
            return;
        }
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(ResourceBundleHolder.tr("Sftp.newFolder"));
        dialog.setHeaderText(null);
        dialog.setContentText(ResourceBundleHolder.tr("Sftp.inputFolderName"));
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.showAndWait().ifPresent(name -> {
            if (name.isBlank()) {
                return;
            }
            createRemoteDir(name.trim());
        });
    }

    private void showNewFileDialog() {
        if (!isConnected()) {
            return;
        }
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(ResourceBundleHolder.tr("Sftp.newFile"));
        dialog.setHeaderText(null);
        dialog.setContentText(ResourceBundleHolder.tr("Sftp.inputFileName"));
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.showAndWait().ifPresent(name -> {
            if (name.isBlank()) {
                return;
            }
            createRemoteFile(name.trim());
        });
    }

    private void triggerDownload(String name) {
        if (downloadHandler != null) {
            downloadHandler.accept(name, null);
        }
    }

    private void showRenameDialog() {
        if (!isConnected()) {
            return;
        }
        FileEntry sel = tvFiles.getSelectionModel().getSelectedItem();
        if (sel == null || "..".equals(sel.getName())) {
            return;
        }
        TextInputDialog dialog = new TextInputDialog(sel.getName());
        dialog.setTitle(ResourceBundleHolder.tr("Sftp.rename"));
        dialog.setHeaderText(null);
        dialog.setContentText(ResourceBundleHolder.tr("Sftp.inputNewName"));
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.showAndWait().ifPresent(newName -> {
            if (newName.isBlank() || newName.equals(sel.getName())) {
                return;
            }
            renameRemote(sel.getName(), newName.trim());
        });
    }

    private void showDeleteDialog() {
        if (!isConnected()) {
            return;
        }
        List<FileEntry> selected = tvFiles.getSelectionModel().getSelectedItems().stream()
                .filter(it -> it != null && !"..".equals(it.getName()))
                .toList();
        if (selected.isEmpty()) {
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(ResourceBundleHolder.tr("Sftp.deleteItem"));
        alert.setHeaderText(null);
        if (selected.size() == 1) {
            alert.setContentText(ResourceBundleHolder.tr("Sftp.confirmDeleteItem").formatted(selected.getFirst().getName()));
        } else {
            alert.setContentText(ResourceBundleHolder.tr("Sftp.confirmDeleteItems").formatted(selected.size()));
        }
        alert.initModality(Modality.WINDOW_MODAL);
        if (getScene() != null) {
            alert.initOwner(getScene().getWindow());
        }
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }
        for (FileEntry entry : selected) {
            deleteRemote(entry.getName(), entry.isDir());
        }
    }

    private void showPropertyDialog() {
        FileEntry sel = tvFiles.getSelectionModel().getSelectedItem();
        if (sel == null || "..".equals(sel.getName())) {
            return;
        }
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(ResourceBundleHolder.tr("Sftp.property") + " " + sel.getName());
        alert.setHeaderText(null);
        StringBuilder sb = new StringBuilder();
        sb.append(ResourceBundleHolder.tr("Sftp.propertyType")).append(": ")
                .append(sel.isDir() ? ResourceBundleHolder.tr("Sftp.propertyDir") : ResourceBundleHolder.tr("Sftp.propertyFile")).append("\n");
        if (sel.getPermissions() != null) {
            sb.append(ResourceBundleHolder.tr("Sftp.permissions")).append(": ").append(sel.getPermissions()).append("\n");
        }
        sb.append(ResourceBundleHolder.tr("Sftp.size")).append(": ").append(formatSize(sel.getSize())).append("\n");
        sb.append(ResourceBundleHolder.tr("Sftp.modified")).append(": ").append(sel.getModified()).append("\n");
        alert.setContentText(sb.toString().stripTrailing());
        alert.getDialogPane().setMinWidth(320);
        alert.initModality(Modality.WINDOW_MODAL);
        if (getScene() != null) {
            alert.initOwner(getScene().getWindow());
        }
        alert.showAndWait();
    }

    private static String formatSize(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        if (bytes < 1024 * 1024)
            return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024)
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    private static String errorMessage(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        String message = root.getMessage();
        return message == null || message.isBlank() ? String.valueOf(throwable) : message;
    }

    private void showErrorAlert(String message) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(ResourceBundleHolder.tr("Sftp.error"));
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.initModality(Modality.WINDOW_MODAL);
            if (getScene() != null) {
                alert.initOwner(getScene().getWindow());
            }
            alert.showAndWait();
        });
    }

    private ContextMenu createRemoteTreeContextMenu() {
        ContextMenu menu = new ContextMenu();
        MenuItem navigateItem = new MenuItem(ResourceBundleHolder.tr("Sftp.navigate"), Icons.of(MaterialDesignF.FOLDER_OPEN));
        MenuItem createDirItem = new MenuItem(ResourceBundleHolder.tr("Sftp.newFolder"), Icons.of(MaterialDesignF.FOLDER_PLUS_OUTLINE));
        MenuItem createFileItem = new MenuItem(ResourceBundleHolder.tr("Sftp.newFile"), Icons.of("mdi2f-file-plus-outline"));
        MenuItem renameItem = new MenuItem(ResourceBundleHolder.tr("Sftp.rename"));
        MenuItem deleteItem = new MenuItem(ResourceBundleHolder.tr("Menu.deleteFile"), Icons.of("mdi2d-delete"));
        MenuItem propertyItem = new MenuItem(ResourceBundleHolder.tr("Sftp.property"), Icons.of("mdi2i-information-outline"));
        MenuItem favoriteItem = new MenuItem(ResourceBundleHolder.tr("Sftp.saveFavorite"), Icons.of("mdi2s-star-outline"));
        menu.getItems().addAll(navigateItem, new SeparatorMenuItem(), createDirItem, createFileItem,
                new SeparatorMenuItem(), renameItem, deleteItem, propertyItem, favoriteItem);
        menu.setOnShowing(_ -> {
            TreeItem<String> sel = tvTree.getSelectionModel().getSelectedItem();
            boolean disabled = sel == null || sel.getParent() == null || isDummy(sel);
            navigateItem.setVisible(!disabled);
            createDirItem.setVisible(!disabled);
            createFileItem.setVisible(!disabled);
            renameItem.setVisible(!disabled);
            deleteItem.setVisible(!disabled);
            propertyItem.setVisible(!disabled);
            favoriteItem.setVisible(!disabled);
        });
        navigateItem.setOnAction(_ -> {
            TreeItem<String> sel = tvTree.getSelectionModel().getSelectedItem();
            if (sel != null && !isDummy(sel))
                navigateTo(treeItemPath(sel));
        });
        createDirItem.setOnAction(_ -> {
            TreeItem<String> sel = tvTree.getSelectionModel().getSelectedItem();
            if (sel != null && !isDummy(sel)) {
                currentPath = treeItemPath(sel);
                this.showNewFolderDialog();
            }
        });
        createFileItem.setOnAction(_ -> {
            TreeItem<String> sel = tvTree.getSelectionModel().getSelectedItem();
            if (sel != null && !isDummy(sel)) {
                currentPath = treeItemPath(sel);
                this.showNewFileDialog();
            }
        });
        renameItem.setOnAction(_ -> {
            TreeItem<String> sel = tvTree.getSelectionModel().getSelectedItem();
            if (sel == null || sel.getParent() == null || isDummy(sel)) {
                return;
            }
            String oldName = sel.getValue();
            TextInputDialog dialog = new TextInputDialog(oldName);
            dialog.setTitle(ResourceBundleHolder.tr("Sftp.rename"));
            dialog.setHeaderText(null);
            dialog.setContentText(ResourceBundleHolder.tr("Sftp.inputNewName"));
            if (getScene() != null)
                dialog.initOwner(getScene().getWindow());
            dialog.showAndWait().ifPresent(newName -> {
                if (!newName.isBlank() && !newName.equals(oldName)) {
                    // Names are resolved against currentPath, so point it at the item's parent
                    currentPath = treeItemPath(sel.getParent());
                    renameRemote(oldName, newName.trim());
                }
            });
        });
        deleteItem.setOnAction(_ -> {
            TreeItem<String> sel = tvTree.getSelectionModel().getSelectedItem();
            if (sel == null || sel.getParent() == null || isDummy(sel)) {
                return;
            }
            String name = sel.getValue();
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Sftp.deleteItem"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("Sftp.confirmDeleteItem").formatted(name));
            alert.initModality(Modality.WINDOW_MODAL);
            if (getScene() != null)
                alert.initOwner(getScene().getWindow());
            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.OK) {
                // Names are resolved against currentPath, so point it at the item's parent
                currentPath = treeItemPath(sel.getParent());
                deleteRemote(name, true);
            }
        });
        propertyItem.setOnAction(_ -> {
            TreeItem<String> sel = tvTree.getSelectionModel().getSelectedItem();
            if (sel == null || sel.getParent() == null || isDummy(sel)) {
                return;
            }
            String name = sel.getValue();
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(ResourceBundleHolder.tr("Sftp.property") + " " + name);
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("Sftp.propertyType") + ": " + ResourceBundleHolder.tr("Sftp.propertyDir"));
            alert.getDialogPane().setMinWidth(320);
            alert.initModality(Modality.WINDOW_MODAL);
            if (getScene() != null)
                alert.initOwner(getScene().getWindow());
            alert.showAndWait();
        });
        favoriteItem.setOnAction(_ -> {
            TreeItem<String> sel = tvTree.getSelectionModel().getSelectedItem();
            if (sel != null && sel.getParent() != null && !isDummy(sel)) {
                favoriteStore.add(treeItemPath(sel));
            }
        });
        return menu;
    }

    public static class FileEntry {
        private final SimpleStringProperty name;
        private final boolean dir;
        private final SimpleStringProperty permissions;
        private final SimpleLongProperty size;
        private final SimpleObjectProperty<String> modified;
        private final SimpleObjectProperty<FontIcon> icon;
        final SimpleDoubleProperty progressValue = new SimpleDoubleProperty(-1);

        public FileEntry(String name, boolean dir, String permissions, long size, Date modified) {
            this.name = new SimpleStringProperty(name);
            this.dir = dir;
            this.permissions = new SimpleStringProperty(permissions);
            this.size = new SimpleLongProperty(size);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.modified = new SimpleObjectProperty<>(sdf.format(modified));
            this.icon = new SimpleObjectProperty<>(!"..".equals(name) && !dir
                    ? Icons.of(MaterialDesignF.FILE_OUTLINE)
                    : Icons.of(MaterialDesignF.FOLDER));
        }

        public String getName() {
            return name.get();
        }

        public SimpleStringProperty nameProperty() {
            return name;
        }

        public boolean isDir() {
            return dir;
        }

        public String getPermissions() {
            return permissions.get();
        }

        public SimpleStringProperty permissionsProperty() {
            return permissions;
        }

        public long getSize() {
            return size.get();
        }

        public SimpleLongProperty sizeProperty() {
            return size;
        }

        public String getModified() {
            return modified.get();
        }

        public SimpleObjectProperty<String> modifiedProperty() {
            return modified;
        }

        public FontIcon getIcon() {
            return icon.get();
        }

        public SimpleObjectProperty<FontIcon> iconProperty() {
            return icon;
        }

        public double getProgressValue() {
            return progressValue.get();
        }

        public SimpleDoubleProperty progressValueProperty() {
            return progressValue;
        }
    }

    private void cancelTransfer(String fileName) {
        TransferMonitor m = activeMonitors.get(fileName);
        if (m == null)
            return;
        if (m.task != null) {
            m.task.markCancelled();
        } else {
            m.cancel();
        }
    }

    private void updateEntryProgress(String fileName, double value) {
        for (FileEntry entry : tvFiles.getItems()) {
            if (fileName.equals(entry.getName())) {
                entry.progressValue.set(value);
            }
        }
    }

    public void downloadFile(String fileName, File dest) {
        startTransfer(fileName, dest, true);
    }

    public void downloadPath(String fileName, File dest) {
        FileEntry entry = tvFiles.getItems().stream()
                .filter(it -> fileName.equals(it.getName()))
                .findFirst()
                .orElse(null);
        if (entry != null && entry.isDir()) {
            startFolderTransfer(fileName, dest, false);
        } else {
            downloadFile(fileName, dest);
        }
    }

    public void uploadFile(File file) {
        startTransfer(file.getName(), file, false);
    }

    /**
     * Starts a folder upload ({@code processTree} true) or download as a single transfer task.
     */
    private void startFolderTransfer(String baseName, File fixedLocal, boolean processTree) {
        String remoteBase = buildTargetPath(baseName);
        SftpView.TransferTask task = new SftpView.TransferTask(baseName,
                ResourceBundleHolder.tr(processTree ? "Sftp.taskUpload" : "Sftp.taskDownload"));
        task.setSource(processTree ? fixedLocal.getAbsolutePath() : remoteBase);
        task.setDest(processTree ? remoteBase : fixedLocal.getAbsolutePath());
        task.setResumeHandler(() -> startFolderTransferWithTask(task, baseName, fixedLocal, processTree));
        if (taskCallback != null) {
            taskCallback.accept(task);
        }
        startFolderTransferWithTask(task, baseName, fixedLocal, processTree);
    }

    private void startFolderTransferWithTask(SftpView.TransferTask task, String baseName, File fixedLocal,
                                             boolean processTree) {
        if (!isConnected()) {
            task.markFailed();
            return;
        }
        int attempt = task.beginAttempt();
        task.markTransferring();
        CompletableFuture<Void> running = CompletableFuture.runAsync(() -> {
            try {
                synchronized (channelLock) {
                    if (processTree) {
                        uploadDirectory(fixedLocal, task.getDest(), task);
                    } else {
                        downloadDirectory(task.getSource(), fixedLocal, task);
                    }
                }
                if (!task.isCancelled() && !task.isPaused() && task.isCurrentAttempt(attempt)) {
                    Platform.runLater(() -> {
                        task.markCompleted();
                        if (processTree) {
                            loadDirectory();
                        } else if (onTransferComplete != null) {
                            onTransferComplete.run();
                        }
                    });
                }
            } catch (Exception e) {
                if (!task.isCancelled() && !task.isPaused() && task.isCurrentAttempt(attempt)) {
                    Platform.runLater(() -> task.markFailed(errorMessage(e)));
                }
                log.error("Failed to {} directory {}", processTree ? "upload" : "download", baseName, e);
            }
        }, ThreadPoolUtil.EXECUTOR);
        task.setRunning(running);
        // Folder transfers have no per-file progress monitor to cancel.
        task.setCancelHandler(() -> {
        });
    }

    private void uploadDirectory(File localDir, String remotePath, SftpView.TransferTask task) throws Exception {
        if (task.isCancelled() || task.isPaused()) {
            return;
        }
        try {
            channel.mkdir(remotePath);
        } catch (SftpException e) {
            if (!channel.stat(remotePath).isDir()) {
                throw e;
            }
        }
        File[] children = localDir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (task.isCancelled() || task.isPaused()) {
                return;
            }
            String childRemote = remotePath + "/" + child.getName();
            if (child.isDirectory()) {
                uploadDirectory(child, childRemote, task);
            } else {
                channel.put(child.getAbsolutePath(), childRemote);
            }
        }
    }

    private void downloadDirectory(String remotePath, File localDir, SftpView.TransferTask task) throws Exception {
        if (task.isCancelled() || task.isPaused()) {
            return;
        }
        if (!localDir.exists() && !localDir.mkdirs()) {
            throw new IllegalStateException("Cannot create " + localDir);
        }
        for (ChannelSftp.LsEntry entry : channel.ls(remotePath)) {
            if (task.isCancelled() || task.isPaused()) {
                return;
            }
            String name = entry.getFilename();
            if (".".equals(name) || "..".equals(name)) {
                continue;
            }
            if (!isDirectChildName(localDir, name)) {
                log.warn("Skipping remote entry {} in {}: not a plain file name", name, remotePath);
                continue;
            }
            String childRemote = remotePath + "/" + name;
            File childLocal = new File(localDir, name);
            if (entry.getAttrs().isDir()) {
                downloadDirectory(childRemote, childLocal, task);
            } else {
                channel.get(childRemote, childLocal.getAbsolutePath());
            }
        }
    }

    private static boolean isDirectChildName(File dir, String name) {
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)
                || name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0) {
            return false;
        }
        File child = new File(dir, name).getAbsoluteFile();
        return dir.getAbsoluteFile().equals(child.getParentFile());
    }

    private class TransferMonitor implements SftpProgressMonitor {
        private final String fileName;
        private final int attemptId;
        private long maxBytes, transferred;
        private volatile boolean cancelled;
        private final SftpView.TransferTask task;

        TransferMonitor(String fileName, SftpView.TransferTask task, int attemptId) {
            this.fileName = fileName;
            this.task = task;
            this.attemptId = attemptId;
            activeMonitors.put(fileName, this);
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void init(int op, String src, String dest, long total) {
            maxBytes = total;
            this.transferred = 0;
            Platform.runLater(() -> {
                if (task != null && !task.isCurrentAttempt(attemptId)) {
                    return;
                }
                fileProgress.put(fileName, maxBytes > 0 ? Math.min(0.999, (double) transferred / maxBytes) : 0.0);
                updateEntryProgress(fileName, fileProgress.get(fileName));
                tvFiles.refresh();
                if (task != null && task.isActive()) {
                    task.markTransferring();
                }
            });
        }

        @Override
        public boolean count(long bytes) {
            if (cancelled) {
                return false;
            }
            if (task != null && !task.isCurrentAttempt(attemptId)) {
                return false;
            }
            if (task != null && (task.isPaused() || task.isCancelled())) {
                cancelled = true;
                return false;
            }
            transferred += bytes;
            if (maxBytes > 0) {
                final double p = Math.min(0.999, (double) transferred / maxBytes);
                Platform.runLater(() -> {
                    if (task != null && !task.isCurrentAttempt(attemptId)) {
                        return;
                    }
                    fileProgress.put(fileName, p);
                    updateEntryProgress(fileName, p);
                    tvFiles.refresh();
                    if (task != null && task.isActive()) {
                        task.setProgress(p);
                    }
                });
            }
            return true;
        }

        @Override
        public void end() {
            if (!activeMonitors.remove(fileName, this)) {
                return;
            }
            Platform.runLater(() -> {
                if (activeMonitors.containsKey(fileName)) {
                    return;
                }
                fileProgress.remove(fileName);
                if ((task == null || task.isCurrentAttempt(attemptId)) && (task == null || !task.isActive())) {
                    transferring.remove(fileName);
                }
                updateEntryProgress(fileName, transferring.contains(fileName) ? 0 : -1);
                tvFiles.refresh();
            });
        }
    }

    private void resumeDownload(SftpView.TransferTask task, String remoteName, File localPath) {
        startTransferWithTask(task, remoteName, localPath, true, true);
    }

    private void resumeUpload(SftpView.TransferTask task, String localName, File localFile) {
        startTransferWithTask(task, localName, localFile, false, true);
    }

    private void startTransfer(String fileName, File localPath, boolean download) {
        String remoteName = buildTargetPath(fileName);
        SftpView.TransferTask task = null;
        if (taskCallback != null) {
            task = new SftpView.TransferTask(fileName, ResourceBundleHolder.tr(download ? "Sftp.taskDownload" : "Sftp.taskUpload"));
            if (download) {
                task.setSource(remoteName);
                task.setDest(localPath.getAbsolutePath());
            } else {
                task.setSource(localPath.getAbsolutePath());
                task.setDest(remoteName);
            }
            final SftpView.TransferTask t = task;
            final String n = fileName;
            final File lp = localPath;
            if (download) {
                task.setResumeHandler(() -> resumeDownload(t, n, lp));
            } else {
                task.setResumeHandler(() -> resumeUpload(t, n, lp));
            }
            taskCallback.accept(task);
        }
        startTransferWithTask(task, fileName, localPath, download, false);
    }

    private void startTransferWithTask(SftpView.TransferTask task, String fileName,
                                       File localPath, boolean download, boolean resume) {
        if (channel == null || !channel.isConnected()) {
            if (task != null)
                task.markFailed();
            return;
        }
        String remoteName = download
                ? (task != null && task.getSource() != null && !task.getSource().isBlank()
                ? task.getSource() : buildTargetPath(fileName))
                : (task != null && task.getDest() != null && !task.getDest().isBlank()
                ? task.getDest() : buildTargetPath(fileName));
        File actualLocal = localPath;
        if (task != null) {
            String localStr = download ? task.getDest() : task.getSource();
            if (localStr != null && !localStr.isBlank()) {
                actualLocal = new File(localStr);
            }
        }
        transferring.add(fileName);
        tvFiles.refresh();
        if (task != null)
            task.markTransferring();
        final SftpView.TransferTask t = task;
        final File lp = actualLocal;
        final int attempt = task != null ? task.beginAttempt() : 0;
        final int mode = resume ? ChannelSftp.RESUME : ChannelSftp.OVERWRITE;
        CompletableFuture<?> previous = task != null ? task.getRunning() : null;
        CompletableFuture<Void> running = CompletableFuture.runAsync(() -> {
            // Wait for the previous attempt of this task to finish before reusing the channel
            if (previous != null && !previous.isDone()) {
                try {
                    previous.join();
                } catch (Exception ignored) {
                }
            }
            TransferMonitor monitor = null;
            boolean stale = false;
            try {
                if (t != null && (!t.isCurrentAttempt(attempt) || t.isPaused() || t.isCancelled())) {
                    stale = true;
                    return;
                }
                synchronized (channelLock) {
                    if (t != null && (!t.isCurrentAttempt(attempt) || t.isPaused() || t.isCancelled())) {
                        stale = true;
                        return;
                    }
                    if (channel == null || !channel.isConnected()) {
                        throw new IllegalStateException("SFTP not connected");
                    }
                    monitor = new TransferMonitor(fileName, t, attempt);
                    if (t != null) {
                        t.setCancelHandler(monitor::cancel);
                    }
                    if (download) {
                        channel.get(remoteName, lp.getAbsolutePath(), monitor, mode);
                    } else {
                        channel.put(lp.getAbsolutePath(), remoteName, monitor, mode);
                    }
                }
                stale = (monitor.isCancelled() || (t != null
                        && (t.isPaused() || t.isCancelled() || !t.isCurrentAttempt(attempt))));
                if (stale) {
                    return;
                }
                Platform.runLater(() -> {
                    if (t != null) {
                        if (!t.isCurrentAttempt(attempt)) {
                            return;
                        }
                        if (t.isPaused() || t.isCancelled()) {
                            return;
                        }
                        t.markCompleted();
                    }
                    transferring.remove(fileName);
                    updateEntryProgress(fileName, -1);
                    tvFiles.refresh();
                    if (download && onTransferComplete != null)
                        onTransferComplete.run();
                    if (!download)
                        loadDirectory();
                });
            } catch (Exception e) {
                boolean cancelled = monitor != null && monitor.isCancelled();
                stale = cancelled
                        || (t != null && (t.isPaused() || t.isCancelled() || !t.isCurrentAttempt(attempt)));
                if (!stale) {
                    log.error("Failed to {} {} (resume={})", download ? "download" : "upload", remoteName, resume, e);
                }
                final boolean markFailed = !stale;
                final String errorMessage = errorMessage(e);
                Platform.runLater(() -> {
                    if (t != null && t.isCurrentAttempt(attempt) && markFailed) {
                        t.markFailed(errorMessage);
                    }
                    if (t == null || !t.isActive()) {
                        transferring.remove(fileName);
                    }
                    updateEntryProgress(fileName, transferring.contains(fileName) ? 0 : -1);
                    tvFiles.refresh();
                });
            } finally {
                if (stale) {
                    Platform.runLater(() -> {
                        if (t == null || !t.isActive()) {
                            transferring.remove(fileName);
                        }
                        updateEntryProgress(fileName, transferring.contains(fileName) ? 0 : -1);
                        tvFiles.refresh();
                    });
                }
            }
        }, ThreadPoolUtil.EXECUTOR);
        if (t != null) {
            t.setRunning(running);
        }
    }

    public void uploadFiles(List<File> files) {
        for (File file : files) {
            if (file == null) {
                continue;
            }
            if (file.isDirectory()) {
                startFolderTransfer(file.getName(), file, true);
                continue;
            }
            if (file.isFile()) {
                uploadFile(file);
            }
        }
    }

    public void createRemoteDir(String dirName) {
        String remotePath = buildTargetPath(dirName);
        CompletableFuture.runAsync(() -> {
            try {
                synchronized (channelLock) {
                    channel.mkdir(remotePath);
                }
                Platform.runLater(() -> {
                    loadedTreePaths.remove(currentPath);
                    loadDirectory();
                    TreeItem<String> sel = tvTree.getSelectionModel().getSelectedItem();
                    if (sel != null) {
                        loadedTreePaths.remove(treeItemPath(sel));
                        loadTreeDir(sel, treeItemPath(sel));
                    }
                });
            } catch (Exception e) {
                log.error("Failed to create directory {}", remotePath, e);
                showErrorAlert(errorMessage(e));
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    public void createRemoteFile(String fileName) {
        String remotePath = buildTargetPath(fileName);
        CompletableFuture.runAsync(() -> {
            try {
                synchronized (channelLock) {
                    channel.put(new ByteArrayInputStream(new byte[0]), remotePath);
                }
                Platform.runLater(this::loadDirectory);
            } catch (Exception e) {
                log.error("Failed to create file {}", remotePath, e);
                showErrorAlert(errorMessage(e));
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    public void renameRemote(String oldName, String newName) {
        String oldPath = buildTargetPath(oldName);
        String newPath = buildTargetPath(newName);
        CompletableFuture.runAsync(() -> {
            try {
                synchronized (channelLock) {
                    channel.rename(oldPath, newPath);
                }
                Platform.runLater(this::loadDirectory);
            } catch (Exception e) {
                log.error("Failed to rename {} to {}", oldPath, newPath, e);
                showErrorAlert(errorMessage(e));
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    public void deleteRemote(String fileName, boolean isDir) {
        String remotePath = buildTargetPath(fileName);
        CompletableFuture.runAsync(() -> {
            try {
                synchronized (channelLock) {
                    if (isDir) {
                        deleteRemoteDirectory(remotePath);
                    } else {
                        channel.rm(remotePath);
                    }
                }
                Platform.runLater(this::loadDirectory);
            } catch (Exception e) {
                log.error("Failed to delete {}", remotePath, e);
                showErrorAlert(errorMessage(e));
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    private void deleteRemoteDirectory(String path) throws Exception {
        Vector<ChannelSftp.LsEntry> entries = channel.ls(path);
        for (ChannelSftp.LsEntry entry : entries) {
            String name = entry.getFilename();
            if (".".equals(name) || "..".equals(name)) {
                continue;
            }
            String fullPath = path.endsWith("/") ? path + name : path + "/" + name;
            if (entry.getAttrs().isDir()) {
                deleteRemoteDirectory(fullPath);
            } else {
                channel.rm(fullPath);
            }
        }
        channel.rmdir(path);
    }

    @lombok.Generated
    public void setReconnectHandler(Supplier<ChannelSftp> reconnectHandler){this.reconnectHandler=reconnectHandler;}

    @lombok.Generated
    public String getCurrentPath(){return currentPath;}


}
