/*
 * Places one child per adapter item evenly on a circle around the view's center, turned so the
 * selected index sits at the top. setAdapter builds all the children and wires each tap to select.
 * select stores the index, requests a new layout and tells the listener. setOnMenuSelectedListener
 * reports the stored selection at once, so setInitSelection has to be called before it for that
 * report to carry the right item.
 */
package funny.song.equalizer.music.player.view;

import android.app.DialogFragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A wheel of menu items laid out on a circle; a tap on an item selects it.
 */
public class WheelLayout extends FrameLayout {
    private WheelAdapter adapter;
    private OnMenuSelectedListener listener;
    private DialogFragment dialogFragment;
    private int selection;

    public static abstract class WheelAdapter {
        public abstract int getCount();

        public abstract View getView(View itemView, int position);
    }

    public interface OnMenuSelectedListener {
        void onItemSelected(WheelLayout picker, View view, int position);

        void onItemSelectedName(int position);
    }

    public WheelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The dialog the wheel sits in. */
    public void setDialogFragment(DialogFragment fragment) {
        dialogFragment = fragment;
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        // Each view is built with no view to reuse and added in adapter order. Child index
        // therefore equals adapter position, which select and onLayout both rely on.
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View item = adapter.getView(null, i);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    select(position);
                }
            });
            addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setInitSelection(int position) {
        selection = position;
    }

    /** Reports the current selection at once, as the wheel's setup. */
    public void setOnMenuSelectedListener(OnMenuSelectedListener listener) {
        this.listener = listener;
        // The bounds check skips the first report when the selection lies past the children, as it
        // does before setAdapter has run.
        if (listener != null && selection < getChildCount()) {
            listener.onItemSelected(this, getChildAt(selection), selection);
        }
    }

    private void select(int position) {
        selection = position;
        // requestLayout makes onLayout run again with the new selection, which turns the wheel.
        requestLayout();
        if (listener != null) {
            // The name callback fires before the view callback.
            listener.onItemSelectedName(position);
            listener.onItemSelected(this, getChildAt(position), position);
        }
    }

    /** Places the items on a circle, the selected one at the top. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        int centerX = (right - left) / 2;
        int centerY = (bottom - top) / 2;
        // The radius is three quarters of the smaller half-size, so items stay inside the view.
        int radius = Math.min(centerX, centerY) * 3 / 4;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Example with 4 items and selection 1: item 1 gets -π/2 (top, since y grows
            // downward), item 2 gets 0 (right), item 3 gets π/2 (bottom) and item 0 gets -π
            // (left). With no children the loop never runs, so there is no division by zero.
            double angle = 2 * Math.PI * (i - selection) / count - Math.PI / 2;
            // Subtracting half the measured size centers the child on its point of the circle.
            int x = centerX + (int) (radius * Math.cos(angle)) - child.getMeasuredWidth() / 2;
            int y = centerY + (int) (radius * Math.sin(angle)) - child.getMeasuredHeight() / 2;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
