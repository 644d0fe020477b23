/*
 * Checks how far a fragment and its activity have progressed through an ordered set of states, and
 * runs deferred work only when that level is reached. isStateAtLeast tests in order whether the
 * fragment is added and not detached, and whether the activity is active, in the foreground and
 * resumed. It returns true as soon as the requested level is covered and false at the first failed
 * test. Runnable holds the fragment weakly and lets run call doWork only when the check passes.
 */
package com.xiaomi.appuniverse.ui;

import androidx.annotation.IntDef;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.xiaomi.appuniverse.util.ActivityMonitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

public class FragmentLifecycle {

    @IntDef(value = {State.INITIALIZED, State.ATTACHED, State.CREATED, State.STARTED, State.RESUMED})
    @Retention(RetentionPolicy.SOURCE)
    private @interface LegalState {
    }

    /**
     * Values rise with progress, so comparisons with <= mean "at least this state".
     */
    public static class State {
        // Fragment被创建但还没Attach到FragmentManager
        public static final int INITIALIZED = 0;
        // Fragment已经attach到FragmentManager
        public static final int ATTACHED = 1;
        // Activity处于活动状态
        public static final int CREATED = 2;
        // Activity在前台
        public static final int STARTED = 3;
        // Activity已resume
        public static final int RESUMED = 4;
    }

    public static boolean isStateAtLeast(Fragment fragment, @LegalState int state) {
        // 1. Initialized
        if (!fragment.isAdded() || fragment.isDetached()) {
            return false;
        }
        // Example: for STARTED (3), 3 > 1 and 3 > 2 lead on to the active and foreground checks,
        // then 3 <= 3 returns true without checking resumed.
        if (state <= State.ATTACHED) {
            return true;
        }
        FragmentActivity activity = fragment.getActivity();
        // 2. Attached
        if (!ActivityMonitor.isActive(activity)) {
            return false;
        }
        if (state <= State.CREATED) {
            return true;
        }
        // 3. Created
        if (!ActivityMonitor.isForeground(activity)) {
            return false;
        }
        if (state <= State.STARTED) {
            return true;
        }
        // 4. Started
        if (!ActivityMonitor.isResumed(activity)) {
            return false;
        }
        // Any value above RESUMED gives false even for a resumed activity.
        return state <= State.RESUMED;
    }

    public static abstract class Runnable implements java.lang.Runnable {
        private WeakReference<Fragment> fragmentRef;
        private int requiredState;

        public Runnable(Fragment fragment) {
            // With no state given, the activity only needs to be active.
            this(fragment, State.CREATED);
        }

        public Runnable(Fragment fragment, int requiredState) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.requiredState = requiredState;
        }

        protected abstract void doWork();

        @Override
        public void run() {
            Fragment fg = fragmentRef.get();
            // A fragment that has been garbage-collected still lets doWork run, so doWork must not
            // assume the fragment exists.
            if (fg == null || isStateAtLeast(fg, requiredState)) {
                doWork();
            }
        }
    }
}
