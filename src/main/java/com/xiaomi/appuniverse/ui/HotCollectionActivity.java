package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.viewmodels.RecommendationGridResult;
import com.xiaomi.appuniverse.viewmodels.RecommendationGridViewModel;
import com.xiaomi.appuniverse.widget.Refreshable;
import com.xiaomi.appuniverse.widget.UnevenGrid;

/**
 * The hot collections: every recommended subject in one grid, opened from the "more subjects"
 * button of a subject list. A tap on a grid item opens that subject.
 */
@PageSettings(pageTag = "hotCollection", layoutRes = R.layout.hot_collection_activity)
public class HotCollectionActivity extends BaseActivity implements Refreshable {
    private UnevenGrid mGrid;
    private EmptyLoadingView mLoadingView;
    private RecommendationGridViewModel mViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        mGrid = findViewById(R.id.recommendation);
        mGrid.setGridItemFactory(new RecommendGridItemFactory(this));
        mLoadingView = findViewById(R.id.loading);
        mLoadingView.getArgs().setRefreshable(this);

        mViewModel = ViewModelProviders.of(this).get(RecommendationGridViewModel.class);
        mViewModel.getLiveData().observe(this, this::onLoadFinished);
        mViewModel.setProgressNotifiable(mLoadingView.mNotifiable);
        mViewModel.fetchData();
    }

    private void onLoadFinished(RecommendationGridResult result) {
        // A null result keeps the grid already shown.
        if (result != null && result.getGrids() != null) {
            mGrid.updateData(result.getGridItemData());
        }
    }

    @Override
    public void refreshData() {
        mViewModel.reload(false);
    }
}
