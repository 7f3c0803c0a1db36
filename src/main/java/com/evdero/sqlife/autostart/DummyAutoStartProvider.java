/*
 * Fallback for unrecognised systems: reports auto-start as unsupported and disabled, and every
 * change request fails.
 */
package com.evdero.sqlife.autostart;

final class DummyAutoStartProvider implements AutoStartProvider {
    @Override public boolean isSupported() { return false; }
    @Override public boolean isEnabled() { return false; }
    @Override public boolean setEnabled(boolean enabled, String... arguments) { return false; }
}
