/*
 * Reads the whole response body as a string and parses it into a JSONObject. Invalid JSON gives
 * null instead of an exception.
 */
package com.xiaomi.appuniverse.common.network.retrofit

import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Converter

class JsonResponseBodyConverter : Converter<ResponseBody, JSONObject> {

    override fun convert(value: ResponseBody): JSONObject? {
        return try {
            JSONObject(value.string())
        } catch (e: JSONException) {
            null
        }
    }
}
