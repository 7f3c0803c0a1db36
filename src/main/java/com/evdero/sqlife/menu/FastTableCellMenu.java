/*
 * Drives the right-click menu of a result grid cell. toggleMenu runs for the clicked cell: it
 * stores the cell, the grid and the data view, and it enables only the actions that fit the cell's
 * SQL type and the column's editability. Copy reads the grid's selected range, edit opens one of
 * the main window's shared viewer stages, and the clear and set actions write the cell's
 * ColumnValue. The write actions then call changed, which redraws the cell and fires DATA_CHANGED.
 * All references are weak and are dropped when the menu hides, so the handlers first check for a
 * missing cell.
 */
package com.evdero.sqlife.menu;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.ClobClip;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.dto.SnowFlake;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.cell.FastTableCell;
import com.evdero.sqlife.component.FastDataView;
import com.evdero.sqlife.control.FastTableView;
import com.evdero.sqlife.event.DataEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.FormatUtil;
import com.evdero.sqlife.view.CellViewBlob;
import com.evdero.sqlife.view.CellViewClob;
import com.evdero.sqlife.view.CellViewText;
import com.evdero.web.base.JdbcAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;
import java.util.UUID;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

/**
 * Context menu for a cell of the fast result grid, shared by all cells of one data view. It holds
 * the cell, the grid and the data view weakly and drops them when it hides, like
 * FastTableColumnMenu beside it; value actions work on the clicked cell and are enabled per SQL
 * type, as in DataViewCellMenu.
 */
@Slf4j
public class FastTableCellMenu extends ContextMenu {

    /**
     * Injected from fast-table-cell-menu.fxml; toggleMenu enables and disables them for each cell.
     * They stay null if the FXML failed to load.
     */
    @FXML
    private MenuItem clearMI, uuidMI, snowflakeMI, dateMI, timestampMI, timeMI, editMI;

    /**
     * These are null before the first toggleMenu and after the menu hides. A non-null reference
     * can still yield null once its object is collected, and the getters pass that null on.
     */
    private WeakReference<FastTableCell> cellRef;
    private WeakReference<FastTableView<Map<String, ColumnValue>>> tableViewRef;
    private WeakReference<FastDataView> dataViewRef;

    public FastTableCellMenu() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("fast-table-cell-menu.fxml"), ResourceBundleHolder.bundle);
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
        // Runs after FXML injection. Dropping the references on hide lets the grid and cell be
        // collected while this shared menu lives on, and it makes later handler calls return
        // early.
        setOnHidden(e -> {
            cellRef = null;
            tableViewRef = null;
            dataViewRef = null;
        });
    }

    /**
     * The read takes two steps because the field itself is nulled on hide, not only its referent.
     */
    private FastTableCell getCell() {
        return cellRef != null ? cellRef.get() : null;
    }

    private FastTableView<Map<String, ColumnValue>> getTableView() {
        return tableViewRef != null ? tableViewRef.get() : null;
    }

    /**
     * Points the menu at the clicked cell and enables the actions that fit its type and the
     * column's editability.
     */
    public void toggleMenu(FastTableCell cell, FastTableView<Map<String, ColumnValue>> tableView, FastDataView dataView) {
        cellRef = new WeakReference<>(cell);
        tableViewRef = new WeakReference<>(tableView);
        dataViewRef = new WeakReference<>(dataView);

        // Every item starts disabled, so flags left from the previous cell do not carry over.
        clearMI.setDisable(true);
        uuidMI.setDisable(true);
        snowflakeMI.setDisable(true);
        dateMI.setDisable(true);
        timeMI.setDisable(true);
        timestampMI.setDisable(true);
        editMI.setDisable(true);

        ColumnValue columnValue = cell.getItem();
        if (columnValue == null) {
            // An empty cell leaves all the toggled items disabled.
            return;
        }
        // The viewer opens for text and binary types.
        int type = columnValue.getType();
        if (type == Types.CLOB || type == Types.NCLOB || type == Types.LONGVARCHAR || type == Types.LONGNVARCHAR
                || type == Types.BLOB || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BINARY
                || type == Types.VARCHAR || type == Types.CHAR
                || "json".equals(columnValue.getTypeName()) || "text".equals(columnValue.getTypeName())
                || columnValue.getValue() instanceof String) {
            editMI.setDisable(false);
        }
        // Changing actions need an editable column; the viewer stays available read-only.
        if (!cell.getEditableColumn().get() || type == Types.ROWID) {
            // ROWID values are not offered for change even in an editable column.
            return;
        }
        clearMI.setDisable(false);
        // For example, an editable DATE cell gets clear and date, an editable BIGINT cell gets
        // clear and snowflake, and an editable INTEGER cell gets only clear, since INTEGER has no
        // case here. An editable VARCHAR cell gets clear, UUID and snowflake, plus the viewer
        // enabled above.
        switch (type) {
            case Types.BIGINT, Types.NUMERIC, Types.DECIMAL -> snowflakeMI.setDisable(false);
            case Types.VARCHAR, Types.CHAR, Types.CLOB -> {
                uuidMI.setDisable(false);
                snowflakeMI.setDisable(false);
            }
            case Types.DATE -> dateMI.setDisable(false);
            case Types.TIME -> timeMI.setDisable(false);
            case Types.TIMESTAMP -> timestampMI.setDisable(false);
            default -> {
            }
        }
    }

    /**
     * Copies the selected rectangle as tab-separated text, one line per row. Cells are read from
     * the grid's cells, so the clicked cell alone is copied when the selection is not on screen.
     */
    @FXML
    private void onMenuCopyCellsTextClick(ActionEvent event) {
        FastTableCell cell = getCell();
        FastTableView<Map<String, ColumnValue>> tableView = getTableView();
        if (cell == null || tableView == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        boolean hasLob = false;
        int[] range = new int[4];
        // range is filled as first row, last row, first column and last column, all inclusive, as
        // the loops read it. A false return skips straight to the single-cell fallback.
        if (tableView.getSelectedRange(range)) {
            for (int row = range[0]; row <= range[1]; row++) {
                boolean first = true;
                for (int col = range[2]; col <= range[3]; col++) {
                    // Column 0 is the row number column, which is not data.
                    if (col == 0 && range[3] > 0) {
                        // The skip applies only when the range reaches past column 0, so selecting
                        // the row number column alone still copies it.
                        continue;
                    }
                    Node node = tableView.getCellNode(row, col);
                    // Cells with no FastTableCell node, such as those off screen, are skipped, as
                    // are cells with no item, and they add no tab.
                    if (!(node instanceof FastTableCell dataCell) || dataCell.getItem() == null) {
                        continue;
                    }
                    hasLob |= JdbcAdapter.isLargeText(dataCell.getItem().getType());
                    // A tab goes only between copied values. For example, rows 2 to 3 and columns
                    // 0 to 2 copy columns 1 and 2 as a, tab, b, then a newline, then c, tab, d.
                    if (!first) {
                        sb.append('\t');
                    }
                    sb.append(FormatUtil.getRawValueForExport(dataCell.getItem()));
                    first = false;
                }
                // Newlines separate rows rather than end them, and a row whose cells were all
                // skipped still adds its separator.
                if (row < range[1]) {
                    sb.append('\n');
                }
            }
        }
        // A copy that produced only whitespace is replaced by the clicked cell's own value, and
        // the large-text flag is recomputed for that cell alone.
        if (sb.toString().isBlank() && cell.getItem() != null) {
            sb.setLength(0);
            hasLob = JdbcAdapter.isLargeText(cell.getItem().getType());
            sb.append(FormatUtil.getRawValueForExport(cell.getItem()));
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(sb.toString());
        Clipboard.getSystemClipboard().setContent(content);
        // For large-text types, the DataMayNotFullyLoaded message is shown after copying.
        if (hasLob) {
            cell.fireEvent(new MessageEvent(MessageEvent.INFO, ResourceBundleHolder.tr("DataMayNotFullyLoaded")));
        }
    }

    @FXML
    private void onMenuEditDataClick(ActionEvent event) {
        FastTableCell cell = getCell();
        if (cell == null || cell.getItem() == null) {
            return;
        }
        ColumnValue columnValue = cell.getItem();
        // The viewer is chosen by SQL type alone, so a VARCHAR, json or text value goes to the
        // text viewer.
        switch (columnValue.getType()) {
            case Types.CLOB, Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.NCLOB -> {
                // The stage is shared through the main window, so setContent replaces what a
                // previous cell put there. bind unbinds any earlier binding first, which ties the
                // viewer's flags to this cell's column.
                Stage stage = DesktopApp.mainWindow.getClobViewStage();
                CellViewClob root = (CellViewClob) stage.getScene().getRoot();
                root.setContent((ClobClip) columnValue.getValue(), cell);
                root.editableProperty().bind(cell.getEditableColumn());
                // Uploading is blocked exactly when the column is not editable.
                root.noUploadProperty().bind(cell.getEditableColumn().not());
                stage.show();
            }
            case Types.BLOB, Types.LONGVARBINARY, Types.VARBINARY, Types.BINARY -> {
                Stage stage = DesktopApp.mainWindow.getBlobViewStage();
                CellViewBlob root = (CellViewBlob) stage.getScene().getRoot();
                root.setContent((BlobClip) columnValue.getValue(), cell);
                // The binary viewer binds only the upload flag; it gets no editable binding here.
                root.noUploadProperty().bind(cell.getEditableColumn().not());
                stage.show();
            }
            default -> {
                Object value = columnValue.getValue();
                Stage stage = DesktopApp.mainWindow.getTextViewStage();
                CellViewText root = (CellViewText) stage.getScene().getRoot();
                // Non-LOB values are shown as their toString text, and a null value is passed as
                // null content.
                root.setContent(value == null ? null : value.toString(), cell);
                root.editableProperty().bind(cell.getEditableColumn());
                stage.show();
            }
        }
    }

    @FXML
    private void onMenuClearCellClick(ActionEvent event) {
        FastTableCell cell = getCell();
        if (cell == null || cell.getItem() == null) {
            return;
        }
        ColumnValue data = cell.getItem();
        // Only BLOB and CLOB are matched here. Other codes, including NCLOB and the binary
        // variants, take the default branch and get a null value.
        switch (data.getType()) {
            // A LOB is cleared by emptying its clip in place, marked fully loaded.
            case Types.BLOB -> {
                BlobClip blobClip = (BlobClip) data.getValue();
                blobClip.setContent(null);
                // Marking the clip fully loaded makes the empty content count as the whole value,
                // and clearing both paths leaves no file attached to it.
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
            default -> data.setValue(null);
        }
        // Clearing always ends in changed, so the cell redraws and the data view learns of the
        // edit.
        changed(cell);
    }

    @FXML
    private void onMenuSetUUIDClick(ActionEvent event) {
        // On a cell whose value is a ClobClip, the UUID text is written into the clip in place by
        // setValue.
        setValue(UUID.randomUUID().toString());
    }

    @FXML
    private void onMenuSetSnowflakeIdClick(ActionEvent event) {
        // Both ids are read from preferences on every click, and a missing or non-numeric value
        // makes parseInt throw before any value is set. A new SnowFlake is built for each click,
        // and the id is stored as a decimal string.
        int dataCenterId = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.data-view.snowflake.data-center-id"));
        int machineId = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.data-view.snowflake.machine-id"));
        setValue(String.valueOf(new SnowFlake(dataCenterId, machineId).nextId()));
    }

    @FXML
    private void onMenuSetCurrentDateClick(ActionEvent event) {
        // Date and time both store the current moment as a java.util.Date.
        setValue(new java.util.Date());
    }

    @FXML
    private void onMenuSetCurrentTimeClick(ActionEvent event) {
        setValue(new java.util.Date());
    }

    @FXML
    private void onMenuSetCurrentTimestampClick(ActionEvent event) {
        // The timestamp has the millisecond precision of currentTimeMillis.
        setValue(new Timestamp(System.currentTimeMillis()));
    }

    private void setValue(Object value) {
        FastTableCell cell = getCell();
        if (cell == null || cell.getItem() == null) {
            return;
        }
        // A large-text value keeps its clip; the new text goes into the clip in place.
        if (cell.getItem().getValue() instanceof ClobClip clobClip && value instanceof String text) {
            clobClip.setContent(text);
            clobClip.setFullLoaded(true);
            clobClip.setLocalPath(null);
            clobClip.setRemotePath(null);
        } else {
            // Any other pairing replaces the whole value object with the new one.
            cell.getItem().setValue(value);
        }
        changed(cell);
    }

    /**
     * Marks the value changed, redraws the cell and tells the data view there is an unsaved edit.
     */
    private void changed(FastTableCell cell) {
        // The flag is set before updateSelf so that the redraw reflects it. The event is fired on
        // the cell, so it travels up the cell's parent chain to the data view.
        cell.getItem().setChanged(true);
        cell.updateSelf();
        cell.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
    }
}
