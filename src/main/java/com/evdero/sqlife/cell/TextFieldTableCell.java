/*
 * Edits a table value in a text field that appears only while editing; otherwise the cell shows
 * the value's converted text with line breaks flattened to spaces. A StringConverter turns values
 * into text and back. Commits come from Enter, from losing focus after a change, or from the
 * optional detail dialog. A change flag, set by a listener on the field and cleared at each edit
 * start, decides whether losing focus commits. All cells share one static text area and one lazily
 * built modal dialog for editing the full text.
 */
package com.evdero.sqlife.cell;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.UIUtil;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.StringConverter;

import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

/**
 * Table cell edited in a single-line text field; line breaks are shown as
 * spaces. Optionally offers a dialog for editing the full multi-line text.
 *
 * @param <S> the table row type
 * @param <T> the cell value type
 */
public class TextFieldTableCell<S,T> extends TableCell<S,T> {

    private TextField textField;
    private Button detailButton;
    /**
     * Static, so all instances share one text area and dialog; each opening reloads the area from
     * the clicking cell's item before showing.
     */
    private static final TextArea SHARED_TEXT_AREA = new TextArea();
    private static Dialog<String> sharedDialog;
    /**
     * Set on any text change and reset each time editing starts, so a loss of focus commits only
     * after the text changed in the current edit.
     */
    private final AtomicBoolean changed = new AtomicBoolean(false);
    private final StringChangeListener listener = new StringChangeListener(changed);
    private final StringConverter<T> converter;

    /**
     * Built once, owned by the window of the first cell that opens it, or unowned when that cell
     * has no scene. The theme is read from preferences on every showing, so a theme change applies
     * the next time the dialog opens. OK returns the area's text and Cancel returns null.
     */
    private static Dialog<String> createSharedDialog(Window owner) {

        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(ResourceBundleHolder.tr("Table.comment"));
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(owner);
        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.setContent(SHARED_TEXT_AREA);
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.setResizable(true);
        dialog.setWidth(600.0);
        dialog.setHeight(400.0);

        dialog.setOnShowing(e-> {
            String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
            UIUtil.applyThemeToScene(dialogPane, theme);
        });

        dialog.setResultConverter(b -> (b == ButtonType.OK) ? SHARED_TEXT_AREA.getText() : null);

        return dialog;
    }

    /**
     * Passes strings through unchanged, for columns whose values are already String.
     */
    public static final StringConverter<String> IDENTITY_CONVERTER = new StringConverter<String>() {
        @Override
        public String toString(String s) {
            return s;
        }
        @Override
        public String fromString(String s) {
            return s;
        }
    };

    public TextFieldTableCell(final StringConverter<T> converter, boolean detail) {
        this.converter = converter;
        // The display text tracks the item. "\r\n" is replaced first so a CRLF break becomes one
        // space, not two, and "a\r\nb" shows as "a b". A null item shows no text.
        itemProperty().addListener((obx, oldItem, newItem) -> {
            if (newItem == null) {
                setText(null);
            } else {
                setText(converter.toString(newItem).replace("\r\n", " ")
                        .replace("\n", " ").replace("\r", " "));
            }
        });
        setContentDisplay(ContentDisplay.TEXT_ONLY);

        if (detail) {
            detailButton = new Button("", Icons.of(MaterialDesignP.PENCIL));
            detailButton.setOnAction(e -> {
                SHARED_TEXT_AREA.setText(converter.toString(getItem()));
                // The caret goes to the end so typing continues after the existing text.
                SHARED_TEXT_AREA.positionCaret(SHARED_TEXT_AREA.getLength());

                if (sharedDialog==null) {
                    sharedDialog = createSharedDialog(getScene() == null ? null : getScene().getWindow());
                }

                // On OK the full text, line breaks kept, is committed first. The field then gets
                // the flattened line with the listener detached, so the change flag stays false
                // and a later loss of focus does not commit again.
                sharedDialog.showAndWait().ifPresent(s-> {
                    commitEdit(converter.fromString(s));
                    String line = s.replace("\r\n", " ")
                            .replace("\n", " ").replace("\r", " ");
                    textField.textProperty().removeListener( listener );
                    textField.setText(line);
                    textField.textProperty().addListener( listener );
                });
            });
        }

    }

    public static <S> TextFieldTableCell<S, String> createStringEditCell() {
        return new TextFieldTableCell<>(IDENTITY_CONVERTER, false);
    }

    public static <S> TextFieldTableCell<S, String> createStringEditCell(boolean detail) {
        return new TextFieldTableCell<>(IDENTITY_CONVERTER, detail);
    }

    @Override
    public void startEdit() {
        // Rows that are not editable never enter edit mode or build the editor.
        if (!getTableRow().isEditable()) {
            return;
        }

        // The editor is built once per cell; its text is refreshed from the current item each time
        // editing starts.
        if (textField == null) {
            textField = new TextField();

            String text = converter.toString(getItem());
            String line = null;
            if (text!=null) {
                line = text.replace("\r\n", " ").replace("\n", " ").replace("\r", " ");
            }

            textField.setText(line);

            textField.setOnAction(e -> commitEdit(converter.fromString(textField.getText())));

            textField.textProperty().addListener( listener );

            textField.focusedProperty().addListener((ov, oldValue, newValue) -> {
                if (!newValue && changed.get()) {
                    commitEdit(converter.fromString(textField.getText()));
                }
            });

            // The filter runs before the field handles the key. Escape restores the item's text
            // and cancels; Up and Down move the selection to the row above or below in this
            // column. Each of these keys is consumed so the field does not act on it.
            textField.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == KeyCode.ESCAPE) {
                    textField.setText(converter.toString(getItem()));
                    cancelEdit();
                    e.consume();
                } else if (e.getCode() == KeyCode.UP) {
                    getTableView().getSelectionModel().clearAndSelect(
                            getIndex() -1, getTableColumn());
                    e.consume();
                } else if (e.getCode() == KeyCode.DOWN) {
                    getTableView().getSelectionModel().clearAndSelect(
                            getIndex() + 1, getTableColumn());
                    e.consume();
                }
            });
        }

        String current = converter.toString(getItem());
        // The text is refreshed before the flag is reset, so loading the item's text does not
        // count as a user change.
        textField.setText(current == null ? null
                : current.replace("\r\n", " ").replace("\n", " ").replace("\r", " "));
        changed.set(false);

        super.startEdit();

        // Empty cells enter edit mode but get no editor graphic.
        if (! isEmpty()) {
            if (detailButton!=null) {
                HBox box = new HBox(textField, detailButton);
                box.setSpacing(5);
                HBox.setHgrow(textField, Priority.ALWAYS);
                setGraphic(box);
            } else {
                setGraphic(textField);
            }

            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        textField.selectAll();
        textField.requestFocus();

    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setContentDisplay(ContentDisplay.TEXT_ONLY);
    }

    @Override
    public void commitEdit(T newValue) {

        // super.commitEdit does nothing while the cell is not editing, as when the dialog commits
        // outside edit mode, so the edit-commit event is fired on the column here; an unchanged
        // value fires nothing. While editing, super.commitEdit fires the event itself.
        if (!isEditing() && !Objects.equals(newValue, getItem())) {
            TableView<S> table = getTableView();
            if (table != null) {
                TableColumn<S, T> column = getTableColumn();
                TableColumn.CellEditEvent<S, T> event = new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, getIndex(), column), TableColumn.editCommitEvent(), newValue);
                Event.fireEvent(column, event);
            }
        }

        super.commitEdit(newValue);
        // Redraws the cell with the committed value at once, then switches back to showing text.
        updateItem(newValue, false);

        setContentDisplay(ContentDisplay.TEXT_ONLY);

    }

    /**
     * Null until the first startEdit on an editable row builds the field.
     */
    public Node getTextField() {
        return textField;
    }

    /**
     * Sets the shared flag on every text change, whatever the old and new text.
     */
    private static class StringChangeListener implements ChangeListener<String> {

        private final AtomicBoolean changed;

        public StringChangeListener(AtomicBoolean changed) {
            this.changed = changed;
        }

        @Override
        public void changed(ObservableValue<? extends String> ov, String t, String t1) {
            changed.set(true);
        }

    }

}
