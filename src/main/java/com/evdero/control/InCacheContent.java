package com.evdero.control;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Text read from a file into the disk cache (~/.sqlife/cache) in the background, so the reader
 * thread never holds the whole text in memory; a cache-backed {@link CodeArea} takes it with
 * {@link CodeArea#loadCache(InCacheContent)}. Closing it deletes the cache file.
 */
public class InCacheContent implements AutoCloseable {

  /**
   * Resolved once from user.home when the class loads, so later changes to that property are not
   * seen.
   */
  private static final Path CACHE_DIR = Path.of(System.getProperty("user.home"), ".sqlife", "cache");

  private Path file;
  private final long length;

  /** Copies all characters of the reader into a new cache file. */
  public InCacheContent(Reader reader) throws IOException {
    Files.createDirectories(CACHE_DIR);
    // Each instance gets its own temp file, so several contents can be cached side by side.
    file = Files.createTempFile(CACHE_DIR, "content-", ".txt");
    long count = 0;
    // Written in UTF-16LE, and openReader reads with the same charset; the two must stay in step.
    try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_16LE)) {
      char[] buffer = new char[8192];
      int read;
      while ((read = reader.read(buffer)) != -1) {
        writer.write(buffer, 0, read);
        // Counts chars (UTF-16 units), not bytes or code points. It is a long so that texts longer
        // than Integer.MAX_VALUE still count.
        count += read;
      }
    } catch (IOException | RuntimeException e) {
      // On any failure the half-written file is removed before rethrowing, so it does not linger
      // in the cache.
      Files.deleteIfExists(file);
      throw e;
    }
    length = count;
  }

  /** Free bytes in the cache directory (or the nearest existing parent). */
  public static long getCacheUsableSpace() throws IOException {
    Path dir = CACHE_DIR;
    // getFileStore needs an existing path, and the cache directory may not exist before the first
    // content is cached.
    while (dir != null && !Files.exists(dir)) {
      dir = dir.getParent();
    }
    // The home directory is used only when no ancestor of the cache directory exists.
    return Files.getFileStore(dir != null ? dir : Path.of(System.getProperty("user.home")))
        .getUsableSpace();
  }

  /** Number of characters held. */
  public long length() {
    return length;
  }

  /** Reads the cached characters back. */
  public Reader openReader() {
    // After close the file is gone, so reading is refused.
    if (file == null) {
      throw new IllegalStateException("Content closed");
    }
    try {
      return new BufferedReader(Files.newBufferedReader(file, StandardCharsets.UTF_16LE));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void close() {
    // Closing twice does nothing. The field is cleared only after a successful delete, so a failed
    // delete can be retried.
    if (file != null) {
      try {
        Files.deleteIfExists(file);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      file = null;
    }
  }
}
