/*
 * Models one gallery picture with its sizes, URLs, counters and flags. It also exposes the picture
 * as an ISpipeItem, so shared code can read its id, tag, link, title and share texts. The default
 * comment is built on first use and cached in mDefaultComment.
 */
package com.ss.android.gallery.base.data;

import android.content.Context;

import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.ISpipeItem;
import com.ss.android.sdk.SpipeCore;

import java.lang.ref.WeakReference;

public class Picture implements ISpipeItem {

    public long mFavorTimeStamp;

    public long mTimeStamp;

    public int mWidth;

    public int mHeight;

    public int mImageWidth;

    public int mImageHeight;

    public String mUrl;

    public String mMiddle;

    public String mThumbnail;

    public String mTag;

    public long mId;

    public String mDesc;

    public int mDiggCount;

    public int mBuryCount;

    public int mCommentCount;

    public int mFavoriteCount;

    public String mShareUrl;

    public String mDefaultComment;

    public long mRank;

    public boolean mGifMark;

    public boolean mIsFavored;

    public boolean mFlagDigg;

    public boolean mFlagBury;

    /**
     * This reference is weak, so getKey returns null if no reference was set or once the string
     * has been collected.
     */
    public WeakReference<String> mRefKey;

    public String getKey() {
        return mRefKey != null ? mRefKey.get() : null;
    }

    public String getThumbnail() {
        // Follows the same rule as FavoriteInfo: a gif tag picks mThumbnail, and anything else
        // picks mMiddle.
        return "gif".equalsIgnoreCase(mTag) ? mThumbnail : mMiddle;
    }

    //spipe
    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    @Override
    public String getDataUrl() {
        return mUrl;
    }

    @Override
    public String getDataTitle() {
        return mDesc;
    }

    @Override
    public SpipeCore.ItemType getItemType() {
        return SpipeCore.ItemType.IMAGE;
    }

    @Override
    public String getItemKey() {
        // Joins the id and the tag as text; for example, id 42 and tag gif give "42gif".
        return mId + mTag;
    }

    @Override
    public String getDefaultComment(Context context) {
        String comment = mDefaultComment;
        // Only an empty cache is rebuilt. The result is stored so later calls reuse it, even when
        // it is just the prefix because mDesc is empty.
        if (comment == null || comment.length() <= 0) {
            StringBuilder sb = new StringBuilder(" // ");
            if (mDesc != null && mDesc.length() > 0) {
                // A description longer than 95 characters is cut to its first 95 and ends with an
                // ellipsis.
                if (95 < mDesc.length()) {
                    sb.append(mDesc.substring(0, 95)).append(
                            "\u2026");
                } else {
                    sb.append(mDesc);
                }
            }
            comment = sb.toString();
            mDefaultComment = comment;
        }
        return comment;
    }

    @Override
    public String getQuickShareContent(Context context) {
        String content = mDesc;
        if (StringUtils.isEmpty(content)) {
            content = "";
        } else if (140 < content.length()) {
            content = content.substring(0, 139) + '\u2026';
        }
        return content;
    }
}
