/*
 * Builds the right-click menu for cells of a database result table, loading its items from an FXML
 * layout with itself as root and controller. Before the menu is shown, toggleMenu receives the
 * clicked cell, keeps it through a weak reference and enables only the items that fit the cell's
 * type and column editability. Copy handlers turn the current selection into a row-ordered matrix
 * via getCellMatrix and place tab-separated text, CSV, JSON, XML, INSERT statements or an IN
 * condition on the system clipboard. Edit handlers change ColumnValue objects in place, mark them
 * changed, refresh the table and fire DATA_CHANGED from the cell, while the edit-data handler
 * opens a shared text, CLOB or BLOB viewer stage.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.ClobClip;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.SnowFlake;
import com.evdero.common.enums.LostTypes;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.cell.DbTableCell;
import com.evdero.sqlife.component.Database;
import com.evdero.sqlife.event.DataEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.FormatUtil;
import com.evdero.sqlife.view.CellViewBlob;
import com.evdero.sqlife.view.CellViewClob;
import com.evdero.sqlife.view.CellViewText;
import com.evdero.web.base.JdbcAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

/**
 * A ContextMenu subclass so that it can be the fx:root of its own FXML layout. Every handler
 * reaches the table through the cell stored by toggleMenu.
 */
@Slf4j
public class DataViewCellMenu extends ContextMenu {
    /**
     * Injected by FXMLLoader by matching fx:id in the layout. toggleMenu sets the disabled state
     * of each of these items before every showing.
     */
    @FXML
    private MenuItem clearMI, uuidMI, snowflakeMI, dateMI, timestampMI, timeMI, editMI;

    /**
     * A weak reference keeps the menu from holding the cell reachable. toggleMenu sets it, and the
     * hidden handler clears it.
     */
    private WeakReference<DbTableCell> tableCellRef;

    public DataViewCellMenu() {
        // The layout is resolved next to this class, and the shared bundle translates its %key
        // texts. If loading throws, the error is only logged, so the menu has no items and the
        // @FXML fields stay null.
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("data-view-cell-menu.fxml"),
                ResourceBundleHolder.bundle);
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
        // Drops the cell link once the menu closes, so it is not held between showings. The next
        // toggleMenu call sets it again.
        this.setOnHidden(windowEvent -> tableCellRef = null);
    }

    private DbTableCell getTableCell() {
        // Yields null when toggleMenu was never called, the menu has hidden, or the cell has been
        // garbage collected. Each handler that needs the cell returns early on null.
        return tableCellRef != null ? tableCellRef.get() : null;
    }

    /**
     * Get selected columnValues matrix
     *
     * @return selected columnValues matrix, row index to column index
     */
    private List<List<ColumnValue>> getCellMatrix() {
        // Without a cell there is no table to read, so every copy action then produces output
        // built from zero rows.
        DbTableCell tableCell = getTableCell();
        if (tableCell == null) {
            return Collections.emptyList();
        }

        // Reads the whole table selection, not just the clicked cell, so multi-cell selections are
        // copied together.
        ObservableList<TablePosition> selectedCells = tableCell.getTableView().getSelectionModel().getSelectedCells();

        // The TreeMap keys rows by index so rows come out in ascending row order whatever order
        // they were selected in. Within a row, cells keep the order of the selected-cells list.
        // For example, positions (5,B), (2,A), (5,A) give [[A2], [B5, A5]].
        TreeMap<Integer, List<ColumnValue>> cellMatrix = new TreeMap<>();
        for (TablePosition pos : selectedCells) {
            int row = pos.getRow();
            TableColumn<ObservableList<ColumnValue>, ?> col = pos.getTableColumn();
            // Cells in columns styled "locked-column" are left out. A row whose selected cells are
            // all locked gets no entry at all.
            if (col.getStyleClass().contains("locked-column")) continue;

            // Every column of this table holds ColumnValue items, so the cell data for the row is
            // cast to that type.
            ColumnValue data = (ColumnValue) col.getCellData(row);
            cellMatrix.computeIfAbsent(row, k -> new ArrayList<>()).add(data);
        }

        // Returns only the per-row lists, already in ascending row order, as an unmodifiable list.
        return cellMatrix.values().stream().toList();
    }

    /**
     * Escape special characters for JSON format
     */
    private String escapeJson(String str) {
        // Works one character at a time. Quote, backslash and the five named control characters
        // get short escapes.
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            switch (c) {
                case '\"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (c < ' ' || c == 127) {
                        // Control characters
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Escape special characters for XML format
     */
    private String escapeXml(String str) {
        // The ampersand must be replaced first; doing it later would turn the "&" in "&lt;" and
        // the other new entities into "&amp;lt;".
        return str.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    @FXML
    public void onMenuCopyCellsTextClick(ActionEvent actionEvent) {
        // Needs the cell only to fire the notice below. The rows themselves come from the
        // selection matrix.
        DbTableCell tableCell = getTableCell();
        if (tableCell == null) {
            return;
        }

        // Cells are joined by a tab and rows by a newline. Two rows of two cells give
        // "a\tb\nc\td".
        List<List<ColumnValue>> cellMatrix = getCellMatrix();

        StringBuilder sb = new StringBuilder();
        // Atomic because the flag is set inside a lambda, which cannot assign a captured local
        // variable.
        AtomicBoolean hasLoB = new AtomicBoolean(false);
        for (List<ColumnValue> row : cellMatrix) {
            IntStream.range(0, row.size()).forEach(i -> {
                ColumnValue columnValue = row.get(i);
                // Large-text values may hold only part of their data in the table, so the flag
                // triggers an informational notice after copying.
                if (JdbcAdapter.isLargeText(columnValue.getType())) {
                    hasLoB.set(true);
                }
                sb.append(FormatUtil.getRawValueForExport(columnValue));
                if (i < row.size() - 1) {
                    sb.append("\t");
                }
            });
            sb.append("\n");
        }
        // Removes the newline appended after the last row. With an empty matrix the builder is
        // empty and nothing is removed, so an empty string is copied.
        if (!sb.isEmpty()) {
            sb.deleteCharAt(sb.length() - 1);  // last new line
        }

        // Setting the content replaces whatever the system clipboard held before.
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(sb.toString());
        clipboard.setContent(content);

        if (hasLoB.get()) {
            tableCell.fireEvent(new MessageEvent(
                    MessageEvent.INFO,
                    ResourceBundleHolder.tr("DataMayNotFullyLoaded")
            ));
        }
    }

    @FXML
    private void onMenuEditDataClick(ActionEvent actionEvent) {
        DbTableCell tableCell = getTableCell();
        if (tableCell == null) {
            return;
        }

        // Acts only on the right-clicked cell, not on the wider selection.
        ColumnValue columnValue = tableCell.getItem();
        // Chooses the viewer by JDBC type. Large text opens the CLOB stage and binary types open
        // the BLOB stage. All other types open the plain text stage, which expects the value to be
        // a String or null.
        switch (columnValue.getType()) {
            case Types.CLOB,
                    Types.LONGVARCHAR,
                    Types.LONGNVARCHAR,
                    Types.NCLOB -> {
                ClobClip clobClip = (ClobClip) tableCell.getItem().getValue();
                Stage stage = DesktopApp.mainWindow.getClobViewStage();
                CellViewClob root = (CellViewClob) stage.getScene().getRoot();
                root.setContent(clobClip, tableCell);
                // The viewer is editable only while the column is. Upload is turned off exactly
                // when editing is off. Calling bind replaces any binding left from an earlier
                // opening of this shared stage.
                root.editableProperty().bind(tableCell.getTableColumn().editableProperty());
                root.noUploadProperty().bind(tableCell.getTableColumn().editableProperty().not());
                stage.show();
            }
            case Types.BLOB,
                    Types.LONGVARBINARY,
                    Types.VARBINARY,
                    Types.BINARY -> {
                BlobClip blobClip = (BlobClip) tableCell.getItem().getValue();
                Stage stage = DesktopApp.mainWindow.getBlobViewStage();
                CellViewBlob root = (CellViewBlob) stage.getScene().getRoot();
                root.setContent(blobClip, tableCell);
                // The binary viewer binds only the upload switch, with no editable binding.
                root.noUploadProperty().bind(tableCell.getTableColumn().editableProperty().not());
                stage.show();
            }
            default -> {
                // A null value passes the cast and reaches the text viewer as null.
                String text = (String) columnValue.getValue();
                Stage stage = DesktopApp.mainWindow.getTextViewStage();
                CellViewText root = (CellViewText) stage.getScene().getRoot();
                root.setContent(text, tableCell);
                root.editableProperty().bind(tableCell.getTableColumn().editableProperty());
                stage.show();
            }
        }
    }

    @FXML
    private void onMenuCopyToInsertClick(ActionEvent actionEvent) {
        DbTableCell tableCell = getTableCell();
        if (tableCell == null) {
            return;
        }

        // The database's dialect is needed to build date and timestamp literals. The copy stops
        // silently if the cell has no database link or it has been collected.
        if (tableCell.getDatabaseRef() == null || tableCell.getDatabaseRef().get() == null) {
            return;
        }

        Database database = tableCell.getDatabaseRef().get();
        assert database != null;

        // Preferences are read on every click, so changes take effect at once. parseInt throws
        // NumberFormatException if the fraction-digit setting is absent or not a number.
        String dateFormat = DesktopApp.prefs.getProperty("prefs.database.date-format");
        String tsFormat = DesktopApp.prefs.getProperty("prefs.database.timestamp-format");
        int maxFractionDigits = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.database.timestamp-max-fraction-digits"));

        List<List<ColumnValue>> cellMatrix = getCellMatrix();

        StringBuilder sb = new StringBuilder();
        StringBuilder notFullLoadClob = new StringBuilder();
        // Builds one INSERT statement per selected row, listing only the selected, non-ROWID
        // columns. The table name is the fixed text table_name.
        for (List<ColumnValue> row : cellMatrix) {
            // Ignore SQL_ROWID column
            List<ColumnValue> newRow = row.stream()
                    .filter(columnValue -> columnValue.getType() != Types.ROWID)
                    .toList();
            // A row whose only selected cells are ROWID values would give an empty column list, so
            // it is skipped.
            if (newRow.isEmpty()) continue;

            sb.append("insert into ").append("table_name").append(" (");

            IntStream.range(0, newRow.size()).forEach(i -> {
                ColumnValue columnValue = newRow.get(i);
                // Column lists use getName, whereas the IN condition, JSON and XML copies use
                // getLabel.
                sb.append(columnValue.getName());
                if (i < newRow.size() - 1) {
                    sb.append(", ");
                }
            });

            sb.append(") values (");

            IntStream.range(0, newRow.size()).forEach(i -> {
                ColumnValue columnValue = newRow.get(i);
                // Numeric types are written bare through the value's toString. A null value
                // becomes SQL null in the numeric, timestamp, date and CLOB branches.
                switch (columnValue.getType()) {
                    case Types.INTEGER, Types.NUMERIC,
                            Types.DOUBLE, Types.BIGINT -> {
                        if (columnValue.getValue() == null) {
                            sb.append("null");
                        } else {
                            sb.append(columnValue.getValue());
                        }
                    }
                    // -101 and -102: vendor timestamp types with time zone
                    case Types.TIMESTAMP,
                            LostTypes.TIMESTAMPTZ,
                            LostTypes.TIMESTAMPLTZ -> {
                        if (columnValue.getValue() == null) {
                            sb.append("null");
                        } else {
                            // The timestamp is shown in the system default zone, using the user
                            // pattern followed by a fraction of 0 to maxFractionDigits digits.
                            // With a limit of 3, 120 ms prints as ".12", and zero nanos print no
                            // fraction or decimal point.
                            Timestamp timestamp = (Timestamp) columnValue.getValue();

                            String originDate = timestamp.toInstant()
                                    .atZone(ZoneId.systemDefault())
                                    .toLocalDateTime()
                                    .format(new DateTimeFormatterBuilder()
                                            .appendPattern(tsFormat)
                                            .appendFraction(ChronoField.NANO_OF_SECOND, 0, maxFractionDigits, true)
                                            .toFormatter());

                            // The dialect wraps the formatted text in its own timestamp literal or
                            // conversion, given the same pattern and precision.
                            sb.append(database.getDialect().getTsExpression(originDate, tsFormat, maxFractionDigits));
                        }
                    }
                    case Types.DATE -> {
                        if (columnValue.getValue() == null) {
                            sb.append("null");
                        } else {
                            LocalDate localDate = ((Date) columnValue.getValue()).toLocalDate();
                            // The date is formatted at midnight so a date-only pattern and any
                            // time fields in the pattern both resolve.
                            String originDate = localDate.atStartOfDay().format(DateTimeFormatter.ofPattern(dateFormat));
                            sb.append(database.getDialect().getDateExpression(originDate, dateFormat));
                        }
                    }
                    case Types.CLOB -> {
                        ClobClip clobClip = (ClobClip) columnValue.getValue();
                        if (clobClip.getContent() == null) {
                            sb.append("null");
                        } else {
                            // A partly loaded CLOB is still copied. Its column name is added to a
                            // notice so the user knows the statement may hold truncated text.
                            if (!clobClip.isFullLoaded()) {
                                notFullLoadClob.append(ResourceBundleHolder.tr("NotFullData").formatted(columnValue.getName())).append('\n');
                            }
                            sb.append("'");
                            // Single quotes are doubled for SQL string literals, so O'Brien
                            // becomes 'O''Brien'.
                            sb.append(FormatUtil.getFormattedValue(columnValue).replace("'", "''"));
                            sb.append("'");
                        }
                    }
                    default -> {
                        sb.append("'");
                        sb.append(FormatUtil.getFormattedValue(columnValue).replace("'", "''"));
                        sb.append("'");
                    }
                }
                if (i < newRow.size() - 1) {
                    sb.append(", ");
                }
            });

            // Each statement ends with ";\n". Unlike the tab-separated copy, the final newline is
            // kept.
            sb.append(");\n");
        }

        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(sb.toString());
        clipboard.setContent(content);

        // Collected CLOB notices are shown together as one informational message, and only when at
        // least one value was partial.
        if (!notFullLoadClob.isEmpty()) {
            tableCell.fireEvent(new MessageEvent(
                    MessageEvent.INFO,
                    notFullLoadClob.toString()
            ));
        }
    }

    @FXML
    public void onMenuCopyToInConditionClick(ActionEvent actionEvent) {
        DbTableCell tableCell = getTableCell();
        if (tableCell == null) {
            return;
        }

        // Needs the database for its dialect, exactly as in the INSERT copy. It stops silently
        // when no database is reachable.
        if (tableCell.getDatabaseRef() == null || tableCell.getDatabaseRef().get() == null) {
            return;
        }

        Database database = tableCell.getDatabaseRef().get();
        assert database != null;

        String dateFormat = DesktopApp.prefs.getProperty("prefs.database.date-format");
        String tsFormat = DesktopApp.prefs.getProperty("prefs.database.timestamp-format");
        int maxFractionDigits = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.database.timestamp-max-fraction-digits"));

        List<List<ColumnValue>> cellMatrix = getCellMatrix();

        StringBuilder sb = new StringBuilder();
        StringBuilder notFullLoadClob = new StringBuilder();

        // Collects each distinct column label in first-seen order. Each label becomes one "label
        // in (...)" clause, and the clauses are joined by " and ".
        List<String> colLabels = cellMatrix.stream()
                .flatMap(List::stream)
                .map(ColumnValue::getLabel)
                .distinct()
                .toList();

        colLabels.forEach(label -> {
            sb.append(label).append(" in (");

            // Walks every selected row and writes the value of each cell whose label matches the
            // current clause.
            IntStream.range(0, cellMatrix.size()).forEach(i -> {
                List<ColumnValue> row = cellMatrix.get(i);
                // Rows [ID=1, NAME=a] and [ID=2, NAME=b] give "ID in (1, 2) and NAME in ('a',
                // 'b')".
                for (ColumnValue columnValue : row) {
                    if (columnValue.getLabel().equals(label)) {
                        switch (columnValue.getType()) {
                            case Types.INTEGER, Types.NUMERIC,
                                    Types.DOUBLE, Types.BIGINT -> {
                                if (columnValue.getValue() == null) {
                                    sb.append("null");
                                } else {
                                    sb.append(columnValue.getValue());
                                }
                            }
                            // -101 and -102: vendor timestamp types with time zone
                            case Types.TIMESTAMP,
                                    LostTypes.TIMESTAMPTZ,
                                    LostTypes.TIMESTAMPLTZ -> {
                                if (columnValue.getValue() == null) {
                                    sb.append("null");
                                } else {
                                    Timestamp timestamp = (Timestamp) columnValue.getValue();

                                    String originDate = timestamp.toInstant()
                                            .atZone(ZoneId.systemDefault())
                                            .toLocalDateTime()
                                            .format(new DateTimeFormatterBuilder()
                                                    .appendPattern(tsFormat)
                                                    .appendFraction(ChronoField.NANO_OF_SECOND, 0, maxFractionDigits, true)
                                                    .toFormatter());

                                    sb.append(database.getDialect().getTsExpression(originDate, tsFormat, maxFractionDigits));
                                }
                            }
                            case Types.DATE -> {
                                if (columnValue.getValue() == null) {
                                    sb.append("null");
                                } else {
                                    LocalDate localDate = ((Date) columnValue.getValue()).toLocalDate();
                                    String originDate = localDate.atStartOfDay().format(DateTimeFormatter.ofPattern(dateFormat));
                                    sb.append(database.getDialect().getDateExpression(originDate, dateFormat));
                                }
                            }
                            case Types.CLOB -> {
                                ClobClip clobClip = (ClobClip) columnValue.getValue();
                                if (clobClip.getContent() == null) {
                                    sb.append("null");
                                } else {
                                    if (!clobClip.isFullLoaded()) {
                                        notFullLoadClob.append("CLOB value of %s is not fully loaded.\n".formatted(columnValue.getName()));
                                    }
                                    sb.append("'");
                                    sb.append(FormatUtil.getFormattedValue(columnValue).replace("'", "''"));
                                    sb.append("'");
                                }
                            }
                            default -> {
                                sb.append("'");
                                sb.append(FormatUtil.getFormattedValue(columnValue).replace("'", "''"));
                                sb.append("'");
                            }
                        }
                        // The separator depends on the row index, not on how many values were
                        // written. A row lacking this label can therefore leave a separator at the
                        // end.
                        if (i < cellMatrix.size() - 1) {
                            sb.append(", ");
                        }
                    }
                }
            });

            // Strips a trailing ", " left when the last row had no cell for this label, so the
            // clause closes cleanly.
            if (sb.toString().endsWith(", ")) {
                sb.delete(sb.length() - 2, sb.length());
            }
            sb.append(")");

            // indexOf finds the label's own position because the labels are distinct, so " and "
            // goes between clauses but not after the last.
            if (colLabels.indexOf(label) < colLabels.size() - 1) {
                sb.append(" and ");
            }
        });

        // Unlike the tab-separated copy, this output ends with a newline.
        sb.append("\n"); // last newline

        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(sb.toString());
        clipboard.setContent(content);

        if (!notFullLoadClob.isEmpty()) {
            tableCell.fireEvent(new MessageEvent(
                    MessageEvent.INFO,
                    notFullLoadClob.toString()
            ));
        }
    }

    @FXML
    private void onMenuCopyToCSVClick(ActionEvent actionEvent) {
        // Does not need the cell itself. With no cell the matrix is empty and an empty string is
        // copied.
        List<List<ColumnValue>> cellMatrix = getCellMatrix();

        StringBuilder sb = new StringBuilder();
        for (List<ColumnValue> row : cellMatrix) {
            IntStream.range(0, row.size()).forEach(i -> {
                // Values are written exactly as getRawValueForExport returns them, with commas
                // between cells and no quoting added.
                sb.append(FormatUtil.getRawValueForExport(row.get(i)));
                if (i < row.size() - 1) {
                    sb.append(",");
                }
            });
            sb.append("\n");
        }

        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(sb.toString());
        clipboard.setContent(content);
    }

    @FXML
    private void onMenuCopyToJSONClick(ActionEvent actionEvent) {
        // Produces an array with one object per row, keyed by column label. An empty selection
        // gives "[\n]".
        List<List<ColumnValue>> cellMatrix = getCellMatrix();

        StringBuilder sb = new StringBuilder();
        sb.append("[\n");

        for (List<ColumnValue> row : cellMatrix) {
            sb.append("  {\n");

            IntStream.range(0, row.size()).forEach(i -> {
                ColumnValue columnValue = row.get(i);

                sb.append("    \"").append(escapeJson(columnValue.getLabel())).append("\": ");

                // Null maps to JSON null. Types that FormatUtil treats as numeric are written
                // bare, and all others become escaped JSON strings.
                if (columnValue.getValue() == null) {
                    sb.append("null");
                } else if (FormatUtil.isNumericType(columnValue)) {
                    sb.append(FormatUtil.getRawValueForExport(columnValue));
                } else {
                    sb.append("\"").append(escapeJson(FormatUtil.getRawValueForExport(columnValue))).append("\"");
                }

                if (i < row.size() - 1) {
                    sb.append(",");
                }

                sb.append("\n");
            });

            sb.append("  }");

            //noinspection ReferenceEquality
            if (row != cellMatrix.getLast()) {
                sb.append(",");
            }

            sb.append("\n");
        }

        sb.append("]");

        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(sb.toString());
        clipboard.setContent(content);
    }

    @FXML
    private void onMenuCopyToXMLClick(ActionEvent actionEvent) {
        // Produces a rows element with one row element per selected row and one child element per
        // cell, named after the escaped column label.
        List<List<ColumnValue>> cellMatrix = getCellMatrix();

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<rows>\n");

        for (List<ColumnValue> row : cellMatrix) {
            sb.append("  <row>\n");

            IntStream.range(0, row.size()).forEach(i -> {
                ColumnValue columnValue = row.get(i);
                String colName = escapeXml(columnValue.getLabel());
                sb.append("    ").append("<").append(colName).append(">");

                // A null value leaves the element empty, as in <NAME></NAME>, so null and empty
                // text look the same.
                if (columnValue.getValue() != null) {
                    sb.append(escapeXml(FormatUtil.getRawValueForExport(columnValue)));
                }

                sb.append("</").append(colName).append(">")
                        .append("\n");
            });

            sb.append("  </row>\n");
        }

        sb.append("</rows>");

        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(sb.toString());
        clipboard.setContent(content);
    }

    @FXML
    public void onMenuClearCellClick(ActionEvent actionEvent) {
        DbTableCell tableCell = getTableCell();
        if (tableCell == null) {
            return;
        }

        // Works directly on the table selection rather than getCellMatrix, so cells in locked
        // columns are cleared as well.
        final ObservableList<TablePosition> selectedCells = tableCell.getTableView().getSelectionModel().getSelectedCells();
        if (selectedCells.isEmpty()) {
            return;
        }

        for (TablePosition pos : selectedCells) {
            int row = pos.getRow();
            ColumnValue data = (ColumnValue) pos.getTableColumn().getCellData(row);

            // ROWID values identify the row and are never cleared.
            if (data.getType() == Types.ROWID) {
                continue;
            }

            // BLOB and CLOB cells keep their clip object but empty it. It is marked fully loaded
            // and its paths are cleared so no partial or file content remains. Other types simply
            // get a null value.
            switch (data.getType()) {
                case Types.BLOB -> {
                    BlobClip blobClip = (BlobClip) data.getValue();
                    blobClip.setContent(null);
                    blobClip.setFullLoaded(true);
                    blobClip.setLocalPath(null);
                    blobClip.setRemotePath(null);
                }
                case Types.CLOB -> {
                    ClobClip clobClip = (ClobClip) data.getValue();
                    clobClip.setContent(null);
                    clobClip.setFullLoaded(true);
                    clobClip.setLocalPath(null);
                    clobClip.setRemotePath(null);
                }
                default -> {
                    data.setValue(null);
                }
            }

            // The changed flag marks the cell for later saving, whether or not the value was
            // already empty.
            data.setChanged(true);
        }
        // Values were changed in place, so the table is refreshed to redraw them.
        tableCell.getTableView().refresh();

        // Lets listeners up the scene graph react to the edit, once for the whole batch.
        tableCell.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
    }

    @FXML
    private void onMenuSetUUIDClick(ActionEvent actionEvent) {
        DbTableCell tableCell = getTableCell();
        if (tableCell == null) {
            return;
        }

        ColumnValue columnValue = tableCell.getItem();
        // Writes a random UUID string into the clicked cell, through setTextValue so CLOB cells
        // are handled as well.
        setTextValue(columnValue, UUID.randomUUID().toString());
        columnValue.setChanged(true);
        tableCell.getTableView().refresh();

        tableCell.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
    }

    @FXML
    private void onMenuSetSnowflakeIdClick(ActionEvent actionEvent) {
        DbTableCell tableCell = getTableCell();
        if (tableCell == null) {
            return;
        }

        // Both IDs come from preferences on each click and must parse as integers. A new generator
        // is built every time.
        int dataCenterId = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.data-view.snowflake.data-center-id"));
        int machineId = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.data-view.snowflake.machine-id"));

        SnowFlake snowFlake = new SnowFlake(dataCenterId, machineId);

        ColumnValue columnValue = tableCell.getItem();
        // The generated ID is stored as text, even in numeric columns.
        setTextValue(columnValue, String.valueOf(snowFlake.nextId()));
        columnValue.setChanged(true);
        tableCell.getTableView().refresh();

        tableCell.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
    }

    private void setTextValue(ColumnValue columnValue, String text) {
        // Chooses by the value's runtime class, not the column type. A CLOB clip gets the new
        // text, is marked fully loaded and has its paths cleared so the text replaces any file or
        // unloaded data. Any other value is replaced outright.
        if (columnValue.getValue() instanceof ClobClip clobClip) {
            clobClip.setContent(text);
            clobClip.setFullLoaded(true);
            clobClip.setLocalPath(null);
            clobClip.setRemotePath(null);
        } else {
            columnValue.setValue(text);
        }
    }

    @FXML
    private void onMenuSetCurrentDateClick(ActionEvent actionEvent) {
        DbTableCell tableCell = getTableCell();
        if (tableCell == null) {
            return;
        }

        ColumnValue columnValue = tableCell.getItem();
        // Date stores the current java.sql.Date and Time the current java.util.Date; the column's
        // type decides how the value is later shown and written.
        columnValue.setValue(new Date(System.currentTimeMillis()));
        columnValue.setChanged(true);
        tableCell.getTableView().refresh();

        tableCell.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
    }

    @FXML
    private void onMenuSetCurrentTimeClick(ActionEvent actionEvent) {
        DbTableCell tableCell = getTableCell();
        if (tableCell == null) {
            return;
        }

        ColumnValue columnValue = tableCell.getItem();
        // Stores the current moment as a plain java.util.Date.
        columnValue.setValue(new java.util.Date());
        columnValue.setChanged(true);
        tableCell.getTableView().refresh();

        tableCell.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
    }

    @FXML
    private void onMenuSetCurrentTimestampClick(ActionEvent actionEvent) {
        DbTableCell tableCell = getTableCell();
        if (tableCell == null) {
            return;
        }

        ColumnValue columnValue = tableCell.getItem();
        // Stores the current moment with millisecond precision.
        columnValue.setValue(new Timestamp(System.currentTimeMillis()));
        columnValue.setChanged(true);
        tableCell.getTableView().refresh();

        tableCell.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
    }

    /**
     * Must be called with the clicked cell before the menu shows, because the handlers act on the
     * cell stored here.
     */
    public void toggleMenu(DbTableCell tableCell) {
        tableCellRef = new WeakReference<>(tableCell);

        // Every item starts disabled so that no state carries over from an earlier call. The
        // checks below then enable only what fits this cell.
        clearMI.setDisable(true);
        uuidMI.setDisable(true);
        snowflakeMI.setDisable(true);
        dateMI.setDisable(true);
        timeMI.setDisable(true);
        editMI.setDisable(true);
        timestampMI.setDisable(true);

        ColumnValue columnValue = tableCell.getItem();

        // only enable edit menu for text and binary types
        if (columnValue.getType() == Types.CLOB
                || columnValue.getType() == Types.NCLOB

                || columnValue.getType() == Types.LONGVARCHAR
                || columnValue.getType() == Types.LONGNVARCHAR

                || columnValue.getType() == Types.BLOB
                || columnValue.getType() == Types.VARBINARY
                || columnValue.getType() == Types.LONGVARBINARY
                || columnValue.getType() == Types.BINARY

                || columnValue.getType() == Types.VARCHAR
                || columnValue.getType() == Types.CHAR

                || columnValue.getTypeName().equals("json")
                || columnValue.getTypeName().equals("text")

                || (columnValue.getValue() != null
                && columnValue.getValue() instanceof String
        )) {
            editMI.setDisable(false);
        }

        // On a read-only column only edit (as a viewer) and the always-enabled copy items stay
        // usable.
        if (!tableCell.getTableColumn().isEditable()) return;

        clearMI.setDisable(false);

        // Numeric key types can take a Snowflake ID, and text types can take a UUID or Snowflake
        // ID. Date, time and timestamp columns each get only their matching "current" item. An
        // editable VARCHAR cell thus enables clear, UUID, Snowflake and edit.
        switch (columnValue.getType()) {
            case Types.BIGINT, Types.NUMERIC, Types.DECIMAL -> {
                snowflakeMI.setDisable(false);
            }
            case Types.VARCHAR, Types.CHAR, Types.CLOB -> {
                uuidMI.setDisable(false);
                snowflakeMI.setDisable(false);
            }
            case Types.DATE -> dateMI.setDisable(false);
            case Types.TIME -> timeMI.setDisable(false);
            case Types.TIMESTAMP -> timestampMI.setDisable(false);
            default -> {
                // do nothing and pass
            }
        }
    }
}
