/*
 * A JavaFX pane that loads its layout from FXML and shows one workspace folder of script files as
 * a tree that is filled one level at a time, with a combo box to switch between the workspaces
 * listed in the semicolon-separated preference "prefs.scripts.workspace". Switching workspace
 * opens or initializes a git repository there through GitUtils, rebuilds the tree with
 * loadSubNode, and starts a background refresh of an existing WorkspaceIndexer. Filter text goes
 * through a Debounce to either an index search, whose snippets the cells render with highlights,
 * or a recursive filename search. Context menus call the public file and folder actions, which
 * change the disk, reload the parent node, sync git when gitAvailable is set, and report through
 * MessageEvent. The cells read searchResults and gitAvailable, and prepareScriptTree needs the
 * pane to already be in a scene because its dialogs are owned by the scene's window.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.control.DirectoryDialog;
import com.evdero.sqlife.event.FileEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.event.PrefsEvent;
import com.evdero.sqlife.indexer.SearchResult;
import com.evdero.sqlife.indexer.WorkspaceIndexer;
import com.evdero.sqlife.menu.ScriptFileMenu;
import com.evdero.sqlife.menu.ScriptFolderMenu;
import com.evdero.sqlife.utils.Debounce;
import com.evdero.sqlife.utils.GitUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.PathElement;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.util.Duration;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomTextField;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;

import static com.evdero.common.ResourceBundleHolder.bundle;
import static com.evdero.common.ResourceBundleHolder.tr;
import static com.evdero.sqlife.DesktopApp.prefs;

@Slf4j
public class ScriptView extends AnchorPane {
    /**
     * Preferences node under the user root that holds the last workspace for each database, under
     * the key "workspace." plus dbIdentifier.
     */
    private static final String PREFS_NODE = "com/evdero/sqlife";

    /**
     * One GitUtils serves every workspace: loadTreeForWorkspace reopens it on each switch, the
     * actions sync through it, and showFileHistory passes it along in the event.
     */
    private final GitUtils gitUtils;
    @FXML
    private CustomTextField tfScriptFilter;
    @FXML
    private TreeView<Path> tvScriptTree;
    @FXML
    private ComboBox<String> cbWorkspace;
    /**
     * Absolute path of the workspace being shown, or an empty string when none is configured;
     * syncFileToRepo uses it to ignore paths outside the workspace.
     */
    private final StringProperty workspaceProperty = new SimpleStringProperty();
    /**
     * Suffix of the saved-workspace preference key; while it is null, saveLastWorkspace stores
     * nothing and prepareScriptTree restores nothing.
     */
    @Setter
    private String dbIdentifier;
    /**
     * Set around each programmatic setValue on cbWorkspace, so the value listener ignores that
     * change instead of saving it and loading the tree a second time.
     */
    private boolean updatingProgrammatically;
    /**
     * Created on the first workspace load and kept afterwards, so only one text listener is ever
     * attached to the filter field.
     */
    private Debounce filterDebounce;
    /**
     * True only after the current workspace's repository was opened or initialized; every
     * loadTreeForWorkspace call first resets it to false.
     */
    @Getter
    private boolean gitAvailable;
    /**
     * Absolute file path to raw snippet from the latest index search. Any cell whose path is a key
     * here draws the snippet view, so the map is replaced by an empty one whenever the tree goes
     * back to a plain listing or a filename search.
     */
    private Map<Path, String> searchResults = Map.of();

    public ScriptView() {
        gitUtils = new GitUtils();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("script-view.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setController(this);
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            log.error("Load FXML failed", ex);
        }
    }

    @FXML
    public void initialize() {
        // Gives the filter field its clear button; clearing the text triggers the debounced filter
        // like any other edit.
        UIUtil.setupClearButtonField(tfScriptFilter);

        // A user pick in the combo box makes that entry the workspace, saves it for the current
        // database and rebuilds the tree without the git prompt. Null or blank values, such as the
        // one set when the list is emptied, are ignored.
        cbWorkspace.valueProperty().addListener((_, _, nv) -> {
            if (updatingProgrammatically) return;
            if (nv == null || nv.isBlank()) return;
            workspaceProperty.set(nv);
            saveLastWorkspace(nv);
            loadTreeForWorkspace(Path.of(nv), false);
        });

        // The window is known only once the pane is in a scene, so the WORKSPACE_CHANGE handler is
        // attached when a scene is set; it reloads the combo items from preferences.
        this.sceneProperty().addListener((_, _, newScene) -> {
            if (null != newScene) {
                newScene.getWindow().addEventHandler(PrefsEvent.WORKSPACE_CHANGE, (_) -> refreshWorkspaceList());
            }
        });

        // A double-click on a folder with no children lists its entries one level deep, while
        // folders that already have children are left alone. A double-click on a file fires
        // FileEvent.OPEN with that file.
        tvScriptTree.setOnMouseClicked(mouseEvent -> {
            if (mouseEvent.getClickCount() == 2) {
                TreeItem<Path> item = tvScriptTree.getSelectionModel().getSelectedItem();
                if (item == null) return;

                Path path = item.getValue();
                if (Files.isDirectory(path)) {
                    if (item.getChildren().isEmpty()) {
                        loadSubNode(item);
                    }
                } else {
                    fireEvent(new FileEvent(FileEvent.OPEN, path.toFile()));
                }
            }
        });

        // Cells have two looks: when searchResults holds a non-blank snippet for the path, a bold
        // file name sits above the snippet with highlighted matches; otherwise there is an icon,
        // the name and the context menu for a folder or a file.
        tvScriptTree.setCellFactory((_) -> new TreeCell<>() {
            private final Label nameLabel = new Label();
            private final Text snippetText = new Text();
            private final Pane snippetPane = new Pane();
            private final VBox vbox = new VBox(15);

            // Start and end character offsets (end exclusive) into the plain snippet text,
            // refilled by every applySnippet call.
            private final List<int[]> highlightRanges = new ArrayList<>();

            {
                nameLabel.setStyle("-fx-font-weight: bold;");
                snippetText.setStyle("-fx-opacity: 0.6;");
                snippetPane.getChildren().add(snippetText);
                vbox.getChildren().addAll(nameLabel, snippetPane);
            }

            @Override
            protected void updateItem(Path path, boolean empty) {
                super.updateItem(path, empty);

                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // A snippet is only present for files returned by the last index search, so
                    // folders and ordinary listings fall through to the icon branch.
                    String rawSnippet = searchResults.get(path);
                    if (rawSnippet != null && !rawSnippet.isBlank()) {
                        nameLabel.setText(path.getFileName().toString());
                        applySnippet(rawSnippet);
                        setText(null);
                        setGraphic(vbox);
                    } else {
                        // Cells are reused for other items, so snippet text, highlight shapes,
                        // graphic and the red style left by an earlier item are cleared before a
                        // plain row is drawn.
                        snippetText.setText(null);
                        snippetPane.getChildren().setAll(snippetText);
                        highlightRanges.clear();
                        setGraphic(null);
                        setStyle("");
                        if (Files.isDirectory(path)) {
                            // The folder icon follows the item's expanded state at the time this
                            // update runs.
                            if (getTreeItem().isExpanded()) {
                                setGraphic(Icons.of(MaterialDesignF.FOLDER_OPEN));
                            } else {
                                setGraphic(Icons.of(MaterialDesignF.FOLDER));
                            }
                            setText(path.getFileName().toString());
                            // The menu receives this view and this cell, the same pair that the
                            // public action methods below take.
                            setContextMenu(new ScriptFolderMenu(ScriptView.this, this));
                        } else {
                            setGraphic(Icons.of(MaterialDesignF.FILE_OUTLINE));
                            setText(path.getFileName().toString());
                            setContextMenu(new ScriptFileMenu(ScriptView.this, this));
                            // isNotInRepo already returns false without git, so the red fill marks
                            // only files that git is tracking none of. The fill is reset above for
                            // other items.
                            if (isGitAvailable() && isNotInRepo(path)) {
                                setStyle("-fx-text-fill: red;");
                            }
                        }
                    }
                }
            }

            // Strips <B>...</B> markers from the snippet and remembers the ranges to highlight
            private void applySnippet(String rawSnippet) {
                highlightRanges.clear();
                // Worked example: "a <B>foo</B> b" gives "a " with plain length 2, then the
                // opening tag sets i to 5 and start to 2, finds the closing tag at 8, appends
                // "foo", records {2, 5}, and jumps to 12 to append " b", so the text is "a foo b".
                StringBuilder plain = new StringBuilder();
                int i = 0;
                while (i < rawSnippet.length()) {
                    if (rawSnippet.regionMatches(true, i, "<B>", 0, 3)) {
                        i += 3;
                        int start = plain.length();
                        int end = rawSnippet.indexOf("</B>", i);
                        // With no closing tag, the rest of the snippet is shown without a
                        // highlight and the scan ends.
                        if (end < 0) {
                            plain.append(rawSnippet.substring(i));
                            break;
                        }
                        plain.append(rawSnippet, i, end);
                        int finish = plain.length();
                        highlightRanges.add(new int[]{start, finish});
                        i = end + 4;
                    } else if (rawSnippet.regionMatches(true, i, "</B>", 0, 4)) {
                        i += 4;
                    } else {
                        plain.append(rawSnippet.charAt(i));
                        i++;
                    }
                }

                snippetText.setText(plain.toString());
                // Resetting the pane to just the text removes the highlight group left by an
                // earlier snippet in this reused cell.
                snippetPane.getChildren().setAll(snippetText);

                if (highlightRanges.isEmpty()) return;

                // Highlights are built on a later pulse, once the new text has bounds; if its
                // width is still zero or less, the snippet is shown without highlights.
                Platform.runLater(() -> {
                    double width = snippetText.getBoundsInLocal().getWidth();
                    if (width <= 0) return;
                    Group highlightGroup = new Group();
                    for (int[] range : highlightRanges) {
                        // rangeShape returns the outline of the characters between the two offsets
                        // in the Text's own coordinates, which is also the pane's coordinate space
                        // here, so each path lands on its characters.
                        PathElement[] elements = snippetText.rangeShape(range[0], range[1]);
                        javafx.scene.shape.Path highlight = new javafx.scene.shape.Path(elements);
                        highlight.setFill(Color.YELLOW);
                        highlight.setOpacity(0.3);
                        highlight.setStroke(null);
                        highlightGroup.getChildren().add(highlight);
                    }
                    // Adding the group first puts the translucent yellow shapes behind the text in
                    // the pane's drawing order.
                    snippetPane.getChildren().addFirst(highlightGroup);
                });
            }
        });
    }

    /**
     * Rebuilds the combo items from the preference, split on ';' with blank entries skipped, so
     * "/a;;/b" gives [/a, /b]. A current selection that is still listed is kept without reloading;
     * otherwise the first entry is selected, saved and loaded. An empty list clears the selection
     * and the workspace but leaves the tree as it was.
     */
    private void refreshWorkspaceList() {
        String workspace = prefs.getProperty("prefs.scripts.workspace");
        if (workspace == null) workspace = "";
        List<String> workspaces = new ArrayList<>();
        for (String ws : workspace.split(";")) {
            if (!ws.isBlank()) workspaces.add(ws);
        }
        String currentSelection = cbWorkspace.getValue();
        cbWorkspace.getItems().setAll(workspaces);
        if (currentSelection != null && workspaces.contains(currentSelection)) {
            updatingProgrammatically = true;
            cbWorkspace.setValue(currentSelection);
            updatingProgrammatically = false;
        } else if (!workspaces.isEmpty()) {
            String firstWs = workspaces.getFirst();
            updatingProgrammatically = true;
            cbWorkspace.setValue(firstWs);
            updatingProgrammatically = false;
            workspaceProperty.set(firstWs);
            saveLastWorkspace(firstWs);
            loadTreeForWorkspace(Path.of(firstWs), false);
        } else {
            // This value change reaches the listener, which returns because the value is null.
            cbWorkspace.setValue(null);
            workspaceProperty.set("");
        }
    }

    /**
     * Sets up the tree for first display. It restores the workspace saved for dbIdentifier if that
     * entry is still listed, otherwise it takes the first entry. With no workspace at all, it asks
     * the user to pick a directory and adds it to the preference list, and only in that case does
     * loadTreeForWorkspace ask before creating a git repository.
     */
    public void prepareScriptTree() {
        String workspace = prefs.getProperty("prefs.scripts.workspace");
        if (workspace == null) workspace = "";
        List<String> workspaces = new ArrayList<>();
        for (String ws : workspace.split(";")) {
            if (!ws.isBlank()) workspaces.add(ws);
        }
        cbWorkspace.getItems().setAll(workspaces);

        String saved = null;
        if (dbIdentifier != null) {
            saved = Preferences.userRoot().node(PREFS_NODE)
                    .get("workspace." + dbIdentifier, null);
        }
        if (saved != null && workspaces.contains(saved)) {
            updatingProgrammatically = true;
            cbWorkspace.setValue(saved);
            updatingProgrammatically = false;
        } else if (!workspaces.isEmpty()) {
            updatingProgrammatically = true;
            cbWorkspace.setValue(workspaces.getFirst());
            updatingProgrammatically = false;
        }

        // A null combo value becomes an empty string, so the blank check below also covers the
        // case where no workspaces are configured.
        workspaceProperty.set(cbWorkspace.getValue() != null ? cbWorkspace.getValue() : "");
        boolean askToInitGit = false;
        if (workspaceProperty.get().isBlank()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(tr("Title.noWorkspace"));
            alert.setHeaderText(null);
            alert.setContentText(tr("NoWorkspace"));
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.APPLICATION_MODAL);

            Optional<ButtonType> result = alert.showAndWait();
            // Declining or closing the dialog returns with no tree loaded and nothing saved.
            if (result.isEmpty() || result.get() != ButtonType.OK) {
                return;
            }

            DirectoryDialog dialog = new DirectoryDialog();
            dialog.setTitle(bundle.getString("prefs.scripts.workspace"));
            dialog.setInitialDirectory(new File(System.getProperty("user.home")));
            File selectedDirectory = dialog.showDialog(getScene().getWindow());

            // A cancelled directory chooser also leaves the view empty.
            if (selectedDirectory == null) {
                return;
            }

            String newWorkspacePath = selectedDirectory.getAbsolutePath();
            workspaceProperty.set(newWorkspacePath);

            cbWorkspace.getItems().add(newWorkspacePath);
            updatingProgrammatically = true;
            cbWorkspace.setValue(newWorkspacePath);
            updatingProgrammatically = false;
            saveLastWorkspace(newWorkspacePath);

            // The new list, joined with ';', is written back so other views and later sessions see
            // the added workspace.
            String newWorkspace = String.join(";", cbWorkspace.getItems());
            prefs.setProperty("prefs.scripts.workspace", newWorkspace);
            askToInitGit = true;
        }
        loadTreeForWorkspace(Path.of(workspaceProperty.get()), askToInitGit);
    }

    /**
     * Steps run in this order: settle git for the workspace, list the root one level deep, set up
     * or reset the filter, then refresh the index in the background. Git problems are reported
     * through MessageEvent but never stop the tree from loading.
     */
    private void loadTreeForWorkspace(Path workspace, boolean askToInitGit) {
        String workspacePath = workspace.toAbsolutePath().toString();
        gitAvailable = false;
        // Without a .git entry the repository is created automatically, unless askToInitGit is set
        // and the user declines; declining lists the tree with gitAvailable left false and skips
        // the filter setup and the index refresh below.
        if (!Files.exists(workspace.resolve(".git"))) {
            if (askToInitGit) {
                Alert gitAlert = new Alert(Alert.AlertType.CONFIRMATION);
                gitAlert.setTitle(tr("Title.noWorkspace"));
                gitAlert.setHeaderText(null);
                gitAlert.setContentText(tr("ConfirmInitGit"));
                gitAlert.initOwner(getScene().getWindow());
                gitAlert.initModality(Modality.APPLICATION_MODAL);
                Optional<ButtonType> result = gitAlert.showAndWait();
                if (result.isEmpty() || result.get() != ButtonType.OK) {
                    TreeItem<Path> root = new TreeItem<>(workspace);
                    tvScriptTree.setRoot(root);
                    loadSubNode(root);
                    return;
                }
            }
            try {
                // init creates the repository, and open is still needed before gitUtils can be
                // used for sync and status calls.
                gitUtils.init(workspacePath);
                gitUtils.open(workspacePath);
                gitAvailable = true;
            } catch (IOException | GitAPIException e) {
                log.error("Init git failed", e);
                this.fireEvent(new MessageEvent(MessageEvent.ERROR,
                        tr("InitGitFailed").formatted(workspace), e));
            }
        } else {
            try {
                gitUtils.open(workspacePath);
                gitAvailable = true;
            } catch (IOException | GitAPIException e) {
                log.error("Open git failed", e);
                this.fireEvent(new MessageEvent(MessageEvent.ERROR,
                        tr("OpenGitFailed").formatted(workspace), e));
            }
        }
        // The tree root is the workspace directory itself, and its direct entries become the first
        // visible level.
        TreeItem<Path> root = new TreeItem<>(workspace);
        tvScriptTree.setRoot(root);
        loadSubNode(root);
        // On later calls the filter machinery already exists, so only the new root is relisted;
        // the tree shows the plain listing until the filter text changes again.
        if (filterDebounce == null) {
            // The task is run by Debounce with a one-second duration. It reads the tree root when
            // it runs, so it always searches the workspace shown at that moment.
            filterDebounce = new Debounce(Duration.seconds(1), () -> {
                String query = tfScriptFilter.getText().trim();
                TreeItem<Path> treeRoot = tvScriptTree.getRoot();
                if (treeRoot == null) return;
                // A blank query drops the snippets and restores the one-level listing of the root.
                if (query.isBlank()) {
                    searchResults = Map.of();
                    loadSubNode(treeRoot);
                    return;
                }
                Path rootPath = treeRoot.getValue();
                try {
                    WorkspaceIndexer indexer = new WorkspaceIndexer(rootPath);
                    // With an existing index, the root is emptied at once and the search runs on a
                    // virtual thread; a stale index is updated first and at most 100 results are
                    // taken.
                    if (indexer.isIndexed()) {
                        treeRoot.getChildren().clear();
                        Thread.startVirtualThread(() -> {
                            try {
                                if (indexer.isStale()) {
                                    indexer.update();
                                }
                                List<SearchResult> results = indexer.search(query, 100);
                                Map<Path, String> snippets = new HashMap<>();
                                TreeItem<Path> filteredRoot = new TreeItem<>(rootPath);
                                for (SearchResult r : results) {
                                    // Result paths are resolved against the workspace root and
                                    // shown as a flat list directly under it, without their parent
                                    // folders.
                                    Path path = rootPath.resolve(r.path());
                                    snippets.put(path, r.snippet());
                                    filteredRoot.getChildren().add(new TreeItem<>(path));
                                }
                                Map<Path, String> snippetsFinal = Collections.unmodifiableMap(snippets);
                                // The snippet map and the tree are changed only on the FX thread;
                                // the root read at completion may belong to a workspace chosen
                                // during the search.
                                Platform.runLater(() -> {
                                    searchResults = snippetsFinal;
                                    TreeItem<Path> currentRoot = tvScriptTree.getRoot();
                                    if (currentRoot != null) {
                                        currentRoot.getChildren().setAll(filteredRoot.getChildren());
                                        currentRoot.setExpanded(true);
                                    }
                                });
                            } catch (Exception ex) {
                                // Any failure while updating or searching the index falls back to
                                // the filename search, run on the FX thread.
                                log.error("Index search failed, falling back to filename search", ex);
                                Platform.runLater(() -> {
                                    searchResults = Map.of();
                                    treeRoot.getChildren().clear();
                                    searchNodeRecursively(treeRoot, query);
                                });
                            }
                        });
                    } else {
                        // Without an index, the filename search runs right here on the calling
                        // thread.
                        searchResults = Map.of();
                        treeRoot.getChildren().clear();
                        searchNodeRecursively(treeRoot, query);
                    }
                } catch (Exception e) {
                    log.error("Indexer init failed, falling back to filename search", e);
                    searchResults = Map.of();
                    treeRoot.getChildren().clear();
                    searchNodeRecursively(treeRoot, query);
                }
            });
            // Every text change, including the clear button, goes through the debounce instead of
            // searching per keystroke.
            tfScriptFilter.textProperty().addListener((_, _, _) -> filterDebounce.call());
        } else {
            TreeItem<Path> treeRoot = tvScriptTree.getRoot();
            treeRoot.getChildren().clear();
            loadSubNode(treeRoot);
        }
        // Only an index that already exists and is stale gets updated here; none is created.
        // Failures are logged at debug level and do not affect the view.
        Thread.startVirtualThread(() -> {
            try {
                WorkspaceIndexer indexer = new WorkspaceIndexer(workspace);
                if (indexer.isIndexed() && indexer.isStale()) {
                    indexer.update();
                }
            } catch (Exception ex) {
                log.debug("Background index update failed", ex);
            }
        });
    }

    /**
     * Remembers the workspace per database under "workspace." plus dbIdentifier, so
     * prepareScriptTree can restore it for that database later.
     */
    private void saveLastWorkspace(String workspace) {
        if (dbIdentifier == null) return;
        Preferences.userRoot().node(PREFS_NODE).put("workspace." + dbIdentifier, workspace);
    }

    /**
     * Replaces the node's children with the entries directly inside its directory. Files.walk with
     * depth 1 also yields the directory itself, which the second filter removes. Entries whose
     * whole name matches any comma-separated regex in "prefs.scripts.script-filters" are hidden;
     * for example ".*\.bak" hides "old.bak" but not "old.bak.sql". Folders sort before files, then
     * by path, and the node is expanded.
     */
    private void loadSubNode(TreeItem<Path> node) {
        String filters = prefs.getProperty("prefs.scripts.script-filters");
        node.getChildren().clear();
        Path rootPath = node.getValue();
        try (Stream<Path> stream = Files.walk(rootPath, 1)) {
            stream.filter((path) -> {
                        String name = path.getFileName().toString();
                        if (Files.isDirectory(path)) {
                            // Folders and files are checked against the same filter list.
                            String[] folderFilters = filters.split(",");
                            for (String filter : folderFilters) {
                                if (Pattern.matches(filter, name)) {
                                    return false;
                                }
                            }
                        } else {
                            String[] fileFilters = filters.split(",");
                            for (String filter : fileFilters) {
                                if (Pattern.matches(filter, name)) {
                                    return false;
                                }
                            }
                        }
                        return true;
                    })
                    .filter((path) -> !path.equals(rootPath))
                    .sorted((o1, o2) -> {
                        if (Files.isDirectory(o1) && !Files.isDirectory(o2)) {
                            return -1;
                        } else if (!Files.isDirectory(o1) && Files.isDirectory(o2)) {
                            return 1;
                        }
                        return o1.compareTo(o2);
                    })
                    .forEach((path) -> node.getChildren().add(new TreeItem<>(path)));
        } catch (IOException ex) {
            log.error("Error reading workspace directory", ex);
        }
        node.setExpanded(true);
    }

    /**
     * Searches by file name through the node's whole subtree. Files are kept when their name
     * contains the query as a case-sensitive substring; folders are descended into and kept only
     * if something inside matched. Children are added to the node without clearing it first, which
     * is why callers empty the root beforehand. Example: query "rep" over a/report.sql and b/x.sql
     * yields root → a → report.sql, and b is dropped.
     */
    public TreeItem<Path> searchNodeRecursively(TreeItem<Path> node, String query) {
        String filters = prefs.getProperty("prefs.scripts.script-filters");
        try (Stream<Path> stream = Files.walk(node.getValue(), 1)) {
            stream.filter((path) -> !path.equals(node.getValue()))
                    .map((path) -> {
                        String name = path.getFileName().toString();
                        if (Files.isDirectory(path)) {
                            String[] folderFilters = filters.split(",");
                            for (String filter : folderFilters) {
                                if (Pattern.matches(filter, name)) {
                                    return null;
                                }
                            }
                            // The folder gets a fresh TreeItem whose result is null when nothing
                            // beneath it matched, and the nonNull filter then removes it.
                            return searchNodeRecursively(new TreeItem<>(path), query);
                        } else {
                            String[] fileFilters = filters.split(",");
                            for (String filter : fileFilters) {
                                if (Pattern.matches(filter, name)) {
                                    return null;
                                }
                            }
                            if (path.getFileName().toString().contains(query)) {
                                return new TreeItem<>(path);
                            }
                        }
                        return null;
                    }).filter(Objects::nonNull)
                    .sorted((o1, o2) -> {
                        Path path1 = o1.getValue();
                        Path path2 = o2.getValue();
                        if (Files.isDirectory(path1) && !Files.isDirectory(path2)) {
                            return -1;
                        } else if (!Files.isDirectory(path1) && Files.isDirectory(path2)) {
                            return 1;
                        }
                        return path1.compareTo(path2);
                    })
                    .forEach((child) -> node.getChildren().add(child));
        } catch (IOException ex) {
            log.error("Error reading workspace directory", ex);
        }
        // Returning null lets a parent folder prune this branch; the top-level callers ignore the
        // return value and use the root they passed in.
        if (node.getChildren().isEmpty()) {
            return null;
        }
        node.setExpanded(true);
        return node;
    }

    /**
     * Asks for a new name prefilled with the current one and moves the file within its folder.
     * Files.move without options throws when the target exists, and that is reported as
     * RenameFailed. The cell shows the new path at once; git gets both the old and new paths, then
     * the parent is relisted.
     */
    public void renameFile(TreeCell<Path> cell) {
        Path path = cell.getItem();
        String name = path.getFileName().toString();
        TextInputDialog dialog = new TextInputDialog(name);
        dialog.setHeaderText(null);
        dialog.setGraphic(null);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(getScene().getWindow());
        dialog.setTitle(tr("Title.renameFile"));
        dialog.setContentText(tr("InputNewFileName"));
        dialog.showAndWait().ifPresent((newName) -> {
            Path newPath = path.resolveSibling(newName);
            try {
                Files.move(path, newPath);
                cell.setItem(newPath);

                if (gitAvailable) {
                    gitUtils.syncToRepo(path, newPath);
                }

                TreeItem<Path> parentItem = cell.getTreeItem().getParent();
                if (parentItem != null) {
                    loadSubNode(parentItem);
                }
                // The tip is fired only after the move, the git sync and the relisting have all
                // completed.
                this.fireEvent(new MessageEvent(MessageEvent.TIP, tr("RenameSuccess").formatted(name, newName)));
            } catch (IOException ex) {
                log.error("Rename file failed", ex);
                this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("RenameFailed").formatted(name, newName)));
            } catch (GitAPIException e) {
                log.error("Sync file to repo failed", e);
                this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("SyncToRepoFailed").formatted(path.toAbsolutePath().toString())));
            }
        });
    }

    /**
     * Renames a folder in place. All descendants are collected before the move because the old
     * paths no longer exist afterwards; git then receives the removed old paths and, in a second
     * call, the new ones collected after the move.
     */
    public void renameFolder(TreeCell<Path> cell) {
        Path path = cell.getItem();
        String name = path.getFileName().toString();
        TextInputDialog dialog = new TextInputDialog(name);
        dialog.setHeaderText(null);
        dialog.setGraphic(null);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(getScene().getWindow());
        dialog.setTitle(tr("Title.renameFolder"));
        dialog.setContentText(tr("InputNewFolderName"));
        dialog.showAndWait().ifPresent((newName) -> {
            Path newPath = path.resolveSibling(newName);
            try {
                Path[] subPath = getSubPath(path);
                Files.move(path, newPath);
                cell.setItem(newPath);

                if (gitAvailable) {
                    gitUtils.syncToRepo(subPath);
                    Path[] newSubPath = getSubPath(newPath);
                    gitUtils.syncToRepo(newSubPath);
                }

                TreeItem<Path> parentItem = cell.getTreeItem().getParent();
                if (parentItem != null) {
                    loadSubNode(parentItem);
                }
                this.fireEvent(new MessageEvent(MessageEvent.TIP, tr("RenameSuccess").formatted(name, newName)));
            } catch (IOException ex) {
                log.error("Rename file failed", ex);
                this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("RenameFailed").formatted(name, newName)));
            } catch (GitAPIException e) {
                log.error("Sync file to repo failed", e);
                this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("SyncToRepoFailed").formatted(path.toAbsolutePath().toString())));
            }
        });
    }

    /**
     * Lists every descendant, excluding the path itself, in reverse natural order, so a longer
     * child path comes before its parent: d/a and d/a/x.sql come out as d/a/x.sql, d/a. The folder
     * delete loop and the git syncs rely on this list.
     */
    private static Path[] getSubPath(Path path) throws IOException {
        return Files.walk(path)
                .sorted(Collections.reverseOrder())
                .filter((childPath) -> !childPath.equals(path))
                .toArray(Path[]::new);
    }

    /**
     * Creates an empty file inside the cell's folder; Files.createFile fails if the name is taken,
     * and that is reported as CreateFailed. The folder is relisted before git is synced, so the
     * new file appears even when the sync fails.
     */
    public void newFile(TreeCell<Path> cell) {
        Path path = cell.getItem();
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(tr("Title.newFile"));
        dialog.setHeaderText(null);
        dialog.setGraphic(null);
        dialog.setContentText(tr("InputNewFileName"));
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(getScene().getWindow());
        dialog.showAndWait().ifPresent((name) -> {
            Path newFile = path.resolve(name);
            try {
                Files.createFile(newFile);
                loadSubNode(cell.getTreeItem());

                if (gitAvailable) {
                    gitUtils.syncToRepo(newFile);
                }

                this.fireEvent(new MessageEvent(MessageEvent.TIP, tr("CreateSuccess").formatted(name)));
            } catch (IOException ex) {
                log.error("Create file failed", ex);
                this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("CreateFailed").formatted(name), ex));
            } catch (GitAPIException e) {
                log.error("Sync file to repo failed", e);
                this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("SyncToRepoFailed").formatted(newFile.toAbsolutePath().toString()), e));
            }
        });
    }

    /**
     * Creates a directory inside the cell's folder and relists it; no git call is made for the new
     * folder.
     */
    public void newFolder(TreeCell<Path> cell) {
        Path path = cell.getItem();
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(tr("Title.newFolder"));
        dialog.setHeaderText(null);
        dialog.setGraphic(null);
        dialog.setContentText(tr("InputNewFolderName"));
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(getScene().getWindow());
        dialog.showAndWait().ifPresent((name) -> {
            Path newFolder = path.resolve(name);
            try {
                Files.createDirectory(newFolder);
                loadSubNode(cell.getTreeItem());
                this.fireEvent(new MessageEvent(MessageEvent.TIP, tr("CreateSuccess").formatted(name)));
            } catch (IOException ex) {
                log.error("Create folder failed", ex);
                this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("CreateFailed").formatted(name), ex));
            }
        });
    }

    /**
     * After confirmation, deletes the file, relists its parent folder and then syncs the deleted
     * path to git. Files.delete throws if the file is already gone.
     */
    public void deleteFile(TreeCell<Path> cell) {
        Path path = cell.getItem();
        String name = path.getFileName().toString();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(tr("Title.deleteFile"));
        alert.setHeaderText(null);
        alert.setContentText(tr("ConfirmDeleteFile").formatted(name));
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(getScene().getWindow());
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }

        try {
            Files.delete(path);

            TreeItem<Path> parentItem = cell.getTreeItem().getParent();
            if (parentItem != null) {
                loadSubNode(parentItem);
            }

            if (gitAvailable) {
                gitUtils.syncToRepo(path);
            }

            this.fireEvent(new MessageEvent(MessageEvent.TIP, tr("DeleteSuccess").formatted(name)));
        } catch (IOException ex) {
            log.error("Delete file failed", ex);
            this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("DeleteFailed").formatted(name), ex));
        } catch (GitAPIException e) {
            log.error("Sync file to repo failed", e);
            this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("SyncToRepoFailed").formatted(path.toAbsolutePath().toString()), e));
        }
    }

    /**
     * After confirmation, deletes the folder bottom-up using the deepest-first list from
     * getSubPath, then the folder itself. Git receives the deleted descendants, not the folder
     * path.
     */
    public void deleteFolder(TreeCell<Path> cell) {
        Path path = cell.getItem();
        String name = path.getFileName().toString();

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(tr("Title.deleteFolder"));
        alert.setHeaderText(null);
        alert.setContentText(tr("ConfirmDeleteFolder").formatted(name));
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(getScene().getWindow());
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }

        try {
            Path[] subPath = getSubPath(path);
            // Children come deepest first, so each folder is empty by the time it is deleted
            for (Path subItem : subPath) {
                Files.delete(subItem);
            }
            Files.delete(path);

            TreeItem<Path> parentItem = cell.getTreeItem().getParent();
            if (parentItem != null) {
                loadSubNode(parentItem);
            }

            if (gitAvailable) {
                gitUtils.syncToRepo(subPath);
            }

            this.fireEvent(new MessageEvent(MessageEvent.TIP, tr("DeleteSuccess").formatted(name)));
        } catch (IOException ex) {
            log.error("Delete folder failed", ex);
            // An IOException partway through the loop leaves the entries that were already deleted
            // gone, and the tree is not relisted on this path.
            this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("DeleteFailed").formatted(name), ex));
        } catch (GitAPIException e) {
            log.error("Sync file to repo failed", e);
            this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("SyncToRepoFailed").formatted(path.toAbsolutePath().toString()), e));
        }
    }

    /**
     * Copies the file next to itself under the first free name of the form prefix(n)ext, counting
     * from 1 and splitting at the last dot. "q.sql" becomes "q(1).sql", or "q(2).sql" when that
     * one exists; "a.b.sql" becomes "a.b(1).sql"; "notes" becomes "notes(1)"; ".env" becomes
     * "(1).env".
     */
    public void duplicateFile(TreeCell<Path> cell) {
        Path path = cell.getItem();
        String name = path.getFileName().toString();
        String prefix = name;
        String ext = "";
        if (name.contains(".")) {
            prefix = name.substring(0, name.lastIndexOf("."));
            ext = name.substring(name.lastIndexOf("."));
        }
        AtomicInteger ai = new AtomicInteger(1);
        Path parent = path.getParent();
        String checkName = prefix + "(%d)".formatted(ai.get());
        while (true) {
            // Existence is checked before copying, and Files.copy without options still fails if
            // another process creates the same name in between.
            if (Files.exists(parent.resolve(checkName + ext))) {
                checkName = prefix + "(%d)".formatted(ai.incrementAndGet());
            } else {
                break;
            }
        }

        Path newFile = path.resolveSibling(checkName + ext);
        try {
            Files.copy(path, newFile);
            // The cell shows the copy at once, and the relisting of the parent below replaces the
            // rows anyway.
            cell.setItem(newFile);

            TreeItem<Path> parentItem = cell.getTreeItem().getParent();
            if (parentItem != null) {
                loadSubNode(parentItem);
            }

            if (gitAvailable) {
                gitUtils.syncToRepo(newFile);
            }

            this.fireEvent(new MessageEvent(MessageEvent.TIP, tr("DuplicateSuccess").formatted(name)));
        } catch (IOException ex) {
            log.error("Duplicate file failed", ex);
            this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("DuplicateFailed").formatted(name), ex));
        } catch (GitAPIException e) {
            log.error("Sync file to repo failed", e);
            this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("SyncToRepoFailed").formatted(newFile.toAbsolutePath().toString()), e));
        }
    }

    /**
     * Returns false whenever git is not available, so cells only turn red while a repository is
     * open and gitUtils reports the path as not in it.
     */
    public boolean isNotInRepo(Path path) {
        if (!gitAvailable) return false;
        return !gitUtils.isInRepo(path);
    }

    /**
     * Syncs one file when it lies inside the current workspace. Path.startsWith(String) compares
     * whole name elements, so with workspace "/ws" the path /ws/a.sql passes and /ws2/a.sql does
     * not. The tree is refreshed so cell colours reflect the new repository state.
     */
    public void syncFileToRepo(Path path) {
        if (!gitAvailable || workspaceProperty.get() == null) return;
        if (!path.startsWith(workspaceProperty.get())) return;

        try {
            gitUtils.syncToRepo(path);
            tvScriptTree.refresh();

            this.fireEvent(new MessageEvent(MessageEvent.TIP, tr("SyncToRepoSuccess")));
        } catch (GitAPIException e) {
            log.error("Add file to repo failed", e);
            this.fireEvent(new MessageEvent(MessageEvent.ERROR, tr("SyncToRepoFailed").formatted(path.toAbsolutePath().toString()), e));
        }
    }

    /**
     * Relists the cell's folder one level deep; for a cell showing a search result, its expanded
     * children are replaced by the plain listing.
     */
    public void refreshFolder(TreeCell<Path> cell) {
        loadSubNode(cell.getTreeItem());
    }

    /**
     * Fires FileEvent.HISTORY for the cell's file with the shared GitUtils attached to the event.
     */
    public void showFileHistory(TreeCell<Path> cell) {
        Path path = cell.getItem();
        FileEvent fileEvent = new FileEvent(FileEvent.HISTORY, path.toFile());
        fileEvent.setGitUtils(gitUtils);
        this.fireEvent(fileEvent);
    }
}
