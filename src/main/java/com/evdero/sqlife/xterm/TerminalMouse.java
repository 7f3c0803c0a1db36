/*
 * Builds the bytes for one mouse event, or null when the tracking type does not report it or the
 * coordinates do not fit the encoding. type chooses which events are reported. encoding chooses
 * the format: SGR (1006), urxvt (1015), UTF-8 (1005), or the default byte format.
 */
package com.evdero.sqlife.xterm;

import java.nio.charset.StandardCharsets;

/** Encodes standard X10, UTF-8, urxvt and SGR mouse reports. */
final class TerminalMouse {

    private TerminalMouse() {
    }

    static byte[] encode(
            int type,
            int encoding,
            int button,
            int x,
            int y,
            boolean release,
            boolean motion,
            boolean shift,
            boolean alt,
            boolean control) {
        // Accepts button -1 (no button, used only for motion), 0–2, and wheel codes 64 and 65; x
        // and y are 1-based, and an event cannot be both a release and a motion.
        if (type == 0 || x < 1 || y < 1 || button < -1 || button > 2
                && button != 64 && button != 65 || release && motion) {
            return null;
        }
        boolean wheel = button == 64 || button == 65;
        if (wheel && (release || motion) || release && button < 0) {
            return null;
        }
        // Type 9 reports presses only, and the report below adds no modifier bits for it.
        if (type == 9 && (release || motion)) {
            return null;
        }
        // Type 1000 reports no motion, 1002 reports motion only while a button is held, and any
        // other type reports all motion.
        if (motion && (type == 1000 || type == 1002 && button < 0)) {
            return null;
        }
        if (!motion && button < 0) {
            return null;
        }
        // Except in SGR, a release reports button code 3; for example, a left-button drag with
        // Shift gives 0 + 32 + 4 = 36.
        int report = (release && encoding != 1006 ? 3 : button < 0 ? 3 : button)
                + (motion ? 32 : 0)
                + (type == 9 ? 0 : (shift ? 4 : 0) + (alt ? 8 : 0) + (control ? 16 : 0));
        if (encoding == 1006) {
            // SGR keeps the real button number and marks a release with a final 'm'.
            return ("\033[<" + report + ";" + x + ";" + y + (release ? "m" : "M"))
                    .getBytes(StandardCharsets.US_ASCII);
        }
        if (encoding == 1015) {
            return ("\033[" + (report + 32) + ";" + x + ";" + y + "M")
                    .getBytes(StandardCharsets.US_ASCII);
        }
        if (encoding == 1005) {
            // 2015 + 32 = 2047, the largest code point UTF-8 writes in two bytes.
            if (x > 2015 || y > 2015) {
                return null;
            }
            return ("\033[M" + (char) (report + 32) + (char) (x + 32) + (char) (y + 32))
                    .getBytes(StandardCharsets.UTF_8);
        }
        // 223 + 32 = 255, the largest value one byte can hold.
        if (x > 223 || y > 223) {
            return null;
        }
        return new byte[] {
            (byte) 27, (byte) '[', (byte) 'M',
            (byte) (report + 32), (byte) (x + 32), (byte) (y + 32)
        };
    }
}
