package com.ss.android.gallery.base.db;

import static org.junit.Assert.assertEquals;

import com.ss.android.gallery.base.data.Picture;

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
        long now = System.currentTimeMillis() / 1000;
        db.addFavored(picture(1, true, 0));            // favored here
        db.addFavored(picture(2, false, 0));           // unfavored here, after the server's favor
        db.addFavored(picture(3, false, 0));           // unfavored here, before the server's favor

        List<Picture> synced = Arrays.asList(picture(1, true, now - 50), picture(2, true, now - 100),
                picture(3, true, now + 100), picture(3000000002L, true, now - 10));
        assertEquals(2, db.insertFavorList(synced));

        List<Long> favored = new ArrayList<Long>();
        for (Picture p : db.queryByFavor("comic", true)) {
            favored.add(p.mId);
        }
        assertEquals(Arrays.asList(3L, 1L, 3000000002L), favored);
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
