package com.evdero.sqlife.control;

import java.io.File;

import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

/**
 * Folder chooser built on the JavaFX {@link DirectoryChooser}. When no initial directory is given,
 * the dialog opens in the last folder chosen through any DirectoryDialog.
 */
public class DirectoryDialog {

    /**
     * Shared by every instance; volatile so a folder chosen on one thread is seen when a dialog
     * opens on another.
     */
    private static volatile File lastDirectory;

    private final DirectoryChooser chooser = new DirectoryChooser();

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

    public File showDialog(Window owner) {
        // The native dialog refuses a folder that does not exist, so such a folder falls back to
        // the last one chosen.
        File initial = chooser.getInitialDirectory();
        // The replacement is written into the chooser, so it stays for later calls; null lets the
        // platform pick its default folder.
        if (initial == null || !initial.isDirectory()) {
            File last = lastDirectory;
            chooser.setInitialDirectory(last != null && last.isDirectory() ? last : null);
        }
        File directory = chooser.showDialog(owner);
        // A cancelled dialog returns null and leaves the last folder unchanged.
        if (directory != null) {
            lastDirectory = directory;
        }
        return directory;
    }
}
