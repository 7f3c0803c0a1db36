/*
 * Context menu for picking a refresh interval, built from FXML, whose radio items each store their
 * interval in a property named "interval". Choosing an item parses that value and passes it to the
 * data view last given to setDataView, which is held weakly. selectInterval checks the item
 * matching a given value. initialize joins every radio item into one toggle group, so only one can
 * be checked at a time. getInstance creates one shared instance on first use.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.sqlife.base.AbstractDataView;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IntervalMenu extends ContextMenu {

    /**
     * One group shared by all radio items found in initialize.
     */
    private final ToggleGroup toggleGroup = new ToggleGroup();
    private WeakReference<AbstractDataView> dataViewRef;

    private static IntervalMenu instance;

    /**
     * Created on the first call; later calls return the same menu, so each owner sets its own data
     * view before showing it.
     */
    public static IntervalMenu getInstance() {
        if (instance == null) {
            instance = new IntervalMenu();
        }
        return instance;
    }

    public IntervalMenu() {
        super();
        FXMLLoader loader = new FXMLLoader(getClass().getResource("interval-menu.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    public void setDataView(AbstractDataView dataView) {
        // A null argument clears the binding, after which a selection is only logged.
        this.dataViewRef = dataView != null ? new WeakReference<>(dataView) : null;
    }

    private AbstractDataView getDataView() {
        return this.dataViewRef != null ? this.dataViewRef.get() : null;
    }

    @FXML
    public void initialize() {
        for (MenuItem item : getItems()) {
            if (item instanceof RadioMenuItem radioMenuItem) {
                radioMenuItem.setToggleGroup(toggleGroup);
            }
        }
    }

    @FXML
    public void onBtnIntervalClick(ActionEvent event) {
        RadioMenuItem source = (RadioMenuItem) event.getSource();
        // The property is turned into a string and parsed, so it may be set as a number or as
        // text. A missing property or a non-numeric value throws here.
        int interval = Integer.parseInt(source.getProperties().get("interval").toString());
        log.debug("Selected interval: {}", interval);
        AbstractDataView dataView = getDataView();
        if (dataView != null) {
            dataView.setRefreshInterval(interval);
        }
    }

    /**
     * Checks the first radio item whose interval equals the argument, and the toggle group
     * unchecks the previous one. Setting selected does not fire onAction, so the data view is not
     * called.
     */
    public void selectInterval(int interval) {
        for (MenuItem item : getItems()) {
            if (item instanceof RadioMenuItem radioMenuItem) {
                int itemInterval = Integer.parseInt(radioMenuItem.getProperties().get("interval").toString());
                if (itemInterval == interval) {
                    radioMenuItem.setSelected(true);
                    return;
                }
            }
        }
        // With no match, the current selection stays as it is.
        log.warn("No menu item found for interval: {}", interval);
    }
}
