/*
 * Maps a one-char private-use value to one of COUNT stroke drawings; symbol resolves the index and
 * segments and segment read its straight segments.
 */
package com.evdero.sqlife.xterm;

/** Vector-drawn symbols mapped onto the start of the private-use range. */
final class TerminalTechnical {
	static final int FIRST = 0xe000;
	static final int COUNT = 7;
	private static final Segment[][] STROKES = {
			{new Segment(0, .2, 1, .2), new Segment(0, .2, 1, 1)},
			{new Segment(0, .8, 1, .8), new Segment(0, .8, 1, 0)},
			{new Segment(0, 0, 1, 1)}, {new Segment(0, 1, 1, 0)},
			{new Segment(0, .2, 1, .2), new Segment(1, .2, 1, .45)},
			{new Segment(0, .8, 1, .8), new Segment(1, .55, 1, .8)},
			{new Segment(0, 0, 1, .5), new Segment(1, .5, 0, 1)}};

	private TerminalTechnical() {
	}

	static int symbol(String value) {
		if (value.length() != 1)
			return -1;
		int index = value.charAt(0) - FIRST;
		return index >= 0 && index < COUNT ? index : -1;
	}

	static int segments(int symbol) {
		return STROKES[symbol].length;
	}

	static Segment segment(int symbol, int index) {
		return STROKES[symbol][index];
	}

	record Segment(double x1, double y1, double x2, double y2) {
	}
}
