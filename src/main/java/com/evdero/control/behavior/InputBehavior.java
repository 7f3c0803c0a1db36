/*
 * Turns key presses, typed characters, input-method commits and primary-button mouse events on a
 * CodeArea into calls on the area and its skin. The constructor registers every handler, and
 * dispose removes the same handler instances. The skin arrives later through setSkin; until then
 * key presses and mouse events are ignored, while typing and input-method commits still edit.
 * Caret moves by line or page, hit tests and the input-method text location all go through the
 * skin. A press records whether a drag is running and, with Alt, the anchor of a column selection;
 * later drag events read that state until a release clears it.
 */
package com.evdero.control.behavior;

import com.evdero.control.CodeArea;
import com.evdero.control.skin.CodeAreaSkin;
import com.evdero.control.skin.CodeInputControlSkin.Direction;
import com.evdero.control.skin.CodeInputControlSkin.TextUnit;
import com.evdero.control.skin.GlobalHitInfo;
import com.sun.javafx.PlatformUtil;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.IndexRange;
import javafx.scene.input.InputMethodEvent;
import javafx.scene.input.InputMethodRequests;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Keyboard, mouse and input-method handling of a {@link CodeArea}: typing, caret movement and
 * selection, clipboard, undo/redo, indentation, and click/drag selection (double click selects a
 * word, triple click a line, Alt+drag a column).
 */
public class InputBehavior {

  private final CodeArea control;
  /**
   * Null until setSkin and again after dispose; the key-press and mouse handlers check it before
   * touching the skin.
   */
  private CodeAreaSkin skin;

  /**
   * Kept as fields so that dispose removes exactly the instances the constructor added; a new
   * method reference would not be equal to them.
   */
  private final EventHandler<KeyEvent> keyPressed = this::keyPressed;
  private final EventHandler<KeyEvent> keyTyped = this::keyTyped;
  private final EventHandler<MouseEvent> mousePressed = this::mousePressed;
  private final EventHandler<MouseEvent> mouseDragged = this::mouseDragged;
  private final EventHandler<MouseEvent> mouseReleased = this::mouseReleased;
  private final EventHandler<InputMethodEvent> inputMethod = this::inputMethodTextChanged;

  /**
   * Content-space point where an Alt press started a column selection; null when the current drag
   * is an ordinary one.
   */
  private Point2D columnStart;
  /**
   * Insertion index under that Alt press, passed with columnStart to the skin's column range
   * computation.
   */
  private int columnStartIndex;
  /**
   * Set by a primary press inside the text and cleared by any release, so drags that began on the
   * gutter or the scroll bars change no selection.
   */
  private boolean dragging;

  public InputBehavior(CodeArea control) {
    this.control = control;
    // Mouse input is taken as a filter: the scroll pane inside the skin would otherwise consume
    // presses on the text before they bubble up to the control.
    control.addEventHandler(KeyEvent.KEY_PRESSED, keyPressed);
    control.addEventHandler(KeyEvent.KEY_TYPED, keyTyped);
    control.addEventFilter(MouseEvent.MOUSE_PRESSED, mousePressed);
    control.addEventFilter(MouseEvent.MOUSE_DRAGGED, mouseDragged);
    control.addEventFilter(MouseEvent.MOUSE_RELEASED, mouseReleased);
    control.addEventHandler(InputMethodEvent.INPUT_METHOD_TEXT_CHANGED, inputMethod);
    // Location and selection queries are installed only when the control has none, so requests
    // that are already set are kept.
    if (control.getInputMethodRequests() == null) {
      control.setInputMethodRequests(new InputMethodRequests() {
        @Override
        public Point2D getTextLocation(int offset) {
          // Without a skin or a scene there is no caret geometry, so the origin is reported.
          if (skin == null || control.getScene() == null) {
            return new Point2D(0, 0);
          }
          var bounds = skin.getCaretBounds();
          // The candidate window goes under the caret: the bottom-left corner of its bounds in
          // screen coordinates. localToScreen gives null when the control is not in a window.
          Point2D p = control.localToScreen(bounds.getMinX(), bounds.getMaxY());
          return p != null ? p : new Point2D(0, 0);
        }

        @Override
        public int getLocationOffset(int x, int y) {
          // Screen points are not mapped to text offsets; every point answers 0.
          return 0;
        }

        @Override
        public void cancelLatestCommittedText() {
        }

        @Override
        public String getSelectedText() {
          return control.getSelectedText();
        }
      });
    }
  }

  /**
   * The key-press and mouse handlers stay inert until this is called.
   */
  public void setSkin(CodeAreaSkin skin) {
    this.skin = skin;
  }

  /**
   * Unhooks each handler the constructor added and drops the skin; the input method requests
   * installed there stay on the control.
   */
  public void dispose() {
    control.removeEventHandler(KeyEvent.KEY_PRESSED, keyPressed);
    control.removeEventHandler(KeyEvent.KEY_TYPED, keyTyped);
    control.removeEventFilter(MouseEvent.MOUSE_PRESSED, mousePressed);
    control.removeEventFilter(MouseEvent.MOUSE_DRAGGED, mouseDragged);
    control.removeEventFilter(MouseEvent.MOUSE_RELEASED, mouseReleased);
    control.removeEventHandler(InputMethodEvent.INPUT_METHOD_TEXT_CHANGED, inputMethod);
    skin = null;
  }

  // ------------------------------------------------------------------ keyboard

  private boolean editable() {
    // Only edits are gated by this; caret moves, selection and copy work on a read-only or
    // disabled control too.
    return control.isEditable() && !control.isDisabled();
  }

  /**
   * The event is consumed only when handled is still true at the end. Unhandled keys, such as
   * Enter with the shortcut or edits on a read-only control, therefore still reach other handlers.
   */
  private void keyPressed(KeyEvent e) {
    if (e.isConsumed() || skin == null) {
      return;
    }
    boolean shortcut = e.isShortcutDown();
    boolean shift = e.isShiftDown();
    // Word jumps use Alt on macOS and the shortcut key elsewhere.
    boolean word = PlatformUtil.isMac() ? e.isAltDown() : e.isControlDown();
    // Each case either acts or clears this; the default case asks shortcutKey, which returns false
    // for keys it does not act on.
    boolean handled = true;
    switch (e.getCode()) {
      case LEFT, KP_LEFT -> {
        if (word) {
          if (shift) {
            control.selectPreviousWord();
          } else {
            control.previousWord();
          }
        } else if (shortcut && PlatformUtil.isMac()) {
          move(TextUnit.LINE, Direction.BEGINNING, shift);
        } else if (shift) {
          control.selectBackward();
        } else if (control.getSelection().getLength() > 0) {
          control.positionCaret(control.getSelection().getStart());
        } else {
          control.backward();
        }
      }
      case RIGHT, KP_RIGHT -> {
        if (word) {
          if (shift) {
            // Windows uses the nextWord variants for right word jumps, other platforms the
            // endOfNextWord variants.
            if (PlatformUtil.isWindows()) {
              control.selectNextWord();
            } else {
              control.selectEndOfNextWord();
            }
          } else if (PlatformUtil.isWindows()) {
            control.nextWord();
          } else {
            control.endOfNextWord();
          }
        } else if (shortcut && PlatformUtil.isMac()) {
          move(TextUnit.LINE, Direction.END, shift);
        } else if (shift) {
          control.selectForward();
        } else if (control.getSelection().getLength() > 0) {
          control.positionCaret(control.getSelection().getEnd());
        } else {
          control.forward();
        }
      }
      case UP, KP_UP -> {
        // With the shortcut key, Up and Down do what shortcut+Home and shortcut+End do below.
        if (shortcut) {
          if (shift) {
            control.selectHome();
          } else {
            control.home();
          }
        } else {
          move(TextUnit.LINE, Direction.UP, shift);
        }
      }
      case DOWN, KP_DOWN -> {
        if (shortcut) {
          if (shift) {
            control.selectEnd();
          } else {
            control.end();
          }
        } else {
          move(TextUnit.LINE, Direction.DOWN, shift);
        }
      }
      case HOME -> {
        if (shortcut) {
          if (shift) {
            control.selectHome();
          } else {
            control.home();
          }
        } else {
          lineHome(shift);
        }
      }
      case END -> {
        if (shortcut) {
          if (shift) {
            control.selectEnd();
          } else {
            control.end();
          }
        } else {
          // Without the shortcut, End moves to the line end through the skin, while Home uses
          // lineHome.
          move(TextUnit.LINE, Direction.END, shift);
        }
      }
      case PAGE_UP -> move(TextUnit.PAGE, Direction.UP, shift);
      case PAGE_DOWN -> move(TextUnit.PAGE, Direction.DOWN, shift);
      case BACK_SPACE -> {
        if (!editable()) {
          handled = false;
        } else if (word && control.getSelection().getLength() == 0) {
          control.selectPreviousWord();
          control.replaceSelection("");
        } else {
          control.deletePreviousChar();
        }
      }
      case DELETE -> {
        if (!editable()) {
          handled = false;
        } else if (shift && control.getSelection().getLength() > 0) {
          control.cut();
        } else if (word && control.getSelection().getLength() == 0) {
          control.selectEndOfNextWord();
          control.replaceSelection("");
        } else {
          control.deleteNextChar();
        }
      }
      case ENTER -> {
        // Shortcut+Enter is left unconsumed so other handlers can use it.
        if (editable() && !shortcut) {
          control.replaceSelection("\n");
        } else {
          handled = false;
        }
      }
      case TAB -> {
        // Shift+Tab unindents. Tab over a selection that spans paragraphs indents them. Otherwise
        // a tab character replaces the selection.
        if (!editable() || shortcut) {
          handled = false;
        } else if (shift) {
          control.unIndent();
        } else if (selectionSpansLines()) {
          control.indent(false);
        } else {
          control.replaceSelection("\t");
        }
      }
      case INSERT -> {
        // Shortcut+Insert copies and Shift+Insert pastes, the second only on an editable control.
        if (shortcut) {
          control.copy();
        } else if (shift && editable()) {
          control.paste();
        } else {
          handled = false;
        }
      }
      default -> handled = shortcut && shortcutKey(e);
    }
    if (handled) {
      e.consume();
    }
  }

  /** Caret moves read the laid-out caret, so pending layout is done first. */
  private void move(TextUnit unit, Direction direction, boolean select) {
    control.layout();
    skin.moveCaret(unit, direction, select);
  }

  /**
   * Returns true only for a key it acted on. On a read-only control, shortcut+X, V, Z and Y
   * therefore stay unconsumed, while shortcut+A and shortcut+C still work.
   */
  private boolean shortcutKey(KeyEvent e) {
    switch (e.getCode()) {
      case A -> control.selectAll();
      case C -> control.copy();
      case X -> {
        if (!editable()) {
          return false;
        }
        control.cut();
      }
      case V -> {
        if (!editable()) {
          return false;
        }
        control.paste();
      }
      case Z -> {
        if (!editable()) {
          return false;
        }
        // Shift+Z is a second redo chord beside Y.
        if (e.isShiftDown()) {
          control.redo();
        } else {
          control.undo();
        }
      }
      case Y -> {
        if (!editable()) {
          return false;
        }
        control.redo();
      }
      default -> {
        return false;
      }
    }
    return true;
  }

  private boolean selectionSpansLines() {
    IndexRange selection = control.getSelection();
    return selection.getLength() > 0
        && control.getParagraphIndex(selection.getStart()) != control.getParagraphIndex(selection.getEnd());
  }

  /** Home goes to the first non-blank character of the line, or to column 0 when already there. */
  private void lineHome(boolean select) {
    int caret = control.getCaretPosition();
    int paragraph = control.getParagraphIndex(caret);
    int start = control.getParagraphStart(paragraph);
    CharSequence line = control.getParagraphs().get(paragraph);
    int firstNonBlank = 0;
    while (firstNonBlank < line.length() && Character.isWhitespace(line.charAt(firstNonBlank))) {
      firstNonBlank++;
    }
    // Example: a line "    foo" starting at offset 10 has firstNonBlank 4. A caret at 12 goes to
    // 14, a caret at 14 goes to 10, and a caret at 10 goes to 14. On an all-blank line,
    // firstNonBlank equals the line length.
    int target = caret == start + firstNonBlank ? start : start + firstNonBlank;
    if (select) {
      control.selectPositionCaret(target);
    } else {
      control.positionCaret(target);
    }
  }

  /**
   * Inserts the typed text unless the event is consumed, the control cannot be edited, or the
   * character is missing or undefined.
   */
  private void keyTyped(KeyEvent e) {
    if (e.isConsumed() || !editable()) {
      return;
    }
    String character = e.getCharacter();
    if (character == null || character.isEmpty() || character.equals(KeyEvent.CHAR_UNDEFINED)) {
      return;
    }
    // Shortcuts and Ctrl chords type nothing; AltGr (Ctrl+Alt on Windows) does.
    if (e.isMetaDown() || (e.isControlDown() && !e.isAltDown())) {
      return;
    }
    char c = character.charAt(0);
    // Control characters below space and DEL are dropped, so Enter, Tab and Backspace, which
    // keyPressed handles, are not inserted a second time.
    if (c < 0x20 || c == 0x7F) {
      return;
    }
    // Only the first char was checked, but the whole string is inserted, so a surrogate pair
    // delivered as one event stays intact.
    control.replaceSelection(character);
    e.consume();
  }

  /**
   * Only committed text is inserted; composed text is not handled here. The event is consumed even
   * when nothing was committed.
   */
  private void inputMethodTextChanged(InputMethodEvent e) {
    if (!editable()) {
      return;
    }
    String committed = e.getCommitted();
    if (committed != null && !committed.isEmpty()) {
      control.replaceSelection(committed);
    }
    e.consume();
  }

  // ------------------------------------------------------------------ mouse

  private GlobalHitInfo hit(MouseEvent e) {
    // Scene coordinates are converted into the skin's content space before the index lookup;
    // getIndex may give null, which callers treat as no hit.
    Point2D p = skin.contentPoint(e.getSceneX(), e.getSceneY());
    return skin.getIndex(p.getX(), p.getY());
  }

  private boolean inText(MouseEvent e) {
    // Presses on the gutter or the scroll bars are left to them.
    Point2D p = skin.contentPoint(e.getSceneX(), e.getSceneY());
    return p.getX() >= 0 && skin.isInViewport(e.getSceneX(), e.getSceneY());
  }

  /**
   * A primary press inside the text takes focus and starts a drag. Alt starts a column selection
   * at the press point, a double click selects a word, three or more clicks select the paragraph,
   * and a single click places the caret, extending the selection with Shift.
   */
  private void mousePressed(MouseEvent e) {
    if (skin == null || e.getButton() != MouseButton.PRIMARY || !inText(e)) {
      return;
    }
    control.requestFocus();
    GlobalHitInfo hit = hit(e);
    if (hit == null) {
      return;
    }
    // Clamped to the text length so the selection calls below never get an index past the end.
    int index = Math.min(hit.getInsertionIndex(), control.getLength());
    dragging = true;
    columnStart = null;
    // Any press inside the text drops an earlier column selection.
    if (!control.getColumnSelectionRanges().isEmpty()) {
      control.getColumnSelectionRanges().clear();
    }
    if (e.isAltDown()) {
      columnStart = skin.contentPoint(e.getSceneX(), e.getSceneY());
      columnStartIndex = index;
      control.positionCaret(index);
    } else if (e.getClickCount() == 2) {
      selectWord(index);
    } else if (e.getClickCount() >= 3) {
      int paragraph = control.getParagraphIndex(index);
      int start = control.getParagraphStart(paragraph);
      int end = start + control.getParagraphLength(paragraph);
      // The paragraph is taken with its trailing newline when one follows. Example: in "abc\ndef",
      // paragraph 0 has start 0 and end 3; 3 is below the length 7, so 0 to 4 is selected. On the
      // last paragraph the range stops at the text end.
      control.selectRange(start, end < control.getLength() ? end + 1 : end);
    } else {
      skin.positionCaret(hit, e.isShiftDown());
    }
    e.consume();
  }

  /**
   * Selects the run of word characters touching the index on either side. Off a word, it selects
   * the single character at the index unless that is a newline; at a newline or the text end the
   * range is empty. Example: in "ab cd", index 2 selects 0 to 2 and index 3 selects 3 to 5.
   */
  private void selectWord(int index) {
    String text = control.getText();
    int start = Math.min(index, text.length());
    int end = start;
    if (start < text.length() && isWordChar(text.charAt(start)) || start > 0 && isWordChar(text.charAt(start - 1))) {
      while (start > 0 && isWordChar(text.charAt(start - 1))) {
        start--;
      }
      while (end < text.length() && isWordChar(text.charAt(end))) {
        end++;
      }
    } else if (end < text.length() && text.charAt(end) != '\n') {
      end++;
    }
    control.selectRange(start, end);
  }

  /**
   * Same rule as SearchQuery's whole-word check: letters, digits and underscore.
   */
  private static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  /**
   * Runs only while the press that set dragging is held. A column drag moves the caret and
   * replaces the column ranges with the skin's ranges between the start point and the current
   * point; otherwise the selection is extended to the index.
   */
  private void mouseDragged(MouseEvent e) {
    if (skin == null || !dragging || !e.isPrimaryButtonDown()) {
      return;
    }
    GlobalHitInfo hit = hit(e);
    if (hit == null) {
      return;
    }
    int index = Math.min(hit.getInsertionIndex(), control.getLength());
    if (columnStart != null) {
      Point2D p = skin.contentPoint(e.getSceneX(), e.getSceneY());
      // The caret move and the range update run between setColumnSelecting(true) and
      // setColumnSelecting(false), and the finally block resets the flag even if the skin throws.
      control.setColumnSelecting(true);
      try {
        control.positionCaret(index);
        control.getColumnSelectionRanges().setAll(
            skin.getColumnSelectionRanges(columnStart.getX(), p.getX(), columnStartIndex, index));
      } finally {
        control.setColumnSelecting(false);
      }
    } else {
      control.selectPositionCaret(index);
    }
    e.consume();
  }

  /**
   * A release of any button ends the drag.
   */
  private void mouseReleased(MouseEvent e) {
    dragging = false;
  }
}
