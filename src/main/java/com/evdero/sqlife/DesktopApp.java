/*
 * Holds the program-wide state that every screen reaches through static fields, and drives
 * start-up and shutdown. JavaFX calls App.start, which runs init to load preferences, switch the
 * language and create the client, plugin, guide and state services. It then builds the main window
 * and shows the stage; App.stop saves state and ends the process. Preferences live in the static
 * prefs table: loadPrefs layers the user file over the bundled defaults, and savePrefs writes the
 * table back. Guide offers and update results reach the JavaFX thread through Platform.runLater
 * before any dialog opens.
 */
package com.evdero.sqlife;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.sqlife.autostart.AutoStartManager;
import com.evdero.sqlife.bg.AbstractClient;
import com.evdero.sqlife.bg.ClientProxy;
import com.evdero.sqlife.bg.JumpClient;
import com.evdero.sqlife.bg.LocalClient;
import com.evdero.sqlife.component.DbManager;
import com.evdero.sqlife.component.UpgradeWindow;
import com.evdero.sqlife.guide.GuideActivation;
import com.evdero.sqlife.guide.GuideActivationBatch;
import com.evdero.sqlife.guide.GuideCatalog;
import com.evdero.sqlife.guide.GuideExecutionMode;
import com.evdero.sqlife.guide.GuideService;
import com.evdero.sqlife.utils.EvderoUtils;
import com.evdero.sqlife.utils.LocalServer;
import com.evdero.sqlife.utils.McpAuditApproval;
import com.evdero.sqlife.utils.PluginManager;
import com.evdero.sqlife.utils.StateManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * The desktop program: holds the objects every screen shares and starts the main window.
 * It does not extend Application itself, so it starts with JavaFX on the plain classpath; the
 * nested {@link App} is the JavaFX application.
 */
@Slf4j
public class DesktopApp {

    /** Preferences: the bundled /config.properties defaults with ~/.sqlife/config.properties over them. */
    public static Properties prefs;
    /**
     * init assigns client, pluginManager, guideService, guideCatalog and stateManager. App.start
     * sets mainWindow only after init returns, so callbacks that can fire earlier check it for
     * null.
     */
    public static AbstractClient client;
    public static MainWindow mainWindow;
    public static PluginManager pluginManager;
    public static DbManager dbManager;
    public static GuideService guideService;
    public static GuideCatalog guideCatalog;
    public static StateManager stateManager;

    /**
     * Written on the JavaFX thread by offerGuides and read through the public
     * isGuideInteractionActive, hence volatile.
     */
    private static volatile boolean guideOfferShowing;

    public static void main(String[] args) {
        Application.launch(App.class, args);
    }

    public static Path prefsFile() {
        return Path.of(System.getProperty("user.home"), ".sqlife", "config.properties");
    }

    /**
     * Loads the preferences and creates the client, plugin manager, guide service and state
     * manager. Runs before the main window exists.
     */
    public static void init() throws Exception {
        // Created first so that later writes of the preferences file have a parent folder.
        Files.createDirectories(prefsFile().getParent());
        prefs = loadPrefs();
        // The language is switched before the client and services below are created.
        ResourceBundleHolder.changeLang(prefs.getProperty("prefs.generic.lang"));

        LocalClient localClient = new LocalClient();
        // A dynamic proxy implementing AbstractClient passes every call to ClientProxy.
        // ClientProxy holds both the local client and a JumpClient built on the local client's
        // cfgManager, and callers see only the AbstractClient interface.
        client = (AbstractClient) Proxy.newProxyInstance(AbstractClient.class.getClassLoader(),
                new Class<?>[]{AbstractClient.class},
                new ClientProxy(localClient, new JumpClient(localClient.cfgManager)));

        pluginManager = new PluginManager();
        pluginManager.scanInstalledPlugins();

        guideCatalog = GuideCatalog.load(GuideCatalog.class, "com/evdero/sqlife/guides/guide-index.yaml");
        // The guide service reports activation batches through offerGuides, which puts them in
        // front of the user.
        guideService = new GuideService(DesktopApp::offerGuides);
        stateManager = new StateManager();
        McpAuditApproval.install();
    }

    public static Properties loadPrefs() throws IOException {
        Properties defaults = new Properties();
        try (InputStream in = DesktopApp.class.getResourceAsStream("/config.properties")) {
            if (in != null) {
                defaults.load(in);
            }
        }
        Properties loaded = new Properties();
        // The defaults are copied into the table itself rather than set as its fallback, so
        // store() in savePrefs writes them to the user file too. Keys read from the file then
        // overwrite those copies. A missing resource or file leaves that layer empty.
        loaded.putAll(defaults);
        if (Files.isRegularFile(prefsFile())) {
            try (InputStream in = Files.newInputStream(prefsFile())) {
                loaded.load(in);
            }
        }
        return loaded;
    }

    public static synchronized void savePrefs() {
        // Called before init has loaded anything, there is nothing to write.
        if (prefs == null) {
            return;
        }
        try {
            // Failures are logged, not thrown, so callers such as stop and persistGuideState carry
            // on.
            Files.createDirectories(prefsFile().getParent());
            try (OutputStream out = Files.newOutputStream(prefsFile())) {
                prefs.store(out, "User Properties");
            }
        } catch (IOException e) {
            log.error("Failed to save preferences", e);
        }
    }

    /**
     * Marks a guide flag as done and writes the preferences at once.
     */
    public static void persistGuideState(String key) {
        // Needs init to have run, since prefs is used without a null check.
        prefs.setProperty(key, "true");
        savePrefs();
    }

    /**
     * True while a guide offer is on screen or a guide is running; tips stay away meanwhile.
     */
    public static boolean isGuideInteractionActive() {
        // The null test on guideService keeps this usable before init has created it.
        return guideOfferShowing || (guideService != null && guideService.activeExecutor().isPresent());
    }

    private static void offerGuides(GuideActivationBatch batch) {
        // The dialog work runs on the JavaFX thread, whichever thread delivered the batch.
        Platform.runLater(() -> {
            // An offer that arrives while another is showing, while a guide runs, or before the
            // window has a scene is dropped, not queued.
            if (mainWindow == null || mainWindow.getScene() == null || isGuideInteractionActive()) {
                return;
            }
            List<GuideActivation> activations = batch.activations();
            // Only the first activation of the batch is offered; the batch must hold at least one,
            // as getFirst throws on an empty list.
            GuideActivation activation = activations.getFirst();
            var offer = activation.script().offer();
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.initOwner(mainWindow.getScene().getWindow());
            alert.setHeaderText(null);
            // When the script has no offer, its own title and description keys are used instead.
            alert.setTitle(offer == null ? tr(activation.script().titleKey(), activation.script().id()) : tr(offer.titleKey(), activation.script().id()));
            alert.setContentText(offer == null ? tr(activation.script().descriptionKey(), "") : tr(offer.messageKey(), ""));
            // Set before showAndWait, whose nested event loop can deliver further batches; those
            // meet the check above and are dropped.
            guideOfferShowing = true;
            try {
                if (alert.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
                    // The provider is activated before the guide starts, and only when the user
                    // confirms with OK.
                    activation.provider().activate();
                    guideService.start(activation, GuideExecutionMode.NORMAL, null, null);
                }
            } finally {
                // Cleared in finally, so an exception from activate or start cannot leave later
                // offers blocked.
                guideOfferShowing = false;
            }
        });
    }

    /**
     * Asks the update service for the latest version. A silent check reports only a newer
     * version; a manual one also reports "up to date" and failures.
     */
    public static void checkUpdate(boolean silent) {
        // The request runs on the common fork-join pool; the UI is touched only inside
        // whenComplete, through runLater.
        CompletableFuture.supplyAsync(() -> {
            HttpRequest request = HttpRequest.newBuilder(URI.create(EvderoUtils.serviceUrl() + "/sqlife/version"))
                    .timeout(Duration.ofSeconds(30)).GET().build();
            try (HttpClient hc = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()) {
                HttpResponse<String> response = hc.send(request, HttpResponse.BodyHandlers.ofString());
                // Any status other than 200 counts as a failure, so an error page is never
                // compared as a version.
                if (response.statusCode() != 200) {
                    throw new IOException("HTTP " + response.statusCode());
                }
                return response.body().strip();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (IOException e) {
                // Checked exceptions are wrapped because the supplier cannot throw them, and the
                // IOException's message is kept.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }).whenComplete((latest, ex) -> Platform.runLater(() -> {
            if (ex != null) {
                log.warn("Update check failed", ex);
                if (!silent) {
                    // ex is the CompletionException around the IllegalStateException thrown above,
                    // so the cause's message is shown; for a 503 reply that is "HTTP 503".
                    String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                    showAlert(Alert.AlertType.ERROR, tr("Update.failed").formatted(msg));
                }
                return;
            }
            // Recorded only after a successful check, and only in memory; it reaches disk with the
            // next savePrefs.
            prefs.setProperty("update.check.last-date", LocalDate.now().toString());
            // Without the packaging property "0" is used, so any published version compares as
            // newer.
            String current = System.getProperty("jpackage.app-version", "0");
            // If the latest version is equal to or older than the running one, the check ends
            // here; a silent check shows nothing.
            if (compareVersions(latest, current) <= 0) {
                if (!silent) {
                    showAlert(Alert.AlertType.INFORMATION, tr("Update.latest").formatted(current));
                }
                return;
            }
            Alert ask = new Alert(Alert.AlertType.CONFIRMATION, tr("Update.available").formatted(latest, current));
            ask.setHeaderText(null);
            ask.setTitle(tr("Upgrade"));
            if (mainWindow != null && mainWindow.getScene() != null) {
                ask.initOwner(mainWindow.getScene().getWindow());
            }
            // The upgrade window opens only on OK, as an application-modal stage styled with the
            // current theme preference, Light by default.
            ask.showAndWait().filter(ButtonType.OK::equals).ifPresent(b -> {
                Stage stage = new Stage();
                stage.setTitle(tr("Upgrade"));
                stage.initOwner(mainWindow.getScene().getWindow());
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setScene(new Scene(new UpgradeWindow(latest)));
                UIUtil.applyThemeToScene(stage.getScene(), prefs.getProperty("prefs.generic.theme", "Light"));
                stage.show();
            });
        }));
    }

    /**
     * Compares dotted versions number by number, e.g. 1.10.0 is newer than 1.9.3.
     */
    static int compareVersions(String a, String b) {
        // Splitting on runs of non-digits drops separators and letters. For example, "v1.10.0-rc2"
        // gives 1, 10, 0, 2, with the leading empty piece filtered out. A digit run beyond int
        // range makes parseInt throw.
        int[] x = Arrays.stream(a.split("\\D+")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
        int[] y = Arrays.stream(b.split("\\D+")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
        // The shorter list is padded with zeros, so "1.2" equals "1.2.0". For 1.10.0 against
        // 1.9.3, the second position compares 10 with 9 and returns a positive result.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Uses show() rather than showAndWait, so the calling runLater task returns at once.
     */
    private static void showAlert(Alert.AlertType type, String text) {
        Alert alert = new Alert(type, text);
        alert.setHeaderText(null);
        alert.setTitle(tr("Upgrade"));
        if (mainWindow != null && mainWindow.getScene() != null) {
            alert.initOwner(mainWindow.getScene().getWindow());
        }
        alert.show();
    }

    public static class App extends Application {

        @Override
        public void start(Stage stage) throws Exception {
            // init runs here on the JavaFX thread, so the language and shared services are ready
            // before MainWindow is built.
            DesktopApp.init();

            mainWindow = new MainWindow();
            Scene scene = new Scene(mainWindow, 1280, 800);
            stage.setScene(scene);
            stage.setTitle("SQLife");
            InputStream icon = DesktopApp.class.getResourceAsStream("/sqlife.png");
            if (icon != null) {
                stage.getIcons().add(new Image(icon));
            }
            // Closing is vetoed when mainWindow.close() returns false.
            stage.setOnCloseRequest(e -> {
                if (!mainWindow.close()) {
                    e.consume();
                }
            });

            LocalServer.startIfEnabled();

            // The stage starts minimised only when the auto-start argument is among the raw
            // arguments and the minimise preference, which defaults to true, allows it.
            boolean autostarted = getParameters().getRaw().contains(AutoStartManager.AUTO_START_ARGUMENT);
            if (autostarted && Boolean.parseBoolean(prefs.getProperty("prefs.generic.minimize-on-startup", "true"))) {
                stage.setIconified(true);
            }
            stage.show();
        }

        @Override
        public void stop() {
            // parseBoolean treats a missing key as false, so recent files are saved only when the
            // preference is explicitly true.
            if (Boolean.parseBoolean(prefs.getProperty("prefs.generic.recent-files.saved"))) {
                mainWindow.saveToRecentFiles();
            }
            stateManager.cleanExit();
            LocalServer.stop();
            savePrefs();
            // The Swing pane of the upgrade window keeps the AWT threads alive after JavaFX exits.
            System.exit(0);
        }
    }
}
