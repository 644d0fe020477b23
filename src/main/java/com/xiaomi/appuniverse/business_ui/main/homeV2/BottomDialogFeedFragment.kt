/*
 * A feed fragment that reads a content id from its arguments in onCreate. It requests the
 * featuredV5/videosetlist/single API with base parameters plus that id, empty refs and empty page
 * ref info. The parameter map is built on the first request and cached, so the id must be read
 * before the first getRequestParams call. Later changes to the arguments are not picked up.
 */
package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.os.Bundle
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.model.RefInfo

class BottomDialogFeedFragment : NativeFeedFragment() {
    private var contentId: String? = null
    private var cacheBaseParameters: MutableMap<String, Any?>? = null

    private fun initPageData() {
        arguments?.let {
            contentId = it.getString("id")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initPageData()
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.bottom_dialog_feed_frament_layout
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return ""
    }

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo.EMPTY_REF
    }

    override fun getPageRequestApi(): String {
        return "featuredV5/videosetlist/single"
    }

    override fun getRequestParams(): MutableMap<String, Any> {
        // The map is built once per fragment instance, and later calls return the same mutable
        // map, so edits made by callers persist.
        if (cacheBaseParameters == null) {
            val mapParams = Parameter.getBaseParametersForH5ToNative(this)
            mapParams["ref"] = ""
            mapParams["refs"] = ""
            mapParams["id"] = contentId
            cacheBaseParameters = mapParams
        }
        return cacheBaseParameters as MutableMap<String, Any>
    }

    override fun getUIConfig(): UIConfig {
        return UIConfig(true)
    }
}
