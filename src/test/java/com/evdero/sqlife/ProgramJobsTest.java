/*
 * Runs program-level jobs against one DesktopApp, whose main window is shown, inside a temporary
 * home. start opens a loopback HttpServer that answers the version path with "1.0.0" and whatever
 * status versionStatus holds, then points the service.url preference at it before the main window
 * is built. The tests cover the shipped guide, guide failures, sharing a query result as an HTML
 * page through LocalServer, and the update check. The helpers call code on the FX thread (onFx),
 * read private fields by reflection (field) and poll conditions with a deadline (waitFor). stop
 * shuts down both servers after all tests.
 */
package com.evdero.sqlife;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.component.FastDataView;
import com.evdero.sqlife.component.ShareWindow;
import com.evdero.sqlife.guide.GuideActivation;
import com.evdero.sqlife.guide.GuideCenter;
import com.evdero.sqlife.guide.GuideExecutionMode;
import com.evdero.sqlife.guide.GuideRunState;
import com.evdero.sqlife.guide.GuideScript;
import com.evdero.sqlife.guide.GuideScriptParser;
import com.evdero.sqlife.utils.LocalServer;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The desktop's program jobs as the main window joins them, in a fresh home directory: run the
 * shipped guide, share a result set as a page in the local share folder, check for updates
 * against a loopback stand-in of the update service.
 */
class ProgramJobsTest {

    /**
     * Temporary home set as user.home; the share folder and the SQLite-style database file are
     * created under it.
     */
    private static Path home;
    /**
     * Serves the version endpoint that checkUpdate calls, from a free loopback port.
     */
    private static HttpServer updates;
    /**
     * Volatile because the test thread writes it while the server's handler thread reads it for
     * each request.
     */
    private static volatile int versionStatus = 200;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("sqlife-program");
        System.setProperty("user.home", home.toString());
        // Port 0 takes any free port; a backlog of 0 uses the system default.
        updates = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        updates.createContext("/sqlife/version", exchange -> {
            byte[] body = "1.0.0".getBytes();
            // Sends the status from versionStatus with a fixed body length; the body is written
            // even when the status is 500.
            exchange.sendResponseHeaders(versionStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        updates.start();
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            // runLater blocks for good if the earlier start failed
            Thread.startVirtualThread(() -> Platform.runLater(() -> started.complete(null)));
        }
        started.get(30, TimeUnit.SECONDS);
        onFx(() -> {
            DesktopApp.init();
            // Points the update service at the loopback server, so the update check never leaves
            // this machine.
            DesktopApp.prefs.setProperty("service.url", "http://127.0.0.1:" + updates.getAddress().getPort());
            DesktopApp.mainWindow = new MainWindow();
            Stage stage = new Stage();
            stage.setScene(new Scene(DesktopApp.mainWindow, 1024, 768));
            // Shown, unlike a bare scene, so the windows this test class opens have a showing main
            // window.
            stage.show();
            return null;
        });
    }

    @AfterAll
    static void stop() {
        // Stops with no delay for exchanges still running.
        updates.stop(0);
        // Stops the local share server that the share test started.
        LocalServer.stop();
    }

    @Test
    void theShippedGuideRunsOnTheConnectionForm() throws Exception {
        // Exactly one guide is shipped, with the id connection-name.
        assertEquals(List.of("connection-name"), DesktopApp.guideCatalog.scripts().stream().map(GuideScript::id).toList());
        GuideCenter center = onFx(() -> {
            GuideCenter view = new GuideCenter(DesktopApp.guideCatalog, DesktopApp.guideService);
            new Stage().setScene(new Scene(view));
            return view;
        });
        onFx(() -> {
            ((VBox) center.getCenter()).getChildren().stream().filter(Button.class::isInstance)
                    .map(Button.class::cast).findFirst().orElseThrow().fire();
            return null;
        });
        // Read by reflection because the label is a private field of GuideCenter.
        Label description = field(center, "description", Label.class);
        // The guide has finished once the description ends with the translated Done text.
        waitFor(() -> onFx(description::getText).endsWith(ResourceBundleHolder.tr("Guide.ConnectionName.Done")));
    }

    @Test
    void aGuideWhoseTargetIsMissingIsInterrupted() throws Exception {
        GuideScript script = GuideScriptParser.parse("""
                api-version: sqlife-guide/v1
                id: missing-target
                collection: connections
                component: DbManager
                title-key: t
                description-key: d
                steps:
                  - id: nowhere
                    target: {scope: current-mode, selector: "#noSuchField"}
                    behavior: {action: explain}
                """, "missing-target.yaml");
        // Uses the registered DbManager provider, so the run looks for "#noSuchField" inside the
        // current mode's form.
        var context = DesktopApp.guideService.providerFor("DbManager").orElseThrow();
        CompletableFuture<GuideRunState> end = new CompletableFuture<>();
        // Waits for any guide still running from an earlier test to finish, because start's result
        // must be present for orElseThrow below.
        waitFor(() -> DesktopApp.guideService.activeExecutor().isEmpty());
        DesktopApp.guideService.start(new GuideActivation(script, context.contextId(), context.provider()),
                GuideExecutionMode.NORMAL, state -> {
                    // Completes on either final state, so a run that completes fails the assertion
                    // at once instead of timing out.
                    if (state == GuideRunState.INTERRUPTED || state == GuideRunState.COMPLETED) {
                        end.complete(state);
                    }
                }, null).orElseThrow();
        assertEquals(GuideRunState.INTERRUPTED, end.get(20, TimeUnit.SECONDS));
    }

    @Test
    void aGuideScriptWithoutStepsIsRejected() {
        var error = assertThrows(IllegalArgumentException.class, () -> GuideScriptParser.parse("""
                api-version: sqlife-guide/v1
                id: empty
                collection: connections
                component: DbManager
                title-key: t
                description-key: d
                steps: []
                """, "empty.yaml"));
        // The error starts with the source name and the JSON-style path of the field that was
        // rejected.
        assertTrue(error.getMessage().startsWith("empty.yaml: $.steps"));
    }

    @Test
    void aResultSetIsSharedAsAPageInTheLocalShareFolder() throws Exception {
        Path shareFolder = home.resolve("share");
        DesktopApp.prefs.setProperty("prefs.share.default-folder", shareFolder.toString());
        // Opens a server socket on port 0 and closes it at once to find a port that is free at
        // this moment for the share server.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DesktopApp.prefs.setProperty("prefs.share.default-port", Integer.toString(free.getLocalPort()));
        }
        DbCfg cfg = DbCfg.createDbCfg("53", "share-test", null, 0, home.resolve("share.db").toString(), "", "", "1", 0, null);
        cfg.setId(UUID.randomUUID().toString());
        // The future returned by openDatabaseTab is awaited on the test thread, so the FX thread
        // stays free to complete it.
        onFx(() -> DesktopApp.mainWindow.openDatabaseTab(cfg)).get(30, TimeUnit.SECONDS);
        // getCurrentDatabase is private, so it is called by reflection; it returns an Optional.
        var current = MainWindow.class.getDeclaredMethod("getCurrentDatabase");
        current.setAccessible(true);
        Database database = onFx(() -> ((java.util.Optional<?>) current.invoke(DesktopApp.mainWindow)).map(Database.class::cast).orElseThrow());
        // A separate session is opened through the client to get an id to run the query with.
        String sessionId = DesktopApp.client.connect(cfg).getData();
        SqlWrapper sql = new SqlWrapper("select 1 as id, 'alpha' as name", List.of());
        Result<DbData> result = DesktopApp.client.execute(sessionId, sql);
        assertEquals(200, result.getCode());
        Set<String> hiddenHeaders = new HashSet<>();
        FastDataView dataView = onFx(() -> {
            // The view is built with the session, the SQL and an empty set of hidden headers, then
            // filled with the result rows.
            FastDataView view = new FastDataView(database, sessionId, sql, hiddenHeaders);
            view.loadTableData(result.getData());
            new Stage().setScene(new Scene(view));
            return view;
        });
        onFx(() -> {
            // Clicking Share opens the share window, whose root is read from the main window's
            // share stage next.
            view(dataView, "btnShare").fire();
            return null;
        });
        ShareWindow share = onFx(() -> (ShareWindow) DesktopApp.mainWindow.getShareWindowStage().getScene().getRoot());
        // The form's controls are disabled while the share runs and enabled again, on the FX thread.
        List<String> offFxChanges = new CopyOnWriteArrayList<>();
        onFx(() -> {
            field(share, "cbDuration", ComboBox.class).disableProperty().addListener((o, was, now) -> {
                // Records the name of any thread other than the FX thread that changes the disable
                // state.
                if (!Platform.isFxApplicationThread()) {
                    offFxChanges.add(Thread.currentThread().getName());
                }
            });
            field(share, "btnGenerate", Button.class).fire();
            return null;
        });
        ListView<?> urls = field(share, "lvUrl", ListView.class);
        // Polls until a URL appears; the items are copied on the FX thread so they aren't read
        // while they change.
        waitFor(() -> !onFx(() -> List.copyOf(urls.getItems())).isEmpty());
        assertEquals(List.of(), offFxChanges);
        String url = (String) onFx(() -> urls.getItems().getLast());
        Path page;
        try (Stream<Path> files = Files.walk(shareFolder)) {
            // Takes the first .html file found anywhere below the share folder.
            page = files.filter(p -> p.toString().endsWith(".html")).findFirst().orElseThrow();
        }
        assertTrue(Files.readString(page).contains("alpha"));
        // The URL ends with the share server's port, then "/share/", the page's folder and its
        // file name.
        assertTrue(url.endsWith(":" + LocalServer.getApp().port() + "/share/" + page.getParent().getFileName() + "/" + page.getFileName()));
        // HttpClient is AutoCloseable, so the client is closed when the block ends.
        try (HttpClient http = HttpClient.newHttpClient()) {
            HttpResponse<String> served = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + LocalServer.getApp().port()
                    + "/share/" + page.getParent().getFileName() + "/" + page.getFileName())).build(), HttpResponse.BodyHandlers.ofString());
            // Fetches the same path from the share server to check that the page is also served,
            // with status 200.
            assertEquals(200, served.statusCode());
            assertTrue(served.body().contains("alpha"));
        }
    }

    @Test
    void theUpdateCheckReportsTheLatestVersionOrTheFailure() throws Exception {
        // Sets the installed version to 1.0.0, the version the stub server returns; finally clears
        // it even if a wait times out.
        System.setProperty("jpackage.app-version", "1.0.0");
        try {
            versionStatus = 200;
            onFx(() -> {
                DesktopApp.checkUpdate(false);
                return null;
            });
            waitFor(() -> dialogTexts().contains("You have the latest version (1.0.0)."));
            // With status 500 the same check must show the failure dialog instead.
            versionStatus = 500;
            onFx(() -> {
                DesktopApp.checkUpdate(false);
                return null;
            });
            waitFor(() -> dialogTexts().contains("Checking for updates failed: HTTP 500"));
        } finally {
            System.clearProperty("jpackage.app-version");
        }
    }

    private static List<String> dialogTexts() throws Exception {
        // Collects the content text of every showing window whose root is a DialogPane.
        return onFx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> ((DialogPane) w.getScene().getRoot()).getContentText()).toList());
    }

    private static Button view(FastDataView view, String name) throws Exception {
        return field(view, name, Button.class);
    }

    private static <T> T field(Object owner, String name, Class<T> type) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return type.cast(f.get(owner));
    }

    /**
     * Checks the condition, then the 20-second deadline, then sleeps 100 ms, so a condition that
     * is already true never waits.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }

    /**
     * Same pattern as in the other tests, with a 30-second bound; a failure on the FX thread comes
     * back wrapped in an ExecutionException.
     */
    private static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }
}
