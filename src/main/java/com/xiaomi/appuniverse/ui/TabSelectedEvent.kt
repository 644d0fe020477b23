/*
 * Event describing a tab selection for an activity. equals compares all four fields, but hashCode
 * leaves out activityHashCode, so events differing only there share a hash.
 */
package com.xiaomi.appuniverse.ui

data class TabSelectedEvent(var activityHashCode: Int, var selected: Boolean, var index: Int = -1, var subIndex: Int = -1) {
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (this === other) {
            return true
        }
        return (other is TabSelectedEvent) && activityHashCode == other.activityHashCode && selected == other.selected && index == other.index && subIndex == other.subIndex
    }

    override fun hashCode(): Int = (selected.hashCode() * 31 + index) * 31 + subIndex
}
