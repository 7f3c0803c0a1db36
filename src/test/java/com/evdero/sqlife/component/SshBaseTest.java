/*
 * Tests that run SSH, SFTP and remote-script views against a live SSH server from the environment.
 * @BeforeAll skips the whole class when the host or password is missing, points user.home at a
 * fresh temporary folder, starts the toolkit and runs DesktopApp.init once. Each view test builds
 * its widgets on the FX thread through onFx, then waits with waitFor for the result of an
 * asynchronous step. Those waits poll every 200 ms, for up to 20 seconds, a check that onFxQuiet
 * runs on the FX thread, and any exception counts as not yet. Dialogs and context menus are found
 * through Window.getWindows() and filtered by owner, so windows left open by other tests are not
 * touched.
 */
package com.evdero.sqlife.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.SshServer;
import com.evdero.common.utils.AesUtils;
import com.evdero.sqlife.DesktopApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An SSH connection tab as the connection manager opens it (SshBase on a new-connection tab): the
 * console logs in and runs a command, and the SFTP browser uploads and downloads. Needs an SSH
 * server given by SQLIFE_SSH_HOST/PORT/USER/PASSWORD; skipped otherwise.
 */
class SshBaseTest {

    private static final String HOST = System.getenv("SQLIFE_SSH_HOST");

    @BeforeAll
    static void start() throws Exception {
        // An assumption that fails in @BeforeAll skips every test of the class, not just one.
        Assumptions.assumeTrue(HOST != null && System.getenv("SQLIFE_SSH_PASSWORD") != null, "SQLIFE_SSH_* not set");
        Path home = Files.createTempDirectory("sqlife-ssh-home");
        // Set before the toolkit and the application start, so any path they build from user.home
        // points into this empty folder.
        System.setProperty("user.home", home.toString());
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running in
            // this JVM.
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            // runLater blocks for good if the earlier start failed
            Thread.startVirtualThread(() -> Platform.runLater(() -> started.complete(null)));
        }
        // Fails the class if the toolkit is not ready within 30 seconds.
        started.get(30, TimeUnit.SECONDS);
        // A null pluginManager is taken to mean DesktopApp has not been initialised yet in this
        // JVM; otherwise init is not run a second time.
        if (DesktopApp.pluginManager == null) {
            onFx(() -> {
                DesktopApp.init();
                return null;
            });
        }
    }

    /**
     * The plain password goes on the DbCfg, while the SshServer gets it encrypted with AesUtils.
     * Host, port and user are copied from the DbCfg, and the port defaults to 22 when
     * SQLIFE_SSH_PORT is unset.
     */
    private static DbCfg cfg(String password) {
        // As SshMode.fillDbCfg builds it.
        DbCfg cfg = new DbCfg();
        cfg.setDbType("ssh");
        cfg.setDbName("loop");
        cfg.setDbHost(HOST);
        cfg.setDbPort(Integer.parseInt(System.getenv().getOrDefault("SQLIFE_SSH_PORT", "22")));
        cfg.setDbUser(System.getenv("SQLIFE_SSH_USER"));
        // The empty sid, key path and passphrase fill every field that password authentication
        // leaves unused.
        cfg.setDbSid("");
        cfg.setDbPwd(password);
        SshServer ssh = new SshServer();
        ssh.setHost(cfg.getDbHost());
        ssh.setPort(cfg.getDbPort());
        ssh.setUser(cfg.getDbUser());
        ssh.setAuthType("password");
        ssh.setPassword(AesUtils.encrypt(password));
        ssh.setKeyPath("");
        ssh.setKeyPassphrase("");
        ssh.setEnabled(true);
        cfg.setSshConfig(ssh);
        return cfg;
    }

    private static SshBase openBase(String password) throws Exception {
        // The tab sits in a TabPane inside a shown 1000 by 700 stage, so the SshBase has a scene
        // when it connects.
        SshBase base = onFx(() -> {
            Tab tab = new Tab("New Connection");
            TabPane pane = new TabPane(tab);
            Stage stage = new Stage();
            stage.setScene(new Scene(pane, 1000, 700));
            stage.show();
            SshBase b = new SshBase(tab);
            b.setDbCfg(cfg(password));
            return b;
        });
        // connect() runs off the FX thread and returns a future; if the login has not finished
        // within 30 seconds, the test fails.
        base.connect().get(30, TimeUnit.SECONDS);
        return base;
    }

    @Test
    void consoleLogsInAndRunsACommand() throws Exception {
        SshBase base = openBase(System.getenv("SQLIFE_SSH_PASSWORD"));
        // Child 1 of the SshBase is the TabPane holding its views; the first tab appears only
        // after the connect.
        TabPane views = (TabPane) base.getChildren().get(1);
        waitFor(() -> onFxQuiet(() -> !views.getTabs().isEmpty()));
        SshView view = onFx(() -> (SshView) views.getTabs().getFirst().getContent());
        // Debian's bash prompt reports "user@host: dir" as the terminal title once logged in.
        waitFor(() -> onFxQuiet(() -> view.terminalTitleProperty().get().contains("@")));
        onFx(() -> {
            // Each character goes to the view as its own KEY_TYPED event carrying that character.
            for (char c : "cd /tmp".toCharArray()) {
                Event.fireEvent(view, new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), "", KeyCode.UNDEFINED, false, false, false, false));
            }
            // ENTER is sent as a KEY_PRESSED event, not as a typed character.
            Event.fireEvent(view, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        // Both ":/tmp" and ": /tmp" are accepted, so either prompt spacing passes.
        waitFor(() -> onFxQuiet(() -> view.terminalTitleProperty().get().endsWith(":/tmp")
                || view.terminalTitleProperty().get().endsWith(": /tmp")));
        onFx(base::disconnect);
    }

    @Test
    void sftpBrowserUploadsAndDownloads() throws Exception {
        SshBase base = openBase(System.getenv("SQLIFE_SSH_PASSWORD"));
        TabPane views = (TabPane) base.getChildren().get(1);
        waitFor(() -> onFxQuiet(() -> !views.getTabs().isEmpty()));
        onFx(() -> {
            ((Button) ((ToolBar) base.getChildren().getFirst()).getItems().get(1)).fire();
            return null;
        });
        SftpView sftp = onFx(() -> (SftpView) views.getTabs().get(1).getContent());
        // Uploads are started only once the remote side reports that it is connected.
        waitFor(() -> onFxQuiet(() -> sftp.getRemoteView().isConnected()));

        Path local = Files.createTempDirectory("sftp-local");
        // The name carries System.nanoTime(), so files left in /tmp by earlier runs do not clash.
        Path up = Files.writeString(local.resolve("sqlife-up-" + System.nanoTime() + ".sql"), "select 1;\n");
        RemoteFileView remote = sftp.getRemoteView();
        onFx(() -> {
            remote.navigateTo("/tmp");
            return null;
        });
        // navigateTo may finish later; the upload waits until the remote view's current path is
        // "/tmp".
        waitFor(() -> onFxQuiet(() -> "/tmp".equals(remote.getCurrentPath())));
        onFx(() -> {
            remote.uploadFiles(List.of(up.toFile()));
            return null;
        });
        // The task list is checked by count: the upload must be the first and only task, and
        // completed.
        waitFor(() -> onFxQuiet(() -> sftp.getTasks().size() == 1 && sftp.getTasks().getFirst().getState() == SftpView.TaskState.COMPLETED));

        Path back = local.resolve("back.sql");
        onFx(() -> {
            remote.downloadPath(up.getFileName().toString(), back.toFile());
            return null;
        });
        // Both conditions are needed: the local file can exist before the second task, the
        // download, is reported completed.
        waitFor(() -> Files.exists(back) && onFxQuiet(() -> sftp.getTasks().size() == 2
                && sftp.getTasks().get(1).getState() == SftpView.TaskState.COMPLETED));
        assertEquals("select 1;\n", Files.readString(back));
        onFx(() -> {
            // The uploaded file is removed from /tmp after the round trip; the false argument is
            // passed as it stands.
            remote.deleteRemote(up.getFileName().toString(), false);
            return null;
        });
        onFx(base::disconnect);
    }

    @Test
    void remoteScriptNewFileOnAFolderRowGoesIntoThatFolder() throws Exception {
        // A nanoTime-based name keeps the created file unique in the shared /tmp folder.
        String name = "rsnew" + System.nanoTime() + ".sql";
        RemoteScriptView view = onFx(() -> {
            RemoteScriptView v = new RemoteScriptView();
            Stage stage = new Stage();
            stage.setScene(new Scene(v, 800, 900));
            stage.show();
            // Connects with the SshServer part of the same config that the SSH tab tests use,
            // giving "loop" as the name.
            v.connectTo(cfg(System.getenv("SQLIFE_SSH_PASSWORD")).getSshConfig(), "loop");
            return v;
        });
        // JSch asks about the unknown host key (and the missing known_hosts file).
        waitFor(() -> onFxQuiet(() -> {
            // Clicks OK on any open dialog owned by the view on every poll, until the view reports
            // it is connected.
            confirmDialogs(view);
            return view.isConnected();
        }));
        @SuppressWarnings("unchecked")
        TableView<RemoteScriptView.SftpEntry> files = (TableView<RemoteScriptView.SftpEntry>) view.lookup(".table-view");
        waitFor(() -> onFxQuiet(() -> files.getItems().stream().anyMatch(e -> e.getName().equals("tmp"))));
        // Right-click the /tmp row, choose New file and give the file its name.
        Platform.runLater(() -> rowMenu(view, "tmp").get(4).fire());
        waitFor(() -> onFxQuiet(() -> {
            for (Window w : Window.getWindows()) {
                // Only a DialogPane stage owned by the view's window is the new-file prompt; it
                // gets the name and is confirmed.
                if (w instanceof Stage s && s.getOwner() == view.getScene().getWindow() && s.getScene().getRoot() instanceof DialogPane pane) {
                    ((TextField) pane.lookup(".text-field")).setText(name);
                    confirmDialogs(view);
                    return true;
                }
            }
            return false;
        }));
        // Navigate into /tmp, once a refresh after the new file has listed its row again.
        waitFor(() -> onFxQuiet(() -> {
            // rowMenu throws while the tmp row is not listed; onFxQuiet turns that into false, so
            // this retries until the refreshed list shows the row.
            rowMenu(view, "tmp").get(1).fire();
            return true;
        }));
        waitFor(() -> onFxQuiet(() -> files.getItems().stream().anyMatch(e -> e.getName().equals(name))));
        Platform.runLater(() -> {
            // Scrolls to the new file and lays the table out, so that a row cell exists for it
            // before its menu is requested.
            files.scrollTo(files.getItems().stream().filter(e -> e.getName().equals(name)).findFirst().orElseThrow());
            files.layout();
            // Item 11 of the row menu; the wait below confirms the dialogs and expects the file to
            // be gone from the list.
            rowMenu(view, name).get(11).fire();
        });
        waitFor(() -> onFxQuiet(() -> {
            confirmDialogs(view);
            return files.getItems().stream().noneMatch(e -> e.getName().equals(name));
        }));
        onFx(() -> {
            view.disconnect();
            return null;
        });
    }

    @Test
    void wrongPasswordFailsTheConnect() throws Exception {
        SshBase base = onFx(() -> {
            Tab tab = new Tab("New Connection");
            // The TabPane only gives the tab a parent; no stage is shown for this failure case.
            new TabPane(tab);
            SshBase b = new SshBase(tab);
            b.setDbCfg(cfg("not-the-password"));
            return b;
        });
        // A failed login completes the future exceptionally, and get() wraps that cause in an
        // ExecutionException.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> base.connect().get(60, TimeUnit.SECONDS));
        assertNotNull(failed.getCause());
        // String.valueOf lets a cause with a null message fail the contains check instead of
        // throwing.
        assertTrue(String.valueOf(failed.getCause().getMessage()).contains("Auth fail"), failed.getCause().getMessage());
    }

    /** Requests the context menu of the file table's row with this name and returns its items. */
    private static List<MenuItem> rowMenu(RemoteScriptView view, String name) {
        // Throws NoSuchElementException when no rendered row holds the name, which callers inside
        // onFxQuiet treat as not ready.
        view.lookupAll(".table-row-cell").stream()
                .map(node -> (TableRow<?>) node)
                .filter(row -> row.getItem() instanceof RemoteScriptView.SftpEntry e && e.getName().equals(name))
                .findFirst().orElseThrow()
                .fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null));
        // Returns the items of the first ContextMenu window found; it throws if the event opened
        // no menu.
        return Window.getWindows().stream().filter(w -> w instanceof ContextMenu).map(w -> ((ContextMenu) w).getItems())
                .findFirst().orElseThrow();
    }

    /** Confirms the dialogs that the view has open, leaving other tests' windows alone. */
    private static void confirmDialogs(RemoteScriptView view) {
        // Iterates over a copy, since firing OK closes the window and changes the live window
        // list.
        for (Window w : List.copyOf(Window.getWindows())) {
            // Windows of other owners, such as another test's stages, are left alone.
            if (w instanceof Stage s && s.getOwner() == view.getScene().getWindow() && s.getScene().getRoot() instanceof DialogPane pane) {
                ((Button) pane.lookupButton(ButtonType.OK)).fire();
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20 second limit, checked between polls 200 ms apart.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(200);
        }
    }

    /**
     * Any exception counts as false, including an exception thrown by the check and the 60 second
     * timeout of onFx.
     */
    private static boolean onFxQuiet(Callable<Boolean> check) {
        try {
            return onFx(check);
        } catch (Exception e) {
            return false;
        }
    }

    private static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Throwable is caught, so assertion errors inside the action also reach the calling
        // thread.
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }
}
