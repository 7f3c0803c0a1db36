/*
 * On a Windows store build, defers auto-start to Win32Helper. When it is unavailable, every query
 * and change returns false. The arguments are not passed on.
 */
package com.evdero.sqlife.autostart;

import com.evdero.sqlife.utils.Win32Helper;

public class WinStoreAutoStartProvider implements AutoStartProvider {
    @Override
    public boolean isSupported() {
        return Win32Helper.isAvailable();
    }

    @Override
    public boolean isEnabled() {
        return isSupported() && Win32Helper.isAutoStartEnabled();
    }

    @Override
    public boolean setEnabled(boolean enabled, String... arguments) {
        return isSupported() && Win32Helper.setAutoStart(enabled);
    }
}
