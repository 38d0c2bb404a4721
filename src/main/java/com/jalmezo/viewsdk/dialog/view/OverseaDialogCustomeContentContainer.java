/*
 * Fills a two-TextView body. setContentTexts sets both texts, then hides the subtitle when it is
 * empty and hides the whole container when both texts are empty.
 */
package com.jalmezo.viewsdk.dialog.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmezo.viewsdk.R;

/**
 * The text body of a dialog: a content text with an optional subtitle under it.
 */
public class OverseaDialogCustomeContentContainer extends LinearLayout {
    private TextView contentView;
    private TextView subtitleView;

    public OverseaDialogCustomeContentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The views are found only once inflation finishes, so the setters must not run before
        // then.
        contentView = (TextView) findViewById(R.id.talpaossdk_dialog_content);
        subtitleView = (TextView) findViewById(R.id.talpaossdk_dialog_subtitle);
    }

    public void setContentText(CharSequence content) {
        // Passing null clears any earlier subtitle and hides its view.
        setContentTexts(content, null);
    }

    public void setContentTexts(CharSequence content, CharSequence subtitle) {
        contentView.setText(content);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        // TextUtils.isEmpty treats null and "" alike, so content null with subtitle "" hides the
        // container, while either text being non-empty shows it.
        setVisibility(TextUtils.isEmpty(content) && TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
    }
}
