package com.xiaomi.appuniverse.model

import com.xiaomi.appuniverse.common.network.connection.Parameter

/**
 * RequestInfo to save information which used for a network request.
 */

data class RequestInfo(
    /**
     * The url of a network request.
     */
    val url: String,
    /**
     * The parameters of a network request.
     */
    val parameter: Parameter? = null,
    /**
     * The package name of a network request.
     */
    val packageName: String? = null,
    /**
     * Parameters and their values used to compute the cache digest of a network request.
     */
    val digestParams: Map<String, String>? = null
)
