/*
 * A layout that shows a game's icon and name plus the download progress of a plugin app, and ends
 * its hosting activity with a result code. bindData reads the launch Intent first; downLoad then
 * creates a CloudGameInstallProgressController bound to this view and either opens the market deep
 * link or arranges a download or install itself. onProgressUpdate, launchGame and
 * pluginInstallFail are the public hooks that update the bar or finish the page. The close button
 * pauses the plugin download and asks the user to quit or continue, and onDestroy unbinds the
 * controller.
 */
package com.xiaomi.appuniverse.ui.cloudgame.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallManager
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.InstallChecker
import com.xiaomi.appuniverse.ui.cloudgame.CallModel
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameDialog
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameInstallProgressController
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameTrackUtil
import com.xiaomi.appuniverse.ui.cloudgame.ResultCallback
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.JumpMarketDpUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.UriUtils
import java.io.File
import miuix.androidbasewidget.widget.ProgressBar

class CloudGameDownloadPluginView constructor(
    context: Context,
    attributeSet: AttributeSet
) : RelativeLayout(context, attributeSet), ICompatViewContext,
    BaseActivity.OnBackListener {

    private var mGameIcon: ImageView? = null
    private var mGameName: TextView? = null
    private var mDownLoadText: TextView? = null
    private var mCloseBtn: TextView? = null
    private var mProgressBar: ProgressBar? = null
    private var mLaunchAppId: String? = null
    private var mLaunchChannel: String? = null

    /**
     * Ref info from the launch Intent, used for tracking and copied into each download RefInfo.
     */
    private var mRefInfo: RefInfo? = null
    /**
     * Created anew on each downLoad call with a non-null app and cleared in onDestroy.
     */
    private var mController: CloudGameInstallProgressController? = null


    private var pluginAppInfo: AppInfo? = null
    /**
     * Taken from CallModel in bindData; receives 0 when the cloud game should launch and 1
     * otherwise.
     */
    private var callback: ResultCallback? = null

    /**
     * Builds a new RefInfo on each call, starting from the default ref and position. When mRefInfo
     * is set, its ref, position, five extra params and track params replace or join those
     * defaults. The hide-download control flag and the cloud_game item type are added in every
     * case.
     */
    private fun createDownloadRefInfo(): RefInfo {
        val refInfo = RefInfo(DEF_CLOUD_GAME_REF, DEF_CLOUD_GAME_POS)
        mRefInfo?.let {
            refInfo.ref = it.ref
            refInfo.refPosition = it.refPosition
            refInfo.addExtraParam("refs", it.getExtraParam("refs"))
            refInfo.addExtraParam("sid", it.getExtraParam("sid"))
            refInfo.addExtraParam("pageRef", it.getExtraParam("pageRef"))
            refInfo.addExtraParam("sourcePackage", it.getExtraParam("sourcePackage"))
            refInfo.addExtraParam("callerPackage", it.getExtraParam("callerPackage"))

            refInfo.addLocalOneTrackParams(it.localOneTrackParams)
            it.sourceOneTrackParams?.let { para ->
                refInfo.addSourceOneTrackParams(para)
            }
        }
        refInfo.addControlParam("marketClientControlParam_hide_download", true)
        refInfo.addSourceOneTrackParams(
            "item_type",
            "cloud_game"
        )
        return refInfo
    }

    /**
     * Runs the action and treats a thrown exception as false; a false result ends the page with
     * code 1.
     */
    private fun downloadOrInstall(run: () -> Boolean) {
        val result = try {
            run()
        } catch (e: Exception) {
            Log.e(TAG, "arrangeDownload exception", e)
            false
        }
        if (!result) {
            Log.e(TAG, "downLoad arrangeDownload false")
            onResult()
        }
    }

    /**
     * Quit drops the plugin task and finishes the page; continue only resumes the download paused
     * in onCloseButtonClick.
     */
    private fun initExitDialog(view: View, dialog: CloudGameDialog) {
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
            onDialogCancelBtnClick()
            CloudGameTrackUtil.trackClick(
                "button",
                "cloud_play_install_back_dialog_quit_btn",
                mRefInfo
            )
        }
        view.findViewById<TextView>(R.id.ok).setOnClickListener {
            dialog.dismiss()
            mController?.resumePluginDownload()
            CloudGameTrackUtil.trackClick(
                "button",
                "cloud_play_install_back_dialog_continue_btn",
                mRefInfo
            )
        }
    }

    private fun initViews() {
        mGameIcon = findViewById(R.id.game_icon)
        mGameName = findViewById(R.id.game_name)
        mDownLoadText = findViewById(R.id.cloud_game_download_text)
        mProgressBar = findViewById(R.id.cloud_game_download_progress)
        mCloseBtn = findViewById(R.id.close_btn_view)
        (context as? BaseActivity)?.addOnBackPressedListener(this)
        // 设置关闭按钮点击事件
        mCloseBtn?.setOnClickListener {
            onCloseButtonClick()
        }
    }

    private fun onCloseButtonClick() {
        // The download is paused while the dialog is up, so it stays paused until one of the
        // dialog buttons is clicked.
        mController?.pausePluginDownload()
        showExitDialog()
        CloudGameTrackUtil.trackClick(
            "button",
            "cloud_play_plugin_install_dialog_close_btn",
            mRefInfo
        )
    }

    private fun onDialogCancelBtnClick() {
        mController?.let {
            // Removes the plugin task, then resumes the other downloads that downLoad may have
            // paused with pauseAll, before finishing.
            it.removePluginTask()
            it.resumeAll()
        }
        onResult()
    }

    /**
     * Sends 0 when needLaunchCloudGame is true and 1 otherwise, then finishes the host if it is an
     * Activity.
     */
    private fun onResult(needLaunchCloudGame: Boolean = false) {
        callback?.onPageFinish(if (needLaunchCloudGame) 0 else 1)
        (context as? Activity)?.finish()
    }

    private fun setGameIcon(gameIcon: String?) {
        mGameIcon?.also {
            // Requests a 32dp square image; the same placeholder drawable is passed for both image
            // slots.
            GlideUtil.load(
                context,
                it,
                UriUtils.getImageUrl(
                    null,
                    gameIcon,
                    dp2Px(32f),
                    dp2Px(32f),
                    80
                ),
                R.drawable.search_result_area_r18_placeholder,
                R.drawable.search_result_area_r18_placeholder,
                false
            )
        }
    }

    private fun setGameName(gameName: String?) {
        mGameName?.also {
            it.setTextOrGone(gameName)
        }
    }

    private fun showExitDialog() {
        // No dialog is shown once the activity is finishing.
        if (context == null || (context as Activity).isFinishing){
            return
        }
        val customView = LayoutInflater.from(context).inflate(R.layout.dialog_cloudgame, null)
        val dialog = CloudGameDialog.createDialog(context, customView, DIALOG_REF)
        initExitDialog(customView, dialog)
        // Not cancelable, so the user has to choose quit or continue.
        dialog.setCancelable(false)
        dialog.show()

        CloudGameTrackUtil.trackExpose("dialog", "cloud_play_install_back_dialog", mRefInfo)
    }

    fun bindData(intent: Intent?) {
        intent?.let {
            mRefInfo = it.extras?.getParcelable("refInfo")
            // A missing callback extra gives 0L as the key.
            callback = CallModel.pop(intent.getLongExtra("callback", 0L))
            setGameName(it.getStringExtra("displayName"))
            setGameIcon(it.getStringExtra("icon"))

            mLaunchAppId = it.getStringExtra("appId")
            // A missing channel becomes an empty string.
            mLaunchChannel = it.getStringExtra("apkChannel") ?: ""
        }
        // The bar is shown and reset to 0 on each bind.
        mProgressBar?.apply {
            visibility = View.VISIBLE
            progress = 0
        }
        CloudGameTrackUtil.trackExpose("dialog", "cloud_play_plugin_install_dialog", mRefInfo)
    }

    fun downLoad(appInfo: AppInfo?) {
        pluginAppInfo = appInfo
        pluginAppInfo?.let {
            mController = CloudGameInstallProgressController(this).apply {
                rebind(it, createDownloadRefInfo())
            }

            // Without self-download, hands the package to the market deep link and only tracks the
            // install start.
            if (!Client.useSelfDownload()) {
                JumpMarketDpUtil.handleOpenMarketDp(
                    it.packageName,
                    5
                )
                DownloadButtonTrackUtils.DownloadTrack.trackDownloadByOneTrack(
                    createDownloadRefInfo(),
                    appInfo,
                    "APP_INSTALL_START"
                )
            } else {
                val info = DownloadInstallInfo.get(it.packageName)
                // True only when the first split's download file exists; a null anywhere in the
                // chain gives false.
                val fileExist =
                    info?.splitInfos?.getOrNull(0)?.downloadFilePath?.let { path -> File(path).exists() }
                        ?: false
                // A download recorded as finished whose file is gone has its plugin task removed.
                if (DownloadInstallInfo.isDownloadFinish(it.packageName) && !fileExist) {
                    mController?.removePluginTask()
                }

                // The old onlyDownload flag is read before it is cleared on the stored ref info,
                // so this call still acts on it.
                val onlyDownload = info?.refInfo?.onlyDownload() ?: false
                info?.refInfo?.setOnlyDownload(false)
                // With no record, a finished record, or a pause for storage or network, other
                // downloads are paused and a fresh download is arranged; a false return or an
                // exception ends the page with code 1.
                if (info == null || info.isFinished || info.isPausedForStorage || info.isPausedForNetwork){
                    mController?.pauseAll()
                    downloadOrInstall {
                        InstallChecker.arrangeDownload(pluginAppInfo, createDownloadRefInfo(), true)
                    }
                }else if (DownloadInstallInfo.isDownloadFinish(it.packageName)) {
                    downloadOrInstall {
                        InstallManager.getManager().arrangeInstall(info)
                        true
                    }
                } else if (onlyDownload) {
                    // A download still in progress that was download-only just has the other
                    // downloads paused.
                    mController?.pauseAll()
                }
            }
        } ?: run {
            // A null appInfo ends the page with code 1.
            onResult()
        }
    }

    fun launchGame() {
        // Ends the page with code 0 so the caller starts the cloud game.
        onResult(needLaunchCloudGame = true)
    }

    fun onDestroy() {
        // Unbinds and drops the controller and the callback, so neither is used after destroy.
        mController?.unbind()
        mController = null
        callback?.apply {
            callback = null
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Runs after inflation so findViewById can reach the child views.
        initViews()
    }

    fun onProgressUpdate(progress: Progress?) {
        progress?.let {
            // The percentage is truncated, so 42.7 shows as 42 in both the text and the bar.
            val percent = it.percentage.toInt()
            mDownLoadText?.text =
                resources.getString(R.string.cloud_game_download_progress, percent.toString())
            mProgressBar?.progress = percent
        }
    }

    fun pluginInstallFail() {
        // Shows the no-network toast and ends the page with code 1.
        MarketApp.showToast(context.getString(R.string.no_network), Toast.LENGTH_SHORT)
        onResult()
    }

    /**
     * Returns true for every back press this listener receives.
     */
    override fun onBackPressed() = true

    companion object {
        private const val TAG = "DownLoadCloudGamePluginView"
        /**
         * Passed to CloudGameDialog.createDialog for the exit dialog.
         */
        const val DIALOG_REF = "ref_cloud_game_exit_dialog"
        /**
         * Default ref and position that createDownloadRefInfo keeps only when mRefInfo is null.
         */
        const val DEF_CLOUD_GAME_REF = "defCloudGameRef"
        const val DEF_CLOUD_GAME_POS = 1L
    }
}
