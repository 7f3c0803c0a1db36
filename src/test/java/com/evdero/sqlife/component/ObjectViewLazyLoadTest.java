/*
 * Drives a real main window on the JavaFX thread against a throwaway H2 file database that holds
 * one table, and checks that the object tree fills in only when the object view is asked to load a
 * node. Every read or change of JavaFX state goes through onFx, which runs a callable on the FX
 * thread and blocks the test thread for the result. waitFor polls conditions built on onFxQuiet
 * until they hold or 30 seconds pass. The toolkit and main window are reused if an earlier test in
 * the same JVM already created them.
 */
package com.evdero.sqlife.component;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbObject;
import com.evdero.common.enums.ObjectType;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.MainWindow;
import com.evdero.sqlife.control.ObjectTreeItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.TreeItem;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The object tree of a database tab opened by the main window loads lazily: folders and objects
 * stay leaves until the object view loads them (what a double-click on the cell does).
 */
class ObjectViewLazyLoadTest {

    @Test
    void foldersAndTablesLoadTheirChildrenOnlyWhenAsked() throws Exception {
        Path home = Files.createTempDirectory("sqlife-tree");
        // H2 appends .mv.db to this path when it creates the file, which is why the host set below
        // names that full file.
        Path db = home.resolve("tree");
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + db, "sa", "")) {
            // The connection is closed before the app opens the same file, so the table is already
            // committed when the tab reads the schema.
            c.createStatement().execute("create table person(id int primary key, name varchar(20))");
        }
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            // runLater blocks for good if the earlier start failed
            Thread.startVirtualThread(() -> Platform.runLater(() -> started.complete(null)));
        }
        // Both branches complete started on the FX thread, and the timeout turns a toolkit that
        // never comes up into a TimeoutException instead of a hang.
        started.get(30, TimeUnit.SECONDS);
        // Home is redirected and init runs only when this test builds the window; a window built
        // earlier keeps the home it was built with.
        if (DesktopApp.mainWindow == null) {
            System.setProperty("user.home", home.toString());
            onFx(() -> {
                DesktopApp.init();
                DesktopApp.mainWindow = new MainWindow();
                // The window is placed in a scene on a stage that is never shown.
                new Stage().setScene(new Scene(DesktopApp.mainWindow, 1024, 768));
                return null;
            });
        }

        // The tab points at the H2 file by host, with an empty sid, user sa and an empty password,
        // matching the connection used to create the table.
        DbCfg cfg = new DbCfg();
        cfg.setDbName("tree-h2");
        cfg.setDbType("52");
        cfg.setDbHost(db + ".mv.db");
        cfg.setDbSid("");
        cfg.setDbUser("sa");
        cfg.setDbPwd("");
        // openDatabaseTab runs on the FX thread and returns a future, which is then waited on for
        // up to 60 seconds.
        onFx(() -> DesktopApp.mainWindow.openDatabaseTab(cfg)).get(60, TimeUnit.SECONDS);
        // The tab is found by the name set above, and orElseThrow fails the test if no open
        // database has it.
        Database database = onFx(() -> DesktopApp.mainWindow.getOpenDatabases().stream()
                .filter(d -> "tree-h2".equals(d.getDbCfg().getDbName())).findFirst().orElseThrow());
        ObjectView view = database.getObjectView();
        // onFxQuiet turns any exception into false, so a tree that is only half built means
        // another poll rather than a failure.
        waitFor(() -> onFxQuiet(() -> view.getCurrentSchemaObject() != null && tableFolder(database) != null));

        ObjectTreeItem tables = onFx(() -> tableFolder(database));
        assertTrue(onFx(tables::isLeaf), "a folder is a leaf until it is opened");
        onFx(() -> {
            view.loadChildObject(tables);
            return null;
        });
        // Both checks are needed: children may appear before the busy flag clears, and only
        // together do they show the load has finished.
        waitFor(() -> onFxQuiet(() -> !tables.getChildren().isEmpty() && !tables.isBusy()));
        // H2 stores unquoted identifiers in upper case, so the table created as person is listed
        // as PERSON.
        ObjectTreeItem person = onFx(() -> (ObjectTreeItem) tables.getChildren().stream()
                .filter(t -> "PERSON".equals(t.getValue().getObjectName())).findFirst().orElseThrow());
        assertTrue(onFx(person::isLeaf), "a table is a leaf until it is opened");

        onFx(() -> {
            view.loadChildObject(person);
            return null;
        });
        waitFor(() -> onFxQuiet(() -> !person.isBusy() && !person.getChildren().isEmpty()));
        // The first child of a loaded table is its Columns folder, which should hold the id and
        // name columns, so it has two children.
        TreeItem<DbObject> columns = onFx(() -> person.getChildren().getFirst());
        assertEquals("Columns", columns.getValue().getObjectName());
        assertEquals(2, onFx(() -> columns.getChildren().size()));
        assertFalse(onFx(person::isLeaf));
    }

    /** The Table folder at the root of the object tree. */
    private static ObjectTreeItem tableFolder(Database database) {
        // The tree is found by its tree-view style class, with a wildcard type because only the
        // object name of each value is read.
        var tree = (javafx.scene.control.TreeView<?>) database.getObjectView().lookup(".tree-view");
        // Null rather than an exception, so waitFor can keep polling while the tree is still being
        // built.
        if (tree == null || tree.getRoot() == null) {
            return null;
        }
        return (ObjectTreeItem) tree.getRoot().getChildren().stream()
                .filter(t -> "Table".equals(((DbObject) t.getValue()).getObjectName())).findFirst().orElse(null);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that already holds
            // returns at once, and a false one fails with timed out after 30 seconds.
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(200);
        }
    }

    private static boolean onFxQuiet(Callable<Boolean> action) {
        try {
            return onFx(action);
        } catch (Exception e) {
            // A timeout or any exception thrown by the callable counts as the condition not
            // holding yet.
            return false;
        }
    }

    /**
     * This must not be called on the FX thread itself, because it would then wait for a runnable
     * queued behind the one that is running.
     */
    private static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwable is caught, so errors as well as exceptions reach the waiting test
                // thread through the future.
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // Failures thrown on the FX thread come back here wrapped in an ExecutionException.
        return result.get(60, TimeUnit.SECONDS);
    }
}
