/*
 * Shows the git history of one file: a list of commits, and for the selected commit its content
 * plus a side-by-side diff against the version before it. The constructor loads the FXML layout
 * with this object as both root and controller, and FXMLLoader then calls initialize, which
 * applies editor preferences, links the scrolling of the two diff panes, fills the list from
 * GitUtils and selects the first entry. Each selection runs showFileDetail, which reads that
 * revision, finds its previous revision and turns FileDiffUtil's rows into aligned text, line
 * backgrounds, placeholder lines and character-range highlights. The charset detected for a
 * revision is kept in a field and reused to read its parent.
 */
package com.evdero.sqlife.component;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.control.SqlArea;
import com.evdero.sqlife.dto.FileHistory;
import com.evdero.sqlife.event.MessageEvent;
import com.evdero.sqlife.utils.FileDiffUtil;
import com.evdero.sqlife.utils.GitUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.mozilla.universalchardet.UniversalDetector;

@Slf4j
public class FileHistoryView extends SplitPane {

    /**
     * Style class names handed to SqlArea for whole-line backgrounds and placeholder lines; the
     * two colors below are translucent fills for changed character ranges inside a replaced line,
     * red-tinted in the current pane and green-tinted in the previous pane.
     */
    private static final String DIFF_ADDED_STYLE_CLASS = "diff-line-added";
    private static final String DIFF_DELETED_STYLE_CLASS = "diff-line-deleted";
    private static final String DIFF_CHANGED_STYLE_CLASS = "diff-line-changed";
    private static final Color DIFF_INTRA_CURRENT = Color.rgb(255, 150, 150, 0.55);
    private static final Color DIFF_INTRA_PREVIOUS = Color.rgb(150, 255, 150, 0.55);

    @FXML
    private ListView<FileHistory> lvFileHistory;
    @FXML
    private SqlArea fileContent;
    @FXML
    private SqlArea currentSqlArea;
    @FXML
    private SqlArea previousSqlArea;

    private final File file;
    private final GitUtils gitUtils;
    @Getter
    private Charset charset = StandardCharsets.UTF_8;
    // Guards against feedback loops while mirroring scroll positions between the two diff panes
    private final AtomicBoolean scrollSyncing = new AtomicBoolean(false);

    public FileHistoryView(File file, GitUtils gitUtils) {
        this.file = file;
        this.gitUtils = gitUtils;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("file-history-view.fxml"), ResourceBundleHolder.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    @FXML
    public void initialize() {
        // Cells show only the commit date of each history entry.
        lvFileHistory.setCellFactory(d -> new ListCell<>() {
            @Override
            protected void updateItem(FileHistory item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item.getCommitDate());
                }
            }
        });
        // Every non-null selection rebuilds all three panes; a selection cleared to null leaves
        // them unchanged.
        lvFileHistory.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                showFileDetail(newValue);
            }
        });

        // A missing or malformed preference throws, for example Integer.parseInt on a null font
        // size, and the catch then sets only a fallback font; settings applied before the failure
        // stay, so if only tab-size is bad, wrap is kept but the font is reset to Monospace 14.
        try {
            String fontFamily = DesktopApp.prefs.getProperty("prefs.editor.font-family");
            int fontSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"));
            String fontWeight = DesktopApp.prefs.getProperty("prefs.editor.font-weight");
            Font font = Font.font(fontFamily, FontWeight.findByName(fontWeight), fontSize);
            fileContent.setFont(font);
            currentSqlArea.setFont(font);
            previousSqlArea.setFont(font);

            boolean wrapText = Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.line-wrap"));
            fileContent.setWrapText(wrapText);
            currentSqlArea.setWrapText(wrapText);
            previousSqlArea.setWrapText(wrapText);

            int tabSize = Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.tab-size"));
            fileContent.setTabSize(tabSize);
            currentSqlArea.setTabSize(tabSize);
            previousSqlArea.setTabSize(tabSize);
        } catch (Exception e) {
            Font font = Font.font("Monospace", FontWeight.NORMAL, 14);
            fileContent.setFont(font);
            currentSqlArea.setFont(font);
            previousSqlArea.setFont(font);
        }

        // Each pane copies its scroll position to the other; that setter fires the other pane's
        // listener, which sees scrollSyncing already true and returns, so values never bounce back
        // and forth, and finally clears the flag even if the setter throws.
        currentSqlArea.scrollTopProperty().addListener((observable, oldValue, newValue) -> {
            if (scrollSyncing.get()) return;
            try {
                scrollSyncing.set(true);
                previousSqlArea.setScrollTop(newValue.doubleValue());
            } finally {
                scrollSyncing.set(false);
            }
        });
        previousSqlArea.scrollTopProperty().addListener((observable, oldValue, newValue) -> {
            if (scrollSyncing.get()) return;
            try {
                scrollSyncing.set(true);
                currentSqlArea.setScrollTop(newValue.doubleValue());
            } finally {
                scrollSyncing.set(false);
            }
        });
        currentSqlArea.scrollLeftProperty().addListener((observable, oldValue, newValue) -> {
            if (scrollSyncing.get()) return;
            try {
                scrollSyncing.set(true);
                previousSqlArea.setScrollLeft(newValue.doubleValue());
            } finally {
                scrollSyncing.set(false);
            }
        });
        previousSqlArea.scrollLeftProperty().addListener((observable, oldValue, newValue) -> {
            if (scrollSyncing.get()) return;
            try {
                scrollSyncing.set(true);
                currentSqlArea.setScrollLeft(newValue.doubleValue());
            } finally {
                scrollSyncing.set(false);
            }
        });

        // Bound in both directions, so changing wrapping on either diff pane changes the other as
        // well.
        currentSqlArea.wrapTextProperty().bindBidirectional(previousSqlArea.wrapTextProperty());

        // On failure the error is logged, a MessageEvent is fired from this node and the list
        // stays empty.
        List<FileHistory> fileHistoryList = null;
        Path path = file.toPath();
        try {
            fileHistoryList = gitUtils.getFileHistoryList(path);
        } catch (Exception e) {
            log.error("Get file history failed", e);
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("GetFileHistoryFailed").formatted(path.toAbsolutePath().toString())));
        }

        if (fileHistoryList == null) {
            return;
        }

        lvFileHistory.getItems().addAll(fileHistoryList);
        // Selecting index 0 fires the selection listener, which loads that entry; showFileDetail
        // treats the entry after a selected one as its previous version.
        if (!fileHistoryList.isEmpty()) {
            lvFileHistory.getSelectionModel().select(0);
        }
    }

    /**
     * All text, placeholder lines, backgrounds and highlights are cleared first, so nothing from
     * the prior selection remains even on the early return below.
     */
    private void showFileDetail(FileHistory fileHistory) {
        fileContent.clear();
        currentSqlArea.clear();
        previousSqlArea.clear();
        currentSqlArea.clearEmptyLines();
        previousSqlArea.clearEmptyLines();
        currentSqlArea.clearLineBackgrounds();
        previousSqlArea.clearLineBackgrounds();
        currentSqlArea.clearIntraLineHighlights();
        previousSqlArea.clearIntraLineHighlights();

        // Without a file for this commit only a "no content" message is shown and both diff panes
        // stay empty.
        File repoFile = gitUtils.getRepoFile(file, fileHistory.getCommitId());
        if (repoFile == null) {
            fileContent.setText(ResourceBundleHolder.tr("NoContent"));
            return;
        }

        try {
            String encoding = UniversalDetector.detectCharset(repoFile);
            if (encoding != null) {
                charset = Charset.forName(encoding);
            }

            // Reading line by line turns every line ending into \n and always adds a final \n, so
            // "a\r\nb" becomes "a\nb\n".
            BufferedReader br = new BufferedReader(new FileReader(repoFile, charset));
            StringBuilder contentBuilder = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                contentBuilder.append(line).append("\n");
            }
            br.close();
            String currentContent = contentBuilder.toString();
            fileContent.setText(currentContent);

            // Stays empty when no previous version can be loaded, as for a root commit, so every
            // current line is then diffed as added.
            String previousContent = "";
            try {
                // The previous version is the next list entry when there is one; indexOf returns
                // -1 for an item not in the list, which also leads to the else branch.
                int currentIndex = lvFileHistory.getItems().indexOf(fileHistory);
                if (currentIndex >= 0 && currentIndex < lvFileHistory.getItems().size() - 1) {
                    FileHistory parentHistory = lvFileHistory.getItems().get(currentIndex + 1);
                    String parentCommitId = parentHistory.getCommitId();
                    File parentFile = gitUtils.getRepoFile(file, parentCommitId);
                    if (parentFile != null) {
                        List<String> lines = Files.readAllLines(parentFile.toPath(), charset);
                        StringBuilder parentBuilder = new StringBuilder();
                        for (String lineContent : lines) {
                            parentBuilder.append(lineContent).append("\n");
                        }
                        previousContent = parentBuilder.toString();
                    }
                } else {
                    // Fallback for the last entry: JGit resolves the commit and reads its first
                    // parent, so a merge commit is compared only with parent 0 and a root commit
                    // leaves previousContent empty.
                    try {
                        Repository repository = gitUtils.getGit().getRepository();
                        ObjectId commitId = repository.resolve(fileHistory.getCommitId());
                        try (RevWalk revWalk = new RevWalk(repository)) {
                            RevCommit commit = revWalk.parseCommit(commitId);
                            if (commit.getParentCount() > 0) {
                                RevCommit parentCommit = commit.getParent(0);
                                File parentFile = gitUtils.getRepoFile(file, parentCommit.getName());
                                if (parentFile != null) {
                                    List<String> lines = Files.readAllLines(parentFile.toPath(), charset);
                                    StringBuilder parentBuilder = new StringBuilder();
                                    for (String lineContent : lines) {
                                        parentBuilder.append(lineContent).append("\n");
                                    }
                                    previousContent = parentBuilder.toString();
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.debug("No parent commit found or file doesn't exist in parent", e);
                    }
                }
            } catch (Exception e) {
                // Any failure while loading the parent is logged, and the diff continues with
                // previousContent as it stood at that point.
                log.error("Failed to load parent commit content", e);
            }

            // A row's current or previous line is null when that side has no line; each pane gets
            // only its real lines, joined without a trailing newline.
            List<FileDiffUtil.DiffRow> diffRows = FileDiffUtil.diffRows(currentContent, previousContent);
            List<String> currentLines = new ArrayList<>();
            List<String> previousLines = new ArrayList<>();
            for (FileDiffUtil.DiffRow row : diffRows) {
                if (row.currentLine() != null) {
                    currentLines.add(row.currentLine());
                }
                if (row.previousLine() != null) {
                    previousLines.add(row.previousLine());
                }
            }
            currentSqlArea.setText(currentLines.isEmpty() ? "" : String.join("\n", currentLines));
            previousSqlArea.setText(previousLines.isEmpty() ? "" : String.join("\n", previousLines));

            // Line indexes count real lines in each pane, and offsets count characters from the
            // start of each pane's text, adding one per line for its \n; after SAME rows "ab" and
            // "c" the offset is 3 + 2 = 5, where the next line starts.
            int currentHighlightLine = 0;
            int previousHighlightLine = 0;
            int currentOffset = 0;
            int previousOffset = 0;

            for (FileDiffUtil.DiffRow row : diffRows) {
                switch (row.changeType()) {
                    case SAME -> {
                        currentOffset += row.currentLine().length() + 1;
                        previousOffset += row.previousLine().length() + 1;
                        currentHighlightLine++;
                        previousHighlightLine++;
                    }
                    // The previous pane gets a placeholder line at its current index so both panes
                    // stay row-aligned; its counters do not move because no real line was added
                    // there.
                    case ADDED -> {
                        currentSqlArea.addLineBackground(currentHighlightLine, DIFF_ADDED_STYLE_CLASS);
                        previousSqlArea.addEmptyLine(previousHighlightLine, DIFF_ADDED_STYLE_CLASS);
                        currentOffset += row.currentLine().length() + 1;
                        currentHighlightLine++;
                    }
                    case DELETED -> {
                        // Mirror of ADDED: the current pane gets the placeholder and only the
                        // previous side advances.
                        previousSqlArea.addLineBackground(previousHighlightLine, DIFF_DELETED_STYLE_CLASS);
                        currentSqlArea.addEmptyLine(currentHighlightLine, DIFF_DELETED_STYLE_CLASS);
                        previousOffset += row.previousLine().length() + 1;
                        previousHighlightLine++;
                    }
                    case REPLACE -> {
                        currentSqlArea.addLineBackground(currentHighlightLine, DIFF_CHANGED_STYLE_CLASS);
                        previousSqlArea.addLineBackground(previousHighlightLine, DIFF_CHANGED_STYLE_CLASS);

                        // intraLineDiff gives start/end ranges within each line, which are shifted
                        // by the line's offset into pane positions, and empty ranges are skipped;
                        // a line at offset 5 with range [2,4] is highlighted from 7 to 9.
                        FileDiffUtil.IntraLineDiffResult intraResult = FileDiffUtil.intraLineDiff(row.currentLine(), row.previousLine());
                        for (int[] range : intraResult.aRanges()) {
                            if (range[1] > range[0]) {
                                currentSqlArea.addIntraLineHighlight(currentOffset + range[0], currentOffset + range[1], DIFF_INTRA_CURRENT);
                            }
                        }
                        for (int[] range : intraResult.bRanges()) {
                            if (range[1] > range[0]) {
                                previousSqlArea.addIntraLineHighlight(previousOffset + range[0], previousOffset + range[1], DIFF_INTRA_PREVIOUS);
                            }
                        }

                        currentOffset += row.currentLine().length() + 1;
                        previousOffset += row.previousLine().length() + 1;
                        currentHighlightLine++;
                        previousHighlightLine++;
                    }
                }
            }
        } catch (IOException e) {
            // Only an IOException from reading the selected revision reaches here; it is logged
            // and reported through a MessageEvent, and panes keep whatever was set before the
            // failure.
            log.error("Failed to read file", e);
            fireEvent(new MessageEvent(MessageEvent.ERROR, ResourceBundleHolder.tr("FailedToReadFile").formatted(e.getMessage())));
        }
    }

}
