/*
 * A table cell that edits a delimited string by picking entries from a multi-select list shown in
 * a popup under a text field. startEdit builds the text field once, opens the popup and preselects
 * the list entries found in the current value. It then attaches a selection listener that joins
 * the selected entries with the delimiter and commits the result. The text field commits its own
 * text on Enter or when it loses focus. commitEdit also fires the column's edit-commit event by
 * hand when the cell is no longer editing.
 */
package com.evdero.sqlife.cell;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.stage.Popup;
import javafx.util.Callback;

public class ListViewTableCell<S> extends TableCell<S, String> {

    private final ObservableList<String> items;
    private final String delimiter;
    private TextField textField;
    private Popup popup;
    private ListView<String> listView;
    private boolean textEditable;
    private ChangeListener<String> stringChangeListener;

    /**
     * The popup and list are built here, but the text field is only made on the first startEdit,
     * so textEditable set after construction still applies.
     */
    public ListViewTableCell(String delimiter, ObservableList<String> items) {
        this.items = items;
        this.delimiter = delimiter;
        createPopup();
    }

    private void createPopup() {
        listView = new ListView<>(items);
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // This listener is only attached in startEdit after createTextField, so textField is
        // non-null whenever it runs.
        stringChangeListener = (observable, oldValue, newValue) -> {
            final List<String> list = listView.getSelectionModel().getSelectedItems()
                .stream()
                .map(Object::toString).toList();
            // With nothing selected it falls back to the listener's new value; otherwise, for
            // example, selected entries a and c with delimiter "," become "a,c".
            if (list.isEmpty()) {
                textField.setText(newValue);
                commitEdit(newValue);
            } else {
                textField.setText(String.join(delimiter, list));
                commitEdit(String.join(delimiter, list));
            }
        };
        popup = new Popup();
        popup.setHeight(200);
        popup.getContent().add(listView);
        popup.setAutoHide(true);
    }

    @Override
    public void startEdit() {
        // Non-editable rows never enter edit mode and never open the popup.
        if (!getTableRow().isEditable()) {
            return;
        }
        super.startEdit();
        if (textField == null) {
            createTextField();
        }
        this.setGraphic(textField);
        textField.selectAll();
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        showPopup();

        // avoid triggering the listener while selecting the current values
        listView.getSelectionModel().selectedItemProperty().removeListener(stringChangeListener);
        listView.getSelectionModel().clearSelection();
        // The delimiter goes to String.split, so it is read as a regular expression; an empty item
        // yields one empty entry, which matches nothing in most lists.
        for (String selectedValue : getItemText().split(delimiter)) {
            listView.getSelectionModel().select(selectedValue);
        }
        // Re-adding the listener after preselection means only user changes trigger a commit.
        listView.getSelectionModel().selectedItemProperty().addListener(stringChangeListener);
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setContentDisplay(ContentDisplay.TEXT_ONLY);
        popup.hide();
    }

    @Override
    public void commitEdit(String newValue) {
        // Super.commitEdit has no effect outside edit mode, so a commit that comes after editing
        // has ended fires the edit-commit event directly, and only when the value changed.
        if (!isEditing() && !newValue.equals(getItem())) {
            TableView<S> table = getTableView();
            if (table != null) {
                TableColumn<S, String> column = getTableColumn();
                CellEditEvent<S, String> event = new CellEditEvent<>(table,
                    new TablePosition<>(table, getIndex(), column), TableColumn.editCommitEvent(),
                    newValue);
                Event.fireEvent(column, event);
            }
        }
        super.commitEdit(newValue);
        // Refreshes the text and graphic at once rather than waiting for the table to call
        // updateItem.
        updateItem(newValue, false);
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);

        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            // While editing the text field is the only thing shown, kept in step with the item;
            // otherwise the item is plain text.
            if (isEditing()) {
                if (textField != null) {
                    textField.setText(getItemText());
                }
                setGraphic(textField);
                setText(null);

                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            } else {
                setText(getItemText());
                setGraphic(null);

                setContentDisplay(ContentDisplay.TEXT_ONLY);
            }
        }
    }

    private void createTextField() {
        textField = new TextField(getItemText());
        // When not text-editable, the value can change only through list selection.
        textField.setEditable(this.textEditable);
        textField.setOnAction(e -> {
            this.setItem(textField.getText());
            commitEdit(textField.getText());
            popup.hide();
        });

        // Losing focus commits and closes the popup; gaining focus reopens it.
        textField.focusedProperty().addListener((obs, oldValue, newValue) -> {
            if (!newValue) {
                commitEdit(textField.getText());
                popup.hide();
            } else {
                showPopup();
            }
        });
    }

    private void showPopup() {
        // Without a scene there is no window to own the popup.
        if (getScene() == null) {
            return;
        }
        popup.show(getScene().getWindow());
        // Positioning runs later; localToScreen gives null when the field is not shown in a
        // window, and the popup is then hidden again.
        Platform.runLater(() -> {
            final Bounds bounds = textField.localToScreen(textField.getBoundsInLocal());
            if (bounds == null) {
                popup.hide();
                return;
            }
            popup.setAnchorX(bounds.getMinX());
            popup.setAnchorY(bounds.getMaxY());
            // The list matches the field's width and sits right below its bottom edge.
            listView.setPrefWidth(textField.getWidth());
            listView.setPrefHeight(Region.USE_COMPUTED_SIZE);
        });
    }

    private String getItemText() {
        return getItem() == null ? "" : getItem();
    }

    public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn(
        String delimiter, boolean textEditable, String... items) {
        // Each created cell gets its own observable list copied from the given items.
        return column -> {
            final ListViewTableCell<S> cell = new ListViewTableCell<>(delimiter, FXCollections.observableArrayList(items));
            cell.setTextEditable(textEditable);
            return cell;
        };
    }

    protected void setTextEditable(boolean textEditable) {
        this.textEditable = textEditable;
    }
}
