package com.ss.android.gallery.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import com.ss.android.gallery.base.data.PictureRef;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ss.android.gallery.comic.activity.MainActivity;
import com.ss.android.test.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlowTabsTest {
    @ClassRule
    public static ServerRule server = new ServerRule();

    @Test
    public void recentTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TabRecentFragment f = (TabRecentFragment) main.getSupportFragmentManager().findFragmentByTag("recent");
        ServerRule.await(() -> f.mData.size() > 0);
        System.out.println("DATA " + f.mData.size() + " " + f.mLL0.getChildCount() + " " + f.mLL1.getChildCount() + " w=" + f.mLL0.getMeasuredWidth());
        for (PictureRef r : f.mData) System.out.print(r.mItem.mId + "/" + r.mItem.mCommentCount + " ");
        System.out.println();
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rl = (ViewGroup) f.mLL0.getChildAt(0);
        System.out.println("IMG " + ((ImageView) rl.getChildAt(1)).getDrawable() + " h=" + rl.getLayoutParams().height);
        System.out.println(server.server.getRequests());
    }
}
