/*
 * Base dialog for posting text about an ISpipeItem to the platforms that are both logged in and
 * selected. The constructors pass the owning Activity to init, which builds a SpipeHelper.
 * onCreate then inflates the subclass layout, lets the helper load SpipeData and the PlatformItem
 * array, and registers for account updates, so it must run before postMessage or the post
 * handlers. postMessage starts a PostMessageThread, which reports back through mPostHandler to the
 * success and error hooks that subclasses may override.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Toast;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.UIUtils;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.PostMessageThread;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.PlatformItem;

import java.util.ArrayList;

public abstract class BasePopupDialog extends Dialog implements SpipeHelper.SpipeHelperContext {
    protected abstract int getContentView();

    protected Context mContext;
    protected SpipeData mSpipe;
    protected PlatformItem[] mPlatforms;
    protected SpipeHelper mSpipeHelper;
    protected LayoutInflater mInflater;

    /**
     * Cleared once the owner activity finishes or onDestroy runs, after which late account
     * refreshes and post results are dropped.
     */
    public boolean mAlive = true;
    public boolean mActive;

    public BasePopupDialog(Activity context) {
        super(context);
        init(context);
    }

    public BasePopupDialog(Activity context, int theme) {
        super(context, theme);
        init(context);
    }

    protected void init(Activity context) {
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);

        mSpipeHelper = new SpipeHelper(mContext, this, inflater);
        setOwnerActivity(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getContentView());
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // The order matters: the helper must load its state before mSpipe and mPlatforms are read,
        // and mSpipe must be set for the listener registration below.
        mSpipeHelper.init();
        mSpipe = mSpipeHelper.getSpipe();
        mPlatforms = mSpipeHelper.getPlatforms();

        mSpipe.addAccountListener(this);
    }

    @Override
    public void onAccountRefresh(boolean success, int errorCode) {
        if (mAlive) {
            mSpipeHelper.refreshStates();
        }
    }

    public void onResume() {
        mActive = true;
        mAlive = true;

        mSpipeHelper.refreshStates();
    }

    @Override
    public void onStop() {
        mActive = false;

        // The cast holds because both constructors take an Activity. A plain stop keeps the dialog
        // alive; only a finishing activity marks it dead.
        Activity a = (Activity) mContext;
        if (a.isFinishing()) {
            mAlive = false;
        }
    }

    public void onDestroy() {
        mAlive = false;

        // Guarded because mSpipe is only set in onCreate, which never runs if the dialog was never
        // shown.
        if (mSpipe != null) {
            mSpipe.removeAccountListerner(this);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mSpipeHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps mPlatforms order and skips items that are selected but logged out. Returns an empty
     * list, never null, when none qualify.
     */
    public ArrayList<String> getSelectedPlatformNames() {
        ArrayList<String> plats = new ArrayList<String>();
        for (PlatformItem item : mPlatforms) {
            if (item.mLogin && item.mSelected) {
                plats.add(item.mName);
            }
        }
        return plats;
    }

    protected Handler mPostHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handlePostMsg(msg);
        }
    };

    protected boolean isShareOnly() {
        return false;
    }

    public void postMessage(String text, ISpipeItem item) {
        boolean share_only = isShareOnly();

        ArrayList<String> platforms = getSelectedPlatformNames();
        // In share-only mode an empty selection refreshes the states, shows a toast and keeps the
        // dialog open.
        if (share_only && platforms.isEmpty()) {
            mSpipeHelper.refreshStates();
            UIUtils.displayToast(mContext, R.string.ss_error_no_platform);
            return;
        }

        dismiss();
        Thread t = new PostMessageThread(getOwnerActivity(), mPostHandler, platforms, text, item, share_only);
        t.start();

        // Logs one event per target platform, named after the platform with a _share suffix, so
        // two platforms log two events.
        for (String s : platforms) {
            if (s != null) {
                AsyncMobClickTask.onEvent(mContext,
                        "xiangping",
                        s + "_share");
            }
        }
    }

    void handlePostMsg(Message msg) {
        // Results for a dead dialog are ignored, and so are message codes other than the two
        // handled here.
        if (!mAlive) {
            return;
        }
        switch (msg.what) {
            case SpipeData.MSG_POST_OK:
                handlePostSuccess(msg);
                break;
            case SpipeData.MSG_POST_ERROR:
                handlePostError(msg.arg1);
                break;
        }
    }

    protected void handlePostSuccess(Message msg) {
        if (msg.obj != null) {
            Toast.makeText(getOwnerActivity(), R.string.ss_send_success, Toast.LENGTH_SHORT).show();
        }
    }

    protected void handlePostError(int code) {
        int resId = R.string.ss_send_fail_unknown;
        switch (code) {
            case SpipeData.OP_ERROR_NO_CONNECTION:
                resId = R.string.ss_send_fail_no_connection;
                break;
            case SpipeData.OP_ERROR_NETWORK_TIMEOUT:
                resId = R.string.ss_send_fail_network_timeout;
                break;
            case SpipeData.OP_ERROR_NETWORK_ERROR:
                resId = R.string.ss_send_fail_network_error;
                break;
            case SpipeData.OP_ERROR_SESSION_EXPIRE:
                // Returns early so that only the expiry toast is shown, not the generic one as
                // well.
                handlePostSessionExpired();
                return;
        }
        Toast.makeText(getOwnerActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    void handlePostSessionExpired() {
        // Marks every platform logged out, then refreshes so the toggles show it.
        for (PlatformItem item : mPlatforms) {
            item.mLogin = false;
        }
        mSpipeHelper.refreshStates();
        Toast.makeText(getOwnerActivity(), R.string.ss_send_fail_session_expire, Toast.LENGTH_SHORT).show();
    }

}
