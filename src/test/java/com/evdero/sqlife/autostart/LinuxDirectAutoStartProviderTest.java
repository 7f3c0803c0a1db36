/*
 * Checks that the Linux autostart provider writes a desktop entry under ~/.config/autostart and
 * removes it again. user.home is pointed at a temp folder for the test and restored in finally.
 */
package com.evdero.sqlife.autostart;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class LinuxDirectAutoStartProviderTest {

    @Test
    void writesAndRemovesTheDesktopEntryInTheHomeFolder() throws Exception {
        // The expected path below is built from user.home, so the test runs only when
        // XDG_CONFIG_HOME is unset or blank.
        Assumptions.assumeTrue(System.getenv("XDG_CONFIG_HOME") == null || System.getenv("XDG_CONFIG_HOME").isBlank());
        String savedHome = System.getProperty("user.home");
        Path home = Files.createTempDirectory("sqlife-autostart");
        // Set before the provider is built, so that it resolves the temp home.
        System.setProperty("user.home", home.toString());
        try {
            LinuxDirectAutoStartProvider provider = new LinuxDirectAutoStartProvider();
            Path entry = home.resolve(".config/autostart/sqlife.desktop");
            assertFalse(provider.isEnabled());
            assertTrue(provider.setEnabled(true, AutoStartManager.AUTO_START_ARGUMENT));
            String content = Files.readString(entry);
            assertTrue(content.startsWith("[Desktop Entry]\nType=Application\nName=SQLife\nExec=\""));
            // Exec ends with the quoted --autostart argument passed to setEnabled.
            assertTrue(content.contains("\" \"--autostart\"\n"));
            assertTrue(provider.isEnabled());
            assertTrue(provider.setEnabled(false));
            assertFalse(Files.exists(entry));
            // Disabling again, with no entry left, still succeeds.
            assertTrue(provider.setEnabled(false));
        } finally {
            // Restored even when an assertion fails, so other tests see the real home.
            System.setProperty("user.home", savedHome);
        }
    }
}
