/*
 * Keeps one shared cache of the download data limit that the downloads provider reports, and
 * decides whether a download size needs a flow-protection dialog on a metered network.
 * initDataLimitInfo starts two coroutines that read the current limit and the list of limit
 * options from DataLimitService on the IO dispatcher. Their results are stored back on the main
 * dispatcher. The two init flags turn true only when a read returns usable data, and
 * needFlowProtectDialog answers false until both are set. setCurrentDataLimit updates the cached
 * value at once and writes it to the service in the background.
 */
package com.xiaomi.appuniverse.ui.flowcontrol

import android.os.Bundle
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.util.Log
import java.util.Arrays
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 流量控制管理类
 */
class FlowController private constructor() {
    companion object {
        const val TAG = "FlowController"
        /**
         * Lazy SYNCHRONIZED delegate, so concurrent first callers get the same instance.
         */
        val instance: FlowController by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED){ FlowController() }

        const val DOWNLOAD_MANAGER_PACKAGE_NAME = "com.android.providers.downloads.ui"
        const val DOWNLOAD_MANAGER_DATA_LIMIT_SERVICE = "com.android.downloads_ui.service.DataLimitService"
        const val FLOW_DISPLAY_NAME = "displayName"
        const val FLOW_DISPLAY_VALUE = "displayValue"
        const val FLOW_DISPLAY_NAME_LIST = "displayNameList"
        const val FLOW_DISPLAY_VALUE_LIST = "displayValueList"
    }

    @Volatile
    private var dataLimitService: DataLimitService? = null

    /**
     * Set only from the read callbacks, which fire only when the read returned usable data; a
     * failed or empty read leaves the flag false.
     */
    var currentLimitInit: Boolean = false
    var limitListInit: Boolean = false

    var currentLimitName: String? = null
    var currentLimitValue: String? = null

    private var limitNames: Array<String>? = null
    private var limitValues: Array<String>? = null

    interface DataLimitListInterface {
        fun dataLimitList(dataLimitNames: Array<String>?, dataLimitValues: Array<String>?)
    }

    interface DataCurrentInterface {
        fun currentData(dataLimitNames: String?, dataLimitValues: Long?)
    }

    fun initDataLimitInfo() {
        if (!supportFlowController()) {
            return
        }

        readCurrentDataLimit(object : DataCurrentInterface {
            override fun currentData(dataLimitNames: String?, dataLimitValues: Long?) {
                currentLimitInit = true
            }
        })
        readDataLimitList(object : DataLimitListInterface {
            override fun dataLimitList(dataLimitNames: Array<String>?, dataLimitValues: Array<String>?) {
                limitListInit = true
            }
        })
    }

    fun isInitSuccess(): Boolean {
        return limitListInit && currentLimitInit
    }

    /**
     * The try only covers starting the coroutine; the read itself runs later, so errors inside it
     * are not caught here.
     */
    fun readCurrentDataLimit(dataCurrentInterface: DataCurrentInterface) {
        try {
            readCurrentDataLimitFromServer(dataCurrentInterface)
        } catch (e: Exception) {
            Log.e(TAG, "readCurrentDataLimit error: $e")
        }
    }

    fun readDataLimitList(dataLimitListInterface: DataLimitListInterface) {
        try {
            readDataLimitListFromServer(dataLimitListInterface)
        } catch (e: Exception) {
            Log.e(TAG, "readDataLimitList error: $e")
        }
    }

    /**
     * The cache is updated before the background write, so needFlowProtectDialog uses the new
     * value even if the service write has not finished.
     */
    fun setCurrentDataLimit(name: String, value: Long) {
        currentLimitName = name
        currentLimitValue = value.toString()

        GlobalScope.launch(Dispatchers.IO) {
            if (dataLimitService == null) {
                dataLimitService = DataLimitService()
            }
            dataLimitService?.setDataLimit(value)
        }
    }

    /**
     * Each check returns false early, so the dialog is needed only on a metered network with a
     * supported, initialised controller. Example: a limit of "52428800" gives false for 30000000
     * bytes and true for 60000000.
     */
    fun needFlowProtectDialog(totalBytes: Long): Boolean {
        if (!ConnectivityManagerCompat.isMeteredNetworkConnected()) {
            return false
        }

        if (!supportFlowController()) {
            return false
        }

        if (!isInitSuccess()) {
            return false
        }

        // A stored limit of Long.MAX_VALUE always skips the dialog.
        if (currentLimitValue?.toLong() == Long.MAX_VALUE) {
            return false
        }

        // With a null limit this check is skipped and the method returns true.
        if (currentLimitValue != null && totalBytes <= currentLimitValue!!.toLong()) {
            return false
        }

        return true
    }

    private fun readCurrentDataLimitFromServer(interfaces: DataCurrentInterface) {
        // Written inside withContext on IO and read after it returns on Main, so the Bundle is
        // only read once the fetch has completed.
        var dataCurrent: Bundle? = null
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                if (dataLimitService == null) {
                    dataLimitService = DataLimitService()
                }
                dataCurrent = dataLimitService?.getCurrentLimit()
            }

            val displayName: String? = dataCurrent?.getString(FLOW_DISPLAY_NAME)

            if (!displayName.isNullOrEmpty()) {
                // Bundle.getLong returns 0 for a missing key, so a name without a value stores "0"
                // and any non-empty download then needs the dialog.
                val displayValue: Long? = dataCurrent?.getLong(FLOW_DISPLAY_VALUE)
                currentLimitName = displayName
                currentLimitValue = displayValue.toString()
                interfaces.currentData(displayName, displayValue)
                Log.i(TAG, "readCurrentDataLimitFromServer currentLimitName: $displayName  currentLimitValue: $displayValue")
            }
        }
    }

    private fun readDataLimitListFromServer(interfaces: DataLimitListInterface) {
        var dataLimitList: Bundle? = null
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                if (dataLimitService == null) {
                    dataLimitService = DataLimitService()
                }
                dataLimitList = dataLimitService?.getDataLimitList()
            }

            val displayNames: Array<String>? = dataLimitList?.getStringArray(FLOW_DISPLAY_NAME_LIST)
            val displayValues: Array<String>? = dataLimitList?.getStringArray(FLOW_DISPLAY_VALUE_LIST)

            // Unusable lists leave the cached arrays and limitListInit unchanged, and the callback
            // is not invoked.
            if (displayNames.isNullOrEmpty() || displayValues.isNullOrEmpty()) {
                return@launch
            }

            // Names and values are matched by index, so lists of different lengths are rejected.
            if (displayNames.size != displayValues.size) {
                return@launch
            }

            limitNames = displayNames
            limitValues = displayValues

            interfaces.dataLimitList(displayNames, displayValues)
            Log.i(TAG, "readDataLimitListFromServer limitNames: ${Arrays.toString(displayNames)}  limitValues: ${Arrays.toString(displayValues)}")
        }
    }

    fun supportFlowController(): Boolean {
        val appInfo: LocalAppInfo? =
            LocalAppManager.getManager().getLocalAppInfo("com.android.providers.downloads")
        return appInfo != null && appInfo.versionCode >= 91101001 // 最低支持版本
    }

    /**
     * @description: 计算列表中未下载的应用体积
     * @param appIdList 目标应用列表
     * @return 未下载应用的总大小（字节）
     */
    fun getDownloadTotalSize(appIdList: List<AppInfo>): Long {
        var totalSize = 0L

        for (app in appIdList) {
            val downloadInfo = DownloadInstallInfo.get(app.packageName)

            // 正在下载中的任务不计算大小
            if (downloadInfo == null || downloadInfo.isFinished || downloadInfo.isPaused) {
                // 基础安装包大小
                val baseApkSize = if (app.needDeltaUpdate()) {
                    app.diffSize.toLong() // 增量更新使用差分包大小
                } else {
                    // 优先使用下载任务中的实时大小
                    downloadInfo?.let {
                        it.totalBytes - it.currBytes // 剩余未下载字节数
                    } ?: app.apkSize // 无下载任务时使用应用信息大小
                }

                totalSize += baseApkSize + app.expansionSize
            }
        }

        return totalSize
    }

    /**
     * Same decision as the byte overload, using the remaining size of the given apps.
     */
    fun needFlowProtectDialog(appIdList: List<AppInfo>): Boolean {
        val totalSize = getDownloadTotalSize(appIdList)
        return needFlowProtectDialog(totalSize)
    }

    /**
     * Returns the cached array reference itself, which is null until a valid list has been read.
     */
    fun getLimitNames(): Array<String>? {
        return limitNames
    }

    fun getLimitValues(): Array<String>? {
        return limitValues
    }

}
