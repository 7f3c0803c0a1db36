/*
 * Turns a JavaFX KeyEvent into the text a terminal application expects, or null when the key
 * produces no terminal input. The shorter overloads pass false for each missing flag and all end
 * in the five-argument pressed. That method tries, in order: keypad keys, cursor and Home/End
 * keys, F1–F4, tilde-terminated keys, and finally Enter, Backspace, Tab, Escape and control
 * characters. Modifier state is folded into the xterm parameter 1 + shift + 2·alt + 4·control.
 * paste separately normalizes clipboard text for sending.
 */
package com.evdero.sqlife.xterm;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/** Converts JavaFX keyboard events into terminal input sequences independently from the UI. */
public final class TerminalKeyboard {

    private TerminalKeyboard() {
    }

    public static String pressed(KeyEvent event, boolean cursorKeys) {
        return pressed(event, cursorKeys, false);
    }

    public static String pressed(KeyEvent event, boolean cursorKeys, boolean keypadApplication) {
        return pressed(event, cursorKeys, keypadApplication, false);
    }

    public static String pressed(
            KeyEvent event,
            boolean cursorKeys,
            boolean keypadApplication,
            boolean backarrowSendsBackspace) {
        return pressed(event, cursorKeys, keypadApplication, backarrowSendsBackspace, false);
    }

    public static String pressed(
            KeyEvent event,
            boolean cursorKeys,
            boolean keypadApplication,
            boolean backarrowSendsBackspace,
            boolean keypadKey) {
        // Any key combined with Meta produces no terminal input at all.
        if (event.isMetaDown()) {
            return null;
        }
        KeyCode code = event.getCode();
        // For example, Ctrl+Shift gives 1 + 1 + 4 = 6, so Ctrl+Shift+Up becomes ESC [1;6A.
        int modifier = 1
                + (event.isShiftDown() ? 1 : 0)
                + (event.isAltDown() ? 2 : 0)
                + (event.isControlDown() ? 4 : 0);
        // Keypad Enter and equals share KeyCodes with the main keys, so the keypadKey flag gives
        // them the SS3 finals M and X; other keys go through keypadSuffix.
        String finalByte = keypadKey && code == KeyCode.ENTER
                ? "M"
                : keypadKey && code == KeyCode.EQUALS ? "X" : keypadSuffix(code);
        if (finalByte != null) {
            if (keypadApplication) {
                // In application keypad mode the modifier goes between ESC O and the final byte;
                // for example, Alt+NUMPAD5 gives modifier 3 and so ESC O 3 u.
                return "\033O" + (modifier == 1 ? "" : modifier) + finalByte;
            }
            // KP_UP, KP_DOWN, KP_LEFT and KP_RIGHT have keypad finals but no entry here, so in
            // numeric mode they fall through to the cursor-key handling below.
            String normalKeypad = switch (code) {
                case NUMPAD0 -> "0";
                case NUMPAD1 -> "1";
                case NUMPAD2 -> "2";
                case NUMPAD3 -> "3";
                case NUMPAD4 -> "4";
                case NUMPAD5 -> "5";
                case NUMPAD6 -> "6";
                case NUMPAD7 -> "7";
                case NUMPAD8 -> "8";
                case NUMPAD9 -> "9";
                case DIVIDE -> "/";
                case MULTIPLY -> "*";
                case SUBTRACT -> "-";
                case ADD -> "+";
                case DECIMAL -> ".";
                case SEPARATOR -> ",";
                case ENTER -> "\r";
                case EQUALS -> "=";
                default -> null;
            };
            if (normalKeypad != null) {
                return event.isAltDown() ? "\033" + normalKeypad : normalKeypad;
            }
        }
        String suffix = switch (code) {
            case UP, KP_UP -> "A";
            case DOWN, KP_DOWN -> "B";
            case RIGHT, KP_RIGHT -> "C";
            case LEFT, KP_LEFT -> "D";
            case HOME -> "H";
            case END -> "F";
            default -> null;
        };
        if (suffix != null) {
            // Unmodified arrows and Home/End use SS3 when cursorKeys is set and CSI otherwise; any
            // modifier forces the CSI 1;mod form.
            return modifier == 1
                    ? (cursorKeys ? "\033O" : "\033[") + suffix
                    : "\033[1;" + modifier + suffix;
        }
        String function = switch (code) {
            case F1 -> "P";
            case F2 -> "Q";
            case F3 -> "R";
            case F4 -> "S";
            default -> null;
        };
        if (function != null) {
            // F1–F4 always use SS3 when unmodified, whatever the cursor-key mode.
            return modifier == 1
                    ? "\033O" + function
                    : "\033[1;" + modifier + function;
        }
        int tilde = switch (code) {
            case INSERT -> 2;
            case DELETE -> 3;
            case PAGE_UP -> 5;
            case PAGE_DOWN -> 6;
            case F5 -> 15;
            case F6 -> 17;
            case F7 -> 18;
            case F8 -> 19;
            case F9 -> 20;
            case F10 -> 21;
            case F11 -> 23;
            case F12 -> 24;
            default -> 0;
        };
        if (tilde != 0) {
            // For example, Shift+F5 gives modifier 2 and so ESC [15;2~, while plain Delete gives
            // ESC [3~.
            return "\033[" + tilde + (modifier == 1 ? "" : ";" + modifier) + "~";
        }
        String text = switch (code) {
            case ENTER -> "\r";
            // Control inverts the backarrow mode: BS is sent where DEL would be, and vice versa.
            case BACK_SPACE -> event.isControlDown() != backarrowSendsBackspace ? "\b" : "\177";
            // Shift+Tab sends back-tab, CSI Z; Alt still adds its ESC prefix below.
            case TAB -> event.isShiftDown() ? "\033[Z" : "\t";
            case ESCAPE -> "\033";
            default -> control(event);
        };
        // Alt is encoded as an ESC prefix on whatever text was chosen; null passes through
        // unchanged.
        return text != null && event.isAltDown() ? "\033" + text : text;
    }

    /**
     * This is true only for keys that have an application-keypad final, including the KP arrow
     * codes; Enter and equals are not included.
     */
    static boolean isKeypad(KeyCode code) {
        return keypadSuffix(code) != null;
    }

    private static String keypadSuffix(KeyCode code) {
        return switch (code) {
            case NUMPAD0 -> "p";
            case NUMPAD1 -> "q";
            case NUMPAD2, KP_DOWN -> "r";
            case NUMPAD3 -> "s";
            case NUMPAD4, KP_LEFT -> "t";
            case NUMPAD5 -> "u";
            case NUMPAD6, KP_RIGHT -> "v";
            case NUMPAD7 -> "w";
            case NUMPAD8, KP_UP -> "x";
            case NUMPAD9 -> "y";
            case DIVIDE -> "o";
            case MULTIPLY -> "j";
            case SUBTRACT -> "m";
            case ADD -> "k";
            case DECIMAL -> "n";
            case SEPARATOR -> "l";
            default -> null;
        };
    }

    /**
     * Returns a control character only while Control is held; any other key gives null.
     */
    private static String control(KeyEvent event) {
        if (!event.isControlDown()) {
            return null;
        }
        String name = event.getCode().getName();
        // Letter keys map through their one-character name: Ctrl+C gives 'C' - 'A' + 1 = 3, which
        // is ETX.
        if (name.length() == 1 && name.charAt(0) >= 'A' && name.charAt(0) <= 'Z') {
            return String.valueOf((char) (name.charAt(0) - 'A' + 1));
        }
        return switch (event.getCode()) {
            case SPACE, DIGIT2, AT -> "\000";
            case DIGIT3, OPEN_BRACKET -> "\033";
            case DIGIT4, BACK_SLASH -> "\034";
            case DIGIT5, CLOSE_BRACKET -> "\035";
            case DIGIT6, CIRCUMFLEX -> "\036";
            case DIGIT7, MINUS, UNDERSCORE -> "\037";
            case DIGIT8 -> "\177";
            default -> null;
        };
    }

    /**
     * Converts clipboard text to terminal input while keeping line breaks collapsed to carriage
     * returns and never allowing a paste to close the host's bracketed-paste sequence.
     */
    public static String paste(String text, boolean bracketed) {
        // The order of these steps matters. ESC is removed so pasted text cannot contain ESC
        // [201~. CRLF is merged before bare CR and LF are converted, so "a\r\nb\rc\n" becomes
        // "a\rb\rc\r" and not a doubled break.
        String normalized = text
                .replace("\033", "")
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .replace('\n', '\r');
        return bracketed ? "\033[200~" + normalized + "\033[201~" : normalized;
    }
}
