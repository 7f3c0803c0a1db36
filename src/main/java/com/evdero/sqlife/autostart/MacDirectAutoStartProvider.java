/*
 * Enabling writes a property list under the user's LaunchAgents folder whose ProgramArguments are
 * the running process's own executable followed by the caller's arguments. Disabling deletes that
 * file. Whether the file exists is the whole enabled state. I/O and security errors are logged and
 * reported as false.
 */
package com.evdero.sqlife.autostart;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

/**
 * Starts the app at login through a LaunchAgent plist in ~/Library/LaunchAgents.
 */
@Slf4j
public class MacDirectAutoStartProvider implements AutoStartProvider {

    private static final String LABEL = "com.evdero.sqlife";
    /**
     * The file name is the label plus ".plist", so it matches the Label key written into the file.
     */
    private final Path plist = Path.of(System.getProperty("user.home"), "Library", "LaunchAgents", LABEL + ".plist");

    @Override
    public boolean isSupported() {
        // The executable path of the current process is the first program argument, so support
        // depends only on the JVM being able to report it.
        return ProcessHandle.current().info().command().isPresent();
    }

    @Override
    public boolean isEnabled() {
        return Files.isRegularFile(plist);
    }

    @Override
    public boolean setEnabled(boolean enabled, String... arguments) {
        try {
            // Disabling counts as done when the file was deleted or was already absent.
            if (!enabled) return Files.deleteIfExists(plist) || !Files.exists(plist);
            if (!isSupported()) return false;

            // Every value is XML-escaped because it is placed inside element text; for example
            // "a&b" is written as "a&amp;b".
            StringBuilder args = new StringBuilder("        <string>")
                    .append(escapeXml(ProcessHandle.current().info().command().orElseThrow())).append("</string>\n");
            for (String argument : arguments) {
                args.append("        <string>").append(escapeXml(argument)).append("</string>\n");
            }
            // Each argument entry ends with a newline, so the closing array tag after the second
            // %s lands on its own line. RunAtLoad makes the agent start the program as soon as it
            // is loaded.
            String content = """
                    <?xml version="1.0" encoding="UTF-8"?>
                    <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                    <plist version="1.0">
                    <dict>
                        <key>Label</key>
                        <string>%s</string>
                        <key>ProgramArguments</key>
                        <array>
                    %s    </array>
                        <key>RunAtLoad</key>
                        <true/>
                    </dict>
                    </plist>
                    """.formatted(LABEL, args);
            // The LaunchAgents folder may not exist yet.
            Files.createDirectories(plist.getParent());
            Files.writeString(plist, content);
            return Files.isRegularFile(plist);
        } catch (IOException | SecurityException e) {
            log.warn("Failed to update macOS launch agent", e);
            return false;
        }
    }

    private static String escapeXml(String value) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
