/*
 * Hosts the app's four main tabs (recent, hot, favorites, more) and starts a background recommend
 * request. onCreate builds one argument Bundle per tab and hands the list to initTab. It then
 * starts a RecommendThread whose RecommendHandler is built around this activity as its
 * RecommendListener, and onBannerReceived stores a changed recommend string in SingleAppData and
 * notifies its listeners. MainHelper is created last in onCreate and then receives the destroy and
 * back-press calls. Each tab switch logs an analytics event for its tag and saves settings when
 * leaving a BaseSettingFragment.
 */
package com.ss.android.gallery.base.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.ss.android.common.app.AbsFragment;
import com.ss.android.common.app.AbsTabActivity;
import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.Logger;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.MainHelper;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.SingleAppData;
import com.ss.android.gallery.base.thread.GalleryQueryThread;
import com.ss.android.newmedia.data.Banner;
import com.ss.android.newmedia.recommend.ShowRecommendListener;
import com.ss.android.newmedia.thread.RecommendHandler;
import com.ss.android.newmedia.thread.RecommendListener;
import com.ss.android.newmedia.thread.RecommendThread;

import java.util.ArrayList;
import java.util.List;

public abstract class MainTabActivity extends AbsTabActivity implements RecommendListener, ShowRecommendListener {
    /**
     * Single tag read from SingleAppData; every tab Bundle that has arguments carries it under
     * "tag".
     */
    String mTag;
    /**
     * Tab tags; handleTabSwitch and onResume compare against these, so they must stay equal to the
     * tags given to each TabEntry.
     */
    static final String TAB_RECENT = "recent";
    static final String TAB_HOT = "hot";
    static final String TAB_FAVOR = "favor";
    static final String TAB_MORE = "more";
    
    SingleAppData mAppData;
    MainHelper mMainHelper;
    
    /**
     * Replaced in onCreate by RecommendThread.getScreenType before the recommend thread starts, so
     * the literal only holds until then.
     */
    protected String mScreenType = "android_hdpi";
    
    /**
     * Fragment class for the more tab; defaults to the base setting fragment.
     */
    protected Class<? extends AbsFragment> getMoreClass() {
        return BaseSettingFragment.class;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, since Android refuses window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.tab_activity);
        
        mAppData = SingleAppData.inst();
        mTag = mAppData.getSingleTag();
        
        mScreenType = RecommendThread.getScreenType(this); // screen type used by the recommend request
        
        ArrayList<TabEntry> tabList = new ArrayList<TabEntry>();
        
        Bundle args;
        String urlheader;
        
        // for recent tab: mTag, normal list, urlheader
        args = new Bundle();
        args.putString("tag", mTag);
        args.putInt("list_type", Constants.LIST_RECENT);
        // The recent and hot tabs receive their URL prefix ready-made under "url_header" rather
        // than building it from the tag.
        urlheader = GalleryQueryThread.getRecentUrl(mTag);
        args.putString("url_header", urlheader);
        tabList.add(new TabEntry(TAB_RECENT, R.string.main_tab_recent, R.drawable.ic_tab_recent, 
                TabRecentFragment.class, args));
        
        // for hot tab: mTag, hot list, hot urlheader
        args = new Bundle();
        args.putString("tag", mTag);
        args.putInt("list_type", Constants.LIST_HOT);
        args.putInt("hot_type", Constants.HOT_WEEK); // hot tab with week hot url.
        urlheader = GalleryQueryThread.getHotUrl(mTag);
        args.putString("url_header", urlheader);
        tabList.add(new TabEntry(TAB_HOT, R.string.main_tab_hot, R.drawable.ic_tab_hot, 
                TabHotFragment.class, args));
        
        // for favor tab: mTag, favor list
        args = new Bundle();
        args.putString("tag", mTag);
        tabList.add(new TabEntry(TAB_FAVOR, R.string.main_tab_favor, R.drawable.ic_tab_favor, 
                TabFavorFragment.class, args));
        // for more setting tab: no args
        tabList.add(new TabEntry(TAB_MORE, R.string.main_tab_more, R.drawable.ic_tab_more, 
                getMoreClass(), null));
        
        // Tabs are handed over in the order they were added; the more tab carries null arguments.
        initTab(savedInstanceState, tabList);
        String app_name = mAppData.getAppContext().getAppName();
        RecommendHandler handler = new RecommendHandler(this);
        // The handler was built around this activity, which implements RecommendListener, so it
        // can deliver the thread's result.
        new RecommendThread(handler, app_name, mScreenType).start();
        
        mMainHelper = new MainHelper(this);
        mMainHelper.onCreate();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        try {
            Fragment fragment = mTabManager.getCurrentFragment();
            // A missing or detached current fragment leaves the tab blank, so the host switches to
            // another tab and back to make tab change handling run again for the current tag.
            // Example: on "more" it hops to "recent" and back; on any other tab it hops to "more"
            // and back.
            if (fragment == null || fragment.isDetached()) {
                String current = mTabHost.getCurrentTabTag();
                if (current != null) {
                    Logger.v("EssayTab", "try to trigger onTabChanged " + current);
                    String other = TAB_MORE;
                    if (current.equals(other)) {
                        other = TAB_RECENT;
                    }
                    mTabHost.setCurrentTabByTag(other);
                    mTabHost.setCurrentTabByTag(current);
                }
            }
        } catch (Exception e) {
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMainHelper != null)
            mMainHelper.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        // When MainHelper exists it handles back entirely; the default back action runs only if it
        // was never created.
        if (mMainHelper != null) {
            mMainHelper.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void handleTabSwitch(String tag, Fragment nextFragment, Fragment lastFragment) {
        super.handleTabSwitch(tag, nextFragment, lastFragment);
        if (TAB_RECENT.equals(tag)) {
            AsyncMobClickTask.onEvent(this, "new_tab", "enter");
        } else if (TAB_HOT.equals(tag)) {
            AsyncMobClickTask.onEvent(this, "hot_tab", "enter");
        } else if (TAB_FAVOR.equals(tag)) {
            AsyncMobClickTask.onEvent(this, "favorite_tab", "enter");
        } else if (TAB_MORE.equals(tag)) {
            AsyncMobClickTask.onEvent(this, "more_tab", "enter");
        }
        // Leaving the settings tab saves its settings, so changes made there are stored on any
        // switch away from it.
        if (lastFragment instanceof BaseSettingFragment) {
            ((BaseSettingFragment) lastFragment).trySaveSetting();
        }
    }
    
    @Override
    public void onBannerReceived(boolean success, String recommendJsonString, List<Banner> recommendList) {
        // Failed, null or empty results are ignored and leave the stored recommend string
        // unchanged.
        if (success && recommendList != null && recommendList.size() > 0) {
            String lastRecommend = mAppData.getLastRecommendStr();
            // Compared without case against the last stored JSON; only a different string sets the
            // new-recommend flag and notifies listeners, so repeated identical responses do not
            // raise the flag again.
            if (lastRecommend == null || !lastRecommend.equalsIgnoreCase(recommendJsonString)) {
                mAppData.setLastRecommendStr(recommendJsonString);
                mAppData.setHasNewRecommend(true);
                mAppData.notifyRecommendChangeListeners();
            }
        }
    }
}
