/*
 * Queues Runnables passed to runAfterFirstDraw until the host reports its first draw, having
 * registered as a listener in onActivityCreated. onFirstDraw sets isFirstDrawed, runs the queue in
 * order and then clears it, and later actions skip the queue. Each action is posted through
 * ThreadUtils.runOnMainThread inside a FragmentLifecycle.Runnable bound to this fragment.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/** Fragment that defers its actions until the window's first draw. */
abstract public class DelayInitableFragment extends RestoreIgnorableFragment
        implements WindowFirstDrawListener {
    private List<Runnable> pendingActions = new ArrayList<>();
    protected boolean isFirstDrawed;

    private void exeutePendingActions() {
        for (Runnable action : pendingActions) {
            runAction(action);
        }
        pendingActions.clear();
    }

    private void runAction(Runnable action) {
        ThreadUtils.runOnMainThread(
                new FragmentLifecycle.Runnable(this) {
                    @Override
                    protected void doWork() {
                        action.run();
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context().addFirstDrawListener(this);
    }

    @Override
    public void onFirstDraw() {
        isFirstDrawed = true;
        exeutePendingActions();
    }

    protected final void runAfterFirstDraw(final Runnable action) {
        if (isFirstDrawed) {
            runAction(action);
        } else {
            pendingActions.add(action);
        }
    }
}
