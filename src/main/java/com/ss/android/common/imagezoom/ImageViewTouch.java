/*
 * Displays a bitmap through two matrices that center() multiplies into the image matrix after
 * every change, moving the image back into place first. Touches go to the scale detector first,
 * and to the gesture detector only while no pinch is in progress, so a pinch is never also taken
 * as a drag. A double-tap zoom is animated as Handler steps about every 16 ms, eased by
 * Cubic.easeOut. clear() cancels those steps and drops both the bitmap and the zoom.
 */
package com.ss.android.common.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.ss.android.common.imagezoom.easing.Cubic;

/**
 * ImageView that fits its bitmap to the view and lets the user zoom it: a double tap toggles
 * between the fitted size and twice that, a pinch scales between the two limits, and a drag
 * moves a zoomed image. A single tap goes to the listener set with setMyOnClickListener().
 */
public class ImageViewTouch extends ImageView implements IDisposable {

    public interface OnDClickListner {
        void onDClick(View view);
    }

    static final float DOUBLE_TAP_ZOOM = 2f;
    static final float MAX_ZOOM = 4f;
    static final float ZOOM_DURATION = 300f;

    // mBaseMatrix fits the bitmap to the view; mSuppMatrix holds the user's zoom and drag.
    protected final Matrix mBaseMatrix = new Matrix();
    protected final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    protected Bitmap mBitmap;
    protected int mRotation;
    private final Handler mHandler = new Handler();
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private View.OnClickListener mClickListener;
    private OnDClickListner mDClickListener;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mClickListener != null) {
                    mClickListener.onClick(ImageViewTouch.this);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A scale above 1 means zoomed in, so the tap goes back to the fitted size;
                // otherwise it zooms to 2 about the tapped point.
                zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY(), ZOOM_DURATION);
                if (mDClickListener != null) {
                    mDClickListener.onDClick(ImageViewTouch.this);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mBitmap == null) {
                    return false;
                }
                // The scroll distances point against the finger, so negating them moves the image
                // with it; center() then pulls it back so no gap opens at an edge.
                mSuppMatrix.postTranslate(-dx, -dy);
                center();
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // At scale 3.5 and factor 1.5 the product 5.25 is cut to MAX_ZOOM 4, and a pinch
                // below the fitted size stops at 1.
                float scale = Math.max(1f, Math.min(MAX_ZOOM, getScale() * detector.getScaleFactor()));
                zoomTo(scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMyOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    public void setOnDClickListener(OnDClickListner listener) {
        mDClickListener = listener;
    }

    /**
     * Shows bitmap turned by rotation degrees and fitted to the view; reset also drops the
     * current zoom.
     */
    public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
        mBitmap = bitmap;
        mRotation = rotation;
        if (reset) {
            mSuppMatrix.reset();
        }
        // With reset false the user's zoom stays and is applied on top of the new bitmap's fit.
        setImageBitmap(bitmap);
        updateBaseMatrix();
    }

    /** Drops the bitmap and the zoom. */
    public void clear() {
        // Removes pending zoom steps so none runs on the emptied view.
        mHandler.removeCallbacksAndMessages(null);
        setImageBitmapReset(null, 0, true);
    }

    @Override
    public void dispose() {
        clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /** The zoom over the fitted size. */
    protected float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        // Only the x scale is read: mSuppMatrix gets only uniform scales and translations, with
        // rotation kept in mBaseMatrix.
        return values[Matrix.MSCALE_X];
    }

    // The view has no size until its first layout, which calls this again.
    private void updateBaseMatrix() {
        float vw = getWidth();
        float vh = getHeight();
        if (mBitmap == null || vw <= 0 || vh <= 0) {
            return;
        }
        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();
        boolean turned = mRotation % 180 != 0;
        // A turn of 90 or 270 degrees swaps the bitmap's sides: a 400x200 bitmap turned 90 in a
        // 400x600 view gives min(400/200, 600/400) = 1.5.
        float scale = Math.min(vw / (turned ? h : w), vh / (turned ? w : h));
        mBaseMatrix.reset();
        // The bitmap's center goes to the origin, is rotated and scaled there, then moved to the
        // view's center.
        mBaseMatrix.postTranslate(-w / 2, -h / 2);
        mBaseMatrix.postRotate(mRotation);
        mBaseMatrix.postScale(scale, scale);
        mBaseMatrix.postTranslate(vw / 2, vh / 2);
        center();
    }

    private void zoomTo(float scale, float x, float y) {
        // scale is absolute, so the step is its ratio to the current one: going from 1.5 to 2
        // posts 1.333 about the focus point.
        float delta = scale / getScale();
        mSuppMatrix.postScale(delta, delta, x, y);
        center();
    }

    private void zoomTo(final float scale, final float x, final float y, final float duration) {
        final long start = SystemClock.uptimeMillis();
        final float from = getScale();
        // A new animated zoom replaces one still running instead of both stepping at once.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Time is capped at duration, so the last step uses the end time and posts no
                // further step.
                float time = Math.min(duration, SystemClock.uptimeMillis() - start);
                zoomTo(Cubic.easeOut(time, from, scale - from, duration), x, y);
                if (time < duration) {
                    mHandler.postDelayed(this, 16);
                }
            }
        });
    }

    // Centers an image smaller than the view and keeps a larger one covering it, then shows it.
    private void center() {
        if (mBitmap != null) {
            mDisplayMatrix.set(mBaseMatrix);
            mDisplayMatrix.postConcat(mSuppMatrix);
            RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mDisplayMatrix.mapRect(rect);
            // Each axis is corrected on its own from the image's bounds as shown.
            mSuppMatrix.postTranslate(shift(rect.left, rect.right, getWidth()),
                    shift(rect.top, rect.bottom, getHeight()));
        }
        // Also runs with no bitmap, so the view always gets the current matrix.
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDisplayMatrix);
    }

    private static float shift(float start, float end, float size) {
        if (end - start < size) {
            // Smaller than the view: centered. A 200 px image at 20..220 in a 300 px view moves by
            // (300-200)/2-20 = 30, to 50..250.
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            // Larger than the view but starting past its edge, e.g. at 10: moved by -10 so it
            // starts at 0.
            return -start;
        }
        // Larger image ending before the far edge, e.g. at 280 of 300: moved by 20; otherwise left
        // where it is.
        return end < size ? size - end : 0;
    }
}
