/*
 * Shows a compact "super" mini card for one app, with its icon, rating, size, developer, version,
 * screenshots, recommended-app ads and a download or subscribe button. onViewCreated reads the
 * fragment arguments, rewrites the data Uri and RefInfo through MinicardExtController, builds a
 * CachedPresenter and subscribes this fragment to it. From then on the fragment renders whatever
 * state it is handed: setLoadingIndicator, updateCachedContent (cached data labelled pending),
 * updateContent (fresh data with ads and auto-subscribe) or showNetworkError. Clicks, button
 * listeners and lifecycle callbacks report analytics built by getAnalyticsParams and may finish
 * the host activity as ViewControl allows.
 */
package com.xiaomi.appuniverse.ui.minicard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.CachedPresenter;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.ICachedPresenter;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.ICachedView;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.ILoader;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.SuperMiniCardDataLoader;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils;
import com.xiaomi.appuniverse.business_ui.detail.ConfigColor;
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils;
import com.xiaomi.appuniverse.business_ui.directmail.MiniCardScreenShotAdsView;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.component.downloadbutton.CommonDownloadProgressButton;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.common.utils.BetaTestHelperKt;
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.BroadcastSender;
import com.xiaomi.appuniverse.model.DownloadInstallResult;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.ui.EmptyLoadingView;
import com.xiaomi.appuniverse.ui.UnlockActivity;
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner;
import com.xiaomi.appuniverse.ui.detail.RenderingDurationFrameLayout;
import com.xiaomi.appuniverse.ui.minicard.data.SuperMiniCardAppInfo;
import com.xiaomi.appuniverse.ui.minicard.data.SuperMiniCardRecApps;
import com.xiaomi.appuniverse.ui.permission.PermissionActivity;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.widget.CommonRatingBar;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

public class SuperDetailMiniCardFragment extends BaseFragment implements ICachedView<SuperMiniCardAppInfo, BaseActivity>, View.OnClickListener {
    /**
     * Argument keys: onViewCreated reads the package, page ref, source package, caller, data Uri
     * and RefInfo, and the launch listener reads the app client id and package.
     */
    public static final String ARG_APP_CLIENT_ID = "appClientId";
    public static final String ARG_CALLING_PKG_NAME = "callerPackage";
    public static final String ARG_DATA = "data";
    public static final String ARG_PAGE_NAME = "pageName";
    public static final String ARG_PAGE_REF = "pageRef";
    public static final String ARG_PAGE_SOURCE_PACKAGE = "sourcePackage";
    public static final String ARG_PKG_NAME = "packageName";
    public static final String ARG_REF_INFO = "refInfo";

    private ActionContainer actionContainer;
    private TextView developer;

    /**
     * Set before setLoadingIndicator(false) runs, because it picks the stop state: true after
     * showNetworkError, false after showAppDetail.
     */
    private boolean isErrorResult = false;
    /**
     * Becomes false at the first onPause, so every later onResume adds repeatPV to the page-view
     * event.
     */
    private boolean isFirstShow = true;

    private View mContainer;

    /**
     * Filled by showAppDetail. The permissions click does nothing while it is empty.
     */
    private String appId;

    private ImageView mIcon;

    private TextView mAppName;
    private TextView permissions;

    private CommonRatingBar mRating;

    private TextView privacyPolicy;

    /**
     * Kept from an earlier showAppDetail when later app data has no privacyUrl entry. Null or
     * empty means the privacy click only shows a toast.
     */
    private String privacyUrl;
    private TextView mAppTag;

    private TextView mAppSize;

    private EmptyLoadingView mLoadingView;

    private MiniCardScreenShotAdsView screenShotAdsView;

    private View mHotArea;

    private TextView mAppDetail;

    private TextView mCancelBtn;

    private String mPkgName;

    private String mPageRef;

    /**
     * Last fresh result from updateContent. The download-button click reads it to show ads again.
     */
    private SuperMiniCardAppInfo mMiniCardAppInfo;

    private String mSourcePackageName;

    /**
     * Same as the calling package, set in onViewCreated. It is passed on in the launch broadcast
     * and the cancel result.
     */
    private String mArrangeOwner;

    private String mCallingPkgName;

    /**
     * Data Uri after the controller's rewrite. startAppDetailActivity forwards it to the detail
     * page.
     */
    private Uri mData;

    private RefInfo mRefInfo;

    private TextView versionName;

    private RenderingDurationFrameLayout parentLayout;

    /**
     * Created in onViewCreated and used by refreshData and onDestroy, so those rely on the view
     * having been created first.
     */
    private ICachedPresenter<SuperMiniCardAppInfo, SuperDetailMiniCardFragment> mPresenter;

    public static Fragment getInstance(Bundle args) {
        SuperDetailMiniCardFragment fragment = new SuperDetailMiniCardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when the host is not a DetailMiniCardActivity, so every caller null-checks
     * before reading close-on-download or close-on-open flags.
     */
    private ViewControl getViewControl() {
        if (getActivity() instanceof DetailMiniCardActivity) {
            return ((DetailMiniCardActivity) getActivity()).getViewControl();
        }
        return null;
    }

    private void handleAutoSubscribeOrNot(SuperMiniCardAppInfo currentAppInfo) {
        // Hands the container, the app's subscribe state and the card's auth code to the shared
        // subscribe manager. Call it only after updateContent has bound the button.
        SubscribeAppManager.getManager().handleAutoSubscibe(actionContainer
                , currentAppInfo.getAppInfo().subscribeState, currentAppInfo.authCode());
    }

    /**
     * Binds every view, wires all listeners and hides the content until showAppDetail makes it
     * visible again.
     */
    private void initViews(View view) {
        parentLayout = view.findViewById(R.id.parent_layout);
        mContainer = view.findViewById(R.id.rl_container);
        mIcon = (ImageView) view.findViewById(R.id.iv_icon);
        mAppName = (TextView) view.findViewById(R.id.name);
        mRating = (CommonRatingBar) view.findViewById(R.id.rating);
        mAppTag = (TextView) view.findViewById(R.id.tv_tag);
        mAppSize = (TextView) view.findViewById(R.id.tv_size);
        actionContainer = view.findViewById(R.id.download_progress_btn);
        mLoadingView = (EmptyLoadingView) view.findViewById(R.id.empty_view);
        mHotArea = view.findViewById(R.id.hot_area);
        mAppDetail = (TextView) view.findViewById(R.id.app_detail);
        mCancelBtn = (TextView) view.findViewById(R.id.cancel_action_button);
        developer=view.findViewById(R.id.developer);
        versionName=view.findViewById(R.id.version_name);
        permissions=view.findViewById(R.id.permissions);
        privacyPolicy=view.findViewById(R.id.privacy_policy);
        // The rating bar only displays the score and does not accept touches.
        mRating.setCanTouch(false);
        screenShotAdsView = view.findViewById(R.id.screen_shot_ads_view);
        // Cancels the paused download, hides the cancel button again, logs the action and, only
        // while install info for the package still exists, sends a result with code -8 that
        // carries its appId and mArrangeOwner.
        mCancelBtn.setOnClickListener(view1 -> {
            DownloadInstallManager.getManager().cancel(mPkgName, 8);
            mCancelBtn.setVisibility(View.GONE);
            AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "miniCard", getAnalyticsParams().addExt("miniCardAction", "miniCardCancel"));
            if (DownloadInstallInfo.get(mPkgName) != null) {
                DownloadInstallResult.create(DownloadInstallInfo.get(mPkgName).appId, 
                        SuperDetailMiniCardFragment.this.mPkgName, 
                        SuperDetailMiniCardFragment.this.mArrangeOwner, 
                        -8).send();
            }
        });
        // A null listener still leaves the root clickable, so taps on the card's background stop
        // there.
        view.setOnClickListener(null);
        if (context() != null) {
            screenShotAdsView.addScreenShotView(context());
        }
        // The loading view is switched to a transparent style, and this fragment is its refresh
        // target, so a retry ends in refreshData and then the presenter.
        mLoadingView.setLayoutType(2);
        mLoadingView.setTransparent(true);
        mLoadingView.getArgs().setRefreshable(this);
        actionContainer.getHelper().setAfterArrangeListener(this);
        // On a successful app launch the host activity finishes. The broadcast goes out either
        // way, with the success flag, client id, package, arrange owner and the type "super".
        actionContainer.getHelper().setLaunchWrappedListener((view1, isSuccess) -> {
            if (isSuccess) {
                getActivity().finish();
            }
            BroadcastSender.MiniCard.sendWhenAppOpened(isSuccess, getArguments().getString(ARG_APP_CLIENT_ID), 
                    getArguments().getString(ARG_PKG_NAME), mArrangeOwner, "super");
        });
        // The cancel button is shown only while the download is paused. Resume hides it again.
        actionContainer.getHelper().setPauseButtonListener(view1 -> {
            mCancelBtn.setVisibility(View.VISIBLE);
            AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "miniCard", getAnalyticsParams().addExt("miniCardAction", "miniCardPause"));
        });
        actionContainer.getHelper().setResumeButtonListener(view1 -> {
            mCancelBtn.setVisibility(View.GONE);
            AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "miniCard", getAnalyticsParams().addExt("miniCardAction", "miniCardResume"));
        });
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        mHotArea.setOnClickListener(this);
        mAppDetail.setOnClickListener(this);
        permissions.setOnClickListener(this);
        privacyPolicy.setOnClickListener(this);
        // Content, screenshots and the details link stay hidden until showAppDetail runs, and they
        // are hidden again by showNetworkError.
        mContainer.setVisibility(View.GONE);
        screenShotAdsView.setVisibility(View.GONE);
        mAppDetail.setVisibility(View.GONE);
    }

    private void showAds(List<SuperMiniCardRecApps> miniCardRecAppDetails, String adType) {
        // Ads need a live host context. Without one the call is skipped quietly.
        if (context() != null) {
            screenShotAdsView.showAds(context(), miniCardRecAppDetails, adType, 1, getAnalyticsParams(), null, null);
        }
    }

    private void startAppDetailActivity() {
        // Explicit extras go in first, then all fragment arguments are copied over them, so an
        // argument with the same key (for example minicardType) replaces the value set here. The
        // intent is launched through the unlock helper, not started directly.
        Intent intent = AppDetailActivityInner.getAppDetailIntent(getActivity());
        intent.putExtra("external", isFromExternal());
        intent.putExtra("back", true);
        intent.putExtra("landingPageType", "detailV2Page");
        intent.putExtra("minicardType", "super");
        intent.putExtras(getArguments());
        intent.setData(mData);
        UnlockActivity.tryUnlockAndStartIntent(getActivity(), intent);
    }

    @Override
    public ILoader<SuperMiniCardAppInfo> createLoader() {
        return new SuperMiniCardDataLoader();
    }

    @Override
    public synchronized AnalyticParams getAnalyticsParams() {
        // Built again from the fields on every call, so it shows the caller, package and RefInfo
        // as they are at that moment. Callers add their own action keys to the object they get
        // back.
        AnalyticParams analyticParams = AnalyticParams.commonParams()
                .addExt("minicardType", "super")
                .addExt("isColdStart", Boolean.valueOf(isColdStart()))
                .addExt("timeSinceColdStart", Long.valueOf(MarketApp.sinceMainProcessStart()))
                .addExt("callerPackage", this.mCallingPkgName)
                .addExt("packageName", this.mPkgName);
        if (this.mRefInfo != null) {
            analyticParams.addAll(this.mRefInfo.getExtraParams());
        }
        return analyticParams;
    }

    @Override
    public String getOneTrackPageTitle() {
        // Empty title when there is no RefInfo yet.
        return this.mRefInfo != null ? this.mRefInfo.getLocalOneTrackParam("page_title") : "";
    }

    @Override
    public RefInfo getPageRefInfo() {
        return this.mRefInfo;
    }

    @Override
    public void onClick(View v) {
        // Handles the close icon, hot area, details link, permissions and privacy links registered
        // in initViews, plus the download button id.
        switch (v.getId()) {
            case R.id.app_detail:
                AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "miniCard", getAnalyticsParams().addExt("miniCardAction", "openDetails"));
                startAppDetailActivity();
                // The detail page is started first. The card then closes only when ViewControl
                // asks for it. With no ViewControl it stays open.
                if (getViewControl() != null && getViewControl().isCloseWhenOpenDetail()) {
                    getActivity().finish();
                    return;
                }
                return;
            case R.id.download_progress_btn:
                // A close-on-download setting takes priority. Otherwise ads are shown again only
                // when fresh card data exists and allows ads. Cached-only data shows nothing.
                if (getViewControl() != null && getViewControl().isCloseWhenDownload()) {
                    getActivity().finish();
                    return;
                } else if (this.mMiniCardAppInfo != null && this.mMiniCardAppInfo.isAdEnable()) {
                    showAds(this.mMiniCardAppInfo.getMiniCardRecAppDetails(), this.mMiniCardAppInfo.getAdType());
                    return;
                } else {
                    return;
                }
            case R.id.iv_close:
                AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "miniCard", getAnalyticsParams().addExt("miniCardAction", "closeMiniCard"));
                // Marks the exit as a close on the RefInfo before the back press, so whatever
                // handles back can read it.
                getPageRefInfo().addTransmitParam("exit_type", "close");
                context().onBackPressed();
                return;
            case R.id.permissions:
                if(!TextUtils.isEmpty(appId)){
                    Intent intent=new Intent(getContext(), PermissionActivity.class);
                    intent.putExtra("appId",appId);
                    startActivity(intent);
                }
                break;
            case R.id.privacy_policy:
                if(TextUtils.isEmpty(privacyUrl)){
                    MarketApp.showToast(getString(R.string.app_detail_privacy_policy_null_tips),Toast.LENGTH_SHORT);
                }else{
                    try {
                        // The link is parsed as an intent URI. Component and selector are cleared
                        // and every URI-grant flag is masked out, so the link cannot name an
                        // explicit target or carry URI permission grants. A malformed URI is only
                        // printed.
                        Intent intent=Intent.parseUri(privacyUrl,Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        startActivity(intent);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.detail_mini_card_super, container, false);
    }

    public void onDestroy() {
        super.onDestroy();
        // If the presenter never finished loading, a cancelled request is tracked from its fetch
        // start time before it is unsubscribed.
        if (!this.mPresenter.isLoadComplete() && context() != null) {
            DetailTrackUtils.Companion.trackRequestCancelIfNeed(context(), this.mPresenter.getFetchDataStartTime(), this.mRefInfo);
        }
        this.mPresenter.unsubscribe();
    }

    public void onPause() {
        super.onPause();
        this.isFirstShow = false;
    }

    public void onResume() {
        super.onResume();
        AnalyticParams analyticParams = getAnalyticsParams();
        // Any resume after the first pause is tracked as a repeated page view
        if (!this.isFirstShow) {
            analyticParams.addExt("repeatPV", Boolean.valueOf(true));
            this.isFirstShow = false;
        }
        AnalyticsUtils.trackEvent("MARKET_STAT_PV", "miniCard", analyticParams);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        // All fields are read from the arguments, and this fails if the fragment was created
        // without a Bundle. getInstance is the path that sets one.
        this.mPkgName = arguments.getString(ARG_PKG_NAME);
        this.mPageRef = arguments.getString(ARG_PAGE_REF);
        this.mSourcePackageName = arguments.getString(ARG_PAGE_SOURCE_PACKAGE);
        this.mCallingPkgName = arguments.getString(ARG_CALLING_PKG_NAME);
        this.mArrangeOwner = this.mCallingPkgName;
        Uri data = (Uri) arguments.getParcelable(ARG_DATA);
        RefInfo refInfo = (RefInfo) arguments.getParcelable(ARG_REF_INFO);
        // The controller tags the data with the "super" type and caller and may remove a
        // start-download marker. From then on only its rewritten data and RefInfo are used.
        MinicardExtController controller = new MinicardExtController(data, refInfo);
        controller.appendMinicardTypeAndSource("super", this.mCallingPkgName);
        controller.tryDeleteStartDownloadFromData();
        this.mData = controller.getData();
        this.mRefInfo = controller.getRefInfo();
        // These extras are added before the presenter is built with this same RefInfo, so requests
        // and tracking carry package and cold-start timing.
        this.mRefInfo.addExtraParam(ARG_PKG_NAME, this.mPkgName);
        this.mRefInfo.addExtraParam("ext_apm_isColdStart", isColdStart());
        this.mRefInfo.addExtraParam("ext_apm_timeSinceColdStart", MarketApp.sinceMainProcessStart());
        this.mPresenter = new CachedPresenter<>(this.mRefInfo, "miniCard");
        DetailTrackUtils.Companion.trackOpenDirectDeeplink(context(), "open_dm_page", this.mRefInfo, null);
        AppDetailUtils.Companion.addOnBackPressedListener(context(), this.mRefInfo, null);
        // Views must exist before subscribe, because the presenter may report loading state or
        // content right away.
        initViews(view);
        this.mPresenter.subscribe(this);
    }

    public void refreshData() {
        this.mPresenter.refreshData();
    }

    public void setLoadingIndicator(boolean active) {
        // When loading stops, the outcome follows isErrorResult. An error passes false and -1, a
        // success passes true and 0.
        if (active) {
            this.mLoadingView.getNotificable().startLoading(false);
        } else {
            this.mLoadingView.getNotificable().stopLoading(!this.isErrorResult, false, this.isErrorResult ? -1 : 0);
        }
    }

    public void showAppDetail(AppInfo appInfo, boolean isPending) {
        appId=appInfo.appId;
        // privacyUrl is read from extraData and must be a String. A missing key leaves the earlier
        // value in place.
        Object privacy=appInfo.extraData.get("privacyUrl");
        if(privacy!=null){
            privacyUrl=(String)privacy;
        }
        this.isErrorResult = false;
        setLoadingIndicator(false);
        this.mContainer.setVisibility(View.VISIBLE);
        this.screenShotAdsView.setVisibility(View.VISIBLE);
        this.mAppDetail.setVisibility(View.VISIBLE);
        Image miniCardIcon = ImageUtils.getIcon(appInfo.iconUrl);
        ImageLoader.getImageLoader().loadImage(this.mIcon, miniCardIcon, R.drawable.place_holder_icon, R.drawable.place_holder_icon);
        this.mAppName.setText(appInfo.displayName);
        this.mRating.setRating((float) appInfo.rating);
        this.mAppTag.setText(appInfo.getDisplayCategoryName());
        this.mAppSize.setText(TextUtils.getByteString(appInfo.getApkSize()));
        // Subscribe-style apps get subscribe colours and a plain rebind. Any other app gets
        // download colours, the lighting animation, and a rebind with 5 as an extra argument.
        if (BetaTestHelperKt.shouldUseSubscribeButton(appInfo, this.mRefInfo)) {
            AppDetailUtils.Companion.setSubscribeContainerColor(this.actionContainer, appInfo, ConfigColor.Companion.getThemeConfig());
            this.actionContainer.rebind(appInfo, this.mRefInfo);
        } else {
            AppDetailUtils.Companion.setDownloadContainerColor(this.actionContainer, ConfigColor.Companion.getThemeConfig());
            this.actionContainer.getBaseViewConfig().setShowDownloadLightingAnim(true);
            this.actionContainer.rebind(appInfo, this.mRefInfo, Integer.valueOf(5), null);
        }
        // Cached data arrives with isPending true, and the progress button then shows the pending
        // label. A later fresh bind shows the normal label.
        if (isPending) {
            View appButton = this.actionContainer.getItemAction();
            if (appButton instanceof CommonDownloadProgressButton) {
                ((CommonDownloadProgressButton) appButton).setItemsTextViewText(R.string.pending);
            }
        }
        this.screenShotAdsView.showScreenShot(this.mPageRef, this.mSourcePackageName, appInfo.introWord, appInfo.screenShot);
        // The cancel button follows the paused state when the card is shown, so reopening a paused
        // download shows it at once.
        this.mCancelBtn.setVisibility(DownloadInstallInfo.isPaused(this.mPkgName) ? View.VISIBLE : View.GONE);
        this.developer.setText(appInfo.developer);
        // The version text comes from a format resource that takes the version name as its
        // argument.
        this.versionName.setText(String.format(getResources().getString(R.string.app_detail_version_name),appInfo.versionName));
    }

    public void showNetworkError(Exception exception) {
        this.isErrorResult = true;
        this.mContainer.setVisibility(View.GONE);
        this.screenShotAdsView.setVisibility(View.GONE);
        this.mAppDetail.setVisibility(View.GONE);
        setLoadingIndicator(false);
        String event = null;
        HashMap<String, Object> extraParams = null;
        // A NullPointerException is tracked as app_unrecorded with no extras. Any other exception
        // is tracked as request_basic_info_error, with its toString as the message.
        if (exception instanceof NullPointerException) {
            event = "app_unrecorded";
        } else {
            extraParams = new HashMap<>();
            extraParams.put("message", exception.toString());
            event = "request_basic_info_error";
        }
        DetailTrackUtils.Companion.trackOpenDirectDeeplink(context(), event, this.mRefInfo, extraParams);
    }

    @Override 
    public void updateCachedContent(AppInfo cachedAppInfo) {
        // Cached data is drawn at once but marked pending, and updateContent later replaces it.
        showAppDetail(cachedAppInfo, true);
    }

    public void updateContent(SuperMiniCardAppInfo info) {
        // RefInfo is refreshed with the fresh app first, so the frame layout's track data, the
        // grant_success event and everything after it use the updated values.
        this.mRefInfo.refreshRefInfo(info.getAppInfo(), "super");
        if (context() != null) {
            parentLayout.initTrackData(this.mRefInfo, isFromExternal(), context().getIntent());
            Intent intent = context().getIntent();
            // Marks the host intent so later readers of that intent can see the grant succeeded.
            intent.putExtra("dm_grant_suc", true);
        }
        DetailTrackUtils.Companion.trackOpenDirectDeeplink(context(), "grant_success", this.mRefInfo, null);
        showAppDetail(info.getAppInfo(), false);
        // Stored after showAppDetail so the download click can reuse the ad list and ad type.
        this.mMiniCardAppInfo = info;
        List<SuperMiniCardRecApps> superMiniCardRecAppDetails = this.mMiniCardAppInfo.getMiniCardRecAppDetails();
        if (superMiniCardRecAppDetails != null && !superMiniCardRecAppDetails.isEmpty()) {
            // Each recommended app gets the page title and the ref before showAds, so its own
            // tracking carries them. Entries with no app info are skipped.
            for (SuperMiniCardRecApps superMiniCardRecApp : superMiniCardRecAppDetails) {
                if (superMiniCardRecApp.getRecAppInfo() != null) {
                    superMiniCardRecApp.getRecAppInfo().addExtParam("page_title", getOneTrackPageTitle());
                    superMiniCardRecApp.getRecAppInfo().setOneTrackRef(this.mRefInfo.getLocalOneTrackParam("ref"));
                }
            }
        }
        // Ads are shown here only when the card allows them. The download click can show them
        // again later.
        if (info.isAdEnable()) {
            showAds(info.getMiniCardRecAppDetails(), info.getAdType());
        }
        handleAutoSubscribeOrNot(info);
    }
}
