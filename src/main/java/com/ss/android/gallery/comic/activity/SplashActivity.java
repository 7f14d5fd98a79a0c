/*
 * Launch screen whose only job is to name MainActivity as the activity opened after the base
 * splash flow.
 */
package com.ss.android.gallery.comic.activity;

import android.content.Intent;

import com.ss.android.gallery.base.activity.BaseSplashActivity;

public class SplashActivity extends BaseSplashActivity {
    @Override
    protected Intent getMainIntent() {
        return new Intent(this, MainActivity.class);
    }
}
