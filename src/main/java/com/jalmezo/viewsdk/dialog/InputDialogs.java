/*
 * Builds a dialog with one EditText from the talpaossdk_input_dialog layout on top of BaseDialog.
 * create fills the title, the field's starting text and hint, and the two buttons without showing
 * the dialog; show runs create and then shows it. The button listeners get no arguments, so a
 * caller reads the typed text through getEditText and can enable or disable the positive button
 * with setPositiveEnabled.
 */
package com.jalmezo.viewsdk.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jalmezo.viewsdk.R;
import com.jalmezo.viewsdk.dialog.view.OverseaDialogBtnContainer;

/**
 * A dialog with a name field and two buttons.
 */
public class InputDialogs extends BaseDialog {
    private final EditText editText;

    public InputDialogs(Context context) {
        super(context, R.layout.talpaossdk_input_dialog);
        // The field is looked up after super(...), so the BaseDialog constructor must already have
        // filled contentView.
        editText = (EditText) contentView.findViewById(R.id.talpaossdk_dialog_edit);
    }

    /**
     * Builds without showing; text is the field's starting text and hint its hint.
     */
    public static InputDialogs create(Context context, CharSequence text, CharSequence hint, CharSequence title,
                                      CharSequence btnA, CharSequence btnB,
                                      OverseaDialogBtnContainer.OnButtonClickListener btnAListener,
                                      OverseaDialogBtnContainer.OnButtonClickListener btnBListener) {
        InputDialogs dialog = new InputDialogs(context);
        dialog.setTitleWithDivider(title);
        dialog.editText.setText(text);
        dialog.editText.setHint(hint);
        dialog.setButtons(btnA, btnB, btnAListener, btnBListener);
        return dialog;
    }

    public static InputDialogs show(Context context, CharSequence text, CharSequence hint, CharSequence title,
                                    CharSequence btnA, CharSequence btnB,
                                    OverseaDialogBtnContainer.OnButtonClickListener btnAListener,
                                    OverseaDialogBtnContainer.OnButtonClickListener btnBListener) {
        // Returns the shown dialog so the caller can still reach its field and its positive
        // button.
        InputDialogs dialog = create(context, text, hint, title, btnA, btnB, btnAListener, btnBListener);
        dialog.show();
        return dialog;
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Enables or disables the OK (positive) button.
     */
    public void setPositiveEnabled(boolean enabled) {
        // Only the button for BUTTON_POSITIVE (-1) changes; the other button keeps its enabled
        // state.
        buttonContainer.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
    }
}
