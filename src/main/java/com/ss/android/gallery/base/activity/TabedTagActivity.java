/*
 * Shows one tag's pictures in three tabs: recent, hot and favorites. Each tab is a fragment in a
 * ViewPager that is kept in step with a TabHost by TabsAdapter. onCreate reads the tag, the list
 * URLs and the title from the intent extras. When the URLs are missing it falls back to
 * GalleryQueryThread, and when the title is missing it uses the app name. It then starts
 * DownloadService, wires the title bar in init and registers the tabs. Title-bar actions (scroll
 * to top, download, sync favorites) go to the current tab's fragment through
 * TabsAdapter.getFragment. Each tab change switches which title-bar button is shown and logs an
 * analytics event.
 */
package com.ss.android.gallery.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.StringUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.DownloadService;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.thread.GalleryQueryThread;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.OnAccountRefreshListener;
import com.ss.android.sdk.app.SpipeData;

import java.util.ArrayList;

public class TabedTagActivity extends AbsFragmentActivity
    implements OnAccountRefreshListener {
    /**
     * Event id passed with every label that onEvent logs.
     */
    protected String EVENT_ID = "channels_list";
    protected String mTag;
    protected String mUrlHeader;
    protected String mHotUrlHeader;
    protected String mTitle;
    protected AppData mAppData;
    protected String mCategory;
    protected AsyncMobClickTask mMobClickTask;
    
    protected TextView mTitleView;
    protected TabsAdapter mTabsAdapter;
    protected TabHost mTabHost;
    protected TabWidget mTabWidget;
    protected ViewPager mViewPager;
    protected View mDownloadView;
    protected View mSyncFavorView;
    
    /**
     * Tab tags. They name the tabs in the TabHost, select the analytics label in handleTabChange,
     * and are saved under "tab" in onSaveInstanceState.
     */
    static final String TAB_RECENT = "recent";
    static final String TAB_HOT = "hot";
    static final String TAB_FAVOR = "favor";
    protected LayoutInflater        mInflater;
    
    /**
     * Fragment class for the recent and hot tabs. The favorites tab uses FavoriteFragment
     * regardless of this value.
     */
    protected final Class<? extends GalleryListFragment> mFragmentCls;
    /**
     * When false, init hides the back, download and sync buttons, and handleTabChange never makes
     * them visible again.
     */
    protected boolean mHasBackBtn = true;
    
    /**
     * The default constructor uses FlowFragment for the list tabs.
     */
    public TabedTagActivity() {
        mFragmentCls = FlowFragment.class;
    }
    
    /**
     * Lets a subclass choose the fragment class for the recent and hot tabs.
     */
    protected TabedTagActivity(Class<? extends GalleryListFragment> cls) {
        mFragmentCls = cls;
    }
    
    /**
     * initialize common view
     */
    protected void init() {
        // Find views
        mTitleView = (TextView) findViewById(R.id.title);
        // mTitle, mTag and mAppData must already be set. onCreate assigns them before it calls
        // init.
        mTitleView.setText(mTitle);
        mAppData.tweakTabTitle(mTitleView, mTag);
        View back = findViewById(R.id.back);
        mDownloadView = findViewById(R.id.download);
        mSyncFavorView = findViewById(R.id.sync_favor);
        if (mHasBackBtn) {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            
            // The download button starts visible. handleTabChange later swaps it with the sync
            // button depending on the tab.
            mDownloadView.setVisibility(View.VISIBLE);
            mDownloadView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    handleDownload();
                }
            });
            mSyncFavorView.setOnClickListener(new View.OnClickListener() { 
                @Override
                public void onClick(View v) {
                    handleSyncFavor();
                }
            
            });
        } else {
            back.setVisibility(View.GONE);
            mDownloadView.setVisibility(View.GONE);
            mSyncFavorView.setVisibility(View.GONE);
        }
        View header = findViewById(R.id.title_bar);
        header.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                handleHeaderClick();
            }
        });
        // Both flags start false. Only handleTabChange sets them, and needShowDownloadItem and
        // needShowSyncFavorItem report them.
        mShowDownloadView = false;
        mShowSyncFavorView = false;
    }

    public String getTag() {
        return mTag;
    }
    /**
     * handle header click: scroll the current list to top, except on the
     * favorite tab
     */
    void handleHeaderClick() {
        // getFragment returns null until the pager has created the page, so a click before then
        // does nothing.
        if (!TAB_FAVOR.equals(mTabHost.getCurrentTabTag())) {
            Fragment f = mTabsAdapter.getFragment(mTabHost.getCurrentTab());
            if (f != null && f instanceof GalleryListFragment) {
                GalleryListFragment gf = (GalleryListFragment)f;
                gf.scrollToTop();
            }
        }
    }

    protected boolean mShowSyncFavorView;
    protected boolean mShowDownloadView;
    public boolean needShowSyncFavorItem() {
        return mShowSyncFavorView;
    }
    
    public boolean needShowDownloadItem() {
        return mShowDownloadView;
    }
    
    protected boolean mLogin = false;
    protected SpipeData mSpipeData;
    
    /**
     * Marks the login started by handleSyncFavor so onActivityResult can resume the sync.
     */
    protected static final int REQ_LOGIN_SYNC_FAVOR = 13;
    
    /**
     * Acts only on the favorites tab. With a valid session it starts a sync unless one is already
     * running. Without one it opens LoginActivity, and the sync continues in onActivityResult.
     */
    public void handleSyncFavor() {
        if (TAB_FAVOR.equals(mTabHost.getCurrentTabTag())) {
            mLogin = mSpipeData.isSessionValid();
            if (mLogin) {
                Fragment f = mTabsAdapter.getFragment(mTabHost.getCurrentTab());
                if (f != null && f instanceof FavoriteFragment) {
                    FavoriteFragment fragment = (FavoriteFragment)f;
                    if (!fragment.isSyncing()) {
                        fragment.startSyncFavorList();
                    }
                }
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, REQ_LOGIN_SYNC_FAVOR);
            }
        }
    }
    
    /**
     * Only a login refreshes mLogin. A logout event leaves the previous value in place.
     */
    @Override
    public void onAccountRefresh(boolean login, int showTypeNew) {
        if (login) {
            mLogin = mSpipeData.isSessionValid();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked. The sync starts if the session is valid once login returns
        // and the current tab still holds a FavoriteFragment.
        if (requestCode == REQ_LOGIN_SYNC_FAVOR) {
            mLogin = mSpipeData.isSessionValid();
            if (mLogin) {
                Fragment f = mTabsAdapter.getFragment(mTabHost.getCurrentTab());
                if (f != null && f instanceof FavoriteFragment) {
                    FavoriteFragment fragment = (FavoriteFragment)f;
                    if (!fragment.isSyncing()) {
                        fragment.startSyncFavorList();
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does nothing on the favorites tab. On a list tab it hands the download to the current
     * GalleryListFragment, once that fragment exists.
     */
    public void handleDownload() {
        if (!TAB_FAVOR.equals(mTabHost.getCurrentTabTag())) {
            Fragment f = mTabsAdapter.getFragment(mTabHost.getCurrentTab());
            if (f != null && f instanceof GalleryListFragment) {
                GalleryListFragment gf = (GalleryListFragment)f;
                gf.handleDownload();
            }
        }
    }
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tabed_tag_activity);
        mAppData = AppData.inst();
        // The flag is set before the service is started.
        DownloadService.setExplicitStarted(true);
        Intent i = new Intent(this, DownloadService.class);
        startService(i);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Every extra is optional. A missing "tag" leaves mTag null, and that null is passed on to
        // the URL lookups and to the fragments.
        if (bundle != null && bundle.containsKey("tag")) {
            mTag = bundle.getString("tag");
        }
        
        if (bundle != null && bundle.containsKey("url_header")) {
            mUrlHeader = bundle.getString("url_header");
        }
        
        if (bundle != null && bundle.containsKey("hot_url_header")) {
            mHotUrlHeader = bundle.getString("hot_url_header");
        }

        if (bundle != null && bundle.containsKey("title")) {
            mTitle = bundle.getString("title");
        } else {
            mTitle = getString(R.string.app_name);
        }
        // When is_favorite is true, the favorites tab opens first and every fragment receives the
        // flag.
        boolean isFromFavorite = false;
        if (bundle != null && bundle.getBoolean("is_favorite")) {
            isFromFavorite = true;
        }
        init();
        mSpipeData = SpipeData.instance();
        mLogin = mSpipeData.isSessionValid();
        
        // StringUtils.isEmpty covers both an absent extra and an empty one, so either falls back
        // to the tag-derived URL.
        if (StringUtils.isEmpty(mUrlHeader)) {
            mUrlHeader = GalleryQueryThread.getRecentUrl(mTag);
        }
        if (StringUtils.isEmpty(mHotUrlHeader)) {
            mHotUrlHeader = GalleryQueryThread.getHotUrl(mTag);
        }

        mInflater = LayoutInflater.from(this);
        // The recent tab gets mUrlHeader with LIST_RECENT. The hot tab gets mHotUrlHeader with
        // LIST_HOT and HOT_HISTORY. The favorites tab gets only the title, tag and flag.
        Bundle args1 = new Bundle();
        args1.putString("tag", mTag);
        args1.putString("title", mTitle);
        args1.putString("url_header", mUrlHeader);
        args1.putInt("list_type", Constants.LIST_RECENT);
        args1.putBoolean("is_favorite", isFromFavorite);
        
        Bundle args2 = new Bundle();
        args2.putString("tag", mTag);
        args2.putString("title", mTitle);
        args2.putString("url_header", mHotUrlHeader);
        args2.putInt("list_type", Constants.LIST_HOT);
        args2.putInt("hot_type", Constants.HOT_HISTORY);
        args2.putBoolean("is_favorite", isFromFavorite);
        
        Bundle args3 = new Bundle();
        args3.putString("title", mTitle);
        args3.putString("tag", mTag);
        args3.putBoolean("is_favorite", isFromFavorite);
        
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        // A TabHost found with findViewById needs setup() before tabs can be added.
        mTabHost.setup();

        mTabWidget = (TabWidget)findViewById(android.R.id.tabs);
        mViewPager = (ViewPager)findViewById(R.id.pager);
        // With three pages, a limit of 2 keeps every page alive once it is created. As a result,
        // getFragment keeps returning the other tabs' fragments after the user swipes away from
        // them.
        mViewPager.setOffscreenPageLimit(2);
        
        // TabsAdapter calls this after it has moved the pager, so handleTabChange sees the new
        // current tab.
        TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tag) {
                handleTabChange();
            }
           
        };
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager, listener);

        // Tabs are added in the order recent, hot, favorites. TabsAdapter appends to mTabs and to
        // the TabHost together, so TabHost index 0, 1, 2 is also pager position 0, 1, 2.
        TabHost.TabSpec spec = mTabHost.newTabSpec(TAB_RECENT);
        spec.setIndicator(makeIndicator(R.layout.tab_indicator_left,
                R.drawable.tab_indicator_left, R.string.tab_title_recent));
        mTabsAdapter.addTab(spec, mFragmentCls, args1);
        spec = mTabHost.newTabSpec(TAB_HOT);
        spec.setIndicator(makeIndicator(R.layout.tab_indicator_middle,
                R.drawable.tab_indicator_middle, R.string.tab_title_hot));
        mTabsAdapter.addTab(spec, mFragmentCls, args2);
        spec = mTabHost.newTabSpec(TAB_FAVOR);
        spec.setIndicator(makeIndicator(R.layout.tab_indicator_right,
                R.drawable.tab_indicator_right, R.string.tab_title_favor));
        mTabsAdapter.addTab(spec, FavoriteFragment.class, args3);
        // The favorites flag takes priority over the saved tab. A saved tab is restored only when
        // the activity is being recreated.
        if (isFromFavorite) {
            mTabHost.setCurrentTabByTag(TAB_FAVOR);
        } else if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
    }
    
    /**
     * Flips the download and sync flags and buttons based on the current tab. Buttons become
     * visible only when mHasBackBtn is true.
     */
    protected void handleTabChange() {
        String tag = mTabHost.getCurrentTabTag();
        if (TAB_FAVOR.equals(tag)) {
            mShowDownloadView = false;
            mShowSyncFavorView = true;
            mDownloadView.setVisibility(View.GONE);
            if (mHasBackBtn){
                mSyncFavorView.setVisibility(View.VISIBLE);
            }
        } else {
            mShowDownloadView = true;
            mShowSyncFavorView = false;
            mSyncFavorView.setVisibility(View.GONE);
            if (mHasBackBtn) {
                mDownloadView.setVisibility(View.VISIBLE);
            }
        }
        
       
        // Maps each tab tag to an analytics label. An unknown tag logs nothing.
        if (TAB_FAVOR.equals(tag)) {
            onEvent("fav_tab");
        } else if (TAB_RECENT.equals(tag)) {
            onEvent("new_tab");
        } else if (TAB_HOT.equals(tag)) {
            onEvent("hot_tab");
        }    
    }

    
    /**
     * Inflates the indicator using mTabWidget for its layout parameters without attaching it. The
     * layout must contain a TextView with id R.id.title. mInflater must be set first, which
     * onCreate does before adding tabs.
     */
    protected View makeIndicator(int layoutId, int colorDrawable, int textId) {
        String text = getString(textId);
        View view = mInflater.inflate(layoutId, mTabWidget, false);
        view.setBackgroundResource(colorDrawable);
        TextView textView = (TextView)view.findViewById(R.id.title);
        textView.setText(text);
        return view;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Records the tag's timestamp each time the activity stops.
        mAppData.updateTagTimestamp(this, mTag);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored by setCurrentTabByTag in onCreate.
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }

   
    /**
     * Keeps a TabHost and a ViewPager in step. The TabHost shows only empty dummy content while
     * the pager shows the fragments. Choosing a tab moves the pager, and swiping the pager selects
     * the tab.
     */
    public static class TabsAdapter extends FragmentPagerAdapter 
    implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        private final TabHost.OnTabChangeListener mListener;
        /**
         * mFragment stays null until instantiateItem has created or reattached that page.
         */
        static final class TabInfo {
            final String tag;
            private final Class<?> clss;
            private final Bundle args;
            Fragment mFragment;
            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }
        }

        /**
         * Gives every tab a zero-size placeholder view because the real content lives in the
         * ViewPager.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }
        
        /**
         * Registers itself with both views right away. The caller's listener is kept and called
         * after each tab change.
         */
        public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager,
                TabHost.OnTabChangeListener listener) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
            mListener = listener;
        }

        /**
         * Appends to mTabs and the TabHost in the same call so positions stay aligned.
         * notifyDataSetChanged lets the pager see the new count.
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();
            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }
        
        /**
         * Returns null for an index out of range or for a page that has not been instantiated yet.
         */
        public Fragment getFragment(int index) {
            return index >= 0 && index < mTabs.size() ? mTabs.get(index).mFragment : null;
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment that the FragmentManager restored instead of
            // calling getItem. Capturing the reference here keeps mFragment correct after the
            // activity is recreated.
            Object o = super.instantiateItem(container, position);
            if (o != null && o instanceof Fragment && position >= 0 && position < mTabs.size()) {
                TabInfo info = mTabs.get(position);
                info.mFragment = (Fragment)o;
            }
            return o;
        }
        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // Builds a new fragment from the stored class name and args. It is used only when no
            // existing fragment is found for the position.
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public void onTabChanged(String tabId) {
            // Also reached from onPageSelected via setCurrentTab, in which case the pager is moved
            // to the position it already shows.
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
            if (mListener != null) {
                mListener.onTabChanged(tabId);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            
        }

        @Override
        public void onPageSelected(int position) {
            // When TabHost changes the current tab, it also puts focus on it
            // when not in touch mode. Block descendant focus meanwhile so
            // focus is not pulled out of the ViewPager.
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // Triggers onTabChanged, which updates the pager and the activity's listener.
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        } 

    }
    
    /**
     * Logs the label under EVENT_ID through AsyncMobClickTask.
     */
    public void onEvent(String labelName) {
        AsyncMobClickTask.onEvent(this, EVENT_ID, labelName);
    }    
}
