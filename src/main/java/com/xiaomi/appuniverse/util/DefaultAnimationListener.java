package com.xiaomi.appuniverse.util;

import android.view.animation.Animation;

/**
 * An Animation.AnimationListener that does nothing, so a subclass overrides only the events it
 * needs.
 */
public abstract class DefaultAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
