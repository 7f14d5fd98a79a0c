/*
 * An abstract base for detail screens that builds a one-click share dialog, a comment dialog and a
 * one-time slide hint dialog for the item a subclass reports through getCurrentItem. init must run
 * before handleComment, handleShare or the login results in onActivityResult are used, because
 * those read the dialog fields it creates. Comment and share taps open their dialog directly when
 * the SpipeData session is valid. Otherwise they start LoginActivity with a request code, and
 * onActivityResult reopens the matching dialog once the session has become valid. onDestroy
 * removes the pending hint task and closes the hint if it is still showing.
 */
package com.ss.android.sdk.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.load.LoadingActivity;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.CommentDialog;
import com.ss.android.sdk.ISpipeItem;
import com.ss.android.sdk.OneClickShareDialog;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.app.SpipeData;

import java.lang.ref.WeakReference;

/**
 * 详情Activity基类
 */
@SuppressWarnings("deprecation")
public abstract class AbsDetailActivity extends LoadingActivity implements DialogInterface.OnDismissListener {
    /**
     * Request codes that let onActivityResult tell which action to resume after LoginActivity
     * returns: 12 resumes commenting, 11 resumes sharing.
     */
    protected static final int REQ_LOGIN_COMMENT = 12 ;
    protected static final int REQ_LOGIN_SHARE = 11 ;
    
    protected SpipeData mSpipe ;
    protected CommentDialog mCommentDialog ;
    OneClickShareDialog mShareDialog ;
    
    /**
     * Created on the thread that builds the activity, so the delayed hide task runs there.
     */
    private Handler mHandler = new Handler(); // for Hint
    /**
     * Holds the hint dialog only weakly, so the delayed task and onDestroy act on it only while
     * the dialog still exists.
     */
    WeakReference<Dialog> mSlideHintDlgRef ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpipe = SpipeData.instance();
    }
    
    /**
     * Subclasses must call this before any comment or share handling; until then mShareDialog and
     * mCommentDialog are null.
     */
    protected void init(){
        mShareDialog = new OneClickShareDialog(this) ;      
        mShareDialog.mOnShareMoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {                   
                AbsDetailActivity.this.handleSystemShare() ;
            }
        } ;
        
        mShareDialog.mOnSendBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no current item there is nothing to share, so the dialog is simply closed.
                ISpipeItem item = getCurrentItem() ;
                if(item==null){
                    mShareDialog.dismiss(); 
                    return ;
                }
                Context context = AbsDetailActivity.this ;
                mShareDialog.postMessage(
                        item.getQuickShareContent(context), item) ;
                // 记录分享确认日志
                AsyncMobClickTask.onEvent(context, "xiangping", "share_confirm");                   
            }
         } ;
         
         mCommentDialog = new CommentDialog(this) ;
         mCommentDialog.setPostCallback(getCommentCallback()) ;
         mCommentDialog.setOnDismissListener(this);

         // Subclasses can override showSlideHint to return false and skip the hint entirely.
         if(showSlideHint()){
             BaseAppData appData = BaseAppData.inst();              
             if(!appData.getSlideHintShowed()){
                 // 显示
                 appData.saveSlideShowed(this, true); // 只显示一次
                 Dialog dlg = new Dialog(this, R.style.slide_hint_dialog);
                 dlg.setContentView(R.layout.slide_hint);
                 dlg.setCancelable(true);
                 dlg.setCanceledOnTouchOutside(true);
                 dlg.getWindow().setGravity(Gravity.CENTER);
                 dlg.show() ;               
                 this.mSlideHintDlgRef = new WeakReference<Dialog>(dlg);                
                 mHandler.postDelayed( mHideHintTask, 8000); // 8秒自动消失                   
             }        
         }      		
    } 
    
    protected boolean showSlideHint(){
        return true ;
    }
    
    final Runnable mHideHintTask = new Runnable(){
        public void run() {
            try{
                // Skips the dismiss once the activity is destroyed, and swallows any exception
                // from closing a dialog whose window may already be gone.
                if(!isDestroyed()){
                    if(mSlideHintDlgRef!=null){
                        Dialog dlg = mSlideHintDlgRef.get() ;
                        if(dlg!=null&&dlg.isShowing()){
                            dlg.dismiss(); 
                        }
                    }
                }                
            } catch(Exception e){  
                // 忽略
            }              
        }
    };
    
    /**
     * Returning null by default means the comment dialog is given no post callback unless a
     * subclass overrides this.
     */
    protected CommentDialog.PostCallback getCommentCallback(){
    	return null ;
    }
    
    protected abstract ISpipeItem getCurrentItem() ;
    
    protected abstract void handleSystemShare() ;
    
    protected void handleComment(){
        ISpipeItem item = getCurrentItem() ;
        if(item!=null){
        	//判断用户是否登陆
        	//显示评论框时记录日志
        	AsyncMobClickTask.onEvent(this, "xiangping", "write_comment");
        	// Without a valid session the comment is deferred; onActivityResult with
        	// REQ_LOGIN_COMMENT opens the dialog after login.
        	if(mSpipe.isSessionValid()){
        		mCommentDialog.show(item);
        	}else{
        		Intent intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, REQ_LOGIN_COMMENT);
        	}
        }
    }
    
    protected void handleShare(){
        ISpipeItem item = getCurrentItem() ;
        if(item!=null){
        	//判断用户是否登陆
        	AsyncMobClickTask.onEvent(this, "xiangping", "share_button");
        	// Without a valid session sharing is deferred; onActivityResult with REQ_LOGIN_SHARE
        	// opens the share dialog after login.
        	if(mSpipe.isSessionValid()){
        		mShareDialog.show();
        	}else{
        		Intent intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, REQ_LOGIN_SHARE);
        	}
        }
    }
    
    // 对话框关掉时触发
    @Override
    public void onDismiss(DialogInterface dialog) {}
    
    @Override
    protected void onDestroy() {
        super.onDestroy() ;
        // Removes the pending hide task so it cannot run after destruction, then closes the hint
        // itself if it is still on screen.
        mHandler.removeCallbacks(mHideHintTask) ;
        Dialog dlg = mSlideHintDlgRef != null ? mSlideHintDlgRef.get() : null ;
        if(dlg!=null&&dlg.isShowing()){
            dlg.dismiss();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
    	// After login returns, a dialog is shown only if the session is now valid and the dialog
    	// is not already open. These two codes return without calling super.
    	if(requestCode == REQ_LOGIN_COMMENT){
    		ISpipeItem item = getCurrentItem() ;
            if(item!=null){
            	if (mSpipe.isSessionValid()&& !mCommentDialog.isShowing()) {
            		//如果已经登录则显示评论框
            		mCommentDialog.show(item);
            	}
            }
			return ;
    	}else if(requestCode == REQ_LOGIN_SHARE){
    		ISpipeItem item = getCurrentItem() ;
            if(item!=null){
            	if (mSpipe.isSessionValid()&& !mShareDialog.isShowing()) {
            		//如果已经登录则显示分享框
            		mShareDialog.show();
            	}
            }
			return ;
    	}else if (requestCode == SpipeCore.REQ_CODE_AUTH) {
            mSpipe.onAuthActivityResult(this, resultCode, data);
        }else{
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
