/*
 * Shows one ColumnValue as a table cell, either as a read-only label or icon row, or as an editor
 * chosen by the value's type code. updateItem resets the cell and builds the read-only view, and
 * updateEditableItem later replaces it with an editor once, until the next updateItem. Every
 * editor writes straight into the shared ColumnValue, marks it changed and fires
 * DataEvent.DATA_CHANGED from this node. The cell also keeps its table, row and column, so
 * moveSelectionTo can select the same column in another row and return the cell shown there.
 */
package com.evdero.sqlife.cell;

import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.ClobClip;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.DbData;
import com.evdero.common.enums.LostTypes;
import com.evdero.common.utils.DateUtils;
import com.evdero.common.utils.StringUtils;
import com.evdero.sqlife.Icons;
import com.evdero.sqlife.control.DateTimePicker;
import com.evdero.sqlife.control.FastTableView;
import com.evdero.sqlife.control.TimePicker;
import com.evdero.sqlife.event.DataEvent;
import com.evdero.sqlife.utils.FormatUtil;
import com.evdero.sqlife.view.EditableCell;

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
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import lombok.Getter;
import lombok.Setter;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignP;

public class FastTableCell extends StackPane implements EditableCell {
    /**
     * Type code handled in both switches as a row-number column, always drawn as plain text. As a
     * case label it must not equal any other type code the switches use.
     */
    public static final int ROW_INDEX = 99999999;

    /**
     * The value on display, or null when the cell is empty. Editors change this object in place
     * rather than replacing it.
     */
    @Getter
    private ColumnValue item;
    /**
     * Editors bind their editable or disable state to this property, so toggling it later updates
     * a built editor. The date, time and timestamp branches also read it once at build time to
     * choose between a picker and a read-only field.
     */
    @Getter
    @Setter
    private BooleanProperty editableColumn = new SimpleBooleanProperty(true);
    /**
     * Every text editor except the multi-bit BIT field is built here, so they all share the same
     * empty context-menu handler.
     */
    private static TextField createTextField() {
        TextField f = new TextField();
        f.setOnContextMenuRequested(event -> {
        });
        return f;
    }

    /**
     * True once updateEditableItem has built an editor. It stops a second call from rebuilding the
     * editor and dropping typed text. Only updateItem clears it.
     */
    private boolean editableMode;
    /**
     * The three click handlers are read when a view is built, so they must be set before
     * updateItem or updateEditableItem. Editors attach them with setOnMouseClicked, and the
     * read-only view attaches them as MOUSE_PRESSED event filters.
     */
    @Setter private EventHandler<MouseEvent> onClobClick;
    @Setter private EventHandler<MouseEvent> onBlobClick;
    @Setter private EventHandler<MouseEvent> onMapClick;
    /**
     * While the table is null or columnIndex is still -1, moveSelectionTo returns null.
     */
    @Setter private FastTableView<Map<String, ColumnValue>> table;
    @Setter private int columnIndex = -1;
    @Setter private int rowIndex = -1;

    public FastTableCell() {
        getStyleClass().add("data-column");
        // The clip rectangle follows the cell's size, so long labels or wide editors are cut at
        // the cell edge instead of drawing over neighbouring cells.
        Rectangle clipRect = new Rectangle();
        clipRect.widthProperty().bind(widthProperty());
        clipRect.heightProperty().bind(heightProperty());
        setClip(clipRect);
    }

    private static Label clippedLabel(String text) {
        // Null text becomes an empty label.
        Label l = new Label(text == null ? "" : text);
        // A zero minimum width lets the label shrink below its text width, so the text ends in
        // "..." instead of widening the cell.
        l.setMinWidth(0);
        l.setMaxWidth(Double.MAX_VALUE);
        l.setEllipsisString("...");
        return l;
    }

    private static HBox iconTextRow(FontIcon icon, String text) {
        Label label = clippedLabel(text);
        // The label takes all spare width after the icon, so only the text is shortened when space
        // runs out.
        HBox.setHgrow(label, Priority.ALWAYS);
        HBox row = new HBox(icon, label);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMaxWidth(Double.MAX_VALUE);
        row.setMinWidth(0);
        return row;
    }

    /**
     * Resets everything the cell may hold from earlier use: its children, the invalid-format style
     * and editor mode. The item is stored as null when empty is true, even if a value is passed.
     */
    public void updateItem(ColumnValue item, boolean empty) {
        this.item = empty ? null : item;
        this.getChildren().clear();
        this.getStyleClass().remove("invalid-format");
        editableMode = false;
        if (empty || item == null) {
            return;
        }
        updateReadOnlyItem();
    }

    /**
     * Builds one editor node from the item's type code and installs it at the end. Editor mode is
     * set before the null check, so a null item leaves the cell blank and editing until updateItem
     * runs.
     */
    public void updateEditableItem() {
        if (editableMode) return;
        editableMode = true;
        getChildren().clear();
        if (item == null) return;

        DateTimeFormatter dateTimeFmt = FormatUtil.getDateTimeFormatter();
        DateTimeFormatter tsFmt = FormatUtil.getTsFormatter();

        Node node = null;
        switch (item.getType()) {
            // Whole-number editor. The digit filter is installed only when the column has a
            // positive length. A stored value that is not numeric is still shown, but the cell
            // gets the invalid-format style.
            case Types.BIGINT, Types.NUMERIC, Types.INTEGER -> {
                TextField f = createTextField();
                f.editableProperty().bind(editableColumn);
                if (item.getLength() > 0) {
                    f.setTextFormatter(new TextFormatter<>(this::filterChange));
                }
                if (item.getValue() != null) {
                    f.setText(item.getValue().toString());
                    if (!StringUtils.isNumeric(item.getValue().toString())) {
                        getStyleClass().add("invalid-format");
                    }
                }
                // The listener is added after the initial setText, so filling the field does not
                // mark the item changed or fire an event.
                f.textProperty().addListener((observable, oldValue, newValue) -> handleNumberChange(newValue));
                node = f;
            }
            // -101 and -102 are vendor-specific timestamp types
            case Types.TIMESTAMP, LostTypes.TIMESTAMPTZ, LostTypes.TIMESTAMPLTZ -> {
                // A picker is built only if the column is editable at build time. Its disable
                // binding then follows later toggles.
                if (editableColumn.get()) {
                    DateTimePicker picker = new DateTimePicker(6);
                    picker.disableProperty().bind(editableColumn.not());
                    // A Timestamp is turned into local date-time through the system zone. Text
                    // values are parsed with DateUtils. If parsing fails, the cell is marked
                    // invalid-format and the picker is left empty.
                    if (item.getValue() instanceof Timestamp ts) {
                        picker.setValue(ts.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
                    } else if (item.getValue() != null) {
                        Timestamp parsed = DateUtils.stringToTimestamp(item.getValue().toString());
                        if (parsed == null) {
                            getStyleClass().add("invalid-format");
                        } else {
                            picker.setValue(parsed.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
                        }
                    }
                    // Clearing the picker always stores null and fires an event. Otherwise the
                    // value is stored only when it differs. Timestamp.valueOf reads dt in the
                    // default zone, matching the conversion used on load. A value still held as
                    // text never equals a Timestamp, so the first pick replaces it.
                    picker.dateTimeValueProperty().addListener((observable) -> {
                        LocalDateTime dt = picker.getValue();
                        if (dt == null) {
                            item.setValue(null);
                            item.setChanged(true);
                            fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                            return;
                        }
                        Timestamp timestamp = Timestamp.valueOf(dt);
                        if (!Objects.equals(item.getValue(), timestamp)) {
                            item.setValue(timestamp);
                            item.setChanged(true);
                            fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                        }
                    });
                    node = picker;
                } else {
                    // The read-only field shows only Timestamp values. Text values leave it blank.
                    TextField f = createTextField();
                    f.setEditable(false);
                    if (item.getValue() instanceof Timestamp ts) {
                        LocalDateTime dt = ts.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                        f.setText(dt.format(tsFmt));
                    }
                    node = f;
                }
            }
            case Types.TIME -> {
                if (editableColumn.get()) {
                    TimePicker picker = new TimePicker();
                    picker.disableProperty().bind(editableColumn.not());
                    // Only java.sql.Time values fill the picker. Any other value leaves it empty
                    // and is not marked invalid-format.
                    if (item.getValue() instanceof Time time) {
                        picker.setValue(time);
                    }
                    picker.timeValueProperty().addListener((observable) -> {
                        Time newTime = picker.getValue();
                        if (newTime == null) {
                            item.setValue(null);
                            item.setChanged(true);
                            fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                            return;
                        }
                        // Rebuilding from LocalTime keeps only hours, minutes and seconds on the
                        // epoch date. That is the form compared against the stored value.
                        Time nt = Time.valueOf(newTime.toLocalTime());
                        if (!Objects.equals(item.getValue(), nt)) {
                            item.setValue(nt);
                            item.setChanged(true);
                            fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                        }
                    });
                    node = picker;
                } else {
                    TextField f = createTextField();
                    f.setEditable(false);
                    if (item.getValue() != null) {
                        f.setText(item.getValue().toString());
                    }
                    node = f;
                }
            }
            case Types.BLOB,
                 Types.LONGVARBINARY,
                 Types.VARBINARY,
                 Types.BINARY -> {
                // The value must be a non-null BlobClip, because of the cast and the getContent
                // call. The text shows "<BLOB>" only when content is present, and the bytes
                // themselves are reached through onBlobClick on the paperclip icon.
                BlobClip clip = (BlobClip) item.getValue();
                Text t = new Text(clip.getContent() != null ? "<BLOB>" : "");
                FontIcon attachIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                if (onBlobClick != null) {
                    attachIcon.setOnMouseClicked(onBlobClick);
                }
                HBox hBox = new HBox(attachIcon, t);
                hBox.setAlignment(Pos.CENTER_LEFT);
                node = hBox;
            }
            case Types.BIT -> {
                // A length of 0 or 1 gets a three-state checkbox, and a null value starts
                // indeterminate. Otherwise the value is checked when it is Boolean TRUE, "true" in
                // any case, or prints as "1". For example, Integer 1 is checked, while "yes" or 2
                // is unchecked.
                int length = item.getLength();
                if (length <= 1) {
                    CheckBox checkBox = new CheckBox();
                    checkBox.setAllowIndeterminate(true);
                    if (item.getValue() == null) {
                        checkBox.setIndeterminate(true);
                    } else {
                        checkBox.setSelected(Boolean.TRUE.equals(item.getValue())
                                || "true".equalsIgnoreCase(String.valueOf(item.getValue()))
                                || "1".equals(String.valueOf(item.getValue()))
                        );
                    }
                    checkBox.disableProperty().bind(editableColumn.not());
                    // The new selection is stored as a Boolean. The listener is added after the
                    // initial state, so building the box fires nothing.
                    checkBox.selectedProperty().addListener((obervableValue, oldValue, newValue) -> {
                        item.setValue(newValue);
                        item.setChanged(true);
                        fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                    });
                    HBox hBox = new HBox(checkBox);
                    hBox.setAlignment(Pos.CENTER);
                    node = hBox;
                } else {
                    // Multi-bit values are edited as text. This field disables, rather than
                    // turning non-editable, when the column is locked.
                    TextField field = new TextField();
                    field.setText(item.getValue() != null ? item.getValue().toString() : "");
                    field.disableProperty().bind(editableColumn.not());
                    field.textProperty().addListener((observable, oldValue, newValue) -> {
                        // Text is accepted only if it is 0s and 1s within the column length. With
                        // length 4, "1010" is stored, while "10101" or "102" brings back the old
                        // text. Putting the old text back runs this listener again, which stores
                        // that text and fires another event. Empty text matches, so it is stored
                        // as "" and not null.
                        if (newValue.matches("[01]*") && (length <= 0 || newValue.length() <= length)) {
                            item.setValue(newValue);
                            item.setChanged(true);
                            fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                        } else {
                            field.setText(oldValue);
                        }
                    });
                    HBox hBox = new HBox(field);
                    hBox.setAlignment(Pos.CENTER_LEFT);
                    javafx.scene.layout.HBox.setHgrow(field, javafx.scene.layout.Priority.ALWAYS);
                    node = hBox;
                }
            }
            // Same checkbox rules as single-bit BIT: null starts indeterminate, and TRUE, "true"
            // or "1" starts checked.
            case Types.BOOLEAN -> {
                CheckBox checkBox = new CheckBox();
                checkBox.setAllowIndeterminate(true);
                if (item.getValue() == null) {
                    checkBox.setIndeterminate(true);
                } else {
                    checkBox.setSelected(Boolean.TRUE.equals(item.getValue())
                            || "true".equalsIgnoreCase(String.valueOf(item.getValue()))
                            || "1".equals(String.valueOf(item.getValue()))
                    );
                }
                checkBox.disableProperty().bind(editableColumn.not());
                checkBox.selectedProperty().addListener((obervableValue, oldValue, newValue) -> {
                    item.setValue(newValue);
                    item.setChanged(true);
                    fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                });
                HBox hBox = new HBox(checkBox);
                hBox.setAlignment(Pos.CENTER);
                node = hBox;
            }
            // Same number editor as the whole-number branch. With a positive scale, filterChange
            // allows a fractional part.
            case Types.SMALLINT, Types.REAL, Types.DOUBLE -> {
                TextField f = createTextField();
                f.editableProperty().bind(editableColumn);
                if (item.getLength() > 0) {
                    f.setTextFormatter(new TextFormatter<>(this::filterChange));
                }
                if (item.getValue() != null) {
                    f.setText(item.getValue().toString());
                    if (!StringUtils.isNumeric(item.getValue().toString())) {
                        getStyleClass().add("invalid-format");
                    }
                }
                f.textProperty().addListener((observable, oldValue, newValue) -> handleNumberChange(newValue));
                node = f;
            }
            // Nested tables get a fixed read-only placeholder. Other values are cast to Object[]
            // and shown as "{a, null, c}". No text listener is attached here, so typed text is not
            // written back to the item.
            case Types.ARRAY -> {
                if (item.getValue() instanceof DbData) {
                    TextField f = createTextField();
                    f.setText("<NESTED TABLE>");
                    f.setEditable(false);
                    node = f;
                } else {
                    TextField f = createTextField();
                    f.editableProperty().bind(editableColumn);
                    if (item.getValue() != null) {
                        StringBuilder sb = new StringBuilder();
                        try {
                            for (Object object : (Object[]) item.getValue()) {
                                sb.append(object != null ? object : "null").append(", ");
                            }
                            // Removes the last ", ". An empty array leaves sb empty and shows
                            // "{}".
                            if (!sb.isEmpty()) {
                                sb.delete(sb.length() - 2, sb.length());
                            }
                            f.setText("{" + sb + "}");
                        } catch (Exception ignore) {
                            getStyleClass().add("invalid-format");
                            f.setText(Objects.toString(item.getValue()));
                        }
                    }
                    node = f;
                }
            }
            case Types.CLOB, Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.NCLOB -> {
                // The value must be a non-null ClobClip. The field is read-only, and the full text
                // is reached through onClobClick on the icon.
                ClobClip clip = (ClobClip) item.getValue();
                TextField f = createTextField();
                f.setEditable(false);
                f.setText(clip.getContent());
                FontIcon attachIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                if (onClobClick != null) {
                    attachIcon.setOnMouseClicked(onClobClick);
                }
                HBox hBox = new HBox(attachIcon, f);
                hBox.setAlignment(Pos.CENTER_LEFT);
                HBox.setHgrow(f, Priority.ALWAYS);
                node = hBox;
            }
            // Character columns store the raw text on every keystroke. Clearing the field stores
            // "" and not null.
            case Types.VARCHAR, Types.NVARCHAR, Types.CHAR -> {
                TextField f = createTextField();
                f.editableProperty().bind(editableColumn);
                if (item.getValue() != null) {
                    f.setText(item.getValue().toString());
                }
                f.textProperty().addListener((observable, oldValue, newValue) -> handleChange(newValue));
                node = f;
            }
            case Types.DATE -> {
                if (editableColumn.get()) {
                    DateTimePicker localDateTimePicker = new DateTimePicker(false);
                    localDateTimePicker.disableProperty().bind(editableColumn.not());
                    // Any java.util.Date, including its java.sql subclasses, is converted through
                    // epoch millis and the system zone. Other values are parsed as text, and a
                    // parse failure marks the cell invalid-format.
                    if (item.getValue() instanceof Date oldDate) {
                        LocalDateTime dt = Instant.ofEpochMilli(oldDate.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime();
                        localDateTimePicker.setValue(dt);
                    } else {
                        if (item.getValue() != null) {
                            Date parsed = DateUtils.stringToDate(item.getValue().toString());
                            if (parsed == null) {
                                getStyleClass().add("invalid-format");
                            } else {
                                localDateTimePicker.setValue(Instant.ofEpochMilli(parsed.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime());
                            }
                        }
                    }
                    // Same write-back as the timestamp picker. The stored value becomes a
                    // Timestamp even for a DATE column.
                    localDateTimePicker.dateTimeValueProperty().addListener((observable) -> {
                        LocalDateTime dt = localDateTimePicker.getValue();
                        if (dt == null) {
                            item.setValue(null);
                            item.setChanged(true);
                            fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                            return;
                        }
                        Timestamp timestamp = Timestamp.valueOf(dt);
                        if (!Objects.equals(item.getValue(), timestamp)) {
                            item.setValue(timestamp);
                            item.setChanged(true);
                            fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
                        }
                    });
                    node = localDateTimePicker;
                } else {
                    TextField f = createTextField();
                    f.setEditable(false);
                    // The read-only field shows only Date values, formatted with the date-time
                    // pattern. Text values leave it blank.
                    if (item.getValue() instanceof Date oldDate) {
                        LocalDateTime newDate = Instant.ofEpochMilli(oldDate.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime();
                        f.setText(newDate.format(dateTimeFmt));
                    }
                    node = f;
                }
            }
            case Types.ROWID -> {
                TextField f = createTextField();
                // A null row id shows as an empty string, and the field is never editable.
                f.setText(Optional.ofNullable(item.getValue()).orElse("").toString());
                f.setEditable(false);
                node = f;
            }
            // -103 is a vendor-specific map-like type
            case LostTypes.GEOGRAPHY -> {
                // Read-only text plus a paperclip icon that opens the value through onMapClick.
                TextField f = createTextField();
                f.setEditable(false);
                if (item.getValue() != null) {
                    f.setText(item.getValue().toString());
                }
                FontIcon attachIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                if (onMapClick != null) {
                    attachIcon.setOnMouseClicked(onMapClick);
                }
                HBox hBox = new HBox(attachIcon, f);
                hBox.setAlignment(Pos.CENTER_LEFT);
                HBox.setHgrow(f, Priority.ALWAYS);
                node = hBox;
            }
            case FastTableCell.ROW_INDEX -> {
                // String.valueOf turns a null row number into the text "null".
                Text text = new Text();
                text.setText(String.valueOf(item.getValue()));
                node = new StackPane(text);
            }
            default -> {
                // Nested tables get a placeholder. Any other value gets a text editor whose
                // changes go through handleChange, so a number that is typed over is stored as a
                // String.
                if (item.getValue() instanceof DbData) {
                    TextField f = createTextField();
                    f.setText("<NESTED TABLE>");
                    f.setEditable(false);
                    node = f;
                } else {
                    TextField f = createTextField();
                    f.editableProperty().bind(editableColumn);
                    if (item.getValue() != null) {
                        switch (item.getValue()) {
                            case String str -> f.setText(str);
                            case Number num -> f.setText(String.valueOf(num));
                            default -> f.setText(item.getValue().toString());
                        }
                    }
                    f.textProperty().addListener((observable, oldValue, newValue) -> handleChange(newValue));
                    node = f;
                }
            }
        }
        // Every case above sets node, so the cell always ends up with exactly one editor child.
        getChildren().setAll(node);
    }

    /**
     * Does nothing on locked columns or empty cells. Otherwise it focuses the first enabled,
     * focus-traversable node inside the editor. For example, with a single-bit BIT box, the HBox
     * is skipped and the CheckBox inside it gets focus.
     */
    public void requestEditableFocus() {
        if (!editableColumn.get() || getChildren().isEmpty()) {
            return;
        }
        Node target = findFocusable(getChildren().getFirst());
        if (target != null) {
            target.requestFocus();
        }
    }

    /**
     * Depth-first search in which a node is tested before its children. It returns null when
     * nothing in the subtree qualifies.
     */
    private static Node findFocusable(Node node) {
        if (node.isFocusTraversable() && !node.isDisabled()) {
            return node;
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                Node res = findFocusable(child);
                if (res != null) {
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * Works out either a text label or a ready node for the item's type. The node wins if both are
     * set, and if neither is set the cell stays empty.
     */
    private void updateReadOnlyItem() {
        if (item == null) return;
        getChildren().clear();

        DateTimeFormatter dateTimeFmt = FormatUtil.getDateTimeFormatter();
        DateTimeFormatter tsFmt = FormatUtil.getTsFormatter();
        // FormatUtil may return no decimal format, in which case the BigDecimal fallback below is
        // used.
        DecimalFormat decimalFormat = FormatUtil.getDecimalFormat();

        String label = null;
        Node node = null;
        switch (item.getType()) {
            case Types.BIGINT, Types.NUMERIC, Types.INTEGER, Types.SMALLINT, Types.REAL, Types.DOUBLE -> {
                if (item.getValue() != null) {
                    // Values that fail the numeric check are still formatted below. If formatting
                    // throws, the raw text is shown and the cell keeps the invalid-format style.
                    if (!StringUtils.isNumeric(item.getValue().toString())) {
                        getStyleClass().add("invalid-format");
                    }
                    try {
                        if (decimalFormat != null) {
                            label = decimalFormat.format(item.getValue());
                        } else {
                            // Drops trailing zeros without scientific notation. For example,
                            // "12.500" shows as "12.5", and "100" becomes 1E+2 after stripping but
                            // prints as "100".
                            label = new BigDecimal(item.getValue().toString()).stripTrailingZeros().toPlainString();
                        }
                    } catch (Exception ignore) {
                        getStyleClass().add("invalid-format");
                        label = item.getValue().toString();
                    }
                }
            }
            case Types.DATE -> {
                if (item.getValue() != null) {
                    try {
                        if (item.getValue() instanceof Date oldDate) {
                            Instant instant = Instant.ofEpochMilli(oldDate.getTime());
                            LocalDateTime newDate = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
                            label = newDate.format(dateTimeFmt);
                        } else {
                            // If parsing returns null, getTime throws. The catch then shows the
                            // raw text and marks the cell invalid-format.
                            Date date = DateUtils.stringToDate(item.getValue().toString());
                            Instant instant = Instant.ofEpochMilli(date.getTime());
                            LocalDateTime newDate = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
                            label = newDate.format(dateTimeFmt);
                        }
                    } catch (Exception ignore) {
                        getStyleClass().add("invalid-format");
                        label = item.getValue().toString();
                    }
                }
            }
            case Types.BLOB, Types.LONGVARBINARY, Types.VARBINARY, Types.BINARY -> {
                BlobClip clip = (BlobClip) item.getValue();
                // The label is null when there is no content, and iconTextRow then shows an empty
                // label beside the icon.
                label = clip.getContent() != null ? "<BLOB>" : null;
                FontIcon attachIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                if (onBlobClick != null) {
                    attachIcon.addEventFilter(MouseEvent.MOUSE_PRESSED, onBlobClick);
                }
                node = iconTextRow(attachIcon, label);
            }
            // A null value becomes an empty label rather than no label. A Boolean shows as "true"
            // or "false".
            case Types.BOOLEAN, Types.BIT -> label = Optional.ofNullable(item.getValue()).orElse("").toString();
            case Types.CLOB, Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.NCLOB -> {
                ClobClip clip = (ClobClip) item.getValue();
                if (clip.getContent() != null) {
                    // Line breaks become visible escape pairs, so the text stays on one line. For
                    // example, "a\r\nb" shows as a, backslash, r, backslash, n, b.
                    label = clip.getContent().replace("\r", "\\r").replaceAll("\n", "\\\\n");
                }
                FontIcon attachIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                if (onClobClick != null) {
                    attachIcon.addEventFilter(MouseEvent.MOUSE_PRESSED, onClobClick);
                }
                node = iconTextRow(attachIcon, label);
            }
            case Types.VARCHAR, Types.SQLXML, Types.CHAR ->
                    label = item.getValue() == null ? null : item.getValue().toString().replace("\r\n", " ").replace("\n", " ").replace("\r", " ");
            // -101 and -102 are vendor-specific timestamp types
            case Types.TIMESTAMP, LostTypes.TIMESTAMPTZ, LostTypes.TIMESTAMPLTZ -> {
                // For a Timestamp, the break leaves the switch at once. Text is parsed, and when
                // it cannot be parsed it is shown raw with the invalid-format style.
                if (item.getValue() != null) {
                    try {
                        if (item.getValue() instanceof Timestamp timestamp) {
                            LocalDateTime localDateTime = timestamp.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                            label = localDateTime.format(tsFmt);
                            break;
                        }
                        Timestamp parsed = DateUtils.stringToTimestamp(item.getValue().toString());
                        if (parsed == null) {
                            getStyleClass().add("invalid-format");
                            label = item.getValue().toString();
                        } else {
                            LocalDateTime localDateTime = parsed.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                            label = localDateTime.format(tsFmt);
                        }
                    } catch (Exception ex) {
                        getStyleClass().add("invalid-format");
                        label = item.getValue().toString();
                    }
                }
            }
            // A null time stays null, which leaves the cell empty.
            case Types.TIME -> label = Optional.ofNullable(item.getValue()).map(Object::toString).orElse(null);
            // Row ids and row numbers are shown as their plain string, and a null value leaves the
            // cell empty.
            case Types.ROWID, FastTableCell.ROW_INDEX -> label = item.getValue() == null ? null : String.valueOf(item.getValue());
            case Types.ARRAY -> {
                if (item.getValue() instanceof DbData) {
                    label = "<NESTED TABLE>";
                } else {
                    if (item.getValue() != null) {
                        StringBuilder sb = new StringBuilder();
                        try {
                            Object[] objects;
                            // Besides Object[], a LinkedHashMap holding a list under "values" is
                            // accepted. For example, a map with "values" [1, 2] shows "{1, 2}". If
                            // the key is missing or holds no list, the catch is used.
                            if (item.getValue() instanceof LinkedHashMap<?,?> linkedHashMap) {
                                objects = ((List<?>) linkedHashMap.get("values")).toArray();
                            } else {
                                objects = (Object[]) item.getValue();
                            }
                            for (Object object : objects) {
                                if (object == null) {
                                    sb.append("null").append(", ");
                                } else {
                                    sb.append(object).append(", ");
                                }

                            }
                            if (!sb.isEmpty()) {
                                sb.delete(sb.length() - 2, sb.length());
                            }
                            label = "{" + sb + "}";
                        } catch (Exception ignore) {
                            getStyleClass().add("invalid-format");
                            // When the value cannot be listed, it is shown with toString, line
                            // breaks become spaces, and the cell is marked invalid-format.
                            label = Objects.toString(item.getValue()).replace("\r\n", " ").replace("\n", " ").replace("\r", " ");
                        }
                    }
                }
            }
            // -103 is a vendor-specific map-like type
            case LostTypes.GEOGRAPHY -> {
                if (item.getValue() != null) {
                    // Line breaks are flattened to spaces. The icon row is built even when the
                    // value is null, so the map handler stays reachable.
                    label = item.getValue().toString().replace("\r\n", " ").replace("\n", " ").replace("\r", " ");
                }
                FontIcon attachIcon = Icons.of(MaterialDesignP.PAPERCLIP);
                if (onMapClick != null) {
                    attachIcon.addEventFilter(MouseEvent.MOUSE_PRESSED, onMapClick);
                }
                node = iconTextRow(attachIcon, label);
            }
            default -> {
                // The default case shows nested tables as a placeholder. Strings are flattened to
                // one line, and numbers or other values are shown as plain text.
                if (item.getValue() instanceof DbData) {
                    label = "<NESTED TABLE>";
                } else {
                    if (item.getValue() != null) {
                        switch (item.getValue()) {
                            case String str -> label = str.replace("\r\n", " ").replace("\n", " ").replace("\r", " ");
                            case Number num -> label = String.valueOf(num);
                            default -> label = item.getValue().toString();
                        }
                    }
                }
            }
        }
        // An icon row takes priority over a plain label, and if neither was set the cell stays
        // empty.
        if (node != null) {
            getChildren().setAll(node);
        } else if (label != null) {
            getChildren().setAll(clippedLabel(label));
        }
    }

    /**
     * Rebuilds the read-only view from the current item. This also leaves editor mode and clears
     * the invalid-format style first.
     */
    @Override
    public void updateSelf() {
        if (getItem() == null) {
            updateItem(null, true);
        } else {
            updateItem(getItem(), false);
        }
    }

    @Override
    public BooleanProperty columnEditableProperty() {
        // Returns the same property object that editors bind to, not a copy of its state.
        return getEditableColumn();
    }

    @Override
    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Returns null when the cell has no table or column, or when targetRow is outside 0 to size-1
     * (for example, exactly size). Otherwise it replaces the selection with the single target
     * cell, scrolls to its row, and returns the node there only if it is an EditableCell.
     */
    @Override
    public EditableCell moveSelectionTo(int targetRow) {
        if (table == null || columnIndex < 0) {
            return null;
        }
        if (targetRow < 0 || targetRow >= table.getItems().size()) {
            return null;
        }
        table.getSelectionModel().clearSelection();
        table.getSelectionModel().select(targetRow, columnIndex);
        table.scrollTo(targetRow);
        javafx.scene.Node node = table.getCellNode(targetRow, columnIndex);
        return node instanceof EditableCell editableCell ? editableCell : null;
    }

    private TextFormatter.Change filterChange(TextFormatter.Change c) {
        Pattern pattern;
        // The pattern is rebuilt on every edit from the item's scale. With scale 2, "-12.3", "12."
        // and a lone "-" are allowed, while "12.345" and ".5" are not. With scale 0, only an
        // optional minus and digits are allowed.
        if (item.getScale() > 0) {
            pattern = Pattern.compile("-?((\\d*)|(\\d+\\.\\d{0," + item.getScale() + "}))");
        } else {
            pattern = Pattern.compile("-?(\\d*)");
        }
        if (pattern.matcher(c.getControlNewText()).matches()) {
            return c;
        }
        // Returning null rejects the edit, so the field keeps its previous text.
        return null;
    }

    private void handleChange(String newValue) {
        // The raw text is stored as-is, and an empty field stores "" and not null.
        item.setValue(newValue);
        item.setChanged(true);
        fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
    }

    /**
     * Blank text stores null rather than zero. Text that does not parse, such as a lone "-"
     * accepted by the filter or letters typed without a filter, is stored as typed.
     */
    private void handleNumberChange(String newValue) {
        if (StringUtils.isBlank(newValue)) {
            item.setValue(null);
        } else {
            try {
                // A positive scale stores a Double, and otherwise a Long. For example, with scale
                // 0, "007" stores 7L, while "99999999999999999999" overflows long and is stored as
                // the text itself.
                if (item.getScale() > 0) {
                    item.setValue(Double.parseDouble(newValue));
                } else {
                    item.setValue(Long.parseLong(newValue));
                }
            } catch (NumberFormatException e) {
                item.setValue(newValue);
            }
        }
        // Every edit marks the item changed and fires the event, including blank and unparsed
        // text.
        item.setChanged(true);
        fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
    }
}
