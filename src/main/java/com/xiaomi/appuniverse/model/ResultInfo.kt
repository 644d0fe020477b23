/*
 * Pairs a RequestInfo with a response string as one immutable value.
 */
package com.xiaomi.appuniverse.model

data class ResultInfo constructor(
        val requestInfo: RequestInfo,
        val response: String
)
