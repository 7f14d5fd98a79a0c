/*
 * Extends the shared image cache with gallery-specific rules. getReserves gives the base class the
 * cache file names of favorite pictures. clearCache also wipes an older images/ folder, and only
 * while the SD card is writable. loadBitmap reads a cached image, crops its top-left part to a
 * fixed box and scales it down, then round-trips it through JPEG to get a compact, purgeable
 * bitmap.
 */
package com.ss.android.gallery.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.ss.android.common.util.BitmapUtils;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.newmedia.BaseImageManager;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageManager extends BaseImageManager {

    /**
     * Built from mCacheDir when the object is created, after the base constructor has run.
     */
    private final String mObsoleteDir = mCacheDir + "images/";

    public ImageManager(Context context) {
        super(context);
    }

    /**
     * Collects cache file names for favorite pictures: for the full, middle and thumbnail URLs,
     * each name is the MD5 hex plus .dat, and null keys are skipped. Because the count is checked
     * after each picture, the loop stops after 2001 pictures.
     */
    @Override
    protected Set<String> getReserves() {
        Set<String> result = new HashSet<String>();
        List<Picture> pictures = PictureDBManager.getInstance(mContext).queryByFavor(true);
        int i = 0;
        for (Picture picture : pictures) {
            String key = DigestUtils.md5Hex(picture.mUrl);
            if (key != null) {
                result.add(key + ".dat");
            }
            key = DigestUtils.md5Hex(picture.mMiddle);
            if (key != null) {
                result.add(key + ".dat");
            }
            key = DigestUtils.md5Hex(picture.getThumbnail());
            if (key != null) {
                result.add(key + ".dat");
            }
            i++;
            if (i > 2000) {
                break;
            }
        }
        return result;
    }

    @Override
    protected void clearCache(int mode) {
        // Nothing is cleared while the SD card is not writable; a failure clearing the old folder
        // is only logged and does not undo the base clear.
        if (isSdcardWritable()) {
            super.clearCache(mode);
            try {
                ToolUtils.clearDir(mObsoleteDir, null);
            } catch (Exception e) {
                Logger.w("ImageManager", "clear cache exception: " + e);
            }
        }
    }
    /**
     * Returns null when the file can't be read or any step throws. The target box is a third of
     * screenWidth wide and 80 high, as converted by UIUtils.dip2Px.
     */
    public Bitmap loadBitmap(String imageName, int screenWidth) {
        Bitmap scaled = null;
        Bitmap bitmap = null;
        try {
            String path = getImagePath(imageName);
            scaled = BitmapUtils.getBitmapFromSD(path, screenWidth);
            if (scaled == null) {
                return null;
            }
            int suitWidth = (int)(screenWidth * 1.0f / 3);
            int suitHeight = (int)UIUtils.dip2Px(mContext, 80);
            int width = scaled.getWidth();
            int height = scaled.getHeight();
            // Crops from the top-left so the aspect ratio matches the box, then scales to it. With
            // screenWidth 720, the box is 240 wide; take a box height of 160. A 720x1080 image
            // would be 360 high at that width, so multiple is 3 and the top 480 rows shrink to
            // 240x160. A 720x360 image takes the else branch with multiple 2.25, and its left 540
            // columns shrink to 240x160. The branch test keeps the crop inside the image.
            if ((int)(1.0f * suitWidth * height / width) > suitHeight) {
                Matrix matrix = new Matrix(); 
                float multiple = width * 1.0f / suitWidth;
            matrix.postScale(1 / multiple, 1 / multiple); 
            Bitmap cropped = Bitmap.createBitmap(scaled, 0, 0, width, (int)(suitHeight * multiple), matrix, true);
            scaled.recycle();
            scaled = cropped;
            } else {
                Matrix matrix = new Matrix(); 
                float multiple = height * 1.0f / suitHeight;
            matrix.postScale(1 / multiple, 1 / multiple); 
            Bitmap cropped = Bitmap.createBitmap(scaled, 0, 0, (int)(suitWidth * multiple), height, matrix, true);
            scaled.recycle();
            scaled = cropped;
            }
            
            // Re-encoding as JPEG at quality 80, then decoding as RGB_565 with inPurgeable, gives
            // a smaller bitmap that the system may purge and decode again from the byte array.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            scaled.recycle();
            byte[] bytes = baos.toByteArray();
            baos.close();
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Throwable e) {
        }
        return bitmap;
    }
}
