package com.evdero.sqlife.xterm;

/** Bounded title stack that drops the oldest entry when full. */
final class TerminalTitleStack {
	static final int LIMIT = 10;
	private final String[] titles = new String[LIMIT];
	private int depth;

	void push(String title) {
		// When full, the oldest title is shifted out, so the last LIMIT pushes are kept.
		if (depth == LIMIT) {
			System.arraycopy(titles, 1, titles, 0, LIMIT - 1);
			depth--;
		}
		titles[depth++] = title;
	}

	String pop() {
		if (depth == 0)
			return null;
		String title = titles[--depth];
		// Clears the slot so the popped string isn't held.
		titles[depth] = null;
		return title;
	}
}
