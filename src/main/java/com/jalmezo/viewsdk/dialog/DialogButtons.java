/*
 * Message dialog with a title, a text body with an optional subtitle, and two buttons. Every
 * factory starts from createBase, which builds the dialog, sets the title and hides the divider.
 * It then fills the content container and wires the buttons through the inherited setButtons, and
 * the show variants also display the result.
 */
package com.jalmezo.viewsdk.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.jalmezo.viewsdk.R;
import com.jalmezo.viewsdk.dialog.view.OverseaDialogBtnContainer;
import com.jalmezo.viewsdk.dialog.view.OverseaDialogCustomeContentContainer;

public class DialogButtons extends BaseDialog {
    private OverseaDialogCustomeContentContainer contentContainer;

    public DialogButtons(Context context) {
        super(context, R.layout.talpaossdk_content_dialog);
        // Runs after the base constructor, so contentView already holds the inflated content
        // layout.
        initContentContainer();
    }

    private void initContentContainer() {
        contentContainer = (OverseaDialogCustomeContentContainer) contentView.findViewById(R.id.talpaossdk_dialog_custome_content_container);
    }


    /**
     * Each listener goes to the button container together with a callback that dismisses this
     * dialog.
     */
    public static DialogButtons create(Context context, CharSequence title, CharSequence content, CharSequence btnA, CharSequence btnB,
                                       OverseaDialogBtnContainer.OnButtonClickListener btnAListener, OverseaDialogBtnContainer.OnButtonClickListener btnBListener) {
        DialogButtons dialog = createBase(context, title);
        dialog.setContentText(content);
        dialog.setButtons(btnA, btnB, btnAListener, btnBListener);
        return dialog;
    }

    public static DialogButtons show(Context context, CharSequence title, CharSequence content, CharSequence btnA, CharSequence btnB,
                                     OverseaDialogBtnContainer.OnButtonClickListener btnAListener, OverseaDialogBtnContainer.OnButtonClickListener btnBListener) {
        DialogButtons dialog = create(context, title, content, btnA, btnB, btnAListener, btnBListener);
        dialog.show();
        return dialog;
    }

    public static DialogButtons createWithSubtitle(Context context, CharSequence title, CharSequence content,
                                                   CharSequence subtitle, CharSequence btnA, CharSequence btnB,
                                                   OverseaDialogBtnContainer.OnButtonClickListener btnAListener, OverseaDialogBtnContainer.OnButtonClickListener btnBListener) {
        DialogButtons dialog = createBase(context, title);
        dialog.setContentTexts(content, subtitle);
        dialog.setButtons(btnA, btnB, btnAListener, btnBListener);
        return dialog;
    }

    /**
     * A null or empty subtitle falls back to the plain create path, so the container's two-text
     * form is used only when a subtitle is present.
     */
    public static DialogButtons showWithSubtitle(Context context, CharSequence title, CharSequence content,
                                                 CharSequence subtitle, CharSequence btnA, CharSequence btnB,
                                                 OverseaDialogBtnContainer.OnButtonClickListener btnAListener, OverseaDialogBtnContainer.OnButtonClickListener btnBListener) {
        DialogButtons dialog;
        if (TextUtils.isEmpty(subtitle)) {
            dialog = create(context, title, content, btnA, btnB, btnAListener, btnBListener);
        } else {
            dialog = createWithSubtitle(context, title, content, subtitle, btnA, btnB, btnAListener, btnBListener);
        }
        dialog.show();
        return dialog;
    }

    /**
     * Both content setters delegate to the container found at construction.
     */
    private void setContentTexts(CharSequence content, CharSequence subtitle) {
        contentContainer.setContentTexts(content, subtitle);
    }

    private static DialogButtons createBase(Context context, CharSequence title) {
        DialogButtons dialog = new DialogButtons(context);
        dialog.setTitleText(title);
        // The title divider stays hidden for these dialogs even when a title is given.
        dialog.setDividerVisibility(View.GONE);
        return dialog;
    }

    private void setContentText(CharSequence content) {
        contentContainer.setContentText(content);
    }
}
