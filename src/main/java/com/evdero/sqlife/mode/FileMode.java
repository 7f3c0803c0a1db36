/*
 * Connection form for databases kept in a single file: the file path is stored as the host, and
 * the port is always 0. The browse and new buttons pick a file filter from a TabPlugin registered
 * for dbType when one exists, or else from built-in H2File and SQLite patterns. They then show a
 * dialog, check the chosen name against the same rules and put the absolute path into the field.
 * isInvalid and fillDbCfg check and copy that field together with the name, SID, user and password
 * fields inherited from AbstractConnectMode.
 */
package com.evdero.sqlife.mode;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.constant.DbTypeEnum;
import com.evdero.common.dto.DbCfg;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.AbstractConnectMode;
import com.evdero.sqlife.base.TabPlugin;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.event.MessageEvent;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.stage.FileChooser;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomTextField;

/** Connect mode for file-based databases such as SQLite and H2File. */
@Slf4j
public class FileMode extends AbstractConnectMode {
  @FXML private CustomTextField tfFilePath;
  @FXML private Button btnFileChooser;
  @FXML private Button btnFileNew;

  /**
   * Set by applyDbType or selectDbCfg and read by both file buttons to choose filters and checks.
   * It may name a type that DbTypeEnum does not recognise, which the button handlers allow for.
   */
  @Setter private String dbType;

  public FileMode() {
    FXMLLoader loader =
        new FXMLLoader(
            getClass().getResource("file-mode.fxml"), ResourceBundleHolder.bundle);
    loader.setRoot(this);
    loader.setController(this);
    try {
      loader.load();
    } catch (IOException e) {
      log.error("Load FXML failed", e);
    }
  }

  @Override
  @FXML
  protected void initialize() {
    super.initialize();
    // Adds a clear button to the path field on top of the inherited setup.
    UIUtil.setupClearButtonField(tfFilePath);
  }

  @Override
  public void applyDbType(String dbType) {
    this.dbType = dbType;
  }

  @Override
  public void selectDbCfg(DbCfg dbCfg) {
    super.selectDbCfg(dbCfg);
    // Reads the saved host back into the path field, matching fillDbCfg, which writes the path as
    // the host.
    this.tfFilePath.setText(dbCfg.getDbHost());
    this.dbType = dbCfg.getDbType();
  }

  @Override
  public void clear() {
    super.clear();
    this.tfFilePath.clear();
  }

  @FXML
  private void onBtnFileChooserClick() {
    Optional<TabPlugin> tabPluginOpt = DesktopApp.pluginManager.getTabPluginByDbType(dbType);
    DbTypeEnum dbTypeEnum = DbTypeEnum.getDbTypeEnum(dbType);
    String[] exts;
    String desc;
    // Filters are chosen in this order: a plugin's patterns and description win. With no plugin, a
    // type DbTypeEnum does not recognise gets an all-files filter. Otherwise SQLite gets *.db,
    // *.sqlite and *.sqlite3, H2File gets *.mv.db, and other known types get all files.
    if (tabPluginOpt.isPresent()) {
      exts =
          tabPluginOpt.get().getFileChooserPatterns(dbType).toArray(String[]::new);
      desc = tabPluginOpt.get().getFileChooserDescription(dbType);
    } else if (dbTypeEnum == null) {
      exts = new String[] {"*.*"};
      desc = "All Files";
    } else {
      exts =
          switch (dbTypeEnum) {
            case H2File -> new String[] {"*.mv.db"};
            case SQLite -> new String[] {"*.db", "*.sqlite", "*.sqlite3"};
            default -> new String[] {"*.*"};
          };
      desc =
          switch (dbTypeEnum) {
            case H2File -> "H2 Database Files(*.mv.db)";
            case SQLite -> "SQLite Database Files(*.db, *.sqlite, *.sqlite3)";
            default -> "All Files";
          };
    }

    FileDialog fileDialog = new FileDialog();
    fileDialog.setTitle(ResourceBundleHolder.tr("BtnFileChooser"));
    fileDialog
        .getExtensionFilters()
        .addAll(new FileChooser.ExtensionFilter(desc, exts));
    // Null here means the dialog was cancelled, which ends the action without a message.
    File file = fileDialog.showOpenDialog(this.getScene().getWindow());
    if (file == null) {
      return;
    }
    // verify the file if it matches current db type
    if (tabPluginOpt.isPresent()) {
      if (!tabPluginOpt.get().validateFileSelection(dbType, file)) {
        this.fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("InvalidFileExt")));
        return;
      }
    } else {
      // The chosen name is checked against the same extensions as the filter: for SQLite,
      // data.sqlite3 passes and data.txt is rejected. The null case keeps an unrecognised type
      // from throwing and accepts any name.
      switch (dbTypeEnum) {
        case H2File:
          if (!file.getName().endsWith(".mv.db")) {
            this.fireEvent(
                new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("InvalidFileExt")));
            return;
          }
          break;
        case SQLite:
          if (!file.getName().endsWith(".db")
              && !file.getName().endsWith(".sqlite")
              && !file.getName().endsWith(".sqlite3")) {
            this.fireEvent(
                new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("InvalidFileExt")));
            return;
          }
          break;
        case null, default:
      }
    }
    // Only an existing regular file is accepted. A directory or a missing path reports
    // FileNotExist with the absolute path.
    if (!file.isFile()) {
      this.fireEvent(
          new MessageEvent(
              MessageEvent.ERROR,
              ResourceBundleHolder.tr("FileNotExist").formatted(file.getAbsolutePath())));
      return;
    }
    tfFilePath.setText(file.getAbsolutePath());
  }

  @FXML
  private void onBtnFileNewClick() {
    Optional<TabPlugin> tabPluginOpt = DesktopApp.pluginManager.getTabPluginByDbType(dbType);
    DbTypeEnum dbTypeEnum = DbTypeEnum.getDbTypeEnum(dbType);
    String[] exts;
    String desc;
    if (tabPluginOpt.isPresent()) {
      exts =
          tabPluginOpt.get().getFileChooserPatterns(dbType).toArray(String[]::new);
      desc = tabPluginOpt.get().getFileChooserDescription(dbType);
    } else if (dbTypeEnum == null) {
      exts = new String[] {"*.*"};
      desc = "All Files";
    } else {
      exts =
          switch (dbTypeEnum) {
            case H2File -> new String[] {"*.mv.db"};
            case SQLite -> new String[] {"*.db", "*.sqlite", "*.sqlite3"};
            default -> new String[] {"*.*"};
          };
      desc =
          switch (dbTypeEnum) {
            case H2File -> "H2 Database Files(*.mv.db)";
            case SQLite -> "SQLite Database Files(*.db, *.sqlite, *.sqlite3)";
            default -> "All Files";
          };
    }

    FileDialog fileDialog = new FileDialog();
    fileDialog.setTitle(ResourceBundleHolder.tr("BtnFileNew"));
    fileDialog
        .getExtensionFilters()
        .addAll(new FileChooser.ExtensionFilter(desc, exts));
    // The save dialog lets the user name a file that does not exist yet.
    File file = fileDialog.showSaveDialog(this.getScene().getWindow());
    if (file == null) {
      return;
    }
    // create new file
    try {
      // An existing file at the chosen path is deleted and recreated empty. This happens before
      // the extension check below, so the empty file stays on disk even when that check rejects
      // the name.
      if (file.exists()) {
        file.delete();
      }
      file.createNewFile();
    } catch (IOException e) {
      log.error("Failed to create file: {}", file.getAbsolutePath(), e);
      this.fireEvent(
          new MessageEvent(
              MessageEvent.ERROR,
              file.getAbsolutePath() + " " + ResourceBundleHolder.tr("InvalidFileExt")));
      return;
    }
    if (tabPluginOpt.isPresent()) {
      if (!tabPluginOpt.get().validateFileSelection(dbType, file)) {
        this.fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("InvalidFileExt")));
        return;
      }
    } else {
      switch (dbTypeEnum) {
        case H2File:
          if (!file.getName().endsWith(".mv.db")) {
            this.fireEvent(
                new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("InvalidFileExt")));
            return;
          }
          break;
        case SQLite:
          if (!file.getName().endsWith(".db")
              && !file.getName().endsWith(".sqlite")
              && !file.getName().endsWith(".sqlite3")) {
            this.fireEvent(
                new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("InvalidFileExt")));
            return;
          }
          break;
        case null, default:
      }
    }
    tfFilePath.setText(file.getAbsolutePath());
  }

  @Override
  public boolean isInvalid(boolean silently) {
    // Checks run in order, and the first failure fires one ERROR message naming the field by its
    // prompt text, then returns true. The limits are 500 characters for the path, 200 for SID and
    // user, and 60 for the password; null optional fields pass.
    if (tfFilePath.getText() == null || tfFilePath.getText().isBlank()) {
      log.info("File path is empty");
      this.fireEvent(
          new MessageEvent(
              MessageEvent.ERROR,
              tfFilePath.getPromptText() + " " + ResourceBundleHolder.tr("FieldEmpty")));
      return true;
    }
    if (tfFilePath.getText().length() > 500) {
      log.info("File path is too long");
      this.fireEvent(
          new MessageEvent(
              MessageEvent.ERROR,
              tfFilePath.getPromptText()
                  + " "
                  + ResourceBundleHolder.tr("FieldTooLong").formatted(500)));
      return true;
    }
    if (tfSid.getText() != null && tfSid.getText().length() > 200) {
      log.info("SID is too long");
      this.fireEvent(
          new MessageEvent(
              MessageEvent.ERROR,
              tfSid.getPromptText()
                  + " "
                  + ResourceBundleHolder.tr("FieldTooLong").formatted(200)));
      return true;
    }
    if (tfUser.getText() != null && tfUser.getText().length() > 200) {
      log.info("User is too long");
      this.fireEvent(
          new MessageEvent(
              MessageEvent.ERROR,
              tfUser.getPromptText()
                  + " "
                  + ResourceBundleHolder.tr("FieldTooLong").formatted(200)));
      return true;
    }
    if (tfPwd.getText() != null && tfPwd.getText().length() > 60) {
      log.info("Password is too long");
      this.fireEvent(
          new MessageEvent(
              MessageEvent.ERROR,
              tfPwd.getPromptText()
                  + " "
                  + ResourceBundleHolder.tr("FieldTooLong").formatted(60)));
      return true;
    }
    return false;
  }

  @Override
  public void fillDbCfg(DbCfg dbCfg) {
    String name = tfName.getText();
    String host = tfFilePath.getText();
    String sid = tfSid.getText();
    String user = tfUser.getText();
    String pwd = tfPwd.getText();
    // Null fields become empty strings and all others are trimmed, so a path typed as " /tmp/a.db
    // " is stored as the host "/tmp/a.db". The saved-password flag is stored as the string "1" or
    // "0".
    dbCfg.setDbName(name != null ? name.trim() : "");
    dbCfg.setDbHost(host != null ? host.trim() : "");
    dbCfg.setDbPort(0);
    dbCfg.setDbSid(sid != null ? sid.trim() : "");
    dbCfg.setDbUser(user != null ? user.trim() : "");
    dbCfg.setDbPwd(pwd != null ? pwd.trim() : "");
    dbCfg.setDbSavePwd(cbSavePwd.isSelected() ? "1" : "0");
    dbCfg.setDbKeepAlive(spinKeepAlive.getValue());
    dbCfg.setDbOpt(getDbOpt());
  }

  @Override
  public String getHost() {
    return tfFilePath.getText();
  }

  @Override
  public int getPort() {
    // File databases have no port; fillDbCfg also stores 0.
    return 0;
  }

  @Override
  public void bindBusy(SimpleBooleanProperty busyProperty) {
    super.bindBusy(busyProperty);
    // The path field and both file buttons are disabled whenever the busy property is true. While
    // these bindings hold, their disable state cannot be set directly.
    tfFilePath.disableProperty().bind(busyProperty);
    btnFileChooser.disableProperty().bind(busyProperty);
    btnFileNew.disableProperty().bind(busyProperty);
  }
}
