/*
 * An ImageView that plays a GIF from a file path. setFilePath creates a FileOnlyGifDecoder with
 * this view as its callback, pauses it and starts it. The decoder then reports progress through
 * parseOk. Depending on the AnimationType, parseOk either shows the first frame or starts a
 * DrawThread. That thread pulls frames with next(), waits on the decoder's mLock while a frame's
 * bitmap is not ready, and sleeps for each frame's delay. Frames reach the screen only through
 * reDraw, which sends a message so that setImageBitmap runs on the handler's thread. The isRun,
 * pause and currentImage fields are shared between the public calls and the draw thread.
 */
package com.ss.android.gallery.base.view.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * Gif Image Viewer
 *
 */
public class FileOnlyGifView extends ImageView implements FileOnlyGifAction {

    public static String TAG = "FileOnlyGifView";

    public String mFilePath;
    private FileOnlyGifDecoder mDecoder = null;
    private Bitmap currentImage = null;
    private boolean isRun = true;
    private boolean pause = false;
    private DrawThread drawThread = null;

    private Context context = null;

    /**
     * Can be changed only while no decoder exists, because setAnimationType ignores calls after a
     * decoder is created.
     */
    private AnimationType mAnimationType = AnimationType.SYNC_DECODER;

    /**
     * A static counter shared by every instance, so each view gets a distinct mId that appears in
     * its log messages.
     */
    public static int ID_INDEX = 0;
    public int mId = 0;

    public FileOnlyGifView(final Context context) {
        super(context);
        this.context = context;
        setScaleType(ScaleType.FIT_XY);
        mId = ID_INDEX++;
    }

    public FileOnlyGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        setScaleType(ScaleType.FIT_XY);
        mId = ID_INDEX++;

    }

    public FileOnlyGifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mId = ID_INDEX++;
    }

    public void setFilePath(String filePath) {
        if (FileOnlyGifDecoder.mPauseDebug)
            Log.e(TAG, "setFilePath" + mId
                    + (mDecoder == null ? "" : "," + mDecoder.mId));
        //1. if this is just buffered decode last time
        if (filePath.equals(mFilePath) && mDecoder != null) {
            resume();
        } else {
            mFilePath = filePath;
            // stop() frees the old decoder and sets mDecoder to null, so the check below always
            // creates a fresh decoder on this path.
            stop();
            //2. isRun means not finish yet, parseOk dont parse first frame yet.
            if (mDecoder == null || isRun == false) {
                mDecoder = new FileOnlyGifDecoder(this);
                if (FileOnlyGifDecoder.mPauseDebug)
                    Log.e(TAG, "startDecoder" + mId
                            + (mDecoder == null ? "" : "," + mDecoder.mId));
                isRun = true;
            }

            //3. Pause first to wait
            pause();
            mDecoder.setFilePath(filePath);
            mDecoder.start();
        }
    }

    /**
     * Pause decode
     */
    public void pause() {
        if (FileOnlyGifDecoder.mPauseDebug)
            Log.e(TAG, "pause" + mId
                    + (mDecoder == null ? "" : "," + mDecoder.mId));
        pause = true;
        if (mDecoder != null)
            mDecoder.setPause(true);
    }

    /**
     * Continue decode
     */
    public void resume() {
        if (FileOnlyGifDecoder.mPauseDebug)
            Log.e(TAG, "resume" + mId
                    + (mDecoder == null ? "" : "," + mDecoder.mId));
        pause = false;
        if (mDecoder != null)
            mDecoder.setPause(false);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        return null;
    }

    /**
     * Stop decode
     */
    public void stop() {
        if (FileOnlyGifDecoder.mPauseDebug)
            Log.e(TAG, "stop" + mId
                    + (mDecoder == null ? "" : "," + mDecoder.mId));
        if (drawThread != null) {
            isRun = false;
            drawThread = null;
        }
        if (mDecoder != null) {
            if (FileOnlyGifDecoder.mPauseDebug)
                Log.e(TAG, "stop decoder " + mDecoder.mId);
            mDecoder.free();
            mDecoder = null;
        }
        currentImage = null;
        reDraw();
    }

    public void showCover() {
        // Sets only the view's pause flag, which halts DrawThread without pausing the decoder, and
        // stores the decoder's current image.
        if (mDecoder != null) {
            pause = true;
            currentImage = mDecoder.getImage();
            invalidate();
        }
    }

    public void showAnimation() {
        // Clears only the view's pause flag; the decoder's own pause state is left as it is.
        if (pause) {
            pause = false;
        }
    }

    public void setAnimationType(AnimationType type) {
        if (mDecoder == null) {
            mAnimationType = type;
        }
    }

    private OnGifParsedListener mParsedListener;

    public void setParsedListener(
            OnGifParsedListener listener) {
        this.mParsedListener = listener;
    }

    @Override
    public void parseOk(final boolean parseStatus, int frameIndex) {

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                if (mParsedListener != null)
                    mParsedListener.onGifParsed(parseStatus);
            }
        };

        post(r);

        if (parseStatus) {
            //解析成功
            if (mDecoder != null) {
                switch (mAnimationType) {
                // Ignores every call until frameIndex is -1. A file with more than one frame then
                // starts playback, and a single-frame file only redraws.
                case WAIT_FINISH:
                    if (frameIndex == -1) {
                        if (mDecoder.getFrameCount() > 1) {
                            DrawThread dt = new DrawThread(mDecoder);
                            dt.start();
                        } else {
                            reDraw();
                        }
                    }
                    break;
                // Shows the first frame when index 1 arrives. Animation starts only at -1, and the
                // null check makes sure just one draw thread is started.
                case COVER:
                    if (frameIndex == 1) {
                        currentImage = mDecoder.getImage();
                        reDraw();
                    } else if (frameIndex == -1) {
                        if (mDecoder.getFrameCount() > 1) {
                            if (drawThread == null) {
                                drawThread = new DrawThread(mDecoder);
                                drawThread.start();
                            }
                        } else {
                            reDraw();
                        }
                    }
                    break;
                // Index 1 shows the first frame and -1 only redraws. Any other index starts the
                // draw thread once, so playback runs while decoding continues.
                case SYNC_DECODER:
                default:
                    if (frameIndex == 1) {
                        currentImage = mDecoder.getImage();
                        reDraw();
                    } else if (frameIndex == -1) {
                        reDraw();
                    } else {
                        //开启线程，开始显示
                        if (drawThread == null) {
                            drawThread = new DrawThread(mDecoder);
                            drawThread.start();
                        }
                    }
                    break;
                }
            } else {
                //解码器已释放
                if (FileOnlyGifDecoder.mDebug)
                    Log.e("gif", "parse error");
            }
        }
    }

    public enum AnimationType {
        /**
         * wait till gif file finish decode, then start animation
         */
        WAIT_FINISH(0),
        /**
         * same time, only decode and show the first frame, animate with left frames until finish decode
         */
        SYNC_DECODER(1),

        /**
         * only decode and show the first frame until finish decode
         */
        COVER(2);
        final int nativeInt;

        private AnimationType(int ni) {
            nativeInt = ni;
        }
    }

    /**
     * Sends an empty message instead of drawing, so DrawThread and the decoder callbacks can
     * update the view from their own threads.
     */
    private void reDraw() {
        if (redrawHandler != null) {
            Message msg = redrawHandler.obtainMessage();
            redrawHandler.sendMessage(msg);
        }
    }

    private void drawImage() {
        setImageBitmap(currentImage);
        invalidate();
    }

    /**
     * A Handler built with the no-argument constructor is bound to the Looper of the thread that
     * constructs the view. Exceptions from drawImage are logged and dropped.
     */
    private Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                drawImage();
            } catch (Exception e) {
                Log.e("GifView", e.toString());
            }
        }
    };

    public interface OnGifParsedListener {
        void onGifParsed(boolean parseOk);
    }

    // ///////////////////////////////////////////////////////////////
    // Plays decoded frames, redrawing after each frame delay
    // //////////////////////////////////////////////////////////////
    private class DrawThread extends Thread {
        private FileOnlyGifDecoder mDecoder = null;

        public DrawThread(FileOnlyGifDecoder decoder) {
            this.mDecoder = decoder;
        }

        @Override
        public void run() {
            // A decoder that is missing or already freed ends the thread before any frame is
            // shown.
            if (mDecoder == null || mDecoder.isFreed())
                return;
            while (isRun) {
                if (mDecoder.isFreed()) {
                    return;
                }
                // With only one frame, the thread shows that frame once and exits instead of
                // looping.
                if (mDecoder != null &&
                        mDecoder.getFrameCount() == 1) {
                    //重新解析中出现只有一帧的内存释放过的情况，重新解析
                    FileOnlyGifFrame f = mDecoder.next();
                    currentImage = f.image;
                    Log.e("FileOnlyGifView", "freeDecoderByAccident" + mId + "," + mDecoder.mId);
                    reDraw();
                    return;
                }
                if (!pause) {
                    FileOnlyGifFrame frame = mDecoder.next();

                    if (FileOnlyGifDecoder.mDebug && frame != null)
                        Log.i("CurrentPlayingFrame", frame.index + "");
                    // If no frame is available yet, the thread polls again after 50 ms.
                    if (frame == null) {
                        SystemClock.sleep(50);
                        //Wait for it ?? null may correspond to free,return ?
                        continue;
                    } else {
                        // must wait for Bitmap decoded
						/*
						 * Place 1: First wait, wait for bitmap ready
						 */
                        // trigger decode to continue
                        if (frame.image == null) {
                            // wait and notify need the monitor held, or they throw
                            // IllegalMonitorStateException. notify wakes the decoder, and wait
                            // blocks until the decoder signals back on the same lock.
                            synchronized (mDecoder.mLock) {
                                try {
                                    mDecoder.mLock.notify();// buffer runs out to notify
                                    if (FileOnlyGifDecoder.mDebug)
                                        Log.i("WaitInDraw", System.currentTimeMillis() + "");
                                    mDecoder.mLock.wait();// wait for decoding
                                    // here unlock to wait for decode
                                    if (FileOnlyGifDecoder.mDebug)
                                        Log.i("NotifyInDraw", System.currentTimeMillis() + "");
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // isRun is checked again because stop() may have cleared it while this thread
                    // was waiting for the bitmap.
                    if (isRun) {
                        if (frame != null && frame.image != null) {
                            // First wait for bitmap ready
                            // Then here use again
                            currentImage = frame.image;
                        }
                        /*
                         * Place 2: the frame delay is never zero, so the
                         * sleep below always paces the next play
                         */
                        long sp = frame.getDelay();

                        if (redrawHandler != null) {
                            reDraw();
                            SystemClock.sleep(sp);
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }

                } else {
                    // While paused, the thread checks again every 50 ms without advancing a frame.
                    SystemClock.sleep(50);
                }
            }
        }
    }
}
