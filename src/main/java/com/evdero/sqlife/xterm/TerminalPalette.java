/*
 * Holds 256 indexed colors plus the default foreground and background as 0xRRGGBB ints. A cell
 * color is a direct RGB value, one of two negative values standing for the defaults, or an index
 * tagged by indexed(); resolve turns each form into RGB using the current table. reset rebuilds
 * xterm's standard table: 16 ANSI colors, a 6×6×6 color cube and a 24-step gray ramp. parse and
 * report convert between OSC color texts and these ints.
 */
package com.evdero.sqlife.xterm;

import java.util.Locale;

/** Dynamic xterm palette plus OSC 4/10/11 color parsing and reporting. */
final class TerminalPalette {

    static final int DEFAULT_FG = -1;
    static final int DEFAULT_BG = -2;
    /**
     * 0x01000000 sits just above the 24-bit RGB range, so tagged indices cannot collide with
     * direct colors.
     */
    private static final int INDEXED = 0x0100_0000;
    private static final int[] ANSI = {
        0, 0xcd3131, 0x0dbc79, 0xe5e510, 0x2472c8, 0xbc3fbc, 0x11a8cd, 0xe5e5e5,
        0x666666, 0xf14c4c, 0x23d18b, 0xf5f543, 0x3b8eea, 0xd670d6, 0x29b8db, 0xffffff
    };

    private final int[] colors = new int[256];
    private int foreground = 0xd3d3d3;
    private int background = 0x000000;

    TerminalPalette() {
        reset();
    }

    static int indexed(int index) {
        return INDEXED + index;
    }

    int resolve(int color) {
        if (color == DEFAULT_FG) {
            return foreground;
        }
        if (color == DEFAULT_BG) {
            return background;
        }
        // Values outside INDEXED..INDEXED+255 are returned unchanged as direct RGB.
        return color >= INDEXED && color < INDEXED + 256 ? colors[color - INDEXED] : color;
    }

    void set(int index, int color) {
        // index must be 0–255; any other value throws ArrayIndexOutOfBoundsException.
        colors[index] = color;
    }

    void setDefault(boolean foreground, int color) {
        if (foreground) {
            this.foreground = color;
        } else {
            background = color;
        }
    }

    void resetDefault(boolean foreground) {
        setDefault(foreground, foreground ? 0xd3d3d3 : 0x000000);
    }

    void reset(int index) {
        colors[index] = initial(index);
    }

    void reset() {
        for (int i = 0; i < colors.length; i++) {
            reset(i);
        }
        resetDefault(true);
        resetDefault(false);
    }

    private static int initial(int index) {
        if (index < 16) {
            return ANSI[index];
        }
        if (index < 232) {
            // Cube example: index 196 gives offset 180 and levels 5, 0, 0, which come out as
            // 0xff0000.
            int offset = index - 16;
            return component(offset / 36) << 16 | component((offset / 6) % 6) << 8
                    | component(offset % 6);
        }
        // Gray example: index 232 gives channel 8 and index 255 gives 238; multiplying by 65,793
        // (0x010101) copies the channel into all three bytes, so 8 becomes 0x080808.
        int channel = 8 + (index - 232) * 10;
        return (channel * 65_793);
    }

    private static int component(int level) {
        // Levels 0 to 5 map to 0, 95, 135, 175, 215 and 255.
        return level == 0 ? 0 : 55 + level * 40;
    }

    /** Accepts xterm-style {@code #rgb} through {@code #rrrrggggbbbb} and {@code rgb:}. */
    static Integer parse(String specification) {
        try {
            if (specification.startsWith("#")) {
                int length = specification.length() - 1;
                if (length != 3 && length != 6 && length != 9 && length != 12) {
                    return null;
                }
                // Each channel gets a third of the digits; for example, "#abc" yields one hex
                // digit per channel.
                int width = length / 3;
                return hex(specification.substring(1, 1 + width)) << 16
                        | hex(specification.substring(1 + width, 1 + 2 * width)) << 8
                        | hex(specification.substring(1 + 2 * width));
            }
            if (!specification.startsWith("rgb:")) {
                return null;
            }
            // A limit of -1 keeps trailing empty parts, so "rgb:ff/ff/" still splits into three
            // parts and its empty component is then rejected by hex.
            String[] parts = specification.substring(4).split("/", -1);
            if (parts.length != 3) {
                return null;
            }
            return hex(parts[0]) << 16 | hex(parts[1]) << 8 | hex(parts[2]);
        } catch (IllegalArgumentException ignored) {
            // Any component that hex rejects makes the whole specification unparseable.
            return null;
        }
    }

    private static int hex(String value) {
        if (value.length() < 1 || value.length() > 4 || !value.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid color component");
        }
        int scalar = Integer.parseInt(value, 16);
        int maximum = (1 << value.length() * 4) - 1;
        // Scales 1 to 4 hex digits to 8 bits with rounding: "f" gives (15·255 + 7) / 15 = 255, "8"
        // gives 2047 / 15 = 136, and "ffff" gives 255.
        return (scalar * 255 + maximum / 2) / maximum;
    }

    /** Formats a color in xterm's full 16-bit-per-channel {@code rgb:} report form. */
    static String report(int color) {
        // Multiplying by 257 widens 8 bits to 16: 0xff becomes 0xffff and 0x80 becomes 0x8080.
        return String.format(
                Locale.ROOT,
                "rgb:%04x/%04x/%04x",
                ((color >> 16) & 0xff) * 257,
                ((color >> 8) & 0xff) * 257,
                (color & 0xff) * 257);
    }
}
