/*
 * Shows one GIF from the recent gif list, chosen by the index in the launch intent, with its
 * description, favourite icon and SpipeView. play looks for the GIF file at the image manager's
 * path for the MD5 of its URL. If the file is there, play hands the path to the FileOnlyGifView;
 * otherwise a DownloadFile task fetches it while driving a progress bar that fills from the
 * bottom, then hands over the same path. The downloading flag is shared by play, retry, onResume
 * and the task, so no second download starts while one runs. The view's parsed listener hides the
 * progress layout and starts playback.
 */
package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.IDownloadPublisher;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.view.gif.FileOnlyGifView;
import com.ss.android.sdk.SpipeView;

import java.io.File;

public class GifPlayingActivity extends DetailActivity {
    
    protected final static String TAG = "GifInSingleViewActivity";
    
    FileOnlyGifView mGifView;
    public TextView mDescView;
    
    View mProgressLayout;
    ProgressBar mProgressBar;
    
    SpipeView mSpipeView;
    
    String mUrl;
    
    boolean mLocalAsync = false;
    
    boolean mPbVisible = false;
    boolean mJustCreated = true;
    
    boolean downloading = false;
    private ImageView mRefreshImageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume reads this flag to skip replaying on the first resume, since init already calls
        // play.
        mJustCreated = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gif_playing_activity);
        init();
    }
    
    boolean mPbInited = false;
    
    @Override
    protected void init() {
        super.init();
        mTag = "gif";
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        mTitle = bundle.getString("title");
        mIndex = bundle.getInt("index");
        mData = AppData.inst().getListData(mTag, Constants.LIST_RECENT, 0);

        if (StringUtils.isEmpty(mTitle)) {
            mTitle = getString(R.string.app_name);
        }
        mTitleView = (TextView) findViewById(R.id.title);
        mTitleView.setText(mTitle);
        
        mRefreshImageView = (ImageView) findViewById(R.id.refresh);
        mRefreshImageView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        
        mGifView = (FileOnlyGifView) findViewById(R.id.gifview);
        mGifView.setParsedListener(mGifListener);
        mProgressLayout = findViewById(R.id.progress_bar_container);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        
        mDescView = (TextView) findViewById(R.id.desc);
        
        mSpipeView = (SpipeView) findViewById(R.id.sdk_view);
        // The index must fall inside the list; otherwise the SpipeView is hidden. play checks the
        // same bounds before touching the list.
        if(mData != null && mIndex >= 0 && mIndex < mData.size()){
            Picture picture = mData.get(mIndex).mItem;
            mSpipeAdapter.bindView(mSpipeView, picture);
        }else{
            mSpipeView.setVisibility(View.GONE);
        }
        play();
    }
    
    FileOnlyGifView.OnGifParsedListener mGifListener = new FileOnlyGifView.OnGifParsedListener(){

        @Override
        public void onGifParsed(boolean success) {
            // The progress layout is hidden whether parsing succeeded or not.
            mProgressLayout.setVisibility(View.GONE);
            mGifView.resume();
        }
        
    };

    void updateFavor() {
        // Assumes mData and mIndex are valid; play calls it only after its bounds check.
        if(!mData.get(mIndex).mItem.mIsFavored){
            mFavorView.setImageResource(R.drawable.icon_collect);
        }else{
            mFavorView.setImageResource(R.drawable.icon_collect_pressed);
        }
    }

    void play() {
        if(mData != null && mIndex >= 0 && mIndex < mData.size()){
            updateFavor();
            Picture picture = mData.get(mIndex).mItem;
            if(StringUtils.isEmpty(picture.mDesc)){
                mDescView.setVisibility(View.GONE);
            }else{
                mDescView.setText(picture.mDesc);
            }
            // The progress drawable is built only once; a ClipDrawable with BOTTOM gravity and
            // VERTICAL orientation reveals the loading image from the bottom upward as progress
            // rises.
            if(!mPbInited){
                Drawable d = getResources().getDrawable( R.drawable.bg_loading_in_progress);
                ClipDrawable progress = new ClipDrawable(d, Gravity.BOTTOM, ClipDrawable.VERTICAL);
                mProgressBar.setProgressDrawable(progress);
                mProgressBar.setBackgroundDrawable( getResources().getDrawable( R.drawable.bg_loading  ));
                mPbInited = true;
            }
            mProgressLayout.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
            mUrl = picture.mUrl;
            mKey = DigestUtils.md5Hex(mUrl);
            Object result = loadLocal(mKey, mUrl, null);
            if(result != null){
                // A file that is already stored counts as almost complete, so the bar jumps to 99
                // before display.
                mProgressBar.setProgress(99);
                handleLoaded(result);
            }else{
                // Set before the task starts, so retry and onResume can see that a download is
                // running.
                downloading = true;
                DownloadFile task = new DownloadFile();
                task.execute(new String[]{mUrl});
            }
        }
    }
    
    String mKey;
    /**
     * Returns the file path only when the SD card is available and the file exists. Otherwise it
     * returns null, which makes play start a download, even if the card is merely missing.
     */
    protected Object loadLocal(String key, String url, Void params) {
        String path = mImageManager.getImagePath(key);
        if(mImageManager.isSdcardAvailable()){
            File f = new File(path);
            if(f.exists()){
                return path;
            }
        }
        return null;
    }

    protected void handleLoaded(Object result) {
        // Only a String path is shown; a null result leaves the GIF view unchanged.
        if (result instanceof String) {
            String localFilePath = (String) result;
            if (mGifView.getVisibility() != View.VISIBLE) {
                mGifView.setVisibility(View.VISIBLE);
            }
            mGifView.setFilePath(localFilePath);
        }
    }
    
    /**
     * Refuses while a download runs. Otherwise it sleeps 500 ms on the calling thread, deletes the
     * stored file so that play must download it again, then hides and stops the view before
     * replaying.
     */
    protected void retry() {
        if(downloading){
            UIUtils.displayToast(this, R.string.downloading_in_progress);
        }else{
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            String path = mImageManager.getImagePath(mKey);
            if (mImageManager.isSdcardAvailable()) {
                File f = new File(path);
                if (f.exists()) {
                    f.delete();
                }
            }
            mGifView.setVisibility(View.GONE);
            mGifView.stop();
            play();
        }
    }
    
    private class DownloadFile extends AsyncTask<String, Integer, String> implements IDownloadPublisher<String> {

        @Override
        public void publishProgress(int progress, String fileName) {
            publishProgress(progress);
        }

        @Override
        protected String doInBackground(String... params) {
            String dir = mImageManager.getImageDir(mKey);
            String name = mImageManager.getImageName(mKey);
            String url = params[0];
            try {
                NetworkUtils.downloadFile(AppData.MAX_IMAGE_SIZE, url, dir, name, this, mTaskInfo);
            } catch (Exception e) {
                return null;
            }
            // An empty string marks success and null marks any exception; onPostExecute tells the
            // two apart only by null.
            return "";
        }
        
        @Override
        public void onProgressUpdate(Integer... progresses) {
            // Visibility is set once per download through mPbVisible, which onPostExecute resets.
            if (!mPbVisible) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressLayout.setVisibility(View.VISIBLE);
                mPbVisible = true;
            }
            mProgressBar.setProgress(progresses[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mPbVisible = false;
            downloading = false;
            if (result == null) {
                mProgressLayout.setVisibility(View.GONE);
                UIUtils.displayToast(GifPlayingActivity.this, R.string.downloading_failed);
            } else {
                // Checks the file again; if the SD card is unavailable this yields null and
                // nothing is shown.
                handleLoaded(loadLocal(mKey, mUrl, null));
            }
        }
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mGifView != null){
            mGifView.stop();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // On later resumes the GIF is replayed from the start unless a download is still running.
        if(!mJustCreated){
            if(!downloading){
                play();
            }
        }else{
            mJustCreated = false;
        }
    }
}
