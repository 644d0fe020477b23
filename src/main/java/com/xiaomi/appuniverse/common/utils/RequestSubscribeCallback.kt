/*
 * Callback for a subscribe request: success may throw JSONException; failure reports an integer
 * code.
 */
package com.xiaomi.appuniverse.common.utils

import org.json.JSONException

abstract class RequestSubscribeCallback {
    @Throws(JSONException::class)
    abstract fun onSuccess()

    abstract fun onError(code: Int)
}
