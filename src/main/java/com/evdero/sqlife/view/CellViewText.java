/*
 * Shows and edits a table cell's text in a dialog built from FXML. It has two code areas: taView
 * holds the editable text, and taFormatter shows a formatted, highlighted copy while the formatter
 * checkbox is ticked; only one of them is visible at a time. A change listener copies every edit
 * in taView into the cell's ColumnValue and marks it changed. syncValue then refreshes the cell
 * and fires DATA_CHANGED. Row navigation calls syncValue before it moves the selection and loads
 * the next value through setContent.
 */
package com.evdero.sqlife.view;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ColumnValue;
import com.evdero.control.CodeArea;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.component.Finder;
import com.evdero.sqlife.control.SqlArea;
import com.evdero.sqlife.event.DataEvent;
import com.evdero.sqlife.utils.CodeFormatter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Optional;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import lombok.extern.slf4j.Slf4j;

/**
 * Editable text dialog.
 * <p>
 * Two view modes: Text Area and Text Area with auto-formatter.
 * <p>
 * Can be used for text editing and view program.
 * Syntax highlight and auto-formatter can be switched.
 */
@Slf4j
public class CellViewText extends VBox {

    /**
     * These strings are both the combo box entries and the keys matched in the syntax and
     * formatter switches, so an entry must match a case label to get that case.
     */
    private static final String LANG_TXT = "Text";
    private static final String LANG_SQL = "SQL";
    private static final String LANG_JSON = "JSON";
    private static final String LANG_YAML = "YAML";
    private static final String LANG_XML = "XML";
    private static final String LANG_JS = "JavaScript";
    private static final String LANG_GROOVY = "Groovy";

    /**
     * The cell is held weakly; getTableCell returns null once the reference is cleared or
     * collected, and every method that uses the cell returns early in that case.
     */
    private WeakReference<EditableCell> tableCellRef;

    @FXML
    private CodeArea taView;
    @FXML
    private CodeArea taFormatter;
    @FXML
    private ComboBox<String> cbLang;
    @FXML
    private CheckBox cbFormatter;
    @FXML
    private Finder finder;
    @FXML
    private Label lblCaret;

    private EditableCell getTableCell() {
        return tableCellRef != null ? tableCellRef.get() : null;
    }

    public void clearTableCellReference() {
        this.tableCellRef = null;
    }

    public CellViewText() {
        FXMLLoader loader = new FXMLLoader(
                getClass().getResource("view-text.fxml"),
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
        // Any failure reading the preferences, such as a missing font size making parseInt throw,
        // falls back to Monospace 14 for both areas.
        try {
            String fontFamily = DesktopApp.prefs.getProperty("prefs.editor.font-family");
            int fontSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
            FontWeight fontWeight = FontWeight.findByName(DesktopApp.prefs.getProperty("prefs.editor.font-weight"));
            Font font = Font.font(fontFamily, fontWeight, fontSize);
            taView.setFont(font);
            taFormatter.setFont(font);
        }
        catch (Exception e) {
            log.error("Failed to parse font size", e);
            Font font = Font.font("Monospace", FontWeight.NORMAL, 14);
            taView.setFont(font);
            taFormatter.setFont(font);
        }

        taView.getStyleClass().add("sql-area");
        taView.setHighlightClass("default");
        taFormatter.getStyleClass().add("sql-area");
        taFormatter.setHighlightClass("default");
        
        // Setup language combobox
        cbLang.getItems().setAll(LANG_TXT, LANG_SQL, LANG_JSON, LANG_YAML, LANG_XML, LANG_JS, LANG_GROOVY);
        // The value listener is added only further down, so this first selection does not call
        // switchSyntax; the SQL highlighter set just below stays in place until the user picks
        // another language.
        cbLang.getSelectionModel().select(LANG_TXT);

        // Setup syntax highlighter
        taView.setSyntaxHighlighter(new SqlArea.SQLSyntax());
        taFormatter.setSyntaxHighlighter(new SqlArea.SQLSyntax());

        // setup finder
        finder.setCodeArea(taView);

        // Setup caret position tracking
        taView.caretPositionProperty().addListener((obs, oldVal, newVal) -> {
            updateCaretPosition();
        });

        // Initial caret position update
        updateCaretPosition();

        // ComboBox & language listener
        cbLang.valueProperty().addListener(((observable, oldValue, newValue) -> {
            switchSyntax(newValue);
        }));

        // ESC to close dialog, Shortcut+F to find, Shortcut+H to find and replace
        setOnKeyPressed(event -> {
            if ("Esc".equals(event.getCode().getName())) {
                this.getScene().getWindow().hide();
            }
            else if (event.isShortcutDown() && event.getCode() == KeyCode.F) {
                // Setting managed as well as visible makes the finder take layout space while it
                // is shown.
                finder.setManaged(true);
                finder.setVisible(true);
            }
            else if (event.isShortcutDown() && event.getCode() == KeyCode.H) {
                finder.setManaged(true);
                finder.setVisible(true);
                finder.showReplace(true);
            }
        });

        // Auto-formatter checkbox listener
        cbFormatter.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // Text and Groovy fall to the default branch, so they show taView's text unchanged;
            // the formatted copy is built when the box is ticked and is not updated as taView is
            // edited afterwards.
            if (newVal) {
                this.taFormatter.setText(
                        switch (cbLang.getValue()) {
                            case LANG_SQL -> CodeFormatter.formatSql(this.taView.getText());
                            case LANG_JSON -> CodeFormatter.formatJson(this.taView.getText());
                            case LANG_YAML -> CodeFormatter.formatYaml(this.taView.getText());
                            case LANG_XML -> CodeFormatter.formatXml(this.taView.getText());
                            case LANG_JS -> CodeFormatter.formatJavaScript(this.taView.getText());
                            default -> this.taView.getText();
                        }
                );
            } else {
                this.taFormatter.clear();
            }

            // The listener is on taView only, so any edits made in taFormatter do not reach the
            // cell.
            this.taFormatter.setVisible(newVal);
            taView.setVisible(!newVal);
        });
    }

    /**
     * Set text content to display in the editor.
     *
     * @param value code text from data cell
     * @param cell  editable cell reference
     */
    public void setContent(String value, EditableCell cell) {
        // The listener must be detached while loading; it still points at the previous cell, so
        // otherwise the new row's text would be written into that cell and marked changed.
        this.taView.textProperty().removeListener(listener);
        // A null value shows as empty text.
        this.taView.setText(Optional.ofNullable(value).orElse(""));
        if (cbFormatter.isSelected()) {
            this.taFormatter.setText(
                    switch (cbLang.getValue()) {
                        case LANG_SQL -> CodeFormatter.formatSql(this.taView.getText());
                        case LANG_JSON -> CodeFormatter.formatJson(this.taView.getText());
                        case LANG_YAML -> CodeFormatter.formatYaml(this.taView.getText());
                        case LANG_XML -> CodeFormatter.formatXml(this.taView.getText());
                        case LANG_JS -> CodeFormatter.formatJavaScript(this.taView.getText());
                        default -> this.taView.getText();
                    }
            );
        }

        // The new cell is stored before the listener is reattached, so edits from now on go to
        // this cell.
        tableCellRef = new WeakReference<>(cell);

        this.taView.textProperty().addListener(listener);
    }

    /**
     * Exposes only taView's editable flag; taFormatter is not affected.
     */
    public Property<Boolean> editableProperty() {
        return taView.editableProperty();
    }

    /**
     * This writes to the ColumnValue only; the cell itself is redrawn later, when syncValue calls
     * updateSelf.
     */
    private final ChangeListener<String> listener = (obs, oldVal, newVal) -> {
        EditableCell cell = getTableCell();
        if (cell != null) {
            cell.getItem().setValue(newVal);
            cell.getItem().setChanged(true);
        }
    };

    private void updateCaretPosition() {
        int caretPosition = taView.getCaretPosition();
        // Both numbers are 1-based. For the text "ab\ncd" with the caret at offset 4, the
        // paragraph index is 1, giving row 2, and the paragraph starts at 3, giving column 4 - 3 +
        // 1 = 2.
        int row = taView.getParagraphIndex(caretPosition) + 1;
        int column = caretPosition - taView.getParagraphStart(row - 1) + 1;
        lblCaret.setText(
                ResourceBundleHolder.tr("Status.ROW").formatted(row) + " " +
                ResourceBundleHolder.tr("Status.COLUMN").formatted(column)
        );
    }

    /**
     * Switch syntax highlighter based on language selection
     */
    private void switchSyntax(String lang) {
        // A cleared combo box value changes nothing.
        if (lang == null) {
            return;
        }
        // Each language gets new highlighter instances for both areas; SQL and any unlisted value
        // take the default SQL highlighter.
        switch (lang) {
            case LANG_TXT -> {
                taView.setSyntaxHighlighter(null);
                taFormatter.setSyntaxHighlighter(null);
            }
            case LANG_JSON -> {
                taView.setSyntaxHighlighter(new PatternSyntax.JSONSyntax());
                taFormatter.setSyntaxHighlighter(new PatternSyntax.JSONSyntax());
            }
            case LANG_YAML -> {
                taView.setSyntaxHighlighter(new PatternSyntax.YAMLSyntax());
                taFormatter.setSyntaxHighlighter(new PatternSyntax.YAMLSyntax());
            }
            case LANG_XML -> {
                taView.setSyntaxHighlighter(new PatternSyntax.XMLSyntax());
                taFormatter.setSyntaxHighlighter(new PatternSyntax.XMLSyntax());
            }
            case LANG_JS -> {
                taView.setSyntaxHighlighter(new PatternSyntax.JSSyntax());
                taFormatter.setSyntaxHighlighter(new PatternSyntax.JSSyntax());
            }
            case LANG_GROOVY -> {
                taView.setSyntaxHighlighter(new PatternSyntax.GroovySyntax());
                taFormatter.setSyntaxHighlighter(new PatternSyntax.GroovySyntax());
            }
            default -> {
                taView.setSyntaxHighlighter(new SqlArea.SQLSyntax());
                taFormatter.setSyntaxHighlighter(new SqlArea.SQLSyntax());
            }
        }

        // When this is called from the value listener, cbLang.getValue() already equals lang, so
        // the formatted copy is rebuilt for the new language.
        if (cbFormatter.isSelected()) {
            this.taFormatter.setText(
                    switch (cbLang.getValue()) {
                        case LANG_SQL -> CodeFormatter.formatSql(this.taView.getText());
                        case LANG_JSON -> CodeFormatter.formatJson(this.taView.getText());
                        case LANG_YAML -> CodeFormatter.formatYaml(this.taView.getText());
                        case LANG_XML -> CodeFormatter.formatXml(this.taView.getText());
                        case LANG_JS -> CodeFormatter.formatJavaScript(this.taView.getText());
                        default -> this.taView.getText();
                    }
            );
        }
    }

    @FXML
    private void onBtnNextRowClick(ActionEvent event) {
        EditableCell tableCell = getTableCell();
        if (tableCell == null) return;
        // Pending edits are committed to the current cell before the selection moves away from it.
        syncValue();
        EditableCell item = tableCell.moveSelectionTo(tableCell.getRowIndex() + 1);
        // EditableCell's default moveSelectionTo returns null; in that case the dialog keeps
        // showing the current content.
        if (item == null) {
            return;
        }

        ColumnValue cv = item.getItem();
        if (cv == null) {
            return;
        }

        // The cast accepts only a String or null; null reaches setContent and shows as empty text.
        String value = (String) cv.getValue();
        setContent(value, item);
    }

    @FXML
    private void onBtnPreviousRowClick(ActionEvent event) {
        EditableCell tableCell = getTableCell();
        if (tableCell == null) return;
        // As with the next-row action, edits are committed before the selection moves.
        syncValue();
        EditableCell item = tableCell.moveSelectionTo(tableCell.getRowIndex() - 1);
        if (item == null) {
            return;
        }
        ColumnValue cv = item.getItem();
        if (cv == null) {
            return;
        }

        String value = (String) cv.getValue();
        setContent(value, item);
    }

    public void syncValue() {
        EditableCell tableCell = getTableCell();
        if (tableCell == null) return;
        // Only a changed value triggers the refresh and event; otherwise nothing happens.
        if (tableCell.getItem().isChanged()) {
            tableCell.updateSelf();
            tableCell.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
        }
    }
}
