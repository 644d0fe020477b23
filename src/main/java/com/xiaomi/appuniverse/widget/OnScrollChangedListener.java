/*
 * Single-method callback interface; each call passes the scrolled View and four int values.
 */
package com.xiaomi.appuniverse.widget;

import android.view.View;

/**
 * 监听scroll变化的回调接口
 */
public interface OnScrollChangedListener {

    void onScrollChanged(View v,
                         int l,
                         int t,
                         int oldl,
                         int oldt);
}
