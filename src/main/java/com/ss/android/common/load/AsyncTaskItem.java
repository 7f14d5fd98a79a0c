package com.ss.android.common.load;

/**
 * One request for {@link MultiAsyncLoader#loadData(java.util.List)}: the arguments of
 * {@link MultiAsyncLoader#loadData(Object, Object, Object, Object)}.
 */
public class AsyncTaskItem<K, T, E, V> {
    public final K key;
    public final T param;
    public final E extra;
    public final V target;

    /**
     * Any argument may be null; a null target still starts or joins the load of key but receives
     * nothing.
     */
    public AsyncTaskItem(K key, T param, E extra, V target) {
        this.key = key;
        this.param = param;
        this.extra = extra;
        this.target = target;
    }
}
