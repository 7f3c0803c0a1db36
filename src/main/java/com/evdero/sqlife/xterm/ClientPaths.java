/*
 * Turns typed paths or file: URIs into absolute, normalized Path objects, with Windows slash
 * handling chosen from os.name.
 */
package com.evdero.sqlife.xterm;

import java.nio.file.Path;

public final class ClientPaths {
    private ClientPaths() {
    }

    public static Path path(String value) {
        return Path.of(normalize(value, System.getProperty("os.name").startsWith("Windows"))).toAbsolutePath().normalize();
    }

    static String normalize(String value, boolean windows) {
        String text = value.strip();
        if (text.startsWith("file:")) {
            text = text.substring(5);
            if (windows) {
                text = text.replaceFirst("^/+(?=[A-Za-z]:)", "");
            }
        }
        if (!windows) {
            return text;
        }
        text = text.replace('/', '\\');
        boolean unc = text.startsWith("\\\\");
        text = text.replaceAll("\\\\+", "\\\\");
        return unc ? "\\" + text : text;
    }
}
