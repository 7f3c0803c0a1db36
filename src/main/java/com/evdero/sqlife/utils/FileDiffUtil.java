/*
 * Line-based diffs built on a longest-common-subsequence table. alignTexts and diffRows each split
 * both texts into lines, fill a suffix table dp[i][j], then walk it from (0,0): equal lines are
 * paired, and any other line is set against a placeholder or a null. diffRows then passes its rows
 * through mergeReplaceRows, and renderCurrentText/renderPreviousText rebuild one side from those
 * rows. intraLineDiff runs the same table over word and non-word tokens of two lines to find the
 * character ranges they do not share. Every table holds (n+1)*(m+1) ints, so memory grows with the
 * product of the two sizes.
 */
package com.evdero.sqlife.utils;

import java.util.ArrayList;
import java.util.List;

public class FileDiffUtil {

    /**
     * A real line equal to this marker cannot be told apart from padding in the output.
     */
    private static final String PLACEHOLDER = "<--PLACEHOLDER-->";

    // Provide two text blobs with equal line counts, with "<--PLACEHOLDER-->"
    // inserted so that matching lines are aligned. Uses the LCS algorithm to
    // compute the best alignment.
    public static String[] alignTexts(String text1, String text2) {
        List<String> lines1 = splitLinesPreserveTrailing(text1);
        List<String> lines2 = splitLinesPreserveTrailing(text2);

        int n = lines1.size();
        int m = lines2.size();

        // dp[i][j] = length of LCS of lines1[i..] and lines2[j..]
        int[][] dp = new int[n + 1][m + 1];
        // The table is filled from the bottom-right; row n and column m stay 0 as the base case.
        // For ["a","b"] against ["b"], dp[1][0]=1 and dp[0][0]=max(1,0)=1.
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                if (lines1.get(i).equals(lines2.get(j))) dp[i][j] = dp[i + 1][j + 1] + 1;
                else dp[i][j] = Math.max(dp[i + 1][j], dp[i][j + 1]);
            }
        }

        // Reconstruct alignment
        List<String> out1 = new ArrayList<>();
        List<String> out2 = new ArrayList<>();

        int i = 0, j = 0;
        // On a tie the line from text1 is consumed first, so within a changed block text1's lines
        // come before text2's.
        while (i < n && j < m) {
            if (lines1.get(i).equals(lines2.get(j))) {
                out1.add(lines1.get(i));
                out2.add(lines2.get(j));
                i++; j++;
            } else if (dp[i + 1][j] >= dp[i][j + 1]) {
                // consume from lines1
                out1.add(lines1.get(i)); out2.add(PLACEHOLDER); i++;
            } else {
                // consume from lines2
                out1.add(PLACEHOLDER); out2.add(lines2.get(j)); j++;
            }
        }
        // Once one side runs out, each remaining line is padded with the placeholder, so both
        // outputs have the same line count.
        while (i < n) {
            out1.add(lines1.get(i)); out2.add(PLACEHOLDER); i++;
        }
        while (j < m) {
            out1.add(PLACEHOLDER); out2.add(lines2.get(j)); j++;
        }

        // Lines are rejoined with "\n", so "\r\n" endings in the input come out as "\n".
        String aligned1 = out1.isEmpty() ? "" : String.join("\n", out1);
        String aligned2 = out2.isEmpty() ? "" : String.join("\n", out2);
        return new String[]{aligned1, aligned2};
    }

    public static List<DiffRow> diffRows(String currentText, String previousText) {
        // A null text is treated as empty and yields no rows.
        String safeCurrent = currentText == null ? "" : currentText;
        String safePrevious = previousText == null ? "" : previousText;
        List<String> current = splitLinesPreserveTrailing(safeCurrent);
        List<String> previous = splitLinesPreserveTrailing(safePrevious);

        int n = current.size();
        int m = previous.size();
        int[][] dp = new int[n + 1][m + 1];

        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                if (current.get(i).equals(previous.get(j))) {
                    dp[i][j] = dp[i + 1][j + 1] + 1;
                } else {
                    dp[i][j] = Math.max(dp[i + 1][j], dp[i][j + 1]);
                }
            }
        }

        List<DiffRow> rows = new ArrayList<>();
        int i = 0;
        int j = 0;

        // The walk matches alignTexts with current as the first side. For current ["x","c"] and
        // previous ["y","c"]: at (0,0) both choices give 1, so x is ADDED; at (1,0) dp[2][0]=0 <
        // dp[1][1]=1, so y is DELETED; then c is SAME.
        while (i < n && j < m) {
            if (current.get(i).equals(previous.get(j))) {
                rows.add(new DiffRow(current.get(i), previous.get(j), ChangeType.SAME));
                i++;
                j++;
            } else if (dp[i + 1][j] >= dp[i][j + 1]) {
                // Added in current version.
                rows.add(new DiffRow(current.get(i), null, ChangeType.ADDED));
                i++;
            } else {
                // Deleted from previous version.
                rows.add(new DiffRow(null, previous.get(j), ChangeType.DELETED));
                j++;
            }
        }

        while (i < n) {
            rows.add(new DiffRow(current.get(i), null, ChangeType.ADDED));
            i++;
        }

        while (j < m) {
            rows.add(new DiffRow(null, previous.get(j), ChangeType.DELETED));
            j++;
        }

        // In that example the ADDED x and DELETED y become one REPLACE row (x, y).
        return mergeReplaceRows(rows);
    }

    /**
     * Each maximal run of non-SAME rows is rebuilt: the k-th added line is paired with the k-th
     * deleted line as REPLACE, and the extras follow as ADDED, then DELETED. A run of 3 added and
     * 1 deleted gives 1 REPLACE and 2 ADDED. The order within each side is kept.
     */
    private static List<DiffRow> mergeReplaceRows(List<DiffRow> rows) {
        List<DiffRow> merged = new ArrayList<>();
        int index = 0;

        while (index < rows.size()) {
            DiffRow row = rows.get(index);

            if (row.changeType() == ChangeType.SAME) {
                merged.add(row);
                index++;
                continue;
            }

            List<String> addedLines = new ArrayList<>();
            List<String> deletedLines = new ArrayList<>();

            // The inner loop consumes the whole run, so the outer loop resumes at the next SAME
            // row or at the end.
            while (index < rows.size() && rows.get(index).changeType() != ChangeType.SAME) {
                if (rows.get(index).changeType() == ChangeType.ADDED) {
                    addedLines.add(rows.get(index).currentLine());
                } else {
                    deletedLines.add(rows.get(index).previousLine());
                }
                index++;
            }

            int replacedCount = Math.min(addedLines.size(), deletedLines.size());

            for (int i = 0; i < replacedCount; i++) {
                merged.add(new DiffRow(addedLines.get(i), deletedLines.get(i), ChangeType.REPLACE));
            }

            for (int i = replacedCount; i < addedLines.size(); i++) {
                merged.add(new DiffRow(addedLines.get(i), null, ChangeType.ADDED));
            }

            for (int i = replacedCount; i < deletedLines.size(); i++) {
                merged.add(new DiffRow(null, deletedLines.get(i), ChangeType.DELETED));
            }
        }

        return merged;
    }

    public static String renderCurrentText(List<DiffRow> rows) {
        return renderDiffText(rows, true);
    }

    public static String renderPreviousText(List<DiffRow> rows) {
        return renderDiffText(rows, false);
    }

    /**
     * Rows with null on the chosen side are skipped. Because the order within each side is kept,
     * the result is that side's lines in order, joined with "\n".
     */
    private static String renderDiffText(List<DiffRow> rows, boolean current) {
        List<String> lines = new ArrayList<>();

        for (DiffRow row : rows) {
            String line = current ? row.currentLine() : row.previousLine();

            if (line != null) {
                lines.add(line);
            }
        }

        return lines.isEmpty() ? "" : String.join("\n", lines);
    }

    /**
     * Represents a single aligned row in the diff result.
     */
    public record DiffRow(
            String currentLine,
            String previousLine,
            ChangeType changeType
    ) {}

    /**
     * Defines how a row changed relative to the previous version.
     */
    public enum ChangeType {
        SAME,
        /**
         * Only currentLine is set.
         */
        ADDED,
        /**
         * Only previousLine is set.
         */
        DELETED,
        /**
         * Both lines are set and differ.
         */
        REPLACE
    }

    /**
     * Character ranges to highlight in each of two compared lines.
     */
    public record IntraLineDiffResult(List<int[]> aRanges, List<int[]> bRanges) {}

    /**
     * Computes character-level diff between two lines using LCS at token level.
     * Returns character ranges to highlight in each line.
     */
    public static IntraLineDiffResult intraLineDiff(String a, String b) {
        // When either line is over 2000 characters the token table is skipped, and each non-empty
        // line is highlighted whole.
        if (a.length() > 2000 || b.length() > 2000) {
            return new IntraLineDiffResult(
                    a.isEmpty() ? List.of() : List.of(new int[]{0, a.length()}),
                    b.isEmpty() ? List.of() : List.of(new int[]{0, b.length()})
            );
        }

        // Tokens are [start, end) offsets into their line.
        List<int[]> aTokens = tokenize(a);
        List<int[]> bTokens = tokenize(b);
        int n = aTokens.size();
        int m = bTokens.size();

        int[][] dp = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                if (tokensEqual(a, aTokens.get(i), b, bTokens.get(j))) {
                    dp[i][j] = dp[i + 1][j + 1] + 1;
                } else {
                    dp[i][j] = Math.max(dp[i + 1][j], dp[i][j + 1]);
                }
            }
        }

        // The walk only marks matched tokens. On a tie the token from a is skipped first.
        boolean[] aMatched = new boolean[n];
        boolean[] bMatched = new boolean[m];
        int i = 0, j = 0;
        while (i < n && j < m) {
            if (tokensEqual(a, aTokens.get(i), b, bTokens.get(j))) {
                aMatched[i++] = true;
                bMatched[j++] = true;
            } else if (dp[i + 1][j] >= dp[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }

        return new IntraLineDiffResult(
                tokMatchToRanges(aMatched, aTokens),
                tokMatchToRanges(bMatched, bTokens)
        );
    }

    /**
     * The string is split into alternating maximal runs of word characters (letters, digits, '_')
     * and other characters. "a.b  c" gives "a", ".", "b", "  ", "c", and the tokens cover the
     * whole string.
     */
    private static List<int[]> tokenize(String s) {
        List<int[]> tokens = new ArrayList<>();
        int pos = 0;
        int len = s.length();
        while (pos < len) {
            boolean isWord = Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_';
            int start = pos;
            while (pos < len && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_') == isWord) {
                pos++;
            }
            tokens.add(new int[]{start, pos});
        }
        return tokens;
    }

    private static boolean tokensEqual(String a, int[] ta, String b, int[] tb) {
        int lenA = ta[1] - ta[0];
        // Lengths are checked first so regionMatches compares spans of equal length,
        // case-sensitively.
        if (lenA != (tb[1] - tb[0])) return false;
        return a.regionMatches(ta[0], b, tb[0], lenA);
    }

    private static List<int[]> tokMatchToRanges(boolean[] matched, List<int[]> tokens) {
        List<int[]> ranges = new ArrayList<>();
        int start = -1;
        // The loop runs one step past the last token so a run of unmatched tokens at the end is
        // closed. Consecutive unmatched tokens merge into one range: with tokens a|.|b and only
        // "." unmatched, the result is [[1,2]].
        for (int i = 0; i <= tokens.size(); i++) {
            boolean isOrig = i < tokens.size() && !matched[i];
            if (isOrig && start == -1) {
                start = tokens.get(i)[0];
            } else if (!isOrig && start != -1) {
                ranges.add(new int[]{start, tokens.get(i - 1)[1]});
                start = -1;
            }
        }
        return ranges;
    }

    /**
     * Splits a text block into lines on {@code \n} or {@code \r\n},
     * keeping trailing empty lines.
     *
     * @param text the text to split
     * @return a list of lines, empty for {@code null} or empty text
     */
    private static List<String> splitLinesPreserveTrailing(String text) {
        List<String> lines = new ArrayList<>();

        // Empty text has zero lines, while "\n" has two empty lines.
        if (text == null || text.isEmpty()) {
            return lines;
        }

        // A limit of -1 keeps trailing empty strings, so "a\n" gives ["a",""].
        String[] split = text.split("\\r?\\n", -1);

        for (String line : split) {
            lines.add(line);
        }

        return lines;
    }
}
