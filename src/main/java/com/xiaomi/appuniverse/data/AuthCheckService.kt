/*
 * Handles each start command by fetching app detail for the incoming intent and then showing a
 * float card, opening a fallback link or opening the full detail page. The flow is onStartCommand
 * to initData, which builds a new view model and refInfo, to authCheck. authCheck runs the fetch
 * on IO inside a main-thread coroutine, updates tracking params and refInfo, then branches on the
 * detail's layout type. appDetail and refInfo are shared fields written along this path and read
 * by callNewFloatCard. The service stops itself on a start intent without extras and when
 * onWindowDismissed is called.
 */
package com.xiaomi.appuniverse.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import androidx.annotation.VisibleForTesting
import com.xiaomi.appuniverse.business_ui.detail.AppDetailABTest
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailType
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.service.ForegroundService
import com.xiaomi.appuniverse.service.OverlayService
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.ui.floatminicard.AuthServiceViewModel
import com.xiaomi.appuniverse.ui.floatminicard.FloatWindowManager
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.UriUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * For check auth. It will request the check auth result API and show a floatCard for user notification.
 */
class AuthCheckService : ForegroundService(), FloatWindowManager.WindowDismissListener {

    /**
     * Set in initData on every start, so it is only usable after a start command that carried
     * extras; both launch helpers read pkgName, refInfo and callerPackage from it.
     */
    private lateinit var viewModel: AuthServiceViewModel

    var refInfo: RefInfo? = null
    var appDetail: AppDetailV3? = null

    private fun authCheck(intent: Intent) {
        // The coroutine runs on Main, so the tracking updates and startActivity calls after
        // withContext run on the main thread while only the fetch runs on IO.
        GlobalScope.launch(Dispatchers.Main) {
            appDetail = withContext(Dispatchers.IO) {
                viewModel.fetchData(intent)
            }
            val isExternal = ExtraParser.getBooleanFromIntent(intent, "external", false)
            // When the fetch yields null, every step in this block is skipped.
            appDetail?.let {
                AppDetailABTest.tryMergeDmGrantResultWithExpInfo(it, isExternal, intent)
                it.expId?.let { expId ->
                    OneTrackParams.addUseExpId(expId)
                }
                it.launchSourceType?.let { sourceType -> OneTrackParams.Companion.AppCommonParams.launchSourceType = sourceType }
            }
            refInfo?.apply {
                val baseSourceOneTrackParams = appDetail?.baseSourceOneTrackParams
                // page_title is added only when the detail has a tracking map, and that map is
                // then handed to refInfo; internal ads also refresh refInfo from the app info.
                baseSourceOneTrackParams?.put("page_title",
                    DetailType.getPageTitleDetailType(appDetail, 5)
                )
                addLocalOneTrackParams(baseSourceOneTrackParams)
                appDetail?.let { detail ->
                    if (detail.isInternalAd()) {
                        detail.appInfo?.run { AppDetailUtils.refreshRefInfo(this@apply, this) }
                    }
                }
            }

            // FLOAT opens the float card; V2 with a non-empty fallback URL that passes the
            // detail-URI check opens that URL; any other case opens the v2 detail page.
            val layoutType = DetailType.getDetailType(appDetail?.layoutType)
            if (layoutType == DetailType.FLOAT) {
                callNewFloatCard(intent)
            } else {
                val checkCode = appDetail?.dmGrantResult?.styleInfoCheck?.checkCode
                Log.i(TAG, "Auth Failed! checkCode: $checkCode" + ",layoutType: $layoutType")
                val fallbackUrl = appDetail?.dmGrantResult?.styleInfoCheck?.data?.fallbackUrl
                if (layoutType == DetailType.V2 && !fallbackUrl.isNullOrEmpty() && UriUtils.isDetailUriValid(fallbackUrl)) {
                    val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).apply {
                        // A service is not an activity, so NEW_TASK is needed to start an activity
                        // from here.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(fallbackIntent)
                } else {
                    callV2Fragment(intent)
                }
            }
        }
    }

    /**
     * Joins tag names with commas and drops the trailing comma with substring, so tags A and B
     * give "A,B"; a null or empty list gives "".
     */
    private fun getTags(appTags: List<AppTagBean>?): String {
        if (!CollectionUtils.isEmpty(appTags)) {
            val sb = StringBuilder()
            for (appTagBean in appTags!!) {
                sb.append(appTagBean.tagName)
                sb.append(",")
            }
            return sb.substring(0, sb.length - 1)
        }
        return ""
    }

    /**
     * Starts the overlay service that shows the float card for the checked app.
     */
    @VisibleForTesting
    internal fun callNewFloatCard(intent: Intent) {
        // A copy of the incoming intent aimed at OverlayService, so its original extras travel
        // along with the bundle added below.
        val serviceIntent = getAuthCheckServiceIntent(this, intent)
        val bundle = Bundle()
        // Falls back to position 1 when the intent has no overlayPosition extra.
        val pos = ExtraParser.getIntFromIntent(intent, "overlayPosition", 1)
        val appId = appDetail?.appInfo?.appId
        // Without an app id no overlay is started; only a log line records the package name.
        if (appId == null) {
            Log.i(TAG, "app is not record, packageName is ${viewModel.pkgName}")
            return
        }
        if (appDetail != null) {
            bundle.putString("packageName", viewModel.pkgName)
            bundle.putParcelable("refInfo", viewModel.refInfo)
            bundle.putInt("overlayPosition", pos)
            bundle.putParcelable("app_detail", appDetail)
            serviceIntent.putExtras(bundle)
            // Failures from startService are logged and not rethrown.
            try {
                startService(serviceIntent)
            } catch (ex: Exception) {
                Log.e(TAG, "call float card failed: ", ex)
            }
        }
    }

    private fun initData(intent: Intent) {
        // A new view model on each start, so a later start command replaces the state left by an
        // earlier one.
        viewModel = AuthServiceViewModel()
        refInfo = viewModel.initRefInfo(intent)
        authCheck(intent)
    }

    /**
     * The function that calls the v2 app detail page.
     */
    internal fun callV2Fragment(intent: Intent) {
        // Built from the OverlayService copy and then pointed at the detail activity, so it keeps
        // every extra of the original intent.
        val newIntent: Intent = getAuthCheckServiceIntent(this, intent)
        //x-as target activity package name && class name
        newIntent.setClass(this, AppDetailActivityInner::class.java)
        //x-as target activity flags
        newIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        // NEW_TASK is added only when the caller did not set the back extra; CLEAR_TOP is added in
        // both cases.
        val isBackProcess = ExtraParser.getBooleanFromIntent(newIntent, "back", false)
        if (!isBackProcess) {
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        newIntent.putExtra("hasAuthenticateFailed", true)
        val hash = this.hashCode()
        // Hands this service's hash code and the caller package from the view model to
        // BaseActivity along with the intent.
        BaseActivity.transferCallingPackage(newIntent, hash, viewModel.callerPackage)
        startActivity(newIntent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_NOT_STICKY on both paths means the system does not restart the service with a null
        // intent after killing it.
        if (intent == null || intent.extras == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        initData(intent)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onWindowDismissed() {
        stopSelf()
    }

    companion object {
        private const val TAG = "AuthCheckService"

        @JvmStatic
        fun getAuthCheckServiceIntent(context: Context, wrappedIntent: Intent): Intent {
            // The copy keeps the wrapped intent's action, data and extras; only its target class
            // changes, plus NEW_TASK when the context is not an Activity.
            val intent = Intent(wrappedIntent)
            intent.setClass(context, OverlayService::class.java)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }
}
