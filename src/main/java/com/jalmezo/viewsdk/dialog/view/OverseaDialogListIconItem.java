/*
 * Binds one DialogItem to a row holding an ImageView and a TextView, which are found after
 * inflation finishes.
 */
package com.jalmezo.viewsdk.dialog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmezo.viewsdk.R;
import com.jalmezo.viewsdk.dialog.model.DialogItem;

/**
 * A chooser row showing a DialogItem's icon and title.
 */
public class OverseaDialogListIconItem extends LinearLayout {
    private ImageView iconView;
    private TextView titleView;

    public OverseaDialogListIconItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (ImageView) findViewById(R.id.talpaossdk_item_iv);
        titleView = (TextView) findViewById(R.id.talpaossdk_item_tv);
    }

    public void bindItem(DialogItem item) {
        // A non-null Drawable takes precedence; otherwise iconRes is loaded as a resource id.
        if (item.icon != null) {
            iconView.setImageDrawable(item.icon);
        } else {
            iconView.setImageResource(item.iconRes);
        }
        titleView.setText(item.title);
        // checked is shown only through the row's selected state, which the layout's
        // state-dependent drawables can react to.
        setSelected(item.checked);
    }
}
