/*
 * Custom RelativeLayout item view that, once its XML children are inflated, looks up a title
 * TextView and an icon ImageView by id and keeps them in fields.
 */
package com.jalmezo.viewsdk.operation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmezo.viewsdk.R;

public class OverseaOperationItemView extends RelativeLayout
{
    private TextView titleView;

    private ImageView iconView;

    public OverseaOperationItemView(Context context)
    {
        super(context);
    }

    public OverseaOperationItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public OverseaOperationItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Runs after inflation so the children already exist; if the layout lacks either id,
        // findViewById gives null and that field stays null.
        this.titleView = (TextView) findViewById(R.id.talpaossdk_item_tv);
        this.iconView = (ImageView) findViewById(R.id.talpaossdk_item_iv);
    }
}
