/*
 * Platform hook that reports and toggles starting the application at login.
 */
package com.evdero.sqlife.autostart;

public interface AutoStartProvider {
    boolean isSupported();
    boolean isEnabled();
    boolean setEnabled(boolean enabled, String... arguments);
}
