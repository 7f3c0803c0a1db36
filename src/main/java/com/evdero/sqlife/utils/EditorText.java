/*
 * Static helpers for reading and editing the text of a CodeArea. Each public method opens a
 * TextCursor or SearchCursor in try-with-resources, so the cursor is closed on every return or
 * throw. statementRange hands the text to a package-private overload. That overload makes one pass
 * over the text, skips quoted, commented and dollar-quoted spans, and counts BEGIN/CASE ... END
 * nesting, so only top-level semicolons end a statement. replaceAll records every match first,
 * checks that the content version has not changed, and then replaces from the last match to the
 * first so that earlier offsets stay valid.
 */
package com.evdero.sqlife.utils;

import com.evdero.control.CodeArea;
import com.evdero.control.SearchCursor;
import com.evdero.control.SearchQuery;
import com.evdero.control.TextCursor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ConcurrentModificationException;
import java.util.Optional;

import javafx.scene.control.IndexRange;

/**
 * Editor-specific text and document operations that are useful to the UI.
 */
public final class EditorText {

    /**
     * Not instantiable, because every member is static.
     */
    private EditorText() {
    }

    /**
     * Reports whether the editor text contains only whitespace.
     */
    public static boolean isBlank(CodeArea area) {
        try (TextCursor cursor = area.openCursor()) {
            CharSequence text = cursor.asCharSequence();
            int codepoint;

            // The index advances by Character.charCount, so a surrogate pair is read as one
            // codepoint and moves the index by 2. Empty text skips the loop and counts as blank.
            for (int index = 0; index < text.length(); index += Character.charCount(codepoint)) {
                codepoint = Character.codePointAt(text, index);

                if (!Character.isWhitespace(codepoint)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Finds the SQL statement range for the current cursor.
     *
     * @param area     target editor.
     * @param position cursor position used for statement selection.
     * @return {@link IndexRange} for the enclosing statement.
     */
    public static IndexRange statementRange(CodeArea area, int position) {
        // The cursor stays open only while the overload scans; the returned range holds plain
        // offsets.
        try (TextCursor cursor = area.openCursor()) {
            return statementRange(cursor.asCharSequence(), position);
        }
    }

    /**
     * Splits on semicolons outside quotes, comments, dollar-quoted bodies and BEGIN/CASE ... END blocks.
     */
    static IndexRange statementRange(CharSequence sequence, int position) {
        int length = sequence.length();

        // Position may equal length, which is a caret after the last character.
        if (position < 0 || position > length) {
            throw new IndexOutOfBoundsException();
        }

        // Start is the offset just after the last top-level semicolon found before position.
        // blockDepth counts open BEGIN/CASE blocks and never drops below 0.
        int start = 0;
        int blockDepth = 0;

        // Every branch leaves i on the last character of the construct it consumed, so the loop's
        // i++ moves to the next unread character.
        for (int i = 0; i < length; i++) {
            char character = sequence.charAt(i);

            // A doubled closing character is an escape. In 'it''s', the ' after "it" is followed
            // by another ', so both are skipped and the scan continues. An unterminated quote
            // consumes the rest of the text.
            if (character == '\'' || character == '"' || character == '`' || character == '[') {
                char closing = character == '[' ? ']' : character;

                for (i++; i < length; i++) {
                    if (sequence.charAt(i) == closing) {
                        if (i + 1 >= length || sequence.charAt(i + 1) != closing) {
                            break;
                        }

                        i++;
                    }
                }
            }
            else if (character == '-' && i + 1 < length && sequence.charAt(i + 1) == '-') {
                // The scan stops before the newline, so the loop's i++ lands on it.
                while (i + 1 < length && sequence.charAt(i + 1) != '\n') {
                    i++;
                }
            }
            else if (character == '/' && i + 1 < length && sequence.charAt(i + 1) == '*') {
                int depth = 1;

                for (i += 2; i < length && depth > 0; i++) {
                    if (i + 1 < length && sequence.charAt(i) == '/' && sequence.charAt(i + 1) == '*') {
                        depth++;
                        i++;
                    }
                    else if (i + 1 < length && sequence.charAt(i) == '*' && sequence.charAt(i + 1) == '/') {
                        depth--;
                        i++;
                    }
                }

                i--;
            }
            else if (character == '$') {
                int tagEnd = i + 1;

                while (tagEnd < length
                        && (Character.isLetterOrDigit(sequence.charAt(tagEnd)) || sequence.charAt(tagEnd) == '_')) {
                    tagEnd++;
                }

                // Only a tag closed by '$' opens a dollar quote. In "$1", '1' is read as part of a
                // tag but no '$' follows, so the '$' is ordinary text.
                if (tagEnd < length && sequence.charAt(tagEnd) == '$') {
                    // The tag length includes both dollars: "$fn$" gives 4, and "$$" gives 2.
                    int tagLength = tagEnd - i + 1;
                    int searchFrom = tagEnd + 1;

                    // The loop looks for the same tag after the opener, comparing character by
                    // character with the opening tag.
                    while (searchFrom + tagLength <= length) {
                        int offset = 0;

                        while (offset < tagLength && sequence.charAt(i + offset) == sequence.charAt(searchFrom + offset)) {
                            offset++;
                        }

                        if (offset == tagLength) {
                            break;
                        }

                        searchFrom++;
                    }

                    // When the closing tag is found, i lands on its final '$'. When it is not
                    // found, the loop ends with searchFrom + tagLength equal to length + 1, so i
                    // becomes length - 1 and the rest of the text is consumed.
                    i = Math.min(length, searchFrom + tagLength) - 1;
                }
            }
            else if (Character.isLetter(character) || character == '_') {
                // The whole identifier is matched against keywords, ignoring case, so "end_date"
                // or "BEGINNING" changes nothing.
                int tokenStart = i;

                while (i + 1 < length
                        && (Character.isLetterOrDigit(sequence.charAt(i + 1)) || sequence.charAt(i + 1) == '_')) {
                    i++;
                }

                if (keyword(sequence, tokenStart, i + 1, "BEGIN")) {
                    // BEGIN at the very end of the text has no following word, so next equals
                    // length and the depth stays unchanged.
                    int next = skipWhitespace(sequence, i + 1);

                    // "BEGIN;", "BEGIN TRANSACTION"/"BEGIN TRAN"/"BEGIN WORK" and SQLite's "BEGIN
                    // DEFERRED"/"IMMEDIATE"/"EXCLUSIVE" start a transaction, not a block, so they
                    // leave the depth unchanged.
                    if (next < length
                            && sequence.charAt(next) != ';'
                            && !wordAt(sequence, next, "TRANSACTION")
                            && !wordAt(sequence, next, "TRAN")
                            && !wordAt(sequence, next, "WORK")
                            && !wordAt(sequence, next, "DEFERRED")
                            && !wordAt(sequence, next, "IMMEDIATE")
                            && !wordAt(sequence, next, "EXCLUSIVE")) {
                        blockDepth++;
                    }
                }
                else if (keyword(sequence, tokenStart, i + 1, "CASE")) {
                    blockDepth++;
                }
                else if (keyword(sequence, tokenStart, i + 1, "END")) {
                    // IF and LOOP never raise the depth, so END IF and END LOOP leave it alone. i
                    // jumps to the last letter of IF or LOOP so that word is not read again.
                    int next = skipWhitespace(sequence, i + 1);

                    if (wordAt(sequence, next, "IF")) {
                        i = next + 1;
                    }
                    else if (wordAt(sequence, next, "LOOP")) {
                        i = next + 3;
                    }
                    else {
                        if (blockDepth > 0) {
                            blockDepth--;
                        }

                        // END CASE closes once; skipping CASE keeps it from opening a new block.
                        if (wordAt(sequence, next, "CASE")) {
                            i = next + 3;
                        }
                    }
                }
            }
            else if (character == ';' && blockDepth == 0) {
                // The first top-level ';' at or after position ends the statement, and the range
                // excludes the ';'. For "a;b;c" with position 2, the ';' at 1 sets start to 2, and
                // the ';' at 3 returns [2,3), which is "b".
                if (i >= position) {
                    return new IndexRange(start, i);
                }

                start = i + 1;
            }
        }

        // When no semicolon follows, the range runs to the end. For "a;" with position 2 the range
        // is empty: [2,2).
        return new IndexRange(start, length);
    }

    /**
     * The keyword must be given in upper case. Each character of the text is upper-cased before
     * comparing, and lengths must match exactly.
     */
    private static boolean keyword(CharSequence sequence, int start, int end, String keyword) {
        if (end - start != keyword.length()) {
            return false;
        }

        for (int index = 0; index < keyword.length(); index++) {
            if (Character.toUpperCase(sequence.charAt(start + index)) != keyword.charAt(index)) {
                return false;
            }
        }

        return true;
    }

    private static int skipWhitespace(CharSequence sequence, int position) {
        while (position < sequence.length() && Character.isWhitespace(sequence.charAt(position))) {
            position++;
        }

        return position;
    }

    private static boolean wordAt(CharSequence sequence, int position, String word) {
        // A word boundary is required after the word, so "TRANSACTIONS" or "WORKFLOW" does not
        // match.
        int end = position + word.length();

        return end <= sequence.length()
                && keyword(sequence, position, end, word)
                && (end == sequence.length()
                || (!Character.isLetterOrDigit(sequence.charAt(end)) && sequence.charAt(end) != '_'));
    }

    /**
     * Finds the previous occurrence of a character from a caret offset.
     */
    public static int previous(CodeArea area, char character, int position) {
        try (TextCursor cursor = area.openCursor(position)) {
            int codepoint;

            // A -1 from previous() ends the search with no match. The char is compared as a
            // codepoint, so only characters in the basic plane can match.
            while ((codepoint = cursor.previous()) != -1) {
                if (codepoint == character) {
                    return cursor.position();
                }
            }
        }

        return -1;
    }

    /**
     * Finds the next occurrence of a character from a caret offset.
     */
    public static int next(CodeArea area, char character, int position) {
        try (TextCursor cursor = area.openCursor(position)) {
            int codepoint;

            while ((codepoint = cursor.next()) != -1) {
                if (codepoint == character) {
                    // The position is read after the cursor has stepped over the match, so 1 is
                    // subtracted to report the offset of the matched character.
                    return cursor.position() - 1;
                }
            }
        }

        return -1;
    }

    /**
     * Replaces all matches, buffering the match ranges in a temporary file and applying them from last to first.
     */
    public static void replaceAll(CodeArea area, SearchQuery query, String replacement) throws IOException {
        // The temp file stores one 8-byte record (start int, then end int) per match and is
        // deleted in finally, even when searching or replacing throws.
        Path path = Files.createTempFile("sqlife-replacements-", ".bin");

        try (RandomAccessFile ranges = new RandomAccessFile(path.toFile(), "rw")) {
            // If the version read here differs from the one after the search, the method throws
            // ConcurrentModificationException before any text is changed.
            long revision = area.getContentVersion();

            // Wrapping is turned off so the search passes through the text once and records no
            // match twice.
            try (SearchCursor search = area.search(query.withWrap(false))) {
                for (Optional<IndexRange> match = search.next(); match.isPresent(); match = search.next()) {
                    IndexRange range = match.orElseThrow();

                    ranges.writeInt(range.getStart());
                    ranges.writeInt(range.getEnd());
                }
            }

            if (revision != area.getContentVersion()) {
                throw new ConcurrentModificationException();
            }

            // Going from the last record to the first keeps earlier offsets valid when the
            // replacement length differs. For matches [0,3) and [5,8) replaced by "x", [5,8) is
            // changed first and [0,3) has not moved. With no matches the first offset is -8 and
            // nothing runs.
            for (long offset = ranges.length() - Integer.BYTES * 2L; offset >= 0; offset -= Integer.BYTES * 2L) {
                ranges.seek(offset);
                // Java evaluates arguments left to right, so the start is read before the end.
                area.replaceText(ranges.readInt(), ranges.readInt(), replacement);
            }
        }
        finally {
            Files.deleteIfExists(path);
        }
    }
}
