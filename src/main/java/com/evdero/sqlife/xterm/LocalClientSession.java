/*
 * Runs one local client process in a pseudo-terminal and ties it to login handling and a terminal
 * transport. Output from the process goes to ClientLogin, and user input is accepted only after
 * the login reports ready. start must be called to begin reading and to arm a 45-second login
 * timer, and a separate thread waits for the process to exit and reports its code. A shared closed
 * flag stops further sends once it is set.
 */
package com.evdero.sqlife.xterm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jline.terminal.Size;

public final class LocalClientSession implements ClientSession {
    private final ClientProcess process;
    private final TerminalTransport transport;
    private final ClientLogin login;
    private final Thread timeout;
    private final AtomicBoolean closed = new AtomicBoolean();

    public LocalClientSession(LocalClientConfig cfg, String prompt, Consumer<String> output, Runnable ready,
                              Consumer<String> error, Consumer<Integer> exit) throws IOException {
        var command = new ArrayList<String>();
        command.add(cfg.executable().toString());
        command.addAll(cfg.arguments());
        // The terminal starts at 100 columns by 30 rows until resize is called.
        process = ClientProcess.start(command.toArray(String[]::new), cfg.environment(), cfg.workingDirectory(),
                new Size(100, 30));
        try {
            // The login writes through sendLogin, which skips the ready check so the password can
            // be sent before the session is ready; a failed login reports an error and closes the
            // session.
            login = new ClientLogin(cfg, prompt, this::sendLogin, output, ready, () -> {
                error.accept("Tty.loginFailed");
                close();
            });
            transport = new TerminalTransport(
                    process.getMasterInput(),
                    process.getMasterOutput(),
                    process.transportCharset(cfg.charset()),
                    login::accept,
                    login::endOfInput,
                    e -> error.accept("Tty.ioFailed"),
                    this::stop
            );
            // Created unstarted so the wait only begins at start; the exit watcher, close and stop
            // interrupt it, which ends the sleep early.
            timeout = Thread.ofVirtual().name("client-login-timeout").unstarted(() -> {
                try {
                    Thread.sleep(45_000L);
                    login.timeout();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        } catch (RuntimeException | LinkageError e) {
            process.close();
            throw e;
        }
        // Started only after setup succeeds; when the process ends, the login timer is stopped
        // before the exit code is reported.
        Thread.ofVirtual().name("client-exit").start(() -> {
            try {
                int code = process.waitFor();
                timeout.interrupt();
                exit.accept(code);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) { error.accept("Tty.ioFailed"); close(); }
        });
    }

    @Override
    public void start() {
        if (closed.get()) return;
        transport.start();
        timeout.start();
    }

    private boolean sendLogin(String text) {
        if (closed.get()) return false;
        return transport.send(text);
    }

    @Override
    public boolean send(String text) { return login.isReady() && sendLogin(text); }

    @Override
    public boolean isReady() { return !closed.get() && login.isReady() && !transport.isClosed(); }

    @Override
    public void resize(int cols, int rows) {
        // The resize runs as a task on the transport, and an IOException is rethrown from that
        // task as UncheckedIOException.
        transport.execute(() -> {
            if (!closed.get()) {
                try {
                    process.setSize(new Size(cols, rows));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
    }

    @Override
    public void close() {
        // compareAndSet makes repeated calls do nothing; the transport is closed asynchronously,
        // and stop is the callback handed to it.
        if (closed.compareAndSet(false, true)) {
            login.close();
            timeout.interrupt();
            transport.closeAsync();
        }
    }

    /**
     * Unlike close, this sets the flag unconditionally and closes the process directly.
     */
    private void stop() {
        closed.set(true);
        login.close();
        timeout.interrupt();
        process.close();
    }
}
