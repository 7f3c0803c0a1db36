package com.evdero.common.utils;

import lombok.extern.slf4j.Slf4j;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * File and class-path resource helpers. "Context" files are class-path resources looked up by
 * name through the thread's context class loader (e.g. {@code "version.sql"}).
 */
@Slf4j
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The context class loader can be null, for example on a thread attached from native code, so
     * this falls back to the loader that defined this class.
     */
    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : FileUtils.class.getClassLoader();
    }

    /** Opens a class-path resource; null when it does not exist. */
    public static InputStream getInputStream(String name) {
        // Class loaders take resource names without a leading slash, so "/version.sql" and
        // "version.sql" find the same resource.
        String resource = name.startsWith("/") ? name.substring(1) : name;
        InputStream in = loader().getResourceAsStream(resource);
        // The context loader may not see this library's own resources, so the defining loader gets
        // a second try before null is returned.
        return in != null ? in : FileUtils.class.getClassLoader().getResourceAsStream(resource);
    }

    /** Reads a class-path resource as UTF-8 text; null when it is missing or unreadable. */
    public static String readContextFile(String name) {
        try (InputStream in = getInputStream(name)) {
            if (in == null) {
                log.warn("Resource {} not found", name);
                return null;
            }
            // The whole resource is read into memory at once; malformed UTF-8 bytes become
            // replacement characters instead of failing.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Failed to read resource {}", name, e);
            return null;
        }
    }

    /**
     * Digest of a file's bytes as lower-case hex.
     *
     * @param algorithm digest name, e.g. {@code "SHA-256"}
     * @param path      file path
     */
    public static String getFileChecksum(String algorithm, String path) throws NoSuchAlgorithmException, IOException {
        // An unknown algorithm name throws here, before the file is opened.
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            // The file is read in 8 KB chunks, so a large file is never held in memory whole.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
