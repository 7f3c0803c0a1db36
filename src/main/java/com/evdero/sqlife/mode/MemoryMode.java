/*
 * Edits an in-memory database connection that has only a database name besides the shared fields.
 * The host it stores and reports depends on the type code. For "54" it is sqliteMemoryHost, which
 * is ":memory:" unless a loaded config supplied a non-blank host; any other type uses a host built
 * from "mem:". applyDbType, clear and selectDbCfg each reset or replace that host, so the most
 * recent of these calls decides what fillDbCfg writes.
 */
package com.evdero.sqlife.mode;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.AbstractConnectMode;
import com.evdero.sqlife.event.MessageEvent;

import java.io.IOException;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomTextField;

/**
 * 连接模式（Memory模式）。
 * 
 * H2/SQLite内存模式连接参数。
 */
@Slf4j
public class MemoryMode extends AbstractConnectMode {

    private static final String H2_MEMORY_HOST = "mem:";
    private static final String SQLITE_MEMORY_HOST = ":memory:";

    @FXML
    private CustomTextField tfDbName;

    /**
     * Host used for type "54"; applyDbType and clear reset it so a host from a previously loaded
     * config does not carry over.
     */
    private String sqliteMemoryHost = SQLITE_MEMORY_HOST;
    @Setter
    private String dbType;
    
    public MemoryMode() {
        // Loads memory-mode.fxml with this object as root and controller; a load failure is only
        // logged.
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("memory-mode.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    @Override
    protected void initialize() {
        super.initialize();
        UIUtil.setupClearButtonField(tfDbName);
    }

    @Override
    public void applyDbType(String dbType) {
        this.dbType = dbType;
        sqliteMemoryHost = SQLITE_MEMORY_HOST;
    }

    @FXML
    private void onPropertiesHelpClick() {
        UIUtil.showHelp("properties");
    }

    /**
     * The base selectDbCfg fills the shared fields and the stored options; the database name and
     * the memory host are set here.
     */
    @Override
    public void selectDbCfg(DbCfg dbCfg) {
        super.selectDbCfg(dbCfg);
        tfDbName.setText(dbCfg.getDbSid());
        this.dbType = dbCfg.getDbType();
        // A type "54" config keeps its own host only when that host is non-blank; every other case
        // falls back to ":memory:".
        if ("54".equals(dbCfg.getDbType()) && dbCfg.getDbHost() != null && !dbCfg.getDbHost().isBlank()) {
            sqliteMemoryHost = dbCfg.getDbHost();
        } else {
            sqliteMemoryHost = SQLITE_MEMORY_HOST;
        }
    }

    @Override
    public void clear() {
        super.clear();
        tfDbName.clear();
        sqliteMemoryHost = SQLITE_MEMORY_HOST;
    }
    
    @Override
    public boolean isInvalid(boolean isTest) {
        // Checks stop at the first failure with one error event; limits are 200 characters for
        // name and user and 60 for password, measured untrimmed, and isTest is not consulted.
        if (tfDbName.getText() == null || tfDbName.getText().isBlank()) {
            log.info("Database name is empty");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfDbName.getPromptText() + " " + ResourceBundleHolder.tr("FieldEmpty")));
            return true;
        }
        if (tfDbName.getText().length() > 200) {
            log.info("Database name is too long");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfDbName.getPromptText() + " " + ResourceBundleHolder.tr("FieldTooLong").formatted(200)));
            return true;
        }
        if (tfUser.getText() != null && tfUser.getText().length() > 200) {
            log.info("User is too long");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfUser.getPromptText() + " " + ResourceBundleHolder.tr("FieldTooLong").formatted(200)));
            return true;
        }
        if (tfPwd.getText() != null && tfPwd.getText().length() > 60) {
            log.info("Password is too long");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfPwd.getPromptText() + " " + ResourceBundleHolder.tr("FieldTooLong").formatted(60)));
            return true;
        }
        return false;
    }
    
    @Override
    public void fillDbCfg(DbCfg dbCfg) {
        String dbCfgName = tfName.getText();
        String databaseName = tfDbName.getText();
        String user = tfUser.getText();
        String pwd = tfPwd.getText();
        dbCfg.setDbName(dbCfgName != null ? dbCfgName.trim() : "");
        // For types other than "54" the stored host is only "mem:" and the name lives in dbSid,
        // while getHost appends the name. Example: name "test" stores host "mem:" and sid "test",
        // but getHost returns "mem:test".
        dbCfg.setDbHost(memoryHost());
        dbCfg.setDbPort(0);
        dbCfg.setDbSid(databaseName != null ? databaseName.trim() : "");
        dbCfg.setDbUser(user != null ? user.trim() : "");
        dbCfg.setDbPwd(pwd != null ? pwd.trim() : "");
        dbCfg.setDbSavePwd(cbSavePwd.isSelected() ? "1" : "0");
        dbCfg.setDbKeepAlive(spinKeepAlive.getValue());
        dbCfg.setDbOpt(getDbOpt());
    }

    private String memoryHost() {
        return "54".equals(dbType) ? sqliteMemoryHost : H2_MEMORY_HOST;
    }

    @Override
    public String getHost() {
        if ("54".equals(dbType)) {
            return sqliteMemoryHost;
        }
        // Appends the database name field text untrimmed to "mem:".
        return H2_MEMORY_HOST + tfDbName.getText();
    }
    
    @Override
    public int getPort() {
        return 0;
    }
    
    @Override
    public void bindBusy(SimpleBooleanProperty busy) {
        super.bindBusy(busy);
        // Only the name field is bound here; the shared fields are handled by the base bindBusy.
        tfDbName.disableProperty().bind(busy);
    }
}
