package com.evdero.sqlife.view;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.control.SqlArea;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import lombok.extern.slf4j.Slf4j;

/**
 * SQL code view dialog.
 * <p>
 * Shows the code read-only in a SQL Code Area with switchable line wrapping
 * and an optional save action.
 */
@Slf4j
public class CellViewSql extends VBox {

    @FXML
    private SqlArea sqlArea;
    
    @FXML
    private Button btnWrap;
    
    @FXML
    private Button btnUnwrap;
    
    @FXML
    private Button btnSave;
    
    private Runnable onSaveAction;

    public CellViewSql() {
        FXMLLoader loader = new FXMLLoader(
                getClass().getResource("view-sql.fxml"),
                ResourceBundleHolder.bundle
        );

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
        try {
            // Any missing or malformed preference, such as a null font size, falls back to
            // Monospace 14.
            String fontFamily = DesktopApp.prefs.getProperty("prefs.editor.font-family");
            int fontSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
            FontWeight fontWeight = FontWeight.findByName(DesktopApp.prefs.getProperty("prefs.editor.font-weight"));
            Font font = Font.font(fontFamily, fontWeight, fontSize);
            sqlArea.setFont(font);
        } catch (Exception e) {
            log.error("Failed to parse font size", e);
            Font font = Font.font("Monospace", FontWeight.NORMAL, 14.0);
            sqlArea.setFont(font);
        }
        
        // The area is read-only; the wrap and unwrap buttons only toggle line wrapping, and only
        // one of them is visible at a time.
        sqlArea.setEditable(false);
        sqlArea.setWrapText(true);
        
        // Text starts wrapped: hide wrap button, show unwrap button
        this.btnWrap.setVisible(false);
        this.btnUnwrap.setVisible(true);

        // ESC to close dialog
        this.setOnKeyPressed(event -> {
            if ("Esc".equals(event.getCode().getName())) {
                this.getScene().getWindow().hide();
            }
        });
    }

    /**
     * Wrap text in the SQL area
     */
    @FXML
    private void onBtnWrapClick(ActionEvent event) {
        sqlArea.setWrapText(true);
        this.btnWrap.setVisible(false);
        this.btnUnwrap.setVisible(true);
    }

    /**
     * Unwrap text in the SQL area (show horizontal scrollbar)
     */
    @FXML
    private void onBtnUnwrapClick(ActionEvent event) {
        sqlArea.setWrapText(false);
        this.btnWrap.setVisible(true);
        this.btnUnwrap.setVisible(false);
    }

    /**
     * Close the dialog and run the save action, if one is set
     */
    @FXML
    private void onBtnSaveClick(ActionEvent event) {
        // Without a save action the button does nothing and the dialog stays open.
        if (onSaveAction != null) {
            // The window is hidden before the action runs, so the action sees the dialog already
            // closed.
            this.getScene().getWindow().hide();
            onSaveAction.run();
        }
    }

    /**
     * Set SQL content to display in the editor.
     *
     * @param value SQL statement string
     */
    public void setContent(String value) {
        sqlArea.setText(value);
    }

    /**
     * Get the SqlArea component for external configuration
     */
    public SqlArea getSqlArea() {
        return sqlArea;
    }

    /**
     * Set action to be performed when save button is clicked
     */
    public void setOnSaveAction(Runnable onSaveAction) {
        this.onSaveAction = onSaveAction;
    }
}
