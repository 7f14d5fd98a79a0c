package com.ss.android.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ss.android.common.AppContext;

import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ToolUtils {

    private static final String TAG = "ToolUtils";

    /**
     * The query parameters every API call carries: app name, app version, channel and, unless
     * forSdk, platform=android. The sdk's own APIs use "platform" for the sign-in platform, so
     * their callers pass forSdk true.
     */
    public static void getCommonApiParams(AppContext context, List<BasicNameValuePair> params, boolean forSdk) {
        // With a null context or list nothing is added, and callers then send no common
        // parameters.
        if (context == null || params == null) {
            return;
        }
        if (!forSdk) {
            params.add(new BasicNameValuePair("platform", "android"));
        }
        // Null or empty values are left out rather than sent as empty parameters.
        if (!StringUtils.isEmpty(context.getAppName())) {
            params.add(new BasicNameValuePair("app_name", context.getAppName()));
        }
        if (!StringUtils.isEmpty(context.getVersion())) {
            params.add(new BasicNameValuePair("app_version", context.getVersion()));
        }
        if (!StringUtils.isEmpty(context.getChannel())) {
            params.add(new BasicNameValuePair("channel", context.getChannel()));
        }
    }

    public static void getCommonApiParams(AppContext context, List<BasicNameValuePair> params) {
        getCommonApiParams(context, params, false);
    }

    /**
     * The common parameters as an encoded query fragment ("a=1&b=2"), or null when there are none.
     */
    public static String getCommonApiParams(AppContext context, boolean forSdk) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        getCommonApiParams(context, params, forSdk);
        // null rather than "", so callers can tell that there is nothing to append.
        if (params.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (BasicNameValuePair p : params) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            // Only the values are encoded; the names are fixed keys from the method above.
            sb.append(p.getName()).append("=").append(Uri.encode(p.getValue()));
        }
        return sb.toString();
    }

    public static String getCommonApiParams(AppContext context) {
        return getCommonApiParams(context, false);
    }

    /**
     * Starts the installed app packageName; when it is not installed, opens url (its download
     * page) instead.
     */
    public static void runApplication(Context context, String packageName, String url) {
        Intent intent = null;
        if (!StringUtils.isEmpty(packageName)) {
            // Null when the package is not installed or has no launcher activity; the url is the
            // fallback then.
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        if (intent == null) {
            if (StringUtils.isEmpty(url)) {
                return;
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // A context that is not an Activity has no task of its own, and startActivity throws
        // without NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "no activity for " + intent + ": " + e);
        }
    }

    /**
     * Deletes everything inside dir (the directory itself stays). Stops early once task is
     * canceled; task may be null.
     */
    public static void clearDir(String dir, TaskInfo task) {
        // listFiles is null when dir does not exist or is no directory, so such a dir is left
        // alone.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (task != null && task.isCanceled()) {
                return;
            }
            if (f.isDirectory()) {
                // Empties the subdirectory first, because delete only removes empty directories.
                clearDir(f.getAbsolutePath(), task);
            }
            f.delete();
        }
    }
}
