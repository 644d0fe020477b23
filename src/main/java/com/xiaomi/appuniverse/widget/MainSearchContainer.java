/*
 * Runs the search bar at the top of a page. Once inflation finishes it binds its child views, and
 * the host then calls initView and initData to size the bar, wire clicks and start rotating hot
 * words. App bar scroll offsets arrive through onOffsetChanged and are stored. While a focus or
 * CMS video is flagged, they fade the background, search box, download icon and status bar mode.
 * Without a video everything stays opaque. On the home page a state listener sets those video
 * flags. handleSearchStyle switches to a fixed style that later scrolls no longer change.
 */
package com.xiaomi.appuniverse.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.main.home.HomePageStateManager;
import com.xiaomi.appuniverse.business_ui.main.home.StateListener;
import com.xiaomi.appuniverse.common.component.base.AppBarScrollStateCallback;
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext;
import com.xiaomi.appuniverse.common.component.base.CompatViewContextDefaults;
import com.xiaomi.appuniverse.common.component.focus_video.FocusVideoAdManager;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.HotWordBean;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SearchHotItem;
import com.xiaomi.appuniverse.common.utils.HomeSearchBoxStyleManager;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.LifeCycleObserverCallback;
import com.xiaomi.appuniverse.ui.MarketPreferenceActivity;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.LifeCycleObserverCallbackDefaults;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.DeviceUtils;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TalkBackUtil;
import com.xiaomi.appuniverse.util.UIUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MainSearchContainer extends LinearLayout implements ICompatViewContext, AppBarScrollStateCallback,
        LifeCycleObserverCallback {
    /**
     * Pixel height of the status bar plus the search view, shared by all instances and computed
     * once on first use; -1 means not computed yet.
     */
    private static int searchBarHeight = -1;
    protected Context mActivityContext;
    protected UIContext mUIContext;
    private Drawable mBackground;
    /**
     * Last absolute scroll offsets from onOffsetChanged, replayed when a video flag or the fade-in
     * animation asks for the alpha state again.
     */
    private int mBottomLayerScrollOffset = 0;
    private int mBottomLayerMaxScrollOffset = 0;
    private boolean mHomePageSource = false;
    private boolean mHasFocusVideo = false;
    private boolean mHasCmsVideo = false;
    /**
     * Set only by handleSearchStyle and never cleared here; once true, onOffsetChanged ignores
     * every scroll.
     */
    private boolean isAbNormalStyle = false;
    /**
     * Read once at construction; style 6 hides the download view and skips every call made on it.
     */
    private int mSearchBoxStyle = HomeSearchBoxStyleManager.getHomeSearchBoxStyle();

    private Drawable mDefaultImageDrawable;
    /**
     * Records which search box background is applied, so handleSearchBoxBg can skip repeated
     * resets to the normal background.
     */
    private boolean isNormalSearchBoxStyle = true;

    protected View statusBarSpace;
    protected RelativeLayout mainSearchWithDownload;
    protected MainSearchView mainSearchView;
    protected SearchTextViewSwitcher searchTextSwitcher;
    protected DownloadWithCheckin downloadWithCheckin;
    protected ImageView mSettingView;
    private HomePageStateCallback homePageStateCallback;

    public interface SearchCallback {
        String getPageTag();
        boolean isZonePage();
    }

    public MainSearchContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The resolved context is cast to UIContext, so a context that does not implement it fails
        // here with a ClassCastException.
        mActivityContext = getActivityContext(context, 0, 2);
        mUIContext = (UIContext) mActivityContext;
        mBackground = new ColorDrawable(DarkUtils.getBackgroundColorAdaptDark());
    }

    /**
     * Keeps items whose tab list is empty (shown on every tab) or contains tabId. For example,
     * with tabId "games", items with tab lists [] and ["games"] are kept and ["apps"] is dropped.
     * A null bean or an empty extra list gives an empty list, never null.
     */
    private ArrayList<SearchHotItem> filterHotWord(HotWordBean hotWordBean, String tabId) {
        ArrayList<SearchHotItem> result = new ArrayList<>();

        if (hotWordBean == null) {
            return result;
        }

        if (CollectionUtils.isEmpty(hotWordBean.getExtraHotWords())) {
            return result;
        }

        for (SearchHotItem item : hotWordBean.getExtraHotWords()) {
            if (CollectionUtils.isEmpty(item.getTabList())) {
                result.add(item);
            } else if (item.getTabList().contains(tabId)) {
                result.add(item);
            }
        }

        return result;
    }
    /**
     * Returns the text after the first underscore, so "home_featured" gives "featured" and "a_b_c"
     * gives "b_c". A tag with no underscore is returned whole, and a null or empty tag gives "".
     */
    private String getRef(String pageTag) {
        String sref = "";
        if (!TextUtils.isEmpty(pageTag)) {
            if (pageTag.contains("_")) {
                sref = pageTag.substring(pageTag.indexOf('_') + 1);
            } else {
                sref = pageTag;
            }
        }
        return sref;
    }

    public static int getSearchBarHeight() {
        // The check and write are unsynchronized, and the style is read only on the first call, so
        // later style changes keep the cached height.
        if (searchBarHeight == -1) {
            searchBarHeight = getSearchViewHeight() + DeviceUtils.getAdaptStatusHeight();
        }
        return searchBarHeight;
    }

    private float getSearchBarScrollAlphaValue(float currentVal) {
        // Without a video the bar stays fully opaque
        float ratio = 1.0f;
        if (hasVideo()) {
            // Scroll is measured against the distance between the video top view bottom and the
            // bar. With a top view of 900 and a bar of 300, a scroll of 300 gives 0.5. abs handles
            // negative offsets and the result is capped at 1.
            ratio = currentVal / (FocusVideoAdManager.INSTANCE.getTopViewHeight(getContext()) - getSearchBarHeight());
        }
        return Math.min(Math.abs(ratio), 1.0f);
    }

    public static int getSearchViewHeight() {
        int resId;
        int homeSerachBoxStyle = HomeSearchBoxStyleManager.getHomeSearchBoxStyle();
        // Styles 4, 5 and 6 each pick their own height dimension; every other value falls back to
        // the 120 dimension.
        if (homeSerachBoxStyle == 4) {
            resId = R.dimen.main_search_searchview_height_100;
        } else if (homeSerachBoxStyle == 5) {
            resId = R.dimen.main_search_searchview_height_130;
        } else if (homeSerachBoxStyle == 6) {
            resId = R.dimen.main_search_searchview_height_114;
        } else {
            resId = R.dimen.main_search_searchview_height_120;
        }
        return AppGlobals.getResources().getDimensionPixelOffset(resId);
    }

    private void handleNormalStyleScrollAlphaState(float bottomLayerScrollOffset, float bottomLayerMaxScrollOffset) {
        // In the fixed style, a bar collapsed fully to its max offset keeps the look
        // handleSearchStyle set.
        if (bottomLayerScrollOffset == bottomLayerMaxScrollOffset && isAbNormalStyle) {
            return;
        }
        float valueAlpha = getSearchBarScrollAlphaValue(bottomLayerScrollOffset);
        // Alpha 0..1 is scaled to the drawable range 0..255, so 0.5 gives 127.
        getBackground().setAlpha((int) (255 * valueAlpha));
        setSearchViewScrollAlpha(valueAlpha);
        setDownloadViewAlphaState(valueAlpha);

        if (hasVideo()) {
            // Below 0.1 the bar is almost transparent over the video, so the status bar mode is
            // switched by passing true.
            boolean useLightStatusBar = valueAlpha < 0.1f;
            UIUtils.setStatusBarDarkMode((Activity) mUIContext.context(), useLightStatusBar);
        }
    }

    private void handleSearchBoxBg(boolean secondFloor) {
        // The second floor background is applied on every second floor call. A return to normal
        // only happens when the second floor background is currently shown.
        if (!secondFloor && isNormalSearchBoxStyle) {
            return;
        }
        if (secondFloor) {
            mainSearchView.setSecondFloorSearchBoxBg();
            isNormalSearchBoxStyle = false;
        } else {
            mainSearchView.setSearchBoxBg();
            isNormalSearchBoxStyle = true;
        }
    }

    private boolean needShowSearchDownload() {
        return mSearchBoxStyle != 6;
    }

    private void savaHotWordsForNotification(HotWordBean hotWords) {
        // The home tab id is always used here, whatever tab is shown. Duplicate keywords collapse
        // in the set, and an empty result still overwrites the stored "hot_words".
        ArrayList<SearchHotItem> realHotWords = filterHotWord(hotWords, "native_market_home");
        Set<String> keywords = new HashSet<>();
        for (SearchHotItem item : realHotWords) {
            keywords.add(item.getKeyword());
        }
        PrefUtils.setStringSet("hot_words", keywords);
    }

    private void setDownloadViewAlphaState(float alpha) {
        if (!needShowSearchDownload()) {
            return;
        }
        // Over a near-transparent bar the icon turns white at 0.8 alpha. Otherwise its normal look
        // is restored and it fades with the bar.
        if (alpha < 0.1f) {
            downloadWithCheckin.setDownloadIconColor(Color.WHITE);
            downloadWithCheckin.setDownloadIconAlpha(0.8f);
        } else {
            downloadWithCheckin.resetDownloadIconUi();
            downloadWithCheckin.setDownloadIconAlpha(alpha);
        }
    }

    private void setSearchViewScrollAlpha(float alpha) {
        boolean isVideoState = hasVideo();
        // With a video and the normal style, box alpha maps 0..1 onto 0.6..1 and the icon onto
        // 0.7..1, so neither vanishes. Alpha 0.5 gives 0.8 for the box and 0.85 for the icon.
        mainSearchView.setSearchBoxAlpha(isVideoState && !isAbNormalStyle ? 0.6f + (0.4f) * alpha : alpha);

        mainSearchView.setInputIconAlpha(isVideoState && !isAbNormalStyle ? 0.7f + (0.3f) * alpha : alpha);
        // The shadow appears only when the bar is fully opaque.
        mainSearchView.getShadowLayoutView().setShadowShown(alpha == 1f);
    }

    /**
     * Called from onFinishInflate, so all child view fields stay null until inflation completes.
     */
    private void setupView() {
        mainSearchWithDownload = findViewById(R.id.main_search_with_download);
        mainSearchWithDownload.getLayoutParams().height = getSearchViewHeight();
        statusBarSpace = findViewById(R.id.status_bar_space);

        mainSearchView = findViewById(R.id.main_search_view);
        searchTextSwitcher = findViewById(R.id.search_text_switcher);
        downloadWithCheckin = findViewById(R.id.download_with_checkin);
        mSettingView = findViewById(R.id.img_setting);

        if (!needShowSearchDownload()) {
            downloadWithCheckin.setVisibility(GONE);
            // With the download view gone, the start padding is mirrored to the end so the search
            // box sits symmetrically.
            int startPadding = mainSearchView.getPaddingStart();
            mainSearchView.setPadding(startPadding, mainSearchView.getPaddingTop(), startPadding, mainSearchView
                    .getPaddingBottom());
        }

        if (ElderChecker.INSTANCE.isElderMode() || TalkBackUtil.INSTANCE.isTalkBackEnable()) {
            mSettingView.setVisibility(VISIBLE);
            mSettingView.setImageResource(DarkUtils.adaptDarkRes(R.drawable.native_mine_setting_icon_light,
                    R.drawable.native_mine_setting_icon_dark));
            // Raw pixel padding makes room for the settings icon shown in elder or TalkBack mode.
            downloadWithCheckin.setPadding(7, 0, 43, 0);
        }
    }

    /**
     * Forces the over-video look: the white translucent download icon and status bar mode true.
     */
    public void directlyShowVideo() {
        setDownloadViewAlphaState(0f);
        UIUtils.setStatusBarDarkMode((Activity) mUIContext.context(), true);
    }

    /**
     * Decoded lazily once and cached. RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, at
     * the cost of transparency.
     */
    public Drawable getDefaultSearchBarBackground() {
        if (mDefaultImageDrawable == null) {
            Bitmap bmp = null;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            bmp = BitmapFactory.decodeResource(mUIContext.getResources(),
                    R.drawable.native_home_header_top_bg, opt);
            mDefaultImageDrawable = new BitmapDrawable(bmp);
        }
        return mDefaultImageDrawable;
    }

    public View getSearchTextSwitcher() {
        return searchTextSwitcher;
    }

    public View getSpeechView() {
        return mainSearchView.getSpeechView();
    }

    /**
     * Enters the fixed style for good: second floor background, over-video download icon and the
     * given search box alpha.
     */
    public void handleSearchStyle(float alpha) {
        isAbNormalStyle = true;
        setDownloadViewAlphaState(0f);
        handleSearchBoxBg(true);
        setSearchViewScrollAlpha(alpha);
        UIUtils.setStatusBarDarkMode((Activity) mUIContext.context(), true);
    }

    public boolean hasVideo() {
        return mHasFocusVideo || mHasCmsVideo;
    }

    /**
     * Hot words are saved for notifications before the tab filter. If nothing matches this tab the
     * switcher is never started; otherwise it rotates words every 4000 ms.
     */
    public void initData(HotWordBean hotWordBean, String tabId) {
        savaHotWordsForNotification(hotWordBean);
        ArrayList<SearchHotItem> realHotWordBeans = filterHotWord(hotWordBean, tabId);

        if (CollectionUtils.isEmpty(realHotWordBeans)) {
            return;
        }
        searchTextSwitcher.setData(realHotWordBeans)
                .setDuration(4000)
                .setInAnimation(R.anim.search_hot_text_in)
                .setOutAnimation(R.anim.search_hot_text_out)
                .start();
    }

    /**
     * Must run after inflation, since it uses the child views bound in setupView. It also fixes
     * the bar's height at the status bar plus the search view.
     */
    public void initView(SearchCallback callback) {
        ViewGroup.LayoutParams lp = statusBarSpace.getLayoutParams();
        lp.height = DeviceUtils.getAdaptStatusHeight();
        statusBarSpace.setLayoutParams(lp);
        mainSearchView.updateSpeechIconVisibility(mUIContext.getPageConfig().showSearchSpeechIcon);

        setBackground(mBackground);
        // Opens the preference screen; the click only matters when setupView made the icon
        // visible.
        mSettingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mUIContext.startActivity(new Intent((Context) mUIContext, MarketPreferenceActivity.class));
            }
        });
        if (needShowSearchDownload()) {
            downloadWithCheckin.initView(callback.getPageTag());
        }
        // The page tag's suffix after the first underscore becomes the search view's page ref.
        mainSearchView.initPageRef(getRef(callback.getPageTag()));

        getLayoutParams().height = getSearchBarHeight();
    }

    /**
     * Restores the no-video look: a normal download icon at full alpha and status bar mode false.
     */
    public void notShowVideo() {
        setDownloadViewAlphaState(1f);
        UIUtils.setStatusBarDarkMode((Activity) mUIContext.context(), false);
    }

    @Override
    public void onDestroy() {
        // Unregistering the listener stops HomePageStateManager from holding this view after
        // destroy.
        if (homePageStateCallback != null) {
            HomePageStateManager.INSTANCE.removeStateListener(homePageStateCallback);
        }
        if (mainSearchView != null) {
            mainSearchView.onRelease();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupView();
        // Lifecycle callbacks, including onDestroy's cleanup, only arrive when the host is a
        // BaseActivity.
        if (mActivityContext instanceof BaseActivity) {
            ((BaseActivity) mActivityContext).addLifeCycleCallback(this);
        }
    }

    public void onFocusVideoAnimationEnd() {
        setVisibility(VISIBLE);
        // Fades from 0 back to the alpha held before, over 500 ms, then replays the stored scroll
        // state.
        float originAlpha = getAlpha();
        setAlpha(0f);
        animate().alpha(originAlpha).setDuration(500).start();
        handleNormalStyleScrollAlphaState(mBottomLayerScrollOffset,
                mBottomLayerMaxScrollOffset);
    }

    @Override
    public void onOffsetChanged(int scrollOffset, int maxScrollOffset) {
        if (isAbNormalStyle) {
            return;
        }
        // The second floor background is used only when the app bar can scroll and sits at offset
        // 0.
        handleSearchBoxBg(maxScrollOffset != 0 && scrollOffset == 0);
        mBottomLayerScrollOffset = Math.abs(scrollOffset);
        mBottomLayerMaxScrollOffset = Math.abs(maxScrollOffset);
        // Offsets are always stored, but the alpha is updated live only for the home page source.
        if (mHomePageSource) {
            handleNormalStyleScrollAlphaState(mBottomLayerScrollOffset,
                    mBottomLayerMaxScrollOffset);
        }
    }

    public void setCheckInViewVisibleToUser(boolean checkInViewShown, String ref) {
        if (needShowSearchDownload()) {
            downloadWithCheckin.setCheckInViewVisibleToUser(checkInViewShown, ref);
        }
    }

    public void setCmsVideoState(boolean hasVideo, boolean force) {
        // Setting the same value is ignored unless force is true. Only turning the CMS video on
        // recomputes the alpha right away.
        if (mHasCmsVideo == hasVideo && !force) {
            return;
        }
        mHasCmsVideo = hasVideo;
        if (mHasCmsVideo) {
            handleNormalStyleScrollAlphaState(mBottomLayerScrollOffset,
                    mBottomLayerMaxScrollOffset);
        }
    }

    public void setFocusVideoState(boolean hasVideo, boolean force) {
        if (mHasFocusVideo == hasVideo && !force) {
            return;
        }
        // Only the flag changes here; it takes effect the next time the alpha state is computed.
        mHasFocusVideo = hasVideo;
    }

    public void setImmersiveStyle(boolean isImmersive) {
        // Dark mode leaves the download icon and status bar unchanged, but the search box still
        // switches style.
        if (!Client.isEnableDarkMode()) {
            if (isImmersive) {
                directlyShowVideo();
            } else {
                notShowVideo();
            }
            downloadWithCheckin.setImmersiveProgressColor(isImmersive);
        }
        mainSearchView.setImmersiveSearchBox(isImmersive);
    }

    public void setPageSource(boolean isHomePage) {
        mHomePageSource = isHomePage;

        // The listener is created and registered at most once, however often this is called.
        if (mHomePageSource && homePageStateCallback == null) {
            homePageStateCallback = new HomePageStateCallback();
            HomePageStateManager.INSTANCE.addStateListener(homePageStateCallback);
        }
    }

    public void setSearchBarBackground(Drawable background) {
        // Passing the drawable already set does nothing.
        if (background == getBackground()) {
            return;
        }
        mBackground = background;
        // The new drawable inherits the current alpha, so a half-faded bar stays half-faded after
        // the swap.
        mBackground.setAlpha(getBackground().getAlpha());
        setBackground(mBackground);
    }

    public void setShadowShownStatus(boolean shown) {
        mainSearchView.setShadowShownStatus(shown);
    }

    public void show(boolean visible, boolean anim) {
        if (needShowSearchDownload()) {
            downloadWithCheckin.show(visible, anim);
        }
    }

    @Override
    public Context getActivityContext(Context context, int typeWrapper, int index) {
        return CompatViewContextDefaults.getActivityContext(this, context, typeWrapper, index);
    }

    public AppBarScrollStateCallback getAppBarScrollStateCallback() {
        return this;
    }

    @Override
    public void onCreate() {
        LifeCycleObserverCallbackDefaults.onCreate(this);
    }

    @Override
    public void onPause() {
        LifeCycleObserverCallbackDefaults.onPause(this);
    }

    @Override
    public void onResume() {
        LifeCycleObserverCallbackDefaults.onResume(this);
    }

    @Override
    public void onStart() {
        LifeCycleObserverCallbackDefaults.onStart(this);
    }

    @Override
    public void onStop() {
        LifeCycleObserverCallbackDefaults.onStop(this);
    }

    /**
     * Maps home page video states onto the two flags.
     */
    class HomePageStateCallback implements StateListener {

        @Override
        public void onStateChanged(HomePageStateManager.VideoType videoType) {
            switch (videoType) {
                case FOCUS_VIDEO:
                    // A focus video only sets the focus flag, without recomputing alpha.
                    setFocusVideoState(true, false);
                    break;
                case SECOND_FLOOR_VIDEO:
                    setFocusVideoState(false, false);
                    setCmsVideoState(true, false);
                    break;
                default:
                    // Any other state restores the no-video look, and force makes sure both flags
                    // are written as false.
                    notShowVideo();
                    setFocusVideoState(false, true);
                    setCmsVideoState(false, true);
                    break;
            }
        }
    }
}
