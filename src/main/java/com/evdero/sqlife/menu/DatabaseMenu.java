/*
 * Provides one shared context menu for a database connection tab, with actions to rename,
 * reconnect, disconnect or pin the connection. setupMenu stores the Base and its tab weakly before
 * the menu opens. On showing, the pin item's text reflects whether the tab can be closed. On
 * hiding, both references are dropped, so later actions return early.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.sqlife.base.Base;
import com.evdero.sqlife.utils.StateManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DatabaseMenu extends ContextMenu
{
  private static final DatabaseMenu INSTANCE = new DatabaseMenu();

  private WeakReference<Base> baseRef;
  private WeakReference<Tab> dbTabRef;

  @FXML
  private MenuItem miPin;

  private DatabaseMenu()
  {
    FXMLLoader loader = new FXMLLoader(
        getClass().getResource("database-menu.fxml"), ResourceBundleHolder.bundle);
    loader.setRoot(this);
    loader.setController(this);

    try {
      loader.load();
    } catch (IOException e) {
      log.error("Load FXML failed", e);
    }
  }

  public static DatabaseMenu getInstance()
  {
    return INSTANCE;
  }

  public void setupMenu(Base base, Tab dbTab)
  {
    baseRef = new WeakReference<>(base);
    dbTabRef = new WeakReference<>(dbTab);
  }

  private Base getBase()
  {
    return baseRef != null ? baseRef.get() : null;
  }

  private Tab getDbTab()
  {
    return dbTabRef != null ? dbTabRef.get() : null;
  }

  @FXML
  public void initialize()
  {
    // Drop the references once the menu is closed
    setOnHidden(e -> {
      baseRef = null;
      dbTabRef = null;
    });
    // A closable tab is offered "Menu.pin" and a non-closable one "Menu.unpin". If either
    // reference is gone, the item keeps its previous text.
    setOnShowing(e -> {
      Tab dbTab = getDbTab();
      Base base = getBase();
      if (dbTab == null || base == null) {
        return;
      }
      if (dbTab.isClosable()) {
        miPin.setText(ResourceBundleHolder.tr("Menu.pin"));
      } else {
        miPin.setText(ResourceBundleHolder.tr("Menu.unpin"));
      }
    });
  }

  @FXML
  public void onBtnRenameConnectionClick(ActionEvent event)
  {
    Base base = getBase();
    Tab dbTab = getDbTab();

    if (base == null || dbTab == null) {
      return;
    }

    base.renameBase(dbTab);
  }

  @FXML
  public void onBtnReconnectClick(ActionEvent event)
  {
    Base base = getBase();
    if (base == null) {
      return;
    }

    base.reconnect();
  }

  @FXML
  public void onBtnDisconnectClick(ActionEvent event)
  {
    Tab dbTab = getDbTab();
    if (dbTab == null) {
      return;
    }

    // Closes the tab by the same protocol as the data tab menu: the close-request handler can veto
    // by consuming the action event; otherwise the tab is removed and its closed handler runs.
    EventHandler<Event> closeEvent = dbTab.getOnCloseRequest();
    if (closeEvent != null) {
      closeEvent.handle(event);
    }

    if (event.isConsumed()) {
      return;
    }

    dbTab.getTabPane().getTabs().remove(dbTab);

    EventHandler<Event> closedEvent = dbTab.getOnClosed();
    if (closedEvent != null) {
      closedEvent.handle(event);
    }
  }

  @FXML
  public void onBtnTogglePinClick(ActionEvent event)
  {
    Base base = getBase();
    if (base == null) {
      return;
    }

    // Flips the base's closable flag, then calls the shared state debounce after the change.
    base.getClosableProperty().set(!base.getClosableProperty().get());
    StateManager.stateDebounce.call();
  }
}
