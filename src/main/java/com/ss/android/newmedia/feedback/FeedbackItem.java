package com.ss.android.newmedia.feedback;

import android.os.Parcel;
import android.os.Parcelable;

public class FeedbackItem implements Parcelable
{
  public String id = null;
  public String appkey = null;
  public String uuid = null;
  public String content = null;
  public String pubdate = null;

  /* 
   * This field is local and used to make difference in different item types. The types can be
   * user-generated or server-generated.
   */
  public int type = 0;

  /**
   * Values for the local type field; a new item defaults to TYPE_USER because type starts at 0.
   */
  public static final int TYPE_USER = 0;
  public static final int TYPE_SERVER = 1;
  public static final int TYPE_DEFAULT = 2;

  /**
   * Returns 0 because the item holds no file descriptors, only strings and an int.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

  }

}
