/*
 * Acts as the application's root view and its own FXML controller: it hosts the main tab pane,
 * whose tabs hold database and other bases, the task view, preferences, plugins and other tools,
 * and it routes every menu action to whatever the selected tab contains. The Optional lookup
 * helpers find the selected Database, Base, bench or code area, and the menu handlers call them. A
 * status bar shows MessageEvents and follows the active bench's location, charset, tab size and
 * schema through bindings. Auxiliary stages are created on first use, then reused and re-themed.
 * getState and setState turn the open tabs into an AppState and back. The constructor loads the
 * FXML, which runs initialize; any work that needs the scene or window is deferred with
 * Platform.runLater or a scene listener, because neither exists yet at that point.
 */
package com.evdero.sqlife;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.TipService;
import com.evdero.common.constant.DbTypeEnum;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.IssueTicket;
import com.evdero.common.dto.Location;
import com.evdero.common.dto.Script;
import com.evdero.common.enums.ShareDuration;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ContextUtils;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.control.CodeArea;
import com.evdero.logging.GitHubIssueAppender;
import com.evdero.sqlife.base.AbstractBench;
import com.evdero.sqlife.base.Base;
import com.evdero.sqlife.base.FileBench;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.base.TabPlugin;
import com.evdero.sqlife.bg.IssueTicketService;
import com.evdero.sqlife.cell.DbObjectTreeCell;
import com.evdero.sqlife.component.AboutWindow;
import com.evdero.sqlife.component.DataImporter;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.component.DbManager;
import com.evdero.sqlife.component.FeedbackWindow;
import com.evdero.sqlife.component.IssueTickets;
import com.evdero.sqlife.component.LicenseWindow;
import com.evdero.sqlife.component.ObjectView;
import com.evdero.sqlife.component.PluginDownloader;
import com.evdero.sqlife.component.PrefsWindow;
import com.evdero.sqlife.component.QuickQueryPalette;
import com.evdero.sqlife.component.RemoteServers;
import com.evdero.sqlife.component.SchemaComparison;
import com.evdero.sqlife.component.ShareHistoryWindow;
import com.evdero.sqlife.component.ShareWindow;
import com.evdero.sqlife.component.SqlExecutor;
import com.evdero.sqlife.component.SqlHistoryWindow;
import com.evdero.sqlife.component.SshBase;
import com.evdero.sqlife.component.TaskView;
import com.evdero.sqlife.component.TipWindow;
import com.evdero.sqlife.component.WorkBench;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.control.SqlArea;
import com.evdero.sqlife.event.FileEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.event.PrefsEvent;
import com.evdero.sqlife.event.ViewEvent;
import com.evdero.sqlife.guide.GuideCatalog;
import com.evdero.sqlife.guide.GuideCenter;
import com.evdero.sqlife.utils.AppStoreDetector;
import com.evdero.sqlife.utils.JdbcParser;
import com.evdero.sqlife.utils.LocalServer;
import com.evdero.sqlife.utils.PlatformUtil;
import com.evdero.sqlife.utils.StateManager;
import com.evdero.sqlife.view.CellViewBlob;
import com.evdero.sqlife.view.CellViewClob;
import com.evdero.sqlife.view.CellViewMap;
import com.evdero.sqlife.view.CellViewNestedTable;
import com.evdero.sqlife.view.CellViewSql;
import com.evdero.sqlife.view.CellViewText;
import com.sun.glass.ui.Application;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javafx.util.StringConverter;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.Notifications;
import org.controlsfx.control.SearchableComboBox;
import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignB;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;
import org.scenicview.ScenicView;

import static com.evdero.common.ResourceBundleHolder.tr;
import static com.evdero.sqlife.DesktopApp.isGuideInteractionActive;
import static com.evdero.sqlife.event.MessageEvent.ERROR;
import static com.evdero.sqlife.event.MessageEvent.TIP;
import static com.evdero.sqlife.event.MessageEvent.WARN;
import static com.evdero.sqlife.event.ViewEvent.ACTIVATE;
import static javafx.stage.WindowEvent.WINDOW_SHOWN;

/**
 * Implements Recoverable through getState and setState, which turn the open tabs into an AppState
 * holding one TabState per recoverable tab and rebuild those tabs from it.
 */
@Slf4j
public class MainWindow extends VBox implements Recoverable {
    /*
        Graphic Controls
    */
    @FXML private MenuBar menuBar;
    /**
     * Holds one item per recent file path, newest first; saveToRecentFiles writes exactly these
     * item texts, one per line, back to the recent-files file.
     */
    @FXML private Menu mRecentFiles;
    /**
     * Filled by setupEncodingContextMenu with one item per available charset; each item sets that
     * charset on the current bench.
     */
    @FXML private Menu mChangeEncoding;
    /**
     * Its disable property is exposed through disableRunProperty so other components can bind it.
     */
    @FXML private MenuItem miRun;
    /**
     * Disabled on every tab change; re-enabled only when a Database tab is selected whose
     * configured type JdbcParser reports as supporting a command line.
     */
    @FXML private MenuItem miCommandLine;
    @FXML private MenuItem miStop;
    /**
     * Hidden for the msix distribution on Windows and for sandboxed macOS builds, matching the
     * conditions under which the automatic update check is skipped.
     */
    @FXML private MenuItem miCheckUpdate;
    /**
     * Tabs with the style classes new-connection, task-view or prefs-view are treated as special:
     * they get no database menu actions, and most loops over the tabs skip them.
     */
    @FXML private TabPane mainTabPane;
    @FXML private Menu mView;
    /**
     * Its Menu children are rebuilt from the open tabs on every ViewEvent.CHANGED, while its plain
     * MenuItems stay in place.
     */
    @FXML private Menu mPlugin;
    @FXML private MenuItem miCompare;
    @FXML private MenuItem miPrefs;
    @FXML private MenuItem miGuides;
    @FXML private MenuItem miAbout;
    @FXML private MenuItem miIssueTickets;
    @FXML private MenuItem miRemoteServers;
    /**
     * Its user data holds the last MessageEvent, or for tips only the plain message string, and
     * copyMessageToClipboard accepts both forms.
     */
    @FXML private Label lblMessage;
    /**
     * Items come from the active database's ObjectView; choosing a value switches the current
     * bench's schema through the listener set up in initialize.
     */
    @FXML private SearchableComboBox<DBSchema> workSchema;
    /**
     * Bound to the active bench's location while a bench is shown; turnOffStatus unbinds it and
     * resets the text to <NONE>.
     */
    @FXML private Label lblLocation;
    @FXML private Tooltip lblLocationTip;
    @FXML private Label lblTabSize;
    @FXML private Label lblEncoding;

    /**
     * Auxiliary stages are built on first use and then kept and reused; only tipStage is reset to
     * null when hidden, so the tip window is rebuilt on each later show.
     */
    private Stage sqlHistoryStage;
    private Stage shareHistoryStage;
    private Stage aboutStage;
    private Stage tipStage;
    /**
     * Repeating 60-second timer that posts a random tip to the status bar; resetTipTimer restarts
     * its countdown whenever another status message arrives.
     */
    private Timeline tipTimer;
    private Stage licenseStage;
    private Stage feedbackStage;
    private Stage clobViewStage;
    private Stage blobViewStage;
    private Stage textViewStage;
    private Stage nestedTableViewStage;
    private Stage sqlPreviewStage;
    private Stage mapViewStage;
    /**
     * Built inside a runLater in initialize, so it stays null until that deferred block has run.
     */
    @Getter
    private Stage shareWindowStage;
    private ShareWindow shareWindow;
    private TaskView taskView;
    private IssueTickets issueTickets;
    private RemoteServers remoteServers;
    /**
     * Number of tickets with unread replies found by the last refresh; it drives the count shown
     * in the menu item and the tab title.
     */
    private int unreadIssueTickets;
    /**
     * Maps a ticket number to the highest comment id already announced, so each new reply triggers
     * at most one notification during this run.
     */
    private final Map<Long, Long> notifiedIssueComments = new HashMap<>();
    /**
     * Set when a notification is waiting to be shown; cleared once the main window is showing and
     * the toast has been attempted.
     */
    private boolean issueTicketNotificationPending;
    /**
     * Guards against registering more than one WINDOW_SHOWN handler while a notification waits for
     * the main window to appear.
     */
    private boolean issueTicketNotificationAwaitingWindow;
    private PrefsWindow prefsWindow;
    private QuickQueryPalette quickQueryPalette;

    /*
        State
    */
    private AppState appState;

    /**
     * Static flag, set on shortcut key press and cleared on release, so that auto-repeated
     * key-pressed events while the key is held toggle the new-item icons only once.
     */
    public static final AtomicBoolean SHORTCUT_PRESSED = new AtomicBoolean(false);

    /**
     * Node of java.util.prefs user preferences under which the cell viewer stages store their
     * width and height.
     */
    private static final String PREF_NODE = "com/evdero/sqlife";

    public MainWindow() {
        URL resource = DesktopApp.class.getResource("main-window.fxml");
        FXMLLoader loader = new FXMLLoader(resource, ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            // The IOException is only logged, so on failure the window is left without its
            // injected controls and initialize never runs.
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Runs during FXML loading, after injection but before this node is in a scene; that is why
     * every step that needs getScene or the window is deferred below.
     */
    @FXML
    private void initialize() {
        // On platforms with a system menu bar, such as macOS, this moves the menus out of the
        // window into that bar.
        menuBar.setUseSystemMenuBar(true);

        // Background cleanup on the shared executor: it waits three seconds so startup is not
        // slowed, then trims the stored SQL history to the configured limit.
        CompletableFuture.runAsync(() -> {
            try {
                // An interrupt is only logged and the cleanup still runs afterwards.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                log.error("Delay interrupted", e);
            }

            // A missing or non-numeric limit makes parseInt throw, which ends this task before the
            // cleanup call is made.
            int limit = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.generic.sql-history-limit"));

            Result result = DesktopApp.client.cleanupSqlHistory(limit);
            // Only a result code of 200 counts as success; any other code is logged together with
            // its message.
            if (result.getCode() == 200) {
                log.info("Cleanup history successfully");
            } else {
                log.error("Cleanup history failed: {}", result.getMsg());
            }
        }, ThreadPoolUtil.EXECUTOR);

        // Background task that rebuilds the recent-files menu from disk in file order and then
        // decides whether to run the automatic update check.
        CompletableFuture.runAsync(() -> {
            // The list lives in the user's home directory under .sqlife, one absolute path per
            // line; no file means there are no recent entries yet.
            File file = Paths.get(System.getProperty("user.home"), ".sqlife", "recent-files").toFile();
            if (!file.exists()) {
                return;
            }

            try (Scanner scanner = new Scanner(file)) {
                while (scanner.hasNextLine()) {
                    String path = scanner.nextLine();

                    File f = new File(path);
                    // Paths whose file no longer exists are dropped at load time, and because the
                    // menu is later saved from its items, they also disappear from the file on the
                    // next save.
                    if (!f.exists()) {
                        continue;
                    }

                    MenuItem mi = new MenuItem(path);
                    mi.setOnAction(ev -> {
                        // Checked again on click, because the file may be deleted after the menu
                        // was built; this item then only warns and stays in the menu.
                        if (!f.exists()) {
                            fireEvent(new MessageEvent(WARN, tr("FileNotExist").formatted(path)));

                            return;
                        }

                        // The file opens in the currently selected Database tab; with the
                        // connection tab or another non-database tab selected the click does
                        // nothing.
                        getCurrentDatabase().ifPresent(db -> {
                            // The name argument is ignored; the script always wraps this file,
                            // opened as a local file.
                            Function<String, Script> func = fn -> new Script(f, false);

                            db.createNewFile(f.getName(), func, false, null);
                        });
                    });

                    // Menu items must be added on the JavaFX application thread, so each addition
                    // is posted from this worker thread in read order.
                    Platform.runLater(() -> mRecentFiles.getItems().add(mi));
                }
            } catch (Exception e) {
                log.error("Failed to load recent files", e);
            }

            // The update check runs only when enabled in preferences, the app is not sandboxed and
            // the distribution property is not msix.
            boolean checkUpdate = Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.generic.check-update"));
            String distribution = System.getProperty("bitify.distribution");
            if (checkUpdate && !AppStoreDetector.isSandboxed() && !"msix".equals(distribution)) {
                final String lastDate = DesktopApp.prefs.getProperty("update.check.last-date");
                final LocalDate now = LocalDate.now();
                int interval = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.generic.check-update-interval"));

                // A blank or missing last date always triggers a check; otherwise, with an
                // interval of 7, a check dated 8 days ago triggers one, while exactly 7 days ago
                // does not, since isAfter is strict.
                if (lastDate == null || lastDate.isBlank() || now.isAfter(LocalDate.parse(lastDate).plusDays(interval))) {
                    // DesktopApp.checkUpdate is called with true on the FX thread, while the
                    // menu's Check Update item calls it with false.
                    Platform.runLater(() -> DesktopApp.checkUpdate(true));
                }
            }
        }, ThreadPoolUtil.EXECUTOR);

        String os = System.getProperty("os.name").toLowerCase();
        // On Windows the Check Update item is hidden for the msix distribution.
        if (os.contains("win")) {
            Platform.runLater(() -> {
                String distribution = System.getProperty("bitify.distribution");
                miCheckUpdate.setVisible(!"msix".equals(distribution));
            });
        }

        // On macOS the Check Update item is hidden when sandboxed, and About and Preferences are
        // moved into the application menu through glass internals.
        if (os.contains("mac")) {
            Platform.runLater(() -> {
                if (AppStoreDetector.isSandboxed()) {
                    miCheckUpdate.setVisible(false);
                }

                try {
                    // Add "About" and "Preferences" items to the macOS application menu
                    Application app = Application.GetApplication();

                    // The class is loaded by name and checked with isInstance, so this reflection
                    // is attempted only when the running glass application really is the macOS
                    // one.
                    Class<?> macAppClass = Class.forName("com.sun.glass.ui.mac.MacApplication");
                    if (macAppClass.isInstance(app)) {
                        Method createMenuItem = macAppClass.getMethod("createMenuItem", String.class,
                                com.sun.glass.ui.MenuItem.Callback.class);

                        // appleMenu is a private field, so it is made accessible before reading;
                        // any reflective failure lands in the catch below and leaves the regular
                        // menu items visible.
                        Field appleMenuField = macAppClass.getDeclaredField("appleMenu");
                        appleMenuField.setAccessible(true);
                        com.sun.glass.ui.Menu appleMenu =
                                (com.sun.glass.ui.Menu) appleMenuField.get(app);

                        com.sun.glass.ui.MenuItem menuItem0 =
                                (com.sun.glass.ui.MenuItem) createMenuItem.invoke(app, tr("Menu.about"), new com.sun.glass.ui.MenuItem.Callback() {
                                    @Override
                                    public void action() {
                                        Platform.runLater(() -> MainWindow.this.onMenuAboutClick(null));
                                    }

                                    @Override
                                    public void validate() {
                                    }
                                });
                        // Inserted at index 0 so About heads the application menu.
                        appleMenu.insert(menuItem0, 0);
                        // The regular About item is hidden only after the native item was inserted
                        // successfully, so one of the two stays reachable.
                        miAbout.setVisible(false);

                        com.sun.glass.ui.MenuItem menuItem1 =
                                (com.sun.glass.ui.MenuItem) createMenuItem.invoke(app, tr("Menu.preferences"), new com.sun.glass.ui.MenuItem.Callback() {
                                    @Override
                                    public void action() {
                                        Platform.runLater(() -> MainWindow.this.onMenuPrefsClick(null));
                                    }

                                    @Override
                                    public void validate() {
                                    }
                                });
                        // Index 1 places Preferences directly below the About item inserted above.
                        appleMenu.insert(menuItem1, 1);
                        // Hidden only after a successful insert, like About.
                        miPrefs.setVisible(false);
                    }
                } catch (Exception e) {
                    log.error("Failed to add Preferences menu to Mac OS", e);
                }
            });
        }

        // Press F12 to open ScenicView
        this.setOnKeyPressed(event -> {
            // F12 opens ScenicView for the current scene; when the library is absent, the
            // NoClassDefFoundError is swallowed and the key does nothing.
            if (event.getCode() == KeyCode.F12) {
                try {
                    ScenicView.show(getScene());
                } catch (NoClassDefFoundError ignore) {
                    // ScenicView is not on the classpath
                } catch (Exception e) {
                    log.error("Failed to show ScenicView", e);
                }
            }
        });

        // Applies the configured accelerators once at startup; the handler below applies them
        // again whenever the key mapping preferences change.
        keyMapping();

        addEventHandler(PrefsEvent.KEY_MAPPING, e -> keyMapping());

        // Info messages open a dialog, keep the event for copying, and show a single-line version
        // in the status bar with the full multi-line text in the tooltip.
        addEventHandler(MessageEvent.INFO, e -> {
            showDialog(e);

            lblMessage.setUserData(e);
            lblMessage.setGraphic(Icons.of(MaterialDesignI.INFORMATION_SLAB_CIRCLE));
            // Carriage returns and line feeds become spaces, so a message such as "a\nb" shows as
            // "a b" while the tooltip keeps both lines.
            lblMessage.setText(e.getMessage().replace("\n", " ").replace("\r", " "));
            // The tooltip is created on the first message and reused afterwards, only its text is
            // replaced.
            if (lblMessage.getTooltip() == null) {
                lblMessage.setTooltip(new Tooltip(e.getMessage()));
            } else {
                lblMessage.getTooltip().setText(e.getMessage());
            }
        });

        // Warnings follow the same path as info messages, with a warning dialog and alert icon.
        addEventHandler(MessageEvent.WARN, e -> {
            showDialog(e);

            lblMessage.setUserData(e);
            lblMessage.setGraphic(Icons.of(MaterialDesignA.ALERT_BOX));
            lblMessage.setText(e.getMessage().replace("\n", " ").replace("\r", " "));
            if (lblMessage.getTooltip() == null) {
                lblMessage.setTooltip(new Tooltip(e.getMessage()));
            } else {
                lblMessage.getTooltip().setText(e.getMessage());
            }
        });

        // For errors, showDialog opens the report dialog with showAndWait, so the status bar text
        // below is set only after that dialog is closed.
        addEventHandler(MessageEvent.ERROR, e -> {
            showDialog(e);

            lblMessage.setUserData(e);
            lblMessage.setGraphic(Icons.of(MaterialDesignA.ALERT_CIRCLE));
            lblMessage.setText(e.getMessage().replace("\n", " ").replace("\r", " "));
            if (lblMessage.getTooltip() == null) {
                lblMessage.setTooltip(new Tooltip(e.getMessage()));
            } else {
                lblMessage.getTooltip().setText(e.getMessage());
            }
        });

        // Tips show no dialog and store only the message string, not the event, in the label's
        // user data.
        addEventHandler(MessageEvent.TIP, e -> {
            lblMessage.setUserData(e.getMessage());
            lblMessage.setGraphic(Icons.of(MaterialDesignT.TOOLTIP));
            lblMessage.setText(e.getMessage().replace("\n", " ").replace("\r", " "));
            if (lblMessage.getTooltip() == null) {
                lblMessage.setTooltip(new Tooltip(e.getMessage()));
            } else {
                lblMessage.getTooltip().setText(e.getMessage());
            }
        });

        addEventHandler(FileEvent.SAVED, e -> {
            File file = e.getFile();
            Script script = e.getScript();
            // Scripts with a remote path are saved elsewhere, so they are kept out of the local
            // recent-files list.
            if (script != null && StringUtils.isNotBlank(script.getRemotePath())) {
                return;
            }

            saveToRecentMenu(file);
        });

        // Every opened file moves to the top of the recent files menu.
        addEventHandler(FileEvent.OPEN, e -> saveToRecentMenu(e.getFile()));

        // Each change of the shown location triggers a debounced save of the application state.
        lblLocation.textProperty().addListener((obs, oldV, newV) -> StateManager.stateDebounce.call());

        // NO_ACTIVATE hides and clears the status bar fields.
        addEventHandler(ViewEvent.NO_ACTIVATE, e -> turnOffStatus());

        // Clears the status bar first, then, only when the selected Database has a current bench,
        // shows the fields again and binds them to that bench.
        addEventHandler(ViewEvent.ACTIVATE, e -> {
            turnOffStatus();

            getCurrentDatabase().ifPresent(db -> db.getCurrentBench().ifPresent(bench -> {
                lblLocation.setVisible(true);
                lblEncoding.setVisible(true);
                lblTabSize.setVisible(true);
                workSchema.setVisible(true);

                // The bench exposes raw properties, so the values are cast inside the bindings; a
                // null location is shown as <NONE> in the label and as an empty tooltip.
                final ObjectProperty locationProperty = bench.locationProperty();
                lblLocation.textProperty().bind(Bindings.createObjectBinding(() -> {
                    Location loc = (Location) locationProperty.getValue();

                    return loc != null ? loc.toString() : "<NONE>";
                }, locationProperty));
                lblLocationTip.textProperty().bind(Bindings.createObjectBinding(() -> {
                    Location loc = (Location) locationProperty.getValue();

                    return loc != null ? loc.toTip() : "";
                }, locationProperty));


                // The binding calls displayName on the charset directly, so it expects the bench's
                // charset to be set.
                final ObjectProperty charsetProperty = bench.charsetProperty();
                lblEncoding.textProperty().bind(Bindings.createObjectBinding(() -> {
                    String encoding = ((Charset) charsetProperty.get()).displayName();

                    return tr("Status.encoding").formatted(encoding);
                }, charsetProperty));

                // The tab size label follows the bench's tab size property; turnOffStatus shows -1
                // in its place while no bench is active.
                final IntegerProperty tabSizeProperty = bench.tabSizeProperty();
                lblTabSize.textProperty().bind(Bindings.createObjectBinding(() -> {
                    int tabSize = tabSizeProperty.get();

                    return tr("Status.tabSize").formatted(tabSize);
                }, tabSizeProperty));

                ObjectView ov = db.getObjectView();

                // The combo shares the ObjectView's schema list, so schemas loaded there appear
                // here without copying.
                workSchema.setItems(ov.getSchemaItems());

                // The bench's own schema wins; a name missing from the list leaves the combo
                // unchanged, and the ObjectView's current schema is used only when the bench has
                // none.
                String currentSchema = bench.getCurrentSchema();
                if (currentSchema != null && !currentSchema.isEmpty()) {
                    workSchema.getItems().stream().filter(s -> s.getSchemaName().equals(currentSchema)).findFirst()
                            .ifPresent(workSchema::setValue);
                } else if (ov.getCurrentSchemaObject() != null) {
                    workSchema.setValue(ov.getCurrentSchemaObject());
                }
            }));
        });

        // Info, error and tip messages restart the tip countdown, so a random tip appears only
        // after 60 seconds without any of these messages.
        addEventHandler(MessageEvent.INFO, e -> resetTipTimer());
        addEventHandler(MessageEvent.ERROR, e -> resetTipTimer());
        addEventHandler(MessageEvent.TIP, e -> resetTipTimer());


        // Right-click menu on the location label; it copies the same text as a double-click.
        MenuItem copyLocationItem = new MenuItem(tr("Menu.copyMessage"));
        copyLocationItem.setOnAction(e -> copyLocationToClipboard());
        ContextMenu locationMenu = new ContextMenu(copyLocationItem);
        lblLocation.setContextMenu(locationMenu);

        // Only an exact double-click copies; single clicks and triple clicks are ignored.
        lblLocation.setOnMouseClicked(e -> {
            if (e.getClickCount() != 2) {
                return;
            }

            copyLocationToClipboard();
        });

        MenuItem copyMessageItem = new MenuItem(tr("Menu.copyMessage"));
        copyMessageItem.setOnAction(e -> copyMessageToClipboard());
        ContextMenu messageMenu = new ContextMenu(copyMessageItem);
        lblMessage.setContextMenu(messageMenu);

        // A double-click on the message label copies the full, unflattened message text.
        lblMessage.setOnMouseClicked(e -> {
            if (e.getClickCount() != 2) {
                return;
            }

            copyMessageToClipboard();
        });

        // Initial placeholder text, identical to the one turnOffStatus sets.
        lblEncoding.setText(tr("Status.encoding").formatted("<NONE>"));
        setupEncodingContextMenu();

        // The searchable combo shows schema names; fromString maps typed text back only by an
        // exact name match and yields null otherwise.
        workSchema.setConverter(new StringConverter<>() {
            @Override
            public String toString(DBSchema object) {
                if (object == null) {
                    return "";
                }

                return object.getSchemaName();
            }

            @Override
            public DBSchema fromString(String string) {
                return workSchema.getItems().stream()
                        .filter(s -> s.getSchemaName().equals(string))
                        .findFirst()
                        .orElse(null);
            }
        });

        // Null values and re-selections of the same schema are ignored, so clearing or refreshing
        // the list does not switch schemas.
        workSchema.valueProperty().addListener((obs, oldV, newV) -> {
            if (newV == null || newV.equals(oldV)) {
                return;
            }

            getCurrentAbstractBench().ifPresent(b -> {
                final String schemaName = newV.getSchemaName();

                if (schemaName == null || schemaName.isEmpty()) {
                    return;
                }

                // When ACTIVATE sets the combo to the bench's own schema, this equality check
                // stops changeSchema from running again.
                if (schemaName.equals(b.getCurrentSchema())) {
                    return;
                }

                // The bench's current schema is recorded first and then changeSchema is called
                // with the same name.
                b.setCurrentSchema(schemaName);
                b.changeSchema(schemaName);
            });
        });

        // Main tabs can be reordered by dragging; the View menu and saved state follow the
        // resulting order of getTabs.
        mainTabPane.tabDragPolicyProperty().set(TabPane.TabDragPolicy.REORDER);
        // Handle tab activated
        mainTabPane.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            // Clear status bar
            turnOffStatus();

            // The command line item starts disabled on every switch, including a switch to no tab
            // at all.
            miCommandLine.setDisable(true);

            // Null when the last tab was closed; the status bar stays cleared.
            if (newTab == null) {
                return;
            }

            // Without a scene the menu state is left untouched.
            Scene scene = getScene();
            if (scene == null) {
                return;
            }

            // Special tabs (new connection, tasks, preferences) have no database actions
            if (newTab.getStyleClass().contains("new-connection") ||
                    newTab.getStyleClass().contains("task-view") ||
                    newTab.getStyleClass().contains("prefs-view")) {
                // Only the direct items of each top-level menu are visited, so items nested inside
                // submenus are not enabled or disabled by these style-class passes.
                menuBar.getMenus().stream()
                        .flatMap(menu -> menu.getItems()
                                .stream())
                        .filter(menuItem -> menuItem.getStyleClass().contains("db-action")
                                || menuItem.getStyleClass().contains("oracle-action")
                                || menuItem.getStyleClass().contains("lock-action"))
                        .forEach(menuItem -> menuItem.setDisable(true));

                return;
            }

            // Enable menuitem by style class
            menuBar.getMenus().stream()
                    .flatMap(menu -> menu.getItems()
                            .stream())
                    .filter(menuItem -> menuItem.getStyleClass().contains("db-action"))
                    .forEach(menuItem -> menuItem.setDisable(false));

            // Enabling all db-action items above may have turned the command line item on, so it
            // is disabled again and decided below only for Database tabs.
            miCommandLine.setDisable(true);

            // Non-database bases get the db-action items but leave the lock, Oracle and command
            // line items as they were set before.
            if (newTab.getContent() instanceof Database db) {
                // Lock items follow the dialect: enabled only when it supports lock monitoring,
                // disabled otherwise.
                menuBar.getMenus().stream()
                        .flatMap(menu -> menu.getItems()
                                .stream())
                        .filter(menuItem -> menuItem.getStyleClass().contains("lock-action"))
                        .forEach(menuItem -> menuItem.setDisable(!db.getDialect().supportLockMonitoring()));

                // Disabled when the tab has no config or when JdbcParser does not support a
                // command line for its database type.
                miCommandLine.setDisable(db.getDbCfg() == null || !JdbcParser.supportsCommandLine(db.getDbCfg().getDbType()));

                // Enable Oracle-only menu items
                if (DbTypeEnum.getDbTypeEnum(db.getDbCfg().getDbType()) == DbTypeEnum.Oracle) {
                    // Enable menuitem by style class
                    menuBar.getMenus()
                            .stream()
                            .flatMap(menu -> menu.getItems()
                                    .stream())
                            .filter(menuItem -> menuItem.getStyleClass().contains("oracle-action"))
                            .forEach(menuItem -> menuItem.setDisable(false));
                }

                // Notify active base
                db.activate();

                // Requests a pulse so layout and rendering of the activated base happen promptly.
                Platform.requestNextPulse();

                // Notify status bar to active
                fireEvent(new ViewEvent(ACTIVATE));
            }
        });

        // The permanent connection tab: not closable and marked new-connection, so it is skipped
        // by the loops over database tabs and treated as special.
        Tab curTab = new Tab(tr("NewTab"));
        // The tab cannot be closed
        curTab.setClosable(false);
        curTab.getStyleClass().add("new-connection");
        // The DbManager is published through the static DesktopApp.dbManager; the import, backup,
        // restore and state-restore code in this class reaches it only through that field.
        DesktopApp.dbManager = new DbManager(curTab);
        curTab.setContent(DesktopApp.dbManager);
        mainTabPane.getTabs().add(curTab);
        // Checks feedback tickets for new replies once at startup; the result arrives
        // asynchronously on the FX thread.
        checkIssueTicketUpdates();
        // The remote servers menu item is shown only under the DEV profile.
        miRemoteServers.setVisible("DEV".equals(System.getProperty("profile")));

        // Register window handlers once the scene is available
        Platform.runLater(() -> {
            // Runs after the node has been added to a scene, so getScene and its window are
            // available for the handlers registered below.
            if (!"DEV".equals(System.getProperty("profile"))) {
                miGuides.setVisible(false);
            }

            // Preference events are handled on the window; for SHOW_COMMENT the object view of
            // every Database tab is refreshed.
            getScene().getWindow().addEventHandler(PrefsEvent.SHOW_COMMENT, e -> {
                for (Tab tab : mainTabPane.getTabs()) {
                    if (tab.getStyleClass().contains("new-connection") ||
                            tab.getStyleClass().contains("task-view") ||
                            tab.getStyleClass().contains("prefs-view")) {
                        continue;
                    }

                    if (tab.getContent() instanceof Database db) {
                        db.getObjectView().refresh();
                    }
                }
            });

            // Font changes reach every Base, not only databases: each editor tab's FileBench is
            // found by style class and updated, databases also update their assistant view, and
            // finally the quick query palette, if it has been built.
            getScene().getWindow().addEventHandler(PrefsEvent.FONT_CHANGE, e -> {
                for (Tab tab : mainTabPane.getTabs()) {
                    if (tab.getStyleClass().contains("new-connection") ||
                            tab.getStyleClass().contains("task-view") ||
                            tab.getStyleClass().contains("prefs-view")) {
                        continue;
                    }

                    if (tab.getContent() instanceof Base base) {
                        for (Tab editorTab : base.getEditorTabPane().getTabs()) {
                            // lookup returns the first node in the subtree carrying the style
                            // class, or null when the editor tab holds no file bench.
                            FileBench bench = (FileBench) editorTab.getContent().lookup(".file-bench");
                            if (bench == null) {
                                continue;
                            }

                            bench.updateFont();
                        }

                        if (base instanceof Database db) {
                            db.getAssistantView().updateFont();
                        }
                    }
                }

                if (quickQueryPalette != null) {
                    quickQueryPalette.updateFont();
                }
            });

            // Line wrapping applies only to Database tabs; each editor tab's AbstractBench is
            // found by style class, and tabs without one are skipped.
            getScene().getWindow().addEventHandler(PrefsEvent.LINE_WRAP, e -> {
                for (Tab tab : mainTabPane.getTabs()) {
                    if (tab.getStyleClass().contains("new-connection") ||
                            tab.getStyleClass().contains("task-view") ||
                            tab.getStyleClass().contains("prefs-view")) {
                        continue;
                    }

                    if (!(tab.getContent() instanceof Database db)) {
                        continue;
                    }

                    for (Tab editorTab : db.getEditorTabPane().getTabs()) {
                        AbstractBench bench = (AbstractBench) editorTab.getContent().lookup(".abstract-bench");
                        if (bench == null) {
                            continue;
                        }

                        bench.updateLineWrap();
                    }
                }
            });

            // Auto indent changes are pushed to every AbstractBench of every Database tab, the
            // same way as line wrapping.
            getScene().getWindow().addEventHandler(PrefsEvent.AUTO_INDENT, e -> {
                for (Tab tab : mainTabPane.getTabs()) {
                    if (tab.getStyleClass().contains("new-connection") ||
                            tab.getStyleClass().contains("task-view") ||
                            tab.getStyleClass().contains("prefs-view")) {
                        continue;
                    }

                    if (!(tab.getContent() instanceof Database db)) {
                        continue;
                    }

                    for (Tab editorTab : db.getEditorTabPane().getTabs()) {
                        AbstractBench bench = (AbstractBench) editorTab.getContent().lookup(".abstract-bench");
                        if (bench == null) {
                            continue;
                        }

                        bench.updateAutoIndent();
                    }
                }
            });

            // Tab size changes update each bench; an active bench's status label follows through
            // its tab size binding.
            getScene().getWindow().addEventHandler(PrefsEvent.TAB_SIZE_CHANGE, e -> {
                for (Tab tab : mainTabPane.getTabs()) {
                    if (tab.getStyleClass().contains("new-connection") ||
                            tab.getStyleClass().contains("task-view") ||
                            tab.getStyleClass().contains("prefs-view")) {
                        continue;
                    }

                    if (!(tab.getContent() instanceof Database db)) {
                        continue;
                    }

                    for (Tab editorTab : db.getEditorTabPane().getTabs()) {
                        AbstractBench bench = (AbstractBench) editorTab.getContent().lookup(".abstract-bench");
                        if (bench == null) {
                            continue;
                        }

                        bench.updateTabSize();
                    }
                }
            });

            // The use-space setting is pushed to every Database bench; the indent menu action
            // reads the same preference at each use.
            getScene().getWindow().addEventHandler(PrefsEvent.USE_SPACE, e -> {
                for (Tab tab : mainTabPane.getTabs()) {
                    if (tab.getStyleClass().contains("new-connection") ||
                            tab.getStyleClass().contains("task-view") ||
                            tab.getStyleClass().contains("prefs-view")) {
                        continue;
                    }

                    if (!(tab.getContent() instanceof Database db)) {
                        continue;
                    }

                    for (Tab editorTab : db.getEditorTabPane().getTabs()) {
                        AbstractBench bench = (AbstractBench) editorTab.getContent().lookup(".abstract-bench");
                        if (bench == null) {
                            continue;
                        }

                        bench.updateTabSpaces();
                    }
                }
            });

            // Clearing empties the menu at once and deletes the file; a failed delete is only
            // logged.
            getScene().getWindow().addEventHandler(PrefsEvent.CLEAR_RECENT_FILES, e -> {
                mRecentFiles.getItems().clear();

                File recentFiles = Paths.get(System.getProperty("user.home"), ".sqlife", "recent-files").toFile();
                if (recentFiles.exists()) {
                    try {
                        boolean deleted = recentFiles.delete();
                        if (!deleted) {
                            log.error("Failed to delete recent files");
                        }
                    } catch (Exception ex) {
                        log.error("Failed to delete recent files", ex);
                    }
                }
            });

            // Theme changes re-theme the main scene and every auxiliary stage built so far.
            getScene().getWindow().addEventHandler(PrefsEvent.THEME_CHANGE, e -> applyTheme());
            // Provider changes re-initialise the assistant of every Database tab.
            getScene().getWindow().addEventHandler(PrefsEvent.PROVIDER_CHANGE, e -> {
                for (Tab tab : mainTabPane.getTabs()) {
                    if (tab.getStyleClass().contains("new-connection") ||
                            tab.getStyleClass().contains("task-view") ||
                            tab.getStyleClass().contains("prefs-view")) {
                        continue;
                    }

                    if (tab.getContent() instanceof Database db) {
                        db.getAssistantView().initProvider();
                    }
                }
            });
            // Here no special tabs are filtered out; the instanceof check alone limits the reload
            // to Database tabs.
            getScene().getWindow().addEventHandler(PrefsEvent.MCP_CLIENTS_CHANGE, e -> {
                for (Tab tab : mainTabPane.getTabs()) {
                    if (tab.getContent() instanceof Database db) {
                        db.reloadExternalMcpClients();
                    }
                }
            });

            // Bind cmd/ctrl key
            getScene().addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                // A scene-level filter sees the key before the focused control does; the flag
                // makes key repeats while the shortcut is held act only once.
                if (PlatformUtil.isShortCut(e) && !SHORTCUT_PRESSED.get()) {
                    SHORTCUT_PRESSED.set(true);

                    // The static table and view menus may not exist yet, hence the null checks
                    // before toggling their icons.
                    if (DbObjectTreeCell.tableMenu != null) {
                        DbObjectTreeCell.tableMenu.toggleNewIcon(true);
                    }
                    if (DbObjectTreeCell.viewMenu != null) {
                        DbObjectTreeCell.viewMenu.toggleNewIcon(true);
                    }

                    getCurrentSqlArea().ifPresent(area -> area.toggleNewIcon(true));
                }
            });
            getScene().addEventFilter(KeyEvent.KEY_RELEASED, e -> {
                // Releasing the shortcut resets the flag and switches the icons of the tree menus
                // and the current SQL area back.
                if (PlatformUtil.isShortCut(e) && SHORTCUT_PRESSED.get()) {
                    SHORTCUT_PRESSED.set(false);

                    if (DbObjectTreeCell.tableMenu != null) {
                        DbObjectTreeCell.tableMenu.toggleNewIcon(false);
                    }
                    if (DbObjectTreeCell.viewMenu != null) {
                        DbObjectTreeCell.viewMenu.toggleNewIcon(false);
                    }

                    getCurrentSqlArea().ifPresent(area -> area.toggleNewIcon(false));
                }
            });

            // Rebuilds the View menu whenever the set of tabs changes: old submenus are removed,
            // and one submenu per labelled non-special tab is added, listing that database's
            // editor tabs.
            mainTabPane.getScene().getWindow().addEventHandler(ViewEvent.CHANGED, e -> {
                Platform.runLater(() -> {
                    ObservableList<MenuItem> items = mView.getItems();
                    // Only Menu instances are removed, so fixed plain items in the View menu
                    // survive the rebuild.
                    items.removeIf(mi -> mi instanceof Menu);

                    List<Menu> menus = new ArrayList<>();
                    for (Tab tab : mainTabPane.getTabs()) {
                        if (tab.getStyleClass().contains("new-connection") ||
                                tab.getStyleClass().contains("task-view") ||
                                tab.getStyleClass().contains("prefs-view")) {
                            continue;
                        }

                        // Tabs whose graphic is not a Label get no entry at all; the label text is
                        // used as the submenu title.
                        if (tab.getGraphic() != null && tab.getGraphic() instanceof Label lbl) {
                            String path = lbl.getText();

                            Menu tabMenu = new Menu(path);
                            tabMenu.setId(tab.getId());

                            // Labelled tabs that are not databases still get a submenu, but an
                            // empty one.
                            if (!(tab.getContent() instanceof Database db)) {
                                menus.add(tabMenu);

                                continue;
                            }

                            for (Tab tab1 : db.getEditorTabPane().getTabs()) {
                                // Every editor tab is expected to carry a Label graphic; its text
                                // titles the item, and the item's id matches the editor tab's id
                                // for locateTab.
                                Label lbl1 = (Label) tab1.getGraphic();

                                MenuItem mi = new MenuItem(lbl1.getText());
                                mi.setId(tab1.getId());
                                mi.setOnAction(t -> locateTab(mi.getId()));
                                tabMenu.getItems().add(mi);
                            }

                            menus.add(tabMenu);
                        }
                    }

                    // New submenus go to the top of the View menu, above the plain items kept from
                    // the FXML.
                    items.addAll(0, menus);

                    // Save app state
                    StateManager.stateDebounce.call();
                });
            });

            // The share stage is built once, owned by the main window and window-modal, so it
            // blocks only that window while open.
            shareWindowStage = new Stage();
            shareWindowStage.setTitle(tr("Share.title"));
            shareWindowStage.initModality(Modality.WINDOW_MODAL);
            shareWindowStage.initOwner(getScene().getWindow());
            InputStream inputStream = DesktopApp.class.getResourceAsStream("/sqlife.png");
            if (inputStream != null) {
                shareWindowStage.getIcons().add(new Image(inputStream));
            }
            shareWindow = new ShareWindow();
            shareWindowStage.setScene(new Scene(shareWindow));
            // Each time the stage is shown, the non-blank share defaults from preferences are
            // applied; an unknown duration name makes ShareDuration.valueOf throw.
            shareWindowStage.setOnShown(e -> {
                if (DesktopApp.prefs.getProperty("prefs.share.default-duration") != null &&
                        !DesktopApp.prefs.getProperty("prefs.share.default-duration").isBlank()) {
                    String duration = DesktopApp.prefs.getProperty("prefs.share.default-duration");
                    shareWindow.getCbDuration().setValue(ShareDuration.valueOf(duration));
                }
                if (DesktopApp.prefs.getProperty("prefs.share.default-format") != null &&
                        !DesktopApp.prefs.getProperty("prefs.share.default-format").isBlank()) {
                    String duration = DesktopApp.prefs.getProperty("prefs.share.default-format");
                    shareWindow.getCbFormat().setValue(duration);
                }
                if (DesktopApp.prefs.getProperty("prefs.share.default-password") != null &&
                        !DesktopApp.prefs.getProperty("prefs.share.default-password").isBlank()) {
                    String duration = DesktopApp.prefs.getProperty("prefs.share.default-password");
                    shareWindow.getTfPassword().setText(duration);
                }

                // Without a license email the internet option stays disabled; with one, its
                // disabled state follows the window's busy property.
                if (DesktopApp.prefs.getProperty("license.email") == null ||
                        DesktopApp.prefs.getProperty("license.email").isBlank()) {
                    // The property is unbound first, because setting a bound property directly
                    // throws.
                    shareWindow.getRbInternet().disableProperty().unbind();
                    shareWindow.getRbInternet().setDisable(true);
                } else {
                    shareWindow.getRbInternet().disableProperty().bind(shareWindow.getBusyProperty());
                }
            });

            // Closing the share window drops its reference to the data view.
            shareWindowStage.setOnCloseRequest(e -> shareWindow.setDataView(null));

            // Escape shortcut
            shareWindowStage.getScene().setOnKeyPressed(e -> {
                if (e.getCode().equals(KeyCode.ESCAPE)) {
                    shareWindowStage.hide();
                }
            });
        });

        // Deferred because the scene does not exist yet during initialize.
        Platform.runLater(this::applyTheme);

        // Every 60 seconds a random tip is posted, unless a guide interaction is active or status
        // bar tips are turned off; missing preferences default to on.
        tipTimer = new Timeline(new KeyFrame(Duration.seconds(60), ev -> {
            if (isGuideInteractionActive()) {
                return;
            }

            boolean showTips = Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.tips.show-in-status-bar", "true"));
            if (!showTips) {
                return;
            }

            String tip = TipService.getRandomTip();
            // An empty tip string posts nothing.
            if (!tip.isEmpty()) {
                fireEvent(new MessageEvent(TIP, tip));
            }
        }));
        // Repeats until stopped; resetTipTimer restarts the current cycle from zero.
        tipTimer.setCycleCount(Timeline.INDEFINITE);
        tipTimer.play();

        // The startup tip window waits for the main window's first WINDOW_SHOWN; both the scene
        // step and the show step are skipped while a DPI refresh is in progress.
        sceneProperty().addListener((obs, old, scene) -> {
            if (scene != null) {
                if (UIUtil.isRefreshingDpi) {
                    log.info("Skipping showing tip window on startup due to DPI refresh in progress");
                    return;
                }

                scene.windowProperty().addListener((observable, oldWindow, window) -> {
                    if (window != null) {
                        // The handler stays registered, so it runs on every WINDOW_SHOWN of that
                        // window, and showTipWindowOnStartup then checks the preferences again.
                        window.addEventHandler(WINDOW_SHOWN, e -> {
                            if (UIUtil.isRefreshingDpi) {
                                log.info("Skipping showing tip window on startup due to DPI refresh in progress");
                                return;
                            }

                            Platform.runLater(this::showTipWindowOnStartup);
                        });
                    }
                });
            }
        });
    }

    /**
     * Clears the status bar: each text property is unbound before setText, since setting a bound
     * property throws, and the fields are hidden until the next activation.
     */
    private void turnOffStatus() {
        lblLocation.textProperty().unbind();
        lblLocation.setText("<NONE>");
        lblLocation.setVisible(false);

        lblEncoding.textProperty().unbind();
        lblEncoding.setText(tr("Status.encoding").formatted("<NONE>"));
        lblEncoding.setVisible(false);

        lblTabSize.textProperty().unbind();
        // -1 is the placeholder tab size shown while no bench is active.
        lblTabSize.setText(tr("Status.tabSize").formatted(-1));
        lblTabSize.setVisible(false);

        workSchema.setVisible(false);
    }

    /**
     * Builds two parallel charset lists, one for the encoding label's context menu and one for the
     * Change Encoding menu, both sorted case-insensitively by display name.
     */
    private void setupEncodingContextMenu() {
        ContextMenu contextMenu = new ContextMenu();

        // One entry per available charset, sorted by name
        Charset.availableCharsets().values().stream()
                .sorted((s1, s2) -> s1.displayName().compareToIgnoreCase(s2.displayName()))
                .forEach(charset -> {
                    MenuItem menuItem = new MenuItem(charset.displayName());
                    menuItem.setOnAction(e -> {
                        // Set the charset to the current editor or file
                        getCurrentAbstractBench().ifPresent(b -> b.setCharset(charset));
                    });
                    contextMenu.getItems().add(menuItem);

                    // A second MenuItem is created because a MenuItem has a single parent menu and
                    // cannot be shared between the two menus.
                    menuItem = new MenuItem(charset.displayName());
                    menuItem.setOnAction(e -> {
                        // Set the charset to the current editor or file
                        getCurrentAbstractBench().ifPresent(b -> b.setCharset(charset));
                    });
                    mChangeEncoding.getItems().add(menuItem);
                });

        lblEncoding.setContextMenu(contextMenu);
    }

    /**
     * Applies accelerators from preferences to every direct item of each top-level menu that
     * carries a key-id property, then refreshes the key mappings of every Database tab.
     */
    private void keyMapping() {
        // Handle key mapping for menu items
        menuBar.getMenus().stream()
                .flatMap(menu -> menu.getItems().stream())
                .forEach(menuItem -> {
                    Object val = menuItem.getProperties().get("key-id");
                    if (val == null || val.toString().isBlank()) {
                        return;
                    }

                    String keyId = val.toString();

                    // Set keyboard shortcuts
                    final String keyCombination = getShortcutDisplayText(keyId);
                    // A blank or missing mapping removes any accelerator set earlier.
                    if (keyCombination.isBlank()) {
                        menuItem.setAccelerator(null);
                        return;
                    }

                    try {
                        menuItem.setAccelerator(KeyCombination.keyCombination(keyCombination));
                    } catch (IllegalArgumentException e) {
                        // A text that KeyCombination cannot parse is logged and clears the
                        // accelerator instead of failing the whole pass.
                        log.warn("Invalid keyboard shortcut for {}: {}", keyId, keyCombination, e);
                        menuItem.setAccelerator(null);
                    }
                });

        // Key mapping to CodeArea
        for (Tab tab : mainTabPane.getTabs()) {
            if (tab.getContent() instanceof Database db) {
                db.refreshKeyMappings();
            }
        }
    }

    /**
     * Reads the mapping stored under prefs.key-mapping plus the key id, for example the id run
     * reads prefs.key-mapping.run, and formats it for the current platform.
     */
    public static String getShortcutDisplayText(String keyId) {
        return formatShortcutDisplayText(DesktopApp.prefs.getProperty("prefs.key-mapping." + keyId));
    }

    /**
     * Null or blank mappings become "". On macOS the text is kept as is; elsewhere every
     * "Shortcut" becomes "Ctrl", so "Shortcut+Shift+F" turns into "Ctrl+Shift+F".
     */
    private static String formatShortcutDisplayText(String keyCombination) {
        if (keyCombination == null || keyCombination.isBlank()) {
            return "";
        }

        final String os = System.getProperty("os.name").toLowerCase();
        return os.contains("mac") ? keyCombination : keyCombination.replace("Shortcut", "Ctrl");
    }

    /**
     * Errors go to the report dialog; warnings get a warning alert and every other type an
     * information alert, all application-modal and shown without waiting.
     */
    private void showDialog(MessageEvent e) {
        if (e.getEventType() == ERROR) {
            showErrorDialogWithReport(e);
            return;
        }

        Alert alert;
        if (e.getEventType() == WARN) {
            alert = new Alert(Alert.AlertType.WARNING);
        } else {
            alert = new Alert(Alert.AlertType.INFORMATION);
        }

        alert.setHeaderText(null);
        alert.setContentText(e.getMessage());
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(getScene().getRoot().getScene().getWindow());
        alert.show();
    }

    /**
     * Error alert offering to report the message; showAndWait blocks until the user answers, and
     * only the report button opens the confirmation dialog.
     */
    private void showErrorDialogWithReport(MessageEvent e) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setHeaderText(null);
        alert.setContentText(e.getMessage());
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(getScene().getRoot().getScene().getWindow());

        ButtonType reportButtonType = new ButtonType(tr("Report.issue"), ButtonBar.ButtonData.OTHER);
        ButtonType closeButtonType = new ButtonType(tr("Tip.close"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(reportButtonType, closeButtonType);

        alert.showAndWait().ifPresent(response -> {
            if (response == reportButtonType) {
                showReportConfirmation(e.getMessage(), e.getStacktrace());
            }
        });
    }

    /**
     * Builds an editable Markdown report of the message, stack trace and system details; the user
     * can edit it and add an email, and submission runs on the executor with the result shown on
     * the FX thread.
     */
    private void showReportConfirmation(String message, String stacktrace) {
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initOwner(getScene().getWindow());
        stage.setTitle(tr("Report.issue.title"));

        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime zonedDateTime = Instant.now().atZone(zoneId);
        // The zone name is rendered in US English so every report uses the same wording regardless
        // of the user's locale.
        String timeZoneDisplayText = zoneId.getDisplayName(TextStyle.FULL, Locale.US);
        // Without the jpackage.app-version property the version reads Development; maximum memory
        // is whole megabytes, so 4294967296 bytes gives 4294967296 / 1048576 = 4096.
        String systemInfo = String.format(
                """
                OS: %s %s
                Version: %s
                User: %s
                Region: %s
                Timestamp: %s
                Available Processors: %s
                Max Memory: %d MB
                """,
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("jpackage.app-version", "Development"),
                System.getProperty("user.name"),
                timeZoneDisplayText,
                zonedDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z")),
                Runtime.getRuntime().availableProcessors(),
                Runtime.getRuntime().maxMemory() / (1024 * 1024)
        );

        // A null stack trace is replaced by a translated placeholder so the section is never
        // empty.
        if (stacktrace == null) {
            stacktrace = tr("Report.no.stacktrace");
        }

        String messageToSubmit =
                """
                ## Error Message
                %s

                ## Stacktrace
                %s

                ## System Info
                %s
                """.formatted(message, stacktrace, systemInfo);

        TextArea textArea = new TextArea(messageToSubmit);
        textArea.setEditable(true);
        textArea.setFont(Font.font("monospace", 12));
        textArea.setPrefSize(750, 500);

        TextField emailField = new TextField();
        emailField.setText(DesktopApp.prefs.getProperty("license.email", ""));
        emailField.setPromptText(tr("Feedback.email"));
        emailField.setMaxWidth(Double.MAX_VALUE);

        Button cancelButton = new Button(tr("Task.cancel"));
        Button reportButton = new Button(tr("Report.issue.submit"));

        cancelButton.setOnAction(e -> stage.close());
        // Both buttons are disabled at once to prevent a second submission; they stay disabled
        // because the stage closes when the task finishes.
        reportButton.setOnAction(e -> {
            reportButton.setDisable(true);
            cancelButton.setDisable(true);

            // The title is one line: line breaks become spaces, and text over 100 characters is
            // cut to 97 plus "...", so a 150-character message yields a 100-character title.
            String cleanedMessage = message.replace('\n', ' ').replace('\r', ' ').trim();
            if (cleanedMessage.length() > 100) {
                cleanedMessage = cleanedMessage.substring(0, 97) + "...";
            }
            final String ticketTitle = "[ERROR] " + cleanedMessage;
            String email = emailField.getText().trim();
            String body = textArea.getText();
            // The email is read from the field at click time and appended under its own heading
            // only when it is not blank.
            if (!email.isEmpty()) {
                body = body + "\n\n## Contact Email\n" + email;
            }
            final String ticketMessage = body;

            ThreadPoolUtil.EXECUTOR.submit(() -> {
                // A null issue number means the submission failed, and then nothing is saved
                // locally.
                Long issueNumber = GitHubIssueAppender.reportIssueWithNumber(ticketTitle, ticketMessage);
                boolean submitted = issueNumber != null;
                boolean saved = false;

                if (submitted) {
                    IssueTicket ticket = new IssueTicket();
                    ticket.setNumber(issueNumber);
                    ticket.setTitle(ticketTitle);
                    ticket.setBody(ticketMessage);

                    try {
                        // A non-200 response, or a RuntimeException, leaves saved false; the issue
                        // still exists remotely but is not in the local ticket list.
                        saved = DesktopApp.client.saveIssueTicket(ticket).getCode() == 200;
                    } catch (RuntimeException ex) {
                        log.warn("Issue #{} was submitted but could not be saved locally", issueNumber, ex);
                    }
                }

                final boolean issueSaved = saved;
                Platform.runLater(() -> {
                    stage.close();

                    // Ticket counts are refreshed only when the ticket was stored locally.
                    if (issueSaved) {
                        checkIssueTicketUpdates();
                    }

                    // Not submitted gives an error alert; submitted and saved an information
                    // alert; submitted but not saved a warning.
                    Alert alert = new Alert(submitted ? (issueSaved ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING) : Alert.AlertType.ERROR);
                    alert.setHeaderText(null);
                    alert.setContentText(submitted
                            ? tr(issueSaved ? "Tickets.submitted" : "Tickets.submittedSaveFailed").formatted(issueNumber)
                            : tr("Report.issue.fail")
                    );
                    alert.initModality(Modality.APPLICATION_MODAL);
                    alert.initOwner(getScene().getWindow());
                    alert.show();
                });
            });
        });

        HBox buttonBox = new HBox(10, cancelButton, reportButton);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setPadding(new Insets(10, 0, 0, 0));

        Label descLabel = new Label(tr("Report.issue.review"));

        VBox contentBox = new VBox(10, descLabel, emailField, textArea, buttonBox);
        contentBox.setPadding(new Insets(15));
        // The text area takes all extra vertical space as the dialog grows.
        VBox.setVgrow(textArea, javafx.scene.layout.Priority.ALWAYS);

        Scene dialogScene = new Scene(contentBox);
        // The dialog has its own scene, so the current theme has to be applied to it explicitly.
        UIUtil.applyThemeToScene(dialogScene, DesktopApp.prefs.getProperty("prefs.generic.theme", "Light"));

        stage.setScene(dialogScene);
        stage.setMinWidth(500);
        stage.setMinHeight(400);
        stage.show();
    }

    /**
     * Copies the last status message; the user data is a MessageEvent for info, warning and error
     * messages and a String for tips, and anything else or null copies nothing.
     */
    private void copyMessageToClipboard() {
        Object message = lblMessage.getUserData();
        if (message == null) {
            return;
        }

        String text;
        if (message instanceof MessageEvent) {
            text = ((MessageEvent) message).getMessage();
        } else if (message instanceof String) {
            text = (String) message;
        } else {
            return;
        }

        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);
    }

    /**
     * Copies the label's current text, which is <NONE> while no bench is active.
     */
    private void copyLocationToClipboard() {
        String message = lblLocation.getText();

        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(message);
        clipboard.setContent(content);
    }

    /**
     * Empty when no tab is selected, when the connection tab is selected, or when the tab's
     * content is not a Base, such as the task or preferences views.
     */
    private Optional<Base> getCurrentBase() {
        Tab current = mainTabPane.getSelectionModel().getSelectedItem();

        if (current == null) {
            return Optional.empty();
        }

        if (current.getStyleClass().contains("new-connection")) {
            return Optional.empty();
        }

        if (!(current.getContent() instanceof Base base)) {
            return Optional.empty();
        }

        return Optional.of(base);
    }

    /**
     * Same checks as getCurrentBase, but the content must be a Database.
     */
    private Optional<Database> getCurrentDatabase() {
        Tab current = mainTabPane.getSelectionModel().getSelectedItem();

        if (current == null) {
            return Optional.empty();
        }

        if (current.getStyleClass().contains("new-connection")) {
            return Optional.empty();
        }

        if (!(current.getContent() instanceof Database db)) {
            return Optional.empty();
        }

        return Optional.of(db);
    }

    /**
     * Finds the bench by the workbench id inside the selected editor tab of the current Database;
     * the node with that id is expected to be a WorkBench.
     */
    private Optional<WorkBench> getCurrentWorkbench() {
        Optional<Database> optDb = getCurrentDatabase();
        if (optDb.isEmpty()) {
            return Optional.empty();
        }

        Database db = optDb.get();

        Tab current = db.getEditorTabPane().getSelectionModel().getSelectedItem();
        if (current == null) {
            return Optional.empty();
        }

        WorkBench bench = (WorkBench) current.getContent().lookup("#workbench");
        if (bench == null) {
            return Optional.empty();
        }

        return Optional.of(bench);
    }

    /**
     * Works for any Base, not only databases, so file commands also reach benches of other base
     * types; the bench is found by the file-bench style class.
     */
    private Optional<FileBench<?>> getCurrentFileBench() {
        Optional<Base> optBase = getCurrentBase();
        if (optBase.isEmpty()) {
            return Optional.empty();
        }

        Base base = optBase.get();

        Tab current = base.getEditorTabPane().getSelectionModel().getSelectedItem();
        if (current == null) {
            return Optional.empty();
        }

        FileBench bench = (FileBench) current.getContent().lookup(".file-bench");
        if (bench == null) {
            return Optional.empty();
        }

        return Optional.of(bench);
    }

    /**
     * Limited to Database tabs; the bench is found by the abstract-bench style class in the
     * selected editor tab.
     */
    private Optional<AbstractBench<?>> getCurrentAbstractBench() {
        Optional<Database> optDb = getCurrentDatabase();
        if (optDb.isEmpty()) {
            return Optional.empty();
        }

        Database db = optDb.get();

        Tab current = db.getEditorTabPane().getSelectionModel().getSelectedItem();
        if (current == null) {
            return Optional.empty();
        }

        AbstractBench bench = (AbstractBench) current.getContent().lookup(".abstract-bench");
        if (bench == null) {
            return Optional.empty();
        }

        return Optional.of(bench);
    }

    /**
     * Empty whenever no file bench is current or the bench has no editor area, which turns every
     * editing menu command into a no-op.
     */
    private Optional<CodeArea> getCurrentCodeArea() {
        Optional<FileBench<?>> optBench = getCurrentFileBench();
        if (optBench.isEmpty()) {
            return Optional.empty();
        }

        FileBench<?> bench = optBench.get();

        CodeArea editorArea = bench.getEditorArea();
        if (editorArea == null) {
            return Optional.empty();
        }

        return Optional.of(editorArea);
    }

    /**
     * The SQL area of the current workbench; used to toggle the new-item icon while the shortcut
     * key is held.
     */
    private Optional<SqlArea> getCurrentSqlArea() {
        Optional<WorkBench> optBench = getCurrentWorkbench();
        if (optBench.isEmpty()) {
            return Optional.empty();
        }

        WorkBench bench = optBench.get();

        SqlArea sqlArea = bench.getSqlArea();
        if (sqlArea == null) {
            return Optional.empty();
        }

        return Optional.of(sqlArea);
    }

    /**
     * Selects both the outer database tab and the editor tab whose id matches; the first match
     * wins, and an unknown id changes nothing.
     */
    private void locateTab(String tabId) {
        for (Tab tab : mainTabPane.getTabs()) {
            if (tab.getStyleClass().contains("new-connection") ||
                    tab.getStyleClass().contains("task-view") ||
                    tab.getStyleClass().contains("prefs-view")) {
                continue;
            }

            if (tab.getContent() instanceof Database db) {
                TabPane editorTabPane = db.getEditorTabPane();
                for (Tab editorTab : editorTabPane.getTabs()) {
                    if (editorTab.getId().equals(tabId)) {
                        mainTabPane.getSelectionModel().select(tab);
                        editorTabPane.getSelectionModel().select(editorTab);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Exposes the Run item's disable property so callers can bind it to their running state.
     */
    public BooleanProperty disableRunProperty() {
        return miRun.disableProperty();
    }

    /**
     * Exposes the Stop item's disable property in the same way as the Run item.
     */
    public BooleanProperty disableStopProperty() {
        return miStop.disableProperty();
    }

    @FXML
    private void onMenuNewFileClick(ActionEvent ev) {
        // Passing all nulls and false asks the base for a new, empty file.
        getCurrentBase().ifPresent(b -> b.createNewFile(null, null, false, null));
    }

    @FXML
    private void onMenuOpenFileClick(ActionEvent ev) {
        getCurrentDatabase().ifPresent(Database::openFile);
    }

    @FXML
    private void onMenuSaveFileClick(ActionEvent ev) {
        // Save and Save As act only inside Database tabs, because they go through
        // getCurrentAbstractBench.
        getCurrentAbstractBench().ifPresent(FileBench::saveFile);
    }

    @FXML
    private void onMenuSaveFileAsClick(ActionEvent ev) {
        getCurrentAbstractBench().ifPresent(FileBench::saveFileAs);
    }

    /**
     * Imports connections from a chosen .ora file into the connection manager; a cancelled dialog
     * or a missing file does nothing.
     */
    @FXML
    private void onMenuImportTnsClick(ActionEvent ev) {
        Stage window = (Stage) getScene().getWindow();

        FileDialog fileChooser = new FileDialog();
        fileChooser.setTitle(tr("Menu.openFile"));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(tr("File.type.ora"), "*.ora"),
                new FileChooser.ExtensionFilter(tr("File.type.all"), "*.*")
        );

        File file = fileChooser.showOpenDialog(window);
        if (file == null || !file.exists()) {
            return;
        }

        DesktopApp.dbManager.importTns(file);
    }

    @FXML
    private void onMenuImportJdbcClick(ActionEvent ev) {
        // The import, backup and restore actions are all delegated to the connection manager
        // published in DesktopApp.dbManager.
        DesktopApp.dbManager.importJdbc();
    }

    @FXML
    private void onMenuImportDbeaverClick(ActionEvent ev) {
        DesktopApp.dbManager.importDbeaver();
    }

    @FXML
    private void onMenuImportNavicatClick(ActionEvent ev) {
        DesktopApp.dbManager.importNavicat();
    }

    @FXML
    private void onMenuBackupClick(ActionEvent ev) {
        DesktopApp.dbManager.backup();
    }

    @FXML
    public void onMenuRestoreClick(ActionEvent ev) {
        DesktopApp.dbManager.restore();
    }

    @FXML
    private void onMenuPrefsClick(ActionEvent ev) {
        showPrefsTab();
    }

    /**
     * close() disconnects every tab first; if any tab refuses, the event is consumed and the
     * window stays open, otherwise a close request is fired on the window.
     */
    @FXML
    private void onMenuExitClick(ActionEvent ev) {
        if (!close()) {
            ev.consume();

            return;
        }

        getScene().getWindow().fireEvent(new WindowEvent(getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * Editing commands act only while the editor has focus, so an accelerator pressed in another
     * control does not change the editor; redo does not check editability.
     */
    @FXML
    private void onMenuRedoClick(ActionEvent ev) {
        getCurrentCodeArea().ifPresent(c -> {
            if (!c.isFocused()) {
                return;
            }

            c.redo();
        });
    }

    /**
     * Undo requires both focus and an editable editor, so read-only editors keep their content.
     */
    @FXML
    private void onMenuUndoClick(ActionEvent ev) {
        getCurrentCodeArea().ifPresent(c -> {
            if (!c.isFocused()) {
                return;
            }

            if (!c.isEditable()) {
                return;
            }

            c.undo();
        });
    }

    @FXML
    private void onMenuCutClick(ActionEvent ev) {
        getCurrentCodeArea().ifPresent(c -> {
            if (!c.isFocused()) {
                return;
            }

            if (!c.isEditable()) {
                return;
            }

            // Cut also requires focus and editability; the code area decides what is cut when
            // nothing is selected.
            c.cutSelectionOrCurrentLine();
        });
    }

    @FXML
    private void onMenuCopyClick(ActionEvent ev) {
        getCurrentCodeArea().ifPresent(c -> {
            if (!c.isFocused()) {
                return;
            }

            // Copy only needs focus, so it also works in read-only editors.
            c.copy();
        });
    }

    @FXML
    private void onMenuPasteClick(ActionEvent ev) {
        getCurrentCodeArea().ifPresent(c -> {
            if (!c.isFocused()) {
                return;
            }

            if (!c.isEditable()) {
                return;
            }

            c.paste();
        });
    }

    @FXML
    private void onMenuIndentClick(ActionEvent ev) {
        getCurrentCodeArea().ifPresent(c -> {
            if (!c.isFocused()) {
                return;
            }

            if (!c.isEditable()) {
                return;
            }

            // The use-space preference is read on each call; a missing value parses to false.
            boolean useSpace = Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.use-space"));

            c.indent(useSpace);
        });
    }

    @FXML
    private void onMenuUnIndentClick(ActionEvent ev) {
        getCurrentCodeArea().ifPresent(c -> {
            if (!c.isFocused()) {
                return;
            }

            if (!c.isEditable()) {
                return;
            }

            c.unIndent();
        });
    }

    @FXML
    private void onMenuUpperCaseClick(ActionEvent ev) {
        getCurrentCodeArea().ifPresent(c -> {
            if (!c.isFocused()) {
                return;
            }

            if (!c.isEditable()) {
                return;
            }

            c.upperCase();
        });
    }

    @FXML
    private void onMenuLowerCaseClick(ActionEvent ev) {
        getCurrentCodeArea().ifPresent(c -> {
            if (!c.isFocused()) {
                return;
            }

            if (!c.isEditable()) {
                return;
            }

            c.lowerCase();
        });
    }

    @FXML
    private void onMenuCamelCaseClick(ActionEvent ev) {
        getCurrentCodeArea().ifPresent(c -> {
            if (!c.isFocused()) {
                return;
            }

            if (!c.isEditable()) {
                return;
            }

            c.camelCase();
        });
    }

    @FXML
    private void onMenuCommentClick(ActionEvent ev) {
        getCurrentCodeArea().ifPresent(c -> {
            if (!c.isFocused()) {
                return;
            }

            if (!c.isEditable()) {
                return;
            }

            c.toggleComment();
        });
    }

    @FXML
    private void onMenuFormatClick(ActionEvent ev) {
        getCurrentCodeArea().ifPresent(c -> {
            if (!c.isFocused()) {
                return;
            }

            if (!c.isEditable()) {
                return;
            }

            c.format();
        });
    }

    @FXML
    private void onMenuFindClick(ActionEvent ev) {
        // Find and Replace open the same finder, with false for find only and true for replace.
        getCurrentFileBench().ifPresent(f -> f.showFinder(false));
    }

    @FXML
    private void onMenuReplaceClick(ActionEvent ev) {
        getCurrentFileBench().ifPresent(f -> f.showFinder(true));
    }

    /**
     * The palette is created once on first use and then only toggled between shown and hidden.
     */
    public void toggleQuickQueryPalette() {
        if (quickQueryPalette == null) {
            quickQueryPalette = new QuickQueryPalette();
        }

        quickQueryPalette.toggle();
    }

    @FXML
    public void onMenuQuickQueryClick(ActionEvent ev) {
        toggleQuickQueryPalette();
    }

    /**
     * The history stage is built once; on every opening its target editor is set to the current
     * code area, or null when none is current.
     */
    @FXML
    public void onMenuSqlHistoryClick(ActionEvent ev) {
        if (sqlHistoryStage == null) {
            sqlHistoryStage = new Stage();
            sqlHistoryStage.setTitle(tr("History.title"));
            InputStream inputStream = DesktopApp.class.getResourceAsStream("/sqlife.png");
            if (inputStream != null) {
                sqlHistoryStage.getIcons().add(new Image(inputStream));
            }
            sqlHistoryStage.initModality(Modality.WINDOW_MODAL);
            sqlHistoryStage.initOwner(getScene().getWindow());
            sqlHistoryStage.setScene(new Scene(new SqlHistoryWindow()));

            // Escape shortcut
            sqlHistoryStage.getScene().setOnKeyPressed(e -> {
                if (e.getCode().equals(KeyCode.ESCAPE)) {
                    sqlHistoryStage.hide();
                }
            });

            String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
            UIUtil.applyThemeToScene(sqlHistoryStage.getScene(), theme);
        }

        SqlHistoryWindow window = (SqlHistoryWindow) sqlHistoryStage.getScene().getRoot();
        window.setEditorArea(getCurrentCodeArea().orElse(null));
        sqlHistoryStage.show();
    }

    /**
     * The share history stage is built once; its database is updated only when a Database tab is
     * selected, otherwise it keeps the previous one.
     */
    @FXML
    public void onMenuShareHistoryClick(ActionEvent ev) {
        if (shareHistoryStage == null) {
            shareHistoryStage = new Stage();
            shareHistoryStage.setTitle(tr("Share.title"));
            InputStream inputStream = DesktopApp.class.getResourceAsStream("/sqlife.png");
            if (inputStream != null) {
                shareHistoryStage.getIcons().add(new Image(inputStream));
            }
            shareHistoryStage.initModality(Modality.WINDOW_MODAL);
            shareHistoryStage.initOwner(getScene().getWindow());
            shareHistoryStage.setScene(new Scene(new ShareHistoryWindow()));

            // Escape shortcut
            shareHistoryStage.getScene().setOnKeyPressed(e -> {
                if (e.getCode().equals(KeyCode.ESCAPE)) {
                    shareHistoryStage.hide();
                }
            });

            String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
            UIUtil.applyThemeToScene(shareHistoryStage.getScene(), theme);
        }

        getCurrentDatabase().ifPresent(db ->
                ((ShareHistoryWindow) shareHistoryStage.getScene().getRoot()).setDatabase(db)
        );
        shareHistoryStage.show();
    }

    @FXML
    private void onMenuRunClick(ActionEvent ev) {
        // Runs the current file bench with false and no extra argument.
        getCurrentFileBench().ifPresent(b -> b.execute(false, null));
    }

    @FXML
    private void onMenuStopClick(ActionEvent ev) {
        getCurrentFileBench().ifPresent(FileBench::stop);
    }

    @FXML
    private void onMenuCommitClick(ActionEvent ev) {
        // Commit is applied to each of the current workbench, SQL executor and data importer that
        // is present, so one click can commit all three.
        getCurrentWorkbench().ifPresent(WorkBench::commit);
        getCurrentDatabase().flatMap(Database::getSqlExecutor).ifPresent(SqlExecutor::commit);
        getCurrentDatabase().flatMap(Database::getDataImporter).ifPresent(DataImporter::commit);
    }

    @FXML
    private void onMenuRollbackClick(ActionEvent ev) {
        // Rollback goes to the same three targets as commit, each only if present.
        getCurrentWorkbench().ifPresent(WorkBench::rollback);
        getCurrentDatabase().flatMap(Database::getSqlExecutor).ifPresent(SqlExecutor::rollback);
        getCurrentDatabase().flatMap(Database::getDataImporter).ifPresent(DataImporter::rollback);
    }

    @FXML
    private void onMenuExplainClick(ActionEvent ev) {
        getCurrentWorkbench().ifPresent(WorkBench::explain);
    }

    @FXML
    private void onMenuObjectBrowserClick(ActionEvent ev) {
        // Browser, exporter, importer, runner, viewer and lock views are opened by passing null to
        // the current Database's create methods.
        getCurrentDatabase().ifPresent(db -> db.createObjectBrowser(null));
    }

    @FXML
    private void onMenuExportObjectClick(ActionEvent ev) {
        getCurrentDatabase().ifPresent(db -> db.createObjectExporter(null));
    }

    @FXML
    private void onMenuCompareObjectClick(ActionEvent ev) {
        showSchemaComparisonTab();
    }

    @FXML
    private void onMenuExportDataClick(ActionEvent ev) {
        getCurrentDatabase().ifPresent(db -> db.createDataExporter(null));
    }

    @FXML
    private void onMenuImportDataClick(ActionEvent ev) {
        getCurrentDatabase().ifPresent(db -> db.createDataImporter(null));
    }

    @FXML
    private void onMenuSqlRunnerClick(ActionEvent ev) {
        getCurrentDatabase().ifPresent(db -> db.createSqlRunner(null));
    }

    @FXML
    private void onMenuCmdClick(ActionEvent ev) {
        getCurrentDatabase().ifPresent(Database::openCommandLine);
    }

    @FXML
    private void onMenuOracleSchedulerClick(ActionEvent ev) {
        getCurrentDatabase().ifPresent(Database::createOracleScheduler);
    }

    @FXML
    private void onMenuDocViewerClick(ActionEvent ev) {
        getCurrentDatabase().ifPresent(db -> db.createDocViewer(null));
    }

    @FXML
    private void onMenuLocksClick(ActionEvent ev) {
        getCurrentDatabase().ifPresent(db -> db.createLocksView(null));
    }

    @FXML
    private void onMenuInfoClick(ActionEvent ev) {
        getCurrentDatabase().ifPresent(Database::openInfoView);
    }

    @FXML
    private void onMenuTasksClick(ActionEvent ev) {
        showTasksTab();
    }

    @FXML
    private void onMenuPluginsClick(ActionEvent ev) {
        showPluginsTab();
    }

    /**
     * An existing task tab is selected instead of adding a second one; the TaskView instance
     * outlives its tab and is reused when the tab is opened again.
     */
    public void showTasksTab() {
        for (Tab tab : mainTabPane.getTabs()) {
            if (tab.getContent() instanceof TaskView) {
                mainTabPane.getSelectionModel().select(tab);

                return;
            }
        }

        if (taskView == null) {
            taskView = new TaskView();
        }

        Tab curTab = new Tab(tr("Menu.tasks"));
        curTab.setContent(taskView);
        curTab.setGraphic(Icons.of(MaterialDesignL.LIST_BOX));
        curTab.setClosable(true);
        // The tab is selected before asking TaskView.close, so any prompt refers to the visible
        // tab; a false answer consumes the event and keeps the tab open.
        curTab.setOnCloseRequest(ev -> {
            curTab.getTabPane().getSelectionModel().select(curTab);

            if (!taskView.close()) {
                ev.consume();
            }
        });

        mainTabPane.getTabs().add(curTab);
        mainTabPane.getSelectionModel().select(curTab);
    }

    /**
     * A new SchemaComparison is created whenever no comparison tab exists; closing asks sc.close
     * and is vetoed when it returns false.
     */
    public void showSchemaComparisonTab() {
        for (Tab tab : mainTabPane.getTabs()) {
            if (tab.getContent() instanceof SchemaComparison) {
                mainTabPane.getSelectionModel().select(tab);

                return;
            }
        }

        Tab curTab = new Tab(tr("Menu.compareObject"));
        SchemaComparison sc = new SchemaComparison();
        curTab.setContent(sc);
        curTab.setGraphic(Icons.of(MaterialDesignF.FILE_COMPARE));
        curTab.setClosable(true);
        curTab.setOnCloseRequest(ev -> {
            curTab.getTabPane().getSelectionModel().select(curTab);

            if (!sc.close()) {
                ev.consume();
            }
        });

        mainTabPane.getTabs().add(curTab);
        mainTabPane.getSelectionModel().select(curTab);
    }

    /**
     * The preferences view is reused between openings; its prefs-view class disables the database
     * menu items while it is selected, and it has no close veto.
     */
    public void showPrefsTab() {
        for (Tab tab : mainTabPane.getTabs()) {
            if (tab.getContent() instanceof PrefsWindow) {
                mainTabPane.getSelectionModel().select(tab);

                return;
            }
        }

        if (prefsWindow == null) {
            prefsWindow = new PrefsWindow();
        }

        Tab curTab = new Tab(tr("Prefs.title"));
        curTab.setContent(prefsWindow);
        curTab.setGraphic(Icons.of(MaterialDesignC.COG));
        curTab.getStyleClass().add("prefs-view");
        curTab.setClosable(true);

        mainTabPane.getTabs().add(curTab);
        mainTabPane.getSelectionModel().select(curTab);
    }

    /**
     * A fresh downloader is created for each new tab, and its close can veto the tab's close.
     */
    public void showPluginsTab() {
        for (Tab tab : mainTabPane.getTabs()) {
            if (tab.getContent() instanceof PluginDownloader) {
                mainTabPane.getSelectionModel().select(tab);

                return;
            }
        }

        PluginDownloader pluginDownloader = new PluginDownloader();
        Tab curTab = new Tab(tr("Menu.plugins"));
        curTab.setContent(pluginDownloader);
        curTab.setGraphic(Icons.of(MaterialDesignF.FLASK));
        curTab.setClosable(true);
        curTab.setOnCloseRequest(ev -> {
            curTab.getTabPane().getSelectionModel().select(curTab);

            if (!pluginDownloader.close()) {
                ev.consume();
            }
        });

        mainTabPane.getTabs().add(curTab);
        mainTabPane.getSelectionModel().select(curTab);
    }

    /**
     * Plugin tabs are keyed by "plugin:" plus the id in their user data, so the id x uses
     * plugin:x; an existing tab is selected, and an unknown plugin posts an error.
     */
    public void showPluginTab(String tabId) {
        String tabKey = "plugin:" + tabId;
        for (Tab tab : mainTabPane.getTabs()) {
            if (tabKey.equals(tab.getUserData())) {
                mainTabPane.getSelectionModel().select(tab);
                return;
            }
        }

        Optional<TabPlugin> plugin = DesktopApp.pluginManager.getTabPlugin(tabId);
        if (plugin.isEmpty()) {
            fireEvent(new MessageEvent(ERROR, "Plugin tab is unavailable: " + tabId));
            return;
        }

        Tab tab = plugin.get().createTab();
        // A plugin tab without text takes the plugin's display name.
        if (tab.getText() == null || tab.getText().isBlank()) {
            tab.setText(plugin.get().getDisplayName());
        }
        tab.setClosable(true);
        tab.setUserData(tabKey);
        mainTabPane.getTabs().add(tab);
        mainTabPane.getSelectionModel().select(tab);
    }

    /**
     * Removes the first tab with the matching key straight from the list, without going through
     * the tab's close-request handler.
     */
    public void closePluginTab(String tabId) {
        String tabKey = "plugin:" + tabId;
        Iterator<Tab> it = mainTabPane.getTabs().iterator();
        while (it.hasNext()) {
            if (tabKey.equals(it.next().getUserData())) {
                it.remove();
                break;
            }
        }
    }

    /**
     * True when any tab carries the "plugin:" key for this id.
     */
    public boolean hasPluginTab(String tabId) {
        String tabKey = "plugin:" + tabId;
        return mainTabPane.getTabs().stream().anyMatch(tab -> tabKey.equals(tab.getUserData()));
    }

    /**
     * Removes the first tab whose content is this exact node, compared by identity.
     */
    public void closeTab(Node content) {
        Iterator<Tab> it = mainTabPane.getTabs().iterator();
        while (it.hasNext()) {
            if (it.next().getContent() == content) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Restarts the 60-second countdown; the null check covers messages posted before the timer is
     * created later in initialize.
     */
    private void resetTipTimer() {
        if (tipTimer != null) {
            tipTimer.playFromStart();
        }
    }

    /**
     * The startup tip window is skipped while a guide interaction runs or when tips on startup are
     * disabled; a missing preference counts as enabled.
     */
    private void showTipWindowOnStartup() {
        if (isGuideInteractionActive()) {
            return;
        }

        boolean showTips = Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.tips.show-on-startup", "true"));
        if (!showTips) {
            return;
        }

        showTipWindow();
    }

    @FXML
    public void onMenuTipsClick(ActionEvent ev) {
        showTipWindow();
    }

    /**
     * Builds a new tip stage whenever the previous one was hidden, since hiding resets the field
     * to null; toFront raises a window that is already open.
     */
    public void showTipWindow() {
        if (tipStage == null) {
            tipStage = new Stage();
            tipStage.setTitle(tr("Tip.title"));
            tipStage.initModality(Modality.WINDOW_MODAL);
            InputStream inputStream = DesktopApp.class.getResourceAsStream("/sqlife.png");
            if (inputStream != null) {
                tipStage.getIcons().add(new Image(inputStream));
            }
            tipStage.initOwner(getScene().getWindow());
            tipStage.setScene(new Scene(new TipWindow()));

            // Escape shortcut
            tipStage.getScene().setOnKeyPressed(e -> {
                if (e.getCode().equals(KeyCode.ESCAPE)) {
                    tipStage.hide();
                }
            });

            tipStage.setOnHidden(e -> tipStage = null);
            String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
            UIUtil.applyThemeToScene(tipStage.getScene(), theme);
        }
        tipStage.show();
        tipStage.toFront();
    }

    @FXML
    private void onMenuGuidesClick(ActionEvent ev) {
        showGuideCenter();
    }

    /**
     * The guide center is reused when already open; otherwise the guide catalog is loaded from the
     * bundled index and shown in a new closable tab.
     */
    public void showGuideCenter() {
        for (Tab tab : mainTabPane.getTabs()) {
            if (tab.getContent() instanceof GuideCenter) {
                mainTabPane.getSelectionModel().select(tab);

                return;
            }
        }

        GuideCatalog catalog = GuideCatalog.load(GuideCatalog.class, "com/evdero/sqlife/guides/guide-index.yaml");
        Tab curTab = new Tab(tr("GuideCenter.title"));
        curTab.setContent(new GuideCenter(catalog, DesktopApp.guideService));
        curTab.setGraphic(Icons.of(MaterialDesignB.BOOK_EDUCATION));
        curTab.setClosable(true);
        mainTabPane.getTabs().add(curTab);
        mainTabPane.getSelectionModel().select(curTab);
    }

    @FXML
    private void onMenuAboutClick(ActionEvent ev) {
        if (aboutStage == null) {
            aboutStage = new Stage();
            aboutStage.setTitle(tr("About.title"));
            aboutStage.initModality(Modality.WINDOW_MODAL);
            InputStream inputStream = DesktopApp.class.getResourceAsStream("/sqlife.png");
            if (inputStream != null) {
                aboutStage.getIcons().add(new Image(inputStream));
            }
            aboutStage.initOwner(getScene().getWindow());
            aboutStage.setScene(new Scene(new AboutWindow()));

            // Escape shortcut
            aboutStage.getScene().setOnKeyPressed(e -> {
                if (e.getCode().equals(KeyCode.ESCAPE)) {
                    aboutStage.hide();
                }
            });

            String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
            UIUtil.applyThemeToScene(aboutStage.getScene(), theme);
        }

        aboutStage.show();
    }

    /**
     * Opens the help page in a browser: Linux launches xdg-open as a process, other systems use
     * Desktop.browse; nothing happens when the Desktop API is unsupported, and failures are only
     * logged.
     */
    @FXML
    private void onMenuHelpClick(ActionEvent ev) {
        if (Desktop.isDesktopSupported()) {
            String os = System.getProperty("os.name").toLowerCase();
            try {
                if (os.contains("linux")) {
                    // Try to use xdg-open on Linux
                    Runtime.getRuntime().exec(new String[]{"xdg-open", "https://docs.example/help"});
                } else {
                    // Use the standard Desktop API
                    Desktop.getDesktop().browse(new URI("https://docs.example/help"));
                }
            } catch (Exception e) {
                log.error("Open web site failed", e);
            }
        }
    }

    /**
     * Built once and reused, like the About stage.
     */
    @FXML
    private void onMenuLicenseClick(ActionEvent ev) {
        if (licenseStage == null) {
            licenseStage = new Stage();
            licenseStage.setTitle(tr("License.title"));
            licenseStage.initModality(Modality.WINDOW_MODAL);
            InputStream inputStream = DesktopApp.class.getResourceAsStream("/sqlife.png");
            if (inputStream != null) {
                licenseStage.getIcons().add(new Image(inputStream));
            }
            licenseStage.initOwner(getScene().getWindow());
            licenseStage.setScene(new Scene(new LicenseWindow()));

            // Escape shortcut
            licenseStage.getScene().setOnKeyPressed(e -> {
                if (e.getCode().equals(KeyCode.ESCAPE)) {
                    licenseStage.hide();
                }
            });

            String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
            UIUtil.applyThemeToScene(licenseStage.getScene(), theme);
        }

        licenseStage.show();
    }

    /**
     * The feedback window receives checkIssueTicketUpdates as a callback so the ticket counts can
     * be refreshed from there.
     */
    @FXML
    private void onMenuFeedbackClick(ActionEvent ev) {
        if (feedbackStage == null) {
            feedbackStage = new Stage();
            feedbackStage.setTitle(tr("Feedback.title"));
            feedbackStage.initModality(Modality.WINDOW_MODAL);
            feedbackStage.initOwner(getScene().getWindow());
            feedbackStage.setScene(new Scene(new FeedbackWindow(this::checkIssueTicketUpdates)));

            // Escape shortcut
            feedbackStage.getScene().setOnKeyPressed(e -> {
                if (e.getCode().equals(KeyCode.ESCAPE)) {
                    feedbackStage.hide();
                }
            });

            String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
            UIUtil.applyThemeToScene(feedbackStage.getScene(), theme);
        }

        feedbackStage.show();
    }

    /**
     * Appends the unread count when it is positive: three unread give the title followed by "
     * (3)", zero gives the bare title.
     */
    private String issueTicketsTitle() {
        return tr("Tickets.title") + (unreadIssueTickets > 0 ? " (" + unreadIssueTickets + ")" : "");
    }

    /**
     * Stores the count and updates both the menu item and the title of the tickets tab, if that
     * tab is open.
     */
    private void updateIssueTicketUnreadCount(int unreadReplies) {
        unreadIssueTickets = unreadReplies;
        miIssueTickets.setText(issueTicketsTitle());

        if (issueTickets != null) {
            mainTabPane.getTabs().stream()
                    .filter(tab -> tab.getContent() == issueTickets)
                    .forEach(tab -> tab.setText(issueTicketsTitle()));
        }
    }

    /**
     * Refreshes tickets on the executor and handles the result on the FX thread: failures are only
     * logged, otherwise the unread count, new-reply toast and open ticket view are updated.
     */
    private void checkIssueTicketUpdates() {
        CompletableFuture.supplyAsync(
                () -> new IssueTicketService(DesktopApp.client, GitHubIssueAppender::configuredClient).refresh(),
                ThreadPoolUtil.EXECUTOR
        ).whenComplete((result, throwable) -> Platform.runLater(() -> {
            if (throwable != null) {
                log.warn("Failed to check feedback ticket updates", throwable);

                return;
            }

            // The unread count is the number of tickets with unread replies, not the number of
            // replies.
            updateIssueTicketUnreadCount((int) result.tickets().stream().filter(IssueTicket::hasUnreadReplies).count());
            notifyIssueTicketReplies(result.tickets());

            if (issueTickets != null) {
                issueTickets.loadCachedTickets();
            }
        }));
    }

    /**
     * Announces only comments newer than those already announced: ticket 12 last announced at
     * comment 40 with latest 45 triggers a toast and stores 45; an equal id later stays silent.
     */
    private void notifyIssueTicketReplies(java.util.List<IssueTicket> tickets) {
        boolean hasNewReply = false;

        for (IssueTicket ticket : tickets) {
            if (!ticket.hasUnreadReplies()) {
                continue;
            }

            long latestComment = ticket.latestCommentId();
            // Tickets never announced default to 0, so their first unread reply is always
            // announced; the map lives in memory only and starts empty on each run.
            if (latestComment > notifiedIssueComments.getOrDefault(ticket.getNumber(), 0L)) {
                hasNewReply = true;
                notifiedIssueComments.put(ticket.getNumber(), latestComment);
            }
        }

        if (hasNewReply) {
            issueTicketNotificationPending = true;
            // The toast is posted to run later even on the FX thread, after the current refresh
            // handling has finished.
            Platform.runLater(this::showIssueTicketNotification);
        }
    }

    /**
     * Shows the new-replies toast once the main window is showing; a hidden window gets a one-shot
     * WINDOW_SHOWN handler that removes itself and retries.
     */
    private void showIssueTicketNotification() {
        if (!issueTicketNotificationPending || getScene() == null || getScene().getWindow() == null) {
            return;
        }

        Window owner = getScene().getWindow();
        if (!owner.isShowing()) {
            if (!issueTicketNotificationAwaitingWindow) {
                issueTicketNotificationAwaitingWindow = true;
                owner.addEventHandler(WINDOW_SHOWN, new EventHandler<>() {
                    @Override
                    public void handle(WindowEvent event) {
                        owner.removeEventHandler(WINDOW_SHOWN, this);
                        issueTicketNotificationAwaitingWindow = false;
                        showIssueTicketNotification();
                    }
                });
            }
            return;
        }

        // The pending flag is cleared before the count check, so a pending toast with zero unread
        // tickets is dropped rather than retried.
        issueTicketNotificationPending = false;
        if (unreadIssueTickets <= 0) {
            return;
        }

        // The toast stays for ten seconds in the bottom-right corner, and clicking it opens the
        // tickets tab.
        Notifications notification = Notifications.create()
                .position(Pos.BOTTOM_RIGHT)
                .hideAfter(Duration.seconds(10))
                .graphic(Icons.of("mdi2m-message-alert"))
                .title(tr("Tickets.title"))
                .text(tr("Tickets.newReplies").formatted(unreadIssueTickets))
                .onAction(event -> onMenuIssueTicketsClick(event));

        notification.showInformation();
    }

    /**
     * A single IssueTickets view is reused; when it is already in a tab, that tab is selected.
     */
    @FXML
    private void onMenuIssueTicketsClick(ActionEvent ev) {
        if (issueTickets == null) {
            issueTickets = new IssueTickets(DesktopApp.client, this::updateIssueTicketUnreadCount);
        }

        for (Tab tab : mainTabPane.getTabs()) {
            if (tab.getContent() == issueTickets) {
                mainTabPane.getSelectionModel().select(tab);
                return;
            }
        }

        Tab tab = new Tab(issueTicketsTitle());
        // The prefs-view class makes the tab special, disabling database actions while it is
        // selected.
        tab.getStyleClass().add("prefs-view");
        tab.setContent(issueTickets);
        tab.setClosable(true);
        // The view is told whether its tab is selected, and becomes inactive on close.
        tab.selectedProperty().addListener((obs, old, selected) -> issueTickets.setActive(selected));
        tab.setOnClosed(e -> {
            issueTickets.setActive(false);
            // Detaching the content on close lets the same view be placed into a new tab next
            // time.
            tab.setContent(null);
        });
        mainTabPane.getTabs().add(tab);
        mainTabPane.getSelectionModel().select(tab);
        issueTickets.loadCachedTickets();
    }

    @FXML
    private void onMenuRemoteServersClick(ActionEvent ev) {
        showRemoteServers(false);
    }

    /**
     * The remote servers view is created once with its callbacks and reused; each call refreshes
     * it, and an invitation import runs after the tab switch.
     */
    public void showRemoteServers(boolean importInvitation) {
        if (remoteServers == null) {
            remoteServers = new RemoteServers(this::closeRemoteConnections,
                    () -> DesktopApp.dbManager.loadDbCfg(true));
        }

        Tab tab = mainTabPane.getTabs().stream()
                .filter(candidate -> candidate.getContent() == remoteServers)
                .findFirst()
                .orElse(null);
        if (tab == null) {
            tab = new Tab(tr("Remote.title"), remoteServers);
            tab.getStyleClass().add("prefs-view");
            mainTabPane.getTabs().add(tab);
        }

        mainTabPane.getSelectionModel().select(tab);
        remoteServers.refresh();
        if (importInvitation) {
            Platform.runLater(remoteServers::importInvitation);
        }
    }

    /**
     * Closes the tabs using the given jump server profile; a null connection id matches all of
     * them, otherwise the jump connection id or the config id must match. It stops at the first
     * refused disconnect and returns false.
     */
    private boolean closeRemoteConnections(String profileId, String connectionId) {
        // Iterates over a copy because matching tabs are removed from the live list inside the
        // loop.
        for (Tab tab : new ArrayList<>(mainTabPane.getTabs())) {
            if (!(tab.getContent() instanceof Base base)
                    || base.getDbCfg() == null) {
                continue;
            }

            DbCfg.JumpServer jumpServer = base.getDbCfg().getJumpServer();
            if (jumpServer == null
                    || !Objects.equals(profileId, jumpServer.getProfileId())
                    || (connectionId != null
                    && !Objects.equals(connectionId, jumpServer.getConnectionId())
                    && !Objects.equals(connectionId, base.getDbCfg().getId()))) {
                continue;
            }

            mainTabPane.getSelectionModel().select(tab);
            if (!base.disconnect()) {
                return false;
            }
            // Tabs closed before a refusal stay closed, and the View menu is rebuilt only after a
            // complete run.
            mainTabPane.getTabs().remove(tab);
        }

        fireEvent(new ViewEvent(ViewEvent.CHANGED));
        return true;
    }

    @FXML
    private void onMenuCheckUpdateClick(ActionEvent ev) {
        DesktopApp.checkUpdate(false);
    }

    /**
     * The View menu items carry the id of the tab they point to.
     */
    @FXML
    private void onMenuViewClick(ActionEvent ev) {
        MenuItem mi = (MenuItem) ev.getSource();

        locateTab(mi.getId());
    }

    /**
     * Moves a file to the top of the recent menu: the old entry with the same absolute path is
     * removed, the new one is added first, and the list is cut to the limit.
     */
    private void saveToRecentMenu(File file) {
        mRecentFiles.getItems().removeIf(r -> r.getText().equals(file.getAbsolutePath()));

        MenuItem mi = new MenuItem(file.getAbsolutePath());
        mi.setOnAction(e -> {
            if (!file.exists()) {
                fireEvent(new MessageEvent(ERROR,
                        tr("FileNotExist").formatted(file.getAbsolutePath())));
                // Unlike entries loaded at startup, a missing file found on click is reported as
                // an error and its entry removed.
                mRecentFiles.getItems().remove(mi);

                return;
            }

            getCurrentDatabase().ifPresent(db -> {
                Function<String, Script> func = fn -> new Script(file, false);

                db.createNewFile(file.getName(), func, false, null);
            });
        });

        // With a limit of 10, an eleventh item makes remove(10, 11) drop the oldest entry at the
        // end.
        int limit = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.generic.recent-files.limit"));
        // The removal above runs at once, while insertion and trimming are posted to the FX thread
        // and run later.
        Platform.runLater(() -> {
            mRecentFiles.getItems().addFirst(mi);

            if (mRecentFiles.getItems().size() > limit) {
                mRecentFiles.getItems().remove(limit, mRecentFiles.getItems().size());
            }
        });
    }

    /**
     * Rewrites the recent-files file from the menu, newest first, one absolute path per line; a
     * failed delete or create is logged and writing is still attempted.
     */
    public void saveToRecentFiles() {
        File recentFiles = Paths.get(System.getProperty("user.home"), ".sqlife", "recent-files").toFile();

        // Save to local file
        try {
            boolean deleted = recentFiles.delete();
            if (!deleted) {
                log.error("Failed to delete recent files");
            }

            boolean created = recentFiles.createNewFile();
            if (!created) {
                log.error("File is already exists");
            }

            // WRITE opens the freshly created empty file, so the menu contents replace whatever
            // was stored before.
            try (BufferedWriter writer = Files.newBufferedWriter(recentFiles.toPath(), StandardOpenOption.WRITE)) {
                for (MenuItem item : mRecentFiles.getItems()) {
                    writer.write(item.getText());
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            log.error("Failed to write recent files", e);
        }
    }

    /**
     * Stops the local server and saves state while all tabs are still open, then disconnects and
     * removes tabs in order; it returns false, leaving the remaining tabs open, when one refuses.
     */
    public boolean close() {
        LocalServer.stop();
        DesktopApp.stateManager.saveState();

        // The closing flag is set for the whole loop and reset in finally, even when a tab refuses
        // or throws.
        ContextUtils.setClosing(true);
        try {
            Iterator<Tab> it = mainTabPane.getTabs().iterator();
            while (it.hasNext()) {
                Tab tab = it.next();

                // Each tab is selected before it is closed, so any prompt concerns the visible
                // tab.
                mainTabPane.getSelectionModel().select(tab);

                // Special tabs are skipped and stay in the list; a TaskView in one of them is shut
                // down instead of closed.
                if (tab.getStyleClass().contains("new-connection") ||
                        tab.getStyleClass().contains("task-view") ||
                        tab.getStyleClass().contains("prefs-view")) {
                    if (tab.getContent() instanceof TaskView taskView) {
                        taskView.shutdown();
                    }

                    continue;
                }

                if (tab.getContent() instanceof Base base) {
                    if (!base.disconnect()) {
                        return false;
                    }
                } else if (tab.getContent() instanceof SchemaComparison sc) {
                    if (!sc.close()) {
                        return false;
                    }
                } else if (tab.getContent() instanceof PluginDownloader pluginDownloader) {
                    if (!pluginDownloader.close()) {
                        return false;
                    }
                } else if (tab.getContent() instanceof TaskView taskView) {
                    if (!taskView.close()) {
                        return false;
                    }
                }

                // Each removed tab fires CHANGED so the View menu matches the remaining tabs.
                it.remove();
                fireEvent(new ViewEvent(ViewEvent.CHANGED));
            }
        } finally {
            ContextUtils.setClosing(false);
        }

        // The kept TaskView is shut down even when it no longer sits in a tab.
        if (taskView != null) {
            taskView.shutdown();
        }

        return true;
    }

    /**
     * Creates the TaskView on first request, shared with showTasksTab.
     */
    public TaskView getTaskView() {
        if (taskView == null) {
            taskView = new TaskView();
        }

        return taskView;
    }

    /**
     * Lists the open Database tabs in tab order.
     */
    public List<Database> getOpenDatabases() {
        return mainTabPane.getTabs().stream()
                .map(Tab::getContent)
                .filter(Database.class::isInstance)
                .map(Database.class::cast)
                .toList();
    }

    /**
     * Null when nothing is selected or the selected tab is not a Database.
     */
    public Database getSelectedDatabase() {
        Tab tab = mainTabPane.getSelectionModel().getSelectedItem();
        return tab != null && tab.getContent() instanceof Database database ? database : null;
    }

    /**
     * A blank argument succeeds when a database is already selected, otherwise it selects the
     * first open database by id, since && binds tighter than ||. Other values match id, identifier
     * or database name, first match wins.
     */
    public boolean selectDatabase(String idOrIdentifier) {
        if (idOrIdentifier == null || idOrIdentifier.isBlank()) {
            return getSelectedDatabase() != null
                    || !getOpenDatabases().isEmpty()
                    && selectDatabase(getOpenDatabases().getFirst().getDbCfg().getId());
        }
        for (Tab tab : mainTabPane.getTabs()) {
            if (tab.getContent() instanceof Database database
                    && (idOrIdentifier.equals(database.getDbCfg().getId())
                    || idOrIdentifier.equals(database.getDbCfg().getDbIdentifier())
                    || idOrIdentifier.equals(database.getDbCfg().getDbName()))) {
                mainTabPane.getSelectionModel().select(tab);
                return true;
            }
        }
        return false;
    }

    /**
     * An existing tab with the same id or identifier is selected and an already completed future
     * returned; otherwise a new tab connects, is removed on failure and selected again on success.
     */
    public CompletableFuture<Void> openDatabaseTab(DbCfg dbCfg) {
        for (Tab tab : mainTabPane.getTabs()) {
            if (tab.getContent() instanceof Database database
                    && database.getDbCfg() != null
                    && (Objects.equals(dbCfg.getId(), database.getDbCfg().getId())
                    || Objects.equals(dbCfg.getDbIdentifier(), database.getDbCfg().getDbIdentifier()))) {
                mainTabPane.getSelectionModel().select(tab);
                return CompletableFuture.completedFuture(null);
            }
        }

        Tab tab = new Tab(dbCfg.getDbName());
        Database database = new Database(tab);
        database.setDbCfg(dbCfg);
        mainTabPane.getTabs().add(tab);
        mainTabPane.getSelectionModel().select(tab);

        CompletableFuture<Void> future = database.connect();
        future.whenComplete((v, ex) -> {
            if (ex != null) {
                Platform.runLater(() -> mainTabPane.getTabs().remove(tab));
            } else {
                Platform.runLater(() -> mainTabPane.getSelectionModel().select(tab));
            }
        });

        return future;
    }

    /**
     * Restores a stage's saved size, defaulting to 40% of the primary screen's visual bounds: 1920
     * by 1040 gives 768 by 416, and a saved width of 2000 on that screen is reduced to 1824.
     */
    private void initPersistentStageSize(Stage stage, String prefix) {
        Preferences prefs = Preferences.userRoot().node(PREF_NODE);

        // Retrieve primary screen visual bounds
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();

        // Default to a 40% width and height of the screen
        double defaultWidth = bounds.getWidth() * 0.4;
        double defaultHeight = bounds.getHeight() * 0.4;

        double savedWidth = prefs.getDouble(prefix + ".width", defaultWidth);
        double savedHeight = prefs.getDouble(prefix + ".height", defaultHeight);

        // Ensure dimensions do not exceed the screen's bounds
        if (savedWidth > bounds.getWidth()) {
            savedWidth = bounds.getWidth() * 0.95;
        }
        if (savedHeight > bounds.getHeight()) {
            savedHeight = bounds.getHeight() * 0.95;
        }

        // Set the stage dimensions
        stage.setWidth(savedWidth);
        stage.setHeight(savedHeight);

        // Create a debounce delay transition (200ms)
        PauseTransition debounce = new PauseTransition(Duration.millis(200));
        debounce.setOnFinished(evt -> saveStageSize(stage, prefix));

        // Attach listeners for resizing events
        stage.widthProperty().addListener((obs, oldVal, newVal) -> debounce.playFromStart());
        stage.heightProperty().addListener((obs, oldVal, newVal) -> debounce.playFromStart());
    }

    /**
     * Stores width and height under the prefix, e.g. clobView.width and clobView.height.
     */
    private void saveStageSize(Stage stage, String prefix) {
        Preferences prefs = Preferences.userRoot().node(PREF_NODE);
        prefs.putDouble(prefix + ".width", stage.getWidth());
        prefs.putDouble(prefix + ".height", stage.getHeight());
    }

    /**
     * Built once and reused; on close the edited value is synced back and the cell reference
     * cleared before the size is saved and the stage hidden rather than destroyed.
     */
    public Stage getClobViewStage() {
        if (clobViewStage == null) {
            clobViewStage = new Stage();
            clobViewStage.setTitle(tr("ClobViewer"));
            clobViewStage.initModality(Modality.APPLICATION_MODAL);
            clobViewStage.initOwner(getScene().getWindow());
            InputStream inputStream = DesktopApp.class.getResourceAsStream("/sqlife.png");
            if (inputStream != null) {
                clobViewStage.getIcons().add(new Image(inputStream));
            }

            CellViewClob clobView = new CellViewClob();
            clobViewStage.setScene(new Scene(clobView));
            initPersistentStageSize(clobViewStage, "clobView");

            clobViewStage.setOnCloseRequest(e -> {
                clobView.syncValue();
                clobView.clearTableCellReference();
                saveStageSize(clobViewStage, "clobView");
                clobViewStage.hide();
            });

            // Escape shortcut
            clobViewStage.getScene().setOnKeyPressed(e -> {
                // Escape syncs and hides like closing; the size is still kept through the resize
                // debounce.
                if (e.getCode().equals(KeyCode.ESCAPE)) {
                    clobView.syncValue();
                    clobView.clearTableCellReference();
                    clobViewStage.hide();
                }
            });
        }

        // The theme is reapplied on every call, so a reused stage follows later theme changes.
        String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
        UIUtil.applyThemeToScene(clobViewStage.getScene(), theme);

        return clobViewStage;
    }

    /**
     * Same lifecycle as the CLOB viewer, with its size stored under blobView.
     */
    public Stage getBlobViewStage() {
        if (blobViewStage == null) {
            blobViewStage = new Stage();
            blobViewStage.setTitle(tr("BlobViewer"));
            blobViewStage.initModality(Modality.APPLICATION_MODAL);
            blobViewStage.initOwner(getScene().getWindow());
            InputStream inputStream = DesktopApp.class.getResourceAsStream("/sqlife.png");
            if (inputStream != null) {
                blobViewStage.getIcons().add(new Image(inputStream));
            }

            CellViewBlob blobView = new CellViewBlob();
            blobViewStage.setScene(new Scene(blobView));
            initPersistentStageSize(blobViewStage, "blobView");

            blobViewStage.setOnCloseRequest(e -> {
                blobView.syncValue();
                blobView.clearTableCellReference();
                saveStageSize(blobViewStage, "blobView");
                blobViewStage.hide();
            });

            // Escape shortcut
            blobViewStage.getScene().setOnKeyPressed(e -> {
                if (e.getCode().equals(KeyCode.ESCAPE)) {
                    blobView.syncValue();
                    blobView.clearTableCellReference();
                    blobViewStage.hide();
                }
            });
        }

        String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
        UIUtil.applyThemeToScene(blobViewStage.getScene(), theme);

        return blobViewStage;
    }

    /**
     * Same lifecycle as the CLOB viewer, with its size stored under textView.
     */
    public Stage getTextViewStage() {
        if (textViewStage == null) {
            textViewStage = new Stage();
            textViewStage.setTitle(tr("TextViewer"));
            textViewStage.initModality(Modality.APPLICATION_MODAL);
            textViewStage.initOwner(getScene().getWindow());
            InputStream inputStream = DesktopApp.class.getResourceAsStream("/sqlife.png");
            if (inputStream != null) {
                textViewStage.getIcons().add(new Image(inputStream));
            }

            CellViewText textView = new CellViewText();
            textViewStage.setScene(new Scene(textView));
            initPersistentStageSize(textViewStage, "textView");

            textViewStage.setOnCloseRequest(e -> {
                textView.syncValue();
                textView.clearTableCellReference();
                saveStageSize(textViewStage, "textView");
                textViewStage.hide();
            });

            // Escape shortcut
            textViewStage.getScene().setOnKeyPressed(e -> {
                if (e.getCode().equals(KeyCode.ESCAPE)) {
                    textView.syncValue();
                    textView.clearTableCellReference();
                    textViewStage.hide();
                }
            });
        }

        String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
        UIUtil.applyThemeToScene(textViewStage.getScene(), theme);

        return textViewStage;
    }

    /**
     * Same lifecycle as the CLOB viewer, with its size stored under nestedTableView.
     */
    public Stage getNestedTableViewStage() {
        if (nestedTableViewStage == null) {
            nestedTableViewStage = new Stage();
            nestedTableViewStage.setTitle(tr("NestedTableViewer"));
            nestedTableViewStage.initModality(Modality.APPLICATION_MODAL);
            nestedTableViewStage.initOwner(getScene().getWindow());
            InputStream inputStream = DesktopApp.class.getResourceAsStream("/sqlife.png");
            if (inputStream != null) {
                nestedTableViewStage.getIcons().add(new Image(inputStream));
            }

            CellViewNestedTable nestedTableView = new CellViewNestedTable();
            nestedTableViewStage.setScene(new Scene(nestedTableView));
            initPersistentStageSize(nestedTableViewStage, "nestedTableView");

            nestedTableViewStage.setOnCloseRequest(e -> {
                nestedTableView.syncValue();
                nestedTableView.clearTableCellReference();
                saveStageSize(nestedTableViewStage, "nestedTableView");
                nestedTableViewStage.hide();
            });

            // Escape shortcut
            nestedTableViewStage.getScene().setOnKeyPressed(e -> {
                if (e.getCode().equals(KeyCode.ESCAPE)) {
                    nestedTableView.syncValue();
                    nestedTableView.clearTableCellReference();
                    nestedTableViewStage.hide();
                }
            });
        }

        String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
        UIUtil.applyThemeToScene(nestedTableViewStage.getScene(), theme);

        return nestedTableViewStage;
    }

    /**
     * Puts the data into the reused nested table view and shows the stage.
     */
    public void showNestedTable(DbData data) {
        Stage stage = getNestedTableViewStage();
        CellViewNestedTable cellViewNestedTable = (CellViewNestedTable) stage.getScene().getRoot();
        cellViewNestedTable.setContent(data);

        stage.show();
    }

    /**
     * Window-modal rather than application-modal, and closing only saves the size and hides, with
     * no value to sync back.
     */
    public Stage getSqlPreviewStage() {
        if (sqlPreviewStage == null) {
            sqlPreviewStage = new Stage();
            sqlPreviewStage.setTitle(tr("DataView.ViewChanges"));
            sqlPreviewStage.initModality(Modality.WINDOW_MODAL);
            sqlPreviewStage.initOwner(getScene().getWindow());
            InputStream inputStream = DesktopApp.class.getResourceAsStream("/sqlife.png");
            if (inputStream != null) {
                sqlPreviewStage.getIcons().add(new Image(inputStream));
            }

            CellViewSql sqlView = new CellViewSql();
            sqlPreviewStage.setScene(new Scene(sqlView));
            initPersistentStageSize(sqlPreviewStage, "sqlPreview");

            sqlPreviewStage.setOnCloseRequest(e -> {
                saveStageSize(sqlPreviewStage, "sqlPreview");
                sqlPreviewStage.hide();
            });
        }

        String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
        UIUtil.applyThemeToScene(sqlPreviewStage.getScene(), theme);

        return sqlPreviewStage;
    }

    /**
     * Same lifecycle as the CLOB viewer; note the size prefix is MapView.
     */
    public Stage getMapViewStage() {
        if (mapViewStage == null) {
            mapViewStage = new Stage();
            mapViewStage.setTitle(tr("MapViewer"));
            mapViewStage.initModality(Modality.APPLICATION_MODAL);
            mapViewStage.initOwner(getScene().getWindow());
            InputStream inputStream = DesktopApp.class.getResourceAsStream("/sqlife.png");
            if (inputStream != null) {
                mapViewStage.getIcons().add(new Image(inputStream));
            }

            CellViewMap cellBlobViewer = new CellViewMap();
            mapViewStage.setScene(new Scene(cellBlobViewer));
            initPersistentStageSize(mapViewStage, "MapView");

            mapViewStage.setOnCloseRequest(e -> {
                cellBlobViewer.syncValue();
                cellBlobViewer.clearTableCellReference();
                saveStageSize(mapViewStage, "MapView");
                mapViewStage.hide();
            });

            // Escape shortcut
            mapViewStage.getScene().setOnKeyPressed(e -> {
                if (e.getCode().equals(KeyCode.ESCAPE)) {
                    cellBlobViewer.syncValue();
                    cellBlobViewer.clearTableCellReference();
                    mapViewStage.hide();
                }
            });
        }

        String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
        UIUtil.applyThemeToScene(mapViewStage.getScene(), theme);

        return mapViewStage;
    }

    /**
     * Applies the theme from preferences, Light when unset, to the main scene and to every
     * auxiliary stage or palette already built; stages not yet built pick it up when created.
     */
    private void applyTheme() {
        String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");

        Scene scene = getScene();
        if (scene != null) {
            UIUtil.applyThemeToScene(scene, theme);
        }

        if (sqlHistoryStage != null && sqlHistoryStage.getScene() != null) {
            UIUtil.applyThemeToScene(sqlHistoryStage.getScene(), theme);
        }

        if (aboutStage != null && aboutStage.getScene() != null) {
            UIUtil.applyThemeToScene(aboutStage.getScene(), theme);
        }

        if (tipStage != null && tipStage.getScene() != null) {
            UIUtil.applyThemeToScene(tipStage.getScene(), theme);
        }

        if (licenseStage != null && licenseStage.getScene() != null) {
            UIUtil.applyThemeToScene(licenseStage.getScene(), theme);
        }

        if (clobViewStage != null && clobViewStage.getScene() != null) {
            UIUtil.applyThemeToScene(clobViewStage.getScene(), theme);
        }

        if (blobViewStage != null && blobViewStage.getScene() != null) {
            UIUtil.applyThemeToScene(blobViewStage.getScene(), theme);
        }

        if (textViewStage != null && textViewStage.getScene() != null) {
            UIUtil.applyThemeToScene(textViewStage.getScene(), theme);
        }

        if (nestedTableViewStage != null && nestedTableViewStage.getScene() != null) {
            UIUtil.applyThemeToScene(nestedTableViewStage.getScene(), theme);
        }

        if (sqlPreviewStage != null && sqlPreviewStage.getScene() != null) {
            UIUtil.applyThemeToScene(sqlPreviewStage.getScene(), theme);
        }

        if (mapViewStage != null && mapViewStage.getScene() != null) {
            UIUtil.applyThemeToScene(mapViewStage.getScene(), theme);
        }

        if (shareWindowStage != null && shareWindowStage.getScene() != null) {
            UIUtil.applyThemeToScene(shareWindowStage.getScene(), theme);
        }

        if (quickQueryPalette != null && quickQueryPalette.getScene() != null) {
            UIUtil.applyThemeToScene(quickQueryPalette.getScene(), theme);
        }
    }

    /**
     * Reuses one AppState, clearing its list each time; every tab whose content is Recoverable
     * adds a TabState with its title and selection, and other tabs are left out.
     */
    @Override
    public State getState() {
        if (appState == null) {
            appState = new AppState();
        }

        appState.getStates().clear();

        for (Tab tab : mainTabPane.getTabs()) {
            // The content's state is cast to TabState, so a Recoverable content inside a tab must
            // return a TabState or null.
            TabState state = (TabState) switch (tab.getContent()) {
                case Recoverable r -> r.getState();
                case null, default -> null;
            };
            if (state == null) {
                continue;
            }

            // The title comes from a Label or TextField graphic; without one, database states fall
            // back to the config's identifier.
            switch (tab.getGraphic()) {
                case Label lbl -> state.setTitle(lbl.getText());
                case TextField tf -> state.setTitle(tf.getText());
                case null, default -> {
                    if (state instanceof DBState dbState) {
                        state.setTitle(dbState.getDbCfg().getDbIdentifier());
                    }
                }
            }

            state.setSelected(tab.isSelected());

            appState.getStates().add(state);
        }

        return appState;
    }

    /**
     * Rebuilds tabs from the saved list: database states become new bases inserted before existing
     * tabs in saved order and connected in the background, and schema comparison states reopen
     * their tab.
     */
    @Override
    public void setState(State state) {
        appState = (AppState) state;

        var stateList = appState.getStates();

        int index = 0;
        Iterator<TabState> it = stateList.iterator();
        while (it.hasNext()) {
            TabState tabState = it.next();

            if (tabState instanceof DBState dbState) {
                // A clean state skips closable database tabs; states without a config or password
                // are skipped too.
                if (appState.isClean() && dbState.isClosable()) {
                    continue;
                }

                DbCfg dbCfg = dbState.getDbCfg();
                if (dbCfg == null || dbCfg.getDbPwd() == null) {
                    continue;
                }

                // Configurations no longer known to the manager are reported and removed from the
                // saved list through the iterator.
                if (!DesktopApp.dbManager.isExist(dbCfg)) {
                    Platform.runLater(() -> fireEvent(new MessageEvent(ERROR,
                            tr("DbCfgNotExist").formatted(dbCfg.getDbName()))));
                    it.remove();

                    continue;
                }

                // The saved schema is placed on the config before connecting.
                dbCfg.setLastSchema(dbState.getSchemaName());
                Tab tab = new Tab(tabState.getTitle());
                // The type name selects the base; names other than Database, SftpBase or SshBase
                // are resolved by the plugin manager, which may return null, and then the state is
                // skipped.
                Base base = switch (tabState.getTypeName()) {
                    case "Database" -> new Database(tab);
                    case "SftpBase", "SshBase" -> new SshBase(tab);
                    case null, default -> DesktopApp.pluginManager.getBase(dbCfg.getDbType(), tab);
                };

                if (base == null) {
                    continue;
                }

                base.setDbCfg(dbCfg);
                base.setState(dbState);
                base.getClosableProperty().set(dbState.isClosable());

                // index counts restored tabs, so they keep their saved order ahead of the tabs
                // that were already open.
                mainTabPane.getTabs().add(index++, tab);

                // Connect in the background, then restore the tab
                base.connect().whenComplete((v, e) -> {
                    if (e != null) {
                        log.error("Failed to connect to base", e);
                        // The cause's message is preferred, since the future's own exception
                        // usually wraps the real error.
                        String msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                        Platform.runLater(() -> {
                            mainTabPane.getTabs().remove(tab);
                            fireEvent(new MessageEvent(MessageEvent.ERROR, msg));
                        });
                    } else {
                        Platform.requestNextPulse();
                        Platform.runLater(() -> {
                            if (dbState.isSelected()) {
                                mainTabPane.getSelectionModel().select(tab);
                            }
                            // After a successful connection the tab is selected if it was selected
                            // when saved, and the base restores its inner state.
                            base.restoreState();
                        });
                    }
                });
            } else if (tabState instanceof SchemaComparisonState scState) {
                // Clean states skip schema comparisons; otherwise the single comparison tab is
                // reused and receives the saved state.
                if (appState.isClean()) {
                    continue;
                }

                showSchemaComparisonTab();

                Tab cur = mainTabPane.getSelectionModel().getSelectedItem();

                if (cur.getContent() instanceof SchemaComparison sc) {
                    sc.setState(scState);
                }

                if (scState.isSelected()) {
                    mainTabPane.getSelectionModel().select(cur);
                }
            }
        }
    }

    /**
     * Switches to the task view through the same path as the Tasks menu item.
     */
    public void switchToTaskView() {
        onMenuTasksClick(null);
    }
}
