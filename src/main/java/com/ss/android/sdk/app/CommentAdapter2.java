/*
 * Backs a list of comment rows showing author, time, text and avatar, with times formatted by a
 * DateTimeFormat built from the context. Unlike CommentAdapter, it always builds its own
 * AvatarLoader, so every lifecycle callback drives that loader directly, and onDestroy also
 * cancels its TaskInfo. setList replaces the data that getCount and getView read.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentAdapter2 extends BaseAdapter implements LoadingActivity.LifeCycleMoniter {
    Context mContext;
    List<CommentItem> mList;
    HashMap<String, String> mMap;
    DateTimeFormat mTimeFormat;
    LayoutInflater mInflater;
    TaskInfo mTaskInfo;
    AvatarLoader mLoader;

    public CommentAdapter2(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = new ArrayList<CommentItem>();
        mMap = new HashMap<String, String>();
        String fromPrefix = context.getString(R.string.ss_from);

        // Platform labels are built from the parallel PLATFORM_NAMES and PLATFORM_VERBOSE arrays,
        // each prefixed with ss_from; PLATFORM_VERBOSE needs at least as many entries.
        for (int i = 0; i < SpipeData.PLATFORM_NAMES.length; i++) {
            String verbose = fromPrefix + context.getString(SpipeData.PLATFORM_VERBOSE[i]);
            mMap.put(SpipeData.PLATFORM_NAMES[i], verbose);
        }

        mTimeFormat = new DateTimeFormat(context);
        BaseImageManager manager = new BaseImageManager(context);
        int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.ss_avatar_size);
        mTaskInfo = new TaskInfo();
        // No constructor accepts an outside loader, so this adapter always owns it; the loader
        // shares mTaskInfo, which onDestroy cancels.
        mLoader = new AvatarLoader(R.drawable.ss_avatar_rounded, 
                mTaskInfo, manager, avatarSize, 6);
    }

    /**
     * Null becomes an empty list; any other list is kept by reference, and observers are not
     * notified here.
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
        // Returns null for out-of-range positions, while getView reads mList without a bounds
        // check.
        return position >= 0 && position < mList.size() ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as id, so ids change whenever the list does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // The parent is passed with attachToRoot false, so the row root gets layout params
            // from the parent without being added to it.
            convertView = mInflater.inflate(R.layout.ss_new_comment_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.ss_avatar);
            viewHolder.user = (TextView) convertView.findViewById(R.id.ss_user);
            viewHolder.time = (TextView) convertView.findViewById(R.id.ss_time);
            viewHolder.content = (TextView) convertView.findViewById(R.id.ss_content);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row reuses the holder saved in its tag.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CommentItem entry = mList.get(position);
        viewHolder.user.setText(entry.mUserName);
        // Seconds become milliseconds; the long cast before multiplying prevents int overflow for
        // any time above about 2,147,483 s.
        viewHolder.time.setText(mTimeFormat.format((long) entry.mPushlishTime * 1000));
        viewHolder.content.setText(entry.mContent);
        if (entry.mPlatform != null) {
            String from = mMap.get(entry.mPlatform);
        }

        // Bound on every call, so a recycled row gets the current entry's avatar.
        mLoader.bindAvatar(viewHolder.avatar, entry.mAvatar);

        return convertView;
    }

    @Override
    public void onDestroy() {
        // Cancels the TaskInfo first, then stops the loader, which this adapter always owns.
        if (mTaskInfo != null) {
            mTaskInfo.setCanceled();
        }
        mLoader.stop();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        // The loader pauses on stop and resumes in onResume; onPause does nothing.
        mLoader.pause();
    }

    @Override
    public void onResume() {
        mLoader.resume();
    }

    static class ViewHolder {
        public ImageView avatar;
        public TextView user;
        public TextView time;
        public TextView content;
    }
}
