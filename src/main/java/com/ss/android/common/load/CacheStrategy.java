package com.ss.android.common.load;

/**
 * The callers' name for the LRU cache with soft references ({@link LRUWeakCache}).
 */
public class CacheStrategy<K, V> extends LRUWeakCache<K, V> {
    /**
     * capacity goes unchanged to the LRUWeakCache constructor.
     */
    public CacheStrategy(int capacity) {
        super(capacity);
    }
}
