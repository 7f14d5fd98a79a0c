/*
 * Thin wrappers over Android SharedPreferences: the instance methods open a named private file or
 * its editor, and the static pair reads and writes strings in the app's default preferences file.
 */
package com.ss.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharePreferenceUtils {
	public SharedPreferences getPrivatePreference(Context context, String name){
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	public SharedPreferences.Editor getPrivateEdit(Context context, String name){
		SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		return sp.edit();
	}
	
	public static void setStringtValue(Context context, String key, String value) {
		if(context == null){
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor sp = prefs.edit().putString(key, value);
		// commit writes synchronously on the calling thread; its success result is ignored.
		sp.commit();
	}
	
	public static String getStringValue(Context context, String key) {
		String ret = null;
		// A null context yields null, the same as a missing key.
		if(context == null){
			return ret;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		ret = prefs.getString(key, null);
		return ret;
	}
}
