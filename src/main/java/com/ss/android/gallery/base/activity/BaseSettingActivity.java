/*
 * Shows the settings screen as one fragment inside an empty layout. The fragment is tagged
 * "setting_fragment", so a recreated activity reuses the fragment the fragment manager restored
 * instead of adding a second one. Subclasses can supply a different fragment by overriding
 * getSettingFragment.
 */
package com.ss.android.gallery.base.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.gallery.base.R;

public class BaseSettingActivity extends AbsFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.empty_activity);
        Fragment f = getSupportFragmentManager().findFragmentByTag("setting_fragment");
        
        if(f == null) {
            f = getSettingFragment();
            FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
            tr.add(R.id.activity_root, f, "setting_fragment");
            tr.commit();
        }
    
    }
    
    protected Fragment getSettingFragment() {
        Fragment f = new BaseSettingFragment();
        Bundle args = new Bundle();
        // show_back makes the fragment show its back control, which forwards clicks to the
        // activity's onBackPressed.
        args.putBoolean("show_back", true);
        f.setArguments(args);
        return f;
    }

    
}
