/*
 * Wraps the KCG service and download manager in a singleton. startService sets up the service with
 * a config and a status listener that only logs. enqueue starts a download only while the service
 * is running. Each task's listener is registered with the SDK and also stored in
 * downloadListenerMap, so that KcgCallBack can send failed pause, resume and delete calls to it.
 * trackErrorEvent sends error outcomes to OneTrack. Call init first; an enqueue made while the
 * service is down restarts the service and returns METHOD_FAILURE_ERROR_CODE in place of a task
 * id.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.kcg

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadSplitInfo
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils

import com.ksyun.pp.kcg.KcgConfig
import com.ksyun.pp.kcg.KcgDownloadConfig
import com.ksyun.pp.kcg.KcgDownloadManager
import com.ksyun.pp.kcg.KcgService
import com.ksyun.pp.kcg.KcgStatusListener
import com.ksyun.pp.kcg.KcgTaskInfo

import java.util.HashMap
import java.util.LinkedHashMap

object KcgSdkDownload {
    const val TAG = "KcgDownload"

    /**
     * 自定义一个错误码表示方法调用报异常了
     */
    const val METHOD_FAILURE_ERROR_CODE = -100

    const val QUERY_TASK_NO_RESULT = -101


    /**
     * 同一时刻允许的最大下载任务数
     */
    private const val MAX_DOWNLOAD_COUNT = 2

    /**
     * Passed to setSpeedLimit for each download that startDownload starts; the SDK decides the
     * unit.
     */
    private const val DOWNLOAD_SPEED = 1000.0f

    //kcg分配的id
    private const val CUSTOM_ID = "YOUR_KCG_CUSTOM_ID"

    /**
     * 保存downloadId和DownloadListener的对应关系
     */
    val downloadListenerMap: MutableMap<Long, DownloadSplitInfo.DownloadListener> = LinkedHashMap()

    /**
     * 科创汇的初始化配置
     */

    private fun getKcgConfig(): KcgConfig {
        val config = KcgConfig()
        //配置id和版本号
        config.setCustomId(CUSTOM_ID)
        // The market client's version is passed to the SDK as a string.
        config.setAppVersion(Client.getMarketVersion().toString())

        // Debug builds log to the console and to a file under the app's external files directory;
        // release builds turn console logging off and keep a smaller file mask.
        if (MarketUtils.DEBUG) {
            //打开所有日志
            config.setConsoleLogMask(255)
            config.setFileLogMask(255)
            //日志保存路径
            config.setLogPath("${AppGlobals.getContext().getExternalFilesDir(null)?.absolutePath}/kcg.log")
        } else {
            config.setConsoleLogMask(0)
            config.setFileLogMask(0xf8)
        }
        return config
    }

    fun init() {
        startService()
    }

    /**
     * 启动科创汇服务
     */
    private fun startService() {
        val config = getKcgConfig()
        // The status listener only writes service errors and events to the log and changes no
        // state here.
        KcgService.getInstance().init(MarketApp.getInstance(), config)
        KcgService.getInstance().setStatusListener(
            object : KcgStatusListener {
                override fun onError(error: Int, message: String?) {
                    Log.i(TAG, "onError error=$error,message=$message")
                }

                override fun onEvent(event: Int) {
                    Log.i(TAG, "startService onEvent event=$event")
                }
            }
        )
    }

    /**
     * After the service is stopped and released, isKcgServiceRun decides whether the next enqueue
     * starts it again.
     */
    fun stopService() {
        KcgService.getInstance().stop()
        KcgService.release()
    }

    fun isKcgServiceRun(): Boolean {
        return KcgService.getInstance().isRunning()
    }

    /**
     * 获取当前SDK版本
     */
    fun getKcgVersion(): String {
        return KcgService.getInstance().getVersion()
    }


    /**
     * 添加下载监听
     * @param downloadId           任务ID
     * @param downloadListener      回调
     */
    fun addDownloadListener(downloadId: Long, downloadListener: DownloadSplitInfo.DownloadListener) {
        // Each SDK update for this task is converted to progress info and passed to
        // downloadListener. The map entry below lets failure callbacks reach the same listener.
        KcgDownloadManager.getInstance()
            .addTaskListener(downloadId) {
                downloadListener.onRefresh(it.toProgressInfo())
                Log.d(TAG, "it=${it.taskId},state=${it.status},cur=${it.currentBytes},total=${it.totalBytes}")
            }
        downloadListenerMap[downloadId] = downloadListener

    }

    /**
     * 移除监听
     * @param id           任务ID
     */
    fun removeDownloadListener(id: Long) {
        // The listener is removed from the SDK and from the map together, so a later failure for
        // this id goes to handleFailure.
        KcgDownloadManager.getInstance().removeTaskListener(id)
        downloadListenerMap.remove(id)
    }


    /**
     * 开始下载，服务未启动时先启动服务并返回METHOD_FAILURE_ERROR_CODE
     * @param kcgRequest
     */
    fun enqueue(kcgRequest: KcgRequest): Long {
        // Starting the service does not start the download. The caller receives -100 and must
        // check for it before using the result as a task id.
        if (isKcgServiceRun()) {
            return startDownload(kcgRequest)
        } else {
            startService()
        }
        return METHOD_FAILURE_ERROR_CODE.toLong()

    }

    /**
     * 暂停下载任务
     * @param id 任务ID号
     */
    fun pauseTask(id: Long) {
        Log.i(TAG, "pauseTask id=$id")
        // Passing no request sends failures down the listener path of KcgCallBack, not to
        // MarketDownloadManager.
        KcgDownloadManager.getInstance().pauseTask(id, KcgCallBack(null, KcgOperation.PAUSE_TASK))
    }

    /**
     * 恢复下载
     * @param id 任务ID号
     */
    fun resumeTask(id: Long) {
        Log.i(TAG, "resumeTask id=$id")
        KcgDownloadManager.getInstance().resumeTask(id, KcgCallBack(null, KcgOperation.RESUME_TASK))

    }

    /**
     * 删除任务
     * @param id 任务ID号
     */
    fun deleteTask(id: Long) {
        Log.i(TAG, "deleteTask id=$id")
        KcgDownloadManager.getInstance().deleteTask(id, KcgCallBack(null, KcgOperation.DELETE_TASK))
    }

    /**
     * 根据下载id查询下载详情
     * @param id 任务ID号
     */
    fun queryTask(id: Long, callBack: KcgDownloadManager.Callback<KcgTaskInfo>) {
        Log.i(TAG, "queryTask id=$id")
        KcgDownloadManager.getInstance().queryTask(id, callBack)
    }

    /**
     * 查询全部下载任务
     */
    fun queryAll(callBack: KcgDownloadManager.Callback<List<KcgTaskInfo>>) {
        Log.i(TAG, "queryAll")
        KcgDownloadManager.getInstance().queryAll(callBack)
    }


    /**
     * 设置下载接口
     * @param kcgRequest 下载链接、保存路径等数据
     */
    fun startDownload(kcgRequest: KcgRequest): Long {
        // A fresh config is built for each download: fixed limits here, plus the request's
        // metered-network flag.
        val downloadConfig = KcgDownloadConfig()
        downloadConfig.setMaxDownloadCount(MAX_DOWNLOAD_COUNT);//同一时刻允许下载任务的个数
        downloadConfig.setSpeedLimit(DOWNLOAD_SPEED);//设置下载速度上限
        downloadConfig.setFollowRedirects(true);//设置地址重定向
        downloadConfig.setRetryCount(2);//设置重试次数
        downloadConfig.setAllowedOverMetered(kcgRequest.allowedOverMetered)
        Log.i(TAG,"downloadConfig==$downloadConfig")
        // Returns the SDK's task id. A later failure comes back through a KcgCallBack that holds
        // this request, so it is reported against the package's current split.
        return KcgDownloadManager.getInstance()
            .startDownload(kcgRequest.url, kcgRequest.downloadPath, downloadConfig, KcgCallBack(kcgRequest, KcgOperation.START_DOWNLOAD))
    }

    /**
     * For example, ("error_report", 54101, "startDownload") sends a request event with
     * request_result error_report, request_type kcg_error, origin_code 54101 and method
     * startDownload.
     */
    fun trackErrorEvent(requestResult: String, errorCode: Int, operation: String) {
        val map = HashMap<String, Any>()
        //是由于报错上报，还是正常处理，不报错
        map["request_result"] = requestResult
        //请求类型，kcg_error
        map["request_type"] = "kcg_error"
        map["origin_code"] = errorCode
        //调用的方法是开始下载，还是查询，还是暂停
        map["method"] = operation
        OneTrackAnalyticUtils.trackEvent("request", map)
    }
}
