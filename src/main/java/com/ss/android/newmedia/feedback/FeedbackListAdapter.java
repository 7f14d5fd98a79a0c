/*
 * Adapts a list of feedback items to chat-style rows: the user's own messages align right on one
 * background and all others align left on another. Items live in one static list shared by every
 * instance. Each constructor clears and refills that list from its argument, so building a new
 * adapter also changes what an older one returns. getView reuses a recycled row when given one and
 * converts each pubdate from seconds to a formatted local date.
 */
package com.ss.android.newmedia.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.android.newmedia.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedbackListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Static, so count and items always reflect the most recently constructed adapter.
     */
    private static ArrayList<FeedbackItem> items = new ArrayList<FeedbackItem>();
    private SimpleDateFormat mFmt;

    public FeedbackListAdapter(Context context, List<FeedbackItem> feedbackItems) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        items.clear();
        items.addAll(feedbackItems);
        mFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across list rebuilds.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View retView = view;
        if (retView == null) {
            retView = mInflater.inflate(R.layout.feedback_item, null);
        }

        if (retView != null) {
            FeedbackItem item = items.get(position);

            TextView feedbackText = (TextView) retView.findViewById(R.id.feedback_item_text);
            feedbackText.setText(item.content);

            TextView feedbackTime = (TextView) retView.findViewById(R.id.feedback_item_time);
            // pubdate is in seconds; multiplying by 1000 gives the milliseconds Date expects, so
            // "60" becomes 60000 ms past the epoch.
            Date date = new Date(Long.parseLong(item.pubdate) * 1000);
            feedbackTime.setText(mFmt.format(date));

            LinearLayout area = (LinearLayout) retView.findViewById(R.id.feedback_item_area);
            // A new params object is set on every bind, so a recycled row never keeps the
            // alignment rule of its previous item.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (item.type == FeedbackItem.TYPE_USER) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                area.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.feedbackbg));
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                area.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.feedbackbg1));
            }
            area.setLayoutParams(params);
        }
        return retView;
    }
}
