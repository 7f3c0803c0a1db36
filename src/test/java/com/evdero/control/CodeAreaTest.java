/*
 * Tests the CodeArea editor control through its public methods, each on the JavaFX thread.
 * startToolkit starts the toolkit once for the class, or joins one already started by another test
 * class. onFx posts a test body to the FX thread and blocks the test thread until that body ends,
 * then rethrows its failure there so JUnit reports it. Each test builds its own CodeArea, so no
 * editor state is shared between tests.
 */
package com.evdero.control;

import com.evdero.sqlife.utils.EditorText;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.PatternSyntaxException;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.IndexRange;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The editor model as SqlArea and the benches use it: edits with undo/redo, paragraphs and
 * versions, search with its count, replace-all, and the caret/selection rules of the commands.
 */
class CodeAreaTest {

  /** Controls need the FX toolkit (GTK 3 and a display, e.g. Xvfb); without them the tests fail. */
  @BeforeAll
  static void startToolkit() throws Exception {
    // Completed either by the startup callback or by a runLater task, whichever path applies
    // below.
    CompletableFuture<Void> started = new CompletableFuture<>();
    try {
      // Platform.startup may be called only once per JVM; a second call throws the
      // IllegalStateException caught below.
      Platform.startup(() -> started.complete(null));
    } catch (IllegalStateException alreadyStarted) {
      // Started by an earlier test class; runLater blocks for good if that start failed.
      Thread.startVirtualThread(() -> Platform.runLater(() -> started.complete(null)));
    }
    // The 30-second bound matters because runLater is posted from its own virtual thread: a
    // toolkit that never comes up gives a TimeoutException here instead of hanging the whole run.
    started.get(30, TimeUnit.SECONDS);
  }

  /** Runs a test body on the FX thread (the clipboard commands require it). */
  private static void onFx(ThrowingRunnable body) throws Exception {
    // Carries either normal completion or the body's Throwable from the FX thread back to the
    // waiting test thread.
    CompletableFuture<Void> done = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        body.run();
        done.complete(null);
      } catch (Throwable t) {
        // Catches Throwable and not just Exception, so a failed assertion, which is an Error, also
        // reaches the test thread and isn't lost on the FX thread.
        done.completeExceptionally(t);
      }
    });
    try {
      // Rethrows the body's own exception rather than the ExecutionException wrapper, so the
      // report shows the failing assertion.
      done.get(30, TimeUnit.SECONDS);
    } catch (java.util.concurrent.ExecutionException e) {
      if (e.getCause() instanceof Exception ex) {
        throw ex;
      }
      // Any cause that isn't an Exception, such as an AssertionError from a failed assert, is
      // rethrown as an Error.
      throw (Error) e.getCause();
    }
  }

  /**
   * Unlike Runnable, lets test bodies throw checked exceptions, which onFx then forwards.
   */
  private interface ThrowingRunnable {
    void run() throws Exception;
  }

  @Test
  void editsUndoRedoAndParagraphs() throws Exception {
    onFx(() -> {
      CodeArea area = new CodeArea("select 1;\nselect 2;", false);
      List<ContentChange> changes = new ArrayList<>();
      // Records every ContentChange in order, so the test can check what each edit reported.
      area.addContentChangeListener(changes::add);
      long version = area.getContentVersion();

      // "select " is 7 characters, so the range 7..8 is the "1"; replacing it with "42" moves the
      // caret to 7 + 2 = 9.
      area.replaceText(7, 8, "42");
      assertEquals("select 42;\nselect 2;", area.getText());
      // The caret lands after the inserted text.
      assertEquals(9, area.getCaretPosition());
      area.insertText(area.getLength(), "\nselect 3;");
      assertEquals(3, area.getParagraphs().size());
      assertEquals("select 3;", area.getParagraphs().get(2).toString());
      // Paragraph 0 is "select 42;" (10) plus the newline, so paragraph 1 starts at 11 and ends at
      // 20; paragraph 2 starts at 21.
      assertEquals(21, area.getParagraphStart(2));
      assertEquals(2, area.getParagraphIndex(21));
      // The newline at 20 belongs to the paragraph it ends, not to the next one.
      assertEquals(1, area.getParagraphIndex(20));
      assertNotEquals(version, area.getContentVersion());
      assertFalse(changes.isEmpty());
      // Index 1 holds "42", so the single replace is reported as at least two changes, with the
      // insertion second.
      assertEquals("42", changes.get(1).inserted());

      // Each edit is its own undo step: the first undo removes only the appended line, and the
      // second reverts the replace.
      area.undo();
      assertEquals("select 42;\nselect 2;", area.getText());
      area.undo();
      assertEquals("select 1;\nselect 2;", area.getText());
      area.redo();
      assertEquals("select 42;\nselect 2;", area.getText());

      // Windows newlines are stored as \n.
      area.setText("a\r\nb");
      // The stored text is 3 characters, so offsets count each line break as a single character.
      assertEquals("a\nb", area.getText());
      assertEquals(2, area.getParagraphs().size());
    });
  }

  @Test
  void searchFindsFromTheCaretWrapsAndCounts() throws Exception {
    onFx(() -> {
      CodeArea area = new CodeArea("id, ID, idx, id_x, id", false);
      // In "id, ID, idx, id_x, id" the matches are checked from offset 5, inside the range
      // 0..length.
      SearchQuery query = new SearchQuery("id", false, false, true, true);
      try (SearchCursor cursor = area.search(query, 0, area.getLength(), 5)) {
        SearchCount count = cursor.countAsync();
        // The first match from offset 5 is at 19, so idx at 8 and id_x at 13 are not matches for
        // this query.
        assertEquals(new IndexRange(19, 21), cursor.next().orElseThrow());
        // Past the last match the search wraps to the first.
        assertEquals(new IndexRange(0, 2), cursor.next().orElseThrow());
        // previous from the wrapped match at 0 goes back around to the last match at 19.
        assertEquals(new IndexRange(19, 21), cursor.previous().orElseThrow());
        // Waits on the count's completion first, so that result() afterwards is the final total.
        assertEquals(OptionalLong.of(3), count.completion().get(5, TimeUnit.SECONDS).count());
        assertEquals(OptionalLong.of(3), count.result().count());
      }
      // Without wrap, next returns empty after the last match, which ends the loop.
      try (SearchCursor cursor = area.search(SearchQuery.literal("id").withWrap(false))) {
        int found = 0;
        while (cursor.next().isPresent()) {
          found++;
        }
        // The literal query finds id at 0, 8, 13 and 19 but not the upper-case ID at 4.
        assertEquals(4, found);
      }
      // The unbalanced "(" fails as a regular expression when search is called, before any cursor
      // exists.
      assertThrows(PatternSyntaxException.class,
          () -> area.search(new SearchQuery("(", true, false, false, true)));
    });
  }

  @Test
  void replaceAllChangesEveryMatch() throws Exception {
    onFx(() -> {
      // One tab on the first line and two on the second, so the second line becomes eight spaces.
      CodeArea area = new CodeArea("\tselect\n\t\tfrom", false);
      EditorText.replaceAll(area, SearchQuery.literal("\t"), "    ");
      assertEquals("    select\n        from", area.getText());
      // Matches are replaced last to first, so one undo restores the first one.
      area.undo();
      assertEquals("\tselect\n        from", area.getText());
    });
  }

  @Test
  void lineCommandsKeepTheCaretAndSelectionRules() throws Exception {
    onFx(() -> {
      CodeArea area = new CodeArea("a\nb\nc", false);
      area.selectRange(0, 3);
      area.indent(false);
      assertEquals("\ta\n\tb\nc", area.getText());
      // The selection grows by one per tab added, to 0..5, and so still covers both indented
      // lines.
      assertEquals(new IndexRange(0, 5), area.getSelection());
      area.unIndent();
      assertEquals("a\nb\nc", area.getText());

      // Offset 2 is the start of "b"; with no selection only that line is commented.
      area.positionCaret(2);
      area.toggleComment();
      assertEquals("a\n--b\nc", area.getText());
      // The caret moves right by the two characters of "--", from 2 to 4.
      assertEquals(4, area.getCaretPosition());
      area.toggleComment();
      assertEquals("a\nb\nc", area.getText());

      area.positionCaret(0);
      area.moveCurrentLineDown();
      assertEquals("b\na\nc", area.getText());
      // The caret moves with its line: "a" now starts at 2.
      assertEquals(2, area.getCaretPosition());

      area.positionCaret(2);
      // With no selection the whole current line "a\n" is cut; the clipboard is why this runs on
      // the FX thread.
      area.cutSelectionOrCurrentLine();
      assertEquals("b\nc", area.getText());

      area.selectRange(0, 1);
      area.upperCase();
      assertEquals("B\nc", area.getText());
      // The case change keeps the selection on the same range.
      assertEquals(new IndexRange(0, 1), area.getSelection());
    });
  }

  @Test
  void cursorReadsASnapshot() throws Exception {
    onFx(() -> {
      CodeArea area = new CodeArea("select 1;\nselect 2;", false);
      // The last ';' before offset 15 is the one ending "select 1;" at 8.
      assertEquals(8, EditorText.previous(area, ';', 15));
      // Searching forward from 10, the start of "select 2;", finds its ';' at 18.
      assertEquals(18, EditorText.next(area, ';', 10));
      try (TextCursor cursor = area.openCursor()) {
        // The edit comes after the cursor opened, so the cursor keeps the text and version from
        // the moment it was opened.
        area.appendText(" -- more");
        assertEquals("select 1;\nselect 2;", cursor.asCharSequence().toString());
        assertTrue(cursor.version() < area.getContentVersion());
      }
    });
  }

  @Test
  void statementRangeTreatsATransactionStartAsAStatement() throws Exception {
    onFx(() -> {
      for (String begin : List.of("BEGIN", "BEGIN TRANSACTION", "BEGIN TRAN", "begin deferred", "BEGIN IMMEDIATE", "BEGIN EXCLUSIVE")) {
        String script = begin + ";\nupdate t set a = 1;\ncommit;\nselect 2";
        // For "BEGIN;" the update starts at 7, so the expected range is 6..25: from the newline
        // before it to its own ';'.
        int update = script.indexOf("update");
        // The trailing argument names the failing variant in the assertion message.
        assertEquals(new IndexRange(update - 1, script.indexOf(';', update)),
            EditorText.statementRange(new CodeArea(script, false), update), begin);
      }
    });
  }

  @Test
  void skinSelectsColumnRunsAndUnwraps() throws Exception {
    onFx(() -> {
      // The second paragraph is 400 characters, wider than the 300-pixel scene, so wrapping
      // changes its layout.
      CodeArea area = new CodeArea("select 1;\n" + "x ".repeat(200), false);
      StackPane root = new StackPane(area);
      // The Scene is never shown; it only gives the controls a size and CSS for layout.
      new Scene(root, 300, 200);
      // CSS and a layout pass create the skin's Text nodes, which lookupAll needs to find.
      root.applyCss();
      root.layout();
      Text first = (Text) area.lookupAll(".text").stream()
          .filter(n -> n instanceof Text t && t.getText().startsWith("select")).findFirst().orElseThrow();
      Text second = (Text) area.lookupAll(".text").stream()
          .filter(n -> n instanceof Text t && t.getText().startsWith("x x")).findFirst().orElseThrow();

      // Column-selected characters take the highlight text fill like a plain selection.
      area.getColumnSelectionRanges().setAll(new IndexRange(1, 3));
      root.layout();
      // The column range 1..3 lies inside the first paragraph, so it maps to the same offsets on
      // that paragraph's Text.
      assertEquals(1, first.getSelectionStart());
      assertEquals(3, first.getSelectionEnd());

      area.setWrapText(true);
      root.layout();
      // A positive wrapping width means the line is wrapped to the view; 0 turns wrapping off.
      assertTrue(second.getWrappingWidth() > 0);
      area.setWrapText(false);
      root.layout();
      assertEquals(0, second.getWrappingWidth());
    });
  }
}
