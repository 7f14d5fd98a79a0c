/*
 * Tile for one platform, showing its icon, name and a check mark. Tapping a logged-out platform
 * opens AuthActivity with the platform login URL, using the activity given to setActivity. Tapping
 * a logged-in platform toggles the selected flag on the shared PlatformItem and redraws.
 * updateCheckStatus shows logged-out platforms with a greyed icon and no check, and logged-in ones
 * in full colour with the check only while selected.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.android.newmedia.R;
import com.ss.android.sdk.activity.AuthActivity;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.PlatformItem;

public class OneClickShareView extends RelativeLayout {
    private Context mContext;
    private Activity mActivity;
    private PlatformItem mPlatformItem;

    private ImageView mIconView;
    private ImageView mCheckView;
    private TextView mNameView;

    private SpipeData mSpipe;
    /**
     * Built only by the PlatformItem constructor; the two attribute constructors leave this filter
     * and the child views null.
     */
    private ColorMatrixColorFilter mGrayFilter;

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public PlatformItem getPlatformItem() {
        return mPlatformItem;
    }

    public void setPlatformItem(PlatformItem platformItem) {
        mPlatformItem = platformItem;
    }

    public OneClickShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public OneClickShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public OneClickShareView(Context context, PlatformItem platformItem) {
        super(context);

        ColorMatrix colorMatrix = new ColorMatrix();
        // A saturation of 0.1 keeps a tenth of the colour, giving a nearly grey icon.
        colorMatrix.setSaturation(0.1f);
        mGrayFilter = new ColorMatrixColorFilter(colorMatrix);

        mContext = context;
        LayoutInflater inflator = LayoutInflater.from(getContext());
        // With attachToRoot set to true, this layout becomes the parent of the inflated views, so
        // the findViewById calls below find them.
        inflator.inflate(R.layout.ss_platform_item2, this, true);
        mPlatformItem = platformItem;

        mIconView = (ImageView) findViewById(R.id.ss_icon);
        mCheckView = (ImageView) findViewById(R.id.ss_indicator);
        mNameView = (TextView) findViewById(R.id.name);

        mNameView.setText(mPlatformItem.mVerbose);
        mIconView.setImageResource(mPlatformItem.mResource);

        mSpipe = SpipeData.instance();

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				if(!mPlatformItem.mLogin){
					Intent intent = new Intent(mContext, AuthActivity.class);
	                // The login URL combines the app id, the platform name and the current
	                // session. The result comes back to the activity under
	                // SpipeCore.REQ_CODE_AUTH.
	                String loginUrl = SpipeData.getLoginUrl(SpipeCore.getAppId(), mPlatformItem.mName, mSpipe.getSession());
	                intent.setData(Uri.parse(loginUrl));
	                getActivity().startActivityForResult(intent, SpipeCore.REQ_CODE_AUTH);
				}else{
					// Changes the shared PlatformItem itself, so getSelectedPlatformNames and
					// other readers of the same item see the change.
					mPlatformItem.mSelected =  !mPlatformItem.mSelected;
					updateCheckStatus();
				}
                
            }
        });
        
		// Draws the starting state before any tap.
		updateCheckStatus();
    }
    
    void updateCheckStatus(){
    	 if(mPlatformItem.mLogin){
         	// Resets to the plain resource, which replaces any grey drawable left from a
         	// logged-out state.
         	mIconView.setImageResource(mPlatformItem.mResource);
             if(mPlatformItem.mSelected){             	
             	mCheckView.setVisibility(View.VISIBLE);
             }else{            	
             	mCheckView.setVisibility(View.GONE);
             }
         }else{
         	// mutate gives this drawable its own state, so the grey filter does not tint other
         	// uses of the same resource.
         	Drawable icon = getResources().getDrawable(mPlatformItem.mResource);
         	icon.mutate().setColorFilter(mGrayFilter);
         	
         	mIconView.setImageDrawable(icon);
         	mCheckView.setVisibility(View.GONE);
         }
    }

    void showToast(int resId){
    	Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }

    void showToast(CharSequence msg){
    	Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
}
