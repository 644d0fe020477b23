// Stand-in for the MIUI Folme animation library's common style code: the target views, and the listener calls of a run that ends at once.
package miuix.animation.controller;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import miuix.animation.AnimTarget;
import miuix.animation.IStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.listener.TransitionListener;

abstract class FolmeBase implements IStyle {
    private final List<AnimTarget<View>> mTargets = new ArrayList<>();

    FolmeBase(View... views) {
        for (View view : views) {
            addTarget(view);
        }
    }

    final void addTarget(View view) {
        if (view == null) {
            return;
        }
        for (AnimTarget<View> target : mTargets) {
            if (target.getTargetObject() == view) {
                return;
            }
        }
        mTargets.add(new AnimTarget<>(view));
    }

    final List<View> targetViews() {
        List<View> views = new ArrayList<>();
        for (AnimTarget<View> target : mTargets) {
            View view = target.getTargetObject();
            if (view != null) {
                views.add(view);
            }
        }
        return views;
    }

    /** Animations end at once here: each listener hears the begin and the end in one go. */
    static void runListeners(Object toTag, AnimConfig... configs) {
        for (AnimConfig config : configs) {
            if (config == null) {
                continue;
            }
            for (TransitionListener listener : config.getListeners()) {
                listener.onBegin(toTag);
                listener.onComplete(toTag);
            }
        }
    }

    @Override
    public void clean() {
        mTargets.clear();
    }

    @Override
    public void cancel() {
    }
}
