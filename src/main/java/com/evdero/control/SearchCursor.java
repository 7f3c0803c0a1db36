package com.evdero.control;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.IndexRange;

/**
 * Walks the matches of a {@link SearchQuery} inside a range of a {@link CodeArea}'s text, from a
 * start offset forwards or backwards. It works on a snapshot of the text taken when the search was
 * opened; with wrapping on it continues at the other end of the range.
 */
public class SearchCursor implements AutoCloseable {

  private CharSequence text;
  private final long version;
  private final SearchQuery query;
  private final Pattern pattern;
  private final int from;
  private final int to;
  private int position;
  private IndexRange current;

  SearchCursor(CharSequence text, long version, SearchQuery query, int from, int to, int position) {
    this.text = text;
    this.version = version;
    this.query = query;
    this.pattern = query.pattern();
    // Clamped into the text, with to never below from; for example from -5 and to 999 on a
    // 100-char text give 0..100.
    this.from = Math.max(0, Math.min(from, text.length()));
    this.to = Math.max(this.from, Math.min(to, text.length()));
    // The start offset is clamped into [from, to].
    this.position = Math.max(this.from, Math.min(position, this.to));
  }

  /** Content version of the searched snapshot. */
  public long version() {
    return version;
  }

  /** The next match after the current one (or after the start offset). */
  public Optional<IndexRange> next() {
    // Resumes at the end of the current match, so successive matches do not overlap.
    int start = current != null ? current.getEnd() : position;
    IndexRange match = findForward(start, to);
    // Wrapping restarts at the range start and may return the current match again when it is the
    // only one.
    if (match == null && query.wrap()) {
      match = findForward(from, to);
    }
    return moveTo(match);
  }

  /** The match before the current one (or before the start offset). */
  public Optional<IndexRange> previous() {
    int end = current != null ? current.getStart() : position;
    // With no current match, the search looks for matches ending at or before the start offset.
    IndexRange match = findBackward(end);
    if (match == null && query.wrap()) {
      match = findBackward(to);
    }
    return moveTo(match);
  }

  /** Starts counting all matches of the range in the background. */
  public SearchCount countAsync() {
    return new SearchCount(snapshot(), pattern, query, from, to);
  }

  private Optional<IndexRange> moveTo(IndexRange match) {
    if (match != null) {
      // A failed search keeps the current match, so the next call starts from the same place.
      current = match;
    }
    return Optional.ofNullable(match);
  }

  private IndexRange findForward(int start, int end) {
    CharSequence chars = snapshot();
    Matcher matcher = matcher(chars, start, end);
    while (matcher.find()) {
      if (query.accepts(chars, matcher)) {
        return new IndexRange(matcher.start(), matcher.end());
      }
    }
    return null;
  }

  private IndexRange findBackward(int end) {
    CharSequence chars = snapshot();
    Matcher matcher = matcher(chars, from, to);
    IndexRange last = null;
    // Matches come in text order with non-decreasing ends, so the first one ending past end means
    // no later one can qualify.
    while (matcher.find() && matcher.end() <= end) {
      if (query.accepts(chars, matcher)) {
        last = new IndexRange(matcher.start(), matcher.end());
      }
    }
    return last;
  }

  static Matcher matcher(CharSequence chars, Pattern pattern, int start, int end) {
    Matcher matcher = pattern.matcher(chars);
    matcher.region(start, end);
    // Transparent bounds let lookarounds and \b see text outside the region; non-anchoring bounds
    // keep ^ and $ from matching at the region edges.
    matcher.useTransparentBounds(true);
    matcher.useAnchoringBounds(false);
    return matcher;
  }

  private Matcher matcher(CharSequence chars, int start, int end) {
    return matcher(chars, pattern, start, end);
  }

  private CharSequence snapshot() {
    if (text == null) {
      throw new IllegalStateException("Search closed");
    }
    return text;
  }

  @Override
  public void close() {
    // Dropping the snapshot makes every later search or count throw.
    text = null;
  }
}
