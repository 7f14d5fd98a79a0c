/*
 * Holds one decoded GIF frame: its bitmap, display delay, links to neighbouring frames, and the
 * position, disposal, transparency and background values read for it. Both ways of setting the
 * delay replace a non-positive value with THRESHOLD_DELAY, so a player that sleeps for getDelay()
 * always waits a positive time.
 */
package com.ss.android.gallery.base.view.gif;

import android.graphics.Bitmap;

// ///////////////////////////////////////////////////////////////////////
// GIF Frame data
// ///////////////////////////////////////////////////////////////////////
public class FileOnlyGifFrame {
    public Bitmap image;
    private int delay;
    public FileOnlyGifFrame preFrame = null;
    public FileOnlyGifFrame nextFrame = null;
    long start = -1;
    long end = -1;
    public int dispose = 0;
    public int lastDispose = 0;
    public int lastBgColor;


    public int getDelay() {
        return delay;
    }

    /**
     * A delay of 0 or -5 is stored as 100 ms, while 40 is kept as 40.
     */
    public void setDelay(int delay) {
        if (delay <= 0) {
            delay = THRESHOLD_DELAY;
        }
        this.delay = delay;
    }

    /**
     * Delay used when a frame has no positive delay, in ms
     */
    public final static int THRESHOLD_DELAY = 100;

    /**
     * Applies the same rule as setDelay directly to the field, so a delay of 0 becomes 100.
     */
    public FileOnlyGifFrame(Bitmap im, int del, int index) {
        this.index = index;
        image = im;
        delay = del;

        if (delay <= 0) {
            delay = THRESHOLD_DELAY;
        }
    }

    /**
     * Leaves image null and delay 0 until they are set later.
     */
    public FileOnlyGifFrame(int index) {
        this.index = index;
    }

    // GIF frame index
    int index;

    public int lrx, lry, lrw, lrh;

    public int transIndex;

    // true: has transparent color
    public boolean transparency = false;

    public int bgColor;
    public int bgIndex;
}
