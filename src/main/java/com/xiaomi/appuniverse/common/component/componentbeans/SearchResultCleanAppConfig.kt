/*
 * Validates a search-result card's modules and common tools against a locally assigned package
 * name, then picks the card's background colors from what survives. checkValid must run after
 * packageName is set and before initChildDataBean or the color getters, since those read the lists
 * it fills.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.graphics.Color
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.ColorUtils

data class SearchResultCleanAppConfig(
    private val moudles: List<SearchResultModules>? = null,
    var commonTools: SearchResultCommonTools? = null,
    private val startBackgroundColor: String,
    private val endBackgroundColor: String
) : BaseNativeData("button") {

    var packageName: String? = null
    var usefulModules: List<SearchResultModules>? = null

    override fun checkValid(): Boolean {
        // Each module gets this config's packageName before its own check; failing modules are
        // dropped, and a null module list leaves usefulModules null.
        usefulModules = moudles?.mapNotNull {
            it.packageName = packageName
            if (it.checkValid()) it else null
        }
        commonTools?.apply {
            packageName = this@SearchResultCleanAppConfig.packageName
            checkValid()
        }
        return true
    }

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        usefulModules?.forEachIndexed { index, bean ->
            bean.setNativeDataCallbackForOneTrack(this)
            bean.setNativeDataCallback(this)
            bean.initItemPosition(index)
        }
    }

    fun getEndBackgroundColor(): Int {
        // With fewer than two usable modules and no valid tool group, both gradient ends fall back
        // to white.
        return if (isModulesValid() || isCommonToolsValid()) {
            ColorUtils.parseColor(endBackgroundColor)
        } else {
            Color.WHITE
        }
    }

    fun getStartBackgroundColor(): Int {
        return if (isModulesValid() || isCommonToolsValid()) {
            ColorUtils.parseColor(startBackgroundColor)
        } else {
            Color.WHITE
        }
    }

    fun isModulesValid(): Boolean {
        // One module or a null list counts as not valid.
        return (usefulModules?.size ?: 0) >= 2
    }

    fun isCommonToolsValid(): Boolean {
        return commonTools?.isToolsValid() ?: false
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        //构建新的refInfo
        return RefInfo(ref, refPosition)
            .addLocalOneTrackParams(
                hashMapOf<String, Any>(
                    "show_type" to "miuiApp",
                )
            )
    }
}
