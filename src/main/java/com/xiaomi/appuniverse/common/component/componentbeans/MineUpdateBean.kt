/*
 * Wraps the list of AppInfo for the update component. Every instance passes checkValid, and its
 * position is always the component type plus "_0", whatever value is set.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import java.util.ArrayList

data class MineUpdateBean(val listAppInfo: ArrayList<AppInfo>) : BaseNativeBean() {

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition)
    }

    override var pos: String
        get() {
        return "${this.componentType}_0"
    }
        set(value) { super.pos = value }

    override fun checkValid(): Boolean = true
}
