/*
 * Holds the paged Today feed for a screen: initPageList builds a LiveData of PagedList backed by
 * TodayDataSourceFactory, and getLiveDataList hands it out, so initPageList must run first.
 */
package com.xiaomi.appuniverse.ui.today.model;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.xiaomi.appuniverse.ui.today.beans.TodayDataBean;
import com.xiaomi.appuniverse.ui.today.request.TodayDataSourceFactory;

import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

@SuppressWarnings("unchecked")
public class TodayViewModel extends AndroidViewModel {

    /**
     * Page size for the paging config; TodayDataSource also uses it as the request size for every
     * page after the first.
     */
    public static final int CONTENT_NUMBER_OF_PAGE = 6;
    private static final int PREFETCH_DISTANCE_OF_PAGE = 8;

    /**
     * Null until initPageList runs; each call replaces it with a new LiveData and a new data
     * source chain.
     */
    private LiveData<PagedList<TodayDataBean>> liveDataList;

    public TodayViewModel(final Application application) {
        super(application);
    }

    public LiveData<PagedList<TodayDataBean>> getLiveDataList() {
        return liveDataList;
    }

    public void initPageList() {
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(CONTENT_NUMBER_OF_PAGE)
                .setPrefetchDistance(PREFETCH_DISTANCE_OF_PAGE)
                .setEnablePlaceholders(false)
                .build();
        liveDataList = new LivePagedListBuilder<>(new TodayDataSourceFactory(), config).build();
    }
}
