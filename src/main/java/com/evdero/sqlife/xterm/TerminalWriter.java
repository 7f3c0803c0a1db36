package com.evdero.sqlife.xterm;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Serializes terminal control work on a daemon worker so callers are not blocked unexpectedly.
 *
 * <p>The queue is bounded by both frame count and retained payload bytes. {@link #send} and
 * {@link #execute} return {@code false} immediately once capacity is exhausted so the caller can
 * decide how to apply backpressure. After {@link #close}, the writer is permanently inactive and
 * neither overload accepts further work. Each write and executed runnable is atomic with respect to
 * other queue work; callers that already serialize work outside the writer remain responsible for
 * those invariants.
 */
public final class TerminalWriter implements AutoCloseable {
    /** Maximum number of payload bytes retained by the queue. */
    static final int MAX_QUEUED_BYTES = 1 << 20;
    /** Maximum number of queue frames, including byte writes and control actions. */
    static final int MAX_QUEUED_FRAMES = 4096;

    /// A queued write payload or a control action.
    private record Frame(byte[] bytes, Runnable action) {
        int size() { return bytes == null ? 0 : bytes.length; }
    }

    private final OutputStream output;
    private final Charset charset;
    private final Consumer<IOException> failure;
    private final ArrayDeque<Frame> queue = new ArrayDeque<>();
    private final Thread worker;
    private int queuedBytes;
    private boolean writing;
    private boolean closed;
    private final AtomicBoolean streamClosed = new AtomicBoolean();

    /**
     * Creates an asynchronously flushing UTF-8 writer.
     *
     * @param output terminal output stream, closed by this writer
     * @param failure reporter for background write failures
     */
    public TerminalWriter(OutputStream output, Consumer<IOException> failure) {
        this(output, StandardCharsets.UTF_8, failure);
    }

    /**
     * Creates an asynchronously flushing writer.
     *
     * @param output terminal output stream, closed by this writer
     * @param charset charset used to encode {@link #send(String)}
     * @param failure reporter for background write failures
     */
    public TerminalWriter(OutputStream output, Charset charset, Consumer<IOException> failure) {
        this.output = Objects.requireNonNull(output);
        this.failure = Objects.requireNonNull(failure);
        this.charset = Objects.requireNonNull(charset);
        worker = new Thread(this::run, "terminal-writer");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Enqueues encoded text unless null, closed, or over capacity.
     *
     * @return {@code true} if accepted
     */
    public boolean send(String text) {
        return text != null && send(text.getBytes(charset));
    }

    /**
     * Enqueues bytes after a defensive copy unless closed or over capacity.
     *
     * @param bytes payload to copy and write, may be empty
     * @return {@code true} if accepted
     * @throws NullPointerException if {@code bytes} is {@code null}
     */
    public synchronized boolean send(byte[] bytes) {
        Objects.requireNonNull(bytes);
        // Comparing against the remaining room rather than adding to queuedBytes keeps the check
        // from overflowing int.
        if (closed || bytes.length > MAX_QUEUED_BYTES - queuedBytes || queue.size() >= MAX_QUEUED_FRAMES) return false;
        // Empty payloads are accepted but take no frame, so they never count against the frame
        // bound.
        if (bytes.length == 0) return true;
        queue.addLast(new Frame(bytes.clone(), null));
        queuedBytes += bytes.length;
        notifyAll();
        return true;
    }

    /**
     * Enqueues a control action without retaining more than the frame bound.
     *
     * @param action work to run in order with queued writes
     * @return {@code true} if queued
     * @throws NullPointerException if {@code action} is {@code null}
     */
    public synchronized boolean execute(Runnable action) {
        Objects.requireNonNull(action);
        if (closed || queue.size() >= MAX_QUEUED_FRAMES) return false;
        queue.addLast(new Frame(null, action));
        notifyAll();
        return true;
    }

    /**
     * Drains queued frames until stopped; reports only failures from an open writer.
     */
    private void run() {
        try {
            while (true) {
                final Frame frame;
                synchronized (this) {
                    while (!closed && queue.isEmpty()) wait();
                    if (closed) return;
                    frame = queue.removeFirst();
                    // Marking writing under the same lock as the removal keeps awaitIdle from
                    // seeing an empty queue and an idle writer while a frame is in flight.
                    writing = true;
                }
                try {
                    if (frame.action != null) frame.action.run();
                    else {
                        output.write(frame.bytes);
                        output.flush(); // Flush each frame so it reaches the terminal immediately.
                    }
                } finally {
                    synchronized (this) {
                        // Action frames report size zero, so only write payloads return byte
                        // capacity.
                        queuedBytes -= frame.size();
                        writing = false;
                        notifyAll();
                    }
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (IOException exception) {
            final boolean reportable;
            // Closed is read before close() so failures caused by a caller's own close are not
            // reported.
            synchronized (this) { reportable = !closed; }
            close();
            if (reportable) failure.accept(exception);
        } catch (RuntimeException exception) {
            final boolean reportable;
            synchronized (this) { reportable = !closed; }
            close();
            if (reportable) failure.accept(new IOException("Terminal control request failed", exception));
        } finally {
            synchronized (this) {
                // Waiters treat an idle writer as quiescent; ensure failures never keep it busy indefinitely.
                writing = false;
                notifyAll();
            }
        }
    }

    /** @return {@code true} if all accepted frames complete within timeout; {@code false} on timeout */
    public synchronized boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        // For example, a 250 ms timeout sets the deadline 250,000,000 ns ahead; very large values
        // can overflow the addition.
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (writing || !queue.isEmpty()) {
            long wait = deadline - System.nanoTime();
            if (wait <= 0) return false;
            // Round positive sub-millisecond deadlines up so we cannot spin on a zero-millisecond wait.
            wait(Math.max(1L, wait / 1_000_000L));
        }
        return true;
    }

    /**
     * Stops accepting frames and discards queued work, but does not close {@link #output}.
     */
    void cancel() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            // Byte accounting is unwound per frame so queuedBytes returns to what a running frame
            // still holds.
            for (Frame frame : queue) queuedBytes -= frame.size();
            queue.clear();
            notifyAll();
        }
        // The interrupt wakes a worker blocked in wait; a write already in progress may still
        // finish.
        worker.interrupt();
    }

    /** Cancels queued work and closes the underlying stream exactly once. */
    @Override
    public void close() {
        cancel();
        if (streamClosed.compareAndSet(false, true)) {
            try { output.close(); } catch (IOException ignored) { }
        }
    }

    /** @return {@code true} if the worker stopped within timeout; {@code false} on timeout */
    public boolean awaitStopped(long timeoutMillis) throws InterruptedException {
        // join(0) would wait forever, so a non-positive timeout only checks whether the worker has
        // stopped.
        if (timeoutMillis > 0) worker.join(timeoutMillis);
        return !worker.isAlive();
    }
}
