package com.jalmezo.viewsdk.dialog.model;

import android.graphics.drawable.Drawable;

/**
 * One row of a ChooserDialogs list: an icon and a title.
 */
public class DialogItem {
    public final int iconRes;
    public final CharSequence title;
    /** Shown instead of iconRes when set. */
    public final Drawable icon;
    public final boolean checked;

    public DialogItem(int iconRes, CharSequence title, Drawable icon, boolean checked) {
        this.iconRes = iconRes;
        this.title = title;
        this.icon = icon;
        this.checked = checked;
    }

    @Override
    public String toString() {
        return "DialogItem{title=" + title + ", checked=" + checked + '}';
    }
}
