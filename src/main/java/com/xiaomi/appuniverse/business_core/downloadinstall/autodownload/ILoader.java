/*
 * Loaders hand their outcome to the nested Callback, either as an error or as a loaded model;
 * presenters implement that callback.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.autodownload;

import java.util.Map;

/**
 * 业务相关的数据获取接口
 */
public interface ILoader<M extends IModel> {

    void loadData(Map<String, Object> params,Callback<M> callback);

    interface Callback<M extends IModel> {
        void onLoadError(Exception e);

        void onLoadSuccess(M data);
    }
}
