package com.xiaomi.appuniverse.common.network.retrofit.api.coroutine

/**
 * The page apis whose answers carry the result of the server's signature check of the client
 * (NativeFeedFragment shows the check's failure instead of the page).
 */
fun getVerifySignatureApiWhiteList(): List<String> = listOf(CommonCoroutineServiceApi.API_SEARCH_RESULT)
