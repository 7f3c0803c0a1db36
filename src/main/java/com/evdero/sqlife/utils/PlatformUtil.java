/*
 * Answers platform questions from the os.name system property and from probing for shell commands,
 * and uses them to pick an installer package extension, write a temporary script that waits for
 * the app to exit and then opens or installs a downloaded package, find user folders, and
 * recognize the platform's shortcut key. Windows folder lookups ask PowerShell for the special
 * folder first where used and fall back to probing candidate directories under the home folder.
 * Wherever Linux package tools are checked, dpkg is tried before rpm.
 */
package com.evdero.sqlife.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PlatformUtil {

    /**
     * The OS name is matched by substring, mac before win; any other system is classed by
     * whichever package tool responds, dpkg before rpm, and null means neither was found.
     */
    public static String getPackageExt() {
        String osName = System.getProperty("os.name").toLowerCase();

        if (osName.contains("mac")) {
            return "dmg";
        } else if (osName.contains("win")) {
            return "msi";
        } else if (isCommandAvailable("dpkg")) {
            return "deb";
        } else if (isCommandAvailable("rpm")) {
            return "rpm";
        }

        return null;
    }

    public static boolean isMac() {
        String osName = System.getProperty("os.name").toLowerCase();

        return osName.contains("mac");
    }

    public static boolean isWin() {
        String osName = System.getProperty("os.name").toLowerCase();

        return osName.contains("win");
    }

    public static boolean isLinux() {
        String osName = System.getProperty("os.name").toLowerCase();

        // Substrings cover names containing linux as well as Unix-style names containing nix;
        // typical macOS and Windows names contain neither.
        return osName.contains("nux") || osName.contains("nix");
    }

    /**
     * Uses the same probe order as getPackageExt but ignores the OS name.
     */
    public static String getPackageManager() {
        if (isCommandAvailable("dpkg")) {
            return "dpkg";
        } else if (isCommandAvailable("rpm")) {
            return "rpm";
        }

        return null;
    }

    private static boolean isCommandAvailable(String cmd) {
        try {
            // command -v is a shell builtin, so it runs through /bin/sh and prints the command's
            // location only when found; where /bin/sh cannot be started, such as on Windows, exec
            // throws and the catch logs and returns false.
            Process process = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", "command -v " + cmd});
            // Only the first output line is read before waiting, and any non-empty line counts as
            // found.
            String result = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            process.waitFor();

            return result != null && !result.isEmpty();
        } catch (Exception ex) {
            log.error("Failed to check command availability", ex);

            return false;
        }
    }

    /**
     * Writes a temporary script for the package at the given path and returns it without running
     * it: Windows gets a batch file that pauses 3 seconds and starts the package, macOS a zsh
     * script that pauses and opens it, and Linux a bash script that polls pgrep every second until
     * no command line contains SQLife, waits 3 seconds more and installs through pkexec.
     */
    public static File createScript(String msi) throws IOException {
        String osName = System.getProperty("os.name").toLowerCase();
        File tmpFile = null;

        if (osName.contains("win")) {
            tmpFile = File.createTempFile("install", ".bat");

            try (FileWriter writer = new FileWriter(tmpFile)) {
                writer.write("""
                        echo Waiting for application to exit...
                        timeout /t 3 /nobreak
                        start "" "%s"
                        """.formatted(msi));
            }
        } else if (osName.contains("mac")) {
            tmpFile = File.createTempFile("install", ".sh");

            try (FileWriter writer = new FileWriter(tmpFile)) {
                writer.write("""
                        #!/bin/zsh
                        echo Waiting for application to exit...
                        sleep 3
                        open "%s"
                        """.formatted(msi));
            }

            // The shell scripts are marked executable so they can be run directly; the batch file
            // is left as written.
            tmpFile.setExecutable(true);
        } else if (osName.contains("linux")) {
            // The Linux script is picked by which package tool exists, dpkg with apt before rpm
            // -U, not by the package file's extension.
            if (isCommandAvailable("dpkg")) {
                tmpFile = File.createTempFile("install", ".sh");

                try (FileWriter writer = new FileWriter(tmpFile)) {
                    writer.write("""
                            #!/bin/bash
                            echo Waiting for SQLife to exit...
                            while pgrep -f "SQLife" > /dev/null; do
                                sleep 1
                            done
                            sleep 3
                            pkexec apt install "%s"
                            """.formatted(msi));
                }

                tmpFile.setExecutable(true);
            } else if (isCommandAvailable("rpm")) {
                tmpFile = File.createTempFile("install", ".sh");

                try (FileWriter writer = new FileWriter(tmpFile)) {
                    writer.write("""
                            #!/bin/bash
                            echo Waiting for SQLife to exit...
                            while pgrep -f "SQLife" > /dev/null; do
                                sleep 1
                            done
                            sleep 3
                            pkexec rpm -U "%s"
                            """.formatted(msi));
                }

                tmpFile.setExecutable(true);
            } else {
                // With neither tool found, no file is created and the exception stops the update.
                throw new UnsupportedOperationException("Unsupported Linux distribution.");
            }
        }

        // Stays null when os.name contains none of win, mac or linux, so callers can receive null.
        return tmpFile;
    }

    /**
     * Get the home folder path
     *
     * @return home folder path
     */
    public static String getHomeFolder() {
        return System.getProperty("user.home");
    }

    /**
     * Get the downloads folder path
     *
     * @return downloads folder path
     */
    public static String getDownloadsFolder() {
        // Downloads is not looked up through PowerShell and goes straight to directory probing.
        if (isWin()) {
            return resolveWindowsDir("Downloads");
        } else {
            return getHomeFolder() + "/Downloads";
        }
    }

    /**
     * Get the desktop folder path
     *
     * @return desktop folder path
     */
    public static String getDesktopFolder() {
        if (isWin()) {
            var path = getWindowsSpecialFolder("Desktop");
            // A null from PowerShell, caused by a failure or empty output, falls back to probing
            // under the home folder.
            return path != null ? path : resolveWindowsDir("Desktop");
        } else {
            return getHomeFolder() + "/Desktop";
        }
    }

    /**
     * Get the documents folder path
     *
     * @return documents folder path
     */
    public static String getDocumentsFolder() {
        if (isWin()) {
            var path = getWindowsSpecialFolder("MyDocuments");
            return path != null ? path : resolveWindowsDir("Documents");
        } else {
            return getHomeFolder() + "/Documents";
        }
    }

    /**
     * Resolve a Windows subfolder name, checking OneDrive and localized names.
     * Tries: ~/folderName, ~/OneDrive/folderName, ~/My folderName
     */
    private static String resolveWindowsDir(String name) {
        String home = getHomeFolder();
        String[] candidates = {
            home + "\\" + name,
            home + "\\OneDrive\\" + name,
            home + "\\My " + name
        };
        for (String candidate : candidates) {
            if (new java.io.File(candidate).isDirectory()) {
                return candidate;
            }
        }
        // With home H and name Desktop the candidates are H\Desktop, H\OneDrive\Desktop and H\My
        // Desktop, and the first existing directory wins; if none exists, H\Desktop is returned
        // anyway, so the path may not exist.
        return candidates[0];
    }

    /**
     * Query Windows SpecialFolder via PowerShell.
     */
    private static String getWindowsSpecialFolder(String folderName) {
        try {
            // The folder name is spliced in as an Environment.SpecialFolder member, such as
            // Desktop or MyDocuments, and PowerShell prints the resolved path on one line.
            Process process = Runtime.getRuntime().exec(new String[]{
                "powershell", "-NoProfile", "-Command",
                "[Environment]::GetFolderPath([Environment+SpecialFolder]::" + folderName + ")"
            });
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = reader.readLine();
                // Only the first line is used; blank output or any exception ends in null, which
                // callers treat as the cue to fall back.
                if (line != null && !line.isBlank()) {
                    return line.trim();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * To determine whether it is a ctrl or shortcut key
     *
     * @param event the input event
     */
    public static boolean isShortCut(KeyEvent event) {
        // Only this event's key code is checked, not modifier state: true for the Command key on
        // macOS and for the Control key on any other system.
        return (!isMac() && event.getCode() == KeyCode.CONTROL) || (isMac() && event.getCode() == KeyCode.COMMAND);
    }
}
