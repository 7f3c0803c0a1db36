package com.evdero.common.cache;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/**
 * Wrapper for DiskCache with typed access.
 *
 * @param <K> Key type
 * @param <V> Value type
 */
@Slf4j
public class DiskCacheWrapper<K, V extends Serializable> {
    private final DiskCache diskCache;
    private final Function<K, V> loader;

    /**
     * Constructor.
     * @param cacheDirectory Directory to store the cache
     * @param loader Optional function to load values on cache miss
     */
    public DiskCacheWrapper(Path cacheDirectory, Function<K, V> loader) throws IOException {
        this.diskCache = new DiskCache(cacheDirectory);
        this.loader = loader;
    }

    /**
     * Get a value from the cache, loading if necessary.
     * @param key The key
     * @return The value or null
     */
    @SuppressWarnings("unchecked")
    public V get(K key) {
        if (key == null) return null;
        
        // Keys are stored by toString(), so two distinct keys with the same string form share one
        // entry.
        String stringKey = key.toString();
        
        // Try to get from cache
        Serializable value = diskCache.get(stringKey);
        
        // If not found and loader exists, load it
        if (value == null && loader != null) {
            // A null result from the loader is not cached, so the loader runs again on the next
            // miss.
            value = loader.apply(key);
            if (value != null) {
                try {
                    put(key, (V) value);
                } catch (IOException e) {
                    // A write failure is only logged; the loaded value is still returned to the
                    // caller.
                    log.error("Failed to cache loaded value for key: {}", key, e);
                }
            }
        }
        
        return (V) value;
    }

    /**
     * Get a value without loading if not present.
     */
    @SuppressWarnings("unchecked")
    public V getIfPresent(K key) {
        if (key == null) return null;
        return (V) diskCache.get(key.toString());
    }

    /**
     * Put a value in the cache.
     */
    public void put(K key, V value) throws IOException {
        // Null keys or values are ignored silently rather than rejected the way DiskCache.put
        // rejects them.
        if (key == null || value == null) return;
        diskCache.put(key.toString(), value);
    }

    /**
     * Invalidate a key.
     */
    public void invalidate(K key) throws IOException {
        if (key == null) return;
        diskCache.remove(key.toString());
    }

    /**
     * Clear all cached values.
     */
    public void clear() throws IOException {
        diskCache.clear();
    }

    /**
     * Close the cache.
     */
    public void close() throws IOException {
        diskCache.close();
    }

    /**
     * Get cache size.
     */
    public int size() {
        return diskCache.size();
    }
}
