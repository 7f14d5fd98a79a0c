/*
 * Holds one comment and fills itself from a JSON object in one of two reply formats.
 */
package com.ss.android.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentItem {
    public String key;
    public String mAvatar;
    public int mBuryCount;
    public String mContent;
    public int mDiggCount;
    public long mId;
    public String mPlatform;
    public long mPushlishTime;
    public long mUserBury;
    public long mUserDigg;
    public long mUserId;
    public String mUserName;
    public boolean mVerified;
    
    /**
     * id, user_name and text are required and throw JSONException when absent; the rest fall back
     * to 0, an empty string or false. User id, counts and vote fields are left unchanged.
     */
    public void extractFields(JSONObject json) throws JSONException {
        mId = json.getLong("id");
        mPushlishTime = json.optLong("timestamp");
        mUserName = json.getString("user_name");
        mContent = json.getString("text");
        mAvatar = json.optString("user_profile_image_url");
        mPlatform = json.optString("platform");
        mVerified = json.optBoolean("user_verified");
    }

    /**
     * Reads the creation time from create_time instead of timestamp, and also fills the user id,
     * the digg and bury counts and the user's digg and bury values, which are read as int and
     * widened to long.
     */
    public void extractFields_v2(JSONObject json) throws JSONException {
        mId = json.getLong("id");
        mPushlishTime = json.optLong("create_time");
        mUserName = json.getString("user_name");
        mContent = json.getString("text");
        mAvatar = json.optString("user_profile_image_url");
        mPlatform = json.optString("platform");
        mVerified = json.optBoolean("user_verified");
        mUserId = json.optLong("user_id");
        mDiggCount = json.optInt("digg_count");
        mBuryCount = json.optInt("bury_count");
        mUserDigg = json.optInt("user_digg");
        mUserBury = json.optInt("user_bury");
    }
}
