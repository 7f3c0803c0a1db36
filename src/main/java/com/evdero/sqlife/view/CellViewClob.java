/*
 * Shows one CLOB table cell's text in a JavaFX panel where it can be edited, highlighted by
 * language, shown as a formatted copy, loaded from a file or saved to one. setContent is the entry
 * point: it links the panel to a cell and its ClobClip, then fills the view from memory, a local
 * temp file or a server reader. Text over the 5120-character limit shows only a leading part and
 * goes read-only, with the full value kept in a temp file. In-memory edits flow back through a
 * text listener that marks the cell's item changed, and syncValue pushes them to the table before
 * row navigation.
 */
package com.evdero.sqlife.view;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ClobClip;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.response.Result;
import com.evdero.control.CodeArea;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.component.Finder;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.control.SqlArea;
import com.evdero.sqlife.event.DataEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.CodeFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.mozilla.universalchardet.UniversalDetector;

@Slf4j
public class CellViewClob extends VBox {

    /**
     * Each constant is both a language choice shown in the combo box and the key matched by the
     * highlighter and formatter switches, so renaming one changes both.
     */
    private static final String LANG_TXT = "Text";
    private static final String LANG_SQL = "SQL";
    private static final String LANG_JSON = "JSON";
    private static final String LANG_YAML = "YAML";
    private static final String LANG_XML = "XML";
    private static final String LANG_JS = "JavaScript";
    private static final String LANG_GROOVY = "Groovy";
    /**
     * The cell is held weakly so this panel does not keep a table cell alive; it is null before
     * setContent, after clearTableCellReference, or once the cell is collected.
     */
    private WeakReference<EditableCell> tableCellRef;
    /**
     * Every caller checks the result for null before use.
     */
    private EditableCell getTableCell() {
        return tableCellRef != null ? tableCellRef.get() : null;
    }

    public void clearTableCellReference() {
        tableCellRef = null;
    }

    @Getter
    private ClobClip clobClip;

    @FXML private CodeArea taFormatter;
    @FXML private CodeArea taView;
    @FXML private Label lblCaution;
    @FXML private Button btnUpload;
    @FXML private ComboBox<String> cbLang;
    @FXML private CheckBox cbFormatter;
    @FXML private Finder finder;
    @FXML private Label lblCaret;
    /**
     * One shared instance, so removeListener in setContent detaches exactly the listener that was
     * added earlier.
     */
    private final StringChangeListener listener = new StringChangeListener(this);

    @AllArgsConstructor
    @Setter
    @Getter
    @EqualsAndHashCode
    @ToString
    private static class StringChangeListener implements ChangeListener<String> {
        private CellViewClob cellViewClob;
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldVal, String newVal) {
            // Each change copies the whole new text into the clip and, when the clip has a local
            // path, rewrites that file from scratch, since FileWriter truncates it.
            if (cellViewClob != null && cellViewClob.getClobClip() != null) {
                cellViewClob.getClobClip().setContent(newVal);
                if (cellViewClob.getClobClip().getLocalPath() != null) {
                    try (FileWriter writer = new FileWriter(cellViewClob.getClobClip().getLocalPath())) {
                        writer.write(newVal);
                    } catch (IOException e) {
                        log.error("Failed to write temp file", e);
                        cellViewClob.fireEvent(new MessageEvent(MessageEvent.ERROR, e.getMessage(), e));
                    }
                }
            }
            // mark changed
            EditableCell cell = cellViewClob != null ? cellViewClob.getTableCell() : null;
            // The row is marked changed even when no clip is set, as long as the cell and its item
            // still exist.
            if (cell != null && cell.getItem() != null) {
                cell.getItem().setChanged(true);
            }
        }
    }

    public CellViewClob() {
        FXMLLoader loader = new FXMLLoader(
                this.getClass().getResource("view-clob.fxml"),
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
        // init font
        try {
            // Any failure here, such as a missing size property that makes parseInt fail, falls
            // through to the fixed Monospace 14 font.
            String fontName = DesktopApp.prefs.getProperty("prefs.editor.font-family");
            int size = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
            FontWeight weight = FontWeight.findByName(DesktopApp.prefs.getProperty("prefs.editor.font-weight"));
            Font font = Font.font(fontName, weight, size);
            taView.setFont(font);
            taFormatter.setFont(font);
        } catch (Exception e) {
            log.error("Failed to parse font size", e);
            Font font = Font.font("Monospace", FontWeight.NORMAL,14);
            taView.setFont(font);
            taFormatter.setFont(font);
        }

        taView.getStyleClass().add("sql-area");
        taView.setHighlightClass("default");

        taFormatter.getStyleClass().add("sql-area");
        taFormatter.setHighlightClass("default");

        cbLang.getItems().setAll(LANG_TXT, LANG_SQL, LANG_JSON, LANG_YAML, LANG_XML, LANG_JS, LANG_GROOVY);
        // This runs before the value listener below is attached, so it does not call switchSyntax;
        // the SQL highlighters set next stay until the user picks another language.
        cbLang.getSelectionModel().select(LANG_TXT);

        taView.setSyntaxHighlighter(new SqlArea.SQLSyntax());
        taFormatter.setSyntaxHighlighter(new SqlArea.SQLSyntax());

        finder.setCodeArea(taView);

        taView.caretPositionProperty().addListener((value, oldValue, newValue) -> updateCaretPosition());
        updateCaretPosition();

        cbLang.valueProperty().addListener((value, oldValue, newValue) -> switchSyntax(newValue));

        // Upload is disabled whenever the view is not editable, which includes a read-only column
        // and a value too large to edit.
        btnUpload.disableProperty().bind(taView.editableProperty().not());

        setOnKeyPressed(e -> {
            // Escape hides the whole window holding this panel, not just the panel.
            if ("Esc".equals(e.getCode().getName())) {
                getScene().getWindow().hide();
            } else if (e.isShortcutDown() && e.getCode() == KeyCode.F) {
                finder.setManaged(true);
                finder.setVisible(true);
            } else if (e.isShortcutDown() && e.getCode() == KeyCode.H) {
                finder.setManaged(true);
                finder.setVisible(true);
                finder.showReplace(true);
            }
        });

        // Attached here for the first value; setContent detaches it while it loads and attaches it
        // again only for values kept in memory.
        taView.textProperty().addListener(listener);

        // While the box is checked, a formatted copy replaces the editable view; Text and Groovy
        // fall back to the raw text, and edits made in the copy never reach the clip because only
        // taView carries the listener.
        cbFormatter.selectedProperty().addListener((value, oldValue, newValue) -> {
            if (newValue) {
                taFormatter.setText(switch (cbLang.getValue()) {
                    case LANG_SQL -> CodeFormatter.formatSql(taView.getText());
                    case LANG_JSON -> CodeFormatter.formatJson(taView.getText());
                    case LANG_YAML -> CodeFormatter.formatYaml(taView.getText());
                    case LANG_XML -> CodeFormatter.formatXml(taView.getText());
                    case LANG_JS -> CodeFormatter.formatJavaScript(taView.getText());
                    default -> taView.getText();
                });
            } else {
                taFormatter.clear();
            }
            taFormatter.setVisible(newValue);

            taView.setVisible(!newValue);
        });

    }

    /**
     * A null value, as when the combo selection is cleared, changes nothing; each area gets its
     * own highlighter instance.
     */
    private void switchSyntax(String newValue) {
        if (newValue == null) {
            return;
        }
        switch (newValue) {
            case LANG_TXT -> {
                taView.setSyntaxHighlighter(null);
                taFormatter.setSyntaxHighlighter(null);
            }
            case LANG_SQL -> {
                taView.setSyntaxHighlighter(new SqlArea.SQLSyntax());
                taFormatter.setSyntaxHighlighter(new SqlArea.SQLSyntax());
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
        // The formatted copy is built again so it matches the new language, for example SQL to
        // JSON, while the formatter stays on.
        if (cbFormatter.isSelected()) {
            taFormatter.setText(switch (cbLang.getValue()) {
                case LANG_SQL -> CodeFormatter.formatSql(taView.getText());
                case LANG_JSON -> CodeFormatter.formatJson(taView.getText());
                case LANG_YAML -> CodeFormatter.formatYaml(taView.getText());
                case LANG_XML -> CodeFormatter.formatXml(taView.getText());
                case LANG_JS -> CodeFormatter.formatJavaScript(taView.getText());
                default -> taView.getText();
            });
        }
    }

    public void setContent(ClobClip content, EditableCell cell) {
        // Clearing and filling the view must not count as a user edit, so the listener is off
        // until loading ends.
        taView.textProperty().removeListener(listener);
        taView.setText("");
        lblCaution.setVisible(false);

        // The previous cell reference is replaced even if the new cell is null.
        tableCellRef = new WeakReference<>(cell);
        // A large value leaves the view unbound and read-only, so the view follows the cell's
        // column again for each value.
        if (cell != null) {
            taView.editableProperty().bind(cell.columnEditableProperty());
        }
        this.clobClip = content;
        String strIn = content.getContent();
        // For a partly loaded clip, the stored prefix is shown first and the rest is streamed,
        // from the local temp file when one exists and otherwise from the server.
        if (!content.isFullLoaded()) {
            taView.insertText(0, Objects.requireNonNullElse(strIn, ""));
            try {
                Reader reader = null;
                if (content.getLocalPath() != null) {
                    reader = Files.newBufferedReader(Paths.get(content.getLocalPath()));
                } else {
                    // read from server
                    Result result = DesktopApp.client.getDataReader(
                            content.getSessionId(),
                            content.getClobId()
                    );
                    // Any code other than 200 reports the server message and leaves the panel with
                    // only the prefix shown.
                    if (result.getCode() != 200) {
                        fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                        return;
                    }
                    reader = (Reader) result.getData();
                }

                // c counts the characters streamed after the prefix; the prefix and all streamed
                // data go to a new temp file, while the view and aTempStorage receive data only
                // while c is below 5120.
                long c = 0;
                char[] buf = new char[1024];
                int read;
                StringBuilder aTempStorage = new StringBuilder(Objects.requireNonNullElse(strIn, ""));
                // save temp file
                File tempFile = File.createTempFile("clob", ".tmp");
                try (FileWriter writer = new FileWriter(tempFile)) {
                    writer.write(Objects.requireNonNullElse(strIn, ""));
                    while ((read = reader.read(buf)) != -1) {
                        writer.write(buf, 0, read);
                        // Limit the size of the view to 5k
                        if (c < 5 * 1024) {
                            taView.insertText(taView.getLength(), new String(buf, 0, read));
                            aTempStorage.append(new String(buf, 0, read));
                        }
                        c += read;
                    }
                }
                // Set on both branches, so a later setContent with this clip takes the in-memory
                // branch instead of streaming again.
                content.setFullLoaded(true);

                // Exactly 5120 characters is not over the limit and stays in memory; anything
                // larger keeps the temp file and turns the view read-only.
                if (c > 5 * 1024) {
                    // append ...
                    taView.insertText(taView.getLength(), "...");
                    content.setLocalPath(tempFile.getAbsolutePath());
                    // The binding to the column flag must be removed first, because JavaFX rejects
                    // setting a bound property.
                    taView.editableProperty().unbind();
                    taView.setEditable(false);
                    lblCaution.setVisible(true);
                } else {
                    // Note that the file size is not too large, so take it in memory
                    content.setLocalPath(null);
                    taView.textProperty().addListener(listener);
                    // The full text is now in the view and in the clip, so the temp file is not
                    // needed.
                    boolean deleted = tempFile.delete();
                    log.info("File size is not too large. Delete temp file: {}", deleted);
                }
                // For a large value this stores only the prefix plus the part shown, while the
                // temp file holds all of it.
                content.setContent(aTempStorage.toString());
                reader.close();
            } catch (Exception e) {
                log.error("Failed to read clob", e);
                fireEvent(new MessageEvent(MessageEvent.ERROR, e.getMessage(), e));
            }
        } else {
            // A null value leaves the view empty; both branches attach the listener, so the text
            // can be edited.
            if (strIn != null) {
                taView.insertText(0, strIn);
                taView.textProperty().addListener(listener);
            } else {
                taView.textProperty().addListener(listener);
            }
        }
        // Puts the caret at the start so a long value opens at its first line.
        taView.selectRange(0, 0);

        if (cbFormatter.isSelected()) {
            taFormatter.setText(switch (cbLang.getValue()) {
                case LANG_SQL -> CodeFormatter.formatSql(taView.getText());
                case LANG_JSON -> CodeFormatter.formatJson(taView.getText());
                case LANG_YAML -> CodeFormatter.formatYaml(taView.getText());
                case LANG_XML -> CodeFormatter.formatXml(taView.getText());
                case LANG_JS -> CodeFormatter.formatJavaScript(taView.getText());
                default -> taView.getText();
            });
        }
    }
    /**
     * While setContent keeps this bound to the cell's column, callers can watch it, but setting it
     * directly is rejected by JavaFX.
     */
    public Property<Boolean> editableProperty() {
        return taView.editableProperty();
    }

    private void updateCaretPosition() {
        int offset = taView.getCaretPosition();
        int row = taView.getParagraphIndex(offset);
        // Row and column are shown 1-based; for example an offset of 12 in paragraph 1 that starts
        // at offset 10 shows row 2, column 3.
        int column = offset - taView.getParagraphStart(row);
        lblCaret.setText(ResourceBundleHolder.tr("Status.ROW").formatted(row + 1) + " " +
                ResourceBundleHolder.tr("Status.COLUMN").formatted(column + 1));
    }

    /**
     * Bound to the view's editable flag during initialize, so it reflects that flag and cannot be
     * set while bound.
     */
    public Property<Boolean> noUploadProperty() {
        return btnUpload.disableProperty();
    }

    @FXML
    private void onBtnNextRowClick(ActionEvent actionEvent) {
        EditableCell tableCell = getTableCell();
        if (tableCell == null) {
            return;
        }
        // Edits to the current row are pushed to the table before the selection leaves it.
        syncValue();
        // A null result, such as at the table's last row, ends the handler and the panel keeps the
        // old value.
        tableCell = tableCell.moveSelectionTo(tableCell.getRowIndex() + 1);
        if (tableCell == null) {
            return;
        }
        ColumnValue item = tableCell.getItem();
        // Only a ClobClip value is loaded; any other value leaves the panel showing the previous
        // row's text.
        if (item != null && item.getValue() instanceof ClobClip clobClipNew) {
            setContent(clobClipNew, tableCell);
        }
    }
    @FXML
    private void onBtnPreviousRowClick(ActionEvent actionEvent) {
        EditableCell tableCell = getTableCell();
        if (tableCell == null) {
            return;
        }
        syncValue();
        tableCell = tableCell.moveSelectionTo(tableCell.getRowIndex() - 1);
        if (tableCell == null) {
            return;
        }
        ColumnValue item = tableCell.getItem();
        if (item != null && item.getValue() instanceof ClobClip clobClipNew) {
            setContent(clobClipNew, tableCell);
        }
    }

    @FXML
    private void onBtnUploadClick(ActionEvent actionEvent) {
        FileDialog fileDialog = new FileDialog();
        fileDialog.setTitle(ResourceBundleHolder.tr("Table.open"));
        File file = fileDialog.showOpenDialog(getScene().getWindow());
        if (file == null) {
            return;
        }
        taView.setText("");
        lblCaution.setVisible(false);
        try {
            // The file's charset is guessed from its bytes, with the platform default used when no
            // guess is made.
            String encoding = UniversalDetector.detectCharset(file);
            Charset charset;
            if (encoding != null) {
                charset = Charset.forName(encoding);
            } else {
                charset = Charset.defaultCharset();
            }
            // delete old one
            if (clobClip.getLocalPath() != null) {
                boolean deleted = Paths.get(clobClip.getLocalPath()).toFile().delete();
                clobClip.setLocalPath(null);
                log.info("Delete old temp file: {}", deleted);
            }
            // create new
            File tempFile = File.createTempFile("clob", ".tmp");
            try (
                    FileWriter writer = new FileWriter(tempFile);
                    FileReader reader = new FileReader(file, charset)
            ) {
                long c = 0;
                char[] buf = new char[1024];
                int read;
                StringBuilder aTempStorage = new StringBuilder();  // keep 5k in memory
                while ((read = reader.read(buf)) != -1) {
                    writer.write(buf, 0, read);
                    // Limit the size of the view to 5k
                    if (taView.getLength() < 5 * 1024) {
                        taView.insertText(taView.getLength(), new String(buf, 0, read));
                        aTempStorage.append(new String(buf, 0, read));
                    }
                    c += read;
                }
                clobClip.setFullLoaded(true);

                if (c > 5 * 1024) {
                    // append ...
                    taView.insertText(taView.getLength(), "...");
                    clobClip.setLocalPath(tempFile.getAbsolutePath());
                    taView.editableProperty().unbind();
                    taView.setEditable(false);
                    lblCaution.setVisible(true);
                } else {
                    // Note that the file size is not too large, so take it in memory
                    clobClip.setLocalPath(null);
                    boolean deleted = tempFile.delete();
                    log.info("File size is not too large. Delete temp file: {}", deleted);
                }
                // The clip ends up holding only the part shown in the view, with a larger file's
                // full text left in the temp file.
                clobClip.setContent(aTempStorage.toString());
            } catch (IOException e) {
                log.error("Failed to read file", e);
                fireEvent(new MessageEvent(MessageEvent.ERROR, e.getMessage(), e));
            }
        } catch (IOException e) {
            log.error("Failed to create temp file", e);
            fireEvent(new MessageEvent(MessageEvent.ERROR, e.getMessage(), e));
        }
        // Puts the caret back at the start after the file is inserted.
        taView.selectRange(0, 0);
    }

    @FXML
    private void onBtnDownloadClick(ActionEvent event) {
        EditableCell tableCell = getTableCell();
        if (tableCell == null) {
            return;
        }
        FileDialog fileDialog = new FileDialog();
        fileDialog.setTitle(ResourceBundleHolder.tr("Table.save"));
        File file = fileDialog.showSaveDialog(getScene().getWindow());
        if (file == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(file)) {
            // The value is read from the cell's current item and cast to ClobClip, not taken from
            // the clip field of this panel.
            ClobClip value = (ClobClip) tableCell.getItem().getValue();
            String content = value.getContent();
            // The file is copied character for character, so line endings are kept as stored.
            if (value.getLocalPath() != null) {
                // A large value is copied whole from its temp file, so the saved file holds all of
                // it and not just the 5120 characters shown.
                try (BufferedReader reader = Files.newBufferedReader(Paths.get(value.getLocalPath()))) {
                    reader.transferTo(writer);
                } catch (IOException e) {
                    log.error("Failed to read local file", e);
                    // A read failure is reported, yet the outer writer still closes, so the target
                    // file may hold only part of the value.
                    fireEvent(new MessageEvent(MessageEvent.ERROR, e.getMessage(), e));
                }
            } else if (content != null) {
                // A null content with no local path leaves an empty file.
                writer.write(content);
            }
        } catch (IOException e) {
            log.error("Failed to write file", e);
            fireEvent(new MessageEvent(MessageEvent.ERROR, e.getMessage(), e));
        }
    }

    /**
     * Nothing happens unless the listener has marked the item changed; updateSelf refreshes the
     * cell, and DATA_CHANGED is fired from the cell so handlers above it in the table see it.
     */
    public void syncValue() {
        EditableCell tableCell = getTableCell();
        if (tableCell != null && tableCell.getItem().isChanged()) {
            tableCell.updateSelf();
            tableCell.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
        }
    }
}
