/*
 * Wraps an already built FailedSignatureData as a native component instead of parsing it from
 * JSON. from() constructs the component and runs initComponentData with a new Moshi and an empty
 * JSONObject. In that path, parseData returns the held data unchanged.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log

import org.json.JSONObject

class FailedSignatureComponent(
    var signatureData: FailedSignatureData? = null,
) : BaseNativeComponent() {
    /**
     * The getter returns a fixed string, and assignments go to mComponentType without changing
     * what this getter returns.
     */
    override var componentType: String
        get() {
        return "verifySignatureFail"
    }
        set(value) { mComponentType = value }

    override fun parseData(moshi: Moshi, componentJSONObject: JSONObject): BaseNativeBean? {
        return signatureData
    }

    companion object {
        private const val TAG = "FailedSignatureComponent"
        /**
         * Any exception from initialization is logged and passed to throwExceptionIfDebug, and
         * then null is returned.
         */
        fun from(signatureData: FailedSignatureData): FailedSignatureComponent? {
            try {
                val nativeBaseComponent = FailedSignatureComponent(signatureData)
                nativeBaseComponent.initComponentData(Moshi.Builder().build(), JSONObject())
                return nativeBaseComponent
            } catch (exception: Exception) {
                Log.i(TAG, exception.toString())
                ExceptionUtils.throwExceptionIfDebug(exception)
            }
            return null
        }
    }
}
