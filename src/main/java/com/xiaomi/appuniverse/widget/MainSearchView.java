/*
 * A home-screen search box that inflates one of several layout variants, chosen by a style number
 * read once at construction, and wires its parts for searching. Tapping the hint area or search
 * button opens the search screen with the current hint's arguments, while tapping the voice icon
 * starts speech recognition. Callers switch the look between normal, immersive and second-floor
 * backgrounds and fade it with alpha setters. Each variant is applied by small style-branching
 * setters that pick light or dark resources. Speech icon visibility is resolved on a background
 * thread and applied back on the main thread.
 */
package com.xiaomi.appuniverse.widget;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.jakewharton.rxbinding4.view.RxView;
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.automatic_speech_recognition.ASRManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.component.base.CompatViewContextDefaults;
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext;
import com.xiaomi.appuniverse.common.utils.HomeSearchBoxStyleManager;
import com.xiaomi.appuniverse.common.view.ShadowLayout;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.DeviceUtils;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TalkBackUtil;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MainSearchView extends FrameLayout implements View.OnClickListener, ICompatViewContext {
    private static final String TAG = "MainSearchView";
    /**
     * Read once in the constructor, so later changes in the style manager do not restyle an
     * existing view. Every layout, drawable and colour branch below switches on it.
     */
    private final int mSearchBoxStyle;
    private TextView mSearchBtn;
    private String pageRef;
    private ImageView speechIcon;
    private SearchTextViewSwitcher textViewSwitcher;
    private TextView searchTextOne;
    private TextView searchTextTwo;
    private ViewStub searchBoxViewStub;
    /**
     * Later code casts this to LifecycleOwner, Activity and BaseActivity, so it must resolve to an
     * activity that is all of these for clicks to work.
     */
    private Context baseContext;
    private ImageView mInputIconIv;
    private ShadowLayout mShadowLayout;
    private View mDivideLine;

    /**
     * Held only so onRelease can cancel a pending visibility check; a second
     * updateSpeechIconVisibility call replaces the reference.
     */
    private AsrRunnable mAsrRunnable;

    public MainSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mSearchBoxStyle = HomeSearchBoxStyleManager.getHomeSearchBoxStyle();
        // The option and flag values are passed through unchanged to the shared default lookup.
        baseContext = getActivityContext(context, 0, 2);
    }

    /**
     * Must run after initSearchViewStub, because every id looked up here lives in the layout the
     * stub inflates. The speech icon uses this class as listener, while the box and button get
     * throttled Rx click streams in setListener.
     */
    private void bindView() {
        mShadowLayout = findViewById(R.id.search_shadow_content);
        textViewSwitcher = findViewById(R.id.search_text_switcher);
        searchTextOne = findViewById(R.id.search_text_switcher_one);
        searchTextTwo = findViewById(R.id.search_text_switcher_two);
        speechIcon = findViewById(R.id.speech_input_icon);
        mInputIconIv = findViewById(R.id.input_icon);
        mDivideLine = findViewById(R.id.divide_line);
        mSearchBtn = findViewById(R.id.search_btn);
        speechIcon.setOnClickListener(this);
    }

    /**
     * 获取搜索框布局资源
     */
    private int getSearchBoxLayoutResource() {
        int layoutId;
        // Style values 1 to 6 each have their own layout. Any other value, including -1 for the
        // normal style, falls to the default layout.
        switch (mSearchBoxStyle) {
            case 1:
                layoutId = R.layout.native_main_search_box_layout_style1;
                break;

            case 2:
                layoutId = R.layout.native_main_search_box_layout_style2;
                break;

            case 3:
                layoutId = R.layout.native_main_search_box_layout_style3;
                break;
            case 4:
                layoutId = R.layout.native_main_search_box_layout_style4;
                break;
            case 5:
                layoutId = R.layout.native_main_search_box_layout_style5;
                break;
            case 6:
                layoutId = R.layout.native_main_search_box_layout_style6;
                break;
            default:
                layoutId = R.layout.native_main_search_box_layout;

        }
        return layoutId;
    }

    /**
     * 切换搜索框布局样式，记得inflate搜索框
     */
    private void initSearchViewStub() {
        searchBoxViewStub = findViewById(R.id.view_stub_search);
        int layoutId = getSearchBoxLayoutResource();
        searchBoxViewStub.setLayoutResource(layoutId);
        // Inflating replaces the stub in the hierarchy, so this method can only succeed once per
        // view; a second call would find no stub.
        searchBoxViewStub.inflate();
    }

    private void setDivideLine() {
        if (mDivideLine != null) {
            mDivideLine.setBackgroundColor(getResources().getColor(
                    DarkUtils.adaptDarkRes(R.color.black_12_transparent, R.color.color_3E3E3E)));
        }
    }

    /**
     * Drawable alpha is an int from 0 to 255, so 0.5 becomes 127 after truncation. With no
     * drawable, the fade falls back to the whole view's alpha.
     */
    private void setIconViewAlpha(ImageView imageView, float alpha) {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            drawable.setAlpha((int) (alpha * 255));
        } else {
            imageView.setAlpha(alpha);
        }
    }

    /**
     * 设置沉浸式时分割线颜色
     */
    private void setImmersiveDivideLine() {
        if (mDivideLine != null) {
            mDivideLine.setBackgroundColor(getResources().getColor(R.color.black_12_transparent));
        }
    }

    /**
     * 设置沉浸式下搜索框前面的搜索图标
     */
    private void setImmersiveInputIcon() {
        // Clearing the tint lets the drawable's own colours show instead of a tint left from an
        // earlier state.
        mInputIconIv.setImageTintList(null);
        if (mSearchBoxStyle == 2) {
            mInputIconIv.setImageResource(R.drawable.native_icon_search_v2_black_style2);
        } else {
            mInputIconIv.setImageResource(R.drawable.native_icon_search_v2_black);
        }
    }

    /**
     * 设置沉浸式时搜索框底层背景
     */
    private void setImmersiveSearchBoxBg() {
        int res;
        // Styles 2, 3 and 6 share one immersive background, while styles 4 and 5 have their own.
        // Every other value gets the default.
        if (mSearchBoxStyle == 2 || mSearchBoxStyle == 3) {
            res = R.drawable.native_main_searchbox_bg_immersive_style2;
        } else if (mSearchBoxStyle == 4) {
            res = R.drawable.native_main_searchbox_bg_immersive_style4;
        } else if (mSearchBoxStyle == 5) {
            res = R.drawable.native_main_searchbox_bg_immersive_style5;
        } else if (mSearchBoxStyle == 6) {
            res = R.drawable.native_main_searchbox_bg_immersive_style2;
        } else {
            res = R.drawable.native_main_searchbox_bg_immersive_style_default;
        }
        textViewSwitcher.setBackgroundResource(res);
    }

    /**
     * 设置沉浸式时搜索按钮背景颜色
     */
    private void setImmersiveSearchBtn() {
        // Styles 1 and 3 recolour the button text, while 4 and 6 swap its background. Style 2, 5
        // and the default leave the button as inflated.
        if (mSearchBoxStyle == 1 || mSearchBoxStyle == 3) {
            mSearchBtn.setTextColor(AppGlobals.getResources().getColor(R.color.color_FF6644));
        } else if (mSearchBoxStyle == 4) {
            mSearchBtn.setBackgroundResource(R.drawable.main_search_btn_bg_style4);
        } else if (mSearchBoxStyle == 6) {
            mSearchBtn.setBackgroundResource(R.drawable.main_search_btn_bg_style6);
        }
    }

    /**
     * 设置沉浸式时搜索文案颜色
     */
    private void setImmersiveSearchText() {
        searchTextOne
                .setTextColor(AppGlobals.getResources()
                        .getColor(DarkUtils.adaptDarkRes(R.color.main_search_text_color, R.color.color_ff8569)));
        searchTextTwo
                .setTextColor(AppGlobals.getResources()
                        .getColor(DarkUtils.adaptDarkRes(R.color.main_search_text_color, R.color.color_ff8569)));
        // With TalkBack on, both hint text views are hidden even though they were just recoloured.
        if (TalkBackUtil.INSTANCE.isTalkBackEnable()) {
            searchTextOne.setVisibility(View.GONE);
            searchTextTwo.setVisibility(View.GONE);
        }
    }

    /**
     * 设置沉浸式时移除搜索框阴影
     */
    private void setImmersiveShadow() {
        // Hiding the shadow and also making its colour transparent keeps it invisible even if it
        // is shown again later. setShadow restores the colour.
        mShadowLayout.setShadowShown(false);
        mShadowLayout.setShadowColor(getResources().getColor(R.color.color_0_transparent));
    }

    /**
     * 设置沉浸式时语音图标
     */
    private void setImmersiveSpeechIcon() {
        speechIcon.setImageTintList(null);
        speechIcon.setImageResource(R.drawable.native_ic_voice_search);
    }

    /**
     * 设置搜索框前面的搜索图标
     */
    private void setInputIcon() {
        mInputIconIv.setImageTintList(null);
        if (mSearchBoxStyle == 2) {
            mInputIconIv.setImageResource(DarkUtils.adaptDarkRes(R.drawable.native_icon_search_v2_black_style2,
                    R.drawable.native_icon_search_v2_gray_style2));
        } else {
            mInputIconIv.setImageResource(DarkUtils.adaptDarkRes(R.drawable.native_icon_search_v2_black,
                    R.drawable.native_icon_search_v2_gray));
        }
    }

    /**
     * 设置点击事件
     */
    private void setListener() {
        // The search button is null-checked because not every layout variant is assumed to contain
        // it, while the text switcher is used unconditionally.
        setStartSearchClick(textViewSwitcher);
        if (mSearchBtn != null) {
            setStartSearchClick(mSearchBtn);
        }
    }

    /**
     * 设置搜索按钮背颜色
     */
    private void setSearchBtn() {
        if (mSearchBoxStyle == 1 || mSearchBoxStyle == 3) {
            mSearchBtn
                    .setTextColor(
                            AppGlobals.getResources().getColor(
                                    DarkUtils.adaptDarkRes(R.color.color_FF6644, R.color.color_ff8569)));
        } else if (mSearchBoxStyle == 4) {
            mSearchBtn.setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.main_search_btn_bg_style4,
                    R.drawable.main_search_btn_bg_dark_style4));
        } else if (mSearchBoxStyle == 6) {
            mSearchBtn.setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.main_search_btn_bg_style6,
                    R.drawable.main_search_btn_bg_dark_style6));
        }
    }

    /**
     * 设置搜索文案颜色
     */
    private void setSearchText() {
        searchTextOne
                .setTextColor(AppGlobals.getResources()
                        .getColor(DarkUtils.adaptDarkRes(R.color.main_search_text_color, R.color.white_30_transparent)));
        searchTextTwo
                .setTextColor(AppGlobals.getResources()
                        .getColor(DarkUtils.adaptDarkRes(R.color.main_search_text_color, R.color.white_30_transparent)));
        if (TalkBackUtil.INSTANCE.isTalkBackEnable()) {
            searchTextOne.setVisibility(View.GONE);
            searchTextTwo.setVisibility(View.GONE);
        }
    }

    private void setShadow() {
        mShadowLayout.setShadowColor(getResources()
                .getColor(DarkUtils.adaptDarkRes(R.color.black_03_transparent, R.color.black)));
    }

    /**
     * 设置语音图标
     */
    private void setSpeechIcon() {
        speechIcon.setImageTintList(null);
        speechIcon.setImageResource(DarkUtils.adaptDarkRes(R.drawable.native_ic_voice_search,
                R.drawable.native_ic_voice_search_dark));
    }

    /**
     * 设置启动搜索的点击监听器，点击会跳转至搜索界面，500毫秒内只响应首次点击
     */
    private void setStartSearchClick(View view) {
        // RxBinding click streams must be created on the main thread, so subscription is forced
        // there even when this is called from elsewhere.
        ThreadUtils.runOnMainThreadImmediately(() -> {
            RxView
                    .clicks(view)
                    .throttleFirst(500L, TimeUnit.MILLISECONDS)
                    .compose(AndroidLifecycle.createLifecycleProvider((LifecycleOwner) baseContext)
                            .bindUntilEvent(Lifecycle.Event.ON_DESTROY)).
                    subscribe((o) -> {
                        // Arguments are fetched at click time, so they carry whichever hint the
                        // switcher shows at that moment.
                        final Bundle argsForSearchActivity = textViewSwitcher.getArgsForSearchActivity();
                        startSearchActivity(argsForSearchActivity);
                        trackHotWordClickEvent(argsForSearchActivity.getString("searchHint"));
                        // Comparing against the looked-up button tells the two tracked click
                        // sources apart; the box uses the "function" type.
                        if (view == findViewById(R.id.search_btn)) {
                            HomeSearchBoxStyleManager.trackFunctionClickEvent(baseContext, "searchButton", "button");
                        } else {
                            HomeSearchBoxStyleManager.trackFunctionClickEvent(baseContext, "searchBox", "function");
                        }
                    });
        });
    }

    /**
     * Opens search with the hint arguments as extras. A shared-element transition is used only
     * when baseContext is an Activity, the device is not low-end or the lite build, and the style
     * manager currently reports -1. Otherwise activityOptions stays null and search opens without
     * that animation. The names "SearchView" and "SearchIcon" must match the shared-element names
     * used by the target screen for the transition to pair views.
     */
    private void startSearchActivity(Bundle bundle) {
        Intent searchActivityIntent = MarketUtils.getSearchActivityIntent();
        searchActivityIntent.putExtras(bundle);
        boolean isLowDevice = DeviceUtils.isLowEndDeviceLevel() || DeviceUtils.isMiuiLite();
        boolean isNormalStyle = HomeSearchBoxStyleManager.getHomeSearchBoxStyle() == -1;
        ActivityOptions activityOptions = null;
        // 非低端机、正常版本、正常布局时启用跳转动画
        if (baseContext instanceof Activity && !isLowDevice && isNormalStyle) {
            android.util.Pair searchView =
                    new android.util.Pair(findViewById(R.id.search_shadow_content), "SearchView");
            android.util.Pair searchIcon = new android.util.Pair(findViewById(R.id.input_icon),
                    "SearchIcon");
            activityOptions =
                    ActivityOptions.makeSceneTransitionAnimation((Activity) baseContext, searchView,
                            searchIcon);
        }
        MarketUtils.startSearchActivity(baseContext, searchActivityIntent, false, activityOptions);
    }

    /**
     * Page parameters are added last, so any key they share with the three fixed entries overrides
     * it.
     */
    private void trackHotWordClickEvent(String searchHint) {
        Map<String, Object> params = new HashMap<>();
        params.put("item_type", "query");
        params.put("show_type", "searchCarouselBar");
        params.put("query", searchHint);
        params.putAll(OneTrackAnalyticUtils.getPageParams(baseContext));
        OneTrackAnalyticUtils.Companion.trackEvent("click", params);
    }

    public ShadowLayout getShadowLayoutView() {
        return mShadowLayout;
    }

    /**
     * 获取搜索框语音图标
     */
    public ImageView getSpeechView() {
        return speechIcon;
    }

    /**
     * 设置沉浸式UI
     */
    public void initImmersiveUi() {
        // Mirrors initNormalUi step for step but uses fixed light-background resources instead of
        // dark-mode variants, and hides the shadow.
        setImmersiveSearchBoxBg();
        setImmersiveInputIcon();
        setImmersiveSearchBtn();
        setImmersiveSearchText();
        setImmersiveDivideLine();
        setImmersiveSpeechIcon();
        setImmersiveShadow();
    }

    /**
     * 恢复默认正常UI
     */
    public void initNormalUi() {
        // Each step re-picks dark or light resources, so calling it again after a theme change
        // refreshes the colours. It runs at inflate time and when immersion ends.
        setSearchBoxBg();
        setInputIcon();
        setSearchBtn();
        setSearchText();
        setDivideLine();
        setSpeechIcon();
        setShadow();
    }

    public void initPageRef(String pageRef) {
        this.pageRef = pageRef;
    }

    @Override
    public void onClick(View v) {
        // The bundle comes from the switcher; only the speech icon id is handled, so other views
        // that used this listener would do nothing.
        Bundle bundle = textViewSwitcher.getArgsForSearchActivity();
        if (v.getId() == R.id.speech_input_icon) {
            // The start source is the page tag with "_speech_icon" appended, so baseContext must
            // be a BaseActivity here.
            bundle.putString("startFrom",
                    ((BaseActivity) baseContext).getPageTag() + "_speech_icon");
            bundle.putString("ref", "searchSpeechInput");
            ASRManager.getInstance().startSpeechRecognition(((BaseActivity) baseContext), bundle);
            HomeSearchBoxStyleManager.trackFunctionClickEvent(baseContext, "speechIcon", "button");
        }
    }

    /**
     * Order matters: the stub must be inflated before binding, binding before styling, and styling
     * before setListener reads the bound views. Elder mode then enlarges both hint texts to 24 sp.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initSearchViewStub();
        bindView();
        initNormalUi();
        setListener();
        if (ElderChecker.INSTANCE.isElderMode()) {
            searchTextOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            searchTextTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }
    }

    /**
     * Cancels a pending visibility check and drops the reference so it can't be cancelled twice.
     */
    public void onRelease() {
        if (mAsrRunnable != null) {
            ThreadUtils.cancelAsyncTaskAction(mAsrRunnable);
            mAsrRunnable = null;
        }
    }

    /**
     * Switching back to normal reapplies every normal setter, undoing each immersive change,
     * including the hidden shadow colour.
     */
    public void setImmersiveSearchBox(boolean isImmersive) {
        if (isImmersive) {
            initImmersiveUi();
        } else {
            initNormalUi();
        }
    }

    /**
     * 更新搜索框前面的搜索图标透明度
     */
    public void setInputIconAlpha(float alpha) {
        setIconViewAlpha(mInputIconIv, alpha);
    }

    /**
     * 更新搜索框背景透明度
     *
     * @param searchBoxAlpha 0~1
     */
    public void setSearchBoxAlpha(float searchBoxAlpha) {
        // Takes 0 to 1 and scales to 0–255, so 0.4 gives 102. The switcher background is assumed
        // non-null, which holds once initNormalUi or another background setter has run. The button
        // background is optional and checked.
        Drawable drawable = textViewSwitcher.getBackground();
        drawable.setAlpha((int) (searchBoxAlpha * 255));
        if (mSearchBtn != null && mSearchBtn.getBackground() != null) {
            mSearchBtn.getBackground().setAlpha((int) (searchBoxAlpha * 255));
        }
    }

    /**
     * 设置搜索框的背景
     */
    public void setSearchBoxBg() {
        if (mSearchBoxStyle == 2 || mSearchBoxStyle == 3) {
            textViewSwitcher
                    .setBackgroundResource(
                            DarkUtils.adaptDarkRes(R.drawable.native_main_searchbox_bg_style2,
                                    R.drawable.native_main_searchbox_bg_dark_style2));
        } else if (mSearchBoxStyle == 4) {
            textViewSwitcher.setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.native_main_searchbox_bg_style4,
                    R.drawable.native_main_searchbox_bg_dark_style4));
        } else if (mSearchBoxStyle == 5) {
            textViewSwitcher.setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.native_main_searchbox_bg_style5,
                    R.drawable.native_main_searchbox_bg_dark_style5));
        } else if (mSearchBoxStyle == 6) {
            textViewSwitcher.setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.native_main_searchbox_bg_style2,
                    R.drawable.native_main_searchbox_bg_dark_style2));
        } else {
            textViewSwitcher
                    .setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.native_main_searchbox_bg_style_default,
                            R.drawable.native_main_searchbox_bg_dark_style_default));
        }
    }

    /**
     * 设置二楼时搜索框底层背景
     */
    public void setSecondFloorSearchBoxBg() {
        // Uses stroke-free backgrounds for styles 2, 3, 4, 6 and the default. Style 5 reuses its
        // normal background, so it looks the same as in setSearchBoxBg.
        int res;
        if (mSearchBoxStyle == 2 || mSearchBoxStyle == 3) {
            res = DarkUtils.adaptDarkRes(R.drawable.native_main_searchbox_bg_style2_without_stroke,
                    R.drawable.native_main_searchbox_bg_dark_style2_without_stroke);
            textViewSwitcher
                    .setBackgroundResource(res);
        } else if (mSearchBoxStyle == 4) {
            res = DarkUtils.adaptDarkRes(R.drawable.native_main_searchbox_bg_style4_without_stroke,
                    R.drawable.native_main_searchbox_bg_dark_style4_without_stroke);
            textViewSwitcher.setBackgroundResource(res);
        } else if (mSearchBoxStyle == 5) {
            res = DarkUtils.adaptDarkRes(R.drawable.native_main_searchbox_bg_style5,
                    R.drawable.native_main_searchbox_bg_dark_style5);
            textViewSwitcher.setBackgroundResource(res);
        } else if (mSearchBoxStyle == 6) {
            res = DarkUtils.adaptDarkRes(R.drawable.native_main_searchbox_bg_style2_without_stroke,
                    R.drawable.native_main_searchbox_bg_dark_style2_without_stroke);
            textViewSwitcher.setBackgroundResource(res);
        } else {
            res = DarkUtils.adaptDarkRes(R.drawable.native_main_searchbox_bg_style_default_without_stroke,
                    R.drawable.native_main_searchbox_bg_dark_style_default_without_stroke);
            textViewSwitcher
                    .setBackgroundResource(res);
        }
    }

    /**
     * Only toggles visibility; the shadow colour is left as the last setter chose.
     */
    public void setShadowShownStatus(boolean status) {
        mShadowLayout.setShadowShown(status);
    }

    /**
     * Disabling hides the icon at once, while enabling shows it only if the background check finds
     * speech recognition enabled.
     */
    public void updateSpeechIconVisibility(boolean isEnable) {
        Log.d(TAG, "update SpeechIcon Visibility : " + isEnable);
        if (isEnable) {
            mAsrRunnable = new AsrRunnable(this);
            ThreadUtils.runInAsyncTask(mAsrRunnable);
        } else {
            speechIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the view weakly so a queued check does not keep a detached search box alive. The
     * enabled check runs on the worker thread, and only the visibility result is posted back to
     * the main thread.
     */
    private static class AsrRunnable implements Runnable {
        WeakReference<MainSearchView> viewWeakReference = null;

        AsrRunnable(MainSearchView view) {
            viewWeakReference = new WeakReference(view);
        }

        @Override
        public void run() {
            final int visibility = ASRManager.getInstance().isEnabled() ? View.VISIBLE : View.GONE;
            ThreadUtils.runOnMainThread(() -> {
                // The view may have been collected while the task ran; in that case the result is
                // dropped.
                MainSearchView mainSearchView = viewWeakReference.get();
                Log.d(TAG, "AsrRunnable speechIcon view : " + mainSearchView + " Visibility : " + visibility);
                if (mainSearchView != null) {
                    mainSearchView.speechIcon.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Delegates to the shared default so this view resolves its hosting context the same way as
     * other compatible views.
     */
    @Override
    public Context getActivityContext(Context context, int option, int flags) {
        return CompatViewContextDefaults.getActivityContext(this, context, option, flags);
    }
}
