/*
 * Rebuilds each outgoing request's query or form parameters from a ParamConfig read from the
 * request tag, then sends the rebuilt request down the chain. intercept gathers the method, URL
 * and config into a ParamEntity. configParams fills its parameter set with base params, a device
 * token, optional RSA encryption, a salt signature and a login signature. intercept then writes
 * that set into the GET query or a new POST form body. For paths under /apm/ the signature helpers
 * also rewrite the ParamEntity URL or form builder in place. The RSA public key is loaded lazily
 * and shared by all instances through the companion object.
 */
package com.xiaomi.appuniverse.common.network.retrofit.interceptor

import android.net.Uri
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.common.network.connection.ConnectionException
import com.xiaomi.appuniverse.common.network.connection.NonEmptyParameter
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.connection.RSAEncryptParameter
import com.xiaomi.appuniverse.common.network.connection.TrustZoneSignHelper
import com.xiaomi.appuniverse.data.SignatureUtil
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.RSAUtil
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.xmsf.account.LoginManager
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.security.PublicKey
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class ParameterInterceptor : Interceptor {

    @Throws(ConnectionException::class, IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val oldRequest = chain.request()
        var paramEntity = ParamEntity()
        val url = oldRequest.url.toString()
        // An empty URL string stops the request with URL_ERROR before any parameter work.
        if (url.isEmpty()) {
            throw ConnectionException(Connection.NetworkError.URL_ERROR)
        }
        var body: RequestBody? = oldRequest.body
        paramEntity.method = oldRequest.method
        paramEntity.url = url
        // A request without a ParamConfig tag gets a default-constructed config, so every flag
        // keeps its default value.
        paramEntity.paramConfig = oldRequest.tag(ParamConfig::class.java)
                ?: ParamConfig()

        // Must run before the method branches below, because it decides the final parameter set
        // and, for POST, may already put the login signature on the URL.
        paramEntity = configParams(paramEntity, oldRequest)

        if (paramEntity.method == "GET") {
            val httpUrl = url.toHttpUrlOrNull()
            val httpUrlBuilder = httpUrl?.newBuilder()
            // Without RSA, the built parameters are set over the existing query, so original query
            // keys that are not in the set stay as they were.
            if (!paramEntity.paramConfig.needRSA) {
                for ((key, value) in paramEntity.parameter.params) {
                    httpUrlBuilder?.setEncodedQueryParameter(key, value)
                }
            } else {
                // With RSA the original query values were already copied into the encrypted set,
                // so every plain key is dropped first and only the encrypted set goes on the URL.
                for (name in oldRequest.url.queryParameterNames) {
                    httpUrlBuilder?.removeAllEncodedQueryParameters(name)
                }
                for ((key, value) in paramEntity.parameter.params) {
                    httpUrlBuilder?.setEncodedQueryParameter(key, value)
                }
            }
            paramEntity.url = httpUrlBuilder?.build().toString()
            // Signing runs on the rebuilt URL, because for GET the signature helpers read and
            // rewrite paramEntity.url.
            signature(oldRequest, paramEntity.url, true, paramEntity)
        } else if (paramEntity.method == "POST") {
            // "lo" is kept out of the form body and instead goes on the URL below, set to the
            // current region.
            paramEntity.parameter.remove("lo")
            paramEntity.formBodyBuilder = FormBody.Builder()
            for ((key, value) in paramEntity.parameter.params) {
                paramEntity.formBodyBuilder?.add(key, value)
            }
            // Without RSA, the original form fields are appended after the built parameters. With
            // RSA they were merged into the encrypted set in configParams and are not sent again
            // in plain form.
            if (!paramEntity.paramConfig.needRSA && oldRequest.body is FormBody) {
                val formBody = oldRequest.body as FormBody
                for (i in 0 until formBody.size) {
                    paramEntity.formBodyBuilder?.add(formBody.name(i), formBody.value(i))
                }
            }
            paramEntity.url = UriUtils.appendParameter(paramEntity.url, "lo", Client.getRegion())
            signature(oldRequest, paramEntity.url, false, paramEntity)
            // The body is built only after signing, because signatureWithParams receives the same
            // form builder.
            body = paramEntity.formBodyBuilder?.build()
        }
        // Methods other than GET and POST keep their original body and URL, and the parameters
        // built above are not attached.
        return chain.proceed(
                oldRequest.newBuilder()
                        .method(paramEntity.method, body)
                        .url(paramEntity.url)
                        .build()
        )
    }

    /**
     * The set is built in a fixed order: copied query (RSA GET only), base params, device token,
     * RSA wrap, salt signature, then login signature. Each signature covers whatever the set holds
     * when it is computed, so moving a step changes what gets signed.
     */
    @Throws(ConnectionException::class)
    private fun configParams(paramEntity: ParamEntity, originRequest: Request): ParamEntity {
        var parameter = Parameter()
        if (paramEntity.paramConfig.needRSA) {
            if (paramEntity.method == "GET") {
                val httpUrl = originRequest.url
                for (name in httpUrl.queryParameterNames) {
                    parameter.add(name, httpUrl.queryParameter(name))
                }
            }
        }

        if (paramEntity.paramConfig.needBaseParams) {
           parameter.addBaseParameters()
        }

        if (paramEntity.paramConfig.needDeviceToken) {
            // addIfAbsent keeps a deviceToken that is already in the set.
            parameter.addIfAbsent("deviceToken", AnalyticsUtils.getDeviceValidationToken())
        }

        if (paramEntity.paramConfig.needRSA) {
            // Double-checked locking on the class, together with the @Volatile field, loads the
            // certificate at most once after a success. If loading fails, the error is only
            // logged, the key stays null, and the next RSA request tries again.
            if (publicKey == null) {
                synchronized(ParameterInterceptor::class.java) {
                    if (publicKey == null) {
                        val application = AppGlobals.getContext()
                        val am = application.assets
                        try {
                            val inputStream = am.open("tserver.cer")
                            publicKey = RSAUtil.getPublicKeyByX509Cer(inputStream)
                        } catch (e: IOException) {
                            Log.e(TAG, "get assets exception : $e")
                        } catch (e: Exception) {
                            Log.e(TAG, "get key exception : $e")
                        }
                    }
                }
            }
            if (paramEntity.method == "POST") {
                //原本就存在的参数，之前没加密，把Params的参数也加进来
                if (originRequest.body is FormBody) {
                    val formBody = originRequest.body as FormBody
                    for (i in 0 until formBody.size) {
                        parameter.add(formBody.name(i), formBody.value(i))
                    }
                }
            }
            // Everything gathered so far, including base params and the device token, is handed to
            // RSAEncryptParameter together with the key.
            parameter = RSAEncryptParameter(parameter, publicKey)
        }

        if (paramEntity.paramConfig.needSaltSignature) {
            // The set is wrapped in NonEmptyParameter before the salt signature is computed over
            // its params.
            parameter = NonEmptyParameter(parameter)
            try {
                // "s" holds the upper-case MD5 form from the two-argument genSignature,
                // URL-encoded. addIfAbsent leaves an existing "s" untouched.
                parameter.addIfAbsent("s",
                        URLEncoder.encode(
                                genSignature(parameter.params, "SIGNATURE_SALT_PLACEHOLDER"), "UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                Log.e(TAG, "generate signature error :$e")
            }
        }

        if (paramEntity.paramConfig.needBaseParams) {
            val result = LoginManager.getManager().hasLogin()
            // hasLogin is compared with 1; any other result skips the login signature.
            if (1 == result) {
                val httpUrl = paramEntity.url.toHttpUrlOrNull()
                val loginManager = LoginManager.getManager()
                val security = loginManager.security
                // A logged-in user with no security value fails the request with AUTH_ERROR rather
                // than sending it without a login signature.
                if (security == null || security.isEmpty()) {
                    throw ConnectionException(Connection.NetworkError.AUTH_ERROR)
                }
                try {
                    // Covers the method, the encoded URL path and the current parameters,
                    // including "s" when the salt signature ran, keyed by the security value. If
                    // the URL does not parse, the path is empty and genSignature leaves it out.
                    val signature = genSignature(paramEntity.method, httpUrl?.encodedPath ?: "", parameter.params, security)
                    val sig = URLEncoder.encode(signature, "UTF-8")

                    // For GET the signature joins the query parameters. For POST it goes on the
                    // URL, since the form body is built from the set later.
                    if (paramEntity.method == "GET") {
                        parameter.addIfAbsent("signature", sig)
                    } else if (paramEntity.method == "POST") {
                        val newUrl = UriUtils.appendParameter(paramEntity.url, "signature", sig)
                        paramEntity.url = newUrl
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "generate signature error :$e")
                }
            }
        }
        paramEntity.parameter = parameter
        return paramEntity
    }


    /**
     * sign the request. the upper-cased method, the uri path, all the non-empty
     * request parameters as "key=value" and the salt are joined by '&', then
     * the result is hashed by SHA1 algorithm.
     *
     * @param method http method
     * @param uriPath uri path(without host address)
     * @param req one request
     * @param salt security key
     * @return base64 encoded SHA1 string
     */
    private fun genSignature(method: String?, uriPath: String?, req: Map<String?, String?>?, salt: String?): String {
        var reqLower: MutableMap<String?, String?>? = null
        val array: ArrayList<String> = ArrayList()
        if (!method.isNullOrEmpty()) {
            array.add(method.uppercase())
        }
        if (!uriPath.isNullOrEmpty()) {
            array.add(uriPath)
        }
        // Example: method "get", path "/a", params {x=1, y=""} and salt "k" join to "GET&/a&x=1&k"
        // before hashing. Empty values are skipped, as are a null or empty method, path or salt,
        // and pairs follow the map's iteration order.
        if (req != null && req.isNotEmpty()) {
            reqLower = LinkedHashMap()
            for (entry in req.entries) {
                if ((entry.value!!).isNotEmpty()) {
                    reqLower[entry.key] = entry.value
                }
            }
            for (entry in reqLower.entries) {
                array.add(String.format("%s=%s", entry.key, entry.value))
            }
        }
        if (!salt.isNullOrEmpty()) {
            array.add(salt)
        }
        val sign = TextUtils.join("&", array)
        return genSHASignature(sign)
    }

    /**
     * hash the data by SHA1 algorithm. the result is a base64 string.
     */
    private fun genSHASignature(data: String): String {
        return Coder.encodeBase64(Coder.encodeSHABytes(data))
    }

    /**
     * Non-empty pairs are written as key=value in map order, the salt is added, and all are joined
     * by '&', Base64-encoded, MD5-hashed and upper-cased. For {a=1, b=2} and salt S the joined
     * string is "a=1&b=2&S".
     */
    private fun genSignature(req: Map<String, String>?, salt: String?): String {
        val array = ArrayList<String>()
        if (!req.isNullOrEmpty()) {
            for (key in req.keys) {
                val value = req[key]
                if (value.isNullOrEmpty()) {
                    continue
                }
                array.add(String.format("%s=%s", key, value))
            }
        }
        if (!salt.isNullOrEmpty()) {
            array.add(salt)
        }
        val sign = Coder.encodeBase64(TextUtils.join("&", array))
        val signLower = Coder.encodeMD5(sign)
        return signLower.uppercase()
    }

    private fun signature(oldRequest: Request, url: String, useGet: Boolean, paramEntity: ParamEntity) {
        // A URL with no path skips all signing.
        val path = Uri.parse(url).path ?: return
        // Only paths starting with /apm/ are signed. TrustZone values are added after the
        // parameter signature, and only when base params are on and the device is supported.
        if (path.startsWith("/apm/")) {
            signatureWithParams(oldRequest, useGet, paramEntity)
            if (paramEntity.paramConfig.needBaseParams) {
                if (TrustZoneSignHelper.isDeviceSupported()) {
                    signatureByTrustZone(useGet, paramEntity)
                }
            }
        }
    }

    private fun signatureByTrustZone(useGet: Boolean, paramEntity: ParamEntity) {
        // With no token, the request goes out without TrustZone fields.
        val token = TrustZoneSignHelper.acquireToken() ?: return
        val tzSign = token.sign
        val createTime = token.createTime
        // For GET both values go straight onto paramEntity.url; for POST they are added to the
        // parameter set.
        if (useGet) {
            paramEntity.url = UriUtils.appendParameter2(paramEntity.url, "tzSign", tzSign, false)
            paramEntity.url = UriUtils.appendParameter2(paramEntity.url, "tzNonce", createTime, false)
        } else {
            paramEntity.parameter.add("tzSign", tzSign)
            paramEntity.parameter.add("tzNonce", createTime)
        }
    }

    private fun signatureWithParams(oldRequest: Request, useGet: Boolean, paramEntity: ParamEntity) {
        if (useGet) {
            // GET signing passes the current URL as both arguments and replaces paramEntity.url
            // with the result.
            paramEntity.url = SignatureUtil.getSignituredUrl(paramEntity.url, paramEntity.url)
        } else {
            // binary bodies are not signed
            if (TextUtils.equals(
                            oldRequest.header("Content-Type"),
                            "application/octet-stream")) {
                return
            }
            // For POST the helper gets a URL carrying the built parameters as query values, plus
            // the shared form builder that the body is built from afterwards. If the URL does not
            // parse, the plain URL is passed.
            val httpUrl = paramEntity.url.toHttpUrlOrNull()
            var urlWithParams = paramEntity.url
            if (httpUrl != null) {
                val newHttpUrl = httpUrl.newBuilder()
                for ((key, value) in paramEntity.parameter.params) {
                    newHttpUrl.setEncodedQueryParameter(key, value)
                }
                urlWithParams = newHttpUrl.build().toString()
            }
            SignatureUtil.getSignaturedParams(paramEntity.formBodyBuilder, urlWithParams)
        }
    }

    companion object {
        val TAG = "ParameterInterceptor"
        @Volatile
        var publicKey: PublicKey? = null
    }
}
