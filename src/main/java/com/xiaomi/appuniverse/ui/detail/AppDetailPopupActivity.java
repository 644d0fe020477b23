/*
 * Shows app details as a bottom sheet (root_popup) over a dimmed, tappable backdrop (bg_popup).
 * initData sets the backdrop alpha and a clamped top margin, taken from saved state or the intent,
 * before base setup runs, and initView then applies them. When a V3 or V4 detail arrives,
 * adjustLayoutFromServer may replace the margin with a server value before the fragment is
 * committed. setTopMargin records its arguments in mParamsHolder so mOrientationHandler can
 * restore the portrait sheet after landscape, where the sheet becomes a full-height side panel
 * with no margin and no rounded corners. Direct-mail launches stay open on backdrop taps and when
 * the app goes to the background.
 */
package com.xiaomi.appuniverse.ui.detail;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.detail.AppDetailPreFragment;
import com.xiaomi.appuniverse.business_ui.detail.DetailAnimationUtil;
import com.xiaomi.appuniverse.business_ui.detail.DetailType;
import com.xiaomi.appuniverse.business_ui.detail.LibraryMissingHelperKt;
import com.xiaomi.appuniverse.business_ui.detail.PopupDetailFragmentV3;
import com.xiaomi.appuniverse.business_ui.detail.PopupDetailFragmentV4;
import com.xiaomi.appuniverse.business_ui.directmail.DirectMailUtil;
import com.xiaomi.appuniverse.common.anotations.IntentFlag;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DmGrantResult;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.StyleInfoCheck;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.UiConfig;
import com.xiaomi.appuniverse.model.BroadcastSender;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.ui.orientation.OrientationHandler;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.DeviceUtils;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.UIUtils;
import com.xiaomi.appuniverse.widget.RoundCornerFrameLayout;

@IntentFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP)
@PageSettings(pageTag = "detail", needShowSplash = false, needFinishAsTaskRoot = true, needCheckUpdate = false)
public class AppDetailPopupActivity extends BaseDetailActivity implements AppDetailV2Listener, DetailAnimationUtil.AnimationCallback {

    public static final String TAG = "AppDetailPopupActivity";

    /**
     * Key used both for the intent extra and for the saved-state entry.
     */
    private static final String TOP_MARGIN = "topMargin";

    private int mTopMargin; // content mTopMargin from server or calculated by params 'topMargin'
    private RoundCornerFrameLayout rootPopup;
    /**
     * Backdrop dim alpha, clamped to 0..255 in initData.
     */
    private int alpha;

    /**
     * Either "" or "topSingleTabMultiButton", saved and restored under that same string as its key
     * so the wrap-content layout survives recreation.
     */
    private String layoutType = "";

    /**
     * Last arguments given to setTopMargin, kept so handleOnPortrait can replay them after the
     * landscape layout has zeroed the margin.
     */
    private static class ParamsHolder {
        private int topMargin;
        private boolean needWrapContent;
        private boolean isFromServer;
    }

    private final ParamsHolder mParamsHolder = new ParamsHolder();

    /**
     * Walks DmGrantResult, then StyleInfoCheck, then UiConfig, and stops quietly at any null. The
     * topSingleTabMultiButton layout wins over any server margin: it pins the sheet just below the
     * status bar and lets it wrap its content. Otherwise a non-negative server margin is applied,
     * shifted down by the status bar height. A missing or negative margin leaves the current one.
     */
    private void adjustLayoutFromServer(AppDetailV3 appDetail) {
        DmGrantResult dmGrantResult = appDetail.getDmGrantResult();
        if (dmGrantResult != null) {
            StyleInfoCheck styleInfoCheck = dmGrantResult.getStyleInfoCheck();
            if (styleInfoCheck != null) {
                UiConfig uiConfig = styleInfoCheck.getData();
                if (uiConfig != null) {
                    if ("topSingleTabMultiButton".equals(uiConfig.getLayoutType())) {
                        setTopMargin(0, true, true);
                        layoutType = uiConfig.getLayoutType();
                    } else if (uiConfig.getTopMargin() != null && uiConfig.getTopMargin() >= 0) {
                        setTopMargin(uiConfig.getTopMargin(), false, true);
                    }

                }
            }
        }
    }


    /**
     * On a fresh start mTopMargin is still 0, and a restored 0 is treated the same way. Both fall
     * back to the intent extra, which defaults to status bar height + 600, and the result is
     * clamped to [status bar height, activity height × detailPopupTopMarginMaxPercent]. Example
     * with an 80 px status bar, a 2000 px activity and a percent of 0.5: no extra gives 680, 1500
     * becomes 1000, and 10 becomes 80. A restored non-zero margin skips the clamp.
     */
    private void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (savedInstanceState != null) {
            mTopMargin = savedInstanceState.getInt(TOP_MARGIN);
            layoutType = savedInstanceState.getString("topSingleTabMultiButton");
        }
        if (mTopMargin == 0) {
            mTopMargin = ExtraParser.getIntFromIntent(intent, TOP_MARGIN, MarketUtils.getStatusBarHeight() + 600);
            //mTopMargin in the range of (statusBarHeight,ActivityHeight * ClientConfig.get().detailPopupTopMarginMaxPercent)
            int leastValue = MarketUtils.getStatusBarHeight();
            int mostValue = (int) (UIUtils.getActivityHeightByContext(this) * ClientConfig.get().detailPopupTopMarginMaxPercent);
            mTopMargin = Math.max(leastValue, Math.min(mTopMargin, mostValue));
        }
        // The default is 60 when the "alpha" extra is absent, and the clamp keeps
        // ColorDrawable.setAlpha in range.
        alpha = ExtraParser.getIntFromIntent(intent, "alpha", 60);
        alpha = Math.max(0, Math.min(alpha, 255));
    }

    /**
     * Called with whatever activity is current; activities other than this popup are ignored.
     */
    public static void onApplicationBackground(Activity activity) {
        if (activity instanceof AppDetailPopupActivity) {
            // popups opened by direct mail stay open in the background
            boolean needBackDirectly = DirectMailUtil.supportDirectMail(activity.getIntent());
            if (!needBackDirectly) {
                activity.finish();
            }
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_app_detail_popup;
    }

    @Override
    public String getEntranceType() {
        return "detailpopup";
    }

    @Override
    public int getFragmentContentId() {
        return R.id.root_popup;
    }

    /**
     * Does nothing, not even recording the arguments, while rootPopup is null. Server margins are
     * measured from below the status bar, so its height is added: a server value of 0 with an 80
     * px status bar yields 80. The margin and wrap mode reach the layout params only in portrait.
     * In landscape they are just stored for handleOnPortrait.
     */
    private void setTopMargin(int topMargin, boolean needWrapContent, boolean isFromServer) {
        FrameLayout container = rootPopup;
        if (container != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
            if (isFromServer) {
                topMargin = topMargin + MarketUtils.getStatusBarHeight();
            }
            this.mTopMargin = topMargin;
            mParamsHolder.topMargin = topMargin;
            mParamsHolder.needWrapContent = needWrapContent;
            mParamsHolder.isFromServer = isFromServer;
            if (mOrientationHandler.isPortrait()) {
                params.topMargin = topMargin;
                if (needWrapContent) { // keep the current height as minimum while wrapping content
                    rootPopup.setMinimumHeight(rootPopup.getHeight());
                    params.height = FrameLayout.LayoutParams.WRAP_CONTENT;

                }
            }
        }
    }

    /**
     * Unlike getTopMargin, this returns the stored margin even in landscape.
     */
    public int getActualTopMargin() {
        return mTopMargin;
    }

    @Override
    public BaseFragment getDetailFragment(DetailType fragmentType, AppDetailV3 appDetail) {
        // V3 and V4 both get the detail parcelled under "app_detail" on top of the base fragment
        // args. Only V3 also receives the cannot_switch2_rec flag from the intent. Other types are
        // built by the base class.
        if (fragmentType == DetailType.V3 || fragmentType == DetailType.V4) {
            Bundle bundle = getFragmentArgs();
            bundle.putParcelable("app_detail", appDetail);
            BaseFragment baseFragment;
            if (fragmentType == DetailType.V3) {
                baseFragment = new PopupDetailFragmentV3();
                bundle.putBoolean("cannot_switch2_rec", ExtraParser.getCannotSwitch2Rec(getIntent()));
            } else {
                baseFragment = new PopupDetailFragmentV4();
            }
            baseFragment.setArguments(bundle);
            return baseFragment;
        }
        return super.getDetailFragment(fragmentType, appDetail);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are read back in initData when the activity is recreated.
        outState.putInt(TOP_MARGIN, mTopMargin);
        outState.putString("topSingleTabMultiButton", layoutType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so it applies to the window from the start.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme_NoTitle_Translucent,
                R.style.Phone_Theme_NoTitle_Dark_Translucent);
        // The portrait lock is skipped for direct-mail launches and on API 26, where the platform
        // rejects a fixed orientation request from a translucent activity.
        if (!DirectMailUtil.supportDirectMail(getIntent()) && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Runs before super.onCreate so alpha, the margin and layoutType are filled before base
        // setup runs.
        initData(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Without a gesture line, the translucent navigation flag is cleared so the window no
        // longer draws under the navigation bar.
        if (!DeviceUtils.isGestureLineShow(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    public Bundle initParams() {
        Bundle bundle = super.initParams();
        // The base parameters are handed to the helper, which decides whether to show a
        // library-missing dialog; the same bundle is returned.
        LibraryMissingHelperKt.tryShowLibraryMissingDialog(this, bundle);
        return bundle;
    }

    /**
     * Landscape reports 0 because the side panel has no top margin.
     */
    public int getTopMargin() {
        return mOrientationHandler.isPortrait() ? mTopMargin : 0;
    }

    @Override
    public void initView() {
        super.initView();
        FrameLayout popupBg = (FrameLayout) findViewById(R.id.bg_popup);
        rootPopup = (RoundCornerFrameLayout) findViewById(R.id.root_popup);
        boolean needBackDirectly = DirectMailUtil.supportDirectMail(getIntent());
        // Only popups not opened by direct mail close on a backdrop tap.
        if (!needBackDirectly) {
            popupBg.setOnClickListener(v -> finish());
        }
        ColorDrawable dw = new ColorDrawable(Color.BLACK);
        dw.setAlpha(alpha);
        popupBg.setBackground(dw);
        // A restored topSingleTabMultiButton layout is re-applied in wrap-content form. Otherwise
        // the margin from initData is used as it is, without the status bar offset.
        if (layoutType.equals("topSingleTabMultiButton")) {
            setTopMargin(0, true, true);
        } else {
            setTopMargin(mTopMargin, false, false);
        }
    }

    @Override
    public void onWidgetCreated() {
        // Orientation is applied first so the sheet already has its portrait or landscape shape
        // before the 330 ms entry animation. Posting defers the animation to a later turn of the
        // UI thread, after the pending layout.
        mOrientationHandler.checkIfOrientationChanged(getResources().getConfiguration());
        rootPopup.post(() -> DetailAnimationUtil.Companion.startPopupAnimation(rootPopup,330L,this, mOrientationHandler.isPortrait()));
    }

    @Override
    public void onAnimationEnd() {
        // The pre-fragment starts observing basic info only once the entry animation has finished.
        if (fragment instanceof AppDetailPreFragment) {
            ((AppDetailPreFragment) fragment).addBasicInfoDataObserver();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every destruction, including a backdrop tap or a background finish, sends a card-closed
        // broadcast with the package, app id and calling package.
        BroadcastSender.MiniCard.sendWhenCardClosed(pkgName, appId, getCallingPackage(),
                "detailPage");
    }

    @Override
    public void loadInnerTabPage(String tab, String subTab) {
        // Only an AppDetailFragmentV2 handles the tab; any other fragment ignores the call.
        if (fragment instanceof AppDetailFragmentV2) {
            ((AppDetailFragmentV2) fragment).handleSelectedSubTag(tab);
        }
    }

    @Override
    public void showAppDetailV2(AppDetail appDetail, AppDetailPreFragmentV2 fragment) {
        // Commits the full detail fragment that the base class's getDetailFragment builds from the
        // V2 detail.
        commitFragment(getSupportFragmentManager(), getDetailFragment(appDetail));
    }

    @Override
    public void showPreAppDetailV2() {
        commitFragment(getSupportFragmentManager(), getDetailPreFragmentV2());
    }

    /**
     * Sets only a minimum, so content can still grow the sheet beyond it.
     */
    public void setRootPopupHeight(int height) {
        rootPopup.setMinimumHeight(height);
    }

    @Override
    public void showDetailFragment(DetailType fragmentType, AppDetailV3 appDetail) {
        BaseFragment fragment;
        if (fragmentType == DetailType.V3 || fragmentType == DetailType.V4) {
            // The server layout is applied before the fragment is built and committed.
            adjustLayoutFromServer(appDetail);
            fragment = getDetailFragment(fragmentType, appDetail);
        } else {
            // Any other type falls back to the V2 pre-fragment.
            fragment = getDetailPreFragmentV2();
        }

        commitFragment(getSupportFragmentManager(), fragment);
    }

    /**
     * Rebuilds the sheet's shape whenever checkIfOrientationChanged, called from onWidgetCreated
     * and onConfigurationChanged, sees a new orientation.
     */
    private final OrientationHandler mOrientationHandler = new OrientationHandler(getBaseContext()) {
        @Override
        public void handleOnPortrait() {
            // Landscape forced topMargin to 0, so the portrait margin and wrap mode recorded in
            // mParamsHolder are written back.
            if (isLandscapeBefore()) {
                setTopMargin(mParamsHolder.topMargin, mParamsHolder.needWrapContent, mParamsHolder.isFromServer);
            }
            doUpdate();
        }

        @Override
        public void handleOnLandscape() {
            doUpdate();
        }

        // Shared by both orientations; each step branches on isPortrait itself.
        private void doUpdate() {
            updateContainerRoundCorner();
            updateContainerSize();
            updateStatusBarVisibility();
        }

        private void updateContainerRoundCorner() {
            if (isPortrait()) {
                rootPopup.setBackgroundResource(R.drawable.bg_popup_detail_base);
                // A 24 dp radius goes on the two top corners only, since the sheet sits at the
                // bottom edge.
                int corner = ResourceUtils.dp2px(24);
                rootPopup.setRadius(corner, corner, 0, 0);
            } else {
                rootPopup.setBackgroundResource(R.drawable.bg_popup_detail_base_landscape);
                rootPopup.setRadius(0, 0, 0, 0);
            }
        }

        private void updateContainerSize() {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootPopup.getLayoutParams();
            if (isPortrait()) {
                // Portrait: full width and anchored to the bottom, leaving the top margin in
                // place.
                params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                params.gravity = Gravity.BOTTOM;
            } else {
                // Landscape: a fixed 392.73 dp panel at full height on the end edge, with no top
                // margin.
                params.width = ResourceUtils.dp2px(392.73f);
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                params.topMargin = 0;
                params.gravity = Gravity.END;
            }
        }

        private void updateStatusBarVisibility() {
            Window window = getWindow();
            // The status bar is shown in portrait and hidden in landscape through the fullscreen
            // flag.
            if (isPortrait()) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the handler react to rotations that are delivered without recreating the activity.
        mOrientationHandler.checkIfOrientationChanged(newConfig);
    }
}
