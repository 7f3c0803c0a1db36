/*
 * Handles the password step of a database client's login by reading its output. Each chunk is
 * passed on to receive; the buffered text is stripped of terminal control codes and searched, the
 * password goes out on the first password prompt, and ready runs when the ready prompt follows.
 * Error lines, a second prompt, over 65,536 buffered characters, a failed send, a timeout or end
 * of input before readiness close it and run failure.
 */
package com.evdero.sqlife.xterm;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class ClientLogin implements AutoCloseable {
    private static final Pattern CONTROLS = Pattern.compile("\\x1b\\[[0-?]*[ -/]*[@-~]|\\x1b\\][^\\x07]*(?:\\x07|\\x1b\\\\)|\\x1b[()*+][0-9A-Za-z]"), ERROR = Pattern.compile("(?im)^(?:ERROR|FATAL|psql:|Sqlcmd:)");
    private final Pattern readyPrompt, passwordPrompt;
    private final Predicate<String> send;
    private final Consumer<String> receive;
    private final Runnable ready, failure;
    private final StringBuilder pending = new StringBuilder();
    private String password;
    private boolean sent, authenticated, closed;

    public ClientLogin(LocalClientConfig config, String password, Predicate<String> send, Consumer<String> receive, Runnable ready, Runnable failure) {
        this.readyPrompt = config.readyPrompt();
        this.passwordPrompt = config.passwordPrompt();
        this.password = password;
        this.send = send;
        this.receive = receive;
        this.ready = ready;
        this.failure = failure;
    }

    public synchronized void accept(String data) {
        if (closed) {
            return;
        }
        receive.accept(data);
        if (authenticated) {
            return;
        }
        pending.append(data);
        if (pending.length() > 65_536) {
            fail();
            return;
        }
        // Cursor-positioning sequences become line breaks, so a prompt drawn at a new screen
        // position starts a line for the ^ anchor in ERROR.
        String text = pending.toString().replaceAll("\\x1b\\[[0-9;]*[Hfd]", "\n");
        text = CONTROLS.matcher(text).replaceAll("").replace("\r", "");
        if (ERROR.matcher(text).find()) {
            fail();
            return;
        }
        if (passwordPrompt.matcher(text).find()) {
            // A password prompt after the password went out means it was rejected.
            if (sent) {
                fail();
                return;
            }
            sent = true;
            pending.setLength(0);
            String value = password;
            password = null;
            if (!send.test(value + "\r")) {
                fail();
            }
            return;
        }
        // A ready prompt counts only after the password was sent. Until then text keeps
        // accumulating, so a prompt split across chunks is still found.
        if (sent && readyPrompt.matcher(text).find()) {
            pending.setLength(0);
            authenticated = true;
            ready.run();
        }
    }

    public synchronized boolean isReady() {
        return authenticated && !closed;
    }

    public synchronized void timeout() {
        if (!authenticated && !closed) {
            fail();
        }
    }

    public synchronized void endOfInput() {
        if (!authenticated && !closed) {
            fail();
        }
    }

    /**
     * Closing first turns later accept calls into no-ops before the failure callback runs.
     */
    private void fail() {
        close();
        failure.run();
    }

    @Override
    public synchronized void close() {
        closed = true;
        password = null;
        pending.setLength(0);
    }
}
