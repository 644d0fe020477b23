package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

interface ItemRefInfoInterface {
    /**
     * The nullable return means callers must handle an item without RefInfo.
     */
    fun getItemRefInfo(): RefInfo?
}
