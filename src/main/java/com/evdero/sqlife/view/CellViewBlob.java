/*
 * Shows a binary cell value as uppercase two-digit hex in a text area, and lets the user replace
 * it from a file, save it to a file, or step to the next or previous row. The view is built from
 * view-blob.fxml with itself as root and controller, and it holds the table cell only weakly.
 * setContent fills the text from the clip's in-memory bytes; for a clip that is not fully loaded,
 * it streams the whole value from a local temp file or from the server. Values longer than
 * EXTREME_LENGTH keep a temp file path on the clip and show a trailing "...". Changes reach the
 * table through syncValue, which the row buttons call before moving.
 */
package com.evdero.sqlife.view;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.BlobClip;
import com.evdero.common.dto.ColumnValue;
import com.evdero.common.response.Result;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.event.DataEvent;
import com.evdero.sqlife.event.MessageEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CellViewBlob extends VBox {

    /**
     * Byte limit for both the hex display and the content kept in memory; a value of exactly 5120
     * bytes still counts as small.
     */
    private static final int EXTREME_LENGTH = 5120; // 5K

    private WeakReference<EditableCell> tableCellRef; // a mutual-dependent model view, prevent memory leak

    /**
     * Returns null when no cell was set, the reference was cleared or the cell was collected, and
     * every caller checks for that.
     */
    private EditableCell getTableCell() {
        return tableCellRef != null ? tableCellRef.get(): null;
    }

    /**
     * After this, the row buttons, Download and syncValue do nothing, and an upload no longer
     * marks the cell changed.
     */
    public void clearTableCellReference() {
        this.tableCellRef = null;
    }

    // @formatter:off
    @FXML private TextArea taView;
    // @formatter:on

    @FXML
    private BlobClip blobClip;

    @FXML
    private Button btnUpload;

    public CellViewBlob() {
        FXMLLoader fx = new FXMLLoader(getClass().getResource("view-blob.fxml"), ResourceBundleHolder.bundle);
        fx.setRoot(this);
        fx.setController(this);
        try {
            fx.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        try {
            // Any failure here, such as a missing or non-numeric font-size preference, falls
            // through to the Monospace 14 font below.
            String fontFamily = DesktopApp.prefs.getProperty("prefs.editor.font-family");
            int fontSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
            Font font = Font.font(fontFamily,
                    FontWeight.findByName(DesktopApp.prefs.getProperty("prefs.editor.font-weight")), fontSize);
            taView.setFont(font);
        } catch (Exception e) {
            log.error("Failed to parse font size", e);
            Font font = Font.font("Monospace", FontWeight.NORMAL, 14);
            taView.setFont(font);
        }

        setOnKeyPressed(e -> {
            // Hot keys
            if ("Esc".equals(e.getCode().getName())) {
                getScene().getWindow().hide();
            }
        });
    }

    public void setContent(BlobClip o, EditableCell tableCell) {
        // Clears the previous value's text first, because every branch below only appends.
        taView.setText("");
        this.tableCellRef = new WeakReference<>(tableCell);
        this.blobClip = o;
        byte[] bytes = o.getContent();
        // Content that is not fully loaded holds only a prefix. The whole value is streamed from a
        // local temp file when one exists, otherwise from the server, copied into a new temp file
        // and shown as hex up to EXTREME_LENGTH bytes.
        if (bytes != null && !o.isFullLoaded()) {
            try {
                InputStream is;
                if (o.getLocalPath() != null) {
                    is = Files.newInputStream(Path.of(o.getLocalPath()));
                } else {
                    // Open a stream to read from
                    Result<?> ret = DesktopApp.client.getDataInputStream(o.getSessionId(), o.getBlobId());
                    // A non-200 result shows the server message and leaves the clip unchanged and
                    // the text area empty.
                    if (ret.getCode() != 200) {
                        fireEvent(new MessageEvent(MessageEvent.ERROR, ret.getMsg()));
                        return;
                    }
                    is = (InputStream) ret.getData();
                }

                byte[] chunk = new byte[1024];
                long current = 0;
                // The buffer is fixed at EXTREME_LENGTH (5120) bytes; streamed bytes beyond that
                // size are not kept in it.
                ByteBuffer bb = ByteBuffer.allocate(EXTREME_LENGTH);
                File tempFile = File.createTempFile("blob", ".tmp");
                try (FileOutputStream os = new FileOutputStream(tempFile)) {
                    int len;
                    // Every byte goes to the temp file, but display is decided per chunk from the
                    // count before it. With 1024-byte reads, five chunks are shown. A chunk that
                    // starts below the limit, for example at 5000, is shown in full while the
                    // buffer takes only its first 120 bytes.
                    while ((len = is.read(chunk)) != -1) {
                        os.write(chunk, 0, len);
                        if (current < EXTREME_LENGTH) {
                            for (int i = 0; i < len; i++) {
                                // Each byte is masked to 0 to 255, converted to hex, uppercased,
                                // left-padded by %2s and has its spaces turned to zeros; for
                                // example, 0x0A gives "a", then "A", then " A", then "0A".
                                taView.appendText(String.format("%2s", Integer.toHexString(chunk[i] & 0xFF).replace(' ', '0').toUpperCase(Locale.ROOT)).replace(' ', '0'));
                                taView.appendText(" ");
                            }
                            bb.put(chunk, 0, Math.min(len, bb.remaining()));
                        }
                        current += len;
                    }
                }

                // Over the limit, the temp file is kept and its path stored, so Download and a
                // later open read the whole value from it; otherwise the file is deleted and the
                // path cleared.
                if (current > EXTREME_LENGTH) {
                    taView.appendText("...");
                    o.setLocalPath(tempFile.getAbsolutePath());
                } else {
                    o.setLocalPath(null);
                    boolean s = tempFile.delete();
                    log.info("File size is not too large. Delete temp file: {}", s);
                }
                // The clip's content is replaced by the buffer's whole backing array.
                o.setContent(bb.array());
                is.close();
            } catch (Exception e) {
                log.error("Failed to read binary data", e);
                fireEvent(new MessageEvent(MessageEvent.ERROR, e.getMessage(), e));
            }
        } else if (bytes != null) {
            // Fully loaded content is shown whole, with no EXTREME_LENGTH cap.
            for (int i = 0; i < bytes.length; i++) {
                taView.appendText(String.format("%2s", Integer.toHexString(bytes[i] & 0xFF).replace(' ', '0').toUpperCase(Locale.ROOT)).replace(' ', '0'));
                taView.appendText(" ");
            }
        }
    }

    /**
     * Exposes the upload button's disable property so a caller can bind or set whether upload is
     * allowed.
     */
    public BooleanProperty noUploadProperty() {
        return btnUpload.disableProperty();
    }

    @FXML
    private void onBtnNextRowClick(ActionEvent ae) {
        EditableCell tableCell = getTableCell();
        if (tableCell == null) return;
        syncValue();
        tableCell = tableCell.moveSelectionTo(tableCell.getRowIndex() + 1);
        if (tableCell == null) return;
        ColumnValue c = tableCell.getItem();
        if (c != null && c.getValue() instanceof BlobClip) {
            setContent((BlobClip) c.getValue(), tableCell);
        }
    }

    @FXML
    private void onBtnPreviousRowClick(ActionEvent ae) {
        EditableCell tableCell = getTableCell();
        if (tableCell == null) return;
        syncValue();
        tableCell = tableCell.moveSelectionTo(tableCell.getRowIndex() - 1);
        if (tableCell == null) return;
        ColumnValue c = tableCell.getItem();
        if (c != null && c.getValue() instanceof BlobClip) {
            setContent((BlobClip) c.getValue(), tableCell);
        }
    }

    @FXML
    private void onBtnUploadClick(ActionEvent ae) {
        FileDialog fileChooser = new FileDialog();
        fileChooser.setTitle(ResourceBundleHolder.tr("Table.open"));
        File f = fileChooser.showOpenDialog(getScene().getWindow());
        if (f == null) {
            return; // Canceled
        }
        // The text is cleared before streaming, even if the read then fails.
        taView.setText("");
        try {
            // The clip's earlier temp file is deleted and its path cleared before a new temp file
            // is made.
            if (blobClip.getLocalPath() != null) {
                boolean s = Paths.get(blobClip.getLocalPath()).toFile().delete();
                blobClip.setLocalPath(null);
                log.info("Delete old temp file: {}", s);
            }
            File tempFile = File.createTempFile("blob", ".tmp");
            try (FileInputStream is = new FileInputStream(f); FileOutputStream os = new FileOutputStream(tempFile)) {
                byte[] chunk = new byte[1024];
                int len;
                long current = 0;
                ByteBuffer bb = ByteBuffer.allocate(EXTREME_LENGTH);
                while ((len = is.read(chunk)) != -1) {
                    // Write to temp file
                    os.write(chunk, 0, len);
                    // Display file content
                    if (current < EXTREME_LENGTH) {
                        for (int i = 0; i < len; i++) {
                            taView.appendText(String.format("%2s", Integer.toHexString(chunk[i] & 0xFF).replace(' ', '0').toUpperCase(Locale.ROOT)).replace(' ', '0'));
                            taView.appendText(" ");
                        }
                        bb.put(chunk, 0, Math.min(len, bb.remaining()));
                    }
                    current += len;
                }
                // Only uploads over the limit keep the temp file, whose path Download and
                // setContent then use to read the whole value.
                if (current > EXTREME_LENGTH) {
                    taView.appendText("...");
                    blobClip.setLocalPath(tempFile.getAbsolutePath());
                } else {
                    // The whole file is in the content, so Download and a reopen read it from there.
                    blobClip.setFullLoaded(true);
                    boolean s = tempFile.delete();
                    log.info("File size is not too large. Delete temp file: {}", s);
                }
                // The content array holds at most EXTREME_LENGTH bytes, exactly as many as were
                // read from the file.
                blobClip.setContent(Arrays.copyOf(bb.array(), bb.position()));

                EditableCell tableCell = getTableCell();
                // Marking the item changed is what lets syncValue push the new value into the
                // table.
                if (tableCell != null) {
                    ColumnValue prevField = tableCell.getItem();
                    prevField.setChanged(true);
                }
            } catch (Exception e) {
                log.error("Failed to read file", e);
                fireEvent(new MessageEvent(MessageEvent.ERROR, e.getMessage(), e));
            }
        } catch (Exception e) {
            log.error("Failed to read file", e);
            fireEvent(new MessageEvent(MessageEvent.ERROR, e.getMessage(), e));
        }
    }

    @FXML
    private void onBtnDownloadClick(ActionEvent ae) {
        // Reads the value from the cell's item rather than from blobClip, so it needs the cell
        // link.
        EditableCell tableCell = getTableCell();
        if (tableCell == null) return;
        FileDialog fileChooser = new FileDialog();
        fileChooser.setTitle(ResourceBundleHolder.tr("Table.save"));
        File f = fileChooser.showSaveDialog(getScene().getWindow());
        if (f == null) {
            return; // Canceled
        }

        // The target file is opened before the value is inspected, so a clip with null content
        // leaves an empty file.
        try (FileOutputStream os = new FileOutputStream(f)) {
            BlobClip o = (BlobClip) tableCell.getItem().getValue();
            // Save to a local file
            byte[] bytes = o.getContent();
            // A clip with a local temp file is written from that file; otherwise a partial clip is
            // downloaded in full from the server and a fully loaded clip is written straight from memory.
            if (bytes != null && o.getLocalPath() != null) {
                Files.copy(Path.of(o.getLocalPath()), os);
            } else if (bytes != null && !o.isFullLoaded()) {
                Result<?> ret = DesktopApp.client.getDataInputStream(o.getSessionId(), o.getBlobId());
                if (ret.getCode() != 200) {
                    fireEvent(new MessageEvent(MessageEvent.ERROR, ret.getMsg()));
                    return;
                }
                // The server stream is closed after copying, including when a write fails.
                try (InputStream is = (InputStream) ret.getData()) {
                    int len;
                    byte[] chunk = new byte[1024];
                    while ((len = is.read(chunk)) != -1) {
                        os.write(chunk, 0, len);
                    }
                }
            } else if (bytes != null) {
                os.write(bytes);
            }
        } catch (IOException e) {
            log.error("Failed to write file", e);
            fireEvent(new MessageEvent(MessageEvent.ERROR, e.getMessage(), e));
        }
    }

    /**
     * Only a changed item is pushed: updateSelf is called on the cell, and DATA_CHANGED is then
     * fired from the cell itself rather than from this view.
     */
    public void syncValue() {
        EditableCell tableCell = getTableCell();
        if (tableCell != null && tableCell.getItem().isChanged()) {
            // Set node value
            tableCell.updateSelf();
            tableCell.fireEvent(new DataEvent(DataEvent.DATA_CHANGED));
        }
    }
}
