/*
 * Context menu for a folder node in the script tree. Each action looks up the ScriptView and
 * TreeCell the menu was built for and hands the cell to the matching ScriptView operation: new
 * file, new folder, rename, delete or refresh. Opening the folder instead passes the cell's path
 * to Rust.showInExplorer. Both targets are held weakly, so every handler first checks that they
 * are still reachable and does nothing if either is gone.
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
import javafx.scene.control.TreeCell;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ScriptFolderMenu extends ContextMenu {
  /**
   * Weak references keep the menu from holding a discarded cell or view alive. They are read
   * through getTreeCell and getScriptView, which return null once a referent has been cleared.
   */
  private WeakReference<TreeCell<Path>> treeCellRef;
  private WeakReference<ScriptView> scriptViewRef;

  public ScriptFolderMenu(ScriptView scriptView, TreeCell<Path> treeCell) {
    scriptViewRef = new WeakReference<>(scriptView);
    treeCellRef = new WeakReference<>(treeCell);

    // The FXML is loaded with this object as both root and controller, so its items attach
    // directly to this menu and its onAction handlers bind to the methods below. A load failure is
    // only logged, and the menu is left without those items.
    FXMLLoader loader =
        new FXMLLoader(
            getClass().getResource("script-folder-menu.fxml"),
            ResourceBundleHolder.bundle);
    loader.setRoot(this);
    loader.setController(this);
    try {
      loader.load();
    } catch (IOException e) {
      log.error("Load FXML failed", e);
    }
  }

  private TreeCell<Path> getTreeCell() {
    return treeCellRef != null ? treeCellRef.get() : null;
  }

  private ScriptView getScriptView() {
    return scriptViewRef != null ? scriptViewRef.get() : null;
  }

  @FXML
  public void onBtnNewFileClick(ActionEvent evt) {
    var scriptView = getScriptView();
    var treeCell = getTreeCell();
    if (scriptView == null || treeCell == null) {
      return;
    }
    scriptView.newFile(treeCell);
  }

  @FXML
  public void onBtnNewFolderClick(ActionEvent evt) {
    var scriptView = getScriptView();
    var treeCell = getTreeCell();
    if (scriptView == null || treeCell == null) {
      return;
    }
    scriptView.newFolder(treeCell);
  }

  @FXML
  public void onBtnRenameFolderClick(ActionEvent evt) {
    var scriptView = getScriptView();
    var treeCell = getTreeCell();
    if (scriptView == null || treeCell == null) {
      return;
    }
    scriptView.renameFolder(treeCell);
  }

  @FXML
  public void onBtnDeleteFolderClick(ActionEvent evt) {
    var scriptView = getScriptView();
    var treeCell = getTreeCell();
    if (scriptView == null || treeCell == null) {
      return;
    }
    scriptView.deleteFolder(treeCell);
  }

  @FXML
  public void onBtnRefreshClick(ActionEvent evt) {
    var scriptView = getScriptView();
    var treeCell = getTreeCell();
    if (scriptView == null || treeCell == null) {
      return;
    }
    scriptView.refreshFolder(treeCell);
  }

  @FXML
  public void onBtnOpenFolderClick(ActionEvent evt) {
    // This action needs only the cell, not the view. The cell's item path is converted to a File
    // for Rust.showInExplorer.
    var treeCell = getTreeCell();
    if (treeCell == null) {
      return;
    }
    Rust.showInExplorer(treeCell.getItem().toFile());
  }
}
