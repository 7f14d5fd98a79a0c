/*
 * Carries a key string and an integer position between Android components by writing both into a
 * Parcel and rebuilding them through CREATOR.
 */
package com.ss.android.gallery.base.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CommentParam implements Parcelable {

    public String mKey;
    public int mPos;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Position then key: this order must match the reads in the Parcel constructor, or the
        // fields come back misaligned.
        dest.writeInt(mPos);
        dest.writeString(mKey);
    }

    public CommentParam() {
        // Starts with an empty key and position -1 until a caller sets the public fields.
        mKey = "";
        mPos = -1;
    }

    private CommentParam(Parcel in) {
        mPos = in.readInt();
        mKey = in.readString();
    }

    public static final Parcelable.Creator<CommentParam> CREATOR = new Parcelable.Creator<CommentParam>() {

        @Override
        public CommentParam createFromParcel(Parcel in) {
            return new CommentParam(in);
        }

        @Override
        public CommentParam[] newArray(int size) {
            return new CommentParam[size];
        }
    };
}
