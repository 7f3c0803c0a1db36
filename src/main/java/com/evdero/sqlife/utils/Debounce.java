package com.evdero.sqlife.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.util.Duration;

/**
 * Runs an action once, on the FX thread, after calls have stopped for the given delay. Each call
 * restarts the wait, so a burst of calls runs the action once. Calls may come from any thread.
 */
public class Debounce {

    /**
     * One daemon thread serves every Debounce, so a pending wait never keeps the JVM alive. Its
     * only job is to hand the action to the FX thread.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "sqlife-debounce");
        thread.setDaemon(true);
        return thread;
    });

    private final long delayMillis;
    private volatile Runnable action;
    private ScheduledFuture<?> pending;

    public Debounce(Duration delay) {
        this(delay, null);
    }

    public Debounce(Duration delay, Runnable action) {
        this.delayMillis = (long) delay.toMillis();
        this.action = action;
    }

    public void setAction(Runnable action) {
        this.action = action;
    }

    /**
     * Schedules the current action.
     */
    public void call() {
        // Reads the volatile field without the lock. A concurrent setAction may or may not be the
        // one scheduled.
        schedule(action);
    }

    /**
     * Makes the given action the current one and schedules it.
     */
    public void call(Runnable action) {
        this.action = action;
        schedule(action);
    }

    public synchronized void stop() {
        if (pending != null) {
            // cancel(false) only removes a wait that has not expired. Once the delay has passed,
            // the action is already queued on the FX thread and still runs.
            pending.cancel(false);
            pending = null;
        }
    }

    /**
     * Synchronized together with stop(), so concurrent calls from several threads leave at most
     * one pending wait.
     */
    private synchronized void schedule(Runnable task) {
        // Cancelling first is what makes each call restart the wait instead of adding a second
        // run.
        stop();
        // A null action cancels the earlier wait and schedules nothing.
        if (task == null) {
            return;
        }
        pending = SCHEDULER.schedule(() -> Platform.runLater(task), delayMillis, TimeUnit.MILLISECONDS);
    }
}
