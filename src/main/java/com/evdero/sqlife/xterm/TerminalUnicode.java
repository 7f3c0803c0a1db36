/*
 * Decides where grapheme clusters break and how many columns they take, from range tables read
 * once from a bundled resource at class initialisation. property does the range lookups every
 * other method uses. extendsCluster tests a next code point against a whole string by rescanning
 * it, and clusterWidth measures a finished string. Cluster applies the same rules incrementally
 * from a few counters, and reset returns it to the empty state.
 */
package com.evdero.sqlife.xterm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** Grapheme cluster and column width rules backed by bundled Unicode 17 tables. */
final class TerminalUnicode {
	/**
	 * Table 0 values; table 1 values are compared against the same numbers, LF and CONTROL
	 * standing for 2 and 3.
	 */
	private static final int CR = 1, LF = 2, CONTROL = 3, EXTEND = 4, ZWJ = 5,
			RI = 6, PREPEND = 7, SPACING = 8, L = 9, V = 10, T = 11, LV = 12, LVT = 13;
	private static final int[][] TABLES = load();

	private TerminalUnicode() {
	}

	/**
	 * Layout: a 6-byte header, then five tables, each an int count and that many low, high, value
	 * triples; counts over 10,000 are rejected and any failure becomes
	 * ExceptionInInitializerError.
	 */
	private static int[][] load() {
		try (InputStream source = TerminalUnicode.class.getResourceAsStream("unicode-17.bin")) {
			if (source == null)
				throw new IOException("Missing terminal Unicode data");
			DataInputStream in = new DataInputStream(source);
			if (!Arrays.equals(in.readNBytes(6), new byte[]{'S', 'L', 'U', '1', '7', 0}))
				throw new IOException("Invalid terminal Unicode data");
			int[][] tables = new int[5][];
			for (int t = 0; t < tables.length; t++) {
				int count = in.readInt();
				if (count < 0 || count > 10_000)
					throw new IOException("Invalid Unicode range count");
				int[] table = new int[count * 3];
				for (int i = 0; i < table.length; i += 3) {
					table[i] = in.readInt();
					table[i + 1] = in.readInt();
					table[i + 2] = in.readUnsignedByte();
				}
				tables[t] = table;
			}
			return tables;
		} catch (IOException e) { throw new ExceptionInInitializerError(e); }
	}

	private static int property(int table, int codePoint) {
		// Printable ASCII gets 0 from every table without a search.
		if (codePoint >= 0x20 && codePoint <= 0x7e)
			return 0;
		int[] ranges = TABLES[table];
		// Binary search needs sorted, disjoint ranges; a code point in no range gets 0.
		for (int low = 0, high = ranges.length / 3 - 1; low <= high;) {
			int middle = (low + high) >>> 1;
			int offset = middle * 3;
			if (codePoint < ranges[offset]) high = middle - 1;
			else if (codePoint > ranges[offset + 1]) low = middle + 1;
			else return ranges[offset + 2];
		}
		return 0;
	}

	static boolean combining(int codePoint) {
		int value = property(0, codePoint);
		return value == EXTEND || value == ZWJ || value == SPACING;
	}

	static boolean extendsCluster(String current, int next) {
		if (current.isEmpty()) return false;
		int previousPoint = current.codePointBefore(current.length());
		if (next >= 0x20 && next <= 0x7e && previousPoint >= 0x20 && previousPoint <= 0x7e)
			return false;
		int left = property(0, previousPoint);
		int right = property(0, next);
		// CR then LF stays together; any other control on either side breaks.
		if (left == CR && right == LF) return true;
		if (left == CR || left == LF || left == CONTROL
				|| right == CR || right == LF || right == CONTROL) return false;
		if (left == L && (right == L || right == V || right == LV || right == LVT)) return true;
		if ((left == LV || left == V) && (right == V || right == T)) return true;
		if ((left == LVT || left == T) && right == T) return true;
		if (right == EXTEND || right == ZWJ || right == SPACING || left == PREPEND) return true;
		// Indic conjunct table: 1 consonant, 2 extend, 3 linker
		if (property(1, next) == 1) {
			boolean pending = false;
			for (int i = current.length(); i > 0;) {
				int point = current.codePointBefore(i); i -= Character.charCount(point);
				int property = property(1, point);
				if (property == 1) { if (pending) return true; break; }
				if (property != CONTROL && property != LF) break;
				if (property == CONTROL) pending = true;
			}
		}
		// After a ZWJ, a pictographic point joins only if the nearest non-EXTEND point before the
		// ZWJ is pictographic.
		if (left == ZWJ && property(2, next) != 0) {
			for (int first = current.length() - Character.charCount(previousPoint), i = first; i > 0;) {
				int point = current.codePointBefore(i); i -= Character.charCount(point);
				if (property(0, point) != EXTEND) return property(2, point) != 0;
			}
		}
		// Regional indicators pair off: after an odd trailing run the next completes a pair, after
		// an even run it breaks.
		if (left == RI && right == RI) {
			int newest = 0;
			for (int i = current.length(); i > 0;) {
				int point = current.codePointBefore(i); i -= Character.charCount(point);
				if (property(0, point) != RI) break;
				++newest;
			}
			return newest % 2 == 1;
		}
		return false;
	}
	static int width(int codePoint) {
		if (codePoint >= 0x20 && codePoint <= 0x7e) return 1;
		int property = property(0, codePoint);
		if (property == EXTEND || property == ZWJ || property == SPACING || property == PREPEND
				|| property == CONTROL || property == CR || property == LF) return 0;
		// Width is 2 when table 3 or 4 marks the point, else 1.
		return property(4, codePoint) != 0 || property(3, codePoint) != 0 ? 2 : 1;
	}
	/**
	 * The widest point sets the width, raised to 2 by U+20E3 after an earlier digit, # or *, or by
	 * a pictographic point plus U+FE0F; e.g. "1" followed by U+20E3 gives 2.
	 */
	static int clusterWidth(String cluster) {
		int width = 0;
		boolean extendedPicture = false;
		boolean emojiSelector = false;
		boolean keycapBase = false;
		for (int i = 0; i < cluster.length();) {
			int point = cluster.codePointAt(i);
			i += Character.charCount(point);
			width = Math.max(width, width(point));
			extendedPicture |= property(2, point) != 0;
			emojiSelector |= point == 0xfe0f;
			keycapBase |= point == '#' || point == '*' || point >= '0' && point <= '9';
			if (keycapBase && point == 0x20e3) width = 2;
		}
		return extendedPicture && emojiSelector ? 2 : width;
	}
	static final class Cluster {
		/**
		 * last is the previous table-0 value, riCount the trailing regional-indicator run, indic 1
		 * after a consonant and 2 once a linker follows; zwjFromEp marks a ZWJ ending a
		 * pictographic-plus-EXTEND chain.
		 */
		private int last, riCount, indic, width; private boolean present, epChain, zwjFromEp,
				pictographic, emojiSelector, keycapBase;
		void reset() { width = indic = riCount = last = 0; present = epChain = zwjFromEp =
				pictographic = emojiSelector = keycapBase = false; }
		/**
		 * Mirrors extendsCluster from stored state, so each check takes constant time.
		 */
		boolean continues(int point) {
			if (!present) return false;
			int p = property(0, point);
			if (last == CR && p == LF) return true;
			if (last == CR || last == LF || last == CONTROL
					|| p == CR || p == LF || p == CONTROL) return false;
			if (last == L && (p == L || p == V || p == LV || p == LVT)) return true;
			if ((last == LV || last == V) && (p == V || p == T)) return true;
			if ((last == LVT || last == T) && p == T) return true;
			if (p == EXTEND || p == ZWJ || p == SPACING || last == PREPEND) return true;
			if (indic == 2 && property(1, point) == 1) return true;
			if (last == ZWJ && zwjFromEp && property(2, point) != 0) return true;
			return last == RI && p == RI && riCount % 2 == 1;
		}
		void append(int point) {
			int p = property(0, point), indicRole = property(1, point);
			boolean pictographicPoint = property(2, point) != 0;
			zwjFromEp = p == ZWJ && epChain;
			if (pictographicPoint) epChain = true; else if (p != EXTEND) epChain = false;
			// Extend values keep the Indic state, a linker raises it only after a consonant, and
			// anything else resets it.
			if (indicRole == 1) indic = 1; else if (indicRole == CONTROL && indic != 0) indic = 2;
			else if (indicRole != LF) indic = 0;
			riCount = p == RI ? (last == RI ? riCount + 1 : 1) : 0;
			last = p; present = true;
			width = Math.max(width, TerminalUnicode.width(point));
			pictographic |= pictographicPoint;
			emojiSelector |= point == 0xfe0f;
			keycapBase |= point == '#' || point == '*' || point >= '0' && point <= '9';
			// The flags stay set once seen, so later points keep the width at 2.
			if (keycapBase && point == 0x20e3 || pictographic && emojiSelector) width = 2;
		}
		int width() { return width; }
	}
}
