/*
 * Runs the connection manager panel: a tree of saved connections grouped under catalog placeholder
 * rows, a database type picker, and a stack of connect-mode forms of which only the current one is
 * shown. Choosing a type goes through applyDbType to a built-in, SSH or plugin form, and clicking
 * a row loads that connection into the form. The connect, test and save buttons build a DbCfg from
 * the form and pass it to DesktopApp.client, or to a Base that opens the connection. Slow work
 * runs on ThreadPoolUtil.EXECUTOR and posts UI changes back with Platform.runLater, while the
 * shared busy flag locks the controls and the stored BreakableFuture lets the busy button act as
 * cancel. Each tree load is stamped with a generation number, so callbacks from an older load are
 * dropped, and the import, backup and restore helpers save configurations one at a time and add
 * them to the tree.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.constant.DbTypeEnum;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.RemoteMode;
import com.evdero.common.enums.DbMode;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.response.Result;
import com.evdero.common.utils.DbeaverParser;
import com.evdero.common.utils.JsonUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.common.utils.TnsParser;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.AbstractConnectMode;
import com.evdero.sqlife.base.Base;
import com.evdero.sqlife.base.TabPlugin;
import com.evdero.sqlife.base.TabPluginDbType;
import com.evdero.sqlife.bg.RemoteServerProfiles;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.guide.DbManagerGuideProvider;
import com.evdero.sqlife.menu.DbCfgCtlMenu;
import com.evdero.sqlife.menu.DbCfgMenu;
import com.evdero.sqlife.mode.FileMode;
import com.evdero.sqlife.mode.FolderMode;
import com.evdero.sqlife.mode.MemoryMode;
import com.evdero.sqlife.mode.ServerMode;
import com.evdero.sqlife.mode.SshMode;
import com.evdero.sqlife.utils.JdbcParser;
import com.evdero.sqlife.utils.NavicatImporter;
import com.evdero.sqlife.utils.SshConnectionUtil;
import com.evdero.web.base.WebPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.ComboBoxListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.util.StringConverter;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.SearchableComboBox;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;

@Slf4j
public class DbManager extends HBox {

  /**
   * Limit on connection rows, counted across all catalog rows, at or above which onBtnNewClick
   * only shows a message when no license key preference is set.
   */
  public static final int FREE_LIMIT = 8;
  @Setter
  private Tab dbTab;

  @FXML
  private SearchableComboBox<String> cbType;
  @FXML
  private StackPane modePane;
  @FXML
  private TreeTableView<DbCfg> ttvDbCfg;
  @FXML
  private TreeTableColumn<DbCfg, String> ttcCatalog;
  @FXML
  private TreeTableColumn<DbCfg, String> ttcDbName;
  @FXML
  private TreeTableColumn<DbCfg, String> ttcDbAddress;
  /**
   * Set while a tree load, save, test or connect runs, and bound into the disable state of the
   * type box, tree, form and buttons; the button whose own task is running unbinds itself for that
   * time so it stays clickable as cancel.
   */
  private final SimpleBooleanProperty busy = new SimpleBooleanProperty(false);
  @FXML
  private Button btnConnect;
  @FXML
  private Button btnTest;
  @FXML
  private Button btnSave;
  @FXML
  private Button btnNew;
  /**
   * Most recent cancellable task; a click on connect, test or save while busy cancels whatever
   * this holds, no matter which of them started it.
   */
  private BreakableFuture<Void> future;
  /**
   * Kept as a field, apart from builtinModes, because connectRemote always connects with it and
   * getBuiltinMode falls back to it for any unregistered DbMode.
   */
  private ServerMode serverMode;

  /** Jump server of the selected connection, kept separate from the editable connection fields. */
  private DbCfg.JumpServer encryptedServer;

  /**
   * Incremented by each loadDbCfg call; async callbacks compare their captured value with it and
   * do nothing once a newer load has started, so a slow old fetch cannot replace or add rows to a
   * newer tree.
   */
  private long connectionLoadGeneration;

  /** True when the selected connection is managed through a jump server connection id. */
  private final SimpleBooleanProperty managedConnection = new SimpleBooleanProperty();
  /**
   * Built-in forms keyed by DbMode; plugin forms are created on first use per type code and cached
   * in pluginModes, so each code gets one form instance in modePane.
   */
  private final Map<DbMode, AbstractConnectMode> builtinModes = new EnumMap<>(DbMode.class);
  private final Map<String, AbstractConnectMode> pluginModes = new HashMap<>();
  /**
   * Shared by the ssh and sftp codes; it is added to modePane in initialize but never keyed in
   * builtinModes, so only applyDbType's ssh branch shows it.
   */
  private SshMode sshMode;
  /**
   * The visible form, changed only through switchToMode; every button handler validates it and
   * fills a new DbCfg from it.
   */
  @Getter
  private AbstractConnectMode currentMode;

  /**
   * Orders catalog placeholder rows with Uncatalogued first, then by catalog name, and by
   * connection name when catalogs are equal; a null value or null catalog compares as equal, so
   * such rows keep their place under the stable list sort. Example: catalogs "b", "Uncatalogued",
   * "a" sort to "Uncatalogued", "a", "b".
   */
  @Getter
  private final Comparator<TreeItem<DbCfg>> catalogComparator = (o1, o2) -> {
    if (o1.getValue() == null || o2.getValue() == null) {
      return 0;
    }
    if (o1.getValue().getDbCatalog() == null || o2.getValue().getDbCatalog() == null) {
      return 0;
    }
    if (o1.getValue().getDbCatalog().equals("Uncatalogued")
        && !o2.getValue().getDbCatalog().equals("Uncatalogued")) {
      return -1;
    }
    if (!o1.getValue().getDbCatalog().equals("Uncatalogued")
        && o2.getValue().getDbCatalog().equals("Uncatalogued")) {
      return 1;
    }
    if (o1.getValue().getDbCatalog().equals(o2.getValue().getDbCatalog())) {
      return o1.getValue().getDbName().compareTo(o2.getValue().getDbName());
    }
    return o1.getValue().getDbCatalog().compareTo(o2.getValue().getDbCatalog());
  };
  /**
   * Orders connection rows inside one catalog by type code, then host, sid and name, each with
   * String.compareTo; a later field is only reached when all earlier ones are equal. Example: same
   * type and host with sids "a" and "b" sort by sid and the names are never compared.
   */
  @Getter
  private final Comparator<TreeItem<DbCfg>> cfgComparator = (item1, item2) -> {
    DbCfg cfg1 = item1.getValue();
    DbCfg cfg2 = item2.getValue();
    if (cfg1 == null || cfg2 == null) {
      return 0;
    }

    int result = cfg1.getDbType().compareTo(cfg2.getDbType());
    if (result != 0) {
      return result;
    }

    result = cfg1.getDbHost().compareTo(cfg2.getDbHost());
    if (result != 0) {
      return result;
    }

    result = cfg1.getDbSid().compareTo(cfg2.getDbSid());
    if (result != 0) {
      return result;
    }

    return cfg1.getDbName().compareTo(cfg2.getDbName());
  };

  public Tab getDbTab() {
    return dbTab;
  }

  /**
   * Loads the FXML with this object as root and controller, so initialize runs inside load(); a
   * load failure is only logged and the constructor still returns normally.
   */
  public DbManager(Tab dbTab) {
    this.dbTab = dbTab;
    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("db-manager.fxml"),
        ResourceBundleHolder.bundle);
    fxmlLoader.setRoot(this);
    fxmlLoader.setController(this);
    try {
      fxmlLoader.load();
    } catch (IOException e) {
      log.error("Load FXML failed", e);
    }
  }

  /**
   * Connects with the server form whatever form is visible; doConnect only uses the mode for its
   * one-tab-per-file check, which the server form never triggers.
   */
  public void connectRemote(DbCfg cfg) {
    doConnect(cfg, serverMode);
  }

  @FXML
  private void initialize() {
    // Registered before loadDbCfg at the end of this method, which may signal the
    // first-empty-start condition under this same key.
    DesktopApp.guideService.registerProvider("db-manager", new DbManagerGuideProvider(this));

    serverMode = new ServerMode();
    FileMode fileMode = new FileMode();
    FolderMode folderMode = new FolderMode();
    MemoryMode memoryMode = new MemoryMode();
    // The SSH form gets the same wiring registerMode gives other forms, busy binding and hidden,
    // unmanaged state included, but stays out of builtinModes.
    sshMode = new SshMode();
    sshMode.setDbManager(this);
    sshMode.bindBusy(busy);
    sshMode.setVisible(false);
    sshMode.setManaged(false);
    modePane.getChildren().add(sshMode);
    registerBuiltInMode(DbMode.SERVER, serverMode);
    registerBuiltInMode(DbMode.FILE, fileMode);
    registerBuiltInMode(DbMode.FOLDER, folderMode);
    registerBuiltInMode(DbMode.MEMORY, memoryMode);
    // The server form is the starting form; switchToMode hides and unmanages every other child of
    // modePane.
    switchToMode(serverMode);
    // This column carries no value; its cell draws the type icon of the row's config, and catalog
    // placeholder rows, whose type is an empty string, pass that empty code to UIUtil.getIcon.
    ttcCatalog.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(""));
    ttcCatalog.setCellFactory(column -> new TreeTableCell<>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setStyle("-fx-alignment: center-right;");
        if (empty) {
          setText(null);
          setGraphic(null);
        } else {
          TreeItem<DbCfg> treeItem = getTreeTableView().getTreeItem(getIndex());
          if (treeItem.getValue() != null && treeItem.getValue().getDbType() != null) {
           setGraphic(UIUtil.getIcon(treeItem.getValue().getDbType()));
          } else {
            setGraphic(null);
          }
          setText(null);
        }
      }
    });
    // A non-blank host marks a connection row, which shows its name; other rows are catalog
    // placeholders and show their catalog, or Uncatalogued when it is null.
    ttcDbName.setCellValueFactory(param -> {
      DbCfg cfg = param.getValue().getValue();
      if (cfg.getDbHost() != null && !cfg.getDbHost().isBlank()) {
        return new ReadOnlyObjectWrapper<>(cfg.getDbName());
      }
      return new ReadOnlyObjectWrapper<>(Optional.ofNullable(cfg.getDbCatalog()).orElse("Uncatalogued"));
    });
    // Connection rows show user@host:port/sid, e.g. user u, host h, port 5432 and sid s give
    // "u@h:5432/s"; rows without a host show an empty string.
    ttcDbAddress.setCellValueFactory(param -> {
      DbCfg cfg = param.getValue().getValue();
      if (cfg.getDbHost() != null && !cfg.getDbHost().isBlank()) {
        String tip = cfg.getDbUser() + "@" + cfg.getDbHost() + ":" + cfg.getDbPort() + "/" +
            cfg.getDbSid();
        return new ReadOnlyObjectWrapper<>(tip);
      }
      return new ReadOnlyObjectWrapper<>("");
    });
    // The address is repeated in a tooltip so text cut off by the column width can still be read
    // in full.
    ttcDbAddress.setCellFactory(column -> new TreeTableCell<>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          setGraphic(null);
        } else {
          setText(item);
          setTooltip(new Tooltip(item));
          setGraphic(null);
        }
      }
    });
    // Each row creates its context and move menus on first request and reuses them afterwards; an
    // already open menu is hidden before it is shown again at the new pointer position.
    ttvDbCfg.setRowFactory(param -> {
      TreeTableRow<DbCfg> row = new TreeTableRow<>();
      AtomicReference<DbCfgCtlMenu> contextMenu = new AtomicReference<>();
      AtomicReference<DbCfgMenu> moveMenu = new AtomicReference<>();
      row.setOnContextMenuRequested(event -> {
        if (row.isEmpty()) {
          return;
        }
        DbCfg cfg = row.getTreeItem().getValue();
        // A blank host means a catalog placeholder: the Uncatalogued row gets no menu at all, any
        // other catalog row gets DbCfgCtlMenu.
        if (cfg.getDbHost().isBlank()) {
          if (cfg.getDbCatalog().equals("Uncatalogued")) {
            return;
          }
          if (contextMenu.get() != null) {
            contextMenu.get().hide();
          } else {
            contextMenu.set(new DbCfgCtlMenu(this, row));
          }
          contextMenu.get().show(row, event.getScreenX(), event.getScreenY());
        } else {
          // Connection rows get a move menu listing every catalog used by connection rows plus
          // Uncatalogued, minus the row's own catalog. Example: rows in "a" and "b", clicked row
          // in "a": the list becomes Uncatalogued, "b".
          List<String> catalogList = this.ttvDbCfg.getRoot().getChildren().stream()
              .flatMap(item -> item.getChildren().stream())
              .map(TreeItem::getValue)
              .map(DbCfg::getDbCatalog)
              .filter(Objects::nonNull)
              .distinct().collect(Collectors.toList());
          if (moveMenu.get() != null) {
            moveMenu.get().hide();
          } else {
            moveMenu.set(new DbCfgMenu(this, row));
          }
          DbCfgMenu menu = moveMenu.get();
          catalogList.addFirst("Uncatalogued");
          catalogList.remove(cfg.getDbCatalog() == null ? "Uncatalogued" : cfg.getDbCatalog());
          menu.updateMoveList(catalogList);
          menu.show(row, event.getScreenX(), event.getScreenY());
        }
      });
      // Clicks on placeholder rows are ignored; a click on a connection row loads it into the
      // form, and a double click then also runs the connect handler as if the button had been
      // pressed.
      row.setOnMouseClicked(event -> {
        if (row.isEmpty()) {
          return;
        }
        if (row.getTreeItem().getValue().getDbHost().isBlank()) {
          return;
        }
        selectDbCfg(row.getItem());
        if (event.getClickCount() == 2) {
          onBtnConnectClick(new ActionEvent(event.getSource(), btnConnect));
        }
      });
      return row;
    });
    // Fill the database type dropdown
    refreshDbTypes();

    // The combo items are type codes; this cell, the button cell below and the converter all show
    // getDbTypeName's display name with the code's icon.
    cbType.setCellFactory(lv -> new ComboBoxListCell<>() {
      @Override
      public void updateItem(String code, boolean empty) {
        super.updateItem(code, empty);
        if (empty || code == null) {
          setText(null);
          setGraphic(null);
        } else {
          setText(getDbTypeName(code));
          setGraphic(UIUtil.getIcon(code));
        }
      }
    });

    // 设置按钮单元格显示样式
    cbType.setButtonCell(new ComboBoxListCell<>() {
      @Override
      public void updateItem(String code, boolean empty) {
        super.updateItem(code, empty);
        if (empty || code == null) {
          setText(null);
          setGraphic(null);
        } else {
          setText(getDbTypeName(code));
          setGraphic(UIUtil.getIcon(code));
        }
      }
    });
    // Typed text is mapped back to a code through getDbTypeCode, which returns an empty string for
    // a name it does not know.
    cbType.setConverter(new StringConverter<>() {
      @Override
      public String toString(String code) {
        return getDbTypeName(code);
      }

      @Override
      public String fromString(String name) {
        return getDbTypeCode(name);
      }
    });
    // Every change of the selected code reconfigures the form through applyDbType; a null value is
    // ignored.
    cbType.setOnAction(event -> {
      String code = cbType.getValue();
      if (code == null) {
        return;
      }
      applyDbType(code);
    });

    // bind disable
    cbType.disableProperty().bind(busy.or(ttvDbCfg.getSelectionModel().selectedItemProperty().isNotNull()));
    // Together with the type box binding above, which also locks the type while a row is selected
    // because the form then edits that row, the tree, buttons and form follow busy; save and the
    // form also stay locked for managed connections, while connect and test do not.
    ttvDbCfg.disableProperty().bind(busy);
    btnConnect.disableProperty().bind(busy);
    btnTest.disableProperty().bind(busy);
    btnSave.disableProperty().bind(busy.or(managedConnection));
    modePane.disableProperty().bind(busy.or(managedConnection));
    btnNew.disableProperty().bind(busy);

    // Load DB configurations and restore state
    loadDbCfg(true);
  }

  /**
   * Rebuilds the database type dropdown while keeping the current selection when still available.
   */
  public void refreshDbTypes() {
    // Built-in codes come first in a fixed order, followed by plugin codes not already listed, so
    // a plugin cannot add a second entry for an existing code.
    String selectedCode = cbType.getValue();
    List<String> dbTypes = new ArrayList<>(List.of(DbTypeEnum.Oracle.getCode(),
        DbTypeEnum.PostgreSQL.getCode(), DbTypeEnum.MySQL.getCode(),
        DbTypeEnum.MariaDB.getCode(), DbTypeEnum.SQLite.getCode(),
        DbTypeEnum.SQLiteMemory.getCode(), DbTypeEnum.SqlServer.getCode(),
        DbTypeEnum.H2Server.getCode(), DbTypeEnum.H2Memory.getCode(),
        DbTypeEnum.H2File.getCode(), "ssh"));
    DesktopApp.pluginManager.getDbTypePlugins().stream()
        .flatMap(plugin -> plugin.getDbTypes().stream())
        .map(TabPluginDbType::code)
        .filter(code -> !dbTypes.contains(code))
        .forEach(dbTypes::add);
    cbType.getItems().setAll(dbTypes);
    // Keeps the previous code if it is still offered and otherwise falls back to the Oracle code;
    // selectDbType re-applies the type even when the value is unchanged, so the form is reset in
    // both cases.
    if (selectedCode != null && cbType.getItems().contains(selectedCode)) {
      selectDbType(selectedCode);
      return;
    }
    selectDbType(DbTypeEnum.Oracle.getCode());
  }

  /**
   * Records the form under its DbMode, then wires it like any other form.
   */
  private void registerBuiltInMode(DbMode dbMode, AbstractConnectMode mode) {
    builtinModes.put(dbMode, mode);
    registerMode(mode);
  }

  /**
   * Gives the form its back reference and the shared busy flag, then adds it hidden and unmanaged
   * so it takes no layout space in the StackPane until switchToMode shows it.
   */
  private void registerMode(AbstractConnectMode mode) {
    mode.setDbManager(this);
    mode.bindBusy(busy);
    mode.setVisible(false);
    mode.setManaged(false);
    modePane.getChildren().add(mode);
  }

  /**
   * Afterwards exactly one child of modePane, the given mode, is visible and managed; the SSH form
   * and plugin forms live in the same pane and are hidden the same way.
   */
  private void switchToMode(AbstractConnectMode mode) {
    currentMode = mode;
    for (var child : modePane.getChildren()) {
      boolean visible = child == mode;
      child.setVisible(visible);
      child.setManaged(visible);
    }
  }

  /**
   * Any DbMode without a registered form maps to the server form.
   */
  private AbstractConnectMode getBuiltinMode(DbMode dbMode) {
    return builtinModes.getOrDefault(dbMode, serverMode);
  }

  /**
   * Returns the cached form for the code, or asks the plugin manager to create one and then
   * registers and caches it. Returns null when the plugin provides no form, and nothing is cached
   * then, so the next call asks again.
   */
  private AbstractConnectMode getOrCreatePluginMode(String code) {
    if (pluginModes.containsKey(code)) {
      return pluginModes.get(code);
    }
    var resolvedMode = DesktopApp.pluginManager.createConnectMode(code);
    if (resolvedMode.isEmpty()) {
      return null;
    }
    AbstractConnectMode mode = resolvedMode.get();
    registerMode(mode);
    pluginModes.put(code, mode);
    return mode;
  }

  /**
   * ComboBox fires its action only when the value actually changes, so an unchanged code calls
   * applyDbType directly to still switch and clear the form.
   */
  private void selectDbType(String code) {
    if (Objects.equals(cbType.getValue(), code)) {
      applyDbType(code);
      return;
    }
    cbType.setValue(code);
  }

  /**
   * Rebuilds the whole tree from DesktopApp.client on a worker thread; restoresState decides
   * whether the state manager is asked to restore state when this load ends.
   */
  public void loadDbCfg(boolean restoresState) {
    // The captured generation ties every callback of this load to it; busy stays set until the
    // matching completion handler below runs.
    long generation = ++connectionLoadGeneration;
    busy.set(true);
    future = BreakableFuture.runInterruptibleAsync(() -> {
      Result<List<DbCfg>> allDbCfgResult = DesktopApp.client.getAllDbCfg(false);
      if (allDbCfgResult.getCode() != 200) {
        log.info("Failed to get all connection");
        Platform.runLater(() -> this.fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToGetCfg").formatted(allDbCfgResult.getMsg()))));
        return;
      }
      // Only configurations without a jump-server connection id come from this result;
      // loadRemoteDbCfg adds the remote rows afterwards.
      List<DbCfg> localCfgs = new ArrayList<>(allDbCfgResult.getData().stream()
          .filter(cfg -> cfg.getJumpServer() == null || cfg.getJumpServer().getConnectionId() == null)
          .toList());
      List<String> catalogList = localCfgs.stream()
          .map(DbCfg::getDbCatalog)
          .filter(Objects::nonNull)
          .distinct()
          .collect(Collectors.toList());
      // Uncatalogued is added even when no configuration has a null catalog, so the tree always
      // has at least one catalog row; catalogComparator also sorts it first, which the save and
      // import code relies on when it adds uncatalogued rows with getFirst().
      catalogList.addFirst("Uncatalogued");

      Platform.runLater(() -> {
        // A newer loadDbCfg call has started since this fetch, so its tree must not be replaced.
        if (generation != connectionLoadGeneration) {
          return;
        }
        // Build the tree
        TreeItem<DbCfg> rootItem = new TreeItem<>();
        ttvDbCfg.setRoot(rootItem);
        rootItem.setExpanded(true);

        for (String catalog : catalogList) {
          // Tree item for catalog
          DbCfg catalogCfg = new DbCfg();
          // Catalog rows are placeholder DbCfg objects whose name, host, type, sid and user are
          // empty strings; the blank host is what the cell and row handlers use to tell them from
          // connection rows.
          catalogCfg.setDbCatalog(catalog);
          catalogCfg.setDbName("");
          catalogCfg.setDbHost("");
          catalogCfg.setDbType("");
          catalogCfg.setDbSid("");
          catalogCfg.setDbUser("");
          TreeItem<DbCfg> catalogItem = new TreeItem<>(catalogCfg);
          catalogItem.setExpanded(true);
          rootItem.getChildren().add(catalogItem);
          // Database items in this catalog
          localCfgs.stream()
              .filter(cfg -> {
                // Configurations with a null catalog go under Uncatalogued; any other goes under
                // the row with an equal catalog name.
                if (catalog.equals("Uncatalogued")) {
                  return cfg.getDbCatalog() == null;
                }
                return catalog.equals(cfg.getDbCatalog());
              })
              .forEach(cfg -> {
                TreeItem<DbCfg> item = new TreeItem<>(cfg);
                catalogItem.getChildren().add(item);
              });
          catalogItem.getChildren().sort(cfgComparator);
        }
        // The catalog rows are sorted only after all of them exist; the remote merge that follows
        // needs this tree in place, since it attaches rows to these catalog items, and it returns
        // at once.
        rootItem.getChildren().sort(catalogComparator);
        // Load remote DBCfg
        loadRemoteDbCfg(generation);
        // The first-empty-start guide is signalled once: only when no local configuration exists,
        // preferences are loaded and the flag is still false, after which the flag is set to true.
        if (localCfgs.isEmpty()
            && DesktopApp.prefs != null
            && !Boolean.parseBoolean(DesktopApp.prefs.getProperty(
                "guide.db-manager.first-empty-start-shown", "false"))) {
          DesktopApp.guideService.signalCondition("db-manager", DesktopApp.guideCatalog,
              "first-empty-start");
          DesktopApp.prefs.setProperty("guide.db-manager.first-empty-start-shown", "true");
        }
      });
    }, ThreadPoolUtil.EXECUTOR);
    // Runs when the worker ends, fails or is cancelled; a superseded load leaves busy and state
    // alone, since the newer load clears busy itself.
    this.future.whenComplete((result, ex) -> Platform.runLater(() -> {
      if (generation != connectionLoadGeneration) {
        return;
      }
      busy.set(false);
      if (DesktopApp.stateManager != null && restoresState) {
        DesktopApp.stateManager.restoreState();
      }
    }));
  }

  /**
   * Lists remote accounts on a worker thread, then refreshes each account in its own task, so
   * accounts fill in independently and in any order. Each result is merged on the FX thread only
   * while its generation is still current, and a failed listing, failed refresh or unavailable
   * account becomes a warning instead of rows.
   */
  private void loadRemoteDbCfg(long generation) {
    var sources = new RemoteServerProfiles();
    CompletableFuture.supplyAsync(() -> {
      try {
        return sources.list();
      } catch (Exception e) {
        // Wrapped so the checked failure reaches whenComplete as its failure argument.
        throw new CompletionException(e);
      }
    }, ThreadPoolUtil.EXECUTOR).whenComplete((accounts, failure) -> {
      if (failure != null) {
        Platform.runLater(() -> {
          if (generation == connectionLoadGeneration) {
              fireEvent(new MessageEvent(MessageEvent.WARN,
                  RemoteServerProfiles.failureMessage(failure)));
          }
        });
        return;
      }
      for (var account : accounts) {
        CompletableFuture.supplyAsync(() -> sources.refresh(account), ThreadPoolUtil.EXECUTOR)
            .whenComplete((refreshed, error) -> Platform.runLater(() -> {
              if (generation != connectionLoadGeneration) {
                return;
              }
              // refreshed is read only when no error occurred; an available account adds all of
              // its connections to the tree.
              if (error == null && refreshed.available()) {
                TreeItem<DbCfg> rootItem = ttvDbCfg.getRoot();
                for (DbCfg cfg : refreshed.connections()) {
                  // Remote connections join the existing catalog row when the catalog matches,
                  // with a null catalog joining the "Uncatalogued" row; otherwise a new catalog
                  // placeholder is created and added.
                  TreeItem<DbCfg> catalogItem = rootItem.getChildren().stream()
                      .filter(item -> Objects.equals(item.getValue().getDbCatalog(),
                          cfg.getDbCatalog() == null ? "Uncatalogued" : cfg.getDbCatalog()))
                      .findFirst()
                      .orElseGet(() -> {
                        DbCfg catalogCfg = new DbCfg();
                        catalogCfg.setDbCatalog(cfg.getDbCatalog());
                        catalogCfg.setDbName("");
                        catalogCfg.setDbHost("");
                        catalogCfg.setDbType("");
                        catalogCfg.setDbSid("");
                        catalogCfg.setDbUser("");
                        TreeItem<DbCfg> item = new TreeItem<>(catalogCfg);
                        item.setExpanded(true);
                        rootItem.getChildren().add(item);
                        return item;
                      });
                  // Each added connection re-sorts its own catalog, and the catalog rows are
                  // re-sorted once all of this account's connections are in.
                  catalogItem.getChildren().add(new TreeItem<>(cfg));
                  catalogItem.getChildren().sort(cfgComparator);
                }
                rootItem.getChildren().sort(catalogComparator);
              } else {
                // The warning names the account, gives the status description or failure message,
                // and ends with a hint.
                var detail = error == null ? RemoteServerProfiles.description(refreshed.status())
                    : RemoteServerProfiles.failureMessage(error);
                fireEvent(new MessageEvent(MessageEvent.WARN,
                    account.title() + ": " + detail + " "
                        + ResourceBundleHolder.tr("Remote.manageHint")));
              }
            }));
      }
    });
  }

  public void refreshDbCfgTree() {
    loadDbCfg(true);
  }

  /**
   * Order matters: selectDbType may switch currentMode and clears its fields, so the configuration
   * is loaded into the form only afterwards. Its jump server is kept for later connect, test and
   * save, and a jump server with a connection id marks the connection as managed, which locks save
   * and the form.
   */
  public void selectDbCfg(DbCfg cfg) {
    selectDbType(cfg.getDbType());
    currentMode.selectDbCfg(cfg);
    encryptedServer = cfg.getJumpServer();
    managedConnection.set(encryptedServer != null && encryptedServer.getConnectionId() != null);
  }

  /**
   * Copies the editable fields onto the object the tree row holds, so the row keeps its identity
   * and selection; the existing object's id, catalog and last schema are left unchanged.
   */
  private void updateDbCfgFields(DbCfg existingCfg, DbCfg newCfg) {
    existingCfg.setDbName(newCfg.getDbName());
    existingCfg.setDbHost(newCfg.getDbHost());
    existingCfg.setDbPort(newCfg.getDbPort());
    existingCfg.setDbSid(newCfg.getDbSid());
    existingCfg.setDbUser(newCfg.getDbUser());
    existingCfg.setDbPwd(newCfg.getDbPwd());
    existingCfg.setDbSavePwd(newCfg.getDbSavePwd());
    existingCfg.setDbKeepAlive(newCfg.getDbKeepAlive());
    existingCfg.setDbOpt(newCfg.getDbOpt());
    existingCfg.setDbType(newCfg.getDbType());
    existingCfg.setExt(newCfg.getExt());
    existingCfg.setJumpServer(newCfg.getJumpServer());
    existingCfg.setSshConfig(newCfg.getSshConfig());
  }

  /**
   * Both null means no change, and exactly one null means a change. Otherwise only entries present
   * in old are checked: a missing type map or a different value counts as a change, and keys found
   * only in displayed are not looked at. Example: old {t:{a:1}} against displayed {t:{a:1,b:2}}
   * gives false, against {t:{a:2}} gives true.
   */
  private static boolean dbOptChanged(Map<String, Map<String, Object>> old,
      Map<String, Map<String, Object>> displayed) {
    if (old == null && displayed == null) {
      return false;
    }
    if (old == null || displayed == null) {
      return old != displayed;
    }
    for (var type : old.entrySet()) {
      Map<String, Object> d = displayed.get(type.getKey());
      if (d == null) {
        return true;
      }
      for (var opt : type.getValue().entrySet()) {
        if (!Objects.equals(opt.getValue(), d.get(opt.getKey()))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * While busy the button reads cancel and cancels the current task. Otherwise it builds a DbCfg
   * from the form, may prompt for a password, lets a plugin take over, and compares the form with
   * the saved connection of the same name, offering to save first when something relevant differs.
   */
  @FXML
  public void onBtnConnectClick(ActionEvent event) {
    if (busy.get()) {
      this.future.cancel(true);
      return;
    }
    // Managed connections skip validation and the form entirely and connect with the configuration
    // held by the selected row.
    if (managedConnection.get()) {
      var item = ttvDbCfg.getSelectionModel().getSelectedItem();
      if (item != null) {
        doConnect(item.getValue(), currentMode);
      }
      return;
    }
    if (!isDbTypeSupported(cbType.getValue())) {
      return;
    }
    if (currentMode.isInvalid(false)) {
      return;
    }
    DbCfg cfg = new DbCfg();
    cfg.setDbType(cbType.getValue());
    currentMode.fillDbCfg(cfg);
    cfg.setJumpServer(encryptedServer);
    boolean hasAskedForPwd = false;
    // The prompt appears only for the server form when the type needs a password, none was entered
    // and the save-password flag is not "1"; cancelling it aborts the connect.
    if (currentMode instanceof ServerMode
        && currentMode.isPwdRequired()
        && (cfg.getDbPwd() == null || cfg.getDbPwd().isBlank())
        && !"1".equals(cfg.getDbSavePwd())) {
      Optional<String> pwdOpt = askForConnectionPassword();
      if (pwdOpt.isEmpty()) {
        return;
      }
      cfg.setDbPwd(pwdOpt.get());
      hasAskedForPwd = true;
    }
    // After a prompt the validation that includes the password is skipped, since the prompted
    // value was set on cfg and not in the form.
    if (!hasAskedForPwd && currentMode.isInvalid(true)) return;
    // Plugin-contributed preflight for this DbType (see TabPlugin#onConnect contract).
    Optional<TabPlugin> preflightPlugin = DesktopApp.pluginManager.getTabPluginByDbType(cfg.getDbType());
    // A plugin whose onConnect returns true has handled the connect itself, and nothing else
    // happens here.
    if (preflightPlugin.isPresent()
        && preflightPlugin.get().onConnect(this, cfg)) {
      return;
    }
    // empty means a save should be offered: set when no saved row has the form's name or when that
    // row differs. A blank name connects straight away without any comparison.
    boolean empty = false;
    if (!cfg.getDbName().isBlank()) {
      Optional<DbCfg> cfgItem = ttvDbCfg.getRoot().getChildren().stream()
          .flatMap(parent -> parent.getChildren().stream())
          .map(TreeItem::getValue)
          .filter(item -> item.getDbName().equals(cfg.getDbName()))
          .findFirst();
      if (cfgItem.isEmpty()) {
        empty = true;
      } else {
        // The first connection row with the same name, across all catalogs, supplies the id and
        // last schema, so saving updates that row and the connection reopens its last schema.
        DbCfg oldCfg = cfgItem.get();
        // reuse saved id
        cfg.setId(oldCfg.getId());
        // reuse saved last schema
        cfg.setLastSchema(oldCfg.getLastSchema());
        // Example: saved row "prod" with host h1 and a form under the same name with host h2 sets
        // the flag; option maps are not compared for the ssh type.
        if (!Objects.equals(oldCfg.getDbHost(), cfg.getDbHost())
            || !Objects.equals(oldCfg.getJumpServer(), cfg.getJumpServer())
            || !Objects.equals(oldCfg.getDbPort(), cfg.getDbPort())
            || !Objects.equals(oldCfg.getDbSid(), cfg.getDbSid())
            || !Objects.equals(oldCfg.getDbUser(), cfg.getDbUser())
            || !Objects.equals(oldCfg.getDbSavePwd(), cfg.getDbSavePwd())
            || (
                !"ssh".equals(cfg.getDbType())
                &&
                dbOptChanged(oldCfg.getDbOpt(), cfg.getDbOpt())
            )) {
          empty = true;
        }
        // With the password saved, a new password that differs from the stored one, a stored null
        // counting as empty, also offers a save.
        String oldPwd = Optional.ofNullable(oldCfg.getDbPwd()).orElse("");
        String newPwd = cfg.getDbPwd();
        if (cfg.getDbSavePwd().equals("1") && !Objects.equals(oldPwd, newPwd)) {
          empty = true;
        }
      }
    }
    if (!empty) {
      doConnect(cfg, currentMode);
      return;
    }
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.setHeaderText(null);
    alert.setContentText(ResourceBundleHolder.tr("DbAskSaveBeforeConnect"));
    alert.initModality(Modality.WINDOW_MODAL);
    alert.initOwner(getScene().getWindow());
    Optional<ButtonType> option = alert.showAndWait();
    // Declining or closing the dialog still connects, only without saving.
    if (option.isEmpty() || option.get() != ButtonType.OK) {
      doConnect(cfg, currentMode);
      return;
    }
    // A password typed into the prompt is removed from cfg before saving so it is not stored, and
    // put back just before connecting.
    String pwdToDel = hasAskedForPwd ? cfg.getDbPwd() : null;
    if (hasAskedForPwd) cfg.setDbPwd(null);

    // Unbound so the button stays clickable as cancel while the save runs; the completion handler
    // binds it again.
    btnConnect.disableProperty().unbind();
    this.busy.set(true);
    btnConnect.setText(ResourceBundleHolder.tr("BtnCancel"));
    FontIcon close = Icons.of(MaterialDesignS.STOP);
    close.getStyleClass().add("busy");
    btnConnect.setGraphic(close);
    this.future = BreakableFuture.runInterruptibleAsync(() -> {
      Result<String> result = DesktopApp.client.saveDbCfg(cfg);
      if (result.getCode() != 200) {
        log.info("Failed to save connection");
        Platform.runLater(() -> this.fireEvent(
            new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToSaveCfg").formatted(result.getMsg()))));
        return;
      }
      // The save result's data is the id; it is used to update an existing row in place or to add
      // a new row under the first catalog row, Uncatalogued.
      cfg.setId(result.getData());
      Platform.runLater(() -> {
        List<TreeItem<DbCfg>> list = ttvDbCfg.getRoot().getChildren().stream()
            .flatMap(parent -> parent.getChildren().stream())
            .toList();
        TreeItem<DbCfg> newItem;
        Optional<TreeItem<DbCfg>> optional = list.stream()
            .filter(item -> item.getValue().getId().equals(cfg.getId()))
            .findFirst();
        if (optional.isEmpty()) {
          newItem = new TreeItem<>(cfg);
          TreeItem<DbCfg> firstItem = ttvDbCfg.getRoot().getChildren().getFirst();
          firstItem.getChildren().add(newItem);
        } else {
          updateDbCfgFields(optional.get().getValue(), cfg);
          newItem = optional.get();
        }
        ttvDbCfg.refresh();
        ttvDbCfg.getSelectionModel().select(newItem);
        // Put back password if needed
        if (pwdToDel != null) {
          cfg.setDbPwd(pwdToDel);
        }
        // The connect starts only inside this success callback, so a failed or cancelled save
        // never connects.
        doConnect(cfg, currentMode);
      });

      log.info("Save Connection");
    }, ThreadPoolUtil.EXECUTOR);
    this.future.whenComplete((r, ex) -> {
      Platform.runLater(() -> {
        this.busy.set(false);
        btnConnect.setText(ResourceBundleHolder.tr("BtnConnect"));
        btnConnect.setGraphic(Icons.of(MaterialDesignC.CONNECTION));
        btnConnect.disableProperty().bind(busy);
      });
    });
  }

  /**
   * Shows a modal password dialog; returns the typed text, which may be empty, on OK, and an empty
   * Optional on cancel or close.
   */
  private Optional<String> askForConnectionPassword() {
    PasswordField passwordField = new PasswordField();
    passwordField.setPromptText(ResourceBundleHolder.tr("DbPwdDesc"));
    passwordField.setPrefHeight(34);
    passwordField.setMaxWidth(Double.MAX_VALUE);
    Label prompt = new Label(ResourceBundleHolder.tr("DbPasswordPrompt"));
    prompt.setWrapText(true);
    VBox content = new VBox(10, prompt, passwordField);
    content.setPrefWidth(380);

    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.setTitle(ResourceBundleHolder.tr("DbPwdDesc"));
    alert.setHeaderText(null);
    alert.setGraphic(null);
    alert.getDialogPane().setContent(content);
    alert.getDialogPane().setPrefWidth(440);
    alert.initModality(Modality.WINDOW_MODAL);
    alert.initOwner(getScene().getWindow());
    // Posted with runLater so the focus request runs once showAndWait has put the dialog on
    // screen.
    Platform.runLater(passwordField::requestFocus);

    Optional<ButtonType> answer = alert.showAndWait();
    if (answer.isEmpty() || answer.get() != ButtonType.OK) {
      return Optional.empty();
    }
    return Optional.of(passwordField.getText());
  }

  /**
   * Picks the Base for the type and starts its connection, with the connect button acting as
   * cancel meanwhile. On success the manager moves into a new non-closable tab and takes it as its
   * own dbTab, leaving the old tab to the Base created with it; errors show a message, and a
   * cancel shows nothing.
   */
  public void doConnect(DbCfg cfg, AbstractConnectMode currentMode) {
    if (!isDbTypeSupported(cfg.getDbType())) {
      return;
    }
    TabPane tabPane = dbTab.getTabPane();
    // File and folder connections are limited to one open tab per database identifier; a match
    // among the open Database tabs warns and stops.
    if (currentMode instanceof FileMode || currentMode instanceof FolderMode) {
      for (Tab tab : tabPane.getTabs()) {
        if (tab.getContent() instanceof Database) {
          if (((Database) tab.getContent()).getDbCfg().getDbIdentifier()
              .equals(cfg.getDbIdentifier())) {
            fireEvent(new MessageEvent(MessageEvent.WARN,
                ResourceBundleHolder.tr("OnlyOneConnectionAllowed").formatted(cfg.getDbHost())));
            return;
          }
        }
      }
    }
    Base base;
    // ssh and sftp use SshBase; other types use a plugin's Base when one is returned, else
    // Database.
    if ("ssh".equals(cfg.getDbType()) || "sftp".equals(cfg.getDbType())) {
      base = new SshBase(dbTab);
    } else {
      base = DesktopApp.pluginManager.getBase(cfg.getDbType(), dbTab);
      if (base == null) {
        base = new Database(dbTab);
      }
    }
    base.setDbCfg(cfg);
    btnConnect.disableProperty().unbind();
    busy.set(true);
    btnConnect.setText(ResourceBundleHolder.tr("BtnCancel"));
    FontIcon close = Icons.of(MaterialDesignS.STOP);
    close.getStyleClass().add("busy");
    btnConnect.setGraphic(close);
    future = base.connect();
    // The button and busy flag are restored whether the connect succeeded, failed or was
    // cancelled.
    future.whenComplete((r, ex) -> {
      Platform.runLater(() -> {
        busy.set(false);
        btnConnect.setText(ResourceBundleHolder.tr("BtnConnect"));
        btnConnect.setGraphic(Icons.of(MaterialDesignC.CONNECTION));
        btnConnect.disableProperty().bind(busy);
      });

      if (ex != null) {
        if (ex instanceof CancellationException) return;
        log.error("Failed to connect to database", ex);
        String message;
        // The wrapped cause's message is preferred when there is one.
        if (ex.getCause() != null) {
          message = ex.getCause().getMessage();
        } else {
          message = ex.getMessage();
        }
        Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, message)));
        return;
      }
      // A fresh New tab hosting this manager is added, so connecting again opens in another tab.
      Platform.runLater(() -> {
        Tab newTab = new Tab(ResourceBundleHolder.tr("NewTab"));
        newTab.setClosable(false);
        newTab.getStyleClass().add("new-connection");
        this.setDbTab(newTab);
        newTab.setContent(this);
        tabPane.getTabs().add(newTab);
      });
    });
  }

  /**
   * Saves the form as a new connection or, after confirmation, as an update of the selected row by
   * reusing its id. Managed connections cannot be saved, a click while busy cancels the running
   * task, and the name must be non-blank and at most 60 characters; the password is validated only
   * when the form says it is to be saved.
   */
  @FXML
  public void onBtnSaveClick(ActionEvent event) {
    if (managedConnection.get()) {
      return;
    }
    if (busy.get()) {
      this.future.cancel(true);
      return;
    }
    String name = currentMode.getName();
    if (name == null || name.isBlank()) {
      log.info("Connection Name is empty");
      fireEvent(new MessageEvent(MessageEvent.WARN, ResourceBundleHolder.tr("DbNameDesc") + " " + ResourceBundleHolder.tr("FieldEmpty")));
      return;
    }
    if (name.length() > 60) {
      log.info("Connection Name is too long");
      fireEvent(new MessageEvent(MessageEvent.WARN, ResourceBundleHolder.tr("DbNameDesc") + " " + ResourceBundleHolder.tr("FieldTooLong").formatted(60)));
      return;
    }
    boolean savePwd = currentMode.isSavePwd();
    if (currentMode.isInvalid(savePwd)) {
      return;
    }
    DbCfg cfg = new DbCfg();
    cfg.setDbType(cbType.getValue());
    currentMode.fillDbCfg(cfg);
    cfg.setJumpServer(encryptedServer);
    // With a row selected, the save overwrites that row, so the user must confirm and the row's id
    // is reused.
    if (!ttvDbCfg.getSelectionModel().isEmpty()) {
      Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
      alert.setHeaderText(null);
      alert.setContentText(ResourceBundleHolder.tr("DbAskBeforeUpdate"));
      alert.initModality(Modality.WINDOW_MODAL);
      alert.initOwner(getScene().getWindow());
      Optional<ButtonType> option = alert.showAndWait();
      if (option.isEmpty() || option.get() != ButtonType.OK) {
        return;
      }
      TreeItem<DbCfg> item = ttvDbCfg.getSelectionModel().getSelectedItem();
      cfg.setId(item.getValue().getId());
    }
    btnSave.disableProperty().unbind();
    this.busy.set(true);
    btnSave.setText(ResourceBundleHolder.tr("BtnCancel"));
    FontIcon close = Icons.of(MaterialDesignS.STOP);
    close.getStyleClass().add("busy");
    btnSave.setGraphic(close);
    this.future = BreakableFuture.runInterruptibleAsync(() -> {
      Result<String> result = DesktopApp.client.saveDbCfg(cfg);
      if (result.getCode() != 200) {
        log.info("Failed to save connection");
        Platform.runLater(() -> this.fireEvent(
            new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToSaveCfg").formatted(result.getMsg()))));
        return;
      }
      cfg.setId(result.getData());
      // The row list is taken before anything is added, so a new connection is not found in it: it
      // is added under the first catalog row and selected through the newItem fallback. An
      // existing row is updated in place, with its save-password flag written as "1" or "0" from
      // the form.
      Platform.runLater(() -> {
        List<TreeItem<DbCfg>> list = ttvDbCfg.getRoot().getChildren().stream()
            .flatMap(parent -> parent.getChildren().stream())
            .toList();
        TreeItem<DbCfg> newItem = new TreeItem<>(cfg);
        list.stream()
            .filter(item -> item.getValue().getId().equals(cfg.getId()))
            .findFirst().or(() -> {
              TreeItem<DbCfg> firstItem = ttvDbCfg.getRoot().getChildren().getFirst();
              firstItem.getChildren().add(newItem);
              return Optional.empty();
            })
            .ifPresent(item -> {
              DbCfg oldCfg = item.getValue();
              oldCfg.setDbName(cfg.getDbName());
              oldCfg.setDbHost(cfg.getDbHost());
              oldCfg.setDbPort(cfg.getDbPort());
              oldCfg.setDbSid(cfg.getDbSid());
              oldCfg.setDbUser(cfg.getDbUser());
              oldCfg.setDbPwd(cfg.getDbPwd());
              oldCfg.setDbSavePwd(savePwd ? "1" : "0");
              oldCfg.setDbKeepAlive(cfg.getDbKeepAlive());
              oldCfg.setDbOpt(cfg.getDbOpt());
              oldCfg.setDbType(cfg.getDbType());
              oldCfg.setExt(cfg.getExt());
              oldCfg.setSshConfig(cfg.getSshConfig());
            });
        ttvDbCfg.refresh();
        ttvDbCfg.getSelectionModel().select(list.stream()
            .filter(item -> item.getValue().getId().equals(cfg.getId()))
            .findFirst().orElse(newItem));
      });
      log.info("Save Connection");
    }, ThreadPoolUtil.EXECUTOR);
    this.future.whenComplete((r, ex) -> {
      Platform.runLater(() -> {
        this.busy.set(false);
        btnSave.setText(ResourceBundleHolder.tr("BtnSave"));
        btnSave.setGraphic(Icons.of(MaterialDesignC.CONTENT_SAVE));
        btnSave.disableProperty().bind(busy.or(managedConnection));
      });
    });
  }

  /**
   * Tests the form's configuration without saving it. Validation is skipped for managed
   * connections, a plugin may take over the test when there is no jump server, and the test runs
   * on a worker with the button acting as cancel.
   */
  @FXML
  public void onBtnTestClick(ActionEvent event) {
    if (busy.get()) {
      this.future.cancel(true);
      return;
    }
    if (!isDbTypeSupported(cbType.getValue())) {
      return;
    }
    if (!managedConnection.get() && currentMode.isInvalid(true)) {
      return;
    }
    DbCfg cfg = new DbCfg();
    cfg.setDbType(cbType.getValue());
    currentMode.fillDbCfg(cfg);
    cfg.setJumpServer(encryptedServer);
    Optional<TabPlugin> testPlugin = DesktopApp.pluginManager.getTabPluginByDbType(cfg.getDbType());
    if (cfg.getJumpServer() == null
        && testPlugin.isPresent()
        && testPlugin.get().onTest(this, cfg)) {
      return;
    }
    btnTest.disableProperty().unbind();
    this.busy.set(true);
    btnTest.setText(ResourceBundleHolder.tr("BtnCancel"));
    FontIcon close = Icons.of(MaterialDesignS.STOP);
    close.getStyleClass().add("busy");
    btnTest.setGraphic(close);
    this.future = BreakableFuture.runInterruptibleAsync(() -> {
      Result<?> result;
      // Direct ssh and sftp connections are tested locally by SshConnectionUtil; everything else,
      // including any configuration with a jump server, goes through DesktopApp.client.
      if (cfg.getJumpServer() == null
          && ("ssh".equals(cfg.getDbType()) || "sftp".equals(cfg.getDbType()))) {
        result = SshConnectionUtil.testConnection(cfg);
      } else {
        result = DesktopApp.client.testDbCfg(cfg);
      }
      // A cancelled test reports nothing.
      if (Thread.currentThread().isInterrupted()) return;
      if (result.getCode() != 200) {
        log.info("Failed to test connection");
        Platform.runLater(() -> this.fireEvent(
            new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToTestCfg").formatted(result.getMsg()))));
        return;
      }
      Platform.runLater(() -> this.fireEvent(
          new MessageEvent(MessageEvent.INFO, ResourceBundleHolder.tr("TestDbCfgSuccess"))));
    }, ThreadPoolUtil.EXECUTOR);
    this.future.whenComplete((r, ex) -> {
      Platform.runLater(() -> {
        this.busy.set(false);
        btnTest.setText(ResourceBundleHolder.tr("BtnTest"));
        btnTest.setGraphic(Icons.of(MaterialDesignF.FLASH));
        btnTest.disableProperty().bind(busy);
      });
    });
  }

  /**
   * Clears the managed state and jump server, then, unless the limit check stops it, resets the
   * form to the default type and clears the tree selection, which also unlocks the type box.
   */
  @FXML
  public void onBtnNewClick(ActionEvent event) {
    managedConnection.set(false);
    encryptedServer = null;
    String license = DesktopApp.prefs.getProperty("license.key");
    boolean isFree = license == null || license.isEmpty();
    // Check if there are already too many connections
    int totalCount = ttvDbCfg.getRoot().getChildren().stream()
        .map(parent -> parent.getChildren().size())
        .reduce(0, Integer::sum);
    // Free means the license key preference is missing or empty; the count covers connection rows
    // under every catalog row, remote ones included. Example: no key and 8 rows gives 8 >=
    // FREE_LIMIT, so only a message is shown and the form keeps its content.
    if (isFree && totalCount >= FREE_LIMIT) {
      this.fireEvent(
          new MessageEvent(MessageEvent.INFO, ResourceBundleHolder.tr("LicenseNotActive").formatted(FREE_LIMIT)));
      return;
    }
    selectDbType(DbTypeEnum.Oracle.getCode());
    ttvDbCfg.getSelectionModel().clearSelection();
  }

  /**
   * Asks for confirmation, then lets the visible form reload its default options.
   */
  public void onBtnRestoreOptClick() {
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.setHeaderText(null);
    alert.setContentText(ResourceBundleHolder.tr("DbAskRestoreDefaultOpt"));
    alert.initModality(Modality.WINDOW_MODAL);
    alert.initOwner(getScene().getWindow());
    Optional<ButtonType> option = alert.showAndWait();
    if (option.isEmpty() || option.get() != ButtonType.OK) {
      return;
    }
    currentMode.loadDefaultOpts();
  }

  /**
   * Configures the form for a code in four cases: a plugin type uses its own form or the built-in
   * form of the plugin's mode, with password and sid rules from the plugin; ssh and sftp use the
   * SSH form with port 22; a known built-in type uses the form of its DbMode with its default
   * config and port; an unknown code logs a warning and shows a cleared server form. Each case
   * calls clear(), and default ports apply only to RemoteMode forms.
   */
  private void applyDbType(String code) {
    Optional<TabPlugin> plugin = DesktopApp.pluginManager.getTabPluginByDbType(code);
    if (plugin.isPresent()) {
      switchToMode(Optional.ofNullable(getOrCreatePluginMode(code))
          .orElseGet(() -> getBuiltinMode(plugin.get().getMode(code))));
      currentMode.setPwdRequired(isPwdRequired(code));
      currentMode.setSidRequired(isSidRequired(code));
      currentMode.applyDbType(code);
      currentMode.updateDefaultProps(plugin.get().openConfig(code));
      currentMode.clear();
      if (currentMode instanceof RemoteMode rm) {
        rm.setDefaultPort(plugin.get().getDefaultPort(code));
      }
      return;
    }
    if ("ssh".equals(code) || "sftp".equals(code)) {
      switchToMode(sshMode);
      currentMode.setPwdRequired(true);
      currentMode.setSidRequired(true);
      currentMode.applyDbType(code);
      currentMode.clear();
      if (currentMode instanceof RemoteMode) {
        ((RemoteMode) currentMode).setDefaultPort(22);
      }
      return;
    }
    DbTypeEnum dbTypeEnum = DbTypeEnum.getDbTypeEnum(code);
    if (dbTypeEnum == null) {
      log.warn("Unknown DbType: {}", code);
      switchToMode(getBuiltinMode(DbMode.SERVER));
      currentMode.setPwdRequired(true);
      currentMode.setSidRequired(true);
      currentMode.clear();
      return;
    }
    switchToMode(getBuiltinMode(dbTypeEnum.getMode()));
    currentMode.setPwdRequired(true);
    currentMode.setSidRequired(true);
    currentMode.applyDbType(code);
    currentMode.updateDefaultProps(DbTypeEnum.getConfig(code));
    currentMode.clear();
    if (currentMode instanceof RemoteMode) {
      ((RemoteMode) currentMode).setDefaultPort(DbTypeEnum.getDefaultPort(code));
    }
  }

  /**
   * Only a WebPlugin can relax the password requirement; any other plugin kind, or no plugin,
   * means a password is required.
   */
  private boolean isPwdRequired(String code) {
    return DesktopApp.pluginManager.getTabPluginByDbType(code)
        .filter(WebPlugin.class::isInstance)
        .map(WebPlugin.class::cast)
        .map(WebPlugin::isPwdRequired)
        .orElse(true);
  }

  /**
   * Same rule as isPwdRequired, for the sid field.
   */
  private boolean isSidRequired(String code) {
    return DesktopApp.pluginManager.getTabPluginByDbType(code)
        .filter(WebPlugin.class::isInstance)
        .map(WebPlugin.class::cast)
        .map(WebPlugin::isSidRequired)
        .orElse(true);
  }

  /**
   * Plugin types use the plugin's display name and fall back to the code; built-in types use
   * DbTypeEnum's name, and a blank name also falls back to the code.
   */
  private String getDbTypeName(String code) {
    Optional<TabPlugin> plugin = DesktopApp.pluginManager.getTabPluginByDbType(code);
    if (plugin.isPresent()) {
      return plugin.get().getPluginDbType(code)
          .map(TabPluginDbType::name)
          .orElse(code);
    }
    String name = DbTypeEnum.getDbName(code);
    return name.isBlank() ? code : name;
  }

  /**
   * Reverse of getDbTypeName for the combo converter; plugin names match ignoring case, and an
   * unknown name yields an empty string.
   */
  private String getDbTypeCode(String name) {
    Optional<TabPlugin> plugin = DesktopApp.pluginManager.getTabPluginByDbTypeName(name);
    if (plugin.isPresent()) {
      return plugin.get().getDbTypes()
          .stream()
          .filter(type -> type.name().equalsIgnoreCase(name))
          .map(TabPluginDbType::code)
          .findFirst()
          .orElse("");
    }
    String code = DbTypeEnum.getDbType(name);
    return code.isBlank() ? "" : code;
  }

  /**
   * Looks for the config in three steps: the plugin's own stream, then the plugin's config path
   * read as a plugin resource, and for built-in types the DbTypeEnum path read through
   * getClass().getResourceAsStream; null when a built-in type has no path.
   */
  public InputStream openConfig(String code) {
    Optional<TabPlugin> plugin = DesktopApp.pluginManager.getTabPluginByDbType(code);
    if (plugin.isPresent()) {
      InputStream in = plugin.get().openConfig(code);
      if (in != null) {
        return in;
      }
      return DesktopApp.pluginManager.openPluginResource(
          plugin.get().getName(),
          plugin.get().getConfigPath(code));
    }
    String configFile = DbTypeEnum.getConfig(code);
    if (configFile == null || configFile.isBlank()) {
      return null;
    }
    return getClass().getResourceAsStream(configFile);
  }

  /**
   * Validates whichever form is currently shown.
   */
  public boolean isInvalid(boolean needPwd) {
    return currentMode.isInvalid(needPwd);
  }

  /**
   * A code is supported when it is a DbTypeEnum code, ssh, sftp or a plugin type; a null or blank
   * code, or any other one, fires an error message and returns false, so callers only need to
   * return.
   */
  public boolean isDbTypeSupported(String code) {
    if (code == null || code.isBlank()
        || (DbTypeEnum.getDbTypeEnum(code) == null
        && !"ssh".equals(code)
        && !"sftp".equals(code)
        && DesktopApp.pluginManager.getTabPluginByDbType(code).isEmpty())) {
      this.fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("UnsupportedDbType")));
      return false;
    }
    return true;
  }

  /**
   * Reads the file as text in the platform default charset, splits it into entries with TnsParser
   * and saves each parsed configuration in turn.
   */
  public void importTns(File file) {
    assert file != null;
    String content;
    try {
      content = new String(Files.readAllBytes(file.toPath()));
    } catch (IOException e) {
      log.error("Failed to read file", e);
      this.fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToReadFile")));
      return;
    }
    List<String> configList = TnsParser.splitConfigs(content);
    List<DbCfg> cfgList = configList.stream()
        .map(TnsParser::parseConfig)
        .toList();
    StringBuilder importMessage = new StringBuilder(ResourceBundleHolder.tr("ImportedCfg").formatted(cfgList.size()));
    AtomicInteger successCount = new AtomicInteger();
    CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
    for (DbCfg cfg : cfgList) {
      // Check if the name already exists
      int count = 0;
      // Names are made unique only against the rows already in the first catalog row, by appending
      // a counter in parentheses until no row there has the name.
      while (ttvDbCfg.getRoot().getChildren().getFirst().getChildren().stream()
          .anyMatch(item -> Objects.equals(item.getValue().getDbName(), cfg.getDbName()))) {
        cfg.setDbName(cfg.getDbName() + "(" + ++count + ")");
      }
      // thenCompose chains the saves so each starts after the previous one ends, which keeps the
      // shared StringBuilder and counter from being written by two tasks at once; a failed save is
      // noted in the message and the chain goes on.
      future = future.thenCompose(v -> CompletableFuture.runAsync(() -> {
        Result<String> result = DesktopApp.client.saveDbCfg(cfg);
        if (result.getCode() != 200) {
          log.info("Failed to save connection");
          importMessage.append("\n").append(ResourceBundleHolder.tr("FailedToSaveCfg").formatted(result.getMsg()));
          return;
        }
        successCount.getAndIncrement();
        cfg.setId(result.getData());
        TreeItem<DbCfg> newItem = new TreeItem<>(cfg);
        Platform.runLater(() ->
            ttvDbCfg.getRoot().getChildren().getFirst().getChildren().add(newItem)
        );
      }, ThreadPoolUtil.EXECUTOR));
    }
    // The summary is shown only when at least one save failed; a full success shows nothing and
    // only refreshes the tree.
    future.whenComplete((r, ex) -> {
      Platform.runLater(() -> {
        importMessage.append("\n").append(ResourceBundleHolder.tr("SuccessCfg").formatted(successCount.get()));
        if (successCount.get() < cfgList.size()) {
          fireEvent(new MessageEvent(MessageEvent.WARN, importMessage.toString()));
        }
        ttvDbCfg.refresh();
      });
    });
  }

  /**
   * Asks for JDBC URLs, one per line, parses each with JdbcParser and saves the results in turn
   * under the first catalog row. Each unparsable line raises its own error and is skipped; the
   * final summary is an error if any save failed and info otherwise.
   */
  public void importJdbc() {
    Dialog<String> dialog = new Dialog<>();
    dialog.setTitle(ResourceBundleHolder.tr("ImportJdbcTitle"));
    dialog.setHeaderText(ResourceBundleHolder.tr("ImportJdbcPrompt"));
    dialog.initModality(Modality.WINDOW_MODAL);
    dialog.initOwner(getScene().getWindow());

    ButtonType okButtonType = ButtonType.OK;
    ButtonType cancelButtonType = ButtonType.CANCEL;
    dialog.getDialogPane().getButtonTypes().addAll(okButtonType, cancelButtonType);

    TextArea jdbcUrlTextArea = new TextArea();
    jdbcUrlTextArea.setWrapText(true);
    jdbcUrlTextArea.setPrefRowCount(10);
    jdbcUrlTextArea.setPrefColumnCount(60);
    jdbcUrlTextArea.setPromptText("jdbc:oracle:thin:@localhost:1521:ORCL\njdbc:mysql://localhost:3306/testdb\njdbc:postgresql://localhost:5432/testdb");
    dialog.getDialogPane().setContent(jdbcUrlTextArea);

    dialog.setResultConverter(dialogButton -> {
      if (dialogButton == okButtonType) {
        return jdbcUrlTextArea.getText();
      }
      return null;
    });

    Platform.runLater(jdbcUrlTextArea::requestFocus);

    Optional<String> result = dialog.showAndWait();
    if (result.isEmpty() || result.get().isBlank()) {
      return;
    }
    String jdbcText = result.get();
    // Splits on any run of CR or LF characters, and trimming plus the filter drop blank lines.
    List<String> jdbcUrls = Arrays.stream(jdbcText.split("[\\r\\n]+"))
        .map(String::trim)
        .filter(url -> !url.isEmpty())
        .toList();
    if (jdbcUrls.isEmpty()) {
      return;
    }
    List<DbCfg> cfgList = new ArrayList<>();
    Map<String, AtomicInteger> dbTypeCounters = new HashMap<>();
    for (String jdbcUrl : jdbcUrls) {
      DbCfg cfg = JdbcParser.parseJdbcUrl(jdbcUrl);
      if (cfg == null) {
        fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("ImportJdbcInvalidUrl").formatted(jdbcUrl)));
        continue;
      }
      // Names are generated, not taken from the URL: the type's display name plus a per-type
      // counter for this import. Example: a type named "My Db" gives "mydb1" and then "mydb2"; if
      // "mydb1" is already a row in the first catalog, "mydb1_1", "mydb1_2" and so on are tried.
      String dbTypeName = getDbTypeName(cfg.getDbType());
      if (dbTypeName == null || dbTypeName.isEmpty()) {
        dbTypeName = "db";
      }
      // 转换为小写并去除空格
      String dbTypeKey = dbTypeName.toLowerCase().replace(" ", "");
      dbTypeCounters.putIfAbsent(dbTypeKey, new AtomicInteger(0));
      int counter = dbTypeCounters.get(dbTypeKey).incrementAndGet();
      String baseName = dbTypeKey + counter;
      String dbName = baseName;
      int nameCounter = 0;
      while (true) {
        String candidate = dbName;
        boolean taken = ttvDbCfg.getRoot().getChildren().getFirst().getChildren().stream()
            .anyMatch(item -> Objects.equals(item.getValue().getDbName(), candidate));
        if (!taken) {
          break;
        }
        dbName = baseName + "_" + (++nameCounter);
      }
      cfg.setDbName(dbName);
      cfgList.add(cfg);
    }
    if (cfgList.isEmpty()) {
      return;
    }
    StringBuilder importMessage = new StringBuilder(ResourceBundleHolder.tr("ImportedCfg"));
    AtomicInteger successCount = new AtomicInteger();
    CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
    for (DbCfg cfg : cfgList) {
      future = future.thenCompose(v -> CompletableFuture.runAsync(() -> {
        Result<String> saveResult = DesktopApp.client.saveDbCfg(cfg);
        if (saveResult.getCode() != 200) {
          log.info("Failed to save connection: {}", cfg.getDbName());
          importMessage.append("\n").append(ResourceBundleHolder.tr("FailedToSaveCfg").formatted(saveResult.getMsg()));
          return;
        }
        successCount.getAndIncrement();
        cfg.setId(saveResult.getData());
        TreeItem<DbCfg> newItem = new TreeItem<>(cfg);
        Platform.runLater(() -> {
          ttvDbCfg.getRoot().getChildren().getFirst().getChildren().add(newItem);
        });
      }, ThreadPoolUtil.EXECUTOR));
    }
    future.whenComplete((r, ex) -> {
      Platform.runLater(() -> {
        importMessage.append("\n").append(ResourceBundleHolder.tr("SuccessCfg").formatted(successCount.get()));
        if (successCount.get() < cfgList.size()) {
          fireEvent(new MessageEvent(MessageEvent.ERROR, importMessage.toString()));
        } else {
          fireEvent(new MessageEvent(MessageEvent.INFO, importMessage.toString()));
        }
        ttvDbCfg.refresh();
      });
    });
  }

  /**
   * Looks for the data sources file on a worker thread; when none is found a JSON file chooser
   * opens on the FX thread and the chosen file is parsed there. Either way the parsed connections
   * go to the preview dialog before anything is saved.
   */
  public void importDbeaver() {
    CompletableFuture.runAsync(() -> {
      File dataSourcesFile = DbeaverParser.findDataSourcesFile();
      if (dataSourcesFile == null) {
        Platform.runLater(() -> {
          FileDialog fileDialog = new FileDialog();
          fileDialog.setTitle(ResourceBundleHolder.tr("ImportSelectDataSource"));
          fileDialog.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON", "*.json"));
          File file = fileDialog.showOpenDialog(getScene().getWindow());
          if (file != null && file.exists()) {
            importDbeaverFile(file);
          }
        });
        return;
      }
      importDbeaverFile(dataSourcesFile);
    }, ThreadPoolUtil.EXECUTOR);
  }

  /**
   * Can run on any thread, since all UI work is posted with runLater; any parse exception becomes
   * a read-failure message, and an empty result an info message.
   */
  private void importDbeaverFile(File file) {
    try {
      List<DbCfg> cfgList = DbeaverParser.parseFile(file);
      if (cfgList.isEmpty()) {
        Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.INFO, ResourceBundleHolder.tr("ImportNoConnectionFound"))));
        return;
      }
      Platform.runLater(() -> showImportPreview(cfgList));
    } catch (Exception e) {
      log.error("Failed to read DBeaver config", e);
      Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToReadFile"))));
    }
  }

  /**
   * Reads connections through NavicatImporter on a worker thread; an unavailable importer or an
   * empty result gives an info message, otherwise the preview opens on the FX thread.
   */
  public void importNavicat() {
    CompletableFuture.runAsync(() -> {
      if (!NavicatImporter.isAvailable()) {
        Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.INFO, ResourceBundleHolder.tr("ImportNavicatNotFound"))));
        return;
      }
      List<DbCfg> cfgList = NavicatImporter.readFromRegistry();
      if (cfgList.isEmpty()) {
        Platform.runLater(() -> fireEvent(new MessageEvent(MessageEvent.INFO, ResourceBundleHolder.tr("ImportNoConnectionFound"))));
        return;
      }
      Platform.runLater(() -> showImportPreview(cfgList));
    }, ThreadPoolUtil.EXECUTOR);
  }

  /**
   * Shows the connections in ImportPreview with the catalogs already used in the tree; only the
   * connections selected there when OK is pressed are imported.
   */
  private void showImportPreview(List<DbCfg> cfgList) {
    ImportPreview preview = new ImportPreview();
    preview.setConnections(cfgList);
    preview.setExistingCatalogs(ttvDbCfg.getRoot().getChildren().stream()
        .flatMap(item -> item.getChildren().stream())
        .map(TreeItem::getValue)
        .map(DbCfg::getDbCatalog)
        .filter(Objects::nonNull)
        .distinct()
        .collect(Collectors.toList()));

    Dialog<ButtonType> dialog = new Dialog<>();
    dialog.setTitle(ResourceBundleHolder.tr("ImportPreviewTitle"));
    dialog.initModality(Modality.WINDOW_MODAL);
    dialog.initOwner(getScene().getWindow());
    dialog.getDialogPane().setContent(preview);
    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    dialog.getDialogPane().setPrefWidth(800);
    dialog.getDialogPane().setPrefHeight(500);

    Optional<ButtonType> result = dialog.showAndWait();
    if (result.isEmpty() || result.get() != ButtonType.OK) {
      return;
    }

    List<DbCfg> selectedCfgs = preview.getSelectedConnections();
    if (selectedCfgs.isEmpty()) {
      return;
    }

    importConnections(selectedCfgs);
  }

  /**
   * Unlike the TNS and JDBC imports, names are checked against connection rows of all catalogs and
   * against names given earlier in this batch. Saves run one after another, and each saved
   * connection goes under the catalog row matching its catalog, which is created when missing.
   */
  private void importConnections(List<DbCfg> cfgList) {
    StringBuilder importMessage = new StringBuilder();
    AtomicInteger successCount = new AtomicInteger();
    Set<String> existingNames = ttvDbCfg.getRoot().getChildren().stream()
        .flatMap(parent -> parent.getChildren().stream())
        .map(TreeItem::getValue)
        .map(DbCfg::getDbName)
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
    CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
    for (DbCfg cfg : cfgList) {
      String name = cfg.getDbName();
      // A clash gets the lowest free "(n)" suffix: with "dev" and "dev(1)" taken, the next "dev"
      // becomes "dev(2)".
      if (existingNames.contains(name)) {
        int count = 1;
        while (existingNames.contains(name + "(" + count + ")")) {
          count++;
        }
        name = name + "(" + count + ")";
        cfg.setDbName(name);
      }
      existingNames.add(name);
      future = future.thenCompose(v -> CompletableFuture.runAsync(() -> {
        Result<String> result = DesktopApp.client.saveDbCfg(cfg);
        if (result.getCode() != 200) {
          log.info("Failed to save connection: {}", cfg.getDbName());
          importMessage.append("\n").append(ResourceBundleHolder.tr("FailedToSaveCfg").formatted(result.getMsg()));
          return;
        }
        successCount.getAndIncrement();
        cfg.setId(result.getData());
        TreeItem<DbCfg> newItem = new TreeItem<>(cfg);
        Platform.runLater(() -> {
          String catalog = cfg.getDbCatalog();
          TreeItem<DbCfg> catalogItem = null;
          for (TreeItem<DbCfg> child : ttvDbCfg.getRoot().getChildren()) {
            // The catalog row is matched by catalog name with null matching the "Uncatalogued"
            // row; a missing catalog row is created.
            if (catalog == null ? "Uncatalogued".equals(child.getValue().getDbCatalog())
                : catalog.equals(child.getValue().getDbCatalog())) {
              catalogItem = child;
              break;
            }
          }
          if (catalogItem == null) {
            DbCfg catalogCfg = new DbCfg();
            catalogCfg.setDbCatalog(catalog);
            catalogCfg.setDbName("");
            catalogCfg.setDbHost("");
            catalogCfg.setDbType("");
            catalogCfg.setDbSid("");
            catalogCfg.setDbUser("");
            catalogItem = new TreeItem<>(catalogCfg);
            catalogItem.setExpanded(true);
            ttvDbCfg.getRoot().getChildren().add(catalogItem);
          }
          catalogItem.getChildren().add(newItem);
        });
      }, ThreadPoolUtil.EXECUTOR));
    }
    // Reported as an error if any selected connection failed to save, as info otherwise; failure
    // lines come first, then the success count.
    future.whenComplete((r, ex) -> {
      Platform.runLater(() -> {
        importMessage.append(ResourceBundleHolder.tr("SuccessCfg").formatted(successCount.get()));
        if (successCount.get() < cfgList.size()) {
          fireEvent(new MessageEvent(MessageEvent.ERROR, importMessage.toString()));
        } else {
          fireEvent(new MessageEvent(MessageEvent.INFO, importMessage.toString()));
        }
        ttvDbCfg.refresh();
      });
    });
  }

  /**
   * Fetches every configuration with getAllDbCfg(true), clears their ids and turns the list into
   * JSON on a worker thread, then asks for a target file on the FX thread and writes it there with
   * the platform default charset.
   */
  public void backup() {
    CompletableFuture.runAsync(() -> {
      // Get All cfg
      Result<List<DbCfg>> result = DesktopApp.client.getAllDbCfg(true);
      if (result.getCode() != 200) {
        log.info("Failed to get all connection");
        Platform.runLater(() -> this.fireEvent(
            new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToGetCfg").formatted(result.getMsg()))));
        return;
      }
      // Backup all cfg by serialize into JSON
      List<DbCfg> cfgList = result.getData();
      cfgList.forEach(cfg -> cfg.setId(null));
      String cfgListJson = JsonUtils.toString(cfgList);
      // Write file
      Platform.runLater(() -> {
        FileDialog fileDialog = new FileDialog();
        fileDialog.setTitle(ResourceBundleHolder.tr("Menu.backup"));
        fileDialog.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON", "*.json"));
        // The suggested file name carries today's date as yyyyMMdd.
        fileDialog.setInitialFileName("Backup-" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + ".json");
        File file = fileDialog.showSaveDialog(getScene().getWindow());
        if (file == null) {
          return;
        }
        try {
          assert cfgListJson != null;
          Files.write(file.toPath(), cfgListJson.getBytes());
        } catch (IOException e) {
          log.error("Failed to write file", e);
          fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToWriteFile")));
        }
      });
    });
  }

  /**
   * Reads a JSON list like the one backup writes, rejects an empty list, asks for confirmation,
   * then sends the whole list to restoreAllCfg on a worker thread and reloads the tree once it
   * succeeds. Only read failures are caught here.
   */
  public void restore() {
    FileDialog fileDialog = new FileDialog();
    fileDialog.setTitle(ResourceBundleHolder.tr("Menu.restore"));
    fileDialog.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON", "*.json"));
    File file = fileDialog.showOpenDialog(getScene().getWindow());
    if (file == null) {
      return;
    }
    // Read file
    List<DbCfg> cfgList;
    try {
      String cfgJson = Files.readString(file.toPath());
      cfgList = JsonUtils.toList(cfgJson, DbCfg.class);
    } catch (IOException e) {
      log.error("Failed to read file", e);
      fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToReadFile")));
      return;
    }
    if (cfgList.isEmpty()) {
      fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("NoCfgToRestore")));
      return;
    }
    // Ask for confirmation before restoring
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.setTitle(ResourceBundleHolder.tr("Menu.restore"));
    alert.setHeaderText(null);
    alert.setContentText(ResourceBundleHolder.tr("DbAskRestoreCfg"));
    alert.initModality(Modality.WINDOW_MODAL);
    alert.initOwner(getScene().getWindow());
    Optional<ButtonType> choice = alert.showAndWait();
    if (choice.isEmpty() || choice.get() != ButtonType.OK) {
      return;
    }
    // Restore all cfg
    CompletableFuture.runAsync(() -> {
      Result<?> result = DesktopApp.client.restoreAllCfg(cfgList);
      if (result.getCode() != 200) {
        log.info("Failed to restore connection");
        Platform.runLater(() -> this.fireEvent(
            new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToRestoreCfg").formatted(result.getMsg()))));
        return;
      }
      Platform.runLater(() -> {
        fireEvent(new MessageEvent(MessageEvent.INFO, ResourceBundleHolder.tr("SuccessRestoreCfg")));
        loadDbCfg(true);
      });
    });
  }

  /**
   * Sets the last schema on the tree's own object for this id, where onBtnConnectClick later
   * copies it from the saved row of the same name; an unknown id changes nothing.
   */
  public void updateLastSchema(String id, String schema) {
    ttvDbCfg.getRoot().getChildren().stream()
        .flatMap(parent -> parent.getChildren().stream())
        .filter(item -> item.getValue().getId().equals(id))
        .findFirst()
        .ifPresent(item -> item.getValue().setLastSchema(schema));
  }

  /**
   * Looks only at connection rows under the catalog rows and compares ids with Objects.equals.
   */
  public boolean isExist(DbCfg cfg) {
    return ttvDbCfg.getRoot().getChildren().stream()
        .flatMap(parent -> parent.getChildren().stream())
        .anyMatch(item -> Objects.equals(item.getValue().getId(), cfg.getId()));
  }

  /**
   * Returns an unmodifiable snapshot of the connection rows, local and remote, in tree order;
   * before the first load has set a root it returns an empty list.
   */
  public List<DbCfg> getDbCfgList() {
    if (ttvDbCfg.getRoot() == null) {
      return List.of();
    }
    return ttvDbCfg.getRoot().getChildren().stream()
        .flatMap(item -> item.getChildren().stream())
        .map(TreeItem::getValue)
        .filter(Objects::nonNull)
        .toList();
  }
}
