/*
 * Shows a detail page for an app whose listing offers a source-file download, filled from an
 * AppDetailV3 taken from the fragment arguments. onCreate reads that argument, registers the
 * back-press listener and sends an expose event. onViewCreated then wires the close button, fills
 * the icon, info, developer, permission, privacy and safety-hint views, and starts render
 * tracking. Tapping the underlined part of the continue-install text runs a background task that
 * may check storage permission, starts the source-file download, and returns to the main thread to
 * finish the activity or show a failure toast. Tracking refs are built as the source refs plus
 * "-detail/" plus the app id, or "sourceFile" when there is no app id.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.business_ui.detail.ActionContainerStyleAdaptUtil
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.detail.IDetailRefInfo
import com.xiaomi.appuniverse.business_ui.settings.permission.checkWriteStorageOrShowDialog
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainerConfig
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.detail.RenderingDurationFrameLayout
import com.xiaomi.appuniverse.ui.detail.component.AppDeveloperTextView
import com.xiaomi.appuniverse.ui.detail.component.PermissionsTextView
import com.xiaomi.appuniverse.ui.detail.component.PrivacyPolicyTextView
import com.xiaomi.appuniverse.ui.detail.component.VersionNameTextView
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.TextUtils

import java.lang.ref.WeakReference
import java.util.HashMap

import kotlin.math.roundToInt


import org.json.JSONObject

class DetailWithBindingOnShelfFileFragment : NativeBaseFragment(), IDetailRefInfo {
    /**
     * Kept in a field so onRequestPermissionsResult can replay the tap after a grant; it stays
     * null unless displaySourceFileInfo found a non-null sourceFileInfo.
     */
    private var clickableSpan: ClickableSpan? = null
    /**
     * Set by createRefInfoOfPage to the refs before the "-detail/" suffix is added; getSourceRefs
     * and getOneTrackRefs use it before any fallback.
     */
    private var sourceRefs: String? = null
    /**
     * Null when the "app_detail" argument is absent, so every reader null-checks it and the views
     * keep their layout defaults.
     */
    var appDetail: AppDetailV3? = null

    companion object {
        const val TAG = "DetailWithBindingOnShelfFileFragment"
        /**
         * Used by getSuffix as the ref suffix when appDetail has no app id.
         */
        const val refsSuffix = "sourceFile"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before trackExpose, which reads the item type and package name from
        // appDetail.
        appDetail = typeSafeArguments.getParcelable("app_detail")
        AppDetailUtils.addOnBackPressedListener(context(), this.pageRefInfo)
        // Sent from onCreate, before any view exists, so it uses only pageRefInfo and appDetail.
        trackExpose(appDetail?.appInfo?.displayName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both calls look up views through requireView(), so they can only run once the view has
        // been created.
        initListener()
        bindInfo()
        // This runs after bindInfo, so it follows the initTrackData call already made inside
        // displayAppIcon.
        requireView().findViewById<RenderingDurationFrameLayout>(R.id.parentLayout).initTrackData(pageRefInfo, this.isFromExternal, this.activity?.intent)
        // The deeplink load timestamp is read from the layout after its track data has been set.
        DetailTrackUtils.trackDeepLinkLoadSuccess(requireView().findViewById<RenderingDurationFrameLayout>(R.id.parentLayout).openDmDeeplinkTs, pageRefInfo)
    }

    private fun initListener() {
        requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The exit type is put on pageRefInfo before the back press is started.
                pageRefInfo.addTransmitParam("exit_type", "close")
                context().onBackPressed()
            }
        })
    }

    /**
     * The icon step always runs, even with a null appDetail, because it also starts track data;
     * the three info steps need appInfo.
     */
    private fun bindInfo() {
        displayAppIcon(appDetail)
        appDetail?.appInfo?.let { appInfo ->
            displayAppInfo(appInfo)
            displayDeveloperInfo(appInfo)
            displayPermissionAndPrivacy(appInfo)
        }
        displaySourceFileInfo()
        bindDownloadButton()
    }

    /**
     * The clickable span is only built when a source file exists; otherwise continue_install keeps
     * its layout text.
     */
    private fun displaySourceFileInfo() {
        if (appDetail?.sourceFileInfo != null) {
            clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The background task holds the fragment only weakly, so it stops quietly once
                    // the fragment has been collected.
                    val reference = WeakReference<DetailWithBindingOnShelfFileFragment>(this@DetailWithBindingOnShelfFileFragment)
                    ThreadUtils.runInAsyncTask(object : Runnable {
                        override fun run() {
                            val fragment: DetailWithBindingOnShelfFileFragment? = reference.get()
                            if (fragment == null) {
                                return
                            }
                            startDownload(fragment)
                        }

                        fun startDownload(fragment: DetailWithBindingOnShelfFileFragment) {
                            // The copy to a local value lets the null check smart-cast for the
                            // rest of the method.
                            val appDetail = appDetail
                            if (appDetail == null) {
                                return
                            }
                            fragment.let {
                                val sourceFileInfo = appDetail.sourceFileInfo ?: return
                                // Below Android 11 the download needs write-storage permission.
                                // The hint is the server's browserPermissionTip unless that is
                                // blank, and the bundled default text otherwise.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                    val hint = if (appDetail.browserPermissionTip.isNullOrBlank()) AppGlobals.getString(R.string.msg_write_storage_permission_for_directmail) else appDetail.browserPermissionTip
                                    // When this returns false the download stops here. A later
                                    // grant with request code 1005 makes
                                    // onRequestPermissionsResult call this span's onClick again,
                                    // which reruns the whole path.
                                    if (!checkWriteStorageOrShowDialog(
                                            fragment.uiContext.getActivity(),
                                            hint
                                        )
                                    ) {
                                        Log.i(TAG, "download failed, because permission denied")
                                        return
                                    }
                                }
                                // This runs on the background thread, and its boolean result
                                // decides which branch runs on the main thread.
                                val downloadStatus = SourceFileDownloadHelper.startDownload(
                                    fragment,
                                    sourceFileInfo,
                                    sourceFileInfo.sourceFileName
                                )
                                // Toasts and finishing the activity are switched back to the main
                                // thread.
                                ThreadUtils.runOnMainThread(object : Runnable {
                                    override fun run() {
                                        val activity: Activity?
                                        if (downloadStatus) {
                                            activity = fragment.uiContext.getActivity()
                                            if (activity != null) {
                                                DownloadSourceFileHintManager.showSourceFileDownloadStartToast()
                                                activity.finish()
                                            }
                                        } else {
                                            MarketApp.showToast(AppGlobals.getContext().getString(R.string.download_fail), Toast.LENGTH_LONG)
                                        }
                                    }
                                })
                            }
                        }
                    })
                    // The click is tracked right after the task is scheduled, so it is logged
                    // whether or not the download later succeeds.
                    var content = AppGlobals.getContext().resources.getString(R.string.app_source_file_download)
                    DetailTrackUtils.trackDownloadGuideButtonClick(content, pageRefInfo)
                }

                // The link color and fake bold are drawn on top of the default link style.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = resources.getColor(R.color.color_70_transparent)
                    ds.isFakeBoldText = true
                }
            }

            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            requireView().findViewById<TextView>(R.id.continue_install)?.movementMethod = LinkMovementMethod.getInstance()
            clickableSpan?.let {
                // The original bundle app name is put into the format string, and it may be null.
                requireView().findViewById<TextView>(R.id.continue_install)?.text = getDownloadTips(it, appDetail?.browserBundleAppInfo?.originBundleAppName)
            }
        }
    }

    /**
     * The span range is the first place clickText occurs in the formatted tip. If it is missing,
     * indexOf gives -1 and start falls back to 0, so the first clickText.length characters are
     * underlined. An end past the last index is clamped to the length. For example, a 12-character
     * tip with a 4-character clickText at index 8 gives end 12, which clamps to 12, the same
     * value.
     */
    private fun getDownloadTips(clickableSpan: ClickableSpan, sourceApkName: String?): SpannableStringBuilder {
        val spannableStringBuilder = SpannableStringBuilder(
            getString(
                R.string.bottom_binding_mini_continue_install_text,
                sourceApkName
            )
        )
        val clickText = getString(R.string.bottom_binding_mini_continue_install)

        var start = spannableStringBuilder.indexOf(clickText)
        if (start < 0 || start > spannableStringBuilder.length - 1) {
            start = 0
        }
        var end = start + clickText.length
        if (end < 0 || end > spannableStringBuilder.length - 1) {
            end = spannableStringBuilder.length
        }
        // Both spans share one range. With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge
        // does not join the link.
        spannableStringBuilder.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableStringBuilder
    }

    private fun displayAppIcon(appDetail: AppDetailV3?) {
        // The px_168 size and the px_36 dimension are passed straight to
        // AppDetailUtils.displayAppIcon.
        val iconSize = resources.getDimensionPixelSize(R.dimen.px_168)
        // 无论appDetail是否为空，都需要执行initTrackData
        if (appDetail != null) {
            AppDetailUtils.displayAppIcon(
                context(),
                requireView().findViewById<ImageView>(R.id.ivAppIcon),
                appDetail,
                iconSize,
                resources.getDimensionPixelSize(R.dimen.px_36)
            )
            requireView().findViewById<ImageView>(R.id.ivAppIcon).contentDescription = resources.getString(
                R.string.native_app_icon_content_description,
                appDetail.appInfo?.displayName
            )
        }

        // This runs whether or not appDetail is null, and it uses uiContext for the external flag
        // and the intent.
        requireView().findViewById<RenderingDurationFrameLayout>(R.id.parentLayout).initTrackData(
            pageRefInfo,
            uiContext.isFromExternal(),
            uiContext.getActivity()?.intent
        )
    }

    private fun displayAppInfo(appInfo: AppInfoV3) {
        // The title format puts the display name into the only-source-file title string.
        requireView().findViewById<TextView>(R.id.dialog_title).text =
            getString(R.string.bottom_binding_mini_only_source_file_title, appInfo.displayName)
        requireView().findViewById<TextView>(R.id.tvAppTitle).setText(appInfo.displayName)
        // When the APK size is null, the size view keeps its layout text.
        appInfo.apkSize?.let {
            requireView().findViewById<TextView>(R.id.tvAppSize).text = TextUtils.getByteString(it.toLong())
        }
        requireView().findViewById<VersionNameTextView>(R.id.tvAppVersion).bindData(this, appInfo.versionName)
        // The safety hint gets two null slots, and its last argument decides whether the
        // source-file hint is shown.
        appDetail?.let {
            AppDetailUtils.bindDownloadGuideSafetyHint(
                it,
                requireView().findViewById<View>(R.id.layoutSafetyHint),
                requireView().findViewById<TextView>(R.id.safetyHint1),
                requireView().findViewById<TextView>(R.id.safetyHint2),
                null,
                null,
                it.supportShowSourceFileHint()
            )
        }
    }

    private fun displayDeveloperInfo(appInfo: AppInfoV3) {
        requireView().findViewById<AppDeveloperTextView>(R.id.tvAppDeveloper).bindData(this, appInfo, false)
    }

    private fun displayPermissionAndPrivacy(appInfo: AppInfoV3) {
        requireView().findViewById<PermissionsTextView>(R.id.permissions).bindData(this, appInfo.appId)
        requireView().findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy).bindData(
            this,
            appInfo.appId,
            appInfo.extraData?.appPrivacy,
            appInfo.extraData?.privacyUrl
        )
    }

    private fun bindDownloadButton() {
        // The style is adapted from the container's own baseViewConfig, with no item view.
        val newActionContainerConfig = getActionContainerConfig(
            null,
            requireView().findViewById<ActionContainer>(R.id.actionContainer)?.baseViewConfig
        )
        val downloadText = AppGlobals.getResources().getString(R.string.btn_download_text)
        // The download label is set on the adapted config, and this is skipped when that config is
        // null.
        newActionContainerConfig?.normalText = downloadText
        // Binds the converted app info, or null when there is no detail, along with the page ref
        // info.
        requireView().findViewById<ActionContainer>(R.id.actionContainer).rebind(
            if (appDetail != null) appDetail?.appInfo?.convertToAppInfo() else null,
            pageRefInfo,
            5
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.i(TAG, "requestCode = $requestCode , grantCode = ${grantResults.getOrNull(0)}")
        // The span is replayed only for request code 1005 with a granted first result; denials and
        // other codes are only logged.
        if (requestCode == 1005 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            clickableSpan?.onClick(requireView().findViewById<TextView>(R.id.continue_install))
        }
    }

    /**
     * Gives the item type followed by an underscore, for example "app" becomes "app_", or an empty
     * string when there is no app info.
     */
    private fun getItemType(): String {
        return (appDetail?.appInfo?.let {
            it.itemType + "_"
        } ?: "")
    }

    override fun getOneTrackPageTitle(): String {
        // The experiment tag is preferred. Otherwise the title is built from the item type and
        // layout type, for example "app" and 2 give "app_detail_page_2_bundle_on_shelf". Null
        // fields appear as "null".
        val pageTitle = appDetail?.dmGrantResult?.styleInfoCheck?.data?.experimentTag
        if (pageTitle.isNullOrEmpty()) {
            return "${appDetail?.appInfo?.itemType}_detail_page_${appDetail?.layoutType}_bundle_on_shelf"
        }
        return pageTitle
    }

    private fun getSuffix(): Any {
        return appDetail?.appInfo?.appId ?: refsSuffix
    }

    /**
     * While sourceRefs is still null, the "refInfo" argument must hold a RefInfo, or the cast
     * fails.
     */
    private fun getSourceRefs(): String? {
        return sourceRefs
                ?: (typeSafeArguments.getParcelable<Parcelable>("refInfo") as RefInfo).refs
    }

    /**
     * For example, refs "home" and app id "123" give "home-detail/123".
     */
    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return getSourceRefs() + "-detail/" + getSuffix()
    }

    override fun getOneTrackRef(): String {
        return pageRefInfo.getDownloadRef()
    }

    override fun getOneTrackRefs(): String {
        // This uses the same format as initRefsForPage, but falls back to pageRefInfo's refs
        // instead of the argument.
        return (sourceRefs ?: pageRefInfo.getRefs()) + "-detail/" + getSuffix()
    }

    override fun getOneTrackSubRef(): String {
        return pageRefInfo.getDownloadRef()
    }

    override fun getScreenSize(): JSONObject {
        return getScreenSize(requireView().findViewById<View>(R.id.rootView))
    }

    /**
     * The view's visible rectangle is converted to dp and rounded. A view that is not visible
     * reports a width and height of 0.
     */
    fun getScreenSize(rootView: View): JSONObject {
        val json = JSONObject()
        val rect = Rect()
        if (rootView.getGlobalVisibleRect(rect)) {
            val width = ResourceUtils.px2dp((rect.right - rect.left).toFloat()).roundToInt()
            val height = ResourceUtils.px2dp((rect.bottom - rect.top).toFloat()).roundToInt()
            json.put("width", width)
            json.put("height", height)
        } else {
            json.put("width", 0)
            json.put("height", 0)
        }
        return json
    }

    override fun getActionContainerConfig(
        itemView: View?,
        actionContainerConfig: ActionContainerConfig?
    ): ActionContainerConfig? {
        return ActionContainerStyleAdaptUtil.getActionContainerConfig(itemView, actionContainerConfig)
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.fragment_bottom_binding_on_shelf_source_file
    }

    /**
     * The page title is recorded whatever the pause and hidden flags are.
     */
    override fun tryRecodeFromRef(onPause: Boolean, onHidden: Boolean) {
        FromDataManager.recordFromRef(getOneTrackPageTitle())
    }

    override fun tryTrackPvEvent() {
        NativeAnalyticUtils.trackNativePvEvent(getAnalyticsParams(), getIsRepeatPv())
        // After the first page view, later ones are reported as repeats through getIsRepeatPv.
        repeatPV = true;
    }

    override fun createRefInfoOfPage(): RefInfo {
        val pageRefInfo: RefInfo = createRefInfoOfPage(this, typeSafeArguments)
        // The refs are saved before the suffix is added, so sourceRefs never contains "-detail/".
        sourceRefs = pageRefInfo.getRefs()
        pageRefInfo.addRefs(sourceRefs + "-detail/" + getSuffix())
        return pageRefInfo
    }

    /**
     * Left empty because the expose event is sent once by trackExpose in onCreate.
     */
    override fun notifyExposeEvent() {}

    private fun trackExpose(itemName: String?) {
        // The same page ref fills the ref, sub_ref and launch_ref fields.
        val ref = pageRefInfo.getRef()
        val map = HashMap<String, Any?>()
        map["ref"] = ref
        map["sub_ref"] = ref
        map["launch_ref"] = ref
        map["item_type"] = appDetail?.appInfo?.itemType
        map["item_name"] = itemName
        map["launch_source_package"] = pageRefInfo.getCallingPackage()
        map["page_title"] = getOneTrackPageTitle()
        map["package_name"] = appDetail?.appInfo?.packageName

        // This is the same name that appears in the continue-install tip.
        map["related_app_name"] =
            appDetail?.browserBundleAppInfo?.originBundleAppName
        OneTrackAnalyticUtils.trackEvent("expose", map)
    }

}
