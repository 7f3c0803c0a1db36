package com.evdero.sqlife.xterm;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Serializes best-effort terminal update requests without dropping required updates.
 *
 * <p>At most one scheduled callback is outstanding. Requests arriving while a drain is in progress
 * are retained for another pass. Instances are safe for concurrent use; closing them is
 * idempotent and makes all further work a no-op.
 */
public final class TerminalUpdates implements AutoCloseable {
    private final Consumer<Runnable> schedule;
    private final Consumer<Boolean> update;
    /// Pending work is a small bitset: bit zero marks any requested update and bit one a full update.
    private final AtomicInteger pending = new AtomicInteger();
    private final AtomicBoolean queued = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Creates a queue without scheduling; pending updates are dispatched only by {@link #drain()}.
     *
     * @param update invoked with {@code true} for a full update, otherwise {@code false}
     */
    public TerminalUpdates(Consumer<Boolean> update) {
        this(null, update);
    }

    /**
     * Creates a queue that delegates coalesced drains to caller-owned scheduling.
     *
     * @param schedule accepts drain runnables; synchronous execution may recurse while draining
     * @param update invoked with {@code true} for a full update, otherwise {@code false}
     */
    public TerminalUpdates(Consumer<Runnable> schedule, Consumer<Boolean> update) {
        this.schedule = schedule;
        this.update = update;
    }

    /**
     * Requests an update. A full request subsumes earlier requests before it is drained.
     *
     * @param full whether terminal content must be fully refreshed
     */
    public void request(boolean full) {
        if (closed.get()) return;
        // A full request sets bits zero and one (3) and a partial one only bit zero (1), so OR-ing
        // keeps a full request full until a drain claims it.
        pending.getAndUpdate(mask -> mask | (full ? 3 : 1));
        if (schedule != null) enqueue();
    }

    /**
     * Synchronously dispatches at most one currently pending update.
     *
     * @return {@code true} when a pending update was dispatched
     */
    public boolean drain() {
        // Claiming and clearing in one atomic step means a request that lands after this point
        // stays pending for the next drain instead of being lost.
        int mask = pending.getAndSet(0);
        if (closed.get() || mask == 0) return false;
        update.accept((mask & 2) != 0);
        return true;
    }

    private void enqueue() {
        // Only the caller that flips queued from false to true schedules, which keeps at most one
        // callback outstanding.
        if (closed.get() || !queued.compareAndSet(false, true)) return;
        schedule.accept(() -> {
            int mask = pending.getAndSet(0);
            try {
                if (!closed.get() && mask != 0) update.accept((mask & 2) != 0);
            } finally {
                // Clearing queued before re-checking pending matters: a request landing between
                // the check and the clear would otherwise find queued set and never be scheduled.
                queued.set(false);
                // With synchronous scheduling this recurses once per pass that found new requests.
                if (pending.get() != 0) enqueue();
            }
        });
    }

    /** Stops future dispatches and drops undispatched requests. */
    @Override
    public void close() {
        closed.set(true);
        // Closed is set first, so a request racing with close either sees it and returns or has
        // its bits dropped here or ignored by the next dispatch.
        pending.set(0);
    }
}
