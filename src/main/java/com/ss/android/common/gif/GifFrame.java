package com.ss.android.common.gif;

import android.graphics.Bitmap;

/**
 * This class is a node in gif file frame list.
 */
public class GifFrame {

    public Bitmap image;
    public int delay;
    /** used for large gif image */
    public String imageName = null;
    public GifFrame nextFrame = null;

    public GifFrame(Bitmap im, int del) {
        image = im;
        delay = del;
        // Only the bitmap constructor applies this fallback; a zero or negative delay becomes 60.
        if (delay <= 0) {
            /** fall back to a default delay */
            delay = 60;
        }
    }

    /**
     * Unlike the bitmap constructor, this keeps a zero or negative delay as given.
     */
    public GifFrame(String name, int del) {
        imageName = name;
        delay = del;
    }
}
