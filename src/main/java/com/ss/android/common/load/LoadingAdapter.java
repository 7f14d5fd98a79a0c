package com.ss.android.common.load;

import android.widget.BaseAdapter;

/**
 * this base adapter focus on async loading. an async loader {@link AsyncLoader} and
 * a cache are bundled.
 *
 * @param <E> extra info
 * @param <V> view
 * @param <R> data type the adapter needed
 */
public abstract class LoadingAdapter<K, T, E, V, R> extends BaseAdapter
                                                    implements LoadingActivity.LifeCycleMoniter,
                                                    AsyncLoader.LoaderProxy<K, T, E, V, R>
{
    protected ICache<K, R> mCache;
    protected AsyncLoader<K, T, E, V, R> mLoader;
    protected boolean mActive;

    
    /**
     * cacheCap must be at least 2, or the cache constructor throws.
     */
    public LoadingAdapter(int cacheCap, int loaderCap, int loaderMaxLoadingNumber) {
        mCache = new LRUWeakCache<K, R>(cacheCap);
        mLoader = new AsyncLoader<K, T, E, V, R>(loaderCap, loaderMaxLoadingNumber, this);
    }

    
    protected void startBuffering(K key, T param, E extra) {
        if (key == null) {
            return;
        }
        // The loader is asked only on a cache miss; a null key is ignored.
        R data = mCache.get(key);
        if (data == null) {
            mLoader.loadData(key, param, extra, null);
        }
    }

    /**
     * Clears the cache and stops the loader.
     */
    public void onDestroy() {
        mCache.clear();
        mLoader.stop();
    }

    /**
     * Marks the adapter inactive and pauses loading; onResume reverses both.
     */
    public void onStop() {
        mActive = false;
        mCache.release();
        mLoader.pause();
    }
    
    public void onPause() {
    }
    
    public void onResume() {
        mActive = true;
        mLoader.resume();
    }
    
    public void resetLoader() {
        mLoader.invalidate();
    }
}
