package io.mpos.text;

import java.util.HashMap;
import java.util.Map;

/**
 * Map that can be read in both directions; each key and each value occurs once.
 */
public class BiMap<K, V> {

    private final Map<K, V> values = new HashMap<>();
    private final Map<V, K> keys = new HashMap<>();

    /**
     * Replaces an earlier pair with the same key or the same value.
     */
    public void put(K key, V value) {
        // Dropping the old value of the key and the old key of the value keeps both maps inverse.
        // For example, put(a, 1) then put(b, 1) leaves only b with 1.
        keys.remove(values.remove(key));
        values.remove(keys.remove(value));
        values.put(key, value);
        keys.put(value, key);
    }

    public V getValue(K key) {
        return values.get(key);
    }

    public K getKey(V value) {
        return keys.get(value);
    }
}
