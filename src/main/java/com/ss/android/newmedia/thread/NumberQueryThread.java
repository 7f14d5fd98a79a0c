/*
 * Queries the notify service by POST for update counts and reports them to a Handler, normally a
 * NumberQueryHandler. The constructor chosen decides the request: no timestamp sends hours=2,
 * while a plain timestamp or a tag list sends tag_timestamp. run posts WHAT_ERROR when the request
 * throws or isSuccessful rejects the reply. Otherwise parseJSon fills mNumber, tags and
 * updateNumbers and sends them in a bundle under the handler's keys.
 */
package com.ss.android.newmedia.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.thread.AbstractThread;
import com.ss.android.common.thread.ThreadConstants;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.newmedia.BaseAppData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NumberQueryThread extends AbstractThread {

    public static final String JSON_UPDATE_NUMBER = "update_number";
    public static final String JSON_UPDATE_NUMBERS = "update_numbers";
    public static final String JSON_DATA = "data";

    private String mUrl = "http://i.service.example/service/1/app_notify/";
    /**
     * A null value selects the hours=2 request in run.
     */
    String paramTimestamp = null;
    protected int mNumber = 0;
    /**
     * tags[i] is paired with updateNumbers[i], both when they come from the constructor and when
     * they come from the reply.
     */
    public long[] timestamps;
    public String[] tags;
    public int[] updateNumbers;

    public NumberQueryThread(Handler handler) {
        super(handler);
    }
    
    public NumberQueryThread(Handler handler, String timestamp) {
        super(handler);
        paramTimestamp = timestamp;
    }

    // Builds "tag__timestamp" pairs joined by "___"
    public NumberQueryThread(Handler handler, String[] tags, long[] timestamps) {
        // tags and timestamps must be non-null, and timestamps must be at least as long as tags,
        // or this throws. For tags {"a","b"} and timestamps {10,20} the parameter becomes
        // "a__10___b__20", and an empty tags array gives "".
        super(handler);
        this.tags = tags;
        this.timestamps = timestamps;
        // Counts start at zero for each requested tag, so those zeros are what gets sent if the
        // reply has no update_numbers.
        updateNumbers = new int[tags.length];
        Arrays.fill(updateNumbers, 0);
        paramTimestamp = "";
        for(int i = 0; i < tags.length; i++) {
            if(i>0) {
                paramTimestamp += "___";
            }
            paramTimestamp += tags[i];
            paramTimestamp += "__" + timestamps[i];
        }
    }

    @Override
    public void run() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        if(paramTimestamp != null) {
            params.add(new BasicNameValuePair("tag_timestamp", paramTimestamp));
            Logger.d("NumberQueryThread", "tag_timestamp=" + paramTimestamp);
        } else {
            params.add(new BasicNameValuePair("hours", "2"));
        }
        // Adds the shared API parameters to the same list before the POST.
        ToolUtils.getCommonApiParams(BaseAppData.inst().getAppContext(), params);
        
        super.setUrl(mUrl);
        try {
            String response = super.executePost(params);
            if (!isSuccessful(response)) {
                mHandler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);
            } else {
                parseJSon(response);
            }
        } catch (Exception e) {
            mHandler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);
        }
    }

    protected void parseJSon(String response) {
        try {
            JSONObject jData = new JSONObject(response);
            JSONObject jJsonData = jData.getJSONObject(JSON_DATA);
            
            // A missing or null update_number leaves mNumber at its previous value, which is 0 on
            // a fresh thread.
            if (!jJsonData.isNull(JSON_UPDATE_NUMBER))
                mNumber = jJsonData.getInt(JSON_UPDATE_NUMBER);
            // When present, the per-tag counts replace tags and updateNumbers entirely, so the
            // result lists the tags named in the reply rather than the ones requested.
            if(!jJsonData.isNull(JSON_UPDATE_NUMBERS)) {
                jJsonData = jJsonData.getJSONObject(JSON_UPDATE_NUMBERS);
                List<String> tagList = new ArrayList<String>();
                Iterator<String> ite = jJsonData.keys();
                while((ite.hasNext())) {
                    tagList.add(ite.next());
                }
                tags = new String[tagList.size()];
                updateNumbers = new int[tags.length];
                Arrays.fill(updateNumbers, 0);
                tags = tagList.toArray(tags);
                for(int i=0; i<tags.length; i++) {
                    // A tag whose count is null keeps 0.
                    if(!jJsonData.isNull(tags[i]))
                        updateNumbers[i] = jJsonData.getInt(tags[i]);
                }
            }
        } catch (JSONException e) {
        }
        
        // This message is sent even after a JSONException above, and it carries whatever values
        // were set before the exception.
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt(NumberQueryHandler.BUNDLE_NUMBER, mNumber);
        bundle.putStringArray(NumberQueryHandler.BUNDLE_TAGS, tags);
        bundle.putIntArray(NumberQueryHandler.BUNDLE_UPDATE_NUMBERS, updateNumbers);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
}
