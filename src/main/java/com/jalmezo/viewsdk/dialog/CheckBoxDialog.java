/*
 * Builds a confirm dialog from the talpaossdk_checkbox_dialog layout and adds a CheckBox to what
 * BaseDialog supplies. The static create fills the title, content, subtitle, checkbox and buttons
 * on a fresh instance and returns it unshown. The button listeners take no arguments, so a caller
 * reads the user's choice later through getCheckBox.
 */
package com.jalmezo.viewsdk.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.jalmezo.viewsdk.R;
import com.jalmezo.viewsdk.dialog.view.OverseaDialogBtnContainer;
import com.jalmezo.viewsdk.dialog.view.OverseaDialogCustomeContentContainer;

/**
 * A confirm dialog with a checkbox under its text.
 */
public class CheckBoxDialog extends BaseDialog {
    private final CheckBox checkBox;

    public CheckBoxDialog(Context context) {
        super(context, R.layout.talpaossdk_checkbox_dialog);
        // The lookup relies on the BaseDialog constructor having already filled contentView, which
        // is why it comes after super(...).
        checkBox = (CheckBox) contentView.findViewById(R.id.talpaossdk_dialog_checkbox);
    }

    /**
     * Builds without showing: the title, the content with its subtitle, the checkbox with its
     * label and starting state, and two buttons.
     */
    public static CheckBoxDialog create(Context context, CharSequence title, CharSequence content, boolean checked,
                                        CharSequence checkBoxText, CharSequence subtitle, CharSequence btnA, CharSequence btnB,
                                        OverseaDialogBtnContainer.OnButtonClickListener btnAListener,
                                        OverseaDialogBtnContainer.OnButtonClickListener btnBListener) {
        CheckBoxDialog dialog = new CheckBoxDialog(context);
        dialog.setTitleText(title);
        // Unlike InputDialogs, which calls setTitleWithDivider, this dialog sets a plain title and
        // passes View.GONE for the divider.
        dialog.setDividerVisibility(View.GONE);
        ((OverseaDialogCustomeContentContainer) dialog.contentView
                .findViewById(R.id.talpaossdk_dialog_custome_content_container)).setContentTexts(content, subtitle);
        dialog.checkBox.setText(checkBoxText);
        // checked is only the starting state; the state at button time has to be read from
        // getCheckBox().
        dialog.checkBox.setChecked(checked);
        dialog.setButtons(btnA, btnB, btnAListener, btnBListener);
        return dialog;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }
}
