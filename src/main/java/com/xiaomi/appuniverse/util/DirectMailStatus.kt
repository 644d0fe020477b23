/*
 * Reports direct-mail progress back to a caller app through broadcasts limited to that app's
 * package. There are three actions: status codes, download progress, and grant check results. Each
 * sender first requires a non-null receiver and packageName, and the receiver must not be this
 * app's own package. canPostBack reads the passBackStatus transmit parameter from RefInfo. Its
 * result is passed to the progress and status senders, which use it to decide whether to send.
 */
package com.xiaomi.appuniverse.util

import android.content.Intent
import android.text.TextUtils
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DmGrantResult
import com.xiaomi.appuniverse.model.RefInfo

/**
 * 直达状态回传工具类
 */
class DirectMailStatus {
    companion object {
        /**
         * packageName 包名
         * statusCode int 状态码
         */
        private const val ACTION_DIRECT_MAIL_STATUS = "com.xiaomi.appuniverse.DIRECT_MAIL_STATUS"

        /**
         * packageName 包名
         * downloadProgress int 下载进度
         */
        private const val ACTION_DIRECT_MAIL_DOWNLOAD_PROGRESS = "com.xiaomi.appuniverse.DIRECT_MAIL_DOWNLOAD_PROGRESS"

        /**
         * packageName 包名
         * styleCheckResult int 拉起校验结果 0 成功 1 失败
         * autoDownloadCheckResult int 自动下载校验结果 0 开启 1 关闭
         * autoSubscribeCheckResult int 是否订阅校验结果 0 订阅 1 未订阅
         * promoteActivationCheckResult int 推广激活校验结果 0 激活 1 未激活
         */
        private const val ACTION_DIRECT_MAIL_CHECK_RESULT = "com.xiaomi.appuniverse.DIRECT_MAIL_CHECK_RESULT"

        /**
         * Success is reported as 0 and failure as CHECK_SUCCESS + 1, which is 1.
         */
        private const val CHECK_SUCCESS = 0

        private const val PACKAGE_NAME = "packageName"

        private const val STATUS_CODE = "statusCode"

        private const val DOWNLOAD_PROGRESS = "downloadProgress"

        private const val STYLE_CHECK_RESULT = "styleCheckResult"

        private const val AUTO_DOWNLOAD_CHECK_RESULT = "autoDownloadCheckResult"

        private const val AUTO_SUBSCRIBE_CHECK_RESULT = "autoSubscribeCheckResult"

        private const val PROMOTE_ACTIVATION_CHECK_RESULT = "promoteActivationCheckResult"

        // CTA 拒绝
        const val STATUS_CTA_REJECT = 1001

        // 页面打开
        const val STATUS_PAGE_OPENED = 1002

        // 页面关闭
        const val STATUS_PAGE_CLOSED = 1003

        // 请求失败
        const val STATUS_REQUEST_FAILED = 1004

        // 身份授权失败
        const val STATUS_IDENTITY_GRANT_FAILED = 1005

        // 应用为空
        const val STATUS_APP_IS_NULL = 2001

        // 下载开始
        const val STATUS_DOWNLOAD_START = 3001

        // 下载成功
        const val STATUS_DOWNLOAD_SUCCESS = 3002

        // 下载失败
        const val STATUS_DOWNLOAD_FAILED = 3003

        // 下载取消
        const val STATUS_DOWNLOAD_CANCEL = 3004

        // 下载暂停
        const val STATUS_DOWNLOAD_PAUSE = 3005

        // 下载恢复
        const val STATUS_DOWNLOAD_RESUME = 3006

        // 安装开始
        const val STATUS_INSTALL_START = 3007

        // 安装成功
        const val STATUS_INSTALL_SUCCESS = 3008

        // 安装失败
        const val STATUS_INSTALL_FAILED = 3009

        // 订阅
        const val STATUS_SUBSCRIBED = 4001

        // 取消订阅
        const val STATUS_CANCEL_SUBSCRIBE = 4002

        // 订阅成功
        const val STATUS_SUBSCRIBE_SUCCESS = 4003

        // 订阅失败
        const val STATUS_SUBSCRIBE_FAILED = 4004

        // 激活打开应用
        const val STATUS_ACTIVATION_OPEN_APP = 5002

        // 打开应用
        const val STATUS_OPEN_APP = 5001

        /**
         * true maps to 0; false or null maps to 1. For example, autoDownload = null is reported as
         * 1, meaning closed.
         */
        private fun checkResult(check: Boolean?): Int {
            return if (check == true) CHECK_SUCCESS else CHECK_SUCCESS + 1
        }

        /**
         * Prevents this app from broadcasting to itself and drops calls that have no receiver or
         * package.
         */
        private fun validReceiverAndPackage(receiver: String?, packageName: String?): Boolean {
            return receiver != null && packageName != null && !TextUtils.equals(receiver, AppGlobals.getPkgName())
        }

        @JvmStatic
        fun canPostBack(refInfo: RefInfo?): Boolean {
            // Only the exact string "true" allows post-back. A null refInfo or a missing parameter
            // gives false.
            return "true" == refInfo?.getTransmitParam("passBackStatus")
        }

        /**
         * 发送grant结果广播
         */
        @JvmStatic
        fun sendGrantResultBroadcast(receiver: String?, packageName: String?, dmGrantResult: DmGrantResult?) {
            if (!validReceiverAndPackage(receiver, packageName)) {
                return
            }
            // A null anywhere along this chain counts as a failed check. Status 1005 is at most
            // 2000, so it would be sent even without the true flag.
            if (dmGrantResult?.passBackStatusCheck?.data?.passBackStatus != true) {
                // passBackStatus 校验未通过时只回传 1005，不回传其他校验结果
                sendStatusBroadcast(STATUS_IDENTITY_GRANT_FAILED, receiver, packageName, true)
                return
            }
            // dmGrantResult is known to be non-null here, because a null value would have failed
            // the check above.
            val intent = Intent(ACTION_DIRECT_MAIL_CHECK_RESULT)
            intent.setPackage(receiver)
            intent.putExtra(PACKAGE_NAME, packageName)
            // Each result extra is added only when its check object is present. A missing check
            // leaves the key out instead of reporting 1.
            dmGrantResult.styleInfoCheck?.let {
                // A checkCode equal to CHECK_SUCCESS becomes 0. Any other code, or a null one,
                // becomes 1.
                intent.putExtra(STYLE_CHECK_RESULT, checkResult(it.checkCode?.equals(CHECK_SUCCESS)))
            }
            dmGrantResult.autoDownloadCheck?.let {
                intent.putExtra(AUTO_DOWNLOAD_CHECK_RESULT, checkResult(it.data?.autoDownload))
            }
            dmGrantResult.autoSubscribeCheck?.let {
                intent.putExtra(AUTO_SUBSCRIBE_CHECK_RESULT, checkResult(it.data?.autoSubscribe))
            }
            dmGrantResult.promoteActivationCheck?.let {
                intent.putExtra(PROMOTE_ACTIVATION_CHECK_RESULT, checkResult(it.data?.promoteActivation))
            }
            AppGlobals.getContext().sendBroadcast(intent)
        }

        /**
         * 发送进度更新广播
         */
        @JvmStatic
        fun sendProgressBroadcast(receiver: String?, packageName: String?, progress: Int, canPostBack: Boolean) {
            if (!validReceiverAndPackage(receiver, packageName)) {
                return
            }
            // Progress needs post-back permission every time, unlike status codes of 2000 and
            // below.
            if (!canPostBack) {
                return
            }
            val intent = Intent(ACTION_DIRECT_MAIL_DOWNLOAD_PROGRESS)
            intent.setPackage(receiver)
            intent.putExtra(PACKAGE_NAME, packageName)
            intent.putExtra(DOWNLOAD_PROGRESS, progress)
            AppGlobals.getContext().sendBroadcast(intent)
        }

        /**
         * 发送状态码
         */
        @JvmStatic
        fun sendStatusBroadcast(statusCode: Int, receiver: String?, packageName: String?, canPostBack: Boolean) {
            if (!validReceiverAndPackage(receiver, packageName)) {
                return
            }
            // Codes above 2000 (app null, download, install, subscribe, open app) need post-back
            // permission, while codes 1001 to 1005 always go out. For example, 1002 with
            // canPostBack false is sent, but 3001 is dropped.
            if (statusCode > 2000 && !canPostBack) {
                return
            }
            val intent = Intent(ACTION_DIRECT_MAIL_STATUS)
            // setPackage makes the broadcast explicit, so only the receiver package gets it.
            intent.setPackage(receiver)
            intent.putExtra(PACKAGE_NAME, packageName)
            intent.putExtra(STATUS_CODE, statusCode)
            AppGlobals.getContext().sendBroadcast(intent)
        }
    }
}
