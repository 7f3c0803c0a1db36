package com.evdero.sqlife.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Tells whether this copy runs inside the macOS App Sandbox or was installed from the Mac App
 * Store. Other platforms and plain installs answer false.
 */
public final class AppStoreDetector {

    private AppStoreDetector() {
    }

    /**
     * The sandbox sets APP_SANDBOX_CONTAINER_ID for every process it starts.
     */
    public static boolean isSandboxed() {
        return isMac() && System.getenv("APP_SANDBOX_CONTAINER_ID") != null;
    }

    /**
     * A store install carries its receipt at Contents/_MASReceipt/receipt inside the app bundle.
     */
    public static boolean isFromAppStore() {
        if (!isMac()) {
            return false;
        }
        // When the platform does not report the command, the answer is false.
        String command = ProcessHandle.current().info().command().orElse(null);
        if (command == null) {
            return false;
        }
        // This walks up from the executable to the nearest "Contents" folder, for example
        // App.app/Contents/MacOS/app, and checks only that one.
        for (Path p = Path.of(command).getParent(); p != null; p = p.getParent()) {
            if (p.getFileName() != null && "Contents".equals(p.getFileName().toString())) {
                return Files.isRegularFile(p.resolve("_MASReceipt").resolve("receipt"));
            }
        }
        return false;
    }

    private static boolean isMac() {
        // A missing os.name defaults to empty, which counts as not macOS.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }
}
