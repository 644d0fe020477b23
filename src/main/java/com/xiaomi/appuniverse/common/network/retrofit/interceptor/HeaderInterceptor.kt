package com.xiaomi.appuniverse.common.network.retrofit.interceptor

import com.xiaomi.appuniverse.common.network.connection.UserAgent
import com.xiaomi.xmsf.account.LoginManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Gives every request the client's user agent and, for requests whose ParamConfig needs a login
 * and for the Retrofit calls (which carry no ParamConfig), the account cookie while the user is
 * signed in (as ConnectionWithLoginInfo does). Headers are set, not added, so running for the call
 * and again for each network request changes nothing.
 */
class HeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder().header("User-Agent", UserAgent.getWithDefaultInfo())
        val paramConfig = request.tag(ParamConfig::class.java)
        if (paramConfig?.needLogin != false && request.header("Cookie") == null
                && LoginManager.getManager().hasLogin() == 1) {
            val cUserId = LoginManager.getManager().cUserId
            val serviceToken = LoginManager.getManager().serviceToken
            if (!serviceToken.isNullOrEmpty()) {
                builder.header("Cookie", "cUserId=$cUserId; serviceToken=$serviceToken")
            }
        }
        return chain.proceed(builder.build())
    }
}
