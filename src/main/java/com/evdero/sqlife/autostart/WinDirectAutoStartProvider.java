/*
 * Manages Windows auto-start by placing or removing a SQLife.lnk shortcut in the per-user Startup
 * folder under APPDATA. The shortcut is created by a PowerShell process driving the WScript.Shell
 * COM object. It points the shortcut at the current executable, with the joined arguments and the
 * executable's folder as working directory.
 */
package com.evdero.sqlife.autostart;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WinDirectAutoStartProvider implements AutoStartProvider {

    private static final String SHORTCUT_NAME = "SQLife.lnk";
    private final Path startupFolder;

    public WinDirectAutoStartProvider() {
        String appData = System.getenv("APPDATA");
        // A missing or blank APPDATA leaves the folder null, which makes every method report
        // unsupported, disabled or failed.
        startupFolder = appData == null || appData.isBlank()
                ? null : Path.of(appData, "Microsoft", "Windows", "Start Menu", "Programs", "Startup");
    }

    @Override
    public boolean isSupported() {
        return startupFolder != null && ProcessHandle.current().info().command().isPresent();
    }

    @Override
    public boolean isEnabled() {
        return startupFolder != null && Files.isRegularFile(startupFolder.resolve(SHORTCUT_NAME));
    }

    @Override
    public boolean setEnabled(boolean enabled, String... arguments) {
        if (startupFolder == null) return false;
        Path shortcut = startupFolder.resolve(SHORTCUT_NAME);

        try {
            // Disabling succeeds whether the shortcut was deleted now or was already absent.
            if (!enabled) return Files.deleteIfExists(shortcut) || !Files.exists(shortcut);
            if (!isSupported()) return false;

            Files.createDirectories(startupFolder);
            String target = ProcessHandle.current().info().command().orElseThrow();
            // Arguments are joined with single spaces into the one Arguments string the shortcut
            // holds.
            String mergedArguments = String.join(" ", arguments);
            String workingDirectory = Path.of(target).toAbsolutePath().getParent().toString();
            String script = "$s=(New-Object -COM WScript.Shell).CreateShortcut('"
                    + quotePowerShell(shortcut.toAbsolutePath().toString()) + "');"
                    + "$s.TargetPath='" + quotePowerShell(target) + "';"
                    + "$s.Arguments='" + quotePowerShell(mergedArguments) + "';"
                    + "$s.WorkingDirectory='" + quotePowerShell(workingDirectory) + "';"
                    + "$s.Save()";
            // -EncodedCommand takes Base64 of the UTF-16LE script text, so the script itself needs
            // no command-line quoting.
            String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
            Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded)
                    .redirectErrorStream(true)
                    .start();
            // Success needs both a zero exit code and the shortcut file present afterwards. The
            // merged output is never read.
            return process.waitFor() == 0 && Files.isRegularFile(shortcut);
        } catch (IOException e) {
            log.warn("Failed to update Windows auto-start shortcut", e);
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting failure, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Inside a single-quoted PowerShell string a quote is written twice, e.g. a'b becomes a''b; no
     * other character needs escaping there.
     */
    private static String quotePowerShell(String value) {
        return value.replace("'", "''");
    }
}
