/*
 * Wraps a BasicCookieStore and mirrors its contents to SharedPreferences as a JSON array. The
 * constructor reads the array back, and addCookie, clear and any clearExpired that removed
 * something rewrite it in full. The public methods are synchronized on the one instance, and save
 * runs only from within them.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

/**
 * The app's one cookie store. Cookies with an expiry date are kept in the SharedPreferences
 * file "<appName>_cookies", so they outlive the process.
 */
public class DefaultCookieStore implements CookieStore {

    private static final String TAG = "DefaultCookieStore";
    private static final String KEY_COOKIES = "cookies";

    private static DefaultCookieStore sInstance;

    private final BasicCookieStore mStore = new BasicCookieStore();
    private final SharedPreferences mPrefs;

    /**
     * Only the first call's context and appName take effect; later calls return the same store.
     */
    public static synchronized DefaultCookieStore getSingleStore(Context context, String versionName,
            String appName) {
        if (sInstance == null) {
            // The application context is kept rather than the caller's.
            sInstance = new DefaultCookieStore(context.getApplicationContext(), appName + "_cookies");
        }
        return sInstance;
    }

    private DefaultCookieStore(Context context, String prefsName) {
        mPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A malformed entry stops loading at that point: cookies read before it stay, the rest are
        // not loaded, and the failure is logged.
        try {
            JSONArray array = new JSONArray(mPrefs.getString(KEY_COOKIES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                BasicClientCookie c = new BasicClientCookie(o.getString("name"), o.optString("value", null));
                c.setDomain(o.optString("domain", null));
                c.setPath(o.optString("path", null));
                // Every saved entry has an expiry, because save writes only persistent cookies.
                c.setExpiryDate(new Date(o.getLong("expiry")));
                c.setVersion(o.optInt("version"));
                c.setSecure(o.optBoolean("secure"));
                mStore.addCookie(c);
            }
        } catch (Exception e) {
            Logger.w(TAG, "failed to load cookies: " + e);
        }
    }

    public synchronized void addCookie(Cookie cookie) {
        mStore.addCookie(cookie);
        save();
    }

    public synchronized List<Cookie> getCookies() {
        return mStore.getCookies();
    }

    public synchronized boolean clearExpired(Date date) {
        boolean removed = mStore.clearExpired(date);
        if (removed) {
            save();
        }
        return removed;
    }

    public synchronized void clear() {
        mStore.clear();
        save();
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (Cookie c : mStore.getCookies()) {
                // Session cookies, which have no expiry, are not written, so they last only as
                // long as the process.
                if (!c.isPersistent()) {
                    continue;
                }
                JSONObject o = new JSONObject();
                o.put("name", c.getName());
                o.put("value", c.getValue());
                o.put("domain", c.getDomain());
                o.put("path", c.getPath());
                o.put("expiry", c.getExpiryDate().getTime());
                o.put("version", c.getVersion());
                o.put("secure", c.isSecure());
                array.put(o);
            }
        } catch (Exception e) {
            // On a JSON error nothing is written and the previously saved list stays.
            Logger.w(TAG, "failed to save cookies: " + e);
            return;
        }
        // commit writes synchronously on the calling thread while the lock is held.
        mPrefs.edit().putString(KEY_COOKIES, array.toString()).commit();
    }
}
