/*
 * Splits a character stream into printable text, C0 and C1 controls, escape sequences, CSI
 * sequences and the string sequences introduced by ']', 'P', 'X', '^' and '_', and reports each to
 * a Handler. Everything runs through one state machine in accept(char), which accepts both
 * ESC-prefixed and 8-bit introducers. The parameters, intermediates and payload buffers hold the
 * sequence in progress, and reset() empties them and returns to GROUND. State persists between
 * calls, so input may arrive in any chunking; endOfInput discards an unfinished sequence.
 */
package com.evdero.sqlife.xterm;

final class TerminalParser {
    interface Handler {
        void text(char character);
        void control(char control);
        void escape(String intermediates, char finalChar);
        void csi(String parameters, String intermediates, char finalChar);
        default void delete() {}
        default void string(char kind, String payload) {}
    }
    /**
     * These caps bound memory per sequence: too many CSI parameter bytes make the CSI ignored, a
     * full intermediate buffer drops an escape, and a long string payload makes the string
     * unreported.
     */
    private static final int MAX_PARAMETERS = 256, MAX_INTERMEDIATES = 16, MAX_STRING = 8192;
    private enum State { GROUND, ESCAPE, ESC_INTERMEDIATE, CSI, CSI_INTERMEDIATE, CSI_IGNORE, STRING, STRING_ESCAPE }
    private final Handler handler;
    private final StringBuilder parameters = new StringBuilder(), intermediates = new StringBuilder(), payload = new StringBuilder();
    private State state = State.GROUND;
    /**
     * Holds the introducer so that the 8-bit and ESC forms of a string report the same kind to
     * Handler.string.
     */
    private char stringKind;
    /**
     * Set once the payload reaches MAX_STRING; the string is still consumed up to its terminator
     * but is never reported.
     */
    private boolean stringOverflow;
    TerminalParser(Handler handler) { this.handler = handler; }
    void accept(CharSequence input) { for (int i = 0; i < input.length(); i++) accept(input.charAt(i)); }
    void acceptUnicode(CharSequence input) {
        for (int i = 0; i < input.length(); i++) {
            char value = input.charAt(i);
            // C1 control characters are dropped from decoded Unicode input
            if (value < 0x80 || value > 0x9f) accept(value);
        }
    }
    /**
     * A string with no terminator is lost here without being reported.
     */
    void endOfInput() {
        reset();
    }
    void accept(char value) {
        // CAN and SUB cancel any sequence, even inside a string, and are not reported.
        if (value == 0x18 || value == 0x1a) { reset(); return; }
        // Inside a string, ESC moves to STRING_ESCAPE. If the next character is not '\', the
        // string is dropped and that character starts a new escape, so ESC [ inside an OSC begins
        // a CSI. Every other character, including C0 controls and DEL, goes to the payload.
        if (state == State.STRING || state == State.STRING_ESCAPE) {
            // The && binds tighter than ||, so ST ends any string kind, BEL ends only ']', and ESC
            // \ ends any kind.
            if (value == 0x9c || value == 0x07 && stringKind == ']' || state == State.STRING_ESCAPE && value == '\\') {
                if (!stringOverflow) handler.string(stringKind, payload.toString());
                reset();
            } else if (value == 0x1b) { state = State.STRING_ESCAPE; }
            else if (state == State.STRING_ESCAPE) { reset(); state = State.ESCAPE; accept(value); }
            else { appendPayload(value); state = State.STRING; }
            return;
        }
        // Outside strings, ESC always restarts and abandons a partial sequence without reporting
        // it.
        if (value == 0x1b) { reset(); state = State.ESCAPE; return; }
        if (value == 0x9c) { reset(); return; }
        // The 8-bit introducers enter the same states as their ESC forms.
        if (value == 0x9b) { startCsi(); return; }
        if (value == 0x9d) { startString(']'); return; }
        if (value == 0x90) { startString('P'); return; }
        if (value == 0x98) { startString('X'); return; }
        if (value == 0x9e) { startString('^'); return; }
        if (value == 0x9f) { startString('_'); return; }
        // DEL is reported only in GROUND; inside a sequence it is skipped and the state is kept.
        if (value == 0x7f) { if (state == State.GROUND) handler.delete(); return; }
        // Other controls are reported at once without leaving the state, so a control in the
        // middle of a CSI does not break the sequence.
        if (value < 0x20 || value >= 0x80 && value <= 0x9f) { handler.control(value); return; }
        // From here on the value is 0x20–0x7e or at least 0xa0; in GROUND all of these, non-ASCII
        // included, are text.
        switch (state) {
            case GROUND -> handler.text(value);
            case ESCAPE -> {
                if (value == '[') startCsi();
                else if (value == ']' || value == 'P' || value == 'X' || value == '^' || value == '_') startString(value);
                else if (value >= 0x20 && value <= 0x2f) { intermediates.append(value); state = State.ESC_INTERMEDIATE; }
                else if (value >= 0x30 && value <= 0x7e) { handler.escape("", value); reset(); }
                else reset();
            }
            case ESC_INTERMEDIATE -> {
                // Once MAX_INTERMEDIATES are collected, extra ones are dropped and the final byte
                // ends the sequence without dispatch.
                if (value >= 0x20 && value <= 0x2f) { if (intermediates.length() < MAX_INTERMEDIATES) intermediates.append(value); }
                else if (value >= 0x30 && value <= 0x7e) { if (intermediates.length() < MAX_INTERMEDIATES) handler.escape(intermediates.toString(), value); reset(); }
                else reset();
            }
            case CSI -> {
                if (value >= 0x30 && value <= 0x3f) {
                    // private markers (< = > ?) are only valid as the first parameter character
                    boolean misplaced = value >= 0x3c && parameters.length() > 0;
                    // For example "?25" is kept, while "1?" or a 257th parameter byte makes the
                    // parser skip to the final byte.
                    if (misplaced || parameters.length() == MAX_PARAMETERS) state = State.CSI_IGNORE; else parameters.append(value);
                }
                else if (value >= 0x20 && value <= 0x2f) { intermediates.append(value); state = State.CSI_INTERMEDIATE; }
                else finishCsi(value);
            }
            case CSI_INTERMEDIATE -> {
                // A parameter byte after an intermediate is invalid and also leads to CSI_IGNORE.
                if (value >= 0x20 && value <= 0x2f && intermediates.length() < MAX_INTERMEDIATES) intermediates.append(value);
                else if (value >= 0x40 && value <= 0x7e) finishCsi(value);
                else state = State.CSI_IGNORE;
            }
            // ESC, CAN and SUB also end an ignored sequence through the checks above.
            case CSI_IGNORE -> { if (value >= 0x40 && value <= 0x7e) reset(); }
            // The two string states return earlier, so this branch is not reached.
            default -> throw new IllegalStateException("Unexpected parser state");
        }
    }
    /**
     * Characters at or above 0xa0 arrive here from the CSI state and make the sequence ignored
     * rather than dispatched.
     */
    private void finishCsi(char finalChar) {
        if (finalChar >= 0x40 && finalChar <= 0x7e) { handler.csi(parameters.toString(), intermediates.toString(), finalChar); reset(); }
        else state = State.CSI_IGNORE;
    }
    private void startCsi() {
        reset();
        state = State.CSI;
    }
    private void startString(char kind) {
        reset();
        stringKind = kind;
        state = State.STRING;
    }
    private void appendPayload(char value) {
        if (payload.length() < MAX_STRING) payload.append(value);
        else stringOverflow = true;
    }
    /**
     * Every dispatch and abort path calls this, so each sequence starts with empty buffers;
     * stringKind is left as is because startString sets it before use.
     */
    private void reset() {
        parameters.setLength(0);
        intermediates.setLength(0);
        payload.setLength(0);
        stringOverflow = false;
        state = State.GROUND;
    }
}
