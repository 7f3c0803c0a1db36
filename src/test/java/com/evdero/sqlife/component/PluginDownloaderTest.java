/*
 * Compiles a plugin from the sources under stubs/plugin-catalog and serves it, with the catalog,
 * from a JDK HttpServer on loopback. Installs then go through a PluginDownloader built on the
 * JavaFX thread, whose private list and buttons are reached by reflection. setUp rewrites the
 * catalog's fixed base address to the server's real port, points user.home and the
 * sqlife.plugin.catalog property at the temporary directory and the server, and replaces
 * DesktopApp.pluginManager before the view is built. Both tests share one server, one view and one
 * error list, and they check the outcome through the view's list, plugin root and error events.
 */
package com.evdero.sqlife.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.dto.DbCfg;
import com.evdero.common.plugin.PluginCatalogItem;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.JdbcParser;
import com.evdero.sqlife.utils.PluginManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Installs the stand-in plugin of stubs/plugin-catalog (built here from its source) from a
 * catalog served on loopback, through the Plugins tab as the program runs it.
 */
class PluginDownloaderTest {

    private static HttpServer server;
    private static String savedHome;
    /**
     * Reflection in field reads the controls from this instance, so it must be set before items or
     * install are called.
     */
    private static PluginDownloader downloader;
    /**
     * ERROR events are added on the FX thread while waitFor reads the size on the test thread,
     * hence a concurrent list.
     */
    private static final List<String> errors = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        // This directory holds the compiled classes and the jar, and it also becomes user.home.
        Path work = Files.createTempDirectory("sqlife-plugins");
        Path jar = buildStubPlugin(work);
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every occurrence of the catalog's fixed base address is replaced, so its links point at
        // this server's port.
        String catalog = Files.readString(Path.of("stubs/plugin-catalog/catalog.json"))
                .replace("http://127.0.0.1:8765", base);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the catalog and the plugin jar are served; the jar is read from disk on each
            // request.
            byte[] body = path.equals("/catalog.json") ? catalog.getBytes()
                    : path.equals("/mariadb-url-parser.jar") ? Files.readAllBytes(jar) : null;
            // A length of -1 sends no body, so any other path gets an empty 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // The exchange is closed on both the 200 and 404 branches.
            exchange.close();
        });
        server.start();
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", work.toString());
        System.setProperty("sqlife.plugin.catalog", base + "/catalog.json");
        // The manager is replaced only after the home and catalog properties are in place.
        DesktopApp.pluginManager = new PluginManager();

        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            // runLater blocks for good if the earlier start failed
            Thread.startVirtualThread(() -> Platform.runLater(() -> started.complete(null)));
        }
        started.get(30, TimeUnit.SECONDS);
        downloader = onFx(() -> {
            PluginDownloader view = new PluginDownloader();
            // Each error event is recorded as text so tests can wait for a new one.
            view.addEventHandler(MessageEvent.ERROR, e -> errors.add(String.valueOf(e)));
            return view;
        });
        // The catalog holds two entries, and setup waits until the view's list shows both before
        // any test installs.
        waitFor(() -> items().size() == 2);
    }

    @AfterAll
    static void tearDown() {
        System.clearProperty("sqlife.plugin.catalog");
        // The home saved in setUp is restored; server.stop(0) then stops without waiting for open
        // exchanges.
        System.setProperty("user.home", savedHome);
        server.stop(0);
    }

    @Test
    void installsThePluginFromTheCatalog() throws Exception {
        install("mariadb-url");
        // The wait is for loaded, not only installed, because the parser below relies on the
        // plugin being active.
        waitFor(() -> items().stream().anyMatch(i -> i.id().equals("mariadb-url") && i.loaded()));
        // With the plugin loaded, JdbcParser takes host, port and database from the URL's
        // authority and path and the user from its query.
        DbCfg cfg = JdbcParser.parseJdbcUrl("jdbc:mariadb://db.local:3307/shop?user=ann&password=secret");
        assertEquals("06", cfg.getDbType());
        assertEquals("db.local", cfg.getDbHost());
        assertEquals(3307, cfg.getDbPort());
        assertEquals("shop", cfg.getDbSid());
        assertEquals("ann", cfg.getDbUser());
    }

    @Test
    void aPackageMissingOnTheServerIsNotInstalled() throws Exception {
        // Errors left by the other test are counted first, so only a new error ends the wait.
        int before = errors.size();
        install("missing-plugin");
        waitFor(() -> errors.size() > before);
        assertTrue(items().stream().noneMatch(i -> i.id().equals("missing-plugin") && i.installed()));
        // A failed download must leave no directory for the plugin under the plugin root.
        assertFalse(Files.exists(DesktopApp.pluginManager.getPluginRoot().resolve("missing-plugin")));
    }

    private static void install(String id) throws Exception {
        // An enabled refresh button is taken as the sign that the view is idle and ready for
        // another action.
        waitFor(() -> !onFx(() -> field("btnRefresh", Button.class).isDisabled()));
        onFx(() -> {
            @SuppressWarnings("unchecked")
            ListView<PluginCatalogItem> list = field("lvPlugins", ListView.class);
            // If no item has the id, nothing is selected, but the install button is still fired.
            list.getItems().stream().filter(i -> i.id().equals(id)).findFirst()
                    .ifPresent(list.getSelectionModel()::select);
            field("btnInstall", Button.class).fire();
            return null;
        });
    }

    /** Compiles stubs/plugin-catalog/src against the program's classes and packs the jar. */
    private static Path buildStubPlugin(Path work) throws IOException {
        // Under Maven the class path property may name only the test runner's jar, so the
        // program's own classes are added by location.
        Path src = Path.of("stubs/plugin-catalog/src");
        Path classes = Files.createDirectories(work.resolve("classes"));
        List<String> sources;
        try (Stream<Path> walk = Files.walk(src)) {
            // Every .java file under the source tree is compiled together.
            sources = walk.filter(p -> p.toString().endsWith(".java")).map(Path::toString).toList();
        }
        // The location of PluginManager's classes is converted from a URL through a URI to a path,
        // so escaped characters decode correctly.
        String classPath = System.getProperty("java.class.path") + java.io.File.pathSeparator
                + Path.of(URI.create(PluginManager.class.getProtectionDomain().getCodeSource().getLocation().toString()));
        String[] args = Stream.concat(Stream.of("-d", classes.toString(), "-cp", classPath),
                sources.stream()).toArray(String[]::new);
        // The system compiler exists only in a JDK; null streams mean the standard ones, and 0
        // means success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
        Path jar = work.resolve("mariadb-url-parser.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             Stream<Path> files = Stream.concat(Files.walk(classes), Files.walk(src.resolve("META-INF")))) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Compiled classes are stored relative to the classes directory, and META-INF
                // files relative to the source root, so both land at the top of the jar.
                Path root = file.startsWith(classes) ? classes : src;
                // Jar entry names use forward slashes, so Windows separators are replaced.
                out.putNextEntry(new JarEntry(root.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        return jar;
    }

    @SuppressWarnings("unchecked")
    private static List<PluginCatalogItem> items() throws Exception {
        // A copy is taken on the FX thread, so the caller reads a snapshot rather than the live
        // list.
        return onFx(() -> List.copyOf((List<PluginCatalogItem>) field("lvPlugins", ListView.class).getItems()));
    }

    private static <T> T field(String name, Class<T> type) throws Exception {
        Field f = PluginDownloader.class.getDeclaredField(name);
        f.setAccessible(true);
        // cast throws if the field holds another type, which surfaces a mismatch straight away.
        return type.cast(f.get(downloader));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms and throws an AssertionError after 20 seconds; the condition may
        // itself throw and fail the test.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // The FX thread completes the future with the result or the throwable, and the test thread
        // waits up to 30 seconds.
        return result.get(30, TimeUnit.SECONDS);
    }
}
