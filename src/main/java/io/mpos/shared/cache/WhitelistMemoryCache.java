/*
 * Keeps whitelist reader lists in a thread-safe map keyed by string. On put, each entry is stamped
 * with an absolute expiry time: now plus the fixed time to live. Expired entries are not swept;
 * get removes one only when it is read after expiry, so size also counts expired entries that
 * nobody has read yet.
 */
package io.mpos.shared.cache;

import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderDTO;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory whitelist cache whose entries expire a fixed time after they were put.
 */
public class WhitelistMemoryCache implements WhitelistCache {

    private final long timeToLiveMillis;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public WhitelistMemoryCache(long timeToLiveMillis) {
        this.timeToLiveMillis = timeToLiveMillis;
    }

    @Override
    public void put(String key, List<BackendWhiteListReaderDTO> data) {
        // A second put under the same key replaces the entry and restarts its lifetime. For
        // example, with a time to live of 60000 ms, a put at 1000 expires at 61000.
        entries.put(key, new Entry(data, System.currentTimeMillis() + timeToLiveMillis));
    }

    /**
     * Null when nothing is cached for the key or the entry has expired.
     */
    @Override
    public List<BackendWhiteListReaderDTO> get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // Using >= means an entry is gone from its expiry instant onward: with a time to live of
        // 0, a get in the same millisecond as the put already returns null.
        if (System.currentTimeMillis() >= entry.expiresAt) {
            entries.remove(key);
            return null;
        }
        return entry.data;
    }

    @Override
    public void clear(String key) {
        entries.remove(key);
    }

    @Override
    public int size() {
        return entries.size();
    }

    private static final class Entry {
        final List<BackendWhiteListReaderDTO> data;
        final long expiresAt;

        Entry(List<BackendWhiteListReaderDTO> data, long expiresAt) {
            this.data = data;
            this.expiresAt = expiresAt;
        }
    }
}
