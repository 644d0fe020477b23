/*
 * Holds one request's mutable flags that select which parameter treatments apply; by default only
 * the common parameters are turned on.
 */
package com.xiaomi.appuniverse.common.network.retrofit.interceptor

data class ParamConfig(
    var needBaseParams: Boolean = true, //设置是否公共参数，默认为true
    var needDeviceToken: Boolean = false, //设置是否入参是否需要deviceToken
    var needRSA: Boolean = false, //设置是否接口入参需要RSA加密，默认为false
    var needSaltSignature: Boolean = false, //设置是否入参需要salt签名，默认为false
    var needLogin: Boolean = false //设置是否接口需要用户登录后才能访问
)
