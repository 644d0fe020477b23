/*
 * Connects the KCG download manager's callbacks to the app's download flow, and handles every
 * result on a GlobalScope coroutine. If the callback was built with a KcgRequest, a failure is
 * reported against that package's current download split through MarketDownloadManager. If it was
 * built without one, the failure goes to the listener stored for the task id in
 * KcgSdkDownload.downloadListenerMap, or to handleFailure when there is no such listener.
 * Subclasses override handleSuccess and handleFailure, which do nothing by default.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.kcg

import com.xiaomi.appuniverse.business_core.downloadinstall.MarketDownloadManager
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadSplitInfo
import com.xiaomi.appuniverse.util.Log

import com.ksyun.pp.kcg.KcgDownloadManager
import com.ksyun.pp.kcg.KcgTaskInfo

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class KcgCallBack<T>(private val kcgRequest: KcgRequest? = null, val operation: String = "") : KcgDownloadManager.Callback<T> {

    override fun onFailure(taskId: Long, errorCode: Int, errorInfo: String?) {
        Log.i(KcgSdkDownload.TAG, "onFailure taskId=$taskId,errorCode=$errorCode，errorInfo=$errorInfo")
        // The work runs on GlobalScope, so it is tied to no lifecycle and finishes after onFailure
        // has already returned.
        GlobalScope.launch {
            if (kcgRequest != null) {
                // When the package has no DownloadInstallInfo, or no current split, the failure is
                // only logged above and is neither reported nor tracked.
                val loadInst = DownloadInstallInfo.get(kcgRequest.packageName)
                if (loadInst != null) {
                    val downloadSplitInfo = loadInst.currentDownloadSplit
                    if (downloadSplitInfo != null) {
                        // The SDK's raw code is saved on the split before downloadFail runs, so
                        // the code travels with the split.
                        downloadSplitInfo.origError = errorCode
                        MarketDownloadManager.getManager()
                            .downloadFail(
                                downloadSplitInfo,
                                49
                            )
                        KcgSdkDownload.trackErrorEvent("error_report", errorCode, operation)
                    }
                }
            } else {
                // This branch serves calls made without a KcgRequest, such as pause, resume and
                // delete; with no listener for the task id, control goes to handleFailure and
                // nothing is tracked.
                KcgSdkDownload.downloadListenerMap[taskId]?.let {
                    //这些错误码按方法调用失败通知给监听方
                    if (errorCode == -20
                        || errorCode == -22
                        || errorCode == 54000
                        || errorCode == 54102
                        || errorCode == 54101
                        || errorCode == 54108
                        || errorCode == 54107
                        || errorCode == 54106
                    ) {
                        // A synthetic task info carries the failure through the same onRefresh
                        // channel as progress updates, with reason METHOD_FAILURE_ERROR_CODE. For
                        // example, errorCode 54101 reaches the listener, while a code not in the
                        // list is only tracked.
                        val taskInfo = KcgTaskInfo(taskId)
                        taskInfo.setErrorCode(errorCode)
                        taskInfo.setReason(KcgSdkDownload.METHOD_FAILURE_ERROR_CODE)
                        taskInfo.setStatus(7)
                        it.onRefresh(taskInfo.toProgressInfo())
                    }
                    // Every code is tracked as error_not_report once a listener exists, whether or
                    // not the listener was notified.
                    KcgSdkDownload.trackErrorEvent(
                        "error_not_report",
                        errorCode,
                        operation
                    )
                } ?: handleFailure(
                    taskId,
                    errorCode,
                    errorInfo
                )
            }
        }
    }

    override fun onSuccess(taskId: Long, result: T) {
        // Only String results are logged; results of any type still reach handleSuccess.
        if (result is String) {
            Log.i(KcgSdkDownload.TAG, "onSuccess taskId=$taskId,message=$result")
        }
        GlobalScope.launch {
            handleSuccess(taskId, result)
        }
    }


    /**
     * Runs on a GlobalScope coroutine, not on the thread the SDK used to call onSuccess.
     */
    open fun handleSuccess(taskId: Long, result: T) {}


    open fun handleFailure(taskId: Long, errorCode: Int, errorInfo: String?) {

    }


}
