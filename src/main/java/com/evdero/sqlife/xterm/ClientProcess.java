/*
 * A client program running on a pseudo-terminal, with master-side streams, resizing, waiting for
 * exit and closing. start picks WindowsConPtyProcess when os.name starts with Windows and
 * FfmPtyProcess otherwise.
 */
package com.evdero.sqlife.xterm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Map;

import org.jline.terminal.Size;

public interface ClientProcess extends AutoCloseable {
    InputStream getMasterInput();
    OutputStream getMasterOutput();
    void setSize(Size size) throws IOException;
    int waitFor() throws InterruptedException, IOException;
    @Override void close();

    /**
     * The charset for master-stream bytes; by default it is the caller's charset unless an
     * implementation overrides it.
     */
    default Charset transportCharset(Charset defaultCharset) {
        return defaultCharset;
    }

    static ClientProcess start(String[] command, Map<String, String> environment, Path workingDirectory, Size size) throws IOException {
        return System.getProperty("os.name").startsWith("Windows")
                ? WindowsConPtyProcess.start(command, environment, workingDirectory, size)
                : FfmPtyProcess.start(command, environment, workingDirectory, size);
    }
}
