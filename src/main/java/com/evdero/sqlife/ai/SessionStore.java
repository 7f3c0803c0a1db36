/*
 * Writes a session's snapshot as one serialized object, creating the parent folders first, and
 * reads a file back, accepting only a SessionDAG as the top-level object.
 */
package com.evdero.sqlife.ai;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Saves a session DAG to a file with Java serialization and reads it back. */
final class SessionStore {
    /**
     * The filter admits classes from com.evdero packages and their subpackages and from the
     * java.base module, and rejects every other class the stream names.
     */
    private static final ObjectInputFilter STATE_CLASSES =
            ObjectInputFilter.Config.createFilter("com.evdero.**;java.base/*;!*");

    private SessionStore() {
    }

    static void save(Path path, SessionDAG session) throws IOException {
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        try (var out = new ObjectOutputStream(Files.newOutputStream(path))) {
            out.writeObject(session.snapshot());
        }
    }

    static SessionDAG load(Path path) throws IOException {
        try (var in = new ObjectInputStream(Files.newInputStream(path))) {
            in.setObjectInputFilter(STATE_CLASSES);
            // Any other top-level object, null included, gives an IOException.
            if (in.readObject() instanceof SessionDAG session) {
                return session;
            }
            throw new IOException("Invalid AI session file: " + path);
        } catch (ClassNotFoundException e) {
            throw new IOException("Unsupported AI session file: " + path, e);
        }
    }
}
