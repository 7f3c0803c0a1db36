/*
 * Tests that build the data grid's cells and the clob viewer by hand and drive them on the JavaFX
 * thread. start() brings up the toolkit once and loads the preferences. Each test then passes its
 * whole body to onFx, which posts it to the FX thread and blocks the JUnit thread until it returns
 * or fails. The cell tests make a ColumnValue with value(), build a DbTableCell or FastTableCell
 * around it, and reach the editor control through the cell's graphic or its first child. The clob
 * test steps the viewer through three rows held by the Row record, which implements EditableCell
 * over a fixed list.
 */
package com.evdero.sqlife.cell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.dto.ClobClip;
import com.evdero.common.dto.ColumnValue;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.control.DateTimePicker;
import com.evdero.sqlife.control.TimePicker;
import com.evdero.sqlife.event.DataEvent;
import com.evdero.sqlife.view.CellViewClob;
import com.evdero.sqlife.view.EditableCell;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Editing in the data grid cells (DbTableCell, FastTableCell, TextAreaTableCell) and in the clob
 * viewer that a cell opens, on the FX thread.
 */
class GridCellEditTest {

    @BeforeAll
    static void start() throws Exception {
        // Completed by whichever path brings the toolkit up, so the wait below covers both.
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            // Platform.startup throws IllegalStateException when another test class in the same
            // JVM has already started the toolkit.
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            Platform.runLater(() -> started.complete(null));
        }
        // Fails the whole class with a TimeoutException if the toolkit is not up within 30
        // seconds.
        started.get(30, TimeUnit.SECONDS);
        // Runs once, after the toolkit is up and before any test builds a cell.
        DesktopApp.prefs = DesktopApp.loadPrefs();
    }

    @Test
    void copyWithNothingSelectedLeavesTheClipboard() throws Exception {
        // The clipboard is seeded with "rows" first, so an unchanged clipboard shows that the key
        // release copied nothing.
        onFx(() -> {
            TextField field = (TextField) dbCell(value(Types.VARCHAR, "abc")).getGraphic();
            ClipboardContent content = new ClipboardContent();
            content.putString("rows");
            Clipboard.getSystemClipboard().setContent(content);
            // A KEY_RELEASED event for C with controlDown true (the sixth argument) and no text
            // selected in the field.
            field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.C, false, true, false, false));
            assertEquals("rows", Clipboard.getSystemClipboard().getString());
            return null;
        });
    }

    @Test
    void numberFieldKeepsTextThatIsNoNumberYet() throws Exception {
        onFx(() -> {
            ColumnValue minus = value(Types.INTEGER, 1L);
            // Gives the value a column length of 10 before its FastTableCell editor is built.
            minus.setLength(10);
            ((TextField) fastCell(minus).getChildren().getFirst()).setText("-");
            // A lone "-" cannot be parsed as a number, yet it is kept as the value's text and the
            // value is marked changed.
            assertEquals("-", minus.getValue());
            assertTrue(minus.isChanged());
            ColumnValue letters = value(Types.INTEGER, 1L);
            ((TextField) dbCell(letters).getGraphic()).setText("1x");
            assertEquals("1x", letters.getValue());
            return null;
        });
    }

    @Test
    void decimalFieldStoresTheTypedText() throws Exception {
        onFx(() -> {
            ColumnValue cv = value(Types.DECIMAL, new BigDecimal("1.5"));
            ((TextField) fastCell(cv).getChildren().getFirst()).setText("2.5");
            // The typed text is stored as the String "2.5", not as a BigDecimal.
            assertEquals("2.5", cv.getValue());
            assertTrue(cv.isChanged());
            return null;
        });
    }

    @Test
    void clearingAPickerMarksTheValueChangedAndFiresTheEvent() throws Exception {
        onFx(() -> {
            // Covers DATE, TIMESTAMP and TIME once on each cell kind, so six clears in all.
            for (ColumnValue cv : pickerValues()) {
                DbTableCell cell = dbCell(cv);
                clear(cell, cell.getGraphic(), cv);
            }
            for (ColumnValue cv : pickerValues()) {
                FastTableCell cell = fastCell(cv);
                clear(cell, cell.getChildren().getFirst(), cv);
            }
            return null;
        });
    }

    @Test
    void textAreaCellCommitsTheFieldAndTheDialogOutsideEditMode() throws Exception {
        SimpleStringProperty value = new SimpleStringProperty("old");
        onFx(() -> {
            // The table holds a single row whose property is both the cell's item source and the
            // value checked below.
            TableView<SimpleStringProperty> table = new TableView<>(FXCollections.observableArrayList(value));
            table.setEditable(true);
            TableColumn<SimpleStringProperty, String> column = new TableColumn<>();
            // Hands the row's own property to the column, so a commit writes straight into value.
            column.setCellValueFactory(features -> features.getValue());
            column.setCellFactory(c -> new TextAreaTableCell<>());
            table.getColumns().add(column);
            Stage stage = new Stage();
            stage.setScene(new Scene(table));
            // The stage is shown so that the table creates its cells before the lookup below.
            stage.show();
            // Picks the cell of row 0 from the rendered cells; its graphic is an HBox with the
            // text field at index 0 and the dialog button at index 1.
            HBox box = (HBox) table.lookupAll(".table-cell").stream()
                    .filter(n -> n instanceof TextAreaTableCell<?> cell && cell.getIndex() == 0)
                    .map(n -> ((TextAreaTableCell<?>) n).getGraphic()).findFirst().orElseThrow();
            TextField field = (TextField) box.getChildren().get(0);
            field.setText("typed");
            // Firing an action on the field commits "typed" even though the cell was never put
            // into edit mode.
            field.fireEvent(new ActionEvent());
            assertEquals("typed", value.get());
            // Queued before the button fires. The assert right after fire() expects the value to
            // be set already, so this must run while the dialog opened by the button is still
            // showing.
            Platform.runLater(() -> {
                // Finds the dialog by its stage title "Edit Details", then finds its DialogPane by
                // style class.
                DialogPane pane = (DialogPane) Window.getWindows().stream()
                        .filter(w -> w instanceof Stage dialogStage && "Edit Details".equals(dialogStage.getTitle()))
                        .map(w -> w.getScene().getRoot().lookup(".dialog-pane")).findFirst().orElseThrow();
                ((TextArea) pane.getContent()).setText("from dialog");
                ((Button) pane.lookupButton(ButtonType.OK)).fire();
            });
            ((Button) box.getChildren().get(1)).fire();
            // The value now holds the dialog's text, committed through OK.
            assertEquals("from dialog", value.get());
            return null;
        });
    }

    @Test
    void aSmallValueAfterALargeOneIsEditableAgain() throws Exception {
        // A temporary file of 6000 "x" characters backs the large clip.
        Path large = Files.writeString(Files.createTempFile("clob-large", ".txt"), "x".repeat(6000));
        // The large clip has empty text and its content in a local file, and it is not marked
        // fully loaded, unlike the clips from small().
        ClobClip largeClip = new ClobClip("");
        largeClip.setLocalPath(large.toString());
        BooleanProperty columnEditable = new SimpleBooleanProperty(true);
        // Rows 0 and 2 are small clips and row 1 is the large one; the column stays editable
        // throughout.
        List<ColumnValue> rows = List.of(value(Types.CLOB, small("first")), value(Types.CLOB, largeClip), value(Types.CLOB, small("third")));
        // The viewer is built on the FX thread in its own call, before the content is set.
        CellViewClob view = onFx(CellViewClob::new);
        onFx(() -> {
            // As the grid opens it: the content first, then the column's editable state.
            Row first = new Row(0, rows, columnEditable);
            view.setContent((ClobClip) rows.getFirst().getValue(), first);
            view.editableProperty().bind(first.columnEditableProperty());
            // Moves the viewer to row 1, the large clip; returning the result keeps the lambda a
            // Callable.
            return nextRow(view);
        });
        // On the large row the viewer is not editable, although the column's editable property is
        // still true.
        assertFalse(onFx(() -> view.editableProperty().getValue()));
        // Moves on to row 2.
        onFx(() -> nextRow(view));
        // Back on a small value, the viewer is editable again.
        assertTrue(onFx(() -> view.editableProperty().getValue()));
    }

    private static ClobClip small(String text) {
        ClobClip clip = new ClobClip(text);
        // Marking the clip fully loaded is what separates the small clips from the large one.
        clip.setFullLoaded(true);
        return clip;
    }

    /**
     * Calls the viewer's next-row handler with a null event; getDeclaredMethod finds it whatever
     * its access, and setAccessible lets a non-public one be invoked.
     */
    private static Object nextRow(CellViewClob view) throws Exception {
        Method next = CellViewClob.class.getDeclaredMethod("onBtnNextRowClick", ActionEvent.class);
        next.setAccessible(true);
        // Any exception from the handler comes back wrapped in an InvocationTargetException.
        return next.invoke(view, (Object) null);
    }

    /** One cell of a clob column, as the grid's cells give it to the viewer. */
    private record Row(int index, List<ColumnValue> rows, BooleanProperty editable) implements EditableCell {
        @Override
        public int getRowIndex() {
            return index;
        }

        @Override
        public ColumnValue getItem() {
            return rows.get(index);
        }

        @Override
        public EditableCell moveSelectionTo(int row) {
            // Returns null outside the list: with three rows, moveSelectionTo(3) and
            // moveSelectionTo(-1) both give null.
            return row >= 0 && row < rows.size() ? new Row(row, rows, editable) : null;
        }

        @Override
        public void updateSelf() {
        }

        @Override
        public void fireEvent(Event event) {
        }

        @Override
        public BooleanProperty columnEditableProperty() {
            return editable;
        }
    }

    private static List<ColumnValue> pickerValues() {
        // One value per temporal type; each has a picker editor.
        return List.of(value(Types.DATE, java.sql.Date.valueOf("2024-01-02")),
                value(Types.TIMESTAMP, Timestamp.valueOf("2024-01-02 03:04:05")), value(Types.TIME, Time.valueOf("03:04:05")));
    }

    private static void clear(Node cell, Node picker, ColumnValue cv) {
        List<DataEvent> fired = new ArrayList<>();
        // Registered on the cell, so a DATA_CHANGED event fired from the picker or from the cell
        // itself is counted.
        cell.addEventHandler(DataEvent.DATA_CHANGED, fired::add);
        // A DateTimePicker editor is cleared directly; any other editor is cast to TimePicker.
        if (picker instanceof DateTimePicker dateTimePicker) {
            dateTimePicker.setValue(null);
        } else {
            ((TimePicker) picker).setValue(null);
        }
        assertNull(cv.getValue());
        assertTrue(cv.isChanged(), "type " + cv.getType());
        // Exactly one event: a clear that fires none or fires twice fails.
        assertEquals(1, fired.size());
    }

    private static DbTableCell dbCell(ColumnValue cv) {
        // Built with a null argument and given a fresh column before its item, then its editor is
        // created by updateEditableItem.
        DbTableCell cell = new DbTableCell(null);
        cell.updateTableColumn(new TableColumn<>());
        cell.updateItem(cv, false);
        cell.updateEditableItem();
        return cell;
    }

    private static FastTableCell fastCell(ColumnValue cv) {
        // Unlike dbCell, no table column is attached before the item is set.
        FastTableCell cell = new FastTableCell();
        cell.updateItem(cv, false);
        cell.updateEditableItem();
        return cell;
    }

    private static ColumnValue value(int type, Object value) {
        ColumnValue cv = new ColumnValue();
        cv.setType(type);
        cv.setValue(value);
        return cv;
    }

    /**
     * Must be called off the FX thread: get() blocks, and the action only runs once the FX thread
     * is free.
     */
    private static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // A test fails with a TimeoutException if its action has not finished within 60 seconds.
        return result.get(60, TimeUnit.SECONDS);
    }
}
