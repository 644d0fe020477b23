/*
 * Shows a bottom dialog for an app whose detail arrives as an AppDetailV3 "app_detail" argument.
 * It offers continue and cancel buttons and names the original bundle app in its texts. Tracking
 * refs take the form "<source refs>-detail/<appId or sourceFile>". The source refs are captured
 * when the page RefInfo is created; before that, they fall back to the "refInfo" argument.
 * onCreate reads the argument and prepares the ref info, and onViewCreated wires the buttons,
 * fills in the texts and starts render and deep-link tracking. A granted result for request code
 * 1005 resumes the download through the download button.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.detail.IDetailRefInfo
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.detail.RenderingDurationFrameLayout
import com.xiaomi.appuniverse.util.ResourceUtils
import org.json.JSONObject

class DetailWithBindingOffShelfFileFragment : NativeBaseFragment(), IDetailRefInfo {
    companion object {
        const val TAG = "DetailWithBindingOffShelfFileFragment"

        /**
         * Suffix used in the refs when there is no detail or it has no app ID.
         */
        const val refsSuffix = "sourceFile"
    }

    private var appDetail: AppDetailV3? = null

    /**
     * For example, app ID 42 yields "…-detail/42", and a missing detail yields
     * "…-detail/sourceFile".
     */
    private val suffix : Any
        get() = appDetail?.appInfo?.appId ?: refsSuffix

    /**
     * Null until createRefInfoOfPage runs. getSourceRefs and getOneTrackRefs fall back to other
     * sources while it is null.
     */
    private var sourceRefs: String? = null

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return "${getSourceRefs()}-detail/${suffix}"
    }

    /**
     * Remembers the created info's refs as sourceRefs before adding the detail-suffixed refs, so
     * sourceRefs holds them without "-detail/…". For example, refs "home" and app ID 42 give
     * sourceRefs "home" and add "home-detail/42".
     */
    override fun createRefInfoOfPage(): RefInfo {
        return  createRefInfoOfPage(this, getTypeSafeArguments()).also { info ->
            sourceRefs = info.refs
            info.addRefs("$sourceRefs-detail/${suffix}")
        }
    }

    override fun getOneTrackRef(): String {
        return pageRefInfo.downloadRef
    }

    override fun getOneTrackRefs(): String {
        // Same shape as initRefsForPage, but it falls back to pageRefInfo.refs rather than to the
        // "refInfo" argument.
        return "${sourceRefs ?: pageRefInfo.refs}-${"detail"}/${suffix}"
    }

    override fun getOneTrackSubRef(): String {
        return oneTrackRef
    }

    override fun getOneTrackPageTitle(): String {
        return getPageTitle()
    }

    override fun getScreenSize(): JSONObject {
        return getScreenSize(requireView().findViewById<RelativeLayout>(R.id.rootView))
    }

    /**
     * Reports the visible size of rootView converted from px to dp. When no part of the view is
     * visible, both values are 0.
     */
    fun getScreenSize(rootView: View): JSONObject {
        val jsonObject = JSONObject()
        val rect = Rect()
        if (rootView.getGlobalVisibleRect(rect)) {
            jsonObject.put("width", ResourceUtils.px2dp((rect.right - rect.left).toFloat()))
            jsonObject.put("height", ResourceUtils.px2dp((rect.bottom - rect.top).toFloat()))
        } else {
            jsonObject.put("width", 0)
            jsonObject.put("height", 0)
        }
        return jsonObject
    }

    /**
     * Left empty, so this fragment sends no exposure event from here.
     */
    override fun notifyExposeEvent() {}

    override fun getFragmentLayoutId(): Int {
        return R.layout.fragment_bottom_binding_off_shelf_source_file
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument leaves appDetail null. Ref-info setup, the download button listener
        // and the custom texts are then all skipped.
        appDetail = getTypeSafeArguments().getParcelable("app_detail") as AppDetailV3?
        appDetail?.also {
            initRefInfo(this, it)
            refreshRefInfo(this, it)
        }

        // Registered even when no detail was passed.
        AppDetailUtils.addOnBackPressedListener(context(),pageRefInfo)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()
        bindInfo()
        // The parent layout receives its tracking data first; its deep-link open timestamp is then
        // read for load-success tracking.
        requireView().findViewById<RenderingDurationFrameLayout>(R.id.parentLayout).initTrackData(
            pageRefInfo, isFromExternal(), activity?.intent
        )
        DetailTrackUtils.trackDeepLinkLoadSuccess(
            requireView().findViewById<RenderingDurationFrameLayout>(
                R.id.parentLayout
            ).openDmDeeplinkTs, pageRefInfo
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1005 -> {
                // Only the first grant result is checked, and an empty result array is ignored.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requireView().findViewById<SourceFileDownloadButton>(R.id.btnDownload).doDownLoad()
                }
            }
        }
    }

    private fun initListener() {
        requireView().findViewById<Button>(R.id.btnCancel).setOnClickListener {
            DetailTrackUtils.trackDownloadGuideButtonClick("cancel_btn", pageRefInfo)
            // Cancel records the click before closing the hosting screen.
            context().finish()
        }

        appDetail?.also {
            requireView().findViewById<SourceFileDownloadButton>(R.id.btnDownload).bindListener(
                this, it, itemName = "continue_btn", pageTitle = pageRefInfo.getLocalOneTrackParam(
                    "page_title"
                )
            )
        }
    }

    private fun bindInfo() {
        appDetail?.also {
            // The texts are replaced only when the detail carries browserBundleAppInfo; otherwise
            // the layout's own texts stay.
            it.browserBundleAppInfo?.also { browserBundleAppInfo ->
                requireView().findViewById<Button>(R.id.btnDownload).text = resources.getString(
                    R.string.install_btn_continue
                )
                requireView().findViewById<Button>(R.id.btnCancel).text = resources.getString(
                    R.string.install_btn_cancel
                )
                requireView().findViewById<TextView>(R.id.dialog_title).text =
                    getString(R.string.bottom_binding_mini_only_source_file_title, browserBundleAppInfo.originBundleAppName)

                requireView().findViewById<TextView>(R.id.dialog_content).text =
                    getString(R.string.bottom_binding_mini_only_source_file_content, browserBundleAppInfo.originBundleAppName)
            }
        }
    }

    private fun getPageTitle(): String {
        // For example, an itemType of "game" gives "game_detail_page_bottom_bundle_off_shelf".
        // Without app info the result is "detail_page_bottom_bundle_off_shelf".
        val suffix =  appDetail?.let {
            it.appInfo?.let { appInfoV3 ->
                "${appInfoV3.itemType}_"
            }
        } ?: ""
        return "${suffix}detail_page_bottom_bundle_off_shelf"
    }

    override fun tryTrackPvEvent() {
        NativeAnalyticUtils.trackNativePvEvent(this.getAnalyticsParams(),this.getIsRepeatPv())
        // After the first tracked page view, later calls pass true as the repeat flag.
        repeatPV = true
    }

    override fun tryRecodeFromRef(onPause: Boolean, onHidden: Boolean) {
        FromDataManager.recordFromRef(getOneTrackPageTitle())
    }


    private fun getSourceRefs(): String {
        // Before sourceRefs is captured, this reads the "refInfo" argument; the cast throws if
        // that argument is absent.
        return sourceRefs ?: (getTypeSafeArguments().getParcelable("refInfo") as RefInfo).refs
    }
}
