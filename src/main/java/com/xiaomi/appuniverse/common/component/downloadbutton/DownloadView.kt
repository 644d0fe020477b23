/*
 * The base for download buttons. It holds the app, the ref info and a download controller, and
 * declares the bind and progress callbacks that subclasses implement for each install and download
 * stage. It also keeps an installed-state field and a status-change listener, and passes
 * visibility events to the controller.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress
import com.xiaomi.appuniverse.common.component.componentbeans.BaseAppDataBean
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo

@SuppressLint("ViewConstructor")
abstract class DownloadView(context: Context, config: ActionContainerConfig) :
    BaseAreaView(context, config) {

    var helper: ActionContainerHelper? = null
    /**
     * Created in initView. Calling onButtonVisible or onButtonInvisible before initView runs
     * throws, because the property is still uninitialised.
     */
    lateinit var controller: ActionDownloadHelper

    var appInfo: AppInfo? = null

    protected var baseAppDataBean: BaseAppDataBean? = null
    protected var refInfo: RefInfo? = null

    /**
     * There are two separate value sets. The progress states run from 0 to 9, and the installed
     * states run from -1 to 2. Their numbers overlap, for example 1 is both STATUS_CONNECTING and
     * STATE_INSTALLED_STATE_INSTALLED, so each set must stay in its own field.
     */
    companion object DownLoadState {

        const val TAG = "DownloadView"

        const val STATUS_CONNECTING = 1
        const val STATUS_WAITING = 2
        const val STATUS_PENDING = 3
        const val STATUS_VERIFYING = 4
        const val STATUS_INSTALLING = 5

        const val STATUS_WAITING_INSTALL = 6
        const val STATE_NORMAL = 0
        const val STATE_DOWNLOADING = 7
        const val STATE_PAUSE = 8
        const val STATE_FINISH = 9

        const val STATE_INSTALLED_STATE_INSTALLED = 1
        const val STATE_INSTALLED_STATE_OPEN = 2
        const val STATE_INSTALLED_STATE_UPDATE = 0
        const val STATE_INSTALLED_STATE_NONE = -1
    }

    override fun initView() {
        controller = ActionDownloadHelper(this)
    }

    abstract fun bindNormal(appInfo: AppInfo?)

    abstract fun bindFailed()

    abstract fun bindInstalled(appInfo: AppInfo?)

    abstract fun bindUpdate(appInfo: AppInfo?)

    abstract fun bindInstallImmediately(appInfo: AppInfo?)

    abstract fun bindDefault(appInfo: AppInfo?)

    abstract fun isUpdate(): Boolean

    abstract fun updateProgressConnecting(appInfo: AppInfo?, progress: Progress?)

    abstract fun updateProgressDownloading(appInfo: AppInfo?, progress: Progress?)

    abstract fun updateProgressPaused(appInfo: AppInfo?, progress: Progress?)

    abstract fun updateProgressWaitingInstall(appInfo: AppInfo?, progress: Progress?)

    abstract fun updateProgressInstalling(appInfo: AppInfo?, progress: Progress?)

    abstract fun updateProgressVerifying(appInfo: AppInfo?, progress: Progress?)

    abstract fun updateProgressCancel(appInfo: AppInfo?, progress: Progress?)

    abstract fun updateProgressPending(appInfo: AppInfo?, progress: Progress?)

    /**
     * The default makes canOpenDeeplink false when callers pass only the intent.
     */
    abstract fun refreshLaunchIntent(intent: Intent?, canOpenDeeplink: Boolean = false)

    abstract fun setState(state: Int)

    /**
     * Optional callback run by onBtnStatusChange; it does nothing while unset.
     */
    var onBtnStatusChangeListener: (() -> Unit)? = null

    /**
     * Starts at -1, the same value as STATE_INSTALLED_STATE_NONE, which resetInstalledStatus
     * restores.
     */
    var installedState: Int = -1

    fun onBtnStatusChange() {
        onBtnStatusChangeListener?.invoke()
    }

    fun resetInstalledStatus() {
        installedState = STATE_INSTALLED_STATE_NONE
    }

    fun onButtonVisible() {
        controller.onButtonVisible()
    }

    fun onButtonInvisible() {
        controller.onButtonInvisible()
    }

}
