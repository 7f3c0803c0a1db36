package com.evdero.sqlife.utils;

import com.evdero.common.dto.DBSchema;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.ComboBoxListViewSkin;

import lombok.Getter;
import lombok.Setter;

public class SchemaChangeListener implements ChangeListener<String> {

    private final TextField editor;
    private final ComboBox<DBSchema> cbSchema;

    private final SortedList<DBSchema> sortedItems;

    @Getter
    @Setter
    private DBSchema lastSelectedItem;

    public SchemaChangeListener(ComboBox<DBSchema> cbSchema, SortedList<DBSchema> sortedItems) {
        this(cbSchema, sortedItems, false);
    }

    public SchemaChangeListener(ComboBox<DBSchema> cbSchema, SortedList<DBSchema> sortedItems, boolean isOnlyEdit) {
        this.cbSchema = cbSchema;
        this.editor = cbSchema.getEditor();
        this.sortedItems = sortedItems;

        // In edit-only mode neither focus listener is added, so the last selection is never put
        // back on blur.
        if (isOnlyEdit) {
            return;
        }

        cbSchema.getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                return;
            }

            // Text listening is switched off while the old item is selected again, so the editor
            // text changing does not clear the selection or reopen the popup.
            if (cbSchema.getSelectionModel().getSelectedItem() == null && getLastSelectedItem() != null) {
                // If the user has not selected any item, select the last selected item in the combobox when editor will lost focus
                cbSchema.getEditor().textProperty().removeListener(this);
                cbSchema.getSelectionModel().select(getLastSelectedItem());
                cbSchema.getEditor().textProperty().addListener(this);
            }
        });

        cbSchema.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                return;
            }

            // This covers focus leaving the whole combo box, for example when ESC closes the popup
            // without the editor losing focus first.
            if (cbSchema.getSelectionModel().getSelectedItem() == null && getLastSelectedItem() != null) {
                // If the user has not selected any item, select the last selected item in the combobox when combobox component will lost focus (like when press ESC and combobox will not display)
                cbSchema.getEditor().textProperty().removeListener(this);
                cbSchema.getSelectionModel().select(getLastSelectedItem());
                cbSchema.getEditor().textProperty().addListener(this);
            }
        });
    }

    @Override
    public void changed(ObservableValue<? extends String> observableValue, String oldSearch, String newSearch) {
        // The selection is read now but compared inside runLater, after the editor text has
        // settled.
        var selected = cbSchema.getSelectionModel().getSelectedItem();
        var selectedName = selected == null ? null : selected.getSchemaName();

        Platform.runLater(() -> {
            // If the text still equals the selected name, it came from choosing an item, so
            // selection and order are left alone.
            if (!Objects.equals(selectedName, editor.getText())) {
                if (selected != null && !Objects.equals(selectedName, editor.getText())) {
                    // If the user just typed something but has not selected anything, clear the selection
                    lastSelectedItem = selected;
                    cbSchema.getSelectionModel().clearSelection();
                }
                
                // Schemas whose name starts with the typed text go first
                sortedItems.setComparator((schema1, schema2) -> {
                    // A null newSearch or a null schema name would throw here.
                    boolean firstMatches = schema1.getSchemaName().toUpperCase().startsWith(newSearch.toUpperCase());
                    boolean secondMatches = schema2.getSchemaName().toUpperCase().startsWith(newSearch.toUpperCase());
                    if (firstMatches && !secondMatches) {
                        return -1;
                    } else if (secondMatches && !firstMatches) {
                        return 1;
                    } else {
                        return 0;
                    }
                });
            }

            // Open dropdown menu
            cbSchema.show();
            // "Scroll" to the top of the list view
            ListView<?> lv = (ListView<?>) ((ComboBoxListViewSkin<?>) cbSchema.getSkin()).getPopupContent().lookup(".list-view");
            if (lv != null) {
                lv.scrollTo(0);
            }
        });
    }
}
