package com.xiaomi.appuniverse.common.network.retrofit.interceptor

import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.common.network.connection.ConnectionException
import com.xiaomi.appuniverse.util.UserAgreement
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Stops a request before anything is contacted, as Connection does for its own requests: without
 * the user's agreement to network use, or without a connected network.
 */
class EnsureInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!UserAgreement.allowConnectNetwork()) {
            throw ConnectionException(Connection.NetworkError.CLIENT_ERROR, "Connection aborted by user for CTA.")
        }
        if (!ConnectivityManagerCompat.isConnected()) {
            throw ConnectionException(Connection.NetworkError.NETWORK_ERROR, "no network connected!")
        }
        return chain.proceed(chain.request())
    }
}
