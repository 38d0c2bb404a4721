/*
 * Bottom dialog whose content is a list. A click passes the position and the adapter's item at it
 * to the listener, when one is set, and then dismisses at once.
 */
package com.jalmezo.viewsdk.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalmezo.viewsdk.R;

public class ListDialog extends BaseDialog implements AdapterView.OnItemClickListener {
    protected OnItemChosenListener itemSelectListener;
    public ListView listView;

    public ListDialog(Context context) {
        super(context, R.layout.talpaossdk_list_bottom_dialog);
        initListView();
    }

    /**
     * Runs from the constructor once the base dialog is built; SingleChoiceDialogs overrides it to
     * add single choice mode.
     */
    public void initListView() {
        listView = (ListView) findViewById(R.id.talpaossdk_dialog_listview);
        listView.setOnItemClickListener(this);
    }

    public void setItemSelectListener(OnItemChosenListener selectListener) {
        this.itemSelectListener = selectListener;
    }

    /**
     * Left empty, so list dialogs get no minimum height from the base constructor.
     */
    @Override
    public void setContentMinHeight(View parentPanel, int paddingTop, int paddingBottom) {

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != itemSelectListener) {
            itemSelectListener.onItemSelected(position, parent.getAdapter().getItem(position));
        }
        dismiss();
    }
}
