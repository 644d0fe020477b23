/*
 * Makes a request body from the value's toString() text, tagged with a UTF-8 JSON media type. No
 * serialization happens here.
 */
package com.xiaomi.appuniverse.common.network.retrofit

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import retrofit2.Converter

class JsonRequestBodyConverter<T> : Converter<T, RequestBody> {

    override fun convert(value: T): RequestBody = RequestBody.create(MEDIA_TYPE, value.toString())

    companion object {
        val MEDIA_TYPE: MediaType? = "application/json; charset=UTF-8".toMediaTypeOrNull()
    }
}
