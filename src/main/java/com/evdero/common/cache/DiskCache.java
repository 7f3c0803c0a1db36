/*
 * Stores serializable values on disk under string keys in one append-only file, with an in-memory
 * map from each key to the byte offset of its latest record. Each record is a 4-byte key length,
 * the UTF-8 key bytes, a 4-byte value length, then the Java-serialized value; a removal appends a
 * record whose value length is TOMBSTONE. The constructor replays the file to rebuild the map and
 * cuts off any broken tail. put and remove append under the write lock and force the data to disk,
 * while get reads under the read lock through its own read-only file handle.
 */
package com.evdero.common.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.extern.slf4j.Slf4j;

/**
 * Disk-based cache using serialization to a single append-only data file.
 */
@Slf4j
public class DiskCache implements AutoCloseable {
    /**
     * Value length that marks a removal record; a real value's length is a byte-array length, so
     * it is never negative.
     */
    private static final int TOMBSTONE = -1;
    private static final String DATA_FILE = "data.dat";
    
    private final Path dataFilePath;
    /**
     * Offsets point at the record's key-length field, not at the value, so get must read past the
     * key again. A later record for the same key overwrites the entry, both during replay and in
     * put.
     */
    private final ConcurrentHashMap<String, Long> index;  // key -> position in data file
    /**
     * Orders appends, clear and close against reads; size, keySet and containsKey read the
     * concurrent map without taking it.
     */
    private final ReadWriteLock lock;
    /**
     * Not final because clear closes it and opens a new channel.
     */
    private FileChannel dataChannel;

    /**
     * Constructor.
     * @param cacheDirectory Directory to store the cache file
     */
    public DiskCache(Path cacheDirectory) throws IOException {
        this.dataFilePath = cacheDirectory.resolve(DATA_FILE);
        this.index = new ConcurrentHashMap<>();
        this.lock = new ReentrantReadWriteLock();
        
        // Create directory if needed
        Files.createDirectories(cacheDirectory);
        // Must run after createDirectories, because opening the channel with CREATE fails if the
        // parent directory does not exist.
        initializeCache();
    }

    /**
     * Initialize the cache - rebuild the index from an existing data file and open the data channel.
     */
    private void initializeCache() throws IOException {
        if (Files.exists(dataFilePath)) {
            // rebuildIndex does not open the channel, so dataChannel is still null here and the
            // check below opens it after any truncation.
            rebuildIndex();
        }
        else {
            dataChannel = FileChannel.open(dataFilePath, StandardOpenOption.CREATE, 
                StandardOpenOption.READ, StandardOpenOption.WRITE);
        }
        if (dataChannel == null || !dataChannel.isOpen()) {
            dataChannel = FileChannel.open(dataFilePath, StandardOpenOption.CREATE, 
                StandardOpenOption.READ, StandardOpenOption.WRITE);
        }
        log.info("DiskCache initialized at: {}, index size: {}", dataFilePath, index.size());
    }

    /**
     * Rebuild the index from existing data file (recovery).
     */
    private void rebuildIndex() throws IOException {
        index.clear();
        try (RandomAccessFile file = new RandomAccessFile(dataFilePath.toFile(), "rw")) {
            long position = 0;
            long fileSize = file.length();
            
            // Walks the records one by one; for example, key "ab" with a 10-byte value takes
            // 4+2+4+10 = 20 bytes, so the next record starts at position+20.
            while (position < fileSize) {
                try {
                    // Read key length and key
                    int keyLength = file.readInt();
                    byte[] keyBytes = new byte[keyLength];
                    file.readFully(keyBytes);
                    String key = new String(keyBytes, "UTF-8");
                    
                    // Read value length
                    int valueLength = file.readInt();
                    // A tombstone drops the key, and a later put record for the same key brings it
                    // back with its newer offset.
                    if (valueLength == TOMBSTONE) {
                        // Record is deleted
                        index.remove(key);
                    } else {
                        // Any negative length other than TOMBSTONE, or a value longer than the
                        // bytes left, marks a corrupt tail; the loop stops and the tail is cut
                        // below.
                        if (valueLength < 0) {
                            log.warn("Invalid object length at position {}: {}", position, valueLength);
                            break;
                        }
                        if (valueLength > fileSize - file.getFilePointer()) {
                            log.warn("Incomplete record at position {}", position);
                            break;
                        }
                        // position still holds the start of this record, captured before its key
                        // was read.
                        index.put(key, position);
                        // Skip the value bytes
                        file.skipBytes(valueLength);
                    }
                    
                    // A value cut short at the end of the file is caught above, so the pointer
                    // here is always the start of the next record.
                    position = file.getFilePointer();
                } catch (EOFException e) {
                    // Raised when readInt or readFully hits the end of the file partway through a
                    // length field or key.
                    log.warn("Unexpected end of file at position {}", position);
                    break;
                }
            }
            // Truncates to the end of the last complete record so new appends follow valid data;
            // otherwise a later replay would stop at the broken record and never reach records
            // appended after it.
            if (position < fileSize) {
                file.setLength(position);
            }
        }
        log.info("Index rebuilt with {} entries", index.size());
    }

    /**
     * Put a key-value pair into the cache.
     */
    public void put(String key, Serializable value) throws IOException {
        // Nulls are rejected because get uses null to mean absent.
        if (key == null) throw new IllegalArgumentException("Key cannot be null");
        if (value == null) throw new IllegalArgumentException("Value cannot be null");
        
        lock.writeLock().lock();
        try {
            // Serialize value
            byte[] valueBytes = serializeObject(value);
            byte[] keyBytes = key.getBytes("UTF-8");
            
            // Create buffer for the record
            ByteBuffer buffer = ByteBuffer.allocate(4 + keyBytes.length + 4 + valueBytes.length);
            buffer.putInt(keyBytes.length);        // key length
            buffer.put(keyBytes);                  // key
            buffer.putInt(valueBytes.length);      // value length
            buffer.put(valueBytes);                // value
            // flip sets the limit to the bytes put, so write sends exactly the record.
            buffer.flip();
            
            // Get current file position
            long position = dataChannel.size();
            
            // Write to file
            dataChannel.position(position);
            dataChannel.write(buffer);
            // Flushes the record's content to storage before the index is made to point at it.
            dataChannel.force(false);
            
            // Update index
            index.put(key, position);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Get a value from the cache.
     */
    public Serializable get(String key) {
        if (key == null) return null;
        
        lock.readLock().lock();
        try {
            Long position = index.get(key);
            if (position == null) {
                return null;
            }
            
            // Opens a separate handle on each call instead of moving the shared channel's
            // position, which put and remove set; the read lock keeps writers out while the record
            // is read.
            try (RandomAccessFile file = new RandomAccessFile(dataFilePath.toFile(), "r")) {
                file.seek(position);
                
                // Skip key
                int keyLength = file.readInt();
                file.readFully(new byte[keyLength]);
                
                // Read value
                int valueLength = file.readInt();
                // remove deletes the key from the index, so in practice the index does not point
                // at a tombstone; this is a guard.
                if (valueLength == TOMBSTONE) {
                    return null;
                }
                
                byte[] valueBytes = new byte[valueLength];
                file.readFully(valueBytes);
                
                return deserializeObject(valueBytes);
            } catch (IOException | ClassNotFoundException e) {
                log.error("Error reading value for key: {}", key, e);
                return null;
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Remove a key from the cache.
     */
    public void remove(String key) throws IOException {
        if (key == null) return;
        
        lock.writeLock().lock();
        try {
            // Unknown keys write nothing, so the file gains no tombstones for absent keys.
            if (!index.containsKey(key)) {
                return;
            }
            
            // Write a tombstone record
            byte[] keyBytes = key.getBytes("UTF-8");
            // Key "ab" gives a 4+2+4 = 10-byte tombstone record.
            ByteBuffer buffer = ByteBuffer.allocate(4 + keyBytes.length + 4);
            buffer.putInt(keyBytes.length);
            buffer.put(keyBytes);
            buffer.putInt(TOMBSTONE);
            buffer.flip();
            
            dataChannel.position(dataChannel.size());
            dataChannel.write(buffer);
            dataChannel.force(false);
            
            // Remove from index
            index.remove(key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Clear all data from the cache.
     */
    public void clear() throws IOException {
        lock.writeLock().lock();
        try {
            if (dataChannel != null && dataChannel.isOpen()) {
                dataChannel.close();
            }
            Files.deleteIfExists(dataFilePath);
            index.clear();
            // Reopens an empty file so that later put and remove calls still have an open channel.
            dataChannel = FileChannel.open(dataFilePath, StandardOpenOption.CREATE, 
                StandardOpenOption.READ, StandardOpenOption.WRITE);
            log.info("DiskCache cleared");
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Close the cache and release file handles.
     */
    @Override
    public void close() throws IOException {
        lock.writeLock().lock();
        try {
            // After this, put and remove fail on the closed channel, while get opens its own file
            // handle and keeps reading.
            if (dataChannel != null && dataChannel.isOpen()) {
                dataChannel.close();
            }
            log.info("DiskCache closed");
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Get the number of items in the cache.
     */
    public int size() {
        // Counts live keys only, not the records in the file, which include overwritten values and
        // tombstones.
        return index.size();
    }

    /**
     * Get all keys in the cache.
     */
    public Set<String> keySet() {
        // The view is live and shows later puts and removes, but cannot be modified through it.
        return Collections.unmodifiableSet(index.keySet());
    }

    /**
     * Check if a key exists in the cache.
     */
    public boolean containsKey(String key) {
        return index.containsKey(key);
    }

    // Serialization helpers
    private byte[] serializeObject(Serializable obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            // Closing the stream at the end of this block flushes its buffered data into bos
            // before toByteArray is called.
            oos.writeObject(obj);
        }
        return bos.toByteArray();
    }

    private Serializable deserializeObject(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try (ObjectInputStream ois = new ObjectInputStream(bis)) {
            return (Serializable) ois.readObject();
        }
    }
}
