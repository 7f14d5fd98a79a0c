package com.ss.android.newmedia.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.newmedia.R;
import com.ss.android.newmedia.thread.AppActionThread;

import org.json.JSONObject;

/**
 * An alert decoded from the server's app_alert list: a dialog shown once the app has been in use
 * for latency seconds. Confirming opens its action (the app named by action_url or package, else
 * action_url itself); either button is reported to the server with AppActionThread (action 0:
 * confirmed, 1: cancelled).
 */
public class Alert
{
    private boolean mValid = false;
    private long rule_id;
    /**
     * Seconds of use before the alert shows.
     */
    private int latency;

    public String title;
    public String content;
    public String action_url;
    public String pkgname;
    public String ok_text;
    public String cancel_text;

    static final String KEY_RULE_ID = "rule_id";
    static final String KEY_LATENCY = "latency";
    static final String KEY_TITLE = "title";
    static final String KEY_CONTENT = "content";
    static final String KEY_ACTION_URL = "action_url";
    static final String KEY_PACKAGE = "package";
    static final String KEY_OK_TEXT = "ok_text";
    static final String KEY_CANCEL_TEXT = "cancel_text";

    /**
     * Needs a positive rule_id and a non-empty content; a missing or negative latency is 0, and
     * title, action_url, package and the button texts may be missing.
     */
    public boolean decode(JSONObject json)
    {
        // An alert decodes only once: a second call on a valid alert returns false and keeps the
        // fields it has.
        if (mValid) {
            Logger.w("Alert", "try to re-decode an valid alert");
            return false;
        }
        try {
            // The -1 default makes a missing rule_id fail the rule_id <= 0 check below.
            rule_id = json.optLong(KEY_RULE_ID, -1);
            content = json.optString(KEY_CONTENT, null);
            // An early return leaves mValid false, so the same object can be decoded again.
            if (rule_id <= 0 || StringUtils.isEmpty(content)) {
                return false;
            }
            // A negative latency counts as none: -5 becomes 0.
            latency = Math.max(json.optInt(KEY_LATENCY, 0), 0);
            title = json.optString(KEY_TITLE, null);
            action_url = json.optString(KEY_ACTION_URL, null);
            pkgname = json.optString(KEY_PACKAGE, null);
            ok_text = json.optString(KEY_OK_TEXT, null);
            cancel_text = json.optString(KEY_CANCEL_TEXT, null);
            // Set last, so an exception on any earlier line leaves the alert invalid.
            mValid = true;
        } catch (Exception e) {
            // ignore
        }
        return mValid;
    }

    public boolean isValid()
    {
        return mValid;
    }

    public int getLatency()
    {
        return latency;
    }

    public long getRuleId()
    {
        return rule_id;
    }

    /**
     * Without an action_url the dialog has only the confirm button.
     */
    public void showAlert(final Activity activity)
    {
        // A finishing activity can no longer show a dialog.
        if (!mValid || activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!StringUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(content);
        builder.setPositiveButton(StringUtils.isEmpty(ok_text) ? activity.getString(R.string.confirm) : ok_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm is reported on its own thread before the action is run.
                        new AppActionThread(activity, false, rule_id, 0).start();
                        if (!StringUtils.isEmpty(action_url)) {
                            String pn = extracPkgname(action_url);
                            if (StringUtils.isEmpty(pn)) {
                                pn = pkgname;
                            }
                            ToolUtils.runApplication(activity, pn, action_url);
                        }
                    }
                });
        // The cancel button needs an action_url, so an alert without one can only be confirmed.
        if (!StringUtils.isEmpty(action_url)) {
            builder.setNegativeButton(StringUtils.isEmpty(cancel_text) ? activity.getString(R.string.cancel) : cancel_text,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new AppActionThread(activity, false, rule_id, 1).start();
                        }
                    });
        }
        builder.show();
    }

    /**
     * The package an app-store url names: "market://details?id=PKG" or
     * "https://play.google.com/store/apps/details?id=PKG". Null for any other url.
     */
    public static String extracPkgname(String url)
    {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(url);
            // Only the host is checked for Play urls, so any path with an id parameter there
            // matches; a match without id gives null.
            if ("market".equals(uri.getScheme()) || "play.google.com".equals(uri.getHost())) {
                return uri.getQueryParameter("id");
            }
        } catch (Exception e) {
            // not a hierarchical url
        }
        return null;
    }
}
