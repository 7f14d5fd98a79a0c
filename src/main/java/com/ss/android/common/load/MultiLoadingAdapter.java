package com.ss.android.common.load;

import android.widget.BaseAdapter;

/**
 * The {@link LoadingAdapter} over a {@link MultiAsyncLoader}: rows asking for the same key share
 * one load.
 *
 * @param <E> extra info
 * @param <V> view
 * @param <R> data type the adapter needed
 */
public abstract class MultiLoadingAdapter<K, T, E, V, R> extends BaseAdapter
                                                    implements LoadingActivity.LifeCycleMoniter,
                                                    MultiAsyncLoader.LoaderProxy<K, T, E, V, R>
{
    protected ICache<K, R> mCache;
    protected MultiAsyncLoader<K, T, E, V, R> mLoader;

    /**
     * cacheCap must be at least 2, or the cache constructor throws.
     */
    public MultiLoadingAdapter(int cacheCap, int loaderCap, int loaderMaxLoadingNumber) {
        mCache = new LRUWeakCache<K, R>(cacheCap);
        mLoader = new MultiAsyncLoader<K, T, E, V, R>(loaderCap, loaderMaxLoadingNumber, this);
    }

    public void onDestroy() {
        mCache.clear();
        mLoader.stop();
    }

    /**
     * On stop the cache lets go of what it need not hold and loading pauses; onResume restarts
     * loading and onPause changes nothing.
     */
    public void onStop() {
        mCache.release();
        mLoader.pause();
    }

    public void onPause() {
    }

    public void onResume() {
        mLoader.resume();
    }

    /**
     * Pending targets are forgotten; the cache keeps its data.
     */
    public void resetLoader() {
        mLoader.invalidate();
    }
}
