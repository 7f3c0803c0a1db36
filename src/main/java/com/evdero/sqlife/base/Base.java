/*
 * Contract for a recoverable database workspace tab. It connects asynchronously, reconnects, opens
 * editor files and reports its configuration, session and dialect. Its default renameBase swaps a
 * tab's label for an inline text field and restores the label when editing ends.
 */
package com.evdero.sqlife.base;

import com.evdero.common.cache.DiskCache;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.Script;
import com.evdero.common.io.BreakableFuture;
import com.evdero.sqlife.event.ViewEvent;
import com.evdero.web.base.JdbcAdapter;

import java.util.function.Function;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

public interface Base extends Recoverable {

    void setDbCfg(DbCfg dbCfg);

    /**
     * The default reports success without doing anything.
     */
    default boolean disconnect() {
        return true;
    }

    Tab createNewFile(String text, Function<String, Script> mappingFunction, boolean isDirectory, TabState tabState);

    @Override
    void setState(Recoverable.State state);

    SimpleBooleanProperty getClosableProperty();

    BreakableFuture<Void> connect();

    void reconnect();

    void restoreState();

    /**
     * Requires the tab's graphic to be a Label and the tab to sit in a TabPane, which receives a
     * ViewEvent.CHANGED after each commit.
     */
    default void renameBase(Tab tab) {
        Label label = (Label) tab.getGraphic();
        TextField tfName = new TextField(label.getText());
        tfName.onKeyPressedProperty().set(event -> {
            // Enter commits the edit. Blank text keeps the old name; other text is trimmed, e.g. "
            // Sales  " becomes "Sales".
            if ("Enter".equals(event.getCode().getName())) {
                if (!tfName.getText().isBlank()) label.setText(tfName.getText().trim());
                tab.setGraphic(label);
                tab.getTabPane().fireEvent(new ViewEvent(ViewEvent.CHANGED));
            }
        });
        tfName.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Losing focus commits the same way as Enter.
            if (!newValue) {
                if (!tfName.getText().isBlank()) label.setText(tfName.getText().trim());
                tab.setGraphic(label);
                tab.getTabPane().fireEvent(new ViewEvent(ViewEvent.CHANGED));
            }
        });
        tab.setGraphic(tfName);
        tfName.requestFocus();
    }

    String getSessionId();

    DbCfg getDbCfg();

    JdbcAdapter getDialect();

    TabPane getEditorTabPane();

    /**
     * The default means no routine cache is available.
     */
    default DiskCache getRoutineCache() {
        return null;
    }
}
