/*
 * Builds the parameter maps for the detail page's requests. Each map is a NonNullMap over a
 * HashMap. The basic-info map adds permission and deeplink keys only for qualifying external
 * launches. The other map merges RefInfo data with the installed version of the package.
 */
package com.xiaomi.appuniverse.util

import android.content.Intent
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.model.RefInfo
import java.util.HashMap

class DetailRequestParamsUtil {
    companion object {

        /**
         * 判断是否需要检查权限
         */
        private fun needCheckPermission(fromExternal: Boolean): Boolean {
            // External launches skip the permission-check parameters when elder mode or TalkBack
            // adaptation is active.
            return fromExternal && !ElderChecker.isElderMode() && !TalkBackUtil.needAdaptTalkbackMode()
        }

        /**
         * 获取详情页展示时请求基础信息的参数
         */
        fun getBasicInfoRequestParams(packageName: String? = null, fromExternal: Boolean? = false, intent: Intent? = null): NonNullMap<String, Any> {
            val map = NonNullMap<String, Any>(HashMap()).apply {
                put("supportH5", 2)
            }

            // fromExternal may be null. A null value matches neither this true check nor the false
            // check below, so it adds only supportH5.
            if (needCheckPermission(fromExternal == true)) {
                map.put("needInnovateDmConfig", true)
                map.put("checkPermission", true)
                // The raw query is passed as is, still percent-encoded, which is why needUrlDecode
                // is added with it.
                val deeplinkParams = intent?.data?.encodedQuery
                if (deeplinkParams != null) {
                    map.put("deeplinkParams", deeplinkParams)
                    map.put("needUrlDecode", true)
                }
                // 是否支持悬浮卡片
                map.put("supportFloatCard", 2)
                map.put("supportExpType", 2)
            }

            if (fromExternal == false) {
                map.put("personalAssistantVersion", AppDetailUtils.getPersonalAssistantVersion())
            }
            return map
        }

        /**
         * 获取详情页展示是请求其他参数
         */
        fun getRequestParams(refInfo: RefInfo, packageName: String? = null): NonNullMap<String, Any> {
            val map = NonNullMap<String, Any>(HashMap())
            // Extra params go in first, so the fixed keys below overwrite any extra entry that has
            // the same name.
            map.putAll(refInfo.extraParams)
            map["ref"] = refInfo.downloadRef
            map["refPosition"] = refInfo.refPosition.toString()
            map["refs"] = refInfo.refs
            packageName?.let {
                map["packageName"] = it
            }
            map.appendAppVersionInfo(packageName)
            return map
        }
    }
}
