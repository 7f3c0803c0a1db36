/*
 * Renders one database value inside a JavaFX table cell and, while the cell is selected, swaps the
 * plain text for an editor chosen by the value's type code. updateItem picks the mode, and a
 * change in selection reaches it again through the selected-property listener. Selecting a cell
 * therefore rebuilds it as an editor, and deselecting it returns it to formatted text. Editors
 * write each accepted edit straight into the row's ColumnValue, set its changed flag and fire
 * DataEvent.DATA_CHANGED from the cell. CLOB, BLOB, geography and nested-table values show a
 * paperclip icon that opens one of the shared viewer stages held by DesktopApp.mainWindow, and a
 * single static context menu serves all cells.
 */
package com.evdero.sqlife.cell;

import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.ClobClip;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DbData;
import com.evdero.common.enums.LostTypes;
import com.evdero.common.utils.DateUtils;
import com.evdero.common.utils.StringUtils;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.control.DateTimePicker;
import com.evdero.sqlife.control.TimePicker;
import com.evdero.sqlife.event.DataEvent;
import com.evdero.sqlife.menu.DataViewCellMenu;
import com.evdero.sqlife.utils.FormatUtil;
import com.evdero.sqlife.view.CellViewBlob;
import com.evdero.sqlife.view.CellViewClob;
import com.evdero.sqlife.view.CellViewMap;
import com.evdero.sqlife.view.CellViewNestedTable;
import com.evdero.sqlife.view.EditableCell;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

@Slf4j
@Getter
public class DbTableCell extends TableCell<Map<String, ColumnValue>, ColumnValue> implements EditableCell {
    /**
     * Extra type code that both switches accept beside the java.sql.Types and LostTypes constants.
     * A column reporting it is drawn as plain text: a Text node when selected, cell text
     * otherwise. It never gets an editor.
     */
    public static final int ROW_INDEX = 99999999;
    /**
     * One menu instance is shared by every cell. showContextMenu hides it before pointing it at
     * the cell that asked for it.
     */
    private static final DataViewCellMenu CELL_MENU = new DataViewCellMenu();

    /**
     * Held weakly, so the cell does not keep the database component reachable. The generated
     * getter can return a reference whose get() is null.
     */
    private final WeakReference<Database> databaseRef;

    /**
     * Each listener or handler is kept as a strong field next to its weak wrapper, and the same
     * pairing is used for every pair below. Only the wrappers are registered, so properties and
     * controls never keep the cell alive. The strong field keeps the lambda alive exactly as long
     * as the cell; without it, the wrapped lambda could be collected and the registration would
     * stop firing.
     */
    private final ChangeListener<Boolean> notifyUpdateListener = (value, oldValue, newValue) -> notifyUpdate(value, oldValue, newValue);
    private final WeakChangeListener<Boolean> weakNotifyUpdateListener = new WeakChangeListener<>(notifyUpdateListener);

    private final ChangeListener<String> handleChangeListener = (value, oldValue, newValue) -> handleChange(value, oldValue, newValue);
    private final WeakChangeListener<String> weakHandleChangeListener = new WeakChangeListener<>(handleChangeListener);

    /**
     * Registered only on the text fields of numeric editors.
     */
    private final ChangeListener<String> handleNumberChangeListener = (value, oldValue, newValue) -> handleNumberChange(value, oldValue, newValue);
    private final WeakChangeListener<String> weakHandleNumberChangeListener = new WeakChangeListener<>(handleNumberChangeListener);

    /**
     * Registered only on array editors that show a text field, not on nested-table icons.
     */
    private final ChangeListener<String> handleArrayChangeListener = (value, oldValue, newValue) -> handleArrayChange(value, oldValue, newValue);
    private final WeakChangeListener<String> weakHandleArrayChangeListener = new WeakChangeListener<>(handleArrayChangeListener);

    /**
     * The four mouse handlers open the CLOB, BLOB, map and nested-table viewers. Editable renders
     * attach some of them with setOnMouseClicked; read-only renders add them as MOUSE_PRESSED
     * filters on the icon.
     */
    private final EventHandler<MouseEvent> showStringHandler = event -> showString(event);
    private final WeakEventHandler<MouseEvent> weakShowStringHandler = new WeakEventHandler<>(showStringHandler);

    private final EventHandler<MouseEvent> showBinaryHandler = event -> showBinary(event);
    private final WeakEventHandler<MouseEvent> weakShowBinaryHandler = new WeakEventHandler<>(showBinaryHandler);

    private final EventHandler<MouseEvent> showMapHandler = event -> showMap(event);
    private final WeakEventHandler<MouseEvent> weakShowMapHandler = new WeakEventHandler<>(showMapHandler);

    private final EventHandler<MouseEvent> showNestedTableHandler = event -> showNestedTable(event);
    private final WeakEventHandler<MouseEvent> weakShowNestedTableHandler = new WeakEventHandler<>(showNestedTableHandler);


    /**
     * The data-column style class is what moveSelectionTo looks up to find the selected cell, so
     * it must stay on every instance. The selection listener is the only path that switches a cell
     * between editor and text.
     */
    public DbTableCell(final Database database) {
        this.getStyleClass().add("data-column");
        this.databaseRef = new WeakReference<>(database);
        this.selectedProperty().addListener(weakNotifyUpdateListener);
    }

    @Override
    protected void updateItem(ColumnValue item, boolean empty) {
        // super.updateItem must run first so the item and empty state are current before the
        // branches below read them through getItem().
        super.updateItem(item, empty);

        // An empty row or a null ColumnValue clears both text and graphic. A null value inside a
        // non-null ColumnValue is handled by each type branch instead.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else if (this.isSelected()) {
            setText(null);
            updateEditableItem();
        } else {
            // The graphic is cleared first, and only the read-only branches that need an icon set
            // it again.
            setGraphic(null);
            updateReadOnlyItem();
        }
    }

    /**
     * Builds the editor for the current item's type code and installs it as the graphic. Each text
     * field created here is kept in field, so the clipboard and context-menu handling at the end
     * applies to it. The picker and choice-box branches leave field null and install their own
     * context-menu handler. Requires a non-null item, which updateItem guarantees, and an attached
     * table column.
     */
    @SuppressWarnings("unchecked")
    public void updateEditableItem() {
        final ColumnValue cn = getItem();
        // These formatters are used only by the non-editable date, timestamp and time fields.
        final DateTimeFormatter dateTimeFormatter = FormatUtil.getDateTimeFormatter();
        final DateTimeFormatter tsFormatter = FormatUtil.getTsFormatter();
        TextField field = null;

        // Dispatches on the JDBC type code. LostTypes constants and ROW_INDEX are matched as extra
        // codes in the same int switch.
        switch (cn.getType()) {
            case LostTypes.GEOGRAPHY:
                // Geography text is shown read-only; changes go through the map viewer opened by
                // the icon. The field is still kept in field, so copy and the cell menu work on
                // it.
                field = new TextField();
                field.setEditable(false);
                if (cn.getValue() == null) {
                    field.setText(null);
                } else {
                    field.setText(cn.getValue().toString());
                }

                FontIcon mapIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                mapIcon.setOnMouseClicked(weakShowMapHandler);

                HBox mapBox = new HBox(mapIcon, field);
                mapBox.setAlignment(Pos.CENTER);
                HBox.setHgrow(field, Priority.ALWAYS);

                setGraphic(mapBox);
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NVARCHAR:
                // The field's editability follows the column live through the binding. Each
                // keystroke reaches handleChange, which stores the raw string.
                field = new TextField();
                field.editableProperty().bind(getTableColumn().editableProperty());

                if (cn.getValue() != null) {
                    field.setText(cn.getValue().toString());
                }
                // The listener is added after setText so that loading the current value does not
                // mark the column as changed.
                field.textProperty().addListener(weakHandleChangeListener);
                setGraphic(field);
                break;
            case Types.ROWID:
                // Row ids are displayed but never editable, and a null value shows as an empty
                // string.
                field = new TextField();
                field.setText(Optional.ofNullable(cn.getValue()).orElse("").toString());
                field.setEditable(false);
                setGraphic(field);
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                final ChoiceBox<String> choice = new ChoiceBox<>();
                choice.getItems().addAll("true", "false");
                // A null value is shown as "false", but nothing is written back until the user
                // picks an entry, so the stored value stays null.
                choice.setValue(cn.getValue() != null ? cn.getValue().toString() : "false");
                // ChoiceBox has no editable property, so it is disabled instead. The binding
                // follows column editability.
                choice.disableProperty().bind(getTableColumn().editableProperty().not());
                // Any selection other than "true" stores Boolean.FALSE. The listener is attached
                // after setValue, so the initial value does not count as an edit.
                choice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue.equals("true")) {
                        cn.setValue(Boolean.TRUE);
                    } else {
                        cn.setValue(Boolean.FALSE);
                    }
                    cn.setChanged(true);
                    this.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                });
                // Replaces the choice box's own context menu with the shared cell menu.
                choice.setOnContextMenuRequested(event -> {
                    showContextMenu(event.getScreenX(), event.getScreenY());
                });
                HBox hb = new HBox(choice);
                hb.setAlignment(Pos.CENTER);
                HBox.setHgrow(choice, Priority.ALWAYS);
                setGraphic(hb);
                break;
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
                field = new TextField();
                field.editableProperty().bind(getTableColumn().editableProperty());
                // The input filter is installed only when the column has a positive length. With
                // length 0, any text is accepted and handleNumberChange keeps text that does not
                // parse as a string.
                if (cn.getLength() > 0) {
                    field.setTextFormatter(new TextFormatter<String>(this::filterChange));
                }
                if (cn.getValue() != null) {
                    field.setText(cn.getValue().toString());
                    // invalid-format is set on the cell rather than the field, so the styling
                    // wraps the whole editor. It is cleared when the current value's string form
                    // is numeric.
                    if (!StringUtils.isNumeric(cn.getValue().toString())) {
                        getStyleClass().add("invalid-format");
                    } else {
                        getStyleClass().remove("invalid-format");
                    }
                }
                // As with text columns, attaching after setText keeps the initial load from
                // counting as an edit.
                field.textProperty().addListener(weakHandleNumberChangeListener);
                setGraphic(field);
                break;
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
                // The value must be a non-null ClobClip here, since getContent is called on the
                // cast result. The field is read-only; editing happens in the CLOB viewer.
                ClobClip clob = (ClobClip) cn.getValue();

                field = new TextField();
                field.setEditable(false);
                field.setText(clob.getContent());

                FontIcon clobIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                clobIcon.setOnMouseClicked(weakShowStringHandler);

                hb = new HBox(clobIcon, field);
                hb.setAlignment(Pos.CENTER);
                HBox.setHgrow(field, Priority.ALWAYS);

                setGraphic(hb);
                break;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                // The value must be a non-null BlobClip. The cell only labels whether content
                // exists, and the bytes are reached through the icon's handler.
                if (((BlobClip) cn.getValue()).getContent() != null)
                    setText("<BLOB>");
                else
                    setText(null);

                FontIcon blobIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                blobIcon.setOnMouseClicked(weakShowBinaryHandler);
                setGraphic(blobIcon);
                break;
            case Types.DATE:

                // Only an editable column gets a picker; otherwise the value is formatted into a
                // read-only field. The picker's disable binding still tracks later changes to
                // column editability.
                if (getTableColumn().isEditable()) {
                    //Edit data using a nice calendar view mechanism
                    final DateTimePicker picker = new DateTimePicker(false);
                    picker.disableProperty().bind(getTableColumn().editableProperty().not());
                    if (cn.getValue() == null) {
                        picker.setValue(null);
                    } else if (cn.getValue() instanceof Date date) {
                        picker.setValue(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime());
                    } else {
                        final Date date = DateUtils.stringToDate(cn.getValue().toString());
                        // A null parser result leaves the picker empty and flags the cell. The
                        // stored value is untouched until the user picks a date.
                        if (date == null) {
                            getStyleClass().add("invalid-format");
                        } else {
                            getStyleClass().remove("invalid-format");
                            picker.setValue(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime());
                        }
                    }

                    // The listener is attached after the initial setValue, so loading the value
                    // does not count as an edit. The equality check also skips events that leave
                    // the timestamp unchanged.
                    picker.dateTimeValueProperty().addListener(observable -> {
                        LocalDateTime localDateTime = picker.getValue();
                        if (localDateTime == null) {
                            cn.setValue(null);
                            cn.setChanged(true);
                            this.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                        } else {
                            Timestamp ts = Timestamp.valueOf(localDateTime);
                            if (Objects.equals(cn.getValue(), ts)) {
                                return;
                            } else {
                                cn.setValue(ts);
                                cn.setChanged(true);
                                this.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                            }
                        }
                    });

                    picker.setOnContextMenuRequested(event -> {
                        showContextMenu(event.getScreenX(), event.getScreenY());
                    });

                    setGraphic(picker);
                } else {
                    field = new TextField();
                    field.setEditable(false);
                    if (cn.getValue() == null) {
                        field.setText(null);
                    } else {
                        // Here the value is cast directly, so it must be a Date or null; no string
                        // parsing is attempted on this path.
                        Date date = (Date) cn.getValue();
                        field.setText(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime().format(dateTimeFormatter));
                    }
                    setGraphic(field);
                }
                break;
            case Types.TIMESTAMP:
            case LostTypes.TIMESTAMPLTZ:
            case LostTypes.TIMESTAMPTZ:

                // Mirrors the DATE branch, but Timestamp.toInstant keeps the nanosecond part. The
                // read-only field uses the timestamp formatter instead of the date-time one.
                if (getTableColumn().isEditable()) {
                    //Edit data using a nice calendar view mechanism
                    final DateTimePicker picker = new DateTimePicker(6);
                    picker.disableProperty().bind(getTableColumn().editableProperty().not());
                    if (cn.getValue() == null) {
                        picker.setValue(null);
                    } else if (cn.getValue() instanceof Timestamp ts) {
                        picker.setValue(ts.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
                    } else {
                        final Timestamp ts = DateUtils.stringToTimestamp(cn.getValue().toString());
                        if (ts == null) {
                            getStyleClass().add("invalid-format");
                        } else {
                            getStyleClass().remove("invalid-format");
                            picker.setValue(ts.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
                        }
                    }

                    // Same change rule as the DATE listener. Timestamp.valueOf reads the
                    // LocalDateTime in the system zone, and an equal value is ignored, so
                    // re-selecting the same instant does not mark the row changed.
                    picker.dateTimeValueProperty().addListener(observable -> {
                        LocalDateTime localDateTime = picker.getValue();
                        if (localDateTime == null) {
                            cn.setValue(null);
                            cn.setChanged(true);
                            this.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                        } else {
                            Timestamp ts = Timestamp.valueOf(localDateTime);
                            if (Objects.equals(cn.getValue(), ts)) {
                                return;
                            } else {
                                cn.setValue(ts);
                                cn.setChanged(true);
                                this.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                            }
                        }
                    });

                    picker.setOnContextMenuRequested(event -> {
                        showContextMenu(event.getScreenX(), event.getScreenY());
                    });

                    setGraphic(picker);
                } else {
                    field = new TextField();
                    field.setEditable(false);
                    if (cn.getValue() == null) {
                        field.setText(null);
                    } else {
                        Timestamp ts = (Timestamp) cn.getValue();
                        field.setText(ts.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(tsFormatter));
                    }
                    setGraphic(field);
                }
                break;
            case Types.TIME:

                if (getTableColumn().isEditable()) {
                    //Edit data using a nice time view mechanism
                    final TimePicker picker = new TimePicker();
                    picker.disableProperty().bind(getTableColumn().editableProperty().not());
                    if (cn.getValue() == null) {
                        picker.setValue(null);
                    } else {
                        // The value is cast to java.sql.Time, so a TIME value must be a Time or
                        // null for the editor to build.
                        picker.setValue((Time) cn.getValue());
                    }

                    picker.timeValueProperty().addListener(observable -> {
                        var time = picker.getValue();
                        if (time == null) {
                            cn.setValue(null);
                            cn.setChanged(true);
                            this.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                        } else {
                            // Time.valueOf(LocalTime) keeps only hours, minutes and seconds. The
                            // equality check therefore compares at second precision, and a
                            // sub-second change alone does not count as an edit.
                            Time timeSql = Time.valueOf(time.toLocalTime());
                            if (Objects.equals(cn.getValue(), timeSql)) {
                                return;
                            } else {
                                cn.setValue(timeSql);
                                cn.setChanged(true);
                                this.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                            }
                        }
                    });

                    picker.setOnContextMenuRequested(event -> {
                        showContextMenu(event.getScreenX(), event.getScreenY());
                    });

                    setGraphic(picker);
                } else {
                    field = new TextField();
                    field.setEditable(false);
                    if (cn.getValue() == null) {
                        field.setText(null);
                    } else {
                        Time ts = (Time) cn.getValue();
                        // The Time is formatted as a full date-time from its epoch milliseconds in
                        // the system zone, with the same formatter as DATE.
                        field.setText(Instant.ofEpochMilli(ts.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime().format(dateTimeFormatter));
                    }
                    setGraphic(field);
                }
                break;
            // An array holding a DbData is a nested table and opens a viewer. Other arrays are
            // edited as brace-wrapped, comma-separated text.
            case Types.ARRAY:
                getStyleClass().remove("invalid-format");
                if (cn.getValue() instanceof DbData) {
                    setText("<NESTED TABLE>");

                    FontIcon nestedTableIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                    nestedTableIcon.addEventFilter(MouseEvent.MOUSE_PRESSED, weakShowNestedTableHandler);
                    setGraphic(nestedTableIcon);
                } else {
                    field = new TextField();
                    field.editableProperty().bind(getTableColumn().editableProperty());

                    if (cn.getValue() == null) {
                        field.setText(null);
                    } else {
                        // Each element is appended as "e, " and the last two characters are cut
                        // off. For example, [1, null, 3] gives "1, null, 3" and the field shows
                        // "{1, null, 3}", while an empty array gives "{}".
                        StringBuilder sb = new StringBuilder();
                        try {
                            // The cast fails for values that are not an Object array, such as a
                            // primitive array. The catch then shows the value's toString and flags
                            // the cell.
                            for (Object o : (Object[]) cn.getValue()) {
                                if (o == null) {
                                    sb.append("null").append(", ");
                                } else {
                                    sb.append(o).append(", ");
                                }
                            }
                            if (!sb.isEmpty()) {
                                sb.delete(sb.length() - 2, sb.length());
                            }
                            field.setText("{" + sb + "}");
                        } catch (Exception e) {
                            log.error("Error parsing array values: {}", e.getMessage());
                            getStyleClass().add("invalid-format");
                            field.setText(Objects.toString(cn.getValue()));
                        }
                    }
                    // Edits are parsed back into a typed array by handleArrayChange, according to
                    // the column's type name.
                    field.textProperty().addListener(weakHandleArrayChangeListener);
                    setGraphic(field);
                }
                break;
            case DbTableCell.ROW_INDEX:
                // The row-index code is shown as a Text node and field stays null, so it gets
                // neither copy handling nor the cell menu.
                Text txt = new Text();
                txt.setText(String.valueOf(cn.getValue()));

                setGraphic(txt);
                break;
            default:
                // For unlisted type codes, a DbData value is treated as a nested table, and the
                // break skips the text editor entirely.
                if (cn.getValue() instanceof DbData) {
                    setText("<NESTED TABLE>");

                    FontIcon nestedTableIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                    nestedTableIcon.addEventFilter(MouseEvent.MOUSE_PRESSED, weakShowNestedTableHandler);
                    setGraphic(nestedTableIcon);
                    break;
                }

                field = new TextField();
                field.editableProperty().bind(getTableColumn().editableProperty());

                if (cn.getValue() == null) {
                    // Null shows as an empty string here, whereas the other branches set null
                    // text.
                    field.setText("");
                } else {
                    // Pattern switch on the runtime class: strings and numbers are shown directly.
                    // Anything else falls back to toString and is logged at info level with its
                    // type code and name.
                    switch (cn.getValue()) {
                        case String s -> field.setText(s);
                        case Number number -> field.setText(String.valueOf(number));
                        default -> {
                            log.info("Unknown edit type: {} typeName: {}", cn.getType(), cn.getTypeName());
                            field.setText(cn.getValue().toString());
                        }
                    }
                }

                // handleChange stores the edited text as a String, so a Number value becomes a
                // String after the first edit.
                field.textProperty().addListener(weakHandleChangeListener);
                setGraphic(field);
                break;
        }

        // Shared handling for every text-field editor built above, including the fields inside the
        // geography and CLOB boxes.
        if (field != null) {
            final TextField finalField = field;
            field.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
                // Copies only the selected part of the field, using the platform's shortcut
                // modifier. The event is consumed only when something was copied.
                if (event.isShortcutDown() && event.getCode() == KeyCode.C && !finalField.getSelectedText().isEmpty()) {
                    String text = finalField.getSelectedText();
                    Clipboard clipboard = Clipboard.getSystemClipboard();
                    ClipboardContent clipboardContent = new ClipboardContent();
                    clipboardContent.putString(text);
                    clipboard.setContent(clipboardContent);
                    event.consume();
                }
            });
            // Replaces the text field's built-in editing menu with the shared cell menu.
            field.setOnContextMenuRequested(event -> {
                showContextMenu(event.getScreenX(), event.getScreenY());
            });
        }
    }

    /**
     * Hiding first closes the menu if it is open for another cell. toggleMenu then receives this
     * cell before the menu is shown at the given screen point on this cell's window. The cell must
     * be in a scene, since getScene() is dereferenced.
     */
    public void showContextMenu(double screenX, double screenY) {
        CELL_MENU.hide();
        CELL_MENU.toggleMenu(this);
        CELL_MENU.show(this.getScene().getWindow(), screenX, screenY);
    }

    /**
     * Sets the cell text for the current item's type, and adds a paperclip icon as the graphic for
     * values opened in a viewer. Line breaks are flattened in most text-like branches so each row
     * stays one line high. Formatters are read from FormatUtil on each render rather than cached
     * in the cell.
     */
    private void updateReadOnlyItem() {
        final ColumnValue cn = getItem();
        final DateTimeFormatter dateTimeFormatter = FormatUtil.getDateTimeFormatter();
        final DateTimeFormatter tsFormatter = FormatUtil.getTsFormatter();
        final DecimalFormat decimalFormat = FormatUtil.getDecimalFormat();

        switch (cn.getType()) {
            case LostTypes.GEOGRAPHY:
                if (cn.getValue() == null) {
                    setText(null);
                } else {
                    // "\r\n" is replaced first so a CRLF pair becomes one space rather than two;
                    // lone "\n" and "\r" follow. For example, "a\r\nb" shows as "a b".
                    setText(cn.getValue().toString().replace("\r\n", " ").replace("\n", " ").replace("\r", " "));
                }

                FontIcon mapIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                // The filter runs in the capture phase, before handlers for the same press on the
                // icon or on its parents.
                mapIcon.addEventFilter(MouseEvent.MOUSE_PRESSED, weakShowMapHandler);
                setGraphic(mapIcon);
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                setText(Optional.ofNullable(cn.getValue()).orElse("").toString());
                break;
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
                // The flag is cleared up front because table cells are reused for other rows. It
                // is set again below only if this value needs it.
                getStyleClass().remove("invalid-format");

                if (cn.getValue() == null) {
                    setText(null);
                } else {
                    // A non-numeric value is flagged but still goes through formatting.
                    if (!StringUtils.isNumeric(cn.getValue().toString())) {
                        getStyleClass().add("invalid-format");
                    }
                    try {
                        // DecimalFormat.format(Object) accepts only Number values. A String value
                        // throws, lands in the catch and is shown raw.
                        if (decimalFormat != null) {
                            setText(decimalFormat.format(cn.getValue()));
                        } else {
                            // Without a DecimalFormat, BigDecimal parses the string form. A
                            // fraction that survives stripping trailing zeros is printed plainly:
                            // "12.500" gives "12.5". Otherwise the integer part is printed, so
                            // "12.000" gives "12" and "100.0" gives "100" rather than the "1E+2"
                            // that stripTrailingZeros would produce.
                            BigDecimal f = new BigDecimal(cn.getValue().toString());
                            if (f.scale() > 0 && f.stripTrailingZeros().scale() > 0) {
                                setText(f.stripTrailingZeros().toPlainString());
                            } else {
                                setText(f.toBigInteger().toString());
                            }
                        }
                    } catch (Exception e) {
                        log.error("Error formatting number", e);
                        getStyleClass().add("invalid-format");
                        setText(cn.getValue().toString());
                    }
                }
                break;
            // Only CHAR, VARCHAR and SQLXML are listed here. NVARCHAR falls to the default branch,
            // which flattens strings the same way.
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.SQLXML:
                if (cn.getValue() == null) {
                    setText(null);
                } else {
                    setText(cn.getValue().toString().replace("\r\n", " ").replace("\n", " ").replace("\r", " "));
                }
                break;
            case Types.NCLOB:
            case Types.CLOB:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
                final ClobClip clob = (ClobClip) cn.getValue();
                if (clob.getContent() != null) {
                    // Line breaks become visible escapes rather than spaces: CR becomes
                    // backslash-r and LF becomes backslash-n, so a CRLF pair shows as the four
                    // characters \r\n. replaceAll needs the doubled backslashes because its
                    // replacement string treats a backslash as an escape.
                    setText(clob.getContent().replace("\r", "\\r").replaceAll("\n", "\\\\n"));
                } else {
                    setText(null);
                }

                FontIcon clobIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                clobIcon.addEventFilter(MouseEvent.MOUSE_PRESSED, weakShowStringHandler);
                setGraphic(clobIcon);
                break;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                // As in the editor, the value must be a non-null BlobClip, and only the presence
                // of content is shown.
                if (((BlobClip) cn.getValue()).getContent() != null) {
                    setText("<BLOB>");
                } else {
                    setText(null);
                }
                FontIcon blobIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                blobIcon.addEventFilter(MouseEvent.MOUSE_PRESSED, weakShowBinaryHandler);
                setGraphic(blobIcon);
                break;
            case Types.ARRAY:
                if (cn.getValue() instanceof DbData) {
                    setText("<NESTED TABLE>");

                    FontIcon nestedTableIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                    nestedTableIcon.addEventFilter(MouseEvent.MOUSE_PRESSED, weakShowNestedTableHandler);
                    setGraphic(nestedTableIcon);
                } else {
                    if (cn.getValue() == null) {
                        setText(null);
                        break;
                    }

                    StringBuilder sb = new StringBuilder();
                    try {
                        Object[] values;
                        // A LinkedHashMap whose "values" entry is a List is also accepted, and
                        // that list supplies the elements. A missing or non-List entry throws and
                        // falls into the catch.
                        if (cn.getValue() instanceof LinkedHashMap tmp) {
                            values = ((List) tmp.get("values")).toArray();
                        } else {
                            values = (Object[]) cn.getValue();
                        }
                        for (Object o : values) {
                            if (o == null) {
                                sb.append("null").append(", ");
                            } else {
                                sb.append(o).append(", ");
                            }
                        }
                        // Same join as the editor: elements a and b give "{a, b}".
                        if (!sb.isEmpty()) {
                            sb.delete(sb.length() - 2, sb.length());
                        }
                        setText("{" + sb + "}");
                    } catch (Exception e) {
                        log.error("Error parsing array values: {}", e.getMessage());
                        getStyleClass().add("invalid-format");
                        // The fallback text is flattened like other strings so the row stays one
                        // line high.
                        setText(Objects.toString(cn.getValue()).replace("\r\n", " ").replace("\n", " ").replace("\r", " "));
                    }
                }
                break;
            case Types.DATE:
                // Unlike the editor's read-only field, a string value is parsed here. If parsing
                // yields null, the raw string is shown with the invalid-format flag.
                getStyleClass().remove("invalid-format");

                if (cn.getValue() == null) {
                    setText(null);
                } else {
                    try {
                        if (cn.getValue() instanceof Date date) {
                            setText(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime().format(dateTimeFormatter));
                        } else {
                            final Date date = DateUtils.stringToDate(cn.getValue().toString());
                            if (date == null) {
                                getStyleClass().add("invalid-format");
                                setText(cn.getValue().toString());
                            } else {
                                setText(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime().format(dateTimeFormatter));
                            }
                        }
                    } catch (Exception e) {
                        log.error("Error formatting date", e);
                        getStyleClass().add("invalid-format");
                        setText(cn.getValue().toString());
                    }
                }
                break;
            case Types.TIMESTAMP:
            case LostTypes.TIMESTAMPLTZ:
            case LostTypes.TIMESTAMPTZ:
                // Follows the DATE path, but keeps nanoseconds through toInstant and uses the
                // timestamp formatter.
                getStyleClass().remove("invalid-format");

                if (cn.getValue() == null) {
                    setText(null);
                } else {
                    try {
                        if (cn.getValue() instanceof Timestamp ts) {
                            setText(ts.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(tsFormatter));
                        } else {
                            final Timestamp ts = DateUtils.stringToTimestamp(cn.getValue().toString());
                            if (ts == null) {
                                getStyleClass().add("invalid-format");
                                setText(cn.getValue().toString());
                            } else {
                                setText(ts.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(tsFormatter));
                            }
                        }
                    } catch (Exception e) {
                        log.error("Error formatting date", e);
                        getStyleClass().add("invalid-format");
                        setText(cn.getValue().toString());
                    }
                }
                break;
            case Types.TIME:
                // Uses the value's own toString, so a java.sql.Time prints as hh:mm:ss rather than
                // through the date-time formatter used by the editor's read-only field.
                setText(cn.getValue() == null ? null : cn.getValue().toString());
                break;
            case Types.ROWID:
            // Row ids and the row-index code both print String.valueOf of the value.
            case DbTableCell.ROW_INDEX:
                if (cn.getValue() == null) {
                    setText(null);
                } else {
                    setText(String.valueOf(cn.getValue()));
                }
                break;
            default:
                // As in the editor, a DbData value takes the nested-table path, and the break
                // skips the text below.
                if (cn.getValue() instanceof DbData) {
                    setText("<NESTED TABLE>");

                    FontIcon nestedTableIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                    nestedTableIcon.addEventFilter(MouseEvent.MOUSE_PRESSED, weakShowNestedTableHandler);
                    setGraphic(nestedTableIcon);
                    break;
                }

                if (cn.getValue() == null) {
                    setText(null);
                } else {
                    switch (cn.getValue()) {
                        case String s -> setText(s.replace("\r\n", " ").replace("\n", " ").replace("\r", " "));
                        case Number number -> setText(String.valueOf(number));
                        default -> {
                            // Unrecognized value classes are logged at info level on each render
                            // and shown through toString with line breaks flattened.
                            log.info("Unknown read type: {} typeName: {}", cn.getType(), cn.getTypeName());
                            setText(Objects.toString(cn.getValue()).replace("\r\n", " ").replace("\n", " ").replace("\r", " "));
                        }
                    }
                }
                break;
        }
    }


    /**
     * Re-renders the current item through updateItem, choosing editor or text by the current
     * selection state; a null item renders as empty. The selection listener calls it, and the
     * viewers receive this cell as an EditableCell.
     */
    @Override
    public void updateSelf() {
        if (getItem() == null) {
            this.updateItem(null, true);
        } else {
            this.updateItem(getItem(), false);
        }
    }

    /**
     * Returns the column's own property, so callers can bind to it, as the viewers do in
     * showString. Requires the cell to be attached to a column.
     */
    @Override
    public BooleanProperty columnEditableProperty() {
        return getTableColumn().editableProperty();
    }

    @Override
    public int getRowIndex() {
        TableRow tableRow = getTableRow();
        // Returns -1 when the cell is not inside a row; otherwise returns the row's index.
        return tableRow != null ? tableRow.getIndex() : -1;
    }

    /**
     * Moves the table's selection to the given row in this cell's column and returns the cell that
     * now shows it. An out-of-range index, or a cell without a table or column, returns null
     * without touching the selection. For example, with 10 items, rowIndex 10 returns null, while
     * rowIndex 9 selects the last row and scrolls to it if it is out of view.
     */
    @SuppressWarnings({"rawtypes"})
    @Override
    public EditableCell moveSelectionTo(int rowIndex) {
        TableView table = getTableView();
        TableColumn column = getTableColumn();
        if (table == null || column == null || (rowIndex < 0 || rowIndex >= table.getItems().size())) {
            return null;
        }
        TableView.TableViewSelectionModel sm = table.getSelectionModel();
        // Clearing first leaves a single selected cell, so the lookup below does not find an
        // earlier selection.
        sm.clearSelection();
        sm.select(rowIndex, column);
        int row = sm.getSelectedIndex();
        if (row >= 0) {
            // Scrolling happens only when UIUtil reports the row as outside the visible area.
            if (UIUtil.isRowInvisible(row, table)) {
                table.scrollTo(row);
            }
        }
        // lookup matches the data-column style class with the :selected pseudo-class and returns
        // the first matching node. If that node is not an EditableCell, or nothing matches, null
        // is returned.
        return table.lookup(".data-column:selected") instanceof EditableCell cell ? cell : null;
    }

    /**
     * TextFormatter filter for numeric editors: a change is kept only if the text it would produce
     * matches the pattern; returning null rejects it and leaves the text as it was. With scale 2
     * the pattern accepts "-", "12", "12." and "12.34", but rejects "12.345" and ".5", since a
     * point needs a digit before it. With scale 0, only an optional minus and digits pass. The
     * pattern is compiled from the item's scale on every change.
     */
    private TextFormatter.Change filterChange(TextFormatter.Change change) {
        Pattern decimalRegExp;
        if (this.getItem().getScale() > 0) {
            decimalRegExp = Pattern.compile("-?((\\d*)|(\\d+\\.\\d{0," + this.getItem().getScale() + "}))");
        } else {
            decimalRegExp = Pattern.compile("-?(\\d*)");
        }

        if (decimalRegExp.matcher(change.getControlNewText()).matches()) {
            return change;
        } else {
            return null;
        }
    }

    /**
     * Stores the raw new text as the value and marks it changed on every keystroke. No parsing or
     * validation happens here.
     */
    private void handleChange(ObservableValue<? extends String> value, String oldValue, String newValue) {
        final ColumnValue cn = getItem();
        cn.setValue(newValue);
        cn.setChanged(true);
        this.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
    }

    /**
     * Blank text becomes null. Otherwise a column with scale > 0 stores a Double and any other
     * column stores a Long. Text that does not parse, such as "-" or, without the filter, "1.5"
     * with scale 0, is stored as typed.
     */
    private void handleNumberChange(ObservableValue<? extends String> value, String oldValue, String newValue) {
        final ColumnValue cn = getItem();
        if (StringUtils.isBlank(newValue)) {
            cn.setValue(null);
        } else {
            try {
                if (cn.getScale() > 0) {
                    // Double.parseDouble accepts a trailing point, so "12." typed with scale 2
                    // stores 12.0.
                    cn.setValue(Double.parseDouble(newValue));
                } else {
                    // Long.parseLong rejects any point or exponent, which the scale-0 filter keeps
                    // out of the field when it is installed.
                    cn.setValue(Long.parseLong(newValue));
                }
            } catch (NumberFormatException e) {
                cn.setValue(newValue);
            }
        }
        // The changed flag and event follow every call, including when the value was cleared to
        // null.
        cn.setChanged(true);
        this.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
    }

    /**
     * Parses edited array text back into a typed array chosen by the column's type name. int4[]
     * and integer[] give Integer[], numeric[] gives Double[], and anything else gives a String[]
     * of trimmed parts. For integer[], "{1, 2,3}" loses its braces, splits on commas and yields
     * {1, 2, 3}. If any part fails to parse, the whole text is stored as a String instead and the
     * cell is flagged.
     */
    private void handleArrayChange(ObservableValue<? extends String> value, String oldValue, String newValue) {
        final ColumnValue cn = getItem();

        if (newValue == null || newValue.isEmpty()) {
            cn.setValue(null);
        } else {
            String cleanValue = newValue;
            // Each brace is removed independently, so text missing either brace is still accepted.
            if (cleanValue.startsWith("{")) {
                cleanValue = cleanValue.substring(1);
            }
            if (cleanValue.endsWith("}")) {
                cleanValue = cleanValue.substring(0, cleanValue.length() - 1);
            }

            // Commas always separate elements, and quotes are kept as typed. An empty body, as in
            // "{}", splits into one empty part: it fails integer and numeric parsing, and becomes
            // a single empty string for other types. A part written as null, as the renderer
            // prints for null elements, fails numeric parsing and stays the text "null" otherwise.
            String[] tmpValue = cleanValue.split(",");
            try {
                switch (cn.getTypeName()) {
                    case "int4[]":
                    case "integer[]":
                        Integer[] intValues = new Integer[tmpValue.length];
                        for (int i = 0; i < tmpValue.length; i++) {
                            intValues[i] = Integer.parseInt(tmpValue[i].trim());
                        }
                        cn.setValue(intValues);
                        break;
                    case "numeric[]":
                        Double[] numValues = new Double[tmpValue.length];
                        for (int i = 0; i < tmpValue.length; i++) {
                            numValues[i] = Double.parseDouble(tmpValue[i].trim());
                        }
                        cn.setValue(numValues);
                        break;
                    // other array types are kept as strings
                    default:
                        String[] charValues = new String[tmpValue.length];
                        for (int i = 0; i < tmpValue.length; i++) {
                            charValues[i] = tmpValue[i].trim();
                        }
                        cn.setValue(charValues);
                        break;
                }
            } catch (Exception e) {
                log.error("Error parsing array values: {}", e.getMessage());
                getStyleClass().add("invalid-format");
                cn.setValue(newValue);
            }

            cn.setChanged(true);
            this.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
        }
    }

    /**
     * Opens the shared CLOB viewer for this cell's ClobClip, handing the view both the content and
     * this cell. The stage and its root view are single instances. Each call therefore rebinds the
     * view's editable and no-upload properties to this cell's column, replacing the binding left
     * by the cell opened before.
     */
    private void showString(MouseEvent event) {
        final ClobClip clob = (ClobClip) getItem().getValue();

        Stage clobViewStage = DesktopApp.mainWindow.getClobViewStage();
        final CellViewClob jsonView = (CellViewClob) clobViewStage.getScene().getRoot();
        jsonView.setContent(clob, this);
        jsonView.editableProperty().bind(getTableColumn().editableProperty());
        jsonView.noUploadProperty().bind(getTableColumn().editableProperty().not());

        clobViewStage.show();
    }

    /**
     * Same shared-stage pattern as showString, for BlobClip values. Only the no-upload property
     * follows column editability here.
     */
    private void showBinary(MouseEvent event) {
        final BlobClip blob = (BlobClip) getItem().getValue();

        Stage blobViewStage = DesktopApp.mainWindow.getBlobViewStage();
        final CellViewBlob blobView = (CellViewBlob) blobViewStage.getScene().getRoot();
        blobView.setContent(blob, this);
        blobView.noUploadProperty().bind(getTableColumn().editableProperty().not());

        blobViewStage.show();
    }

    /**
     * Passes the value's string form, or null when there is no value, to the shared map viewer.
     * Unlike the CLOB and BLOB viewers, nothing is bound to column editability.
     */
    private void showMap(MouseEvent event) {
        final String originalValue = getItem().getValue() != null ? getItem().getValue().toString() : null;

        Stage mapViewStage = DesktopApp.mainWindow.getMapViewStage();
        final CellViewMap mapView = (CellViewMap) mapViewStage.getScene().getRoot();
        mapView.setContent(originalValue, this);
        mapViewStage.show();
    }

    /**
     * Does nothing unless the current value is a DbData. The nested view receives only the
     * sub-table, not this cell.
     */
    private void showNestedTable(MouseEvent event) {
        if (getItem().getValue() instanceof DbData subTable) {
            Stage nestedTableViewStage = DesktopApp.mainWindow.getNestedTableViewStage();
            final CellViewNestedTable nestedTableView = (CellViewNestedTable) nestedTableViewStage.getScene().getRoot();
            nestedTableView.setContent(subTable);
            nestedTableViewStage.show();
        }
    }

    /**
     * Ignores the old and new selection values; any change triggers a full re-render.
     */
    private void notifyUpdate(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
        this.updateSelf();
    }

    /**
     * Detaches the cell from its selection listener and current graphic, then clears text and
     * graphic. A bare TextField loses all three text listeners, and removing one that was never
     * added is harmless. Date and time pickers get their own dispose, and an HBox only has its
     * children removed.
     */
    public void dispose() {
        // After this, selection changes no longer re-render the cell.
        this.selectedProperty().removeListener(weakNotifyUpdateListener);

        // Deregister any listeners we may have applied manually.
        Node graphics = this.getGraphic();
        if (graphics != null) {
            if (graphics instanceof TextField field) {
                field.textProperty().removeListener(weakHandleChangeListener);
                field.textProperty().removeListener(weakHandleNumberChangeListener);
                field.textProperty().removeListener(weakHandleArrayChangeListener);
            } else if (graphics instanceof DateTimePicker picker) {
                picker.dispose();
            } else if (graphics instanceof TimePicker picker) {
                picker.dispose();
            } else if (graphics instanceof HBox hb) {
                hb.getChildren().clear();
            }
        }
        this.removeEventFilter(MouseEvent.MOUSE_PRESSED, weakShowStringHandler);
        this.removeEventFilter(MouseEvent.MOUSE_PRESSED, weakShowBinaryHandler);
        this.removeEventFilter(MouseEvent.MOUSE_PRESSED, weakShowMapHandler);
        this.removeEventFilter(MouseEvent.MOUSE_PRESSED, weakShowNestedTableHandler);

        this.setGraphic(null);
        this.setText(null);
    }
}
