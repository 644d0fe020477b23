/*
 * Shows an overlay card for one app taken from the activity intent: its icon, name, download
 * count, size, intro text and a download button, over a background that fades in while the card
 * slides up. If the app is already installed and launchWhenInstalled is set, onViewCreated
 * launches the app at once and returns without binding any view. Otherwise it binds the views and
 * registers the back and install listeners, and with downloadApp set it also asks the server for a
 * download grant on the IO dispatcher. An install callback for the same package can then launch
 * the app. Closing through the close icon or back always runs the slide-out animation, which
 * finishes the activity when it ends.
 */
package com.xiaomi.appuniverse.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.ConfigColor
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.utils.appendImageSpan
import com.xiaomi.appuniverse.common.utils.appendSplitIcon
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.data.DownloadAuthManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.service.AppActiveStatService
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.widget.DownloadProgressButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.util.concurrent.atomic.AtomicBoolean

class BenefitFloatFragment : BaseFragment(), BaseActivity.OnBackListener,
    LocalAppManager.AppInstallRemoveListener {

    companion object {
        const val TAG = "BenefitFloatFragment"

        const val KEY_DEEPLINK_URL = "deeplinkUrl"
        const val KEY_DOWNLOAD_APP = "downloadApp"

        /**
         * Written over the ref in refInfo and in the download request params, so both carry this
         * value whatever ref the intent held.
         */
        const val BENEFIT_REF = "benefitfloat"
    }

    private lateinit var rootView: View

    private lateinit var iconIv: ImageView

    private lateinit var displayNameTv: TextView

    private lateinit var extraInfoTv: TextView

    private lateinit var briefTv: TextView

    private lateinit var downloadProgressButton: DownloadProgressButton

    private lateinit var refInfo: RefInfo

    /**
     * Assigned only after the package lookup succeeds; onAppInstalled reads it, so the install
     * listener must be registered after this assignment.
     */
    private lateinit var appInfo: AppInfo

    /*是否安装*/
    private var installed = false

    /*安装成功后打开app*/
    private var launchWhenInstalled = false

    /*直接下载*/
    private var downloadApp = false

    /*deep link*/
    private var deeplinkUrl = ""

    /**
     * Turns true at most once, so repeated install callbacks start the target app no more than one
     * time.
     */
    private val appInstalled = AtomicBoolean(false)


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is kept in rootView because later lookups and the background color animation
        // use this field rather than the view parameter.
        rootView = inflater.inflate(R.layout.benefit_float, null)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (activity as BaseActivity).removeOnBackPressedListener(this)
        LocalAppManager.getManager().removeInstallRemoveListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        iconIv = rootView.findViewById(R.id.icon)
        displayNameTv = rootView.findViewById(R.id.display_name)
        extraInfoTv = rootView.findViewById(R.id.extra_info)
        briefTv = rootView.findViewById(R.id.brief)
        downloadProgressButton = rootView.findViewById(R.id.download_progress_btn)
        val closeIv: View = rootView.findViewById(R.id.close)
        closeIv.setOnClickListener {
            handleAnimator(false)
        }

        val intent = activity?.intent
        refInfo = RefInfo.createFromIntent(intent)
        // fake ref
        refInfo.setRef(BENEFIT_REF)

        val packageName = ExtraParser.getPackageNameFromIntent(intent)
        deeplinkUrl = ExtraParser.getStringFromIntent(intent, KEY_DEEPLINK_URL)
        installed = LocalAppManager.getManager().isInstalled(packageName)
        launchWhenInstalled = ExtraParser.getBooleanFromIntent(
            intent,
            "launchWhenInstalled",
            false
        )
        downloadApp = ExtraParser.getBooleanFromIntent(intent, KEY_DOWNLOAD_APP, false)
        Log.i(
            TAG,
            "benefit packageName=$packageName, deeplinkUrl=$deeplinkUrl, " +
                    "installed=$installed, launchWhenInstalled=$launchWhenInstalled, downloadApp=$downloadApp"
        )
        // launchTargetApp finishes the activity in its finally block, so this early return leaves
        // the views unbound and no listeners registered.
        if (installed && launchWhenInstalled) {
            launchTargetApp(packageName)
            return
        }

        val app = AppInfo.getByPackageName(packageName)
        if (app == null) {
            // A missing AppInfo is reported through ExceptionUtils.throwExceptionIfDebug, and then
            // the activity is closed.
            ExceptionUtils.throwExceptionIfDebug(IllegalStateException("app info not found for $packageName"))
            activity?.finish()
            return
        }
        this.appInfo = app

        val appIconSize = getAppIconSize()
        // The placeholder color passed to the icon loader depends on whether dark mode is on.
        val defaultIcon = if (Client.isEnableDarkMode()) "#33FFFFFF" else "#1A000000"
        ImageUtils.loadNativeAppIcon(
            iconIv, appIconSize, appIconSize, app,
            null, null, Color.parseColor(defaultIcon)
        )
        displayNameTv.setText(app.displayName)
        extraInfoTv.setText(getExtraInfo(app))
        // An app that is already downloading or installing shows the waiting text in place of its
        // intro word.
        if (InstallChecker.isDownloadingOrInstalling(app)) {
            briefTv.setText(AppGlobals.getString(R.string.download_benefit_app_watting))
        } else {
            briefTv.text = app.introWord
        }
        bindDownloadProgressButton()
        if (downloadApp) {
            // The grant request goes to the server, so it runs on the IO dispatcher; the UI update
            // it may trigger is posted back to Main.
            launch(Dispatchers.IO) {
                fetchAppInfoAndTryDownload()
            }
        }

        (activity as BaseActivity).addOnBackPressedListener(this)
        LocalAppManager.getManager().addInstallRemoveListener(this)
        handleAnimator(true)
        AnalyticsUtils.trackEvent(
            "COUNT_ONLY_VIEW",
            "benefitfloat", AnalyticParams.commonParams()
        )
    }

    private fun bindDownloadProgressButton() {
        val mainColor = ConfigColor.themeConfig.stickOutColor
        val progressColor = ColorUtils.stringToColorInt(mainColor)
        // The same theme color with the extra "26" argument colors the unfilled part of the
        // button; the plain color is used for progress and the remaining slots.
        val incompleteColor = ColorUtils.stringToColorInt(mainColor, "26")
        downloadProgressButton.setDetailV2ThemeColor(
            incompleteColor,
            progressColor, progressColor, Color.WHITE, progressColor
        )
        downloadProgressButton.rebind(appInfo, refInfo)
    }

    /***
     * 从服务端获取下载授权，允许下载时开始安装
     */
    private fun fetchAppInfoAndTryDownload() {
        val params: MutableMap<String, String> = mutableMapOf()
        // A fresh map receives a copy of the entries, so writing "ref" below does not change
        // refInfo.extraParams.
        params.putAll(refInfo.extraParams)
        // fake ref
        params["ref"] = BENEFIT_REF
        val authInfo = DownloadAuthManager.getManager().getAppDownloadInfoFromServer(
            null,
            appInfo.packageName, params
        )
        // A null response or a refused grant does nothing, and the button keeps the state set by
        // rebind.
        if (authInfo != null) {
            val auth = DownloadAuthManager.getManager()
                .allowDownload(appInfo.packageName, authInfo.downloadGrantCode)
            if (auth) {
                // The install uses the AppInfo returned with the grant, not the one bound to the
                // views.
                val newestApp: AppInfo = authInfo.appInfo
                val hasStartInstall: Boolean = InstallChecker.checkAndInstall(
                    newestApp,
                    refInfo, this
                )
                if (hasStartInstall) {
                    launch(Dispatchers.Main) {
                        briefTv.setText(AppGlobals.getString(R.string.download_benefit_app_watting))
                    }
                }
            }
        }
    }

    private fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.dp_65_45)
    }

    private fun getExtraInfo(app: AppInfo): CharSequence {
        val builder = SpannableStringBuilder()
        var downloadCount = app.downloadCount
        // Counts below 1000 show as the literal "<1000", so 500 shows "<1000"; 1000 and above are
        // formatted by TextUtils.getNumberString.
        var downloadCountStr = if (downloadCount < 1000) "<1000" else
            TextUtils.getNumberString(downloadCount, 1)
        builder.appendImageSpan(
            R.drawable.download_count, R.drawable.download_count_dark,
            5.45f.dp2Px(), 8f.dp2Px()
        )
            .append(" ")
            .append(downloadCountStr)
        // The APK size and the expansion size are added together; the separator and size text are
        // appended only when the total is positive, so a total of 0 shows the count alone.
        val sizeBytes = app.apkSize + app.expansionSize
        if (sizeBytes > 0) {
            builder.appendSplitIcon()
                .append(TextUtils.getByteString(sizeBytes))
        }
        return builder
    }

    private fun handleAnimator(isOpen: Boolean) {
        val startColor = Color.parseColor("#4D000000")
        val bgColorAnimator: ValueAnimator =
            if (isOpen) ValueAnimator.ofArgb(startColor) else ValueAnimator.ofArgb(startColor, 0)
        bgColorAnimator.setDuration(300)
        bgColorAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val evaluatedColor = animation.animatedValue
                rootView.setBackgroundColor(evaluatedColor as Int)
            }
        })
        bgColorAnimator.start()
        // The content slides down by benefit_float_height when closing and back to 0 when opening;
        // only the closing end action finishes the activity.
        rootView.findViewById<View>(R.id.content_rl).animate().setDuration(300)
            .translationY(if (isOpen) 0f else resources.getDimension(R.dimen.benefit_float_height))
            .withEndAction(Runnable {
                if (!isOpen) {
                    activity?.finish()
                }
            })
    }

    /**
     * launchWhenInstalled 为 true 的情况下，安装成功后打开 app.
     */
    override fun onAppInstalled(packageName: String) {
        // Install events for other packages are ignored.
        if (TextUtils.equals(packageName, appInfo.packageName)) {
            // compareAndSet runs only when launchWhenInstalled is true; it sets the flag before
            // the foreground check, so an install seen in the background uses up the single
            // launch.
            if (launchWhenInstalled &&
                appInstalled.compareAndSet(false, true) &&
                ActivityMonitor.isForeground(activity)
            ) {
                launchTargetApp(packageName)
            }
        }
    }

    private fun launchTargetApp(packageName: String) {
        try {
            var intent: Intent? = null
            // A deep link is used only if an activity inside the target package resolves it;
            // otherwise the package's launch intent is tried.
            if (!deeplinkUrl.isNullOrBlank()) {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUrl))
                intent.setPackage(packageName)
                val defaultActivity = PkgUtils.queryDefaultActivity(intent)
                if (defaultActivity == null) {
                    intent = null
                }
            }
            if (intent == null) {
                intent = LocalAppManager.getManager().getLaunchIntent(packageName)
            }
            // If no intent is found, nothing is started and nothing is recorded, but the activity
            // still finishes.
            if (intent != null) {
                AppActiveStatService.recordAppLaunch(packageName, refInfo)
                startActivity(intent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "launch $packageName failed.", e)
        } finally {
            // Runs on success, on failure and when no intent exists, so this screen never stays
            // open after a launch attempt.
            activity?.finish()
        }
    }

    override fun onAppRemoved(packageName: String?) {
    }

    /**
     * Returns true so that back is consumed; the slide-out animation then finishes the activity.
     */
    override fun onBackPressed(): Boolean {
        handleAnimator(false)
        return true
    }
}
