/*
 * Runs a pull-down "second floor" entry above a page that has a bottom tab bar. create() builds
 * the controller only for a ProxyActivity whose page settings ask for it and whose wrapper has a
 * bottom tab. It wraps the anchor view in a SecondFloorPullDownView and starts a SupriseInfoLoader
 * request. The loaded model decides whether a timed auto guide is scheduled and when the next
 * refresh runs. Once startObservePullEvent() has registered this object, pull events arrive
 * through onStartPullDown, onPositionChange, onEndPullDown and onReset. A release past the
 * threshold either opens the model's redirect URI at once, or first shows a poster, slides the tab
 * UI away and then opens it.
 */
package com.xiaomi.appuniverse.business_ui.secondfloor;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.model.HostConfig;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.MainActivityWrapperWithBottomTab;
import com.xiaomi.appuniverse.ui.PagerTabsInfo;
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity;
import com.xiaomi.appuniverse.util.CallbackUtil;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.GlideUtil;
import com.xiaomi.appuniverse.util.LazyInitObject;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UIUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.ViewUtils;
import com.xiaomi.appuniverse.widget.BottomTabLayout;

import java.net.URISyntaxException;

public class SecondFloorController implements SupriseInfoLoader.SupriseInfoLoadedCallback, SecondFloorUIHandler, ISecondFloorController {
    /**
     * Preference key for the wall-clock millis when the auto guide last started; canShowAutoGuide
     * refuses to show it again until 86400000 ms (24 hours) have passed, so the limit holds across
     * app restarts.
     */
    private static final String PREF_LAST_AUTO_GUIDE_TIME = "last_second_floor_auto_guide_time";
    private static final String TAG = "SecondFloorController";
    /**
     * Fallback poster play time in milliseconds, used when the loaded drawable is not a
     * WebpDrawable or reports a play time of zero.
     */
    private static final int DEFAULT_PLAY_TIME =2000 ;
    /**
     * Cleared by disable() and by a pull while a surprise exists, set again by enable(); window
     * focus changes toggle it through create().
     */
    private boolean autoGuideEnabled = true;
    /**
     * The three auto guide anchors are looked up by id in create(); canShowAutoGuide requires all
     * of them to be non-null.
     */
    private View autoGuideAnchorView;
    private View autoGuideAnchorView2;
    private View autoGuideAnchorView3;
    private MainActivityWrapperWithBottomTab bottomTab;
    /**
     * True from onStartPullDown until onReset; the auto guide is blocked while it is set.
     */
    private boolean isPulling;
    private LayoutInflater layoutInflater;
    private String pageTag;
    private ViewGroup parent;
    private View pullDownAnchorView;
    private SecondFloorPullDownView pullView;
    /**
     * Index into tabInfo of the selected sub page, read by isCurrentSubTagDisabled.
     */
    private int selectedSubIndex;
    private PagerTabsInfo tabInfo;

    /**
     * Set when a pull starts while the model has a surprise and never cleared in this class, so
     * the auto guide stays off for the rest of this controller's life.
     */
    private boolean isSupprisePulled = false;
    /**
     * Starts as the shared default model so methods can read it before the first load;
     * onSupriseInfoLoaded replaces it.
     */
    private SupriseModel model = SupriseModel.sDefault;
    /**
     * Construction time; tryShowAutoGuide measures the model's auto guide delay from this moment.
     */
    private long createTime = System.currentTimeMillis();
    /**
     * Last index reported by the bottom tab listener; the auto guide only shows on tab 0.
     */
    private int selectedBottomIndex = 0;
    /**
     * False while a poster preload is in flight; the 3000 ms watchdog in preLoaderPoster checks
     * it.
     */
    private boolean isResourceFinish = false;

    /**
     * Built on the first get() with whatever pullDownGuideViewCreator holds at that moment, then
     * added to parent; a replacement creator set after the first access has no effect.
     */
    private LazyInitObject<PullDownGuideView> pullDownGuideView = new LazyInitObject<PullDownGuideView>() {
        @Override
        protected PullDownGuideView init() {
            PullDownGuideView pullDownGuideView = pullDownGuideViewCreator.createView(parent);
            parent.addView(pullDownGuideView);
            return pullDownGuideView;
        }
    };

    /**
     * Returns null when the search container anchor was not found. canShowAutoGuide checks the
     * anchors before calling get(), and disable() checks get() for null.
     */
    private LazyInitObject<AutoGuideView> autoGuideView = new LazyInitObject<AutoGuideView>() {
        @Override
        protected AutoGuideView init() {
            if (autoGuideAnchorView == null) {
                return null;
            }
            AutoGuideView autoGuideView = autoGuideViewCreator.createView(parent);
            parent.addView(autoGuideView);
            return autoGuideView;
        }
    };

    private ViewCreator<PullDownGuideView> pullDownGuideViewCreator = new ViewCreator<PullDownGuideView>() {
        @Override
        public PullDownGuideView createView(ViewGroup parent) {
            PullDownGuideView guideView = (PullDownGuideView) layoutInflater.inflate(R.layout.second_floor_pull_down_guide, parent, false);
            guideView.setPageTag(pageTag);
            return guideView;
        }
    };

    private ViewCreator<AutoGuideView> autoGuideViewCreator = new ViewCreator<AutoGuideView>() {
        @Override
        public AutoGuideView createView(ViewGroup parent) {
            AutoGuideView guideView = (AutoGuideView) layoutInflater.inflate(R.layout.second_floor_auto_guide, parent, false);
            // Maximum travel of the guide animation, taken from a dimension resource and increased
            // by the status bar height on notch screens.
            int maxAnimLength = AppGlobals.getResources().getDimensionPixelSize(R.dimen.second_floor_auto_guide_max_anim_len);
            if (Client.isNotchScreen()) {
                maxAnimLength += MarketUtils.getStatusBarHeight();
            }
            guideView.setMaxAnimLength(maxAnimLength);
            guideView.setPageTag(pageTag);
            return guideView;
        }
    };

    /**
     * Scheduled by onSupriseInfoLoaded for the next resource boundary; it requests the model's
     * page tag again and passes this controller through CallbackUtil.asWeakCallback, as the other
     * load calls do.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (model != null) {
                Log.d(TAG, "Auto refresh for " + model.getPageTag());
                SupriseInfoLoader.get().load(model.getPageTag(), CallbackUtil.asWeakCallback(SecondFloorController.this), false);
            }
        }
    };

    /**
     * reload() only retries when the last load ended with NETWORK_ERROR.
     */
    Connection.NetworkError lastLoadResult = Connection.NetworkError.OK;

    /**
     * Rechecks every condition when it runs, because it is posted with a delay. The timestamp is
     * stored before startGuide, so the 24-hour window starts from this run.
     */
    private Runnable showGuideRunnable = new Runnable() {
        @Override
        public void run() {
            if (canShowAutoGuide()) {
                PrefUtils.setLong(PREF_LAST_AUTO_GUIDE_TIME, System.currentTimeMillis());
                autoGuideView.get().startGuide(model, autoGuideAnchorView, autoGuideAnchorView2, autoGuideAnchorView3);
            }
        }
    };

    /**
     * Runs playTime ms after the pull animation ends, so it skips the launch if the hosting
     * BaseActivity has already had finish called.
     */
    private Runnable gotoSupriseRunnable = new Runnable() {
        @Override
        public void run() {
            Context context = parent.getContext();
            if ((context instanceof BaseActivity) && ((BaseActivity)context).isFinishCalled()) {
                return;
            }
            gotoSuprise();
        }
    };

    /**
     * Each check can veto the guide. Example: if the last guide started one hour ago, the elapsed
     * 3600000 ms is below 86400000, so the result is false. The anchor checks come before
     * autoGuideView.get(), so lazy creation only happens when an anchor exists.
     */
    private boolean canShowAutoGuide() {
        if (isSupprisePulled)
            return false;
        if (!parent.hasWindowFocus()) {
            return false;
        } else if (selectedBottomIndex != 0) {
            return false;
        } else if (System.currentTimeMillis() - PrefUtils.getLong(PREF_LAST_AUTO_GUIDE_TIME) < 86400000) {
            return false;
        } else if (isPulling) {
            return false;
        } else if (autoGuideAnchorView == null) {
            return false;
        } else if (autoGuideAnchorView2 == null) {
            return false;
        } else if (autoGuideAnchorView3 == null) {
            return false;
        } else if (autoGuideView.get().isShown()) {
            return false;
        } else if (!autoGuideEnabled) {
            return false;
        } else if (!model.isShowAutoGuide()) {
            return false;
        } else if (!model.hasSuprise()) {
            return false;
        } else if (isCurrentSubTagDisabled()) {
            Log.d(TAG, "canShowAutoGuide disable auto guide for " + selectedSubIndex);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Wraps the anchor in a pull view and looks up anchors before checking the context, so that
     * work is already done even when null is returned. Null is returned for a non-ProxyActivity
     * context, for page settings without a second floor, or for a wrapper without a bottom tab.
     */
    public static SecondFloorController create(String pageTag, ViewGroup parent, View pullDownAnchorView ) {
        final SecondFloorController controller = new SecondFloorController();
        controller.pageTag = pageTag;
        controller.pullDownAnchorView = pullDownAnchorView;
        // Without an explicit parent, the anchor's root ancestor hosts the guide views.
        if (null == parent) {
            parent = (ViewGroup) ViewUtils.getRootAncestor(pullDownAnchorView);
        }
        controller.parent = parent;
        controller.layoutInflater = LayoutInflater.from(pullDownAnchorView.getContext());
        SecondFloorPullDownView pullView = new SecondFloorPullDownView(pullDownAnchorView.getContext());
        pullView.wrapContent(pullDownAnchorView);
        controller.pullView = pullView;
        controller.autoGuideAnchorView = parent.findViewById(R.id.search_view_container);
        controller.autoGuideAnchorView2 = parent.findViewById(R.id.app_tab_layout);
        controller.autoGuideAnchorView3 = parent.findViewById(R.id.web_pager);
        Context context = pullDownAnchorView.getContext();
        if (!(context instanceof ProxyActivity)) {
            return null;
        } else if (!((BaseActivity)context).getPageSettings().needSecondFloor()) {
            return null;
        } else {
            ProxyActivity wrapper = (ProxyActivity) context;
            if (!(wrapper.getWrapper() instanceof MainActivityWrapperWithBottomTab)) {
                return null;
            }
            controller.bottomTab = (MainActivityWrapperWithBottomTab) wrapper.getWrapper();
            BottomTabLayout tabLayout = controller.bottomTab.getTabView();
            if (tabLayout != null) {
                // Records the selected bottom tab; returning to tab 0 releases the pull view.
                tabLayout.addOnBottomTabSelectListener(new BottomTabLayout.OnBottomTabSelectListener() {
                    public void onBottomSelect(int index) {
                        controller.selectedBottomIndex = index;
                        if (index == 0) {
                            controller.pullView.onRelease();
                        }
                    }
                });
            }

            // Gaining focus re-enables the guide and schedules it at least 1000 ms later; losing
            // focus resets both guide views.
            ViewUtils.addWindowFocusChangedListener(pullDownAnchorView, new ViewTreeObserver.OnWindowFocusChangeListener() {
                public void onWindowFocusChanged(boolean hasFocus) {
                    if (hasFocus) {
                        controller.enable();
                    } else {
                        controller.disable();
                    }
                }
            });
            // Initial load; the result arrives in onSupriseInfoLoaded.
            SupriseInfoLoader.get().load(pageTag, CallbackUtil.asWeakCallback(controller), true);
            return controller;
        }

    }

    /**
     * Returns the end of the current resource if there is one, else the start of the next, else
     * -1. Example: no current resource and the next starting at now + 60000 gives a refresh 60 s
     * later. A value of -1 schedules nothing.
     */
    private long getNextScheduleTime(SupriseModel model) {
        SfResource current = model.getCurrentSfResource();
        SfResource future = model.getNextSfResource();
        if (current != null) {
            return current.getEndTimeMillis();
        } else if (future != null) {
            return future.getStartTimeMillis();
        } else {
            return -1;
        }
    }

    /**
     * Works only if the ImageView that onEndPullDown put at index 0 of the root view is still
     * there. A failed load releases the pull view; a ready load plays the WebP once and starts the
     * exit animation for its play time.
     */
    private void gotoPosterPager( final ImageView posterImageView) {
        if (!(bottomTab.getRootView().getChildAt(0) instanceof ImageView)){
            return;
        }
        final String posterImageUrl = UriUtils.connect(
                HostConfig.getImageHost(), this.model.getPosterImageUrl());
        Glide.with(parent.getContext())
                .load(posterImageUrl)
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        pullViewRelease();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Non-WebP drawables fail the cast with ClassCastException, which is
                        // swallowed, so playTime stays 2000. A WebP that reports 0 also falls back
                        // to 2000.
                        int playTime = DEFAULT_PLAY_TIME;
                        try {
                            com.bumptech.glide.integration.webp.decoder.WebpDrawable webpDrawable = (com.bumptech.glide.integration.webp.decoder.WebpDrawable) resource;
                            webpDrawable.setLoopCount(1);
                            playTime = GlideUtil.getWebpPlayTime(webpDrawable);
                            if (playTime == 0) {
                                playTime = DEFAULT_PLAY_TIME;
                            }
                        } catch (Exception e) {
                        }
                        animPullDownloadView(playTime);
                        return false;
                    }
                })
                .into(posterImageView);
    }

    /**
     * Adds ref and refs (page tag "home" gives "home_secondFloor") and anim=no_anim only where
     * missing. An empty URI just releases the pull view. The URI is parsed as an intent with its
     * selector cleared and the URI permission grant flags stripped. Parse and activity-not-found
     * errors are only logged.
     */
    private void gotoSuprise() {
        String ref = pageTag + "_secondFloor";
        String finalUri = model.getRedirectUri();
        finalUri = UriUtils.appendParameterIfMissing(finalUri, "ref", ref);
        finalUri = UriUtils.appendParameterIfMissing(finalUri, "refs", ref);
        finalUri = UriUtils.appendParameterIfMissing(finalUri, "anim", "no_anim");

        if (TextUtils.isEmpty(finalUri)) {
            pullViewRelease();
            return;
        }

        try {
            Intent intent = Intent.parseUri(finalUri, Intent.URI_INTENT_SCHEME);
            intent.setSelector(null);
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            Context context = parent.getContext();
            if (!(context instanceof Activity)) {
                // setFlags replaces every flag with FLAG_ACTIVITY_NEW_TASK, which Android requires
                // to start an activity from a non-Activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (URISyntaxException e) {
            android.util.Log.e(TAG, e.getMessage(), e);
        } catch (ActivityNotFoundException e) {
            android.util.Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Reads the boolean query parameter disableSecondFloor from the selected sub page URL. Without
     * tab info or with an empty URL it returns false. A URL with disableSecondFloor=true blocks
     * both pulling and the auto guide.
     */
    private boolean isCurrentSubTagDisabled() {
        if (tabInfo == null) {
            return false;
        }
        String uri = tabInfo.getUrl(selectedSubIndex);
        if (TextUtils.isEmpty((uri))) {
            return false;
        }

        return UriUtils.getBooleanParameter(uri, "disableSecondFloor", false);
    }

    /**
     * Preloads the poster into Glide. Success hands the ImageView to gotoPosterPager, and failure
     * releases the pull view. Both callbacks set isResourceFinish, so the watchdog below acts only
     * when neither fired within 3000 ms.
     */
    private void preLoaderPoster( final ImageView posterImageView) {
        isResourceFinish = false;
        final String posterImageUrl = UriUtils.connect(
                HostConfig.getImageHost(), this.model.getPosterImageUrl());
        Glide.with(parent.getContext())
                .load(posterImageUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        isResourceFinish = true;
                        pullViewRelease();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        isResourceFinish = true;
                        gotoPosterPager(posterImageView);
                        return false;
                    }
                })
                .preload();

        // Timeout path: releases the pull view, removes the poster ImageView inserted at index 0,
        // and shows the load-failed toast.
        parent.postDelayed(new Runnable() {
            public void run() {
                if (!isResourceFinish) {
                    pullViewRelease();
                    if(bottomTab.getRootView().getChildAt(0) instanceof ImageView){
                        bottomTab.getRootView().removeViewAt(0);
                    }
                    MarketApp.showToast(parent.getContext(),R.string.second_floor_load_failed,Toast.LENGTH_SHORT);
                }
            }
        }, 3000);
    }

    /**
     * Posts the release to parent with a 50 ms delay instead of calling it directly.
     */
    private void pullViewRelease() {
        parent.postDelayed(new Runnable() {
            public void run() {
                pullView.onRelease();
            }
        }, 50);
    }

    private void showGuide(long delay) {
        MarketApp.runOnMainThreadDelayed(showGuideRunnable, delay);
    }

    /**
     * Waits for whichever is later: the model's auto guide delay counted from createTime, or the
     * given delay. Example: created at 0 with a 5000 ms delay, now 2000, delay 1000 gives
     * max(3000, 1000) = 3000. It always returns true; eligibility is checked when
     * showGuideRunnable runs.
     */
    private boolean tryShowAutoGuide(long delay) {
        long time = Math.max(createTime + model.getAutoGuideDelay() - System.currentTimeMillis(), delay);
        showGuide(time);
        return true;
    }

    /**
     * Uses non-short-circuit &, so every operand is evaluated and both lazy guide views are
     * created on the first call.
     */
    public boolean canPullDown() {
        return !autoGuideView.get().isGuiding() & true & !pullDownGuideView.get().reachedBottom()
        & !isCurrentSubTagDisabled();
    }


    public boolean canStartPullDown() {
        return  !isCurrentSubTagDisabled();
    }

    /**
     * Cancels the pending guide and refresh runnables and destroys the pull view; the delayed
     * redirect launch is cancelled by stop() instead.
     */
    public void destroy() {
        if (showGuideRunnable != null) {
            ThreadUtils.cancelRun(showGuideRunnable);
        }

        if (refreshRunnable != null) {
            ThreadUtils.cancelAsyncTaskAction(refreshRunnable);
        }

        if (pullView != null) {
            pullView.destroy();
        }
    }

    /**
     * Resets the auto guide only when a surprise exists and the view was created; the pull-down
     * guide is always reset, and the auto guide is turned off until enable().
     */
    public void disable() {
        if (model.hasSuprise() && autoGuideView.get() != null) {
            autoGuideView.get().reset();
        }
        this.pullDownGuideView.get().reset();
        disableAutoGuide();
    }

    public void disableAutoGuide() {
        autoGuideEnabled = false;
    }

    /**
     * Turns the guide back on and schedules it at least 1000 ms later.
     */
    public void enable() {
        enableGuide();
        if (tryShowAutoGuide(1000)) {
        }
    }

    public void enableGuide() {
        autoGuideEnabled = true;
    }

    /**
     * Over 600 ms with acceleration, slides the tab view, container and pull-down guide down by
     * the activity height and fades them out; outside MarketTabActivity the height is 0, so they
     * only fade. With playTime 2000 the redirect starts 2000 ms after the animation ends, the tab
     * view and container are restored at 2150 ms, and the pull view, guide and poster are cleaned
     * up at 2200 ms.
     */
    private void animPullDownloadView(final int playTime) {
        Context context = pullDownAnchorView.getContext();
        int end;
        if (context instanceof MarketTabActivity) {
            end = UIUtils.getActivityHeightByContext((MarketTabActivity)context);
        } else {
            end = 0;
        }
        // The same holders drive all three animators, so the three views move in step.
        PropertyValuesHolder transY = PropertyValuesHolder.ofFloat("translationY", 0, end);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);

        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(bottomTab.getTabView(), transY,  alpha);
        ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(bottomTab.getContainer(), transY,  alpha);
        ObjectAnimator anim2 = ObjectAnimator.ofPropertyValuesHolder(pullDownGuideView.get(),transY,alpha);
        anim.setDuration(600);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.start();
        anim1.setDuration(600);
        anim1.setInterpolator(new AccelerateInterpolator());
        anim1.start();
        anim2.setDuration(600);
        anim2.setInterpolator(new AccelerateInterpolator());
        anim2.start();
        anim.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {  }
            public void onAnimationEnd(Animator animation) {
                parent.postDelayed(new Runnable() {
                    public void run() {
                        bottomTab.getTabView().setTranslationY(0);
                        bottomTab.getTabView().setAlpha(1f);
                    }
                }, 150 + playTime );

            }
            public void onAnimationCancel(Animator animation) {  }
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim1.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {  }
            public void onAnimationEnd(Animator animation) {
                parent.postDelayed(new Runnable() {
                    public void run() {
                        bottomTab.getContainer().setTranslationY(0);
                        bottomTab.getContainer().setAlpha(1f);
                    }
                }, 150 + playTime);
            }
            public void onAnimationCancel(Animator animation) {  }
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim2.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {  }
            public void onAnimationEnd(Animator animation) {
                parent.postDelayed(new Runnable() {
                    public void run() {
                        pullView.onRelease();
                        pullDownGuideView.get().setTranslationY(0);
                        pullDownGuideView.get().setAlpha(1f);
                        pullDownGuideView.get().reset();
                        if(bottomTab.getRootView().getChildAt(0) instanceof ImageView){
                            bottomTab.getRootView().removeViewAt(0);
                        }
                    }
                }, 200 + playTime);
                MarketApp.runOnMainThreadDelayed(gotoSupriseRunnable, playTime);
            }
            public void onAnimationCancel(Animator animation) {  }
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }
    public View getPullView() {
        return pullView;
    }

    /**
     * Reads the status before notifying the guide view and acts only if it was
     * release-to-second-floor. Otherwise, a poster is wanted on Android API 20 or later unless the
     * model hides it.
     */
    public void onEndPullDown() {
        int statusBefore = pullDownGuideView.get().getStatus();
        pullDownGuideView.get().onEndPullDown();
        switch (statusBefore) {
            case PullDownGuideView.STATUS_RELEASE_TO_SECOND_FLOOR:
                if (model.isHidePoster() || Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    gotoSuprise();
                    pullViewRelease();
                } else {
                    // A full-screen FIT_XY ImageView goes in at index 0 of the root view, so it is
                    // drawn beneath the other children. If one is already there from an unfinished
                    // attempt, the pull view is just released.
                    if (!(bottomTab.getRootView().getChildAt(0) instanceof ImageView)) {
                        ImageView imageView = new ImageView(parent.getContext());
                        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        imageView.setAdjustViewBounds(true);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        bottomTab.getRootView().addView(imageView, 0);
                        preLoaderPoster(imageView);
                    } else {
                        pullViewRelease();
                    }
                }
                return;
            default:
                return;
        }
    }

    public void onPagerInfoUpdated(PagerTabsInfo tabInfo) {
        this.tabInfo = tabInfo;
    }

    /**
     * Forwards the pull offset to the pull-down guide view.
     */
    public void onPositionChange(boolean pullDown, int height) {
        this.pullDownGuideView.get().onPositionChange(pullDown, height);
    }

    /**
     * Ends the pull and schedules the auto guide at least 1000 ms later.
     */
    public void onReset() {
        isPulling = false;
        tryShowAutoGuide(1000);
    }

    public void onSelectedPageUpdated(int selectedSubIndex) {
        Log.d(TAG, "onSelectedPageUpdated " + selectedSubIndex);
        this.selectedSubIndex = selectedSubIndex;
    }

    /**
     * Gives the guide view the current model, the pull view, and a minimum height equal to the
     * anchor's y position in the window. A pull while a surprise exists turns the auto guide off
     * for good through isSupprisePulled.
     */
    public void onStartPullDown() {
        isPulling = true;
        pullDownGuideView.get().setModel(model);
        pullDownGuideView.get().setMinHeight(ViewUtils.getPositionInWindow(pullDownAnchorView).y);
        pullDownGuideView.get().setSecondFloorPullDownView(pullView);
        pullDownGuideView.get().onStartPullDown();
        if (model.hasSuprise()) {
            disableAutoGuide();
            isSupprisePulled = true;
        }
    }

    /**
     * Model and error are stored on the main thread, while scheduling runs on the calling thread
     * with the model argument. Example: a boundary at now + 60000 schedules the refresh after
     * 60000 ms. Any earlier refresh is cancelled first, and none is scheduled once the activity is
     * finishing.
     */
    public void onSupriseInfoLoaded(final SupriseModel model, final Connection.NetworkError error) {
        MarketApp.runOnMainThreadImmediately(new Runnable() {
            public void run() {
                lastLoadResult = error;
                SecondFloorController.this.model = model;
                tryShowAutoGuide(0);
            }
        });
        ThreadUtils.cancelAsyncTaskAction(refreshRunnable);
        long nextScheduleTime = getNextScheduleTime(model);
        boolean activityFinishing = ((Activity) pullDownAnchorView.getContext()).isFinishing();
        if (nextScheduleTime > 0 && !activityFinishing) {
            Log.i(TAG, "Set next schedule time " + nextScheduleTime + "|" + model.getPageTag());
            ThreadUtils.runInAsyncTaskDelayed(refreshRunnable, nextScheduleTime - System.currentTimeMillis());
        }
    }

    /**
     * Retries only after a network error when no model with a surprise is held, and reports to the
     * caller's callback, not to this controller.
     */
    public void reload(String pageTag, SupriseInfoLoader.SupriseInfoLoadedCallback callback) {
        if (lastLoadResult == Connection.NetworkError.NETWORK_ERROR) {
            if (model == null || model == SupriseModel.sDefault || !model.hasSuprise()) {
                SupriseInfoLoader.get().load(pageTag, CallbackUtil.asWeakCallback(callback), false);
            }
        }
    }

    /**
     * Only takes effect if set before autoGuideView is first read, because the lazy init uses the
     * field at that moment.
     */
    public void setAutoGuideViewCreator(ViewCreator<AutoGuideView> autoGuideViewCreator) {
        this.autoGuideViewCreator = autoGuideViewCreator;
    }

    /**
     * Only takes effect if set before pullDownGuideView is first read.
     */
    public void setPullDownGuideViewCreator(ViewCreator<PullDownGuideView> pullDownGuideViewCreator) {
        this.pullDownGuideViewCreator = pullDownGuideViewCreator;
    }

    /**
     * Both checks must pass; && stops at the controller's own refusal, so the outer interceptor is
     * not asked then.
     */
    public void setPullInterceptor(final SecondFloorPullInterceptor interceptor) {
        pullView.setPullInterceptor(new SecondFloorPullInterceptor() {
            public boolean canPullDown() {
                return SecondFloorController.this.canPullDown() && interceptor.canPullDown();
            }

            public boolean canStartPullDown() {
                return SecondFloorController.this.canStartPullDown() && interceptor.canStartPullDown();
            }
        });
    }

    /**
     * Reading the lazy field here creates the pull-down guide view if it does not exist yet.
     */
    public void setRefreshable(SecondFloorRefreshable refreshable) {
        pullDownGuideView.get().setRefreshable(refreshable);
    }

    /**
     * Pull callbacks reach this controller only after it is added as a UI handler here.
     */
    public void startObservePullEvent() {
        if (pullView != null) {
            pullView.addUIHandler(this);
        }
    }

    /**
     * Cancels a redirect launch that is still waiting for its playTime delay.
     */
    public void stop() {
        ThreadUtils.cancelRun(gotoSupriseRunnable);
    }

    public void stopObservePullEvent() {
        if (pullView != null) {
            pullView.removeUIHandler(this);
        }
    }

    /**
     * Builds a guide view for the given parent; the lazy initializers add the returned view to
     * parent themselves.
     */
    public interface ViewCreator<T> {
        T createView(ViewGroup parent);
    }
}
