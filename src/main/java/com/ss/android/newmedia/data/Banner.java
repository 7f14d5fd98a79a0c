/*
 * Describes a promotional banner entry that can be parsed from a JSON response and passed between
 * Android components as a Parcelable. decode reads the "data" array of a JSON object and appends
 * one Banner per element to a caller's list. It copies each known key only when that key is
 * present and not null. The parcel constructor reads fields back in the same order writeToParcel
 * writes them, and CREATOR exposes that constructor to the Parcel machinery.
 */
package com.ss.android.newmedia.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Banner implements Parcelable {
    public Banner() {
        // -1 marks a banner with no resource; decode never sets this field, so every parsed banner
        // keeps -1.
        resourceId = -1;
    }

    public String packageName;
    public String name;
    public String verboseName;
    public String imageUrl;
    /**
     * May hold several URLs; decode fills it from either a JSON array or a single string value.
     */
    public String[] actionUrls;
    public String description;
    public String action;
    public String display;
    public int resourceId;

    public static final String JSON_DATA = "data";
    public static final String JSON_PACKAGE = "package";
    public static final String JSON_NAME = "name";
    public static final String JSON_VERBOSE_NAME = "verbose_name";
    public static final String JSON_IMAGE_URL = "image_url";
    public static final String JSON_ACTION_URL = "action_url";
    public static final String JSON_DESCRIPTION = "description";
    public static final String JSON_ACTION = "action";
    public static final String JSON_DISPLAY = "display";

    public static String ACTION_DOWNLOAD = "download";
    public static String ACTION_API = "api";
    public static String ACTION_API_LIST = "api_list";

    /**
     * Lets Parcel rebuild a Banner through the private parcel constructor, which is otherwise
     * unreachable from outside.
     */
    public static final Creator<Banner> CREATOR = new Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the reads in the parcel constructor; swapping two writes would
        // shift every later field when the banner is read back.
        out.writeString(packageName);
        out.writeString(name);
        out.writeString(verboseName);
        out.writeString(imageUrl);
        out.writeStringArray(actionUrls);
        out.writeString(description);
        out.writeString(action);
        out.writeString(display);
        out.writeInt(resourceId);
    }

    private Banner(Parcel in) {
        packageName = in.readString();
        name = in.readString();
        verboseName = in.readString();
        imageUrl = in.readString();
        actionUrls = in.createStringArray();
        description = in.readString();
        action = in.readString();
        display = in.readString();
        resourceId = in.readInt();
    }

    /**
     * Returns true when the whole array parses and false on any JSONException. Banners appended
     * before the failing element stay in the list, so a false result does not mean the list is
     * unchanged. Missing or null keys leave the matching field null.
     */
    public static boolean decode(String json, List<Banner> data) throws Exception {
        boolean b = true;
        try {
            JSONObject jo = new JSONObject(json);

            // getJSONArray throws when "data" is absent or not an array, which ends decode with
            // false and nothing added.
            JSONArray jsonData = jo.getJSONArray(JSON_DATA);

            int len = jsonData.length();

            JSONObject jsonObj;
            Banner banner;

            for (int i = 0; i < len; ++i) {
                jsonObj = jsonData.getJSONObject(i);
                banner = new Banner();

                if (!jsonObj.isNull(JSON_NAME)) {
                    banner.name = jsonObj.getString(JSON_NAME);
                }

                if (!jsonObj.isNull(JSON_PACKAGE)) {
                    banner.packageName = jsonObj.getString(JSON_PACKAGE);
                }

                if (!jsonObj.isNull(JSON_VERBOSE_NAME)) {
                    banner.verboseName = jsonObj.getString(JSON_VERBOSE_NAME);
                }

                if (!jsonObj.isNull(JSON_IMAGE_URL)) {
                    banner.imageUrl = jsonObj.getString(JSON_IMAGE_URL);
                }

                // Accepts two shapes: an array such as ["a","b"] gives actionUrls of length 2,
                // while a plain string "a" makes getJSONArray throw and the catch wraps it as the
                // one-element array ["a"].
                if(!jsonObj.isNull(JSON_ACTION_URL)) {
                    try {
                        JSONArray jsonArray = jsonObj.getJSONArray(JSON_ACTION_URL);
                        banner.actionUrls = new String[jsonArray.length()];
                        for (int j = 0; j < jsonArray.length(); ++j) {
                            banner.actionUrls[j] = jsonArray.getString(j);
                        }
                    } catch (Exception e) {
                        banner.actionUrls = new String[1];
                        // A JSONException thrown here is not caught locally; it reaches the outer
                        // catch and makes decode return false.
                        banner.actionUrls[0] = jsonObj.getString(JSON_ACTION_URL);
                    }
                }

                if(!jsonObj.isNull(JSON_DESCRIPTION)) {
                    banner.description = jsonObj.getString(JSON_DESCRIPTION);
                }

                if(!jsonObj.isNull(JSON_ACTION)) {
                    banner.action = jsonObj.getString(JSON_ACTION);
                }

                if(!jsonObj.isNull(JSON_DISPLAY)) {
                    banner.display = jsonObj.getString(JSON_DISPLAY);
                }

                data.add(banner);
            }
        } catch (JSONException e) {
            b = false;
            e.printStackTrace();
        }

        return b;
    }
}
