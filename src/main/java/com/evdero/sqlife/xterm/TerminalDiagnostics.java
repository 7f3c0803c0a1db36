/*
 * Counts received chunks and characters, renders, resizes and failures, but only when the
 * sqlife.ssh.diagnostics system property is true, and sends a one-line summary of the totals to
 * the sink. A summary can only be emitted by a recording call, so reports appear only while events
 * arrive. Reports are at least ten seconds apart and capped at 128. Every recording method is
 * synchronized, so the sink runs while the lock is held.
 */
package com.evdero.sqlife.xterm;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Opt-in, aggregate-only SSH terminal instrumentation. */
public final class TerminalDiagnostics {
    static final int MAX_REPORTS = 128;
    static final long INTERVAL_NANOS = 10_000_000_000L;

    private final boolean enabled;
    private final LongSupplier clock;
    private final Consumer<String> sink;
    private long receivedCharacters;
    private long receivedChunks;
    private long renders;
    private long resizes;
    private long failures;
    private long nextReport;
    private int reports;

    public TerminalDiagnostics(Consumer<String> sink) {
        // Boolean.getBoolean is true only when the property's value equals "true", ignoring case.
        this(Boolean.getBoolean("sqlife.ssh.diagnostics"), System::nanoTime, sink);
    }

    TerminalDiagnostics(boolean enabled, LongSupplier clock, Consumer<String> sink) {
        this.enabled = enabled;
        this.clock = Objects.requireNonNull(clock);
        this.sink = Objects.requireNonNull(sink);
        // The first report can come no earlier than one interval after construction.
        this.nextReport = clock.getAsLong() + INTERVAL_NANOS;
    }

    public synchronized void received(int characters) {
        if (!enabled) {
            return;
        }
        // A negative count adds nothing but still counts as a chunk.
        receivedCharacters += Math.max(0, characters);
        receivedChunks++;
        report();
    }

    public synchronized void rendered() {
        if (enabled) {
            renders++;
            report();
        }
    }

    public synchronized void resized() {
        if (enabled) {
            resizes++;
            report();
        }
    }

    public synchronized void failed() {
        if (enabled) {
            failures++;
            report();
        }
    }

    private void report() {
        long now = clock.getAsLong();
        // Counters are never reset, so each report shows totals since construction; after 128
        // reports the counters keep growing with no output.
        if (reports == MAX_REPORTS || now < nextReport) {
            return;
        }
        reports++;
        nextReport = now + INTERVAL_NANOS;
        sink.accept(
                "SSH terminal diagnostics: rxChars=" + receivedCharacters + ", rxChunks=" + receivedChunks
                        + ", renders=" + renders + ", resizes=" + resizes + ", failures=" + failures);
    }
}
