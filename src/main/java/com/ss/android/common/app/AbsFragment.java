package com.ss.android.common.app;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments: tells whether the fragment is destroyed and whether its view still
 * exists, so late callbacks can leave a gone view alone.
 */
public class AbsFragment extends Fragment {

    private boolean mStatusDestroyed = false;

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so callbacks during destruction already see it.
        mStatusDestroyed = true;
        super.onDestroy();
    }

    public boolean isDestroyed() {
        return mStatusDestroyed;
    }

    public boolean isViewValid() {
        // getView() is null before the view is created and after it is destroyed.
        return !mStatusDestroyed && getView() != null;
    }
}
