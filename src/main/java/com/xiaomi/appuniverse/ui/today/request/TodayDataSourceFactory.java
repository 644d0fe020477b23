/*
 * Gives the paging library a new TodayDataSource on each create, so startDayIndex starts again at
 * PAGE_FIRST.
 */
package com.xiaomi.appuniverse.ui.today.request;

import com.xiaomi.appuniverse.ui.today.beans.TodayDataBean;

import androidx.paging.DataSource;

public class TodayDataSourceFactory extends DataSource.Factory<Integer, TodayDataBean> {
    @Override
    public DataSource<Integer, TodayDataBean> create() {
        return new TodayDataSource();
    }
}
