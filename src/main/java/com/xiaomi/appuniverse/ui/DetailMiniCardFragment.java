/*
 * Shows a compact app card in a dimmed host activity. getInstance packs the launch values into
 * arguments; onViewCreated unpacks them, rewrites the data URI and RefInfo through
 * MinicardExtController, dims the window and calls initView, which binds views and subscribes a
 * CachedPresenter. The presenter answers through the ICachedView callbacks: updateCachedContent
 * fills the card with a pending button, updateContent fills it with fresh data and tracking, and
 * showNetworkError hides the content. isErrorResult is shared by those callbacks and
 * setLoadingIndicator to choose how loading ends. onDestroy reports an unfinished request and
 * unsubscribes.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.AppInfoLoader;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.AppInfoWrapper;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.CachedPresenter;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.ICachedPresenter;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.ICachedView;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.ILoader;
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils;
import com.xiaomi.appuniverse.business_ui.detail.ConfigColor;
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.component.downloadbutton.CommonDownloadProgressButton;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.common.utils.BetaTestHelperKt;
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.BroadcastSender;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner;
import com.xiaomi.appuniverse.ui.detail.RenderingDurationFrameLayout;
import com.xiaomi.appuniverse.ui.minicard.DetailMiniCardActivity;
import com.xiaomi.appuniverse.ui.minicard.MinicardExtController;
import com.xiaomi.appuniverse.ui.minicard.ViewControl;
import com.xiaomi.appuniverse.ui.permission.PermissionActivity;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.widget.CommonRatingBar;

import java.net.URISyntaxException;
import java.util.HashMap;

@PageSettings(pageTag = "normal")
public class DetailMiniCardFragment extends BaseFragment implements View.OnClickListener, ICachedView<AppInfoWrapper, BaseActivity> {

    /**
     * Set from the loaded AppInfo; stays null until content arrives, which keeps the permissions
     * click inert.
     */
    private String appId;
    private String currentPackageName;
    private LinearLayout developerInfo;
    private LinearLayout privacyPolicyInfo;
    private TextView versionName;
    private TextView permissions;
    private TextView privacyPolicy;
    private LinearLayout llBtn;

    private static final String ARG_DATA = "data";

    private static final String ARG_REF_INFO = "refInfo";
    private static final String ARG_PKG_NAME = "packageName";
    private static final String ARG_CALLING_PKG_NAME = "callerPackage";
    private static final String ARG_APP_CLIENT_ID = "appClientId";

    private RenderingDurationFrameLayout parentLayout;
    private View mContentContainer;
    private View mCloseView;
    private TextView mDetailEntrance;
    private ImageSwitcher mIconView;
    private TextView mNameView;
    private TextView mSizeView;
    private CommonRatingBar mRatingBar;
    private TextView mCateView;
    private TextView mDescriptionView;
    private EmptyLoadingView mLoadingView;
    private ActionContainer actionContainer;
    private TextView developer;
    /**
     * Created in initView and used up to onDestroy, so initView must have run before onDestroy,
     * refreshData or the loading callbacks.
     */
    private ICachedPresenter<AppInfoWrapper, DetailMiniCardFragment> mPresenter;
    private String mPkgName;
    private Uri mData;
    private RefInfo mRefInfo;
    //来自哪个应用的包名
    private String mCallingPkgName;
    private String mAppClientId;
    /**
     * Null unless the host is DetailMiniCardActivity; onClick then never auto-finishes on the
     * detail or download clicks.
     */
    private ViewControl mViewControl;
    private TextView mCancelBtn;
    private boolean isFirstShow = true; //判断是否是第一次进入

    /**
     * Only overwritten by a non-null value, so a URL from cached data survives a later update that
     * lacks one.
     */
    private String privacyUrl;
    /**
     * True only between showNetworkError and the next updateViewContent or onPause; it makes
     * setLoadingIndicator end in the failure state.
     */
    private boolean isErrorResult = false;

    public DetailMiniCardFragment() {
    }

    /**
     * onViewCreated reads these keys back, so any key renamed here must be renamed there too; null
     * values are stored as they are.
     */
    public static Fragment getInstance(Uri data, RefInfo refInfo, String packageName, String callingPackage, String appClientId) {
        DetailMiniCardFragment f = new DetailMiniCardFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_DATA, data);
        bundle.putParcelable(ARG_REF_INFO, refInfo);
        bundle.putString(ARG_PKG_NAME, packageName);
        bundle.putString(ARG_CALLING_PKG_NAME, callingPackage);
        bundle.putString(ARG_APP_CLIENT_ID, appClientId);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Called only from updateContent, so cached data never triggers auto subscription.
     */
    private void handleAutoSubscribeOrNot(AppInfoWrapper resourceInfo) {
        SubscribeAppManager.getManager().handleAutoSubscibe(actionContainer,
                resourceInfo.getAppInfo().subscribeState,resourceInfo.authCode());
    }

    /**
     * Must run after onViewCreated has set mRefInfo and mPkgName, because it writes the package
     * name into mRefInfo and builds the presenter from it.
     */
    private void initView(View v) {

        parentLayout = v.findViewById(R.id.parent_layout);
        mContentContainer = v.findViewById(R.id.content_container);
        mCloseView = v.findViewById(R.id.close);
        mDetailEntrance = v.findViewById(R.id.app_detail);
        mIconView = v.findViewById(R.id.icon);
        mNameView = v.findViewById(R.id.name);
        mSizeView = v.findViewById(R.id.size);
        mRatingBar = v.findViewById(R.id.ratingbar);
        mCateView = v.findViewById(R.id.cate);
        mDescriptionView = v.findViewById(R.id.description);
        actionContainer = v.findViewById(R.id.download_progress_btn);
        developer = v.findViewById(R.id.developer);
        versionName = v.findViewById(R.id.version_name);
        permissions = v.findViewById(R.id.permissions);
        privacyPolicy = v.findViewById(R.id.privacy_policy);
        llBtn = v.findViewById(R.id.ll_btn);
        developerInfo = v.findViewById(R.id.developerInfo);
        privacyPolicyInfo = v.findViewById(R.id.privacyPolicyInfo);
        mCancelBtn = v.findViewById(R.id.cancel_action_button);
        mRatingBar.setCanTouch(false);
        mLoadingView = v.findViewById(R.id.emptyloading);
        mLoadingView.setLayoutType(2);
        mLoadingView.setTransparent(true);
        // Makes this fragment the loading view's refresh target, so a retry reaches refreshData
        // and then the presenter.
        mLoadingView.getArgs().setRefreshable(this);
        mCloseView.setOnClickListener(this);
        mDetailEntrance.setOnClickListener(this);

        //处理下载按钮点击之后的逻辑
        actionContainer.getHelper().setAfterArrangeListener(this);
        // The broadcast is sent whether or not the launch finished; only a finished launch also
        // closes the host activity.
        actionContainer.getHelper().setLaunchWrappedListener((view1, isFinished) -> {
            if (isFinished) {
                getActivity().finish();
            }
            BroadcastSender.MiniCard.sendWhenAppOpened(isFinished, mAppClientId, mPkgName,
                    mCallingPkgName, "miniCard");
        });

        //避免外层遮罩被点击误关
        v.setOnClickListener(null);

        // Keeps the content hidden until the presenter delivers data, while the close button stays
        // usable.
        updateViewVisibility();

        // The package name must be in mRefInfo before the presenter is built, since the presenter
        // receives this RefInfo.
        mRefInfo.addExtraParam(ARG_PKG_NAME, mPkgName);
        mPresenter = new CachedPresenter<>(mRefInfo, "miniCard");
        mPresenter.subscribe(this);
        permissions.setOnClickListener(this);
        privacyPolicy.setOnClickListener(this);
    }

    private void startAppDetailActivity() {
        Intent intent = AppDetailActivityInner.getAppDetailIntent(getActivity());
        intent.putExtra("external", isFromExternal());
        intent.putExtra("back", true);
        intent.putExtra("landingPageType", "detailV2Page");
        intent.putExtra("minicardType", "normal");
        intent.setData(mData);
        UnlockActivity.tryUnlockAndStartIntent(getActivity(), intent);
    }

    /**
     * Clears the error flag first, so the setLoadingIndicator(false) call near the end stops
     * loading as a success. A detached fragment returns early, after the flag has been cleared.
     * Every section that showNetworkError hides is made visible again here.
     */
    private void updateViewContent(AppInfo appInfo, boolean isCacheData) {
        isErrorResult = false;
        if(!isAdded()){
            return;
        }

        appId = appInfo.appId;
        currentPackageName = appInfo.packageName;

        Object privacyUrlValue = appInfo.extraData.get("privacyUrl");
        if(privacyUrlValue!=null){
            privacyUrl = (String) privacyUrlValue;
        }

        mCloseView.setVisibility(View.VISIBLE);
        llBtn.setVisibility(View.VISIBLE);
        developerInfo.setVisibility(View.VISIBLE);
        privacyPolicyInfo.setVisibility(View.VISIBLE);
        mContentContainer.setVisibility(View.VISIBLE);
        mDetailEntrance.setVisibility(View.VISIBLE);
        actionContainer.setVisibility(View.VISIBLE);
        Image icUrl = ImageUtils.getIcon(appInfo.iconUrl);
        ImageLoader.getImageLoader().loadImage(mIconView, icUrl, R.drawable.place_holder_icon);
        mNameView.setText(appInfo.displayName);
        mSizeView.setText(TextUtils.getByteString(appInfo.getApkSize()));
        mRatingBar.setRating((float) appInfo.rating);
        mCateView.setText(appInfo.getDisplayCategoryName());
        // Subscribe-style apps get the subscribe colours and a two-argument rebind; all others get
        // download colours, the lighting animation and the four-argument rebind.
        if (BetaTestHelperKt.shouldUseSubscribeButton(appInfo, mRefInfo)) {
            AppDetailUtils.Companion.setSubscribeContainerColor(actionContainer, appInfo, ConfigColor.Companion.getThemeConfig());
            actionContainer.rebind(appInfo, mRefInfo);
        } else {
            AppDetailUtils.Companion.setDownloadContainerColor(actionContainer, ConfigColor.Companion.getThemeConfig());
            actionContainer.getBaseViewConfig().setShowDownloadLightingAnim(true);
            actionContainer.rebind(appInfo, mRefInfo, 5, null);
        }
        //缓存数据时按钮显示为等待中
        if(isCacheData){
            // The pending text is set only when the action view is a CommonDownloadProgressButton;
            // any other view keeps whatever rebind showed.
            View itemAction = actionContainer.getItemAction();
            if (itemAction instanceof CommonDownloadProgressButton) {
                ((CommonDownloadProgressButton) itemAction).setItemsTextViewText(R.string.pending);
            }
        }

        mDescriptionView.setText(appInfo.introWord);
        setLoadingIndicator(false);
        developer.setText(appInfo.developer);
        // Inserts versionName into the localized format string, so the string resource must have a
        // matching placeholder.
        versionName.setText(String.format(getResources().getString(R.string.app_detail_version_name),appInfo.versionName));
    }

    private void updateViewVisibility() {
        mCloseView.setVisibility(View.VISIBLE);
        mContentContainer.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.detail_mini_card, container, false);
    }

    /**
     * Common params plus package, card type, cold-start data and caller, then every extra param of
     * mRefInfo, which includes the ext_apm values added in onViewCreated. Without a RefInfo the
     * extras are skipped.
     */
    @Override
    public AnalyticParams getAnalyticsParams() {
        AnalyticParams params = AnalyticParams.commonParams()
                .addExt(ARG_PKG_NAME, mPkgName)
                .addExt("minicardType", "normal")
                .addExt("isColdStart", isColdStart())
                .addExt("timeSinceColdStart", MarketApp.sinceMainProcessStart())
                .addExt(ARG_CALLING_PKG_NAME, mCallingPkgName);
        if (mRefInfo != null) {
            params.addAll(mRefInfo.getExtraParams());
        }
        return params;
    }

    @Override
    public RefInfo getPageRefInfo() {
        return mRefInfo;
    }

    @Override
    public String getOneTrackPageTitle() {
        // Returns an empty title when there is no RefInfo, instead of failing.
        return mRefInfo != null ? mRefInfo.getLocalOneTrackParam("page_title") : "";
    }

    @Override
    public ILoader<AppInfoWrapper> createLoader() {
        return new AppInfoLoader();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only this host supplies a ViewControl; any other activity leaves mViewControl null.
        if (activity instanceof DetailMiniCardActivity) {
            mViewControl = ((DetailMiniCardActivity) activity).getViewControl();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the fragment was built through getInstance; without arguments the next line
        // fails.
        Bundle bundle = getArguments();
        mPkgName = bundle.getString(ARG_PKG_NAME);
        mCallingPkgName = bundle.getString(ARG_CALLING_PKG_NAME);
        mAppClientId = bundle.getString(ARG_APP_CLIENT_ID);

        Uri data = bundle.getParcelable(ARG_DATA);
        RefInfo refInfo = bundle.getParcelable(ARG_REF_INFO);

        // The fragment keeps the controller's rewritten data and RefInfo, not the raw arguments,
        // so the detail intent and all tracking use the card type and caller source appended here.
        MinicardExtController controller = new MinicardExtController(data, refInfo);
        controller.appendMinicardTypeAndSource("normal", mCallingPkgName);
        controller.tryDeleteStartDownloadFromData();
        mData = controller.getData();
        mRefInfo = controller.getRefInfo();
        mRefInfo.addExtraParam("ext_apm_isColdStart", isColdStart());
        mRefInfo.addExtraParam("ext_apm_timeSinceColdStart", MarketApp.sinceMainProcessStart());
        DetailTrackUtils.Companion.trackOpenDirectDeeplink(context(), "open_dm_page", mRefInfo, null);
        AppDetailUtils.Companion.addOnBackPressedListener(context(), mRefInfo, null);

        // Dims the content behind the card window to 0.3 of full dim.
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.3f);
        // Runs last because it depends on mRefInfo, mPkgName and the ids read above.
        initView(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                // Records the exit type on the RefInfo before the back press, so handlers reached
                // through onBackPressed can read it.
                getPageRefInfo().addTransmitParam("exit_type", "close");
                context().onBackPressed();
                break;
            case R.id.app_detail:
                startAppDetailActivity();
                if (mViewControl != null && mViewControl.isCloseWhenOpenDetail()) {
                    getActivity().finish();
                }
                break;
            // Reached for the download button; the host closes only when ViewControl asks for it.
            case R.id.download_progress_btn:
                if (mViewControl != null && mViewControl.isCloseWhenDownload()) {
                    getActivity().finish();
                }
                break;
            case R.id.permissions:
                // Ignored until content has set appId.
                if(!TextUtils.isEmpty(appId)){
                    Intent intent = new Intent(getContext(), PermissionActivity.class);
                    intent.putExtra("appId",appId);
                    startActivity(intent);
                }
                break;
            case R.id.privacy_policy:
                if (TextUtils.isEmpty(privacyUrl)){
                    MarketApp.showToast(getString(R.string.app_detail_privacy_policy_null_tips), Toast.LENGTH_SHORT);
                }else{
                    try {
                        // Parses the stored string as an intent URI, then adds the browsable
                        // category, clears any explicit component and selector, and masks out all
                        // four URI grant flags. For example, a parsed intent carrying
                        // FLAG_GRANT_READ_URI_PERMISSION ends with that bit at zero. A malformed
                        // string raises URISyntaxException, which is only printed, and nothing
                        // starts.
                        Intent privacyIntent = Intent.parseUri(privacyUrl, Intent.URI_INTENT_SCHEME);
                        privacyIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        privacyIntent.setComponent(null);
                        privacyIntent.setSelector(null);
                        privacyIntent.setFlags(privacyIntent.getFlags()
                                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        startActivity(privacyIntent);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Logs a page view on each resume; from the second resume on, repeatPV is added, for example
     * after coming back from the full detail page.
     */
    @Override
    public void onResume() {
        super.onResume();

        AnalyticParams params = getAnalyticsParams();
        if (!isFirstShow) { //表示不是第一次监听
            params.addExt("repeatPV", true);
        }
        isFirstShow = false;
        AnalyticsUtils.trackEvent("MARKET_STAT_PV", "miniCard", params);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the error flag, so a failure before pausing does not set the loading end state
        // after returning.
        isErrorResult = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A load still running at destroy is reported as cancelled, with the fetch start time, but
        // only when the host activity is still reachable; unsubscribe runs in every case.
        if(!mPresenter.isLoadComplete() && context()!=null){
            DetailTrackUtils.Companion.trackRequestCancelIfNeed(context(),mPresenter.getFetchDataStartTime(),mRefInfo);
        }
        mPresenter.unsubscribe();
    }

    @Override
    public void setLoadingIndicator(boolean refreshing) {
        if (refreshing) {
            mLoadingView.getNotificable().startLoading(false);
        } else {
            // On success the call gets true and code 0; after an error it gets false and code -1.
            mLoadingView.getNotificable().stopLoading(!isErrorResult, false, isErrorResult ? -1 : 0);
        }
    }

    @Override
    public void showNetworkError(Exception e) {
        // Set before setLoadingIndicator(false) so the loading view ends in the failure state.
        isErrorResult = true;
        mContentContainer.setVisibility(View.GONE);
        mDetailEntrance.setVisibility(View.GONE);
        actionContainer.setVisibility(View.GONE);
        llBtn.setVisibility(View.GONE);
        developerInfo.setVisibility(View.GONE);
        privacyPolicyInfo.setVisibility(View.GONE);
        setLoadingIndicator(false);
        String eventName;
        HashMap<String,Object> params = null;
        // A NullPointerException is tracked as app_unrecorded with no params; any other exception
        // is tracked as request_basic_info_error with its toString as the message.
        if(e instanceof NullPointerException){
            eventName = "app_unrecorded";
        }else{
            eventName = "request_basic_info_error";
            params = new HashMap<>();
            params.put("message",e.toString());
        }
        DetailTrackUtils.Companion.trackOpenDirectDeeplink(context(),eventName,mRefInfo,params);
    }

    @Override
    public void updateCachedContent(AppInfo appInfo) {
        updateViewContent(appInfo,true);
    }

    @Override
    public void updateContent(AppInfoWrapper resourceInfo) {
        // RefInfo is refreshed from the fresh AppInfo first, so the tracking below and the button
        // rebind in updateViewContent use the updated values.
        mRefInfo.refreshRefInfo(resourceInfo.getAppInfo(),"normal");
        if (context() != null) {
            parentLayout.initTrackData(mRefInfo,isFromExternal(),context().getIntent());
            // Marks the host intent so later readers of the intent can see that the data request
            // succeeded.
            context().getIntent().putExtra("dm_grant_suc",true);
        }
        DetailTrackUtils.Companion.trackOpenDirectDeeplink(context(),"grant_success",mRefInfo,null);
        updateViewContent(resourceInfo.getAppInfo(),false);
        handleAutoSubscribeOrNot(resourceInfo);
    }

    @Override
    public void refreshData() {
        mPresenter.refreshData();
    }
}
