/*
 * Builds an update component from a list of apps that is already prepared. from() wraps the list
 * in MineUpdateBean, creates the component and runs initComponentData on it. parseData later
 * returns that bean without reading its JSON, and componentType is fixed to the update type
 * whatever is assigned.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import java.util.ArrayList
import org.json.JSONObject

class MineUpdateComponent(val data: MineUpdateBean? = null) : BaseNativeComponent() {

    override var componentType: String
        get() = MINE_UPDATE_TYPE
        set(value) { mComponentType = value }

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        return data
    }

    companion object {
        private const val MINE_UPDATE_TYPE = "mineUpdate"

        private const val TAG = "MineUpdateComponent"

        fun from(updateList: ArrayList<AppInfo>): MineUpdateComponent? {
            try {
                val mineUpdateBean = MineUpdateBean(updateList)
                val mineUpdateComponent =
                    MineUpdateComponent(data = mineUpdateBean)
                // An empty JSONObject is passed because the bean already exists, so any key that
                // initComponentData looks up is absent.
                mineUpdateComponent.initComponentData(Moshi.Builder().build(), JSONObject())
                return mineUpdateComponent
            } catch (e: Exception) {
                // Failures are logged and passed to throwExceptionIfDebug, and if that call
                // returns, the result is null.
                Log.i(TAG, e.toString())
                ExceptionUtils.throwExceptionIfDebug(e)
            }
            return null
        }
    }
}
