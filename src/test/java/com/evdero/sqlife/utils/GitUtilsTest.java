/*
 * Runs GitUtils on a new repository in a temporary workspace: init and open, then syncToRepo after
 * each write records a revision, and history, old contents and diffs are read back by commit id.
 */
package com.evdero.sqlife.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdero.sqlife.dto.FileHistory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The script workspace's history as ScriptView and FileHistoryView use it: each save is synced
 * into the workspace repository, and the history view diffs a revision against its parent.
 */
class GitUtilsTest {

    @TempDir
    Path ws;

    @Test
    void savedRevisionsGiveHistoryAndDiff() throws Exception {
        GitUtils git = new GitUtils();
        git.init(ws.toString());
        git.open(ws.toString());
        Path script = Files.createDirectories(ws.resolve("reports")).resolve("orders.sql");
        Files.writeString(script, "select id\nfrom orders;\n");
        // A file written but never synced is not yet in the repository.
        assertFalse(git.isInRepo(script));
        git.syncToRepo(script);
        assertTrue(git.isInRepo(script));
        Files.writeString(script, "select id, total\nfrom orders;\n");
        git.syncToRepo(script);

        List<FileHistory> history = git.getFileHistoryList(script);
        // Index 0 is the newest revision and index 1 the first save, as the older content read
        // back from index 1 confirms.
        assertEquals(2, history.size());
        File older = git.getRepoFile(script.toFile(), history.get(1).getCommitId());
        File newer = git.getRepoFile(script.toFile(), history.get(0).getCommitId());
        assertEquals("select id\nfrom orders;\n", Files.readString(older.toPath()));

        // The newer text is the current side, so the changed first line is a REPLACE carrying the
        // new text and the unchanged second line is SAME.
        List<FileDiffUtil.DiffRow> rows = FileDiffUtil.diffRows(Files.readString(newer.toPath()), Files.readString(older.toPath()));
        assertEquals(FileDiffUtil.ChangeType.REPLACE, rows.get(0).changeType());
        assertEquals("select id, total", rows.get(0).currentLine());
        assertEquals(FileDiffUtil.ChangeType.SAME, rows.get(1).changeType());

        // Against its parent, the newest commit shows the new first line added and the old one
        // deleted.
        GitUtils.DiffResult diff = git.compareWithParent(history.get(0).getCommitId(), script.toFile());
        assertEquals(List.of("select id, total"), diff.getAddedLines());
        assertEquals(List.of("select id"), diff.getDeletedLines());
    }

    @Test
    void firstRevisionHasNoParentAndUnknownFileHasNoContent() throws Exception {
        GitUtils git = new GitUtils();
        git.init(ws.toString());
        git.open(ws.toString());
        Path script = Files.writeString(ws.resolve("a.sql"), "select 1;\n");
        git.syncToRepo(script);
        String head = git.getGitId();

        // The first commit has no parent, so there is nothing to compare and the result is null.
        assertNull(git.compareWithParent(head, script.toFile()));
        // A file never synced has no content at any revision and an empty history.
        assertNull(git.getRepoFile(ws.resolve("missing.sql").toFile(), head));
        assertTrue(git.getFileHistoryList(ws.resolve("missing.sql")).isEmpty());
    }
}
