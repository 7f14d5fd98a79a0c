package com.ss.android.common.util;

/**
 * Receives the progress of a download (percent, and what is being downloaded).
 */
public interface IDownloadPublisher<T> {

    void publishProgress(int progress, T param);
}
