package com.evdero.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;

/**
 * Loads translatable tip-of-the-day strings from the "tips/tip" ResourceBundle.
 * Tips are defined as tip01, tip02, ... tipNN; loading stops at the first
 * missing number. The list is refreshed only when {@link #reload()} is called.
 */
public class TipService {

    private static List<String> tips = new ArrayList<>();
    private static final Random random = new Random();

    static {
        reload();
    }

    /**
     * Re-reads the tips bundle for the current default locale and refreshes the tip list.
     * Call this after the application language changes.
     */
    public static void reload() {
        // A new list replaces the old one instead of clearing it, so readers holding the previous
        // list keep a stable copy.
        tips = new ArrayList<>();

        ResourceBundle rb;
        try {
            rb = ResourceBundle.getBundle("tips/tip", Locale.getDefault());
        } catch (MissingResourceException e) {
            try {
                // Fall back to default English bundle
                rb = ResourceBundle.getBundle("tips/tip", Locale.ENGLISH);
            } catch (MissingResourceException ex) {
                // With no bundle in either locale the list stays empty, and getTip and
                // getRandomTip return "".
                return; // no tips available
            }
        }

        int i = 1;
        while (true) {
            String key = "tip%02d".formatted(i);
            // Numbering must be contiguous: if tip03 is missing, tip04 and later are never loaded.
            if (!rb.containsKey(key)) break;
            tips.add(rb.getString(key));
            i++;
        }
    }

    public static int getTipCount() {
        return tips.size();
    }

    public static String getTip(int index) {
        if (tips.isEmpty()) return "";
        // The index wraps, so with 5 tips index 7 returns tip 2; a negative index still throws.
        return tips.get(index % tips.size());
    }

    public static String getRandomTip() {
        if (tips.isEmpty()) return "";
        return tips.get(random.nextInt(tips.size()));
    }
}
