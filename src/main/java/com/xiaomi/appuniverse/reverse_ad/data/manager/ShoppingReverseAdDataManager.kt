/*
 * Prefetches shopping-ad product data for the page that the WebReverseAdUriInfo given at
 * construction describes, and answers later page callbacks from that prefetch. preRequestData
 * starts an async request on the IO dispatcher under a key built from the product and config ids.
 * The result goes into productInfoMap and the Deferred into productRequestMap, two concurrent maps
 * shared between the background job and callers. requestProductInfo finds data only after
 * preRequestData has run: it replies with the stored result if there is one, otherwise awaits the
 * pending Deferred, otherwise replies null. Cached config info read through getProductConfigInfo
 * has its backUrl rewritten with the utm and masid tracking parameters.
 */
package com.xiaomi.appuniverse.reverse_ad.data.manager

import android.net.Uri
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.webview.WebEvent
import com.xiaomi.appuniverse.reverse_ad.cache.ReverseAdCacheDataManager
import com.xiaomi.appuniverse.reverse_ad.data.WebReverseAdUriInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.UriUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class ShoppingReverseAdDataManager(private val reverseAdUri: WebReverseAdUriInfo) {
    /**
     * Written by the prefetch job under the config key once the request returns without throwing;
     * the catch path never writes here.
     */
    private var productInfoMap = ConcurrentHashMap<String, JSONObject?>()

    /**
     * Holds the Deferred for each config key, so a page request that arrives before the result is
     * stored can await it instead of getting null.
     */
    private val productRequestMap = ConcurrentHashMap<String, Deferred<JSONObject?>?>()

    /**
     * Adds g_utm from utm, and adds masid under both the masid and cid names, each only when
     * present; with both null the URL comes back unchanged.
     */
    private fun appendBackUrlParams(backUrl: String): String {
        var nBackUrl = backUrl
        val utm = reverseAdUri.utm
        if (utm != null) {
            nBackUrl = UriUtils.appendParameter2(nBackUrl, "g_utm", utm!!, false, false)
        }
        val masid = reverseAdUri.masid
        if (masid != null) {
            nBackUrl = UriUtils.appendParameter2(nBackUrl, "masid", masid!!, false, false)
            nBackUrl = UriUtils.appendParameter2(nBackUrl, "cid", masid!!, false, false)
        }
        return nBackUrl
    }

    /**
     * When backUrl carries a fallback query parameter, the tracking parameters are added both
     * inside the fallback URL and to the outer URL, so either target keeps them. For example,
     * ?fallback=X with utm U gets X plus g_utm=U as its fallback value, and the outer URL also
     * gains g_utm=U.
     */
    private fun assembleBackUrl(backUrl: String): String {
        var nBackUrl = backUrl
        val fallback = Uri.parse(nBackUrl).getQueryParameter("fallback")
        if (fallback != null) {
            nBackUrl =
                UriUtils.updateParameter(nBackUrl, "fallback", appendBackUrlParams(fallback))
        }
        return appendBackUrlParams(nBackUrl)
    }

    /**
     * Returns null unless both productId and configId are set, so a prefetch starts, and a page
     * request can match, only when the URI names both ids.
     */
    private fun generateConfigKey(reverseAdUri: WebReverseAdUriInfo): String? {
        if (reverseAdUri.productId == null) {
            return null
        }
        return if (reverseAdUri.configId == null) {
            null
        } else {
            ReverseAdCacheDataManager.shoppingReverseAdDataCache.generateConfigKey(
                reverseAdUri.productId ?: "",
                reverseAdUri.configId ?: ""
            )
        }
    }

    /**
     * A cache hit has data.backUrl rewritten in place on the returned object; a miss returns null
     * untouched.
     */
    fun getProductConfigInfo(productId: String, configId: String): JSONObject? {
        val cache: JSONObject? =
            ReverseAdCacheDataManager.shoppingReverseAdDataCache.getCache(productId, configId)
        if (cache != null) {
            replaceBackUrl(cache)
        }
        return cache
    }

    /**
     * Starts from the shared base parameters and adds product_id, masid, g_utm and configId only
     * for non-null fields, so absent values are left out of the request.
     */
    fun getProductRequestParams(reverseAdUri: WebReverseAdUriInfo): NonNullMap<String, Any> {
        val baseParameters: NonNullMap<String, Any> = Parameter.getBaseParameters()
        val productId = reverseAdUri.productId
        if (productId != null) {
            baseParameters["product_id"] = productId
        }
        val masid = reverseAdUri.masid
        if (masid != null) {
            baseParameters["masid"] = masid
        }
        val utm = reverseAdUri.utm
        if (utm != null) {
            baseParameters["g_utm"] = utm
        }
        val configId = reverseAdUri.configId
        if (configId != null) {
            baseParameters["configId"] = configId
        }
        return baseParameters
    }

    /**
     * A product_id in params wins over the one in the URI's query, but configId comes only from
     * params; a null configId matches only when this manager's configId is also null.
     */
    fun isMatchPreRequest(uri: Uri, params: Map<String, String>): Boolean {
        val productId = params["product_id"]
        val configId = params["configId"]
        return (productId ?: uri.getQueryParameter("product_id")) == reverseAdUri.productId && configId == reverseAdUri.configId
    }

    /**
     * Sets native_request_type to 1 on the passed object itself, which may be the one stored in
     * productInfoMap; a null productInfo sends null to the callback.
     */
    fun notifyWebPageProductInfo(
        webEvent: WebEvent.WeakWebEvent,
        callBack: String?,
        productInfo: JSONObject?
    ) {
        productInfo?.put("native_request_type", 1)
        webEvent.sendDataToCallback(callBack, productInfo?.toString())
    }

    /**
     * Only a non-empty data.backUrl is rewritten; objects without data or without backUrl are left
     * as they are.
     */
    private fun replaceBackUrl(productInfo: JSONObject) {
        val data = productInfo.optJSONObject("data")
        if (data != null) {
            val backUrl = data.optString("backUrl")
            if (!TextUtils.isEmpty(backUrl)) {
                data.put("backUrl", assembleBackUrl(backUrl))
            }
        }
    }

    /**
     * Does nothing unless the URI is shopping-valid and yields a config key, and runs only when
     * the UI context is a BaseActivity, whose scope then owns the async job. Any exception is
     * logged and becomes a null result for whoever awaits the Deferred.
     */
    fun preRequestData(uiContext: UIContext<*>) {
        if (!reverseAdUri.isShoppingValid) {
            return
        }
        val configKey: String? = generateConfigKey(reverseAdUri)
        if (configKey != null) {
            (uiContext.context() as? BaseActivity)?.async(Dispatchers.IO) {
                try {
                    val productRequestParams: NonNullMap<String, Any> =
                        getProductRequestParams(reverseAdUri)
                    val productInfo = CoroutineRepository.getShoppingProduct(productRequestParams)
                    // Stored before returning so later callers read the map directly instead of
                    // awaiting.
                    productInfoMap[configKey] = productInfo
                    productInfo
                } catch (e: Exception) {
                    Log.e("ShoppingReverseAdDataManager", "preRequestData error=" + e.message)
                    null
                }
            }?.let { productRequestMap[configKey] = it }
        }
    }

    /**
     * Replies null at once when product_id or configId is missing or when their key differs from
     * this manager's key. For a matching key it replies with the stored result if present, awaits
     * a pending request in the UI context's scope if not, and replies null when there is neither.
     */
    fun requestProductInfo(
        webEvent: WebEvent,
        url: String,
        callBack: String,
        params: Map<String, String>
    ) {
        val productId = params["product_id"] ?: Uri.parse(url).getQueryParameter("product_id")
        val configId = params["configId"]
        val weakWebEvent = WebEvent.WeakWebEvent(webEvent)
        if (productId != null && configId != null) {
            val configKey: String =
                ReverseAdCacheDataManager.shoppingReverseAdDataCache.generateConfigKey(
                    productId,
                    configId
                )
            // When this manager's own key is null, the non-null configKey can never equal it, so
            // the page gets null.
            if (configKey != generateConfigKey(reverseAdUri)) {
                notifyWebPageProductInfo(weakWebEvent, callBack, null)
            } else {
                val productInfo: JSONObject? = productInfoMap[configKey]
                if (productInfo != null) {
                    notifyWebPageProductInfo(weakWebEvent, callBack, productInfo)
                    Log.i("ShoppingReverseAdDataManager", "requestProductInfo from productInfoMap")
                } else {
                    val productRequest: Deferred<JSONObject?>? = productRequestMap[configKey]
                    if (productRequest != null) {
                        (webEvent.uiContext.context() as CoroutineScope).launch {
                            notifyWebPageProductInfo(
                                weakWebEvent,
                                callBack,
                                productRequest.await()
                            )
                            Log.i(
                                "ShoppingReverseAdDataManager",
                                "requestProductInfo from productRequestMap"
                            )
                        }
                    } else {
                        notifyWebPageProductInfo(weakWebEvent, callBack, null)
                    }
                }
            }
            return
        }
        notifyWebPageProductInfo(weakWebEvent, callBack, null)
    }

    companion object {
        private const val TAG = "ShoppingReverseAdDataManager"

        private const val PRE_REQUEST_FLAG = 1
    }
}
