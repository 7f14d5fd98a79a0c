/*
 * Fills a two-layout ListView with recommended banners. It shows the saved answer or a default
 * banner from the intent extras at once, then starts a RecommendThread that reports back through
 * onBannerReceived, via a RecommendHandler wrapping this fragment. The adapter, the click listener
 * and the callback all share mBanners, which is changed in place and followed by
 * notifyDataSetChanged. onCreateView must run before onActivityCreated, since the latter sets the
 * adapter on mListView. Subclasses decide what a click does and where the tag lists go.
 */
package com.ss.android.newmedia.recommend;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragment;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.newmedia.AvatarLoader;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.BaseImageManager;
import com.ss.android.newmedia.R;
import com.ss.android.newmedia.data.Banner;
import com.ss.android.newmedia.data.TagInfo;
import com.ss.android.newmedia.thread.RecommendHandler;
import com.ss.android.newmedia.thread.RecommendListener;
import com.ss.android.newmedia.thread.RecommendThread;

import java.util.ArrayList;
import java.util.List;

/**
 * The recommend list: the banners of the server's app_components answer, a picture row for those
 * displayed as "banner" and an icon row for the others. Until the answer comes, the last saved
 * answer is shown, or else the default banner named in the screen's extras (see
 * BaseRecommendActivity). A click goes to onBannerClicked; the tags of the tag-list banners go to
 * saveGalleryTags.
 */
public abstract class BaseRecommendFragment extends AbsFragment implements RecommendListener {

    protected ListView mListView;
    /**
     * Final and only changed through clear, addAll and add, so the adapter, which reads this field
     * directly, always sees the current contents.
     */
    protected final List<Banner> mBanners = new ArrayList<Banner>();
    protected BannerAdapter mAdapter;
    /**
     * Created in onActivityCreated and stopped in onDestroy. getView uses it only for banners that
     * have an image URL and no bundled resource.
     */
    protected AvatarLoader mImageLoader;

    /**
     * Gets the banner at the clicked position, which is used directly as an index into mBanners.
     */
    protected abstract void onBannerClicked(Banner banner);

    /**
     * Gets name and verboseName pairs from the banners whose action equals ACTION_API or
     * ACTION_API_LIST, ignoring case. It is called after every accepted answer, so the list may be
     * empty.
     */
    protected abstract void saveGalleryTags(List<TagInfo> recommendList);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.recommend_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.list0);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        Bundle args = activity.getIntent().getExtras();
        // Without extras, an empty Bundle lets every later getString call return null instead of
        // throwing.
        if (args == null) {
            args = new Bundle();
        }
        mImageLoader = new AvatarLoader(R.drawable.banner_default, new TaskInfo(),
                new BaseImageManager(activity), activity.getResources().getDisplayMetrics().widthPixels);
        mAdapter = new BannerAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onBannerClicked(mBanners.get(position));
            }
        });

        String last = BaseAppData.inst().getLastRecommendStr();
        if (!StringUtils.isEmpty(last)) {
            try {
                // decode appends to mBanners, so on failure clear also drops any banners it added
                // before it threw.
                Banner.decode(last, mBanners);
            } catch (Exception e) {
                mBanners.clear();
            }
        }
        String url = args.getString(BaseRecommendActivity.BUNDLE_BANNER_DEFAULT_URL);
        // The default banner is used only when nothing was restored and the extras give a URL. Its
        // banner display puts it in the picture row, and its resourceId makes getView use the
        // bundled drawable rather than the loader.
        if (mBanners.isEmpty() && !StringUtils.isEmpty(url)) {
            Banner banner = new Banner();
            banner.name = args.getString(BaseRecommendActivity.BUNDLE_BANNER_DEFAULT_NAME);
            banner.packageName = args.getString(BaseRecommendActivity.BUNDLE_BANNER_DEFAULT_PACKAGE);
            banner.actionUrls = new String[] {url};
            banner.action = Banner.ACTION_DOWNLOAD;
            banner.display = RecommendThread.DISPLAY_BANNER;
            banner.resourceId = R.drawable.banner_default;
            mBanners.add(banner);
        }
        // One notify covers both the restored list and the default banner.
        mAdapter.notifyDataSetChanged();

        // A screen type from the extras wins; otherwise it is computed from the activity.
        String screenType = args.getString(BaseRecommendActivity.BUNDLE_SCREEN_TYPE);
        if (screenType == null) {
            screenType = RecommendThread.getScreenType(activity);
        }
        // No reference to the thread is kept; an answer arriving after the view is gone is dropped
        // by the isViewValid check in onBannerReceived.
        new RecommendThread(new RecommendHandler(this), args.getString(BaseRecommendActivity.BUNDLE_APP_NAME),
                screenType).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy can run without onActivityCreated having created the loader.
        if (mImageLoader != null) {
            mImageLoader.stop();
        }
    }

    /**
     * A failed or empty answer leaves the list as it is.
     */
    @Override
    public void onBannerReceived(boolean success, String jsonStr, List<Banner> data) {
        if (!isViewValid() || !success || data == null || data.isEmpty()) {
            return;
        }
        // Replacing the contents in place keeps the one list object that the adapter and click
        // listener read.
        mBanners.clear();
        mBanners.addAll(data);
        mAdapter.notifyDataSetChanged();

        // Tags come from the new answer only. For example, banners with actions ACTION_API,
        // ACTION_DOWNLOAD and ACTION_API_LIST give two tags.
        List<TagInfo> tags = new ArrayList<TagInfo>();
        for (Banner banner : data) {
            if (Banner.ACTION_API.equalsIgnoreCase(banner.action)
                    || Banner.ACTION_API_LIST.equalsIgnoreCase(banner.action)) {
                tags.add(new TagInfo(banner.name, banner.verboseName));
            }
        }
        saveGalleryTags(tags);
    }

    static boolean isBanner(Banner banner) {
        // equals is called on the constant, so a banner with a null display counts as not a banner
        // and gets the icon row.
        return RecommendThread.DISPLAY_BANNER.equals(banner.display);
    }

    protected class BannerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mBanners.size();
        }

        @Override
        public Object getItem(int position) {
            return mBanners.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is the picture row and type 1 the icon row; getItemViewType must stay within
            // these two values.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The list recycles a view only into rows of the same type, so the convertView reused
            // below always has the layout that asBanner expects.
            return isBanner(mBanners.get(position)) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Banner banner = mBanners.get(position);
            boolean asBanner = isBanner(banner);
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        asBanner ? R.layout.item_as_banner : R.layout.item_for_recommend_list, parent, false);
            }
            ImageView image = (ImageView) convertView.findViewById(asBanner ? R.id.imageview : R.id.icon);
            // A resourceId of 0 or more selects a bundled drawable. If the banner has neither a
            // resource nor a URL, banner_default is shown. The tag is cleared only in this branch;
            // with a URL, the view goes to bindAvatar.
            if (banner.resourceId >= 0 || StringUtils.isEmpty(banner.imageUrl)) {
                image.setTag(null);
                image.setImageResource(banner.resourceId >= 0 ? banner.resourceId : R.drawable.banner_default);
            } else {
                mImageLoader.bindAvatar(image, banner.imageUrl);
            }
            // Only icon rows have text. The name shows verboseName, or name when verboseName is
            // empty.
            if (!asBanner) {
                ((TextView) convertView.findViewById(R.id.name)).setText(
                        StringUtils.isEmpty(banner.verboseName) ? banner.name : banner.verboseName);
                ((TextView) convertView.findViewById(R.id.desc)).setText(banner.description);
            }
            return convertView;
        }
    }
}
