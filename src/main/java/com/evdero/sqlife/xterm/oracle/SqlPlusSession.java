/*
 * Runs SQL*Plus in a pseudo-terminal, feeds its output through TerminalTransport into
 * SqlPlusLogin, and passes user input only after login completes. The constructor starts the
 * process and an exit watcher; start begins reading and arms a 45-second login timer. close marks
 * the session closed and stops the transport, while stopProcess, run by the transport, also closes
 * the process.
 */
package com.evdero.sqlife.xterm.oracle;

import com.evdero.sqlife.xterm.ClientProcess;
import com.evdero.sqlife.xterm.ClientSession;
import com.evdero.sqlife.xterm.TerminalTransport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jline.terminal.Size;

public final class SqlPlusSession implements ClientSession {
	private final ClientProcess process;
	private final TerminalTransport transport;
	private final SqlPlusLogin login;
	private final AtomicBoolean closed = new AtomicBoolean();
	private final Thread loginTimeout;
	public SqlPlusSession(OracleSqlPlusConfig config, String password, Consumer<String> receive, Runnable ready, Consumer<String> failure, Consumer<Integer> ended) throws IOException {
		// /nolog starts without connecting so the login can be typed, and -L lets SQL*Plus try
		// logon once instead of reprompting.
		process = ClientProcess.start(new String[]{config.executable().toString(),"-L","/nolog"}, config.environment(), config.workingDirectory(), new Size(100,30));
		try {
			// Failure reports a message key, then closes the session so no further input reaches
			// the process.
			login = new SqlPlusLogin(config.connectCommand(), password, this::sendLogin, receive, ready, () -> { failure.accept("Tty.loginFailed"); close(); });
			transport = new TerminalTransport(process.getMasterInput(), process.getMasterOutput(), process.transportCharset(config.charset()), login::accept, login::endOfInput, error -> failure.accept("Tty.ioFailed"), this::stopProcess);
			loginTimeout = Thread.ofVirtual().name("sqlplus-login-timeout").unstarted(() -> {
				try { Thread.sleep(45_000); login.timeout(); }
				catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
			});
		} catch (RuntimeException | LinkageError e) { process.close(); throw e; }
		Thread.ofVirtual().name("local-terminal-exit").start(() -> {
			// Interrupting the timer on exit keeps it from reporting a login timeout for a process
			// that is already gone.
			try { int code = process.waitFor(); loginTimeout.interrupt(); ended.accept(code); }
			catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
			catch (IOException error) { failure.accept("Tty.ioFailed"); close(); }
		});
	}
	/**
	 * The timer starts together with the reader, so the 45 seconds count from when output can
	 * first arrive.
	 */
	@Override public void start() { if(!closed.get()) { transport.start(); loginTimeout.start(); } }
	private boolean sendLogin(String chunk) { return !closed.get() && transport.send(chunk); }
	/**
	 * User input is refused until login is ready, so keystrokes cannot mix with the typed
	 * password.
	 */
	@Override public boolean send(String input) { return login.isReady() && sendLogin(input); }
	@Override public void resize(int columns, int rows) { transport.execute(() -> { if(!closed.get()) {
		try { process.setSize(new Size(columns,rows)); }
		catch (IOException error) { throw new UncheckedIOException(error); }
	} }); }
	@Override public boolean isReady() { return !closed.get() && login.isReady() && !transport.isClosed(); }
	public boolean awaitStopped(long timeoutMs) throws InterruptedException { return transport.awaitStopped(timeoutMs); }
	/**
	 * compareAndSet makes repeated or concurrent calls do the work only once.
	 */
	@Override public void close() { if (!closed.compareAndSet(false,true)) return; login.close(); loginTimeout.interrupt(); transport.closeAsync(); }
	private void stopProcess() { closed.set(true); login.close(); loginTimeout.interrupt(); process.close(); }
}
