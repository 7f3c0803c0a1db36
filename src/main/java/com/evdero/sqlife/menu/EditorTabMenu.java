/*
 * A single shared context menu for editor tabs, built from an FXML file with itself as both root
 * and controller. Callers pass the clicked tab and its workbench to setupMenu before showing it.
 * The menu holds these only through weak references and clears them when hidden, so most actions
 * look them up again and return early if one is gone. The actions rename the tab label in place,
 * close tabs singly or in groups through each tab's close-request and closed handlers, copy the
 * editor text to a temp file, open the file's folder, or reconnect. Failures are logged and also
 * fired from the menu as error MessageEvents.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.sqlife.component.WorkBench;
import com.evdero.sqlife.event.FileEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.event.ViewEvent;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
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
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EditorTabMenu extends ContextMenu {

    /**
     * The instance is built eagerly when the class initializes; if the FXML load fails, the error
     * is only logged and the menu has no items.
     */
    private static final EditorTabMenu INSTANCE = new EditorTabMenu();

    /**
     * Weak references keep the menu from holding a tab, label or workbench in memory after it is
     * gone elsewhere.
     */
    private WeakReference<Tab> tabRef;
    private WeakReference<Label> labelRef;
    private WeakReference<WorkBench> workbenchRef;

    private EditorTabMenu() {
        FXMLLoader fxmlLoader = new FXMLLoader(EditorTabMenu.class.getResource("editor-tab-menu.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    public static EditorTabMenu getInstance() {
        return INSTANCE;
    }

    /**
     * The tab's graphic must be a Label, or the cast throws ClassCastException; calling this again
     * replaces the previous target.
     */
    public void setupMenu(Tab tab, WorkBench workbench) {
        tabRef = new WeakReference<>(tab);
        labelRef = new WeakReference<>((Label) tab.getGraphic());
        workbenchRef = new WeakReference<>(workbench);
    }

    private Tab getTab() {
        return tabRef != null ? tabRef.get() : null;
    }

    private Label getLabel() {
        return labelRef != null ? labelRef.get() : null;
    }

    private WorkBench getWorkbench() {
        return workbenchRef != null ? workbenchRef.get() : null;
    }

    /**
     * FXMLLoader calls this after loading; the hidden handler nulls the fields, and the getters
     * then return null.
     */
    @FXML
    public void initialize() {
        // Drop the references once the menu is hidden
        this.setOnHidden(event -> {
            tabRef = null;
            labelRef = null;
            workbenchRef = null;
        });
    }

    @FXML
    public void onBtnRenameTabClick(ActionEvent event) {
        renameTab();
    }

    private void renameTab() {
        Tab tab = getTab();
        Label label = getLabel();
        WorkBench workBench = getWorkbench();
        if (tab == null || label == null || workBench == null) {
            return;
        }
        // The rename swaps the tab's label for a text field that starts with the current name;
        // pressing Enter or losing focus puts the label back and fires ViewEvent.CHANGED.
        TextField textField = new TextField(label.getText());
        textField.onKeyPressedProperty().set(event -> {
            // Compares the KeyCode display name, so only the Enter key commits here.
            if ("Enter".equals(((KeyEvent) event).getCode().getName())) {
                // Blank input keeps the old name; otherwise the text is trimmed, so "  report "
                // becomes "report".
                if (!textField.getText().isBlank()) {
                    label.setText(textField.getText().trim());
                }
                tab.setGraphic(label);
                workBench.fireEvent(new ViewEvent(ViewEvent.CHANGED));
            }
        });
        textField.focusedProperty().addListener((ob, ol, isFocused) -> {
            if (!isFocused) {
                if (!textField.getText().isBlank()) {
                    label.setText(textField.getText().trim());
                }
                tab.setGraphic(label);
                workBench.fireEvent(new ViewEvent(ViewEvent.CHANGED));
            }
        });
        // The field goes into the tab before it asks for focus, so the focus request applies to a
        // node in the scene.
        tab.setGraphic(textField);
        textField.requestFocus();
    }

    @FXML
    public void onBtnCloseTabClick(ActionEvent event) {
        Tab tab = getTab();
        if (tab == null) {
            return;
        }
        // The menu's ActionEvent goes to the tab's close-request handler; if the handler consumes
        // it, that vetoes the close, and the tab stays.
        EventHandler<Event> closeRequest = tab.getOnCloseRequest();
        if (closeRequest != null) {
            closeRequest.handle(event);
        }
        if (event.isConsumed()) {
            return;
        }
        tab.getTabPane().getTabs().remove(tab);
        // The onClosed handler runs only after the tab has been removed from the pane.
        EventHandler<Event> closeAction = tab.getOnClosed();
        if (closeAction != null) {
            closeAction.handle(event);
        }
    }

    @FXML
    public void onBtnCloseOtherTabsClick(ActionEvent event) {
        Tab tab = getTab();
        if (tab == null) {
            return;
        }
        // Removal goes through the iterator so the list can change while it is walked. One
        // ActionEvent is shared by every tab, so once a handler consumes it the loop stops and the
        // remaining tabs stay open.
        for (Iterator<Tab> iterator = tab.getTabPane().getTabs().iterator(); iterator.hasNext();) {
            Tab t = iterator.next();
            if (t == tab) {
                continue;
            }
            EventHandler<Event> closeRequest = t.getOnCloseRequest();
            if (closeRequest != null) {
                closeRequest.handle(event);
            }
            if (event.isConsumed()) {
                break;
            }
            iterator.remove();
            EventHandler<Event> closeAction = t.getOnClosed();
            if (closeAction != null) {
                closeAction.handle(event);
            }
        }
    }

    @FXML
    public void onBtnCloseTabsToLeftClick(ActionEvent event) {
        Tab tab = getTab();
        if (tab == null || tab.getTabPane() == null) {
            return;
        }
        TabPane tabPane = tab.getTabPane();
        // With tabs A,B,C,D,E and C at index 2, this walks indices 1 then 0, closing B and A.
        closeTabsInRangeDescending(event, tabPane, tabPane.getTabs().indexOf(tab) - 1, -1);
    }

    @FXML
    public void onBtnCloseTabsToRightClick(ActionEvent event) {
        Tab tab = getTab();
        if (tab == null || tab.getTabPane() == null) {
            return;
        }
        TabPane tabPane = tab.getTabPane();
        int index = tabPane.getTabs().indexOf(tab);
        // With tabs A,B,C,D,E and C at index 2, this walks indices 4 then 3, closing E and D.
        closeTabsInRangeDescending(event, tabPane, tabPane.getTabs().size() - 1, index);
    }

    /**
     * Walking from the highest index down means removing index i does not shift the indices still
     * to be visited.
     */
    private void closeTabsInRangeDescending(ActionEvent event, TabPane tabPane, int from, int toExclusive) {
        for (int i = from; i > toExclusive; i--) {
            Tab t = tabPane.getTabs().get(i);
            EventHandler<Event> closeRequest = t.getOnCloseRequest();
            if (closeRequest != null) {
                closeRequest.handle(event);
            }
            if (event.isConsumed()) {
                break;
            }
            tabPane.getTabs().remove(i);
            EventHandler<Event> closeAction = t.getOnClosed();
            if (closeAction != null) {
                closeAction.handle(event);
            }
        }
    }

    @FXML
    public void onBtnCloseAllTabsClick(ActionEvent event) {
        Tab tab = getTab();
        if (tab == null) {
            return;
        }
        // Unlike close-others, the clicked tab is included, and the loop stops at the first
        // consumed close request.
        for (Iterator<Tab> iterator = tab.getTabPane().getTabs().iterator(); iterator.hasNext();) {
            Tab t = iterator.next();
            EventHandler<Event> closeRequest = t.getOnCloseRequest();
            if (closeRequest != null) {
                closeRequest.handle(event);
            }
            if (event.isConsumed()) {
                break;
            }
            iterator.remove();
            EventHandler<Event> closeAction = t.getOnClosed();
            if (closeAction != null) {
                closeAction.handle(event);
            }
        }
    }

    @FXML
    public void onBtnCloneFileClick(ActionEvent event) {
        try {
            // The copy goes to a new temp file named sqlife-*.sql, written in the workbench's
            // charset.
            File tmpFile = File.createTempFile("sqlife-", ".sql");
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(tmpFile, getWorkbench().getCharset()))) {
                writer.write(getWorkbench().getSqlArea().getText());
            } catch (IOException e) {
                log.error("Failed to write file", e);
                this.fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToCloneFile").formatted(e.getMessage())));
            }
            // The CLONE event carries the temp file to the workbench once the writer has closed.
            getWorkbench().fireEvent(new FileEvent(FileEvent.CLONE, tmpFile));
        } catch (IOException e) {
            log.error("Failed to create temp file", e);
            this.fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToCloneFile").formatted(e.getMessage())));
        }
    }

    @FXML
    public void onBtnOpenFolderClick(ActionEvent event) {
        WorkBench workBench = getWorkbench();
        if (workBench == null) {
            return;
        }
        File file = workBench.getFile();
        // When the workbench has no file, nothing happens; otherwise the system file manager opens
        // the parent directory.
        if (file != null) {
            try {
                Desktop.getDesktop().open(file.getParentFile());
            } catch (IOException e) {
                log.error("Failed to open folder", e);
                this.fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToOpenFolder").formatted(e.getMessage())));
            }
        }
    }

    @FXML
    public void onBtnReconnectClick(ActionEvent event) {
        WorkBench workBench = getWorkbench();
        if (workBench == null) {
            return;
        }
        // Reconnecting is left to the workbench; this handler only checks that it still exists.
        workBench.reconnect();
    }

}
