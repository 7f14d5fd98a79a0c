/*
 * Checks PictureDBManager on the Robolectric application's database in two ways. First, favorites
 * synced from a server are merged with favors changed on the device. Second, a database left at
 * schema version 3 is opened so the upgrade runs, and the feed can still be written and read
 * afterwards. The picture helper builds comic pictures from an id, a favor flag and a favor time.
 */
package com.ss.android.gallery.base.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.comic.TestGalleryApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PictureDBManagerFavorTest {

    @Test
    public void syncedFavoritesMergeAndANewerLocalUnfavoriteWins() {
        PictureDBManager db = PictureDBManager.getInstance(RuntimeEnvironment.getApplication());
        // now is in seconds, and the synced favor times are placed between 10 and 100 seconds
        // around it.
        long now = System.currentTimeMillis() / 1000;
        db.addFavored(picture(1, true, 0));            // favored here
        db.addFavored(picture(2, false, 0));           // unfavored here, after the server's favor
        db.addFavored(picture(3, false, 0));           // unfavored here, before the server's favor

        // Picture 3's server favor is newer than its local unfavor, while picture 2's is older.
        // The last id is larger than a Java int can hold, so it only survives as a long.
        List<Picture> synced = Arrays.asList(picture(1, true, now - 50), picture(2, true, now - 100),
                picture(3, true, now + 100), picture(3000000002L, true, now - 10));
        // The test expects insertFavorList to return 2 for this list of four.
        assertEquals(2, db.insertFavorList(synced));

        List<Long> favored = new ArrayList<Long>();
        for (Picture p : db.queryByFavor("comic", true)) {
            favored.add(p.mId);
        }
        // Picture 2 stays unfavored; the order of the other three is fixed by this assertion.
        assertEquals(Arrays.asList(3L, 1L, 3000000002L), favored);
    }

    @Test
    public void aVersion3DatabaseUpgradesToOneThatKeepsTheFeed() throws Exception {
        // the tables as version 3 left them: hot rows without a hot type, no tag or feed table
        Context app = RuntimeEnvironment.getApplication();
        // The open database and the cached manager are dropped first; otherwise getInstance would
        // hand back the manager still open on the current file.
        PictureDBManager.closeDB();
        TestGalleryApplication.letGo(PictureDBManager.class.getName(), "instance");
        app.deleteDatabase("funnygallery.db");
        SQLiteDatabase old = app.openOrCreateDatabase("funnygallery.db", 0, null);
        old.execSQL("CREATE TABLE picture ( increasing_index INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "item_id INTEGER NOT NULL, tag VARCHAR, favor INTEGER, width INTEGER , height INTEGER , "
                + "image_width INTEGER , image_height INTEGER , url VARCHAR , middle VARCHAR , "
                + "thumbnail VARCHAR , share_url VARCHAR , timstamp INTEGER , comment_count INTEGER , "
                + "description VARCHAR, favor_timstamp INTEGER );");
        old.execSQL("CREATE TABLE hot_list(_id INTEGER  PRIMARY KEY AUTOINCREMENT, hot_tag VARCHAR, "
                + "hot_id INTEGER NOT NULL );");
        // The next open sees version 3, so the manager must upgrade these tables before it can use
        // them.
        old.setVersion(3);
        old.close();

        PictureDBManager db = PictureDBManager.getInstance(app);
        Picture p = picture(7, false, 0);
        p.mRank = 5;
        // Writing a ranked picture and reading it back through the "__all__" feed fails unless the
        // upgrade added what the feed needs.
        db.insertList(Arrays.asList(p), 4, 0);
        List<Picture> feed = db.queryByTag("__all__", 10, 4, 0);
        assertEquals(1, feed.size());
        assertEquals(7, feed.get(0).mId);
    }

    private static Picture picture(long id, boolean favored, long favorTime) {
        Picture p = new Picture();
        p.mTag = "comic";
        p.mId = id;
        p.mIsFavored = favored;
        p.mFavorTimeStamp = favorTime;
        p.mMiddle = "http://127.0.0.1/pic/bmiddle/" + id + ".png";
        return p;
    }
}
