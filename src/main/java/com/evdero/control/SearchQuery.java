package com.evdero.control;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What to look for in a {@link CodeArea}: the text (a literal or a regular expression), case
 * sensitivity, whole words only, and whether the search wraps around at the end of its range.
 */
public record SearchQuery(String text, boolean regex, boolean caseSensitive, boolean wholeWord,
    boolean wrap) {

  /** A case-sensitive literal search that wraps. */
  public static SearchQuery literal(String text) {
    return new SearchQuery(text, false, true, false, true);
  }

  public SearchQuery withWrap(boolean wrap) {
    return new SearchQuery(text, regex, caseSensitive, wholeWord, wrap);
  }

  /**
   * Compiles the query.
   *
   * @throws java.util.regex.PatternSyntaxException for an invalid regular expression
   */
  public Pattern pattern() {
    // UNICODE_CASE extends case-insensitive matching to non-ASCII letters.
    int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    if (regex) {
      // MULTILINE only for regexes, so that ^ and $ match at line breaks; literal text is quoted
      // and has no anchors.
      flags |= Pattern.MULTILINE;
    }
    return Pattern.compile(regex ? text : Pattern.quote(text), flags);
  }

  /**
   * Whether a match of the matcher counts: it must not be empty, and for whole-word searches it must
   * not touch a word character on either side.
   */
  boolean accepts(CharSequence text, Matcher matcher) {
    int start = matcher.start();
    int end = matcher.end();
    if (end == start) {
      // Empty matches never count, so a pattern like a* does not report a hit at every offset.
      return false;
    }
    if (!wholeWord) {
      return true;
    }
    // The ends of the text count as word boundaries; word chars are letters, digits and
    // underscore.
    return (start == 0 || !isWordChar(text.charAt(start - 1)))
        && (end == text.length() || !isWordChar(text.charAt(end)));
  }

  private static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }
}
