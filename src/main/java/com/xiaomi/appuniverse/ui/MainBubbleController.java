/*
 * Decides which floating hint bubbles a page shows and hands each one to
 * BubbleQueuePresenter.tryEnqueue. configBubble resolves the page's PageConfig and waits until the
 * search view is attached to a window. It then builds the search, voice-search and tab bubbles on
 * the main thread, in that order. configCheckInBubble resolves the config itself and falls back to
 * a default BubbleInfo from CheckInView. The protected builders read their BubbleInfo from the
 * stored pageConfig, so one of the two public methods must set it first, and a bubble is enqueued
 * only when its text is present.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.view.View;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.BubbleInfo;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.ui.bubble.BubbleQueuePresenter;
import com.xiaomi.appuniverse.ui.bubble.CornerArrowedFloatBubble;
import com.xiaomi.appuniverse.ui.bubble.EdgeArrowedFloatBubble;
import com.xiaomi.appuniverse.ui.bubble.FloatBubble;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

public class MainBubbleController {
    private static final String TAG = "MainBubbleController";
    /**
     * Replaced on every configBubble or configCheckInBubble call; the protected builders read it
     * and have no fallback of their own.
     */
    private PageConfig pageConfig;

    public static void clearAllBubbles() {
        BubbleQueuePresenter.clearAllBubbles();
    }

    public void configBubble(final Activity activity, final int index, final View search, final View rootView, final ITabView tabView, final View voice) {
        // A BaseActivity supplies its own page config; any other Activity gets the global
        // PageConfig.get().
        pageConfig = ((activity instanceof BaseActivity) ? ((BaseActivity) activity).getPageConfig() : PageConfig.get());
        search.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Removing the listener on its first attach means one configBubble call builds the
                // bubbles once, even if the view later detaches and reattaches; waiting for attach
                // lets the isShown checks below see the view in its window.
                search.removeOnAttachStateChangeListener(this);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // This order is the order in which the bubbles are offered to the
                        // presenter's queue: search, then voice search, then tab.
                        configSearchBubble(activity, search, rootView);
                        configVoiceSearchBubble(activity, voice);
                        configTabBubble(activity, index, tabView);
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View view) {

            }
        });
    }

    public void configCheckInBubble(Activity activity, View anchor) {
        if (!anchor.isShown()) {
            return;
        }

        this.pageConfig = activity instanceof BaseActivity ? ((BaseActivity) activity).getPageConfig() : PageConfig.get();
        BubbleInfo info = pageConfig.checkInBubbleInfo;
        // Empty text counts as missing here, so the CheckInView default replaces it; if that
        // default is null too, no bubble is shown.
        if (info == null || TextUtils.isEmpty(info.getText())) {
            info = CheckInView.Companion.getDefaultBubbleInfo();
            if (info == null) {
                return;
            }
        }

        FloatBubble bubble = new EdgeArrowedFloatBubble()
                .setTag("check_in")
                .setVisualTarget(anchor)
                .setClickTarget(anchor)
                .setDelayedClickThrough(false)
                .setCancelable(false)
                .setIgnoreMarkDone(true)
                .setIgnoreClick(true)
                .setDirection(2)
                .addRule(3)
                .setDefaultBubbleIcon(activity.getResources().getDrawable(R.drawable.checkin_default_bubble_icon))
                .readBubbleInfo(info)
                .setShowDotView(false)
                .setCorner(3)
                .addRule(7);
        BubbleQueuePresenter.tryEnqueue(bubble, activity);
    }

    protected void configSearchBubble(Activity activity, View search, View rootView) {
        if (!search.isShown()) {
            return;
        }
        BubbleInfo bubbleInfo = pageConfig.searchBubbleInfo;
        // Only null text is rejected, so an empty string still builds a bubble, unlike the
        // voice-search and check-in checks that use TextUtils.isEmpty.
        if (bubbleInfo != null && bubbleInfo.getText() != null) {
            // setVisualTarget gets the search view, while setClickTarget gets rootView rather than
            // the search view.
            FloatBubble bubble = new CornerArrowedFloatBubble()
                    .setTag("search")
                    .setVisualTarget(search)
                    .setClickTarget(rootView)
                    .setDirection(3)
                    .setCorner(0).addRule(11)
                    .addRule(6)
                    .readBubbleInfo(bubbleInfo);
            BubbleQueuePresenter.tryEnqueue(bubble, activity);
        }

    }

    protected void configTabBubble(Activity activity, int index, ITabView view) {
        // Unlike the other builders there is no isShown check here; the bubble's tag is the tab's
        // tag from pageConfig, converted with String.valueOf.
        BubbleInfo bubbleInfo = pageConfig.getTabInfo(index).getBubbleInfo();
        if (bubbleInfo != null && bubbleInfo.getText() != null) {
            FloatBubble bubble = new EdgeArrowedFloatBubble()
                    .setTag(String.valueOf(pageConfig.getTabTagFromIndex(index)))
                    .setDelayedClickThrough(false)
                    .setDirection(0)
                    .addRule(2)
                    .readBubbleInfo(bubbleInfo);
            // The index picks the corner and rule: index 2 and above gets corner 3 with rule 7,
            // indices 0 and 1 get corner 1 with rule 5; e.g. index 3 takes the first branch.
            if (index > 1) {
                bubble.setCorner(3);
                bubble.addRule(7);

            } else {
                bubble.setCorner(1);
                bubble.addRule(5);
            }
            BubbleQueuePresenter.tryEnqueue(bubble, activity);
        }


    }

    protected void configVoiceSearchBubble(Activity activity, View voiceSearchView) {
        if (!voiceSearchView.isShown()) {
            return;
        }
        BubbleInfo bubbleInfo = pageConfig.voiceSearchBubbleInfo;
        if (bubbleInfo == null || TextUtils.isEmpty(bubbleInfo.getText())) {
            return;
        }
        // Same direction, corner and rules as the check-in bubble, but cancelable, and without the
        // check-in bubble's ignore flags or default icon.
        FloatBubble bubble = new EdgeArrowedFloatBubble()
                .setTag("voice_search")
                .setVisualTarget(voiceSearchView)
                .setClickTarget(voiceSearchView)
                .setDelayedClickThrough(false)
                .setCancelable(true)
                .setDirection(2)
                .addRule(3)
                .readBubbleInfo(bubbleInfo)
                .setShowDotView(false)
                .setCorner(3)
                .addRule(7);
        BubbleQueuePresenter.tryEnqueue(bubble, activity);

    }
}
