/*
 * Wraps native Windows calls from the win32helper library behind static methods. The methods that
 * check AVAILABLE do nothing or return a neutral value when the library is absent, except the two
 * purchase starters, which throw. AVAILABLE is fixed once by the static initializer. For DPI
 * changes, refreshDpiChangeHook finds the stage's native window handle by reflection, installs the
 * native hook and stores one shared callback. onNativeDpiChanged records the latest DPI and
 * scheduleDpiRefresh runs that callback on the JavaFX thread, merging bursts of events under
 * DPI_LOCK. Callers keep the returned window handle and pass it back on refresh or uninstall.
 */
package com.evdero.sqlife.utils;

import java.lang.reflect.Method;
import java.util.Locale;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

/**
 * JNI bridge to win32helper.dll for Windows integrations (IME, Microsoft Store, auto-start, DPI changes).
 */
@Slf4j
public final class Win32Helper {

    // @formatter:off
    public static final String SQLIFE_LICENSE_STORE_ID                  = "YOUR_STORE_PRODUCT_ID";
    public static final int    STORE_PURCHASE_SUCCEEDED                 = 0;
    public static final int    STORE_PURCHASE_ALREADY_PURCHASED         = 1;
    public static final int    STORE_PURCHASE_NOT_PURCHASED             = 2;
    public static final int    STORE_PURCHASE_NETWORK_ERROR             = 3;
    public static final int    STORE_PURCHASE_SERVER_ERROR              = 4;
    /**
     * Set once by the static initializer, and true only when os.name contains "win" and the
     * library loaded; the wrappers check it because a native method whose library is not loaded
     * throws UnsatisfiedLinkError.
     */
    private static final boolean AVAILABLE;
    /**
     * Guards lastDpiX, lastDpiY and both refresh flags, which are shared between the DPI
     * notification and the JavaFX thread.
     */
    private static final Object DPI_LOCK                                = new Object();
    /**
     * True while a refresh is scheduled or running; new notifications then set dpiRefreshQueued
     * instead of scheduling another.
     */
    private static boolean dpiRefreshPending;
    /**
     * Merges any number of notifications that arrive during one run into a single follow-up run;
     * for example, three DPI events during one run cause exactly one more run, which reads the
     * last values.
     */
    private static boolean dpiRefreshQueued;
    // @formatter:on

    private static int lastDpiX                        = 96;
    private static int lastDpiY                        = 96;
    /**
     * One callback shared by every installed hook; volatile because install and uninstall callers
     * write it while scheduleDpiRefresh reads it on the JavaFX thread.
     */
    private static volatile Runnable dpiChangeCallback = null;

    static {
        boolean available = false;
        // Lowercases with Locale.ROOT so the check does not depend on the default locale; on other
        // systems the library is never loaded.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            try {
                System.loadLibrary("win32helper");
                available = true;
            } catch (UnsatisfiedLinkError e) {
                // A missing library is logged and leaves AVAILABLE false rather than failing class
                // initialization.
                log.info("win32helper is not available", e);
            }
        }
        AVAILABLE = available;
    }

    private Win32Helper() {
        // Utility class
    }

    public static boolean isAvailable() {
        return AVAILABLE;
    }

    public static void setCandidateWindow(int x, int y) {
        if (!AVAILABLE) {
            return;
        }
        nativeSetCandidateWindow(x, y);
    }

    /**
     * The returned handle is never 0, because an absent library, an unresolved window and a failed
     * native start each throw IllegalStateException instead.
     */
    public static long beginPurchase(String productId, Stage stage) {
        if (!AVAILABLE) {
            throw new IllegalStateException("win32helper is not available");
        }
        long windowHandle = resolveNativeWindow(stage);
        if (windowHandle == 0) {
            throw new IllegalStateException("Cannot find the Microsoft Store purchase window");
        }
        long handle = nativeBeginPurchase(productId, windowHandle);
        if (handle == 0) {
            throw new IllegalStateException("Cannot start the Microsoft Store purchase");
        }
        return handle;
    }

    public static int finishPurchase(long purchaseHandle) {
        return nativeFinishPurchase(purchaseHandle);
    }

    public static int requestPurchase(String productId) {
        if (!AVAILABLE) {
            throw new IllegalStateException("win32helper is not available");
        }
        return nativeRequestPurchase(productId);
    }

    public static int storeLicenseStatus(String productId) {
        // Returns -1 when the library is absent, which is outside the 0 to 4 range of the
        // STORE_PURCHASE codes.
        return AVAILABLE ? nativeStoreLicenseStatus(productId) : -1;
    }

    public static boolean isAutoStartEnabled() {
        return AVAILABLE && nativeIsAutoStartEnabled();
    }

    public static boolean setAutoStart(boolean enabled) {
        return AVAILABLE && nativeSetAutoStart(enabled);
    }

    public static long installDpiChangeHook(Stage stage, Runnable dpiChangeCallback) {
        return refreshDpiChangeHook(stage, dpiChangeCallback, 0L);
    }

    /**
     * Returns the hooked window handle, or 0 when the library is absent, the stage is null or
     * hidden, the callback is null, the handle cannot be resolved or the native install reports
     * nonzero. A nonzero previous handle that differs from the current one is uninstalled first,
     * and an equal one is installed again in place. The callback replaces any earlier one only
     * after a successful install.
     */
    public static long refreshDpiChangeHook(Stage stage, Runnable dpiChangeCallback, long previousWindowHandle) {
        if (!AVAILABLE || stage == null || dpiChangeCallback == null || !stage.isShowing()) {
            return 0L;
        }

        long windowHandle = resolveNativeWindow(stage);
        if (windowHandle == 0L) {
            return 0L;
        }

        if (previousWindowHandle != 0L && previousWindowHandle != windowHandle) {
            int uninstallResult = nativeUninstallDpiChangeHook(previousWindowHandle);
            if (uninstallResult != 0) {
                // A failed uninstall is only logged, and installation on the new window still goes
                // ahead.
                log.warn("Failed to uninstall previous native DPI hook for window={}", previousWindowHandle);
            }
        }

        int result = nativeInstallDpiChangeHook(windowHandle);
        if (result != 0) {
            return 0L;
        }

        Win32Helper.dpiChangeCallback = dpiChangeCallback;
        return windowHandle;
    }

    public static void uninstallDpiChangeHook(long windowHandle) {
        if (!AVAILABLE || windowHandle == 0L) {
            return;
        }
        int result = nativeUninstallDpiChangeHook(windowHandle);
        if (result != 0) {
            log.warn("Failed to uninstall native DPI hook for window={}", windowHandle);
        }
        // The shared callback is cleared even when the native uninstall fails, so later DPI events
        // run nothing.
        dpiChangeCallback = null;
    }

    /**
     * Walks Window.getPeer, then getPlatformWindow and getNativeWindow, by reflection; a null at
     * any step, a non-number result or any Throwable gives 0, which every caller treats as
     * failure.
     */
    private static long resolveNativeWindow(Stage stage) {
        try {
            Method getPeer = Window.class.getDeclaredMethod("getPeer");
            getPeer.setAccessible(true);
            Object peer = getPeer.invoke(stage);
            if (peer == null) {
                return 0L;
            }
            Method getPlatformWindow = peer.getClass().getMethod("getPlatformWindow");
            Object platformWindow = getPlatformWindow.invoke(peer);
            if (platformWindow == null) {
                return 0L;
            }
            Method getNativeWindow = platformWindow.getClass().getMethod("getNativeWindow");
            Object nativeWindow = getNativeWindow.invoke(platformWindow);
            return nativeWindow instanceof Number number ? number.longValue() : 0L;
        } catch (Throwable e) {
            log.debug("Failed to resolve native window for DPI hook", e);
            return 0L;
        }
    }

    /**
     * Schedules a refresh only when none is pending and otherwise just marks one as queued, so at
     * most one callback run is scheduled or running at a time.
     */
    private static void onNativeDpiChanged(int dpiX, int dpiY) {
        boolean start;
        synchronized (DPI_LOCK) {
            lastDpiX = dpiX;
            lastDpiY = dpiY;
            start = !dpiRefreshPending;
            if (start) {
                dpiRefreshPending = true;
            } else {
                dpiRefreshQueued = true;
            }
        }

        if (start) {
            scheduleDpiRefresh();
        }
    }

    private static void scheduleDpiRefresh() {
        // The finally block keeps dpiRefreshPending true and reschedules when a notification was
        // queued during the run, and clears it otherwise, so an exception from the callback does
        // not stop later refreshes.
        Platform.runLater(() -> {
            Runnable callback = dpiChangeCallback;
            int dpiX;
            int dpiY;
            synchronized (DPI_LOCK) {
                dpiX = lastDpiX;
                dpiY = lastDpiY;
            }
            try {
                if (callback != null) {
                    callback.run();
                }
            } catch (Throwable e) {
                log.warn("Failed to handle native DPI change event (x={}, y={})", dpiX, dpiY, e);
            } finally {
                boolean runAgain;
                synchronized (DPI_LOCK) {
                    runAgain = dpiRefreshQueued;
                    dpiRefreshQueued = false;
                    dpiRefreshPending = runAgain;
                }
                if (runAgain) {
                    scheduleDpiRefresh();
                }
            }
        });
    }

    /**
     * Every native method here needs the library that the static initializer loads.
     */
    private static native void nativeSetCandidateWindow(int x, int y);

    private static native long nativeBeginPurchase(String productId, long windowHandle);

    private static native int nativeFinishPurchase(long purchaseHandle);

    private static native int nativeStoreLicenseStatus(String productId);

    private static native int nativeRequestPurchase(String productId);

    private static native boolean nativeIsAutoStartEnabled();

    private static native boolean nativeSetAutoStart(boolean enabled);

    private static native int nativeInstallDpiChangeHook(long windowHandle);

    private static native int nativeUninstallDpiChangeHook(long windowHandle);
}
