/*
 * Draws a horizontal row of circular dots centred in the view, with one dot drawn in the selected
 * paint to mark a position. init builds both paints from resource defaults that layout attributes
 * can override. setSize or refresh sets the dot count and asks for a new layout, because
 * measureWidth depends on the count, while setCurrentPos only redraws. onMeasure and onDraw share
 * one width formula: count times diameter, plus a spacing between each pair of neighbouring dots.
 */
package com.ss.android.common.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ss.android.common.R;

public class DotIndicator extends View {
    /**
     * Number of dots; zero draws nothing and measures the width as padding only.
     */
    private int mSize = 0;
    /**
     * Index of the highlighted dot, kept within 0 to mSize - 1 by setCurrentPos and reset to 0 by
     * setSize.
     */
    private int mPos = 0;
    private Paint mPaint;
    private Paint mCurrentPaint;
    private int mColor;
    private int mCurrentColor;
    private int mRadius;
    private int mSpacing;
    
    public DotIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public DotIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    public DotIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    private void init(Context context, AttributeSet attrs) {
        Resources res = context.getResources();
        mColor = res.getColor(R.color.ss_dot_color);
        mCurrentColor = res.getColor(R.color.ss_dot_current_color);
        mRadius = res.getDimensionPixelSize(R.dimen.ss_dot_radius);
        mSpacing = res.getDimensionPixelSize(R.dimen.ss_dot_spacing);
        // The layout may set the dot diameter and both colours; the resources above are the defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DotIndicator);
        // The attribute is a diameter, so it is halved. The default of twice the resource radius
        // leaves the radius unchanged, and an odd diameter such as 9 px truncates to a radius of
        // 4.
        mRadius = a.getDimensionPixelSize(R.styleable.DotIndicator_diameter, 2 * mRadius) / 2;
        mColor = a.getColor(R.styleable.DotIndicator_unselected_color, mColor);
        mCurrentColor = a.getColor(R.styleable.DotIndicator_selected_color, mCurrentColor);
        a.recycle();
        mPaint = new Paint();
        mPaint.setColor(mColor);
        mPaint.setAntiAlias(true);
        // setAlpha after setColor replaces the colour's own alpha, so unselected dots draw at
        // about half opacity whatever colour the layout gives.
        mPaint.setAlpha(125);
        mCurrentPaint = new Paint();
        mCurrentPaint.setColor(mCurrentColor);
        mCurrentPaint.setAntiAlias(true);
        mCurrentPaint.setAlpha(255);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (mSize > 0) {
                // For example, 3 dots of radius 4 with spacing 6 give 24 + 12 = 36 px before
                // padding.
                result = 2 * mSize * mRadius + (mSize - 1) * mSpacing;
            }
            result += getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = 2 * mRadius + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
    
    public void setSize(int size) {
        if (size >= 0) {
            mSize = size;
            // The old position may lie past the new count, so it goes back to the first dot.
            mPos = 0;
            requestLayout();
        }
    }
    
    public void setCurrentPos(int pos) {
        if (pos >= 0 && pos < mSize) {
            mPos = pos;
            invalidate();
        }
    }

    /**
     * Shows count dots with the one at selected marked.
     */
    public void refresh(int count, int selected) {
        setSize(count);
        // Must follow setSize, which resets the position and updates the count this call checks
        // against; an out-of-range selected leaves the first dot marked.
        setCurrentPos(selected);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSize > 0) {
            int width = getWidth();
            int drawWidth = mSize * 2 * mRadius + (mSize - 1) * mSpacing;
            // Centres on the full view width, so padding affects measuring but not where the dots
            // are placed.
            int start = getWidth() / 2 - drawWidth / 2;
            int y = getHeight() / 2;
            for (int i = 0; i < mSize; ++i) {
                int x = start + mRadius + i * (2 * mRadius + mSpacing);
                // Skips dots that fall wholly outside the view on either side, which happens when
                // the row is wider than the view.
                if (x + mRadius < 0 || x > mRadius + width)
                    continue;
                if (i == mPos)
                    canvas.drawCircle(x, y, mRadius, mCurrentPaint);
                else
                    canvas.drawCircle(x, y, mRadius, mPaint);
            }
        }
    }
}
