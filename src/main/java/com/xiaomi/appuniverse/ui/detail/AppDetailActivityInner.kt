/*
 * Hosts the app detail screen and swaps fragments into the window's content view as the detail
 * listener callbacks arrive, choosing a full detail fragment or a pre-detail fragment by detail
 * type. Theme and action bar are chosen from the detail type before the base setup runs, and
 * detail views are preloaded during creation and stopped on destroy. Back handling and the
 * promote-download check both read the current fragment's "app_detail" argument, so they only act
 * once a fragment carrying an AppDetailV3 has been committed. A shared entry timestamp is written
 * on creation only while it still holds -1.
 */
package com.xiaomi.appuniverse.ui.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils

import androidx.fragment.app.Fragment

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallManager
import com.xiaomi.appuniverse.business_core.subscribe.NotificationAutoSubscribeUtils
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailType
import com.xiaomi.appuniverse.business_ui.detail.tryShowLibraryMissingDialog
import com.xiaomi.appuniverse.business_ui.directmail.DirectMailUtil
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.utils.DetailComponentViewPreloader
import com.xiaomi.appuniverse.data.ActiveAppManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.BroadcastSender
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.ActivityLeakFixer
import com.xiaomi.appuniverse.util.ActivityUtil
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log

@PageSettings(needCheckUpdate = false, pageTag = "detail")
open class AppDetailActivityInner : BaseDetailActivity(), AppDetailV2Listener {
    companion object {
        const val TAG = "AppDetailActivity"
        /**
         * -1 marks "not recorded"; onCreate writes the current time only while the value is -1, so
         * the first detail entry keeps its time until something resets it.
         */
        var enterDetailTime = -1L
        @JvmStatic
        fun getAppDetailIntent(context: Context): Intent {
            val intent = Intent(context, AppDetailActivityInner::class.java)
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context such as an application or service.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return AppDetailUtils.appendLoadingTimeIfNeeded(intent)
        }
    }

    val detailViewPreloader = DetailComponentViewPreloader()

    /**
     * Empty until onCreate fills it from the auto-subscribe utility.
     */
    var canAutoSubscribePackage: String = ""

    override fun applyActionBarTheme() {
        // The action-bar style is applied before delegating, so the base class sets up on top of
        // it. Otherwise the inherited no-title theme stays in effect.
        if (DetailType.isThirdPartDetailType() || needActionBar()
        ) {
            setTheme(R.style.HasActionBar)
        }

        super.applyActionBarTheme()
    }

    /**
     * 第三方带返回参数进入且不要求返回原媒体时，返回到首页
     */
    override fun defaultOnBackPressed(): Boolean {
        // A back target derived here never overrides one that already has a url.
        if (backConfig == null || TextUtils.isEmpty(backConfig!!.url)) {
            // callingPackage is null unless the activity was started for a result, and a null
            // never equals packageName, so such launches also count as third-party.
            val isThirdPartyCall = !TextUtils.equals(callingPackage, packageName)
            val isHasBackParams = ExtraParser.getBooleanFromIntent(intent, "back", false)
            val backNeedH5LoadPage = ExtraParser.getBooleanFromIntent(intent, "backNeedH5LoadPage", false)
            if (isHasBackParams && isThirdPartyCall && !backNeedH5LoadPage
            ) {
                val fragment: Fragment? = fragment
                // Any missing link in this chain, such as no fragment, no argument or no style
                // data, yields null.
                var returnOrigMedia = (fragment?.arguments?.getParcelable<Parcelable>(
                    "app_detail") as? AppDetailV3)?.dmGrantResult?.styleInfoCheck?.data?.returnOrigMedia
                Log.i(TAG, "The returnOrigMedia value is $returnOrigMedia")
                // Only an explicit false redirects to the home deep link; null leaves the default
                // back behaviour.
                if (returnOrigMedia == false) {
                    backConfig = BaseActivity.BackConfig().apply {
                        url = "miappuniverse://home"
                        needTaskRoot = ActiveAppManager.isInSelfTask()
                    }
                }
            }
        }
        return super.defaultOnBackPressed()
    }

    fun getFragment(): Fragment? {
        return fragment
    }

    override fun initParams(): Bundle {
        val params = super.initParams()
        refInfo?.let {
            it.setNeedAutoShowBrief(intent.getBooleanExtra("extra_detail_auto_show_brife", false))
            it.addTransmitParam(
                "isDpLinkFromOperate",
                intent.getStringExtra("isDpLinkFromOperate")
            )
        }
        // Uses the freshly built params to decide whether to show the missing-library dialog
        // before they are returned.
        tryShowLibraryMissingDialog(
            this,
            params
        )
        return params
    }

    /**
     * 详情页内切换到指定子标签
     */
    override fun loadInnerTabPage(
        pageTag: String?,
        subPageTag: String?
    ) {
        fragment?.run {
            // Other fragment types ignore the request, and only pageTag is forwarded.
            if (this is AppDetailFragmentV2) {
                handleSelectedSubTag(pageTag)
            }
        }
    }

    open fun needActionBar(): Boolean {
        return detailType == DetailType.NATIVE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Themes must be applied before super.onCreate to affect the window; the direct-post
        // subclass gets the translucent variants.
        if (this is AppDetailActivityDirectPost) {
            DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme_NoTitle_Translucent, R.style.Phone_Theme_NoTitle_Dark_Translucent)
        } else {
            DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme_NoTitle, R.style.Phone_Theme_NoTitle_Dark)
        }
        //预加载
        detailViewPreloader.preloadView(this)
        // Runs before super.onCreate, so the older instance of this same class is closed before
        // the new one sets up.
        ActivityUtil.tryFinishOldActivity(this::class.java)
        super.onCreate(savedInstanceState)
        addFinalNoBlockBackListener(object : BaseActivity.OnBackListener {
            override fun onBackPressed(): Boolean {
                val fromExternal = isFromExternal()
                // Reports a cancelled render on back, passing whether the launch came from outside
                // the app.
                RenderingDurationFrameLayout.trackCancelIfNeeded(fromExternal, refInfo, intent)
                return true
            }
        })
        if (enterDetailTime == -1L) {
            enterDetailTime = System.currentTimeMillis()
        }
        canAutoSubscribePackage = NotificationAutoSubscribeUtils.getAutoSubscribePackageAfterDetail()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the view preloading started in onCreate.
        detailViewPreloader.stopPreload()
        BroadcastSender.MiniCard.sendWhenCardClosed(pkgName, appId, callingPackage, "detailPage")

        ActivityLeakFixer.unbindDrawables(this)
    }

    override fun showAppDetailV2(
        appDetail: AppDetail?,
        preFragment: AppDetailPreFragmentV2?
    ) {
        val fragmentManager = supportFragmentManager
        commitFragment(fragmentManager, getDetailFragment(appDetail))
    }

    override fun showDetailFragment(
        detailType: DetailType,
        appDetail: AppDetailV3
    ) {
        if (TextUtils.isEmpty(appId)) {
            // Fills appId from the response only when the launch supplied none; a null id becomes
            // an empty string.
            appId = appDetail.appInfo?.appId?.toString() ?: ""
        }
        // For example, V4 or PERSONALIZATION builds the full detail fragment from appDetail, while
        // NATIVE or any other type shows the pre-detail fragment instead.
        val fragment = when (detailType) {
            DetailType.V3, DetailType.V4,
            DetailType.PERSONALIZATION, DetailType.GAME_PERSONALIZATION -> getDetailFragment(
                detailType,
                appDetail
            )

            else -> {
                getDetailPreFragmentV2()
            }
        }
        val fragmentManager = supportFragmentManager
        commitFragment(fragmentManager, fragment)
    }

    override fun showPreAppDetailV2() {
        val fragmentManager = supportFragmentManager
        commitFragment(fragmentManager, getDetailPreFragmentV2())
    }

    /**
     * 判断支持直接提升下载, 设置能否显示提升下载Dialog
     * @return true:支持, false:不支持
     */
    override fun supportShowPromoteDownloadDialog(): Boolean {
        // Without direct-mail support on this intent, the dialog is never offered.
        if (!DirectMailUtil.supportDirectMail(intent)) {
            return false
        }

        val app = fragment?.arguments?.getParcelable<Parcelable>(
            "app_detail"
        ) as? AppDetailV3
        var supportShowPromoteDownload = false
        app?.let {
            val promoteDownload = it.dmGrantResult?.promoteDownloadCheck?.data?.promoteDownload
            // 正在安装或已有下载记录时不显示
            val isDownloading = InstallManager.getManager().isProcessing(it.appInfo?.packageName) ||
                    DownloadInstallInfo.get(it.appInfo?.packageName) != null
            // All four must hold: not a subscribe app, promoteDownload explicitly true, no install
            // in progress or download record, and not installed locally. Example: promoteDownload
            // true but the package already installed gives false.
            if (!it.isSubscribeApp() && promoteDownload == true && !isDownloading &&
                !LocalAppManager.getManager().isInstalled(it.appInfo?.packageName, true)
            ) {
                supportShowPromoteDownload = true
            }
        }

        return supportShowPromoteDownload
    }

    override fun getEntranceType(): String {
        return "detail"
    }

    /**
     * Fragments are placed directly in the window's root content view rather than in a layout
     * container.
     */
    override fun getFragmentContentId() = android.R.id.content

    override fun needPostBackDmStatus(): Boolean {
        return false
    }
}
