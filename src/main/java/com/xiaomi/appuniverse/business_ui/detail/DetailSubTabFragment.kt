/*
 * Base class for the detail sub-tab fragments. onCreateView first parses the "detailparams" JSON
 * argument into the app id, package, version, subscription state, source ref, page title and
 * auto-brief flag. createRefInfoOfPage, getParentRef and getRequestParams all read these fields,
 * so they depend on that parse having run. Once the view exists, the class applies the direct-mail
 * background and any theme passed in the arguments. Subclasses supply the tab ref and decide
 * whether the source one-track params are dropped.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragment
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.appendAppVersionInfo
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NonNullMap

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

abstract class DetailSubTabFragment : NativeInTabFragment(), IFragmentAppDetail {

    companion object {
        const val TAG = "DetailSubTabFragment"
    }

    /**
     * Set in initImportantParams, so reading it before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    lateinit var detailParams: String
    var appId: String? = null
    var packageName: String? = null
    var versionCode: String? = null
    var versionName: String? = null
    var sourceRef: String? = null
    var subscribeState: Int? = null
    private var themeConfig: ThemeConfig? = null
    /**
     * Stays null until onViewCreated finds a ThemeConfig argument under "newDetailThemeConfig".
     */
    final override fun getThemeConfig(): ThemeConfig? = themeConfig
    lateinit var pageTitle: String
    var needAutoShowBrief: Boolean = false

    abstract fun getDetailSubTabRef(): String
    abstract fun needRemoveSourceOneTrackParams(): Boolean
    var extraParams: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs before the base view is built, so the parsed fields are already set for any later
        // call that reads them.
        initImportantParams()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adaptDarkMode(view)
        arguments?.getParcelable<ThemeConfig>("newDetailThemeConfig")?.let {
            themeConfig = it
            adaptTheme(it)
        }
    }

    private fun adaptDarkMode(view: View) {
        if (AppDetailUtils.isDirectMailStyle(view)) {
            view.setBackgroundResource(R.color.direct_mail_view_bg_color)
        }
    }

    private fun initImportantParams() {
        // A missing argument throws through !!. appId and ref use getString and throw
        // JSONException when absent, while the other keys use opt getters that yield "", 0 or
        // false.
        detailParams = (typeSafeArguments.getString("detailparams"))!!
        val jsonObject = JSONObject(detailParams)
        appId = jsonObject.getString("appId")
        packageName = jsonObject.optString("packageName")
        versionCode = jsonObject.optString("versionCode")
        versionName = jsonObject.optString("versionName")
        subscribeState = jsonObject.optInt("subscribeState")
        sourceRef = jsonObject.getString("ref")
        pageTitle = jsonObject.optString("page_title")
        needAutoShowBrief = jsonObject.optBoolean("extra_detail_auto_show_brife")
    }

    override fun getParentRef(): String = "detail/$appId"
    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo(getDetailSubTabRef(), -1).apply {
            addExtraParam("appId", appId)
            addTransmitParam("appId", appId)
            addTransmitParam("packageName", packageName)
            addTransmitParam("versionCode", versionCode)
            addTransmitParam("versionName", versionName)
            addTransmitParam("subscribeState", subscribeState)
            setNeedAutoShowBrief(this@DetailSubTabFragment.needAutoShowBrief)
            val params = NonNullMap<String?, Any?>(HashMap())
            params["page_title"] = pageTitle

            val jsonObject = JSONObject(detailParams)
            // extra_query_params holds a nested JSON string. When it is missing, optString gives
            // "", the parse below throws and is caught, and only page_title reaches the local
            // params.
            val localOneTrackParamsJson = jsonObject.optString("extra_query_params")
            try {
                JSONObject(localOneTrackParamsJson).apply {
                    //remove local trackParam
                    remove("oneTrackParam_localOneTrackParams")?.toString()?.also { jsonString ->
                        try {
                            JSONObject(jsonString).apply {
                                // With a null fallback, absent keys are simply not written, while
                                // preloaded defaults to false.
                                optString("mns_code", null)?.also { mnsCode ->
                                    params["mns_code"] = mnsCode
                                }
                                optString("detail_classification", null)?.also { cate ->
                                    params["detail_classification"] = cate
                                }
                                //whether preloaded
                                params["preloaded"] = optBoolean("preloaded")
                            }
                        } catch (exception: JSONException) {
                            Log.w(
                                TAG,
                                "getMnsCode with error=$exception, jsonString=$jsonString"
                            )
                        }
                    }
                    if (needRemoveSourceOneTrackParams()) {
                        remove("oneTrackParam_sourceOneTrackParams")
                    }
                    // Every top-level key still present after the removals is copied unchanged
                    // into the transmit params.
                    val transmitParam = HashMap<String, Any>()
                    //transmitParam should not have localOneTrackParams.
                    keys().forEach { key ->
                        get(key).also { value ->
                            transmitParam[key] = value
                        }
                    }
                    //获取fromPos
                    params["from_pos"] =optString("fromPos")
                    addMultiParams(transmitParam)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Runs even when the parsing failed, so page_title is always added.
            addLocalOneTrackParams(params)
        }
    }

    override fun getOneTrackRef(): String = "detail/$appId"
    override fun getOneTrackPageTitle(): String = pageTitle

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        // Joins the parent refs and this page's ref with a dash; for example, parent refs "a-b"
        // and ref "x/1/detailRecomments" give "a-b-x/1/detailRecomments".
        return getParentRefs() + "-" + pageRefInfo.ref
    }

    override fun getRequestParams(): MutableMap<String, Any>? {
        return super.getRequestParams()?.also {
            // The source ref taken from the detail params wins, and the page ref is only the
            // fallback.
            val fromRef = if (sourceRef != null) {
                sourceRef
            } else {
                pageRefInfo.ref
            }
            it["ref"] = fromRef!!
            it["refs"] = pageRefInfo.refs
            // appId and packageName are added only when non-empty, and a non-empty package also
            // appends its app version info.
            if (!appId.isNullOrEmpty()) {
                it["appId"] = appId!!
            }
            if (!packageName.isNullOrEmpty()) {
                it["packageName"] = packageName!!
                it.appendAppVersionInfo(packageName!!)
            }
        }
    }
}
