package com.evdero.sqlife.utils;

import com.evdero.control.CodeArea;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Reading and writing editor content.
 */
public final class EditorFiles {

    private EditorFiles() {
    }

    /**
     * Writes the editor text to the path in the given charset, replacing the file.
     */
    public static void save(CodeArea area, Path path, Charset charset) throws IOException {
        // The text is written as held, so line separators are not converted. Characters the
        // charset cannot encode make this throw instead of being replaced.
        Files.writeString(path, area.getText(), charset);
    }

    /**
     * SHA-256 of the editor text in UTF-8, as lowercase hex; the same text saved as UTF-8 gives
     * the file's checksum.
     */
    public static String checksum(CodeArea area) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The hash covers the in-memory text. A file saved in another charset or with other line
        // endings has a different checksum.
        return HexFormat.of().formatHex(digest.digest(area.getText().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Wraps a reader so that "\r\n" and a lone "\r" both come out as "\n".
     */
    public static Reader normalizeNewlines(Reader in) {
        return new Reader() {
            // -2 means nothing is held back. -1 may be held: it records an end of input found
            // while looking past a "\r".
            private int pending = -2;

            private int next() throws IOException {
                if (pending != -2) {
                    int c = pending;
                    pending = -2;
                    return c;
                }
                return in.read();
            }

            @Override
            public int read(char[] cbuf, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                int n = 0;
                while (n < len) {
                    // Only the first character may block; afterwards stop when no more is ready.
                    if (n > 0 && pending == -2 && !in.ready()) {
                        break;
                    }
                    int c = next();
                    if (c == -1) {
                        break;
                    }
                    if (c == '\r') {
                        // Looks one character past "\r". Example: "a\rb" comes out as "a\nb" and
                        // "a\r\nb" as "a\nb".
                        int d = next();
                        if (d != '\n') {
                            // The character after a lone "\r", or -1 at end of input, is returned
                            // by the next call to next().
                            pending = d;
                        }
                        c = '\n';
                    }
                    cbuf[off + n++] = (char) c;
                }
                // len is at least 1 here, so 0 characters read can only mean end of input.
                return n == 0 ? -1 : n;
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        };
    }
}
