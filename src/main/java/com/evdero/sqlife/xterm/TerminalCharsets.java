/*
 * Builds lookup tables once, during class initialization, that turn a 7-bit code into the Unicode
 * code point to draw for each designatable character set. The 94-character sets are built in code
 * from an identity ASCII table. The six 96-character sets are read from a bundled binary resource,
 * and several 94-character sets are then derived from that resource's "A" table. designate turns a
 * designation sequence into a Set, slot turns its first character into an index 0 to 3, and
 * Set.map translates one character. Any loading failure throws ExceptionInInitializerError, so the
 * class cannot initialize without the resource.
 */
package com.evdero.sqlife.xterm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * DEC VT character set designation tables. The 96-character ISO sets are loaded
 * from a bundled data resource.
 */
final class TerminalCharsets {
    /**
     * Initialized before the static block runs, and the block registers this same instance under
     * "B"; slot i holds 32 + i, so map returns the input code unchanged.
     */
    static final Set ASCII = ascii(false);
    /**
     * Both maps must be initialized above the static block, because Java runs static initializers
     * in textual order and the block writes into them. Keys are the sequence characters after the
     * first one, joined with the final character.
     */
    private static final Map<String, Set> SETS94 = new HashMap<>();
    private static final Map<String, Set> SETS96 = new HashMap<>();
    /**
     * These are the twelve codes an NRC set may replace, in the order nrc reads its replacement
     * string: replacement i goes to code NRC_POSITIONS.charAt(i), so index 0 is '#' (0x23, glyph
     * slot 3).
     */
    private static final String NRC_POSITIONS = "#@[\\]^_`{|}~";

    private TerminalCharsets() {
    }

    /**
     * Builds an identity table for codes 0x20..0x7f, where slot i draws code 32 + i. The flag
     * becomes the Set's national field, which makes map pass codes through untouched unless its
     * caller passes cp1252 as true.
     */
    private static Set ascii(boolean cp1252) {
        int[] g = new int[96];
        for (int i = 0; i < g.length; i++) {
            g[i] = 32 + i;
        }
        return new Set(g, false, cp1252);
    }

    /**
     * Builds one national set and registers it under every comma-separated selector, so aliases
     * such as "C" and "5" share one mutable Set instance. A replacement string of the wrong length
     * aborts class initialization.
     */
    private static void nrc(String symbols, String replacements) {
        if (replacements.length() != NRC_POSITIONS.length()) {
            throw new ExceptionInInitializerError("Invalid NRC data");
        }
        Set set = ascii(true);
        for (int i = 0; i < replacements.length(); i++) {
            set.glyphs[NRC_POSITIONS.charAt(i) - 32] = replacements.charAt(i);
        }
        for (String selector : symbols.split(",")) {
            SETS94.put(selector, set);
        }
    }

    /**
     * Overwrites consecutive slots starting at code first, one slot per code point rather than per
     * char. The caller must keep first + count - 1 at or below 127, or the index runs past slot
     * 95.
     */
    private static void replace(Set set, int first, String text) {
        int[] points = text.codePoints().toArray();
        for (int i = 0; i < points.length; i++) {
            set.glyphs[first - 32 + i] = points[i];
        }
    }

    static {
        SETS94.put("B", ASCII);
        Set united = ascii(false);
        // Slot 3 is code 0x23 ('#'), the only position this set changes.
        united.glyphs[3] = '\u00a3';
        SETS94.put("A", united);
        Set vt100 = ascii(false);
        // Its 31 glyphs go to slots 64..94, that is codes 0x60 through 0x7e; codes below 0x60 stay
        // ASCII.
        String vtData = "\u25c6\u2592\u2409\u240c\u240d\u240a\u00b0\u00b1\u2424\u240b\u2518\u2510\u250c\u2514\u253c\u23ba\u23bb\u2500\u23bc\u23bd\u251c\u2524\u2534\u252c\u2502\u2264\u2265\u03c0\u2260\u00a3\u00b7";
        for (int i = 0; i < vtData.length(); i++) {
            vt100.glyphs[64 + i] = vtData.charAt(i);
        }
        SETS94.put("0", vt100);
        nrc("4", "\u00a3\u00be\u0133\u00bd|^_`\u00a8\u0192\u00bc\u00b4");
        nrc("C,5", "#@\u00c4\u00d6\u00c5\u00dc_\u00e9\u00e4\u00f6\u00e5\u00fc");
        nrc("H,7", "#\u00c9\u00c4\u00d6\u00c5\u00dc_\u00e9\u00e4\u00f6\u00e5\u00fc");
        nrc("K", "#\u00a7\u00c4\u00d6\u00dc^_`\u00e4\u00f6\u00fc\u00df");
        nrc("Q,9", "#\u00e0\u00e2\u00e7\u00ea\u00ee_\u00f4\u00e9\u00f9\u00e8\u00fb");
        nrc("R,f", "\u00a3\u00e0\u00b0\u00e7\u00a7^_`\u00e9\u00f9\u00e8\u00a8");
        nrc("Y", "\u00a3\u00a7\u00b0\u00e7\u00e9^_\u00f9\u00e0\u00f2\u00e8\u00ec");
        nrc("Z", "\u00a3\u00a7\u00a1\u00d1\u00bf^_`\u00b0\u00f1\u00e7~");
        nrc("=", "\u00f9\u00e0\u00e9\u00e7\u00ea\u00ee\u00e8\u00f4\u00e4\u00f6\u00fc\u00fb");
        nrc("`,E,6", "#\u00c4\u00c6\u00d8\u00c5\u00dc_\u00e4\u00e6\u00f8\u00e5\u00fc");
        nrc("%6", "#@\u00c3\u00c7\u00d5^_`\u00e3\u00e7\u00f5~");
        nrc("%3", "#\u017d\u0160\u0110\u0106\u010c_\u017e\u0161\u0111\u0107\u010d");
        nrc("%2", "#\u0130\u015e\u00d6\u00c7\u00dc_\u011e\u015f\u00f6\u00e7\u00fc");
        // Slot 6 is code 0x26 ('&'), which is not an NRC position, so it is patched on the
        // registered instance after nrc has built it.
        SETS94.get("%2").glyphs[6] = 0x11f;
        Set greek = ascii(true);
        // These 26 code points cover codes 97..122 ('a'..'z'); every other code keeps the identity
        // mapping.
        replace(greek, 97,
                "\u0391\u0392\u0393\u0394\u0395\u0396\u0397\u0398\u0399\u039a\u039b\u039c\u039d\u03a7\u039f\u03a0\u03a1\u03a3\u03a4\u03a5\u03a6\u039e\u03a8\u03a9\ufffd\ufffd");
        SETS94.put("\">", greek);
        Set hebrew = ascii(true);
        // Codes 96..122 map to consecutive code points from 0x05d0, e.g. 96 -> 0x05d0 and 122 ->
        // 0x05ea.
        for (int i = 96; i <= 122; i++) {
            hebrew.glyphs[i - 32] = 0x05d0 + i - 96;
        }
        SETS94.put("%=", hebrew);
        Set russian = ascii(true);
        // These 31 code points cover codes 96..126.
        replace(russian, 96,
                "\u042e\u0410\u0411\u0426\u0414\u0415\u0424\u0413\u0425\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u042f\u0420\u0421\u0422\u0423\u0416\u0412\u042c\u042b\u0417\u0428\u042d\u0429\u0427");
        SETS94.put("&5", russian);
        Set jisRoman = ascii(false);
        // Slot 60 is code 0x5c ('\') and slot 94 is code 0x7e ('~').
        jisRoman.glyphs[60] = '\u00a5';
        jisRoman.glyphs[94] = '\u203e';
        SETS94.put("J", jisRoman);
        Set hankaku = ascii(false);
        // Codes 33..95 take 63 consecutive code points from 0xff61 (33 -> 0xff61, 95 -> 0xff9f);
        // codes 96..126 map to U+FFFD.
        for (int i = 33; i <= 126; i++) {
            hankaku.glyphs[i - 32] = i <= 95 ? 0xff61 + i - 33 : 0xfffd;
        }
        SETS94.put("I", hankaku);
        // This must run before the lines below, which copy the 96-set "A" out of SETS96.
        loadIso();
        // Index k of a 96-set table stands for byte 160 + k, so code - 160 picks the slot. Working
        // on a copy leaves the loaded table unchanged while this one is edited.
        int[] latin = SETS96.get("A").glyphs.clone();
        int[] undefined = {0xa4, 0xa6, 0xac, 0xad, 0xae, 0xaf, 0xb4, 0xb8, 0xbe, 0xd0, 0xde, 0xf0, 0xfe};
        for (int code : undefined) {
            latin[code - 160] = 0xfffd;
        }
        latin[8] = 0xa4;
        latin[55] = 0x152;
        latin[61] = 0x178;
        latin[87] = 0x153;
        latin[93] = 0xff;
        // Registered as a 94-character set, so map answers 0x20 itself and rejects 0x7f, and never
        // reads slots 0 and 95. "<" and "%5" share this one instance.
        Set l1 = new Set(latin, false, false);
        SETS94.put("<", l1);
        SETS94.put("%5", l1);
        // Copies the edited table. The two replace calls overwrite codes 64..95 and 96..126, while
        // codes 33..63 keep the edited values.
        Set l2 = new Set(latin.clone(), false, false);
        replace(l2, 64,
                "\u03ca\u0391\u0392\u0393\u0394\u0395\u0396\u0397\u0398\u0399\u039a\u039b\u039c\u039d\u039e\u039f\ufffd\u03a0\u03a1\u03a3\u03a4\u03a5\u03a6\u03a7\u03a8\u03a9\u03ac\u03ad\u03ae\u03af\ufffd\u03cc");
        replace(l2, 96,
                "\u03cb\u03b1\u03b2\u03b3\u03b4\u03b5\u03b6\u03b7\u03b8\u03b9\u03ba\u03bb\u03bc\u03bd\u03be\u03bf\ufffd\u03c0\u03c1\u03c3\u03c4\u03c5\u03c6\u03c7\u03c8\u03c9\u03c2\u03cd\u03ce\u0384\ufffd");
        SETS94.put("\"?", l2);
        int[] l5 = latin.clone();
        // Only indices 32..95 (codes 64..127) become U+FFFD. Slots 8, 10 and 26 are set
        // separately, and the loop then refills codes 96..122 with consecutive code points from
        // 0x05d0.
        Arrays.fill(l5, 32, l5.length, 0xfffd);
        l5[8] = 0xa8;
        l5[10] = 0xd7;
        l5[26] = 0xf7;
        for (int i = 96; i <= 122; i++) {
            l5[i - 32] = 0x05d0 + i - 96;
        }
        SETS94.put("\"4", new Set(l5, false, false));
        Set cyr = ascii(false);
        // Every slot starts as U+FFFD, so codes 33..63 draw U+FFFD. The blanked slot 0 is never
        // read, because map answers 0x20 itself for 94-sets.
        Arrays.fill(cyr.glyphs, 0xfffd);
        replace(cyr, 64,
                "\u044e\u0430\u0431\u0446\u0434\u0435\u0444\u0433\u0445\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u044f\u0440\u0441\u0442\u0443\u0436\u0432\u044c\u044b\u0437\u0448\u044d\u0449\u0447\u044a");
        replace(cyr, 96,
                "\u042e\u0410\u0411\u0426\u0414\u0415\u0424\u0413\u0425\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u042f\u0420\u0421\u0422\u0423\u0416\u0412\u042c\u042b\u0417\u0428\u042d\u0429\u0427");
        SETS94.put("&4", cyr);
        // Copies the edited table and changes seven slots, where slot = character - 32; for
        // example '(' is slot 8 and '~' is slot 94.
        Set turkish = new Set(latin.clone(), false, false);
        String special = "(.>P^p~";
        String glyphs = "\u00a8\u0130\u0131\u011e\u015e\u011f\u015f";
        for (int i = 0; i < special.length(); i++) {
            turkish.glyphs[special.charAt(i) - 32] = glyphs.charAt(i);
        }
        SETS94.put("%0", turkish);
        Set mathSymbol = ascii(false);
        replace(mathSymbol, 33,
                "\u23b7\u250c\u2500\u2320\u2321\u2502\u23a1\u23a3\u23a4\u23a6\u23a7\u23a9\u23ab\u23ad\u23a8\u23ac");
        // Codes from 49 on (slot 17 onward) take consecutive code points from
        // TerminalTechnical.FIRST. The replace at 56 runs afterwards, so it wins for any slot that
        // both write.
        for (int i = 0; i < TerminalTechnical.COUNT; i++) {
            mathSymbol.glyphs[17 + i] = TerminalTechnical.FIRST + i;
        }
        replace(mathSymbol, 56, "\ufffd\ufffd\ufffd\ufffd\u2264\u2260\u2265\u222b");
        replace(mathSymbol, 64,
                "\u2234\u221d\u221e\u00f7\u0394\u2207\u03a6\u0393\u223c\u2243\u0398\u00d7\u039b\u21d4\u21d2\u2261\u03a0\u03a8\ufffd\u03a3\ufffd\ufffd\u221a\u03a9\u039e\u03a5\u2282\u2283\u2229\u222a\u2227\u2228");
        replace(mathSymbol, 96,
                "\u00ac\u03b1\u03b2\u03c7\u03b4\u03b5\u03c6\u03b3\u03b7\u03b9\u03b8\u03ba\u03bb\ufffd\u03bd\u2202\u03c0\u03c8\u03c1\u03c3\u03c4\ufffd\u0192\u03c9\u03be\u03c5\u03b6\u2190\u2191\u2192\u2193");
        SETS94.put(">", mathSymbol);
    }

    /**
     * Reads a five-byte ASCII tag, then six tables of 96 big-endian ints in the fixed selector
     * order below; bytes after the last table are ignored. A missing resource, a wrong tag or a
     * short stream (readInt throws EOFException) becomes ExceptionInInitializerError.
     */
    private static void loadIso() {
        try (InputStream input = TerminalCharsets.class.getResourceAsStream("iso-supplemental.bin")) {
            if (input == null) {
                throw new IOException("Missing ISO charset data");
            }
            DataInputStream data = new DataInputStream(input);
            if (!new String(data.readNBytes(5), StandardCharsets.US_ASCII).equals("SLCS1")) {
                throw new IOException("Invalid ISO charset data");
            }
            String[] selectors = {"A", "B", "F", "H", "L", "M"};
            for (String selector : selectors) {
                int[] glyphs = new int[96];
                for (int i = 0; i < glyphs.length; i++) {
                    glyphs[i] = data.readInt();
                }
                SETS96.put(selector, new Set(glyphs, true, false));
            }
        } catch (IOException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * The first character picks the set size: one of "()*+" looks in SETS94 and one of "-./" looks
     * in SETS96. The rest of the sequence plus the final character forms the key, so ("(%", '6')
     * finds "%6" and ("-", 'A') finds the 96-set "A". Empty input, any other first character, or
     * an unknown key returns null.
     */
    static Set designate(String sequence, char terminal) {
        if (sequence.isEmpty()) {
            return null;
        }
        char final94 = sequence.charAt(0);
        String selector = sequence.substring(1) + terminal;
        if ("()*+".indexOf(final94) >= 0) {
            return SETS94.get(selector);
        }
        if ("-./".indexOf(final94) >= 0) {
            return SETS96.get(selector);
        }
        return null;
    }

    static int slot(char selector) {
        // Gives the position within the character's group: '(' gives 0 and '+' gives 3, while '-'
        // gives 1 and '/' gives 3. Any other character gives -1 + 1 = 0.
        int g0 = "()*+".indexOf(selector);
        return g0 >= 0 ? g0 : "-./".indexOf(selector) + 1;
    }

    /**
     * glyphs holds 96 entries, with slot i for code 0x20 + i.
     */
    record Set(int[] glyphs, boolean size96, boolean national) {
        int map(int code, boolean cp1252) {
            // A 94-set uses the table only for 0x21..0x7e, keeps 0x20 as a space and returns -1
            // otherwise; a 96-set uses it for 0x20..0x7f. A national set returns the code itself
            // unless cp1252 is true.
            if (!size96 && (code < 0x21 || code > 0x7e)) {
                return code == 0x20 ? 0x20 : -1;
            }
            if (code < 0x20 || code > 0x7f) {
                return -1;
            }
            return national && !cp1252 ? code : glyphs[code - 0x20];
        }
    }
}
