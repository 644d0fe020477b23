/*
 * Press-feedback animations that scale a view's X and Y together: shrink on press, grow back to
 * full size on release, or a shrink-then-grow pulse with an end callback. The public entry points
 * act only on non-null clickable views and clamp out-of-range targets to the 0.98 default. They
 * then hand off to private helpers that build and start ObjectAnimators. Each animation starts
 * from the view's current scale, so a release during a shrink grows from wherever the shrink had
 * reached.
 */
package com.xiaomi.appuniverse.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.OvershootInterpolator;

public class AnimatorUtil {
    private static final String TAG = AnimatorUtil.class.getSimpleName();
    /**
     * Duration in milliseconds for the single-step shrink and grow animations.
     */
    public static final int ANIM_SPEED = 400;
    /**
     * Overshoot tension 3.0 carries the view past its target scale before it settles; this one
     * shared instance is used by both single-step helpers.
     */
    public static OvershootInterpolator interpolator = new OvershootInterpolator(3.0F);

    private static final float SCALE_END = 0.98F;

    /**
     * Animates from the current scale to scaleEnd over ANIM_SPEED; errors are logged, not thrown.
     */
    private static void fromBigToSmall(View v, float scaleEnd) {
        try {
            PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", v.getScaleX(), scaleEnd);
            PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", v.getScaleY(), scaleEnd);
            ObjectAnimator valueAnimator = ObjectAnimator.ofPropertyValuesHolder(v, scaleXHolder, scaleYHolder)
                    .setDuration(ANIM_SPEED);
            valueAnimator.setInterpolator(interpolator);
            valueAnimator.start();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Plays two 150 ms steps in sequence with the default interpolator: current scale to scaleEnd,
     * then scaleEnd to 1. The callback runs from the set's onAnimationEnd, which the framework
     * also calls after a cancel.
     */
    private static void fromBigToSmallToBig(View v, float scaleEnd, AnimatorCallBack animatorCallBack) {
        try {
            PropertyValuesHolder shrinkScaleXHolder = PropertyValuesHolder.ofFloat("scaleX", v.getScaleX(), scaleEnd);
            PropertyValuesHolder shrinkScaleYHolder = PropertyValuesHolder.ofFloat("scaleY", v.getScaleY(), scaleEnd);
            ObjectAnimator smallAnimator = ObjectAnimator.ofPropertyValuesHolder(v, shrinkScaleXHolder, shrinkScaleYHolder)
                    .setDuration(150);

            PropertyValuesHolder growScaleXHolder = PropertyValuesHolder.ofFloat("scaleX", scaleEnd, 1f);
            PropertyValuesHolder growScaleYHolder = PropertyValuesHolder.ofFloat("scaleY", scaleEnd, 1f);
            ObjectAnimator bigAnimator = ObjectAnimator.ofPropertyValuesHolder(v, growScaleXHolder, growScaleYHolder)
                    .setDuration(150);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(smallAnimator).before(bigAnimator);

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (animatorCallBack != null) {
                        animatorCallBack.onAnimationEnd();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animatorSet.start();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns the view to scale 1 from whatever scale it has now.
     */
    private static void fromSmallToBig(View v) {
        try {
            PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", v.getScaleX(), 1F);
            PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", v.getScaleY(), 1F);
            ObjectAnimator valueAnimator = ObjectAnimator.ofPropertyValuesHolder(v, scaleXHolder, scaleYHolder)
                    .setDuration(ANIM_SPEED);
            valueAnimator.setInterpolator(interpolator);
            valueAnimator.start();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public static void startAnimDown(View v) {
        startAnimDown(v, SCALE_END);
    }

    public static void startAnimDownAndUp(View v, AnimatorCallBack animatorCallBack) {
        startAnimDownAndUp(v, SCALE_END, animatorCallBack);
    }

    /**
     * Same guard as the shrink methods: null or non-clickable views are ignored.
     */
    public static void startAnimUp(View v) {
        if (v != null && v.isClickable()) {
            fromSmallToBig(v);
        }
    }

    /**
     * A scaleEnd outside 0..1 is replaced by 0.98; for example 1.2 becomes 0.98, while exactly 0
     * or 1 is kept.
     */
    public static void startAnimDown(View v, float scaleEnd) {
        if (v != null && v.isClickable()) {
            if (scaleEnd > 1 || scaleEnd < 0) {
                scaleEnd = SCALE_END;
            }
            fromBigToSmall(v, scaleEnd);

        }
    }

    /**
     * Same clamping as startAnimDown; the callback may be null.
     */
    public static void startAnimDownAndUp(View v, float scaleEnd, AnimatorCallBack animatorCallBack) {
        if (v != null && v.isClickable()) {
            if (scaleEnd > 1 || scaleEnd < 0) {
                scaleEnd = SCALE_END;
            }
            fromBigToSmallToBig(v, scaleEnd, animatorCallBack);

        }
    }

    /**
     * Called when the whole shrink-and-grow sequence ends.
     */
    public interface AnimatorCallBack {
        void onAnimationEnd();
    }
}
