/*
 * Sizes and positions a RecyclerView under the song-list header, the view whose id is songlistTop,
 * within a CoordinatorLayout. Each time the header's height changes, updateChildPosition moves the
 * list to sit just under it, overlapping the header's content padding and a gap. That gap grows to
 * headerGap as the header collapses. measureChild makes the list tall enough to fill the space
 * below the collapsed header, using the gapOffset left by the last position update.
 */
package funny.song.equalizer.music.player.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.utils.MathUtil;

import java.util.List;

public class SongListRecycleBehavior extends CoordinatorLayout.Behavior {
    private int maxHeight;
    private int minHeight;
    private int contentPadding;
    private int headerGap;
    /**
     * Recomputed in updateChildPosition and read by measureChild. It is 0 with the header fully
     * expanded and headerGap when it is fully collapsed.
     */
    int gapOffset = 0;

    public SongListRecycleBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        float scale = context.getResources().getDisplayMetrics().density;
        contentPadding = context.getResources().getDimensionPixelSize(R.dimen.card_content_padding_for_toplist);
        maxHeight = context.getResources().getDimensionPixelOffset(R.dimen.songlist_topview_max_height);
        float headerMinHeight =  context.getResources().getDimensionPixelSize(R.dimen.songlist_topview_min_height);
        float minShadowSize = (context.getResources().getDimensionPixelSize(R.dimen.card_corner_size) * 2);
        // only the corner part is scaled by density
        minHeight = (int) (scale * minShadowSize + headerMinHeight);
        headerGap = context.getResources().getDimensionPixelOffset(R.dimen.divider_header_gap);
    }

   @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The list is tied to the header only, so the header's layout changes trigger
        // onDependentViewChanged.
        return checkHeaderDependency(parent, (RecyclerView)child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updateChildPosition(parent, (RecyclerView) child, dependency);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        return layoutChild(parent, (RecyclerView)child, layoutDirection);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec,
                                  int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        return measureChild(parent, (RecyclerView) child, parentWidthMeasureSpec,
                widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                       @NonNull View child, @NonNull View directTargetChild, @NonNull View target,
                                       int nestedScrollAxes, int type) {
       return startNestedScroll(coordinatorLayout, (RecyclerView)child, directTargetChild, target, nestedScrollAxes, type);
    }

    public boolean checkHeaderDependency(CoordinatorLayout parent, RecyclerView child, View dependency){
        return isHeader(dependency);
    }

    public boolean measureChild(CoordinatorLayout parent, RecyclerView child, int parentWidthMeasureSpec,
                                int widthUsed, int parentHeightMeasureSpec, int heightUsed){
        // Without a header among the dependencies, false is returned and CoordinatorLayout
        // measures the list itself.
        final View header = findHeader(parent.getDependencies(child));
        if (header != null) {
            final int availableHeight = View.MeasureSpec.getSize(parentHeightMeasureSpec);
            final int height;
            CoordinatorLayout.LayoutParams lp = ((CoordinatorLayout.LayoutParams)header.getLayoutParams());
            // The height is sized for the collapsed header, plus the padding and gap the list is
            // shifted up by. Example: available 1000, minHeight 200, topMargin 0, padding 16,
            // gapOffset 0 gives 816.
            height = availableHeight - minHeight - lp.topMargin + contentPadding + gapOffset;
            final int heightMeasureSpec =
                    View.MeasureSpec.makeMeasureSpec(
                            height,
                            View.MeasureSpec.getMode(parentHeightMeasureSpec));
            parent.onMeasureChild(
                    child, parentWidthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed);
            return true;
        }

        return false;
    }

    public boolean layoutChild(CoordinatorLayout parent, RecyclerView child, int layoutDirection){
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    public boolean startNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                     @NonNull RecyclerView child, @NonNull View directTargetChild, @NonNull View target,
                                     int nestedScrollAxes, int type){
        final View header = findHeader(coordinatorLayout.getDependencies(child));
        if (header != null) {
            final int height = header.getHeight();
            RecyclerView targetRv = (RecyclerView) child;
            LinearLayoutManager lm = (LinearLayoutManager) targetRv.getLayoutManager();
            int firstPosition = lm.findFirstCompletelyVisibleItemPosition();
            // Returns true only when the header is fully collapsed and the list's first item is
            // not fully visible.
            if (height == minHeight && firstPosition != 0) {
                return true;
            }

        }
        return false;
    }

    public boolean updateChildPosition(CoordinatorLayout parent, RecyclerView child, View dependency){
        final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)
                dependency.getLayoutParams();

        // The layout params height is used rather than getHeight, so the list follows each height
        // written by the header behavior before the next layout.
        int headerHeight = lp.height;
        // gapOffset scales linearly with the collapse. For example, with headerGap 20 and the
        // header halfway between its bounds, it is 10.
        float alpha = MathUtil.fraction(1F * headerHeight - minHeight, maxHeight - minHeight);
        gapOffset = (int)((1F - alpha) * headerGap);

        // place the list right below the header, overlapping its padding and the gap
        int offset =  headerHeight + lp.topMargin - contentPadding - gapOffset;
        child.setY(offset);
        // Returning true tells CoordinatorLayout the list's position changed.
        return true;
    }

    private View findHeader(List<View> views) {
        // Returns the first matching view, or null when there is none.
        for (int i = 0, z = views.size(); i < z; i++) {
            View view = views.get(i);
            if (isHeader(view)) {
                return view;
            }
        }
        return null;
    }

    private boolean isHeader(View view) {
        return view != null && view.getId() == R.id.songlistTop;
    }

}
