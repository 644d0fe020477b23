/*
 * Fades groups of views in or out over 500 ms with alpha animators, showing views before a fade-in
 * and hiding them after a fade-out. Every fade call with a non-empty array bumps a generation
 * counter. A fade-out's end callback checks that counter, so a fade-in that starts soon after a
 * fade-out keeps its views visible.
 */
package com.belralin.playersdk.videoplayer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import com.belralin.playersdk.videoplayer.util.ViewUtils;

/**
 * 显示或者隐藏控件
 */
public class ViewFader {

    /**
     * Always between 0 and 10; changed only by nextGeneration, and read by the fade-out end
     * callbacks.
     */
    private int generation;

    /**
     * 渐隐
     * @param views             渐隐的View
     * @param appear            true or false 显示或隐藏
     */
    public void fade(final View[] views, final boolean appear) {
        if (appear) {
            fadeIn(views);
        } else {
            fadeOut(views);
        }
    }

    /**
     * 渐隐显示控件
     */
    private void fadeIn(View[] views) {
        if (views == null || views.length == 0) {
            return;
        }

        // Bumping the counter here makes any pending fade-out callbacks skip hiding these views.
        nextGeneration();

        for (int i = 0; i < views.length; i++) {

            final View view = views[i];

            if (view == null) {
                continue;
            }
            ViewUtils.setVisible(view, true);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
            // Set after the view is made visible and before the animator starts, so the view
            // begins fully transparent.
            view.setAlpha(0);
            objectAnimator.setDuration(500);
            objectAnimator.start();
        }

    }

    /**
     * 渐隐消失控件
     */
    private void fadeOut(final View[] views) {
        if (views == null || views.length == 0) {
            return;
        }

        nextGeneration();
        // Captured for each call; every listener compares it with the live counter when its
        // animation ends.
        final int gen = generation;

        // Assumes each view has the same duration.
        for (int i = 0; i < views.length; i++) {

            final View view = views[i];

            if (view == null) {
                continue;
            }

            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
            objectAnimator.setDuration(500);
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // A different value means another fade started after this one, so hiding is
                    // skipped. Because the counter wraps after 10, only fades fewer than eleven
                    // calls apart can be told apart.
                    if (ViewFader.this.generation != gen) {
                        // Fading has already restarted. Ignore.
                        return;
                    }

                    ViewUtils.setVisible(view, false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            objectAnimator.start();
        }
    }

    private void nextGeneration() {
        ++generation;
        // Wraps 10 back to 0: starting from 9, the next values are 10, then 0, then 1.
        if (generation > 10) {
            generation = 0;
        }
    }
}
