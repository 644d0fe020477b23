/*
 * Asks the user to free a required amount of storage by choosing installed apps to uninstall.
 * onActivityCreated reads the needed size, free size, package name and no-space type from the
 * launching intent, pads the need with expandNeedSize, registers back, home, screen and data
 * listeners, and starts loading local apps; refreshView then sorts them with NoSpaceSortRule and
 * lists up to 20 non-system apps. Each check or uncheck sums the selected apps' sizes to update
 * the tip text, the progress bar and the uninstall button. A finished batch delete is reported,
 * toasted and closed with RESULT_OK, while the cancel, empty-area, back, home and screen-off exits
 * post a cancelled ResultInfo on the event bus and log their reason through NoSpaceReporter.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.nospace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.UninstallAppsManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.BaseDownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.nospace.NoSpaceReporter.ClickType;
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager;
import com.xiaomi.appuniverse.data.AppUsageManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.receiver.HomeKeyReceiver;
import com.xiaomi.appuniverse.receiver.ScreenReceiver;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.BaseUninstallFragment;
import com.xiaomi.appuniverse.ui.LocalAppController;
import com.xiaomi.appuniverse.ui.TranslucentActivity;
import com.xiaomi.appuniverse.util.DeviceUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;
import com.xiaomi.appuniverse.widget.MultiChoiceListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NoSpaceFragment extends BaseUninstallFragment
        implements View.OnClickListener, BaseActivity.OnBackListener,
        HomeKeyReceiver.OnHomeListener, ScreenReceiver.ScreenListener {
    private static final String TAG = "NoSpaceFragment";
    /**
     * Values for the OneTrack "item_name" and "activated_pos" keys, shared with NoSpaceReporter.
     */
    public static final String PARAM_NO_SPACE_BUTTON = "button";
    public static final String PARAM_NO_SPACE_SELECTED = "selected_uninstall";
    public static final String PARAM_NO_SPACE_INSTALL = "subscribed_install";
    public static final String PARAM_NO_SPACE_DOWNLOAD = "subscribed_download";
    public static final String PARAM_NO_SPACE_INSUFFCIENT = "insufficient_space_dialog";

    /**
     * Intent extra keys read in onActivityCreated; recordPageVisit reuses the same strings as its
     * report keys.
     */
    private static final String EXTRA_NEED_SIZE = "needSize";
    private static final String EXTRA_FREE_SIZE = "freeSize";
    private static final String EXTRA_PACKAGE_NAME = "packageName";
    private static final String EXTRA_NO_SPACE_TYPE = "noSpaceType";

    protected View mRootView;
    private TextView mNeedSpaceView;
    /**
     * The padded need from expandNeedSize, used for the tip text and as the full length of the
     * selection bar.
     */
    private long mNeedSpaceSize;

    private View mSelectedBarView;
    private View mTotalBarView;

    private TextView mUninstallBtn;
    private TextView mCancelBtn;

    /**
     * The unpadded need from the intent, sent only in analytics as download_need_size; zero or
     * less closes the screen at once.
     */
    private long mRealNeedSize = 0;
    private long mFreeSpaceSize;
    private String mPackageName;
    private String mNoSpaceType;

    private View mBottomVirtualBar;

    private AppInfo mAppInfo;

    /**
     * One tier of the padding table: needs up to size bytes are multiplied by multiple.
     */
    static class Config {
        long size;
        double multiple;

        public Config(long s, double m) {
            size = s;
            multiple = m;
        }
    }

    // The required size is enlarged by a factor that shrinks as the size grows.
    private Config[] configs = new Config[] {
            new Config(100 * 1024 * 1024L, 3.0),
            new Config(500 * 1024 * 1024L, 2.0),
            new Config(1024 * 1024 * 1024L, 1.5),
            new Config(Long.MAX_VALUE, 1.2)
    };

    /**
     * Uses the first tier whose size is at least v, so a boundary value takes the larger factor:
     * 50 MB gives 150 MB, exactly 100 MB gives 300 MB, 200 MB falls to the 500 MB tier and gives
     * 400 MB, and 2 GB gives 2.4 GB. The last tier is Long.MAX_VALUE, so every non-negative v
     * finds a tier.
     */
    private long expandNeedSize(long v) {
        long expand = v;
        for (int i = 0, count = configs.length; i < count; i++) {
            if (v <= configs[i].size) {
                expand = Math.round(v * configs[i].multiple);
                break;
            }
        }
        Log.i(TAG, "expand size from " + v + " to " + expand);
        return expand;
    }

    @Override
    protected RefInfo createRefInfoOfPage() {
        return new RefInfo("pageNoSpace", 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing bundle leaves mRealNeedSize at 0, which the check below turns into an
        // immediate finish.
        Intent intent = getActivity().getIntent();
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mRealNeedSize = bundle.getLong(EXTRA_NEED_SIZE, 0);
            mFreeSpaceSize = bundle.getLong(EXTRA_FREE_SIZE, 0);
            mPackageName = bundle.getString(EXTRA_PACKAGE_NAME);
            mNoSpaceType = bundle.getString(EXTRA_NO_SPACE_TYPE);
            mAppInfo = AppInfo.getByPackageName(mPackageName, false);
        }
        // Returning here also skips listener registration, so onDestroy's removals have nothing to
        // undo.
        if (mRealNeedSize <= 0) {
            mActivity.finish();
            return;
        }
        mNeedSpaceSize = expandNeedSize(mRealNeedSize);
        mNeedSpaceView
                .setText(
                        getString(R.string.storage_tip_need_space, TextUtils
                                .getByteString(mNeedSpaceSize)));

        HomeKeyReceiver.getInstance().addOnHomeListener(this);
        mActivity.addOnBackPressedListener(this);
        ScreenReceiver.getInstance().addScreenListener(this);

        LocalAppController.getInstance().addUpdateListener(mUpdateListener);
        AppUsageManager.addListener(mAppUsageStatsListener);

        // The local-app load is asynchronous; its callback fills the base class's data that
        // refreshView reads.
        mLoadingView.mNotifiable.startLoading(false);
        LocalAppController.getInstance().loadLocalApps(mLoadLocalCallback);
        recordPageVisit();
        reportOneTrackShow();
    }

    @Override
    public boolean onBackPressed() {
        // While a delete runs this returns true and does nothing else, so back is ignored until
        // onDeleteFinished clears the flag. Otherwise it posts the cancelled result but leaves
        // finishing to the caller, unlike killActivity.
        if (!mIsUninstalling) {
            // report analytic data
            NoSpaceReporter.reportClick(ClickType.CLICK_BACK, mNoSpaceType);
            reportOneTrackClick(ClickType.CLICK_BACK);
            EventBusWrapper.post(new TranslucentActivity.ResultInfo(Activity.RESULT_CANCELED));
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the root view and the two buttons are given this listener, so the default branch is
        // reached by taps on the root view.
        switch (v.getId()) {
            case R.id.cancel_btn:
                reportOneTrackClick(ClickType.CLICK_CANCEL);
                // Click "Cancel".
                NoSpaceReporter.reportClick(ClickType.CLICK_CANCEL, mNoSpaceType);
                killActivity(Activity.RESULT_CANCELED);
                break;
            case R.id.uninstall_selected_btn:
                // Uninstall the selected apps.
                NoSpaceReporter.reportClick(ClickType.CLICK_UNINSTALL, mNoSpaceType);
                uninstallSelectedApps();
                break;
            default:
                reportOneTrackClick(ClickType.CLICK_EMPTY);
                // Click the empty area.
                NoSpaceReporter.reportClick(ClickType.CLICK_EMPTY, mNoSpaceType);
                killActivity(Activity.RESULT_CANCELED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the root itself takes clicks so the empty-area case in
        // onClick works.
        mRootView = inflater.inflate(R.layout.storage_tip_fragment_layout, null);
        mRootView.setOnClickListener(this);
        initView();
        return mRootView;
    }

    @Override
    public void onDeleteFinished(final List<String> uninstalledAppsPkg) {
        // Runs on the main thread because it updates views, shows a toast and finishes the
        // activity.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                NoSpaceReporter.reportUninstall(uninstalledAppsPkg, getPageRef(), mNoSpaceType);
                NoSpaceReporter.reportOneTrackUninstall(uninstalledAppsPkg, getPageRefInfo(),
                        buildCommonOneTrackParams());
                // Sums each uninstalled app's size from the base class; the toast is skipped when
                // the total is zero.
                long size = 0;
                for (String pkg : uninstalledAppsPkg) {
                    long appSize = getAppSize(pkg);
                    size += appSize;
                }
                if (size > 0) {
                    NoSpaceToast.showToast(mActivity, getString(
                            R.string.storage_tip_uninstall_success_toast, TextUtils
                                    .getByteString(size)));
                }
                killActivity(Activity.RESULT_OK);
                // Cleared only after killActivity, so back, home and screen-off stay ignored until
                // the screen is closing.
                mIsUninstalling = false;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removes the back, home and screen listeners registered in onActivityCreated.
        super.onDestroy();
        if (mActivity != null) {
            mActivity.removeOnBackPressedListener(this);
        }
        ScreenReceiver.getInstance().removeScreenListener(this);
        HomeKeyReceiver.getInstance().removeOnHomeListener(this);
    }

    @Override
    public void onHomeKeyPressed() {
        // Leaving by the home key or screen-off closes without the fade animation; both are
        // ignored mid-delete.
        if (!mIsUninstalling) {
            NoSpaceReporter.reportClick(ClickType.CLICK_HOME, mNoSpaceType);
            reportOneTrackClick(ClickType.CLICK_HOME);
            killActivity(Activity.RESULT_CANCELED, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-measured on each resume because the navigation bar can appear or hide while the
        // screen is away.
        initBottomVirtualBar();
    }

    @Override
    public void onScreenOff() {
        if (!mIsUninstalling) {
            NoSpaceReporter.reportClick(ClickType.SCREEN_OFF, mNoSpaceType);
            reportOneTrackClick(ClickType.SCREEN_OFF);
            killActivity(Activity.RESULT_CANCELED, false);
        }
    }

    @Override
    public void onScreenOn() {
    }

    @Override
    public void refreshView() {
        // Nothing to show until local apps have loaded; the adapter keeps its previous data.
        if (mOriginDatas == null || mOriginDatas.isEmpty()) {
            return;
        }

        ArrayList<LocalAppInfo> list = null;
        try {
            // Sorts a copy so the base list keeps its order; if sorting throws, the unsorted copy
            // is shown instead.
            list = NoSpaceSortRule.sortByTimeAndSize(new ArrayList<LocalAppInfo>(mOriginDatas));
        } catch (Exception ex) {
            list = new ArrayList<>(mOriginDatas);
            ex.printStackTrace();
        }

        ArrayList<LocalAppInfo> tempList = new ArrayList<>();
        int appNumber = 0;
        final int NUMBER_UPPER_LIMIT = 20;
        // Skips system apps and stops after 20 kept, so at most 20 user apps are offered even if
        // the list is longer.
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isSystem) {
                appNumber++;
                tempList.add(list.get(i));
                if (appNumber >= NUMBER_UPPER_LIMIT) {
                    break;
                }
            }
        }
        mCurrentAdapter.setData(tempList);
    }

    private void initBottomButtonView() {
        mCancelBtn = mRootView.findViewById(R.id.cancel_btn);
        mUninstallBtn = mRootView.findViewById(R.id.uninstall_selected_btn);
        // Disabled until at least one app is checked; refreshView(long) re-enables it.
        mUninstallBtn.setEnabled(false);

        mCancelBtn.setOnClickListener(this);
        mUninstallBtn.setOnClickListener(this);
    }

    private void initListView() {
        mListView = mRootView.findViewById(R.id.storage_tip_list_view);
        // Multiple choice where tapping a row toggles it; the inner listener is wrapped by the
        // base class's ItemCheckedListener.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mListView.setClickAsChoose(true);
        mListView.setOnItemCheckedListener(
                new BaseUninstallFragment.ItemCheckedListener(new NoSpaceItemCheckedListener()));
        mCurrentAdapter = new NoSpaceAdapter(this);
        mListView.setAdapter(mCurrentAdapter);
    }

    private void initBottomVirtualBar() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBottomVirtualBar
                .getLayoutParams();
        // The spacer takes the navigation bar's height when it shows and collapses to zero
        // otherwise, keeping the buttons above it.
        if (DeviceUtils.isNavigationBarShowing(getActivity())) {
            params.height = DeviceUtils.getNavigationBarHeight();
            mBottomVirtualBar.setLayoutParams(params);
        } else {
            params.height = 0;
            mBottomVirtualBar.setLayoutParams(params);
        }
    }

    private void initView() {
        mNeedSpaceView = mRootView.findViewById(R.id.storage_need_tip);
        mSelectedBarView = mRootView.findViewById(R.id.storage_tip_select_bar);
        mTotalBarView = mRootView.findViewById(R.id.storage_total_bar);
        mBottomVirtualBar = mRootView.findViewById(R.id.bottom_virtual_bar);
        mLoadingView = mRootView.findViewById(R.id.loading_view);

        initListView();
        initBottomButtonView();
        initBottomVirtualBar();
    }

    private void killActivity(int resultCode) {
        killActivity(resultCode, true);
    }

    /**
     * Posts the result before finishing so listeners of TranslucentActivity.ResultInfo get it;
     * anim adds a fade-out, skipped for home and screen-off.
     */
    private void killActivity(int resultCode, boolean anim) {
        EventBusWrapper
                .post(new TranslucentActivity.ResultInfo(resultCode));
        mActivity.finish();
        if (anim) {
            mActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Ignores which row changed and re-sums every selected package, so unchecks lower the total as
     * well.
     */
    private class NoSpaceItemCheckedListener implements MultiChoiceListView.OnItemCheckedListener {
        @Override
        public void onItemChecked(int paramInt, boolean paramBoolean) {
            long totalSize = 0;
            for (String pkg : mSelectedPackages) {
                totalSize += getAppSize(pkg);
            }
            refreshView(totalSize);
        }
    }

    /**
     * Free size is sent as a string because this report takes only string values.
     */
    private void recordPageVisit() {
        HashMap<String, String> params = new HashMap<>();
        params.put("freeSize", mFreeSpaceSize + "");
        params.put("packageName", mPackageName);
        params.put("noSpaceType", mNoSpaceType);
        NoSpaceReporter.reportShow(params);
    }

    private void refreshView(long selectedSize) {
        // Three texts: nothing selected repeats the need, more than the need says enough is
        // selected, otherwise selected against needed.
        if (selectedSize > 0) {
            if (selectedSize > mNeedSpaceSize) {
                mNeedSpaceView
                        .setText(getString(R.string.storage_tip_uninstall_already));
            } else {
                mNeedSpaceView
                        .setText(getString(
                                R.string.storage_tip_selected_space_tip, TextUtils
                                        .getByteString(selectedSize), TextUtils
                                        .getByteString(mNeedSpaceSize)));
            }

        } else {
            mNeedSpaceView
                    .setText(getString(R.string.storage_tip_need_space, TextUtils
                            .getByteString(mNeedSpaceSize)));
        }

        // The bar is the selected share of the padded need, capped at full: 300 MB selected of 400
        // MB needed gives 0.75 of the track's width. Before layout the track width is 0, so the
        // bar stays empty.
        float ratio = 1f * selectedSize / mNeedSpaceSize;
        if (ratio > 1f) {
            ratio = 1f;
        }
        ViewGroup.LayoutParams params = mSelectedBarView.getLayoutParams();
        params.width = (int) (mTotalBarView.getWidth() * ratio);
        mSelectedBarView.setLayoutParams(params);

        mUninstallBtn.setEnabled(mSelectedPackages.size() > 0);
    }

    private void reportOneTrackClick(ClickType clickType) {
        HashMap<String, Object> oneTrackParams = new HashMap<>(buildCommonOneTrackParams());
        // The enum name lower-cased, e.g. CLICK_HOME becomes "click_home"; item_name stays
        // "cancel" for every exit type.
        oneTrackParams.put("cancel_type", clickType.name().toLowerCase());
        oneTrackParams.put("item_type", "dialog");
        oneTrackParams.put("item_name", "cancel");
        // activated_pos is added only for subscribed apps in the experiment and is otherwise left
        // out.
        if (isSubscribeAppAndExperiment()) {
            oneTrackParams.put("activated_pos",
                    NoSpaceFragment.PARAM_NO_SPACE_INSUFFCIENT + "_subscribe");
        }
        NoSpaceReporter.reportOneTrackClick(getPageRefInfo(), oneTrackParams);
    }

    private void reportOneTrackShow() {
        HashMap<String, Object> oneTrackParams = new HashMap<>(buildCommonOneTrackParams());
        oneTrackParams.put("item_type", "dialog");
        oneTrackParams.put("item_name",
                NoSpaceFragment.PARAM_NO_SPACE_INSUFFCIENT);
        if (isSubscribeAppAndExperiment()) {
            // A "download_before" type marks the subscribed-download position; any other type,
            // null included, marks subscribed-install.
            if ("download_before".equals(mNoSpaceType)) {
                oneTrackParams.put("activated_pos",
                        NoSpaceFragment.PARAM_NO_SPACE_DOWNLOAD);
            } else {
                oneTrackParams.put("activated_pos",
                        NoSpaceFragment.PARAM_NO_SPACE_INSTALL);
            }
        } else {
            // Shown without the subscription case, activated_pos is sent as an empty string rather
            // than omitted.
            oneTrackParams.put("activated_pos", "");
        }
        NoSpaceReporter.reportOneTrackShow(getPageRefInfo(), oneTrackParams);
    }

    public void uninstallSelectedApps() {
        // Returns silently when the first selected package is not known to LocalAppManager.
        LocalAppInfo appInfo = LocalAppManager.getManager().getLocalAppInfo(mSelectedPackages.get(0));
        if (appInfo == null) {
            return;
        }

        // One selected app for which PkgUtils.isAppInXSpace is true is enough to switch to the
        // confirmation dialog and its message.
        boolean hasXSpace = false;
        for (String pkg : mSelectedPackages) {
            if (PkgUtils.isAppInXSpace(pkg)) {
                hasXSpace = true;
                break;
            }
        }
        String title = getString(R.string.delete_selected_apps);
        String message = hasXSpace ?
                getString(R.string.dialog_message_uninstall_with_xspace) :
                getString(R.string.dialog_message_uninstall);

        // The uninstall observer is reset to the number of selected apps before either path starts
        // deleting.
        UninstallAppsManager.getInstance().getObserver().reset(mSelectedPackages.size());

        if (hasXSpace) {
            miuix.appcompat.app.AlertDialog.Builder dialog = new miuix.appcompat.app.AlertDialog.Builder(mActivity);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setCancelable(true);
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.setPositiveButton(R.string.delete_selected_apps, (dialog1, which) -> uninstallSelectedAppsTruely());
            dialog.create().show();
        } else {
            // Without such an app the delete starts at once, with no confirmation.
            uninstallSelectedAppsTruely();
        }
    }

    /**
     * A fresh map per call, so callers can add keys without touching each other; ref and sub_ref
     * get the same value, and apk size and version code appear only when app info was found for
     * the package.
     */
    private HashMap<String, Object> buildCommonOneTrackParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone_rom_free", mFreeSpaceSize);
        params.put("download_need_size", mRealNeedSize);
        params.put("package_name", mPackageName);
        params.put("no_space_type", mNoSpaceType);
        params.put("ref", getOneTrackRef());
        params.put("sub_ref", getOneTrackRef());

        if (mAppInfo != null) {
            params.put("apk_size", mAppInfo.sizeV2);
            params.put("download_app_ver_code", mAppInfo.versionCode);
        }
        return params;
    }

    private boolean isSubscribeAppAndExperiment() {
        // True only when the package has download info whose ref is an auto or push download and
        // at least one of the two subscribe experiments is on.
        BaseDownloadInstallInfo info = DownloadInstallInfo.get(mPackageName);
        if (info != null && info.refInfo != null && (info.refInfo.isAutoDownloadApps()
                || info.refInfo.isPushDownloadApps())
                && (ExperimentManager.isShowSubscribeExperimentDownload()
                || ExperimentManager.isShowSubscribeExperimentShowDesktop())) {
            return true;
        }
        return false;
    }

    private void uninstallSelectedAppsTruely() {
        // Set before the async delete so back, home and screen-off are ignored until
        // onDeleteFinished.
        mIsUninstalling = true;
        showProgress(getString(R.string.deleting));
        ThreadUtils.runInAsyncTask(mBatchDeleteTask);
    }
}
