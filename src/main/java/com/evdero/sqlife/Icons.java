package com.evdero.sqlife;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Builds the font icons shown on menus, buttons, tabs and cells. Every icon carries the "icon"
 * style class, so the stylesheets size and colour them for each theme.
 */
public final class Icons {

    private Icons() {
    }

    public static FontIcon of(Ikon ikon) {
        FontIcon icon = new FontIcon(ikon);
        // Stylesheets size and colour icons through this class, so both factories must add it.
        icon.getStyleClass().add("icon");
        return icon;
    }

    /**
     * Takes an icon literal such as "mdi2c-close".
     */
    public static FontIcon of(String iconCode) {
        FontIcon icon = new FontIcon(iconCode);
        icon.getStyleClass().add("icon");
        return icon;
    }

    /**
     * Swaps the glyph of an icon already on screen, keeping its size and colour.
     */
    public static void setCode(FontIcon icon, Ikon ikon) {
        // The same node keeps its style class and properties; only the glyph changes.
        icon.setIconCode(ikon);
    }
}
