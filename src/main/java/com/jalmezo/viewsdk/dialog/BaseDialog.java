/*
 * Bottom-anchored dialog built from a layout resource. The constructor inflates the layout and
 * keeps its parentPanel between a minimum and a maximum height taken from dimension resources. It
 * then looks up the title and divider views that the title setters change. Subclasses add content
 * after this constructor returns, and setButtons wires an optional button container whose buttons
 * can dismiss the dialog.
 */
package com.jalmezo.viewsdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalmezo.viewsdk.R;
import com.jalmezo.viewsdk.dialog.view.LimitedWHLinearLayout;
import com.jalmezo.viewsdk.dialog.view.OverseaDialogBtnContainer;

public class BaseDialog extends Dialog {
    protected View contentView;
    protected Context context;
    protected TextView titleView;
    private View titleDivider;
    protected OverseaDialogBtnContainer buttonContainer;

    public BaseDialog(Context context, int resId) {
        super(context, R.style.TalpaOssdk_Theme_Dialog);
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(resId, null);
        // setContentView must come before initWindow, which finds parentPanel through the window.
        // The layout must therefore contain a LimitedWHLinearLayout with that id.
        setContentView(contentView);
        initWindow();
        initViews();
    }

    private void initWindow() {
        Window window = getWindow();
        LimitedWHLinearLayout parentPanel = (LimitedWHLinearLayout) window.findViewById(R.id.parentPanel);
        int paddingTop = parentPanel.getPaddingTop();
        int paddingBottom = parentPanel.getPaddingBottom();
        int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.talpaossdk_dialog_max_height);
        // Padding is added so the dimension limits the content area: 16 px of padding on each side
        // of a 400 px limit gives 432.
        parentPanel.setMaxHeight(paddingTop + maxHeight + paddingBottom);
        // This runs inside the constructor, so an override, such as ListDialog's empty one, runs
        // before the subclass constructor body.
        setContentMinHeight(parentPanel, paddingTop, paddingBottom);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        onWindowAttributesChanged(wlp);
    }

    private void initViews() {
        titleDivider = contentView.findViewById(R.id.talpaossdk_dialog_title_divider);
        titleView = (TextView) contentView.findViewById(R.id.talpaossdk_dialog_title);
    }

    /**
     * A null or empty title hides the view. A non-empty one only sets the text, since visibility
     * changes only on the empty branch.
     */
    public void setTitleText(CharSequence title) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as setTitleText, with the divider shown or hidden together with the title.
     */
    public void setTitleWithDivider(CharSequence title) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            setDividerVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
            setDividerVisibility(View.GONE);
        }
    }

    public void setDividerVisibility(int visibility) {
        titleDivider.setVisibility(visibility);
    }

    /**
     * Gives the title the list-item height as its minimum, centres it, and replaces its top and
     * bottom padding with the list-title values.
     */
    public void applyListTitleStyle() {
        int titlePT = context.getResources().getDimensionPixelSize(R.dimen.talpaossdk_dialog_title_in_list_paddingTop);
        int titlePB = context.getResources().getDimensionPixelSize(R.dimen.talpaossdk_dialog_title_in_list_paddingBottom);
        titleView.setPadding(titleView.getPaddingLeft(), titlePT, titleView.getPaddingRight(), titlePB);
        int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.talpaossdk_dialog_listitem_height);
        titleView.setMinHeight(itemHeight);
        titleView.setGravity(Gravity.CENTER);
    }

    /**
     * The container is looked up on each call and may be missing. In that case nothing is wired
     * and buttonContainer stays null. The dismiss callback passed in lets the container close this
     * dialog.
     */
    public void setButtons(CharSequence btn1Txt, CharSequence btn2Txt,
                           OverseaDialogBtnContainer.OnButtonClickListener btn1Listener, OverseaDialogBtnContainer.OnButtonClickListener btn2Listener) {
        buttonContainer = (OverseaDialogBtnContainer) findViewById(R.id
                .talpaossdk_dialog_btn_container);
        if (buttonContainer != null) {
            buttonContainer.setButtons(btn1Txt, btn2Txt, btn1Listener, btn2Listener, new OverseaDialogBtnContainer.DismissCallback() {
                @Override
                public void requestDismiss() {
                    BaseDialog.this.dismiss();
                }
            });
        }
    }

    /**
     * Does nothing until setButtons has found a container; setButtonMode goes through here too.
     */
    public void setButtonStyle(int index, int style) {
        if (buttonContainer != null) {
            buttonContainer.setButtonStyle(index, style);
        }
    }

    public void setButtonMode(int index) {
        setButtonStyle(index, 2);
    }

    /**
     * The minimum height follows the same padding rule as the maximum.
     */
    public void setContentMinHeight(View parentPanel, int paddingTop, int paddingBottom) {
        int minHeight = context.getResources().getDimensionPixelSize(R.dimen.talpaossdk_dialog_min_height);
        parentPanel.setMinimumHeight(paddingTop + minHeight + paddingBottom);

    }

    /**
     * Called by the list dialogs with the clicked position and the adapter's item at that
     * position.
     */
    public interface OnItemChosenListener<T> {
        void onItemSelected(int position, T item);
    }
}
