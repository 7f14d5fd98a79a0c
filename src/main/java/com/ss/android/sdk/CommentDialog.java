/*
 * Comment composer dialog with a text field capped at 140 characters, a remaining-count label, a
 * tip line and a row of platform toggles above a send button. show attaches the ISpipeItem,
 * displays the dialog and, after a short delay, focuses the field and opens the keyboard. Text
 * edits and selection changes both recompute the tip and whether send is enabled. handleShareClick
 * checks the text and selection, covers the header, blocks cancelling and starts a
 * PostMessageThread. The overridden success and error hooks undo that lock, and a successful post
 * also clears the text, dismisses the dialog and hands the CommentItem to the PostCallback.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.UIUtils;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.PostMessageThread;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.PlatformItem;

import java.util.ArrayList;

public class CommentDialog extends BasePopupDialog {
    /**
     * Used both as the input filter length and as the base of the remaining-count label.
     */
    static final int MAX_CHAR_NUMBER = 140;

    /**
     * Called with the new comment after a successful post, but only when the result object is a
     * CommentItem.
     */
    public interface PostCallback {
        public void onPostSuccess(CommentItem comment);
    }

    View mHeaderCover;
    EditText mShareText;
    TextView mLimitText;
    Button mShareBtn;
    TextView mTipText;
    LinearLayout mPlatformContainer;

    int mPendingTip = R.string.ss_tip_select_platform;

    InputMethodManager mImm;

    ISpipeItem mItem;
    PostCallback mPostCallback;

    public CommentDialog(Activity context) {
        super(context, R.style.ss_comment_panel);
    }

    protected int getContentView() {
        return R.layout.ss_share_header;
    }

    @Override
    public int getPlatformItemView() {
        return R.layout.ss_platform_item;
    }


    @Override
    protected void init(Activity context) {
        super.init(context);
        // Fetched here because init runs from the constructor, before onCreate, so the keyboard
        // manager is ready for the show task.
        mImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for the soft keyboard to be shown whenever the window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        mHeaderCover = findViewById(R.id.ss_header_cover);

        mShareText = (EditText) findViewById(R.id.ss_share_text);
        mLimitText = (TextView) findViewById(R.id.ss_limit_text);
        mShareBtn = (Button) findViewById(R.id.ss_share_btn);
        mTipText = (TextView) findViewById(R.id.ss_tip_text);

        mPlatformContainer = (LinearLayout) findViewById(R.id.ss_platform_list);

        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleShareClick();
            }
        });

        // Applies the default comment when setSpipeItem ran before the views existed and so could
        // not set the text itself.
        if (mItem != null) {
            setDefaultText(mItem.getDefaultComment(getContext()));
        }

        InputFilter[] filters = new InputFilter[1];
        // Caps the field at MAX_CHAR_NUMBER characters, whether the text is typed or set in code.
        filters[0] = new InputFilter.LengthFilter(MAX_CHAR_NUMBER);
        mShareText.setFilters(filters);

        mShareText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onShareTextChanged();
            }
        });

        // Sets the initial state; mPlatforms was already loaded by super.onCreate, so the
        // selection check works here.
        updateShareButton();

        // Consumes every touch, so the controls under the cover cannot be used while it is visible
        // during a post.
        mHeaderCover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        initPlatform();
    }

    public void show(ISpipeItem item) {
        setSpipeItem(item);
        show();
        // show runs onCreate on the first display, so mShareText exists by the time the delayed
        // task is posted.
        mShareText.postDelayed(mShowImeTask, 10);//short delay before displaying the ime
    }

    /**
     * mItem is set before show, so a first-time onCreate may apply the item default; the given
     * text then replaces it, and a null text becomes empty.
     */
    public void show(SpipeItem item, String defaultContent) {
        if (defaultContent == null) {
            defaultContent = "";
        }
        mItem = item;
        show();
        mShareText.setText(defaultContent);
        mShareText.postDelayed(mShowImeTask, 10);//short delay before displaying the ime
    }

    void initPlatform() {
        int index = 0;
        for (PlatformItem item : mPlatforms) {
            View v = mSpipeHelper.getPlatformItemView(index, item, mPlatformContainer);
            mPlatformContainer.addView(v);
            index++;
        }
    }

    @Override
    public void onItemSelectedChange() {
        boolean hasSelectedItem = false;
        for (PlatformItem item : mPlatforms) {
            if (item.mLogin && item.mSelected) {
                hasSelectedItem = true;
                break;
            }
        }

        if (hasSelectedItem) {
            showTip(R.string.ss_tip_pre_send);
        } else {
            showTip(R.string.ss_tip_select_platform);
        }

        // A SpipeItem may be posted with no platform selected, while any other item needs one. In
        // both cases send also needs non-empty text, so a SpipeItem with an empty field stays
        // disabled.
        boolean shareEnabled = mItem != null && (mItem instanceof SpipeItem);

        if (hasSelectedItem || shareEnabled) {
            shareEnabled = mShareText.getText().length() > 0;
        } else {
            shareEnabled = false;
        }

        mShareBtn.setEnabled(shareEnabled);
    }

    public void setPostCallback(PostCallback callback) {
        mPostCallback = callback;
    }

    public void setSpipeItem(ISpipeItem item) {
        mItem = item;
        // mShareText is null until onCreate, which applies the default later in that case.
        if (mItem != null && mShareText != null) {
            setDefaultText(mItem.getDefaultComment(getContext()));
        }
    }

    public void setDefaultText(String text) {
        if (text == null) {
            text = "";
        }
        // The text is trimmed and then given one leading space, so "  hi " becomes " hi". A
        // trimmed text of 140 characters grows to 141 and is cut back to 140, losing its last
        // character. Blank text leaves the field unchanged.
        text = text.trim();

        if (text.length() > 0) {
            text = " " + text;

            if (text.length() > MAX_CHAR_NUMBER) {
                text = text.substring(0, MAX_CHAR_NUMBER);
            }
            mShareText.setText(text);
        }

        // Runs even when the field was not changed, so the counter and button match the current
        // text.
        onShareTextChanged();
    }

    void onShareTextChanged() {
        // Remaining characters, floored at zero; for example, 25 characters typed shows 115.
        int left = MAX_CHAR_NUMBER - mShareText.getText().length();
        if (left < 0) {
            left = 0;
        }
        mLimitText.setText(String.valueOf(left));
        updateShareButton();
    }

    void updateShareButton() {
        boolean hasSelectedItem = false;
        for (PlatformItem item : mPlatforms) {
            if (item.mLogin && item.mSelected) {
                hasSelectedItem = true;
                break;
            }
        }

        if (hasSelectedItem) {
            showTip(R.string.ss_tip_pre_send);
        } else {
            showTip(R.string.ss_tip_select_platform);
        }

        boolean shareEnabled = mItem != null && (mItem instanceof SpipeItem);

        if (hasSelectedItem || shareEnabled) {
            shareEnabled = mShareText.getText().length() > 0;
        } else {
            shareEnabled = false;
        }

        mShareBtn.setEnabled(shareEnabled);
    }

    void showTip(int tip) {
        mPendingTip = tip;
        mTipText.setText(tip);
    }

    @Override
    protected void handlePostSuccess(Message msg) {
        // Undoes the lock that handleShareClick set before the post started.
        setCancelable(true);

        mHeaderCover.setVisibility(View.GONE);

        // Clearing the text leaves send disabled for the next time the dialog opens.
        mShareText.setText("");
        updateShareButton();

        if (isShowing()) {
            dismiss();
        }
        // The catch makes a result of another type skip the callback instead of failing.
        if (msg.obj != null) {
            try {
                CommentItem comment = (CommentItem) msg.obj;
                if (mPostCallback != null) {
                    mPostCallback.onPostSuccess(comment);
                }
            } catch (ClassCastException e) {
                //ignore;
            }
        }
    }

    @Override
    protected void handlePostError(int errorCode) {
        // The superclass shows the error toast or handles session expiry. The text is kept so the
        // user can try again.
        super.handlePostError(errorCode);
        setCancelable(true);
        mHeaderCover.setVisibility(View.GONE);

        updateShareButton();
    }

    public void handleShareClick() {
        // Without an item there is nothing to post, so the dialog just closes.
        if (mItem == null) {
            dismiss();
            return;
        }

        String text = mShareText.getText().toString();
        if (text != null) {
            text = text.trim();
        }

        // Input made only of whitespace is cleared from the field and rejected with a toast.
        if (text == null || text.length() == 0) {
            mShareText.setText("");
            UIUtils.displayToast(mContext, R.string.ss_error_empty_content);
            return;
        }

        mImm.hideSoftInputFromWindow(mShareText.getWindowToken(), 0);

        ArrayList<String> plats = new ArrayList<String>();
        for (PlatformItem item : mPlatforms) {
            if (item.mLogin && item.mSelected) {
                plats.add(item.mName);
            }
        }
        // Same rule as the send button: only a SpipeItem may be posted without a platform.
        boolean allow_no_plats = mItem instanceof SpipeItem;
        if (!allow_no_plats && plats.isEmpty()) {
            mSpipeHelper.refreshStates();
            UIUtils.displayToast(mContext, R.string.ss_error_no_platform);
            return;
        }

        // The cover and the non-cancelable state stay until handlePostSuccess or handlePostError
        // resets them. Unlike the base postMessage, the dialog stays open while the post runs.
        mHeaderCover.setVisibility(View.VISIBLE);
        setCancelable(false);

        AsyncMobClickTask.onEvent(getContext(),
                "xiangping",
                "write_confirm");

        // Posts the trimmed text, not the raw field contents.
        Thread t = new PostMessageThread(mContext, mPostHandler, plats, text, mItem);
        t.start();
    }

    final Runnable mShowImeTask = new Runnable() {
        public void run() {
            if (mShareText != null) {
                mShareText.requestFocus();

                int cursor = 0;
                // For a SpipeItem the cursor goes to the end so typing appends. For other items it
                // goes to the start, so typing lands before the space-prefixed default comment.
                if ((mItem instanceof SpipeItem) && mShareText.getText() != null) {
                    cursor = mShareText.getText().length();//append
                }
                mShareText.setSelection(cursor);
                mImm.showSoftInput(mShareText, 0);
            }
        }
    };
}
