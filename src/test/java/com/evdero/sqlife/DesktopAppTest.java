/*
 * Starts the desktop program once in a temporary home and runs six ordered tests against that one
 * shared state. start sets user.home, starts or joins the FX toolkit, and then builds DesktopApp's
 * objects and main window on the FX thread. The tests share the saved connection list, so the
 * order matters: the clone test has to run before the limit test fills the list. Each step that
 * touches controls goes through onFx, which runs a Callable on the FX thread and returns its value
 * to the test thread.
 */
package com.evdero.sqlife;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.constant.DbTypeEnum;
import com.evdero.sqlife.component.DbManager;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.menu.DbCfgMenu;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the desktop program's objects and main window the way DesktopApp.App does, in a fresh
 * home directory (run under Xvfb, e.g. {@code xvfb-run -a mvn test}).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopAppTest {

    /**
     * Shared by every test: the preferences file and the H2 database files are created under it.
     */
    private static Path home;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("sqlife-home");
        // Set before DesktopApp.init, so the preferences saved in test 2 land under this
        // directory.
        System.setProperty("user.home", home.toString());
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            // Only the first Platform.startup in a JVM succeeds; later ones throw the
            // IllegalStateException caught below.
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            // runLater blocks for good if the earlier start failed
            Thread.startVirtualThread(() -> Platform.runLater(() -> started.complete(null)));
        }
        // The timeout turns a toolkit that never starts into a failure instead of a hang.
        started.get(30, TimeUnit.SECONDS);
        onFx(() -> {
            // Runs on the FX thread because init and MainWindow create controls.
            DesktopApp.init();
            DesktopApp.mainWindow = new MainWindow();
            // The stage is not shown; the scene only gives the window a size for lookups and
            // layout.
            new Stage().setScene(new Scene(DesktopApp.mainWindow, 1024, 768));
            return null;
        });
    }

    @Test
    @Order(1)
    void startCreatesTheRealObjects() {
        // The client is a java.lang.reflect.Proxy instance, so its calls go through an invocation
        // handler.
        assertTrue(Proxy.isProxyClass(DesktopApp.client.getClass()));
        MenuBar menuBar = (MenuBar) DesktopApp.mainWindow.lookup(".menu-bar");
        assertTrue(menuBar.getMenus().size() >= 6);
        // Code 200 is the success code that every client call in these tests checks.
        assertEquals(200, DesktopApp.client.getAllDbCfg(false).getCode());
    }

    @Test
    @Order(2)
    void preferencesPersist() throws Exception {
        DesktopApp.prefs.setProperty("prefs.generic.theme", "Dark");
        DesktopApp.savePrefs();

        // Reads back from disk what savePrefs just wrote.
        var reloaded = DesktopApp.loadPrefs();
        assertEquals("Dark", reloaded.getProperty("prefs.generic.theme"));
        // Values the user never changed still come from the bundled defaults.
        assertEquals("10", reloaded.getProperty("prefs.generic.recent-files.limit"));
        assertTrue(Files.isRegularFile(home.resolve(".sqlife").resolve("config.properties")));
    }

    @Test
    @Order(3)
    void cloneIsSelectedSoSaveUpdatesTheClone() throws Exception {
        // Runs before the limit test fills the list, so Clone stays under its unlicensed limit.
        DbCfg source = DbCfg.createDbCfg(DbTypeEnum.PostgreSQL.getCode(), "pg-source", "127.0.0.1", 5432, "sqlife", "sqlife", "sqlife", "1", 0, java.util.Map.of());
        // Saved through the client first; loadDbCfg then refreshes the manager's list on the FX
        // thread.
        assertEquals(200, DesktopApp.client.saveDbCfg(source).getCode());
        onFx(() -> {
            DesktopApp.dbManager.loadDbCfg(false);
            return null;
        });
        TreeTableRow<DbCfg> row = null;
        // Polls every 300 ms for up to 20 s, as the row only shows up once the list has loaded and
        // a layout pass has created the row cells.
        for (long deadline = System.currentTimeMillis() + 20_000; row == null && System.currentTimeMillis() < deadline; Thread.sleep(300)) {
            row = onFx(() -> {
                DesktopApp.mainWindow.applyCss();
                DesktopApp.mainWindow.layout();
                // Each pass applies CSS and lays out again so that new rows become cells that
                // lookupAll can find.
                return DesktopApp.dbManager.lookupAll(".tree-table-row-cell").stream().map(n -> (TreeTableRow<DbCfg>) n)
                        .filter(r -> r.getItem() != null && "pg-source".equals(r.getItem().getDbName())).findFirst().orElse(null);
            });
        }
        // Copied into an effectively final variable so the lambdas below can use it.
        TreeTableRow<DbCfg> sourceRow = row;
        TreeTableView<DbCfg> tree = sourceRow.getTreeTableView();
        onFx(() -> {
            // The source row is selected first, as it would be when the user clicks Clone on it.
            tree.getSelectionModel().select(sourceRow.getTreeItem());
            new DbCfgMenu(DesktopApp.dbManager, sourceRow).onBtnCloneClick(null);
            return null;
        });
        // Waits until the list holds two entries, the source and its clone.
        for (long deadline = System.currentTimeMillis() + 20_000; onFx(() -> DesktopApp.dbManager.getDbCfgList().size()) < 2 && System.currentTimeMillis() < deadline; Thread.sleep(300)) {
        }
        // The clone is named after the source with "_copy" appended, and it is the one left
        // selected.
        assertEquals("pg-source_copy", onFx(() -> tree.getSelectionModel().getSelectedItem().getValue().getDbName()));
    }

    @Test
    @Order(4)
    void freeConnectionLimitRefusesNewConnectionPastTheLimit() throws Exception {
        // With license.key removed, the unlicensed connection limit applies.
        DesktopApp.prefs.remove("license.key");
        // Saves FREE_LIMIT more configs, each an H2 file in the temporary home; with the two from
        // the clone test, the list is now past the limit.
        for (int i = 0; i < DbManager.FREE_LIMIT; i++) {
            DbCfg cfg = new DbCfg();
            cfg.setDbName("h2-" + i);
            cfg.setDbType(DbTypeEnum.H2File.getCode());
            cfg.setDbHost("");
            cfg.setDbSid(home.resolve("db" + i).toString());
            cfg.setDbUser("sa");
            cfg.setDbPwd("");
            assertEquals(200, DesktopApp.client.saveDbCfg(cfg).getCode());
        }
        onFx(() -> {
            DesktopApp.dbManager.loadDbCfg(false);
            return null;
        });
        // Written by the handler on the FX thread and read on the test thread, hence a concurrent
        // list.
        List<MessageEvent> messages = new CopyOnWriteArrayList<>();
        long deadline = System.currentTimeMillis() + 20_000;
        // Retries the New click every 300 ms until a message arrives, since the reloaded list may
        // not be in place at the first try.
        while (System.currentTimeMillis() < deadline && messages.isEmpty()) {
            Thread.sleep(300);
            onFx(() -> {
                EventHandler<MessageEvent> collect = messages::add;
                // The handler is added only around the click, so only messages raised by that
                // click are collected.
                DesktopApp.dbManager.addEventHandler(MessageEvent.INFO, collect);
                DesktopApp.dbManager.onBtnNewClick(null);
                DesktopApp.dbManager.removeEventHandler(MessageEvent.INFO, collect);
                return null;
            });
        }
        assertEquals(1, messages.size());
        // The refusal message names the limit number.
        assertTrue(messages.getFirst().getMessage().contains(String.valueOf(DbManager.FREE_LIMIT)));
    }

    @Test
    @Order(5)
    void switchingTabsSetsNoBoundMenuItem() throws Exception {
        // A database tab binds Run's disable (Database.java); the main tab listener must not set it.
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        onFx(() -> {
            var fxThread = Thread.currentThread();
            var handler = fxThread.getUncaughtExceptionHandler();
            // Exceptions thrown on the FX thread during the tab switch are collected instead of
            // going to the default handler.
            fxThread.setUncaughtExceptionHandler((t, e) -> errors.add(e));
            // Once the property is bound, any attempt to set it throws a RuntimeException, which
            // the handler above collects.
            DesktopApp.mainWindow.disableRunProperty().bind(new javafx.beans.property.SimpleBooleanProperty(true));
            var tabs = (javafx.scene.control.TabPane) DesktopApp.mainWindow.lookup("#mainTabPane");
            var tab = new javafx.scene.control.Tab("db");
            tabs.getTabs().add(tab);
            // Selecting the tab fires the main tab pane's selection listener, which is what this
            // test checks.
            tabs.getSelectionModel().select(tab);
            tabs.getTabs().remove(tab);
            DesktopApp.mainWindow.disableRunProperty().unbind();
            // The binding and the original handler are restored so later code on the FX thread
            // isn't affected.
            fxThread.setUncaughtExceptionHandler(handler);
            return null;
        });
        assertEquals(List.of(), errors);
    }

    @Test
    @Order(6)
    void aSavedMemoryConnectionKeepsItsOptions() throws Exception {
        // The options map is nested: group "Connection" holds the key "MODE".
        DbCfg saved = DbCfg.createDbCfg(DbTypeEnum.H2Memory.getCode(), "h2-mem", "mem:", 0, "mem", "sa", "", "1", 0,
                java.util.Map.of("Connection", java.util.Map.of("MODE", "Oracle")));
        // Loads the saved config into the memory mode's form and fills a fresh DbCfg from it, a
        // round trip through the form.
        DbCfg filled = onFx(() -> {
            var mode = new com.evdero.sqlife.mode.MemoryMode();
            mode.selectDbCfg(saved);
            DbCfg cfg = new DbCfg();
            mode.fillDbCfg(cfg);
            return cfg;
        });
        assertEquals("Oracle", filled.getDbOpt().get("Connection").get("MODE"));
    }

    /**
     * Blocks the caller for up to 60 s; a failure in the action comes back from get wrapped in an
     * ExecutionException.
     */
    private static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }
}
