/*
 * Holds developer and authenticator signature items with app info, and mergeInfo turns an item
 * list into name：value lines.
 */
package com.xiaomi.appuniverse.business_ui.detail

class DeveloperCertInfo(
    val developerSign: List<InfoItem>?,
    val authenticatorSign: List<InfoItem>?,
    val appInfo: DeveloperCertAppInfo?
) {
    fun mergeInfo(list: List<InfoItem>): String {
        val result = StringBuilder()
        list.forEachIndexed { index, item ->
            if (!item.itemName.isNullOrBlank() && !item.itemValue.isNullOrBlank()) {
                result.append(item.itemName)
                    .append("：")
                    .append(item.itemValue)
            }
            // Blank items are skipped, but a newline still follows each non-last item once text
            // exists, so a blank middle item leaves an empty line.
            if (index != list.size - 1) {
                if (result.isNotEmpty()) result.append("\n")
            }
        }
        return result.toString()
    }
}
