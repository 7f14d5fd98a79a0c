/*
 * Supplies this app's RecommendFragment to the shared recommend activity that displays it.
 */
package com.ss.android.gallery.base.activity;

import com.ss.android.newmedia.recommend.BaseRecommendActivity;
import com.ss.android.newmedia.recommend.BaseRecommendFragment;

public class RecommendActivity extends BaseRecommendActivity {
    @Override
    protected BaseRecommendFragment getRecommendFragment() {
        return new RecommendFragment();
    }
}
