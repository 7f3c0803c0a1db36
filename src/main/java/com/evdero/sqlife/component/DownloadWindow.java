/*
 * Downloads the upgrade package for one version, shows the changelog while it runs, and then
 * launches the installer. The constructor loads the FXML layout with this instance as both root
 * and controller, so initialize runs during construction. initialize fills an embedded Swing HTML
 * pane on the Swing thread and starts the download on the JavaFX thread. The download runs on a
 * shared executor as a cancellable future, streams the body to a temp file, and posts progress to
 * the JavaFX thread. The one button cancels while that future is unfinished, then installs the
 * recorded package or closes the window.
 */
package com.evdero.sqlife.component;

import com.evdero.common.io.BreakableFuture;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.EvderoUtils;
import com.evdero.sqlife.utils.PlatformUtil;
import com.evdero.sqlife.utils.SmoothJEditorPane;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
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

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;

import static com.evdero.common.ResourceBundleHolder.bundle;
import static com.evdero.common.ResourceBundleHolder.tr;
import static com.evdero.common.utils.ThreadPoolUtil.EXECUTOR;

@Slf4j
public class DownloadWindow extends VBox {

    @FXML
    private Label lbPercent;
    @FXML
    private SwingNode swingNode;

    @FXML
    private Button btnInstall;
    @FXML
    private ProgressBar pbDownload;

    /**
     * Release version placed in the requested package file name.
     */
    private final String version;
    /**
     * Absolute path of the temp file, set only after the whole body is written; while it is null,
     * the install button just closes the window.
     */
    private String packagePath;
    /**
     * Handle of the running download, null until download() runs; both onBtnInstallClick and
     * cancel() check it to decide whether to interrupt.
     */
    private BreakableFuture<Boolean> future;

    public DownloadWindow(String version) {
        this.version = version;
        // 加载FXML文件
        FXMLLoader loader = new FXMLLoader(getClass().getResource("download-window.fxml"), bundle);
        loader.setRoot(this); // 设置根节点为当前类实例
        loader.setController(this); // 设置控制器为当前类实例
        try {
            // FXMLLoader injects the fields and calls initialize here, so the download already
            // starts inside the constructor; an IOException is only logged and leaves the fields
            // null.
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        // The theme is read here, on the calling thread, and is then captured by the Swing task.
        String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
        // Load changelog page
        SwingUtilities.invokeLater(() -> {
            // Create a JEditorPane
            JEditorPane jEditorPane = new SmoothJEditorPane();
            jEditorPane.setEditable(false);
            // Set HTML content
            HTMLEditorKit kit = new HTMLEditorKit();
            StyleSheet styleSheet = kit.getStyleSheet();
            // HTMLEditorKit shares its default style sheet across kit instances, so these added
            // rules apply to every kit using it, not just this pane.
            styleSheet.addRule("body { font-size: 1.5em; }"); // Set font size to 1.5em
            if ("Dark".equals(theme)) {
                styleSheet.addRule("body { background: black; color: white; }");
            }
            jEditorPane.setEditorKit(kit);
            // Set content type
            jEditorPane.setContentType("text/html");
            ((HTMLDocument) jEditorPane.getDocument()).setAsynchronousLoadPriority(5);
            // Add the JEditorPane to a JScrollPane
            JScrollPane scrollPane = new JScrollPane(jEditorPane);
            // Set the content of the SwingNode
            swingNode.setContent(scrollPane);
            // Load the URL into the JEditorPane
            try {
                // A failed page load is only logged, and the download continues with an empty
                // changelog pane.
                jEditorPane.setPage(EvderoUtils.serviceUrl() + "/sqlife/changelog.html");
            } catch (IOException e) {
                log.error("Failed to load release notes page", e);
            }
        });

        // The button is switched to cancel mode before download() runs, so a click during the
        // download reaches the cancel branch of onBtnInstallClick.
        Platform.runLater(() -> {
            btnInstall.setText(tr("BtnCancel"));
            btnInstall.setGraphic(FontIcon.of(MaterialDesignS.STOP));
            // 下载版本
            download();
        });
    }

    /**
     * Any exception thrown by the task completes the future exceptionally, and whenComplete turns
     * it into an error alert; returning false means the task has already reported the failure
     * itself.
     */
    private void download() {
        future = BreakableFuture.applyInterruptibleAsync(() -> {
            try (HttpClient hc = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build()) {
                String packageExt = PlatformUtil.getPackageExt();
                // A null extension marks an unsupported platform, and its message reaches the user
                // through the whenComplete alert.
                if (packageExt == null) {
                    throw new IllegalStateException(tr("UnsupportedOS").formatted(System.getProperty("os.name")));
                }
                String appName = "SQLife";
                String appPackage;
                // Example: os.arch "aarch64", version "2.1.0" and extension "dmg" give
                // "SQLife-arm64-2.1.0.dmg"; every other architecture gets the x86_64 name.
                if ("aarch64".equals(System.getProperty("os.arch")) || "arm64".equals(System.getProperty("os.arch"))) {
                    appPackage = appName + "-arm64";
                } else {
                    appPackage = appName + "-x86_64";
                }
                String fileName = appPackage + "-" + version + "." + packageExt;
                HttpResponse<InputStream> response = hc.send(HttpRequest.newBuilder()
                                .uri(URI.create(EvderoUtils.serviceUrl() + "/binaries/" + fileName)).build(),
                        HttpResponse.BodyHandlers.ofInputStream());
                // A non-200 status is reported here with a fixed reason and returns false, so
                // whenComplete shows no second alert and does not switch to install mode.
                if (response.statusCode() != 200) {
                    log.error("Failed to upgrade, status code: {}", response.statusCode());
                    String reason = "Unknown error";
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle(tr("Upgrade"));
                        alert.setHeaderText(null);
                        alert.setContentText(tr("UpgradeFailed").formatted(reason));
                        alert.initOwner(getScene().getWindow());
                        alert.initModality(Modality.APPLICATION_MODAL);
                        alert.showAndWait();
                    });
                    return false;
                }
                // A missing Content-Length falls back to 0, which makes total 0 and the progress
                // ratio divide by zero.
                long contentLength = response.headers().firstValueAsLong("Content-Length").orElse(0);
                // Whole megabytes, truncated: 52,428,800 bytes gives 50, and anything under 1 MiB
                // gives 0.
                int total = (int) (contentLength / 1024 / 1024);
                // 下载升级包
                File file = File.createTempFile(appName.toLowerCase(), "." + packageExt);
                Platform.runLater(() -> pbDownload.setProgress(0));
                // An AtomicLong lets the queued lambdas read the running byte count, which a plain
                // local variable could not provide because lambdas need an effectively final
                // value.
                AtomicLong downloadedSize = new AtomicLong(0);
                try (FileOutputStream fos = new FileOutputStream(file); InputStream is = response.body()) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                        downloadedSize.addAndGet(bytesRead);
                        // One update is queued per chunk of up to 1 KiB, and each update reads the
                        // counter when it runs, not when it was queued.
                        Platform.runLater(() -> {
                            int value = (int) (downloadedSize.get() / 1024 / 1024);
                            lbPercent.setText(value + "/" + total + " MB");
                            pbDownload.setProgress((1.0 * downloadedSize.get()) / contentLength);
                        });
                    }
                }
                pbDownload.setProgress(1);
                // This is the only place packagePath is set, so it marks a fully written file.
                packagePath = file.getAbsolutePath();
                log.info("Downloaded upgrade package to {}", packagePath);
            } catch (IOException | InterruptedException e) {
                // The checked exception is wrapped so the task can throw it, and whenComplete then
                // prefers the cause's message.
                throw new ValidationException(e);
            }
            return true;
        }, EXECUTOR);

        future.whenComplete((aBoolean, throwable) -> {
            if (throwable != null) {
                // Cancellation can arrive either directly or as the cause of another exception,
                // and either way it is only logged, with no alert.
                if (throwable instanceof CancellationException || throwable.getCause() instanceof CancellationException) {
                    log.info("Cancel download");
                } else {
                    log.error("Exception when exporting data", throwable);
                    String msg = throwable.getCause() != null ? throwable.getCause().getMessage() : throwable.getMessage();
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle(tr("Upgrade"));
                        alert.setHeaderText(null);
                        alert.setContentText(tr("UpgradeFailed").formatted(msg));
                        alert.initOwner(getScene().getWindow());
                        alert.initModality(Modality.APPLICATION_MODAL);
                        alert.showAndWait();
                    });
                }
                return;
            }
            // False means a non-200 response whose alert was already shown.
            if (!aBoolean) {
                return;
            }
            // Switching the text back to install means the next click, now that the future is done
            // and packagePath is set, runs the installer branch.
            Platform.runLater(() -> {
                btnInstall.setText(tr("BtnInstall"));
                btnInstall.setGraphic(null);
                fireEvent(new MessageEvent(MessageEvent.TIP, tr("DownloadSuccess")));
            });
        });
    }

    /**
     * There are three cases: while the download is in progress, the click asks before cancelling;
     * with no package, it closes the window; otherwise it runs the generated script.
     */
    @FXML
    @SuppressWarnings("unused")
    public void onBtnInstallClick(ActionEvent event) {
        // 取消下载
        if (future != null && !future.isDone()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(tr("Upgrade"));
            alert.setHeaderText(null);
            alert.setContentText(tr("AskBeforeCancel"));
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.APPLICATION_MODAL);
            Optional<ButtonType> ret = alert.showAndWait();
            // Closing the dialog or choosing anything but OK leaves the download running.
            if (ret.isEmpty() || ret.get() != ButtonType.OK) {
                return;
            }
            // cancel(true) interrupts the download task, and whenComplete then logs the
            // cancellation.
            future.cancel(true);
            getScene().getWindow().hide();
            return;
        }
        if (packagePath == null) {
            getScene().getWindow().hide();
            return;
        }
        try {
            File installer = PlatformUtil.createScript(packagePath);
            // When no script is produced, the folder holding the package is opened instead and
            // this window stays open.
            if (installer == null) {
                Desktop.getDesktop().open(new File(packagePath).getParentFile());
                return;
            }
            // 运行安装程序
            Runtime.getRuntime().exec(new String[]{installer.getAbsolutePath()});
            getScene().getWindow().hide();
            // This waits 2 seconds on the calling thread before the main window's close request is
            // fired.
            Thread.sleep(2000);
        } catch (IOException | InterruptedException e) {
            log.error("Failed to execute upgrade script", e);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(tr("Upgrade"));
            alert.setHeaderText(null);
            alert.setContentText(tr("UpgradeFailed").formatted(e.getMessage()));
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.showAndWait();
            return;
        }
        // Firing a close request on the main window runs its close-request handlers, just as if
        // the user had closed it.
        DesktopApp.mainWindow.getScene().getWindow().fireEvent(
                new WindowEvent(DesktopApp.mainWindow.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * Returns false when the user declines and true otherwise; an unfinished download is
     * interrupted, and the window is hidden only when this node still has a scene.
     */
    public boolean cancel() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(tr("Upgrade"));
        alert.setHeaderText(null);
        alert.setContentText(tr("AskBeforeCancel"));
        alert.initOwner(getScene().getWindow());
        alert.initModality(Modality.APPLICATION_MODAL);
        Optional<ButtonType> ret = alert.showAndWait();
        if (ret.isEmpty() || ret.get() != ButtonType.OK) {
            return false;
        }
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
        if (getScene() == null) {
            return true;
        }
        getScene().getWindow().hide();
        return true;
    }
}
