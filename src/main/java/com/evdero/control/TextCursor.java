package com.evdero.control;

/**
 * A read cursor over a snapshot of a {@link CodeArea}'s text, taken when it was opened. It can be
 * read on any thread; {@link #version()} tells which content version it shows.
 */
public class TextCursor implements AutoCloseable {

  private CharSequence text;
  private final long version;
  private int position;

  TextCursor(CharSequence text, long version, int position) {
    this.text = text;
    this.version = version;
    // Clamped into 0..length.
    this.position = Math.max(0, Math.min(position, text.length()));
  }

  /** The whole snapshot. */
  public CharSequence asCharSequence() {
    return snapshot();
  }

  /** Content version the snapshot was taken at. */
  public long version() {
    return version;
  }

  /** Current offset of the cursor. */
  public int position() {
    return position;
  }

  /** Returns the code point at the cursor and moves past it, or -1 at the end. */
  public int next() {
    CharSequence chars = snapshot();
    if (position >= chars.length()) {
      return -1;
    }
    // Steps by code point, so a surrogate pair advances the position by 2 and any other char by 1.
    int codepoint = Character.codePointAt(chars, position);
    position += Character.charCount(codepoint);
    return codepoint;
  }

  /** Moves before the code point ahead of the cursor and returns it, or -1 at the start. */
  public int previous() {
    CharSequence chars = snapshot();
    if (position <= 0) {
      return -1;
    }
    // Same stepping backwards: a pair before the cursor moves it back by 2.
    int codepoint = Character.codePointBefore(chars, position);
    position -= Character.charCount(codepoint);
    return codepoint;
  }

  private CharSequence snapshot() {
    if (text == null) {
      throw new IllegalStateException("Cursor closed");
    }
    return text;
  }

  @Override
  public void close() {
    // After close every read throws, while position() stays readable.
    text = null;
  }
}
