/*
 * List dialog that keeps one row checked. It puts the list in single choice mode and marks an
 * initial position. On a click it calls the listener and dismisses 360 ms later rather than at
 * once. The delayed dismiss first checks that the host is still alive and the dialog still
 * showing, since either may have changed during the delay.
 */
package com.jalmezo.viewsdk.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalmezo.viewsdk.R;

public class SingleChoiceDialogs extends ListDialog implements AdapterView.OnItemClickListener {


    public SingleChoiceDialogs(Context context) {
        super(context);
    }

    @Override
    public void initListView() {
        super.initListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    public void setCheckedPosition(int pos) {
        // A negative position, such as -1, leaves every row unchecked. setSelection also scrolls
        // the list to the checked row.
        if (pos > -1) {
            listView.setItemChecked(pos, true);
            listView.setSelection(pos);
        }
    }

    public static SingleChoiceDialogs create(Context context, CharSequence[] items, CharSequence title, int checkedPosition, final OnItemChosenListener listener) {
        SingleChoiceDialogs dialog = new SingleChoiceDialogs(context);
        ArrayAdapter<CharSequence> adapter = new ChoiceAdapter(context, R.layout.talpaossdk_dialog_singlechoice_item, android.R.id.text1, items);
        dialog.setTitleWithDivider(title);
        dialog.listView.setAdapter(adapter);
        dialog.applyListTitleStyle();
        dialog.setItemSelectListener(listener);
        dialog.setCheckedPosition(checkedPosition);
        return dialog;
    }

    public static SingleChoiceDialogs show(Context context, CharSequence[] items, CharSequence title, int checkedPosition, final OnItemChosenListener listener) {
        SingleChoiceDialogs dialog = create(context, items, title, checkedPosition, listener);
        // An exception thrown by show is printed and swallowed, and the dialog is still returned.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != itemSelectListener) {
            itemSelectListener.onItemSelected(position, parent.getAdapter().getItem(position));
        }
        dismissDelayed();
    }

    public void dismissDelayed() {
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After the delay, dismisses only if there is a context, the host activity is
                // neither finishing nor destroyed, and the dialog is still showing.
                if (context != null && !isHostFinished() && isShowing()) {
                    dismiss();
                }
            }
        }, 360);
    }

    private boolean isHostFinished() {
        // A context that is not an Activity counts as still alive.
        if (!(context instanceof Activity)) {
            return false;
        }
        return ((Activity) context).isFinishing()
                || ((Activity) context).isDestroyed();
    }

    private static class ChoiceAdapter extends ArrayAdapter<CharSequence> {

        public ChoiceAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * Stable ids equal to the position let the list track the checked row by id as well as by
         * position.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
