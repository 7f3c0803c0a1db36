/*
 * An abstract JavaFX split pane that loads a script file into the editor area its subclass
 * provides, tracks unsaved edits and writes the text back to disk. attachFileToEditor checks the
 * size policy and detects the charset, then calls loadFile. loadFile reads on the calling thread
 * through a byte-counting stream and queues the editor update to the FX thread, as a plain string
 * or as cache-backed content depending on whether a license email preference exists. A text
 * listener marks the bench unsaved, and each load detaches it while replacing the text so that a
 * reload is not counted as an edit. initialize must run after FXML injection, because it wires
 * charset reloads, result-tab highlighting, caret location events and editor preferences.
 */
package com.evdero.sqlife.base;

import com.evdero.common.dto.Location;
import com.evdero.common.dto.Script;
import com.evdero.common.response.Result;
import com.evdero.common.utils.ThreadPoolUtil;
import com.evdero.control.CodeArea;
import com.evdero.control.InCacheContent;
import com.evdero.control.SearchQuery;
import com.evdero.ex.ValidationException;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.component.Finder;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.event.FileEvent;
import com.evdero.sqlife.event.LocationEvent;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.EditorFilePolicy;
import com.evdero.sqlife.utils.EditorFiles;
import com.evdero.sqlife.utils.EditorText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.IndexRange;
import javafx.scene.control.MenuBar;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.mozilla.universalchardet.UniversalDetector;

import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * Abstract file-editor workbench pairing a file-backed code editor with a
 * result pane. Handles loading and saving the file, charset and font
 * preference application and error-log buffering.
 */
@Slf4j
public abstract class FileBench<T> extends SplitPane {

    /**
     * Starts true. changeListener sets it to false on any text change, and a successful save or
     * charset reload sets it back to true.
     */
    protected final SimpleBooleanProperty savedProperty = new SimpleBooleanProperty(true);

    /**
     * Runs on every invalidation of the editor text and reports the current file, which may still
     * be null for a script that has never been saved.
     */
    private final InvalidationListener changeListener = ev -> {
        savedProperty.set(false);
        fireEvent(new FileEvent(FileEvent.UNSAVED, this.file));
    };
    /**
     * Collects entries from appendErrorLog, each followed by a blank line, until clearErrorLog
     * empties it.
     */
    private final StringBuilder errorLog = new StringBuilder();
    /**
     * Set to an empty string when no script is attached.
     */
    protected String initSql;
    protected CompletableFuture<Void> future;
    @Getter @Setter
    protected File file;
    protected File tempFile;
    public final SimpleBooleanProperty busyProperty = new SimpleBooleanProperty(false);

    /**
     * The file's timestamp at the last open or save. activate compares it with the disk value to
     * detect outside edits, and a value of 0 turns that check off.
     */
    protected long lastModified;
    /**
     * Set only while the charset listener restores a rejected value, so that the restore does not
     * trigger a second prompt and reload.
     */
    private boolean isUpdatingCharset = false;

    @FXML protected Finder finder;
    @FXML protected TabPane resultPane;
    /**
     * Kept so the SAVED event can carry it; it is recorded only for non-temporary scripts.
     */
    private Script script;

    public final ObjectProperty<Location> locationProperty = new SimpleObjectProperty<>();
    /**
     * Defaults to UTF-8. Once initialize has run, changing it reloads the open file with the new
     * charset.
     */
    public final ObjectProperty<Charset> charsetProperty = new SimpleObjectProperty<>(StandardCharsets.UTF_8);

    public abstract CodeArea getEditorArea();

    /**
     * Can run off the FX thread, so every UI change goes through Platform.runLater. An unreadable
     * file size becomes a ValidationException, and policy exceptions from EditorFilePolicy
     * propagate to the caller. A null script only attaches the listener and sets initSql to empty.
     */
    protected void attachFileToEditor(Script script) {
        // Queued before loadFile queues its own task. Because runLater tasks run in order, the
        // text is replaced while the listener is detached, and the listener is attached again
        // afterwards.
        Platform.runLater(this::attachChangeListener);

        if(script == null){
            initSql = "";
            return;
        }

        var file = script.getFile();
        // The presence of a license email preference selects the licensed size limit and the
        // cache-backed path; loadFile and checkFileAuthorization repeat the same test.
        var licensed = DesktopApp.prefs != null && DesktopApp.prefs.get("license.email") != null;
        try {
            long size = Files.size(file.toPath());
            EditorFilePolicy.checkSize(size, licensed);
            if (licensed) {
                // Checks cache space at one char per byte first; loadFile checks again using the
                // decoder's maximum chars per byte.
                EditorFilePolicy.checkCacheSpace(size, 1.0f, InCacheContent.getCacheUsableSpace());
            }
        } catch (IOException e) {
            throw new ValidationException(e.getMessage());
        }

        Charset charset = StandardCharsets.UTF_8;
        try {
            String detected = UniversalDetector.detectCharset(file);
            // A US-ASCII result is ignored because UTF-8 decodes ASCII bytes identically, and null
            // means nothing was detected.
            if (detected != null && !"US-ASCII".equals(detected)) {
                charset = Charset.forName(detected);
                // Update UI on JavaFX thread
                Platform.runLater(() -> setCharset(Charset.forName(detected)));
            }
        } catch (Exception e) {
            log.warn("Failed to detect file charset, use UTF-8 as default", e);
        }
        loadFile(file, charset);

        // Temporary scripts are shown in the editor, but file, script and lastModified are left
        // untouched and no OPENED event is fired.
        if(!script.isTemporary()) {
            this.file = file;
            this.script = script;
            this.lastModified = file.lastModified();
            Platform.runLater(() -> fireEvent(new FileEvent(FileEvent.OPENED, file)));
        }
    }

    /**
     * Removing before adding keeps at most one registration, so repeated calls from
     * attachFileToEditor and every load never stack listeners. A null editor area is skipped.
     */
    protected void attachChangeListener() {
        var codeArea = getEditorArea();
        if (codeArea != null) {
            codeArea.textProperty().removeListener(changeListener);
            codeArea.textProperty().addListener(changeListener);
        }
    }

    protected void detachChangeListener() {
        var codeArea = getEditorArea();
        if (codeArea != null) {
            codeArea.textProperty().removeListener(changeListener);
        }
    }

    /**
     * Reads synchronously and turns I/O and decoding failures into ValidationException. REPORT
     * makes malformed or unmappable bytes throw instead of being replaced. The editor update is
     * queued to the FX thread, so its failures arrive as MessageEvents rather than exceptions.
     */
    protected void loadFile(final File file, final Charset charset) {
        var licensed = DesktopApp.prefs != null && DesktopApp.prefs.get("license.email") != null;
        // The byte limit for this license state, used to cap each bulk read below.
        var limit = EditorFilePolicy.limit(licensed);
        var decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            long size = Files.size(file.toPath());
            EditorFilePolicy.checkSize(size, licensed);
            if (licensed) {
                EditorFilePolicy.checkCacheSpace(size, decoder.maxCharsPerByte(), InCacheContent.getCacheUsableSpace());
            }
            // An editor is either cache-backed or not, so if the license state does not match it,
            // the file has to be reopened in a new editor.
            if (getEditorArea().isCacheBacked() != licensed) {
                throw new EditorFilePolicy.OpenDeniedException(tr("File.limit.reopen"));
            }
        } catch (IOException e) {
            throw new ValidationException(e.getMessage());
        }
        // Counts bytes read so a file growing past the policy limit is rejected while reading
        try (var fis  = new FilterInputStream(new FileInputStream(file)) {
                 private long count;
                 // Ignores -1 and 0 returns and re-checks the running total after each read, so
                 // the size policy is applied while reading rather than only before it.
                 private void counted(int n) {
                     if (n > 0) {
                         count += n;
                         EditorFilePolicy.checkSize(count, licensed);
                     }
                 }
                 @Override public int read() throws IOException {
                     int b = in.read();
                     if (b >= 0) counted(1);
                     return b;
                 }
                 @Override public int read(byte[] b, int off, int len) throws IOException {
                     // Caps each bulk read at limit - count + 1 bytes, so the total can pass the
                     // limit by only one byte before counted sees it. For example, a limit of 100
                     // with 90 bytes already counted allows at most 11 bytes, which brings count
                     // to 101 at most.
                     var n = in.read(b, off, (int) Math.min(len, limit - count + 1));
                     counted(n);
                     return n;
                 }
             };
             var reader = new BufferedReader(new InputStreamReader(fis, decoder))
        ) {
            // Unlicensed path: the whole text is copied into one in-memory String before the
            // editor is touched.
            if (!licensed) {
                var sb = new StringBuilder();
                var reader2 = EditorFiles.normalizeNewlines(reader);
                var cbuf = new char[8192];
                int nread;
                while ((nread = reader2.read(cbuf)) != -1) {
                    sb.append(cbuf, 0, nread);
                }
                var content = sb.toString();
                // The change listener is detached while setText runs, and finally attaches it
                // again even if applying the text fails.
                Platform.runLater(() -> {
                    detachChangeListener();
                    try {
                        // The license state can change between reading and this queued task, so it
                        // is checked again here. A mismatch is reported as a WARN message and
                        // other failures as ERROR.
                        checkFileAuthorization(licensed);
                        getEditorArea().setText(content);
                    } catch (RuntimeException e) {
                        fireEvent(new MessageEvent(
                            EditorFilePolicy.isOpenDenied(e) ? MessageEvent.WARN : MessageEvent.ERROR,
                            e.getMessage()));
                    } finally {
                        attachChangeListener();
                    }
                });
                // Skips the cache path; try-with-resources closes the reader once the copy is
                // complete.
                return;
            }

            // Licensed path: the content is built while the reader is still open. The FX task
            // closes it through try-with-resources, both after loadCache and when the
            // authorization check throws.
            var content = new InCacheContent(EditorFiles.normalizeNewlines(reader));
            Platform.runLater(() -> {
                var codeArea = getEditorArea();
                detachChangeListener();
                try (content) {
                    checkFileAuthorization(licensed);
                    codeArea.loadCache(content);
                } catch (RuntimeException e) {
                    log.error("Failed to apply file content", e);
                    fireEvent(new MessageEvent(
                        EditorFilePolicy.isOpenDenied(e) ? MessageEvent.WARN : MessageEvent.ERROR,
                        e.getMessage(),
                        e));
                } finally {
                    attachChangeListener();
                }
            });
        }
        catch (IOException| UncheckedIOException ex) {
            log.error("Failed to read file", ex);
            throw new ValidationException(ex.getMessage());
        }
    }

    public SimpleBooleanProperty busyProperty() {
        return busyProperty;
    }

    /**
     * loadedPremium is the license state when the file was read; it is compared with the state at
     * the moment the content is applied.
     */
    private void checkFileAuthorization(boolean loadedPremium) {
        var licensed = DesktopApp.prefs != null && DesktopApp.prefs.get("license.email") != null;
        if (loadedPremium != licensed) {
            throw new EditorFilePolicy.OpenDeniedException(tr("File.limit.reopen"));
        }
    }

    public void setLocation(Location location) {
        locationProperty.set(location);
    }

    public ObjectProperty<Location> locationProperty() {
        return locationProperty;
    }

    public void setCharset(Charset charset) {
        this.charsetProperty.set(charset);
    }

    public Charset getCharset() {
        return charsetProperty.get();
    }

    public ObjectProperty<Charset> charsetProperty() {
        return charsetProperty;
    }

    /**
     * Needs finder, resultPane and a non-null editor area to be in place already.
     */
    protected void initialize() {
        getStyleClass().add("file-bench");
        // The finder starts unmanaged. showFinder and the Escape filter treat its managed flag as
        // whether it is open.
        finder.setManaged(false);
        var codeArea = getEditorArea();
        finder.setCodeArea(codeArea);
        // Keeps the editor read-only while busyProperty is true, for example during a reload.
        codeArea.editableProperty().bind(busyProperty.not());

        charsetProperty.addListener((observable, oldValue, newValue) -> {
            if (isUpdatingCharset) {
                return;
            }
            if (file == null || !file.exists() || oldValue.equals(newValue)) {
                return;
            }

            // A reload would discard unsaved edits, so the user is asked first. Cancelling or
            // closing the dialog restores the previous charset with the guard flag set.
            if (!savedProperty.get()) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle(tr("FileModified"));
                alert.setHeaderText(null);
                alert.setContentText(tr("FileModifiedPrompt").formatted(file.getName()));
                alert.initModality(Modality.WINDOW_MODAL);
                if (getScene() != null) {
                    alert.initOwner(getScene().getWindow());
                }
                var result = alert.showAndWait();

                // The result is empty when the dialog closes without a button being chosen.
                if (result.isEmpty() || result.get() != ButtonType.OK) {
                    isUpdatingCharset = true;
                    try {
                        charsetProperty.set(oldValue);
                    } finally {
                        isUpdatingCharset = false;
                    }
                    return;
                }
            }

            busyProperty.set(true);
            // Runs on the shared executor, so an exception thrown by loadFile reaches
            // whenComplete, usually wrapped; that is why the message is taken from getCause when
            // one is present.
            CompletableFuture.runAsync(() -> loadFile(file, newValue), ThreadPoolUtil.EXECUTOR)
                .whenComplete((result, exception) -> {
                    Platform.runLater(() -> {
                        busyProperty.set(false);
                        if (exception == null) {
                            // Only a successful reload clears the unsaved flag, because the editor
                            // text was replaced wholesale.
                            savedProperty.set(true);
                        }
                    });
                    if (exception != null) {
                        log.error("Failed to reload file with new charset", exception);
                        String message = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
                        Platform.runLater(() -> fireEvent(new MessageEvent(
                            EditorFilePolicy.isOpenDenied(exception) ? MessageEvent.WARN : MessageEvent.ERROR, message)));
                    }
                });
        });

        resultPane.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // A result tab can carry an IndexRange as its user data; selecting that tab highlights
            // the range in the editor.
            if (null != newValue && newValue.getUserData() instanceof IndexRange range) {
                codeArea.setHighlightedRange(range);
            }
        });

        sceneProperty().addListener((obs, o, scene) -> {
            if (scene == null || UIUtil.isRefreshingDpi) {
                return;
            }
            var menuBar = (MenuBar) scene.lookup(".menu-bar");
            if(menuBar == null){
                return;
            }
            // Each time the bench joins a scene, menu items styled editor-action are enabled.
            menuBar.getMenus().stream()
                .flatMap(menu -> menu.getItems().stream())
                .filter(item -> item.getStyleClass().contains("editor-action"))
                .forEach(menuItem -> menuItem.setDisable(false));
        });

        codeArea.caretPositionProperty().addListener((obs, oldPos, newPos) -> {
            int position = newPos.intValue();
            // For example, caret position 25 in paragraph index 2 that starts at 20 gives
            // Location(3, 5): the line is 1-based and the column is 0-based.
            int paraIndex = codeArea.getParagraphIndex(position);
            int columnNum = position - codeArea.getParagraphStart(paraIndex);
            Location location = new Location(paraIndex + 1, columnNum);
            fireEvent(new LocationEvent(LocationEvent.SELECTED, location));
        });

        // A missing or unparseable preference jumps to the catch, which sets a default font; any
        // wrap and tab-size steps after the failing line are then skipped.
        try {
            var fontFamily = DesktopApp.prefs.getProperty("prefs.editor.font-family");
            var fontSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
            var fontWeight = FontWeight.findByName(DesktopApp.prefs.getProperty("prefs.editor.font-weight"));
            codeArea.setFont(Font.font(fontFamily, fontWeight, fontSize));

            Boolean lineWrap = Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.line-wrap"));
            codeArea.setWrapText(lineWrap);

            int tabSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.tab-size"));
            codeArea.setTabSize(tabSize);
        }
        catch (Exception e) {
            codeArea.setFont(Font.font("Monospace", FontWeight.NORMAL, 14));
        }

        // The caret listener fires LocationEvents on this node, and this handler turns them into
        // locationProperty updates.
        addEventHandler(LocationEvent.SELECTED, ev -> setLocation(ev.getLocation()));

        // A divider position of 1 gives the editor the full height and collapses the result pane.
        setDividerPositions(1);

        // Registered as a filter so Escape is consumed before the editor sees it, but only while
        // the finder is open.
        this.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE && finder.isManaged()) {
                finder.setManaged(false);
                event.consume();
            }
        });
    }

    public void clearResults() {
        resultPane.getTabs().clear();
        setDividerPositions(1);
    }

    public abstract void execute(boolean includeExplain, CompletableFuture<List<Result<T>>> listToFill);
    public abstract boolean close();

    /**
     * Prompts for a path when no file is set or the file lies under the temp directory. Returns
     * false if the dialog is cancelled or the write fails. The chosen path is kept even when the
     * write then fails.
     */
    public boolean saveFile() {

        final String tempDir = System.getProperty("java.io.tmpdir");
        // A plain string prefix check on the absolute path.
        if (file == null || file.getAbsolutePath().startsWith(tempDir)) {
            Stage stage = (Stage)getScene().getWindow();
            FileDialog dialog = new FileDialog();
            dialog.setTitle(tr("Menu.saveFile"));
            dialog.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter(tr("File.type.sql"), "*.sql"),
                    new FileChooser.ExtensionFilter(tr("File.type.all"), "*.*"));
            final File selected = dialog.showSaveDialog(stage);
            if (selected == null) return false;
            file = selected;
        }

        try {
            EditorFiles.save(getEditorArea(), file.toPath(), getCharset());
        }
        catch (IOException | RuntimeException ex) {
            log.error("Failed to write file", ex);
            fireEvent(new MessageEvent(MessageEvent.ERROR, tr("FailedToWriteFile").formatted(ex.getMessage()), ex));
            return false;
        }

        savedProperty.set(true);
        // Refreshing lastModified stops activate from treating this save as an outside change.
        lastModified = file.lastModified();
        fireEvent(new FileEvent(FileEvent.SAVED, file, script));
        return true;
    }

    /**
     * Always asks for a path, and cancelling leaves the file unchanged. saveFile then writes to
     * the chosen path without asking again, unless that path lies under the temp directory.
     */
    public void saveFileAs() {

        final Stage stage = (Stage)getScene().getWindow();
        final FileDialog dialog = new FileDialog();
        dialog.setTitle(tr("Menu.saveFile"));
        dialog.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(tr("File.type.sql"), "*.sql"),
                new FileChooser.ExtensionFilter(tr("File.type.all"), "*.*"));
        final File selected = dialog.showSaveDialog(stage);
        if (selected == null) return;

        file = selected;
        saveFile();
    }

    protected void clearErrorLog() { errorLog.setLength(0); }
    protected void appendErrorLog(String s) { errorLog.append(s).append("\n\n"); }
    public String getErrorLog() { return errorLog.toString(); }

    public abstract void stop();

    /**
     * Unlike initialize, a bad preference here is only logged and the current font is kept.
     */
    public void updateFont() {
        try {
            var fontFamily = DesktopApp.prefs.getProperty("prefs.editor.font-family");
            var fontSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
            var fontWeight = FontWeight.findByName(DesktopApp.prefs.getProperty("prefs.editor.font-weight"));
            Font font = Font.font(fontFamily, fontWeight, fontSize);
            getEditorArea().setFont(font);
        }
        catch (Exception ex){
            log.error("Failed to update font", ex);
        }
    }

    public void updateLineWrap(){
        var lineWrap = Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.line-wrap"));
        getEditorArea().setWrapText(lineWrap);
    }

    public abstract void updateAutoIndent();

    /**
     * A missing or non-numeric preference throws NumberFormatException to the caller.
     */
    public void updateTabSize(){
        int tabSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.tab-size"));
        getEditorArea().setTabSize(tabSize);
    }

    /**
     * Rewrites the whole editor text. With spaces enabled, each tab becomes tabSize spaces;
     * otherwise each literal run of tabSize spaces that the search finds becomes one tab. For
     * example, with size 4, a tab becomes four spaces.
     */
    public void updateTabSpaces(){
        int tabSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.tab-size"));
        boolean useSpaces = Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.use-space"));
        try {
            var query = SearchQuery.literal(useSpaces ? "\t" : " ".repeat(tabSize));
            EditorText.replaceAll(getEditorArea(), query, useSpaces ? " ".repeat(tabSize) : "\t");
        } catch (IOException e) {
            log.error("Failed to convert indentation", e);
            fireEvent(new MessageEvent(MessageEvent.ERROR, e.getMessage(), e));
        }
    }

    public void activate(){
        Platform.runLater(() -> getEditorArea().requestFocus());

        // lastModified is updated before the prompt, so declining does not prompt again on the
        // next activation.
        if(file != null && lastModified != 0 && lastModified != file.lastModified()) {
            lastModified = file.lastModified();
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle(tr("FileModified"));
                alert.setHeaderText(null);
                alert.setContentText(tr("FileModifiedPrompt").formatted(file.getName()));
                alert.initModality(Modality.WINDOW_MODAL);
                alert.initOwner(getScene().getWindow());

                var result = alert.showAndWait();
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    busyProperty.set(true);
                    // Reloads with the current charset on CompletableFuture's default executor
                    // rather than ThreadPoolUtil.EXECUTOR.
                    CompletableFuture.runAsync(() -> loadFile(file, getCharset())).whenComplete((r, ex) -> {
                        Platform.runLater(() -> busyProperty.set(false));
                        if (ex != null) {
                            log.error("Failed to reload file", ex);
                            String message = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                            Platform.runLater(() -> fireEvent(new MessageEvent(
                                EditorFilePolicy.isOpenDenied(ex) ? MessageEvent.WARN : MessageEvent.ERROR, message)));
                        }
                    });
                }
            });
        }
    }

    /**
     * If the finder is already open and replace is requested, this toggles the replace row;
     * otherwise the replace row is set to the requested state. Any selected text is used to fill
     * the search field.
     */
    public void showFinder(boolean replace){
        var wasManaged = finder.isManaged();
        finder.setManaged(true);
        if(replace && wasManaged){
            finder.toggleReplace();
        }
        else{
            finder.showReplace(replace);
        }

        String selectedText = getEditorArea().getSelectedText();
        if (!selectedText.isEmpty()) {
            finder.setFindText(selectedText);
        }
    }

    /**
     * Delegates to the editor area's tab size property.
     */
    public IntegerProperty tabSizeProperty() {
        return getEditorArea().tabSizeProperty();
    }

}
