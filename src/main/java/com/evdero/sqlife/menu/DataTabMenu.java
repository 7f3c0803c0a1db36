/*
 * Provides one shared context menu for data tabs, whose actions rename a tab in place or close it,
 * the others, those to its left or right, or all of them. A caller passes the tab and its
 * workbench to setupMenu before showing the menu. The handlers read them back through weak
 * references and return early once they are collected or cleared on hide. Every close follows one
 * protocol: run the tab's close-request handler with the menu's action event, stop if that event
 * got consumed, remove the tab, then run its closed handler.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.sqlife.component.WorkBench;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DataTabMenu extends ContextMenu
{
  /**
   * Built once at class load, so the FXML is parsed a single time and every tab shares this menu;
   * a failed load is only logged.
   */
  private static final DataTabMenu INSTANCE = new DataTabMenu();

  /**
   * Weak references keep the menu from holding a closed tab, its label or the workbench in memory;
   * a null reference and a collected referent both read as null.
   */
  private WeakReference<Tab> tabRef;
  private WeakReference<Label> labelRef;
  private WeakReference<SplitPane> workbenchRef;

  private DataTabMenu()
  {
    FXMLLoader loader = new FXMLLoader(
        getClass().getResource("data-tab-menu.fxml"), ResourceBundleHolder.bundle);
    loader.setRoot(this);
    loader.setController(this);

    try {
      loader.load();
    } catch (IOException e) {
      log.error("Load FXML failed", e);
    }
  }

  public static DataTabMenu getInstance()
  {
    return INSTANCE;
  }

  /**
   * The tab's graphic must be a Label, because it is cast here and later swapped for a text field
   * while renaming.
   */
  public void setupMenu(Tab tab, WorkBench workbench)
  {
    tabRef = new WeakReference<>(tab);
    labelRef = new WeakReference<>((Label) tab.getGraphic());
    workbenchRef = new WeakReference<>(workbench);
  }

  private Tab getTab()
  {
    return tabRef != null ? tabRef.get() : null;
  }

  private Label getLabel()
  {
    return labelRef != null ? labelRef.get() : null;
  }

  private SplitPane getWorkbench()
  {
    return workbenchRef != null ? workbenchRef.get() : null;
  }

  @FXML
  public void initialize()
  {
    // Drop the references once the menu is closed
    setOnHidden(e -> {
      tabRef = null;
      labelRef = null;

      workbenchRef = null;
    });
  }

  @FXML
  public void onBtnRenameTabClick(ActionEvent event)
  {
    renameTab();
  }

  private void renameTab()
  {
    Tab tab = getTab();
    Label label = getLabel();

    if (tab == null || label == null) {
      return;
    }
    // The field starts with the label's text and replaces it as the tab graphic. Enter or loss of
    // focus commits: blank input keeps the old name, otherwise the trimmed text is used, so "
    // orders " becomes "orders". In both cases the label is put back.
    TextField textField = new TextField(label.getText());
    textField.onKeyPressedProperty().set(e -> {
      if ("Enter".equals(((KeyEvent) e).getCode().getName())) {
        if (!textField.getText().isBlank()) {
          label.setText(textField.getText().trim());
        }
        tab.setGraphic(label);
      }
    });

    textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
      if (!newValue) {
        if (!textField.getText().isBlank()) {
          label.setText(textField.getText().trim());
        }
        tab.setGraphic(label);
      }
    });
    tab.setGraphic(textField);
    textField.requestFocus();
  }

  @FXML
  public void onBtnCloseTabClick(ActionEvent event)
  {
    Tab tab = getTab();
    if (tab == null) {
      return;
    }

    // The menu's ActionEvent is handed to the close-request handler, so a handler that consumes it
    // vetoes the close.
    EventHandler<Event> closeEvent = tab.getOnCloseRequest();
    if (closeEvent != null) {
      closeEvent.handle(event);
    }

    if (event.isConsumed()) {
      return;
    }

    tab.getTabPane().getTabs().remove(tab);

    EventHandler<Event> closedEvent = tab.getOnClosed();
    if (closedEvent != null) {
      closedEvent.handle(event);
    }
  }

  @FXML
  public void onBtnCloseOtherTabsClick(ActionEvent event)
  {
    Tab tab = getTab();
    if (tab == null) {
      return;
    }

    // Removing through the iterator lets the list shrink during the walk. A veto from any tab ends
    // the loop, and tabs closed before it stay closed.
    Iterator<Tab> tabIterator = tab.getTabPane().getTabs().iterator();
    Tab otherTab;
    while (tabIterator.hasNext()) {
      otherTab = tabIterator.next();

      if (otherTab == tab) {
        continue;
      }

      EventHandler<Event> closeEvent = otherTab.getOnCloseRequest();
      if (closeEvent != null) {
        closeEvent.handle(event);
      }

      if (event.isConsumed()) {
        return;
      }

      tabIterator.remove();

      EventHandler<Event> closedEvent = otherTab.getOnClosed();
      if (closedEvent != null) {
        closedEvent.handle(event);
      }
    }
  }

  @FXML
  public void onBtnCloseTabsToLeftClick(ActionEvent event)
  {
    Tab tab = getTab();
    if (tab == null || tab.getTabPane() == null) {
      return;
    }
    TabPane tabPane = tab.getTabPane();
    int currentTabIndex = tabPane.getTabs().indexOf(tab);
    // With tabs A, B, C, D and C at index 2, the range runs from index 1 down to 0, closing B and
    // then A.
    closeTabsInRangeDescending(event, tabPane, currentTabIndex - 1, -1);
  }

  @FXML
  public void onBtnCloseTabsToRightClick(ActionEvent event)
  {
    Tab tab = getTab();
    if (tab == null || tab.getTabPane() == null) {
      return;
    }
    TabPane tabPane = tab.getTabPane();
    int currentTabIndex = tabPane.getTabs().indexOf(tab);
    int lastTabIndex = tabPane.getTabs().size() - 1;
    // With the same tabs, the range starts at the last index 3 and stops before 2, so only D
    // closes.
    closeTabsInRangeDescending(event, tabPane, lastTabIndex, currentTabIndex);
  }

  /**
   * Walks from startInclusive down to just above endExclusive, so removing index i never shifts
   * the lower indices still to visit. A start not above the end closes nothing. A veto stops the
   * walk, and tabs already removed stay removed.
   */
  private void closeTabsInRangeDescending(ActionEvent event, TabPane tabPane, int startInclusive,
      int endExclusive)
  {
    for (int i = startInclusive; i > endExclusive; i--) {
      Tab otherTab = tabPane.getTabs().get(i);

      EventHandler<Event> closeEvent = otherTab.getOnCloseRequest();
      if (closeEvent != null) {
        closeEvent.handle(event);
      }

      if (event.isConsumed()) {
        return;
      }

      tabPane.getTabs().remove(i);

      EventHandler<Event> closedEvent = otherTab.getOnClosed();
      if (closedEvent != null) {
        closedEvent.handle(event);
      }
    }
  }

  @FXML
  public void onBtnCloseAllTabsClick(ActionEvent event)
  {
    Tab tab = getTab();
    SplitPane workbench = getWorkbench();

    if (tab == null) {
      return;
    }

    TabPane tabPane = tab.getTabPane();
    Iterator<Tab> tabIterator = tabPane.getTabs().iterator();
    Tab otherTab;
    while (tabIterator.hasNext()) {
      otherTab = tabIterator.next();

      EventHandler<Event> closeEvent = otherTab.getOnCloseRequest();
      if (closeEvent != null) {
        closeEvent.handle(event);
      }

      if (event.isConsumed()) {
        return;
      }

      tabIterator.remove();

      EventHandler<Event> closedEvent = otherTab.getOnClosed();
      if (closedEvent != null) {
        closedEvent.handle(event);
      }
    }

    // Only when every tab closed is the first divider pushed to 1.0, the far end of the workbench
    // split; a veto leaves the divider where it was.
    if (tabPane.getTabs().isEmpty() && workbench != null) {
      workbench.setDividerPositions(1.0);
    }
  }
}
