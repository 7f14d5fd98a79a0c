/*
 * Share panel anchored to the bottom of the screen. It lays out every platform from SpipeData in
 * rows of four and adds a separate share-more entry on its own row. Because isShareOnly returns
 * true, a post through the inherited postMessage needs at least one selected platform. The send
 * and share-more actions go to the public listener fields, which callers set; cancel logs an event
 * and dismisses the dialog.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.PlatformItem;

public class OneClickShareDialog extends BasePopupDialog {

    @Override
    public int getPlatformItemView() {
        return R.layout.ss_platform_item2;
    }

    /**
     * Read when the button is clicked, so a listener left null makes send do nothing.
     */
    public View.OnClickListener mOnSendBtnClickListener;
    public View.OnClickListener mOnShareMoreClickListener;

    /**
     * Left empty because this panel has no tip or send-button state to refresh.
     */
    @Override
    public void onItemSelectedChange() {
        //do nothing
    }

    @Override
    protected boolean isShareOnly() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setGravity(Gravity.BOTTOM);

        View cancelBtn = findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncMobClickTask.onEvent(getOwnerActivity(),
                        "xiangping",
                        "share_cancel");
                dismiss();
            }
        });

        View sendBtn = findViewById(R.id.send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSendBtnClickListener != null) {
                    mOnSendBtnClickListener.onClick(v);
                }
            }
        });

        TableLayout buttons = (TableLayout) findViewById(R.id.share_buttons);
        buttons.setStretchAllColumns(true);

        PlatformItem[] items = SpipeData.instance().getPlatforms();
        int index = 0;
        TableRow row = new TableRow(getContext());
        for (PlatformItem platform : items) {
            // A finished row is added before every fourth item after the first. For example, six
            // platforms give a full row of four, and indices 4 and 5 start a second row that the
            // check below adds.
            if (index % 4 == 0 && index > 0) {
                buttons.addView(
                        row,
                        new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.FILL_PARENT,
                                TableLayout.LayoutParams.WRAP_CONTENT)
                );
                row = new TableRow(getContext());
            }

            View v = mSpipeHelper.getPlatformItemView(index, platform, null);
            row.addView(v);
            index++;
        }

        // Adds the last row, which is skipped only when there were no platforms at all.
        if (row.getChildCount() > 0) {
            buttons.addView(
                    row,
                    new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.FILL_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT)
            );
        }

        //share more...
        PlatformItem moreShare = new PlatformItem("email", R.drawable.ss_share_more, R.string.ss_share_more);
        // The extra entry takes the index after the platforms. Its listener replaces any click
        // listener set on the returned view, and it dismisses the dialog before calling the
        // share-more listener.
        View v = mSpipeHelper.getPlatformItemView(index, moreShare, null);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mOnShareMoreClickListener != null) {
                    mOnShareMoreClickListener.onClick(v);
                }
            }
        });
        // Always placed on a new row of its own, even when the last platform row has room.
        row = new TableRow(getContext());
        row.addView(v);
        buttons.addView(
                row,
                new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.FILL_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT)
        );
    }

    public OneClickShareDialog(Activity context) {
        super(context, R.style.ss_share_panel);
    }

    @Override
    protected int getContentView() {
        return R.layout.ss_share_dialog;
    }

}
