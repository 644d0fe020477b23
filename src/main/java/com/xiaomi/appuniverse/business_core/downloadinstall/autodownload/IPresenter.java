/*
 * A presenter is the loader callback for its view: subscribe attaches a view, unsubscribe detaches
 * it, and trackDownloadResult records a result code.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.autodownload;

import android.content.Context;

/**
 * 业务相关的核心接口，presenter层
 */
public interface IPresenter<M extends IModel, V extends IView<M, ? extends Context>>
        extends ILoader.Callback<M> {
    void subscribe(V view);

    void trackDownloadResult(int code);

    void unsubscribe();
}
