/*
 * Builds a local file browser pane from an FXML layout: a path field, a directory table, a side
 * folder tree, a favorites list and, on Windows, a drive selector. Every change of the current
 * directory goes through navigateTo, whether it comes from the typed path, a double-clicked row,
 * tree node or favorite, the shortcut and up buttons, or the drive box. navigateTo sets
 * currentDir, reloads the table with loadDirectory, expands the tree with syncTreeToPath and
 * updates the drive box. File operations from the buttons and the two context menus act on disk
 * through java.io.File, then rebuild whichever of the table and tree they affect. Selected files
 * leave the view only through the uploadHandler consumer that the owner sets.
 */
package com.evdero.sqlife.component;

import static com.evdero.common.ResourceBundleHolder.bundle;
import static com.evdero.common.ResourceBundleHolder.tr;

import com.evdero.sqlife.Icons;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.component.FavoritePathStore.FavoritePath;
import com.evdero.sqlife.utils.PlatformUtil;
import com.evdero.sqlife.utils.Rust;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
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
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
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
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomTextField;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;

@Slf4j
public class LocalFileView extends VBox {

    @FXML private CustomTextField tfPath;
    @FXML private ComboBox<String> cbDrive;
    @FXML private SplitPane dividerPane;
    /**
     * Rows of the current directory; every method that collects the selection into a file list
     * skips the '..' row.
     */
    @FXML private TableView<LocalEntry> tvFiles;
    @FXML private TabPane treeTabs;
    /**
     * Its hidden root holds one child per filesystem root, and deeper folders are loaded lazily by
     * createTreeItem.
     */
    @FXML private TreeView<File> tvTree;
    @FXML private CustomTextField tfFavoritesFilter;
    @FXML private ListView<FavoritePath> lvFavorites;
    @FXML private TableColumn<LocalEntry, FontIcon> tcIcon;
    @FXML private TableColumn<LocalEntry, String> tcName;
    @FXML private TableColumn<LocalEntry, Long> tcSize;
    @FXML private TableColumn<LocalEntry, String> tcModified;
    @FXML private Button btnUp;
    @FXML private Button btnRefresh;
    @FXML private Button btnUpload;
    @FXML private Button btnNewFolder;
    @FXML private SplitMenuButton btnShortcut;

    /**
     * Only navigateTo assigns this, so it stays null until the first successful navigation.
     */
    @Getter private File currentDir;
    /**
     * Receives the selected files from the upload button and the upload menu item; while it is
     * null, both actions do nothing.
     */
    @Setter private Consumer<List<File>> uploadHandler;
    /**
     * Both menus are built during field initialization, before the FXML is loaded; their handlers
     * read tvFiles and tvTree only when they fire, so the fields being null at this point does not
     * matter.
     */
    private final ContextMenu rowCtxMenu = createLocalContextMenu();
    private final ContextMenu treeCtxMenu = createLocalTreeContextMenu();
    /**
     * True while syncDriveSelection sets the combo value, so the combo's action handler does not
     * start a second navigation.
     */
    private boolean syncingDrive;
    private final FavoritePathStore favoriteStore = new FavoritePathStore("local");

    /**
     * Loads the layout with this object as both root and controller; a load exception is only
     * logged, so the constructor does not throw for a broken layout.
     */
    public LocalFileView() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("local-file-view.fxml"), bundle);
        loader.setController(this);
        loader.setRoot(this);
        try {
            loader.load();
        } catch (Exception e) {
            log.error("Load LocalFileView FXML failed", e);
        }
    }

    /**
     * Wires every control, then opens the home directory; setupDriveCombo must run before that
     * first navigateTo so syncDriveSelection already has drives to match.
     */
    @FXML
    public void initialize() {
        UIUtil.setupClearButtonField(tfPath);

        setupFavorites();

        // Enter navigates to the trimmed text; a path to a file opens its parent directory, as
        // navigateTo explains.
        tfPath.setOnKeyPressed(ev -> {
            if (ev.getCode() == KeyCode.ENTER) {
                navigateTo(tfPath.getText().trim());
            }
        });

        // PropertyValueFactory finds the LocalEntry property methods by these names, e.g. "icon"
        // resolves to iconProperty().
        tcIcon.setCellValueFactory(new PropertyValueFactory<>("icon"));
        // The icon is set as the cell graphic rather than text, and empty rows clear it so reused
        // cells do not keep an old icon.
        tcIcon.setCellFactory(col -> new TableCell<LocalEntry, FontIcon>() {
            @Override
            protected void updateItem(FontIcon item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : item);
            }
        });
        tcName.setCellValueFactory(new PropertyValueFactory<>("name"));
        tcSize.setCellValueFactory(new PropertyValueFactory<>("size"));
        tcModified.setCellValueFactory(new PropertyValueFactory<>("modified"));

        // The root value is hidden and never shown; its children are the filesystem roots that
        // loadLocalTree adds.
        var rootItem = new TreeItem<>(new File("/"));
        rootItem.setExpanded(true);
        tvTree.setRoot(rootItem);
        tvTree.setShowRoot(false);
        tvTree.setCellFactory(tv -> new TreeCell<File>() {
            @Override
            protected void updateItem(File item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    var ti = getTreeItem();
                    // An item whose parent is the hidden root is a filesystem root; its name is
                    // empty, e.g. for "/" or "C:\", so the absolute path is shown instead.
                    boolean isRoot = ti != null && ti.getParent() != null && ti.getParent().getParent() == null;
                    if (isRoot) {
                        setText(item.getAbsolutePath());
                    } else {
                        String name = item.getName();
                        setText(name.isBlank() ? item.getAbsolutePath() : name);
                    }
                    setGraphic(Icons.of(ti != null && ti.isExpanded()
                            ? MaterialDesignF.FOLDER_OPEN
                            : MaterialDesignF.FOLDER));
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        });
        // Double-clicking a folder navigates to it, which also updates the table, path field and
        // drive combo.
        tvTree.setOnMouseClicked(ev -> {
            if (ev.getClickCount() == 2) {
                var selected = tvTree.getSelectionModel().getSelectedItem();
                if (selected != null && selected.getValue() != null) {
                    navigateTo(selected.getValue().getAbsolutePath());
                }
            }
        });
        // The menu opens only when a tree item is selected; its onShowing handler then hides the
        // actions for filesystem roots.
        tvTree.setOnContextMenuRequested(ev -> {
            TreeItem<File> sel = tvTree.getSelectionModel().getSelectedItem();
            if (sel != null && sel.getValue() != null) {
                treeCtxMenu.show(tvTree, ev.getScreenX(), ev.getScreenY());
            }
        });

        // clicking the already selected tab collapses the side pane, any other click expands it
        treeTabs.addEventFilter(MouseEvent.MOUSE_PRESSED, ev -> {
            // An event filter runs before the tab pane's own handlers, so the selected index read
            // below still names the tab that was selected before this press.
            int tabIndex = clickedTabIndex(ev);
            if (tabIndex < 0) {
                return;
            }
            double pos = dividerPane.getDividerPositions()[0];
            boolean sameTab = tabIndex == treeTabs.getSelectionModel().getSelectedIndex();
            // Cases: the pane collapsed at 0.035, which is below 0.1, expands to 0.25 whichever
            // tab is hit; an expanded pane with a different tab hit goes to 0.25; an expanded pane
            // with the same tab hit collapses to 0.035.
            dividerPane.setDividerPositions(pos < 0.1 || !sameTab ? 0.25 : 0.035);
        });

        // Queued with runLater, so the roots are filled in after initialize has returned rather
        // than during the FXML load.
        Platform.runLater(this::loadLocalTree);

        tvFiles.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Each row gets its own double-click handler and the one shared file context menu.
        tvFiles.setRowFactory(tv -> {
            TableRow<LocalEntry> row = new TableRow<>();
            row.setOnMouseClicked(ev -> {
                // Double-click on '..' goes to the parent, on a directory opens it, and on a plain
                // file does nothing; empty rows are ignored.
                if (ev.getClickCount() == 2 && !row.isEmpty()) {
                    var entry = row.getItem();
                    if ("..".equals(entry.getName())) {
                        navigateToParent();
                    } else if (entry.isDir()) {
                        navigateTo(new File(currentDir, entry.getName()).getAbsolutePath());
                    }
                }
            });
            row.setContextMenu(rowCtxMenu);
            return row;
        });

        setupDriveCombo();

        // Starts in the directory named by the user.home system property.
        navigateTo(System.getProperty("user.home"));
    }

    /**
     * True when the pressed node or any of its ancestors has the "tab" style class, which is how a
     * press on a tab header is recognised.
     */
    private boolean isTreeTabHeaderClick(MouseEvent ev) {
        var target = ev.getTarget();
        if (!(target instanceof Node node)) {
            return false;
        }
        for (Node cur = node; cur != null; cur = cur.getParent()) {
            if (cur.getStyleClass().contains("tab")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the position of the pressed tab header, or -1 when the press was not on one. Headers
     * are collected with lookupAll and ordered by layoutY, so the index counts headers from top to
     * bottom; e.g. the second header from the top yields 1.
     */
    private int clickedTabIndex(MouseEvent ev) {
        if (!isTreeTabHeaderClick(ev)) {
            return -1;
        }
        Node node = (Node) ev.getTarget();
        // Climbs again to the header node itself, because indexOf needs that exact node.
        while (node != null && !node.getStyleClass().contains("tab")) {
            node = node.getParent();
        }
        if (node == null) {
            return -1;
        }
        return treeTabs.lookupAll(".tab").stream()
                .sorted(Comparator.comparingDouble(Node::getLayoutY))
                .toList()
                .indexOf(node);
    }

    /**
     * The list view shows a FilteredList over the store's items, so adds, renames and removals in
     * the store show up in the list, and the filter field only swaps the predicate.
     */
    private void setupFavorites() {
        var filtered = new FilteredList<>(favoriteStore.items(), f -> true);
        tfFavoritesFilter.textProperty().addListener((obs, oldValue, newValue) -> {
            // Matching is a case-insensitive substring test on title or path, lowercased with
            // Locale.ROOT so the result does not depend on the user's locale; e.g. the query
            // "Docs" matches the path "/home/u/docs". A blank query shows everything.
            String query = newValue == null ? "" : newValue.trim().toLowerCase(Locale.ROOT);
            filtered.setPredicate(f -> query.isBlank()
                    || f.title().toLowerCase(Locale.ROOT).contains(query)
                    || f.path().toLowerCase(Locale.ROOT).contains(query));
        });
        lvFavorites.setItems(filtered);
        lvFavorites.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(FavoritePath item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.title());
                setTooltip(empty || item == null ? null : new Tooltip(shortPath(item.path())));
            }
        });
        var menu = new ContextMenu();
        var rename = new MenuItem(tr("Sftp.rename"));
        var delete = new MenuItem(tr("Sftp.deleteFavorite"), Icons.of("mdi2d-delete"));
        menu.getItems().addAll(rename, delete);
        lvFavorites.setContextMenu(menu);
        rename.setOnAction(ev -> renameFavorite());
        // Removes the currently selected favorite from the store, and the filtered view follows
        // the store's list.
        delete.setOnAction(ev -> favoriteStore.remove(lvFavorites.getSelectionModel().getSelectedItem()));
        // Double-clicking opens the stored path; navigateTo falls back to the parent when that
        // path is not a directory, and ignores it when the parent does not exist either.
        lvFavorites.setOnMouseClicked(ev -> {
            if (ev.getClickCount() == 2) {
                FavoritePath selected = lvFavorites.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    navigateTo(selected.path());
                }
            }
        });
    }

    /**
     * Asks for a new title prefilled with the current one; the store is only called when the
     * dialog returns a value, so cancelling leaves the favorite unchanged.
     */
    private void renameFavorite() {
        FavoritePath selected = lvFavorites.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        var dialog = new TextInputDialog(selected.title());
        dialog.setTitle(tr("Sftp.rename"));
        dialog.setHeaderText(null);
        dialog.setContentText(tr("Sftp.favoriteName"));
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(getScene().getWindow());
        dialog.showAndWait().ifPresent(title -> favoriteStore.rename(selected, title));
    }

    /**
     * Paths of up to 64 characters stay as they are; longer ones become "..." plus their last 61
     * characters, 64 in total, e.g. a 100-character path keeps characters 39 to 99.
     */
    private static String shortPath(String path) {
        return path.length() <= 64 ? path : "..." + path.substring(path.length() - 61);
    }

    /**
     * Detects Windows from the os.name property. On other systems only the tooltip is set and no
     * drives are added, so syncDriveSelection returns early on the empty item list.
     */
    private void setupDriveCombo() {
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
        cbDrive.setTooltip(new Tooltip(tr("Sftp.drive")));
        if (!isWindows) {
            return;
        }
        cbDrive.setVisible(true);
        cbDrive.setManaged(true);
        // One entry per File.listRoots root, stored as its path string such as "C:\";
        // syncDriveSelection selects values in the same form.
        for (File root : File.listRoots()) {
            cbDrive.getItems().add(root.getPath());
        }
        cbDrive.setOnAction(ev -> {
            if (syncingDrive) {
                return;
            }
            String drive = cbDrive.getValue();
            if (drive != null) {
                navigateTo(drive);
            }
        });
    }

    /**
     * Walks getParentFile up to the top, e.g. C:\Users\me becomes C:\, and selects that root in
     * the combo. syncingDrive is raised around setValue because a value change fires the combo's
     * action handler, which would otherwise navigate to the drive root and leave the current
     * directory.
     */
    private void syncDriveSelection(File dir) {
        if (!cbDrive.isVisible() || dir == null || cbDrive.getItems().isEmpty()) {
            return;
        }
        File root = dir;
        while (root.getParentFile() != null) {
            root = root.getParentFile();
        }
        syncingDrive = true;
        cbDrive.setValue(root.getPath());
        syncingDrive = false;
    }

    /**
     * Absolute path of the current directory, or an empty string before any navigation.
     */
    public String getCurrentPath() {
        return currentDir != null ? currentDir.getAbsolutePath() : "";
    }

    /**
     * Turns the selected rows into files under currentDir, skipping null and '..' entries; the
     * list is empty before any navigation.
     */
    public List<File> getSelectedFiles() {
        var result = new ArrayList<File>();
        if (currentDir == null) {
            return result;
        }
        for (var entry : tvFiles.getSelectionModel().getSelectedItems()) {
            if (entry == null || "..".equals(entry.getName())) {
                continue;
            }
            result.add(new File(currentDir, entry.getName()));
        }
        return result;
    }

    /**
     * Reloads only the table; the folder tree is left as it is.
     */
    public void refresh() {
        loadDirectory();
    }

    @FXML
    private void onBtnUpClick() {
        navigateToParent();
    }

    /**
     * Reloads the table, rebuilds the tree from the roots, which collapses it, and then expands it
     * again down to the current directory.
     */
    @FXML
    private void onBtnRefreshClick() {
        loadDirectory();
        loadLocalTree();
        if (currentDir != null) {
            syncTreeToPath(currentDir);
        }
    }

    /**
     * Sends the selected entries except '..' to uploadHandler as files under currentDir; nothing
     * is sent when there is no handler or no other entry is selected.
     */
    @FXML
    private void onBtnUploadClick() {
        if (uploadHandler == null) {
            return;
        }
        var names = tvFiles.getSelectionModel().getSelectedItems().stream()
                .filter(e -> e != null && !"..".equals(e.getName()))
                .map(LocalEntry::getName)
                .toList();
        if (names.isEmpty()) {
            return;
        }
        List<File> files = names.stream().map(n -> new File(currentDir, n)).toList();
        uploadHandler.accept(files);
    }

    /**
     * The shortcut entries open the folders that PlatformUtil reports; navigateTo ignores a null
     * or blank result.
     */
    @FXML
    private void onBtnShortcutHomeClick() {
        navigateTo(PlatformUtil.getHomeFolder());
    }

    @FXML
    private void onBtnShortcutDownloadsClick() {
        navigateTo(PlatformUtil.getDownloadsFolder());
    }

    @FXML
    private void onBtnShortcutDesktopClick() {
        navigateTo(PlatformUtil.getDesktopFolder());
    }

    @FXML
    private void onBtnShortcutDocumentsClick() {
        navigateTo(PlatformUtil.getDocumentsFolder());
    }

    /**
     * Creates one folder level in currentDir with the trimmed name. A blank name is ignored, and
     * when mkdir returns false, for example because the name exists, nothing is refreshed and no
     * message is shown.
     */
    @FXML
    private void onBtnNewFolderClick() {
        if (currentDir == null) {
            return;
        }
        var dialog = new TextInputDialog();
        dialog.setTitle(tr("Sftp.newFolder"));
        dialog.setHeaderText(null);
        dialog.setContentText(tr("Sftp.inputFolderName"));
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.showAndWait().ifPresent(name -> {
            if (name.isBlank()) {
                return;
            }
            var dir = new File(currentDir, name.trim());
            if (dir.mkdir()) {
                loadDirectory();
            }
        });
    }

    /**
     * A path that is not a directory is replaced by its parent, e.g. "/home/u/notes.txt" opens
     * "/home/u"; when there is no parent, as for a bare relative name, or it does not exist,
     * nothing happens. currentDir is assigned before loadDirectory because that method reads the
     * field.
     */
    private void navigateTo(String path) {
        if (path == null || path.isBlank()) {
            return;
        }
        var dir = new File(path);
        if (!dir.isDirectory()) {
            dir = dir.getParentFile();
        }
        if (dir == null || !dir.exists()) {
            return;
        }
        currentDir = dir;
        tfPath.setText(currentDir.getAbsolutePath());
        loadDirectory();
        syncTreeToPath(currentDir);
        syncDriveSelection(currentDir);
    }

    /**
     * Does nothing at a filesystem root, where getParentFile is null.
     */
    private void navigateToParent() {
        if (currentDir != null && currentDir.getParentFile() != null) {
            navigateTo(currentDir.getParentFile().getAbsolutePath());
        }
    }

    /**
     * Builds a lazily loaded node. A directory gets one empty placeholder child so the expand
     * arrow appears, and its first expansion replaces it with the non-hidden subdirectories,
     * sorted by name ignoring case and built the same way. The flag sits in a one-element array
     * because the lambda cannot assign a local, and once set the disk is not read again on later
     * expansions. If listFiles returns null, for example without permission, the node is left with
     * no children and is not retried.
     */
    private TreeItem<File> createTreeItem(File file) {
        var item = new TreeItem<>(file);
        var loaded = new boolean[]{false};
        if (file.isDirectory()) {
            // placeholder child shows the expand arrow; real children are loaded on first expand
            item.getChildren().add(new TreeItem<>());
            item.expandedProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal && !loaded[0]) {
                    loaded[0] = true;
                    item.getChildren().clear();
                    var children = file.listFiles();
                    if (children == null) {
                        return;
                    }
                    Arrays.sort(children, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
                    for (var child : children) {
                        if (child.isDirectory() && !child.isHidden()) {
                            item.getChildren().add(createTreeItem(child));
                        }
                    }
                }
            });
        }
        return item;
    }

    /**
     * Replaces the hidden root's children with fresh, collapsed items for each filesystem root and
     * discards all previous expansion; callers that want the current folder visible follow it with
     * syncTreeToPath.
     */
    private void loadLocalTree() {
        var roots = File.listRoots();
        var treeRoot = tvTree.getRoot();
        if (treeRoot == null) {
            return;
        }
        treeRoot.getChildren().clear();
        if (roots != null) {
            for (File root : roots) {
                treeRoot.getChildren().add(createTreeItem(root));
            }
        }
    }

    /**
     * Rebuilds the rows for currentDir: a '..' row unless currentDir is a root, then the
     * non-hidden entries with directories first and names compared ignoring case, e.g. [Docs, src,
     * a.txt, B.md]. When listFiles returns null, for an unreadable or vanished directory, only the
     * '..' row remains.
     */
    private void loadDirectory() {
        if (currentDir == null) {
            return;
        }
        var items = new ArrayList<LocalEntry>();
        if (currentDir.getParentFile() != null) {
            // The '..' row carries size 0 and the epoch as its time, and is recognised everywhere
            // by its name alone.
            items.add(new LocalEntry("..", true, 0, new Date(0)));
        }
        var files = currentDir.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> {
                if (a.isDirectory() && !b.isDirectory()) {
                    return -1;
                }
                if (!a.isDirectory() && b.isDirectory()) {
                    return 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            });
            for (var f : files) {
                if (!f.isHidden()) {
                    // File.length is used for directories too, so their size shows whatever the
                    // platform reports for the directory entry itself.
                    items.add(new LocalEntry(f.getName(), f.isDirectory(), f.length(), new Date(f.lastModified())));
                }
            }
        }
        tvFiles.getItems().setAll(items);
    }

    /**
     * Expands the tree down to dir and selects it. The chain of dir and its ancestors is reversed
     * to start at the root, e.g. /home/u gives [/, /home, /home/u], and each level is matched
     * among the current node's children by File equality or by absolute path.
     */
    private void syncTreeToPath(File dir) {
        if (dir == null || tvTree.getRoot() == null) {
            return;
        }
        var paths = new ArrayList<File>();
        for (var cur = dir; cur != null; cur = cur.getParentFile()) {
            paths.add(cur);
        }
        Collections.reverse(paths);

        var current = tvTree.getRoot();
        for (var p : paths) {
            TreeItem<File> found = null;
            for (var child : current.getChildren()) {
                var f = child.getValue();
                if (f != null && (p.equals(f) || p.getAbsolutePath().equals(f.getAbsolutePath()))) {
                    found = child;
                    break;
                }
            }
            // A level missing from the loaded children, such as a hidden directory that
            // createTreeItem skips, is created and appended at the end of its parent's children.
            if (found == null) {
                found = createTreeItem(p);
                current.getChildren().add(found);
            }
            // Expanding here triggers createTreeItem's lazy load, so the next level's children
            // exist before the loop searches them.
            if (!found.isExpanded()) {
                found.setExpanded(true);
            }
            current = found;
        }
        tvTree.getSelectionModel().select(current);
        // getRow returns -1 when the item has no visible row, and then no scrolling is done.
        int row = tvTree.getRow(current);
        if (row >= 0) {
            tvTree.scrollTo(row);
        }
    }

    /**
     * Builds the shared row menu; the onShowing handler chooses visible actions from
     * getSelectedItem at the moment the menu opens, and each action reads the selection again when
     * it fires.
     */
    private ContextMenu createLocalContextMenu() {
        var menu = new ContextMenu();
        var menuNewFolder = new MenuItem(tr("Sftp.newFolder"), Icons.of(MaterialDesignF.FOLDER_PLUS_OUTLINE));
        var menuRename = new MenuItem(tr("Sftp.rename"));
        var menuDelete = new MenuItem(tr("Menu.deleteFile"), Icons.of("mdi2d-delete"));
        var menuUpload = new MenuItem(tr("Sftp.upload"), Icons.of("mdi2u-upload"));
        var menuProperty = new MenuItem(tr("Sftp.property"), Icons.of("mdi2i-information-outline"));
        var menuReveal = new MenuItem(tr("Sftp.reveal"), Icons.of("mdi2f-folder-open-outline"));
        var menuFavorite = new MenuItem(tr("Sftp.saveFavorite"), Icons.of("mdi2s-star-outline"));
        menu.getItems().addAll(menuNewFolder, new SeparatorMenuItem(),
                menuUpload, new SeparatorMenuItem(),
                menuRename, menuDelete, menuProperty, menuReveal, menuFavorite);

        // Rules: on '..' only New Folder shows; on a directory every action shows; on a file all
        // but New Folder and Save Favorite show; with nothing selected only Delete and Upload stay
        // visible, and both then return without doing anything.
        menu.setOnShowing(ev -> {
            var sel = tvFiles.getSelectionModel().getSelectedItem();
            boolean isParentEntry = sel != null && "..".equals(sel.getName());
            menuNewFolder.setVisible(isParentEntry || (sel != null && sel.isDir()));
            menuRename.setVisible(sel != null && !isParentEntry);
            menuDelete.setVisible(!isParentEntry);
            menuUpload.setVisible(!isParentEntry);
            menuProperty.setVisible(sel != null && !isParentEntry);
            menuReveal.setVisible(sel != null && !isParentEntry);
            menuFavorite.setVisible(sel != null && !isParentEntry && sel.isDir());
        });

        menuNewFolder.setOnAction(ev -> {
            var sel = tvFiles.getSelectionModel().getSelectedItem();
            if (sel == null) {
                return;
            }
            // Target folder: currentDir when a file is selected, otherwise currentDir joined with
            // the selected name, which for '..' is the relative path currentDir/.., naming the
            // parent directory.
            File target = !"..".equals(sel.getName()) && !sel.isDir()
                    ? currentDir
                    : new File(currentDir, sel.getName());
            showLocalNewFolderDialog(target);
        });
        // Same selection rule as the upload button, with an extra guard for a missing current
        // directory.
        menuUpload.setOnAction(ev -> {
            if (uploadHandler == null || currentDir == null) {
                return;
            }
            var names = tvFiles.getSelectionModel().getSelectedItems().stream()
                    .filter(entry -> entry != null && !"..".equals(entry.getName()))
                    .map(entry -> new File(currentDir, entry.getName()))
                    .toList();
            if (!names.isEmpty()) {
                uploadHandler.accept(names);
            }
        });
        menuRename.setOnAction(ev -> showLocalRenameDialog());
        menuDelete.setOnAction(ev -> showLocalDeleteDialog());
        menuProperty.setOnAction(ev -> showLocalPropertyDialog());
        menuReveal.setOnAction(ev -> revealInFileManager());
        // Saves the absolute path of the selected subdirectory as a favorite.
        menuFavorite.setOnAction(ev -> {
            LocalEntry sel = tvFiles.getSelectionModel().getSelectedItem();
            if (sel != null && sel.isDir() && currentDir != null) {
                favoriteStore.add(new File(currentDir, sel.getName()).getAbsolutePath());
            }
        });
        return menu;
    }

    /**
     * Creates a folder under parentDir, which may be currentDir, one of its subdirectories or a
     * tree node. After a successful mkdir the table is reloaded only when parentDir equals
     * currentDir; File.equals compares path strings, so currentDir/.. never counts. The tree is
     * always rebuilt and synced so the new folder can appear.
     */
    private void showLocalNewFolderDialog(File parentDir) {
        if (parentDir == null || !parentDir.isDirectory()) {
            return;
        }
        var dialog = new TextInputDialog();
        dialog.setTitle(tr("Sftp.newFolder"));
        dialog.setHeaderText(null);
        dialog.setContentText(tr("Sftp.inputFolderName"));
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.showAndWait().ifPresent(name -> {
            if (name.isBlank()) {
                return;
            }
            var newDir = new File(parentDir, name.trim());
            if (newDir.mkdir()) {
                if (parentDir.equals(currentDir)) {
                    loadDirectory();
                }
                loadLocalTree();
                syncTreeToPath(currentDir);
            }
        });
    }

    /**
     * Renames the selected entry within currentDir. A blank or unchanged name is ignored, and an
     * existing target is refused unless Files.isSameFile reports it as the source itself, e.g.
     * "a.txt" to "A.txt" on a case-insensitive filesystem. The tree is rebuilt only for
     * directories, since it lists nothing else.
     */
    private void showLocalRenameDialog() {
        var sel = tvFiles.getSelectionModel().getSelectedItem();
        if (sel == null || "..".equals(sel.getName()) || currentDir == null) {
            return;
        }
        var dialog = new TextInputDialog(sel.getName());
        dialog.setTitle(tr("Sftp.rename"));
        dialog.setHeaderText(null);
        dialog.setContentText(tr("Sftp.inputNewName"));
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.showAndWait().ifPresent(newName -> {
            if (newName.isBlank() || newName.equals(sel.getName())) {
                return;
            }
            var source = new File(currentDir, sel.getName());
            var target = new File(currentDir, newName.trim());
            if (target.exists() && !isSameFile(source, target)) {
                return;
            }
            if (source.renameTo(target)) {
                loadDirectory();
                if (sel.isDir()) {
                    loadLocalTree();
                    syncTreeToPath(currentDir);
                }
            }
        });
    }

    /**
     * Any IOException, such as one of the paths not existing, counts as not the same file.
     */
    private static boolean isSameFile(File a, File b) {
        try {
            return Files.isSameFile(a.toPath(), b.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes every selected entry except '..' after a single confirmation.
     */
    private void showLocalDeleteDialog() {
        if (currentDir == null) {
            return;
        }
        var names = tvFiles.getSelectionModel().getSelectedItems().stream()
                .filter(entry -> entry != null && !"..".equals(entry.getName()))
                .map(LocalEntry::getName)
                .toList();
        if (names.isEmpty()) {
            return;
        }
        var confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(tr("Sftp.deleteItem"));
        confirm.setHeaderText(null);
        // One entry is named in the message; several are reported by count.
        if (names.size() == 1) {
            confirm.setContentText(tr("Sftp.confirmDeleteItem").formatted(names.getFirst()));
        } else {
            confirm.setContentText(tr("Sftp.confirmDeleteItems").formatted(names.size()));
        }
        confirm.initModality(Modality.WINDOW_MODAL);
        if (getScene() != null) {
            confirm.initOwner(getScene().getWindow());
        }
        Optional<ButtonType> res = confirm.showAndWait();
        // Closing the dialog or choosing anything other than OK cancels the whole deletion.
        if (res.isEmpty() || res.get() != ButtonType.OK) {
            return;
        }
        // Directories go through deleteRecursively; a file that cannot be deleted simply reappears
        // when the table reloads.
        for (String name : names) {
            var target = new File(currentDir, name);
            if (target.isDirectory()) {
                deleteRecursively(target);
            } else {
                target.delete();
            }
        }
        // The tree is rebuilt as well, because deleted directories may be shown in it.
        loadDirectory();
        loadLocalTree();
        if (currentDir != null) {
            syncTreeToPath(currentDir);
        }
    }

    /**
     * Works depth-first, removing children before their directory because File.delete does not
     * remove a non-empty directory. A plain file has no listing and is deleted directly, and each
     * result is only logged.
     */
    private void deleteRecursively(File file) {
        // a symbolic link is removed itself, never the contents of its target
        var children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (var child : children) {
                deleteRecursively(child);
            }
        }
        log.info("File delete: {}", file.delete());
    }

    /**
     * Shows type, size, modified time, absolute path and an access string such as "RW-" (readable,
     * writable, not executable). The modified text was captured when the table loaded, while size
     * and access are read from disk now.
     */
    private void showLocalPropertyDialog() {
        LocalEntry sel = tvFiles.getSelectionModel().getSelectedItem();
        if (sel == null || "..".equals(sel.getName()) || currentDir == null) {
            return;
        }
        var file = new File(currentDir, sel.getName());
        var alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(tr("Sftp.property") + " " + sel.getName());
        alert.setHeaderText(null);
        var sb = new StringBuilder();
        sb.append(tr("Sftp.propertyType")).append(": ")
                .append(sel.isDir() ? tr("Sftp.propertyDir") : tr("Sftp.propertyFile")).append("\n");
        sb.append(tr("Sftp.size")).append(": ").append(formatSize(file.length())).append("\n");
        sb.append(tr("Sftp.modified")).append(": ").append(sel.getModified()).append("\n");
        sb.append(tr("Sftp.propertyPath")).append(": ").append(file.getAbsolutePath()).append("\n");
        boolean readable = file.canRead();
        boolean writable = file.canWrite();
        boolean executable = file.canExecute();
        sb.append(tr("Sftp.propertyAccess")).append(": ")
                .append(readable ? "R" : "-")
                .append(writable ? "W" : "-")
                .append(executable ? "X" : "-");
        alert.setContentText(sb.toString().stripTrailing());
        alert.getDialogPane().setMinWidth(360);
        alert.initModality(Modality.WINDOW_MODAL);
        if (getScene() != null) {
            alert.initOwner(getScene().getWindow());
        }
        alert.showAndWait();
    }

    /**
     * Hands the selected entry, as a file under currentDir, to Rust.revealFolder.
     */
    private void revealInFileManager() {
        LocalEntry sel = tvFiles.getSelectionModel().getSelectedItem();
        if (sel == null || "..".equals(sel.getName()) || currentDir == null) {
            return;
        }
        Rust.revealFolder(new File(currentDir, sel.getName()));
    }

    /**
     * Builds the tree menu, whose actions read the tree selection when they fire. Rename and
     * Delete rebuild the tree and sync it to currentDir without reloading the table; New Folder
     * goes through showLocalNewFolderDialog, which reloads the table when the parent is
     * currentDir.
     */
    private ContextMenu createLocalTreeContextMenu() {
        var menu = new ContextMenu();
        var menuNewFolder = new MenuItem(tr("Sftp.newFolder"), Icons.of(MaterialDesignF.FOLDER_PLUS_OUTLINE));
        var menuRename = new MenuItem(tr("Sftp.rename"));
        var menuDelete = new MenuItem(tr("Menu.deleteFile"), Icons.of("mdi2d-delete"));
        var menuProperty = new MenuItem(tr("Sftp.property"), Icons.of("mdi2i-information-outline"));
        var menuReveal = new MenuItem(tr("Sftp.reveal"), Icons.of("mdi2f-folder-open-outline"));
        var menuFavorite = new MenuItem(tr("Sftp.saveFavorite"), Icons.of("mdi2s-star-outline"));
        menu.getItems().addAll(menuNewFolder, new SeparatorMenuItem(),
                menuRename, menuDelete, menuProperty, menuReveal, menuFavorite);

        menu.setOnShowing(ev -> {
            var sel = tvTree.getSelectionModel().getSelectedItem();
            // Nothing selected, or an item directly under the hidden root, which is a filesystem
            // root, hides every action; a null parent only occurs for the hidden root itself.
            boolean isRoot = sel == null || sel.getParent() == null || sel.getParent() == tvTree.getRoot();
            menuNewFolder.setVisible(!isRoot);
            menuRename.setVisible(!isRoot);
            menuDelete.setVisible(!isRoot);
            menuProperty.setVisible(!isRoot);
            menuReveal.setVisible(!isRoot);
            menuFavorite.setVisible(!isRoot && sel != null && sel.getValue().isDirectory());
        });

        menuFavorite.setOnAction(ev -> {
            var sel = tvTree.getSelectionModel().getSelectedItem();
            if (sel != null && sel.getValue() != null && sel.getValue().isDirectory()) {
                favoriteStore.add(sel.getValue().getAbsolutePath());
            }
        });
        menuNewFolder.setOnAction(ev -> {
            var sel = tvTree.getSelectionModel().getSelectedItem();
            if (sel == null || sel.getValue() == null) {
                return;
            }
            showLocalNewFolderDialog(sel.getValue());
        });
        menuRename.setOnAction(ev -> {
            var sel = tvTree.getSelectionModel().getSelectedItem();
            if (sel == null || sel.getValue() == null || sel.getParent() == null) {
                return;
            }
            var source = sel.getValue();
            var dialog = new TextInputDialog(source.getName());
            dialog.setTitle(tr("Sftp.rename"));
            dialog.setHeaderText(null);
            dialog.setContentText(tr("Sftp.inputNewName"));
            if (getScene() != null) {
                dialog.initOwner(getScene().getWindow());
            }
            dialog.showAndWait().ifPresent(newName -> {
                if (newName.isBlank() || newName.equals(source.getName())) {
                    return;
                }
                // The new name stays in the same parent directory; when renameTo fails, the view
                // is left unchanged.
                var target = new File(source.getParentFile(), newName.trim());
                if (source.renameTo(target)) {
                    loadLocalTree();
                    syncTreeToPath(currentDir);
                }
            });
        });
        menuDelete.setOnAction(ev -> {
            var sel = tvTree.getSelectionModel().getSelectedItem();
            if (sel == null || sel.getValue() == null || sel.getParent() == null) {
                return;
            }
            var target = sel.getValue();
            var confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle(tr("Sftp.deleteItem"));
            confirm.setHeaderText(null);
            confirm.setContentText(tr("Sftp.confirmDeleteItem").formatted(target.getName()));
            confirm.initModality(Modality.WINDOW_MODAL);
            if (getScene() != null) {
                confirm.initOwner(getScene().getWindow());
            }
            var res = confirm.showAndWait();
            if (res.isPresent() && res.get() == ButtonType.OK) {
                // deleteRecursively handles a plain file too, because listFiles returns null for
                // it.
                deleteRecursively(target);
                loadLocalTree();
                syncTreeToPath(currentDir);
            }
        });
        menuProperty.setOnAction(ev -> {
            var sel = tvTree.getSelectionModel().getSelectedItem();
            if (sel == null || sel.getValue() == null || sel.getParent() == null) {
                return;
            }
            var file = sel.getValue();
            var alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(tr("Sftp.property") + " " + file.getName());
            alert.setHeaderText(null);
            var sb = new StringBuilder();
            // Tree items are taken to be directories here, so the type line always shows the
            // directory label.
            sb.append(tr("Sftp.propertyType")).append(": ").append(tr("Sftp.propertyDir")).append("\n");
            sb.append(tr("Sftp.size")).append(": ").append(formatSize(file.length())).append("\n");
            sb.append(tr("Sftp.propertyPath")).append(": ").append(file.getAbsolutePath()).append("\n");
            boolean readable = file.canRead();
            boolean writable = file.canWrite();
            boolean executable = file.canExecute();
            sb.append(tr("Sftp.propertyAccess")).append(": ")
                    .append(readable ? "R" : "-")
                    .append(writable ? "W" : "-")
                    .append(executable ? "X" : "-");
            alert.setContentText(sb.toString().stripTrailing());
            alert.getDialogPane().setMinWidth(360);
            alert.initModality(Modality.WINDOW_MODAL);
            if (getScene() != null) {
                alert.initOwner(getScene().getWindow());
            }
            alert.showAndWait();
        });
        menuReveal.setOnAction(ev -> {
            var sel = tvTree.getSelectionModel().getSelectedItem();
            if (sel == null || sel.getValue() == null) {
                return;
            }
            Rust.revealFolder(sel.getValue());
        });
        return menu;
    }

    /**
     * Uses binary units with one decimal, formatted in the default locale: 512 gives "512 B", 1536
     * gives "1.5 KB", 5,242,880 gives "5.0 MB". The largest threshold, 1024^3 = 1,073,741,824,
     * still fits in an int, so the constant does not overflow.
     */
    private static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        if (size < 1024 * 1024) {
            return String.format("%.1f KB", size / 1024.0);
        }
        if (size < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", size / (1024.0 * 1024));
        }
        return String.format("%.1f GB", size / (1024.0 * 1024 * 1024));
    }

    /**
     * Row model for the file table, exposing JavaFX properties under the names the columns'
     * PropertyValueFactory looks up; the dir flag is a plain field with a Lombok getter, isDir,
     * and no property.
     */
    public static class LocalEntry {
        private final SimpleStringProperty name;
        @Getter private final boolean dir;
        private final SimpleLongProperty size;
        private final SimpleObjectProperty<String> modified;
        private final SimpleObjectProperty<FontIcon> icon;

        public LocalEntry(String fileName, boolean isDir, long fileSize, Date lastModified) {
            this.name = new SimpleStringProperty(fileName);
            this.dir = isDir;
            this.size = new SimpleLongProperty(fileSize);

            // The time is turned into text once here using the default time zone; with the
            // yyyy-MM-dd HH:mm:ss layout, the order of the strings matches the order of the times.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.modified = new SimpleObjectProperty<>(sdf.format(lastModified));
            // The '..' row and directories get the folder icon; everything else gets the file
            // outline icon.
            this.icon = new SimpleObjectProperty<>(("..".equals(fileName) || isDir)
                    ? Icons.of(MaterialDesignF.FOLDER)
                    : Icons.of(MaterialDesignF.FILE_OUTLINE));
        }

        public String getName() {
            return name.get();
        }

        public SimpleStringProperty nameProperty() {
            return name;
        }

        /**
         * The size column shows this raw byte count; only the property dialogs use formatSize.
         */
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
    }
}
