/*
 * Context menu for one file in a script tree, built per cell from FXML. The owning ScriptView and
 * the TreeCell are passed to the constructor and held weakly. In initialize, they are used to
 * disable the history item when git is unavailable and to add a sync-to-repo item for a file
 * outside the repository. Each handler forwards the cell to the matching ScriptView operation and
 * returns if either reference is gone.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.sqlife.component.ScriptView;
import com.evdero.sqlife.utils.Rust;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Path;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeCell;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ScriptFileMenu extends ContextMenu {

    private WeakReference<TreeCell<Path>> treeCellRef;
    private WeakReference<ScriptView> scriptViewRef;

    @FXML
    private MenuItem miFileHistory;

    public ScriptFileMenu(ScriptView scriptView, TreeCell<Path> treeCell) {
        super();

        // These must be set before loader.load(), because load calls initialize, which would
        // otherwise see null references and skip its setup.
        this.scriptViewRef = new WeakReference<>(scriptView);
        this.treeCellRef = new WeakReference<>(treeCell);

        FXMLLoader loader = new FXMLLoader(getClass().getResource("script-file-menu.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    private TreeCell<Path> getTreeCell() {
        return this.treeCellRef != null ? this.treeCellRef.get() : null;
    }

    private ScriptView getScriptView() {
        return this.scriptViewRef != null ? this.scriptViewRef.get() : null;
    }

    @FXML
    public void initialize() {

        TreeCell<Path> treeCell = getTreeCell();
        ScriptView scriptView = getScriptView();
        if (treeCell == null || scriptView == null) return;

        // Without git, the history item is disabled and the sync item is never added.
        if (!scriptView.isGitAvailable()) {
            miFileHistory.setDisable(true);
            return;
        }

        Path path = treeCell.getItem();
        // The sync item is appended after the FXML items, and its action uses the path read when
        // the menu was built.
        if (scriptView.isNotInRepo(path)) {
            MenuItem miSyncFileToRepo = new MenuItem(ResourceBundleHolder.tr("Menu.syncFileToRepo"));
            miSyncFileToRepo.setOnAction(ev -> scriptView.syncFileToRepo(path));
            getItems().add(miSyncFileToRepo);
        }
    }

    @FXML
    public void onBtnRenameFileClick(ActionEvent event) {
        TreeCell<Path> treeCell = getTreeCell();
        ScriptView scriptView = getScriptView();
        if (treeCell == null || scriptView == null) return;

        scriptView.renameFile(treeCell);
    }

    @FXML
    public void onBtnDeleteFileClick(ActionEvent event) {
        TreeCell<Path> treeCell = getTreeCell();
        ScriptView scriptView = getScriptView();
        if (treeCell == null || scriptView == null) return;

        scriptView.deleteFile(treeCell);
    }

    @FXML
    public void onBtnDuplicateFileClick(ActionEvent event) {
        TreeCell<Path> treeCell = getTreeCell();
        ScriptView scriptView = getScriptView();
        if (treeCell == null || scriptView == null) return;

        scriptView.duplicateFile(treeCell);
    }

    @FXML
    public void onBtnOpenFolderClick(ActionEvent event) {
        TreeCell<Path> treeCell = getTreeCell();
        if (treeCell == null) return;

        // Needs no ScriptView, so it still works after the view has been collected.
        Rust.showInExplorer(treeCell.getItem().toFile());
    }

    @FXML
    public void onBtnFileHistoryClick(ActionEvent event) {
        TreeCell<Path> treeCell = getTreeCell();
        ScriptView scriptView = getScriptView();
        if (treeCell == null || scriptView == null) return;

        scriptView.showFileHistory(treeCell);
    }

}
