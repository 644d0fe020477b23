/*
 * Shows a bottom dialog for downloading the source file attached to an app detail, which is read
 * from the app_detail argument. onCreate builds the auth manager and ref info. onViewCreated then
 * wires the clicks and binds the icon, name and size, decides which risk and safe-mode tip layouts
 * to inflate, and starts render tracking. bindInfo derives isRiskApp from riskContent before any
 * later step reads it, so that order matters. Tracking refs join the source refs, "-detail/" and
 * either the app id or the fixed refsSuffix.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.detail.IDetailRefInfo
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SourceFileInfo
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.SecurityModeRiskAppInfo
import com.xiaomi.appuniverse.ui.detail.RenderingDurationFrameLayout
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.PISafeModeHelper
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.SecurityAuthManager
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.span.LinkTouchMovementMethod
import com.xiaomi.appuniverse.util.span.TouchableSpan

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Implements IDetailRefInfo so the ref helpers used in onCreate and createRefInfoOfPage can work
 * on this fragment.
 */
class BottomMiniSourceFileFragment : NativeBaseFragment(), IDetailRefInfo {
    /**
     * True only when sourceFileInfo has non-blank riskContent. It is set in bindInfo and then
     * chooses the button text, hides the button in safe mode and skips the verification tips.
     */
    private var isRiskApp = false
    private lateinit var appDetail: AppDetailV3
    private lateinit var mSecurityAuthManager: SecurityAuthManager
    /**
     * A ViewStub can be inflated only once, so this guards riskViewStub against a second inflate.
     * onDestroyView clears it because a recreated view has a fresh stub.
     */
    private var hasInflated = false
    private var hasPISafeModeTipsViewInflated = false
    /**
     * Captured in createRefInfoOfPage. Until then getSourceRefs and getOneTrackRefs fall back to
     * other refs.
     */
    private var sourceRefs: String? = null

    /**
     * Falls back to the refs of the refInfo argument when createRefInfoOfPage has not stored
     * sourceRefs yet.
     */
    private fun getSourceRefs(): String {
        return sourceRefs ?: typeSafeArguments.getParcelable<RefInfo>("refInfo").refs
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here, before the view exists, because initListener hands it to the download button
        // and onDestroy releases it.
        mSecurityAuthManager = SecurityAuthManager(this)
        appDetail = typeSafeArguments.getParcelable("app_detail")
        // app_detail must be read first because both ref calls take appDetail.
        initRefInfo(this, appDetail)
        refreshRefInfo(this, appDetail)
        AppDetailUtils.addOnBackPressedListener(context(), pageRefInfo)
    }

    private fun initListener() {
        val tipsBtn: SourceFileDownloadButton = requireView().findViewById(R.id.btnDownload)
        tipsBtn.setupSecurityAuthManager(mSecurityAuthManager)
        requireView().findViewById<ImageView>(R.id.btnClose)
            .setOnClickListener {
                // Adds exit_type=close to the transmitted params before going back, which sets the
                // close path apart from Cancel.
                pageRefInfo.addTransmitParam(
                    "exit_type",
                    "close"
                )
                context().onBackPressed()
            }
        requireView().findViewById<Button>(R.id.btnCancel)
            .setOnClickListener {
                // Cancel tracks the click with the localized cancel label, then finishes the
                // activity directly instead of going through back handling.
                val cancelText = AppGlobals.getContext().resources.getString(R.string.download_cancel)
                DetailTrackUtils.trackDownloadGuideButtonClick(cancelText, pageRefInfo)
                context().finish()
            }
        // Passes this fragment, the detail, the file-name editor and the page_title param into the
        // button's own click setup.
        requireView().findViewById<SourceFileDownloadButton>(R.id.btnDownload)
            .bindListener(
                this,
                appDetail,
                requireView().findViewById(R.id.editFileName),
                pageRefInfo.getLocalOneTrackParam("page_title")
            )
        // Enters edit mode: the editor becomes visible and focusable, and the static title and the
        // edit icon are hidden.
        requireView().findViewById<ImageView>(R.id.imgEdit).setOnClickListener {
            requireView().findViewById<EditText>(R.id.editFileName).let {
                it.visibility = View.VISIBLE
                it.isFocusable = true
                it.isFocusableInTouchMode = true
            }
            requireView().findViewById<EditText>(R.id.editFileName).requestFocus()
            requireView().findViewById<TextView>(R.id.tvAppTitle).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imgEdit).visibility = View.GONE
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 1005 is handled. A grant of the first permission resumes the download
        // through the button, while a denial or an empty result does nothing.
        if (requestCode == 1005 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requireView().findViewById<SourceFileDownloadButton>(R.id.btnDownload)
                .doDownLoad()
        }
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.fragment_bottom_mini_only_source_file
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()
        bindInfo()
        // initTrackData runs before the deep-link event so that event can read the parent layout's
        // openDmDeeplinkTs.
        requireView().findViewById<RenderingDurationFrameLayout>(R.id.parentLayout)
            .initTrackData(pageRefInfo, isFromExternal(), activity?.intent)
        DetailTrackUtils.trackDeepLinkLoadSuccess(
            requireView().findViewById<RenderingDurationFrameLayout>(
                R.id.parentLayout
            ).openDmDeeplinkTs, pageRefInfo
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the auth manager created in onCreate, on the same lifecycle level.
        mSecurityAuthManager.destroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view and its stubs are gone, so both inflate guards are reset for the next
        // onViewCreated.
        hasInflated = false
        hasPISafeModeTipsViewInflated = false
    }

    private fun bindInfo() {
        val info = appDetail.sourceFileInfo
        // With no sourceFileInfo nothing is bound, isRiskApp stays false and no risk or safe-mode
        // layout is inflated.
        if (info != null) {
            isRiskApp = !info.riskContent.isNullOrBlank()

            val icon = appDetail.thumbnail
            if (icon != null) {
                val sourceApkIcon = appDetail.getSourceApkIcon()
                // The icon is shown only when both the thumbnail and the source APK icon exist,
                // and two dimension resources are passed for its sizes.
                if (sourceApkIcon != null) AppDetailUtils.displayAppIcon(
                    context(),
                    requireView().findViewById(R.id.ivAppIcon),
                    icon,
                    sourceApkIcon,
                    resources.getDimensionPixelSize(R.dimen.px_168),
                    resources.getDimensionPixelSize(R.dimen.px_36)
                )
            }
            val fileName = info.sourceFileName
            if (fileName != null) {
                requireView().findViewById<TextView>(R.id.tvAppTitle).text = fileName
                requireView().findViewById<EditText>(R.id.editFileName)
                    .setText(fileName)
                // After layout, the editor's measured width is written back into its layout
                // params. This fixes the width at the size from the initial name, so later edits
                // do not resize it.
                requireView().findViewById<EditText>(R.id.editFileName)
                    .post {
                        requireView().findViewById<EditText>(R.id.editFileName).layoutParams.width =
                            requireView().findViewById<EditText>(
                                R.id.editFileName
                            ).width
                    }
                // For "game.apk" (lastIndex 7) the selection is 0..4, which covers "game" and
                // leaves the ".apk" extension unselected.
                if (fileName.endsWith(".apk", true)) {
                    requireView().findViewById<EditText>(R.id.editFileName)
                        .setSelection(0, fileName.lastIndex - 3)
                } else {
                    requireView().findViewById<EditText>(R.id.editFileName)
                        .setSelection(0, fileName.lastIndex)
                }
            }
            val fileSize = info.sourceFileSize
            // Size text is set only for a positive size. Null or zero leaves the view as the
            // layout defines it.
            if (fileSize != null && fileSize.toLong() > 0L) {
                requireView().findViewById<TextView>(R.id.tvAppSize)
                    .text = TextUtils.getByteString(fileSize.toLong())

            }

            // 风险文件使用风险下载文案
            requireView()
                .findViewById<SourceFileDownloadButton>(R.id.btnDownload).text =
                if (isRiskApp) resources.getString(R.string.risk_apk_download) else resources.getString(
                    R.string.source_file_download
                )

            // 先检测风险状态，然后ensureRiskLayout一起展示
            ensureRiskLayout(info)

            // Runs after ensureRiskLayout because it may hide the download button for risk apps in
            // safe mode.
            ensurePISafeModeTipsLayout(info)

            // In the elder safe-mode style, the app and file details are also recorded as a risk
            // app on a background task.
            if (appDetail.needShowPISafeModeStyle() && PISafeModeHelper.isSecurityModeElderStyle()) {
                insertPIRiskAppInfo()
            }

            // Verification tips apply only to non-risk files with non-blank text and a nonzero
            // type. Installer support is checked on the IO dispatcher, and the tip and the
            // button's auth type are set only when it is supported.
            if (!isRiskApp) {
                val tips = info.verificationText
                if (!tips.isNullOrBlank() && info.verificationType != 0) {
                    launch {
                        val isSupport = withContext(Dispatchers.IO) {
                            SecurityAuthManager.isInstallerSupport(info.verificationType)
                        }
                        if (isSupport) {
                            requireView().findViewById<TextView>(R.id.tvSecurityAuthTips)
                                .let {
                                    it.text = info.verificationText
                                    it.visibility = View.VISIBLE

                                    requireView().findViewById<SourceFileDownloadButton>(R.id.btnDownload)
                                        .setAuthType(info.verificationType)
                                }
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理物理隔绝模式下，风险Tips的UI展示问题
     */
    private fun ensurePISafeModeTipsLayout(info: SourceFileInfo) {
        // Does nothing unless the detail asks for the safe-mode style. The stub is inflated at
        // most once per view.
        if (appDetail.needShowPISafeModeStyle()) {
            if (!hasPISafeModeTipsViewInflated) {
                val safeModeTipsViewStub: ViewStub =
                    requireView().findViewById(R.id.safeModeTipsViewStub)
                safeModeTipsViewStub.inflate()
                hasPISafeModeTipsViewInflated = true
            }
            // In safe mode a risk file never shows the download button; only the tips text changes
            // between the two styles.
            if (isRiskApp) {
                // 风险应用不展示下载按钮
                requireView().findViewById<SourceFileDownloadButton>(R.id.btnDownload).visibility =
                    View.GONE
                // Elder style falls back to one of two client strings, chosen by whether the MIUI
                // major version is below 13. A non-null server hint from getSafeModeStyleHint
                // takes precedence.
                if (PISafeModeHelper.isSecurityModeElderStyle()) {

                    // 老的展示样式
                    val pi_tips = if (DeviceUtils.getMiuiBigVersionCode() < 13)
                        getString(R.string.pi_safe_mode_tips_elder_download_miui_low_version)
                    else
                        getString(R.string.pi_safe_mode_tips_elder_download)

                    // 风险Tips文案优先使用API返回，没有则使用客户端文案
                    val tvPISafeModeTips =
                        requireView().findViewById<TextView>(R.id.tvPISafeModeTips)
                    tvPISafeModeTips?.let {
                        it.text =
                            appDetail.getSafeModeStyleHint() ?: pi_tips
                    }

                } else {
                    // The newer style keeps the button hidden but sets auth type 2 on it. Tapping
                    // the link span calls performClick on that hidden button, so its listener
                    // still runs the download.
                    requireView()
                        .findViewById<SourceFileDownloadButton>(R.id.btnDownload).setAuthType(2)

                    // 第二版Tips的展示字符串分为两段，前面一段，后面一段可点击的内容
                    val normalColor =
                        AppGlobals.getContext().resources.getColor(R.color.download_guide_app_pi_safe_mode_tips)
                    // Normal and pressed colours use the same resource, so the link does not
                    // change colour while pressed.
                    val pressedColor =
                        AppGlobals.getContext().resources.getColor(R.color.download_guide_app_pi_safe_mode_tips)
                    val safeModeTipsClickListener: TouchableSpan = object : TouchableSpan(
                        normalColor,
                        pressedColor
                    ) {
                        override fun onClick(widget: View) {
                            requireView().findViewById<SourceFileDownloadButton>(R.id.btnDownload)
                                .performClick()
                        }
                    }
                    val tvPISafeModeTips =
                        requireView().findViewById<TextView>(R.id.tvPISafeModeTips)
                    tvPISafeModeTips?.let {
                        // The span receives touches only through this movement method; without it
                        // the clickable part would not react.
                        it.movementMethod = LinkTouchMovementMethod.getInstance()

                    }


                    val tvPISafeModeTips2 =
                        requireView().findViewById<TextView>(R.id.tvPISafeModeTips)
                    tvPISafeModeTips2?.let {
                        it.text = getRiskAppPISafeModeDownloadTips(safeModeTipsClickListener)
                    }
                }
            } else {
                // Non-risk files show only the server hint. With no hint, the inflated tips keep
                // their layout text.
                val tips = appDetail.getSafeModeStyleHint()
                if (tips != null) {
                    requireView().findViewById<TextView>(R.id.tvPISafeModeTips)
                        .let {
                            it.text = tips
                        }
                }
            }
        }
    }


    /**
     * The risk area is inflated when there is a risk title or the file is risky, and each text is
     * shown only when it is non-null.
     */
    private fun ensureRiskLayout(info: SourceFileInfo) {
        if (!info.riskTitle.isNullOrBlank() || isRiskApp) {
            if (!hasInflated) {
                val riskViewStub: ViewStub = requireView().findViewById(R.id.riskViewStub)
                riskViewStub.inflate()
                hasInflated = true
            }

            val riskTitle = info.riskTitle
            riskTitle?.let {
                requireView().findViewById<TextView>(R.id.tvRiskTitle).let {
                    it.visibility = View.VISIBLE
                    it.text = riskTitle
                }
            }

            val riskContent = info.riskContent
            riskContent?.let {
                requireView().findViewById<TextView>(R.id.tvRiskContent).apply {
                    this.visibility = View.VISIBLE
                    this.text = riskContent
                }
            }

            // Outside safe mode a risk file keeps its button, but starts a clickable countdown and
            // sets auth type 2.
            if (!appDetail.needShowPISafeModeStyle() && isRiskApp) {
                // 风险应用
                requireView().findViewById<SourceFileDownloadButton>(R.id.btnDownload)
                    .startClickableCountDown()
                requireView().findViewById<SourceFileDownloadButton>(R.id.btnDownload)
                    .setAuthType(2)
            }
        }
    }

    /**
     * Stores the base refs, then adds the detail refs. For example, base "home" and app id 123
     * give "home-detail/123".
     */
    override fun createRefInfoOfPage(): RefInfo {
        val refInfo = createRefInfoOfPage(this, typeSafeArguments)
        sourceRefs = refInfo.refs
        refInfo.addRefs(sourceRefs + "-detail/" + suffix)
        return refInfo
    }

    /**
     * Uses the app id when appInfo has one, otherwise the constant "sourceFile".
     */
    private val suffix: Any
        get() = appDetail.appInfo?.appId ?: refsSuffix

    /**
     * Goes through getSourceRefs so it works whether or not createRefInfoOfPage has already stored
     * sourceRefs.
     */
    protected override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return (getSourceRefs() + "-detail/" + suffix)
    }

    override fun getOneTrackRef(): String {
        return pageRefInfo.downloadRef
    }

    override fun getOneTrackRefs(): String {
        return (sourceRefs ?: pageRefInfo.refs) + "-detail/" + suffix
    }

    override fun notifyExposeEvent() {
        // 不上报曝光
    }

    /**
     * Ignores both flags and always records the page title as the from-ref.
     */
    override fun tryRecodeFromRef(onPause: Boolean, onHidden: Boolean) {
        FromDataManager.recordFromRef(getOneTrackPageTitle())
    }

    /**
     * repeatPV is set after tracking, so only the first call can report a non-repeat PV.
     */
    override fun tryTrackPvEvent() {
        NativeAnalyticUtils.trackNativePvEvent(analyticsParams, getIsRepeatPv())
        repeatPV = true
    }

    override fun getOneTrackPageTitle(): String {
        return pageTitle
    }

    private val pageTitle: String
        get() {
            // Example: itemType 1, style suffix "a" and risky content give
            // "1_detail_page_bottom_source_file_a_risk". Without appInfo the prefix is empty.
            val prefix: String = appDetail.appInfo?.let { "${it.itemType}_" } ?: ""
            var pageTitle = prefix + (
                    if (this::appDetail.isInitialized && !appDetail.sourceFileDialogStyleSuffix.isNullOrBlank())
                        ("detail_page_bottom_source_file_" + appDetail.sourceFileDialogStyleSuffix) else
                        "detail_page_bottom_source_file"
                    )
            val riskContent: String? = appDetail.sourceFileInfo?.riskContent
            if (!riskContent.isNullOrBlank()) {
                pageTitle += "_risk"
            }
            return pageTitle
        }

    override fun getOneTrackSubRef(): String {
        return oneTrackRef
    }

    override fun getScreenSize(): JSONObject {
        return getScreenSize(requireView().findViewById<RelativeLayout>(R.id.rootView))
    }

    /**
     * Reports the visible size in dp, converted with ResourceUtils.px2dp and rounded. When no part
     * of the view is visible, both values are 0.
     */
    fun getScreenSize(rootView: View): JSONObject {
        val jsonObject = JSONObject()
        val r = Rect()
        if (rootView.getGlobalVisibleRect(r)) {
            jsonObject.put("width", ResourceUtils.px2dp((r.right - r.left).toFloat()).roundToInt())
            jsonObject.put("height", ResourceUtils.px2dp((r.bottom - r.top).toFloat()).roundToInt())
        } else {
            jsonObject.put("width", 0)
            jsonObject.put("height", 0)
        }
        return jsonObject
    }

    companion object {
        const val TAG = "BottomMiniSourceFileFragment"
        const val refsSuffix = "sourceFile"
    }

    /**
     * If the highlight text is not found, the span starts at 0. An end past the last index is
     * clamped to the length. For "Tap here" with highlight "here", the span runs from 4 to 8.
     */
    private fun getRiskAppPISafeModeDownloadTips(span: TouchableSpan): SpannableStringBuilder {
        val content = getString(R.string.pi_safe_mode_tips_download)
        val link = SpannableStringBuilder(content)
        val highlightString = getString(R.string.pi_safe_mode_tips_download_click)
        var highlightStart = link.indexOf(highlightString)
        if (highlightStart < 0 || highlightStart > link.length - 1) {
            highlightStart = 0
        }
        var highlightEnd = highlightStart + highlightString.length
        if (highlightEnd < 0 || highlightEnd > link.length - 1) {
            highlightEnd = link.length
        }
        link.setSpan(span, highlightStart, highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        link.setSpan(
            UnderlineSpan(), highlightStart, highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return link
    }

    private fun insertPIRiskAppInfo() {
        // Runs off the main thread and inserts a record only when the source file URL is
        // non-blank. App fields are copied only when appInfo exists.
        ThreadUtils.runInAsyncTask(Runnable {
            if (appDetail.sourceFileInfo != null && !appDetail.sourceFileInfo!!
                    .sourceFileUrl
                    .isNullOrBlank()
            ) {
                val appInfo = SecurityModeRiskAppInfo()
                if (appDetail.appInfo != null) {
                    appInfo.pkgName = appDetail.appInfo!!.getPackageName()
                    appInfo.appId = appDetail.appInfo!!.getAppId()
                    appInfo.displayName = appDetail.appInfo!!.getDisplayName()
                    appInfo.versionCode = appDetail.appInfo!!.getVersionCode()
                    appInfo.versionName = appDetail.appInfo!!.getVersionName()
                    appInfo.host = appDetail.appInfo!!.getHost()
                    appInfo.iconUrl = appDetail.appInfo!!.getIcon()
                }
                if (appDetail.sourceFileInfo != null) {
                    appInfo.sourceFileName = appDetail.sourceFileInfo!!.sourceFileName
                    appInfo.sourceFileUrl = appDetail.sourceFileInfo!!.sourceFileUrl
                    appInfo.sourceFileSize = appDetail.sourceFileInfo!!
                        .sourceFileSize
                    appInfo.sourceFileHint = appDetail.sourceFileInfo!!
                        .sourceFileHint
                    appInfo.riskContent = appDetail.sourceFileInfo!!
                        .riskContent
                }
                appInfo.referrer = PISafeModeHelper.getCallingPackageName(
                    activity?.callingPackage
                )
                // elapsedRealtime is time since boot, not wall-clock time, so the value resets
                // after a reboot.
                appInfo.updateTime = SystemClock.elapsedRealtime()

                PISafeModeHelper.insertRiskApp(appInfo)
            }
        })
    }

}
