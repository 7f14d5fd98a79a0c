package com.ss.android.common.load;

import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Loads data for keys on a few worker threads and hands each result to the proxy on the UI thread.
 * Requests wait in a bounded queue and the newest is taken first, so the rows shown last load
 * first; when the queue is full the oldest request is dropped.
 *
 * @param <K> key
 * @param <T> param
 * @param <E> extra info
 * @param <V> target, e.g. the view
 * @param <R> result
 */
public class AsyncLoader<K, T, E, V, R> {

    public interface LoaderProxy<K, T, E, V, R> {
        /**
         * Runs on a worker thread.
         */
        R doInBackground(K key, T param, E extra);

        /**
         * Runs on the UI thread.
         */
        void onLoaded(K key, T param, E extra, V target, R result);
    }

    class Request implements Runnable {
        K key;
        T param;
        E extra;
        V target;
        R result;
        int generation;

        // delivers the result on the UI thread
        @Override
        public void run() {
            synchronized (mQueue) {
                // Removed only on delivery, so isInQueue counts it until then.
                mRunning.remove(this);
                // Results of requests made before stop() or invalidate() are dropped.
                if (mStopped || generation != mGeneration) {
                    return;
                }
            }
            // Called outside the lock, so workers are not held up while onLoaded runs.
            mProxy.onLoaded(key, param, extra, target, result);
        }
    }

    class Worker extends Thread {
        @Override
        public void run() {
            while (true) {
                Request r;
                synchronized (mQueue) {
                    // A worker ends when it can take nothing; the count drops under the lock, so
                    // startWorkers can start a new one.
                    if (mStopped || mPaused || mQueue.isEmpty()) {
                        mWorkers--;
                        return;
                    }
                    // Newest first, since loadData adds at the front.
                    r = mQueue.removeFirst();
                    mRunning.add(r);
                }
                // Runs without the lock, so other workers and callers can proceed.
                r.result = mProxy.doInBackground(r.key, r.param, r.extra);
                // Posted even if stopped or invalidated meanwhile; run() drops it then.
                mHandler.post(r);
            }
        }
    }

    private final int mCapacity;
    private final int mMaxWorkers;
    private final LoaderProxy<K, T, E, V, R> mProxy;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // newest first
    private final LinkedList<Request> mQueue = new LinkedList<Request>();
    // taken by a worker, result not yet delivered
    private final LinkedList<Request> mRunning = new LinkedList<Request>();
    private int mWorkers;
    private int mGeneration;
    private boolean mPaused;
    private boolean mStopped;

    public AsyncLoader(int capacity, int maxWorkers, LoaderProxy<K, T, E, V, R> proxy) {
        mCapacity = capacity;
        mMaxWorkers = maxWorkers;
        mProxy = proxy;
    }

    /**
     * Queues a request; a request of the same key still waiting is replaced by this one.
     */
    public void loadData(K key, T param, E extra, V target) {
        synchronized (mQueue) {
            if (mStopped) {
                return;
            }
            for (Iterator<Request> it = mQueue.iterator(); it.hasNext(); ) {
                // Keys must not be null; they are compared with equals.
                if (it.next().key.equals(key)) {
                    // Only one waiting request per key; a running one with the same key is left
                    // alone.
                    it.remove();
                    break;
                }
            }
            Request r = new Request();
            r.key = key;
            r.param = param;
            r.extra = extra;
            r.target = target;
            r.generation = mGeneration;
            mQueue.addFirst(r);
            // Over capacity, the oldest request at the end is dropped: capacity 2 with B, A
            // queued, adding C leaves C, B.
            if (mQueue.size() > mCapacity) {
                mQueue.removeLast();
            }
            startWorkers();
        }
    }

    /**
     * Whether a request of this key waits or runs and will still be delivered.
     */
    public boolean isInQueue(K key) {
        synchronized (mQueue) {
            // Every waiting request is current, since invalidate() clears the queue.
            for (Request r : mQueue) {
                if (r.key.equals(key)) {
                    return true;
                }
            }
            for (Request r : mRunning) {
                // Running requests from an older generation will be dropped, so they do not count.
                if (r.generation == mGeneration && r.key.equals(key)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Workers take no new requests until resume(); results of running ones are still delivered.
     */
    public void pause() {
        synchronized (mQueue) {
            // Workers check this between requests and end once their current one is done.
            mPaused = true;
        }
    }

    public void resume() {
        synchronized (mQueue) {
            mPaused = false;
            // Workers are started again, since the paused ones have ended.
            startWorkers();
        }
    }

    /**
     * Drops all requests and results for good; later requests are ignored.
     */
    public void stop() {
        synchronized (mQueue) {
            // Workers see this and end; results still running are dropped in run().
            mStopped = true;
            mQueue.clear();
        }
    }

    /**
     * Drops the waiting requests and the results of the running ones.
     */
    public void invalidate() {
        synchronized (mQueue) {
            mQueue.clear();
            // Bumping the generation makes run() drop results of requests already taken.
            mGeneration++;
        }
    }

    // called holding mQueue
    private void startWorkers() {
        // Starts at most mMaxWorkers threads, and none while paused or when the queue is empty.
        while (!mPaused && mWorkers < mMaxWorkers && !mQueue.isEmpty()) {
            mWorkers++;
            new Worker().start();
        }
    }
}
