/*
 * Shows the update history list, with an optional recommendation list and an optional grid footer
 * below it. onCreateView inflates the layout and finds the list and loading view, which
 * onActivityCreated needs when it wires progress reporting, builds the adapter and starts the
 * history fetch. All three view models report through onLoadFinished, keyed by an ID constant. A
 * finished history load first stores the records, then starts the list recommendation (once per
 * load) and the grid footer and its fetch. Progress from the history load and from each
 * recommendation load feeds mGroupNotifiable, which drives the loading view.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.AdjustableLayoutManager;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateManager;
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment;
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager;
import com.xiaomi.appuniverse.data.ErrorIgnoredProgressNotifiable;
import com.xiaomi.appuniverse.data.GroupProgressNotifiable;
import com.xiaomi.appuniverse.data.ShallowCloneable;
import com.xiaomi.appuniverse.data.StatefulProgressNotifiable;
import com.xiaomi.appuniverse.loader.UpdatePageUnActiveHelper;
import com.xiaomi.appuniverse.model.AdSwitch;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.RecommendGroupInfo;
import com.xiaomi.appuniverse.model.RecommendationInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.UpdateDownloadRecord;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.NavigationBarUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.ViewUtils;
import com.xiaomi.appuniverse.viewmodels.RecommendGroupResult;
import com.xiaomi.appuniverse.viewmodels.RecommendationGridResult;
import com.xiaomi.appuniverse.viewmodels.RecommendationGridViewModel;
import com.xiaomi.appuniverse.viewmodels.UpdateHistoryResult;
import com.xiaomi.appuniverse.viewmodels.UpdateHistoryViewModel;
import com.xiaomi.appuniverse.viewmodels.UpdatePageRecommendViewModel;
import com.xiaomi.appuniverse.widget.Refreshable;
import com.xiaomi.appuniverse.widget.UnevenGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miuix.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

public class UpdateHistoryFragmentPhone extends NativeBaseFragment implements Refreshable {

    private static final int ID_UPDATE_HISTORY = 0;
    private static final int ID_RECOMMEND_GRID = 1;
    private static final int ID_RECOMMEND_LIST = 2;

    /**
     * Evaluated once at class load: 200 * 3 = 600 when the client config flag is set, otherwise 0.
     * Used only as the timeout of the list recommendation notifiable.
     */
    private static final long RECOMMEND_LOADING_TIME_OUT = ClientConfig.get().waitUpdatePageAd ? 200 * 3 : 0;

    private RecyclerView mRecyclerView;

    private UpdateHistoryRvAdapterPhone mAdapter;

    private UnevenGrid mHotCollectionGridView;
    private View mHotCollectionView;
    private EmptyLoadingView mLoadingView;
    private View mRootView;

    private UpdateHistoryViewModel updateHistoryViewModel;
    /**
     * Holds the last non-null history list. It is fed to the adapter and is also the source of the
     * package names sent with the list recommendation request.
     */
    List<UpdateDownloadRecord> mUpdateRecords = new ArrayList<>();
    /**
     * Set in onActivityCreated. It is true only when the grid ad switch is on and the page was
     * opened from the update-complete notification.
     */
    private boolean mNeedGridRecommend = false;

    /**
     * Makes loadListRecommend fetch at most once until refreshData or onDestroy clears it.
     */
    private boolean mListRecommendLoaded = false;

    private StatefulProgressNotifiable mHistoryNotifiable = new HistoryNotifiable();
    private GroupProgressNotifiable mGroupNotifiable = new GroupProgressNotifiable();

    public UpdateHistoryFragmentPhone() {
    }

    @Override
    public int getFragmentLayoutId() {
        return R.layout.common_recycler_view;
    }

    /**
     * Compares the page ref against the fixed notification ref. A null ref gives false rather than
     * an exception.
     */
    private boolean isFromUpdateSuccessNotification() {
        return TextUtils.equals(
                "notification_updateComplete",
                context().getPageRef()
        );
    }

    private void loadGridRecommend() {
        initViewModel().fetchData();
    }

    /**
     * ViewModelProviders.of(this) returns the fragment-scoped instance. The observer is bound to
     * the view lifecycle, so results stop arriving once the view is destroyed.
     */
    private RecommendationGridViewModel initViewModel() {
        RecommendationGridViewModel viewModel = ViewModelProviders.of(this).get(RecommendationGridViewModel.class);
        viewModel.getLiveData().observe(getViewLifecycleOwner(),
                result -> {
                    onLoadFinished(ID_RECOMMEND_GRID, result);
                });
        viewModel.setProgressNotifiable(mGroupNotifiable.new ItemNotifiable(ID_RECOMMEND_GRID, false));
        return viewModel;
    }

    private void loadListRecommend() {
        // Needs both the ad switch and the not-yet-loaded flag. The flag is set before fetchData
        // so a second history result does not start another request.
        if (AdSwitch.get().isUpdateHistoryListRecommendSupported() && !mListRecommendLoaded) {
            mListRecommendLoaded = true;
            initUpdatePageRecommendViewModel().fetchData();
        }
    }

    /**
     * Sends the current history package names joined by commas, for example records "a" and "b"
     * give "a,b". mUpdateRecords must already hold the new history, which onLoadHistoryFinished
     * guarantees.
     */
    private UpdatePageRecommendViewModel initUpdatePageRecommendViewModel() {
        List<String> packageList = new ArrayList<>();
        for (UpdateDownloadRecord record : mUpdateRecords) {
            packageList.add(record.packageName);
        }
        String packageNames = TextUtils.join(",", packageList);
        Map<String, String> map = new HashMap<>();
        map.put("packageNameList", packageNames);
        UpdatePageRecommendViewModel viewModel = ViewModelProviders.of(this).get(UpdatePageRecommendViewModel.class);
        viewModel.getLiveData().observe(getViewLifecycleOwner(),
                result -> {
                    onLoadFinished(ID_RECOMMEND_LIST, result);
                });
        viewModel.setParams(map);
        // Wraps the list item notifiable so this optional load reports through the group. The
        // wrapper carries the config-dependent timeout.
        ErrorIgnoredProgressNotifiable notifiable = new ErrorIgnoredProgressNotifiable();
        notifiable.setTimeOut(RECOMMEND_LOADING_TIME_OUT);
        notifiable.linkTo(mGroupNotifiable.new ItemNotifiable(ID_RECOMMEND_LIST, false));
        viewModel.setProgressNotifiable(notifiable);
        // Set here because the caller runs fetchData right after this method returns.
        mGroupNotifiable.mIsWaitingNextStart = true;
        return viewModel;
    }

    private void initGridRecommend() {
        // Guards against a result arriving after the fragment is detached, where context() or
        // inflation would fail.
        if (context() == null || !isAdded()) {
            return;
        }

        // Builds the footer only when the grid is wanted and only once. A non-null
        // mHotCollectionView marks it as already built.
        if (!mNeedGridRecommend || mHotCollectionView != null) {
            return;
        }
        mHotCollectionView = LayoutInflater.from(context()).inflate(R.layout.update_recommend_grid_view_card,
                mRecyclerView, false);

        TextView textView = mHotCollectionView.findViewById(R.id.header_title);
        textView.setText(R.string.recommend_hint);
        mHotCollectionGridView = mHotCollectionView.findViewById(R.id.recommendation);
        mHotCollectionGridView.setGridItemFactory(new RecommendGridItemFactory(context()));

        // Starts hidden and becomes visible only when onLoadRecommendGridFinish gets a non-empty
        // grid.
        mHotCollectionView.setVisibility(View.GONE);
        mAdapter.addFooterView(mHotCollectionView);
        // Asks the adapter to collapse only while the list is still hidden behind the loading
        // view.
        if (mRecyclerView.getVisibility() != View.VISIBLE && AdSwitch.get().isUpdateHistoryGridRecommendSupported()) {
            mAdapter.setCollapseRequired(mNeedGridRecommend);
        }
    }

    private UpdateHistoryViewModel initUpdateHistoryViewModel() {
        UpdateHistoryViewModel viewModel = ViewModelProviders.of(this).get(UpdateHistoryViewModel.class);
        viewModel.getLiveData().observe(getViewLifecycleOwner(),
                result -> {
                    onLoadFinished(ID_UPDATE_HISTORY, result);
                });
        viewModel.setProgressNotifiable(mHistoryNotifiable);
        return viewModel;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initLoadingView();

        // Computed before the adapter exists; initGridRecommend and onLoadHistoryFinished read it
        // later.
        mNeedGridRecommend = AdSwitch.get().isUpdateHistoryGridRecommendSupported() && isFromUpdateSuccessNotification();

        AdjustableLayoutManager layoutManager = new AdjustableLayoutManager(context());
        layoutManager.setAdjustViewType(-103);
        layoutManager.setAdjustMinHeightRatio(0.63999998569488525F);
        mRecyclerView.setLayoutManager(layoutManager);
        // Adds the launch ref and source package to the page's local tracking params.
        // UpdateHistoryItem later reads these back as page_title and from_ref.
        NonNullMap map = new NonNullMap(new HashMap());
        map.put("launch_ref", this.getPageRef());
        map.put("launch_source_package", this.getSourcePackage());
        this.getPageRefInfo().addLocalOneTrackParams(map);
        mAdapter = new UpdateHistoryRvAdapterPhone(this);
        mRecyclerView.setAdapter(mAdapter);
        // Kept in a field so refreshData can reload the same view model.
        updateHistoryViewModel = initUpdateHistoryViewModel();
        updateHistoryViewModel.fetchData();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs before inflation so page params are set before onActivityCreated uses getPageRef.
        this.initParamsByNewIntent(savedInstanceState);
        mRootView = inflater.inflate(R.layout.common_recycler_view, container, false);

        mRecyclerView = (RecyclerView) mRootView.findViewById(android.R.id.list);
        DarkUtils.adaptDarkBackground(this.mRecyclerView);
        mLoadingView = (EmptyLoadingView) mRootView.findViewById(R.id.loading_view);
        return this.mRootView;
    }

    /**
     * Needs mLoadingView and mRecyclerView from onCreateView, so it must run after the view
     * exists.
     */
    private void initLoadingView() {
        mLoadingView.getArgs().setRefreshable(this);
        if (getActivity() != null && NavigationBarUtils.supportImmersiveNav() && !NavigationBarUtils.isThreeButtonNavBar(getActivity())) {
            mLoadingView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.update_action_padding_top), 0,
                    getResources().getDimensionPixelSize(R.dimen.update_action_padding_Bottom_tra));
        }
        mLoadingView.setVisibilityChangeCallback(new EmptyLoadingView.VisibilityChangeCallback() {
            @Override
            public void onVisibilityChange(boolean listViewVisible, boolean animating) {
                // The list is hidden only when the callback reports listViewVisible true and no
                // animation is running.
                ViewUtils.setVisible(mRecyclerView, !listViewVisible || animating);
            }
        });

        // Links the chain: history notifiable to a group item, and the group to the loading view.
        // The recommendation notifiables later join the same group.
        mGroupNotifiable.mKeepHasData = true;
        mGroupNotifiable.mKeepNoDataBeforeFinish = true;
        mHistoryNotifiable.linkTo(mGroupNotifiable.new ItemNotifiable(ID_UPDATE_HISTORY, true));
       mGroupNotifiable.linkTo(mLoadingView.mNotifiable);
    }

    @Override
    public JSONObject getScreenSize() {
        return new JSONObject();
    }

    /**
     * Records the source only when the visit came from a local entry or the previous page.
     */
    @Override
    public void tryRecodeFromRef(boolean fromLocal, boolean fromPrevPage) {
        if (fromLocal || fromPrevPage) {
            FromDataManager.recordFromData(getPageRefInfo().getRef(), getOneTrackSubRef());
        }
    }

    @Override
    public void tryTrackPvEvent() {
    }

    @Override
    public void notifyExposeEvent() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mListRecommendLoaded) {
            mListRecommendLoaded = false;
        }
    }

    @Override
    protected RefInfo createRefInfoOfPage() {
        return new RefInfo("upgradeHistory", 0);
    }

    @Override
    protected String initRefsForPage(@Nullable Bundle bundle) {
        return getPageRefInfo().getRef();
    }


    /**
     * Clears the once-only flag so the next history result fetches recommendations again. It
     * resets group status before reloading, and recreates the history view model if none exists
     * yet.
     */
    @Override
    public void refreshData() {
        if (mListRecommendLoaded) {
            mListRecommendLoaded = false;
        }
        mGroupNotifiable.resetStatus();
        if (updateHistoryViewModel == null) {
            updateHistoryViewModel = initUpdateHistoryViewModel();
        }
        updateHistoryViewModel.reload(true);
    }

    /**
     * A null grid result is ignored. A null list result also falls back to the grid footer.
     */
    public void onLoadFinished(int id, ShallowCloneable result) {
        // When the list recommendation result is null, the code still builds the grid footer, so a
        // failed list request does not block the grid.
        switch (id) {
            case ID_UPDATE_HISTORY:
                onLoadHistoryFinished(result);
                break;
            case ID_RECOMMEND_GRID:
                if (result != null) {
                    onLoadRecommendGridFinish(result);
                }
                break;
            case ID_RECOMMEND_LIST:
                if (result == null) {
                    initGridRecommend();
                    break;
                }
                onLoadRecommendListFinish(result);
                break;
            default:
                break;
        }
    }

    /**
     * A null result or a null record list keeps the previous records, yet the adapter is still
     * refreshed and the records are still marked shown. mUpdateRecords is updated before
     * loadListRecommend because that request reads it.
     */
    private void onLoadHistoryFinished(ShallowCloneable result) {
        if (result != null) {
            final ArrayList<UpdateDownloadRecord> updateRecordList =
                    ((UpdateHistoryResult) result).getUpdateRecordList();

            if (updateRecordList != null) {
                mUpdateRecords.clear();
                mUpdateRecords.addAll(updateRecordList);
            }
        }

        mAdapter.updateData(mUpdateRecords);

        AutoUpdateManager.getManager().markUpdateRecordsShown(mUpdateRecords);

        loadListRecommend();
        // The footer must exist before the grid result arrives, because onLoadRecommendGridFinish
        // returns early when mHotCollectionGridView is null.
        initGridRecommend();
        if (mNeedGridRecommend) {
            loadGridRecommend();
        }

    }

    private void onLoadRecommendGridFinish(ShallowCloneable result) {
        if (mHotCollectionGridView == null) {
            return;
        }
        RecommendationGridResult gridResult = (RecommendationGridResult) result;

        ArrayList<RecommendationInfo> gridsList = gridResult.getGrids();
        // An empty or missing grid list hides the footer, since it may already be visible from an
        // earlier result.
        if (gridsList == null || gridsList.isEmpty()) {
            mHotCollectionView.setVisibility(View.GONE);
            return;
        }
        mHotCollectionView.setVisibility(View.VISIBLE);
        mHotCollectionGridView.updateData(gridResult.getGridItemData());
    }

    private void onLoadRecommendListFinish(ShallowCloneable result) {
        RecommendGroupResult uiResult = (RecommendGroupResult) result;
        ArrayList<RecommendGroupInfo> recommendGroupInfos = uiResult.getRecommendGroupList();

        // An empty or null group list leaves both the adapter and the collapse state unchanged.
        if (CollectionUtils.isEmpty(recommendGroupInfos)) {
            return;
        }

        if (mRecyclerView.getVisibility() != View.VISIBLE && AdSwitch.get().isUpdateHistoryListRecommendSupported()) {
            mAdapter.setCollapseRequired(true);
        }


        // Removes only the first group whose type is "upgradePageActivateComponent" before the
        // list reaches the adapter. UpdatePageUnActiveHelper still receives the whole result
        // object.
        RecommendGroupInfo unActiveComponentRecommend = null;
        for (RecommendGroupInfo info : recommendGroupInfos) {
            if (info != null && "upgradePageActivateComponent".equals(info.type)) {
                unActiveComponentRecommend = info;
                break;
            }
        }
        if (unActiveComponentRecommend != null) {
            recommendGroupInfos.remove(unActiveComponentRecommend);
        }

        UpdatePageUnActiveHelper.INSTANCE.updateNeedTrackStatusOnOpen(uiResult);

        mAdapter.updateRecommendList(recommendGroupInfos);
    }

    /**
     * Example: stopLoading(false, false, true, 0) passes hasData as true. stopLoading(false, true,
     * true, 0) keeps false because the load came from the user, and any nonzero errorCode also
     * keeps the caller's value.
     */
    private class HistoryNotifiable extends StatefulProgressNotifiable {
        @Override
        public void stopLoading(boolean hasData, boolean fromUser, boolean forEmpty, int errorCode) {
            // a finished load without error counts as having data
            super.stopLoading(!fromUser && errorCode == 0 ? true : hasData, fromUser, forEmpty, errorCode);
        }
    }
}
