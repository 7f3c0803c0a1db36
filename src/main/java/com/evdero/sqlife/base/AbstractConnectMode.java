/*
 * Base for a JavaFX connection form with name, SID, user, password, save-password and keep-alive
 * fields, plus a two-level option tree whose folders hold named option values. Default options are
 * parsed from XML into defaultProps and shown by loadDefaultOpts. That method also remembers each
 * option's first value, so later reloads undo table edits. selectDbCfg instead fills the fields
 * and a separately parsed option set from a saved configuration, overlaying its stored values.
 * getDbOpt reads whatever tree is shown back as nested maps, and subclasses supply host, port,
 * validation and copying into a DbCfg.
 */
package com.evdero.sqlife.base;

import com.evdero.common.constant.DbTypeEnum;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbProperties;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.cell.OptNameCell;
import com.evdero.sqlife.cell.OptValueCell;
import com.evdero.sqlife.component.DbManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.VBox;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;
import org.w3c.dom.Document;

/**
 * Bağlantı formu temel sınıfı.
 */
@Slf4j
public abstract class AbstractConnectMode extends VBox {
    /**
     * Optional. When set, it supplies per-type config streams in selectDbCfg and handles the
     * restore-options button. Otherwise class-path resources are used and the button does nothing.
     */
    @Getter
    @Setter
    protected DbManager dbManager;

    @FXML
    protected CustomTextField tfName, tfSid, tfUser;
    @FXML
    protected CustomPasswordField tfPwd;
    @FXML
    protected CheckBox cbSavePwd;
    @FXML
    protected Spinner<Integer> spinKeepAlive;
    @FXML
    protected TreeTableView<DbProperties.DbProp> ttvOpt;
    @FXML
    protected TreeTableColumn<DbProperties.DbProp, DbProperties.DbProp> ttcOptName, ttcOptValue;
    @FXML
    protected Button btnRestoreOpt;

    /**
     * Replaced wholesale by updateDefaultProps. It starts as an empty set so the tree can load
     * before any resource is read.
     */
    @Getter
    protected DbProperties defaultProps;

    // default olarak şifre ve sid zorunlu
    protected boolean pwdRequired = true;
    protected boolean sidRequired = true;

    // Option values as first loaded from the current defaultProps, keyed by option object.
    private final Map<DbProperties.DbProp, Object> defaultValues = new IdentityHashMap<>();
    /**
     * The defaultProps instance whose values defaultValues holds. Comparing by reference lets
     * loadDefaultOpts drop the snapshot as soon as defaultProps is swapped.
     */
    private DbProperties defaultValuesOwner;

    protected AbstractConnectMode() {
        defaultProps = new DbProperties();
    }

    @FXML
    protected void initialize() {
        // keep-alive spinner value factory
        spinKeepAlive.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE, 0));

        // Both columns pass the whole option object to their cells, which decide what to show for
        // name and value.
        ttcOptName.setCellValueFactory(dps -> new ReadOnlyObjectWrapper<>(dps.getValue().getValue()));
        ttcOptName.setCellFactory(param -> new OptNameCell());
        ttcOptValue.setCellFactory(param -> new OptValueCell());
        ttcOptValue.setCellValueFactory(dps -> new ReadOnlyObjectWrapper<>(dps.getValue().getValue()));

        // A missing preference parses as false, so the box starts unchecked.
        boolean savePwd = Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.generic.save-pwd"));
        cbSavePwd.setSelected(savePwd);

        UIUtil.setupClearButtonField(tfName, tfSid, tfUser);
        UIUtil.setupClearButtonPwdField(tfPwd);

        loadDefaultOpts();
    }

    public void loadDefaultOpts() {
        TreeItem<DbProperties.DbProp> root = new TreeItem<>(new DbProperties.DbProp("root", null, "folder"));
        // When defaultProps has been replaced, the old snapshot belongs to other objects and is
        // dropped, so this pass records the new set's values fresh.
        if (defaultValuesOwner != defaultProps) {
            defaultValues.clear();
            defaultValuesOwner = defaultProps;
        }

        // Folders without children still appear, as empty branches.
        for (DbProperties.DbProp folder : defaultProps.getFolders()) {
            TreeItem<DbProperties.DbProp> vFolder = new TreeItem<>(folder);
            if (folder.getChildren() != null) {
                // Example: an option first loaded with 30 is recorded as 30. The user edits it to
                // 60, which mutates the same object. The next call, e.g. from clear(), finds it in
                // the map and sets it back to 30.
                for (DbProperties.DbProp child : folder.getChildren()) {
                    // Table edits change these shared objects, so the first loaded value is put back.
                    if (defaultValues.containsKey(child)) child.setValue(defaultValues.get(child));
                    else defaultValues.put(child, child.getValue());
                    TreeItem<DbProperties.DbProp> dpsChild = new TreeItem<>(child);
                    vFolder.getChildren().add(dpsChild);
                }
            }
            root.getChildren().add(vFolder);
        }

        // A new root replaces the previous tree, and refresh makes cells redraw values that were
        // reset in place.
        ttvOpt.setRoot(root);
        ttvOpt.refresh();
    }

    /**
     * The resource is looked up relative to this class. A missing one yields a null stream, which
     * the stream overload turns into empty defaults.
     */
    public void updateDefaultProps(String resource) {
        try (InputStream is = getClass().getResourceAsStream(resource)) {
            updateDefaultProps(is);
        } catch (Exception e) {
            // Any failure that escapes the stream overload also ends with an empty option set and
            // a reloaded tree.
            log.error("Failed to read default options", e);
            defaultProps = new DbProperties();
            loadDefaultOpts();
        }
    }

    public void updateDefaultProps(InputStream inputStream) {
        // try-with-resources closes the given stream on every path, and a null stream is not
        // closed. A null stream gives empty defaults.
        try (inputStream) {
            if (inputStream == null) {
                defaultProps = new DbProperties();
                loadDefaultOpts();
                return;
            }
            // The parser neither loads external general or parameter entities nor expands entity
            // references while reading the option XML.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputStream);
            defaultProps = DbProperties.fromXml(doc.getDocumentElement());
        } catch (Exception e) {
            log.error("Failed to read default options", e);
            // A parse error leaves an empty option set, not the previous one, and the tree is
            // reloaded either way.
            defaultProps = new DbProperties();
        }
        loadDefaultOpts();
    }

    /**
     * Needs a tree root, which initialize sets. It maps folder name to option name to the value
     * currently shown. Duplicate names keep only the last. Folder names must not be null, since
     * Map.entry rejects null.
     */
    public Map<String, Map<String, Object>> getDbOpt() {
        return ttvOpt.getRoot()
                .getChildren().stream().map(ttiFolder -> Map.entry(
                        ttiFolder.getValue().getName(),
                        ttiFolder.getChildren().stream().<Map<String, Object>>collect(
                                HashMap::new,
                                (map, ttiChild) -> map.put(
                                        ttiChild.getValue().getName(),
                                        ttiChild.getValue().getValue()),
                                Map::putAll)))
                .collect(
                        HashMap::new,
                        (map, folderEntry) -> map.put(folderEntry.getKey(), folderEntry.getValue()),
                        Map::putAll);
    }

    /**
     * Copies a saved configuration into the form and rebuilds the tree from an option set parsed
     * here for its type, not from defaultProps, so the default snapshots stay untouched.
     */
    public void selectDbCfg(DbCfg dbCfg) {
        tfName.setText(dbCfg.getDbName());
        if (tfSid != null) tfSid.setText(dbCfg.getDbSid());
        tfUser.setText(dbCfg.getDbUser());
        tfPwd.setText(dbCfg.getDbPwd());
        cbSavePwd.setSelected("1".equals(dbCfg.getDbSavePwd()));
        spinKeepAlive.getValueFactory().setValue(dbCfg.getDbKeepAlive());

        var opt = dbCfg.getDbOpt();
        DbProperties props = new DbProperties();
        // The config stream comes from the DbManager when one is set, else from the class-path
        // resource DbTypeEnum maps the type to. It is closed when the block ends.
        try (InputStream is = dbManager != null
                ? dbManager.openConfig(dbCfg.getDbType())
                : getClass().getResourceAsStream(DbTypeEnum.getConfig(dbCfg.getDbType()))) {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // A missing config becomes an exception, so it is logged like a parse failure. props
            // then stays empty and the tree shows no options.
            if (is == null) throw new IllegalStateException("Missing config for type: " + dbCfg.getDbIdentifier());
            Document doc = db.parse(is);
            props = DbProperties.fromXml(doc.getDocumentElement());
        } catch (Exception e) {
            log.error("Failed to read options for type: " + dbCfg.getDbType(), e);
        }
        // Saved values overwrite parsed ones only where folder and option names match. Example:
        // saved general={timeout=60} against a parsed general folder with timeout 30 and fetch 100
        // gives timeout 60 and fetch 100. Saved names that are not parsed are ignored.
        if (opt != null) for (DbProperties.DbProp folder : props.getFolders()) {
            Map<String, Object> optChild = opt.get(folder.getName());
            if (optChild == null) continue;
            if (folder.getChildren() == null) continue;
            for (DbProperties.DbProp child : folder.getChildren()) {
                if (optChild.containsKey(child.getName()))
                    child.setValue(optChild.get(child.getName()));
            }
        }

        TreeItem<DbProperties.DbProp> root = new TreeItem<>(new DbProperties.DbProp("root", null, "folder"));

        for (DbProperties.DbProp folder : props.getFolders()) {
            TreeItem<DbProperties.DbProp> vFolder = new TreeItem<>(folder);
            if (folder.getChildren() != null) {
                for (DbProperties.DbProp child : folder.getChildren()) {
                    TreeItem<DbProperties.DbProp> dpsChild = new TreeItem<>(child);
                    vFolder.getChildren().add(dpsChild);
                }
            }
            root.getChildren().add(vFolder);
        }

        ttvOpt.setRoot(root);
        ttvOpt.refresh();
    }

    /**
     * Resets the form for a new connection. Fields are emptied, save-password goes back to the
     * preference, keep-alive to 0, and options to their first loaded defaults.
     */
    public void clear() {
        tfName.clear();
        // The SID, user and password fields are null-checked here because a subclass's layout may
        // lack them.
        if (tfSid != null) tfSid.clear();
        if (tfUser != null) tfUser.clear();
        if (tfPwd != null) tfPwd.clear();

        boolean savePwd = Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.generic.save-pwd"));
        cbSavePwd.setSelected(savePwd);

        spinKeepAlive.getValueFactory().setValue(0);
        loadDefaultOpts();
    }

    @FXML
    protected void onBtnRestoreOptClick() {
        if (dbManager != null) dbManager.onBtnRestoreOptClick();
    }

    public abstract boolean isInvalid(boolean isoChanged);

    public abstract void fillDbCfg(DbCfg dbCfg);

    /**
     * No-op hook that subclasses may override to adapt the form to a database type.
     */
    public void applyDbType(String dbType) { }

    public boolean isPwdRequired() {
        return pwdRequired;
    }

    public void setPwdRequired(boolean pwdRequired) {
        this.pwdRequired = pwdRequired;
    }

    public boolean isSidRequired() {
        return sidRequired;
    }

    public void setSidRequired(boolean sidRequired) {
        this.sidRequired = sidRequired;
    }

    public String getName() {
        return tfName.getText();
    }

    public String getSid() {
        return tfSid.getText();
    }

    public String getUser() {
        return tfUser.getText();
    }

    public String getPassword() {
        return tfPwd.getText();
    }

    public boolean isSavePwd() {
        return cbSavePwd.isSelected();
    }

    public int getKeepAlive() {
        // Unboxes the spinner value, which the factory starts at 0.
        return spinKeepAlive.getValue();
    }

    public abstract String getHost();

    public abstract int getPort();

    /**
     * Disables the shared controls while the busy property is true. Once they are bound, JavaFX
     * rejects setting their disable state directly. The SID field is not bound.
     */
    public void bindBusy(SimpleBooleanProperty busyProperty) {
        tfName.disableProperty().bind(busyProperty);
        tfUser.disableProperty().bind(busyProperty);
        tfPwd.disableProperty().bind(busyProperty);
        cbSavePwd.disableProperty().bind(busyProperty);
        spinKeepAlive.disableProperty().bind(busyProperty);
        ttvOpt.disableProperty().bind(busyProperty);
        btnRestoreOpt.disableProperty().bind(busyProperty);
    }
}
