/*
 * On a macOS store build, defers auto-start to StoreKitBridge. Every query or change is false when
 * the bridge is unavailable, and the arguments are ignored.
 */
package com.evdero.sqlife.autostart;

import com.evdero.sqlife.utils.StoreKitBridge;

public class MacStoreAutoStartProvider implements AutoStartProvider {
    @Override
    public boolean isSupported() {
        return StoreKitBridge.isAvailable();
    }

    @Override
    public boolean isEnabled() {
        return isSupported() && StoreKitBridge.isAutoStartEnabled();
    }

    @Override
    public boolean setEnabled(boolean enabled, String... arguments) {
        return isSupported() && StoreKitBridge.setAutoStart(enabled);
    }
}
