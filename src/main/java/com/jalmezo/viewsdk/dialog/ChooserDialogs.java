/*
 * Single-choice list dialog whose rows are icon item views filled from DialogItem objects. create
 * sets the title with a divider, the adapter, the list title style, the listener and the checked
 * position, in that order; show also displays the dialog. Clicks go through the inherited handler,
 * which calls the listener and then dismisses after a delay.
 */
package com.jalmezo.viewsdk.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.jalmezo.viewsdk.R;
import com.jalmezo.viewsdk.dialog.model.DialogItem;
import com.jalmezo.viewsdk.dialog.view.OverseaDialogListIconItem;

import java.util.List;

public class ChooserDialogs extends SingleChoiceDialogs {
    public ChooserDialogs(Context context) {
        super(context);
    }

    public static ChooserDialogs create(Context context, List<DialogItem> items, int checkedPosition, CharSequence title, final OnItemChosenListener listener) {
        ChooserDialogs chooserDialogs = new ChooserDialogs(context);
        IconAdapter adapter = new IconAdapter(context, items);
        chooserDialogs.setTitleWithDivider(title);
        chooserDialogs.listView.setAdapter(adapter);
        chooserDialogs.applyListTitleStyle();
        chooserDialogs.setItemSelectListener(listener);
        chooserDialogs.setCheckedPosition(checkedPosition);
        return chooserDialogs;
    }

    public static ChooserDialogs show(Context context, List<DialogItem> items, int checkedPosition, CharSequence title, final OnItemChosenListener listener) {
        ChooserDialogs chooserDialogs = create(context, items, checkedPosition, title, listener);
        chooserDialogs.show();
        return chooserDialogs;
    }

    private static class IconAdapter extends ArrayAdapter<DialogItem> {
        private LayoutInflater inflater;

        public IconAdapter(Context context, List items) {
            // The resource id -1 is not used by getView, which inflates rows from its own layout.
            super(context, -1, items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DialogItem item = getItem(position);
            // A null entry in the list yields no row view.
            if (item == null) return null;
            View v = convertView;
            // A recycled view is reused, and a new row is inflated only when none is offered.
            if (v == null) {
                v = createItemView(parent);
            }
            // Binding happens only when the row is an icon item view; any other view is returned
            // as it is.
            if (v instanceof OverseaDialogListIconItem) {
                ((OverseaDialogListIconItem) v).bindItem(item);
            }

            return v;
        }

        private View createItemView(ViewGroup parent) {
            return inflater.inflate(R.layout.talpaossdk_dialog_icon_singlechoice_item, parent, false);
        }
    }
}
