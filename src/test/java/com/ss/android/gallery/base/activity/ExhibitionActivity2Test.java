/*
 * Runs Robolectric tests of the picture detail pager ExhibitionActivity2 and of ImageZoomActivity,
 * using pictures served by ServerRule's local server. A pager is opened in one of two ways: from
 * an intent captured by tapping a picture in MainActivity's recent tab, or by open(), which reads
 * a list that recentList() has fetched synchronously and stored in AppData under the "comic" tag.
 * The helpers swipe pages and wait for decoded bitmaps. They also fake a mobile connection to
 * bring up the data prompt, read favorites from PictureDBManager, and count the server's logged
 * requests. setUp runs before each test, so every test starts with storage mounted and AppData
 * loaded.
 */
package com.ss.android.gallery.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.GalleryQueryObj;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.base.thread.GalleryQueryThread;
import com.ss.android.gallery.comic.activity.MainActivity;
import com.ss.android.test.ServerRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** The detail pager (ExhibitionActivity2), its full-size image, and ImageZoomActivity. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionActivity2Test {
    /**
     * One server serves the whole class. Its per-item action counts and request log carry over
     * between tests, which is why tests read a baseline before acting.
     */
    @ClassRule
    public static ServerRule server = new ServerRule();

    /**
     * Used as the AppData list tag, as the pager's "tag" extra, and as ImageZoomActivity's image
     * tag.
     */
    static final String TAG = "comic";

    @Before
    public void setUp() {
        // Saving pictures writes under the external storage directory, which the download test
        // checks for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as the splash screen does before any list shows
        AppData.inst().tryInit(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aPictureTappedInTheRecentTabOpensSwipesZoomsSavesAndBackReturnsItsIndex() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("recent");
        // The tab's first load starts from delayed main-looper work, so 300 ms of looper time is
        // run before the list is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TabRecentFragment f = (TabRecentFragment) main.getSupportFragmentManager().findFragmentByTag("recent");
        ServerRule.await(() -> f.mData.size() == 20);
        // Clicks cells until the started intent carries index 15. That intent is later given to
        // the pager and used to return its result.
        Intent detail = tap(main, f, 15);
        List<PictureRef> list = f.mData;

        // Robolectric does not start the activity that tap() asked for, so the test builds the
        // pager from the captured intent itself.
        ExhibitionActivity2 a = Robolectric.buildActivity(ExhibitionActivity2.class, detail).setup().get();
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(15, pager.getCurrentItem());
        // this app shows the list's title as its comic badge
        assertNotNull(((TextView) a.findViewById(R.id.title)).getCompoundDrawables()[0]);
        awaitShown(a, list.get(15).mItem);
        // the next two are fetched ahead, and near the end of the list the older pictures load
        ImageManager images = new ImageManager(a);
        // Pages are named by the md5 hex of each picture's URL, and pages 16 and 17 are fetched
        // ahead of time.
        ServerRule.await(() -> images.isImageDownloaded(key(list.get(16)))
                && images.isImageDownloaded(key(list.get(17))));
        // Starting at index 15 of 20 is close enough to the end to load the next page. 28 means
        // that page brought 8 more pictures.
        ServerRule.await(() -> pager.getAdapter().getCount() == 28);

        pager.setCurrentItem(16);
        awaitShown(a, list.get(16).mItem);
        pager.setCurrentItem(14);
        Picture p = list.get(14).mItem;
        awaitShown(a, p);

        // tapping the image shows it full screen in the zoomable view
        pager.findViewWithTag(key(list.get(14))).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        assertNotNull(((BitmapDrawable) ((ImageView) full.findViewById(R.id.full_image)).getDrawable()).getBitmap());
        full.dismiss();

        a.findViewById(R.id.download).performClick();
        assertEquals(a.getString(R.string.toast_download_successful), ShadowToast.getTextOfLatestToast());
        // The saved copy is named "<md5 key>.png" under comic_gallery on external storage. The
        // server is also sent exactly one "download" action for the picture.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "comic_gallery/" + key(list.get(14)) + ".png").isFile());
        ServerRule.await(() -> server.server.getCount(p.mId, "download") == 1);

        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Robolectric does not pass results between activities it built separately, so the pager's
        // result is handed to the main screen by hand.
        shadowOf(main).receiveResult(detail, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        // The tab now knows the last page shown (14). It also holds the 28 pictures, including the
        // page loaded inside the pager.
        assertEquals(14, f.mPendingIndex);
        assertEquals(28, f.mData.size());
    }

    @Test
    public void theFavorButtonMarksAndUnmarksThePicture() throws Exception {
        Picture p = recentList().get(0).mItem;
        // Counts carry over between tests, so the server's favorite count for this picture is read
        // first as a baseline.
        int count = server.server.getCount(p.mId, "favorite");
        ExhibitionActivity2 a = open();
        ImageView favor = a.findViewById(R.id.favor);

        favor.performClick();
        assertEquals(a.getString(R.string.toast_favored), ShadowToast.getTextOfLatestToast());
        // The icon is checked by the drawable resource it was made from: icon_collect_pressed when
        // favored, icon_collect when not.
        assertEquals(R.drawable.icon_collect_pressed, shadowOf(favor.getDrawable()).getCreatedFromResId());
        assertTrue(favoredIds().contains(p.mId));
        ServerRule.await(() -> server.server.getCount(p.mId, "favorite") == count + 1);

        favor.performClick();
        assertEquals(a.getString(R.string.toast_unfavored), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_collect, shadowOf(favor.getDrawable()).getCreatedFromResId());
        assertFalse(favoredIds().contains(p.mId));
        // Unfavoring brings the server's count for the action back to the baseline.
        ServerRule.await(() -> server.server.getCount(p.mId, "favorite") == count);
    }

    @Test
    public void aPictureThatFailsToLoadShowsRetryWhichLoadsItAgain() throws Exception {
        Picture p = recentList().get(0).mItem;
        // The picture object in the list held by AppData is changed before the pager opens, so the
        // pager asks for an image the server does not have.
        p.mUrl = server.server.getBaseUrl() + "/pic/large/999999.png";
        ExhibitionActivity2 a = open();
        View pager = a.findViewById(R.id.pager);
        ServerRule.await(() -> pager.findViewWithTag(DigestUtils.md5Hex(p.mUrl)) != null);
        // The image's grandparent is the page root, which holds both the retry and the progress
        // containers.
        View page = (View) pager.findViewWithTag(DigestUtils.md5Hex(p.mUrl)).getParent().getParent();
        View retry = page.findViewById(R.id.retry_container);
        ServerRule.await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.progress_bar_container).getVisibility());
        // Requests for the missing image so far. A larger count after retry proves that a new
        // fetch was made.
        int tries = requests("/pic/large/999999.png");

        retry.performClick();
        // Retry switches back to the progress view at once. When the fetch fails again, retry
        // shows once more.
        assertEquals(View.VISIBLE, page.findViewById(R.id.progress_bar_container).getVisibility());
        assertEquals(View.GONE, retry.getVisibility());
        ServerRule.await(() -> retry.getVisibility() == View.VISIBLE);
        assertTrue(requests("/pic/large/999999.png") > tries);
    }

    @Test
    public void onMobileDataContinueKeepsShowingPicturesWithoutAskingAgain() throws Exception {
        recentList();
        ExhibitionActivity2 a = open();
        AlertDialog prompt = promptAfterFourPictures(a);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing to continue resets the pager's mobile-data counter to 0.
        assertEquals(0, a.mCounterUnderGPRS);
        swipe(a, 5, 6, 7, 8);
        // Four more swipes show no new dialog, so the latest dialog is still the same prompt.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, AppData.inst().getCounterUnderGPRS());
    }

    @Test
    public void onMobileDataNeverIsKeptForTheNextVisits() throws Exception {
        recentList();
        ExhibitionActivity2 a = open();
        AlertDialog prompt = promptAfterFourPictures(a);
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing "never" stores -1 as AppData's counter, and later pagers start from that value.
        assertEquals(-1, AppData.inst().getCounterUnderGPRS());

        // a later run of the app starts without the shown flag
        AppData.inst().setAlertForGPRSShown(false);
        ExhibitionActivity2 next = open();
        swipe(next, 1, 2, 3, 4, 5);
        // The new pager starts at -1 and stays there after five swipes without showing a prompt.
        assertEquals(-1, next.mCounterUnderGPRS);
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void imageZoomActivityShowsTheSavedPicture() throws Exception {
        // Writes a 300×200 PNG into ImageManager's path for the name "k", creating its directory
        // first.
        ImageManager images = new ImageManager(RuntimeEnvironment.getApplication());
        new File(images.getImageDir("k")).mkdirs();
        FileOutputStream out = new FileOutputStream(images.getImagePath("k"));
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The tag and name extras lead ImageZoomActivity to the file just written.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageZoomActivity.class)
                .putExtra(ImageZoomActivity.BUNDLE_IMAGE_TAG, TAG).putExtra(ImageZoomActivity.BUNDLE_IMAGE_NAME, "k");
        ImageZoomActivity a = Robolectric.buildActivity(ImageZoomActivity.class, intent).setup().get();
        ImageView image = a.findViewById(R.id.imageView1);
        // The bitmap is shown at its full 300-pixel width, not scaled down when loaded.
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // a double tap zooms it to twice its fitted size
        float fitted = scale(image);
        // A positive scale shows that the view has already fitted the image.
        assertTrue(fitted > 0);
        // All four events share the down time t and follow 60 ms apart (t, t+60, t+120, t+180),
        // which is well inside the platform's double-tap timeout.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, actions[i], 100, 100, 0));
        }
        // 500 ms of looper time lets the zoom finish before the scale is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2 * fitted, scale(image), 0.01f);
    }

    /**
     * Reads the X scale from the view's 3×3 image matrix. Only X is compared, on the assumption
     * that the zoom is uniform.
     */
    static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Taps the tab's picture at the index; returns the intent that opens the pager. */
    static Intent tap(Activity main, FlowFragment f, int index) {
        // Cells are spread over the two columns in an order the test does not assume. It therefore
        // clicks every cell in turn and pops each started intent until one carries the wanted
        // index. Intents popped on the way are lost.
        for (ViewGroup column : new ViewGroup[] {f.mLL0, f.mLL1}) {
            for (int i = 0; i < column.getChildCount(); i++) {
                ((ViewGroup) column.getChildAt(i)).getChildAt(2).performClick();
                Intent detail = shadowOf(main).getNextStartedActivity();
                if (detail.getIntExtra("index", -1) == index) return detail;
            }
        }
        throw new AssertionError("no picture at " + index);
    }

    /** The tag's recent list from the server, held in AppData as the recent tab holds it. */
    static List<PictureRef> recentList() {
        // run() is called directly on this thread, so query.mData is filled by the time it
        // returns.
        GalleryQueryObj query = new GalleryQueryObj(0, GalleryQueryThread.getRecentUrl(TAG), TAG,
                null, 0, 0, 0, 20, 1, 0, 0);
        new GalleryQueryThread(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), query).run();
        List<PictureRef> data = AppData.inst().getPictureData(query.mData);
        // List type 1 and hot type -1 match the extras that open() passes, so the pager finds this
        // list.
        AppData.inst().setListData(TAG, 1, -1, data);
        return data;
    }

    /** Opens the pager on the recent list's first picture, with the extras the list gives. */
    static ExhibitionActivity2 open() {
        // Index 0 opens the pager on the list's first picture.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExhibitionActivity2.class)
                .putExtra("title", "最新").putExtra("tag", TAG).putExtra("index", 0)
                .putExtra("list_type", 1).putExtra("hot_type", -1);
        return Robolectric.buildActivity(ExhibitionActivity2.class, intent).setup().get();
    }

    /** On mobile data, four pictures on from the first, the pager asks whether to go on. */
    static AlertDialog promptAfterFourPictures(ExhibitionActivity2 a) {
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fakes an active, connected mobile network, which turns on the pager's counting of
        // pictures shown.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        swipe(a, 1, 2, 3);
        // Three swipes show no dialog; the fourth brings the prompt. This relies on no AlertDialog
        // having been shown earlier in the test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        swipe(a, 4);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.alert_under_gprs), shadowOf(prompt).getMessage().toString());
        return prompt;
    }

    /**
     * Each setCurrentItem changes the page at once. The looper is not idled between pages.
     */
    static void swipe(ExhibitionActivity2 a, int... pages) {
        for (int page : pages) {
            ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(page);
        }
    }

    /**
     * The key that names both a page's ImageView tag and the picture's cached file.
     */
    static String key(PictureRef ref) {
        return DigestUtils.md5Hex(ref.mItem.mUrl);
    }

    /**
     * Waits until p's page exists and its ImageView holds a BitmapDrawable, meaning a decoded
     * image has been set. A drawable of any other type does not count.
     */
    static void awaitShown(ExhibitionActivity2 a, Picture p) throws Exception {
        ServerRule.await(() -> {
            ImageView image = a.findViewById(R.id.pager).findViewWithTag(DigestUtils.md5Hex(p.mUrl));
            return image != null && image.getDrawable() instanceof BitmapDrawable;
        });
    }

    /**
     * Collects the ids of every picture the database marks as favored.
     */
    static List<Long> favoredIds() {
        List<Long> ids = new java.util.ArrayList<Long>();
        for (Picture p : PictureDBManager.getInstance(RuntimeEnvironment.getApplication()).queryByFavor(true)) {
            ids.add(p.mId);
        }
        return ids;
    }

    /**
     * Counts logged GET lines that start with the path. A query string after the path still counts
     * as a match.
     */
    static int requests(String path) {
        int n = 0;
        for (String r : server.server.getRequests()) {
            if (r.startsWith("GET " + path)) n++;
        }
        return n;
    }
}
