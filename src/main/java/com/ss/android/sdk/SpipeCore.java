package com.ss.android.sdk;

import android.content.Context;

import com.ss.android.sdk.app.ActionThread;
import com.ss.android.sdk.app.SpipeData;

public class SpipeCore {

    static final String TAG = "Spipe";

    // Request codes
    public static final int REQ_SOCIAL_SDK = 0x1001;
    /**
     * Distinct from REQ_SOCIAL_SDK so onActivityResult can tell the auth flow apart.
     */
    public static final int REQ_CODE_AUTH = REQ_SOCIAL_SDK + 1;
    public static final int MAX_COMMENT_LENGTH = 140;

    public static enum ItemType {

        ARTICLE(0),

        IMAGE(1),

        VIDEO(2),

        ESSAY(3);

        /**
         * This value is what is sent to the server as item_type. Changing it changes the wire
         * protocol.
         */
        final int nativeInt;

        ItemType(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        public int getValue() {
            return nativeInt;
        }
    }

    /**
     * Process-wide static. Adapters and helpers read it once, when they are created or in init.
     */
    private static String mAppId;

    public static void setAppId(String appId) {
        mAppId = appId;
    }

    public static String getAppId() {
        return mAppId;
    }

    /**
     * Report a download of the item to the server.
     *
     * @param context The app context
     * @param item The item to process
     */
    public static void sendDownload(Context context, ISpipeItem item) {
        // A null item throws on getDataUrl; only the context is null-checked.
        if (context == null) return;
        // No such item
        final String url = item.getDataUrl();
        if (url == null || url.length() == 0) return;
        // Post download to server
        String action = "download";
        // Fire and forget
        new ActionThread(context, null, action, item, null).start();
    }

    /**
     * Mark the item as favorite or remove it from favorites.
     *
     * @param context The app context
     * @param item The item to process
     * @param flag Set it true to favorite <code>item</code>; otherwise false to
     *            un-favorite it
     */
    public static void markFavorite(Context context, ISpipeItem item, boolean flag) {
        if (context == null) return;
        // No such item
        final String url = item.getDataUrl();
        if (url == null || url.length() == 0) return;
        // Post favoriting to server
        String action = "unfavorite";
        // Any value other than true sends "unfavorite".
        if (flag) action = "favorite";
        // Fire and forget
        new ActionThread(context, null, action, item, null).start();
    }

    public static final String KEY_USER_DATA = "user_data";

    public static final String KEY_POST_COUNT = "post_count";

    public static final String KEY_USER_LABEL = "user_label";

    public static final String LABEL_MORE = "label_more";

    public static final String LABEL_BUTTON = "label_button";

    /**
     * Build the url for fetching favorites.
     *
     * @param type
     * Sets it to <b>null</b> if all favorites are required; otherwise
     * set it a valid {@link ItemType}
     * @param offset Offset of retrieved items
     * @param count How many items are required
     * @param min_timestamp
     * the start time for getting old data
     */
    public static String getFavoritesUrl(Context context, ItemType type, int offset, int count,
            long min_timestamp) {
        final SpipeData spipe = SpipeData.instance();
        final String deviceId = spipe.getDeviceId(context);
        final String session = spipe.getSession();
        // A null type sends no item_type, so favorites of every type are asked for.
        int item_type = -1;
        if (type != null) item_type = type.getValue();
        return SpipeData.getFavritesUrl(mAppId, deviceId, session,
                item_type, offset, count, min_timestamp);
    }
}
