/*
 * Base fragment for uninstall screens that list the apps UninstallAppsManager reports as removable
 * and let the user pick several. Local-app changes and usage-stat changes all go through onChange.
 * If usage data is not ready, it requests the data and stops. Otherwise, on the main thread, it
 * reloads the list, drops selected packages that are no longer listed, starts computing app sizes
 * in the background and calls the subclass's refreshView. ItemCheckedListener keeps
 * mSelectedPackages in step with the checked rows, and mBatchDeleteTask deletes them; the fragment
 * listens for finished deletions from onActivityCreated until onDestroy.
 */
package com.xiaomi.appuniverse.ui;

import android.app.ProgressDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.UninstallAppsManager;
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment;
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager;
import com.xiaomi.appuniverse.data.AppUsageManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.AppStorageUsageQueryCompat;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.widget.MultiChoiceListView;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseUninstallFragment extends NativeBaseFragment implements UninstallAppsManager.IDeleteFinishCallBack{

    protected EmptyLoadingView mLoadingView;
    protected MultiChoiceListView mListView;
    /**
     * Assigned in onActivityCreated; the callbacks check it with ActivityMonitor.isActive before
     * touching views.
     */
    protected BaseActivity mActivity;
    private ProgressDialog mProgressDialog;
    /**
     * ItemCheckedListener looks up the checked row by index in this adapter.
     */
    protected BaseLocalAppsAdapter mCurrentAdapter;
    // 选择的卸载应用包名
    protected final List<String> mSelectedPackages = CollectionUtils.newArrayList(new String[0]);
    /**
     * Latest removable-app list; replaced in onChange and loaded on demand by getAppSize when
     * missing or empty.
     */
    protected ArrayList<LocalAppInfo> mOriginDatas;
    protected boolean mIsUninstalling = false;

    /**
     * Ends the loading state once local apps are loaded, unless the activity is no longer active.
     */
    protected LocalAppController.LoadLocalAppsCallback mLoadLocalCallback = new LocalAppController.LoadLocalAppsCallback() {
        @Override
        public void onLoaded() {
            if (!ActivityMonitor.isActive(mActivity)) {
                return;
            }
            mLoadingView.mNotifiable.stopLoading(true, false, 0);
        }
    };

    /**
     * Every change callback except onLocalInstalledLoaded leads to the same full reload through
     * onChange.
     */
    protected LocalAppManager.LocalAppInfoUpdateListener mUpdateListener = new LocalAppManager.LocalAppInfoUpdateListener() {
        @Override
        public void onLocalInstalledLoaded() {
        }

        @Override
        public void onContentChanged() {
            onChange();
        }

        @Override
        public void onListChanged() {
            onChange();
        }

        @Override
        public void onContentChanged(LocalAppInfo info) {
            onChange();
        }

        @Override
        public void onListChanged(LocalAppInfo info) {
            onChange();
        }
    };

    private void onChange(){
        if(!ActivityMonitor.isActive(mActivity)){
            return;
        }
        // Until usage data with install-time adjustment is ready, this only requests it and
        // returns without refreshing; a refresh needs a later callback that finds it ready.
        if (!AppUsageManager.isAllAppUsageWithInstallTimeAdjustReady()) {
            AppUsageManager.requestAllAppUsagesWithTimeAdjust();
        }else{
            Log.d(getClass().getSimpleName(), "onChange");
            // Posted to the main thread, so the selection edits and refreshView run there.
            MarketApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mOriginDatas = UninstallAppsManager.getInstance().getCanUninstallApps();
                    // 刷新后移除已经不可卸载的应用
                    Iterator<String> it = mSelectedPackages.iterator();
                    while (it.hasNext()) {
                        boolean isInstalled = false;
                        String pkg = it.next();
                        for (LocalAppInfo info : mOriginDatas) {
                            if (pkg.equals(info.packageName)) {
                                isInstalled = true;
                                break;
                            }
                        }
                        if (!isInstalled)
                            it.remove();
                    }
                    // Sizes are computed after this starts, so refreshView can run while some
                    // sizes are still -1.
                    calculateAppSizesAsync(mOriginDatas);
                    // The posted runnable may run after the fragment was detached, so the view is
                    // refreshed only while it is added.
                    if (isAdded()) {
                        refreshView();
                    }
                }
            });
        }
    }

    // 异步计算应用存储空间
    protected void calculateAppSizesAsync(List<LocalAppInfo> apps) {
        // Runs on the io scheduler and queries only apps whose size is still -1, writing each
        // result into its LocalAppInfo; it does not refresh the view.
        Disposable loadAppSizeTask = Observable.fromIterable(apps)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(
                        appInfo -> {
                            if (appInfo.getTotalSize() == -1L) {
                                long appSize = AppStorageUsageQueryCompat.query(appInfo.getPackageInfo());
                                appInfo.setTotalSize(appSize);
                            }
                        }
                );
        // Adds the subscription to the fragment's composite disposable.
        fragmentCompositeDisposable.add(loadAppSizeTask);
    }

    // 应用使用情况变化时刷新
    protected AppUsageManager.AppUsageStatsListener mAppUsageStatsListener = new AppUsageManager.AppUsageStatsListener() {
        @Override
        public void onAppUsageStatsChanged() {
            onChange();
        }
    };

    // 根据包名返回应用存储空间大小
    protected long getAppSize(String packageName) {
        // Reloads the list if it is null or empty; returns 0 for an empty name or an unlisted
        // package, and -1 for a listed app whose size is not yet computed.
        if (mOriginDatas == null || mOriginDatas.size() <= 0)
            mOriginDatas = UninstallAppsManager.getInstance().getCanUninstallApps();
        if (!TextUtils.isEmpty(packageName)) {
            for (LocalAppInfo info : mOriginDatas) {
                if (packageName.equals(info.packageName)) {
                    return info.getTotalSize();
                }
            }
        }
        return 0L;
    }

    /**
     * Wraps another listener: it updates the selection first and then always forwards the event,
     * including for rows that are not app items.
     */
    public class ItemCheckedListener implements MultiChoiceListView.OnItemCheckedListener {
        private MultiChoiceListView.OnItemCheckedListener mOnItemCheckedListener;

        public ItemCheckedListener(MultiChoiceListView.OnItemCheckedListener onItemCheckedListener) {
            mOnItemCheckedListener = onItemCheckedListener;
        }

        @Override
        public void onItemChecked(int index, boolean checked) {
            BaseLocalAppsAdapter.Item item = (BaseLocalAppsAdapter.Item) mCurrentAdapter.getItem(index);
            if (item instanceof BaseLocalAppsAdapter.AppItem) {
                BaseLocalAppsAdapter.AppItem appItem = (BaseLocalAppsAdapter.AppItem) item;
                LocalAppInfo appInfo = appItem.mLocalAppInfo;
                // Checking adds the package once; unchecking removes every matching entry.
                if (checked) {
                    // 添加该包用于卸载
                    if (!mSelectedPackages.contains(appInfo.packageName))
                        mSelectedPackages.add(appInfo.packageName);
                } else {
                    Iterator<String> it = mSelectedPackages.iterator();
                    while (it.hasNext()) {
                        String pkg = it.next();
                        if (pkg.equals(appInfo.packageName))
                            it.remove();
                    }
                }
            }
            // Forwarded after the update, so the wrapped listener sees the new selection.
            mOnItemCheckedListener.onItemChecked(index, checked);
        }
    }

    /**
     * Deletes whatever mSelectedPackages holds at the moment it runs.
     */
    protected Runnable mBatchDeleteTask = new Runnable() {

        @Override
        public void run() {
            UninstallAppsManager.getInstance().deleteAppsByPkgNames(mSelectedPackages);
        }
    };

    @Override
    public int getFragmentLayoutId() {
        return 0;
    }

    @Override
    protected String initRefsForPage(Bundle savedInstanceState) {
        return getPageRefInfo().getRef();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (BaseActivity) getActivity();

        // Paired with the removal in onDestroy.
        UninstallAppsManager.getInstance().addDeleteFinishedCallBack(this);
    }

    protected abstract void refreshView();

    /**
     * Null text shows nothing; the dialog is indeterminate and not cancelable, so it stays until
     * hideProgress is called.
     */
    protected void showProgress(String text) {
        if (text == null) {
            return;
        }

        mProgressDialog = new ProgressDialog(getActivity(), R.style.UninstallLoading_Dialog);
        mProgressDialog.setMessage(text);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Clears the field, so a second call does nothing.
     */
    protected void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before the fragment goes away, and both listeners are
        // unregistered.
        hideProgress();
        UninstallAppsManager.getInstance().removeDeleteFinishCallBack(this);
        AppUsageManager.removeListener(mAppUsageStatsListener);
        super.onDestroy();
    }

    /**
     * Reports the fragment's visible width and height in dp, converted by ResourceUtils.px2dp and
     * truncated to int.
     */
    @Override
    public JSONObject getScreenSize() {
        // get screen size
        int mFragmentWidthSize = 0;
        int mFragmentHeightSize = 0;

        JSONObject mScreenSize = new JSONObject();
        Rect screenRect = new Rect();
        View containerView = this.getView();
        // With no view, or no visible part on screen, it reports width 0 and height 0.
        if (containerView == null ||
                !containerView.getGlobalVisibleRect(screenRect)) {
            try {
                mScreenSize.put("width", mFragmentWidthSize);
                mScreenSize.put("height", mFragmentHeightSize);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return mScreenSize;
        }

        mFragmentWidthSize = (int) ResourceUtils.px2dp(screenRect.right - screenRect.left);
        mFragmentHeightSize = (int) ResourceUtils.px2dp(screenRect.bottom - screenRect.top);
        try {
            mScreenSize.put("width", mFragmentWidthSize);
            mScreenSize.put("height", mFragmentHeightSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mScreenSize;
    }

    @Override
    public void tryTrackPvEvent() {
        // do nothing here.
    }

    @Override
    public void notifyExposeEvent() {
        // do nothing here.
    }

    @Override
    public void tryRecodeFromRef(boolean fromClick, boolean fromExpose) {
        // From-data is recorded only when the call comes from a click or an exposure.
        if (fromClick || fromExpose) {
            FromDataManager.recordFromData(getPageRefInfo().getRef(), getOneTrackSubRef());
        }
    }
}
