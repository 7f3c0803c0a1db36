package com.evdero.sqlife;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.evdero.common.ResourceBundleHolder;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Loads every desktop FXML view with the class that loads it (run under Xvfb, e.g. {@code xvfb-run -a mvn test}).
 * The controller is allocated without running its constructor and the root is a plain instance of the
 * class's JavaFX superclass, so only the view is checked: each handler must resolve, each fx:id must fit its
 * field, and after loading every {@code @FXML} field of the class must be bound. A failure inside the
 * controller's own initialize() (which needs the running application) does not count.
 */
class FxmlViewsTest {

    /** "class under com.evdero.sqlife:fxml name", as the class passes it to getResource. */
    private static final String[] VIEWS = {
            "component.AboutWindow:about-window.fxml", "component.AssistantView:assistant-view.fxml",
            "component.DataExporter:data-exporter.fxml", "component.DataImporter:data-importer.fxml",
            "component.Database:database.fxml", "component.DbManager:db-manager.fxml",
            "component.DocViewer:doc-viewer.fxml", "component.DownloadWindow:download-window.fxml",
            "component.ExplainBench:explain-bench.fxml", "component.FastDataView:fast-data-view.fxml",
            "component.FeedbackWindow:feedback-window.fxml",
            "component.FileHistoryView:file-history-view.fxml", "component.Finder:finder.fxml",
            "component.FunctionView:function-view.fxml", "component.ImportPreview:import-preview.fxml",
            "component.InfoView:info-view.fxml", "component.LocalFileView:local-file-view.fxml",
            "component.LocksView:locks-view.fxml", "component.ObjectBrowser:object-browser.fxml",
            "component.ObjectExporter:object-exporter.fxml", "component.ObjectView:object-view.fxml",
            "component.OutlineView:outline-view.fxml", "component.PluginDownloader:plugin-downloader.fxml",
            "component.PrefsWindow:prefs-window.fxml",
            "component.QuickQueryPalette:quick-query-palette.fxml",
            "component.RemoteFileView:remote-file-view.fxml",
            "component.RemoteScriptView:remote-script-view.fxml",
            "component.SchemaComparison:schema-comparison.fxml", "component.ScriptView:script-view.fxml",
            "component.SftpView:sftp-view.fxml", "component.ShareHistoryWindow:share-history-window.fxml",
            "component.ShareWindow:share-window.fxml", "component.SqlExecutor:sql-executor.fxml",
            "component.SqlHistoryWindow:sql-history-window.fxml", "component.TaskView:task-view.fxml",
            "component.TipWindow:tip-window.fxml", "component.UpgradeWindow:upgrade-window.fxml",
            "component.WorkBench:work-bench.fxml", "component.h2.ExplainH2View:explain-h2-view.fxml",
            "component.h2.TableH2Property:table-h2-property.fxml",
            "component.mariadb.ExplainMariaDBView:explain-mariadb-view.fxml",
            "component.mariadb.TableMariaDBProperty:table-mariadb-property.fxml",
            "component.mssql.ExplainMsSQLView:explain-mssql-view.fxml",
            "component.mssql.TableMsSQLProperty:table-mssql-property.fxml",
            "component.mysql.TableMySQLProperty:table-mysql-property.fxml",
            "component.oracle.OraScheduler:ora-scheduler.fxml",
            "component.oracle.TableOraProperty:table-ora-property.fxml",
            "component.pg.TablePgProperty:table-pg-property.fxml", "menu.DataTabMenu:data-tab-menu.fxml",
            "menu.DataViewCellMenu:data-view-cell-menu.fxml",
            "menu.DataViewColumnMenu:data-view-column-menu.fxml", "menu.DatabaseMenu:database-menu.fxml",
            "menu.DbCfgCtlMenu:db-cfg-ctl-menu.fxml", "menu.DbCfgMenu:db-cfg-menu.fxml",
            "menu.DbColumnMenu:db-column-menu.fxml", "menu.DbFunctionMenu:db-function-menu.fxml",
            "menu.DbIndexMenu:db-index-menu.fxml", "menu.DbTriggerMenu:db-trigger-menu.fxml",
            "menu.DbTypeMenu:db-type-menu.fxml", "menu.EditorTabMenu:editor-tab-menu.fxml",
            "menu.FastTableColumnMenu:data-view-column-menu.fxml", "menu.IntervalMenu:interval-menu.fxml",
            "menu.OtherTabMenu:other-tab-menu.fxml", "menu.ScriptFileMenu:script-file-menu.fxml",
            "menu.ScriptFolderMenu:script-folder-menu.fxml", "menu.SshTabMenu:ssh-tab-menu.fxml",
            "menu.TablePartitionMenu:table-partition-menu.fxml", "mode.FileMode:file-mode.fxml",
            "mode.FolderMode:folder-mode.fxml", "mode.MemoryMode:memory-mode.fxml",
            "mode.ServerMode:server-mode.fxml", "mode.SshMode:ssh-mode.fxml",
            "view.CellViewBlob:view-blob.fxml", "view.CellViewClob:view-clob.fxml",
            "view.CellViewMap:view-map.fxml", "view.CellViewNestedTable:view-nested-table.fxml",
            "view.CellViewSql:view-sql.fxml", "view.CellViewText:view-text.fxml"
    };

    @BeforeAll
    static void startFx() throws Exception {
        // Preferences already set by an earlier test class in the same JVM are kept. Otherwise the
        // bundled defaults are used, or empty Properties if the resource is absent.
        if (DesktopApp.prefs == null) {
            Properties prefs = new Properties();
            try (InputStream in = DesktopApp.class.getResourceAsStream("/config.properties")) {
                if (in != null) {
                    prefs.load(in);
                }
            }
            DesktopApp.prefs = prefs;
        }
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyStarted) {
            // started by another test; runLater blocks for good if that start failed
            Thread.startVirtualThread(() -> Platform.runLater(() -> started.complete(null)));
        }
        started.get(30, TimeUnit.SECONDS);
    }

    @Test
    void everyViewMatchesItsClass() throws Exception {
        List<String> failures = new ArrayList<>();
        for (String view : VIEWS) {
            String[] parts = view.split(":");
            // View entries name classes relative to com.evdero.sqlife.
            Class<?> cls = Class.forName("com.evdero.sqlife." + parts[0]);
            // Each view loads on the FX thread, one at a time. Errors come back as strings, so one
            // run reports every broken view.
            String error = CompletableFuture.supplyAsync(() -> load(cls, parts[1]), Platform::runLater)
                    .get(60, TimeUnit.SECONDS);
            if (error != null) {
                failures.add(parts[1] + " (" + cls.getSimpleName() + "): " + error);
            }
        }
        if (!failures.isEmpty()) {
            fail(String.join("\n", failures));
        }
    }

    private static String load(Class<?> cls, String fxml) {
        try {
            // The FXML name is resolved relative to the class's own package, the same way the
            // class loads it.
            var url = cls.getResource(fxml);
            assertNotNull(url, "missing resource");
            Object controller = allocate(cls);
            Class<?> fxType = cls;
            // Climb to the first superclass outside the project, such as a layout pane. It becomes
            // the fx:root, so it needs a public no-argument constructor.
            while (fxType.getName().startsWith("com.evdero.")) {
                fxType = fxType.getSuperclass();
            }
            FXMLLoader loader = new FXMLLoader(url, lenientBundle());
            // Views that reference $WebSite or $Email fail to load unless these namespace entries
            // exist.
            loader.getNamespace().put("WebSite", "https://example.invalid");
            loader.getNamespace().put("Email", "mail@example.invalid");
            loader.setRoot(fxType.getDeclaredConstructor().newInstance());
            loader.setController(controller);
            try {
                loader.load();
            } catch (Exception e) {
                // initialize() runs last, after every field is bound and every handler resolved.
                if (!(e.getCause() instanceof InvocationTargetException)) {
                    throw e;
                }
            }
            // @FXML fields declared in project superclasses count as well.
            for (Class<?> c = cls; c.getName().startsWith("com.evdero."); c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Only fields the loader fills from fx:id are checked. Other @FXML fields may
                    // stay null after loading.
                    if (f.isAnnotationPresent(FXML.class) && isViewPart(f.getType())) {
                        f.setAccessible(true);
                        assertTrue(f.get(controller) != null, "@FXML field not bound: " + f.getName());
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            // The assertNotNull and assertTrue failures above land here too, so they are recorded
            // rather than stopping the loop.
            return String.valueOf(t);
        }
    }

    private static boolean isViewPart(Class<?> type) {
        // Tab, MenuItem and table columns are not Nodes, and ContextMenu is a PopupWindow, so each
        // needs its own check.
        return javafx.scene.Node.class.isAssignableFrom(type) || javafx.scene.control.Tab.class.isAssignableFrom(type)
                || javafx.scene.control.MenuItem.class.isAssignableFrom(type)
                || javafx.scene.control.TableColumnBase.class.isAssignableFrom(type)
                || javafx.stage.PopupWindow.class.isAssignableFrom(type);
    }

    private static Object allocate(Class<?> cls) throws Exception {
        // Unsafe.allocateInstance creates the object without running any constructor or field
        // initializer, so every field starts at its default. Looking it up by name avoids a
        // compile-time dependency on sun.misc.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, cls);
    }

    /** The real bundle where it has the key, else the key itself, so the check does not hang on the wording. */
    private static ResourceBundle lenientBundle() {
        ResourceBundle real = ResourceBundleHolder.bundle;
        return new ResourceBundle() {
            @Override
            protected Object handleGetObject(String key) {
                // An unknown key resolves to the key itself, and containsKey always answers true,
                // so a %key in a view never fails to resolve.
                return real != null && real.containsKey(key) ? real.getString(key) : key;
            }

            @Override
            public boolean containsKey(String key) {
                return true;
            }

            @Override
            public Enumeration<String> getKeys() {
                // Only the real keys are listed, so enumeration shows nothing invented.
                return real != null ? real.getKeys() : Collections.emptyEnumeration();
            }
        };
    }
}
