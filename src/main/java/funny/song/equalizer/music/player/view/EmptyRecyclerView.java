/*
 * Keeps the visibility of the list, emptyView and emptyHint in step with the adapter's row count.
 * An observer on the current adapter reruns updateEmptyViews on changes, inserts and removals, and
 * setAdapter and setEmptyViews also rerun it. The input text is read only at those moments, so a
 * text change alone switches nothing until the adapter next reports.
 */
package funny.song.equalizer.music.player.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * A RecyclerView that shows an empty view in place of a list with no rows: emptyView when the
 * search input holds text (nothing found), emptyHint when it is blank.
 */
public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;
    private View emptyHint;
    private EditText input;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyViews();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyViews();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyViews();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Detaches the observer from the old adapter so that later changes to it no longer toggle
        // these views.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        updateEmptyViews();
    }

    public void setEmptyViews(View emptyView, View emptyHint, EditText input) {
        this.emptyView = emptyView;
        this.emptyHint = emptyHint;
        this.input = input;
        updateEmptyViews();
    }

    private void updateEmptyViews() {
        if (emptyView == null || emptyHint == null) {
            return;
        }
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        boolean typed = input != null && !TextUtils.isEmpty(input.getText());
        emptyView.setVisibility(empty && typed ? VISIBLE : GONE);
        emptyHint.setVisibility(empty && !typed ? VISIBLE : GONE);
        // Once both views are set, exactly one of the three views shows: for example, no rows with
        // blank input shows only emptyHint.
        setVisibility(empty ? GONE : VISIBLE);
    }
}
