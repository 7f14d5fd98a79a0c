/*
 * Runs the settings screen. init connects the inflated views to handlers for cache clearing,
 * feedback, sharing, update checks, notifications, the wifi download count and the account entry.
 * Notification and download-count changes only set mSettingChanged; trySaveSetting writes them to
 * AppData and reconfigures NotifyService once the hosting activity is finishing. Update checks and
 * cache clearing run on worker threads and report back through Handlers, which dismiss the
 * progress dialogs those actions opened. The fragment also listens to SpipeData so the account
 * label follows login and user changes.
 */
package com.ss.android.gallery.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ss.android.common.AppContext;
import com.ss.android.common.app.AbsFragment;
import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.update.UpdateHelper;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.newmedia.NotifyService;
import com.ss.android.newmedia.feedback.FeedbackActivity;
import com.ss.android.sdk.activity.AccountActivity;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.OnAccountRefreshListener;
import com.ss.android.sdk.app.OnUserUpdateListener;
import com.ss.android.sdk.app.SpipeData;

import java.io.File;

public class BaseSettingFragment extends AbsFragment implements OnAccountRefreshListener, OnUserUpdateListener {
    
    protected TextView mNumberView, mAccountEntryView;
    /**
     * Index into the download_choices array; it stands for a download count of (mChoice + 1) *
     * AppData.CHOICE_STEP.
     */
    protected int mChoice;
    protected String[] mChoiceText;
    
    /**
     * Event id that onEvent sends with every analytics label from this screen.
     */
    protected String EVENT_ID = "more_tab";

    protected CheckBox mNotifyCheckBox;
    protected TextView mFoundUpdate;
    protected AppData mAppData;
    
    /**
     * Progress dialog shown while the cache is being cleared; a ClearPicHandler dismisses it once
     * the worker thread finishes.
     */
    private AlertDialog mAlertDialog;
    /**
     * Checking dialog opened by checkUpdate; handleUpdateMessage dismisses it when a result
     * arrives.
     */
    protected AlertDialog mUpdateCheckDialog = null;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment, so
     * results posted by the update thread are handled on that thread.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleUpdateMessage(msg);
        }
    };

    /**
     * Result codes the update-check thread sends to mHandler, read in handleUpdateMessage.
     */
    static final int MSG_UPDATE_ERROR = 1;
    static final int MSG_UPDATE_NONE = 2;
    static final int MSG_UPDATE_AVAIL = 3;

    static final int DLG_NOTIFY_TIME = 10;
    
    protected SpipeData mSpipeData;
    /**
     * Set by notification and download-count changes; trySaveSetting does nothing while this is
     * false and clears it before it saves.
     */
    protected boolean mSettingChanged = false;
    /**
     * Session state as of the last check; onAccountClick uses it to choose between the account
     * screen and the login screen.
     */
    protected boolean mLogin = false;
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Runs on every resume, so the hint shows found_update with the newest version while the
        // current version is out of date, and is cleared otherwise.
        UpdateHelper uh = UpdateHelper.getInstance();
        if (uh != null) {
            if (uh.isCurrentVersionOut()) {
                String lver = uh.getLastVersion();
                String fmt = getString(R.string.found_update);
                mFoundUpdate.setText(String.format(fmt, lver));
            } else {
                mFoundUpdate.setText("");
            }
        }

    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        Activity activity = getActivity();
        // Saves only when the hosting activity is finishing, not on ordinary pauses such as moving
        // to the background.
        if (activity != null && activity.isFinishing()) {
            trySaveSetting();
        }
    }

    public void trySaveSetting() {
        // Stops without saving if the fragment is destroyed, nothing has changed, or the activity
        // or app data is missing.
        if (isDestroyed() || !mSettingChanged)
            return;
        Activity activity = getActivity();
        if (activity == null)
            return;
        AppData appData = mAppData;
        if (appData == null)
            return;
        
        // The flag is cleared before the save starts, so a repeated call makes no second save.
        mSettingChanged = false;
        
        AppContext context = appData.getAppContext();
        String appName = context.getAppName();
        String channel = context.getChannel();
        boolean enabled = appData.getNotifyEnabled();
        // With notifications on, NotifyService gets the single configured time and an alarm is
        // scheduled; with them off, it is initialised with no times.
        if (enabled) {
            int time = appData.getNotifyTime(); 
            int[] times = {time};
            NotifyService.init(activity, appName, channel, times);
            NotifyService.scheduleAlarm(activity);
        } else {
            NotifyService.init(activity, appName, channel, null);
        }
        // Turns the index back into a count: index 0 stores CHOICE_STEP and index 2 stores 3 *
        // CHOICE_STEP.
        appData.setDownloadNumber((mChoice + 1) * AppData.CHOICE_STEP);
        // Runs after every setter above, so the saved settings include both the notification state
        // and the download number.
        appData.saveSettings(activity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppData.inst() must already be initialised at this point, because init and
        // trySaveSetting both read mAppData.
        mAppData = AppData.inst();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init needs mView, which onCreateView has already inflated by the time this runs.
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.setting_fragment, container, false);
        return mView;
    }
    
    private View mView, mBackView;
    
    protected void init() {

        TextView titleView = (TextView) mView.findViewById(R.id.title);
        titleView.setText(R.string.title_setting);
        
        // back
        
        mBackView = mView.findViewById(R.id.back);
        // The back control is shown only when the arguments carry show_back=true; with no
        // arguments it is hidden.
        boolean showBack = false;
        Bundle args = getArguments();
        if (args != null && args.getBoolean("show_back"))
            showBack = true;
        if (mBackView != null) {
            if (showBack) {
                mBackView.setVisibility(View.VISIBLE);
                mBackView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity a = getActivity();
                        if (a != null)
                            a.onBackPressed();
                    }
                });
            } else {
                mBackView.setVisibility(View.GONE);
            }
        }
        
        // version

        TextView release = (TextView) mView.findViewById(R.id.release_info);
        String version = mAppData.getAppContext().getVersion();
        // When the context reports no version, the label falls back to 1.0 and reads "v1.0 Build "
        // followed by the release_build string.
        if (version == null) version = "1.0";
        String build = getString(R.string.release_build);
        String fmt = "v%s Build %s";
        release.setText(String.format(fmt, version, build));
        
        // clear
        
        View clearSettingView = mView.findViewById(R.id.clear);
        clearSettingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showConfirmClearCache();
            }
        });
        
        // feedback
        
        View feedbackView = mView.findViewById(R.id.feedback);
        feedbackView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(getActivity(), FeedbackActivity.class);
                i.putExtra("key_appkey", mAppData.getAppContext().getFeedbackAppKey());
                startActivity(i);
                onEvent("feedback");
            }

        });
        
        // friend recommendation

        View friendRecommendation = mView.findViewById(R.id.friend_recommendation);
        friendRecommendation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String message = getString(R.string.recommendation);
                it.putExtra(Intent.EXTRA_TEXT, message);
                it.setType("text/plain");
                
                Intent newIt = Intent.createChooser(it, getResources().getString(R.string.title_recommend));
                newIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newIt);
                onEvent("share_app");
            }

        });
        
        // check update
        
        View updateView = mView.findViewById(R.id.update);
        updateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                checkUpdate();
            }
        });
        
        mFoundUpdate = (TextView) mView.findViewById(R.id.found_update);
        
        // notification
        
        mNotifyCheckBox = (CheckBox) mView.findViewById(R.id.checkbox_notify);
        // The checkbox state is set before the listener is attached, so the initial value neither
        // marks the settings changed nor sends an event.
        mNotifyCheckBox.setChecked(mAppData.getNotifyEnabled());
        mNotifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onNotifyEnableChanged(isChecked);
            }
        });
                
        // wifi download
        
        View view = mView.findViewById(R.id.download);
        mNumberView = (TextView) mView.findViewById(R.id.download_number);
        mNumberView.setVisibility(View.VISIBLE);
        int n = mAppData.getDownloadNumber();
        // A stored count of zero or less is replaced by 20 and written back, so getChoice always
        // starts from a positive count.
        if (n <= 0) {
            n = 20;
            mAppData.setDownloadNumber(n);
        }

        mChoiceText = getResources().getStringArray(R.array.download_choices);
        // getChoice picks the smallest index whose step total covers n.
        mChoice = getChoice(n);
        updateChoiceView();

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showChoice();
            }
        });
        
        mAccountEntryView = (TextView) mView.findViewById(R.id.account_entry);
        View accountView = mView.findViewById(R.id.account);
        accountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccountClick();
            }
        });
        // Registering as an account and user-update listener lets onAccountRefresh and
        // onUserUpdate keep the account label current.
        mSpipeData = SpipeData.instance();
        mSpipeData.addAccountListener(this);
        mSpipeData.addUserUpdateListener(this);
        
        // The user name is filled in only when the session is valid; otherwise the label keeps its
        // layout text.
        mLogin = mSpipeData.isSessionValid();
        if (mLogin) {
            mAccountEntryView.setText(mSpipeData.getUserName());
        }
        
    }

    /**
     * clearCache creates this handler on the main thread, so the worker thread's message dismisses
     * mAlertDialog on that thread.
     */
    class ClearPicHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            mAlertDialog.dismiss();
        }
    }
    
    /**
     * Positive button of the clear-cache confirmation: it closes the dialog and then starts
     * clearing.
     */
    DialogInterface.OnClickListener mClearListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            clearCache();
        }

    };
    
    void showConfirmClearCache() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.hint_confirm_clear);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, mClearListener);
        builder.setCancelable(true);
        builder.show();
    }

    protected void onEvent(String labelName) {
        AsyncMobClickTask.onEvent(getActivity(), EVENT_ID, labelName);
    }

    /**
     * Stores the new state in AppData straight away, but leaves the NotifyService reconfiguration
     * to trySaveSetting.
     */
    void onNotifyEnableChanged(boolean enabled) {
        mSettingChanged = true;
        mAppData.setNotifyEnabled(enabled);
        if (enabled)
            onEvent("notify_on");
        else
            onEvent("notify_off");

    }
    
    void checkUpdate() {
        onEvent("check_version");
        Context context = getActivity();
        UpdateHelper uh = UpdateHelper.getInstance();
        // A check is refused while an update is downloading, and a network is required before the
        // non-cancelable checking dialog opens.
        if (uh.isUpdating()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.info_downloading)
                    .setPositiveButton(R.string.confirm, null).show();
        } else if (!NetworkUtils.isNetworkAvailable(context)) {
            new AlertDialog.Builder(context).setTitle(R.string.tip)
                    .setMessage(R.string.network_unavailable)
                    .setPositiveButton(R.string.confirm, null).show();
        } else {
            mUpdateCheckDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.checking_update).setCancelable(false)
                    .show();

            // The check runs off the main thread and sends one of three results: an error when
            // checkUpdate returns false, "none" when the current version is not out of date, or
            // "available" with the what's-new text as the message object.
            Thread t = new Thread() {
                @Override
                public void run() {
                    UpdateHelper uh = UpdateHelper.getInstance();
                    if (!uh.checkUpdate()) {
                        mHandler.sendEmptyMessage(MSG_UPDATE_ERROR);
                    } else if (!uh.isCurrentVersionOut()){
                        mHandler.sendEmptyMessage(MSG_UPDATE_NONE);
                    } else {
                        String text = uh.getWhatsNew();
                        Message msg = mHandler.obtainMessage(MSG_UPDATE_AVAIL, text);
                        mHandler.sendMessage(msg);
                    }
                }

            };
            t.start();
        }
    }
    
    void handleUpdateMessage(Message msg) {
        Context context = getActivity();
        // A result that comes after the fragment has left its activity has no screen to show on;
        // the checking dialog went with that activity's window.
        if (context == null)
            return;
        // checkUpdate assigns mUpdateCheckDialog before it starts the worker thread, so the dialog
        // is already set when a result arrives here.
        mUpdateCheckDialog.dismiss();
        switch (msg.what) {
        case MSG_UPDATE_ERROR:
            new AlertDialog.Builder(context).setTitle(R.string.tip)
                    .setMessage(R.string.network_error)
                    .setPositiveButton(R.string.confirm, null).show();
            break;
        case MSG_UPDATE_NONE:
            new AlertDialog.Builder(context).setTitle(R.string.tip)
                    .setMessage(R.string.no_update_version)
                    .setPositiveButton(R.string.confirm, null).show();
            break;
        case MSG_UPDATE_AVAIL:
            String whatsnew = "";
            // A missing or non-string payload leaves the update dialog's message empty.
            if (msg.obj != null && msg.obj instanceof String) {
                whatsnew = UpdateHelper.parseWhatsNew((String) msg.obj);
            }
            DialogInterface.OnClickListener listen = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doUpdate();
                    onEvent("update_version_confirm");
                }

            };
            new AlertDialog.Builder(context).setTitle(R.string.update_info)
                    .setMessage(whatsnew)
                    .setPositiveButton(R.string.label_update, listen)
                    .setNegativeButton(R.string.ssl_cancel, null).show();
            break;
        }
    }

    void doUpdate() {
        UpdateHelper uh = UpdateHelper.getInstance();
        // Does nothing unless the current version is out of date. An APK that has already been
        // downloaded is passed to the package installer through an ACTION_VIEW intent; otherwise
        // the download starts.
        if (uh.isCurrentVersionOut()) {
            uh.cancelNotifyAvai();
            File apkFile = uh.getUpdateReadyApk();
            if (apkFile != null) {
                uh.cancelNotifyReady();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive");
                startActivity(i);
            } else {
                uh.startDownload();
            }
        }
    }

    
    private void clearCache() {
        onEvent("clear_cache");
        // The dialog cannot be cancelled, so it stays up until ClearPicHandler dismisses it.
        mAlertDialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.tip)
            .setMessage(R.string.clearing_cache)
            .setCancelable(false)
            .show();

        final ClearPicHandler handler = new ClearPicHandler();
        Thread clearThread = new Thread() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                // clear cache
                ImageManager manager = new ImageManager(getActivity());
                manager.clearAllCache();

                Bundle bundle = new Bundle();
                bundle.putString("1", "1");

                // keep the progress dialog visible for at least 500 ms
                long endTime = System.currentTimeMillis();
                // If clearing takes less than 500 ms, the thread sleeps another full 500 ms; for
                // example, 120 ms of clearing closes the dialog at about 620 ms.
                if (endTime - startTime < 500)
                    try {
			sleep(500);
		} catch (InterruptedException e) {
		}
                Message msg = new Message();
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        };
        clearThread.start();
    }
    
    /**
     * Returns the first index i where n <= (i + 1) * CHOICE_STEP; for example, with a step of 20,
     * n = 30 gives 1 and n = 20 gives 0. A count above every step falls back to index 4.
     */
    protected int getChoice(int n) {
        for (int i = 0; i < AppData.CHOICE_COUNT; ++i)
            if (n <= (i + 1) * AppData.CHOICE_STEP)
                return i;
        return 4;
    }
    
    protected void updateChoiceView() {
        // mChoice must be a valid index into mChoiceText, which init loads before its first call
        // here.
        mNumberView.setText(mChoiceText[mChoice]);
        int res = R.color.download_number;
        mNumberView.setTextColor(getResources().getColor(res));

    }

    protected void showChoice() {
        int checked = mChoice;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_set_download_number);
        // The current index starts selected; tapping an item closes the dialog and passes the
        // index to changeChoice.
        builder.setSingleChoiceItems(R.array.download_choices, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                changeChoice(which);
            }
        });
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    protected void changeChoice(int choice) {
        // An out-of-range index is ignored and does not mark the settings changed.
        if (choice < 0 || choice >= AppData.CHOICE_COUNT)
            return;
        
        mSettingChanged = true;

        String fmt = "wifi_download_%d";
        // The event label carries the resulting count; for example, index 1 with a step of 10 logs
        // wifi_download_20.
        onEvent(String.format(fmt, (choice + 1) * AppData.CHOICE_STEP));

        
        // Only the index is stored here; trySaveSetting turns it into the download number when the
        // activity finishes.
        mChoice = choice;
        updateChoiceView();
    }
    
    protected void onAccountClick() {
        Context context = getActivity();
        // Relies on the cached mLogin, which init sets and onAccountRefresh updates.
        if (mLogin) {
            Intent intent = new Intent(context, AccountActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(context, LoginActivity.class);
            startActivity(intent);
        }
    }
    
    @Override
    public void onUserUpdate(boolean success, int error) {
        // A failed update leaves the label unchanged.
        if (success) {
            mAccountEntryView.setText(mSpipeData.getUserName());
        }
    }

    @Override
    public void onAccountRefresh(boolean success, int type) {
        if (success) {
            // After a successful refresh the session is read again, and the label shows either the
            // user name or the login prompt.
            mLogin = mSpipeData.isSessionValid();
            if (mLogin) {
                mAccountEntryView.setText(mSpipeData.getUserName());
            } else {
                mAccountEntryView.setText(getString(R.string.ss_click_to_login));
            }
        }
    }
    
}
