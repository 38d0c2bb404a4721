/*
 * Animates a switch toggle. Each start builds a fresh group of ValueAnimators and plays them
 * together. One of them sends an overshooting progress value to a ProgressListener, and the others
 * write background, icon and thumb alpha, press scale and slide offset into fields that the
 * getters expose. Those fields survive between runs, so a toggle that interrupts an earlier one
 * starts its animators from the values already reached. isAnimating follows the whole set through
 * its callbacks, and cancel, endAnimation and clearUpdateListeners act on whatever start built
 * last.
 */
package com.jalmezo.viewsdk.customeswitch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;

public class SwitchAnimator {

    /**
     * Receives only the scale animator's values, which leave the 0 to 1 range: up to 1.1 when
     * turning on and down to -0.1 when turning off.
     */
    interface ProgressListener {
        void onProgress(float progress);
    }

    /**
     * Latest animated values. Only the update listeners write them, and they are read both by the
     * getters and as starting points for the next start; all begin at 0.
     */
    private int mCurBgAlpha;
    private int mCurIconAlpha;
    private int mCurThumbAlpha;
    private float mCurPressScale;
    private float mCurSlideOffset;

    /**
     * Rebuilt on each start and null before the first one, which is why clearUpdateListeners
     * checks each of them; the slide offset animator is built only on runs that turn the switch
     * on.
     */
    private ValueAnimator mScaleAnimator = null;
    private AnimatorSet mPressReleaseSet = null;
    private ValueAnimator mPressAnim = null;
    private ValueAnimator mReleaseAnim = null;
    private ValueAnimator mBgAlphaAnim = null;
    private ValueAnimator mIconAlphaAnim = null;
    private ValueAnimator mSlideOffsetAnimator;
    private ValueAnimator mThumbAlphaAnimator;
    private ProgressListener mAnimListener;
    private AnimatorSet mAnimatorSet = null;
    /**
     * Set by the set's start callback and cleared on cancel or end.
     */
    private boolean mAnimating = false;

    /**
     * The order of building matters: createPressAndReleaseAnimatorSet also builds mIconAlphaAnim,
     * which playTogether needs. The slide offset animator joins only on the on path, so when
     * turning off the slide offset keeps its last value.
     */
    public void start(float fromProgress, boolean isOn,
                      ProgressListener listener) {

        // Kept in a field because the scale animator's update listener reads it on every frame.
        mAnimListener = listener;

        selectScaleAnimator(fromProgress, isOn);
        createPressAndReleaseAnimatorSet(isOn);
        mAnimatorSet = new AnimatorSet();
        buildThumbAlphaAnimator(isOn);

        if (isOn) {
            createSlideOffsetAnimator();
            mAnimatorSet.playTogether(mScaleAnimator, mPressReleaseSet,
                    mThumbAlphaAnimator, mSlideOffsetAnimator, mIconAlphaAnim);
        } else {
            mAnimatorSet.playTogether(mScaleAnimator, mPressReleaseSet, mThumbAlphaAnimator, mIconAlphaAnim);
        }

        // Attached to the whole set, so mAnimating covers the span from the set's start until its
        // last child ends, start delays included.
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mAnimating = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mAnimating = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimating = false;
            }
        });

        mAnimatorSet.start();
    }

    private void selectScaleAnimator(float fromProgress, boolean isOn) {

        if (isOn) {
            createScaleInAnimator(fromProgress);
        } else {
            createScaleOutAnimator(fromProgress);
        }
    }

    /**
     * The keyframes are spread evenly over 580 ms after a 100 ms delay, with the interpolator
     * applied across the whole run. From 0 the values are 0, 1, 1.1, 1, so progress reaches 1 a
     * third of the way in, overshoots and settles; a start of 0.4 gives 0.4, 1, 1.1, 1, and a
     * negative start first passes through 0.
     */
    private void createScaleInAnimator(float progress) {

        if (progress < 0) {
            mScaleAnimator = createProgressAnimator(580, 100, progress,
                    0f, 1f, 1.1f, 1f);
        } else if (progress == 0) {
            mScaleAnimator = createProgressAnimator(580, 100, 0f, 1f, 1.1f, 1f);
        } else {
            mScaleAnimator = createProgressAnimator(580, 100, progress, 1f, 1.1f, 1f);
        }
    }

    /**
     * Mirror of the scale-in path over 540 ms with no delay. From 1 the values are 1, 0, -0.1, 0;
     * a start of 0.6 gives 0.6, 0, -0.1, 0, and a start above 1 first passes through 1.
     */
    private void createScaleOutAnimator(float progress) {

        if (progress > 1f) {
            mScaleAnimator = createProgressAnimator(540, 0, progress, 1f, 0f, -0.1f, 0f);
        } else if (progress == 1f) {
            mScaleAnimator = createProgressAnimator(540, 0, 1f, 0f, -0.1f, 0f);
        } else {
            mScaleAnimator = createProgressAnimator(540, 0, progress, 0f, -0.1f, 0f);
        }
    }

    /**
     * Only animators from this builder forward values to mAnimListener, and the null check covers
     * a start given a null listener. A delay of 0 skips setStartDelay.
     */
    private ValueAnimator createProgressAnimator(int duration, int delay, float... values) {

        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.setDuration(duration);
        if (delay > 0) {
            animator.setStartDelay(delay);
        }

        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mAnimListener != null) {
                    mAnimListener.onProgress((Float) animation.getAnimatedValue());
                }
            }
        });

        return animator;
    }

    /**
     * When turning on, the press runs first, and then the background fade and the release run
     * together. When turning off, the background alpha runs alongside the whole press-then-release
     * chain. The build calls must come first because the sets take the animator fields as they
     * stand at that moment.
     */
    private void createPressAndReleaseAnimatorSet(boolean isOn) {

        buildPressAndReleaseAnimator(isOn);
        buildAlphaAnimator(isOn);

        AnimatorSet followSet = new AnimatorSet();
        mPressReleaseSet = new AnimatorSet();
        if (isOn) {
            followSet.playTogether(mBgAlphaAnim, mReleaseAnim);
            mPressReleaseSet.playSequentially(mPressAnim, followSet);
        } else {
            followSet.playSequentially(mPressAnim, mReleaseAnim);
            mPressReleaseSet.playTogether(mBgAlphaAnim, followSet);
        }
    }

    private void buildPressAndReleaseAnimator(boolean isOn) {

        createPressAnimator();
        createReleaseAnimator(isOn);
    }

    /**
     * Press grows the scale to 1.1 in 200 ms. It starts from mCurPressScale when a prior run left it
     * at 1 or above, otherwise from 1, including the initial 0.
     */
    private void createPressAnimator() {

        if (mCurPressScale >= 1f) {
            mPressAnim = createPressScaleAnimator(200, 0, mCurPressScale, 1.1f);
        } else {
            mPressAnim = createPressScaleAnimator(200, 0, 1f, 1.1f);
        }
    }

    /**
     * Release settles at 1, taking 180 ms when turning on and 140 ms when turning off. It is built
     * before the press runs, so mCurPressScale here is still the value from the previous run.
     */
    private void createReleaseAnimator(boolean isOn) {

        if (isOn) {
            if (mCurPressScale >= 1f) {
                mReleaseAnim = createPressScaleAnimator(180, 0, mCurPressScale, 1f);
            } else {
                mReleaseAnim = createPressScaleAnimator(180, 0, 1.1f, 1f);
            }
        } else {
            if (mCurPressScale >= 1f) {
                mReleaseAnim = createPressScaleAnimator(140, 0, mCurPressScale, 1f);
            } else {
                mReleaseAnim = createPressScaleAnimator(140, 0, 1.1f, 1f);
            }
        }
    }

    /**
     * Writes mCurPressScale, read through getPressScale; this is separate from the progress sent to
     * the listener.
     */
    private ValueAnimator createPressScaleAnimator(int duration, int delay, float... values) {

        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.setDuration(duration);
        if (delay > 0) {
            animator.setStartDelay(delay);
        }
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurPressScale = (Float) animation.getAnimatedValue();
            }
        });

        return animator;
    }

    /**
     * Each alpha starts from its current value unless that value is 0. Turning on fades the
     * background to 0 in 180 ms, restarting from 255 when it is already 0, and raises the icon to
     * 255 in 200 ms. Turning off brings the background to 255 in 180 ms and, after a 200 ms delay,
     * fades the icon to 0 over 380 ms, from 255 when it is already 0.
     */
    private void buildAlphaAnimator(boolean isOn) {

        if (isOn) {

            if (mCurBgAlpha > 0) {
                mBgAlphaAnim = createBgAlphaAnimator(180, 0, mCurBgAlpha, 0);
            } else {
                mBgAlphaAnim = createBgAlphaAnimator(180, 0, 255, 0);
            }

            if (mCurIconAlpha > 0) {
                mIconAlphaAnim = createIconAlphaAnimator(200, 0,mCurIconAlpha,255);
            } else{
                mIconAlphaAnim = createIconAlphaAnimator(200, 0, 0,255);
            }
        } else {

            if (mCurBgAlpha > 0) {
                mBgAlphaAnim = createBgAlphaAnimator(180, 0, mCurBgAlpha, 255);
            } else {
                mBgAlphaAnim = createBgAlphaAnimator(180, 0, 0, 255);
            }

            if (mCurIconAlpha > 0) {
                mIconAlphaAnim = createIconAlphaAnimator(380,200,mCurIconAlpha,0);
            } else{
                mIconAlphaAnim = createIconAlphaAnimator(380, 200, 255,0);
            }
        }
    }

    private ValueAnimator createBgAlphaAnimator(int duration, int delay, int... values) {

        ValueAnimator animator = ValueAnimator.ofInt(values);
        animator.setDuration(duration);

        if (delay > 0) {
            animator.setStartDelay(delay);
        }
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurBgAlpha = (Integer) animation.getAnimatedValue();
            }
        });

        return animator;
    }

    private ValueAnimator createIconAlphaAnimator(int duration, int delay, int... values) {
        ValueAnimator animator = ValueAnimator.ofInt(values);
        animator.setDuration(duration);

        if (delay > 0) {
            animator.setStartDelay(delay);
        }
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurIconAlpha = (Integer) animation.getAnimatedValue();
            }
        });

        return animator;
    }

    /**
     * Turning on starts from the current thumb alpha, even 0, and reaches 255 over 360 ms after a
     * 100 ms delay. Turning off fades to 0 over 300 ms, from 255 when the thumb is already at 0.
     * This animator gets no interpolator of its own, so ValueAnimator's default applies.
     */
    private void buildThumbAlphaAnimator(boolean isOn) {

        if (isOn) {
            mThumbAlphaAnimator = createThumbAlphaAnimator(360, 100, mCurThumbAlpha, 255);
        } else if (mCurThumbAlpha > 0) {
            mThumbAlphaAnimator = createThumbAlphaAnimator(300, 0, mCurThumbAlpha, 0);
        } else {
            mThumbAlphaAnimator = createThumbAlphaAnimator(300, 0, 255, 0);
        }
    }

    private ValueAnimator createThumbAlphaAnimator(int duration, int delay, int... values) {
        ValueAnimator animator = ValueAnimator.ofInt(values);
        animator.setDuration(duration);
        if (delay > 0) {
            animator.setStartDelay(delay);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurThumbAlpha = (Integer) animation.getAnimatedValue();
            }
        });

        return animator;
    }

    /**
     * Runs from 1 down to 0 over 270 ms on an accelerating curve.
     */
    private void createSlideOffsetAnimator() {

        mSlideOffsetAnimator = ValueAnimator.ofFloat(1, 0);
        mSlideOffsetAnimator.setDuration(270);

        mSlideOffsetAnimator.setInterpolator(new AccelerateInterpolator());

        mSlideOffsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurSlideOffset = (Float) animation.getAnimatedValue();
            }
        });
    }

    /**
     * After this the fields and the progress listener stop changing, but the set's own listener
     * still updates mAnimating.
     */
    public void clearUpdateListeners() {
        if (mScaleAnimator != null) {
            mScaleAnimator.removeAllUpdateListeners();
        }

        if (mPressAnim != null) {
            mPressAnim.removeAllUpdateListeners();
        }

        if (mReleaseAnim != null) {
            mReleaseAnim.removeAllUpdateListeners();
        }

        if (mBgAlphaAnim != null) {
            mBgAlphaAnim.removeAllUpdateListeners();
        }

        if (mIconAlphaAnim != null) {
            mIconAlphaAnim.removeAllUpdateListeners();
        }

        if (mSlideOffsetAnimator != null) {
            mSlideOffsetAnimator.removeAllUpdateListeners();
        }

        if (mThumbAlphaAnimator != null) {
            mThumbAlphaAnimator.removeAllUpdateListeners();
        }
    }

    /**
     * Stops the animators where they are, so the fields keep their mid-run values as starting
     * points for the next start.
     */
    public void cancel() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
    }

    public boolean isAnimating() {
        return mAnimating;
    }

    /**
     * These return the values last written by the update listeners.
     */
    public int getBgAlpha() {
        return mCurBgAlpha;
    }

    public int getIconAlpha() {
        return mCurIconAlpha;
    }

    public int getThumbAlpha() {
        return mCurThumbAlpha;
    }

    public float getPressScale() {
        return mCurPressScale;
    }

    public float getSlideOffset() {
        return mCurSlideOffset;
    }

    /**
     * Ends every child at its final value and then drops the set. Nothing happens unless the set
     * reports running, and afterwards cancel has nothing to act on until the next start.
     */
    public void endAnimation() {
        if (mAnimatorSet != null && mAnimatorSet.isRunning()) {
            mAnimatorSet.end();
            mAnimatorSet = null;
        }
    }

}
