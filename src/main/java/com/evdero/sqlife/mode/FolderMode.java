/*
 * Edits a connection whose location is a database file inside a folder. It splits a stored path
 * into the folder field and the shared database-name field (tfSid), and joins them back when
 * saving. selectDbCfg loads a config through resolveDbPath and splitDbPath, while fillDbCfg and
 * getHost rebuild the full path with buildDbPath and report port 0. The folder button either
 * browses to an existing directory or, when the typed folder does not exist, opens a save dialog
 * that creates it. isInvalid stops at the first failed check with one error MessageEvent and
 * creates the folder on disk as a side effect.
 */
package com.evdero.sqlife.mode;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.base.AbstractConnectMode;
import com.evdero.sqlife.control.DirectoryDialog;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.event.MessageEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomTextField;

/**
 * Connection mode (folder mode).
 * 
 * Parameters:
 * - folder path
 * - database name
 */
@Slf4j
public class FolderMode extends AbstractConnectMode {

    @FXML
    private CustomTextField tfFolderPath;
    @FXML
    private Button btnFolderChooser;

    @Setter
    private String dbType;
    
    public FolderMode() {
        // Loads folder-mode.fxml with this object as both root and controller, so the @FXML fields
        // are injected and initialize runs during load; a load failure is only logged and the
        // constructor still returns.
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("folder-mode.fxml"), ResourceBundleHolder.bundle);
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
        UIUtil.setupClearButtonField(tfFolderPath);
    }

    @Override
    public void applyDbType(String dbType) {
        this.dbType = dbType;
    }

    @Override
    public void selectDbCfg(DbCfg dbCfg) {
        super.selectDbCfg(dbCfg);
        // Example: a stored host "/data/db/app" splits into folder "/data/db" and name "app"; a
        // bare "app" has no parent, so the folder field becomes empty.
        DbPath dbPath = splitDbPath(resolveDbPath(dbCfg));
        tfFolderPath.setText(dbPath.folderPath());
        tfSid.setText(dbPath.databaseName());
        this.dbType = dbCfg.getDbType();
    }

    @Override
    public void clear() {
        super.clear();
        tfFolderPath.clear();
    }

    @FXML
    private void onBtnFolderChooserClick() {
        String folderPath = tfFolderPath.getText() == null ? "" : tfFolderPath.getText().trim();
        // A non-blank path that does not exist takes the create-folder branch; a blank or existing
        // path opens the directory chooser instead.
        if (!folderPath.isBlank() && !new File(folderPath).exists()) {
            createFolderWithSaveDialog(folderPath);
            return;
        }

        DirectoryDialog directoryDialog = new DirectoryDialog();
        directoryDialog.setTitle(ResourceBundleHolder.tr("BtnFileChooser"));
        File initialDirectory = findExistingDirectory(folderPath);
        if (initialDirectory != null) {
            directoryDialog.setInitialDirectory(initialDirectory);
        }
        // Cancelling the chooser returns null, which leaves the field as it was.
        File selected = directoryDialog.showDialog(getScene().getWindow());
        if (selected != null) {
            tfFolderPath.setText(selected.getAbsolutePath());
        }
    }

    /**
     * Uses a save-file dialog to pick the new folder's location and name, starting in the typed
     * path or its parent and prefilling the last path segment. Every missing directory of the
     * chosen path is created. Cancelling changes nothing, and a creation failure is logged and
     * reported as an error event.
     */
    private void createFolderWithSaveDialog(String folderPath) {
        FileDialog fileDialog = new FileDialog();
        fileDialog.setTitle(ResourceBundleHolder.tr("BtnFileChooser"));

        File initialDirectory = findExistingDirectory(folderPath);
        if (initialDirectory != null) {
            fileDialog.setInitialDirectory(initialDirectory);
        }

        String folderName = extractFolderName(folderPath);
        if (!folderName.isBlank()) {
            fileDialog.setInitialFileName(folderName);
        }

        File selected = fileDialog.showSaveDialog(getScene().getWindow());
        if (selected == null) {
            return;
        }

        try {
            Files.createDirectories(selected.toPath());
            tfFolderPath.setText(selected.getAbsolutePath());
        } catch (IOException e) {
            log.error("Failed to create folder: {}", selected.getAbsolutePath(), e);
            fireEvent(new MessageEvent(MessageEvent.ERROR, selected.getAbsolutePath() + " " + ResourceBundleHolder.tr("InvalidFileExt")));
        }
    }

    /**
     * Returns the path itself if it is a directory, else its immediate parent if that is a
     * directory, else null; only one level is climbed, so "/a/b/c" with only "/a" existing gives
     * null.
     */
    private File findExistingDirectory(String folderPath) {
        if (folderPath == null || folderPath.isBlank()) {
            return null;
        }
        File folder = new File(folderPath.trim());
        if (folder.isDirectory()) {
            return folder;
        }
        File parent = folder.getParentFile();
        return parent != null && parent.isDirectory() ? parent : null;
    }

    private String extractFolderName(String folderPath) {
        if (folderPath == null || folderPath.isBlank()) {
            return "";
        }
        File folder = new File(folderPath.trim());
        // For a root path such as "/" the name is empty, and the caller then skips setting an
        // initial file name.
        return folder.getName() == null ? "" : folder.getName();
    }
    
    @Override
    public boolean isInvalid(boolean isTest) {
        // Checks run in a fixed order and return true at the first failure after firing one error
        // event; isTest is not consulted. Limits are 500 characters for the folder, 200 for the
        // database name and user, and 60 for the password, all measured before trimming.
        if (tfFolderPath.getText() == null || tfFolderPath.getText().isBlank()) {
            log.info("Folder path is empty");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfFolderPath.getPromptText() + " " + ResourceBundleHolder.tr("FieldEmpty")));
            return true;
        }
        if (tfFolderPath.getText().length() > 500) {
            log.info("Folder path is too long");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfFolderPath.getPromptText() + " " + ResourceBundleHolder.tr("FieldTooLong").formatted(500)));
            return true;
        }
        if (tfSid.getText() == null || tfSid.getText().isBlank()) {
            log.info("Database name is empty");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfSid.getPromptText() + " " + ResourceBundleHolder.tr("FieldEmpty")));
            return true;
        }
        if (tfSid.getText().length() > 200) {
            log.info("Database name is too long");
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfSid.getPromptText() + " " + ResourceBundleHolder.tr("FieldTooLong").formatted(200)));
            return true;
        }
        try {
            // Path.of throws InvalidPathException on text the file system rejects. An existing
            // regular file at the path fails validation; otherwise the folder and any missing
            // parents are created, so a passing check leaves the folder on disk.
            Path folderPath = Path.of(tfFolderPath.getText().trim());
            if (Files.exists(folderPath) && !Files.isDirectory(folderPath)) {
                log.info("Folder path points to file");
                fireEvent(new MessageEvent(MessageEvent.ERROR, tfFolderPath.getPromptText() + " " + ResourceBundleHolder.tr("InvalidFileExt")));
                return true;
            }
            Files.createDirectories(folderPath);
        } catch (InvalidPathException | IOException e) {
            log.error("Invalid folder path: {}", tfFolderPath.getText(), e);
            fireEvent(new MessageEvent(MessageEvent.ERROR, tfFolderPath.getPromptText() + " " + ResourceBundleHolder.tr("InvalidFileExt")));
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
        String folderPath = tfFolderPath.getText();
        String databaseName = tfSid.getText();
        String user = tfUser.getText();
        String pwd = tfPwd.getText();
        // Every text field is trimmed before storing, and a null field is stored as an empty
        // string.
        dbCfg.setDbName(dbCfgName != null ? dbCfgName.trim() : "");
        // The host holds the joined path while dbSid keeps only the name. Example: folder "/data"
        // and name "app" store host "/data/app" and sid "app".
        dbCfg.setDbHost(buildDbPath(folderPath, databaseName));
        dbCfg.setDbPort(0);
        dbCfg.setDbSid(databaseName != null ? databaseName.trim() : "");
        dbCfg.setDbUser(user != null ? user.trim() : "");
        dbCfg.setDbPwd(pwd != null ? pwd.trim() : "");
        dbCfg.setDbSavePwd(cbSavePwd.isSelected() ? "1" : "0");
        dbCfg.setDbKeepAlive(spinKeepAlive.getValue());
        dbCfg.setDbOpt(getDbOpt());
    }
    
    @Override
    public String getHost() {
        // Uses the same join as fillDbCfg, so the reported host matches what would be saved.
        return buildDbPath(tfFolderPath.getText(), tfSid.getText());
    }
    
    @Override
    public int getPort() {
        return 0;
    }
    
    @Override
    public void bindBusy(SimpleBooleanProperty busy) {
        super.bindBusy(busy);
        // Binding the disable properties ties the folder field and chooser button to the busy
        // flag, and they can no longer be set directly while bound.
        tfFolderPath.disableProperty().bind(busy);
        btnFolderChooser.disableProperty().bind(busy);
    }

    /**
     * Prefers the stored host, falls back to dbSid, and returns an empty string when both are
     * blank.
     */
    private String resolveDbPath(DbCfg dbCfg) {
        if (dbCfg.getDbHost() != null && !dbCfg.getDbHost().isBlank()) {
            return dbCfg.getDbHost().trim();
        }
        if (dbCfg.getDbSid() != null && !dbCfg.getDbSid().isBlank()) {
            return dbCfg.getDbSid().trim();
        }
        return "";
    }

    private DbPath splitDbPath(String dbPath) {
        if (dbPath == null || dbPath.isBlank()) {
            return new DbPath("", "");
        }
        File file = new File(dbPath.trim());
        File parent = file.getParentFile();
        // getAbsolutePath resolves a relative parent against the working directory, so a stored
        // "db/app" shows its folder as an absolute path.
        String folderPath = parent == null ? "" : parent.getAbsolutePath();
        String databaseName = file.getName();
        return new DbPath(folderPath, databaseName);
    }

    /**
     * When one part is blank the other is returned trimmed but not made absolute. Example: a blank
     * folder with name "app" gives "app", and both blank give "". Only when both parts are present
     * is the result absolute.
     */
    private String buildDbPath(String folderPath, String databaseName) {
        String cleanFolderPath = folderPath == null ? "" : folderPath.trim();
        String cleanDatabaseName = databaseName == null ? "" : databaseName.trim();
        if (cleanFolderPath.isBlank()) {
            return cleanDatabaseName;
        }
        if (cleanDatabaseName.isBlank()) {
            return cleanFolderPath;
        }
        return new File(cleanFolderPath, cleanDatabaseName).getAbsolutePath();
    }

    /**
     * Folder and name pair returned by splitDbPath for selectDbCfg.
     */
    private record DbPath(String folderPath, String databaseName) {
    }
}
