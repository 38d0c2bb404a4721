/*
 * Drives a collapsible song-list header card inside a CoordinatorLayout by rewriting the card's
 * layout height between a minimum and a maximum. Nested scrolls from a RecyclerView with a
 * LinearLayoutManager resize the header directly and consume the matching part of the scroll.
 * Flings, the release of a drag and expandHeader animate the height with one shared OverScroller,
 * whose Y value is the height, through runnables posted once per animation frame. Every height
 * change goes through setHeaderHeight, which also fades and resizes the cover image, subtitle and
 * edit controls.
 */
package funny.song.equalizer.music.player.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.OverScroller;
import android.widget.TextView;

import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.cardview.CardView;
import funny.song.equalizer.music.player.utils.MathUtil;

import java.lang.ref.WeakReference;

public class SongListHeaderBehavior extends CoordinatorLayout.Behavior {
    /**
     * Pixel heights the header moves between. minHeight adds the density-scaled double corner size
     * to the min-height dimension.
     */
    private int maxHeight;
    private int minHeight;
    private int contentPadding;
    /**
     * Shared by every animation in this class. Each gesture or animation force-finishes it first,
     * so only one height animation runs at a time.
     */
    private OverScroller scroller;
    /**
     * Built lazily on first use and then reused, so it keeps the card and layout params it was
     * first given.
     */
    private FlingRunnable flingRunnable;
    private SettleRunnable settleRunnable;

    private ImageView coverImage;
    private View subTitleContainer;

    private View editContainer;
    private TextView nameText;
    private TextView countText;


    private int scrollDuration = 400;
    private OnScrollFinishListener scrollListener;

	/**
	 * -1 means the edit container's full height has not been captured yet. It is captured on the
	 * first height update.
	 */
	private int editContainerBaseHeight = -1;
    /**
     * The max height minus the image size. Subtracting it from the header height gives a cover of
     * exactly the image size at max height.
     */
    private int coverInset = 0;

    private boolean scrollEnabled = true;
    /**
     * Refreshed on every layout pass. These are weak references, so they do not keep the views
     * alive; expandHeader and cancelAnimations do nothing until a layout has set them.
     */
    WeakReference<CardView> cardRef;
    WeakReference<CoordinatorLayout> layoutRef;

    public SongListHeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = context.getResources();
        maxHeight = resources.getDimensionPixelOffset(R.dimen.songlist_topview_max_height);
        float scale = resources.getDisplayMetrics().density;
        float headerMinHeight =  resources.getDimensionPixelSize(R.dimen.songlist_topview_min_height);
        float minShadowSize = (resources.getDimensionPixelSize(R.dimen.card_corner_size) *2 );
        // only the corner part is scaled by density
        minHeight = (int) (scale * minShadowSize + headerMinHeight);
        contentPadding = resources.getDimensionPixelSize(R.dimen.card_content_padding_for_toplist);
        scroller = new OverScroller(context);
        coverInset = resources.getDimensionPixelOffset(R.dimen.songlist_topview_max_height) - resources.getDimensionPixelSize(R.dimen.card_view_image_wh);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // The child must be a CardView, or the cast throws.
        return layoutHeader(parent, (CardView) child, layoutDirection);
    }

    public boolean layoutHeader(CoordinatorLayout parent, CardView child, int layoutDirection)
    {
        // The references are stored before the default layout so expandHeader can reach the
        // current views afterwards.
        layoutRef = new WeakReference<>(parent);
        cardRef = new WeakReference<>(child);
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                       @NonNull View child, @NonNull View directTargetChild, @NonNull View target,
                                       int nestedScrollAxes, int type) {
        return onStartScroll(coordinatorLayout, (CardView)child, directTargetChild, target, nestedScrollAxes, type);
    }

    public boolean onStartScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                @NonNull CardView child, @NonNull View directTargetChild, @NonNull View target,
                                int nestedScrollAxes, int type){
        // Nested scrolling starts only for a RecyclerView target whose first item is fully visible
        // while scrolling is enabled. The target's layout manager must be a LinearLayoutManager,
        // or the cast throws.
        boolean started = false;
        if (target instanceof RecyclerView) {
            //the recyclerview's layout managger should be linearlayoutmanager
            RecyclerView targetRv = (RecyclerView) target;
            LinearLayoutManager lm = (LinearLayoutManager) targetRv.getLayoutManager();
            int firstPosition = lm.findFirstCompletelyVisibleItemPosition();
            // A new touch stops any running height animation, even when the scroll is not
            // accepted.
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
            }
            started = (firstPosition == 0 && scrollEnabled);
        }
        return started;

    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                   @NonNull View child, @NonNull View target, int type) {
        settleHeader(coordinatorLayout, (CardView)child, target, type);
    }

    public void settleHeader(@NonNull CoordinatorLayout coordinatorLayout,
                             @NonNull CardView child, @NonNull View target, int type){
        // When the drag ends, the header animates to whichever bound is nearer; see
        // settleToTarget.
        super.onStopNestedScroll(coordinatorLayout, child, target, type);
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        CoordinatorLayout.LayoutParams lp =
                (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        settleToTarget(coordinatorLayout, child, lp.height, lp);
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                  @NonNull View child, @NonNull View target, int dx, int dy,
                                  @NonNull int[] consumed, int type) {
        consumeScroll(coordinatorLayout, (CardView)child, target, dx, dy, consumed, type);
    }

    public void consumeScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                 @NonNull CardView child, @NonNull View target, int dx, int dy,
                                 @NonNull int[] consumed, int type){
        if (scrollEnabled) {
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
            }
            if (target instanceof RecyclerView) {
                RecyclerView targetRv = (RecyclerView) target;
                LinearLayoutManager lm = (LinearLayoutManager) targetRv.getLayoutManager();
                int firstPosition = lm.findFirstCompletelyVisibleItemPosition();

                CoordinatorLayout.LayoutParams lp =
                        (CoordinatorLayout.LayoutParams) child.getLayoutParams();
                int currHeight = lp.height;

                // dy is positive when content moves up. Subtracting it shrinks the header for
                // upward scrolls and grows it for downward ones.
                int desHeight = currHeight - dy;
                // scroll up
                if (dy > 0) {
                    if (currHeight >= minHeight) {
                        // Example: with currHeight 300, dy 150 and minHeight 200, desHeight
                        // becomes 150, is clamped to 200, and 100 is consumed. The other 50 is
                        // left for the list. At minHeight nothing is consumed, so the list scrolls
                        // normally.
                        if (desHeight <= minHeight) {//scroll to minHeight
                            desHeight = minHeight;
                        }
                        setHeaderHeight(child, lp, desHeight);
                        consumed[1] = (currHeight - desHeight);
                    }
                } else if (dy < 0) {// scroll down
                    if (currHeight <= maxHeight) {
                        // The header grows only while the list shows its first item fully, so
                        // pulling down mid-list scrolls the list first.
                        if (firstPosition == 0) {
                            if (desHeight > maxHeight) {
                                desHeight = maxHeight;
                            }
                            setHeaderHeight(child, lp, desHeight);
                            // The whole dy is reported as consumed even when desHeight was clamped
                            // at maxHeight, so the list does not move while the header is at or
                            // near full size.
                            consumed[1] = dy;
                        }

                    }
                }
            }
        }
    }

    @Override
    public boolean onNestedFling(@NonNull CoordinatorLayout coordinatorLayout,
                                 @NonNull View child, @NonNull View target, float velocityX, float velocityY,
                                 boolean consumed) {
        return onNestedFlingHandled(coordinatorLayout, (CardView)child, target, velocityX, velocityY, consumed);
    }

    public boolean onNestedFlingHandled(@NonNull CoordinatorLayout coordinatorLayout,
                                 @NonNull CardView child, @NonNull View target, float velocityX, float velocityY,
                                 boolean consumed){

        // Always returns false, so the fling is never consumed at this stage.
        return false;
    }

    @Override
    public boolean onNestedPreFling(@NonNull CoordinatorLayout coordinatorLayout,
                                    @NonNull View child, @NonNull View target, float velocityX, float velocityY) {
        return onPreFling(coordinatorLayout, (CardView)child, target, velocityX, velocityY);
    }

    public boolean onPreFling(@NonNull CoordinatorLayout coordinatorLayout,
                                    @NonNull CardView child, @NonNull View target, float velocityX, float velocityY){
        // Any fling, whatever its speed, animates to the bound in its direction. Returning true
        // consumes the fling so the list does not fling as well. The target is cast to
        // RecyclerView unchecked, so the fling must come from one.
        boolean handled = false;
        if (scrollEnabled) {
            RecyclerView targetRv = (RecyclerView) target;
            LinearLayoutManager lm = (LinearLayoutManager) targetRv.getLayoutManager();
            int firstPosition = lm.findFirstCompletelyVisibleItemPosition();
            // Flings are taken over only while the list's first item is fully visible.
            if (firstPosition == 0) {
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }
                CoordinatorLayout.LayoutParams lp =
                        (CoordinatorLayout.LayoutParams) child.getLayoutParams();
                if (flingRunnable == null) {
                    flingRunnable = new FlingRunnable(coordinatorLayout, child, lp);
                }
                int currHeight = lp.height;
                if (velocityY > 0) { // scroll up
                    // No animation starts if the header already sits at the target bound, and
                    // handled stays false.
                    if (currHeight != minHeight) {
                        int desHeight = minHeight;
                        int duration = scrollDuration;
                        // The scroller runs on height values in Y: it starts at the current height
                        // and moves by the signed difference down to desHeight.
                        scroller.startScroll(0, currHeight, 0, desHeight - currHeight, duration);
                        ViewCompat.postOnAnimation(child, flingRunnable);
                        handled = true;
                    }
                } else if (velocityY < 0) { // scroll down
                    if (currHeight != maxHeight) {
                        int desHeight = maxHeight;
                        int duration = scrollDuration;
                        scroller.startScroll(0, currHeight, 0, desHeight - currHeight, duration);
                        ViewCompat.postOnAnimation(child, flingRunnable);
                        handled = true;

                    }
                }
            }
        }
        return handled;
    }

    /**
     * Drives the expandHeader animation. Unlike FlingRunnable, it notifies the scroll listener
     * once the scroller finishes.
     */
    private class SettleRunnable implements Runnable {

        private final CoordinatorLayout layout;
        private final CardView card;
        CoordinatorLayout.LayoutParams layoutParams;

        SettleRunnable(CoordinatorLayout layout, CardView card, CoordinatorLayout.LayoutParams lp) {
            this.layout = layout;
            this.card = card;
            this.layoutParams = lp;
        }

        @Override
        public void run() {
            if (card != null && scroller != null) {
                if (scroller.computeScrollOffset()) {
                    // computeScrollOffset has just advanced the scroller, so getCurrY is this
                    // frame's header height.
                    int targetTopHeight = Math.abs(scroller.getCurrY());
                    setHeaderHeight(card, layoutParams, targetTopHeight);
                    // The runnable reposts itself for the next frame until the scroller reports it
                    // has finished or been force-finished.
                    ViewCompat.postOnAnimation(card, this);
                } else {
                    if (scrollListener != null) {
                        scrollListener.onScrollFinished();
                    }
                }
            }
        }
    }

    /**
     * Applies the scroller's current height each frame for flings and post-drag settling, and
     * reposts itself while the scroller runs. It never calls the finish listener.
     */
    private class FlingRunnable implements Runnable {

        private final CoordinatorLayout layout;
        private final CardView card;
        CoordinatorLayout.LayoutParams layoutParams;

        FlingRunnable(CoordinatorLayout layout, CardView card, CoordinatorLayout.LayoutParams lp) {
            this.layout = layout;
            this.card = card;
            this.layoutParams = lp;
        }

        @Override
        public void run() {
            if (card != null && scroller != null) {
                if (scroller.computeScrollOffset()) {
                    int targetTopHeight = Math.abs(scroller.getCurrY());
                    setHeaderHeight(card, layoutParams, targetTopHeight);
                    ViewCompat.postOnAnimation(card, this);
                }
            }
        }
    }

    private void settleToTarget(CoordinatorLayout coordinatorLayout,
                                CardView header, int currHeight, CoordinatorLayout.LayoutParams lp){
        if(!scroller.isFinished()){
            scroller.forceFinished(true);
        }
        int desHeight;
        int duration = scrollDuration;
        // The threshold is the midpoint between the bounds. Example: with max 600 and min 200 it
        // is 400, so a height of 401 expands to 600 and 400 collapses to 200.
        if (currHeight > (maxHeight - minHeight) / 2 + minHeight) {
            desHeight = maxHeight;
            scroller.startScroll(0, currHeight, 0, desHeight - currHeight, duration);
        } else {
            desHeight = minHeight;
            scroller.startScroll(0, currHeight, 0, desHeight - currHeight, duration);
        }
        // This reuses the cached runnable, which still holds the card and params from its first
        // creation.
        if(flingRunnable == null){
            flingRunnable = new FlingRunnable(coordinatorLayout, header, lp);
        }
        ViewCompat.postOnAnimation(header, flingRunnable);
    }

    private void setHeaderHeight(@NonNull CardView header, CoordinatorLayout.LayoutParams lp, int topHeight) {
        lp.height = topHeight;
        // Reassigning the params requests a new layout, which lets dependent views such as the
        // list behavior react to the new height.
        header.setLayoutParams(lp);
        updateChildrenForHeight(header, topHeight);
    }

    private void updateChildrenForHeight(CardView child, int height){
        // The child views are looked up once, the first time the height changes. coverImage being
        // null marks the lookup as not yet done.
        if(coverImage == null) {
            coverImage = (ImageView) child.findViewById(R.id.iv_cover);
            subTitleContainer = child.findViewById(R.id.subTitleContainer);
            editContainer = child.findViewById(R.id.editContainer);
            nameText = (TextView) child.findViewById(R.id.songlistName);
            countText = (TextView) child.findViewById(R.id.tvCount);
        }
        int page1Height = maxHeight - minHeight;
	    // This is the fraction of the collapsible range the header currently fills. The cover
	    // fades in as the header grows while the subtitle fades out, so the two cross-fade.
	    float alpha = MathUtil.fraction(1F * height - minHeight, page1Height);
        subTitleContainer.setAlpha(1F - alpha);
        coverImage.setAlpha(alpha);
        FrameLayout.LayoutParams coverLp = (FrameLayout.LayoutParams) coverImage.getLayoutParams();
        // The cover stays square and shrinks one pixel per pixel of header height.
        coverLp.width = height - coverInset;
        coverLp.height = height - coverInset;
        coverLp.gravity = Gravity.CENTER_VERTICAL;
        coverImage.setLayoutParams(coverLp);
        if(editContainerBaseHeight == -1){
            editContainerBaseHeight = editContainer.getHeight();
        }
        int containerHeight = editContainer.getHeight();
        int containerMinHeight = editContainer.getMinimumHeight();
        // The edit controls fade with the edit container's own current height relative to its
        // minimum height and its first-captured height. This height comes from the container's
        // layout, not from the height argument.
        if(containerHeight >= containerMinHeight){
            alpha = MathUtil.fraction(1F * containerHeight -  containerMinHeight,
                    editContainerBaseHeight - containerMinHeight);
            // Visibility is set only when it changes, which avoids redundant calls on every frame.
            if(editContainer.getVisibility() != View.VISIBLE){
                editContainer.setVisibility(View.VISIBLE);
                nameText.setVisibility(View.VISIBLE);
                countText.setVisibility(View.VISIBLE);
            }
            editContainer.setAlpha(alpha);
            nameText.setAlpha(alpha);
            countText.setAlpha(alpha);
        }else {
            // Below the container's minimum height, the controls are hidden once; the alpha check
            // skips repeat work on later frames.
            if(editContainer.getAlpha() != 0F) {
                editContainer.setAlpha(0F);
                nameText.setAlpha(0F);
                countText.setAlpha(0F);
                editContainer.setVisibility(View.INVISIBLE);
                nameText.setVisibility(View.INVISIBLE);
                countText.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setScrollEnabled(boolean enabled){
        // While disabled, nested scrolls, pre-scroll consumption and flings leave the header
        // alone. Calling expandHeader still works.
        scrollEnabled = enabled;
    }

    /**
     * Animates the header to maxHeight over 200 ms using the views stored at the last layout. If
     * the header is already at or above maxHeight, the listener is told at once and no animation
     * starts.
     */
    public void expandHeader(){
        if (layoutRef != null && layoutRef.get() != null
                && cardRef != null && cardRef.get() != null) {
            CoordinatorLayout.LayoutParams lp =
                    (CoordinatorLayout.LayoutParams) cardRef.get().getLayoutParams();
            int currHeight = lp.height;
            if(currHeight >= maxHeight) {
                if (scrollListener != null) {
                    scrollListener.onScrollFinished();
                }
                return;
            }
            int desHeight = maxHeight;
            int duration = 200;
            scroller.startScroll(0, currHeight, 0, desHeight - currHeight, duration);
            // A new SettleRunnable is made on each call, so cancelAnimations removes only the
            // latest one.
            settleRunnable = new SettleRunnable(layoutRef.get(), cardRef.get(), lp);
            ViewCompat.postOnAnimation(cardRef.get(), settleRunnable);
        }
    }

    public void cancelAnimations(){
        // This stops the scroller first, so a runnable that still runs finds no offset to apply.
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        if(cardRef != null){
            CardView card = cardRef.get();
            if(card != null){
                if(settleRunnable != null){
                    card.removeCallbacks(settleRunnable);
                }

                if(flingRunnable != null){
                    card.removeCallbacks(flingRunnable);
                }
            }
        }
    }

    public void setOnScrollFinishListener(OnScrollFinishListener listener) {
        scrollListener = listener;
    }

    /**
     * Only SettleRunnable and expandHeader's early return call onScrollFinished; flings and
     * settling do not.
     */
    public interface OnScrollFinishListener {
        // called when animation finished.
        void onScrollFinished();
    }
}
