/*
 * Displays a tree-table item as single-line text, with each kind of line break replaced by a
 * space, and edits it in a TextField, optionally beside a button that opens a modal dialog for the
 * full multi-line value. startEdit builds the field once, loads the current item without tripping
 * the change flag, and swaps the editor in as the graphic. Commits come from Enter, from focus
 * loss after a change, or from the dialog's OK, and all of them end in commitEdit. The change flag
 * is shared between the cell and its text listener, while one text area and one dialog are shared
 * by every cell.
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
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableColumn.CellEditEvent;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.StringConverter;

import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

public class TextFieldTreeTableCell<S, T> extends TreeTableCell<S, T> {

    private TextField textField;
    private Button detailButton;
    /**
     * One text area shared by every cell instance and used as the content of the shared dialog;
     * each detail click overwrites its text.
     */
    private static final TextArea SHARED_TEXT_AREA = new TextArea();
    /**
     * Created lazily by the first detail click and reused for later clicks, so its owner is the
     * window of the cell that opened it first.
     */
    private static Dialog<String> sharedDialog;

    /**
     * Set by the text listener on any text change and reset each time editing starts, so a focus
     * loss commits only after the text changed in the current edit.
     */
    private final AtomicBoolean changed = new AtomicBoolean(false);

    private final StringChangeListener listener = new StringChangeListener(changed);

    /**
     * The result converter returns the area's text only on OK, so Cancel or closing makes
     * showAndWait return an empty Optional.
     */
    private static Dialog<String> createSharedDialog(Window owner) {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(ResourceBundleHolder.tr("Table.comment"));
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(owner);

        dialog.getDialogPane().setContent(SHARED_TEXT_AREA);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.setResizable(true);
        dialog.setWidth(600);
        dialog.setHeight(400);
        // The theme is read from preferences each time the dialog shows, so a theme changed after
        // creation is still applied.
        dialog.setOnShowing(e -> {
            String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
            UIUtil.applyThemeToScene(dialog.getDialogPane(), theme);
        });
        dialog.setResultConverter(btn -> btn == ButtonType.OK ? SHARED_TEXT_AREA.getText() : null);

        return dialog;
    }

    /**
     * Maps in both directions: toString for display and editing, fromString when committing.
     */
    private final StringConverter<T> converter;

    public TextFieldTreeTableCell(StringConverter<T> converter, boolean detail) {
        this.converter = converter;
        // Keeps the display text in step with the item; "a\r\nb\nc" shows as "a b c", so a
        // multi-line value fits one row.
        this.itemProperty().addListener((ov, oldValue, newValue) -> {
            if (newValue == null) {
                setText(null);
            } else {
                setText(converter.toString(newValue).replace("\r\n", " ").replace("\n", " ").replace("\r", " "));
            }
        });
        setContentDisplay(ContentDisplay.TEXT_ONLY);
        if(detail) {
            detailButton = new Button("", Icons.of(MaterialDesignP.PENCIL));
            detailButton.setOnAction(evt -> {
                // The area holds the full, unflattened value with the caret placed at its end.
                SHARED_TEXT_AREA.setText(converter.toString(getItem()));
                SHARED_TEXT_AREA.positionCaret(SHARED_TEXT_AREA.getLength());
                if(sharedDialog == null)
                    sharedDialog = createSharedDialog(this.getScene() == null ? null : this.getScene().getWindow());
                // On OK the multi-line text is committed, then the field gets the flattened form
                // with the listener detached so this programmatic update does not set the change
                // flag.
                sharedDialog.showAndWait().ifPresent(nv -> {
                    commitEdit(converter.fromString(nv));
                    String flatValue = nv.replace("\r\n", " ").replace("\n", " ").replace("\r", " ");
                    textField.textProperty().removeListener(listener);
                    textField.setText(flatValue);
                    textField.textProperty().addListener(listener);
                });
            });
        }
    }

    /**
     * Pass-through converter for String columns, used by both factory methods.
     */
    public static final StringConverter<String> IDENTITY_CONVERTER = new StringConverter<>() {
        @Override
        public String toString(String s) {return s;}

        @Override
        public String fromString(String s) {return s;}
    };

    public static  <S> TextFieldTreeTableCell<S, String> createStringEditCell() {
        return new TextFieldTreeTableCell<>(IDENTITY_CONVERTER, false);
    }

    public static  <S> TextFieldTreeTableCell<S, String> createStringEditCell(boolean detail) {
        return new TextFieldTreeTableCell<>(IDENTITY_CONVERTER, detail);
    }

    @Override
    public void startEdit() {
        // Rows that are not editable stay in display mode.
        if (! getTreeTableRow().isEditable()) {
            return;
        }
        // The text field and its handlers are built once per cell; its text is reset to the
        // current item on every edit.
        if (textField == null) {
            textField = new TextField();
            textField.setOnAction(evt -> commitEdit(converter.fromString(textField.getText())));
            textField.textProperty().addListener(listener);
            textField.focusedProperty().addListener((ObservableValue<? extends Boolean> ov, Boolean oldFocus, Boolean isFocused) -> {
                // Losing focus commits only if the text was changed in this edit, so merely
                // clicking through a cell does not fire a commit.
                if (! isFocused && changed.get()) {
                    commitEdit(converter.fromString(textField.getText()));
                }
            });
            // A KEY_PRESSED filter handles these keys before the text field sees them: Escape
            // restores the item text and cancels, and Up or Down moves the selection to the
            // previous or next row in the same column.
            textField.addEventFilter(KeyEvent.KEY_PRESSED, evt -> {
               if(evt.getCode() == KeyCode.ESCAPE) {
                   textField.setText(converter.toString(getItem()));
                   cancelEdit();
                   evt.consume();
               } else if(evt.getCode() == KeyCode.UP) {
                   getTreeTableView().getSelectionModel().clearAndSelect(getIndex() - 1, getTableColumn());
                   evt.consume();
               } else if(evt.getCode() == KeyCode.DOWN) {
                   getTreeTableView().getSelectionModel().clearAndSelect(getIndex() + 1, getTableColumn());
                   evt.consume();
               }
            });
        }

        // The edit text is flattened like the display text and set with the listener removed, then
        // the flag is cleared, so only user typing marks this edit as changed.
        String editing = converter.toString(getItem());
        if(editing != null) editing = editing.replace("\r\n", " ").replace("\n", " ").replace("\r", " ");
        textField.textProperty().removeListener(listener);
        textField.setText(editing);
        textField.textProperty().addListener(listener);
        changed.set(false);

        super.startEdit();

        // Empty rows get no editor graphic, although the edit state is still entered.
        if (! isEmpty()) {
            if(detailButton != null) {
                HBox box = new HBox(textField, detailButton);
                box.setSpacing(5);
                HBox.setHgrow(textField, Priority.ALWAYS);
                setGraphic(box);
            } else {
                setGraphic(textField);
            }
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        // Selecting all lets the first keystroke replace the whole value.
        textField.selectAll();
        textField.requestFocus();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();

        setContentDisplay(ContentDisplay.TEXT_ONLY);
    }

    @Override
    public void commitEdit(T value) {
        // A commit that arrives while the cell is not editing, for example from focus loss or the
        // dialog, fires the edit-commit event on the column itself, and only when the value
        // differs from the current item.
        if (! isEditing() && ! Objects.equals(value, getItem())) {
            TreeTableView<S> table = getTreeTableView();
            if (table != null) {
                TreeTableColumn<S, T> column = getTableColumn();
                CellEditEvent<S, T> event = new CellEditEvent<>(table, new TreeTablePosition<S, T>(table, getIndex(), column),
                        TreeTableColumn.<S, T>editCommitEvent(), value);
                Event.fireEvent(column, event);
            }
        }

        super.commitEdit(value);

        // Updates the item directly and restores text-only display, whichever path triggered the
        // commit.
        updateItem(value, false);

        setContentDisplay(ContentDisplay.TEXT_ONLY);
    }

    /**
     * Only raises the shared flag and never clears it; startEdit does that.
     */
    private static class StringChangeListener implements ChangeListener<String> {

        private final AtomicBoolean changed;

        public StringChangeListener(AtomicBoolean changed){
            this.changed = changed;
        }

        @Override
        public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
            changed.set(true);
        }
    }

    /**
     * Returns null until the first edit builds the field.
     */
    public Node getTextField() {
        return textField;
    }
}
