package com.evdero.control.skin;

import com.evdero.control.CodeArea;

import java.util.Arrays;
import java.util.List;

/**
 * Geometry of every paragraph of a CodeArea, shown or not: its start offset, its height (measured
 * once laid out, else estimated as one line) and the placeholder lines shown before it. Y
 * positions are prefix sums of (placeholders + height), rebuilt lazily after a change.
 */
final class ParagraphViewport {

  private int size;
  private int[] lengths = new int[16];
  private double[] heights = new double[16];
  private boolean[] measured = new boolean[16];
  private double[] before = new double[16];

  private boolean dirty = true;
  private int[] starts = new int[1];
  private double[] ys = new double[1];
  private double maxWidth;
  private double trailing;

  int size() {
    return size;
  }

  /** Rebuilds from the area; measured heights of the same indexes are kept when asked. */
  void reset(CodeArea area, double lineHeight, boolean keepMeasured) {
    List<CharSequence> paragraphs = area.getParagraphs();
    int n = paragraphs.size();
    int oldSize = size;
    ensure(n);
    for (int i = 0; i < n; i++) {
      lengths[i] = paragraphs.get(i).length();
      if (!keepMeasured || i >= oldSize || !measured[i]) {
        heights[i] = lineHeight;
        measured[i] = false;
      }
    }
    size = n;
    if (!keepMeasured) {
      maxWidth = 0;
    }
    updateBefore(area, lineHeight);
    dirty = true;
  }

  /**
   * Applies a paragraph list change: {@code removed} paragraphs at {@code from} were replaced by
   * {@code added} ones. Returns false when the change does not fit the current geometry.
   */
  boolean change(CodeArea area, int from, int added, int removed, double lineHeight) {
    if (from < 0 || from + removed > size) {
      return false;
    }
    List<CharSequence> paragraphs = area.getParagraphs();
    int newSize = size - removed + added;
    if (from + added > paragraphs.size()) {
      return false;
    }
    ensure(newSize);
    int tail = size - (from + removed);
    System.arraycopy(lengths, from + removed, lengths, from + added, tail);
    System.arraycopy(heights, from + removed, heights, from + added, tail);
    System.arraycopy(measured, from + removed, measured, from + added, tail);
    for (int i = from; i < from + added; i++) {
      lengths[i] = paragraphs.get(i).length();
      heights[i] = lineHeight;
      measured[i] = false;
    }
    size = newSize;
    updateBefore(area, lineHeight);
    dirty = true;
    return true;
  }

  /** Records the laid-out height of a paragraph; true when it differs from what was known. */
  boolean measure(int paragraph, double height, double width) {
    maxWidth = Math.max(maxWidth, width);
    boolean changed = Math.abs(heights[paragraph] - height) > 0.01;
    heights[paragraph] = height;
    measured[paragraph] = true;
    if (changed) {
      dirty = true;
    }
    return changed;
  }

  private void updateBefore(CodeArea area, double lineHeight) {
    Arrays.fill(before, 0, Math.max(size, 0), 0);
    trailing = 0;
    for (CodeArea.EmptyLine line : area.getEmptyLines()) {
      // Placeholders past the last paragraph are shown after it.
      if (line.line() >= size) {
        trailing += lineHeight;
      } else {
        before[Math.max(0, line.line())] += lineHeight;
      }
    }
  }

  private void ensure(int n) {
    if (n > lengths.length) {
      int capacity = Math.max(n, lengths.length * 2);
      lengths = Arrays.copyOf(lengths, capacity);
      heights = Arrays.copyOf(heights, capacity);
      measured = Arrays.copyOf(measured, capacity);
      before = Arrays.copyOf(before, capacity);
    }
  }

  private void validate() {
    if (!dirty) {
      return;
    }
    if (starts.length < size + 1) {
      starts = new int[size + 1];
      ys = new double[size + 1];
    }
    starts[0] = 0;
    ys[0] = 0;
    for (int i = 0; i < size; i++) {
      starts[i + 1] = starts[i] + lengths[i] + 1;
      ys[i + 1] = ys[i] + before[i] + heights[i];
    }
    dirty = false;
  }

  /** Offset of the first character of a paragraph. */
  int start(int paragraph) {
    validate();
    return starts[paragraph];
  }

  /** Top of a paragraph's slot, which begins with its placeholder lines. */
  double y(int paragraph) {
    validate();
    return ys[paragraph];
  }

  /** Height of the placeholder lines before a paragraph. */
  double before(int paragraph) {
    return before[paragraph];
  }

  double height(int paragraph) {
    return heights[paragraph];
  }

  double totalHeight() {
    validate();
    return ys[size] + trailing;
  }

  double maxWidth() {
    return maxWidth;
  }

  /** The paragraph whose slot holds the y position, clamped to the paragraphs. */
  int atY(double y) {
    validate();
    if (size == 0) {
      return 0;
    }
    int low = 0;
    int high = size - 1;
    while (low < high) {
      int mid = (low + high + 1) >>> 1;
      if (ys[mid] <= y) {
        low = mid;
      } else {
        high = mid - 1;
      }
    }
    return low;
  }

  /** The paragraph holding the text offset, clamped to the paragraphs. */
  int atPosition(int position) {
    validate();
    if (size == 0) {
      return 0;
    }
    int low = 0;
    int high = size - 1;
    while (low < high) {
      int mid = (low + high + 1) >>> 1;
      if (starts[mid] <= position) {
        low = mid;
      } else {
        high = mid - 1;
      }
    }
    return low;
  }
}
