package com.ss.android.gallery.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.imagezoom.ImageViewTouch;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.GalleryQueryObj;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.base.thread.GalleryQueryThread;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.test.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExhibitionActivity2Test {
    @ClassRule
    public static ServerRule server = new ServerRule();

    static final String TAG = "comic";

    /** Loads the tag's recent list from the server as the recent tab does, and holds it in AppData. */
    static List<PictureRef> recentList(int count) {
        GalleryQueryObj query = new GalleryQueryObj(0, GalleryQueryThread.getRecentUrl(TAG), TAG,
                null, 0, 0, 0, count, 1, 0, 0);
        new GalleryQueryThread(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), query).run();
        List<PictureRef> data = AppData.inst().getPictureData(query.mData);
        AppData.inst().setListData(TAG, 1, -1, data);
        return data;
    }

    /** Opens the pager with the extras the list's startGallery gives it. */
    static ActivityController<ExhibitionActivity2> open(int index) {
        Bundle b = new Bundle();
        b.putString("title", "最新");
        b.putString("tag", TAG);
        b.putString("url_header", GalleryQueryThread.getRecentUrl(TAG));
        b.putInt("index", index);
        b.putInt("list_type", 1);
        b.putInt("hot_type", -1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExhibitionActivity2.class).putExtras(b);
        return Robolectric.buildActivity(ExhibitionActivity2.class, intent).setup();
    }

    static View page(ExhibitionActivity2 a, Picture p) {
        ViewPager pager = a.findViewById(R.id.pager);
        return pager.findViewWithTag(DigestUtils.md5Hex(p.mUrl));
    }

    static void awaitShown(ExhibitionActivity2 a, Picture p) throws Exception {
        ServerRule.await(() -> {
            View image = page(a, p);
            return image != null && ((ImageView) image).getDrawable() instanceof BitmapDrawable;
        });
    }

    @Test
    public void opensAtThePictureSwipesZoomsSavesAndReturnsTheIndex() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        long t0 = System.currentTimeMillis();
        List<PictureRef> list = recentList(5);
        System.out.println("DBG list " + list.size() + " " + (System.currentTimeMillis() - t0) + " " + server.server.getRequests());
        ActivityController<ExhibitionActivity2> c = open(2);
        ExhibitionActivity2 a = c.get();
        ViewPager pager = a.findViewById(R.id.pager);
        // this app shows the list's title as its comic badge
        assertNotNull(((TextView) a.findViewById(R.id.title)).getCompoundDrawables()[0]);
        assertEquals(2, pager.getCurrentItem());
        awaitShown(a, list.get(2).mItem);

        ImageManager images = new ImageManager(a);
        // the next two are prefetched; near the end of the list, more pictures load
        ServerRule.await(() -> images.isImageDownloaded(DigestUtils.md5Hex(list.get(3).mItem.mUrl))
                && images.isImageDownloaded(DigestUtils.md5Hex(list.get(4).mItem.mUrl)));
        ServerRule.await(() -> pager.getAdapter().getCount() > 5);

        pager.setCurrentItem(3);
        awaitShown(a, list.get(3).mItem);
        pager.setCurrentItem(1);
        awaitShown(a, list.get(1).mItem);

        // tapping the image shows it full screen, zoomable
        page(a, list.get(1).mItem).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        ImageViewTouch zoom = full.findViewById(R.id.full_image);
        assertNotNull(((BitmapDrawable) zoom.getDrawable()).getBitmap());
        full.dismiss();

        a.findViewById(R.id.download).performClick();
        Picture p = list.get(1).mItem;
        File saved = new File(Environment.getExternalStorageDirectory(),
                "comic_gallery/" + DigestUtils.md5Hex(p.mUrl) + ".png");
        assertTrue(saved.isFile());
        assertEquals(a.getString(R.string.toast_download_successful), ShadowToast.getTextOfLatestToast());
        ServerRule.await(() -> server.server.getCount(p.mId, "download") == 1);

        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("index", -1));
        assertTrue(a.isFinishing());
    }
}
