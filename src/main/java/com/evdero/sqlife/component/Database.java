/*
 * Hosts the workspace for one database connection inside an outer tab. FXML builds the layout, and
 * initialize wires the side tabs, the event handlers, the key shortcuts and the toolbar state.
 * connect runs on a worker thread: it opens a server session, picks a JdbcAdapter dialect and
 * registers the session cache, then finishes the UI on the FX thread. Editor tools each live in a
 * tab whose AnchorPane content holds the tool as its first child; they share editorTabStack for
 * returning to the previous tab on close, and they fire ViewEvent.CHANGED after changes. getState
 * and restoreState turn the open tools into Recoverable state and back, while reconnect and
 * disconnect close tools before ending the session.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.constant.DbTypeEnum;
import com.evdero.common.constant.TabClass;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbPackage;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.Script;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.response.Result;
import com.evdero.common.utils.CacheUtil;
import com.evdero.common.utils.ContextUtils;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.control.CodeInputControl;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.MainWindow;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.AbstractBench;
import com.evdero.sqlife.base.Base;
import com.evdero.sqlife.base.FileBench;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.base.TableProperty;
import com.evdero.sqlife.bg.AbstractClient;
import com.evdero.sqlife.component.h2.TableH2Property;
import com.evdero.sqlife.component.mariadb.TableMariaDBProperty;
import com.evdero.sqlife.component.mssql.TableMsSQLProperty;
import com.evdero.sqlife.component.mysql.TableMySQLProperty;
import com.evdero.sqlife.component.oracle.OraScheduler;
import com.evdero.sqlife.component.oracle.TableOraProperty;
import com.evdero.sqlife.component.pg.TablePgProperty;
import com.evdero.sqlife.component.sqlite.TableSqliteProperty;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.control.SqlArea;
import com.evdero.sqlife.event.DbObjectEvent;
import com.evdero.sqlife.event.ExplainEvent;
import com.evdero.sqlife.event.FileEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.event.ViewEvent;
import com.evdero.sqlife.guide.AssistantSidebarGuideProvider;
import com.evdero.sqlife.guide.ObjectViewGuideProvider;
import com.evdero.sqlife.menu.DatabaseMenu;
import com.evdero.sqlife.menu.EditorTabMenu;
import com.evdero.sqlife.menu.OtherTabMenu;
import com.evdero.sqlife.utils.EditorText;
import com.evdero.sqlife.utils.FileDropSupport;
import com.evdero.sqlife.utils.GitUtils;
import com.evdero.sqlife.utils.JdbcParser;
import com.evdero.web.base.JdbcAdapter;
import com.evdero.web.dialects.H2Adapter;
import com.evdero.web.dialects.MariaDBAdapter;
import com.evdero.web.dialects.MsSQLAdapter;
import com.evdero.web.dialects.MySQLAdapter;
import com.evdero.web.dialects.OracleAdapter;
import com.evdero.web.dialects.PgAdapter;
import com.evdero.web.dialects.SqliteAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignB;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignD;
import org.kordamp.ikonli.materialdesign2.MaterialDesignE;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignG;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;

/**
 * The VBox is both the FXML root and its controller. connect, reconnect, disconnect,
 * createNewFile, getDialect and the state methods override inherited contracts, so outside code
 * can drive every connection tab the same way.
 */
@Slf4j
public class Database extends VBox implements Base {
    /**
     * These are the initial scene size of the floating outline window (480 x 640). The stage's own
     * minimum size is set separately to 360 x 420, so the user can shrink it only that far.
     */
    private static final int OUTLINE_POPUP_WIDTH = 480;
    private static final int OUTLINE_POPUP_HEIGHT = 640;
    /**
     * This is the outer tab that shows this view. connect restyles it, makes this view its content
     * and replaces its text with a label graphic. restoreState later casts that graphic back to a
     * Label.
     */
    @Getter
    private final Tab dbTab;
    @FXML
    private SplitPane dividerPane;
    /**
     * While a bench is active, its disable state is bound to the bench's busy property, so a query
     * cannot be started twice. With no bench active it is unbound and disabled.
     */
    @FXML
    private SplitMenuButton btnRun;
    @FXML
    private ToolBar tbActions;
    @FXML
    private Button btnRedo;
    @FXML
    private Button btnUndo;
    /**
     * This is bound to the inverse of the active bench's busy property: it is enabled only while
     * something is running.
     */
    @FXML
    private Button btnStop;
    @FXML
    private Button btnCommit;
    @FXML
    private Button btnRollback;
    /**
     * This is forced disabled when an ExplainBench is selected, even though the other editor
     * actions are enabled for it.
     */
    @FXML
    private Button btnExplain;

    // 主编辑器选项卡
    @FXML
    @Getter
    private TabPane editorTabPane;
    /**
     * This holds the side tabs (objects, scripts, outline, assistant, functions, SFTP). getState
     * stores its selected index, and restoreState reselects that index.
     */
    @FXML
    private TabPane sideTabPane;
    /**
     * This records the previously selected editor tabs. The selection listener pushes the old tab
     * on every change, and each create method pushes the current tab before selecting the new one.
     * Close requests pop from it to pick the next selection, and each tab's onClosed removes every
     * reference to that tab by identity, so a closed tab is never reselected.
     */
    private final Stack<Tab> editorTabStack = new Stack<>();

    // 对象查询
    @FXML
    private Tab objectTab;
    /**
     * This is created in initialize, so it exists before connect. The schema and filter it holds
     * are read by getState, reconnect, disconnect and the exporter and importer factories.
     */
    @Getter
    private ObjectView objectView;

    // 脚本管理
    @FXML
    private Tab scriptTab;
    private ScriptView scriptView;

    // 大纲视图
    @FXML
    private Tab outlineTab;
    /**
     * This is the docked outline. connect creates it on the first successful connect with the
     * current dialect. Until then updateOutlineTarget skips it.
     */
    private OutlineView outlineView;
    /**
     * This is a separate outline instance for the floating popup. showOutlinePopup builds it on
     * first use and keeps it for reuse, even after the stage itself is discarded on disconnect.
     */
    private OutlineView outlinePopupView;
    /**
     * This is an undecorated, non-modal stage built lazily by showOutlinePopup. reconnect hides
     * it, and disconnect closes it and sets it to null so the next popup builds a new stage.
     */
    private Stage outlineStage;

    // AI智能助手
    @FXML
    @Getter
    private Tab assistantTab;
    /**
     * disconnect closes this view and sets it to null. Code that runs after a disconnect must
     * check for null, as reloadExternalMcpClients does.
     */
    @Getter
    private AssistantView assistantView;

    // 系统应用
    @FXML
    private Tab functionTab;
    private FunctionView functionView;

    // SFTP远程脚本
    @FXML
    private Tab sftpTab;
    private RemoteScriptView remoteScriptView;

    // db session
    @Getter
    private String sessionId;
    // db session user
    @Getter
    private String sessionUser;
    /**
     * This holds the connection settings. It must be set before connect, because connect,
     * createNewFile, createExplain and buildDataSql all read it and its "Client" options map
     * without a null check.
     */
    @Getter
    @Setter
    private DbCfg dbCfg;
    /**
     * This stays null until connect calls createJdbcAdapter. reconnect keeps the same instance and
     * only repeats the session setup SQL. showOutlinePopup returns early while this is still null.
     */
    private JdbcAdapter dbDialect;
    /**
     * connect binds the outer tab's closable state to this property. disconnect also reads it:
     * while the application is closing and this property is false, the confirmation dialog is
     * skipped.
     */
    @Getter
    private final SimpleBooleanProperty closableProperty = new SimpleBooleanProperty(true);
    /**
     * This is either injected by setState before connect or built by getState. connect and
     * restoreState read the filter, assistant conversation, session, title and tab states back
     * from it.
     */
    private Recoverable.DBState dbState;

    /**
     * Tab navigation key mappings: shortcut -> Tab
     */
    private final Map<KeyCombination, Tab> tabNaviKeys = new HashMap<>();

    /**
     * Editor tab next/previous key shortcuts for switching between editor tabs
     */
    private KeyCombination nextTabKey;
    /**
     * This and nextTabKey are null when the preference is blank or does not parse. In that case
     * the key filter ignores that direction.
     */
    private KeyCombination prevTabKey;

    /**
     * Outline popup shortcut key
     */
    private KeyCombination outlinePopupKey;

    /**
     * Trigger suggestion popup shortcut key
     */
    private KeyCombination triggerSuggestionKey;

    /**
     * After disconnect has set assistantView to null, this does nothing.
     */
    public void reloadExternalMcpClients() {
        if (this.assistantView != null) {
            this.assistantView.reloadExternalMcpClients();
        }
    }

    /**
     * Factory method to create appropriate JdbcAdapter based on database type.
     *
     * @param cfg      DbCfg containing database type information
     * @param client   AbstractClient instance for executing SQL commands
     * @param sessionId Session ID for the database connection
     * @return JdbcAdapter instance specific to the database type
     * @throws IllegalArgumentException if database type is not supported
     */
    public static JdbcAdapter createJdbcAdapter(DbCfg cfg, AbstractClient client, String sessionId) {
        // The dialect is chosen by the configured type code. Codes 03 and 06 also run "SET
        // autocommit = 1" on the new session, and code 04 calls setAutoCommit and only logs a
        // failure. Any other code is offered to a tab plugin. If no plugin handles it, an
        // IllegalArgumentException is thrown with the localized message and the database
        // identifier.
        return switch (cfg.getDbType()) {
            case "01" -> new com.evdero.web.dialects.OracleAdapter();
            case "02" -> new com.evdero.web.dialects.PgAdapter();
            case "03" -> {
                // This runs on the session that was just opened, before the adapter exists.
                // Statements issued later through that session therefore start with autocommit on.
                client.execute(sessionId, new SqlWrapper("SET autocommit = 1", false));
                yield  new com.evdero.web.dialects.MySQLAdapter();
            }
            case "06" -> {
                client.execute(sessionId, new SqlWrapper("SET autocommit = 1", false));
                yield new com.evdero.web.dialects.MariaDBAdapter();
            }
            case "04" -> {
                // Unlike the SQL path above, a non-200 result here does not stop the connection.
                // The adapter is still returned.
                Result result = client.setAutoCommit(sessionId, true);
                if (result.getCode() != 200) {
                    log.warn("Failed to set auto commit for session {}: {}", sessionId, result.getMsg());
                }
                yield new com.evdero.web.dialects.MsSQLAdapter();
            }
            case "51", "52", "50" -> new com.evdero.web.dialects.H2Adapter();
            case "53", "54" -> new com.evdero.web.dialects.SqliteAdapter();
            // The plugin receives the client and session id as well, so it can perform its own
            // session setup in the same way the built-in cases do.
            default -> DesktopApp.pluginManager.getTabPluginByDbType(cfg.getDbType())
                    .map(plugin -> plugin.getJdbcAdapter(cfg.getDbType(), client, sessionId))
                    .orElseThrow(() -> new IllegalArgumentException(ResourceBundleHolder.tr("UnsupportedDbType") + " " + cfg.getDbIdentifier()));
        };

    }

    public Database(Tab dbTab) {
        this.dbTab = dbTab;
        FXMLLoader loader = new FXMLLoader(getClass().getResource("database.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * FXMLLoader calls this after injection. It builds the side views, registers the event
     * handlers and installs the key filter. Session-dependent setup waits for connect.
     */
    @FXML
    private void initialize() {
        // 初始化对象查询标签
        objectView = new ObjectView(this);
        objectTab.setContent(objectView);

        // 初始化对象引导
        var objectGuideId = "object-view-" + System.identityHashCode(this);
        DesktopApp.guideService.registerProvider(objectGuideId, new ObjectViewGuideProvider(objectView, this));

        // 初始化脚本历史标签
        scriptView = new ScriptView();
        scriptTab.setContent(scriptView);

        // 初始化AI助手标签 + 侧边栏助手引导
        assistantView = new AssistantView(this);
        assistantTab.setContent(assistantView);
        var sidebarGuideId = "assistant-sidebar-" + System.identityHashCode(this);
        DesktopApp.guideService.registerProvider(sidebarGuideId, new AssistantSidebarGuideProvider(this));
        // The listener sits on the side pane's selection. Each time the assistant tab becomes the
        // selected tab, the guide condition is signalled again.
        assistantTab.getTabPane().getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            if (newTab == assistantTab) {
                DesktopApp.guideService.signalCondition(sidebarGuideId, DesktopApp.guideCatalog, "guide-available");
            }
        });

        // 初始化系统应用标签
        functionView = new FunctionView(this);
        functionTab.setContent(functionView);

        // 初始化SFTP远程脚本标签
        remoteScriptView = new RemoteScriptView();
        remoteScriptView.setDatabase(this);
        sftpTab.setContent(remoteScriptView);

        // Before a tab is added, the handler looks for an already open WorkBench with the same
        // absolute path. Tabs without a "#workbench" node are skipped. A match is only selected,
        // so opening a file twice never gives two editors.
        addEventHandler(FileEvent.OPEN, event -> {
            var file = event.getFile();
            // 如果已经打开了该文件，激活并返回
            for (Tab tab : editorTabPane.getTabs()) {
                var workbench = (WorkBench) tab.getContent().lookup("#workbench");
                if (workbench == null) {
                    continue;
                }
                if (workbench.getFile() != null
                        && file.getAbsolutePath().equals(workbench.getFile().getAbsolutePath())) {
                    editorTabPane.getSelectionModel().select(tab);
                    return;
                }
            }
            // The creator ignores its key argument and wraps the chosen file directly, with a
            // false flag, unlike the temp-file creators elsewhere.
            Function<String, Script> creator = key -> new Script(file, false);
            createNewFile(file.getName(), creator, false, null);
        });

        // After any bench saves a file, the file is copied into the script repository and, when it
        // belongs to the SFTP view, uploaded again.
        addEventHandler(FileEvent.SAVED, event -> {
            var path = event.getFile().toPath();
            // 同步到脚本仓库
            scriptView.syncFileToRepo(path);
            // 同步到远程SFTP
            remoteScriptView.uploadIfSftpFile(path);
        });

        // 分隔面板的位置持久化
        double divider = Double.parseDouble(DesktopApp.prefs.getProperty("database.divider"));
        dividerPane.setDividerPositions(divider);
        dividerPane.getDividers().getFirst().positionProperty().addListener((ov, old_val, new_val) -> {
            DesktopApp.prefs.setProperty("database.divider", new_val.toString());
        });

        // This runs each time the editor pane is attached to a scene. It is skipped while the DPI
        // refresh flag is set.
        editorTabPane.sceneProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            // Skip during DPI refresh
            if (UIUtil.isRefreshingDpi) {
                log.info("Skipping showing tip window on startup due to DPI refresh in progress");
                return;
            }

            // 双击标签空白处，添加一个文件
            Platform.runLater(() -> {
                // The header area is a skin node found by style class, so the lookup is deferred
                // with runLater until the skin exists. setOnMouseClicked replaces any earlier
                // handler, so attaching to a new scene does not stack handlers.
                Node headerArea = editorTabPane.lookup(".tab-header-area");
                headerArea.setOnMouseClicked(event -> {
                    if (event.getButton() != MouseButton.PRIMARY) {
                        return;
                    }
                    if (event.getClickCount() == 2) {
                        // A primary-button double click on the header creates an untitled
                        // WorkBench. Labels that consume MOUSE_CLICKED keep a double click on
                        // their tab from reaching this handler.
                        createNewFile(null, null, false, null);
                    }
                });
            });
        });

        // 编辑器选项卡行为
        editorTabPane.tabDragPolicyProperty().set(TabPane.TabDragPolicy.REORDER);
        editorTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
        // Dropped files are turned into FileEvent.OPEN events one by one, so they go through the
        // same duplicate check as files opened from the menu.
        FileDropSupport.install(editorTabPane, files -> {
            files.forEach(file -> fireEvent(new FileEvent(FileEvent.OPEN, file)));
        });

        // The toolbar nodes are split by style class once, here. A node added to the toolbar
        // later, or given one of these classes later, is not managed by the selection listener.
        var txActions = tbActions.getItems().stream().filter(node -> node.getStyleClass().contains("tx-action")).toList();
        var editorActions = tbActions.getItems().stream().filter(node -> node.getStyleClass().contains("editor-action")).toList();
        // Each time the selected editor tab changes, every tool-dependent control is reset to
        // unbound and disabled. Then only the controls that the new tool supports are re-bound or
        // enabled.
        editorTabPane.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends Tab> observable,
                                                                              Tab oldValue, Tab newValue) -> {
            if (oldValue != null) {
                editorTabStack.push(oldValue);
            }

            // 先重置所有事务相关的操作按钮
            txActions.forEach(action -> {
                action.disableProperty().unbind();
                action.setDisable(true);
            });

            // 先重置所有编辑器操作
            editorActions.forEach(action -> {
                action.disableProperty().unbind();
                action.setDisable(true);
            });
            btnRun.disableProperty().unbind();
            btnRun.setDisable(true);
            // 先重置运行/停止按钮
            btnStop.disableProperty().unbind();
            btnStop.setDisable(true);
            btnRedo.disableProperty().unbind();
            btnRedo.setDisable(true);
            btnUndo.disableProperty().unbind();
            btnUndo.setDisable(true);
            DesktopApp.mainWindow.disableRunProperty().unbind();
            DesktopApp.mainWindow.disableRunProperty().set(true);
            DesktopApp.mainWindow.disableStopProperty().unbind();
            DesktopApp.mainWindow.disableStopProperty().set(true);

            // The menu bar is found through the scene by style class, so this listener needs the
            // view to be attached to a scene. The peek side effects run only because toList()
            // consumes each stream, and the collected items are reused in the switch below.
            MenuBar menuBar = (MenuBar) getScene().lookup(".menu-bar");
            var editorItems = menuBar.getMenus().stream().flatMap(menu -> menu.getItems().stream()).filter(item -> item.getStyleClass().contains("editor-action")).peek(item -> {
                item.disableProperty().unbind();
                item.setDisable(true);
            }).toList();
            var txItems = menuBar.getMenus().stream().flatMap(menu -> menu.getItems().stream()).filter(item -> item.getStyleClass().contains("tx-action")).peek(item -> {
                item.disableProperty().unbind();
                item.setDisable(true);
            }).toList();

            // When no tab is selected, NO_ACTIVATE is fired and the outline is cleared. ACTIVATE
            // is then skipped.
            if (newValue == null) {
                fireEvent(new ViewEvent(ViewEvent.NO_ACTIVATE));
                updateOutlineTarget(null);
                return;
            }
            // Each editor tab's content is expected to be an AnchorPane whose first child is the
            // tool. The pattern switch below picks the control bindings by the tool's runtime
            // type.
            var context = (AnchorPane) newValue.getContent();
            var tile = context.getChildren().getFirst();
            if (tile == null) {
                return;
            }
            switch (tile) {
                // For a WorkBench, run and stop follow busy, undo and redo follow the SqlArea's
                // history, transaction controls need uncommitted work, and every editor action is
                // enabled. The outline then follows this editor.
                case WorkBench workbench -> {
                    workbench.activate();
                    btnRun.disableProperty().bind(workbench.busyProperty());
                    DesktopApp.mainWindow.disableRunProperty().bind(workbench.busyProperty());
                    btnStop.disableProperty().bind(workbench.busyProperty().not());
                    DesktopApp.mainWindow.disableStopProperty().bind(workbench.busyProperty().not());
                    btnRedo.disableProperty().bind(workbench.getSqlArea().redoableProperty().not());
                    btnUndo.disableProperty().bind(workbench.getSqlArea().undoableProperty().not());
                    txActions.forEach(action -> {
                        action.disableProperty().bind(workbench.unCommittedProperty().not());
                    });
                    editorActions.forEach(action -> {
                        action.setDisable(false);
                    });
                    editorItems.forEach(item -> item.setDisable(false));
                    txItems.forEach(item -> item.disableProperty().bind(workbench.unCommittedProperty().not()));
                    updateOutlineTarget(workbench.getSqlArea());
                }
                // An ExplainBench gets the same run, stop and editor bindings as a WorkBench, but
                // no transaction binding, so commit and rollback stay disabled.
                case ExplainBench explainBench -> {
                    explainBench.activate();
                    btnRun.disableProperty().bind(explainBench.busyProperty());
                    DesktopApp.mainWindow.disableRunProperty().bind(explainBench.busyProperty());
                    btnStop.disableProperty().bind(explainBench.busyProperty().not());
                    DesktopApp.mainWindow.disableStopProperty().bind(explainBench.busyProperty().not());
                    btnRedo.disableProperty().bind(explainBench.getSqlArea().redoableProperty().not());
                    btnUndo.disableProperty().bind(explainBench.getSqlArea().undoableProperty().not());
                    editorActions.forEach(action -> {
                        action.setDisable(false);
                    });
                    btnExplain.setDisable(true);
                    editorItems.forEach(item -> item.setDisable(false));
                    updateOutlineTarget(explainBench.getSqlArea());
                }
                // For a SqlExecutor, the toolbar transaction buttons also stay disabled while it
                // is busy. The menu items check only for uncommitted work. The editor actions stay
                // disabled.
                case SqlExecutor sqlExecutor -> {
                    txActions.forEach(action -> {
                        action.disableProperty().bind(
                                sqlExecutor.unCommittedProperty().not().or(sqlExecutor.busyProperty())
                        );
                    });
                    txItems.forEach(item -> item.disableProperty().bind(sqlExecutor.unCommittedProperty().not()));
                    updateOutlineTarget(null);
                }
                case DataImporter dataImporter -> {
                    txActions.forEach(action -> {
                        action.disableProperty().bind(
                                dataImporter.unCommittedProperty().not().or(dataImporter.busyProperty())
                        );
                    });
                    txItems.forEach(item -> item.disableProperty().bind(dataImporter.unCommittedProperty().not()));
                    updateOutlineTarget(null);
                }
                // Table property and file history tabs enable nothing. They only detach the
                // outline.
                case TableProperty tableProperty -> updateOutlineTarget(null);
                case FileHistoryView fileHistoryView -> updateOutlineTarget(null);
                default -> {
                    log.info("Ignore work node: {}", tile.getClass().getCanonicalName());
                    updateOutlineTarget(null);
                }
            }
            // This is reached for every selected tab with a first child, so listeners learn about
            // the new active tool after its bindings are in place.
            fireEvent(new ViewEvent(ViewEvent.ACTIVATE));
        });

        // 主要右键菜单事件处理
        addEventHandler(DbObjectEvent.QUERY_DATA, event -> handleDataSqlEvent(event, false));

        // The compiles are chained with thenCompose, so each object is compiled on the executor
        // only after the previous one finishes. A non-200 result posts an error and the chain goes
        // on. A thrown exception skips the remaining stages. For three objects where the second
        // returns an error, the third is still compiled; where the second throws, the third is
        // not.
        addEventHandler(DbObjectEvent.COMPILE, event -> {
            // 顺序执行编译操作
            CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
            for (DbObject obj : event.getDbObjects()) {
                future = future.thenCompose(v ->
                    CompletableFuture.runAsync(() -> {
                        Result result = DesktopApp.client.compile(sessionId, obj);
                        if (result.getCode() != 200) {
                            Platform.runLater(() ->
                                fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                        } else {
                            // Only objects whose compile returned 200 are marked valid before the
                            // final refresh redraws the object list.
                            obj.setStatus(true);
                            Platform.runLater(() ->
                                fireEvent(new MessageEvent(MessageEvent.TIP,
                                    ResourceBundleHolder.tr("CompileSuccess"))));
                        }
                    }, ThreadPoolUtil.EXECUTOR)
                );
            }

            future.whenComplete((v, ex) -> {
                // The object view is refreshed once, after the whole chain, whether it succeeded
                // or not.
                Platform.runLater(() -> objectView.refresh());
                if (ex != null) {
                    log.error("Compile failed", ex);
                    // Exceptions from a stage arrive wrapped in a CompletionException, so the
                    // cause's message is preferred when one exists.
                    String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                    Platform.runLater(() -> fireEvent(
                        new MessageEvent(MessageEvent.ERROR, msg)));
                }
            });
        });

        addEventHandler(DbObjectEvent.DEFINITION, event -> {
            // The creator writes the DDL of every selected object into a single UTF-8 temp file,
            // each followed by a blank line. The key it receives is passed to loadDDL. The first
            // non-200 result aborts the file with a ValidationException.
            var creator = (Function<String, Script>) key -> {
                File file;
                try {
                    file = File.createTempFile("sqlife-", ".temp");
                } catch (IOException e) {
                    throw new ValidationException(e);
                }
                try (
                        var out = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8))) {
                    for (DbObject obj : event.getDbObjects()) {
                        Result result = DesktopApp.client.loadDDL(key, obj, new ObjectOption());
                        if (result.getCode() != 200) {
                            throw new ValidationException(result.getMsg());
                        }
                        out.write((String) result.getData());
                        out.write("\n\n");
                    }
                } catch (IOException e) {
                    throw new ValidationException(e);
                }
                return new Script(file, true);
            };
            // The tab is titled after the first selected object only, even when several DDLs are
            // written into it.
            var schemaName = event.getDbObjects()[0].getSchemaName();
            var objectName = event.getDbObjects()[0].getObjectName();
            createNewFile(schemaName + "." + objectName, creator, false, null);
        });

        // This shares handleDataSqlEvent with QUERY_DATA. The flag picks the dialect's edit SQL
        // instead of its query SQL.
        addEventHandler(DbObjectEvent.EDIT_DATA, event -> handleDataSqlEvent(event, true));

        addEventHandler(ExplainEvent.EXPLAIN, event -> {
            createExplain(event.getSql(), true, null);
        });

        // The source file is copied into a new temp file, so edits in the clone never touch the
        // original. The tab gets the default untitled title.
        addEventHandler(FileEvent.CLONE, event -> {
            var file = event.getFile();
            var creator = (Function<String, Script>) key -> {
                File tempFile;
                try {
                    tempFile = File.createTempFile("sqlife-", ".temp");
                    Files.copy(file.toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new ValidationException(e);
                }
                return new Script(tempFile, true);
            };
            createNewFile(null, creator, false, null);
        });

        // Each object is handled on its own. Objects whose tab already exists are only selected;
        // the others each open a separate tab.
        addEventHandler(DbObjectEvent.TABLE_PROPERTY, event -> {
            Arrays.stream(event.getDbObjects()).forEach(this::createTableProperty);
        });

        addEventHandler(DbObjectEvent.EXPORT_OBJECT, event -> {
            createObjectExporter(null, event.getDbObjects());
        });

        addEventHandler(DbObjectEvent.EXPORT_DATA, event -> {
            createDataExporter(null, event.getDbObjects());
        });

        // Handle object creation event - add the objects to the object view
        addEventHandler(DbObjectEvent.CREATE_OBJECT, event -> {
            Arrays.stream(event.getDbObjects()).forEach(dbObject -> objectView.addObject(dbObject));
        });

        // Each time the scripts tab is selected, the script view receives the current database
        // identifier and rebuilds its tree.
        scriptTab.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                if (dbCfg != null) {
                    scriptView.setDbIdentifier(dbCfg.getDbIdentifier());
                }
                scriptView.prepareScriptTree();
            }
        });

        // The SFTP view is prepared the same way, on every selection of its tab.
        sftpTab.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                if (dbCfg != null) {
                    remoteScriptView.setDbIdentifier(dbCfg.getDbIdentifier());
                }
                remoteScriptView.prepare();
            }
        });

        // Request focus when outline tab is selected
        outlineTab.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue && outlineView != null) {
                outlineView.requestTreeFocus();
            }
        });

        addEventHandler(FileEvent.HISTORY, event -> {
            createFileHistoryView(event.getFile(), event.getGitUtils());
        });
        
        // Initialize key mappings
        refreshKeyMappings();
        
        // Add global key event filter for suggestion, outline popup and tab navigation
        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Check for trigger suggestion shortcut (uses capture phase filter)
            if (triggerSuggestionKey != null && triggerSuggestionKey.match(event)) {
                // The key filter runs in the capture phase, before the focused editor sees the
                // key. The checks go in a fixed order: suggestion, outline popup, side-tab
                // shortcuts, then next and previous editor tab. The first match consumes the key.
                getCurrentBench().ifPresent(AbstractBench::triggerSuggestion);
                event.consume();
                return;
            }

            // Check for outline popup shortcut
            if (outlinePopupKey != null && outlinePopupKey.match(event)) {
                showOutlinePopup();
                event.consume();
                return;
            }
            
            // Check each tab navigation key mapping
            for (Map.Entry<KeyCombination, Tab> entry : tabNaviKeys.entrySet()) {
                // tabNaviKeys is a HashMap, so the order of this scan is unspecified. Keys are
                // unique, though, so at most one entry can match a given combination.
                if (entry.getKey().match(event)) {
                    Tab targetTab = entry.getValue();
                    // A tab that is not attached to a pane is skipped, but the key is still
                    // consumed.
                    TabPane tabPane = targetTab.getTabPane();
                    if (tabPane != null) {
                        tabPane.getSelectionModel().select(targetTab);
                    }
                    event.consume();
                    return;
                }
            }
            
            // Check for next editor tab shortcut
            if (nextTabKey != null && nextTabKey.match(event)) {
                switchToNextEditorTab();
                event.consume();
                return;
            }
            
            // Check for previous editor tab shortcut
            if (prevTabKey != null && prevTabKey.match(event)) {
                switchToPrevEditorTab();
                event.consume();
            }
        });
    }
    
    /**
     * Refresh key mappings for tab navigation.
     */
    public void refreshKeyMappings() {
        // Reinitialize tab navigation shortcuts
        initializeTabNavigationShortcuts();

        // Reinitialize outline popup shortcut
        initializeOutlinePopupShortcut();

        // Reinitialize trigger suggestion shortcut
        initializeTriggerSuggestionShortcut();

        // Reinitialize editor tab navigation shortcuts
        initializeEditorTabShortcuts();

        // Update toolbar button tooltips
        updateToolbarTooltips();
    }
    
    /**
     * Update toolbar button tooltips with current shortcut combinations.
     */
    private void updateToolbarTooltips() {
        // Only Controls in the toolbar with a non-blank "key-id" property and an existing tooltip
        // are updated. The tooltip text becomes the translated key-id plus the current shortcut in
        // brackets. For example, a translated "Run" with the shortcut Ctrl+Enter gives "Run
        // (Ctrl+Enter)". With no shortcut, only the translated text is used.
        for (Node node : tbActions.getItems()) {
            if (node instanceof Control control) {
                Object keyId = control.getProperties().get("key-id");
                Tooltip tooltip = control.getTooltip();
                if (keyId != null && !keyId.toString().isBlank() && tooltip != null) {
                    String baseText = ResourceBundleHolder.tr(keyId.toString());
                    String shortcutText = MainWindow.getShortcutDisplayText(keyId.toString());
                    if (!shortcutText.isBlank()) {
                        baseText = baseText + " (" + shortcutText + ")";
                    }
                    tooltip.setText(baseText);
                }
            }
        }
    }
    
    /**
     * Initialize editor tab navigation shortcuts from preferences.
     */
    private void initializeEditorTabShortcuts() {
        // Initialize next editor tab shortcut
        String nextShortcut = DesktopApp.prefs.getProperty("prefs.key-mapping.navigation.nextEditorTab");
        // A blank preference turns the shortcut off. KeyCombination.keyCombination throws
        // IllegalArgumentException on text it cannot parse, and that case also leaves the field
        // null after a warning.
        if (nextShortcut != null && !nextShortcut.isBlank()) {
            try {
                nextTabKey = KeyCombination.keyCombination(nextShortcut);
            } catch (IllegalArgumentException e) {
                log.warn("Invalid keyboard shortcut for navigation.nextEditorTab: {}", nextShortcut, e);
                nextTabKey = null;
            }
        } else {
            nextTabKey = null;
        }
        
        // Initialize previous editor tab shortcut
        String prevShortcut = DesktopApp.prefs.getProperty("prefs.key-mapping.navigation.previousEditorTab");
        if (prevShortcut != null && !prevShortcut.isBlank()) {
            try {
                prevTabKey = KeyCombination.keyCombination(prevShortcut);
            } catch (IllegalArgumentException e) {
                log.warn("Invalid keyboard shortcut for navigation.previousEditorTab: {}", prevShortcut, e);
                prevTabKey = null;
            }
        } else {
            prevTabKey = null;
        }
    }
    
    /**
     * Switch to the next editor tab (cyclic navigation).
     */
    private void switchToNextEditorTab() {
        // With no tabs there is nothing to select. Otherwise the index wraps: with 4 tabs and
        // index 3 selected, (3 + 1) % 4 = 0 selects the first tab. With no selection (index -1),
        // the first tab is chosen.
        if (editorTabPane.getTabs().isEmpty()) {
            return;
        }

        int currentIndex = editorTabPane.getSelectionModel().getSelectedIndex();
        int nextIndex = (currentIndex + 1) % editorTabPane.getTabs().size();
        editorTabPane.getSelectionModel().select(nextIndex);
    }

    /**
     * Switch to the previous editor tab (cyclic navigation).
     */
    private void switchToPrevEditorTab() {
        if (editorTabPane.getTabs().isEmpty()) {
            return;
        }

        int currentIndex = editorTabPane.getSelectionModel().getSelectedIndex();
        // The size is added before the modulo so the result is never negative. With 4 tabs and
        // index 0 selected, (0 - 1 + 4) % 4 = 3 selects the last tab.
        int prevIndex = (currentIndex - 1 + editorTabPane.getTabs().size()) % editorTabPane.getTabs().size();
        editorTabPane.getSelectionModel().select(prevIndex);
    }

    /**
     * Initialize tab navigation shortcuts from preferences.
     */
    private void initializeTabNavigationShortcuts() {
        // Clear existing mappings
        tabNaviKeys.clear();

        // Map preference keys to Tab instances
        Map<String, Tab> tabMappings = new LinkedHashMap<>();
        // The LinkedHashMap keeps this order, so preferences are read and warnings logged in it.
        // Each key is prefixed with "prefs.key-mapping." to form the preference name.
        tabMappings.put("navigation.objectTab", objectTab);
        tabMappings.put("navigation.scriptTab", scriptTab);
        tabMappings.put("navigation.outlineTab", outlineTab);
        tabMappings.put("navigation.assistantTab", assistantTab);
        tabMappings.put("navigation.functionTab", functionTab);
        tabMappings.put("navigation.sftpTab", sftpTab);

        // Load shortcuts from preferences
        for (Map.Entry<String, Tab> entry : tabMappings.entrySet()) {
            String shortcut = DesktopApp.prefs.getProperty("prefs.key-mapping." + entry.getKey());
            if (shortcut != null && !shortcut.isBlank()) {
                try {
                    KeyCombination keyCombination = KeyCombination.keyCombination(shortcut);
                    // If two tabs are set to the same combination, the tab read later in the order
                    // above overwrites the earlier one, leaving a single mapping for that key.
                    tabNaviKeys.put(keyCombination, entry.getValue());
                } catch (IllegalArgumentException e) {
                    log.warn("Invalid keyboard shortcut for {}: {}", entry.getKey(), shortcut, e);
                }
            }
        }
    }

    /**
     * Initialize outline popup shortcut from preferences.
     */
    private void initializeOutlinePopupShortcut() {
        // This follows the same rule as the other shortcuts: a blank preference or one that does
        // not parse leaves outlinePopupKey null, which turns the popup shortcut off.
        String shortcut = DesktopApp.prefs.getProperty("prefs.key-mapping.Outline.explorer");
        if (shortcut == null || shortcut.isBlank()) {
            outlinePopupKey = null;
            return;
        }
        try {
            outlinePopupKey = KeyCombination.keyCombination(shortcut);
        } catch (IllegalArgumentException e) {
            log.warn("Invalid keyboard shortcut for Outline.explorer: {}", shortcut, e);
            outlinePopupKey = null;
        }
    }

    /**
     * This reads the suggestion shortcut with the same blank-or-invalid handling. The key filter
     * checks it first, and it only has an effect while a bench is selected.
     */
    private void initializeTriggerSuggestionShortcut() {
        String shortcut = DesktopApp.prefs.getProperty("prefs.key-mapping.Script.triggerSuggestion");
        if (shortcut == null || shortcut.isBlank()) {
            triggerSuggestionKey = null;
            return;
        }
        try {
            triggerSuggestionKey = KeyCombination.keyCombination(shortcut);
        } catch (IllegalArgumentException e) {
            log.warn("Invalid keyboard shortcut for Script.triggerSuggestion: {}", shortcut, e);
            triggerSuggestionKey = null;
        }
    }

    /**
     * The docked and popup outlines always follow the same editor. Passing null detaches both, for
     * example when a tab without a SqlArea is selected.
     */
    private void updateOutlineTarget(SqlArea sqlArea) {
        if (outlineView != null) {
            outlineView.setTarget(sqlArea);
        }
        if (outlinePopupView != null) {
            outlinePopupView.setTarget(sqlArea);
        }
    }

    /**
     * The popup opens only once connect has set a dialect and the selected tab is a bench with a
     * SqlArea. Its view is built once with that dialect. Its stage is undecorated and non-modal;
     * it closes when it loses focus and hides on Escape.
     */
    private void showOutlinePopup() {
        JdbcAdapter adapter = getDialect();
        if (adapter == null) {
            return;
        }
        Optional<SqlArea> currentArea = getCurrentBench().map(AbstractBench::getSqlArea);
        SqlArea sqlArea = currentArea.orElse(null);
        if (sqlArea == null) {
            return;
        }
        Window owner = getScene() != null ? getScene().getWindow() : null;

        if (outlinePopupView == null) {
            outlinePopupView = new OutlineView(adapter);
            // When a range is chosen in the popup, the stage is brought back in front and the tree
            // regains focus, so navigation can go on from the keyboard.
            outlinePopupView.setOnRangeSelected(range -> {
                if (outlineStage != null && outlineStage.isShowing()) {
                    outlineStage.toFront();
                }
                outlinePopupView.requestTreeFocus();
            });
        }

        if (outlineStage == null) {
            outlineStage = new Stage(StageStyle.UNDECORATED);
            outlineStage.initModality(Modality.NONE);
            // Closing on focus loss makes the stage act like a transient popup: clicking back into
            // the main window dismisses it.
            outlineStage.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
                if (!isNowFocused) {
                    outlineStage.close();
                }
            });
            if (owner != null) {
                outlineStage.initOwner(owner);
            }
            outlineStage.setResizable(true);
            outlineStage.setMinWidth(360);
            outlineStage.setMinHeight(420);
            outlineStage.setTitle(ResourceBundleHolder.tr("Outline.explorer"));
            Scene popupScene = new Scene(outlinePopupView, OUTLINE_POPUP_WIDTH, OUTLINE_POPUP_HEIGHT);
            popupScene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == KeyCode.ESCAPE) {
                    outlineStage.hide();
                    e.consume();
                }
            });
            outlineStage.setScene(popupScene);
            // The view receives the stage so it can act on its own window.
            outlinePopupView.setStageRef(outlineStage);
        }

        // The theme is applied on every show, not only when the stage is built, so a theme change
        // made since the last popup is picked up.
        String themeName = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
        UIUtil.applyThemeToScene(outlineStage.getScene(), themeName);

        updateOutlineTarget(sqlArea);

        // Showing the stage first gives it a real width and height, which the centering below
        // needs.
        if (!outlineStage.isShowing()) {
            outlineStage.show();
        }
        if (owner != null) {
            double width = outlineStage.getWidth();
            double height = outlineStage.getHeight();
            // The popup is centered on the owner window. For example, with an owner at x=0 and
            // width 1000, a 480-wide popup lands at x=(1000-480)/2=260.
            double centeredX = owner.getX() + (owner.getWidth() - width) / 2;
            double centeredY = owner.getY() + (owner.getHeight() - height) / 2;
            
            var ownerScreens = Screen.getScreensForRectangle(owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight());
            // The popup is clamped to the visual bounds of the screen holding the owner, or of the
            // primary screen when none is found. For example, a centered x of 1960 on a 1920-wide
            // screen becomes 1920-480=1440.
            Screen ownerScreen = ownerScreens.isEmpty() ? Screen.getPrimary() : ownerScreens.getFirst();
            var visualBounds = ownerScreen.getVisualBounds();
            
            double safeX = Math.clamp(centeredX, visualBounds.getMinX(), visualBounds.getMaxX() - width);
            double safeY = Math.clamp(centeredY, visualBounds.getMinY(), visualBounds.getMaxY() - height);
            
            outlineStage.setX(safeX);
            outlineStage.setY(safeY);
        }
        outlineStage.toFront();
        outlinePopupView.requestTreeFocus();
    }

    /**
     * Shows the Git history of a file in a new editor tab. Unlike the single-instance tools, every
     * call adds another tab. The view's id is the file's absolute path.
     */
    private void createFileHistoryView(File file, GitUtils gitUtils) {
        Tab tab = new Tab();
        tab.setId(UUIDUtil.randomString());
        tab.getStyleClass().add("editor-tab");
        AnchorPane anchorPane = new AnchorPane();
        tab.setContent(anchorPane);

        FileHistoryView view = new FileHistoryView(file, gitUtils);
        view.setId(file.getAbsolutePath());
        String title = file.getName();
        var dupList = editorTabPane.getTabs().stream().map(Tab::getGraphic)
                .filter(Label.class::isInstance).map(Label.class::cast).toList();
        // Duplicate titles are resolved in a single pass over the tab labels in order. Each label
        // equal to the current title bumps a counter into the name: with "a.sql" and "a.sql (1)"
        // open, "a.sql" becomes "a.sql (1)" and then "a.sql (2)".
        int index = 1;
        for (Label label : dupList) {
            if (title.equals(label.getText())) {
                title = file.getName() + " (" + index++ + ")";
            }
        }
        Label titleLabel = new Label(title, Icons.of(MaterialDesignG.GIT));
        // Consuming clicks at the label keeps a double click on this tab from reaching the header
        // area's handler, which would otherwise open a new file.
        titleLabel.addEventFilter(MouseEvent.MOUSE_CLICKED, Event::consume);
        tab.setGraphic(titleLabel);

        anchorPane.getChildren().add(view);
        UIUtil.expand(view);
        // The previous tab is reselected while this one is still present. onClosed then removes
        // this tab from the history stack.
        tab.setOnCloseRequest(event -> {
            if (!editorTabStack.isEmpty()) {
                editorTabPane.getSelectionModel().select(editorTabStack.pop());
            }
        });
        tab.setOnClosed(event -> {
            editorTabStack.removeIf(t -> (t == tab));
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });
        editorTabPane.getTabs().add(tab);

        var current = editorTabPane.getSelectionModel().getSelectedItem();
        if (current != null) {
            editorTabStack.push(current);
        }

        editorTabPane.getSelectionModel().select(tab);
        fireEvent(new ViewEvent(ViewEvent.CHANGED));
    }

    /**
     * The tab id "schema.object" serves as the duplicate key: if a tab with that id exists, it is
     * only selected. Otherwise a new server session is opened on the executor, so each table
     * property tab works on its own session, separate from the workbench's.
     */
    private void createTableProperty(DbObject dbObject) {
        for (Tab t : editorTabPane.getTabs()) {
            if (t.getId().equals(dbObject.getSchemaName() + "." + dbObject.getObjectName())) {
                editorTabPane.getSelectionModel().select(t);
                return;
            }
        }

        CompletableFuture.supplyAsync(() -> {
            Result result = DesktopApp.client.connect(dbCfg);
            if (result.getCode() != 200) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return null;
            } else {
                return (String) result.getData();
            }
        }, ThreadPoolUtil.EXECUTOR).thenAccept(newSessionId -> {
            // A failed connect has already posted an error and returned null, so no tab is built.
            if (newSessionId == null) {
                return;
            }

            Platform.runLater(() -> {
                Tab tab = new Tab();
                var tabId = dbObject.getSchemaName() + "." + dbObject.getObjectName();
                tab.setId(tabId); // 用于重复检查
                tab.getStyleClass().add("table-tab");
                Label tabLabel = new Label(tabId, Icons.of(MaterialDesignT.TABLE));
                tabLabel.addEventFilter(MouseEvent.MOUSE_CLICKED, Event::consume);
                tab.setGraphic(tabLabel);

                // The property editor class is chosen by the runtime type of the dialect. Other
                // dialects are offered to the plugin for this database type. If no plugin handles
                // it, the result is null and no tab is added.
                TableProperty tabObject = switch (getDialect()) {
                    case OracleAdapter adapter ->
                            new TableOraProperty(this, newSessionId, dbObject.getSchemaName(), dbObject.getObjectName());
                    case PgAdapter adapter ->
                            new TablePgProperty(this, newSessionId, dbObject.getSchemaName(), dbObject.getObjectName());
                    case MySQLAdapter adapter ->
                            new TableMySQLProperty(this, newSessionId, dbObject.getSchemaName(), dbObject.getObjectName());
                    case MsSQLAdapter adapter ->
                            new TableMsSQLProperty(this, newSessionId, dbObject.getSchemaName(), dbObject.getObjectName());
                    case MariaDBAdapter adapter ->
                            new TableMariaDBProperty(this, newSessionId, dbObject.getSchemaName(), dbObject.getObjectName());
                    case H2Adapter adapter ->
                            new TableH2Property(this, newSessionId, dbObject.getSchemaName(), dbObject.getObjectName());
                    case SqliteAdapter adapter ->
                            new TableSqliteProperty(this, newSessionId, dbObject.getSchemaName(), dbObject.getObjectName());
                    default -> DesktopApp.pluginManager.getTabPluginByDbType(dbCfg.getDbType())
                            .map(plugin -> plugin.createTableProperty(dbCfg.getDbType(), this, newSessionId,
                                    dbObject.getSchemaName(), dbObject.getObjectName()))
                            .orElseGet(() -> {
                                log.error("Unsupported database type {}", getDialect());
                                return null;
                            });
                };
                if (tabObject == null) {
                    return;
                }
                // A save clears the unsaved mark. The object list is updated only when the saved
                // object's schema is the one currently shown.
                tabObject.addEventHandler(DbObjectEvent.TABLE_SAVED, e -> {
                    tabLabel.getStyleClass().remove("unsaved");
                    var obj = e.getDbObjects()[0];
                    if (!Objects.equals(obj.getSchemaName(), getObjectView().getCurrentSchema())) {
                        return;
                    }
                    objectView.updateObjectItem(obj);
                });
                // Unlike a save, a reload refreshes the object item without checking the schema.
                tabObject.addEventHandler(DbObjectEvent.TABLE_RELOAD, e -> {
                    tabLabel.getStyleClass().remove("unsaved");
                    var obj = e.getDbObjects()[0];
                    objectView.updateObjectItem(obj);
                });
                // The style class is added only once, so repeated edits do not stack duplicate
                // "unsaved" entries.
                tabObject.addEventHandler(DbObjectEvent.TABLE_UNSAVED, e -> {
                    if (!tabLabel.getStyleClass().contains("unsaved")) {
                        tabLabel.getStyleClass().add("unsaved");
                    }
                });

                AnchorPane anchorPane = new AnchorPane();
                tab.setContent(anchorPane);
                anchorPane.getChildren().add(tabObject);
                UIUtil.expand(tabObject);
                // The property editor can veto the close. Only when it agrees is the previous
                // editor tab restored.
                tab.setOnCloseRequest(event -> {
                    if (!tabObject.close()) {
                        event.consume();
                        return;
                    }
                    if (!editorTabStack.isEmpty()) {
                        editorTabPane.getSelectionModel().select(editorTabStack.pop());
                    }
                });
                tab.setOnClosed(event -> {
                    editorTabStack.removeIf(t -> (t == tab));
                    fireEvent(new ViewEvent(ViewEvent.CHANGED));
                });
                editorTabPane.getTabs().add(tab);

                Tab selectedTab = editorTabPane.getSelectionModel().getSelectedItem();
                if (selectedTab != null) {
                    editorTabStack.push(selectedTab);
                }

                // OtherTabMenu is a shared instance. setupMenu points it at this tab and tool each
                // time the menu is requested, before it is shown.
                OtherTabMenu menu = OtherTabMenu.getInstance();
                Window window = getScene().getWindow();
                tabLabel.setOnContextMenuRequested(c -> {
                    menu.setupMenu(tab, tabObject);
                    menu.show(window, c.getScreenX(), c.getScreenY());
                });
                editorTabPane.getSelectionModel().select(tab);
                fireEvent(new ViewEvent(ViewEvent.CHANGED));
            });
        });
    }

    /**
     * 连接数据库
     */
    @Override
    public BreakableFuture<Void> connect() {
        // The connection steps run on the executor and stay off the FX thread. The order matters:
        // the session id must exist before the adapter, because the adapter's setup SQL runs on
        // that session. The adapter must exist before sessionUser is computed. A non-200 connect
        // throws, which fails the returned future and skips all UI setup.
        return BreakableFuture.runInterruptibleAsync(() -> {
            // Send connection request to server, get session ID
            Result result = DesktopApp.client.connect(dbCfg);
            if (result.getCode() != 200) {
                throw new ValidationException(result.getMsg());
            }
            this.sessionId = (String) result.getData();
            dbDialect = createJdbcAdapter(dbCfg, DesktopApp.client, sessionId);

            // This registers the session cache loaders for the new session id. They read sessionId
            // and the dialect when they run.
            initCache();
            sessionUser = getDialect().regularize(dbCfg.getDbUser(), true);
            // Everything below touches controls, so it is posted to the FX thread after the
            // session is ready.
            Platform.runLater(() -> {
                // init assistant provider
                assistantView.initProvider();
                // load functions
                functionView.loadFunctions();

                // restore object filter
                if (dbState != null && StringUtils.isNotBlank(dbState.getFilter())) {
                    objectView.setFilter(dbState.getFilter());
                }
                // restore assistant conversation and session
                if (dbState != null && dbState.getConversation() != null) {
                    assistantView.setConversation(dbState.getConversation());
                }
                if (dbState != null && dbState.getSession() != null) {
                    assistantView.setSession(dbState.getSession());
                }
                // load schemas
                objectView.loadSchemas();
                // The "Client" sub-map of the database options may be absent, in which case the
                // identifier case falls back to "AsIs". createNewFile, createExplain and
                // buildDataSql read this option in the same way.
                Map<String, Object> clientConfig = (Map<String, Object>) dbCfg.getDbOpt().getOrDefault("Client", Collections.emptyMap());
                String identityCase = clientConfig.getOrDefault("Editor.Identity.Case", "AsIs").toString();
                objectView.setIdentityCase(identityCase);

                // The docked outline is created only on the first connect. It gets the dialect now
                // in use and takes focus if its tab is already showing.
                if (outlineView == null) {
                    outlineView = new OutlineView(getDialect());
                    outlineTab.setContent(outlineView);
                    if (outlineTab.isSelected()) {
                        outlineView.requestTreeFocus();
                    }
                }

                // The outer tab goes from its new-connection style to a database tab. It receives
                // this view as content, a random id, and a user@identifier tooltip.
                dbTab.getStyleClass().remove("new-connection");
                dbTab.getStyleClass().add("db-tab");
                dbTab.setContent(this);
                dbTab.closableProperty().bind(closableProperty);
                dbTab.setId(UUIDUtil.randomString());
                dbTab.setTooltip(new Tooltip(dbCfg.getDbUser() + "@" + dbCfg.getDbIdentifier()));

                var icon = UIUtil.getIcon(dbCfg.getDbType());
                String title = dbCfg.getDbName();
                // A saved title takes precedence over the database name. Duplicates among the
                // outer tabs' labels are numbered from the database name: a second connection
                // titled "dev" becomes "dev (1)".
                if (dbState != null && StringUtils.isNotBlank(dbState.getTitle())) {
                    title = dbState.getTitle();
                }
                var dupList = dbTab.getTabPane().getTabs().stream().map(Tab::getGraphic)
                        .filter(Label.class::isInstance).map(Label.class::cast).toList();
                int index = 1;
                for (Label label : dupList) {
                    if (title.equals(label.getText())) {
                        title = dbCfg.getDbName() + " (" + index++ + ")";
                    }
                }
                var dbLabel = new Label(title, icon);
                dbLabel.getStyleClass().add("db-tab-label");
                dbTab.setText(null);
                dbTab.setGraphic(dbLabel);

                // The menu items marked db-action are enabled. Items marked lock-action follow
                // whether the dialect supports lock monitoring. Items marked oracle-action are
                // enabled only when the type code equals the Oracle enum's code.
                MenuBar menuBar = (MenuBar) getScene().lookup(".menu-bar");
                menuBar.getMenus().stream()
                        .flatMap(menu -> menu.getItems().stream())
                        .filter(e -> e.getStyleClass().contains("db-action"))
                        .forEach(e -> e.setDisable(false));
                menuBar.getMenus().stream()
                        .flatMap(menu -> menu.getItems().stream())
                        .filter(e -> e.getStyleClass().contains("lock-action"))
                        .forEach(e -> e.setDisable(!getDialect().supportLockMonitoring()));
                if (DbTypeEnum.Oracle.getCode().equals(dbCfg.getDbType())) {
                    menuBar.getMenus().stream().flatMap(menu -> menu.getItems().stream()).filter(e -> e.getStyleClass().contains("oracle-action")).forEach(e -> e.setDisable(false));
                }
                // The tab is selected first, so the confirmation and any close prompts from its
                // tools are shown in context. A refused disconnect vetoes the close. The SFTP view
                // is disconnected only after disconnect succeeds.
                dbTab.setOnCloseRequest(event -> {
                    dbTab.getTabPane().getSelectionModel().select(dbTab);
                    if (!disconnect()) {
                        event.consume();
                        return;
                    }
                    if (remoteScriptView != null) {
                        remoteScriptView.disconnect();
                    }
                });
                DatabaseMenu menu = DatabaseMenu.getInstance();
                Window window = getScene().getWindow();
                dbLabel.setOnContextMenuRequested(c -> {
                    menu.setupMenu(this, dbTab);
                    menu.show(window, c.getScreenX(), c.getScreenY());
                });
                dbTab.setOnClosed(event -> fireEvent(new ViewEvent(ViewEvent.CHANGED)));
                // Double-clicking the connection label starts the inherited rename flow for the
                // outer tab.
                dbLabel.setOnMouseClicked(event -> {
                    if (event.getClickCount() != 2) {
                        return;
                    }
                    renameBase(dbTab);
                });
                fireEvent(new ViewEvent(ViewEvent.CHANGED));

                showMemoryModeWarning();
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * The alert is shown only for type codes 50 and 54. It is window-modal but opened with show,
     * so connect does not block on it.
     */
    void showMemoryModeWarning() {
        if (!"50".equals(dbCfg.getDbType()) && !"54".equals(dbCfg.getDbType())) {
            return;
        }
        var alert = new Alert(Alert.AlertType.WARNING);
        alert.setHeaderText(null);
        alert.setContentText(ResourceBundleHolder.tr("MemoryModeWarning"));
        alert.initOwner(getScene().getWindow());
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initStyle(StageStyle.UTILITY);
        alert.show();
    }

    /**
     * 重新连接数据库
     */
    @Override
    public void reconnect() {
        // Without a session there is nothing to reconnect. When editor tabs are open, the user
        // must confirm first.
        if (sessionId == null) {
            return;
        }
        // 二次确认
        if (editorTabPane.getTabs().size() > 0) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Reconnect"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("Reconnect.confirm"));
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initStyle(StageStyle.UTILITY);
            Optional<ButtonType> result = alert.showAndWait();
            // An empty result means the dialog was closed without pressing a button, and that
            // counts as a refusal.
            if (result.isEmpty() || result.get() != ButtonType.OK) return;
        }

        // Only WorkBench, TableProperty, LocksView and TtyView tabs are closed and removed. Other
        // tools stay open. A WorkBench or TableProperty that refuses to close aborts the whole
        // reconnect; tabs removed before it stay removed and the session is left as it was.
        for (Iterator<Tab> iterator = editorTabPane.getTabs().iterator(); iterator.hasNext(); ) {
            Tab tab = iterator.next();
            var context = (AnchorPane) tab.getContent();
            var tile = context.getChildren().getFirst();
            switch (tile) {
                case WorkBench workbench -> {
                    if (!workbench.close()) {
                        return;
                    }
                    workbench.fireEvent(new ViewEvent(ViewEvent.CHANGED));
                    iterator.remove();
                }
                case TableProperty tableProperty -> {
                    if (!tableProperty.close()) {
                        return;
                    }
                    tableProperty.fireEvent(new ViewEvent(ViewEvent.CHANGED));
                    iterator.remove();
                }
                case LocksView locksView -> {
                    locksView.close();
                    iterator.remove();
                }
                case TtyView ttyView -> {
                    ttyView.close();
                    iterator.remove();
                }
                case null, default -> {
                }
            }
        }


        // Get currently selected schema
        String currentSchema = getObjectView().getCurrentSchema();
        // The current schema is stored on the settings object that the later connect call
        // receives, and it is passed to the server's disconnect.
        dbCfg.setLastSchema(currentSchema);

        // The cache of the old session is dropped before the old id is replaced, so no loader
        // keeps serving metadata for it.
        destroyCache(sessionId);

        CompletableFuture.runAsync(() -> {
            // Send disconnection request to server
            Result result = DesktopApp.client.disconnect(sessionId, true, currentSchema);
            if (result.getCode() != 200) {
                Platform.runLater(() -> {
                    fireEvent(new MessageEvent(MessageEvent.TIP, result.getMsg()));
                });
            }
        }, ThreadPoolUtil.EXECUTOR).thenRunAsync(() -> {
            // Update lastSchema to database

            if (dbCfg.getId() != null && !dbCfg.getId().isBlank()) {
                // The last schema is written back through the database manager only for saved
                // connections that have an id.
                Platform.runLater(() -> {
                    DesktopApp.dbManager.updateLastSchema(dbCfg.getId(), currentSchema);
                });
            }

            // Send connection request to server, get session ID
            Result result = DesktopApp.client.connect(dbCfg);
            if (result.getCode() != 200) {
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return;
            }
            this.sessionId = (String) result.getData();
            // The existing adapter is kept, so the per-type autocommit setup that
            // createJdbcAdapter does is repeated here for the new session.
            switch (dbCfg.getDbType()) {
                case "03" -> DesktopApp.client.execute(sessionId, new SqlWrapper("SET autocommit = 1", false));
                case "04" -> {
                    Result rs = DesktopApp.client.setAutoCommit(sessionId, true);
                    if (rs.getCode() != 200) {
                        Platform.runLater(() -> {
                            fireEvent(new MessageEvent(MessageEvent.TIP, rs.getMsg()));
                        });
                    }
                }
                case "06" -> DesktopApp.client.execute(sessionId, new SqlWrapper("SET autocommit = 1", false));
            }

            // The cache is registered under the new session id. Then the UI drops the stale
            // outline and reloads the schema list.
            initCache();
            Platform.runLater(() -> {
                // Clear outline view content after reconnect
                if (outlineView != null) {
                    outlineView.clear();
                    updateOutlineTarget(null);
                }
                if (outlineStage != null) {
                    outlineStage.hide();
                }
                objectView.loadSchemas();
            });
        }, ThreadPoolUtil.EXECUTOR);
    }

    /**
     * Registers three lazy loaders for this session's cache: table or view metadata, the objects
     * of a schema, and the columns of a table. Each loader returns null when the server answers
     * with a non-200 code.
     */
    private void initCache() {
        // Auto-cache management
        CacheUtil.newSessionCache(
                sessionId,
                // Table schema cache loader
                key -> {
                    // Keys are split on a literal dot, the regex being escaped. With three parts,
                    // the first is kept as is and the other two go through the dialect's
                    // regularize: "db1.sales.orders" becomes schema "db1." + regularize("sales")
                    // and object regularize("orders"). With two parts, both are regularized.
                    String[] parts = key.split("\\.");
                    String schemaName;
                    String objectName;
                    if (parts.length == 3) {
                        // Format: dbIdentifier.schemaName.objectName
                        schemaName = parts[0] + "." + getDialect().regularize(parts[1], false);
                        objectName = getDialect().regularize(parts[2], false);
                    } else {
                        // Format: schemaName.objectName
                        schemaName = getDialect().regularize(parts[0], false);
                        objectName = getDialect().regularize(parts[1], false);
                    }
                    Result result = DesktopApp.client.getTableAndView(sessionId, schemaName, objectName);
                    if (result.getCode() != 200) {
                        return null;
                    }
                    return (DbTableOrView) result.getData();
                },
                key -> {
                    // The schema key is regularized the same way before the fast object listing is
                    // requested.
                    String schemaId = getDialect().regularize(key, false);
                    Result result = DesktopApp.client.getObjectsFast(sessionId, schemaId, true);
                    if (result.getCode() != 200) {
                        return null;
                    }
                    return (List<DbObject>) result.getData();
                },
                key -> {
                    // This follows the same key rules as the table loader, with the last part
                    // taken as the table name for the column request.
                    String[] parts = key.split("\\.");
                    String schemaName;
                    String tableName;
                    if (parts.length == 3) {
                        // Format: dbIdentifier.schemaName.tableName
                        schemaName = parts[0] + "." + getDialect().regularize(parts[1], false);
                        tableName = getDialect().regularize(parts[2], false);
                    } else {
                        // Format: schemaName.tableName
                        schemaName = getDialect().regularize(parts[0], false);
                        tableName = getDialect().regularize(parts[1], false);
                    }
                    Result result = DesktopApp.client.getColumnsFast(sessionId, schemaName, tableName);
                    if (result.getCode() != 200) {
                        return null;
                    }
                    return (List) result.getData();
                }
        );
    }

    /**
     * Frees the session cache registered by initCache. reconnect and disconnect call this with the
     * id they are ending.
     */
    public void destroyCache(String sessionId) {
        CacheUtil.destroySessionCache(sessionId);
    }

    /**
     * 断开数据库连接
     */
    @Override
    public boolean disconnect() {
        // With no session, only the cache is cleared and the disconnect reports success.
        if (sessionId == null) {
            destroyCache(sessionId);
            return true;
        }
        // The confirmation is skipped only when the application is closing and the tab is marked
        // not closable. Every other case asks the user, and a refusal returns false.
        if (!(ContextUtils.isClosing() && !getClosableProperty().get())) {
            // 二次确认
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Disconnect"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("Disconnect.confirm"));
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initStyle(StageStyle.UTILITY);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.isEmpty() || result.get() != ButtonType.OK) {
                return false;
            }
        }

        for (Iterator<Tab> iterator = editorTabPane.getTabs().iterator(); iterator.hasNext(); ) {
            Tab tab = iterator.next();
            // Each tab is selected before its tool is asked to close, so any prompt refers to the
            // visible tab. The first tool that refuses stops the disconnect with false; later tabs
            // and the session stay open.
            editorTabPane.getSelectionModel().select(tab);
            var context = (AnchorPane) tab.getContent();
            var tile = context.getChildren().getFirst();
            var isClosed = switch (tile) {
                case WorkBench workbench -> workbench.close();
                case TableProperty tableProperty -> tableProperty.close();
                case SqlExecutor sqlExecutor -> sqlExecutor.close();
                case DataImporter dataImporter -> dataImporter.close();
                case DataExporter dataExporter -> dataExporter.close();
                case ObjectExporter objectExporter -> objectExporter.close();
                case LocksView locksView -> locksView.close();
                case TtyView ttyView -> ttyView.close();
                // Tools with no close method here, and empty content, are removed without being
                // asked.
                case null, default -> true;
            };

            if (!isClosed) {
                return false;
            }

            iterator.remove();
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        }
        fireEvent(new ViewEvent(ViewEvent.CHANGED));

        // Get currently selected schema
        String currentSchema = getObjectView().getCurrentSchema();

        // The server disconnect runs asynchronously, so this method returns true before it
        // completes. Errors are reported through MessageEvents.
        CompletableFuture.runAsync(() -> {
            // Send disconnection request to server
            Result result = DesktopApp.client.disconnect(sessionId, false, currentSchema);
            if (result.getCode() != 200) {
                Platform.runLater(() -> {
                    fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                });
            }
        }, ThreadPoolUtil.EXECUTOR).whenComplete((v, ex) -> {
            if (ex != null) {
                log.error("Failed to disconnect", ex);
                String exMsg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, exMsg)));
            } else {
                // Update lastSchema to database
                if (dbCfg.getId() != null && !dbCfg.getId().isBlank()) {
                    Platform.runLater(() -> {
                        DesktopApp.dbManager.updateLastSchema(dbCfg.getId(), currentSchema);
                    });
                }
            }
        });

        // The cache is released right away. The outline stage and the assistant are released
        // later, on the FX thread.
        destroyCache(sessionId);

        Platform.runLater(() -> {
            if (outlineStage != null) {
                outlineStage.close();
                outlineStage = null;
            }
            updateOutlineTarget(null);
            if (assistantView != null) {
                assistantView.close();
                assistantView = null;
            }
        });
        return true;
    }

    /**
     * This is another entry point for openCommandLine.
     */
    public void openSqlPlus() {
        openCommandLine();
    }

    /**
     * Nothing happens without settings or when the type does not support a command line. Each call
     * opens a new terminal tab without looking for an existing one.
     */
    public void openCommandLine() {
        if (dbCfg == null || !JdbcParser.supportsCommandLine(dbCfg.getDbType())) {
            return;
        }
        TtyView ttyView = new TtyView();
        AnchorPane paneWrapper = new AnchorPane();
        paneWrapper.getChildren().add(ttyView);
        UIUtil.expand(ttyView);

        Tab tab = new Tab();
        tab.setId(UUIDUtil.randomString());
        tab.setGraphic(new Label(ResourceBundleHolder.tr("Menu.commandLine"), Icons.of(MaterialDesignC.CONSOLE)));
        tab.setContent(paneWrapper);
        // The terminal accepts keyboard input only while its tab is selected. It starts inactive
        // and becomes active through selection.
        tab.selectedProperty().addListener((obs, oldVal, newVal) -> ttyView.setInputActive(newVal));
        ttyView.setInputActive(false);
        tab.setOnCloseRequest(event -> ttyView.close());
        tab.setOnClosed(event -> {
            ttyView.close();
            editorTabStack.removeIf(t -> (t == tab));
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });
        // When the command exits normally, the tab removes itself and leaves the history stack.
        ttyView.setOnNormalExit(() -> {
            ttyView.close();
            editorTabPane.getTabs().remove(tab);
            editorTabStack.removeIf(t -> (t == tab));
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });
        editorTabPane.getTabs().add(tab);
        editorTabPane.getSelectionModel().select(tab);
        // The process starts last, after the tab is attached and selected.
        ttyView.start(dbCfg);
    }

    /**
     * 获取当前工作区
     */
    public Optional<WorkBench> getCurrentWorkbench() {
        // The id "#workbench" is looked up within the selected tab's content. An empty result
        // means the tab holds no WorkBench.
        Tab currentTab = editorTabPane.getSelectionModel().getSelectedItem();
        if (currentTab == null) {
            return Optional.empty();
        }
        WorkBench tab = (WorkBench) currentTab.getContent().lookup("#workbench");
        if (tab == null) {
            return Optional.empty();
        } else {
            return Optional.of(tab);
        }
    }

    /**
     * The lookup is by the "abstract-bench" style class, so this finds any bench that carries that
     * class. Run, stop, suggestions and the outline popup all go through it.
     */
    public Optional<AbstractBench<?>> getCurrentBench() {
        Tab currentTab = editorTabPane.getSelectionModel().getSelectedItem();
        if (currentTab == null) {
            return Optional.empty();
        }
        var tab = (AbstractBench<?>) currentTab.getContent().lookup(".abstract-bench");
        if (tab == null) {
            return Optional.empty();
        } else {
            return Optional.of(tab);
        }
    }


    /**
     * This is empty when no bench is selected, or when the bench has no SqlArea.
     */
    public Optional<SqlArea> getCurrentEditor() {
        Optional<AbstractBench<?>> currentTab = getCurrentBench();
        if (currentTab.isEmpty()) {
            return Optional.empty();
        }
        SqlArea editor = currentTab.get().getSqlArea();
        if (editor == null) {
            return Optional.empty();
        }
        return Optional.of(editor);
    }

    /**
     * Builds one ordered map per editor tab, with its index, id, title, selected flag and editable
     * flag. The title is the label's text when the graphic is a Label, otherwise the tab text, and
     * a null title becomes "". The editable flag is true when the tab holds a bench with a
     * SqlArea.
     */
    public List<Map<String, Object>> getEditorTabSummaries() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = 0; i < editorTabPane.getTabs().size(); i++) {
            Tab tab = editorTabPane.getTabs().get(i);
            String title = tab.getGraphic() instanceof Label label ? label.getText() : tab.getText();
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("index", i);
            item.put("id", tab.getId());
            item.put("title", title == null ? "" : title);
            item.put("selected", editorTabPane.getSelectionModel().getSelectedItem() == tab);
            item.put("editable", getSqlArea(tab) != null);
            result.add(item);
        }
        return result;
    }

    /**
     * The first tab in pane order whose id or title equals the argument is selected. If none
     * matches, false is returned and the selection is unchanged.
     */
    public boolean selectEditorTab(String tabIdOrTitle) {
        for (Tab tab : editorTabPane.getTabs()) {
            String title = tab.getGraphic() instanceof Label label ? label.getText() : tab.getText();
            if (tabIdOrTitle.equals(tab.getId()) || tabIdOrTitle.equals(title)) {
                editorTabPane.getSelectionModel().select(tab);
                return true;
            }
        }
        return false;
    }

    /**
     * This is the null-tolerant form of getCurrentEditor for any tab. A tab with no content, or
     * with no bench, yields null.
     */
    private SqlArea getSqlArea(Tab tab) {
        if (tab == null || tab.getContent() == null) {
            return null;
        }
        Node node = tab.getContent().lookup(".abstract-bench");
        if (node instanceof AbstractBench<?> bench) {
            return bench.getSqlArea();
        }
        return null;
    }

    /**
     * Returns the full text of the selected editor, or null when no editor is active.
     */
    public String getEditorContent() {
        return getCurrentEditor().map(CodeInputControl::getText).orElse(null);
    }

    /**
     * The range is checked against the current length for every operation, including append, which
     * ignores it. With length 10, replace 2..5 is accepted and 11..11 is rejected. A null text
     * becomes "". An unknown operation returns false without editing.
     */
    public boolean editEditorContent(String operation, int start, int end, String text) {
        SqlArea editor = getCurrentEditor().orElse(null);
        if (editor == null) {
            return false;
        }
        int length = editor.getLength();
        if (start < 0 || start > length || end < start || end > length) {
            return false;
        }
        String value = text == null ? "" : text;
        switch (operation) {
            case "append" -> editor.appendText(value);
            case "insert" -> editor.insertText(start, value);
            case "delete" -> editor.deleteText(start, end);
            case "replace" -> editor.replaceText(start, end, value);
            default -> {
                return false;
            }
        }
        return true;
    }

    public void openTableProperty(String schemaName, String objectName) {
        createTableProperty(new DbObject(ObjectType.TABLE, schemaName, objectName));
    }

    /**
     * 创建新的文件
     */
    @Override
    public Tab createNewFile(String title, Function<String, Script> creator, boolean saveAsTemp, Recoverable.TabState tabState) {
        // Builds a WorkBench tab. The creator supplies the Script and may be null for an empty
        // file. tabState must be a BenchState or null, because of the cast below.
        Tab tab = new Tab();
        tab.setId(UUIDUtil.randomString());
        tab.getStyleClass().add("editor-tab");
        AnchorPane anchorPane = new AnchorPane();
        tab.setContent(anchorPane);

        WorkBench workBench = new WorkBench(this, creator, saveAsTemp, (Recoverable.BenchState) tabState);

        Map<String, Object> clientConfig = (Map<String, Object>) dbCfg.getDbOpt().getOrDefault("Client", Collections.emptyMap());
        String identityCase = clientConfig.getOrDefault("Editor.Identity.Case", "AsIs").toString();
        workBench.setIdentityCase(identityCase);

        // A blank title becomes the localized "Untitled". Each matching label replaces the title
        // with Untitled plus a counter: with "Untitled" and "Untitled (1)" open, the new tab is
        // named "Untitled (2)".
        if (title == null || title.isBlank()) {
            title = ResourceBundleHolder.tr("Untitled");
        }
        var dupList = editorTabPane.getTabs().stream().map(Tab::getGraphic)
                .filter(Label.class::isInstance).map(Label.class::cast).toList();
        int index = 1;
        for (Label label : dupList) {
            if (title.equals(label.getText())) {
                title = ResourceBundleHolder.tr("Untitled") + " (" + index++ + ")";
            }
        }
        Label titleLabel = new Label(title, Icons.of(MaterialDesignF.FILE_OUTLINE));
        tab.setGraphic(titleLabel);

        // A double click swaps the label for a TextField. Enter or losing focus restores the
        // label, keeping the old text when the field is blank and otherwise using the trimmed
        // text, and fires CHANGED from the bench so the new title is recorded.
        titleLabel.setOnMouseClicked(e -> {
            if (e.getClickCount() != 2) {
                return;
            }
            TextField tf = new TextField(titleLabel.getText());
            tf.onKeyPressedProperty().set(event -> {
                if ("Enter".equals(event.getCode().getName())) {
                    if (!tf.getText().isBlank()) {
                        titleLabel.setText(tf.getText().trim());
                    }
                    tab.setGraphic(titleLabel);
                    workBench.fireEvent(new ViewEvent(ViewEvent.CHANGED));
                }
            });
            tf.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) {
                    if (!tf.getText().isBlank()) {
                        titleLabel.setText(tf.getText().trim());
                    }
                    tab.setGraphic(titleLabel);
                    workBench.fireEvent(new ViewEvent(ViewEvent.CHANGED));
                }
            });
            tab.setGraphic(tf);
            tf.requestFocus();
            e.consume();
        });
        // After a save, the tab is retitled with the file name, the unsaved mark is cleared, and
        // the tooltip shows the full path.
        workBench.addEventHandler(FileEvent.SAVED, event -> {
            titleLabel.setText(event.getFile().getName());
            titleLabel.getStyleClass().remove("unsaved");
            titleLabel.setTooltip(new Tooltip(event.getFile().getAbsolutePath()));
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });
        // The mark is added on a later FX pulse and only once, so repeated UNSAVED events add no
        // duplicate style class.
        workBench.addEventHandler(FileEvent.UNSAVED, event -> {
            Platform.runLater(() -> {
                if (!titleLabel.getStyleClass().contains("unsaved")) {
                    titleLabel.getStyleClass().add("unsaved");
                }
            });
        });
        workBench.addEventHandler(FileEvent.OPENED, event -> {
            titleLabel.setTooltip(new Tooltip(event.getFile().getAbsolutePath()));
        });

        anchorPane.getChildren().add(workBench);
        UIUtil.expand(workBench);

        // If the bench refuses to close, the close is vetoed and the selection is left as it is.
        tab.setOnCloseRequest(event -> {
            if (!workBench.close()) {
                event.consume();
                return;
            }
            if (!editorTabStack.isEmpty()) {
                editorTabPane.getSelectionModel().select(editorTabStack.pop());
            }
        });
        // This is a shared menu instance. setupMenu binds it to this tab and bench each time the
        // menu is opened.
        EditorTabMenu menu = EditorTabMenu.getInstance();
        Window window = getScene().getWindow();
        titleLabel.setOnContextMenuRequested(c -> {
            menu.setupMenu(tab, workBench);
            menu.show(window, c.getScreenX(), c.getScreenY());
        });

        tab.setOnClosed(event -> {
            editorTabStack.removeIf(t -> (t == tab));
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });
        // The tab is added, the current selection is pushed onto the history, and the new tab is
        // selected, which lets the selection listener bind the toolbar to it.
        editorTabPane.getTabs().add(tab);

        var current = editorTabPane.getSelectionModel().getSelectedItem();
        if (current != null) {
            editorTabStack.push(current);
        }

        editorTabPane.getSelectionModel().select(tab);
        fireEvent(new ViewEvent(ViewEvent.CHANGED));
        return tab;
    }

    /**
     * open locks view
     */
    public Tab createLocksView(Recoverable.LocksState state) {
        // Dialects without lock monitoring get a tip and a null tab. Only one locks tab exists,
        // with id "db.locks"; when it is already open it is selected and the given state is
        // ignored.
        if (!getDialect().supportLockMonitoring()) {
            fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("Locks.unsupported")));
            return null;
        }
        var tabFound = editorTabPane.getTabs().stream()
                .filter(t -> t.getId().equals("db.locks"))
                .findFirst();
        if (tabFound.isPresent()) {
            editorTabPane.getSelectionModel().select(tabFound.get());
            return tabFound.get();
        }

        Tab tab = new Tab();
        FontIcon icon = Icons.of(MaterialDesignL.LOCK_OUTLINE);
        Label tabLabel = new Label(ResourceBundleHolder.tr("Menu.locks"), icon);
        tab.setGraphic(tabLabel);
        tab.setId("db.locks");
        tab.getStyleClass().add(TabClass.LOCKS_TAB);

        AnchorPane anchorPane = new AnchorPane();
        tab.setContent(anchorPane);

        LocksView locks = new LocksView(dbCfg, getDialect());
        if (state != null) {
            locks.setState(state);
        }

        anchorPane.getChildren().add(locks);
        UIUtil.expand(locks);

        // The locks view is closed as soon as the close is requested. This close cannot be vetoed.
        tab.setOnCloseRequest(event -> {
            locks.close();
            if (!editorTabStack.isEmpty()) {
                editorTabPane.getSelectionModel().select(editorTabStack.pop());
            }
        });
        tab.setOnClosed(event -> {
            editorTabStack.removeIf(t -> (t == tab));
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });
        editorTabPane.getTabs().add(tab);

        Tab selectedTab = editorTabPane.getSelectionModel().getSelectedItem();
        if (selectedTab != null) {
            editorTabStack.push(selectedTab);
        }

        OtherTabMenu menu = OtherTabMenu.getInstance();
        Window window = getScene().getWindow();
        tabLabel.setOnContextMenuRequested(c -> {
            menu.setupMenu(tab, locks);
            menu.show(window, c.getScreenX(), c.getScreenY());
        });
        editorTabPane.getSelectionModel().select(tab);
        fireEvent(new ViewEvent(ViewEvent.CHANGED));
        return tab;
    }

    public Tab createExplain(String query, boolean saveAsTemp, Recoverable.BenchState tabState) {
        // The query text is written to a UTF-8 temp file, which becomes the bench's Script.
        Function<String, Script> creator = key -> {
            File file;
            try {
                file = File.createTempFile("sqlife-", ".temp");
            } catch (IOException e) {
                throw new ValidationException(e);
            }
            try (var out = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8))) {
                out.write(query);
            } catch (IOException e) {
                throw new ValidationException(e);
            }
            return new Script(file, true);
        };
        
        Tab tab = new Tab();
        tab.setId(UUIDUtil.randomString());
        tab.getStyleClass().add("editor-tab");
        AnchorPane anchorPane = new AnchorPane();
        tab.setContent(anchorPane);

        // The explain bench shares this connection's session id and starts on the dialect's
        // default schema. When a saved state is given, it is passed to the constructor and applied
        // again afterwards.
        ExplainBench explainBench = new ExplainBench(this, creator, saveAsTemp, tabState);
        
        // Set identity case configuration
        Map<String, Object> clientConfig = (Map<String, Object>) dbCfg.getDbOpt().getOrDefault("Client", Collections.emptyMap());
        String identityCase = clientConfig.getOrDefault("Editor.Identity.Case", "AsIs").toString();
        explainBench.setIdentityCase(identityCase);
        
        // Set DB session ID and current schema
        explainBench.setDbSessionId(this.sessionId);
        explainBench.setCurrentSchema(getDialect().getDefaultSchema());
        if (tabState != null) {
            explainBench.setState(tabState);
        }
        // Titles are numbered like other tabs: with "Explain" open, the next one becomes "Explain
        // (1)".
        String title = ResourceBundleHolder.tr("Explain");
        var dupList = editorTabPane.getTabs().stream().map(Tab::getGraphic)
                .filter(Label.class::isInstance).map(Label.class::cast).toList();
        int index = 1;
        for (Label label : dupList) {
            if (title.equals(label.getText())) {
                title = ResourceBundleHolder.tr("Explain") + " (" + index++ + ")";
            }
        }
        Label titleLabel = new Label(title, Icons.of(MaterialDesignS.STETHOSCOPE));
        titleLabel.addEventFilter(MouseEvent.MOUSE_CLICKED, Event::consume);
        tab.setGraphic(titleLabel);

        anchorPane.getChildren().add(explainBench);
        UIUtil.expand(explainBench);

        tab.setOnCloseRequest(event -> {
            if (!explainBench.close()) {
                event.consume();
                return;
            }
            if (!editorTabStack.isEmpty()) {
                editorTabPane.getSelectionModel().select(editorTabStack.pop());
            }
        });
        tab.setOnClosed(event -> {
            editorTabStack.removeIf(t -> (t == tab));
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });
        editorTabPane.getTabs().add(tab);

        var current = editorTabPane.getSelectionModel().getSelectedItem();
        if (current != null) {
            editorTabStack.push(current);
        }

        OtherTabMenu menu = OtherTabMenu.getInstance();
        Window window = getScene().getWindow();
        titleLabel.setOnContextMenuRequested(c -> {
            menu.setupMenu(tab, explainBench);
            menu.show(window, c.getScreenX(), c.getScreenY());
        });

        editorTabPane.getSelectionModel().select(tab);
        fireEvent(new ViewEvent(ViewEvent.CHANGED));
        return tab;
    }

    /**
     * The SQL for every selected object is built first. A new bench is used when the event asks
     * for one, when the selected tab is not a WorkBench, or when it has no editor. Otherwise the
     * SQL is appended to the current editor.
     */
    private void handleDataSqlEvent(DbObjectEvent event, boolean edit) {
        var objs = event.getDbObjects();
        var sql = buildDataSql(objs, edit);
        if (event.isTargetNewWorkbench()) {
            createDataSqlWorkbench(objs, sql);
            return;
        }
        var currentWorkbench = getCurrentWorkbench();
        if (currentWorkbench.isEmpty()) {
            createDataSqlWorkbench(objs, sql);
            return;
        }
        var workbench = currentWorkbench.get();
        var codeArea = workbench.getSqlArea();
        if (codeArea == null) {
            createDataSqlWorkbench(objs, sql);
            return;
        }
        // A blank line separates the new SQL only from existing text. For example, an editor
        // holding "select 1" (8 chars) gets "\n\n", so the new SQL starts at 10. That appended
        // range is selected before execute(true, null) runs.
        String prefix = EditorText.isBlank(codeArea) ? "" : "\n\n";
        codeArea.appendText(prefix);
        int start = codeArea.getLength();
        codeArea.appendText(sql);
        codeArea.selectRange(start, start + sql.length());
        workbench.execute(true, null);
    }

    /**
     * The tab is titled after the first object. The generated SQL becomes the content of a temp
     * file, and the bench is created with saveAsTemp set to true.
     */
    private void createDataSqlWorkbench(DbObject[] objs, String sql) {
        Function<String, Script> scriptFactory = key -> {
            File file;
            try {
                file = File.createTempFile("sqlife-", ".temp");
            } catch (IOException e) {
                throw new ValidationException(e);
            }
            try (var out = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8))) {
                out.write(sql);
            } catch (IOException e) {
                throw new ValidationException(e);
            }
            return new Script(file, true);
        };
        createNewFile(objs[0].getObjectName(), scriptFactory, true, null);
    }

    /**
     * Each object's statement ends with ";", and a blank line separates statements, with none
     * after the last: two objects give "Q1;\n\nQ2;". The dialect receives the session user and the
     * client's identifier case.
     */
    private String buildDataSql(DbObject[] objs, boolean edit) {
        StringBuilder dataSqlBuilder = new StringBuilder();
        Map<String, Object> clientConfig = (Map<String, Object>) dbCfg.getDbOpt().getOrDefault("Client", Collections.emptyMap());
        String identityCase = clientConfig.getOrDefault("Editor.Identity.Case", "AsIs").toString();
        for (int i = 0; i < objs.length; i++) {
            var obj = objs[i];
            String dataSql = edit ? getDialect().getEditSql(obj, sessionUser, identityCase) : getDialect().getQuerySql(obj, sessionUser, identityCase);
            dataSqlBuilder.append(dataSql).append(";");
            if (i + 1 < objs.length) {
                dataSqlBuilder.append("\n\n");
            }
        }
        return dataSqlBuilder.toString();
    }

    /**
     * There is a single documentation tab with id "doc.viewer". When it is already open it is
     * selected, and the given state is not applied.
     */
    public Tab createDocViewer(Recoverable.DocViewerState docViewerState) {
        var tabFound = editorTabPane.getTabs().stream()
                .filter(t -> t.getId().equals("doc.viewer"))
                .findFirst();
        if (tabFound.isPresent()) {
            editorTabPane.getSelectionModel().select(tabFound.get());
            return tabFound.get();
        }

        Tab tab = new Tab();
        FontIcon icon = Icons.of(MaterialDesignB.BOOK_OUTLINE);
        Label tabLabel = new Label(ResourceBundleHolder.tr("Doc.viewer"), icon);
        tab.setGraphic(tabLabel);
        tab.setId("doc.viewer");
        tab.getStyleClass().add(TabClass.DOC_VIEWER_TAB);

        AnchorPane anchorPane = new AnchorPane();
        tab.setContent(anchorPane);

        DocViewer docViewer = new DocViewer(dbCfg);
        if (docViewerState != null) {
            docViewer.setState(docViewerState);
        }

        anchorPane.getChildren().add(docViewer);
        UIUtil.expand(docViewer);

        tab.setOnCloseRequest(event -> {
            if (!editorTabStack.isEmpty()) {
                editorTabPane.getSelectionModel().select(editorTabStack.pop());
            }
        });
        tab.setOnClosed(event -> {
            editorTabStack.removeIf(t -> (t == tab));
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });
        editorTabPane.getTabs().add(tab);

        var current = editorTabPane.getSelectionModel().getSelectedItem();
        if (current != null) {
            editorTabStack.push(current);
        }

        OtherTabMenu menu = OtherTabMenu.getInstance();
        Window window = getScene().getWindow();
        tabLabel.setOnContextMenuRequested(c -> {
            menu.setupMenu(tab, docViewer);
            menu.show(window, c.getScreenX(), c.getScreenY());
        });

        editorTabPane.getSelectionModel().select(tab);
        fireEvent(new ViewEvent(ViewEvent.CHANGED));
        return tab;
    }


    /**
     * There is a single info tab with id "db.info". Reopening it selects it and refreshes its
     * data. A new tab is refreshed after it is selected.
     */
    public void openInfoView() {
        var tabFound = editorTabPane.getTabs().stream()
                .filter(t -> t.getId().equals("db.info"))
                .findFirst();
        if (tabFound.isPresent()) {
            Tab tab = tabFound.get();
            editorTabPane.getSelectionModel().select(tab);
            AnchorPane anchorPane = (AnchorPane) tab.getContent();
            InfoView infoView = (InfoView) anchorPane.getChildren().getFirst();
            infoView.refresh();
            return;
        }
        Tab tab = new Tab();
        FontIcon icon = Icons.of(MaterialDesignI.INFORMATION);
        Label tabLabel = new Label(ResourceBundleHolder.tr("Info.title"), icon);
        tab.setGraphic(tabLabel);
        tab.setId("db.info");

        AnchorPane anchorPane = new AnchorPane();
        tab.setContent(anchorPane);

        InfoView infoView = new InfoView(this);
        anchorPane.getChildren().add(infoView);
        UIUtil.expand(infoView);

        tab.setOnCloseRequest(event -> {
            if (!editorTabStack.isEmpty()) {
                editorTabPane.getSelectionModel().select(editorTabStack.pop());
            }
        });
        tab.setOnClosed(event -> {
            editorTabStack.removeIf(t -> (t == tab));
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });
        editorTabPane.getTabs().add(tab);

        var current = editorTabPane.getSelectionModel().getSelectedItem();
        if (current != null) {
            editorTabStack.push(current);
        }

        OtherTabMenu menu = OtherTabMenu.getInstance();
        Window window = getScene().getWindow();
        tabLabel.setOnContextMenuRequested(c -> {
            menu.setupMenu(tab, infoView);
            menu.show(window, c.getScreenX(), c.getScreenY());
        });

        editorTabPane.getSelectionModel().select(tab);
        fireEvent(new ViewEvent(ViewEvent.CHANGED));
        infoView.refresh();
    }

    /**
     * There is a single scheduler tab with id "oracle.scheduler". It uses this connection's
     * session and session user, so it reflects the current session at the time it is opened.
     */
    public void createOracleScheduler() {
        var tabFound = editorTabPane.getTabs().stream()
                .filter(t -> t.getId().equals("oracle.scheduler"))
                .findFirst();
        if (tabFound.isPresent()) {
            editorTabPane.getSelectionModel().select(tabFound.get());
            return;
        }

        Tab tab = new Tab();
        FontIcon icon = Icons.of(MaterialDesignC.CALENDAR_CLOCK);
        Label tabLabel = new Label(ResourceBundleHolder.tr("Scheduler.title"), icon);
        tab.setGraphic(tabLabel);
        tab.setId("oracle.scheduler");
        tab.getStyleClass().add(TabClass.ORA_SCHEDULER_TAB);

        AnchorPane anchorPane = new AnchorPane();
        tab.setContent(anchorPane);

        OraScheduler view = new OraScheduler(sessionId, sessionUser);
        anchorPane.getChildren().add(view);
        UIUtil.expand(view);

        tab.setOnCloseRequest(event -> {
            if (!editorTabStack.isEmpty()) {
                editorTabPane.getSelectionModel().select(editorTabStack.pop());
            }
        });
        tab.setOnClosed(event -> {
            editorTabStack.removeIf(t -> (t == tab));
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });
        editorTabPane.getTabs().add(tab);

        var current = editorTabPane.getSelectionModel().getSelectedItem();
        if (current != null) {
            editorTabStack.push(current);
        }

        OtherTabMenu menu = OtherTabMenu.getInstance();
        Window window = getScene().getWindow();
        tabLabel.setOnContextMenuRequested(c -> {
            menu.setupMenu(tab, view);
            menu.show(window, c.getScreenX(), c.getScreenY());
        });

        editorTabPane.getSelectionModel().select(tab);
        fireEvent(new ViewEvent(ViewEvent.CHANGED));
    }

    /**
     * The current schema is read before the duplicate search because both paths need it. When an
     * exporter tab exists, its schema and object preselection are replaced and it is reset; the
     * state argument is then ignored.
     */
    public Tab createObjectExporter(Recoverable.ObjectExporterState objectExporterState, DbObject... dbObjects) {
        String schema = getObjectView().getCurrentSchema();
        var tabFound = editorTabPane.getTabs().stream()
                .filter(t -> t.getId().equals("object.exporter"))
                .findFirst();
        if (tabFound.isPresent()) {
            editorTabPane.getSelectionModel().select(tabFound.get());
            var anchorPane = (AnchorPane) tabFound.get().getContent();
            ObjectExporter exporter = (ObjectExporter) anchorPane.getChildren().getFirst();
            exporter.setPreSelectedSchema(schema);
            exporter.setPreSelectedObjects(dbObjects);
            exporter.reset();
            return tabFound.get();
        }
        Tab tab = new Tab();
        FontIcon icon = Icons.of(MaterialDesignD.DATABASE_EXPORT);
        Label tabLabel = new Label(ResourceBundleHolder.tr("Export.object"), icon);
        tab.setGraphic(tabLabel);
        tab.setId("object.exporter");
        tab.getStyleClass().add("object-out-tab");

        AnchorPane anchorPane = new AnchorPane();
        tab.setContent(anchorPane);

        ObjectExporter objectExporter = new ObjectExporter(dbCfg, sessionUser, this);
        if (objectExporterState != null) {
            objectExporter.setState(objectExporterState);
        }
        // Bind busy property to icon animation
        UIUtil.setWorkingStatus(icon, objectExporter.busyProperty());
        objectExporter.setPreSelectedSchema(schema);
        objectExporter.setPreSelectedObjects(dbObjects);
        anchorPane.getChildren().add(objectExporter);
        UIUtil.expand(objectExporter);

        tab.setOnCloseRequest(event -> {
            if (!editorTabStack.isEmpty()) {
                editorTabPane.getSelectionModel().select(editorTabStack.pop());
            }
        });
        tab.setOnClosed(event -> {
            editorTabStack.removeIf(t -> (t == tab));
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });
        editorTabPane.getTabs().add(tab);

        var current = editorTabPane.getSelectionModel().getSelectedItem();
        if (current != null) {
            editorTabStack.push(current);
        }

        OtherTabMenu menu = OtherTabMenu.getInstance();
        Window window = getScene().getWindow();
        tabLabel.setOnContextMenuRequested(c -> {
            menu.setupMenu(tab, objectExporter);
            menu.show(window, c.getScreenX(), c.getScreenY());
        });

        editorTabPane.getSelectionModel().select(tab);
        fireEvent(new ViewEvent(ViewEvent.CHANGED));
        return tab;
    }

    /**
     * This mirrors createObjectExporter for data export. An existing tab has its preselection
     * replaced and is reset rather than duplicated.
     */
    public Tab createDataExporter(Recoverable.DataExporterState dataExporterState, DbObject... dbObjects) {
        String schema = getObjectView().getCurrentSchema();
        var tabFound = editorTabPane.getTabs().stream()
                .filter(t -> t.getId().equals("data.exporter"))
                .findFirst();
        if (tabFound.isPresent()) {
            editorTabPane.getSelectionModel().select(tabFound.get());
            var anchorPane = (AnchorPane) tabFound.get().getContent();
            DataExporter exporter = (DataExporter) anchorPane.getChildren().getFirst();
            exporter.setPreSelectedSchema(schema);
            exporter.setPreSelectedObjects(dbObjects);
            exporter.reset();
            return tabFound.get();
        }
        Tab tab = new Tab();
        FontIcon icon = Icons.of(MaterialDesignF.FILE_EXPORT);
        Label tabLabel = new Label(ResourceBundleHolder.tr("Export.data"), icon);
        tabLabel.addEventFilter(MouseEvent.MOUSE_CLICKED, Event::consume);
        tab.setGraphic(tabLabel);
        tab.setId("data.exporter");
        tab.getStyleClass().add("data-out-tab");

        AnchorPane anchorPane = new AnchorPane();
        tab.setContent(anchorPane);

        DataExporter dataExporter = new DataExporter(dbCfg, this);
        if (dataExporterState != null) {
            dataExporter.setState(dataExporterState);
        }
        // Bind busy property to icon animation
        UIUtil.setWorkingStatus(icon, dataExporter.busyProperty());
        dataExporter.setPreSelectedSchema(schema);
        dataExporter.setPreSelectedObjects(dbObjects);
        anchorPane.getChildren().add(dataExporter);
        UIUtil.expand(dataExporter);

        tab.setOnCloseRequest(event -> {
            if (!editorTabStack.isEmpty()) {
                editorTabPane.getSelectionModel().select(editorTabStack.pop());
            }
        });
        tab.setOnClosed(event -> {
            editorTabStack.removeIf(t -> (t == tab));
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });
        OtherTabMenu menu = OtherTabMenu.getInstance();
        Window window = getScene().getWindow();
        tabLabel.setOnContextMenuRequested(c -> {
            menu.setupMenu(tab, dataExporter);
            menu.show(window, c.getScreenX(), c.getScreenY());
        });
        editorTabPane.getTabs().add(tab);

        var current = editorTabPane.getSelectionModel().getSelectedItem();
        if (current != null) {
            editorTabStack.push(current);
        }
        editorTabPane.getSelectionModel().select(tab);
        fireEvent(new ViewEvent(ViewEvent.CHANGED));
        return tab;
    }

    /**
     * When a browser tab is already open it is only selected. Its preselected schema is not
     * updated.
     */
    public Tab createObjectBrowser(Recoverable.ObjectBrowserState objectBrowserState) {
        String schema = getObjectView().getCurrentSchema();
        var tabFound = editorTabPane.getTabs().stream()
                .filter(t -> t.getId().equals("object.window"))
                .findFirst();
        if (tabFound.isPresent()) {
            editorTabPane.getSelectionModel().select(tabFound.get());
            return tabFound.get();
        }
        Tab tab = new Tab();
        FontIcon icon = Icons.of(MaterialDesignE.EYE);
        Label tabLabel = new Label(ResourceBundleHolder.tr("ObjectBrowser.title"), icon);
        tab.setGraphic(tabLabel);
        tab.setId("object.window");
        tab.getStyleClass().add("object-out-tab");

        AnchorPane anchorPane = new AnchorPane();
        tab.setContent(anchorPane);

        ObjectBrowser objectBrowser = new ObjectBrowser(dbCfg, this);
        if (objectBrowserState != null) {
            objectBrowser.setState(objectBrowserState);
        }
        UIUtil.setWorkingStatus(icon, objectBrowser.busyProperty());
        objectBrowser.setPreSelectedSchema(schema);
        anchorPane.getChildren().add(objectBrowser);
        UIUtil.expand(objectBrowser);

        tab.setOnCloseRequest(event -> {
            if (!editorTabStack.isEmpty()) {
                editorTabPane.getSelectionModel().select(editorTabStack.pop());
            }
        });
        tab.setOnClosed(event -> {
            editorTabStack.removeIf(t -> (t == tab));
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });
        editorTabPane.getTabs().add(tab);

        var current = editorTabPane.getSelectionModel().getSelectedItem();
        if (current != null) {
            editorTabStack.push(current);
        }

        OtherTabMenu menu = OtherTabMenu.getInstance();
        Window window = getScene().getWindow();
        tabLabel.setOnContextMenuRequested(c -> {
            menu.setupMenu(tab, objectBrowser);
            menu.show(window, c.getScreenX(), c.getScreenY());
        });

        editorTabPane.getSelectionModel().select(tab);
        fireEvent(new ViewEvent(ViewEvent.CHANGED));
        return tab;
    }

    /**
     * There is a single importer tab with id "data.importer". The current schema is preselected
     * only when the tab is first created.
     */
    public Tab createDataImporter(Recoverable.DataImporterState dataImporterState) {
        String schema = getObjectView().getCurrentSchema();
        var tabFound = editorTabPane.getTabs().stream()
                .filter(t -> t.getId().equals("data.importer"))
                .findFirst();
        if (tabFound.isPresent()) {
            editorTabPane.getSelectionModel().select(tabFound.get());
            return tabFound.get();
        }
        Tab tab = new Tab();
        FontIcon icon = Icons.of(MaterialDesignF.FILE_IMPORT);
        Label tabLabel = new Label(ResourceBundleHolder.tr("Import.data"), icon);
        tabLabel.addEventFilter(MouseEvent.MOUSE_CLICKED, Event::consume);
        tab.setGraphic(tabLabel);
        tab.setId("data.importer");
        tab.getStyleClass().add("data-in-tab");

        AnchorPane anchorPane = new AnchorPane();
        tab.setContent(anchorPane);

        DataImporter dataImporter = new DataImporter(this);
        if (dataImporterState != null) {
            dataImporter.setState(dataImporterState);
        }
        // Bind busy property to icon animation
        UIUtil.setWorkingStatus(icon, dataImporter.busyProperty());
        dataImporter.setPreSelectedSchema(schema);
        anchorPane.getChildren().add(dataImporter);
        UIUtil.expand(dataImporter);

        tab.setOnCloseRequest(event -> {
            if (!editorTabStack.isEmpty()) {
                editorTabPane.getSelectionModel().select(editorTabStack.pop());
            }
        });
        tab.setOnClosed(event -> {
            editorTabStack.removeIf(t -> (t == tab));
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });
        editorTabPane.getTabs().add(tab);

        var current = editorTabPane.getSelectionModel().getSelectedItem();
        if (current != null) {
            editorTabStack.push(current);
        }

        OtherTabMenu menu = OtherTabMenu.getInstance();
        Window window = getScene().getWindow();
        tabLabel.setOnContextMenuRequested(c -> {
            menu.setupMenu(tab, dataImporter);
            menu.show(window, c.getScreenX(), c.getScreenY());
        });

        editorTabPane.getSelectionModel().select(tab);
        fireEvent(new ViewEvent(ViewEvent.CHANGED));
        return tab;
    }

    /**
     * There is a single executor tab with id "sql.executor". It receives this connection's session
     * id and the schema shown in the object view. Its close can be vetoed like a bench's.
     */
    public Tab createSqlRunner(Recoverable.SqlExecutorState sqlExecutorState) {
        var tabFound = editorTabPane.getTabs().stream()
                .filter(t -> t.getId().equals("sql.executor"))
                .findFirst();
        if (tabFound.isPresent()) {
            editorTabPane.getSelectionModel().select(tabFound.get());
            return tabFound.get();
        }
        Tab tab = new Tab();
        FontIcon icon = Icons.of(MaterialDesignF.FILE_CODE);
        Label tabLabel = new Label(ResourceBundleHolder.tr("Sql.Executor"), icon);
        tabLabel.addEventFilter(MouseEvent.MOUSE_CLICKED, Event::consume);
        tab.setGraphic(tabLabel);
        tab.setId("sql.executor");
        tab.getStyleClass().add("runner-tab");

        AnchorPane anchorPane = new AnchorPane();
        tab.setContent(anchorPane);

        SqlExecutor sqlExecutor = new SqlExecutor(this);
        if (sqlExecutorState != null) {
            sqlExecutor.setState(sqlExecutorState);
        }
        UIUtil.setWorkingStatus(icon, sqlExecutor.busyProperty());
        sqlExecutor.setDbSessionId(this.sessionId);
        sqlExecutor.setPreSelectedSchema(objectView.getCurrentSchema());
        anchorPane.getChildren().add(sqlExecutor);
        UIUtil.expand(sqlExecutor);

        tab.setOnCloseRequest(event -> {
            if (!sqlExecutor.close()) {
                event.consume();
                return;
            }
            if (!editorTabStack.isEmpty()) {
                editorTabPane.getSelectionModel().select(editorTabStack.pop());
            }
        });
        tab.setOnClosed(event -> {
            editorTabStack.removeIf(t -> (t == tab));
            fireEvent(new ViewEvent(ViewEvent.CHANGED));
        });

        editorTabPane.getTabs().add(tab);
        var current = editorTabPane.getSelectionModel().getSelectedItem();
        if (current != null) {
            editorTabStack.push(current);
        }

        OtherTabMenu menu = OtherTabMenu.getInstance();
        Window window = getScene().getWindow();
        tabLabel.setOnContextMenuRequested(c -> {
            menu.setupMenu(tab, sqlExecutor);
            menu.show(window, c.getScreenX(), c.getScreenY());
        });

        editorTabPane.getSelectionModel().select(tab);
        fireEvent(new ViewEvent(ViewEvent.CHANGED));
        return tab;
    }

    /**
     * The chosen file goes through FileEvent.OPEN, so a file that is already open is only
     * reselected. Cancelling the dialog returns null and does nothing.
     */
    public void openFile() {
        var window = (Stage) getScene().getWindow();
        FileDialog dialog = new FileDialog();
        dialog.setTitle(ResourceBundleHolder.tr("Menu.openFile"));
        dialog.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.sql"), "*.sql"),
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.all"), "*.*")
        );
        File file = dialog.showOpenDialog(window);
        if (file == null) {
            return;
        }
        fireEvent(new FileEvent(FileEvent.OPEN, file));
    }

    @FXML
    public void onBtnNewFileClick(ActionEvent actionEvent) {
        // Opens an empty untitled WorkBench, as a double click on the tab header does.
        createNewFile(null, null, false, null);
    }

    @FXML
    public void onBtnNewExplainClick(ActionEvent actionEvent) {
        // Opens an explain bench with empty SQL, saved as temp.
        createExplain("", true, null);
    }

    /**
     * Save file
     */
    @FXML
    public void onBtnSaveClick(ActionEvent actionEvent) {
        // Saving applies only when the selected tab is a WorkBench. Explain benches and other
        // tools are ignored.
        getCurrentWorkbench().ifPresent(FileBench::saveFile);
    }

    @FXML
    public void onBtnSaveAsClick(ActionEvent actionEvent) {
        getCurrentWorkbench().ifPresent(FileBench::saveFileAs);
    }

    @FXML
    public void onBtnCopyClick(ActionEvent actionEvent) {
        getCurrentEditor().ifPresent(CodeInputControl::copy);
    }

    @FXML
    public void onBtnCutClick(ActionEvent actionEvent) {
        // Cut, paste, comment and format do nothing on a read-only editor. Copy, undo and redo do
        // not check editability.
        getCurrentEditor().ifPresent(e -> {
            if (!e.isEditable()) {
                return;
            }
            e.cut();
        });
    }

    @FXML
    public void onBtnPasteClick(ActionEvent actionEvent) {
        getCurrentEditor().ifPresent(e -> {
            if (!e.isEditable()) {
                return;
            }
            e.paste();
        });
    }

    @FXML
    public void onBtnUndoClick(ActionEvent actionEvent) {
        getCurrentEditor().ifPresent(CodeInputControl::undo);
    }

    @FXML
    public void onBtnRedoClick(ActionEvent actionEvent) {
        getCurrentEditor().ifPresent(CodeInputControl::redo);
    }

    @FXML
    public void onBtnCommentClick(ActionEvent actionEvent) {
        getCurrentEditor().ifPresent(e -> {
            if (!e.isEditable()) {
                return;
            }
            e.toggleComment();
        });
    }

    @FXML
    public void onBtnFormatClick(ActionEvent actionEvent) {
        getCurrentEditor().ifPresent(e -> {
            if (!e.isEditable()) {
                return;
            }
            e.format();
        });
    }

    /**
     * Execute SQL
     */
    @FXML
    public void onBtnRunClick(ActionEvent actionEvent) {
        // The plain run passes false and the append variant below passes true. Both act on
        // whichever bench is selected.
        getCurrentBench().ifPresent(workBench -> workBench.execute(false, null));
    }

    @FXML
    private void onBtnAppendRunClick(ActionEvent actionEvent) {
        getCurrentBench().ifPresent(workBench -> workBench.execute(true, null));
    }

    @FXML
    public void onBtnStopClick(ActionEvent actionEvent) {
        getCurrentBench().ifPresent(AbstractBench::stop);
    }

    /**
     * Commit goes to the selected WorkBench, if any, and also to the SQL executor and data
     * importer tabs whenever they are open, whichever tab is selected. Rollback below follows the
     * same rule.
     */
    @FXML
    public void onBtnCommitClick(ActionEvent actionEvent) {
        getCurrentWorkbench().ifPresent(WorkBench::commit);
        getSqlExecutor().ifPresent(SqlExecutor::commit);
        getDataImporter().ifPresent(DataImporter::commit);
    }

    /**
     * Rollback transaction
     */
    @FXML
    public void onBtnRollbackClick(ActionEvent actionEvent) {
        getCurrentWorkbench().ifPresent(WorkBench::rollback);
        getSqlExecutor().ifPresent(SqlExecutor::rollback);
        getDataImporter().ifPresent(DataImporter::rollback);
    }

    @FXML
    public void onBtnExplainClick(ActionEvent actionEvent) {
        getCurrentWorkbench().ifPresent(WorkBench::explain);
    }

    @FXML
    public void onBtnInfoClick(ActionEvent actionEvent) {
        openInfoView();
    }

    /**
     * Re-activates the selected bench, if any.
     */
    public void activate() {
        getCurrentBench().ifPresent(AbstractBench::activate);
    }

    /**
     * The executor is found by its fixed tab id and taken from the first child of the tab's
     * content. getDataImporter below works the same way.
     */
    public Optional<SqlExecutor> getSqlExecutor() {
        var tabFound = editorTabPane.getTabs().stream().filter(t -> t.getId().equals("sql.executor")).findFirst();
        if (tabFound.isEmpty()) {
            return Optional.empty();
        } else {
            AnchorPane anchorPane = (AnchorPane) tabFound.get().getContent();
            SqlExecutor sqlExecutor = (SqlExecutor) anchorPane.getChildren().getFirst();
            return Optional.of(sqlExecutor);
        }
    }

    public Optional<DataImporter> getDataImporter() {
        var tabFound = editorTabPane.getTabs().stream().filter(t -> t.getId().equals("data.importer")).findFirst();
        if (tabFound.isEmpty()) {
            return Optional.empty();
        } else {
            AnchorPane anchorPane = (AnchorPane) tabFound.get().getContent();
            DataImporter dataImporter = (DataImporter) anchorPane.getChildren().getFirst();
            return Optional.of(dataImporter);
        }
    }

    /**
     * This returns null until connect has run.
     */
    @Override
    public JdbcAdapter getDialect() {
        return dbDialect;
    }

    /**
     * The state object is created on first use and then reused. Its tab list is cleared and
     * rebuilt in editor tab order on each call. Tools without saved state, such as info, terminal
     * and history tabs, are skipped. The side pane's selected index is stored under
     * selectedEditorTabIndex.
     */
    @Override
    public Recoverable.State getState() {
        if (dbState == null) {
            dbState = new Recoverable.DBState();
            dbState.setTypeName(getClass().getSimpleName());
            dbState.setDbCfg(dbCfg);
        }
        dbState.getStates().clear();

        dbState.setSchemaName(getObjectView().getCurrentSchema());
        dbState.setFilter(getObjectView().getFilter());
        dbState.setConversation(getAssistantView().getConversation());
        dbState.setSession(getAssistantView().getSession());
        dbState.setClosable(closableProperty.get());
        dbState.setDividerPositions(dividerPane.getDividerPositions());
        dbState.setSelectedEditorTabIndex(sideTabPane.getSelectionModel().getSelectedIndex());
        for (Tab tab : editorTabPane.getTabs()) {
            var context = (AnchorPane) tab.getContent();
            var tile = context.getChildren().getFirst();
            Recoverable.TabState state = (Recoverable.TabState) switch (tile) {
                case WorkBench workbench -> workbench.getState();
                case ExplainBench explainBench -> explainBench.getState();
                case ObjectBrowser objectBrowser -> objectBrowser.getState();
                case DocViewer docViewer -> docViewer.getState();
                case DataImporter dataImporter -> dataImporter.getState();
                case DataExporter dataExporter -> dataExporter.getState();
                case SqlExecutor sqlExecutor -> sqlExecutor.getState();
                case ObjectExporter objectExporter -> objectExporter.getState();
                case TableProperty tableProperty -> tableProperty.getState();
                case OraScheduler oraScheduler -> oraScheduler.getState();
                case LocksView locksView -> locksView.getState();
                default -> null;
            };
            if (state == null) {
                continue;
            }

            state.setSelected(tab.isSelected());
            // A tab whose label is being renamed shows a TextField, so the field's text is saved.
            // Any other graphic is saved as "Unknown".
            switch (tab.getGraphic()) {
                case Label label -> state.setTitle(label.getText());
                case TextField textField -> state.setTitle(textField.getText());
                default -> state.setTitle("Unknown");
            }

            dbState.getStates().add(state);
        }
        return dbState;
    }

    @Override
    public void setState(Recoverable.State state) {
        // Only a DBState is accepted. Calling this before connect lets connect restore the filter,
        // conversation, title and tabs.
        this.dbState = (Recoverable.DBState) state;
    }

    public List<DbPackage.DbRoutine> getRoutines(String ownerName) {
        // Routines are read from the shared cache by database type and owner name, not by session.
        return CacheUtil.getRoutines(dbCfg.getDbType(), ownerName);
    }

    @Override
    public void restoreState() {
        // Without a saved state there is nothing to restore. The title step casts the outer tab's
        // graphic to a Label, so this must run after connect has installed it.
        if (dbState == null) {
            return;
        }
        if (StringUtils.isNotBlank(dbState.getFilter())) {
            objectView.setFilter(dbState.getFilter());
        }

        if (dbState.getConversation() != null) {
            getAssistantView().setConversation(dbState.getConversation());
        }
        if (dbState.getSession() != null) {
            getAssistantView().setSession(dbState.getSession());
        }

        if (StringUtils.isNotBlank(dbState.getTitle())) {
            Label dbLabel = (Label) dbTab.getGraphic();
            dbLabel.setText(dbState.getTitle());
        }

        // Restore divider positions
        if (dbState.getDividerPositions() != null) {
            dividerPane.setDividerPositions(dbState.getDividerPositions());
        }

        // Tabs are rebuilt in saved order by their recorded type name. A tab is selected only if
        // it was selected when saved.
        for (Recoverable.TabState tabState : dbState.getStates()) {
            Tab tab = switch (tabState.getTypeName()) {
                case "WorkBench" -> {
                    Recoverable.BenchState benchState = (Recoverable.BenchState) tabState;
                    String tempFile = benchState.getTempFilePath();
                    String file = benchState.getFilePath();
                    // If a recorded temp path or file path no longer exists, the tab is dropped.
                    // When both paths exist, the temp file is preferred.
                    if (tempFile != null && !new File(tempFile).exists()) {
                        yield null;
                    }
                    if (file != null && !new File(file).exists()) {
                        yield null;
                    }
                    File actualFile;
                    if (tempFile != null) {
                        actualFile = new File(tempFile);
                    } else {
                        assert file != null;
                        actualFile = new File(file);
                    }
                    var scriptFactory = (Function<String, Script>) key -> new Script(actualFile, true);
                    yield createNewFile(tabState.getTitle(), scriptFactory, false, benchState);
                }
                case "ExplainBench" -> {
                    Recoverable.BenchState benchState = (Recoverable.BenchState) tabState;
                    // The explain query is read back from its temp file. A missing or unreadable
                    // file drops the tab.
                    File explainFile = new File(benchState.getTempFilePath());
                    if (!explainFile.exists()) {
                        yield null;
                    }
                    try {
                        String query = Files.readString(explainFile.toPath(), StandardCharsets.UTF_8);
                        yield createExplain(query, false, benchState);
                    } catch (IOException e) {
                        log.error("Failed to read explain temp file", e);
                        yield null;
                    }
                }
                case "ObjectBrowser" -> createObjectBrowser((Recoverable.ObjectBrowserState) tabState);
                case "DocViewer" -> createDocViewer((Recoverable.DocViewerState) tabState);
                case "DataImporter" -> createDataImporter((Recoverable.DataImporterState) tabState);
                case "DataExporter" -> createDataExporter((Recoverable.DataExporterState) tabState);
                case "SqlExecutor" -> createSqlRunner((Recoverable.SqlExecutorState) tabState);
                case "ObjectExporter" -> createObjectExporter((Recoverable.ObjectExporterState) tabState);
                // These type names are matched as strings. A table property tab is rebuilt through
                // createTableProperty, which opens its session asynchronously and yields null, so
                // it cannot be reselected here. OraScheduler likewise yields null.
                case "TableOraProperty", "TablePgProperty", "TableMySQLProperty", "TableMsSQLProperty",
                     "TableMariaDBProperty", "TableH2Property", "TableSqliteProperty",
                     "TableDerbyProperty", "TableHsqlDBProperty" -> {
                    Recoverable.TablePropertyState propertyState = (Recoverable.TablePropertyState) tabState;
                    DbObject dbObject = new DbObject();
                    dbObject.setSchemaName(propertyState.getSchemaName());
                    dbObject.setObjectName(propertyState.getTableName());
                    createTableProperty(dbObject);
                    yield null;
                }
                case "OraScheduler" -> {
                    createOracleScheduler();
                    yield null;
                }
                case "LocksView" -> createLocksView((Recoverable.LocksState) tabState);
                default -> null;
            };
            if (tab == null) {
                continue;
            }
            if (!tabState.isSelected()) {
                continue;
            }
            editorTabPane.getSelectionModel().select(tab);
        }
        
        // Restore selected editor tab index
        int selectedIndex = dbState.getSelectedEditorTabIndex();
        // The saved side tab index is applied only when it is within range, so a stale index has
        // no effect.
        if (selectedIndex >= 0 && selectedIndex < sideTabPane.getTabs().size()) {
            sideTabPane.getSelectionModel().select(selectedIndex);
        }
    }


}
