/*
 * Builds a grid of Button tabs. addTab appends a button and its colors and backgrounds to five
 * parallel lists at the same index. compose lays the buttons out in centered horizontal rows of
 * mColumn tabs and styles the tab at mSelectedIndex as selected. It then attaches click handlers
 * that restyle every tab and report the clicked index to the listener. setSelectedIndex and addTab
 * take effect only if they are called before compose.
 */
package com.ss.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class GridTab extends LinearLayout {
	private ArrayList<Button> mTabs;
	private GridTabListener mListener;
	/**
	 * Read only by compose; clicks restyle tabs but do not update this index.
	 */
	private int mSelectedIndex;
	private Context mContext;
	private ArrayList<Integer> mTabNormalTextColor;
	private ArrayList<Integer> mTabSelectedTextColor;
	private ArrayList<Integer> mTabNormalBg;
	private ArrayList<Integer> mTabSelectedBg;
	/**
	 * Number of tabs placed in each row.
	 */
	private int mColumn;

	public GridTab (Context context,int columns){
		super(context);
		mSelectedIndex = 0;
		mTabs = new ArrayList<Button>();
		mTabNormalTextColor = new ArrayList<Integer>();
		mTabSelectedTextColor = new ArrayList<Integer>();
		mTabNormalBg = new ArrayList<Integer>();
		mTabSelectedBg = new ArrayList<Integer>();
		this.mContext = context;
		this.mColumn = columns;
	}
	
	public GridTab (Context context,AttributeSet attr,int columns){
		super(context,attr);
		mSelectedIndex = 0;
		mTabs = new ArrayList<Button>();
		mTabNormalTextColor = new ArrayList<Integer>();
		mTabSelectedTextColor = new ArrayList<Integer>();
		mTabNormalBg = new ArrayList<Integer>();
		mTabSelectedBg = new ArrayList<Integer>();
		this.mContext = context;
		this.mColumn = columns;
	}
	
	public void setListener(GridTabListener listener){
		mListener = listener;
	}
	
	public void setSelectedIndex(int index){
		mSelectedIndex = index;
	}
	
	/**
	 * Each list grows by one here, which keeps index i in all five referring to the same tab. The
	 * colors go to setTextColor, and the ids go to setBackgroundResource.
	 */
	public void addTab(String text,int color,int selectedColor,int resourceId,int selectedResourceId){
		Button tab = new Button(mContext);
		tab.setText(text);
		tab.setGravity(Gravity.CENTER);
		mTabs.add(tab);
		mTabNormalTextColor.add(color);
		mTabSelectedTextColor.add(selectedColor);
		mTabNormalBg.add(resourceId);
		mTabSelectedBg.add(selectedResourceId);
	}
	
	/**
	 * Call once, after every addTab. Tabs added later are never placed in a row.
	 */
	public void compose(){
		setOrientation(LinearLayout.VERTICAL);
		int i = 0;
		int j = 0;
		LinearLayout.LayoutParams lp;
		LinearLayout row = null;
		for(i = 0;i < mTabs.size();i++){
			// start a new row every mColumn tabs
			if(j == 0 || j == mColumn){
				j = 0;
				row = new LinearLayout(mContext);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.CENTER);
				row.setPadding(0, 5, 0, 5);
				// Rows span the full width and use centered gravity, so a short last row sits in
				// the middle.
				lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,0);
				this.addView(row,lp);
			}
			// If mSelectedIndex is outside 0..size-1, every tab starts in its normal style.
			if(i == mSelectedIndex){
				mTabs.get(i).setBackgroundResource(mTabSelectedBg.get(i));
				mTabs.get(i).setTextColor(mTabSelectedTextColor.get(i));
			}else{
				mTabs.get(i).setBackgroundResource(mTabNormalBg.get(i));
				mTabs.get(i).setTextColor(mTabNormalTextColor.get(i));
			}
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,0);
			row.addView(mTabs.get(i),lp);
			// The listener needs a fixed copy, because i keeps changing after the listener is
			// created.
			final int index = i;
			mTabs.get(i).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Every tab is restyled, so only the clicked tab ends up with its selected
					// style.
					for(int k = 0;k < mTabs.size();k++){
						if(k ==  index){
							mTabs.get(k).setBackgroundResource(mTabSelectedBg.get(k));
							mTabs.get(k).setTextColor(mTabSelectedTextColor.get(k));
						}else{
							mTabs.get(k).setBackgroundResource(mTabNormalBg.get(k));
							mTabs.get(k).setTextColor(mTabNormalTextColor.get(k));
						}
					}
					mListener.tabClicked(index);
				}
			});
			j += 1;
		}
	}
	
	public interface GridTabListener{
		void tabClicked(int index);
	}
}
