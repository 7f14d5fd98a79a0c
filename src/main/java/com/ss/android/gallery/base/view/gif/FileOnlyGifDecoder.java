package com.ss.android.gallery.base.view.gif;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import android.graphics.Bitmap;

/**
 * Decodes a GIF (87a/89a) file on its own thread. The frames stay in the file: each frame keeps
 * only its offset there, and at most BUFFER decoded images are held, the ones the draw thread
 * plays next (plus the first frame, the cover). Frames past that window are decoded again from
 * the file when playback comes near them.
 *
 * The action hears parseOk(true, 1) when the first image is ready, parseOk(true, 2) when a second
 * frame exists, parseOk(true, -1) when the whole file is parsed, and parseOk(false, 0) when the
 * file is no GIF or cannot be read. While paused, nothing past the first frame is decoded.
 */
public class FileOnlyGifDecoder extends Thread {

    public static boolean mDebug = false;
    public static boolean mPauseDebug = false;
    /**
     * Each new decoder takes the next number as its mId.
     */
    public static int ID_INDEX = 0;

    /**
     * The number of frames, counted from the current one, whose images are kept.
     */
    static final int BUFFER = 5;

    public final Object mLock = new Object();
    public int mId;

    private FileOnlyGifAction mAction;
    private String mFilePath;
    /**
     * Volatile so that the run loop sees free() from the draw thread even in checks made outside
     * mLock.
     */
    private volatile boolean mFreed = false;
    private boolean mPause = false;
    private boolean mParsed = false;

    private FileOnlyGifFrame mFirst, mLast, mCurrent;
    private int mFrameCount = 0;
    private Bitmap mImage;

    private RandomAccessFile mFile;
    private byte[] mBuf = new byte[8192];
    private int mBufPos, mBufLen;
    /**
     * File offset of mBuf[0]. So mBufStart + mBufPos is the offset of the next byte read.
     */
    private long mBufStart;

    private int mWidth, mHeight, mBgColor;
    private int[] mGct;
    private int[] mDest, mSaved;
    private FileOnlyGifFrame mPrev;
    // graphic control extension, applies to the next image only
    private int mDispose, mDelay, mTransIndex;
    private boolean mTransparency;

    public FileOnlyGifDecoder(FileOnlyGifAction action) {
        mAction = action;
        mId = ID_INDEX++;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setPause(boolean pause) {
        synchronized (mLock) {
            mPause = pause;
            mLock.notifyAll();
        }
    }

    public void free() {
        synchronized (mLock) {
            mFreed = true;
            mLock.notifyAll();
        }
    }

    public boolean isFreed() {
        return mFreed;
    }

    public int getFrameCount() {
        return mFrameCount;
    }

    /**
     * The image of the frame playing now, or the first frame before playing starts.
     */
    public Bitmap getImage() {
        synchronized (mLock) {
            // Falls back to the first frame while the current frame's image is dropped or not
            // decoded yet.
            return mCurrent != null && mCurrent.image != null ? mCurrent.image : mImage;
        }
    }

    /**
     * Moves to the next frame and returns it; its image may still be null while the decoder
     * catches up. Returns null when the next frame is not parsed yet or the decoder is freed.
     */
    public FileOnlyGifFrame next() {
        synchronized (mLock) {
            if (mFreed || mFirst == null) return null;
            // The first call returns the first frame. Once the file is parsed the frames form a
            // ring, so this loops.
            FileOnlyGifFrame f = mCurrent == null ? mFirst : mCurrent.nextFrame;
            if (f == null) return null;
            mCurrent = f;
            // The window has moved, so the decoder may have frames to decode or drop.
            mLock.notifyAll();
            return f;
        }
    }

    @Override
    public void run() {
        try {
            mFile = new RandomAccessFile(mFilePath, "r");
            if (!readHeader()) {
                if (!mFreed) mAction.parseOk(false, 0);
                return;
            }
            FileOnlyGifFrame cursor = null;
            while (!mFreed) {
                synchronized (mLock) {
                    while (!mFreed && !hasWork()) {
                        mLock.wait();
                        // Runs after every wake-up, so that a draw thread waiting on mLock is
                        // answered.
                        answer();
                    }
                }
                if (mFreed) break;
                if (!mParsed) {
                    if (readNextFrame()) {
                        // Only the first and second frames are reported while parsing.
                        if (mFrameCount <= 2 && !mFreed) mAction.parseOk(true, mFrameCount);
                        continue;
                    }
                    if (mFrameCount == 0) {
                        if (!mFreed) mAction.parseOk(false, 0);
                        break;
                    }
                    synchronized (mLock) {
                        // Closes the ring. From here nextFrame is never null and the cursor below
                        // wraps.
                        mLast.nextFrame = mFirst;
                        mFirst.preFrame = mLast;
                        mParsed = true;
                    }
                    if (!mFreed) mAction.parseOk(true, -1);
                    if (mFrameCount <= BUFFER) break; // every image is kept, nothing left to do
                } else {
                    // Frames are decoded again strictly in ring order, because each is drawn over
                    // mDest as the one before left it.
                    cursor = cursor == null ? mFirst : cursor.nextFrame;
                    // start is just past the 0x2c separator, so decodeFrame reads the image
                    // descriptor first.
                    seek(cursor.start);
                    decodeFrame(cursor);
                    keep(cursor);
                }
            }
        } catch (Exception e) {
            // Failure is reported only when no frame has been shown yet.
            if (!mFreed && !mParsed && mFrameCount == 0) mAction.parseOk(false, 0);
        } finally {
            try {
                if (mFile != null) mFile.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Forward distance on the ring from the current frame. With 10 frames and frame 9 current,
     * frames 9, 10, 1, 2 and 3 are in the window. mFrameCount must be above 0.
     */
    private boolean inWindow(FileOnlyGifFrame f) {
        int cur = mCurrent == null ? 1 : mCurrent.index;
        return (f.index - cur + mFrameCount) % mFrameCount < BUFFER;
    }

    /**
     * Wakes the draw thread waiting for the current frame's image once it is there, or at once
     * when nothing more will be decoded for now (paused), so that it never waits for nothing.
     */
    private void answer() {
        if (mCurrent == null || mCurrent.image != null || !hasWork()) mLock.notifyAll();
    }

    private boolean hasWork() {
        // While paused, only the first frame, the cover, gets decoded.
        if (mPause && mFrameCount > 0) return false;
        // Parses ahead until BUFFER frames from the current one exist. With frame 3 current, it
        // stops once frame 7 is parsed.
        if (!mParsed) return mCurrent == null || mFrameCount + 1 - mCurrent.index < BUFFER;
        FileOnlyGifFrame f = mCurrent == null ? mFirst : mCurrent;
        for (int i = 0; i < BUFFER && i < mFrameCount; i++, f = f.nextFrame) {
            if (f.image == null) return true;
        }
        return false;
    }

    /** Stores the image of a frame just decoded if it is in the window, drops those outside. */
    private void keep(FileOnlyGifFrame frame) {
        synchronized (mLock) {
            if (frame.image == null && (frame.index == 1 || inWindow(frame))) {
                frame.image = Bitmap.createBitmap(mDest, mWidth, mHeight, Bitmap.Config.ARGB_8888);
                if (frame.index == 1) mImage = frame.image;
            }
            FileOnlyGifFrame f = mFirst;
            for (int i = 0; f != null && i < mFrameCount; i++, f = f.nextFrame) {
                // Drops images outside the window, so at most BUFFER + 1 bitmaps are held.
                if (f.index != 1 && !inWindow(f)) f.image = null;
            }
            answer();
        }
    }

    private boolean readHeader() throws IOException {
        if (read() != 'G' || read() != 'I' || read() != 'F') return false;
        for (int i = 0; i < 3; i++) read(); // 87a or 89a
        mWidth = readShort();
        mHeight = readShort();
        int packed = read();
        int bgIndex = read();
        read(); // pixel aspect ratio
        // packed < 0 means the file ended inside the header.
        if (mWidth <= 0 || mHeight <= 0 || packed < 0) return false;
        if ((packed & 0x80) != 0) {
            // 2 << n entries: n = 0 gives 2, n = 7 gives 256.
            mGct = readColorTable(2 << (packed & 7));
            // The table always has 256 entries, so any index byte falls inside it.
            mBgColor = mGct[bgIndex & 0xff];
        }
        mDest = new int[mWidth * mHeight];
        return true;
    }

    /**
     * Reads blocks up to the next image and decodes it. False at the trailer, the end of the file
     * or an unknown block.
     */
    private boolean readNextFrame() throws IOException {
        while (true) {
            int code = read();
            if (code == 0x21) {
                // 0xf9 is the graphic control extension. Other extensions are skipped whole.
                if (read() == 0xf9) {
                    int size = read();
                    int packed = read();
                    mDispose = (packed & 0x1c) >> 2;
                    mTransparency = (packed & 1) != 0;
                    // The file gives hundredths of a second; 5 becomes 50 ms.
                    mDelay = readShort() * 10;
                    mTransIndex = read();
                    // Skips any bytes of the block past the four fields read.
                    for (int i = 4; i < size; i++) read();
                }
                skipBlocks();
            } else if (code == 0x2c) {
                FileOnlyGifFrame f = new FileOnlyGifFrame(mFrameCount + 1);
                // Stored so that frames dropped from the window can be decoded again from here.
                f.start = mBufStart + mBufPos;
                f.dispose = mDispose;
                f.transparency = mTransparency;
                f.transIndex = mTransIndex;
                f.setDelay(mDelay);
                // A graphic control extension applies to one image only.
                mDispose = mDelay = 0;
                mTransparency = false;
                decodeFrame(f);
                f.end = mBufStart + mBufPos;
                synchronized (mLock) {
                    if (mFirst == null) {
                        mFirst = f;
                    } else {
                        mLast.nextFrame = f;
                        f.preFrame = mLast;
                    }
                    mLast = f;
                    mFrameCount++;
                }
                keep(f);
                return true;
            } else {
                // The trailer (0x3b), the end of the file (-1) or any other byte ends parsing.
                return false;
            }
        }
    }

    /** Reads the image descriptor and data at the current position and draws it on mDest. */
    private void decodeFrame(FileOnlyGifFrame f) throws IOException {
        f.lrx = readShort();
        f.lry = readShort();
        f.lrw = readShort();
        f.lrh = readShort();
        int packed = read();
        int[] act = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : mGct;
        // Without any colour table every index maps to 0, and so draws nothing.
        if (act == null) act = new int[256];
        boolean interlace = (packed & 0x40) != 0;
        byte[] pixels = decodePixels(f.lrw * f.lrh);

        // dispose of the frame before
        if (f.index == 1 || mPrev == null) {
            // Frame 1 starts from a cleared canvas. This also holds when the ring wraps back to
            // it.
            Arrays.fill(mDest, 0);
        } else if (mPrev.dispose == 2) {
            // Disposal 2 clears the previous frame's rectangle, clipped to the canvas.
            int c = mPrev.transparency ? 0 : mBgColor;
            for (int y = Math.max(mPrev.lry, 0); y < Math.min(mPrev.lry + mPrev.lrh, mHeight); y++) {
                int k = y * mWidth;
                Arrays.fill(mDest, k + Math.min(mPrev.lrx, mWidth), k + Math.min(mPrev.lrx + mPrev.lrw, mWidth), c);
            }
        } else if (mPrev.dispose == 3 && mSaved != null) {
            // Disposal 3 restores the canvas as it was before the previous frame was drawn.
            System.arraycopy(mSaved, 0, mDest, 0, mDest.length);
        }
        // Saved before f is drawn, so that the next frame can restore it.
        if (f.dispose == 3) mSaved = mDest.clone();

        int save = 0;
        if (f.transparency) {
            save = act[f.transIndex];
            // Maps the transparent index to 0 so those pixels are skipped. It is restored below
            // because act may be the shared global table.
            act[f.transIndex] = 0;
        }
        int pass = 1, inc = 8, iline = 0;
        for (int i = 0; i < f.lrh; i++) {
            int line = i;
            if (interlace) {
                // Interlaced rows come in four passes. For 10 rows the order is 0, 8, 4, 2, 6, 1,
                // 3, 5, 7, 9.
                while (iline >= f.lrh && pass < 4) {
                    pass++;
                    iline = pass == 2 ? 4 : pass == 3 ? 2 : 1;
                    inc = pass == 2 ? 8 : pass == 3 ? 4 : 2;
                }
                line = iline;
                iline += inc;
            }
            line += f.lry;
            if (line >= mHeight) continue;
            int k = line * mWidth;
            int dx = k + f.lrx;
            // Clips at the canvas's right edge; rows below it were skipped above.
            int dlim = Math.min(dx + f.lrw, k + mWidth);
            int sx = i * f.lrw;
            for (; dx < dlim; dx++, sx++) {
                int c = act[pixels[sx] & 0xff];
                // A colour of 0 (transparent or unset) leaves the pixel beneath.
                if (c != 0) mDest[dx] = c;
            }
        }
        if (f.transparency) act[f.transIndex] = save;
        mPrev = f;
    }

    /** LZW-decodes the image data sub-blocks into colour indices. */
    private byte[] decodePixels(int npix) throws IOException {
        byte[] pixels = new byte[npix];
        int dataSize = read();
        // For dataSize 8: clear is 256, end is 257, and new codes start at 258.
        int clear = 1 << dataSize, end = clear + 1, avail = clear + 2;
        int codeSize = dataSize + 1, mask = (1 << codeSize) - 1, old = -1, first = 0;
        // Codes are at most 12 bits, so the table holds at most 4096 entries.
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int c = 0; c < clear && c < 4096; c++) suffix[c] = (byte) c;
        int datum = 0, bits = 0, count = 0, top = 0, pi = 0;
        boolean terminated = false;
        while (pi < npix) {
            if (top == 0) {
                // Bits are taken least significant first. count is the number of bytes left in the
                // current sub-block.
                if (bits < codeSize) {
                    if (count == 0) {
                        count = read();
                        // The block terminator came early: the pixels not yet decoded stay 0.
                        if (count <= 0) {
                            terminated = true;
                            break;
                        }
                    }
                    int b = read();
                    if (b < 0) break;
                    datum |= b << bits;
                    bits += 8;
                    count--;
                    continue;
                }
                int code = datum & mask;
                datum >>= codeSize;
                bits -= codeSize;
                if (code == clear) {
                    codeSize = dataSize + 1;
                    mask = (1 << codeSize) - 1;
                    avail = clear + 2;
                    old = -1;
                    continue;
                }
                // An end code or a code past the table stops decoding; the rest stays 0.
                if (code == end || code > avail) break;
                if (old == -1) {
                    stack[top++] = suffix[code];
                    old = first = code;
                    continue;
                }
                int in = code;
                // The code is not in the table yet: its string is old's string plus old's first
                // index.
                if (code == avail) {
                    stack[top++] = (byte) first;
                    code = old;
                }
                // The prefix chain yields the string backwards; the stack pops it in order below.
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[top++] = (byte) first;
                if (avail < 4096) {
                    prefix[avail] = (short) old;
                    suffix[avail] = (byte) first;
                    avail++;
                    // The code size grows at each power of two, up to 12 bits: avail 512 with mask
                    // 511 gives 10 bits, mask 1023.
                    if ((avail & mask) == 0 && avail < 4096) {
                        codeSize++;
                        mask += avail;
                    }
                }
                old = in;
            }
            pixels[pi++] = stack[--top];
        }
        // Skips the rest of the data, so the reader stands at the next block.
        if (!terminated) {
            while (count-- > 0) read();
            skipBlocks();
        }
        return pixels;
    }

    private int[] readColorTable(int n) throws IOException {
        int[] tab = new int[256];
        for (int i = 0; i < n; i++) {
            // Opaque ARGB from an R, G, B triple; Java evaluates the reads left to right.
            tab[i] = 0xff000000 | (read() << 16) | (read() << 8) | read();
        }
        return tab;
    }

    private void skipBlocks() throws IOException {
        int n;
        while ((n = read()) > 0) {
            for (int i = 0; i < n; i++) read();
        }
    }

    private int readShort() throws IOException {
        // GIF numbers are little-endian.
        return read() | (read() << 8);
    }

    private int read() throws IOException {
        // Returns -1 at the end of the file.
        if (mBufPos == mBufLen) {
            mBufStart += mBufLen;
            mBufPos = 0;
            mBufLen = Math.max(mFile.read(mBuf), 0);
            if (mBufLen == 0) return -1;
        }
        return mBuf[mBufPos++] & 0xff;
    }

    private void seek(long pos) throws IOException {
        // Empties the buffer so that the next read refills from pos.
        mFile.seek(pos);
        mBufStart = pos;
        mBufPos = mBufLen = 0;
    }
}
