/*
 * Builds the SSH server form from ssh-mode.fxml, with this object as root and controller, and maps
 * it to and from a DbCfg. The host, port and user go both into the DbCfg's database fields and
 * into an enabled SshServer attached to it. The SshServer keeps the password and key passphrase
 * AES-encrypted: selectDbCfg decrypts them for display and fillDbCfg encrypts them again. A combo
 * box of translated labels picks the authentication type and decides which input rows are shown.
 */
package com.evdero.sqlife.mode;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.RemoteMode;
import com.evdero.common.dto.SshServer;
import com.evdero.common.utils.AesUtils;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.AbstractConnectMode;

import java.io.File;
import java.io.IOException;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * SSH 服务器连接配置
 *
 * <p>提供 SSH Host/Port/用户名/密码或密钥文件配置界面。
 */
@Slf4j
public class SshMode extends AbstractConnectMode implements RemoteMode {

    @FXML private CustomTextField  tfHost;
    @FXML private Spinner<Integer> spinPort;
    @FXML private CustomTextField  tfUser;
    @FXML private ComboBox<String> cbAuthType;
    @FXML private CustomPasswordField tfPassword;
    @FXML private CustomTextField  tfKeyPath;
    @FXML private CustomPasswordField tfPassphrase;

    @FXML private HBox hboxPassword;
    @FXML private HBox hboxKey;
    @FXML private HBox hboxPassphrase;

    public SshMode() {
        FXMLLoader loader = new FXMLLoader(
                this.getClass().getResource("ssh-mode.fxml"),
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
        // The SSH port accepts 1 to 65535 and starts at 22.
        spinPort.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 65535, 22));
        UIUtil.setupClearButtonField(tfHost, tfUser, tfKeyPath);
        UIUtil.setupClearButtonPwdField(tfPassword, tfPassphrase);

        cbAuthType.getItems().addAll(
                tr("SftpAuthPassword"),
                tr("SftpAuthKey")
        );
        cbAuthType.setValue(tr("SftpAuthPassword"));

        cbAuthType.valueProperty().addListener((obs, oldVal, newVal) -> updateAuthFields(newVal));
        // The listener reacts only to later changes, so the initial password layout is applied
        // here.
        updateAuthFields(cbAuthType.getValue());
    }

    private void updateAuthFields(String authType) {
        // Rows are hidden and unmanaged together so that hidden rows take no space. Any value
        // except the key label shows the password row.
        boolean isKey = tr("SftpAuthKey").equals(authType);
        hboxPassword.setVisible(!isKey);
        hboxPassword.setManaged(!isKey);
        hboxKey.setVisible(isKey);
        hboxKey.setManaged(isKey);
        hboxPassphrase.setVisible(isKey);
        hboxPassphrase.setManaged(isKey);
    }

    @Override
    public void selectDbCfg(DbCfg dbCfg) {
        super.selectDbCfg(dbCfg);
        tfHost.setText(dbCfg.getDbHost());
        // A null stored port falls back to 22.
        spinPort.getValueFactory().setValue(
                dbCfg.getDbPort() != null ? dbCfg.getDbPort() : 22);
        SshServer ssh = dbCfg.getSshConfig();
        // Without an SshServer, the user, auth and secret fields keep their current contents.
        if (ssh != null) {
            tfUser.setText(ssh.getUser());
            // Any authType other than "key", including null, is shown as password authentication.
            // Only non-blank stored secrets are decrypted; blank ones clear the field.
            boolean isKey = "key".equals(ssh.getAuthType());
            cbAuthType.setValue(isKey ? tr("SftpAuthKey") : tr("SftpAuthPassword"));
            // Decrypt password for display (form layer handles AES)
            String encPwd = ssh.getPassword();
            if (encPwd != null && !encPwd.isBlank()) {
                tfPassword.setText(AesUtils.decrypt(encPwd));
            } else {
                tfPassword.setText("");
            }
            // A null key path is shown as an empty string.
            tfKeyPath.setText(ssh.getKeyPath() != null ? ssh.getKeyPath() : "");
            String encPass = ssh.getKeyPassphrase();
            if (encPass != null && !encPass.isBlank()) {
                tfPassphrase.setText(AesUtils.decrypt(encPass));
            } else {
                tfPassphrase.setText("");
            }
        }
    }

    @Override
    public void fillDbCfg(DbCfg dbCfg) {
        // Unlike ServerMode, values are stored untrimmed. The SID is always blank, and dbPwd
        // receives the password text as typed, while the SshServer copy is encrypted.
        dbCfg.setDbName(tfName.getText());
        dbCfg.setDbHost(tfHost.getText());
        dbCfg.setDbPort(spinPort.getValue());
        dbCfg.setDbUser(tfUser.getText());
        dbCfg.setDbSid("");
        dbCfg.setDbPwd(tfPassword.getText());
        dbCfg.setDbSavePwd(cbSavePwd.isSelected() ? "1" : "0");
        dbCfg.setDbKeepAlive(spinKeepAlive.getValue());
        dbCfg.setDbOpt(getDbOpt());

        SshServer ssh = new SshServer();
        ssh.setHost(tfHost.getText());
        ssh.setPort(spinPort.getValue());
        ssh.setUser(tfUser.getText());
        // Stored as "key" or "password" based on the translated label, which is the form
        // selectDbCfg reads back.
        ssh.setAuthType(tr("SftpAuthKey").equals(cbAuthType.getValue()) ? "key" : "password");
        // Encrypt password/passphrase for storage (form layer handles AES)
        String plainPwd = tfPassword.getText();
        // Blank or null secrets are stored as empty strings instead of being encrypted. This
        // matches selectDbCfg, which decrypts only non-blank values.
        ssh.setPassword(plainPwd != null && !plainPwd.isBlank()
                ? AesUtils.encrypt(plainPwd) : "");
        // The key path and passphrase are saved whichever auth type is selected.
        ssh.setKeyPath(tfKeyPath.getText());
        String plainPass = tfPassphrase.getText();
        ssh.setKeyPassphrase(plainPass != null && !plainPass.isBlank()
                ? AesUtils.encrypt(plainPass) : "");
        ssh.setEnabled(true);
        dbCfg.setSshConfig(ssh);
    }

    @Override
    public boolean isInvalid(boolean isForce) {
        // Only the name and host are required. No message event is fired, and isForce is not
        // consulted.
        if (tfName.getText() == null || tfName.getText().isBlank()) return true;
        if (tfHost.getText() == null || tfHost.getText().isBlank()) return true;
        return false;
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
    public void setDefaultPort(int defaultPort) {
        // Zero or negative values leave the current port unchanged.
        if (defaultPort > 0) {
            spinPort.getValueFactory().setValue(defaultPort);
        }
    }

    @Override
    public void bindBusy(SimpleBooleanProperty busy) {
        super.bindBusy(busy);
        // Binding disable makes these controls follow busy until they are unbound.
        tfHost.disableProperty().bind(busy);
        spinPort.disableProperty().bind(busy);
        cbAuthType.disableProperty().bind(busy);
        tfPassword.disableProperty().bind(busy);
        tfKeyPath.disableProperty().bind(busy);
        tfPassphrase.disableProperty().bind(busy);
    }

    @FXML
    private void onBtnBrowseKeyClick() {
        FileChooser fc = new FileChooser();
        fc.setTitle(tr("Sftp.keyPath"));
        // The chooser opens in the folder of the current key path when that folder exists. For
        // example, /home/u/.ssh/id_rsa starts in /home/u/.ssh. Otherwise the chooser's default
        // folder is used.
        if (tfKeyPath.getText() != null && !tfKeyPath.getText().isBlank()) {
            File currentDir = new File(tfKeyPath.getText());
            if (currentDir.getParentFile() != null && currentDir.getParentFile().exists()) {
                fc.setInitialDirectory(currentDir.getParentFile());
            }
        }
        File selected = fc.showOpenDialog(getScene().getWindow());
        // Cancelling returns null and leaves the path field unchanged.
        if (selected != null) {
            tfKeyPath.setText(selected.getAbsolutePath());
        }
    }
}
