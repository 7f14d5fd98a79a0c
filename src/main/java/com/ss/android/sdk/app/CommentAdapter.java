/*
 * Backs a list of comment rows. Each row shows the author, a month-day time, the text, a "from"
 * label for the posting platform, a verified badge and an avatar. The constructor precomputes the
 * platform labels and either adopts a supplied AvatarLoader or builds its own. Only a loader the
 * adapter built is paused, resumed and stopped by the lifecycle callbacks, while the TaskInfo is
 * cancelled on destroy either way. setList swaps in the data that getCount and getView read.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.newmedia.AvatarLoader;
import com.ss.android.newmedia.BaseImageManager;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.data.CommentItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CommentAdapter extends BaseAdapter implements LoadingActivity.LifeCycleMoniter {
    Context mContext;
    List<CommentItem> mList;
    HashMap<String, String> mMap;
    SimpleDateFormat mDateFormat;
    LayoutInflater mInflater;
    TaskInfo mTaskInfo;
    AvatarLoader mLoader;
    /**
     * True only when this adapter created mLoader; a supplied loader's pause, resume and stop are
     * left to its owner.
     */
    boolean mManageLoader;

    public CommentAdapter(Context context) {
        // Passing a null loader makes the adapter create and manage its own.
        this(context, null);
    }

    public CommentAdapter(Context context, AvatarLoader loader) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = new ArrayList<CommentItem>();
        mMap = new HashMap<String, String>();
        String fromPrefix = context.getString(R.string.ss_from);

        // PLATFORM_NAMES and PLATFORM_VERBOSE are indexed in parallel, so PLATFORM_VERBOSE needs
        // at least as many entries. Each label is the ss_from prefix followed by that platform's
        // display string.
        for (int i = 0; i < SpipeData.PLATFORM_NAMES.length; i++) {
            String verbose = fromPrefix + context.getString(SpipeData.PLATFORM_VERBOSE[i]);
            mMap.put(SpipeData.PLATFORM_NAMES[i], verbose);
        }

        // Renders times as month-day hour:minute, for example 03-07 14:05, in the default locale
        // and time zone.
        mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        BaseImageManager manager = new BaseImageManager(context);
        int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.ss_avatar_size);
        mTaskInfo = new TaskInfo();
        if (loader != null) {
            mLoader = loader;
            mManageLoader = false;
        } else {
            mManageLoader = true;
            // The owned loader shares mTaskInfo, the object onDestroy cancels.
            mLoader = new AvatarLoader(R.drawable.ss_avatar_rounded, 
                    mTaskInfo, manager, avatarSize, 6);
        }
    }

    /**
     * A null list becomes an empty one, so getCount never sees null. A non-null list is kept by
     * reference, not copied, and no observers are notified here.
     */
    public void setList(List<CommentItem> list) {
        if (list == null) {
            mList = new ArrayList<CommentItem>();
        } else {
            mList = list;
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing; getView, by contrast, indexes
        // mList directly.
        return position >= 0 && position < mList.size() ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent, so the row root's layout attributes are not turned into
            // layout params.
            convertView = mInflater.inflate(R.layout.ss_comment_row, null, false);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.ss_avatar);
            viewHolder.verify = (ImageView) convertView.findViewById(R.id.ss_verify);
            viewHolder.user = (TextView) convertView.findViewById(R.id.ss_user);
            viewHolder.time = (TextView) convertView.findViewById(R.id.ss_time);
            viewHolder.content = (TextView) convertView.findViewById(R.id.ss_content);
            viewHolder.from = (TextView) convertView.findViewById(R.id.ss_from);
            convertView.setTag(viewHolder);
        } else {
            // Recycled rows reuse the holder stored in their tag and skip findViewById.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CommentItem entry = mList.get(position);
        viewHolder.user.setText(entry.mUserName);
        // mPushlishTime is in seconds. Casting to long before multiplying by 1000 avoids int
        // overflow: 3,000,000 s would give 3,000,000,000 ms, past the int limit of 2,147,483,647.
        viewHolder.time.setText(mDateFormat.format(new Date(((long) entry.mPushlishTime * 1000))));
        viewHolder.content.setText(entry.mContent);
        String from = "";
        // A null or unmapped platform shows an empty label, which also clears text left over from
        // a recycled row.
        if (entry.mPlatform != null) {
            from = mMap.get(entry.mPlatform);
            if (from == null) {
                from = "";
            }
        }
        viewHolder.from.setText(from);
        if (entry.mVerified) {
            viewHolder.verify.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
            // between verified and unverified users.
            viewHolder.verify.setVisibility(View.INVISIBLE);
        }

        // Called for every row, new or recycled, with the current entry's avatar.
        mLoader.bindAvatar(viewHolder.avatar, entry.mAvatar);

        return convertView;
    }

    @Override
    public void onDestroy() {
        if (mTaskInfo != null) {
            // mTaskInfo is cancelled whether or not the loader is owned; only an owned loader is
            // also stopped.
            mTaskInfo.setCanceled();
        }
        if (mManageLoader) {
            mLoader.stop();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        // Only an owned loader pauses on stop and resumes in onResume; onPause does nothing.
        if (mManageLoader) {
            mLoader.pause();
        }
    }

    @Override
    public void onResume() {
        if (mManageLoader) {
            mLoader.resume();
        }
    }

    static class ViewHolder {
        public ImageView avatar;
        public TextView user;
        public TextView time;
        public ImageView verify;
        public TextView content;
        public TextView from;
    }
}
