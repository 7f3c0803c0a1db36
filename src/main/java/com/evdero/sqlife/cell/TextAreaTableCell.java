/*
 * Shows a string cell as an always-visible text field with a pencil button. The button opens a
 * modal dialog holding a wrapping text area loaded from the field. OK in the dialog, or Enter in
 * the field, commits the text through commitEdit. The editor is built once in the constructor, and
 * updateItem only refreshes its text or hides it for empty rows.
 */
package com.evdero.sqlife.cell;

import com.evdero.sqlife.Icons;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

public class TextAreaTableCell<S> extends TableCell<S, String> {

    private final TextField textField = new TextField();
    private final HBox container;

    public TextAreaTableCell() {
        Button openDialogButton = new Button("", Icons.of(MaterialDesignP.PENCIL));
        container = new HBox(textField, openDialogButton);
        HBox.setHgrow(textField, Priority.ALWAYS);

        openDialogButton.setOnAction(event -> {
            TextArea textArea = new TextArea(textField.getText());
            textArea.setWrapText(true);

            Dialog<String> dialog = new Dialog<>();
            dialog.setTitle("Edit Details");
            dialog.getDialogPane().setContent(textArea);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

            // Cancel yields null, so the ifPresent below skips both the field update and the
            // commit; showAndWait blocks until the dialog closes.
            dialog.setResultConverter(dialogButton -> dialogButton == ButtonType.OK ? textArea.getText() : null);

            dialog.showAndWait().ifPresent(newValue -> {
                textField.setText(newValue);
                commitEdit(newValue);
            });
        });

        textField.setOnAction(event -> commitEdit(textField.getText()));

        setGraphic(container);
        // GRAPHIC_ONLY keeps the editor showing instead of plain text, even outside edit mode.
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);

        // Empty rows show no editor, so padding rows below the data stay blank.
        if (empty) {
            setGraphic(null);
        } else {
            textField.setText(item);
            setGraphic(container);
        }
    }

    @Override
    public void startEdit() {
        super.startEdit();
        textField.requestFocus();
    }

    @Override
    public void commitEdit(String newValue) {
        // TableCell ignores a commit while the cell is not editing, and the field and the
        // dialog are used without entering edit mode, so editing is started first.
        if (!isEditing()) {
            startEdit();
        }
        super.commitEdit(newValue);
        setGraphic(getGraphic());
    }

}
