/*
 * Extends the presenter contract for views that can show cached data. It adds cache setup, shared
 * loader parameters, a refresh entry point, a completed-load check and a fetch start time.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.autodownload;

import android.content.Context;

import java.util.Map;

/**
 * 界面分离的架构模式，业务相关的核心接口，presenter层，是presenter的子接口。<br>
 * 支持缓存的presenter接口
 */
public interface ICachedPresenter<M extends IModel, V extends ICachedView<M, ? extends Context>>
        extends IPresenter<M, V> {
    /**
     * 初始化缓存
     */
    void initCache();

    long getFetchDataStartTime();

    /**
     * 准备通用的loader参数
     */
    Map<String, Object> prepareLoaderParams();

    /**
     * 刷新数据
     */
    void refreshData();

    /**
     * 是否已经成功加载过（可能不是最新的数据）
     */
    boolean isLoadComplete();
}
