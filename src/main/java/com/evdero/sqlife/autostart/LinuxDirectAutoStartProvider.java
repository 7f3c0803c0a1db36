/*
 * Switches Linux auto-start by writing or deleting a desktop entry in the user's autostart folder.
 * The entry's Exec line starts the current process's executable with the given arguments. Whether
 * auto-start is enabled is read purely from that file existing.
 */
package com.evdero.sqlife.autostart;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LinuxDirectAutoStartProvider implements AutoStartProvider {

    /**
     * Resolved once per instance. It is $XDG_CONFIG_HOME/autostart/sqlife.desktop when that
     * variable is non-blank, otherwise ~/.config/autostart/sqlife.desktop.
     */
    private final Path desktopFile = resolveConfigHome().resolve("autostart").resolve("sqlife.desktop");

    @Override
    public boolean isSupported() {
        return ProcessHandle.current().info().command().isPresent();
    }

    @Override
    public boolean isEnabled() {
        return Files.isRegularFile(desktopFile);
    }

    @Override
    public boolean setEnabled(boolean enabled, String... arguments) {
        try {
            // Disabling succeeds whether the file was deleted now or was already absent, and needs
            // no executable path.
            if (!enabled) return Files.deleteIfExists(desktopFile) || !Files.exists(desktopFile);
            if (!isSupported()) return false;

            StringBuilder exec = new StringBuilder(quoteExec(ProcessHandle.current().info().command().orElseThrow()));
            for (String argument : arguments) exec.append(' ').append(quoteExec(argument));

            String content = """
                    [Desktop Entry]
                    Type=Application
                    Name=SQLife
                    Exec=%s
                    Terminal=false
                    X-GNOME-Autostart-enabled=true
                    """.formatted(exec);
            // The autostart folder may not exist yet, so it is created before writing.
            Files.createDirectories(desktopFile.getParent());
            Files.writeString(desktopFile, content);
            return Files.isRegularFile(desktopFile);
        } catch (IOException | SecurityException e) {
            log.warn("Failed to update Linux auto-start entry", e);
            return false;
        }
    }

    private static Path resolveConfigHome() {
        String xdg = System.getenv("XDG_CONFIG_HOME");
        if (xdg != null && !xdg.isBlank()) return Path.of(xdg);
        return Path.of(System.getProperty("user.home"), ".config");
    }

    /**
     * Backslashes are escaped first, so the backslashes added before quotes, backticks and dollars
     * are not doubled. For example, a$b becomes "a\$b".
     */
    private static String quoteExec(String value) {
        return "\"" + value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("`", "\\`")
                .replace("$", "\\$") + "\"";
    }
}
