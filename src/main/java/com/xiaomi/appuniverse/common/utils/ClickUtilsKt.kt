/*
 * Attaches one click listener to every passed view; with no views it does nothing.
 */
@file:JvmName("ClickUtilsKt")

package com.xiaomi.appuniverse.common.utils

import android.view.View

/**
 * 方便设置多个控件同一个点击事件的函数
 */
fun setOnClickListeners(onClickListener: View.OnClickListener, vararg views: View) {
    for (view in views) {
        view.setOnClickListener(onClickListener)
    }
}
