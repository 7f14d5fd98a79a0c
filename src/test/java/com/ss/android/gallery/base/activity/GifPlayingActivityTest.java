/*
 * Tests GifPlayingActivity, which plays one GIF picked by index from a list setUp places in
 * AppData, with a summary block below it. play builds the activity with a title and index, then
 * tests wait for the first frame and compare shown frames with those an independent decoder reads
 * from the cached file. cachePath gives the file the image manager uses for a URL, letting a test
 * read the download or plant a broken file in its place. Digg and bury counts live on the shared
 * server, so later checks read them back from it.
 */
package com.ss.android.gallery.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.test.DeviceSleepSystemClock;
import com.ss.android.test.ServerRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/** GifPlayingActivity: one GIF of the "gif" list, its refresh button and the embedded summary. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSleepSystemClock.class)
public class GifPlayingActivityTest {
    /**
     * One server for the class; its digg and bury counts persist, so the first test's 18 and 19
     * assume no earlier test in the class digged picture 1031.
     */
    @ClassRule
    public static ServerRule server = new ServerRule();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the GIF list as the list screen leaves it in AppData
        List<Picture> list = new ArrayList<Picture>();
        // Two GIFs whose URLs point at the test server, so index 0 is 1031 and index 1 is 1032.
        for (long id : new long[] {1031, 1032}) {
            Picture p = new Picture();
            p.mTag = "gif";
            p.mId = id;
            p.mUrl = server.server.getBaseUrl() + "/pic/large/" + id + ".gif";
            p.mDesc = "gif " + id;
            list.add(p);
        }
        // The activity takes its pictures from this AppData list, not from the server.
        AppData.inst().setListData("gif", 1, 0, AppData.inst().getPictureData(list));
    }

    static ActivityController<GifPlayingActivity> play(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifPlayingActivity.class)
                .putExtra("title", "Moving pictures").putExtra("index", index);
        return Robolectric.buildActivity(GifPlayingActivity.class, intent).setup();
    }

    static int colourShown(GifPlayingActivity a) {
        Drawable d = a.mGifView.getDrawable();
        Bitmap bm = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        return bm == null ? 0 : bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
    }

    /**
     * The same MD5-of-URL key the app uses names the cached file.
     */
    static String cachePath(String url) {
        return new ImageManager(RuntimeEnvironment.getApplication()).getImagePath(DigestUtils.md5Hex(url));
    }

    @Test
    public void playsTheGifFrameByFrameWithItsSummaryBelowAndDiggCountsOnce() throws Exception {
        ActivityController<GifPlayingActivity> c = play(0);
        GifPlayingActivity a = c.get();
        assertEquals("Moving pictures", ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertEquals("gif 1031", a.mDescView.getText().toString());
        ServerRule.await(() -> colourShown(a) != 0);
        // The progress block hides once the GIF has loaded and decoded.
        assertEquals(View.GONE, a.mProgressLayout.getVisibility());

        // the frames of the downloaded file, read by another decoder
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new File(cachePath(a.mUrl))));
        assertEquals(4, reader.getNumImages(true));
        List<Integer> frames = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            // Reads the corner pixel, while the view is sampled at its centre; the two only match
            // if each frame is a single colour.
            frames.add(reader.read(i).getRGB(0, 0));
        }
        assertEquals(4, new LinkedHashSet<Integer>(frames).size());

        // the view starts on frame 1 and goes on through all four
        assertEquals((int) frames.get(0), colourShown(a));
        Set<Integer> seen = new LinkedHashSet<Integer>();
        long end = System.currentTimeMillis() + 10000;
        while (seen.size() < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            seen.add(colourShown(a));
            Thread.sleep(10);
        }
        // Compared as sets, so the frame order seen does not matter, only that all four appeared.
        assertEquals(new LinkedHashSet<Integer>(frames), seen);

        // the summary block: counts and the first comment, then digg counts once
        TextView digg = (TextView) a.findViewById(R.id.ss_digg);
        // 18 diggs and 1 bury come from the server's summary for 1031.
        ServerRule.await(() -> "18".equals(digg.getText().toString()));
        assertEquals("1", ((TextView) a.findViewById(R.id.ss_bury)).getText().toString());
        assertEquals(String.format(a.getString(R.string.ss_comment_count_fmt), 1),
                ((TextView) a.findViewById(R.id.ss_comment_count)).getText().toString());
        View row = ((LinearLayout) a.findViewById(R.id.ss_comment_container)).getChildAt(0);
        assertEquals("I could watch this all day", ((TextView) row.findViewById(R.id.ss_content)).getText().toString());
        assertEquals("Moderator", ((TextView) row.findViewById(R.id.ss_user)).getText().toString());

        digg.performClick();
        ServerRule.await(() -> "19".equals(digg.getText().toString()));
        // The digg button stays selected after a successful digg.
        assertTrue(digg.isSelected());
        assertEquals(a.getString(R.string.ss_digg_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(19, server.server.getCount(1031, "digg"));
        // After a digg, bury only shows the hint and the server's bury count stays at 1.
        a.findViewById(R.id.ss_bury).performClick();
        assertEquals(a.getString(R.string.ss_hint_digg), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.server.getCount(1031, "bury"));
        c.destroy();
    }

    @Test
    public void aBrokenGifFileShowsNoFrameAndRefreshFetchesItAgain() throws Exception {
        // Plants HTML bytes at 1032's cache path, so the activity finds a cached file that does
        // not decode as a GIF.
        String url = server.server.getBaseUrl() + "/pic/large/1032.gif";
        File broken = new File(cachePath(url));
        broken.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(broken);
        out.write("<html>502 Bad Gateway</html>".getBytes("UTF-8"));
        out.close();

        ActivityController<GifPlayingActivity> c = play(1);
        GifPlayingActivity a = c.get();
        // The cached file is used without a download: the progress hides, no frame shows and the
        // server saw no request.
        ServerRule.await(() -> a.mProgressLayout.getVisibility() == View.GONE);
        assertEquals(0, colourShown(a));
        assertFalse(server.server.getRequests().toString().contains("/pic/large/1032.gif"));

        // Refresh ignores the cached copy and downloads the GIF again, after which a frame shows.
        a.findViewById(R.id.refresh).performClick();
        ServerRule.await(() -> colourShown(a) != 0);
        assertTrue(server.server.getRequests().toString().contains("GET /pic/large/1032.gif"));
        c.destroy();
    }
}
