/*
 * Opens the recommendation screen from the main tab activity. It passes the app name, the screen
 * type kept by the base class and a fallback banner app (name, package and download link) as
 * extras to RecommendActivity.
 */
package com.ss.android.gallery.comic.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ss.android.gallery.base.activity.MainTabActivity;
import com.ss.android.gallery.base.activity.RecommendActivity;

public class MainActivity extends MainTabActivity
{
    @Override
    public void showRecommend() {
        Intent intent = new Intent(this, RecommendActivity.class);
        Bundle b = new Bundle();
        b.putString("tag", "recommend");
        b.putString("app_name", "comic_gallery");
        b.putString("screen_type", mScreenType);

        // The three banner_default_* extras describe the app the recommendation banner falls back
        // to.
        b.putString("banner_default_name", "funny");
        b.putString("banner_default_package", "com.ss.android.gallery.funny");
        b.putString("banner_default_url", "https://d.snssdk.com/funny.apk");
        intent.putExtras(b);
        startActivity(intent);
    }
}
