/*
 * Persists the main window's state to ~/.sqlife/state.dat and reads it back at startup. A daemon
 * Timer ticks at a configurable period, and each tick calls the shared stateDebounce, whose action
 * runs saveState on DesktopApp.stateManager. saveState writes with the clean flag false; cleanExit
 * stops the timer and rewrites the last known state with the clean flag true. Timer replacement,
 * pausing and resuming are synchronized and coordinate through isPaused.
 */
package com.evdero.sqlife.utils;

import com.evdero.common.utils.ContextUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.base.Recoverable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import javafx.util.Duration;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StateManager {
    
    /**
     * Suffix for quarantined file names, precise to the second; the counter in
     * quarantineInvalidState covers two quarantines within the same second.
     */
    private static final DateTimeFormatter INVALID_STATE_SUFFIX = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    
    public static final long DELAY = 5 * 60 * 1000L; // every 5 minutes
    private Timer timer;
    private TimerTask saveTask;
    private long period;
    private Recoverable.AppState appState;
    
    // Pause/resume support
    private volatile boolean isPaused = false;

    /**
     * Each new Timer gets a fresh task because a TimerTask that was already scheduled cannot be
     * scheduled again.
     */
    private TimerTask createSaveTask() {
        return new TimerTask() {
            @Override
            public void run() {
                stateDebounce.call();
            }
        };
    }

    /**
     * The action looks up DesktopApp.stateManager when it runs and does nothing while that field
     * is null.
     */
    public static final Debounce stateDebounce = new Debounce(Duration.seconds(5.0), () -> {
        if (DesktopApp.stateManager != null) {
            DesktopApp.stateManager.saveState();
        }
    });

    public StateManager() {
        this.timer = new Timer(true);
        // The period is in milliseconds and defaults to 30000; the initial delay of 0 attempts a
        // first save immediately.
        this.period = Integer.parseInt(DesktopApp.prefs.getProperty("state.save.period", Long.toString(30 * 1000L)));
        this.saveTask = createSaveTask();
        timer.scheduleAtFixedRate(saveTask, 0, period);
    }

    /**
     * A cancelled Timer cannot be reused, so a new one is built; while paused, only the period is
     * stored and resumeTimer uses it later.
     */
    public synchronized void setPeriod(long period) {
        this.period = period;

        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
        }

        if (!isPaused) {
            this.timer = new Timer(true);
            this.saveTask = createSaveTask();
            this.timer.scheduleAtFixedRate(saveTask, 0, period);
        }
    }

    public void saveState() {
        if (DesktopApp.mainWindow == null) {
            return;
        }
        
        if (ContextUtils.isClosing()) {
            return;
        }

        // The work runs on ThreadPoolUtil.EXECUTOR, so the caller returns before the write
        // finishes and failures are only logged. The clean flag false lets a file left by a crash
        // be told apart from one written by cleanExit.
        CompletableFuture.runAsync(() -> {
            appState = (Recoverable.AppState) DesktopApp.mainWindow.getState();
            appState.setClean(false);
            File file = Paths.get(System.getProperty("user.home"), ".sqlife", "state.dat").toFile();
            try (ObjectOutputStream vos = new ObjectOutputStream(new FileOutputStream(file))) {
                vos.writeObject(appState);
                log.trace("State saved");
            } catch (Exception e) {
                log.error("Failed to save state", e);
            }
        }, ThreadPoolUtil.EXECUTOR);
    }

    public void restoreState() {
        if (DesktopApp.mainWindow == null) {
            return;
        }
        
        File file = Paths.get(System.getProperty("user.home"), ".sqlife", "state.dat").toFile();
        if (!file.exists()) {
            return;
        }

        // Reading into appState lets a later cleanExit rewrite the same object.
        // InvalidClassException, thrown when a stored class no longer matches, moves the file
        // aside; any other failure is logged and the file stays.
        try (ObjectInputStream vis = new ObjectInputStream(new FileInputStream(file))) {
            appState = (Recoverable.AppState) vis.readObject();
            DesktopApp.mainWindow.setState(appState);
            log.info("State restored");
        } catch (InvalidClassException e) {
            quarantineInvalidState(file);
            log.warn("Ignoring incompatible saved state; a fresh state will be created", e);
        } catch (Exception e) {
            log.error("Failed to restore state", e);
        }
    }

    static void quarantineInvalidState(File file) {
        Path source = file.toPath();
        String timestamp = LocalDateTime.now().format(INVALID_STATE_SUFFIX);
        // The file is renamed beside itself, as state.dat.invalid-<timestamp>; if that name
        // exists, the loop tries -1, -2 and so on until a name is free.
        Path target = source.resolveSibling(source.getFileName() + ".invalid-" + timestamp);
        try {
            int counter = 1;
            while (Files.exists(target)) {
                target = source.resolveSibling(source.getFileName() + ".invalid-" + timestamp + "-" + counter++);
            }
            Files.move(source, target);
            log.info("Quarantined incompatible saved state at {}", target);
        } catch (Exception e) {
            log.error("Failed to quarantine incompatible saved state {}", source, e);
        }
    }

    /**
     * The timer is cancelled first so no tick starts another save; the write is synchronous and is
     * skipped while no save or restore has set appState.
     */
    public synchronized void cleanExit() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }

        if (appState == null) {
            return;
        }
        appState.setClean(true);

        File file = Paths.get(System.getProperty("user.home"), ".sqlife", "state.dat").toFile();
        try (ObjectOutputStream vos = new ObjectOutputStream(new FileOutputStream(file))) {
            vos.writeObject(appState);
        } catch (Exception e) {
            log.error("Failed to save state", e);
        }
    }
    
    /**
     * Pauses the save timer.
     */
    public synchronized void pauseTimer() {
        if (!isPaused) {
            isPaused = true;
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            log.trace("StateManager timer paused");
        }
    }
    
    /**
     * Resumes the save timer.
     */
    public synchronized void resumeTimer() {
        if (isPaused) {
            isPaused = false;
            timer = new Timer(true);
            saveTask = createSaveTask();
            // A delay of 0 saves at once on resume, using the latest period.
            timer.scheduleAtFixedRate(saveTask, 0, period);
            log.debug("StateManager timer resumed");
        }
    }
}
