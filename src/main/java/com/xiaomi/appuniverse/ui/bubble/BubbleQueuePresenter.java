/*
 * Keeps one presenter per Activity in a static map, each with a first-in-first-out queue of
 * pending bubbles and a set of bubbles on screen. A bubble is shown only when nothing else is
 * showing and the activity is resumed, so at most one bubble is on screen at a time. tryEnqueue
 * adds a bubble and tries to show it at once. The listener attached in showNext sends clicks to
 * onClick, which logs analytics, may click through to the target, and then calls onBubbleDone.
 * onBubbleDone removes the bubble and posts the next showNext. A lifecycle callback, registered
 * when the class loads, cancels bubbles on destroy and retries showing on resume.
 */
package com.xiaomi.appuniverse.ui.bubble;

import android.app.Activity;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.BaseActivityLifecycleCallbacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class BubbleQueuePresenter {
    private static final String TAG = "BubbleQueuePresenter";
    /**
     * Fraction of a bubble's animation duration to wait before a delayed click-through; a 600 ms
     * animation gives a 300 ms delay.
     */
    protected static final float ANIMATION_NEXT_STEP_FACTOR = 0.5f;
    /**
     * Milliseconds to wait after an activity resumes before trying to show a queued bubble.
     */
    protected static final long ACTIVITY_ANIMATION_DURATION = 400;
    /**
     * Entries are created lazily by getInstance and removed in onActivityDestroyed or
     * clearAllBubbles.
     */
    protected static final Map<Activity, BubbleQueuePresenter> sPresenterMap = new HashMap<>();
    private static BaseActivityLifecycleCallbacks activityCallback = new BaseActivityLifecycleCallbacks() {
        @Override
        public void onActivityDestroyed(Activity activity) {
            BubbleQueuePresenter presenter = sPresenterMap.get(activity);
            if (presenter != null) {
                // Cancels every bubble still on screen before the presenter is dropped; queued
                // bubbles go away with the presenter.
                for (FloatBubble floatBubble : presenter.showingBubbles) {
                    floatBubble.cancel();
                }
                sPresenterMap.remove(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            BubbleQueuePresenter presenter = sPresenterMap.get(activity);
            if (presenter != null) {
                // showNext needs a resumed activity, so bubbles queued while the activity was
                // paused are picked up here.
                presenter.showNextDelayed(ACTIVITY_ANIMATION_DURATION);
            }
        }
    };
    /**
     * Holds at most one bubble, because showNext only runs when this set is empty; copy-on-write
     * lets the destroy loop iterate while onBubbleDone removes entries.
     */
    protected Set<FloatBubble> showingBubbles = new CopyOnWriteArraySet<>();
    /**
     * Kept in arrival order; showNext always takes index 0.
     */
    protected List<FloatBubble> queueingBubbles = new CopyOnWriteArrayList<>();
    protected Activity activity;

    static {
        ActivityMonitor.registerCallback(activityCallback);
    }

    protected BubbleQueuePresenter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Removes every presenter, so the next getInstance for any activity starts with empty
     * collections.
     */
    public static void clearAllBubbles() {
        sPresenterMap.clear();
    }

    public static BubbleQueuePresenter getInstance(Activity activity) {
        BubbleQueuePresenter presenter = sPresenterMap.get(activity);
        if (presenter == null) {
            presenter = new BubbleQueuePresenter(activity);
            sPresenterMap.put(activity, presenter);
        }

        return presenter;
    }

    public static void tryEnqueue(FloatBubble bubble, Activity activity) {
        // Bubbles for an inactive activity are dropped, not queued.
        if (!ActivityMonitor.isActive(activity)) {
            return;
        }

        BubbleQueuePresenter presenter = getInstance(activity);

        // A bubble already showing or queued is ignored, so enqueuing it twice is harmless.
        if (!presenter.showingBubbles.contains(bubble) &&
                !presenter.queueingBubbles.contains(bubble)) {
            if (bubble.hasDone()) {
                return;
            }

            presenter.queueingBubbles.add(bubble);
            // Shows the bubble at once only if nothing is showing and the activity is resumed;
            // otherwise it waits in the queue.
            presenter.showNext();
        }
    }

    public Set<FloatBubble> getShowingBubbles() {
        return showingBubbles;
    }

    public void onBubbleDone(FloatBubble floatBubble) {
        // Detaching the listener stops later taps on this bubble from reaching onClick a second
        // time.
        floatBubble.setOnInteractListener(null);
        showingBubbles.remove(floatBubble);
        queueingBubbles.remove(floatBubble);
        // Posts to the main thread rather than calling showNext directly, so the next bubble
        // appears after the current call returns.
        showNextDelayed(0);
    }

    protected void onClick(final FloatBubble bubble, final boolean needClickTargrt) {
        AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "bubble",
                AnalyticParams.commonParams().add("pos",
                        bubble.getTag())
                        .addExt("onTarget", needClickTargrt));
        // With a delay, click-through and removal both wait, so the bubble stays counted as
        // showing until the runnable runs.
        if (bubble.shouldDelayClickThrough()) {
            MarketApp.runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    if (needClickTargrt) {
                        bubble.clickThrough();
                    }
                    onBubbleDone(bubble);
                }
            }, (long) (bubble.getAnimationDuration() * ANIMATION_NEXT_STEP_FACTOR));
        } else {
            if (needClickTargrt) {
                bubble.clickThrough();
            }
            onBubbleDone(bubble);
        }
    }

    protected void showNext() {
        if (showingBubbles.isEmpty() && !queueingBubbles.isEmpty() &&
                ActivityMonitor.isResumed(activity)) {
            // Moves the head of the queue into the showing set before show(), keeping the
            // one-at-a-time rule.
            FloatBubble nextBubble = queueingBubbles.remove(0);
            showingBubbles.add(nextBubble);

            nextBubble.setOnInteractListener(new FloatBubble.OnInteractListener() {
                @Override
                public void onClickBubble(FloatBubble bubble) {
                    onClick(bubble, false);
                }

                @Override
                public void onClickTarget(FloatBubble bubble) {
                    onClick(bubble, true);
                }
            });

            nextBubble.show();

            AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "bubble",
                    AnalyticParams.commonParams().add("pos",
                            nextBubble.getTag()));
        }
    }

    protected void showNextDelayed(long delay) {
        // Always posts, even with a zero delay, so showNext runs on the main thread.
        MarketApp.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                showNext();
            }
        }, delay);
    }
}
