/*
 * Keeps an observable list of favorite paths, each with an editable title, and writes the whole
 * list to a properties file under ~/.sqlife after every add, remove or rename. The scope picks the
 * file: "local" uses a fixed file name, and any other scope gets a file named after a hash of the
 * scope. setScope reloads the list only when that file changes. Entries are stored as
 * favorite.N.title and favorite.N.path in list order, and are read back until the first missing
 * index.
 */
package com.evdero.sqlife.component;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Persists favorite local paths for the current connection together with a local,
 * mutable display title.
 */
final class FavoritePathStore {

    /**
     * Records compare by title and path, so remove and indexOf match only an entry that is
     * identical in both fields.
     */
    record FavoritePath(String title, String path) {
    }

    private static final Path STORE_DIR = Path.of(System.getProperty("user.home"), ".sqlife");
    private static final Path LOCAL_STORE = STORE_DIR.resolve("favorite-paths.properties");
    private final ObservableList<FavoritePath> items;
    private Path store;

    /**
     * A missing or unreadable store file yields an empty list rather than an error.
     */
    FavoritePathStore(String scope) {
        store = storeFor(scope);
        items = FXCollections.observableArrayList(load(store));
    }

    ObservableList<FavoritePath> items() {
        return items;
    }

    void setScope(String scope) {
        Path nextStore = storeFor(scope);
        // The same file means the in-memory list is kept as is, with no reload from disk.
        if (store.equals(nextStore)) return;
        store = nextStore;
        items.setAll(load(store));
    }

    /**
     * Null or blank paths are ignored, and so is a path already present under any title. A new
     * entry is titled with its last path element.
     */
    void add(String path) {
        if (path != null && !path.isBlank()
                && items.stream().noneMatch(favorite -> favorite.path().equals(path))) {
            items.add(new FavoritePath(displayName(path), path));
            save();
        }
    }

    void remove(FavoritePath favorite) {
        if (items.remove(favorite)) save();
    }

    /**
     * Records are immutable, so the entry is replaced at the same index with a trimmed title,
     * which keeps its position in the list.
     */
    void rename(FavoritePath favorite, String title) {
        if (favorite == null || title == null || title.isBlank()) return;

        int index = items.indexOf(favorite);
        if (index >= 0) {
            items.set(index, new FavoritePath(title.trim(), favorite.path()));
            save();
        }
    }

    private static List<FavoritePath> load(Path store) {
        var properties = new Properties();
        try (var input = Files.newInputStream(store)) {
            properties.load(input);
        } catch (IOException ignored) {
            return List.of();
        }

        var loaded = new ArrayList<FavoritePath>();
        // Stops at the first index with no path, so keys 0, 1 and 3 load only entries 0 and 1. A
        // missing title falls back to the path's file name.
        for (int i = 0; ; i++) {
            var path = properties.getProperty("favorite." + i + ".path");
            if (path == null) break;
            var title = properties.getProperty("favorite." + i + ".title", displayName(path));
            loaded.add(new FavoritePath(title, path));
        }
        return loaded;
    }

    private void save() {
        var properties = new Properties();
        for (int i = 0; i < items.size(); i++) {
            var favorite = items.get(i);
            properties.setProperty("favorite." + i + ".title", favorite.title());
            properties.setProperty("favorite." + i + ".path", favorite.path());
        }

        try {
            Files.createDirectories(store.getParent());
            // Truncating drops keys of removed entries that a shorter list no longer writes.
            try (var output = Files.newOutputStream(store, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                properties.store(output, "SQLife favorite paths");
            }
        } catch (IOException ignored) {
            // Write failures are ignored.
        }
    }

    /**
     * A root path such as "/" has no file name, so the full path is used as the title.
     */
    private static String displayName(String path) {
        Path fileName = Path.of(path).getFileName();
        return fileName == null ? path : fileName.toString();
    }

    private static Path storeFor(String scope) {
        if ("local".equals(scope)) return LOCAL_STORE;
        return STORE_DIR.resolve("favorite-paths-" + hash(scope) + ".properties");
    }

    /**
     * Takes the first 8 bytes of the SHA-256 digest as 16 lowercase hex characters. If SHA-256 is
     * unavailable, it falls back to the hex of String.hashCode.
     */
    private static String hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                result.append(String.format("%02x", bytes[i]));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(value.hashCode());
        }
    }
}
