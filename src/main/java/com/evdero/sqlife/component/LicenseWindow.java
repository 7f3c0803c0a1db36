/*
 * A form that shows the activation state stored in preferences and checks a new email and key with
 * the licence service. Pressing the button runs the request on a background executor, and the
 * outcome comes back on the FX thread. There a confirmed pair is written to preferences and saved;
 * a rejection shows the service's reason in the status label. The request helper reports every
 * outcome as a return value: null for success, a message otherwise.
 */
package com.evdero.sqlife.component;

import com.evdero.common.utils.JsonUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.utils.EvderoUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * Shows the licence held in the preferences and sends a new email and key to the licence service.
 * Only a key the service confirms is written to "license.email" and "license.key".
 */
@Slf4j
public class LicenseWindow extends VBox {

    private final TextField tfEmail = new TextField();
    private final TextField tfKey = new TextField();
    private final Label lblStatus = new Label();
    private final Button btnActivate = new Button(tr("License.activate"));

    public LicenseWindow() {
        setPadding(new Insets(15));
        setSpacing(10);
        setPrefWidth(460);

        // Both fields start with the stored values, read once when the form is built.
        tfEmail.setText(DesktopApp.prefs.getProperty("license.email", ""));
        tfKey.setText(DesktopApp.prefs.getProperty("license.key", ""));
        tfEmail.setPromptText(tr("License.email"));
        tfKey.setPromptText(tr("License.key"));
        lblStatus.setWrapText(true);
        showStatus();

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.addRow(0, new Label(tr("License.email")), tfEmail);
        grid.addRow(1, new Label(tr("License.key")), tfKey);
        GridPane.setFillWidth(tfEmail, true);
        tfEmail.setPrefColumnCount(28);

        btnActivate.setDefaultButton(true);
        // The button stays disabled while either field is empty.
        btnActivate.disableProperty().bind(tfEmail.textProperty().isEmpty().or(tfKey.textProperty().isEmpty()));
        btnActivate.setOnAction(e -> activate());
        HBox buttons = new HBox(10, btnActivate);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        getChildren().addAll(lblStatus, grid, buttons);
    }

    private void showStatus() {
        String email = DesktopApp.prefs.getProperty("license.email");
        lblStatus.setText(email == null || email.isBlank()
                ? tr("License.status.none")
                : tr("License.status.active").formatted(email));
    }

    private void activate() {
        // Trimmed values are captured here so the background task and the saved preferences use
        // the same strings.
        String email = tfEmail.getText().trim();
        String key = tfKey.getText().trim();
        // A bound property cannot be set directly, so the binding is dropped while the request
        // runs and restored when it completes.
        btnActivate.disableProperty().unbind();
        btnActivate.setDisable(true);
        lblStatus.setText(tr("License.checking"));

        // The HTTP call runs off the FX thread; its result is null on success or the failure
        // reason.
        CompletableFuture.supplyAsync(() -> requestActivation(email, key), ThreadPoolUtil.EXECUTOR)
                .whenComplete((error, ex) -> Platform.runLater(() -> {
                    btnActivate.disableProperty().bind(tfEmail.textProperty().isEmpty().or(tfKey.textProperty().isEmpty()));
                    // An exception from the task takes precedence over the returned reason.
                    String message = ex != null ? ex.getMessage() : error;
                    if (message == null) {
                        // Only a confirmed key reaches preferences, and savePrefs persists it
                        // before the status is refreshed.
                        DesktopApp.prefs.setProperty("license.email", email);
                        DesktopApp.prefs.setProperty("license.key", key);
                        DesktopApp.savePrefs();
                        showStatus();
                    } else {
                        lblStatus.setText(tr("License.activate.failed").formatted(message));
                    }
                }));
    }

    /**
     * Returns null when the service confirms the key, otherwise the reason it gave.
     */
    private static String requestActivation(String email, String key) {
        String body = JsonUtils.toString(Map.of("email", email, "key", key));
        HttpRequest request = HttpRequest.newBuilder(URI.create(EvderoUtils.serviceUrl() + "/license/activate"))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        // Connecting may take up to 10 seconds, and the whole request up to 30 seconds.
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()) {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            Map<?, ?> result = JsonUtils.toObject(response.body(), Map.class);
            // Success needs HTTP 200 and a body whose "code" entry is the Integer 200.
            if (response.statusCode() == 200 && result != null && Integer.valueOf(200).equals(result.get("code"))) {
                return null;
            }
            // Otherwise the service's "msg" is returned, or the status line such as "HTTP 404"
            // when there is none.
            return result != null && result.get("msg") != null ? result.get("msg").toString() : "HTTP " + response.statusCode();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the executor thread still sees it.
            Thread.currentThread().interrupt();
            return e.getMessage();
        } catch (Exception e) {
            log.warn("Licence activation failed", e);
            // A message is always returned, falling back to the exception's simple class name.
            return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
    }
}
