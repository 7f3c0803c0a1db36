package com.evdero.sqlife.control;

import java.io.File;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Open/save file dialog built on the JavaFX {@link FileChooser}. When no initial directory is
 * given, the dialog opens in the folder of the last file chosen through any FileDialog.
 */
public class FileDialog {

    /**
     * Folder of the last chosen file, shared by every dialog of the application.
     */
    private static volatile File lastDirectory;

    private final FileChooser chooser = new FileChooser();

    public void setTitle(String title) {
        chooser.setTitle(title);
    }

    public String getTitle() {
        return chooser.getTitle();
    }

    public void setInitialDirectory(File directory) {
        chooser.setInitialDirectory(directory);
    }

    public File getInitialDirectory() {
        return chooser.getInitialDirectory();
    }

    public void setInitialFileName(String fileName) {
        chooser.setInitialFileName(fileName);
    }

    public String getInitialFileName() {
        return chooser.getInitialFileName();
    }

    public ObservableList<FileChooser.ExtensionFilter> getExtensionFilters() {
        return chooser.getExtensionFilters();
    }

    public FileChooser.ExtensionFilter getSelectedExtensionFilter() {
        return chooser.getSelectedExtensionFilter();
    }

    public void setSelectedExtensionFilter(FileChooser.ExtensionFilter filter) {
        chooser.setSelectedExtensionFilter(filter);
    }

    public File showOpenDialog(Window owner) {
        prepare();
        // A cancelled dialog returns null, which remember passes through unchanged.
        return remember(chooser.showOpenDialog(owner));
    }

    public List<File> showOpenMultipleDialog(Window owner) {
        prepare();
        List<File> files = chooser.showOpenMultipleDialog(owner);
        // Cancel may give null or an empty list; only the first file's folder is remembered.
        if (files != null && !files.isEmpty()) {
            remember(files.getFirst());
        }
        return files;
    }

    public File showSaveDialog(Window owner) {
        prepare();
        return remember(chooser.showSaveDialog(owner));
    }

    /**
     * A missing or deleted initial directory is replaced by the last used folder, because the
     * native dialog refuses to open on a folder that does not exist.
     */
    private void prepare() {
        File initial = chooser.getInitialDirectory();
        if (initial == null || !initial.isDirectory()) {
            File last = lastDirectory;
            // The fallback is stored in the chooser; if the last folder is gone too, null lets the
            // platform pick its default.
            chooser.setInitialDirectory(last != null && last.isDirectory() ? last : null);
        }
    }

    /**
     * Static because the folder is shared by all dialogs. A file without a parent, such as a bare
     * name, leaves the last folder as it was; the file is returned so calls can wrap the dialog
     * result.
     */
    private static File remember(File file) {
        if (file != null && file.getParentFile() != null) {
            lastDirectory = file.getParentFile();
        }
        return file;
    }
}
