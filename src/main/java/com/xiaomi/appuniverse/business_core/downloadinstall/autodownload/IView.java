/*
 * A view supplies the loader for its model and receives the loaded model in updateContent; it also
 * serves as a UI context.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.autodownload;

import android.content.Context;

import com.xiaomi.appuniverse.ui.UIContext;

/**
 * 界面分离的架构模式，由模块提供数据loader对象。<br>
 * 业务相关的界面接口
 */
public interface IView<M extends IModel, C extends Context> extends UIContext<C> {
    ILoader<M> createLoader();

    void updateContent(M data);
}
