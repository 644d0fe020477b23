/*
 * Holds a list of apps and a sorted set of integer positions, with equality defined over their
 * contents so that a reloaded result can be compared against the previous one.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.data.ShallowCloneable
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.CollectionUtils
import java.util.ArrayList
import java.util.TreeSet

open class BaseAppListResult : PagerResult() {

    var appList: ArrayList<AppInfo>? = CollectionUtils.newArrayList()
    var positionList: TreeSet<Int>? = TreeSet()

    /**
     * Two nulls count as equal; otherwise both lists must be non-null, the same length, and match
     * appId by appId in order, so [a,b] and [b,a] differ.
     */
    private fun compareList(oldData: ArrayList<AppInfo>?, newData: ArrayList<AppInfo>?): Boolean {
        if (oldData == null && newData == null) {
            return true
        }

        if (oldData != null && newData != null) {
            if (oldData.size == newData.size) {
                val size = oldData.size
                for (i in 0 until size) {
                    if (oldData[i].appId != newData[i].appId) {
                        return false
                    }
                }

                return true
            }
        }

        return false
    }

    /**
     * Equal sizes plus every old member being present in the new set means equal; order does not
     * matter, so {1,4} matches {4,1}.
     */
    private fun comparePositionList(oldData: TreeSet<Int>?, newData: TreeSet<Int>?): Boolean {
        if (oldData == null && newData == null) {
            return true
        }

        if (oldData != null && newData != null) {
            if (oldData.size == newData.size) {
                for (i in oldData) {
                    if (!newData.contains(i)) {
                        return false
                    }
                }
                return true
            }
        }

        return false
    }

    override fun equals(other: Any?): Boolean {
        if (other !is BaseAppListResult) {
            return false
        }

        // Checks the base-class fields first, then positions, then apps, and stops at the first
        // mismatch.
        return if (!super.equals(other)) {
            false
        } else if (!comparePositionList(positionList, other.positionList)) {
            false
        } else {
            compareList(appList, other.appList)
        }

    }

    /**
     * The clone shares the same list and set objects rather than copying them, so a change to one
     * result's list also shows in the other.
     */
    override fun shallowClone(): ShallowCloneable {
        val result = BaseAppListResult()
        result.appList = appList
        result.positionList = positionList
        result.hasMoreData = hasMoreData
        return result
    }
}
