/*
 * Edits the value of one DbProp row in a tree table, choosing the editor from the prop's type
 * string: text field, text area, check box, number spinner, file or folder picker, single-choice
 * combo box or multi-choice check combo box. updateItem clears the cell, then builds or reuses the
 * editor for the type, loads it from the item and shows it. Each editor's listener writes changes
 * straight back through getItem(), so an edit lands in whichever DbProp the cell holds at that
 * moment. Text, check, list and picker controls are created once per cell and reused across items,
 * while spinners are rebuilt on every update.
 */
package com.evdero.sqlife.cell;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbProperties;
import com.evdero.sqlife.control.DirectoryDialog;
import com.evdero.sqlife.control.FileDialog;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Stream;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.StringConverter;
import javafx.util.converter.LongStringConverter;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.IndexedCheckModel;

public class OptValueCell extends TreeTableCell<DbProperties.DbProp, DbProperties.DbProp> {

    /**
     * Editors are created lazily on first use and kept for the life of the cell; the string, file
     * and directory types share the one text field.
     */
    private TextArea textArea;
    private TextField textField;
    private CheckBox checkBox;
    private Button fileButton;
    private FileDialog fileDialog;
    private ComboBox<String> comboBox;
    private CheckComboBox<String> checkComboBox;
    private Button folderButton;
    private DirectoryDialog directoryDialog;

    @Override
    protected void updateItem(DbProperties.DbProp item, boolean empty) {
        super.updateItem(item, empty);

        // Clears what the previous item left, so an empty row never keeps an old editor and an
        // unknown type shows only text.
        setText(null);
        setGraphic(null);

        if (!empty && item != null) {
            switch (item.getType()) {
                case "string":
                    if (textField == null) {
                        textField = new TextField();
                        // getItem() is read when the text changes, not captured here, so the same
                        // field stays bound to whichever item the cell holds after reuse. Loading
                        // a new item through setText below also fires this and writes the text
                        // back into that item.
                        textField.textProperty().addListener((observable, oldValue, newValue) -> getItem().setValue(newValue));
                    }
                    textField.setText(item.getValue() == null ? "" : item.getValue().toString());
                    textField.setPromptText(item.getPrompt());
                    setGraphic(textField);
                    break;
                case "string-block":
                    if (textArea == null) {
                        textArea = new TextArea();
                        textArea.setWrapText(true);
                        textArea.textProperty().addListener((observable, oldValue, newValue) -> getItem().setValue(newValue));
                    }
                    // The regex matches a literal backslash followed by n, turning stored escaped
                    // line breaks into real ones; a stored a\nb is shown on two lines.
                    textArea.setText(item.getValue() == null ? "" : item.getValue().toString().replaceAll("\\\\n","\n"));

                    // The description from the resource bundle is the fallback prompt, empty when
                    // the key is absent; a non-null prompt on the item replaces it.
                    textArea.setPromptText(ResourceBundleHolder.tr("Options." + item.getName() + ".description", ""));
                    if (item.getPrompt() != null) {
                        textArea.setPromptText(item.getPrompt());
                    }
                    setGraphic(textArea);

                    break;
                case "boolean":
                    if (checkBox == null) {
                        checkBox = new CheckBox();
                        checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> getItem().setValue(newValue));
                    }
                    // Only Boolean.TRUE checks the box; null, false or a value of any other type
                    // leaves it unchecked.
                    checkBox.setSelected(Boolean.TRUE.equals(item.getValue()));
                    setGraphic(checkBox);
                    break;
                case "integer":
                    // Missing bounds fall back to the full int range; a bound that is not a
                    // decimal integer makes parseInt throw NumberFormatException.
                    int min = (item.getMin() != null) ? Integer.parseInt(item.getMin()) : Integer.MIN_VALUE;
                    int max = (item.getMax() != null) ? Integer.parseInt(item.getMax()) : Integer.MAX_VALUE;

                    // A value that is not an Integer, null included, starts the spinner at 0.
                    int i = (item.getValue() instanceof Integer v) ? v : 0;

                    // A new spinner is built on each update, so its range and start value come
                    // from the current item.
                    Spinner<Integer> intSpinner = new Spinner<>(min, max, i);
                    intSpinner.valueProperty().addListener((obs, oldValue, newValue) -> getItem().setValue(newValue));
                    intSpinner.setEditable(true);
                    setGraphic(intSpinner);

                    // The unit is shown as the cell text beside the spinner graphic.
                    if (item.getUnit() != null && !item.getUnit().isEmpty()) {
                        setText(item.getUnit());
                    }
                    break;

                case "long":
                    long lmin = (item.getMin() != null) ? Long.parseLong(item.getMin()) : Long.MIN_VALUE;
                    long lmax = (item.getMax() != null) ? Long.parseLong(item.getMax()) : Long.MAX_VALUE;

                    // Any Number is accepted and narrowed with longValue(), so an Integer 5 starts
                    // the spinner at 5L.
                    long longVal = (item.getValue() instanceof Number nVal) ? nVal.longValue() : 0L;

                    // An anonymous factory gives the spinner long values: its initializer installs
                    // a LongStringConverter for typed text and sets the start value. Arrow steps
                    // are clamped to the bounds; with lmax 10 and value 9, increment(3) gives
                    // min(10, 12) = 10.
                    SpinnerValueFactory<Long> longFactory = new SpinnerValueFactory<>() {

                        { setConverter(new LongStringConverter()); setValue(longVal); }

                        @Override
                        public void decrement(int steps) {
                            setValue(Math.max(lmin, getValue() - steps));
                        }

                        @Override
                        public void increment(int steps) {
                            setValue(Math.min(lmax, getValue() + steps));
                        }

                    };

                    Spinner<Long> longSpinner = new Spinner<>(longFactory);
                    longSpinner.valueProperty().addListener((obs, oldValue, newValue) -> getItem().setValue(newValue));
                    longSpinner.setEditable(true);
                    setGraphic(longSpinner);

                    if (item.getUnit() != null && !item.getUnit().isEmpty()) {
                        setText(item.getUnit());
                    }
                    break;

                case "double":
                    // -Double.MAX_VALUE is the most negative finite double; Double.MIN_VALUE is
                    // the smallest positive value and would rule out negatives.
                    double dmin = (item.getMin() != null) ? Double.parseDouble(item.getMin()) : -Double.MAX_VALUE;
                    double dmax = (item.getMax() != null) ? Double.parseDouble(item.getMax()) : Double.MAX_VALUE;

                    // Only a Double is taken as is; an Integer or any other type starts the
                    // spinner at 0.0.
                    double dv = (item.getValue() instanceof Double d) ? d : 0.0;

                    Spinner<Double> dblSpinner = new Spinner<>(dmin, dmax, dv);
                    dblSpinner.valueProperty().addListener((obs, oldValue, newValue) -> getItem().setValue(newValue));
                    dblSpinner.setEditable(true);
                    setGraphic(dblSpinner);

                    if (item.getUnit() != null && !item.getUnit().isEmpty()) {
                        setText(item.getUnit());
                    }
                    break;
                case "file":
                    if (textField == null) {
                        textField = new TextField();
                        textField.textProperty().addListener((observable, oldValue, newValue) -> getItem().setValue(newValue));
                    }
                    textField.setText(item.getValue() == null ? "" : item.getValue().toString());
                    textField.setPromptText(item.getPrompt());

                    if (fileButton == null) {
                        // Button and dialog are created together once, and the handler reads
                        // getItem() at click time, so one dialog serves every item this cell
                        // shows.
                        fileButton = new Button("...");
                        fileDialog = new FileDialog();
                        fileButton.setOnAction(e -> {
                            File selectedFile = fileDialog.showOpenDialog(getScene().getWindow());
                            if (selectedFile != null) {
                                // Order matters: setText fires the text listener, which stores the
                                // bare path, and the next line replaces it with the file:-prefixed
                                // form. In reverse order the prefix would be overwritten. Choosing
                                // /tmp/a.db stores file:/tmp/a.db while the field shows /tmp/a.db.
                                textField.setText(selectedFile.getAbsolutePath());
                                getItem().setValue("file:"+selectedFile.getAbsolutePath());
                            }
                        });
                    }

                    // A new row box wraps the reused field and button on each update; the field
                    // takes all spare width.
                    HBox row = new HBox(5, textField, fileButton);
                    HBox.setHgrow(textField, Priority.ALWAYS);

                    setGraphic(row);
                    break;
                case "single-list":
                    // The pipe is escaped because it means alternation in a regex; options a|b
                    // give the values a and b.
                    String[] optValues = item.getOptions().split("\\|");
                    // Each label comes from the key Options.<name>.<option>, falling back to the
                    // raw option, so labels share indices with optValues.
                    String[] optTexts = Stream.of(optValues).map( o -> ResourceBundleHolder.tr("Options."+item.getName()+"."+o ,o)).toArray(String[]::new);

                    if (comboBox == null) {
                        comboBox = new ComboBox<>();
                        comboBox.valueProperty().addListener((observable, oldValue, newValue) -> getItem().setValue(newValue));
                    }

                    // Maps between stored values and labels by position: toString shows the label
                    // for a known value, fromString turns a label back into its value, and unknown
                    // strings pass through unchanged. It is replaced on each update because it
                    // closes over this item's arrays.
                    comboBox.setConverter(new StringConverter<>() {

                        @Override
                        public String toString(String str) {
                            if(str == null) {
                                return null;
                            }
                            int index = Arrays.asList(optValues).indexOf(str);
                            return index >= 0 ? optTexts[index] : str;
                        }

                        @Override
                        public String fromString(String str) {
                            if(str == null) {
                                return null;
                            }
                            int index = Arrays.asList(optTexts).indexOf(str);
                            return index >= 0 ? optValues[index] : str;
                        }

                    });

                    Object value = item.getValue();

                    comboBox.getItems().clear();
                    comboBox.getItems().addAll(optValues);

                    // Only a String value is applied to the selection; other value types are not
                    // set here.
                    if (value instanceof String val) {
                        comboBox.setValue(val);
                    }
                    setGraphic(comboBox);
                    break;
                case "multi-list":
                    String[] options = item.getOptions().split("\\|");
                    String[] texts = Stream.of(options).map( o -> ResourceBundleHolder.tr("Options."+item.getName()+"."+o ,o)).toArray(String[]::new);

                    if (checkComboBox == null) {
                        checkComboBox = new CheckComboBox<>();
                        IndexedCheckModel<String> checkModel = checkComboBox.getCheckModel();
                        // Any change to the checks stores all checked items as one comma-joined
                        // string, such as a,c; with nothing checked an empty string is stored.
                        checkModel.getCheckedItems().addListener((ListChangeListener<String>) c -> {
                            String selected = String.join(",", checkModel.getCheckedItems());
                            getItem().setValue(selected);
                        });
                    }

                    // Same position-based mapping as the single-list converter, rebuilt per item
                    // for the same reason.
                    checkComboBox.setConverter(new StringConverter<>() {

                        @Override
                        public String toString(String str) {
                            if(str == null) {
                                return null;
                            }
                            int index = Arrays.asList(options).indexOf(str);
                            return index >= 0 ? texts[index] : str;
                        }

                        @Override
                        public String fromString(String str) {
                            if(str == null) {
                                return null;
                            }
                            int index = Arrays.asList(texts).indexOf(str);
                            return index >= 0 ? options[index] : str;
                        }

                    });

                    Object vals = item.getValue();
                    checkComboBox.getItems().clear();
                    checkComboBox.getItems().addAll(options);

                    IndexedCheckModel<String> checkModel = checkComboBox.getCheckModel();
                    // Checks from the previous item are always cleared. Each check(...) call fires
                    // the listener above, rewriting the value step by step.
                    checkModel.clearChecks();
                    if (vals instanceof String vs) {
                        // Splitting on commas reverses the join in the listener, so a stored a,c
                        // checks a and c.
                        String[] selectedItems = vs.split(",");
                        for (String selItem : selectedItems) {
                            checkModel.check(selItem);
                        }
                    }
                    setGraphic(checkComboBox);
                    break;
                case "directory":
                    if (textField == null) {
                        textField = new TextField();
                        textField.textProperty().addListener((observable, oldValue, newValue) -> getItem().setValue(newValue));
                    }
                    textField.setText(item.getValue() == null ? "" : item.getValue().toString());
                    textField.setPromptText(item.getPrompt());

                    if (folderButton == null) {
                        folderButton = new Button("...");
                        directoryDialog = new DirectoryDialog();
                        folderButton.setOnAction(e -> {
                            File selectedDir = directoryDialog.showDialog(getScene().getWindow());
                            if (selectedDir != null) {
                                // Unlike the file picker, the directory path is stored without a
                                // prefix, so the value equals the shown text.
                                textField.setText(selectedDir.getAbsolutePath());
                                getItem().setValue(selectedDir.getAbsolutePath());
                            }
                        });
                    }

                    HBox dirRow = new HBox(5, textField, folderButton);
                    HBox.setHgrow(textField, Priority.ALWAYS);

                    setGraphic(dirRow);
                    break;
                default:
                    // An unrecognised type gets no editor, only the value as plain text, or an
                    // empty string for null.
                    setText(item.getValue() == null ? "" : item.getValue().toString());
                    break;
            }
        }
    }

}
