/*
 * Shows a SQLite query plan as plain text only: the constructor loads the FXML with this object as
 * root and controller, and loadExplainData copies the plan text into the area, with no tree.
 */
package com.evdero.sqlife.component.sqlite;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Lombok generates getters for the class's fields, here the text area.
 */
@Getter
@Slf4j
public class ExplainSqliteView extends ExplainView {

    @FXML
    private TextArea taExplainText;

    public ExplainSqliteView() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("explain-sqlite-view.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @Override
    public void loadExplainData(ExplainData explainData) {
        taExplainText.setText(explainData.getPlainText());
    }
}
