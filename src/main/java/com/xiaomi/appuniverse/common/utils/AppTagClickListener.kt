package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean

/**
 * 应用标签点击回调.
 */
interface AppTagClickListener {
    /**
     * 点击事件.
     * @param appTag 应用标签数据.
     */
    fun onAppTagClick(appTag: AppTagBean?)
}
