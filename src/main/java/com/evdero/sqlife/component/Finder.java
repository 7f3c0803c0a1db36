/*
 * Find-and-replace bar that works on one CodeArea at a time. Typing clears the results and, after
 * a half-second debounce, searches from the caret, while the option checkboxes restart the search
 * at once. A search holds a SearchCursor for stepping through matches and an asynchronous
 * SearchCount for the total, and clearSearch closes both whenever the query, the text, the target
 * area or the bar's managed state changes. The managed property acts as visibility: turning it on
 * focuses the find field, turning it off drops the search.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.control.CodeArea;
import com.evdero.control.ContentChange;
import com.evdero.control.SearchCount;
import com.evdero.control.SearchCursor;
import com.evdero.control.SearchQuery;
import com.evdero.sqlife.utils.Debounce;
import com.evdero.sqlife.utils.EditorText;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.regex.PatternSyntaxException;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Finder extends VBox {

    private CodeArea codeArea;

    @FXML
    private Button btnNext;
    @FXML
    private Button btnPrevious;
    @FXML
    private Button btnReplace;
    @FXML
    private Button btnReplaceAll;
    @FXML
    private CheckBox cbReplace;
    @FXML
    private ToolBar tbReplace;
    @FXML
    private TextField tfFind;
    @FXML
    private TextField tfReplacement;
    @FXML
    private CheckBox cbCaseSensitive;
    @FXML
    private CheckBox cbWholeWord;
    @FXML
    private CheckBox cbRegex;
    @FXML
    private Label lblResult;

    /**
     * cursor and total are null when no search is active; current is the match selected in the
     * editor, null when nothing was found.
     */
    private SearchCursor cursor;
    private SearchCount total;
    private IndexRange current;
    /**
     * True only while Replace All runs, so reset does not clear the search during its edits.
     */
    private boolean replacing;

    /**
     * Any content change in the attached area clears the search, so the next Find starts over.
     */
    private final Consumer<ContentChange> editListener = e -> reset();

    public Finder() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("finder.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            log.error("Load FXML failed", exception);
        }
    }

    @FXML
    private void initialize() {
        managedProperty().addListener((v, o, n) -> {
            if (n) {
                Platform.runLater(() -> {
                    // A hidden bar has no width, so its tool bar holds the field out of the scene
                    // until the parent lays it out again.
                    getParent().layout();
                    tfFind.requestFocus();
                    tfFind.selectAll();
                });
            } else {
                clearSearch();
            }
        });
        sceneProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                clearSearch();
            }
        });

        // The replace row starts hidden; cbReplace shows or hides it below.
        tbReplace.setManaged(false);
        // The delayed search runs only while the bar is managed, so setFindText on a hidden bar
        // does not search.
        Debounce debouncer = new Debounce(Duration.seconds(0.5), () -> {
            if (isManaged()) {
                findText(true);
            }
        });
        tfFind.textProperty().addListener((v, o, n) -> {
            // Clearing at once drops the old result label and handles while the debounce waits.
            clearSearch();
            debouncer.call();
        });
        cbReplace.selectedProperty().addListener((v, o, n) -> tbReplace.setManaged(n));
        cbCaseSensitive.selectedProperty().addListener(v -> findText(true));
        cbWholeWord.selectedProperty().addListener(v -> findText(true));
        cbRegex.selectedProperty().addListener(v -> findText(true));
    }

    /**
     * Built fresh on each call from the current field text and checkbox states.
     */
    private SearchQuery query() {
        return new SearchQuery(getFindText(), cbRegex.isSelected(), cbCaseSensitive.isSelected(),
                cbWholeWord.isSelected(), true);
    }

    /**
     * Closes the count and cursor before dropping them, and also blanks the result label.
     */
    private void clearSearch() {
        if (total != null) {
            total.close();
        }
        if (cursor != null) {
            cursor.close();
        }
        total = null;
        cursor = null;
        current = null;
        lblResult.setText("");
    }

    /**
     * Searches the whole text from 0 to its length, starting at the caret; the count runs
     * asynchronously and its completion is moved onto the FX thread, where the total == count
     * check ignores counts from searches already replaced. A PatternSyntaxException clears the
     * state and shows the invalid-regex message instead.
     */
    private void findText(boolean forward) {
        clearSearch();
        if (codeArea == null || getFindText().isEmpty()) {
            return;
        }
        try {
            cursor = codeArea.search(query(), 0, codeArea.getLength(), codeArea.getCaretPosition());
            total = cursor.countAsync();
            SearchCount count = total;
            total.completion().thenAccept(r -> Platform.runLater(() -> {
                // Ignore counts that finish after a newer search has replaced this one
                if (total == count) {
                    updateResult();
                }
            }));
            navigate(forward);
        } catch (PatternSyntaxException exception) {
            clearSearch();
            lblResult.setText(ResourceBundleHolder.tr("Finder.invalidRegex"));
        }
    }

    private void navigate(boolean forward) {
        // An empty Optional leaves current null, so the label shows "not found" and the selection
        // is not changed.
        current = (forward ? cursor.next() : cursor.previous()).orElse(null);
        if (current != null) {
            codeArea.selectRange(current.getStart(), current.getEnd());
        }
        updateResult();
    }

    /**
     * Shows "?" while there is no count or the result holds no number yet.
     */
    private String countText(SearchCount count) {
        if (count == null) {
            return "?";
        }
        SearchCount.Result result = count.result();
        return result.count().isPresent() ? Long.toString(result.count().getAsLong()) : "?";
    }

    private void updateResult() {
        if (cursor == null) {
            return;
        }
        lblResult.setText(current == null
                ? ResourceBundleHolder.tr("Finder.notFound")
                : ResourceBundleHolder.tr("Finder.found").formatted(countText(total)));
    }

    public void showReplace(boolean showReplace) {
        cbReplace.setSelected(showReplace);
    }

    public void toggleReplace() {
        cbReplace.setSelected(!cbReplace.isSelected());
    }

    public void setFindText(String findText) {
        tfFind.setText(findText);
    }

    public String getFindText() {
        return tfFind.getText() == null ? "" : tfFind.getText();
    }

    @FXML
    public void onBtnFindNextClick(Event evt) {
        // The first click starts a search; later clicks step the existing cursor without
        // recounting.
        if (cursor == null) {
            findText(true);
        } else {
            navigate(true);
        }
    }

    @FXML
    public void onBtnFindPreviousClick(Event evt) {
        if (cursor == null) {
            findText(false);
        } else {
            navigate(false);
        }
    }

    @FXML
    public void onBtnReplaceClick(Event evt) {
        if (current == null || !codeArea.isEditable()) {
            return;
        }
        int start = current.getStart();
        int end = current.getEnd();
        // This edit fires editListener, which clears the search; findText then starts a fresh one
        // from the caret placed just after the inserted text.
        codeArea.replaceText(start, end, tfReplacement.getText());
        codeArea.positionCaret(start + tfReplacement.getLength());
        findText(true);
    }

    @FXML
    public void onBtnReplaceAllClick(Event evt) {
        if (getFindText().isEmpty() || !codeArea.isEditable()) {
            return;
        }
        // Set before the edits so editListener's reset keeps the state while EditorText replaces
        // every match; finally resets the flag and clears the search even on failure.
        replacing = true;
        String error = null;
        try {
            EditorText.replaceAll(codeArea, query(), tfReplacement.getText());
        } catch (IOException | RuntimeException exception) {
            log.error("Replace all failed", exception);
            error = exception.getMessage();
        } finally {
            replacing = false;
            clearSearch();
        }
        // The error is shown only after finally, because clearSearch would blank the label.
        if (error != null) {
            lblResult.setText(error);
        }
    }

    public void reset() {
        if (!replacing) {
            clearSearch();
        }
    }

    @FXML
    public void onCloseClick(Event evt) {
        // Unmanaging fires the managed listener in initialize, which clears the search.
        setManaged(false);
    }

    /**
     * Moves the edit listener and the disable bindings from the old area to the new one, and
     * passing null just detaches; both replace buttons stay disabled while the area is not
     * editable.
     */
    public void setCodeArea(CodeArea codeArea) {
        clearSearch();
        if (this.codeArea != null) {
            this.codeArea.removeContentChangeListener(editListener);
        }
        btnReplace.disableProperty().unbind();
        btnReplaceAll.disableProperty().unbind();
        this.codeArea = codeArea;
        if (codeArea != null) {
            codeArea.addContentChangeListener(editListener);
            btnReplace.disableProperty().bind(codeArea.editableProperty().not());
            btnReplaceAll.disableProperty().bind(codeArea.editableProperty().not());
        }
    }

}
