/*
 * Keeps a local SQLite cache of gallery pictures, the hot and feed lists that order them, and
 * per-tag bookkeeping, behind one process-wide instance. Callers get the instance through
 * getInstance, which opens the writable database once. Every public instance method is
 * synchronized on that instance and first checks that the handle is still open, returning an empty
 * list, false or nothing otherwise. Pictures are keyed by tag plus item id: list writes upsert
 * picture rows and record their order in the hot or feed table, and list reads join those tables
 * back to picture rows whose columns extractFromCursor reads by position. Local favor, digg and
 * bury state survives server refreshes, and closeDB ends use of the handle for the rest of the
 * process.
 */
package com.ss.android.gallery.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.data.FavoriteInfo;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.TagData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureDBManager
{
    static final String LOG_TAG = "PictureDBManager";
    
    // SQLite Database variables
    private static final String  NAME_DATABASE  = "funnygallery.db";
    private static final String  PICTURE_TABLE  = "picture";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. Each step there
     * is guarded by oldVersion < n, so a new version needs a matching step as well as the changed
     * create statements that onCreate uses.
     */
    private static final int     DB_VERSION     = 6;
    
    /**
     * One row per tag, with tag as primary key, holding a refresh timestamp, a favor sync time and
     * verbose text.
     */
    private static final String  TAG_TABLE = "tag_list";
    
    /**
     * Opened once by establishDB from the constructor and set to null by closeDatabase. Every
     * method tests it for null and isOpen before use, since nothing in this class reopens it.
     */
    private SQLiteDatabase mDb;
    private DatabaseHelper mOpenHelper;
    
    /**
     * Created lazily under mLock. mLock guards only creation and closeDB, while the data methods
     * lock the instance itself.
     */
    private static PictureDBManager instance;
    private static final Object mLock = new Object();
    
    /**
     * getWritableDatabase runs onCreate or onUpgrade on first open, so that work happens on
     * whichever thread first calls getInstance.
     */
    private PictureDBManager(Context context) {
        mOpenHelper = new DatabaseHelper(context);
        establishDB();
    }
    
    /**
     * Only the first call's context is used; later calls ignore theirs. The application context is
     * stored so that the helper doesn't keep the caller's own context alive.
     */
    public static PictureDBManager getInstance(Context context) {
        synchronized (mLock) {
            if (instance == null) {
                instance = new PictureDBManager(context.getApplicationContext());
            }
        }
        return instance;
    }
    
    /**
     * Does nothing if no instance exists yet. After closing, the instance stays in place with a
     * null handle, so later getInstance calls return it and its methods take the not-open branch.
     */
    public static void closeDB() {
        synchronized (mLock) {
            if (instance != null) {
                instance.closeDatabase();
            }
        }
    }
    
    /**
     * Being synchronized on the instance, this waits for a running query or transaction to finish
     * before closing. Close errors are logged and swallowed, and mDb keeps its value if close
     * threw.
     */
    private synchronized void closeDatabase() {
        try {
            if (mDb != null && mDb.isOpen()) {
                mDb.close();
                mDb = null;
            }
        } catch (Throwable exc) {
            Logger.w(LOG_TAG, "closeDatabase error: " + exc);
        }
    }
    
    /**
     * Derives each tag's newest picture timestamp from the picture table, not the tag table: rows
     * are grouped by tag and MAX of the timestamp is read as column 1. For pictures of tag a at
     * 100 and 250 and tag b at 40, the result is (a, 250) and (b, 40). Only mTag and mTimestamp
     * are filled.
     */
    public synchronized List<TagData> getTagTimestamp() {
        List<TagData> result = new ArrayList<TagData>();
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return result;
        }
        
        // TagCols.TAG names the picture column here; it resolves because both interfaces use the
        // column name tag.
        String[] columns = new String[] {TagCols.TAG, "MAX(" + PicCols.TIMESTAMP + ")"};
        String groupby = PicCols.TAG;
        String having = null;
        String orderBy = null;
        String limit = null;
        Cursor cursor = null;
        
        try {
            // With no where clause, pictures whose tag is NULL form their own group and come back
            // with a null mTag.
            cursor = mDb.query(PICTURE_TABLE, columns, null, null, groupby, having, orderBy, limit);
            while (cursor.moveToNext()) {
                TagData tag = new TagData();
                tag.mTag = cursor.getString(0);
                tag.mTimestamp = cursor.getLong(1);
                result.add(tag);
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, "get tag timestamp exception " + e);
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
            }
        }
        return result;
    }
    
    /**
     * Reads the stored tag rows with all four fields. A limit of zero or less means no LIMIT
     * clause. No ORDER BY is given, so row order is left to SQLite.
     */
    public synchronized List<TagData> getTagList(int limit) {
        List<TagData> result = new ArrayList<TagData>();
        
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return result;
        }
        
        String[] columns = new String[] {TagCols.TAG, TagCols.TIMESTAMP, TagCols.SYNC_FAVOR_TIME, TagCols.VERBOSE};
        String limitStr = null;
        if (limit > 0) {
            limitStr = String.valueOf(limit);
        }
        
        Cursor cursor = null;
        try {
            cursor = mDb.query(TAG_TABLE, columns, null, null, null, null, null, limitStr);
            while (cursor.moveToNext()) {
                TagData tag = new TagData();
                tag.mTag = cursor.getString(0);
                tag.mTimestamp = cursor.getLong(1);
                tag.mSyncFavorTime = cursor.getLong(2);
                tag.mVerbose = cursor.getString(3);
                result.add(tag);
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, "query tag exception " + e);
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
            }
        }
        return result;
    }
    
    /**
     * Merges tag names and verbose text into the tag table in one transaction without touching
     * either time column. Existing tags are loaded into a map first, so each incoming item costs a
     * map lookup instead of a query. A known tag is rewritten only when the incoming verbose text
     * is non-empty and differs, so an empty value never clears stored text. An unknown tag is
     * inserted, and items with an empty tag are skipped. If any statement throws, endTransaction
     * runs without setTransactionSuccessful and the whole batch rolls back.
     */
    public synchronized void insertTags(List<TagData> tagList) {
        if (tagList == null || tagList.size() == 0)
            return;
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return;
        }
        
        try {
            mDb.beginTransaction();
            
            String[] columns = new String[] {TagCols.TAG, TagCols.VERBOSE};
            String where = null;
            String[] whereArgs = null;
            String groupby = null;
            String having = null;
            String orderBy = null;
            String limit = null;
            
            Cursor cursor = mDb.query(TAG_TABLE, columns, where, whereArgs, groupby, having, orderBy, limit);
            HashMap<String, TagData> mapTag = new HashMap<String, TagData>();
            while (cursor.moveToNext()) {
                TagData tag = new TagData();
                tag.mTag = cursor.getString(0);
                tag.mVerbose = cursor.getString(1);
                
                // Rows with a null tag can't be matched by name, so they stay out of the map.
                if (tag.mTag != null) {
                    mapTag.put(tag.mTag, tag);
                }
            }
            // The read cursor is closed before any write in the loop below.
            cursor.close();
            
            where = TagCols.TAG + "=?";
            // One argument array serves every update; its slot is overwritten with each item's tag
            // just before the call.
            whereArgs = new String[] {""};
            for (TagData item : tagList) {
                if (StringUtils.isEmpty(item.mTag)) {
                    continue;
                }
                
                TagData tag = mapTag.get(item.mTag);
                if (tag != null) {
                    // if found, and val change, do update
                    if (!StringUtils.isEmpty(item.mVerbose) && !item.mVerbose.equals(tag.mVerbose)) {
                        ContentValues updateCols = new ContentValues();
                        updateCols.put(TagCols.VERBOSE, item.mVerbose);
                        whereArgs[0] = item.mTag;
                        mDb.update(TAG_TABLE, updateCols, where, whereArgs);
                    }
                    continue;
                }
                
                // did not find, do insert
                ContentValues updateCols = new ContentValues();
                updateCols.put(TagCols.TAG, item.mTag);
                updateCols.put(TagCols.VERBOSE, item.mVerbose);
                // The insert sets only tag and verbose, so timestamp and sync time take the
                // DEFAULT 0 from the create statement.
                mDb.insert(TAG_TABLE, null, updateCols);
            }
            
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.w(LOG_TAG, "insert tag list: " + e);
        } finally {
            mDb.endTransaction();
        }
    }
    
    /**
     * Records when a tag was last refreshed; the private overload below does the upsert.
     */
    public synchronized void updateTagTimestamp(String tag, long timestamp)  {
        updateTagTimestamp(tag, TagCols.TIMESTAMP, timestamp);
    }
    
    /**
     * Same upsert, applied to the favor sync column.
     */
    public synchronized void updateTagSyncTime(String tag, long timestamp) {
        updateTagTimestamp(tag, TagCols.SYNC_FAVOR_TIME, timestamp);
    }
    
    /**
     * Upserts a single column of a tag row. It tries an UPDATE keyed by tag and inserts a row only
     * when zero rows changed; because tag is the primary key, at most one row can match. For a new
     * tag x, column timestamp and value 500, the update touches 0 rows, so the insert writes (x,
     * 500) and the other time column defaults to 0. This method isn't synchronized itself; both
     * public callers hold the instance lock.
     */
    private void updateTagTimestamp(String tag, String col, long timestamp) {
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return;
        }
        
        if (StringUtils.isEmpty(tag))
            return;
        
        try {
            String whereClause = TagCols.TAG + "=?";
            String[] whereArgs = new String[] {tag};
            ContentValues updateCols = new ContentValues();
            updateCols.put(col, timestamp);
            
            // update
            int rows = mDb.update(TAG_TABLE, updateCols, whereClause, whereArgs);
            if (rows > 0)
                return;
            
            // if didn't find ,do insert
            ContentValues insertCols = new ContentValues();
            insertCols.put(TagCols.TAG, tag);
            insertCols.put(col, timestamp);
            
            mDb.insert(TAG_TABLE, null, insertCols);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "update tag: " + e);
        }
    }
    
    /**
     * Removes only the tag row; picture, hot and feed rows with that tag stay.
     */
    public synchronized void deleteTag(String tag) {
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return;
        }
        
        if (StringUtils.isEmpty(tag))
            return;
        
        try {
            String whereClause = TagCols.TAG + "=?";
            String[] whereArgs = new String[] {tag};
            
            mDb.delete(TAG_TABLE, whereClause, whereArgs);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "delete tag: " + e);
        }
    }
    
    /**
     * Dispatches on list_type. The hot list reads pictures in hot-table order for hot_type. The
     * feed list reads pictures of all tags in feed rank order and accepts only the tag __all__.
     * Any other value reads the tag's pictures newest first. An empty tag or closed database gives
     * an empty list, and a limit of zero or less returns every row.
     */
    public synchronized List<Picture> queryByTag(String tag, int limit, int list_type, int hot_type) {
        List<Picture> result = new ArrayList<Picture>();
        if (StringUtils.isEmpty(tag)) {
            return result;
        }
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return result;
        }
        
        if (list_type == Constants.LIST_HOT) {
            queryHotByTag(tag, limit, hot_type, result);
        } else if (list_type == Constants.LIST_FEED) {
            // The feed query ignores the tag, so any other value is logged as an error and gets an
            // empty list.
            if (!"__all__".equals(tag)) {
                Logger.e(LOG_TAG, "tag must be " + "__all__" + " for " + "list_feed");
                return result;
            }
            
            queryFeed(limit, result);
        } else {
            queryRecentByTag(tag, limit, result);
        }
        
        return result;
    }
    
    /**
     * Chooses between two joins. When Constants.isAllHot(hot_type) holds, queryAllHotSql matches
     * hot rows of that type for any tag and binds one argument; otherwise queryHotSql also binds
     * the tag. Rows come back in hot-table _id order, which is the order insertList wrote them.
     */
    private void queryHotByTag(String tag, int limit, int hot_type, List<Picture> result) {
        Cursor cursor = null;
        String sql;
        String[] whereArgs;
        if (Constants.isAllHot(hot_type)) {
            sql = queryAllHotSql;
            whereArgs = new String[] {String.valueOf(hot_type)};
        } else {
            sql = queryHotSql;
            whereArgs = new String[] {String.valueOf(hot_type), tag};
        }
        
        if (limit > 0) {
            // The LIMIT is appended after the ORDER BY already in the SQL. With limit 30 the
            // statement ends in ORDER BY hot_list._id ASC LIMIT 0,30, meaning offset 0 and at most
            // 30 rows.
            sql += " LIMIT 0," + limit;
        }
        
        try {
            // rawQuery binds the arguments in order to the ? placeholders, so the array lists hot
            // type before tag to match queryHotSql.
            cursor = mDb.rawQuery(sql, whereArgs);
            if (cursor == null)
                return;
            
            while (cursor.moveToNext()) {
                Picture pic = extractFromCursor(cursor);
                result.add(pic);
            }
        } catch (Exception exc) {
            Logger.w(LOG_TAG, "query hot exception " + exc);
        } finally {
            try {
                if (cursor != null) cursor.close();
            } catch (Exception exc) {
            }
        }
    }
    
    /**
     * Reads one tag's pictures straight from the picture table, newest timestamp first, which the
     * idx_recent index on (tag, timestamp DESC) serves. The limit string 0,n is SQLite's
     * offset-and-count form, so limit 20 returns the first 20 rows.
     */
    private void queryRecentByTag(String tag, int limit, List<Picture> result) {
        Cursor cursor = null;
        String[] columns = ALLCOLUMN;
        String where = PicCols.TAG + "=?";
        String[] whereArgs = new String[] {tag};
        String groupBy = null;
        String having = null;
        String orderBy = PicCols.TIMESTAMP + " DESC ";
        String maxNum = null;
        if (limit > 0) {
            maxNum = "0," + limit;
        }
        
        try {
            cursor = mDb.query(PICTURE_TABLE, columns, where, whereArgs, groupBy, having, orderBy, maxNum);
            if (cursor == null)
                return;
            
            while (cursor.moveToNext()) {
                Picture pic = extractFromCursor(cursor);
                result.add(pic);
            }
        } catch (Exception exc) {
            Logger.w(LOG_TAG, "query recent exception " + exc);
        } finally {
            try {
                if (cursor != null) cursor.close();
            } catch (Exception exc) {
            }
        }
    }
    
    /**
     * Reads the feed join with no arguments and asks extractFromCursor for the extra rank column
     * at index 20. Each Picture's mRank is therefore its stored feed rank rather than its
     * timestamp.
     */
    private void queryFeed(int limit, List<Picture> result) {
        Cursor cursor = null;
        String sql = queryFeedSql;
        if (limit > 0) {
            sql += " LIMIT 0," + limit;
        }
        
        try {
            cursor = mDb.rawQuery(sql, null);
            if (cursor == null)
                return;
            
            while (cursor.moveToNext()) {
                Picture pic = extractFromCursor(cursor, true);
                result.add(pic);
            }
        } catch (Exception exc) {
            Logger.w(LOG_TAG, "query feed exception " + exc);
        } finally {
            try {
                if (cursor != null) cursor.close();
            } catch (Exception exc) {
            }
        }
    }
    
    /**
     * Lists one tag's pictures whose favor flag equals favor, newest favor time first; favor false
     * gives the tag's non-favored rows. The argument is the string 1 or 0 from bool2int, and no
     * limit is applied.
     */
    public synchronized List<Picture> queryByFavor(String tag, boolean favor) {
        List<Picture> result = new ArrayList<Picture>();
        if (StringUtils.isEmpty(tag)) {
            return result;
        }
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return result;
        }
        
        Cursor cursor = null;
        
        String[] columns = ALLCOLUMN;
        String where = PicCols.TAG + "=? AND " + PicCols.FAVOR + " =?";
        String[] whereArgs = new String[] {tag, String.valueOf(bool2int(favor))};
        String groupBy = null;
        String having = null;
        String orderBy = PicCols.FAVOR_TIMESTAMP + " DESC ";
        
        try {
            cursor = mDb.query(PICTURE_TABLE, columns, where, whereArgs, groupBy, having, orderBy);
            if (cursor == null)
                return result;
            
            while (cursor.moveToNext()) {
                Picture pic = extractFromCursor(cursor);
                result.add(pic);
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, "queryByFavor exception: " + e);
        } finally {
            try {
                if (cursor != null) cursor.close();
            } catch (Exception exc) {
            }
        }
        
        return result;
    }
    
    /**
     * Same favor filter and order as above, across every tag.
     */
    public synchronized List<Picture> queryByFavor(boolean favor) {
        List<Picture> result = new ArrayList<Picture>();
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return result;
        }
        
        Cursor cursor = null;
        String[] columns = ALLCOLUMN;
        String where = PicCols.FAVOR + " =?";
        String[] whereArgs = new String[] {String.valueOf(bool2int(favor))};
        String groupBy = null;
        String having = null;
        String orderBy = PicCols.FAVOR_TIMESTAMP + " DESC ";
        String limit = null;
        
        try {
            cursor = mDb.query(PICTURE_TABLE, columns, where, whereArgs, groupBy, having, orderBy, limit);
            if (cursor == null)
                return result;
            
            while (cursor.moveToNext()) {
                Picture pic = extractFromCursor(cursor);
                result.add(pic);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "queryByFavor exception: " + e);
        } finally {
            try {
                if (cursor != null) cursor.close();
            } catch (Exception exc) {
            }
        }
        
        return result;
    }
    
    /**
     * Deletes by tag and item id. Returns true whenever the delete ran without throwing, including
     * when no row matched. Hot and feed rows that point at the picture remain, and the inner joins
     * simply stop returning it.
     */
    public synchronized boolean deletePicture(String tag, int id) {
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return false;
        }
        
        boolean ret = true;
        try {
            String whereClause = PicCols.TAG + "=? AND " + PicCols.ITEM_ID + "=?";
            String[] whereArgs = new String[] {tag, String.valueOf(id)};
            mDb.delete(PICTURE_TABLE, whereClause, whereArgs);
        } catch (Exception e) {
            ret = false;
        }
        
        return ret;
    }
    
    /**
     * Stores the picture's current favor flag, whatever it is, stamped with the current time in
     * seconds. The same time goes onto pic and into AppData's favor change time before any write.
     * An existing row gets only its flag and favor time changed, so cached content stays; a
     * missing row is inserted with every column from pic. A call at millisecond 12,345,678 stores
     * 12,345. insertFavorList compares stored favor times with incoming ones, so incoming times
     * need this same unit.
     */
    public synchronized void addFavored(Picture pic) {
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return;
        }
        
        try {
            final long currentTime = System.currentTimeMillis()/1000;
            pic.mFavorTimeStamp = currentTime;
            AppData.inst().setFavorChangeTime(currentTime);
            // isDuplicate reports false after an internal query error, and that leads to an insert
            // here.
            if (isDuplicate(pic.mTag, pic.mId)) {
                String whereClause = PicCols.TAG + "=? AND " + PicCols.ITEM_ID + "=?";
                String[] whereArgs = new String[] {pic.mTag, String.valueOf(pic.mId)};
                ContentValues updateCols = new ContentValues();
                updateCols.put(PicCols.FAVOR, bool2int(pic.mIsFavored));
                updateCols.put(PicCols.FAVOR_TIMESTAMP, pic.mFavorTimeStamp);
                
                mDb.update(PICTURE_TABLE, updateCols, whereClause, whereArgs);
            } else {
                ContentValues contentValue = encapselateColumns(pic, false);
                mDb.insert(PICTURE_TABLE, null, contentValue);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "addFavor exception: " + e);
        }
    }
    
    /**
     * Writes only the two user flags for the row matched by tag and item id; digg and bury counts
     * stay as last stored. If no row matches, nothing is updated and nothing is inserted.
     */
    public synchronized void updateDiggAndBury(Picture pic) {
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return;
        }
        
        try {
            String whereClause = PicCols.TAG + "=? AND " + PicCols.ITEM_ID + "=?";
            String[] whereArgs = new String[] {pic.mTag, String.valueOf(pic.mId)};
            ContentValues updateCols = new ContentValues();
            updateCols.put(PicCols.FLAG_DIGG, bool2int(pic.mFlagDigg));
            updateCols.put(PicCols.FLAG_BURY, bool2int(pic.mFlagBury));
            
            mDb.update(PICTURE_TABLE, updateCols, whereClause, whereArgs);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "updateDiggAndBury exception: " + e);
        }
    }
    
    /**
     * Clears stored hot-list order. For an all-hot type, every hot row of that type is removed
     * regardless of tag. Otherwise rows must match both type and tag, and an empty tag returns
     * without deleting. Picture rows are untouched.
     */
    public synchronized void deleteHot(String tag, int hot_type) {
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return;
        }
        
        if (StringUtils.isEmpty(tag) && !Constants.isAllHot(hot_type))
            return;
        
        String whereStr = HotCols.HOT_TYPE + "=? AND " + HotCols.HOT_TAG + "=?";
        // The type-and-tag form is built first and replaced in the all-hot case. Tag may be empty
        // only in that case, which is why the guard above lets it through.
        String[] whereArgs = new String[] {String.valueOf(hot_type), tag};
        if (Constants.isAllHot(hot_type)) {
            whereStr = HotCols.HOT_TYPE + "=?";
            whereArgs = new String[] {String.valueOf(hot_type)};
        }
        
        try {
            mDb.delete(HOT_TABLE, whereStr, whereArgs);
        } catch (Exception exc) {
            Logger.w(LOG_TAG, "deleteHot exception " + exc);
        }
    }
    
    /**
     * Saves a page of fetched pictures in one transaction and records their place in the hot or
     * feed list. For each picture it first reads the stored favor, favor time, digg and bury
     * values and copies them onto the picture object, so both the caller's list and the database
     * keep local user state. It then updates the content columns of the existing row or inserts a
     * full row. Any exception rolls back the whole batch, and the elapsed time is logged either
     * way.
     */
    public synchronized void insertList(List<Picture> list, int list_type, int hot_type) {
        if (list == null || list.size() == 0)
            return;
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return;
        }
        
        long now = System.currentTimeMillis();
        try {
            mDb.beginTransaction();
            
            // The getInt and getLong indices 0 to 3 below depend on this column order.
            String[] columns = new String[] {PicCols.FAVOR, PicCols.FAVOR_TIMESTAMP, PicCols.FLAG_DIGG, PicCols.FLAG_BURY};
            String where = PicCols.TAG + "=? AND " + PicCols.ITEM_ID + "=?";
            // Both argument arrays are allocated once and refilled per picture; slot 0 of the hot
            // array holds hot_type for the whole call.
            String[] whereArgs = new String[] {"", "0"};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = null;
            
            String whereHotStr = HotCols.HOT_TYPE + "=? AND " +
                                 HotCols.HOT_TAG + "=? AND " +
                                 HotCols.HOT_ID + "=?";
            String[] whereHotArgs = new String[] {String.valueOf(hot_type), "", ""};
            
            String whereFeedStr = FeedCols.FEED_TAG + "=? AND " + FeedCols.FEED_ID + "=?";
            String[] whereFeedArgs = new String[] {"", ""};
            
            for (Picture pic : list) {
                boolean isFavor = false;
                boolean isDig = false;
                boolean isBury = false;
                long favorTimeStamp = 0;
                
                whereArgs[0] = pic.mTag;
                whereArgs[1] = String.valueOf(pic.mId);
                Cursor cursor = mDb.query(PICTURE_TABLE, columns, where, whereArgs, groupBy, having, orderBy, limit);
                boolean dup = false;
                // Only the first matching row is read, and its values win over what arrived in
                // pic.
                if (cursor.moveToNext()) {
                    isFavor = cursor.getInt(0) > 0;
                    favorTimeStamp = cursor.getLong(1);
                    isDig = cursor.getInt(2) > 0;
                    isBury = cursor.getInt(3) > 0;
                    dup = true;
                    pic.mIsFavored = isFavor;
                    pic.mFavorTimeStamp = favorTimeStamp;
                    pic.mFlagDigg = isDig;
                    pic.mFlagBury = isBury;
                }
                cursor.close();
                
                if (dup) {
                    // With update true, encapselateColumns leaves out item id and the four
                    // user-state columns, so this rewrites content without touching the values
                    // just read.
                    ContentValues updateCols = encapselateColumns(pic, true);
                    mDb.update(PICTURE_TABLE, updateCols, where, whereArgs);
                } else {
                    // insert
                    ContentValues contentValue = encapselateColumns(pic, false);
                    mDb.insert(PICTURE_TABLE, null, contentValue);
                }
                
                // Deleting before inserting removes any earlier entry for this picture and type,
                // so the re-added row takes a new, higher _id and moves to the end of hot order.
                // For a list p1, p2 where p1 was stored earlier, p1's new _id is below p2's, and
                // queryHotSql returns p1, p2.
                if (list_type == Constants.LIST_HOT) {
                    whereHotArgs[1] = pic.mTag;
                    whereHotArgs[2] = String.valueOf(pic.mId);
                    mDb.delete(HOT_TABLE, whereHotStr, whereHotArgs);
                    ContentValues updateCols = new ContentValues();
                    updateCols.put(HotCols.HOT_TYPE, hot_type);
                    updateCols.put(HotCols.HOT_TAG, pic.mTag);
                    updateCols.put(HotCols.HOT_ID, pic.mId);
                    mDb.insert(HOT_TABLE, null, updateCols);
                } else if (list_type == Constants.LIST_FEED) {
                    whereFeedArgs[0] = pic.mTag;
                    whereFeedArgs[1] = String.valueOf(pic.mId);
                    mDb.delete(FEED_TABLE, whereFeedStr, whereFeedArgs);
                    ContentValues updateCols = new ContentValues();
                    updateCols.put(FeedCols.FEED_RANK, pic.mRank);
                    updateCols.put(FeedCols.FEED_TAG, pic.mTag);
                    updateCols.put(FeedCols.FEED_ID, pic.mId);
                    mDb.insert(FEED_TABLE, null, updateCols);
                }
            }
            
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.w(LOG_TAG, "insert list: " + e);
        } finally {
            mDb.endTransaction();
        }
        long then = System.currentTimeMillis();
        Logger.v(LOG_TAG, "insert list: " + list.size() + " items in " + (then - now) + " ms");
    }
    
    /**
     * Merges a favorites list into local rows and returns how many became newly favored. Every
     * incoming picture is marked favored. Where a row exists, a stored unfavor newer than the
     * incoming favor time wins and the row is left as is; a stored favor keeps the later of the
     * two times; an older unfavor is overwritten. Missing rows are inserted in full. Only inserts
     * and overwritten unfavors are counted. On an exception the batch rolls back, but count keeps
     * whatever was tallied before it.
     */
    public synchronized int insertFavorList(List<Picture> list) {
        int count = 0;
        if (list == null || list.size() == 0)
            return count;
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return count;
        }
        
        try {
            mDb.beginTransaction();
            
            String[] columns = new String[] {PicCols.FAVOR, PicCols.FAVOR_TIMESTAMP};
            String where = PicCols.TAG + "=? AND " + PicCols.ITEM_ID + "=?";
            String[] whereArgs = new String[] {"", "0"};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = null;
            
            for (Picture pic : list) {
                boolean isFavor = true;
                long favorTimeStamp = 0;
                boolean dup = false;
                boolean setFavor = false;
                boolean countFavor = true;
                
                pic.mIsFavored = isFavor;
                whereArgs[0] = pic.mTag;
                whereArgs[1] = String.valueOf(pic.mId);
                Cursor cursor = mDb.query(PICTURE_TABLE, columns, where, whereArgs, groupBy, having, orderBy, limit);
                // With an incoming favor time of 100: a stored unfavor at 150 is kept and not
                // counted; a stored favor at 150 raises pic's time to 150 and is not counted; a
                // stored unfavor at 50 becomes a favor at 100 and is counted.
                if (cursor.moveToNext()) {
                    isFavor = cursor.getInt(0) > 0;
                    favorTimeStamp = cursor.getLong(1);
                    dup = true;
                    setFavor = true;
                    // a newer local unfavor wins over the incoming favor
                    if (!isFavor && favorTimeStamp > pic.mFavorTimeStamp) {
                        setFavor = false;
                        countFavor = false;
                    } else if (isFavor && favorTimeStamp > pic.mFavorTimeStamp) {
                        pic.mFavorTimeStamp = favorTimeStamp;
                    }
                    // already favored locally, not counted as new
                    if (isFavor) {
                        countFavor = false;
                    }
                }
                cursor.close();
                
                if (countFavor) {
                    count++;
                }
                if (dup) {
                    // update
                    if (setFavor) {
                        ContentValues updateCols = new ContentValues();
                        updateCols.put(PicCols.FAVOR, pic.mIsFavored);
                        updateCols.put(PicCols.FAVOR_TIMESTAMP, pic.mFavorTimeStamp);
                        mDb.update(PICTURE_TABLE, updateCols, where, whereArgs);
                    }
                } else {
                    // insert
                    ContentValues contentValue = encapselateColumns(pic, false);
                    mDb.insert(PICTURE_TABLE, null, contentValue);
                }
            }
            
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.w(LOG_TAG, "insert favorlist: " + e);
        } finally {
            mDb.endTransaction();
        }
        
        return count;
    }
    
    /**
     * Builds one entry per tag that has favorites. Each entry holds the count of favored pictures
     * and the thumbnail and middle image of the most recently favored one. Tags come ordered by
     * that latest favor time, newest first, and rows with an empty tag are skipped.
     */
    public synchronized ArrayList<FavoriteInfo> getFavoriteList() {
        ArrayList<FavoriteInfo> result = new ArrayList<FavoriteInfo>();
        Map<String, FavoriteInfo> map = new HashMap<String, FavoriteInfo>();
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return result;
        }
        
        Cursor cursor = null;
        String sql = queryFavorGroupSql;
        try {
            cursor = mDb.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                FavoriteInfo info = new FavoriteInfo();
                info.number = cursor.getInt(0);
                info.tag = cursor.getString(1);
                info.thumbnail = cursor.getString(2);
                info.middle = cursor.getString(3);
                if (StringUtils.isEmpty(info.tag))
                    continue;
                // queryFavorGroupSql joins on the maximum favor time, so two favored pictures of
                // one tag sharing that time both come back and only the first is kept. For tag a
                // with favor times 10, 20 and 20, two rows with count 3 arrive and the second is
                // dropped.
                if (map.containsKey(info.tag)) {
                    // should not duplicate
                    continue;
                }
                map.put(info.tag, info);
                result.add(info);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "getFavoriteList exception " + e);
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
            }
        }
        
        return result;
    }
    
    /**
     * Checks whether a row exists for the tag and item id, reading only the id column with LIMIT
     * 1. A query error is logged and reported as false.
     */
    private boolean isDuplicate(String tag, long id) {
        Cursor cursor = null;
        try {
            String[] columns = new String[] {PicCols.ITEM_ID};
            String where = PicCols.TAG + "=? AND " + PicCols.ITEM_ID + "=?";
            String[] whereArgs = new String[] {tag, String.valueOf(id)};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = "1";
            
            cursor = mDb.query(PICTURE_TABLE, columns, where, whereArgs, groupBy, having, orderBy, limit);
            if (cursor.moveToNext()) {
                return true;
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, "isDup exception " + e);
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
            }
        }
        return false;
    }
    
    /**
     * Maps a Picture to column values. With update false it also writes item id and the favor,
     * favor time, digg and bury state for a fresh insert. With update true those are left out, so
     * an UPDATE keeps the stored values; booleans go through bool2int as 1 or 0.
     */
    private ContentValues encapselateColumns(Picture pic, boolean update) {
        ContentValues contentValue = new ContentValues();
        if (!update) {
            contentValue.put(PicCols.ITEM_ID, pic.mId);
            contentValue.put(PicCols.FAVOR, bool2int(pic.mIsFavored));
            contentValue.put(PicCols.FAVOR_TIMESTAMP, pic.mFavorTimeStamp);
            contentValue.put(PicCols.FLAG_DIGG, bool2int(pic.mFlagDigg));
            contentValue.put(PicCols.FLAG_BURY, bool2int(pic.mFlagBury));
        }
        contentValue.put (PicCols.TAG, pic.mTag);
        contentValue.put (PicCols.WIDTH, pic.mWidth);
        contentValue.put (PicCols.HEIGHT, pic.mHeight);
        contentValue.put (PicCols.IMAGE_WIDTH, pic.mImageWidth);
        contentValue.put (PicCols.IMAGE_HEIGHT, pic.mImageHeight);
        contentValue.put (PicCols.URL, pic.mUrl);
        contentValue.put (PicCols.MIDDLE, pic.mMiddle);
        contentValue.put (PicCols.THUMBNAIL, pic.mThumbnail);
        contentValue.put (PicCols.SHARE_URL, pic.mShareUrl);
        contentValue.put (PicCols.TIMESTAMP, pic.mTimeStamp);
        contentValue.put (PicCols.COMMENT_COUNT, pic.mCommentCount);
        contentValue.put (PicCols.DESCRIPTION, pic.mDesc);
        contentValue.put (PicCols.DIGG_COUNT, pic.mDiggCount);
        contentValue.put (PicCols.BURY_COUNT, pic.mBuryCount);
        contentValue.put (PicCols.FAVORITE_COUNT, pic.mFavoriteCount);
        return contentValue;
    }
    
    private Picture extractFromCursor(Cursor cursor) {
        return extractFromCursor(cursor, false);
    }
    
    /**
     * Reads a Picture by column position, so the cursor's first 20 columns must follow ALLCOLUMN
     * order, which JOINED_COLUMNS repeats for the raw joins. Index 20 exists only in the feed
     * query, which appends feed rank. With order false, rank falls back to the picture timestamp,
     * so timestamp 1200 gives rank 1200.
     */
    private Picture extractFromCursor(Cursor cursor, boolean order) {
        Picture pic = new Picture();
        pic.mId = cursor.getLong(0);
        pic.mTag = cursor.getString(1);
        pic.mIsFavored = cursor.getInt(2) > 0;
        pic.mWidth = cursor.getInt(3);
        pic.mHeight = cursor.getInt(4);
        pic.mImageWidth = cursor.getInt(5);
        pic.mImageHeight = cursor.getInt(6);
        pic.mUrl = cursor.getString(7);
        pic.mMiddle = cursor.getString(8);
        pic.mThumbnail = cursor.getString(9);
        pic.mShareUrl = cursor.getString(10);
        pic.mTimeStamp = cursor.getLong(11);
        pic.mCommentCount = cursor.getInt(12);
        pic.mDesc = cursor.getString(13);
        pic.mFavorTimeStamp = cursor.getLong(14);
        pic.mDiggCount = cursor.getInt(15);
        pic.mBuryCount = cursor.getInt(16);
        pic.mFavoriteCount = cursor.getInt(17);
        pic.mFlagDigg = cursor.getInt(18) > 0;
        pic.mFlagBury = cursor.getInt(19) > 0;
        if (order) {
            pic.mRank = cursor.getLong(20);
        } else {
            pic.mRank = pic.mTimeStamp;
        }
        return pic;
    }
    
    /**
     * Projection for picture-table queries. Its order fixes the indices extractFromCursor reads,
     * so reordering breaks every read, and JOINED_COLUMNS has to change with it.
     */
    public static final String[] ALLCOLUMN = {PicCols.ITEM_ID, PicCols.TAG, PicCols.FAVOR,
        PicCols.WIDTH, PicCols.HEIGHT, PicCols.IMAGE_WIDTH,
        PicCols.IMAGE_HEIGHT, PicCols.URL, PicCols.MIDDLE,
        PicCols.THUMBNAIL, PicCols.SHARE_URL, PicCols.TIMESTAMP,
        PicCols.COMMENT_COUNT, PicCols.DESCRIPTION, PicCols.FAVOR_TIMESTAMP,
        PicCols.DIGG_COUNT, PicCols.BURY_COUNT, PicCols.FAVORITE_COUNT,
        PicCols.FLAG_DIGG, PicCols.FLAG_BURY};
    
    /**
     * The same columns as one comma-separated string for the raw join SQL. The names are
     * unqualified, which resolves because the hot and feed tables use column names that differ
     * from the picture table's.
     */
    public static final String JOINED_COLUMNS = PicCols.ITEM_ID + ", "
                                                + PicCols.TAG + ", "
                                                + PicCols.FAVOR + ", "
                                                + PicCols.WIDTH + ", "
                                                + PicCols.HEIGHT + ", "
                                                + PicCols.IMAGE_WIDTH + ", "
                                                + PicCols.IMAGE_HEIGHT + ", "
                                                + PicCols.URL + ", "
                                                + PicCols.MIDDLE + ", "
                                                + PicCols.THUMBNAIL + ", "
                                                + PicCols.SHARE_URL + ", "
                                                + PicCols.TIMESTAMP + ", "
                                                + PicCols.COMMENT_COUNT + ", "
                                                + PicCols.DESCRIPTION + ", "
                                                + PicCols.FAVOR_TIMESTAMP + ", "
                                                + PicCols.DIGG_COUNT + ", "
                                                + PicCols.BURY_COUNT + ", "
                                                + PicCols.FAVORITE_COUNT + ", "
                                                + PicCols.FLAG_DIGG + ", "
                                                + PicCols.FLAG_BURY;
    
    /**
     * Opens the database through the helper only when no handle exists; it is called only from the
     * constructor.
     */
    private void establishDB() {
        if (this.mDb == null) {
            this.mDb = this.mOpenHelper.getWritableDatabase();
        }
    }
    
    /**
     * Flags are stored as 1 or 0 and read back with > 0.
     */
    private static int bool2int(boolean v) {
        return v ? 1 : 0;
    }
    
    /**
     * Owns the schema. onCreate builds the current layout for a new file, and onUpgrade walks
     * older files forward step by step to DB_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        // db create sql
        static final String createTableSql = "CREATE TABLE " + PICTURE_TABLE + " ( "
                                             + PicCols.AUTO_ID     + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                             + PicCols.ITEM_ID     + " INTEGER NOT NULL, "
                                             + PicCols.TAG         + " VARCHAR, "
                                             + PicCols.FAVOR       + " INTEGER, "
                                             + PicCols.WIDTH       + " INTEGER , "
                                             + PicCols.HEIGHT      + " INTEGER , "
                                             + PicCols.IMAGE_WIDTH + " INTEGER , "
                                             + PicCols.IMAGE_HEIGHT + " INTEGER , "
                                             + PicCols.URL         + " VARCHAR , "
                                             + PicCols.MIDDLE        + " VARCHAR , "
                                             + PicCols.THUMBNAIL   + " VARCHAR , "
                                             + PicCols.SHARE_URL   + " VARCHAR , "
                                             + PicCols.TIMESTAMP   + " INTEGER , "
                                             + PicCols.COMMENT_COUNT   + " INTEGER , "
                                             + PicCols.DESCRIPTION     + " VARCHAR, "
                                             + PicCols.FAVOR_TIMESTAMP + " INTEGER, "
                                             + PicCols.DIGG_COUNT + " INTEGER, "
                                             + PicCols.BURY_COUNT + " INTEGER, "
                                             + PicCols.FAVORITE_COUNT + " INTEGER, "
                                             + PicCols.FLAG_DIGG + " INTEGER, "
                                             + PicCols.FLAG_BURY + " INTEGER );";
        
        /**
         * Each hot row points at one picture by tag and item id, and its autoincrement _id gives
         * the list order.
         */
        static final String CreateHotSql = "CREATE TABLE " + HOT_TABLE + "("
                                           + HotCols.ID      + " INTEGER  PRIMARY KEY AUTOINCREMENT, "
                                           + HotCols.HOT_TYPE  + " INTEGER NOT NULL, "
                                           + HotCols.HOT_TAG + " VARCHAR, "
                                           + HotCols.HOT_ID    + " INTEGER NOT NULL );";
        
        /**
         * feed_rank defaults to 0 and is the only sort key of the feed join.
         */
        static final String CreateFeedSql = "CREATE TABLE " + FEED_TABLE + "("
                                           + FeedCols.ID      + " INTEGER  PRIMARY KEY AUTOINCREMENT, "
                                           + FeedCols.FEED_ID + " INTEGER NOT NULL, "
                                           + FeedCols.FEED_TAG + " VARCHAR, "
                                           + FeedCols.FEED_RANK + " INTEGER NOT NULL DEFAULT 0 );";
        
        /**
         * tag is the primary key, which is what lets updateTagTimestamp treat zero updated rows as
         * a missing tag.
         */
        static final String CreateTagSql = "CREATE TABLE " + TAG_TABLE + "("
                                           + TagCols.TAG       + " VARCHAR NOT NULL PRIMARY KEY, "
                                           + TagCols.TIMESTAMP + " INTEGER NOT NULL DEFAULT 0,"
                                           + TagCols.SYNC_FAVOR_TIME  + " INTEGER NOT NULL DEFAULT 0, "
                                           + TagCols.VERBOSE   + " VARCHAR );";
        /**
         * Serves queryRecentByTag's filter on tag and its newest-first order.
         */
        static final String CreateRecentIndex = "CREATE INDEX idx_recent ON " + PICTURE_TABLE
                                                + " (" + PicCols.TAG + ", " + PicCols.TIMESTAMP + " DESC);";
        /**
         * Matches the per-tag, favor-time-descending order of queryByFavor.
         */
        static final String CreateFavorIndex = "CREATE INDEX idx_favor ON " + PICTURE_TABLE
                                               + " (" + PicCols.TAG + ", " + PicCols.FAVOR_TIMESTAMP + " DESC);";
        /**
         * Serves the tag and item id lookups in isDuplicate, insertList, insertFavorList and the
         * updates keyed the same way.
         */
        static final String CreateIdIndex    = "CREATE INDEX idx_id ON " + PICTURE_TABLE
                                               + " (" + PicCols.TAG + ", " + PicCols.ITEM_ID + " DESC);";
        /**
         * Covers the type and tag conditions of the hot joins and deleteHot, plus the _id order.
         */
        static final String CreateHotIndex   = "CREATE INDEX idx_hot ON " + HOT_TABLE
                                             + " (" + HotCols.HOT_TYPE + ", " + HotCols.HOT_TAG + ", " + HotCols.ID + ");";
        /**
         * Supports the ORDER BY feed_rank of queryFeedSql.
         */
        static final String CreateFeedIndex = "CREATE INDEX idx_feed ON " + FEED_TABLE
                                               + " (" + FeedCols.FEED_RANK + ")";
        
        /**
         * SQLiteOpenHelper compares DB_VERSION with the version stored in the file to choose
         * onCreate or onUpgrade on first open.
         */
        public DatabaseHelper(Context context) {
            super(context, NAME_DATABASE, null, DB_VERSION);
        }
        
        /**
         * Runs only for a new database file. All statements share one try, so if one throws, the
         * rest are skipped and the error is only logged.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(createTableSql);
                db.execSQL(CreateHotSql);
                db.execSQL(CreateTagSql);
                db.execSQL(CreateFeedSql);
                db.execSQL(CreateRecentIndex);
                db.execSQL(CreateFavorIndex);
                db.execSQL(CreateIdIndex);
                db.execSQL(CreateHotIndex);
                db.execSQL(CreateFeedIndex);
            } catch (Exception e) {
                Logger.e(LOG_TAG, "create db exception " + e);
            }
        }
        
        /**
         * Steps are cumulative: a version 1 file passes every block from v2 to v6 in order, while
         * a version 5 file runs only the v6 block. Each block catches its own exception, so a
         * failed step is logged and the later steps still run.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                try {
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE + " ADD " + PicCols.IMAGE_WIDTH + " INTEGER");
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE + " ADD " + PicCols.IMAGE_HEIGHT + " INTEGER");
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE + " ADD " + PicCols.SHARE_URL + " VARCHAR");
                } catch (Exception exc) {
                    Logger.w(LOG_TAG, "upgrade to v2 exception " + exc);
                }
            }
            if (oldVersion < 3) {
                try {
                    db.execSQL(CreateHotSql);
                } catch (Exception exc) {
                    Logger.w(LOG_TAG, "upgrade to v3 exception " + exc);
                }
            }
            if (oldVersion < 4) {
                try {
                    db.execSQL(CreateTagSql);
                } catch (Exception exc) {
                    Logger.w(LOG_TAG, "upgrade to v4 exception " + exc);
                }
            }
            if (oldVersion < 5) {
                try {
                    db.execSQL("ALTER TABLE " + TAG_TABLE + " ADD " + TagCols.SYNC_FAVOR_TIME + " INTEGER NOT NULL DEFAULT 0");
                } catch (Exception exc) {
                    Logger.w(LOG_TAG, "upgrade to v5 exception " + exc);
                }
            }
            // The feed table and all five indexes are part of onCreate; files created at an older
            // version get them in this block.
            if (oldVersion < 6) {
                try {
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE + " ADD " + PicCols.DIGG_COUNT + " INTEGER");
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE + " ADD " + PicCols.BURY_COUNT + " INTEGER");
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE + " ADD " + PicCols.FAVORITE_COUNT + " INTEGER");
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE + " ADD " + PicCols.FLAG_DIGG + " INTEGER");
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE + " ADD " + PicCols.FLAG_BURY + " INTEGER");
                    // Existing hot rows from before v6 get hot type 1. Hot and tag tables that the
                    // steps above just created already have these columns.
                    if (oldVersion >= 3)
                        db.execSQL("ALTER TABLE " + HOT_TABLE + " ADD " + HotCols.HOT_TYPE + " INTEGER NOT NULL DEFAULT 1");
                    if (oldVersion >= 4)
                        db.execSQL("ALTER TABLE " + TAG_TABLE + " ADD " + TagCols.VERBOSE + " VARCHAR");
                    db.execSQL(CreateFeedSql);
                    db.execSQL(CreateRecentIndex);
                    db.execSQL(CreateFavorIndex);
                    db.execSQL(CreateIdIndex);
                    db.execSQL(CreateHotIndex);
                    db.execSQL(CreateFeedIndex);
                } catch (Exception exc) {
                    Logger.w(LOG_TAG, "upgrade to v6 exception " + exc);
                }
            }
        }
    }
    
    /**
     * Column names of the picture table. These strings are the stored schema, so changing one
     * would leave existing files without that column, since onUpgrade renames nothing. AUTO_ID
     * appears only in the create statement.
     */
    public interface PicCols {
        String AUTO_ID            = "increasing_index";
        String ITEM_ID            = "item_id";
        String TAG                = "tag";
        String FAVOR              = "favor";
        String WIDTH              = "width";
        String HEIGHT             = "height";
        String IMAGE_WIDTH        = "image_width";
        String IMAGE_HEIGHT       = "image_height";
        String URL                = "url";
        String MIDDLE             = "middle";
        String THUMBNAIL          = "thumbnail";
        String SHARE_URL          = "share_url";
        String TIMESTAMP          = "timstamp";
        String COMMENT_COUNT      = "comment_count";
        String DESCRIPTION        = "description";
        String FAVOR_TIMESTAMP    = "favor_timstamp";
        String DIGG_COUNT         = "digg_count";
        String BURY_COUNT         = "bury_count";
        String FAVORITE_COUNT     = "favorite_count";
        String FLAG_DIGG          = "flag_digg";
        String FLAG_BURY          = "flag_bury";
    }
    
    /**
     * Declared below the SQL that uses it; as a compile-time constant it is inlined, so
     * declaration order doesn't matter.
     */
    private static final String FEED_TABLE = "feed_list";
    
    /**
     * feed_id and feed_tag point at a picture row's item id and tag; _id isn't read by any query
     * here.
     */
    public interface FeedCols {
        String ID = "_id";
        String FEED_ID = "feed_id";
        String FEED_TAG = "feed_tag";
        String FEED_RANK = "feed_rank";
    }
    
    private static final String HOT_TABLE = "hot_list";
    
    /**
     * hot_tag and hot_id point at a picture row's tag and item id; _id sets hot order.
     */
    public interface HotCols {
        String ID = "_id";
        String HOT_TYPE = "hot_type";
        String HOT_TAG  = "hot_tag";
        String HOT_ID   = "hot_id";
    }
    
    /**
     * TAG has the same string as PicCols.TAG, which getTagTimestamp relies on when it uses this
     * constant against the picture table.
     */
    public interface TagCols {
        String TAG          = "tag";
        String TIMESTAMP    = "timestamp";
        String SYNC_FAVOR_TIME    = "sync_favor_time";
        String VERBOSE      = "verbose";
    }
    
    static final String PictureWhere = PicCols.TAG + "=? AND " + PicCols.ITEM_ID + "=?";
    
    /**
     * Subquery t2 counts favored rows per tag and finds each tag's latest favor time. Joining back
     * to t1 picks the favored rows at that time, yielding count, tag, thumbnail and middle in the
     * column order getFavoriteList reads.
     */
    static final String queryFavorGroupSql = "SELECT t2.cnt, t1." + PicCols.TAG + ", t1." + PicCols.THUMBNAIL
                                             + ", t1." + PicCols.MIDDLE + "  FROM " + PICTURE_TABLE
                                             + " AS t1, (SELECT count(*) AS cnt, max(" + PicCols.FAVOR_TIMESTAMP
                                             + ") AS max_tm, " + PicCols.TAG + "  FROM " + PICTURE_TABLE + " WHERE "
                                             + PicCols.FAVOR + ">0 GROUP BY " + PicCols.TAG
                                             + ") AS t2 WHERE t1." + PicCols.TAG + " = t2." + PicCols.TAG + " AND t1."
                                             + PicCols.FAVOR + ">0  AND t1." + PicCols.FAVOR_TIMESTAMP + " = t2.max_tm"
                                             + " ORDER BY t1." + PicCols.FAVOR_TIMESTAMP + " DESC";
    // must keep the JOINED_COLUMNS
    final static String queryHotSql = "SELECT " + JOINED_COLUMNS + " FROM "
                                      + HOT_TABLE + " JOIN " + PICTURE_TABLE
                                      + " ON " + HOT_TABLE + "." + HotCols.HOT_TYPE + " = ? AND "
                                      + HOT_TABLE + "." + HotCols.HOT_TAG + " = ? AND "
                                      + HOT_TABLE + "." + HotCols.HOT_TAG
                                      + " = " + PICTURE_TABLE + "." + PicCols.TAG
                                      + " AND " + HOT_TABLE + "." + HotCols.HOT_ID + " = "
                                      + PICTURE_TABLE + "." + PicCols.ITEM_ID
                                      + " ORDER BY " + HOT_TABLE + "." + HotCols.ID
                                      + " ASC ";
    /**
     * Like queryHotSql without the tag condition, so it has a single placeholder, for hot type.
     */
    final static String queryAllHotSql = "SELECT " + JOINED_COLUMNS + " FROM "
                                      + HOT_TABLE + " JOIN " + PICTURE_TABLE
                                      + " ON " + HOT_TABLE + "." + HotCols.HOT_TYPE + " = ? AND "
                                      + HOT_TABLE + "." + HotCols.HOT_TAG
                                      + " = " + PICTURE_TABLE + "." + PicCols.TAG
                                      + " AND " + HOT_TABLE + "." + HotCols.HOT_ID + " = "
                                      + PICTURE_TABLE + "." + PicCols.ITEM_ID
                                      + " ORDER BY " + HOT_TABLE + "." + HotCols.ID
                                      + " ASC ";
    /**
     * Appends feed_rank as column 20 for extractFromCursor. Equal ranks have no secondary sort
     * key.
     */
    final static String queryFeedSql = "SELECT " + JOINED_COLUMNS 
            + "," + FeedCols.FEED_RANK + " FROM "
                                      + FEED_TABLE + " JOIN " + PICTURE_TABLE
                                      + " ON "
                                      + FEED_TABLE + "." + FeedCols.FEED_TAG
                                      + " = " + PICTURE_TABLE + "." + PicCols.TAG
                                      + " AND " + FEED_TABLE + "." + FeedCols.FEED_ID + " = "
                                      + PICTURE_TABLE + "." + PicCols.ITEM_ID
                                      + " ORDER BY " + FEED_TABLE + "." + FeedCols.FEED_RANK
                                      + " ASC ";
}
