/*
 * Holds install options from cloud fields; only cloudBubbleText can be reassigned.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

data class InstallInfo(
        val type: Int? = null,
        val cloudChannel: String? = null,
        val cloudButtonText:String? = null,
        var cloudBubbleText: String? = null,
        val inBlackList: Boolean? = false
) {
    /**
     * Returns true only when both texts are non-empty; null counts as empty.
     */
    fun needShow() = !cloudButtonText.isNullOrEmpty() && !cloudBubbleText.isNullOrEmpty()
}
