/*
 * Shows the signed-in user's download history as an editable list with delete and install menu
 * actions. Results from the view model reach onLoadFinished and are stored in mAppList.
 * updateContent then pushes the list to the adapter and recomputes the menu's fallback enabled
 * states. A first tap on delete or install sets the matching mode flag and opens a selection
 * action mode. A second tap acts on mSelectedAppInfos, deleting through the repository after a
 * confirmation dialog or installing through InstallChecker. The mode flags, the selection and the
 * two menu items are shared state read by the icon and enable helpers, and ModeCallback resets all
 * of it when the mode ends.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.chad.library.adapter.base.diff.ListChangeListener;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.base.NativeBasePagerFragment;
import com.xiaomi.appuniverse.business_ui.main.mine.vm.MineViewState;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.utils.ExposeScene;
import com.xiaomi.appuniverse.common.utils.RecyclerViewExposureHelper;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.ProgressNotifiable;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.Item;
import com.xiaomi.appuniverse.model.ItemApp;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.TypeSafeBundle;
import com.xiaomi.appuniverse.util.ViewUtils;
import com.xiaomi.appuniverse.util.rvselection.ItemStateChangedObserver;
import com.xiaomi.appuniverse.viewmodels.BaseAppListResult;
import com.xiaomi.appuniverse.viewmodels.BaseAppListViewModel;
import com.xiaomi.appuniverse.viewmodels.DownloadHistoryViewModel;
import com.xiaomi.appuniverse.widget.MarketEditableRecyclerView;
import com.xiaomi.xmsf.account.LoginManager;

import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHistoryRvFragment extends CommonLoginNeededAppRvListFragment implements IFragmentInTab {

    /**
     * Expected values of the "pageTag" argument; getAppListViewModel turns them into a record
     * type, and they also tag analytics and the page RefInfo.
     */
    private static final String PAGE_TAG_APPS = "download_history_app";
    private static final String PAGE_TAG_GAMES = "download_history_game";

    /**
     * Values of the "code" field in the delete response; any other code only closes the progress
     * dialog.
     */
    private static final int CODE_PARTITION_FAIL = -1;
    private static final int CODE_DELETE_SUCCESS = 1;

    /**
     * Menu order values so the delete item is placed ahead of the install item.
     */
    private static final int ORDER_DELETE = 0;
    private static final int ORDER_INSTALL = 1;

    /**
     * Non-null only while the selection action mode is live; set in onCreateActionMode and cleared
     * in onDestroyActionMode.
     */
    private ActionMode mActionMode;
    /**
     * onOptionsItemSelected sets one of these flags and clears the other, so at most one is true;
     * onDestroyActionMode clears both.
     */
    private boolean mIsInstallMode;
    private boolean mIsDeleteMode;

    /**
     * Fallback enabled states computed by updateContent from the loaded list, read by
     * updateMenu(true) when a mode flag is set.
     */
    private boolean mDefaultInstallMenuEnabled = false;
    private boolean mDefaultDeleteMenuEnabled = false;
    /**
     * Null until onCreateOptionsMenu runs; every helper that touches them returns early or skips
     * while either is null.
     */
    private MenuItem mInstallMenu;
    private MenuItem mDeleteMenu;

    private MarketEditableRecyclerView mEditableRecyclerView;

    /**
     * Apps ticked in action mode; onItemStateChanged checks contains before adding, so an app
     * appears at most once. Being copy-on-write, loops over it iterate a snapshot.
     */
    private List<AppInfo> mSelectedAppInfos = new CopyOnWriteArrayList<>();
    private List<AppInfo> mAppList = new CopyOnWriteArrayList<>();
    /**
     * Non-null only between showProgress and a dismissProgress that found it showing.
     */
    private Dialog mProgressDialog;

    /**
     * Cleared by the first non-null result, after which shouldLoadData returns false and the list
     * is not fetched again.
     */
    private boolean mNeedReload = true;
    /**
     * Makes the view event in onResume fire once per fragment instance, not on every resume.
     */
    private boolean resumed = false;
    private String pageTag;
    /**
     * Last value passed to onSelect; read by tryRecodeFromRef and isTabSelected.
     */
    private boolean isTabSelected = false;
    private RecyclerViewExposureHelper exposureHelper;

    @Override
    public int getFragmentLayoutId() {
        return R.layout.download_history_container_for_rv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        TypeSafeBundle typeSafeBundle = getTypeSafeArguments();
        if (typeSafeBundle != null) {
            // Without arguments pageTag stays null, which getAppListViewModel maps to record type
            // 0.
            pageTag = typeSafeBundle.getString("pageTag");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // Assumes the recycler view the base class inflates from this layout is a
        // MarketEditableRecyclerView; the rest of the class uses this typed field.
        mEditableRecyclerView = (MarketEditableRecyclerView) mRecyclerView;
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ModeCallback receives the editable view's action mode lifecycle.
        mEditableRecyclerView.setActionModeCallback(new ModeCallback());
        mEditableRecyclerView.setItemStateChangedObserver(new ItemStateChangedObserver() {
            @Override
            public void onItemStateChanged(int position, boolean isSelected) {
                if (mAdapter == null) {
                    return;
                }
                Item item = mAdapter.getItemOrNull(position);
                if (item instanceof ItemApp) {
                    AppInfo appInfo = ((ItemApp) item).getAppInfo();
                    if (isSelected) {
                        if (!mSelectedAppInfos.contains(appInfo)) {
                            mSelectedAppInfos.add(appInfo);
                        }
                    } else {
                        mSelectedAppInfos.remove(appInfo);
                    }
                    // Icons and enabled states are recomputed from the updated selection first;
                    // then the editable view refreshes the action mode display.
                    updateMenuIcon();
                    updateMenu(false);
                    mEditableRecyclerView.updateActionModeStatus(mActionMode);
                }
            }
        });

        // Empty-state text and image, with the dark variant chosen by DarkUtils.
        mLoadingView.getArgs().setSuccessText(context().getString(R.string.no_download_history));
        mLoadingView.getArgs().setSuccessImg(context().getDrawable(DarkUtils.adaptDarkRes(R.drawable.empty_download_list_graph,
                R.drawable.empty_download_list_graph_dark)));
        mLoadingView.setNoLoadingMore(true);
        // While the loading view is shown, the list is visible only if there is content; once
        // loading is hidden, the list is always visible.
        mLoadingView.setVisibilityChangeCallback(new EmptyLoadingView.VisibilityChangeCallback() {
            @Override
            public void onVisibilityChange(boolean showLoading, boolean hasContent) {
                if (showLoading) {
                    ViewUtils.setVisible(mEditableRecyclerView, hasContent);
                } else {
                    ViewUtils.setVisible(mEditableRecyclerView, true);
                }
            }
        });

        // The cast assumes the adapter created by getAdapter. As a scroll listener, the helper is
        // asked to check exposure while the user scrolls.
        exposureHelper = new RecyclerViewExposureHelper(this, (DownloadHistoryRvAdapter) mEditableRecyclerView.getAdapter(), ExposeScene.NORMAL);
        mEditableRecyclerView.addOnScrollListener(exposureHelper);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!resumed) {
            // Counts a page view once, tagged with pageTag.
            AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "download_history",
                    AnalyticParams.commonParams().add("pageTag", pageTag));
            resumed = true;
        }
    }

    @Override
    protected int getViewResource() {
        return R.layout.download_history_container_for_rv;
    }

    @Override
    protected int getContentViewResource() {
        return R.id.download_history;
    }

    @Override
    protected int getLoginHintResource() {
        return R.string.download_history_login_hint;
    }

    @Override
    protected CommonAppsRvAdapter getAdapter() {
        // The diff listener refreshes the action mode display whenever the adapter's list is
        // replaced while a mode is open, for example after a delete reloads data.
        DownloadHistoryRvAdapter adapter = new DownloadHistoryRvAdapter(this);
        adapter.getDiffHelper().addListListener(new ListChangeListener<Item>() {
            @Override
            public void onCurrentListChanged(List<Item> previousList, List<Item> currentList) {
                if (mActionMode != null) {
                    mEditableRecyclerView.updateActionModeStatus(mActionMode);
                }
            }
        });
        return adapter;
    }

    @Override
    protected BaseAppListViewModel getAppListViewModel() {
        int recordType;
        // Example: pageTag "download_history_game" gives recordType 2; a null or unrecognised tag
        // gives 0.
        if (PAGE_TAG_APPS.equals(pageTag)) {
            recordType = 1;
        } else if (PAGE_TAG_GAMES.equals(pageTag)) {
            recordType = 2;
        } else {
            recordType = 0;
        }

        // The view model is scoped to this fragment, and its LiveData is observed with this
        // fragment as both lifecycle owner and observer.
        DownloadHistoryViewModel vm = ViewModelProviders.of(this).get(DownloadHistoryViewModel.class);
        vm.getLiveData().observe(this, this);
        vm.setRecordType(recordType);
        return vm;
    }

    @Override
    public void onLogin(String userId, String nickName, String cUserId) {
        super.onLogin(userId, nickName, cUserId);
        // Re-shows the menu items that onCreateOptionsMenu hides while logged out.
        if (mInstallMenu != null && mDeleteMenu != null) {
            mInstallMenu.setVisible(true);
            mDeleteMenu.setVisible(true);
        }
    }

    @Override
    protected void onLoadFinished(BaseAppListResult data) {
        // A null result changes nothing, not even mNeedReload, so a later load is still allowed.
        if (data == null) {
            return;
        }
        ArrayList<AppInfo> list = data.getAppList();
        // A null result keeps the previous mAppList. mNeedReload is still cleared and the old
        // entries are pushed to the adapter again. An empty result clears the list.
        if (list != null) {
            mAppList = list;
        }
        mNeedReload = false;
        updateContent();
        updateMenuIcon();
    }

    @Override
    protected boolean shouldLoadData() {
        // Adds the one-time load gate to the base class's own conditions.
        return super.shouldLoadData() && mNeedReload;
    }

    @Override
    protected RefInfo createRefInfoOfPage() {
        // Page RefInfo keyed by pageTag with position 0, plus the page title for OneTrack.
        RefInfo info = new RefInfo(pageTag, 0);
        info.addLocalOneTrackParams("page_title", context().defaultTitle());
        return info;
    }

    @Override
    protected String initRefsForPage(Bundle bundle) {
        // Uses the ref from the RefInfo built above.
        return getPageRefInfo().getRef();
    }

    private void updateMenuIcon() {
        // Menu items may not exist yet when data arrives before the options menu is created.
        if (mInstallMenu == null || mDeleteMenu == null) {
            return;
        }
        mDeleteMenu.setIcon(getDeleteIconResId());
        mInstallMenu.setIcon(getInstallIconResId());
    }

    @Override
    protected ProgressNotifiable getProgressNotifiable() {
        return mLoadingView.mNotifiable;
    }

    private void updateAdapterMode() {
        ((DownloadHistoryRvAdapter) mAdapter).setIsDeleteMode(mIsDeleteMode);
        ((DownloadHistoryRvAdapter) mAdapter).setIsInstallMode(mIsInstallMode);
    }

    private void updateContent() {
        // Pushes the current list to the adapter, then derives the fallback menu states from it.
        mAdapter.updateInstanceData(mAppList);

        if (!mAppList.isEmpty()) {
            // The install default becomes true as soon as one entry can be downloaded or
            // installed. The delete default is true for any non-empty list, and an empty list
            // clears both.
            for (AppInfo appInfo : mAppList) {
                if (DownloadInstallManager.getManager().canDownloadOrInstall(appInfo)) {
                    mDefaultInstallMenuEnabled = true;
                    break;
                }
            }
            mDefaultDeleteMenuEnabled = true;
        } else {
            mDefaultInstallMenuEnabled = false;
            mDefaultDeleteMenuEnabled = false;
        }
        // Outside action mode the menu is re-enabled from the list; inside it, the selection-based
        // states set by updateMenu(false) are left alone.
        updateMenu(mActionMode == null);

        if (exposureHelper != null) {
            // Exposure is re-checked because the visible rows may have changed.
            exposureHelper.tryNotifyExposureEvent(mEditableRecyclerView, 200, "");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are rebuilt on every call. invalidateOptionsMenu after the action mode ends
        // triggers this again, re-evaluating login visibility and icons.
        menu.add(Menu.NONE, R.id.action_button_delete, ORDER_DELETE,
                getString(R.string.delete))
                .setIcon(getDeleteIconResId())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.action_button_install, ORDER_INSTALL,
                getString(R.string.install))
                .setIcon(getInstallIconResId())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Kept so the icon, enable and visibility helpers can change the items later.
        mDeleteMenu = menu.findItem(R.id.action_button_delete);
        mInstallMenu = menu.findItem(R.id.action_button_install);
        if (!LoginManager.getManager().isUserLogin()) {
            mInstallMenu.setVisible(false);
            mDeleteMenu.setVisible(false);
        }
        updateMenu(true);
    }

    private int getDeleteIconResId() {
        // Traced cases: a mode with nothing selected gives grey. Normal mode gives grey for an
        // empty list and the default icon otherwise. Delete mode with a selection gives the
        // default icon. Install mode with a selection gives grey, since delete is not offered
        // there.
        if ((mIsDeleteMode || mIsInstallMode) && mSelectedAppInfos.isEmpty()) {
            return getHistoryWhiteOrGrey();
        } else if (!mIsDeleteMode && !mIsInstallMode) {
            if (mAppList.isEmpty()) {
                return getHistoryWhiteOrGrey();
            } else {
                return getHistoryDarkOrDefault();
            }
        } else {
            if (mIsDeleteMode) {
                return getHistoryDarkOrDefault();
            } else if (mIsInstallMode) {
                return getHistoryWhiteOrGrey();
            } else {
                return getHistoryDarkOrDefault();
            }
        }
    }

    private int getHistoryDarkOrDefault() {
        // Each of these helpers picks its dark-mode drawable when Client reports dark mode,
        // otherwise the light one.
        return Client.isEnableDarkMode() ? R.drawable.download_history_delete_dark : R.drawable.download_history_delete;
    }

    private int getHistoryWhiteOrGrey() {
        return Client.isEnableDarkMode() ? R.drawable.download_history_delete_white : R.drawable.download_history_delete_grey;
    }

    private int getInstallDarkOrDefault() {
        return Client.isEnableDarkMode() ? R.drawable.download_history_install_dark : R.drawable.download_history_install;
    }

    private int getInstallIconResId() {
        // Mirrors getDeleteIconResId: install mode with a selection gives the default icon, and
        // delete mode with a selection gives grey.
        if ((mIsDeleteMode || mIsInstallMode) && mSelectedAppInfos.isEmpty()) {
            return getInstallWhiteOrGrey();
        } else if (!mIsDeleteMode && !mIsInstallMode) {
            if (mAppList.isEmpty()) {
                return getInstallWhiteOrGrey();
            } else {
                return getInstallDarkOrDefault();
            }
        } else {
            if (mIsInstallMode) {
                return getInstallDarkOrDefault();
            } else if (mIsDeleteMode) {
                return getInstallWhiteOrGrey();
            } else {
                return getInstallDarkOrDefault();
            }
        }
    }

    private int getInstallWhiteOrGrey() {
        return Client.isEnableDarkMode() ? R.drawable.download_history_install_white : R.drawable.download_history_install_grey;
    }

    /**
     * isNormal is true from onCreateOptionsMenu, onDestroyActionMode and updateContent outside a
     * mode; false from selection changes and mode entry.
     */
    private void updateMenu(boolean isNormal) {
        if (mInstallMenu == null || mDeleteMenu == null) {
            return;
        }
        if (isNormal) {
            // 回到默认状态时更新菜单栏,以最外层布局的数据是否为空作为菜单是否可以点击的依据
            if (!mIsInstallMode && !mIsDeleteMode) {
                mInstallMenu.setEnabled(!mAppList.isEmpty());
                mDeleteMenu.setEnabled(!mAppList.isEmpty());
            } else {
                mInstallMenu.setEnabled(mDefaultInstallMenuEnabled);
                mDeleteMenu.setEnabled(mDefaultDeleteMenuEnabled);
            }
        } else {
            // 点击执行删除或安装操作时更新菜单
            // 以actionMode模式下已选中的应用列表是否为空作为是否能点击
            if (mIsInstallMode) {
                mDeleteMenu.setEnabled(false);
                mInstallMenu.setEnabled(!mSelectedAppInfos.isEmpty());
            } else if (mIsDeleteMode) {
                mInstallMenu.setEnabled(false);
                mDeleteMenu.setEnabled(!mSelectedAppInfos.isEmpty());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first tap on an item enters its selection mode; a tap on the same item while that
        // mode is on performs the action on the selection.
        switch (item.getItemId()) {
            case R.id.action_button_delete:
                // Logged before any state change, so clickTypeMode records whether this tap was
                // the confirming one.
                analyticClick(false);
                if (mIsDeleteMode) {
                    confirmDeleteApps();
                } else {
                    // Flags and adapter mode are set before startActionMode so the icons and row
                    // mode are right when the mode opens; onCreateActionMode applies the adapter
                    // mode again.
                    mIsDeleteMode = true;
                    mIsInstallMode = false;
                    updateMenuIcon();
                    updateMenu(false);
                    updateAdapterMode();
                    mEditableRecyclerView.startActionMode();
                }
                return true;
            case R.id.action_button_install:
                analyticClick(true);
                if (mIsInstallMode) {
                    installSelectedApps();
                } else {
                    mIsInstallMode = true;
                    mIsDeleteMode = false;
                    updateMenuIcon();
                    updateMenu(false);
                    updateAdapterMode();
                    mEditableRecyclerView.startActionMode();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void analyticClick(boolean isInstall) {
        // Example: selected packages "a" and "b" give packageList "a,b". The trailing comma is cut
        // only when something was selected, so deleteCharAt always has a character to remove.
        AnalyticParams params = AnalyticParams.commonParams();
        if (mSelectedAppInfos.size() > 0) {
            StringBuilder appIdBuilder = new StringBuilder();
            for (AppInfo appInfo : mSelectedAppInfos) {
                appIdBuilder.append(appInfo.packageName).append(",");
            }
            appIdBuilder.deleteCharAt(appIdBuilder.length() - 1);
            params.addExt("packageList", appIdBuilder.toString());
        }
        params.addExt("clickType", isInstall ? "install" : "delete");
        params.addExt("clickTypeMode", isInstall ? mIsInstallMode : mIsDeleteMode);
        params.addExt("pageTag", pageTag);
        AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "download_history", params);
    }

    private void confirmDeleteApps() {
        // Uses the selection size both to pick the plural form and as its format argument.
        final Activity activity = getActivity();
        int size = mSelectedAppInfos.size();
        String deleteInfo = activity.getResources().getQuantityString(R.plurals.delete_download_history_confirm, size, size);
        miuix.appcompat.app.AlertDialog.Builder builder = new miuix.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(deleteInfo);
        builder.setCancelable(true);
        // Cancel only logs the click; the action mode and selection stay as they were.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> trackDeleteDialogClick(getString(R.string.cancel)));
        builder.setPositiveButton(R.string.delete_selected_download_history, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Must run before the action mode finishes, because onDestroyActionMode clears
                // mSelectedAppInfos, which deleteDownloadHistory reads.
                deleteDownloadHistory();
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                trackDeleteDialogClick(getString(R.string.delete_selected_download_history));
            }
        });

        builder.create().show();
        // Logs the dialog's exposure right after it is shown.
        trackDeleteDialogExpose(getString(R.string.delete));
    }

    private void trackDeleteDialogClick(String itemName) {
        // Both dialog trackers build params from the page RefInfo; they differ only in item_type
        // and the event name.
        HashMap<String, Object> params = OneTrackAnalyticUtils.Companion.createOneTrackParams(getPageRefInfo());
        params.put("item_type", "button");
        params.put("item_name", itemName);
        OneTrackAnalyticUtils.trackEvent("click", params);
    }

    private void trackDeleteDialogExpose(String itemName) {
        HashMap<String, Object> params = OneTrackAnalyticUtils.Companion.createOneTrackParams(getPageRefInfo());
        params.put("item_type", "dialog");
        params.put("item_name", itemName);
        OneTrackAnalyticUtils.trackEvent("expose", params);
    }

    private void deleteDownloadHistory() {
        // Copies the selection into local lists before the async call, so the result handler still
        // has the deleted apps after the action mode has cleared the selection.
        final BaseActivity activity = (BaseActivity) getActivity();
        final List<AppInfo> mDeletedAppList = new ArrayList<>();
        final List<String> appIdList = new ArrayList<>();
        for (AppInfo info : mSelectedAppInfos) {
            mDeletedAppList.add(info);
            appIdList.add(info.appId);
        }
        // Example: app ids "12" and "34" are sent as "12,34".
        String appId = TextUtils.join(",", appIdList);

        showProgress();
        Disposable disposable = activity.getDefaultRepository().deleteDownloadRecord(appId)
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject json) throws Exception {
                        // The dialog is closed first in every outcome; a null response does
                        // nothing more.
                        dismissProgress();
                        if (json == null) {
                            return;
                        }
                        switch (json.optInt("code")) {
                            case CODE_PARTITION_FAIL:
                                // On this code the list is redrawn unchanged and refreshData is
                                // called.
                                MarketApp.showToast(getString(R.string.delete_download_history_partition_failed), Toast.LENGTH_SHORT);
                                updateContent();
                                refreshData();
                                break;
                            case CODE_DELETE_SUCCESS:
                                MarketApp.showToast(getString(R.string.delete_download_history_success), Toast.LENGTH_SHORT);
                                // On success the deleted apps leave mAppList, the install record
                                // count drops by their number (three deleted give -3), and the
                                // list is redrawn and refreshed.
                                updateAppList(mDeletedAppList);
                                MineViewState.Companion.recordInstallRecord(-mDeletedAppList.size());
                                updateContent();
                                refreshData();
                                break;
                            default:
                                //Do nothing
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgress();
                        // Any error only closes the dialog and shows a failure toast; the list is
                        // left as it was.
                        MarketApp.showToast(getString(R.string.delete_download_history_failed), Toast.LENGTH_SHORT);
                    }
                });
        // Held in the fragment's composite disposable together with its other subscriptions.
        fragmentCompositeDisposable.add(disposable);
    }

    private void installSelectedApps() {
        // Install requests carry the view model's ref, the page's OneTrack params with item_type
        // "button", and a control param asking for a security check.
        final RefInfo info = new RefInfo(mAppListViewModel.getRef(), -2);
        final HashMap<String, Object> oneTrackParams = OneTrackAnalyticUtils.Companion.createOneTrackParams(getPageRefInfo());
        oneTrackParams.put("item_type", "button");
        info.addLocalOneTrackParams(new NonNullMap(oneTrackParams));
        info.addControlParam("marketClientControlParam_need_security_check", true);
        if (mSelectedAppInfos.size() > 1) {
            // With several apps, the first callback finishes the action mode and logs "continue";
            // the second logs "cancel" and leaves the mode open.
            InstallChecker.checkAndInstallAll(mSelectedAppInfos, info, this,false, false, true, new Runnable() {
                @Override
                public void run() {
                    mActionMode.finish();
                    oneTrackParams.put("item_name", AppGlobals.getString(R.string.install_btn_continue));
                    OneTrackAnalyticUtils.trackEvent("click", oneTrackParams);
                }
            }, () -> {
                oneTrackParams.put("item_name", AppGlobals.getString(R.string.install_btn_cancel));
                OneTrackAnalyticUtils.trackEvent("click", oneTrackParams);
            });
        } else if (mSelectedAppInfos.size() == 1) {
            // A single app is installed directly, then the mode ends and the click is logged. With
            // nothing selected, neither branch runs.
            AppInfo single = mSelectedAppInfos.get(0);
            InstallChecker.checkAndInstall(single, info, this);
            mActionMode.finish();
            oneTrackParams.put("item_name", AppGlobals.getString(R.string.install));
            OneTrackAnalyticUtils.trackEvent("click", oneTrackParams);
        }
    }

    private void updateAppList(List<AppInfo> list) {
        // Each deleted app is removed from the list by equality.
        for (AppInfo appInfo : list) {
            mAppList.remove(appInfo);
        }
    }

    @Override
    public String getOneTrackRef() {
        // The parent pager's ref, when present, takes priority over the base class's ref.
        String ref = getParentRef();
        if (ref != null) {
            return ref;
        }
        return super.getOneTrackRef();
    }

    @Override
    public String getParentRef() {
        Fragment parentFragment = getParentFragment();
        // Inside a NativeBasePagerFragment the pager's page ref is used; otherwise the base class
        // decides.
        if (parentFragment instanceof NativeBasePagerFragment) {
            return ((NativeBasePagerFragment) parentFragment).getPageRefInfo().getRef();
        } else {
            return super.getParentRef();
        }
    }

    /**
     * Holds the action mode lifecycle: it records the mode, applies the mode flags to the adapter
     * and turns search off while active.
     */
    private class ModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mActionMode = mode;
            updateAdapterMode();
            ((BaseActivity) getActivity()).setSearchable(false);
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // button1 closes the mode, which runs onDestroyActionMode; button2 only
                // re-evaluates the menu from the selection.
                case android.R.id.button1:
                    mode.finish();
                    break;
                case android.R.id.button2:
                    updateMenu(false);
                    break;
            }

            return true;
        }

        private void selectAll() {
            mSelectedAppInfos.clear();
            List<AppInfo> appInfoList = mAdapter.getAppList();
            if (mIsInstallMode) {
                Iterator<AppInfo> iter = appInfoList.iterator();
                while (iter.hasNext()) {
                    AppInfo appInfo = iter.next();
                    if (!DownloadInstallManager.getManager().canDownloadOrInstall(appInfo)) {
                        iter.remove();
                    }
                }
            }
            mSelectedAppInfos.addAll(appInfoList);
            updateMenu(false);
        }

        private void unSelectAll() {
            mSelectedAppInfos.clear();
            updateMenu(false);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Each prepare starts from an empty selection.
            mSelectedAppInfos.clear();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets every piece of shared mode state, then restores the normal menu, turns search
            // back on and rebuilds the options menu.
            mActionMode = null;
            mIsInstallMode = false;
            mIsDeleteMode = false;
            mSelectedAppInfos.clear();
            updateAdapterMode();
            updateMenu(true);
            ((BaseActivity) getActivity()).setSearchable(true);
            invalidateOptionsMenu();
        }
    }

    @Override
    public void notifyExposeEvent() {

    }

    private void invalidateOptionsMenu() {
        // Guards against the fragment being detached from its activity.
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    private void dismissProgress() {
        // The field is cleared only when the dialog was showing, so the next showProgress builds a
        // new dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void showProgress() {
        Context context = getContext();
        // An existing dialog is reused, so overlapping deletes show a single dialog.
        if (context != null && mProgressDialog == null) {
            mProgressDialog = new DeleteProgressDialog(context, R.style.DeleteProgress_Dialog);
            mProgressDialog.show();
        }
    }

    @Override
    public void onSelect(boolean isTabSelected) {
        this.isTabSelected = isTabSelected;
        // Leaving the tab hides both actions. Selecting it again does not re-show them here;
        // onCreateOptionsMenu and onLogin do that.
        if (!isTabSelected) {
            //隐藏删除和安装菜单
            if (mInstallMenu != null && mDeleteMenu != null) {
                mInstallMenu.setVisible(false);
                mDeleteMenu.setVisible(false);
            }
        }
        // Any tab change, selecting or leaving, ends an open selection mode.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        if (exposureHelper != null) {
            exposureHelper.tryNotifyExposureEvent(mEditableRecyclerView, 800, "");
        }
    }

    @Override
    public void tryRecodeFromRef(boolean recordOnSelect, boolean recordOnResume) {
        // Records only when this tab is selected; on resume, the fragment must also be resumed.
        boolean shouldRecordFromRef = (recordOnSelect && isTabSelected) ||
                (recordOnResume && isTabSelected && isResumed());
        if (!shouldRecordFromRef) {
            return;
        }

        // Falls back to the page ref when the parent ref is null or empty; a null result is
        // recorded as an empty string.
        String ref = TextUtils.isEmpty(getParentRef()) ? getPageRefInfo().getRef() : getParentRef();

        FromDataManager.recordFromData(ref == null ? "" : ref, getOneTrackSubRef());
    }

    @Override
    public void tryTrackPvEvent() {
        if (exposureHelper != null) {
            // Page view exposure is re-checked through the same helper used by onSelect.
            exposureHelper.tryNotifyExposureEvent(mEditableRecyclerView, 800, "");
        }
    }

    @Override
    public JSONObject getScreenSize() {
        JSONObject jsonObject = new JSONObject();
        Rect rect = new Rect();

        try {
            // The root view's visible size is converted from px to dp and truncated to int. A
            // hidden root reports 0 by 0, and on a JSONException the object is returned with
            // whatever fields were already put.
            boolean isVisible = mRootView.getGlobalVisibleRect(rect);
            if (isVisible) {
                jsonObject.put("width", (int) ResourceUtils.px2dp(rect.right - rect.left));
                jsonObject.put("height", (int) ResourceUtils.px2dp(rect.bottom - rect.top));
            } else {//不可见宽高为0
                jsonObject.put("width", 0);
                jsonObject.put("height", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public boolean isTabSelected() {
        // Value last passed to onSelect; false until the first call.
        return isTabSelected;
    }
}
