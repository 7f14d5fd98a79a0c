/*
 * Shows the account settings screen: the current user name, a logout entry and one row per
 * platform taken from SpipeHelper. initPlatform inflates the rows and tags each one with its index
 * into mPlatforms. Every click and result handler reads that tag back to find the PlatformItem,
 * and mLoadingFlags uses the same index to track an unbind in progress. Tapping an unbound row
 * opens AuthActivity for a result, which is forwarded to mSpipeHelper; tapping a bound row
 * confirms and then runs a LogoutThread whose result messages come back through mHandler. Renames
 * go from a dialog to mSpipe.modifyUserName, and the outcome arrives in onUserUpdate; both
 * SpipeData listeners are added in onCreate and removed in onDestroy.
 */
package com.ss.android.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.android.common.app.AbsActivity;
import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.SpipeHelper;
import com.ss.android.sdk.app.LogoutThread;
import com.ss.android.sdk.app.OnUserUpdateListener;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.app.UserNameFilter;
import com.ss.android.sdk.data.PlatformItem;

public class AccountActivity extends AbsActivity implements
        SpipeHelper.SpipeHelperContext, OnUserUpdateListener {
    /**
     * Positive-button handler for the unbind confirmation; it holds the tapped row view so the
     * unbind acts on that same row.
     */
    class UnbindListener implements DialogInterface.OnClickListener {
        final View mView;

        public UnbindListener(View view) {
            super();
            mView = view;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dismisses first, then hands the stored row to unbindPlatform, which reads the row's
            // tag again to find the platform.
            dialog.dismiss();
            unbindPlatform(mView);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content; Android throws if
        // this order is reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ss_account_activity_2);

        mInflater = LayoutInflater.from(this);

        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(R.string.ss_account_title);

        View usernameView = findViewById(R.id.username);
        usernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyUsername(false, null);
            }
        });

        View logoutView = findViewById(R.id.logout);
        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        LayoutInflater inflater = LayoutInflater.from(this);

        // This activity is passed as both the context and the SpipeHelperContext; mSpipe and
        // mPlatforms are read from the helper only after init has run.
        mSpipeHelper = new SpipeHelper(this, this, inflater);
        mSpipeHelper.init();

        mSpipe = mSpipeHelper.getSpipe();
        // Both registrations are undone in onDestroy, so SpipeData callbacks stop reaching this
        // activity once it is gone.
        mSpipe.addAccountListener(this);
        mSpipe.addUserUpdateListener(this);

        mPlatforms = mSpipeHelper.getPlatforms();

        mNicknameView = (TextView) findViewById(R.id.ss_nickname);
        mNicknameView.setText(mSpipe.getUserName());

        mPlatformContainer = (LinearLayout) findViewById(R.id.ss_accounts_container);

        // Holds one flag per platform, indexed like mPlatforms and the row tags; a flag is true
        // while a logout thread for that platform is running. A new boolean array already starts
        // out false, so the loop only restates that default.
        mLoadingFlags = new boolean[mPlatforms.length];
        for(int i = 0; i < mLoadingFlags.length; i++)
        {
            mLoadingFlags[i] = false;
        }
        // Needs mInflater, mPlatformContainer, mPlatforms and mLoadingFlags, all set above.
        initPlatform();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mSpipe != null) {
            mSpipe.removeAccountListerner(this);
            mSpipe.removeUserUpdateListener(this);
        }
    }

    /**
     * Builds the rename dialog. With retry true it shows the failure title and formats name into
     * the "already exists" message; otherwise it shows the plain prompt. onUserUpdate calls this
     * with retry true and mAppliedName after the server rejects a name.
     */
    protected void modifyUsername(boolean retry, String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (retry) {
            builder.setTitle(R.string.ss_modify_failed);

            String msg = String.format(getString(R.string.ss_username_exists),
                    name);
            builder.setMessage(msg);
        } else {
            builder.setTitle(R.string.ss_modify_username);
            builder.setMessage(R.string.ss_modify_tip);
        }

        View view = mInflater.inflate(R.layout.ss_modify_username, null);
        builder.setView(view);
        final EditText editText = (EditText) view.findViewById(R.id.input);
        // mFilters limits input to 15 characters and then applies UserNameFilter.
        editText.setFilters(mFilters);

        builder.setPositiveButton(R.string.ss_modify_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString();
                        // This is the network call, not the dialog builder modifyUsername; its
                        // result arrives later in onUserUpdate.
                        modifyUserName(name);
                    }

                });

        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog d = builder.create();
        d.show();
        // The positive button can be fetched only after show(). The watcher then keeps it enabled
        // only while the text has at least 2 characters.
        Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
        if (b != null) {
            editText.addTextChangedListener(new UserNameWatcher(b));
        }
        // Setting the text fires the watcher once, so confirm starts disabled: the length is 0,
        // which is below 2.
        editText.setText("");
    }

    protected void modifyUserName(String name) {
        AsyncMobClickTask.onEvent(this, "xiangping", "account_setting_username");
        // Remembered so onUserUpdate can put the rejected name into the retry dialog or the error
        // toast.
        mAppliedName = name;
        mSpipe.modifyUserName(this, name);
    }

    /**
     * Asks for confirmation; only the positive button reaches doLogout.
     */
    protected void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ss_logout_long_tip);
        builder.setTitle(R.string.ss_logout_confirm);
        builder.setPositiveButton(R.string.ss_logout_confirm1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doLogout();
                    }
                });

        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        return;
    }

    protected void doLogout() {
        AsyncMobClickTask.onEvent(this, "xiangping", "account_setting_signout");
        // onAccountRefresh finishes this screen when a successful refresh finds the session no
        // longer valid.
        mSpipe.logout();
    }

    /**
     * Walks the rows, maps each tag to its PlatformItem and rebinds the row's views. An item that
     * is logged in and has the same name as mLastPlatform, the last platform tapped for binding,
     * is also marked selected.
     */
    protected void refreshStates() {
        final int count = mPlatformContainer.getChildCount();
        if (count > 0) {
            for (int k = 0; k < count; k++) {
                View view = mPlatformContainer.getChildAt(k);

                Object tag = view.getTag();
                // A null tag also fails instanceof; rows without an Integer index are skipped.
                if (tag == null || !(tag instanceof Integer)) {
                    continue;
                }

                int i = (Integer) tag;
                if (i < 0 || i >= mPlatforms.length) {
                    return;
                }

                PlatformItem item = mPlatforms[i];
                if (item.mLogin && item.mName.equals(mLastPlatform)) {
                    item.mSelected = true;
                }

                bindPlatformItemView(view, item);
            }
        }
    }

    /**
     * Chooses the row layout by position so single, first, middle and last rows differ. For
     * example, with n = 3 the rows use head (i = 0), center (i = 1) and end (i = 2); with n = 1
     * the one row uses sole.
     */
    void initPlatform() {
        int i = 0;
        int n = mPlatforms.length;
        if (n > 0) {
            for (PlatformItem item : mPlatforms) {
                int layoutId;
                if (n == 1) {
                    layoutId = R.layout.ss_account_item_sole;
                } else if (i == 0) {
                    layoutId = R.layout.ss_account_item_head;
                } else if (i == n - 1) {
                    layoutId = R.layout.ss_account_item_end;
                } else {
                    layoutId = R.layout.ss_account_item_center;
                }

                // The row is inflated against the container so it takes the container's layout
                // params, but it is not attached here; addView attaches it on the next line.
                View view = mInflater.inflate(layoutId, mPlatformContainer, false);
                mPlatformContainer.addView(view);
                view.setOnClickListener(mPlatformItemClickerListener);

                ImageView icon = (ImageView) view.findViewById(R.id.ss_icon);
                icon.setImageResource(item.mResource);

                TextView name = (TextView) view.findViewById(R.id.ss_name);
                name.setText(item.mVerbose);

                // This index is the only link between a row and mPlatforms; every handler in this
                // class reads it back.
                view.setTag(Integer.valueOf(i));
                bindPlatformItemView(view, item);
                i++;
            }
        }
    }

    /**
     * A logged-in item shows its nickname, with null shown as empty, and hides the hint. Otherwise
     * the nickname is made INVISIBLE, so it keeps its space, and the hint is shown. The hint's
     * text is not changed here, so it keeps whatever the layout or the logout handlers last set.
     */
    void bindPlatformItemView(View view, PlatformItem item) {
        TextView nameText = (TextView) view.findViewById(R.id.ss_nickname);
        TextView hintText = (TextView) view.findViewById(R.id.ss_hint);

        if (item.mLogin) {
            String nickname = item.mNickname;
            if (nickname == null) {
                nickname = "";
            }

            nameText.setVisibility(View.VISIBLE);
            nameText.setText(nickname);
            hintText.setVisibility(View.GONE);
        } else {
            nameText.setVisibility(View.INVISIBLE);

            hintText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * platform is the display name formatted into the confirmation text; the positive button
     * carries the row to UnbindListener.
     */
    void showConfirmDlg(View view, String platform) {
        String fmt = getString(R.string.ss_confirm_unbind);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ss_hint);
        builder.setMessage(String.format(fmt, platform));
        builder.setNegativeButton(R.string.ss_cancel, null);
        builder.setPositiveButton(R.string.ss_confirm, new UnbindListener(view));
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Validates the row's tag, ignores platforms that are not logged in, and marks the row as
     * loading so that taps on it are ignored. It then shows the logout hint and starts a
     * LogoutThread with mHandler, the platform name and the session; the outcome returns through
     * handleLogoutMsg.
     */
    void unbindPlatform(View view) {
        if (view == null) {
            return;
        }

        Object tag = view.getTag();
        if (tag == null || !(tag instanceof Integer)) {
            return;
        }

        int i = (Integer) tag;
        if (i < 0 || i >= mPlatforms.length) {
            return;
        }

        final PlatformItem item = mPlatforms[i];
        if (!item.mLogin) {
            return;
        }

        // Set before the thread starts; handleLogout clears it for the matching platform.
        mLoadingFlags[i] = true;

        TextView hintText = (TextView) view.findViewById(R.id.ss_hint);

        final View nameText = view.findViewById(R.id.ss_nickname);
        nameText.setVisibility(View.INVISIBLE);

        hintText.setText(R.string.ss_hint_logout);
        hintText.setVisibility(View.VISIBLE);

        // mHandler belongs to the main thread, so the thread's result messages are handled on the
        // UI thread.
        LogoutThread t = new LogoutThread(this, mHandler, item.mName, mSpipe.getSession());
        t.start();
    }

    // result codes posted by LogoutThread
    void handleLogoutMsg(Message msg) {
        // Maps each LogoutThread result code to handleLogout, and each failure code chooses its
        // own toast text. Other codes are ignored, which leaves the row's loading flag as it was.
        switch (msg.what) {
        case SpipeData.MSG_LOGOUT_OK:
            handleLogout(true, msg, 0);
            break;

        case SpipeData.MSG_LOGOUT_ERROR_NO_CONNECTION:
            handleLogout(false, msg, R.string.ss_logout_fail_no_connection);
            break;

        case SpipeData.MSG_LOGOUT_ERROR_NETWORK_TIMEOUT:
            handleLogout(false, msg, R.string.ss_logout_fail_network_timeout);
            break;

        case SpipeData.MSG_LOGOUT_ERROR_NETWORK_ERROR:
            handleLogout(false, msg, R.string.ss_logout_fail_network_error);
            break;

        case SpipeData.MSG_LOGOUT_ERROR_UNKNOWN:
            handleLogout(false, msg, R.string.ss_logout_fail_unknown);
            break;

        default:
            break;
        }
    }

    /**
     * Expects msg.obj to be the platform name and does nothing otherwise. It finds the first row
     * whose item has that name and clears its loading flag. On success it marks the item logged
     * out and shows the bind hint; on failure it shows the nickname again and toasts resource.
     */
    void handleLogout(boolean ok, Message msg, int resource) {
        final Object obj = msg.obj;

        if (!(obj instanceof String)) {
            return;
        }

        String platform = (String) obj;
        final int count = mPlatformContainer.getChildCount();

        for (int i = 0; i < count; i++) {
            View view = mPlatformContainer.getChildAt(i);
            Object tag = view.getTag();
            if (tag == null || !(tag instanceof Integer)) {
                continue;
            }

            int index = (Integer) tag;
            if (index < 0 || index >= mPlatforms.length) {
                continue;
            }

            PlatformItem item = mPlatforms[index];
            if (item.mName.equals(platform)) {
                mLoadingFlags[index] = false;
                View nameText = view.findViewById(R.id.ss_nickname);
                TextView hintText = (TextView) view.findViewById(R.id.ss_hint);

                if (ok) {
                    // With mLogin false, the next tap on this row starts binding instead of
                    // opening the unbind dialog.
                    item.mLogin = false;
                    nameText.setVisibility(View.INVISIBLE);
                    hintText.setText(R.string.ss_hint_bind);
                    hintText.setVisibility(View.VISIBLE);
                } else {
                    nameText.setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(this, resource, Toast.LENGTH_SHORT);
                    toast.show();
                }

                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Covers the AuthActivity result started with SpipeCore.REQ_CODE_AUTH in
        // handlePlatformItemClick.
        mSpipeHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getPlatformItemView() {
        return 0;
    }

    @Override
    public void onItemSelectedChange() {
    }

    @Override
    public void onAccountRefresh(boolean ok, int message) {
        if (ok) {
            refreshStates();

            if (!mSpipe.isSessionValid()) {
                finish();
            }
        }
    }

    @Override
    public void onUserUpdate(boolean ok, int status) {
        if (ok) {
            String name = mSpipe.getUserName();
            Toast toast = Toast.makeText(this,
                    String.format(getString(R.string.ss_modify_success), name), Toast.LENGTH_SHORT);
            toast.show();
            mNicknameView.setText(name);
        } else {
            switch (status) {
            case SpipeData.OP_ERROR_NAME_EXISTED:
                modifyUsername(true, mAppliedName);
                break;

            case SpipeData.OP_ERROR_INVALID_NAME:
                modifyUsername(true, mAppliedName);
                Toast toast = Toast.makeText(this,
                        String.format(getString(R.string.ss_username_invalid), mAppliedName),
                        Toast.LENGTH_SHORT);
                toast.show();
                break;

            default:
                // This reuses the toast variable declared in the previous case, which is legal
                // because a switch body is a single scope.
                toast = Toast.makeText(this, getString(R.string.ss_modify_retry),
                        Toast.LENGTH_SHORT);
                toast.show();
                break;
            }
        }
    }

    /**
     * One listener serves every platform row; rows are told apart only by their Integer tag.
     */
    View.OnClickListener mPlatformItemClickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handlePlatformItemClick(v);
        }
    };

    /**
     * For a logged-in item it shows the unbind confirmation unless an unbind is already running.
     * Otherwise it records the platform and opens AuthActivity on a login URL built from the app
     * id, the platform name and the session. The result comes back through onActivityResult.
     */
    void handlePlatformItemClick(View view) {
        Object tag = view.getTag();
        if (tag == null || !(tag instanceof Integer)) {
            return;
        }

        int i = (Integer) tag;
        if (i < 0 || i >= mPlatforms.length) {
            return;
        }

        PlatformItem item = mPlatforms[i];

        if (item.mLogin) {
            if (!mLoadingFlags[i]) {
                showConfirmDlg(view, getString(item.mVerbose));
            }
        } else {
            AsyncMobClickTask.onEvent(this, "xiangping", "account_setting_" + item.mName);
            // Read by refreshStates to mark the newly bound item as selected.
            mLastPlatform = item.mName;

            Intent intent = new Intent(this, AuthActivity.class);
            String url = SpipeData.getLoginUrl(mSpipeHelper.mAppId, item.mName, mSpipe.getSession());
            intent.setData(Uri.parse(url));
            startActivityForResult(intent, SpipeCore.REQ_CODE_AUTH);
        }
    }

    /**
     * Created along with the activity on the main thread; every message it receives goes to
     * handleLogoutMsg.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            handleLogoutMsg(msg);
        };
    };

    protected SpipeHelper mSpipeHelper;
    protected SpipeData mSpipe;
    /**
     * List of available platforms
     */
    protected PlatformItem[] mPlatforms;

    protected String mLastPlatform;

    LayoutInflater mInflater;
    LinearLayout mPlatformContainer;

    TextView mNicknameView;

    String mAppliedName;

    boolean[] mLoadingFlags;

    /**
     * Enables the dialog button only while the text has at least 2 characters; for example "a"
     * disables it and "ab" enables it.
     */
    static class UserNameWatcher implements TextWatcher {
        private final Button mBtn;

        public UserNameWatcher(Button btn) {
            mBtn = btn;
        }

        @Override
        public void afterTextChanged(Editable s) {
            mBtn.setEnabled(s.length() >= 2);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }

    /**
     * The length limit of 15 runs before UserNameFilter; one array is shared by every rename
     * dialog.
     */
    final InputFilter[] mFilters = new InputFilter[] { new InputFilter.LengthFilter(15),
            new UserNameFilter() };
}
