/*
 * Binds Java to a native library that is loaded once when the class initializes. It exposes text
 * splitting, decryption, file reveal, window attention requests, global hotkeys and a system tray
 * icon. Instance natives run through the shared _self object, and static wrappers check their
 * arguments before calling native code. Start methods store a listener and pass _self to the
 * native init. The instance methods onHotkeyTriggered and onSystemTrayAction forward events to
 * that listener on the JavaFX application thread.
 */
package com.evdero.sqlife.utils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

/**
 * Wrapper class for Rust functions.
 *
 */
@Slf4j
public class Rust {

    /**
     * Takes a raw native handle and one of the ATTENTION_* codes; the public overloads resolve the
     * handle from a JavaFX Window first.
     */
    private static native boolean requestUserAttention(long nativeWindowHandle, int requestType);

    /**
     * Assigned in the static block only after the library has loaded; it is the receiver for
     * instance natives and the callback object given to initHotkey and initSystemTray.
     */
    public static final Rust _self;

    static {
        // Must run before any native method is called; if loading fails, class initialization
        // fails and later uses of the class fail too.
        System.loadLibrary("ops");
        _self = new Rust();
    }

    public native String[] split(String input);

    public native Map<String, String> decrypt(String encryptAlgorithm, String keyFilePath);

    public native String[] splitWords(String input);

    public native boolean revealFile(String path);

    public native boolean openFolder(String path);

    public static boolean requestUserAttention(Window window, boolean critical) {
        long nativeWindowHandle = resolveNativeWindow(window);
        // A handle of 0 means it could not be resolved, and the && then skips the native call and
        // returns false; critical true sends 1, false sends 0.
        return nativeWindowHandle != 0 && requestUserAttention(nativeWindowHandle, critical ? ATTENTION_CRITICAL : ATTENTION_INFORMATIONAL);
    }

    public static boolean cancelUserAttention(Window window) {
        long nativeWindowHandle = resolveNativeWindow(window);
        // Same handle check as above, but sends code 2 to clear an earlier request.
        return nativeWindowHandle != 0 && requestUserAttention(nativeWindowHandle, ATTENTION_CANCEL);
    }

    /**
     * Walks getPeer, then getPlatformWindow, then getNativeWindow by reflection, returning 0 for a
     * null window, a null result at any step, a non-numeric handle or any thrown error.
     */
    private static long resolveNativeWindow(Window window) {
        if (window == null) {
            return 0;
        }

        try {
            // getDeclaredMethod is used because getPeer is not public on Window, so it also needs
            // setAccessible.
            Method getPeerMethod = Window.class.getDeclaredMethod("getPeer");
            getPeerMethod.setAccessible(true);
            Object windowPeer = getPeerMethod.invoke(window);
            if (windowPeer == null) {
                return 0;
            }

            // getMethod finds public methods, including inherited ones, on the peer's runtime
            // class.
            Method getPlatformWindowMethod = windowPeer.getClass().getMethod("getPlatformWindow");
            getPlatformWindowMethod.setAccessible(true);
            Object platformWindow = getPlatformWindowMethod.invoke(windowPeer);
            if (platformWindow == null) {
                return 0;
            }

            // The platform window's class is not public (GtkWindow on Linux), so its method is
            // opened as getPeer is.
            Method getNativeWindowMethod = platformWindow.getClass().getMethod("getNativeWindow");
            getNativeWindowMethod.setAccessible(true);
            Object nativeWindow = getNativeWindowMethod.invoke(platformWindow);
            // The handle comes back boxed, so any Number is widened to long and anything else
            // gives 0.
            return nativeWindow instanceof Number number ? number.longValue() : 0;
        } catch (Throwable t) {
            log.debug("Failed to resolve native window for attention request", t);
            return 0;
        }
    }

    /**
     * Reveals the file in the explorer.
     * @param file file to show in the explorer.
     */
    public static boolean showInExplorer(File file) {
        // A null or missing file returns false without calling native code; relative paths are
        // resolved against the JVM working directory first.
        if (file != null && file.exists()) {
            return _self.revealFile(file.getAbsolutePath());
        }
        return false;
    }

    /**
     * Shows the .file in the explorer. If the .file is a folder, the folder will be opened.
     * @param file .file to show in the explorer.
     */
    public static boolean revealFolder(File file) {
        if (file != null && file.exists()) {
            // Regular files are revealed, while directories and other existing non-regular entries
            // are opened with openFolder.
            if (file.isFile()) {
                return _self.revealFile(file.getAbsolutePath());
            } else {
                return _self.openFolder(file.getAbsolutePath());
            }
        }
        return false;
    }

    /**
     * modifiers is a bitwise OR of HOTKEY_MOD_* flags; the same id is what unregisterHotkey takes.
     */
    public static native boolean registerHotkey(int modifiers, int key, int id);

    public static native boolean unregisterHotkey(int id);

    private static native boolean initHotkey(Object callbackReceiver);

    private static native void disposeHotkey();

    private static native boolean initSystemTray(Object callbackReceiver, byte[] iconBgra, int width, int height,
                                                 String tooltip, String appName);

    private static native boolean setSystemTrayVisible(boolean visible);

    private static native void disposeSystemTray();

    private static HotkeyListener hotkeyListener;
    private static SystemTrayListener systemTrayListener;
    /**
     * volatile so that isSystemTrayStarted sees writes made on other threads.
     */
    private static volatile boolean systemTrayStarted;

    /**
     * Each modifier is its own bit so they combine, e.g. HOTKEY_MOD_CTRL | HOTKEY_MOD_SHIFT = 2 |
     * 4 = 6.
     */
    public static final int HOTKEY_MOD_ALT = 1;
    public static final int HOTKEY_MOD_CTRL = 2;
    public static final int HOTKEY_MOD_SHIFT = 4;
    public static final int HOTKEY_MOD_META = 8;
    public static final int ATTENTION_INFORMATIONAL = 0;
    public static final int ATTENTION_CRITICAL = 1;
    public static final int ATTENTION_CANCEL = 2;

    public interface HotkeyListener {
        void onHotkeyTriggered(int id);
    }

    public static boolean startHotkey(HotkeyListener listener) {
        // Replaces any earlier listener and stays set even if initHotkey returns false.
        hotkeyListener = listener;
        return initHotkey(_self);
    }

    public static void stopHotkey() {
        // Cleared before the native dispose, so events that arrive during disposal are dropped.
        hotkeyListener = null;
        disposeHotkey();
    }

    public void onHotkeyTriggered(int id) {
        // The field is read once, so the null check and the queued lambda use the same listener
        // even if stopHotkey clears the field in between.
        HotkeyListener listener = hotkeyListener;
        if (listener != null) {
            Platform.runLater(() -> listener.onHotkeyTriggered(id));
        }
    }

    public interface SystemTrayListener {
        void onSystemTrayAction(int action);
    }

    /**
     * Action codes delivered to onSystemTrayAction.
     */
    public static final int SYSTEM_TRAY_OPEN = 1;
    public static final int SYSTEM_TRAY_EXIT = 2;

    public static boolean startSystemTray(SystemTrayListener listener,
                                          Image icon,
                                          String tooltip,
                                          String appName) {
        // Returns early without touching native state when there is no listener or no readable
        // pixels.
        if (listener == null || icon == null || icon.getPixelReader() == null) {
            return false;
        }

        // Sizes are truncated to int; a 32x32 icon gives a 4096-byte buffer with a 128-byte row
        // stride.
        int width = (int) icon.getWidth();
        int height = (int) icon.getHeight();
        byte[] iconBgra = new byte[width * height * 4];
        // Copies the whole image as non-premultiplied B,G,R,A bytes.
        icon.getPixelReader().getPixels(
                0,
                0,
                width,
                height,
                PixelFormat.getByteBgraInstance(),
                iconBgra,
                0,
                width * 4
        );

        // Swap the blue and red channels of every pixel
        for (int i = 0; i < iconBgra.length; i += 4) {
            // After this swap each pixel's bytes are ordered R,G,B,A.
            byte b = iconBgra[i];
            iconBgra[i] = iconBgra[i + 2];
            iconBgra[i + 2] = b;
        }

        // Set before the native init and cleared again below if init fails, so a failed start
        // leaves no listener.
        systemTrayListener = listener;
        if (initSystemTray(_self, iconBgra, width, height, tooltip, appName)) {
            systemTrayStarted = true;
            return true;
        }

        systemTrayListener = null;
        return false;
    }

    public static boolean showSystemTray(boolean visible) {
        return setSystemTrayVisible(visible);
    }

    public static boolean isSystemTrayStarted() {
        return systemTrayStarted;
    }

    public static void stopSystemTray() {
        // The flag and listener are cleared before disposal, so late tray actions are dropped.
        systemTrayStarted = false;
        systemTrayListener = null;
        disposeSystemTray();
    }

    public void onSystemTrayAction(int action) {
        // Reads the field once, for the same reason as in onHotkeyTriggered.
        SystemTrayListener listener = systemTrayListener;
        if (listener != null) {
            Platform.runLater(() -> listener.onSystemTrayAction(action));
        }
    }
}
