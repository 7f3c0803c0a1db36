/*
 * Coalesces size requests so that at most one resize task is scheduled at a time, and it delivers
 * only the newest size. request stores the size in pending, and enqueue hands a task to schedule,
 * whose false result means it was not accepted. The task takes the newest pending size, calls
 * resize unless it equals the last delivered size, and reschedules itself if another size arrived
 * meanwhile. close stops further delivery.
 */
package com.evdero.sqlife.xterm;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class TerminalResize implements AutoCloseable {
    public record Size(int columns, int rows, int width, int height) {}

    private final Predicate<Runnable> schedule;
    private final Consumer<Size> resize;
    private final AtomicReference<Size> pending = new AtomicReference<>();
    private final AtomicBoolean queued = new AtomicBoolean(), closed = new AtomicBoolean();
    private volatile Size delivered;

    public TerminalResize(Predicate<Runnable> schedule, Consumer<Size> resize) {
        this.schedule = schedule;
        this.resize = resize;
    }

    public void request(Size size) {
        // A size equal to the last delivered one is skipped only when nothing is queued or
        // pending; otherwise it must replace a pending or in-flight different size.
        if (closed.get() || !queued.get() && pending.get() == null && size.equals(delivered)) return;
        pending.set(size);
        enqueue();
    }

    private void enqueue() {
        // compareAndSet lets only one caller schedule; others leave their size in pending for the
        // running task to pick up.
        if (closed.get() || !queued.compareAndSet(false, true)) return;
        // On refusal, queued is cleared so a later request can try again, while the pending size
        // is kept.
        if (!schedule.test(() -> {
            Size next = pending.getAndSet(null);
            try {
                if (!closed.get() && next != null && !next.equals(delivered)) {
                    resize.accept(next);
                    // Set only after resize returns normally; if it throws, the finally block
                    // still clears queued and reschedules.
                    delivered = next;
                }
            } finally {
                queued.set(false);
                if (pending.get() != null) enqueue();
            }
        })) queued.set(false);
    }

    @Override
    public void close() {
        // A task already scheduled sees closed and skips the resize.
        closed.set(true);
        pending.set(null);
    }
}
