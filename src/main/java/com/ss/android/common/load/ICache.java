package com.ss.android.common.load;

/**
 * A memory cache of loaded data, keyed like the loader that fills it.
 */
public interface ICache<K, V> {
    V get(K key);

    void put(K key, V value);

    /**
     * Puts a value that the cache may drop first, e.g. while its screen is stopped.
     */
    void putWeak(K key, V value);

    /**
     * MultiLoadingAdapter calls this from onDestroy, and release from onStop.
     */
    void clear();

    /**
     * Lets go of what the cache need not hold while its screen is stopped.
     */
    void release();
}
