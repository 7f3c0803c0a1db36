/*
 * Runs LocalClientSession against a live server named by SQLIFE_PG_URL and feeds everything the
 * client prints into a TerminalScreen that the test inspects through snapshots. The session takes
 * callbacks for output text, readiness, an error key and a code that is ignored here, and the
 * tests wait on futures completed by the ready and error callbacks. pgCfg skips a test through an
 * assumption when psql or the variable is missing.
 */
package com.evdero.sqlife.xterm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line tab's local client (TtyView starts it for PostgreSQL): psql logs in through the
 * pty and runs a shell command whose coloured output lands on the terminal screen. Needs psql and
 * SQLIFE_PG_URL (user and password sqlife); skipped otherwise.
 */
class LocalClientSessionTest {

    @TempDir
    Path dir;

    private static DbCfg pgCfg(String password) {
        String url = System.getenv("SQLIFE_PG_URL");
        // The assumption comes before any parsing, so a missing variable skips the test instead of
        // failing on null.
        Assumptions.assumeTrue(url != null && Files.isExecutable(Path.of("/usr/bin/psql")), "psql or SQLIFE_PG_URL missing");
        // Stripping the jdbc: prefix leaves a URI from which host, port and path can be read.
        URI uri = URI.create(url.substring("jdbc:".length()));
        DbCfg cfg = new DbCfg();
        cfg.setDbType("02");
        cfg.setDbHost(uri.getHost());
        cfg.setDbPort(uri.getPort());
        // The database name is the URL path without its leading slash.
        cfg.setDbSid(uri.getPath().substring(1));
        cfg.setDbUser("sqlife");
        cfg.setDbPwd(password);
        return cfg;
    }

    @Test
    void psqlRunsLsWithColours() throws Exception {
        Files.createDirectory(dir.resolve("scripts"));
        Files.writeString(dir.resolve("a.sql"), "select 1;\n");
        // A 100 by 30 screen whose replies to the host are discarded.
        TerminalScreen screen = new TerminalScreen(100, 30, s -> { });
        CompletableFuture<Void> ready = new CompletableFuture<>();
        CompletableFuture<String> error = new CompletableFuture<>();
        // Output arrives on the session's thread, so each write locks the screen, and the snapshot
        // below takes the same lock.
        try (var session = new LocalClientSession(LocalClientConfig.from(pgCfg("sqlife")), "sqlife",
                text -> { synchronized (screen) { screen.accept(text); } },
                () -> ready.complete(null), error::complete, code -> { })) {
            session.start();
            ready.get(30, TimeUnit.SECONDS);
            // psql's backslash-bang runs a shell command, --color=always forces colour codes, and
            // the carriage return submits the line as the Enter key would.
            assertTrue(session.send("\\! ls -1 --color=always " + dir + "\r"));
            long deadline = System.currentTimeMillis() + 15_000;
            int colouredRow = -1;
            // Polls every 200 ms for up to 15 seconds until a row starting with scripts has a
            // first cell whose foreground differs from the default.
            while (colouredRow < 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
                TerminalFrame frame;
                synchronized (screen) { frame = screen.viewportSnapshot(); }
                for (int r = 0; r < frame.rows && colouredRow < 0; r++) {
                    if (rowText(frame, r).startsWith("scripts")
                            && frame.cell(r, 0).foreground() != frame.defaultForeground) colouredRow = r;
                }
            }
            assertTrue(colouredRow >= 0, "directory listed in colour");
            // The error future must still be incomplete, so no error was reported during the run.
            assertTrue(!error.isDone(), () -> "no error: " + error.getNow(""));
        }
    }

    @Test
    void wrongPasswordFailsTheLogin() throws Exception {
        CompletableFuture<String> error = new CompletableFuture<>();
        try (var session = new LocalClientSession(LocalClientConfig.from(pgCfg("wrong")), "wrong",
                text -> { }, () -> { }, error::complete, code -> { })) {
            session.start();
            // A refused login reports the untranslated key Tty.loginFailed through the error
            // callback within 30 seconds.
            assertEquals("Tty.loginFailed", error.get(30, TimeUnit.SECONDS));
        }
    }

    @Test
    void missingPasswordIsRefusedBeforeStarting() {
        DbCfg cfg = new DbCfg();
        cfg.setDbType("02");
        cfg.setDbHost("127.0.0.1");
        cfg.setDbPort(5432);
        cfg.setDbSid("sqlife");
        cfg.setDbUser("sqlife");
        cfg.setDbPwd("");
        Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/psql")), "psql missing");
        // An empty password is rejected when the config is built, with the translated message,
        // before any session exists.
        var refused = assertThrows(IllegalArgumentException.class, () -> LocalClientConfig.from(cfg));
        assertEquals(ResourceBundleHolder.tr("Tty.noPassword"), refused.getMessage());
    }

    private static String rowText(TerminalFrame frame, int row) {
        StringBuilder text = new StringBuilder();
        for (int c = 0; c < frame.columns; c++) text.append(frame.cell(row, c).value());
        // Cell values are joined across every column, and strip removes the padding at both ends.
        return text.toString().strip();
    }
}
