/*
 * Holds one app notice, decoded either from a JSON object or from the extras of an Intent. It can
 * act in three ways: scheduling an alarm broadcast at a time of day, posting a status-bar
 * notification, or running its action URL. setAlarm packs the notice into an Intent for
 * AppNoticeReceiver under the same keys that decode(Intent) reads back. Each instance decodes
 * successfully at most once, and every action method does nothing unless mValid is true. A notice
 * needs a positive rule id and an action URL. Content is required for JSON, alarms and
 * notifications.
 */
package com.ss.android.newmedia.data;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.newmedia.AppNoticeReceiver;
import com.ss.android.newmedia.R;
import com.ss.android.newmedia.thread.AppActionThread;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AppNotice
{
    /**
     * Set only by a fully successful decode. A failed decode may leave some fields filled while
     * the notice stays invalid.
     */
    private boolean mValid = false;
    private long rule_id;
    /**
     * Minutes after the start of the day: 0..1439 from JSON, and always 0 after decode(Intent).
     */
    private int show_time; // in minute

    public String pkgname;
    public String content;
    public String ticker;
    public String title;
    public String action_url;

    static final String KEY_RULE_ID = "rule_id";
    static final String KEY_SHOW_TIME = "show_time";
    static final String KEY_ACTION_URL = "action_url";
    static final String KEY_PACKAGE = "package";
    static final String KEY_TITLE = "title";
    static final String KEY_TICKER = "ticker";
    static final String KEY_CONTENT = "content";

    /**
     * Used as the Intent data URI with the rule id appended. This keeps the PendingIntents of
     * different rules distinct so they don't overwrite each other's extras. The two prefixes also
     * keep a rule's alarm and notification intents apart.
     */
    public static final String PREFIX_ALARM = "snssdk://snssdk.com/alarm/";
    public static final String PREFIX_NOTIFY = "snssdk://snssdk.com/notify/";

    /**
     * Validates in order and stops at the first failure: rule_id > 0, show_time in [0, 1440), then
     * non-empty action_url and content. Title, ticker and package are optional and may end up
     * null. Any exception makes it return false.
     */
    public boolean decode(JSONObject json)
    {
        boolean ret = false;
        
        do {
            if (mValid) {
                Logger.w("AppNotice", "try to re-decode an valid appnotice");
                break;
            }
            
            try {
                rule_id = json.optLong(KEY_RULE_ID, -1); 
                if (rule_id <= 0) {
                    break;
                }
                
                show_time = json.optInt(KEY_SHOW_TIME, -1);
                // 24 * 60 = 1440 minutes in a day, so 1439 (23:59) passes and 1440 is rejected.
                if (show_time < 0 || show_time >= 24 * 60) {
                    break;
                }
                
                action_url = json.optString(KEY_ACTION_URL, ""); 
                if (StringUtils.isEmpty(action_url)) {
                    break;
                }
                
                content = json.optString(KEY_CONTENT, null); 
                if (StringUtils.isEmpty(content)) {
                    break;
                }
                
                title = json.optString(KEY_TITLE, null);
                ticker = json.optString(KEY_TICKER, null);
                
                pkgname = json.optString(KEY_PACKAGE, null);
                
                mValid = true;
                ret = true;
            } catch (Exception e) {
                // ignore
            }
        } while(false);
        
        return ret;
    }
    
    /**
     * decode it from intent
     * @param intent
     * @param alarm whether a non-empty content is required
     * @return whether the notice is now valid
     */
    public boolean decode(Intent intent, boolean alarm)
    {
        boolean ret = false;

        do {
            if (mValid) {
                Logger.w("AppNotice", "try to re-decode an valid appnotice from intent");
                break;
            }
            
            if (intent == null) {
                break;
            }
            
            try {
                Bundle bn = intent.getExtras();
                if (bn == null) {
                    break;
                }
                
                rule_id = bn.getLong(KEY_RULE_ID, -1);
                if (rule_id <= 0) {
                    break;
                }
                
                // The time of day is not carried in the intent, so it is reset to 0.
                show_time = 0;
                action_url = bn.getString(KEY_ACTION_URL);
                if (StringUtils.isEmpty(action_url)) {
                    break;
                }
                
                if (bn.containsKey(KEY_PACKAGE)) {
                    pkgname = bn.getString(KEY_PACKAGE);
                }
                
                if (bn.containsKey(KEY_CONTENT)) {
                    content = bn.getString(KEY_CONTENT);
                }
                
                // With alarm false, an intent without content, such as the one showNotification
                // builds, is still accepted.
                if (alarm && StringUtils.isEmpty(content)) {
                    break;
                }
                
                if (bn.containsKey(KEY_TITLE)) {
                    title = bn.getString(KEY_TITLE);
                }
                if (bn.containsKey(KEY_TICKER)) {
                    ticker = bn.getString(KEY_TICKER);
                }
                
                mValid = true;
                ret = true;
            } catch (Exception e) {
                Logger.d("AppNotice", "failed to decode from intent: " + e);
            }
        } while(false);
        
        return ret;
    }
    
    public int getShowTime()
    {
        return show_time;
    }
    
    public boolean isValid()
    {
        return mValid;
    }
    
    public long getRuleId() {
        return rule_id;
    }
    
    /**
     * Schedules a one-shot alarm at show_time minutes past dayBegin, moved to the next day if that
     * moment has already passed. It exits silently if the notice is invalid, context or alarmMgr
     * is null, or a required field is missing. fmt may be null and only affects logging.
     */
    public void setAlarm(Context context, AlarmManager alarmMgr, long now, long dayBegin, SimpleDateFormat fmt)
    {
        do {
            if (!mValid) {
                break;
            }
            
            if (context == null) {
                break;
            }
            
            if (alarmMgr == null) {
                break;
            }
            
            if (show_time < 0 || show_time > 24 * 60) {
                break;
            }
            
            if (rule_id <= 0) {
                break;
            }

            if (StringUtils.isEmpty(action_url)) {
                break;
            }
            
            if (StringUtils.isEmpty(content)) {
                break;
            }

            // An empty title or ticker falls back to app strings, and the resolved values are what
            // go into the intent.
            String s_title = title;
            if(StringUtils.isEmpty(s_title))
            {
                s_title = context.getString(R.string.app_notice_title);
            }

            String s_ticker = ticker;
            if(StringUtils.isEmpty(s_ticker))
            {
                s_ticker = context.getString(R.string.app_notice_ticker);
            }
            
            Intent intent = new Intent(context, AppNoticeReceiver.class);
            intent.putExtra(KEY_RULE_ID, rule_id);
            intent.putExtra(KEY_ACTION_URL, action_url);
            intent.putExtra(KEY_PACKAGE, pkgname);
            intent.putExtra(KEY_CONTENT, content);
            intent.putExtra(KEY_TITLE, s_title);
            intent.putExtra(KEY_TICKER, s_ticker);
            intent.setData(Uri.parse(PREFIX_ALARM + rule_id));
            
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // rescheduling a rule refreshes its data.
            PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            
            // Example: show_time 510 gives dayBegin + 30,600,000 ms, which is 08:30. If now is
            // already later, 86,400,000 ms (one day) is added.
            long when = dayBegin + (long)show_time * (60 * 1000);
            if (when < now) {
                when += (24 * 60 * 60 * 1000);
            }      
            
            if(fmt != null)
            {
                Logger.d("AppNotice", "schedule (" + rule_id + " " + fmt.format(new Date(now)) + ") " + fmt.format(new Date(when)));
            }
            
            // Cancelling the matching PendingIntent first leaves at most one pending alarm per
            // rule. RTC does not wake the device, so the alarm is delivered when the device is
            // next awake.
            alarmMgr.cancel(broadcast);
            alarmMgr.set(AlarmManager.RTC, when, broadcast);
        } while(false);
    }
    
    /**
     * The tap intent carries only the rule id, action URL and package. Content is shown in the
     * notification but not sent in the intent.
     */
    public void showNotification(Context context, NotificationManager nm)
    {
        do {
            if (!mValid) {
                break;
            }
            
            if (context == null) {
                break;
            }
            
            if (nm == null) {
                break;
            }
            
            if (rule_id <= 0) {
                break;
            }

            if (StringUtils.isEmpty(action_url)) {
                break;
            }
            
            if (StringUtils.isEmpty(content)) {
                break;
            }
            
            String s_title = title;
            if(StringUtils.isEmpty(s_title))
            {
                s_title = context.getString(R.string.app_notice_title);
            }

            String s_ticker = ticker;
            if(StringUtils.isEmpty(s_ticker))
            {
                s_ticker = context.getString(R.string.app_notice_ticker);
            }
            
            Intent intent = new Intent(context, AppNoticeReceiver.class);
            intent.putExtra(KEY_RULE_ID, rule_id);
            intent.putExtra(KEY_ACTION_URL, action_url);
            intent.putExtra(KEY_PACKAGE, pkgname);

            intent.setData(Uri.parse(PREFIX_NOTIFY + rule_id));
            PendingIntent msg = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            
            Notification notif = new Notification(R.drawable.status_icon, s_ticker,
                    System.currentTimeMillis());
            
            notif.setLatestEventInfo(context, s_title, content, msg);
            // Auto-cancel removes the notification once it is tapped.
            notif.flags |= Notification.FLAG_AUTO_CANCEL;
            
            AsyncMobClickTask.onEvent(context, "app_notice_notify",
                    action_url);
              
            // Uses one tag per rule with a fixed id, so a new notice for the same rule replaces
            // the old one while different rules coexist.
            String tag = "appnotice_" + rule_id;
            nm.cancel(tag, R.id.notify_app_notice);
            nm.notify(tag, R.id.notify_app_notice, notif);            
        } while(false);
    }
    
    /**
     * Needs only validity and an action URL; content is not checked. The package passed to
     * ToolUtils comes from the action URL, or from pkgname when the URL yields none.
     */
    public void fireAction(Context context)
    {
        do {
            if (!mValid) {
                break;
            }
            
            if (StringUtils.isEmpty(action_url)) {
                break;
            }
            
            new AppActionThread(context, true, rule_id, 0).start();
            
            AsyncMobClickTask.onEvent(context, "app_notice_click", action_url);
            
            String pn = Alert.extracPkgname(action_url);
            if(StringUtils.isEmpty(pn) && !StringUtils.isEmpty(pkgname)) {
                pn = pkgname;
            }
            
            ToolUtils.runApplication(context, pn, action_url);
        } while(false);
    }
}
