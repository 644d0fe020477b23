/*
 * Shows a web page of recommended apps in a SinglePageWebFragment, with a skip button and an
 * install button, and installs the apps the page reports as selected. The page's selection arrives
 * as JSON through notifyAppsSelectState, which fills selectedApps and relabels the install button.
 * A web view load error or timeout relabels it as a next-page button instead. Either button
 * records a click event and finishes the activity: with RESULT_OK after install or next, and with
 * RESULT_CANCELED after skip. initView must run in onCreate before any callback, because it finds
 * the install button the refresh code writes to and starts it disabled.
 */
package com.xiaomi.appuniverse.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.proxy.BaseProxyActivityWrapper
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.RedirectUrls
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.UriUtils

import java.util.ArrayList

import org.json.JSONObject

@PageSettings(pageTag = "OtaRecommend", needCheckUpdate = false)
class OtaRecommendationListWrapper(activity: ProxyActivity) : BaseProxyActivityWrapper(activity),
    View.OnClickListener {

    /**
     * Built once in init, and handed to the fragment only when a new fragment is created.
     */
    private var url: String
    private var installBtn: TextView? = null
    private var fragment: SinglePageWebFragment? = null
    private val TAG = "OtaRecommend"
    /**
     * Raw JSON entries of the selected apps, each expected to hold an appInfo object and optional
     * extra_params; a matching notification replaces the whole list.
     */
    private val selectedApps: MutableList<JSONObject> = ArrayList()
    /**
     * Changes only the button label and the analytics position; both states end in
     * performOnInstall.
     */
    private var buttonState = BUTTON_STATE.INSTALL_ALL

    enum class BUTTON_STATE {
        INSTALL_ALL, NEXT_PAGE
    }

    init {
        val params = Parameter.getBaseParameters()
        // The base parameters, this timeout entry and supportDarkMode=true are all appended as
        // query parameters to the URL resolved for ota_url.
        params["loadingViewTimeout"] = 10000
        url = RedirectUrls.buildUrl("ota_url")
        url = UriUtils.appendParameters(url, params)
        url = UriUtils.appendParameter(url, "supportDarkMode", true)
    }

    /**
     * 根据 allowGesture 参数设置是否允许全面屏手势与虚拟键
     *
     * @param intent 用于判断是要设置虚拟键盘还是全面屏手势
     */
    private fun initGesturePermission(intent: Intent) {
        // A missing extra yields -1, so only an explicit 1 enables gestures; any other value
        // disables them while the page is shown.
        val mode = intent.getIntExtra("allowGesture", -1)
        Client.enableGestureAndVirtualKey(mActivity, mode == 1)
    }

    private fun initView() {
        val holder = findViewById<View>(R.id.web_fragment)
        val layout = findViewById<LinearLayout>(R.id.ota_layout)
        // With a visible navigation bar outside full-surface mode the layout gets no bottom
        // padding; otherwise it keeps ota_margin_bottom clear at the bottom.
        if (!DeviceUtils.isFullSurfaceMode(mActivity) && DeviceUtils.isNavigationBarShowing(mActivity)) {
            layout.setPadding(0, 0, 0, 0)
        } else {
            layout.setPadding(
                0, 0, 0, resources.getDimension(R.dimen.ota_margin_bottom).toInt()
            )
        }
        //深色模式下的背景颜色
        if (Client.isNightMode()) {
            layout.setBackgroundColor(Color.BLACK)
        }
        val skipBtn = findViewById<TextView>(R.id.btn_ota_recommend_skip)
        installBtn = findViewById(R.id.btn_ota_recommend_install)
        val typeface = Typeface.create("MILanPro_MEDIUM--GB1-4", Typeface.BOLD)
        skipBtn.typeface = typeface
        installBtn?.typeface = typeface

        skipBtn.setOnClickListener(this)
        installBtn?.setOnClickListener(this)

        UIUtils.refreshViewContentColorByMode(skipBtn, R.color.black_80_transparent, R.color.white_70_transparent)
        UIUtils.refreshViewBgByMode(skipBtn, R.drawable.ota_recommend_btn_light_bg, R.drawable.ota_recommend_btn_dark_bg)
        UIUtils.refreshViewBgByMode(
            installBtn, R.drawable.ota_recommend_btn_light_blue_bg, R.drawable.ota_recommend_btn_dark_blue_bg
        )
        UIUtils.refreshViewContentColorByMode(installBtn, R.color.white_100_transparent, R.color.white_90_transparent)

        // Looking the fragment up by TAG first reuses one the fragment manager restored after
        // recreation, so no second web fragment is added. The url and showLoading arguments are
        // set only on a new one.
        fragment = supportFragmentManager.findFragmentByTag(TAG) as? SinglePageWebFragment
        if (fragment == null) {
            val transaction = supportFragmentManager.beginTransaction()
            fragment = SinglePageWebFragment()
            fragment?.also {
                val args = Bundle()
                args.putString("url", url)
                args.putBoolean("showLoading", intent.getBooleanExtra("showLoading", false))
                it.arguments = args
                transaction.add(holder.id, it, TAG)
                transaction.commit()
            }
        }
        // The listener is set on the reused or new fragment alike; a failed or timed-out load
        // switches the button to next page so the user can still leave.
        fragment?.setWebClientListener(object : WebViewClientListener {
            override fun onLoadError(webView: WebView, url: String) {
                refreshInstallBtnView(false)
            }

            override fun onPageFinished(webView: WebView, url: String) {

            }

            override fun onLoadTimeout(webView: WebView, url: String): Boolean {
                refreshInstallBtnView(false)
                return false
            }
        })
        // Stays disabled until refreshInstallBtnView runs, after a selection notice or a load
        // failure.
        installBtn?.setEnabled(false)
    }

    private fun installSelectedApps() {
        Log.d(TAG, "install all selected apps")
        if (selectedApps.isEmpty()) {
            return
        }
        // The try wraps the whole loop, so an exception from one app stops every install after it;
        // entries without appInfo, or whose parse fails, are skipped one at a time.
        try {
            for (app in selectedApps) {
                val appInfoObj = app.optJSONObject("appInfo") ?: continue
                val extraParamsObj = app.optJSONObject("extra_params")
                val appInfo = parseAppInfo(appInfoObj) ?: continue
                val refInfo = RefInfo("otaRecommend", -1).addParamsFromJSON(extraParamsObj)
                InstallChecker.checkAndInstall(appInfo, refInfo, mActivity)
            }
        } catch (e: Exception) {
            Log.d(TAG, e.message, e)
        }
    }

    private fun parseAppInfo(jsonObj: JSONObject): AppInfo? {
        var appInfo: AppInfo? = DataParser.parseAppInfo(jsonObj, null)
        if (appInfo != null) {
            // The icon comes from iconStamp rather than from what DataParser read, and the object
            // returned by AppInfo.cacheOrUpdate is the one handed on.
            appInfo.iconUrl = jsonObj.optString("iconStamp")
            appInfo = AppInfo.cacheOrUpdate(appInfo)
        }
        return appInfo
    }

    /**
     * With an empty selection, as in the next-page state after a load error, this only finishes
     * with RESULT_OK.
     */
    private fun performOnInstall() {
        installSelectedApps()
        mActivity.setResult(Activity.RESULT_OK)
        mActivity.finish()
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
    }

    private fun performOnSkip() {
        mActivity.setResult(Activity.RESULT_CANCELED)
        mActivity.finish()
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
    }

    /**
     * The back key is ignored, so the page closes only through the skip or install button.
     */
    override fun onBackPressed() {}

    /**
     * The work is posted through ThreadUtils.runOnMainThread, so the web view callbacks and the
     * JSON notifier can both call this. Each call also logs a view event for the label it shows
     * and enables the button.
     */
    private fun refreshInstallBtnView(isAppsSelected: Boolean) {
        ThreadUtils.runOnMainThread(object : Runnable {
            override fun run() {
                UIUtils.refreshViewContentColorByMode(installBtn, R.color.white, R.color.ota_recommend_text_enable_color_dark)
                if (isAppsSelected) {
                    buttonState = BUTTON_STATE.INSTALL_ALL
                    installBtn?.text = mActivity.getString(R.string.menu_install_all)
                    trackEventOfOtaRecommend("COUNT_ONLY_VIEW", AnalyticParams.commonParams().apply { addExt("pos", "button_install") })
                } else {
                    buttonState = BUTTON_STATE.NEXT_PAGE
                    installBtn?.text = mActivity.getString(R.string.next_page)
                    trackEventOfOtaRecommend("COUNT_ONLY_VIEW", AnalyticParams.commonParams().apply { addExt("pos", "button_next") })
                }
                installBtn?.isEnabled = true
            }
        })
    }

    /**
     * For {"type":"OTARecommend","selectedApps":[two objects]} the list becomes two entries and
     * the button reads install all. For any other type the previous list is kept.
     */
    fun notifyAppsSelectState(jsonStr: String?) {
        Log.d(TAG, "notifyAppsSelectState \n $jsonStr")
        jsonStr ?: return
        try {
            val jsonObj = JSONObject(jsonStr)
            if (jsonObj["type"] == "OTARecommend") {
                selectedApps.clear()
                val jsonArray = jsonObj.getJSONArray("selectedApps")
                for (i in 0 until jsonArray.length()) {
                    // A non-object element throws after clear, leaving only the entries added
                    // before it.
                    val app = jsonArray[i] as JSONObject
                    selectedApps.add(app)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        } finally {
            // Runs even when parsing fails, so the button is enabled and labeled from whatever
            // selectedApps now holds.
            refreshInstallBtnView(selectedApps.isNotEmpty())
        }

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_ota_recommend_install -> {
                val params = AnalyticParams.commonParams()
                if (buttonState == BUTTON_STATE.INSTALL_ALL) {
                    params.addExt("pos", "button_install")
                } else {
                    params.addExt("pos", "button_next")
                }
                // appNum is the current selection size, which is 0 when next page follows an empty
                // selection.
                params.addExt("appNum", selectedApps.size)
                trackEventOfOtaRecommend("COUNT_ONLY_CLICK", params)
                performOnInstall()
            }
            R.id.btn_ota_recommend_skip -> {
                val params = AnalyticParams.commonParams()
                params.addExt("pos", "button_skip")
                trackEventOfOtaRecommend("COUNT_ONLY_CLICK", params)
                performOnSkip()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ota_recommend_activity)
        UIUtils.setLayoutStable(mActivity, false)
        UIUtils.refreshActivityStatusBarColor(mActivity)
        initView()
        // The result is preset to OK, so only the skip button reports RESULT_CANCELED.
        mActivity.setResult(Activity.RESULT_OK)
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume, because onPause turns gestures and virtual keys back on.
        initGesturePermission(intent)
        trackEventOfOtaRecommend("MARKET_STAT_PV", AnalyticParams.commonParams())
    }

    override fun onPause() {
        super.onPause()
        Client.enableGestureAndVirtualKey(mActivity, true)
    }

    override fun getThemeResId(): Int =
        if (Client.isNightMode()) {
            R.style.Phone_Theme_NoTitle_Dark
        } else R.style.Phone_Theme_NoTitle

    /**
     * Adds the page reference, source package and refs to the given params in place, then sends
     * them under otaRecommendPage.
     */
    private fun trackEventOfOtaRecommend(eventType: String, params: AnalyticParams) {
        params.add("pageRef", mActivity.pageRef)
        params.add("sourcePackage", mActivity.sourcePackage)
        params.add("refs", "otaRecommendPage")

        AnalyticsUtils.trackEvent(eventType, "otaRecommendPage", params)
    }
}
