/*
 * Lists the installed apps so the user can filter them by name, sort them four ways, pick several
 * and uninstall them as a batch. Each query runs a pipeline over three threads. query posts a
 * FilterTask to a filter thread, which posts an UpdateSearchResultTask to the main thread; that
 * task drops results for an outdated query and hands the rest to sortApp. sortApp queues a message
 * for a sort thread, where SortHandler sorts the list in place, and sortFinished then posts back
 * to the main thread to swap in the matching adapter and refresh the empty state, indexer,
 * padding, checks and button. mSelectedPackages, mCurrentQuery and mSortMode are shared across
 * these steps, and each stage rechecks the query or mode so stale work is ignored. onCreateView
 * must run before onActivityCreated, and onDestroy stops both background threads.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Trace;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.UninstallAppsManager;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil;
import com.xiaomi.appuniverse.common.utils.UIUtils;
import com.xiaomi.appuniverse.data.AppUsageManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppUsageStat;
import com.xiaomi.appuniverse.model.Item;
import com.xiaomi.appuniverse.model.ItemLocalApp;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.SearchQuery;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.rvselection.ItemStateChangedObserver;
import com.xiaomi.appuniverse.widget.DropDownChoiceMenu;
import com.xiaomi.appuniverse.widget.MarketEditableRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import miuix.miuixbasewidget.widget.AlphabetIndexer;
import miuix.view.SearchActionMode;

public class UninstallAppsFragment extends BaseUninstallFragment {
    private static final int APP_NAME_DISPLAY_MAX_LENGTH = 100;
    /**
     * The four sort modes serve as the Message.what codes SortHandler switches on, as the
     * positions accepted from the drop-down menu, and as indexes into mSortModeChooserTextArray,
     * so they must stay 0 to 3 in the order of that string array.
     */
    public static final int SORT_BY_INSTALL_TIME = 3;
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_SIZE = 2;
    public static final int SORT_BY_USEAGE = 0;
    public static final String TAG = "UninstallAppsFragment";
    private DropDownChoiceMenu dropDownChoiceMenu;
    /**
     * True from the confirm dialog's delete click until onDeleteFinished; while set, row selection
     * changes are not copied into mSelectedPackages.
     */
    private boolean isDeletePackagesing;
    private LocalAppsRvAdapterByName mAdapterByName;
    private LocalAppsRvAdapterBySize mAdapterBySize;
    private LocalAppsRvAdapterByTime mAdapterByTime;
    private LocalAppsRvAdapterByUsage mAdapterByUsage;
    /**
     * Always one of the four sort adapters once onActivityCreated has run; sortFinished switches
     * it to the adapter that matches mSortMode.
     */
    private BaseLocalAppsRvAdapter mCurrentAdapter;
    /**
     * The query whose results should be shown; UpdateSearchResultTask compares its own query
     * against this and drops the result when they differ.
     */
    private String mCurrentQuery;
    private MarketEditableRecyclerView mEditableRecyclerView;
    private AlphabetIndexer mFastIndexer;
    /**
     * Filter task that may still be queued; query removes it before posting a new one, so only the
     * newest query is filtered once the filter thread is free.
     */
    private FilterTask mFilterTask;
    private Handler mFilterHandler;
    private Looper mFilterLooper;
    private boolean mIsSearchMode;
    private Handler mMainHandler;
    /**
     * Result post that has not yet run; each new FilterTask result removes it from the main
     * handler, so at most one posted result is waiting.
     */
    private UpdateSearchResultTask mLastUpdateSearchResultTask;
    private String mPreviousThumb;
    /**
     * The four padding fields hold the list's padding as inflated, captured once in
     * initListViewPadding; updateListViewPadding always starts from them, so the indexer width is
     * never added twice.
     */
    private int mRecyclerViewPaddingBottom;
    private int mRecyclerViewPaddingEnd;
    private int mRecyclerViewPaddingStart;
    private int mRecyclerViewPaddingTop;
    private ViewGroup mRootView;
    /**
     * keyWord query parameter of the launching intent's data URI, set by handleIntent and checked
     * by uninstallFromVoiceAssist.
     */
    private String mSearch;
    private EditText mSearchEditText;
    private TextView mSearchText;
    private View mSearchTouchMask;
    private View mSearchView;
    private ViewGroup mSortModeChooser;
    private ImageView mSortModeChooserArrow;
    private TextView mSortModeChooserCurrent;
    private String[] mSortModeChooserTextArray;
    /**
     * Package to preselect when the usage list is shown; cleared by
     * selectUninstallAppFromNotification once it has been found.
     */
    private String mSuggestUninstallApp;
    private Button mUninstallAllButton;
    private ViewGroup mUninstallAllPanel;
    /**
     * packageName query parameter of the launching intent's data URI, set by handleIntent.
     */
    private String mUninstallPackageName;
    private Dialog mDeleteProgressDialog = null;
    /**
     * Makes SortHandler run the voice-assist check only for the first sort message it handles.
     */
    private boolean mDeleteDialogHasShown = false;
    /**
     * Set by uninstallFromVoiceAssist when the requested app is installed, so the later query
     * opens the confirm dialog.
     */
    private boolean ctrlConfirmAppDelete = false;
    /**
     * Current sort mode, read from preferences in the constructor and written back whenever the
     * drop-down menu picks a mode.
     */
    private int mSortMode = 0;
    /**
     * This strong field keeps the runnable reachable for the fragment's lifetime, so
     * exposureRunnableRef.get() never returns null while the fragment exists.
     */
    private final Runnable exposureRunnable = () -> trackVisibleViewsExposureEvent();
    private WeakReference<Runnable> exposureRunnableRef = new WeakReference<>(exposureRunnable);

    /**
     * Case-insensitive substring match on display names; for example the query "ma" keeps both
     * "Maps" and "Gmail".
     */
    private static class AppNameFilter implements IAppFilter {
        @Override
        public ArrayList<LocalAppInfo> filter(ArrayList<LocalAppInfo> apps, String query) {
            ArrayList<LocalAppInfo> result = new ArrayList<>();
            // A null or empty source yields a new empty list rather than null.
            if (apps == null || apps.isEmpty()) {
                return result;
            }
            if (TextUtils.isEmpty(query)) {
                // With no query the source is copied (ArrayList.clone is shallow), so the in-place
                // sort that follows reorders the copy and not mOriginDatas.
                return (ArrayList) apps.clone();
            }
            for (LocalAppInfo localAppInfo : apps) {
                if (localAppInfo.getDisplayName().toLowerCase().contains(query.toLowerCase())) {
                    result.add(localAppInfo);
                }
            }
            return result;
        }
    }

    /**
     * Runs on the filter thread. It holds a reference to the list, the query and the filter, and
     * forwards the result to the main thread.
     */
    private class FilterTask implements Runnable {
        ArrayList<LocalAppInfo> mOriginDatas;
        String mFilterString;
        IAppFilter mFilter;

        FilterTask(ArrayList<LocalAppInfo> originDatas, String filterString, IAppFilter filter) {
            mOriginDatas = originDatas;
            mFilterString = filterString;
            mFilter = filter;
        }

        public void run() {
            Log.d(TAG, "FilterTask.run");
            // Without a filter the result is null, and that null is passed on to the sort step.
            ArrayList result = mFilter != null ? mFilter.filter(mOriginDatas, mFilterString) : null;
            if (mMainHandler != null) {
                UpdateSearchResultTask updateSearchResultTask = new UpdateSearchResultTask(result, mFilterString);
                // Removing the previous result before posting means a quicker second query can
                // replace a result the main thread has not handled yet.
                mMainHandler.removeCallbacks(mLastUpdateSearchResultTask);
                mLastUpdateSearchResultTask = updateSearchResultTask;
                mMainHandler.post(mLastUpdateSearchResultTask);
            }
        }
    }

    private interface IAppFilter {
        ArrayList<LocalAppInfo> filter(ArrayList<LocalAppInfo> apps, String query);
    }

    /**
     * Adapter for drop-down text rows. getDropDownView casts each row to CheckedTextView, so the
     * row layout given as resource must have a CheckedTextView as its root.
     */
    public static class ThemedArrayAdapter<T> extends ArrayAdapter<T> {
        public ThemedArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        public ThemedArrayAdapter(Context context, int resource, T[] objects) {
            super(context, resource, objects);
        }

        /**
         * Builds the adapter from a string array resource, with textViewResId as the row layout.
         */
        public static ThemedArrayAdapter createFromResource(Context context, int textArrayResId, int textViewResId) {
            return new ThemedArrayAdapter<>(context, textViewResId, context.getResources().getTextArray(textArrayResId));
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            CheckedTextView checkedTextView = (CheckedTextView) getView(position, convertView, parent);
            // Removes the check mark so drop-down rows show text only.
            checkedTextView.setCheckMarkDrawable(null);
            return checkedTextView;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Rows hosted directly in a Spinner get the dialog list background; other parents keep
            // the layout's own background.
            if (parent instanceof Spinner) {
                view.setBackgroundResource(R.drawable.list_item_bg_dialog_single_light);
            }
            return view;
        }
    }

    /**
     * Runs on the main thread with the filtered list; it only passes the list on to sorting if the
     * user has not changed the query in the meantime.
     */
    private class UpdateSearchResultTask implements Runnable {
        public ArrayList<LocalAppInfo> mResult;
        String mFilterString;

        UpdateSearchResultTask(ArrayList<LocalAppInfo> result, String filterString) {
            mResult = result;
            mFilterString = filterString;
        }

        public void run() {
            Log.d(TAG, "UpdateSearchResultTask.sortApp");
            // If the user typed "ma" and then "map", the "ma" result arrives with mCurrentQuery
            // already "map" and is dropped.
            if (TextUtils.equals(mFilterString, mCurrentQuery)) {
                sortApp(mResult);
            }
        }
    }

    /**
     * Runs on the sort thread. message.what carries the sort mode and message.obj the filtered
     * list, which is sorted in place.
     */
    private class SortHandler extends Handler {
        public SortHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message message) {
            Log.d(TAG, "SortHandler.handleMessage " + message.what);
            Trace.beginSection("sort_" + message.what);
            ArrayList apps = (ArrayList) message.obj;
            // A message sent under an older sort mode is skipped, so no sort runs and sortFinished
            // is not called for it.
            if (mSortMode == message.what) {
                sortStart();
                switch (message.what) {
                    case SORT_BY_USEAGE:
                        sortAppByUseage(apps);
                        break;
                    case SORT_BY_NAME:
                        sortAppByName(apps);
                        break;
                    case SORT_BY_SIZE:
                        sortAppBySize(apps);
                        break;
                    case SORT_BY_INSTALL_TIME:
                        sortAppByInstallTime(apps);
                        break;
                }
            }
            // Runs on the first message handled even when the sort was skipped; by then
            // mOriginDatas is loaded, which uninstallFromVoiceAssist relies on.
            if (!mDeleteDialogHasShown) {
                uninstallFromVoiceAssist(mActivity.getIntent());
                mDeleteDialogHasShown = true;
            }
            Trace.endSection();
        }
    }

    /**
     * Sorts by last interaction time, oldest first; apps without a usage entry count as
     * Long.MAX_VALUE and go last. For times 1000 and 2000, compare returns -1, so the app last
     * used at 1000 comes first.
     */
    private class UsageComparator implements Comparator<LocalAppInfo> {
        private Map<String, AppUsageStat> mUsageMap;

        public UsageComparator(Map<String, AppUsageStat> usageMap) {
            // The usage map is passed through CollectionUtils.newHashMap before use.
            mUsageMap = CollectionUtils.newHashMap(usageMap);
        }

        public int compare(LocalAppInfo lhs, LocalAppInfo rhs) {
            AppUsageStat lhsUsage = mUsageMap.get(lhs.packageName);
            AppUsageStat rhsUsage = mUsageMap.get(rhs.packageName);
            long rhsLastInteractTime = Long.MAX_VALUE;
            long lastInteractTime = lhsUsage == null ? Long.MAX_VALUE : lhsUsage.getLastInteractTime();
            if (rhsUsage != null) {
                rhsLastInteractTime = rhsUsage.getLastInteractTime();
            }
            if (lastInteractTime > rhsLastInteractTime) {
                return 1;
            }
            return lastInteractTime < rhsLastInteractTime ? -1 : 0;
        }
    }

    /**
     * Page info used for analytics, tagged with the page ref "pageUninstall" and the default page
     * title.
     */
    protected RefInfo createRefInfoOfPage() {
        RefInfo refInfo = new RefInfo("pageUninstall", 0L);
        refInfo.addLocalOneTrackParams("page_title", context().defaultTitle());
        return refInfo;
    }

    private Looper mSortLooper;
    private Handler mSortHandler;

    /**
     * The sort mode is read from preferences before any view exists. The no-argument Handler binds
     * to the looper of the thread that builds the fragment, and sortFinished and the filter
     * results are posted to it.
     */
    public UninstallAppsFragment() {
        this.mSortMode = PrefUtils.getInt("uninstall_list_sort_mode");
        // Filtering and sorting each run on their own background thread
        HandlerThread filterThread = new HandlerThread("Filter Thread");
        filterThread.start();
        this.mFilterLooper = filterThread.getLooper();
        this.mFilterHandler = new Handler(this.mFilterLooper);
        HandlerThread sortThread = new HandlerThread("sort thread");
        sortThread.start();
        this.mSortLooper = sortThread.getLooper();
        this.mSortHandler = new SortHandler(this.mSortLooper);
        this.mMainHandler = new Handler();
    }

    /**
     * mSearchView exists only after onCreateView.
     */
    public void disableSearchView(boolean disable) {
        this.mSearchView.setEnabled(!disable);
    }

    /**
     * Rerunning the current query filters and sorts the whole list again, and the hint and button
     * are refreshed with the current data.
     */
    protected void refreshView() {
        Log.d(TAG, "refreshView...");
        query(this.mCurrentQuery);
        setSearchTextHint();
        updateUninstallAllButton();
    }

    /**
     * Search mode always hides the indexer; leaving it shows the indexer again only when the
     * current sort mode allows it.
     */
    public void setSearchMode(boolean isSearchMode) {
        this.mIsSearchMode = isSearchMode;
        if (this.mIsSearchMode) {
            this.mFastIndexer.setVisibility(View.GONE);
        } else if (isFastIndexEnable()) {
            this.mFastIndexer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The suggestion is applied only while the usage adapter is current, which is why that adapter
     * is chosen here; sortFinished may still replace it if mSortMode differs.
     */
    public void setUninstallAppAndAdapter(String packageName) {
        this.mSuggestUninstallApp = packageName;
        this.mCurrentAdapter = this.mAdapterByUsage;
    }

    /**
     * Set with setOnScrollListener; onActivityCreated adds a second listener with
     * addOnScrollListener for the fast indexer, so both receive scroll events.
     */
    private void initScrollListener() {
        this.mEditableRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Runnable runnable = exposureRunnableRef.get();
                if (runnable != null) {
                    // Every scroll state change cancels the pending exposure report, and only a
                    // return to idle schedules a new one 800 ms later, so a report fires only
                    // after the list has rested that long.
                    ThreadUtils.cancelAsyncTaskAction(runnable);
                    // Track exposure once scrolling has come to rest
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        ThreadUtils.runInAsyncTaskDelayed(runnable, 800L);
                    }
                }
            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Sends one "expose" event per fully visible app row, with its name, adapter position and
     * package. It runs as a delayed async task after scrolling stops or a sort finishes.
     */
    private void trackVisibleViewsExposureEvent() {
        ViewGroup viewGroup = this.mEditableRecyclerView;
        // Nothing is reported unless the list is visible and on screen and the activity is still
        // active.
        if (viewGroup != null && viewGroup.getVisibility() == View.VISIBLE && this.mEditableRecyclerView.isShown() && this.mEditableRecyclerView.getGlobalVisibleRect(new Rect()) && getActivity() != null && ActivityMonitor.isActive(getActivity())) {
            try {
                int[] visibleRange = UIUtils.Companion.getVisibleRange(this.mEditableRecyclerView);
                // The range is read as [first, last] inclusive; a shorter array means nothing is
                // reported.
                if (visibleRange.length > 1) {
                    RecyclerView.LayoutManager layoutManager = this.mEditableRecyclerView.getLayoutManager();
                    for (int i = visibleRange[0]; i <= visibleRange[1]; i++) {
                        View itemView = layoutManager.findViewByPosition(i);
                        // Negative positions are skipped, and so are rows only partly visible.
                        if (itemView != null && i >= 0 && itemView.getVisibility() == View.VISIBLE && itemView.isShown() && itemView.getGlobalVisibleRect(new Rect()) && UIUtils.Companion.isViewCompleteVisible(itemView)) {
                            Item item = this.mCurrentAdapter.getItemOrNull(i);
                            if (item instanceof ItemLocalApp) {
                                LocalAppInfo localAppInfo = ((ItemLocalApp) item).getLocalAppInfo();
                                HashMap<String, Object> params = OneTrackAnalyticUtils.createOneTrackParams(getPageRefInfo());
                                params.put("item_name", localAppInfo.getDisplayName());
                                params.put("item_position", i);
                                params.put("package_name", localAppInfo.packageName);
                                OneTrackAnalyticUtils.trackEvent("expose", params);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // The error is logged and then passed to ExceptionUtils.throwExceptionIfDebug.
                Log.e(TAG, "trackVisibleViewsExposureEvent err=" + e);
                ExceptionUtils.throwExceptionIfDebug(e);
            }
        }
    }

    /**
     * Analytics are recorded on the calling thread; the flag, the progress dialog and the
     * selection are reset on the main thread.
     */
    public void onDeleteFinished(List<String> packageNames) {
        recordPackagesDeleted(packageNames);
        ThreadUtils.runOnMainThread(new Runnable() {
            public void run() {
                isDeletePackagesing = false;
                hideProgress();
                // Clearing the list selection ends the selection made before the delete.
                mEditableRecyclerView.clearSelection();
            }
        });
    }

    /**
     * Quitting both loopers stops their queued work. Nulling the handlers turns query, sortApp,
     * sortStart and sortFinished into no-ops, and a FilterTask still running then skips posting
     * its result.
     */
    public void onDestroy() {
        DropDownChoiceMenu menu = this.dropDownChoiceMenu;
        if (menu != null) {
            menu.dismiss();
        }
        this.mFilterLooper.quit();
        this.mSortLooper.quit();
        this.mMainHandler = null;
        this.mFilterHandler = null;
        this.mSortHandler = null;
        super.onDestroy();
    }

    public void onDestroyView() {
        // Selections do not outlive the view, so a recreated view starts with none checked.
        this.mSelectedPackages.clear();
        Runnable runnable = this.exposureRunnableRef.get();
        if (runnable != null) {
            ThreadUtils.cancelAsyncTaskAction(runnable);
        }
        super.onDestroyView();
    }

    public void onStart() {
        super.onStart();
        AppUsageManager.setExpired();
    }

    /**
     * The root's child clipping is turned off while the indexer is visible and turned back on when
     * it is hidden.
     */
    private void configFastIndexer() {
        if (!isFastIndexEnable()) {
            this.mFastIndexer.setVisibility(View.GONE);
            this.mRootView.setClipChildren(true);
            return;
        }
        this.mFastIndexer.setVisibility(View.VISIBLE);
        this.mRootView.setClipChildren(false);
    }

    /**
     * The indexer is available only when sorting by name outside search mode; for example
     * mSortMode 1 with no search gives true.
     */
    private boolean isFastIndexEnable() {
        if (this.mIsSearchMode) {
            return false;
        }
        int sortMode = this.mSortMode;
        if (sortMode == SORT_BY_INSTALL_TIME || sortMode == SORT_BY_SIZE || sortMode == SORT_BY_USEAGE) {
            return false;
        }
        return true;
    }

    /**
     * Sends one click event with the number of apps being uninstalled.
     */
    private void reportUninstall(int count) {
        HashMap<String, Object> params = OneTrackAnalyticUtils.createOneTrackParams(getPageRefInfo());
        params.put("item_num", Integer.valueOf(count));
        params.put("item_name", getResources().getString(R.string.uninstall_all_app));
        OneTrackAnalyticUtils.trackEvent("click", params);
    }

    /**
     * Both values come from the data URI's query parameters, which getQueryParameter has already
     * URL-decoded.
     */
    public void handleIntent(Intent intent) {
        // A null intent, missing data or an empty keyWord leaves mCurrentQuery unchanged; mSearch
        // and mUninstallPackageName are overwritten whenever data exists, with null when a
        // parameter is absent.
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                this.mSearch = data.getQueryParameter("keyWord");
                this.mUninstallPackageName = data.getQueryParameter("packageName");
                if (!TextUtils.isEmpty(this.mSearch)) {
                    this.mCurrentQuery = this.mSearch;
                }
            }
        }
    }

    /**
     * The dialog is cleared only after it is dismissed, so showProgress can create a fresh one
     * next time.
     */
    protected void hideProgress() {
        Dialog dialog = this.mDeleteProgressDialog;
        if (dialog != null && dialog.isShowing()) {
            this.mDeleteProgressDialog.dismiss();
            this.mDeleteProgressDialog = null;
        }
    }

    /**
     * Wires listeners and adapters after the views from onCreateView exist, then registers for app
     * updates and starts loading; the filter and sort pipeline runs once data arrives.
     */
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The window is neither resized nor panned when the keyboard opens.
        this.mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // In the no-results state, the button opens market search with the current query.
        this.mLoadingView.getArgs().setSuccessImg(getResources().getDrawable(Client.isEnableDarkMode() ? R.drawable.native_search_no_result_dark : R.drawable.native_search_no_result)).setSuccessBtnText(getString(R.string.button_search_in_market)).setSuccessBtnListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent searchActivityIntent = MarketUtils.getSearchActivityIntent();
                searchActivityIntent.putExtra("searchQuery", new SearchQuery(mCurrentQuery, "uninstallPage"));
                MarketUtils.startSearchActivity(mActivity, searchActivityIntent, false);
            }
        });
        updateUninstallAllButton();
        this.mUninstallAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The uninstall-all button only shows a short toast; the batch delete starts from
                // the confirm dialog in confirmDeleteApps.
                MarketApp.showToast("应用视界暂不支持此功能！", Toast.LENGTH_SHORT);
            }
        });
        this.mAdapterByUsage = new LocalAppsRvAdapterByUsage();
        this.mAdapterByName = new LocalAppsRvAdapterByName();
        this.mAdapterByTime = new LocalAppsRvAdapterByTime();
        this.mAdapterBySize = new LocalAppsRvAdapterBySize();
        // The page ref and source package are added to the page's OneTrack params, so later page
        // events carry them.
        NonNullMap nonNullMap = new NonNullMap(new HashMap());
        nonNullMap.put("launch_ref", getPageRef());
        nonNullMap.put("launch_source_package", getSourcePackage());
        getPageRefInfo().addLocalOneTrackParams(nonNullMap);
        // The usage adapter is shown first whatever mSortMode is; the first sortFinished switches
        // to the matching one.
        this.mCurrentAdapter = this.mAdapterByUsage;
        this.mEditableRecyclerView.setLayoutManager(new LinearLayoutManager(context()));
        this.mEditableRecyclerView.setAdapter(this.mCurrentAdapter);
        this.mEditableRecyclerView.setItemStateChangedObserver(new ItemStateChangedObserver() {
            public void onItemStateChanged(int position, boolean selected) {
                // During a delete, or before an adapter exists, selection changes are not
                // recorded, but the button is refreshed anyway.
                if (!(mCurrentAdapter == null || isDeletePackagesing)) {
                    Item item = mCurrentAdapter.getItemOrNull(position);
                    if (item instanceof ItemLocalApp) {
                        LocalAppInfo localAppInfo = ((ItemLocalApp) item).getLocalAppInfo();
                        if (selected) {
                            // Adding checks for duplicates, and removing deletes every matching
                            // entry, so each package appears at most once.
                            if (!mSelectedPackages.contains(localAppInfo.packageName)) {
                                mSelectedPackages.add(localAppInfo.packageName);
                            }
                        } else {
                            Iterator<String> it = mSelectedPackages.iterator();
                            while (it.hasNext()) {
                                if (it.next().equals(localAppInfo.packageName)) {
                                    it.remove();
                                }
                            }
                        }
                    }
                }
                updateUninstallAllButton();
            }
        });
        this.mEditableRecyclerView.setSelectionTouchListenerEnabled(false);
        this.mEditableRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                mFastIndexer.onScrollStateChanged(newState);
            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mFastIndexer.onScrolled(dx, dy);
            }
        });
        // Sections exist only for the name adapter; under any other adapter every position reports
        // section 0.
        this.mFastIndexer.setSectionIndexer(new SectionIndexer() {
            private int currentSectionForPosition;

            public int getSectionForPosition(int position) {
                if (!(mCurrentAdapter instanceof LocalAppsRvAdapterByName)) {
                    return 0;
                }
                int foundSection = ((LocalAppsRvAdapterByName) mCurrentAdapter).findSectionForPosition(position);
                // Fall back to the last known section when the position has none
                int section = foundSection == -1 ? currentSectionForPosition : foundSection;
                if (foundSection != -1) {
                    currentSectionForPosition = foundSection;
                }
                return section;
            }

            public Object[] getSections() {
                return LocalAppsRvAdapterByName.getAlphaSections();
            }

            // Returns the section unchanged; the real section-to-row lookup happens in
            // scrollToPosition below.
            public int getPositionForSection(int section) {
                return section;
            }
        });
        this.mFastIndexer.attachIndexerTarget(new AlphabetIndexer.IndexerTarget() {
            public void stopScroll() {
            }

            public int getFirstVisibleItemPosition() {
                RecyclerView.LayoutManager layoutManager = mEditableRecyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                }
                return 0;
            }

            public int getListHeaderCount() {
                return 0;
            }

            public int getItemCount() {
                return mFastIndexer.getChildCount() - 1;
            }

            // The indexer passes a section index, which the name adapter maps to its first row;
            // that row is scrolled to the top with zero offset, and -1 (no row) leaves the list
            // where it is.
            public void scrollToPosition(int section) {
                RecyclerView.LayoutManager layoutManager = mEditableRecyclerView.getLayoutManager();
                if ((mCurrentAdapter instanceof LocalAppsRvAdapterByName) && (layoutManager instanceof LinearLayoutManager)) {
                    int position = ((LocalAppsRvAdapterByName) mCurrentAdapter).findPositionForSection(section);
                    if (position != -1) {
                        ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
                    }
                }
            }
        });
        this.mSortModeChooserArrow.setImageResource(R.drawable.icon_arrow_down);
        this.mSortModeChooserArrow.setVisibility(View.VISIBLE);
        // The saved mode indexes the label array directly, so it must lie within that array's
        // bounds.
        this.mSortModeChooserCurrent.setText(this.mSortModeChooserTextArray[this.mSortMode]);
        this.dropDownChoiceMenu = new DropDownChoiceMenu(this.mActivity);
        this.dropDownChoiceMenu.setItems(this.mSortModeChooserTextArray);
        this.dropDownChoiceMenu.setOnMenuListener(new DropDownChoiceMenu.OnMenuListener() {
            public void onDismiss() {
                mSortModeChooserArrow.setImageResource(R.drawable.icon_arrow_down);
            }

            public void onItemSelected(DropDownChoiceMenu dropDownChoiceMenu, int position) {
                // Only positions 0 to 3 change the mode and trigger a new query; the label and the
                // saved preference are updated in every case.
                if (position == SORT_BY_USEAGE || position == SORT_BY_NAME || position == SORT_BY_SIZE || position == SORT_BY_INSTALL_TIME) {
                    mSortMode = position;
                    query(mCurrentQuery);
                }
                mSortModeChooserCurrent.setText(mSortModeChooserTextArray[mSortMode]);
                // Saved so the constructor restores this mode the next time the fragment is
                // created.
                PrefUtils.setInt("uninstall_list_sort_mode", mSortMode);
            }

            public void onShow() {
                mSortModeChooserArrow.setImageResource(R.drawable.icon_arrow_up);
            }
        });
        this.mSortModeChooser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dropDownChoiceMenu.setAnchorView(mSortModeChooserCurrent);
                dropDownChoiceMenu.setSelectedItem(mSortMode);
                dropDownChoiceMenu.show();
            }
        });
        // Listeners are registered before loading starts, so the first load result is not missed.
        LocalAppController.getInstance().addUpdateListener(this.mUpdateListener);
        AppUsageManager.addListener(this.mAppUsageStatsListener);
        this.mLoadingView.mNotifiable.startLoading(false);
        LocalAppController.getInstance().loadLocalApps(this.mLoadLocalCallback);
        recordPageVisit();
    }

    /**
     * One AnalyticParams per package goes into a single multi-event, and each package is also
     * tracked on its own against the page.
     */
    private void recordPackagesDeleted(List<String> packageNames) {
        List<AnalyticParams> paramsList = new ArrayList<>(packageNames.size());
        for (String packageName : packageNames) {
            AnalyticParams params = AnalyticParams.newInstance().add("packageName", packageName);
            params.add("uninstallSource", getPageRef());
            paramsList.add(params);
            UpdateTrackUtil.trackUninstall(getPageRefInfo(), packageName);
        }
        AnalyticsUtils.trackMultiEvent("COUNT_ONLY_CLICK", "appUninstall", null, paramsList);
    }

    private void recordPageVisit() {
        AnalyticParams commonParams = AnalyticParams.commonParams();
        commonParams.add("pageRef", getPageRef());
        AnalyticsUtils.trackEvent("MARKET_STAT_PV", "pageUninstall", commonParams);
    }

    /**
     * A dialog is created only when none exists and a context is available, so repeated calls
     * never stack dialogs.
     */
    protected void showProgress(String message) {
        Context context = getContext();
        if (context != null && this.mDeleteProgressDialog == null) {
            this.mDeleteProgressDialog = new DeleteProgressDialog(context, R.style.DeleteProgress_Dialog);
            this.mDeleteProgressDialog.show();
        }
    }

    /**
     * The title names the first selected app; for example three selections give the multiple-app
     * title with 3 and that app's name. If the first package has no local info, no dialog is
     * shown.
     */
    private void confirmDeleteApps() {
        final Context context = getActivity();
        final int size = this.mSelectedPackages.size();
        LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(this.mSelectedPackages.get(0));
        if (localAppInfo != null) {
            String displayName = localAppInfo.getDisplayName();
            String title = size == 1 ? context.getString(R.string.dialog_title_uninstall_single_app, new Object[]{displayName}) : context.getString(R.string.dialog_title_uninstall_multiple_app, new Object[]{Integer.valueOf(size), displayName});
            boolean hasXSpaceApp = false;
            for (String packageName : this.mSelectedPackages) {
                // One selected package in XSpace is enough to switch to the XSpace message.
                if (PkgUtils.isAppInXSpace(packageName)) {
                    hasXSpaceApp = true;
                    break;
                }
            }
            String message = context.getString(hasXSpaceApp ? R.string.dialog_message_uninstall_with_xspace : R.string.dialog_message_uninstall);
            // The uninstall observer is reset to the selection count before the dialog opens,
            // ahead of the batch delete.
            UninstallAppsManager.getInstance().getObserver().reset(size);
            miuix.appcompat.app.AlertDialog.Builder dialogBuilder = new miuix.appcompat.app.AlertDialog.Builder(context);
            dialogBuilder.setTitle(title);
            dialogBuilder.setMessage(message);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setNegativeButton(R.string.cancel, null);
            dialogBuilder.setPositiveButton(R.string.delete_selected_apps, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Order on confirm: progress dialog, the flag that freezes selection tracking,
                    // the batch delete off the main thread, then the click report.
                    showProgress(context.getString(R.string.deleting));
                    isDeletePackagesing = true;
                    ThreadUtils.runInAsyncTask(mBatchDeleteTask);
                    reportUninstall(size);
                }
            });
            dialogBuilder.create().show();
        }
    }

    /**
     * Acts only when the result is empty. With no query it shows the no-apps text without a
     * button; with a query it shows the not-found text and the market search button.
     */
    private void showNoLocalAppInfo(boolean isEmpty, String query) {
        if (isEmpty) {
            if (TextUtils.isEmpty(query)) {
                this.mLoadingView.getArgs().setSuccessText(getString(R.string.no_local_apps)).setNeedSuccessBtn(false);
                return;
            }
            if (query.length() > 100) {
                // A query longer than 100 characters is cut to its first 99 plus an ellipsis; a
                // 150-character query becomes 99 characters and "…", 100 in all.
                query = query.substring(0, 99) + "\u2026";
            }
            this.mLoadingView.getArgs().setSuccessText(AppGlobals.getContext().getString(R.string.search_not_found, new Object[]{query})).setNeedSuccessBtn(true);
        }
    }

    private void setSearchTextHint() {
        if (this.mOriginDatas != null && this.mSearchText != null) {
            // The hint counts all loaded apps, not the filtered result.
            this.mSearchText.setHint(getString(R.string.search_local_app_text_hint, new Object[]{Integer.valueOf(this.mOriginDatas.size())}));
        }
    }

    /**
     * Only views whose layout params carry margins are changed; the other three margins are kept.
     */
    private void setViewTopMargin(View view, int topMargin) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin, topMargin, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
            view.requestLayout();
        }
    }

    /**
     * When the indexer is visible, its width is only known after layout, so a one-shot layout
     * listener (it removes itself) widens the end padding; for example an indexer 40 px wide and
     * an end padding of 16 give 56.
     */
    private void updateListViewPadding() {
        if (this.mFastIndexer.getVisibility() == View.VISIBLE) {
            this.mFastIndexer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    mFastIndexer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = mFastIndexer.getWidth();
                    getResources().getDimensionPixelSize(R.dimen.list_padding_right);
                    // Leave room at the end for the fast indexer
                    mEditableRecyclerView.setPadding(mRecyclerViewPaddingStart, mRecyclerViewPaddingTop, width + mRecyclerViewPaddingEnd, mRecyclerViewPaddingBottom);
                }
            });
            return;
        }
        // With the indexer hidden, the inflated padding is restored.
        this.mEditableRecyclerView.setPadding(this.mRecyclerViewPaddingStart, this.mRecyclerViewPaddingTop, this.mRecyclerViewPaddingEnd, this.mRecyclerViewPaddingBottom);
    }

    public void query(String query) {
        query(query, false);
    }

    /**
     * Handles a launch that asks to find or uninstall an app. When the named package is installed
     * and in the loaded list, it becomes the only selection, its display name becomes the query
     * and the confirm flag is set; the query then runs on the main thread.
     */
    public void uninstallFromVoiceAssist(Intent intent) {
        handleIntent(intent);
        if (this.mActivity != null && !TextUtils.isEmpty(this.mSearch)) {
            LocalAppInfo localAppInfo = TextUtils.isEmpty(this.mUninstallPackageName) ? null
                    : LocalAppManager.getManager().getLocalAppInfo(this.mUninstallPackageName);
            // With no package name or no local info, contains is checked against null and the
            // selection is left as it was.
            if (this.mOriginDatas.contains(localAppInfo)) {
                this.mSelectedPackages.clear();
                this.mSelectedPackages.add(this.mUninstallPackageName);
                this.mCurrentQuery = localAppInfo.getDisplayName();
                this.ctrlConfirmAppDelete = true;
            }
            ThreadUtils.runOnMainThread(new Runnable() {
                public void run() {
                    String query = mCurrentQuery;
                    if (mSearchEditText == null) {
                        // Starting search mode runs onCreateActionMode, which assigns
                        // mSearchEditText before it is used below.
                        mActivity.startActionMode(mSearchActionModeCallback);
                    }
                    // The field is made non-focusable so setting the text does not open the
                    // keyboard; tapping the field makes it focusable again.
                    mSearchEditText.setFocusable(false);
                    mSearchEditText.setText(query);
                    mSearchEditText.setSelection(query.length());
                    // With the confirm flag set, query opens the delete dialog for the preselected
                    // app.
                    query(query, ctrlConfirmAppDelete);
                }
            });
        }
    }

    /**
     * Does nothing until mOriginDatas is loaded. A newer query replaces a filter task that has not
     * started yet. With confirmDelete set, the confirm dialog opens right away, before the filter finishes.
     */
    public void query(String query, boolean confirmDelete) {
        if (this.mOriginDatas != null) {
            Handler handler = this.mFilterHandler;
            if (handler != null) {
                Runnable runnable = this.mFilterTask;
                if (runnable != null) {
                    handler.removeCallbacks(runnable);
                }
                this.mCurrentQuery = query;
                // The filter gets a reference to mOriginDatas rather than a copy; AppNameFilter
                // returns a new list in every case, so the later in-place sort does not reorder
                // the source.
                this.mFilterTask = new FilterTask(this.mOriginDatas, query, new AppNameFilter());
                this.mFilterHandler.post(this.mFilterTask);
            }
            if (confirmDelete) {
                // The dialog uses mSelectedPackages, not the filter result, so it can open while
                // filtering is still running.
                confirmDeleteApps();
            }
        }
    }

    /**
     * Runs on the sort thread and sorts in place; a null list is ignored and sortFinished is not
     * called.
     */
    private void sortAppByUseage(ArrayList<LocalAppInfo> apps) {
        if (apps != null) {
            Collections.sort(apps, new UsageComparator(AppUsageManager.getAllAppUsagesWithAdjust()));
            sortFinished(apps, SORT_BY_USEAGE);
        }
    }

    private void sortAppByName(ArrayList<LocalAppInfo> apps) {
        // Sorts the list in place and reports it under the name mode.
        Collections.sort(apps, this.mNameComparator);
        sortFinished(apps, SORT_BY_NAME);
    }

    /**
     * An empty list is reported at once. Otherwise size calculation is started and any exception
     * from it is ignored, so the list is always sorted with whatever sizes getTotalSize returns at
     * that moment.
     */
    private void sortAppBySize(ArrayList<LocalAppInfo> apps) {
        if (apps != null) {
            if (apps.isEmpty()) {
                sortFinished(apps, SORT_BY_SIZE);
                return;
            }
            try {
                calculateAppSizesAsync(apps);
            } catch (Exception unused) {
            }
            Collections.sort(apps, this.mSizeComparator);
            sortFinished(apps, SORT_BY_SIZE);
        }
    }

    private void sortAppByInstallTime(ArrayList<LocalAppInfo> apps) {
        if (apps != null) {
            // Newest install first, using mDateComparator.
            Collections.sort(apps, this.mDateComparator);
            sortFinished(apps, SORT_BY_INSTALL_TIME);
        }
    }

    /**
     * Posts the sorted list to the main thread. The result is applied only if the view still
     * exists and the mode it was sorted for is still the selected one.
     */
    private void sortFinished(final ArrayList<LocalAppInfo> apps, final int sortMode) {
        Log.d(TAG, "sortFinished");
        Handler handler = this.mMainHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    BaseLocalAppsRvAdapter sortedAdapter;
                    if (mRootView != null) {
                        // Ignore results of a sort mode that is no longer selected
                        if (mSortMode == sortMode) {
                            BaseLocalAppsRvAdapter previousAdapter = mCurrentAdapter;
                            switch (mSortMode) {
                                case SORT_BY_USEAGE:
                                    sortedAdapter = mAdapterByUsage;
                                    break;
                                case SORT_BY_NAME:
                                    sortedAdapter = mAdapterByName;
                                    break;
                                case SORT_BY_SIZE:
                                    sortedAdapter = mAdapterBySize;
                                    break;
                                case SORT_BY_INSTALL_TIME:
                                    sortedAdapter = mAdapterByTime;
                                    break;
                                default:
                                    sortedAdapter = previousAdapter;
                                    break;
                            }
                            // The adapter is swapped only on a mode change, which keeps scroll
                            // state when the same mode is sorted again.
                            if (mCurrentAdapter != sortedAdapter) {
                                mCurrentAdapter = sortedAdapter;
                                mEditableRecyclerView.setAdapter(mCurrentAdapter);
                            }
                            Log.d(TAG, "mCurrentAdapter.setData");
                            // The new data must be in place before the notification selection, the
                            // empty state and the check sync below, since they read the adapter.
                            mCurrentAdapter.updateData(apps);
                            selectUninstallAppFromNotification();
                            showNoLocalAppInfo(apps.isEmpty(), mCurrentQuery);
                            mLoadingView.mNotifiable.stopLoading(!apps.isEmpty(), false, 0);
                            configFastIndexer();
                            updateListViewPadding();
                            // The checks are rebuilt from mSelectedPackages, because row positions
                            // change with every sort and filter.
                            updateCheckedStates();
                            updateUninstallAllButton();
                            // A nonempty query pushes the sort chooser down 10 dp.
                            if (!TextUtils.isEmpty(mCurrentQuery) && mSortModeChooser != null) {
                                setViewTopMargin(mSortModeChooser, ResourceUtils.dp2px(10.0f));
                            }
                            Runnable runnable = exposureRunnableRef.get();
                            if (getActivity() != null && ActivityMonitor.isActive(getActivity()) && runnable != null) {
                                // Schedules the exposure report 800 ms after new data is shown,
                                // the same delay used when scrolling stops.
                                ThreadUtils.runInAsyncTaskDelayed(runnable, 800L);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the loading state from the sort thread; the argument is true when any apps are loaded.
     */
    private void sortStart() {
        Handler handler = this.mMainHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    if (mLoadingView != null) {
                        mLoadingView.mNotifiable.startLoading(!mOriginDatas.isEmpty());
                    }
                }
            });
        }
    }

    /**
     * Selects the suggested package once it is in the usage list. If it sits at position 5, the
     * list scrolls to position 3 so two rows show above it; positions 0 to 2 need no scroll.
     */
    private void selectUninstallAppFromNotification() {
        if (mSuggestUninstallApp != null && mCurrentAdapter == mAdapterByUsage && mCurrentAdapter.getSelectionTracker() != null) {
            List<LocalAppInfo> appItems = mCurrentAdapter.getAppItems();
            int i = 0;
            while (i < appItems.size()) {
                if (TextUtils.equals(appItems.get(i).packageName, mSuggestUninstallApp)) {
                    mCurrentAdapter.getSelectionTracker().select(i);
                    if (i > 2) {
                        mEditableRecyclerView.scrollToPosition(i - 2);
                    }
                    // Cleared after the first match, so later sorts do not select it again.
                    mSuggestUninstallApp = null;
                    return;
                }
                i++;
            }
        }
    }

    /**
     * Sums the sizes of the selected packages into the button label; for example 10 MB and 5 MB
     * give the string for 15 MB, and no selection (or total 0) shows "0". The button is enabled
     * and white only while something is selected.
     */
    private void updateUninstallAllButton() {
        long totalSize = 0L;
        Activity activity = getActivity();
        if (activity != null) {
            for (String packageName : this.mSelectedPackages) {
                totalSize += getAppSize(packageName);
            }
            String sizeString = totalSize > 0 ? LocalAppItem.getSizeString(totalSize) : "0";
            this.mUninstallAllButton.setText(activity.getString(R.string.mine_uninstall_all_button_desc, new Object[]{sizeString}));
            this.mUninstallAllButton.setEnabled(this.mSelectedPackages.size() != 0);
            if (this.mSelectedPackages.size() == 0) {
                DarkUtils.adaptDarkTextColor(this.mUninstallAllButton, R.color.white_50_transparent);
            } else {
                DarkUtils.adaptDarkTextColor(this.mUninstallAllButton, R.color.white);
            }
            BaseQuickAdapter currentAdapter = this.mCurrentAdapter;
            // Hide the panel only when a search query found nothing
            boolean showPanel = (currentAdapter != null && !currentAdapter.getData().isEmpty()) || TextUtils.isEmpty(this.mCurrentQuery);
            // Visibility and soft input mode are touched only when the panel state actually
            // changes.
            if (showPanel != (this.mUninstallAllPanel.getVisibility() == View.VISIBLE)) {
                if (showPanel) {
                    this.mUninstallAllPanel.setVisibility(View.VISIBLE);
                    this.mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    return;
                }
                this.mUninstallAllPanel.setVisibility(View.GONE);
                FrameLayout secondaryFrameLayout = this.mLoadingView.getSecondaryFrameLayout();
                if (secondaryFrameLayout != null) {
                    secondaryFrameLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Walks all adapter rows from the last to the first and checks each app row whose package is
     * in mSelectedPackages; only rows whose check state differs are changed.
     */
    private void updateCheckedStates() {
        if (this.mEditableRecyclerView.getAdapter() != null) {
            for (int position = this.mEditableRecyclerView.getAdapter().getItemCount() - 1; position >= 0; position--) {
                Item item = (Item) ((BaseQuickAdapter) this.mEditableRecyclerView.getAdapter()).getItem(position);
                if (item instanceof ItemLocalApp) {
                    LocalAppInfo localAppInfo = ((ItemLocalApp) item).getLocalAppInfo();
                    boolean selected = false;
                    Iterator<String> it = this.mSelectedPackages.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        } else if (it.next().equals(localAppInfo.packageName)) {
                            selected = true;
                            break;
                        }
                    }
                    if (this.mEditableRecyclerView.isItemSelected(position) != selected) {
                        this.mEditableRecyclerView.setItemSelected(position, selected);
                    }
                }
            }
        }
    }

    public int getFragmentLayoutId() {
        return R.layout.uninstall_apps_list_view;
    }

    /**
     * Looks up the views that later methods use and applies dark-mode styling. The padding capture
     * must come after inflation and before anything changes the padding.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        initParamsByNewIntent(bundle);
        this.mRootView = (ViewGroup) layoutInflater.inflate(R.layout.uninstall_apps_list_view, viewGroup, false);
        this.mSearchView = this.mRootView.findViewById(R.id.search_view);
        this.mSearchText = (TextView) this.mSearchView.findViewById(android.R.id.text1);
        this.mSortModeChooser = (ViewGroup) this.mRootView.findViewById(R.id.sort_mode_chooser);
        this.mSortModeChooserArrow = (ImageView) this.mSortModeChooser.findViewById(R.id.icon);
        this.mSortModeChooserCurrent = (TextView) this.mSortModeChooser.findViewById(R.id.title);
        this.mSortModeChooserTextArray = getResources().getStringArray(R.array.local_sort_mode);
        this.mEditableRecyclerView = (MarketEditableRecyclerView) this.mRootView.findViewById(android.R.id.list);
        this.mLoadingView = (EmptyLoadingView) this.mRootView.findViewById(R.id.loading_view);
        this.mUninstallAllPanel = (ViewGroup) this.mRootView.findViewById(R.id.uninstall_all_panel);
        this.mUninstallAllPanel.setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.bottom_tab_bg_div, R.drawable.bottom_tab_bg_div_dark));
        this.mUninstallAllButton = (Button) this.mRootView.findViewById(R.id.uninstall_all_button);
        // The top and bottom padding of the bottom panel comes from two dimension resources; the
        // side padding is zero.
        this.mUninstallAllPanel.setPadding(0, getResources().getDimensionPixelSize(R.dimen.update_action_padding_top), 0, getResources().getDimensionPixelSize(R.dimen.update_action_padding_Bottom_tra));
        if (Client.isEnableDarkMode()) {
            this.mSearchText.setHintTextColor(getResources().getColor(R.color.dark_rank_filter_text_color, null));
        }
        DarkUtils.adaptDarkBackground(this.mUninstallAllButton, R.drawable.btn_bg_main_action_dark);
        DarkUtils.adaptDarkTextColor(this.mUninstallAllButton, R.color.white_50_transparent);
        this.mFastIndexer = (AlphabetIndexer) this.mRootView.findViewById(R.id.fast_indexer);
        if (this.mFastIndexer != null) {
            configFastIndexer();
        }
        this.mSearchView.setOnClickListener(this.mSearchViewClickListener);
        initListViewPadding();
        initScrollListener();
        return this.mRootView;
    }

    private void initListViewPadding() {
        this.mRecyclerViewPaddingStart = this.mEditableRecyclerView.getPaddingStart();
        this.mRecyclerViewPaddingTop = this.mEditableRecyclerView.getPaddingTop();
        this.mRecyclerViewPaddingEnd = this.mEditableRecyclerView.getPaddingEnd();
        this.mRecyclerViewPaddingBottom = this.mEditableRecyclerView.getPaddingBottom();
    }

    /**
     * Removing all four message codes drops any queued sort, whatever its mode; the new message
     * carries the mode current at send time.
     */
    private void sortApp(ArrayList<LocalAppInfo> apps) {
        if (mSortHandler != null) {
            // Drop pending sorts; only the latest result matters
            mSortHandler.removeMessages(SORT_BY_USEAGE);
            mSortHandler.removeMessages(SORT_BY_NAME);
            mSortHandler.removeMessages(SORT_BY_SIZE);
            mSortHandler.removeMessages(SORT_BY_INSTALL_TIME);
            Message message = Message.obtain();
            message.what = mSortMode;
            message.obj = apps;
            mSortHandler.sendMessage(message);
        }
    }

    private View.OnClickListener mSearchViewClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Tapping the search bar starts search mode with the callback below.
            mActivity.startActionMode(mSearchActionModeCallback);
        }
    };
    private SearchActionMode.Callback mSearchActionModeCallback = new SearchActionMode.Callback() {
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            return true;
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Marks search mode before the search field is captured, so isFastIndexEnable returns
            // false from here on.
            mIsSearchMode = true;
            SearchActionMode searchActionMode = (SearchActionMode) mode;
            searchActionMode.setAnchorView(mSearchView);
            searchActionMode.setAnimateView(mRootView);
            mSearchEditText = searchActionMode.getSearchInput();
            // Tapping the field makes it focusable again (uninstallFromVoiceAssist turns focus
            // off) and opens the keyboard.
            mSearchEditText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mSearchEditText.setFocusable(true);
                    mSearchEditText.setFocusableInTouchMode(true);
                    mSearchEditText.requestFocus();
                    MarketUtils.showSoftInputMethod(mSearchEditText);
                }
            });
            searchActionMode.getSearchInput().addTextChangedListener(mSearchTextWatcher);
            searchActionMode.getSearchInput().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // The editor action only hides the keyboard; returning true consumes the
                    // action.
                    MarketUtils.collapseSoftInputMethod(textView);
                    return true;
                }
            });
            // Created once per search session.
            if (mSearchTouchMask == null) {
                // Full-screen mask that hides the soft keyboard on touch
                mSearchTouchMask = new View(mActivity);
                ((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(mSearchTouchMask, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mSearchTouchMask.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        MarketUtils.collapseSoftInputMethod(view);
                        // Returning false lets the touch reach the views beneath the mask, so it
                        // hides the keyboard without blocking input.
                        return false;
                    }
                });
            }
            return true;
        }

        // Leaving search shows the indexer again if the sort mode allows it, stops watching the
        // text, clears the query to reload the full list, removes the touch mask and resets the
        // chooser margin.
        public void onDestroyActionMode(ActionMode mode) {
            mIsSearchMode = false;
            if (getActivity() != null) {
                mFastIndexer.setVisibility(isFastIndexEnable() ? View.VISIBLE : View.GONE);
                ((SearchActionMode) mode).getSearchInput().removeTextChangedListener(mSearchTextWatcher);
                query("");
                if (!(mSearchTouchMask == null || mSearchTouchMask.getParent() == null)) {
                    ((ViewGroup) mSearchTouchMask.getParent()).removeView(mSearchTouchMask);
                    mSearchTouchMask = null;
                }
                setViewTopMargin(mSortModeChooser, 0);
            }
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The indexer is hidden whenever the search action mode is prepared.
            mFastIndexer.setVisibility(View.GONE);
            return true;
        }
    };
    private TextWatcher mSearchTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable editable) {
        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Text is trimmed first, so typing "map " after "map" matches the current query; that
            // case only resets the chooser margin and runs no new query.
            String text = charSequence.toString().trim();
            if (!TextUtils.equals(text, mCurrentQuery)) {
                mCurrentQuery = text;
                setViewTopMargin(mSortModeChooser, ResourceUtils.dp2px(10.0f));
                query(mCurrentQuery);
                return;
            }
            setViewTopMargin(mSortModeChooser, 0);
        }
    };

    // Names starting with a letter come before all others, then case-insensitive order
    private Comparator<LocalAppInfo> mNameComparator = (lhs, rhs) -> {
        String lhsKey = lhs.getLocaleKey();
        String rhsKey = rhs.getLocaleKey();
        // The letter-first rule applies only when both keys are nonempty; "Zoom" comes before
        // "2048", while two letter keys or two non-letter keys fall through to case-insensitive
        // order.
        if (lhsKey.length() > 0 && rhsKey.length() > 0) {
            if (Character.isLetter(lhsKey.charAt(0)) && !Character.isLetter(rhsKey.charAt(0))) {
                return -1;
            }
            if (Character.isLetter(rhsKey.charAt(0)) && !Character.isLetter(lhsKey.charAt(0))) {
                return 1;
            }
        }
        return lhsKey.compareToIgnoreCase(rhsKey);
    };

    // Most recently installed first
    private Comparator<LocalAppInfo> mDateComparator = (lhs, rhs) -> {
        try {
            // Larger install times sort first; install times of 2000 and 1000 give -1, so the 2000
            // app comes first.
            if (lhs.firstInstallTime < rhs.firstInstallTime) {
                return 1;
            }
            return lhs.firstInstallTime > rhs.firstInstallTime ? -1 : 0;
        } catch (Exception unused) {
            return 0;
        }
    };

    // Largest first
    private Comparator<LocalAppInfo> mSizeComparator = (lhs, rhs) -> {
        // Bigger totals sort first; sizes of 50 and 20 give -1, so the 50 app leads, and equal
        // sizes give 0.
        if (lhs.getTotalSize() < rhs.getTotalSize()) {
            return 1;
        }
        return lhs.getTotalSize() > rhs.getTotalSize() ? -1 : 0;
    };
}
