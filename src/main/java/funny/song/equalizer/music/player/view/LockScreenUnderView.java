/*
 * Turns a horizontal swipe on this view into sliding a separate move view rightwards while the
 * background fades. At the end of the swipe it either slides the move view to the right boundary
 * and signals a handler, or springs it back. onTouchEvent feeds events to a VelocityTracker and
 * calls dragTo while the finger moves and finishDrag on release, and finishDrag starts
 * animateSlide. The move view, screen width and handler must be set through the setters before
 * touches arrive. Once an unlocking slide starts, all further touches are ignored.
 */
package funny.song.equalizer.music.player.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import funny.song.equalizer.music.player.utils.Logger;

public class LockScreenUnderView extends View {

    private String tag = "LockScreenUnderView";

    /**
     * This must be non-zero, because it divides the background alpha and scales the 40% unlock
     * threshold.
     */
    private float screenWidth;//屏幕宽度，即右边界

    private float startX;//开始移动的x轴坐标
    /**
     * Created lazily by the first event of a gesture and recycled on UP or CANCEL.
     */
    private VelocityTracker velocityTracker = null;//速度监测器
    private View moveView;//需要左右移动的view

    /**
     * Set when a second finger touches; it then stops dragging and makes the final UP skip
     * finishDrag, since POINTER_UP has already settled the drag.
     */
    private boolean actionPointerUp = false;
    private boolean animating = false;
    /**
     * Set true when an unlocking slide starts; nothing in this class clears it, so every later
     * touch is ignored.
     */
    private boolean touchLocked = false;

    /**
     * Receives message code 1 when an unlock slide ends, so it must be set before then.
     */
    private Handler mainHandler;

    public interface UpdateSlideLockHintInterface {
        void onSlideStart();
    }

    /**
     * Called on every ACTION_DOWN that gets past the touch lock.
     */
    UpdateSlideLockHintInterface slideLockHintListener;

    /**
     * 设置更新意图隐藏的接口
     */
    public void setUpdateSlideLockHintInterface(UpdateSlideLockHintInterface
                                                         updateSlideLockHintInterface) {
        this.slideLockHintListener = updateSlideLockHintInterface;
    }

    /**
     * 设置屏幕的宽度,即右边界.
     */
    public void setScreenWidth(float width) {
        this.screenWidth = width;
    }

    /**
     * 设置执行锁屏动作的Handler
     */
    public void setMainHandler(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    /**
     * 设置需要操作的View
     */
    public void setMoveView(View view) {
        this.moveView = view;
    }

    public LockScreenUnderView(Context context) {
        super(context);
    }

    public LockScreenUnderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LockScreenUnderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LockScreenUnderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are still consumed while locked, because the method returns true either way.
        if (!touchLocked) {
            if (velocityTracker == null)
                velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(event);
            final int action = event.getActionMasked();
            float nx = event.getX();
            Logger.debug(tag, "onTouchEvent: mStartX=" + startX + "; nx=" + nx + "; action = " +
                    action);
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Logger.debug(tag, "ACTION_UP: mActionPointerUp=" + actionPointerUp + " mStartX="
                            + startX + "; nx=" + nx);
                    if (!actionPointerUp) {
                        // Units of 1000 give pixels per second for pointer id 0; only a rightward
                        // speed above 2700 counts as fast.
                        velocityTracker.computeCurrentVelocity(1000);
                        Logger.debug("LockScreenUnderView", "mVelocityTracker.getXVelocity(0) = " +
                                velocityTracker.getXVelocity(0));
                        boolean fast = velocityTracker.getXVelocity(0) > 2700;
                        finishDrag(nx, fast);
                    } else {
                        actionPointerUp = false;
                    }
                    velocityTracker.recycle();
                    velocityTracker = null;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    actionPointerUp = true;
                    Logger.debug(tag, "ACTION_POINTER_DOWN: mStartX=" + startX + "; nx=" + nx);
                    break;
                // When either finger of a two-finger touch lifts, the drag is settled at once at
                // pointer index 0's x.
                case MotionEvent.ACTION_POINTER_UP:
                    actionPointerUp = true;
                    Logger.debug(tag, "ACTION_POINTER_UP: mStartX=" + startX + "; nx=" + nx);
                    velocityTracker.computeCurrentVelocity(1000);
                    Logger.debug("LockScreenUnderView", "mVelocityTracker.getXVelocity(0) = " +
                            velocityTracker.getXVelocity(0));
                    boolean fast = velocityTracker.getXVelocity(0) > 2700;
                    finishDrag(nx, fast);
                    break;
                case MotionEvent.ACTION_DOWN:
                    startX = nx;
                    // This is View's own onAnimationEnd hook, not the ObjectAnimator listener in
                    // animateSlide.
                    onAnimationEnd();
                    if (slideLockHintListener != null)
                        slideLockHintListener.onSlideStart();
                    Logger.debug(tag, "ACTION_DOWN: mStartX=" + startX + "; nx=" + nx);
                    // fall through
                case MotionEvent.ACTION_MOVE:
                    // Falling through from DOWN, nx equals startX, so the move view resets to
                    // translation 0 and the background alpha to 200.
                    if (!actionPointerUp) {
                        dragTo(nx);
                        Logger.debug(tag, "ACTION_MOVE: mStartX=" + startX + "; nx=" + nx);
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private void dragTo(float left) {
        float nx = left - startX;
        // Only rightward drags move the view; a finger left of startX pins it at 0.
        if (nx < 0)
            nx = 0;
        moveView.setTranslationX(nx);
        // Alpha falls linearly from 200 at translation 0 to 0 at screenWidth; for example, 540 of
        // 1080 gives 100.
        if (this.getBackground() != null) {
            this.getBackground().setAlpha((int) ((screenWidth - (moveView.getTranslationX())) /
                    screenWidth * 200));
        }
    }

    private void finishDrag(float x, boolean isFastScroll) {
        // Either a fast fling or a drag beyond 40% of screenWidth unlocks; on a 1080 px width, 40%
        // is 432 px. A shorter rightward drag springs back, and a drag of zero or less does
        // nothing because dragTo already left translation at 0.
        if (isFastScroll || (x - startX) > screenWidth * 0.4) {
            // This target translation puts the view's left edge at screenWidth; with left 0 and
            // width 1080 it is 1080.
            float disX = screenWidth - moveView.getLeft();
            animateSlide(disX, true);//下一屏
        } else if (x - startX > 0) {
            // A translation of minus left puts the view's left edge at x 0 in its parent; with
            // left 0 that is simply 0.
            int disX = -moveView.getLeft();
            animateSlide(disX, false);//保持原状
        }
    }

    /**
     * Animates translationX to disX and recomputes the background alpha each frame as dragTo does.
     * An unlock slide takes 300 ms and a spring-back takes 350 ms. touchLocked is set before the
     * animator starts, so no new drag can interrupt an unlock.
     */
    private void animateSlide(float disX, final boolean isUnlock) { /*care disX: moveView.setTranslationX
    (disX)的值*/
        touchLocked = isUnlock;
        ObjectAnimator animator = ObjectAnimator.ofFloat(moveView, "translationX", disX);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (LockScreenUnderView.this.getBackground() != null) {
                    LockScreenUnderView.this.getBackground().setAlpha((int) ((screenWidth - (moveView.getTranslationX())) / screenWidth * 200));
                }
            }
        });
        if (!isUnlock)
            animator.setDuration(350).start();
        else {
            animator.setDuration(300).start();
        }
        animating = true;
        // Only an unlock slide notifies mainHandler when it ends; a spring-back just clears
        // animating.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (isUnlock) {
                    mainHandler.obtainMessage(1).sendToTarget();
                    super.onAnimationEnd(animation);
                }
            }
        });
    }
}
