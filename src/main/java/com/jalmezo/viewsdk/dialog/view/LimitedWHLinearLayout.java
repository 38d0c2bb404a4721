/*
 * Caps this LinearLayout's measured height by rewriting the parent's height spec in onMeasure
 * before LinearLayout measures its children.
 */
package com.jalmezo.viewsdk.dialog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose height never exceeds the one given to setMaxHeight.
 */
public class LimitedWHLinearLayout extends LinearLayout {
    private int maxHeight = Integer.MAX_VALUE;

    public LimitedWHLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        // requestLayout makes the new cap take effect on the next measure pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED spec, or one larger than the cap, becomes AT_MOST maxHeight. With a cap
        // of 400, AT_MOST 600 becomes AT_MOST 400, while EXACTLY 300 is kept.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || size > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
