/*
 * Picks one auto-start provider for the running platform when the class is initialised and
 * forwards each public call to it. Enabling always hands that provider the fixed --autostart
 * argument.
 */
package com.evdero.sqlife.autostart;

import com.evdero.sqlife.utils.AppStoreDetector;

import java.util.Locale;

/**
 * Sistem açılışında uygulamayı otomatik başlatma durumunu yönetir.
 */
public final class AutoStartManager {

    public static final String AUTO_START_ARGUMENT = "--autostart";
    private static final AutoStartProvider PROVIDER = resolveProvider();

    private AutoStartManager() {}

    public static boolean isSupported() {
        return PROVIDER.isSupported();
    }

    public static boolean isEnabled() {
        return PROVIDER.isEnabled();
    }

    public static boolean setAutoStart(boolean enabled) {
        return PROVIDER.setEnabled(enabled, AUTO_START_ARGUMENT);
    }

    private static AutoStartProvider resolveProvider() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // A build counts as a store build if the sqlife.store.build system property is true,
        // either detector reports a store or sandboxed install, or bitify.distribution equals msix
        // ignoring case.
        boolean storeBuild = Boolean.getBoolean("sqlife.store.build")
                || AppStoreDetector.isFromAppStore()
                || AppStoreDetector.isSandboxed()
                || "msix".equalsIgnoreCase(System.getProperty("bitify.distribution", ""));

        // Store checks come first, so a store build on macOS or Windows never reaches a direct
        // provider. A store build on any other system falls through to the direct checks. An
        // unrecognised OS name, including the empty default, gets the dummy.
        if (storeBuild && os.contains("mac")) return new MacStoreAutoStartProvider();
        if (storeBuild && os.contains("win")) return new WinStoreAutoStartProvider();
        if (os.contains("win")) return new WinDirectAutoStartProvider();
        if (os.contains("mac")) return new MacDirectAutoStartProvider();
        if (os.contains("nix") || os.contains("nux") || os.contains("aix")) return new LinuxDirectAutoStartProvider();
        return new DummyAutoStartProvider();
    }
}
