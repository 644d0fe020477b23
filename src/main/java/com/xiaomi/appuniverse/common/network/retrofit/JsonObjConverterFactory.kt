/*
 * Retrofit converter factory. Every request body goes through JsonRequestBodyConverter, whatever
 * its declared type. Response bodies are handled only when the type is exactly JSONObject.
 * Returning null for any other type lets Retrofit try the next registered factory.
 */
package com.xiaomi.appuniverse.common.network.retrofit

import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class JsonObjConverterFactory : Converter.Factory() {
    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? = JsonRequestBodyConverter<Any>()

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? =
        if (type == JSONObject::class.java) {
            JsonResponseBodyConverter()
        } else null

    companion object {
        fun create() = JsonObjConverterFactory()
    }
}
