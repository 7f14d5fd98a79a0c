package com.ss.android.gallery.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;

import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.test.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GifPlayingActivityTest {
    @ClassRule
    public static ServerRule server = new ServerRule();

    static int colourShown(GifPlayingActivity activity) {
        Drawable d = activity.mGifView.getDrawable();
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) return 0;
        Bitmap bm = ((BitmapDrawable) d).getBitmap();
        return bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
    }

    @Test
    public void playsTheGifOfTheListFrameByFrame() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Picture p = new Picture();
        p.mTag = "gif";
        p.mId = 1031;
        p.mUrl = server.server.getBaseUrl() + "/pic/large/1031.gif";
        p.mDesc = "Cat chasing a laser dot";
        List<Picture> raw = new ArrayList<Picture>(Collections.singletonList(p));
        AppData.inst().setListData("gif", 1, 0, AppData.inst().getPictureData(raw));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifPlayingActivity.class)
                .putExtra("title", "Moving pictures").putExtra("index", 0);
        final GifPlayingActivity activity = Robolectric.buildActivity(GifPlayingActivity.class, intent).setup().get();
        try { ServerRule.await(() -> colourShown(activity) != 0); } catch (Throwable t) {
            System.out.println("REQ " + server.server.getRequests() + " drawable " + activity.mGifView.getDrawable() + " path " + activity.mGifView.mFilePath
                + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " dl " + activity.downloading + " data " + activity.mData);
            throw t;
        }
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 5000;
        while (seen.size() < 6 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int c = colourShown(activity);
            if (seen.isEmpty() || seen.get(seen.size() - 1) != c) seen.add(c);
            Thread.sleep(10);
        }
        System.out.println("SEEN " + seen);
        System.out.println("REQ " + server.server.getRequests());
    }
}
