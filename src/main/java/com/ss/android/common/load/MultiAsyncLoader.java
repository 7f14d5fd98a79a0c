package com.ss.android.common.load;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An {@link AsyncLoader} that merges the requests of one key: the key is loaded once and the
 * result goes to every target that asked for it meanwhile. Call it on the UI thread.
 */
public class MultiAsyncLoader<K, T, E, V, R> implements AsyncLoader.LoaderProxy<K, T, E, Set<V>, R> {

    public interface LoaderProxy<K, T, E, V, R> extends AsyncLoader.LoaderProxy<K, T, E, Set<V>, R> {
    }

    public static final int DEFAULT_CAPACITY = 16;
    public static final int DEFAULT_WORKERS = 2;

    private final LoaderProxy<K, T, E, V, R> mProxy;
    private final AsyncLoader<K, T, E, Set<V>, R> mLoader;
    // targets of the request of each key
    private final HashMap<K, Set<V>> mTargets = new HashMap<K, Set<V>>();

    public MultiAsyncLoader(int capacity, int maxWorkers, LoaderProxy<K, T, E, V, R> proxy) {
        mProxy = proxy;
        mLoader = new AsyncLoader<K, T, E, Set<V>, R>(capacity, maxWorkers, this);
    }

    public MultiAsyncLoader(LoaderProxy<K, T, E, V, R> proxy) {
        this(DEFAULT_CAPACITY, DEFAULT_WORKERS, proxy);
    }

    public void loadData(K key, T param, E extra, V target) {
        Set<V> targets = mTargets.get(key);
        // A request dropped from the full queue or invalidated is made again.
        if (targets == null || !mLoader.isInQueue(key)) {
            // A fresh set each time, so an older request still running keeps its own set and its
            // own targets.
            targets = new HashSet<V>();
            mTargets.put(key, targets);
            // The set itself is the load's target, so targets added after this call, while the
            // load runs, still get the result.
            mLoader.loadData(key, param, extra, targets);
        }
        if (target != null) {
            targets.add(target);
        }
    }

    /**
     * Each item goes through the single-key call, so repeated keys in the list share one request
     * while it is queued.
     */
    public void loadData(List<AsyncTaskItem<K, T, E, V>> items) {
        for (AsyncTaskItem<K, T, E, V> item : items) {
            loadData(item.key, item.param, item.extra, item.target);
        }
    }

    @Override
    public R doInBackground(K key, T param, E extra) {
        return mProxy.doInBackground(key, param, extra);
    }

    @Override
    public void onLoaded(K key, T param, E extra, Set<V> targets, R result) {
        // Removes the entry only if it still belongs to this request; a newer request for the same
        // key may have replaced it, and that one must stay.
        if (mTargets.get(key) == targets) {
            mTargets.remove(key);
        }
        mProxy.onLoaded(key, param, extra, targets, result);
    }

    public void pause() {
        mLoader.pause();
    }

    public void resume() {
        mLoader.resume();
    }

    public void stop() {
        mLoader.stop();
        // With every pending target forgotten, the next loadData of any key starts a new request.
        mTargets.clear();
    }

    public void invalidate() {
        mLoader.invalidate();
        mTargets.clear();
    }
}
