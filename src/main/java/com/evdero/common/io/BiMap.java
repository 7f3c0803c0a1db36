/*
 * Keeps a forward and a reverse HashMap in step, so each key maps to one value and each value to
 * one key. Every mutator updates both maps.
 */
package com.evdero.common.io;

import java.util.HashMap;
import java.util.Map;

/**
 * Minimal bidirectional map supporting O(1) forward and reverse lookups.
 */
public
class BiMap<K, V> {
    private final Map< K, V > fwd = new HashMap<>();
    private final Map< V, K > rev = new HashMap<>();

    /**
     * Keeps the mapping one-to-one: the key's old value loses its reverse entry, and a different
     * key already holding this value loses its forward entry. For example, put(a,1) then put(b,1)
     * leaves get(a) null and getKey(1) equal to b. Returns the key's previous value.
     */
    public V put(K key, V value) {
        V old = fwd.put(key, value);
        if (old != null) {
            rev.remove(old);
        }
        K oldKey = rev.put(value, key);
        if (oldKey != null && !oldKey.equals(key)) {
            fwd.remove(oldKey);
        }
        return old;
    }

    public V get(K key) {
        return fwd.get(key);
    }

    public K getKey(V value) {
        return rev.get(value);
    }

    public V remove(K key) {
        V v = fwd.remove(key);
        if (v != null) {
            rev.remove(v);
        }
        return v;
    }

    public K removeValue(V value) {
        K k = rev.remove(value);
        if (k != null) {
            fwd.remove(k);
        }
        return k;
    }

    public boolean containsValue(V value) {
        return rev.containsKey(value);
    }

    public boolean isEmpty() {
        return fwd.isEmpty();
    }
}
