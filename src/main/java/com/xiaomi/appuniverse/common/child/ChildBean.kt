/*
 * Holds three mutable integer settings for child mode and download restriction.
 */
package com.xiaomi.appuniverse.common.child

class ChildBean(
    childMode: Int = 0,
    downloadRestriction: Int = 0,
    downloadRestrictionMode: Int = 0
) {
    var childMode: Int = childMode
    var downloadRestriction: Int = downloadRestriction
    var downloadRestrictionMode: Int = downloadRestrictionMode

    /**
     * True only when all three fields are equal; nothing else is compared.
     */
    fun isSame(childBean: ChildBean): Boolean =
        childMode == childBean.childMode && downloadRestriction == childBean.downloadRestriction && downloadRestrictionMode == childBean.downloadRestrictionMode
}
