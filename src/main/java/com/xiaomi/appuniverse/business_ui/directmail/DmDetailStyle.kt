/*
 * Names the detail page styles by number and maps them to a support check and a report label.
 */
package com.xiaomi.appuniverse.business_ui.directmail

class DmDetailStyle {
    companion object {
        const val BOTTOM_MINI = 3

        const val BOTTOM_MINI_DOWNLOAD_GUIDE = 101

        const val DEFAULT = 1

        const val FLOAT_CARD = 5

        const val INITIATIVE = 0

        const val POPUP = 2

        const val POPUP_MINI = 4

        /**
         * EMI H5详情页的样式
         */
        const val EMI_WEB_VIEW = 102

        const val SIMPLIFIED_BOTTOM_MINI = 100

        /**
         * The values joined by commas in this order, giving "1,2,3,5,100,101,102".
         */
        val supportedDetailStyle = "$DEFAULT,$POPUP,$BOTTOM_MINI,$FLOAT_CARD,$SIMPLIFIED_BOTTOM_MINI,$BOTTOM_MINI_DOWNLOAD_GUIDE,$EMI_WEB_VIEW"

        /**
         * 需要二次确认是否退出页面的样式
         */
        val showExitToastDetailStyle = "$DEFAULT,$POPUP,$BOTTOM_MINI,$POPUP_MINI,$SIMPLIFIED_BOTTOM_MINI,$BOTTOM_MINI_DOWNLOAD_GUIDE,$EMI_WEB_VIEW"

        /**
         * 检测是否支持此详情页样式
         */
        fun isSupport(detailStyle: Int?): Boolean {
            // INITIATIVE (0), null and any unlisted number give false.
            return when (detailStyle) {
                DEFAULT, POPUP, BOTTOM_MINI, POPUP_MINI, FLOAT_CARD,
                SIMPLIFIED_BOTTOM_MINI, BOTTOM_MINI_DOWNLOAD_GUIDE, EMI_WEB_VIEW -> true
                else -> false
            }
        }

        fun getDetailStyleAsString(detailStyle: Int?): String {
            // Several bottom styles share one label, so 100 and 101 both give "popup"; null or an
            // unknown number falls to the else label.
            return when (detailStyle) {
                POPUP -> "half"
                BOTTOM_MINI, SIMPLIFIED_BOTTOM_MINI, BOTTOM_MINI_DOWNLOAD_GUIDE -> "popup"
                FLOAT_CARD -> "floatcard"
                EMI_WEB_VIEW -> "emi_landing"
                POPUP_MINI -> "minicard"
                DEFAULT -> "full"
                else -> "undefinded"
            }
        }
    }
}
