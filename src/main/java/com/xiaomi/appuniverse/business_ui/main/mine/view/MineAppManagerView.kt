/*
 * A RelativeLayout card that wires four inflated child rows to click handlers once inflation
 * finishes, and reports clicks to analytics through the fragment context supplied at bind time.
 * onFinishInflate finds the rows and attaches their listeners. onBindData later hands in the
 * INativeFragmentContext, which also registers this view for lifecycle callbacks. Click tracking
 * reads that context, so clicks made before any bind send no events. Three rows only show a toast,
 * while the install-history row opens the download history screen after a login check.
 */
package com.xiaomi.appuniverse.business_ui.main.mine.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.MineTrackUtil
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.utils.MarketApi
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.DownloadHistoryActivity
import com.xiaomi.appuniverse.ui.LifeCycleObserverCallback
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.xmsf.account.LoginManager
import org.json.JSONObject
import java.util.HashMap

class MineAppManagerView(context: Context, attributeSet: AttributeSet) : RelativeLayout(context, attributeSet),
    IBindable, INestedAnalyticInterface, LifeCycleObserverCallback, ICompatViewContext {
    /**
     * Resolved once at construction through getActivityContext; the click handlers start
     * activities from this value rather than from the raw constructor context.
     */
    private val activityContext: Context = getActivityContext(context)
    private var mineAppClearView: LinearLayout? = null
    private var mineAppUninstallView: LinearLayout? = null
    private var mineAppHistoryView: LinearLayout? = null
    private var mineSystemAppManagerView: LinearLayout? = null
    /**
     * Filled by setNativeContext; it stays null until the first bind, and while it is null
     * trackClickStat sends nothing.
     */
    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    private var clearPageJumpJson: JSONObject? = null
    private var systemAppJumpJson: JSONObject? = null

    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams> {
        TODO("Not yet implemented")
    }

    /**
     * The data and position arguments are ignored; binding only attaches the context, so rebinding
     * with the same context changes nothing.
     */
    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        setNativeContext(iNativeContext)
    }

    /**
     * initView must run before initEvent, because the listeners are attached through safe calls on
     * the fields initView fills; a row whose id is absent from the layout gets no listener.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
        initEvent()
    }

    private fun initEvent() {
        mineAppClearView?.setOnClickListener {
            MarketApp.showToast("应用视界暂未开放该功能！", Toast.LENGTH_SHORT)
        }
        mineAppUninstallView?.setOnClickListener {
            MarketApp.showToast("应用视界暂未开放该功能！", Toast.LENGTH_SHORT)
            trackClickStat("mineUnusedApps")
        }
        mineAppHistoryView?.setOnClickListener {
            // The history screen opens only from inside the login-check callback, but the click
            // below is tracked right away whether or not that callback runs.
            LoginManager.getManager().checkLoginAction(activityContext as Activity) {
                // The title extra comes from a string resource, so the history screen receives the
                // localized title.
                activityContext.startActivity(Intent(activityContext,DownloadHistoryActivity::class.java) .apply {
                    putExtra("title", activityContext.resources.getString(R.string.mine_install_record_title)) })
            }
            trackClickStat("mineInstallHistoryClick")
        }
        // Unlike the uninstall row, tracking here runs before the toast; both calls happen on
        // every click.
        mineSystemAppManagerView?.setOnClickListener {
            trackClickStat("mineSystemAppManager")
            MarketApp.showToast("应用视界暂未开放该功能！", Toast.LENGTH_SHORT)
        }
    }

    private fun initView() {
        mineAppClearView = findViewById(R.id.mine_app_clear)
        mineAppUninstallView = findViewById(R.id.mine_app_delete)
        mineAppHistoryView = findViewById(R.id.mine_app_install_history)
        mineSystemAppManagerView = findViewById(R.id.mine_app_manager)
    }

    private fun jumpActivity(intent: Intent?) {
        intent?.putExtra("ref", "mine")
        activityContext.startActivity(intent)
    }

    private fun loadMiuiClearPage() {
        if (clearPageJumpJson == null) {
            clearPageJumpJson = JSONObject().apply {
                put("title", activityContext.resources.getString(R.string.mine_phone_gar_clear))
                put("url", "file://cleanpage.html?show_sicon=false&show_dicon=false&n_support_translucent=false")
            }
        }
        MarketApi.loadPage(clearPageJumpJson, activityContext)
    }

    private fun loadMiuiAppPage() {
        if (systemAppJumpJson == null) {
            systemAppJumpJson = JSONObject().apply {
                put("title", activityContext.resources.getString(R.string.system_app_entrance))
                put("url", "file://appset-detail.html?appsetId=4530&n_support_translucent=false")
                put("actionBarStyle", JSONObject().apply {
                    put("hide", true)
                })
            }
        }
        MarketApi.loadPage(systemAppJumpJson, activityContext)
    }

    private fun logCleanIntentError() {
        Log.e(TAG, "can not found clean intent")
    }

    /**
     * Prevents double registration: the same context returns early, and otherwise this view is
     * removed from the previous context's uiContext before being added to the new one, so at most
     * one context holds it.
     */
    fun setNativeContext(nativeContext: INativeFragmentContext<BaseFragment>) {
        if (this.iNativeContext == nativeContext) return
        this.iNativeContext?.uiContext?.removeLifeCycleCallback(this)
        this.iNativeContext = nativeContext
        nativeContext.uiContext.addLifeCycleCallback(this)
    }

    /**
     * Sends two events per click, and only when both the context and its analyticsParams are
     * non-null. The first is a count-only event keyed by eventName. The second is a OneTrack click
     * with item_name set to eventName and card_title fixed to "middle_bar". For example, tapping
     * the install-history row with a bound context sends "mineInstallHistoryClick" to both.
     */
    private fun trackClickStat(eventName: String) {
        iNativeContext?.analyticsParams?.let {
            AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", eventName, it)
            if (iNativeContext!= null) {
                MineTrackUtil.trackOneTrackClick(
                    iNativeContext!!,
                    HashMap<String, Any?>().apply {
                        put(
                            "item_name",
                            eventName
                        )
                        put(
                            "card_title",
                            "middle_bar"
                        )
                    })
            }
        }
    }

    companion object {
        private const val TAG = "MineAppManagerView"
    }
}
