/*
 * Feedback form that takes an email and a message and files them as a ticket through
 * IssueTicketService. After FXML loading, initialize limits the email to 100 characters and the
 * content to 5000, keeps a character counter up to date, and prefills the email from preferences.
 * Submitting checks both fields, disables the button, and runs the submission on the shared
 * executor. It then reports the ticket number or a failure on the FX thread, and calls
 * ticketsChanged only when the ticket was also saved.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.logging.GitHubIssueAppender;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.bg.IssueTicketService;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.textfield.CustomTextField;

import static com.evdero.common.ResourceBundleHolder.tr;

@Slf4j
public class FeedbackWindow extends VBox {

    /**
     * Longer content is cut to this length by the text listener, and the counter shows it as the
     * maximum.
     */
    private static final int MAX_CONTENT_LENGTH = 5000;

    /**
     * Called after a submission whose ticket was saved; the no-argument constructor supplies a
     * no-op.
     */
    private final Runnable ticketsChanged;

    @FXML
    private CustomTextField tfEmail;
    @FXML
    private TextArea taContent;
    @FXML
    private Button btnSubmit;
    @FXML
    private Label lbStatus;
    @FXML
    private Label lbCharCount;

    public FeedbackWindow() {
        this(() -> {
        });
    }

    public FeedbackWindow(Runnable ticketsChanged) {
        this.ticketsChanged = ticketsChanged;
        var fxmlLoader = new FXMLLoader(getClass().getResource("feedback-window.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    private void initialize() {
        UIUtil.setupClearButtonField(tfEmail);
        // Setting the truncated text fires this listener again with the shorter value, which then
        // passes the check.
        tfEmail.textProperty().addListener((obs, oldV, newV) -> {
            if (newV.length() > 100) {
                tfEmail.setText(newV.substring(0, 100));
            }
        });
        lbCharCount.setText(tr("Feedback.charCount").formatted(0, MAX_CONTENT_LENGTH));
        // Truncation fires the listener again, and the else branch of that second call updates the
        // counter. Pasting 5200 characters leaves 5000 in the field and shows 5000 of 5000.
        taContent.textProperty().addListener((obs, oldV, newV) -> {
            if (newV.length() > MAX_CONTENT_LENGTH) {
                taContent.setText(newV.substring(0, MAX_CONTENT_LENGTH));
            } else {
                lbCharCount.setText(tr("Feedback.charCount").formatted(newV.length(), MAX_CONTENT_LENGTH));
            }
        });

        tfEmail.setText(DesktopApp.prefs.getProperty("license.email", ""));
    }

    @FXML
    private void onSubmitClick(ActionEvent ignoredEvent) {
        // Trimmed values are checked, so whitespace-only input counts as empty and shows a status
        // message without submitting.
        String email = tfEmail.getText().trim();
        String content = taContent.getText().trim();

        if (email.isEmpty()) {
            lbStatus.setText(tr("Feedback.emailEmpty"));
            return;
        }
        if (content.isEmpty()) {
            lbStatus.setText(tr("Feedback.contentEmpty"));
            return;
        }

        btnSubmit.setDisable(true);
        lbStatus.setText("");

        CompletableFuture.supplyAsync(() -> submitFeedback(email, content), ThreadPoolUtil.EXECUTOR)
                .whenComplete((result, e) -> Platform.runLater(() -> {
                    btnSubmit.setDisable(false);
                    // Success needs no exception and a ticket number. Both fields are cleared
                    // whether or not saving worked, and the saved flag picks the message and
                    // whether the callback runs.
                    if (e == null && result.number() != null) {
                        lbStatus.setText(tr(result.saved()
                                ? "Tickets.submitted"
                                : "Tickets.submittedSaveFailed").formatted(result.number()));
                        tfEmail.clear();
                        taContent.clear();
                        if (result.saved()) ticketsChanged.run();
                    } else {
                        lbStatus.setText(tr("Feedback.failed"));
                        if (e != null) log.warn("Failed to submit feedback", e);
                    }
                }));
    }

    /**
     * The title carries the email, and the Markdown body repeats the email above the content.
     */
    private IssueTicketService.SubmissionResult submitFeedback(String email, String content) {
        String title = "[Feedback] from %s".formatted(email);
        String body = """
                ## Feedback

                **From:** %s

                **Content:**

                %s""".formatted(email, content);

        return new IssueTicketService(
                DesktopApp.client, GitHubIssueAppender::configuredClient
        ).submit(title, body);
    }
}
