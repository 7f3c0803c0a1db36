package com.evdero.sqlife.xterm;

import java.io.IOException;

/** Indicates that Windows native console APIs or ConPTY support are unavailable. */
public final class UnsupportedLocalTerminalException extends IOException {
    /** Creates an exception with the canonical ConPTY platform message. */
    public UnsupportedLocalTerminalException() {
        // The message is fixed, so every instance reports the same platform requirement.
        super("Windows ConPTY is unavailable; Windows 10 version 1809 or later is required.");
    }
}
