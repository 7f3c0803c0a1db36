/*
 * Logs a SQL*Plus session in by reading its terminal output and typing the needed lines. States
 * advance from the first SQL> prompt, through the connect line and password, to a marker query
 * whose echoed result proves the connection; only then is ready run. Oracle or SQL*Plus errors, a
 * password-change prompt, an overlong buffer, a timeout or end of input move to CLOSED and run
 * failure once.
 */
package com.evdero.sqlife.xterm.oracle;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class SqlPlusLogin implements AutoCloseable {
	/**
	 * A colon, ASCII or full-width, followed only by whitespace at the end of the buffered text.
	 */
	private static final Pattern PASSWORD_PROMPT = Pattern.compile("[:：]\\s*$");
	private volatile State state = State.PROMPT;
	private final String connectCommand;
	private String password;
	private final Predicate<String> send;
	private final Consumer<String> receive;
	private final Runnable ready;
	private final Runnable failure;
	private final StringBuilder pending = new StringBuilder();
	// Echoed back by a query once the login succeeded
	private final String readyMarker = "SQLIFE_LOGIN_" + UUID.randomUUID().toString().replace("-", "");
	public SqlPlusLogin(String connectCommand, String password, Predicate<String> send, Consumer<String> receive, Runnable ready, Runnable failure, boolean ignored) { this(connectCommand,password,send,receive,ready,failure); }
	public SqlPlusLogin(String connectCommand, String password, Predicate<String> send, Consumer<String> receive, Runnable ready, Runnable failure) { this.connectCommand = connectCommand; this.password=password; this.send=send; this.receive=receive; this.ready=ready; this.failure=failure; }

	/**
	 * Output is always passed to receive, even during login, so the user sees it; only text not
	 * yet matched builds up in pending, capped at 65536 characters.
	 */
	public synchronized void accept(String chunk) {
		if (state == State.CLOSED) return;
		receive.accept(chunk);
		if (state == State.READY) return;
		if (pending.length()+chunk.length() > 65536) { fail(); return; }
		pending.append(chunk);
		// Cursor positioning becomes a line break, other escape sequences are dropped
		String text = pending.toString().replaceAll("\\x1B\\[[0-9;]*[Hfd]", "\n").replaceAll("\\x1B\\[[0-?]*[ -/]*[@-~]", "").replace("\r","");
		String stripped = text.stripTrailing();
		if (text.contains("ORA-") || text.contains("SP2-") || text.contains("Enter new password:")) { fail(); return; }
		switch (state) {
			case PROMPT -> {
				// set define off turns off ampersand substitution before the connect line;
				// clearing pending keeps this prompt from satisfying the later SQL> check.
				if (stripped.endsWith("SQL>")) { state=State.PASSWORD; pending.setLength(0); if(!send.test("set define off\r"+connectCommand)) fail(); }
			}
			case PASSWORD -> {
				if (PASSWORD_PROMPT.matcher(text).find()) { state=State.RESULT; if(!send.test(password+"\r")) fail(); }
			}
			case RESULT -> {
				if (stripped.endsWith("SQL>")) {
					state=State.VERIFY; pending.setLength(0);
					if(!send.test("select '"+readyMarker+"' from dual;\r")) fail();
				}
			}
			case VERIFY -> {
				// The echoed command line also holds the marker but inside quotes, so only the
				// result row equals it exactly; the password is dropped once login succeeds.
				if (text.lines().anyMatch(line -> line.strip().equals(readyMarker)) && stripped.endsWith("SQL>")) { pending.setLength(0); password=null; state=State.READY; ready.run(); }
			}
			default -> {
			}
		}
	}

	public synchronized void resize(int columns, int rows) {}

	public boolean isReady() { return state == State.READY; }

	public synchronized void timeout() { if (state!=State.READY && state!=State.CLOSED) fail(); }

	public synchronized void endOfInput() { if (state!=State.READY && state!=State.CLOSED) fail(); }

	private void fail() { state=State.CLOSED; pending.setLength(0); password=null; failure.run(); }

	@Override
	public synchronized void close() { state=State.CLOSED; password=null; pending.setLength(0); }

	private enum State { PROMPT, PASSWORD, RESULT, VERIFY, READY, CLOSED }
}
