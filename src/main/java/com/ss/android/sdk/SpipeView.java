/*
 * A FrameLayout that inflates an embedded layout into itself, finds the child with id
 * ss_embedded_view, and reads a SpipeAdapter.ViewHolder from that child's tag to handle digg and
 * bury votes for the item it shows. A digg or bury tap starts an ActionThread with mHandler; the
 * result comes back on mHandler, and handleMsg updates the holder's ItemSummary flags and counts,
 * the selected state and text of the count views, and shows a toast. mCurrentKey links the two
 * paths: it is set when a request starts and cleared when a result for the still-shown item
 * arrives, so repeated taps on the same item are ignored meanwhile. The retry, more and comment
 * listeners only forward to mAdapter when it is set.
 */
package com.ss.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.ActionThread;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.ActionData;
import com.ss.android.sdk.data.ItemSummary;

/** SDK 接入嵌入模式的View封装  */
public class SpipeView extends FrameLayout {

	// Context保存一份
	private Context mContext ;
	// 是否初始化了
	private boolean mInited = false ;
	/**
	 * The embedded child view whose tag carries the SpipeAdapter.ViewHolder; it stays null until
	 * onFinishInflate has run, and every handler returns early while it is null.
	 */
	private View mView ;
	
	public SpipeView(Context context) {
		super(context);
		mContext = context ;
	}

	public SpipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context ;
	} 

	public SpipeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context ;
	}

	@Override
	protected void onFinishInflate() {	
		if(!mInited){
			mInited = true ;
			// Guarded by mInited so the layout is inflated into this frame only once, even if
			// onFinishInflate is called again.
			initView() ;				
		}
		super.onFinishInflate() ;
		// Looked up after inflation, because the ss_embedded_view child exists only once initView
		// has added the layout's views.
		mView = findViewById(R.id.ss_embedded_view) ;
	}
	
	private void initView(){
		// 根据XML生成view
        LayoutInflater inflator = LayoutInflater.from(getContext()) ;  
        // Passing this with attachToRoot true adds the layout's views directly as children of this
        // FrameLayout.
        inflator.inflate(R.layout.ss_spipe_view, this, true) ;
	}
	
	///////////////////////////////////////////////////////////
    /////消息被点击的处理
    
    SpipeAdapter mAdapter ;
    
    /**
     * 点击了重试
     */
    final OnClickListener mRetryListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mAdapter!=null){
				mAdapter.onRetryClick(SpipeView.this);
			}			
		}
	} ;
	    
    /**
     * 点击了查看更多
     */
    final OnClickListener mMoreListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mAdapter!=null){
				mAdapter.onMoreClick(SpipeView.this);
			}			
		}
	} ;    
	///////////////////////////////////////////////////////////
	
	void showToast(int resId){         
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show(); 
    }

    void showToast(CharSequence text){         
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show(); 
    }

    // 顶、踩的当前项，以避免怪异情况下先踩后顶，都提交了
    private String mCurrentKey ;
    
    // 顶
    final OnClickListener mDiggListener = new OnClickListener() {
		@Override
		public void onClick(View v) {	
            onDiggOrBuryClick("digg") ;
		}
	} ;
    
	// 踩
    final OnClickListener mBuryListener = new OnClickListener() {
		@Override
		public void onClick(View v) {	
            onDiggOrBuryClick("bury") ;
		}
	} ;
	
	/**
	 * Runs a chain of guards before sending anything: the view, its ViewHolder tag, the item, the
	 * key and the summary must all be present. After that, no request is sent while one is pending
	 * for the same key or when the summary already shows a digg or bury.
	 */
	void onDiggOrBuryClick(String action) {
        if(mView==null){
            return ;
        }
        Object tag = mView.getTag() ;
        if(tag==null||!(tag instanceof SpipeAdapter.ViewHolder)){
            return ;
        }
        final SpipeAdapter.ViewHolder hd = (SpipeAdapter.ViewHolder)tag ;
        if(hd.mItem==null){
            return ;
        }

        String itemKey = hd.key ;
        if(itemKey==null){
            return ;
        }
        
        ItemSummary summary = hd.summaryData ;
        if(summary==null){
            return ;
        }
        
        // mCurrentKey equals this key while a request for this item has not yet been answered.
        if(itemKey.equals(mCurrentKey)){
            // 续按不处理
            return ;
        }

        // One vote per item: if either flag is already set, a hint toast is shown instead of
        // sending a request, whichever button was tapped.
        if(summary.mFlagDigg){
            showToast(R.string.ss_hint_digg);         
            return ;
        }
        
        if(summary.mFlagBury){
            showToast(R.string.ss_hint_bury);         
            return ;
        }               

        // Set before the thread starts, so a second tap arriving before the result is dropped by
        // the check above.
        mCurrentKey = itemKey ;
        
        // mHandler is passed so that the thread's result reaches handleMsg on the thread that
        // created this view.
        ActionThread t = new ActionThread(mContext, mHandler, action, hd.mItem, itemKey) ;
        t.start() ;
        
        if("digg".equals(action)) {
            // 顶记日志
            AsyncMobClickTask.onEvent(mContext, "xiangping", "digg");
            
        } else if("bury".equals(action)) {
            // 踩记日志
            AsyncMobClickTask.onEvent(mContext, "xiangping", "bury");
        }	    
	}
	
	// 评论按钮
    final OnClickListener mCommentsListener = new OnClickListener() {
		@Override
		public void onClick(View v) {	
            if(mAdapter!=null){
                mAdapter.onCommentsClick(SpipeView.this);
            }
		}
	} ;
	
    ///////////////////////////////////////////////////////////////////
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleMsg(msg) ;
        }
    };
    
    /**
     * 顶、踩或收藏的消息处理（5 成功，6 失败）
     */
    void handleMsg(Message msg) {
        switch (msg.what) {
            case SpipeData.MSG_ACTION_OK:
            case SpipeData.MSG_ACTION_ERROR:
                ActionData data = null ;
                if(msg.obj instanceof ActionData) {
                    data = (ActionData)msg.obj ;
                }
                
                if(data == null){
                    // 正常情况下不应该发生
                    break ;
                }                
                
                // Default message; on failure it is replaced according to data.mError, so a
                // no-connection error shows ss_error_no_connections.
                int errResId = R.string.ss_error_network_error ;
                boolean success = (msg.what==SpipeData.MSG_ACTION_OK);
                if(!success) {
                    switch(data.mError) {
                    case SpipeData.OP_ERROR_NO_CONNECTION:
                        errResId = R.string.ss_error_no_connections ;
                        break ;
                    case SpipeData.OP_ERROR_NETWORK_TIMEOUT:
                        errResId = R.string.ss_error_network_timeout ;
                        break ;
                    default:
                        errResId = R.string.ss_error_network_error ;
                    }
                }
                
                if(mView==null){
                    break ;
                }
                
                if(msg.obj==null){
                    break ;
                }
                
                Object tag = mView.getTag() ;
                if(tag==null||!(tag instanceof SpipeAdapter.ViewHolder)||!(msg.obj instanceof ActionData)){
                    break ;
                }
                SpipeAdapter.ViewHolder hd = (SpipeAdapter.ViewHolder)tag ;
                String key = hd.key ;
                // A result whose key no longer matches the holder belongs to an item that is no
                // longer shown. It is dropped without touching the summary or clearing
                // mCurrentKey.
                if(key==null || !key.equals(data.mKey) || data.mAction==null) {
                    // 异步回来的数据已经过期了
                    break ;
                }

                if(msg.what != SpipeData.MSG_ACTION_OK) {
                    // 失败后允许再次提交
                    mCurrentKey = null ;
                    if(!data.mAction.equals("favorite")){
                        // 收藏失败时不显示Toast
                        showToast(errResId);
                    }
                    break ;
                }
                
                ItemSummary summary = hd.summaryData ;
                if(summary == null){
                    // 正常情况下不应该发生
                    break ;
                }
                
                // On success, a count the server did not report is derived locally: with
                // mDiggCount 7 and mNewCount 0, mNewCount becomes 8. When the request is refused,
                // mExistAction tells what the user had already done: "bury" marks bury, and
                // anything else marks digg. The toast stays ss_dup_digg_or_bury unless the
                // existing action was "digg".
                if(data.mAction.equals("digg")){
                    mCurrentKey = null ;
                    int toastStrResId = R.string.ss_dup_digg_or_bury ;
                    if(data.mSuccess) {      
                        // 成功并确认
                        summary.mFlagDigg = true ;
                        summary.mFlagBury = false ;
                        if(data.mNewCount<=0){
                            // 修正为当前数值
                            data.mNewCount = summary.mDiggCount + 1 ;
                        }
                        toastStrResId = R.string.ss_digg_ok  ;
                    } else {
                        // 不成功也要对状态进行修正
                        if("bury".equals(data.mExistAction)){
                            summary.mFlagDigg = false ;
                            summary.mFlagBury = true ;
                            toastStrResId = R.string.ss_hint_bury ;
                        } else {
                            summary.mFlagDigg = true ;
                            summary.mFlagBury = false ;
                            if("digg".equals(data.mExistAction)){
                                toastStrResId = R.string.ss_hint_digg ;
                            }
                        }
                    }
                    
                    // 先全部设置为不被选中，然后根据事实设置
                    hd.diggCount.setSelected(false) ;
                    hd.buryCount.setSelected(false) ;
                    // At most one of the two count views ends up selected; digg is checked first
                    // if both flags were set.
                    if(summary.mFlagDigg){
                        hd.diggCount.setSelected(true) ;
                    } else if(summary.mFlagBury){
                        hd.buryCount.setSelected(true) ;
                    }

                    showToast(toastStrResId);
                    // The count text is only replaced when the count is positive, so a refusal
                    // that reports no count leaves the displayed number unchanged.
                    if(data.mNewCount>0){
                        summary.mDiggCount = data.mNewCount ;      
                        hd.diggCount.setText(String.valueOf(summary.mDiggCount)) ;
                    }       
                                
                } else if(data.mAction.equals("bury")){
                    mCurrentKey = null ;
                    int toastStrResId = R.string.ss_dup_digg_or_bury ;
                    if(data.mSuccess) {
                        // 成功并确认
                        summary.mFlagDigg = false ;
                        summary.mFlagBury = true ;
                        if(data.mNewCount<=0){
                            // 修正为当前数值
                            data.mNewCount = summary.mBuryCount + 1 ;
                        }
                        toastStrResId = R.string.ss_bury_ok ;
                    } else {
                        // 不成功也要对状态进行修正
                        if("digg".equals(data.mExistAction)){
                            summary.mFlagDigg = true ;
                            summary.mFlagBury = false ;
                            toastStrResId = R.string.ss_hint_digg ;
                        } else {
                            summary.mFlagDigg = false ;
                            summary.mFlagBury = true ;
                            if("bury".equals(data.mExistAction)){
                                toastStrResId = R.string.ss_hint_bury ;
                            }
                        } 
                    } 
                    
                    // 先全部设置为不被选中，然后根据事实设置
                    hd.diggCount.setSelected(false) ;
                    hd.buryCount.setSelected(false) ;
                    if(summary.mFlagDigg){
                        hd.diggCount.setSelected(true) ;
                    } else if(summary.mFlagBury){
                        hd.buryCount.setSelected(true) ;
                    }                    
                    
                    showToast(toastStrResId);
                    if(data.mNewCount>0){
                        summary.mBuryCount = data.mNewCount ;                
                        hd.buryCount.setText(String.valueOf(summary.mBuryCount)) ;
                    }                    
                
                } else if(data.mAction.equals("favorite")){ // 收藏
                    mCurrentKey = null ;
                    // Only the summary is updated for a favorite; no view in the holder is changed
                    // and no toast is shown.
                    summary.mFlagFavorite = true ;
                    if(data.mNewCount>0){
                        summary.mFavoriteCount = data.mNewCount ;                
                    }
                }
                break ;
        } // end switch multi messages
    }
}
