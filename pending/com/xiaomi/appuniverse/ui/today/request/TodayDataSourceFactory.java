package com.xiaomi.appuniverse.ui.today.request;

import com.xiaomi.appuniverse.ui.today.beans.TodayDataBean;

import i.n.d;

public class TodayDataSourceFactory extends d.b<Integer, TodayDataBean> {
    @Override
    public d<Integer, TodayDataBean> create() {
        return new TodayDataSource();
    }
}
