package com.jalmezo.viewsdk.dialog.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalmezo.viewsdk.R;

/**
 * The two buttons of a dialog: btn1 on the left (DialogInterface.BUTTON_NEGATIVE) and btn2, the
 * action, on the right (DialogInterface.BUTTON_POSITIVE). A press calls the button's listener,
 * then asks the dialog to dismiss.
 */
public class OverseaDialogBtnContainer extends LinearLayout {
    private Button btn1;
    private Button btn2;

    public interface OnButtonClickListener {
        void onClick();
    }

    public interface DismissCallback {
        void requestDismiss();
    }

    public OverseaDialogBtnContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        btn1 = (Button) findViewById(R.id.talpaossdk_dialog_btn1);
        btn2 = (Button) findViewById(R.id.talpaossdk_dialog_btn2);
    }

    public void setButtons(CharSequence btn1Txt, CharSequence btn2Txt, OnButtonClickListener btn1Listener,
                           OnButtonClickListener btn2Listener, DismissCallback callback) {
        bind(btn1, btn1Txt, btn1Listener, callback);
        bind(btn2, btn2Txt, btn2Listener, callback);
    }

    private void bind(Button button, CharSequence text, final OnButtonClickListener listener, final DismissCallback callback) {
        button.setText(text);
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick();
                }
                callback.requestDismiss();
            }
        });
    }

    /**
     * The button for DialogInterface.BUTTON_POSITIVE (-1, btn2) or any other index (btn1).
     */
    public Button getButton(int index) {
        return index == DialogInterface.BUTTON_POSITIVE ? btn2 : btn1;
    }

    /**
     * Style 2 highlights the button's text in the accent colour; any other style restores the
     * plain one.
     */
    public void setButtonStyle(int index, int style) {
        getButton(index).setTextColor(getResources().getColorStateList(style == 2
                ? R.color.talpaossdk_dialog_btn_highlight : R.color.talpaossdk_dialog_btn_text, null));
    }
}
