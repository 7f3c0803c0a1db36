package com.evdero.control;

import com.evdero.control.skin.CodeAreaSkin;
import com.evdero.control.syntax.PlainSyntax;
import com.evdero.control.syntax.SyntaxHighlighter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableListBase;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Skin;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

/**
 * A multi-line code editor: a {@link CodeInputControl} whose text is kept as paragraphs, shown by
 * {@link CodeAreaSkin} with a {@link SyntaxHighlighter}, a line-number gutter, optional wrapping,
 * line decorations (backgrounds, placeholder lines, intra-line highlights, error marks) and
 * search over snapshots of its text.
 */
public class CodeArea extends CodeInputControl {

  /** A style class painted behind one line. */
  public record LineBackground(int line, String styleClass) {
  }

  /** A placeholder line shown before line {@code line} without adding text. */
  public record EmptyLine(int line, String styleClass) {
  }

  /** A coloured range of text, e.g. the changed part of a line in a diff. */
  public record IntraLineHighlight(int start, int end, Color color) {
  }

  /**
   * One shared instance, returned whenever no highlighter is set.
   */
  private static final SyntaxHighlighter PLAIN_SYNTAX = new PlainSyntax();

  private final CodeContent content;
  private final boolean cacheBacked;
  /**
   * Copy-on-write, so a listener can add or remove listeners while a change is being delivered.
   */
  private final List<Consumer<ContentChange>> contentChangeListeners = new CopyOnWriteArrayList<>();

  private final BooleanProperty wrapText = new SimpleBooleanProperty(this, "wrapText", false);
  private final IntegerProperty tabSize = new SimpleIntegerProperty(this, "tabSize", 4);
  private final IntegerProperty prefColumnCount = new SimpleIntegerProperty(this, "prefColumnCount", 40);
  private final IntegerProperty prefRowCount = new SimpleIntegerProperty(this, "prefRowCount", 10);
  private final DoubleProperty scrollTop = new SimpleDoubleProperty(this, "scrollTop", 0);
  private final DoubleProperty scrollLeft = new SimpleDoubleProperty(this, "scrollLeft", 0);
  private final ObjectProperty<SyntaxHighlighter> syntaxHighlighter =
      new SimpleObjectProperty<>(this, "syntaxHighlighter");
  private final ObjectProperty<EventHandler<? super ContextMenuEvent>> gutterEventHandler =
      new SimpleObjectProperty<>(this, "gutterEventHandler");
  private final ObjectProperty<Point2D> caretPoint = new SimpleObjectProperty<>(this, "caretPoint", Point2D.ZERO);
  private final StringProperty highlightClass = new SimpleStringProperty(this, "highlightClass");
  private final ObjectProperty<IndexRange> highlightedRange = new SimpleObjectProperty<>(this, "highlightedRange");

  private final ObservableList<IndexRange> columnSelectionRanges = FXCollections.observableArrayList();
  private final ObservableList<Integer> errorPosList = FXCollections.observableArrayList();
  private final ObservableList<EmptyLine> emptyLines = FXCollections.observableArrayList();
  private final ObservableList<LineBackground> lineBackgrounds = FXCollections.observableArrayList();
  private final ObservableList<IntraLineHighlight> intraLineHighlights = FXCollections.observableArrayList();

  public CodeArea() {
    this("");
  }

  public CodeArea(String text) {
    this(text, false);
  }

  /**
   * @param cacheBacked whether the area takes large files through the disk cache
   *                    ({@link #loadCache(InCacheContent)}) instead of {@link #setText(String)}
   */
  public CodeArea(String text, boolean cacheBacked) {
    this(new CodeContent(), text, cacheBacked);
  }

  /**
   * Private so the same content object can go to the super constructor and also be kept here.
   */
  private CodeArea(CodeContent content, String text, boolean cacheBacked) {
    super(content);
    this.content = content;
    this.cacheBacked = cacheBacked;
    // Set only after super returns and the field initializers have run, because fireContentChange
    // reads contentChangeListeners; edits made before this point fire no ContentChange.
    content.owner = this;
    getStyleClass().add("code-area");
    // Runs before the clearing listener below is added, so the initial text never triggers it.
    if (text != null && !text.isEmpty()) {
      setText(text);
    }
    // Edits make other selections and error marks stale.
    addContentChangeListener(change -> {
      columnSelectionRanges.clear();
      errorPosList.clear();
    });
    // A plain non-empty selection drops the column selection, except while the behavior is
    // building it and has set columnSelecting.
    selectionProperty().addListener((obs, o, n) -> {
      if (n.getLength() > 0 && !columnSelectionRanges.isEmpty() && !columnSelecting) {
        columnSelectionRanges.clear();
      }
    });
  }

  /**
   * Package-visible so the selection listener above can read it.
   */
  boolean columnSelecting;

  /** Set by the behavior while it fills the column selection. */
  public void setColumnSelecting(boolean columnSelecting) {
    this.columnSelecting = columnSelecting;
  }

  @Override
  protected Skin<?> createDefaultSkin() {
    return new CodeAreaSkin(this);
  }

  @Override
  public String getUserAgentStylesheet() {
    return CodeArea.class.getResource("code-area.css").toExternalForm();
  }

  // ----------------------------------------------------------------- properties

  public final BooleanProperty wrapTextProperty() {
    return wrapText;
  }

  public final boolean isWrapText() {
    return wrapText.get();
  }

  public final void setWrapText(boolean value) {
    wrapText.set(value);
  }

  public final IntegerProperty tabSizeProperty() {
    return tabSize;
  }

  public final int getTabSize() {
    return tabSize.get();
  }

  public final void setTabSize(int value) {
    tabSize.set(value);
  }

  public final IntegerProperty prefColumnCountProperty() {
    return prefColumnCount;
  }

  public final int getPrefColumnCount() {
    return prefColumnCount.get();
  }

  public final void setPrefColumnCount(int value) {
    prefColumnCount.set(value);
  }

  public final IntegerProperty prefRowCountProperty() {
    return prefRowCount;
  }

  public final int getPrefRowCount() {
    return prefRowCount.get();
  }

  public final void setPrefRowCount(int value) {
    prefRowCount.set(value);
  }

  public final DoubleProperty scrollTopProperty() {
    return scrollTop;
  }

  public final double getScrollTop() {
    return scrollTop.get();
  }

  public final void setScrollTop(double value) {
    scrollTop.set(value);
  }

  public final DoubleProperty scrollLeftProperty() {
    return scrollLeft;
  }

  public final double getScrollLeft() {
    return scrollLeft.get();
  }

  public final void setScrollLeft(double value) {
    scrollLeft.set(value);
  }

  public final ObjectProperty<SyntaxHighlighter> syntaxHighlighterProperty() {
    return syntaxHighlighter;
  }

  /** The highlighter in use; plain text when none is set. */
  public final SyntaxHighlighter getSyntaxHighlighter() {
    SyntaxHighlighter highlighter = syntaxHighlighter.get();
    return highlighter != null ? highlighter : PLAIN_SYNTAX;
  }

  public final void setSyntaxHighlighter(SyntaxHighlighter value) {
    syntaxHighlighter.set(value);
  }

  /** Handler for context-menu requests on the line-number gutter. */
  public final ObjectProperty<EventHandler<? super ContextMenuEvent>> gutterEventHandlerProperty() {
    return gutterEventHandler;
  }

  /** Top-left of the caret in the coordinates of the skin's ".content" node. */
  public final ObjectProperty<Point2D> caretPointProperty() {
    return caretPoint;
  }

  /**
   * Style class of the runs whose word under the caret is highlighted wherever it shows, e.g.
   * "default" for identifiers.
   */
  public final StringProperty highlightClassProperty() {
    return highlightClass;
  }

  public final String getHighlightClass() {
    return highlightClass.get();
  }

  public final void setHighlightClass(String value) {
    highlightClass.set(value);
  }

  /** A range shown with the "range-highlight" style, e.g. the statement of a result tab. */
  public final ObjectProperty<IndexRange> highlightedRangeProperty() {
    return highlightedRange;
  }

  public final IndexRange getHighlightedRange() {
    return highlightedRange.get();
  }

  public final void setHighlightedRange(IndexRange value) {
    highlightedRange.set(value);
  }

  public boolean isCacheBacked() {
    return cacheBacked;
  }

  // ----------------------------------------------------------------- decorations

  public ObservableList<IndexRange> getColumnSelectionRanges() {
    return columnSelectionRanges;
  }

  public ObservableList<Integer> getErrorPosList() {
    return errorPosList;
  }

  /** Marks the token at this offset as an error until the next edit. */
  public void addErrorPos(int position) {
    errorPosList.add(position);
  }

  public ObservableList<EmptyLine> getEmptyLines() {
    return emptyLines;
  }

  public void addEmptyLine(int line, String styleClass) {
    emptyLines.add(new EmptyLine(line, styleClass));
  }

  public void clearEmptyLines() {
    emptyLines.clear();
  }

  public ObservableList<LineBackground> getLineBackgrounds() {
    return lineBackgrounds;
  }

  public void addLineBackground(int line, String styleClass) {
    lineBackgrounds.add(new LineBackground(line, styleClass));
  }

  public void clearLineBackgrounds() {
    lineBackgrounds.clear();
  }

  public ObservableList<IntraLineHighlight> getIntraLineHighlights() {
    return intraLineHighlights;
  }

  public void addIntraLineHighlight(int start, int end, Color color) {
    intraLineHighlights.add(new IntraLineHighlight(start, end, color));
  }

  public void clearIntraLineHighlights() {
    intraLineHighlights.clear();
  }

  // ----------------------------------------------------------------- paragraphs

  /** The lines of the text, without their newlines. */
  public ObservableList<CharSequence> getParagraphs() {
    return content.paragraphList;
  }

  /** Index of the paragraph holding the offset. */
  public int getParagraphIndex(int position) {
    return content.paragraphAt(position);
  }

  /** Offset of the first character of a paragraph. */
  public int getParagraphStart(int paragraph) {
    return content.paragraphStart(paragraph);
  }

  public int getParagraphLength(int paragraph) {
    return content.paragraphs.get(paragraph).length();
  }

  /** Counts the edits made to the text; changes with every edit. */
  public long getContentVersion() {
    return content.version;
  }

  public void addContentChangeListener(Consumer<ContentChange> listener) {
    contentChangeListeners.add(listener);
  }

  public void removeContentChangeListener(Consumer<ContentChange> listener) {
    contentChangeListeners.remove(listener);
  }

  void fireContentChange(ContentChange change) {
    // The copy-on-write list iterates over a snapshot, so listeners added during delivery only see
    // later changes.
    for (Consumer<ContentChange> listener : contentChangeListeners) {
      listener.accept(change);
    }
  }

  // ----------------------------------------------------------------- snapshots and search

  /** A cursor at offset 0 over a snapshot of the text. */
  public TextCursor openCursor() {
    return openCursor(0);
  }

  /** A cursor at the given offset over a snapshot of the text. */
  public TextCursor openCursor(int position) {
    // The cursor gets the joined text and the version it came from; later edits do not change that
    // string.
    return new TextCursor(content.get(), content.version, position);
  }

  /** Searches the whole text from offset 0. */
  public SearchCursor search(SearchQuery query) {
    return search(query, 0, getLength(), 0);
  }

  /**
   * Searches between {@code from} and {@code to}, starting at {@code position}.
   *
   * @throws java.util.regex.PatternSyntaxException for an invalid regular expression
   */
  public SearchCursor search(SearchQuery query, int from, int to, int position) {
    return new SearchCursor(content.get(), content.version, query, from, to, position);
  }

  /**
   * Replaces the text with the cached content and starts a new undo history. The content stays
   * owned by the caller, who closes it.
   */
  public void loadCache(InCacheContent cache) {
    // StringBuilder capacity is an int, so the long cache length is capped just below
    // Integer.MAX_VALUE.
    StringBuilder text = new StringBuilder((int) Math.min(Integer.MAX_VALUE - 8, cache.length()));
    try (Reader reader = cache.openReader()) {
      char[] buffer = new char[8192];
      int read;
      // Reads in 8192-char chunks until the reader reports -1.
      while ((read = reader.read(buffer)) != -1) {
        text.append(buffer, 0, read);
      }
    } catch (IOException e) {
      // The text is replaced only after a full read, so a failed read leaves the area as it was.
      throw new UncheckedIOException(e);
    }
    setText(text.toString());
    positionCaret(0);
  }

  /** Drops the text and its undo history, for an area that is being thrown away. */
  public void closeContent() {
    setText("");
    columnSelectionRanges.clear();
    errorPosList.clear();
    emptyLines.clear();
    lineBackgrounds.clear();
    intraLineHighlights.clear();
  }

  // ----------------------------------------------------------------- view helpers

  /** Moves the caret to the start of a line (0-based) and scrolls that line to the top. */
  public void scrollToLine(int line) {
    // Out-of-range lines are clamped to the first or last paragraph.
    int paragraph = Math.max(0, Math.min(line, getParagraphs().size() - 1));
    positionCaret(getParagraphStart(paragraph));
    if (getSkin() instanceof CodeAreaSkin skin) {
      // Lays out first so the skin's line positions match the new caret; a negative y means the
      // line has no position and the scroll stays.
      layout();
      double y = skin.getLineYPosition(paragraph);
      if (y >= 0) {
        setScrollTop(y);
      }
    }
  }

  /** The text run under a point of the content (control coordinates plus scroll offsets). */
  public Text getTextNodeAtPosition(double x, double y) {
    if (getSkin() instanceof CodeAreaSkin skin) {
      // The hit test works on text coordinates, so x is shifted past the gutter.
      var hit = skin.getIndex(x - skin.getGutterWidth(), y);
      return hit != null ? hit.getTextNode() : null;
    }
    return null;
  }

  /** The character offset under a point of the content, or -1. */
  public int getCharacterIndexAtPosition(double x, double y) {
    if (getSkin() instanceof CodeAreaSkin skin) {
      var hit = skin.getIndex(x - skin.getGutterWidth(), y);
      // Clamped so an index past the last character never exceeds the text length.
      return hit != null ? Math.min(hit.getCharIndex(), getLength()) : -1;
    }
    return -1;
  }

  public void addUnderlineAtPosition(double x, double y) {
    if (getSkin() instanceof CodeAreaSkin skin) {
      skin.addUnderlineAtPosition(x, y);
    }
  }

  public void clearUnderlines() {
    if (getSkin() instanceof CodeAreaSkin skin) {
      skin.clearUnderlines();
    }
  }

  // ----------------------------------------------------------------- editing commands

  /** Copies the selection, or the column selection line by line when there is one. */
  @Override
  public void copy() {
    // Each column range gives one line of the copied text, in list order, joined with '\n'.
    if (!columnSelectionRanges.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (IndexRange range : columnSelectionRanges) {
        if (!sb.isEmpty()) {
          sb.append('\n');
        }
        sb.append(getText(range.getStart(), range.getEnd()));
      }
      ClipboardContent clipboardContent = new ClipboardContent();
      clipboardContent.putString(sb.toString());
      Clipboard.getSystemClipboard().setContent(clipboardContent);
      return;
    }
    super.copy();
  }

  /** Range from the start of the selection's first line to the end of its last line. */
  private IndexRange selectedLines() {
    IndexRange selection = getSelection();
    int first = getParagraphIndex(selection.getStart());
    int end = selection.getEnd();
    // A selection ending at the very start of a line does not take that line.
    int last = getParagraphIndex(selection.getLength() > 0 && end > 0 ? end - 1 : end);
    // Example: for "ab\ncd" with selection 0..3, the end sits at the start of "cd", so the range
    // is 0..2.
    return new IndexRange(getParagraphStart(first), getParagraphStart(last) + getParagraphLength(last));
  }

  /** Rewrites the selected lines (all of them, whole) and selects the result. */
  private void replaceLines(java.util.function.UnaryOperator<String> lineMapper) {
    IndexRange lines = selectedLines();
    // The -1 limit keeps a trailing empty line, so the line count matches the paragraphs.
    String[] parts = getText(lines.getStart(), lines.getEnd()).split("\n", -1);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        sb.append('\n');
      }
      sb.append(lineMapper.apply(parts[i]));
    }
    String result = sb.toString();
    // When nothing changes, no edit is made, so no content change fires and column selection and
    // error marks stay.
    if (!result.contentEquals(getText(lines.getStart(), lines.getEnd()))) {
      replaceText(lines.getStart(), lines.getEnd(), result);
    }
    // A caret on a single line is left where the replace put it; otherwise the rewritten block is
    // selected.
    if (getSelection().getLength() > 0 || parts.length > 1) {
      selectRange(lines.getStart(), lines.getStart() + result.length());
    }
  }

  /** Indents the selected lines (or the caret line) by one tab or tab-size spaces. */
  public void indent(boolean useSpace) {
    // A tab size below 1 is treated as 1 space.
    String unit = useSpace ? " ".repeat(Math.max(1, getTabSize())) : "\t";
    IndexRange selection = getSelection();
    if (selection.getLength() == 0) {
      int caret = getCaretPosition();
      // Without a selection only the caret line gets the unit, and the caret moves right by its
      // length.
      insertText(getParagraphStart(getParagraphIndex(caret)), unit);
      positionCaret(caret + unit.length());
      return;
    }
    // Empty lines are not indented.
    replaceLines(line -> line.isEmpty() ? line : unit + line);
  }

  /** Removes one tab or up to tab-size leading spaces from the selected lines (or caret line). */
  public void unIndent() {
    int caret = getCaretPosition();
    boolean noSelection = getSelection().getLength() == 0;
    int lineStart = getParagraphStart(getParagraphIndex(caret));
    int before = getLength();
    replaceLines(this::unIndentLine);
    if (noSelection) {
      // The caret moves left by the characters removed but not before the line start: caret at
      // column 2 of "    x" with tab size 4 loses 4, so it stops at column 0.
      positionCaret(Math.max(lineStart, caret - (before - getLength())));
    }
  }

  private String unIndentLine(String line) {
    // A leading tab is removed alone, even if spaces follow.
    if (line.startsWith("\t")) {
      return line.substring(1);
    }
    int n = 0;
    // Removes at most tab-size spaces (at least 1), and stops at the first non-space.
    while (n < line.length() && n < Math.max(1, getTabSize()) && line.charAt(n) == ' ') {
      n++;
    }
    return line.substring(n);
  }

  private void replaceSelectionKeepingIt(String text) {
    IndexRange selection = getSelection();
    replaceSelection(text);
    // Uses the new text's length, since case mapping can change it: "ß" upper-cases to "SS" in
    // Locale.ROOT.
    selectRange(selection.getStart(), selection.getStart() + text.length());
  }

  public void upperCase() {
    if (getSelection().getLength() > 0) {
      // Locale.ROOT avoids locale-specific mappings such as the Turkish dotted and dotless i.
      replaceSelectionKeepingIt(getSelectedText().toUpperCase(Locale.ROOT));
    }
  }

  public void lowerCase() {
    if (getSelection().getLength() > 0) {
      replaceSelectionKeepingIt(getSelectedText().toLowerCase(Locale.ROOT));
    }
  }

  /**
   * Joins the words of the selection (split at anything but letters and digits) with each word's
   * first letter upper-cased and the rest lower-cased: "user_id" gives "UserId".
   */
  public void camelCase() {
    if (getSelection().getLength() == 0) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    // Leading separators give an empty first element, which is skipped; a word starting with a
    // digit keeps it as is: "2nd_row" gives "2ndRow".
    for (String word : getSelectedText().split("[^\\p{L}\\p{N}]+")) {
      if (!word.isEmpty()) {
        sb.append(word.substring(0, 1).toUpperCase(Locale.ROOT))
            .append(word.substring(1).toLowerCase(Locale.ROOT));
      }
    }
    replaceSelectionKeepingIt(sb.toString());
  }

  /** Toggles a "--" line comment on the selected lines (or the caret line). */
  public void toggleComment() {
    IndexRange lines = selectedLines();
    boolean allCommented = true;
    for (String line : getText(lines.getStart(), lines.getEnd()).split("\n", -1)) {
      // Blank lines do not count when deciding, and are never commented.
      if (!line.isBlank() && !line.stripLeading().startsWith("--")) {
        allCommented = false;
        break;
      }
    }
    int caret = getCaretPosition();
    boolean noSelection = getSelection().getLength() == 0;
    int before = getLength();
    if (allCommented) {
      // For each non-blank line the first "--" is its leading one, so indentation before it is
      // kept.
      replaceLines(line -> line.replaceFirst("--", ""));
    } else {
      replaceLines(line -> line.isBlank() ? line : "--" + line);
    }
    if (noSelection) {
      // The caret moves by the change in length but not before the first selected line: caret at
      // column 3 of "abc" ends at column 5 of "--abc".
      positionCaret(Math.max(lines.getStart(), caret + getLength() - before));
    }
  }

  /** Strips trailing spaces and tabs from every line of the selection, or of the whole text. */
  public void format() {
    IndexRange selection = getSelection();
    int start = selection.getLength() > 0 ? selection.getStart() : 0;
    int end = selection.getLength() > 0 ? selection.getEnd() : getLength();
    String text = getText(start, end);
    // $ matches the end of the range, so blanks just before a selection that stops mid-line are
    // removed too.
    String formatted = text.replaceAll("[ \\t]+(?=\\n|$)", "");
    if (!formatted.equals(text)) {
      replaceText(start, end, formatted);
      if (selection.getLength() > 0) {
        // Without a selection the caret is left where replaceText put it.
        selectRange(start, start + formatted.length());
      }
    }
  }

  /** Cuts the selection, or the caret line with its newline when nothing is selected. */
  public void cutSelectionOrCurrentLine() {
    if (getSelection().getLength() > 0) {
      cut();
      return;
    }
    int paragraph = getParagraphIndex(getCaretPosition());
    int start = getParagraphStart(paragraph);
    int end = start + getParagraphLength(paragraph);
    // Takes the line's own newline; on the last line it takes the newline before it instead.
    if (end < getLength()) {
      end++;
    } else if (start > 0) {
      start--;
    }
    // A text that is a single empty line has nothing to cut.
    if (start == end) {
      return;
    }
    selectRange(start, end);
    cut();
  }

  /**
   * Puts a copy of the selection on a new line after the selection's last line and selects the
   * copy; without a selection the caret line is duplicated.
   */
  public void cloneSelectionToNextLine() {
    IndexRange lines = selectedLines();
    String copy = getSelection().getLength() > 0 ? getSelectedText() : getText(lines.getStart(), lines.getEnd());
    int insertAt = lines.getEnd();
    insertText(insertAt, "\n" + copy);
    // The copy starts one past insertAt, after the inserted newline.
    selectRange(insertAt + 1, insertAt + 1 + copy.length());
  }

  public void moveCurrentLineUp() {
    moveLines(-1);
  }

  public void moveCurrentLineDown() {
    moveLines(1);
  }

  /** Swaps the selected lines (or the caret line) with the line above or below. */
  private void moveLines(int direction) {
    IndexRange lines = selectedLines();
    int first = getParagraphIndex(lines.getStart());
    // The end of the last line maps to that line, since an offset on a newline belongs to the
    // paragraph before it.
    int last = getParagraphIndex(lines.getEnd());
    int other = direction < 0 ? first - 1 : last + 1;
    // At the first or last line there is nothing to swap with.
    if (other < 0 || other >= getParagraphs().size()) {
      return;
    }
    int anchor = getAnchor();
    int caret = getCaretPosition();
    String block = getText(lines.getStart(), lines.getEnd());
    int otherStart = getParagraphStart(other);
    String otherLine = getText(otherStart, otherStart + getParagraphLength(other));
    int shift;
    if (direction < 0) {
      replaceText(otherStart, lines.getEnd(), block + "\n" + otherLine);
      // Anchor and caret move by the other line's length plus its newline: with "a\nbc", moving
      // "bc" up takes caret 3 to 1, the same column in "bc".
      shift = -(otherLine.length() + 1);
    } else {
      replaceText(lines.getStart(), otherStart + otherLine.length(), otherLine + "\n" + block);
      shift = otherLine.length() + 1;
    }
    selectRange(anchor + shift, caret + shift);
  }

  // ----------------------------------------------------------------- content

  /**
   * The text as a list of paragraphs (StringBuilders without their newline). Every edit bumps
   * the version, reports one replace change on the paragraph list and a {@link ContentChange}.
   */
  static final class CodeContent extends ObservableValueBase<String> implements Content {

    /**
     * Never empty: an empty text is one empty paragraph.
     */
    final ArrayList<StringBuilder> paragraphs = new ArrayList<>();
    final ParagraphList paragraphList = new ParagraphList();
    CodeArea owner;
    long version;
    private int length;
    private String cache;
    /**
     * starts[i] is the offset of paragraph i; null means stale and is rebuilt on demand.
     */
    private int[] starts;

    CodeContent() {
      paragraphs.add(new StringBuilder());
    }

    final class ParagraphList extends ObservableListBase<CharSequence> {
      @Override
      public CharSequence get(int index) {
        // Returns the live StringBuilder, which later edits change in place; callers copy it to
        // keep a value.
        return paragraphs.get(index);
      }

      @Override
      public int size() {
        return paragraphs.size();
      }

      void fireReplace(int from, int addedSize, List<CharSequence> removed) {
        beginChange();
        // The old paragraphs in removed are replaced by addedSize new ones starting at from.
        nextReplace(from, from + addedSize, removed);
        endChange();
      }
    }

    int paragraphStart(int paragraph) {
      // Each paragraph counts one extra for its newline, so "ab","","c" gives starts 0, 3, 4, 6;
      // the last entry is one past the end.
      if (starts == null) {
        starts = new int[paragraphs.size() + 1];
        for (int i = 0; i < paragraphs.size(); i++) {
          starts[i + 1] = starts[i] + paragraphs.get(i).length() + 1;
        }
      }
      return starts[paragraph];
    }

    int paragraphAt(int position) {
      // Builds starts if needed before the search reads it.
      paragraphStart(0);
      int low = 0;
      int high = paragraphs.size() - 1;
      while (low < high) {
        // Rounds up so low = mid always moves forward and the loop ends.
        int mid = (low + high + 1) >>> 1;
        // Finds the last paragraph starting at or before position: in "ab\nc" offset 2 is
        // paragraph 0 and offset 3 is paragraph 1; negative offsets give 0, offsets past the end
        // the last paragraph.
        if (starts[mid] <= position) {
          low = mid;
        } else {
          high = mid - 1;
        }
      }
      return low;
    }

    @Override
    public String get(int start, int end) {
      if (cache != null) {
        return cache.substring(start, end);
      }
      StringBuilder sb = new StringBuilder(end - start);
      int paragraph = paragraphAt(start);
      int offset = start - paragraphStart(paragraph);
      // remaining also counts the newline between paragraphs as one character.
      int remaining = end - start;
      while (remaining > 0) {
        StringBuilder p = paragraphs.get(paragraph);
        int take = Math.min(remaining, p.length() - offset);
        sb.append(p, offset, offset + take);
        remaining -= take;
        if (remaining > 0) {
          sb.append('\n');
          remaining--;
        }
        paragraph++;
        offset = 0;
      }
      return sb.toString();
    }

    @Override
    public void insert(int index, String text, boolean notifyListeners) {
      // CRLF and lone CR become LF, so the stored text and the reported change can be shorter than
      // the text given.
      String value = text.replace("\r\n", "\n").replace('\r', '\n');
      // An insert that is empty after normalizing changes nothing and does not bump the version.
      if (value.isEmpty()) {
        return;
      }
      int paragraph = paragraphAt(index);
      int column = index - paragraphStart(paragraph);
      StringBuilder target = paragraphs.get(paragraph);
      // Captured as a String before target is changed in place.
      List<CharSequence> removed = List.of(target.toString());
      // The -1 limit keeps a trailing empty line: "x\n" gives two lines.
      String[] lines = value.split("\n", -1);
      String tail = target.substring(column);
      target.setLength(column);
      target.append(lines[0]);
      if (lines.length == 1) {
        target.append(tail);
      } else {
        List<StringBuilder> added = new ArrayList<>(lines.length - 1);
        for (int i = 1; i < lines.length; i++) {
          added.add(new StringBuilder(lines[i]));
        }
        // The text after the insertion point moves to the last new line.
        added.getLast().append(tail);
        paragraphs.addAll(paragraph + 1, added);
      }
      length += value.length();
      // Version and caches are updated before any notification, so listeners read the new text and
      // offsets.
      changed();
      paragraphList.fireReplace(paragraph, lines.length, removed);
      if (owner != null) {
        owner.fireContentChange(new ContentChange(index, "", value, version));
      }
      if (notifyListeners) {
        fireValueChangedEvent();
      }
    }

    @Override
    public void delete(int start, int end, boolean notifyListeners) {
      if (end <= start) {
        return;
      }
      // Read before the paragraphs change.
      String removedText = get(start, end);
      int first = paragraphAt(start);
      int last = paragraphAt(end);
      int firstColumn = start - paragraphStart(first);
      int lastColumn = end - paragraphStart(last);
      List<CharSequence> removed = new ArrayList<>(last - first + 1);
      for (int i = first; i <= last; i++) {
        removed.add(paragraphs.get(i).toString());
      }
      StringBuilder target = paragraphs.get(first);
      String tail = paragraphs.get(last).substring(lastColumn);
      target.setLength(firstColumn);
      target.append(tail);
      if (last > first) {
        paragraphs.subList(first + 1, last + 1).clear();
      }
      length -= end - start;
      changed();
      // The paragraphs first..last collapse into one.
      paragraphList.fireReplace(first, 1, removed);
      if (owner != null) {
        owner.fireContentChange(new ContentChange(start, removedText, "", version));
      }
      if (notifyListeners) {
        fireValueChangedEvent();
      }
    }

    /**
     * Every edit must pass through here; a stale cache or starts array would make get() and
     * paragraphAt return old text and offsets.
     */
    private void changed() {
      version++;
      cache = null;
      starts = null;
    }

    @Override
    public int length() {
      return length;
    }

    @Override
    public String get() {
      // The joined text is built once and reused until the next edit.
      if (cache == null) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < paragraphs.size(); i++) {
          if (i > 0) {
            sb.append('\n');
          }
          sb.append(paragraphs.get(i));
        }
        cache = sb.toString();
      }
      return cache;
    }

    @Override
    public String getValue() {
      return get();
    }
  }
}
