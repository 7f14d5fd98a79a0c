/*
 * Runs a tab screen whose pages are fragments. initTab builds the TabHost and a TabManager,
 * inflates one indicator per TabEntry and hands each spec to addTab. The TabManager is the
 * TabHost's change listener: it maps tags to TabInfo records, detaches the outgoing fragment,
 * attaches or creates the incoming one in one transaction, then calls handleTabSwitch. The current
 * tag is saved under "tab" and selected again on recreation. initTab must run after the content
 * view is set, since it finds the TabHost and container by id.
 */
package com.ss.android.common.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ss.android.common.R;

import java.util.HashMap;
import java.util.List;

/**
 * Screen of tabs whose pages are fragments. The subclass sets a layout holding the TabHost
 * (android:id/tabhost, tabs, tabcontent) and R.id.realtabcontent, then calls initTab.
 */
public class AbsTabActivity extends AbsFragmentActivity {

    /**
     * labelRes and iconRes fill the indicator's title and icon, and cls with args builds the page
     * fragment the first time its tab is chosen.
     */
    public static class TabEntry {
        final String tag;
        final int labelRes;
        final int iconRes;
        final Class<?> cls;
        final Bundle args;

        public TabEntry(String tag, int labelRes, int iconRes, Class<?> cls, Bundle args) {
            this.tag = tag;
            this.labelRes = labelRes;
            this.iconRes = iconRes;
            this.cls = cls;
            this.args = args;
        }
    }

    protected TabHost mTabHost;
    protected TabManager mTabManager;

    /**
     * Builds one tab per entry, in list order, and selects the tab saved in savedInstanceState
     * if there is one.
     */
    protected void initTab(Bundle savedInstanceState, List<TabEntry> tabs) {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before any tab is added, because the TabHost is not hosted by a
        // TabActivity.
        mTabHost.setup();
        // The TabManager constructor registers itself on mTabHost, so it can only be built after
        // mTabHost is found.
        mTabManager = new TabManager(R.id.realtabcontent);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (TabEntry entry : tabs) {
            View indicator = inflater.inflate(R.layout.new_tab_indicator, mTabHost.getTabWidget(), false);
            ((TextView) indicator.findViewById(R.id.indicator_title)).setText(entry.labelRes);
            ((ImageView) indicator.findViewById(R.id.indicator_icon)).setImageResource(entry.iconRes);
            TabHost.TabSpec spec = mTabHost.newTabSpec(entry.tag).setIndicator(indicator);
            mTabManager.addTab(spec, entry.cls, entry.args);
        }

        if (savedInstanceState != null) {
            // Runs after every tab exists, so the saved tag can be matched.
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTabHost != null) {
            // mTabHost is null when initTab never ran, and then nothing is saved.
            outState.putString("tab", mTabHost.getCurrentTabTag());
        }
    }

    /**
     * Called after the page of the tab named tag has been shown in place of lastFragment.
     */
    protected void handleTabSwitch(String tag, Fragment nextFragment, Fragment lastFragment) {
    }

    /**
     * Keeps the TabHost and the fragments in step: the chosen tab's fragment is attached to the
     * container, the one before it detached.
     */
    public class TabManager implements TabHost.OnTabChangeListener {
        private final int mContainerId;
        private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
        private TabInfo mLastTab;

        final class TabInfo {
            final String tag;
            final Class<?> clss;
            final Bundle args;
            Fragment fragment;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }
        }

        /**
         * TabHost requires content for every tab; the fragment container shows the real page.
         */
        class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                // An empty view, so the TabHost's own content area shows nothing over the fragment
                // container.
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        public TabManager(int containerId) {
            mContainerId = containerId;
            mTabHost.setOnTabChangedListener(this);
        }

        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(AbsTabActivity.this));
            String tag = tabSpec.getTag();
            TabInfo info = new TabInfo(tag, clss, args);

            // A fragment restored from saved state starts detached; the tab switch attaches it.
            FragmentManager fm = getSupportFragmentManager();
            // Null means no fragment with this tag exists yet, and onTabChanged creates it when
            // the tab is first chosen.
            info.fragment = fm.findFragmentByTag(tag);
            if (info.fragment != null && !info.fragment.isDetached()) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.detach(info.fragment);
                ft.commit();
            }

            // The entry goes into mTabs before mTabHost.addTab, because adding the first tab
            // selects it and calls onTabChanged, which looks the tag up here.
            mTabs.put(tag, info);
            mTabHost.addTab(tabSpec);
        }

        public Fragment getCurrentFragment() {
            // Null until a tab has been chosen, or when the chosen tag had no entry.
            return mLastTab != null ? mLastTab.fragment : null;
        }

        @Override
        public void onTabChanged(String tabId) {
            TabInfo newTab = mTabs.get(tabId);
            // Choosing the shown tab again does nothing; so does an unknown tag while no tab is
            // shown, since both sides are then null.
            if (mLastTab == newTab) {
                return;
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment lastFragment = null;
            if (mLastTab != null && mLastTab.fragment != null) {
                lastFragment = mLastTab.fragment;
                // Detaching drops the fragment's view but keeps the instance in the manager, so a
                // later attach reuses it.
                ft.detach(lastFragment);
            }
            if (newTab != null) {
                if (newTab.fragment == null) {
                    newTab.fragment = Fragment.instantiate(AbsTabActivity.this,
                            newTab.clss.getName(), newTab.args);
                    // Added under the tab's tag, so after recreation addTab finds it again with
                    // findFragmentByTag.
                    ft.add(mContainerId, newTab.fragment, newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }
            mLastTab = newTab;
            ft.commit();
            // Runs the commit at once, so handleTabSwitch sees the new fragment already attached
            // and the old one detached.
            fm.executePendingTransactions();
            handleTabSwitch(tabId, newTab != null ? newTab.fragment : null, lastFragment);
        }
    }
}
