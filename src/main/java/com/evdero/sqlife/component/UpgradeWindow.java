/*
 * Shows a release-notes page next to a progress bar while it downloads the upgrade package for the
 * given version, then lets the user install it or cancel. initialize builds the changelog pane on
 * the Swing thread and, on the FX thread, turns the button into a cancel button and starts
 * download. download fetches the package on a pool thread, streams it into a temporary file and
 * posts progress back through Platform.runLater. On success it stores packagePath and turns the
 * button into an install button. onBtnInstallClick and cancel read the shared future and
 * packagePath to choose between cancelling, closing and running the install script.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.EvderoUtils;
import com.evdero.sqlife.utils.PlatformUtil;
import com.evdero.sqlife.utils.Rust;
import com.evdero.sqlife.utils.SmoothJEditorPane;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.WindowEvent;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.materialdesign2.MaterialDesignS;

@Slf4j
public class UpgradeWindow extends VBox {

    @FXML
    private Label lbPercent;

    @FXML
    private SwingNode swingNode;

    @FXML
    private Button btnInstall;

    @FXML
    private ProgressBar pbDownload;

    /**
     * Target release string, used only to build the package file name.
     */
    private final String version;
    /**
     * Absolute path of a finished download; it stays null until a download succeeds, which tells
     * the button handler to just close the window.
     */
    private String packagePath;
    /**
     * Handle on the running download, set by download; isDone on it decides whether the button
     * means cancel.
     */
    private BreakableFuture<Boolean> future;

    public UpgradeWindow(String version) {
        this.version = version;

        FXMLLoader loader = new FXMLLoader(getClass().getResource("upgrade-window.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        // Read on the FX thread and captured by the Swing task, which adds the dark body rule only
        // when the value is exactly "Dark".
        var theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
        // Swing components are created on the Swing event thread and only then handed to the
        // SwingNode.
        SwingUtilities.invokeLater(() -> {
            var upgradePane = new SmoothJEditorPane();
            upgradePane.setEditable(false);
            var editorKit = new HTMLEditorKit();
            var styleSheet = editorKit.getStyleSheet();
            styleSheet.addRule("body { font-size: 1.5em; }");
            if ("Dark".equals(theme)) {
                styleSheet.addRule("body { background: black; color: white; }");
            }
            upgradePane.setEditorKit(editorKit);
            upgradePane.setContentType("text/html");
            ((HTMLDocument) upgradePane.getDocument()).setAsynchronousLoadPriority(5);
            swingNode.setContent(new JScrollPane(upgradePane));
            try {
                upgradePane.setPage(EvderoUtils.serviceUrl() + "/sqlife/changelog.html");
            } catch (IOException e) {
                log.error("Failed to load release notes page", e);
            }
        });
        // Deferred to the FX thread, so the button already reads cancel when the download starts;
        // it keeps that label unless the download succeeds.
        Platform.runLater(() -> {
            btnInstall.setText(ResourceBundleHolder.tr("BtnCancel"));
            btnInstall.setGraphic(Icons.of(MaterialDesignS.STOP));
            download();
        });
    }

    /**
     * The task returns true on success and false on a non-200 reply, and it wraps IO or interrupt
     * failures in ValidationException; the completion handler reacts to all three outcomes.
     */
    private void download() {
        future = BreakableFuture.applyInterruptibleAsync(() -> {
            try (var httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build()) {
                String os = PlatformUtil.getPackageExt();
                // A null extension means no package format for this OS, and the task fails with
                // the UnsupportedOS message.
                if (null == os) {
                    throw new IllegalStateException(ResourceBundleHolder.tr("UnsupportedOS").formatted(System.getProperty("os.name")));
                }
                var baseName = "SQLife";
                // Both "aarch64" and "arm64" count as ARM; every other architecture gets the
                // x86_64 package.
                if ("aarch64".equals(System.getProperty("os.arch")) || "arm64".equals(System.getProperty("os.arch"))) {
                    baseName += "-arm64";
                } else {
                    baseName += "-x86_64";
                }
                // Example: version 2.1.0 on ARM with extension zip gives SQLife-arm64-2.1.0.zip.
                var filename = baseName + "-" + version + "." + os;
                var request = HttpRequest.newBuilder()
                        .uri(URI.create(EvderoUtils.serviceUrl() + "/binaries/" + filename))
                        .build();
                var downloadResponse = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
                // The client is built without a redirect policy, so a 3xx reply also lands here.
                if (downloadResponse.statusCode() != 200) {
                    log.error("Failed to upgrade, status code: {}", downloadResponse.statusCode());

                    Platform.runLater(() -> {
                        var alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle(ResourceBundleHolder.tr("Upgrade"));
                        alert.setHeaderText(null);
                        alert.setContentText(ResourceBundleHolder.tr("UpgradeFailed").formatted("Unknown error"));
                        alert.initOwner(getScene().getWindow());
                        alert.initModality(Modality.APPLICATION_MODAL);
                        alert.showAndWait();
                    });

                    // The completion handler returns on false without changing the button, so it
                    // still reads cancel.
                    return false;
                }

                // A missing Content-Length header gives 0, so the label then shows a total of 0
                // MB.
                final long totalSize = downloadResponse.headers().firstValueAsLong("Content-Length").orElse(0);
                // Whole megabytes, truncated: 5,500,000 bytes / 1024 / 1024 gives 5.
                int totalSizeInMb = (int) (totalSize / 1024 / 1024);
                // Create a temporary file to store the download data
                File tempFile = File.createTempFile("sqlife", "." + os);

                Platform.runLater(() -> pbDownload.setProgress(0));

                // The runLater tasks read the count later on the FX thread while this loop keeps
                // adding to it, so each update shows the latest total rather than the value at
                // posting time.
                final var downloadedSize = new AtomicLong(0);

                try (var fos = new FileOutputStream(tempFile);
                     var inputStream = downloadResponse.body()) {
                    // The 1 KB buffer means one progress update is queued for each chunk read.
                    byte[] buffer = new byte[1024];
                    int bytesRead;

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                        downloadedSize.addAndGet(bytesRead);
                        Platform.runLater(() -> {
                            int downloadedInMb = (int) (downloadedSize.get() / 1024 / 1024);
                            lbPercent.setText(downloadedInMb + "/" + totalSizeInMb + " MB");
                            pbDownload.setProgress((double) downloadedSize.get() / totalSize);
                        });
                    }
                }
                // The bar is set to full once the stream ends, whatever Content-Length said.
                pbDownload.setProgress(1.0);
                // Setting packagePath here is what lets the button run the installer later.
                packagePath = tempFile.getAbsolutePath();
                log.info("Downloaded upgrade package to {}", packagePath);
                return true;
            } catch (IOException | InterruptedException e) {
                throw new ValidationException(e);
            }
        }, ThreadPoolUtil.EXECUTOR);
        // The handler may run on a pool thread, so every UI change inside it goes through
        // runLater.
        future.whenComplete((b, e) -> {
            if (null != e) {
                // Cancellation can arrive directly or wrapped, so both the exception and its cause
                // are checked; a cancel shows no alert.
                if (e instanceof CancellationException || e.getCause() instanceof CancellationException) {
                    log.info("Cancel download");
                } else {
                    log.error("Exception when exporting data", e);
                    // The cause is preferred because task failures arrive wrapped, for example an
                    // IOException inside a ValidationException.
                    var errorMsg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                    Platform.runLater(() -> {
                        var alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle(ResourceBundleHolder.tr("Upgrade"));
                        alert.setHeaderText(null);
                        alert.setContentText(ResourceBundleHolder.tr("UpgradeFailed").formatted(errorMsg));
                        alert.initOwner(getScene().getWindow());
                        alert.initModality(Modality.APPLICATION_MODAL);
                        alert.showAndWait();
                    });
                }
                return;
            }

            // false means the non-200 branch has already shown its own alert.
            if (!b) {
                return;
            }

            // Only a successful download turns the button into install, with no icon, and fires a
            // TIP message event from this node.
            Platform.runLater(() -> {
                btnInstall.setText(ResourceBundleHolder.tr("BtnInstall"));
                btnInstall.setGraphic(null);
                fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DownloadSuccess")));
            });
        });
    }

    /**
     * While the future runs the button asks before cancelling, with no package it closes the
     * window, and otherwise it runs the install script and asks the main window to close.
     */
    @FXML
    public void onBtnInstallClick(ActionEvent e) {
        if (future != null && !future.isDone()) {
            var alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Upgrade"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("AskBeforeCancel"));
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.APPLICATION_MODAL);

            var response = alert.showAndWait();
            if (response.isPresent() && response.get() == ButtonType.OK) {
                // cancel(true) allows the download thread to be interrupted; the window hides only
                // after the user confirms.
                future.cancel(true);
                getScene().getWindow().hide();
            }
            return;
        }
        // Reached after a failed or cancelled download.
        if (packagePath == null) {
            getScene().getWindow().hide();
            return;
        }

        try {
            File tempScript = PlatformUtil.createScript(packagePath);
            // A null script means there is no installer script for this platform, so the package
            // is shown in the file explorer and the app stays open.
            if (tempScript == null) {
                // Reveal package in file explorer
                Rust.revealFolder(new File(packagePath));
                return;
            }

            Runtime.getRuntime().exec(new String[]{tempScript.getAbsolutePath()});
            getScene().getWindow().hide();
            Thread.sleep(2000);
        } catch (IOException | InterruptedException e2) {
            log.error("Failed to execute upgrade script", e2);
            var alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(ResourceBundleHolder.tr("Upgrade"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("UpgradeFailed").formatted(e2.getMessage()));
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.showAndWait();
            return;
        }
        // Firing WINDOW_CLOSE_REQUEST goes through the main window's close handlers instead of
        // exiting directly, so the app closes while the launched script runs.
        DesktopApp.mainWindow.getScene().getWindow().fireEvent(new WindowEvent(DesktopApp.mainWindow.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * Returns false, keeping the window open, when the user declines or dismisses the dialog;
     * otherwise it cancels any running download, hides the window and returns true.
     */
    public boolean cancel() {
        var alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(ResourceBundleHolder.tr("Upgrade"));
        alert.setHeaderText(null);
        alert.setContentText(ResourceBundleHolder.tr("AskBeforeCancel"));
        alert.initOwner(getScene().getWindow());
        alert.initModality(Modality.APPLICATION_MODAL);

        var response = alert.showAndWait();
        if (response.isEmpty() || response.get() != ButtonType.OK) {
            return false;
        }
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
        if (getScene() != null) {
            getScene().getWindow().hide();
        }
        return true;
    }
}
