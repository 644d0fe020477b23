package com.xiaomi.appuniverse.business_core.update.external

/**
 * app更新外部调用悬浮卡片的数据结构
 * @param packageName 包名
 * @param downloadingNotification 负一屏和应用商店状态栏是否显示更新下载中的通知。0：不显示； 1：显示。默认为0
 * @param installingNotification 负一屏和应用商店状态栏是否显示下载完成，等待安装的通知。0：不显示； 1：显示。默认为0
 * @param floatCardType 在负一屏显示的悬浮卡片是否为常驻显示。0：非常驻，短时间出现后消失； 1：常驻显示。默认为0
 * @param floatCardDuration 悬浮卡片显示的时长（毫秒）。大于0时，悬浮卡片在给定时长后自动隐藏；等于0时，如果floatCardType本身是0，则不显示，floatCardType是1，则显示并常驻；小于0时，表示永远显示当前悬浮卡，无论是常驻显示的悬浮卡还是有消失时限的悬浮卡。默认为0
 */
data class AppUpdateFloatCardData(
    val packageName: String? = null,
    val downloadingNotification: Int = 0,
    val installingNotification: Int = 0,
    val floatCardType: Int = 0,
    val floatCardDuration: Long = 0,
) {
    /**
     * 返回值为true时，负一屏和应用商店会显示下载通知
     */
    fun isDownloadingNotificationEnable(): Boolean {
        // Only exactly 1 turns the notification on. Values of 0, 2 or any negative number all
        // count as off.
        return downloadingNotification == 1
    }

    /**
     * 返回值为true时，负一屏和应用商店会显示可安装通知
     */
    fun isInstallingNotificationEnable(): Boolean {
        // The same rule applies here: only 1 turns it on.
        return installingNotification == 1
    }

    /**
     * 返回值为true时，负一屏悬浮卡片为常驻显示，也就是不受 [floatCardDuration] 的限制
     */
    fun isPersistentShowing(): Boolean {
        // Only 1 counts as persistent. This check does not read floatCardDuration.
        return floatCardType == 1
    }
}
