package com.evdero.sqlife.view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.common.dto.ClobClip;
import com.evdero.common.dto.ColumnValue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.Event;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The clob viewer as a grid opens it on a cell of an editable column, then steps through the rows.
 */
class CellViewClobTest {

    @BeforeAll
    static void startFx() throws Exception {
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            Thread.startVirtualThread(() -> Platform.runLater(() -> started.complete(null)));
        }
        started.get(30, TimeUnit.SECONDS);
    }

    @Test
    void aSmallValueAfterALargeOneIsEditableAgain() throws Exception {
        Path large = Files.writeString(Files.createTempFile("clob-large", ".txt"), "x".repeat(6000));
        ClobClip largeClip = new ClobClip("");
        largeClip.setLocalPath(large.toString());
        BooleanProperty columnEditable = new SimpleBooleanProperty(true);
        List<ColumnValue> rows = List.of(value(small("first")), value(largeClip), value(small("third")));
        CellViewClob view = onFx(CellViewClob::new);
        onFx(() -> {
            // As the grid opens it: the content first, then the column's editable state.
            Row first = new Row(0, rows, columnEditable);
            view.setContent((ClobClip) rows.getFirst().getValue(), first);
            view.editableProperty().bind(first.columnEditableProperty());
            return nextRow(view);
        });
        assertFalse(onFx(() -> view.editableProperty().getValue()));
        onFx(() -> nextRow(view));
        assertTrue(onFx(() -> view.editableProperty().getValue()));
    }

    private static ClobClip small(String text) {
        ClobClip clip = new ClobClip(text);
        clip.setFullLoaded(true);
        return clip;
    }

    private static ColumnValue value(ClobClip clip) {
        ColumnValue value = new ColumnValue();
        value.setType(Types.CLOB);
        value.setValue(clip);
        return value;
    }

    private static Object nextRow(CellViewClob view) throws Exception {
        Method next = CellViewClob.class.getDeclaredMethod("onBtnNextRowClick", javafx.event.ActionEvent.class);
        next.setAccessible(true);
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

    private static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }
}
