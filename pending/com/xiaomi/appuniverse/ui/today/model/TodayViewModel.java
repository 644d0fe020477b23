package com.xiaomi.appuniverse.ui.today.model;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.xiaomi.appuniverse.ui.today.beans.TodayDataBean;
import com.xiaomi.appuniverse.ui.today.request.TodayDataSourceFactory;

import i.n.e;
import i.n.h_2;

@SuppressWarnings("unchecked")
public class TodayViewModel extends AndroidViewModel {

    /**
     * Also used by TodayDataSource.loadRange as the pageSize of every load after the first.
     */
    public static final int CONTENT_NUMBER_OF_PAGE = 6;
    private static final int PREFETCH_DISTANCE_OF_PAGE = 8;

    private LiveData<h_2<TodayDataBean>> liveDataList;

    public TodayViewModel(final Application application) {
        super(application);
    }

    /**
     * Returns null until initPageList has run.
     */
    public LiveData<h_2<TodayDataBean>> getLiveDataList() {
        return liveDataList;
    }

    /**
     * Each call replaces the LiveData and builds a new factory.
     */
    public void initPageList() {
        h_2.f config = new h_2.f.a_2()
                .b(CONTENT_NUMBER_OF_PAGE)
                .c(PREFETCH_DISTANCE_OF_PAGE)
                .a(false)
                .a();
        liveDataList = new e<>(new TodayDataSourceFactory(), config).a();
    }
}
