/*
 * Shows one app's detail page: it reads the app id or package name from an intent passed in the
 * fragment arguments, asks an AppDetailViewModel to fetch the details, and renders the result.
 * onCreateView builds the views and the bottom bar. onActivityCreated then parses the arguments,
 * creates the favorite controller and starts the view model. Each LiveData result is handled on
 * the UI thread: it stores mAppInfo and registers an update listener, so later content and status
 * changes re-render through updateViewContent and updateViewStatus. If the opening intent asked
 * for it, one download or install is started after the first non-null result.
 */
package com.xiaomi.appuniverse.ui.detail;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.FavoriteUpdateListener;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.AppDetailBottomBar;
import com.xiaomi.appuniverse.ui.AppDetailView;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.ui.EmptyLoadingView;
import com.xiaomi.appuniverse.ui.FavoriteController;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.ui.ShareController;
import com.xiaomi.appuniverse.ui.permission.PermissionActivity;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.CallbackUtil;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.viewmodels.AppDetailResult;
import com.xiaomi.appuniverse.viewmodels.AppDetailViewModel;
import com.xiaomi.appuniverse.widget.CommonRatingBar;
import com.xiaomi.appuniverse.widget.Refreshable;

import java.util.HashMap;

import miuix.appcompat.app.ActionBar;

@PageSettings(pageTag = "app_detail_native")
public class AppDetailFragmentNative extends BaseFragment implements Observer<AppDetailResult>, Refreshable {

    /**
     * Handed to the favorite controller in updateViewContent; it refreshes the bottom bar's side
     * buttons only while the hosting activity is still active.
     */
    private final FavoriteUpdateListener mFavoriteListener = new FavoriteUpdateListener() {
        @Override
        public void onFavoriteChanged(boolean favorite) {
            if (ActivityMonitor.isActive(getActivity())) {
                mBottomBar.setSideButtonVisibility();
            }
        }
    };
    /**
     * With no network it only shows a toast and leaves the favorite state untouched; otherwise the
     * controller decides whether to add or remove the favorite.
     */
    private final View.OnClickListener mFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!ConnectivityManagerCompat.isConnected()) {
                MarketApp.showToast(getString(R.string.no_network), Toast.LENGTH_SHORT);
                return;
            }

            mFavoriteController.tryProcessFavorite(context());
        }
    };
    /**
     * Ignored until an AppInfo is known. The share callback tracks a "share" event with a copied
     * HashMap of the app's OneTrack parameters plus the ref info.
     */
    private final View.OnClickListener mShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAppInfo == null) {
                return;
            }

            ShareController.share(mAppInfo, context(), () -> OneTrackAnalyticUtils.trackEvent("share",
                    new HashMap<>(mAppInfo.getOneTrackParam().unwrap()), mRefInfo));
        }
    };
    /**
     * Set first from the local lookup in initParameter, then replaced by each view model result in
     * onChanged.
     */
    protected AppInfo mAppInfo;
    protected EmptyLoadingView mLoadingView;
    protected TextView mSize;
    protected TextView mDeveloper;
    protected AppDetailView mExtraDetailView;
    protected View mRootView;
    protected AppDetailBottomBar mBottomBar;
    protected AppDetailViewModel mAppDetailViewModel;
    protected CommonRatingBar mRatingBar;
    private View mBaseView;
    private View mPermissionAnchorView;
    private View mContentView;
    /**
     * When non-empty, the app id takes precedence over mPackageName for both the local lookup and
     * the view model query.
     */
    private String mAppId;
    private String mPackageName;
    private RefInfo mRefInfo;
    private ImageSwitcher mIcon;
    private TextView mName;
    /**
     * One-shot request to download right after the page opens; onChanged clears it after the first
     * attempt.
     */
    private boolean mStartDownload;
    private String mApkPath;
    /**
     * When empty, tryDownloadOrInstall falls back to the calling package.
     */
    private String mAppClientId;
    private FavoriteController mFavoriteController;
    /**
     * These callbacks hop to the UI thread with runOnUiThread and are dropped when the activity is
     * gone or finishing. Content updates re-render all fields; status updates only refresh the
     * action button.
     */
    private AppInfo.AppInfoUpdateListener mUpdateListener = new AppInfo.AppInfoUpdateListener() {
        @Override
        public void onContentUpdate(final AppInfo appInfo) {
            BaseActivity activity = context();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // UI 需要按照 appInfo 最新数据进行更新
                        updateViewContent(appInfo);
                    }
                });
            }
        }

        @Override
        public void onStatusUpdate(final AppInfo appInfo) {
            BaseActivity activity = context();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // UI 需要按照 appInfo 最新动态状态数据进行更新
                        updateViewStatus(appInfo);
                    }
                });
            }
        }
    };
    private ActionBar mActionBar;

    /**
     * The shown size includes the expansion (obb) size when it is positive, and that size is also
     * appended on its own. Example: an updatable app needing a delta update, with diffSize 3 MB
     * and expansionSize 20 MB, gets the delta_update text for 23 MB followed by expansion_info for
     * 20 MB. With expansionSize 0, only the APK size (or the diff size) is used and nothing is
     * appended.
     */
    private String getSizeString(AppInfo appInfo) {
        if (appInfo == null) {
            return null;
        }
        String size;
        if (LocalAppManager.getManager().isUpdateable(appInfo.packageName, appInfo.versionCode)
                && appInfo.needDeltaUpdate()) {
            // 如果可进行增量更新，则计算增量包和obb包总大小
            long obbSize = appInfo.expansionSize;
            long totalSize = obbSize > 0 ? appInfo.diffSize + obbSize : appInfo.diffSize;
            size = getString(R.string.delta_update, TextUtils.getByteString(totalSize));
        } else {
            // 如果是普通更新或新安装，则计算全量包和obb包总大小
            long obbSize = appInfo.expansionSize;
            long totalSize = obbSize > 0 ? appInfo.getApkSize() + obbSize : appInfo.getApkSize();
            size = TextUtils.getByteString(totalSize);
        }
        // 加入obb包信息
        long obbSize = appInfo.expansionSize;
        if (obbSize > 0) {
            size += getString(R.string.expansion_info, TextUtils.getByteString(obbSize));
        }
        return size;
    }

    /**
     * Needs mRootView and mContentView, so it runs at the end of onCreateView. It pads the content
     * container's bottom by the bottom bar height dimension, then wires the favorite and share
     * listeners into the bar.
     */
    private void initMainAction() {
        Resources res = getResources();
        int actionContrainerHeight = res.getDimensionPixelSize(R.dimen.detail_bottom_bar_height);
        mContentView.setPadding(0, 0, 0, actionContrainerHeight);

        mBottomBar = (AppDetailBottomBar) mRootView.findViewById(R.id.bottom_bar);
        mBottomBar.setButtonClickListeners(mFavoriteClickListener, mShareClickListener);
    }

    /**
     * Expects a non-null intent; ExtraParser turns its extras into the bundle read here.
     */
    private void initParameter(Intent intent) {
        BaseActivity activity = context();
        Bundle bundle = ExtraParser.parseOpenAndDownloadIntent(intent);
        mAppId = bundle.getString("appId");
        mPackageName = bundle.getString("packageName");
        // Auto-download needs all three conditions: the extra asks for it, the activity was not
        // relaunched from recent history (so reopening from recents does not download again), and
        // the host is not flagged untrusted.
        mStartDownload = bundle.getBoolean("startDownload")
                && ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
                && !bundle.getBoolean("fromUntrustedHost");
        mApkPath = bundle.getString("apkPath");
        mAppClientId = bundle.getString("appClientId");

        // The cached AppInfo can be null here; the library-missing dialog is then skipped.
        mAppInfo = TextUtils.isEmpty(mAppId) ? AppInfo.getByPackageName(mPackageName) : AppInfo.get(mAppId);
        if (mAppInfo != null && intent.getBooleanExtra("needShowLibraryMissingDialog", false)) {
            InstallChecker.showNeedSystemLibraryDialog(activity, mAppInfo.displayName);
        }
    }

    /**
     * Also reached through refreshData from the loading view, so it tolerates a view model that
     * does not exist yet.
     */
    private void refreshDataInternal() {
        if (mAppDetailViewModel != null) {
            mAppDetailViewModel.fetchData();
        }
    }

    private void tryDownloadOrInstall(int downloadAuthCode) {
        // client id 为空，则用调起者id作为client id
        String appClientId = TextUtils.isEmpty(mAppClientId) ? context().getCallingPackage() : mAppClientId;
        InstallChecker.checkDownloadAuthAndInstall(mAppInfo, mRefInfo, mApkPath, context(),
                appClientId, downloadAuthCode);
    }

    /**
     * The permission icon is visible only when permissions should be shown; the extra detail view
     * gets the same flag.
     */
    private void updatePermissions(boolean needPermissions) {
        mPermissionAnchorView.setVisibility(needPermissions ? View.VISIBLE : View.GONE);
        mExtraDetailView.updatePermissions(needPermissions);
    }

    /**
     * An empty display name leaves the current action bar title unchanged.
     */
    private void updateTitle() {
        if (mAppInfo != null && mActionBar != null && !TextUtils.isEmpty(mAppInfo.displayName)) {
            mActionBar.setTitle(mAppInfo.displayName);
        }
    }

    /**
     * Same appId guard as updateViewContent; without an id the action button is not touched.
     */
    private void updateViewStatus(AppInfo appInfo) {
        if (!TextUtils.isEmpty(appInfo.appId)) {
            mBottomBar.updateActionButton(appInfo, mRefInfo);
        }
    }

    /**
     * Must run after onCreateView, because it reads mLoadingView. The model is scoped to this
     * fragment, and the fragment is both lifecycle owner and observer. Fetching starts only after
     * the id, notifier and ref info are set.
     */
    protected void initViewModel() {
        mAppDetailViewModel = ViewModelProviders.of(this).get(AppDetailViewModel.class);
        mAppDetailViewModel.getLiveData().observe(this, this);

        if (!TextUtils.isEmpty(mAppId)) {
            mAppDetailViewModel.setAppId(mAppId);
        } else {
            mAppDetailViewModel.setPackageName(mPackageName);
        }

        mAppDetailViewModel.setProgressNotifiable(mLoadingView.mNotifiable);
        if (mRefInfo != null) {
            mAppDetailViewModel.setRefInfo(mRefInfo);
        }

        refreshDataInternal();
    }

    /**
     * The arguments must hold an "intent" parcelable; "refInfo" is optional. The favorite
     * controller is created before initViewModel because result handling calls into it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActionBar = context().getAppCompatActionBar();

        Bundle bundle = getArguments();
        Intent intent = bundle.getParcelable("intent");
        mRefInfo = bundle.getParcelable("refInfo");

        // 添加冷启动相关统计参数
        if (mRefInfo != null) {
            // Cold-start metrics are added to the ref info before any request uses it.
            mRefInfo.addExtraParam("ext_apm_isColdStart", isColdStart());
            mRefInfo.addExtraParam("ext_apm_timeSinceColdStart", MarketApp.sinceMainProcessStart());
        }

        initParameter(intent);
        mFavoriteController = new FavoriteController(AppGlobals.getLocaleContext(getActivity()));
        initViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.app_detail, container, false);
        mContentView = mRootView.findViewById(R.id.container);
        mBaseView = mRootView.findViewById(R.id.base_view);
        // The base view stays hidden until onChanged receives an AppInfo.
        mBaseView.setVisibility(View.GONE);
        mIcon = (ImageSwitcher) mRootView.findViewById(R.id.icon);
        // Tapping the icon reloads it, choosing HD or normal in the same way as updateViewContent.
        // Debug builds first show a toast with the app's key fields.
        mIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MarketUtils.DEBUG) {
                    if (mAppInfo != null) {
                        MarketApp.showToast("AppId : " + mAppInfo.appId +
                                "\nPackName : " + mAppInfo.packageName +
                                "\nVersion : " + mAppInfo.versionCode + " | " + mAppInfo.versionName +
                                "\nUpdate : " + mAppInfo.updateTime +
                                "\nDevId : " + mAppInfo.developerId +
                                "\nCategory : " + mAppInfo.category +
                                "\nPerm : " + mAppInfo.permission +
                                "\nSuitableType : " + mAppInfo.suitableType, Toast.LENGTH_LONG);
                    }
                }

                // needHD 时，用高分辨率图片展示新的icon
                if (mAppInfo == null) {
                    return;
                }
                if (MarketUtils.isNeedHDImageInMarket(mAppInfo.hdIcon, mAppInfo.packageName)) {
                    ImageLoader.getImageLoader().loadHDImage(mIcon, ImageUtils.getHDIcon(mAppInfo.hdIcon),
                            R.drawable.place_holder_icon, mAppInfo.packageName);
                } else {
                    ImageLoader.getImageLoader().loadImage(mIcon, ImageUtils.getIcon(mAppInfo.iconUrl),
                            R.drawable.place_holder_icon);
                }
            }
        });
        mName = (TextView) mRootView.findViewById(R.id.name);
        mRatingBar = (CommonRatingBar) mRootView.findViewById(R.id.ratingbar);
        mSize = (TextView) mRootView.findViewById(R.id.size);
        mDeveloper = (TextView) mRootView.findViewById(R.id.developer);
        mExtraDetailView = (AppDetailView) mRootView.findViewById(R.id.extra_view);
        // Hidden until a result whose AppInfo hasExtra; onChanged never hides it again.
        mExtraDetailView.setVisibility(View.GONE);
        mExtraDetailView.setRef(mRefInfo != null ? mRefInfo.getRef() : null);

        mLoadingView = (EmptyLoadingView) mRootView.findViewById(R.id.loading_view);
        // Passing this as the Refreshable lets the loading view's retry call refreshData.
        mLoadingView.getArgs().setRefreshable(this)
                .setSuccessText(getString(R.string.no_app))
                .setSuccessBtnText(getString(R.string.button_search_in_market))
                .setSuccessImg(getResources().getDrawable(R.drawable.tip_face2));

        mPermissionAnchorView = mRootView.findViewById(R.id.permission_icon);
        // Opens the permission screen for the current app id; updatePermissions decides whether
        // this anchor is visible.
        mPermissionAnchorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context(), PermissionActivity.class);
                intent.putExtra("appId", mAppInfo.appId);
                startActivity(intent);
            }
        });
        // Called last, because it uses the views found above.
        initMainAction();
        return mRootView;
    }

    @Override
    public void refreshData() {
        refreshDataInternal();
    }

    /**
     * Does nothing when the AppInfo has no appId. When images should not load, only the
     * placeholder is bound; otherwise the HD icon is used when MarketUtils allows it. The favorite
     * controller and bottom bar receive the new AppInfo on each call.
     */
    protected void updateViewContent(AppInfo appInfo) {
        if (!TextUtils.isEmpty(appInfo.appId)) {
            if (MarketUtils.isNeedLoadImage()) {
                // needHD 时，用高分辨率图片展示新的icon
                if (MarketUtils.isNeedHDImageInMarket(appInfo.hdIcon, appInfo.packageName)) {
                    ImageLoader.getImageLoader().loadHDImage(mIcon, ImageUtils.getHDIcon(appInfo.hdIcon),
                            R.drawable.place_holder_icon, appInfo.packageName);
                } else {
                    ImageLoader.getImageLoader().loadImage(mIcon, ImageUtils.getIcon(appInfo.iconUrl),
                            R.drawable.place_holder_icon);
                }
            } else {
                ImageLoader.getImageLoader().bindImagePlaceHolder(mIcon, R.drawable.place_holder_icon);
            }

            String description = getSizeString(appInfo);
            mSize.setText(description);
            mDeveloper.setText(appInfo.developer);
            mName.setText(appInfo.displayName);
            mRatingBar.setRating((float) appInfo.rating);

            // The second argument tells the extra view whether the local app can be updated to
            // this version.
            mExtraDetailView.updateViewContent(appInfo,
                    LocalAppManager.getManager().isUpdateable(appInfo.packageName, appInfo.versionCode));

            mFavoriteController.setAppInfo(appInfo,
                    CallbackUtil.asWeakCallback(mFavoriteListener));
            mBottomBar.setSideButtonVisibility(appInfo);
            mBottomBar.setVisibility(View.VISIBLE);

            updateTitle();
        }
    }

    /**
     * Null results are ignored. The rest runs on the UI thread and only while the activity exists
     * and is not finishing, since it touches views.
     */
    @Override
    public void onChanged(AppDetailResult appDetailResult) {
        if (appDetailResult == null) {
            return;
        }

        BaseActivity activity = context();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAppInfo = appDetailResult.getAppInfo();
                    if (mAppInfo != null) {
                        // Registers for content and status changes of this AppInfo, which drive
                        // mUpdateListener.
                        mAppInfo.addUpdateListener(mUpdateListener, false);

                        mBaseView.setVisibility(View.VISIBLE);
                        // UI 需要按照 appInfo 的最新数据进行更新
                        updateViewContent(mAppInfo);
                        updateViewStatus(mAppInfo);

                        // 详情信息
                        if (mAppInfo.hasExtra()) {
                            mExtraDetailView.setVisibility(View.VISIBLE);
                        }
                        mExtraDetailView.updateRelateApps(appDetailResult.getRelateApps());
                        mExtraDetailView.updateSameDeveloperApps(appDetailResult.getSameDeveloperApps(),
                                appDetailResult.getHasMoreSameDeveloperApps());

                        // 权限信息
                        updatePermissions(appDetailResult.getNeedPermissions()
                                && !CollectionUtils.isEmpty(mAppInfo.permission));

                        // 跳转到详情页后自动下载
                        if (mStartDownload) {
                            // Uses the auth code from this result; the flags are then cleared so
                            // that later refreshes do not start another download.
                            tryDownloadOrInstall(appDetailResult.getDownloadAuthCode());
                            mStartDownload = false;
                            mApkPath = null;
                        }
                    }
                }
            });
        }
    }
}
