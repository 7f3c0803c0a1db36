package com.evdero.sqlife.xterm;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Owns at most one terminal resource at a time and hands every value it sees to the release
 * callback exactly once: when it is replaced, when the lease is closed, or at once when the value
 * is rejected.
 *
 * <p>Each attempt obtains a generation from {@link #begin()}. A value offered with an outdated
 * generation, or after the lease has been closed, is rejected.
 */
public final class TerminalLease<T> implements AutoCloseable {

    private final Consumer<T> release;
    private T value;
    private boolean closed;
    private long attempt;

    public TerminalLease(Consumer<T> release) {
        this.release = Objects.requireNonNull(release);
    }

    public boolean replace(T next) {
        return replace(next, begin());
    }

    /** Starts an attempt. Returns {@code -1} when the lease has already been closed. */
    public synchronized long begin() {
        if (closed) {
            return -1;
        }
        return ++attempt;
    }

    /**
     * Throws on null. Either accepts next and releases the previous value, or rejects it and
     * releases next itself.
     */
    public boolean replace(T next, long generation) {
        Objects.requireNonNull(next);
        T owned;
        boolean accepted;
        synchronized (this) {
            accepted = !closed && generation == attempt;
            // A rejected value is released since nothing else owns it; an accepted one releases
            // the value it replaces, unless the same value is installed again.
            owned = accepted ? value : next;
            if (accepted) {
                value = next;
            }
        }
        // Release runs outside the lock so the callback cannot block or re-enter while the monitor
        // is held.
        if (owned != null && (!accepted || owned != next)) {
            release.accept(owned);
        }
        return accepted;
    }

    public synchronized boolean current(T candidate) {
        return !closed && value == candidate;
    }

    public synchronized boolean closed() {
        return closed;
    }

    @Override
    public void close() {
        T toClose;
        synchronized (this) {
            closed = true;
            toClose = value;
            value = null;
        }
        if (toClose != null) {
            release.accept(toClose);
        }
    }
}
