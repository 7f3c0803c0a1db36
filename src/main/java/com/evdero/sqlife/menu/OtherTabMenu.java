/*
 * One shared context menu for a tab, with actions that close the clicked tab, the other tabs, the
 * tabs to its left or right, or all tabs of its TabPane. setupMenu stores the tab and a node to
 * notify, both weakly, and hiding the menu clears them, so setupMenu must run before each showing.
 * Before a tab is removed, any WorkBench found under id "workbench" in its content is asked to
 * close. A false result consumes the event and ends the action, leaving that tab and any not yet
 * reached open. ViewEvent.CHANGED is fired from the stored node only when no WorkBench refused.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.sqlife.component.WorkBench;
import com.evdero.sqlife.event.ViewEvent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OtherTabMenu extends ContextMenu {

    /**
     * Created eagerly when the class is initialised, which also loads its FXML.
     */
    private static final OtherTabMenu INSTANCE = new OtherTabMenu();

    private WeakReference<Tab> tabRef;
    private WeakReference<Node> nodeRef;


    public static OtherTabMenu getInstance() {
        return INSTANCE;
    }

    private OtherTabMenu() {
        super();
        FXMLLoader loader = new FXMLLoader(getClass().getResource("other-tab-menu.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    public void setupMenu(Tab tab, Node node) {
        tabRef = new WeakReference<>(tab);
        nodeRef = new WeakReference<>(node);
    }

    private Tab getTab() {
        return tabRef != null ? tabRef.get() : null;
    }

    private Node getNode() {
        return nodeRef != null ? nodeRef.get() : null;
    }


    @FXML
    public void initialize() {
        setOnHidden(e -> {
            tabRef = null;
            nodeRef = null;
        });
    }

    @FXML
    public void onBtnCloseTabClick(ActionEvent event) {
        Tab tab = getTab();
        Node node = getNode();
        if (tab == null || node == null) return;

        // lookup searches the tab's content for the id and returns null if it is absent, in which
        // case the tab closes without a check.
        WorkBench workBench = (WorkBench) tab.getContent().lookup("#workbench");
        if (workBench != null && !workBench.close()) {
            // Consuming the event marks the close as refused; the tab stays and no CHANGED is
            // fired.
            event.consume();
            return;
        }

        // Fired before the tab is removed.
        node.fireEvent(new ViewEvent(ViewEvent.CHANGED));

        TabPane tabPane = tab.getTabPane();
        // A single close runs the same WorkBench close check as the bulk actions.
        tabPane.getTabs().remove(tab);
    }

    @FXML
    public void onBtnCloseOtherTabsClick(ActionEvent event) {
        Tab sourceTab = getTab();
        Node node = getNode();
        if (sourceTab == null || node == null) return;

        // Runs left to right and removes tabs through the iterator. E.g. with tabs A, B (source),
        // C, D, if C refuses then A is already gone while C and D stay.
        Iterator<Tab> tabIterator = sourceTab.getTabPane().getTabs().iterator();
        while (tabIterator.hasNext()) {
            Tab tb = tabIterator.next();
            if (tb == sourceTab) continue;

            WorkBench workBench = (WorkBench) tb.getContent().lookup("#workbench");
            if (workBench != null && !workBench.close()) {
                event.consume();
                return;
            }
            tabIterator.remove();
        }
        node.fireEvent(new ViewEvent(ViewEvent.CHANGED));
    }

    @FXML
    public void onBtnCloseTabsToLeftClick(ActionEvent event) {
        Tab sourceTab = getTab();
        Node node = getNode();
        if (sourceTab == null || sourceTab.getTabPane() == null || node == null) return;

        TabPane tabPane = sourceTab.getTabPane();
        // The source tab's position sets the range boundary, e.g. index 3 closes 2, 1, 0 in that
        // order.
        int sourceIndex = tabPane.getTabs().indexOf(sourceTab);

        // Close tabs left of the source tab
        closeTabsInRangeDescending(event, tabPane, sourceIndex - 1, -1);
        // A consumed event means a WorkBench refused; tabs closed before it stay closed and
        // CHANGED is skipped.
        if (event.isConsumed()) return;
        node.fireEvent(new ViewEvent(ViewEvent.CHANGED));
    }

    @FXML
    public void onBtnCloseTabsToRightClick(ActionEvent event) {
        Tab sourceTab = getTab();
        Node node = getNode();
        if (sourceTab == null || sourceTab.getTabPane() == null || node == null) return;

        TabPane tabPane = sourceTab.getTabPane();
        int sourceIndex = tabPane.getTabs().indexOf(sourceTab);

        // Close tabs right of the source tab
        closeTabsInRangeDescending(event, tabPane, tabPane.getTabs().size() - 1, sourceIndex);
        if (event.isConsumed()) return;
        node.fireEvent(new ViewEvent(ViewEvent.CHANGED));
    }

    /**
     * Close tabs in the given tab pane from startIndexInc down to endIndexExc+1 (descending order).
     * Honors WorkBench.close() return to allow cancellation.
     * endIndexExc uses exclusive semantics: tabs with index > endIndexExc will be processed.
     */
    private void closeTabsInRangeDescending(ActionEvent event, TabPane tabPane, int startIndexInc, int endIndexExc) {
        // Going downward means removing index i never shifts the lower indices still to be
        // visited.
        for (int i = startIndexInc; i > endIndexExc; i--) {
            Tab tab = tabPane.getTabs().get(i);
            WorkBench workBench = (WorkBench) tab.getContent().lookup("#workbench");
            if (workBench != null && !workBench.close()) {
                event.consume();
                return; // stop at the first tab that does not close
            }
            tabPane.getTabs().remove(i);
        }
    }

    @FXML
    public void onBtnCloseAllTabsClick(ActionEvent event) {
        Tab sourceTab = getTab();
        Node node = getNode();
        if (sourceTab == null || node == null) return;

        // Includes the source tab itself, so a full run empties the pane.
        Iterator<Tab> tabIterator = sourceTab.getTabPane().getTabs().iterator();
        while (tabIterator.hasNext()) {
            Tab tab = tabIterator.next();

            WorkBench workBench = (WorkBench) tab.getContent().lookup("#workbench");
            if (workBench != null && !workBench.close()) {
                event.consume();
                return;
            }

            tabIterator.remove();
        }

        node.fireEvent(new ViewEvent(ViewEvent.CHANGED));
    }

}
