/*
 * Shows a floating card with an app's icon, name, category and size, plus a download or launch
 * button, inside a window managed by the FloatWindowManager singleton. The main constructor takes
 * the package name, data URI, external flag and RefInfo from a launch intent. initViews then wires
 * the button, cancel, swipe and screen-off listeners. Last, it subscribes a FloatCardPresenter,
 * whose loader (FloatCardDataLoader with the auth info) delivers data back through updateContent.
 * Tapping the card opens either the app detail page or the system downloads screen, depending on
 * FloatCardConfig. Dismissing or finishing the window always goes through FloatWindowManager.
 * unsubscribeForFloat releases the presenter.
 */
package com.xiaomi.appuniverse.ui.floatminicard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.AppInfoWrapper;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.FloatCardDataLoader;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.FloatCardPresenter;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.ILoader;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.IPresenter;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.IView;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.data.DownloadAuthManager;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.BroadcastSender;
import com.xiaomi.appuniverse.model.DownloadInstallResult;
import com.xiaomi.appuniverse.model.FloatCardConfig;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.receiver.ScreenReceiver;
import com.xiaomi.appuniverse.ui.EmptyLoadingView;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.ui.LifeCycleObserverCallback;
import com.xiaomi.appuniverse.ui.UnlockActivity;
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner;
import com.xiaomi.appuniverse.ui.minicard.MinicardExtController;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FloatMiniCardLayout extends FrameLayout implements IView<AppInfoWrapper, Context>, View.OnClickListener, IFloatCardLayout {

    /**
     * Only APP_DOWNLOAD_MANAGER is compared against the configured jump destination; any other
     * value, including this one, leads to the detail page.
     */
    private static final int APP_DETAIL = 0;
    private static final int APP_DOWNLOAD_MANAGER = 1;

    /**
     * Stays 0 until recordShowTime stores the elapsed-realtime clock.
     */
    private Long showTime = 0l;

    private Context mContext;
    private String mPkgName;
    private String mPageRef;
    private String mSourcePackage;
    private String mCallingPkgName;
    private String mArrangeOwner;
    private String mAppClientId;
    private Uri mData;
    /**
     * True when the intent lacks the "external" extra; it gates the ad_id tracking param and is
     * forwarded to the detail page.
     */
    private boolean fromExternal;

    /**
     * A value of -1 flips which vertical swipe finishes the window in setDismissListener.
     */
    private int mPosition;

    private FrameLayout mRootView;
    private ImageView mIcon;
    private TextView mTitle;
    private TextView mSubTitle;
    private ActionContainer mActionButton;
    private TextView mCancelBtn;
    private EmptyLoadingView mLoadingView;

    private DownloadAuthManager.DownloadAuthInfo mAuthInfo;

    /**
     * Kept in a field so the listener can remove itself after the first screen-off.
     */
    private ScreenReceiver.ScreenListener mScreenListener;

    private IPresenter<AppInfoWrapper, FloatMiniCardLayout> mPresenter;

    /**
     * Can be null when the intent has no "refInfo" parcelable or when the XML constructor is used,
     * hence the null checks before each use.
     */
    private RefInfo mRefInfo;


    /**
     * The intent must carry extras with "packageName" and a "refInfo" parcelable.
     */
    public FloatMiniCardLayout(Intent intent, int position, DownloadAuthManager.DownloadAuthInfo authInfo) {
        // Both the view and mContext use the global context, so the card does not depend on any
        // Activity.
        super(AppGlobals.getContext());
        mContext = AppGlobals.getContext();

        Bundle bundle = intent.getExtras();
        // A missing extras bundle would throw here, which is the precondition stated above.
        mPkgName = bundle.getString("packageName");
        mData = intent.getData();
        fromExternal = intent.getBooleanExtra("external", true);
        mPosition = position;
        mRefInfo = bundle.getParcelable("refInfo");
        mAuthInfo = authInfo;
        if (mRefInfo != null) {
            mCallingPkgName = mRefInfo.getExtraParam("callerPackage");

            // The arrange owner is simply the caller package, and it is reused for result
            // broadcasts and button binding.
            mArrangeOwner = mCallingPkgName;
            mAppClientId = mRefInfo.getExtraParam("appClientId");
            mPageRef = mRefInfo.getExtraParam("pageRef");
            mSourcePackage = mRefInfo.getExtraParam("sourcePackage");

            // The experiment param is added only when the key exists, so the -1 default is never
            // recorded.
            if (ExtraParser.isKeyExistInIntent(intent, "emiLandingPageExp")) {
                int emiLandingPageExp = ExtraParser.getIntFromIntent(intent, "emiLandingPageExp", -1);
                mRefInfo.addLocalOneTrackParams("emi_landing_page_exp", emiLandingPageExp);
            }
        }
        initViews();
    }

    public FloatMiniCardLayout(Context context, AttributeSet attrs) {
        // This path leaves the package name, RefInfo and caller fields null, and the presenter is
        // still created with a null RefInfo.
        super(context, attrs);
        mContext = context;
        initViews();
    }

    private void initViews() {
        // Resolved once and captured by the lambdas below, so every dismiss or finish goes to the
        // same manager.
        final FloatWindowManager windowManager = FloatWindowManager.getInstance(mContext);
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.float_card, this);
        ViewUtils.bindUIContext(rootView, this);
        mRootView = rootView.findViewById(R.id.floatCardRootView);
        mIcon = rootView.findViewById(R.id.notification_icon);
        mTitle = rootView.findViewById(R.id.notification_title);
        mSubTitle = rootView.findViewById(R.id.notification_subtitle);
        mLoadingView = rootView.findViewById(R.id.notification_loading);
        mActionButton = rootView.findViewById(R.id.download_progress_btn);
        mCancelBtn = rootView.findViewById(R.id.notification_cancel);

        mLoadingView.setLayoutType(2);
        mLoadingView.setTransparent(false);

        mActionButton.getHelper().setAfterArrangeListener(this);
        // When the installed app is launched from the button, the floating window is dismissed and
        // an app-opened broadcast is sent with the client id and owner.
        mActionButton.getHelper().setLaunchWrappedListener((view, result) -> {
            windowManager.doDismiss();
            BroadcastSender.MiniCard.sendWhenAppOpened(result, mAppClientId, mPkgName, mArrangeOwner, "floatCard");
        });
        mActionButton.getHelper().setPauseButtonListener(v -> AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "miniCard",
                getAnalyticsParams().addExt("floatCardAction", "floatCardPause")));
        mActionButton.getHelper().setResumeButtonListener(v -> AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "miniCard",
                        getAnalyticsParams().addExt("floatCardAction", "floatCardResume")));

        // Cancel stops the download, hides itself and finishes the window. A result is sent only
        // if DownloadInstallInfo still has an entry for the package, because its appId is needed.
        mCancelBtn.setOnClickListener(v -> {
            DownloadInstallManager.getManager().cancel(mPkgName, 7);
            mCancelBtn.setVisibility(View.GONE);
            FloatWindowManager.getInstance(mContext).doFinish(true);
            AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "miniCard", getAnalyticsParams()
                    .addExt("floatCardAction", "floatCardCancel"));
            if (DownloadInstallInfo.get(mPkgName) != null) {
                DownloadInstallResult.create(DownloadInstallInfo.get(mPkgName).appId, mPkgName, mArrangeOwner, -8).send();
            }
        });

        // Rewrites the data URI and RefInfo through MinicardExtController before the presenter is
        // built, so the presenter and the detail page both get the adjusted values, including a
        // data URI with startDownload removed.
        if (mRefInfo != null) {
            mRefInfo.addExtraParam("packageName", mPkgName);
            MinicardExtController controller = new MinicardExtController(mData, mRefInfo);
            controller.appendMinicardTypeAndSource("float", mCallingPkgName);
            controller.tryDeleteStartDownloadFromData();
            mData = controller.getData();
            mRefInfo = controller.getRefInfo();
        }

        mRootView.setOnClickListener(this);
        setDismissListener(windowManager);


        // On screen off the dismiss is posted to the main thread and the listener unregisters
        // itself, so it fires once per card.
        mScreenListener = new ScreenReceiver.ScreenListener() {
            @Override
            public void onScreenOn() {
            }

            @Override
            public void onScreenOff() {
                ThreadUtils.runOnMainThread(windowManager::doDismiss);
                ScreenReceiver.getInstance().removeScreenListener(mScreenListener);
            }
        };
        ScreenReceiver.getInstance().addScreenListener(mScreenListener);

        // Subscribed last, after all views and listeners exist, so updateContent can safely touch
        // every view field.
        mPresenter = new FloatCardPresenter<>(mRefInfo);
        mPresenter.subscribe(this);
    }

    private void setDismissListener(final FloatWindowManager windowManager) {
        ArrayList<View> views = windowManager.getAllChildren(this);
        // A layout with no children leaves the card with no swipe handling at all.
        if (views.size() <= 0)
            return;
        for (View view : views) {
            // Left and right always finish. Up finishes only when mPosition is not -1, and down
            // only when it is -1. Other directions hide the view without finishing.
            view.setOnTouchListener(new SwipeDismissTouchListener(mRootView, mPosition != -1, new SwipeDismissTouchListener.DismissCallbacks() {
                @Override
                public boolean canDismiss() {
                    // Every swipe is allowed; the direction checks in onDismiss decide what
                    // happens next.
                    return true;
                }

                @Override
                public void onDismiss(View view, Object token, int direction) {
                    switch (direction) {
                        case SwipeDismissTouchListener.DIRECTION_LEFT:
                        case SwipeDismissTouchListener.DIRECTION_RIGHT:
                            windowManager.doFinish(false);
                            break;
                        case SwipeDismissTouchListener.DIRECTION_UP:
                            // An up or down swipe that does not match the position returns before
                            // hiding the view. For example, with mPosition 0 a down swipe neither
                            // finishes the window nor hides the view.
                            if (mPosition == -1)
                                return;
                            windowManager.doFinish(false);
                            break;
                        case SwipeDismissTouchListener.DIRECTION_DOWN:
                            if (mPosition != -1)
                                return;
                            windowManager.doFinish(false);
                            break;
                        default:
                            break;
                    }

                    // Reached for left, right, matching vertical and unknown directions, so the
                    // swiped view is hidden in each of those cases.
                    view.setVisibility(GONE);
                }

                @Override
                public void outside() {

                }
            }));
        }
    }


    private void startAppDetailActivity() {
        // Uses mData after the controller edits, marks the page as a float mini card, and carries
        // the external flag through.
        Intent intent = AppDetailActivityInner.getAppDetailIntent(mContext);
        intent.putExtra("back", true);
        intent.putExtra("landingPageType", "detailV2Page");
        intent.putExtra("minicardType", "float");
        intent.putExtra("external", fromExternal);
        intent.setData(mData);

        // The detail page is launched through the unlock helper, and the floating window is
        // dismissed right after.
        UnlockActivity.tryUnlockAndStartIntent(mContext,intent);
        FloatWindowManager.getInstance(mContext).doDismiss();
    }

    private void startAppDownloadManager() {
        Intent intent = new Intent("android.intent.action.VIEW_DOWNLOADS");
        intent.putExtra("intent_extra_application_packagename", mPkgName);
        // mContext is not necessarily an Activity, and Android requires this flag to start an
        // activity from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Calls mContext directly because this view's own startActivity override does nothing.
        mContext.startActivity(intent);

        FloatWindowManager.getInstance(mContext).doDismiss();
    }


    @Override
    public ILoader<AppInfoWrapper> createLoader() {
        // The auth info from the constructor reaches data loading only through this loader.
        return new FloatCardDataLoader(mAuthInfo);
    }

    @Override
    public String getCallerPackage() {
        return mCallingPkgName;
    }

    @Override
    public String getPageRef() {
        return mPageRef;
    }


    @Override
    public synchronized Map<String, Object> getParamsForConnection() {
        // Language and country come from the current configuration locale each time the method is
        // called.
        Map<String, Object> params = new HashMap<>();
        params.put("pageRef", mPageRef);
        params.put("sourcePackage", mSourcePackage);
        params.put("la", getResources().getConfiguration().locale.getLanguage());
        params.put("co", getResources().getConfiguration().locale.getCountry());
        return params;
    }

    @Override
    public Map<String, Object> getPageFeatures() {
        return new HashMap<>();
    }

    @Override
    public String getPageTag() {
        return null;
    }

    @Override
    public PageConfig getPageConfig() {
        return PageConfig.get();
    }

    @Override
    public String getCallingPackage() {
        return mCallingPkgName;
    }

    @Override
    public synchronized AnalyticParams getAnalyticsParams() {
        // Base params are always present; RefInfo extras are added only when a RefInfo exists.
        AnalyticParams params = AnalyticParams.commonParams()
                .addExt("packageName", mPkgName)
                .addExt("callerPackage", getCallingPackage())
                .addExt("minicardType", "float")
                .addExt("overlayPosition", mPosition);
        if (mRefInfo != null) {
            params.addAll(mRefInfo.getExtraParams());
        }
        return params;
    }

    @Override
    public void onClick(View view) {
        // Only the root card view has this listener, so the single case covers every click.
        switch (view.getId()) {
            case R.id.floatCardRootView:
                if (FloatCardConfig.get().getFloatCardJumpDst() != APP_DOWNLOAD_MANAGER) {
                    AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "miniCard",
                            getAnalyticsParams().addExt("floatCardAction", "openDetails"));
                    startAppDetailActivity();
                } else {
                    AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "miniCard",
                            getAnalyticsParams().addExt("floatCardAction", "openDownloadManager"));
                    startAppDownloadManager();
                }
                break;
        }
    }

    @Override
    public String getString(int id) {
        // Resolves strings through mContext rather than the view's own context.
        return context().getString(id);
    }

    @Override
    public String getString(int id, Object... args) {
        return context().getString(id, args);
    }

    @Override
    public Context context() {
        return mContext;
    }

    @Override
    public void updateContent(AppInfoWrapper data) {
        // Called by the presenter with loaded data; only the AppInfo part is used.
        showAppDetail(data.getAppInfo());
    }

    public void showAppDetail(AppInfo appInfo) {
        // The ad id is recorded only for external launches that have a RefInfo.
        if (fromExternal && mRefInfo != null) {
            mRefInfo.addLocalOneTrackParams("ad_id", appInfo.adId);
        }
        boolean isDownloadingOrInstalling = InstallChecker.isDownloadingOrInstallingWithDepen(appInfo);
        AnalyticsUtils.trackEvent("MARKET_STAT_PV", "miniCard", getAnalyticsParams()
                .addExt("isDownloadingOrInstalling", isDownloadingOrInstalling));
        MarketApp.isColdStart(true);
        // The cancel button is visible only while the package's download is paused.
        mCancelBtn.setVisibility(DownloadInstallInfo.isPaused(mPkgName) ? View.VISIBLE : View.GONE);

        Image icon = ImageUtils.getIcon(appInfo.iconUrl);
        ImageLoader.getImageLoader().loadImage(mIcon, icon, R.drawable.place_holder_icon);

        mTitle.setText(appInfo.displayName);

        // Joins the display category name, " | " and the formatted APK size into one subtitle
        // line.
        String sb = appInfo.getDisplayCategoryName() + " | " +
                TextUtils.getByteString(appInfo.getApkSize());
        mSubTitle.setText(sb);
        // The cancel button is handed to the action container along with the app, RefInfo and
        // owner.
        mActionButton.bindDetailCardDownload(appInfo, mRefInfo, mArrangeOwner, mCancelBtn);
    }


    @Override
    public void notifyDataChangeFromFe(String data) {

    }

    @Override
    public void trackOneTrackView(RefInfo refInfo, long time) {
        // Delegates to the interface's default tracking with no extra behaviour.
        IFloatCardLayout.super.trackOneTrackView(refInfo, time);
    }

    @Override
    public void unsubscribeForFloat() {
        if (mPresenter != null) {
            mPresenter.unsubscribe();
        }
    }

    @Override
    public RefInfo getRefInfo() {
        return mRefInfo;
    }

    @Override
    public String getSourcePackage() {
        return mSourcePackage;
    }

    @Override
    public int getPositionOnTop() {
        // Both position offsets return 0 for this card.
        return 0;
    }

    @Override
    public int getPositionOnBottom() {
        return 0;
    }

    @Override
    public String getPkgName() {
        return mPkgName;
    }

    @Override
    public long getShowTime() {
        return showTime;
    }

    @Override
    public void loadInnerTabPage(String pageId, String params) {

    }

    @Override
    public void startActivity(Intent intent) {

    }

    @Override
    public void recordShowTime() {
        // Uses elapsedRealtime, which keeps counting during deep sleep and is not affected by
        // wall-clock changes.
        showTime = SystemClock.elapsedRealtime();
    }

    @Override
    public boolean isFromExternal() {
        return fromExternal;
    }

    @Override
    public void addLifeCycleCallback(LifeCycleObserverCallback lifeCycleObserverCallback) {
    }

    @Override
    public void removeLifeCycleCallback(LifeCycleObserverCallback lifeCycleObserverCallback) {
    }
}
