/*
 * Single shared context menu for SSH tabs. setupMenu points it at a tab, its SshBase and the tab's
 * Label graphic, and the hidden handler drops those references again, so setupMenu must run before
 * each showing. Rename delegates to SshBase. Every close action goes through close, which imitates
 * a user close: it runs the tab's close-request handler, removes the tab only if the event was not
 * consumed, then runs its closed handler.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.sqlife.component.SshBase;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SshTabMenu extends ContextMenu {

  /**
   * Created eagerly once, so the FXML is loaded a single time and the menu is reused by every tab.
   */
  private static final SshTabMenu INSTANCE = new SshTabMenu();

  private WeakReference<Tab> tabRef;
  private WeakReference<SshBase> baseRef;
  private WeakReference<Label> labelRef;

  private SshTabMenu() {
    // load fxml
    FXMLLoader loader =
        new FXMLLoader(
            getClass().getResource("ssh-tab-menu.fxml"), ResourceBundleHolder.bundle);
    loader.setRoot(this);
    loader.setController(this);
    try {
      loader.load();
    } catch (IOException e) {
      log.error("Load FXML failed", e);
    }
  }

  public static SshTabMenu getInstance() {
    return INSTANCE;
  }

  public void setupMenu(Tab tab, SshBase base) {
    this.tabRef = new WeakReference<>(tab);
    this.baseRef = new WeakReference<>(base);
    // The tab's graphic is cast to Label, so a tab whose graphic is some other node fails here
    // with ClassCastException.
    this.labelRef = new WeakReference<>((Label) tab.getGraphic());
  }

  @FXML
  public void initialize() {
    setOnHidden(
        e -> {
          this.tabRef = null;
          this.baseRef = null;
          this.labelRef = null;
        });
  }

  private Tab tab() {
    return tabRef == null ? null : tabRef.get();
  }

  @FXML
  private void renameTab(ActionEvent e) {
    Tab tab = tabRef == null ? null : tabRef.get();
    Label label = labelRef == null ? null : labelRef.get();
    SshBase base = baseRef == null ? null : baseRef.get();
    if (tab == null || label == null || base == null) {
      return;
    }
    base.renameTab(tab, label);
  }

  @FXML
  private void closeTab(ActionEvent e) {
    close(tab(), e);
  }

  @FXML
  private void closeOtherTabs(ActionEvent e) {
    Tab tab = tab();
    if (tab == null || tab.getTabPane() == null) {
      return;
    }
    TabPane tabPane = tab.getTabPane();
    // Walks from the last tab down, so removing a tab does not shift the indices still to be
    // visited. The loop stops at the first tab whose close is vetoed.
    for (int index = tabPane.getTabs().size() - 1; index >= 0; index--) {
      Tab otherTab = tabPane.getTabs().get(index);
      if (otherTab == tab) {
        continue;
      }
      if (!close(otherTab, e)) {
        return;
      }
    }
  }

  @FXML
  private void closeTabsToLeft(ActionEvent e) {
    closeTabsOnSide(e, true);
  }

  @FXML
  private void closeTabsToRight(ActionEvent e) {
    closeTabsOnSide(e, false);
  }

  private void closeTabsOnSide(ActionEvent e, boolean leftSide) {
    Tab tab = tab();
    if (tab == null || tab.getTabPane() == null) {
      return;
    }
    TabPane tabPane = tab.getTabPane();
    // Both sides iterate downward from the highest index. With five tabs and the clicked one at
    // index 2, left closes index 1 then 0, and right closes 4 then 3. A vetoed close ends the
    // loop.
    int tabIndex = tabPane.getTabs().indexOf(tab);
    int startIndex = leftSide ? tabIndex - 1 : tabPane.getTabs().size() - 1;
    int endExclusive = leftSide ? -1 : tabIndex;
    int step = leftSide ? -1 : -1;
    for (int index = startIndex; index > endExclusive; index += step) {
      if (!close(tabPane.getTabs().get(index), e)) {
        return;
      }
    }
  }

  private boolean close(Tab tab, ActionEvent e) {
    if (tab == null || tab.getTabPane() == null) {
      return false;
    }
    EventHandler<Event> eventHandler = tab.getOnCloseRequest();
    if (eventHandler != null) {
      eventHandler.handle(e);
    }
    // A handler that consumes the event vetoes the close, and returning false tells the bulk loops
    // to stop.
    if (e.isConsumed()) {
      return false;
    }
    tab.getTabPane().getTabs().remove(tab);
    EventHandler<Event> onClosed = tab.getOnClosed();
    if (onClosed != null) {
      onClosed.handle(e);
    }
    return true;
  }
}
