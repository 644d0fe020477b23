/*
 * Abstract base for a bottom detail popup that shows one app. In onCreate it reads the launching
 * intent and the app detail from its arguments, sets up referral info and may start an automatic
 * download. In onViewCreated it builds the top, info, download-button and bottom sections in that
 * order, then tries an automatic subscribe and deeplink on the action container. Subclasses supply
 * adjustBrandLayout and initBottomView. The analytics refs strings are built from sourceRefs,
 * which is captured when the page RefInfo is created, or from the arguments' refInfo before that.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailType
import com.xiaomi.appuniverse.business_ui.detail.IDetailButton
import com.xiaomi.appuniverse.business_ui.detail.IDetailFragment
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.detail.component.PermissionsTextView
import com.xiaomi.appuniverse.ui.detail.component.PrivacyPolicyTextView
import com.xiaomi.appuniverse.ui.detail.component.VersionNameTextView
import com.xiaomi.appuniverse.util.Client

import org.json.JSONObject

/**
 * Base fragment of the mini bottom detail popup
 */
abstract class BaseBottomMiniFragment : NativeBaseFragment(), IDetailFragment, IDetailButton {
    /**
     * 底部弹窗创建时传入的intent
     */
    private lateinit var intent: Intent

    /**
     * 详情页数据体
     */
    protected lateinit var appDetail: AppDetailV3

    /**
     * The refs of the page RefInfo before the detail suffix is appended; null until
     * createRefInfoOfPage runs.
     */
    private var sourceRefs: String? = null

    override fun createButtonAnalyticParams() = analyticsParams

    override fun createButtonRefInfo() = pageRefInfo

    override fun getActionContainer(): ActionContainer = requireView().findViewById(R.id.actionContainer)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // intent and appDetail are lateinit, so both must be assigned here before initRefInfo and
        // before any view setup reads them.
        typeSafeArguments.apply {
            intent = getParcelable("intent")
            appDetail = getParcelable("app_detail")
            initRefInfo(this@BaseBottomMiniFragment, appDetail)
            refreshRefInfo(this@BaseBottomMiniFragment, appDetail)

            // Runs after the ref info is initialised and refreshed, so tryAutoDownload sees the
            // updated pageRefInfo.
            tryAutoDownload(appDetail, pageRefInfo)
        }
        addOnBackPressedListener(context())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTopView()
        initInfoView()
        initDownloadButtonView()
        initBottomView()
        // Runs after the init steps above, so initDownloadButtonView has already bound the action
        // container that both auto actions use.
        tryAutoSubscribe(requireView().findViewById<ActionContainer>(R.id.actionContainer), appDetail)
        AppDetailUtils.tryLaunchAutoDeeplink(this, appDetail, requireView().findViewById<ActionContainer>(R.id.actionContainer))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // findViewById returns null when the layout has no player, and the ?. call then skips the
        // release.
        val detailPlayerView = requireView().findViewById<DetailPlayerViewWithCover>(R.id.detailPlayerViewWithCover)
        detailPlayerView?.release()
    }

    override fun getLayoutContentView(parent: ViewGroup?): View? {
        // The layout is looked up through getCachedView using the subclass layout id.
        return getCachedView(getFragmentLayoutId())
    }

    override fun getScreenSize(): JSONObject = getScreenSize(requireView().findViewById<FrameLayout>(R.id.rootView))

    override fun tryTrackPvEvent() {
        // The first call reports a fresh page view; repeatPV is set below, so later calls report
        // repeats.
        NativeAnalyticUtils.trackNativePvEvent(analyticsParams, getIsRepeatPv())
        // Internal ads also get a separate view event.
        if (appDetail.isInternalAd()) {
            DetailTrackUtils.trackViewEvent(this)
        }
        repeatPV = true
    }

    override fun notifyExposeEvent() {
        // do nothing.
    }

    override fun getOneTrackPageTitle() = getDetailType()

    /**
     * External opens use the download ref; otherwise an appId of 42 gives "detail/42", and a null
     * appInfo gives "detail/null".
     */
    override fun getOneTrackRef(): String = if (isFromExternal()) pageRefInfo.downloadRef else "detail/${appDetail.appInfo?.appId}"

    override fun getOneTrackSubRef(): String = oneTrackRef

    /**
     * With sourceRefs "home" and appId 42 this gives "home-detail/42"; pageRefInfo.refs is used
     * while sourceRefs is null.
     */
    override fun getOneTrackRefs(): String = "${sourceRefs ?: pageRefInfo.refs}-detail/${appDetail.appInfo?.appId}"

    /**
     * getSourceRefs falls back to the refInfo argument, because sourceRefs may not be set yet.
     */
    override fun initRefsForPage(savedInstanceState: Bundle?) = "${getSourceRefs()}-detail/${appDetail.appInfo?.appId}"

    override fun createRefInfoOfPage(): RefInfo = createRefInfoOfPage(this, typeSafeArguments).apply {
        // The refs are captured before addRefs appends the detail suffix, so sourceRefs holds the
        // caller's chain without it.
        sourceRefs = refs
        addRefs("$refs-detail/${appDetail.appInfo?.appId}")
    }

    override fun tryRecodeFromRef(onPause: Boolean, onHidden: Boolean) {
        // do nothing
    }

    /**
     * init download button view
     */
    protected open fun initDownloadButtonView() {
        bindButtonFromAppDetail(appDetail)
        initDownloadBtnClickListeners()
    }

    private fun initDownloadBtnClickListeners() {
        val extDeeplink = pageRefInfo.extDeeplink
        // eagerOpen is 0 when an external deeplink exists and -1 otherwise; it is passed on with
        // the intent data and the package name.
        val eagerOpen = if (extDeeplink != null) 0 else -1
        initDownloadBtnClickListeners(extDeeplink, eagerOpen, intent.dataString, appDetail.appInfo?.packageName)
    }

    /**
     * init top view
     */
    protected open fun initTopView() {
        // The brand stub is inflated first because adjustBrandLayout, called at the end, works on
        // its views such as llBrand and brandLogo.
        requireView().findViewById<ViewStub>(R.id.brandViewStub).inflate()
        // Dark mode only swaps the close icon; light mode also shows the top background.
        if (Client.isEnableDarkMode()) {
            requireView().findViewById<ImageView>(R.id.btnClose).setImageResource(R.drawable.detail_ic_close_dark)
        } else {
            requireView().findViewById<ImageView>(R.id.btnClose).setImageResource(R.drawable.detail_ic_close)
            requireView().findViewById<View>(R.id.detailPopupTopBg).visibility = View.VISIBLE
        }
        requireView().findViewById<FrameLayout>(R.id.rootView).setOnClickListener(null)
        requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            // The exit type is recorded on the ref info before back is pressed, so the close path
            // is tagged "close".
            pageRefInfo.addTransmitParam("exit_type", "close")
            context().onBackPressed()
        }

        adjustBrandLayout(appDetail)
    }

    abstract fun adjustBrandLayout(appDetail: AppDetailV3)

    abstract fun initBottomView()

    /**
     * Changes the caller's layout params in place and assigns them back: a 54.55dp brand row, an
     * 18.19dp square logo, 13.82sp name text, a transparent background and a visible divider.
     */
    protected fun adjustBrandLayoutNormal(layoutParams: ViewGroup.LayoutParams, brandLogLayoutParams: ViewGroup.LayoutParams) {
        layoutParams.height = 54.55f.dp2Px()
        requireView().findViewById<LinearLayout>(R.id.llBrand).layoutParams = layoutParams

        brandLogLayoutParams.width = 18.19f.dp2Px()
        brandLogLayoutParams.height = 18.19f.dp2Px()
        requireView().findViewById<ImageView>(R.id.brandLogo).layoutParams = brandLogLayoutParams

        requireView().findViewById<LinearLayout>(R.id.llBrand).setBackgroundColor(Color.TRANSPARENT)
        requireView().findViewById<TextView>(R.id.brandName).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.82f)
        requireView().findViewById<TextView>(R.id.brandName).setTextColor(resources.getColor(R.color.title_text_color))
        requireView().findViewById<LinearLayout>(R.id.llBrand).setPadding(21.82f.dp2Px(), 0, 10.19f.dp2Px(), 0)

        requireView().findViewById<View>(R.id.divider).visibility = View.VISIBLE
    }

    /**
     * init info view
     */
    protected open fun initInfoView() {
        // The version is bound only when appInfo is present.
        appDetail.appInfo?.apply {
            requireView().findViewById<VersionNameTextView>(R.id.tvAppVersion).bindData(this@BaseBottomMiniFragment, versionName)
        }
    }

    protected fun initPrivacyAndPermissionView() {
        // Binds permissions by appId, and the privacy policy with its text and URL from extraData;
        // does nothing when appInfo is null.
        appDetail.appInfo?.apply {
            requireView().findViewById<PermissionsTextView>(R.id.permissions).bindData(this@BaseBottomMiniFragment, appId)
            requireView().findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy).bindData(this@BaseBottomMiniFragment, appId, extraData?.appPrivacy, extraData?.privacyUrl)
        }
    }

    private fun getSourceRefs(): String {
        // Until createRefInfoOfPage sets sourceRefs, the refs come from the refInfo argument.
        return sourceRefs ?: typeSafeArguments.getParcelable<RefInfo>("refInfo").refs
    }

    private fun getDetailType() = DetailType.getPageTitleDetailType(appDetail, 3)
}
