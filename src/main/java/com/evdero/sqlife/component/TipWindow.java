/*
 * Shows a dialog that pages through tips one at a time, restoring the last viewed position and the
 * show-on-startup choice from prefs. The constructor loads the FXML with this object as root and
 * controller, and loading calls initialize to read the saved state and render the first tip. The
 * previous and next handlers move the index within bounds and re-render through updateDisplay.
 * Closing writes the index and checkbox state back to prefs.
 */
package com.evdero.sqlife.component;

import static com.evdero.common.ResourceBundleHolder.bundle;
import static com.evdero.common.ResourceBundleHolder.tr;
import static com.evdero.common.TipService.getTip;
import static com.evdero.common.TipService.getTipCount;
import static com.evdero.sqlife.DesktopApp.prefs;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TipWindow extends VBox {

    @FXML
    private Label lblTipIndex;

    @FXML
    private TextArea taTipContent;

    @FXML
    private Button btnPrevious;

    @FXML
    private Button btnNext;

    @FXML
    private CheckBox cbNeverShow;

    private int currentIndex = 0;

    public TipWindow() {
        // The bundle lets the FXML resolve its localized text; a load failure is only logged.
        var loader = new FXMLLoader(getClass().getResource("tip-window.fxml"), bundle);
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    private void initialize() {
        var tipCount = getTipCount();
        // With no tips the index stays 0, which avoids a modulo by zero.
        if (tipCount > 0) {
            try {
                // Modulo keeps a saved index in range if the tip count dropped, e.g. saved 7 with
                // 5 tips gives 2.
                currentIndex = Integer.parseInt(prefs.getProperty("prefs.tips.current-index", "0")) % tipCount;
            } catch (NumberFormatException e) {
                currentIndex = 0;
            }
        }

        // The checkbox is the inverse of show-on-startup, which defaults to true, and the listener
        // saves each toggle at once.
        cbNeverShow.setSelected(!Boolean.parseBoolean(prefs.getProperty("prefs.tips.show-on-startup", "true")));
        cbNeverShow.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                prefs.setProperty("prefs.tips.show-on-startup", "false");
            } else {
                prefs.setProperty("prefs.tips.show-on-startup", "true");
            }
        });

        updateDisplay();
    }

    private void updateDisplay() {
        var tipCount = getTipCount();
        if (tipCount == 0) {
            taTipContent.setText("");
            lblTipIndex.setText("");
            btnPrevious.setDisable(true);
            btnNext.setDisable(true);
            return;
        }

        taTipContent.setText(getTip(currentIndex));
        // Tip.index takes the 1-based position and the total, so index 2 of 5 tips gives 3 and 5.
        lblTipIndex.setText(tr("Tip.index").formatted(currentIndex + 1, tipCount));
        // The buttons are disabled at each end rather than wrapping around.
        btnPrevious.setDisable(currentIndex == 0);
        btnNext.setDisable(currentIndex == tipCount - 1);
    }

    @FXML
    private void onPreviousClick(ActionEvent event) {
        if (currentIndex > 0) {
            currentIndex--;
            updateDisplay();
        }
    }

    @FXML
    private void onNextClick(ActionEvent event) {
        if (currentIndex < getTipCount() - 1) {
            currentIndex++;
            updateDisplay();
        }
    }

    @FXML
    private void onCloseClick(ActionEvent event) {
        // Saves the zero-based index so the next open resumes on the same tip.
        prefs.setProperty("prefs.tips.current-index", String.valueOf(currentIndex));
        prefs.setProperty("prefs.tips.show-on-startup", String.valueOf(!cbNeverShow.isSelected()));
        ((Stage) getScene().getWindow()).close();
    }

}
