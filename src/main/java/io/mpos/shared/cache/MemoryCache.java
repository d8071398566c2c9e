/*
 * Keeps values in a HashMap where each entry has a fixed lifetime. put stores the current time
 * plus the expiry, and get removes an entry and returns null once that moment has passed. Expired
 * entries are removed only when they are read, so size can still count stale ones.
 */
package io.mpos.shared.cache;

import io.mpos.shared.helper.Log;

import java.util.HashMap;
import java.util.Map;

public class MemoryCache<K, V> implements Cache<K, V> {
    private static final String TAG = "Cache";
    Map<K, CacheEntry> mData = new HashMap<K, CacheEntry>();

    long mExpiry;

    /**
     * The expiry is in milliseconds and is added to System.currentTimeMillis. For example, 60000
     * keeps each entry for one minute after its put.
     */
    public MemoryCache(long mExpiry) {
        this.mExpiry = mExpiry;
    }

    @Override
    public void put(K key, V data) {
        if(mData.containsKey(key)) {
            mData.remove(key);
        }
        Log.d(TAG, "put=" + key + " expires=" + String.valueOf(System.currentTimeMillis() + mExpiry));
        CacheEntry entry = new CacheEntry(System.currentTimeMillis() + mExpiry, data);
        mData.put(key, entry);
    }

    @Override
    public V get(K key) {
        if(!mData.containsKey(key)) {
            return null;
        }
        else {
            CacheEntry entry = mData.get(key);
            // The comparison is strict, so an entry read at exactly its expiry millisecond is
            // still returned.
            if(System.currentTimeMillis() > entry.timestamp) {
                mData.remove(key);
                return null;
            }
            else {
                return entry.v;
            }
        }
    }

    @Override
    public void clear(K key) {
        mData.remove(key);
    }

    @Override
    public int size() {
        return mData.size();
    }

    class CacheEntry {
        CacheEntry(long timestamp, V v) {
            this.timestamp = timestamp;
            this.v = v;
        }
        /**
         * The absolute time the entry expires, not the time it was created.
         */
        long timestamp;
        V v;
    }

}
