/*
 * Abstract text-view button that shows an app's download, install, subscribe or launch state and
 * handles clicks for each state. rebind stores the AppInfo and RefInfo, attaches the update
 * listener and calls updateStatus, which picks one abstract bind method from quick-game,
 * subscribe, status, price and installed-version checks. mProgressListener turns progress statuses
 * into calls to the abstract updateProgress methods on the main thread. The protected
 * click-listener fields are what subclasses attach to the button; they call the caller hooks
 * before and after their action and report analytics through trackClick. Every callback checks the
 * shared mAppInfo so that updates for an app that is no longer bound are dropped.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants.DownloadInstallStatus;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants.ProgressStatus;
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress;
import com.xiaomi.appuniverse.business_core.downloadinstall.ProgressManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat;
import com.xiaomi.appuniverse.common.component.componentbeans.BaseAppDataBean;
import com.xiaomi.appuniverse.common.utils.BetaTestHelperKt;
import com.xiaomi.appuniverse.common.utils.JumpUtils;
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils;
import com.xiaomi.appuniverse.common.utils.NativeControlUtil;
import com.xiaomi.appuniverse.common.utils.RequestSubscribeCallback;
import com.xiaomi.appuniverse.common.utils.SubscribeAndFollowTextUtilKt;
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager;
import com.xiaomi.appuniverse.common.utils.SubscribeStatusUpdateTask;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.service.AppActiveStatService;
import com.xiaomi.appuniverse.ui.detail.DetailV2Analytics;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.KeyboardUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.UserAgreement;
import com.xiaomi.appuniverse.util.ViewUtils;
import com.xiaomi.xmsf.account.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用进度显示控制类，子类实现对进度的具体显示
 */
@Deprecated
public abstract class ActionProgressArea extends AppCompatTextView {
    /**
     * Log tag used by updateStatus and the launch listener.
     */
    private static final String TAG = "ActionProgressArea";

    /**
     * 是否为GooglePlay应用
     */
    protected boolean isGPApp = false;

    /**
     * Caller hooks; the arrange and retry listeners run the before hook first and the after hook
     * after the install call.
     */
    private View.OnClickListener mBeforeArrangeListener;
    private View.OnClickListener mAfterArrangeListener;
    /**
     * Pause and resume hooks run only when the device supports pausing and resuming, after the
     * pause or resume request.
     */
    private View.OnClickListener mPauseButtonListener;
    private View.OnClickListener mResumeButtonListener;
    /**
     * When false, the normal and update states hide the view instead of showing an action.
     */
    protected boolean mIsActionable = false;
    /**
     * The app currently bound. rebind sets it and unbind clears it. The listeners compare against
     * it by reference to ignore callbacks for an older app.
     */
    protected AppInfo mAppInfo;
    /**
     * When true, updateStatus no longer hides the view while the local installed-app list is still
     * loading.
     */
    private boolean mDontCareLocalDataLoaded = false;
    /**
     * Runs in the arrange click right after the before hook.
     */
    private View.OnClickListener mStartDownloadTrackAnimatorListenter;
    /**
     * Reference info passed to installs, launches and analytics. trackClick does nothing while it
     * is null.
     */
    protected RefInfo mRefInfo;

    /**
     * Result of the most recent launch attempt. It is passed to the launch listener and decides
     * whether the failure toast appears.
     */
    private boolean isStartAppSuccess = true;

    /**
     * Set only by rebindForNative. The quick-game and login-guide paths serialize it to JSON and
     * skip their work when it is null.
     */
    protected BaseAppDataBean baseAppDataBean;

    public ActionProgressArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each progress hook is called on the main thread from mProgressListener with the bound app
     * and the Progress whose status selected it.
     */
    protected abstract void updateProgressConnecting(AppInfo appInfo, Progress progress);

    protected abstract void updateProgressDownloading(AppInfo appInfo, Progress progress);

    /**
     * Called from updateStatus for a current installed app. rebind(LocalAppInfo) also calls it
     * with null, so implementations must accept null.
     */
    protected abstract void bindInstalled(AppInfo appInfo);

    protected abstract void bindPrice(AppInfo appInfo);

    protected abstract void bindNormal(AppInfo appInfo);

    protected abstract void bindSubscribe(AppInfo appInfo);

    protected abstract void bindUpdate(AppInfo appInfo);

    protected abstract void bindInstalling(AppInfo appInfo);

    protected abstract void bindQuickGame(AppInfo appInfo);

    protected abstract void updateProgressInstalling(AppInfo appInfo, Progress progress);

    protected abstract void updateProgressPaused(AppInfo appInfo, Progress progress);

    protected abstract void updateProgressPending(AppInfo appInfo, Progress progress);

    protected abstract void updateProgressVerifying(AppInfo appInfo, Progress progress);

    protected abstract void updateProgressWaitingInstall(AppInfo appInfo, Progress progress);

    public abstract boolean isUpdate();

    /**
     * Registered on the bound AppInfo in rebind and removed in unbind. Both callbacks re-run
     * rebind on the main thread.
     */
    private AppInfo.AppInfoUpdateListener mUpdateListener = new AppInfo.AppInfoUpdateListener() {
        @Override
        public void onContentUpdate(final AppInfo newAppInfo) {
            MarketApp.runOnMainThreadImmediately(new Runnable() {
                @Override
                public void run() {
                    // Skips the refresh when the host Activity is no longer active. A non-Activity
                    // context always proceeds.
                    if (getContext() instanceof Activity && !ActivityMonitor.isActive(getContext())) {
                        return;
                    }
                    // Reference equality drops updates for an AppInfo the view no longer shows.
                    if (newAppInfo != null && mAppInfo == newAppInfo) {
                        // rebind(AppInfo, RefInfo) always passes isActionable true, so a refresh
                        // here resets an earlier false value.
                        rebind(newAppInfo, mRefInfo);
                    }
                }
            });
        }

        @Override
        public void onStatusUpdate(final AppInfo newAppInfo) {
            MarketApp.runOnMainThreadImmediately(new Runnable() {
                @Override
                public void run() {
                    if (getContext() instanceof Activity && !ActivityMonitor.isActive(getContext())) {
                        return;
                    }
                    if (newAppInfo != null && mAppInfo == newAppInfo) {
                        rebind(newAppInfo, mRefInfo);
                    }
                }
            });
        }
    };

    /**
     * Filters on the calling thread, then posts the UI update to the main thread.
     */
    private ProgressManager.ProgressListener mProgressListener = new ProgressManager.ProgressListener() {

        @Override
        public void onProgressUpdate(String pkgName, final Progress progress) {
            // Captures the app bound at callback time so the posted runnable can detect a rebind
            // that happened in between.
            final AppInfo originalAppInfo = mAppInfo;
            // Ignores the event when progress is null, nothing is bound, or the package differs
            // from the bound app.
            if (progress == null || originalAppInfo == null || !TextUtils.equals(originalAppInfo.packageName, pkgName)) {
                return;
            }
            ThreadUtils.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    // A rebind or unbind before this runnable runs makes the progress stale, so it
                    // is dropped.
                    if (mAppInfo != originalAppInfo) {
                        return;
                    }
                    // Removes the click handler from the previous state. A handler exists
                    // afterward only if the chosen update method installs one.
                    setOnClickListener(null);
                    switch (progress.getStatus()) {

                        // Waiting and pending share one rendering.
                        case ProgressStatus.STATUS_WAITING:
                        case ProgressStatus.STATUS_PENDING:
                            updateProgressPending(mAppInfo, progress);
                            break;

                        case ProgressStatus.STATUS_CONNECTING:
                            updateProgressConnecting(mAppInfo, progress);
                            break;

                        case ProgressStatus.STATUS_DOWNLOADING:
                            updateProgressDownloading(mAppInfo, progress);
                            break;

                        case ProgressStatus.STATUS_VERIFYING:
                            updateProgressVerifying(mAppInfo, progress);
                            break;

                        case ProgressStatus.STATUS_INSTALLING:
                            updateProgressInstalling(mAppInfo,progress);
                            break;

                        case ProgressStatus.STATUS_PAUSED:
                            updateProgressPaused(mAppInfo,progress);
                            break;

                        case ProgressStatus.STATUS_WAITING_INSTALL:
                            updateProgressWaitingInstall(mAppInfo,progress);
                            break;

                        // Any status not listed above is rendered as pending.
                        default:
                            updateProgressPending(mAppInfo, progress);
                            break;
                    }
                }
            });
        }

        // Only progress events drive the UI; state changes are ignored here.
        @Override
        public void onStateUpdate(String pkgName, int newState, int oldState) {
            //do nothing
        }
    };

    /**
     * Added by updateStatus when local installed apps are not loaded yet. It fires once, because
     * it removes itself.
     */
    private LocalAppManager.LocalAppLoadListener mLocalAppLoadListener = new LocalAppManager.LocalAppLoadListener() {

        @Override
        public void onLocalAppLoaded() {
            // Posted to the view's queue. It makes the view VISIBLE first, because updateStatus
            // returns early for a hidden view.
            post(() -> {
                setVisibility(VISIBLE);
                // Reads mAppInfo when the runnable runs. If it has been unbound by then,
                // updateStatus returns on null.
                updateStatus(ActionProgressArea.this, mAppInfo, mIsActionable);
            });
            // Removal happens right away, before the posted refresh runs.
            LocalAppManager.getManager().removeLocalAppLoadListener(this);
        }
    };

    /**
     * Order matters: before hook, animator hook, opening-time toast, click marker, then the
     * external-link or install action, the after hook and finally analytics.
     */
    protected View.OnClickListener mArrangeClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (mBeforeArrangeListener != null) {
                mBeforeArrangeListener.onClick(view);
            }
            if (mStartDownloadTrackAnimatorListenter != null) {
                mStartDownloadTrackAnimatorListenter.onClick(view);
            }
            // The opening-time toast only informs the user; the install below still proceeds.
            if (mAppInfo != null && mAppInfo.isGameOpeningTime()) {
                MarketApp.showToast(getContext().getString(R.string.btn_pre_install_toast, mAppInfo.getFormatOpeningTime()), Toast.LENGTH_LONG);
            }
            if (mRefInfo != null) {
                // Marks the ref so later steps can tell that the button was clicked.
                mRefInfo.addExtraParam("ext_apm_clickButton", true);
            }
            // rebind sets isGPApp only for the clickType values "intent" and "url", so this branch
            // opens the matching intent or URL instead of installing.
            if (isGPApp) {
                if (mAppInfo != null) {
                    switch (mAppInfo.clickType) {
                        case "intent":
                            MarketUtils.tryHandleGooglePlayUrl(getContext(), mAppInfo.clickIntent);
                            break;
                        case "url":
                            MarketUtils.tryHandleGooglePlayUrl(getContext(), mAppInfo.clickUrl);
                            break;
                    }
                }
            } else {
                // IfNotExist keeps values already on the ref, for example from an earlier click on
                // the same ref.
                if (mAppInfo != null && mRefInfo != null) {
                    mRefInfo.addExtraParamIfNotExist("ad", mAppInfo.ads);
                    mRefInfo.addExtraParamIfNotExist("ex", mAppInfo.ext);
                    mRefInfo.addExtraParamIfNotExist("pName", mAppInfo.packageName);
                    mRefInfo.addExtraParamIfNotExist("appId", mAppInfo.appId);
                }
                InstallChecker.checkAndInstall(mAppInfo, mRefInfo, ViewUtils.findUIContext(ActionProgressArea.this));
            }
            if (mAfterArrangeListener != null) {
                mAfterArrangeListener.onClick(view);
            }
            // Status is read after the install call and the after hook have run. NORMAL reports a
            // get and INSTALLED reports an update; other statuses send no report.
            if (mAppInfo != null && mAppInfo.getStatus() == AppInfo.AppStatus.STATUS_NORMAL) {
                trackClick("downloadButtonGet", "APP_INSTALL_START");
            }
            if (mAppInfo != null && mAppInfo.getStatus() == AppInfo.AppStatus.STATUS_INSTALLED) {
                trackClick("downloadButtonUpdate", "APP_INSTALL_UPDATE");
            }
        }
    };

    /**
     * Retries with a clone, so the retry and error-code params do not stay on the shared mRefInfo.
     */
    protected View.OnClickListener mRetryClickListener = new View.OnClickListener() {

        public void onClick(View view) {
            if (mBeforeArrangeListener != null) {
                mBeforeArrangeListener.onClick(view);
            }
            try {
                RefInfo clone = mRefInfo.clone();
                clone.addExtraParam("isUserRetry", "1");
                // 重试的时候增加errorCode的上报
                DownloadInstallInfo downloadInstallInfo = DownloadInstallInfo.get(mAppInfo.packageName);
                // The error code is attached only when the recorded state is a failed download.
                if (downloadInstallInfo != null && downloadInstallInfo.getState() == DownloadInstallStatus.DOWNLOAD_FAILED) {
                    clone.addExtraParam("errorCode", String.valueOf(downloadInstallInfo.getErrorCode()));
                }
                InstallChecker.checkAndInstall(mAppInfo, clone, ViewUtils.findUIContext(ActionProgressArea.this));
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            if (mAfterArrangeListener != null) {
                mAfterArrangeListener.onClick(view);
            }
            trackClick("downloadButtonRetry", "APP_DOWNLOAD_RETRY");
        }
    };

    /**
     * On devices without pause support the click does nothing: no pause, no hook and no analytics.
     */
    protected View.OnClickListener mPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!DownloadManagerCompat.isPauseAndResumeSupported()) {
                return;
            }
            DownloadInstallManager.getManager().pause(mAppInfo.packageName);
            if (mPauseButtonListener != null) {
                mPauseButtonListener.onClick(v);
            }
            trackClick("downloadButtonPause", "APP_DOWNLOAD_PAUSE");
        }
    };

    /**
     * Same support check as pause. The resume goes through InstallChecker by package name.
     */
    protected View.OnClickListener mResumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!DownloadManagerCompat.isPauseAndResumeSupported()) {
                return;
            }
            InstallChecker.checkAndResume(mAppInfo.packageName);
            if (mResumeButtonListener != null) {
                mResumeButtonListener.onClick(v);
            }
            trackClick("downloadButtonResume", "APP_DOWNLOAD_RESUME");
        }
    };

    /**
     * Opens the quick game with baseAppDataBean converted to a JSONObject. Nothing happens when
     * the bean is null, and JSON errors are only printed.
     */
    protected View.OnClickListener quickGameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (baseAppDataBean != null) {
                    JumpUtils.Companion.openQuickGame(getContext(), new JSONObject(JSONParser.get().objectToJSON(baseAppDataBean)), mRefInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * An app that is already subscribed gets a toast with its subscribed text and no request.
     * Otherwise a subscription is requested only when the context is a BaseActivity; other
     * contexts do nothing.
     */
    protected View.OnClickListener subscribeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = getContext();
            if (mAppInfo.subscribeState == AppInfo.AppSubscribeState.SUBSCRIBED.getState()) {
                Resources res = context.getResources();
                String result = res.getString(mAppInfo.getSubscribedShowText());
                MarketApp.showToast(result, Toast.LENGTH_SHORT);
                return;
            }
            if (context instanceof BaseActivity) {
                SubscribeAppManager.getManager().subscribe((BaseActivity) context, mAppInfo, mRefInfo, false,
                        new RequestSubscribeCallback() {
                            @Override
                            public void onSuccess() {
                                handleSubScribeSuccess();
                            }

                            @Override
                            public void onError(int errorCode) {
                                handleSubScribeError(errorCode);
                            }
                        });
            }
        }
    };

    /**
     * The failure text depends on whether the app uses follow-style text and on the error code;
     * the failure is then reported.
     */
    private void handleSubScribeError(int errorCode) {
        MarketApp.showToast(SubscribeAndFollowTextUtilKt.subscribeFailText(
                mAppInfo != null && mAppInfo.isFollowTextType(), errorCode), Toast.LENGTH_SHORT);
        trickSubscribeClick(false);
    }

    /**
     * Marks the app subscribed and rebinds before reporting, so the button changes before any
     * toast or popup.
     */
    private void handleSubScribeSuccess() {
        BetaTestHelperKt.setSubscribeStateWithBetaTest(mAppInfo, AppInfo.AppSubscribeState.SUBSCRIBED);
        // cacheOrUpdate may return another instance; the rebind below moves the update listener
        // onto it.
        mAppInfo = AppInfo.cacheOrUpdate(mAppInfo);
        rebind(mAppInfo, mRefInfo);
        trickSubscribeClick(true);
        // A logged-in user gets a success tip. Otherwise, with H5 storage support, a login-guide
        // popup is shown whose JSON carries an added icon URL; without that support, a login tip
        // toast is shown.
        if (LoginManager.getManager().isUserLogin()) {
            //已登录情况下
            MarketApp.showToast(getContext().getText(R.string.subscribe_success_tips).toString(), Toast.LENGTH_LONG);
        } else {
            //未登录情况下
            if (NativeControlUtil.isH5SupportStorage()) {
                try {
                    if (baseAppDataBean != null) {
                        JSONObject jsonObject = new JSONObject(JSONParser.get().objectToJSON(baseAppDataBean));
                        jsonObject.put("icon", UriUtils.getImageUrl(mAppInfo.iconUrl, -1, -1, 80));
                        JumpUtils.Companion.showLoginGuidePopWindow(getContext(), jsonObject, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                MarketApp.showToast(getContext().getText(R.string.native_subscribe_success_login_tips).toString(), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Sends a subscribe CLICK event with the common params, the success flag and all ref extras.
     * uiContext is null when the context is not a UIContext.
     */
    private void trickSubscribeClick(boolean success) {
        AnalyticParams params = AnalyticParams.commonParams();
        params.addExt("success", success);
        UIContext uiContext = (getContext() instanceof UIContext) ? (UIContext) getContext() : null;
        params.addAll(mRefInfo.getExtraParams());
        DetailV2Analytics.Companion.trackSubscribeEventForNative(uiContext,
                "CLICK", "APP_RESERVE", mAppInfo, mRefInfo, params);
    }

    /**
     * On status 1 for the bound package, it applies the same subscribed-state update and rebind as
     * a successful subscribe, without toast or analytics. updateStatus and unbind remove it from
     * the manager.
     */
    protected SubscribeStatusUpdateTask subscribeStatusUpdateTask = new SubscribeStatusUpdateTask() {

        public void onSubscribeStatusUpdate(String pkgName, int status) {
            if (pkgName.equals(mAppInfo.packageName) && status == 1) {
                BetaTestHelperKt.setSubscribeStateWithBetaTest(mAppInfo, AppInfo.AppSubscribeState.SUBSCRIBED);
                mAppInfo = AppInfo.cacheOrUpdate(mAppInfo);
                rebind(mAppInfo, mRefInfo);
            }
        }

    };

    /**
     * One instance per view, so its cached launch intent persists across clicks and rebinds.
     */
    protected LaunchClickListener mLaunchClickListener = new LaunchClickListener();

    /**
     * Checks run in order: visibility, null app, quick game, subscribe button, local-data gating,
     * then the app status.
     */
    private void updateStatus(View v, AppInfo appInfo, boolean isActionable) {
        // A view that is not VISIBLE is not updated; the local-load listener sets VISIBLE before
        // calling back in.
        if (v.getVisibility() != VISIBLE) {
            return;
        }

        if (appInfo == null) {
            return;
        }

        if (appInfo.isQuickGame()) {
            bindQuickGame(appInfo);
            return;
        }

        // Returns before the subscribe task is removed, so it stays registered while the subscribe
        // button shows.
        if (BetaTestHelperKt.shouldUseSubscribeButton(appInfo, mRefInfo)) {
            bindSubscribe(appInfo);
            return;
        }
        // Every other path stops listening for subscribe status.
        SubscribeAppManager.getManager().removeTask(subscribeStatusUpdateTask);

        LocalAppManager localAppManager = LocalAppManager.getManager();
        // 本地已安装应用未加载完成时先隐藏，加载完成后再刷新
        if (!mDontCareLocalDataLoaded && UserAgreement.allowConnectNetwork()) {
            if (!localAppManager.isLocalInstalledLoaded()) {
                v.setVisibility(GONE);
                localAppManager.addLocalAppLoadListener(mLocalAppLoadListener);
            } else {
                if (v.getVisibility() == GONE) {
                    v.setVisibility(VISIBLE);
                }
            }
        }

        // A non-empty price shows the price button, always visible. Otherwise the normal button
        // shows, hidden when not actionable. Both register for progress so a started download
        // appears.
        if (appInfo.getStatus() == AppInfo.AppStatus.STATUS_NORMAL) {
            if (!TextUtils.isEmpty(appInfo.price)) {
                bindPrice(appInfo);
                v.setVisibility(VISIBLE);
            } else {
                bindNormal(appInfo);
                if (!isActionable) {
                    v.setVisibility(GONE);
                }
            }
            ProgressManager.addProgressListener(appInfo.packageName, mProgressListener);
        } else if (appInfo.getStatus() == AppInfo.AppStatus.STATUS_INSTALLED) {
            // Local and server version codes are compared. For example, local 120 against server
            // 125 shows update, and 125 against 125 shows installed.
            LocalAppInfo localAppInfo = localAppManager
                    .getLocalAppInfo(appInfo.packageName, false);
            // With no local record, it only logs; no bind method runs, so the view keeps its
            // previous look.
            if (localAppInfo == null) {
                Log.e(TAG, "status error for app " + appInfo.packageName
                        + " : local app does not exists, but status is STATUS_INSTAILLED");
            } else if (localAppInfo.versionCode < appInfo.versionCode) {
                bindUpdate(appInfo);
                if (!isActionable) {
                    v.setVisibility(GONE);
                }
            } else {
                bindInstalled(appInfo);
                v.setVisibility(VISIBLE);
            }

            // Installed apps stop receiving progress updates.
            ProgressManager.removeProgressListener(mAppInfo.packageName, mProgressListener);
        } else if (appInfo.getStatus() == AppInfo.AppStatus.STATUS_INSTALLING) {
            bindInstalling(appInfo);
            v.setVisibility(VISIBLE);
            ProgressManager.addProgressListener(appInfo.packageName, mProgressListener);
        }
    }

    /**
     * Binds by looking up the detail AppInfo for the package. If none is found, it clears the
     * click handler and calls bindInstalled(null), leaving mAppInfo and its listeners as they
     * were.
     */
    public void rebind(final LocalAppInfo info, RefInfo refInfo) {
        LocalAppManager localAppManager = LocalAppManager.getManager();
        AppInfo appInfo = localAppManager.getDetailAppInfo(info.packageName);
        //未找到详情信息时清空当前ActionProgressArea的控件
        if (null == appInfo) {
            setOnClickListener(null);
            bindInstalled(null);
        } else {
            rebind(appInfo, refInfo);
        }
    }

    /**
     * Stores the bean before rebinding so the click listeners see it; the view is always
     * actionable.
     */
    public void rebindForNative(AppInfo appInfo, RefInfo refInfo, BaseAppDataBean baseAppDataBean) {
        this.baseAppDataBean = baseAppDataBean;
        this.rebind(appInfo, refInfo, true);
    }

    /**
     * Always binds as actionable.
     */
    public void rebind(AppInfo appInfo, RefInfo refInfo) {
        this.rebind(appInfo, refInfo, true);
    }

    public abstract void setMinaButtonUI(View.OnClickListener clickListener);

    public abstract void setTransparentBg(boolean isTransparentBg);

    public abstract void setDetailV2ThemeColor(int startColor, int borderColor, int textColor, int bgColor, int buttonColor);

    /**
     * appInfo must be non-null, since it is dereferenced. unbind runs first, so listeners and the
     * click handler from the previous app are dropped before the new app's listener is added.
     */
    public void rebind(AppInfo appInfo, RefInfo refInfo, boolean isActionable) {
        unbind();
        appInfo.addUpdateListener(mUpdateListener, false);
        mRefInfo = refInfo;
        mAppInfo = appInfo;
        mIsActionable = isActionable;
        isGPApp =
                "intent".equals(mAppInfo.clickType)
                        || "url".equals(mAppInfo.clickType);
        updateStatus(ActionProgressArea.this, appInfo, isActionable);
    }

    /**
     * Clears the click handler and, when an app is bound, detaches the subscribe task, progress
     * listener and update listener. mRefInfo and baseAppDataBean are kept.
     */
    public void unbind() {
        setOnClickListener(null);
        if (mAppInfo != null) {
            SubscribeAppManager.getManager().removeTask(subscribeStatusUpdateTask);
            ProgressManager.removeProgressListener(mAppInfo.packageName, mProgressListener);
            mAppInfo.removeUpdateListener(mUpdateListener);
            mAppInfo = null;
        }
    }

    public void setBeforeArrangeListener(View.OnClickListener l) {
        mBeforeArrangeListener = l;
    }

    public void setAfterArrangeListener(View.OnClickListener l) {
        mAfterArrangeListener = l;
    }

    public void setPauseButtonListener(View.OnClickListener mPauseButtonListener) {
        this.mPauseButtonListener = mPauseButtonListener;
    }

    public void setResumeButtonListener(View.OnClickListener mResumeButtonListener) {
        this.mResumeButtonListener = mResumeButtonListener;
    }

    /**
     * Consulted once per launch click; it decides only whether a launch failure is shown.
     */
    private PreHandleLaunchListener mBeforeLaunchListener;

    public void setBeforeLaunchListener(PreHandleLaunchListener l) {
        this.mBeforeLaunchListener = l;
    }


    public interface PreHandleLaunchListener {
        boolean shouldInterrupt(View v);
    }

    private LaunchListener mLaunchWrappedListener;

    /**
     * Receives the clicked view and whether the launch attempt started the activity.
     */
    public interface LaunchListener {
        public void onClick(View v, boolean isLaunchAppSuccess);
    }

    public void setLaunchListener(LaunchListener l) {
        this.mLaunchWrappedListener = l;
    }

    /**
     * Hides the soft keyboard, resolves the launch intent once, records the launch, starts it,
     * then notifies the listener and reports analytics.
     */
    public class LaunchClickListener implements OnClickListener {

        /**
         * Cached launch intent, either set through setIntent or resolved on the first click. Once
         * non-null, it is reused for later clicks even if mAppInfo changes.
         */
        private Intent mIntent;

        protected LaunchClickListener() {
        }

        public void onClick(View view) {
            if (getContext() instanceof Activity) {
                Activity activity = (Activity) getContext();
                if (KeyboardUtils.isSoftInputVisible(activity)) {
                    KeyboardUtils.hideSoftInput(activity);
                }
            }
            // 拦截时仍尝试启动，仅不再提示启动失败
            boolean interruptClick =
                    mBeforeLaunchListener != null ? mBeforeLaunchListener.shouldInterrupt(view) : false;
            // Resolved from the package manager. A null result is not cached, so the next click
            // tries again.
            if (mIntent == null) {
                mIntent = getContext().getPackageManager().getLaunchIntentForPackage(mAppInfo.packageName);
            }
            if (mIntent == null) {
                Log.e(TAG, "launch intent not found: " + mAppInfo.packageName);
                isStartAppSuccess = false;
            } else {
                try {
                    // Falls back to RefInfo.EMPTY_REF when no ref is bound, and adds outerTraceId
                    // to whichever ref is used.
                    RefInfo refInfo = mRefInfo != null ? mRefInfo : RefInfo.EMPTY_REF;
                    refInfo.addExtraParam("outerTraceId", mAppInfo.outerTraceId);
                    // The launch is recorded before startActivity, so it is recorded even when the
                    // start then fails.
                    AppActiveStatService.recordAppLaunch(mAppInfo.packageName, refInfo);
                    getContext().startActivity(mIntent);
                    isStartAppSuccess = true;
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.toString());
                    isStartAppSuccess = false;
                }
            }
            // The failure toast shows only when the launch failed and the pre-launch listener did
            // not interrupt.
            if (!interruptClick && !isStartAppSuccess) {
                showLaunchFailedBubble(mAppInfo.displayName);
            }
            if (mLaunchWrappedListener != null) {
                mLaunchWrappedListener.onClick(view, isStartAppSuccess);
            }
            // Reported whether or not the launch succeeded; trackClick skips it when the app or
            // ref is unbound.
            trackClick("downloadButtonLaunch", "APP_INSTALL_OPEN");
        }

        /**
         * Replaces the cached intent; passing null makes the next click resolve it again.
         */
        public void setIntent(Intent intent) {
            this.mIntent = intent;
        }
    }

    public void setStartDownloadTrackAnimatorListener(View.OnClickListener animatorListener) {
        mStartDownloadTrackAnimatorListenter = animatorListener;
    }

    public abstract void setNotIncludeButtonUI();

    public abstract void refreshLaunchIntent(Intent intent);

    public void setDontCareLocalDataLoaded(boolean mDontCareLocalDataLoaded) {
        this.mDontCareLocalDataLoaded = mDontCareLocalDataLoaded;
    }

    /**
     * Shows a short toast with the app's display name placed in the launch-failed string.
     */
    public void showLaunchFailedBubble(String appDisplayName) {
        String toastStr = getContext().getString(R.string.launch_failed_text, appDisplayName);
        MarketApp.showToast(toastStr, Toast.LENGTH_SHORT);
    }

    /**
     * Sends a CLICK event under the ref's name only when both app and ref are bound. Item params
     * built from the ref are merged in last.
     */
    public void trackClick(String progressAreaAction, String actionMode) {
        if (mAppInfo != null && mRefInfo != null) {
            AnalyticParams mixParams = NativeAnalyticUtils.Companion.createItemParams(mRefInfo);
            AnalyticsUtils.trackEvent("CLICK", mRefInfo.getRef(), AnalyticParams.commonParams()
                    .add("actionMode", actionMode)
                    .add("appId", mAppInfo.appId)
                    .add("pn", mAppInfo.packageName)
                    .add("refs", mRefInfo.getRefs())
                    .add("pos", mRefInfo.getExtraParam("pos"))
                    .add("ex", mAppInfo.ext)
                    .add("ad", mAppInfo.ads)
                    .add("outerTraceId", mAppInfo.outerTraceId)
                    .add("progressAreaAction", progressAreaAction)
                    .addAll(mixParams));
        }
    }
}
