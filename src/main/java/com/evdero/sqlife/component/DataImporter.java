/*
 * Provides a JavaFX pane for loading a spreadsheet or delimited text file into a database table.
 * It previews up to 100 rows of the file, builds one Mapping per file column, matches those
 * mappings to the chosen table's columns, and hands a snapshot of the form to an ImportTask. The
 * constructor loads the FXML, whose initialize wires the controls and fetches the schema list on a
 * worker thread. Selecting a schema loads its tables, selecting a table loads its columns, and
 * selecting a file feeds its rows through previewData. Results from ThreadPoolUtil.EXECUTOR reach
 * the controls through Platform.runLater; named mappings are saved and read back as JSON, and
 * getState/setState carry the form's values out and back in.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.ImportMapping;
import com.evdero.common.io.BreakableFuture;
import com.evdero.common.utils.CacheUtil;
import com.evdero.common.utils.DateUtils;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.cell.TextFieldTableCell;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.dto.ImportTask;
import com.evdero.sqlife.dto.Mapping;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.Debounce;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.util.Duration;
import javafx.util.StringConverter;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.SearchableComboBox;
import org.dhatim.fastexcel.reader.CellType;
import org.dhatim.fastexcel.reader.ReadableWorkbook;

@Slf4j
public class DataImporter extends VBox implements Recoverable {
    /**
     * Set from the Database in the constructor before the FXML is loaded, because initialize,
     * which runs during that load, already connects with dbCfg.
     */
    private final DbCfg dbCfg;
    private final String dbSessionId;
    private final Database database;

    /**
     * Created lazily by getState and replaced by setState; restoreState copies it onto the
     * controls once the schema list has loaded.
     */
    private Recoverable.DataImporterState dataImporterState;

    @FXML
    private TextField tfFile;
    @FXML
    private ComboBox<String> cbSheet;
    @FXML
    private Button btnDataImporter;
    @FXML
    private SearchableComboBox<DBSchema> cbSchema;
    @FXML
    private SearchableComboBox<DbTable> cbTable;
    @FXML
    private TableView<Object> tvPreview;
    @FXML
    private TableView<Mapping> tvMapping;
    @FXML
    private TableColumn<Mapping, String> tcFieldName;
    @FXML
    private TableColumn<Mapping, String> tcFieldType;
    @FXML
    private TableColumn<Mapping, String> tcColumnName;
    @FXML
    private TableColumn<Mapping, String> tcColumnType;
    @FXML
    private TableColumn<Mapping, String> tcConversion;
    @FXML
    private CheckBox cbIgnoreError;
    @FXML
    private CheckBox cbSupportLob;
    @FXML
    private CheckBox cbUnescapeLineBreak;
    @FXML
    private CheckBox cbHeader;
    @FXML
    private CheckBox cbTruncate;
    @FXML
    private CheckBox cbMultiThreads;
    @FXML
    private Spinner<Integer> spThreads;
    @FXML
    private CheckBox cbCommitBatch;
    @FXML
    private Spinner<Integer> spCommitBatch;
    @FXML
    private CheckBox cbDelimiter;
    @FXML
    private TextField tfDelimiter;
    @FXML
    private CheckBox cbQuoteBy;
    @FXML
    private TextField tfQuoteBy;
    @FXML
    private Spinner<Integer> spHeaderLine;
    @FXML
    private SearchableComboBox<String> cbMapping;
    @FXML
    private Button btnSaveMapping;
    @FXML
    private Button btnDeleteMapping;

    /**
     * Reorders sortedTables as the user types in the table editor; loadTables detaches it and
     * reattaches it around every swap of the table items.
     */
    private TableChangeListener tableListener;

    /**
     * Turns the mapping table into the JSON passed to saveImportMapping, and turns the JSON read
     * back by loadMapping into Mapping objects again.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    public static final Base64.Decoder BASE64_DECODER = Base64.getDecoder();
    /**
     * While true it disables the form controls through the bindings in initialize. With futureList
     * non-empty it also turns the import button into a cancel button and makes close ask before
     * quitting.
     */
    public final SimpleBooleanProperty busyProperty = new SimpleBooleanProperty(false);

    /**
     * Futures that the import button cancels while busy and that close cancels after confirmation;
     * both then empty the list.
     */
    private final List<BreakableFuture<Void>> futureList = new ArrayList<>();
    /**
     * Session ids that commit and rollback finish and disconnect, and that a new import or close
     * disconnects without either.
     */
    private final List<String> sessionList = new ArrayList<>();

    /**
     * Wraps the schema items so the combo box can be re-sorted by swapping the comparator rather
     * than the items themselves.
     */
    private SortedList<DBSchema> sortedSchemas;
    /**
     * Compared by identity in the schema selection listener, so selecting the same schema object
     * again does not trigger another table load.
     */
    private DBSchema lastSelectedSchema = null;
    /**
     * Replaced on every table load in loadTables and first sorted by name; TableChangeListener
     * later replaces its comparator.
     */
    private SortedList<DbTable> sortedTables;
    /**
     * A schema name matched without regard to case once the schema list loads; while it is null no
     * schema is preselected, because equalsIgnoreCase(null) is false.
     */
    @Setter
    private String preSelectedSchema;

    /**
     * The latest column lookup started by the table selection listener; a new table selection
     * calls cancel(true) on it before starting the next lookup.
     */
    private BreakableFuture<String> tableFuture;

    public SimpleBooleanProperty busyProperty() {
        return busyProperty;
    }

    /**
     * Creates the state object on the first call, then copies every control into it on each call.
     * Selections are written only when something is selected, so a schema, table, sheet or mapping
     * name saved earlier stays in the state while its combo box is empty.
     */
    @Override
    public State getState() {
        if (dataImporterState == null) {
            dataImporterState = new Recoverable.DataImporterState();
            dataImporterState.setTypeName(this.getClass().getSimpleName());
        }
        dataImporterState.setFilePath(tfFile.getText());
        if (cbSchema.getSelectionModel().getSelectedItem() != null) {
            dataImporterState.setSelectedSchema(cbSchema.getSelectionModel().getSelectedItem().getSchemaName());
        }
        if (cbTable.getSelectionModel().getSelectedItem() != null) {
            dataImporterState.setSelectedTable(cbTable.getSelectionModel().getSelectedItem().getName());
        }
        if (cbSheet.getSelectionModel().getSelectedItem() != null) {
            dataImporterState.setSelectedSheet(cbSheet.getSelectionModel().getSelectedItem());
        }
        if (cbMapping.getSelectionModel().getSelectedItem() != null) {
            dataImporterState.setMappingName(cbMapping.getSelectionModel().getSelectedItem());
        }
        dataImporterState.setIgnoreError(cbIgnoreError.isSelected());
        dataImporterState.setSupportLob(cbSupportLob.isSelected());
        dataImporterState.setUnescapeLineBreak(cbUnescapeLineBreak.isSelected());
        dataImporterState.setHeader(cbHeader.isSelected());
        dataImporterState.setTruncate(cbTruncate.isSelected());
        dataImporterState.setMultiThreads(cbMultiThreads.isSelected());
        dataImporterState.setThreads(spThreads.getValue());
        dataImporterState.setCommitBatch(cbCommitBatch.isSelected());
        dataImporterState.setCommitBatchSize(spCommitBatch.getValue());
        dataImporterState.setDelimiter(cbDelimiter.isSelected());
        dataImporterState.setDelimiterValue(tfDelimiter.getText());
        dataImporterState.setQuoteBy(cbQuoteBy.isSelected());
        dataImporterState.setQuoteByValue(tfQuoteBy.getText());
        dataImporterState.setHeaderLine(spHeaderLine.getValue());
        return dataImporterState;
    }

    /**
     * Only stores the state. The controls change later, when restoreState runs after the schema
     * list has loaded, so a state set before then is still applied. Passing any other State
     * subtype makes the cast throw.
     */
    @Override
    public void setState(Recoverable.State state) {
        this.dataImporterState = (Recoverable.DataImporterState) state;
    }

    /**
     * Selecting the saved schema fires the schema selection listener, which in turn loads that
     * schema's tables. The schema is matched without regard to case, while the sheet and mapping
     * names are selected by equality.
     */
    private void restoreState() {
        if (dataImporterState == null) {
            return;
        }

        Platform.runLater(() -> {
            if (dataImporterState.getFilePath() != null) {
                tfFile.setText(dataImporterState.getFilePath());
            }
            if (dataImporterState.getSelectedSchema() != null) {
                cbSchema.getItems().stream()
                        .filter(schema -> schema.getSchemaName().equalsIgnoreCase(dataImporterState.getSelectedSchema()))
                        .findFirst()
                        .ifPresent(schema -> cbSchema.getSelectionModel().select(schema));
            }
            if (dataImporterState.getSelectedSheet() != null) {
                cbSheet.getSelectionModel().select(dataImporterState.getSelectedSheet());
            }
            if (dataImporterState.getMappingName() != null) {
                cbMapping.getSelectionModel().select(dataImporterState.getMappingName());
            }
            cbIgnoreError.setSelected(dataImporterState.isIgnoreError());
            cbSupportLob.setSelected(dataImporterState.isSupportLob());
            cbUnescapeLineBreak.setSelected(dataImporterState.isUnescapeLineBreak());
            cbHeader.setSelected(dataImporterState.isHeader());
            cbTruncate.setSelected(dataImporterState.isTruncate());
            cbMultiThreads.setSelected(dataImporterState.isMultiThreads());
            spThreads.getValueFactory().setValue(dataImporterState.getThreads());
            cbCommitBatch.setSelected(dataImporterState.isCommitBatch());
            spCommitBatch.getValueFactory().setValue(dataImporterState.getCommitBatchSize());
            cbDelimiter.setSelected(dataImporterState.isDelimiter());
            tfDelimiter.setText(dataImporterState.getDelimiterValue());
            cbQuoteBy.setSelected(dataImporterState.isQuoteBy());
            tfQuoteBy.setText(dataImporterState.getQuoteByValue());
            spHeaderLine.getValueFactory().setValue(dataImporterState.getHeaderLine());
        });
    }

    /**
     * Reacts to typing in the schema editor. Once the typed text differs from the selected schema
     * name, it stores that selection in lastSelectedItem, clears the selection, and re-sorts
     * sortedSchemas so names starting with the typed text come first.
     */
    public class SchemaChangeListener implements ChangeListener<String> {
        private final TextField editor;
        @Getter
        private DBSchema lastSelectedItem;

        public SchemaChangeListener(TextField editor) {
            this.editor = editor;
        }

        @Override
        public void changed(ObservableValue<? extends String> observable, String oldText, String newText) {
            // The selection is captured now, but it is compared with the editor text as that text
            // stands when the runLater body runs.
            var selected = cbSchema.getSelectionModel().getSelectedItem();
            var selectedText = selected == null ? null : selected.getSchemaName();
            Platform.runLater(() -> {
                if (!Objects.equals(selectedText, editor.getText())) {
                    if (selected != null && !Objects.equals(selectedText, editor.getText())) {
                        lastSelectedItem = selected;
                        cbSchema.getSelectionModel().clearSelection();
                    }
                    // Case is ignored in the match. Example: with newText "ac", s1 ACCOUNTS and s2
                    // ADMIN, s1 starts with AC, so the comparator returns -1 and ACCOUNTS sorts
                    // first; pairs where neither name matches compare as equal.
                    sortedSchemas.setComparator((s1, s2) -> {
                        if (s1.getSchemaName().toUpperCase().startsWith(newText.toUpperCase())) {
                            return -1;
                        } else if (s2.getSchemaName().toUpperCase().startsWith(newText.toUpperCase())) {
                            return 1;
                        } else {
                            return 0;
                        }
                    });
                }
            });
        }
    }

    /**
     * Reads at most 100 rows, and header and skipped rows count toward that limit. With the header
     * at row 2, row 1 is dropped, row 2 supplies the titles and mappings, and row 3 sets the field
     * types and is shown like every later row. Without a header, row 1 gets the titles Column1,
     * Column2 and so on from its width, sets the types, and is shown.
     */
    private final Consumer<Stream<List<Object>>> previewData = s -> {
        AtomicInteger integer = new AtomicInteger(0);
        s.limit(100).forEach(data -> {
            int currentRow = integer.incrementAndGet();
            // When there is no header, headerIndex is 0; because currentRow starts at 1, the first
            // two branches below can never match in that case.
            int headerIndex = cbHeader.isSelected() ? spHeaderLine.getValue() : 0;
            if (currentRow < headerIndex) {
                return;
            } else if (currentRow == headerIndex) {
                updateHeader(data);
                return;
            } else if (currentRow == 1 && (!cbHeader.isSelected())) {
                updateHeader(IntStream.range(0, data.size())
                        .mapToObj(i -> "Column" + (i + 1))
                        .collect(Collectors.toList()));
                updateFieldType(data);
            } else if (currentRow == headerIndex + 1 && cbHeader.isSelected()) {
                updateFieldType(data);
            }

            tvPreview.getItems().add(data);
        });
        // Queued on the FX thread after all rows are added, so the column widths are measured
        // against the loaded rows.
        Platform.runLater(this::autoResizeColumns);
    };

    /**
     * Works like SchemaChangeListener but on cbTable and sortedTables. Its clearing of the
     * selection fires the table listener with null, which unmaps every target column.
     */
    public class TableChangeListener implements ChangeListener<String> {
        private final TextField editor;
        @Getter
        private DbTable lastSelectedItem;

        public TableChangeListener(TextField editor) {
            this.editor = editor;
        }

        @Override
        public void changed(ObservableValue<? extends String> observable, String oldText, String newText) {
            var selected = cbTable.getSelectionModel().getSelectedItem();
            var selectedText = selected == null ? null : selected.getName();
            Platform.runLater(() -> {
                if (!Objects.equals(selectedText, editor.getText())) {
                    if (selected != null && !Objects.equals(selectedText, editor.getText())) {
                        lastSelectedItem = selected;
                        cbTable.getSelectionModel().clearSelection();
                    }
                    sortedTables.setComparator((s1, s2) -> {
                        if (s1.getName().toUpperCase().startsWith(newText.toUpperCase())) {
                            return -1;
                        } else if (s2.getName().toUpperCase().startsWith(newText.toUpperCase())) {
                            return 1;
                        } else {
                            return 0;
                        }
                    });
                }
            });
        }
    }

    /**
     * Called by the FXMLLoader inside the constructor's load(), so the injected controls exist
     * here, but the Database fields must already be set. It sets spinner ranges, binds the
     * disabling, installs listeners and cell factories, and finally starts the schema fetch whose
     * completion applies preSelectedSchema and restoreState.
     */
    @FXML
    public void initialize() {
        // The arguments are minimum, maximum and initial value: threads run from 1 to 10 starting
        // at 4, batch size from 1 to 10000 starting at 100, and header row from 1 to 100 starting
        // at 1.
        spThreads.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10, 4));
        spCommitBatch.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10000, 100));
        spHeaderLine.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 100, 1));

        // Every input is locked while busy. The delimiter, quote and header-row inputs and both
        // spinners also stay locked until their check box is ticked.
        tfFile.disableProperty().bind(busyProperty);
        cbSheet.disableProperty().bind(busyProperty);
        cbSchema.disableProperty().bind(busyProperty);
        cbTable.disableProperty().bind(busyProperty);
        tvMapping.disableProperty().bind(busyProperty);
        cbSupportLob.disableProperty().bind(busyProperty);
        cbIgnoreError.disableProperty().bind(busyProperty);
        cbHeader.disableProperty().bind(busyProperty);
        cbTruncate.disableProperty().bind(busyProperty);
        cbUnescapeLineBreak.disableProperty().bind(busyProperty);
        cbMultiThreads.disableProperty().bind(busyProperty);
        cbCommitBatch.disableProperty().bind(busyProperty);
        cbDelimiter.disableProperty().bind(busyProperty);
        tfDelimiter.disableProperty().bind(busyProperty.or(cbDelimiter.selectedProperty().not()));
        cbQuoteBy.disableProperty().bind(busyProperty);
        tfQuoteBy.disableProperty().bind(busyProperty.or(cbQuoteBy.selectedProperty().not()));
        spHeaderLine.disableProperty().bind(busyProperty.or(cbHeader.selectedProperty().not()));
        spThreads.disableProperty().bind(cbMultiThreads.selectedProperty().not().or(busyProperty));
        spCommitBatch.disableProperty().bind(cbCommitBatch.selectedProperty().not().or(busyProperty));

        // Clicking the path field opens the file chooser through selectPath.
        tfFile.setOnMouseClicked(e -> selectPath());
        // Only a switch from one sheet to another rereads the file. When readData clears the sheet
        // list and selects the first sheet, the event arrives with a null old value and is
        // skipped, because readData is already streaming that sheet. The workbook is reopened here
        // because readData closed it.
        cbSheet.getSelectionModel().selectedItemProperty().addListener((observable, o, o1) -> {
            if (o != null && o1 != null) {
                var path = Paths.get(tfFile.getText());
                tvMapping.getItems().clear();
                tvPreview.getItems().clear();
                try (InputStream is = new FileInputStream(path.toFile());
                     ReadableWorkbook wb = new ReadableWorkbook(is)) {
                    var sheet = wb.findSheet(o1);
                    // An unknown sheet name leaves both tables empty after the clears above.
                    if (sheet.isEmpty()) {
                        return;
                    }
                    try (var rows = sheet.get().openStream()) {
                        previewData.accept(
                                rows.map(r -> r.stream().<Object>map(c -> {
                                            // Blank cells become empty strings, numbers and
                                            // booleans keep their types so updateFieldType can
                                            // detect them, and every other cell becomes its text.
                                            if (c == null) {
                                                return "";
                                            } else if (c.getType() == CellType.NUMBER) {
                                                return c.asNumber();
                                            } else if (c.getType() == CellType.BOOLEAN) {
                                                return c.asBoolean();
                                            } else {
                                                return c.getText();
                                            }
                                        }).toList())
                        );
                    }
                } catch (IOException e) {
                    log.error("Error reading file", e);
                }
            }
        });
        // Toggling the header or changing the header row rebuilds the preview, because both decide
        // which row supplies the titles and the types. The header row only matters while the
        // header box is ticked.
        cbHeader.selectedProperty().addListener((observable, o, o1) -> {
            if (!tfFile.getText().isEmpty()) {
                refreshPreview();
            }
        });
        spHeaderLine.valueProperty().addListener((observable, o, o1) -> {
            if (!tfFile.getText().isEmpty() && cbHeader.isSelected()) {
                refreshPreview();
            }
        });

        tcFieldName.setCellValueFactory(e -> new ReadOnlyStringWrapper(e.getValue().getFieldName()));
        tcFieldType.setCellValueFactory(e -> new ReadOnlyStringWrapper(e.getValue().getFieldType()));
        // Only these four types are offered for editing, although updateFieldType can also set
        // BOOLEAN.
        tcFieldType.setCellFactory(ComboBoxTableCell.forTableColumn("STRING", "NUMBER", "DATE", "TIMESTAMP"));
        // Changing a field type swaps the cell value factory of the preview column found by
        // fieldIndex. This relies on updateHeader creating the preview columns and the mappings in
        // the same order.
        tcFieldType.setOnEditCommit(event -> {
            String newValue = event.getNewValue();
            var mapping = event.getRowValue();
            mapping.setFieldType(newValue);
            TableColumn<Object, String> objectTableColumn =
                    (TableColumn<Object, String>) tvPreview.getColumns().get(mapping.getFieldIndex());
            // The error style is removed first so that a column which failed as a date starts
            // without it under its new type.
            objectTableColumn.getStyleClass().remove("invalid-format");
            if (newValue.equals("DATE")) {
                objectTableColumn
                        .setCellValueFactory(v -> {
                            // Reads the cell as a number, converts it with
                            // DateUtils.getLocalDateTime and formats it with the date-format
                            // preference. Any failure, such as a text cell that cannot be passed
                            // as a BigDecimal, adds the invalid-format style to the column and
                            // shows Error.
                            try {
                                var localDateTime = DateUtils.getLocalDateTime(((List<BigDecimal>) v.getValue()).get(mapping.getFieldIndex())
                                );
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DesktopApp.prefs.getProperty("prefs.database.date-format"));
                                String text = localDateTime.format(formatter);
                                return new SimpleStringProperty(text);
                            } catch (Exception e) {
                                log.error("Error converting date", e);
                                objectTableColumn.getStyleClass().add("invalid-format");
                                return new SimpleStringProperty("Error");
                            }
                        });
            } else if (newValue.equals("TIMESTAMP")) {
                objectTableColumn
                        .setCellValueFactory(v -> {
                            try {
                                var localDateTime = DateUtils.getLocalDateTime(((List<BigDecimal>) v.getValue()).get(mapping.getFieldIndex())
                                );
                                String pattern = DesktopApp.prefs.getProperty("prefs.database.timestamp-format");
                                // The fraction always has exactly maxFractions digits after a
                                // decimal point: with 3, 120000000 nanoseconds print as .120. A
                                // preference that is not a number also ends in the catch below.
                                int maxFractions = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.database.timestamp-max-fraction-digits"));
                                DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                                        .appendPattern(pattern)
                                        .appendFraction(ChronoField.NANO_OF_SECOND, maxFractions, maxFractions, true)
                                        .toFormatter();
                                String text = localDateTime.format(formatter);
                                return new SimpleStringProperty(text);
                            } catch (Exception e) {
                                log.error("Error converting date", e);
                                objectTableColumn.getStyleClass().add("invalid-format");
                                return new SimpleStringProperty("Error");
                            }
                        });
            } else {
                // Other types show the cell's toString. Unlike the factory from updateHeader, this
                // one shows line breaks as they are.
                objectTableColumn.setCellValueFactory(v -> {
                    var data = (List<?>) v.getValue();
                    return new SimpleStringProperty(data.get(mapping.getFieldIndex()).toString());
                });
            }
            // Makes the existing rows pull their values through the new factory.
            tvPreview.refresh();
        });
        tcColumnName.setCellValueFactory(e -> new SimpleStringProperty(e.getValue().getColumnName()));
        tcColumnType.setCellValueFactory(e -> new SimpleStringProperty(e.getValue().getColumnTypeName()));
        // The conversion text is edited freely and stored on the Mapping, and these Mapping
        // objects are what the import passes on to ImportTask.
        tcConversion.setCellValueFactory(e -> new SimpleStringProperty(e.getValue().getConversion()));
        tcConversion.setCellFactory(col -> TextFieldTableCell.createStringEditCell());
        tcConversion.setOnEditCommit(e -> e.getRowValue().setConversion(e.getNewValue()));

        cbSchema.setConverter(new StringConverter<>() {
            @Override
            public String toString(DBSchema schema) {
                if (schema == null) {
                    return "";
                }
                return schema.getSchemaName();
            }

            @Override
            public DBSchema fromString(String value) {
                return cbSchema.getItems().stream()
                        .filter(s -> s.getSchemaName().equals(value))
                        .findFirst()
                        .orElse(null);
            }
        });

        // Schema selections reach loadTables through a Debounce built with half a second, not
        // through a direct call.
        var debounce = new Debounce(Duration.seconds(0.5), this::loadTables);

        cbSchema.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && lastSelectedSchema != newValue) {
                lastSelectedSchema = newValue;
                debounce.call();
            }
        });

        // A cleared selection, for example one made by TableChangeListener while the user types,
        // detaches every mapping from its target column. Setting the type to Types.OTHER means the
        // LOB check in the import finds no CLOB or BLOB target.
        cbTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                tvMapping.getItems().forEach(m -> {
                    m.setColumnName(null);
                    m.setColumnTypeName(null);
                    m.setColumnType(Types.OTHER);
                });
                updateMappingControlsState();
                return;
            }

            // The mapping controls depend on the table, so their state is refreshed on every
            // change, before the column lookup starts.
            updateMappingControlsState();

            if (tableFuture != null) {
                tableFuture.cancel(true);
            }

            tableFuture = BreakableFuture.runInterruptibleAsync(() -> {
                // The schema and table names go through the dialect's regularize before the cache
                // lookup. A null detail leaves the mappings as they were.
                var schema = database.getDialect().regularize(newValue.getSchemaName(), true);
                var table = database.getDialect().regularize(newValue.getName(), true);
                var tableDetail = CacheUtil.getTableAndView(
                        dbSessionId,
                        schema,
                        table
                );
                if (tableDetail == null) {
                    return;
                }
                var columns = tableDetail.getColumns();
                // The column names are copied into the list offered by every target cell's combo
                // box.
                ObservableList<String> items = FXCollections.observableArrayList(
                        columns.stream().map(DbColumn::getName).collect(Collectors.toList())
                );
                Platform.runLater(() -> {
                    // Automatic matching needs a column name equal to the file field name, case
                    // included. Mappings with no match keep whatever target they had.
                    for (var m : tvMapping.getItems()) {
                        columns.stream()
                                .filter(c -> c.getName().equals(m.getFieldName()))
                                .findFirst()
                                .ifPresent(c -> {
                                    m.setColumnName(c.getName());
                                    m.setColumnTypeName(c.getTypeName());
                                    m.setColumnType(c.getType());
                                });
                    }
                    tvMapping.refresh();
                    // The cell factory and commit handler are replaced for each table, so the
                    // choices and type lookups use this table's columns. A committed name missing
                    // from columns is stored, but the old type fields stay.
                    tcColumnName.setCellFactory(ComboBoxTableCell.forTableColumn(items));
                    tcColumnName.setOnEditCommit(event -> {
                        var mapping = event.getRowValue();
                        mapping.setColumnName(event.getNewValue());
                        columns.stream()
                                .filter(c -> c.getName().equals(event.getNewValue()))
                                .findFirst()
                                .ifPresent(c -> {
                                    mapping.setColumnTypeName(c.getTypeName());
                                    mapping.setColumnType(c.getType());
                                    tvMapping.refresh();
                                });
                    });
                });
            }, ThreadPoolUtil.EXECUTOR);
        });

        cbTable.setConverter(new StringConverter<>() {
            @Override
            public String toString(DbTable table) {
                if (table == null) {
                    return "";
                }
                return table.getName();
            }

            @Override
            public DbTable fromString(String value) {
                return cbTable.getItems().stream()
                        .filter(s -> s.getName().equals(value))
                        .findFirst()
                        .orElse(null);
            }
        });

        tableListener = new TableChangeListener(cbTable.getEditor());

        cbMapping.setConverter(new StringConverter<>() {
            @Override
            public String toString(String name) {
                return name == null ? "" : name;
            }
            @Override
            public String fromString(String name) {
                return name;
            }
        });
        cbMapping.setDisable(true);
        btnSaveMapping.setDisable(true);
        btnDeleteMapping.setDisable(true);
        tfFile.textProperty().addListener((observable, oldVal, newVal) -> {
            updateMappingControlsState();
        });
        cbMapping.getSelectionModel().selectedItemProperty().addListener((observable, oldName, newName) -> {
            if (newName != null && !newName.isEmpty()) {
                loadMapping(newName);
            }
        });

        // Connects only to list the schemas. Any code other than 200 reports the message and
        // yields a null session, which the later stages pass through without doing work.
        var future = CompletableFuture.supplyAsync(() -> {
            var result = DesktopApp.client.connect(dbCfg);
            if (result.getCode() != 200) {
                Platform.runLater(() -> this.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return null;
            }
            return result.getData();
        }, ThreadPoolUtil.EXECUTOR);

        future.thenApply(session -> {
            if (session == null) {
                return null;
            }
            var schemas = DesktopApp.client.getSchemaList(session);
            // A failed schema call still returns the session so the next stage can disconnect it.
            if (schemas.getCode() != 200) {
                Platform.runLater(() -> this.fireEvent(new MessageEvent(MessageEvent.ERROR, schemas.getMsg())));
                return session;
            }
            var items = FXCollections.observableArrayList(
                    schemas.getData()
            );
            // Set on the combo box on the FX thread; SchemaChangeListener
            // later replaces its comparator while the user types.
            Platform.runLater(() -> {
                sortedSchemas = new SortedList<>(items);
                cbSchema.setItems(sortedSchemas);
            });
            return session;
        }).thenAccept(session -> {
            if (session == null) {
                return;
            }
            // The session is closed once the list is in hand, whether or not the schema call
            // succeeded.
            DesktopApp.client.disconnect(session, true, null);
        }).whenComplete((ignored, throwable) -> {
            Platform.runLater(() -> {
                cbSchema.getItems().stream()
                        .filter(s -> s.getSchemaName().equalsIgnoreCase(preSelectedSchema))
                        .findFirst()
                        .ifPresent(s -> cbSchema.getSelectionModel().select(s));
                restoreState();
            });
        });
    }

    /**
     * Opens its own session, fetches the tables of the schema selected at the moment of the call,
     * then disconnects. The selection is read once, so a later change does not alter this load.
     */
    private void loadTables() {
        var selected = cbSchema.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        var findFuture = CompletableFuture.supplyAsync(() -> {
            var result = DesktopApp.client.connect(dbCfg);
            if (result.getCode() != 200) {
                Platform.runLater(() -> this.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg())));
                return null;
            }
            return result.getData();
        }, ThreadPoolUtil.EXECUTOR);

        findFuture.thenApply(session -> {
            if (session == null) {
                return null;
            }
            var result = DesktopApp.client.getTables(session, selected.getSchemaName());
            if (result.getCode() != 200) {
                log.error("Failed to get object list");
                Platform.runLater(() -> {
                    this.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                });
                return session;
            }
            List<DbTable> data = result.getData();
            if (data == null) {
                Platform.runLater(() -> this.fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToLoadData").formatted("NullPointerException"))));
                return session;
            }
            var items = FXCollections.observableArrayList(data);
            // The list and its name order are built on the worker thread; only the swap into the
            // combo box runs on the FX thread.
            sortedTables = new SortedList<>(items);
            sortedTables.setComparator(Comparator.comparing(DbTableOrView::getName));
            Platform.runLater(() -> {
                // Keeps any editor-text changes caused by swapping the items from reaching
                // tableListener, where they would look like typing.
                cbTable.getEditor().textProperty().removeListener(tableListener);
                cbTable.setItems(sortedTables);
                cbTable.getEditor().textProperty().addListener(tableListener);
            });
            return session;
        }).thenAccept(session -> {
            if (session == null) {
                return;
            }
            DesktopApp.client.disconnect(session, true, null);
        });
    }

    /**
     * Checks, in order, for a file, at least one mapping, and no repeated target column; while
     * busy with futures it acts as a cancel instead. It then disconnects leftover sessions, asks
     * for confirmation, asks again before a truncate, refuses LOB targets unless they are allowed,
     * and starts an ImportTask with a snapshot of the form.
     */
    @FXML
    private void onBtnImporterClick(ActionEvent event) {
        if (tfFile.getText().isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(ResourceBundleHolder.tr("Import.data"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("NeedFile"));
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
            return;
        }

        var item = tvMapping.getItems();
        if (item.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(ResourceBundleHolder.tr("Import.data"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("NeedMapping"));
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
            return;
        }

        // Null targets also count as one value. Mappings to A, null and null give two distinct
        // values for three rows and are refused, so at most one field may stay unmapped.
        var targetColumnCount = item.stream()
                .map(Mapping::getColumnName)
                .distinct()
                .count();

        if (targetColumnCount < item.size()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(ResourceBundleHolder.tr("Import.data"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("DuplicateMapping"));
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
            return;
        }

        // Exceptions from cancel are caught per future, so one failure does not stop the remaining
        // futures from being cancelled.
        if (!futureList.isEmpty() && busyProperty.get()) {
            for (var future : futureList) {
                try {
                    future.cancel(true);
                } catch (Exception e) {
                    log.error("Error canceling future", e);
                }
            }
            futureList.clear();
            return;
        }
        futureList.clear();

        // Sessions kept from an earlier import are disconnected before a new import is prepared.
        if (!sessionList.isEmpty()) {
            sessionList.forEach(session -> DesktopApp.client.disconnect(session, true, null));
        }
        sessionList.clear();

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(ResourceBundleHolder.tr("Import.data"));
        alert.setHeaderText(null);
        alert.setContentText(ResourceBundleHolder.tr("ConfirmImportData"));
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(getScene().getWindow());
        var result = alert.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }

        var truncate = cbTruncate.isSelected();
        if (truncate) {
            Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
            confirmAlert.setTitle(ResourceBundleHolder.tr("Import.data"));
            confirmAlert.setHeaderText(null);
            confirmAlert.setContentText(ResourceBundleHolder.tr("AskBeforeTruncate"));
            confirmAlert.initModality(Modality.APPLICATION_MODAL);
            confirmAlert.initOwner(getScene().getWindow());
            var truncateResult = confirmAlert.showAndWait();
            if (truncateResult.isEmpty() || truncateResult.get() != ButtonType.OK) {
                return;
            }
        }

        var supportLob = cbSupportLob.isSelected();
        // Counts targets whose JDBC type code, taken from the table's columns or from a loaded
        // mapping, is CLOB or BLOB.
        var lobTypes = item.stream()
                .filter(m -> m.getColumnType() == Types.CLOB || m.getColumnType() == Types.BLOB)
                .count();
        if (!supportLob && lobTypes > 0) {
            Alert lobAlert = new Alert(Alert.AlertType.ERROR);
            lobAlert.setTitle(ResourceBundleHolder.tr("Import.data"));
            lobAlert.setHeaderText(null);
            lobAlert.setContentText(ResourceBundleHolder.tr("LobColumnFound"));
            lobAlert.initModality(Modality.APPLICATION_MODAL);
            lobAlert.initOwner(getScene().getWindow());
            lobAlert.showAndWait();
            return;
        }

        var filename = tfFile.getText();
        var schema = cbSchema.getSelectionModel().getSelectedItem().getSchemaName();
        var table = cbTable.getSelectionModel().getSelectedItem().getName();
        // A new list, but it holds the same Mapping objects that the mapping table edits.
        var mapping = new ArrayList<>(item);
        // Without the multi-thread box one thread is used. The batch size is passed even when
        // batching is off, alongside the separate commitBatch flag.
        int threads = cbMultiThreads.isSelected() ? spThreads.getValue() : 1;
        int commitBatchSize = spCommitBatch.getValue();
        boolean commitBatch = cbCommitBatch.isSelected();
        boolean header = cbHeader.isSelected();
        int headerLine = spHeaderLine.getValue();
        boolean unescapeLineBreak = cbUnescapeLineBreak.isSelected();
        boolean ignoreError = cbIgnoreError.isSelected();
        // These defaults match the ones readData uses for the preview: a comma and no quote.
        String delimiter = cbDelimiter.isSelected() ? tfDelimiter.getText() : ",";
        String quoteBy = cbQuoteBy.isSelected() ? tfQuoteBy.getText() : "";

        var task = new ImportTask(
                dbCfg,
                filename,
                schema,
                table,
                mapping,
                threads,
                commitBatchSize,
                truncate,
                unescapeLineBreak,
                ignoreError,
                commitBatch,
                header,
                headerLine,
                delimiter,
                quoteBy,
                dbSessionId);

        // The task is registered with the task view before it starts, and the view is switched to
        // afterwards on the FX thread.
        DesktopApp.mainWindow.getTaskView().addTask(task);
        task.start();
        Platform.runLater(DesktopApp.mainWindow::switchToTaskView);
    }


    /**
     * Both commit and rollback reset this to false.
     */
    private final SimpleBooleanProperty unCommittedProperty = new SimpleBooleanProperty(false);

    public BooleanProperty unCommittedProperty() {
        return unCommittedProperty;
    }

    /**
     * Commits and then disconnects each held session, in that order, and leaves the list empty.
     */
    public void commit() {
        sessionList.forEach(session -> {
            DesktopApp.client.commit(session);
            DesktopApp.client.disconnect(session, true, null);
        });
        sessionList.clear();
        unCommittedProperty.set(false);
    }

    /**
     * Rolls back and then disconnects each held session, and leaves the list empty.
     */
    public void rollback() {
        sessionList.forEach(session -> {
            DesktopApp.client.rollback(session);
            DesktopApp.client.disconnect(session, true, null);
        });
        sessionList.clear();
        unCommittedProperty.set(false);
    }

    /**
     * Returns false only when an import is busy with futures and the user declines. Otherwise it
     * cancels those futures, disconnects any held sessions without committing, and returns true.
     */
    public boolean close() {
        if (!futureList.isEmpty() && busyProperty.get()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Import.data"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("Import.busy"));
            alert.initOwner(getScene().getWindow());
            alert.initModality(Modality.APPLICATION_MODAL);
            var result = alert.showAndWait();
            if (result.isEmpty() || result.get() != ButtonType.OK) {
                return false;
            }

            for (var future : futureList) {
                try {
                    future.cancel(true);
                } catch (Exception e) {
                    log.error("Error canceling future", e);
                }
            }
            futureList.clear();
        }
        if (!sessionList.isEmpty()) {
            sessionList.forEach(session -> DesktopApp.client.disconnect(session, true, null));
        }
        sessionList.clear();
        return true;
    }

    /**
     * Offers .xlsx, .csv and .tsv files. Choosing a different file while mappings exist asks
     * first, because both tables are rebuilt from the new file; choosing the same path, or having
     * no mappings, skips the question.
     */
    private void selectPath() {
        var dialog = new FileDialog();
        dialog.setTitle(ResourceBundleHolder.tr("Menu.saveFile"));
        dialog.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(ResourceBundleHolder.tr("File.type.table"), "*.xlsx", "*.csv", "*.tsv")
        );
        var selectedFile = dialog.showOpenDialog(getScene().getWindow());
        if (selectedFile == null) {
            return;
        }

        var path = selectedFile.getAbsolutePath();
        if (!tfFile.getText().isEmpty()
                && !path.equals(tfFile.getText())
                && !tvMapping.getItems().isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleHolder.tr("Import.data"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("ClearMapping"));
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(getScene().getWindow());
            var result = alert.showAndWait();
            if (result.isEmpty() || result.get() != ButtonType.OK) {
                return;
            }
        }
        tfFile.setText(path);
        tvMapping.getItems().clear();
        tvPreview.getItems().clear();
        // For a workbook this also refills the sheet list.
        readData(previewData);
    }

    /**
     * Rebuilds the preview columns from one row and appends a Mapping for each value, with
     * fieldIndex set to its position. It does not clear tvMapping, so callers clear it first.
     * Example: the values Id and Name give preview columns 0 and 1 and the mappings Id at 0 and
     * Name at 1.
     */
    private void updateHeader(List<Object> data) {
        tvPreview.getColumns().clear();

        for (int i = 0; i < data.size(); i++) {
            var value = data.get(i);
            TableColumn<Object, String> column = new TableColumn<>();
            column.setSortable(true);
            column.setReorderable(false);
            column.setText(value.toString());
            column.setPrefWidth(-1);
            final int columnIndex = i;
            column.setCellValueFactory(e -> {
                var row = (List<?>) e.getValue();
                // Rows shorter than the header show empty cells instead of failing on get.
                if (row.size() <= columnIndex) {
                    return new SimpleStringProperty("");
                }
                // Replace line breaks with escaped sequences for display
                String cellValue = row.get(columnIndex).toString()
                        .replace("\r", "\\r")
                        .replace("\n", "\\n");
                return new SimpleStringProperty(cellValue);
            });
            tvPreview.getColumns().add(column);

            Mapping entity = new Mapping();
            entity.setFieldIndex(i);
            entity.setFieldName(value.toString());
            tvMapping.getItems().add(entity);
        }
    }

    private void autoResizeColumns() {
        // Each width is the widest of the title and every shown cell, each measured as Text plus
        // 24 pixels: a 40 px title and a 100 px longest cell give 124.
        final double padding = 24;

        for (var column : tvPreview.getColumns()) {
            double maxWidth = 0d;
            maxWidth = Math.max(
                    maxWidth,
                    new Text(column.getText()).getLayoutBounds().getWidth() + padding);
            for (var item : tvPreview.getItems()) {
                var row = (List<?>) item;
                // The column's index is looked up for each row, and a row that lacks that column
                // is skipped.
                int columnIndex = column.getTableView().getColumns().indexOf(column);
                if (columnIndex < 0 || columnIndex >= row.size()) {
                    continue;
                }
                if (row.get(columnIndex) != null) {
                    maxWidth = Math.max(
                            maxWidth,
                            new Text(row.get(columnIndex).toString()).getLayoutBounds().getWidth() + padding);
                }
            }
            column.setPrefWidth(maxWidth);
        }
    }

    /**
     * Guesses the types from one data row: a Number gives NUMBER, a Boolean gives BOOLEAN, and
     * anything else gives STRING. Cells past the last mapping are ignored, so a data row wider
     * than the header adds no types.
     */
    private void updateFieldType(List<Object> list) {
        for (int i = 0; i < list.size(); i++) {
            if (i >= tvMapping.getItems().size()) {
                break;
            }
            var value = list.get(i);
            var item = tvMapping.getItems().get(i);
            if (value instanceof Number) {
                item.setFieldType("NUMBER");
            } else if (value instanceof Boolean) {
                item.setFieldType("BOOLEAN");
            } else {
                item.setFieldType("STRING");
            }
        }
    }

    /**
     * Chooses a reader by the text after the last dot, in lower case, so data.CSV is read as csv.
     * A path with no dot gives lastIndexOf -1, so the whole path becomes the extension and falls
     * to the default case, which only logs.
     */
    private void readData(Consumer<Stream<List<Object>>> consumer) {
        var path = Paths.get(tfFile.getText());
        var extension = path.toString()
                .substring(path.toString().lastIndexOf(".") + 1)
                .toLowerCase(java.util.Locale.ROOT);

        var quoteBy = cbQuoteBy.isSelected() ? tfQuoteBy.getText() : "";
        var delimiter = cbDelimiter.isSelected() ? tfDelimiter.getText() : ",";

        switch (extension) {
            case "xlsx" -> {
                try (InputStream is = new FileInputStream(path.toFile());
                     ReadableWorkbook wb = new ReadableWorkbook(is)) {
                    // The sheet names are refilled before streaming, and the first sheet is both
                    // selected and the one that is read.
                    cbSheet.getItems().clear();
                    wb.getSheets().forEach(s -> cbSheet.getItems().add(s.getName()));
                    cbSheet.getSelectionModel().selectFirst();
                    try (var rows = wb.getFirstSheet().openStream()) {
                        consumer.accept(
                                rows.map(r -> r.stream().<Object>map(c -> {
                                            if (c == null) {
                                                return "";
                                            } else if (c.getType() == CellType.NUMBER) {
                                                return c.asNumber();
                                            } else if (c.getType() == CellType.BOOLEAN) {
                                                return c.asBoolean();
                                            } else {
                                                return c.getText();
                                            }
                                        }).toList())
                        );
                    }
                } catch (IOException e) {
                    log.error("Error reading file", e);
                }
            }
            case "csv", "tsv" -> {
                // CSV and TSV files have no sheets, so the list is cleared; with no sheet
                // selected, refreshPreview comes back through readData.
                cbSheet.getItems().clear();
                // Files.lines reads lazily as UTF-8 and is closed by try-with-resources after the
                // consumer returns, so the limit in previewData stops reading after 100 lines.
                try (var lines = Files.lines(path)) {
                    consumer.accept(
                            lines.map(line -> {
                                        String[] data;
                                        if (extension.equals("tsv")) {
                                            // TSV always splits on a tab, and the -1 keeps
                                            // trailing empty fields. The delimiter setting does
                                            // not affect this split, although a set quote is still
                                            // stripped below.
                                            data = line.split("\t", -1);
                                        } else {
                                            // String.split takes a regular expression, so a
                                            // delimiter such as "|" or "." is read as regex
                                            // syntax, not as a literal character. With a quote
                                            // set, a delimiter inside a quoted field does not split.
                                            data = line.split(ImportTask.csvSplit(delimiter, quoteBy), -1);
                                        }
                                        return Arrays.stream(data)
                                                .<Object>map(s -> {
                                                    // Removes one pair of quotes only when the cell both
                                                    // starts and ends with them, and un-doubles the
                                                    // quotes inside, as the import does.
                                                    if (!quoteBy.isEmpty() && s.length() >= 2 * quoteBy.length()
                                                            && s.startsWith(quoteBy) && s.endsWith(quoteBy)) {
                                                        s = s.substring(quoteBy.length(), s.length() - quoteBy.length()).replace(quoteBy + quoteBy, quoteBy);
                                                    }
                                                    // A cell that StringUtils.isNumeric accepts becomes
                                                    // a BigDecimal, so updateFieldType marks it NUMBER.
                                                    // With the quote set to ", the cell "12" is unquoted
                                                    // to 12 first and so counts as numeric too.
                                                    if (StringUtils.isNumeric(s)) {
                                                        return new BigDecimal(s);
                                                    }
                                                    return s;
                                                }).toList();
                                    }
                            )
                    );
                } catch (IOException e) {
                    log.error("Error reading file", e);
                }
            }
            default -> {
                log.info("Unsupported file type: {}", extension);
            }
        }
    }

    /**
     * Rebuilds both tables from the file: with a sheet selected it rereads that sheet of the
     * workbook, otherwise it goes through readData. Nothing happens while no file is chosen.
     */
    private void refreshPreview() {
        if (tfFile.getText().isEmpty()) {
            return;
        }
        tvMapping.getItems().clear();
        tvPreview.getItems().clear();
        var selectedSheet = cbSheet.getSelectionModel().getSelectedItem();

        if (selectedSheet != null) {
            var path = Paths.get(tfFile.getText());
            try (InputStream is = new FileInputStream(path.toFile());
                 ReadableWorkbook wb = new ReadableWorkbook(is)) {

                var sheet = wb.findSheet(selectedSheet);
                if (sheet.isPresent()) {
                    try (var rows = sheet.get().openStream()) {
                        previewData.accept(
                                rows.map(r -> r.stream().<Object>map(c -> {
                                            if (c == null) {
                                                return "";
                                            } else if (c.getType() == CellType.NUMBER) {
                                                return c.asNumber();
                                            } else if (c.getType() == CellType.BOOLEAN) {
                                                return c.asBoolean();
                                            } else {
                                                return c.getText();
                                            }
                                        }).toList())
                        );
                    }
                }
            } catch (IOException e) {
                log.error("Error reading file", e);
            }
        } else {
            readData(previewData);
        }
    }

    /**
     * Fetches all saved mapping names and replaces the items of cbMapping. A failure is only
     * logged and keeps the old list.
     */
    private void loadMappingList() {
        CompletableFuture.supplyAsync(() -> {
            return DesktopApp.client.getAllImportMappings();
        }, ThreadPoolUtil.EXECUTOR).thenAccept(result -> {
            if (result.getCode() != 200) {
                log.error("Failed to load import mappings: {}", result.getMsg());
                return;
            }

            Platform.runLater(() -> {
                var names = result.getData().stream()
                        .map(ImportMapping::getMappingName)
                        .collect(Collectors.toList());
                cbMapping.setItems(FXCollections.observableArrayList(names));
            });
        });
    }

    /**
     * Saving, loading and deleting mappings need both a file and a selected table. Each time the
     * controls end up enabled the name list is fetched again, and that includes every change to
     * the file text while a table is selected.
     */
    private void updateMappingControlsState() {
        var selectedTable = cbTable.getSelectionModel().getSelectedItem();
        boolean shouldEnable = tfFile.getText() != null
                && !tfFile.getText().isEmpty()
                && selectedTable != null;

        cbMapping.setDisable(!shouldEnable);
        btnSaveMapping.setDisable(!shouldEnable);
        btnDeleteMapping.setDisable(!shouldEnable);

        if (shouldEnable) {
            loadMappingList();
        }
    }

    /**
     * Fetches one mapping by name, parses its JSON back into Mapping objects, and applies them on
     * the FX thread. A non-200 answer warns that the mapping was not found; a parse error reports
     * the same text as an error.
     */
    private void loadMapping(String mappingName) {
        CompletableFuture.supplyAsync(
                () -> DesktopApp.client.getImportMappingByName(mappingName),
                ThreadPoolUtil.EXECUTOR
        ).thenAccept(result -> {
            if (result.getCode() != 200) {
                log.error("Failed to load mapping: {}", result.getMsg());
                Platform.runLater(() ->
                        fireEvent(new MessageEvent(MessageEvent.WARN, ResourceBundleHolder.tr("ImportMappingNotFound")))
                );
                return;
            }

            ImportMapping mapping = result.getData();
            try {
                List<Mapping> mappingList = objectMapper.readValue(
                        mapping.getMappingData(),
                        new TypeReference<List<Mapping>>() {}
                );
                Platform.runLater(() -> applyMapping(mappingList));
            } catch (Exception ex) {
                log.error("Failed to parse mapping data", ex);
                Platform.runLater(() ->
                        fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("ImportMappingNotFound"), ex))
                );
            }
        });
    }

    /**
     * Copies the target column, types, field type and conversion from each saved entry onto the
     * current mapping with the same field name, while fieldIndex stays as the current file set it.
     * Saved fields the file lacks are ignored, and when two current fields share a name only the
     * first receives the values. Example: saved Id and Age onto a file with Id and Name updates
     * only Id.
     */
    private void applyMapping(List<Mapping> savedMappings) {
        var currentMappings = tvMapping.getItems();
        // Nothing can be applied before a file has been loaded.
        if (currentMappings.isEmpty()) {
            return;
        }

        // Create a map of field names to mappings for quick lookup
        Map<String, Mapping> fieldMappingMap = currentMappings.stream()
                .collect(Collectors.toMap(Mapping::getFieldName, m -> m, (a, b) -> a));

        // Apply saved configurations to the current mapping
        for (Mapping saved : savedMappings) {
            Mapping current = fieldMappingMap.get(saved.getFieldName());
            if (current != null) {
                current.setColumnName(saved.getColumnName());
                current.setColumnType(saved.getColumnType());
                current.setColumnTypeName(saved.getColumnTypeName());
                current.setFieldType(saved.getFieldType());
                current.setConversion(saved.getConversion());
            }
        }

        tvMapping.refresh();
    }

    /**
     * Serializes every current mapping as JSON under a name the user types, prefilled with the
     * trimmed editor text. A cancelled dialog stops silently and a blank name shows an error. On
     * success the name list is fetched again and the saved name selected, which fires the
     * selection listener and so loadMapping, reapplying the mapping just saved.
     */
    @FXML
    private void onBtnSaveMappingClick(ActionEvent event) {
        var currentMappings = tvMapping.getItems();
        if (currentMappings.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(ResourceBundleHolder.tr("Import.data"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("NeedMapping"));
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
            return;
        }

        String defaultName = cbMapping.getEditor().getText();
        if (defaultName == null) {
            defaultName = "";
        }

        TextInputDialog dialog = new TextInputDialog(defaultName.trim());
        dialog.setTitle(ResourceBundleHolder.tr("Import.data"));
        dialog.setHeaderText(null);
        dialog.setContentText(ResourceBundleHolder.tr("MappingName") + ":");
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(getScene().getWindow());

        var nameResult = dialog.showAndWait();
        if (nameResult.isEmpty()) {
            return;
        }

        String mappingName = nameResult.get().trim();
        if (mappingName.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(ResourceBundleHolder.tr("Import.data"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("MappingNameRequired"));
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
            return;
        }

        try {
            String mappingJson = objectMapper.writeValueAsString(currentMappings);
            CompletableFuture.supplyAsync(
                    () -> DesktopApp.client.saveImportMapping(mappingName, mappingJson),
                    ThreadPoolUtil.EXECUTOR
            ).thenAccept(result -> {
                Platform.runLater(() -> {
                    if (result.getCode() != 200) {
                        this.fireEvent(new MessageEvent(MessageEvent.ERROR, result.getMsg()));
                    } else {
                        this.fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("SaveMappingSuccess")));
                        CompletableFuture.supplyAsync(
                                () -> DesktopApp.client.getAllImportMappings(),
                                ThreadPoolUtil.EXECUTOR
                        ).thenAccept(res -> {
                            if (res.getCode() == 200) {
                                Platform.runLater(() -> {
                                    var names = res.getData().stream()
                                            .map(ImportMapping::getMappingName)
                                            .collect(Collectors.toList());
                                    cbMapping.setItems(FXCollections.observableArrayList(names));
                                    cbMapping.getSelectionModel().select(mappingName);
                                });
                            }
                        });
                    }
                });
            });
        } catch (Exception e) {
            // Only the JSON serialization can throw into this catch; the save itself runs later on
            // another thread.
            log.error("Failed to serialize mapping data", e);
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("SaveImportMappingError"), e));
        }
    }

    /**
     * Needs a selected, non-blank name and a confirmation. After a successful delete it clears the
     * selection and the editor text before reloading the names, so the deleted name no longer
     * shows.
     */
    @FXML
    private void onBtnDeleteMappingClick(ActionEvent event) {
        String selectedName = cbMapping.getSelectionModel().getSelectedItem();
        if (selectedName == null || selectedName.trim().isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(ResourceBundleHolder.tr("Import.data"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceBundleHolder.tr("MappingNameRequired"));
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
            return;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(ResourceBundleHolder.tr("Import.data"));
        alert.setHeaderText(null);
        alert.setContentText(ResourceBundleHolder.tr("ConfirmDeleteMapping"));
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(getScene().getWindow());
        var result = alert.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }

        CompletableFuture.supplyAsync(
                () -> DesktopApp.client.deleteImportMapping(selectedName),
                ThreadPoolUtil.EXECUTOR
        ).thenAccept(res -> {
            Platform.runLater(() -> {
                if (res.getCode() != 200) {
                    this.fireEvent(new MessageEvent(MessageEvent.ERROR, res.getMsg()));
                } else {
                    this.fireEvent(new MessageEvent(MessageEvent.TIP, ResourceBundleHolder.tr("DeleteMappingSuccess")));
                    cbMapping.getSelectionModel().clearSelection();
                    cbMapping.getEditor().clear();
                    loadMappingList();
                }
            });
        });
    }

    /**
     * Sets the database fields first because load() injects the controls and calls initialize,
     * which connects with dbCfg. The pane acts as both the root and the controller of
     * data-importer.fxml. A load failure is only logged, which leaves the controls unset.
     */
    public DataImporter(Database database) {
        this.database = database;
        this.dbCfg = database.getDbCfg();
        this.dbSessionId = database.getSessionId();
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("data-importer.fxml"), ResourceBundleHolder.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

}
