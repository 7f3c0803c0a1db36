/*
 * Bridges a byte channel and terminal text: a daemon reader thread decodes input into strings for
 * receive, while output and actions go through an ordered TerminalWriter. The closed flag gates
 * callbacks and sends, and only the first close or closeAsync performs teardown. Teardown cancels
 * the writer, interrupts the reader, then runs disconnect, input close and writer close. Reading
 * begins only after start, and awaitStopped waits for cleanup, reader and writer under one
 * deadline.
 */
package com.evdero.sqlife.xterm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Owns one terminal channel's reader, ordered writer, explicit close, and resource cleanup. */
public final class TerminalTransport implements AutoCloseable {
	private final InputStream input;
	private final Charset charset;
	private final TerminalWriter writer;
	private final Consumer<String> receive;
	private final Consumer<IOException> failure;
	private final Runnable eof;
	private final Runnable disconnect;
	private final AtomicBoolean closed = new AtomicBoolean();
	private final AtomicBoolean started = new AtomicBoolean();
	private final Thread reader;
	private final CountDownLatch cleanupFinished = new CountDownLatch(1);

	public TerminalTransport(InputStream input, OutputStream output, Consumer<String> receive,
			Runnable eof, Consumer<IOException> failure, Runnable disconnect) {
		this(input, output, StandardCharsets.UTF_8, receive, eof, failure, disconnect);
	}

	public TerminalTransport(InputStream input, OutputStream output, Charset charset,
			Consumer<String> receive, Runnable eof, Consumer<IOException> failure,
			Runnable disconnect) {
		this.input = Objects.requireNonNull(input);
		this.receive = Objects.requireNonNull(receive);
		this.charset = Objects.requireNonNull(charset);
		this.eof = Objects.requireNonNull(eof);
		this.failure = Objects.requireNonNull(failure);
		this.disconnect = Objects.requireNonNull(disconnect);
		// Writer errors are reported only while open, then close the whole transport.
		writer = new TerminalWriter(output, charset, e -> {
			if (!closed.get())
				failure.accept(e);
			close();
		});
		reader = new Thread(this::read, "terminal-reader");
		reader.setDaemon(true);
	}

	public void start() {
		// The reader starts at most once, and not after close.
		if (started.compareAndSet(false, true) && !closed.get())
			reader.start();
	}

	private void read() {
		// The decoder carries incomplete characters between reads and drops output once closed.
		TerminalUtf8 utf = new TerminalUtf8(charset, s -> { if (!closed.get()) receive.accept(s); });
		try {
			byte[] buffer = new byte[4096];
			int read;
			while (!closed.get() && (read = input.read(buffer)) != -1) {
				if (read > 0) utf.accept(buffer, 0, read);
			}
			// At end of input the decoder is flushed and eof runs, then pending writes get up to
			// 250 ms before the finally block closes.
			if (!closed.get()) { utf.finish(); eof.run(); writer.awaitIdle(250); }
		} catch (IOException e) {
			if (!closed.get()) failure.accept(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			close();
		}
	}

	public boolean send(String value) { return !closed.get() && writer.send(value); }
	public boolean send(byte[] value) { return !closed.get() && writer.send(value); }
	public boolean execute(Runnable action) { return !closed.get() && writer.execute(action); }
	public boolean awaitIdle(long timeoutMillis) throws InterruptedException {
		return writer.awaitIdle(timeoutMillis);
	}
	public boolean isClosed() { return closed.get(); }

	@Override
	public void close() {
		if (!closed.compareAndSet(false, true))
			return;
		writer.cancel();
		reader.interrupt();
		cleanup();
	}

	/** Cancels synchronously, then runs blocking callbacks and resource shutdown on a task executor. */
	public void closeAsync() {
		closeAsync(task -> Thread.ofVirtual().name("terminal-close").start(task));
	}

	public void closeAsync(Consumer<Runnable> tasks) {
		Objects.requireNonNull(tasks);
		if (!closed.compareAndSet(false, true))
			return;
		writer.cancel();
		reader.interrupt();
		try {
			// If the executor throws, cleanup still runs on a fresh daemon thread so the latch is
			// released.
			tasks.accept(this::cleanup);
		} catch (RuntimeException rejected) {
			Thread cleanup = new Thread(this::cleanup, "terminal-close");
			cleanup.setDaemon(true);
			cleanup.start();
		}
	}

	private void cleanup() {
		// Nested finally blocks run every step even if an earlier one throws, releasing the latch
		// last.
		try {
			disconnect.run();
		} finally {
			try {
				input.close();
			} catch (IOException ignored) {
			} finally {
				try {
					writer.close();
				} finally {
					cleanupFinished.countDown();
				}
			}
		}
	}

	public boolean awaitStopped(long timeoutMillis) throws InterruptedException {
		// One deadline covers cleanup, the reader join and the writer wait; a negative timeout
		// counts as 0.
		long deadline = System.nanoTime() + Math.max(0, timeoutMillis) * 1_000_000L;
		if (!cleanupFinished.await(Math.max(0, timeoutMillis), TimeUnit.MILLISECONDS))
			return false;
		long left = (deadline - System.nanoTime()) / 1_000_000L;
		if (started.get() && left > 0)
			reader.join(left);
		// A reader that was never started is not alive, so cleanup and the writer decide the
		// result.
		return !reader.isAlive()
				&& writer.awaitStopped(Math.max(0, (deadline - System.nanoTime()) / 1_000_000L));
	}
}
