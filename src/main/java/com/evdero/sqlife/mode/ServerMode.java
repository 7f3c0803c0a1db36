/*
 * Builds the server connection form from server-mode.fxml, with this object as both root and
 * controller, and moves values between its controls and a DbCfg. selectDbCfg copies a stored
 * configuration into the host, port and SSH tunnel controls. fillDbCfg writes them back, and
 * isInvalid reports the first bad field as a MessageEvent. A single checkbox switches the SSH tab
 * on: it decides which SSH controls are enabled and whether an SshServer is attached to the DbCfg.
 * The busy binding and the checkbox share the controls' disable flags, and once a flag is bound
 * the checkbox no longer touches it.
 */
package com.evdero.sqlife.mode;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.RemoteMode;
import com.evdero.common.dto.SshServer;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.AbstractConnectMode;
import com.evdero.sqlife.event.MessageEvent;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * 数据库连接配置
 *
 * <p>提供数据库 Host/Port、SSH 隧道配置的填写界面，将配置写入 {@link com.evdero.common.dto.DbCfg} 对象。
 */
@Slf4j
public class ServerMode extends AbstractConnectMode implements RemoteMode {

    @FXML private CustomTextField  tfHost;
    @FXML private Spinner<Integer> spinPort;
    @FXML private TabPane          tabPane;

    // SSH tab
    @FXML private Tab          tabSsh;
    @FXML private CheckBox     cbSshEnabled;
    @FXML private CustomTextField  tfSshHost;
    @FXML private Spinner<Integer> spinSshPort;
    @FXML private CustomTextField  tfSshUser;
    @FXML private ComboBox<String> cbSshAuthType;
    @FXML private HBox              hboxSshPassword;
    @FXML private CustomPasswordField tfSshPassword;
    @FXML private HBox             hboxSshKey;
    @FXML private CustomTextField  tfSshKeyPath;
    @FXML private Button           btnSshKeyBrowse;
    @FXML private HBox             hboxSshPassphrase;
    @FXML private CustomPasswordField tfSshKeyPassphrase;

    /**
     * Values written to SshServer.authType. The combo box shows translated labels instead, so
     * every check maps between the two through tr.
     */
    private static final String AUTH_PASSWORD = "password";
    private static final String AUTH_KEY      = "key";

    public ServerMode() {
        // Loading with this object as root and controller injects the @FXML fields and then calls
        // initialize. A failed load is only logged, and the fields stay null.
        FXMLLoader loader = new FXMLLoader(
                this.getClass().getResource("server-mode.fxml"),
                ResourceBundleHolder.bundle);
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
        // The main database port accepts 0 to 65535 and starts at 1521, the same value that clear
        // restores.
        spinPort.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 65535, 1521));
        UIUtil.setupClearButtonField(tfHost);

        // SSH init
        spinSshPort.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 65535, 22));
        UIUtil.setupClearButtonField(tfSshHost, tfSshUser, tfSshKeyPath);
        UIUtil.setupClearButtonPwdField(tfSshPassword, tfSshKeyPassphrase);

        // The items are translated labels, so the selected value is always compared against tr
        // results, never directly against AUTH_PASSWORD or AUTH_KEY.
        cbSshAuthType.getItems().addAll(
                tr("SshAuthPassword"),
                tr("SshAuthKey"));
        cbSshAuthType.setValue(tr("SshAuthPassword"));
        cbSshAuthType.valueProperty().addListener((obs, oldVal, newVal) -> updateAuthFields(newVal));
        // The listener reacts only to later changes, so the initial password layout is applied
        // here by hand.
        updateAuthFields(cbSshAuthType.getValue());

        // This fires only when the checkbox value actually changes. Code that sets the checkbox to
        // its current value must call updateSshFieldsState itself, as selectDbCfg and clear do.
        cbSshEnabled.selectedProperty().addListener((obs, oldVal, newVal) -> updateSshFieldsState(newVal));
        // Deferred to the next pulse so it runs after whatever the caller does right after
        // construction; it follows the checkbox state at that time, so a selectDbCfg or clear made
        // in the same pulse is kept.
        Platform.runLater(() -> updateSshFieldsState(cbSshEnabled.isSelected()));
    }

    private void updateAuthFields(String authType) {
        // Any value other than the key label, including null, shows the password row and hides
        // both key rows. Managed is toggled together with visible so that hidden rows take no
        // layout space.
        boolean isKey = tr("SshAuthKey").equals(authType);
        hboxSshPassword.setVisible(!isKey);
        hboxSshPassword.setManaged(!isKey);
        hboxSshKey.setVisible(isKey);
        hboxSshKey.setManaged(isKey);
        hboxSshPassphrase.setVisible(isKey);
        hboxSshPassphrase.setManaged(isKey);
    }

    /**
     * Enables or disables every SSH input except the checkbox itself. It goes through
     * setDisableBinding so that controls already bound to the busy flag are left as they are.
     */
    private void updateSshFieldsState(boolean enabled) {
        setDisableBinding(tfSshHost, !enabled);
        setDisableBinding(spinSshPort, !enabled);
        setDisableBinding(tfSshUser, !enabled);
        setDisableBinding(cbSshAuthType, !enabled);
        setDisableBinding(tfSshPassword, !enabled);
        setDisableBinding(tfSshKeyPath, !enabled);
        setDisableBinding(tfSshKeyPassphrase, !enabled);
        setDisableBinding(btnSshKeyBrowse, !enabled);
    }

    private void setDisableBinding(Node node, boolean disable) {
        // Calling setDisable on a bound property throws, so nodes bound in bindBusy are skipped
        // and from then on follow only the busy flag.
        if (!node.disableProperty().isBound()) {
            node.setDisable(disable);
        }
    }

    @Override
    public void selectDbCfg(DbCfg dbCfg) {
        super.selectDbCfg(dbCfg);
        tfHost.setText(dbCfg.getDbHost());
        spinPort.getValueFactory().setValue(dbCfg.getDbPort());

        SshServer ssh = dbCfg.getSshConfig();
        // A present but inactive SshServer is treated like a missing one: the checkbox is cleared
        // and all SSH fields are reset.
        if (ssh != null && ssh.isActive()) {
            cbSshEnabled.setSelected(true);
            tfSshHost.setText(ssh.getHost());
            // A stored null port falls back to 22, the SSH spinner's default.
            spinSshPort.getValueFactory().setValue(ssh.getPort() != null ? ssh.getPort() : 22);
            tfSshUser.setText(ssh.getUser());
            // Only the exact value "password" selects password authentication. Any other authType,
            // null included, loads the key path and passphrase instead.
            if (AUTH_PASSWORD.equals(ssh.getAuthType())) {
                cbSshAuthType.setValue(tr("SshAuthPassword"));
                tfSshPassword.setText(ssh.getPassword());
            } else {
                cbSshAuthType.setValue(tr("SshAuthKey"));
                tfSshKeyPath.setText(ssh.getKeyPath());
                tfSshKeyPassphrase.setText(ssh.getKeyPassphrase());
            }
            // This is called explicitly because setSelected(true) on an already checked box fires
            // no listener.
            updateSshFieldsState(true);
        } else {
            cbSshEnabled.setSelected(false);
            clearSshFields();
            updateSshFieldsState(false);
        }
    }

    private void clearSshFields() {
        tfSshHost.clear();
        // 22 matches the SSH spinner's initial value from initialize.
        spinSshPort.getValueFactory().setValue(22);
        tfSshUser.clear();
        cbSshAuthType.setValue(tr("SshAuthPassword"));
        tfSshPassword.clear();
        tfSshKeyPath.clear();
        tfSshKeyPassphrase.clear();
    }

    /**
     * Resets the base fields first, then the host, the main port to 1521, and the whole SSH tab to
     * its unchecked, disabled state.
     */
    @Override
    public void clear() {
        super.clear();
        tfHost.clear();
        spinPort.getValueFactory().setValue(1521);
        cbSshEnabled.setSelected(false);
        clearSshFields();
        updateSshFieldsState(false);
    }

    @Override
    public void setDefaultPort(int defaultPort) {
        // The value goes straight to the spinner's value factory, with no range check here.
        spinPort.getValueFactory().setValue(defaultPort);
    }

    @Override
    public boolean isInvalid(boolean isForce) {
        // Checks run in a fixed order and stop at the first failure, which is logged and reported
        // as a MessageEvent made of the field's prompt text and the translated reason. True means
        // invalid. For example, a 61-character host fails the length check with the FieldTooLong
        // template filled with 60, and nothing after it is checked.
        if (tfHost.getText() == null || tfHost.getText().isBlank()) {
            log.info("Host is empty");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfHost.getPromptText() + " " + tr("FieldEmpty")));
            return true;
        }
        if (tfHost.getText().length() > 60) {
            log.info("Host is too long");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfHost.getPromptText() + " " + tr("FieldTooLong").formatted(60)));
            return true;
        }
        if (spinPort.getValue() == null) {
            log.info("Port is empty");
            fireEvent(new MessageEvent(MessageEvent.ERROR, this.spinPort.getPromptText() + " " + tr("FieldEmpty")));
            return true;
        }
        // The SID may be blank when isSidRequired is false, but its 200-character limit applies
        // either way.
        if (isSidRequired() && (tfSid.getText() == null || tfSid.getText().isBlank())) {
            log.info("SID is empty");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfSid.getPromptText() + " " + tr("FieldEmpty")));
            return true;
        }
        if (tfSid.getText() != null && tfSid.getText().length() > 200) {
            log.info("SID is too long");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfSid.getPromptText() + " " + tr("FieldTooLong").formatted(200)));
            return true;
        }
        if (tfUser.getText() == null || tfUser.getText().isBlank()) {
            log.info("User is empty");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfUser.getPromptText() + " " + tr("FieldEmpty")));
            return true;
        }
        if (tfUser.getText().length() > 200) {
            log.info("User is too long");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfUser.getPromptText() + " " + tr("FieldTooLong").formatted(200)));
            return true;
        }
        // A null password becomes an empty string, so the checks below need no null test.
        String password = Optional.ofNullable(tfPwd.getText()).orElse("");
        // isForce affects only this check: without it, a blank required password passes.
        if (isForce && isPwdRequired() && password.isBlank()) {
            log.info("Password is empty");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfPwd.getPromptText() + " " + tr("FieldEmpty")));
            return true;
        }
        if (password.length() > 60) {
            log.info("Password is too long");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfPwd.getPromptText() + " " + tr("FieldTooLong").formatted(60)));
            return true;
        }
        // SSH fields are validated only while the tunnel checkbox is checked. Otherwise their
        // values are ignored here and also by fillDbCfg.
        if (cbSshEnabled.isSelected()) {
            if (tfSshHost.getText() == null || tfSshHost.getText().isBlank()) {
                log.info("SSH host is empty");
                fireEvent(new MessageEvent(MessageEvent.ERROR, tfSshHost.getPromptText() + " " + tr("FieldEmpty")));
                return true;
            }
            if (tfSshHost.getText().length() > 255) {
                log.info("SSH host is too long");
                fireEvent(new MessageEvent(MessageEvent.ERROR, tfSshHost.getPromptText() + " " + tr("FieldTooLong").formatted(255)));
                return true;
            }
            if (spinSshPort.getValue() == null) {
                log.info("SSH port is empty");
                fireEvent(new MessageEvent(MessageEvent.ERROR, spinSshPort.getPromptText() + " " + tr("FieldEmpty")));
                return true;
            }
            if (tfSshUser.getText() == null || tfSshUser.getText().isBlank()) {
                log.info("SSH user is empty");
                fireEvent(new MessageEvent(MessageEvent.ERROR, tfSshUser.getPromptText() + " " + tr("FieldEmpty")));
                return true;
            }
            if (tfSshUser.getText().length() > 200) {
                log.info("SSH user is too long");
                fireEvent(new MessageEvent(MessageEvent.ERROR, tfSshUser.getPromptText() + " " + tr("FieldTooLong").formatted(200)));
                return true;
            }
            // Only the field for the chosen auth type must be non-blank. The key passphrase may
            // stay empty.
            if (tr("SshAuthPassword").equals(cbSshAuthType.getValue())) {
                if (tfSshPassword.getText() == null || tfSshPassword.getText().isBlank()) {
                    log.info("SSH password is empty");
                    fireEvent(new MessageEvent(MessageEvent.ERROR, tfSshPassword.getPromptText() + " " + tr("FieldEmpty")));
                    return true;
                }
            } else {
                if (tfSshKeyPath.getText() == null || tfSshKeyPath.getText().isBlank()) {
                    log.info("SSH key path is empty");
                    fireEvent(new MessageEvent(MessageEvent.ERROR, tfSshKeyPath.getPromptText() + " " + tr("FieldEmpty")));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void fillDbCfg(DbCfg dbCfg) {
        // Text values are trimmed before they are stored, and the save-password flag is encoded as
        // "1" or "0".
        dbCfg.setDbName(tfName.getText().trim());
        dbCfg.setDbHost(tfHost.getText().trim());
        dbCfg.setDbPort(spinPort.getValue());
        dbCfg.setDbSid(tfSid.getText().trim());
        dbCfg.setDbUser(tfUser.getText().trim());
        dbCfg.setDbPwd(Optional.ofNullable(tfPwd.getText()).orElse("").trim());
        dbCfg.setDbSavePwd(cbSavePwd.isSelected() ? "1" : "0");
        dbCfg.setDbKeepAlive(spinKeepAlive.getValue());
        dbCfg.setDbOpt(getDbOpt());

        // An unchecked tunnel sets the SSH config to null, which drops any SshServer the DbCfg
        // held before.
        if (cbSshEnabled.isSelected()) {
            SshServer ssh = new SshServer();
            ssh.setEnabled(true);
            ssh.setHost(tfSshHost.getText().trim());
            ssh.setPort(spinSshPort.getValue());
            ssh.setUser(tfSshUser.getText().trim());
            // Only the chosen auth type's fields are copied, so the other type's fields stay unset
            // on the new SshServer. Values are trimmed, and a null value stays null.
            if (tr("SshAuthPassword").equals(cbSshAuthType.getValue())) {
                ssh.setAuthType(AUTH_PASSWORD);
                ssh.setPassword(tfSshPassword.getText() != null ? tfSshPassword.getText().trim() : null);
            } else {
                ssh.setAuthType(AUTH_KEY);
                ssh.setKeyPath(tfSshKeyPath.getText() != null ? tfSshKeyPath.getText().trim() : null);
                ssh.setKeyPassphrase(tfSshKeyPassphrase.getText() != null ? tfSshKeyPassphrase.getText().trim() : null);
            }
            dbCfg.setSshConfig(ssh);
        } else {
            dbCfg.setSshConfig(null);
        }
    }

    @Override
    public String getHost() {
        return tfHost.getText();
    }

    @Override
    public int getPort() {
        return spinPort.getValue();
    }

    @Override
    public void bindBusy(SimpleBooleanProperty busy) {
        // Ties the disable flag of each host, port and SSH control to busy. After this,
        // updateSshFieldsState no longer changes them, because setDisableBinding skips bound
        // nodes.
        super.bindBusy(busy);
        tfHost.disableProperty().bind(busy);
        tfSid.disableProperty().bind(busy);
        spinPort.disableProperty().bind(busy);
        cbSshEnabled.disableProperty().bind(busy);
        tfSshHost.disableProperty().bind(busy);
        spinSshPort.disableProperty().bind(busy);
        tfSshUser.disableProperty().bind(busy);
        cbSshAuthType.disableProperty().bind(busy);
        tfSshPassword.disableProperty().bind(busy);
        tfSshKeyPath.disableProperty().bind(busy);
        tfSshKeyPassphrase.disableProperty().bind(busy);
        btnSshKeyBrowse.disableProperty().bind(busy);
    }

    @FXML
    private void onBtnSshKeyBrowseClick() {
        FileChooser fc = new FileChooser();
        fc.setTitle(tr("SshKeyPath"));
        // The dialog is modal to this form's window. Cancelling returns null and leaves the path
        // field unchanged.
        File f = fc.showOpenDialog(getScene().getWindow());
        if (f != null) {
            tfSshKeyPath.setText(f.getAbsolutePath());
        }
    }
}
