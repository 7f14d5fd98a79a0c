/*
 * Fetches the app alert list over HTTP on a background thread and hands the outcome to an
 * AlertHandler. The constructor reads the device id and the locale language on the calling thread.
 * run then builds the query URL, parses the JSON reply into Alert objects and posts one message,
 * unless no handler was given. That message is either MSG_OK with the list in obj, or MSG_ERROR
 * with an error code in arg1.
 */
package com.ss.android.newmedia.thread;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.newmedia.AbsConstants;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.data.Alert;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertThread extends Thread {
	
	private static final String TAG = "AlertThread";
    
    static final String ALERT_URL = "http://i.service.example/service/2/app_alert/?uuid=";
    
    private final Handler mHandler;
    private final String mDeviceId;
    private final String mLang;

    public AlertThread(Context context, AlertHandler handler) {
        mHandler = handler;
        BaseAppData data = BaseAppData.inst();
    	// BaseAppData.inst() must already return an instance with an app context here, because the
    	// result is dereferenced without a check.
    	mDeviceId = data.getAppContext().getDeviceId_2();
    	// This is the language code of the current locale, for example "en", and is later sent as
    	// the lang parameter.
    	mLang = context.getResources().getConfiguration().locale.getLanguage();
    }
    
    @Override
    public void run() {
        if (mHandler == null) {
        	return;
        }
        // The code stays OP_ERROR_UNKNOWN when the reply is empty or its message field is not
        // "success", because neither case throws.
        int errorCode = AbsConstants.OP_ERROR_UNKNOWN;
        try {
        	StringBuilder url = new StringBuilder(ALERT_URL);
        	if (!StringUtils.isEmpty(mDeviceId)) {
        		// An empty device id leaves uuid= with no value. With id "abc" and language "en"
        		// the URL becomes ...?uuid=abc&lang=en, followed by the common parameters when
        		// there are any.
        		url.append(Uri.encode(mDeviceId));
        	}
        	if (!StringUtils.isEmpty(mLang)) {
        		url.append("&lang=").append(Uri.encode(mLang));
        	}
        	String commonApiParams = ToolUtils.getCommonApiParams(BaseAppData.inst().getAppContext());
			if (commonApiParams != null) {
				url.append("&").append(commonApiParams);
			}

        	String urlStr = url.toString();
        	Logger.v(TAG, "url: "+urlStr);
        	String response = NetworkUtils.executeGet(-1, urlStr);
            if (response != null && response.length() != 0) {
        		JSONObject json = new JSONObject(response);
        		// getString throws when "message" is missing, and the generic catch below maps
        		// that to OP_ERROR_UNKNOWN.
        		String message = json.getString("message");
        		if ("success".equals(message)) {
        			JSONArray array = json.getJSONArray("datalist");
        			List<Alert> list = new ArrayList<Alert>();
        			int length = array.length();
        			for (int i = 0; i < length ; i++) {
        				JSONObject item = array.getJSONObject(i);
        				Alert alert = new Alert();
        				// Items that decode reports as invalid are dropped, so the list can be
        				// shorter than datalist or even empty, and is still sent as MSG_OK.
        				if (alert.decode(item)) {
        					list.add(alert);
        				}
        			}
        				
        			Message msg = mHandler.obtainMessage(AbsConstants.MSG_OK);
        			msg.obj = list;
        			mHandler.sendMessage(msg);
        			// Returning here keeps the error message at the end from also being sent.
        			return;
        		} else {
        			Logger.d(TAG, "get app_alert error: "+json);
        		}
            }
        } catch (SocketTimeoutException e) {
        	// A timeout is caught before IOException, so it gets its own code rather than the
        	// generic network error.
        	errorCode = AbsConstants.OP_ERROR_NETWORK_TIMEOUT;
        } catch (IOException e) {
			errorCode = AbsConstants.OP_ERROR_NETWORK_ERROR;
			Logger.v(TAG, "get app_alert ioexception: " + e);
		}catch (Exception e) {
			errorCode = AbsConstants.OP_ERROR_UNKNOWN;
			Logger.w(TAG, "get app_alert exception: " + e);
        }
        
		Message msg = mHandler.obtainMessage(AbsConstants.MSG_ERROR);
    	msg.arg1 = errorCode;
		mHandler.sendMessage(msg);
    }

}
