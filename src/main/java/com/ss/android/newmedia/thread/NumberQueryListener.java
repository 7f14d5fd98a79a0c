/*
 * Callback through which NumberQueryHandler reports the update count and per-tag counts.
 */
package com.ss.android.newmedia.thread;

public interface NumberQueryListener {
    void onNumberObtained(boolean success, int errCode, int number, String[] tags, int[] tagsUpdate);
}
