/*
 * Hosts a web reverse-ad page. onCreate reads a WebReverseAdUriInfo from the intent, folds the
 * URL's query parameters into style extras and flags on that info, and builds a data manager. It
 * then checks the URL for the reverse-ad host and checks the user agreement. On success it
 * pre-requests data, installs a full-screen FrameLayout and adds a WebReverseAdFragment carrying
 * the parsed info; otherwise it finishes. renderingTrackInfo collects timestamps from construction
 * through first frame, and these feed the rendering and cancel tracking.
 */
package com.xiaomi.appuniverse.reverse_ad.page

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.model.BroadcastSender
import com.xiaomi.appuniverse.reverse_ad.ReverseAdTrackUtils
import com.xiaomi.appuniverse.reverse_ad.data.WebReverseAdTimeCostInfo
import com.xiaomi.appuniverse.reverse_ad.data.WebReverseAdUriInfo
import com.xiaomi.appuniverse.reverse_ad.data.manager.WebReverseAdDataManagerWrapper
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.StatusBarConfigable
import com.xiaomi.appuniverse.ui.WindowFirstDrawListener
import com.xiaomi.appuniverse.util.ActivityLeakFixer
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.isJsInterfaceAllowed
import com.xiaomi.appuniverse.util.UserAgreement
import org.json.JSONObject

/**
 * initPageSetting reads these settings back by reflection, and onCreatePageSettings returns them.
 */
@PageSettings(pageTag = "webReverseAd", needShowAppInstallNotification = true, needCheckUpdate = false)
class WebReverseAdActivity : BaseActivity(), StatusBarConfigable {
    companion object {
        private const val TAG = "WebReverseAdActivity"
    }

    /**
     * Assigned by parseUriInfo at the start of onCreate; every member that reads it needs that
     * step to have run first.
     */
    private lateinit var adUriInfo: WebReverseAdUriInfo
    /**
     * Set only after the fragment transaction is committed. On a failed launch it stays null, so
     * refreshData and setStatusBarPadding do nothing and the referer falls back to the page tag.
     */
    private var launchFragment: WebReverseAdFragment? = null
    /**
     * Set when checkCTA opens the agreement screen and cleared by the next startActivityForResult,
     * so only that one launch gets the calling package transferred.
     */
    private var isStartCtaActivity = false
    private lateinit var pageSettings: PageSettings
    var reverseAdDataManager: WebReverseAdDataManagerWrapper? = null
        private set
    /**
     * Assigned only on the valid-launch path of onCreate.
     */
    private lateinit var rootView: View
    /**
     * Created with the instance, so the init block can record timestamps before onCreate runs.
     */
    val renderingTrackInfo = WebReverseAdTimeCostInfo()

    init {
        renderingTrackInfo.recordActivityCreateTs()
        addFirstDrawListener(object : WindowFirstDrawListener {
            override fun onFirstDraw() {
                renderingTrackInfo.recordPageFirstFrameVisibleTs()
            }
        })
    }

    /**
     * Check if user has agreed to the CTA
     *
     * @return true if user has signed the CTA
     */
    private fun checkCTA(): Boolean {
        // When the agreement is missing, the activity's own intent is tagged and handed to the
        // agreement launcher, and false is returned so the page is not built.
        val hasCta = UserAgreement.allowConnectNetwork()
        if (!hasCta) {
            isStartCtaActivity = true
            BroadcastSender.sendWhenCTACalled(callingPackage)
            intent.putExtra("prePageTag", "reverseAdPage")

            UserAgreement.launchUserAgreementActivity(this, intent, 0, true)
        }

        return hasCta
    }

    private fun checkLaunchParams(): Boolean {
        // Only the "h5.reverse.ad" host is checked against the JS-interface rule; any other host
        // passes.
        return when (adUriInfo.host) {
            "h5.reverse.ad" -> {
                isJsInterfaceAllowed(adUriInfo.url)
            }
            else -> true
        }
    }

    private fun checkValidLaunch(): Boolean {
        // Runs before the agreement check, so a rejected URL never opens the agreement screen.
        if (!checkLaunchParams()) return false

        if (!checkCTA()) {
            // A null reverseAdId is recorded as an empty string.
            ReverseAdTrackUtils.saveCtaTrackInfo("cta_called", true, adUriInfo.reverseAdId ?: "")
            Log.i(TAG, "checkValidLaunch failed cta=false")
            return false
        }

        return true
    }

    private fun createReverseAdFragment(): WebReverseAdFragment {
        val fragment = WebReverseAdFragment()
        val args = Bundle()
        // The fragment receives the same info object, including flags already set from the URL
        // parameters.
        args.putParcelable("adUriInfo", adUriInfo)
        fragment.arguments = args
        return fragment
    }

    private fun getLayoutRootView(): FrameLayout {
        val layout = FrameLayout(this)
        layout.layoutParams =
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // The fragment transaction addresses this container by id, so a generated id is required.
        layout.id = View.generateViewId()

        return layout
    }

    private fun initDataManager() {
        reverseAdDataManager = WebReverseAdDataManagerWrapper(adUriInfo)
    }

    private fun initPageSetting() {
        pageSettings = this::class.java.getAnnotation(PageSettings::class.java)
    }

    private fun launchPage(): Boolean {
        return try {
            // An invalid scheme returns false without touching the fragment manager; onCreate then
            // tracks "launch_error" and finishes.
            if (adUriInfo.isValidScheme()) {
                val fragment = createReverseAdFragment()
                supportFragmentManager.beginTransaction().apply {
                    add(rootView.id, fragment, "h5.reverse.ad")
                    commit()
                }
                launchFragment = fragment
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.i(TAG, "launchPage error=${e.message}")
            false
        }
    }

    private fun parseUriInfo() {
        // A parcelable extra takes precedence; the intent's data URI is used only when the extra
        // is absent.
        adUriInfo = intent.getParcelableExtra("adUriInfo")
                ?: WebReverseAdUriInfo(intent.data)

        parseUrlStyleParams()
    }

    private fun parseUrlStyleParams() {
        // Without a URL there are no query parameters to parse, and the style extras are left as
        // they are.
        if (adUriInfo.url.isNullOrEmpty()) return

        intent?.let {
            val statusBarObject = JSONObject()
            val navigationBarObject = JSONObject()
            val actionBarObject = JSONObject()

            try {
                Uri.parse(adUriInfo.url)?.let { uri ->
                    uri.queryParameterNames?.forEach { key ->
                        when {
                            // Keys are routed by prefix with the prefix stripped. For example,
                            // ?s_color=white&n_color=black&a_hide=true yields status
                            // {"color":"white"}, navigation {"color":"black"} and action
                            // {"hide":"true"}. The prefix checks are case-sensitive, while the
                            // later equals checks ignore case.
                            key.startsWith("s_") -> statusBarObject.put(key.substring(2), uri.getQueryParameter(key))
                            // n_support_translucent would match the "n_" prefix, so it is excluded
                            // here and handled by its own branch below.
                            key.startsWith("n_") && !key.equals("n_support_translucent", true) -> navigationBarObject.put(key.substring(2), uri.getQueryParameter(key))
                            key.startsWith("a_") -> actionBarObject.put(key.substring(2), uri.getQueryParameter(key))
                            key.equals("show_sicon", true) -> it.putExtra("show_sicon", uri.getQueryParameter(key))
                            key.equals("show_dicon", true) -> it.putExtra("show_dicon", uri.getQueryParameter(key))
                            key.equals("show_ricon", true) -> it.putExtra("show_ricon", uri.getQueryParameter(key))
                            // String.toBoolean is true only for "true" in any case; any other
                            // value, or a missing one, gives false.
                            key.equals("n_support_translucent", true) -> adUriInfo.supportTranslucent =
                                try {
                                    (uri.getQueryParameter(key) ?: "false").toBoolean()
                                } catch (e: Exception) {
                                    Log.i(TAG, "parsing supportTranslucent error=${e.message}")
                                    false
                                }
                            // Matched case-sensitively. A value such as "5s" throws
                            // NumberFormatException and becomes -1, as does a missing value.
                            key == "loadingViewTimeout" -> adUriInfo.maxLoadingTime =
                                try {
                                    (uri.getQueryParameter(key) ?: "-1").toInt()
                                } catch (e: Exception) {
                                    Log.i(TAG, "parsing maxLoadingTime error=${e.message}")
                                    -1
                                }
                        }
                    }
                }
            } catch (e: Exception) {
                // Keys handled before an exception keep their effects; the merge steps below still
                // run.
                Log.e(TAG, "parsing style params from URL error=${e.message}")
            }

            // Inside apply the receiver is the existing extra. URL-derived JSON is written only
            // when that extra is null or empty and at least one prefixed key was found, so
            // explicit extras win.
            it.getStringExtra("statusBarStyle").apply {
                if (isNullOrEmpty() && statusBarObject.length() > 0) {
                    it.putExtra("statusBarStyle", statusBarObject.toString())
                }
            }
            it.getStringExtra("navigationBarStyle").apply {
                if (isNullOrEmpty() && navigationBarObject.length() > 0) {
                    it.putExtra("navigationBarStyle", navigationBarObject.toString())
                }
            }
            it.getStringExtra("actionBarStyle").apply {
                if (isNullOrEmpty() && actionBarObject.length() > 0) {
                    it.putExtra("actionBarStyle", actionBarObject.toString())

                    //  has action bar unless hidden
                    adUriInfo.needActionBar = !actionBarObject.optBoolean("hide", false)
                }
            }
        }
    }

    private fun preRequest() {
        reverseAdDataManager?.preRequestData(this)
    }

    private fun trackOpenReverseAdCancel() {
        // Once the webview page has finished, leaving is not counted as a rendering cancel.
        if (renderingTrackInfo.isWebviewPageFinished()) {
            return
        }
        ReverseAdTrackUtils.trackOpenReverseAd(
            "rendering_cancel",
            isColdStart,
            adUriInfo,
            ReverseAdTrackUtils.getReverseAdPageEventMap(reverseAdDataManager, adUriInfo)
        )
    }

    override fun applyActionBarTheme() {
        // The theme must be set before the base implementation applies its own action-bar
        // handling.
        if (adUriInfo.needActionBar) {
            setTheme(R.style.HasActionBar)
        }
        super.applyActionBarTheme()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Settings, launch info and data manager are prepared before super.onCreate, so the base
        // class and the overrides that read adUriInfo see them.
        initPageSetting()
        parseUriInfo()
        initDataManager()

        if (!checkValidLaunch()) {
            Log.i(TAG, "open ReverseAd failed invalid launch")
            // Android requires super.onCreate even when the activity finishes at once.
            super.onCreate(savedInstanceState)
            finish()
        } else {
            // Starts the data request before the base setup and layout run.
            preRequest()
            super.onCreate(savedInstanceState)
            rootView = getLayoutRootView()
            setContentView(rootView)
            addFinalNoBlockBackListener(object : BaseActivity.OnBackListener {
                override fun onBackPressed(): Boolean {
                    // On back, a cancel event is tracked unless the page has already finished
                    // loading.
                    trackOpenReverseAdCancel()
                    return true
                }
            })

            if (!launchPage()) {
                Log.i(TAG, "open ReverseAd failed")
                ReverseAdTrackUtils.trackOpenReverseAd(
                    "launch_error",
                    isColdStart,
                    adUriInfo,
                    HashMap()
                )
                finish()
            } else {
                // Agreement tracking is sent only after the fragment has been added.
                ReverseAdTrackUtils.trackCtaTrackInfo()
            }
        }
    }

    override fun onCreateActivityReferer(): String {
        // Uses the fragment's page tag when it is non-empty, otherwise the activity's own tag.
        return launchFragment?.pageTag?.takeIf { it.isNotEmpty() } ?: super.getPageTag()
    }

    override fun onCreatePageSettings(): PageSettings {
        return pageSettings
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityLeakFixer.unbindDrawables(this)
    }

    override fun refreshData() {
        // The isAdded check keeps a fragment that is not attached from refreshing.
        if (launchFragment != null && launchFragment!!.isAdded) {
            launchFragment!!.refreshData()
        }
    }

    override fun setStatusBarPadding(isEnabled: Boolean) {
        launchFragment?.setStatusBarPadding(isEnabled)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (isStartCtaActivity) {
            isStartCtaActivity = false
            // The calling package is copied into the agreement screen's intent because it is
            // started on this activity's behalf.
            transferCallingPackage(intent)
        }
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun supportTranslucentNavigation() = adUriInfo.supportTranslucent

    fun trackRenderingInfo(requestResult: String) {
        // The event map and the durations are computed on a background task, so the caller's
        // thread is not blocked.
        ThreadUtils.runInAsyncTask {
            val map = ReverseAdTrackUtils.getReverseAdPageEventMap(reverseAdDataManager, adUriInfo)
            // Durations are derived from the recorded timestamps just before the rendering event
            // is sent.
            renderingTrackInfo.initRenderingDuration(isColdStart)
            ReverseAdTrackUtils.trackWebReverseAdRendering(
                requestResult,
                renderingTrackInfo,
                isColdStart,
                adUriInfo,
                map
            )
        }
    }
}
