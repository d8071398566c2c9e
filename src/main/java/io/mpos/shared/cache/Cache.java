/*
 * A keyed cache contract: store, fetch, remove one key and count the entries.
 */
package io.mpos.shared.cache;

public interface Cache<K,V> {
	void put(K key, V data);
	V get(K key);
	void clear(K key);
	int size();
}
