package com.evdero.sqlife.xterm;

import javafx.application.Platform;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Tells numeric keypad keys apart from their main-keyboard counterparts on macOS.
 *
 * <p>JavaFX reports keypad Enter as {@link KeyCode#ENTER} and keypad equals as
 * {@link KeyCode#EQUALS}. Keypad Enter is recognised by its ETX text; keypad equals is
 * recognised by asking a native library for the current macOS key code.
 */
public final class TerminalKeyLocation {

    private static final boolean MAC = System.getProperty("os.name", "").startsWith("Mac");

    /** 0 unknown, positive loaded, and negative permanently unavailable. */
    private static int nativeState;

    private TerminalKeyLocation() {
    }

    /**
     * Returns false off macOS, and when the library cannot be found or loading is refused.
     */
    private static boolean loadNative() {
        if (!MAC) {
            return false;
        }
        try {
            System.loadLibrary("ops");
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            return false;
        }
    }

    /** Returns whether {@code event} came from the numeric keypad on macOS. */
    public static boolean keypad(KeyEvent event) {
        if (!MAC) {
            return false;
        }
        if (event.getCode() == KeyCode.ENTER) {
            // Keypad Enter arrives with ETX (0x03) as its text, while main Enter carries a
            // different text.
            return "\003".equals(event.getText());
        }
        // The native state is a plain static field, so the lookup runs only on the FX thread where
        // reads and writes stay on one thread.
        if (event.getCode() != KeyCode.EQUALS || event.isMetaDown() || !Platform.isFxApplicationThread()) {
            return false;
        }
        // Loading is tried once; failure is remembered as -1 so later events skip the native call.
        if (nativeState == 0) {
            nativeState = loadNative() ? 1 : -1;
        }
        if (nativeState < 0) {
            return false;
        }
        try {
            return currentMacKeyCode() == 0x51;
        } catch (UnsatisfiedLinkError e) {
            // A missing native symbol disables the lookup for the rest of the session.
            nativeState = -1;
            return false;
        }
    }

    private static native int currentMacKeyCode();
}
